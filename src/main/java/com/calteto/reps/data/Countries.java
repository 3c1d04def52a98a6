/*
 * Keeps a local SQLite table of country names, lets callers insert names, count them and list them
 * sorted by name, and builds a checkable list adapter from the rows. getFromNet starts a
 * background task that downloads the full list as JSON. The task replaces the table contents in
 * one transaction while driving MainActivity's progress dialog, then reports the outcome through
 * the registered DataHandlerInterface. The connection mDb is shared: getCount and
 * getAllCountryItemAdapter open and close it themselves, while insert and getAll expect it to be
 * open already.
 */
package com.calteto.reps.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.calteto.reps.MainActivity;
import com.calteto.reps.R;
import com.calteto.reps.SG;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Countries extends AbstractDbAdapter {
    Context context;
    UserDB userDB;
    public Countries(Context context) {
        super(context);
        // Kept for error reports in getCount; getAllCountryItemAdapter uses its own context
        // parameter, which shadows this field.
        this.context = context;
        userDB = new UserDB(context);
    }
    //---------------------------------------------------------------------------------------------//
    DataHandlerInterface dataHandlerInterface;
    //----------------------------------------------------------------------------------------------
    public void setHandlerListener(DataHandlerInterface listener) { dataHandlerInterface = listener; }
    //---------------------------------------------------------------------------------------------//
    protected void loadFromNetEvent(boolean bError, String sError) {
        // The listener is optional; with none set, the load result is dropped without notice.
        if (dataHandlerInterface != null) {
            dataHandlerInterface.onHandleGetDATA(bError, sError);
        }
    }

    //---------------------------------------------------------------------------------------------//
    protected void pushToNetEvent(boolean bError, String sError) {
        // Same null guard as loadFromNetEvent, but it delivers to onHandlePushDATA.
        if (dataHandlerInterface != null) {
            dataHandlerInterface.onHandlePushDATA(bError, sError);
        }
    }
    //---------------------------------------------------------------------------------------------//
    // insert CountryItem
    public void insert(CountryItem item) {
        insert(item.sCountry);
    }
    /**
     * mDb must already be open, because insert neither opens nor closes it; in the download task
     * it runs inside the open transaction.
     */
    public void insert(String sCountry) {
        // OR REPLACE makes SQLite delete a clashing row and insert the new one on a constraint
        // conflict, instead of failing.
        String sql = "Insert or Replace into countries (Country) values (?)";
        SQLiteStatement insertStatement = mDb.compileStatement(sql);
        insertStatement.bindString(1 ,sCountry);
        insertStatement.execute();
        // The statement is compiled and closed on every call, so loading 200 rows compiles it 200
        // times.
        insertStatement.close();
    }
    //---------------------------------------------------------------------------------------------//
    // get All CountryItems
    public Cursor getAll() {
        // Rows come sorted ascending by Country. The caller must open the database first and close
        // the returned cursor.
        return mDb.query("countries", new String[]{"Country"}, null, null, null, null, "Country");
    }

    //---------------------------------------------------------------------------------------------//
    public int getCount() {
        String sQuery = "SELECT COUNT(*) cnt FROM countries";
        Cursor curr;
        int  iCnt = 0;
        try {
            // Opens here and closes in finally, so the caller does not need to open the database
            // first.
            open();
            curr = mDb.rawQuery(sQuery, null);

            // COUNT(*) always returns exactly one row, so the loop runs once; the value stays 0 if
            // anything throws.
            if (curr.getCount() > 0) {
                if (curr.moveToFirst()) {
                    do {
                        iCnt = curr.getInt(curr.getColumnIndex("cnt"));
                    } while (curr.moveToNext());
                }
            }
            curr.close();
        } catch (Exception e) {
            // Failures go to SG.sendException with true as the last argument, unlike the other
            // handlers here, and the method then returns 0.
            SG.sendException(
                    context,
                    this.getClass().getSimpleName(),
                    this.getClass().getSimpleName()
                        + "->"
                        + Thread.currentThread().getStackTrace()[2].getMethodName()
                        + "\n"
                        + e.toString(),
                    String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),
                    true);
        } finally {
            close();
        }
        return iCnt;
    }


    //---------------------------------------------------------------------------------------------//
    // get All CountryItems BUT fill in CountryItemAdapter
    public  CountryItemAdapter getAllCountryItemAdapter(Context context) {
        CountryItemAdapter countryItemAdapter = new CountryItemAdapter(context);

        CountryItem countryItem;
        // Must come before getAll, which assumes an open connection.
        open();
        Cursor cursor = getAll();
        try {
            // An empty table gives back an empty adapter, not null.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        countryItem = new CountryItem(cursor.getString(cursor.getColumnIndex("Country")));
                        countryItemAdapter.add(countryItem);
                    } while (cursor.moveToNext());
                }

            }
        } catch (SQLException e) {
            // Only SQLException is caught; other exceptions propagate after finally has closed the
            // cursor and the connection.
            SG.sendException(
                    context,
                    this.getClass().getSimpleName(),
                    this.getClass().getSimpleName()
                        + "->"
                        + Thread.currentThread().getStackTrace()[2].getMethodName()
                        + "\n"
                        + e.toString(),
                    String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),
                    false);
        } finally {
            cursor.close();
            close();
        }

        return countryItemAdapter;
    }

    //---------------------------------------------------------------------------------------------/
    public void getFromNet(Context context) {
        // A new task is made per call because an AsyncTask instance can run only once. The context
        // must be a MainActivity, since the task casts it to reach progressDialog.
        GetCoutriesFromNet getCoutriesFromNet = new GetCoutriesFromNet(context);
        getCoutriesFromNet.execute();
    }

    /**
     * onPreExecute (UI thread) takes a wake lock and shows the dialog, doInBackground fetches and
     * stores the rows, onProgressUpdate moves the bar, and onPostExecute cleans up and notifies
     * the listener.
     */
    private class GetCoutriesFromNet  extends AsyncTask<String, Integer, String> {
        // This AsyncTask pulls all countries from the server
        Date dtStart, dtEnd;
        // JSON Node names
        private static final String TAG_SUCCESS = "success";
        private static final String TAG_MESSAGE = "message";
        private static final String TAG_RECORDSET = "countries";

        JSONParser jParser = new JSONParser();
        JSONArray jArray = null;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order,
         * so the final values reach the listener.
         */
        Boolean bError = false;
        String sError = "";
        private PowerManager.WakeLock mWakeLock;
        /**
         * Requested with GET and an empty parameter list.
         */
        private String sUrl = SG.sDomain + "get_all_countries.php";
        private Context context;

        public GetCoutriesFromNet(Context context) {
            this.context = context;
        }
        //------------------------------------------------------------------------------------------
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dtStart = new Date();

            // A partial wake lock keeps the CPU running while the screen is off, until
            // onPostExecute releases it.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
            ((MainActivity) context).progressDialog.setMessage(context.getString(R.string.mainactivity_reloaddata_progressdialog_countries_getFromNet_message));
            ((MainActivity) context).progressDialog.show();
        }
        //------------------------------------------------------------------------------------------
        @Override
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            try {
                JSONObject jsonObject = jParser.makeHttpRequest(sUrl, "GET", params);
                // Checking for SUCCESS TAG
                int success = jsonObject.getInt(TAG_SUCCESS);
                // Codes 0 and -1 both flag an error carrying the server message. Code 1 loads rows
                // and keeps the message in sError without setting the flag. Any other value sets
                // neither, so the table is untouched and success is reported with an empty
                // message.
                if (success == 0) {
                    bError = true;
                    sError = "Error : " + jsonObject.getString(TAG_MESSAGE);
                } else if (success == -1) {
                    bError = true;
                    sError = "Error : " + jsonObject.getString(TAG_MESSAGE);
                } else if (success == 1) {
                    sError = jsonObject.getString(TAG_MESSAGE);
                    // Getting Array of CountryItems
                    jArray = jsonObject.getJSONArray(TAG_RECORDSET);

                    // With an empty array nothing is deleted, so the existing rows stay.
                    if (jArray.length() > 0) {
                        try {
                            open();
                            // One transaction for all rows; without it each insert would commit
                            // separately and be far slower. The old rows are deleted inside it, so
                            // a failed load keeps them.
                            mDb.beginTransaction();
                            // Clears every row first, so countries missing from the server reply
                            // do not survive the reload.
                            mDb.delete("countries", null, null);
                            for (int i = 0; i < jArray.length(); i++) {

                                // show progress using publishProgress()
                                publishProgress(i, jArray.length());

                                JSONObject c = jArray.getJSONObject(i);
                                // A country given as the text "null" is stored as an empty string.
                                CountryItem item = new CountryItem(c.getString("Country").equals("null") ? "" : c.getString("Country"));
                                insert(item);
                            }
                            // Reached only after every row has been inserted, so only a complete
                            // load is committed.
                            mDb.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Rethrown as unchecked and caught by the outer catch below, which
                            // reports it as an error.
                            throw new RuntimeException("insertImpacts() failed");
                        } finally {
                            mDb.endTransaction();
                            close();
                        }
                    }
                }

            } catch (JSONException e) {
                bError = true;
                sError = "Error : " + e.toString();
                SG.sendException(
                        context,
                        this.getClass().getSimpleName(),
                        this.getClass().getSimpleName()
                            + "->"
                            + Thread.currentThread().getStackTrace()[2].getMethodName()
                            + "\n"
                            + e.toString(),
                        String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),
                        false);
            } catch (Exception e) {
                bError = true;
                sError = "Error : " + e.toString();
                SG.sendException(
                        context,
                        this.getClass().getSimpleName(),
                        this.getClass().getSimpleName()
                            + "->"
                            + Thread.currentThread().getStackTrace()[2].getMethodName()
                            + "\n"
                            + e.toString(),
                        String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),
                        false);
            }

            // The result is not used; the outcome reaches onPostExecute through bError and sError.
            return null;
        }
        //------------------------------------------------------------------------------------------
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // setting progress
            ((MainActivity) context).progressDialog.setIndeterminate(false);
            ((MainActivity) context).progressDialog.setProgress(progress[0]);
            // setting progress max
            ((MainActivity) context).progressDialog.setMax(progress[1]);
        }

        //------------------------------------------------------------------------------------------
        @Override
        protected void onPostExecute(String file_url) {
            // Releases the lock taken in onPreExecute.
            mWakeLock.release();
            ((MainActivity) context).progressDialog.hide();
            ((MainActivity) context).progressDialog.setMessage("");
            ((MainActivity) context).progressDialog.setMax(1);

            dtEnd = new Date();
            // The elapsed time is in milliseconds; a start at 1000 and an end at 3500 gives 2500.
            long lDiff = dtEnd.getTime() - dtStart.getTime();
            SG.sendTimeout(
                    context,
                    this.getClass().getSimpleName(),
                    "Time measure",
                    lDiff,
                    "Getting Countries from server",
                    "Countries");

            // The listener is called last, after the dialog is hidden and the timing has been
            // reported.
            loadFromNetEvent(bError, sError);
        }
    }
}
