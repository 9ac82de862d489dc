/*
 * Keeps a local SQLite copy of exhibitors, filled from JSON arrays by parseExhibitors and read
 * back as Exhibitor objects. Each parsed row goes through addExhibitor, which looks it up by
 * exhibitorId and then inserts or updates, so rows added this way stay one per id. Reads build
 * objects from fixed cursor positions that depend on the column order in CREATE_EXHIBITORS_TABLE.
 * Each add, update, delete and query method opens the database and closes it before returning.
 */
package com.syrefen.towniemeeting.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syrefen.towniemeeting.models.Exhibitor;
import com.syrefen.towniemeeting.utils.JsonUtility;
import com.google.gson.JsonArray;

import java.util.ArrayList;

/**
 * Owns the "exhibitor_db" file at version 1, and ExhibitorCategoriesDatabase reuses the same name
 * and version. onCreate creates that helper's tables too, as it may open the file first.
 */
public class ExhibitorsDatabase extends SQLiteOpenHelper {


    // Exhibitor config
    public static final String table_Exhibitors = "exhibitors";
    private static final String e_id = "id";
    public static final String e_EXHIBITOR_ID = "exhibitorId";
    private static final String e_EXHIBITOR_NAME = "exhibitorName";
    private static final String e_EXHIBITOR_LINK = "exhibitorLink";
    private static final String e_EXHIBITOR_LOGO = "exhibitorLogo";
    private static final String e_EXHIBITOR_DESCRIPTION = "exhibitorDescription";
    private static final String e_EXHIBITOR_IS_SPONSOR = "exhibitorIsSponsor";
    private static final String e_EXHIBITOR_IS_EXHIBITOR = "exhibitorIsExhibitor";
    private static final String e_EXHIBITOR_FLOOR_LOCATION = "exhibitorFloorLocation";

    /**
     * In table order, so COLUMNS and SELECT * give the same positions: 0 the local autoincrement
     * id, then 1 exhibitorId through 8 floor location; reordering columns changes what every
     * reader here and in ExhibitorCategoriesDatabase reads.
     */
    private static final String[] COLUMNS = {e_id, e_EXHIBITOR_ID, e_EXHIBITOR_NAME, e_EXHIBITOR_LINK,
            e_EXHIBITOR_LOGO, e_EXHIBITOR_DESCRIPTION, e_EXHIBITOR_IS_SPONSOR, e_EXHIBITOR_IS_EXHIBITOR, e_EXHIBITOR_FLOOR_LOCATION};


    /**
     * The two flag columns are INTEGER: a boolean put into ContentValues is stored as 1 or 0, and
     * readers test for == 1.
     */
    private static final String CREATE_EXHIBITORS_TABLE = "CREATE TABLE IF NOT EXISTS " + table_Exhibitors+ " ( " +
            e_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            e_EXHIBITOR_ID + " TEXT, " +
            e_EXHIBITOR_NAME + " TEXT, " +
            e_EXHIBITOR_LINK + " TEXT, " +
            e_EXHIBITOR_LOGO + " TEXT, " +
            e_EXHIBITOR_DESCRIPTION + " TEXT, " +
            e_EXHIBITOR_IS_SPONSOR + " INTEGER, " +
            e_EXHIBITOR_IS_EXHIBITOR + " INTEGER, " +
            e_EXHIBITOR_FLOOR_LOCATION + " TEXT" + " )";

    // Configuration
    private static final int database_VERSION = 1;
    private static final String database_NAME = "exhibitor_db";


    /**
     * Raising database_VERSION makes SQLiteOpenHelper call onUpgrade on an existing file, which
     * drops and recreates tables and loses their rows.
     */
    public ExhibitorsDatabase(Context context) {
        super(context, database_NAME, null, database_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The category and mapping statements use IF NOT EXISTS, so whichever helper opens the
        // file first leaves all three tables in place.
        db.execSQL(CREATE_EXHIBITORS_TABLE);
        db.execSQL(ExhibitorCategoriesDatabase.CREATE_CATEGORIES_TABLE);
        db.execSQL(ExhibitorCategoriesDatabase.CREATE_CATEGORY_MAP_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // In case of database upgrade while having data in the database
        dropTable(db);
    }

    /**
     * Drops only exhibitors; onCreate then recreates it empty and skips the two category tables,
     * which still exist. A null db is replaced by a writable one, which is not closed here.
     */
    public void dropTable(SQLiteDatabase db) {
        if (db == null) {
            db = this.getWritableDatabase();
        }
        db.execSQL("DROP TABLE IF EXISTS " + table_Exhibitors);
        onCreate(db);
    }

    // Adding exhibitors
    public void addExhibitor(Exhibitor exhibitor) {
        // Upsert keyed by exhibitorId: null from getExhibitor means insert, anything else sends
        // the whole object to updateExhibitor, which overwrites every field.
        Exhibitor existing = getExhibitor(exhibitor.exhibitorId);
        if (existing == null) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(e_EXHIBITOR_ID, exhibitor.exhibitorId );
            values.put(e_EXHIBITOR_NAME, exhibitor.name);
            values.put(e_EXHIBITOR_LINK, exhibitor.link );
            values.put(e_EXHIBITOR_LOGO, exhibitor.logo );
            values.put(e_EXHIBITOR_DESCRIPTION, exhibitor.exhibitorDescription );
            values.put(e_EXHIBITOR_IS_SPONSOR, exhibitor.isSponsor );
            values.put(e_EXHIBITOR_IS_EXHIBITOR, exhibitor.isExhibitor );
            values.put(e_EXHIBITOR_FLOOR_LOCATION, exhibitor.floorLocation );

            // insert
            db.insert(table_Exhibitors, null, values);
            // Closes the database after being transmitted
            db.close();
        } else {
            updateExhibitor(exhibitor);
        }

    }

    // updating existing exhibitors that could be edited or updated
    public void updateExhibitor(Exhibitor exhibitor) {
        // Rewrites every row with this exhibitorId; with no match nothing is written or inserted.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(e_EXHIBITOR_ID, exhibitor.exhibitorId);
        values.put(e_EXHIBITOR_NAME, exhibitor.name);
        values.put(e_EXHIBITOR_LINK, exhibitor.link );
        values.put(e_EXHIBITOR_LOGO, exhibitor.logo );
        values.put(e_EXHIBITOR_DESCRIPTION, exhibitor.exhibitorDescription);
        values.put(e_EXHIBITOR_IS_SPONSOR, exhibitor.isSponsor);
        values.put(e_EXHIBITOR_IS_EXHIBITOR, exhibitor.isExhibitor);
        values.put(e_EXHIBITOR_FLOOR_LOCATION, exhibitor.floorLocation);
        // update
        db.update(table_Exhibitors, // table
                values, // column/value
                e_EXHIBITOR_ID+" = ?", // selections
                new String[]{exhibitor.exhibitorId});// selection args
        db.close();
    }

    // Deleting a single exhibitor
    public void deleteExhibitor(Exhibitor exhibitor) {
        // Mapping rows for this id in exhibitor_to_category stay; the category joins start from
        // exhibitors, so the removed exhibitor no longer appears in them.
        SQLiteDatabase db = this.getWritableDatabase();
        // delete
        db.delete(table_Exhibitors,e_EXHIBITOR_ID+" = ?", new String[]{exhibitor.exhibitorId});
        db.close();
    }

    // Gets a single exhibitor by ID number
    public Exhibitor getExhibitor(String exhibitorId) {
        SQLiteDatabase db = this.getReadableDatabase();

        // build a query table to query using statements and parameter denoting string
        Cursor cursor = db.query(table_Exhibitors, // a. table
                COLUMNS, // b. column names
                e_EXHIBITOR_ID + " = ?", // c. selections
                new String[]{exhibitorId}, // d. selection args
                null, // e. group by
                null, // f. having clause
                null, // g. sort by
                null); // h. limit

        // if we got results, move to first
        Exhibitor exhibitor = null;
        // Returns null when no row has this id; if several match, only the first is read.
        if (cursor.moveToFirst()) {
            // get the first result
            cursor.moveToFirst();
            // build a new exhibitor object
            exhibitor = new Exhibitor();
            exhibitor.exhibitorId = cursor.getString(1);
            exhibitor.name = cursor.getString(2);
            exhibitor.link = cursor.getString(3);
            exhibitor.logo = cursor.getString(4);
            exhibitor.exhibitorDescription = cursor.getString(5);
            exhibitor.isSponsor = cursor.getInt(6) == 1;
            exhibitor.isExhibitor = cursor.getInt(7) == 1;
            exhibitor.floorLocation= cursor.getString(8);
        }

        // close cursor and database for best practice
        cursor.close();
        db.close();
        return exhibitor;
    }

    // Gets all exhibitors in the database
    public ArrayList<Object> getAllExhibitors() {
        ArrayList<Object> exhibitors = new ArrayList<>();

        // Build the query and open database
        String query = "SELECT  * FROM " + table_Exhibitors;

        // An empty table leaves the list empty; each row becomes a new Exhibitor read at positions
        // 1 to 8.
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Exhibitor exhibitor = new Exhibitor();
                exhibitor.exhibitorId = cursor.getString( 1);
                exhibitor.name= cursor.getString( 2);
                exhibitor.link= cursor.getString( 3);
                exhibitor.logo= cursor.getString( 4);
                exhibitor.exhibitorDescription= cursor.getString( 5);
                exhibitor.isSponsor= cursor.getInt( 6) == 1;
                exhibitor.isExhibitor= cursor.getInt( 7) == 1;
                exhibitor.floorLocation= cursor.getString( 8);

                exhibitors.add(exhibitor);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return exhibitors;
    }


    // Parse in a list of total exhibitors
    public void parseExhibitors(JsonArray itemsArray) {
        // Null or empty input only logs. Each element must be a JSON array with fields at
        // positions 0 to 7 in the order assigned below, the name passing through parseHtml and the
        // flags through parseBoolean; every element costs one lookup and one write.
        if (itemsArray != null && itemsArray.size() > 0) {

            for (int i = 0; i < itemsArray.size(); i++) {
                JsonArray t = itemsArray.get(i).getAsJsonArray();

                Exhibitor exhibitor = new Exhibitor();
                exhibitor.exhibitorId = JsonUtility.parseString(t, 0);
                exhibitor.name = JsonUtility.parseHtml(t, 1);
                exhibitor.link = JsonUtility.parseString(t, 2);
                exhibitor.logo = JsonUtility.parseString(t, 3);
                exhibitor.exhibitorDescription = JsonUtility.parseString(t, 4);
                exhibitor.isSponsor = JsonUtility.parseBoolean(t, 5);
                exhibitor.isExhibitor = JsonUtility.parseBoolean(t, 6);
                exhibitor.floorLocation = JsonUtility.parseString(t, 7);

                // Adds data to database
                addExhibitor(exhibitor);
            }
        } else {
            Log.d("TownieMeeting", "Exhibitors Array is null");
        }
    }
}
