/*
 * Exercises MainActivity's start and refresh paths against the test server: restoring a stored
 * login, the toolbar refresh and its error toast, pausing during the first download, a stored
 * course the server no longer lists, and the event-day drawer items. Progress is read from the
 * preferences' last_update time, the server's recorded devices and Parse installations, and
 * Robolectric's dialog and toast shadows. storedLogin is also used by ReloginTest. Each test
 * starts logged out so the User singleton carries no profile over.
 */
package com.syrefen.towniemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrefen.towniemeeting.database.CoursesDatabase;
import com.syrefen.towniemeeting.database.ExhibitorsDatabase;
import com.syrefen.towniemeeting.fragments.LoginFragment;
import com.syrefen.towniemeeting.models.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The parts of the start that StartTest leaves: the stored login, the refresh action, a failed step, the event-day items, the badge. */
public class ResumeTest extends AppTest {

    @Before
    public void loggedOut() {
        User.getInstance().logout();
    }

    /** Logs in with the credentials stored in the preferences, as the app's automatic login does. */
    static void storedLogin(MainActivity a, String user, String password) {
        // The login reads these preferences rather than arguments, so they are committed before it
        // runs.
        prefs().edit().putString("username", user).putString("password", password).putInt("site_id", 2).commit();
        // A one-element array lets the callback record its result; null means no answer yet.
        Boolean[] result = {null};
        new LoginFragment().login(a, success -> result[0] = success);
        waitFor("the login", () -> result[0] != null);
        assertTrue(result[0]);
    }

    @Test
    public void storedLoginIsRestoredOnStartWithProfileDeviceAndInstallation() {
        storedLogin(startMain(), "jsmith", "molar42");
        User.getInstance().logout();   // as after the process ended: only the stored login is left
        PushTest.installLauncher();
        // Devices registered so far; the wait below looks for one more.
        int devices = server.devices.size();

        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the device registration", () -> server.devices.size() > devices);
        User u = User.getInstance();
        assertEquals("jsmith", u.username);
        assertEquals("1002", u.userProfile.userId);
        assertEquals("jsmith@example.com", u.userProfile.email);
        JsonObject device = server.devices.get(devices);
        assertEquals("1002", device.get("memberID").getAsString());
        assertEquals("19", device.get("siteID").getAsString());
        assertEquals("2", device.get("deviceType").getAsString());
        // The count is polled because the message request ends after the registration.
        waitFor("the message count", () -> u.privateMessageCount == 3);
        waitFor("the installation", () -> server.parseObjects("_Installation").stream()
                .anyMatch(o -> o.has("userId") && "1002".equals(o.get("userId").getAsString())));
        // The restored start is expected to clear the badge.
        assertEquals(0, PushTest.lastBadge());
    }

    @Test
    public void refreshActionDownloadsAgainAndAFailedStepShowsTheError() {
        MainActivity a = startMain();
        long first = prefs().getLong("last_update", 0);
        AccountTest.openSection(a, R.id.item_exhibitors);
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_get_info));

        // With the server stopped every request fails; finally restarts it so later steps and
        // tests have it.
        server.stop();
        try {
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_get_info, 0));
            waitForToast("There was a problem downloading the event information. Please try again later.");
            // After the failed step the progress dialog is closed and last_update is unchanged, so
            // a failure records no download.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(first, prefs().getLong("last_update", 0));
        } finally {
            server.start();
        }

        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_get_info, 0));
        // Taken right after the action so the waits below watch this download's dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the new download", () -> prefs().getLong("last_update", 0) > first);
        // The dialog shows the success message before it closes.
        assertEquals("All Event Info Downloaded Successfully", shadowOf((ProgressDialog) progress).getMessage().toString());
        waitFor("the section reloaded", () -> !progress.isShowing());
        // The section open before the refresh is shown again under its tag.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("exhibitors"));
    }

    @Test
    public void comingBackDuringTheFirstDownloadLeavesNoDialogUp() {
        // Pauses and resumes at once, while the first download is still running.
        Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
        waitFor("the event download", () -> prefs().getLong("last_update", 0) > 0);
        waitFor("no dialog up", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void aStoredCourseTheServerNoLongerHasDoesNotStopTheDownload() {
        // Course 499, with a null date, is stored before the start and is not one the server
        // sends.
        new CoursesDatabase(context()).parseCourses(JsonParser.parseString(
                "[[\"499\",\"Cancelled\",\"301\",null,\"\",\"\",\"0900\",\"1000\"]]").getAsJsonArray());
        MainActivity a = startMain();
        CoursesDatabase courses = new CoursesDatabase(a);
        // Details for 401 show the download got past the unknown course.
        waitFor("course 401's details", () -> courses.getCourse("401") != null && !courses.getCourse("401").shortDescription.isEmpty());
        // The stored course is kept, not removed.
        assertEquals("Cancelled", courses.getCourse("499").name);
    }

    @Test
    public void exhibitorsOpenAfterAFailedFirstDownload() {
        server.stop();
        MainActivity a;
        try {
            a = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitForToast("There was a problem downloading the event information. Please try again later.");
        } finally {
            server.start();
        }
        AccountTest.openSection(a, R.id.item_exhibitors);
        // The first download failed, so the exhibitors come from opening the section; the server
        // has four.
        waitFor("the exhibitors download", () -> new ExhibitorsDatabase(a).getAllExhibitors().size() == 4);
    }

    @Test
    public void aDownloadAfterTheStartShowsBothEventDayItems() {
        MainActivity a = startMain();
        long first = prefs().getLong("last_update", 0);
        Menu menu = ((NavigationView) a.findViewById(R.id.navigation)).getMenu();
        // Hides both items so the test can see the refresh show them again.
        menu.findItem(R.id.item_scavenger_hunt).setVisible(false);   // as a download before the start left them
        menu.findItem(R.id.item_review_event).setVisible(false);
        AccountTest.openSection(a, R.id.item_exhibitors);
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_get_info, 0));
        waitFor("the new download", () -> prefs().getLong("last_update", 0) > first);
        assertTrue(menu.findItem(R.id.item_scavenger_hunt).isVisible());
        assertTrue(menu.findItem(R.id.item_review_event).isVisible());
    }
}
