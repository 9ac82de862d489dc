// Stand-in for the Google Analytics Tracker (analytics service, not served here): logs each hit with android.util.Log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private static final String TAG = "GoogleAnalytics";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new TreeMap<>();
        params.put("&tid", trackingId);
        if (screenName != null) {
            params.put("&cd", screenName);
        }
        if (hit != null) {
            params.putAll(hit);
        }
        // Unlike the real Tracker, which dispatches hits to Google Analytics, this only writes
        // them to the log.
        Log.i(TAG, "hit " + params);
    }
}
