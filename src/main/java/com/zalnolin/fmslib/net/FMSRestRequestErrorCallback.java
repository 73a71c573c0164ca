package com.zalnolin.fmslib.net;

/**
 * Receives the reason an FMSRestClient request got no response.
 */
public interface FMSRestRequestErrorCallback {

    void invoke(String error);
}
