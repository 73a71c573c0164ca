/*
 * Builds the OkHttp requests the app sends to its pharmacy, coupon and list endpoints, and reports
 * whether the device has a usable network. The four pharmacy-service calls go through
 * builderForService, which appends a service path to PharmKit's server URL, adds the banner query
 * parameter and the JSON and subscription-key headers. The two POST calls then attach a JSON body
 * built by a matching helper. Coupons use their own base URL and key, while the ban and mapping
 * lists are bare GETs to URLs read from string resources. Nothing here sends a request; callers
 * execute the returned Request themselves.
 */
package com.zalnolin.pharmkit.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.model.PharmKit;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {

    /**
     * Media type for every POST body built here; the builders also add a Content-Type header of
     * their own.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Each path starts with a slash because it is joined straight onto PharmKit.getServerUrl()
     * with no separator.
     */
    static private final String kRequestStoreLocations = "/pharmacy-locations";
    static private final String kRequestServiceCodes = "/pharmacy-services";
    static private final String kRequestFindAStore = "/find-a-pharmacy";
    static private final String kRequestStoreDetails = "/pharmacy-details";

    /**
     * Returns an unfinished builder so each caller picks GET or POST-with-body and calls build
     * itself; the key and banner are read from resources on every call.
     */
    static private Request.Builder builderForService(String service) {
        final String APIMSubscriptionKey = FMSApplication.appContext().getString(R.string.phk_services_subscription_key);
        final String banner = FMSApplication.appContext().getString(R.string.phk_services_banner);

        // The banner goes after the service path, e.g. server URL + "/pharmacy-services?banner=" +
        // banner.
        Uri uri = Uri.parse(PharmKit.getServerUrl() + service).buildUpon()
                .appendQueryParameter("banner", banner)
                .build();
        // header() sets Accept, replacing any earlier value, while the addHeader calls that follow
        // append; the last header carries the services subscription key.
        return new Request.Builder()
                .url(uri.toString())
                .header("Accept", "application/json")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json")
                .addHeader("Ocp-Apim-Subscription-Key", APIMSubscriptionKey);
    }

    public static Request getCoupons(){

        // Coupons use their own base URL and subscription key and get no banner parameter, so they
        // cannot share builderForService.
        Uri.Builder uriBuilder = Uri.parse(PharmKit.getCouponsUrl()).buildUpon();
        uriBuilder.appendQueryParameter("language", "en");
        uriBuilder.appendQueryParameter("territory", "");
        String apimKey = FMSApplication.appContext().getString(R.string.phk_coupons_subscription_key);

        Request.Builder requestBuilder = new Request.Builder()
                .url(uriBuilder.build().toString())
                .header("Accept", "application/json")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json")
                .addHeader("Ocp-Apim-Subscription-Key", apimKey);

        return requestBuilder.get().build();
    }

    public static Request getStoreLocations() {
        return builderForService(kRequestStoreLocations).get().build();
    }

    public static Request postFindAStore(Double lat, Double lng, int radius, String city,
                                         String territory, boolean isOpen,
                                         ArrayList<String> services) {
        // The body is built first so the same builder path serves both GET and POST services.
        String json = createJsonRequestForFindAStore(lat, lng, radius, city, territory, isOpen, services);
        return builderForService(kRequestFindAStore).post(RequestBody.create(JSON, json)).build();
    }

    private static String createJsonRequestForFindAStore(Double lat, Double lng, int radius,
                                                         String city, String territory,
                                                         boolean isOpen, ArrayList<String> services) {
        // Only set fields are written; e.g. lat and lng null, radius 10, city and territory empty,
        // isOpen true and services ["a"] give
        // {"language":"en","radius":10,"is-open":true,"services":["a"]}.
        JSONObject json = new JSONObject();
        try {
            json.put("language", "en");
            // If the system has a location place it into the query
            if (lat != null && lng != null) {
                JSONObject location = new JSONObject();
                location.put("lat", lat);
                location.put("lng", lng);
                json.put("location", location);
            }

            // A radius of 0 counts as unset and the key is left out.
            if (radius != 0) {
                json.put("radius", radius);
            }

            // Calling equals on the literal rather than on city means a null city does not throw
            // at this check.
            if (!"".equals(city)) {
                json.put("city", city);
            }

            if (!"".equals(territory)) {
                json.put("territory", territory);
            }

            // Only true is sent; false leaves the key out rather than sending is-open:false.
            if (isOpen) {
                json.put("is-open", isOpen);
            }

            // A null or empty list omits the key, so no empty array is ever sent.
            if (services != null && services.size() != 0) {
                json.put("services", new JSONArray(services));
            }

        } catch (JSONException e) {
            // The error is only printed, so whatever keys were put before the failure are still
            // returned and sent.
            e.printStackTrace();
        } //end catch

        return json.toString();
    }

    /**
     * Same pattern as postFindAStore: the body is built first, then posted to the store-details
     * path.
     */
    public static Request postStoreDetails(String storeId, String language) {
        String json = createJsonRequestForStoreDetails(storeId, language);
        return builderForService(kRequestStoreDetails).post(RequestBody.create(JSON, json)).build();
    }

    /**
     * Unlike the find-a-store body, the caller chooses the language here, and both keys are always
     * put.
     */
    public static String createJsonRequestForStoreDetails(String storeId, String language) {
        JSONObject json = new JSONObject();
        try {
            json.put("language", language);
            json.put("store-id", storeId);

        } catch (JSONException e) {
            e.printStackTrace();
        } //end catch

        return json.toString();
    }

    public static Request getPrescriptionBans() {
        // Plain GET with no banner, no JSON headers and no subscription key; the full URL comes
        // from a string resource.
        return new Request.Builder()
                .url(FMSApplication.appContext().getString(R.string.phk_prescription_bans_url))
                .get()
                .build();
    }

    public static Request getPharmacyMappings() {
        // Built the same way as getPrescriptionBans, from its own URL resource.
        return new Request.Builder()
                .url(FMSApplication.appContext().getString(R.string.phk_pharmacy_mappings_url))
                .get()
                .build();
    }

    public static Request getServiceCodes() {
        return builderForService(kRequestServiceCodes).get().build();
    }

    public static boolean isOnline(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network must be present, connected and available at once to count as online; a null
        // active network means offline.
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            Log.v("status", "ONLINE");
            return true;
        }
        Log.v("status", "OFFLINE");
        return false;
    }
}
