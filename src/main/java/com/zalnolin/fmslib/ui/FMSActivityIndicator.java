/*
 * Wraps a titleless Dialog that cannot be cancelled and shows a progress layout with an optional
 * title and message. The dialog is bound to one activity, and its UI thread is used to show and
 * hide it.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalnolin.fmslib.R;

public class FMSActivityIndicator
{
	private Dialog dialog;

    private Activity activity;
	public FMSActivityIndicator()
	{
		// Uses the activity that FMSActivity currently records as foreground, which is null when
		// no FMSActivity is resumed.
		this(FMSActivity.foregroundActivity());
	}

	public FMSActivityIndicator(final Activity activity)
	{
		this(activity, null, null);
	}

    public FMSActivityIndicator(final Activity activity, String title, String message)
    {
        this.activity = activity;
        this.dialog = new Dialog(activity, R.style.FMSDialogStyleWhite);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fms_activity_indicator_dialog);
		dialog.setCancelable(false);

		TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
		// A null or empty title hides its TextView so the layout collapses instead of keeping a
		// blank line; the message below follows the same rule.
		if(title != null && !title.equals(""))
		{
			titleTextView.setText(title);
		}
		else
		{
			titleTextView.setVisibility(View.GONE);
		}

		TextView messageTextView = (TextView) dialog.findViewById(R.id.message);
		if(message != null && !message.equals(""))
		{
			messageTextView.setText(message);
		}
		else
		{
			messageTextView.setVisibility(View.GONE);
		}
	}

    public void show()
    {
        activity.runOnUiThread(() -> dialog.show());
    }

    public void hide()
    {
        activity.runOnUiThread(() -> dialog.dismiss());
    }

    public void dismiss()
    {
        hide();
    }
}
