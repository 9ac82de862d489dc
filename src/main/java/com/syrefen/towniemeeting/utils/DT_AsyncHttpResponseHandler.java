package com.syrefen.towniemeeting.utils;

import android.app.Activity;
import android.util.Log;

import com.syrefen.towniemeeting.fragments.LoginFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * The loopj handler RestClient gives each request. A body that parses to a JSON object goes to
 * onSuccess; an error status, a network error or any other body goes to onFailure. A 401 first
 * logs in again with the stored credentials and, when that works, asks the listener to resend the
 * request, so the replayed request answers the same RestClientResponseHandler. onFinish reaches
 * the RestClientResponseHandler once per request, from the replayed request when there is one.
 */
public class DT_AsyncHttpResponseHandler extends TextHttpResponseHandler {

    public interface RestClientListener {
        void onResendRequest();
    }

    private static final int HTTP_UNAUTHORIZED = 401;

    private RestClientListener listener;
    private RestClientResponseHandler responseHandler;

    /**
     * Set while a re-login is under way. onFinish is then left to whoever ends the request: the
     * replayed request's own handler, or the failed re-login.
     */
    private boolean reloggingIn = false;

    public DT_AsyncHttpResponseHandler(RestClientListener listener, RestClientResponseHandler responseHandler) {
        super();
        this.listener = listener;
        this.responseHandler = responseHandler;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        JsonElement json = null;
        try {
            json = responseString == null ? null : new JsonParser().parse(responseString);
        } catch (JsonParseException e) {
            Log.d("Townie", "Response is not JSON: " + e.toString());
        }

        if (json != null && json.isJsonObject()) {
            responseHandler.onSuccess(json.getAsJsonObject());
        } else {
            responseHandler.onFailure();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.d("Townie", "Request failed: " + statusCode + " " + (throwable != null ? throwable.toString() : ""));

        // The re-login needs an Activity, which only a RestClient made with one can give.
        Activity activity = null;
        if (listener instanceof RestClient && ((RestClient) listener).context instanceof Activity) {
            activity = (Activity) ((RestClient) listener).context;
        }

        if (statusCode == HTTP_UNAUTHORIZED && activity != null) {
            reloggingIn = true;
            new LoginFragment().login(activity, new LoginFragment.AutoLoginCallback() {
                @Override
                public void autoLoginCallback(Boolean success) {
                    if (success) {
                        listener.onResendRequest();
                    } else {
                        responseHandler.onFailure();
                        responseHandler.onFinish();
                    }
                }
            });
        } else {
            responseHandler.onFailure();
        }
    }

    @Override
    public void onFinish() {
        if (!reloggingIn) {
            responseHandler.onFinish();
        }
    }
}
