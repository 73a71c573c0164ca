package com.zalnolin.fmslib;

import android.net.Uri;

import com.zalnolin.fmslib.telemetry.FMSTelemetry;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * FMSFeedbackPromptTracker tracks how many times the user has seen prompts, available
 * feedback options and the time of last feedback option to help determine whether
 * feedback should be prompted for. Achieves this by serializing data to a JSON file.
 */
public class FMSFeedbackPromptTracker {

    /**
     * File name of the default prompt's tracking data inside the PromptsData directory.
     */
    private static final String DEFAULT_PROMPT_KEY = "Default";

    /**
     * The display names are what serialize writes for lastOption and what getByName reads back, so
     * renaming one stops old files from loading it; Defer is stored as "Later".
     */
    static public enum MOBLFeedbackOption {
        MOBLFeedbackOptionPositive ("Positive"),
        MOBLFeedbackOptionNeutral ("Neutral"),
        MOBLFeedbackOptionNegative ("Negative"),
        MOBLFeedbackOptionDefer ("Later");

        private final String name;

        private MOBLFeedbackOption(String s) {
            name = s;
        }

        public String toString() {
            return name;
        }

        /**
         * An unrecognised name returns null, which loads as no option selected.
         */
        public static MOBLFeedbackOption getByName(String name) {
            if (name.equals(MOBLFeedbackOptionPositive.toString())) {
                return MOBLFeedbackOptionPositive;
            }
            if (name.equals(MOBLFeedbackOptionNeutral.toString())) {
                return MOBLFeedbackOptionNeutral;
            }
            if (name.equals(MOBLFeedbackOptionNegative.toString())) {
                return MOBLFeedbackOptionNegative;
            }
            if (name.equals(MOBLFeedbackOptionDefer.toString())) {
                return MOBLFeedbackOptionDefer;
            }
            return null;
        }
    }

    Uri uri;
    int trackingCount;
    MOBLFeedbackOption lastOption;
    int remindLaterCount;
    Date lastOpen;
    /**
     * The pattern carries no zone, so stored times are read back in the device's default zone.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static HashMap<Uri, FMSFeedbackPromptTracker> trackerMap = new HashMap<>();


    /**
     * Create a map of prompt tracking data from serialized files.
     */
    private static HashMap<Uri, FMSFeedbackPromptTracker> createMapFromSerializedData() {
        HashMap<Uri, FMSFeedbackPromptTracker> trackerMap = new HashMap<>();

        File fmsPromptsDirectory = new File(uriForPrompts().getPath());

        if (!fmsPromptsDirectory.exists()) {
            fmsPromptsDirectory.mkdirs();
        }

        if (fmsPromptsDirectory.isDirectory()) {
            for (File curDir : fmsPromptsDirectory.listFiles()) {
                trackerMap.put(Uri.fromFile(curDir),
                    new FMSFeedbackPromptTracker(Uri.fromFile(curDir)));
            }
        }

        return trackerMap;
    }

    /**
     * Get the FMSFeedbackPromptTracker for a given URL, creating the tracker if it does not already
     * exist.
     * @param url location of the tracker's serialized data
     * @return the tracker for the URL
     */
    public static FMSFeedbackPromptTracker feedbackPromptTrackerWithURL(Uri url) {
        // Disk is read only while the map is empty; trackers created afterwards are added to the
        // map directly.
        if (trackerMap == null || trackerMap.isEmpty()) {
            trackerMap = createMapFromSerializedData();
        }
        FMSFeedbackPromptTracker tracker = trackerMap.get(url);
        if (tracker == null) {
            tracker = new FMSFeedbackPromptTracker(url);
            trackerMap.put(url, tracker);
        }
        return tracker;
    }

    /**
     * Increments the trackingCount, which tracks the number of times the app has been opened.
     * @return
     *      true if the tracking count has reached the threshold for presenting a feedback prompt.
     */
    public boolean incrementTrackingCount() {
        Date currentDate = new Date();
        boolean passedSinceLastOpenThreshold = false;
        boolean passedSinceLastResetThreshold = false;

        // Without lastOpen both flags stay false, so a tracker with no recorded selection never
        // resets.
        if (lastOpen != null) {
            passedSinceLastOpenThreshold =
                (currentDate.getTime() - lastOpen.getTime()) >= 1000l * 60 * 60 * 24 * 30; // 30 days in milliseconds
            passedSinceLastResetThreshold =
                (currentDate.getTime() - lastOpen.getTime()) >= 1000l * 60 * 60 * 24 * 365; // 365 days in milliseconds
        }

        // Saved before the threshold checks, so the increment persists even when no prompt is
        // returned.
        trackingCount++;
        serialize();

        Integer ratingsInitialTrackingThreshold = FMSApplication.getInstance().getResources().getInteger(R.integer.fms_feedback_tracker_initial_threshold);
        Integer ratingsRemindLaterTrackingThreshold = FMSApplication.getInstance().getResources().getInteger(R.integer.fms_feedback_tracker_remind_later_threshold);
        Integer ratingsRemindLaterTrackingResetThreshold = FMSApplication.getInstance().getResources().getInteger(R.integer.fms_feedback_tracker_remind_later_reset_threshold);

        // No option selected yet: prompt once the initial threshold is reached.
        if (lastOption == null) {
            return trackingCount >= ratingsInitialTrackingThreshold;

        }
        // "Later" was selected: prompt again once the remind-later threshold is reached and
        // 30 days have passed since the last selection, as long as the remind-later limit
        // hasn't been reached. Once it has, reset after 365 days since the last selection.
        else if (lastOption == MOBLFeedbackOption.MOBLFeedbackOptionDefer) {
            // Example: with a reset threshold of 3, the third "Later" stops reminders until 365
            // days after that selection, when resetCount starts over.
            if ((remindLaterCount < ratingsRemindLaterTrackingResetThreshold &&
                 trackingCount >= ratingsRemindLaterTrackingThreshold &&
                 passedSinceLastOpenThreshold)) {
                return true;
            }
            else if (remindLaterCount >= ratingsRemindLaterTrackingResetThreshold && passedSinceLastResetThreshold) {
                resetCount();
            }
            return false;
        }
        // Any other option: reset after 365 days since the last selection.
        else if (passedSinceLastResetThreshold) {
            resetCount();
        }
        return false;
    }

    /**
     * Reset the tracking counts.
     */
    public void resetCount() {
        lastOpen = null;
        // Starts at 1 because this reset happens during an open that has already been counted.
        trackingCount = 1;
        remindLaterCount = 0;
        lastOption = null;
        serialize();
    }

    /**
     * Record the selected feedback option. Selecting "Later" increments the
     * remindLaterCount; any other option resets it to 0.
     * @param option the selected feedback option
     */
    public void didSelectFeedbackOption(MOBLFeedbackOption option) {
        // Counting restarts at each selection, so later thresholds count opens since then.
        trackingCount = 0;
        if (option == MOBLFeedbackOption.MOBLFeedbackOptionDefer) {
            remindLaterCount++;
        }
        else {
            remindLaterCount = 0;
        }

        lastOption = option;
        // lastOpen records the last selection, not the last app open; the 30 and 365 day checks
        // measure from it.
        lastOpen = new Date();
        serialize();
        // add a Telemetry entry
        FMSTelemetry.addEntry("did-select-feedback-option", "option", option.toString());
    }

    public Uri uri() {
        return uri;
    }

    public MOBLFeedbackOption getLastOption() {
        return lastOption;
    }

    /**
     * Loads the tracking data stored at the URL, or creates the file if it doesn't exist.
     * @param url location of the serialized data
     */
    public FMSFeedbackPromptTracker(Uri url) {
        uri = url;
        trackingCount = 0;
        lastOption = null;
        File promptFile = new File(url.getPath());
        // Any parse error is swallowed, keeping the fields read before it and defaults for the
        // rest.
        if (promptFile.exists()) {
            try {
                JSONObject promptJSON = new JSONObject(FMSFile.stringFromFile(promptFile));

                if (promptJSON.has("trackingCount") && !promptJSON.isNull("trackingCount")) {
                    trackingCount = promptJSON.getInt("trackingCount");
                }
                if (promptJSON.has("remindLaterCount") && !promptJSON.isNull("remindLaterCount")) {
                    remindLaterCount = promptJSON.getInt("remindLaterCount");
                }
                if (promptJSON.has("lastOption") && !promptJSON.isNull("lastOption")) {
                    lastOption = MOBLFeedbackOption.getByName(promptJSON.getString("lastOption"));
                }
                if (promptJSON.has("lastOpen") && !promptJSON.isNull("lastOpen")) {
                    lastOpen = dateFormat.parse(promptJSON.getString("lastOpen"));
                }
            }
            catch (Exception ignore) {}
        }
        else {
            // Create the file if it doesn't exist
            serialize();
        }
    }

    /**
     * Serialize tracking data to a json file.
     */
    private void serialize() {
        // Keys are unquoted and lastOption is written bare, for example
        // {trackingCount:4,remindLaterCount:1,lastOption:Later}; org.json's lenient parser reads
        // this, and a bare null reads as JSON null, which the loader skips. lastOpen is omitted
        // when unset.
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("trackingCount:");
        json.append(trackingCount);
        json.append(",");
        json.append("remindLaterCount:");
        json.append(remindLaterCount);
        json.append(",");
        json.append("lastOption:");
        json.append(lastOption);
        if (lastOpen != null) {
            json.append(",");
            json.append("lastOpen:");
            json.append(JSONObject.quote(dateFormat.format(lastOpen)));
        }
        json.append("}");
        FMSFile.saveStringToFile(new File(uri.getPath()), json.toString());
    }

    /**
     * The directory where documents are stored.
     */
    static private File fileForDocuments() {
        File documentsDirectory = new File(FMSApplication.appContext().getFilesDir(),
             "Documents");
        return documentsDirectory;
    }

    /**
     * A path string of where documents are stored
     */
    static public String pathForDocuments() {
        return fileForDocuments().getAbsolutePath();
    }

    /**
     * URL for documents
     */
    static public Uri urlForDocuments() {
        return Uri.fromFile(fileForDocuments());
    }

    /**
     * URL for json prompt tracker serialization files
     */
    static public Uri uriForPrompts() {
        return Uri.withAppendedPath(urlForDocuments(), "PromptsData");
    }

    /**
     * URL at which to store the default prompt's json tracking data
     */
    static public Uri getUri() {
        return Uri.withAppendedPath(uriForPrompts(), DEFAULT_PROMPT_KEY);
    }
}
