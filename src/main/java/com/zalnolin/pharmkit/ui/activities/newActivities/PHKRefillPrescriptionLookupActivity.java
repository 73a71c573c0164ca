/*
 * Runs a prescription refill lookup screen: the user enters a phone number, picks a pharmacy and
 * adds prescription numbers by typing or by barcode scan, then the screen posts an XML lookup to a
 * web service and checks each number's status in the reply. Input flows from the row objects into
 * a PrescriptionLookupRequest, whose xml() becomes the body of a POST with a checksum header.
 * PrescriptionLookupResponse parses the reply stream into Prescription records and a Pharmacy with
 * weekly Hours, and the result is stored in lookupResponse. updateValidityAfterLookup then either
 * flags rows whose prescription is missing or not refillable, or opens the submit screen. Entry
 * rows stay disabled until setStoreId receives a store. Pharmacy.pickupDays must run before
 * pickupHours because it fills the indexes that pickupHours reads.
 */
package com.zalnolin.pharmkit.ui.activities.newActivities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.pharmkit.PHKTelemetryItems;
import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.bll.DialogHelper;
import com.zalnolin.pharmkit.model.PHKPharmacyMapping;
import com.zalnolin.pharmkit.model.PHKStoreSearchResult;
import com.google.zxing.client.android.CaptureActivity;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class PHKRefillPrescriptionLookupActivity extends PHKPrescriptionActivity {

    /**
     * Holds the activity whose onCreate ran most recently, and instance() hands it out statically,
     * so the accessor returns null until the first onCreate.
     */
    static private PHKRefillPrescriptionLookupActivity instance = null;

    public static PHKRefillPrescriptionLookupActivity instance() {
        return instance;
    }

    /**
     * Read access for other classes to the phone row, the notes row and the latest parsed reply.
     * lookupResponse() stays null until onResponseReceivedSuccess has stored a reply.
     */
    public PHKPrescriptionStringRow phoneRow() { return phoneRow; }
    public PHKPrescriptionStringRow notesRow() { return notesRow; }
    public PrescriptionLookupResponse lookupResponse() { return lookupResponse; }

    /**
     * phoneRow supplies the value sent as Customer_Phone_Number, pharmacyRow holds the chosen
     * storeId and its labels, and prescriptionDetailsRow holds the entered numbers. This class
     * reads notesRow only to check whether it is empty for telemetry.
     */
    private PHKPrescriptionStringRow phoneRow;
    private PHKPrescriptionPharmacyRow pharmacyRow;
    private PHKRefillPrescriptionDetailsRow prescriptionDetailsRow;
    private PHKPrescriptionStringRow notesRow;
    private PrescriptionLookupResponse lookupResponse;
    /**
     * Set as soon as the submit button is pressed, whatever the lookup's outcome. onDestroy
     * therefore reports abandonment only for visits where submit was never pressed.
     */
    private boolean lookupSubmitted = false;

    /**
     * Handles the two results this screen starts. A barcode scan's "rx_code" extra is committed as
     * a new prescription row, and a pharmacy pick's "storeId" extra becomes the pharmacy row's
     * storeId. A cancelled scan only sends telemetry, and a cancelled pharmacy pick changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == PHK_PRESCRIPTION_ACTIVITY_RESULT_SCAN_BARCODE) {
                String code = data.getStringExtra("rx_code");
                // addPrescription fills the blank last row and appends a fresh row that starts
                // disabled, so setStoreId must follow to relabel and enable the new row.
                prescriptionDetailsRow.addPrescription(code);
                prescriptionDetailsRow.setStoreId(pharmacyRow.storeId);
                PHKTelemetryItems.TelemetryStoreInformation storeTelemetry = new PHKTelemetryItems.TelemetryStoreInformation();
                storeTelemetry.identifier = String.valueOf(pharmacyRow.storeId);
                storeTelemetry.name = pharmacyRow.storeTextView.getText().toString();
                PHKTelemetryItems.refillRxPhase1PrescriptionNumberScanned(storeTelemetry);
            } else if (requestCode == PHK_PRESCRIPTION_ACTIVITY_RESULT_SELECT_PHARMACY) {
                pharmacyRow.storeId = data.getStringExtra("storeId");
                prescriptionDetailsRow.setStoreId(pharmacyRow.storeId);
                // The telemetry name is read before the text views are updated below, so it
                // carries the store text shown before this pick.
                PHKTelemetryItems.TelemetryStoreInformation storeTelemetry = new PHKTelemetryItems.TelemetryStoreInformation();
                storeTelemetry.identifier = String.valueOf(pharmacyRow.storeId);
                storeTelemetry.name = pharmacyRow.storeTextView.getText().toString();
                PHKTelemetryItems.refillRxPhase1StoreSelected(storeTelemetry);
                // A storeId that PHKStoreSearchResult cannot resolve clears both labels and marks
                // the pharmacy row invalid, which is one of the flags updateValidity requires. A
                // null storeId leaves the pharmacy row's labels and validity as they were.
                if (pharmacyRow.storeId != null) {
                    @Nullable final PHKStoreSearchResult result = PHKStoreSearchResult.Companion.storeSearchResultWithId(pharmacyRow.storeId);
                    if (result != null) {
                        pharmacyRow.storeTextView.setText(result.getName());
                        pharmacyRow.addressTextView.setText(result.getAddress());
                        pharmacyRow.setValid(true);
                    } else {
                        pharmacyRow.storeTextView.setText("");
                        pharmacyRow.addressTextView.setText("");
                        pharmacyRow.setValid(false);
                    }
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (requestCode == PHK_PRESCRIPTION_ACTIVITY_RESULT_SCAN_BARCODE) {
                PHKTelemetryItems.refillRxPhase1PrescriptionNumberScannerCancelled();
            }
        }
    }

    /**
     * Builds the four form rows over their layout views and wires the submit button. It then asks
     * for runtime permissions on API 23 and later and records the start of the refill flow in
     * telemetry.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.phk_refill_prescription_lookup_layout);

        // Phone number row.
        phoneRow = new PHKPrescriptionStringRow(this, findViewById(R.id.phk_form_row_phone));

        // Pharmacy row.
        pharmacyRow = new PHKPrescriptionPharmacyRow(this, findViewById(R.id.phk_form_row_pharmacy), PHKTelemetryItems::refillRxPhase1StoreLocatorOpened);
        // This is the same mode string that showStoreAlert passes as the locationsMode extra to
        // the store locator.
        pharmacyRow.locationsMode = "refill";

        // Prescription details row.
        prescriptionDetailsRow = new PHKRefillPrescriptionDetailsRow(this, findViewById(R.id.phk_form_prescription_details));

        // Notes row.
        notesRow = new PHKPrescriptionStringRow(this, findViewById(R.id.phk_form_row_notes));

        // Disable "details" fields initially.
        prescriptionDetailsRow.setStoreId(pharmacyRow.storeId);

        // Submit button.
        @Nullable final Button submitButton = (Button)(findViewById(R.id.submitButton));
        // Collects the committed numbers, where codeCount leaves out the blank entry row, and
        // builds the request from the phone value, the padded pharmacy id and those numbers. It
        // then hands the request to submit.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before anything can fail, so onDestroy no longer reports abandonment for
                // this visit.
                lookupSubmitted = true;

                // Check status of prescription information.
                String[] prescriptionNumbers = new String[prescriptionDetailsRow.codeCount()];
                for (int i = 0; i < prescriptionDetailsRow.codeCount(); i ++) { prescriptionNumbers[i] = prescriptionDetailsRow.codeAtIndex(i); }

                String pharmacyIdentifier = PHKPharmacyMapping.pharmacyIdForStoreId(pharmacyRow.storeId);
                // Leading zeros are added one at a time until the id has four characters, e.g.
                // "57" becomes "0057". Longer ids stay as they are, and setStoreId pads the row
                // label the same way.
                while(pharmacyIdentifier.length() < 4) { pharmacyIdentifier = "0" + pharmacyIdentifier; }
                PrescriptionLookupRequest request = new PrescriptionLookupRequest(phoneRow.value(), pharmacyIdentifier, prescriptionNumbers);
                PHKRefillPrescriptionLookupActivity.this.submit(request);
            }
        });

        // checkMultiplePermissions is called only where runtime permissions exist, that is API 23
        // (M) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkMultiplePermissions(REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS, this);
        }

        showTitleBar();
        setTitle(R.string.phk_refill_prescription_screen_title);

        PHKTelemetryItems.refillRxInitiatedPhase1();
    }

    @Override
    public void onDestroy() {
        // super.onDestroy runs first. Abandonment telemetry then fires for every destroy that
        // happens before a submit press.
        super.onDestroy();
        if (!lookupSubmitted) {
            PHKTelemetryItems.refillRxAbandonedPhase1();
        }
    }

    /**
     * Explains that a pharmacy is needed and, on OK, opens PHKInitialStoreLocatorActivity for a
     * result. The chosen store comes back through onActivityResult under
     * PHK_PRESCRIPTION_ACTIVITY_RESULT_SELECT_PHARMACY. Detail rows call this when a disabled
     * entry field or scan icon is touched.
     */
    void showStoreAlert() {
        @NonNull final Activity activity = this;
        DialogHelper.ShowMessageWindow(this,
                this.getString(R.string.phk_refill_prescription_select_pharmacy_title),
                this.getString(R.string.phk_refill_prescription_select_pharmacy_message),
                this.getString(R.string.phk_refill_prescription_select_pharmacy_button_ok),
                new Runnable() {
                    @Override
                    public void run() {
                        Intent initialStoreLocatorIntent = new Intent(activity, PHKInitialStoreLocatorActivity.class);
                        initialStoreLocatorIntent.putExtra("locationsMode", "refill");
                        activity.startActivityForResult(initialStoreLocatorIntent, PHK_PRESCRIPTION_ACTIVITY_RESULT_SELECT_PHARMACY);
                    }
                });
    }

    /**
     * Sends one lookup. Telemetry reads the rows at call time, but the XML comes from
     * lookupRequest. A retry from the failure or offline dialog therefore resends the original
     * phone, pharmacy and numbers even if the form was edited in between.
     */
    void submit(final PrescriptionLookupRequest lookupRequest) {
        @NonNull PHKTelemetryItems.TelemetryStoreInformation storeTelemetry = new PHKTelemetryItems.TelemetryStoreInformation();
        storeTelemetry.identifier = String.valueOf(pharmacyRow.storeId);
        storeTelemetry.name = pharmacyRow.storeTextView.getText().toString();
        String notes = notesRow.value();
        PHKTelemetryItems.refillRxSubmittedPhase1(notes != null && notes.length() != 0, storeTelemetry);

        // The URL, subscription key and API key come from string resources and are read again on
        // every submit.
        String lookupUrl = getString(R.string.phk_prescription_refill_lookup_url);
        String subscriptionKey = getString(R.string.phk_prescription_refill_subscription_key);
        String apiKey = getString(R.string.phk_prescription_refill_api_key);

        String xml = lookupRequest.xml();
        // X-CHECKSUM carries the digest that FMSUtils.fmsSHA1Sum computes over the request XML
        // followed by the API key. The API key itself is never sent; only the subscription key
        // travels as a header.
        String checksum = FMSUtils.fmsSHA1Sum(xml + apiKey);
        // The body and the checksum are built from the same xml string, and the body goes out as
        // UTF-8 text/xml.
        RequestBody body = RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), xml);
        final Request request = new Request.Builder()
                .url(lookupUrl)
                .addHeader("Content-Type", "text/xml")
                .addHeader("X-CODETYPE", "1")
                .addHeader("X-CHECKSUM", checksum)
                .addHeader("Ocp-Apim-Subscription-Key", subscriptionKey)
                .post(body)
                .build();

        // Captured before sending and passed to the response, which stores it as requestDate, the
        // reference time for the pickup calculations.
        final Date requestDate = new Date();

        // isOnline gates the request. When offline, a dialog appears whose retry button calls
        // submit again with the same request, so every retry checks connectivity again.
        if (OkhttpClientServerFactory.isOnline(this)) {
            final FMSActivityIndicator activityIndicator = new FMSActivityIndicator(this, getString(R.string.phk_prescription_lookup_title), getString(R.string.phk_prescription_lookup_message));
            activityIndicator.show();
            final PHKRefillPrescriptionLookupActivity activity = this;
            OkhttpClientServerFactory factory = new OkhttpClientServerFactory();
            // UI changes from these callbacks are posted through runOnUiThread. The activity
            // indicator is hidden first on both the success path and the error path.
            factory.sendRequest(request, new ResponseListener() {
                @Override public void onResponseReceivedSuccess(final InputStream in) {
                    activityIndicator.hide();
                    // Create lookupResponse and pass to update screen.
                    PHKRefillPrescriptionLookupActivity.this.lookupResponse = new PrescriptionLookupResponse(in, lookupRequest, requestDate);
                    // Error path for a reply that contained an ErrorMsg element or could not be
                    // parsed. The dialog shows the server's Error_Text, or the generic failure
                    // message when that text is empty. Cancel does nothing and Retry resubmits the
                    // same request.
                    if (lookupResponse.isError) {
                        final String errorText = lookupResponse.errorText;
                        PHKTelemetryItems.TelemetryStoreInformation storeTelemetry = new PHKTelemetryItems.TelemetryStoreInformation();
                        storeTelemetry.identifier = String.valueOf(pharmacyRow.storeId);
                        storeTelemetry.name = pharmacyRow.storeTextView.getText().toString();
                        String notes = notesRow.value();
                        PHKTelemetryItems.refillRxSubmissionFailurePhase1(notes != null && notes.length() != 0, errorText, storeTelemetry);
                        PHKRefillPrescriptionLookupActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.ShowMessageWindow(activity,
                                        PHKRefillPrescriptionLookupActivity.this.getString(R.string.phk_new_prescription_failure_title),
                                        (errorText.isEmpty() ? PHKRefillPrescriptionLookupActivity.this.getString(R.string.phk_new_prescription_failure_message) : errorText),
                                        PHKRefillPrescriptionLookupActivity.this.getString(R.string.phk_new_prescription_failure_button_cancel),
                                        null,
                                        PHKRefillPrescriptionLookupActivity.this.getString(R.string.phk_new_prescription_failure_button_retry),
                                        new Runnable() {
                                            @Override
                                            public void run() { PHKRefillPrescriptionLookupActivity.this.submit(lookupRequest); }
                                        });
                            }
                        });
                    } else {
                        // Success telemetry is sent, then updateValidityAfterLookup runs, which
                        // posts its own work to the UI thread.
                        PHKTelemetryItems.TelemetryStoreInformation storeTelemetry = new PHKTelemetryItems.TelemetryStoreInformation();
                        storeTelemetry.identifier = String.valueOf(pharmacyRow.storeId);
                        storeTelemetry.name = pharmacyRow.storeTextView.getText().toString();
                        String notes = notesRow.value();
                        PHKTelemetryItems.refillRxSubmissionSuccessfulPhase1(notes != null && notes.length() != 0, storeTelemetry);
                        updateValidityAfterLookup();
                    }
                }
                // Transport-level failure. It sends the same failure telemetry and dialog as a
                // server error, but uses the listener's message, falling back to the generic text
                // when that message is empty.
                @Override public void onResponseReceivedError(final String message) {
                    activityIndicator.hide();
                    PHKTelemetryItems.TelemetryStoreInformation storeTelemetry = new PHKTelemetryItems.TelemetryStoreInformation();
                    storeTelemetry.identifier = String.valueOf(pharmacyRow.storeId);
                    storeTelemetry.name = pharmacyRow.storeTextView.getText().toString();
                    String notes = notesRow.value();
                    PHKTelemetryItems.refillRxSubmissionFailurePhase1(notes != null && notes.length() != 0, message, storeTelemetry);
                    PHKRefillPrescriptionLookupActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.ShowMessageWindow(activity,
                                    PHKRefillPrescriptionLookupActivity.this.getString(R.string.phk_new_prescription_failure_title),
                                    (message.isEmpty() ? PHKRefillPrescriptionLookupActivity.this.getString(R.string.phk_new_prescription_failure_message) : message),
                                    PHKRefillPrescriptionLookupActivity.this.getString(R.string.phk_new_prescription_failure_button_cancel),
                                    null,
                                    PHKRefillPrescriptionLookupActivity.this.getString(R.string.phk_new_prescription_failure_button_retry),
                                    new Runnable() {
                                        @Override
                                        public void run() { PHKRefillPrescriptionLookupActivity.this.submit(lookupRequest); }
                                    });
                        }
                    });
                }
            });
        } else {
            final PHKRefillPrescriptionLookupActivity activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.ShowMessageWindow(activity,
                        PHKRefillPrescriptionLookupActivity.this.getString(R.string.phk_prescription_offline_title),
                        PHKRefillPrescriptionLookupActivity.this.getString(R.string.phk_prescription_offline_message),
                        PHKRefillPrescriptionLookupActivity.this.getString(R.string.phk_prescription_offline_button_cancel),
                        null,
                        PHKRefillPrescriptionLookupActivity.this.getString(R.string.phk_prescription_offline_button_retry),
                        new Runnable() {
                            @Override
                            public void run() { PHKRefillPrescriptionLookupActivity.this.submit(lookupRequest); }
                        });
                }
            });
        }
    }

    /**
     * Compares every committed number with the reply. A number is invalid when
     * prescriptionWithRxNumber finds no record whose Orig_Rx_Number equals it, or when the
     * record's status is not refillable, which only the status code "G" gives; the refill
     * indicator is not consulted. Invalid rows swap their scan and delete icons for the warning
     * icon, and a single alert covers them all.
     */
    void updateValidityAfterLookup() {
        final PHKRefillPrescriptionLookupActivity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                @NonNull PHKTelemetryItems.TelemetryStoreInformation storeTelemetry = new PHKTelemetryItems.TelemetryStoreInformation();
                storeTelemetry.identifier = String.valueOf(pharmacyRow.storeId);
                storeTelemetry.name = pharmacyRow.storeTextView.getText().toString();

                // Check status of each row and present warnings as appropriate.
                int invalidCount = 0;
                for (int i = 0; i < prescriptionDetailsRow.codeCount(); i++) {
                    final String code = prescriptionDetailsRow.codeAtIndex(i);
                    Prescription prescription = lookupResponse.prescriptionWithRxNumber(code);
                    if (prescription == null || prescription.status != Status.refillable) {
                        invalidCount++;
                        // "???" is reported when the reply holds no matching record for the
                        // number.
                        PHKTelemetryItems.refillInvalidRx(prescription != null ? prescription.status.toString() : "???", storeTelemetry);
                        // Index i in detailRowKeys is the same row whose text codeAtIndex(i)
                        // returned, so keys and codes stay aligned by position.
                        String detailRowKey = prescriptionDetailsRow.detailRowKeys.get(i);
                        PHKRefillPrescriptionDetailsRow.Details details = prescriptionDetailsRow.details.get(detailRowKey);
                        details.scanImageView.setVisibility(View.GONE);
                        details.deleteImageView.setVisibility(View.GONE);
                        details.warningImageView.setVisibility(View.VISIBLE);
                    }
                }
                // With any invalid row the user stays on this screen. With none,
                // PHKRefillPrescriptionSubmitActivity opens with the store id and name as
                // telemetry extras. This activity is not finished, so back returns to it.
                if (invalidCount != 0) {
                    // Show warning alert.
                    DialogHelper.ShowMessageWindow(activity,
                            PHKRefillPrescriptionLookupActivity.this.getString(R.string.phk_refill_prescription_invalid_title),
                            PHKRefillPrescriptionLookupActivity.this.getString(R.string.phk_refill_prescription_invalid_message),
                            PHKRefillPrescriptionLookupActivity.this.getString(R.string.phk_refill_prescription_invalid_button),
                            null);
                } else {
                    // Bring up the next screen.
                    Intent intent = new Intent(activity, PHKRefillPrescriptionSubmitActivity.class);
                    intent.putExtra("telemetryStoreIdentifier", String.valueOf(pharmacyRow.storeId));
                    intent.putExtra("telemetryStoreName", pharmacyRow.storeTextView.getText().toString());
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Submit is enabled only when the phone, pharmacy and prescription-details rows are all valid;
     * notes take no part. The button's text and background colour change along with its enabled
     * state.
     */
    @Override
    void updateValidity() {
        boolean valid = true;
        if (!phoneRow.valid ||
                !prescriptionDetailsRow.valid ||
                !pharmacyRow.valid) {
            valid = false;
        }
        @Nullable final Button button = (Button)findViewById(R.id.submitButton);
        if (valid) {
            button.setText(R.string.phk_refill_prescription_submit_button_valid);
            button.setBackgroundColor(getResources().getColor(R.color.fmsTintColor));
        } else {
            button.setText(R.string.phk_refill_prescription_submit_button_invalid);
            button.setBackgroundColor(getResources().getColor(R.color.phk_prescription_submit_button_invalid));
        }
        button.setEnabled(valid);
    }

    /**
     * Raw open, close and holiday strings for one weekday, kept until the CsPharmacy element ends
     * and they are turned into Hours. They start as empty strings and stay empty for tags that
     * never appear.
     */
    private class HoursValues {
        public String open = "";
        public String close = "";
        public String holiday = "";
    }

    /**
     * Bit set of delivery methods: pickup 1, deliver 2 and mail 4, combined with OR.
     */
    private class DeliveryOptions {
        public final static int pickup = 1;
        public final static int deliver = 2;
        public final static int mail = 4;

        int rawValue;

        public DeliveryOptions(int rawValue) {
            this.rawValue = rawValue;
        }

        /**
         * Maps the reply's one-letter code to a bit set: N is pickup, D deliver, M mail, S pickup
         * plus deliver (3), T pickup plus mail (5), R deliver plus mail (6) and A all three (7).
         * Any other letter leaves 0, whose description is empty.
         */
        public DeliveryOptions(String code) {
            int codeValue = 0;
            switch (code) {
                case "N":
                    codeValue = 1;
                    break;
                case "D":
                    codeValue = 2;
                    break;
                case "M":
                    codeValue = 4;
                    break;
                case "S":
                    codeValue = 3;
                    break;
                case "R":
                    codeValue = 6;
                    break;
                case "T":
                    codeValue = 5;
                    break;
                case "A":
                    codeValue = 7;
                    break;
            }
            rawValue = codeValue;
        }

        /**
         * Joins the set names in the order pickup, deliver, mail with commas, then strips the
         * trailing comma. For example 5 gives "pickup,mail" and 0 gives "".
         */
        public String description() {
            String descr = "";
            if ((rawValue & pickup) != 0) { descr += "pickup,"; }
            if ((rawValue & deliver) != 0) { descr += "deliver,"; }
            if ((rawValue & mail) != 0) { descr += "mail,"; }
            descr = descr.replaceFirst(",$", "");
            return descr;
        }
    }

    private enum RefillIndicator {
        refillable,
        doctorCall,
        orderTooSoon,
        cannotFill,
        alreadyOrdered
    }
    /**
     * Maps the Prescription_Refill_Ind codes "10" to "50" onto RefillIndicator. Any other code,
     * including an empty one, yields cannotFill.
     */
    RefillIndicator refillIndicatorFromCode(String refillIndicator) {
        RefillIndicator result = RefillIndicator.cannotFill;
        switch (refillIndicator) {
            case "10": result = RefillIndicator.refillable;    break;
            case "20": result = RefillIndicator.doctorCall;    break;
            case "30": result = RefillIndicator.orderTooSoon;  break;
            case "40": result = RefillIndicator.cannotFill;    break;
            case "50": result = RefillIndicator.alreadyOrdered; break;
        }
        return result;
    }

    enum Status {
        lookupError,
        securityCodeMismatch,
        invalidPrescriptionNumber,
        transferred,
        reassignError,
        voided,
        schedule2,
        refillTooSoon,
        expired,
        noRefills,
        partialQuantity,
        partialQuantityNoDoctorCall,
        notProcessed,
        refillable
    }

    /**
     * Maps the one-letter Prescription_Status. Only "G" yields refillable, the one status that
     * updateValidityAfterLookup accepts, and unknown or empty codes fall back to lookupError.
     */
    Status statusFromCode(String status) {
        Status result = Status.lookupError;
        switch (status) {
            case "A": result = Status.lookupError;    break;
            case "B": result = Status.securityCodeMismatch;    break;
            case "C": result = Status.invalidPrescriptionNumber;  break;
            case "T": result = Status.transferred;    break;
            case "P": result = Status.reassignError;    break;
            case "V": result = Status.voided;    break;
            case "F": result = Status.schedule2;    break;
            case "O": result = Status.refillTooSoon;    break;
            case "X": result = Status.expired;    break;
            case "N": result = Status.noRefills;    break;
            case "Y": result = Status.partialQuantity;    break;
            case "K": result = Status.partialQuantityNoDoctorCall;    break;
            case "Z": result = Status.notProcessed;    break;
            case "G": result = Status.refillable;    break;
        }
        return result;
    }

    /**
     * One prescription record from the reply, built when its Prescription element ends;
     * lastFillDate is null when Last_Fill_Date was empty. number holds Prescription_Number, while
     * the lookups in this class match on originalRxNumber.
     */
    class Prescription {
        String number;
        RefillIndicator refillIndicator;
        String message;
        String patientIdentifier;
        String patientName;
        String doctorName;
        String doctorPhone;
        String drugName;
        Date lastFillDate;
        Status status;
        int refillDays;
        int quantityRemaining;
        int originalFillQuantity;
        int lastFillQuantity;
        String originalRxNumber;
        String patientPhone;

        Prescription(String number, RefillIndicator refillIndicator, String message, String patientIdentifier, String patientName, String doctorName,
                     String doctorPhone, String drugName, Date lastFillDate, Status status, int refillDays, int quantityRemaining, int originalFillQuantity,
                     int lastFillQuantity, String originalRxNumber, String patientPhone) {
            this.number = number;
            this.refillIndicator = refillIndicator;
            this.message = message;
            this.patientIdentifier = patientIdentifier;
            this.patientName = patientName;
            this.doctorName = doctorName;
            this.doctorPhone = doctorPhone;
            this.drugName = drugName;
            this.lastFillDate = lastFillDate;
            this.status = status;
            this.refillDays = refillDays;
            this.quantityRemaining = quantityRemaining;
            this.originalFillQuantity = originalFillQuantity;
            this.lastFillQuantity = lastFillQuantity;
            this.originalRxNumber = originalRxNumber;
            this.patientPhone = patientPhone;
        }
    }

    /**
     * One weekday's opening times. Either isClosedAllDay or isOpen24Hours is set with open and
     * close null, or both flags are false and open and close are computed from the codes. The
     * no-argument constructor leaves both flags false and both times null.
     */
    public class Hours {
        Calendar open = null;
        Calendar close = null;
        boolean isOpen24Hours = false;
        boolean isClosedAllDay = false;
        Hours() {}
        /**
         * A holiday code of "0" means closed, whatever the other codes say. Otherwise "00" for
         * both open and close, or "98" in either position, means open 24 hours, and "99" in either
         * position means closed. Other values are parsed as times: text longer than two characters
         * as HHmm, anything shorter as a half-hour slot number.
         */
        Hours(String openText, String closeText, String holidayText) {
            switch (holidayText) {
                case "0": isClosedAllDay = true; isOpen24Hours = false; open = null; close = null; return;
            }
            switch (openText) {
                case "00":
                    if (closeText.equals("00")) {
                        // open 24 hours
                        open = null;
                        close = null;
                        isOpen24Hours = true;
                        isClosedAllDay = false;
                        return;
                    } else {
                        // An open code of "00" paired with any other close code is parsed as slot
                        // 0, which is midnight.
                        open = calendarWithThirtyMinuteInterval(openText);
                        switch (closeText) {
                            case "99": isClosedAllDay = true; isOpen24Hours = false; open = null; close = null; return;
                            case "98": open = null; close = null; isOpen24Hours = true; isClosedAllDay = false; return;
                        }
                        close = (closeText.length() > 2 ? calendarWithMilitaryTime(closeText) : calendarWithThirtyMinuteInterval(closeText));
                        isClosedAllDay = false;
                        isOpen24Hours = false;
                    }
                    break;
                case "99": isClosedAllDay = true; isOpen24Hours = false; open = null; close = null; return;
                case "98": open = null; close = null; isOpen24Hours = true; isClosedAllDay = false; return;
                default:
                    open = (openText.length() > 2 ? calendarWithMilitaryTime(openText) : calendarWithThirtyMinuteInterval(openText)) ;
                    switch (closeText) {
                        case "99": isClosedAllDay = true; isOpen24Hours = false; open = null; close = null; return;
                        case "98": open = null; close = null; isOpen24Hours = true; isClosedAllDay = false; return;
                    }
                    close = (closeText.length() > 2 ? calendarWithMilitaryTime(closeText) : calendarWithThirtyMinuteInterval(closeText));
                    isClosedAllDay = false;
                    isOpen24Hours = false;
                    break;
            }
        }

        /**
         * Half-hour slot index: the hour is slot / 2 and the minute is 30 when the slot is odd,
         * e.g. "19" gives 09:30 and "34" gives 17:00. Returns null for more than two characters or
         * for non-numeric text, including the empty string, which Integer.parseInt rejects.
         */
        Calendar calendarWithThirtyMinuteInterval(String slot) {
            if (slot.length() > 2) { return null; }
            try {
                int slotInt = Integer.parseInt(slot);
                int hour = slotInt / 2;
                int minute = (slotInt % 2) * 30;
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                return cal;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * HHmm form, e.g. "0930" gives 09:30. Returns null unless the text has exactly four
         * characters that parse to an hour from 0 to 23 and a minute from 0 to 59.
         */
        Calendar calendarWithMilitaryTime(String time) {
            if (time.length() != 4) { return null; }
            String hoursStr = time.substring(0, 2);
            String minStr = time.substring(2);
            try {
                int hour = Integer.parseInt(hoursStr);
                if ((hour < 0) || (hour >= 24)) {
                    return null;
                }
                int minute = Integer.parseInt(minStr);
                if ((minute < 0) || (minute >= 60)) {
                    return null;
                }
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                return cal;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Slot n is n hours after opening and keeps the opening minute, or is hour n itself on a
         * 24-hour day. For example, with opening at 08:30, slot 3 gives 11:30. The date fields
         * stay today's.
         */
        Calendar dateComponentsForPickupSlot(int slot) {
            Calendar cal = Calendar.getInstance();
            if (isOpen24Hours) {
                cal.set(Calendar.HOUR_OF_DAY, slot);
                cal.set(Calendar.MINUTE, 0);
            } else {
                cal.set(Calendar.HOUR_OF_DAY, open.get(Calendar.HOUR_OF_DAY) + slot);
                cal.set(Calendar.MINUTE, open.get(Calendar.MINUTE));
            }
            return cal;
        }

        /**
         * Moves today by dayOffset days and applies the slot's hour and minute. Seconds and
         * milliseconds keep the values of the current time.
         */
        Date dateForPickupSlot(int slot, int dayOffset) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, dayOffset);
            Calendar tmpCal = dateComponentsForPickupSlot(slot);
            cal.set(Calendar.HOUR_OF_DAY, tmpCal.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, tmpCal.get(Calendar.MINUTE));
            return cal.getTime();
        }

        /**
         * Builds open and close instants on the given date and requires the date to lie strictly
         * between them. With open 09:00 and close 17:00 this gives true at 12:00 but false at
         * exactly 09:00:00. A close at 00:00 becomes the start of that date, so no moment on that
         * date counts as open.
         */
        boolean isOpenOnDate(Date date) {
            if (isClosedAllDay) { return false; } // closed all day
            if (isOpen24Hours) { return true; } // open 24 hours
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, open.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, open.get(Calendar.MINUTE));
            Date openTime = cal.getTime();
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, close.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, close.get(Calendar.MINUTE));
            Date closeTime = cal.getTime();
            return ((date.after(openTime)) && (closeTime.after(date)));
        }

        /**
         * A closed day gives one closedStoreHours string, and a 24-hour day gives 24 hourly
         * entries from 00:00. Otherwise the list runs hourly from opening up to, but not
         * including, closing, e.g. open 09:00 and close 12:00 gives 9, 10 and 11 in the locale's
         * short time format.
         */
        ArrayList<String> timeStrings() {
            ArrayList<String> results = new ArrayList<>();
            if (isClosedAllDay) {
                results.add(PHKRefillPrescriptionLookupActivity.this.getString(R.string.modules_refill_closedStoreHours));
                return results;
            }
            Calendar cal = Calendar.getInstance();
            DateFormat formatter = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
            if (isOpen24Hours) {
                cal.set(Calendar.MINUTE, 0);
                for (int i = 0; i < 24; i++) {
                    cal.set(Calendar.HOUR_OF_DAY, i);
                    results.add(formatter.format(cal.getTime()));
                }
            } else {
                Date today = new Date();
                cal.setTime(today);
                cal.set(Calendar.HOUR_OF_DAY, open.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, open.get(Calendar.MINUTE));
                Calendar tmpCal = Calendar.getInstance();
                tmpCal.setTime(today);
                tmpCal.set(Calendar.HOUR_OF_DAY, close.get(Calendar.HOUR_OF_DAY));
                tmpCal.set(Calendar.MINUTE, close.get(Calendar.MINUTE));
                Date endTime = tmpCal.getTime();
                Date tmpDate = cal.getTime();
                // Both ends fall on today's date, so if the close time is earlier in the day than
                // the open time, the loop adds nothing.
                while (tmpDate.before(endTime)) {
                    results.add(formatter.format(tmpDate));
                    cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 1);
                    tmpDate = cal.getTime();
                }
            }
            return results;
        }
    }


    /**
     * The pharmacy block of the reply, with seven Hours indexed from Sunday 0 to Saturday 6.
     * calculateFirstIndexes fills firstPickupDayIndex and firstPickupHourIndex through pickupDays,
     * and pickupHours reads them. pickupDays must therefore be called first, with the same
     * requestDate.
     */
    public class Pharmacy {
        String identifier;
        String nameplate;
        String address;
        String city;
        String state;
        String postCode;
        String phone;
        DeliveryOptions deliveryOptions;

        Hours[] hours;

        int firstPickupDayIndex;
        int firstPickupHourIndex;

        Pharmacy(String identifier, String nameplate, String address, String city, String state, String postCode,
                 String phone, DeliveryOptions deliveryOptions, Hours[] hours) {
            this.identifier = identifier;
            this.nameplate = nameplate;
            this.address = address;
            this.city = city;
            this.state = state;
            this.postCode = postCode;
            this.phone = phone;
            this.deliveryOptions = deliveryOptions;
            this.hours = hours;
        }

        /**
         * Finds the earliest pickup: the request time rounded up to the next whole hour, or
         * today's opening if that is later, plus four hours of processing. If that falls after
         * today's last pickup time, the first pickup day becomes tomorrow; otherwise it is today.
         * firstPickupHourIndex is the offset in hours from that day's opening that pickupHours
         * adds to its first row.
         */
        private void calculateFirstIndexes(Date requestDate) {
            Calendar requestCalendar = Calendar.getInstance();
            requestCalendar.setTime(requestDate);
            Calendar baselineReqCalendar = (Calendar)requestCalendar.clone();
            // Only the minute field is checked when rounding: 10:20 becomes 11:00, while 10:00:45
            // stays 10:00 once the seconds are cleared.
            if (baselineReqCalendar.get(Calendar.MINUTE) != 0) {
                baselineReqCalendar.add(Calendar.HOUR, 1);
            }
            baselineReqCalendar.set(Calendar.MINUTE, 0);
            baselineReqCalendar.set(Calendar.SECOND, 0);
            baselineReqCalendar.set(Calendar.MILLISECOND, 0);
            boolean wrappedAroundToLaterToday = false;
            // Position of the request day counted from Sunday, whatever day the locale's week
            // starts on: Wednesday (DAY_OF_WEEK 4) gives 4 - 1 = 3, the same index hoursIndex
            // gives "Wed".
            int requestWeekdayIndex = requestCalendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            int tomorrowWeekdayIndex = (requestWeekdayIndex + 1) % 7;
            Calendar todayClose;
            Calendar todayOpen;
            // A closed day is modelled as closing at the start of the request date and opening at
            // the next midnight. This forces the tomorrow branch below, and the negative remaining
            // window there gives an hour index of 4.
            if (hours[requestWeekdayIndex].isClosedAllDay) {
                // Closed all day today.
                todayClose = Calendar.getInstance();
                todayClose.setTime(requestDate);
                todayClose.set(Calendar.HOUR_OF_DAY, 0);
                todayClose.set(Calendar.MINUTE, 0);
                todayClose.set(Calendar.SECOND, 0);
                todayClose.set(Calendar.MILLISECOND, 0);
                todayOpen = (Calendar)todayClose.clone();
                todayOpen.add(Calendar.DATE, 1);
            } else {
                // Open 24 hours today means the window covers the whole date. The wrap flag is set
                // when tomorrow also starts at midnight, whether it is open 24 hours or opens at
                // 00:00, and it keeps the last pickup at midnight instead of 23:00.
                if (hours[requestWeekdayIndex].isOpen24Hours) {
                    todayOpen = Calendar.getInstance();
                    todayOpen.setTime(requestDate);
                    todayOpen.set(Calendar.HOUR_OF_DAY, 0);
                    todayOpen.set(Calendar.MINUTE, 0);
                    todayOpen.set(Calendar.SECOND, 0);
                    todayOpen.set(Calendar.MILLISECOND, 0);
                    todayClose = (Calendar)todayOpen.clone();
                    todayClose.add(Calendar.DATE, 1);
                    if (hours[tomorrowWeekdayIndex].isOpen24Hours) {
                        // all day in this hour group and the next -- recalculate to later today
                        wrappedAroundToLaterToday = true;
                    } else if (!hours[tomorrowWeekdayIndex].isClosedAllDay) {
                        if ((hours[tomorrowWeekdayIndex].open.get(Calendar.HOUR_OF_DAY) == 0) &&
                                (hours[tomorrowWeekdayIndex].open.get(Calendar.MINUTE) == 0) &&
                                (hours[tomorrowWeekdayIndex].open.get(Calendar.SECOND) == 0)) {
                            // closes at midnight in this hour group and opens at midnight in the next -- recalculate to later today
                            wrappedAroundToLaterToday = true;
                        }
                    }
                } else {
                    // Regular hours use the Hours Calendars directly, and those carry the date on
                    // which the reply was parsed, not requestDate.
                    todayOpen = hours[requestWeekdayIndex].open;
                    todayClose = hours[requestWeekdayIndex].close;
                    // A close of exactly 00:00 counts as running into tomorrow only when tomorrow
                    // is open 24 hours or opens at midnight.
                    if ((todayClose.get(Calendar.HOUR_OF_DAY) == 0) &&
                            (todayClose.get(Calendar.MINUTE) == 0) &&
                            (todayClose.get(Calendar.SECOND) == 0)) {
                        // closes at midnight in this hour group
                        if ((hours[tomorrowWeekdayIndex].isOpen24Hours)
                                || (!hours[tomorrowWeekdayIndex].isClosedAllDay && (hours[tomorrowWeekdayIndex].open.get(Calendar.HOUR_OF_DAY) == 0) &&
                                (hours[tomorrowWeekdayIndex].open.get(Calendar.MINUTE) == 0) &&
                                (hours[tomorrowWeekdayIndex].open.get(Calendar.SECOND) == 0))) {
                            // and also open for all or some of the next hour group -- recalculate to later today
                            wrappedAroundToLaterToday = true;
                        }
                    }
                }
            }
            Calendar lastPickupTimeToday = (Calendar)todayClose.clone();
            if (!wrappedAroundToLaterToday) {
                // Last pickup is an hour before closing unless the store stays open past midnight.
                lastPickupTimeToday.add(Calendar.HOUR_OF_DAY, -1);
            }
            Calendar firstPossibleProcessed;
            Calendar firstPossibleStart;
            if (todayOpen.after(baselineReqCalendar)) {
                // Open at a later hour.
                firstPossibleStart = (Calendar)todayOpen.clone();
            } else {
                // Open now.
                firstPossibleStart = (Calendar)baselineReqCalendar.clone();
            }
            firstPossibleProcessed = (Calendar)firstPossibleStart.clone();
            // Adds the four processing hours. For a request at 10:20 with hours 09:00 to 21:00,
            // the start is 11:00, processing ends at 15:00 and the last pickup is 20:00, so pickup
            // can be today.
            firstPossibleProcessed.add(Calendar.HOUR_OF_DAY, 4);
            Log.v("requestCalendar", FMSDate.stringFromDate(requestCalendar.getTime()));
            Log.v("baselineReqCalendar", FMSDate.stringFromDate(baselineReqCalendar.getTime()));
            Log.v("todayOpen", FMSDate.stringFromDate(todayOpen.getTime()));
            Log.v("firstPossibleStart", FMSDate.stringFromDate(firstPossibleStart.getTime()));
            Log.v("todayClose", FMSDate.stringFromDate(todayClose.getTime()));
            Log.v("lastPickupTimeToday", FMSDate.stringFromDate(lastPickupTimeToday.getTime()));
            Log.v("firstPossibleProcessed", FMSDate.stringFromDate(firstPossibleProcessed.getTime()));
            // Same day:
            if (firstPossibleProcessed.after(lastPickupTimeToday)) {
                // Yes, need to order for tomorrow.
                firstPickupDayIndex = tomorrowWeekdayIndex;
                // Tomorrow's hour offset is four hours minus the time still open today, truncated
                // to whole hours, with a minimum of 1. For a request at 18:30 with close at 21:00,
                // the start is 19:00 and 2 hours remain, so the offset is 2 and tomorrow's first
                // slot is opening plus two hours.
                long startMillis = firstPossibleStart.getTimeInMillis();
                long endMillis = todayClose.getTimeInMillis();
                long millis = endMillis - startMillis;
                // millis is negative when today's window has already ended or the day is closed.
                // Tomorrow's first slot is then four hours after opening.
                if (millis < 0) {
                    // Closed today.
                    firstPickupHourIndex = 4;
                } else {
                    long millis2 = (4 * 60 * 60 * 1000) - millis;
                    long hours = (millis2 / (1000 * 60 * 60));
                    if (hours == 0) { hours = 1; }
                    firstPickupHourIndex = (int)hours;
                }
            } else {
                // No, can fill today.
                firstPickupDayIndex = requestWeekdayIndex;
                // The same-day offset is the whole hours from opening to the processed time, with
                // a minimum of 1. In the 10:20 example that is 15:00 minus 09:00, which is 6, so
                // the first slot listed is 15:00.
                long openMillis = todayOpen.getTimeInMillis();
                long nowPlus4Millis = firstPossibleProcessed.getTimeInMillis();
                long millis = nowPlus4Millis - openMillis;
                long hours = millis / (1000 * 60 * 60);
                if (hours == 0) { hours = 1; }
                firstPickupHourIndex = (int)hours;
            }
        }

        /**
         * Returns one label per Hours entry, seven for replies built by this parser. The labels
         * start today or tomorrow depending on firstPickupDayIndex and are formatted "E, MMM d" in
         * the default locale. The first indexes are recomputed on every call.
         */
        String[] pickupDays(Date requestDate) {
            calculateFirstIndexes(requestDate);
            int numDays = hours.length;
            String[] results = new String[numDays];
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(requestDate);
            // This is the same Sunday-based index that calculateFirstIndexes uses, so comparing it
            // with firstPickupDayIndex tells whether the list begins tomorrow.
            int requestWeekdayIndex = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            if (requestWeekdayIndex != firstPickupDayIndex) {
                calendar.add(Calendar.DATE, 1);
            }
            DateFormat formatter = new SimpleDateFormat("E, MMM d");
            for (int i = 0; i < numDays; i++) {
                results[i] = formatter.format(calendar.getTime());
                calendar.add(Calendar.DATE, 1);
            }
            return results;
        }

        /**
         * Slot labels for the given row of pickupDays, one per whole hour; a closed day gives only
         * the closedStoreHours string. Row 0 starts at opening plus firstPickupHourIndex and later
         * rows at opening plus one hour. Every row ends at its last slot, which on a regular day
         * is one hour before closing.
         */
        String[] pickupHours(int row, Date requestDate) {
            ArrayList<String> results = new ArrayList<>();
            // row counts days from the first pickup day and wraps past Saturday. For example, with
            // Friday (5) as the first day, row 3 gives (5 + 3) % 7 = 1, which is Monday.
            int weekdayIndex = (firstPickupDayIndex + row) % 7;
            Calendar requestCalendar = Calendar.getInstance();
            requestCalendar.setTime(requestDate);
            int requestWeekdayIndex = requestCalendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            if (hours[weekdayIndex].isClosedAllDay) {
                results.add(PHKRefillPrescriptionLookupActivity.this.getString(R.string.modules_refill_closedStoreHours));
            } else {
                Calendar lastSlotCalendar;
                Calendar slotCalendar;
                int openHour, openMinute;
                // For a 24-hour day, lastSlotCalendar holds the last slot to list and
                // openHour/openMinute the first. Whether the last slot is 23:00 or the following
                // midnight depends on tomorrow's hours.
                if (hours[weekdayIndex].isOpen24Hours) {
                    int nextWeekdayIndex = (weekdayIndex + 1) % 7;
                    lastSlotCalendar = Calendar.getInstance();
                    lastSlotCalendar.setTime(requestDate);
                    if (requestWeekdayIndex != firstPickupDayIndex) { lastSlotCalendar.add(Calendar.DATE, 1); } // first pickup day is tomorrow
                    lastSlotCalendar.set(Calendar.MINUTE, 0);
                    if (hours[nextWeekdayIndex].isOpen24Hours) {
                        lastSlotCalendar.add(Calendar.DATE, 1);
                        lastSlotCalendar.set(Calendar.HOUR_OF_DAY, 0); // open through midnight into the next day
                    } else if (hours[nextWeekdayIndex].isClosedAllDay) {
                        lastSlotCalendar.set(Calendar.HOUR_OF_DAY, 23); // open until 23:00, closed all day tomorrow
                    } else {
                        if ((hours[nextWeekdayIndex].open.get(Calendar.HOUR_OF_DAY) == 0) &&
                                (hours[nextWeekdayIndex].open.get(Calendar.MINUTE) == 0) &&
                                (hours[nextWeekdayIndex].open.get(Calendar.SECOND) == 0)) {
                            lastSlotCalendar.add(Calendar.DATE, 1);
                            lastSlotCalendar.set(Calendar.HOUR_OF_DAY, 0); // open through midnight into the next day
                        } else {
                            lastSlotCalendar.set(Calendar.HOUR_OF_DAY, 23); // open until 23:00, tomorrow opens after midnight
                        }
                    }
                    openHour = 0;
                    openMinute = 0;
                } else {
                    openHour = hours[weekdayIndex].open.get(Calendar.HOUR_OF_DAY);
                    openMinute = hours[weekdayIndex].open.get(Calendar.MINUTE);
                    // On a regular day the last slot is one hour before closing, e.g. a close of
                    // 21:00 makes 20:00 the final label.
                    lastSlotCalendar = (Calendar)(hours[weekdayIndex].close.clone());
                    lastSlotCalendar.add(Calendar.HOUR_OF_DAY, -1);
                }
                // slotCalendar steps through the slots, starting at opening time on the current
                // date.
                slotCalendar = Calendar.getInstance();
                slotCalendar.set(Calendar.HOUR_OF_DAY, openHour);
                slotCalendar.set(Calendar.MINUTE, openMinute);
                slotCalendar.set(Calendar.SECOND, 0);
                slotCalendar.set(Calendar.MILLISECOND, 0);
                lastSlotCalendar.set(Calendar.SECOND, 0);
                lastSlotCalendar.set(Calendar.MILLISECOND, 0);
                // Row 0 uses the computed offset. With opening at 09:00 and an index of 6, the
                // list starts at 15:00 and, with close at 21:00, runs through 20:00.
                if (row == 0) {
                    slotCalendar.add(Calendar.HOUR_OF_DAY, firstPickupHourIndex);
                } else {
                    slotCalendar.add(Calendar.HOUR_OF_DAY, 1);
                }
                DateFormat formatter = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
                // The loop includes the last slot. Calendar's lenient handling carries an hour
                // past 23 into the next day, so time keeps increasing until it passes
                // lastSlotCalendar.
                while (slotCalendar.getTime().after(lastSlotCalendar.getTime()) == false) {
                    results.add(formatter.format(slotCalendar.getTime()));
                    slotCalendar.set(Calendar.HOUR_OF_DAY, (slotCalendar.get(Calendar.HOUR_OF_DAY) + 1));
                }
            }
            // Copies the list into an array of exactly its size.
            String[] resultsArray = new String[results.size()];
            for (int i = 0; i < resultsArray.length; i++) {
                resultsArray[i] = results.get(i);
            }
            return resultsArray;
        }
    }

    /**
     * Parses the lookup reply in its constructor and exposes the prescriptions, the pharmacy and
     * the error state. The current* and pharmacy* strings are scratch state: leaf elements fill
     * them, and they are consumed when a Prescription or CsPharmacy element ends. A container's
     * leaves must therefore come before its end tag for their values to land in it.
     */
    public class PrescriptionLookupResponse {
        ArrayList<Prescription> prescriptions;
        String pharmacyIdentifier;
        String pharmacyNameplate;
        String pharmacyAddress;
        String pharmacyCity;
        String pharmacyState;
        String pharmacyPostCode;
        String pharmacyPhone;
        DeliveryOptions pharmacyDeliveryOptions;
        String currentPrescriptionNumber;
        String currentPrescriptionRefillInd;
        String currentPrescriptionMessage;
        String currentPrescriptionPatientIdentifier;
        String currentPrescriptionPatientName;
        String currentPrescriptionDoctorName;
        String currentPrescriptionDoctorPhone;
        String currentPrescriptionDrugName;
        String currentPrescriptionLastFillDate;
        String currentPrescriptionStatus;
        String currentPrescriptionRefillDays;
        String currentPrescriptionQuantityRemaining;
        String currentPrescriptionOriginalFillQuantity;
        String currentPrescriptionLastFillQuantity;
        String currentPrescriptionOriginalRxNumber;
        String currentPrescriptionPatientPhone;
        String errorCode;
        String errorText;
        boolean isError;
        SimpleDateFormat dateFormatter;
        HoursValues[] pharmacyHours;
        Date pickupTime;
        Date transferPickupTime;
        Date requestDate;
        PrescriptionLookupRequest request;
        /**
         * Text collected since the most recent start tag. START_TAG resets it and each TEXT event
         * appends to it, so at an end tag it holds that element's own text when the element has no
         * children.
         */
        String accumulator;

        public Pharmacy pharmacy;

        PrescriptionLookupResponse(InputStream in, PrescriptionLookupRequest request, Date requestDate) {
            this.prescriptions = new ArrayList<Prescription>();
            this.pharmacyIdentifier = "";
            this.pharmacyNameplate = "";
            this.pharmacyAddress = "";
            this.pharmacyCity = "";
            this.pharmacyState = "";
            this.pharmacyPostCode = "";
            this.pharmacyPhone = "";
            // Pickup only is the default that remains when no Delivery_Options element appears.
            this.pharmacyDeliveryOptions = new DeliveryOptions(DeliveryOptions.pickup);
            this.currentPrescriptionNumber = "";
            this.currentPrescriptionRefillInd = "";
            this.currentPrescriptionMessage = "";
            this.currentPrescriptionPatientIdentifier = "";
            this.currentPrescriptionPatientName = "";
            this.currentPrescriptionDoctorName = "";
            this.currentPrescriptionDoctorPhone = "";
            this.currentPrescriptionDrugName = "";
            this.currentPrescriptionLastFillDate = "";
            this.currentPrescriptionStatus = "";
            this.currentPrescriptionRefillDays = "";
            this.currentPrescriptionQuantityRemaining = "";
            this.currentPrescriptionOriginalFillQuantity = "";
            this.currentPrescriptionLastFillQuantity = "";
            this.currentPrescriptionOriginalRxNumber = "";
            this.currentPrescriptionPatientPhone = "";
            this.errorCode = "";
            this.errorText = "";
            this.isError = false;
            // Pickup_Time and Xfer_Pickup_Time use twelve digits: year, month, day, hour and
            // minute.
            this.dateFormatter = new SimpleDateFormat("yyyyMMddHHmm");
            // One HoursValues per weekday, from index 0 for Sunday to 6 for Saturday, as assigned
            // by hoursIndex.
            this.pharmacyHours = new HoursValues[] {
                    new HoursValues(),
                    new HoursValues(),
                    new HoursValues(),
                    new HoursValues(),
                    new HoursValues(),
                    new HoursValues(),
                    new HoursValues()
            };
            this.requestDate = requestDate;
            this.request = request;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                // A null encoding lets the pull parser detect the stream's encoding itself.
                xpp.setInput(in, null);
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        accumulator = "";
                    } else if (eventType == XmlPullParser.TEXT) {
                        accumulator = accumulator + xpp.getText();
                    } else if (eventType == XmlPullParser.END_TAG) {
                        String tag = xpp.getName();
                        // Dispatches on the element that just ended. Leaf tags store their trimmed
                        // text, container tags assemble objects, and unknown tags are printed and
                        // otherwise ignored.
                        switch (tag) {
                            case "Number":
                                // "Number" is read as the pharmacy identifier; prescription
                                // numbers come from Prescription_Number instead.
                                pharmacyIdentifier = trimmedAccumulator();
                                break;
                            case "Nameplate":
                                pharmacyNameplate = trimmedAccumulator();
                                break;
                            case "Address":
                                pharmacyAddress = trimmedAccumulator();
                                break;
                            case "City":
                                pharmacyCity = trimmedAccumulator();
                                break;
                            case "State":
                                pharmacyState = trimmedAccumulator();
                                break;
                            case "Zip":
                                pharmacyPostCode = trimmedAccumulator();
                                break;
                            case "Phone":
                                pharmacyPhone = trimmedAccumulator();
                                break;
                            case "Delivery_Options":
                                pharmacyDeliveryOptions = new DeliveryOptions(trimmedAccumulator());
                                break;
                            case "SunOpen":
                            case "MonOpen":
                            case "TueOpen":
                            case "WedOpen":
                            case "ThuOpen":
                            case "FriOpen":
                            case "SatOpen":
                                // The day tags share one case group, and hoursIndex maps each
                                // three-letter prefix to its array slot.
                                pharmacyHours[hoursIndex(tag)].open = trimmedAccumulator();
                                break;
                            case "SunClose":
                            case "MonClose":
                            case "TueClose":
                            case "WedClose":
                            case "ThuClose":
                            case "FriClose":
                            case "SatClose":
                                pharmacyHours[hoursIndex(tag)].close = trimmedAccumulator();
                                break;
                            case "SunHoliday":
                            case "MonHoliday":
                            case "TueHoliday":
                            case "WedHoliday":
                            case "ThuHoliday":
                            case "FriHoliday":
                            case "SatHoliday":
                                pharmacyHours[hoursIndex(tag)].holiday = trimmedAccumulator();
                                break;
                            case "Prescription_Number":
                                currentPrescriptionNumber = trimmedAccumulator();
                                break;
                            case "Prescription_Refill_Ind":
                                currentPrescriptionRefillInd = trimmedAccumulator();
                                break;
                            case "Prescription_Message":
                                currentPrescriptionMessage = trimmedAccumulator();
                                break;
                            case "Patient_Id":
                                currentPrescriptionPatientIdentifier = trimmedAccumulator();
                                break;
                            case "Patient_Name":
                                currentPrescriptionPatientName = trimmedAccumulator();
                                break;
                            case "Doctor_Name":
                                currentPrescriptionDoctorName = trimmedAccumulator();
                                break;
                            case "Doctor_Phone":
                                currentPrescriptionDoctorPhone = trimmedAccumulator();
                                break;
                            case "Drug_Name":
                                currentPrescriptionDrugName = trimmedAccumulator();
                                break;
                            case "Last_Fill_Date":
                                currentPrescriptionLastFillDate = trimmedAccumulator();
                                break;
                            case "Prescription_Status":
                                currentPrescriptionStatus = trimmedAccumulator();
                                break;
                            case "Refill_Days":
                                currentPrescriptionRefillDays = trimmedAccumulator();
                                break;
                            case "Qty_Remaining":
                                currentPrescriptionQuantityRemaining = trimmedAccumulator();
                                break;
                            case "Orig_Fill_Qty":
                                currentPrescriptionOriginalFillQuantity = trimmedAccumulator();
                                break;
                            case "Last_Fill_Qty":
                                currentPrescriptionLastFillQuantity = trimmedAccumulator();
                                break;
                            case "Orig_Rx_Number":
                                currentPrescriptionOriginalRxNumber = trimmedAccumulator();
                                break;
                            case "Patient_Phone":
                                currentPrescriptionPatientPhone = trimmedAccumulator();
                                break;
                            // The end of a Prescription element builds one record from the leaf
                            // values read since the previous one. Counts go through
                            // Integer.parseInt, so an empty or non-numeric count throws, ends
                            // parsing and makes the response an error.
                            case "Prescription":
                                Date date;
                                if (currentPrescriptionLastFillDate.isEmpty()) {
                                    date = null;
                                } else {
                                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
                                    // Last_Fill_Date is parsed as yyyyMMdd. A ParseException here
                                    // also ends parsing through the outer catch, which sets
                                    // isError.
                                    date = dateFormatter.parse(currentPrescriptionLastFillDate);
                                }
                                Prescription p = new Prescription(
                                        currentPrescriptionNumber,
                                        refillIndicatorFromCode(currentPrescriptionRefillInd),
                                        currentPrescriptionMessage,
                                        currentPrescriptionPatientIdentifier,
                                        currentPrescriptionPatientName,
                                        currentPrescriptionDoctorName,
                                        currentPrescriptionDoctorPhone,
                                        currentPrescriptionDrugName,
                                        date,
                                        statusFromCode(currentPrescriptionStatus),
                                        Integer.parseInt(currentPrescriptionRefillDays),
                                        Integer.parseInt(currentPrescriptionQuantityRemaining),
                                        Integer.parseInt(currentPrescriptionOriginalFillQuantity),
                                        Integer.parseInt(currentPrescriptionLastFillQuantity),
                                        currentPrescriptionOriginalRxNumber,
                                        currentPrescriptionPatientPhone);
                                this.prescriptions.add(p);
                                // Reset so that fields missing from the next Prescription start
                                // empty instead of carrying over from this one.
                                currentPrescriptionNumber = "";
                                currentPrescriptionRefillInd = "";
                                currentPrescriptionMessage = "";
                                currentPrescriptionPatientIdentifier = "";
                                currentPrescriptionPatientName = "";
                                currentPrescriptionDoctorName = "";
                                currentPrescriptionDoctorPhone = "";
                                currentPrescriptionDrugName = "";
                                currentPrescriptionLastFillDate = "";
                                currentPrescriptionStatus = "";
                                currentPrescriptionRefillDays = "";
                                currentPrescriptionQuantityRemaining = "";
                                currentPrescriptionOriginalFillQuantity = "";
                                currentPrescriptionLastFillQuantity = "";
                                currentPrescriptionOriginalRxNumber = "";
                                currentPrescriptionPatientPhone = "";
                                break;
                            case "CsPharmacy":
                                // Builds Hours for all seven days from whatever day tags were seen
                                // before this end tag. Days without tags pass empty strings to the
                                // Hours constructor.
                                Hours[] hours = new Hours[7];
                                for (int i = 0; i < 7; i++) {
                                    HoursValues tmpHoursValues = pharmacyHours[i];
                                    hours[i] = new Hours(tmpHoursValues.open, tmpHoursValues.close, tmpHoursValues.holiday);
                                }
                                pharmacy = new Pharmacy(pharmacyIdentifier, pharmacyNameplate, pharmacyAddress, pharmacyCity, pharmacyState,
                                        pharmacyPostCode, pharmacyPhone, pharmacyDeliveryOptions, hours);
                                break;
                            case "Pickup_Time":
                                // A Pickup_Time that does not parse throws, which ends parsing
                                // with isError set.
                                pickupTime = dateFormatter.parse(trimmedAccumulator());
                                break;
                            case "Xfer_Pickup_Time":
                                transferPickupTime = dateFormatter.parse(trimmedAccumulator());
                                break;
                            case "Error_Code":
                                errorCode = trimmedAccumulator();
                                break;
                            case "Error_Text":
                                errorText = trimmedAccumulator();
                                break;
                            case "ErrorMsg":
                                // ErrorMsg only sets the flag; the message itself comes from the
                                // Error_Code and Error_Text elements.
                                isError = true;
                                break;
                            default:
                                System.out.println("Unhandled XML element: " + tag);
                                break;
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A reply that cannot be read through is a failed lookup, not a partial answer.
                isError = true;
            }
        }

        /**
         * Linear search on originalRxNumber, taken from Orig_Rx_Number, where the first match
         * wins. Returns null when nothing matches, which updateValidityAfterLookup treats as
         * invalid.
         */
        Prescription prescriptionWithRxNumber(String rxNumber) {
            for (Prescription p : prescriptions) {
                if (p.originalRxNumber.equals(rxNumber)) {
                    return p;
                }
            }
            return null;
        }

        private String trimmedAccumulator() {
            // Trims the text and collapses each run of whitespace into one space, e.g. "  Main \n
            // St " becomes "Main St".
            return accumulator.trim().replaceAll("\\s+"," ");
        }

        /**
         * Maps the prefixes Sun through Sat onto 0 to 6. Any name that does not start with Sun,
         * Mon, Tue, Wed, Thu or Fri lands on 6.
         */
        private int hoursIndex(String dayElementName) {
            int result = 0;
            if (dayElementName.startsWith("Sun")) {
                result = 0;
            } else if (dayElementName.startsWith("Mon")) {
                result = 1;
            } else if (dayElementName.startsWith("Tue")) {
                result = 2;
            } else if (dayElementName.startsWith("Wed")) {
                result = 3;
            } else if (dayElementName.startsWith("Thu")) {
                result = 4;
            } else if (dayElementName.startsWith("Fri")) {
                result = 5;
            } else { // "Sat"
                result = 6;
            }
            return result;
        }
    }

    /**
     * Holds the three user-supplied values and writes them, together with fixed protocol fields,
     * in xml().
     */
    private class PrescriptionLookupRequest {
        private final String kLookupReq = "Lookup_Req";
        /**
         * Element names of the request document; kSecurityCode names the element that carries the
         * phone number.
         */
        private final String kSecurityCode = "Customer_Phone_Number";
        private final String kPharmacyNumber = "Pharmacy_Number";
        private final String kResponseLanguage = "Resp_Language";
        private final String kSecurityType = "SecurityType";
        private final String kVersion = "Version";
        private final String kLookupType = "LookupType";
        private final String kPrescriptionNumbers = "Prescription_Numbers";
        private final String kPrescriptionNumber = "Prescription_Number";

        private String securityCode;
        private String pharmacyIdentifier;
        private String[] prescriptionNumbers;

        PrescriptionLookupRequest(String securityCode, String pharmacyIdentifier, String[] prescriptionNumbers) {
            this.securityCode = securityCode;
            this.pharmacyIdentifier = pharmacyIdentifier;
            this.prescriptionNumbers = prescriptionNumbers;
        }

        /**
         * Writes element and contents with no namespace, and the serializer escapes the text.
         */
        private void writeElement(XmlSerializer serializer, String element, String contents) throws IOException {
            serializer.startTag(null, element);
            serializer.text(contents);
            serializer.endTag(null, element);
        }

        /**
         * Builds the request document in memory. The root Lookup_Req holds the phone number, the
         * pharmacy number and the fixed language, security type, version and lookup type fields,
         * followed by one Prescription_Number per entry inside Prescription_Numbers. Returns null
         * if serialization throws.
         */
        String xml() {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startTag(null, kLookupReq);
                writeElement(serializer, kSecurityCode, securityCode);
                writeElement(serializer, kPharmacyNumber, pharmacyIdentifier);
                writeElement(serializer, kResponseLanguage, "en");
                writeElement(serializer, kSecurityType, "0");
                writeElement(serializer, kVersion, "2");
                writeElement(serializer, kLookupType, "0");
                serializer.startTag(null, kPrescriptionNumbers);
                for (String value : prescriptionNumbers) { writeElement(serializer, kPrescriptionNumber, value); }
                serializer.endTag(null, kPrescriptionNumbers);
                // Lookup_Req is never closed explicitly; under the XmlSerializer contract,
                // endDocument closes all open tags and flushes. No startDocument is written, so no
                // XML declaration comes before the root.
                serializer.endDocument();
                return out.toString("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    // Repeating row of prescription number entries.
    public class PHKRefillPrescriptionDetailsRow extends PHKPrescriptionRow {

        /**
         * detailRowKeys keeps the rows in screen order, and details maps each row's tag to its
         * views. addPrescription fills the row under the last key, so committed rows come before
         * it.
         */
        ArrayList<String> detailRowKeys = new ArrayList<String>();
        HashMap<String, Details> details = new HashMap<String, Details>();

        /**
         * Leaves out the last row, the entry row that addPrescription fills next, so with only
         * that row the count is 0.
         */
        public int codeCount() { return detailRowKeys.size() - 1; }

        public String codeAtIndex(int i) {
            String detailRowKey = detailRowKeys.get(i);
            Details lDetails = details.get(detailRowKey);
            return lDetails.editText.getText().toString();
        }

        /**
         * Only rows whose text field is disabled count, so text still being typed in the entry row
         * never matches itself.
         */
        private boolean codeExists(String code) {
            for (String detailRowKey : detailRowKeys) {
                Details lDetails = details.get(detailRowKey);
                if ((lDetails.editText.getText().toString().equals(code)) &&
                        (lDetails.editText.isEnabled() == false)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Commits code into the last row: it shows the delete icon, locks the text and appends a
         * new entry row. A code that is already committed is ignored. New rows start disabled, so
         * callers follow with setStoreId to enable them.
         */
        public void addPrescription(String code) {
            if (codeExists(code)) { return; }

            int count = detailRowKeys.size() - 1;
            final String detailRowKey = detailRowKeys.get(count);
            final Details lDetails = details.get(detailRowKey);
            lDetails.scanImageView.setVisibility(View.GONE);
            lDetails.deleteImageView.setVisibility(View.VISIBLE);
            lDetails.warningImageView.setVisibility(View.GONE);
            lDetails.editText.setText(code);
            lDetails.editText.setEnabled(false);
            addRow();
        }

        /**
         * Creates a row, registers its tag, adds its layout to detailsContainer and then sets
         * validity. The details row is valid once at least one committed row exists besides the
         * entry row.
         */
        private void addRow() {
            final Details lDetails = new Details();
            details.put(lDetails.tag, lDetails);
            detailRowKeys.add(lDetails.tag);
            @Nullable final LinearLayout container = (LinearLayout)view.findViewById(R.id.detailsContainer);
            container.addView(lDetails.layout);
            if (detailRowKeys.size() == 1) {
                setValid(false);
            } else {
                setValid(true);
            }
        }

        /**
         * Removes the row from both collections and from the container. An unknown tag changes
         * nothing, but validity is still recomputed, and removing the only committed row makes the
         * details row invalid.
         */
        private void deleteRowWithTag(String tag) {
            int index = detailRowKeys.indexOf(tag);
            if (index >= 0) {
                try {
                    final Details lDetails = details.get(tag);
                    detailRowKeys.remove(index);
                    details.remove(tag);
                    @Nullable final LinearLayout container = (LinearLayout) view.findViewById(R.id.detailsContainer);
                    container.removeView(lDetails.layout);
                } catch (Throwable t) {
                    Log.d("PHKRefillLookup", "deleteRowWithTag failed for tag " + tag);
                }
            }
            if (detailRowKeys.size() == 1) {
                setValid(false);
            } else {
                setValid(true);
            }
        }

        /**
         * Updates every row's label and, when storeId is non-null, enables all rows; a pharmacy id
         * of "57", for example, shows through the format string as "0057". A null storeId shows
         * the no-store label but leaves rows that are already enabled as they are.
         */
        public void setStoreId(String storeId) {
            String rxLabelText = activity.getString(R.string.phk_refill_prescription_rx_label_no_store);
            if (storeId != null)
            {
                String localStoreId = PHKPharmacyMapping.pharmacyIdForStoreId(storeId);
                while (localStoreId.length() < 4) { localStoreId = "0" + localStoreId; }
                rxLabelText = String.format(activity.getString(R.string.phk_refill_prescription_rx_label_store_format),
                        localStoreId);
            }
            for (String detailRowKey : detailRowKeys) {
                @NonNull Details details = this.details.get(detailRowKey);
                details.rxLabel.setText(rxLabelText);
                if (storeId != null) {
                    details.enable();
                }
            }
        }

        public PHKRefillPrescriptionDetailsRow(Activity activity, View view) {
            super(activity, view);

            // Add the first row to the view.
            addRow();
        }

        /**
         * Views and state of one entry row. Its tag, the creation time to the millisecond,
         * identifies it in detailRowKeys, in details and as the layout's view tag.
         */
        private class Details {

            String tag;
            LinearLayout layout;
            TextView rxLabel;
            EditText editText;
            ImageView scanImageView;
            ImageView deleteImageView;
            ImageView warningImageView;
            boolean enabled;

            Details() {
                // Create UI layout.
                final PHKRefillPrescriptionDetailsRow row = PHKRefillPrescriptionDetailsRow.this;
                tag = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
                layout = (LinearLayout) LayoutInflater.from(row.activity).inflate(R.layout.phk_refill_prescription_details_row, null);
                layout.setTag(tag);

                rxLabel = (TextView) layout.findViewById(R.id.rxLabel);

                editText = (EditText) layout.findViewById(R.id.editText);
                // Any focus change on a field whose row is not enabled brings up the pharmacy
                // prompt. Leaving an enabled field that holds text commits it and then enables the
                // new entry row. The details lookup skips rows that have already been deleted.
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (v == editText) {
                            Details myDetails = details.get(tag);
                            if (myDetails != null) {
                                if (enabled == false) {
                                    ((PHKRefillPrescriptionLookupActivity) row.activity).showStoreAlert();
                                } else {
                                    if (hasFocus == false) {
                                        String code = editText.getText().toString();
                                        if (code.length() > 0) {
                                            addPrescription(code);
                                            setStoreId(pharmacyRow.storeId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the soft keyboard's Done action, which arrives without a KeyEvent,
                        // commits the text. Returning false lets the system's default handling run
                        // as well.
                        if ((event == null) && (actionId == EditorInfo.IME_ACTION_DONE) && (v.getText().length() > 0))  {
                            addPrescription(v.getText().toString());
                            setStoreId(pharmacyRow.storeId);
                        }
                        return false;
                    }
                });
                // Clicks still reach a field disabled through TYPE_NULL, since disable() changes
                // only the input type and not the view's enabled state. Those clicks open the
                // pharmacy prompt.
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == editText) {
                            if (enabled == false) {
                                ((PHKRefillPrescriptionLookupActivity) row.activity).showStoreAlert();
                            }
                        }
                    }
                });

                scanImageView = (ImageView) layout.findViewById(R.id.scanImageView);
                scanImageView.setVisibility(View.VISIBLE);
                // Scanning needs a pharmacy first, and the scan result comes back to
                // onActivityResult as a barcode result.
                scanImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (enabled) {
                            PHKTelemetryItems.refillRxPhase1PrescriptionNumberScannerOpened();
                            Intent intent = new Intent(row.activity, CaptureActivity.class);
                            PHKRefillPrescriptionLookupActivity.this.startActivityForResult(intent, PHK_PRESCRIPTION_ACTIVITY_RESULT_SCAN_BARCODE);
                        } else {
                            ((PHKRefillPrescriptionLookupActivity)row.activity).showStoreAlert();
                        }
                    }
                });

                deleteImageView = (ImageView) layout.findViewById(R.id.deleteImageView);
                // Asks for confirmation first; only the dialog's second button deletes the row.
                deleteImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogHelper.ShowMessageWindow(PHKRefillPrescriptionDetailsRow.this.activity,
                                PHKRefillPrescriptionDetailsRow.this.activity.getString(R.string.phk_new_prescription_remove_photo_title),
                                PHKRefillPrescriptionDetailsRow.this.activity.getString(R.string.phk_new_prescription_remove_photo_message),
                                PHKRefillPrescriptionDetailsRow.this.activity.getString(R.string.phk_new_prescription_remove_photo_button1),
                                null,
                                PHKRefillPrescriptionDetailsRow.this.activity.getString(R.string.phk_new_prescription_remove_photo_button2),
                                new Runnable() {
                                    @Override
                                    public void run() { row.deleteRowWithTag(tag); }
                                });
                    }
                });

                warningImageView = (ImageView) layout.findViewById(R.id.warningImageView);
                // Explains why a number failed, using the record's Prescription_Message when a
                // record is found and the generic text otherwise. The dialog's only button removes
                // the row.
                warningImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String code = editText.getText().toString();
                        Prescription p = lookupResponse.prescriptionWithRxNumber(code);
                        String message = PHKRefillPrescriptionLookupActivity.this.getString(R.string.phk_refill_prescription_generic_warning_message);
                        if (p != null) {
                            message = p.message;
                        }
                        DialogHelper.ShowMessageWindow(PHKRefillPrescriptionDetailsRow.this.activity,
                                PHKRefillPrescriptionDetailsRow.this.activity.getString(R.string.phk_refill_prescription_warning_title),
                                PHKRefillPrescriptionDetailsRow.this.activity.getString(R.string.phk_refill_prescription_warning_message, message),
                                PHKRefillPrescriptionDetailsRow.this.activity.getString(R.string.phk_refill_prescription_warning_button),
                                new Runnable() {
                                    @Override
                                    public void run() { row.deleteRowWithTag(tag); }
                                });
                    }
                });
                // Every row starts disabled until setStoreId enables it with a known store.
                disable();
            }

            /**
             * enable() gives the field a numeric keyboard. disable() sets TYPE_NULL so no soft
             * keyboard input appears, and the enabled flag gates the row's click and focus
             * handlers.
             */
            void enable() {
                enabled = true;
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            void disable() {
                enabled = false;
                editText.setInputType(InputType.TYPE_NULL);
            }
        }
    }
}
