// Stand-in for the Twitter SDK's GuestCallback (the SDK is not served here): passes the answer on to the Callback it wraps.
package com.twitter.sdk.android.core;

public class GuestCallback<T> extends Callback<T> {
    private final Callback<T> callback;

    public GuestCallback(Callback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void success(Result<T> result) {
        if (callback != null) {
            callback.success(result);
        }
    }

    @Override
    public void failure(TwitterException exception) {
        if (callback != null) {
            callback.failure(exception);
        }
    }
}
