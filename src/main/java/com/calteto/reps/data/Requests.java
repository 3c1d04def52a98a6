/*
 * Stores deletion requests in the requests_for_del SQLite table and uploads them to a server. save
 * chooses between update and insert by looking up the _id, and getByID rebuilds one
 * RequestListItem from a row. pushToNet starts a background task that posts each stored row with
 * the user's callsign and pin from UserDB, and deletes each row the server accepts. When the task
 * ends, the outcome reaches the registered DataHandlerInterface through pushToNetEvent.
 */
package com.calteto.reps.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.calteto.reps.MainActivity;
import com.calteto.reps.R;
import com.calteto.reps.SG;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Requests extends AbstractDbAdapter {
	/**
	 * This stays null until setHandlerListener is called, and events raised before then are
	 * dropped.
	 */
	DataHandlerInterface dataHandlerInterface;
	UserDB userDB;
	Context context;

	public Requests(Context context) {
		super(context);
		this.context = context;
		userDB = new UserDB(context);
	}
	
	public void setHandlerListener(DataHandlerInterface li){
		dataHandlerInterface = li;
	}
	
	protected void loadFromNetEvent(boolean bError, String sError) {
		if(dataHandlerInterface != null) dataHandlerInterface.onHandleGetDATA(bError, sError);
	}
	
	protected void pushToNetEvent(boolean bError, String sError) {
		if(dataHandlerInterface != null) dataHandlerInterface.onHandlePushDATA(bError, sError);
	}

	/**
	 * Opens the database only to count rows with this id, closes it, then lets update or insert
	 * open it again. For example, id 7 with a matching row is updated, while an id with no row
	 * leads to an insert, where the id argument itself is not stored.
	 */
	public void save(int id,String sRepeaterID, String sCallsign, String sDateInsert, String sReason, String sAdditional, String sContact) {

		open();
		Cursor cur = getOne(id);
		int iCount = cur.getCount();
		cur.close();
		close();

		if (iCount > 0) {
			update(id,sRepeaterID, sCallsign, sDateInsert, sReason, sAdditional, sContact);
		} else {
			insert(sRepeaterID, sCallsign, sDateInsert, sReason, sAdditional, sContact);
		}
	}

	/**
	 * isProcessed is left out of the new row, so this method never sets it.
	 */
	public void insert(String sRepeaterID, String sCallsign, String sDateInsert, String sReason, String sAdditional, String sContact) {

		ContentValues newRow = new ContentValues();
		newRow.put("repeaterid", sRepeaterID);
		newRow.put("Callsign", sCallsign);
		newRow.put("DateInsert", sDateInsert);
		newRow.put("reason", sReason);
		newRow.put("additional", sAdditional);
		newRow.put("contact", sContact);
		try {
			open();
			mDb.insert("requests_for_del", null, newRow);
			mDb.close();
		} catch (SQLException se) {
			SG.sendException(context, this.getClass().getSimpleName(),
					this.getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n"
							+ se.toString(), "" + Thread.currentThread().getStackTrace()[2].getLineNumber(), true);
		}
	}

	public void update(int id,String sRepeaterID, String sCallsign, String sDateInsert, String sReason, String sAdditional, String sContact) {

		ContentValues editRow = new ContentValues();
		editRow.put("repeaterid", sRepeaterID);
		editRow.put("Callsign", sCallsign);
		editRow.put("DateInsert", sDateInsert);
		editRow.put("reason", sReason);
		editRow.put("additional", sAdditional);
		editRow.put("contact", sContact);

		try {
			open();
			// All six columns are overwritten, so a null argument stores NULL in that column.
			mDb.update("requests_for_del", editRow, "_id=" + Integer.toString(id), null);
			mDb.close();
		} catch (SQLException se) {
			SG.sendException(context, this.getClass().getSimpleName(),
					this.getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n"
							+ se.toString(), "" + Thread.currentThread().getStackTrace()[2].getLineNumber(), true);
		}
	}

	/**
	 * The caller must have opened the database first. Rows come back sorted by Callsign, and
	 * isProcessed is not among the returned columns.
	 */
	public Cursor getAll() {
		return mDb.query("requests_for_del", new String[] { "_id", "repeaterid", "Callsign", "DateInsert", "reason", "additional", "contact" }, null,
				null, null, null, "Callsign");
	}

	/**
	 * This also expects an open database. It returns every column, which getByID relies on to read
	 * isProcessed.
	 */
	public Cursor getOne(int id) {
		return mDb.query("requests_for_del", null, "_id=" + id, null, null, null, null);
	}
	
	public RequestListItem getByID(int id) {

		RequestListItem itemObj = null;
		open();
		Cursor cRow = getOne(id);
		// If several rows matched, each loop pass replaces itemObj, so the last one is returned;
		// with no match the result stays null.
		try {
			if (cRow.getCount() > 0)
				if (cRow.moveToFirst())
					do {
						itemObj = null;
						itemObj = new RequestListItem(cRow.getInt(cRow.getColumnIndex("_id")),
								cRow.getString(cRow.getColumnIndex("repeaterid")),
								cRow.getString(cRow.getColumnIndex("Callsign")),
								cRow.getString(cRow.getColumnIndex("DateInsert")),
								cRow.getString(cRow.getColumnIndex("reason")),
								cRow.getString(cRow.getColumnIndex("additional")),
								cRow.getString(cRow.getColumnIndex("contact")), 
								cRow.getString(cRow.getColumnIndex("isProcessed"))
								);
					} while (cRow.moveToNext());

		} catch (SQLException sqle) {
			SG.sendException(context, this.getClass().getSimpleName(),
					this.getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n"
							+ sqle.toString(), "" + Thread.currentThread().getStackTrace()[2].getLineNumber(), true);
		} finally {
			cRow.close();
			close();
			// returning here also swallows any other failure
			return itemObj;
		}
	}


	public void delete(int id) {

		open();
		// Deleting an id that has no row removes nothing.
		mDb.delete("requests_for_del", "_id=" + id, null);
		close();

	}

	

	/**
	 * Must be called on the UI thread with a MainActivity as the context, because the task's
	 * callbacks cast it to reach its progressDialog.
	 */
	public void pushToNet(Context c) {
		PushAllRequestsToNet pushAllToNet = new PushAllRequestsToNet(c);
		String[] sParams = new String[0];
		pushAllToNet.execute(sParams);
	}
	
	/**
	 * Uploads rows one at a time on a worker thread. onPreExecute takes a partial wake lock and
	 * shows the dialog; onPostExecute releases the lock, hides the dialog and reports the outcome.
	 */
	private class PushAllRequestsToNet extends AsyncTask<String, Integer, String> {
		Boolean bError = false;
		String sError = "";
		JSONParser jsonParser = new JSONParser();

		JSONArray jsonArray = null;

		private static final String TAG_SUCCESS = "success";
		private static final String TAG_MESSAGE = "message";
		Date dtEnd;

		private Context c;
		private String url = SG.sDomain + "push_all_requests.php";
		
		Date dtStart;

		private PowerManager.WakeLock mWakeLock;
		
		public PushAllRequestsToNet(Context c) {
			this.c = c;
		}

		@Override
		protected void onPreExecute() {
			// Marks the start of the duration that onPostExecute reports.
			dtStart = new Date();
			super.onPreExecute();
			PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
			mWakeLock.acquire();
		
			((MainActivity) c).progressDialog.setMessage(c
					.getString(R.string.MainActivity_reloadData_progressdialog_requests_pushToNet_message));
			if (((MainActivity) c).progressDialog != null)
				((MainActivity) c).progressDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			int success;

			// The list is cleared for each row, so each POST carries that row's fields only.
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			int iPosition = 0;
			open();
			Cursor cur = getAll();
			if (cur != null) {
				try {
					if (cur.moveToFirst()) {
						do {
							// Sends the zero-based index and the total, so while the third of five
							// rows is sent the dialog shows progress 2 with a maximum of 5.
							publishProgress(iPosition++, cur.getCount());
							params.clear();
							// The user, pin, reason, additional and contact values are
							// URL-encoded, while repeaterid, callsign and dateinsert are sent
							// unchanged.
							params.add(new BasicNameValuePair("user", URLEncoder.encode(userDB.getCallsign(), "UTF-8")));
							params.add(new BasicNameValuePair("pin", URLEncoder.encode(userDB.getPin(), "UTF-8")));
							params.add(new BasicNameValuePair("repeaterid", cur.getString(cur.getColumnIndex("repeaterid"))));
							params.add(new BasicNameValuePair("callsign", cur.getString(cur.getColumnIndex("Callsign"))));
							params.add(new BasicNameValuePair("dateinsert", cur.getString(cur.getColumnIndex("DateInsert"))));
							params.add(new BasicNameValuePair("reason", URLEncoder.encode(cur.getString(cur.getColumnIndex("reason")), "UTF-8")));
							params.add(new BasicNameValuePair("additional", URLEncoder.encode(cur.getString(cur.getColumnIndex("additional")), "UTF-8")));
							params.add(new BasicNameValuePair("contact", URLEncoder.encode(cur.getString(cur.getColumnIndex("contact")), "UTF-8")));
							try {
								JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);
								
								success = json.getInt(TAG_SUCCESS);

								// Both 0 and -1 count as errors; the last error's message is kept in
								// sError.
								if (success == 0) {
									bError = true;
									sError = "Error : " + json.getString("message");
								} else if (success == -1) {
									bError = true;
									sError = "Error : " + json.getString("message");
								} else {
									// A success message never overwrites an earlier error, so
									// sError ends as the last error if any row failed, or else as
									// the last success message.
									if (!bError) sError = json.getString(TAG_MESSAGE);
									// A row is removed locally only after the server reports
									// success, so rejected or failed rows stay for the next push.
									delete(cur.getInt(cur.getColumnIndex("_id")));
								}
							} catch (JSONException je) {
								bError = true;
								sError = "Error : " + je.toString();
								SG.sendException(c, this.getClass().getSimpleName(),
										this.getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n"
												+ je.toString(), "" + Thread.currentThread().getStackTrace()[2].getLineNumber(), true);
							} catch (Exception e) {
								// Any failure on one row is reported as an error and the loop goes
								// on to the next row.
								bError = true;
								sError = "Error : " + e.toString();
								SG.sendException(c, this.getClass().getSimpleName(),
										this.getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n"
												+ e.toString(), "" + Thread.currentThread().getStackTrace()[2].getLineNumber(), true);
							}
						} while (cur.moveToNext());
					}
				} catch (SQLException se) {
					SG.sendException(c, this.getClass().getSimpleName(),
							this.getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n"
									+ se.toString(), "" + Thread.currentThread().getStackTrace()[2].getLineNumber(), true);
				} catch (Exception e) {
					// Any other failure, such as a row with no reason, details or contact,
					// ends the push and is reported as an error.
					bError = true;
					sError = "Error : " + e.toString();
				} finally {
					// Returning from finally makes the task yield null, so onPostExecute depends
					// on bError and sError rather than on the result.
					cur.close();
					close();
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// progress[0] is the row index and progress[1] the row count, both sent from
			// doInBackground.
			super.onProgressUpdate(progress);
			((MainActivity) c).progressDialog.setIndeterminate(false);
			((MainActivity) c).progressDialog.setProgress(progress[0]);
			((MainActivity) c).progressDialog.setMax(progress[1]);
		}

		@Override
		protected void onPostExecute(String file_url) {
			mWakeLock.release();
			((MainActivity) c).progressDialog.hide();
			((MainActivity) c).progressDialog.setMessage("");
			((MainActivity) c).progressDialog.setMax(1);
			dtEnd = new Date();
			
			// Gives the elapsed milliseconds since onPreExecute; a start at 1000 and an end at
			// 4500 give 3500.
			long lDiff = dtEnd.getTime() - dtStart.getTime();
			SG.sendTimeout(c, this.getClass().getSimpleName(),"Time measure",lDiff, "Pushing Requests to server","Requests");
			
			// Raised last, after the dialog is hidden and the time is sent, so the listener sees
			// the final bError and sError.
			pushToNetEvent(bError, sError); 
		}
	}
}
