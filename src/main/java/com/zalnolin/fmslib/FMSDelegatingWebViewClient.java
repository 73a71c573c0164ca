/*
 * Forwards five WebView navigation and error callbacks to one FMSWebViewClientDelegate, adding
 * itself as the first argument so one delegate can serve several clients and tell them apart.
 */
package com.zalnolin.fmslib;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebViewClient that hands each callback to its delegate.
 */
public class FMSDelegatingWebViewClient extends WebViewClient {
    /**
     * Set once in the constructor and read by every callback; a null delegate makes the first
     * callback throw.
     */
    private final FMSWebViewClientDelegate delegate;

    public FMSDelegatingWebViewClient(FMSWebViewClientDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        delegate.onReceivedError(this, view, request, error);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        delegate.onPageFinished(this, view, url);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        delegate.onReceivedHttpError(this, view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Because super is not called, the default WebViewClient cancel does not happen here; the
        // delegate must call proceed or cancel on the handler itself.
        delegate.onReceivedSslError(this, view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return delegate.shouldOverrideUrlLoading(this, view, request);
    }
}
