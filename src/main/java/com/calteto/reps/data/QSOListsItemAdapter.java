/*
 * Binds each QSO record to one row of the qso_item layout, showing its date, callsigns,
 * readability, heard and transmit flags, note and distance. getView reuses a recycled row when one
 * is given and sets every field's text and visibility on each call, so nothing from a previous
 * item stays on screen. Distance and locator text appear only when the adapter's reference
 * position and the item's own coordinates are all present and non-zero.
 */
package com.calteto.reps.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calteto.reps.R;
import com.calteto.reps.SG;

public class QSOListsItemAdapter extends ArrayAdapter<QSOListsItem> {
    /**
     * Reference position for distances, read on each getView call, so new values apply to rows
     * drawn afterwards; while either coordinate is 0, no row shows a distance.
     */
    public Float fLatitude = 0.0f;
    public Float fLongitude = 0.0f;
    Context context;

    public QSOListsItemAdapter(Context context) {
        // Resource id 0 is passed because getView inflates qso_item itself and never uses the base
        // class's layout.
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no recycled row is available; a reused row keeps its old texts
        // and visibilities, which every branch below overwrites.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.qso_item, null);
        }

        TextView tvDateInsert = (TextView) convertView.findViewById(R.id.tvDateInsert_qsoitem);
        tvDateInsert.setText(getItem(position).sDateInsert);

        TextView tvCallsign = (TextView) convertView.findViewById(R.id.tvCallsign_qsoitem);
        tvCallsign.setText(getItem(position).sCallsign);

        TextView tvCallsignTo = (TextView) convertView.findViewById(R.id.tvCallsignTo_qsoitem);
        // A null or empty target callsign hides the field; otherwise it shows " =>" followed by
        // the target callsign.
        if (getItem(position).sCallsignTo == null || getItem(position).sCallsignTo.isEmpty()) {
            tvCallsignTo.setText("");
            tvCallsignTo.setVisibility(View.GONE);
        } else {
            tvCallsignTo.setVisibility(View.VISIBLE);
            tvCallsignTo.setText(" =>" + getItem(position).sCallsignTo);
        }

        TextView tvReadabilityAudibility = (TextView) convertView.findViewById(R.id.tvReadabilityAudibility_qsoitem);

        // Readability "0" hides the field; sReadability must be non-null for equals to be called.
        if (!getItem(position).sReadability.equals("0")) {
            tvReadabilityAudibility.setText(context.getString(R.string.QSOListsItemAdapter_getView_textReadabilityAudibility_text) + getItem(position).sReadability + context.getString(R.string.QSOListsItemAdapter_getView_textReadabilityAudibility_text1));
            tvReadabilityAudibility.setVisibility(View.VISIBLE);
        } else {
            tvReadabilityAudibility.setText("");
            tvReadabilityAudibility.setVisibility(View.GONE);
        }

        TextView tvIsHeardTransmit = (TextView) convertView.findViewById(R.id.tvIsHeardTransmit_qsoitem);
        // The two flags combine into one text: heard only gives text, both give text followed by
        // text1, transmit only gives text2, and neither leaves the field empty but still visible.
        if (getItem(position).sIsHeard.equals("1")) {
            tvIsHeardTransmit.setText(context.getString(R.string.QSOListsItemAdapter_getView_textIsHeardTransmit_text));
        } else {
            tvIsHeardTransmit.setText("");
        }

        if (getItem(position).sIsTransmit.equals("1")) {
            if (tvIsHeardTransmit.getText().length() > 0) {
                tvIsHeardTransmit.setText(tvIsHeardTransmit.getText() + context.getString(R.string.QSOListsItemAdapter_getView_textIsHeardTransmit_text1));
            } else {
                tvIsHeardTransmit.setText(context.getString(R.string.QSOListsItemAdapter_getView_textIsHeardTransmit_text2));
            }
        }

        TextView tvNote = (TextView) convertView.findViewById(R.id.tvNote_qsoitem);
        if (!getItem(position).sNote.equals("")) {
            tvNote.setText(getItem(position).sNote);
            tvNote.setVisibility(View.VISIBLE);
        } else {
            tvNote.setText("");
            tvNote.setVisibility(View.GONE);
        }

        TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance_qsoitem);
        // Coordinates that pass these checks are parsed with Float.valueOf and Double.valueOf, so
        // they must be numeric text; the distance comes from SG.gps2distance and the bracketed
        // part from SG.getQTH.
        if (fLatitude != 0 && fLongitude != 0 && !getItem(position).sLatitude.equals("0") && !getItem(position).sLongitude.equals("0")
                && !getItem(position).sLatitude.isEmpty() && !getItem(position).sLongitude.isEmpty() ) {
            tvDistance.setText(context.getString(R.string.QSOListsItemAdapter_getView_textDistance_text) + SG.gps2distance(fLatitude, fLongitude, Float.valueOf(getItem(position).sLatitude), Float.valueOf(getItem(position).sLongitude))
                    + " (" + SG.getQTH(Double.valueOf(getItem(position).sLatitude),Double.valueOf(getItem(position).sLongitude) )+ ") ");
            tvDistance.setVisibility(View.VISIBLE);
        } else {
            tvDistance.setText("");
            tvDistance.setVisibility(View.GONE);
        }

        return convertView;
    }
}
