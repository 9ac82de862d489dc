// Stand-in for the Twitter SDK's TwitterCore (the SDK is not served here): guest login against the stand-in server.
package com.twitter.sdk.android.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import standin.StandInHttp;

public class TwitterCore {
    private static TwitterCore instance;

    private TwitterCore() {
    }

    public static synchronized TwitterCore getInstance() {
        if (instance == null) {
            instance = new TwitterCore();
        }
        return instance;
    }

    /** POST {stubs.server.url}/twitter/1.1/guest/activate.json -> {"guest_token": "..."}; answers on the main thread. */
    public void logInGuest(final Callback<AppSession> callback) {
        final String url = StandInHttp.baseUrl() + "/twitter/1.1/guest/activate.json";
        StandInHttp.inBackground(() -> {
            AppSession session = null;
            TwitterException error = null;
            try {
                StandInHttp.Response response = StandInHttp.request("POST", url, null);
                if (!response.isSuccessful()) {
                    error = new TwitterException("HTTP " + response.code + " from " + url + ": " + response.body);
                } else {
                    JsonObject json = JsonParser.parseString(response.body).getAsJsonObject();
                    JsonElement token = json.get("guest_token");
                    if (token == null || token.isJsonNull()) {
                        error = new TwitterException("No guest_token in answer from " + url);
                    } else {
                        session = new AppSession(token.getAsString());
                    }
                }
            } catch (Exception e) {
                error = new TwitterException("Guest login failed: " + e, e);
            }
            final AppSession result = session;
            final TwitterException failure = error;
            StandInHttp.onMainThread(() -> {
                if (failure != null) {
                    callback.failure(failure);
                } else {
                    callback.success(new Result<>(result));
                }
            });
        });
    }

    public TwitterApiClient getApiClient(AppSession session) {
        return new TwitterApiClient(session);
    }
}
