/*
 * Keeps the local qsolist SQLite table of QSO records and refreshes it from a server. Reads come
 * back as cursors, single items or a filled list adapter, and getFromNet starts a background task
 * that posts the repeater ID list and, on success, empties and refills the table in one
 * transaction. Before refilling, rememberOldQSOIDs copies the current IDs into Realm OldQSOIDs
 * objects, and the refill checks each downloaded ID against them to collect newly seen QSOs in
 * newQSOsItemList. The cursor-returning queries and insert use mDb without opening it, so the
 * caller must open first; update, delete, getByID, getAllQSOsItemAdapter and rememberOldQSOIDs
 * open and close it themselves. Results reach the caller through the DataHandlerInterface
 * listener.
 */
package com.calteto.reps.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.calteto.reps.MainActivity;
import com.calteto.reps.R;
import com.calteto.reps.SG;

import io.realm.Realm;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QSOLists extends AbstractDbAdapter {
    Context context;
    /**
     * Current position, copied into each adapter built by getAllQSOsItemAdapter; both start at 0.
     */
    public Float fLatitude = 0.0f;
    public Float fLongitude = 0.0f;
	UserDB userDB;
	/**
	 * Repeater ID list the download posts, URL-encoded, as the repeatersid parameter; it stays
	 * empty until setAllRepeaterIDs is called.
	 */
	private String _sListRepeaterIDs = "";
    /**
     * Downloaded QSOs whose IDs were not among the remembered old IDs; each download appends to
     * this list rather than replacing it.
     */
    public List<QSOListsItem> newQSOsItemList = new ArrayList<QSOListsItem>();
    
    public QSOLists(Context context) {
		super(context);
		this.context = context;
		userDB = new UserDB(context);
	}
    
	public void setHandlerListener(DataHandlerInterface _dataHandlerInterface) {
		dataHandlerInterface = _dataHandlerInterface;
	}

	/**
	 * Listener told when a load or push ends; it may stay null, and then both event methods do
	 * nothing.
	 */
	DataHandlerInterface dataHandlerInterface;

	protected void loadFromNetEvent(boolean bError, String sError) {
		if (dataHandlerInterface != null) {
			dataHandlerInterface.onHandleGetDATA(bError, sError);
		}
	}

	protected void pushToNetEvent(boolean bError, String sError) {
		if (dataHandlerInterface != null) {
			dataHandlerInterface.onHandlePushDATA(bError, sError);
		}
	}
    
    // the SQLiteStatement approach
    // insert record
    public void insert(QSOListsItem item)
    {
        // Passes every field in the order the long overload expects; bindString rejects null, so
        // every string field must be non-null.
        insert(item.Id, item.sRepeaterid, item.sCallsign, 
        		   item.sDateInsert, item.sIsHeard, item.sIsTransmit, 
        		   item.sReadability, item.sAudibility, item.sLatitude, 
        		   item.sLongitude, item.sCallsignTo, item.sNote);
    }

    // insert record
    public void insert(int id, String sRepeaterID, String sCallsign, 
    		   String sDateInsert, String sIsHeard, String sIsTransmit, 
    		   String sReadability, String sAudibility, String sLatitude, 
    		   String sLongitude, String sCallsignTo, String sNote)
    {
        // create SQLiteStatement to prevent SQL injection attack
        String sql = "Insert or Replace into qsolist (" +
        		"_id, " +
        		"`repeaterid`, " +
        		"`Callsign`, " +
        		"`DateInsert`, " +
        		"`isHeard`, " +
        		"`isTransmit`, " +
        		"`readability`, " +
        		"`audibility`, " +
        		"`Latitude`, " +
        		"`Longitude`, " +
        		"`CallsignTo`, " +
        		"`note`" + 	") values (?,?,?,?,?,?,?,?,?,?,?,?)";
        // Uses mDb as it is, so the database must already be open. With OR REPLACE a row with the
        // same _id is overwritten rather than causing a failure, so storing the same download
        // twice leaves one row per ID.
        SQLiteStatement insertStatement = mDb.compileStatement(sql);
        insertStatement.bindLong(1, id);
        insertStatement.bindString(2, sRepeaterID);
        insertStatement.bindString(3, sCallsign);
        insertStatement.bindString(4, sDateInsert);
        insertStatement.bindString(5, sIsHeard);
        insertStatement.bindString(6, sIsTransmit);
        insertStatement.bindString(7, sReadability);
        insertStatement.bindString(8, sAudibility);
        insertStatement.bindString(9, sLatitude);
        insertStatement.bindString(10, sLongitude);
        insertStatement.bindString(11, sCallsignTo);
        insertStatement.bindString(12, sNote);
        insertStatement.execute();
        // Each call compiles a fresh statement and releases it here.
        insertStatement.close();
    }
    
    // update a QSO by its ID
    public void update(int id, String sRepeaterID, String sCallsign, 
    		   String sDateInsert, String sIsHeard, String sIsTransmit, 
    		   String sReadability, String sAudibility, String sLatitude, 
    		   String sLongitude, String sCallsignTo, String sNote)
    {
        // Every column except _id is rewritten, so callers must pass all current values, not just
        // the changed ones.
        ContentValues editRow = new ContentValues();
        editRow.put("repeaterid", sRepeaterID);
        editRow.put("Callsign", sCallsign);
        editRow.put("DateInsert", sDateInsert);
        editRow.put("isHeard", sIsHeard);
        editRow.put("isTransmit", sIsTransmit);
        editRow.put("readability", sReadability);
        editRow.put("audibility", sAudibility);
        editRow.put("Latitude", sLatitude);
        editRow.put("Longitude", sLongitude);
        editRow.put("CallsignTo", sCallsignTo);
        editRow.put("note", sNote);

        try {
			open();
			// The ID is joined into the WHERE clause; an ID with no row changes nothing and raises
			// no error.
			mDb.update("qsolist", editRow, "_id=" + id, null);
		} catch (SQLException e) {
			SG.sendException(this.context, this.getClass().getSimpleName(),
					this.getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() 
					+ "\n" + e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), false);
		} finally {
			// Runs even after a failed open or update, closing both the database and its helper.
			mDb.close();
			mDbHelper.close();
		}
    }
     
    // delete a QSO by its ID
    public void delete(int id)
    {
        // Unlike update, there is no try block: an SQLException from open or delete propagates and
        // skips both close calls.
        open();
        mDb.delete("qsolist", "_id=" + id, null);
        mDb.close();
        mDbHelper.close();
    }
    
    // remember the IDs of all QSOs as already seen; the refresh deletes the rows inside its own
    // transaction, so a failed load keeps them
    public void rememberOldQSOIDs()
    {
    	String sQuery = "SELECT _id FROM qsolist";
		Realm realm = null;
    	try {
			open();
			realm = Realm.getInstance(this.context);
			Cursor curr = mDb.rawQuery(sQuery, null);
			// An empty table leaves the Realm snapshot unchanged and turns notification off, so
			// the next refill reports nothing.
			if (curr.getCount() > 0 && curr.moveToFirst()) {
				realm.beginTransaction();
				// If Realm already holds OldQSOIDs, they are cleared and notification is turned
				// on; if it holds none, notification stays skipped. Example: the first call stores
				// IDs 1, 2 and 3 with skip on; the next call clears those, stores the current IDs
				// and turns skip off.
				if (realm.where(OldQSOIDs.class).findAll().size() > 0) {
					realm.where(OldQSOIDs.class).findAll().clear();
					SG.setbSkipNewQSOsNotify(false);
				} else {
					SG.setbSkipNewQSOsNotify(true);
				}
				OldQSOIDs user;
				// Writes one OldQSOIDs object per qsolist row, with _id stored as a string, inside
				// the same Realm transaction as the clear.
				do {
				  user = realm.createObject(OldQSOIDs.class);
				  user.setQSOID(curr.getString(curr.getColumnIndex("_id")));
				} while (curr.moveToNext());
				realm.commitTransaction();
			} else {
				SG.setbSkipNewQSOsNotify(true);
			}
			curr.close();
		} catch (SQLException e) {
			SG.sendException(this.context, this.getClass().getSimpleName(), 
					Thread.currentThread().getStackTrace()[2].getMethodName() + "\n" 
			      + e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), true);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (realm != null) realm.close();
			close();
		}
    }
    
    // return a Cursor over all QSOs
    public Cursor getAll()
    {
        // Sorted by Callsign; the database must already be open.
        return mDb.query("qsolist", new String[] {"_id",
        		"repeaterid", "Callsign", 
        		"DateInsert", "isHeard", 
        		"isTransmit", "readability", 
        		"audibility", "Latitude", 
        		"Longitude", "CallsignTo", 
        		"note"}, 
                null, null, null, null, "Callsign");
    }
    
    // return a Cursor over all QSOs of one repeater
    public Cursor getAllForRepID(int iRepID)
    {
        // Newest first by DateInsert; getAllQSOsItemAdapter keeps this order. The database must
        // already be open.
        return mDb.query("qsolist", new String[] {"_id",
        		"repeaterid", "Callsign", 
        		"DateInsert", "isHeard", 
        		"isTransmit", "readability", 
        		"audibility", "Latitude", 
        		"Longitude", "CallsignTo", 
        		"note"}, 
        		"repeaterid = " + iRepID, null, null, null, 
        				"DateInsert DESC");
    }
    
    // return the number of QSOs of one repeater
    public int getCountForRepID(int iRepID)
    {
		String sQuery = "SELECT COUNT(*) FROM qsolist WHERE repeaterid = " + String.valueOf(iRepID);
        Cursor curr = mDb.rawQuery(sQuery, null);
        // If no row comes back the count is 0 rather than an exception.
        int iCount = curr.moveToFirst() ? curr.getInt(0) : 0;
        curr.close();
    	return iCount;
    }
    
    // return a Cursor positioned at the QSO that matches the given ID
    public Cursor getOne(int id)
    {
        // A null column list selects all columns; the caller opens the database and closes the
        // cursor.
        return mDb.query("qsolist", null, "_id=" + id, null, null, null, null);
    }

    /**
     * Opens the database, reads the row for id into a new item and closes the cursor and database
     * in finally. Returns null when no row matches; if several rows matched, the loop would keep
     * only the last.
     */
    public QSOListsItem getByID(int id)
    {
    	open();
    	QSOListsItem item = null; 
    	
		Cursor curCursor = getOne(id);
		try {
			if (curCursor.getCount() > 0 && curCursor.moveToFirst()) {
				do {
					item = new QSOListsItem (
					  curCursor.getInt(curCursor.getColumnIndex("_id")), 
					  curCursor.getString(curCursor.getColumnIndex("repeaterid")), 
					  curCursor.getString(curCursor.getColumnIndex("Callsign")), 
					  curCursor.getString(curCursor.getColumnIndex("DateInsert")), 
	        		  curCursor.getString(curCursor.getColumnIndex("isHeard")), 
	        		  curCursor.getString(curCursor.getColumnIndex("isTransmit")), 
	        		  curCursor.getString(curCursor.getColumnIndex("readability")), 
	        		  curCursor.getString(curCursor.getColumnIndex("audibility")), 
	        		  curCursor.getString(curCursor.getColumnIndex("Latitude")), 
	        		  curCursor.getString(curCursor.getColumnIndex("Longitude")), 
	        		  curCursor.getString(curCursor.getColumnIndex("CallsignTo")),
	        		  curCursor.getString(curCursor.getColumnIndex("note")));
				} while (curCursor.moveToNext());
			}
		} catch (SQLException e) {
			SG.sendException(this.context, this.getClass().getSimpleName(), 
					this.getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() 
			      + "\n" + e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), false);
		} finally {
			curCursor.close();
			close();
		}
		return item;
    }

    // return an adapter filled with all QSOs of one repeater
    public QSOListsItemAdapter getAllQSOsItemAdapter(Context context, int iRepID)
    {
    	// The adapter gets the current position before it is filled, then one item per row in
    	// newest-first order; on an SQLException it is returned holding whatever rows were already
    	// added.
    	QSOListsItemAdapter qsosItemAdapter = new QSOListsItemAdapter(context);
    	qsosItemAdapter.fLongitude = this.fLongitude;
    	qsosItemAdapter.fLatitude = this.fLatitude;
    	open();
    	Cursor cursor = getAllForRepID(iRepID);
		try {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					qsosItemAdapter.add(new QSOListsItem (
					  cursor.getInt(cursor.getColumnIndex("_id")), 
					  cursor.getString(cursor.getColumnIndex("repeaterid")), 
					  cursor.getString(cursor.getColumnIndex("Callsign")), 
					  cursor.getString(cursor.getColumnIndex("DateInsert")), 
	        		  cursor.getString(cursor.getColumnIndex("isHeard")), 
	        		  cursor.getString(cursor.getColumnIndex("isTransmit")), 
	        		  cursor.getString(cursor.getColumnIndex("readability")), 
	        		  cursor.getString(cursor.getColumnIndex("audibility")), 
	        		  cursor.getString(cursor.getColumnIndex("Latitude")), 
	        		  cursor.getString(cursor.getColumnIndex("Longitude")), 
	        		  cursor.getString(cursor.getColumnIndex("CallsignTo")),
	        		  cursor.getString(cursor.getColumnIndex("note"))));
				} while (cursor.moveToNext());
			}
		} catch (SQLException e) {
			SG.sendException(context, this.getClass().getSimpleName(), 
					this.getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() 
			      + "\n" + e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), false);
		} finally {
			cursor.close();
			close();
		}
		return qsosItemAdapter;
    }

    /**
     * Returns at once; the refresh runs in the background and its outcome arrives through
     * onHandleGetDATA. The context must be a MainActivity, because the task casts it to reach the
     * progress dialog.
     */
    public void getFromNet(Context context) {
        GetQSOListFromNet getQSOListFromNet = new GetQSOListFromNet(context);
        getQSOListFromNet.execute();
	}
    
	/**
	 * onPreExecute takes a partial wake lock and shows the dialog, doInBackground fetches and
	 * stores the list, onProgressUpdate moves the bar, and onPostExecute releases the lock and
	 * reports.
	 */
	private class GetQSOListFromNet extends AsyncTask<String, Integer, String> {
		private PowerManager.WakeLock mWakeLock;
		Boolean bError = false;
		String sError = "";
		Date dtStart;
		Date dtEnd;
		JSONParser jParser = new JSONParser();
		private static final String TAG_MESSAGE = "message";
	    private static final String TAG_QSOLIST = "qsos";
	    private static final String TAG_SUCCESS = "success";
	    JSONArray jArray = null;
	    private String sUrl = SG.sDomain + "get_qsolists_foreach_repid_v1.php";
		private Context context;
		
		public GetQSOListFromNet(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dtStart = new Date();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may go off; onPostExecute
            // releases it.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
	        ((MainActivity) context).progressDialog.setMessage(context.getString(R.string.mainactivity_reloaddata_progressdialog_qsolist_getFromNet_message));
	        if (((MainActivity) context).progressDialog != null) {
				((MainActivity) context).progressDialog.show();
	        }
		}

		@Override
		protected String doInBackground(String... args) {
	        long startFillingTime = System.currentTimeMillis();
			long lTotalSQLI = 0;
			// Opened on the background thread for the new-ID lookups and closed near the end of
			// the method.
			Realm realm = Realm.getInstance(context);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			try {
	         params.add(new BasicNameValuePair("repeatersid", URLEncoder.encode(_sListRepeaterIDs, "UTF-8")));
	
	         JSONObject json = jParser.makeHttpRequest(sUrl, "POST", params);
	
	         // Checking for SUCCESS TAG
	         int success = json.getInt(TAG_SUCCESS);
	         // Status 0 and -1 both take the error text from the server message, 1 processes the
	         // list, and any other value leaves bError false and changes nothing.
	         if (success == 0) {
	        	 bError = true;
	       	  	 sError = "Error : " + json.getString(TAG_MESSAGE);
	         } else { 
	        	 if (success == -1) {
	        		 bError = true;
	       	  	     sError = "Error : " + json.getString(TAG_MESSAGE);
	        	 } else {
	        		 if (success == 1) {
							// QSOs found
							// Getting Array of QSOs
							jArray = json.getJSONArray(TAG_QSOLIST);
							
							// An empty list leaves the existing rows and the old ID snapshot
							// untouched.
							if (jArray.length() > 0) {
								// Runs before the SQLite transaction opens and closes the database
								// itself; it records the old IDs. The table is emptied inside the
								// transaction, so every downloaded row is inserted afresh and a
								// failed load rolls back to the old rows.
								rememberOldQSOIDs();
								
								try {
								    open();
						            mDb.beginTransaction();
						            // Deleting all rows first means a QSO missing from the
						            // download disappears from the local table.
						            mDb.delete("qsolist", null, null);
						            realm.beginTransaction();
									for (int i = 0; i < jArray.length(); i++) {
										// Reports the current index and the total, e.g. (0, 40)
										// for the first of 40 items.
										publishProgress(i, jArray.length());
										JSONObject c = jArray.getJSONObject(i);
								        // Each field is read as a string, and the literal text
								        // "null" becomes an empty string so insert can bind it. A
								        // missing key makes getString throw, which aborts the
								        // whole refill.
								        QSOListsItem item = new QSOListsItem(c.getInt("qsooid"), 
														    (c.getString("repeaterid").equals("null") ? "" : c.getString("repeaterid")), 
														    (c.getString("callsign").equals("null") ? "" : c.getString("callsign")), 
														    (c.getString("dateinsert").equals("null") ? "" : c.getString("dateinsert")), 
														    (c.getString("isheard").equals("null") ? "" : c.getString("isheard")), 
														    (c.getString("istransmit").equals("null") ? "" : c.getString("istransmit")), 
														    (c.getString("readability").equals("null") ? "" : c.getString("readability")), 
														    (c.getString("audibility").equals("null") ? "" : c.getString("audibility")), 
														    (c.getString("latitude").equals("null") ? "" : c.getString("latitude")), 
														    (c.getString("longitude").equals("null") ? "" : c.getString("longitude")), 
														    (c.getString("callsignto").equals("null") ? "" : c.getString("callsignto")), 
														    (c.getString("note").equals("null") ? "" : c.getString("note")));                
								        
										long startSaveTime = System.currentTimeMillis();
							            insert(item);
										long elapsedSaveTime = System.currentTimeMillis() - startSaveTime; 
							            // An item counts as new only if notification is not
							            // skipped and its ID was absent from OldQSOIDs, which
							            // rememberOldQSOIDs wrote before this loop; on a first load the
							            // skip flag is set, so nothing is reported.
							            if (!SG.isbSkipNewQSOsNotify() && realm.where(OldQSOIDs.class).equalTo("QSOID", String.valueOf(item.Id)).findAll().size() == 0) {
								        	newQSOsItemList.add(item);
								        }
										lTotalSQLI += elapsedSaveTime;
									}
						            // Reached only if every item was stored; without it,
						            // endTransaction rolls the table back.
						            mDb.setTransactionSuccessful();
								} catch (Exception e) {
									e.printStackTrace();
									// The rethrow reaches the outer catch, which sets bError,
									// after the finally below has run.
									throw new RuntimeException("insertImpacts() failed");
								} finally {
								    // Both transactions end here on success and failure alike; the
								    // SQLite one commits only if it was marked successful.
								    realm.commitTransaction();
						            mDb.endTransaction();
						            close();
								}
							}
	        		 }
	        	 }
	         }
	         
	      } catch (JSONException e) {
		 	  bError = true;
		 	  sError = "Error : " + e.toString();
		 	  SG.sendException(context, getClass().getSimpleName(),	
					this.getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() 
					+ "\n" + e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), false);
	      } catch (Exception e) {
		 	  bError = true;
		 	  sError = "Error : " + e.toString();
		 	  SG.sendException(context, getClass().getSimpleName(), 
			      this.getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() 
				    + "\n" + e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), false);
	      }
			// Reached after success and after every caught error, so the Realm instance is closed
			// in those cases.
			realm.close();
			long lFillingElapsed = System.currentTimeMillis() - startFillingTime;
			// The outcome travels in bError and sError, not in the return value.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Makes the bar determinate, then sets its position and maximum from the index and
			// length passed to publishProgress.
			super.onProgressUpdate(progress);
			((MainActivity) context).progressDialog.setIndeterminate(false);
			((MainActivity) context).progressDialog.setProgress(progress[0]);
			((MainActivity) context).progressDialog.setMax(progress[1]);
		}
		
		@Override
		protected void onPostExecute(String file_url) {
			// Released first, so the wake lock is freed even if the dialog calls below throw.
			mWakeLock.release();
            // dismiss the progress dialog
	        ((MainActivity) context).progressDialog.hide();
	        ((MainActivity) context).progressDialog.setMessage("");
	        ((MainActivity) context).progressDialog.setMax(1);
	        // Elapsed milliseconds since onPreExecute, e.g. 3500 for a 3.5-second load, are sent
	        // through SG.sendTimeout.
	        dtEnd = new Date();
			long lDiff = dtEnd.getTime() - dtStart.getTime();
			SG.sendTimeout(context, this.getClass().getSimpleName(),  
					"Time measure", 
					lDiff, "Getting QSOList from server", "QSOList");
			// The listener is told last, after the dialog is hidden and the timing is sent.
			loadFromNetEvent(bError, sError);
		}
	}

	public String getAllRepeaterIDs() {
		return _sListRepeaterIDs;
	}

	/**
	 * Must be set before getFromNet, because the task posts this value.
	 */
	public void setAllRepeaterIDs(String sAllRepeaterIDs) {
		this._sListRepeaterIDs = sAllRepeaterIDs;
	}
}
