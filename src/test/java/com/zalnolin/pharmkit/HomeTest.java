/*
 * Robolectric tests of the home screen that follow the real start path. home() launches the terms
 * screen, waits until its store data has arrived from PharmacyServer, accepts, and builds
 * HomeScreenActivity from the intent the terms screen started. freshProcess resets before every
 * test the static state that tests change: search results, the preferred pharmacy, bans and the
 * server's kill-switch answer. Helpers find dialogs and texts in view trees, click them and read
 * the intents the activity started, and chosen() unwraps chooser intents. Server callbacks arrive
 * asynchronously, so assertions on fetched data wait with waitUntil.
 */
package com.zalnolin.pharmkit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.zalnolin.pharmkit.model.*;
import com.zalnolin.pharmkit.ui.activities.newActivities.*;
import com.zalnolin.pharmkit.ui.activities.webcomponent.WebComponentActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

import stubserver.PharmacyServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    /**
     * Expected page addresses: the notice page Home loads from the local server and the terms page
     * bundled as an asset.
     */
    private static final String NOTICE = "http://localhost/pages/notice.html", TOS = "file:///android_asset/files/tos.html";

    @Before
    public void freshProcess() {
        // a new process starts with these empty; the test sandbox keeps them between tests
        PHKStoreSearchResult.Companion.allStoreSearchResults().clear();
        // setMyPharmacy(null) also saves an empty string, so PHKMyPharmacy.saved() finds nothing
        // on the next read.
        PHKMyPharmacy.setMyPharmacy(null);
        PharmKit.prescriptionBans = null;
        // Clears any kill-switch answer that a previous test gave the server.
        PharmacyServer.setKillSwitch(null);
    }

    /** Sets my pharmacy as a hit of the store locator would. */
    private static void myStore(String id) throws Exception {
        // Only id, description and location are given; the store's details come later from Home's
        // fetch, which is why tests wait on myInfo(). org.json's lenient parser accepts the single
        // quotes.
        PHKMyPharmacy.setMyPharmacy(new PHKStoreSearchResult(new JSONObject(
                "{'store-id':'" + id + "','description':'Store " + id + "','location':{'lat':45,'lng':-64}}")));
    }

    private static PHKStoreInformation myInfo() {
        // Null until Home has fetched the store's details, so callers poll it inside waitUntil.
        return PHKMyPharmacy.storeSearchResult().getStoreInformation();
    }

    /** The app's start: the terms screen (accepted once the store locations it loads are in), then Home as it starts it. */
    private static ActivityController<HomeScreenActivity> home() {
        PHKTermsOfServiceActivity terms = start(PHKTermsOfServiceActivity.class);
        // Accept is pressed only once the store cities have loaded, checked through one known
        // city, so Home starts with them in place.
        waitUntil(() -> PHKStoreCity.Companion.cityForNameAndTerritoryCode("St. John's", "NL") != null);
        // Without an accept button the click is skipped, and the intent the terms screen already
        // started is used.
        if (terms.findViewById(R.id.acceptButton) != null) {
            terms.findViewById(R.id.acceptButton).performClick();
        }
        // Returns the controller, not the activity, so tests can pause and resume Home to make it
        // refresh.
        return Robolectric.buildActivity(HomeScreenActivity.class, nextStarted(terms)).setup();
    }

    private static View dialogShowing(String text) {
        // Dialogs appear after network callbacks, so this waits until the newest dialog is showing
        // and contains the text; an older dialog with that text does not count.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Unlike shows(), this matches the whole text exactly and ignores visibility; it returns the
     * first match depth-first, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View hit = find(((ViewGroup) view).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    private static void click(View dialog, String label) {
        // Throws NullPointerException when no view has the label; idle() then runs whatever the
        // click posted to the main looper.
        find(dialog, label).performClick();
        idle();
    }

    private static Intent chosen(Activity activity) {
        // The activity starts a chooser, and the intent under test is the one wrapped in its
        // EXTRA_INTENT extra.
        return nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void homeShowsTilesSizedToTheScreenAndEachOpensItsModule() throws Exception {
        HomeScreenActivity home = home().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.header_image).getVisibility());
        for (String title : new String[] {"Refill Prescription", "New Prescription", "Transfer Prescription", "Weekly Flyer", "Find a Pharmacy"}) {
            assertTrue(title, shows(home.getWindow().getDecorView(), title));
        }
        DisplayMetrics m = new DisplayMetrics();
        home.getWindowManager().getDefaultDisplay().getRealMetrics(m);
        ViewGroup.LayoutParams row = home.findViewById(R.id.row02).getLayoutParams();
        // Rows are a fifth of the real screen height and three times that wide, capped at the
        // screen width, with the tile image half a row wide. E.g. a 1920 by 1080 px screen gives
        // 384 px rows, min(1152, 1080) = 1080 px wide, and a 192 px image.
        assertEquals(m.heightPixels / 5, row.height);
        assertEquals(Math.min(3 * row.height, m.widthPixels), row.width);
        assertEquals(row.height / 2, home.findViewById(R.id.locations_item).findViewWithTag("image").getLayoutParams().width);

        // The four native tiles pair by index with the activity each must open; each intent is
        // also built, to check that its screen does not finish at once.
        int[] tiles = {R.id.refill_item, R.id.new_item, R.id.transfer_item, R.id.locations_item};
        Class<?>[] screens = {PHKRefillPrescriptionLookupActivity.class, PHKNewPrescriptionActivity.class,
                PHKTransferPrescriptionActivity.class, PHKInitialStoreLocatorActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            Intent intent = nextStarted(home);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertFalse(start(intent).isFinishing());
        }
        // The flyer tile opens a web page that shows its title and loads the flyer address; the
        // close button finishes it.
        home.findViewById(R.id.weekly_flyers_item).performClick();
        Activity flyer = start(nextStarted(home));
        assertTrue(shows(flyer.getWindow().getDecorView(), "Weekly Flyers"));
        assertEquals("http://localhost/pages/flyer.html", shadowOf((WebView) flyer.findViewById(R.id.WebView_Component)).getLastLoadedUrl());
        flyer.findViewById(R.id.ImageButtonWeb_close).performClick();
        assertTrue(flyer.isFinishing());
    }

    @Test
    public void noticePageGoesBackForwardRefreshesAndFollowsLinks() throws Exception {
        HomeScreenActivity home = home().get();
        home.findViewById(R.id.notice_bar).performClick();
        WebComponentActivity page = (WebComponentActivity) start(nextStarted(home));
        assertTrue(shows(page.getWindow().getDecorView(), "Notice"));
        WebView web = page.findViewById(R.id.WebView_Component);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(NOTICE, shadow.getLastLoadedUrl());

        // the host has no web engine: the test keeps its history, and loads report success
        shadow.pushEntryToHistory(NOTICE);
        shadow.performSuccessfulPageLoadClientCallbacks();
        // the notice's links, as the WebView hands them to its client
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "lawtons:tos"));
        // The terms link's custom scheme is intercepted (shouldOverrideUrlLoading returns true)
        // and loads the bundled terms asset instead.
        assertEquals(TOS, shadow.getLastLoadedUrl());
        // Opening and closing the asset shows the bundled terms file exists, since the WebView
        // here never reads it.
        page.getAssets().open("files/tos.html").close();
        shadow.pushEntryToHistory(TOS);
        // Lets the page update its back and next buttons from the two-entry history before they
        // are checked.
        idle();
        View back = page.findViewById(R.id.ImageButtonWeb_back), next = page.findViewById(R.id.ImageButtonWeb_next);
        // At the last of two entries, back is enabled and next is not; going back to the first
        // entry disables back.
        assertTrue(back.isEnabled());
        assertFalse(next.isEnabled());
        back.performClick();
        assertEquals(NOTICE, web.getUrl());
        assertFalse(back.isEnabled());
        next.performClick();
        assertEquals(TOS, web.getUrl());
        page.findViewById(R.id.ImageButtonWeb_refresh).performClick();
        // Refresh reloads the current page once, as the shadow counts.
        assertEquals(1, shadow.getReloadInvocations());

        // A mail link is intercepted and sent out as an ACTION_SEND chooser, with the address in
        // EXTRA_EMAIL.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:care@lawtons.example"));
        Intent mail = chosen(page);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"care@lawtons.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void offlineTheNoticeAndTheFlyerSaySoAndClose() throws Exception {
        HomeScreenActivity home = home().get();
        // A null active network makes the device look offline to ConnectivityManager queries from
        // here on.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.findViewById(R.id.notice_bar).performClick();
        Activity notice = start(nextStarted(home));
        View offline = dialogShowing("The notice can't be shown while you're offline.");
        assertTrue(shows(offline, "Notice Unavailable"));
        click(offline, "OK");
        // Confirming the offline dialog finishes the notice screen.
        assertTrue(notice.isFinishing());

        home.findViewById(R.id.weekly_flyers_item).performClick();
        Activity flyer = start(nextStarted(home));
        click(dialogShowing("No Internet Connection"), "OK");
        assertTrue(flyer.isFinishing());
    }

    @Test
    public void eachResumeRefreshesMyStoreServicesBansMappingsAndNotifications() throws Exception {
        // Store 3005's fetched details must place it in territory NL, as asserted below.
        myStore("3005");
        ActivityController<HomeScreenActivity> controller = home();
        // Waits for everything Home fetches on start: the store's details, the bans, two new
        // notifications, the mapping of 3005 to 0301, and the FLU service.
        waitUntil(() -> myInfo() != null && PharmKit.prescriptionBans != null && FMSNotifications.getNewNotificationsCount() == 2
                && "0301".equals(PHKPharmacyMapping.pharmacyIdForStoreId("3005")) && PHKStoreService.Companion.storeServiceWithCode("FLU") != null);
        assertEquals("NL", myInfo().getCity().getTerritory().getCode());
        // Pause and resume must fetch again; the load after resume is the one expected to report
        // three services.
        controller.pause().resume();
        waitUntil(() -> myInfo().getServices().size() == 3);
        assertEquals("Flu shots", myInfo().getServices().get(1).name("en"));

        // The store is in NL, which the fetched bans cover, so the New Prescription tile shows the
        // ban message and starts no screen.
        controller.get().findViewById(R.id.new_item).performClick();
        dialogShowing("Photographed prescriptions cannot be accepted for pharmacies in Newfoundland and Labrador.");
        assertNull(nextStarted(controller.get()));
    }

    @Test
    public void killSwitchAlertAndKillShowTheirMessageAndButtonsAndTheAnswerIsCached() throws Exception {
        // Single quotes keep the JSON readable and are turned into double quotes before the server
        // gets it.
        PharmacyServer.setKillSwitch(("{'action':'alert','message':'A new version is out.','buttons':[{'label':'Later','type':'cancel'},"
                + "{'label':'Get it','type':'url','url':'https://example.org/app'}]}").replace('\'', '"'));
        ActivityController<HomeScreenActivity> home = home();
        View alert = dialogShowing("A new version is out.");
        assertTrue(shows(alert, "Important Message") && shows(alert, "Later"));
        // A url button opens its address with ACTION_VIEW.
        click(alert, "Get it");
        Intent browser = nextStarted(home.get());
        assertEquals(Intent.ACTION_VIEW + " https://example.org/app", browser.getAction() + " " + browser.getDataString());

        PharmacyServer.setKillSwitch(("{'action':'kill','message':'This version has stopped working.','buttons':[{'label':'Update','type':'url',"
                + "'url':'https://example.org/app'},{'label':'Retry','type':'reload'},{'label':'Quit','type':'cancel'}]}").replace('\'', '"'));
        // Counts the dialogs shown so far, so the wait below notices the next one whatever its
        // text.
        int shown = ShadowDialog.getShownDialogs().size();
        home.pause().resume();
        waitUntil(() -> ShadowDialog.getShownDialogs().size() > shown);
        // The server now answers kill, yet the alert comes back, because the earlier answer was
        // read from the cache.
        assertTrue("cached answer", shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "A new version is out."));
        ShadowDialog.getLatestDialog().dismiss();

        // Deleting the cache file forces a fresh query, which returns the kill answer; the delete
        // must succeed, which shows the answer was cached.
        assertTrue(new File(home.get().getCacheDir(), "killswitch-killswitch-key-1.0.cached").delete());
        home.pause().resume();
        // its buttons exit the process, so they are only looked at
        View kill = dialogShowing("This version has stopped working.");
        // The kill dialog has its own title and one entry for each button in the answer.
        for (String text : new String[] {"Update Required", "Update", "Retry", "Quit"}) {
            assertNotNull(text, find(kill, text));
        }
    }

    @Test
    public void aKillSwitchAnswerWithoutButtonsShowsItsMessage() throws Exception {
        // An empty button list still gives a dialog, with an OK button that closes it.
        PharmacyServer.setKillSwitch("{\"action\":\"alert\",\"message\":\"Our hours change on Monday.\",\"buttons\":[]}");
        home();
        View alert = dialogShowing("Our hours change on Monday.");
        assertTrue(shows(alert, "Important Message"));
        click(alert, "OK");
        // The latest dialog is still the alert, now closed, so OK opened no other dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void closedPreferredStoreIsReplacedAndThenCallAsksToPickAStore() throws Exception {
        // Store 2017 is reported closed, so Home warns and offers the store locator in place of
        // the preferred store.
        myStore("2017");
        HomeScreenActivity home = home().get();
        click(dialogShowing("The pharmacy you chose is no longer open."), "Find a Pharmacy");
        assertEquals(PHKInitialStoreLocatorActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        // Once the closed store is replaced, myPharmacy() gives null, so Call first asks for a
        // pharmacy to be chosen.
        home.findViewById(R.id.menu_call_container).performClick();
        click(dialogShowing("You haven't chosen your pharmacy yet."), "Find a Pharmacy");
        assertEquals(PHKInitialStoreLocatorActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void bottomBarCallsMyPharmacyOpensMyStoreAndListsNotifications() throws Exception {
        myStore("2011");
        ActivityController<HomeScreenActivity> controller = home();
        HomeScreenActivity home = controller.get();
        waitUntil(() -> myInfo() != null && FMSNotifications.getNewNotificationsCount() == 2);

        // A store with one number goes straight to a confirm dialog; Call then opens a chooser
        // around ACTION_DIAL with the dashes stripped from the number.
        home.findViewById(R.id.menu_call_container).performClick();
        click(dialogShowing("506-555-0121"), "Call");
        Intent dial = chosen(home);
        assertEquals(Intent.ACTION_DIAL + " tel:5065550121", dial.getAction() + " " + dial.getDataString());

        // The store tile passes the id in the storeId extra, and the details screen shows the
        // description that myStore set.
        home.findViewById(R.id.menu_store_container).performClick();
        Intent details = nextStarted(home);
        assertEquals("2011", details.getStringExtra("storeId"));
        assertTrue(shows(start(details).getWindow().getDecorView(), "Store 2011"));

        controller.pause().resume();
        // idleFor also runs tasks posted up to 500 ms ahead, which a plain idle() would leave
        // queued.
        shadowOf(home.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView badge = home.findViewById(R.id.menu_notification_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        home.findViewById(R.id.menu_notification_container).performClick();
        View list = dialogShowing("This week's flyer is here");
        assertTrue(shows(list, "Flu shot clinics are open"));
        // Opening the list marks both notifications as seen, and after Done the badge hides.
        assertEquals(0, FMSNotifications.getNewNotificationsCount());
        click(list, "Done");
        shadowOf(home.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void callOffersTwoOrThreeContactsToChooseFrom() throws Exception {
        myStore("1021");
        ActivityController<HomeScreenActivity> controller = home();
        HomeScreenActivity home = controller.get();
        waitUntil(() -> myInfo() != null);
        // The icon and, later, its container both open the contact choice.
        home.findViewById(R.id.menu_call_icon).performClick();
        // Store 1021 offers two contacts plus Cancel; store 1034 below also offers an after-hours
        // pharmacy line.
        View two = dialogShowing("Who would you like to call?");
        assertTrue(shows(two, "Pharmacy") && shows(two, "Cancel"));
        click(two, "Store");
        click(dialogShowing("902-555-0140"), "Call");
        assertEquals("tel:9025550140", chosen(home).getDataString());

        myStore("1034");
        // A changed saved store takes effect on the next resume, which loads the new store's
        // details.
        controller.pause().resume();
        waitUntil(() -> myInfo() != null);
        home.findViewById(R.id.menu_call_container).performClick();
        click(dialogShowing("Who would you like to call?"), "Pharmacy After Hours");
        click(dialogShowing("902-555-0152"), "Call");
        assertEquals("tel:9025550152", chosen(home).getDataString());
    }
}
