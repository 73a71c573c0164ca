package com.zalnolin.pharmkit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.*;
import com.squareup.okhttp.Request;
import com.zalnolin.fmslib.*;
import com.zalnolin.fmslib.FMSDownloadManager.*;
import com.zalnolin.fmslib.net.*;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.fmslib.ui.*;
import com.zalnolin.fmslib.ui.FMSDialog.*;
import com.zalnolin.pharmkit.bll.*;
import com.zalnolin.pharmkit.findstore.*;
import com.zalnolin.pharmkit.findstore.mapDirectionUtils.Section;
import com.zalnolin.pharmkit.network.RequestManager;
import com.zalnolin.pharmkit.ui.activities.*;
import com.zalnolin.pharmkit.ui.controls.EditTextClerable;
import com.zalnolin.pharmkit.ui.fragments.findstoreFragments.LocationsListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.zip.*;

import stubserver.PharmacyServer;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** The toolkit parts (jobs 17–19) as their callers use them. */
public class ToolkitTest extends AppTest {
    private static final String NOTICE = "http://localhost/pages/notice.html", FLYER = "http://localhost/pages/flyer.html";

    /** A developer's screen: a navigation controller at the root with a first page pushed on it. */
    public static class NavActivity extends FMSFragmentActivity {
        @Override protected FMSFragment createRootFragment() { return new FMSNavigationController(); }
        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            ((FMSNavigationController) getRootFragment()).push(Page.named("Home"), false);
        }
    }

    public static class Page extends FMSFragment {
        static Page named(String name) { Page p = new Page(); Bundle b = new Bundle(); b.putString("name", name); p.setArguments(b); return p; }
        String name() { return getArguments().getString("name"); }
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) { TextView t = new TextView(getContext()); t.setText(name() + " page"); return t; }
        @Override public void onViewCreated(View v, Bundle s) { super.onViewCreated(v, s); setTitle(name()); }
        @Override public List<FMSBarButtonItem> getToolbarItems() {
            TextView t = new TextView(getFragmentActivity()); t.setText(name() + " tool"); return List.of(new FMSBarButtonItem(getFragmentActivity(), t));
        }
    }

    public static class Screen extends BaseFragmentActivity {}

    private static boolean onTop(FMSNavigationController nc, String name, int leftItems) {
        return shows(nc.getNavigationBar(), name) && shows(nc.getToolbar(), name + " tool") && shows(nc.getView(), name + " page")
                && ((ViewGroup) nc.getNavigationBar().findViewById(R.id.leftContainer)).getChildCount() == leftItems;
    }

    @Test
    public void navigationControllerPushesAndPopsWithBarsAndToolbarItems() {
        NavActivity a = start(NavActivity.class);
        idle();
        FMSNavigationController nc = (FMSNavigationController) a.getRootFragment();
        assertTrue(onTop(nc, "Home", 0));
        nc.push(Page.named("Details"), true);
        idle();
        assertTrue(onTop(nc, "Details", 1) && !shows(nc.getToolbar(), "Home tool"));
        ((ViewGroup) nc.getNavigationBar().findViewById(R.id.leftContainer)).getChildAt(0).performClick(); // the back arrow
        idle();
        assertTrue(onTop(nc, "Home", 0));
        nc.push(Page.named("Details"), false);
        idle();
        a.onBackPressed();
        idle();
        assertTrue(onTop(nc, "Home", 0) && !a.isFinishing());
        nc.setToolbarHidden(true, true);
        nc.setNavigationBarHidden(true, true);
        assertTrue(nc.isToolbarHidden() && nc.isNavigationBarHidden());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void barsHiddenBeforeTheViewStayHiddenAndABarMadeInCodeIsFullHeight() {
        ActivityController<NavActivity> screen = Robolectric.buildActivity(NavActivity.class).create();
        FMSNavigationController nc = (FMSNavigationController) screen.get().getRootFragment();
        assertNull(nc.getView());
        nc.setNavigationBarHidden(true);
        nc.setToolbarHidden(true);
        screen.start().resume().visible();
        idle();
        assertEquals(View.GONE, nc.getView().findViewById(R.id.navigationBar).getVisibility());
        assertEquals(View.GONE, nc.getView().findViewById(R.id.toolbar).getVisibility());
        assertEquals(88, new FMSNavigationBar(screen.get()).getLayoutParams().height); // 44dp
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageViewBuildsItsStatesFromAnXmlDrawable() {
        Activity a = Robolectric.setupActivity(Activity.class);
        FMSImageView v = new FMSImageView(a, Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/ic_refresh_black_24dp").build());
        Object normal = v.getDrawable().getCurrent();
        v.setPressed(true);
        assertTrue(normal != null && normal != v.getDrawable().getCurrent());
    }

    @Test
    public void simpleWebBrowserLoadsGoesBackAndForwardAndDoneCloses() throws Exception {
        FMSFragmentActivity a = (FMSFragmentActivity) start(new Intent(getApplication(), FMSSimpleWebBrowserActivity.class).putExtra("url", NOTICE).putExtra("title", "Notice"));
        idle();
        FMSSimpleWebBrowser browser = (FMSSimpleWebBrowser) a.getRootFragment();
        WebView view = a.findViewById(R.id.webView);
        assertEquals(NOTICE, shadowOf(view).getLastLoadedUrl());
        assertTrue(shows(browser.getNavigationBar(), "Notice"));
        List<FMSBarButtonItem> tools = ((FMSToolbar) a.findViewById(R.id.toolbar)).getItems(); // back, forward, reload
        finished(view, NOTICE);
        assertFalse(tools.get(0).isEnabled() || tools.get(1).isEnabled());
        view.loadUrl(FLYER); // a link on the page
        finished(view, FLYER);
        tools.get(0).performClick();
        finished(view, null);
        assertEquals(NOTICE, view.getOriginalUrl());
        assertTrue(tools.get(1).isEnabled() && !tools.get(0).isEnabled());
        tools.get(1).performClick();
        tools.get(2).performClick();
        assertEquals(FLYER, view.getOriginalUrl());
        assertEquals(1, shadowOf(view).getReloadInvocations());
        ((ViewGroup) browser.getNavigationBar().findViewById(R.id.rightContainer)).getChildAt(0).performClick(); // Done
        assertTrue(a.isFinishing() && shadowOf(view).wasClearHistoryCalled());

        // On a navigation controller its buttons go to the controller's toolbar and its title to the bar.
        FMSNavigationController nc = (FMSNavigationController) start(NavActivity.class).getRootFragment();
        idle();
        FMSSimpleWebBrowser pushed = new FMSSimpleWebBrowser();
        pushed.setArguments(browser.getArguments());
        nc.push(pushed, true);
        idle();
        assertTrue(shows(nc.getNavigationBar(), "Notice"));
        assertSame(nc.getToolbar(), nc.getToolbar().getItems().get(2).getParent().getParent());
    }

    /** What the WebView engine does when a page has loaded (Robolectric's WebView fetches nothing). */
    private static void finished(WebView view, String newPage) {
        if (newPage != null) shadowOf(view).pushEntryToHistory(newPage);
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getOriginalUrl());
    }

    @Test
    public void controlsReportTheChoiceClearTheirTextAndShowTheirStates() {
        Activity a = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.item0, "Map").addAttribute(R.attr.item1, "List")
                .addAttribute(R.attr.item2, "Both").addAttribute(R.attr.selectedSegmentIndex, "1").build();
        FMSSegmentedControl control = new FMSSegmentedControl(a, attrs);
        List<Integer> chosen = new ArrayList<>();
        control.setOnValueChangedListener(c -> chosen.add(c.getSelectedSegmentIndex()));
        assertEquals(1, control.getSelectedSegmentIndex());
        assertEquals("Both", ((TextView) control.getChildAt(2)).getText().toString());
        control.getChildAt(2).performClick();
        assertTrue(chosen.equals(List.of(2)) && !control.getChildAt(2).isEnabled() && control.getChildAt(1).isEnabled());
        control.setIsMomentary(true);
        control.getChildAt(0).performClick();
        assertEquals(List.of(2, 0), chosen);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(FMSSegmentedControl.FMSSegmentedControlNoSegment, control.getSelectedSegmentIndex());

        LinearLayout column = new LinearLayout(a);
        column.setOrientation(LinearLayout.VERTICAL);
        FMSClearableEditText fms = new FMSClearableEditText(a);
        EditTextClerable old = new EditTextClerable(a);
        column.addView(fms, 400, 120);
        column.addView(old, 400, 120);
        a.setContentView(column);
        idle();
        List<String> heard = new ArrayList<>();
        fms.setListenerRight(() -> heard.add("fms cleared"));
        fms.setListenerLeft(v -> heard.add("fms left"));
        old.setListenerRight(() -> heard.add("old cleared"));
        old.setListenerLeft(v -> heard.add("old left"));
        for (EditText e : List.of(fms, old)) {
            e.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_locations, 0, 0, 0);
            e.requestFocus();
            e.setText("Halifax");
            assertNotNull(e.getCompoundDrawables()[2]);
            e.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, e.getWidth() - 2, 10, 0));
            assertTrue(e.getText().length() == 0 && e.getCompoundDrawables()[2] == null);
            e.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 10, 0));
        }
        assertEquals(List.of("fms cleared", "fms left", "old cleared", "old left"), heard);

        AttributeSet src = Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/ic_refresh_black_24dp").build();
        for (ImageView v : List.of(new FMSImageView(a, src), new com.zalnolin.pharmkit.ui.controls.ImageViewCustomDrawable(a, src),
                new com.zalnolin.pharmkit.ui.activities.webcomponent.ImageViewCustomDrawable(a, src))) {
            Object normal = v.getDrawable().getCurrent();
            v.setPressed(true);
            Object pressed = v.getDrawable().getCurrent();
            v.setPressed(false);
            v.setEnabled(false);
            Object disabled = v.getDrawable().getCurrent();
            assertTrue(v.isClickable() && normal != null && normal != pressed && normal != disabled && pressed != disabled);
        }
    }

    private static String text(Dialog d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }

    @Test
    public void dialogsShowTheirButtonsRunTheirHandlersAndIndicatorsShowAndHide() {
        Activity a = start(NavActivity.class);
        List<String> ran = new ArrayList<>();
        ArrayList<FMSDialogButton> buttons = new ArrayList<>(List.of(new FMSDialogButton("Call", v -> ran.add("call")),
                new FMSDialogButton("Email", v -> ran.add("email")), new FMSDialogButton("Close", null)));
        Dialog many = FMSDialog.iOSStyledDialog(a, "Contact", "How?", FMSDialogType.manyButtons, buttons, true);
        many.show();
        many.findViewById(R.id.button_1).performClick();
        assertEquals("Close", text(many, R.id.button_2));
        many.findViewById(R.id.button_2).performClick();
        assertFalse(many.isShowing());
        Dialog two = FMSDialog.iOSStyledDialog(a, null, "Sure?", FMSDialogType.twoButtons, new ArrayList<>(buttons.subList(0, 1)), false);
        two.show();
        assertEquals(View.GONE, two.findViewById(R.id.tv_title).getVisibility());
        assertEquals("Cancel", text(two, R.id.button_1_horizontal));
        two.findViewById(R.id.button_1_horizontal).performClick();
        assertFalse(two.isShowing());
        FMSDialog.showDialogWithCustomTheme(a, R.style.FMSDialogStyleWhite, "Leave?", "Title", "Yes", (d, w) -> ran.add("yes"), "No", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        FMSAlertAction.FMSAlertActionHandler handler = action -> ran.add(action.getTitle());
        FMSAlertController alert = new FMSAlertController(a, "Delete?", "The profile goes.", FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        alert.addAction(new FMSAlertAction("Keep", FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, handler));
        alert.addAction(new FMSAlertAction("Delete", FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive, handler));
        alert.show();
        assertEquals("Delete", text(alert, R.id.button_1_horizontal));
        alert.findViewById(R.id.button_1_horizontal).performClick();
        assertFalse(alert.isShowing());
        FMSAlertController sheet = new FMSAlertController(a, null, "Photo", FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleBottomActionSheet);
        FMSAlertAction camera = new FMSAlertAction("Camera", FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, handler);
        sheet.addAction(camera);
        sheet.addAction(new FMSAlertAction("Gallery", FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, handler));
        sheet.addAction(new FMSAlertAction("Cancel", FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, handler));
        sheet.show();
        camera.setEnabled(false);
        assertEquals("Cancel", text(sheet, R.id.button_4));
        sheet.findViewById(R.id.button_0).performClick(); // disabled
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.button_1).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(List.of("email", "yes", "Delete", "Gallery"), ran);
        TextView note = new TextView(a);
        note.setText("Pick up after 5 pm");
        FMSAlertController custom = new FMSAlertController(a, "Reminder", note, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        custom.show();
        custom.dismiss();
        custom.show(); // the same reminder again
        assertTrue(custom.isShowing() && shows(custom.getWindow().getDecorView(), "Pick up after 5 pm"));

        FMSActivityIndicator indicator = new FMSActivityIndicator(a, "Loading", null);
        indicator.show();
        idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing() && shows(shown.getWindow().getDecorView(), "Loading"));
        indicator.hide();
        idle();
        assertFalse(shown.isShowing());
        CustomProgressDialog progress = new CustomProgressDialog(a);
        progress.setMax(10);
        progress.show();
        progress.setProgress(4);
        assertTrue(progress.isShowing() && ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void killSwitchAlertOpensItsPageWithoutHoldingTheScreen() throws Exception {
        Activity a = Robolectric.setupActivity(Activity.class);
        FMSKillSwitchClient client = new FMSKillSwitchClient(Uri.parse(a.getString(R.string.phk_killswitch_url)), a.getString(R.string.phk_killswitch_key), "2.0", null);
        List<String> heard = new ArrayList<>();
        List<FMSKillSwitchResponse> answers = new ArrayList<>();
        FMSKillSwitchCompletion completion = new FMSKillSwitchCompletion() {
            public void result(Object tag, FMSKillSwitchResponse response) { heard.add(tag + " " + response.action()); answers.add(response); }
            public void error(Object tag, FMSKillSwitchClient.Errors error) { heard.add(tag + " " + error.name()); }
        };
        PharmacyServer.setKillSwitch(("{'action':'alert','message':'A new version is out.','buttons':[{'label':'Later','type':'cancel'},"
                + "{'label':'Get it','type':'url','url':'https://example.org/app'}]}").replace('\'', '"'));
        client.query("network", completion);
        PharmacyServer.setKillSwitch(null);
        Dialog shown = answers.get(0).alert(a, () -> heard.add("done"));
        shown.show();
        shown.findViewById(R.id.button_1_horizontal).performClick(); // Get it
        assertEquals("https://example.org/app", nextStarted(a).getDataString());
        assertFalse(heard.contains("done"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("network alert", "done"), heard);
    }

    @Test
    public void backToMainDialogsReportOneAnswerForATap() {
        Activity a = start(NavActivity.class);
        List<Integer> answers = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), m -> answers.add(m.what));
        DialogHelper.ShowMessageWithBackToMain(a, "Main", "Back to the main screen?", handler);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_Button_yes).performClick();
        DialogHelper.ShowMessageWithBackToMainSettings(a, null, "Location is off.", handler);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_Button_yes).performClick();
        DialogHelper.ShowMessageWithBackToMainSettings(a, null, "Location is off.", handler);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_Button_no).performClick();
        idle();
        assertEquals(List.of(1, 1, 0), answers);
    }

    @Test
    public void baseFragmentActivityReportsItsScreen() throws Exception {
        Field telemetry = FMSTelemetry.class.getDeclaredField("instance"); // else it writes to an earlier test's data folder
        telemetry.setAccessible(true);
        telemetry.set(null, null);
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:care@lawtons.example"));
        screen.startActivityForResult(mail, 11111);
        shadowOf(screen).receiveResult(mail, Activity.RESULT_OK, null);
        String db = new File(screen.getFilesDir(), "db/FMSTelemetry.db").getPath();
        Set<String> rows = new HashSet<>();
        waitUntil(() -> {
            rows.clear();
            try (SQLiteDatabase read = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = read.rawQuery("select ITEM, KEY, VALUE from FMSTELEMETRY_ENTRY left join FMSTELEMETRY_DETAIL on IDENTIFIER = ENTRY_IDENTIFIER", null)) {
                while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
            } catch (RuntimeException notYet) {
                return false;
            }
            return rows.size() == 2;
        });
        assertEquals(Set.of("FMSApplicationDidBecomeActiveNotification null null", "mail compose finished result send"), rows);
    }

    @Test
    public void downloadReachesItsFilesAndCallback() throws Exception {
        File dest = new File(getApplication().getFilesDir(), "pages/notice.html"), copy = new File(dest.getParentFile(), "copy.html");
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        FMSDownloadManager.sharedDownloadManager().addDownloads(List.of(
                new FMSDownload(Uri.parse(NOTICE), Uri.fromFile(copy)), // no callback
                new FMSDownload(Uri.parse(NOTICE), Uri.fromFile(dest), FMSDownloadPriority.FMSDownloadPriorityUserInitiated,
                        Map.of("Accept", "text/html"), new FMSDownloadManagerSimpleCallbackHandler() {
                            public void completionHandler() { heard.add("complete"); }
                            public void downloadedHandler() { heard.add("downloaded " + copy.exists()); }
                            public void exceptionHandler(Exception e) { heard.add("failed"); }
                        })));
        waitUntil(() -> heard.size() == 2);
        assertEquals(List.of("downloaded true", "complete"), heard);
        for (File f : List.of(dest, copy)) assertTrue(new String(Files.readAllBytes(f.toPath())).contains("<h1>Holiday hours</h1>"));
    }

    @Test
    public void logRotatesAndListsItsFilesAndAZipExtracts() throws Exception {
        FMSLog.setNumberOfFiles(3);
        FMSLog.setMaxFileLength(300);
        for (int i = 0; i < 20; i++) FMSLog.i(String.format("entry %02d of the rotating log", i));
        FMSLog.v("verbose is not kept");
        String[] files = new File(getApplication().getFilesDir(), "FMSLog").list();
        Arrays.sort(files);
        assertArrayEquals(new String[] {"fmsLog.0.txt", "fmsLog.1.txt", "fmsLog.2.txt"}, files);
        String logs = FMSLog.getLogs();
        assertFalse(logs.contains("entry 00") || logs.contains("verbose"));
        assertTrue(logs.indexOf("entry 12") < logs.indexOf("entry 16") && logs.indexOf("entry 16") < logs.indexOf("INFO/ entry 19"));


        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : List.of("site/", "site/index.html", "readme.txt", "../outside.txt")) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
            }
        }
        File cache = getApplication().getCacheDir(), dest = new File(cache, "pages");
        new File(dest, "old").mkdirs();
        for (String earlier : List.of("00000000", "00000001")) { // unzip folders an earlier run left
            new File(cache, earlier).mkdirs();
            new File(cache, earlier + "/stray.txt").createNewFile();
        }
        assertTrue(FMSFile.extractFilesFromZippedAsset(new ByteArrayInputStream(bytes.toByteArray()), Uri.fromFile(dest)));
        assertEquals(Set.of("site", "readme.txt"), Set.of(dest.list()));
        assertEquals("site/index.html", new String(Files.readAllBytes(new File(dest, "site/index.html").toPath())));
        assertEquals(Set.of("pages", "00000000", "00000001"), Set.of(cache.list()));
        assertFalse(FMSFile.extractFilesFromZippedAsset(new ByteArrayInputStream(new byte[0]), Uri.fromFile(dest)));
        assertEquals(".mp4", FMSFile.fileExtensionForMIMEType("video/mp4"));

        bytes.reset(); // a zip without folder entries
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : List.of("site/index.html", "site/css/main.css")) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
            }
        }
        byte[] zipped = bytes.toByteArray();
        assertTrue(FMSFile.extractFilesFromZippedAsset(new ByteArrayInputStream(zipped), Uri.fromFile(dest)));
        File css = new File(dest, "site/css/main.css");
        assertEquals("site/css/main.css", new String(Files.readAllBytes(css.toPath())));
        int second = new String(zipped, StandardCharsets.ISO_8859_1).indexOf("PK\u0003\u0004", 4); // cut short in its second entry
        assertFalse(FMSFile.extractFilesFromZippedAsset(new ByteArrayInputStream(Arrays.copyOf(zipped, second + 40)), Uri.fromFile(dest)));
        assertTrue(css.exists());
    }

    @Test
    public void downloadsResumeAfterARestartAndTellEachCallerOnce() throws Exception {
        File dir = getApplication().getFilesDir(), resumed = new File(dir, "resumed.html"), flyer = new File(dir, "flyer.html");
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "DownloadManager.sqlitedb"), null)) { // a run stopped mid-download
            db.execSQL("create table active_downloads (sourceURL text, destinationURL text, priority int, requestHeaders blob)");
            db.execSQL("insert into active_downloads values (?, ?, 2, '{}')", new Object[] {NOTICE, Uri.fromFile(resumed).toString()});
        }
        Field shared = FMSDownloadManager.class.getDeclaredField("sharedDownloadManager");
        shared.setAccessible(true);
        shared.set(null, null);
        FMSDownloadManager manager = FMSDownloadManager.sharedDownloadManager();
        manager.addDownloads(List.of(new FMSDownload(Uri.parse("localhost/pages/flyer.html"), Uri.fromFile(flyer)))); // no scheme: not kept
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        PharmacyServer.failNext("/pages/flyer.html");
        for (String caller : List.of("1", "2", "3")) {
            manager.addDownloads(List.of(new FMSDownload(Uri.parse("http://localhost:80/pages/flyer.html"), Uri.fromFile(flyer),
                    FMSDownloadPriority.FMSDownloadPriorityDefault, null, new FMSDownloadManagerSimpleCallbackHandler() {
                        public void completionHandler() { heard.add(caller + " complete"); }
                        public void downloadedHandler() { heard.add(caller + " downloaded"); }
                        public void exceptionHandler(Exception e) { heard.add(caller + " failed"); }
                    })));
            waitUntil(() -> heard.contains(caller + " complete") || heard.contains(caller + " failed"));
        }
        assertEquals(List.of("1 failed", "2 downloaded", "2 complete", "3 downloaded", "3 complete"), heard);
        assertTrue(flyer.exists());
        waitUntil(() -> resumed.exists());
        assertTrue(new String(Files.readAllBytes(resumed.toPath())).contains("<h1>Holiday hours</h1>"));
    }

    @Test
    public void devicesWhoseHashesAreNegativeGetTheirOwnIds() throws Exception {
        ShadowBuild.setModel("Pixel 6a"); // its hash, like this MAC address's, is negative
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("ac:37:43:8f:12:d0");
        shadowOf((WifiManager) getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        Field id = FMSDevice.class.getDeclaredField("deviceId");
        id.setAccessible(true);
        Set<String> ids = new HashSet<>();
        for (String androidId : List.of("3f2a9c01d4e5b678", "9b1c7e2f0a3d4c56")) { // two phones, each on its first start
            Settings.Secure.putString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
            id.set(null, "");
            FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "DEVICE_ID", "");
            ids.add(FMSDevice.getSubscriptionId());
        }
        assertEquals(2, ids.size());
    }

    @Test
    public void restClientsAnswerAndCouponImagesLoad() throws Exception {
        JSONArray coupons = new JSONObject(new FMSRestClient().sendRequestSync(RequestManager.getCoupons()).body().string()).getJSONArray("coupons");
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < coupons.length(); i++) urls.add(coupons.getJSONObject(i).getString("image"));
        Activity activity = Robolectric.setupActivity(Activity.class);
        CuoponAdapter adapter = new CuoponAdapter(activity, urls, 160);
        assertEquals(2, adapter.getCount());
        // The adapter feeds a Gallery, which lays its coupons out again once their images are in.
        Gallery gallery = new Gallery(activity);
        gallery.setAdapter(adapter);
        activity.setContentView(gallery);
        waitUntil(() -> adapter.getView(0, null, null).getTag() != null && adapter.getView(1, null, null).getTag() != null);
        idle();
        assertEquals(90, adapter.getView(1, null, null).getLayoutParams().width); // 160 x 90 turned a quarter
        assertNotNull(((ImageView) adapter.getView(1, null, null)).getDrawable());

        List<String> answers = Collections.synchronizedList(new ArrayList<>());
        PharmacyServer.failNext("/coupons");
        new FMSRestClient().sendRequest(RequestManager.getCoupons(), r -> answers.add("code " + r.code()), e -> answers.add("error"));
        new FMSRestClient().sendRequest(new Request.Builder().url("http://localhost:1/").build(), r -> answers.add("code " + r.code()), e -> answers.add("error"));
        FMSGeoNamesCompletion completion = new FMSGeoNamesCompletion() {
            public void result(Object tag, FMSGeoNamesSearchResult[] results) { answers.add(tag + " " + results[0].name); }
            public void error(Object tag, FMSGeoNamesError error) { answers.add(tag + " error"); }
        };
        String[] none = {};
        new FMSGeoNamesClient("lawtons", false).search("hal", FMSGeoNamesClient.SearchMode.startsWith, 5, 0, new String[] {"CA"}, none, none, completion, "places");
        new FMSGeoNamesClient("", false).search("hal", FMSGeoNamesClient.SearchMode.any, 5, -1, none, none, none, completion, "nobody");
        waitUntil(() -> answers.size() == 4);
        assertEquals(Set.of("code 500", "error", "places Halifax", "nobody error"), new HashSet<>(answers));
    }

    @Test
    public void olderAdaptersFillTheirRows() {
        Activity a = Robolectric.setupActivity(Activity.class);
        CategoryAdapter categories = new CategoryAdapter(a);
        categories.addSection("Nova Scotia", new ArrayAdapter<>(a, android.R.layout.simple_list_item_1, List.of("Halifax", "Truro")));
        categories.addSection("New Brunswick", new ArrayAdapter<>(a, android.R.layout.simple_list_item_1, List.of("Moncton")));
        assertEquals(5, categories.getCount());
        assertTrue(shows(categories.getView(3, null, null), "New Brunswick") && shows(categories.getView(2, null, null), "Truro"));
        assertTrue(!categories.isEnabled(3) && categories.isEnabled(4));

        GoogleMap map = new GoogleMap();
        Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(0, -44)).title("Lawtons Halifax").snippet("5991 Spring Garden Rd"));
        View balloon = MapInfoWindowInitializer.initInfoWindow(a, marker, map, true, 256, 256, new LatLng(-10, -50), new LatLng(10, 50));
        assertTrue(shows(balloon, "Lawtons Halifax") && shows(balloon, "5991 Spring Garden Rd"));
        assertEquals(Gravity.RIGHT, ((LinearLayout) balloon.findViewById(R.id.all_info_layout)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        DetailRouteAdapter route = new DetailRouteAdapter(a, new ArrayList<>(List.of(new Section("200 m", "Turn <b>left</b> onto Spring Garden Rd"), new Section("", "Arrive"))));
        View step = route.getView(0, null, null), end = route.getView(1, null, null);
        assertTrue(shows(step, "200 m") && shows(step, "Turn left onto Spring Garden Rd") && !shows(step, "<b>"));
        assertTrue(step.findViewById(R.id.ImageViewMarker).getVisibility() == View.GONE && end.findViewById(R.id.ImageViewMarker).getVisibility() == View.VISIBLE);

        List<Integer> more = new ArrayList<>();
        LocationsListFragment.Companion.setMSelectedItem(1);
        PharmacyListAdapterOld stores = new PharmacyListAdapterOld(a, new ArrayList<>(List.of(new StoreItem("101", "Lawtons Halifax", "5991 Spring Garden Rd", "902-555-0101", 2345),
                new StoreItem("102", "Lawtons Dartmouth", "1 Main St", "902-555-0102", 850), new StoreItem("103", "Lawtons Truro", "2 Prince St", "902-555-0103", -1))), more::add);
        View first = stores.getView(0, null, null), second = stores.getView(1, null, null), third = stores.getView(2, null, null);
        assertTrue(shows(first, "Lawtons Halifax") && shows(first, "Phone: 902-555-0101") && shows(first, String.format("%.1f km", 2.345)));
        assertTrue(shows(second, "850 m") && ((TextView) third.findViewById(R.id.pharmacy_km)).getText().length() == 0);
        assertEquals(Color.CYAN, ((ColorDrawable) second.getBackground()).getColor());
        third.findViewById(R.id.more).performClick();
        assertEquals(List.of(2), more);
    }

    @Test
    public void printScreenLoadsAndHandsOverItsDocument() throws Exception {
        File doc = new File(getApplication().getCacheDir(), "rx.pdf");
        Files.write(doc.toPath(), "%PDF-1.4 prescription".getBytes());
        PrintActivity print = (PrintActivity) start(new Intent(getApplication(), PrintActivity.class).setDataAndType(Uri.fromFile(doc), "application/pdf")
                .putExtra("title", "Prescription").putExtra("partNum", 2));
        WebView view = print.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(view);
        String dialogPage = web.getLastLoadedUrl(); // only recorded: Robolectric's WebView fetches nothing
        assertEquals("https://www.google.com/cloudprint/dialog.html", dialogPage);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        Object js = web.getJavascriptInterface("AndroidPrintDialog");
        assertEquals("application/pdf Prescription", call(js, "getType") + " " + call(js, "getTitle"));
        assertEquals("%PDF-1.4 prescription", new String(Base64.decode((String) call(js, "getContent"), Base64.DEFAULT)));
        web.getWebViewClient().onPageFinished(view, dialogPage);
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:window.addEventListener('message'"));
        // Another site opens in the browser; the page with the document's bridge stays the dialog's.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/"));
        assertEquals("https://example.com/", nextStarted(print).getDataString());
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:"));
        call(js, "onPostMessage", "cp-dialog-on-close");
        assertTrue(print.isFinishing() && shadowOf(print).getResultCode() == Activity.RESULT_OK);
        assertEquals(2, shadowOf(print).getResultIntent().getIntExtra("result", 0));
    }

    /** What the page's script does through the JavaScript interface (a package-private class). */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(target, args); }
        }
        throw new NoSuchMethodException(name);
    }
}
