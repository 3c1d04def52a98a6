/*
 * Base class for the app's SQLite adapters: defines the database name, the version, six table
 * names with their create and drop statements, and manages one connection. DatabaseHelper creates
 * all the tables when the file is first made. When DATABASE_VERSION rises above the stored
 * version, it drops and recreates every table, losing all rows. Subclasses call open before any
 * query and close afterwards, and use the protected mDb in between.
 */
package com.calteto.reps.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calteto.reps.Logger;

public class AbstractDbAdapter {
	/**
	 * Raising this number makes the next open run onUpgrade, which wipes all stored data.
	 */
	protected static final int DATABASE_VERSION = 33;
	protected static final String TABLE_NAME_REPEATERS = "repeaters";
	protected static final String TABLE_NAME_QSOLIST = "qsolist";
	protected static final String TABLE_NAME_REQUESTLIST = "requestlist";
	protected static final String TABLE_NAME_QSO = "qso";
	protected static final String TABLE_NAME_REQUESTS_FOR_DEL = "requests_for_del";
	protected static final String TABLE_NAME_COUNTRIES = "countries";
	protected static final String DATABASE_NAME = "reps.db";
	protected final Context mCtx;
	protected DatabaseHelper mDbHelper;
	protected SQLiteDatabase mDb;
	/**
	 * Database creation sql statement
	 */
	protected static final String CREATE_TABLE_REPEATERS =
			"CREATE TABLE IF NOT EXISTS `" + TABLE_NAME_REPEATERS + "`( _id integer primary key, `DateInsert` TEXT, `Submitter_Callsign` TEXT, `Submitter_EMail` TEXT, `Repeater_Callsign` TEXT, `Freq_KHz` NUMERIC, `Offset_Sign` TEXT, `Offset_KHz` NUMERIC, `Latitude` NUMERIC, `Longitude` NUMERIC, `PL_Tone` TEXT, `DCS_Tone` TEXT, `Echolink_Callsign` TEXT, `Echolink_Num` INTEGER, `QTH` TEXT, `Country` TEXT, `Location` TEXT,`Tags` TEXT, `Range_km` INTEGER, `isActive` INTEGER, `Note` TEXT, `dstarchar` TEXT, `aprsdigit` INTEGER, `isduplex` INTEGER, `isdstar` INTEGER, `isecholink` INTEGER, `isdigi` INTEGER, `isaprs` INTEGER, `isbeacon` INTEGER, `isfusion` INTEGER," +
					"`QSOCnt` INTEGER, `lastdatechk` TEXT)";
	protected static final String CREATE_TABLE_QSOLIST =
			"CREATE TABLE IF NOT EXISTS `" + TABLE_NAME_QSOLIST + "`( _id integer primary key, repeaterid INTEGER, `Callsign` TEXT, `DateInsert` TEXT, isHeard INTEGER, isTransmit INTEGER, readability INTEGER, audibility INTEGER, `Latitude` NUMERIC, `Longitude` NUMERIC, `CallsignTo` TEXT, note TEXT)";
	protected static final String CREATE_TABLE_REQUESTLIST =
			"CREATE TABLE IF NOT EXISTS `" + TABLE_NAME_REQUESTLIST + "`( _id integer primary key, repeaterid INTEGER, `Callsign` TEXT, `DateInsert` TEXT, reason TEXT, additional TEXT, contact TEXT, isProcessed INTEGER)";
	/**
	 * Same columns as qsolist, but autoincrement stops SQLite from reusing the ids of deleted
	 * rows; qsolist and requestlist use plain integer keys, which can reuse the largest id after
	 * that row is deleted.
	 */
	protected static final String CREATE_TABLE_QSO =
			"CREATE TABLE IF NOT EXISTS `" + TABLE_NAME_QSO + "`( _id integer primary key autoincrement, repeaterid INTEGER, `Callsign` TEXT, `DateInsert` TEXT, isHeard INTEGER, isTransmit INTEGER, readability INTEGER, audibility INTEGER, `Latitude` NUMERIC, `Longitude` NUMERIC, `CallsignTo` TEXT, note TEXT)";
	protected static final String CREATE_TABLE_REQUESTS_FOR_DEL =
			"CREATE TABLE IF NOT EXISTS `" + TABLE_NAME_REQUESTS_FOR_DEL + "`( _id integer primary key autoincrement, repeaterid INTEGER, `Callsign` TEXT, `DateInsert` TEXT, reason TEXT, additional TEXT, contact TEXT, isProcessed INTEGER)";
	/**
	 * Holds only country names, with no _id column.
	 */
	protected static final String CREATE_TABLE_COUNTRIES =
			"CREATE TABLE IF NOT EXISTS `" + TABLE_NAME_COUNTRIES + "`(`Country` TEXT)";
	protected static final String DROP_TABLE_REPEATERS = "DROP TABLE IF EXISTS " + TABLE_NAME_REPEATERS;
	protected static final String DROP_TABLE_QSOLIST = "DROP TABLE IF EXISTS " + TABLE_NAME_QSOLIST;
	protected static final String DROP_TABLE_QSO = "DROP TABLE IF EXISTS " + TABLE_NAME_QSO;
	protected static final String DROP_TABLE_REQUESTS_FOR_DEL = "DROP TABLE IF EXISTS " + TABLE_NAME_REQUESTS_FOR_DEL;
	protected static final String DROP_TABLE_REQUESTLIST = "DROP TABLE IF EXISTS " + TABLE_NAME_REQUESTLIST;
	protected static final String DROP_TABLE_COUNTRIES = "DROP TABLE IF EXISTS " + TABLE_NAME_COUNTRIES;

	/**
	 * Inner private class. Database Helper class for creating and updating
	 * database.
	 */
	protected static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * On Create, create all the necessary tables
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs once, on the first getWritableDatabase call when the database file does not yet
			// exist.
			db.execSQL(CREATE_TABLE_REPEATERS);
			db.execSQL(CREATE_TABLE_QSO);
			db.execSQL(CREATE_TABLE_REQUESTS_FOR_DEL);
			db.execSQL(CREATE_TABLE_QSOLIST);
			db.execSQL(CREATE_TABLE_REQUESTLIST);
			db.execSQL(CREATE_TABLE_COUNTRIES);
		}

		/**
		 * On Upgrade, drop all the tables and recreate them
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.WriteLog("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL(DROP_TABLE_REPEATERS);
			db.execSQL(DROP_TABLE_QSO);
			db.execSQL(DROP_TABLE_REQUESTS_FOR_DEL);

			db.execSQL(DROP_TABLE_QSOLIST);
			db.execSQL(DROP_TABLE_REQUESTLIST);
			db.execSQL(DROP_TABLE_COUNTRIES);

			// Recreating through onCreate leaves the schema matching a fresh install, whatever the
			// old version was.
			onCreate(db);
		}
	} //DatabaseHelper

	public AbstractDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}
	public AbstractDbAdapter open() throws SQLException {
		// A new helper is made on every call, but an mDb that is already open is kept, so a second
		// open reuses the first connection.
		mDbHelper = new DatabaseHelper(mCtx);
		if (mDb == null || (mDb != null && !mDb.isOpen()))
			mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	public void close() {
		// Needs a prior open, since mDbHelper and mDb are only assigned there; mDb is closed
		// directly when the helper's close left it open, as happens when it came from an earlier
		// helper.
		mDbHelper.close();
		if (mDb.isOpen())
			mDb.close();
	}
}
