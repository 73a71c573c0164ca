/*
 * Holds the user's feedback for Gson, which writes likeTheApp under the "like-the-app" key.
 */
package com.zalnolin.fmslib.net.feedback;

import com.google.gson.annotations.SerializedName;

public class FMSFeedback {
    public String type;
    public String email;
    public String text;
    @SerializedName("like-the-app")
    public String likeTheApp;
}
