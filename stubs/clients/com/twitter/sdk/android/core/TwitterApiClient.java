// Stand-in for the Twitter SDK's TwitterApiClient (the SDK is not served here): gives the services for one session.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.SearchService;

public class TwitterApiClient {
    private final AppSession session;

    public TwitterApiClient(AppSession session) {
        this.session = session;
    }

    public SearchService getSearchService() {
        return new SearchService(session == null ? null : session.getGuestToken());
    }
}
