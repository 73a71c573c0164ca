package com.zalnolin.fmslib.net;

import android.location.Location;

import org.json.JSONObject;

/**
 * One place from a GeoNames search: its name, its first-level region and its position.
 */
public class FMSGeoNamesSearchResult {
    public final String name;
    /** From adminName1; "" when absent. */
    public final String adminName;
    public final Location location;

    public FMSGeoNamesSearchResult(JSONObject json) {
        name = json.optString("name");
        adminName = json.optString("adminName1");
        location = new Location("geonames");
        location.setLatitude(json.optDouble("lat"));
        location.setLongitude(json.optDouble("lng"));
    }
}
