// Stand-in for the Twitter SDK's Result (the SDK is not served here): the data a request answered with.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
