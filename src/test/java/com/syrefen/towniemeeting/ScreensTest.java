/*
 * Drives the app's main screens under Robolectric against the test server: the About and Social
 * Events text, the schedule's tabs, rows and taps, the course screen with calendar, review and CE
 * credit claims, the social event screen and the speakers list. The helpers chain together: open
 * picks a drawer item, and page finds a schedule tab's list fragment. tap then clicks a row by
 * title and returns the started intent, and follow builds the activity that intent names. rows
 * collects texts by view id through lists and view trees. Dates are computed in UTC-7 relative to
 * today, to match the day tabs.
 */
package com.syrefen.towniemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syrefen.towniemeeting.database.CoursesDatabase;
import com.syrefen.towniemeeting.database.ScheduleItemsDatabase;
import com.syrefen.towniemeeting.database.SocialEventsDatabase;
import com.syrefen.towniemeeting.database.SpeakersDatabase;
import com.syrefen.towniemeeting.fragments.ScheduleListFragment;
import com.syrefen.towniemeeting.fragments.SpeakersFragment;
import com.syrefen.towniemeeting.models.Course;
import com.syrefen.towniemeeting.models.Speaker;
import com.syrefen.towniemeeting.models.User;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** About, Social Events, Schedule, the course and social event screens and Speakers, each from the drawer of MainActivity or the screen the app opens. */
public class ScreensTest extends AppTest {

    /**
     * Undoes the course test's login and its AGD number update, so member 1002 has 2345678 again
     * for the next test.
     */
    @After
    public void forgetLogin() {
        User.getInstance().logout();
        server.agdNumbers.put("1002", "2345678");
    }

    @Test
    public void aboutShowsTheEventsLongDescription() {
        MainActivity main = startMain();
        // Opens another section first, so About is reached by switching away from it.
        open(main, R.id.item_social_events);
        open(main, R.id.item_about);
        assertEquals("Townie Meeting 2018", main.getSupportActionBar().getTitle().toString());
        String about = text(main, R.id.text);
        assertTrue(about, about.startsWith("Welcome to the Townie Meeting\n"));
        assertTrue(about, about.contains("Three days of hands-on courses, lectures and fun with the Townie community in Las Vegas."));
        // The description shows as plain text, with no markup left in it.
        assertFalse(about, about.contains("<"));
    }

    @Test
    public void socialEventsShowTheStoredDescription() {
        MainActivity main = startMain();
        open(main, R.id.item_social_events);
        assertEquals(main.getString(R.string.title_section_social_events), main.getSupportActionBar().getTitle().toString());
        assertEquals("Join us for the Welcome Reception, the Exhibit Hall Happy Hour and the Townie Dinner Party.",
                text(main, R.id.text).trim());
    }

    @Test
    public void scheduleHasDayTabsTimeSectionsRefreshAndOpensItems() {
        MainActivity main = startMain();
        open(main, R.id.item_schedule);
        // Empties the schedule table so the refresh is what fills it; the wait is for its eight
        // items.
        new ScheduleItemsDatabase(main).dropTable(null);
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitFor("the schedule download", () -> new ScheduleItemsDatabase(main).getAllScheduleItems().size() == 8);

        TabLayout tabs = (TabLayout) main.mAppBarExtraViewLayout.getChildAt(0);
        // Three day tabs, yesterday, today and tomorrow in UTC-7, as day(i - 1) gives for i =
        // 0..2.
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(day(i - 1), tabs.getTabAt(i).getText().toString());
        }
        ListView list = page(main, 0).getListView();
        // Tab 0, yesterday, is grouped by start time, and every header after the first starts with
        // a newline.
        assertEquals(Arrays.asList("9:00 AM", "Implant Placement Hands-On", "\n1:30 PM", "Running a Profitable Practice",
                "\n6:00 PM", "Welcome Reception"), rows(list, R.id.ScheduleSectionHeader, R.id.ScheduleItemTitle));
        // Row 1 is the course row under the 9:00 header. Its view carries the time range, the
        // room, and the sponsor and speaker lines.
        View course = list.getAdapter().getView(1, null, list);
        assertEquals("9:00 AM - 12:00 PM in Versailles Ballroom", ((TextView) course.findViewById(R.id.ScheduleItemTimeAndLocation)).getText().toString());
        assertEquals(Arrays.asList("Sponsored by BrightSmile Implants", "Dr. Maria Lopez"),
                rows(course.findViewById(R.id.ScheduleExtraItemsContainer), R.id.ScheduleExtraItemText));

        // A course row opens CourseActivity with a Course parcel; a social event row opens
        // SocialEventActivity with only the event id.
        Intent courseIntent = tap(main, 0, "Implant Placement Hands-On");
        assertEquals(CourseActivity.class.getName(), courseIntent.getComponent().getClassName());
        assertEquals("401", ((Course) courseIntent.getParcelableExtra(CourseActivity.COURSE)).courseId);
        Intent eventIntent = tap(main, 0, "Welcome Reception");
        assertEquals(SocialEventActivity.class.getName(), eventIntent.getComponent().getClassName());
        assertEquals("204", eventIntent.getStringExtra(SocialEventActivity.EVENT_ID));
    }

    @Test
    public void courseScreenCalendarReviewAndClaimCreditAfterLogin() {
        MainActivity main = startMain();
        // Speaker 301 and course 403 must both be stored before the course screens can show
        // speaker and course details.
        waitFor("speakers and courses", () -> new SpeakersDatabase(main).getSpeaker("301") != null
                && new CoursesDatabase(main).getCourse("403") != null);
        // Course 403 is on tomorrow's tab, and its review and credit buttons start disabled,
        // unlike those of course 401 from yesterday.
        CourseActivity later = follow(tap(main, 2, "Periodontal Therapy Update"), CourseActivity.class);
        waitFor("course 403", () -> text(later, R.id.CourseDescription).startsWith("What is new"));
        assertFalse(later.findViewById(R.id.CourseReviewCourse).isEnabled());
        assertFalse(later.findViewById(R.id.CourseClaimCredit).isEnabled());

        CourseActivity c = follow(tap(main, 0, "Implant Placement Hands-On"), CourseActivity.class);
        waitFor("course details", () -> text(c, R.id.CourseDescription).length() > 0);
        assertEquals("Implant Placement Hands-On", text(c, R.id.CourseName));
        assertEquals("Dr. Maria Lopez", text(c, R.id.CourseSpeaker));
        // Joins the date, the time range and the room with " - ".
        assertEquals(day(-1) + " 9:00 AM - 12:00 PM - Versailles Ballroom", text(c, R.id.CourseDateTimeLocation));
        assertEquals("Place implants on models with step-by-step guidance.\nBring loupes.", text(c, R.id.CourseDescription));
        assertTrue(c.findViewById(R.id.CourseReviewCourse).isEnabled() && c.findViewById(R.id.CourseClaimCredit).isEnabled());

        click(c.findViewById(R.id.CourseSpeakerLayout));
        assertEquals("301", ((Speaker) next(c, SpeakerActivity.class).getParcelableExtra(SpeakerActivity.SPEAKER)).speakerId);
        shadowOf(c).clickMenuItem(R.id.action_add_to_calendar);
        Intent calendar = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals("Implant Placement Hands-On", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Versailles Ballroom", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // 9:00 AM to 12:00 PM gives 3 × 3,600,000 ms between begin and end.
        assertEquals(3 * 3600_000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        click(c.findViewById(R.id.CourseReviewCourse));
        assertEquals("401", ((Course) next(c, ReviewActivity.class).getParcelableExtra(CourseActivity.COURSE)).courseId);

        // Claim Credit asks for a login first; the member's AGD number is read after it.
        click(c.findViewById(R.id.CourseClaimCredit));
        // Claim Credit without a login shows the login dialog, found in the support fragment
        // manager.
        Dialog login = dialog(c, "login");
        ((TextView) login.findViewById(R.id.username)).setText("jsmith");
        ((TextView) login.findViewById(R.id.password)).setText("molar42");
        click(((AlertDialog) login).getButton(DialogInterface.BUTTON_POSITIVE));
        // The login saves member id 1002, and that member's AGD number on the server ends up on
        // the User singleton.
        waitFor("the member's AGD number", () -> "2345678".equals(User.getInstance().agdNumber));
        assertEquals("1002", prefs().getString("memberId", ""));

        click(c.findViewById(R.id.CourseClaimCredit));
        Dialog claim = dialog(c, "claimcredit");
        assertEquals("2345678", ((TextView) claim.findViewById(R.id.agdNumber)).getText().toString());
        // The claims are counted first, so the invalid-code attempt can be shown to send nothing.
        int claims = server.claims.size();
        ((TextView) claim.findViewById(R.id.lectureCode)).setText("TOWN999");
        click(((AlertDialog) claim).getButton(DialogInterface.BUTTON_POSITIVE));
        // TOWN999 is rejected with a toast, and no claim is recorded.
        waitForToast("The lecture code you entered is not valid for this course.");
        assertEquals(claims, server.claims.size());

        click(claim.findViewById(R.id.updateAGD));
        // Update AGD opens a framework DialogFragment, so it is looked up in the framework
        // manager, not through dialog().
        android.app.DialogFragment updateAgd = (android.app.DialogFragment) c.getFragmentManager().findFragmentByTag("updateagd");
        assertNotNull(updateAgd);
        ((TextView) updateAgd.getDialog().findViewById(R.id.agdNumber)).setText("7654321");
        click(((AlertDialog) updateAgd.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitForToast("AGD Number Successfully Updated");
        // The new number reaches both the server and the field of the claim dialog, which is still
        // open.
        assertEquals("7654321", server.agdNumbers.get("1002"));
        assertEquals("7654321", ((TextView) claim.findViewById(R.id.agdNumber)).getText().toString());

        ((TextView) claim.findViewById(R.id.lectureCode)).setText("TOWN401");
        // The valid code TOWN401 records one claim carrying course 401, the code, member 1002 and
        // the updated AGD number.
        click(((AlertDialog) claim).getButton(DialogInterface.BUTTON_POSITIVE));
        waitForToast("Your CE credit was successfully recorded.");
        JsonObject sent = server.claims.get(server.claims.size() - 1);
        assertEquals(Arrays.asList("401", "TOWN401", "1002", "7654321"), Arrays.asList(sent.get("courseID").getAsString(),
                sent.get("lectureCode").getAsString(), sent.get("memberId").getAsString(), sent.get("agdNumber").getAsString()));
    }

    @Test
    public void socialEventScreenFetchesTheEventAndAddsItToTheCalendar() {
        MainActivity main = startMain();
        // A tab 0 row; the event screen fetches event 204 and stores it.
        SocialEventActivity s = follow(tap(main, 0, "Welcome Reception"), SocialEventActivity.class);
        waitFor("the event details", () -> new SocialEventsDatabase(s).getSocialEvent("204") != null);
        assertEquals("Welcome Reception", text(s, R.id.EventName));
        // Two spaces before the last dash, as the screen formats it.
        assertEquals(day(-1) + " 6:00 PM - 8:00 PM  - Eiffel Tower Terrace", text(s, R.id.EventDateTimeLocation));
        WebView description = s.findViewById(R.id.EventDescription);
        // The description is loaded into the WebView as HTML data, so it keeps its tags.
        assertEquals("<p>Drinks and appetizers to open the meeting.</p>", shadowOf(description).getLastLoadData().data);

        shadowOf(s).clickMenuItem(R.id.action_add_to_calendar);
        Intent calendar = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        // These plain keys are the values of the CalendarContract constants used in the course
        // test.
        assertEquals("Welcome Reception", calendar.getStringExtra("title"));
        assertEquals("Eiffel Tower Terrace", calendar.getStringExtra("eventLocation"));
        // 6:00 PM to 8:00 PM gives 2 × 3,600,000 ms.
        assertEquals(2 * 3600_000L, calendar.getLongExtra("endTime", 0) - calendar.getLongExtra("beginTime", 0));
    }

    @Test
    public void speakersListOpensTheSpeakerAndTheirCourse() {
        MainActivity main = startMain();
        waitFor("speakers", () -> new SpeakersDatabase(main).getSpeaker("301") != null);
        // After the first download, the table is emptied, so opening Speakers must download again
        // to reach three rows.
        new SpeakersDatabase(main).dropTable(null);
        open(main, R.id.item_speakers);
        SpeakersFragment speakers = (SpeakersFragment) main.getSupportFragmentManager().findFragmentByTag("speakers");
        waitFor("the speakers download", () -> speakers.getListView().getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Dr. Maria Lopez", "Dr. Tom Becker", "Amy Chen, RDH"),
                rows(speakers.getListView(), R.id.SpeakerName));

        // An item click at position 0 opens the first speaker.
        speakers.getListView().performItemClick(null, 0, 0);
        SpeakerActivity speaker = follow(shadowOf(main).getNextStartedActivity(), SpeakerActivity.class);
        assertEquals("Dr. Maria Lopez", text(speaker, R.id.SpeakerName));
        assertTrue(text(speaker, R.id.SpeakerBio).startsWith("Dr. Lopez has placed over 5,000 implants"));
        View courses = speaker.findViewById(R.id.SpeakerCoursesContainer);
        // Each course line has a bullet character in front of it.
        assertEquals(Arrays.asList("\u2022 Implant Placement Hands-On"), rows(courses, R.id.CourseTitle));
        // Clicking the first course line opens course 401.
        click(((android.view.ViewGroup) courses).getChildAt(0));
        assertEquals("401", ((Course) next(speaker, CourseActivity.class).getParcelableExtra(CourseActivity.COURSE)).courseId);
    }

    // ------------------------------------------------------------------ helpers

    private static void open(MainActivity main, int item) {
        // Fails the test if the drawer does not handle the item. The half-second idle lets the
        // section's fragment attach.
        NavigationView nav = main.findViewById(R.id.navigation);
        assertTrue(nav.getMenu().performIdentifierAction(item, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The date as the app shows it, days from today in the event's zone (MST). */
    static String day(int offset) {
        // Offset -1 is yesterday in UTC-7. Because the day is taken in that zone, it can differ
        // from the JVM's local date near midnight.
        return LocalDate.now(ZoneOffset.ofHours(-7)).plusDays(offset)
                .format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH));
    }

    /** The schedule page of that tab, with its list shown. */
    static ScheduleListFragment page(MainActivity main, int tab) {
        // Opens the schedule only when no pager is on screen, then looks the pager up again, since
        // opening can create a new one.
        ViewPager pager = main.findViewById(R.id.schedule_pager);
        if (pager == null) {
            open(main, R.id.item_schedule);
        }
        ViewPager shown = main.findViewById(R.id.schedule_pager);
        // Waits until the adapter has that tab and its fragment's view exists, so that getListView
        // has a view to return.
        waitFor("schedule page " + tab, () -> shown.getAdapter().getCount() > tab
                && ((FragmentStatePagerAdapter) shown.getAdapter()).getItem(tab).getView() != null);
        return (ScheduleListFragment) ((FragmentStatePagerAdapter) shown.getAdapter()).getItem(tab);
    }

    /** Taps the schedule row with that title and returns the intent the app started. */
    static Intent tap(MainActivity main, int tab, String title) {
        // Builds each row view from the adapter and searches it for the title, including rows with
        // nested views.
        ListView list = page(main, tab).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (rows(adapter.getView(i, null, list), R.id.ScheduleItemTitle).contains(title)) {
                // Position and id are both i. Idling delivers the startActivity that the click
                // triggers.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(main).getNextStartedActivity();
            }
        }
        // Fails the test if no row has that title.
        throw new AssertionError("no schedule row " + title);
    }

    private static Intent next(Activity from, Class<?> expected) {
        // Fails if the last started activity is of another class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T follow(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume with the intent as the activity's own; the idle then
        // runs any work the activity posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Dialog dialog(CourseActivity activity, String tag) {
        // Idling first lets a pending show() transaction commit, so the tag can be found.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f.getDialog();
    }

    /** The texts of the views with these ids: in a list's rows, or in a view and its children. */
    static List<String> rows(View root, int... ids) {
        // A ListView is expanded row by row through its adapter, since its children are only the
        // rows it has laid out.
        List<String> out = new ArrayList<>();
        if (root instanceof ListView) {
            ListView list = (ListView) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.addAll(rows(list.getAdapter().getView(i, null, list), ids));
            }
            return out;
        }
        for (int id : ids) {
            // A view whose id matches adds its text once for each matching id. Its children are
            // searched afterwards in order, so the results follow layout order.
            if (root.getId() == id && root instanceof TextView) {
                out.add(((TextView) root).getText().toString());
            }
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(rows(group.getChildAt(i), ids));
            }
        }
        return out;
    }
}
