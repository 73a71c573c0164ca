// Stand-in for Google Maps' VisibleRegion (a Play services library that draws map tiles on a
// device; here there are no tiles). The box the camera shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
