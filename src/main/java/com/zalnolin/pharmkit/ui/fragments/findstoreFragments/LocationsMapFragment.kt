/*
 * Shows pharmacy search results as markers on a Google map and reports map and marker taps to the
 * host activity through PharmacyListAdapter.OnMoreBtnClick. onCreateView calls refreshMap, which
 * asks the child SupportMapFragment for the map asynchronously. When the map arrives, onMapReady
 * draws every stored search result, wires the click handlers and then calls the activity's
 * onMapReady. Each call to showStoreMarkers rebuilds the markers and keys them by their index in
 * the given list, and the updateStoreMarkers methods later change only their icons. Every marker
 * method does nothing, or throws, until the map is ready and onCreateView has run.
 */
package com.zalnolin.pharmkit.ui.fragments.findstoreFragments

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalnolin.pharmkit.R
import com.zalnolin.pharmkit.findstore.CustomMarker
import com.zalnolin.pharmkit.findstore.adapters.PharmacyListAdapter
import com.zalnolin.pharmkit.model.PHKStoreSearchResult
import com.zalnolin.pharmkit.ui.activities.newActivities.PHKStoreLocatorActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

class LocationsMapFragment : Fragment(), OnMapReadyCallback {
    private var mapView: GoogleMap? = null
    var mapLayout: View? = null
        private set
    internal var listener: PharmacyListAdapter.OnMoreBtnClick? = null
    private var activity: PHKStoreLocatorActivity? = null
    /**
     * Maps a store id to the index of its marker; if a store id appears twice, the later index
     * wins.
     */
    private val posInArrIdOfStore = LinkedHashMap<String, Int>()
    private var listOverViewRoot: ArrayList<PolylineOptions>? = null
    /**
     * Keys run from 0 to n-1 in the order of the list passed to showStoreMarkers, so an index is
     * also a list position.
     */
    private var listOfMapMarker: LinkedHashMap<Int, CustomMarker>? = null
    internal var locationPermissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        mapLayout = inflater.inflate(R.layout.findstore_map_layout, container, false)
        // Throws if the fragment is hosted by any other activity.
        activity = getActivity() as PHKStoreLocatorActivity
        listOfMapMarker = LinkedHashMap<Int, CustomMarker>()
        refreshMap()

        return mapLayout
    }

    override fun onAttach(activity: Context?) {
        super.onAttach(activity)
        try {
            listener = activity as PharmacyListAdapter.OnMoreBtnClick?
        } catch (e: ClassCastException) {
            throw ClassCastException(activity!!.toString() + " must implement Listeners")
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mapView = googleMap
        if (mapView != null) {
            showStoreMarkers(PHKStoreSearchResult.allStoreSearchResults())
            run {
                // Below API 23, or with no activity, this counts as permitted.
                if (hasLocationPermissions(getActivity())) {
                    mapView?.setMyLocationEnabled(true)
                }
            }
            mapView?.getUiSettings()?.setZoomControlsEnabled(true)

            // A tap on empty map reports -1, which marks no store.
            mapView?.setOnMapClickListener(GoogleMap.OnMapClickListener { listener?.onMoreBtnCLick(-1)})

            // Markers are matched by position, so two stores at the same coordinates are both
            // reported; returning false keeps the map's default marker behaviour of centring and
            // showing the info window.
            mapView?.setOnMarkerClickListener(GoogleMap.OnMarkerClickListener { marker ->
                for (integer in listOfMapMarker!!.keys) {
                    if (marker.getPosition() == listOfMapMarker!![integer]?.marker?.getPosition()) {
                        listener?.onMoreBtnCLick(integer)
                    }
                }
                return@OnMarkerClickListener false
            })

            mapView?.setInfoWindowAdapter(null)
        }
        // The activity is told after the markers and handlers exist, so it can go on to select a
        // store.
        activity?.onMapReady()
    }

    /**
     * Requests the map only while none is held, so repeated calls do not register more callbacks;
     * activity!! requires that onCreateView has run.
     */
    fun refreshMap() {
        try {
            MapsInitializer.initialize(activity!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if(mapView == null) {
            listOverViewRoot = ArrayList()
            val fragment = this.getChildFragmentManager().findFragmentById(R.id.map_view)
            (fragment as SupportMapFragment).getMapAsync(this)
        }
    }

    /**
     * With three markers and a position of 1, only marker 1 gets the selected icon; a position
     * outside 0 to n-1 leaves every marker unselected.
     */
    fun updateStoreMarkersForPosition(position: Int) {
        val markerSize = listOfMapMarker!!.size
        for (i in 0 until markerSize) {
            if (i != position) {
                listOfMapMarker!![i]?.marker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_store_icon))
            } else {
                listOfMapMarker!![i]?.marker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_map_store_icon))
            }
        }
    }

    /**
     * Stored store ids are never null, so a null storeId leaves every marker unselected.
     */
    fun updateStoreMarkersForStoreId(storeId: String?) {
        val markerSize = listOfMapMarker!!.size
        for (i in 0 until markerSize) {
            if (listOfMapMarker!![i]?.storeId != storeId) {
                listOfMapMarker!![i]?.marker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_store_icon))
            } else {
                listOfMapMarker!![i]?.marker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_map_store_icon))
            }
        }
    }

    @JvmOverloads
    fun showStoreMarkers(arrStore: ArrayList<PHKStoreSearchResult>, currentStoreId: String? = null) {
        // Until the map is ready the call is ignored, which is why onMapReady draws the markers
        // again.
        if (mapView != null) {
            // Markers of an earlier call (the map becoming ready, an earlier search) go first.
            mapView?.clear()
            listOfMapMarker!!.clear()
            posInArrIdOfStore.clear()
            // An empty list moves the camera to the default location and draws no markers.
            if (arrStore.size > 0) {
                val builder = LatLngBounds.Builder()
                run {
                    var i = 0
                    val j = arrStore.size
                    while (i < j) {
                        val pharmacyInfo = arrStore[i]
                        // A result with no location, or with no store id, throws here.
                        val latLng = pharmacyInfo.location!!.latLng
                        val name = pharmacyInfo.name
                        val address = pharmacyInfo.address
                        val phoneNumber = pharmacyInfo.phone
                        val storeId = pharmacyInfo.storeId!!

                        builder.include(latLng)

                        val opt = MarkerOptions().position(latLng)
                        // The marker for currentStoreId starts with the selected icon, and all
                        // others get the normal one.
                        if (storeId != currentStoreId) {
                            opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_store_icon))
                        } else {
                            opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.selected_map_store_icon))
                        }
                        opt.title(name)
                        opt.snippet(address)

                        val m = CustomMarker(mapView?.addMarker(opt), phoneNumber, name, address, latLng, storeId)
                        listOfMapMarker!!.put(i, m)
                        posInArrIdOfStore.put(storeId, i)
                        ++i
                    }
                }

                // Fit the camera to all markers once the layout has been measured
                mapLayout!!.post {
                    val bounds = builder.build()
                    mapView?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
                }
            } else {
                showInitialMapLocation()
            }
        }
    }

    fun showInitialMapLocation() {
        if (mapView != null) {
            // The starting position comes from string resources, so values that are not numbers
            // throw NumberFormatException.
            val positionLat = java.lang.Double.parseDouble(activity!!.getString(R.string.phk_locations_initial_latitude))
            val positionLon = java.lang.Double.parseDouble(activity!!.getString(R.string.phk_locations_initial_longitude))
            val zoom = java.lang.Float.parseFloat(activity!!.getString(R.string.phk_locations_initial_zoom))
            val latLng = LatLng(positionLat, positionLon)
            mapView?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun requestLocationPermissions(permissionCode: Int, activity: Activity) {
        if (!hasLocationPermissions(activity)) {
            ActivityCompat.requestPermissions(activity, locationPermissions, permissionCode)
        }
    }

    /**
     * Returns false as soon as either location permission is not granted.
     */
    fun hasLocationPermissions(context: Context?) : Boolean {
        if (Build.VERSION.SDK_INT >= 23 && context != null) {
            for (perms in locationPermissions) {
                if (ActivityCompat.checkSelfPermission(context, perms) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    companion object {
        /**
         * Other code can read the value but only the companion can change it.
         */
        var REQUEST_CODE_LOCATION_PERMISSIONS = 100
            private set
        /**
         * Reads the system LOCATION_MODE setting; if the setting cannot be found, location counts
         * as off.
         */
        fun isLocationEnabled(context: Context): Boolean {
            try {
                return Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
                return false
            }
        }
    }
}
