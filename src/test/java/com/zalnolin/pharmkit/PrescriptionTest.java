/*
 * Fills in and submits the prescription forms end to end under Robolectric. The tests cover a new
 * prescription with photos, a transfer with its agreement, filling from a saved profile, and the
 * rules that enable Submit. Robolectric does not start or finish activities by itself, so they are
 * kept on a manual back stack. open pauses the top and pushes a newly set-up activity, back
 * destroys the top and resumes the one below, and leave pauses the top that remains after each
 * test. Results from the locator, camera, gallery and profile list reach the form through
 * receiveResult, and submissions are read back from the server's kept list and the PDF it points
 * to.
 */
package com.zalnolin.pharmkit;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.pharmkit.model.PHKPharmacyMapping;
import com.zalnolin.pharmkit.model.PHKProfile;
import com.zalnolin.pharmkit.model.PHKProfileManager;
import com.zalnolin.pharmkit.model.PHKStoreSearchResult;
import com.zalnolin.pharmkit.ui.activities.newActivities.HomeScreenActivity;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.PharmacyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrescriptionTest extends AppTest {

    /** The back stack, top first; only the top screen is resumed. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @After
    public void leave() {
        // JUnit creates a new instance for each test, so the stack starts empty each time and only
        // the top still needs pausing.
        stack.pop().pause();
    }

    private Activity open(Intent intent) throws ClassNotFoundException {
        // Pausing the current top first mirrors Android covering it. The new activity is built
        // from the intent's component class and receives the intent, so it sees the extras.
        if (!stack.isEmpty()) stack.peek().pause();
        stack.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        return stack.peek().get();
    }

    private void back() {
        // The top goes through pause, stop and destroy before the screen below resumes, as after a
        // back press.
        stack.pop().pause().stop().destroy();
        stack.peek().resume();
    }

    /** Home's tile opens its form, once Home has loaded the pharmacy mappings. */
    private Activity formFromHome(int tile) throws Exception {
        Activity home = open(new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class));
        // Store 1021 must already map to a pharmacy id before a form opens, since the forms send
        // the mapped number (1021 is sent as 0112).
        waitUntil(() -> PHKPharmacyMapping.pharmacyIdForStoreId("1021") != null);
        home.findViewById(tile).performClick();
        return open(nextStarted(home));
    }

    private static void type(Activity form, int row, String text) {
        ((EditText) form.findViewById(row).findViewById(R.id.editText)).setText(text);
    }

    private static void patient(Activity form, String first, String last, String phone) {
        type(form, R.id.phk_form_row_first_name, first);
        type(form, R.id.phk_form_row_last_name, last);
        type(form, R.id.phk_form_row_phone, phone);
    }

    private static String text(Activity form, int row, int id) {
        return ((TextView) form.findViewById(row).findViewById(id)).getText().toString();
    }

    private static Dialog dialog() {
        // Idling first lets a dialog that is pending get shown before it is looked up.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static boolean dialogShows(String text) {
        return dialog() != null && shows(dialog().getWindow().getDecorView(), text);
    }

    private static void press(int button) {
        dialog().findViewById(button).performClick();
        idle();
    }

    private static void pickDate(Activity form, int day, int month, int year) {
        // The wheels are zero-based. The day is set as day - 1, the month is used directly as
        // Calendar's zero-based month, and the year is counted from 1900, so 10, 11, 1965 selects
        // items 9, 11 and 65.
        form.findViewById(R.id.datePicker).performClick();
        ((WheelView) dialog().findViewById(R.id.dayListView)).setCurrentItem(day - 1);
        ((WheelView) dialog().findViewById(R.id.monthListView)).setCurrentItem(month);
        ((WheelView) dialog().findViewById(R.id.yearListView)).setCurrentItem(year - 1900);
        // The horizontal button 0 confirms the chosen date and closes the picker.
        press(R.id.button_0_horizontal);
    }

    /** The locator, started by the pharmacy row, finds the stores near Halifax; its pick comes back. */
    private void pickPharmacy(Activity form, int row, String storeId) throws Exception {
        form.findViewById(row).performClick();
        Intent locator = nextStarted(form);
        // Permission, an enabled GPS provider and a last known location near Halifax let the
        // locator search from its first setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = form.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.645);
        fix.setLongitude(-63.58);
        shadowOf(lm).setLastKnownLocation(fix.getProvider(), fix);
        // The locator is run only so the store lands in PHKStoreSearchResult, which the form needs
        // to show it; the pick itself is delivered by hand.
        open(locator);
        waitUntil(() -> PHKStoreSearchResult.Companion.storeSearchResultWithId(storeId) != null);
        // The result is delivered while the locator is still on the stack; back() then removes the
        // locator and resumes the form.
        shadowOf(form).receiveResult(locator, Activity.RESULT_OK, new Intent().putExtra("storeId", storeId));
        back();
    }

    private static File picture(File file, String format) throws Exception {
        // A small 60x40 RGB image with a filled rectangle is enough for ImageIO to write a real
        // jpg or png file.
        BufferedImage picture = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        picture.getGraphics().fillRect(10, 10, 30, 20);
        ImageIO.write(picture, format, file);
        return file;
    }

    /** The camera writes its EXTRA_OUTPUT file (FileProvider, cache/shareable); the gallery hands back a file. */
    private static void addPhoto(Activity form, int row, boolean camera) throws Exception {
        ((ViewGroup) form.findViewById(R.id.detailsContainer)).getChildAt(row).findViewById(R.id.take_photo).performClick();
        // The first press closes the dialog that opens first, and the second chooses the source:
        // button two for the camera, button one for the gallery.
        press(R.id.dialog_Button_close);
        press(camera ? R.id.dialog_Button_two : R.id.dialog_Button_one);
        Intent started = nextStarted(form);
        Intent result = null;
        if (camera) {
            // The camera intent carries a FileProvider uri under the shareable path. The test
            // writes a jpg at the matching file in the cache directory, as a camera would, and
            // delivers a null result intent.
            Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals(form.getString(R.string.share_fileprovider), output.getAuthority());
            assertEquals("shareable", output.getPathSegments().get(0));
            picture(new File(new File(form.getCacheDir(), "shareable"), output.getLastPathSegment()), "jpg");
        } else {
            assertEquals(Intent.ACTION_PICK, started.getAction());
            // The gallery instead hands back the picture's file uri as the result data.
            result = new Intent().setData(Uri.fromFile(picture(new File(form.getFilesDir(), "gallery.png"), "png")));
        }
        shadowOf(form).receiveResult(started, Activity.RESULT_OK, result);
        idle();
    }

    private static JSONObject lastSubmission(int before) throws Exception {
        // The count taken before submitting is passed in, so a submission kept by an earlier test
        // is not mistaken for this one; the newest entry is returned.
        waitUntil(() -> PharmacyServer.kept("submissions").size() > before);
        List<String> kept = PharmacyServer.kept("submissions");
        return new JSONObject(kept.get(kept.size() - 1));
    }

    private static int pdfPages(JSONObject submission) throws Exception {
        // The PDF is read as ISO-8859-1 so every byte maps to one char. Pages are counted by the
        // marker with its trailing space, which does not match /Type /Pages; a split into three
        // pieces means two pages.
        String pdf = new String(Files.readAllBytes(Paths.get(submission.getString("pdf"))), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        return pdf.split("/Type /Page ").length - 1;
    }

    private static String savedProfiles() throws Exception {
        // Reads the profiles file in the app's files directory to check what was saved.
        return new String(Files.readAllBytes(Paths.get(RuntimeEnvironment.getApplication().getFilesDir().getPath(), "profiles.json")), StandardCharsets.UTF_8);
    }

    @Test
    public void newPrescriptionWithTwoPhotosIsSentAsATwoPagePdfAfterARetry() throws Exception {
        // Declaring the camera feature and an activity for ACTION_IMAGE_CAPTURE makes the camera
        // choice available to the form.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity form = formFromHome(R.id.new_item);
        View submit = form.findViewById(R.id.submitButton);
        patient(form, "Ada", "Lovelace", "9025550177");
        pickDate(form, 10, 11, 1965);
        pickPharmacy(form, R.id.phk_form_row_pharmacy, "1021");
        type(form, R.id.phk_form_row_notes, "Please call before filling");
        form.findViewById(R.id.theSwitch).performClick();
        assertTrue(shows(form.findViewById(R.id.phk_form_row_pharmacy), "Spring Garden"));
        // With everything but the photos filled in, Submit stays disabled.
        assertFalse(submit.isEnabled());
        addPhoto(form, 0, true);
        addPhoto(form, 1, false);
        assertTrue(submit.isEnabled());

        int before = PharmacyServer.kept("submissions").size();
        // The first upload fails, so nothing is kept and the failure dialog relabels its no button
        // as retry.
        PharmacyServer.failNext("/print-submission");
        submit.performClick();
        press(R.id.dialog_Button_close);
        press(R.id.dialog_Button_no);
        waitUntil(() -> dialogShows(form.getString(R.string.phk_new_prescription_failure_title)));
        assertEquals(form.getString(R.string.phk_new_prescription_failure_button_retry), ((TextView) dialog().findViewById(R.id.dialog_Button_no)).getText().toString());
        assertEquals(before, PharmacyServer.kept("submissions").size());
        // Pressing retry sends the form again, and this time the server keeps it.
        press(R.id.dialog_Button_no);
        JSONObject sent = lastSubmission(before);
        // storeNumber carries the mapped number 0112 for store 1021, not the store id.
        assertEquals("0112", sent.getString("storeNumber"));
        assertEquals("Lovelace", sent.getString("lastName"));
        // Each of the two photos becomes one page of the PDF.
        assertEquals(2, pdfPages(sent));

        waitUntil(() -> dialogShows(form.getString(R.string.phk_new_prescription_success_message_first_prescription)));
        press(R.id.dialog_Button_close);
        assertTrue(form.isFinishing());
        assertTrue(savedProfiles().contains("Lovelace"));
    }

    @Test
    public void transferWithItsAgreementIsSentAsAOnePagePdf() throws Exception {
        Activity form = formFromHome(R.id.transfer_item);
        View submit = form.findViewById(R.id.submitButton);
        // The phone is typed with dashes and sent reformatted as (902) 555-0188.
        patient(form, "Alan", "Turing", "902-555-0188");
        pickDate(form, 23, 5, 1952);
        assertFalse(submit.isEnabled());
        pickPharmacy(form, R.id.phk_form_row_transfer_to, "1034");
        // The agreement row holds its own switch, found inside phk_form_agreement.
        form.findViewById(R.id.phk_form_agreement).findViewById(R.id.theSwitch).performClick();
        assertTrue(submit.isEnabled());

        int before = PharmacyServer.kept("submissions").size();
        submit.performClick();
        JSONObject sent = lastSubmission(before);
        // Store 1034 is sent as its mapped number 0127.
        assertEquals("0127", sent.getString("storeNumber"));
        assertEquals("(902) 555-0188", sent.getString("phoneNumber"));
        // The transfer has no photos yet still produces a one-page PDF.
        assertEquals(1, pdfPages(sent));
        waitUntil(() -> dialogShows(form.getString(R.string.phk_transfer_prescription_success_title)));
        press(R.id.dialog_Button_close);
        assertTrue(form.isFinishing());
        assertTrue(savedProfiles().contains("Turing"));
    }

    @Test
    public void aSavedProfileFillsTheFormAndOneCanBeDeleted() throws Exception {
        // Two profiles saved before the form opens are what make the profiles button visible.
        PHKProfileManager.Companion.getInstance().addProfile(new PHKProfile("Grace", "Hopper", "Dec 9, 1906", "(902) 555-0101"));
        PHKProfileManager.Companion.getInstance().addProfile(new PHKProfile("Edsger", "Dijkstra", "May 11, 1930", "(902) 555-0102"));
        Activity form = formFromHome(R.id.transfer_item);
        View profilesButton = form.findViewById(R.id.profilesButton);
        assertEquals(View.VISIBLE, profilesButton.getVisibility());
        profilesButton.performClick();
        Intent pick = nextStarted(form);
        Activity profiles = open(pick);
        ListView list = profiles.findViewById(R.id.listView);
        assertTrue(shows(list, "Grace Hopper") && shows(list, "(902) 555-0102"));

        int count = list.getCount();
        // rowShowing returns a child index among the laid-out rows, so getChildAt reaches the same
        // row.
        list.getChildAt(rowShowing(list, "Edsger Dijkstra")).findViewById(R.id.deleteButton).performClick();
        // Here dialog_Button_no is the button that confirms the delete; the list then shrinks by
        // one and the file no longer holds the profile.
        press(R.id.dialog_Button_no);
        assertEquals(count - 1, list.getCount());
        assertFalse(shows(list, "Dijkstra"));
        assertFalse(savedProfiles().contains("Dijkstra"));

        int grace = rowShowing(list, "Grace Hopper");
        list.performItemClick(list.getChildAt(grace), grace, grace);
        assertTrue(profiles.isFinishing());
        // The profile list's result is handed to the form by hand before back() removes the list.
        shadowOf(form).receiveResult(pick, shadowOf(profiles).getResultCode(), shadowOf(profiles).getResultIntent());
        back();
        assertEquals("Grace", text(form, R.id.phk_form_row_first_name, R.id.editText));
        assertEquals("(902) 555-0101", text(form, R.id.phk_form_row_phone, R.id.editText));
        assertEquals("Dec 9, 1906", text(form, R.id.phk_form_row_date_of_birth, R.id.datePicker));
    }

    @Test
    public void theFormsRulesDecideWhenSubmitIsEnabled() throws Exception {
        Activity form = formFromHome(R.id.new_item);
        // A camera permission request cut short (e.g. by a rotation) comes back empty; the form stays.
        form.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertFalse(form.isFinishing());
        View submit = form.findViewById(R.id.submitButton);
        ViewGroup photos = form.findViewById(R.id.detailsContainer);
        addPhoto(form, 0, false);
        addPhoto(form, 1, false);
        patient(form, "Mary", "Somerville", "902555");
        pickDate(form, 26, 11, 1980);
        pickPharmacy(form, R.id.phk_form_row_pharmacy, "1021");
        // Six digits show as 902-555 and keep Submit disabled, while ten digits become (902)
        // 555-0177.
        assertEquals("902-555", text(form, R.id.phk_form_row_phone, R.id.editText));
        assertFalse(submit.isEnabled());
        type(form, R.id.phk_form_row_phone, "9025550177");
        assertEquals("(902) 555-0177", text(form, R.id.phk_form_row_phone, R.id.editText));
        assertTrue(submit.isEnabled());

        // Removing the first photo takes its own row away; the other photo and the add row stay.
        View second = photos.getChildAt(1);
        photos.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        press(R.id.dialog_Button_no);
        assertEquals(2, photos.getChildCount());
        assertEquals(second, photos.getChildAt(0));
        assertEquals(View.VISIBLE, photos.getChildAt(1).findViewById(R.id.take_photo).getVisibility());
        assertTrue(submit.isEnabled());

        // A date of birth in the future is refused and cleared (on 31 December the wheel, which
        // ends at this year, offers no later day).
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        if (tomorrow.get(Calendar.DAY_OF_YEAR) != 1) {
            // Calendar's month is zero-based, which is the form pickDate expects.
            pickDate(form, tomorrow.get(Calendar.DAY_OF_MONTH), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.YEAR));
            assertTrue(dialogShows(form.getString(R.string.phk_invalid_dob_title)));
            // button_0 dismisses the invalid-date dialog, after which the date field is empty.
            press(R.id.button_0);
            assertEquals("", text(form, R.id.phk_form_row_date_of_birth, R.id.datePicker));
            assertFalse(submit.isEnabled());
        }
        pickDate(form, 26, 11, 1980);
        assertTrue(submit.isEnabled());

        // A store the search did not return clears the pharmacy.
        form.findViewById(R.id.phk_form_row_pharmacy).performClick();
        // The locator started by the row is answered by hand with an id that is not among the
        // loaded search results.
        shadowOf(form).receiveResult(nextStarted(form), Activity.RESULT_OK, new Intent().putExtra("storeId", "9999"));
        assertFalse(shows(form.findViewById(R.id.phk_form_row_pharmacy), "Spring Garden"));
        assertFalse(submit.isEnabled());
    }

    private static int rowShowing(ListView list, String text) {
        // Only laid-out children are searched, so a row scrolled off screen counts as missing.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return i;
        }
        throw new AssertionError("no row shows " + text);
    }
}
