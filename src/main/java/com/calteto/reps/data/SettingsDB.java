/*
 * Stores one set of preset values in a single SQLite table and reads each value back through its
 * own getter: a numeric radius, sixteen integer flags and a countries text. save wipes the table
 * before inserting, so after a save the table holds at most the row just written, and every getter
 * reads that row. Each public method gets the database from the helper, runs one query or change,
 * and closes the database before returning, so no connection or cursor is kept between calls. The
 * flag getters turn a stored 1 into true and anything else into false, and every getter falls back
 * to a fixed default when the table is empty.
 */
package com.calteto.reps.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingsDB extends SQLiteOpenHelper {

    /**
     * Name of the database file the helper opens; the presets table lives only in this database,
     * apart from the one UserDB uses.
     */
    private static final String DB_NAME = "settingsdata";
    /**
     * Raising this number makes the helper run onUpgrade on the next open of an existing database,
     * which drops and recreates the table, so any saved preset is lost at that point.
     */
    private static final int DB_VERSION = 8;
    /**
     * These public constants are both the SQL column names and the keys that save writes and the
     * getters read, so renaming one also changes the stored schema.
     */
    public static final String TABLE_NAME = "presets";
    public static final String RADIUS = "radius";
    public static final String ISNOTACTIVE = "isnotactive";
    public static final String ISDUPLEX = "isduplex";
    public static final String ISECHOLINK = "isecholink";
    public static final String ISDSTAR = "isdstar";
    public static final String ISAPRS = "isaprs";
    public static final String ISDIGI = "isdigi";
    public static final String ISBEACON = "isbeacon";
    public static final String ISFUSION = "isfusion";
    public static final String ISOTHER = "isother";
    public static final String IS11M = "is11m";
    public static final String IS10M = "is10m";
    public static final String IS6M = "is6m";
    public static final String IS2M = "is2m";
    public static final String IS70CM = "is70cm";
    public static final String IS23CM = "is23cm";
    public static final String IS13GHZ = "is13ghz";
    public static final String COUNTRIES = "countries";

    /**
     * The table declares no key, so rows cannot be told apart; the class keeps one row by having
     * save delete everything first rather than updating in place. Radius has NUMERIC affinity, the
     * flags INTEGER and countries TEXT. A column added here only reaches existing installs through
     * a DB_VERSION bump, because onCreate runs only when the database is first created.
     */
    private static final String CREATE_TABLE = "create table " + TABLE_NAME +
            " ( " +
            RADIUS + " NUMERIC, " +
            ISNOTACTIVE + " INTEGER, "  +
            ISDUPLEX + " INTEGER, "  +
            ISECHOLINK + " INTEGER, "  +
            ISDSTAR + " INTEGER, "  +
            ISAPRS + " INTEGER, "  +
            ISDIGI + " INTEGER, "  +
            ISBEACON + " INTEGER, "  +
            ISFUSION + " INTEGER, "  +
            ISOTHER + " INTEGER, "  +
            IS11M + " INTEGER, "  +
            IS10M + " INTEGER, " +
            IS6M + " INTEGER, "  +
            IS2M + " INTEGER, "  +
            IS70CM + " INTEGER, "  +
            IS23CM + " INTEGER, "  +
            IS13GHZ + " INTEGER, "  +
            COUNTRIES + " TEXT )";

    /**
     * IF EXISTS lets onUpgrade run even when the table is already absent, instead of failing on
     * the drop.
     */
    private static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Passing DB_VERSION here is what lets the helper compare it with the version stored in the
     * file on first open and choose between onCreate and onUpgrade; the null factory means the
     * default cursor type is used.
     */
    public SettingsDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Drops rather than migrates, whatever oldVersion and newVersion are: after an upgrade the
        // getters return their defaults until the next save, and recreating through onCreate keeps
        // both paths on the same schema.
        sqLiteDatabase.execSQL(DROP_TABLE);
        onCreate(sqLiteDatabase);
    }

    /**
     * Counts by querying every row and asking the cursor for its size; after a successful save
     * this is 1, and after delete or on a fresh database it is 0.
     */
    public int getCount() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        int res = c.getCount();
        c.close();
        db.close();
        return res;
    }

    /**
     * A null where clause removes every row; save calls this first, and afterwards every getter
     * returns its default.
     */
    public void delete() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        db.close();
    }

    /**
     * Flags are expected as 1 for set; the getters treat any other stored value, such as 0 or 2,
     * as not set. The radius is boxed, so callers pass a Double object.
     */
    public void  save(
            Double dRADIUS,
            int iISNOTACTIVE,
            int iISDUPLEX,
            int iISECHOLINK,
            int iISDSTAR,
            int iISAPRS,
            int iISDIGI,
            int iISBEACON,
            int iISFUSION,
            int iISOTHER,
            int iIS11M,
            int iIS10M,
            int iIS6M,
            int iIS2M,
            int iIS70CM,
            int iIS23CM,
            int iIS13GHZ,
            String countries) {

        // Clearing first is what keeps the table to one row; without it each save would add
        // another row, and the getters, which keep the value from the last row read, would depend
        // on the order rows come back in.
        delete();

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(RADIUS, dRADIUS);
        cv.put(ISNOTACTIVE, iISNOTACTIVE);
        cv.put(ISDUPLEX, iISDUPLEX);
        cv.put(ISECHOLINK, iISECHOLINK);
        cv.put(ISDSTAR, iISDSTAR);
        cv.put(ISAPRS, iISAPRS);
        cv.put(ISDIGI, iISDIGI);
        cv.put(ISBEACON, iISBEACON);
        cv.put(ISFUSION, iISFUSION);
        cv.put(ISOTHER, iISOTHER);
        // The parameters list 11m before 10m, and here 10m is put first; the values are keyed by
        // column name, so each still lands in its own column regardless of order.
        cv.put(IS10M, iIS10M);
        cv.put(IS11M, iIS11M);
        cv.put(IS6M, iIS6M);
        cv.put(IS2M, iIS2M);
        cv.put(IS70CM, iIS70CM);
        cv.put(IS23CM, iIS23CM);
        cv.put(IS13GHZ, iIS13GHZ);
        cv.put(COUNTRIES, countries);

        db.insert(TABLE_NAME, null, cv);

        db.close();
    }

    /**
     * Returns 0.0 when the table has no rows; with several rows the loop overwrites the local each
     * pass, so the last row's radius is the one returned.
     */
    public Double getRadius() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        Double dCallsign = 0.0;

        if (c != null) {
            // moveToFirst is false on an empty table, so the loop body never runs and the default
            // stays.
            if (c.moveToFirst()) {
                do {
                    dCallsign = c.getDouble(c.getColumnIndex(RADIUS));
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return dCallsign;
    }

    /**
     * The sixteen flag getters all follow this pattern: scan every row, and for each row whose
     * column is not NULL set the result to true if the value is 1 and false otherwise. A NULL
     * column keeps the result from an earlier row, or false if there is none. Example: rows
     * holding 1 then NULL give true; rows holding NULL then 0 give false.
     */
    public boolean getIsNotActive() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        boolean ret = false;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // getString gives null for an SQL NULL, so this check skips a row whose flag
                    // was never written instead of reading it as 0.
                    if (c.getString(c.getColumnIndex(ISNOTACTIVE)) != null) {
                        // Only exactly 1 counts as set; 0, 2 or -1 all give false.
                        if (c.getInt(c.getColumnIndex(ISNOTACTIVE)) == 1) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    public boolean getIsDuplex() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        boolean ret = false;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex(ISDUPLEX)) != null) {
                        if (c.getInt(c.getColumnIndex(ISDUPLEX)) == 1) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    public boolean getIsEchoLink() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        boolean ret = false;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex(ISECHOLINK)) != null) {
                        if (c.getInt(c.getColumnIndex(ISECHOLINK)) == 1) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    public boolean getIsDStar() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        boolean ret = false;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex(ISDSTAR)) != null) {
                        if (c.getInt(c.getColumnIndex(ISDSTAR)) == 1) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    public boolean getIsAPRS() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        boolean ret = false;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex(ISAPRS)) != null) {
                        if (c.getInt(c.getColumnIndex(ISAPRS)) == 1) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    public boolean getIsDigi() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        boolean ret = false;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex(ISDIGI)) != null) {
                        if (c.getInt(c.getColumnIndex(ISDIGI)) == 1) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    public boolean getIsBeacon() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        boolean ret = false;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex(ISBEACON)) != null) {
                        if (c.getInt(c.getColumnIndex(ISBEACON)) == 1) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    public boolean getIsFusion() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        boolean ret = false;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex(ISFUSION)) != null) {
                        if (c.getInt(c.getColumnIndex(ISFUSION)) == 1) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    public boolean getIsOther() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        boolean ret = false;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex(ISOTHER)) != null) {
                        if (c.getInt(c.getColumnIndex(ISOTHER)) == 1) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    /**
     * The band getters from here through getIsOtherBand use the same scan; each reads only its own
     * column.
     */
    public boolean getIs11m() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        boolean ret = false;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex(IS11M)) != null) {
                        if (c.getInt(c.getColumnIndex(IS11M)) == 1) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    public boolean getIs10m() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        boolean ret = false;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex(IS10M)) != null) {
                        if (c.getInt(c.getColumnIndex(IS10M)) == 1) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    public boolean getIs6m() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        boolean ret = false;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex(IS6M)) != null) {
                        if (c.getInt(c.getColumnIndex(IS6M)) == 1) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    public boolean getIs2m() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        boolean ret = false;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex(IS2M)) != null) {
                        if (c.getInt(c.getColumnIndex(IS2M)) == 1) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    public boolean getIs70cm() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        boolean ret = false;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex(IS70CM)) != null) {
                        if (c.getInt(c.getColumnIndex(IS70CM)) == 1) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    public boolean getIs23cm() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        boolean ret = false;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex(IS23CM)) != null) {
                        if (c.getInt(c.getColumnIndex(IS23CM)) == 1) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    /**
     * This getter reads the IS13GHZ column, the last of the band flags, with the same NULL and
     * value-1 rules as the others.
     */
    public boolean getIsOtherBand() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        boolean ret = false;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex(IS13GHZ)) != null) {
                        if (c.getInt(c.getColumnIndex(IS13GHZ)) == 1) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    /**
     * Returns the empty string when the table is empty, when the stored value is NULL, or when it
     * is the literal text "null"; otherwise it returns the stored text unchanged from the last row
     * read.
     */
    public String getCountries() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        // Starting from the empty string rather than null lets callers use the result without a
        // null check.
        String ret = "";

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getString(c.getColumnIndex(COUNTRIES)) != null) {
                        // The comparison is exact and case-sensitive, so only "null" becomes
                        // empty; "NULL" or " null" come back as stored, and "abc" comes back as
                        // "abc".
                        if (c.getString(c.getColumnIndex(COUNTRIES)).equals("null")) {
                            ret = "";
                        } else {
                            ret = c.getString(c.getColumnIndex(COUNTRIES));
                        }
                    }
                } while (c.moveToNext());
            }
        }

        c.close();
        db.close();
        return ret;
    }

    /**
     * Builds a one-line summary of the last row; each pass reassigns result with "=", so text from
     * earlier rows is discarded, and an empty table yields "No entries". The countries column is
     * not part of the summary.
     */
    @Override
    public String toString() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        String result = "No entries";

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // Each label comes from the same constant used to look up the column, so a
                    // label always matches the value printed after it.
                    result = "Presets: radius = " + c.getDouble(c.getColumnIndex(RADIUS)) + ",  ";
                    result += ISNOTACTIVE + " = " + c.getInt(c.getColumnIndex(ISNOTACTIVE)) + ",  ";
                    result += ISDUPLEX + " = " + c.getInt(c.getColumnIndex(ISDUPLEX)) + ",  ";
                    result += ISECHOLINK + " = " + c.getInt(c.getColumnIndex(ISECHOLINK)) + ",  ";
                    result += ISDSTAR + " = " + c.getInt(c.getColumnIndex(ISDSTAR)) + ",  ";
                    result += ISAPRS + " = " + c.getInt(c.getColumnIndex(ISAPRS)) + ",  ";
                    result += ISDIGI + " = " + c.getInt(c.getColumnIndex(ISDIGI)) + ",  ";
                    result += ISBEACON + " = " + c.getInt(c.getColumnIndex(ISBEACON)) + ",  ";
                    result += ISFUSION + " = " + c.getInt(c.getColumnIndex(ISFUSION)) + ",  ";
                    result += ISOTHER + " = " + c.getInt(c.getColumnIndex(ISOTHER)) + ",  ";
                    // Here 10m is listed before 11m, the reverse of the table's column order.
                    result += IS10M + " = " + c.getInt(c.getColumnIndex(IS10M)) + ",  ";
                    result += IS11M + " = " + c.getInt(c.getColumnIndex(IS11M)) + ",  ";
                    result += IS6M + " = " + c.getInt(c.getColumnIndex(IS6M)) + ",  ";
                    result += IS2M + " = " + c.getInt(c.getColumnIndex(IS2M)) + ",  ";
                    result += IS70CM + " = " + c.getInt(c.getColumnIndex(IS70CM)) + ",  ";
                    result += IS23CM + " = " + c.getInt(c.getColumnIndex(IS23CM)) + ",  ";
                    // The final flag carries no trailing separator, so the string ends with the 13
                    // GHz value.
                    result += IS13GHZ + " = " + c.getInt(c.getColumnIndex(IS13GHZ));
                } while (c.moveToNext());
            }
        }

        // The cursor is closed before the database it came from; both are released here, so the
        // returned string holds no reference to either.
        c.close();
        db.close();
        return result;
    }
}
