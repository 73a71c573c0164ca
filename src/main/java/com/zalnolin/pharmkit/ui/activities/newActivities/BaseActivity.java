/*
 * Common base for the newer screens. It locks phones to portrait, installs a custom title bar
 * layout in the support action bar and then hides it, maps the action bar's home button to back,
 * swallows the menu key, disables search and logs mail compose results. Subclasses call
 * showTitleBar and setTitle when they want the bar. The title bar helpers do nothing when there is
 * no support action bar.
 */
package com.zalnolin.pharmkit.ui.activities.newActivities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.model.PharmKit;

import java.util.LinkedHashMap;

public class BaseActivity extends FMSActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		switch (PharmKit.deviceClass()) {
		case DeviceClassPhone:  // ensure phones are always portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		default:
			break;
		}
		
		initTitleBar();
		// The bar is configured before it is hidden, so a later showTitleBar displays the custom
		// layout with the up arrow already enabled.
		hideTitleBar();
	}
	
	/**
	 * Goes up to HomeScreenActivity. When this task lacks that screen, a new back stack is built
	 * from its parent chain; otherwise navigateUpTo returns to the existing home screen. On the
	 * home screen itself it does nothing.
	 */
	public void navigateToTop() {
		if (this instanceof HomeScreenActivity) 
			return;
		Intent upIntent = new Intent(this, HomeScreenActivity.class );
		if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
			// if this is the top of the task stack, shouldUpRecreateTask will be true
			TaskStackBuilder.create(this)
				.addNextIntentWithParentStack(upIntent)
				.startActivities();
		}
		else {
			NavUtils.navigateUpTo(this, upIntent);
		}
	}
	
	//if child activities use this method, they must hide the titlebar in the onCreate method
	protected void initTitleBar() {
		if (getSupportActionBar()!=null)   {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setCustomView( R.layout.pharmkit_titlebar);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
		}
	}
	
	@Override
	public void setTitle(int titleId) {
		// Routes resource titles into the custom title bar's text view rather than the window
		// title.
		setTitle(getString(titleId));
	}
	
	protected void setTitle(String title) {
		if (getSupportActionBar()!=null)
			((TextView) getSupportActionBar().getCustomView().findViewById(R.id.TextView01_TitleBar)).setText(title);
	}
	
	/**
	 * Hiding uses GONE, so the button takes no space in the title bar layout.
	 */
	public void setTitleBarButton(boolean visible, View.OnClickListener listener) {
		if (getSupportActionBar()!=null)   {
			getSupportActionBar().getCustomView().findViewById(R.id.titleBarBtn).setVisibility(visible?View.VISIBLE:View.GONE);
			getSupportActionBar().getCustomView().findViewById(R.id.titleBarBtn).setOnClickListener(listener);
		}
	}
	
	protected void hideTitleBar() {
		if (getSupportActionBar()!=null)	
			getSupportActionBar().hide();
	}
	protected void showTitleBar() {
		if (getSupportActionBar()!=null)
			getSupportActionBar().show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow behaves like back, returning to the previous screen rather than calling
			// navigateToTop.
			onBackPressed();
			return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 11111) {  // this is a mail compose finishing
			
			LinkedHashMap<String, String> props = new LinkedHashMap<>();
			props.put("result", resultCode == RESULT_OK ? "send" : "cancel");
			FMSTelemetry.addEntry("mail compose finished", props);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// Returning true consumes the key, so the options menu never opens.
			return true;  // block the menu button
		default:
			break;
		}
		return super.onKeyDown(keyCode, msg);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}
}
