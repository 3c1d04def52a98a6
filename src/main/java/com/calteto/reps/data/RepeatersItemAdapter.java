/*
 * Binds each RepeatersItem to a row of R.layout.repeater_item: callsign with distance, contact
 * count with last-check date, frequency with offset and duplex mark, tone, submitter with insert
 * date, a type icon, location text with a bearing arrow toward the repeater, and a check-in
 * button. The public orientation and screenlayout fields, set by the caller, decide whether paired
 * values share one line or split over two. The button appears only when UserDB holds a non-empty
 * PIN, and a tap forwards the item's Id to the listener given through setHandlerListener. Rows are
 * recycled, so each bind resets every view it may have changed.
 */
package com.calteto.reps.data;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calteto.reps.BtnClickListener;
import com.calteto.reps.R;
import com.calteto.reps.SG;
import com.calteto.reps.jham.RepsLocation;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RepeatersItemAdapter extends ArrayAdapter<RepeatersItem> {
    /**
     * Only ORIENTATION_LANDSCAPE changes the layout; with it, or a large screen, paired values
     * stay on one line.
     */
    public int orientation=Configuration.ORIENTATION_UNDEFINED;
    /**
     * Masked with SCREENLAYOUT_SIZE_MASK before comparison, so the full screenLayout bits may be
     * stored here.
     */
    public int screenlayout=Configuration.SCREENLAYOUT_SIZE_NORMAL;
    /**
     * Stays null until setHandlerListener is called; taps are ignored meanwhile.
     */
    private BtnClickListener mClickListener = null;
    /**
     * Queried for the PIN on every bind to decide the button's visibility.
     */
    UserDB userDB;
    Context context;

    public RepeatersItemAdapter(Context context){
        // Resource 0 is passed because getView inflates its own layout instead of using
        // ArrayAdapter's default row.
        super(context, 0);
        userDB = new UserDB(context);
        this.context = context;
    }

    public void setHandlerListener(BtnClickListener listener) {
        // One listener serves all rows, and onClick reads this field at tap time, so replacing it
        // also affects rows already on screen.
        mClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.repeater_item, null);
        }
        // Source pattern reads stored text such as "2020-05-01 10:00:00"; output is
        // day-month-year. A ParseException is caught and only printed.
        SimpleDateFormat dateFormatSourcePattern = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        SimpleDateFormat dateFormatOut = new SimpleDateFormat("dd-MM-yyyy");
        // sDate is reused. It first holds the last-check date for the QSO line, and is later
        // overwritten by the insert date, shown as stored when it does not parse. A count without
        // a usable last-check date is shown alone.
        String sDate = null;

        ImageView ivImageRepeaterType = convertView.findViewById(R.id.ivImage_repeater_item);
        TextView tvRepeaterCallsign = convertView.findViewById(R.id.tvRepeaterCallsign_repeater_item);
        // Zero, negative or NaN distance fails this test, so the callsign stands alone.
        if(getItem(position).dDistance > 0){
            tvRepeaterCallsign.setText(getItem(position).sRepeater_Callsign + ", " + SG.formatDist(getItem(position).dDistance));
        }else{
            tvRepeaterCallsign.setText(getItem(position).sRepeater_Callsign);
        }

        TextView tvQSOCnt = convertView.findViewById(R.id.tvsQSOCnt_repeater_item);
        // Four rejections: null, the literal text null, the trimmed empty-count resource string,
        // and an empty string; any of them leaves sDate null.
        if(getItem(position).sLastdatechk!=null && !getItem(position).sLastdatechk.equals("null") && !getItem(position).sLastdatechk.equals(context.getString(R.string.RepeaterItemAdapter_getView_tvQSOCnt_emptytext).trim()) && !getItem(position).sLastdatechk.isEmpty()){
            String sLastdatechk = getItem(position).sLastdatechk;
            try {
                Date convertedDate = dateFormatSourcePattern.parse(sLastdatechk);
                sDate = dateFormatOut.format(convertedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if(getItem(position).sQSOCnt!=null && !getItem(position).sQSOCnt.equals("0")){
            // Example: count "3" with a last check of "2020-05-01 10:00:00" shows "3
            // (01-05-2020)". Without a usable date it shows "3".
            tvQSOCnt.setText(sDate != null ? String.format("%s (%s)", getItem(position).sQSOCnt, sDate) : getItem(position).sQSOCnt);
        }else{
            // A null or "0" count shows the empty-count resource text even when a last-check date
            // exists.
            tvQSOCnt.setText(context.getString(R.string.RepeaterItemAdapter_getView_tvQSOCnt_emptytext));
        }

        TextView tvFreqAndOffset = convertView.findViewById(R.id.tvFreqAndOffset_repeater_item);
        // Any value other than "1" greys the row; colours are set on both paths because rows are
        // recycled.
        if(getItem(position).sIsActive.equals("1")){
            tvFreqAndOffset.setTextColor(context.getResources().getColor(R.color.text_regular_color));
            tvRepeaterCallsign.setTextColor(context.getResources().getColor(R.color.text_regular_color));
        }else{
            tvFreqAndOffset.setTextColor(context.getResources().getColor(R.color.text_inactive_color));
            tvRepeaterCallsign.setTextColor(context.getResources().getColor(R.color.text_inactive_color));
        }

        TextView tvNote = convertView.findViewById(R.id.tvNote_repeater_item);
        // Set only when the inflated layout contains a note view.
        if (tvNote !=null)
            tvNote.setText(getItem(position).sNote);

        // Significant-digits pattern with four to nine digits and a kHz suffix; for example
        // 145612.5 becomes "145612.5kHz".
        DecimalFormat df = new DecimalFormat("@@@@#####kHz");
        String sFreqOffset = df.format(getItem(position).dFreq_KHz);
        // A null or "0" offset adds nothing; otherwise, e.g. "-600" yields "145612.5kHz(-600)" on
        // large or landscape screens and a line break before the parenthesis elsewhere.
        if (getItem(position).sOffset_Hz != null && !getItem(position).sOffset_Hz.equals("0")) {
            if (((screenlayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) || orientation == Configuration.ORIENTATION_LANDSCAPE) {
                sFreqOffset = sFreqOffset + "(" + getItem(position).sOffset_Hz + ")";
            } else {
                sFreqOffset = sFreqOffset + "\n(" + getItem(position).sOffset_Hz + ")";
            }
        }
        if(getItem(position).sISDuplex!=null &&getItem(position).sISDuplex.equals("1"))
        {
            sFreqOffset=sFreqOffset+context.getString(R.string.RepeaterItemAdapter_getView_sFreqOffset_duplex);
        }

        tvFreqAndOffset.setText(sFreqOffset);

        TextView tvPLorDCS = convertView.findViewById(R.id.tvPLorDCS_repeater_item);
        // A CTCSS tone wins over DCS; with neither, the label is hidden but still given the
        // no-tone text.
        if(getItem(position).sPL_Tone !=null && !getItem(position).sPL_Tone.isEmpty()){
            tvPLorDCS.setVisibility(View.VISIBLE);
            tvPLorDCS.setText(context.getString(R.string.RepeaterItemAdapter_getView_tvPLorDCS_text_CTCSS) + getItem(position).sPL_Tone);
        }else if(getItem(position).sDCS_Tone !=null && !getItem(position).sDCS_Tone.isEmpty()) {
            tvPLorDCS.setVisibility(View.VISIBLE);
            tvPLorDCS.setText(context.getString(R.string.RepeaterItemAdapter_getView_tvPLorDCS_text_DCS) + getItem(position).sDCS_Tone);
        }else{
            tvPLorDCS.setVisibility(View.GONE);
            tvPLorDCS.setText(context.getString(R.string.RepeaterItemAdapter_getView_tvPLorDCS_text_WO));
        }
        // Repeats the activity colouring and also colours the tone label, green when active.
        if(getItem(position).sIsActive.equals("1")){
            tvFreqAndOffset.setTextColor(context.getResources().getColor(R.color.text_regular_color));
            tvPLorDCS.setTextColor(context.getResources().getColor(R.color.text_green_color));
            tvRepeaterCallsign.setTextColor(context.getResources().getColor(R.color.text_regular_color));
        }else{
            tvFreqAndOffset.setTextColor(context.getResources().getColor(R.color.text_inactive_color));
            tvPLorDCS.setTextColor(context.getResources().getColor(R.color.text_inactive_color));
            tvRepeaterCallsign.setTextColor(context.getResources().getColor(R.color.text_inactive_color));
        }

        TextView tvSubmitterInfo = convertView.findViewById(R.id.tvSubmitterInfo_repeater_item);
        String dateInsert = getItem(position).sDateInsert;
        // Starts from the raw insert date so text that fails to parse is shown as stored.
        sDate = dateInsert;
        try {
            Date convertedDate = dateFormatSourcePattern.parse(dateInsert);
            sDate = dateFormatOut.format(convertedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Same one-line or two-line rule as the frequency offset.
        if(((screenlayout&Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_LARGE)||orientation==Configuration.ORIENTATION_LANDSCAPE){
            tvSubmitterInfo.setText("@" +
                    getItem(position).sSubmitter_Callsign + ", " + sDate);
        }else{
            tvSubmitterInfo.setText("@" +
                    getItem(position).sSubmitter_Callsign + "\n" + sDate);
        }

            // First flag equal to "1" wins, in the order Echolink, APRS, D-Star, beacon, Fusion,
            // digital; otherwise the plain repeater icon is used, so every bind replaces the
            // recycled image.
            if (getItem(position).sISEcholink.equals("1")) {
                Drawable iconEcholink = convertView.getResources().getDrawable(R.drawable.ic_echolink);
                ivImageRepeaterType.setImageDrawable(iconEcholink);
            }
            else if (getItem(position).sISAPRS.equals("1")) {
                Drawable iconAPRS = convertView.getResources().getDrawable(R.drawable.ic_aprs);
                ivImageRepeaterType.setImageDrawable(iconAPRS);
            }
            else if (getItem(position).sISDStar.equals("1")) {
                Drawable iconDStar = convertView.getResources().getDrawable(R.drawable.ic_dstar);
                ivImageRepeaterType.setImageDrawable(iconDStar);
            }
            else if (getItem(position).sISBeacon.equals("1")) {
                Drawable iconDigi = convertView.getResources().getDrawable(R.drawable.ic_beacon);
                ivImageRepeaterType.setImageDrawable(iconDigi);
            }
            else if (getItem(position).sISFusion.equals("1")) {
                Drawable iconDigi = convertView.getResources().getDrawable(R.drawable.ic_fusion);
                ivImageRepeaterType.setImageDrawable(iconDigi);
            }
            else if (getItem(position).sISDigi.equals("1")) {
                Drawable iconDigi = convertView.getResources().getDrawable(R.drawable.ic_digi);
                ivImageRepeaterType.setImageDrawable(iconDigi);
            }
            else {
                Drawable iconRepeater = convertView.getResources().getDrawable(R.drawable.ic_repeater);
                ivImageRepeaterType.setImageDrawable(iconRepeater);
            }


        TextView tvLocation = convertView.findViewById(R.id.tvLocation_repeater_item);

        // Example: location "Hill" and QTH "KN22" give "Hill," followed by the QTH label and
        // "KN22"; without a QTH the locator is computed from the coordinates through toMaidenhead.
        String sQTH = "";
        if(getItem(position).sLocation != null && !getItem(position).sLocation.isEmpty())
        {
            sQTH += getItem(position).sLocation + ",";
        }
        if(getItem(position).sQTH != null && !getItem(position).sQTH.isEmpty())
        {
            sQTH += context.getString(R.string.RepeaterItemAdapter_getView_sQTH) + getItem(position).sQTH;
        }else if (getItem(position).sLatitude != null && !getItem(position).sLatitude.isEmpty() && getItem(position).sLongitude != null && !getItem(position).sLongitude.isEmpty()) {
            // Double.valueOf throws NumberFormatException on non-numeric coordinates, which stops
            // the bind.
            RepsLocation rl1 = new RepsLocation(Double.valueOf(getItem(position).sLatitude), Double.valueOf(getItem(position).sLongitude));
            sQTH += context.getString(R.string.RepeaterItemAdapter_getView_sQTH) + rl1.toMaidenhead();
        }
        // A recycled row's arrow is cleared; the branch below draws this repeater's own.
        ImageView ivDirection = convertView.findViewById(R.id.ivDirection_repeater_item);
        ivDirection.setImageDrawable(null);
        // Needs both the device location from SG.getLocation() and the repeater's coordinates;
        // otherwise no azimuth text and an empty arrow.
        if (SG.getLocation() != null && getItem(position).sLatitude != null && !getItem(position).sLatitude.isEmpty() && getItem(position).sLongitude != null && !getItem(position).sLongitude.isEmpty()) {
            RepsLocation rl1 = new RepsLocation(Double.valueOf(getItem(position).sLatitude), Double.valueOf(getItem(position).sLongitude));
            RepsLocation rl2 = new RepsLocation(SG.getLocation().getLatitude(), SG.getLocation().getLongitude());
            if(!String.valueOf(rl1.getBearing(rl2)).isEmpty()) {
                DecimalFormat dfBearing = new DecimalFormat("###" + Character.toString('\u00B0'));
                // Breaks the line before the azimuth only when text already exists and the layout
                // is narrow.
                if(!sQTH.isEmpty() && ((screenlayout&Configuration.SCREENLAYOUT_SIZE_MASK)!=Configuration.SCREENLAYOUT_SIZE_LARGE) && orientation!=Configuration.ORIENTATION_LANDSCAPE) {
                    sQTH += "\n";
                }
                // Bearing runs from the device (rl2) to the repeater (rl1) and is rounded to whole
                // degrees, e.g. 87.6 shows as "88°"; the arrow bitmap is rotated by the same
                // angle.
                sQTH += context.getString(R.string.RepeaterItemAdapter_getView_sQTH_Azimut) + dfBearing.format(rl2.getBearing(rl1));
                Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_bearing_direction);
                ivDirection.setImageBitmap(SG.RotateBitmap(bm, (float) rl2.getBearing(rl1)));
            }
        }

        // When no location text was built, the label is emptied so a recycled row shows none.
        if(!sQTH.isEmpty()){
            tvLocation.setText(sQTH);
        } else {
            tvLocation.setText("");
        }

        Button btnCheckin = convertView.findViewById(R.id.btnCheckin_repetear_item);
        // INVISIBLE keeps the button's space, so row layout does not shift between users with and
        // without a PIN.
        if(userDB.getPin()!=null&&!userDB.getPin().isEmpty()){
            btnCheckin.setVisibility(View.VISIBLE);
        }else{
            btnCheckin.setVisibility(View.INVISIBLE);
        }
        // A new listener is attached on every bind so a recycled button never reports its previous
        // row.
        btnCheckin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the tap through SG.sendHitEvents before forwarding it.
                SG.sendHitEvents(context, this.getClass().getSimpleName(), "Observing", "Observing for selected Repeater", "by User");
                if(mClickListener!=null){

                    // getItem(position) runs at tap time, so if the data changed since binding,
                    // the Id comes from whatever item now holds that position.
                    mClickListener.onBtnClick(
                            getItem(position).Id
                    );
                }
            }
        });

        return convertView;
    }
}
