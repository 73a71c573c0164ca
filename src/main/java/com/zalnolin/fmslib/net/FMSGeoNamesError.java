/*
 * Wraps the message of a failed search; the message may be null.
 */
package com.zalnolin.fmslib.net;

public class FMSGeoNamesError {
    public String errorMessage;

    public FMSGeoNamesError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
