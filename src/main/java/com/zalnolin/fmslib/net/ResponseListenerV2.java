package com.zalnolin.fmslib.net;

import com.squareup.okhttp.Headers;

import java.io.InputStream;

/**
 * A ResponseListener that also receives the response headers.
 */
public interface ResponseListenerV2 extends ResponseListener {

    void onResponseReceivedSuccess(InputStream inputStream, Headers headers);
}
