// Stand-in for the Twitter SDK's Tweet model (the SDK is not served here): the fields read from the search answer.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {
    /** As sent, e.g. "Wed Aug 27 13:08:45 +0000 2008". */
    @SerializedName("created_at")
    public final String createdAt;

    @SerializedName("id")
    public final long id;

    @SerializedName("id_str")
    public final String idStr;

    @SerializedName("text")
    public final String text;

    @SerializedName("user")
    public final User user;

    public Tweet(String createdAt, long id, String idStr, String text, User user) {
        this.createdAt = createdAt;
        this.id = id;
        this.idStr = idStr;
        this.text = text;
        this.user = user;
    }
}
