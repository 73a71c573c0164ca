/*
 * Base for fragment activities that locks phones to portrait and records app-level telemetry. It
 * logs an active entry on resume while the app is in the foreground. It logs a resign-active entry
 * three seconds after a pause if the app has by then moved to the background. It logs a send or
 * cancel entry when a mail compose screen returns.
 */
package com.zalnolin.pharmkit.ui.activities;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.pharmkit.bll.ApplicationPDB;

import java.util.LinkedHashMap;

public abstract class BaseFragmentActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only the phone device class gets a fixed orientation; every other class keeps the
		// system's rotation behaviour.
		switch (FMSDevice.deviceClass()) {
		case DeviceClassPhone:  // ensure phones are always portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		ApplicationPDB appData = ApplicationPDB.getInstance(this);
		if (appData.getApplicationImportance()==ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			FMSTelemetry.addEntry(FMSTelemetry.FMSApplicationDidBecomeActiveNotification);
	}
	@Override
	protected void onPause() {
		// check again after 3 seconds and record the app as inactive if it is then in the background
		final Handler handler = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ApplicationPDB appData = ApplicationPDB.getInstance(BaseFragmentActivity.this);
				if (appData.getApplicationImportance()== ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
					FMSTelemetry.addEntry(FMSTelemetry.FMSApplicationWillResignActiveNotification);
			}
		};
		// The Handler is bound to the looper of the thread calling onPause, so the delayed
		// importance check runs on that same thread.
		handler.postDelayed(r, 3000);
		super.onPause();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		
		if (requestCode == 11111) {  // this is a mail compose finishing
			
			LinkedHashMap<String, String> props = new LinkedHashMap<>();
			// Any result code other than RESULT_OK, whether a cancel or a custom code, is reported
			// as cancel.
			props.put("result", resultCode == RESULT_OK ? "send" : "cancel");
			FMSTelemetry.addEntry("mail compose finished", props);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
