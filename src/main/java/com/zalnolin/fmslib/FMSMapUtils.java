/*
 * Computes great-circle distance with the haversine formula on a sphere of radius 6371 km and
 * returns meters; the LatLng overload forwards to the coordinate version.
 */
package com.zalnolin.fmslib;

import com.google.android.gms.maps.model.LatLng;

public class FMSMapUtils {
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        Double latDistance = FMSMapUtils.deg2rad(lat2 - lat1);
        Double lonDistance = FMSMapUtils.deg2rad(lon2 - lon1);
        Double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(FMSMapUtils.deg2rad(lat1)) * Math.cos(FMSMapUtils.deg2rad(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        Double d = 6371 * c; // Radius of earth in kilometers
        double height = 0;
        // With height fixed at 0, the square root of (d*1000)² is the distance in meters; one
        // degree of latitude gives about 111,195 m.
        d = Math.pow(d * 1000, 2) + Math.pow(height, 2);
        return Math.sqrt(d);
    }

    public static double distance(LatLng point1, LatLng point2) {
        return distance(point1.latitude, point1.longitude, point2.latitude, point2.longitude);
    }

    public static double deg2rad(double deg) {
        return deg * Math.PI / 180.0;
    }
}
