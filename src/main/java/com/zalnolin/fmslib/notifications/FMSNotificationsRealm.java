package com.zalnolin.fmslib.notifications;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Configuration of the notifications Realm. The file lives in the app's files directory, so
 * stored notifications and their read state survive a restart.
 */
public class FMSNotificationsRealm {

    private static final String REALM_NAME = "fms_notifications.realm";

    /**
     * Initialises Realm with the given context before building, so it can be called first from
     * any thread. Every call returns a new configuration for the same file.
     */
    public static RealmConfiguration getRealmConfig(Context context) {

        Realm.init(context);

        return new RealmConfiguration.Builder()
                .name(REALM_NAME)
                .build();
    }
}
