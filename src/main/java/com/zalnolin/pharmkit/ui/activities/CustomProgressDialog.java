/*
 * Progress dialog whose content is replaced by a standalone ProgressBar, with setProgress and
 * setMax forwarded to both the dialog's own state and that bar so they stay in step.
 */
package com.zalnolin.pharmkit.ui.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

public class CustomProgressDialog extends ProgressDialog {

	private ProgressBar progress;
	@SuppressLint("InlinedApi")
	public CustomProgressDialog(Context context) {
		super(context);
		 // The window feature is requested before setContentView, because a window rejects feature
		 // requests once content has been added.
		 getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		 progress = new ProgressBar(context);
		 setContentView(progress);
	}
	@Override
	public void setProgress(int value) {
		super.setProgress(value);
		progress.setProgress(value);
	}
	@Override
	public void setMax(int value) {
		super.setMax(value);
		progress.setMax(value);
	}

}
