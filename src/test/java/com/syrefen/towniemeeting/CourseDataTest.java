/*
 * Checks how the local databases turn server rows, given as JSON arrays of strings, into stored
 * records that the getters return. Each test builds a database on the application context, feeds
 * rows through a parse method (sometimes twice for the same id) and compares the stored fields.
 * The asserts show HTML entities decoded, /Date(ms)/ values formatted as "Mar 10, 2016" and a
 * repeated id updating its record instead of adding one. The course test relies on the order
 * parseCourse, parseCourses, parseCourse to show that list rows and detail rows fill different
 * columns of one record.
 */
package com.syrefen.towniemeeting;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.syrefen.towniemeeting.database.CoursesDatabase;
import com.syrefen.towniemeeting.database.ScheduleItemsDatabase;
import com.syrefen.towniemeeting.database.SocialEventsDatabase;
import com.syrefen.towniemeeting.database.SpeakersDatabase;
import com.syrefen.towniemeeting.models.Course;
import com.syrefen.towniemeeting.models.ScheduleItem;
import com.syrefen.towniemeeting.models.SocialEvent;
import com.syrefen.towniemeeting.models.Speaker;

import org.junit.Test;

import java.util.Arrays;

/**
 * The databases' insert-or-update by server id, CoursesDatabase's merge of the course list into
 * the stored course details (parseCourse / parseCourses / addCourse), and SpeakersDatabase.
 */
public class CourseDataTest extends AppTest {
    private static final String MAR_10 = "/Date(1457636400000)/"; // Mar 10, 2016 12:00 MST
    /**
     * Exactly 86,400,000 ms (one day) after MAR_10, so the asserts expect "Mar 11, 2016" where a
     * row carries it.
     */
    private static final String MAR_11 = "/Date(1457722800000)/";

    /**
     * Lets rows be written with single quotes inside Java strings: every ' becomes " before Gson
     * parses, so no value can hold a literal apostrophe. The top level must be an array or
     * getAsJsonArray throws.
     */
    private static JsonArray json(String text) {
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonArray();
    }

    /**
     * Joins the eleven compared fields with '|' in a fixed order, so one assertEquals covers a
     * whole record and empty fields show as adjacent bars, e.g. "402|Practice||302|...".
     */
    private static String fields(Course c) {
        return String.join("|", c.courseId, c.name, c.speaker, c.speakerId, c.date, c.location, c.time,
                c.speakerImage, c.startTime, c.endTime, c.shortDescription);
    }

    @Test
    public void courseListMergesIntoStoredDetailsWithoutClearingThem() {
        CoursesDatabase db = new CoursesDatabase(context());
        // A detail row has thirteen columns: id, name, description, speaker name, two columns the
        // test doesn't compare, date, location, time, image, speaker id, start and end. The assert
        // shows "&amp;" decoded to "&" and the escaped \n kept as a real newline.
        Course details = db.parseCourse(json("[['401','Implants &amp; You','Line one\\nLine two','Dr. A','3','Lecture','"
                + MAR_10 + "','Room A','9:00 AM - 12:00 PM','a.png','301','0900','1200']]"));
        assertEquals("401|Implants & You|Dr. A|301|Mar 10, 2016|Room A|9:00 AM - 12:00 PM|a.png|0900|1200|Line one\nLine two",
                fields(details));

        // The list has no speaker name, image or description: the stored ones stay, the rest is new.
        db.parseCourses(json("[['401','Implants Revisited','301','" + MAR_11 + "','Room B','10:00 AM - 1:00 PM','1000','1300'],"
                + "['402','Practice','302','" + MAR_10 + "','','1:30 PM - 4:30 PM','1330','1630']]"));
        // Course 401 takes the list row's name, date, location and times, while the speaker name,
        // image and description from the detail row survive.
        assertEquals("401|Implants Revisited|Dr. A|301|Mar 11, 2016|Room B|10:00 AM - 1:00 PM|a.png|1000|1300|Line one\nLine two",
                fields(db.getCourse("401")));
        // Course 402 was never detailed, so speaker name, location (sent empty), image and
        // description are all empty segments.
        assertEquals("402|Practice||302|Mar 10, 2016||1:30 PM - 4:30 PM||1330|1630|", fields(db.getCourse("402")));

        // Details again with an empty location: an update never clears a stored value.
        db.parseCourse(json("[['402','Practice','Numbers','Dr. T','3','Lecture','" + MAR_10
                + "','','1:30 PM - 4:30 PM','t.png','302','1330','1630']]"));
        // The details fill the speaker name, image and description; the location stays empty
        // because nothing non-empty was ever stored.
        assertEquals("402|Practice|Dr. T|302|Mar 10, 2016||1:30 PM - 4:30 PM|t.png|1330|1630|Numbers", fields(db.getCourse("402")));
        // Two records after three parse calls, since rows are keyed by course id.
        assertEquals(2, db.getAllCourses().size());
        // Matching is on the speaker id column: 402 belongs to 302, so only 401 comes back for
        // 301.
        assertEquals("401", db.getAllCoursesBySpeaker("301").get(0).courseId);
        assertEquals(1, db.getAllCoursesBySpeaker("301").size());
    }

    @Test
    public void speakersAreStoredOncePerIdAndUpdated() {
        SpeakersDatabase db = new SpeakersDatabase(context());
        // Speaker rows have four columns: id, name, bio and image.
        db.parseSpeakers(json("[['301','Dr. A &amp; B','Bio one','a.png'],['302','Tom','','t.png']]"));
        assertEquals("Dr. A & B", db.getSpeaker("301").name);
        // A second row for 301 replaces name, bio and image; the assert below expects the <b> tags
        // gone from the stored bio.
        db.parseSpeakers(json("[['301','Dr. A','<b>Bio</b> two','b.png']]"));
        // An empty array stores nothing and removes nothing, so it never clears the table.
        db.parseSpeakers(new JsonArray());
        assertEquals(2, db.getAllSpeakers().size());
        Speaker s = db.getSpeaker("301");
        // No course for speaker 301 was stored in this test, so its course list is empty.
        assertEquals(Arrays.asList("301", "Dr. A", "Bio two", "b.png", 0), Arrays.asList(s.speakerId, s.name, s.bio, s.image, s.courses.size()));
        // The cast is needed because getAllSpeakers is not typed as a list of Speaker; index 1 is
        // Tom, so 301 comes first here.
        assertEquals("Tom", ((Speaker) db.getAllSpeakers().get(1)).name);
    }

    @Test
    public void scheduleItemsAndSocialEventsAreStoredOncePerIdAndUpdated() {
        ScheduleItemsDatabase schedule = new ScheduleItemsDatabase(context());
        // One thirteen-column schedule row with %s as the name, so id 201 can be sent twice with
        // different names.
        String row = "['201','%s','" + MAR_10 + "','9:00 AM - 12:00 PM','0900','1200','Hall','2','401','Dr. A','','a.png','']";
        schedule.parseScheduleItems(json("[" + String.format(row, "Old") + ",['204','Reception','" + MAR_10
                + "','6:00 PM - 8:00 PM','1800','2000','Terrace','3','','','Apex','','<p>Drinks</p>']]"));
        // Resending 201 replaces its name, with "&amp;" decoded.
        schedule.parseScheduleItems(json("[" + String.format(row, "New &amp; Improved") + "]"));
        assertEquals(2, schedule.getAllScheduleItems().size());
        ScheduleItem item = schedule.getScheduleItem("201");
        assertEquals(Arrays.asList("New & Improved", "Mar 10, 2016", "0900", "2", "401"),
                Arrays.asList(item.itemName, item.itemDate, item.itemStartTime, item.itemType, item.courseId));

        SocialEventsDatabase events = new SocialEventsDatabase(context());
        String details = "[['204','Reception','3','" + MAR_10 + "','6:00 PM - 8:00 PM','%s','Apex','1800','2000','<p>Drinks</p>']]";
        events.parseSocialEvent(json(String.format(details, "Terrace")));
        events.parseSocialEvent(json(String.format(details, "Ballroom")));
        // One record after two parses of 204; the second location wins, and the description keeps
        // its <p> tags, unlike a speaker bio.
        assertEquals(1, events.getAllSocialEvents().size());
        SocialEvent e = events.getSocialEvent("204");
        assertEquals(Arrays.asList("Reception", "Mar 10, 2016", "6:00 PM - 8:00 PM", "Ballroom", "1800", "2000", "<p>Drinks</p>"),
                Arrays.asList(e.eventName, e.eventDate, e.eventTime, e.eventLocation, e.eventStartTime, e.eventEndTime, e.eventDescription));
    }
}
