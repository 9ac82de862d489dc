package com.syrefen.towniemeeting.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrefen.towniemeeting.models.QRCode;

import java.util.ArrayList;
import java.util.Date;

/**
 * Uses its own "qr_db" file, separate from the exhibitor database.
 */
public class QRCodesDatabase extends SQLiteOpenHelper {

    // Attributes defined here
    private static final String table_QRCodes = "qr_codes";
    private static final String qr_id = "id";
    private static final String qr_CODE = "code";
    private static final String qr_TYPE = "type";
    private static final String qr_DATE = "date";
    private static final String[] COLUMNS = {qr_id, qr_CODE, qr_TYPE, qr_DATE};

    /**
     * date holds milliseconds since the epoch as INTEGER. For example, a scan 1,500 ms after the
     * epoch is stored as 1500 and read back as new Date(1500).
     */
    private static final String CREATE_QR_CODES_TABLE = "CREATE TABLE " + table_QRCodes + " ( " +
            qr_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            qr_CODE + " TEXT, " +
            qr_TYPE + " TEXT, " +
            qr_DATE + " INTEGER" + " )";


    // database final attributes
    private static final int database_VERSION = 1;
    private static final String database_NAME = "qr_db";

    public QRCodesDatabase(Context context) {
        super(context, database_NAME, null, database_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_QR_CODES_TABLE);
    }


    /**
     * Any version change drops the table and recreates it empty, discarding stored scans.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // In case of database upgrade while having data in the database
        dropTable(db);
    }

    public void dropTable(SQLiteDatabase db) {
        if (db == null) {
            db = this.getWritableDatabase();
        }
        db.execSQL("DROP TABLE IF EXISTS " + table_QRCodes);
        onCreate(db);
    }

    // adding values to the QR code database
    public void addQRCode(QRCode qrCode) {
        // There is no duplicate check, so the same code and type added twice gives two rows.
        // scanned must not be null, because getTime() is called on it.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(qr_CODE, qrCode.code);
        values.put(qr_TYPE, qrCode.type);
        values.put(qr_DATE, qrCode.scanned.getTime());

        // insert
        db.insert(table_QRCodes, null, values);

        db.close(); // Closing database connection
    }

    // get a single QR code by code and type
    public QRCode getQRCode(String code, String type) {
        // Returns null unless a row matches both code and type. With repeated scans, only the
        // first matching row is read.
        SQLiteDatabase db = this.getReadableDatabase();

        // build a query table to query using statements and parameter denoting string
        Cursor cursor = db.query(table_QRCodes, // a. table
                COLUMNS, // b. column names
                qr_CODE + " = ? and " + qr_TYPE + " = ?", // c. selections
                new String[]{code,type}, // d. selection args
                null, // e. group by
                null, // f. having clause
                null, // g. sort by
                null); // h. limit

        // if we got results, move to first
        QRCode qrCode = null;
        if (cursor.moveToFirst()) {
            // get the first result
            cursor.moveToFirst();
            // build a new QR code object
            qrCode = new QRCode();
            qrCode.code = cursor.getString(1);
            qrCode.type = cursor.getString(2);
            qrCode.scanned = new Date(cursor.getLong(3));
        }

        // close cursor
        cursor.close();
        return qrCode;
    }

    // return a List of all QR codes in the database
    public ArrayList<QRCode> getAllQRCodes() {
        // An empty table gives an empty list. Indexes 1 to 3 follow the CREATE order, with id at
        // 0.
        ArrayList<QRCode> qrCodes = new ArrayList<>();

        // Build the query and open database
        String query = "SELECT  * FROM " + table_QRCodes;

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                QRCode qrCode = new QRCode();
                qrCode.code = cursor.getString(1);
                qrCode.type = cursor.getString(2);
                qrCode.scanned = new Date(cursor.getLong(3));
                qrCodes.add(qrCode);
            } while (cursor.moveToNext());
        }

        // close cursor and return all QR codes
        cursor.close();
        return qrCodes;
    }
}
