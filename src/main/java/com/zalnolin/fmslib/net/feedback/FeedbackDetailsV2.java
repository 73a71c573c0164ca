/*
 * Carries extra feedback details (a user id, two yes/no answers and an app-liking value) and
 * converts them to a JSON object for submission.
 */
package com.zalnolin.fmslib.net.feedback;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackDetailsV2 {
    /*fields *************************************************************************************/
    String userId;
    boolean disappointingFunctionality;
    boolean informationNotFound;
    String appLikeType;

    /*constructors *******************************************************************************/
    public FeedbackDetailsV2(String userId, boolean disappointingFunctionality, boolean informationNotFound, String appLikeType) {
        this.userId = userId;
        this.disappointingFunctionality = disappointingFunctionality;
        this.informationNotFound = informationNotFound;
        this.appLikeType = appLikeType;
    }

    /*public methods *****************************************************************************/
    public JSONObject getAsJson() {
        JSONObject fields = new JSONObject();
        try {
            fields.put("userIdentifier", userId);
            // The two flags are written as JSON booleans rather than strings. The user id uses the
            // camel-case key "userIdentifier", while the other keys are hyphenated.
            fields.put("disappointing-functionality", disappointingFunctionality);
            fields.put("information-not-found", informationNotFound);
            // A null appLikeType or userId removes that key instead of writing a null value.
            fields.put("like-the-app", appLikeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fields;
    }
}
