/*
 * Runs one request on its own thread through the shared OkHttp client and reports to a
 * ResponseListener. On a 2xx response it records the Date header in ApplicationPDB.serverDate and
 * passes on the body stream, plus the headers when the listener is a ResponseListenerV2. Anything
 * else becomes an error message.
 */
package com.zalnolin.fmslib.net;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class OkhttpAsynchronousSender extends Thread {
    private ResponseListener responseListener;
    private Request request;

    protected OkhttpAsynchronousSender(Request request, ResponseListener responseListener) {
        this.request = request;
        this.responseListener = responseListener;
    }

    public void run() {
        if (Thread.currentThread().isInterrupted()){
            return;
        }
        try {
            OkHttpClient client = FMSApplication.getInstance().sharedHttpClient();
            Response response = null;
            try {
                // IOException from execute is reported with its message, and the thread then ends.
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
                responseListener.onResponseReceivedError(e.getMessage());
                return;
            }
            // If interrupted during the call, the listener is never notified.
            if (Thread.currentThread().isInterrupted()){
                return;
            }
            if (response != null && response.isSuccessful()) {
                if (response.header("Date") != null) {
                    ApplicationPDB.serverDate = FMSDate.dateFromRFC1123String(response.header("Date"));
                }
                // ResponseListenerV2 listeners receive the headers as well; plain listeners get
                // only the body stream.
                if(responseListener instanceof ResponseListenerV2){
                    ((ResponseListenerV2) responseListener).onResponseReceivedSuccess(response.body().byteStream(), response.headers());
                }else {
                    responseListener.onResponseReceivedSuccess(response.body().byteStream());
                }

            } else {
                // The body is closed before an error is reported for a non-2xx status.
                response.body().close();
                responseListener.onResponseReceivedError("Bad request");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            responseListener.onResponseReceivedError(ex.getMessage());
        }
    }
}
