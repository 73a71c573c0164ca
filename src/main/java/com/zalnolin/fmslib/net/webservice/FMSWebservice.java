/*
 * Builds the webservice address from the app's string resources and creates OkHttp clients with
 * fixed timeouts and optional gzip compression of request bodies. Each newOkHttpClient call
 * returns a fresh client with its own interceptor list.
 */
package com.zalnolin.fmslib.net.webservice;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.R;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Where the library's webservice lives (from the app's settings) and the HTTP client that talks
 * to it.
 */
public class FMSWebservice {

    public static String FMSWebserviceProtocol() {
        return FMSApplication.appContext().getString(R.string.fms_webservice_protocol);
    }

    public static String FMSWebserviceHostname() {
        return FMSApplication.appContext().getString(R.string.fms_webservice_hostname);
    }

    /**
     * A client with timeouts. A request that declares "Content-Encoding: gzip" over a plain body
     * gets that body gzipped on the way out.
     */
    public static OkHttpClient newOkHttpClient() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setWriteTimeout(30, TimeUnit.SECONDS);
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // Only a request that has a body and whose Content-Encoding header is exactly
                // "gzip" is rewritten; any other request, including a GET, passes through
                // unchanged.
                if (request.body() == null || !"gzip".equals(request.header("Content-Encoding"))) {
                    return chain.proceed(request);
                }
                // The rebuilt request keeps the same method and headers, so the server still sees
                // Content-Encoding: gzip, now matching the compressed body.
                return chain.proceed(request.newBuilder().method(request.method(), gzip(request.body())).build());
            }
        });
        return client;
    }

    private static RequestBody gzip(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // -1 tells OkHttp the length is unknown, since it is known only after compressing;
                // the body is then sent without a fixed Content-Length.
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing the gzip sink flushes the compressed data and writes the gzip trailer;
                // without it the server would receive a truncated stream.
                gzipSink.close();
            }
        };
    }
}
