// Stand-in for the Facebook SDK's GraphRequest (its Graph host cannot be had here): executeAsync() asks the stand-in server
// named by the system property "stubs.server.url" (default http://127.0.0.1:18080) for {url}/facebook<graphPath>
// ?access_token=<token>&<params> off the main thread, then calls back on the main thread.
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import standin.StandInHttp;

public class GraphRequest {
    private static final String TAG = "GraphRequest";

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

    /** The callback gets a GraphResponse whose JSON is null when the request failed or was answered with an error. */
    public void executeAsync() {
        StringBuilder url = new StringBuilder(StandInHttp.baseUrl()).append("/facebook");
        if (!graphPath.startsWith("/")) {
            url.append('/');
        }
        url.append(graphPath).append('?');
        StandInHttp.param(url, "access_token", accessToken == null ? null : accessToken.getToken());
        for (String key : parameters.keySet()) {
            StandInHttp.param(url, key, parameters.get(key));
        }
        final String address = url.substring(0, url.length() - 1);
        StandInHttp.inBackground(() -> {
            JSONObject json = null;
            try {
                StandInHttp.Response response = StandInHttp.request(httpMethod.name(), address, null);
                if (response.isSuccessful()) {
                    json = new JSONObject(response.body);
                } else {
                    Log.w(TAG, httpMethod + " " + address + " answered HTTP " + response.code + ": " + response.body);
                }
            } catch (Exception e) {
                Log.w(TAG, httpMethod + " " + address + " failed: " + e);
            }
            final GraphResponse graphResponse = new GraphResponse(json);
            StandInHttp.onMainThread(() -> {
                if (callback != null) {
                    callback.onCompleted(graphResponse);
                }
            });
        });
    }
}
