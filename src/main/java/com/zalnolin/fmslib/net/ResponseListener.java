package com.zalnolin.fmslib.net;

import java.io.InputStream;

/**
 * Receives the body of a successful response, or the reason a request failed.
 */
public interface ResponseListener {

    void onResponseReceivedSuccess(InputStream inputStream);

    void onResponseReceivedError(String error);
}
