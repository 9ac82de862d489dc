// Stand-in for the Twitter SDK's AppSession (the SDK is not served here): a guest session holding its guest token.
package com.twitter.sdk.android.core;

public class AppSession {
    private final String guestToken;

    public AppSession(String guestToken) {
        this.guestToken = guestToken;
    }

    public String getGuestToken() {
        return guestToken;
    }
}
