/*
 * Turns a home-screen module name into the Intent that opens it, and starts that Intent while
 * recording telemetry. getIntentByComponentName maps four names to native activities and two to
 * WebComponentActivity pages that webPage builds. Callers pass the result, which may be null, to
 * startComponent with the same name. startComponent returns quietly on null, and otherwise starts
 * the screen and then logs the module.
 */
package com.zalnolin.pharmkit.model;

import android.app.Activity;
import android.content.Intent;

import com.zalnolin.pharmkit.PHKTelemetryItems;
import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.ui.activities.newActivities.PHKInitialStoreLocatorActivity;
import com.zalnolin.pharmkit.ui.activities.newActivities.PHKNewPrescriptionActivity;
import com.zalnolin.pharmkit.ui.activities.newActivities.PHKRefillPrescriptionLookupActivity;
import com.zalnolin.pharmkit.ui.activities.newActivities.PHKTransferPrescriptionActivity;
import com.zalnolin.pharmkit.ui.activities.webcomponent.WebComponentActivity;

/**
 * The home screen's modules: the screen each one opens, and starting it.
 */
public class PharmKitModule {

    /**
     * Module names matched by getIntentByComponentName; a String switch needs them as compile-time
     * constants.
     */
    public static final String kComponentNameRefillPrescription = "refill_prescription";
    public static final String kComponentNameNewPrescription = "new_prescription";
    public static final String kComponentNameTransferPrescription = "transfer_prescription";
    public static final String kComponentNameFlyer = "flyer";
    public static final String kComponentNameFind = "find";
    public static final String kComponentNameSchedule = "schedule";

    /**
     * @return the intent that opens the module, or null for an unknown name.
     */
    public static Intent getIntentByComponentName(Activity activity, String componentName) {
        // A switch on a String throws NullPointerException for a null componentName, so callers
        // must pass a name; unknown names fall to default and give null.
        switch (componentName) {
            case kComponentNameRefillPrescription:
                return new Intent(activity, PHKRefillPrescriptionLookupActivity.class);
            case kComponentNameNewPrescription:
                return new Intent(activity, PHKNewPrescriptionActivity.class);
            case kComponentNameTransferPrescription:
                return new Intent(activity, PHKTransferPrescriptionActivity.class);
            case kComponentNameFind:
                return new Intent(activity, PHKInitialStoreLocatorActivity.class);
            case kComponentNameFlyer:
                // Flyer and schedule open a web page whose title and address are string resources,
                // e.g. phk_flyer_title and phk_flyer_url for the flyer.
                return webPage(activity, R.string.phk_flyer_title, R.string.phk_flyer_url);
            case kComponentNameSchedule:
                return webPage(activity, R.string.phk_schedule_title, R.string.phk_schedule_url);
            default:
                return null;
        }
    }

    /**
     * Both resources are resolved here, so the extras carry text rather than resource ids.
     */
    private static Intent webPage(Activity activity, int titleId, int urlId) {
        Intent intent = new Intent(activity, WebComponentActivity.class);
        intent.putExtra("title", activity.getString(titleId));
        intent.putExtra("url", activity.getString(urlId));
        return intent;
    }

    /**
     * A null intent (an unknown name) returns before anything starts, so no telemetry is recorded
     * for it; openedModule runs only after startActivity returns without throwing.
     */
    public static void startComponent(Activity activity, Intent intent, String componentName) {
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
        PHKTelemetryItems.openedModule(componentName);
    }
}
