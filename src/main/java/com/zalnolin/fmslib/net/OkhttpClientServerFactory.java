package com.zalnolin.fmslib.net;

import android.content.Context;

import com.squareup.okhttp.Request;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sends requests on their own thread through an OkhttpAsynchronousSender and reports to a
 * ResponseListener.
 */
public class OkhttpClientServerFactory {
    private OkhttpAsynchronousSender sender;

    public static boolean isOnline(Context ctx) {
        return FMSRestClient.isOnline(ctx);
    }

    /** From stream to string. */
    public static String getJsonFromInputStream(InputStream stream) throws IOException {
        return FMSRestClient.getJsonFromInputStream(stream);
    }

    public void sendRequest(Request request, ResponseListener responseListener) {
        // Each call replaces the stored sender, so stopRequest can only reach the latest request.
        sender = new OkhttpAsynchronousSender(request, responseListener);
        sender.start();
    }

    /**
     * Interrupting does not abort a call in progress; it only stops the listener from running once
     * execute returns.
     */
    public void stopRequest() {
        if (sender != null && sender.isAlive()) {
            sender.interrupt();
        }
        sender = null;
    }
}
