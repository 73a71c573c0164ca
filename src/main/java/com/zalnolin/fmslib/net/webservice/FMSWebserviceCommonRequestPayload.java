/*
 * Top-level JSON envelope for web service calls, holding environment, device and application
 * blocks plus one request object.
 */
package com.zalnolin.fmslib.net.webservice;

import com.google.gson.annotations.SerializedName;

public class FMSWebserviceCommonRequestPayload {

    @SerializedName("environment")
    public FMSWebserviceEnvironment environment;

    @SerializedName("device")
    public FMSWebserviceDevice device;

    @SerializedName("application")
    public FMSWebserviceApplication application;

    @SerializedName("request")
    public FMSWebserviceRequest request;

    public FMSWebserviceCommonRequestPayload () {
        // This leaves environment null, and Gson omits null fields by default, so no "environment"
        // key is sent.
        this(null);
    }

    public FMSWebserviceCommonRequestPayload (FMSWebserviceEnvironment environment) {
        super ();
        this.application = new FMSWebserviceApplication();
        this.device = new FMSWebserviceDevice();
        this.environment = environment;
        // Application and device are snapshotted above, but request stays null until the caller
        // assigns it.
        request = null;
    }
}
