/*
 * Runs the app's home screen: onCreate builds the bottom toolbar and the main and header layouts
 * through BaseTargetInstance factories, and links the notice bar to a web page. initAppServices,
 * called from onCreate, fills the shared PHKStoreService list. Every onResume queries the kill
 * switch, rechecks the saved pharmacy, reloads prescription bans and pharmacy mappings, and checks
 * for new notifications. Each check is skipped when offline, and each stores its result in shared
 * state (PHKMyPharmacy, PharmKit.prescriptionBans, the mapping file). Dialogs built in network
 * callbacks are shown through runOnUiThread, and onChange refreshes the toolbar's notification
 * views after a delay.
 */
package com.zalnolin.pharmkit.ui.activities.newActivities

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.zalnolin.fmslib.FMSApplication
import com.zalnolin.fmslib.FMSDevice
import com.zalnolin.fmslib.FMSFile
import com.zalnolin.fmslib.FMSUtils
import com.zalnolin.fmslib.net.OkhttpClientServerFactory
import com.zalnolin.fmslib.net.ResponseListener
import com.zalnolin.fmslib.notifications.FMSNotificationMessage
import com.zalnolin.fmslib.notifications.FMSNotifications
import com.zalnolin.fmslib.ui.FMSKillSwitchClient
import com.zalnolin.fmslib.ui.FMSKillSwitchCompletion
import com.zalnolin.fmslib.ui.FMSKillSwitchResponse
import com.zalnolin.pharmkit.R
import com.zalnolin.pharmkit.bll.ApplicationPDB
import com.zalnolin.pharmkit.bll.BaseTargetInstance
import com.zalnolin.pharmkit.bll.DialogHelper
import com.zalnolin.pharmkit.model.PHKLocation
import com.zalnolin.pharmkit.model.PHKMyPharmacy
import com.zalnolin.pharmkit.model.PHKPharmacyMapping
import com.zalnolin.pharmkit.model.PHKStoreInformation
import com.zalnolin.pharmkit.model.PHKStoreSearchResult
import com.zalnolin.pharmkit.model.PHKStoreService
import com.zalnolin.pharmkit.model.PharmKit
import com.zalnolin.pharmkit.network.RequestManager
import com.zalnolin.pharmkit.ui.activities.webcomponent.WebComponentActivity
import com.zalnolin.pharmkit.ui.controllers.BottomToolbarController
import com.zalnolin.pharmkit.ui.controllers.HomeScreenMainLayoutController
import io.realm.RealmChangeListener
import io.realm.RealmResults
import java.io.InputStream
import org.json.JSONObject

/**
 * onChange is both the Realm callback for notification message results and a manual refresh that
 * onResume calls with null.
 */
class HomeScreenActivity : BaseActivity(), RealmChangeListener<RealmResults<FMSNotificationMessage>> {

    /**
     * Both controllers are assigned in onCreate; onConfigurationChanged, onChange and onDestroy
     * use them, and reading either before assignment throws UninitializedPropertyAccessException.
     */
    internal lateinit var mainContainer: HomeScreenMainLayoutController
    internal lateinit var bottomToolBar: BottomToolbarController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_screen_layout)

        // Runs before the controllers are built, so the service code request, when online, is
        // already sent by the time the layouts are set up.
        initAppServices()

        // Each controller is given this activity plus its container views, and its init method is
        // called right after creation.
        bottomToolBar = BaseTargetInstance.getInstance().createBottomToolBar(this, findViewById(R.id.bottom_bar))
        bottomToolBar.initToolBarButtons()

        mainContainer = BaseTargetInstance.getInstance().createHomeScreenController(this, findViewById(R.id.main_container), findViewById(R.id.header_container))
        mainContainer.initLayouts()

        // Tapping the notice bar opens WebComponentActivity with a title, URL and offline texts
        // from string resources, with hide_button set to true.
        findViewById<RelativeLayout>(R.id.notice_bar).setOnClickListener {
            val intent = Intent(this, WebComponentActivity::class.java)
            intent.putExtra("title", getString(R.string.phk_notice_title))
            intent.putExtra("url", getString(R.string.phk_notice_url))
            intent.putExtra("offline_title", getString(R.string.phk_notice_offline_title))
            intent.putExtra("offline_message", getString(R.string.phk_notice_offline_message))
            intent.putExtra("hide_button", true)
            startActivity(intent)
        }
    }

    /**
     * Rebuilds the main and header layouts for the new configuration; mainContainer is already set
     * because onCreate runs first.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mainContainer.initLayouts()
    }

    private fun initAppServices() {
        // Called only for its side effect; the returned instance is not kept.
        ApplicationPDB.getInstance(this)
        Log.i(FMSApplication.APP_LOG_TAG, "Device ID: " + FMSDevice.getSubscriptionId())

        // The same boolean resource also gates updatePharmacyMappings, so the mappings are either
        // enabled and refreshed together or not at all.
        if (resources.getBoolean(R.bool.phk_pharmacy_mappings_enabled)) {
            PHKPharmacyMapping.enable()
        }

        val factory = OkhttpClientServerFactory()

        // When offline no request is sent, and the service list keeps whatever it held before.
        if (OkhttpClientServerFactory.isOnline(this)) {
            val req = RequestManager.getServiceCodes()
            factory.sendRequest(req, object : ResponseListener {
                override fun onResponseReceivedSuccess(res: InputStream) {
                    try {
                        val jsonString = OkhttpClientServerFactory.getJsonFromInputStream(res)
                        val result = JSONObject(jsonString)
                        // The list is cleared only after success is true. A missing "success" key
                        // throws and is caught below, which leaves the list untouched. An
                        // exception partway through the loop leaves only the services added so
                        // far.
                        if (result.getBoolean("success")) {
                            val services = result.getJSONObject("services")
                            val serviceIterator = services.keys()
                            // The answer replaces what an earlier Home screen of this process put in
                            // the shared list.
                            PHKStoreService.allStoreServices().clear()
                            while (serviceIterator.hasNext()) {
                                val serviceName = serviceIterator.next()
                                // Each key under "services" becomes one PHKStoreService.
                                PHKStoreService.allStoreServices().add(PHKStoreService(serviceName, services.getJSONObject(serviceName)))
                            }
                        }
                    } catch (ex: Exception) { }
                }

                // Request errors are ignored, and the service list is left as it was.
                override fun onResponseReceivedError(errorMessage: String) { }
            })
        }
    }

    /**
     * Sends the kill switch query from a new thread, passing the installed versionName. If
     * getPackageInfo or client setup throws, the outer catch ends the check quietly.
     */
    private fun checkForKillSwitch() {
        if (OkhttpClientServerFactory.isOnline(this)) {
            // Kept in a local because inside the FMSKillSwitchCompletion object `this` means that
            // object, not the activity.
            val activity = this
            val thread = Thread(Runnable {
                val killSwitchUrl = getString(R.string.phk_killswitch_url)
                val killSwitchKey = getString(R.string.phk_killswitch_key)
                val killSwitchUri = Uri.parse(killSwitchUrl)
                try {
                    val ksClient = FMSKillSwitchClient(killSwitchUri, killSwitchKey, this.packageManager.getPackageInfo(this.packageName, 0).versionName, null)
                    ksClient.query("killswitch", object : FMSKillSwitchCompletion {
                        override fun result(headerData: Any, res: FMSKillSwitchResponse) {
                            val actions = res.action()
                            Log.i("Killswitch", "Result:" + actions.toString())

                            // Only alert and kill open a dialog; any other action is just logged.
                            if (actions == FMSKillSwitchResponse.Actions.alert
                                || actions == FMSKillSwitchResponse.Actions.kill) {
                                activity.runOnUiThread {
                                    val buttons = res.buttons()
                                    // Slot i holds the action for buttons[i]. A button with a null
                                    // or unhandled type leaves its slot null, which is then passed
                                    // to the dialog as is.
                                    val runnables = arrayOfNulls<Runnable>(buttons.size)
                                    for (i in buttons.indices) {
                                        val button = buttons[i]
                                        val buttonType = button.buttonType()
                                        if (buttonType == null) continue
                                        when (buttonType) {
                                            // For kill, a cancel press sends the task to the back
                                            // and ends the process; for alert the runnable does
                                            // nothing beyond the dialog's own handling.
                                            FMSKillSwitchResponse.ButtonTypes.cancel -> {
                                                runnables[i] = Runnable {
                                                    if (actions == FMSKillSwitchResponse.Actions.kill) {
                                                        activity.moveTaskToBack(true)
                                                        System.exit(0)
                                                    }
                                                }
                                            }
                                            // Acts exactly like cancel: it exits only when the
                                            // action is kill.
                                            FMSKillSwitchResponse.ButtonTypes.reload -> {
                                                runnables[i] = Runnable {
                                                    if (actions == FMSKillSwitchResponse.Actions.kill) {
                                                        activity.moveTaskToBack(true)
                                                        System.exit(0)
                                                    }
                                                }
                                            }
                                            // The URL is read when the dialog is built. On press
                                            // it opens in an ACTION_VIEW activity and, for kill,
                                            // the process exits on a separate thread after a
                                            // delay.
                                            FMSKillSwitchResponse.ButtonTypes.url -> {
                                                val url = button.url()
                                                runnables[i] = Runnable {
                                                    val browserIntent = Intent(Intent.ACTION_VIEW)
                                                    browserIntent.data = url
                                                    activity.startActivity(browserIntent)

                                                    val thread = Thread(Runnable {
                                                        try {
                                                            // 1000 * 5 = 5000 ms of wait before the kill check,
                                                            // run off the main thread so the UI is not blocked.
                                                            Thread.sleep((1000 * 5).toLong())

                                                            if (actions == FMSKillSwitchResponse.Actions.kill) {
                                                                activity.moveTaskToBack(true)
                                                                System.exit(0)
                                                            }
                                                        } catch (t: Throwable) {
                                                            // pass
                                                        }
                                                    })
                                                    thread.start()
                                                }
                                            }
                                            else -> {
                                            }
                                        }
                                    }

                                    // Alert and kill each get their own title; only those two
                                    // actions reach this point.
                                    val title: String
                                    if (actions == FMSKillSwitchResponse.Actions.alert) {
                                        title = getString(R.string.killswitch_alert_title)
                                    } else {
                                        title = getString(R.string.killswitch_kill_title)
                                    }

                                    // show the window message by button count
                                    when(buttons.size) {
                                        // Zero buttons gives a message window with no custom
                                        // buttons. With three or more, only buttons 0 to 2 are
                                        // shown, so a fourth is dropped.
                                        0 -> {
                                            DialogHelper.ShowMessageWindow(activity, title, res.message())
                                        }
                                        1 -> {
                                            DialogHelper.ShowMessageWindow(activity, title, res.message(), buttons.get(0).label(), runnables[0])
                                        }
                                        2 -> {
                                            DialogHelper.ShowMessageWindow(activity, title, res.message(), buttons.get(0).label(), runnables[0], buttons.get(1).label(), runnables[1])
                                        }
                                        else -> {
                                            DialogHelper.ShowMessageWindow(activity, title, res.message(), buttons.get(0).label(), runnables[0], buttons.get(1).label(), runnables[1], buttons.get(2).label(), runnables[2])
                                        }
                                    }
                                }
                            }
                        }

                        // Query errors are only logged; no dialog appears and the screen stays
                        // usable.
                        override fun error(headerData: Any, errType: FMSKillSwitchClient.Errors) {
                            Log.i("Killswitch", "Error:" + errType.toString())
                        }
                    })
                } catch (ex: Exception) {}
            })

            thread.start()
        }
    }

    /**
     * Runs only when online and a pharmacy is saved, and requests that store's details with
     * language "en".
     */
    private fun checkForClosedStore() {
        if (OkhttpClientServerFactory.isOnline(this)) {
            val store = PHKMyPharmacy.myPharmacy()
            if (store != null) {
                val req = RequestManager.postStoreDetails(store, "en")
                val client = OkhttpClientServerFactory()

                client.sendRequest(req, object : ResponseListener {
                    override fun onResponseReceivedSuccess(res: InputStream) {
                        try {
                            val jsonString = FMSUtils.stringFromInputStream(res)
                            val result = JSONObject(jsonString)
                            if (result.getBoolean("success")) {
                                val storeName = result.optString("name")
                                // An empty name or the literal text "null" is treated as a closed
                                // store. The saved pharmacy is replaced by a placeholder with
                                // empty fields and location 0.0, 0.0, and the user is asked to
                                // choose another store.
                                if (storeName == null || storeName == "" || storeName == "null") {
                                    val placeholder = PHKStoreSearchResult("", "", "", "", PHKLocation(0.0, 0.0), null)
                                    PHKMyPharmacy.setMyPharmacy(placeholder)
                                    runOnUiThread {
                                        DialogHelper.ShowMessageWindow(
                                            this@HomeScreenActivity,
                                            getString(R.string.phk_preferred_store_closed_title),
                                            getString(R.string.phk_preferred_store_closed_message),
                                            getString(R.string.phk_no_preferred_store_button_yes),
                                            Runnable {
                                                // The yes button opens
                                                // PHKInitialStoreLocatorActivity. The cancel button
                                                // has a null action, so the dialog just closes.
                                                val intent = Intent(this@HomeScreenActivity, PHKInitialStoreLocatorActivity::class.java)
                                                startActivity(intent)
                                            },
                                            getString(R.string.phk_no_preferred_store_button_cancel),
                                            null
                                        )
                                    }
                                } else {
                                    // For an open store, the full response becomes the store
                                    // information on the current search result, which is then
                                    // saved again.
                                    val storeInformation = PHKStoreInformation(result)
                                    val searchResult = PHKMyPharmacy.storeSearchResult()
                                    searchResult.storeInformation = storeInformation
                                    PHKMyPharmacy.setMyPharmacy(searchResult)
                                }
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                    }

                    override fun onResponseReceivedError(errorMessage: String) {}
                })
            }
        }
    }

    /**
     * On success the whole response replaces PharmKit.prescriptionBans. If parsing fails or the
     * request errors, the previous value stays.
     */
    private fun fetchPrescriptionBans() {
        if (OkhttpClientServerFactory.isOnline(this)) {
            val req = RequestManager.getPrescriptionBans()
            val client = OkhttpClientServerFactory()

            client.sendRequest(req, object : ResponseListener {
                override fun onResponseReceivedSuccess(res: InputStream) {
                    try {
                        val jsonString = FMSUtils.stringFromInputStream(res)
                        PharmKit.prescriptionBans = JSONObject(jsonString)
                    } catch (ex: Exception) { }
                }

                override fun onResponseReceivedError(errorMessage: String) {
                }
            })

        }
    }

    /**
     * Invalid JSON throws in the JSONObject constructor before the file is written, so the stored
     * mappings are replaced only by text that parses. update() runs only after the save.
     */
    private fun updatePharmacyMappings() {
        if (resources.getBoolean(R.bool.phk_pharmacy_mappings_enabled)) {
            if (OkhttpClientServerFactory.isOnline(this)) {
                val req = RequestManager.getPharmacyMappings()
                val client = OkhttpClientServerFactory()

                client.sendRequest(req, object : ResponseListener {
                    override fun onResponseReceivedSuccess(res: InputStream) {
                        try {
                            val jsonString = FMSUtils.stringFromInputStream(res)
                            // parsed only to make sure the response is valid JSON
                            val json = JSONObject(jsonString)
                            // save the raw string - it's going to disk
                            FMSFile.saveStringToFile(PHKPharmacyMapping.file(), jsonString)
                            PHKPharmacyMapping.update()
                        } catch (ex: Exception) { }
                    }

                    override fun onResponseReceivedError(errorMessage: String) {
                    }
                })

            }
        }
    }

    /**
     * onChange(null) posts the delayed toolbar refresh before super.onResume. Because the checks
     * below run on every resume, coming back from the store locator rechecks the saved pharmacy.
     */
    override fun onResume() {
        onChange(null)
        super.onResume()

        checkForKillSwitch()
        checkForClosedStore()
        fetchPrescriptionBans()
        updatePharmacyMappings()
        FMSNotifications.checkNew()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * App services and the toolbar are torn down before super.onDestroy.
     */
    override fun onDestroy() {
        destroyAppServices()
        bottomToolBar.destroy()
        super.onDestroy()
    }

    private fun destroyAppServices() {
    }

    /**
     * The element is ignored. The refresh runs 400 ms later on the main thread via the bottom
     * bar's postDelayed, and each call posts its own refresh.
     */
    override fun onChange(element: RealmResults<FMSNotificationMessage>?) {
        findViewById<View>(R.id.bottom_bar).postDelayed({
            bottomToolBar.updateNotificationViews()
        }, 400)

    }
}
