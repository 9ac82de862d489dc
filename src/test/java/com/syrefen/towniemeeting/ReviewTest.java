/*
 * Drives the review screens through their views: the drawer's Review Event section in
 * MainActivity, and ReviewActivity opened with a course extra. openReview and collect gather the
 * Spinner and EditText answers in view-tree order, pick sets a rating, and submit clicks and waits
 * until the server has recorded an evaluation and the sections are hidden. The screen-turn tests
 * hold the server object's lock so its reply arrives only after recreate, showing that the loaded
 * questions and the submitted flag survive the new activity.
 */
package com.syrefen.towniemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.syrefen.towniemeeting.database.CoursesDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The event review, the course review that CourseActivity opens, and the submit rules. */
public class ReviewTest extends AppTest {
    /**
     * The toast expected whenever a question is unanswered.
     */
    private static final String ALL_REQUIRED =
            "All questions must be answered. If a question does not apply to you, select Not Applicable.";

    /** Opens Review Event from the drawer; returns its answer views (pickers, text) in screen order. */
    private static List<View> openReview(MainActivity activity) {
        AccountTest.openSection(activity, R.id.item_review_event);
        // The submit button turns visible once the questions are built; two more seconds let the
        // rest settle.
        waitFor("the questions", () -> activity.findViewById(R.id.ReviewSubmitButton).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<View> answers = new ArrayList<>();
        collect(activity.findViewById(R.id.ReviewSections), answers);
        return answers;
    }

    /**
     * Depth-first, adding a view before its children, so answers come in screen order.
     */
    private static void collect(View v, List<View> out) {
        if (v instanceof Spinner || v instanceof EditText) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Picks that entry of a rating picker, as choosing it in the drop-down does. */
    private static void pick(View picker, int position) {
        ((Spinner) picker).setSelection(position);
        // Idling lets the picker's selection listener run before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * sent is the evaluation count before the click, and the new evaluation is expected at that
     * index.
     */
    private static JsonObject submit(android.app.Activity activity, int sent) {
        click(activity.findViewById(R.id.ReviewSubmitButton));
        waitFor("the evaluation", () -> server.evaluations.size() > sent);
        waitFor("the thank-you", () -> activity.findViewById(R.id.ReviewSections).getVisibility() == View.GONE);
        return server.evaluations.get(sent);
    }

    @Test
    public void reviewEventRequiresRatingsPostsTheAnswersAndIsNotOfferedAgain() {
        MainActivity activity = startMain();
        List<View> a = openReview(activity);
        assertEquals("Venue & Organization | How would you rate the venue? | Select a rating | How easy was registration? "
                + "| Select a rating | Overall | Would you attend again? | Select a rating | Any other comments? "
                + "| Overall rating of the meeting | Select a rating", SectionsTest.shown(activity.findViewById(R.id.ReviewSections)));

        // Nothing picked yet, so the submit is refused with the toast.
        click(activity.findViewById(R.id.ReviewSubmitButton));
        assertEquals(ALL_REQUIRED, ShadowToast.getTextOfLatestToast());

        // Indexes follow screen order: 0 to 2 and 4 are pickers, 3 is the comment box; the JSON
        // below keys them as questions 1 to 5.
        pick(a.get(0), 4);
        pick(a.get(1), 2);
        pick(a.get(2), 5);
        ((EditText) a.get(3)).setText("Great \"show\" & <b>fun</b>");
        pick(a.get(4), 1);
        int sent = server.evaluations.size();
        JsonObject e = submit(activity, sent);
        // The event review sends course id "0" with the event's id; the comment text goes
        // unchanged, its quotes escaped only by the JSON.
        assertEquals("0", e.get("courseID").getAsString());
        assertEquals("1801", e.get("eventID").getAsString());
        assertEquals("{\"1\":\"4\",\"2\":\"2\",\"3\":\"5\",\"4\":\"Great \\\"show\\\" & <b>fun</b>\",\"5\":\"1\"}",
                e.get("answers").toString());
        assertEquals("Thank you for submitting your review for this years event.", text(activity, R.id.emptyView));
        assertEquals(View.GONE, activity.findViewById(R.id.ReviewSubmitButton).getVisibility());

        // Leaving and coming back builds no questions, shows only the thank-you and sends nothing
        // more.
        AccountTest.openSection(activity, R.id.item_about);
        AccountTest.openSection(activity, R.id.item_review_event);
        assertEquals("Thank you for submitting your review for this years event.", text(activity, R.id.emptyView));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ReviewSections)).getChildCount());
        assertEquals(sent + 1, server.evaluations.size());
    }

    /** Position 0 is "not answered" wherever it is; "Not Applicable" (6) answers but is not sent; empty text is optional. */
    @Test
    public void submitRulesOfTheRatingPickers() {
        MainActivity activity = startMain();
        List<View> a = openReview(activity);
        // Position 6 is Not Applicable, given to questions 1 and 3.
        pick(a.get(0), 6);
        pick(a.get(1), 3);
        pick(a.get(2), 6);
        click(activity.findViewById(R.id.ReviewSubmitButton));      // the last question, in no section, is left at 0
        assertEquals(ALL_REQUIRED, ShadowToast.getTextOfLatestToast());
        int sent = server.evaluations.size();
        // A second of idling shows nothing was sent after the refusal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(sent, server.evaluations.size());

        pick(a.get(4), 5);
        pick(a.get(1), 0);                                            // answered, then set back to "Select a rating"
        click(activity.findViewById(R.id.ReviewSubmitButton));
        // The sections stay visible, so the submit was refused.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ReviewSections).getVisibility());

        pick(a.get(1), 1);
        JsonObject e = submit(activity, sent);
        // Only questions 2 and 5 are sent; the two Not Applicable answers count as answered but
        // appear in neither answers nor answersXML.
        assertEquals("{\"2\":\"1\",\"5\":\"5\"}", e.get("answers").toString());
        assertFalse(e.get("answersXML").getAsString().contains("answer=\"6\""));
        assertTrue(e.get("answersXML").getAsString().startsWith("<eval>"));
    }

    private static ActivityController<ReviewActivity> courseReview() {
        // Course 401 comes from the database that startMain's download fills, so callers start
        // MainActivity first.
        Intent intent = new Intent(context(), ReviewActivity.class)
                .putExtra(CourseActivity.COURSE, new CoursesDatabase(context()).getCourse("401"));
        return Robolectric.buildActivity(ReviewActivity.class, intent).setup();
    }

    @Test
    public void turningTheScreenWhileTheQuestionsLoadStillShowsThem() {
        startMain();
        ActivityController<ReviewActivity> c;
        synchronized (server) {   // the stand-in answers under its lock: the questions come after the turn
            c = courseReview().recreate();
        }
        waitFor("the questions", () -> c.get().findViewById(R.id.ReviewSubmitButton).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Three sections, built once after the turn.
        assertEquals(3, ((ViewGroup) c.get().findViewById(R.id.ReviewSections)).getChildCount());
    }

    @Test
    public void aReviewSentJustBeforeTheScreenTurnsIsStillMarkedSubmitted() {
        startMain();
        ActivityController<ReviewActivity> c = courseReview();
        waitFor("the questions", () -> c.get().findViewById(R.id.ReviewSubmitButton).getVisibility() == View.VISIBLE);
        List<View> a = new ArrayList<>();
        collect(c.get().findViewById(R.id.ReviewSections), a);
        for (View answer : a) {
            if (answer instanceof Spinner) pick(answer, 3);
        }
        synchronized (server) {   // the stand-in's reply waits until the screen has turned
            click(c.get().findViewById(R.id.ReviewSubmitButton));
            c.recreate();
        }
        // The flag key holds course id 401; it is set though the activity that sent the review was
        // replaced.
        waitFor("the review marked submitted", () -> prefs().getBoolean("event_course_401_review_submitted", false));
    }

    /** The course review that CourseActivity opens: the course's own questions, sent with its id. */
    @Test
    public void courseReviewSendsTheCoursesAnswers() {
        startMain();
        Intent intent = new Intent(context(), ReviewActivity.class)
                .putExtra(CourseActivity.COURSE, new CoursesDatabase(context()).getCourse("401"));
        ReviewActivity activity = Robolectric.buildActivity(ReviewActivity.class, intent).setup().get();
        waitFor("the questions", () -> activity.findViewById(R.id.ReviewSubmitButton).getVisibility() == View.VISIBLE);
        List<View> a = new ArrayList<>();
        collect(activity.findViewById(R.id.ReviewSections), a);
        for (View answer : a) {
            if (answer instanceof Spinner) pick(answer, 3);
        }
        JsonObject e = submit(activity, server.evaluations.size());
        assertEquals("401", e.get("courseID").getAsString());
        // Each picker's answer "3" is sent under the course's own question ids, with the course id
        // 401.
        assertEquals("{\"101\":\"3\",\"102\":\"3\",\"103\":\"3\",\"105\":\"3\"}", e.get("answers").toString());
    }
}
