/*
 * Completes a prescription refill that was started on the lookup screen. It reads that screen's
 * result (pharmacy, prescriptions, request date) through its static instance, then builds phone,
 * pickup-time and special-instructions rows. On submit it takes one of two paths. If the user
 * typed special instructions or a lookup-screen note, it draws a one-page PDF, wraps it
 * base64-encoded inside a JSON file in the cache directory and posts that file. Otherwise it
 * serializes an XML refill request, adds a SHA-1 checksum header and posts that. Both paths check
 * connectivity first, log telemetry, and show success, failure or offline dialogs; success
 * finishes this screen and the lookup screen.
 */
package com.zalnolin.pharmkit.ui.activities.newActivities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.pharmkit.PHKTelemetryItems;
import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.bll.DialogHelper;
import com.zalnolin.pharmkit.network.RequestManager;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class PHKRefillPrescriptionSubmitActivity extends PHKPrescriptionActivity {

    /**
     * Parsed result of the most recent XML submission, assigned in that request's success callback
     * before its status is checked.
     */
    private PrescriptionRefillResponse refillResponse;
    /**
     * Both lookup fields are filled in onCreate before the pickup row is built, because that row's
     * constructor reads lookupResponse from this activity.
     */
    private PHKRefillPrescriptionLookupActivity lookupActivity;
    private PHKRefillPrescriptionLookupActivity.PrescriptionLookupResponse lookupResponse;

    private PHKPrescriptionPhoneNumberRow phoneRow;
    private PHKRefillPrescriptionPickupTimeRow pickupTimeRow;
    private PHKPrescriptionStringRow specialInstructionsRow;

    /**
     * Store details copied from the launching intent's extras and attached to every telemetry
     * event; either may be null when the extra is missing.
     */
    private String telemetryStoreName;
    private String telemetryStoreIdentifier;
    /**
     * Set when the submit button is tapped, before any network outcome is known, so onDestroy
     * reports abandonment only when the user never tapped submit.
     */
    private boolean didSubmitPrescription = false;

    /**
     * Pickup date and time picker: the date spinner lists the pharmacy's pickup days, and the time
     * spinner lists the hours for whichever day is selected.
     */
    public class PHKRefillPrescriptionPickupTimeRow extends PHKPrescriptionRow implements AdapterView.OnItemSelectedListener {

        /**
         * timeStrings is replaced each time a new date is chosen, so value() always indexes the
         * same array that the time spinner is currently showing.
         */
        private String[] dateStrings;
        private String[] timeStrings;

        private Spinner dateSpinner;
        private Spinner timeSpinner;

        private PHKRefillPrescriptionLookupActivity.PrescriptionLookupResponse lookupResponse;

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(lookupResponse.requestDate);

            // Only a change of day rebuilds the time list; a time selection needs no work because
            // value() reads the spinner position when called.
            if (adapterView == dateSpinner) {
                // The selected day's position is used as the day index for pickupHours. Setting a
                // fresh adapter resets the time spinner to its first entry.
                timeStrings = lookupResponse.pharmacy.pickupHours(position, lookupResponse.requestDate);
                timeSpinner.setAdapter(new ArrayAdapter<>(activity, R.layout.phk_refill_prescription_date_picker, timeStrings));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }

        /**
         * Rebuilds a full Date from the two displayed strings, since the spinners hold only text.
         * Any parse failure falls back to a default one week ahead.
         */
        public Date value() {
            // Both lists must be non-empty, because these positions index the arrays directly,
            // outside the try block below.
            int dateIndex = dateSpinner.getSelectedItemPosition();
            int timeIndex = timeSpinner.getSelectedItemPosition();

            String dateStr = dateStrings[dateIndex];
            String timeStr = timeStrings[timeIndex];

            // The pattern has no year, so SimpleDateFormat parses into its default year of 1970.
            // The date strings are expected to parse in the default locale with this pattern.
            String datePattern = "E, MMM d";

            DateFormat dateFormat = new SimpleDateFormat(datePattern);
            // A short time in the device's default locale, so the time strings must use that same
            // short style to parse.
            DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);

            try {
                // Calculate the current year
                Calendar thisYearCalendar = Calendar.getInstance();
                int currentYear = thisYearCalendar.get(Calendar.YEAR);

                // Parse the date into a calendar object
                Date pickupDay = dateFormat.parse(dateStr);
                Calendar pickupCalendar = Calendar.getInstance();
                pickupCalendar.setTime(pickupDay);
                // Example: "Tue, Mar 4" parses to 4 March 1970; this line moves it to 4 March of
                // the current year, keeping day and month.
                pickupCalendar.set(Calendar.YEAR, currentYear);

                // Parse the time into a calendar object
                Date pickupTimeOfDay = timeFormat.parse(timeStr);
                Calendar pickupTimeCalendar = Calendar.getInstance();
                pickupTimeCalendar.setTime(pickupTimeOfDay);
                // Only hour and minute come from the parsed time; its own date part (1 January
                // 1970) is discarded.
                pickupCalendar.set(Calendar.HOUR_OF_DAY, pickupTimeCalendar.get(Calendar.HOUR_OF_DAY));
                pickupCalendar.set(Calendar.MINUTE, pickupTimeCalendar.get(Calendar.MINUTE));

                // Milliseconds are already zero from the date parse, so the result falls on a
                // whole minute.
                pickupCalendar.set(Calendar.SECOND, 0);

                // If the pickup time is in the past, add one year
                if (pickupCalendar.before(thisYearCalendar)) {
                    pickupCalendar.add(Calendar.YEAR, 1);
                }

                return pickupCalendar.getTime();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Fallback when either string fails to parse: exactly seven days from now, at the
            // current time of day.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, 7);
            return cal.getTime();
        }

        /**
         * The activity passed in must be this submit activity with lookupResponse already set; any
         * other activity fails at the cast below. The row starts valid because each spinner always
         * shows some value.
         */
        public PHKRefillPrescriptionPickupTimeRow(Activity activity, View rowView) {
            super(activity, rowView);
            setValid(true);

            PHKRefillPrescriptionSubmitActivity refillSubmitActivity = (PHKRefillPrescriptionSubmitActivity)activity;
            lookupResponse = refillSubmitActivity.lookupResponse;
            dateStrings = lookupResponse.pharmacy.pickupDays(lookupResponse.requestDate);
            // Fills the time spinner for day index 0, so both spinners have entries before any
            // selection event arrives.
            timeStrings = lookupResponse.pharmacy.pickupHours(0, lookupResponse.requestDate);

            dateSpinner = (Spinner)rowView.findViewById(R.id.dateSpinner);
            dateSpinner.setAdapter(new ArrayAdapter<>(refillSubmitActivity, R.layout.phk_refill_prescription_date_picker, dateStrings));
            dateSpinner.setOnItemSelectedListener(this);

            timeSpinner = (Spinner)rowView.findViewById(R.id.timeSpinner);
            timeSpinner.setAdapter(new ArrayAdapter<>(refillSubmitActivity, R.layout.phk_refill_prescription_date_picker, timeStrings));
            timeSpinner.setOnItemSelectedListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: lookupResponse must be set and the layout inflated before the rows
        // are built, because the rows look up their views and the pickup row reads lookupResponse.
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        telemetryStoreName = intent.getStringExtra("telemetryStoreName");
        telemetryStoreIdentifier = intent.getStringExtra("telemetryStoreIdentifier");

        // Depends on the lookup screen still being alive; if its instance is gone there is no data
        // to submit, so this screen closes at once.
        lookupActivity = PHKRefillPrescriptionLookupActivity.instance();
        if (lookupActivity == null) {
            finish();
            return;
        }

        lookupResponse = lookupActivity.lookupResponse();

        setContentView(R.layout.phk_refill_prescription_submit_layout);

        phoneRow = new PHKPrescriptionPhoneNumberRow(this, findViewById(R.id.phk_form_row_phone));
        pickupTimeRow = new PHKRefillPrescriptionPickupTimeRow(this, findViewById(R.id.phk_form_row_pickup_time));
        specialInstructionsRow = new PHKPrescriptionStringRow(this, findViewById(R.id.phk_form_row_special_instructions));

        LinearLayout pickupLocationRow = (LinearLayout)findViewById(R.id.phk_form_row_pickup_location);

        // Collects each looked-up prescription's originalRxNumber; both the XML request and the
        // PDF carry this same array.
        int prescriptionCount = lookupResponse.prescriptions.size();
        final String[] prescriptionNumbers = new String[prescriptionCount];

        for (int i = 0 ; i < prescriptionCount ; ++i) {
            prescriptionNumbers[i] = lookupResponse.prescriptions.get(i).originalRxNumber;
        }

        TextView addressTextView = (TextView)pickupLocationRow.findViewById(R.id.textView);
        addressTextView.setText(lookupResponse.pharmacy.address);

        // Final alias for this activity so the anonymous listeners below can pass it to dialogs.
        final PHKRefillPrescriptionSubmitActivity activity = this;

        Button submitButton = (Button)findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null values from either free-text row are turned into "" so the length checks
                // below can choose the path.
                String specialInstructions = specialInstructionsRow.value();
                if (specialInstructions == null) {
                    specialInstructions = "";
                }
                // The note comes from the lookup screen's notes row, not from this screen.
                String comment = lookupActivity.notesRow().value();
                if (comment == null) {
                    comment = "";
                }

                Date pickupDateAndTime = pickupTimeRow.value();
                // Marked as submitted as soon as the tap happens, whatever the result, so leaving
                // after a failed attempt is not reported as abandonment.
                didSubmitPrescription = true;
                // Any free text sends the PDF/JSON path. Example: instructions "call first" with
                // an empty note builds the PDF; with both empty, the XML request is sent.
                if (specialInstructions.length() > 0 || comment.length() > 0) {
                    File prescriptionJSONFile = buildSubmissionJSON(comment, specialInstructions, pickupDateAndTime, prescriptionNumbers);
                    if (prescriptionJSONFile != null) {
                        submit(prescriptionJSONFile, pickupDateAndTime);
                    }
                    else {
                        // buildSubmissionJSON returned null because rendering or writing the file
                        // failed; only an error dialog is shown and nothing is sent.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.ShowMessageWindow(activity,
                                        activity.getString(R.string.phk_refill_prescription_submit_error_title),
                                        activity.getString(R.string.phk_refill_prescription_submit_error_message),
                                        activity.getString(R.string.phk_refill_prescription_submit_error_button),
                                        null);
                            }
                        });
                    }
                }
                else {
                    // XML path. The lookup screen's phone becomes the security code and this
                    // screen's phone the callback number. Email is empty, and specialInstructions
                    // is always "" in this branch.
                    PrescriptionRefillRequest prescriptionRefillRequest = new PrescriptionRefillRequest(lookupResponse.pharmacyIdentifier,
                            pickupDateAndTime,
                            prescriptionNumbers,
                            lookupActivity.phoneRow().value(),
                            phoneRow.value(),
                            "",
                            specialInstructions);

                    submit(prescriptionRefillRequest, pickupDateAndTime);
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permission request only on API 23 and later, where permissions are granted at
            // runtime.
            checkMultiplePermissions(REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS, this);
        }

        showTitleBar();
        setTitle(R.string.phk_refill_prescription_screen_title);

        // Logged only after the lookup instance check, so a screen that closes immediately never
        // reports initiation.
        PHKTelemetryItems.refillRxInitiatedPhase2();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the initiated event: a screen destroyed without a submit tap counts as
        // abandoned.
        if (!didSubmitPrescription) {
            PHKTelemetryItems.refillRxAbandonedPhase2();
        }
    }

    /**
     * Holds the values for one XML refill request and serializes them. The constants are the
     * element names written by xml().
     */
    private class PrescriptionRefillRequest {

        private final String kRefillReq = "Refill_Req";
        private final String kPharmacyNumber = "Pharmacy_Number";
        private final String kPickupPharmacyNumber = "Pickup_Pharmacy_Number";
        private final String kPickupTime = "Pickup_Time";
        private final String kPrescriptionNumbers = "Prescription_Numbers";
        private final String kPrescriptionNumber = "Prescription_Number";
        /**
         * The value held in securityCode is written under the element named by this constant.
         */
        private final String kSecurityCode = "Customer_Phone_Number";
        private final String kCustomerPhone = "Customer_Callback_Phone";
        private final String kCustomerEmail = "Customer_Email";
        private final String kContactVia = "Contact_Via";
        private final String kDeliveryMethod = "Delivery_Method";
        private final String kSpecialInstructions = "SpecialInstr";

        private String pharmacyIdentifier;
        private Date pickupTime;
        private String[] prescriptionNumbers;
        private String securityCode;
        private String customerPhone;
        private String customerEmail;
        private String specialInstructions;

        PrescriptionRefillRequest(String pharmacyIdentifier, Date pickupTime, String[] prescriptionNumbers, String securityCode, String customerPhone, String customerEmail, String specialInstructions) {
            this.pharmacyIdentifier = pharmacyIdentifier;
            this.pickupTime = pickupTime;
            this.prescriptionNumbers = prescriptionNumbers;
            this.securityCode = securityCode;
            this.customerPhone = customerPhone;
            this.customerEmail = customerEmail;
            this.specialInstructions = specialInstructions;
        }

        /**
         * Writes one leaf element with text content and no namespace.
         */
        private void writeElement(XmlSerializer serializer, String elementName, String value) throws IOException {
            serializer.startTag(null, elementName);
            serializer.text(value);
            serializer.endTag(null, elementName);
        }

        /**
         * Produces a single root element holding the pharmacy, pickup time, prescription list,
         * contact fields and fixed codes. Returns null if serialization throws.
         */
        String xml() {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(outputStream, "UTF-8");

                serializer.startTag(null, kRefillReq);

                writeElement(serializer, kPharmacyNumber, pharmacyIdentifier);
                // The same pharmacy identifier fills both the pharmacy and the pickup-pharmacy
                // elements.
                writeElement(serializer, kPickupPharmacyNumber, pharmacyIdentifier);

                // Year, month, day, hour and minute with no separators, in the default time zone;
                // a pickup at 14:30 ends in "1430".
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
                String timeStr = sdf.format(pickupTime);
                writeElement(serializer, kPickupTime, timeStr);

                // One Prescription_Number child for each entry, in array order, inside a single
                // wrapper element.
                serializer.startTag(null, kPrescriptionNumbers);
                for (String prescriptionNumber : prescriptionNumbers) {
                    writeElement(serializer, kPrescriptionNumber, prescriptionNumber);
                }
                serializer.endTag(null, kPrescriptionNumbers);

                writeElement(serializer, kSecurityCode, securityCode);
                writeElement(serializer, kCustomerPhone, customerPhone);
                writeElement(serializer, kCustomerEmail, customerEmail);
                // Contact_Via and Delivery_Method are fixed values, sent unchanged on every
                // request.
                writeElement(serializer, kContactVia, "S");
                writeElement(serializer, kDeliveryMethod, "P");
                writeElement(serializer, kSpecialInstructions, specialInstructions);

                // endDocument closes the still-open root tag and flushes to the buffer. With no
                // startDocument call, no XML declaration is written.
                serializer.endDocument();

                return outputStream.toString("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Parses the XML reply from the refill service into its status, error code, error text and an
     * error flag.
     */
    public class PrescriptionRefillResponse {

        String status = "";
        String errorCode = "";
        String errorText = "";
        boolean isError = false;

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmm");
        Date requestDate;
        PrescriptionRefillRequest request;
        /**
         * Text collector: cleared at every start tag, appended for each text event and read at end
         * tags. A parent's end tag therefore sees only text that came after its last child
         * started.
         */
        String accumulator;

        PrescriptionRefillResponse(InputStream xml, PrescriptionRefillRequest prescriptionRefillRequest, Date date) {
            requestDate = date;
            request = prescriptionRefillRequest;

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // Namespace-aware parsing, so getName() returns local names without prefixes and
                // the cases below compare names only.
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();

                // A null encoding lets the parser detect the charset from the stream.
                parser.setInput(xml, null);

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name;
                    switch (eventType){
                        case XmlPullParser.START_DOCUMENT:
                            break;

                        case XmlPullParser.START_TAG:
                            accumulator = "";
                            break;

                        // Values are taken at end tags, once all text of the element has been
                        // collected.
                        case XmlPullParser.END_TAG:
                            name = parser.getName();
                            switch (name) {
                                case "Status":
                                    status = trimmedAccumulator();
                                    break;

                                case "Error_Code":
                                    errorCode = trimmedAccumulator();
                                    break;

                                case "Error_Text":
                                    errorText = trimmedAccumulator();
                                    break;

                                // The mere presence of an ErrorMsg element sets the flag, whatever
                                // its content.
                                case "ErrorMsg":
                                    isError = true;
                                    break;

                                default:
                                    System.out.println("Unhandled XML element: " + name);
                                    break;
                            }
                            break;

                        case XmlPullParser.TEXT:
                            // A single element's text can arrive as several TEXT events, so they
                            // are concatenated rather than assigned.
                            accumulator += parser.getText();
                            break;
                    }
                    eventType = parser.next();
                }
            }
            catch (Exception e) {
                // If parsing fails, fields keep what was read so far. If status was never reached
                // it stays "", which submit treats as a failure because it is not "0".
                e.printStackTrace();
            }
        }

        private String trimmedAccumulator() {
            // Collapses internal whitespace; for example "  Bad \n  number " becomes "Bad number".
            return accumulator.trim().replaceAll("\\s+", " ");
        }
    }

    /**
     * Sends the XML refill request. Retry dialogs call this method again with the same request, so
     * each retry serializes again and logs another submitted event.
     */
    void submit(final PrescriptionRefillRequest refillRequest, final Date pickupTime) {
        String urlString = getString(R.string.phk_prescription_refill_lookup_url);
        String subscriptionKey = getString(R.string.phk_prescription_refill_subscription_key);
        String apiKey = getString(R.string.phk_prescription_refill_api_key);

        String xml = refillRequest.xml();
        // The checksum is the helper's SHA-1 over the XML text followed by the API key. It goes in
        // the X-CHECKSUM header next to the body it was computed from.
        String checksum = FMSUtils.fmsSHA1Sum(xml + apiKey);

        MediaType mediaType = MediaType.parse("text/xml; charset=utf-8");
        RequestBody requestBody = RequestBody.create(mediaType, xml);

        Request.Builder requestBuilder = new Request.Builder()
                .url(urlString)
                .addHeader("Content-Type", "text/xml")
                .addHeader("X-CODETYPE", "1")
                .addHeader("X-CHECKSUM", checksum)
                .addHeader("Ocp-Apim-Subscription-Key", subscriptionKey)
                .post(requestBody);

        final Request request = requestBuilder.build();

        // Offline skips the request and telemetry and only offers a retry that re-runs this whole
        // method.
        boolean isOnline = OkhttpClientServerFactory.isOnline(this);
        if (isOnline) {
            PHKTelemetryItems.TelemetryStoreInformation storeInformation = new PHKTelemetryItems.TelemetryStoreInformation();
            storeInformation.identifier = telemetryStoreIdentifier;
            storeInformation.name = telemetryStoreName;

            // The special-instructions flag is false because this path runs only when there are no
            // instructions.
            PHKTelemetryItems.refillRxSubmittedPhase2(false, storeInformation);

            final PHKRefillPrescriptionSubmitActivity activity = this;
            final FMSActivityIndicator activityIndicator = new FMSActivityIndicator(activity, getString(R.string.phk_prescription_submit_title), getString(R.string.phk_prescription_submit_message));
            activityIndicator.show();

            // Send time captured once and handed to the response object.
            final Date requestDate = new Date();

            OkhttpClientServerFactory httpServerFactory = new OkhttpClientServerFactory();
            httpServerFactory.sendRequest(request, new ResponseListener() {
                @Override
                public void onResponseReceivedSuccess(final InputStream inputStream) {
                    activityIndicator.hide();

                    // Kept in a field, and also read straight away to pick the success or failure
                    // branch.
                    refillResponse = new PrescriptionRefillResponse(inputStream, refillRequest, requestDate);

                    PHKTelemetryItems.TelemetryStoreInformation storeInformation = new PHKTelemetryItems.TelemetryStoreInformation();
                    storeInformation.identifier = telemetryStoreIdentifier;
                    storeInformation.name = telemetryStoreName;

                    // Status "0" is the only value treated as success; any other value, including
                    // "" after a parse failure, reports errorText.
                    if (refillResponse.status.equals("0")) {
                        PHKTelemetryItems.refillRxSubmissionSuccessfulPhase2(false, storeInformation);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DateFormat dateFormatter = SimpleDateFormat.getDateInstance(DateFormat.LONG);
                                DateFormat timeFormatter = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
                                // The success message gets the pickup time first and the date
                                // second, each formatted in the default locale.
                                DialogHelper.ShowMessageWindow(activity,
                                        getString(R.string.phk_refill_prescription_success_title),
                                        getString(R.string.phk_refill_prescription_success_message, timeFormatter.format(pickupTime), dateFormatter.format(pickupTime)),
                                        getString(R.string.phk_refill_prescription_success_button),
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // Closing both this screen and the lookup screen
                                                // ends the refill flow once the user acknowledges
                                                // success.
                                                PHKRefillPrescriptionSubmitActivity.this.finish();
                                                lookupActivity.finish();
                                            }
                                        });
                            }
                        });
                    } else {
                        PHKTelemetryItems.refillRxSubmissionFailurePhase2(false, refillResponse.errorText, storeInformation);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.ShowMessageWindow(activity,
                                        getString(R.string.phk_new_prescription_failure_title),
                                        getString(R.string.phk_new_prescription_failure_message),
                                        getString(R.string.phk_new_prescription_failure_button_cancel),
                                        null);
                            }
                        });
                    }
                }

                @Override
                public void onResponseReceivedError(final String error) {
                    activityIndicator.hide();

                    // Uses the store information built before sending, which the anonymous
                    // listener captures.
                    PHKTelemetryItems.refillRxSubmissionFailurePhase2(false, error, storeInformation);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.ShowMessageWindow(activity,
                                    getString(R.string.phk_new_prescription_failure_title),
                                    getString(R.string.phk_new_prescription_failure_message),
                                    getString(R.string.phk_new_prescription_failure_button_cancel),
                                    null,
                                    getString(R.string.phk_new_prescription_failure_button_retry),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Retry resends the same request object.
                                            submit(refillRequest, pickupTime);
                                        }
                                    });
                        }
                    });
                }
            });
        } else {
            final PHKRefillPrescriptionSubmitActivity activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.ShowMessageWindow(activity,
                            getString(R.string.phk_prescription_offline_title),
                            getString(R.string.phk_prescription_offline_message),
                            getString(R.string.phk_prescription_offline_button_cancel),
                            null,
                            getString(R.string.phk_prescription_offline_button_retry),
                            new Runnable() {
                                @Override
                                public void run() {
                                    submit(refillRequest, pickupTime);
                                }
                            });
                }
            });
        }
    }

    /**
     * Renders the refill details into a one-page PDF and writes a JSON file holding that PDF
     * base64-encoded in its "content" field. Returns the file, or null if writing throws.
     */
    File buildSubmissionJSON(String comment, String specialInstructions, Date pickupDate, String[] prescriptionNumbers) {
        PdfDocument.Page page;

        // Letter-size colour output at 300 dpi with no margins, so the layout can fill the whole
        // page.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("res1", "print", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        PdfDocument pdfDocument = new PrintedPdfDocument(this, attributes);

        // 612 by 792 points is 8.5 by 11 inches at 72 points per inch, matching the letter size
        // above. This is page number 1.
        page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(612, 792, 1).create());

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent; it is measured and laid out by hand to the page size below.
        View contentView = inflater.inflate(R.layout.phk_refill_prescription_print_layout, null);

        TextView submitDateView = (TextView)contentView.findViewById(R.id.phk_refill_prescription_print_submit_date_time);
        // Day/month/year with 24-hour time in the US locale, used for both the submission time and
        // the pickup time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        String formattedDate = sdf.format(new Date());

        submitDateView.setText(formattedDate);

        TextView refillPickupTimeView = (TextView)contentView.findViewById(R.id.phk_refill_pickup_time);
        refillPickupTimeView.setText(sdf.format(pickupDate));

        TextView phoneNumberView = (TextView)contentView.findViewById(R.id.phk_refill_prescription_print_phone);
        phoneNumberView.setText(phoneRow.value());

        TextView requestsView = (TextView)contentView.findViewById(R.id.phk_refill_prescription_print_comment);
        requestsView.setText(comment);

        TextView instructionsView = (TextView)contentView.findViewById(R.id.phk_refill_prescription_print_special_requests);
        instructionsView.setText(specialInstructions);

        TextView prescriptionNumbersView = (TextView)contentView.findViewById(R.id.phk_refill_prescription_numbers);
        prescriptionNumbersView.setText(FMSUtils.join(prescriptionNumbers, ", "));

        Canvas canvas = page.getCanvas();
        int pageWidth = canvas.getWidth();
        int pageHeight = canvas.getHeight();

        // Exact specs force the content view to fill the whole page canvas before it is drawn.
        int measureWidth = View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY);
        int measureHeight = View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.EXACTLY);

        contentView.measure(measureWidth, measureHeight);
        contentView.layout(0, 0, pageWidth, pageHeight);
        contentView.draw(canvas);
        pdfDocument.finishPage(page);

        try {
            // Always the same cache file name, and FileOutputStream truncates, so each build
            // replaces the previous submission.
            File submissionDataFile = new File(getCacheDir(), "submission.json");
            submissionDataFile.createNewFile();

            FileOutputStream outputStream = new FileOutputStream(submissionDataFile);

            JSONObject submissionJSON = new JSONObject();
            submissionJSON.put("storeNumber", lookupResponse.pharmacy.identifier);
            submissionJSON.put("banner", getString(R.string.phk_services_banner));
            submissionJSON.put("title", getString(R.string.phk_refill_prescription_pdf_title));
            submissionJSON.put("contentType", "application/pdf");
            submissionJSON.put("firstName", "N/A");
            submissionJSON.put("lastName", "");
            // The phone number comes from this screen's row; the name fields are fixed values.
            submissionJSON.put("phoneNumber", phoneRow.value());

            // Open the closing brace so the base64 PDF can be streamed in as the "content" value
            String submissionString = submissionJSON.toString();
            // Replaces the first "}" with the opening of a "content" string. Example: {"a":"x"}
            // becomes {"a":"x","content":". This only works while no earlier value contains a "}".
            submissionString = submissionString.replaceFirst("\\s*\\}\\s*", ",\"content\":\"");
            // Written with the platform default charset.
            outputStream.write(submissionString.getBytes());

            // NO_WRAP keeps the base64 on one line, with no newlines inside the JSON string.
            // NO_CLOSE lets closing this stream flush the final padding while leaving the file
            // stream open for the closing characters.
            Base64OutputStream base64OutputStream = new Base64OutputStream(outputStream, Base64.NO_WRAP | Base64.NO_CLOSE);
            pdfDocument.writeTo(base64OutputStream);
            pdfDocument.close();
            // Must be closed after writeTo and before the suffix, or the last base64 block would
            // be written after the closing quote.
            base64OutputStream.close();

            // Ends the content string and the object opened by the edited JSON prefix.
            outputStream.write("\"}".getBytes());
            outputStream.close();

            return submissionDataFile;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Posts the prepared JSON file. Retries send the same file again without rebuilding the PDF;
     * the file is deleted only on success acknowledgement or on cancel.
     */
    void submit(File prescriptionJSONFile, Date pickupDate) {
        String specialInstructions = specialInstructionsRow.value();
        if (specialInstructions == null) {
            specialInstructions = "";
        }

        PHKTelemetryItems.TelemetryStoreInformation storeInformation = new PHKTelemetryItems.TelemetryStoreInformation();
        storeInformation.identifier = telemetryStoreIdentifier;
        storeInformation.name = telemetryStoreName;

        // The telemetry flag reflects only this screen's special instructions; a note-only
        // submission logs false.
        PHKTelemetryItems.refillRxSubmittedPhase2(specialInstructions.length() != 0, storeInformation);

        String urlString = getString(R.string.phk_prescription_print_submission_url);
        String subscriptionKey = getString(R.string.phk_prescription_print_subscription_key);

        Request.Builder requestBuilder = new Request.Builder()
                .url(urlString)
                .header("Accept", "application/json")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json")
                .addHeader("Ocp-Apim-Subscription-Key", subscriptionKey)
                .post(RequestBody.create(RequestManager.JSON, prescriptionJSONFile));

        final Request request = requestBuilder.build();

        final PHKRefillPrescriptionSubmitActivity activity = this;

        boolean isOnline = OkhttpClientServerFactory.isOnline(this);
        if (isOnline) {
            final FMSActivityIndicator activityIndicator = new FMSActivityIndicator(activity, getString(R.string.phk_prescription_submit_title), getString(R.string.phk_prescription_submit_message));
            activityIndicator.show();
            OkhttpClientServerFactory serverFactory = new OkhttpClientServerFactory();
            serverFactory.sendRequest(request, new ResponseListener() {
                @Override
                public void onResponseReceivedSuccess(InputStream inputStream) {
                    String errorReason = "";
                    activityIndicator.hide();

                    String responseText = FMSUtils.stringFromInputStream(inputStream);

                    try {
                        JSONObject responseJSON = new JSONObject(responseText);
                        // Success is judged by a statusCode of 200 inside the JSON body. A body
                        // that is not JSON, or lacks the key, throws and leaves errorReason as "".
                        int status = responseJSON.getInt("statusCode");
                        if (status == 200) {
                            PHKTelemetryItems.TelemetryStoreInformation storeInformation = new PHKTelemetryItems.TelemetryStoreInformation();
                            storeInformation.identifier = telemetryStoreIdentifier;
                            storeInformation.name = telemetryStoreName;

                            String specialInstructions = specialInstructionsRow.value();
                            if (specialInstructions == null) {
                                specialInstructions = "";
                            }

                            PHKTelemetryItems.refillRxSubmissionSuccessfulPhase2(specialInstructions.length() != 0, storeInformation);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DateFormat dateFormatter = SimpleDateFormat.getDateInstance(DateFormat.LONG);
                                    DateFormat timeFormatter = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
                                    DialogHelper.ShowMessageWindow(activity,
                                            getString(R.string.phk_refill_prescription_success_title),
                                            getString(R.string.phk_refill_prescription_success_message, timeFormatter.format(pickupDate), dateFormatter.format(pickupDate)),
                                            getString(R.string.phk_refill_prescription_success_button),
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The file is removed only after the user dismisses
                                                    // the success dialog.
                                                    prescriptionJSONFile.delete();
                                                    finish();
                                                    lookupActivity.finish();
                                                }
                                            });
                                }
                            });
                            return;
                        }
                        // Any other status passes the server's statusReason on as the error text.
                        errorReason = responseJSON.getString("statusReason");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Both non-200 replies and unreadable bodies end up in the same error handling
                    // as transport failures.
                    onResponseReceivedError(errorReason);
                }

                @Override
                public void onResponseReceivedError(final String error) {
                    PHKTelemetryItems.TelemetryStoreInformation storeInformation = new PHKTelemetryItems.TelemetryStoreInformation();
                    storeInformation.identifier = telemetryStoreIdentifier;
                    storeInformation.name = telemetryStoreName;

                    String specialInstructions = specialInstructionsRow.value();
                    if (specialInstructions == null) {
                        specialInstructions = "";
                    }

                    PHKTelemetryItems.refillRxSubmissionFailurePhase2(specialInstructions.length() != 0, error, storeInformation);

                    activityIndicator.hide();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.ShowMessageWindow(activity,
                                    getString(R.string.phk_new_prescription_failure_title),
                                    getString(R.string.phk_new_prescription_failure_message),
                                    getString(R.string.phk_new_prescription_failure_button_cancel),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Cancel discards the file; retry keeps it and resends
                                            // it.
                                            prescriptionJSONFile.delete();
                                        }
                                    },
                                    getString(R.string.phk_new_prescription_failure_button_retry),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            submit(prescriptionJSONFile, pickupDate);
                                        }
                                    });
                        }
                    });
                }
            });
        }
        else {
            // Offline: as with the error dialog, cancel deletes the file and retry re-runs this
            // method, which checks connectivity again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.ShowMessageWindow(activity,
                            getString(R.string.phk_prescription_offline_title),
                            getString(R.string.phk_prescription_offline_message),
                            getString(R.string.phk_prescription_offline_button_cancel),
                            new Runnable() {
                                @Override
                                public void run() {
                                    prescriptionJSONFile.delete();
                                }
                            },
                            getString(R.string.phk_prescription_offline_button_retry),
                            new Runnable() {
                                @Override
                                public void run() {
                                    submit(prescriptionJSONFile, pickupDate);
                                }
                            });
                }
            });
        }
    }

    @Override
    void updateValidity() {
        boolean isValid = phoneRow.valid && pickupTimeRow.valid;
        Button button = (Button)findViewById(R.id.submitButton);
        if (isValid) {
            button.setText(R.string.phk_refill_prescription_confirm_button_valid);
            button.setBackgroundColor(getResources().getColor(R.color.fmsTintColor));
        }
        else {
            button.setText(R.string.phk_refill_prescription_submit_button_invalid);
            button.setBackgroundColor(getResources().getColor(R.color.phk_prescription_submit_button_invalid));
        }
        button.setEnabled(isValid);
    }
}
