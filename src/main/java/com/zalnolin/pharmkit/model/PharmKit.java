package com.zalnolin.pharmkit.model;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.bll.DialogHelper;

import org.json.JSONObject;

/**
 * App-wide pharmacy settings: the device class, the server addresses and the prescription bans
 * that the home screen fetches.
 */
public class PharmKit {

    public enum DeviceClass {
        DeviceClassPhone,
        DeviceClassTablet
    }

    /**
     * Banned territories by code, each with the title and message to show, e.g.
     * {"NL": {"title": "...", "message": "..."}}; null until fetched.
     */
    public static JSONObject prescriptionBans;

    public static DeviceClass deviceClass() {
        return FMSDevice.isPhone() ? DeviceClass.DeviceClassPhone : DeviceClass.DeviceClassTablet;
    }

    public static String getServerUrl() {
        return FMSApplication.appContext().getString(R.string.phk_server_url);
    }

    public static String getCouponsUrl() {
        return FMSApplication.appContext().getString(R.string.phk_coupons_url);
    }

    private static JSONObject banForTerritory(String territory) {
        if (territory == null || prescriptionBans == null) {
            return null;
        }
        return prescriptionBans.optJSONObject(territory);
    }

    public static boolean isTerritoryBannedForNewPrescriptions(String territory) {
        return banForTerritory(territory) != null;
    }

    /**
     * Shows the ban over the activity in front; the server's title and message when it sent them.
     */
    public static void showNewPrescriptionBanForTerritory(String territory) {
        FMSActivity activity = FMSActivity.foregroundActivity();
        if (activity == null) {
            return;
        }
        JSONObject ban = banForTerritory(territory);
        if (ban == null) {
            ban = new JSONObject();
        }
        DialogHelper.ShowMessageWindow(activity,
                ban.optString("title", activity.getString(R.string.phk_new_prescription_ban_title)),
                ban.optString("message", activity.getString(R.string.phk_new_prescription_ban_message)));
    }
}
