package com.zalnolin.fmslib;

import android.app.Activity;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.fmslib.ui.FMSEnterFeedbackDialogFragment;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.okhttp.OkHttpClient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import rxbus.RxBus;

/**
 * Base Application for apps built on this library. Subclasses supply telemetry data, build type,
 * flavor, push data and receiver registration. This class counts activity lifecycle callbacks to
 * detect foreground and background transitions.
 */
public abstract class FMSApplication extends MultiDexApplication
        implements com.zalnolin.fmslib.ui.ActivityLifecycleCallbacks {

    /**
     * Empty until onCreate sets it to the app id.
     */
    public static String APP_LOG_TAG = "";

    /**
     * Application context.
     */
    private static Context context;

    /**
     * Static reference to FMSApplication object.
     */
    private static FMSApplication instance;

    /**
     * versionName/versionCode/packageName from the manifest.
     */
    private String versionName;
    private int versionCode;
    private String packageName;
    private String appName;

    /**
     * OkHttpClient used for shared HTTP communication.
     */
    private OkHttpClient sharedHttpClient;

    /**
     * These counters only ever grow. Foreground and visible states come from comparing resumes
     * with pauses and starts with stops, never from their absolute values.
     */
    private int resumed;
    private int paused;
    private int started;
    private int stopped;
    /**
     * Starts at 0, which is neither IMPORTANCE_FOREGROUND nor IMPORTANCE_BACKGROUND, so the first
     * foreground resume is always reported.
     */
    private int lastApplicationState;

    private Thread.UncaughtExceptionHandler defaultUEH;

    /**
     * @return Additional telemetry information provides as a JSONObject to be merged into
     *          the device information dictionary at POST.
     */
    @Nullable
    public abstract JSONObject getAdditionalTelemetryInformation();

    /**
     * @return build type
     */
    public abstract String getBuildType();

    public abstract String getApplicationFLAVOR();

    /**
     * @return app specific push notification informations
     */
    public abstract JSONObject getPushNotificationAppData();

    /**
     * rx bus property
     */
    private RxBus rxBus;

    /**
     * @return static RxBus
     */
    public static RxBus getRxBus(Context context) {
        // Goes through the instance set in onCreate. The context argument is not used.
        return instance.getRxBus();
    }

    public static void setAppLogTag(String appLogTag) {
        APP_LOG_TAG = appLogTag;
    }

    /**
     * @return app context
     */
    public static Context appContext() {
        // Null until onCreate has run.
        return context;
    }

    /**
     * If the FMSApplication subclass was initialized.
     *
     * @return static FMSApplication
     */
    public static FMSApplication getInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new RuntimeException("FMSApplication.getInstance returned null. Did you forget to derive your Application class from FMSApplication?");
        }
    }

    /**
     * Installs the uncaught exception handler, reads version and name information and logs
     * the application and device details at start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // Logs the crash and records it in telemetry, then hands it to the previous default
        // handler so the platform's normal crash handling still happens. The lambda reads
        // defaultUEH when a crash occurs, not when it is created.
        Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = (thread, ex) -> {
            FMSLog.e("crash message: ",ex);
            Map<String, String> errorInfo = new LinkedHashMap<>();
            errorInfo.put("Error message", ex.getMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String sStackTrace = sw.toString(); // stack trace as a string
            FMSLog.e(sStackTrace);
            errorInfo.put("Error StackTrace", sStackTrace);
            FMSTelemetry.addEntry("UncaughtException",errorInfo);
            defaultUEH.uncaughtException(thread, ex);
        };
        // Must be read before the new handler is installed. Reading it afterwards would capture
        // this handler, and it would call itself.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        //Setup handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
        // Publishes the build type before the instance is published.
        initConfigBuildMode();
        rxBus = new RxBus();
        // Set after rxBus is created, so getRxBus(Context) never returns a null bus once the
        // instance is visible.
        instance = this;

        PackageManager packageManager = getPackageManager();
        packageName = getPackageName();
        try {
            // If the package info cannot be read, the version falls back to "0" and 0. The user
            // agent then reads "appid/0-0 (...)".
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (Throwable t) {
            t.printStackTrace();
            versionName = "0";
            versionCode = 0;
        }

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the manifest label is a literal string rather than a resource, so
        // nonLocalizedLabel is used instead.
        appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);

        // Set Telemetry Tag
        APP_LOG_TAG = getAppId();
        registerLocalBroadcastReceivers();
        FMSLog.i("Application [" + getAppId() + "] starting");
        // Commit and build date come from this library's BuildConfig, not the app's.
        FMSLog.i("Application commit id: " + BuildConfig.GIT_COMMIT);
        FMSLog.i("Application build date: " + BuildConfig.BUILD_DATE);
        FMSLog.i("Application build configuration: " + getBuildType());
        FMSLog.i("Application version: " + getFullVersionInfo());
        FMSLog.i("System name: Android");
        FMSLog.i("System version: " + Build.VERSION.RELEASE);
        FMSLog.i("Device model: " + Build.MODEL);
        FMSLog.i("Device interface idiom: " + FMSDevice.deviceClass().ordinal());
        FMSLog.i("Device vendor identifier: " + FMSDevice.getSubscriptionId());

        // Register for firebase messaging
        FirebaseApp.initializeApp(this);
        FMSFirebaseMessagingService.register();
    }

    public abstract void registerLocalBroadcastReceivers();

    /**
     * @return http user agent string
     */
    public String getUserAgentString() {
        // Example: app id "demo", version 1.2 and code 34 on Android 10 give "demo/1.2-34 (Android
        // 10)".
        return (getAppId() + "/" + getVersionName() + "-" + getVersionCode() +
                        " (Android " + Build.VERSION.RELEASE + ")");
    }

    /**
     * set build mode app property
     */
    public void initConfigBuildMode() {
        ApplicationPDB.BUILD_MODE_APP = getBuildType();
    }

    /**
     *
     * @param activity current state activity
     */
    @Override
    public void onActivityResumed (Activity activity) {
        resumed++;
        int importance = getApplicationImportance();
        // Importance is 100 (foreground) only when resumes outnumber pauses.
        if (importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && importance != lastApplicationState) {
            // Only report the change when coming from another state, so repeated resumes
            // while already in the foreground are ignored.
            FMSLog.i("APPLICATION IN STATE: IMPORTANCE_FOREGROUND");
            lastApplicationState = importance;
            FMSTelemetry.addEntry(FMSTelemetry.FMSApplicationDidBecomeActiveNotification);
            applicationDidEnterForeground();
        }
    }

    /**
     *
     * @param activity current state activity
     */
    @Override
    public void onActivityPaused (Activity activity) {
        paused++;
        // Note: getApplicationImportance flicks between "background" and "foreground" as apps launch, so wait a bit
        new Handler().postDelayed(() -> {
            int importance = getApplicationImportance();
            // If another activity resumed within the delay, the counts differ and no background
            // transition is reported. Setting lastApplicationState lets the next foreground resume
            // report again.
            if (importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                lastApplicationState = importance;
                FMSLog.i("APPLICATION IN STATE: IMPORTANCE_BACKGROUND");
                FMSTelemetry.addEntry(FMSTelemetry.FMSApplicationWillResignActiveNotification);
                applicationDidEnterBackground();
            }
        }, 500);

        FMSLog.i("application is in foreground: " + (resumed > paused));
    }

    /** Started/stopped callbacks count visibility; the others are empty. */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedState) { }
    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }
    @Override
    public void onActivityStopped(Activity activity) {
        stopped++;
        FMSLog.i("test: application is visible: " + (started > stopped));
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override
    public void onActivityDestroyed(Activity activity) { }

    public boolean isApplicationVisible() {
        return started > stopped;
    }
    public boolean isApplicationInForeground() {
        return resumed > paused;
    }

    /**
     * @return An estimate of the likelihood that an application is in the foreground based on the number of onResume() vs. onPause()
     *          calls across all Activities in the application.
     *          IMPORTANCE_FOREGROUND: The application is likely in the foreground.
     *          IMPORTANCE_BACKGROUND: The application is likely in the background.
     *          -1: more pauses than resumes were counted.
     */
    protected int getApplicationImportance() {
        // Equal counts give IMPORTANCE_BACKGROUND, more resumes give IMPORTANCE_FOREGROUND, and
        // more pauses give -1. Neither lifecycle callback acts on -1.
        int app;
        if (paused == resumed) {
            app = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        } else if (resumed > paused) {
            app = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } else {
            app = -1;
        }
        FMSLog.d("getApplicationImportance app:" + app);
        return app;
    }

    /**
     * @return RxBus instance
     */
    public RxBus getRxBus() {
        return rxBus;
    }

    public String getFullVersionInfo() {
        // Example: "1.2-34 / 65be615 [R]" for a release build.
        return getVersionName() + "-" + getVersionCode() + " / " + BuildConfig.GIT_COMMIT + " [" + getShortBuildType() + "]";
    }

    public String getShortBuildType() {
        // The comparison ignores case. Null or any other build type gives "?".
        String buildType = getBuildType ();
        if (buildType != null) {
            if (buildType.equalsIgnoreCase("debug")) {
                return "D";
            } else if (buildType.equalsIgnoreCase("release")) {
                return "R";
            }
        }
        return "?";
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getAppId() {
        String appId = getString(R.string.fms_appid);
        if (appId.equals("FIXME")) {
            throw new RuntimeException("You need to override R.string.fms_appid or FMSApplication.getAppId().");
        }

        return appId;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Returns the URL for notifications on the webservice.
     *
     * @return Format: protocol://hostname/notifications/{appID}/1/register where:
     *          hostname = String containing the hostname of the web server to submit notification registrations.
     *          appID = String containing the appID from this application.
     */
    public String getNotificationsListURL() {
        Uri.Builder apiBuilder = new Uri.Builder()
                .scheme(FMSWebservice.FMSWebserviceProtocol())
                .authority(FMSWebservice.FMSWebserviceHostname())
                .appendPath("notifications")
                .appendPath(getAppId())
                .appendPath("1")
                .appendPath("register");
        return apiBuilder.build().toString();
    }

    /**
     * Builds the same URL as getNotificationsListURL, but returns it as a Uri instead of a String.
     */
    public Uri getNotificationsRegistrationURL() {
        // protocol/notifications/{appID}/1/register
        Uri.Builder apiBuilder = new Uri.Builder()
                .scheme(FMSWebservice.FMSWebserviceProtocol())
                .authority(FMSWebservice.FMSWebserviceHostname())
                .appendPath("notifications")
                .appendPath(getAppId())
                .appendPath("1")
                .appendPath("register");
        return apiBuilder.build();
    }

    /**
     * @return Instance of a FMSEnterFeedbackDialogFragment used by the Application.
     */
    public FMSEnterFeedbackDialogFragment getEnterFeedbackDialogFragment() {
        return new FMSEnterFeedbackDialogFragment();
    }

    /**
     * The base class logs the notification data and does not handle it.
     *
     * @param remoteMessage the FCM push notification message that triggered this call
     * @return true if the push notification was handled by the application, false otherwise
     */
    public boolean applicationDidHandleNotification(RemoteMessage remoteMessage) {
        // Only logs each data entry. The result is always false, so the message counts as
        // unhandled.
        Map data = remoteMessage.getData();
        if (!data.isEmpty()) {
            for (Object key : data.keySet()) {
                FMSLog.d(key + " -> " + data.get(key));
            }
        }
        return false  ;
    }

    public OkHttpClient sharedHttpClient() {
        // Created on the first call and reused after that.
        if (sharedHttpClient == null) {
            sharedHttpClient = FMSWebservice.newOkHttpClient();
        }
        return sharedHttpClient;
    }

    /**
     * Called after a confirmed transition to background.
     */
    protected void applicationDidEnterBackground() { }



    /**
     * Called after a confirmed transition to foreground.
     */
    protected void applicationDidEnterForeground() { }
}
