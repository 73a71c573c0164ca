package com.zalnolin.fmslib.net;

import com.squareup.okhttp.Response;

/**
 * Receives the response of an FMSRestClient request, successful or not.
 */
public interface FMSRestRequestCallback {

    void invoke(Response response);
}
