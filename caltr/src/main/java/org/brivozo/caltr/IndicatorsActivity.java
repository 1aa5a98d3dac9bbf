/*
 * Edits eleven body measurements for the day record whose id arrives as the DAY_ID extra. onResume
 * fills the fields from that record. It falls back to the current_* preferences for each null
 * column, and for every field when no record exists. Tapping a field opens
 * BasicChooseValueActivity with the latest preference value, and its result is written into that
 * field. Then, as on Up and Back, all fields are read into float copies, written to preferences
 * when the day is today, and written to the record. A changed weight also triggers Etc.calcRate
 * once the preferences hold it.
 */
package org.brivozo.caltr;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.brivozo.caltr.dialogs.BasicChooseValueActivity;
import org.brivozo.caltr.models.Day;
import org.brivozo.caltr.util.Etc;

public class IndicatorsActivity extends SherlockActivity {

	/**
	 * Request codes sent with startActivityForResult and matched in onActivityResult; each
	 * measurement has its own, so a result reaches the right field.
	 */
	public static final int WEIGHT_REQUEST = 13362;
	public static final int FAT_PERCENT_REQUEST = 13363;
	public static final int WAIST_REQUEST = 13364;
	public static final int NECK_REQUEST = 13365;
	public static final int CHEST_REQUEST = 13366;
	public static final int ARM_REQUEST = 13367;
	public static final int FOREARM_REQUEST = 13368;
	public static final int BUTT_REQUEST = 13369;
	public static final int HIP_REQUEST = 13370;
	public static final int CALF_REQUEST = 13371;
	private static final int SHOULDERS_REQUEST = 13372;

	/**
	 * Id of the edited day, taken from the DAY_ID extra or 0 when the extra is absent; it is also
	 * passed on to the camera and note screens.
	 */
	public long dayId;

	private SQLiteDatabase db;

	SharedPreferences prefs;

	/**
	 * Working copies of the fields, refreshed by updateValues and read by writeInPreferences and
	 * writeInDb.
	 */
	private float weight;
	private float fatPercent;
	private float waist;
	private float neck;
	private float shoulders;
	private float chest;
	private float arm;
	private float forearm;
	private float butt;
	private float hip;
	private float calf;

	private CaltrApp app;
	private ActionBar aBar;
	
	private NumberFormat nf = NumberFormat.getInstance();

	/**
	 * Maps each column name of the day record to the preference key holding the latest value;
	 * getFromDbOrPreferences uses it when a column is null.
	 */
	public static final Map<String, String> columnPreferenceMap;

	static {
		Map<String, String> map = new HashMap<String, String>();
		map.put("WEIGHT", "current_weight");
		map.put("FAT_PERCENT", "current_fat_percent");
		map.put("WAIST", "current_waist");
		map.put("NECK", "current_neck");
		map.put("SHOULDERS", "current_shoulders");
		map.put("CHEST", "current_chest");
		map.put("ARM", "current_arm");
		map.put("FOREARM", "current_forearm");
		map.put("BUTT", "current_butt");
		map.put("HIP", "current_hip");
		map.put("CALF", "current_calf");
		columnPreferenceMap = Collections.unmodifiableMap(map);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Etc.initTheme(this);
		
		setContentView(R.layout.ac_indicators);

		app = (CaltrApp) getApplicationContext();
		// Database handle from the application object; writeInDb passes it to Day.updateByParams.
		db = app.getDb();

		dayId = getIntent().getLongExtra("DAY_ID", 0);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		aBar = getSupportActionBar();
		aBar.setDisplayShowHomeEnabled(true);
		aBar.setDisplayShowTitleEnabled(true);
		aBar.setTitle(R.string.indicators);
		aBar.setHomeButtonEnabled(true);
		aBar.setDisplayHomeAsUpEnabled(true);
	}

	private void startValueDialog(String title, float value, int request) {
		// The result comes back to onActivityResult under the same request code, with the chosen
		// number read from the VALUE extra.
		Intent enterValueIntent = new Intent(this,
				BasicChooseValueActivity.class);
		enterValueIntent.putExtra("TITLE", title);
		enterValueIntent.putExtra("VALUE", value);
		startActivityForResult(enterValueIntent, request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WEIGHT_REQUEST && resultCode == RESULT_OK) {
			// Each branch fires only for its own request code and RESULT_OK, so data is read only
			// when a value was chosen; a cancelled dialog leaves the fields as they were.
			float value = data.getFloatExtra("VALUE", 0);
			((EditText) findViewById(R.id.awd_weight)).setText(String.valueOf(value).replace(",", "."));
		}

		if (requestCode == FAT_PERCENT_REQUEST && resultCode == RESULT_OK) {
			float value = data.getFloatExtra("VALUE", 0);
			((EditText) findViewById(R.id.awd_fatpercent)).setText(String.valueOf(value).replace(",", "."));
		}

		if (requestCode == WAIST_REQUEST && resultCode == RESULT_OK) {
			float value = data.getFloatExtra("VALUE", 0);
			((EditText) findViewById(R.id.awd_waist)).setText(String.valueOf(value).replace(",", "."));
		}

		if (requestCode == NECK_REQUEST && resultCode == RESULT_OK) {
			float value = data.getFloatExtra("VALUE", 0);
			((EditText) findViewById(R.id.awd_neck)).setText(String.valueOf(value).replace(",", "."));
		}

		if (requestCode == CHEST_REQUEST && resultCode == RESULT_OK) {
			float value = data.getFloatExtra("VALUE", 0);
			((EditText) findViewById(R.id.awd_chest)).setText(String.valueOf(value).replace(",", "."));
		}

		if (requestCode == ARM_REQUEST && resultCode == RESULT_OK) {
			float value = data.getFloatExtra("VALUE", 0);
			((EditText) findViewById(R.id.awd_arm)).setText(String.valueOf(value).replace(",", "."));
		}

		if (requestCode == FOREARM_REQUEST && resultCode == RESULT_OK) {
			float value = data.getFloatExtra("VALUE", 0);
			((EditText) findViewById(R.id.awd_forearm)).setText(String.valueOf(value).replace(",", "."));
		}

		if (requestCode == BUTT_REQUEST && resultCode == RESULT_OK) {
			float value = data.getFloatExtra("VALUE", 0);
			((EditText) findViewById(R.id.awd_butt)).setText(String.valueOf(value).replace(",", "."));
		}

		if (requestCode == HIP_REQUEST && resultCode == RESULT_OK) {
			float value = data.getFloatExtra("VALUE", 0);
			((EditText) findViewById(R.id.awd_hip)).setText(String.valueOf(value).replace(",", "."));
		}

		if (requestCode == CALF_REQUEST && resultCode == RESULT_OK) {
			float value = data.getFloatExtra("VALUE", 0);
			((EditText) findViewById(R.id.awd_calf)).setText(String.valueOf(value).replace(",", "."));
		}

		if (requestCode == SHOULDERS_REQUEST && resultCode == RESULT_OK) {
			float value = data.getFloatExtra("VALUE", 0);
			((EditText) findViewById(R.id.awd_shoulders)).setText(String
					.valueOf(value).replace(",", "."));
		}

		// Everything from here runs for any returning request, even a cancel, and re-saves all
		// eleven fields. onResume runs after this callback and reloads the fields from the record,
		// so the new value must be in the database by then or the field would revert.
		updateValues();

		// Only today's values become the current_* preferences, so editing a past day leaves them
		// alone.
		if (Day.isDayToday(app, dayId))
			writeInPreferences();
		// Only a weight change triggers calcRate, after the new weight has reached preferences.
		if (requestCode == WEIGHT_REQUEST && resultCode == RESULT_OK)
			Etc.calcRate(prefs);
		writeInDb();
	}

	private void updateValues() {
		// Each field is read through Etc.getValueOrZero; these copies are what both save methods
		// write, so this must run before them.
		weight = Etc.getValueOrZero(this, R.id.awd_weight);
		fatPercent = Etc.getValueOrZero(this, R.id.awd_fatpercent);
		waist = Etc.getValueOrZero(this, R.id.awd_waist);
		neck = Etc.getValueOrZero(this, R.id.awd_neck);
		shoulders = Etc.getValueOrZero(this, R.id.awd_shoulders);
		chest = Etc.getValueOrZero(this, R.id.awd_chest);
		arm = Etc.getValueOrZero(this, R.id.awd_arm);
		forearm = Etc.getValueOrZero(this, R.id.awd_forearm);
		butt = Etc.getValueOrZero(this, R.id.awd_butt);
		hip = Etc.getValueOrZero(this, R.id.awd_hip);
		calf = Etc.getValueOrZero(this, R.id.awd_calf);
	}

	private void writeInPreferences() {
		SharedPreferences.Editor editor = prefs.edit();

		// Values are stored as strings, which matches the getString reads in initialize and
		// getFromDbOrPreferences.
		editor.putString("current_weight", String.valueOf(weight));
		editor.putString("current_fat_percent",
				String.valueOf(fatPercent));
		editor.putString("current_waist", String.valueOf(waist));
		editor.putString("current_neck", String.valueOf(neck));
		editor.putString("current_shoulders", String.valueOf(shoulders));
		editor.putString("current_chest", String.valueOf(chest));
		editor.putString("current_arm", String.valueOf(arm));
		editor.putString("current_forearm", String.valueOf(forearm));
		editor.putString("current_butt", String.valueOf(butt));
		editor.putString("current_hip", String.valueOf(hip));
		editor.putString("current_calf", String.valueOf(calf));

		// commit writes synchronously, so Etc.calcRate in onActivityResult reads the new weight.
		editor.commit();
	}

	private void writeInDb() {
		ContentValues cv = new ContentValues();

		// Keys are the record's column names, the same ones initialize reads and
		// columnPreferenceMap maps.
		cv.put("WEIGHT", weight);
		cv.put("FAT_PERCENT", fatPercent);
		cv.put("WAIST", waist);
		cv.put("NECK", neck);
		cv.put("SHOULDERS", shoulders);
		cv.put("CHEST", chest);
		cv.put("ARM", arm);
		cv.put("FOREARM", forearm);
		cv.put("BUTT", butt);
		cv.put("HIP", hip);
		cv.put("CALF", calf);

		// All eleven columns are written each time, including fields that were not edited.
		Day.updateByParams(db, cv, dayId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume also refreshes the screen after returning from the value
		// dialog, the camera or the note screen.
		initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.indicators, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			// Up saves the same way as Back before closing.
			updateValues();
			if (Day.isDayToday(app, dayId))
				writeInPreferences();
			writeInDb();

			finish();
			break;

		case R.id.m_photo:
			goToCamera();
			break;

		case R.id.m_note:
			goToNote();
			break;

		case R.id.m_help:
			helpClicked();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// Saves before finish instead of calling the default handler, so leaving by Back keeps the
		// edits.
		updateValues();
		if (Day.isDayToday(app, dayId))
			writeInPreferences();
		writeInDb();

		finish();
	}

	private void initialize() {
		nf.setMaximumFractionDigits(1);
		nf.setGroupingUsed(false);
		
		// moveToFirst is false when Day.get finds no row for dayId; then every field comes from
		// preferences, with "0" when a key is missing.
		Cursor cursor = Day.get(app, dayId);
		if (cursor.moveToFirst()) {
			((EditText) findViewById(R.id.awd_weight)).setText(getFromDbOrPreferences(cursor, "WEIGHT"));
			((EditText) findViewById(R.id.awd_fatpercent)).setText(getFromDbOrPreferences(cursor, "FAT_PERCENT"));
			((EditText) findViewById(R.id.awd_waist)).setText(getFromDbOrPreferences(cursor, "WAIST"));
			((EditText) findViewById(R.id.awd_neck)).setText(getFromDbOrPreferences(cursor, "NECK"));
			((EditText) findViewById(R.id.awd_shoulders)).setText(getFromDbOrPreferences(cursor, "SHOULDERS"));
			((EditText) findViewById(R.id.awd_chest)).setText(getFromDbOrPreferences(cursor, "CHEST"));
			((EditText) findViewById(R.id.awd_arm)).setText(getFromDbOrPreferences(cursor, "ARM"));
			((EditText) findViewById(R.id.awd_forearm)).setText(getFromDbOrPreferences(cursor, "FOREARM"));
			((EditText) findViewById(R.id.awd_butt)).setText(getFromDbOrPreferences(cursor, "BUTT"));
			((EditText) findViewById(R.id.awd_hip)).setText(getFromDbOrPreferences(cursor, "HIP"));
			((EditText) findViewById(R.id.awd_calf)).setText(getFromDbOrPreferences(cursor, "CALF"));
		} else {
			Log.d("SANDWICH", "From preferences");

			((EditText) findViewById(R.id.awd_weight)).setText(prefs.getString("current_weight", "0"));
			((EditText) findViewById(R.id.awd_fatpercent)).setText(prefs.getString("current_fat_percent", "0"));
			((EditText) findViewById(R.id.awd_waist)).setText(prefs.getString("current_waist", "0"));
			((EditText) findViewById(R.id.awd_neck)).setText(prefs.getString("current_neck", "0"));
			((EditText) findViewById(R.id.awd_shoulders)).setText(prefs.getString("current_shoulders", "0"));
			((EditText) findViewById(R.id.awd_chest)).setText(prefs.getString("current_chest", "0"));
			((EditText) findViewById(R.id.awd_arm)).setText(prefs.getString("current_arm", "0"));
			((EditText) findViewById(R.id.awd_forearm)).setText(prefs.getString("current_forearm", "0"));
			((EditText) findViewById(R.id.awd_butt)).setText(prefs.getString("current_butt", "0"));
			((EditText) findViewById(R.id.awd_hip)).setText(prefs.getString("current_hip", "0"));
			((EditText) findViewById(R.id.awd_calf)).setText(prefs.getString("current_calf", "0"));
		}
		// Closed on both paths once the fields are filled.
		cursor.close();
	}
	
	private String getFromDbOrPreferences(Cursor cursor, String column) {
		// A null column means the record has no value for it, so the latest preference under the
		// mapped key is used instead. For example, a null WAIST shows current_waist, or "0" if
		// that preference is missing too.
		String text = cursor.getString(cursor.getColumnIndex(column));
		if (text == null) {
			text = prefs.getString(columnPreferenceMap.get(column), "0");
		}
		return text;
	}

	public void goToCamera() {
		// The camera and note screens get the same DAY_ID, so they act on this day.
		Intent cameraIntent = new Intent(this, CameraActivity.class);
		cameraIntent.putExtra("DAY_ID", dayId);
		startActivity(cameraIntent);
	}

	public void goToNote() {
		Intent noteIntent = new Intent(this, NoteActivity.class);
		noteIntent.putExtra("DAY_ID", dayId);
		startActivity(noteIntent);
	}

	public void helpClicked() {

		new AlertDialog.Builder(this)
				.setMessage(R.string.how_to_measure)
				.setTitle(R.string.how_to_measure_title)
				.setNeutralButton(R.string.ok_btn,
						new DialogInterface.OnClickListener() {
							// Empty listener: the button only dismisses the dialog.
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).setCancelable(true).create().show();
	}

	public void weightClicked(View v) {
		// The picker starts from the current_weight preference, not from this day's field, so for
		// a past day it opens at the latest stored value; the other handlers below do the same
		// with their own key.
		float value = Etc.getPrefFloat(prefs, "current_weight");
		startValueDialog(getString(R.string.human_weight), value, WEIGHT_REQUEST);
	}

	public void fatPercentClicked(View v) {
		float value = Etc.getPrefFloat(prefs, "current_fat_percent");
		startValueDialog(getString(R.string.fat_percent), value, FAT_PERCENT_REQUEST);
	}

	public void waistClicked(View v) {
		float value = Etc.getPrefFloat(prefs, "current_waist");
		startValueDialog(getString(R.string.waist), value, WAIST_REQUEST);
	}

	public void neckClicked(View v) {
		float value = Etc.getPrefFloat(prefs, "current_neck");
		startValueDialog(getString(R.string.neck), value, NECK_REQUEST);
	}

	public void chestClicked(View v) {
		float value = Etc.getPrefFloat(prefs, "current_chest");
		startValueDialog(getString(R.string.chest), value, CHEST_REQUEST);
	}

	public void armClicked(View v) {
		float value = Etc.getPrefFloat(prefs, "current_arm");
		startValueDialog(getString(R.string.arm), value, ARM_REQUEST);
	}

	public void forearmClicked(View v) {
		float value = Etc.getPrefFloat(prefs, "current_forearm");
		startValueDialog(getString(R.string.forearm), value, FOREARM_REQUEST);
	}

	public void buttClicked(View v) {
		float value = Etc.getPrefFloat(prefs, "current_butt");
		startValueDialog(getString(R.string.butt), value, BUTT_REQUEST);
	}

	public void hipClicked(View v) {
		float value = Etc.getPrefFloat(prefs, "current_hip");
		startValueDialog(getString(R.string.hip), value, HIP_REQUEST);
	}

	public void calfClicked(View v) {
		float value = Etc.getPrefFloat(prefs, "current_calf");
		startValueDialog(getString(R.string.calf), value, CALF_REQUEST);
	}

	public void shouldersClicked(View v) {
		// The shoulders request code is private but follows the same path through onActivityResult
		// as the others.
		float value = Etc.getPrefFloat(prefs, "current_shoulders");
		startValueDialog(getString(R.string.shoulders), value, SHOULDERS_REQUEST);
	}
}
