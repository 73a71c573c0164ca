/*
 * Drives the prescription refill flow under Robolectric: Home opens the lookup screen, the store
 * locator hands back store 1021, numbers typed or scanned are checked against PharmacyServer, and
 * the submit screen sends the refill. The step helpers chain so that ready() leaves a lookup
 * screen with a phone number, the store and 4711023 filled in, and submitScreen() moves on from
 * there. Several tests use reflection to change PharmacyServer's private store hours or its copy
 * of the refill API key. Each puts those back, in a finally block or through the @After method.
 * Screens are started by hand from the intents that started() pops, and results are delivered back
 * with receiveResult.
 */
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.zxing.client.android.CaptureActivity;
import com.zalnolin.pharmkit.model.PHKPharmacyMapping;
import com.zalnolin.pharmkit.ui.activities.newActivities.HomeScreenActivity;
import com.zalnolin.pharmkit.ui.activities.newActivities.PHKInitialStoreLocatorActivity;
import com.zalnolin.pharmkit.ui.activities.newActivities.PHKRefillPrescriptionLookupActivity;
import com.zalnolin.pharmkit.ui.activities.newActivities.PHKRefillPrescriptionSubmitActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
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
    /**
     * Three-letter day prefixes, Sunday first. The first three characters of a date spinner label
     * give the index into HOURS, and the 24-hour test uses the same list to shift a Monday-first
     * index onto a Sunday-first one.
     */
    private static final List<String> WEEK = Arrays.asList("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat");
    // Spring Garden's pharmacy hours, Sunday first.
    private static final int[][] HOURS = {{10, 17}, {9, 21}, {9, 21}, {9, 21}, {9, 21}, {9, 21}, {9, 18}};

    /**
     * Tapping the blank row before a store is chosen brings up the pharmacy prompt. After the
     * store is picked, one number is typed and one is scanned. The first submit flags only the
     * scanned number, and tapping its warning removes that row. The second submit then opens the
     * submit screen.
     */
    @Test
    public void lookupMarksEachNumberAndOpensSubmitOnceAllAreRefillable() throws Exception {
        Activity lookup = openRefill();
        type(lookup.findViewById(R.id.phk_form_row_phone), PHONE);
        // Typing a number before choosing a store asks for the pharmacy first.
        rowOf(lookup, -1).findViewById(R.id.editText).performClick();
        // pickSpringGarden next waits for a locator start from this screen, so closing this prompt
        // must lead on to the store locator.
        click(dialogShowing("Select a Pharmacy"), R.id.dialog_Button_close);
        pickSpringGarden(lookup);
        assertTrue(shows(lookup.findViewById(R.id.phk_form_row_pharmacy), "Lawtons Drugs Spring Garden"));
        // 0112 is the pharmacy id that openRefill waited to be mapped from store id 1021.
        assertTrue(shows(rows(lookup), "Store 0112 Rx #"));

        typeNumber(lookup, "4711023");
        typeNumber(lookup, ""); // Done on the blank row locks nothing in
        // 4711023 was locked in at row 0, so the blank row is now row 1, and its scan icon starts
        // CaptureActivity.
        rowOf(lookup, 1).findViewById(R.id.scanImageView).performClick();
        Intent scan = started(lookup, CaptureActivity.class);
        Activity scanner = start(scan); // the stand-in: the code is typed
        // The scanner's content view holds a form with the text field as child 0 and the button
        // that finishes with the result as child 1.
        ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("4711057");
        form.getChildAt(1).performClick();
        // Robolectric does not route results between activities, so the scanner's result code and
        // intent are handed to the lookup screen here.
        shadowOf(lookup).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Three rows: the two numbers plus the blank row at the end.
        assertEquals(3, rows(lookup).getChildCount());

        lookup.findViewById(R.id.submitButton).performClick();
        click(dialogShowing("Some Prescriptions Can't Be Refilled"), R.id.dialog_Button_close);
        // A hidden warning icon on row 0 means 4711023 passed. The rejected number is the one at
        // row 1.
        assertEquals(View.GONE, rowOf(lookup, 0).findViewById(R.id.warningImageView).getVisibility());
        rowOf(lookup, 1).findViewById(R.id.warningImageView).performClick();
        click(dialogShowing("There are no refills left on this prescription."), R.id.dialog_Button_close);
        // Closing the reason dialog removed the rejected row, which leaves 4711023 and the blank
        // row.
        assertEquals(2, rows(lookup).getChildCount());
        assertFalse(shows(rows(lookup), "4711057"));

        lookup.findViewById(R.id.submitButton).performClick();
        started(lookup, PHKRefillPrescriptionSubmitActivity.class);
    }

    /**
     * Checks the pickup slots against HOURS, picks the last time on the last listed day, and
     * submits. It then checks that both screens close and that the kept refill carries the
     * pharmacy, the single number, the formatted callback and that day's closing hour minus one.
     */
    @Test
    public void submitOffersPickupFromThePharmacyHoursAndClosesBothScreensOnSuccess() throws Exception {
        Activity lookup = ready(), submit = submitScreen(lookup);
        assertTrue(shows(submit.findViewById(R.id.phk_form_row_pickup_location), "5640 Spring Garden Rd"));

        // This leaves the date spinner on row 6, its last iteration, so the time chosen next is
        // the last slot of the seventh day.
        assertPickupsWithinHours(submit);
        Spinner days = submit.findViewById(R.id.dateSpinner);
        Spinner times = submit.findViewById(R.id.timeSpinner);
        times.setSelection(times.getCount() - 1);
        // Lets the spinner's selection reach the screen before the submit reads it.
        idle();
        // Typed as bare digits. The kept refill below shows it in the bracketed, dashed form.
        type(submit.findViewById(R.id.phk_form_row_phone), "9025550188");
        submit.findViewById(R.id.submitButton).performClick();
        click(dialogShowing("Refill Requested"), R.id.dialog_Button_close);
        assertTrue(submit.isFinishing() && lookup.isFinishing());

        // Kept with the last slot of the last day listed.
        String day = (String) days.getItemAtPosition(6), kept = last("refills");
        Calendar pickup = Calendar.getInstance();
        // The label has no year, so the parse yields the default year, and only MONTH and
        // DAY_OF_MONTH are compared.
        pickup.setTime(new SimpleDateFormat("E, MMM d").parse(day));
        // The expected hour is the day's closing hour minus one. For a Saturday label, HOURS[6][1]
        // is 18, so the kept time must hold T17:00. MONTH is zero-based, so one is added.
        assertTrue(kept, kept.contains("\"pharmacy\":\"0112\",\"prescriptions\":[\"4711023\"]") && kept.contains("\"callback\":\"(902) 555-0188\"")
                && kept.contains(String.format("-%02d-%02dT%02d:00", pickup.get(Calendar.MONTH) + 1, pickup.get(Calendar.DAY_OF_MONTH), HOURS[WEEK.indexOf(day.substring(0, 3))][1] - 1)));
    }

    @Test
    @Config(qualifiers = "en-rGB") // a week that starts on Monday
    public void pickupTimesKeepToTheirDayWhereTheWeekStartsOnMonday() throws Exception {
        // With a Monday-first locale the days may be listed in another order. The check matches
        // each row's hours by the day name in its label, not by its position.
        assertPickupsWithinHours(submitScreen(ready()));
    }

    /**
     * Makes today a 24-hour day and tomorrow a closed day on the server, then requires the last
     * slot offered for today to be 23:00.
     */
    @Test
    public void aDayOpen24HoursBeforeAClosedDayOffersPickupsUntil23() throws Exception {
        Field data = PharmacyServer.class.getDeclaredField("data");
        data.setAccessible(true);
        // Spring Garden's pharmacy hours as the server keeps them, Monday first.
        JsonArray week = ((JsonObject) data.get(PharmacyServer.start())).getAsJsonArray("stores").get(0).getAsJsonObject()
                .getAsJsonArray("hours").get(1).getAsJsonObject().getAsJsonArray("hours");
        // The copy restores the hours in the finally block, so other tests that read the same
        // server data get the usual week.
        JsonArray usual = week.deepCopy();
        // LocalDate numbers Monday as 1, so this is a Monday-first index that matches the server's
        // array.
        int today = LocalDate.now().getDayOfWeek().getValue() - 1;
        week.set(today, new JsonPrimitive("24 Hours"));
        week.set((today + 1) % 7, new JsonPrimitive("Closed"));
        try {
            Activity submit = submitScreen(ready());
            Spinner days = submit.findViewById(R.id.dateSpinner), times = submit.findViewById(R.id.timeSpinner);
            for (int row = 0; row < days.getCount(); row++) {
                // Adding one turns the Monday-first index into WEEK's Sunday-first one. On a
                // Wednesday, for example, today is 2, the server's index 2 is set to 24 Hours and
                // index 3 to Closed, and WEEK.get(3) is "Wed".
                if (((String) days.getItemAtPosition(row)).startsWith(WEEK.get((today + 1) % 7))) { // the 24-hour day
                    days.setSelection(row);
                    idle();
                    assertEquals(time(23), times.getItemAtPosition(times.getCount() - 1));
                }
            }
        } finally {
            // The values are written back into the same array object the server holds, rather than
            // replacing it.
            for (int d = 0; d < 7; d++) week.set(d, usual.get(d));
        }
    }

    /**
     * Feeds two malformed lookup replies straight into the private reply parser and requires each
     * to come out flagged isError. If the constructor threw instead, newInstance would wrap the
     * exception and fail the test.
     */
    @Test
    public void aLookupReplyThatCannotBeReadThroughIsAFailure() throws Exception {
        // The activity is built but never created. It is only passed as the first argument of the
        // inner reply class's constructor.
        Activity lookup = Robolectric.buildActivity(PHKRefillPrescriptionLookupActivity.class).get();
        Class<?> reply = Class.forName(PHKRefillPrescriptionLookupActivity.class.getName() + "$PrescriptionLookupResponse");
        // The constructor takes the activity, the reply stream, a null and a date, in that order.
        Constructor<?> parse = reply.getDeclaredConstructors()[0];
        Field isError = reply.getDeclaredField("isError");
        parse.setAccessible(true);
        isError.setAccessible(true);
        // The first reply has an empty Refill_Days element. The second closes CsPharmacy while
        // Number is still open, so it is not well-formed XML.
        for (String xml : new String[] {"<Lookup_Resp><Prescriptions><Prescription><Orig_Rx_Number>4711023</Orig_Rx_Number>"
                + "<Refill_Days></Refill_Days></Prescription></Prescriptions></Lookup_Resp>", "<Lookup_Resp><CsPharmacy><Number>0112</CsPharmacy></Lookup_Resp>"}) {
            Object parsed = parse.newInstance(lookup, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null, new Date());
            assertTrue(xml, isError.getBoolean(parsed));
        }
    }

    /**
     * With special instructions the request goes to the submissions endpoint, and the kept refills
     * stay unchanged.
     */
    @Test
    public void specialInstructionsSendTheRefillAsAPdfToPrintSubmissions() throws Exception {
        Activity lookup = ready(), submit = submitScreen(lookup);
        type(submit.findViewById(R.id.phk_form_row_phone), "9025550188");
        type(submit.findViewById(R.id.phk_form_row_special_instructions), "Blister pack please");
        int refills = PharmacyServer.kept("refills").size();
        submit.findViewById(R.id.submitButton).performClick();
        click(dialogShowing("Refill Requested"), R.id.dialog_Button_close);
        assertTrue(submit.isFinishing() && lookup.isFinishing());
        // The count matches the one taken before the submit, so nothing reached the refill
        // endpoint.
        assertEquals(refills, PharmacyServer.kept("refills").size());
        String sent = last("submissions");
        assertTrue(sent, sent.contains("\"storeNumber\":\"0112\"") && sent.contains("\"title\":\"Prescription Refill\"")
                && sent.contains("\"phoneNumber\":\"(902) 555-0188\""));
    }

    /**
     * On the lookup screen a checksum failure shows the server's own text. On the submit screen
     * the same failure shows a general message. In both places the no button retries at once.
     */
    @Test
    public void badChecksumsAndServerErrorsShowTheirMessageAndRetrySendsAgain() throws Exception {
        Activity lookup = ready();
        serverKey("rotated-secret");
        lookup.findViewById(R.id.submitButton).performClick();
        Dialog badChecksum = dialogShowing("Checksum validation failed."); // the server's text
        // The key and the failure must be set before the button is clicked, because the retry
        // sends straight away.
        serverKey(null);
        PharmacyServer.failNext("/refill");
        click(badChecksum, R.id.dialog_Button_no);
        // The second retry succeeds, and the lookup screen goes on to start the submit screen.
        click(dialogShowing("Bad request"), R.id.dialog_Button_no);
        Activity submit = start(started(lookup, PHKRefillPrescriptionSubmitActivity.class));

        type(submit.findViewById(R.id.phk_form_row_phone), "9025550188");
        serverKey("rotated-secret");
        submit.findViewById(R.id.submitButton).performClick();
        click(dialogShowing("We were unable to send your request."), R.id.dialog_Button_close);
        serverKey(null);
        PharmacyServer.failNext("/refill");
        submit.findViewById(R.id.submitButton).performClick();
        // The no button retries. This retry succeeds, so the success dialog follows.
        click(dialogShowing("We were unable to send your request."), R.id.dialog_Button_no);
        // Neither screen closes while an error dialog is showing.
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
        // The server comes back before the retry, and the pause lets any late reply to the failed
        // call arrive first.
        PharmacyServer.start();
        Thread.sleep(500);
        idle();
        // The failure dialog is still the newest, so the failed call showed exactly one dialog.
        assertEquals(failed, ShadowDialog.getLatestDialog()); // and no "Bad request" after it
        click(failed, R.id.dialog_Button_no);
        start(started(lookup, PHKRefillPrescriptionSubmitActivity.class));
    }

    @After
    public void keepTheServerKey() throws Exception {
        // Runs after every test, including one that stops between two serverKey calls, so a
        // changed key never carries over.
        serverKey(null);
    }

    // ---- steps -----------------------------------------------------------------------------------

    /** Home (which fetches the pharmacy mappings) and its refill tile. */
    private static Activity openRefill() throws Exception {
        HomeScreenActivity home = start(HomeScreenActivity.class);
        // Home fetches the pharmacy mappings. The lookup screen needs store 1021 mapped to
        // pharmacy 0112 before it can label the number rows.
        waitUntil(() -> "0112".equals(PHKPharmacyMapping.pharmacyIdForStoreId("1021")));
        home.findViewById(R.id.refill_item).performClick();
        return start(started(home, PHKRefillPrescriptionLookupActivity.class));
    }

    /** Phone, Spring Garden through the pharmacy row and 4711023 typed: ready to look up. */
    private static Activity ready() throws Exception {
        Activity lookup = openRefill();
        type(lookup.findViewById(R.id.phk_form_row_phone), PHONE);
        // Tapping the pharmacy row starts the locator that pickSpringGarden waits for.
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
        // The server's settings map holds the key under the same name as the app's string
        // resource. Restoring the app's value makes the checksums match again.
        Field settings = PharmacyServer.class.getDeclaredField("settings");
        settings.setAccessible(true);
        ((Map<String, String>) settings.get(PharmacyServer.start())).put("phk_prescription_refill_api_key",
                key != null ? key : RuntimeEnvironment.getApplication().getString(R.string.phk_prescription_refill_api_key));
    }

    /**
     * The newest record of the kind the server kept. It throws if nothing of that kind was kept.
     */
    private static String last(String kind) {
        List<String> kept = PharmacyServer.kept(kind);
        return kept.get(kept.size() - 1);
    }

    /** The locator opened in refill mode searches near a fix in Halifax; Spring Garden is handed back. */
    private static void pickSpringGarden(Activity lookup) throws Exception {
        Intent locator = started(lookup, PHKInitialStoreLocatorActivity.class);
        // The locator must have been started in refill mode.
        assertEquals("refill", locator.getStringExtra("locationsMode"));
        // The permissions are granted and the provider enabled before the locator starts, so it
        // can search near the simulated location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.6476);
        here.setLongitude(-63.5728);
        shadowOf(lm).simulateLocation(here);
        Activity found = start(locator);
        // This only waits until the store appears in the search results. The result is then
        // delivered by hand with store id 1021.
        waitUntil(() -> shows(found.getWindow().getDecorView(), "Lawtons Drugs Spring Garden"));
        shadowOf(lookup).receiveResult(locator, Activity.RESULT_OK, new Intent().putExtra("storeId", "1021"));
    }

    /** The activity's intent once the screen started it (the camera permission request stays under it). */
    private static Intent started(Activity from, Class<? extends Activity> screen) {
        // Only the head of the started-activity queue is compared, so the wanted screen must be
        // the next one waiting to be popped.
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
        // Holds one child per number, with the blank entry row last.
        return lookup.findViewById(R.id.detailsContainer);
    }

    /** The number row; -1 is the blank row at the end. */
    private static View rowOf(Activity lookup, int i) {
        // A negative index counts from the end. With three children, -1 gives index 2.
        return rows(lookup).getChildAt(i < 0 ? rows(lookup).getChildCount() + i : i);
    }

    /** Types into the blank row and presses the keyboard's Done. */
    private static void typeNumber(Activity lookup, String number) {
        EditText row = rowOf(lookup, -1).findViewById(R.id.editText);
        row.setText(number);
        // Setting the text alone locks nothing in. The screen acts on the editor's Done action, as
        // it would from the keyboard.
        row.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Rows 1 to 6 (row 0 keeps the processing delay): pickups from an hour after opening to an hour before closing. */
    private static void assertPickupsWithinHours(Activity submit) {
        Spinner days = submit.findViewById(R.id.dateSpinner), times = submit.findViewById(R.id.timeSpinner);
        assertEquals(7, days.getCount());
        for (int row = 1; row < 7; row++) {
            days.setSelection(row);
            idle();
            // The label's first three letters pick the hours. A "Mon" label gives {9, 21}, so the
            // slots must run from time(10) to time(20).
            int[] open = HOURS[WEEK.indexOf(((String) days.getItemAtPosition(row)).substring(0, 3))];
            assertEquals(time(open[0] + 1), times.getItemAtPosition(0));
            assertEquals(time(open[1] - 1), times.getItemAtPosition(times.getCount() - 1));
        }
    }

    private static String time(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        // Uses the default locale's short time format, so the expected text follows the locale
        // qualifier the test runs under.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(c.getTime());
    }

    /** Waits until the newest dialog shows the text. */
    private static Dialog dialogShowing(String text) {
        // Only the newest dialog is checked, so an older dialog that shows the same text never
        // matches.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        // Idles so the dialog's click handler, and whatever it posts to the main looper, runs
        // before the next step.
        idle();
    }
}
