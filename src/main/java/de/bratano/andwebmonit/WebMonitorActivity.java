/*
 * Shows the lines of a web page that match a configured regex and lets the user switch a
 * background check on or off. onCreate and the sync button start an UpdateTableTask, which fetches
 * the page at the stored URL on a background thread and parses it with the stored regex. While it
 * runs, its progress appears as a one-row message. When it finishes, the matches are serialized
 * into MatchesData, persisted, and the table is rebuilt from that stored copy. ConfigData is
 * reloaded before most actions, so the settings screen and the alarm toggle always act on
 * persisted values.
 */
package de.bratano.andwebmonit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class WebMonitorActivity extends Activity {

	/**
	 * Tag used when the update task logs a failed fetch or parse.
	 */
	private static final String TAG = "WEBMON.gui";

	public static final String PREFS_NAME = "WEBMONPrefs";
	
	public static final String INTENT_EXTRA_DELAYMINUTES = "org.example.andwebmon.DELAYMINUTES";
	
	private ImageButton ibSync;
	private ImageButton ibSettings;
	private ImageButton ibAlarm;
	private ImageButton ibBrowser;
	private TextView tvAuswahl;  
	
	private TableLayout table_vertretung;
	
	private ConfigData configData;
	private MatchesData matchesData; 
	private UpdateTableTask updateTableTask;
	/**
	 * Pixels per density-independent pixel; on a display with density 2.0 it is 2, so a 320 dip
	 * width becomes 640 px.
	 */
	private float dip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must be computed before any row is built, because fillMsgTable and addTableEntry
        // multiply every width and padding by it.
        dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		setContentView(R.layout.activity_main);
		
		configData = new ConfigData(this);
		matchesData = new MatchesData(this);
		tvAuswahl = (TextView)findViewById(R.id.tv_auswahl);
		ibSync = (ImageButton)findViewById(R.id.imageButtonSync);
		ibSettings = (ImageButton)findViewById(R.id.imageButtonSettings);
		ibBrowser = (ImageButton)findViewById(R.id.imageButtonBrowser);
		ibAlarm = (ImageButton)findViewById(R.id.imageButtonAlarm);
		
		ibSync.setOnClickListener(mUpdateListener);
		ibSettings.setOnClickListener(mSettingsListener);
		ibBrowser.setOnClickListener(mWebListener);
		ibAlarm.setOnClickListener(mAlarmChangedListener);
 
        table_vertretung = (TableLayout)findViewById(R.id.tl_vertretung);
        
		// The alarm image mirrors the stored flag at start-up, so it matches what the background
		// job was last told.
		if (configData.backgroundCheckEnabled) {
			ibAlarm.setImageResource(R.drawable.alarm_button_checked_selector);
		} else {
			ibAlarm.setImageResource(R.drawable.alarm_button_selector);
		}
        
		fillAuswahl();
        startUpdateThread();
	}

	/**
	 * The config is reloaded first so the toggle inverts the persisted flag rather than a stale
	 * in-memory copy; doStart and doStop then write the flag again.
	 */
	private OnClickListener mAlarmChangedListener = new OnClickListener() {
		public void onClick(View v) {
			 configData.loadConfig();
			 boolean checked = ! configData.backgroundCheckEnabled;
		     configData.backgroundCheckEnabled = checked;
		     configData.writeConfig();

		     if (checked) {
		    	 ibAlarm.setImageResource(R.drawable.alarm_button_checked_selector);
		    	 doStart();
		     } else { 
		    	 ibAlarm.setImageResource(R.drawable.alarm_button_selector);
		    	 doStop();
		     }
		}
	};

	private OnClickListener mUpdateListener = new OnClickListener() {
		public void onClick(View v) {
			startUpdateThread();
		}
	};

	private OnClickListener mSettingsListener = new OnClickListener() {
		public void onClick(View v) {
			 doSettings();
		}
	};

	private OnClickListener mWebListener = new OnClickListener() {
		public void onClick(View v) {
			 doWeb();
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Config is reloaded before dispatching; the menu items reuse the button listeners with a
		// null view, which those listeners never read.
		configData.loadConfig();

		if (item.getItemId() == R.id.menu_update) {
			mUpdateListener.onClick(null);
		} else if (item.getItemId() == R.id.menu_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivityForResult(intent, 1);
		} else if (item.getItemId() == R.id.menu_browser) {
			mWebListener.onClick(null);
		} else if (item.getItemId() == R.id.menu_alarm) {
			mAlarmChangedListener.onClick(null);
		}
		
		return true;
	}
	
	/**
	 * The stored match message is emptied before background checks are enabled, then scheduling is
	 * started with the argument 0.
	 */
	public void doStart() {
		matchesData.load();
		matchesData.matchesMsg = "";
		matchesData.writeConfig();
		
	    configData.loadConfig();
	    configData.backgroundCheckEnabled = true;
	    configData.writeConfig();

	    JobScheduler.startScheduling(this, 0);
	}

	/**
	 * Makes the same startScheduling(this, 0) call as doStart; only the stored flag differs
	 * between the two.
	 */
	public void doStop() {
	    configData.loadConfig();
	    configData.backgroundCheckEnabled = false;
		configData.writeConfig();

	    JobScheduler.startScheduling(this, 0);
	}
	
	public void doWeb() {
		configData.loadConfig();
		
		// ACTION_VIEW hands the configured URL to whatever app handles it; if no app can,
		// startActivity throws ActivityNotFoundException.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(configData.url));
		startActivity(i);
	}
	
	
	public void doSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		// Request code 1; onActivityResult does not check the request code.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The selection line is refreshed even when settings were cancelled, so it always shows
		// the stored regex and URL.
		fillAuswahl();
		if (resultCode == Activity.RESULT_OK) {
			readValues();
			startUpdateThread();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void readValues() {
		;
	}
	
	public void fillMsgTable(String msg, int textColorID, int bgColorID) {
    	// Clearing first makes the message replace the whole table instead of being appended to
    	// it.
    	table_vertretung.removeAllViewsInLayout();
	    
    	TextView tv = new TextView(this);
	    tv.setTextColor(getResources().getColor(textColorID));
	    tv.setText(msg);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setTextSize(15); 
		tv.setWidth((int) (320 * dip));
		tv.setPadding((int) ( 5 * dip), 0, 0, 0);
		tv.setBackgroundColor(getResources().getColor(bgColorID));
		
	    TableRow row = new TableRow(this);
	    row.addView(tv);
	    table_vertretung.addView(row);
	}

	public void fillAuswahl() {
		
		configData.loadConfig();

		String auswahlText = "Auswahl: regex='"+configData.regex+"' / URL: "+configData.url;
		
		tvAuswahl.setText(auswahlText);
	}
	
	/**
	 * Reads matches back from persisted MatchesData rather than from the task result, so the table
	 * shows exactly what was stored.
	 */
	public void fillTable() {
		matchesData.load();
		
	    String[] matches = WebMonUtil.deSerialize(matchesData.matchesMsg);
	    TableRow[] row;
		
	    table_vertretung.removeAllViewsInLayout();
	    for (int ai=0; ai < matches.length; ai++) {
			// Rows alternate colours by index: 0 lightblue, 1 lightblue2, 2 lightblue.
			int bgColorID = (ai%2 == 0 ? R.color.lightblue : R.color.lightblue2);
			
			row = createTableRow(matches[ai], bgColorID);
			for (TableRow r:row) {
				table_vertretung.addView(r, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
			}
		}
	
	}
	
	/**
	 * Returns an array holding exactly one row; fillTable adds every element, so more rows per
	 * match could be returned without changing the caller.
	 */
	private TableRow[] createTableRow(String matches, int bgColorID) {
		
		TableRow[] result = new TableRow[1];
		TableRow row;

		row = new TableRow(this);
		addTableEntry(row, matches, 12, R.color.darkblue, bgColorID, 320 , 5, 1);
		
		result[0] = row;
		
		return result;
	}
		
	private void addTableEntry(TableRow row, String text, int textSize, int colorID, int bgColorID, int dipWidth, int dipPadding, int colspanX) {
	
		TextView txt;

		txt = new TextView(this);
		txt.setTextColor(getResources().getColor(colorID));
		txt.setText(text);
		txt.setTypeface(null, Typeface.BOLD);
		txt.setTextSize(textSize); 
		txt.setWidth((int) (dipWidth * dip));
		txt.setPadding((int) (dipPadding * dip), 0, 0, 0);
		txt.setBackgroundColor(getResources().getColor(bgColorID));
		// A span is set only for values other than 1; otherwise the row's default layout params
		// are used.
		if (colspanX != 1) {
			TableRow.LayoutParams params = new TableRow.LayoutParams();
			params.span = colspanX;
			row.addView(txt, params);
		} else {
			row.addView(txt);
		}
    }
	
	/**
	 * The null check together with synchronized lets only one task run at a time; clicks made
	 * while a task is running are ignored until onPostExecute clears the field.
	 */
	private synchronized void startUpdateThread() {
		if (updateTableTask == null) {
			configData.loadConfig();
	        updateTableTask = new UpdateTableTask();
	        // The argument order must match doInBackground, which reads params[0] as the URL and
	        // params[1] as the regex.
	        updateTableTask.execute(configData.url, configData.regex);
		}
	}

	private class UpdateTableTask extends AsyncTask<String, Integer, String[]> {

		private String errMsg;
		
		@Override
		protected String[] doInBackground(String... params) {
			try {
				// Cleared so that a message from an earlier failure cannot leak into this run.
				errMsg = null;

				String url = params[0];
				String regex = params[1];
				
				publishProgress(0);
				String webPageContent = WebMonUtil.getWebPageContent(url);
				// When the task has been cancelled, it returns before parsing or publishing any
				// further progress.
				if (isCancelled()) {
					return null;
				}
		
				publishProgress(1);
				String[] result = WebMonUtil.parseWebPage(webPageContent, regex);
				if (isCancelled()) {
					return null;
				} else {
					publishProgress(2);
				}
		
				return result;
			} catch (Exception e) {
				Log.e(TAG, "UPDATE fehlgeschlagen: " + e.getMessage(), e);
				errMsg = "Fehler: " + e.getClass() + " - " + e.getMessage();
				return null;
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			String msg = "?";
			// Progress codes: 0 means fetching, 1 means parsing, 2 means done; any other code
			// shows "?".
			if (progress[0] == 0) {
				msg = "reading webpage content..."; 
			} else if (progress[0] == 1) {
				msg = "searching matches ..."; 
			} 
			if (progress[0] == 2) {
				msg = "finished ..."; 
			} 
	
			fillMsgTable(msg, R.color.yellow, R.color.darkred);
		}
		
		@Override
		protected void onPostExecute(String[] matches) {
			// A null result comes from the catch branch, where errMsg was set; the error text then
			// replaces the table.
			if (matches == null) {
				fillMsgTable(errMsg, R.color.yellow, R.color.darkred);
				errMsg = null;
			} else {
				matchesData.matchesMsg = WebMonUtil.serialize(matches);
				matchesData.writeConfig();
				
				fillTable();
			}
			// Clearing the field lets the next startUpdateThread call create a new task.
			updateTableTask = null;
		}
	}
}
