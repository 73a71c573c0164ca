/*
 * Reads and writes single values in SharedPreferences files chosen by name, each call opening the
 * file through FMSApplication.appContext, which must return a context before any call.
 */
package com.zalnolin.fmslib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named SharedPreferences read and written by key. A missing value reads as "", 0 or false.
 */
public class FMSPreferences {

    public static final String DEFAULT_PREFERENCES_NAME = "FMSPreferences";

    private static SharedPreferences preferences(String name) {
        // MODE_PRIVATE keeps the file readable only by this app; a name not used before gives an
        // empty set of values.
        return FMSApplication.appContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String preferenceString(String name, String key) {
        return preferences(name).getString(key, "");
    }

    public static long preferenceLong(String name, String key) {
        return preferences(name).getLong(key, 0);
    }

    public static boolean preferenceBoolean(String name, String key) {
        return preferences(name).getBoolean(key, false);
    }

    public static void setPreferenceString(String name, String key, String value) {
        // apply updates memory at once, so a following read sees the value, and writes to disk in
        // the background without reporting failure.
        preferences(name).edit().putString(key, value).apply();
    }

    public static void setPreferenceLong(String name, String key, long value) {
        preferences(name).edit().putLong(key, value).apply();
    }

    public static void setPreferenceBoolean(String name, String key, boolean value) {
        preferences(name).edit().putBoolean(key, value).apply();
    }
}
