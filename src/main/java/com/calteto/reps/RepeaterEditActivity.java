/*
 * Presents a form for creating or editing one repeater record, and saves or deletes it through
 * Repeaters. onCreate builds the two tone lists and their spinner adapters, binds every view and
 * hides the dependent fields. It then calls addListener and, when the intent has extras, loads the
 * record with fillForm; otherwise it prefills the submitter fields from UserDB. The listeners
 * share the bIsEdit flag, recolour and tag four fields by pattern, keep the QTH locator and the
 * coordinates in step, and toggle the checkable views together with the fields that depend on
 * them. Saving runs onClickSave, then isValidToSave, then saveData, which builds a RepeatersItem,
 * saves it and pushes it, and finishes with RESULT_OK only when the push callback reports no
 * error. Because addListener runs before fillForm, loaded values pass through the same filters and
 * watchers as typed ones.
 */
package com.calteto.reps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calteto.reps.data.DataHandlerInterface;
import com.calteto.reps.data.Repeaters;
import com.calteto.reps.data.RepeatersItem;
import com.calteto.reps.data.UserDB;
import com.calteto.reps.jham.RepsLocation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a reference to every form view, so the listeners, fillForm and saveData can read and write
 * the views directly. These fields are assigned in onCreate and are null before it runs.
 */
public class RepeaterEditActivity extends Activity {

    /**
     * Record id read from the "RepID" extra. Bundle.getInt returns 0 when that key is absent, and
     * saveData copies the id into the item only when it is above 0.
     */
    int iRepId;

    EditText etRepeaterCallsign ;
    /**
     * Besides its text, this view's tag carries a validity flag. The input filter sets it to 1 for
     * text that matches or is empty, and to 0 otherwise. The focus listener prompts the user when
     * it is 0, and the tag stays null until the filter first runs.
     */
    EditText etFreq_KHz;
    EditText etEcholink_Num ;
    /**
     * Its tag holds the same 0/1 flag as etFreq_KHz, set by its own filter. saveData stores the
     * raw text as sOffset_Hz and derives sOffset_Sign from its parsed value.
     */
    EditText etOffset_kHz ;
    /**
     * Latitude and longitude share one pattern, and their tags hold the same 0/1 flag. Here an
     * empty field counts as invalid, unlike the frequency and offset fields.
     */
    EditText etLatitude ;
    EditText etLongitude ;
    EditText etDStar ;
    EditText etAPRS ;
    /**
     * Kept in step with the coordinates. It is rewritten from them when both hold text, and used
     * to fill them when both are empty.
     */
    EditText etQTH ;
    EditText etRange_km ;
    EditText etNote ;
    EditText etSubmitterCallsign ;
    EditText etSubmitterEMail ;

    /**
     * The checkable views are flipped by hand in the click listeners in addListener, since a
     * CheckedTextView does not toggle its own state on a click. saveData turns each checked state
     * into "1" or "0".
     */
    CheckedTextView ctvIsDuplex ;
    CheckedTextView ctvIsEcholink ;
    CheckedTextView ctvIsDStar ;
    CheckedTextView ctvIsAPRS ;
    CheckedTextView cbIsActive ;
    CheckedTextView ctvIsFusion;
    CheckedTextView ctvIsBeacon;
    /**
     * ctvRadioNONE, ctvRadioCTCS and ctvRadioDCTS act as one exclusive choice. Each click listener
     * checks its own view and unchecks the other two, and the checked view decides which tone
     * field saveData fills.
     */
    CheckedTextView ctvRadioNONE;
    CheckedTextView ctvRadioCTCS;
    CheckedTextView ctvRadioDCTS;

    TextView tvDateInsert ;
    TextView tvEcholink_Num;
    TextView tvOffset_Hz;
    TextView tvDStar;
    TextView tvAPRS;

    Button btnDelete;

    /**
     * Spinner choices for the two tone modes. fillForm looks up a stored tone by substring in
     * these arrays, so the stored text must occur inside one of the entries to be restored.
     */
    String [] itemsCTCS;
    String [] itemsDCS;

    /**
     * Shows either adapterCTCS or adapterDCTS. saveData reads getSelectedItem from whichever
     * adapter is attached, so the attached adapter must always match the checked radio view.
     */
    Spinner spTone;
    ArrayAdapter<String> adapterCTCS;
    ArrayAdapter<String> adapterDCTS;

    /**
     * Set to true by each listener added in addListener and returned as the "isChanged" extra
     * after a successful save. Because the listeners exist before fillForm runs, loading an
     * existing record already sets it.
     */
    Boolean bIsEdit = false;
    UserDB userDB;
    /**
     * Configured in onCreate as an indeterminate horizontal dialog and dismissed in onDestroy.
     */
    public ProgressDialog progressDialog;

    /**
     * Order matters here. Views are bound before addListener, so the listeners find non-null
     * fields. addListener runs before fillForm, so the loaded text goes through the input filters
     * (colour and tag) and the watchers (bIsEdit and the QTH recompute).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repeater_edit_activity);
        SG.sendScreenView(getApplicationContext(), getClass().getSimpleName());

        // Created up front so onDestroy can always dismiss it, whichever branch onCreate takes.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.mainactivity_reloaddata_progressdialog_caption));
        progressDialog.setMessage(getString(R.string.mainactivity_reloaddata_progressdialog_message));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        spTone = findViewById(R.id.spTone);
        // Entries of the CTCS list are the exact strings that saveData stores as sPL_Tone when
        // ctvRadioCTCS is checked.
        itemsCTCS= new String[]{"67.00", "69.30", "71.90", "74.40", "77.00", "79.70", "82.50", "85.40", "88.50", "91.50","94.80",
                "97.40", "100.00","103.50","107.20","110.90","114.80","118.80","123.00","127.30","131.80","136.50","141.30","146.20","150.00",
                "151.40", "156.70", "159.80", "162.20", "165.50", "167.90", "171.30","173.80","177.30","179.90","183.50","186.20","189.90",
                "192.80","196.60","199.50","203.50","206.50","210.70","213.80","218.10","221.30","225.70","229.10","233.60","237.10","241.80",
                "245.50","250.30","254.10"} ;

        // Each DCS code appears twice, once ending in N and once in I, and the N block comes
        // first. A stored tone without the suffix therefore matches the N entry first in
        // fillForm's search.
        itemsDCS = new String[]{"D023N" ,
                "D025N" ,
                "D026N" ,
                "D031N" ,
                "D032N" ,
                "D036N" ,
                "D043N" ,
                "D047N" ,
                "D051N" ,
                "D053N" ,
                "D054N" ,
                "D065N" ,
                "D071N" ,
                "D072N" ,
                "D073N" ,
                "D074N" ,
                "D114N" ,
                "D115N" ,
                "D116N" ,
                "D122N" ,
                "D125N" ,
                "D131N" ,
                "D132N" ,
                "D134N" ,
                "D143N" ,
                "D145N" ,
                "D152N" ,
                "D155N" ,
                "D156N" ,
                "D162N" ,
                "D165N" ,
                "D172N" ,
                "D174N" ,
                "D205N" ,
                "D212N" ,
                "D223N" ,
                "D225N" ,
                "D226N" ,
                "D243N" ,
                "D244N" ,
                "D245N" ,
                "D246N" ,
                "D251N" ,
                "D252N" ,
                "D255N" ,
                "D261N" ,
                "D263N" ,
                "D265N" ,
                "D266N" ,
                "D271N" ,
                "D274N" ,
                "D306N" ,
                "D311N" ,
                "D315N" ,
                "D325N" ,
                "D331N" ,
                "D332N" ,
                "D343N" ,
                "D346N" ,
                "D351N" ,
                "D356N" ,
                "D364N" ,
                "D365N" ,
                "D371N" ,
                "D411N" ,
                "D412N" ,
                "D413N" ,
                "D423N" ,
                "D431N" ,
                "D432N" ,
                "D445N" ,
                "D446N" ,
                "D452N" ,
                "D454N" ,
                "D455N" ,
                "D462N" ,
                "D464N" ,
                "D465N" ,
                "D466N" ,
                "D503N" ,
                "D506N" ,
                "D516N" ,
                "D523N" ,
                "D526N" ,
                "D532N" ,
                "D546N" ,
                "D565N" ,
                "D606N" ,
                "D612N" ,
                "D624N" ,
                "D627N" ,
                "D631N" ,
                "D632N" ,
                "D654N" ,
                "D662N" ,
                "D664N" ,
                "D703N" ,
                "D712N" ,
                "D723N" ,
                "D731N" ,
                "D732N" ,
                "D734N" ,
                "D743N" ,
                "D754N" ,
                "D023I" ,
                "D025I" ,
                "D026I" ,
                "D031I" ,
                "D032I" ,
                "D036I" ,
                "D043I" ,
                "D047I" ,
                "D051I" ,
                "D053I" ,
                "D054I" ,
                "D065I" ,
                "D071I" ,
                "D072I" ,
                "D073I" ,
                "D074I" ,
                "D114I" ,
                "D115I" ,
                "D116I" ,
                "D122I" ,
                "D125I" ,
                "D131I" ,
                "D132I" ,
                "D134I" ,
                "D143I" ,
                "D145I" ,
                "D152I" ,
                "D155I" ,
                "D156I" ,
                "D162I" ,
                "D165I" ,
                "D172I" ,
                "D174I" ,
                "D205I" ,
                "D212I" ,
                "D223I" ,
                "D225I" ,
                "D226I" ,
                "D243I" ,
                "D244I" ,
                "D245I" ,
                "D246I" ,
                "D251I" ,
                "D252I" ,
                "D255I" ,
                "D261I" ,
                "D263I" ,
                "D265I" ,
                "D266I" ,
                "D271I" ,
                "D274I" ,
                "D306I" ,
                "D311I" ,
                "D315I" ,
                "D325I" ,
                "D331I" ,
                "D332I" ,
                "D343I" ,
                "D346I" ,
                "D351I" ,
                "D356I" ,
                "D364I" ,
                "D365I" ,
                "D371I" ,
                "D411I" ,
                "D412I" ,
                "D413I" ,
                "D423I" ,
                "D431I" ,
                "D432I" ,
                "D445I" ,
                "D446I" ,
                "D452I" ,
                "D454I" ,
                "D455I" ,
                "D462I" ,
                "D464I" ,
                "D465I" ,
                "D466I" ,
                "D503I" ,
                "D506I" ,
                "D516I" ,
                "D523I" ,
                "D526I" ,
                "D532I" ,
                "D546I" ,
                "D565I" ,
                "D606I" ,
                "D612I" ,
                "D624I" ,
                "D627I" ,
                "D631I" ,
                "D632I" ,
                "D654I" ,
                "D662I" ,
                "D664I" ,
                "D703I" ,
                "D712I" ,
                "D723I" ,
                "D731I" ,
                "D732I" ,
                "D734I" ,
                "D743I" ,
                "D754I" };

        // Both adapters use the same item layout. Swapping them on spTone is the only way the tone
        // mode changes the list shown.
        adapterCTCS = new ArrayAdapter<String>(this,  R.layout.spiner_item, itemsCTCS);
        adapterDCTS = new ArrayAdapter<String>(this,  R.layout.spiner_item, itemsDCS);

        // The spinner starts on the CTCS list but hidden. A radio click or fillForm shows it and
        // sets the right adapter.
        spTone.setAdapter(adapterCTCS);
        spTone.setVisibility(View.GONE);

        // Supplies the default submitter callsign and e-mail for a new record.
        userDB = new UserDB(getApplicationContext());
        tvDateInsert=findViewById(R.id.tvDateInsert);
        tvOffset_Hz=findViewById(R.id.tvOffset_Hz);
        tvEcholink_Num=findViewById(R.id.tvEcholink_Num);
        tvDStar=findViewById(R.id.tvDStar);
        tvAPRS=findViewById(R.id.tvAPRS);

        etSubmitterCallsign=findViewById(R.id.etSubmitterCallsign);
        etSubmitterEMail=findViewById(R.id.etSubmitterEMail);
        etRepeaterCallsign=findViewById(R.id.etRepeaterCallsign);
        etFreq_KHz=findViewById(R.id.etFreq_KHz);
        etLatitude=findViewById(R.id.etLatitude);
        etLongitude=findViewById(R.id.etLongitude);
        btnDelete=findViewById(R.id.btnDelete);

        ctvIsEcholink=findViewById(R.id.ctvIsEcholink);
        ctvIsDuplex=findViewById(R.id.ctvIsDuplex);
        ctvIsDStar=findViewById(R.id.ctvIsDStar);
        ctvIsAPRS=findViewById(R.id.ctvIsAPRS);
        ctvIsBeacon=findViewById(R.id.ctvIsBeacon);
        ctvIsFusion=findViewById(R.id.ctvIsFusion);
        ctvRadioNONE=findViewById(R.id.ctvRadioNONE);
        ctvRadioCTCS=findViewById(R.id.ctvRadioCTCS);
        ctvRadioDCTS=findViewById(R.id.ctvRadioDCTS);

        etEcholink_Num=findViewById(R.id.etEcholink_Num);
        etOffset_kHz=findViewById(R.id.etOffset_Hz);
        etAPRS=findViewById(R.id.etAPRS);
        etDStar=findViewById(R.id.etDStar);
        etQTH=findViewById(R.id.etQTH);
        etRange_km=findViewById(R.id.etRange_km);
        etNote=findViewById(R.id.etNote_repeater_edit);
        cbIsActive=findViewById(R.id.cbIsActive);

        // Dependent fields start as INVISIBLE, which keeps their layout space. The Echolink,
        // D-Star and APRS click listeners, and fillForm, make them visible when the matching flag
        // is set.
        etEcholink_Num.setVisibility(View.INVISIBLE);
        tvEcholink_Num.setVisibility(View.INVISIBLE);
        etEcholink_Num.setVisibility(View.INVISIBLE);
        tvEcholink_Num.setVisibility(View.INVISIBLE);
        etDStar.setVisibility(View.INVISIBLE);
        tvDStar.setVisibility(View.INVISIBLE);
        etAPRS.setVisibility(View.INVISIBLE);
        tvAPRS.setVisibility(View.INVISIBLE);

        addListener();
        // Any extras at all select edit mode. The Delete button is made visible only in this
        // branch, so onClickDelete can rely on extras being non-null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            iRepId=extras.getInt("RepID");
            btnDelete.setVisibility(View.VISIBLE);
            fillForm();
        }
        else
        {
            // For a new record the submitter fields are prefilled from UserDB. These setText calls
            // also fire the watchers and set bIsEdit.
            etSubmitterCallsign.setText(userDB.getCallsign());
            etSubmitterEMail.setText(userDB.getEmail());
            btnDelete.setVisibility(View.GONE);
        }
    }

    /**
     * Dismissing here keeps the dialog from outliving the activity's window.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        progressDialog.dismiss();
    }

    /**
     * Wires every input to the shared state. Text watchers set bIsEdit. Filters on frequency,
     * offset, latitude and longitude only recolour the field and store a 0/1 tag. Focus listeners
     * act on that tag when the field is left. Click listeners toggle the checkable views and their
     * dependent fields. Must run after the views are bound and before any setText that should be
     * validated.
     */
    void addListener()
    {
        // The three identity fields are not validated as they are typed; the watchers only mark
        // the form as edited.
        etSubmitterCallsign.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable arg0) { }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) { }

                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
                        bIsEdit = true;
                    }
                });
        etSubmitterEMail.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) { }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) { }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
                bIsEdit = true;
            }
        });

        etRepeaterCallsign.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) { }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) { }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
                bIsEdit = true;
            }
        });

        // Marks the field by colour and tag according to whether the resulting text matches; input is not rejected
        InputFilter filteretFreq_KHz = new InputFilter() {
            // The candidate text is dest plus source when characters are added, or dest without
            // its last character when source is empty. An empty candidate counts as valid. With
            // dest "14550" and "0" typed, "145500" has six digits and matches, so the field turns
            // green with tag 1. "1455" has only four digits, so it turns red with tag 0.
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Five to seven digits, then optionally a dot and up to three more digits.
                // "145500.125" matches, and so does "145500.", because the decimal part may be
                // empty.
                Pattern pattern = Pattern.compile("^(\\d{5,7})([.]\\d{0,3})?$");
                String checkMe = null;
                if (source.toString().equals("")){
                    checkMe = dest.toString().substring(0, Math.max(0, dest.length() - 1));
                }else{
                    checkMe = dest + source.toString();
                }
                boolean valid = true;
                // Only a non-empty candidate is matched, so deleting the last character leaves
                // valid true and the tag at 1.
                if (!checkMe.equals("") && checkMe != null) {
                    Matcher matcher = pattern.matcher(checkMe);
                    valid = matcher.matches();
                }

                if (!valid) {
                    etFreq_KHz.setTextColor(getResources().getColor(R.color.text_error_color));
                    etFreq_KHz.setTag(0);
                }
                else
                {
                    etFreq_KHz.setTextColor(getResources().getColor(R.color.text_green_color));
                    etFreq_KHz.setTag(1);
                    source = null;
                }
                return source;
            }
        };
        // setFilters replaces any filters already on the view. This single filter is what the
        // negative button removes and puts back.
        etFreq_KHz.setFilters(new InputFilter[]{filteretFreq_KHz});
        etFreq_KHz.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {

            // Acts only when focus leaves the field. A null tag means the filter has never run, so
            // nothing is checked and the colour is left unchanged.
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus)
                {
                    if (etFreq_KHz.getTag() == null) return;

                    // Tag 0 means the last filtered text did not match. The dialog is not
                    // cancelable, so the user must pick a button: the positive one returns focus
                    // to the field, and the negative one clears it.
                    if (((int)etFreq_KHz.getTag())==0 )
                    {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(RepeaterEditActivity.this);
                            builder.setMessage(getString(R.string.RepeaterEditActivity_addListener_setOnFocusChangeListener_etFreq_KHz_AlertDialog_Message))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.RepeaterEditActivity_addListener_setOnFocusChangeListener_AlertDialog_PositiveButton), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            etFreq_KHz.setFocusableInTouchMode(true);
                                            etFreq_KHz.requestFocus();
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.RepeaterEditActivity_addListener_setOnFocusChangeListener_AlertDialog_NegativeButton), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The filter is detached around setText so it does not
                                            // run on the clearing and overwrite the tag. The tag
                                            // is then set to 1, so leaving the now empty field
                                            // does not prompt again, and the same filter object is
                                            // reattached.
                                            etFreq_KHz.setFilters(new InputFilter[]{});
                                            etFreq_KHz.setText("");
                                            etFreq_KHz.setTag(1);
                                            etFreq_KHz.setFilters(new InputFilter[]{filteretFreq_KHz});
                                            dialog.dismiss();

                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } catch (Exception e) {
                            // Any failure while building or showing the dialog is passed to
                            // SG.sendException instead of escaping the focus callback.
                            SG.sendException(getApplicationContext(), getClass().getSimpleName(), getClass().getSimpleName()+"->"+Thread.currentThread().getStackTrace()[2].getMethodName()+"\n"+e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),true);
                        }
                    }
                    // Runs on every focus loss with a non-null tag. show() does not wait for an
                    // answer, so the colour is reset while the dialog is still open.
                    etFreq_KHz.setTextColor(getResources().getColor(R.color.text_enter_color));
                }
            }
        });
        etFreq_KHz.addTextChangedListener(
                new TextWatcher() {

                    public void afterTextChanged(Editable arg0) { }

                    public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) { }

                    public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
                        bIsEdit = true;
                    }
                });
        // Same scheme as the frequency filter with a different pattern.
        InputFilter filteretOffset_kHz = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // An optional minus sign and three to five digits. "-600" and "7600" match. "60"
                // or a lone "-" turn the field red with tag 0, and "600.5" fails because no
                // decimals are allowed.
                Pattern pattern = Pattern.compile("^([-]?\\d{3,5})$");
                String checkMe = null;
                if (source.toString().equals("")){
                    checkMe = dest.toString().substring(0, Math.max(0, dest.length() - 1));
                }else{
                    checkMe = dest + source.toString();
                }
                boolean valid = true;
                // As in the frequency filter, an empty candidate skips matching and leaves the tag
                // at 1.
                if (!checkMe.equals("") && checkMe != null) {
                    Matcher matcher = pattern.matcher(checkMe);
                    valid = matcher.matches();
                }

                if (!valid) {
                    etOffset_kHz.setTextColor(getResources().getColor(R.color.text_error_color));
                    etOffset_kHz.setTag(0);
                }
                else
                {
                    etOffset_kHz.setTextColor(getResources().getColor(R.color.text_green_color));
                    etOffset_kHz.setTag(1);
                    source = null;
                }
                return source;
            }
        };
        etOffset_kHz.setFilters(new InputFilter[]{filteretOffset_kHz});
        // Same focus handling as the frequency field, with its own message string for the invalid
        // offset.
        etOffset_kHz.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus)
                {
                    if (etOffset_kHz.getTag() == null) return;

                    if (((int)etOffset_kHz.getTag())==0 )
                    {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(RepeaterEditActivity.this);
                            builder.setMessage(getString(R.string.RepeaterEditActivity_addListener_setOnFocusChangeListener_etOffset_kHz_AlertDialog_Message))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.RepeaterEditActivity_addListener_setOnFocusChangeListener_AlertDialog_PositiveButton), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            etOffset_kHz.setFocusableInTouchMode(true);
                                            etOffset_kHz.requestFocus();
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.RepeaterEditActivity_addListener_setOnFocusChangeListener_AlertDialog_NegativeButton), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Cleared with the filter detached and the tag reset
                                            // to 1, for the same reasons as the frequency field.
                                            etOffset_kHz.setFilters(new InputFilter[]{});
                                            etOffset_kHz.setText("");
                                            etOffset_kHz.setTag(1);
                                            etOffset_kHz.setFilters(new InputFilter[]{filteretOffset_kHz});
                                            dialog.dismiss();

                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } catch (Exception e) {
                            SG.sendException(getApplicationContext(), getClass().getSimpleName(), getClass().getSimpleName()+"->"+Thread.currentThread().getStackTrace()[2].getMethodName()+"\n"+e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),true);
                        }
                    }
                    etOffset_kHz.setTextColor(getResources().getColor(R.color.text_enter_color));
                }
            }
        });
        etOffset_kHz.addTextChangedListener(
                new TextWatcher() {

                    public void afterTextChanged(Editable arg0) { }

                    public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) { }

                    public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
                        bIsEdit = true;
                    }
                });
        InputFilter filterLatitude = new InputFilter() {
            // Unlike the frequency and offset filters, no empty check is made here. An empty
            // candidate therefore fails to match and sets tag 0.
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Needs a number, any single character, optional spaces, then another number, so
                // at least three characters. "50.12" matches as "50", "." and "12", and "5012"
                // also matches as "50", "1" and "2". A lone "5" or "50" does not match.
                Pattern pattern = Pattern.compile("^(\\-?\\d+(\\.\\d+)?).\\s*(\\-?\\d+(\\.\\d+)?)$");
                String checkMe = null;
                if (source.toString().equals("")){
                    checkMe = dest.toString().substring(0, Math.max(0, dest.length() - 1));
                }else{
                    checkMe = dest + source.toString();
                }
                Matcher matcher = pattern.matcher(checkMe);
                boolean valid = matcher.matches();
                if (!valid) {
                    etLatitude.setTextColor(getResources().getColor(R.color.text_error_color));
                    etLatitude.setTag(0);
                }
                else
                {
                    etLatitude.setTextColor(getResources().getColor(R.color.text_green_color));
                    etLatitude.setTag(1);
                    source = null;
                }
                return source;
            }
        };

        etLatitude.setFilters(new InputFilter[]{filterLatitude});
        // Unlike the frequency and offset fields, an invalid latitude is cleared on focus loss
        // without asking the user.
        etLatitude.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    if (etLatitude.getTag() == null) return;

                    if (((int)etLatitude.getTag())==0 )
                    {
                        try {
                            // The filter is detached for the clear so it does not run on the empty
                            // text. The tag is not reset here, so it stays 0.
                            etLatitude.setFilters(new InputFilter[]{});
                            etLatitude.setText("");
                            etLatitude.setFilters(new InputFilter[]{filterLatitude});
                        } catch (Exception e) {
                            SG.sendException(getApplicationContext(), getClass().getSimpleName(), getClass().getSimpleName()+"->"+Thread.currentThread().getStackTrace()[2].getMethodName()+"\n"+e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),true);
                        }
                    }
                    etLatitude.setTextColor(getResources().getColor(R.color.text_enter_color));
                }
            }
        });
        etLatitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                if(etLatitude.getText()!= null && !etLatitude.getText().toString().isEmpty() && etLongitude.getText()!= null && !etLongitude.getText().toString().isEmpty()) {
                    try {
                        // Both texts must parse as plain doubles. Text such as "50 20" passes the
                        // filter's pattern, but Double.valueOf throws on it, and the QTH is left
                        // as it was.
                        etQTH.setText(RepsLocation.toMaidenhead(Double.valueOf(etLatitude.getText().toString()), Double.valueOf(etLongitude.getText().toString())));
                    } catch (NumberFormatException e) {
                        // incomplete coordinate while typing, e.g. a lone "-"
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) { }
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
                bIsEdit = true;
            }
        });
        // Same pattern and handling as the latitude filter, applied to the longitude field.
        InputFilter filterLongitude = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern pattern = Pattern.compile("^(\\-?\\d+(\\.\\d+)?).\\s*(\\-?\\d+(\\.\\d+)?)$");
                String checkMe = null;
                if (source.toString().equals("")){
                    checkMe = dest.toString().substring(0, Math.max(0, dest.length() - 1));
                }else{
                    checkMe = dest + source.toString();
                }
                Matcher matcher = pattern.matcher(checkMe);
                boolean valid = matcher.matches();
                if (!valid) {
                    etLongitude.setTextColor(getResources().getColor(R.color.text_error_color));
                    etLongitude.setTag(0);
                }
                else
                {
                    etLongitude.setTextColor(getResources().getColor(R.color.text_green_color));
                    etLongitude.setTag(1);
                    source = null;
                }
                return source;
            }
        };
        etLongitude.setFilters(new InputFilter[]{filterLongitude});
        etLongitude.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    // Same focus rule as latitude: an invalid longitude is cleared without a
                    // prompt, and its tag stays 0.
                    if (etLongitude.getTag() == null) return;

                    if (((int)etLongitude.getTag())==0 )
                    {
                        try {
                            etLongitude.setFilters(new InputFilter[]{});
                            etLongitude.setText("");
                            etLongitude.setFilters(new InputFilter[]{filterLongitude});
                        } catch (Exception e) {
                            SG.sendException(getApplicationContext(), getClass().getSimpleName(), getClass().getSimpleName()+"->"+Thread.currentThread().getStackTrace()[2].getMethodName()+"\n"+e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()),true);
                        }
                    }
                    etLongitude.setTextColor(getResources().getColor(R.color.text_enter_color));

                }
            }
        });
        // Mirrors the latitude watcher, so the QTH is recomputed whichever coordinate changes
        // last.
        etLongitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                if(etLatitude.getText()!= null && !etLatitude.getText().toString().isEmpty() && etLongitude.getText()!= null && !etLongitude.getText().toString().isEmpty()) {
                    try {
                        etQTH.setText(RepsLocation.toMaidenhead(Double.valueOf(etLatitude.getText().toString()), Double.valueOf(etLongitude.getText().toString())));
                    } catch (NumberFormatException e) {
                        // incomplete coordinate while typing, e.g. a lone "-"
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) { }
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
                bIsEdit = true;
            }
        });
        etEcholink_Num.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {}
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) { }
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
                bIsEdit = true;
            }
        });
        // Fills the coordinates from the locator only when it has at least six characters and both
        // coordinate fields are empty. Coordinates that already hold text are left untouched.
        etQTH.addTextChangedListener(new TextWatcher () {
            @Override
            public void afterTextChanged(Editable s) {
                if (etQTH.getText().length()>=6) {
                    if (etLatitude.getText() == null || etLatitude.getText().length() == 0)
                        if (etLongitude.getText() == null || etLongitude.getText().length() == 0) {
                            // Setting etLatitude first fires its watcher while longitude is still
                            // empty, so nothing happens. Setting etLongitude then rewrites etQTH
                            // from the new coordinates, and this watcher stops on that pass
                            // because latitude is no longer empty.
                            RepsLocation repsLocation = new RepsLocation(etQTH.getText().toString());
                            // The float cast shortens the number before it becomes text, giving
                            // fewer digits. The text still passes through the latitude and
                            // longitude filters.
                            etLatitude.setText(String.valueOf((float)repsLocation.getLatitude().toDegrees()));
                            etLongitude.setText(String.valueOf((float)repsLocation.getLongitude().toDegrees()));
                        }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                bIsEdit = true;
            }
        });
        // Range and note have no filter. Their watchers only mark the form as edited.
        etRange_km.addTextChangedListener(new TextWatcher () {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                bIsEdit = true;
            }
            @Override
            public void afterTextChanged(Editable arg0) { }


        });
        etNote.addTextChangedListener(new TextWatcher () {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                bIsEdit = true;
            }
            @Override
            public void afterTextChanged(Editable arg0) { }
        });
        // saveData stores this checked state as sIsActive, "1" or "0".
        cbIsActive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bIsEdit = true;
                if (cbIsActive.isChecked()) {cbIsActive.setChecked(false);}
                else {cbIsActive.setChecked(true);}
            }
        });
        // Choosing a tone in the spinner marks the form as edited.
        spTone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                bIsEdit = true;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });
        // Hides the spinner but keeps its adapter and selection. saveData clears both tone fields
        // when this view is checked.
        ctvRadioNONE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bIsEdit = true;
                spTone.setVisibility(View.GONE);
                ctvRadioNONE.setChecked(true);
                ctvRadioCTCS.setChecked(false);
                ctvRadioDCTS.setChecked(false);
            }
        });
        ctvRadioCTCS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bIsEdit = true;
                // Attaching adapterCTCS on every click makes sure the CTCS list is shown, even
                // after the DCS list was last on the spinner.
                spTone.setAdapter(adapterCTCS);
                spTone.setVisibility(View.VISIBLE);
                ctvRadioNONE.setChecked(false);
                ctvRadioCTCS.setChecked(true);
                ctvRadioDCTS.setChecked(false);
            }
        });
        ctvRadioDCTS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bIsEdit = true;
                // Attaches the DCS list, so getSelectedItem in saveData returns a DCS string.
                spTone.setAdapter(adapterDCTS);
                spTone.setVisibility(View.VISIBLE);
                ctvRadioNONE.setChecked(false);
                ctvRadioCTCS.setChecked(false);
                ctvRadioDCTS.setChecked(true);
            }
        });
        ctvIsDuplex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bIsEdit = true;
                if (ctvIsDuplex.isChecked()) {ctvIsDuplex.setChecked(false);}
                else {ctvIsDuplex.setChecked(true);}
            }
        });
        // Shows the Echolink number row while the flag is checked and hides it otherwise. saveData
        // stores the number only when the flag is checked.
        ctvIsEcholink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bIsEdit = true;
                if (ctvIsEcholink.isChecked()) {
                    ctvIsEcholink.setChecked(false);
                    etEcholink_Num.setVisibility(View.INVISIBLE);
                    tvEcholink_Num.setVisibility(View.INVISIBLE);
                }
                else {
                    ctvIsEcholink.setChecked(true);
                    etEcholink_Num.setVisibility(View.VISIBLE);
                    tvEcholink_Num.setVisibility(View.VISIBLE);
                }
            }
        });
        ctvIsEcholink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bIsEdit = true;
                if (ctvIsEcholink.isChecked()) {
                    ctvIsEcholink.setChecked(false);
                    etEcholink_Num.setVisibility(View.INVISIBLE);
                    tvEcholink_Num.setVisibility(View.INVISIBLE);
                }
                else {
                    ctvIsEcholink.setChecked(true);
                    etEcholink_Num.setVisibility(View.VISIBLE);
                    tvEcholink_Num.setVisibility(View.VISIBLE);
                }
            }
        });
        // Same show and hide pattern for the D-Star field. etDStar has no text watcher, so typing
        // in it does not set bIsEdit.
        ctvIsDStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bIsEdit = true;
                if (ctvIsDStar.isChecked()) {
                    ctvIsDStar.setChecked(false);
                    etDStar.setVisibility(View.INVISIBLE);
                    tvDStar.setVisibility(View.INVISIBLE);
                }
                else {
                    ctvIsDStar.setChecked(true);
                    etDStar.setVisibility(View.VISIBLE);
                    tvDStar.setVisibility(View.VISIBLE);
                }
            }
        });
        // Same pattern for the APRS field, which likewise has no text watcher of its own.
        ctvIsAPRS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bIsEdit = true;
                if (ctvIsAPRS.isChecked()) {
                    ctvIsAPRS.setChecked(false);
                    etAPRS.setVisibility(View.INVISIBLE);
                    tvAPRS.setVisibility(View.INVISIBLE);

                }
                else {
                    ctvIsAPRS.setChecked(true);
                    etAPRS.setVisibility(View.VISIBLE);
                    tvAPRS.setVisibility(View.VISIBLE);
                }
            }
        });
        ctvIsBeacon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bIsEdit = true;
                if (ctvIsBeacon.isChecked()) {ctvIsBeacon.setChecked(false);}
                else {ctvIsBeacon.setChecked(true);}
            }
        });
        ctvIsFusion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bIsEdit = true;
                if (ctvIsFusion.isChecked()) {ctvIsFusion.setChecked(false);}
                else {ctvIsFusion.setChecked(true);}
            }
        });
    }

    /**
     * Only the length checks in isValidToSave decide whether saving goes ahead; the red and green
     * tags set by the filters are not consulted. When the checks fail, a cancelable alert is shown
     * and nothing is saved.
     */
    public void onClickSave(View v){
        if (!isValidToSave()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(RepeaterEditActivity.this);
            builder.setTitle(getString(R.string.RepeaterEditActivity_onClickSave_AlertDialog_Title))
                    .setMessage(getString(R.string.RepeaterEditActivity_onClickSave_AlertDialog_Message))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(true)

                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface arg0) {

                        }
                    })
                    .setNegativeButton(getString(R.string.RepeaterEditActivity_onClickSave_AlertDialog_NegativeButton), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else saveData();


    }

    /**
     * Finishes with no result intent, so the caller gets RESULT_CANCELED and no "isChanged" extra.
     */
    public void onClickCancel(View v)
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * extras and repeaters are captured before the dialog so the positive button can use them
     * later. extras is non-null here because the Delete button is only visible in edit mode.
     */
    public void onClickDelete(View v){
        Bundle extras = getIntent().getExtras();
        Repeaters repeaters = new Repeaters(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(RepeaterEditActivity.this);
        builder.setTitle(getString(R.string.RepeaterEditActivity_onClickDelete_AlertDialog_Title))
                .setMessage(getString(R.string.RepeaterEditActivity_onClickDelete_AlertDialog_Message))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {

                    }
                })
                .setPositiveButton(getString(R.string.RepeaterEditActivity_onClickDelete_AlertDialog_PositiveButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No handler listener is set on repeaters here. The activity reports
                        // RESULT_OK with "isChanged" true as soon as deleteRepeaterToNet returns.
                        iRepId = extras.getInt("RepID");
                        repeaters.deleteRepeaterToNet(iRepId, RepeaterEditActivity.this);
                        Intent intent = new Intent();
                        intent.putExtra("isChanged", true);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.RepeaterEditActivity_onClickDelete_AlertDialog_NegativeButton), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads the record with Repeaters.getByID and copies it into the views; if no record is found,
     * the form stays as onCreate built it. Each setText passes through the filters and watchers
     * attached in addListener.
     */
    public void fillForm(){
        Repeaters repeaters = new Repeaters(this);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            iRepId=extras.getInt("RepID");
            RepeatersItem repeatersItem = repeaters.getByID(iRepId);

            if (repeatersItem != null)
            {
                Time now = new Time(Time.getCurrentTimezone());
                now.setToNow();

                etRepeaterCallsign.setText(repeatersItem.sRepeater_Callsign);
                tvDateInsert.setText(getString(R.string.RepeaterEditActivity_fillForm_tvDateInsert_text)+repeatersItem.sDateInsert);
                etSubmitterCallsign.setText(repeatersItem.sSubmitter_Callsign);
                etSubmitterEMail.setText(repeatersItem.sSubmitter_EMail);
                etRepeaterCallsign.setText(repeatersItem.sRepeater_Callsign);
                etFreq_KHz.setText(String.valueOf(repeatersItem.dFreq_KHz));
                // Coordinates are set before the QTH, so the locator computed by the coordinate
                // watchers is then replaced by the stored sQTH.
                etLatitude.setText(repeatersItem.sLatitude);
                etLongitude.setText(repeatersItem.sLongitude);

                // A non-empty sPL_Tone takes precedence. The DCS tone is considered only when
                // sPL_Tone is null or empty.
                if (repeatersItem.sPL_Tone != null && !repeatersItem.sPL_Tone.isEmpty()){
                    ctvRadioNONE.setChecked(false);
                    ctvRadioCTCS.setChecked(true);
                    ctvRadioDCTS.setChecked(false);
                    spTone.setAdapter(adapterCTCS);
                    spTone.setVisibility(View.VISIBLE);

                    int iPosition = 0;
                    // Selects the first entry that contains the stored tone as a substring. If
                    // nothing matches, iPosition ends at itemsCTCS.length, one past the last
                    // index, and the first entry is selected instead.
                    for (String s : itemsCTCS)
                    {
                        int indexItem = s.indexOf(repeatersItem.sPL_Tone);
                        if (indexItem >= 0) break;
                        iPosition++;
                    }
                    spTone.setSelection(iPosition < itemsCTCS.length ? iPosition : 0);

                }
                else if (repeatersItem.sDCS_Tone != null && !repeatersItem.sDCS_Tone.isEmpty()){
                    ctvRadioNONE.setChecked(false);
                    ctvRadioCTCS.setChecked(false);
                    ctvRadioDCTS.setChecked(true);
                    spTone.setAdapter(adapterDCTS);
                    spTone.setVisibility(View.VISIBLE);

                    int iPosition = 0;
                    // Same substring search as for the CTCS list. A stored "D023" is found inside
                    // "D023N" before "D023I", and when nothing matches the first entry is
                    // selected.
                    for (String s : itemsDCS)
                    {
                        int indexItem = s.indexOf(repeatersItem.sDCS_Tone);
                        if (indexItem >= 0) break;
                        iPosition++;
                    }
                    spTone.setSelection(iPosition < itemsDCS.length ? iPosition : 0);
                }
                else {
                    spTone.setVisibility(View.GONE);
                    ctvRadioNONE.setChecked(true);
                    ctvRadioCTCS.setChecked(false);
                    ctvRadioDCTS.setChecked(false);
                }
                etQTH.setText(repeatersItem.sQTH);


                // Range text is set as stored, with no filter on this field.
                etRange_km.setText(repeatersItem.sRange_km);
                if (repeatersItem.sNote!= null) {
                    etNote.setText(repeatersItem.sNote);
                }
                // Flags are stored as strings. Null or "0" leaves a view unchecked, and any other
                // value, such as "1", checks it.
                if (repeatersItem.sIsActive!= null && !repeatersItem.sIsActive.equals("0"))   cbIsActive.setChecked(true);
                else cbIsActive.setChecked(false);

                if (repeatersItem.sISDuplex!= null && !repeatersItem.sISDuplex.equals("0")) ctvIsDuplex.setChecked(true);
                else ctvIsDuplex.setChecked(false);

                // An offset of "0" or null leaves the field empty rather than showing zero.
                if (repeatersItem.sOffset_Hz!=null && !repeatersItem.sOffset_Hz.equals("0")) {
                    etOffset_kHz.setText(repeatersItem.sOffset_Hz);

                }

                // Each optional feature restores both its checked state and the visibility of its
                // dependent field. The field's text is set only when the stored value is non-null.
                if (repeatersItem.sISEcholink!= null && !repeatersItem.sISEcholink.equals("0")) {

                    ctvIsEcholink.setChecked(true);
                    if (repeatersItem.sEcholink_Num!= null) etEcholink_Num.setText(repeatersItem.sEcholink_Num);
                    etEcholink_Num.setVisibility(View.VISIBLE);
                    tvEcholink_Num.setVisibility(View.VISIBLE);
                }
                else {
                    ctvIsEcholink.setChecked(false);
                    etEcholink_Num.setVisibility(View.INVISIBLE);
                    tvEcholink_Num.setVisibility(View.INVISIBLE);
                }

                if (repeatersItem.sISDStar!= null && !repeatersItem.sISDStar.equals("0")) {
                    ctvIsDStar.setChecked(true);
                    if (repeatersItem.sDStarChar!= null) etDStar.setText(repeatersItem.sDStarChar);
                    etDStar.setVisibility(View.VISIBLE);
                    tvDStar.setVisibility(View.VISIBLE);
                }
                else {
                    ctvIsDStar.setChecked(false);
                    etDStar.setVisibility(View.INVISIBLE);
                    tvDStar.setVisibility(View.INVISIBLE);
                }

                if (repeatersItem.sISAPRS!= null && !repeatersItem.sISAPRS.equals("0")) {
                    ctvIsAPRS.setChecked(true);
                    if (repeatersItem.sAPRSdigit!= null) etAPRS.setText(repeatersItem.sAPRSdigit);
                    etAPRS.setVisibility(View.VISIBLE);
                    tvAPRS.setVisibility(View.VISIBLE);
                }
                else {
                    ctvIsAPRS.setChecked(false);
                    etAPRS.setVisibility(View.INVISIBLE);
                    tvAPRS.setVisibility(View.INVISIBLE);
                }

                if (repeatersItem.sISBeacon!= null && !repeatersItem.sISBeacon.equals("0")) ctvIsBeacon.setChecked(true);
                else ctvIsBeacon.setChecked(false);

                if (repeatersItem.sISFusion!= null && !repeatersItem.sISFusion.equals("0")) ctvIsFusion.setChecked(true);
                else ctvIsFusion.setChecked(false);
            }
        }

    }

    /**
     * Builds a fresh RepeatersItem from the current views, stores it through Repeaters.save and
     * then pushes it with pushRepeaterDataToNet. The activity finishes only from the push
     * listener, and only when that listener reports no error.
     */
    public void saveData() {
        Repeaters repeaters = new Repeaters(this);
        RepeatersItem item = new RepeatersItem();
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            iRepId = extras.getInt("RepID");
            // Only a positive id is copied, so a new record keeps the Id that RepeatersItem starts
            // with. pushRepeaterDataToNet then receives that same value.
            if (iRepId > 0) item.Id = iRepId;
        }
        // The timestamp pattern is day, month and two-digit year, then the hour (space-padded by
        // %k), minute and second, in the device's current time zone.
        item.sDateInsert=now.format("%d-%m-%y %k:%M:%S");
        item.sSubmitter_Callsign=String.valueOf(etSubmitterCallsign.getText());
        item.sSubmitter_EMail=String.valueOf(etSubmitterEMail.getText());
        item.sRepeater_Callsign=String.valueOf(etRepeaterCallsign.getText());

        // Text that does not parse, an empty field included, is saved as 0.
        try{item.dFreq_KHz = Double.parseDouble(etFreq_KHz.getText().toString());} catch (NumberFormatException e) {item.dFreq_KHz = 0;}

        item.sISDuplex=ctvIsDuplex.isChecked()? String.valueOf(1):String.valueOf(0);
        try {
            // The sign comes from the parsed offset: "600" gives "+" and "-600" gives "-". An
            // empty field leaves sOffset_Sign at the item's default, and a lone "-" throws and
            // sets it to "". sOffset_Hz keeps the raw text, minus sign included.
            if (etOffset_kHz.getText() != null && !etOffset_kHz.getText().toString().isEmpty()) item.sOffset_Sign = Integer.valueOf(etOffset_kHz.getText().toString()) > 0 ? "+" : "-";
        } catch (NumberFormatException e) {item.sOffset_Sign = "";}
        item.sOffset_Hz=String.valueOf(etOffset_kHz.getText());

        item.sLatitude=String.valueOf(etLatitude.getText());
        item.sLongitude=String.valueOf(etLongitude.getText());

        // One tone field is set from the spinner's current item, taken from whichever adapter the
        // radio views last attached. If no radio view is checked, both tone fields keep the item's
        // defaults.
        if (ctvRadioCTCS.isChecked()) {
            item.sDCS_Tone = null;
            item.sPL_Tone=String.valueOf(spTone.getSelectedItem());
        }
        else if (ctvRadioDCTS.isChecked()){
            item.sPL_Tone = null;
            item.sDCS_Tone = String.valueOf(spTone.getSelectedItem());
        }
        else if (ctvRadioNONE.isChecked()) {
            item.sPL_Tone = null;
            item.sDCS_Tone = null;
        }

        // The Echolink callsign is copied from the repeater callsign, since the form has no
        // separate field for it.
        item.sEcholink_Callsign=String.valueOf(etRepeaterCallsign.getText());

        // Number fields for Echolink, D-Star and APRS are written only when their flag is checked;
        // otherwise they keep the item's defaults.
        item.sISEcholink=ctvIsEcholink.isChecked()? String.valueOf(1):String.valueOf(0);
        if (ctvIsEcholink.isChecked())
        {
            item.sEcholink_Num=String.valueOf(etEcholink_Num.getText());
        }
        item.sQTH=String.valueOf(etQTH.getText());


        item.sRange_km = String.valueOf(etRange_km.getText());
        item.sNote =String.valueOf(etNote.getText());

        item.sIsActive=cbIsActive.isChecked()? String.valueOf(1):String.valueOf(0);
        item.sISDStar = ctvIsDStar.isChecked()? String.valueOf(1):String.valueOf(0);
        if (ctvIsDStar.isChecked())
        {
            item.sDStarChar=String.valueOf(etDStar.getText());
        }
        item.sISAPRS = ctvIsAPRS.isChecked()? String.valueOf(1):String.valueOf(0);
        if (ctvIsAPRS.isChecked()){
            item.sAPRSdigit=String.valueOf(etAPRS.getText());
        }

        // sISDigi is stored as "0", since no view on this form sets it.
        item.sISDigi="0";
        item.sISBeacon =ctvIsBeacon.isChecked()? String.valueOf(1):String.valueOf(0);
        item.sISFusion =ctvIsFusion.isChecked()? String.valueOf(1):String.valueOf(0);

        // The listener is attached before save and push, so it is in place when the push reports
        // back. Only onHandlePushDATA acts; onHandleGetDATA is empty.
        repeaters.setHandlerListener(new DataHandlerInterface() {
            @Override
            public void onHandleGetDATA(boolean bError, String sError) {
            }
            @Override
            public void onHandlePushDATA(boolean bError, String sError) {
                // On failure the error text is appended to the message and the user stays on the
                // form to try again. The dialog is not cancelable, so it closes only through its
                // button.
                if (bError) {
                    AlertDialog.Builder builder = new AlertDialog.Builder( RepeaterEditActivity.this);
                    builder.setTitle(getString(R.string.RepeaterEditActivity_repeaters_setHandlerListener_onHandlePushDATA_AlertDailog_Title))
                            .setMessage(getString(R.string.RepeaterEditActivity_repeaters_setHandlerListener_onHandlePushDATA_AlertDailog_Message)+sError)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.RepeaterEditActivity_repeaters_setHandlerListener_onHandlePushDATA_AlertDailog_NegativeButton), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                else {
                    Intent intent = new Intent();
                    // "isChanged" carries bIsEdit rather than a fixed true.
                    intent.putExtra("isChanged", bIsEdit);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
        // The local save comes first, then the push is given item.Id.
        repeaters.save(item);
        repeaters.pushRepeaterDataToNet(item.Id,this);

    }
    /**
     * Checks lengths only: repeater callsign at least 2 characters, and frequency, latitude,
     * longitude and submitter callsign at least 4. A frequency of "145" fails, while "1455" passes
     * here even though its filter marks it red.
     */
    private boolean isValidToSave() {
        boolean bRet = true;
        if (   etRepeaterCallsign.getText().length() < 2
                || etFreq_KHz.getText().length() < 4
                || etLatitude.getText().length() < 4
                || etLongitude.getText().length() < 4
                || etSubmitterCallsign.getText().length() < 4
        )
        {
            bRet = false;
        }
        return bRet;
    }


}
