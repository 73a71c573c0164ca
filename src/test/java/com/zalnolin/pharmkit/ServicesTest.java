/*
 * Exercises the library services the app relies on. Telemetry events go into a SQLite file and are
 * uploaded in batches to PharmacyServer. Notifications are fetched, counted on the home badge and
 * marked read. Push tokens are registered, and pushes become alerts over the front screen. The
 * feedback prompt and form are driven through their dialogs. newProcess clears two static
 * singletons before each test. count() reads the telemetry database directly, and
 * PharmacyServer.kept and failNext check or break the uploads. The sleep helpers wait real time
 * and then idle the main looper, because several writes and uploads run off the main thread.
 */
package com.zalnolin.pharmkit;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.okhttp.ConnectionPool;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFirebaseMessagingService;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSEnterFeedbackDialogFragment;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity;
import com.zalnolin.pharmkit.model.PharmKitModule;
import com.zalnolin.pharmkit.ui.activities.newActivities.HomeScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.PharmacyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ServicesTest extends AppTest {

    /**
     * Request paths for failNext. ENTRIES is the telemetry table the counts query.
     */
    private static final String TELEMETRY = "/telemetry/lawtons/1/submit";
    private static final String ENTRIES = "FMSTELEMETRY_ENTRY";
    private static final String FEEDBACK = "/miscellaneous/feedback/lawtons/3/submit";

    /** As in a new process: telemetry opens this test's files/db/FMSTelemetry.db, no screen is in front. */
    @Before
    public void newProcess() throws Exception {
        // Both fields are static and would otherwise outlive a test. Nulling them means the next
        // telemetry call builds a new instance and no screen counts as in front.
        Field telemetry = FMSTelemetry.class.getDeclaredField("instance"), front = FMSActivity.class.getDeclaredField("foregroundActivity");
        telemetry.setAccessible(true);
        front.setAccessible(true);
        telemetry.set(null, null);
        front.set(null, null);
    }

    @Test
    public void appEventsLandInSqliteAndPastTenGoAsOneGzippedPutAndAreDeleted() {
        HomeScreenActivity home = start(HomeScreenActivity.class);
        waitUntil(() -> count(ENTRIES + " WHERE ITEM=?", FMSTelemetry.FMSApplicationDidBecomeActiveNotification) == 1);
        home.findViewById(R.id.locations_item).performClick();
        waitUntil(() -> count(ENTRIES + " WHERE ITEM='opened_module'") == 1);
        assertEquals(1, count("FMSTELEMETRY_DETAIL WHERE KEY='module_name' AND VALUE=?", PharmKitModule.kComponentNameFind));
        int sent = PharmacyServer.kept("telemetry").size();
        // The count starts at two, the become-active entry and the opened module, so each tap n
        // brings the table to n entries.
        for (int n = 3; n <= 10; n++) {
            home.findViewById(R.id.weekly_flyers_item).performClick();
            long entries = n;
            waitUntil(() -> count(ENTRIES) == entries);
        }
        // Ten stored entries are not yet enough to upload.
        assertEquals(sent, PharmacyServer.kept("telemetry").size());
        home.findViewById(R.id.weekly_flyers_item).performClick();
        // The server keeps one record per event, so the single upload adds eleven.
        waitUntil(() -> PharmacyServer.kept("telemetry").size() == sent + 11 && count(ENTRIES) == 0);
        assertEquals(0, count("FMSTELEMETRY_DETAIL"));
        String batch = PharmacyServer.kept("telemetry").subList(sent, sent + 11).toString();
        assertTrue(batch.contains("\"item\":\"FMSApplicationDidBecomeActiveNotification\"") && batch.contains("\"details\":{\"module_name\":\"find\"}"));
    }

    @Test
    public void anEventFirstAddedTwiceAtOnceKeepsBothAndAFailedUploadKeepsTheBatch() throws Exception {
        start(HomeScreenActivity.class);
        waitUntil(() -> count(ENTRIES) == 1);
        PHKTelemetryItems.TelemetryStoreInformation store = new PHKTelemetryItems.TelemetryStoreInformation();
        store.identifier = "1001";
        // New events each added twice at once (as the refill lookup reports each invalid number)
        // while another write holds the database: the threads find their names missing first.
        SQLiteDatabase writer = SQLiteDatabase.openDatabase(database().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        writer.beginTransaction();
        for (int i = 0; i < 2; i++) {
            PHKTelemetryItems.refillInvalidRx("expired", store);
            PHKTelemetryItems.openedMyStore();
            PHKTelemetryItems.newRxInitiated();
            PHKTelemetryItems.newRxAbandoned();
        }
        sleep(500);
        writer.endTransaction();
        writer.close();
        sleep(1000);
        // Eight is four event kinds written twice each.
        assertEquals(8, count(ENTRIES + " WHERE ITEM IN ('refill_invalid_rx', 'opened_mystore', 'new_rx_initiated', 'new_rx_abandoned')"));
        // Nine is those eight plus the become-active entry.
        assertEquals(9, count(ENTRIES));

        int sent = PharmacyServer.kept("telemetry").size();
        PHKTelemetryItems.openedNotifications();
        waitUntil(() -> count(ENTRIES) == 10);
        PharmacyServer.failNext(TELEMETRY);
        // This eleventh entry starts an upload, which fails.
        PHKTelemetryItems.openedNotifications();
        sleep(1000);
        // All eleven rows are still stored after the failed upload.
        assertEquals(11, count(ENTRIES));
        // The twelfth entry triggers a new upload, which sends everything and empties the table.
        PHKTelemetryItems.openedNotifications();
        waitUntil(() -> PharmacyServer.kept("telemetry").size() == sent + 12 && count(ENTRIES) == 0);
    }

    @Test
    public void eventsAddedAtOncePastTenAreEachSentOnce() throws Exception {
        start(HomeScreenActivity.class);
        waitUntil(() -> count(ENTRIES) == 1);
        for (int i = 0; i < 9; i++) PHKTelemetryItems.openedNotifications();
        waitUntil(() -> count(ENTRIES) == 10);
        int sent = PharmacyServer.kept("telemetry").size();
        for (int i = 0; i < 3; i++) PHKTelemetryItems.openedNotifications();
        waitUntil(() -> PharmacyServer.kept("telemetry").size() > sent);
        sleep(1000);
        List<String> batch = PharmacyServer.kept("telemetry").subList(sent, PharmacyServer.kept("telemetry").size());
        // No record was uploaded twice.
        assertEquals(batch.size(), new HashSet<>(batch).size());
        // Nothing was lost: the uploaded records and the rows left add up to all thirteen events.
        assertEquals(13, batch.size() + count(ENTRIES));
    }

    @Test
    public void notificationsAreFetchedCountedListedNewestFirstAndReadOnClose() {
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        HomeScreenActivity home = controller.get();
        View badge = home.findViewById(R.id.menu_notification_badge);
        assertEquals(View.GONE, badge.getVisibility());
        // Resuming posted the device to the register URL; the answer is stored and counted on the next resume.
        waitUntil(() -> FMSNotifications.getNewNotificationsCount() == 2);
        // Another pause and resume makes the screen count again and show the badge.
        controller.pause().resume();
        // The badge update is posted with a delay, so the main looper is advanced by 400 ms.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", ((TextView) badge).getText().toString());

        home.findViewById(R.id.menu_notification_icon).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.ListView);
        idle();
        assertEquals(2, list.getChildCount());
        assertTrue(shows(list.getChildAt(0), "This week's flyer is here") && shows(list.getChildAt(1), "Flu shot clinics are open"));
        // The newest notification is shown with a relative time, and the older one with a full
        // date and time.
        assertTrue(subtitle(list, 0).matches("3\\d minutes ago"));
        assertTrue(subtitle(list, 1).matches("\\w{3} \\d{1,2}, \\d{4} \\d\\d:\\d\\d [AP]M"));
        // An enabled icon marks an unread entry.
        assertTrue(list.getChildAt(0).findViewById(R.id.icon).isEnabled() && list.getChildAt(1).findViewById(R.id.icon).isEnabled());

        dialog.findViewById(R.id.titleLayoutPhone).findViewById(R.id.ImageButtonDone).performClick();
        idle();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, badge.getVisibility());
        home.findViewById(R.id.menu_notification_icon).performClick();
        ListView again = ShadowDialog.getLatestDialog().findViewById(R.id.ListView);
        idle();
        // After the list was closed, both icons show as read when it is opened again.
        assertFalse(again.getChildAt(0).findViewById(R.id.icon).isEnabled() || again.getChildAt(1).findViewById(R.id.icon).isEnabled());
    }

    @Test
    public void aNewTokenIsRegisteredGzipped() {
        // nanoTime makes the token unique, so the check cannot match a registration from an
        // earlier test.
        String token = "token-" + System.nanoTime();
        Robolectric.buildService(FMSFirebaseMessagingService.class).create().get().onNewToken(token);
        // The server reads the body only as gzip, as the request declares.
        waitUntil(() -> PharmacyServer.kept("tokens").contains(token));
    }

    @Test
    public void aPushShowsAnAlertOverTheFrontScreenAndNothingWithoutOne() {
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        FMSFirebaseMessagingService service = Robolectric.buildService(FMSFirebaseMessagingService.class).create().get();
        service.onMessageReceived(push("Flu shots", "Clinics open today at your pharmacy."));
        idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof FMSAlertController && alert.isShowing());
        assertTrue(shows(alert.getWindow().getDecorView(), "Flu shots") && shows(alert.getWindow().getDecorView(), "Clinics open today at your pharmacy."));
        click(alert.getWindow().getDecorView(), "OK");
        assertFalse(alert.isShowing());

        // Once Home is paused no screen is in front, so the next push has nothing to show an alert
        // over.
        home.pause();
        service.onMessageReceived(push("Later", "Nobody sees this."));
        idle();
        // The newest dialog is still the first alert, so the second push showed nothing.
        assertEquals(alert, ShadowDialog.getLatestDialog());
    }

    @Test
    public void afterEnoughModuleLaunchesThePromptOpensAndSortOfSendsTheFeedback() throws Exception {
        FMSPromptForFeedbackActivity prompt = (FMSPromptForFeedbackActivity) start(promptFromHome());
        Dialog initial = ShadowDialog.getLatestDialog();
        assertTrue(shows(initial.getWindow().getDecorView(), "Enjoying the Lawtons Drugs app?"));
        initial.findViewById(R.id.btn_feedback_init_alert_sort_of).performClick();
        idle();
        send(prompt, "Bigger buttons, please.");
        waitUntil(() -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Thank You"));
        String kept = PharmacyServer.kept("feedback").toString();
        assertTrue(kept.contains("\"text\":\"Bigger buttons, please.\"") && kept.contains("\"like-the-app\":\"neutral\""));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_feedback_thanks_ok).performClick();
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void feedbackErrorOffersRetryYesOffersTheStoreAndLaterWaits() throws Exception {
        Intent promptIntent = promptFromHome();
        FMSPromptForFeedbackActivity prompt = (FMSPromptForFeedbackActivity) start(promptIntent);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_feedback_init_alert_no).performClick();
        sleep(1000);
        // Counted once the prompt has settled. The failed send must not leave any more pool
        // connections in use than this.
        int inUse = inUse();
        PharmacyServer.failNext(FEEDBACK);
        send(prompt, "The map is slow.");
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof FMSAlertController);
        assertTrue(inUse() <= inUse); // the failed answer gave its connection back
        View error = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(shows(error, "Feedback not sent") && shows(error, "Your feedback could not be sent."));
        click(error, "Try Again");
        waitUntil(() -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Thank You"));
        assertTrue(PharmacyServer.kept("feedback").toString().contains("\"text\":\"The map is slow.\",\"like-the-app\":\"negative\""));

        // The same intent opens a new prompt, and this time the answer is yes.
        FMSPromptForFeedbackActivity yes = (FMSPromptForFeedbackActivity) start(promptIntent);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_feedback_init_alert_yes).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.prompt_feedback_positive_tv_rate_app).performClick();
        Intent store = nextStarted(yes);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + yes.getPackageName(), store.getDataString());

        // Later, then as many launches again: no prompt (it waits 30 days as well).
        FMSPromptForFeedbackActivity later = (FMSPromptForFeedbackActivity) start(promptIntent);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_feedback_init_alert_remind_later).performClick();
        assertTrue(later.isFinishing());
        HomeScreenActivity home = start(HomeScreenActivity.class);
        // Every launch now starts only the module, with nothing else queued after it.
        for (int i = 0; i < threshold(home); i++) {
            home.findViewById(R.id.transfer_item).performClick();
            nextStarted(home);
            assertNull(nextStarted(home));
        }
    }

    /** A developer's screen that shows the feedback form and hears what it reports. */
    public static class FormHost extends FragmentActivity implements FMSEnterFeedbackDialogFragment.FeedBackFormDialogFragmentListener {
        /**
         * Static so the test can read it after the host is destroyed. The test clears it first.
         */
        static final List<String> heard = new ArrayList<>();
        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            // Added only on the first create. After a rotation the fragment manager brings the
            // fragment back itself, so adding it again would make two.
            if (state == null) getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FMSEnterFeedbackDialogFragment()).addToBackStack(null).commit();
        }
        public void onFeedBackFormSend(FMSFeedback feedback) { heard.add("sent " + feedback.text); }
        /**
         * The host finishes on cancel, so the test can destroy it straight after.
         */
        public void onFeedbackFormCanceled() { heard.add("canceled"); finish(); }
    }

    @Test
    public void feedbackFormOutlivesARotationAndReportsOneCancel() {
        FormHost.heard.clear();
        ActivityController<FormHost> host = Robolectric.buildActivity(FormHost.class).setup();
        Configuration turned = new Configuration(host.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric recreates the activity for the new configuration, so the form has to survive
        // that recreation.
        host.configurationChange(turned);
        idle();
        // The rotation alone reported neither a send nor a cancel.
        assertTrue(FormHost.heard.isEmpty());
        host.get().findViewById(R.id.btn_feedback_form_cancel).performClick();
        host.pause().stop().destroy();
        // Tearing the host down after the cancel reports nothing more, so exactly one cancel was
        // heard.
        assertEquals(List.of("canceled"), FormHost.heard);
    }

    /** Launches the refill module from the home tiles until the prompt opens; returns its intent. */
    private static Intent promptFromHome() {
        HomeScreenActivity home = start(HomeScreenActivity.class);
        // Every launch before the threshold starts only the refill lookup. The threshold-th launch
        // also starts the prompt.
        for (int i = 1; i < threshold(home); i++) {
            home.findViewById(R.id.refill_item).performClick();
            assertTrue(nextStarted(home).getComponent().getClassName().endsWith("PHKRefillPrescriptionLookupActivity"));
            assertNull(nextStarted(home));
        }
        home.findViewById(R.id.refill_item).performClick();
        Intent prompt = nextStarted(home); // the latest started comes first, then the module
        nextStarted(home);
        assertEquals(FMSPromptForFeedbackActivity.class.getName(), prompt.getComponent().getClassName());
        return prompt;
    }

    /** Connections of the shared client's pool that a call still holds. */
    private static int inUse() {
        // Connections the pool holds minus those that are idle: the ones a call still holds.
        return ConnectionPool.getDefault().getConnectionCount() - ConnectionPool.getDefault().getIdleConnectionCount();
    }

    private static int threshold(HomeScreenActivity home) {
        return home.getResources().getInteger(R.integer.fms_feedback_tracker_initial_threshold);
    }

    private static void send(FMSPromptForFeedbackActivity prompt, String text) {
        ((EditText) prompt.findViewById(R.id.edt_feedback_form_extra_reasons)).setText(text);
        prompt.findViewById(R.id.btn_feedback_form_send).performClick();
    }

    private static RemoteMessage push(String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        return new RemoteMessage(bundle);
    }

    /** Counts rows of the app's telemetry database, e.g. count("FMSTELEMETRY_ENTRY WHERE ITEM=?", name). */
    private static long count(String tableAndWhere, String... args) {
        // Returns -1 until telemetry has created the file, so waits such as count(...) == 0 stay
        // false until then.
        if (!database().exists()) {
            return -1;
        }
        // Opened read-only and closed after each count, so no handle stays open alongside the
        // app's writer.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database().getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // tableAndWhere is joined into the SQL text as it stands. Only the args are bound, one for
        // each ? placeholder.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + tableAndWhere, args)) {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            db.close();
        }
    }

    private static File database() {
        return new File(FMSApplication.getInstance().getFilesDir(), "db/FMSTelemetry.db");
    }

    private static String subtitle(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.item_subtitle)).getText().toString();
    }

    /**
     * Walks the tree depth first and clicks every visible TextView whose text matches exactly, not
     * just the first. Only each view's own visibility is checked, not its parents'.
     */
    private static void click(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.getVisibility() == View.VISIBLE) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static void sleep(long millis) throws InterruptedException {
        // Waits in real time so background writes and uploads can run, then idles the main looper
        // so their posted results are handled.
        Thread.sleep(millis);
        idle();
    }
}
