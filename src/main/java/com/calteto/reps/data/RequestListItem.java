/*
 * Holds one request row as public fields in table column order. Every column except the id is kept
 * as a string, isProcessed included.
 */
package com.calteto.reps.data;

public class RequestListItem implements Comparable<RequestListItem> {
    public int Id;
    public String sRepeaterID, sCallsign, sDateInsert, sReason, sAdditional, sContact, sIsProcessed;
	
	public RequestListItem(int _id,
						   String sRepeaterID,
						   String sCallsign,
						   String sDateInsert,
						   String sReason,
						   String sAdditional,
						   String sContact,
						   String sIsProcessed) {
		this.Id = _id;
		this.sRepeaterID = sRepeaterID;
		this.sCallsign = sCallsign;
		this.sDateInsert = sDateInsert;
		this.sReason = sReason;
		this.sAdditional = sAdditional;
		this.sContact = sContact;
        this.sIsProcessed = sIsProcessed;
    }
	
	@Override
	public String toString() {
	  return ("RequestsItem: Id=" + Id + "; RepeaterID=" + sRepeaterID + "; Callsign=" + sCallsign + "; DateInsert=" + sDateInsert + "; Reason=" + sReason + "; Additional=" + sAdditional + "; Contact=" + sContact + "; isProcessed=" + sIsProcessed);
	}

	/**
	 * Collections.sort is stable, so sorting a list of these items leaves them in their existing
	 * order.
	 */
	@Override
	public int compareTo(RequestListItem o) {
        // all items are treated as equal
        return 0;
    }

}
