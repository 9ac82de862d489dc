// Stand-in for the Twitter SDK's search service (the SDK is not served here): GET {stubs.server.url}/twitter/1.1/search/tweets.json
// with the given parameters and the "x-guest-token" header; the answer's statuses become Tweets, delivered on the main thread.
package com.twitter.sdk.android.core.services;

import com.google.gson.Gson;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import com.twitter.sdk.android.core.models.Search;

import static standin.StandInHttp.param;

import standin.StandInHttp;

public class SearchService {
    private final String guestToken;

    public SearchService(String guestToken) {
        this.guestToken = guestToken;
    }

    /** Parameters follow the search API's order; null ones are not sent; spaces are sent as %20. */
    public void tweets(String query, String geocode, String lang, String locale, String resultType, Integer count,
                       String until, Long sinceId, Long maxId, Boolean includeEntities, final Callback<Search> cb) {
        StringBuilder url = new StringBuilder(StandInHttp.baseUrl()).append("/twitter/1.1/search/tweets.json?");
        param(url, "q", query);
        param(url, "geocode", geocode);
        param(url, "lang", lang);
        param(url, "locale", locale);
        param(url, "result_type", resultType);
        param(url, "count", count);
        param(url, "until", until);
        param(url, "since_id", sinceId);
        param(url, "max_id", maxId);
        param(url, "include_entities", includeEntities);
        final String address = url.substring(0, url.length() - 1);
        StandInHttp.inBackground(() -> {
            Search search = null;
            TwitterException error = null;
            try {
                StandInHttp.Response response = StandInHttp.request("GET", address, guestToken);
                if (!response.isSuccessful()) {
                    error = new TwitterException("HTTP " + response.code + " from " + address + ": " + response.body);
                } else {
                    search = new Gson().fromJson(response.body, Search.class);
                    if (search == null || search.tweets == null) {
                        search = new Search(java.util.Collections.emptyList());
                    }
                }
            } catch (Exception e) {
                error = new TwitterException("Search failed: " + e, e);
            }
            final Search result = search;
            final TwitterException failure = error;
            StandInHttp.onMainThread(() -> {
                if (cb == null) {
                    return;
                }
                if (failure != null) {
                    cb.failure(failure);
                } else {
                    cb.success(new Result<>(result));
                }
            });
        });
    }
}
