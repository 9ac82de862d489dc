// Stand-in for the Crashlytics crash reporting service (not served here): it only keeps the keys and user it is given.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
    private static final Crashlytics INSTANCE = new Crashlytics();

    /** The app calls {@code Crashlytics.getInstance().core.setString(...)} and friends. */
    public final Core core = new Core();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static class Core {
        private final Map<String, String> keys = new HashMap<>();
        private String userName;
        private String userEmail;

        public synchronized void setString(String key, String value) {
            keys.put(key, value);
        }

        public synchronized void setUserName(String name) {
            userName = name;
        }

        public synchronized void setUserEmail(String email) {
            userEmail = email;
        }
    }
}
