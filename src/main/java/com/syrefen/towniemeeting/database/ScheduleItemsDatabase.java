package com.syrefen.towniemeeting.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syrefen.towniemeeting.models.ScheduleItem;
import com.syrefen.towniemeeting.utils.JsonUtility;
import com.google.gson.JsonArray;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduleItemsDatabase extends SQLiteOpenHelper
{
    /**
     * This database file holds only the schedule items table; the social events and speakers
     * helpers each open their own file.
     */
    private static final String database_NAME = "schedule_db";

    // Schedule Item Table Columns names
    private static final String si_id       = "id";                                         // INDEX  0
    /**
     * itemId is the key for lookup, update and delete. The autoincrement id at index 0 is never
     * copied back into a ScheduleItem.
     */
    private static final String si_ITEM_ID  = "itemId";
    private static final String si_ITEM_NAME  = "itemName";
    private static final String si_ITEM_DATE = "itemDate";
    private static final String si_ITEM_TIME = "itemTime";
    private static final String si_ITEM_STARTIME  = "itemStartTime";
    private static final String si_ITEM_ENDTIME  = "itemEndTime";
    private static final String si_ITEM_LOCATION  = "itemLocation";                        // INDEX  7
    private static final String si_ITEM_TYPE  = "itemType";
    private static final String si_ITEM_COURSEID = "courseId";
    private static final String si_ITEM_SPEAKER = "speaker";
    private static final String si_ITEM_SPONSOR = "sponsor";
    private static final String si_ITEM_SPEAKER_IMAGE = "speakerImage";
    private static final String si_ITEM_DESCRIPTION = "itemDescription";                   // INDEX 13

    /**
     * Raising this number makes onUpgrade drop the table, so every stored schedule item is
     * discarded on the next open.
     */
    private static final int database_VERSION = 5;                                       // Schedule db version #


    // COLUMNS of table_ScheduleItems
    private static final String[] COLUMNS = {si_id, si_ITEM_ID, si_ITEM_NAME, si_ITEM_DATE, si_ITEM_TIME, si_ITEM_STARTIME, si_ITEM_ENDTIME,
            si_ITEM_LOCATION, si_ITEM_TYPE, si_ITEM_COURSEID, si_ITEM_SPEAKER, si_ITEM_SPONSOR, si_ITEM_SPEAKER_IMAGE, si_ITEM_DESCRIPTION};

    // table name
    private static final String table_ScheduleItems = "schedule_items";

    // constructor
    public ScheduleItemsDatabase(Context context)
    {
        // Nothing is created or opened here; the file and table appear on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, database_NAME, null, database_VERSION);   // create a SQLiteOpenHelper to manage the Sqlite database
    }


    // Called when the database is created for the first time. This is where the
    // creation of the schedule items table should happen.
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Column order here must match COLUMNS and the cursor indexes 1 to 13 used by the readers,
        // because getAllScheduleItems reads SELECT * by position. itemId has no UNIQUE constraint,
        // so one row per itemId is kept only by the lookup in addScheduleItem.
        String CREATE_SCHEDULE_ITEMS_TABLE = "CREATE TABLE " + table_ScheduleItems + " ( " +
                si_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                si_ITEM_ID + " TEXT, " +
                si_ITEM_NAME + " TEXT, " +
                si_ITEM_DATE + " TEXT, " +
                si_ITEM_TIME + " TEXT, " +
                si_ITEM_STARTIME + " TEXT, " +
                si_ITEM_ENDTIME + " TEXT, " +
                si_ITEM_LOCATION + " TEXT, " +
                si_ITEM_TYPE + " TEXT, " +
                si_ITEM_COURSEID + " TEXT, " +
                si_ITEM_SPEAKER + " TEXT, " +
                si_ITEM_SPONSOR + " TEXT, " +
                si_ITEM_SPEAKER_IMAGE + " TEXT, " +
                si_ITEM_DESCRIPTION + " TEXT " +
                ")";
        db.execSQL(CREATE_SCHEDULE_ITEMS_TABLE);
    }


    /**
     * Runs when the stored version is lower than database_VERSION. It keeps no rows and leaves an
     * empty table at the current schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        dropTable(db);
    }


    // Drops and recreates the schedule items table
    public void dropTable(SQLiteDatabase db)
    {
        // A null argument opens the writable database, so the table can be cleared from outside
        // the open-helper callbacks.
        if (db == null) db = getWritableDatabase();

        db.execSQL("DROP TABLE IF EXISTS " + table_ScheduleItems);
        // Recreating at once keeps later queries from failing on a missing table.
        onCreate(db);
    }

    /**
     * Add a schedule item to the Sqlite database
     *
     * @param scheduleItem The scheduleItem object to be added.
     */
    public void addScheduleItem(ScheduleItem scheduleItem)
    {
        // Insert or update keyed on itemId. The lookup runs before a writable handle is taken
        // here, because getScheduleItem closes the database it opened.
        ScheduleItem item = this.getScheduleItem(scheduleItem.itemId);

        // if schedule item not found then add to db
        if(item == null)
        {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(si_ITEM_ID, scheduleItem.itemId);
            values.put(si_ITEM_NAME, scheduleItem.itemName);
            values.put(si_ITEM_DATE, scheduleItem.itemDate);
            values.put(si_ITEM_TIME, scheduleItem.itemTime);
            values.put(si_ITEM_STARTIME, scheduleItem.itemStartTime);
            values.put(si_ITEM_ENDTIME, scheduleItem.itemEndTime);
            values.put(si_ITEM_LOCATION, scheduleItem.itemLocation);
            values.put(si_ITEM_TYPE, scheduleItem.itemType);
            values.put(si_ITEM_COURSEID, scheduleItem.courseId);
            values.put(si_ITEM_SPEAKER, scheduleItem.speaker);
            values.put(si_ITEM_SPONSOR, scheduleItem.sponsor);
            values.put(si_ITEM_SPEAKER_IMAGE, scheduleItem.speakerImage);
            values.put(si_ITEM_DESCRIPTION, scheduleItem.itemDescription);
            db.insert(table_ScheduleItems, null, values);
            db.close();
        }
        else    // else found the item then just update it
        {
            // An existing row is overwritten in every column, so null fields in the new item
            // become NULL in the row.
            updateScheduleItem(scheduleItem);
        }
    }

    /**
     * Update a schedule item to the SQLite database
     * @param scheduleItem the schedule item object to update
     */
    public void updateScheduleItem(ScheduleItem scheduleItem)
    {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues
        ContentValues values = new ContentValues();
        values.put(si_ITEM_ID, scheduleItem.itemId);
        values.put(si_ITEM_NAME, scheduleItem.itemName);
        values.put(si_ITEM_DATE, scheduleItem.itemDate);
        values.put(si_ITEM_TIME, scheduleItem.itemTime);
        values.put(si_ITEM_STARTIME, scheduleItem.itemStartTime);
        values.put(si_ITEM_ENDTIME, scheduleItem.itemEndTime);
        values.put(si_ITEM_LOCATION, scheduleItem.itemLocation);
        values.put(si_ITEM_TYPE, scheduleItem.itemType);
        values.put(si_ITEM_COURSEID, scheduleItem.courseId);
        values.put(si_ITEM_SPEAKER, scheduleItem.speaker);
        values.put(si_ITEM_SPONSOR, scheduleItem.sponsor);
        values.put(si_ITEM_SPEAKER_IMAGE, scheduleItem.speakerImage);
        values.put(si_ITEM_DESCRIPTION, scheduleItem.itemDescription);

        // 3. perform update
        String where = si_ITEM_ID + " = ?";
        // itemId must not be null, since Android rejects a null selection argument when binding.
        // Every row with this itemId is updated, not just one.
        String[] args = {scheduleItem.itemId};
        db.update(table_ScheduleItems, values, where, args);

        // 4. close
        db.close();
    }

    /**
     * Delete a schedule item in the SQlite database
     *
     * @param scheduleItem The schedule item to be deleted
     */
    public void deleteScheduleItem(ScheduleItem scheduleItem)
    {
        // get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // delete the item
        db.delete( table_ScheduleItems,     // table
                si_ITEM_ID + " = ?",        // column to delete
                new String[] {scheduleItem.itemId});          // id

        // close
        db.close();
    }

    /**
     * Get the schedule item info from the SQlite database.
     *
     * @param itemId The scheduleItem ID to be obtained.
     */
    public ScheduleItem getScheduleItem(String itemId)
    {
        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 2. build query
        Cursor cursor = db.query(table_ScheduleItems,           // table
                COLUMNS,                        // column names
                si_ITEM_ID + " = ?",          // selections
                new String[]{itemId},  // selection args
                null,                           // group by
                null,                           // having
                null,                           // order by
                null);                          // limit

        // 3. if we found a record then assign the fields and return the ScheduleItem object
        ScheduleItem scheduleItem = null;
        // Only the first matching row is read. Because addScheduleItem keeps one row per itemId,
        // there is no second row.
        if (cursor.moveToFirst()) {
            cursor.moveToFirst();
            scheduleItem = new ScheduleItem();
            scheduleItem.itemId = cursor.getString(1);
            scheduleItem.itemName = cursor.getString(2);
            scheduleItem.itemDate = cursor.getString(3);
            scheduleItem.itemTime = cursor.getString(4);
            scheduleItem.itemStartTime = cursor.getString(5);
            scheduleItem.itemEndTime = cursor.getString(6);
            scheduleItem.itemLocation = cursor.getString(7);
            scheduleItem.itemType = cursor.getString(8);

            scheduleItem.courseId = cursor.getString(9);
            scheduleItem.speaker = cursor.getString(10);
            scheduleItem.sponsor = cursor.getString(11);
            scheduleItem.speakerImage = cursor.getString(12);
            scheduleItem.itemDescription = cursor.getString(13);
        }
        // 4. close cursor
        cursor.close();

        // 5. close database
        db.close();

        // 6. return ScheduleItem
        return scheduleItem;
    }

    /**
     * Get the entire schedule items list
     */
    public ArrayList<ScheduleItem> getAllScheduleItems()
    {
        // An empty table yields an empty list, never null.
        ArrayList<ScheduleItem> scheduleItems = new ArrayList<>();

        // 1. build the query
        String query = "SELECT  * FROM " + table_ScheduleItems;

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // SELECT * returns columns in table order, so the indexes below follow onCreate's column
        // order, not COLUMNS.
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build a schedule item and add it to the list
        ScheduleItem scheduleItem;
        if (cursor.moveToFirst()) {
            do {
                scheduleItem = new ScheduleItem();
                scheduleItem.itemId = cursor.getString(1);
                scheduleItem.itemName = cursor.getString(2);
                scheduleItem.itemDate = cursor.getString(3);
                scheduleItem.itemTime = cursor.getString(4);
                scheduleItem.itemStartTime = cursor.getString(5);
                scheduleItem.itemEndTime = cursor.getString(6);
                scheduleItem.itemLocation = cursor.getString(7);
                scheduleItem.itemType = cursor.getString(8);
                scheduleItem.courseId = cursor.getString(9);

                scheduleItem.speaker = cursor.getString(10);
                scheduleItem.sponsor = cursor.getString(11);
                scheduleItem.speakerImage = cursor.getString(12);
                scheduleItem.itemDescription = cursor.getString(13);

                scheduleItems.add(scheduleItem);    // add ScheduleItem object to list
            } while (cursor.moveToNext());
        }
        // 4. close cursor
        cursor.close();

        // 5. close database
        db.close();

        // 6. return List<ScheduleItem>
        return scheduleItems;
    }

    /**
     * Parse the schedule items JSON array.
     *
     * @param itemsArray The JsonArray object containing the schedule items
     */
    public void parseScheduleItems(JsonArray itemsArray)
    {
        // Null or empty input stores nothing and leaves existing rows as they are. Items missing
        // from the array are never removed.
        if( itemsArray != null && itemsArray.size() > 0 )
        {
            for(int i = 0; i < itemsArray.size(); i++)  // for each schedule item
            {
                // get the field array for a schedule item
                JsonArray t = itemsArray.get(i).getAsJsonArray();

                // Each element must itself be a JSON array, because getAsJsonArray throws
                // otherwise. JSON position n is stored in table column n+1, since column 0 is the
                // row id.
                ScheduleItem item = new ScheduleItem();
                item.itemId = JsonUtility.parseString(t, 0);
                item.itemName = JsonUtility.parseHtml(t, 1);

                // Format the date
                DateFormat inputDate = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
                // Written in the MST zone with English month names, e.g. "Mar 5, 2016", as
                // ScheduleFragment reads its tab titles, whatever the device's language.
                item.itemDate = JsonUtility.parseDate(t, 2, inputDate, TimeZone.getTimeZone("MST"));

                item.itemTime = JsonUtility.parseString(t, 3);
                item.itemStartTime = JsonUtility.parseString(t, 4);
                item.itemEndTime = JsonUtility.parseString(t, 5);
                item.itemLocation = JsonUtility.parseString(t, 6);
                item.itemType = JsonUtility.parseString(t, 7);
                item.courseId = JsonUtility.parseString(t, 8);
                item.speaker = JsonUtility.parseString(t, 9);
                item.sponsor = JsonUtility.parseString(t, 10);
                item.speakerImage = JsonUtility.parseString(t, 11);
                item.itemDescription = JsonUtility.parseString(t, 12);
                // Each item costs a lookup and then an insert or update, and each step opens and
                // closes the database.
                addScheduleItem(item);
            }
        }
        else
        {
            Log.d("TownieMeeting", "Schedule Items Array is null");    // the JsonArray object passed in is null or empty
        }
    }

}
