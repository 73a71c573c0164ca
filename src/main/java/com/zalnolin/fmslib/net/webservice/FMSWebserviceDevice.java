/*
 * Collects the device identifier, OS release, UI language and model once at construction, forming
 * the device block of the common request payload.
 */
package com.zalnolin.fmslib.net.webservice;

import android.os.Build;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;

public class FMSWebserviceDevice {

    public String deviceid;
    public String os;
    public String osversion;
    public String language;
    public String model;

    //constructor
    public FMSWebserviceDevice () {
        deviceid = FMSDevice.getSubscriptionId();
        os = "Android";
        osversion = Build.VERSION.RELEASE;
        // Gives the language code of the current configuration locale, such as "en".
        language = FMSApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
        model = Build.MODEL;
    }
}
