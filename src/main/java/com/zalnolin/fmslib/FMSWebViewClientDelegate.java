/*
 * Lists the callbacks an FMSDelegatingWebViewClient forwards, each with the forwarding client as
 * an extra first argument, so one implementation can handle page errors, load completion, SSL
 * problems and navigation for several clients.
 */
package com.zalnolin.fmslib;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * Receives the WebViewClient callbacks that an FMSDelegatingWebViewClient hands on.
 */
public interface FMSWebViewClientDelegate {

    void onReceivedError(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request, WebResourceError error);

    void onPageFinished(FMSDelegatingWebViewClient client, WebView view, String url);

    void onReceivedHttpError(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request, WebResourceResponse errorResponse);

    void onReceivedSslError(FMSDelegatingWebViewClient client, WebView view, SslErrorHandler handler, SslError error);

    /**
     * The returned value goes straight back to the WebView: true keeps it from loading the request
     * itself.
     */
    boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request);
}
