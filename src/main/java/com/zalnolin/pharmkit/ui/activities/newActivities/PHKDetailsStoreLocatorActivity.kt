/*
 * Shows one store's details in a list fragment beside a map of all search results, keeping both in
 * step with a current store id. onCreate reads coordinates, mode and store id from the launching
 * intent, then initUIElements fills the adapter and map markers from the shared
 * PHKStoreSearchResult collection. When no coordinates were passed, getGPS takes a last known fix
 * and registers locationListener, which fills the same views on its first fix if the location is
 * still unset. Tapping a row's more button switches the current store, title, markers and adapter
 * together, and companion helpers turn org.json trees into plain maps and lists.
 */
package com.zalnolin.pharmkit.ui.activities.newActivities

import android.content.Context
import android.content.res.Configuration
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.content.Intent
import com.zalnolin.pharmkit.R
import com.zalnolin.pharmkit.StoreLocatorDetailsAdapter
import com.zalnolin.pharmkit.bll.DialogHelper
import com.zalnolin.pharmkit.findstore.adapters.PharmacyListAdapter
import com.zalnolin.pharmkit.model.PHKStoreSearchResult
import com.zalnolin.pharmkit.ui.fragments.findstoreFragments.DetailsStoreLocatorListFragment
import com.zalnolin.pharmkit.ui.fragments.findstoreFragments.LocationsListFragment
import com.zalnolin.pharmkit.ui.fragments.findstoreFragments.LocationsMapFragment
import com.google.android.gms.maps.model.LatLng
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PHKDetailsStoreLocatorActivity : PHKStoreLocatorActivity(), LocationsListFragment.OnListItemClick, PharmacyListAdapter.OnMoreBtnClick {

    /**
     * Both fragments come from the layout in onCreate; later code dereferences them with !!, so
     * they must be set before any callback runs.
     */
    private var mapFragment: LocationsMapFragment? = null
    private var listFragment: DetailsStoreLocatorListFragment? = null
    private var listAdapter: StoreLocatorDetailsAdapter? = null
    /**
     * Store shown in detail; null gives an empty title and no selected row.
     */
    private var currentStoreId: String? = null
    private var _locationsMode: String? = null
    var locationsMode: String?
        get() = _locationsMode
        private set(locationsMode) {
            this._locationsMode = locationsMode
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.phk_details_store_locator_layout)
        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        mapFragment = supportFragmentManager.findFragmentById(R.id.fragmentMap) as LocationsMapFragment
        listFragment = supportFragmentManager.findFragmentById(R.id.fragmentList) as DetailsStoreLocatorListFragment
        listFragment!!.view().requestFocus()
        val extras = intent.extras
        if (extras != null) {
            // Both keys are required; a lone latitude or longitude is ignored and the GPS path is
            // used instead.
            if (extras.containsKey("lng") && extras.containsKey("lat")) {
                mLocation = LatLng(extras.getDouble("lat"), extras.getDouble(
                        "lng"))
            }
            locationsMode = extras.getString("locationsMode")
            // A missing store id stays null.
            currentStoreId = extras.getString("storeId", null)
        }
        // Must run after the extras are read, so that getGPS is skipped when coordinates were
        // passed in.
        this.initUIElements()
        this.showTitleBar()
        this.setTitleForStore()
    }

    /**
     * Scans the results and uses the first matching store's name; an id with no match leaves the
     * current title unchanged.
     */
    private fun setTitleForStore() {
        if (currentStoreId != null) {
            for (searchResult in PHKStoreSearchResult.allStoreSearchResults()) {
                if (searchResult.storeId == currentStoreId) {
                    this.setTitle(searchResult.name)
                    break
                }
            }
        } else {
            this.setTitle("")
        }
    }

    private fun initUIElements() {
        if (mLocation == null) {
            this.getGPS()
        }
        // With no search results, no adapter is set and no markers are drawn.
        if (PHKStoreSearchResult.allStoreSearchResults().size > 0) {
            listAdapter = StoreLocatorDetailsAdapter(this,
                    PHKStoreSearchResult.storeSearchResultWithId(currentStoreId))
            listFragment!!.setAdapter(listAdapter)
            mapFragment!!.showStoreMarkers(PHKStoreSearchResult.allStoreSearchResults(), currentStoreId)
        }
    }

    override fun onMapReady() {
        // Marker highlighting waits for this callback because the map may not be ready during
        // onCreate.
        mapFragment!!.updateStoreMarkersForStoreId(currentStoreId)
    }

    override fun onDestroy() {
        // A listener still waiting for its first fix is released with the screen.
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Re-selects the current store's row after a configuration change; the index passed is its
        // position in allStoreSearchResults.
        if (currentStoreId != null) {
            val size = PHKStoreSearchResult.allStoreSearchResults().size
            for (i in 0..size - 1) {
                val searchResults = PHKStoreSearchResult.allStoreSearchResults()
                if (searchResults[i].storeId == currentStoreId) {
                    listFragment!!.updateSelection(i)
                }
            }
        }

    }

    internal var locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Unregisters on the first fix, so each registration yields at most one update.
            locationManager.removeUpdates(this)

            // A location from the intent or a last known fix wins; a later fix only fills the
            // views when none was available earlier.
            if (mLocation == null) {
                mLocation = LatLng(location.latitude, location.longitude)
                if (PHKStoreSearchResult.allStoreSearchResults().size > 0) {
                    listAdapter = StoreLocatorDetailsAdapter(
                            this@PHKDetailsStoreLocatorActivity,
                            PHKStoreSearchResult.storeSearchResultWithId(
                                    currentStoreId))
                    listFragment!!.setAdapter(listAdapter)
                    mapFragment!!.showStoreMarkers(PHKStoreSearchResult.allStoreSearchResults(),
                            currentStoreId)
                }
            }

        }

        override fun onProviderDisabled(provider: String) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
    }

    private fun getGPS() {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = lm.getProviders(true)

        /*
        * Loop over the providers backwards, and if a last known location is found, then break out the loop
        */
        var l: Location? = null

        // Walks providers from the last index down. With three providers where only the last has a
        // known fix, just that one is registered and the loop stops; with no fix anywhere, every
        // provider is registered.
        for (i in providers.size - 1 downTo 0) {
            l = lm.getLastKnownLocation(providers[i])
            // Registration happens before the null check, so the provider that supplied the fix is
            // also registered.
            lm.requestLocationUpdates(providers[i], 0, 0f, locationListener)
            if (l != null)
                break
        }

        // With no fix, mLocation stays null and locationListener supplies it later.
        if (l != null) {
            mLocation = LatLng(l.latitude, l.longitude)
            Log.v("Location", l.latitude.toString() + " " + l.longitude)
        }
    }

    /**
     * Intentionally empty; row selection is driven by onMoreBtnCLick.
     */
    override fun onListItemClick(pos: Int) {

    }

    override fun onMoreBtnCLick(pos: Int) {
        Log.v("More clicked", "num = $pos")
        // Position -1 is ignored.
        if (pos != -1) {
            val searchResults = PHKStoreSearchResult.allStoreSearchResults()

            // pos indexes the full results list, the same order the map markers use.
            val searchResult = searchResults[pos]
            val storeId = searchResult.storeId

            currentStoreId = storeId!!
            setTitleForStore()
            mapFragment!!.updateStoreMarkersForPosition(pos)
            listAdapter!!.setSearchResult(searchResult!!)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, arg2: Intent?) {
        if (requestCode == NAVIGATION) {
            if (resultCode == RESULT_CANCELED) {
                val provider = Settings.Secure.getString(contentResolver,
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
                // An empty provider setting shows a message dialog instead of requesting updates.
                if (provider!!.length == 0) {
                    try {
                        Thread.sleep(2000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                    DialogHelper.ShowMessageWindow(this,
                            getString(R.string.dialog_location_detector),
                            getString(R.string.dialog_location_not_select))
                } else {
                    val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    if (lm != null) {
                        val providers = lm.getProviders(true)
                        var i = providers.size
                        // The pre-decrement loop visits indexes from size minus one down to zero
                        // and registers every enabled provider.
                        while (--i >= 0) {
                            lm.requestLocationUpdates(providers[i], 0, 0f, locationListener)
                        }
                    }

                }
            }
        }
    }

    companion object {
        private var NAVIGATION = 20

        @Throws(JSONException::class)
        fun toMap(`object`: JSONObject): Map<String, Any> {
            val map = HashMap<String, Any>()

            val keysList = `object`.keys()
            while (keysList.hasNext()) {
                val key = keysList.next()
                val value = `object`.get(key)

                map.put(key, fromJson(value))
            }
            return map
        }

        @Throws(JSONException::class)
        fun toList(array: JSONArray): List<*> {
            val list = ArrayList<Any>()
            var i = 0
            val size = array.length()
            while (i < size) {
                list.add(fromJson(array.get(i)))
                i++
            }
            return list
        }

        @Throws(JSONException::class)
        private fun fromJson(json: Any): Any {
            var json = json
            if (json is JSONObject) {
                json = toMap(json)
            } else if (json is JSONArray) {
                json = toList(json)
            }
            return json
        }
    }
}
