/*
 * Stores exhibitor categories and the links between categories and exhibitors in SQLite, in the
 * same file as the parent's exhibitors table. Parsed JSON rows go through parseExhibitorCategories
 * and parseExhibitorsToCategory into addExhibitorCategory and mapExhibitorToCategory. Each of
 * those looks for an existing row first and then inserts or updates, so each category id and each
 * category–exhibitor pair is meant to be stored once. Reads join exhibitors to
 * exhibitor_to_category and exhibitor_categories and rebuild MappedExhibitor objects from fixed
 * cursor positions. The add, update, delete and query methods each open the database and close it
 * before returning, so every call reopens the file.
 */
package com.syrefen.towniemeeting.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syrefen.towniemeeting.models.ExhibitorCategory;
import com.syrefen.towniemeeting.models.MappedExhibitor;
import com.syrefen.towniemeeting.utils.JsonUtility;
import com.google.gson.JsonArray;

import java.util.ArrayList;

/**
 * Shares the "exhibitor_db" file and version 1 with ExhibitorsDatabase, so both helpers open one
 * SQLite file. SQLiteOpenHelper runs onCreate only for a file that has no version yet, in whichever
 * helper opens it first, so each helper's onCreate creates all three tables; the join queries below
 * need the exhibitors table too.
 */
public class ExhibitorCategoriesDatabase extends ExhibitorsDatabase {

    // Categories config
    private static final String table_Categories = "exhibitor_categories";
    private static final String e_id = "id";
    private static final String e_CATEGORY_ID = "categoryId";
    private static final String e_CATEGORY_NAME = "categoryName";
    private static final String e_CATEGORY_COUNT = "categoryCount";

    /**
     * Listed in table order, so a query with C_COLUMNS and a SELECT * give the same positions: 0
     * is the autoincrement id, and 1 to 3 are categoryId, categoryName and categoryCount.
     */
    private static final String[] C_COLUMNS = {e_id, e_CATEGORY_ID, e_CATEGORY_NAME, e_CATEGORY_COUNT};

    /**
     * Package-visible with IF NOT EXISTS so the parent's onCreate and this class's onCreate can
     * both run it on the same file without failing.
     */
    static final String CREATE_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS " + table_Categories + " ( " +
            e_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            e_CATEGORY_ID + " TEXT, " +
            e_CATEGORY_NAME + " TEXT, " +
            e_CATEGORY_COUNT + " TEXT" + " )";


    // Category to exhibitor map config
    private static final String table_Category_To_Exhibitor = "exhibitor_to_category";
    /**
     * Each join-table row links one category id to one exhibitor id; the schema has no unique
     * constraint on the pair, so mapExhibitorToCategory checks for the pair before inserting.
     */
    private static final String m_CATEGORY_ID = "cat_id";
    private static final String m_EXHIBITOR_ID = "exhib_Id";


    static final String CREATE_CATEGORY_MAP_TABLE = "CREATE TABLE IF NOT EXISTS "
            + table_Category_To_Exhibitor + " ( " +
            e_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            m_CATEGORY_ID + " TEXT, " +
            m_EXHIBITOR_ID + " TEXT " +
            " )";

    private static final int c_database_VERSION = 1;
    private static final String c_database_NAME = "exhibitor_db";
    private static final String c_EXHIBITOR_ID = "ex_Id";


    /**
     * The parent constructor fixes the file name and version, so this helper opens exhibitor_db at
     * version 1.
     */
    public ExhibitorCategoriesDatabase(Context context) {
        super(context);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The parent already creates all three tables, so the two statements below do nothing on a
        // fresh file because of IF NOT EXISTS.
        super.onCreate(db);
        db.execSQL(CREATE_CATEGORIES_TABLE);
        db.execSQL(CREATE_CATEGORY_MAP_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // In case of database upgrade while having data in the database
        dropTable(db);
    }

    /**
     * Drops only the category and mapping tables and keeps exhibitor rows, then onCreate recreates
     * both tables empty; a null db is replaced by a writable one, which is left open here.
     */
    @Override
    public void dropTable(SQLiteDatabase db) {
        if (db == null) {
            db = this.getWritableDatabase();
        }
        db.execSQL("DROP TABLE IF EXISTS " + table_Categories);
        db.execSQL("DROP TABLE IF EXISTS " + table_Category_To_Exhibitor);
        onCreate(db);
    }

    public void addExhibitorCategory(ExhibitorCategory exhibitorCategory) {
        // Looks up by categoryId first: an unknown id is inserted and a known one has its name and
        // count overwritten, so adding category "5" twice leaves one row.
        ExhibitorCategory existing = getExhibitorCategory(exhibitorCategory.categoryId);
        if (existing == null) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(e_CATEGORY_ID, exhibitorCategory.categoryId);
            values.put(e_CATEGORY_NAME, exhibitorCategory.categoryName);
            values.put(e_CATEGORY_COUNT, exhibitorCategory.categoryCount);
            // insert
            db.insert(table_Categories, null, values);
            // Closes the database after being transmitted
            db.close();
        } else {
            updateExhibitorCategory(exhibitorCategory);
        }

    }

    public void mapExhibitorToCategory(String catId, String exhId) {
        // If it hasn't been listed as existing
        ArrayList<Object> mappedExhibitors = getExhibitorsFromCategoryIDAndExhibitorID(catId, exhId);

        if (mappedExhibitors.size() == 0) {
            SQLiteDatabase db = this.getWritableDatabase();
            Log.d("INSERTING ", "cat_id = " + catId + " and " + "exhib_Id = " + exhId);
            ContentValues values = new ContentValues();

            values.put(m_CATEGORY_ID, catId);
            // insertOrThrow throws SQLException on failure instead of returning -1, and the close
            // that follows is then skipped.
            values.put(m_EXHIBITOR_ID, exhId);

            // insert
            db.insertOrThrow(table_Category_To_Exhibitor, null, values);
            // Closes the database after being transmitted
            db.close();
        }
    }


    /**
     * Matches mapping rows on both ids at once and writes the same pair back to them.
     */
    public void updateExhibitorToCategory(String catId, String exhId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(m_CATEGORY_ID, catId);
        values.put(m_EXHIBITOR_ID, exhId);

        // update
        db.update(table_Category_To_Exhibitor, // table
                values, // column/value
                m_CATEGORY_ID + " = ? and " + m_EXHIBITOR_ID + " = ?", // selections
                new String[]{catId, exhId}); // selection args
        db.close();

    }


    /**
     * Rewrites every row whose categoryId matches; when none matches nothing changes and no row is
     * inserted, which is why addExhibitorCategory checks first.
     */
    public void updateExhibitorCategory(ExhibitorCategory exhibCat) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(e_CATEGORY_ID, exhibCat.categoryId);
        values.put(e_CATEGORY_NAME, exhibCat.categoryName);
        values.put(e_CATEGORY_COUNT, exhibCat.categoryCount);

        // update
        db.update(table_Categories, // table
                values, // column/value
                e_CATEGORY_ID + " = ?", // selections
                new String[]{exhibCat.categoryId}); // selection args
        db.close();
    }

    public void deleteExhibitorCategory(ExhibitorCategory exhibCat) {
        SQLiteDatabase db = this.getWritableDatabase();
        // delete
        db.delete(table_Categories, e_CATEGORY_ID + " = ?", new String[]{exhibCat.categoryId});
        // Also removes every mapping for this category, so the join queries stop listing its
        // exhibitors, while the exhibitor rows themselves stay.
        db.delete(table_Category_To_Exhibitor, m_CATEGORY_ID + " = ?", new String[]{exhibCat.categoryId});
        db.close();
    }

    public ExhibitorCategory getExhibitorCategory(String catID) {
        SQLiteDatabase db = this.getReadableDatabase();

        // build a query table to query using statements and parameter denoting string
        Cursor cursor = db.query(table_Categories, // a. table
                C_COLUMNS, // b. column names
                e_CATEGORY_ID + " = ?", // c. selections
                new String[]{catID}, // d. selection args
                null, // e. group by
                null, // f. having clause
                null, // g. sort by
                null); // h. limit

        // if we got results, move to first
        ExhibitorCategory eCat = null;
        // With no matching categoryId the method returns null; if several rows match, only the
        // first is read, at positions 1 to 3 per C_COLUMNS.
        if (cursor.moveToFirst()) {
            // get the first result
            cursor.moveToFirst();
            // build a new exhibitor category object
            eCat = new ExhibitorCategory();
            eCat.categoryId = cursor.getString(1);
            eCat.categoryName = cursor.getString(2);
            eCat.categoryCount = cursor.getString(3);
        }

        // close cursor and database for best practice
        cursor.close();
        db.close();
        return eCat;
    }

    public ArrayList<Object> getAllExhibitorCategories() {
        ArrayList<Object> categories = new ArrayList<>();

        // Build the query and open database
        String query = "SELECT  * FROM " + table_Categories;

        // SELECT * yields columns in CREATE order, so the same positions 1 to 3 apply; an empty
        // table gives an empty list.
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                ExhibitorCategory category = new ExhibitorCategory();
                category.categoryId = cursor.getString(1);
                category.categoryName = cursor.getString(2);
                category.categoryCount = cursor.getString(3);
                categories.add(category);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return categories;
    }

    public ArrayList<Object> getExhibitorsFromCategoryIDAndExhibitorID(String catId, String exhibId) {
        ArrayList<Object> EXsFromCat = new ArrayList<>();
        // Build the query and open database
        String query = "SELECT\n" +
                "exhibitors.* FROM exhibitors " +
                "LEFT JOIN exhibitor_to_category ON exhibitors.exhibitorId = exhibitor_to_category.exhib_Id " +
                "LEFT JOIN exhibitor_categories ON exhibitor_to_category.cat_id = exhibitor_categories.categoryId " +
                "where exhibitor_to_category.cat_id = ? AND exhibitor_to_category.exhib_Id = ?";
        Log.d("Query ", query);

        SQLiteDatabase db = this.getWritableDatabase();

        // String.valueOf turns a null id into the text "null", so a null argument is bound as that
        // string rather than as a null bind value.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(catId), String.valueOf(exhibId)});

        if (cursor.moveToFirst()) {
            do {
                MappedExhibitor exhibitor = new MappedExhibitor();
                // exhibitors.* keeps the exhibitors table order: 0 is the local id, 1 exhibitorId,
                // then name, link, logo and description, the two flags stored as 1 or 0 at 6 and
                // 7, and floor location at 8.
                exhibitor.exhibitorId = cursor.getString(1);
                exhibitor.name = cursor.getString(2);
                exhibitor.link = cursor.getString(3);
                exhibitor.logo = cursor.getString(4);
                exhibitor.exhibitorDescription = cursor.getString(5);
                exhibitor.isSponsor = cursor.getInt(6) == 1;
                exhibitor.isExhibitor = cursor.getInt(7) == 1;
                exhibitor.floorLocation = cursor.getString(8);

                EXsFromCat.add(exhibitor);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return EXsFromCat;
    }

    /**
     * Same join as the pair lookup but filtered on the category alone, giving every exhibitor
     * mapped to catId.
     */
    public ArrayList<Object> getExhibitorsFromCategoryID(String catId) {
        ArrayList<Object> EXsFromCat = new ArrayList<>();
        // Build the query and open database
        String query = "SELECT\n" +
                "exhibitors.* FROM exhibitors " +
                "LEFT JOIN exhibitor_to_category ON exhibitors.exhibitorId = exhibitor_to_category.exhib_Id " +
                "LEFT JOIN exhibitor_categories ON exhibitor_to_category.cat_id = exhibitor_categories.categoryId " +
                "where exhibitor_to_category.cat_id = ?";
        Log.d("Query ", query);

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(catId)});

        if (cursor.moveToFirst()) {
            do {
                MappedExhibitor exhibitor = new MappedExhibitor();
                exhibitor.exhibitorId = cursor.getString(1);
                exhibitor.name = cursor.getString(2);
                exhibitor.link = cursor.getString(3);
                exhibitor.logo = cursor.getString(4);
                exhibitor.exhibitorDescription = cursor.getString(5);
                exhibitor.isSponsor = cursor.getInt(6) == 1;
                exhibitor.isExhibitor = cursor.getInt(7) == 1;
                exhibitor.floorLocation = cursor.getString(8);

                EXsFromCat.add(exhibitor);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return EXsFromCat;
    }

    public ArrayList<Object> getAllCategorizedExhibitors() {
        ArrayList<Object> EXsFromCat = new ArrayList<>();
        // Build the query and open database
        String query = "SELECT\n" +
                "exhibitors.*" +
                ", exhibitor_categories.categoryName" + " FROM exhibitors " +
                "LEFT JOIN exhibitor_to_category ON exhibitors.exhibitorId = exhibitor_to_category.exhib_Id " +
                "LEFT JOIN exhibitor_categories ON exhibitor_to_category.cat_id = exhibitor_categories.categoryId";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                MappedExhibitor exhibitor = new MappedExhibitor();
                exhibitor.exhibitorId = cursor.getString(1);
                exhibitor.name = cursor.getString(2);
                exhibitor.link = cursor.getString(3);
                exhibitor.logo = cursor.getString(4);
                exhibitor.exhibitorDescription = cursor.getString(5);
                exhibitor.isSponsor = cursor.getInt(6) == 1;
                exhibitor.isExhibitor = cursor.getInt(7) == 1;
                exhibitor.floorLocation = cursor.getString(8);

                EXsFromCat.add(exhibitor);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return EXsFromCat;
    }

    // Parsing exhibitor categories list
    public void parseExhibitorCategories(JsonArray itemsArray) {


        // Null or empty input only logs; otherwise each element must itself be a JSON array, or
        // Gson's getAsJsonArray throws IllegalStateException.
        if (itemsArray != null && itemsArray.size() > 0) {

            for (int i = 0; i < itemsArray.size(); i++) {

                JsonArray t = itemsArray.get(i).getAsJsonArray();
                ExhibitorCategory newExhibitorCategory = new ExhibitorCategory();
                // Positions 0 to 2 hold id, name and count, and only the name goes through
                // parseHtml.
                newExhibitorCategory.categoryId = JsonUtility.parseString(t, 0);
                newExhibitorCategory.categoryName = JsonUtility.parseHtml(t, 1);
                newExhibitorCategory.categoryCount = JsonUtility.parseString(t, 2);
                // Adds data to database
                addExhibitorCategory(newExhibitorCategory);
            }
        } else {
            Log.d("TownieMeeting", "ExhibitorCategories Array is null");
        }
    }

    public void parseExhibitorsToCategory(ExhibitorCategory cat, JsonArray itemsArray) {


        if (itemsArray != null && itemsArray.size() > 0) {

            for (int i = 0; i < itemsArray.size(); i++) {

                // Each element is an array whose position 0 is an exhibitor id, linked to
                // cat.categoryId through the duplicate check in mapExhibitorToCategory.
                JsonArray t = itemsArray.get(i).getAsJsonArray();
                MappedExhibitor exhibitor = new MappedExhibitor();
                exhibitor.exhibitorId = JsonUtility.parseString(t, 0);
                mapExhibitorToCategory(cat.categoryId, exhibitor.exhibitorId);
            }
        } else {
            Log.d("TownieMeeting", "Exhibitor To Categories Array is null");
        }
    }
}
