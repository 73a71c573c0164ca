/*
 * Shows a web page or supplied HTML in a WebView with back, forward, refresh and close buttons,
 * configured entirely from Intent extras. onCreate reads the flags and then either loads raw HTML
 * from "toload" through initWebViewData or, when the device is online, loads a URL through
 * initWebView. When offline it shows a message and exits. Both loaders install a chrome client
 * whose progress callbacks show and hide the shared progressDialog and call redraw, which enables
 * the arrows from the WebView history. The shared HelloWebViewClient reroutes custom-scheme and
 * mailto links.
 */
package com.zalnolin.pharmkit.ui.activities.webcomponent;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.MailTo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.bll.ApplicationPDB;
import com.zalnolin.pharmkit.bll.DialogHelper;
import com.zalnolin.pharmkit.ui.activities.newActivities.BaseActivity;

public class WebComponentActivity extends BaseActivity {

    private WebView customWebView;

    private ProgressDialog progressDialog;
    private View backArrow;
    private View nextArrow;
    /**
     * Each flag comes from the boolean Intent extra of the same name and defaults to false. With
     * btn_lock set, the back, menu and search keys are swallowed, and closing through the button
     * calls set_firstload(true).
     */
    private boolean btn_lock = false;
    private boolean btn_done = false;
    private boolean nozoom = false;
    private boolean btn_accept = false;
    private boolean hide_button = false;
    private String title;
    /**
     * Cleared in onStart and set in onDestroy. While it is true, showLoadingProgress and
     * hideLoadingProgress do nothing.
     */
    private boolean isStopped;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are held in portrait, while other device classes keep the default orientation.
        if (FMSDevice.deviceClass() == FMSDevice.DeviceClass.DeviceClassPhone)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.web_component_layout);
        customWebView = (WebView) findViewById(R.id.WebView_Component);
        customWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

        Intent intent = getIntent();

        btn_lock = intent.getBooleanExtra("btn_lock", false);
        btn_done = intent.getBooleanExtra("btn_done", false);
        nozoom = intent.getBooleanExtra("nozoom", false);
        btn_accept = intent.getBooleanExtra("btn_accept", false);
        hide_button = intent.getBooleanExtra("hide_button", false);

        if (hide_button) {
            findViewById(R.id.ImageButtonWeb_close).setVisibility(View.GONE);
        }

        title = intent.getStringExtra("title");
        if (title != null) {
            showTitleBar();
            setTitle(title);
        }

        // The "toload" extra takes precedence over "url". When it is present, the online check and
        // the accept/close labelling below are both skipped.
        if (intent.getExtras().containsKey("toload"))
            initWebViewData(intent.getExtras().getString("toload"));
        else {
            if (OkhttpClientServerFactory.isOnline(this)) {
                String url = intent.getExtras().getString("url");

                // The close button is labelled accept or close here, but the btn_done check
                // further down runs later and can replace either label with "Done".
                if (btn_accept)
                    ((Button) findViewById(R.id.ImageButtonWeb_close))
                            .setText(R.string.dialog_button_accept);
                else
                    ((Button) findViewById(R.id.ImageButtonWeb_close))
                            .setText(R.string.dialog_button_close);

                initWebView(url);

            } else {

                // The offline title and message fall back to string resources when the caller
                // supplied no matching extras.
                DialogHelper.ShowMessageWindowAndExit(
                        this,
                        intent.hasExtra("offline_title") ? intent
                                .getStringExtra("offline_title") : getString(R.string.phk_internet_offline_title),
                        intent.hasExtra("offline_message") ? intent
                                .getStringExtra("offline_message") : getString(R.string.phk_internet_offline_message));
            }
        }

        findViewById(R.id.ImageButtonWeb_refresh).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customWebView.reload();
                        redraw();
                    }
                });

        if (btn_done)
            ((Button) findViewById(R.id.ImageButtonWeb_close)).setText("Done");

        findViewById(R.id.ImageButtonWeb_close).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Only a locked screen records set_firstload(true), and it does so before
                        // leaving through onBackPressed.
                        if (btn_lock)
                            ApplicationPDB.getInstance(v.getContext())
                                    .set_firstload(true);
                        onBackPressed();
                    }
                });

        backArrow = findViewById(R.id.ImageButtonWeb_back);
        backArrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                customWebView.goBack();
                redraw();
            }
        });

        nextArrow = findViewById(R.id.ImageButtonWeb_next);
        nextArrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                customWebView.goForward();
                redraw();
            }
        });

        // Called once after setup so the arrows start out matching the history of the freshly
        // created WebView.
        redraw();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (btn_lock) {
            Log.v("btn lock", "locked");
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    return true;
                case KeyEvent.KEYCODE_SEARCH:
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        isStopped = false;
        super.onStart();
    }

    /**
     * Enables each arrow only when the WebView has history in that direction. The null check
     * covers calls that arrive before onCreate has found the WebView.
     */
    public void redraw() {

        if (customWebView != null) {

            if (customWebView.canGoBack())
                backArrow.setEnabled(true);
            else
                backArrow.setEnabled(false);

            if (customWebView.canGoForward())
                nextArrow.setEnabled(true);
            else
                nextArrow.setEnabled(false);

        }

    }

    /**
     * Dismisses any dialog that is showing and creates a fresh one, so the field refers to at most
     * one visible dialog.
     */
    public void showLoadingProgress() {
        if (!isStopped) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.dialog_msg_loading));

            progressDialog.show();
        }
    }

    public void hideLoadingProgress() {

        if (!isStopped) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Returning true tells the WebView this client has handled the link, and returning false lets
     * the WebView load the URL itself.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            Log.i("shouldOverrideUrlLoading", url);

            if (url.startsWith("lawtons:")) {
                // Custom scheme links map to bundled asset pages
                String filename = url.replace("lawtons:", "");
                String filePath = "file:///android_asset/files/" + filename
                        + ".html";
                view.loadUrl(filePath);
                return true;

            } else if (url.startsWith("mailto:")) {

                // The mailto link is turned into an ACTION_SEND intent shown through a chooser.
                // Its single To address is wrapped in an array, and CC is added only when the link
                // has one.
                MailTo mt = MailTo.parse(url);

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                i.putExtra(Intent.EXTRA_CC, mt.getCc() != null ? new String[]{mt.getCc()} : null);
                i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                startActivity(Intent.createChooser(i, getString(R.string.device_choose_email_client)));
                view.reload();
                return true;
            } else {
                return false;
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView(final String url) {

        // The dialog is shown before the length check, so the empty-URL branch has to hide it
        // again.
        showLoadingProgress();

        if (url.length() > 0) {

            customWebView.getSettings().setJavaScriptEnabled(true);

            // With nozoom set, both the zoom controls and zoom support are turned off, and
            // otherwise the built-in controls are enabled.
            if (!nozoom)
                customWebView.getSettings().setBuiltInZoomControls(true);
            else {
                customWebView.getSettings().setBuiltInZoomControls(false);
                customWebView.getSettings().setSupportZoom(false);
            }

            customWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(final WebView view,
                                              final int progress) {

                    // At 100 percent the dialog is hidden only once the view reports a URL, and
                    // redraw refreshes the arrows after navigation. At lower progress the
                    // condition simply means that no dialog exists or none is showing, and then
                    // one is shown.
                    if (progress == 100) {

                        if (view.getUrl() != null)
                            hideLoadingProgress();

                        redraw();

                    } else {

                        if (progressDialog == null || progressDialog != null
                                && !progressDialog.isShowing())
                            showLoadingProgress();

                    }
                }
            });

            customWebView.setWebViewClient(new HelloWebViewClient());
            customWebView.loadUrl(url);

        } else
            hideLoadingProgress();

    }

    public void initWebViewData(final String toload) {

        showLoadingProgress();

        if (toload.length() > 0) {

            // Resources referenced by the supplied HTML are taken from the cache when present and
            // fetched from the network otherwise.
            customWebView.getSettings().setCacheMode(
                    WebSettings.LOAD_CACHE_ELSE_NETWORK);
            customWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(final WebView view,
                                              final int progress) {

                    if (progress == 100) {

                        if (view.getUrl() != null)
                            hideLoadingProgress();

                        redraw();
                    } else {

                        if (progressDialog == null || progressDialog != null
                                && !progressDialog.isShowing())
                            showLoadingProgress();

                    }
                }
            });
            customWebView.setWebViewClient(new HelloWebViewClient());
            // The asset base URL lets relative links and resources in the HTML resolve against the
            // bundled asset files. No history URL is given.
            customWebView.loadDataWithBaseURL(
                    "file:///android_asset/files/tos.html",
                    toload,
                    "text/html",
                    "utf-8",
                    null);
        } else {
            hideLoadingProgress();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();

        overridePendingTransition(R.anim.left_out, R.anim.hold);
    }

    @Override
    protected void onStop() {
        // A page still loading shows the dialog again from onProgressChanged after a restart.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Once this is set, the progress callbacks that still arrive can no longer show or dismiss
        // dialogs.
        isStopped = true;
        super.onDestroy();
    }
}
