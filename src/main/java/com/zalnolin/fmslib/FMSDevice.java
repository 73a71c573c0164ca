package com.zalnolin.fmslib;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;
import java.util.UUID;

public class FMSDevice {
    public enum DeviceClass {
        DeviceClassPhone,
        DeviceClassNarrowTablet,
        DeviceClassWideTablet,
        DeviceClassUnknown
    };

    public static String OS = "androidos";

    private static String deviceId = "";

    private static String kDeviceId = "DEVICE_ID";

    /**
     * deviceClass
     */
    private static DeviceClass deviceClass = DeviceClass.DeviceClassUnknown;

    /**
     * The result is cached in a static field. DeviceClassUnknown means "not yet computed", so the
     * class is worked out once per process.
     */
    public static DeviceClass deviceClass() {
        if (FMSDevice.deviceClass == DeviceClass.DeviceClassUnknown) {
            Context context = FMSApplication.appContext();
            int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            boolean isTablet = (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                    screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);

            if (isTablet) {

                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // Uses the shortest side so rotation does not change the result. Example: at
                // density 2.0, 610 dp is 1220 px, so a large screen with a shortest side of 1200
                // px is a narrow tablet.
                int shortestSide = Math.min(dm.widthPixels, dm.heightPixels);
                if (shortestSide <= dpToPx(context, 610.0f)) {
                    FMSDevice.deviceClass = DeviceClass.DeviceClassNarrowTablet;
                } else {
                    FMSDevice.deviceClass = DeviceClass.DeviceClassWideTablet;
                }
            } else {
                FMSDevice.deviceClass = DeviceClass.DeviceClassPhone;
            }
        }
        return FMSDevice.deviceClass;
    }

    /**
     * dpToPx
     * @param context application context
     * @param dp dp
     * @return pixels
     */
    public static int dpToPx(Context context, float dp) {
        // The cast truncates the pixel value: 10.5 dp at density 2.0 gives 21 px, and 10.7 dp
        // gives 21 px too.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * pxToDp
     * @param context application context
     * @param px pixels
     * @return dp
     */
    public static float pxToDp(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds up to a whole dp but returns it as a float. Example: 301 px at density 2.0 is
        // 150.5, which gives 151.0.
        return (int) Math.ceil((px / scale));
    }

    public static boolean isNarrowTablet() {
        return (FMSDevice.deviceClass() == DeviceClass.DeviceClassNarrowTablet);
    }

    public static boolean isWideTablet() {
        return (FMSDevice.deviceClass() == DeviceClass.DeviceClassWideTablet);
    }

    public static boolean isTablet() {
        return (FMSDevice.deviceClass() == DeviceClass.DeviceClassNarrowTablet ||
                FMSDevice.deviceClass() == DeviceClass.DeviceClassWideTablet);
    }

    public static boolean isPhone() {
        return (FMSDevice.deviceClass() == DeviceClass.DeviceClassPhone);
    }

    /**
     * Returns the device identifier. It is created once from the Wi-Fi MAC address, the device model
     * and the Android ID, and then kept in the preferences.
     *
     * @return String containing the device identifier.
     */

    public static String getSubscriptionId() {
        Context context = FMSApplication.appContext();
        // The lookup runs in a fixed order: the in-memory value first, then preferences, and only
        // if both are empty is a new id built. An empty string counts as absent.
        if (FMSDevice.deviceId.length() == 0) {
            FMSDevice.deviceId = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, FMSDevice.kDeviceId);
            if (FMSDevice.deviceId.length() == 0) {
                // Concatenating with "" turns a null into "null", so hashCode() cannot fail on a
                // missing value.
                String macAddress = "" + ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .getConnectionInfo().getMacAddress();
                String model = "" + (Build.MODEL.length() == 0 ? "emulator" : Build.MODEL);
                String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Each half packs the Android ID hash into its high 32 bits. The MAC hash goes
                // into the low bits of the first half and the model hash into the low bits of the
                // second; the low hashes are taken unsigned, so a negative one cannot overwrite
                // the high bits.
                UUID deviceUuid = new UUID((long) androidId.hashCode() << 32 | (macAddress.hashCode() & 0xffffffffL),
                        (long) androidId.hashCode() << 32 | (model.hashCode() & 0xffffffffL));
                // Uppercasing with Locale.US keeps the id independent of the device locale.
                // Storing it keeps the same id across launches.
                FMSDevice.deviceId = deviceUuid.toString().toUpperCase(Locale.US);
                FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, FMSDevice.kDeviceId, FMSDevice.deviceId);
                FMSLog.i("FMSDevice: Creating new device id: " + FMSDevice.deviceId);
            }
        }

        return FMSDevice.deviceId;
    }

    /**
     * Show virtual keyboard
     *
     * @param view View
     */
    public static void showVirtualKeyboard(View view) {
        // Uses the application instance, so this throws if the Application does not extend
        // FMSApplication.
        InputMethodManager imm = (InputMethodManager) FMSApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hide virtual keyboard
     *
     * @param view View
     */
    public static void hideVirtualKeyboard(View view) {
        hideVirtualKeyboard(view.getApplicationWindowToken());
    }

    /**
     * Hide virtual keyboard
     *
     * @param token IBinder
     */
    public static void hideVirtualKeyboard(IBinder token) {
        InputMethodManager imm = (InputMethodManager) FMSApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
