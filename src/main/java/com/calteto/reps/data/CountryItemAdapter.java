/*
 * Shows country names as checkable rows and keeps the checked names in arrayCountries, separate
 * from the recycled row views. Clicking a row toggles it, updates that list and sets bIsChanged;
 * while the SG flag is unset, the click also shows a warning dialog once. The selection converts
 * to and from a quoted, comma-separated string through getsCountryChecked and setsCountryChecked.
 */
package com.calteto.reps.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.calteto.reps.Logger;
import com.calteto.reps.R;
import com.calteto.reps.SG;

import java.util.ArrayList;

public class CountryItemAdapter  extends ArrayAdapter<CountryItem> {

    private final Context _context;
    public boolean bIsChanged = false; // True when clicked on Checkbox
    //------------------------------------------------------------------------------------------
    private ArrayList<String> arrayCountries; // Countries, user likes to see
    private String sCountryChecked; // Comma separated checked Countries


    public CountryItemAdapter(Context context) {
        // The layout id is 0 because getView inflates country_item itself.
        super(context, 0);
        _context = context;
        arrayCountries = new ArrayList<String>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.country_item, null);
        }

        // A new listener is attached on each bind, capturing this row's view, so a recycled view
        // always acts on the name it currently shows.
        final CheckedTextView ctvCountry = (CheckedTextView) convertView.findViewById(R.id.ctvCountry_country_item);
        ctvCountry.setText((getItem(position)).sCountry);
        ctvCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctvCountry.isChecked()) {
                    ctvCountry.setChecked(false);

                    // The contains checks keep the list free of duplicates and avoid removing a
                    // name that is absent.
                    if (arrayCountries.contains(ctvCountry.getText().toString()))
                        arrayCountries.remove(ctvCountry.getText().toString());
                } else {
                    ctvCountry.setChecked(true);

                    if (!arrayCountries.contains(ctvCountry.getText().toString()))
                        arrayCountries.add(ctvCountry.getText().toString());
                }
                bIsChanged = true;

                // The flag is set even when showing the dialog fails, so the warning is attempted
                // only once while SG keeps it set.
                if (!SG.isbShownWarningRestart()) {
                    _context.getApplicationInfo();
                    AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                    builder.setTitle(_context.getString(R.string.CountryItemAdapter_getView_AlertDialog_title))
                            .setMessage(_context.getString(R.string.CountryItemAdapter_getView_AlertDialog_message))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton(_context.getString(R.string.CountryItemAdapter_getView_AlertDialog_negativebutton),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    try {
                        // TYPE_SYSTEM_ALERT puts the dialog in a system window; if this throws,
                        // the error is only logged.
                        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        alert.show();
                    } catch (Exception e) {
                        Logger.WriteLog(e.toString());
                    }
                    SG.setbShownWarningRestart(true);
                }

            }
        });

        // The checked state is reset from arrayCountries on every bind, because a recycled view
        // still carries its previous row's state.
        if(arrayCountries.size() > 0) {
            if (arrayCountries.contains(getItem(position).sCountry)) {
                ctvCountry.setChecked(true);
            } else {
                ctvCountry.setChecked(false);
            }
        } else {
            ctvCountry.setChecked(false);
        }
        return convertView;
    }

    //---------------------------------------------------------------------------------------------//
    public String getsCountryChecked() {
        if (arrayCountries.size() > 0) {
            sCountryChecked = "";
            for (String s : arrayCountries) {
                // Quotes each name and joins them with commas; [Spain, Italy] becomes
                // 'Spain','Italy'.
                sCountryChecked += sCountryChecked.equals("") ? "'" + s + "'" : ",'" + s + "'";
            }
        } else {
            sCountryChecked = "";
        }
        return sCountryChecked;
    }

    //---------------------------------------------------------------------------------------------//
    public void setsCountryChecked(String sCountryChecked) {
        this.sCountryChecked = sCountryChecked;

        // This reverses getsCountryChecked: 'Spain','Italy' loses its quotes, then splits into
        // Spain and Italy. Names are appended without clearing the list or checking for
        // duplicates. An empty input adds one empty entry.
        String[] ar = sCountryChecked.replace("'", "").split(",");
        for (int i = 0; i < ar.length; i++) {
            arrayCountries.add(ar[i]);
        }
    }
    //---------------------------------------------------------------------------------------------//
}
