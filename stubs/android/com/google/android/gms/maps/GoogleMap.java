// Stand-in for Google Maps' GoogleMap (a Play services library that draws map tiles on a device).
// No tiles: it keeps the markers, the camera (target and zoom) and the listeners, and works out the
// visible region from the camera and the map view's size in Web Mercator (a 256 px world at zoom 0).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** Returns true when it handled the click, which skips the default behaviour. */
        boolean onMarkerClick(Marker marker);
    }

    /** Nothing in the app implements one; it only clears it. */
    public interface InfoWindowAdapter {
    }

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    private static final double MAX_LATITUDE = 85.0511;

    /** The map's view, set by SupportMapFragment; its size decides what the camera shows. */
    View view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            target = update.target;
            zoom = clampZoom(update.zoom);
            return;
        }
        LatLngBounds bounds = update.bounds;
        double south = mercatorY(bounds.southwest.latitude), north = mercatorY(bounds.northeast.latitude);
        target = new LatLng(latitude((south + north) / 2), (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        // The largest zoom at which the bounds fit inside the map less the padding on each side
        // (one point gives an infinite zoom, which the clamp turns into the closest).
        double width = Math.max(width() - 2 * update.padding, 1), height = Math.max(height() - 2 * update.padding, 1);
        double zoomX = log2(width * 360 / (256 * (bounds.northeast.longitude - bounds.southwest.longitude)));
        double zoomY = log2(height * 2 * Math.PI / (256 * (north - south)));
        zoom = clampZoom((float) Math.min(zoomX, zoomY));
    }

    /** No animation here: the camera lands at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public Projection getProjection() {
        double world = 256 * Math.pow(2, zoom);
        double halfLongitude = 180 * width() / world, halfY = Math.PI * height() / world;
        double y = mercatorY(target.latitude);
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(latitude(y - halfY), target.longitude - halfLongitude),
                new LatLng(latitude(y + halfY), target.longitude + halfLongitude))));
    }

    // What a test reads or does in place of looking at and tapping the screen.

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public LatLng getCameraTarget() {
        return target;
    }

    public float getCameraZoom() {
        return zoom;
    }

    /** A tap on a marker: unless the listener handles it, the camera centres on it and its info window opens. */
    public boolean clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        target = marker.getPosition();
        marker.showInfoWindow();
        return false;
    }

    public void clickMap(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** Before the view has been laid out, the map counts as one 256 px tile. */
    private int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : 256;
    }

    private int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : 256;
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static double mercatorY(double latitude) {
        double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2));
    }

    private static double latitude(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp(mercatorY)) - Math.PI / 2);
    }
}
