/*
 * Mirrors the Android activity lifecycle steps as callbacks that each receive the activity
 * concerned; onActivityCreated and onActivitySaveInstanceState also receive its saved or outgoing
 * state Bundle.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Lifecycle events that FMSActivity reports to the application.
 */
public interface ActivityLifecycleCallbacks {

    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    void onActivityDestroyed(Activity activity);
}
