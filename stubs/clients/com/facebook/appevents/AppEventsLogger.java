// Stand-in for the Facebook SDK's AppEventsLogger (its hosts cannot be had here): app events are only logged.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
        Log.i(TAG, "activateApp " + (context == null ? null : context.getClass().getName()));
    }

    public static void deactivateApp(Context context) {
        Log.i(TAG, "deactivateApp " + (context == null ? null : context.getClass().getName()));
    }
}
