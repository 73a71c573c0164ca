// Stand-in for Google Maps' OnMapReadyCallback (a Play services library that draws map tiles on a
// device; here there are no tiles).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
