/*
 * Drives MainActivity under Robolectric to check the login dialog, its forgot-password dialog and
 * the feedback dialog against the server the tests talk to, whose recorded reminders and feedback
 * bodies the tests inspect. Each test starts logged out, opens dialogs through the drawer or the
 * scavenger hunt table's long press, and idles the main looper so delayed work runs. Several tests
 * hold the server's lock while tapping and then turning the screen or cancelling, so the reply
 * arrives only after the dialog or activity is gone, and they check that the result still reaches
 * the user.
 */
package com.syrefen.towniemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syrefen.towniemeeting.fragments.LoginFragment;
import com.syrefen.towniemeeting.models.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The login dialog and the feedback dialog. */
public class AccountTest extends AppTest {

    /**
     * Runs before every test, so a login left by an earlier test cannot change which dialog
     * appears, and LoginFragment's shown flag starts false each time.
     */
    @Before
    public void loggedOut() {
        User.getInstance().logout();
        LoginFragment.setShown(false);
    }

    /** Idles past the drawer's close delay (250 ms). */
    static void settle() {
        // Idling for twice the 250 ms delay leaves a margin, so work posted when the drawer closes
        // has run before the test looks for views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void openSection(MainActivity a, int item) {
        // performIdentifierAction returns false when no menu item has that id, so a wrong id fails
        // here instead of later.
        assertTrue(((NavigationView) a.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0));
        settle();
    }

    /** Opens the feedback dialog from the drawer's footer. */
    static AlertDialog feedbackDialog(MainActivity a) {
        click(a.findViewById(R.id.feedbackButton));
        settle();
        // The feedback dialog is a framework DialogFragment, so it is found through
        // getFragmentManager rather than the support manager that holds the login dialog.
        return (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("feedback")).getDialog();
    }

    /** As startMain, keeping the controller that turns the screen (recreate). */
    static ActivityController<MainActivity> startTurnable() {
        // setup drives the activity through creation to a resumed, visible state in one call.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // A nonzero last_update preference is taken as proof that the event data has been
        // downloaded and stored.
        waitFor("the event download", () -> prefs().getLong("last_update", 0) > 0);
        // Four more seconds of idle time let work posted after the download run before the test
        // continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return c;
    }

    static AlertDialog loginDialog(MainActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("login");
        // Returns null when no fragment is tagged login, instead of failing on the cast.
        return f == null ? null : (AlertDialog) ((LoginFragment) f).getDialog();
    }

    /**
     * setText replaces the whole field, so a later call overwrites what was typed rather than
     * appending.
     */
    static void type(android.app.Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /**
     * Each attempt reuses the one open dialog, and the wait ends only when the error view shows
     * exactly the expected message. Consecutive calls below expect different messages, so text
     * left by the previous attempt cannot end the wait early.
     */
    private static void signIn(AlertDialog d, String user, String password, String expectedError) {
        type(d, R.id.username, user);
        type(d, R.id.password, password);
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        TextView error = (TextView) d.findViewById(R.id.error);
        waitFor(user + "'s status", () -> expectedError.equals(error.getText().toString()));
    }

    @Test
    public void loginDialogShowsEachAccountStatusAndSignsInOnTheChosenSite() {
        MainActivity a = startMain();
        openSection(a, R.id.item_scavenger_hunt);
        a.findViewById(R.id.entriesTable).performLongClick();   // admin only: asks for a login first
        settle();
        AlertDialog d = loginDialog(a);
        assertTrue(d.isShowing());
        // Dentaltown is the site selected when the login dialog first opens.
        assertTrue(((RadioButton) d.findViewById(R.id.dentaltown)).isChecked());

        signIn(d, "admin", "wrong", "Invalid Username or Password");
        signIn(d, "inactive", "inactive1", "Your account is not currently active on TownieMeeting.");
        signIn(d, "banned", "banned1", "Your account has been banned from TownieMeeting.");
        signIn(d, "pending", "pending1", "Your account is waiting for approval to access TownieMeeting.");
        signIn(d, "unregistered", "unreg1", "Your account is not registered to access TownieMeeting.");
        // None of the five attempts above leaves the user signed in.
        assertFalse(User.getInstance().isLoggedIn());
        // amyrdh is a Hygienetown member: Dentaltown does not know her.
        signIn(d, "amyrdh", "floss99", "Invalid Username or Password");

        // Choosing Hygienetown stores site id 3 at once, before any login is sent.
        d.findViewById(R.id.hygienetown).performClick();
        assertEquals(3, prefs().getInt("site_id", 0));
        type(d, R.id.username, "amyrdh");
        // The password field still holds floss99 from the last attempt, so only the username is
        // retyped.
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("the login", () -> User.getInstance().isLoggedIn());
        settle();
        // The member id is set on the User singleton and saved in preferences, together with a
        // non-empty token.
        assertEquals("1007", User.getInstance().userId);
        assertEquals("1007", prefs().getString("memberId", ""));
        assertFalse(prefs().getString("token", "").isEmpty());
        // The dialog closes itself after a successful login.
        assertFalse(d.isShowing());
    }

    @Test
    public void aLoginAnsweredAfterTheScreenTurnedLeavesTheUserSignedIn() {
        ActivityController<MainActivity> c = startTurnable();
        openSection(c.get(), R.id.item_scavenger_hunt);
        c.get().findViewById(R.id.entriesTable).performLongClick();
        settle();
        AlertDialog d = loginDialog(c.get());
        type(d, R.id.username, "admin");
        type(d, R.id.password, "secret");
        // Holding the server's monitor keeps its reply back until recreate has finished, so the
        // login answer arrives after the activity that opened the dialog is gone.
        synchronized (server) {   // the stand-in answers under its lock: the reply waits until the turn
            click(d.getButton(DialogInterface.BUTTON_POSITIVE));
            c.recreate();
        }
        // Passing shows that the signed-in state outlives the recreated activity.
        waitFor("the login", () -> User.getInstance().isLoggedIn());
        settle();
    }

    @Test
    public void forgotPasswordPostsTheReminderAndSignUpOpensTheBrowser() {
        MainActivity a = startMain();
        openSection(a, R.id.item_scavenger_hunt);
        a.findViewById(R.id.entriesTable).performLongClick();
        settle();
        AlertDialog login = loginDialog(a);

        click(login.findViewById(R.id.signup));
        // Sign up leaves the app through an ACTION_VIEW intent, which Robolectric records instead
        // of launching.
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.towniemeeting.com/Register", browser.getDataString());

        click(login.findViewById(R.id.forgotPassword));
        AlertDialog d = (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("forgotpassword")).getDialog();
        // Counting first lets the test pick out this request as the next entry, whatever earlier
        // tests posted.
        int sent = server.reminders.size();
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        // An empty email is rejected in the app with a toast, and nothing is posted.
        assertEquals("The EMAIL field must not be empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        type(d, R.id.email, "jsmith@example.com");
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        waitForToast("Password Reminder Sent");
        assertEquals(sent + 1, server.reminders.size());
        // The posted body carries the typed email and the sendReminder flag.
        JsonObject r = server.reminders.get(sent);
        assertEquals("jsmith@example.com", r.get("email").getAsString());
        assertEquals("true", r.get("sendReminder").getAsString());
        assertFalse(d.isShowing());
    }

    /** Opens the login dialog as the admin's long press does, then its "Forgot password". */
    private static AlertDialog forgotPasswordDialog(MainActivity a) {
        openSection(a, R.id.item_scavenger_hunt);
        a.findViewById(R.id.entriesTable).performLongClick();
        settle();
        click(loginDialog(a).findViewById(R.id.forgotPassword));
        return (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("forgotpassword")).getDialog();
    }

    @Test
    public void forgotPasswordTappedTwiceShowsOneDialog() {
        MainActivity a = startMain();
        forgotPasswordDialog(a);
        // A second tap while the first dialog is open must not add another fragment under the
        // forgotpassword tag.
        click(loginDialog(a).findViewById(R.id.forgotPassword));
        assertEquals(1, a.getFragmentManager().getFragments().stream().filter(f -> "forgotpassword".equals(f.getTag())).count());
    }

    @Test
    public void forgotPasswordCancelledBeforeTheReplyStillSaysItWasSent() {
        AlertDialog d = forgotPasswordDialog(startMain());
        type(d, R.id.email, "jsmith@example.com");
        // Cancel is tapped while the reply is held back, so the success toast has to come from a
        // request whose dialog was already dismissed.
        synchronized (server) {   // the stand-in answers under its lock: the reply waits until Cancel
            click(d.getButton(DialogInterface.BUTTON_POSITIVE));
            click(d.getButton(DialogInterface.BUTTON_NEGATIVE));
        }
        waitForToast("Password Reminder Sent");
    }

    @Test
    public void forgotPasswordAnsweredAfterTheScreenTurnedSaysItWasSent() {
        ActivityController<MainActivity> c = startTurnable();
        AlertDialog d = forgotPasswordDialog(c.get());
        type(d, R.id.email, "jsmith@example.com");
        // Holding the lock makes the reply arrive only after the activity is recreated.
        synchronized (server) {   // the reply waits until the turn
            click(d.getButton(DialogInterface.BUTTON_POSITIVE));
            c.recreate();
        }
        waitForToast("Password Reminder Sent");
    }

    @Test
    public void feedbackNeedsEveryFieldAndIsSent() {
        MainActivity a = startMain();
        int sent = server.feedback.size();
        AlertDialog d = feedbackDialog(a);
        type(d, R.id.feedbackName, "Jane Doe");
        type(d, R.id.feedbackEmail, "jane@example.com");
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));   // no text
        assertEquals("All fields are required in order to ensure you receive proper help with your feedback.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(sent, server.feedback.size());
        assertTrue(d.isShowing());   // still open, with what was typed

        // The text contains &, < and > to check that they reach the server HTML-escaped, while
        // name and email go in paragraphs separated by rules.
        type(d, R.id.feedbackText, "Great course & <more> please");
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        waitForToast("Your feedback has been submitted. Please allow us time to respond accordingly....");
        assertEquals(sent + 1, server.feedback.size());
        String html = server.feedback.get(sent).get("html").getAsString();
        // Only the start of the HTML is checked, so anything after the first line break may vary.
        assertTrue(html, html.startsWith("<p>Name: Jane Doe</p><hr/><p>Email: jane@example.com</p><hr/>"
                + "Great course &amp; &lt;more&gt; please<br/>"));
        assertFalse(d.isShowing());
    }

    @Test
    public void feedbackSentAfterTheScreenTurnedIsThanked() {
        ActivityController<MainActivity> c = startTurnable();
        feedbackDialog(c.get());
        // The dialog is opened before the turn and looked up again afterwards, because the
        // recreated activity has a new fragment manager.
        c.recreate();
        settle();
        AlertDialog d = (AlertDialog) ((DialogFragment) c.get().getFragmentManager().findFragmentByTag("feedback")).getDialog();
        type(d, R.id.feedbackName, "Jane Doe");
        type(d, R.id.feedbackEmail, "jane@example.com");
        type(d, R.id.feedbackText, "Great course");
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        waitForToast("Your feedback has been submitted. Please allow us time to respond accordingly....");
    }

    @Test
    public void feedbackCancelledBeforeItFailsStillShowsTheProblem() {
        MainActivity a = startMain();
        AlertDialog d = feedbackDialog(a);
        type(d, R.id.feedbackName, "Jane Doe");
        type(d, R.id.feedbackEmail, "jane@example.com");
        type(d, R.id.feedbackText, "Great course");
        // With the server stopped the submit fails, and the finally block starts it again so later
        // tests can still reach it.
        server.stop();
        try {
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The failure toast is expected even though Cancel dismissed the dialog before the
            // request failed.
            click(d.getButton(DialogInterface.BUTTON_NEGATIVE));
            waitForToast("There was a problem submitting your feedback. Please try again later.");
        } finally {
            server.start();
        }
    }

    @Test
    public void feedbackWithThePrefilledBlankNameIsNotSent() {
        MainActivity a = startMain();   // a new install: no entry names stored
        int sent = server.feedback.size();
        AlertDialog d = feedbackDialog(a);
        // On a new install the name field is prefilled with a single space, which must still count
        // as blank.
        assertEquals(" ", ((EditText) d.findViewById(R.id.feedbackName)).getText().toString());
        type(d, R.id.feedbackEmail, "jane@example.com");
        type(d, R.id.feedbackText, "Great course");
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("All fields are required in order to ensure you receive proper help with your feedback.",
                ShadowToast.getTextOfLatestToast());
        // The unchanged count shows the request was never sent.
        assertEquals(sent, server.feedback.size());
    }
}
