/*
 * Follows the same flow as OkhttpAsynchronousSender, but run executes on the caller's thread, so
 * the listener has already been notified when run returns. The interrupt flag is checked only
 * before the call, never after it, so an interrupt during execute does not stop the listener from
 * being called. A non-2xx status is reported as "Bad request:empty entry".
 */
package com.zalnolin.fmslib.net;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class OkhttpSynchronousSender {

    private ResponseListener responseListener;
    private Request request;

    protected OkhttpSynchronousSender(Request request, ResponseListener responseListener) {
        this.request = request;
        this.responseListener = responseListener;
    }

    public void run() {

        if (Thread.currentThread().isInterrupted()) return;
        try {
            OkHttpClient client = FMSApplication.getInstance().sharedHttpClient();
            Response response = null;
            try {
                // This second check, just before execute, catches an interrupt that arrived after
                // the first check.
                if (Thread.currentThread().isInterrupted()) return;
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
                responseListener.onResponseReceivedError(e.getMessage());
                return;
            }

            if (response != null && response.isSuccessful()) {

                if (response.header("Date") != null) {
                    ApplicationPDB.serverDate = FMSDate.dateFromRFC1123String(response.header("Date"));
                }
                // Headers go only to ResponseListenerV2 listeners.
                if (responseListener instanceof ResponseListenerV2) {
                    ((ResponseListenerV2) responseListener).onResponseReceivedSuccess(response.body().byteStream(), response.headers());
                } else {
                    responseListener.onResponseReceivedSuccess(response.body().byteStream());
                }

            } else {
                // The body is released before the error is reported.
                response.body().close();
                responseListener.onResponseReceivedError("Bad request:empty entry");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            responseListener.onResponseReceivedError(ex.getMessage());
        }
    }
}
