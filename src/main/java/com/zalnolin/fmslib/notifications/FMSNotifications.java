/*
 * Keeps the local notification store in step with the server and answers queries on it. checkNew
 * posts a request on a background thread; when the reply's success field is 1, it passes the JSON
 * to updateNotificationsDataFromJSON, which saves only entries whose identifier is not yet stored.
 * Each static method opens its own Realm instance from FMSNotificationsRealm's configuration and
 * closes it in a finally block. Errors are logged and replaced by a default result. A message
 * counts as new while its lastReadDate is null.
 */
package com.zalnolin.fmslib.notifications;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFirebaseMessagingService;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FMSNotifications {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static ArrayList<FMSNotificationMessage> getNotificationsList() {

        Realm realm = Realm.getInstance(FMSNotificationsRealm.getRealmConfig(FMSApplication.appContext()));
        ArrayList<FMSNotificationMessage> list = new ArrayList<>();

        try {

            // copyFromRealm returns detached objects, so the list can still be read after the
            // Realm is closed below. Any exception leaves the empty list as the result.
            list = (ArrayList<FMSNotificationMessage>) realm.copyFromRealm(realm.where(FMSNotificationMessage.class).findAll().sort("sentDate", Sort.DESCENDING));
        } catch (Exception e) {
            Log.e(FMSApplication.APP_LOG_TAG, "REALM: " + e.getMessage());
        } finally {

            if(realm != null) {
                realm.close();
            }
        }

        return list;
    }

    public static void setAllNotificationsAsRead() {

        final Realm realm = Realm.getInstance(FMSNotificationsRealm.getRealmConfig(FMSApplication.appContext()));

        try {

            // The transaction runs asynchronously on a Realm background thread, so failures inside
            // it reach the OnError callback, not the catch below.
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<FMSNotificationMessage> list = realm.where(FMSNotificationMessage.class).isNull("lastReadDate").findAll();
                    // calendar.getTime() is the current instant, and each unread message in this
                    // pass gets the same value.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    for (FMSNotificationMessage fnm: list) {
                        fnm.setLastReadDate(calendar.getTime());
                    }
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    Log.e(FMSApplication.APP_LOG_TAG, "REALM: " + error.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e(FMSApplication.APP_LOG_TAG, "REALM: " + e.getMessage());
        } finally {

            if(realm != null) {
                realm.close();
            }
        }
    }

    public static int getNewNotificationsCount() {

        Realm realm = Realm.getInstance(FMSNotificationsRealm.getRealmConfig(FMSApplication.appContext()));
        try {
            // Counts messages that have no read date; if the query throws, the method falls
            // through to return 0.
            return (int) realm.where(FMSNotificationMessage.class).isNull("lastReadDate").count();
        } catch (Exception e) {
            Log.e(FMSApplication.APP_LOG_TAG, "REALM: " + e.getMessage());
        } finally {

            if(realm != null) {
                realm.close();
            }
        }

        return 0;
    }

    public static String getLastCheckedDate() {

        String lastCheckedDate = "";
        Realm realm = Realm.getInstance(FMSNotificationsRealm.getRealmConfig(FMSApplication.appContext()));
        try {

            // The newest message by send date gives the timestamp sent to the server. With no
            // stored message or a failed query, the empty string is returned.
            FMSNotificationMessage fnm = realm.where(FMSNotificationMessage.class).findAll().sort("sentDate", Sort.DESCENDING).first();

            if (fnm != null) {

                lastCheckedDate = fnm.getSentDateForServerRequest();
            }
        } catch (Exception e) {
            Log.e(FMSApplication.APP_LOG_TAG, "REALM: " + e.getMessage());
        } finally {

            if(realm != null) {
                realm.close();
            }
        }

        return lastCheckedDate;
    }

    /**
     * Collects unmanaged messages for each entry whose identifier is not stored yet, then saves
     * them in one synchronous transaction. A missing field or an unparsable sent_date throws
     * inside the loop, so the whole batch is dropped before anything is written. If one identifier
     * appears twice in the array, both copies pass the store check, and copyToRealmOrUpdate keeps
     * the later one by primary key.
     */
    public static void updateNotificationsDataFromJSON(final JSONObject jsonResponse) {

        // Uses the same GMT pattern as getSentDateForServerRequest, so stored dates and request
        // dates match.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Realm realm = null;

        try {

            realm = Realm.getInstance(FMSNotificationsRealm.getRealmConfig(FMSApplication.appContext()));

            // A response without a notifications array changes nothing.
            if (jsonResponse.has("notifications")) {

                final JSONArray notifications = jsonResponse.getJSONArray("notifications");
                final List<FMSNotificationMessage> newNotifications = new ArrayList<>();

                for (int i = 0; i < notifications.length(); i++) {

                    JSONObject notification = (JSONObject)notifications.get(i);
                    String id = notification.getString("identifier");

                    if (id != null && realm.where(FMSNotificationMessage.class).equalTo("id", id).findFirst() == null) {
                        FMSNotificationMessage fnm = new FMSNotificationMessage();
                        fnm.setId(id);
                        fnm.setSentDate(dateFormat.parse(notification.getString("sent_date")));
                        fnm.setUrl(notification.getString("url"));
                        fnm.setMessage(notification.getString("message"));
                        newNotifications.add(fnm);
                    }
                }

                // The write transaction opens only when at least one message is new.
                if (newNotifications.size() > 0) {

                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.copyToRealmOrUpdate(newNotifications);
                        }
                    });
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if(realm != null) {
                realm.close();
            }
        }
    }

    public static void checkNew() {

        // The blocking execute call runs on a new thread, off the caller's thread; nothing is
        // requested while the device is offline.
        new Thread(() -> {

            if(OkhttpClientServerFactory.isOnline(FMSApplication.appContext())) {

                Request request = postNotificationList();
                OkHttpClient client = FMSApplication.getInstance().sharedHttpClient();
                try{
                    Response response = client.newCall(request).execute();
                    if(response.isSuccessful()) {

                        ResponseBody body = response.body();
                        // An absent or zero-length body ends the fetch. An unknown length,
                        // reported as -1, still goes on to parsing.
                        if (body == null || body.contentLength() == 0){

                            return;
                        }

                        String res = body.string();
                        JSONObject jsonResponse = new JSONObject(res);

                        // Only a success value of 1 stores data; getInt throws on a missing field,
                        // and the catch below prints that error.
                        if (jsonResponse.getInt("success") == 1) {

                            FMSNotifications.updateNotificationsDataFromJSON(jsonResponse);
                        }
                    } else {
                        response.body().close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds a JSON POST to the URL from FMSApplication. Its body comes from
     * FMSFirebaseMessagingService.getRequestBodyJSON.
     */
    private static Request postNotificationList() {

        String notificationsListUrl = FMSApplication.getInstance().getNotificationsListURL();
        String postBody = FMSFirebaseMessagingService.getRequestBodyJSON().toString();

        return new Request.Builder()
                .url(notificationsListUrl)
                .header("Accept", "application/json")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json")
                .post(RequestBody.create(JSON, postBody))
                .build();

    }
}
