/*
 * Holds a feedback email and text and converts them to a two-key JSON object. Android's
 * JSONObject.put removes a key whose value is null, so a null email or text is left out of the
 * result.
 */
package com.zalnolin.fmslib.net.feedback;

import org.json.JSONException;
import org.json.JSONObject;

public class FMSFeedbackV2 {
    /*fields *************************************************************************************/
    String email;
    String text;

    /*constructors *******************************************************************************/
    public FMSFeedbackV2(String email, String text) {
        this.email = email;
        this.text = text;
    }

    /*public methods *****************************************************************************/
    public JSONObject getAsJson() {
        JSONObject fields = new JSONObject();
        try {
            fields.put("email", email);
            fields.put("text", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fields;
    }
}
