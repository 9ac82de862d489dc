// Stand-in for the Facebook SDK's GraphRequest (its Graph host cannot be had here): executeAsync() asks the stand-in server
// named by the system property "stubs.server.url" (default http://127.0.0.1:18080) for {url}/facebook<graphPath>
// ?access_token=<token>&<params> off the main thread, then calls back on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GraphRequest {
    public static final String URL_PROPERTY = "stubs.server.url";
    public static final String DEFAULT_URL = "http://127.0.0.1:18080";
    private static final String TAG = "GraphRequest";

    private static final ExecutorService NETWORK = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-facebook-http");
        t.setDaemon(true);
        return t;
    });

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath == null ? "" : graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        final String url = buildUrl();
        NETWORK.execute(() -> {
            JSONObject json = null;
            try {
                json = fetch(url);
            } catch (Exception e) {
                Log.w(TAG, httpMethod + " " + url + " failed: " + e);
            }
            final GraphResponse response = new GraphResponse(json);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            });
        });
    }

    @SuppressWarnings("deprecation")
    private String buildUrl() {
        String base = System.getProperty(URL_PROPERTY, DEFAULT_URL);
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        StringBuilder url = new StringBuilder(base).append("/facebook");
        if (!graphPath.startsWith("/")) {
            url.append('/');
        }
        url.append(graphPath).append('?');
        if (accessToken != null && accessToken.getToken() != null) {
            param(url, "access_token", accessToken.getToken());
        }
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (value != null) {
                param(url, key, String.valueOf(value));
            }
        }
        return url.substring(0, url.length() - 1);
    }

    private static void param(StringBuilder url, String name, String value) {
        try {
            url.append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value, "UTF-8").replace("+", "%20")).append('&');
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(httpMethod.name());
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = read(in);
            if (code < 200 || code >= 300) {
                Log.w(TAG, httpMethod + " " + url + " answered HTTP " + code + ": " + body);
                return null;
            }
            return new JSONObject(body);
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = stream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
