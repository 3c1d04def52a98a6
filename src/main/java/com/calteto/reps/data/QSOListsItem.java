/*
 * Holds one QSO record as public fields, all strings except the integer ID, matching the qsolist
 * columns, and its toString joins them into one line.
 */
package com.calteto.reps.data;

public class QSOListsItem {
	public int Id;
	public String sRepeaterid;
	public String sCallsign;
	public String sDateInsert;
	public String sIsHeard;
	public String sIsTransmit;
	public String sReadability;
	public String sAudibility;
	public String sLatitude;
	public String sLongitude;
	public String sCallsignTo;
	public String sNote;

	/**
	 * Arguments follow the same order as QSOLists.insert, so swapping two strings still compiles
	 * but stores values in the wrong fields.
	 */
	public QSOListsItem(int id, String sRepeaterID, String sCallsign, 
			   						String sDateInsert, String sIsHeard, String sIsTransmit, 
			   						String sReadability, String sAudibility, String sLatitude, 
			   						String sLongitude, String sCallsignTo, String sNote) {
		Id = id;
        sRepeaterid = sRepeaterID;
        this.sCallsign = sCallsign;
        this.sDateInsert = sDateInsert;
        this.sIsHeard = sIsHeard;
        this.sIsTransmit = sIsTransmit;
        this.sReadability = sReadability;
        this.sAudibility = sAudibility;
        this.sLatitude = sLatitude;
        this.sLongitude = sLongitude;
        this.sCallsignTo = sCallsignTo;
        this.sNote = sNote;
	}

	@Override
	public String toString() {
		// Joins the fields as Name=value pairs separated by semicolons; null fields print as null.
		return "QSOListsItem: Id=" + Id + "; Repeaterid=" + sRepeaterid + "; DateInsert=" + sDateInsert + "; " +
		  "IsHeard=" + sIsHeard + "; IsTransmit=" + sIsTransmit + "; " +
		  "Readability=" + sReadability + "; Audibility=" + sAudibility + "; Latitude=" + sLatitude + "; Longitude=" + sLongitude + "; " +
		  "CallsignTo=" + sCallsignTo + "; Note=" + sNote;
	}
}
