package com.zalnolin.pharmkit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.zxing.client.android.CaptureActivity;
import com.zalnolin.pharmkit.model.PHKPharmacyMapping;
import com.zalnolin.pharmkit.ui.activities.newActivities.HomeScreenActivity;
import com.zalnolin.pharmkit.ui.activities.newActivities.PHKInitialStoreLocatorActivity;
import com.zalnolin.pharmkit.ui.activities.newActivities.PHKRefillPrescriptionLookupActivity;
import com.zalnolin.pharmkit.ui.activities.newActivities.PHKRefillPrescriptionSubmitActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import stubserver.PharmacyServer;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Refill a prescription from Home's tile: the lookup (job 12) and the submit screen (job 13). */
public class RefillTest extends AppTest {

    private static final String PHONE = "902-555-0188"; // the patient phone of 4711023 and 4711057
    private static final List<String> WEEK = Arrays.asList("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat");

    @Test
    public void lookupMarksEachNumberAndOpensSubmitOnceAllAreRefillable() throws Exception {
        Activity lookup = openRefill();
        type(lookup.findViewById(R.id.phk_form_row_phone), PHONE);
        // Typing a number before choosing a store asks for the pharmacy first.
        rowOf(lookup, -1).findViewById(R.id.editText).performClick();
        click(dialogShowing("Select a Pharmacy"), R.id.dialog_Button_close);
        pickSpringGarden(lookup);
        assertTrue(shows(lookup.findViewById(R.id.phk_form_row_pharmacy), "Lawtons Drugs Spring Garden"));
        assertTrue(shows(rows(lookup), "Store 0112 Rx #"));

        typeNumber(lookup, "4711023");
        rowOf(lookup, 1).findViewById(R.id.scanImageView).performClick();
        Intent scan = started(lookup, CaptureActivity.class);
        Activity scanner = start(scan); // the stand-in: the code is typed
        ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("4711057");
        form.getChildAt(1).performClick();
        shadowOf(lookup).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(3, rows(lookup).getChildCount());

        lookup.findViewById(R.id.submitButton).performClick();
        click(dialogShowing("Some Prescriptions Can't Be Refilled"), R.id.dialog_Button_close);
        assertEquals(View.GONE, rowOf(lookup, 0).findViewById(R.id.warningImageView).getVisibility());
        rowOf(lookup, 1).findViewById(R.id.warningImageView).performClick();
        click(dialogShowing("There are no refills left on this prescription."), R.id.dialog_Button_close);
        assertEquals(2, rows(lookup).getChildCount());
        assertFalse(shows(rows(lookup), "4711057"));

        lookup.findViewById(R.id.submitButton).performClick();
        started(lookup, PHKRefillPrescriptionSubmitActivity.class);
    }

    @Test
    public void submitOffersPickupFromThePharmacyHoursAndClosesBothScreensOnSuccess() throws Exception {
        Activity lookup = ready(), submit = submitScreen(lookup);
        assertTrue(shows(submit.findViewById(R.id.phk_form_row_pickup_location), "5640 Spring Garden Rd"));

        // Spring Garden's pharmacy (Sunday first): pickups from an hour after opening to an hour
        // before closing, on each of the seven days listed.
        int[][] hours = {{10, 17}, {9, 21}, {9, 21}, {9, 21}, {9, 21}, {9, 21}, {9, 18}};
        Spinner days = submit.findViewById(R.id.dateSpinner);
        Spinner times = submit.findViewById(R.id.timeSpinner);
        assertEquals(7, days.getCount());
        for (int row = 1; row < 7; row++) {
            days.setSelection(row);
            idle();
            int[] open = hours[WEEK.indexOf(((String) days.getItemAtPosition(row)).substring(0, 3))];
            assertEquals(time(open[0] + 1), times.getItemAtPosition(0));
            assertEquals(time(open[1] - 1), times.getItemAtPosition(times.getCount() - 1));
        }
        times.setSelection(times.getCount() - 1);
        idle();
        type(submit.findViewById(R.id.phk_form_row_phone), "9025550188");
        submit.findViewById(R.id.submitButton).performClick();
        click(dialogShowing("Refill Requested"), R.id.dialog_Button_close);
        assertTrue(submit.isFinishing() && lookup.isFinishing());

        // Kept with the last slot of the last day listed.
        String day = (String) days.getItemAtPosition(6), kept = last("refills");
        Calendar pickup = Calendar.getInstance();
        pickup.setTime(new SimpleDateFormat("E, MMM d").parse(day));
        assertTrue(kept, kept.contains("\"pharmacy\":\"0112\",\"prescriptions\":[\"4711023\"]") && kept.contains("\"callback\":\"(902) 555-0188\"")
                && kept.contains(String.format("-%02d-%02dT%02d:00", pickup.get(Calendar.MONTH) + 1, pickup.get(Calendar.DAY_OF_MONTH), hours[WEEK.indexOf(day.substring(0, 3))][1] - 1)));
    }

    @Test
    public void specialInstructionsSendTheRefillAsAPdfToPrintSubmissions() throws Exception {
        Activity lookup = ready(), submit = submitScreen(lookup);
        type(submit.findViewById(R.id.phk_form_row_phone), "9025550188");
        type(submit.findViewById(R.id.phk_form_row_special_instructions), "Blister pack please");
        int refills = PharmacyServer.kept("refills").size();
        submit.findViewById(R.id.submitButton).performClick();
        click(dialogShowing("Refill Requested"), R.id.dialog_Button_close);
        assertTrue(submit.isFinishing() && lookup.isFinishing());
        assertEquals(refills, PharmacyServer.kept("refills").size());
        String sent = last("submissions");
        assertTrue(sent, sent.contains("\"storeNumber\":\"0112\"") && sent.contains("\"title\":\"Prescription Refill\"")
                && sent.contains("\"phoneNumber\":\"(902) 555-0188\""));
    }

    @Test
    public void badChecksumsAndServerErrorsShowTheirMessageAndRetrySendsAgain() throws Exception {
        Activity lookup = ready();
        serverKey("rotated-secret");
        lookup.findViewById(R.id.submitButton).performClick();
        Dialog badChecksum = dialogShowing("Checksum validation failed."); // the server's text
        serverKey(null);
        PharmacyServer.failNext("/refill");
        click(badChecksum, R.id.dialog_Button_no);
        click(dialogShowing("Bad request"), R.id.dialog_Button_no);
        Activity submit = start(started(lookup, PHKRefillPrescriptionSubmitActivity.class));

        type(submit.findViewById(R.id.phk_form_row_phone), "9025550188");
        serverKey("rotated-secret");
        submit.findViewById(R.id.submitButton).performClick();
        click(dialogShowing("We were unable to send your request."), R.id.dialog_Button_close);
        serverKey(null);
        PharmacyServer.failNext("/refill");
        submit.findViewById(R.id.submitButton).performClick();
        click(dialogShowing("We were unable to send your request."), R.id.dialog_Button_no);
        assertFalse(submit.isFinishing() || lookup.isFinishing());
        click(dialogShowing("Refill Requested"), R.id.dialog_Button_close);
        assertTrue(submit.isFinishing() && lookup.isFinishing());
    }

    @Test
    public void anUnreachableServerShowsOneFailureAndRetryLooksUpOnceItIsBack() throws Exception {
        Activity lookup = ready();
        PharmacyServer.stop();
        lookup.findViewById(R.id.submitButton).performClick();
        Dialog failed = dialogShowing("Failed to connect");
        PharmacyServer.start();
        Thread.sleep(500);
        idle();
        assertEquals(failed, ShadowDialog.getLatestDialog()); // and no "Bad request" after it
        click(failed, R.id.dialog_Button_no);
        start(started(lookup, PHKRefillPrescriptionSubmitActivity.class));
    }

    @After
    public void keepTheServerKey() throws Exception {
        serverKey(null);
    }

    // ---- steps -----------------------------------------------------------------------------------

    /** Home (which fetches the pharmacy mappings) and its refill tile. */
    private static Activity openRefill() throws Exception {
        HomeScreenActivity home = start(HomeScreenActivity.class);
        waitUntil(() -> "0112".equals(PHKPharmacyMapping.pharmacyIdForStoreId("1021")));
        home.findViewById(R.id.refill_item).performClick();
        return start(started(home, PHKRefillPrescriptionLookupActivity.class));
    }

    /** Phone, Spring Garden through the pharmacy row and 4711023 typed: ready to look up. */
    private static Activity ready() throws Exception {
        Activity lookup = openRefill();
        type(lookup.findViewById(R.id.phk_form_row_phone), PHONE);
        lookup.findViewById(R.id.phk_form_row_pharmacy).performClick();
        pickSpringGarden(lookup);
        typeNumber(lookup, "4711023");
        return lookup;
    }

    /** Looks the numbers up and opens the submit screen that the lookup starts. */
    private static Activity submitScreen(Activity lookup) throws Exception {
        lookup.findViewById(R.id.submitButton).performClick();
        return start(started(lookup, PHKRefillPrescriptionSubmitActivity.class));
    }

    /** Sets the stand-in server's copy of the refill API key, as if changed there; null: the app's key. */
    @SuppressWarnings("unchecked")
    private static void serverKey(String key) throws Exception {
        Field settings = PharmacyServer.class.getDeclaredField("settings");
        settings.setAccessible(true);
        ((Map<String, String>) settings.get(PharmacyServer.start())).put("phk_prescription_refill_api_key",
                key != null ? key : RuntimeEnvironment.getApplication().getString(R.string.phk_prescription_refill_api_key));
    }

    private static String last(String kind) {
        List<String> kept = PharmacyServer.kept(kind);
        return kept.get(kept.size() - 1);
    }

    /** The locator opened in refill mode searches near a fix in Halifax; Spring Garden is handed back. */
    private static void pickSpringGarden(Activity lookup) throws Exception {
        Intent locator = started(lookup, PHKInitialStoreLocatorActivity.class);
        assertEquals("refill", locator.getStringExtra("locationsMode"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.6476);
        here.setLongitude(-63.5728);
        shadowOf(lm).simulateLocation(here);
        Activity found = start(locator);
        waitUntil(() -> shows(found.getWindow().getDecorView(), "Lawtons Drugs Spring Garden"));
        shadowOf(lookup).receiveResult(locator, Activity.RESULT_OK, new Intent().putExtra("storeId", "1021"));
    }

    /** The activity's intent once the screen started it (the camera permission request stays under it). */
    private static Intent started(Activity from, Class<? extends Activity> screen) {
        waitUntil(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName());
        });
        return nextStarted(from);
    }

    private static void type(View row, String text) {
        ((EditText) row.findViewById(R.id.editText)).setText(text);
    }

    private static ViewGroup rows(Activity lookup) {
        return lookup.findViewById(R.id.detailsContainer);
    }

    /** The number row; -1 is the blank row at the end. */
    private static View rowOf(Activity lookup, int i) {
        return rows(lookup).getChildAt(i < 0 ? rows(lookup).getChildCount() + i : i);
    }

    /** Types into the blank row and presses the keyboard's Done. */
    private static void typeNumber(Activity lookup, String number) {
        EditText row = rowOf(lookup, -1).findViewById(R.id.editText);
        row.setText(number);
        row.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static String time(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(c.getTime());
    }

    /** Waits until the newest dialog shows the text. */
    private static Dialog dialogShowing(String text) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        idle();
    }
}
