/*
 * Asks a kill-switch web service whether this app version may run, and passes a parsed
 * FMSKillSwitchResponse or an Errors value to a completion. The constructor fixes the request URL
 * with key, version, optional extra and platform parameters. query first tries a cache file named
 * from key and version, and fetches over the shared OkHttp client only when that file is missing,
 * older than cacheLifetime or unparsable. query blocks its thread and calls the completion on that
 * same thread.
 */
package com.zalnolin.fmslib.ui;

import android.net.Uri;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class FMSKillSwitchClient {

    /**
     * key and version are kept apart from url because the cache file name is built from them.
     */
    String version, key, extra;
    Map<String, String> headers;
    /**
     * Held in seconds; query converts it to milliseconds.
     */
    int cacheLifetime;
    Uri url;

    public enum Errors {
        badRequest, notFound, requestError, networkError, badURL, missingVersion,
        notHTTPURLResponse, missingData, badData;

        public String toString() {

            String errorString;

            switch (this) {

                case badRequest:
                    errorString = "Server returned a 400";
                    break;

                case notFound:
                    errorString = "Server returned a 404";
                    break;

                case requestError:
                    errorString = "Server didn't return 200...299";
                    break;

                case networkError:
                    errorString = "A network error occurred";
                    break;

                case badURL:
                    errorString = "The URL used to create the instance is invalid";
                    break;

                case missingVersion:
                    errorString = "Couldn't determine the app's version";
                    break;

                case notHTTPURLResponse:
                    errorString = "The server response was not an HTTP URL response";
                    break;

                case missingData:
                    errorString = "The server did not return any data";
                    break;

                case badData:
                    errorString = "The data could not be parsed";
                    break;

                default:
                    errorString = "An unknown error occurred";
                    break;
            }

            return errorString;
        }
    }

    public FMSKillSwitchClient(Uri url, String key, String version, Map<String, String> headers) {
        this(url, key, version, null, headers, 60 * 60 * 4 /* 4 hours */);
    }

    public FMSKillSwitchClient(Uri url, String key, String version, Map<String, String> headers, int cacheLifetime /* seconds */ ) {
        this(url, key, version, null, headers, cacheLifetime);
    }

    public FMSKillSwitchClient(Uri url, String key, String version, String extra, Map<String, String> headers) {
        this(url, key, version, extra, headers, 60 * 60 * 4 /* 4 hours */);
    }

    public FMSKillSwitchClient(Uri url, String key, String version, String extra, Map<String, String> headers, int cacheLifetime /* seconds */ ) {

        // A null url selects the killswitch endpoint on the FMSWebservice host.
        Uri baseURL = url == null ?
                Uri.parse(FMSWebservice.FMSWebserviceProtocol() + "://" + FMSWebservice.FMSWebserviceHostname() + "/miscellaneous/1/killswitch") :
                url;

        Uri.Builder builder = baseURL.buildUpon();

        // Example: key "K", version "1.2" and no extra give "?key=K&version=1.2&platform=android",
        // with Uri.Builder encoding each value.
        builder.appendQueryParameter("key", key);
        builder.appendQueryParameter("version", version);
        if (extra != null) {
            builder.appendQueryParameter("extra", extra);
        }
        builder.appendQueryParameter("platform", "android");

        this.url = builder.build();
        this.key = key;
        this.version = version;
        this.extra = extra;
        this.headers = headers;
        this.cacheLifetime = cacheLifetime;
    }

    private File fileForCachedResponse() {

        String filename = String.format("killswitch-%s-%s.cached", this.key, this.version);
        // Replacing '/' keeps the name a single file inside the cache directory: key "a/b" with
        // version "1.0" gives "killswitch-a-b-1.0.cached".
        filename = filename.replace('/', '-');

        return new File(FMSApplication.appContext().getCacheDir(), filename);
    }

    public void query(Object searchData, FMSKillSwitchCompletion completion) {

        File cachedFile = fileForCachedResponse();
        Date now = new Date();

        // With the 14400-second default, a file written 3 hours ago (10,800,000 ms) is fresh and
        // is used, while one written 5 hours ago is fetched again. The factor 1000L keeps the
        // multiplication in long, so large lifetimes don't overflow.
        if (cachedFile.exists() && cachedFile.lastModified() > (now.getTime() - (this.cacheLifetime * 1000L))) {

            // An unreadable or unparsable cache file falls through to a network fetch. The result
            // is given outside the try, so an exception in the caller's callback is not taken for a
            // bad cache.
            FMSKillSwitchResponse cached = null;
            try {

                String fromFile = FMSFile.stringFromFile(cachedFile);
                JSONObject json = new JSONObject(fromFile);

                cached = new FMSKillSwitchResponse(json);

            } catch (Exception ex) {
                // do nothing on purpose and retrieve the URL contents
            }

            if (cached != null) {
                completion.result(searchData, cached);
                return;
            }
        }

        Log.d("FMSKillSwitchClient", "Querying " + url.toString());

        Request.Builder builder = new Request.Builder();
        builder.url(url.toString());

        if (this.headers != null) {
            for(String k : this.headers.keySet()) {
                builder.addHeader (k, this.headers.get(k));
            }
        }

        Request request = builder.build();

        OkHttpClient httpClient = FMSApplication.getInstance().sharedHttpClient();

        try {

            // execute blocks until the response arrives, and any exception escaping the steps
            // below is reported as networkError.
            Response response = httpClient.newCall(request).execute();

            if (response.isSuccessful()) {

                ResponseBody body = response.body();

                // contentLength is -1 when the length is unknown, so only a declared empty body
                // counts as missing data, and an unknown-length body goes on to parsing.
                if (body == null || body.contentLength() == 0) {

                    completion.error(searchData, Errors.missingData);
                    return;
                }

                try{
                    String string = body.string();
                    // The raw body is cached before parsing, so if it does not parse, the next
                    // query's cache read fails and that query falls back to the network.
                    FMSFile.saveStringToFile(cachedFile, string);
                    JSONObject json = new JSONObject(string);
                    completion.result(searchData, new FMSKillSwitchResponse(json));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    completion.error(searchData, Errors.badData);
                }

            } else {

                // The error body is not read, so it is closed to release the connection.
                response.body().close();

                int code = response.code();

                Errors error = Errors.requestError;

                if (code == 404) {

                    error = Errors.notFound;
                    // A 404 stores an "ok" payload, so until it expires later queries return an ok
                    // response without contacting the server, even though this call reports
                    // notFound.
                    FMSFile.saveStringToFile(cachedFile, "{\"action\":\"ok\"}");

                } else if (code == 400) {

                    error = Errors.badRequest;
                }

                completion.error(searchData, error);
            }

        } catch (Exception ex) {
            completion.error(searchData, Errors.networkError);
        }
    }

}
