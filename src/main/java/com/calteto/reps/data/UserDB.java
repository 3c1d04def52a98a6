/*
 * Keeps one user record of callsign, pin and email, all stored as text, in its own SQLite table.
 * Each save replaces the record, and a separate getter reads each field back. Every method gets
 * the database from the helper and closes it before returning.
 */
package com.calteto.reps.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDB extends SQLiteOpenHelper {

    private static final String DB_NAME = "userdata";
    /**
     * Bumping this runs onUpgrade on the next open, which drops the table and discards the saved
     * record.
     */
    private static final int DB_VERSION = 4;
    public static final String TABLE_NAME = "users";
    public static final String CALLSIGN = "callsign";
    public static final String PIN = "pin";
    public static final String EMAIL = "email";
    /**
     * The pin is TEXT, so a value such as "0123" keeps its leading zero; with no key, the table
     * relies on save deleting first to hold one record.
     */
    private static final String CREATE_TABLE = "create table " + TABLE_NAME + " ( " + CALLSIGN + " TEXT, " + PIN + " TEXT, " + EMAIL + " TEXT)";
    private static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    public UserDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Drops and recreates without migrating, so any stored user is gone after an upgrade.
        sqLiteDatabase.execSQL(DROP_TABLE);
        onCreate(sqLiteDatabase);
    }

    public void delete() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        db.close();
    }

    public void  save(String sCallsign, String sPin, String sEmail) {
        // Removing the earlier record first means the getters, which keep the value from the last
        // row read, see only the one written here.
        delete();

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(CALLSIGN, sCallsign);
        cv.put(PIN, sPin);
        cv.put(EMAIL, sEmail);

        db.insert(TABLE_NAME, null, cv);

        db.close();
    }

    public String getCallsign() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        // Null stays the result when the table is empty, as it does in getPin and getEmail; with
        // several rows the last one read wins.
        String sCallsign = null;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    sCallsign = c.getString(c.getColumnIndex(CALLSIGN));
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return sCallsign;
    }

    public String getPin() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        String sPin = null;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    sPin = c.getString(c.getColumnIndex(PIN));
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return sPin;
    }

    public String getEmail() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        String sEmail = null;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    sEmail = c.getString(c.getColumnIndex(EMAIL));
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return sEmail;
    }
}
