/*
 * Request object for a feedback submission, filling the common payload's request slot and pairing
 * the feedback with a "session-identifier".
 */
package com.zalnolin.fmslib.net.feedback;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;
import com.google.gson.annotations.SerializedName;

public class FMSFeedbackRequest extends FMSWebserviceRequest {

    /*public variables **************************************************************************/
    @SerializedName("session-identifier")
    public String sessionIdentifier;

    public FMSFeedback feedback;
}
