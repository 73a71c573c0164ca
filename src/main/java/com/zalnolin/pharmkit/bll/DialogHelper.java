/*
 * Builds and shows custom-layout dialogs with one, two or three buttons, and routes each button
 * tap and the Back key to an action chosen by the caller. Each method that builds a dialog follows
 * the same steps: it creates a Dialog on the given Context with the white dialog style, fills the
 * title and message views of the chosen layout, sets the button labels and click listeners, and
 * then shows the dialog. No state is kept between calls. Results reach the caller in one of three
 * ways: Runnable callbacks, finishing the Context cast to an Activity, or a Handler message whose
 * what is 1 for the positive button and 0 for negative or cancel.
 */
package com.zalnolin.pharmkit.bll;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.pharmkit.R;

public class DialogHelper {
	
	/**
	 * Single-button dialog whose label is the app's OK string and which has no close callback; it
	 * delegates down to the five-argument overload.
	 */
	public static void ShowMessageWindow(final Context context, String title, String message){
		 ShowMessageWindow(context, title, message, context.getString(R.string.select_btn_ok));
	}
	
	/**
	 * Passes a null callback, so closing only dismisses the dialog.
	 */
	public static void ShowMessageWindow(final Context context, String title, String message, String btnClose){
		ShowMessageWindow(context,title,message,btnClose,null);
	}

	/**
	 * The close button goes through cancel() rather than dismiss(), so closeCallback runs both
	 * on a button tap and on Back. Without a callback the dialog just closes.
	 */
	public static void ShowMessageWindow(final Context context, String title, String message, String btnClose, final Runnable closeCallback) {
		final Dialog dialog = new Dialog(context, R.style.FMSDialogStyleWhite);
		// Window features must be requested before setContentView, so this order is required; the
		// layout supplies its own title view instead of the window title bar.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.one_btn_dialog);
		TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
		// An empty title hides the title view so no blank row is left; title must be non-null
		// because equals is called on it.
		if(title.equals("")){
			dialog_title.setVisibility(View.GONE);
		}
		else{
			dialog_title.setText(title);
		}

		TextView dialog_msg = (TextView) dialog.findViewById(R.id.dialog_error_msg);
		dialog_msg.setText(message);
		Button btn_close = (Button) dialog.findViewById(R.id.dialog_Button_close);
		btn_close.setText(btnClose);
		btn_close.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
			
		});
		if(closeCallback!=null){
			dialog.setOnCancelListener(new OnCancelListener(){
	
				@Override
				public void onCancel(DialogInterface dialog) {
					
					closeCallback.run();
				}
				
			});
		}
		dialog.show();
		
	}

	/**
	 * Two-button dialog where each button cancels the dialog and then runs its own callback if
	 * non-null. No cancel listener is set, so Back closes the dialog without running either
	 * callback.
	 */
	public static void ShowMessageWindow(final Context context, String title,
			String message, String btnYes, final Runnable yesCallback, String btnNo, final Runnable noCallback) {
	  final Dialog dialog = new Dialog(context, R.style.FMSDialogStyleWhite);
	  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	  dialog.setContentView(R.layout.two_btn_dialog);
	  TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
	  if(title.equals("")){
		  dialog_title.setVisibility(View.GONE);
	  }
	  else{
		  dialog_title.setText(title);
	  }

	  TextView dialog_msg = (TextView) dialog.findViewById(R.id.dialog_error_msg);
	  dialog_msg.setText(message);		
	  Button btn_yes = (Button) dialog.findViewById(R.id.dialog_Button_yes);	
	  btn_yes.setText(btnYes);
	  btn_yes.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			// Cancelling before the callback closes the dialog regardless of what the callback
			// does, even if it throws.
			dialog.cancel();
			if(yesCallback!=null){
				yesCallback.run();
			}
		}
		  
	  });
	  Button btn_no = (Button) dialog.findViewById(R.id.dialog_Button_no);
	  btn_no.setText(btnNo);
	  btn_no.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			dialog.cancel();
			if(noCallback!=null){
				noCallback.run();
			}
		}
		
	  });
	  dialog.show();
	}

	/**
	 * Three-button variant; unlike the others, an empty message hides the message view, so the
	 * dialog can show just a title and buttons.
	 */
	public static void ShowMessageWindow(final Context context, String title,
			String message, String btnOne, final Runnable oneCallback, String btnTwo, final Runnable twoCallback, String btnThree, final Runnable threeCallback) {
	  final Dialog dialog = new Dialog(context, R.style.FMSDialogStyleWhite);
	  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	  dialog.setContentView(R.layout.three_btn_dialog);
	  TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
	  if(title.equals("")){
		  dialog_title.setVisibility(View.GONE);
	  }
	  else{
		  dialog_title.setText(title);
	  }

	  TextView dialog_msg = (TextView) dialog.findViewById(R.id.dialog_error_msg);
	  if(message.equals("")){
		  dialog_msg.setVisibility(View.GONE);
	  }
	  else{
		  dialog_msg.setText(message);		
	  }	
	  Button btn_one = (Button) dialog.findViewById(R.id.dialog_Button_one);	
	  btn_one.setText(btnOne);
	  btn_one.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			dialog.cancel();
			if(oneCallback!=null){
				oneCallback.run();
			}
		}
		  
	  });
	  Button btn_two = (Button) dialog.findViewById(R.id.dialog_Button_two);
	  btn_two.setText(btnTwo);
	  btn_two.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			dialog.cancel();
			if(twoCallback!=null){
				twoCallback.run();
			}
		}
		
	  });
	  Button btn_three = (Button) dialog.findViewById(R.id.dialog_Button_three);
	  btn_three.setText(btnThree);
	  // The third button switches to a normal-weight sans-serif typeface only when it has a
	  // callback; without one it keeps the layout's typeface but still closes the dialog on tap.
	  if(threeCallback!=null){
		  btn_three.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
	  }
	  btn_three.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			dialog.cancel();
			if(threeCallback!=null){
				threeCallback.run();
			}
		}
		
	  });
	  dialog.show();
	}

	/**
	 * Both the close button and the Back key end up finishing the host. context must be an
	 * Activity, or the cast in onCancel throws ClassCastException. The button keeps the layout's
	 * default label because none is set here.
	 */
	public static void ShowMessageWindowWithOnCancelExit(final Context context, String title, String message){
		final Dialog dialog = new Dialog(context, R.style.FMSDialogStyleWhite);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.one_btn_dialog);
		TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
		if(title.equals("")){
			dialog_title.setVisibility(View.GONE);
		}
		else{
			dialog_title.setText(title);
		}

		TextView dialog_msg = (TextView) dialog.findViewById(R.id.dialog_error_msg);
		dialog_msg.setText(message);
		Button btn_close = (Button) dialog.findViewById(R.id.dialog_Button_close);
		btn_close.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The tap goes through cancel() so that the listener below does the finishing for
				// both paths.
				dialog.cancel();
			}
		});
		dialog.setOnCancelListener(new OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				((Activity)context).finish();
			}

		});
		dialog.show();
	}
	
	/**
	 * Uses the app's OK string as the button label.
	 */
	public static void ShowMessageWindowAndExit(final Context context, String title, String message){
		ShowMessageWindowAndExit(context,title,message, context.getString(R.string.select_btn_ok));
	}

	/**
	 * Like ShowMessageWindowWithOnCancelExit, but the button finishes the Activity directly as
	 * well as through the cancel listener. Here a null title, not an empty one, hides the title
	 * view.
	 */
	public static void ShowMessageWindowAndExit(final Context context, String title, String message, String btnClose){
		final Dialog dialog = new Dialog(context, R.style.FMSDialogStyleWhite);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.one_btn_dialog);
		final TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
		if(title==null){
			dialog_title.setVisibility(View.GONE);
		}
		else{
			dialog_title.setText(title);
		}

		TextView dialog_msg = (TextView) dialog.findViewById(R.id.dialog_error_msg);
		dialog_msg.setText(message);
		Button btn_close = (Button) dialog.findViewById(R.id.dialog_Button_close);
		btn_close.setText(btnClose);
		btn_close.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.cancel();
				((Activity)context).finish();
			}
		});
		dialog.setOnCancelListener(new OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				((Activity)context).finish();
			}

		});
		dialog.show();
	}
	
	/**
	 * Yes/no dialog that reports through a Handler: yes sends what=1, while no and Back send
	 * what=0, so the handler's owner decides what happens next; uiHandler must be non-null. The
	 * button labels come from the two-button layout.
	 */
	public static void ShowMessageWithBackToMain(Context context, String title,
			String message, final Handler uiHandler) {
		final Dialog dialog = new Dialog(context, R.style.FMSDialogStyleWhite);
		// A null title removes the window title bar; otherwise the window's own title bar shows
		// the title, unlike the other methods, which use the layout's title view.
		if(title==null){
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		else{
			dialog.setTitle(title);
		}
		dialog.setContentView(R.layout.two_btn_dialog);
		TextView dialog_msg = (TextView) dialog.findViewById(R.id.dialog_error_msg);
		dialog_msg.setText(message);
		dialog.findViewById(R.id.dialog_Button_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss() does not fire the cancel listener, so each tap sends exactly one
				// message.
				dialog.dismiss();
				uiHandler.sendEmptyMessage(1);
			}
		});
		dialog.findViewById(R.id.dialog_Button_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				uiHandler.sendEmptyMessage(0);
			}
		});
		// Back cancels the dialog and reports the same 0 as the no button.
		dialog.setOnCancelListener(new OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				uiHandler.sendEmptyMessage(0);
			}

		});
		dialog.show();
	}

	/**
	 * Same Handler protocol as ShowMessageWithBackToMain, with the buttons relabelled from the
	 * settings string (what=1) and the cancel string (what=0).
	 */
	public static void ShowMessageWithBackToMainSettings(Context context,
			String title, String message, final Handler uiHandler) {
		final Dialog dialog = new Dialog(context, R.style.FMSDialogStyleWhite);
		if(title==null){
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		else{
			dialog.setTitle(title);
		}
		dialog.setContentView(R.layout.two_btn_dialog);
		TextView dialog_msg = (TextView) dialog.findViewById(R.id.dialog_error_msg);
		dialog_msg.setText(message);
		((Button) dialog.findViewById(R.id.dialog_Button_yes)).setText(R.string.dialog_button_Settings);
		((Button) dialog.findViewById(R.id.dialog_Button_no)).setText(R.string.dialog_button_Cancel);
		dialog.findViewById(R.id.dialog_Button_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				uiHandler.sendEmptyMessage(1);
			}
		});
		dialog.findViewById(R.id.dialog_Button_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				uiHandler.sendEmptyMessage(0);
			}
		});
		dialog.setOnCancelListener(new OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				uiHandler.sendEmptyMessage(0);
			}

		});
		dialog.show();
	}	
}
