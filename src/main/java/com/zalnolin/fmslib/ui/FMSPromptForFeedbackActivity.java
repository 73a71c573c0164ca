/*
 * Runs a feedback prompt as an activity. It shows an initial alert whose choices branch into a
 * rating dialog, the feedback form fragment, or a deferral that closes the activity. The tracker
 * built in onCreate records the chosen option. The form's send callback later reads that option
 * back through getLastOption and attaches it to the feedback before it is sent. Each path, whether
 * rating, not now, cancel, the thank-you acknowledgement or a cancelled send, ends by calling
 * finish.
 */
package com.zalnolin.fmslib.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackSessionController;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;

public class FMSPromptForFeedbackActivity extends FMSActivity implements FMSEnterFeedbackDialogFragment.FeedBackFormDialogFragmentListener {
	
	FMSFeedbackPromptTracker promptTracker;
	ProgressDialog pd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prompt_activity_layout);
		// The launching intent must carry a string extra named uri, because getExtras is
		// dereferenced directly and the parsed value builds the tracker.
		promptTracker = FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(Uri.parse(
			getIntent().getExtras().getString("uri")));
		// A theme is passed here, so the initial alert and the positive dialog, which gets the
		// same value, use the themed Dialog constructor. The thank-you alert is always built with
		// null.
		showFeedBackAlert(this, android.R.style.Theme_DeviceDefault_Dialog);
		
		//set up progress dialog
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.prompt_loading));
		pd.setTitle(null);
		pd.setIndeterminate(true);
		pd.setCancelable(false);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Builds and shows the first choice alert. Each button records its option on the tracker and
	 * dismisses the alert. Yes, sort of and no lead to a follow-up screen, while remind later
	 * finishes the activity.
	 */
	private void showFeedBackAlert(final Context context, final @Nullable Integer themeResID) {
		
		final Dialog alertDialog;
		//setup dialog builder
		if (themeResID != null) {
			alertDialog = new Dialog(context, themeResID);
		} else {
			alertDialog = new Dialog(context);
		}
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of the layout call below.
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		alertDialog.setContentView(R.layout.prompt_initial_feedback_alert);
		alertDialog.setCanceledOnTouchOutside(false);
		
		//Do not allow cancelling feedback window on outside touch
		//set up onClick listeners for views...
		
		View.OnClickListener positiveEvokedListener = (view) -> {
			// The rating dialog is a separate Dialog, so dismissing this alert afterwards leaves
			// it on screen.
			showPositiveFeedbackDialog(context, themeResID);
			promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionPositive);
			alertDialog.dismiss();
		};
		
		View.OnClickListener negativeEvokedListener = (view) -> {
			// Negative and neutral both open the same form. Only the recorded option differs, and
			// it is read back in onFeedBackFormSend.
			showFeedbackForm();
			promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionNegative);
			alertDialog.dismiss();
		};
		
		View.OnClickListener neutralEvokedListener = (view) -> {
			showFeedbackForm();
			promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionNeutral);
			alertDialog.dismiss();
		};
		
		alertDialog.findViewById(R.id.btn_feedback_init_alert_yes).setOnClickListener(positiveEvokedListener);
		alertDialog.findViewById(R.id.btn_feedback_init_alert_sort_of).setOnClickListener(neutralEvokedListener);
		alertDialog.findViewById(R.id.btn_feedback_init_alert_no).setOnClickListener(negativeEvokedListener);
		//wire "remind me later" button to dismiss the alert
		alertDialog.findViewById(R.id.btn_feedback_init_alert_remind_later).setOnClickListener((view) -> {
			promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionDefer);
			alertDialog.dismiss();
			finish();
		});
		// Cancelling, for example with the back key, is recorded as a deferral, the same as remind
		// me later, and also ends the activity.
		alertDialog.setOnCancelListener((dialogInterface) -> {
			promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionDefer);
			finish();
		});
		alertDialog.show();
	}
	
	/**
	 * The form fragment comes from the application instance and is added over the activity
	 * content. Because it is put on the back stack, back removes the form instead of finishing at
	 * once.
	 */
	private void showFeedbackForm () {
		//shows full feedback form
		final FMSEnterFeedbackDialogFragment enterFeedbackDialogFragment = FMSApplication.getInstance().getEnterFeedbackDialogFragment();
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add(android.R.id.content, enterFeedbackDialogFragment).addToBackStack(null).commit();
	}
	
	/**
	 * Shown after a successful send. Both the OK button and cancelling close the dialog and then
	 * finish the activity.
	 */
	private void showFeedBackThankYouAlert(final Context context, final @Nullable Integer themeResId) {
		
		final Dialog alertDialog;
		
		//setup dialog builder
		if (themeResId != null) {
			alertDialog = new Dialog(context, themeResId);
		} else {
			alertDialog = new Dialog(context);
		}
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		alertDialog.setContentView(R.layout.prompt_feedback_thanks_alert);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.findViewById(R.id.btn_feedback_thanks_ok).setOnClickListener((view) -> {
			alertDialog.dismiss();
			finish();
		});
		alertDialog.setOnCancelListener((dialogInterface) -> {
			dialogInterface.dismiss();
			FMSPromptForFeedbackActivity.this.finish();
		});
		alertDialog.show();
	}
	
	private void showPositiveFeedbackDialog(final Context context, final @Nullable Integer themeResId) {
		
		final Dialog alertDialog;
		//setup dialog builder
		if (themeResId != null) {
			alertDialog = new Dialog(context, themeResId);
		} else {
			alertDialog = new Dialog(context);
		}
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		alertDialog.setContentView(R.layout.prompt_feedback_positive_alert);
		alertDialog.setCanceledOnTouchOutside(false);
		// Opens the store listing, then closes the dialog and the activity whether or not a store
		// app handled the intent.
		alertDialog.findViewById(R.id.prompt_feedback_positive_tv_rate_app).setOnClickListener((view) -> {
			openMarketForReview();
			alertDialog.dismiss();
			finish();
		});
		//set click listener for not now button...
		alertDialog.findViewById(R.id.prompt_feedback_positive_tv_not_now).setOnClickListener((view) -> {
			alertDialog.dismiss();
			finish();
		});
		//Finish on cancel...
		alertDialog.setOnCancelListener((dialogInterface) -> {
			dialogInterface.dismiss();
			FMSPromptForFeedbackActivity.this.finish();
		});
		alertDialog.show();
	}
	
	@Override
	public void onFeedbackFormCanceled() {
		finish();
	}
	
	@Override
	public void onFeedBackFormSend(final FMSFeedback feedback) {
		// The option picked in the initial alert is sent along with the form contents.
		sendFeedback(feedback, promptTracker.getLastOption());
	}
	
	
	private void openMarketForReview() {
		final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
		// With no app able to handle the market scheme, the exception is swallowed and the caller
		// still finishes the activity.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			/* Device doesn't have a compatible app store. */
		}
	}
	
	/**
	 * Wraps the alert in runOnUiThread so the send callback can call it from any thread. If it is
	 * already on the UI thread, the work runs immediately.
	 */
	private void showFeedBackThankYouAlert() {
		runOnUiThread(() -> {
			FMSPromptForFeedbackActivity.this.showFeedBackThankYouAlert(FMSPromptForFeedbackActivity.this, null);
		});
	}
	
	/**
	 * Shows a busy indicator and stores the option's toString, lowercased, on the feedback before
	 * sending it. A retry calls this method again with the same feedback and option, so a new
	 * indicator is shown each time.
	 */
	protected void sendFeedback(final FMSFeedback feedback, final FMSFeedbackPromptTracker.MOBLFeedbackOption option) {
		
		final FMSActivityIndicator ai = new FMSActivityIndicator(this, null, null);
		ai.show();
		
		//set the like the app property in feedback now
		feedback.likeTheApp = option.toString().toLowerCase();
		
		new FMSFeedbackSessionController(null).sendFeedback(feedback, (FMSWebserviceCommonResponsePayload response) -> {
			
			// The indicator is hidden before either outcome is handled.
			ai.hide();
			if (response.success) {
					FMSPromptForFeedbackActivity.this.showFeedBackThankYouAlert();
				} else {
					// On failure, an alert uses the error type as its title and the description as
					// its message. Retry resends, and cancel finishes the activity.
					FMSPromptForFeedbackActivity.this.runOnUiThread(() -> {
						final FMSAlertController controller = new FMSAlertController(FMSPromptForFeedbackActivity.this, response.error.type,
							response.error.description, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
						controller.addAction(new FMSAlertAction(R.string.fms_retry, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
							(action) -> FMSPromptForFeedbackActivity.this.sendFeedback(feedback, option)));
						controller.addAction(new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive,
							(action) -> FMSPromptForFeedbackActivity.this.finish()));
						controller.show();
					});
				}
			});
	}
}
