/*
 * Binds each RequestListItem to a requests_item row, showing callsign, insert date and reason, and
 * hiding the contact and additional fields when they hold too little text. The processed flag is
 * shown in a checkable view. Tapping that view flips the flag both in the item and, through the
 * RequestList built from the same context, in storage. It then raises bIsChanged so whoever owns
 * the adapter can tell an edit happened.
 */
package com.calteto.reps.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.calteto.reps.R;

public class RequestListItemAdapter extends ArrayAdapter<RequestListItem> {
	/**
	 * Any processed toggle sets this to true, and nothing here sets it back to false, so the owner
	 * must reset it to track a later round of edits.
	 */
	public boolean bIsChanged = false;
	RequestList requestList;
	public RequestListItemAdapter(Context context) {
		super(context, 0);
		requestList = new RequestList(context);
		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows come back with the previous item's content, so every field, visibility and
		// the listener below are set again on each bind.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.requests_item, null);
		}

		TextView tvCallsign = (TextView) convertView.findViewById(R.id.tvCallsign_request_item);
		tvCallsign.setText((getItem(position)).sCallsign);

		TextView tvDateInsert = (TextView) convertView.findViewById(R.id.tvDateInsert_request_item);
		tvDateInsert.setText((getItem(position)).sDateInsert);

		TextView tvContact = (TextView) convertView.findViewById(R.id.tvContact_request_item);
		// The field is shown only when longer than one character, so null, "" and a single
		// character such as "-" all hide the view.
		if((getItem(position)).sContact != null && (getItem(position)).sContact.length()>1){
			tvContact.setText((getItem(position)).sContact);
			tvContact.setVisibility(View.VISIBLE);
		}else tvContact.setVisibility(View.GONE);
		
		TextView tvReason = (TextView) convertView.findViewById(R.id.tvReason_request_item);
		tvReason.setText((getItem(position)).sReason);

		TextView tvAdditional = (TextView) convertView.findViewById(R.id.tvAdditional_request_item);
		if((getItem(position)).sAdditional != null && (getItem(position)).sAdditional.length()>1){
			tvAdditional.setText((getItem(position)).sAdditional);
			tvAdditional.setVisibility(View.VISIBLE);
		}else tvAdditional.setVisibility(View.GONE);
		
		final CheckedTextView ctvIsProcessed = (CheckedTextView) convertView.findViewById(R.id.ctvIsProcessed_request_item);
		// Null or "0" shows as unprocessed; any other value, such as "1", shows as checked.
		if((getItem(position)).sIsProcessed == null || (getItem(position)).sIsProcessed.equals("0"))
			ctvIsProcessed.setChecked(false);
		else ctvIsProcessed.setChecked(true);

		// The listener is replaced on each bind and captures this call's position, so a recycled
		// row acts on the item it now shows.
		ctvIsProcessed.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View view) {
			      if(ctvIsProcessed.isChecked()) {
			    	  ctvIsProcessed.setChecked(false);
			    	  getItem(position).sIsProcessed = "0";
			    	  requestList.setIsProcessedByID(getItem(position).Id, 0);
			      }else {
			    	  ctvIsProcessed.setChecked(true);
			    	  getItem(position).sIsProcessed = "1";
			    	  requestList.setIsProcessedByID(getItem(position).Id, 1);
			      }
			      bIsChanged = true;
			  }
			});
		return convertView;
	}
}
