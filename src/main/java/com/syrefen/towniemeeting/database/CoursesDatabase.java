package com.syrefen.towniemeeting.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syrefen.towniemeeting.models.Course;
import com.syrefen.towniemeeting.utils.JsonUtility;
import com.google.gson.JsonArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * SQLite cache of courses keyed by the server courseId. The table has no unique constraint on
 * courseId; addCourse keeps one row per id by looking it up first. Each method opens and closes
 * its own connection.
 */
public class CoursesDatabase extends SQLiteOpenHelper {
    // Database Version
    private static final int database_VERSION = 2;
    // Database Name
    private static final String database_NAME = "courses_db";
    // Courses table name
    private static final String table_Courses = "courses";
    // Course columns
    private static final String c_id = "id";
    private static final String c_COURSE_ID = "courseId";
    private static final String c_COURSE_NAME = "courseName";
    private static final String c_COURSE_SPEAKER = "courseSpeaker";
    private static final String c_COURSE_SPEAKER_ID = "courseSpeakerId";
    private static final String c_COURSE_DATE = "courseDate";
    private static final String c_COURSE_LOCATION = "courseLocation";
    private static final String c_COURSE_TIME = "courseTime";
    private static final String c_COURSE_SPEAKER_IMAGE = "courseSpeakerImage";
    private static final String c_COURSE_START_TIME = "courseStartTime";
    private static final String c_COURSE_END_TIME = "courseEndTime";
    private static final String c_COURSE_SHORT_DESCRIPTION = "courseShortDescription";

    /**
     * Order matters: the cursor.getString(n) reads use these positions, with 0 being the local id
     * and 1 to 11 the course fields. The SELECT * queries rely on the same order from the CREATE
     * statement, so reordering either side shifts every field.
     */
    private static final String[] COLUMNS = {c_id,c_COURSE_ID,c_COURSE_NAME,c_COURSE_SPEAKER,c_COURSE_SPEAKER_ID,c_COURSE_DATE,c_COURSE_LOCATION,c_COURSE_TIME,c_COURSE_SPEAKER_IMAGE,c_COURSE_START_TIME,c_COURSE_END_TIME,c_COURSE_SHORT_DESCRIPTION};

    public CoursesDatabase(Context context) {
        // Raising the version makes onUpgrade drop and recreate the table, discarding every cached
        // course.
        super(context, database_NAME, null, database_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQL statement to create courses table
        String CREATE_COURSES_TABLE = "CREATE TABLE " + table_Courses + " ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "courseId TEXT, " +
                "courseName TEXT, " +
                "courseSpeaker TEXT, " +
                "courseSpeakerId TEXT, " +
                "courseDate TEXT, " +
                "courseLocation TEXT, " +
                "courseTime TEXT, " +
                "courseSpeakerImage TEXT, " +
                "courseStartTime TEXT, " +
                "courseEndTime TEXT, " +
                "courseShortDescription TEXT )";

        // create courses table
        db.execSQL(CREATE_COURSES_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        dropTable(db);
    }

    /**
     * Recreates an empty table. With a null db it opens its own writable connection. The
     * connection is not closed here, because onUpgrade passes in the helper's own database.
     */
    public void dropTable(SQLiteDatabase db) {
        // get reference to writable database
        if (db == null) {
            db = this.getWritableDatabase();
        }
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + table_Courses);
        // create fresh table
        this.onCreate(db);
    }

    /**
     * CRUD operations (create "add", read "get", update, delete) course + get all courses + get courses by speaker
     */

    // Add new row to database, or merge with the existing row for this course
    public void addCourse(Course course){
        // Lookup before writing keeps courseId unique. A new id is inserted; an existing one is
        // merged with the stored row, and the non-empty incoming fields win.
        Course c = getCourse(course.courseId);
        if ( c == null ) {
            // get reference to writable database
            SQLiteDatabase db = this.getWritableDatabase();

            // create ContentValues to add key "column"/value
            ContentValues values = new ContentValues();
            values.put(c_COURSE_ID, course.courseId); // get course id
            values.put(c_COURSE_NAME, course.name); // get name
            values.put(c_COURSE_SPEAKER, course.speaker); // get speaker
            values.put(c_COURSE_SPEAKER_ID, course.speakerId); // get speaker id
            values.put(c_COURSE_DATE, course.date); // get date
            values.put(c_COURSE_LOCATION, course.location); // get location
            values.put(c_COURSE_TIME, course.time); // get time
            values.put(c_COURSE_SPEAKER_IMAGE, course.speakerImage); // get speaker image
            values.put(c_COURSE_START_TIME, course.startTime); // get start time
            values.put(c_COURSE_END_TIME, course.endTime); // get end time
            values.put(c_COURSE_SHORT_DESCRIPTION, course.shortDescription); // get short description

            //insert
            db.insert(table_Courses, null, values);

            db.close();
        } else {
            // Argument order decides precedence: the incoming course first, the stored row second.
            Course mergedCourse = mergeCourses(course, c);
            updateCourse(mergedCourse);
        }
    }

    /**
     * Rewrites every row with this courseId. If no row matches, nothing is written.
     */
    public void updateCourse(Course course) {
        // get reference to writable database
        SQLiteDatabase db = this.getWritableDatabase();

        // create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put(c_COURSE_ID, course.courseId); // get course id
        values.put(c_COURSE_NAME, course.name); // get name
        values.put(c_COURSE_SPEAKER, course.speaker); // get speaker
        values.put(c_COURSE_SPEAKER_ID, course.speakerId); // get speaker id
        values.put(c_COURSE_DATE, course.date); // get date
        values.put(c_COURSE_LOCATION, course.location); // get location
        values.put(c_COURSE_TIME, course.time); // get time
        values.put(c_COURSE_SPEAKER_IMAGE, course.speakerImage); // get speaker image
        values.put(c_COURSE_START_TIME, course.startTime); // get start time
        values.put(c_COURSE_END_TIME, course.endTime); // get end time
        values.put(c_COURSE_SHORT_DESCRIPTION, course.shortDescription); // get short description

        // Updating row the given Course's ID
        db.update(table_Courses, //table
                values, // column/value
                c_COURSE_ID+" = ?", // selections
                new String[]{course.courseId}); //selection args

        db.close();
    }

    public void deleteCourse(Course course) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table_Courses, //table name
                c_COURSE_ID + " = ?",  // selections
                new String[]{course.courseId}); // selections args

        //close the database connection
        db.close();
    }

    //Get a course
    public Course getCourse(String courseId) {
        //get reference to readable database
        SQLiteDatabase db = this.getReadableDatabase();

        //build query
        Cursor cursor = db.query(table_Courses, //table
                COLUMNS, // column names
                c_COURSE_ID+" = ?", // selections
                new String[] { courseId }, // selections args
                null, //group by
                null, // having
                null, // order by
                null); //limit

        //If we got results get the first one
        Course course = null;
        // With no match this returns null. Only the first matching row is read.
        if (cursor.moveToFirst()) {
            cursor.moveToFirst();
            course = new Course();
            course.courseId = cursor.getString(1);
            course.name = cursor.getString(2);
            course.speaker = cursor.getString(3);
            course.speakerId = cursor.getString(4);
            course.date = cursor.getString(5);
            course.location = cursor.getString(6);
            course.time = cursor.getString(7);
            course.speakerImage = cursor.getString(8);
            course.startTime = cursor.getString(9);
            course.endTime = cursor.getString(10);
            course.shortDescription = cursor.getString(11);
        }

        //close the cursor
        cursor.close();

        db.close();

        return course;
    }

    //Get all courses
    public ArrayList<Course> getAllCourses() {
        ArrayList<Course> courses = new ArrayList<>();

        // 1. build the query
        String query = "SELECT  * FROM " + table_Courses;

        // 2. get reference to writable database
        SQLiteDatabase db = this.getWritableDatabase();

        // 3. go over each row, build course and add it to list
        Course course;
        // Column positions here come from the table definition, which matches COLUMNS. An empty
        // table yields an empty list.
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                course = new Course();
                course.courseId = cursor.getString(1);
                course.name = cursor.getString(2);
                course.speaker = cursor.getString(3);
                course.speakerId = cursor.getString(4);
                course.date = cursor.getString(5);
                course.location = cursor.getString(6);
                course.time = cursor.getString(7);
                course.speakerImage = cursor.getString(8);
                course.startTime = cursor.getString(9);
                course.endTime = cursor.getString(10);
                course.shortDescription = cursor.getString(11);

                // Add course to courses
                courses.add(course);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return courses;
    }

    //Get all courses by a speaker
    public ArrayList<Course> getAllCoursesBySpeaker(String speakerId) {
        ArrayList<Course> courses = new ArrayList<>();

        // 1. build the query
        String query = "SELECT  * FROM " + table_Courses + " WHERE " + c_COURSE_SPEAKER_ID + " = ?";

        // 2. get reference to writable database
        SQLiteDatabase db = this.getWritableDatabase();

        // 3. go over each row, build course and add it to list
        Course course;
        // an unbound parameter compares as NULL, matching no rows
        Cursor cursor = db.rawQuery(query, speakerId == null ? null : new String[]{speakerId});
        if (cursor.moveToFirst()) {
            do {
                course = new Course();
                course.courseId = cursor.getString(1);
                course.name = cursor.getString(2);
                course.speaker = cursor.getString(3);
                course.speakerId = cursor.getString(4);
                course.date = cursor.getString(5);
                course.location = cursor.getString(6);
                course.time = cursor.getString(7);
                course.speakerImage = cursor.getString(8);
                course.startTime = cursor.getString(9);
                course.endTime = cursor.getString(10);
                course.shortDescription = cursor.getString(11);

                // Add course to courses
                courses.add(course);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return courses;
    }

    /**
     * Detail responses are an array of rows; only the first row is used. Positions 4 and 5 are not
     * read. The name and description are HTML-decoded, unlike in parseCourses.
     */
    public Course parseCourse(JsonArray courseDetails) {
        Course course = null;
        if (courseDetails != null && courseDetails.size() > 0) {
            // The course fields are in the first row
            courseDetails = courseDetails.get(0).getAsJsonArray();
            course = new Course();
            course.courseId = JsonUtility.parseString(courseDetails, 0);
            course.name = JsonUtility.parseHtml(courseDetails, 1);
            course.shortDescription = JsonUtility.parseHtmlConvertNewLines(courseDetails, 2);
            course.speaker = JsonUtility.parseString(courseDetails, 3);
            course.date = JsonUtility.parseDate(courseDetails, 6, new SimpleDateFormat("MMM d, yyyy", Locale.US), TimeZone.getTimeZone("MST"));
            course.location = JsonUtility.parseString(courseDetails, 7);
            course.time = JsonUtility.parseString(courseDetails, 8);
            course.speakerImage = JsonUtility.parseString(courseDetails, 9);
            course.speakerId = JsonUtility.parseString(courseDetails, 10);
            course.startTime = JsonUtility.parseString(courseDetails, 11);
            course.endTime = JsonUtility.parseString(courseDetails, 12);

            // Save the course to the database
            this.addCourse(course);
        } else {
            Log.d("TownieMeeting", "Course Details Array is null");
        }
        return course;
    }

    /**
     * List rows use a different layout from detail rows: 0 id, 1 name, 2 speakerId, 3 date, 4
     * location, 5 time, 6 start, 7 end.
     */
    public void parseCourses(JsonArray coursesArray) {
        if (coursesArray != null && coursesArray.size() > 0) {
            for (int i = 0; i < coursesArray.size(); i++) {
                JsonArray course = coursesArray.get(i).getAsJsonArray();
                Course obj = new Course();
                obj.courseId = JsonUtility.parseString(course, 0);
                obj.name = JsonUtility.parseString(course, 1);
                // Left empty so the merge keeps any speaker, description or image already stored
                // from a detail fetch.
                obj.speaker = "";
                obj.speakerId = JsonUtility.parseString(course, 2);
                obj.date = JsonUtility.parseDate(course, 3, new SimpleDateFormat("MMM d, yyyy", Locale.US), TimeZone.getTimeZone("MST"));
                obj.location = JsonUtility.parseString(course, 4);
                obj.time = JsonUtility.parseString(course, 5);
                obj.startTime = JsonUtility.parseString(course, 6);
                obj.endTime = JsonUtility.parseString(course, 7);
                obj.shortDescription = "";
                obj.speakerImage = "";

                // Save the course to the local database
                this.addCourse(obj);
            }
        } else {
            Log.d("TownieMeeting", "Course Details Array is null");
        }
    }

    /**
     * Field by field, uC wins when non-null and non-empty, otherwise oC, otherwise "". For
     * example, uC.name "New" with oC.name "Old" gives "New", and uC.time "" with oC.time "9am"
     * gives "9am". The result has no null fields, and an update can never clear a stored value to
     * empty.
     */
    private Course mergeCourses(Course uC, Course oC) {
        Course mergedCourse = new Course();
        mergedCourse.courseId = uC.courseId != null && !uC.courseId.isEmpty() ? uC.courseId : oC.courseId != null && !oC.courseId.isEmpty() ? oC.courseId : "";
        mergedCourse.name = uC.name != null && !uC.name.isEmpty() ? uC.name : oC.name != null && !oC.name.isEmpty() ? oC.name : "";
        mergedCourse.speaker = uC.speaker != null && !uC.speaker.isEmpty() ? uC.speaker : oC.speaker != null && !oC.speaker.isEmpty() ? oC.speaker : "";
        mergedCourse.speakerId = uC.speakerId != null && !uC.speakerId.isEmpty() ? uC.speakerId : oC.speakerId != null && !oC.speakerId.isEmpty() ? oC.speakerId : "";
        mergedCourse.speakerImage = uC.speakerImage != null && !uC.speakerImage.isEmpty() ? uC.speakerImage : oC.speakerImage != null && !oC.speakerImage.isEmpty() ? oC.speakerImage : "";
        mergedCourse.date = uC.date != null && !uC.date.isEmpty() ? uC.date : oC.date != null && !oC.date.isEmpty() ? oC.date : "";
        mergedCourse.location = uC.location != null && !uC.location.isEmpty() ? uC.location : oC.location != null && !oC.location.isEmpty() ? oC.location : "";
        mergedCourse.time = uC.time != null && !uC.time.isEmpty() ? uC.time : oC.time != null && !oC.time.isEmpty() ? oC.time : "";
        mergedCourse.startTime = uC.startTime != null && !uC.startTime.isEmpty() ? uC.startTime : oC.startTime != null && !oC.startTime.isEmpty() ? oC.startTime : "";
        mergedCourse.endTime = uC.endTime != null && !uC.endTime.isEmpty() ? uC.endTime : oC.endTime != null && !oC.endTime.isEmpty() ? oC.endTime : "";
        mergedCourse.shortDescription = uC.shortDescription != null && !uC.shortDescription.isEmpty() ? uC.shortDescription : oC.shortDescription != null && !oC.shortDescription.isEmpty() ? oC.shortDescription : "";
        return mergedCourse;
    }
}
