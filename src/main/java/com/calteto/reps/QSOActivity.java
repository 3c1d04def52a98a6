/*
 * Lets the user log one contact for the repeater whose id comes in the launching intent's "RepID"
 * extra, stores it through QSOs and returns RESULT_OK. onCreate binds the views and wires their
 * listeners: a filter that tags the other station's callsign valid or invalid and colors it, a
 * toggle for each of the heard and transmit boxes, and single-choice behaviour for the five
 * quality boxes. onClickSubmit first requires isValidToSave, then warns if the callsign is tagged
 * invalid, and only then calls saveData. The user's own callsign comes from UserDB and is both
 * shown and saved with the record.
 */
package com.calteto.reps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.calteto.reps.data.QSOs;
import com.calteto.reps.data.UserDB;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QSOActivity extends Activity {

	TextView tvHeader;
	TextView etCallsign;
	EditText etCallsignTo;
	EditText etNote;
	
	CheckedTextView cbIsHeard;
	CheckedTextView cbIsTransmit;
	
	CheckedTextView ctvQ1;
	CheckedTextView ctvQ2;
	CheckedTextView ctvQ3;
	CheckedTextView ctvQ4;
	CheckedTextView ctvQ5;

	/**
	 * Read in onCreate to show the stored callsign, and read again in saveData, so the record
	 * carries the callsign held at save time.
	 */
	UserDB userDB;

	/**
	 * Set only in saveData from the "RepID" extra, just before the insert that uses it.
	 */
	int iRepId;

	/**
	 * Used with Matcher.matches, so the whole text must fit one of the four alternatives. Only
	 * uppercase letters and digits can match: "K1ABC" fits the second alternative (one letter, one
	 * digit, three letters), while "k1abc" fits none.
	 */
	private final static String sRegexpCallsign = "^([0-9][A-Z][0-9][A-Z]{3})|([A-Z][0-9][A-Z]{1,3})|([A-Z]{2}[0-9][A-Z]{1,3})|([0-9]{1,3}[A-Z]{1,3}[0-9]{3})$";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qso_activity);
		SG.sendScreenView(getApplicationContext(), this.getClass()
				.getSimpleName());

		userDB = new UserDB(this);

		// Filled only when UserDB holds a non-empty callsign; otherwise the layout's own text
		// stays.
		etCallsign = (TextView) findViewById(R.id.etCallsign_qso_activity);
		if (userDB.getCallsign() != null && !userDB.getCallsign().isEmpty())
			etCallsign.setText(userDB.getCallsign());

		etCallsignTo = (EditText) findViewById(R.id.etCallsignTo_qso_activity);
		// Colors and tags the field as a valid or invalid callsign; the typed input is always kept
		InputFilter filterCallsignTo = new InputFilter() {

			// Runs on every edit and checks the field's text as this edit makes it. Either branch
			// keeps the typed characters: null accepts the edit as is, and returning source
			// inserts it unchanged.
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// The pattern is compiled anew on every edit.
				Pattern pattern = Pattern.compile(sRegexpCallsign);
				// Builds the text the field would hold after this edit: dest before the edit
				// point, the inserted slice of source, then dest after the replaced range. For
				// example, dest "K1AB" with "C" typed at 4 gives "K1ABC". Deleting everything
				// gives an empty string, which matches nothing and marks the field invalid.
				String checkMe = dest.subSequence(0, dstart).toString()
						+ source.subSequence(start, end) + dest.subSequence(dend, dest.length());
				Matcher matcher = pattern.matcher(checkMe);
				boolean valid = matcher.matches();

				if (!valid) {
					etCallsignTo.setTextColor(getResources().getColor(
							R.color.text_error_color));
					// Tag 0 means invalid and 1 means valid. The tag stays null until the first
					// edit, and onFocusChange and onClickSubmit both treat null as not invalid.
					etCallsignTo.setTag(0);
				} else {
					etCallsignTo.setTextColor(getResources().getColor(
							R.color.text_green_color));
					etCallsignTo.setTag(1);
					return null;
				}
				return source;
			}
		};

		etCallsignTo.setFilters(new InputFilter[] { filterCallsignTo });
		etCallsignTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				// Focus gain, and any focus change before the first edit, do nothing because the
				// tag is still null.
				if (hasFocus == false && etCallsignTo.getTag() != null) {
					if ((Integer) etCallsignTo.getTag() == 0)
						try {

							AlertDialog.Builder builder = new AlertDialog.Builder(
									QSOActivity.this);
							builder.setTitle(getString(R.string.QSOActivity_etCallsignTo_setOnFocusChangeListener_AlertDialog_Title))
									.setMessage(getString(R.string.QSOActivity_etCallsignTo_setOnFocusChangeListener_AlertDialog_Message))
									.setIcon(
											android.R.drawable.ic_dialog_alert)
									.setCancelable(true)
									.setOnCancelListener(
											new DialogInterface.OnCancelListener() {
												public void onCancel(
														DialogInterface dialog) {

												}
											})
									.setPositiveButton(getString(R.string.QSOActivity_etCallsignTo_setOnFocusChangeListener_AlertDialog_PositiveButton),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.dismiss();

													// The positive button sends the user back to the
													// field. The negative one only closes the dialog and
													// keeps the text as typed.
													etCallsignTo
															.requestFocus();
												}
											})
									.setNegativeButton(getString(R.string.QSOActivity_etCallsignTo_setOnFocusChangeListener_AlertDialog_NegativeButton),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.dismiss();
												}
											});

							AlertDialog alert = builder.create();
							alert.show();

						} catch (Exception e) {
							// A failure while building or showing the dialog is handed to
							// SG.sendException with the class name, the method name and line read
							// from stack frame 2, and the exception text.
							SG.sendException(getApplicationContext(),
									getClass().getSimpleName(),
									getClass().getSimpleName()
											+ "->"
											+ Thread.currentThread()
													.getStackTrace()[2]
													.getMethodName() + "\n"
											+ e.toString(),
									String.valueOf(Thread.currentThread()
											.getStackTrace()[2]
											.getLineNumber()), true);
						}
					// Runs whenever the tag is set, valid or not. After leaving the field, the
					// green or error color is therefore replaced by the entry color until the next
					// edit.
					etCallsignTo.setTextColor(getResources().getColor(
							R.color.text_enter_color));
				}
			}
		});
		etCallsignTo.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		cbIsHeard = (CheckedTextView) findViewById(R.id.cbIsHeard);
		// Each click flips the checked state. Heard and transmit are independent, and either one
		// is enough for isValidToSave.
		cbIsHeard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cbIsHeard.isChecked())
					cbIsHeard.setChecked(false);
				else
					cbIsHeard.setChecked(true);
			}
		});
		cbIsTransmit = (CheckedTextView) findViewById(R.id.cbIsTransmit);
		cbIsTransmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cbIsTransmit.isChecked())
					cbIsTransmit.setChecked(false);
				else
					cbIsTransmit.setChecked(true);
			}
		});

		// The listener reads ctvQ2 to ctvQ5 only at click time, after onCreate has assigned all
		// five fields.
		ctvQ1 = (CheckedTextView) findViewById(R.id.ctvQ1);
		ctvQ1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ctvQ1.setChecked(false);
				ctvQ2.setChecked(false);
				ctvQ3.setChecked(false);
				ctvQ4.setChecked(false);
				ctvQ5.setChecked(false);
				
				// All five boxes were just cleared, so this test always takes the else branch. The
				// clicked box always ends checked, even if it was checked before, which makes the
				// five boxes one single choice.
				if (ctvQ1.isChecked())
					ctvQ1.setChecked(false);
				else
					ctvQ1.setChecked(true);
			}
		});
		ctvQ2 = (CheckedTextView) findViewById(R.id.ctvQ2);
		ctvQ2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ctvQ1.setChecked(false);
				ctvQ2.setChecked(false);
				ctvQ3.setChecked(false);
				ctvQ4.setChecked(false);
				ctvQ5.setChecked(false);
				
				if (ctvQ2.isChecked())
					ctvQ2.setChecked(false);
				else
					ctvQ2.setChecked(true);
			}
		});
		ctvQ3 = (CheckedTextView) findViewById(R.id.ctvQ3);
		ctvQ3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ctvQ1.setChecked(false);
				ctvQ2.setChecked(false);
				ctvQ3.setChecked(false);
				ctvQ4.setChecked(false);
				ctvQ5.setChecked(false);
				
				if (ctvQ3.isChecked())
					ctvQ3.setChecked(false);
				else
					ctvQ3.setChecked(true);
			}
		});
		ctvQ4 = (CheckedTextView) findViewById(R.id.ctvQ4);
		ctvQ4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ctvQ1.setChecked(false);
				ctvQ2.setChecked(false);
				ctvQ3.setChecked(false);
				ctvQ4.setChecked(false);
				ctvQ5.setChecked(false);
				
				if (ctvQ4.isChecked())
					ctvQ4.setChecked(false);
				else
					ctvQ4.setChecked(true);
			}
		});
		ctvQ5 = (CheckedTextView) findViewById(R.id.ctvQ5);
		ctvQ5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ctvQ1.setChecked(false);
				ctvQ2.setChecked(false);
				ctvQ3.setChecked(false);
				ctvQ4.setChecked(false);
				ctvQ5.setChecked(false);
				
				if (ctvQ5.isChecked())
					ctvQ5.setChecked(false);
				else
					ctvQ5.setChecked(true);
			}
		});

		tvHeader = (TextView) findViewById(R.id.tvHeader_qso_activity);
		etNote = (EditText) findViewById(R.id.etNote_qso_activity);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Saves on only two paths. The first is when the form passes isValidToSave and the callsign is
	 * not tagged invalid. The second is when the callsign is tagged invalid and the user picks the
	 * negative button of the second dialog. A missing heard/transmit choice or quality choice
	 * shows a dialog with only a dismiss button and saves nothing.
	 */
	public void onClickSubmit(View v) {
		if (!isValidToSave()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					QSOActivity.this);
			builder.setTitle(getString(R.string.QSOActivity_onClickSubmit_AlertDialog_Title))
					.setMessage(getString(R.string.QSOActivity_onClickSubmit_AlertDialog_Message))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(true)
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
								}
							})
					.setNegativeButton(getString(R.string.QSOActivity_onClickSubmit_AlertDialog_NegativeButton),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// A null tag means the field was never edited, and it goes straight to saving, so an
			// untouched callsign field is saved as it stands.
			if (etCallsignTo.getTag() != null
					&& (Integer) etCallsignTo.getTag() == 0) {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							QSOActivity.this);
					builder.setTitle(getString(R.string.QSOActivity_onClickSubmit_AlertDialog_Title1))
							.setMessage(getString(R.string.QSOActivity_onClickSubmit_AlertDialog_Message1))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setCancelable(true)
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										public void onCancel(
												DialogInterface dialog) {
										}
									})
							.setPositiveButton(getString(R.string.QSOActivity_onClickSubmit_AlertDialog_PositiveButton),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Returns the user to the callsign field without
											// saving. The negative button instead saves the
											// invalid callsign and finishes.
											dialog.dismiss();

											etCallsignTo.requestFocus();
										}
									})
							.setNegativeButton(getString(R.string.QSOActivity_onClickSubmit_AlertDialog_NegativeButton1),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();

											saveData();
											// The result is set before finish so that the caller
											// receives RESULT_OK.
											setResult(RESULT_OK);
											finish();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} catch (Exception e) {
					SG.sendException(getApplicationContext(), getClass()
							.getSimpleName(),
							getClass().getSimpleName()
									+ "->"
									+ Thread.currentThread().getStackTrace()[2]
											.getMethodName() + "\n" + e.toString(), String
									.valueOf(Thread.currentThread()
											.getStackTrace()[2].getLineNumber()),
									true);
				}
			} else {
				saveData();
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Inserts one row through QSOs only when the intent has extras; with none it stores nothing,
	 * yet onClickSubmit still sets RESULT_OK. Any exception is caught and reported here, so the
	 * caller cannot tell a failed insert from a stored one.
	 */
	public void saveData() {
		try {
			QSOs qsos = new QSOs(this);

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				SG
						.sendHitEvents(getApplicationContext(),
								getClass().getSimpleName(), "DataExchange",
								"Add QSO", "by User");
				// Bundle.getInt yields 0 when "RepID" is absent, so the record is then stored
				// under repeater id "0".
				iRepId = extras.getInt("RepID");

				// Local time, formatted as day-month-two-digit year, then the hour (0 to 23, space
				// padded), minutes and seconds.
				Time today = new Time(Time.getCurrentTimezone());
				today.setToNow();
				// Values passed in order: repeater id, own callsign, timestamp, heard and transmit
				// as "true" or "false", quality "1" to "5", a fixed "0", then latitude and
				// longitude. Each coordinate is "0" when SG.getLocation() returns null. The last
				// two values are the other station's callsign and the note.
				qsos.insert(String.valueOf(iRepId), userDB.getCallsign(),
						today.format("%d-%m-%y %k:%M:%S"),
						String.valueOf(cbIsHeard.isChecked()), String.valueOf(cbIsTransmit.isChecked()),
						getQualityChoice(), "0", String.valueOf(SG.getLocation() != null ? SG.getLocation().getLatitude() : "0"),
						String.valueOf(SG.getLocation() != null ? SG.getLocation().getLongitude() : "0"), String.valueOf(etCallsignTo.getText()),
						String.valueOf(etNote.getText()));

			}
		} catch (Exception e) {
			SG.sendException(getApplicationContext(),
					getClass().getSimpleName(),
					getClass().getSimpleName()
							+ "->"
							+ Thread.currentThread().getStackTrace()[2]
									.getMethodName() + "\n" + e.toString(),
					String.valueOf(Thread.currentThread().getStackTrace()[2]
							.getLineNumber()), true);
		}
	}
	
	/**
	 * Tests the boxes in order and lets a later checked box win. It returns "0" only when none is
	 * checked. The click listeners leave one box checked after any click, and isValidToSave
	 * rejects the none-checked case before saving.
	 */
	private String getQualityChoice()
	{
		String sRes = "0";
		if(ctvQ1.isChecked())
    		sRes = "1";
    	if(ctvQ2.isChecked())
    		sRes = "2";
    	if(ctvQ3.isChecked())
    		sRes = "3";
    	if(ctvQ4.isChecked())
    		sRes = "4";
    	if(ctvQ5.isChecked())
    		sRes = "5";
    	
    	return sRes;
	}

	/**
	 * Requires at least one of heard or transmit and at least one of the five quality boxes. The
	 * callsign is not checked here but in onClickSubmit, through its tag.
	 */
	private boolean isValidToSave() {
		boolean bRet = true;

		if (!cbIsHeard.isChecked() && !cbIsTransmit.isChecked())
			bRet = false;
		if (!ctvQ1.isChecked() && 
				!ctvQ2.isChecked() &&
				!ctvQ3.isChecked() && 
				!ctvQ4.isChecked() && 
				!ctvQ5.isChecked())
			bRet = false;

		return bRet;
	}
}
