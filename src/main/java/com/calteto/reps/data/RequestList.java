/*
 * Keeps a local SQLite table of repeater requests in step with a server. Some methods open and
 * close the database themselves, while getAll, getOne, getAllForRepID, insert and getCountForRepID
 * use mDb as they find it, so their callers open it first. getFromNet starts a background task
 * that POSTs the stored callsign and PIN, then replaces the table with the server's rows.
 * pushToNet sends each local row's isProcessed value and deletes the rows the server accepts. Both
 * tasks show progress on MainActivity's dialog, hold a partial wake lock while they run, and
 * report their outcome to the registered DataHandlerInterface from onPostExecute.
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

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestList extends AbstractDbAdapter {
	
	/**
	 * Context given at construction and used for exception reports; the inner tasks and
	 * getAllRequestsItemAdapter use their own context instead.
	 */
	Context context;
	/**
	 * Receiver of load and push results; it stays null until setHandlerListener is called, and
	 * while it is null both events are dropped.
	 */
	DataHandlerInterface dataHandlerInterface;
	/**
	 * Supplies the callsign and PIN sent with every server request, and the callsign that
	 * getCountNotFix filters by.
	 */
	UserDB userDB;
	
	public RequestList(Context ctx) {
		super(ctx);
		context = ctx;
		userDB = new UserDB(ctx);
	}
	
	public void setHandlerListener(DataHandlerInterface dataHandlerInterface) {
		this.dataHandlerInterface = dataHandlerInterface;
	}
	
	/**
	 * Called from GetRequestListFromNet.onPostExecute on the UI thread, or directly by getFromNet
	 * on the caller's thread when no callsign is stored.
	 */
	protected void loadFromNetEvent (boolean bError, String sError) {
		if(dataHandlerInterface != null) {
			dataHandlerInterface.onHandleGetDATA(bError, sError);
		}
	}
	
	/**
	 * Called from PushRequestListToNet.onPostExecute on the UI thread, after the dialog is hidden.
	 */
	protected void pushToNetEvent (boolean bError, String sError) {
		if(dataHandlerInterface != null) {
			dataHandlerInterface.onHandlePushDATA(bError, sError);
		}
	}
	
    /**
     * Flattens the item into the eight-argument insert; the field order must match that method's
     * parameters.
     */
    public void insert(RequestListItem requestItem) {
        insert(requestItem.Id, requestItem.sRepeaterID, requestItem.sCallsign, requestItem.sDateInsert, requestItem.sReason, requestItem.sAdditional, requestItem.sContact, requestItem.sIsProcessed);
    }

    /**
     * INSERT OR REPLACE overwrites a row whose _id already exists instead of adding a second one.
     * This method does not open the database, so mDb must already be open; GetRequestListFromNet
     * calls it inside its transaction. bindString rejects null with IllegalArgumentException, so
     * every string must be non-null, and the server import turns the text "null" into an empty
     * string before it gets here.
     */
    public void insert(int Id, String sRepeaterID, String sCallsign, String sDateInsert, String sReason, String sAdditional, String sContact, String sIsProcessed) {
        String sql = "Insert or Replace into requestlist (_id, `repeaterid`, `Callsign`, `DateInsert`, `reason`, `additional`, `contact`, `isProcessed`) values (?,?,?,?,?,?,?,?)";
        // The statement is compiled on each call and closed right after it executes.
        SQLiteStatement insertStatement = mDb.compileStatement(sql);
        insertStatement.bindLong(1, Id);
        insertStatement.bindString(2, sRepeaterID);
        insertStatement.bindString(3, sCallsign);
        insertStatement.bindString(4, sDateInsert);
        insertStatement.bindString(5, sReason);
        insertStatement.bindString(6, sAdditional);
        insertStatement.bindString(7, sContact);
        insertStatement.bindString(8, sIsProcessed);
        insertStatement.execute();
        insertStatement.close();
    }

    /**
     * Every row, sorted by Callsign; the push task opens mDb before calling this and closes the
     * cursor itself.
     */
    public Cursor getAll() {
	      return mDb.query("requestlist", new String[] {
	    		  "_id",
				  "repeaterid",
				  "Callsign",
				  "DateInsert",
				  "reason",
				  "additional",
				  "contact",
				  "isProcessed"},
	        null, null, null, null, "Callsign");
    }
    
    /**
     * A null projection returns all columns; the id is an int, so the clause reads e.g. _id=42.
     */
    public Cursor getOne(int id) {
	      return mDb.query("requestlist", null, "_id=" + id, null, null, null, null);
    }
    
    /**
     * Rows for one repeater, newest DateInsert first; the caller owns the cursor and must close
     * it.
     */
    public Cursor getAllForRepID(int iRepID) {
	      return mDb.query("requestlist", new String[] {
	    		  "_id",
				  "repeaterid",
				  "Callsign",
				  "DateInsert",
				  "reason",
				  "additional",
				  "contact",
				  "isProcessed"},
	        "repeaterid = " + iRepID, null, null, null, "DateInsert DESC");
    }
    
    /**
     * An update that matches no row changes nothing and raises no error.
     */
    public void setIsProcessedByID(int iRequestID, int iIsProcessed) {
        ContentValues editRow = new ContentValues();
        editRow.put("isProcessed", iIsProcessed);
        try {
            open();
    	      mDb.update("requestlist", editRow, "_id=" + iRequestID, null);
            mDb.close();
        } catch (SQLException e) {
            SG.sendException(
                    context,
                    getClass().getSimpleName(),
                    getClass().getSimpleName()
                            + "->"
                            + Thread.currentThread().getStackTrace()[2]
                            .getMethodName()
                            + "\n"
                            + e.toString(),
                    String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),
                    true
            );
        }
    }
    
    /**
     * COUNT(*) yields exactly one row, so the loop body runs once and iCnt holds that count; it
     * stays 0 only when the query throws. This method neither opens nor closes the database.
     */
    public int getCountForRepID(int iRepID) {
        String sQuery = "" +
                "SELECT COUNT(*) cnt " +
                "FROM requestlist " +
                "WHERE repeaterid = " + String.valueOf(iRepID);
        int iCnt = 0;
        try {
            Cursor curr = mDb.rawQuery(sQuery, null);
            if (curr.getCount() > 0) {
                if (curr.moveToFirst()) {
                    do {
                        iCnt = curr.getInt(curr.getColumnIndex("cnt"));
    
                    } while (curr.moveToNext());
                }
            }
            curr.close();
        }catch (Exception e) {
            SG.sendException(
                    context,
                    getClass().getSimpleName(),
                    getClass().getSimpleName()
                            + "->"
                            + Thread.currentThread().getStackTrace()[2]
                            .getMethodName()
                            + "\n"
                            + e.toString(),
                    String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),
                    true
            );
        }
        return iCnt;
    }
    
    /**
     * Counts unprocessed requests on repeaters whose Submitter_Callsign equals the stored
     * callsign, which is bound as a query parameter.
     */
    public int getCountNotFix() {
        String sQuery = "" +
                "SELECT COUNT(*) cnt " +
                "FROM requestlist " +
                "WHERE isProcessed = 0 " +
                "and repeaterid in (" +
                "SELECT rp._id " +
                "FROM repeaters rp " +
                "WHERE rp.Submitter_Callsign = ?)";
        // String.valueOf turns a null callsign into the text "null" instead of passing null to
        // rawQuery.
        String[] queryArgs = new String[] {String.valueOf(userDB.getCallsign())};
        int iCnt = 0;
        try {
            open();
            Cursor curr = mDb.rawQuery(sQuery, queryArgs);
            if (curr.getCount() > 0) {
                if (curr.moveToFirst()) {
                    do {
                        iCnt = curr.getInt(curr.getColumnIndex("cnt"));

                    } while (curr.moveToNext());
                }
            }
            curr.close();
        }catch (Exception e) {
            SG.sendException(
                    context,
                    getClass().getSimpleName(),
                    getClass().getSimpleName()
                            + "->"
                            + Thread.currentThread().getStackTrace()[2]
                            .getMethodName()
                            + "\n"
                            + e.toString(),
                    String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),
                    true
            );
        }finally {
            // The finally block runs on every path, including after a reported exception.
            close();
        }
        return iCnt;
    }
	
    /**
     * Returns null when no row matches the id.
     */
    public RequestListItem getByID(int iRequestID) {
    	RequestListItem retval = null;
    	// getOne does not open mDb, so it is opened here and closed in the finally block.
    	open();
        Cursor cursor = getOne(iRequestID);
        
        try {
            // looping through all rows, the last one is returned
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
						RequestListItem requestListItem = new RequestListItem(
								cursor.getInt(cursor.getColumnIndex("_id")),
								cursor.getString(cursor.getColumnIndex("repeaterid")),
								cursor.getString(cursor.getColumnIndex("Callsign")),
								cursor.getString(cursor.getColumnIndex("DateInsert")),
								cursor.getString(cursor.getColumnIndex("reason")),
								cursor.getString(cursor.getColumnIndex("additional")),
								cursor.getString(cursor.getColumnIndex("contact")),
								cursor.getString(cursor.getColumnIndex("isProcessed")));
                        retval = requestListItem;
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLException e) {
        	SG.sendException(
                    context,
                    getClass().getSimpleName(),
                    getClass().getSimpleName()
                            + "->"
                            + Thread.currentThread().getStackTrace()[2]
                            .getMethodName()
                            + "\n"
                            + e.toString(),
                    String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),
                    true
            );
        } finally {
        	cursor.close();
        	close();
        }
        
        return retval;
    }
    
    /**
     * Opens and closes the database around the delete; an id that is not present deletes nothing.
     */
    public void delete(int Id) {
    	open();
        mDb.delete("requestlist", "_id=" + Id, null);
        close();
    }

    /**
     * Builds an adapter holding one repeater's requests, newest first; when there are no rows it
     * returns an empty adapter. The context parameter, not the field, goes to the adapter and to
     * the exception report.
     */
    public RequestListItemAdapter getAllRequestsItemAdapter(Context context, int iRepID) {
		RequestListItemAdapter requestListItemAdapter = new RequestListItemAdapter(context);
        open();
        Cursor cursor = getAllForRepID(iRepID);
        
        try {
        	// looping through all rows and adding to list
			if ((cursor.getCount() > 0) && (cursor.moveToFirst())) {
				do {
					RequestListItem requestListItem = new RequestListItem(
							cursor.getInt(cursor.getColumnIndex("_id")),
							cursor.getString(cursor.getColumnIndex("repeaterid")),
							cursor.getString(cursor.getColumnIndex("Callsign")),
							cursor.getString(cursor.getColumnIndex("DateInsert")),
							cursor.getString(cursor.getColumnIndex("reason")),
							cursor.getString(cursor.getColumnIndex("additional")),
							cursor.getString(cursor.getColumnIndex("contact")),
							cursor.getString(cursor.getColumnIndex("isProcessed")));
					requestListItemAdapter.add(requestListItem);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
        	SG.sendException(
                    context,
                    getClass().getSimpleName(),
                    getClass().getSimpleName()
                            + "->"
                            + Thread.currentThread().getStackTrace()[2]
                            .getMethodName()
                            + "\n"
                            + e.toString(),
                    String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),
                    false);
        } finally {
        	cursor.close();
        	close();
        }
        
        return requestListItemAdapter;
	}
    
    /**
     * Without a callsign no task is started, and the listener gets bError false with the message
     * "Callsign not set" right away.
     */
    public void getFromNet(Context context) {
    	if((userDB.getCallsign() != null) && (userDB.getCallsign().length() > 0)) {
	    	GetRequestListFromNet getRequestListFromNet = new GetRequestListFromNet(context);
	    	getRequestListFromNet.execute();
    	} else {
    		loadFromNetEvent(false, "Callsign not set");
    	}
    }
    
    /**
     * Makes a new task on each call because an AsyncTask instance can execute only once; unlike
     * getFromNet, it does not check the callsign first.
     */
    public void pushToNet(Context context) {
    	PushRequestListToNet pushRequestListToNet = new PushRequestListToNet(context);
    	pushRequestListToNet.execute();
    }
    
    /**
     * onPreExecute runs on the UI thread and takes the wake lock, doInBackground posts the
     * credentials and rewrites the table on a worker thread, and onPostExecute releases the lock
     * and reports. AsyncTask makes the fields written in doInBackground visible to onPostExecute.
     */
    private class GetRequestListFromNet extends AsyncTask<String, Integer, String> {

    	// timing of the task
    	Date dtStart, dtEnd;

    	  // JSON Node names
		  private static final String TAG_SUCCESS = "success";
		  private static final String TAG_MESSAGE = "message";
		  /**
		   * Key of the array of request objects in a success reply.
		   */
		  private static final String TAG_REQUESTLIST = "requests";

		    // server script
		    private String sUrl = SG.sDomain + "get_requests_foreach_repid.php";
		    
		    // Creating JSON Parser object
		    JSONParser jParser = new JSONParser();
		    
		    /**
		     * Shadows the outer field and must be a MainActivity, because the dialog is reached by
		     * casting it.
		     */
		    private Context context;
		 
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Start time for the elapsed-time report in onPostExecute.
				dtStart = new Date();
				// hold a partial wake lock while the task runs
			    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
			         getClass().getName());
			    // Held until onPostExecute, so the CPU keeps running during the download even if
			    // the screen turns off.
			    mWakeLock.acquire();
				((MainActivity) context).progressDialog.setMessage(context.getString(R.string.mainactivity_reloaddata_progressdialog_requestlist_getFromNet_message));
				if (((MainActivity) context).progressDialog != null) {
					((MainActivity) context).progressDialog.show();
				}

			}
			
			JSONArray jArray = null;
			/**
			 * The outcome starts as no error with an empty message and is changed only by the
			 * branches below.
			 */
			Boolean bError = false;
			String sError = "";
			private PowerManager.WakeLock mWakeLock;

		    public GetRequestListFromNet(Context ctx) {
		    	this.context = ctx;
		    }
		    
		    /**
		     * getting all requests from url
		     * */
		    @Override
			protected String doInBackground(String... f_url) {
		        // Building Parameters
		        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        	try {
			        // URLEncoder.encode can throw UnsupportedEncodingException, which is an
			        // IOException and so goes to that clause.
			        params.add(new BasicNameValuePair("user", URLEncoder.encode(userDB.getCallsign(), "UTF-8")));
			        params.add(new BasicNameValuePair("pin", URLEncoder.encode(userDB.getPin(), "UTF-8")));

			        // getting JSON Object
	        		JSONObject json = jParser.makeHttpRequest(sUrl, "POST", params);
	
			        // getInt throws JSONException when success is missing or not a number, and
			        // that exception goes to the first outer catch.
			        int success = json.getInt(TAG_SUCCESS);

			        // Checking for SUCCESS TAG
			        if (success == 0) {
			        	bError = true;
			            sError = "Error : " + json.getString(TAG_MESSAGE);
			        } else if (success == -1) {
			        	bError = true;
			            sError = "Error : " + json.getString(TAG_MESSAGE);
			        } else if (success == 1) {
			            // request list received
			            sError = json.getString(TAG_MESSAGE);
			            // Getting Array of requests
			            jArray = json.getJSONArray(TAG_REQUESTLIST);
			            // An empty array skips the import, so the existing local rows stay as they
			            // are.
			            if(jArray.length() > 0) {
							//go through each item and add to DB
							try {
								open();
								// Putting the delete and all inserts in one transaction means either
								// every server row replaces the old ones or none do.
								mDb.beginTransaction();
								// Because every row is deleted first, local rows missing from the
								// reply are gone once the transaction commits.
								mDb.delete("requestlist", null, null);
								for (int i = 0; i < jArray.length(); i++) {
									// Sends the index and the total, e.g. 0 of 5 up to 4 of 5, to
									// onProgressUpdate on the UI thread.
									publishProgress(i, jArray.length());
									JSONObject json_data = jArray.getJSONObject(i);
									// requestid must be an integer, or getInt throws and the whole
									// import is rolled back.
									RequestListItem tempRequestItem = new RequestListItem(
											json_data.getInt("requestid"),
											json_data.getString("repeaterid").equals("null") ? "" : json_data.getString("repeaterid"),
											json_data.getString("callsign").equals("null") ? "" : json_data.getString("callsign"),
											json_data.getString("dateinsert").equals("null") ? "" : json_data.getString("dateinsert"),
											json_data.getString("reason").equals("null") ? "" : json_data.getString("reason"),
											json_data.getString("additional").equals("null") ? "" : json_data.getString("additional"),
											json_data.getString("contact").equals("null") ? "" : json_data.getString("contact"),
											json_data.getString("isProcessed").equals("null") ? "" : json_data.getString("isProcessed"));

									insert(tempRequestItem);
								}
								mDb.setTransactionSuccessful();
							} catch (Exception e2) {
								e2.printStackTrace();
								bError = true;
								sError = "Error : " + e2.toString();
								// The finally block runs first and rolls everything back. The
								// RuntimeException then leaves this inner try and is caught by the
								// outer try's last catch clause, so doInBackground still returns
								// normally with bError true.
								throw new RuntimeException("insertImpacts() failed");
							} finally {
								// endTransaction commits only when setTransactionSuccessful was
								// reached; otherwise every change since beginTransaction is
								// undone, and the old rows are kept.
								mDb.endTransaction();
								close();
							}
        					}			            
			        }
	        	} catch (JSONException ee) {
	        		// Reached for a bad reply or a missing key outside the import loop; JSON
	        		// errors inside the loop go through the inner catch instead.
	        		bError = true;
	        		sError = "Error : " + ee.toString();
	        		SG.sendException(
	    					context,
	    					getClass().getSimpleName(),
	    					getClass().getSimpleName()
	    							+ "->"
	    							+ Thread.currentThread().getStackTrace()[2]
	    							.getMethodName()
	    							+ "\n"
	    							+ ee.toString(),
	    					String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),
	    					false
	    				);
				} catch (IOException ie) {
					// A network failure is passed on as an error. Without a stored callsign (no
					// PIN set) encoding the user fails and lands below, and the chain goes on.
					bError = true;
					sError = "Error : " + ie.toString();
				} catch (Exception eee) {
					// Reports the exception but leaves bError and sError as earlier steps set
					// them.
					SG.sendException(
	    					context,
	    					getClass().getSimpleName(),
	    					getClass().getSimpleName()
	    							+ "->"
	    							+ Thread.currentThread().getStackTrace()[2]
	    							.getMethodName()
	    							+ "\n"
	    							+ eee.toString(),
	    					String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),
	    					false
	    				);
				}
		 
		        // onPostExecute reports from bError and sError, not from this return value.
		        return(null);
		    }
		    
		    @Override
			protected void onProgressUpdate(Integer... progress) {
		        // Switches the dialog to determinate mode; the values (2, 5) show 2 of 5.
		        super.onProgressUpdate(progress);
		        // setting progress and maximum
		        ((MainActivity) context).progressDialog.setIndeterminate(false);
		        ((MainActivity) context).progressDialog.setProgress(progress[0]);
		        ((MainActivity) context).progressDialog.setMax(progress[1]);
		    }

		    /**
		     * After completing background task
		     * **/
		    @Override
		    protected void onPostExecute(String file_url) {
		        // release the lock and reset the progress dialog
				mWakeLock.release();
		        ((MainActivity) context).progressDialog.hide();
		        ((MainActivity) context).progressDialog.setMessage("");
				((MainActivity) context).progressDialog.setMax(1);
				dtEnd = new Date();
				// Elapsed milliseconds since onPreExecute: a start at 1,000 ms and an end at 3,500
				// ms give 2,500.
				long lDiff = dtEnd.getTime() - dtStart.getTime();
				SG.sendTimeout(
						context,
						getClass().getSimpleName(),
						"Time measure",
						lDiff,
						"Getting RequestList from server",
						"RequestList");
		    	// Reported last, after the lock is released and the dialog is reset.
		    	loadFromNetEvent(bError, sError);
		    }
    }
    
    /**
     * Follows the same lifecycle as GetRequestListFromNet, but sends one POST per local row and
     * deletes each row the server accepts.
     */
    private class PushRequestListToNet extends AsyncTask<String, Integer, String> {

    	// timing of the task
    	Date dtStart, dtEnd;

    	  // JSON Node names
		  private static final String TAG_SUCCESS = "success";
		  private static final String TAG_MESSAGE = "message";
		  
		  // server script
		    private String url = SG.sDomain + "push_all_requestlist.php";
		    
		    // Creating JSON Parser object
		    JSONParser jsonParser = new JSONParser();
		    
		    /**
		     * Must be a MainActivity, because the dialog is reached by casting it.
		     */
		    private Context context;
		    private PowerManager.WakeLock mWakeLock;
		 
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dtStart = new Date();
				// hold a partial wake lock while the task runs
			    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
			         getClass().getName());
			    mWakeLock.acquire();
				((MainActivity) context).progressDialog.setMessage(context.getString(R.string.mainactivity_reloaddata_progressdialog_requestlist_pushToNet_message));
				if (((MainActivity) context).progressDialog != null) {
					((MainActivity) context).progressDialog.show();
				}

			}
			
			/**
			 * Once any row sets bError, it stays true for the rest of the loop.
			 */
			Boolean bError = false;
			String sError = "";

		    public PushRequestListToNet(Context ctx) {
		    	this.context = ctx;
		    }
		    
		    /**
		     * pushing all local requests to url
		     * */
		    @Override
			protected String doInBackground(String... f_url) {
		        // Building Parameters
		        List<NameValuePair> params = new ArrayList<NameValuePair>();
		        // getAll does not open mDb, so it is opened here and closed in the finally block.
		        open();
		        Cursor cursor = getAll();
				try {
		            // looping through all rows and pushing each one
		            if (cursor != null) {
		                // An empty table fails moveToFirst, so no request is sent and the listener
		                // gets bError false with an empty message.
		                if (cursor.moveToFirst()) {
		                    int i = 0;
		                    do {
		                    	// The post-increment sends 0 for the first row; with 3 rows the
		                    	// dialog shows 0, 1 and 2 of 3.
		                    	publishProgress(i++, cursor.getCount());
		                    	// Each POST carries this row's pairs only.
		                    	params.clear();
								params.add(new BasicNameValuePair("user", URLEncoder.encode(userDB.getCallsign(), "UTF-8")));
								params.add(new BasicNameValuePair("pin", URLEncoder.encode(userDB.getPin(), "UTF-8")));
								params.add(new BasicNameValuePair("requestid", cursor.getString(cursor.getColumnIndex("_id"))));
								params.add(new BasicNameValuePair("isProcessed", cursor.getString(cursor.getColumnIndex("isProcessed"))));
								// getting JSON Object    
		                		try {
									JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);

		        			        int success = json.getInt(TAG_SUCCESS);

		        			        // Checking for SUCCESS TAG
		        			        if (success == 0) {
		        			        	// The error is stored but does not stop the loop. The last
		        			        	// error's message reaches pushToNetEvent.
		        			        	bError = true;
		        			            sError = "Error : " + json.getString(TAG_MESSAGE);
		        			        } else if (success == -1) {
		        			        	bError = true;
		        			            sError = "Error : " + json.getString(TAG_MESSAGE);
		        			        } else {
		        			            // pushed, remove the local row; an earlier row's error is kept
		        			            if (!bError) sError = json.getString(TAG_MESSAGE);
										// Any code other than 0 or -1 counts as pushed, and the
										// row is removed by its _id.
										delete(cursor.getInt(cursor.getColumnIndex("_id")));
		        			        }
		        					
								} catch (Exception e) {
									// A failure for this row is recorded and reported, and the
									// loop goes on to the next row.
									bError = true;
									sError = "Error : " + e.toString();
									SG.sendException(
					    					context,
					    					getClass().getSimpleName(),
					    					getClass().getSimpleName()
					    							+ "->"
					    							+ Thread.currentThread().getStackTrace()[2]
					    							.getMethodName()
					    							+ "\n"
					    							+ e.toString(),
					    					String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),
					    					true
					    				);
								}
								
		                    } while (cursor.moveToNext());
		                }
		            }
			    } catch (SQLException e) {
			    	SG.sendException(
	    					context,
	    					getClass().getSimpleName(),
	    					getClass().getSimpleName()
	    							+ "->"
	    							+ Thread.currentThread().getStackTrace()[2]
	    							.getMethodName()
	    							+ "\n"
	    							+ e.toString(),
	    					String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),
	    					false);
			    } catch (UnsupportedEncodingException e) {
			    	// UTF-8 is always available; nothing to report
			    } finally {
			    	// Runs on every path, so the cursor and the database are closed even after an
			    	// SQLException.
			    	cursor.close();
			    	close();
			    }  
		        return(null);
		    }
		    
		    @Override
			protected void onProgressUpdate(Integer... progress) {
		        super.onProgressUpdate(progress);
		        // setting progress and maximum
		        ((MainActivity) context).progressDialog.setIndeterminate(false);
		        ((MainActivity) context).progressDialog.setProgress(progress[0]);
		        ((MainActivity) context).progressDialog.setMax(progress[1]);
		    }

		    /**
		     * After completing background task
		     * **/
		    @Override
		    protected void onPostExecute(String file_url) {
		        // release the lock and reset the progress dialog
		    	mWakeLock.release();
		        ((MainActivity) context).progressDialog.hide();
		        ((MainActivity) context).progressDialog.setMessage("");
				((MainActivity) context).progressDialog.setMax(1);
				dtEnd = new Date();
				long lDiff = dtEnd.getTime() - dtStart.getTime();
				SG.sendTimeout(
						context,
						getClass().getSimpleName(),
						"Time measure",
						lDiff,
						"Pushing RequestList to server",
						"RequestList");
				// When every row succeeds, sError holds the last row's success message.
				pushToNetEvent(bError, sError);
		    }
    }
	
}
