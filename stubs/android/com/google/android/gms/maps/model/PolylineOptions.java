// Stand-in for Google Maps' PolylineOptions (a Play services library that draws map tiles on a
// device). The app only keeps an empty list of them, so it has no members.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
}
