/*
 * Lets a user find pharmacy stores near a location or in a chosen city, territory or place, and
 * open one store's details. On start it checks the network, location permission and location
 * setting, gets a location from the intent or the device, and posts a store search around it. Each
 * search reply is parsed on a background AsyncTask. It keeps only stores that map to a pharmacy
 * id, asks for each one's details and sorts them. On the UI thread it then replaces the shared
 * PHKStoreSearchResult list that the list and map fragments display. Typing in the search box
 * swaps the map and list for SearchAdapter's suggestions, and tapping one starts a new search.
 */
package com.zalnolin.pharmkit.ui.activities.newActivities

import android.annotation.TargetApi
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.zalnolin.fmslib.net.FMSGeoNamesClient
import com.zalnolin.fmslib.net.FMSGeoNamesCompletion
import com.zalnolin.fmslib.net.FMSGeoNamesError
import com.zalnolin.fmslib.net.FMSGeoNamesSearchResult
import com.zalnolin.fmslib.net.OkhttpClientServerFactory
import com.zalnolin.fmslib.net.ResponseListener
import com.zalnolin.fmslib.ui.FMSClearableEditText
import com.zalnolin.pharmkit.R
import com.zalnolin.pharmkit.bll.DialogHelper
import com.zalnolin.pharmkit.findstore.adapters.PharmacyListAdapter
import com.zalnolin.pharmkit.model.PHKMyPharmacy
import com.zalnolin.pharmkit.model.PHKPharmacyMapping
import com.zalnolin.pharmkit.model.PHKStoreCity
import com.zalnolin.pharmkit.model.PHKStoreInformation
import com.zalnolin.pharmkit.model.PHKStoreLocations
import com.zalnolin.pharmkit.model.PHKStoreSearchResult
import com.zalnolin.pharmkit.model.PHKStoreTerritory
import com.zalnolin.pharmkit.network.RequestManager
import com.zalnolin.pharmkit.findstore.MapUtils
import com.zalnolin.pharmkit.ui.fragments.findstoreFragments.LocationsListFragment
import com.zalnolin.pharmkit.ui.fragments.findstoreFragments.LocationsMapFragment
import com.google.android.gms.maps.model.LatLng
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Both the row tap and the "more" button set currentStoreId, update the list selection and open
 * the details screen for the same position in the shared result list.
 */
class PHKInitialStoreLocatorActivity : PHKStoreLocatorActivity(), LocationsListFragment.OnListItemClick, PharmacyListAdapter.OnMoreBtnClick {

    companion object {

        //region "Constants"

        private var PHK_INITIAL_STORE_LOCATOR_LOCATION_SETTINGS = 20
        /**
         * Request code for the details screen; onActivityResult matches it to pass the details
         * result back to the caller when locationsMode is set.
         */
        private var PHK_INITIAL_STORE_LOCATOR_STORE_DETAILS = 30

        //endregion

        //region "Methods"

        @Throws(JSONException::class)
        fun toMap(obj: JSONObject): Map<String, Any?> {
            // Each value goes through fromJson, so nested objects become maps and arrays become
            // lists at any depth; e.g. {"a":[1,{"b":2}]} becomes a -> [1, {b=2}]. JSONObject.NULL
            // is neither type and is stored unchanged. HashMap keeps no key order.
            val map = HashMap<String, Any?>()

            val keysItr = obj.keys()
            while (keysItr.hasNext()) {
                val key = keysItr.next()
                var value = obj.get(key)

                value = fromJson(value!!)

                map[key] = value
            }
            return map
        }

        @Throws(JSONException::class)
        fun toList(array: JSONArray): List<Any?> {
            // Elements keep their array index order, each converted by fromJson the same way toMap
            // converts values.
            val list = ArrayList<Any?>()
            for (i in 0 until array.length()) {
                var value = array.get(i)
                value = fromJson(value!!)

                list.add(value)
            }
            return list
        }

        @Throws(JSONException::class)
        private fun fromJson(json: Any): Any? {
            // Only JSONObject and JSONArray recurse; strings, numbers, booleans and
            // JSONObject.NULL come back as they are.
            return when (json) {
                is JSONObject -> toMap(json)
                is JSONArray -> toList(json)
                else -> json
            }
        }

        //endregion
    }

    //region "Listeners"

    internal var locationListener: LocationListener = object : LocationListener {

        // The listener removes itself after its first fix, so each registration yields at most one
        // update.
        override fun onLocationChanged(location: Location) {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.removeUpdates(this)
            // A location already set from the intent extras or from a cached fix is never
            // overwritten; this callback stores the fix and does not start a search itself.
            if (mLocation == null)
                mLocation = LatLng(location.latitude, location.longitude)
        }

        override fun onProviderDisabled(provider: String) {

        }

        override fun onProviderEnabled(provider: String) {

        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

        }
    }

    /**
     * Passed to client.sendRequest by startSearchStore; a success hands the raw stream to a fresh
     * parse task, and an error ends the search with a dialog.
     */
    internal var findAStoreResponseListener: ResponseListener = object : ResponseListener {

        override fun onResponseReceivedSuccess(stream: InputStream) {
            // A new response cancels any parse still running before starting its own, so only the
            // newest parse's matches reach the shared result list.
            if (parseFindAStoreResponseAsyncTask != null && !parseFindAStoreResponseAsyncTask!!.isCancelled)
                parseFindAStoreResponseAsyncTask!!.cancel(true)

            parseFindAStoreResponseAsyncTask = ParseFindAStoreResponseAsyncTask()
            // The thread pool executor lets the new parse start at once instead of queueing behind
            // a cancelled one on AsyncTask's default serial executor.
            parseFindAStoreResponseAsyncTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stream)
        }

        override fun onResponseReceivedError(errorMessage: String) {
            // No parse follows a failed search, so the progress dialog is hidden here.
            progressHide()
            runOnUiThread { DialogHelper.ShowMessageWindow(this@PHKInitialStoreLocatorActivity, this@PHKInitialStoreLocatorActivity.getString(R.string.find_store_failed_title), getString(R.string.coupon_failed_msg)) }
        }
    }

    //endregion

    //region "Views"

    private var backButton: ImageView? = null
    internal var searchBox: FMSClearableEditText? = null
    internal var cancelButton: Button? = null
    internal var searchResults: ListView? = null

    //endregion

    //region "Variables"

    private var progress: ProgressDialog? = null
    private var client: OkhttpClientServerFactory? = null
    private var pharmacyListAdapter: PharmacyListAdapter? = null
    /**
     * Id of the store last picked in the list; onConfigurationChanged uses it to find and reselect
     * that row again.
     */
    private var currentStoreId: String? = null
    internal var listFragment: LocationsListFragment? = null
    internal var mapFragment: LocationsMapFragment? = null
    private var pharmDetails: JSONObject? = null
    /**
     * Read from the intent extras; when set it is forwarded to the details screen, and a RESULT_OK
     * from that screen is returned to this activity's caller.
     */
    private var locationsMode: String? = null
    private var servicesToFind: ArrayList<String>? = null
    private var searchAdapter: PHKInitialStoreLocatorActivity.SearchAdapter? = null
    private var geoNamesClient: FMSGeoNamesClient? = null
    /**
     * Text of the newest GeoNames query; SearchAdapter applies a reply or error only when its tag
     * equals this value, so slower replies to older text are dropped.
     */
    private var geoNamesTag: String? = null
    /**
     * Set by SearchAdapter when a suggestion is picked; true for cities and GeoNames places, false
     * for territories. When true, the parse geocodes searchText to get a point for sorting by
     * distance.
     */
    internal var shouldGeocodeResults = false
    internal var searchText: String = ""
    internal var parseFindAStoreResponseAsyncTask: ParseFindAStoreResponseAsyncTask? = null
    /**
     * Cleared after the first offline alert while typing, so that alert appears at most once per
     * activity instance.
     */
    private var showSecondaryAlert = true
    
    //endregion

    //region "Methods"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.phk_initial_store_locator_layout)

        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)

        searchBox = findViewById<View>(R.id.searchBox) as FMSClearableEditText

        backButton = findViewById<View>(R.id.backButton) as ImageView
        backButton?.setOnClickListener { this@PHKInitialStoreLocatorActivity.finish() }

        cancelButton = findViewById<View>(R.id.cancelButton) as Button

        searchResults = findViewById<View>(R.id.searchResults) as ListView
        searchResults?.visibility = View.GONE

        searchAdapter = SearchAdapter(this@PHKInitialStoreLocatorActivity)
        searchResults?.adapter = searchAdapter
        // The adapter's own listener is used, so clicks read the tag that getView set on each row.
        searchResults?.onItemClickListener = searchAdapter!!.onItemClickListener

        mapFragment = supportFragmentManager.findFragmentById(R.id.fragmentMap) as LocationsMapFragment
        listFragment = supportFragmentManager.findFragmentById(R.id.fragmentList) as LocationsListFragment
        // Focus goes to the list so the search box does not start focused; focusing the box is
        // what reveals the cancel button.
        listFragment?.listLayout?.requestFocus()

        // Losing focus does not hide the cancel button; only the cancel click and a picked
        // suggestion hide it.
        searchBox?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                cancelButton?.visibility = View.VISIBLE
            }
        }

        searchBox?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // This also runs when onItemClick sets the picked label with setText, so picking a
            // suggestion re-runs the suggestion query for that label.
            override fun afterTextChanged(s: Editable) {
                searchText = s.toString()
                // Empty text brings back the map and list; any other text hides them behind the
                // suggestion list.
                if (searchText.isEmpty()) {
                    searchResults?.visibility = View.GONE
                    mapFragment?.mapLayout?.visibility = View.VISIBLE
                    listFragment?.listLayout?.visibility = View.VISIBLE
                } else {
                    searchResults?.visibility = View.VISIBLE
                    mapFragment?.mapLayout?.visibility = View.GONE
                    listFragment?.listLayout?.visibility = View.GONE
                    // Connectivity is checked on every edit; offline edits leave the suggestions
                    // as they were and trigger the one-time alert.
                    if (OkhttpClientServerFactory.isOnline(this@PHKInitialStoreLocatorActivity))
                        searchAdapter!!.updateSearchString(searchText)
                    else
                        alertAboutNetworkConnectionSecondarily()
                }
            }
        })

        cancelButton?.setOnClickListener {
            cancelButton?.visibility = View.GONE
            searchResults?.visibility = View.GONE
            clearFocusAndHideKeyboard()
            mapFragment?.mapLayout?.visibility = View.VISIBLE
            listFragment?.listLayout?.visibility = View.VISIBLE
            listFragment?.listLayout?.requestFocus()
        }

        this.progress = ProgressDialog(this@PHKInitialStoreLocatorActivity)
        this.progress!!.setMessage(getString(R.string.dialog_msg_loading))
        this.progress!!.setCancelable(true)

        val extras = this@PHKInitialStoreLocatorActivity.intent.extras
        if (extras != null) {
            // Both coordinates must be present; with them mLocation is set before any search, so
            // getGPS is skipped later.
            if (extras.containsKey("lng") && extras.containsKey("lat"))
                this@PHKInitialStoreLocatorActivity.mLocation = LatLng(extras.getDouble("lat"), extras.getDouble("lng"))
            this.locationsMode = extras.getString("locationsMode")
        }

        client = OkhttpClientServerFactory()

        geoNamesClient = FMSGeoNamesClient("YOUR_GEONAMES_USERNAME", false)

        // Offline, no store data is fetched and no search starts; the alert is all that happens on
        // start.
        if (!OkhttpClientServerFactory.isOnline(this@PHKInitialStoreLocatorActivity)) {
            alertAboutNetworkConnectionInitially()
        } else {
            PHKStoreLocations.fetchStoreLocations()
            // From Android M on, location permission is a runtime grant, and a missing grant is
            // requested here, with the answer arriving in onRequestPermissionsResult; older
            // versions hold it from install and only check that location is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mapFragment!!.hasLocationPermissions(this@PHKInitialStoreLocatorActivity)) {
                    if (LocationsMapFragment.isLocationEnabled(this@PHKInitialStoreLocatorActivity)) {
                        startLocationSearch()
                    } else {
                        alertAboutLocationDisabled()
                    }
                } else {
                    mapFragment!!.requestLocationPermissions(LocationsMapFragment.REQUEST_CODE_LOCATION_PERMISSIONS, this@PHKInitialStoreLocatorActivity)
                }
            } else {
                if (LocationsMapFragment.isLocationEnabled(this@PHKInitialStoreLocatorActivity)) {
                    startLocationSearch()
                } else {
                    alertAboutLocationDisabled()
                }
            }
        }
    }

    /**
     * Clears focus before hiding the keyboard for the search box's window.
     */
    internal fun clearFocusAndHideKeyboard() {
        searchBox!!.clearFocus()
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchBox!!.windowToken, 0)
    }

    /**
     * Stops pending requests, location updates and the parse before super, and dismisses the
     * dialog so it does not outlive the activity's window.
     */
    override fun onDestroy() {
        this@PHKInitialStoreLocatorActivity.client!!.stopRequest()
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        if (parseFindAStoreResponseAsyncTask != null && !parseFindAStoreResponseAsyncTask!!.isCancelled)
            parseFindAStoreResponseAsyncTask!!.cancel(true)
        this@PHKInitialStoreLocatorActivity.progress!!.dismiss()

        super.onDestroy()
    }

    /**
     * Called only after a successful parse. A reply whose matches all lack a pharmacy mapping
     * still counts as success, so the emptied shared list takes the message-and-exit branch here;
     * a reply with an empty "matches" array takes the EMPTY path in onPostExecute instead.
     */
    private fun initUIElements() {
        if (mLocation == null) {
            getGPS()
        }
        // A new PharmacyListAdapter is built over the shared list on each successful search, and
        // the map markers are redrawn from the same list.
        if (PHKStoreSearchResult.allStoreSearchResults().size > 0) {
            pharmacyListAdapter = PharmacyListAdapter(this@PHKInitialStoreLocatorActivity, PHKStoreSearchResult.allStoreSearchResults(), this)
            listFragment!!.adapter = pharmacyListAdapter
            mapFragment!!.showStoreMarkers(PHKStoreSearchResult.allStoreSearchResults())
        } else {
            DialogHelper.ShowMessageWindowAndExit(this@PHKInitialStoreLocatorActivity, getString(R.string.dialog_search_res), this@PHKInitialStoreLocatorActivity.getString(R.string.dialog_search_null))
        }
    }

    //region "Configurations"

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The loop does not stop at the first hit, so if two results share the id the later row
        // ends up selected.
        if (this.currentStoreId != null) {

            val count = PHKStoreSearchResult.allStoreSearchResults().size

            for (i in 0 until count) {
                if (PHKStoreSearchResult.allStoreSearchResults()[i].storeId == this.currentStoreId)
                    listFragment!!.updateSelection(i)
            }
        }
    }

    /**
     * Both helpers post to the UI thread, so the network callbacks and the parse task can call
     * them from any thread.
     */
    fun progressShow() {
        this.runOnUiThread { progress?.show() }
    }

    fun progressHide() {
        this.runOnUiThread { progress!!.hide() }
    }

    //endregion

    //region "Public Methods"

    private fun showStoreInformation(storeId: String) {
        // Passes the store id, plus locationsMode and the current location when present, and waits
        // for a result under the details request code.
        val storeLocatorDetailsActivity = Intent(this@PHKInitialStoreLocatorActivity, PHKDetailsStoreLocatorActivity::class.java)
        storeLocatorDetailsActivity.putExtra("storeId", storeId)
        if (this.locationsMode != null)
            storeLocatorDetailsActivity.putExtra("locationsMode", this.locationsMode)
        if (this@PHKInitialStoreLocatorActivity.getLocation() != null) {
            storeLocatorDetailsActivity.putExtra("lat", this@PHKInitialStoreLocatorActivity.getLocation()!!.latitude)
            storeLocatorDetailsActivity.putExtra("lng", this@PHKInitialStoreLocatorActivity.getLocation()!!.longitude)
        }
        this.startActivityForResult(storeLocatorDetailsActivity, PHK_INITIAL_STORE_LOCATOR_STORE_DETAILS)
    }

    private fun getGPS() {
        // Providers are tried from the end of the enabled list; each one gets a listener
        // registration before its cached fix is checked, and the loop stops at the first with a
        // fix. With enabled providers [A, B, C], if C has no cached fix and B does, listeners are
        // registered on C and B and mLocation comes from B.
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = lm.getProviders(true)

        var l: Location? = null
        for (i in providers.size - 1 downTo 0) {
            l = lm.getLastKnownLocation(providers[i])
            lm.requestLocationUpdates(providers[i], 0, 0f, locationListener)
            if (l != null)
                break
        }
        // With no cached fix on any provider, mLocation stays null here and only the listener can
        // fill it later.
        if (l != null) {
            mLocation = LatLng(l.latitude, l.longitude)
            Log.v("Location", l.latitude.toString() + " " + l.longitude)
        }
    }

    /**
     * A null lat selects the territory and city search; otherwise the coordinates and radius are
     * used. The reply goes to findAStoreResponseListener, which starts the parse task.
     */
    internal fun startSearchStore(lat: Double?, lng: Double?, radius: Int, city: String?, terr: String?, isOpen: Boolean, services: ArrayList<String>?) {
        val req = LinkedHashMap<String, String>()
        if (lat != null) {
            req["searchType"] = "location"
        } else {
            req["searchType"] = "advanced"
            if (terr != null && terr.isNotEmpty())
                req["territory"] = terr
            if (city != null && city.isNotEmpty())
                req["city"] = city
        }

        if (isOpen)
            req["onlyOpen"] = "yes"
        if (services != null && services.size > 0) {
            req["services"] = services.toString()
        }

        // The dialog shown here is hidden by the parse task when it finishes or is cancelled, or
        // by the error callback.
        this.progressShow()

        client!!.sendRequest(RequestManager.postFindAStore(lat, lng, radius, city, terr, isOpen, services), findAStoreResponseListener)
    }

    override fun onListItemClick(pos: Int) {
        // Position -1 clears the stored selection and opens nothing, but updateSelection still
        // receives -1.
        if (pos != -1)
            this.currentStoreId = PHKStoreSearchResult.allStoreSearchResults()[pos].storeId!!
        else
            this.currentStoreId = null
        listFragment!!.updateSelection(pos)
        if (pos != -1)
            showStoreInformation(PHKStoreSearchResult.allStoreSearchResults()[pos].storeId!!)
    }

    override fun onMoreBtnCLick(pos: Int) {
        Log.v("More clicked", "num = $pos")
        // Unlike onListItemClick, a -1 here updates the selection but leaves currentStoreId as it
        // was.
        this.listFragment!!.updateSelection(pos)
        if (pos != -1) {
            this.currentStoreId = PHKStoreSearchResult.allStoreSearchResults()[pos].storeId!!
            showStoreInformation(PHKStoreSearchResult.allStoreSearchResults()[pos].storeId!!)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, arg2: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // Without locationsMode, a details result is ignored and this activity stays open.
            if (requestCode == PHK_INITIAL_STORE_LOCATOR_STORE_DETAILS) {
                if (this.locationsMode != null) {
                    setResult(Activity.RESULT_OK, arg2)
                    finish()
                }
            } else if (requestCode == PHK_INITIAL_STORE_LOCATOR_LOCATION_SETTINGS) {
                val locationProviders = Settings.Secure.getString(contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
                // An empty provider string means no provider is enabled; after a two-second pause
                // the user is told no location was chosen. A null string does nothing in either
                // branch.
                if (locationProviders != null && locationProviders.isEmpty()) {
                    try {
                        Thread.sleep(2000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    DialogHelper.ShowMessageWindow(this@PHKInitialStoreLocatorActivity, getString(R.string.dialog_location_detector), getString(R.string.dialog_location_not_select))
                } else {
                    val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    val providers = lm.getProviders(true)
                    if (locationProviders != null) {
                        // Every enabled provider gets the one-shot listener; its first fix fills
                        // mLocation if it is still null.
                        for (i in providers.size - 1 downTo 0) {
                            lm.requestLocationUpdates(providers[i], 0, 0f, locationListener)
                        }
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Any non-granted entry counts as a denial. An empty grantResults array, an interrupted
        // request, counts as one too.
        var anyDenied = grantResults.isEmpty()
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                anyDenied = true
                break
            }
        }
        // A denial leads to the settings dialog; a grant goes through the same location-enabled
        // check as onCreate. requestCode is not checked, so any permission answer takes this path.
        if (anyDenied) {
            alertAboutLocationPermissions()
        } else {
            if (!LocationsMapFragment.isLocationEnabled(this@PHKInitialStoreLocatorActivity)) {
                alertAboutLocationDisabled()
            } else {
                startLocationSearch()
            }
        }
    }

    //endregion

    //region "Private Methods"

    internal fun alertAboutLocationPermissions() {
        // The settings button opens this app's system settings page and closes the activity; the
        // skip button leaves it open with no search started.
        val activity = this@PHKInitialStoreLocatorActivity
        activity.runOnUiThread {
            DialogHelper.ShowMessageWindow(activity, getString(R.string.phk_need_location_access_title), getString(R.string.phk_need_location_access_message), getString(R.string.phk_need_location_access_button_settings), Runnable {
                activity.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.fromParts("package", packageName, null)))
                activity.finish()
            }, getString(R.string.phk_need_location_access_button_skip), null)
        }
    }

    internal fun alertAboutLocationDisabled() {
        val activity = this@PHKInitialStoreLocatorActivity
        activity.runOnUiThread {
            DialogHelper.ShowMessageWindow(activity, getString(R.string.phk_location_disabled_title), getString(R.string.phk_location_disabled_message))
        }
    }

    /**
     * Shown on start when offline, every time, unlike the one-time alert shown while typing.
     */
    internal fun alertAboutNetworkConnectionInitially() {
        this@PHKInitialStoreLocatorActivity.runOnUiThread {
            DialogHelper.ShowMessageWindow(this@PHKInitialStoreLocatorActivity, getString(R.string.phk_location_internet_offline_initial_title), getString(R.string.phk_location_internet_offline_initial_message))
        }
    }

    internal fun alertAboutNetworkConnectionSecondarily() {
        if (this.showSecondaryAlert) {
            this.showSecondaryAlert = false
            this@PHKInitialStoreLocatorActivity.runOnUiThread {
                DialogHelper.ShowMessageWindow(this@PHKInitialStoreLocatorActivity, getString(R.string.phk_location_internet_offline_search_title), getString(R.string.phk_location_internet_offline_search_message))
            }
        }
    }

    /**
     * Uses a cached device fix if none is set yet; with no location at all no search starts and no
     * message is shown.
     */
    internal fun startLocationSearch() {
        if (mLocation == null) {
            getGPS()
        }
        if (mLocation != null) {
            // Searches within radius 10 of the location, with empty city and territory, no
            // open-only filter and no service filter.
            startSearchStore(mLocation?.latitude, mLocation?.longitude, 10, "", "", false, null)
        }
    }

    //endregion

    //region "Classes"

    inner class ParseFindAStoreResponseAsyncTask : AsyncTask<Any, Int, Int>() {

        //region "Variables"

        val MATCHES_LIST_EMPTY = 0
        /**
         * Result codes passed from doInBackground to onPostExecute: EMPTY is 0, SUCCESS is 1,
         * ERROR is -1.
         */
        val MATCHES_LIST_SUCCESS = 1
        val MATCHES_LIST_ERROR = -1
        /**
         * Kept on the task so closeStream can close it from onCancelled as well as from every exit
         * of doInBackground.
         */
        var stream: InputStream? = null
        var matches: ArrayList<PHKStoreSearchResult>? = null

        //endregion

        //region "Methods"

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Any): Int? {
            stream = params[0] as InputStream
            try {
                // Any exception from reading or parsing the stream goes to the outer catch and
                // yields MATCHES_LIST_ERROR.
                val jsonResponse = OkhttpClientServerFactory.getJsonFromInputStream(stream)
                val jsonData = JSONObject(jsonResponse)
                if (jsonData.has("matches")) {
                    // The matches are gathered in this task's own list, which onPostExecute puts
                    // in place of the shared result list, so a response with "matches" always
                    // replaces the earlier results, even when it has none.
                    val matches = ArrayList<PHKStoreSearchResult>()
                    this.matches = matches
                    val jsonResults = jsonData.getJSONArray("matches")
                    // An empty array returns EMPTY with this.matches already set to the empty
                    // list, so onPostExecute still clears the shared results.
                    if (jsonResults.length() == 0) {
                        this.closeStream()
                        return MATCHES_LIST_EMPTY
                    }

                    val numResults = jsonResults.length()
                    for (i in 0 until numResults) {
                        // A bad entry is skipped and the rest of the array is still read.
                        try {
                            val info = jsonResults.getJSONObject(i)
                            val result = PHKStoreSearchResult(info)

                            // We need to present only store locations that maps with pharmacyId
                            if (PHKPharmacyMapping.pharmacyIdForStoreId(result.storeId) != null) {
                                matches.add(result)

                                // Each kept store gets its own details request, sent from this
                                // background thread. A reply fills that result's storeInformation
                                // and refreshes whichever adapter the list holds then. A reply
                                // that fails to parse is ignored, and each failed request shows
                                // its own dialog.
                                this@PHKInitialStoreLocatorActivity.client!!.sendRequest(RequestManager.postStoreDetails(result.storeId, "en"),
                                        object : ResponseListener {
                                            override fun onResponseReceivedSuccess(stream: InputStream) {
                                                try {
                                                    val infoResponse = OkhttpClientServerFactory.getJsonFromInputStream(stream)
                                                    val js = JSONObject(infoResponse)
                                                    result.storeInformation = PHKStoreInformation(js)
                                                    this@PHKInitialStoreLocatorActivity.runOnUiThread { listFragment!!.adapter?.notifyDataSetChanged() }
                                                } catch (ignore: Exception) {

                                                }
                                            }

                                            override fun onResponseReceivedError(errorMessage: String) {
                                                runOnUiThread { DialogHelper.ShowMessageWindow(this@PHKInitialStoreLocatorActivity, this@PHKInitialStoreLocatorActivity.getString(R.string.find_store_failed_title), getString(R.string.coupon_failed_msg)) }
                                            }
                                        })
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                    val activity = this@PHKInitialStoreLocatorActivity
                    var geocodedLocation: LatLng? = null
                    // Geocoding happens only for picked cities and GeoNames places, using the
                    // first address for searchText; an address without both coordinates, or any
                    // exception, leaves geocodedLocation null.
                    if (this@PHKInitialStoreLocatorActivity.shouldGeocodeResults) {
                        try {
                            if (Geocoder.isPresent()) {
                                val gc = Geocoder(activity)
                                val addresses = gc.getFromLocationName(activity.searchText, 1)
                                if (addresses.size > 0) {
                                    val address = addresses[0]
                                    if (address.hasLatitude() && address.hasLongitude())
                                        geocodedLocation = LatLng(address.latitude, address.longitude)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // The device or intent location wins over the geocoded one; when both are
                    // null, the sort below falls back to names.
                    this@PHKInitialStoreLocatorActivity.referenceLocation = if (this@PHKInitialStoreLocatorActivity.mLocation != null) this@PHKInitialStoreLocatorActivity.mLocation else geocodedLocation
                    val pharmacyId = PHKMyPharmacy.myPharmacy()
                    // The user's own pharmacy sorts first; then by distance from
                    // referenceLocation, or by name ignoring case when there is none. The distance
                    // difference is cut to an Int, so stores 1200.7 and 1200.2 apart give 0.5,
                    // then 0, and count as equal; the stable sort keeps their response order.
                    Collections.sort(matches) { obj1, obj2 ->
                        if (obj1.storeId == pharmacyId) -1 else if (obj2.storeId == pharmacyId) 1 else if (this@PHKInitialStoreLocatorActivity.referenceLocation == null) obj1.name!!.compareTo(obj2.name!!, true) else (MapUtils.distance(obj1.location!!.latLng, this@PHKInitialStoreLocatorActivity.referenceLocation) - MapUtils.distance(obj2.location!!.latLng, this@PHKInitialStoreLocatorActivity.referenceLocation)).toInt()
                    }
                    this.closeStream()
                    return MATCHES_LIST_SUCCESS
                } else {
                    // A reply without a "matches" key leaves this.matches null, so onPostExecute
                    // keeps the old results but still reports no matches.
                    this.closeStream()
                    return MATCHES_LIST_EMPTY
                }
            } catch (e: Exception) {
                e.printStackTrace()
                this.closeStream()
                return MATCHES_LIST_ERROR
            }
        }

        override fun onPostExecute(responseCode: Int?) {
            super.onPostExecute(responseCode)
            this@PHKInitialStoreLocatorActivity.progressHide()
            // The shared result list changes here, on the UI thread that the list and the map
            // read it on; a failed parse leaves the shown results as they are.
            if (responseCode != MATCHES_LIST_ERROR && matches != null) {
                PHKStoreSearchResult.allStoreSearchResults().clear()
                PHKStoreSearchResult.allStoreSearchResults().addAll(matches!!)
            }
            // SUCCESS rebuilds the list and map through initUIElements. EMPTY refreshes the
            // current adapter and markers and shows a no-results message. ERROR only shows the
            // failure message.
            if (responseCode != null && responseCode == MATCHES_LIST_SUCCESS) {
                this@PHKInitialStoreLocatorActivity.initUIElements()
            } else if (responseCode != null && responseCode == MATCHES_LIST_EMPTY) {
                listFragment!!.adapter?.notifyDataSetChanged()
                mapFragment!!.showStoreMarkers(PHKStoreSearchResult.allStoreSearchResults())
                DialogHelper.ShowMessageWindow(this@PHKInitialStoreLocatorActivity, this@PHKInitialStoreLocatorActivity.getString(R.string.dialog_search_res), getString(R.string.dialog_search_null))
            } else if (responseCode != null && responseCode == MATCHES_LIST_ERROR) {
                DialogHelper.ShowMessageWindow(this@PHKInitialStoreLocatorActivity, this@PHKInitialStoreLocatorActivity.getString(R.string.find_store_failed_title), getString(R.string.coupon_failed_msg))
            }
        }

        /**
         * After cancel(true), AsyncTask calls this instead of onPostExecute, so the shared list is
         * left untouched.
         */
        override fun onCancelled() {
            this@PHKInitialStoreLocatorActivity.progressHide()
            this.closeStream()
            super.onCancelled()
        }

        /**
         * A failed close is ignored; the result code is already decided by then.
         */
        private fun closeStream() {
            try {
                stream?.close()
            } catch (ignore: IOException) {

            }
        }

        //endregion
    }

    /**
     * Rows run in this order: matching cities, then matching territories, then, once GeoNames has
     * results, a "search near" label row and the GeoNames places. With 2 cities, 3 territories and
     * 4 places, cities are 0-1, territories 2-4, the label is 5, places are 6-9, and getCount is
     * 10.
     */
    internal inner class SearchAdapter(internal val activity: PHKInitialStoreLocatorActivity) : BaseAdapter(), FMSGeoNamesCompletion {

        //region "Views"

        internal var onItemClickListener: AdapterView.OnItemClickListener = object : AdapterView.OnItemClickListener {

            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val tag = view.tag
                // The "search near" label row has a null tag, so tapping it does nothing.
                if (tag != null) {
                    var lat: Double? = null
                    var lng: Double? = null
                    var city = ""
                    var territoryCode = ""
                    var location = ""
                    var radius = 0
                    // A territory searches by its code with empty city; a city adds its name and
                    // its territory's code; neither sets lat, so both use the non-location search.
                    // A GeoNames place searches by its coordinates within radius 10.
                    if (tag is PHKStoreTerritory) {
                        location = tag.localizedNameForLanguage("en")
                        territoryCode = tag.code
                        activity.shouldGeocodeResults = false
                    } else if (tag is PHKStoreCity) {
                        city = tag.name
                        territoryCode = tag.territory.code
                        location = city + ", " + tag.territory.localizedNameForLanguage("en")
                        activity.shouldGeocodeResults = true
                    } else if (tag is FMSGeoNamesSearchResult) {
                        location = tag.name + ", " + tag.adminName
                        lat = tag.location.latitude
                        lng = tag.location.longitude
                        radius = 10
                        activity.shouldGeocodeResults = true
                    }

                    activity.searchText = location
                    // setText runs the text watcher at once, which shows the suggestions and hides
                    // the map and list; the lines after it must come second to undo that.
                    searchBox?.setText(location)
                    cancelButton?.visibility = View.GONE
                    searchResults?.visibility = View.GONE
                    mapFragment?.mapLayout?.visibility = View.VISIBLE
                    listFragment?.listLayout?.visibility = View.VISIBLE
                    clearFocusAndHideKeyboard()

                    activity.startSearchStore(lat, lng, radius, city, territoryCode, false, null)
                }

            }
        }

        //endregion

        //region "Variables"

        internal var storeCities = ArrayList<PHKStoreCity>()
        /**
         * Index bounds of the row sections, recomputed on each updateSearchString;
         * searchNearLabelPosition is the label row and firstGeoNamesPosition the row after it.
         */
        private var firstTerritoryPosition: Int = 0
        internal var storeTerritories = ArrayList<PHKStoreTerritory>()
        private var hasGeoNamesResults: Boolean = false
        private var geoNamesResults = arrayOf<FMSGeoNamesSearchResult>()
        private var searchNearLabelPosition: Int = 0
        private var firstGeoNamesPosition: Int = 0

        //endregion

        //region "Object Lifecycle"

        @Synchronized
        fun updateSearchString(searchText: String) {
            // Store cities and territories are matched locally and at once; the GeoNames part
            // comes later through result or error.
            storeCities = PHKStoreCity.citiesMatchingSearchString(searchText)
            firstTerritoryPosition = storeCities.size
            storeTerritories = PHKStoreTerritory.territoriesMatchingSearchString(searchText, "en")
            // The flag comes from the previous query's GeoNames array, so older place rows stay
            // visible until this query's reply or error replaces them.
            hasGeoNamesResults = geoNamesResults.isNotEmpty()
            searchNearLabelPosition = firstTerritoryPosition + storeTerritories.size
            firstGeoNamesPosition = searchNearLabelPosition + 1
            // The query text doubles as the request tag that result and error compare against.
            this@PHKInitialStoreLocatorActivity.geoNamesTag = searchText
            this@PHKInitialStoreLocatorActivity.geoNamesClient!!.search(searchText, FMSGeoNamesClient.SearchMode.startsWith, 10, 0, arrayOf("ca"), arrayOf("P"), arrayOf(), this, this@PHKInitialStoreLocatorActivity.geoNamesTag)
            this.notifyDataSetChanged()
        }

        //endregion

        //region "Methods"

        @Synchronized
        override fun getCount(): Int {
            // The extra 1 is the "search near" label row, counted only when GeoNames rows are
            // shown.
            var count = storeCities.size + storeTerritories.size
            if (hasGeoNamesResults)
                count += geoNamesResults.size + 1
            return count
        }

        /**
         * Rows carry their data in the view tag instead, which onItemClick reads.
         */
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A fresh row is inflated for every position and cv is not reused. The branches test the
         * highest sections first, so each position falls into exactly one section: places, the
         * label, territories, then cities.
         */
        override fun getView(position: Int, cv: View?, parent: ViewGroup): View? {
            try {
                synchronized(this) {
                    val inflater = LayoutInflater.from(activity)
                    var rv = inflater.inflate(R.layout.phk_location_search_result, null) as LinearLayout

                    val name: String
                    if (hasGeoNamesResults && position >= firstGeoNamesPosition) {
                        val result = geoNamesResults[position - firstGeoNamesPosition]
                        var label = result.name
                        val adminName = result.adminName
                        // Places with an empty admin name show just the name, without a trailing
                        // comma.
                        if (adminName.isNotEmpty())
                            label += ", " + adminName
                        name = label
                        rv.tag = result
                    } else if (hasGeoNamesResults && position == searchNearLabelPosition) {
                        // The label row uses its own layout, which must also contain a phk_name
                        // TextView.
                        rv = inflater.inflate(R.layout.phk_location_search_near, null) as LinearLayout
                        name = activity.getString(R.string.phk_store_search_label_search_near)
                        rv.tag = null
                    } else if (position >= firstTerritoryPosition) {
                        val terr = storeTerritories[position - firstTerritoryPosition]
                        name = terr.localizedNameForLanguage("en")
                        rv.tag = terr
                    } else {
                        val city = storeCities[position]
                        name = city.name + ", " + city.territory.localizedNameForLanguage("en")
                        rv.tag = city
                    }
                    (rv.findViewById<View>(R.id.phk_name) as TextView).text = name
                    return rv
                }
            } catch (e: Exception) {
                // Any failure while building a row makes this return null for that position.
                e.printStackTrace()
            }

            return null
        }

        /**
         * The label and place positions are fixed by updateSearchString, so a reply only switches
         * the flag and the array before the refresh.
         */
        override fun result(tag: Any, results: Array<FMSGeoNamesSearchResult>) {
            // The GeoNames callback runs off the UI thread, so the reply is applied on the UI thread
            // together with the refresh; the list never lays out rows for a count it was not told of.
            this@PHKInitialStoreLocatorActivity.runOnUiThread { synchronized(this) {
                if (tag as String == this@PHKInitialStoreLocatorActivity.geoNamesTag) {
                    hasGeoNamesResults = results.isNotEmpty()
                    if (hasGeoNamesResults) {
                        // Drops places whose name and admin name both match an earlier kept one,
                        // so the first occurrence wins; e.g. [Springfield/A, Springfield/B,
                        // Springfield/A] keeps the first two.
                        val filteredResults = ArrayList<FMSGeoNamesSearchResult>()
                        for (result in results) {
                            var filter = true
                            var i = filteredResults.size - 1
                            while (i >= 0) {
                                val filteredResult = filteredResults[i]
                                if (result.name == filteredResult.name && result.adminName == filteredResult.adminName) {
                                    filter = false
                                    break
                                }
                                i--
                            }
                            if (filter)
                                filteredResults.add(result)
                        }
                        // An empty reply sets the flag false and keeps the old array, which stays
                        // hidden until a non-empty reply replaces it.
                        geoNamesResults = filteredResults.toTypedArray()
                    }
                    this@SearchAdapter.notifyDataSetChanged()
                }
            } }
        }

        /**
         * An error for the current query hides the place rows and the label; errors for older
         * queries are ignored.
         */
        override fun error(tag: Any, e: FMSGeoNamesError) {
            this@PHKInitialStoreLocatorActivity.runOnUiThread { synchronized(this) {
                if (tag as String == this@PHKInitialStoreLocatorActivity.geoNamesTag) {
                    hasGeoNamesResults = false
                    this@SearchAdapter.notifyDataSetChanged()
                }
            } }
        }

        //endregion
    }

    //endregion

    //endregion
}
