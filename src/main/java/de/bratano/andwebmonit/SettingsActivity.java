/*
 * Lets the user edit the page address, pattern, interval, change-only flag and sound. fillValues
 * reloads ConfigData and copies it into the widgets, and runs on create, resume and stop. OK
 * validates the address and then the pattern, after which updateValues reloads the store, copies
 * the widgets in and writes. Spinner positions map to values through intervalMinutes and
 * beepValue, whose order must match the spinner entries.
 */
package de.bratano.andwebmonit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SettingsActivity extends Activity {

	private ImageButton ibOkay;
	private ImageButton ibCancel;

	private EditText urlEditText;
	private EditText regexEditText;
	private Spinner intervalSpinner;
	private CheckBox cbNotifyOnChangeOnly;
	private Spinner beepSpinner;

	private ConfigData configData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		configData=new ConfigData(this);
		
        urlEditText=(EditText) findViewById(R.id.urlEditText);
        regexEditText=(EditText) findViewById(R.id.regexEditText);
        intervalSpinner=(Spinner) findViewById(R.id.spinnerInterval);
        cbNotifyOnChangeOnly=(CheckBox) findViewById(R.id.cbNotifyOnChangeOnly);
        beepSpinner=(Spinner) findViewById(R.id.spinnerBeep);

		// button click handler for CANCEL and OKAY 
		ibOkay=(ImageButton) findViewById(R.id.imageButtonOkay);
		ibCancel=(ImageButton) findViewById(R.id.imageButtonCancel);
		ibOkay.setOnClickListener(OKListener);
		ibCancel.setOnClickListener(CancelListener);
		
		fillValues();
	}

	@Override
	protected void onResume() {
		fillValues();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		// automatic return on any stop event
		fillValues();
		setResult(RESULT_CANCELED, new Intent());
		super.onStop();
	}

	/** 
	 * Minuten für die gewählte Spinner-Position ermitteln
	 */
	private int getIntervallMinutes() {
		int intervalId = intervalSpinner.getSelectedItemPosition();
		if (intervalId==-1) {
			intervalId=3; // 2 h
		}
		// The spinner position indexes intervalMinutes directly, so the spinner must not hold more
		// entries than the array.
		return intervalMinutes[intervalId];
	}

	/**
	 * Mapping Intervalwert zu Spinner-Position 
	 * @return id-position 
	 */
	private int getIntervalMinutesPosition(int minutes) {
		// Picks the last position whose minutes are at most the stored value. For example 100
		// gives position 2 (60 minutes), and anything below 15 keeps the default position 3 (120).
		int result=3;
		for (int x=0; x<intervalMinutes.length; x++) {
			if (intervalMinutes[x]<=minutes) {
				result=x;	
			}
		}
		return result;
	}

	/**
	 * Must stay ascending: getIntervalMinutesPosition takes the last entry not above the stored
	 * value, which is the closest one only in this order.
	 */
	private int[] intervalMinutes = {15,30,60,120,240,480,720,1440};

	private ConfigData.SoundEnum getBeepValue() {
		int beepId = beepSpinner.getSelectedItemPosition();
		if (beepId==-1) {
			beepId=0; 
		}
		return beepValue[beepId];
	}

	private int getBeepPosition(ConfigData.SoundEnum beep) {
		// A sound matching no entry, including null, keeps position 0, NONE.
		int result=0;
		for (int x=0; x<beepValue.length; x++) {
			if (beepValue[x].equals(beep)) {
				result=x;
			}
		}
		return result;
	}

	private ConfigData.SoundEnum[] beepValue =  { ConfigData.SoundEnum.NONE, ConfigData.SoundEnum.BEEP, ConfigData.SoundEnum.NOTIFY};

	// ---------------------------------------------------------------
	// Click-Handler 
	View.OnClickListener OKListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (checkValues()) {
				updateValues();
				// result to caller activity
		        setResult(RESULT_OK, new Intent());
				finish();
			} else {
				// do nothing, stay here for further corrections 
			}
		}

		private boolean checkValues() {
			boolean valid=true;
			String url = urlEditText.getText().toString();
			try {
				new URL(url);
			} catch (MalformedURLException e) {
				Toast.makeText(SettingsActivity.this, "invalid URL: "+e.getMessage(), Toast.LENGTH_LONG).show();
				// Returns at once, so a bad address hides any pattern error until the next OK.
				return false;
			}
			String regex = regexEditText.getText().toString();
			try {
				// The compiled pattern is discarded; only the syntax check matters here.
				Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				Toast.makeText(SettingsActivity.this, "invalid regex: "+e.getMessage(), Toast.LENGTH_LONG).show();
				valid=false;
			}
			return valid;
		}
	};
	
	View.OnClickListener CancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fillValues(); // discard any edits 
	        setResult(RESULT_CANCELED);
			finish();
		}
	};

	public void fillValues() {
		// Reloading makes the widgets show what was last saved, which discards unsaved edits.
		configData.loadConfig();
		
		urlEditText.setText(configData.url);
		regexEditText.setText(configData.regex);
		intervalSpinner.setSelection(getIntervalMinutesPosition(configData.checkIntervalMinutes));
		cbNotifyOnChangeOnly.setChecked(configData.notifyOnChangeOnly);
		beepSpinner.setSelection(getBeepPosition(configData.beep));
	}
	
	public void updateValues() {
		// Reloading first keeps backgroundCheckEnabled at its latest stored value, since this
		// screen has no widget for it and writeConfig saves every field.
		configData.loadConfig();

		configData.url=urlEditText.getText().toString();
		configData.regex=regexEditText.getText().toString();
		configData.checkIntervalMinutes=getIntervallMinutes();
		configData.notifyOnChangeOnly=cbNotifyOnChangeOnly.isChecked();
		configData.beep=getBeepValue();
		
		configData.writeConfig();
	}
}
