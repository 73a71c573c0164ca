/*
 * Sends user feedback to the web service on a background thread and reports the outcome through a
 * completion callback. Each controller creates one random session identifier and attaches it to
 * every feedback it submits. A call builds a feedback request and wraps it in the common payload
 * with the controller's environment and current application and device data. It then serializes
 * the payload with Gson and posts it to the submit URL through the application's shared OkHttp
 * client. The callback always receives a payload: the parsed server reply on a 2xx response,
 * otherwise a preset failure carrying localized error text.
 */
package com.zalnolin.fmslib.net.feedback;

import android.net.Uri;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceEnvironment;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.InputStream;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class FMSFeedbackSessionController {

    /**
     * It is generated once per controller, so all submissions from the same instance share it.
     */
    private String sessionIdentifier;
    private FMSWebserviceEnvironment environment;

    /**
     * Protocol for receiving feedback responses
     */
    public interface FMSFeedbackSessionControllerCompletion {
        /**
         * It is invoked once per sendFeedback call, on the worker thread rather than the caller's
         * thread.
         */
        void completion(@NotNull FMSWebserviceCommonResponsePayload responsePayload);
    }

    // service path: miscellaneous/feedback/<appId>/3
    // the submit part of the call is added per request

    /*constructor *******************************************************************************/
    public FMSFeedbackSessionController(FMSWebserviceEnvironment webserviceEnvironment) {
        sessionIdentifier = UUID.randomUUID().toString();
        environment = webserviceEnvironment;
    }

    /*private methods ****************************************************************************/
    private Uri baseURL() {

        // The app id becomes a path segment, and appendPath percent-encodes it.
        String appId = FMSApplication.getInstance().getAppId();
        String urlString = "3";

        Uri.Builder ub = new Uri.Builder();
        ub.scheme(FMSWebservice.FMSWebserviceProtocol());
        ub.authority(FMSWebservice.FMSWebserviceHostname());
        ub.appendPath("miscellaneous");
        ub.appendPath("feedback");
        ub.appendPath(appId);
        ub.appendPath(urlString);

        return ub.build();
    }

    //Public methods  ****************************************************************************
    public void sendFeedback(FMSFeedback feedback, @NotNull FMSFeedbackSessionControllerCompletion completion) {

        final FMSFeedback localFeedback = feedback;
        final FMSFeedbackSessionControllerCompletion localCompletion = completion;

        // Each call gets a new thread because execute() below blocks until the network exchange
        // finishes.
        Thread thread = new Thread(() -> {

            //build request
            FMSFeedbackRequest aRequest = new FMSFeedbackRequest();
            aRequest.sessionIdentifier = sessionIdentifier;

            // The type is set on the caller's own object, so the caller sees "default" afterwards.
            if (localFeedback.type == null) {
                localFeedback.type = "default";
            }

            aRequest.feedback = localFeedback;

            //build payload
            FMSWebserviceCommonRequestPayload aPayload = new FMSWebserviceCommonRequestPayload(environment);
            // Building the payload reads FMSApplication and device data, so the application
            // singleton must already exist.
            aPayload.request = aRequest;

            //build service url
            Uri.Builder ub = baseURL().buildUpon();
            ub.appendPath("submit");
            String url = ub.build().toString();

            //build request object
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .addHeader("Content-Type", "application/json; charset=UTF-8")
                    .addHeader("CONNECTION", "keep-alive")
                    .addHeader("X-Accept", "application/json");

            Gson gson = new Gson();
            String jsonRequest = gson.toJson(aPayload);
            // The body is the Gson JSON of the whole payload, with keys taken from the
            // SerializedName annotations.
            builder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonRequest));

            Request theRequest = builder.build();

            OkHttpClient client = FMSApplication.getInstance().sharedHttpClient();

            // Starts as a failure result with localized unknown-error texts and is replaced only
            // when a successful response parses to a non-null object.
            FMSWebserviceCommonResponsePayload theResponsePayload = new FMSWebserviceCommonResponsePayload();
            theResponsePayload.success = false;
            theResponsePayload.error = new FMSWebserviceCommonResponsePayload.Error();
            FMSApplication applicationContext = FMSApplication.getInstance();
            theResponsePayload.error.type = applicationContext.getString(R.string.fms_feedback_unknown_error_type);
            theResponsePayload.error.details = applicationContext.getString(R.string.fms_feedback_unknown_error_details);
            theResponsePayload.error.description = applicationContext.getString(R.string.fms_feedback_unknown_error_description);

            try {
                // sending request
                Response response = client.newCall(theRequest).execute();

                //successful request should return a 2xx code
                if ((response != null) && (response.isSuccessful())) {
                    ResponseBody body = response.body();

                    if (body != null) {
                        InputStream isData = body.byteStream();
                        if (isData != null) {
                            String responseString = FMSUtils.stringFromInputStream(isData);
                            Log.v("response", responseString);

                            // Gson returns null for an empty string, which is the case the
                            // following check guards.
                            FMSWebserviceCommonResponsePayload parsed = gson.fromJson(responseString, FMSWebserviceCommonResponsePayload.class);
                            // keep the error payload when the body is empty
                            if (parsed != null) {
                                theResponsePayload = parsed;
                            }
                        }
                    }
                } else if (response != null) {
                    // A non-2xx reply is not parsed: its body is closed and the default failure
                    // payload is reported.
                    response.body().close();
                }
            } catch (Exception e) {
                // Any exception, including a malformed JSON body, is only printed, and the
                // completion still runs with the payload set so far.
                e.printStackTrace();
            }

            //call completion block
            localCompletion.completion(theResponsePayload);
        });
        thread.start();
    }
}
