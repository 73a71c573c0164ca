/*
 * Wraps a latitude and longitude as a Maps LatLng for stores.
 */
package com.zalnolin.pharmkit.model

import com.google.android.gms.maps.model.LatLng

/**
 * A store's position.
 */
class PHKLocation(lat: Double, lng: Double) {
    val latLng: LatLng = LatLng(lat, lng)
}
