/*
 * Collects a change request for one repeater: a reason chosen from two fixed options, free text
 * and a contact field, prefilled with the stored callsign and email. onClickSubmit checks that the
 * free text has at least five characters. saveData then stores the request with the repeater ID
 * from the launching intent and the current local time, and the screen closes with RESULT_OK.
 */
package com.calteto.reps;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calteto.reps.data.Requests;
import com.calteto.reps.data.UserDB;

public class RequestActivity extends Activity{
    int iRepId;
    TextView tvCallsign;
    Spinner spReason;
    EditText etAdditional;
    EditText etContact;
    String[] items;
    ArrayAdapter<String> adapter;
    UserDB userDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_activity);

        SG.sendScreenView(getApplicationContext(), getClass().getSimpleName());

        userDB = new UserDB(this);

        spReason = (Spinner)findViewById(R.id.spReason);

        // The spinner offers exactly these two localized reasons, and the selected text itself is
        // what gets stored.
        items = new String[2];
        items[0] = getString(R.string.RequestActivity_onCreate_items_first);
        items[1] = getString(R.string.RequestActivity_onCreate_items_second);

        adapter = new ArrayAdapter<>(this, R.layout.spiner_item, items);

        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spReason.setAdapter(adapter);

        tvCallsign = (TextView)findViewById(R.id.tvCallsign_request_activity);
        if (userDB.getCallsign() != null) {
            tvCallsign.setText(userDB.getCallsign());
        }

        etAdditional = (EditText)findViewById(R.id.etAdditional);
        etContact = (EditText)findViewById(R.id.etContact);
        if (userDB.getEmail() != null) {
            etContact.setText(userDB.getEmail());
        }
    }

    public void onClickSubmit(View v) {
        boolean hasErrors = false;

        // Highlights are reset to white on each submit, so a field corrected since the last
        // attempt loses its red mark.
        tvCallsign.setBackgroundColor(Color.WHITE);
        etAdditional.setBackgroundColor(Color.WHITE);

        // Free text shorter than five characters blocks submission and turns the field red.
        if (etAdditional.getText().length() < 5)
        {
            hasErrors = true;
            etAdditional.setBackgroundColor(Color.RED);
        }

        if (!hasErrors)
        {
            // A failed save only prints the stack trace; the screen still returns RESULT_OK and
            // closes.
            try
            {
                saveData();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            setResult(RESULT_OK);
            finish();
        }
    }

    public void saveData() {
        Requests dbAdapterRequests = new Requests(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            iRepId = extras.getInt("RepID");
            Time curTime = new Time(Time.getCurrentTimezone());
            curTime.setToNow();

            // The time is stamped as day-month-two-digit-year with hour, minute and second. The ID
            // and every field are stored as strings.
            dbAdapterRequests.insert(String.valueOf(iRepId),
                    String.valueOf(tvCallsign.getText()),
                    curTime.format("%d-%m-%y %k:%M:%S"),
                    spReason.getSelectedItem().toString(),
                    String.valueOf(etAdditional.getText()),
                    String.valueOf(etContact.getText()));
        }
    }
}
