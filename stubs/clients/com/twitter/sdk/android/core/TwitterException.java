// Stand-in for the Twitter SDK's TwitterException (the SDK is not served here): a failed request.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TwitterException(String message) {
        super(message);
    }

    public TwitterException(String message, Throwable cause) {
        super(message, cause);
    }
}
