// Stand-in for Google Maps' BitmapDescriptor (a Play services library that draws map tiles on a
// device; here nothing is drawn). It names the drawable resource of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
