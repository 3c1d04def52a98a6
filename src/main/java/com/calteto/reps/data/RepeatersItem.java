/*
 * Holds one repeater record as public mutable fields, almost all kept as text exactly as received,
 * with only the id, the frequency and the distance typed as numbers. The full constructor copies
 * every value in field order, while the empty one leaves objects null and numbers zero. compareTo
 * makes a list sortable by distance so the nearest item comes first, and toString joins every
 * field into one labelled line for logging.
 */
package com.calteto.reps.data;

public class RepeatersItem implements Comparable<RepeatersItem> {
    /**
     * Leaves every String null and Id, frequency and distance at zero; the adapter treats a zero
     * distance as unknown and leaves it out of the row.
     */
    public RepeatersItem(){
    }

    /**
     * Ties return 0 whatever the other fields hold, so a stable sort such as Collections.sort
     * keeps equal-distance items in their prior order; a NaN distance sorts after every number.
     */
    public int compareTo(RepeatersItem item) {
        // Orders by ascending distance, by the exact values.
        return Float.compare(dDistance, item.dDistance);
    }

    public String toString()
    {
        // String concatenation writes a null field as the text null instead of throwing, so a
        // partly filled item can still be logged.
        return "RepeaterItem: RepID="+String.valueOf(Id)+
                "; DateInsert="+sDateInsert+
                "; Submitter_Callsign="+sSubmitter_Callsign+
                "; Submitter_EMail="+sSubmitter_EMail+
                "; Repeater_Callsign="+sRepeater_Callsign+
                "; Freq_KHz="+String.valueOf(dFreq_KHz)+
                "; Offset_Sign="+sOffset_Sign+
                "; Offset_KHz="+sOffset_Hz+
                "; Latitude="+sLatitude+
                "; Longitude="+sLongitude+
                "; PL_Tone="+sPL_Tone+
                "; DCS_Tone="+sDCS_Tone+
                "; Echolink_Callsign="+sEcholink_Callsign+
                "; Echolink_Num="+sEcholink_Num+
                "; QTH="+sQTH+
                "; Country="+sCountry+
                "; Location="+sLocation+
                "; Tags="+sTags+
                "; Range_km="+sRange_km+
                "; Note="+sNote+
                "; IsActive="+sIsActive+
                "; sDStarChar="+sDStarChar+
                "; sAPRSdigit="+sAPRSdigit+
                "; sISDuplex="+sISDuplex+
                "; sISDStar="+sISDStar+
                "; sISEcholink="+sISEcholink+
                "; sISDigi="+sISDigi+
                "; sISAPRS="+sISAPRS+
                "; sISBeacon="+sISBeacon+
                "; sISFusion="+sISFusion+
                "; QSOCnt="+sQSOCnt+
                "; Lastdatechk="+sLastdatechk+
                "; Distance="+dDistance;
    }

    /**
     * Parameters follow the field order below; most are Strings, so swapping two neighbours still
     * compiles and only shows up as wrong text in the row.
     */
    public RepeatersItem(
            int id,
            String sDateInsert,
            String sSubmitter_Callsign,
            String sSubmitter_EMail,
            String sRepeater_Callsign,
            double dFreq_KHz,
            String sOffset_Sign,
            String sOffset_Hz,
            String sLatitude,
            String sLongitude,
            String sPL_Tone,
            String sDCS_Tone,
            String sEcholink_Callsign,
            String sEcholink_Num,
            String sQTH,
            String sCountry,
            String sLocation,
            String sTags,
            String sRange_km,
            String sNote,
            String sIsActive,
            String sDStarChar,
            String sAPRSdigit,
            String sISDuplex,
            String sISDStar,
            String sISEcholink,
            String sISDigi,
            String sISAPRS,
            String sISBeacon,
            String sISFusion,
            String sQSOCnt,
            String sLastdatechk,
            float dDistance)
    {
        this.Id = id;
        this.sDateInsert = sDateInsert;
        this.sSubmitter_Callsign = sSubmitter_Callsign;
        this.sSubmitter_EMail = sSubmitter_EMail;
        this.sRepeater_Callsign = sRepeater_Callsign;
        this.dFreq_KHz = dFreq_KHz;
        this.sOffset_Sign = sOffset_Sign;
        this.sOffset_Hz = sOffset_Hz;
        this.sLatitude = sLatitude;
        this.sLongitude = sLongitude;
        this.sPL_Tone = sPL_Tone;
        this.sDCS_Tone = sDCS_Tone;
        this.sEcholink_Callsign = sEcholink_Callsign;
        this.sEcholink_Num = sEcholink_Num;
        this.sQTH = sQTH;
        this.sCountry = sCountry;
        this.sLocation = sLocation;
        this.sTags = sTags;
        this.sRange_km = sRange_km;
        this.sNote = sNote;
        this.sIsActive = sIsActive;
        this.sDStarChar = sDStarChar;
        this.sAPRSdigit = sAPRSdigit;
        this.sISDuplex = sISDuplex;
        this.sISDStar = sISDStar;
        this.sISEcholink = sISEcholink;
        this.sISDigi = sISDigi;
        this.sISAPRS = sISAPRS;
        this.sISBeacon = sISBeacon;
        this.sISFusion = sISFusion;
        this.sQSOCnt = sQSOCnt;
        this.sLastdatechk = sLastdatechk;
        this.dDistance = dDistance;
    }

    /**
     * Passed unchanged to the click listener when the row's check-in button is tapped.
     */
    public int Id;
    public String sDateInsert;
    public String sSubmitter_Callsign;
    public String sSubmitter_EMail;
    public String sRepeater_Callsign;
    /**
     * Kilohertz value that the adapter prints with four to nine significant digits.
     */
    public double dFreq_KHz;
    public String sOffset_Sign;
    public String sOffset_Hz;
    /**
     * Latitude and longitude are parsed with Double.valueOf when the row is drawn, so when present
     * they must be numeric text.
     */
    public String sLatitude;
    public String sLongitude;
    public String sPL_Tone;
    public String sDCS_Tone;
    public String sEcholink_Callsign;
    public String sEcholink_Num;
    public String sQTH;
    public String sCountry;
    public String sLocation;
    public String sTags;
    public String sRange_km;
    public String sNote;
    /**
     * Counts as active only when it equals "1"; the adapter calls equals on it directly, so a null
     * value fails while the row is drawn.
     */
    public String sIsActive;
    public String sDStarChar;
    public String sAPRSdigit;
    /**
     * Flags hold "1" when set. Only sISDuplex is null-checked by the adapter; the other six are
     * called with equals directly and must be non-null.
     */
    public String sISDuplex;
    public String sISDStar;
    public String sISEcholink;
    public String sISDigi;
    public String sISAPRS;
    public String sISBeacon;
    public String sISFusion;
    /**
     * Kept as text; the adapter treats null or "0" as no contacts.
     */
    public String sQSOCnt;
    /**
     * Expected as yyyy-MM-dd hh:mm:ss; text that fails to parse leaves the count shown without a
     * date.
     */
    public String sLastdatechk;
    /**
     * Sort key for compareTo; shown next to the callsign only when greater than zero.
     */
    public float dDistance;
}
