/*
 * Captures the app id, name, version name, version code and build type from the FMSApplication
 * singleton at construction, forming the application block of the common payload.
 */
package com.zalnolin.fmslib.net.webservice;

import com.zalnolin.fmslib.FMSApplication;

public class FMSWebserviceApplication {
    public String version;
    public String appid;
    public String name;
    public String build;
    public String configuration;

    //constructor
    public FMSWebserviceApplication () {
        FMSApplication app = FMSApplication.getInstance();

        appid = app.getAppId();
        name = app.getAppName();

        version = app.getVersionName();
        build = String.valueOf(app.getVersionCode());

        //build type name with a capitalized first letter
        configuration = app.getBuildType().substring(0, 1).toUpperCase() + app.getBuildType().substring(1).toLowerCase();
    }
}
