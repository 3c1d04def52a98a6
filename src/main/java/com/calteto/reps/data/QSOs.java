/*
 * Keeps QSO records in the local "qso" table through the mDb and mDbHelper inherited from
 * AbstractDbAdapter, and pushes them to a server in a background task. The write methods each open
 * the database, do their work and close it again, while getAll and getOne use mDb as it stands, so
 * their caller must call open first. save checks whether a row exists and then calls insert or
 * update, each of which opens its own connection. PushAllQSOsToNet sends one POST per stored row,
 * deletes each row the server accepts and reports the outcome through the listener set with
 * setHandlerListener.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Data-access class for the qso table; each instance holds its own UserDB for the credentials sent
 * with a push.
 */
public class QSOs extends AbstractDbAdapter {
    Context context;
    DataHandlerInterface dataHandlerInterface;
    /**
     * Supplies the callsign and pin added to every push request.
     */
    UserDB userDB;

    public QSOs(Context context) {
        super(context);
        this.context = context;

        userDB = new UserDB(context);
    }

    /**
     * Only one listener is kept; a later call replaces it, and while it is null both event methods
     * do nothing.
     */
    public void setHandlerListener(DataHandlerInterface listener) {
        dataHandlerInterface = listener;
    }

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

    /**
     * Upserts by Id: if a row with this _id exists it is updated with all the given values,
     * otherwise a new row is inserted and Id is ignored.
     */
    public void save(int Id, String sRepeaterid, String sCallsign, String sDateInsert, String sIsHeard, String sIsTransmit, String sReadability, String sAudibility, String sLatitude, String sLongitude, String sCallsignTo, String sNote) {
        open();
        Cursor cursor = getOne(Id);
        int iFoundRows = cursor.getCount();
        cursor.close();
        // The connection is closed before branching because insert and update each call open again
        // and close in their own finally blocks.
        mDb.close();
        mDbHelper.close();
        if (iFoundRows > 0) {
            update(Id, sRepeaterid, sCallsign, sDateInsert, sIsHeard, sIsTransmit, sReadability, sAudibility, sLatitude, sLongitude, sCallsignTo, sNote);
        } else {
            insert(sRepeaterid, sCallsign, sDateInsert, sIsHeard, sIsTransmit, sReadability, sAudibility, sLatitude, sLongitude, sCallsignTo, sNote);
        }

    }

    public void save(QSOListsItem qsoListsItem) {
        save(qsoListsItem.Id, qsoListsItem.sRepeaterid, qsoListsItem.sCallsign, qsoListsItem.sDateInsert, qsoListsItem.sIsHeard, qsoListsItem.sIsTransmit, qsoListsItem.sReadability, qsoListsItem.sAudibility, qsoListsItem.sLatitude, qsoListsItem.sLongitude, qsoListsItem.sCallsignTo, qsoListsItem.sNote);

    }

    /**
     * All eleven columns except _id are written, so this method never sets the new row's key.
     */
    public void insert(String sRepeaterid, String sCallsign, String sDateInsert, String sIsHeard, String sIsTransmit, String sReadability, String sAudibility, String sLatitude, String sLongitude, String sCallsignTo, String sNote) {
        ContentValues newContent = new ContentValues();
        newContent.put("repeaterid", sRepeaterid);
        newContent.put("Callsign", sCallsign);
        newContent.put("DateInsert", sDateInsert);
        newContent.put("isHeard", sIsHeard);
        newContent.put("isTransmit", sIsTransmit);
        newContent.put("readability", sReadability);
        newContent.put("audibility", sAudibility);
        newContent.put("Latitude", sLatitude);
        newContent.put("Longitude", sLongitude);
        newContent.put("CallsignTo", sCallsignTo);
        newContent.put("note", sNote);

        try {
            open();
            mDb.insert("qso", null, newContent);
        } catch (SQLException e) {
            // Index 2 of the stack trace is the method that called this one, since index 0 is
            // getStackTrace and index 1 is insert itself; the error is reported and not rethrown,
            // so the caller gets no sign of failure.
            SG.sendException(context, getClass().getSimpleName(), getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), true);
        } finally {
            mDb.close();
            mDbHelper.close();
        }
    }

    public void update(int Id, String sRepeaterid, String sCallsign, String sDateInsert, String sIsHeard, String sIsTransmit, String sReadability, String sAudibility, String sLatitude, String sLongitude, String sCallsignTo, String sNote) {
        ContentValues updateContent = new ContentValues();
        updateContent.put("repeaterid", sRepeaterid);
        updateContent.put("Callsign", sCallsign);
        updateContent.put("DateInsert", sDateInsert);
        updateContent.put("isHeard", sIsHeard);
        updateContent.put("isTransmit", sIsTransmit);
        updateContent.put("readability", sReadability);
        updateContent.put("audibility", sAudibility);
        updateContent.put("Latitude", sLatitude);
        updateContent.put("Longitude", sLongitude);
        updateContent.put("CallsignTo", sCallsignTo);
        updateContent.put("note", sNote);

        try {
            open();
            // The where clause is built from the int, so Id 7 gives "_id=7"; if no row matches,
            // nothing changes and no error is raised.
            mDb.update("qso", updateContent, "_id=" + Id, null);
        } catch (SQLException e) {
            SG.sendException(context, getClass().getSimpleName(), getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), true);
        } finally {
            mDb.close();
            mDbHelper.close();
        }
    }

    /**
     * Opens and closes its own connection with no error handling, so an SQLException reaches the
     * caller.
     */
    public void delete(int Id) {
        open();
        mDb.delete("qso", "_id=" + Id, null);
        mDb.close();
        mDbHelper.close();
    }

    /**
     * A null where clause removes every row; the connection is closed through close() rather than
     * by closing mDb and mDbHelper one by one.
     */
    public void deleteAll() {
        open();
        mDb.delete("qso", null, null);
        close();
    }

    /**
     * Requires an open database; returns all twelve columns of every row, sorted by Callsign.
     */
    public Cursor getAll() {
        return mDb.query("qso",
                new String[]{
                        "_id", "repeaterid", "Callsign", "DateInsert",
                        "isHeard", "isTransmit", "readability", "audibility", "Latitude", "Longitude", "CallsignTo", "note"},
                null, null, null, null,
                "Callsign");
    }

    public String getCountForRepID(int iRepID) {
        mDb.rawQuery("SELECT COUNT(*) FROM qso WHERE repeaterid = ?", new String[] { String.valueOf(iRepID) } ).close();

        return null;
     }

    /**
     * Requires an open database; a null column list selects every column of the row whose _id
     * equals Id.
     */
    public Cursor getOne(int Id) {
        return mDb.query("qso", null, "_id=" + Id, null, null, null, null);
    }

    /**
     * Returns null when no row has this _id; if several rows matched, the loop would keep the last
     * one, and the cursor and connection are closed in every case.
     */
    public QSOListsItem getByID(int iID) {
        QSOListsItem qso = null;
        open();
        Cursor cursor = getOne(iID);
        try {
            if (cursor.getCount() > 0 ) {
                if(cursor.moveToFirst()) {
                    do{
                        qso = new QSOListsItem(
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
                                cursor.getString(cursor.getColumnIndex("note"))
                        );

                    }while(cursor.moveToNext());
                }
            }
        } catch (SQLException e) {
            SG.sendException(context, getClass().getSimpleName(), getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), true);
        } finally {
            cursor.close();
            close();
        }

        return qso;
    }

    /**
     * The given context is cast to MainActivity inside the task, so it must be that activity;
     * execute returns at once and the work runs in the background.
     */
    public void pushToNet(Context context) {
        PushAllQSOsToNet loadAllQSOsFromNetTask = new PushAllQSOsToNet(context);
        loadAllQSOsFromNetTask.execute();
    }

    /**
     * Runs in order: onPreExecute on the UI thread takes a wake lock and shows the dialog,
     * doInBackground pushes rows, onProgressUpdate moves the progress bar, and onPostExecute
     * releases the lock, logs the elapsed time and notifies the listener.
     */
    private class PushAllQSOsToNet extends AsyncTask<String, Integer, String> {
        private Context context;
        private PowerManager.WakeLock mWakeLock;

        /**
         * Set to true by the first failed row and never cleared, so one failure marks the whole
         * push as failed.
         */
        Boolean bError = false;
        String sError = "";

        JSONParser jsonParser = new JSONParser();

        /**
         * Built once when the task is created, from SG.sDomain as it is at that moment.
         */
        private String url = SG.sDomain + "push_all_qsos.php";
        private static final String TAG_SUCCESS = "success";
        private static final String TAG_MESSAGE = "message";

        Date dtStart;
        Date dtEnd;


        public PushAllQSOsToNet(Context context) {
            super();
            this.context = context;
        }


        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            // Start time for the duration reported in onPostExecute.
            dtStart = new Date();
            super.onPreExecute();

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may switch off, and it
            // must be released in onPostExecute.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();

            ((MainActivity)context).progressDialog.setMessage(context.getString(R.string.mainactivity_reloaddata_progressdialog_qsos_pushToNet_message));
            if ( ((MainActivity)context).progressDialog != null ) ((MainActivity)context).progressDialog.show();

        }

        /**
         * Pushing all stored QSOs to the server, deleting each one the server accepts
         */
        @Override
        protected String doInBackground(String... args) {
            // One list serves the whole loop and is cleared for each row, so each request carries
            // that row's 13 pairs only.
            List<NameValuePair> params = new ArrayList<>();

            // One connection serves the whole loop and is closed in the finally block below.
            open();
            int count = 0;

            Cursor cursor = getAll();
            if (cursor != null) {
                try {
                    if(cursor.moveToFirst()) {
                        do{
                            count++;
                            // Progress counts rows started, not finished: with 3 rows it reports
                            // 0/3, 1/3 and 2/3.
                            publishProgress(count - 1, cursor.getCount());
                            params.clear();
                            // An UnsupportedEncodingException from either credential escapes this
                            // row's own try block, lands in the outer catch and ends the loop.
                            params.add(new BasicNameValuePair("user", URLEncoder.encode(userDB.getCallsign(), "UTF-8")));
                            params.add(new BasicNameValuePair("pin", URLEncoder.encode(userDB.getPin(), "UTF-8")));

                            params.add(new BasicNameValuePair("repeaterid", cursor.getString(cursor.getColumnIndex("repeaterid"))));
                            params.add(new BasicNameValuePair("callsign", cursor.getString(cursor.getColumnIndex("Callsign"))));
                            params.add(new BasicNameValuePair("callsignto", cursor.getString(cursor.getColumnIndex("CallsignTo"))));
                            params.add(new BasicNameValuePair("dateinsert", cursor.getString(cursor.getColumnIndex("DateInsert"))));

                            params.add(new BasicNameValuePair("latitude", cursor.getString(cursor.getColumnIndex("Latitude"))));
                            params.add(new BasicNameValuePair("longitude", cursor.getString(cursor.getColumnIndex("Longitude"))));
                            // The server receives "1" only when the stored text is exactly "true";
                            // any other value, "1" included, is sent as "0".
                            params.add(new BasicNameValuePair("isheard", cursor.getString(cursor.getColumnIndex("isHeard")).equals("true") ? "1" : "0"));
                            params.add(new BasicNameValuePair("istransmit", cursor.getString(cursor.getColumnIndex("isTransmit")).equals("true") ? "1":"0"));
                            params.add(new BasicNameValuePair("readability", cursor.getString(cursor.getColumnIndex("readability"))));
                            params.add(new BasicNameValuePair("audibility", cursor.getString(cursor.getColumnIndex("audibility"))));
                            params.add(new BasicNameValuePair("note", cursor.getString(cursor.getColumnIndex("note"))));

                            try {
                                // Getting JSON Object
                                JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);

                                // A success of 0 or -1 leaves the row in the table for a later
                                // push; any other value counts as accepted.
                                if (json.getInt(TAG_SUCCESS) == 0) {
                                    bError = true;
                                    sError = "Error : " + json.getString(TAG_MESSAGE);
                                } else {
                                    if (json.getInt(TAG_SUCCESS) == -1) {
                                        bError = true;
                                        sError = "Error : " + json.getString(TAG_MESSAGE);
                                    } else {
                                        // Once an error has occurred, later server messages are
                                        // not stored, so the error text stays in sError.
                                        if (!bError) sError = json.getString(TAG_MESSAGE);
                                        // delete opens and closes the database for this one
                                        // accepted row.
                                        delete(cursor.getInt(cursor.getColumnIndex("_id")));
                                    }
                                }
                            } catch (Exception e) {
                                // A failed request, bad JSON or a missing key marks the push as
                                // failed, and the loop goes on with the next row.
                                bError = true;
                                sError = "Error : " + e.toString();
                                e.printStackTrace();
                            }
                        }while(cursor.moveToNext());
                    }
                } catch (SQLException e) {
                    // An SQLException is reported through SG.sendException, and then the loop
                    // stops.
                    SG.sendException(context, getClass().getSimpleName(), getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), true);
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always available; the push is silently stopped otherwise
                } finally {
                    cursor.close();
                    close();
                }
            }
            // The result is not used; onPostExecute reads bError and sError instead.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread; progress[0] is the number of rows started and progress[1] the
            // total row count.
            super.onProgressUpdate(progress);

            ((MainActivity) context).progressDialog.setIndeterminate(false);
            ((MainActivity) context).progressDialog.setProgress(progress[0]);
            ((MainActivity) context).progressDialog.setMax(progress[1]);
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // Pairs with the acquire in onPreExecute.
            mWakeLock.release();

            ((MainActivity)context).progressDialog.hide();
            ((MainActivity)context).progressDialog.setMessage("");
            ((MainActivity)context).progressDialog.setMax(1);

            dtEnd = new Date();
            // Elapsed milliseconds: a task started at 1000 ms and ended at 3500 ms gives 2500.
            long lDiff = dtEnd.getTime() - dtStart.getTime();
            SG.sendTimeout(context, getClass().getSimpleName(), "Time measure", lDiff, "Pushing QSOs to server", "QSOs");

            // Only one message is passed on: the last row's, or the last error's once one
            // failed; bError is never reset to false.
            pushToNetEvent(bError, sError);
        }
    }
}
