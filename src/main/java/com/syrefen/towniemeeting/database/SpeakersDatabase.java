package com.syrefen.towniemeeting.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syrefen.towniemeeting.models.Speaker;
import com.syrefen.towniemeeting.utils.JsonUtility;
import com.google.gson.JsonArray;

import java.util.ArrayList;

public class SpeakersDatabase extends SQLiteOpenHelper
{
    /**
     * This database file holds only the speakers table, apart from the schedule and social events
     * files.
     */
    private static final String database_NAME = "speakers_db";
    /**
     * Raising this number makes onUpgrade drop the table, so all stored speakers are discarded.
     */
    private static final int database_VERSION = 1;

    // Speakers Table Columns names
    private static final String s_id = "id";
    /**
     * speakerId is the key for lookup, update and delete. The autoincrement id at index 0 is never
     * read back.
     */
    private static final String s_SPEAKER_ID = "speakerId";
    private static final String s_NAME = "speakerName";
    private static final String s_BIO = "speakerBio";
    private static final String s_IMAGE = "speakerImage";

    // COLUMNS of table_Speakers
    private static final String[] COLUMNS = {s_id, s_SPEAKER_ID, s_NAME, s_BIO, s_IMAGE};

    // table name
    private static final String table_Speakers = "speakers";

    // construct a new speakers database
    public SpeakersDatabase(Context context)
    {
        super(context, database_NAME, null, database_VERSION);  // create a SQLiteOpenHelper to manage the Sqlite database
    }

    // Called when the database is created for the first time. This is where the
    // creation of speakers tables should happen.
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Column order must match COLUMNS and the cursor indexes 1 to 4, because getAllSpeakers
        // reads SELECT * by position. speakerId has no UNIQUE constraint, so addSpeaker's lookup
        // keeps one row per speakerId.
        String CREATE_SPEAKERS_TABLE = "CREATE TABLE " + table_Speakers + " ( " +
                s_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                s_SPEAKER_ID + " TEXT, " +
                s_NAME + " TEXT, " +
                s_BIO + " TEXT, " +
                s_IMAGE + " TEXT" +
                ")";
        db.execSQL(CREATE_SPEAKERS_TABLE);  // create the speakers table
    }

    // Called when the database needs to be upgraded. The implementation should
    // use this method to drop tables, add tables, or do anything else it needs
    // to upgrade to the new schema version.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Runs when the stored version is lower than database_VERSION. It keeps no rows.
        dropTable(db);
    }

    // Drops and recreates the speakers table
    public void dropTable(SQLiteDatabase db)
    {
        // A null argument opens the writable database, so the table can be cleared from outside
        // the open-helper callbacks.
        if (db == null) db = getWritableDatabase();

        // Drop older table if it exists
        db.execSQL("DROP TABLE IF EXISTS " + table_Speakers);
        onCreate(db);
    }

    /**
     * Add a speaker to the Sqlite database
     *
     * @param speaker The speakers object to be added.
     */
    public void addSpeaker(Speaker speaker)
    {
        // Insert or update keyed on speakerId. The lookup runs first because getSpeaker closes the
        // database it opened.
        Speaker spkr = this.getSpeaker(speaker.speakerId);

        // If speaker not found then add to db
        if(spkr == null)
        {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(s_SPEAKER_ID, speaker.speakerId);
            values.put(s_NAME, speaker.name);
            values.put(s_BIO, speaker.bio);
            values.put(s_IMAGE, speaker.image);
            db.insert(table_Speakers, null, values);
            db.close();
        }
        else    // else found the speaker so just update
        {
            // An existing row is overwritten in all four columns.
            updateSpeaker(speaker);
        }
    }

    /**
     * Update a speaker to the SQLite database
     * @param speaker the speaker object to update
     */
    public void updateSpeaker(Speaker speaker)
    {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues
        ContentValues values = new ContentValues();
        values.put(s_SPEAKER_ID, speaker.speakerId);
        values.put(s_NAME, speaker.name);
        values.put(s_BIO, speaker.bio);
        values.put(s_IMAGE, speaker.image);

        // 3. perform update
        String where = s_SPEAKER_ID + " = ?";
        // speakerId must not be null, since Android rejects a null selection argument. Every row
        // with this speakerId is updated.
        String[] args = {speaker.speakerId};
        db.update(table_Speakers, values, where, args);

        // 4. close
        db.close();
    }

    /**
     * Delete a speaker in the SQlite database
     *
     * @param speaker The Speaker object to be deleted
     */
    public void deleteSpeaker(Speaker speaker)
    {
        // get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // delete the speaker
        db.delete( table_Speakers,     // table
                s_SPEAKER_ID + " = ?",        // column to delete
                new String[] {speaker.speakerId});          // id

        // close
        db.close();
    }

    /**
     * Get the speaker info from the SQlite database.
     *
     * @param speakerId The speaker ID to be obtained.
     */
    public Speaker getSpeaker(String speakerId)
    {
        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 2. build query
        Cursor cursor = db.query(table_Speakers,           // table
                COLUMNS,                        // column names
                s_SPEAKER_ID + " = ?",          // selections
                new String[]{speakerId},  // selection args
                null,                           // group by
                null,                           // having
                null,                           // order by
                null);                          // limit

        // 3. if we found a record then assign the fields and return the Speaker object
        Speaker speaker = null;
        // Only the first matching row is read.
        if (cursor.moveToFirst())
        {
            cursor.moveToFirst();
            speaker = new Speaker();
            speaker.speakerId = cursor.getString(1);
            speaker.name = cursor.getString(2);
            speaker.bio = cursor.getString(3);
            speaker.image = cursor.getString(4);
            // courses is not a table column, so every speaker read back starts with an empty list.
            speaker.courses = new ArrayList<>();
        }
        // 4. close cursor
        cursor.close();

        // 5. close database
        db.close();

        // 6. return Speaker
        return speaker;
    }

    /**
     * Get the entire speakers list
     */
    public ArrayList<Object> getAllSpeakers()
    {
        // The list holds only Speaker objects, so callers cast each element.
        ArrayList<Object> speakers = new ArrayList<>();

        // 1. build the query
        String query = "SELECT  * FROM " + table_Speakers;

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build a speakers type and add it to the list
        Speaker speaker;
        if (cursor.moveToFirst()) {
            do {
                speaker = new Speaker();

                speaker.speakerId = cursor.getString(1);
                speaker.name = cursor.getString(2);
                speaker.bio = cursor.getString(3);
                speaker.image = cursor.getString(4);
                speaker.courses = new ArrayList<>();    // start with an empty courses list
                speakers.add(speaker);  // add Speaker object to list
            } while (cursor.moveToNext());
        }
        // 4. close cursor
        cursor.close();

        // 5. close database
        db.close();

        // 6. return List<Speaker>
        return speakers;
    }


    /**
     * Parse the Speakers JSON array.
     *
     * @param speakersArray The JsonArray object containing the speakers
     */
    public void parseSpeakers(JsonArray speakersArray)
    {
        // Null or empty input stores nothing and leaves existing rows as they are.
        if( speakersArray != null && speakersArray.size() > 0 )
        {
            for(int i = 0; i < speakersArray.size(); i++)  // for each speaker
            {
                // get the field array for a speaker object
                JsonArray t = speakersArray.get(i).getAsJsonArray();

                // Each element must be a JSON array. Name and bio go through parseHtml, while id
                // and image go through parseString.
                Speaker item = new Speaker();
                item.speakerId = JsonUtility.parseString(t, 0);
                item.name = JsonUtility.parseHtml(t, 1);
                item.bio = JsonUtility.parseHtml(t, 2);
                item.image = JsonUtility.parseString(t, 3);
                // courses is never written to the table; addSpeaker stores only the four columns.
                item.courses = new ArrayList<>(); // start with an empty courses list
                addSpeaker(item);
            }
        }
        else
        {
            Log.d("TownieMeeting", "Speakers Array is null");    // the JsonArray object passed in is null or empty
        }
    }
}
