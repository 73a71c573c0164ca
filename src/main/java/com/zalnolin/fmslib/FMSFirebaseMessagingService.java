/*
 * Handles Firebase Cloud Messaging callbacks and registers the device token with the app's
 * notifications server. register asks FirebaseInstanceId for the current token, and onNewToken
 * fires when the token changes. Both go through registerWithToken, which stores the token in a
 * static field and then posts the JSON from getRequestBodyJSON, so that JSON carries a token only
 * after one has been stored. An incoming message is first offered to the application. If the
 * application declines and the message has a notification part, the title and body are shown as an
 * alert on the foreground activity.
 */
package com.zalnolin.fmslib;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.InputStream;

import org.json.JSONObject;

public class FMSFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Last token passed to registerWithToken, shared by every call in the process; null until the
     * first registration.
     */
    private static String token =  null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // The app returns true if it has handled the notification itself,
        // false if the default handling below should run.
        if (!FMSApplication.getInstance().applicationDidHandleNotification(remoteMessage)) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();

            // Default handling of remote notification
            if (notification != null) {
                final String notificationBody = notification.getBody();
                final String notificationTitle = notification.getTitle();

                // If no FMSActivity is in the foreground, no alert is shown.
                FMSActivity foregroundActivity = FMSActivity.foregroundActivity();
                if (foregroundActivity != null) {
                    // onMessageReceived runs off the main thread, so the dialog is built and shown
                    // on the activity's UI thread.
                    foregroundActivity.runOnUiThread(() -> {
                        FMSAlertController alertController = new FMSAlertController(foregroundActivity,
                                notificationTitle,
                                notificationBody,
                                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                        // A single OK button with no handler attached.
                        alertController.addAction(new FMSAlertAction(
                                R.string.fms_ok,
                                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                                null));
                        alertController.show();
                    });
                }
            }
        }
    }

    /**
     * Builds the registration payload. The 'device' object holds the subscription id, a fixed OS
     * name, the OS release, model, UI language and optional app-data. The 'container' object holds
     * the brand name, version name, version code as a string and an empty features value. 'token'
     * and 'last_check' are added when present. Any exception is printed and the partly built
     * object is returned, so callers may get it with some or all fields missing.
     */
    public static JSONObject getRequestBodyJSON() {
        JSONObject requestBody = new JSONObject();

        try {

            FMSApplication app = FMSApplication.getInstance();
            String language = app.getResources().getConfiguration().locale.getLanguage();
            PackageInfo pInfo = null;

            pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            String version = pInfo.versionName;

            String deviceId = FMSDevice.getSubscriptionId();
            String model = Build.MODEL;
            String androidOS = "androidos";
            String osVersion = Build.VERSION.RELEASE;

            JSONObject deviceJSON = new JSONObject();
            JSONObject containerJSON = new JSONObject();

            deviceJSON.put("deviceid", deviceId);
            deviceJSON.put("os", androidOS);
            deviceJSON.put("osversion", osVersion);
            deviceJSON.put("model", model);
            deviceJSON.put("language", language);

            containerJSON.put("name", app.getString(R.string.Brand_Name));
            containerJSON.put("version", version);
            containerJSON.put("build", Integer.toString(pInfo.versionCode));
            containerJSON.put("features", "");

            JSONObject pushNotificationAppData = app.getPushNotificationAppData();
            if (pushNotificationAppData != null) {
                deviceJSON.put("app-data", pushNotificationAppData);
            }

            requestBody.put("device", deviceJSON);
            requestBody.put("container", containerJSON);
            // TextUtils.isEmpty covers both null and "", so no 'token' key is sent before a token
            // has been stored.
            if (!TextUtils.isEmpty(token)) {
                requestBody.put("token", token);
            }

            String lastCheckedDate = FMSNotifications.getLastCheckedDate();
            if (lastCheckedDate != null && !lastCheckedDate.isEmpty()) {
                requestBody.put("last_check", lastCheckedDate);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return requestBody;
    }

    /**
     * Stores the token before building the request, because getRequestBodyJSON reads the static
     * field. The reply is only logged: 'success' equal to 1 counts as registered, and any other
     * value as failed. A missing key or a reply that is not JSON ends in the parse-error log.
     */
    private static void registerWithToken(String theToken) {
        token = theToken;
        Uri registrationUri = FMSApplication.getInstance().getNotificationsRegistrationURL();
        MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

        Request request = new Request.Builder()
                .url(registrationUri.toString())
                .header("Content-Encoding", "gzip")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("X-Accept", "application/json")
                .post(RequestBody.create(MEDIA_TYPE_JSON, getRequestBodyJSON().toString()))
                .build();

        OkhttpClientServerFactory factory = new OkhttpClientServerFactory();

        factory.sendRequest(request, new ResponseListener() {
            @Override
            public void onResponseReceivedSuccess(InputStream responseContent) {
                try {
                    String responseString = FMSUtils.stringFromInputStream(responseContent);
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.getInt("success") == 1) {
                        FMSLog.i("FMSFirebaseMessagingService: Registered successfully.");
                    }
                    else {
                        FMSLog.i("FMSFirebaseMessagingService: Registration failed.");
                    }
                } catch (Exception e) {
                    FMSLog.e("FMSFirebaseMessagingService: Failed to parse registration response.", e);
                }
            }

            @Override
            public void onResponseReceivedError(String error) {
                FMSLog.e("FMSFirebaseMessagingService: Error occurred while registering: " + error);
            }
        });
    }

    public static void register() {
        // The token arrives asynchronously in the completion listener; a failed task is logged and
        // nothing is sent.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                FMSLog.e("FMSFirebaseMessagingService: Failed to get a token");
                return;
            }

            String theToken = task.getResult().getToken();
            registerWithToken(theToken);
        });
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        FMSLog.i("FMSFirebaseMessagingService.onNewToken");
        // Each new token is sent to the server at once and replaces the stored one.
        registerWithToken(s);
    }
}
