/*
 * Drives the store locator and its details screen through Robolectric against PharmacyServer. The
 * tests cover listing stores from a simulated GPS location or from a typed search, opening store
 * details and the intents they start, saving a preferred pharmacy, returning a picked store id to
 * a form, and the error dialogs. restart resets the static state the screens share: search
 * results, the preferred pharmacy, the mapping's enabled flag and the prescription bans. Saved
 * preferences survive that reset. The helpers chain: open or openNearHalifax builds the locator,
 * listed, type and search wait for results or suggestions, details taps a row and starts the
 * intent it produced, and row, tap, find and clickText reach views inside lists and dialogs.
 */
package com.zalnolin.pharmkit;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.pharmkit.model.*;
import com.zalnolin.pharmkit.ui.activities.newActivities.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.PharmacyServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5-8: find a pharmacy (GPS, text), store details, my pharmacy, picking one for a form. */
public class LocatorTest extends AppTest {

    /**
     * Names of the two stores the Halifax-area searches list; several tests compare the list order
     * and the marker order against them.
     */
    private static final String SPRING_GARDEN = "Lawtons Drugs Spring Garden", PORTLAND = "Lawtons Drugs Portland Street";

    /** Before each test, and as a restart: the process's statics go, the saved preferences stay. */
    @Before
    public void restart() throws Exception {
        // Cleared first because the results list is static and listed() checks every entry in it,
        // so entries left from an earlier test would count.
        PHKStoreSearchResult.Companion.allStoreSearchResults().clear();
        // Reflection reaches the private static fields. The boolean goes back to false and the
        // reference to null, so the preferred pharmacy and the mapping's enabled flag are unset as
        // after a fresh launch.
        for (Field field : new Field[] {PHKMyPharmacy.class.getDeclaredField("myPharmacy"), PHKPharmacyMapping.class.getDeclaredField("enabled")}) {
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? false : null);
        }
        // Nulling the bans lets a test wait for HomeScreenActivity to load them again.
        PharmKit.prescriptionBans = null;
        // The host has no geocoding service (Robolectric's blocking Geocoder call only times out).
        ShadowGeocoder.setIsPresent(false);
    }

    @Test
    public void aGpsFixListsTheNearbyStoresPreferredFirstWithMarkers() throws Exception {
        // From the simulated point 44.65,-63.58, SPRING_GARDEN (44.6425,-63.579) is nearer than
        // PORTLAND (44.67,-63.568), which is why details(…, 0) elsewhere opens SPRING_GARDEN.
        // Here, setting PORTLAND as my pharmacy is what moves it to the top.
        PHKMyPharmacy.setMyPharmacy(new PHKStoreSearchResult(new JSONObject("{store-id:'1034',description:'" + PORTLAND + "',location:{lat:44.67,lng:-63.568}}")));
        PHKInitialStoreLocatorActivity locator = openNearHalifax(null);
        ListView list = listed(locator);
        assertEquals(List.of(PORTLAND, SPRING_GARDEN), texts(list, R.id.phk_store_name));
        // The rows come straight from the adapter's getView, so they are checked even if the list
        // has not laid them out. Only the first should carry the preferred label, and the second
        // shows the hours line instead.
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        assertTrue(shows(first, "My Pharmacy") && shows(second, "Store today:"));
        assertFalse(shows(second, "My Pharmacy"));
        // The map's marker titles follow the same order as the list.
        assertEquals(List.of(PORTLAND, SPRING_GARDEN), markerTitles(locator));
    }

    @Test
    public void typingACityATerritoryOrAPlaceSuggestsAndSearches() throws Exception {
        PHKInitialStoreLocatorActivity locator = open(null);
        ListView suggestions = type(locator, "Mon", "Search near"), list = locator.findViewById(R.id.pharmacy_list);
        // The city appears both before and after the Search near entry; position 2, the entry
        // under Search near, is the one tapped next to start a store search.
        assertEquals(List.of("Moncton, New Brunswick", "Search near", "Moncton, New Brunswick"), texts(suggestions, R.id.phk_name));
        tap(suggestions, 2);
        waitUntil(() -> texts(list, R.id.phk_store_name).equals(List.of("Lawtons Drugs Main Street Moncton")));
        assertEquals(View.GONE, suggestions.getVisibility());

        // A province suggestion searches the whole territory, and the same two stores come back in
        // the same order on the list and on the map.
        search(locator, "Scot", "Nova Scotia");
        waitUntil(() -> texts(list, R.id.phk_store_name).equals(List.of(PORTLAND, SPRING_GARDEN)));
        assertEquals(List.of(PORTLAND, SPRING_GARDEN), markerTitles(locator));
    }

    @Test
    public void aStoresDetailsExpandAndStartDirectionsCallAndEmail() throws Exception {
        PHKDetailsStoreLocatorActivity details = details(openNearHalifax(null), 0);
        ListView rows = details.findViewById(R.id.fragmentList);
        assertEquals(SPRING_GARDEN, title(details));
        // Row 1's container is expected to show nothing until the tap that expands it.
        assertFalse(shows(row(rows, 1).findViewById(R.id.phk_container), ""));
        View hours = tap(rows, 1);
        assertTrue(shows(hours, "Monday") && shows(hours, "8:00 AM - 10:00 PM"));
        View contact = tap(rows, 2);
        clickText(contact, "902-555-0141");
        // Call and email are started through a chooser, so the real intent is read from the
        // started intent's EXTRA_INTENT.
        Intent call = nextStarted(details).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL + " tel:902-555-0141", call.getAction() + " " + call.getData());
        clickText(contact, "pharmacy1021@lawtons.example");
        Intent mail = nextStarted(details).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " pharmacy1021@lawtons.example", mail.getAction() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        row(rows, 0).findViewById(R.id.phk_directions).performClick();
        // Directions are started directly, with the maps package set and the destination
        // coordinates written to six decimals.
        Intent directions = nextStarted(details);
        assertEquals("com.google.android.apps.maps google.navigation:q=44.642500,-63.579000", directions.getPackage() + " " + directions.getData());

        GoogleMap map = map(details);
        // Marker 1 is the other store; clicking it switches the title and the address row to that
        // store without leaving the screen.
        map.clickMarker(map.getMarkers().get(1));
        assertEquals(PORTLAND, title(details));
        assertTrue(shows(row(rows, 0), "120 Portland St"));
    }

    @Test
    public void setAsMyPharmacySurvivesARestart() throws Exception {
        PHKDetailsStoreLocatorActivity details = details(openNearHalifax(null), 0);
        ListView rows = details.findViewById(R.id.fragmentList);
        // The button is found by its exact label, and after the click the same row is expected to
        // show the preferred label.
        clickText(row(rows, 0), "Set as my pharmacy");
        assertTrue(shows(row(rows, 0), "My Pharmacy"));

        // restart() drops the in-memory preferred pharmacy, so the title after reopening can only
        // come from what was saved.
        restart();
        HomeScreenActivity home = start(HomeScreenActivity.class);
        // The bottom bar's store entry starts the details screen for the saved pharmacy.
        home.findViewById(R.id.menu_store_container).performClick();
        assertEquals(SPRING_GARDEN, title(start(nextStarted(home))));
    }

    @Test
    public void pickingForAFormReturnsTheStoreId() throws Exception {
        PHKInitialStoreLocatorActivity locator = openNearHalifax("fill");
        listed(locator);
        // In fill mode the details screen offers Select this pharmacy, and pick answers No to
        // making it the preferred pharmacy.
        Intent picked = pick(details(locator, 0), "Select this pharmacy");
        assertEquals("1021", picked.getStringExtra("storeId"));
        // Robolectric does not pass results between activities by itself, so the details screen's
        // result is handed to the locator by hand. The locator must then set it as its own result
        // and finish.
        shadowOf(locator).receiveResult(shadowOf(locator).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertEquals(Activity.RESULT_OK, shadowOf(locator).getResultCode());
        assertEquals("1021", shadowOf(locator).getResultIntent().getStringExtra("storeId"));
        assertTrue(locator.isFinishing());
        // Because the prompt was answered No, no preferred pharmacy was set.
        assertNull(PHKMyPharmacy.myPharmacy());
    }

    @Test
    public void fillRefusesABannedProvinceWhileTransferAndRefillTakeIt() throws Exception {
        start(HomeScreenActivity.class);
        // HomeScreenActivity loads the prescription bans and the store-to-pharmacy mapping. The
        // loop needs both, and 3005 is the store that the Newfoundland search lists first.
        waitUntil(() -> PharmKit.prescriptionBans != null && PHKPharmacyMapping.pharmacyIdForStoreId("3005") != null);
        for (String mode : new String[] {"fill", "transfer", "refill"}) {
            PHKInitialStoreLocatorActivity locator = open(mode);
            search(locator, "Newf", "Newfoundland and Labrador");
            PHKDetailsStoreLocatorActivity details = details(locator, 0);
            // Only fill refuses: its dialog names the province and the details screen stays open.
            // Transfer uses a different button label, but both other modes return the store id.
            if (mode.equals("fill")) {
                clickText(row(details.findViewById(R.id.fragmentList), 0), "Select this pharmacy");
                assertTrue(dialogShows("Photographed prescriptions cannot be accepted for pharmacies in Newfoundland and Labrador."));
                assertFalse(details.isFinishing());
            } else {
                assertEquals("3005", pick(details, mode.equals("transfer") ? "Transfer to this pharmacy" : "Select this pharmacy").getStringExtra("storeId"));
            }
        }
    }

    @Test
    public void theListHoldsOnlyTheMappedStoresTheSearchFound() throws Exception {
        // The preferred pharmacy is set and then restart() clears the in-memory copy, leaving only
        // the saved one.
        PHKMyPharmacy.setMyPharmacy(new PHKStoreSearchResult(new JSONObject("{store-id:'2011',description:'Moncton',location:{lat:46.09,lng:-64.78}}")));
        restart();
        // The mapping file lists 1021 and 2011 only. Once it is enabled, the Halifax search keeps
        // SPRING_GARDEN (1021) and drops PORTLAND (1034), which has no entry.
        FMSFile.saveStringToFile(PHKPharmacyMapping.file(), "{\"1021\": \"0112\", \"2011\": \"0203\"}");
        PHKPharmacyMapping.enable();
        assertEquals(List.of(SPRING_GARDEN), texts(listed(openNearHalifax(null)), R.id.phk_store_name));

        // Back home, the bottom bar's store details still find my pharmacy.
        HomeScreenActivity home = start(HomeScreenActivity.class);
        // The preferred store 2011 is not among the Halifax results, so Home has to look it up
        // before its bottom bar can open it.
        waitUntil(() -> PHKStoreSearchResult.Companion.storeSearchResultWithId("2011") != null);
        home.findViewById(R.id.menu_store_container).performClick();
        assertTrue(shows(start(nextStarted(home)).getWindow().getDecorView(), "Moncton"));
    }

    @Test
    public void aSearchWithNoMatchAndAServerErrorShowTheirMessages() throws Exception {
        PHKInitialStoreLocatorActivity locator = openNearHalifax(null);
        ListView list = listed(locator);
        search(locator, "Tru", "Truro, Nova Scotia");
        // The search for this city returns no stores, so it ends in the no-match dialog rather
        // than an empty list alone.
        waitUntil(() -> dialogShows("No pharmacies matched your search."));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_Button_close).performClick();
        idle();
        // The list and the map show the empty result, and a tap where the first row was is harmless.
        assertEquals(0, list.getChildCount());
        assertEquals(List.of(), markerTitles(locator));
        // A down/up pair at 10,10 lands where the first row was; with the empty adapter the test
        // only needs this not to throw.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        }
        idle();

        // failNext makes the next request to that path fail, which leads to the unreachable-server
        // dialog.
        PharmacyServer.failNext("/pharmacy/find-a-pharmacy");
        search(locator, "Scot", "Nova Scotia");
        waitUntil(() -> dialogShows("We couldn't reach the server."));
        // No progress dialog may still be showing once the error dialog is up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
    }

    @Test
    public void aNewSearchReachesTheShownListOnlyWithItsRefresh() throws Exception {
        PHKInitialStoreLocatorActivity locator = open(null);
        search(locator, "Scot", "Nova Scotia");
        ListView list = listed(locator), suggestions = type(locator, "Mon", "Search near");
        // Unlike tap(), this click is not followed by idle(), so the reply can arrive while the
        // main looper has not run.
        suggestions.performItemClick(row(suggestions, 2), 2, 2);
        Thread.sleep(2000); // the reply is parsed while the UI thread is busy elsewhere
        // the rows the list last laid out are still its adapter's, until the list is told of the new ones
        assertEquals(list.getCount(), list.getAdapter().getCount());
        waitUntil(() -> texts(list, R.id.phk_store_name).equals(List.of("Lawtons Drugs Main Street Moncton")));
    }

    @Test
    public void anInterruptedPermissionRequestAsksAgainAndNoSearchStarts() throws Exception {
        PHKInitialStoreLocatorActivity locator = open(null);
        // Empty permission and result arrays are how an interrupted request comes back, so neither
        // a grant nor a denial can be read from them.
        locator.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertTrue(dialogShows(locator.getString(R.string.phk_need_location_access_message)));
        assertTrue(gps().getLocationUpdateListeners().isEmpty());
    }

    /** Before any fix: the screens wait for one and let go when closed; the details screen's rows follow the first fix. */
    @Test
    public void withoutAFixTheScreensWaitForOneAndTheDetailsKeepSwitchingStores() throws Exception {
        // No permission and no location are set here, so the locator is reached through a text
        // search while it waits for a location.
        ActivityController<PHKInitialStoreLocatorActivity> locator = Robolectric.buildActivity(PHKInitialStoreLocatorActivity.class).setup();
        search(locator.get(), "Scot", "Nova Scotia");
        tap(listed(locator.get()), 0);
        Intent intent = shadowOf(locator.get()).getNextStartedActivityForResult().intent;
        // The listeners are copied because the shadow's list changes as listeners are added and
        // removed.
        List<LocationListener> locatorWaits = new ArrayList<>(gps().getLocationUpdateListeners());
        assertFalse(locatorWaits.isEmpty());
        ActivityController<PHKDetailsStoreLocatorActivity> first = Robolectric.buildActivity(PHKDetailsStoreLocatorActivity.class, intent).setup();
        // The details screen registers its own listener. Destroying it must remove only that one,
        // and destroying the locator must remove the rest.
        assertNotEquals(locatorWaits, gps().getLocationUpdateListeners());
        first.pause().stop().destroy();
        assertEquals(locatorWaits, gps().getLocationUpdateListeners());
        locator.pause().stop().destroy();
        assertTrue(gps().getLocationUpdateListeners().isEmpty());

        // A new details screen is built from the same intent, and then a first location arrives.
        // After that, clicking a marker must still update both the title and the rows.
        PHKDetailsStoreLocatorActivity details = Robolectric.buildActivity(PHKDetailsStoreLocatorActivity.class, intent).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.65);
        fix.setLongitude(-63.58);
        gps().simulateLocation(fix);
        idle();
        GoogleMap map = map(details);
        map.clickMarker(map.getMarkers().get(1));
        assertEquals(SPRING_GARDEN, title(details));
        assertTrue(shows(row(details.findViewById(R.id.fragmentList), 0), "5640 Spring Garden Rd"));
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private static ShadowLocationManager gps() {
        // Shadow of the app's location manager, whose listener list the permission and lifecycle
        // tests inspect.
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** The locator as Home (no mode) or a form (fill, transfer, refill) opens it. */
    private static PHKInitialStoreLocatorActivity open(String mode) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PHKInitialStoreLocatorActivity.class);
        // The locationsMode extra tells the locator which form opened it; without the extra the
        // screen behaves as opened from Home.
        return (PHKInitialStoreLocatorActivity) start(mode == null ? intent : intent.putExtra("locationsMode", mode));
    }

    /** The host's part of a GPS fix in Halifax (permission and location), then the locator. */
    private static PHKInitialStoreLocatorActivity openNearHalifax(String mode) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Permission is granted and a location simulated before the activity exists, so the
        // locator can use them from its first setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.65);
        fix.setLongitude(-63.58);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return open(mode);
    }

    /** Waits for the list of stores and their details. */
    private static ListView listed(PHKInitialStoreLocatorActivity locator) {
        ListView list = locator.findViewById(R.id.pharmacy_list);
        // Beyond a non-empty adapter, this also waits until every search result has its store
        // information, so a details screen opened afterwards has it.
        waitUntil(() -> list.getAdapter() != null && !list.getAdapter().isEmpty() && PHKStoreSearchResult.Companion.allStoreSearchResults()
                .stream().allMatch(result -> result.getStoreInformation() != null));
        return list;
    }

    /** Types once the screen has the provinces and cities; waits for a suggestion. */
    private static ListView type(PHKInitialStoreLocatorActivity locator, String text, String suggestion) {
        ListView suggestions = locator.findViewById(R.id.searchResults);
        // Any territory matching an empty search string shows that the province and city data has
        // loaded; text typed earlier would find no suggestions.
        waitUntil(() -> !PHKStoreTerritory.Companion.territoriesMatchingSearchString("", "en").isEmpty());
        ((TextView) locator.findViewById(R.id.searchBox)).setText(text);
        waitUntil(() -> texts(suggestions, R.id.phk_name).contains(suggestion));
        return suggestions;
    }

    private static void search(PHKInitialStoreLocatorActivity locator, String text, String suggestion) {
        ListView suggestions = type(locator, text, suggestion);
        // indexOf takes the first row with that exact text, so when a city appears twice the
        // earlier entry is tapped.
        tap(suggestions, texts(suggestions, R.id.phk_name).indexOf(suggestion));
    }

    /** Taps a store in the locator's list and opens the details screen it starts. */
    private static PHKDetailsStoreLocatorActivity details(PHKInitialStoreLocatorActivity locator, int position) throws Exception {
        tap(listed(locator), position);
        // peek leaves the intent queued, so a later getNextStartedActivityForResult in the same
        // test still returns it, as pickingForAFormReturnsTheStoreId relies on.
        return (PHKDetailsStoreLocatorActivity) start(shadowOf(locator).peekNextStartedActivityForResult().intent);
    }

    /** Taps the pick button, answers No to "make it my pharmacy"; the screen's result. */
    private static Intent pick(PHKDetailsStoreLocatorActivity details, String label) {
        clickText(row(details.findViewById(R.id.fragmentList), 0), label);
        // The prompt about the preferred pharmacy appears before the screen sets its result;
        // answering No leaves the preferred pharmacy unchanged.
        assertTrue(dialogShows("Would you like to make this your pharmacy?"));
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "No");
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        return shadowOf(details).getResultIntent();
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, and only while it is showing, so a dismissed dialog's
        // text no longer matches.
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    private static String title(Activity activity) {
        // The title is read from the action bar's custom view rather than the activity's title.
        return ((TextView) ((AppCompatActivity) activity).getSupportActionBar().getCustomView().findViewById(R.id.TextView01_TitleBar)).getText().toString();
    }

    private static GoogleMap map(AppCompatActivity activity) {
        // The one-element array lets the callback store the map; idle() gives getMapAsync the
        // chance to run a callback it posts instead of calling at once.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMap).getChildFragmentManager()
                .findFragmentById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static List<String> markerTitles(AppCompatActivity activity) {
        List<String> titles = new ArrayList<>();
        map(activity).getMarkers().forEach(marker -> titles.add(marker.getTitle()));
        return titles;
    }

    /** The rows' texts as the list shows them when scrolled through. */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // A list without an adapter yields an empty list; a row lacking a view with that id would
        // throw.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Scrolls the list to the row and returns its view. */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        idle();
        // setSelection scrolls so the row is laid out. The child index is the position minus the
        // first visible position, so position 5 with row 3 first visible is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static View tap(ListView list, int position) {
        View row = row(list, position);
        // The row's position is passed both as the position and as the id.
        list.performItemClick(row, position, position);
        idle();
        return row;
    }

    private static void clickText(View view, String text) {
        View found = find(view, text);
        // On failure the assertion message names the text that was not found.
        assertNotNull(text, found);
        found.performClick();
        idle();
    }

    /** The view showing the text, or its parent when only the parent takes clicks. */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            // A label inside a clickable container is usually not clickable itself, so the click
            // goes to its parent; only one level up is tried.
            return view.isClickable() ? view : (View) view.getParent();
        }
        // The search is depth first with children in order, so the first match in tree order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
