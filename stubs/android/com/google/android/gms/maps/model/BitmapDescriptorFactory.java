// Stand-in for Google Maps' BitmapDescriptorFactory (a Play services library that draws map tiles
// on a device; here nothing is drawn).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
