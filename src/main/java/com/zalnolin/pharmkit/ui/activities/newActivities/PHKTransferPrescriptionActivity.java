/*
 * Collects a patient's name, phone, date of birth, voicemail consent and destination pharmacy for
 * a prescription transfer. It draws those values onto a single letter-size PDF page,
 * Base64-encodes it and posts it as JSON to a submission URL held in string resources. The form
 * rows feed updateValidity, which enables the submit button and fires one-time telemetry as each
 * field first becomes valid. Tapping submit saves the entered details as a profile, writes the
 * encoded PDF to a file in app storage, reads it back, deletes it and passes the JSON to submit,
 * so the PDF must be built before that read. The profile and pharmacy pickers report back through
 * onActivityResult into the same rows, and prescriptionWasSubmitted, set on a 200 status, decides
 * whether onDestroy logs the transfer as abandoned.
 */
package com.zalnolin.pharmkit.ui.activities.newActivities;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.support.annotation.Nullable;
import android.util.Base64OutputStream;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.pharmkit.PHKTelemetryItems;
import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.bll.DialogHelper;
import com.zalnolin.pharmkit.model.PHKPharmacyMapping;
import com.zalnolin.pharmkit.model.PHKProfile;
import com.zalnolin.pharmkit.model.PHKProfileManager;
import com.zalnolin.pharmkit.model.PHKStoreSearchResult;
import com.zalnolin.pharmkit.network.RequestManager;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class PHKTransferPrescriptionActivity extends PHKPrescriptionActivity {
    /**
     * Temporary file in getFilesDir() that buildBase64PDF writes and the submit click handler
     * reads and then deletes.
     */
    private static final String kBase64Filename = "transfer.pdf.base64";

    private PHKPrescriptionStringRow firstNameRow;
    private PHKPrescriptionStringRow lastNameRow;
    private PHKPrescriptionPhoneNumberRow phoneRow;
    private PHKPrescriptionDateRow dateOfBirthRow;
    private PHKPrescriptionSwitchRow agreementRow;
    private PHKPrescriptionPharmacyRow transferToRow;

    /**
     * Set only when the server's body reports statusCode 200; onDestroy reads it to decide whether
     * to log abandonment.
     */
    private boolean prescriptionWasSubmitted = false;
    /**
     * These five flags make each field's telemetry event fire at most once per activity instance,
     * although updateValidity runs many times.
     */
    private boolean firstNameEntered = false;
    private boolean lastNameEntered = false;
    private boolean partialPhoneNumberEntered = false;
    private boolean phoneNumberEntered = false;
    private boolean dobEntered =  false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // data is dereferenced with no null check in both branches below, so each picker is
        // expected to return an Intent along with RESULT_OK.
        if (resultCode == RESULT_OK) {
            if (requestCode == PHK_PRESCRIPTION_ACTIVITY_RESULT_SELECT_PROFILE) {
                // The -1 default makes a missing extra fail the >= 0 check, so the rows are left
                // untouched.
                int profileIndex = data.getIntExtra("profileIndex", -1);
                if (profileIndex >= 0) {
                    // Overwrites all four personal fields from the stored profile; the consent
                    // switch and the pharmacy row keep their current state.
                    PHKProfile p = PHKProfileManager.Companion.getInstance().profileAtIndex(profileIndex);
                    firstNameRow.setValue(p.getFirstName());
                    lastNameRow.setValue(p.getLastName());
                    dateOfBirthRow.setValue(p.getDob());
                    phoneRow.setValue(p.getPhone());
                    PHKTelemetryItems.transferRxProfileSelected();
                }
            }
            if (requestCode == PHK_PRESCRIPTION_ACTIVITY_RESULT_SELECT_PHARMACY) {
                // storeId is assigned before the null check, so a result with no storeId clears
                // the id while the row's text and validity stay as they were.
                transferToRow.storeId = data.getStringExtra("storeId");
                if (transferToRow.storeId != null) {
                    // An id with no matching search result blanks the row and marks it invalid,
                    // which keeps submit disabled.
                    PHKStoreSearchResult search = PHKStoreSearchResult.Companion.storeSearchResultWithId(transferToRow.storeId);
                    if (search != null) {
                        transferToRow.storeTextView.setText(search.getName());
                        transferToRow.addressTextView.setText(search.getAddress());
                        transferToRow.setValid(true);

                        PHKTelemetryItems.TelemetryStoreInformation store = new PHKTelemetryItems.TelemetryStoreInformation();
                        store.identifier = String.valueOf(transferToRow.storeId);
                        store.name = transferToRow.storeTextView.getText().toString();
                        PHKTelemetryItems.transferRxStoreSelected(store);
                    } else {
                        transferToRow.storeTextView.setText("");
                        transferToRow.addressTextView.setText("");
                        transferToRow.setValid(false);
                    }
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Only a cancelled profile picker is logged; a cancelled pharmacy picker changes
            // nothing.
            if (requestCode == PHK_PRESCRIPTION_ACTIVITY_RESULT_SELECT_PROFILE) {
                PHKTelemetryItems.transferRxProfilePageCancelled();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phk_transfer_prescription_layout);

        // Each row wraps one included view of the layout; submit, buildBase64PDF and
        // updateValidity all read their values and valid flags later.
        firstNameRow = new PHKPrescriptionStringRow(this, findViewById(R.id.phk_form_row_first_name));
        lastNameRow = new PHKPrescriptionStringRow(this, findViewById(R.id.phk_form_row_last_name));
        phoneRow = new PHKPrescriptionPhoneNumberRow(this, findViewById(R.id.phk_form_row_phone));
        dateOfBirthRow = new PHKPrescriptionDateRow(this, findViewById(R.id.phk_form_row_date_of_birth));
        agreementRow = new PHKPrescriptionSwitchRow(this, findViewById(R.id.phk_form_agreement));
        transferToRow = new PHKPrescriptionPharmacyRow(this, findViewById(R.id.phk_form_row_transfer_to),
                () -> PHKTelemetryItems.transferRxStoreLocatorOpened());
        transferToRow.locationsMode = "transfer";

        // Show Profiles button
        ImageView profilesButton = firstNameRow.view.findViewById(R.id.profilesButton);
        // The profile shortcut is shown only when at least one saved profile exists; the chosen
        // profile arrives in onActivityResult.
        if (PHKProfileManager.Companion.getInstance().getProfileCount() != 0) {
            profilesButton.setVisibility(View.VISIBLE);
            profilesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PHKTelemetryItems.transferRxProfilePageOpened();
                    Intent intent = new Intent(PHKTransferPrescriptionActivity.this, PHKProfilesActivity.class);
                    startActivityForResult(intent, PHK_PRESCRIPTION_ACTIVITY_RESULT_SELECT_PROFILE);
                }
            });
        } else {
            profilesButton.setVisibility(View.GONE);
        }

        // Kept so the anonymous listener below can reach string resources through the activity.
        final PHKTransferPrescriptionActivity activity = this;
        Button submit = findViewById(R.id.submitButton);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every submit tap saves the entered values as a profile before anything is sent,
                // even if the request later fails.
                PHKProfile profile = new PHKProfile(firstNameRow.value(), lastNameRow.value(), dateOfBirthRow.value(), phoneRow.value());
                PHKProfileManager.Companion.getInstance().addProfile(profile);
                // Must run before the file is read below, since it is what writes kBase64Filename.
                buildBase64PDF();
                JSONObject json = new JSONObject();
                // Any exception while reading the file or building the JSON is caught and ignored,
                // so nothing is sent and no message appears.
                try {
                    File file = new File(getFilesDir(), kBase64Filename);
                    String base64 = FMSFile.stringFromFile(file);
                    // Deleted straight after reading; retries reuse the json object, not the file.
                    file.delete();

                    json.put("content", base64);
                    // The form holds a store id; the server receives the pharmacy id mapped from
                    // it.
                    json.put("storeNumber", PHKPharmacyMapping.pharmacyIdForStoreId(transferToRow.storeId));
                    json.put("banner", activity.getString(R.string.phk_services_banner));
                    json.put("title", activity.getString(R.string.phk_transfer_prescription_pdf_title));
                    json.put("firstName", profile.getFirstName());
                    json.put("lastName", profile.getLastName());
                    json.put("phoneNumber", profile.getPhone());
                    json.put("contentType", "application/pdf");

                    submit(json);
                } catch(Exception e) { }
            }
        });

        // Runtime permissions apply only from API 23, so older devices skip the request.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkMultiplePermissions(REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS, this);
        }

        showTitleBar();
        setTitle(R.string.phk_transfer_prescription_screen_title);

        PHKTelemetryItems.transferRxInitiated();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!prescriptionWasSubmitted) {
            PHKTelemetryItems.transferRxAbandoned();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop also runs when a picker activity covers this screen, so this event fires on each
        // such visit, not only when the user leaves.
        PHKTelemetryItems.transferRxScreenExited();
    }

    /**
     * Logs the tap, builds a JSON POST with accept headers and the subscription key from
     * resources, then either sends it behind a progress indicator or shows an offline dialog. Both
     * retry buttons call submit again with the same json, so each retry logs another tap and
     * builds a fresh request.
     */
    void submit(final JSONObject json) {
        PHKTelemetryItems.TelemetryStoreInformation store = new PHKTelemetryItems.TelemetryStoreInformation();
        store.identifier = String.valueOf(transferToRow.storeId);
        store.name = transferToRow.storeTextView.getText().toString();
        PHKTelemetryItems.transferRxSubmitButtonTapped(store);

        String submissionUrl = this.getString(R.string.phk_prescription_print_submission_url);
        String subscriptionKey = this.getString(R.string.phk_prescription_print_subscription_key);

        final Request request = new Request.Builder().url(submissionUrl)
                .header("Accept", "application/json")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json")
                .addHeader("Ocp-Apim-Subscription-Key", subscriptionKey)
                .post(RequestBody.create(RequestManager.JSON, json.toString()))
                .build();

        // Checked before sending; when offline no request is made and the user gets a retry dialog
        // instead.
        if (OkhttpClientServerFactory.isOnline(this)) {
            final FMSActivityIndicator activityIndicator = new FMSActivityIndicator(this,
                    getString(R.string.phk_prescription_submit_title),
                    getString(R.string.phk_prescription_submit_message));
            activityIndicator.show();

            OkhttpClientServerFactory client = new OkhttpClientServerFactory();
            client.sendRequest(request, new ResponseListener() {
                @Override
                public void onResponseReceivedSuccess(InputStream response) {
                    activityIndicator.hide();
                    String responseString = FMSUtils.stringFromInputStream(response);
                    // Stays empty when the body is not JSON or lacks the expected fields;
                    // handleError then shows the generic failure message.
                    String errorMessage = "";
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        // Success is decided by the statusCode field in the body, not by reaching
                        // this callback: a body of {"statusCode":500,"statusReason":"X"} lands
                        // here yet shows "X" in the failure dialog.
                        int statusCode = jsonObject.getInt("statusCode");
                        if (statusCode == 200) {
                            PHKTelemetryItems.TelemetryStoreInformation store = new PHKTelemetryItems.TelemetryStoreInformation();
                            store.identifier = String.valueOf(transferToRow.storeId);
                            store.name = transferToRow.storeTextView.getText().toString();
                            PHKTelemetryItems.transferRxSubmissionSuccessful(store);

                            prescriptionWasSubmitted = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.ShowMessageWindow(PHKTransferPrescriptionActivity.this,
                                            getString(R.string.phk_transfer_prescription_success_title),
                                            getString(R.string.phk_transfer_prescription_success_message),
                                            getString(R.string.phk_transfer_prescription_success_button),
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Closes the form only after the user dismisses the
                                                    // success dialog.
                                                    PHKTransferPrescriptionActivity.this.finish();
                                                    PHKTelemetryItems.transferRxSuccessfulSubmitResponse();
                                                }
                                            });
                                }
                            });
                            // Skips the shared handleError call below, which is reached on a
                            // non-200 status or on any parsing error.
                            return;
                        } else {
                            errorMessage = jsonObject.getString("statusReason");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Passed true because a response did arrive; transport errors come through the
                    // other callback with false.
                    handleError(errorMessage, true);
                }

                @Override
                public void onResponseReceivedError(String error) {
                    handleError(error, false);
                }

                // Sends the failure to telemetry, hides the indicator and offers a retry.
                // wasResponseError true calls transferRxFailedSubmitRequest and false calls
                // transferRxFailedSubmitResponse.
                private void handleError(final String error, boolean wasResponseError) {

                    PHKTelemetryItems.TelemetryStoreInformation store = new PHKTelemetryItems.TelemetryStoreInformation();
                    store.identifier = String.valueOf(transferToRow.storeId);
                    store.name = transferToRow.storeTextView.getText().toString();

                    if (wasResponseError) {
                        PHKTelemetryItems.transferRxFailedSubmitRequest(error, store);
                    } else {
                        PHKTelemetryItems.transferRxFailedSubmitResponse(error, store);
                    }

                    // On the body-error path the indicator was already hidden at the start of the
                    // success callback; this call covers transport errors.
                    activityIndicator.hide();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty error falls back to the generic message; Cancel has no
                            // action and only closes the dialog, while Retry resubmits the same
                            // json.
                            DialogHelper.ShowMessageWindow(PHKTransferPrescriptionActivity.this,
                                    getString(R.string.phk_transfer_prescription_failure_title),
                                    error.isEmpty() ? getString(R.string.phk_transfer_prescription_failure_message) : error,
                                    getString(R.string.phk_transfer_prescription_failure_button_cancel),
                                    null,
                                    getString(R.string.phk_transfer_prescription_failure_button_retry),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            submit(json);
                                        }
                                    });
                        }
                    });
                }
            });
        } else {
            // Same cancel/retry dialog as a failed request, but with offline wording.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PHKTransferPrescriptionActivity activity = PHKTransferPrescriptionActivity.this;
                    DialogHelper.ShowMessageWindow(activity,
                            activity.getString(R.string.phk_prescription_offline_title),
                            getString(R.string.phk_prescription_offline_message),
                            getString(R.string.phk_prescription_offline_button_cancel),
                            null,
                            getString(R.string.phk_prescription_offline_button_retry),
                            new Runnable() {
                                @Override
                                public void run() {
                                    submit(json);
                                }
                            });
                }
            });
        }
    }

    /**
     * Inflates a print layout, fills it from the form rows, draws it onto one PDF page and streams
     * the PDF through a Base64 encoder into kBase64Filename.
     */
    void buildBase64PDF() {
        PrintAttributes printAttributes = new PrintAttributes
                .Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("res1", "print", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        PrintedPdfDocument document = new PrintedPdfDocument(this, printAttributes);
        // 612 by 792 points is 8.5 by 11 inches at 72 points per inch, which matches the NA_LETTER
        // media size set above.
        PdfDocument.Page page = document.startPage(
                new PdfDocument.PageInfo.Builder(612, 792, 1).create());

        View view = LayoutInflater.from(this).inflate(R.layout.phk_transfer_prescription_print_layout, null);
        ((TextView) view.findViewById(R.id.phk_new_prescription_print_name)).setText(
                firstNameRow.value() + " " + lastNameRow.value());

        ((TextView) view.findViewById(R.id.phk_new_prescription_print_submit_date_time)).setText(
                new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date()));

        ((TextView) view.findViewById(R.id.phk_new_prescription_print_dob)).setText(
                new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(dateOfBirthRow.datePickerView.date()));

        ((TextView) view.findViewById(R.id.phk_new_prescription_print_phone)).setText(phoneRow.value());

        ((TextView) view.findViewById(R.id.phk_new_prescription_print_footer)).setText(
                getString(R.string.phk_new_prescription_print_footer, 1, 1));

        TextView leaveLabel = (TextView)view.findViewById(R.id.phk_transfer_prescription_leave_voicemail);
        // The consent switch is printed as a plain Yes or No.
        if (agreementRow.value()) {
            leaveLabel.setText("Yes");
        } else {
            leaveLabel.setText("No");
        }

        // Lay the view out at the page size before drawing it
        final Canvas canvas = page.getCanvas();
        int viewWidth = canvas.getWidth();
        int viewHeight = canvas.getHeight();
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY);
        // The inflated view has no parent, so without EXACTLY specs for measure and layout it
        // would have no size and draw nothing; here it fills the whole 612x792 canvas.
        view.measure(widthMeasureSpec, heightMeasureSpec);
        view.layout(0, 0, viewWidth, viewHeight);
        view.draw(canvas); // Render the view to the PDF

        document.finishPage(page);
        try {
            File file = new File(this.getFilesDir(), kBase64Filename);
            FileOutputStream outputStream = new FileOutputStream(file);
            // The DEFAULT flag inserts line breaks into the encoded text, and the string is sent
            // in the content field with those breaks.
            Base64OutputStream base64Filter = new Base64OutputStream(outputStream, android.util.Base64.DEFAULT);
            try {
                document.writeTo(base64Filter);
            } finally {
                // Closing the Base64 stream first flushes its final partial group and padding
                // before the file stream closes.
                base64Filter.close();
                outputStream.close();
            }
        } catch (Exception e) { }
        // Runs after the try whether the write succeeded or not, releasing the document.
        document.close();
    }

    @Override
    void updateValidity() {
        // The consent row is left out, so the switch position never blocks submission.
        boolean valid = firstNameRow.valid &&
                        lastNameRow.valid &&
                        phoneRow.valid &&
                        dateOfBirthRow.valid &&
                        transferToRow.valid;

        if (firstNameRow.valid && !firstNameEntered) {
            firstNameEntered = true;
            PHKTelemetryItems.transferRxFirstNameEntered();
        }

        if (lastNameRow.valid && !lastNameEntered) {
            lastNameEntered = true;
            PHKTelemetryItems.transferRxLastNameEntered();
        }

        // Counts the phone as partly entered when the row has a value that does not yet pass
        // validation; fires once.
        if (phoneRow.value() != null && !phoneRow.valid && !partialPhoneNumberEntered) {
            partialPhoneNumberEntered = true;
            PHKTelemetryItems.transferRxPartialPhoneNumbedEntered();
        }

        if (phoneRow.valid && !phoneNumberEntered) {
            phoneNumberEntered = true;
            PHKTelemetryItems.transferRxValidPhoneNumberEntered();
        }

        if (dateOfBirthRow.valid && !dobEntered) {
            dobEntered = true;
            PHKTelemetryItems.transferRxDobEntered();
        }

        // The button's label, background colour and enabled state all follow the same valid flag,
        // so a disabled button always shows the invalid styling.
        Button submit = findViewById(R.id.submitButton);
        if (valid) {
            submit.setText(R.string.phk_transfer_prescription_submit_button_valid);
            submit.setBackgroundColor(getResources().getColor(R.color.fmsTintColor));
        } else {
            submit.setText(R.string.phk_transfer_prescription_submit_button_invalid);
            submit.setBackgroundColor(getResources().getColor(R.color.phk_transfer_prescription_submit_button_invalid));
        }
        submit.setEnabled(valid);
    }
}
