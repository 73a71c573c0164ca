/*
 * A WebView that applies the same settings from every constructor: JavaScript enabled, images
 * loaded automatically and on-screen zoom controls hidden. Each constructor calls the superclass
 * first and init afterwards, since getSettings needs the constructed view.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class FMSWebView extends WebView {

    private void init(){

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDisplayZoomControls(false);
    }

    public FMSWebView(Context context) {
        super(context);

        init();
    }

    public FMSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public FMSWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public FMSWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /**
     * Mirrors the deprecated WebView constructor that takes a private browsing flag, passing the
     * flag straight to the superclass.
     */
    @Deprecated
    public FMSWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);

        init();
    }
}
