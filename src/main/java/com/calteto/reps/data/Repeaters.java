/*
 * Stores radio repeater records in a local SQLite table "repeaters" and keeps that table in step
 * with a remote server. The constructor reads the filter flags and a radius from SettingsDB once.
 * getAll turns those flags into SQL, and getAllRepeatersItemAdapter turns the rows into list items
 * tagged with distance and sorted. Three AsyncTasks do the network work: GetAllRepeatersFromNet
 * replaces the whole table from the server, first saving the old ids in Realm through
 * rememberOldRepIDs so that new repeaters can be collected. PushRepeaterToNet and
 * DeleteRepeaterToNet each send one row, and every task reports back through the
 * DataHandlerInterface given to setHandlerListener.
 */
package com.calteto.reps.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.calteto.reps.Logger;
import com.calteto.reps.MainActivity;
import com.calteto.reps.R;
import com.calteto.reps.RepeaterEditActivity;
import com.calteto.reps.SG;

import io.realm.Realm;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.String.valueOf;
import static java.lang.Thread.currentThread;

public class Repeaters extends AbstractDbAdapter {

	/**
	 * Comma-separated ids of the repeaters received by downloads, in server order, for example
	 * "12,15,40"; only GetAllRepeatersFromNet appends to it, and getAllRepeaterIDs returns it as
	 * is.
	 */
	private String _sListRepeaterIDs = "";
	/**
	 * Repeaters seen in a download whose id was not in the Realm OldRepIDs snapshot; it is only
	 * filled when SG.isbSkipNewRepeatersNotify() is false, so it stays empty on a first download.
	 */
	public List<RepeatersItem> newRepeatersItemList = new ArrayList<>();
	DataHandlerInterface repeatersHandler;
	Context context;
	UserDB userDB;
	SettingsDB settingsDB;
	/**
	 * Radius in kilometres from settings; 0 turns the distance filter in
	 * getAllRepeatersItemAdapter off.
	 */
	double dRadiusFilter = 0;
	/**
	 * Type and band switches copied from settings; getAll turns them into its WHERE clause.
	 */
	boolean bIsNotActive,bIsDuplex,bIsEcholink,bIsDStar,bIsDigi,bIsAPRS,bIsBeacon,bIsFusion,bIsOther,
			bIs11m,bIs10m,bIs6m,bIs2m,bIs70cm,bIs23cm,bIsOtherBand;


	/**
	 * Every filter setting is read once here, so an instance keeps the values it was built with;
	 * changed settings only take effect in a new Repeaters instance.
	 */
	public Repeaters(Context context) {
		super(context);
		this.context = context;
		userDB = new UserDB(context);
		settingsDB = new SettingsDB(context);
		dRadiusFilter = settingsDB.getRadius();
		bIsNotActive = settingsDB.getIsNotActive();
		bIsDuplex = settingsDB.getIsDuplex();
		bIsEcholink = settingsDB.getIsEchoLink();
		bIsDStar = settingsDB.getIsDStar();
		bIsDigi = settingsDB.getIsDigi();
		bIsAPRS = settingsDB.getIsAPRS();
		bIsBeacon = settingsDB.getIsBeacon();
		bIsFusion = settingsDB.getIsFusion();
		bIsOther = settingsDB.getIsOther();
		bIs11m = settingsDB.getIs11m();
		bIs10m = settingsDB.getIs10m();
		bIs6m = settingsDB.getIs6m();
		bIs2m = settingsDB.getIs2m();
		bIs70cm = settingsDB.getIs70cm();
		bIs23cm = settingsDB.getIs23cm();
		bIsOtherBand = settingsDB.getIsOtherBand();
	}

	/**
	 * The listener receives the results of all three network tasks; while it is null those results
	 * are dropped.
	 */
	public void setHandlerListener(DataHandlerInterface listener) {
		repeatersHandler = listener;
	}

	/**
	 * Called from GetAllRepeatersFromNet.onPostExecute on the UI thread, with bError true and
	 * sError starting "Error : " when the download failed.
	 */
	protected void repeatersReloadedFromNet(boolean bError, String sError) {
		if (repeatersHandler != null) {
			repeatersHandler.onHandleGetDATA(bError, sError);
		}
	}

	/**
	 * Shared completion path of both the push and the delete task, so onHandlePushDATA by itself
	 * cannot tell which of the two finished.
	 */
	protected void repeatersEndOfChanging(boolean bError, String sError) {
		if (repeatersHandler != null) {
			repeatersHandler.onHandlePushDATA(bError, sError);
		}
	}

	/**
	 * Upsert through ContentValues: it first looks the id up with getOne, then updates that row or
	 * inserts a new one. It opens and closes the database around each step, unlike insert, which
	 * expects the database to be open already.
	 */
	public void save(int id, String sDateInsert, String sSubmitter_Callsign,
                     String sSubmitter_EMail, String sRepeater_Callsign,
                     double dFreq_KHz,String sOffset_Sign,String sOffset_KHz,
                     String sLatitude, String sLongitude,
                     String sPL_Tone, String sDCS_Tone, String sEcholink_Callsign,
                     String sEcholink_Num, String sQTH, String sCountry,
                     String sLocation, String sTags, String sRange_km, String sNote,
                     String sIsActive, String sDStarChar, String sAPRSdigit,
                     String sISDuplex, String sISDStar, String sISEcholink,
                     String sISDigi, String sISAPRS, String sISBeacon, String sISFusion,
                     String sQSOCnt, String sLastdatechk) {
		int iCount;
		ContentValues editRow = new ContentValues();
		editRow.put("_id", id);
		editRow.put("DateInsert", sDateInsert);
		editRow.put("Submitter_Callsign",  sSubmitter_Callsign);
		editRow.put("Submitter_EMail",  sSubmitter_EMail);
		editRow.put("Repeater_Callsign",  sRepeater_Callsign);
		editRow.put("Freq_KHz",  dFreq_KHz);
		editRow.put("Offset_Sign",  sOffset_Sign);
		editRow.put("Offset_KHz",  sOffset_KHz);
		editRow.put("Latitude",  sLatitude);
		editRow.put("Longitude",  sLongitude);
		editRow.put("PL_Tone",  sPL_Tone);
		editRow.put("DCS_Tone",  sDCS_Tone);
		editRow.put("Echolink_Callsign",  sEcholink_Callsign);
		editRow.put("Echolink_Num",  sEcholink_Num);
		editRow.put("QTH",  sQTH);
		editRow.put("Country",  sCountry);
		editRow.put("Location",  sLocation);
		editRow.put("Tags",  sTags);
		editRow.put("Range_km",  sRange_km);
		editRow.put("Note",  sNote);
		editRow.put("isActive",  sIsActive);
		editRow.put("dstarchar",  sDStarChar);
		editRow.put("aprsdigit",  sAPRSdigit);
		editRow.put("isduplex",  sISDuplex);
		editRow.put("isdstar",  sISDStar);
		editRow.put("isecholink",  sISEcholink);
		editRow.put("isdigi",  sISDigi);
		editRow.put("isaprs",  sISAPRS);
		editRow.put("isbeacon",  sISBeacon);
		editRow.put("isfusion",  sISFusion);
		editRow.put("QSOCnt", sQSOCnt);
		editRow.put("lastdatechk", sLastdatechk);
		// Try to update repeater if exist
		open();
		// getOne needs an open database; the cursor is closed before the write, so only the row
		// count is kept.
		Cursor cur = getOne(id);
		iCount = cur.getCount();
		cur.close();
		close();
		// The update uses the condition "_id=" plus the id, so it changes every row that carries
		// this id.
		if (iCount > 0) {
			try {
				open();
				mDb.update("repeaters", editRow,
						"_id=" + id, null);
			} catch (SQLException e) {
				// Failures are reported through SG.sendException with the method name and line
				// number taken from stack frame 2, and then swallowed, so save returns normally
				// and gives the caller no signal.
				SG.sendException(context, getClass().getSimpleName(),
						currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(),
						valueOf(currentThread().getStackTrace()[2].getLineNumber()),
						true);
				e.printStackTrace();
			} finally {
				close();
			}
		} else {
			// Create repeater if not exist
			try {
				open();
				mDb.insert("repeaters", null, editRow);
			} catch (SQLException e) {
				// Insert failures are also written to the local Logger before being reported.
				Logger.WriteLog(getClass().getSimpleName() + ", "
						+ Thread.currentThread().getStackTrace()[2].getMethodName() + ". Exception:" + e.toString());
				SG.sendException(context, getClass().getSimpleName(),
						currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(),
						valueOf(currentThread().getStackTrace()[2].getLineNumber()),
						true);
				e.printStackTrace();
			} finally {
				close();
			}
		}
	}

	/**
	 * Writes one row with INSERT OR REPLACE, so a row that clashes with an existing one on a
	 * unique or primary key replaces it instead of failing. Unlike save, this neither opens nor
	 * closes mDb: the caller must hold the database open, which lets GetAllRepeatersFromNet run
	 * many inserts inside one transaction.
	 */
	public void insert(int id, String sDateInsert, String sSubmitter_Callsign,
                       String sSubmitter_EMail, String sRepeater_Callsign,
                       double dFreq_KHz, String sOffset_Sign, String sOffset_KHz,
                       String sLatitude, String sLongitude,
                       String sPL_Tone, String sDCS_Tone, String sEcholink_Callsign,
                       String sEcholink_Num, String sQTH, String sCountry,
                       String sLocation, String sTags, String sRange_km, String sNote,
                       String sIsActive, String sDStarChar, String sAPRSdigit,
                       String sISDuplex, String sISDStar, String sISEcholink,
                       String sISDigi, String sISAPRS, String sISBeacon, String sISFusion,
                       String sQSOCnt, String sLastdatechk) {
		// Insert the repeater or replace an existing one with the same id
		String sql = "Insert or Replace into repeaters"
				+ " (_id"
				+ ", `DateInsert`"
				+ ", `Submitter_Callsign`"
				+ ", `Submitter_EMail`"
				+ ", `Repeater_Callsign`"
				+ ", `Freq_KHz`"
				+ ", `Offset_Sign`"
				+ ", `Offset_KHz`"
				+ ", `Latitude`"
				+ ", `Longitude`"
				+ ", `PL_Tone`"
				+ ", `DCS_Tone`"
				+ ", `Echolink_Callsign`"
				+ ", `Echolink_Num`"
				+ ", `QTH`"
				+ ", `Country`"
				+ ", `Location`"
				+ ", `Tags`"
				+ ", `Range_km`"
				+ ", `isActive`"
				+ ", `Note`"
				+ ", `dstarchar`"
				+ ", `aprsdigit`"
				+ ", `isduplex`"
				+ ", `isdstar`"
				+ ", `isecholink`"
				+ ", `isdigi`"
				+ ", `isaprs`"
				+ ", `isbeacon`"
				+ ", `isfusion`"
				+ ", `QSOCnt`"
				+ ", `lastdatechk`"
				+ ") values " +
				"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// The statement is compiled on each call. The 32 placeholders follow the column list
		// above, where isActive comes before Note, so bindings 20 and 21 take sIsActive and then
		// sNote, the reverse of the parameter order.
		SQLiteStatement insertStatement = mDb.compileStatement(sql);
		insertStatement.bindLong(1, id);
		// SQLiteStatement.bindString throws IllegalArgumentException on null, so every string
		// argument must be non-null; the download replaces JSON "null" strings with "" before it
		// calls this.
		insertStatement.bindString(2, sDateInsert);
		insertStatement.bindString(3, sSubmitter_Callsign);
		insertStatement.bindString(4, sSubmitter_EMail);
		insertStatement.bindString(5, sRepeater_Callsign);
		// The frequency is bound as a number, which the band ranges in getAll compare with
		// BETWEEN; every other value is bound as text.
		insertStatement.bindDouble(6, dFreq_KHz);
		insertStatement.bindString(7, sOffset_Sign);
		insertStatement.bindString(8, sOffset_KHz);
		insertStatement.bindString(9, sLatitude);
		insertStatement.bindString(10, sLongitude);
		insertStatement.bindString(11, sPL_Tone);
		insertStatement.bindString(12, sDCS_Tone);
		insertStatement.bindString(13, sEcholink_Callsign);
		insertStatement.bindString(14, sEcholink_Num);
		insertStatement.bindString(15, sQTH);
		insertStatement.bindString(16, sCountry);
		insertStatement.bindString(17, sLocation);
		insertStatement.bindString(18, sTags);
		insertStatement.bindString(19, sRange_km);
		insertStatement.bindString(20, sIsActive);
		insertStatement.bindString(21, sNote);
		insertStatement.bindString(22, sDStarChar);
		insertStatement.bindString(23, sAPRSdigit);
		insertStatement.bindString(24, sISDuplex);
		insertStatement.bindString(25, sISDStar);
		insertStatement.bindString(26, sISEcholink);
		insertStatement.bindString(27, sISDigi);
		insertStatement.bindString(28, sISAPRS);
		insertStatement.bindString(29, sISBeacon);
		insertStatement.bindString(30, sISFusion);
		insertStatement.bindString(31, sQSOCnt);
		insertStatement.bindString(32, sLastdatechk);
		insertStatement.execute();
		insertStatement.close();
	}

	/**
	 * Maps a RepeatersItem onto the long save signature; the item's sOffset_Hz field goes into the
	 * Offset_KHz column.
	 */
	public void save(RepeatersItem item) {
		save(item.Id, item.sDateInsert, item.sSubmitter_Callsign,
				item.sSubmitter_EMail, item.sRepeater_Callsign,
				item.dFreq_KHz, item.sOffset_Sign, item.sOffset_Hz,
				item.sLatitude, item.sLongitude,
				item.sPL_Tone, item.sDCS_Tone, item.sEcholink_Callsign,
				item.sEcholink_Num, item.sQTH, item.sCountry,
				item.sLocation, item.sTags, item.sRange_km, item.sNote,
				item.sIsActive, item.sDStarChar, item.sAPRSdigit,
				item.sISDuplex, item.sISDStar, item.sISEcholink,
				item.sISDigi, item.sISAPRS, item.sISBeacon, item.sISFusion,
				item.sQSOCnt, item.sLastdatechk);
	}

	/**
	 * Same mapping as save(RepeatersItem) but through insert, so the database must already be
	 * open.
	 */
	public void insert(RepeatersItem item) {
		insert(item.Id, item.sDateInsert, item.sSubmitter_Callsign,
				item.sSubmitter_EMail, item.sRepeater_Callsign,
				item.dFreq_KHz, item.sOffset_Sign, item.sOffset_Hz,
				item.sLatitude, item.sLongitude,
				item.sPL_Tone, item.sDCS_Tone, item.sEcholink_Callsign,
				item.sEcholink_Num, item.sQTH, item.sCountry,
				item.sLocation, item.sTags, item.sRange_km, item.sNote,
				item.sIsActive, item.sDStarChar, item.sAPRSdigit,
				item.sISDuplex, item.sISDStar, item.sISEcholink,
				item.sISDigi, item.sISAPRS, item.sISBeacon, item.sISFusion,
				item.sQSOCnt, item.sLastdatechk);
	}

	/**
	 * Builds the list query from the filter fields and SG state and returns an open cursor; mDb
	 * must be open, and the caller closes both the cursor and the database. Clauses are joined in
	 * a fixed order: type filter, then active filter, then band filter, then the text search.
	 * Request-list mode replaces the whole query instead.
	 */
	public Cursor getAll() {
        String sWhere="";
		String[] selectionArgs = null;
		// With "other" on, the type filter excludes: each type that is switched off is ruled out
		// with AND, and rows of no listed type pass. Example: with Echolink and Fusion off this
		// gives " WHERE isecholink <> 1 AND isfusion <> 1 ".
		if (bIsOther){
			if (!bIsEcholink)
				sWhere+=sWhere.isEmpty()?" WHERE isecholink <> 1 ":"AND isecholink <> 1 ";
			if (!bIsDStar)
				sWhere+=sWhere.isEmpty()?" WHERE isdstar <> 1 ":"AND isdstar <> 1 ";
			if (!bIsAPRS)
				sWhere+=sWhere.isEmpty()?" WHERE isaprs <> 1 ":"AND isaprs <> 1 ";
			if (!bIsBeacon)
				sWhere+=sWhere.isEmpty()?" WHERE isbeacon <> 1 ":"AND isbeacon <> 1 ";
			if (!bIsFusion)
				sWhere+=sWhere.isEmpty()?" WHERE isfusion <> 1 ":"AND isfusion <> 1 ";
		} else {
			// With "other" off, the filter includes: a row passes if any of its switched-on types
			// is set. If no type is switched on, sWhere stays empty and no type filter applies at
			// all.
			if (bIsEcholink) sWhere+=sWhere.isEmpty()?" WHERE isecholink = 1  ":"OR isecholink = 1  ";
			if (bIsDStar) sWhere+=sWhere.isEmpty()?" WHERE isdstar = 1  ":"OR isdstar = 1  ";
			if (bIsAPRS) sWhere+=sWhere.isEmpty()?" WHERE isaprs = 1  ":"OR isaprs = 1  ";
			if (bIsBeacon) sWhere+=sWhere.isEmpty()?" WHERE isbeacon = 1  ":"OR isbeacon = 1  ";
			if (bIsFusion) sWhere+=sWhere.isEmpty()?" WHERE isfusion = 1  ":"OR isfusion = 1  ";
		}

		// Wraps the type clause in parentheses before anything is ANDed on, so an OR chain binds
		// first. Example: " WHERE isdstar = 1 OR isaprs = 1 " becomes " WHERE ( isdstar = 1 OR
		// isaprs = 1 ) AND isActive = 1 ".
		if (!sWhere.isEmpty()) sWhere=sWhere.replace(" WHERE "," WHERE (")+") ";
		// Unless inactive repeaters are wanted, only rows with isActive = 1 are kept, ANDed onto
		// whatever came before.
		if (!bIsNotActive)
			sWhere+=sWhere.isEmpty()?" WHERE isActive = 1 ":"AND isActive = 1 ";

		// The selected bands are ORed inside one group in parentheses. Example with only 2m and
		// 70cm on and no earlier clause: " WHERE (Freq_KHz BETWEEN 144000 AND 146000 OR Freq_KHz
		// BETWEEN 430000 AND 440000) ". The other-band ranges use strict comparisons, so edge
		// values such as 26960 belong only to the named band whose inclusive BETWEEN covers them.
		if (bIs11m || bIs10m || bIs6m || bIs2m || bIs70cm || bIs23cm || bIsOtherBand){
			if (sWhere.isEmpty()) sWhere+=" WHERE (";
			else sWhere+="AND (";
			if (bIs11m) sWhere+="Freq_KHz BETWEEN 26960 AND 27410 OR ";
			if (bIs10m) sWhere+="Freq_KHz BETWEEN 28000 AND 29700 OR ";
			if (bIs6m) sWhere+="Freq_KHz BETWEEN 50000 AND 54000 OR ";
			if (bIs2m) sWhere+="Freq_KHz BETWEEN 144000 AND 146000 OR ";
			if (bIs70cm) sWhere+="Freq_KHz BETWEEN 430000 AND 440000 OR ";
			if (bIs23cm) sWhere+="Freq_KHz BETWEEN 1260000 AND 1300000 OR ";
			if (bIsOtherBand) sWhere+=
					"Freq_KHz < 26960 OR " +
							"(Freq_KHz > 27410 AND Freq_KHz < 28000) OR " +
							"(Freq_KHz > 29700 AND Freq_KHz < 50000) OR " +
							"(Freq_KHz > 54000 AND Freq_KHz < 144000) OR " +
							"(Freq_KHz > 146000 AND Freq_KHz < 430000) OR " +
							"(Freq_KHz > 440000 AND Freq_KHz < 1260000) OR " +
							"Freq_KHz > 1300000 OR ";
			// drop the trailing "OR "
			sWhere=sWhere.substring(0,sWhere.length()-4);
			sWhere+=") ";
		}

        // Default query, sorted by frequency from lowest to highest.
        String sSelect = "SELECT _id, DateInsert, Submitter_Callsign, Submitter_EMail, Repeater_Callsign, Freq_KHz, "
				+ "Offset_Sign, Offset_KHz, Latitude, Longitude, PL_Tone, DCS_Tone, Echolink_Callsign, Echolink_Num, "
				+ "QTH, Country, Location, Tags,Range_km, Note, isActive, dstarchar, aprsdigit, isduplex, isdstar, "
				+ "isecholink, isdigi, isaprs, isbeacon, isfusion, QSOCnt, lastdatechk FROM repeaters" +
				sWhere +
				" ORDER BY Freq_KHz";

		// A non-empty search string adds a prefix match on callsign or frequency; for example,
		// "R7" becomes the pattern "R7%". The text is bound through "?" rather than joined into
		// the SQL. The query is then rebuilt from sWhere without the ORDER BY clause.
		if (SG.sFilteredRepeatersString!=null)
			if (SG.sFilteredRepeatersString.length()>0) {
				if (sWhere.isEmpty())
					sWhere += " WHERE (Repeater_Callsign LIKE ? OR Freq_KHz LIKE ?) ";
				else
					sWhere += "AND (Repeater_Callsign LIKE ? OR Freq_KHz LIKE ?) ";
				selectionArgs = new String[]{SG.sFilteredRepeatersString + "%", SG.sFilteredRepeatersString + "%"};
				sSelect = "SELECT _id, DateInsert, Submitter_Callsign, Submitter_EMail, Repeater_Callsign, Freq_KHz,"
						+ "Offset_Sign, Offset_KHz, Latitude, Longitude, PL_Tone, DCS_Tone, Echolink_Callsign, Echolink_Num, "
						+ "QTH, Country, Location, Tags,Range_km, Note, isActive, dstarchar, aprsdigit, isduplex, isdstar, "
						+ "isecholink, isdigi, isaprs, isbeacon, isfusion, QSOCnt, lastdatechk FROM repeaters" +
						sWhere;
			}

		// Request-list mode replaces the query built above, so every type, band, active and search
		// filter is ignored. It returns only rows submitted under the current user's callsign
		// whose id appears in a requestlist entry with isProcessed = 0.
		if (SG.bFilteringNotFixRequestList) {
			sSelect="SELECT _id, DateInsert, Submitter_Callsign, Submitter_EMail, Repeater_Callsign, Freq_KHz,"
					+ "Offset_Sign, Offset_KHz, Latitude, Longitude, PL_Tone, DCS_Tone, Echolink_Callsign, Echolink_Num, "
					+ "QTH, Country, Location, Tags,Range_km, Note, isActive, dstarchar, aprsdigit, isduplex, isdstar, "
					+ "isecholink, isdigi, isaprs, isbeacon, isfusion, QSOCnt, lastdatechk FROM repeaters"
					+" rp WHERE rp.Submitter_Callsign = ? and rp._id"
					+" in (SELECT r.repeaterid cnt FROM requestlist r WHERE isProcessed = 0)";
			selectionArgs = new String[]{String.valueOf(userDB.getCallsign())};
		}

		return mDb.rawQuery(sSelect, selectionArgs);
	}

	/**
	 * Returns the id list built during downloads; it is "" until a download has stored at least
	 * one item.
	 */
	public String getAllRepeaterIDs(){
		return _sListRepeaterIDs;
	}

	/**
	 * Selects all columns of the rows with the given _id; the database must be open, and the
	 * caller closes the cursor.
	 */
	public Cursor getOne(int id) {
		Cursor cursor = null;
		cursor = mDb.query("repeaters", null,
				"_id=" + id, null, null, null,
				null);
		return cursor;
	}

	/**
	 * Opens and closes the database itself. COUNT(*) yields a single row, so the loop makes one
	 * pass; on an SQLException the result stays 0.
	 */
	public int getCount() {
		int iCnt = 0;
		String sQuery = "SELECT COUNT(*) cnt FROM repeaters";
		Cursor curr;
		try {
			open();
			curr = mDb.rawQuery(sQuery, null);
			if (curr.getCount() > 0) {
				if (curr.moveToFirst()) {
					do {
						iCnt = curr.getInt(curr
								.getColumnIndex("cnt"));
					} while (curr.moveToNext());
				}
			}
			curr.close();
		} catch (SQLException e) {
			SG.sendException(context, getClass().getSimpleName(),
					currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(),
					valueOf(currentThread().getStackTrace()[2].getLineNumber()),
					true);
			e.printStackTrace();
		} finally {
			close();
		}
		return iCnt;
	}

	/**
	 * Opens the database, reads the matching row into a RepeatersItem and closes everything in
	 * finally. It returns null when no row matches. Once the try block is entered, the return
	 * inside finally ends the method normally even after an exception.
	 */
	public RepeatersItem getByID(int id) {
		RepeatersItem item = null;
		Cursor cur;
		open();
		cur = getOne(id);
		try {
			if (cur.getCount() > 0) {
				if (cur.moveToFirst()) {
					do {
						// Arguments follow the RepeatersItem constructor order; the final 0.0F is
						// the distance, left at 0 because no location is used here.
						item = new RepeatersItem(cur.getInt(cur.getColumnIndex("_id")),
								cur.getString(cur.getColumnIndex("DateInsert")),
								cur.getString(cur.getColumnIndex("Submitter_Callsign")),
								cur.getString(cur.getColumnIndex("Submitter_EMail")),
								cur.getString(cur.getColumnIndex("Repeater_Callsign")),
								cur.getDouble(cur.getColumnIndex("Freq_KHz")),
								cur.getString(cur.getColumnIndex("Offset_Sign")),
								cur.getString(cur.getColumnIndex("Offset_KHz")),
								cur.getString(cur.getColumnIndex("Latitude")),
								cur.getString(cur.getColumnIndex("Longitude")),
								cur.getString(cur.getColumnIndex("PL_Tone")),
								cur.getString(cur.getColumnIndex("DCS_Tone")),
								cur.getString(cur.getColumnIndex("Echolink_Callsign")),
								cur.getString(cur.getColumnIndex("Echolink_Num")),
								cur.getString(cur.getColumnIndex("QTH")),
								cur.getString(cur.getColumnIndex("Country")),
								cur.getString(cur.getColumnIndex("Location")),
								cur.getString(cur.getColumnIndex("Tags")),
								cur.getString(cur.getColumnIndex("Range_km")),
								cur.getString(cur.getColumnIndex("Note")),
								cur.getString(cur.getColumnIndex("isActive")),
								cur.getString(cur.getColumnIndex("dstarchar")),
								cur.getString(cur.getColumnIndex("aprsdigit")),
								cur.getString(cur.getColumnIndex("isduplex")),
								cur.getString(cur.getColumnIndex("isdstar")),
								cur.getString(cur.getColumnIndex("isecholink")),
								cur.getString(cur.getColumnIndex("isdigi")),
								cur.getString(cur.getColumnIndex("isaprs")),
								cur.getString(cur.getColumnIndex("isbeacon")),
								cur.getString(cur.getColumnIndex("isfusion")),
								cur.getString(cur.getColumnIndex("QSOCnt")),
								cur.getString(cur.getColumnIndex("lastdatechk")), 0.0F);
					} while (cur.moveToNext());
				}
			}
		} catch (SQLException e) {
			SG.sendException(context, getClass().getSimpleName(),
					currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(),
					valueOf(currentThread().getStackTrace()[2].getLineNumber()),
					true);
			e.printStackTrace();
		} finally {
			cur.close();
			close();
			return item;
		}
	}

	/**
	 * Deletes by _id with its own open and close.
	 */
	public void delete(int id) {
		open();
		mDb.delete("repeaters", "_id=" + id, null);
		close();
	}

	/**
	 * Before the download wipes the table, stores every current id in Realm OldRepIDs so it can
	 * tell which repeaters are new.
	 */
	public void rememberOldRepIDs() {
		// Whether a snapshot already existed sets the notification flag. An existing snapshot is
		// deleted and notifications are enabled. A first run with no snapshot, or an empty table,
		// sets the skip flag, so a whole first download is not reported as new.
		String sQuery = "SELECT _id FROM repeaters";
		Cursor curr;
		try {
			open();
			Realm realm = Realm.getInstance(context);
			curr = mDb.rawQuery(sQuery,null);
			if (curr.getCount()>0 && curr.moveToFirst()) {
				realm.beginTransaction();
				if (realm.where(OldRepIDs.class).findAll().size()>0) {
					realm.where(OldRepIDs.class).findAll().clear();
					SG.setbSkipNewRepeatersNotify(false);
				} else {
					SG.setbSkipNewRepeatersNotify(true);
				}
				// Example: a snapshot exists and the table holds ids 3 and 7; the snapshot becomes
				// "3" and "7" with the skip flag false, so a following download of 3, 7 and 9
				// reports only 9 as new.
				do {
					// Remember the id of every repeater that is about to be removed
					OldRepIDs user = realm.createObject(OldRepIDs.class);
					// Ids are stored as strings, which is why the download compares them with
					// String.valueOf(item.Id).
					user.setRepID(curr.getString(curr.getColumnIndex("_id")));
				} while (curr.moveToNext());
				realm.commitTransaction();
			} else {
				SG.setbSkipNewRepeatersNotify(true);
			}
			curr.close();
			realm.close();
		} catch (SQLException e) {
			SG.sendException(context, getClass().getSimpleName(),
					currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(),
					valueOf(currentThread().getStackTrace()[2].getLineNumber()),
					true);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
	}

	/**
	 * Starts the download on a background thread; the task casts the context to MainActivity for
	 * its progress dialog, so the context must be a MainActivity.
	 */
	public void getFromNet(Context context){
		GetAllRepeatersFromNet downloadRepeaters = new GetAllRepeatersFromNet(context);
		downloadRepeaters.execute();
	}

	/**
	 * Starts the upload of one row; the task casts the context to RepeaterEditActivity, so it must
	 * be one.
	 */
	public void pushRepeaterDataToNet(int iRepID, Context context){
		PushRepeaterToNet pushRepeaterToNet = new PushRepeaterToNet(iRepID,context);
		pushRepeaterToNet.execute();
	}

	/**
	 * Starts the server-side delete of one row, followed by the local delete; the context must be
	 * a RepeaterEditActivity.
	 */
	public void deleteRepeaterToNet(int iRepID, Context context) {
		DeleteRepeaterToNet deleteRepeaterToNet = new DeleteRepeaterToNet(iRepID,context);
		deleteRepeaterToNet.execute();
	}

	/**
	 * Posts the id of the given row to the delete script together with the user's callsign and
	 * pin, and deletes the local row when the answer is positive; the outcome goes to
	 * repeatersEndOfChanging.
	 */
	private class DeleteRepeaterToNet extends AsyncTask<String, Integer, String> {

		/**
		 * Keys read from the server's JSON answer.
		 */
		private static final String TAG_SUCCESS = "success";
		private static final String TAG_MESSAGE = "message";
		Date dtStart, dtEnd;
		private PowerManager.WakeLock mWakeLock;
		//Use this pair to identify sending result to UI
		Boolean bError = false;
		String sError = "";
		JSONParser jsonParser = new JSONParser();
		int iRepID = 0;
		/**
		 * The endpoint is built from SG.sDomain when the task object is created.
		 */
		private String url = SG.sDomain + "delete_repeater.php";

		private Context context;

		public DeleteRepeaterToNet(int irepid, Context context) {
			iRepID = irepid;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			dtStart = new Date();
			super.onPreExecute();
			// A partial wake lock keeps the CPU running while the request is in flight;
			// onPostExecute releases it.
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			mWakeLock.acquire();
			((RepeaterEditActivity) context).progressDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			JSONObject json;
			List<NameValuePair> params = new ArrayList<>();
			int i = 0;
			Cursor c;
			// The database is opened here for getOne and closed in finally; the cursor holds only
			// rows with this one id.
			Repeaters.this.open();
			c = Repeaters.this.getOne(iRepID);
			try {
				if (c != null)
					if (c.moveToFirst()) {
						do {
							// Reports (zero-based index, row count) to onProgressUpdate.
							publishProgress(i++,c.getCount());
							params.add(new BasicNameValuePair("repeaterid", c
									.getString(c.getColumnIndex("_id"))));
							// Callsign and pin are URL-encoded as UTF-8; URLEncoder.encode throws
							// on null, and the outer catch then handles it.
							params.add(new BasicNameValuePair("user", URLEncoder
									.encode(Repeaters.this.userDB.getCallsign(), "UTF-8")));
							params.add(new BasicNameValuePair("pin", URLEncoder
									.encode(Repeaters.this.userDB.getPin(), "UTF-8")));
							try {
								json = jsonParser.makeHttpRequest(url,
										"POST", params);
								// Server answers with success 0 or -1 are errors that carry the
								// server message; any other value counts as success, and only then
								// is the local row removed.
								if (json.getInt(TAG_SUCCESS) == 0) {
									bError = true;
									sError = "Error : " + json.getString(TAG_MESSAGE);
								} else if (json.getInt(TAG_SUCCESS) == -1) {
									bError = true;
									sError = "Error : " + json.getString(TAG_MESSAGE);
								} else {
									sError = json.getString(TAG_MESSAGE);
									Repeaters.this.delete(c.getInt(c.getColumnIndex("_id")));
								}
							} catch (Exception e) {
								// A network or parse failure here is passed on as an error.
								bError = true;
								sError = "Error : " + e.toString();
								e.printStackTrace();
							}
						} while (c.moveToNext());
					}
			} catch (Exception e) {
				// Failures outside the request itself, such as a cursor error, are reported but
				// leave bError false.
				SG.sendException(context, getClass().getSimpleName(),
						currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(),
						valueOf(currentThread().getStackTrace()[2].getLineNumber()),
						true);
				e.printStackTrace();
			} finally {
				// Results travel in bError and sError; the return inside finally makes the task's
				// result null.
				c.close();
				Repeaters.this.close();
				return null;
			}
		}

		/**
		 * Runs on the UI thread and switches the dialog to a determinate bar; with a zero-based
		 * index the last of 5 rows shows 4 of 5.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			((RepeaterEditActivity) context).progressDialog.setIndeterminate(false);
			((RepeaterEditActivity) context).progressDialog.setProgress(progress[0]);
			((RepeaterEditActivity) context).progressDialog.setMax(progress[1]);
		}

		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// Runs on the UI thread: releases the wake lock, resets the dialog, reports the
			// elapsed time through SG.sendTimeout and then hands bError and sError to the
			// listener.
			mWakeLock.release();
			((RepeaterEditActivity) context).progressDialog.hide();
			((RepeaterEditActivity) context).progressDialog.setMessage("");
			((RepeaterEditActivity) context).progressDialog.setMax(1);
			dtEnd = new Date();
			// Elapsed milliseconds; for example, a start at 10000 and an end at 12500 give 2500.
			long lDiff = dtEnd.getTime() - dtStart.getTime();
			SG.sendTimeout(context, getClass().getSimpleName(),
					"Time measure", lDiff, "Delete Repeater from server", "Repeaters");
			Repeaters.this.repeatersEndOfChanging(bError, sError);
		}
	}

	/**
	 * Uploads every field of one local row to the push script, along with callsign and pin; the
	 * local row is not changed, whatever the answer.
	 */
	private class PushRepeaterToNet extends AsyncTask<String, Integer, String> {

		private static final String TAG_SUCCESS = "success";
		private static final String TAG_MESSAGE = "message";
		Date dtStart, dtEnd;
		private PowerManager.WakeLock mWakeLock;
		//Use this pair to identify sending result to UI
		Boolean bError = false;
		String sError = "";
		int iRepID = 0;
		JSONParser jsonParser = new JSONParser();
		private String url = SG.sDomain + "push_repeater.php";

		private Context context;

		public PushRepeaterToNet(int irepid, Context context) {
			iRepID = irepid;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			dtStart = new Date();
			super.onPreExecute();
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			mWakeLock.acquire();
			((RepeaterEditActivity) context).progressDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			JSONObject json;
			List<NameValuePair> params = new ArrayList<>();
			int i = 0;
			Cursor c;
			Repeaters.this.open();
			c = Repeaters.this.getOne(iRepID);
			try {
				if (c != null)
					if (c.moveToFirst()) {
						do {
							publishProgress(i++,c.getCount());
							// Each value is URL-encoded as UTF-8 before it goes into the form.
							// Nullable text columns are checked first and sent with a null value
							// when empty, while isActive and the is* flags are encoded without
							// that check.
							params.add(new BasicNameValuePair("user", URLEncoder
									.encode(Repeaters.this.userDB.getCallsign(), "UTF-8")));
							params.add(new BasicNameValuePair("pin", URLEncoder
									.encode(Repeaters.this.userDB.getPin(), "UTF-8")));
							params.add(new BasicNameValuePair("repeaterid", c
									.getString(c.getColumnIndex("_id"))));
							params.add(new BasicNameValuePair("dateinsert", c
									.getString(c.getColumnIndex("DateInsert"))));
							params.add(new BasicNameValuePair("submitter_callsign", c
									.getString(c.getColumnIndex("Submitter_Callsign"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("Submitter_Callsign")),"UTF-8"):null));
							params.add(new BasicNameValuePair("submitter_email", c
									.getString(c.getColumnIndex("Submitter_EMail"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("Submitter_EMail")),"UTF-8"):null));
							params.add(new BasicNameValuePair("repeater_callsign", c
									.getString(c.getColumnIndex("Repeater_Callsign"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("Repeater_Callsign")),"UTF-8"):null));
							// The frequency is sent as Java's double text, for example 145600.0.
							params.add(new BasicNameValuePair("freq_khz", String
									.valueOf(c.getDouble(c.getColumnIndex("Freq_KHz")))));
							params.add(new BasicNameValuePair("offset_sign", c
									.getString(c.getColumnIndex("Offset_Sign"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("Offset_Sign")),"UTF-8"):null));
							params.add(new BasicNameValuePair("offset_khz", c
									.getString(c.getColumnIndex("Offset_KHz"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("Offset_KHz")),"UTF-8"):null));
							params.add(new BasicNameValuePair("latitude", c
									.getString(c.getColumnIndex("Latitude"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("Latitude")),"UTF-8"):null));
							params.add(new BasicNameValuePair("longitude", c
									.getString(c.getColumnIndex("Longitude"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("Longitude")),"UTF-8"):null));
							params.add(new BasicNameValuePair("pl_tone", c
									.getString(c.getColumnIndex("PL_Tone"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("PL_Tone")),"UTF-8"):null));
							params.add(new BasicNameValuePair("dcs_tone", c
									.getString(c.getColumnIndex("DCS_Tone"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("DCS_Tone")),"UTF-8"):null));
							params.add(new BasicNameValuePair("echolink_callsign", c
									.getString(c.getColumnIndex("Echolink_Callsign"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("Echolink_Callsign")),"UTF-8"):null));
							params.add(new BasicNameValuePair("echolink_num", c
									.getString(c.getColumnIndex("Echolink_Num"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("Echolink_Num")),"UTF-8"):null));
							params.add(new BasicNameValuePair("qth", c
									.getString(c.getColumnIndex("QTH"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("QTH")),"UTF-8"):null));
							params.add(new BasicNameValuePair("tags", c
									.getString(c.getColumnIndex("Tags"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("Tags")),"UTF-8"):null));
							params.add(new BasicNameValuePair("range_km", c
									.getString(c.getColumnIndex("Range_km"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("Range_km")),"UTF-8"):null));
							params.add(new BasicNameValuePair("note", c
									.getString(c.getColumnIndex("Note"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("Note")),"UTF-8"):null));
							params.add(new BasicNameValuePair("isactive", URLEncoder
									.encode(c.getString(c.getColumnIndex("isActive")),"UTF-8")));
							params.add(new BasicNameValuePair("dstarchar", c
									.getString(c.getColumnIndex("dstarchar"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("dstarchar")),"UTF-8"):null));
							params.add(new BasicNameValuePair("aprsdigit", c
									.getString(c.getColumnIndex("aprsdigit"))!=null?
                                    URLEncoder.encode(c.getString(c.getColumnIndex("aprsdigit")),"UTF-8"):null));
							params.add(new BasicNameValuePair("isduplex", URLEncoder
									.encode(c.getString(c.getColumnIndex("isduplex")),"UTF-8")));
							params.add(new BasicNameValuePair("isdstar", URLEncoder
									.encode(c.getString(c.getColumnIndex("isdstar")),"UTF-8")));
							params.add(new BasicNameValuePair("isecholink", URLEncoder
									.encode(c.getString(c.getColumnIndex("isecholink")),"UTF-8")));
							params.add(new BasicNameValuePair("isdigi", URLEncoder
									.encode(c.getString(c.getColumnIndex("isdigi")),"UTF-8")));
							params.add(new BasicNameValuePair("isaprs", URLEncoder
									.encode(c.getString(c.getColumnIndex("isaprs")),"UTF-8")));
							params.add(new BasicNameValuePair("isbeacon", URLEncoder
									.encode(c.getString(c.getColumnIndex("isbeacon")),"UTF-8")));
							params.add(new BasicNameValuePair("isfusion", URLEncoder
									.encode(c.getString(c.getColumnIndex("isfusion")),"UTF-8")));
							try {
								// Posting repeater data to script
								json = jsonParser.makeHttpRequest(url,
										"POST", params);
								// Same result codes as the delete task: 0 and -1 are errors, and
								// any other value is success with the server message in sError.
								if (json.getInt(TAG_SUCCESS) == 0) {
									bError = true;
									sError = "Error : "+json.getString(TAG_MESSAGE);
								} else if (json.getInt(TAG_SUCCESS) == -1) {
									bError = true;
									sError = "Error : "+json.getString(TAG_MESSAGE);
								} else {
									sError = json.getString(TAG_MESSAGE);
								}
							} catch (Exception e) {
								// Request failures set the error pair and are also reported
								// through SG.sendException.
								bError = true;
								sError = "Error : " + e.toString();
								SG.sendException(context, getClass().getSimpleName(),
										currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(),
										valueOf(currentThread().getStackTrace()[2].getLineNumber()),
										true);
								e.printStackTrace();
							}
						} while (c.moveToNext());
					}
			} catch (Exception e) {
				// Errors outside the request are logged and reported, but they do not set bError.
				Logger.WriteLog(getClass().getSimpleName() + ". " + e.getStackTrace()[0].getLineNumber() + ". Exception:"
						+ e.toString());
				SG.sendException(context, getClass().getSimpleName(),
						currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(),
						valueOf(currentThread().getStackTrace()[2].getLineNumber()),
						true);
				e.printStackTrace();
			} finally {
				c.close();
				Repeaters.this.close();
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			((RepeaterEditActivity) context).progressDialog.setIndeterminate(false);
			((RepeaterEditActivity) context).progressDialog.setProgress(progress[0]);
			((RepeaterEditActivity) context).progressDialog.setMax(progress[1]);
		}

		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// Same completion steps as the delete task, ending in repeatersEndOfChanging.
			mWakeLock.release();
			((RepeaterEditActivity) context).progressDialog.hide();
			((RepeaterEditActivity) context).progressDialog.setMessage("");
			((RepeaterEditActivity) context).progressDialog.setMax(1);
			dtEnd = new Date();
			long lDiff = dtEnd.getTime() - dtStart.getTime();
			SG.sendTimeout(context, getClass().getSimpleName(),
					"Time measure", lDiff, "Pushing Repeater to server", "Repeaters");
			Repeaters.this.repeatersEndOfChanging(bError, sError);
		}
	}

	/**
	 * Downloads all repeaters, limited to the configured countries when any are set, and replaces
	 * the local table in one transaction. Along the way it collects ids in _sListRepeaterIDs and
	 * new repeaters in newRepeatersItemList.
	 */
	private class GetAllRepeatersFromNet extends AsyncTask<String, Integer, String> {
		private static final String TAG_SUCCESS = "success";
		private static final String TAG_REPEATERS = "repeaters";
		private static final String TAG_MESSAGE = "message";

		Date dtStart, dtEnd;
		private PowerManager.WakeLock mWakeLock;
		// Use this pair to identify sending result to UI
		Boolean bError = false;
		String sError = "";
		JSONParser jParser = new JSONParser();
		JSONArray jArray = null;
		private String sUrl = SG.sDomain + "get_all_repeaters.php";

		private Context context;

		public GetAllRepeatersFromNet(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dtStart = new Date();
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			mWakeLock.acquire();
			((MainActivity) context).progressDialog
					.setMessage(context.getString(R.string.mainactivity_reloaddata_progressdialog_repeaters_getFromNet_message));
			((MainActivity) context).progressDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			JSONObject json;
			long startFillingTime = System.currentTimeMillis();
			long lTotalSQLI=0;
			Realm realm = Realm.getInstance(context);
			List<NameValuePair> params = new ArrayList<>();
			try {
				// The countries parameter is sent only when non-empty; otherwise the server gets
				// no country filter.
				if (Repeaters.this.settingsDB.getCountries().length()>0)
					params.add(new BasicNameValuePair("countries",URLEncoder.encode(Repeaters.this.settingsDB.getCountries(), "UTF-8")));
				json = jParser.makeHttpRequest(sUrl, "POST", params);
				// json success tag
				int success = json.getInt(TAG_SUCCESS);
				// success 0 or -1 is an error and success 1 carries data; any other value leaves
				// bError false and changes nothing.
				if (success == 0) {
					bError = true;
					sError = "Error : "+json.getString(TAG_MESSAGE);
				} else if (success == -1) {
					bError = true;
					sError = "Error : "+json.getString(TAG_MESSAGE);
				} else if(success == 1){

					jArray = json.getJSONArray(TAG_REPEATERS);
					// An empty array leaves the local table untouched, so a server that returns no
					// rows does not wipe local data.
					if (jArray.length() > 0) {

						// remembering the old repeater ids; the rows are deleted inside the
						// transaction below
						Repeaters.this.rememberOldRepIDs();

						try {
							// rememberOldRepIDs has just closed the database, so it is opened
							// again for the transaction.
							Repeaters.this.open();
							// One SQLite transaction for all rows keeps the bulk insert fast; it
							// only commits if the loop finishes and setTransactionSuccessful runs,
							// so a failed load rolls back to the old rows.
							Repeaters.this.mDb.beginTransaction();
							Repeaters.this.mDb.delete("repeaters", null, null);
							realm.beginTransaction();
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject c;
								// Progress runs from 0 to length-1; for 300 rows the bar ends at
								// 299 of 300.
								publishProgress(i,jArray.length());
								c = jArray.getJSONObject(i);
								RepeatersItem item;
								// Storing each json item in variable
								long startParseTime = System.currentTimeMillis();
								// org.json's getString returns the text "null" for a JSON null,
								// and each such value becomes "", which keeps bindString in insert
								// from receiving null. A missing key throws JSONException and
								// aborts the whole load.
								item = new RepeatersItem(
										c.getInt("RepID"),
										c.getString("DateInsert"),
										c.getString("Submitter_Callsign").equals("null")?"":c.getString("Submitter_Callsign"),
										c.getString("Submitter_EMail").equals("null")?"":c.getString("Submitter_EMail"),
										c.getString("Repeater_Callsign").equals("null")?"":c.getString("Repeater_Callsign"),
										c.getDouble("Freq_KHz"),
										c.getString("Offset_Sign").equals("null")?"":c.getString("Offset_Sign"),
										c.getString("Offset_KHz").equals("null")?"":c.getString("Offset_KHz"),
										c.getString("Latitude").equals("null")?"":c.getString("Latitude"),
										c.getString("Longitude").equals("null")?"":c.getString("Longitude"),
										c.getString("PL_Tone").equals("null")?"":c.getString("PL_Tone"),
										c.getString("DCS_Tone").equals("null")?"":c.getString("DCS_Tone"),
										c.getString("Echolink_Callsign").equals("null")?"":c.getString("Echolink_Callsign"),
										c.getString("Echolink_Num").equals("null")?"":c.getString("Echolink_Num"),
										c.getString("QTH").equals("null")?"":c.getString("QTH"),
										c.getString("Country").equals("null")?"":c.getString("Country"),
										c.getString("Location").equals("null")?"":c.getString("Location"),
										c.getString("Tags").equals("null")?"":c.getString("Tags"),
										c.getString("Range_km").equals("null")?"":c.getString("Range_km"),
										c.getString("Note").equals("null")?"":c.getString("Note"),
										c.getString("isActive").equals("null")?"":c.getString("isActive"),
										c.getString("dstarchar").equals("null")?"":c.getString("dstarchar"),
										c.getString("aprsdigit").equals("null")?"":c.getString("aprsdigit"),
										c.getString("isduplex").equals("null")?"":c.getString("isduplex"),
										c.getString("isdstar").equals("null")?"":c.getString("isdstar"),
										c.getString("isecholink").equals("null")?"":c.getString("isecholink"),
										c.getString("isdigi").equals("null")?"":c.getString("isdigi"),
										c.getString("isaprs").equals("null")?"":c.getString("isaprs"),
										c.getString("isbeacon").equals("null")?"":c.getString("isbeacon"),
										c.getString("isfusion").equals("null")?"":c.getString("isfusion"),
										c.getString("QSOCnt").equals("null")?"":c.getString("QSOCnt"),
										c.getString("lastdatechk").equals("null")?"":c.getString("lastdatechk"),
										0.0F);
								long elapsedParseTime = System.currentTimeMillis() - startParseTime;
								// Builds the comma list: the first id is stored alone and later
								// ones are prefixed with a comma, so 12 and then 15 give "12,15".
								if (_sListRepeaterIDs=="") {
									_sListRepeaterIDs = String.valueOf(item.Id);
								} else {
									_sListRepeaterIDs += "," + String.valueOf(item.Id);
								}
								// Saving repeater to data base
								long startSaveTime = System.currentTimeMillis();
								// insert uses the already open mDb and the running transaction; it
								// opens and closes nothing.
								Repeaters.this.insert(item);
								long elapsedSaveTime = System.currentTimeMillis() - startSaveTime;

								// This applies only when an earlier snapshot existed: an id absent
								// from OldRepIDs marks the item as new. Example: if the snapshot
								// holds "3" and "7" and the download has 3, 7 and 9, only item 9
								// is added.
								if (!SG.isbSkipNewRepeatersNotify()) {
									if (realm.where(OldRepIDs.class)
											.equalTo("RepID", String.valueOf(item.Id))
											.findAll().size() == 0) {
										Repeaters.this.newRepeatersItemList.add(item);
									}
								}
								lTotalSQLI+=elapsedSaveTime;
							}
							Repeaters.this.mDb.setTransactionSuccessful();
						} catch (Exception e) {
							e.printStackTrace();
							// Rethrowing skips setTransactionSuccessful, so endTransaction rolls
							// back the delete and every insert.
							throw new RuntimeException("insertImpacts() failed");
						} finally {
							// Both transactions are closed here on either path, and the database
							// is closed last.
							realm.commitTransaction();
							Repeaters.this.mDb.endTransaction();
							Repeaters.this.close();
						}
					}
				}
			} catch (JSONException e) {
				// A malformed top-level response ends here, with the error pair set and a report
				// sent. A failure inside the insert loop arrives in the next catch as a
				// RuntimeException instead, giving an sError of "Error :
				// java.lang.RuntimeException: insertImpacts() failed".
				bError = true;
				sError = "Error : " + e.toString();
				SG.sendException(context, getClass().getSimpleName(),
						getClass().getSimpleName() + "->" +
								currentThread().getStackTrace()[2].getMethodName() + "\n"+e.toString(),
						valueOf(currentThread().getStackTrace()[2].getLineNumber()),
						true);
			} catch (Exception e) {
				SG.sendException(context, getClass().getSimpleName(),
						getClass().getSimpleName() + "->" +
								currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(),
						valueOf(currentThread().getStackTrace()[2].getLineNumber()),
						true);
				bError = true;
				sError = "Error : " + e.toString();
			}
			// The Realm instance is closed on every path that reaches this point, after both
			// catches.
			realm.close();
			long elapsedFillingTime = System.currentTimeMillis() - startFillingTime;
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);

			((MainActivity) context).progressDialog.setIndeterminate(false);
			((MainActivity) context).progressDialog.setProgress(progress[0]);
			((MainActivity) context).progressDialog.setMax(progress[1]);
		}

		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// Releases the wake lock, resets the MainActivity dialog, reports the elapsed time and
			// passes the result to onHandleGetDATA through repeatersReloadedFromNet.
			mWakeLock.release();
			((MainActivity) context).progressDialog.hide();
			((MainActivity) context).progressDialog.setMessage("");
			((MainActivity) context).progressDialog.setMax(1);
			dtEnd = new Date();
			long lDiff = dtEnd.getTime() - dtStart.getTime();
			SG.sendTimeout(context, getClass().getSimpleName(),
					"Time measure", lDiff, "Getting Repeaters from server", "Repeaters");
			Repeaters.this.repeatersReloadedFromNet(bError, sError);
		}
	}

	/**
	 * Runs getAll with its own open and close and builds one item per row, with its distance in
	 * metres from SG.getLocation(). It drops items beyond the radius, sorts the rest and returns
	 * the adapter. On an SQLException the adapter holds the items added so far, unsorted.
	 */
	public RepeatersItemAdapter getAllRepeatersItemAdapter(Context context) {
		RepeatersItemAdapter adapter = new RepeatersItemAdapter(context);
		Cursor curr;
		open();
		curr = getAll();
		// One Location object is reused for every row; only its latitude and longitude change.
		Location locationOfRep = new Location("");
		try {
			if (curr.getCount()>0) {
				if (curr.moveToFirst()) {
					do {
						float dDistance;
						// Coordinates are read as floats from the stored columns, which keeps less
						// precision than a double.
						locationOfRep.setLatitude(curr.getFloat(curr.getColumnIndex("Latitude")));
						locationOfRep.setLongitude(curr.getFloat(curr.getColumnIndex("Longitude")));
						// When no location of the user is known, every distance is 0.
						if (SG.getLocation()!=null)
							dDistance = SG.getLocation().distanceTo(locationOfRep);
						else
							dDistance = 0;
						// A null or empty lastdatechk is replaced by a fixed string literal; every
						// other column is copied as stored.
						RepeatersItem i = new RepeatersItem(
								curr.getInt(curr.getColumnIndex("_id")),
								curr.getString(curr.getColumnIndex("DateInsert")),
								curr.getString(curr.getColumnIndex("Submitter_Callsign")),
								curr.getString(curr.getColumnIndex("Submitter_EMail")),
								curr.getString(curr.getColumnIndex("Repeater_Callsign")),
								curr.getDouble(curr.getColumnIndex("Freq_KHz")),
								curr.getString(curr.getColumnIndex("Offset_Sign")),
								curr.getString(curr.getColumnIndex("Offset_KHz")),
								curr.getString(curr.getColumnIndex("Latitude")),
								curr.getString(curr.getColumnIndex("Longitude")),
								curr.getString(curr.getColumnIndex("PL_Tone")),
								curr.getString(curr.getColumnIndex("DCS_Tone")),
								curr.getString(curr.getColumnIndex("Echolink_Callsign")),
								curr.getString(curr.getColumnIndex("Echolink_Num")),
								curr.getString(curr.getColumnIndex("QTH")),
								curr.getString(curr.getColumnIndex("Country")),
								curr.getString(curr.getColumnIndex("Location")),
								curr.getString(curr.getColumnIndex("Tags")),
								curr.getString(curr.getColumnIndex("Range_km")),
								curr.getString(curr.getColumnIndex("Note")),
								curr.getString(curr.getColumnIndex("isActive")),
								curr.getString(curr.getColumnIndex("dstarchar")),
								curr.getString(curr.getColumnIndex("aprsdigit")),
								curr.getString(curr.getColumnIndex("isduplex")),
								curr.getString(curr.getColumnIndex("isdstar")),
								curr.getString(curr.getColumnIndex("isecholink")),
								curr.getString(curr.getColumnIndex("isdigi")),
								curr.getString(curr.getColumnIndex("isaprs")),
								curr.getString(curr.getColumnIndex("isbeacon")),
								curr.getString(curr.getColumnIndex("isfusion")),
								curr.getString(curr.getColumnIndex("QSOCnt")),
								((curr.getString(curr
										.getColumnIndex("lastdatechk"))) != null
										&& !(curr.getString(curr
										.getColumnIndex("lastdatechk"))).isEmpty()) ?
										curr.getString(curr
												.getColumnIndex("lastdatechk")) : "\u0420\u045c\u0420\u00b5 \u0420\u00b1\u0421\u2039\u0420\u00bb\u0420\u0455",
								dDistance);
						// dRadiusFilter is in km and the distance in metres, hence the factor
						// 1000. Example: a radius of 50 gives a limit of 50000 m, so a repeater at
						// 42000 m is kept and one at 63000 m is dropped. A distance of 0, or a
						// radius of 0, keeps the item.
						if (i.dDistance>0 && dRadiusFilter>0) {
							if (i.dDistance <= dRadiusFilter * 1000) {
								adapter.add(i);
							}
						} else {
							adapter.add(i);
						}
					} while (curr.moveToNext());
				}
			}
			// Sorting runs after filtering and also orders the results of the text-search query,
			// which has no ORDER BY.
			adapter.sort(new Comparator<RepeatersItem>() {
				@Override
				public int compare(RepeatersItem lhs, RepeatersItem rhs) {
					// Nearest first, by RepeatersItem's own order.
					return lhs.compareTo(rhs);
				}
			});
			// Tells list views bound to the adapter that its contents changed.
			adapter.notifyDataSetChanged();
		} catch (SQLException e) {
			SG.sendException(context, getClass().getSimpleName(),
					currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(),
					valueOf(currentThread().getStackTrace()[2].getLineNumber()),
					true);
		} finally {
			// The return inside finally hands back the adapter even when the query failed.
			curr.close();
			close();
			return adapter;
		}
	}
}
