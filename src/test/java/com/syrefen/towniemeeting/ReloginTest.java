/*
 * Tests RestClient's answer to a 401: it logs in again with the username and password stored in
 * the preferences, saves the new token and replays the request, or reports one failure when that
 * can't be done. The tests set the token, credentials and SiteUrl property by hand, count handler
 * callbacks with Calls and read the device registrations the server recorded. @Before logs the
 * User singleton out so no profile carries over between tests.
 */
package com.syrefen.towniemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.syrefen.towniemeeting.models.User;
import com.syrefen.towniemeeting.utils.AppProperties;
import com.syrefen.towniemeeting.utils.RestClient;
import com.syrefen.towniemeeting.utils.RestClientResponseHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The 401 re-login and its rules: the request is replayed, or fails once. */
public class ReloginTest extends AppTest {

    @Before
    public void loggedOut() {
        User.getInstance().logout();
    }

    @Test
    public void expiredTokenLogsInAgainAndTheProfileStillLoads() {
        // Stores admin's credentials and a valid token; expireTokens then makes the server refuse
        // that token.
        ResumeTest.storedLogin(startMain(), "admin", "secret");
        String expired = prefs().getString("token", "");
        server.expireTokens();
        User.getInstance().logout();
        // The count before the start, so waiting for a larger size detects only this start's
        // registration.
        int devices = server.devices.size();

        Robolectric.buildActivity(MainActivity.class).setup();   // jGetUserByID answers 401 first
        waitFor("the device registration", () -> server.devices.size() > devices);
        assertEquals("1001", User.getInstance().userProfile.userId);
        // The registration carries admin's member id, which the profile request could only give
        // after the re-login succeeded.
        assertEquals("1001", server.devices.get(devices).get("memberId").getAsString());
        assertFalse(prefs().getString("token", "").isEmpty());
        assertNotEquals(expired, prefs().getString("token", ""));
    }

    /** Counts what reaches the app's handler. */
    private static class Calls extends RestClientResponseHandler {
        int successes, failures, finishes;
        JsonObject response;

        @Override public void onSuccess(JsonObject r) { successes++; response = r; }
        @Override public void onFailure() { failures++; }
        @Override public void onFinish() { finishes++; }
    }

    /** Asks for admin's message count with the stored token and waits a second past the end. */
    private static Calls messageCount(Activity a) {
        Calls calls = new Calls();
        new RestClient(a).get("jGetNewMessageCount", new RequestParams("userId", "1001"), calls);
        waitFor("the answer", () -> calls.finishes > 0);
        // After the first onFinish, a further second of idling lets any late callback arrive, so
        // the counts show exactly one finish.
        long end = System.currentTimeMillis() + 1000;
        waitFor("a second more", () -> System.currentTimeMillis() > end);
        return calls;
    }

    @Test
    public void reloginEndsInOneAnswerAndOneFinish() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The token is refused and no username is stored, so there is nothing to re-login with:
        // one failure and no retry.
        prefs().edit().putString("token", "unknown").commit();
        Calls noCredentials = messageCount(a);
        assertEquals("0 1 1", noCredentials.successes + " " + noCredentials.failures + " " + noCredentials.finishes);

        // The re-login itself is refused; the handler still sees one failure and one finish, not
        // one per attempt.
        prefs().edit().putString("username", "admin").putString("password", "wrong").commit();
        Calls refused = messageCount(a);
        assertEquals("0 1 1", refused.successes + " " + refused.failures + " " + refused.finishes);

        // With valid credentials the replay succeeds, and the asserts below expect the rejected
        // token replaced.
        prefs().edit().putString("password", "secret").putString("token", "unknown").commit();
        Calls replayed = messageCount(a);
        assertEquals("1 0 1", replayed.successes + " " + replayed.failures + " " + replayed.finishes);
        assertEquals(0, replayed.response.get("messageCnt").getAsInt());
        assertNotEquals("unknown", prefs().getString("token", ""));
    }

    @Test
    public void aReplayedSslRequestGoesToTheSslAddressAgain() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        prefs().edit().putString("username", "admin").putString("password", "secret").putString("token", "unknown").commit();
        AppProperties properties = AppProperties.getInstance(a);
        String plain = properties.getProperty("SiteUrl");
        // Should the replay use SiteUrl instead of the SSL address it would fail here, so a
        // success shows the retry kept the SSL choice. The shared AppProperties instance is
        // restored in finally.
        properties.setProperty("SiteUrl", "http://127.0.0.1:1/api/");   // only the SSL address answers
        try {
            Calls calls = new Calls();
            new RestClient(a).get(true, "jGetNewMessageCount", new RequestParams("userId", "1001"), calls);
            waitFor("the answer", () -> calls.finishes > 0);
            assertEquals("1 0", calls.successes + " " + calls.failures);
        } finally {
            properties.setProperty("SiteUrl", plain);
        }
    }
}
