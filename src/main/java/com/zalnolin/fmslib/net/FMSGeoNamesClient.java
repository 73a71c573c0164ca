/*
 * Builds a query URL for the "/searchJSON" endpoint from the search arguments and sends it through
 * FMSRestClient on a background thread. It then parses the reply's "geonames" array into
 * FMSGeoNamesSearchResult objects. The outcome reaches the completion callback together with the
 * caller's tag, either as results or as an FMSGeoNamesError. The scheme follows isSecure, the host
 * comes from an app string resource, and the username given at construction goes into every query.
 */
package com.zalnolin.fmslib.net;

import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.R;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FMSGeoNamesClient {
    private String username;
    private boolean isSecure;
    public enum SearchMode { any, equals, startsWith }

    public FMSGeoNamesClient(String username, boolean isSecure) {
        this.username = username;
        this.isSecure = isSecure;
    }

    /**
     * countries, featureClasses and featureCodes must be non-null, since the for-each loops would
     * throw on null; empty arrays add no parameters. Completion runs on the sender's thread, not
     * the caller's.
     */
    public void search(String searchText, SearchMode searchMode, int maxRows, int startRow, String[] countries, String[] featureClasses, String[] featureCodes, final FMSGeoNamesCompletion completion, final Object tag) {
        Uri.Builder builder = new Uri.Builder();
        // Taken as written, so a host:port setting keeps its ':' (authority() would escape it).
        builder.scheme(isSecure ? "https" : "http").encodedAuthority(FMSApplication.appContext().getString(R.string.fms_geonames_hostname));
        builder.path("/searchJSON");
        builder.appendQueryParameter("username", username);
        String key;
        switch (searchMode) {
            case any:
                key = "name";
                break;
            case equals:
                key = "name_equals";
                break;
            default:
                key = "name_startsWith";
                break;
        }
        builder.appendQueryParameter(key, searchText);
        // Only an upper bound is applied: 5000 becomes 1000, while 0 or a negative value is sent
        // unchanged.
        if (maxRows > 1000) {
            maxRows = 1000;
        }
        builder.appendQueryParameter("maxRows", new Integer(maxRows).toString());
        // A negative startRow leaves the parameter out entirely.
        if (startRow >= 0) {
            builder.appendQueryParameter("startRow", new Integer(startRow).toString());
        }
        // Each entry adds a repeated parameter, so {"FR","DE"} yields country=FR&country=DE.
        for (String c : countries) {
            builder.appendQueryParameter("country", c);
        }
        for (String c : featureClasses) {
            builder.appendQueryParameter("featureClass", c);
        }
        for (String c : featureCodes) {
            builder.appendQueryParameter("featureCode", c);
        }
        builder.appendQueryParameter("isNameRequired", "true");
        Uri uri = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(uri.toString());
        // The tag rides on the request and is handed back to both completion methods, so one
        // completion object can tell concurrent searches apart.
        requestBuilder.tag(tag);
        Request request = requestBuilder.build();
        FMSRestClient restClient = new FMSRestClient();
        // When offline nothing is sent and neither completion method is called. The two-argument
        // sendRequest registers no error callback, so a network exception also reaches neither
        // method.
        if (FMSRestClient.isOnline(FMSApplication.appContext())) {
            restClient.sendRequest(request, new FMSRestRequestCallback() {
                @Override
                public void invoke(Response response) {
                    // A non-2xx reply skips parsing and reports the HTTP status message instead.
                    if (response.isSuccessful()) {
                        try {
                            String content = FMSRestClient.getJsonFromInputStream(response.body().byteStream());
                            JSONObject jsonObject = new JSONObject(content);
                            // getJSONArray throws if the key is absent; the catch below turns that
                            // into an error callback.
                            JSONArray jsonArray = jsonObject.getJSONArray("geonames");
                            FMSGeoNamesSearchResult[] results = new FMSGeoNamesSearchResult[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject geonameJson = jsonArray.getJSONObject(i);
                                results[i] = new FMSGeoNamesSearchResult(geonameJson);
                            }
                            completion.result(tag, results);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Any parse failure, including one thrown by the result constructor,
                            // discards partial results; the message may be null.
                            completion.error(tag, new FMSGeoNamesError(ex.getMessage()));
                        }
                    } else {
                        completion.error(tag, new FMSGeoNamesError(response.message()));
                    }
                }
            });
        }
    }
}
