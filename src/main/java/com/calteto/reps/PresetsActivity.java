/*
 * Presents the saved search filters and a country list in two tabs, lets the user change them, and
 * writes them back to SettingsDB. onCreate binds every toggle, gives each one a click listener
 * that flips its checked state, and loads the stored values into the widgets. It then builds the
 * tabs, opens the one named by the "SelectedTab" intent extra, and fills the country list from the
 * Countries table. onClickSave collects the radius, the toggle states and the checked countries
 * into a single SettingsDB.save call and returns RESULT_OK with a refresh flag. onClickCancel
 * returns RESULT_CANCELED without writing anything.
 */
package com.calteto.reps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calteto.reps.data.Countries;
import com.calteto.reps.data.CountryItemAdapter;
import com.calteto.reps.data.SettingsDB;

public class PresetsActivity extends Activity {

    /**
     * Used as both the source of the initial widget state in onCreate and the destination of
     * onClickSave; it is created once per activity instance.
     */
    SettingsDB settingsDB;

    EditText etRadius_presets;
    CheckedTextView  cbIsActive;
    CheckedTextView ctvIsEcholink, ctvIsDStar, ctvIsAPRS, ctvIsBeacon, ctvIsFusion, ctvIsOther, ctvOtherBand;
    CheckedTextView ctv6m, ctv10m, ctv11m, ctv2m, ctv70cm, ctv23cm;

    TabHost tabs;

    ListView lvViewCountries;
    TextView emptyText;
    /**
     * Stays null until fillCountries finds at least one country row, so onClickSave has to guard
     * against null before it reads the checked countries.
     */
    CountryItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.presets_activity);

        // Passes the application context and this activity's simple class name to
        // SG.sendScreenView before any view is bound.
        SG.sendScreenView(getApplicationContext(), getClass().getSimpleName());

        settingsDB = new SettingsDB(getApplicationContext());

        etRadius_presets = (EditText) findViewById(R.id.etRadius_presets);
        cbIsActive = (CheckedTextView) findViewById(R.id.cbIsActive);
        ctvIsEcholink = (CheckedTextView) findViewById(R.id.ctvIsEcholink);
        ctvIsDStar = (CheckedTextView) findViewById(R.id.ctvIsDStar);
        ctvIsAPRS = (CheckedTextView) findViewById(R.id.ctvIsAPRS);
        ctvIsBeacon = (CheckedTextView) findViewById(R.id.ctvIsBeacon);
        ctvIsFusion = (CheckedTextView) findViewById(R.id.ctvIsFusion);
        ctvIsOther = (CheckedTextView) findViewById(R.id.ctvIsOther);

        ctv6m = (CheckedTextView) findViewById(R.id.ctv6m);
        ctv10m = (CheckedTextView) findViewById(R.id.ctv10m);
        ctv11m = (CheckedTextView) findViewById(R.id.ctv11m);
        ctv2m = (CheckedTextView) findViewById(R.id.ctv2m);
        ctv70cm = (CheckedTextView) findViewById(R.id.ctv70cm);
        ctv23cm = (CheckedTextView) findViewById(R.id.ctv23cm);
        ctvOtherBand = (CheckedTextView) findViewById(R.id.ctvOtherBand);

        // A CheckedTextView does not toggle itself when clicked, so this listener and every one
        // below flips its own widget's state by hand; a new toggle added to the layout needs the
        // same listener or it will never change.
        cbIsActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbIsActive.isChecked()) {
                    cbIsActive.setChecked(false);
                } else {
                    cbIsActive.setChecked(true);
                }
            }
        });

        ctvIsEcholink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctvIsEcholink.isChecked()) {
                    ctvIsEcholink.setChecked(false);
                } else {
                    ctvIsEcholink.setChecked(true);
                }
            }
        });

        ctvIsDStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctvIsDStar.isChecked()) {
                    ctvIsDStar.setChecked(false);
                } else {
                    ctvIsDStar.setChecked(true);
                }
            }
        });

        ctvIsAPRS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctvIsAPRS.isChecked()) {
                    ctvIsAPRS.setChecked(false);
                } else {
                    ctvIsAPRS.setChecked(true);
                }
            }
        });

        ctvIsBeacon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctvIsBeacon.isChecked()) {
                    ctvIsBeacon.setChecked(false);
                } else {
                    ctvIsBeacon.setChecked(true);
                }
            }
        });

        ctvIsFusion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctvIsFusion.isChecked()) {
                    ctvIsFusion.setChecked(false);
                } else {
                    ctvIsFusion.setChecked(true);
                }
            }
        });

        ctvIsOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctvIsOther.isChecked()) {
                    ctvIsOther.setChecked(false);
                } else {
                    ctvIsOther.setChecked(true);
                }
            }
        });

        ctv11m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctv11m.isChecked()) {
                    ctv11m.setChecked(false);
                } else {
                    ctv11m.setChecked(true);
                }
            }
        });

        ctv10m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctv10m.isChecked()) {
                    ctv10m.setChecked(false);
                } else {
                    ctv10m.setChecked(true);
                }
            }
        });

        ctv2m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctv2m.isChecked()) {
                    ctv2m.setChecked(false);
                } else {
                    ctv2m.setChecked(true);
                }
            }
        });

        ctv6m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctv6m.isChecked()) {
                    ctv6m.setChecked(false);
                } else {
                    ctv6m.setChecked(true);
                }
            }
        });

        ctv70cm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctv70cm.isChecked()) {
                    ctv70cm.setChecked(false);
                } else {
                    ctv70cm.setChecked(true);
                }
            }
        });

        ctv23cm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctv23cm.isChecked()) {
                    ctv23cm.setChecked(false);
                } else {
                    ctv23cm.setChecked(true);
                }
            }
        });

        ctvOtherBand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctvOtherBand.isChecked()) {
                    ctvOtherBand.setChecked(false);
                } else {
                    ctvOtherBand.setChecked(true);
                }
            }
        });

        // Runs after the listeners are attached, which is harmless because setChecked does not
        // fire click listeners. The second toggle is initialised from getIsNotActive, and its
        // checked state is later saved as the second argument of save.
        etRadius_presets.setText(String.valueOf(settingsDB.getRadius()));
        cbIsActive.setChecked(settingsDB.getIsNotActive());
        ctvIsEcholink.setChecked(settingsDB.getIsEchoLink());
        ctvIsDStar.setChecked(settingsDB.getIsDStar());
        ctvIsAPRS.setChecked(settingsDB.getIsAPRS());
        ctvIsBeacon.setChecked(settingsDB.getIsBeacon());
        ctvIsFusion.setChecked(settingsDB.getIsFusion());
        ctvIsOther.setChecked(settingsDB.getIsOther());
        ctv11m.setChecked(settingsDB.getIs11m());
        ctv10m.setChecked(settingsDB.getIs10m());
        ctv6m.setChecked(settingsDB.getIs6m());
        ctv2m.setChecked(settingsDB.getIs2m());
        ctv70cm.setChecked(settingsDB.getIs70cm());
        ctv23cm.setChecked(settingsDB.getIs23cm());
        ctvOtherBand.setChecked(settingsDB.getIsOtherBand());

        // Countries
        lvViewCountries = (ListView) findViewById(R.id.lvViewCountries);
        // setEmptyView makes the list show this text whenever its adapter is null or has no items,
        // which fillCountries relies on for an empty table.
        emptyText = (TextView) findViewById(R.id.tvEmptyCountryView);
        lvViewCountries.setEmptyView(emptyText);

        tabs = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before addTab on a TabHost that is not hosted by a TabActivity. Tab 0
        // holds the filters and tab 1 holds the country list, in the order they are added.
        if (tabs != null) {
            tabs.setup();
            TabHost.TabSpec spec;
            spec = tabs.newTabSpec("tagFilters");
            spec.setContent(R.id.tabFilters);
            spec.setIndicator(getString(R.string.PresetsActivity_onCreate_tabhost_tabFilters), getResources().getDrawable(R.drawable.ic_tab_filters));
            tabs.addTab(spec);

            spec = tabs.newTabSpec("tagCountryList");
            spec.setContent(R.id.tabCountryList);
            spec.setIndicator(getString(R.string.PresetsActivity_onCreate_tabhost_tabCountryList), getResources().getDrawable(R.drawable.ic_tabs_countries));
            tabs.addTab(spec);

            tabs.setCurrentTab(0);
        }

        // The caller picks the opening tab through the "SelectedTab" extra; a value of 1 opens the
        // country list, and a missing extra yields -1, which falls back to tab 0.
        int nSelectedTab = getIntent().getIntExtra("SelectedTab", -1);
        if (nSelectedTab != -1) {
            tabs.setCurrentTab(nSelectedTab);
        } else {
            tabs.setCurrentTab(0);
        }

        // Runs last, so the empty view and the list it fills are already bound when it needs them.
        fillCountries();

    }

    public void onClickSave(View view) {

        // The radius falls back to 0 when the field is empty or unparsable, so "abc" saves 0 while
        // "25.5" saves 25.5; the empty NumberFormatException handler is what lets that fallback
        // stand.
        double dRadius = 0;
        try {
            if (etRadius_presets.getText() != null && !etRadius_presets.getText().toString().isEmpty()) {
                dRadius = Double.parseDouble(etRadius_presets.getText().toString());
            }
        } catch (NumberFormatException e) {
        }

        // save takes its arguments by position, so this order has to match SettingsDB.save
        // exactly. Each toggle becomes 1 when checked and 0 otherwise. The third and seventh
        // arguments are always 1 whatever the screen shows. The last argument is the adapter's
        // checked-country string, or "" when no adapter was built.
        settingsDB.save(
                dRadius,
                cbIsActive.isChecked() ? 1 : 0,
                1,
                ctvIsEcholink.isChecked() ? 1 : 0,
                ctvIsDStar.isChecked() ? 1 : 0,
                ctvIsAPRS.isChecked() ? 1 : 0,
                1,
                ctvIsBeacon.isChecked() ? 1 : 0,
                ctvIsFusion.isChecked() ? 1 : 0,
                ctvIsOther.isChecked() ? 1 : 0,
                ctv11m.isChecked() ? 1 : 0,
                ctv10m.isChecked() ? 1 : 0,
                ctv6m.isChecked() ? 1 : 0,
                ctv2m.isChecked() ? 1 : 0,
                ctv70cm.isChecked() ? 1 : 0,
                ctv23cm.isChecked() ? 1 : 0,
                ctvOtherBand.isChecked() ? 1 : 0,
                adapter != null ? adapter.getsCountryChecked() : ""
        );

        // The "isNeedRefresh" extra set to true tells the caller, through onActivityResult, that
        // the stored settings were rewritten.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("isNeedRefresh", true);
        setResult(RESULT_OK, returnIntent);
        finish();

    }

    /**
     * Finishes without touching settingsDB, so any changes made on screen are discarded.
     */
    public void onClickCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /*****************************************************
     country
     *****************************************************/

    private void fillCountries() {

        // The Countries helper is opened before any query and closed in the finally block, so it
        // is released even when a query or the adapter setup throws.
        Countries countries = new Countries(this);
        countries.open();

        try {

            // With no country rows, the empty text gets its message, any adapter left over from an
            // earlier fill is cleared, and the list is detached so that the empty view appears.
            if (countries.getCount() == 0) {

                emptyText.setText(getString(R.string.presets_activity_tvEmptyCountryView_text));

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                }

                lvViewCountries.setAdapter(null);

            } else {

                // The adapter is built from every country row using the base context; if the
                // helper returns null, the list keeps whatever adapter it had before.
                adapter = countries.getAllCountryItemAdapter(getBaseContext());
                if (adapter != null) {

                    // Previously saved selections are restored only when the stored string is
                    // non-empty, so on a first run every country starts unchecked.
                    if (settingsDB.getCountries().length() > 0) {
                        adapter.setsCountryChecked(settingsDB.getCountries());
                    }

                    adapter.notifyDataSetChanged();
                    lvViewCountries.setAdapter(adapter);
                }
            }

        } catch (Exception ex) {
            // Any failure while filling is passed to SG.sendException with the class name, the
            // exception text, and the method name and line number from stack entry 2; nothing is
            // rethrown, so the activity still opens with an unfilled list.
            SG.sendException(this, getClass().getSimpleName(), getClass().getSimpleName() + "->" + Thread.currentThread().getStackTrace()[2].getMethodName() + "\n" + ex.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), true);

        } finally {
            // Runs on every path, including after an exception, and the adapter keeps no open
            // reference to the helper once it has been closed here.
            countries.close();
        }

    }

}
