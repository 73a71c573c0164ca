/*
 * Runs a prescription-submission screen. Form rows collect the patient's name, phone, date of
 * birth, pharmacy, notes, a first-prescription switch and a growing list of prescription photos.
 * Photos arrive through onActivityResult, from the camera or from a picked image, and the inner
 * details row decodes, scales and shows them, then adds a new empty slot at the end for the next
 * photo. updateValidity enables the submit button only when the required rows are valid.
 * Submitting passes two dialogs; buildSubmissionJSON then draws one letter-size PDF page per photo
 * and streams it Base64-encoded into a cached JSON file, which submit posts, offering retry or
 * delete on failure.
 */
package com.zalnolin.pharmkit.ui.activities.newActivities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.pdf.PrintedPdfDocument
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.util.Base64
import android.util.Base64OutputStream
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalnolin.fmslib.FMSApplication
import com.zalnolin.fmslib.FMSUtils
import com.zalnolin.fmslib.net.OkhttpClientServerFactory
import com.zalnolin.fmslib.net.ResponseListener
import com.zalnolin.fmslib.ui.FMSActivityIndicator
import com.zalnolin.pharmkit.PHKTelemetryItems
import com.zalnolin.pharmkit.R
import com.zalnolin.pharmkit.bll.DialogHelper
import com.zalnolin.pharmkit.model.PHKPharmacyMapping
import com.zalnolin.pharmkit.model.PHKProfile
import com.zalnolin.pharmkit.model.PHKProfileManager
import com.zalnolin.pharmkit.model.PHKStoreSearchResult
import com.zalnolin.pharmkit.network.RequestManager
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Telemetry events mark each stage of the form, and some are fired at most once per instance
 * through the flags below.
 */
class PHKNewPrescriptionActivity : PHKPrescriptionActivity() {

    /**
     * Each row wraps one included layout and is assigned in onCreate; every later use
     * force-unwraps these, so no method here may run before onCreate has built them.
     */
    private var phoneRow: PHKPrescriptionPhoneNumberRow? = null
    private var firstNameRow: PHKPrescriptionStringRow? = null
    private var lastNameRow: PHKPrescriptionStringRow? = null
    private var dateOfBirthRow: PHKPrescriptionDateRow? = null
    private var pharmacyRow: PHKPrescriptionPharmacyRow? = null
    private var notesRow: PHKPrescriptionStringRow? = null
    private var prescriptionDetailsRow: PHKNewPrescriptionDetailsRow? = null
    private var firstPrescriptionRow: PHKPrescriptionSwitchRow? = null

    /**
     * One-shot telemetry flags: each turns true the first time updateValidity sees its condition,
     * so its event fires at most once per activity instance.
     */
    private var firstNameEntered: Boolean = false
    private var lastNameEntered: Boolean = false
    private var phoneNumberEntered: Boolean = false
    private var partialPhoneNumberEntered: Boolean = false
    private var dobEntered: Boolean = false
    private var notesEntered = false
    /**
     * Set only when the user acknowledges the success dialog; onDestroy reads it to decide whether
     * the session counts as abandoned.
     */
    private var prescriptionWasSubmitted = false

    /**
     * Dispatches results by request code; only RESULT_OK and RESULT_CANCELED lead to any action,
     * and any other result code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // 1: camera photo, 3: picked image, 4: profile, 5: pharmacy
            if (requestCode == PHK_PRESCRIPTION_ACTIVITY_RESULT_IMAGE_CAPTURE_PRESCRIPTION) {
                // The camera app wrote the picture straight into the last slot's file through
                // EXTRA_OUTPUT, so addPhoto only has to decode that file.
                prescriptionDetailsRow!!.addPhoto()

            } else if (requestCode == PHK_PRESCRIPTION_ACTIVITY_RESULT_IMAGE_CAPTURE_PHARMACY_CAMERA_ROLL) {
                var added = false
                var inputStream: InputStream? = null
                var out: FileOutputStream? = null
                try {
                    val imageUri = data?.data

                    // imageCount is detailRowKeys.size - 1, which is the index of the trailing
                    // empty slot; e.g. after two photos there are three keys and i is 2, so the
                    // picked image fills the empty row's temp file.
                    val i = if (prescriptionDetailsRow != null) prescriptionDetailsRow!!.imageCount else 0
                    val imageDetailsKey = prescriptionDetailsRow!!.detailRowKeys[i]
                    val imageDetails = prescriptionDetailsRow!!.details.get(imageDetailsKey)
                    val file = imageDetails?.file
                    if (imageDetails != null && file != null) {
                        if (!file.exists()) {
                            file.createNewFile()
                        }

                        // Copies the picked image's bytes from its content URI into the slot's own
                        // file, so addPhoto can decode it by path just like a camera shot.
                        inputStream = contentResolver.openInputStream(imageUri!!)
                        out = FileOutputStream(file)

                        // Bytes move in 2048-byte chunks; read returns -1 at end of stream, and
                        // each write uses only the count actually read.
                        val buffer = ByteArray(2048)
                        var len = if (inputStream != null) inputStream!!.read(buffer) else -1
                        while (len != -1) {
                            out.write(buffer, 0, len)
                            len = if (inputStream != null) inputStream!!.read(buffer) else -1
                        }
                    }
                    inputStream?.close()
                    out?.close()
                    // Reached only when no exception was thrown; if the copy fails, added stays
                    // false and no photo is shown for the slot.
                    added = true
                } catch (e: Exception) {
                    try {
                        inputStream?.close()
                        out?.close()
                    } catch (e1: Exception) {
                    }

                } finally {
                    // Close errors are swallowed so that cleanup cannot mask the result of the
                    // copy.
                    try {
                        inputStream?.close()
                        out?.close()
                    } catch (e1: Exception) {
                    }

                }

                if (added) {
                    prescriptionDetailsRow!!.addPhoto()
                }

            } else if (requestCode == PHK_PRESCRIPTION_ACTIVITY_RESULT_SELECT_PROFILE) {
                // The profile list returns the chosen position as "profileIndex"; the -1 default
                // means nothing was chosen, and the form is left unchanged.
                val profileIndex = data?.getIntExtra("profileIndex", -1) ?: -1
                if (profileIndex >= 0) {
                    // Fills name, date of birth and phone from the stored profile, the same kind
                    // of record buildSubmissionJSON saves on each submission.
                    val profile = PHKProfileManager.instance.profileAtIndex(profileIndex)!!

                    firstNameRow!!.setValue(profile.firstName)
                    lastNameRow!!.setValue(profile.lastName)
                    dateOfBirthRow!!.setValue(profile.dob)
                    phoneRow!!.setValue(profile.phone)

                    PHKTelemetryItems.newRxProfileSelected()
                }
            } else if (requestCode == PHK_PRESCRIPTION_ACTIVITY_RESULT_SELECT_PHARMACY) {
                // The store locator returns "storeId"; a missing extra sets it to null and nothing
                // else changes.
                pharmacyRow!!.storeId = data?.getStringExtra("storeId")
                if (pharmacyRow!!.storeId != null) {
                    // Only an id that resolves to a known search result marks the pharmacy row
                    // valid; an unknown id clears the name and address and makes the row invalid,
                    // which disables submit.
                    val storeSearchResult = PHKStoreSearchResult.storeSearchResultWithId(pharmacyRow!!.storeId!!)
                    if (storeSearchResult != null) {
                        pharmacyRow!!.storeTextView.text = storeSearchResult.name
                        pharmacyRow!!.addressTextView.text = storeSearchResult.address
                        pharmacyRow!!.setValid(true)

                        val storeInfo = PHKTelemetryItems.TelemetryStoreInformation()
                        // On a null storeId, toString() on the nullable receiver gives the text
                        // "null" rather than throwing.
                        storeInfo.identifier = pharmacyRow?.storeId.toString()
                        storeInfo.name = pharmacyRow?.storeTextView?.text as String?

                        PHKTelemetryItems.newRxStoreSelected(storeInfo)
                    } else {
                        pharmacyRow!!.storeTextView.text = ""
                        pharmacyRow!!.addressTextView.text = ""
                        pharmacyRow!!.setValid(false)
                    }

                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Among cancellations, only the profile page is reported to telemetry.
            if (requestCode == PHK_PRESCRIPTION_ACTIVITY_RESULT_SELECT_PROFILE) {
                PHKTelemetryItems.newRxProfilePageCancelled()
            }
        }
    }

    /**
     * Builds the row helpers, wires the profiles and submit buttons, asks for permissions and logs
     * that a new request began.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.phk_new_prescription_layout)

        val activity = this

        firstNameRow = PHKPrescriptionStringRow(activity, findViewById(R.id.phk_form_row_first_name))
        lastNameRow = PHKPrescriptionStringRow(activity, findViewById(R.id.phk_form_row_last_name))
        phoneRow = PHKPrescriptionPhoneNumberRow(activity, findViewById(R.id.phk_form_row_phone))
        dateOfBirthRow = PHKPrescriptionDateRow(activity, findViewById(R.id.phk_form_row_date_of_birth))
        // The Runnable is handed to the pharmacy row as the callback that logs the
        // store-locator-opened event.
        pharmacyRow = PHKPrescriptionPharmacyRow(activity, findViewById(R.id.phk_form_row_pharmacy), Runnable { PHKTelemetryItems.newRxStoreLocatorOpened() })
        notesRow = PHKPrescriptionStringRow(activity, findViewById(R.id.phk_form_row_notes))
        firstPrescriptionRow = PHKPrescriptionSwitchRow(activity, findViewById(R.id.phk_form_first_prescription))
        prescriptionDetailsRow = PHKNewPrescriptionDetailsRow(activity, findViewById(R.id.phk_form_prescription_details))

        // The profiles button sits inside the first-name row's view and is shown only when at
        // least one profile has been saved.
        val profilesButton = firstNameRow!!.view.findViewById<ImageView>(R.id.profilesButton)
        if (PHKProfileManager.instance.getProfileCount() != 0) {
            profilesButton.visibility = View.VISIBLE
            profilesButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    PHKTelemetryItems.newRxProfilePageOpened()

                    val intent = Intent(this@PHKNewPrescriptionActivity, PHKProfilesActivity::class.java)
                    // The chosen profile comes back to onActivityResult under
                    // PHK_PRESCRIPTION_ACTIVITY_RESULT_SELECT_PROFILE.
                    this@PHKNewPrescriptionActivity.startActivityForResult(intent, PHK_PRESCRIPTION_ACTIVITY_RESULT_SELECT_PROFILE)
                }
            })
        } else {
            profilesButton.visibility = View.GONE
        }

        val submitButton = findViewById<Button>(R.id.submitButton)
        submitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // The first dialog's text depends on the switch: the "will contact" message for a
                // first prescription, the "may contact" message otherwise.
                var alertMessage = R.string.phk_new_prescription_alert_mayContact_message
                if (firstPrescriptionRow!!.value()) {
                    alertMessage = R.string.phk_new_prescription_alert_willContact_message
                }
                // Two dialogs in sequence: a notice, then a confirmation naming the chosen store;
                // only the second dialog's submit button builds the file and posts it.
                DialogHelper.ShowMessageWindow(this@PHKNewPrescriptionActivity, getString(R.string.phk_new_prescription_alert_willContact_title),
                        getString(alertMessage),
                        getString(R.string.phk_new_prescription_alert_willContact_button), Runnable {
                    DialogHelper.ShowMessageWindow(this@PHKNewPrescriptionActivity, getString(R.string.phk_confirm_new_prescription_title),
                            getString(R.string.phk_confirm_new_prescription_message, pharmacyRow!!.storeTextView.text.toString()), getString(R.string.phk_confirm_new_prescription_button_cancel), null,
                            getString(R.string.phk_confirm_new_prescription_button_submit), Runnable {
                        // A null result means building or writing the file threw; this is logged
                        // as a failed request and an error dialog is shown without any network
                        // call.
                        val json = buildSubmissionJSON()
                        if (json != null) {
                            this@PHKNewPrescriptionActivity.submit(json)
                        } else {
                            val storeInfo = PHKTelemetryItems.TelemetryStoreInformation().apply {
                                identifier = pharmacyRow?.storeId.toString()
                                name = pharmacyRow?.storeTextView?.text as String?
                            }
                            PHKTelemetryItems.newRxFailedSubmitRequest(notesRow?.value()?.isNotEmpty() ?: false, firstPrescriptionRow?.value(), "Error creating submission JSON", storeInfo)
                            runOnUiThread {
                                DialogHelper.ShowMessageWindow(this@PHKNewPrescriptionActivity,
                                        getString(R.string.phk_new_prescription_submit_error_title),
                                        getString(R.string.phk_new_prescription_submit_error_message),
                                        getString(R.string.phk_new_prescription_submit_error_button), null)
                            }
                        }
                    }
                    )
                })
            }
        })

        // Runtime permissions are requested only from API 23 (M) on, where they exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkMultiplePermissions(REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS, activity)
        }

        showTitleBar()
        setTitle(R.string.phk_new_prescription_screen_title)

        PHKTelemetryItems.newRxInitiated()
    }

    /**
     * Reports abandonment unless the success dialog was acknowledged; finish() only schedules
     * destruction, so the flag set right after it is already true when this runs.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (!this.prescriptionWasSubmitted) {
            PHKTelemetryItems.newRxAbandoned()
        }
    }

    /**
     * Posts the given JSON file as the request body; json must be non-null, and the same file is
     * reused by each retry until success or cancel deletes it.
     */
    internal fun submit(json: File?) {
        val storeInfo = PHKTelemetryItems.TelemetryStoreInformation().apply {
            identifier = pharmacyRow?.storeId.toString()
            name = pharmacyRow?.storeTextView?.text as String?
        }
        PHKTelemetryItems.newRxSubmitButtonTapped(notesRow?.value()?.isNotEmpty() ?: false, firstPrescriptionRow?.value(), storeInfo)

        // The URL and the subscription key both come from string resources; the key travels in the
        // Ocp-Apim-Subscription-Key header.
        val url = getString(R.string.phk_prescription_print_submission_url)
        val subscriptionKey = getString(R.string.phk_prescription_print_subscription_key)

        val request = Request.Builder().url(url)
                .header("Accept", "application/json")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json")
                .addHeader("Ocp-Apim-Subscription-Key", subscriptionKey)
                .post(RequestBody.create(RequestManager.JSON, json!!)).build()

        // Without a connection no request is made; the offline dialog offers the same delete and
        // retry choices as a failure does.
        if (OkhttpClientServerFactory.isOnline(this)) {
            val indicator = FMSActivityIndicator(this,
                    getString(R.string.phk_prescription_submit_title),
                    getString(R.string.phk_prescription_submit_message))
            indicator.show()
            OkhttpClientServerFactory().sendRequest(request, object : ResponseListener {
                // A delivered response is not yet success: the body's own statusCode field
                // decides, and any value other than 200 takes statusReason as the error text.
                override fun onResponseReceivedSuccess(inputStream: InputStream) {
                    indicator.hide()
                    val jsonStr = FMSUtils.stringFromInputStream(inputStream)
                    var reason = ""
                    try {
                        // If parsing fails, or statusReason is missing, the exception is printed
                        // and reason stays empty, so handleError falls back to the generic failure
                        // message.
                        val jsonObject = JSONObject(jsonStr)
                        val statusCode = jsonObject.optInt("statusCode")
                        if (statusCode == 200) {
                            // Dialogs are posted with runOnUiThread so they are created on the
                            // main thread, whichever thread runs the listener.
                            runOnUiThread {
                                var message = R.string.phk_new_prescription_success_message
                                if (firstPrescriptionRow!!.value()) {
                                    message = R.string.phk_new_prescription_success_message_first_prescription
                                }
                                DialogHelper.ShowMessageWindow(this@PHKNewPrescriptionActivity,
                                        getString(R.string.phk_new_prescription_success_title),
                                        getString(message),
                                        getString(R.string.phk_new_prescription_success_button), Runnable {
                                    // The file is deleted only once the user acknowledges success,
                                    // and finishing here ends the flow.
                                    json?.delete()
                                    this@PHKNewPrescriptionActivity.finish()
                                    this@PHKNewPrescriptionActivity.prescriptionWasSubmitted = true
                                    PHKTelemetryItems.newRxSuccessfulSubmitResponse()
                                })
                            }
                            // Returning skips the shared handleError call below, which every
                            // non-success path reaches.
                            return
                        } else {
                            reason = jsonObject.getString("statusReason")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    handleError(reason, false)
                }

                // Transport failures pass the library's error string on and are logged as request
                // failures rather than response failures.
                override fun onResponseReceivedError(s: String) {
                    handleError(s, true)
                }

                // Handles both response and transport failures; wasRequestError only chooses which
                // telemetry event is logged, and the dialog is the same for both.
                fun handleError(errorMessage : String, wasRequestError: Boolean) {
                    indicator.hide()
                    val storeInfo = PHKTelemetryItems.TelemetryStoreInformation().apply {
                        identifier = pharmacyRow?.storeId.toString()
                        name = pharmacyRow?.storeTextView?.text as String?
                    }
                    val hasNotes = notesRow?.value()?.isNotEmpty() ?: false
                    if (wasRequestError) {
                        PHKTelemetryItems.newRxFailedSubmitRequest(hasNotes, firstPrescriptionRow?.value(), errorMessage, storeInfo)
                    } else {
                        PHKTelemetryItems.newRxFailedSubmitResponse(hasNotes, firstPrescriptionRow?.value(), errorMessage, storeInfo)
                    }

                    runOnUiThread {
                        // An empty reason, as after a parse failure, is replaced by the generic
                        // failure string.
                        val message = if (errorMessage.isNotEmpty()) errorMessage else getString(R.string.phk_new_prescription_failure_message)
                        DialogHelper.ShowMessageWindow(this@PHKNewPrescriptionActivity,
                                getString(R.string.phk_new_prescription_failure_title),
                                message,
                                getString(R.string.phk_new_prescription_failure_button_cancel),
                                Runnable {
                                    // Cancel discards the submission file; retry keeps it and
                                    // calls submit again with the same file.
                                    json?.delete()
                                },
                                getString(R.string.phk_new_prescription_failure_button_retry),
                                Runnable {
                                    submit(json)
                                })
                    }
                }
            })
        } else {
            runOnUiThread {
                DialogHelper.ShowMessageWindow(this@PHKNewPrescriptionActivity,
                        getString(R.string.phk_prescription_offline_title),
                        getString(R.string.phk_prescription_offline_message),
                        getString(R.string.phk_prescription_offline_button_cancel),
                        Runnable {
                            json?.delete()
                        },
                        getString(R.string.phk_prescription_offline_button_retry),
                        Runnable {
                            submit(json)
                        })
            }
        }
    }

    /** Build JSON Export of prescription information with a Base64 encoded PDF, formatted as follows
     *
     * {"storeNumber":...,"banner":...,"title":...,"firstName":...,"lastName":...,"phoneNumber":...,
     *  "contentType":"application/pdf","content":"(Base64 encoded PDF)"}
     *  */
    internal fun buildSubmissionJSON(): File? {
        // Color, US letter paper, 300 dpi and no margins for the printed PDF; the label strings of
        // the resolution are only its identifiers.
        val attributes = PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(PrintAttributes.Resolution("res1", "print", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()
        val context = this
        val pdfDocument = PrintedPdfDocument(context, attributes)

        val imageCount = if (prescriptionDetailsRow != null) prescriptionDetailsRow!!.imageCount else 0
        // 612 x 792 points is letter size at 72 points per inch (8.5 x 72 by 11 x 72); the same
        // page info is used for every page.
        val pageInfo = PdfDocument.PageInfo.Builder(612, 792, imageCount).create() // US letter
        // One page per photo; the trailing empty slot is left out because imageCount is size - 1,
        // e.g. three photos give four keys and pages 0 to 2.
        for (i in 0..imageCount - 1) {
            val page = pdfDocument.startPage(pageInfo)
            // A fresh print layout is inflated for each page, so no text or image carries over
            // from the previous page.
            val printView = LayoutInflater.from(context).inflate(R.layout.phk_new_prescription_print_layout, null)

            printView.findViewById<TextView>(R.id.phk_new_prescription_print_name).setText(firstNameRow?.value() + " " + lastNameRow?.value())
            printView.findViewById<TextView>(R.id.phk_new_prescription_print_submit_date_time)
                    .setText(SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(Date()))
            printView.findViewById<TextView>(R.id.phk_new_prescription_print_dob)
                    .setText(SimpleDateFormat("dd/MM/yyyy", Locale.US).format(dateOfBirthRow!!.datePickerView.date()))
            printView.findViewById<TextView>(R.id.phk_new_prescription_print_phone).setText(phoneRow!!.value())
            printView.findViewById<TextView>(R.id.phk_new_prescription_print_comment).setText(notesRow!!.value())
            printView.findViewById<ImageView>(R.id.phk_new_prescription_print_image).setImageBitmap(prescriptionDetailsRow!!.imageAtIndex(i))
            // The footer string gets the 1-based page number and the total, e.g. 2 and 3 for the
            // second of three photos.
            printView.findViewById<TextView>(R.id.phk_new_prescription_print_footer)
                    .setText(getString(R.string.phk_new_prescription_print_footer, i + 1, imageCount))

            // Header and call-patient texts are filled in only for a first prescription; otherwise
            // those views keep whatever the layout defines.
            if (firstPrescriptionRow!!.value()) {
                printView.findViewById<TextView>(R.id.phk_new_prescription_print_header)
                        .setText(R.string.phk_new_prescription_print_header)
                printView.findViewById<TextView>(R.id.phk_new_prescription_print_call_patient)
                        .setText(R.string.phk_new_prescription_print_call_patient)
            }
            printView.findViewById<TextView>(R.id.phk_new_prescription_print_disclaimer)
                    .setText(R.string.phk_new_prescription_print_disclaimer)

            val canvas = page.canvas
            val width = canvas.width
            val height = canvas.height
            // A detached view has no size, so it is measured EXACTLY to the canvas and laid out at
            // the origin before drawing; skipping this would draw nothing onto the page.
            val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
            val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            printView.measure(widthMeasureSpec, heightMeasureSpec)
            printView.layout(0, 0, width, height)
            printView.draw(canvas)
            pdfDocument.finishPage(page)
        }

        try {
            val shareableDir = getCacheDir()
            // The file name is fixed, so each build reuses the same cache file; FileOutputStream
            // truncates it before writing.
            val jsonFile = File(shareableDir, "submission.json")
            jsonFile.createNewFile()

            // The entered details are saved as a profile before the file is written, so a later
            // submission can reuse them from the profiles button.
            val profile = PHKProfile(firstNameRow!!.value()!!, lastNameRow!!.value()!!, dateOfBirthRow!!.value()!!, phoneRow!!.value()!!)
            PHKProfileManager.instance.addProfile(profile)

            val jsonFileOutputStream = FileOutputStream(jsonFile)
            val jsonObject = JSONObject()
            // The store id picked earlier is mapped to the pharmacy's own number for the request.
            jsonObject.put("storeNumber", PHKPharmacyMapping.pharmacyIdForStoreId(pharmacyRow!!.storeId))
            jsonObject.put("banner", getString(R.string.phk_services_banner))
            jsonObject.put("title", getString(R.string.phk_new_prescription_pdf_title))
            jsonObject.put("firstName", profile.firstName)
            jsonObject.put("lastName", profile.lastName)
            jsonObject.put("phoneNumber", profile.phone)
            jsonObject.put("contentType", "application/pdf")

            // The small fields are serialized first; the final brace is then swapped for an
            // opening content string, e.g. {"a":1} becomes {"a":1,"content":", so the PDF can be
            // streamed straight into the file.
            var str = jsonObject.toString()
            str = str.replaceFirst("\\s*\\}\\s*$".toRegex(), ",\"content\":\"")
            jsonFileOutputStream.write(str.toByteArray())

            // NO_WRAP keeps line breaks out of the JSON string; NO_CLOSE lets the Base64 stream be
            // closed, flushing its last group and padding, while the file stream stays open for
            // the closing quote and brace.
            val base64OutputStream = Base64OutputStream(jsonFileOutputStream, Base64.NO_WRAP or Base64.NO_CLOSE)
            pdfDocument.writeTo(base64OutputStream)
            pdfDocument.close()
            base64OutputStream.close()

            // Closes the content string and the object, so the file holds one complete JSON
            // object.
            jsonFileOutputStream.write("\"}".toByteArray())
            jsonFileOutputStream.close()

            return jsonFile
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Recomputes whether the form can be sent; notes and the first-prescription switch are not
     * part of validity.
     */
    override fun updateValidity() {
        val valid = firstNameRow!!.valid
                && lastNameRow!!.valid
                && phoneRow!!.valid
                && prescriptionDetailsRow!!.valid
                && dateOfBirthRow!!.valid
                && pharmacyRow!!.valid

        if (firstNameRow!!.valid && !firstNameEntered) {
            firstNameEntered = true

            PHKTelemetryItems.newRxFirstNameEntered()
        }

        if (lastNameRow!!.valid && !lastNameEntered) {
            lastNameEntered = true

            PHKTelemetryItems.newRxLastNameEntered()
        }

        // A phone value that exists but is not yet valid counts as partly entered; this event and
        // the valid-number event below can each fire once.
        if (phoneRow!!.value() != null && !phoneRow!!.valid && !partialPhoneNumberEntered) {
            partialPhoneNumberEntered = true

            PHKTelemetryItems.newRxPartialPhoneNumberEntered()
        }

        if (phoneRow!!.valid && !phoneNumberEntered) {
            phoneNumberEntered = true

            PHKTelemetryItems.newRxValidPhoneNumberEntered()
        }

        if (dateOfBirthRow!!.valid && !dobEntered) {
            dobEntered = true

            PHKTelemetryItems.newRxDobEntered()
        }

        // Any non-null notes value counts as added the first time it is seen.
        if (notesRow != null && notesRow!!.value() != null && !notesEntered) {
            notesEntered = true

            PHKTelemetryItems.newRxNotesAdded()
        }

        val submitButton = findViewById<Button>(R.id.submitButton)
        // Text and color show the state, and isEnabled below blocks taps while the form is
        // invalid.
        if (valid) {
            submitButton.setText(R.string.phk_new_prescription_submit_button_valid)
            submitButton.setBackgroundColor(resources.getColor(R.color.fmsTintColor))
        } else {
            submitButton.setText(R.string.phk_new_prescription_submit_button_invalid)
            submitButton.setBackgroundColor(resources.getColor(R.color.phk_prescription_submit_button_invalid))
        }

        submitButton.isEnabled = valid
    }

    override fun onStop() {
        super.onStop()

        // Logged on every stop, including a stop that comes before onDestroy.
        PHKTelemetryItems.newRxScreenExited()
    }

    /**
     * Manages the photo slots: detailRowKeys holds tags in display order, details maps each tag to
     * its slot, and addRow and deleteRowWithTag keep the two in step.
     */
    inner class PHKNewPrescriptionDetailsRow(activity: Activity, view: View) : PHKPrescriptionRow(activity, view) {

        internal var detailRowKeys: ArrayList<String> = ArrayList()
        internal var details: HashMap<String, Details> = HashMap()

        /**
         * The last key is the empty slot waiting for a photo, so filled slots number size - 1;
         * e.g. before any photo there is one key and the count is 0.
         */
        val imageCount: Int
            get() = this.detailRowKeys.size - 1

        /**
         * One slot: its temp image file, its inflated view, and the switch between the take-photo
         * and photo views.
         */
        inner class Details(row: PHKNewPrescriptionDetailsRow) {

            internal var tag: String
            internal var file: File? = null
            internal var layout: LinearLayout
            internal var textView: TextView
            internal var takePhotoLayout: FrameLayout
            internal var photoLayout: FrameLayout

            init {
                // The tag keys both the details map and the row's view, and it is how a row is
                // found again for deletion, so it must be unique: rows made within one second
                // share the timestamp.
                tag = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + "_" + System.nanoTime()
                val imageFileName = "JPEG_" + tag + "_"
                try {
                    val cacheDir = getCacheDir()
                    val shareableDir = File(cacheDir, "shareable")
                    shareableDir.mkdirs()
                    // createTempFile adds its own unique part to the name; if it fails, file stays
                    // null and this slot cannot take a camera or picked image.
                    this.file = File.createTempFile(imageFileName, ".jpg", shareableDir)
                } catch (e: Exception) {
                    this.file = null
                }

                layout = LayoutInflater.from(activity).inflate(R.layout.phk_new_prescription_details_row, null) as LinearLayout
                layout.tag = tag

                textView = layout.findViewById(R.id.textView)

                takePhotoLayout = layout.findViewById(R.id.take_photo)
                takePhotoLayout.visibility = View.VISIBLE
                takePhotoLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                        // A notice dialog comes first, then a source chooser: pick from the
                        // gallery, which is copied in onActivityResult, or take a photo with the
                        // camera.
                        DialogHelper.ShowMessageWindow(activity, activity.getString(R.string.phk_new_prescription_pre_photo_title),
                                activity.getString(R.string.phk_new_prescription_pre_photo_message),
                                activity.getString(R.string.phk_new_prescription_pre_photo_button), Runnable {
                            DialogHelper.ShowMessageWindow(activity, activity.getString(R.string.phk_new_prescription_select_source_title),
                                    activity.getString(R.string.phk_new_prescription_select_source_message),
                                    activity.getString(R.string.phk_new_prescription_select_source_camera_roll), Runnable {
                                val pickPhoto = Intent(Intent.ACTION_PICK)
                                pickPhoto.setType("image/*")
                                startActivityForResult(pickPhoto, PHK_PRESCRIPTION_ACTIVITY_RESULT_IMAGE_CAPTURE_PHARMACY_CAMERA_ROLL)
                            }, activity.getString(R.string.phk_new_prescription_select_source_take_photo), Runnable {
                                takePhoto()
                            }, activity.getString(R.string.phk_new_prescription_select_source_cancel), null)
                        })
                    }
                })

                photoLayout = layout.findViewById(R.id.photo)
                photoLayout.visibility = View.GONE

                // Removal asks for confirmation, then removes this slot from its parent row by
                // tag.
                val deleteButton = photoLayout.findViewById<Button>(R.id.deleteButton)
                deleteButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        DialogHelper.ShowMessageWindow(activity, activity.getString(R.string.phk_new_prescription_remove_photo_title),
                                activity.getString(R.string.phk_new_prescription_remove_photo_message),
                                activity.getString(R.string.phk_new_prescription_remove_photo_button1), null,
                                activity.getString(R.string.phk_new_prescription_remove_photo_button2), Runnable {
                            row.deleteRowWithTag(tag)
                        })
                    }
                })

            }

            /**
             * Does nothing when the device has no camera or no app handles image capture.
             */
            internal fun takePhoto() {
                val packageManager = FMSApplication.appContext().packageManager
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    val photoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (photoIntent.resolveActivity(packageManager) != null) {
                        photoIntent.putExtra("PhotoPath", file!!.absolutePath)
                        val authority = FMSApplication.appContext().getString(R.string.share_fileprovider)
                        // The FileProvider authority comes from a string resource and must match
                        // the provider the app declares; the camera app writes the full image to
                        // this content URI.
                        val photoURI = FileProvider.getUriForFile(FMSApplication.appContext(), authority, file!!)
                        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        startActivityForResult(photoIntent, PHK_PRESCRIPTION_ACTIVITY_RESULT_IMAGE_CAPTURE_PRESCRIPTION)
                    }
                }
            }
        }

        /**
         * Creates the first empty slot, so the row starts invalid until a photo is added.
         */
        init {
            addRow()
        }

        /**
         * Reads the bitmap back from the ImageView that addPhoto filled, so i must point at a
         * filled slot, below imageCount.
         */
        fun imageAtIndex(i: Int): Bitmap {
            val imageDetailsKey = detailRowKeys[i]
            val imageDetails = details[imageDetailsKey]
            val imageView = imageDetails?.photoLayout?.findViewById<ImageView>(R.id.imageView) as ImageView
            return (imageView.drawable as BitmapDrawable).bitmap
        }

        /**
         * Fills the last slot from its file, shows it, and appends a new empty slot.
         */
        fun addPhoto() {
            val index = detailRowKeys.size - 1
            val key = detailRowKeys[index]
            val details = details[key]

            val options = BitmapFactory.Options()
            // Full decoding; outWidth and outHeight still report the decoded size, which the
            // scaling check uses.
            options.inJustDecodeBounds = false

            var bitmap = BitmapFactory.decodeFile(details?.file?.absolutePath, options)

            val maxDimension = 1024
            // The longer side is capped at 1024 with the aspect ratio kept; e.g. 4032 x 3024 gives
            // a ratio of 1.333 and becomes 1024 x 768, while 3024 x 4032 gives 0.75 and becomes
            // 768 x 1024.
            if (options.outWidth > maxDimension || options.outHeight > maxDimension) {
                var width = maxDimension
                var height = maxDimension
                val aspectRatio = 1.0 * options.outWidth / options.outHeight
                if (aspectRatio >= 1.0) {
                    height = (width * 1.0 / aspectRatio).toInt()
                } else {
                    width = (height * 1.0 * aspectRatio).toInt()
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
            }

            (details?.photoLayout?.findViewById<ImageView>(R.id.imageView) as ImageView).run{
                this.setImageBitmap(bitmap)
                // Clears any tint left from the layout so the photo shows its real colors.
                this.imageTintList = null
            }
            details!!.takePhotoLayout.visibility = View.GONE
            details.photoLayout.visibility = View.VISIBLE
            details.textView.text = ""

            // The new empty slot becomes the last key, which the next camera or gallery result
            // will fill.
            addRow()

            PHKTelemetryItems.newRxPrescriptionAdded()
        }

        /**
         * Validity depends on slot count: one key means only the empty slot, so the row is
         * invalid; two or more mean at least one photo.
         */
        private fun addRow() {
            val newRow = Details(this)
            details[newRow.tag] = newRow
            detailRowKeys.add(newRow.tag)

            val containerLayout = view.findViewById<LinearLayout>(R.id.detailsContainer)
            containerLayout.addView(newRow.layout)

            val valid = this.detailRowKeys.size != 1
            setValid(valid)
        }

        /**
         * Removes the slot's key, map entry, view and temp file; an unknown tag changes nothing,
         * but validity is still recomputed.
         */
        private fun deleteRowWithTag(tag: String) {
            val index = detailRowKeys.indexOf(tag)
            if (index >= 0) {
                val details = details[tag]
                detailRowKeys.removeAt(index)
                this.details.remove(tag)

                val containerLayout = view.findViewById<LinearLayout>(R.id.detailsContainer)
                if (details != null) {
                    containerLayout.removeView(details.layout)
                    details.file?.delete()
                }

                PHKTelemetryItems.newRxPrescriptionRemoved()
            }

            val valid = this.detailRowKeys.size != 1
            setValid(valid)
        }
    }
}
