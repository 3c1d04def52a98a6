/*
 * Lets the user view, edit and store a callsign, PIN and email, pre-filled from UserDB when the
 * screen opens. An InputFilter checks each callsign edit against sRegexpCallsign and records the
 * verdict as text colour and as the view tag (0 no match, 1 match). The focus listener and
 * onSaveClick read that tag to decide whether to warn. Any callsign change empties the PIN field.
 * Saving needs at least four callsign characters and asks for confirmation when the tag is 0. It
 * then writes all three fields to UserDB, sets RESULT_OK and finishes.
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
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calteto.reps.data.UserDB;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthenticationActivity extends Activity
{

	/**
	 * Its tag holds the filter's last verdict: null until the filter first runs, 0 when the text
	 * does not match, 1 when it does.
	 */
	EditText etCallsign;
	EditText etPin;
	EditText etEmail;

	/**
	 * Its tag tracks PIN visibility: 1 after a click that revealed the PIN, 0 after one that
	 * masked it, null before the first click.
	 */
	Button btnVisiblePassword;
	
	UserDB userDB;

	/**
	 * Uppercase only, and matches() must consume the whole string, so a value has to fit one
	 * alternative completely: "W1AW" fits the second (letter, digit, one to three letters), while
	 * "w1aw" or "W1" fit none.
	 */
	static final private String sRegexpCallsign = "^([0-9][A-Z][0-9][A-Z]{3})|([A-Z][0-9][A-Z]{1,3})|([A-Z]{2}[0-9][A-Z]{1,3})|([0-9]{1,3}[A-Z]{1,3}[0-9]{3})$";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authentication_activity);
		
		SG.sendScreenView(getApplicationContext(), this.getClass().getSimpleName());

		// UserDB is created before the fields are filled so stored callsign, email and PIN show up
		// when the screen opens.
		userDB = new UserDB(this);

		etCallsign = (EditText) findViewById(R.id.etCallsign_auth_activity);
		etPin = (EditText) findViewById(R.id.etPin_auth_activity);
		etEmail = (EditText) findViewById(R.id.etEmail_auth_activity);
		btnVisiblePassword = (Button) findViewById(R.id.btnVisiblePassword_auth_activity);
		
		if(userDB.getCallsign() != null){
			etCallsign.setText(userDB.getCallsign());
		}
		if(userDB.getEmail() != null){
			etEmail.setText(userDB.getEmail());
		}
		if(userDB.getPin() != null){
			etPin.setText(userDB.getPin());
		}
		
		// Checks the text that this edit produces, so colour and tag show whether it matches.
		InputFilter filterCallsign = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend)
			{
				// Create a Pattern object
				Pattern pattern = Pattern.compile(sRegexpCallsign);

				// Match the input String with the Pattern
				String checkMe = dest.subSequence(0, dstart).toString()
						+ source.subSequence(start, end) + dest.subSequence(dend, dest.length());

				// checkMe is the text as it would read after this edit: for dest "W1A", dstart =
				// dend = 3 and source "W" it becomes "W1AW", which matches, so the field turns
				// green with tag 1.
				Matcher matcher = pattern.matcher(checkMe);
				boolean valid = matcher.matches();

				if (!valid)
				{
					etCallsign.setTextColor(getResources().getColor(R.color.text_error_color));
					etCallsign.setTag(0);

				} else
				{
					etCallsign.setTextColor(getResources().getColor(R.color.text_green_color));
					etCallsign.setTag(1);
					// Returning null tells the framework to accept the proposed text unchanged.
					source = null;
				}
				return source;
			}
		};
		// Filters are installed after the stored values are set, so a pre-filled callsign is not
		// checked: its tag stays null until the first edit, and onSaveClick then saves it without
		// the mismatch prompt.
		etCallsign.setFilters(new InputFilter[]
		{ filterCallsign });

		etCallsign.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Acts only when focus leaves the field after the filter has run at least once; a
				// mismatch raises a dialog whose positive button sends focus back to the callsign.
				if (!hasFocus && etCallsign.getTag() != null)
				{
					if ((Integer) etCallsign.getTag() == 0)
					{	
							try
							{						
				
								AlertDialog.Builder builder = new AlertDialog.Builder(
									AuthenticationActivity.this);
						builder.setTitle(getString(R.string.authentification_activity_setOnFocusChangeListener_AlertDialog_Title))
						.setMessage(getString(R.string.authentification_activity_setOnFocusChangeListener_AlertDialog_Message))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setCancelable(true)
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
	
							@Override
							public void onCancel(DialogInterface dialog)
							{
							}
						})
						.setPositiveButton(getString(R.string.authentification_activity_setOnFocusChangeListener_AlertDialog_PositiveButton),
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int id)
										{
											dialog.dismiss();											
											etCallsign.requestFocus();
										}
	                                    }
										).setNegativeButton(getString(R.string.authentification_activity_setOnFocusChangeListener_AlertDialog_NegativeButton),
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int id)
										{
											dialog.dismiss();
										}
	                                    });
						AlertDialog alert = builder.create();
						alert.show();
							} 
							catch(Exception e)
							{
								SG.sendException(getApplicationContext(), this.getClass().getSimpleName(), this.getClass().getSimpleName()+"->"+Thread.currentThread().getStackTrace()[2].getMethodName()+"\n"+e.toString(), String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), true);
							}						
					}
					// Runs whether or not the callsign matched, so leaving the field resets the
					// colour while the tag keeps the verdict for onSaveClick.
					etCallsign.setTextColor(getResources().getColor(R.color.text_enter_color));
				}
			}
		});

		etCallsign.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Any callsign change empties the PIN field; stored values are set before this
				// watcher is added, so pre-filling leaves the stored PIN in place.
				etPin.setText("");
			}
		});

	}

	/**
	 * Leaves without saving or setting a result, so the caller gets the default cancelled result.
	 */
	public void onCancelClick(View v)
	{
		finish();
	}

	/**
	 * Three outcomes: a too-short callsign shows a notice and keeps the screen open; a tag of 0
	 * gets a confirmation dialog; a null or 1 tag saves at once.
	 */
	public void onSaveClick(View v)
	{
			
		if(!isValidToSave())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(getString(R.string.authentification_activity_onSaveClick_AlertDialog_Title))
		           .setMessage(getString(R.string.authentification_activity_onSaveClick_AlertDialog_Message))
		           .setIcon(android.R.drawable.ic_dialog_alert)
		           .setCancelable(true)
		           .setOnCancelListener(new DialogInterface.OnCancelListener() {
		    
		    		@Override
		    		public void onCancel(DialogInterface dialog) {
		    		}
		    	  })		           
		           .setPositiveButton(getString(R.string.authentification_activity_onSaveClick_AlertDialog_PositiveButton), new DialogInterface.OnClickListener() 
		           {
	                   @Override
	                   public void onClick(DialogInterface dialog, int id) 
	                   {
	                       dialog.dismiss();
	                   }
                   })
		    ;
  
		    AlertDialog alert = builder.create();
		    alert.show();
			
		}else
		{
			// Example: "ABCD" passes the length check but fails the pattern, so its tag is 0 and
			// this branch asks before saving.
			if(etCallsign.getTag()!=null&&((Integer) etCallsign.getTag()==0))
			{
				try
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    builder.setTitle(getString(R.string.authentification_activity_onSaveClick_AlertDialog_Title1))
				           .setMessage(getString(R.string.authentification_activity_onSaveClick_AlertDialog_Message1))
				           .setIcon(android.R.drawable.ic_dialog_alert)
				           .setCancelable(true)
				           .setOnCancelListener(new DialogInterface.OnCancelListener() {
				    
				    		@Override
				    		public void onCancel(DialogInterface dialog) {
				    		}
				    	  })		           
				           .setPositiveButton(getString(R.string.authentification_activity_onSaveClick_AlertDialog_PositiveButton1), new DialogInterface.OnClickListener() 
				           {
			                   @Override
			                   public void onClick(DialogInterface dialog, int id) 
			                   {
			                       dialog.dismiss();
			                       etCallsign.requestFocus();
			                   }
		                   })
				           .setNegativeButton(getString(R.string.authentification_activity_onSaveClick_AlertDialog_NegativeButton1), new DialogInterface.OnClickListener() 
				           {
				    	
								// The negative button saves despite the mismatch, while the
								// positive one returns focus for correction.
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									
									// now save your preference
									userDB.save(etCallsign.getText().toString(), etPin.getText().toString(), etEmail.getText().toString());
						
									// for calling activity
									setResult(RESULT_OK);
						
									finish();
									
								}
		                   })				           
				          		           ;
		  
				    AlertDialog alert = builder.create();
				    alert.show();
				}
				catch(Exception e)
				{
					SG.sendException(getApplicationContext(), this.getClass().getSimpleName(), 
							this.getClass().getSimpleName()+ "->" +Thread.currentThread().getStackTrace()[2].getMethodName()+"\n"+e.toString(), 
							String.valueOf(Thread.currentThread().getStackTrace()[2].getLineNumber()), true);
				}		
			}else
			{				
				// now save your preference
				userDB.save(etCallsign.getText().toString(), etPin.getText().toString(), etEmail.getText().toString());
					
				// for calling activity
				setResult(RESULT_OK);
					
				finish();
				
			}
		}
		

	}

	/**
	 * Only length is checked: fewer than four characters, such as "K1A", fails; pattern conformity
	 * is left to the tag read in onSaveClick.
	 */
	private boolean isValidToSave()
	{
		boolean bRet = true;

		if (etCallsign.getText().length() < 4)
		{
			
			bRet = false;
		}

		return bRet;
	}

	public void btnVisiblePasswordOnClick(View view)
    {
		// A null tag counts like 0, so the first click shows the PIN as plain single-line text and
		// sets the tag to 1; the next click masks it again.
		if((btnVisiblePassword.getTag()!=null)&&((Integer) btnVisiblePassword.getTag() == 1))
		{			
			etPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
			btnVisiblePassword.setBackgroundResource(R.drawable.ic_action_visibility);
			btnVisiblePassword.setTag(0);
		} else{
			etPin.setTransformationMethod(SingleLineTransformationMethod.getInstance());
			btnVisiblePassword.setBackgroundResource(R.drawable.ic_action_visibility_off);
			btnVisiblePassword.setTag(1);
		} 
    }
}
