package com.syrefen.towniemeeting.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syrefen.towniemeeting.models.SocialEvent;
import com.syrefen.towniemeeting.utils.JsonUtility;
import com.google.gson.JsonArray;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class SocialEventsDatabase extends SQLiteOpenHelper
{
    /**
     * This database file holds only the social events table, apart from the schedule and speakers
     * files.
     */
    private static final String database_NAME = "social_events_db";

    /**
     * Raising this number makes onUpgrade drop the table, so all stored events are discarded on
     * the next open.
     */
    private static final int database_VERSION = 1;

    // Event Table Columns names
    private static final String e_id = "id";
    /**
     * eventId is the key for lookup, update and delete. The autoincrement id at index 0 is never
     * copied back into a SocialEvent.
     */
    private static final String c_EVENT_ID = "eventId";
    private static final String c_EVENT_NAME = "eventName";
    private static final String c_EVENT_DATE = "eventDate";
    private static final String c_EVENT_TIME = "eventTime";
    private static final String c_EVENT_START_TIME = "eventStartTime";
    private static final String c_EVENT_END_TIME = "eventEndTime";
    private static final String c_EVENT_LOCATION = "eventLocation";
    private static final String c_EVENT_DESCRIPTION = "eventDescription";
    private static final String c_EVENT_IMAGE = "eventImage";
    private static final String c_EVENT_SPONSOR = "eventSponsor";

    // COLUMNS of table_SocialEvents
    private static final String[] COLUMNS = {e_id, c_EVENT_ID, c_EVENT_NAME, c_EVENT_DATE, c_EVENT_TIME, c_EVENT_START_TIME, c_EVENT_END_TIME,
            c_EVENT_LOCATION,   c_EVENT_DESCRIPTION, c_EVENT_IMAGE, c_EVENT_SPONSOR};

    // table name
    private static final String table_SocialEvents = "social_events";

    // constructor
    public SocialEventsDatabase(Context context)
    {
        super(context, database_NAME, null, database_VERSION);   // create a SQLiteOpenHelper to manage the Sqlite database
    }

    // Called when the database is created for the first time. This is where the
    // creation of tables should happen.
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Column order here must match COLUMNS and the cursor indexes 1 to 10 in the readers,
        // because getAllSocialEvents reads SELECT * by position. eventId has no UNIQUE constraint,
        // so one row per eventId is kept only by addSocialEvent's lookup.
        String CREATE_EVENTS_TABLE = "CREATE TABLE " + table_SocialEvents + " ( " +
                e_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                c_EVENT_ID + " TEXT, " +
                c_EVENT_NAME + " TEXT, " +
                c_EVENT_DATE + " TEXT, " +
                c_EVENT_TIME + " TEXT, " +
                c_EVENT_START_TIME + " TEXT, " +
                c_EVENT_END_TIME + " TEXT, " +
                c_EVENT_LOCATION + " TEXT, " +
                c_EVENT_DESCRIPTION + " TEXT, " +
                c_EVENT_IMAGE + " TEXT, " +
                c_EVENT_SPONSOR + " TEXT)";
        db.execSQL(CREATE_EVENTS_TABLE);
    }

    /**
     * Runs when the stored version is lower than database_VERSION. It keeps no rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        dropTable(db);
    }

    // Drops and recreates the table_SocialEvents table
    public void dropTable(SQLiteDatabase db)
    {
        // A null argument opens the writable database, so the table can be cleared from outside
        // the open-helper callbacks.
        if (db == null) db = getWritableDatabase();

        db.execSQL("DROP TABLE IF EXISTS " + table_SocialEvents);
        onCreate(db);
    }

    /**
     * Add a Social Event to the Sqlite database
     *
     * @param socialEvent The Social Event object to be added.
     */
    public void addSocialEvent(SocialEvent socialEvent)
    {
        // Insert or update keyed on eventId. The lookup runs before the writable handle is taken,
        // because getSocialEvent closes the database it opened.
        SocialEvent c = this.getSocialEvent(socialEvent.eventId);

        // if event not found then add to db
        if(c == null)
        {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(c_EVENT_ID, socialEvent.eventId);
            values.put(c_EVENT_NAME, socialEvent.eventName);
            values.put(c_EVENT_DATE, socialEvent.eventDate);
            values.put(c_EVENT_TIME, socialEvent.eventTime);
            values.put(c_EVENT_START_TIME, socialEvent.eventStartTime);
            values.put(c_EVENT_END_TIME, socialEvent.eventEndTime);
            values.put(c_EVENT_LOCATION, socialEvent.eventLocation);
            values.put(c_EVENT_DESCRIPTION, socialEvent.eventDescription);
            values.put(c_EVENT_IMAGE, socialEvent.eventImage);
            values.put(c_EVENT_SPONSOR, socialEvent.eventSponsor);

            db.insert(table_SocialEvents, null, values);
            db.close();
        }
        else    // else found the event so just update
        {
            // An existing row is overwritten in every column, so null fields in the new event
            // become NULL in the row.
            updateSocialEvent(socialEvent);
        }
    }

    /**
     * Update a Social Event to the SQLite database
     * @param socialEvent the SocialEvent object to update
     */
    public void updateSocialEvent(SocialEvent socialEvent)
    {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues
        ContentValues values = new ContentValues();
        values.put(c_EVENT_ID, socialEvent.eventId);
        values.put(c_EVENT_NAME, socialEvent.eventName);
        values.put(c_EVENT_DATE, socialEvent.eventDate);
        values.put(c_EVENT_TIME, socialEvent.eventTime);
        values.put(c_EVENT_START_TIME, socialEvent.eventStartTime);
        values.put(c_EVENT_END_TIME, socialEvent.eventEndTime);
        values.put(c_EVENT_LOCATION, socialEvent.eventLocation);
        values.put(c_EVENT_DESCRIPTION, socialEvent.eventDescription);
        values.put(c_EVENT_IMAGE, socialEvent.eventImage);
        values.put(c_EVENT_SPONSOR, socialEvent.eventSponsor);

        // 3. perform update
        String where = c_EVENT_ID + " = ?";
        // eventId must not be null, since Android rejects a null selection argument. Every row
        // with this eventId is updated.
        String[] args = {socialEvent.eventId};
        db.update(table_SocialEvents, values, where, args);

        // 4. close
        db.close();
    }

    /**
     * Delete a Social Event in the SQlite database
     *
     * @param socialEvent The SocialEvent object to be deleted
     */
    public void deleteSocialEvent(SocialEvent socialEvent)
    {
        // get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // delete the event
        db.delete( table_SocialEvents,     // table
                c_EVENT_ID + " = ?",        // column to delete
                new String[] {socialEvent.eventId});          // id

        // close
        db.close();
    }

    /**
     * Get the social event info from the SQlite database.
     *
     * @param eventId The eventId to be obtained.
     */
    public SocialEvent getSocialEvent(String eventId)
    {
        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 2. build query
        Cursor cursor = db.query(table_SocialEvents,           // table
                COLUMNS,                        // column names
                c_EVENT_ID + " = ?",          // selections
                new String[]{eventId},  // selection args
                null,                           // group by
                null,                           // having
                null,                           // order by
                null);                          // limit

        // 3. if we found a record then assign the fields and return the SocialEvent object
        SocialEvent socialEvent = null;
        // Only the first matching row is read.
        if (cursor.moveToFirst()) {
            cursor.moveToFirst();
            socialEvent = new SocialEvent();
            socialEvent.eventId = cursor.getString(1);
            socialEvent.eventName = cursor.getString(2);
            socialEvent.eventDate = cursor.getString(3);
            socialEvent.eventTime = cursor.getString(4);
            socialEvent.eventStartTime = cursor.getString(5);
            socialEvent.eventEndTime = cursor.getString(6);
            socialEvent.eventLocation = cursor.getString(7);
            // In the table, description sits at index 8, right after location. In the JSON layout
            // read by parseSocialEvent it is position 9.
            socialEvent.eventDescription = cursor.getString(8);
            socialEvent.eventImage = cursor.getString(9);
            socialEvent.eventSponsor = cursor.getString(10);
        }
        // 4. close cursor
        cursor.close();

        // 5. close database
        db.close();

        // 6. return SocialEvent
        return socialEvent;
    }

    /**
     * Get the entire social events list
     */
    public ArrayList<SocialEvent> getAllSocialEvents()
    {
        // An empty table yields an empty list, never null.
        ArrayList<SocialEvent> events = new ArrayList<>();

        // 1. build the query
        String query = "SELECT  * FROM " + table_SocialEvents;

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build a social event and add it to the list
        SocialEvent socialEvent;
        if (cursor.moveToFirst()) {
            do {
                socialEvent = new SocialEvent();
                socialEvent.eventId = cursor.getString(1);
                socialEvent.eventName = cursor.getString(2);
                socialEvent.eventDate = cursor.getString(3);
                socialEvent.eventTime = cursor.getString(4);
                socialEvent.eventStartTime = cursor.getString(5);
                socialEvent.eventEndTime = cursor.getString(6);
                socialEvent.eventLocation = cursor.getString(7);
                socialEvent.eventDescription = cursor.getString(8);
                socialEvent.eventImage = cursor.getString(9);
                socialEvent.eventSponsor = cursor.getString(10);
                events.add(socialEvent);
            } while (cursor.moveToNext());
        }
        // 4. close cursor
        cursor.close();

        // 5. close database
        db.close();

        // 6. return List
        return events;
    }

    /**
     * Parse the Social Event JSON array.
     *
     * @param eventDetails The JsonArray object containing the single social event object
     */
    public SocialEvent parseSocialEvent(JsonArray eventDetails)
    {
        SocialEvent socialEvent = null;
        // Only the first element of the outer array is read, and further elements are ignored.
        // Null or empty input stores nothing and returns null.
        if( eventDetails != null && eventDetails.size() > 0 )
        {
            // get the array for single event from outer array
            JsonArray t = eventDetails.get(0).getAsJsonArray();
            socialEvent = new SocialEvent();
            // JSON positions are not in column order: 0 id, 1 name, 3 date, 4 time, 5 location, 7
            // start, 8 end, 9 description. Positions 2 and 6 are not read.
            socialEvent.eventId = JsonUtility.parseString(t, 0);
            socialEvent.eventName = JsonUtility.parseHtml(t, 1);
            socialEvent.eventDescription = JsonUtility.parseString(t, 9);

            // Format the Date in the MST time zone
            DateFormat inputDate = new SimpleDateFormat("MMM d, yyyy", Locale.US);

            // Input such as "Mar 5, 2016" is read with US month names in the MST zone.
            socialEvent.eventDate = JsonUtility.parseDate(t, 3, inputDate, TimeZone.getTimeZone("MST"));
            socialEvent.eventLocation = JsonUtility.parseString(t, 5);
            socialEvent.eventTime = JsonUtility.parseString(t, 4);
            socialEvent.eventStartTime = JsonUtility.parseString(t, 7);
            socialEvent.eventEndTime = JsonUtility.parseString(t, 8);
            // The event is stored before it is returned. The caller receives the parsed object,
            // not a row read back from the table.
            addSocialEvent(socialEvent);
        }
        else
        {
            Log.d("TownieMeeting", "SocialEvent Details Array is null");    // the JsonArray object passed in is null or empty
        }
        return socialEvent;
    }
}
