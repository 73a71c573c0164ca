package com.zalnolin.fmslib.net.webservice;

import com.google.gson.annotations.SerializedName;

/**
 * Common answer of webservice calls: success, or an error with its type, details and description.
 */
public class FMSWebserviceCommonResponsePayload {

    @SerializedName("success")
    public boolean success;

    @SerializedName("error")
    public Error error;

    public static class Error {
        @SerializedName("type")
        public String type;

        @SerializedName("details")
        public String details;

        @SerializedName("description")
        public String description;
    }
}
