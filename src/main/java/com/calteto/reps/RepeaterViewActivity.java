/*
 * Shows one repeater's details and its logged contacts on a two-tab screen, and opens the
 * check-in, request, edit or request-list screens for it. onCreate binds the views and then calls
 * fillForm. fillForm reads RepID, Latitude and Longitude from the launching intent, loads the
 * repeater record, fills the fields, builds the tabs and finally calls fillQSOs to load the
 * contact list for the same ID. Each click handler needs a stored PIN before it starts a child
 * activity with the repeater ID; without one it shows an alert. Results from the edit and
 * request-list screens reach this screen's caller through onActivityResult and onBackPressed.
 */
package com.calteto.reps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calteto.reps.data.QSOLists;
import com.calteto.reps.data.QSOListsItemAdapter;
import com.calteto.reps.data.Repeaters;
import com.calteto.reps.data.RepeatersItem;
import com.calteto.reps.data.UserDB;
import com.calteto.reps.jham.RepsLocation;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RepeaterViewActivity extends Activity {
    /**
     * ID of the repeater on screen. fillForm sets it from the "RepID" extra, and it is passed to
     * every child activity and to the contact-list query.
     */
    int iRepId;
    TextView tvName;
    TextView tvAddedBy;
    TextView tvAddedWhen;
    TextView tvFreq;
    TextView tvOffset;
    TextView tvTone;
    TextView tvNote;
    TextView tvDistance;
    TextView tvCheckins;
    TextView tvLastCheckin;
    TextView tvTypeOfRepeater;
    TextView tvLocation;
    Button btnEditRequest;
    Button btnInfo;
    ListView lvViewQSOs;
    QSOListsItemAdapter adapter;
    TabHost tabs;
    UserDB userDB;
    /**
     * The user's coordinates, parsed from the intent extras in fillForm and copied onto the
     * contact-list loader in fillQSOs.
     */
    Float fLatitude;
    Float fLongitude;
    TextView tvPlace;

    /**
     * Set to true in fillForm only when the repeater's submitter callsign equals the stored user
     * callsign. onClickEditRequest uses it to choose between the editor and the request form.
     */
    Boolean bIsEdit = false;
    /**
     * Holds the "isChanged" flag returned by the request-list screen, and is handed back to this
     * screen's caller when the user presses back.
     */
    Boolean bIsEditRequests = false;

    /**
     * Request codes for startActivityForResult. onActivityResult acts only on the edit and
     * request-list codes; results for the other two are ignored.
     */
    int QSO_FORM_REQUESTID = 1;
    int REQUEST_FORM_REQUESTID = 2;
    int EDIT_FORM_REQUESTID = 3;
    int REQUESTLIST_FORM_REQUESTID = 4;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repeater_view_activity);

        SG.sendScreenView(getApplicationContext(),
                getClass().getSimpleName());

        userDB = new UserDB(getApplicationContext());

        tvName = (TextView) findViewById(R.id.tvName);
        tvAddedBy = (TextView) findViewById(R.id.tvAddedBy);
        tvAddedWhen = (TextView) findViewById(R.id.tvAddedWhen);
        tvFreq = (TextView) findViewById(R.id.tvFreq);
        tvOffset = (TextView) findViewById(R.id.tvOffset);
        tvTone = (TextView) findViewById(R.id.tvTone);
        tvNote = (TextView) findViewById(R.id.tvNote);
        tvDistance = (TextView) findViewById(R.id.tvDistance);
        tvCheckins = (TextView) findViewById(R.id.tvCheckins);
        tvLastCheckin = (TextView) findViewById(R.id.tvLastCheckin);
        tvTypeOfRepeater = (TextView) findViewById(R.id.tvTypeOfRepeater);
        tvLocation = (TextView) findViewById(R.id.tvLocation);
        tvPlace = (TextView)findViewById(R.id.tvPlace);

        btnEditRequest = (Button) findViewById(R.id.btnEditRequest);
        btnInfo = (Button) findViewById(R.id.btnInfo);

        lvViewQSOs = (ListView) findViewById(R.id.lvViewQSOs);

        // With no adapter or no rows, the list shows this text in place of items; fillQSOs relies
        // on this when it clears the list.
        TextView emptyText = (TextView) findViewById(R.id.tvEmptyRepeatersView);
        lvViewQSOs.setEmptyView(emptyText);

        // Runs after every view is bound, because fillForm writes into all of them.
        fillForm();
    }

    @Override
    public void onBackPressed() {
        // The result is always RESULT_OK and carries whether any requests changed, so the caller
        // can tell if the request list was modified.
        Intent intent = new Intent();
        intent.putExtra("isChangedRequests", bIsEditRequests);
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the editor returns OK, its isChanged flag is forwarded to this screen's caller and
        // this screen closes instead of refilling its fields. finish runs even when no data came
        // back.
        if (requestCode == EDIT_FORM_REQUESTID && resultCode == RESULT_OK) {
            if (data != null) {
                Intent intent = new Intent();

                boolean bIsChanged = data.getExtras().getBoolean("isChanged");

                intent.putExtra("isChanged", bIsChanged);
                setResult(RESULT_OK, intent);
            }

            finish();
        }

        // The request-list result is only stored here; it is reported to the caller later, in
        // onBackPressed.
        if (requestCode == REQUESTLIST_FORM_REQUESTID && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            bIsEditRequests = data.getExtras().getBoolean("isChanged");
        }
    }

    public void onClickCheck(View v) {
        // A PIN that is non-null and non-empty counts as registered. All three click handlers use
        // this same test before opening a child screen.
        if (userDB.getPin() != null && userDB.getPin().length() > 0) {
            Intent intent = new Intent(getApplicationContext(), QSOActivity.class);
            intent.putExtra("RepID", iRepId);
            startActivityForResult(intent, QSO_FORM_REQUESTID);
        } else {
            // Without a PIN the user gets a non-cancelable alert whose only button dismisses it;
            // nothing is started.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.RepeaterViewActivity_onClickCheck_AlertDialog_Title))
                    .setMessage(getString(R.string.RepeaterViewActivity_onClickCheck_AlertDialog_Message))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.RepeaterViewActivity_onClickCheck_AlertDialog_NegativeButton),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void onClickEditRequest(View v) {
        if (userDB.getPin() != null && userDB.getPin().length() > 0) {
            // bIsEdit, set in fillForm, chooses the screen: the repeater's submitter gets the
            // editor, and everyone else gets the change-request form.
            if (!bIsEdit) { //Request
                Intent intent = new Intent(getApplicationContext(), RequestActivity.class);
                intent.putExtra("RepID", iRepId);
                startActivityForResult(intent, REQUEST_FORM_REQUESTID);
            } else { //Edit
                Intent intent = new Intent(getApplicationContext(), RepeaterEditActivity.class);
                intent.putExtra("RepID", iRepId);
                startActivityForResult(intent, EDIT_FORM_REQUESTID);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.RepeaterViewActivity_onClickEditRequest_AlertDialog_Title))
                    .setMessage(getString(R.string.RepeaterViewActivity_onClickEditRequest_AlertDialog_Message))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.RepeaterViewActivity_onClickEditRequest_AlertDialog_NEgativeButton),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void onClickInfo(View view) {
        if (userDB.getPin() != null && userDB.getPin().length() > 0) {
            // The request list is reachable only by the submitter, because fillForm hides btnInfo
            // for anyone else.
            Intent intent = new Intent(getApplicationContext(), RequestListActivity.class);
            intent.putExtra("RepID", iRepId);
            startActivityForResult(intent, REQUESTLIST_FORM_REQUESTID);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.RepeaterViewActivity_onClickInfo_AlertDialog_Title))
                    .setMessage(getString(R.string.RepeaterViewActivity_onClickInfo_AlertDialog_Message))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false).setNegativeButton(getString(R.string.RepeaterViewActivity_onClickInfo_AlertDialog_NegativeButton),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Loads the contacts for iRepId into the list. The rows are counted first, and an adapter is
     * built only when the count is positive. With zero rows, any old adapter is emptied and the
     * list is detached so the empty view shows. The database is opened before the query and closed
     * in finally on every path.
     */
    private void fillQSOs() {
        QSOLists dbAdapterQSOLists = new QSOLists(this);
        // The user's coordinates are copied onto the loader before it is opened and queried.
        dbAdapterQSOLists.fLatitude = fLatitude;
        dbAdapterQSOLists.fLongitude = fLongitude;

        dbAdapterQSOLists.open();
        try {
            int iCountRec = dbAdapterQSOLists.getCountForRepID(iRepId);

            if (iCountRec > 0) {
                adapter = dbAdapterQSOLists.getAllQSOsItemAdapter(this, iRepId);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();

                    lvViewQSOs.setAdapter(adapter);
                }
            } else {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                }
                lvViewQSOs.setAdapter(null);
            }
        } catch (Exception e) {
            // Any failure is reported through SG.sendException together with the method name and
            // line number taken from stack frame 2; the list keeps whatever it showed before.
            SG.sendException(getApplicationContext(),
                    getClass().getSimpleName(),
                    getClass().getSimpleName()
                            + "->"
                            + Thread.currentThread().getStackTrace()[2]
                            .getMethodName() + "\n" + e.toString(),
                    String.valueOf(Thread.currentThread().getStackTrace()[2]
                            .getLineNumber()), true);
        } finally {
            dbAdapterQSOLists.close();
        }
    }

    /**
     * Fills every field from the repeater record named by the intent's RepID, then builds the tabs
     * and loads the contacts. If the intent has no extras, or no record matches the ID, nothing is
     * filled and fillQSOs is not called.
     */
    public void fillForm() {
        Repeaters dbAdapterRepeater = new Repeaters(this);
        String sDate = null;
        // Last check-in timestamps are parsed with the year-month-day source pattern and shown
        // day-month-year; sDate stays null unless the parse succeeds.
        SimpleDateFormat dateFormatSourcePattern = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        SimpleDateFormat dateFormatOut = new SimpleDateFormat("dd-MM-yyyy");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            iRepId = extras.getInt("RepID");
            // Latitude and Longitude arrive as strings and are parsed into floats for the contact
            // loader.
            fLatitude = Float.valueOf(extras.getString("Latitude"));
            fLongitude = Float.valueOf(extras.getString("Longitude"));

            RepeatersItem item = dbAdapterRepeater.getByID(iRepId);
            if (item != null) {
                Time curTime = new Time(Time.getCurrentTimezone());
                curTime.setToNow();

                tvName.setText(item.sRepeater_Callsign);
                tvAddedBy.setText("@" + item.sSubmitter_Callsign);
                tvAddedWhen.setText(item.sDateInsert);

                // In DecimalFormat, '@' marks significant digits, so this pattern prints the kHz
                // value with at least four and at most nine significant digits.
                String sFormatTemplate = "@@@@#####";
                DecimalFormat df = new DecimalFormat(sFormatTemplate);

                tvFreq.setText(df.format(item.dFreq_KHz)
                        + getString(R.string.RepeaterViewActivity_fillForm_tvFreq_text));

                // The offset is shown in parentheses unless it is null or the string "0", in which
                // case the field is cleared.
                if (item.sOffset_Hz != null
                        && !item.sOffset_Hz.equals("0")) {
                    tvOffset.setText("(" + item.sOffset_Hz + ")");
                } else {
                    tvOffset.setText("");
                }

                // This must follow the offset step, because the duplex text is appended to
                // whatever the offset step left in tvOffset.
                if (item.sISDuplex != null
                        && item.sISDuplex.equals("1")) {
                    tvOffset.setText(tvOffset.getText().toString()
                            + getString(R.string.RepeaterViewActivity_fillForm_tvOffset_text));
                }

                // A PL tone takes priority over a DCS code; when neither is present, a fixed
                // fallback text is shown.
                if (item.sPL_Tone != null
                        && !item.sPL_Tone.isEmpty()) {
                    tvTone.setText(getString(R.string.RepeaterViewActivity_fillForm_tvTone_text1)
                            + item.sPL_Tone + " Hz");
                } else if (item.sDCS_Tone != null
                        && !item.sDCS_Tone.isEmpty()) {
                    tvTone.setText(getString(R.string.RepeaterViewActivity_fillForm_tvTone_text2)
                            + item.sDCS_Tone);
                } else {
                    tvTone.setText(getString(R.string.RepeaterViewActivity_fillForm_tvTone_text));
                }

                // A range of "0" selects a fixed text; any other value is wrapped between two
                // resource strings.
                if (item.sRange_km.equals("0")) {
                    tvDistance.setText(getString(R.string.RepeaterViewActivity_fillForm_tvDistance_text));
                } else {
                    tvDistance.setText(getString(R.string.RepeaterViewActivity_fillForm_tvDistance_text1)
                            + item.sRange_km
                            + getString(R.string.RepeaterViewActivity_fillForm_tvDistance_text2));
                }

                // A timestamp that is null, empty or the literal "null" is skipped. On a parse
                // failure the stack trace is printed and sDate stays null.
                if (item.sLastdatechk != null &&
                        !item.sLastdatechk.equals("null") &&
                        !item.sLastdatechk.isEmpty()) {
                    String sLastdatechk = item.sLastdatechk;

                    try {
                        Date convertedDate = dateFormatSourcePattern.parse(sLastdatechk);
                        sDate = dateFormatOut.format(convertedDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // The count is shown with the last check-in date in parentheses. A missing count
                // or "0" shows a fixed text and clears the date field.
                if (item.sQSOCnt != null && !item.sQSOCnt.equals("0")) {
                    tvCheckins.setText(item.sQSOCnt);
                    tvLastCheckin.setText("(" + sDate + ")");
                } else {
                    tvCheckins.setText(getString(R.string.RepeaterViewActivity_fillForm_tvCheckins_text));
                    tvLastCheckin.setText("");
                }

                // The note is hidden when it is null, empty or the literal "null".
                if (item.sNote != null &&
                        !item.sNote.equals("null") &&
                        !item.sNote.isEmpty()) {
                    tvNote.setVisibility(View.VISIBLE);
                    tvNote.setText(item.sNote);
                } else {
                    tvNote.setVisibility(View.GONE);
                }

                // Builds the location line. When coordinates exist, they are printed to at most
                // six decimals, followed by the stored QTH if there is one, or else a Maidenhead
                // locator computed from the coordinates. With no coordinates, only the stored QTH
                // is used.
                String sQTH = "";

                if (item.sLatitude != null &&
                        !item.sLatitude.isEmpty() &&
                        item.sLongitude != null &&
                        !item.sLongitude.isEmpty()) {
                    DecimalFormat dfAccuracy = new DecimalFormat("##.######");

                    sQTH += getString(R.string.RepeaterViewActivity_fillForm_sQTH_Lat)
                            + dfAccuracy.format(Double.valueOf(item.sLatitude))
                            + getString(R.string.RepeaterViewActivity_fillForm_sQTH_Long)
                            + dfAccuracy.format(Double.valueOf(item.sLongitude));


                    if (item.sQTH != null && !item.sQTH.isEmpty()) {
                        sQTH += getString(R.string.RepeaterViewActivity_fillForm_sQTH_nQTH) + item.sQTH + " ";
                    } else if (item.sLatitude != null &&
                            !item.sLatitude.isEmpty() &&
                            item.sLongitude != null &&
                            !item.sLongitude.isEmpty()) {
                        RepsLocation loc1 = new RepsLocation(Double.valueOf(item.sLatitude), Double.valueOf(item.sLongitude));

                        sQTH += getString(R.string.RepeaterViewActivity_fillForm_sQTH_nQTH) + loc1.toMaidenhead() + " ";
                    }
                } else if (item.sQTH != null &&
                        !item.sQTH.isEmpty()) {
                    sQTH += getString(R.string.RepeaterViewActivity_fillForm_sQTH_nQTH) + item.sQTH + " ";
                }

                // The bearing is added only when SG has a current device location and the repeater
                // has both coordinates.
                if (!sQTH.isEmpty() &&
                        ((item.sQTH != null && !item.sQTH.isEmpty()) ||
                        SG.getLocation() != null &&
                                item.sLatitude != null &&
                                !item.sLatitude.isEmpty() &&
                                item.sLongitude != null &&
                                !item.sLongitude.isEmpty())) {
                    if (SG.getLocation() != null &&
                            item.sLatitude != null
                            && !item.sLatitude.isEmpty()
                            && item.sLongitude != null
                            && !item.sLongitude.isEmpty()) {
                        // loc1 is the repeater and loc2 is the device.
                        RepsLocation loc1 = new RepsLocation(Double.valueOf(item.sLatitude),
                                Double.valueOf(item.sLongitude));
                        RepsLocation loc2 = new RepsLocation(SG.getLocation().getLatitude(),
                                SG.getLocation().getLongitude());

                        if (!String.valueOf(loc1.getBearing(loc2)).isEmpty()) {
                            // The bearing from the device (loc2) to the repeater (loc1) is shown
                            // in whole degrees with a degree sign. The direction arrow drawable is
                            // rotated by that same angle.
                            sFormatTemplate = "###" + Character.toString((char) 0x00B0);
                            DecimalFormat dfTest = new DecimalFormat(
                                    sFormatTemplate);

                            sQTH += getString(R.string.RepeaterViewActivity_fillForm_sQTH_Azimut)
                                    + dfTest.format(loc2.getBearing(loc1));

                            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bearing_direction_big);
                            ImageView ivDirection = (ImageView) findViewById(R.id.ivDirectionRepeatersView);
                            ivDirection.setImageBitmap(SG.RotateBitmap(bm, (float) loc2.getBearing(loc1)));
                        }
                    }
                }

                // The place line is shown only when both country and location are present and
                // neither is the literal "null".
                if (item.sCountry != null &&
                        !item.sCountry.isEmpty() &&
                        !item.sCountry.equals("null") &&
                        item.sLocation != null &&
                        !item.sLocation.isEmpty() &&
                        !item.sLocation.equals("null")) {
                    tvPlace.setVisibility(View.VISIBLE);
                    tvPlace.setText(item.sLocation + " (" + item.sCountry + ")");
                } else {
                    tvPlace.setVisibility(View.GONE);
                }

                // The location line is hidden when none of the steps above added anything.
                if (!sQTH.isEmpty()) {
                    tvLocation.setVisibility(View.VISIBLE);
                    tvLocation.setText(sQTH);
                } else {
                    tvLocation.setVisibility(View.GONE);
                }

                // The flags are checked in order Echolink, D-STAR, then APRS; only the first one
                // set to "1" is described, and the field is hidden when none is set.
                if (item.sISEcholink.equals("1")) {
                    tvTypeOfRepeater.setVisibility(View.VISIBLE);
                    tvTypeOfRepeater.setText(String.format(getString(R.string.RepeaterViewActivity_fillForm_tvTypeOfRepeater_text), item.sRepeater_Callsign, item.sEcholink_Num));
                } else if (item.sISDStar.equals("1")) {
                    tvTypeOfRepeater.setVisibility(View.VISIBLE);
                    tvTypeOfRepeater.setText(String.format(getString(R.string.RepeaterViewActivity_fillForm_tvTypeOfRepeater_text1), item.sRepeater_Callsign, item.sDStarChar));
                } else if (item.sISAPRS.equals("1")) {
                    tvTypeOfRepeater.setVisibility(View.VISIBLE);
                    tvTypeOfRepeater.setText(String.format(getString(R.string.RepeaterViewActivity_fillForm_tvTypeOfRepeater_text2), item.sRepeater_Callsign, item.sAPRSdigit));
                } else {
                    tvTypeOfRepeater.setText("");
                    tvTypeOfRepeater.setVisibility(View.GONE);
                }

                // The user counts as owner when the submitter callsign equals the stored callsign.
                // The owner gets an edit button and the visible info button; anyone else gets a
                // request button and no info button.
                if (item.sSubmitter_Callsign.equals(userDB.getCallsign())) {
                    btnEditRequest.setText(getString(R.string.RepeaterViewActivity_fillForm_btnEditRequest_text));
                    btnEditRequest.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tab_edit, 0, 0, 0);
                    btnInfo.setVisibility(View.VISIBLE);

                    bIsEdit = true;
                } else {
                    btnEditRequest.setText(getString(R.string.RepeaterViewActivity_fillForm_btnEditRequest_text1));
                    btnEditRequest.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tab_sendrequest, 0, 0, 0);
                    btnInfo.setVisibility(View.GONE);
                }

                // Tab 0 holds the details and tab 1 holds the contact list. Both are set up only
                // when the layout contains a TabHost.
                tabs = (TabHost) findViewById(android.R.id.tabhost);

                if (tabs != null) {

                    tabs.setup();
                    TabHost.TabSpec tabSpec = tabs.newTabSpec("tagRepeaterView");
                    tabSpec.setContent(R.id.tabRepeaterView);
                    tabSpec.setIndicator(getString(R.string.RepeaterViewActivity_fillForm_tabhost_tabRepeterView), getResources().getDrawable(R.drawable.ic_tab_repeaterinfo));
                    tabs.addTab(tabSpec);

                    tabSpec = tabs.newTabSpec("tagQSOList");
                    tabSpec.setContent(R.id.tabQSOList);
                    tabSpec.setIndicator(getString(R.string.RepeaterViewActivity_fillForm_tabhost_tabQSOList), getResources().getDrawable(R.drawable.ic_tab_qsolist));
                    tabs.addTab(tabSpec);

                    // getInt returns 0 when QSOID is absent, so the details tab opens by default.
                    // Any positive QSOID opens the contact list instead.
                    if (extras.getInt("QSOID") > 0) {
                        if (tabs != null) {
                            tabs.setCurrentTab(1);
                        }
                    } else {
                        tabs.setCurrentTab(0);
                    }
                }

                // Runs last, after iRepId and the coordinates have been set from the extras.
                fillQSOs();
            }
        }
    }
}
