/*
 * Acts as the launch gate. It starts the monitoring agent and a store-location fetch on every
 * create, then checks a stored boolean. If the terms were already accepted, it goes straight to
 * HomeScreenActivity. Otherwise it shows the bundled terms page in a WebView with an accept button
 * that saves the flag and moves on. Back steps through pages opened inside the WebView before
 * leaving the screen.
 */
package com.zalnolin.pharmkit.ui.activities.newActivities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.model.PHKStoreLocations;
import com.newrelic.agent.android.NewRelic;

import java.lang.reflect.Method;

public class PHKTermsOfServiceActivity extends BaseActivity
{
    /**
     * This key in the default preferences becomes true only when the accept button is tapped, and
     * it is read on each create to decide which path to take.
     */
    private static final String kHasAcceptedToS = "hasAcceptedToS";

    WebView webView;
    TextView acceptButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // These two calls run before the branch, so they happen whether or not the terms screen is
        // shown.
        NewRelic.withApplicationToken(getString(R.string.phk_new_relic_app_token)).start(this.getApplication());
        PHKStoreLocations.INSTANCE.fetchStoreLocations();

        if (FMSPreferences.preferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, kHasAcceptedToS))
        {
            startActivity(new Intent(this, HomeScreenActivity.class));
            // Finishing here keeps this screen off the back stack, so Back from the home screen
            // does not return to it.
            finish();
        }
        else
        {
            // Disable StrictMode's death on file URI exposure on API 24+
            if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                try{
                    // The method is found and invoked by reflection with a null receiver because
                    // it is static. Any failure is only printed, so the terms screen still loads.
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            setContentView(R.layout.phk_terms_of_service);

            acceptButton = (TextView)findViewById(R.id.acceptButton);

            acceptButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The flag is saved before leaving, so the next launch skips straight to the
                    // home screen.
                    FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, kHasAcceptedToS, true);

                    Intent intent = new Intent(PHKTermsOfServiceActivity.this, HomeScreenActivity.class);

                    startActivity(intent);

                    finish();
                }
            });

            webView = (WebView)findViewById(R.id.webView);

            // The page is loaded from the app's bundled assets, not from the network.
            webView.loadUrl("file:///android_asset/files/tos.html");
            showTitleBar();

            setTitle(R.string.phk_terms_of_service_screen_title);

        }
    }

    @Override
    public void onBackPressed()
    {
        // Pages opened from links inside the terms page are stepped back through first, and only
        // then does Back close the activity.
        if (webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
