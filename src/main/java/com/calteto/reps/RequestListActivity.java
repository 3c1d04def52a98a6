/*
 * Shows the requests stored for one repeater in a list and reports back whether they changed. The
 * repeater id arrives as the RepID extra. onCreate links the list to an empty-state text and calls
 * fillRequestList, which opens a RequestList, sets the adapter field and closes it again.
 * onBackPressed later reads that same adapter to build the result.
 */
package com.calteto.reps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.calteto.reps.data.RequestList;
import com.calteto.reps.data.RequestListItemAdapter;
import com.calteto.reps.data.UserDB;

public class RequestListActivity extends ActionBarActivity {
	ListView lvViewRequestList;
	RequestListItemAdapter adapter;
	UserDB userDB;
	int iRepId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_list_activity);
		SG.sendScreenView(getApplicationContext(), getClass().getSimpleName());
		
		//initial objects
		userDB = new UserDB(this);
		lvViewRequestList = (ListView) findViewById(R.id.lvViewRequestList);
		final TextView emptyText = (TextView) findViewById(R.id.tvEmptyRequestList);
		// When no adapter is set, or the adapter is empty, the ListView shows this text instead,
		// which covers both a missing extra and a zero count.
		lvViewRequestList.setEmptyView(emptyText);
		fillRequestList();
	}

	@Override
	public void onBackPressed() {
		if (adapter != null) { //Test if the items have changed
			Intent resultIntent = new Intent();
			resultIntent.putExtra("isChanged", adapter.bIsChanged);
			// The result is set only when an adapter was built; otherwise the activity finishes
			// without one and the caller receives the default cancelled code.
			setResult(Activity.RESULT_OK, resultIntent);
		}

		finish();
	}

	private void fillRequestList() {
		//prepare data
		RequestList requestList = new RequestList(this);
		Bundle extras = getIntent().getExtras();
		
		// Called before the try, so the finally only closes a handle that actually opened; if open
		// throws, the exception leaves onCreate.
		requestList.open();
		try {
			if (extras != null) {
				iRepId = extras.getInt("RepID");
				int iCountRec = requestList.getCountForRepID(iRepId);
				// Because of this check, adapter stays null for a repeater with no requests, and
				// onBackPressed then sends no result.
				if (iCountRec > 0) {
					adapter = requestList.getAllRequestsItemAdapter(this, iRepId);
					if (adapter != null) {
						//refresh list
						adapter.notifyDataSetChanged();
						lvViewRequestList.setAdapter(adapter);
					}
				}
			}
		} catch (Exception e) {
			SG.sendException(getApplicationContext(), getClass().getSimpleName(), getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n" + e.toString(), String.valueOf(Thread.currentThread()
					.getStackTrace()[2].getLineNumber()), true);
		} finally {
			requestList.close();
		}
	}
}
