/*
 * Computes the great-circle distance in meters between two latitude/longitude points with the
 * haversine formula, on a sphere of radius 6,371,000 m.
 */
package com.zalnolin.pharmkit.findstore;

import com.google.android.gms.maps.model.LatLng;

public class MapUtils {
        public static double distance(double lat1, double lng1, double lat2, double lng2) {

            Double earthRadius = 6371000.0; //meters
            Double dLat = deg2rad(lat2 - lat1);
            Double dLng = deg2rad(lng2 - lng1);

            Double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) *
                            Math.sin(dLng / 2) * Math.sin(dLng / 2);
            Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            Double dist = earthRadius * c;

            // The added term is zero, so this returns dist. Points one degree of latitude apart
            // give about 111,195 m.
            return Math.sqrt(Math.pow(dist, 2) + Math.pow(0.0, 2));
        }

        /**
         * Converts degrees to radians, so 180 gives π.
         */
        public static double deg2rad(double deg) {
            return (deg * Math.PI / 180.0);
        }
    public static double distance(LatLng p1, LatLng p2) {
        return distance(p1.latitude,p1.longitude,p2.latitude,p2.longitude);
    }
}
