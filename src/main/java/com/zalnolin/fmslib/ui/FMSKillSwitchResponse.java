/*
 * Parses a kill-switch JSON payload into an action, title, message and buttons, and turns it into
 * an alert whose buttons carry out that action. The constructor rejects a missing or unknown
 * action and requires buttons for every action but ok; each button entry becomes a Button typed
 * cancel, url or reload. alert builds an FMSAlertController with one FMSAlertAction per button.
 * Each button ends by calling the caller's completion and, for the kill action, by exiting the
 * process. The built alert is kept so the no-argument alert can return it.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FMSKillSwitchResponse {

    /**
     * An inner class, so each button is tied to the response it was parsed from.
     */
    public class Button {

        String label;

        ButtonTypes buttonType;

        Uri url;

        public String label() {
            return label;
        }

        public ButtonTypes buttonType() {
            return buttonType;
        }

        public Uri url() {
            return url;
        }

        Button(JSONObject button) throws Exception {

            this.label = button.optString("label");

            if (this.label == null) {
                throw new Exception("Missing label in kill switch button dictionary");
            }

            String type = button.optString("type");

            if (type == null) {

                buttonType = ButtonTypes.cancel;

            } else {

                // Any type other than exactly "url" or "reload", including the empty string,
                // becomes cancel.
                buttonType = ButtonTypes.fromString(type);

                if (buttonType == ButtonTypes.url) {

                    // Null when the key is missing, so a url button needs its url.
                    String urlString = button.optString("url", null);

                    if (urlString == null) {

                        throw new Exception("Can't create URL button without an url parameter from dictionary");
                    }

                    // Only url buttons get a url; for cancel and reload it stays null.
                    url = Uri.parse(urlString);
                }
            }
        }

        /**
         * Maps the button type to an alert style; each of the three types ends by calling
         * completion, and the url type does so five seconds after starting the viewer.
         */
        FMSAlertAction alertAction(Activity activity, FMSKillSwitchAlertCompletion completion) {

            FMSAlertAction action = null;

            switch(this.buttonType()) {

                case cancel:
                    action = new FMSAlertAction(this.label(), FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, alertAction -> {
                        completion.completion();
                    });
                    break;

                case url:
                    action = new FMSAlertAction(this.label(), FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, alertAction -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(this.url());
                        activity.startActivity(intent);

                        // Five seconds later, posted rather than slept, so the UI thread is not held.
                        new Handler(Looper.getMainLooper()).postDelayed(completion::completion, 5000);
                    });
                    break;

                case reload:
                    action = new FMSAlertAction(this.label(), FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, alertAction -> {
                        completion.completion();
                    });
                    break;
            }

            return action;
        }
    }

    public enum ButtonTypes {
        cancel, url, reload;

        /**
         * Matching is exact and case-sensitive, so "URL" becomes cancel.
         */
        static ButtonTypes fromString(String str) {

            ButtonTypes buttonType;

            if (str.equals("url")) {
                buttonType = url;
            } else if (str.equals("reload")) {
                buttonType = reload;
            } else {
                buttonType = cancel;
            }

            return buttonType;
        }

        public String toString() {

            String buttonTypeString;

            switch (this) {

                case cancel:
                    buttonTypeString = "cancel";
                    break;
                case url:
                    buttonTypeString = "url";
                    break;
                case reload:
                    buttonTypeString = "reload";
                    break;
                default:
                    buttonTypeString = "error";
                    break;
            }

            return buttonTypeString;
        }
    }

    public enum Actions {

        ok, alert, abort, kill;

        /**
         * Returns null for anything but the four exact names, and the response constructor turns
         * that null into an exception.
         */
        static Actions fromString(String str) {

            Actions result = null;

            if (str.equals("ok")) {
                result = ok;
            } else if (str.equals("alert")) {
                result = alert;
            } else if (str.equals("abort")) {
                result = abort;
            } else if (str.equals("kill")) {
                result = kill;
            }

            return result;
        }

        public String toString() {

            String str;

            switch (this) {

                case ok:
                    str = "ok";
                    break;
                case alert:
                    str = "alert";
                    break;
                case abort:
                    str = "abort";
                    break;
                case kill:
                    str = "kill";
                    break;
                default:
                    str = "error";
                    break;
            }

            return str;
        }
    }

    Actions action;
    String message, title;
    Button[] buttons;

    public Actions action() {
        return action;
    }

    public String title() {
        return this.title;
    }

    public String message() {
        return message;
    }

    public Button[] buttons() {
        return buttons;
    }

    FMSKillSwitchResponse(JSONObject json) throws Exception {

        // Example: {"action":"alert","message":"Update"} has no buttons key, so the constructor
        // throws. {"action":"ok"}, the payload the client caches on a 404, parses with an empty
        // button array.
        this.action = Actions.fromString(json.optString("action"));

        if (this.action == null) {

            throw new Exception("Kill switch payload has missing or unknown action key");

        } else {

            this.message = json.optString("message");

            if (this.message == null) {

                this.message = "";
            }

            this.title = json.optString("title");
        }

        JSONArray buttons = json.optJSONArray("buttons");

        if (buttons != null) {

            // The first entry that is not an object, or that fails Button parsing, throws and
            // abandons the whole response.
            this.buttons = new Button[buttons.length()];

            for(int i=0; i<buttons.length(); i++) {

                JSONObject jsonButton = buttons.getJSONObject(i);
                Button button = new Button(jsonButton);
                this.buttons[i] = button;
            }
        }
        else {

            this.buttons = new Button[0];

            if (this.action != Actions.ok) {

                throw new Exception("No buttons returned in kill switch data with action of " + this.action.toString());
            }
        }
    }

    /**
     * Set by the two-argument alert and returned by the no-argument one, which gives null until
     * the other has been called.
     */
    private FMSAlertController alert;

    public FMSAlertController alert(final Activity activity, final FMSKillSwitchAlertCompletion completion) {
        alert = new FMSAlertController(activity, this.title(), this.message(), FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        Button[] buttons = this.buttons();
        for(Button button : buttons)
        {
            // The caller's completion runs before the kill check because a kill ends the process
            // right after; for the other actions nothing more happens here.
            FMSAlertAction action = button.alertAction(activity, () -> {
                if (completion != null) {
                    completion.completion();
                }
                if (action() == FMSKillSwitchResponse.Actions.kill) {
                    activity.moveTaskToBack(true);
                    // moveTaskToBack takes the app out of view, then System.exit stops the process
                    // with status 0.
                    System.exit(0);
                }
            });
            alert.addAction(action);
        }
        return alert;
    }
    public Dialog alert() {
        return alert;
    }
}
