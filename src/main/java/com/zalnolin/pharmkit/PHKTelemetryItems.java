/*
 * Records app usage events by turning each public static method call into one event name plus an
 * optional string-to-string detail map, and handing both to FMSTelemetry.addEntry through a single
 * private forwarding method. Detail maps are built fresh on every call. A per-event map holds
 * flags, a status or an error text. When a store is involved, the map from
 * TelemetryStoreInformation.details() (store_id, store_name) is merged in through combinedDetails.
 * The class keeps no state of its own, so its methods can be called in any order; events without
 * details pass null rather than an empty map.
 */
package com.zalnolin.pharmkit;

import com.zalnolin.fmslib.telemetry.FMSTelemetry;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
    This is a catalog of the telemetry for Pharmkit instrumentation.

    Telemetry items are structured as a single event name, and a map of details (in keyed string
    values) representing data parts of the, well, telemetry event.
 */
public class PHKTelemetryItems {

    /**
     * Sole exit point to FMSTelemetry, so changing how entries are recorded only touches this
     * line. The details map is passed on as is, and many callers pass null for it.
     */
    private static void addTelemetryEntry(String event, Map<String,String> details) {
        FMSTelemetry.addEntry(event, details);
    }

    /**
     * Builds a one-entry map, e.g. "pharmacy" gives {module_name=pharmacy}. The raw HashMap return
     * type drops the generic types for callers. A null moduleName is stored as a null value, which
     * HashMap allows.
     */
    private static  HashMap moduleDetails(String moduleName) {
        HashMap details = new HashMap<String, String>();
        details.put("module_name", moduleName);
        return details;
    }
    /**
     * Copies details1 into a new map and then overlays details2, so neither input is modified and
     * details2 wins on a shared key. Example: {has_notes=true} plus {store_id=12, store_name=Main}
     * gives three entries. Current callers use keys other than store_id and store_name, so nothing
     * is overwritten today; an event key named store_id would be replaced by the store's value.
     */
    private static HashMap combinedDetails(Map<String,String> details1, Map<String,String> details2) {
        HashMap details = new HashMap<>(details1);
        details.putAll(details2);
        return details;
    }

    // Top-level items

    public static void openedModule(String module) {
        addTelemetryEntry("opened_module", moduleDetails(module));
    }
    public static void openedNotifications() {
        addTelemetryEntry("opened_notifications", null);
    }
    public static void openedMyStore() {
        addTelemetryEntry("opened_mystore", null);
    }
    public static void newRxInitiated() {
        addTelemetryEntry("new_rx_initiated", null);
    }
    public static void newRxAbandoned() {
        addTelemetryEntry("new_rx_abandoned", null);
    }
    /**
     * A null status is stored as a null value rather than rejected, and the store keys are added
     * after it.
     */
    public static void refillInvalidRx(String status, @NotNull TelemetryStoreInformation storeInformation) {
        Map details = new HashMap<String, String>();
        details.put("status", status);
        addTelemetryEntry("refill_invalid_rx", combinedDetails(details, storeInformation.details()));
    }
    public static void refillRxInitiatedPhase1() {
        addTelemetryEntry("refill_rx_initiated_phase1", null);
    }
    public static void refillRxSubmittedPhase1(Boolean hasNote, @NotNull TelemetryStoreInformation storeInformation) {
        Map details = new HashMap<String, String>();
        // Boolean.toString yields "true" or "false"; a null hasNote throws NullPointerException
        // here, before anything is recorded.
        details.put("has_notes", hasNote.toString());
        addTelemetryEntry("refill_rx_submitted_phase1", combinedDetails(details, storeInformation.details()));
    }
    public static void refillRxSubmissionSuccessfulPhase1(Boolean hasNote, @NotNull TelemetryStoreInformation storeInformation) {
        // Builds the same map shape as the neighbouring submit methods; only the typed declaration
        // differs, which does not change the recorded entry.
        Map<String, String> details = new HashMap<>();
        details.put("has_notes", hasNote.toString());
        addTelemetryEntry("refill_rx_submit_success_phase1", combinedDetails(details, storeInformation.details()));
    }
    public static void refillRxSubmissionFailurePhase1(Boolean hasNote, @NotNull String networkErrorMsg, @NotNull TelemetryStoreInformation storeInformation) {
        Map details = new HashMap<String, String>();
        details.put("has_notes", hasNote.toString());
        // The error text is stored verbatim under error_message, next to has_notes and the two
        // store keys.
        details.put("error_message", networkErrorMsg);
        addTelemetryEntry("refill_rx_submit_failed_phase1", combinedDetails(details, storeInformation.details()));
    }
    public static void refillRxAbandonedPhase1() {
        addTelemetryEntry("refill_rx_abandoned_phase1", null);
    }
    public static void refillRxInitiatedPhase2() {
        addTelemetryEntry("refill_rx_initiated_phase2", null);
    }
    /**
     * The phase 2 submit methods build the same detail maps as their phase 1 counterparts and
     * differ only in the event name.
     */
    public static void refillRxSubmittedPhase2(Boolean hasNote, @NotNull TelemetryStoreInformation storeInformation) {
        Map details = new HashMap<String, String>();
        details.put("has_notes", hasNote.toString());
        addTelemetryEntry("refill_rx_submitted_phase2", combinedDetails(details, storeInformation.details()));
    }
    public static void refillRxSubmissionSuccessfulPhase2(Boolean hasNote, @NotNull TelemetryStoreInformation storeInformation) {
        Map details = new HashMap<String, String>();
        details.put("has_notes", hasNote.toString());
        addTelemetryEntry("refill_rx_submit_success_phase2", combinedDetails(details, storeInformation.details()));
    }
    public static void refillRxSubmissionFailurePhase2(Boolean hasNote, @NotNull String networkErrorMsg, @NotNull TelemetryStoreInformation storeInformation) {
        Map details = new HashMap<String, String>();
        details.put("has_notes", hasNote.toString());
        details.put("error_message", networkErrorMsg);
        addTelemetryEntry("refill_rx_submit_failed_phase2", combinedDetails(details, storeInformation.details()));
    }
    public static void refillRxAbandonedPhase2() {
        addTelemetryEntry("refill_rx_abandoned_phase2", null);
    }
    public static void transferRxInitiated() {
        addTelemetryEntry("transfer_rx_initiated", null);
    }
    public static void transferRxSubmissionSuccessful(@NotNull TelemetryStoreInformation storeInformation) {
        // The store map alone is the detail set, so this entry carries exactly store_id and
        // store_name.
        addTelemetryEntry("transfer_rx_submit_success", storeInformation.details());
    }
    public static void transferRxAbandoned() {
        addTelemetryEntry("transfer_rx_abandoned", null);
    }
    public static void setPreferredStore(@NotNull TelemetryStoreInformation storeInformation) {
        addTelemetryEntry("set_preferred_store", storeInformation.details());
    }
    /**
     * Store information may be null here. In that case only method and outcome are sent. outcome
     * is always the fixed text "unknown", because nothing in this call reports the result of the
     * contact.
     */
    public static void emailedStore(@Nullable TelemetryStoreInformation storeInformation) {
        Map details = new HashMap<String, String>();
        details.put("method", "email");
        details.put("outcome", "unknown");
        // The null check keeps details() from being called on a missing store while still sending
        // the per-event keys.
        addTelemetryEntry("contacted_store", ((storeInformation != null) ? combinedDetails(details, storeInformation.details()) : details));
    }
    /**
     * Uses the same event name as emailedStore, with method=call instead of email. It adds no
     * outcome key, so readers of contacted_store entries cannot rely on outcome being present.
     */
    public static void phonedStore(@Nullable TelemetryStoreInformation storeInformation) {
        Map details = new HashMap<String, String>();
        details.put("method", "call");
        addTelemetryEntry("contacted_store", ((storeInformation != null) ? combinedDetails(details, storeInformation.details()) : details));
    }
    /**
     * storeInformation has no annotation but is null-checked, as in emailedStore. A null territory
     * is stored as a null value.
     */
    public static void newRxAlertMyStore(String storeTerritory, TelemetryStoreInformation storeInformation) {
        Map details = new HashMap<String, String>();
        details.put("territory", storeTerritory);
        addTelemetryEntry("new_rx_alert_my_store", ((storeInformation != null) ? combinedDetails(details, storeInformation.details()) : details));
    }
    /**
     * The detail layout is identical to newRxAlertMyStore; only the event name separates the two.
     */
    public static void newRxAlertSelectedStore(String storeTerritory, TelemetryStoreInformation storeInformation) {
        Map details = new HashMap<String, String>();
        details.put("territory", storeTerritory);
        addTelemetryEntry("new_rx_alert_selected_store", ((storeInformation != null) ? combinedDetails(details, storeInformation.details()) : details));
    }


    // Deeply detailed elements thereof - entered in no particular order

    // new rx
    public static void newRxFirstNameEntered() {
        // Each no-argument method in these sections sends a fixed event name with null details, so
        // only the name itself reaches FMSTelemetry.
        addTelemetryEntry("new_rx_first_name_entered", null);
    }
    public static void newRxLastNameEntered() {
        addTelemetryEntry("new_rx_last_name_entered", null);
    }
    public static void newRxPartialPhoneNumberEntered() {
        addTelemetryEntry("new_rx_partial_phone_number_entered", null);
    }
    public static void newRxValidPhoneNumberEntered() {
        addTelemetryEntry("new_rx_valid_phone_number_entered", null);
    }
    public static void newRxDobEntered() {
        addTelemetryEntry("new_rx_dob_entered", null);
    }
    public static void newRxProfilePageOpened() {
        addTelemetryEntry("new_rx_profile_page_opened", null);
    }
    public static void newRxProfilePageCancelled() {
        addTelemetryEntry("new_rx_profile_page_cancelled", null);
    }
    public static void newRxProfileSelected() {
        addTelemetryEntry("new_rx_profile_selected", null);
    }
    public static void newRxStoreLocatorOpened() {
        addTelemetryEntry("new_rx_store_locator_opened", null);
    }
    /**
     * details() is called directly, so a null store throws NullPointerException instead of being
     * skipped.
     */
    public static void newRxStoreSelected(@NotNull TelemetryStoreInformation storeInformation) {
        addTelemetryEntry("new_rx_store_selected", storeInformation.details());
    }
    public static void newRxPrescriptionAdded() {
        addTelemetryEntry("new_rx_prescription_added", null);
    }
    public static void newRxPrescriptionRemoved() {
        addTelemetryEntry("new_rx_prescription_removed", null);
    }
    public static void newRxNotesAdded() {
        addTelemetryEntry("new_rx_notes_added", null);
    }
    /**
     * None of the arguments are null-checked, so a null flag or store throws NullPointerException.
     * Example: hasNotes=true, firstTimeSubmission=false, store 12/Main gives {has_notes=true,
     * first_rx=false, store_id=12, store_name=Main}.
     */
    public static void newRxSubmitButtonTapped(Boolean hasNotes, Boolean firstTimeSubmission, TelemetryStoreInformation storeInformation) {
        Map details = new HashMap<String, String>();
        details.put("has_notes", hasNotes.toString());
        details.put("first_rx", firstTimeSubmission.toString());
        addTelemetryEntry("new_rx_submit_button_tapped", combinedDetails(details, storeInformation.details()));
    }
    public static void newRxSuccessfulSubmitResponse() {
        addTelemetryEntry("new_rx_successful_submit_response", null);
    }
    /**
     * This method and newRxFailedSubmitRequest below build identical five-key maps; only the event
     * name tells a failed response from a failed request.
     */
    public static void newRxFailedSubmitResponse(Boolean hasNotes, Boolean firstTimeSubmission, String errorMsg, TelemetryStoreInformation storeInformation) {
        Map details = new HashMap<String, String>();
        details.put("has_notes", hasNotes.toString());
        details.put("first_rx", firstTimeSubmission.toString());
        details.put("error_message", errorMsg);
        addTelemetryEntry("new_rx_failed_submit_response", combinedDetails(details, storeInformation.details()));
    }
    public static void newRxFailedSubmitRequest(Boolean hasNotes, Boolean firstTimeSubmission, String errorMsg, TelemetryStoreInformation storeInformation) {
        Map details = new HashMap<String, String>();
        details.put("has_notes", hasNotes.toString());
        details.put("first_rx", firstTimeSubmission.toString());
        details.put("error_message", errorMsg);
        addTelemetryEntry("new_rx_failed_submit_request", combinedDetails(details, storeInformation.details()));
    }
    public static void newRxScreenExited() {
        addTelemetryEntry("new_rx_screen_exited", null);
    }

    // transfer rx
    public static void transferRxFirstNameEntered() {
        // Event strings are what consumers of the telemetry receive. Editing any of them, here or
        // elsewhere, splits the data into an old and a new event name.
        addTelemetryEntry("transfer_rx_first_name_entered", null);
    }
    public static void transferRxLastNameEntered() {
        addTelemetryEntry("transfer_rx_last_name_entered", null);
    }
    public static void transferRxPartialPhoneNumbedEntered() {
        addTelemetryEntry("transfer_rx_partial_phone_numbed_entered", null);
    }
    public static void transferRxValidPhoneNumberEntered() {
        addTelemetryEntry("transfer_rx_valid_phone_number_entered", null);
    }
    public static void transferRxDobEntered() {
        addTelemetryEntry("transfer_rx_dob_entered", null);
    }
    public static void transferRxProfilePageOpened() {
        addTelemetryEntry("transfer_rx_profile_page_opened", null);
    }
    public static void transferRxProfilePageCancelled() {
        addTelemetryEntry("transfer_rx_profile_page_cancelled", null);
    }
    public static void transferRxProfileSelected() {
        addTelemetryEntry("transfer_rx_profile_selected", null);
    }
    public static void transferRxStoreLocatorOpened() {
        addTelemetryEntry("transfer_rx_store_locator_opened", null);
    }
    public static void transferRxStoreSelected(@NotNull TelemetryStoreInformation storeInformation) {
        addTelemetryEntry("transfer_rx_store_selected", storeInformation.details());
    }
    /**
     * Unlike the new-prescription submit, no flags are added; the entry holds only the two store
     * keys.
     */
    public static void transferRxSubmitButtonTapped(@NotNull TelemetryStoreInformation storeInformation) {
        addTelemetryEntry("transfer_rx_submit_button_tapped", storeInformation.details());
    }
    public static void transferRxSuccessfulSubmitResponse() {
        addTelemetryEntry("transfer_rx_successful_submit_response", null);
    }
    /**
     * Merges the error text with the store keys. The failed-request variant below differs only in
     * its event name.
     */
    public static void transferRxFailedSubmitResponse(@NotNull String errorMsg, @NotNull TelemetryStoreInformation storeInformation) {
        Map details = new HashMap<String, String>();
        details.put("error_message", errorMsg);
        addTelemetryEntry("transfer_rx_failed_submit_response", combinedDetails(details, storeInformation.details()));
    }
    public static void transferRxFailedSubmitRequest(@NotNull String errorMsg, @NotNull TelemetryStoreInformation storeInformation) {
        Map details = new HashMap<String, String>();
        details.put("error_message", errorMsg);
        addTelemetryEntry("transfer_rx_failed_submit_request", combinedDetails(details, storeInformation.details()));
    }
    public static void transferRxScreenExited() {
        addTelemetryEntry("transfer_rx_screen_exited", null);
    }

    // Single refill - phase 1
    public static void refillRxPhase1ScreenEntered() {
        // Most phase 1 events carry no details. Only store selection and scanning attach store
        // information.
        addTelemetryEntry("refill_rx_phase1_screen_entered", null);
    }
    public static void refillRxPhase1PhoneNumberEntered() {
        addTelemetryEntry("refill_rx_phase1_phone_number_entered", null);
    }
    public static void refillRxPhase1StoreLocatorOpened() {
        addTelemetryEntry("refill_rx_phase1_store_locator_opened", null);
    }
    public static void refillRxPhase1StoreSelected(@NotNull TelemetryStoreInformation storeInformation) {
        addTelemetryEntry("refill_rx_phase1_store_selected", storeInformation.details());
    }
    public static void refillRxPhase1PrescriptionNumberScannerOpened() {
        addTelemetryEntry("refill_rx_phase1_prescription_number_scanner_opened", null);
    }
    public static void refillRxPhase1PrescriptionNumberScannerCancelled() {
        addTelemetryEntry("refill_rx_phase1_prescription_number_scanner_cancelled", null);
    }
    public static void refillRxPhase1PrescriptionNumberScanned(@Nullable TelemetryStoreInformation storeInformation) {
        // When the store is null, the whole details argument becomes null, unlike emailedStore,
        // which still sends its own keys.
        addTelemetryEntry("refill_rx_phase1_prescription_number_scanned", ((storeInformation != null) ? storeInformation.details() : null));
    }
    public static void refillRxPhase1ScannedPrescriptionValidity() {
        addTelemetryEntry("refill_rx_phase1_scanned_prescription_validity", null);
    }
    public static void refillRxPhase1PrescriptionNumberTyped() {
        addTelemetryEntry("refill_rx_phase1_prescription_number_typed", null);
    }
    public static void refillRxPhase1PrescriptionNumberRemoved() {
        addTelemetryEntry("refill_rx_phase1_prescription_number_removed", null);
    }
    public static void refillRxPhase1NotesEntered() {
        addTelemetryEntry("refill_rx_phase1_notes_entered", null);
    }
    public static void refillRxPhase1ContinueButtonTapped() {
        addTelemetryEntry("refill_rx_phase1_continue_button_tapped", null);
    }
    public static void refillRxPhase1ProceededToPhase2() {
        addTelemetryEntry("refill_rx_phase1_proceeded_to_phase2", null);
    }
    public static void refillRxPhase1SuccessfulLookupResponse() {
        addTelemetryEntry("refill_rx_phase1_successful_lookup_response", null);
    }
    public static void refillRxPhase1FailedLookupResponse() {
        addTelemetryEntry("refill_rx_phase1_failed_lookup_response", null);
    }
    public static void refillRxPhase1FailedLookupRequest() {
        addTelemetryEntry("refill_rx_phase1_failed_lookup_request", null);
    }
    public static void refillRxPhase1ScreenExited() {
        addTelemetryEntry("refill_rx_phase1_screen_exited", null);
    }

    // Single refill - phase 2
    public static void refillRxPhase2ScreenEntered() {
        // Every phase 2 detail event below passes null details, including submit and its
        // responses, so none of them record store information.
        addTelemetryEntry("refill_rx_phase2_screen_entered", null);
    }
    public static void refillRxPhase2PickUpLocationEntered() {
        addTelemetryEntry("refill_rx_phase2_pick_up_location_entered", null);
    }
    public static void refillRxPhase2PhoneNumberEntered() {
        addTelemetryEntry("refill_rx_phase2_phone_number_entered", null);
    }
    public static void refillRxPhase2PickUpTimeSelected() {
        addTelemetryEntry("refill_rx_phase2_pick_up_time_selected", null);
    }
    public static void refillRxPhase2SpecialInstructionsEnteredSelected() {
        addTelemetryEntry("refill_rx_phase2_special_instructions_entered_selected", null);
    }
    public static void refillRxPhase2SubmitButtonTapped() {
        addTelemetryEntry("refill_rx_phase2_submit_button_tapped", null);
    }
    public static void refillRxPhase2SuccessfulSubmissionResponse() {
        addTelemetryEntry("refill_rx_phase2_successful_submission_response", null);
    }
    public static void refillRxPhase2FailedSubmissionResponse() {
        addTelemetryEntry("refill_rx_phase2_failed_submission_response", null);
    }
    public static void refillRxPhase2FailedSubmissionRequest() {
        addTelemetryEntry("refill_rx_phase2_failed_submission_request", null);
    }
    public static void refillRxPhase2ScreenExited() {
        addTelemetryEntry("refill_rx_phase2_screen_exited", null);
    }
    public static void refillRxPhase2ScreenFinalized() {
        addTelemetryEntry("refill_rx_phase2_screen_finalized", null);
    }

    /**
     * A plain holder with two public mutable fields that callers fill in before passing it to an
     * event method. details() reads the fields at call time, so changing them later affects only
     * later events.
     */
    public static class TelemetryStoreInformation {
        public String identifier;
        public String name;
        /**
         * Returns a fresh map on each call, so merging through combinedDetails never alters
         * another event's data. A null identifier or name becomes a null value. Package-private
         * access limits callers to classes in the same package.
         */
        HashMap<String,String> details() {
            HashMap<String,String> detailsMap = new HashMap<String,String>();
            detailsMap.put("store_id", identifier);
            detailsMap.put("store_name", name);
            return detailsMap;
        }
    }
}
