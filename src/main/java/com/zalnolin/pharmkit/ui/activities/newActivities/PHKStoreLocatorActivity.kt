/*
 * Base store-locator screen holding a device location and a reference location, plus a map-ready
 * hook.
 */
package com.zalnolin.pharmkit.ui.activities.newActivities

import com.google.android.gms.maps.model.LatLng

open class PHKStoreLocatorActivity : BaseActivity() {

    protected var mLocation: LatLng? = null
    protected var referenceLocation: LatLng? = null

    open fun onMapReady() {

    }

    /**
     * Prefers the device location, falling back to the reference location.
     */
    fun getLocation(): LatLng? {
        if(mLocation != null) {
            return mLocation
        } else {
            return referenceLocation
        }
    }

}
