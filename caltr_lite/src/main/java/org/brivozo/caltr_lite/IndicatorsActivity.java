/*
 * Lets the user view and edit eleven body measurements for one day record, identified by the
 * DAY_ID extra. Each time the screen resumes, initialize fills the fields from the day's database
 * row, falling back column by column to the current_* preferences, or using preferences alone when
 * no row is found. Tapping a field opens BasicChooseValueActivity under a request code.
 * onActivityResult copies the returned value into that field, then updateValues reads every field
 * into the float fields, writeInDb stores them in the row, and writeInPreferences copies them into
 * preferences when the day is today. Back and Up run the same save sequence before finishing.
 */
package org.brivozo.caltr_lite;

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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.brivozo.caltr_lite.dialogs.BasicChooseValueActivity;
import org.brivozo.caltr_lite.models.Day;
import org.brivozo.caltr_lite.util.Etc;

public class IndicatorsActivity extends SherlockActivity {

	private ActionBar aBar;
	
	/**
	 * Id of the day row being edited, read once in onCreate and used for every load and save and
	 * for the camera and note screens; it is 0 when the launching intent has no DAY_ID extra.
	 */
	public long dayId;
	
	/**
	 * Request codes that onActivityResult compares to decide which field to fill; each is paired
	 * with one field id and one *Clicked handler, so they only need to differ from each other.
	 */
	public final static int WEIGHT_REQUEST       = 13362;
	public final static int FAT_PERCENT_REQUEST  = 13363;
	public final static int WAIST_REQUEST        = 13364;
	public final static int NECK_REQUEST         = 13365;
	public final static int CHEST_REQUEST        = 13366;
	public final static int ARM_REQUEST          = 13367;
	public final static int FOREARM_REQUEST      = 13368;
	public final static int BUTT_REQUEST         = 13369;
	public final static int HIP_REQUEST          = 13370;
	public final static int CALF_REQUEST         = 13371;
	private final static int SHOULDERS_REQUEST    = 13372;
	/**
	 * Default shared preferences holding the current_* measurement strings; they serve as the
	 * fallback source when loading and as the picker's starting values, and they are written only
	 * when the day is today.
	 */
	SharedPreferences prefs;
	
	private CaltrApp app;
	private NumberFormat nf = NumberFormat.getInstance();
	
	/**
	 * Last values read from the screen by updateValues; writeInPreferences and writeInDb store
	 * exactly these, so updateValues must run before either of them.
	 */
	private float weight;
	private float fatPercent;
	private float waist;
	private float neck;
	private float chest;
	private float arm;
	private float forearm;
	private float butt;
	private float hip;
	private float calf;
	private float shoulders;
	private SQLiteDatabase db;
	
	/** Это отображение нужно как в попытке прочитать из БД,
	 *  так и в попытке прочитать из префов. */
	public final static Map<String, String> columnPreferenceMap;
	/**
	 * Keys are the column names that writeInDb puts, values are the preference keys that
	 * writeInPreferences writes; getFromDbOrPreferences looks a column up here to find its
	 * fallback key, and the unmodifiable wrapper keeps the shared static map fixed.
	 */
	static
	{
	  Map<String, String> aMap = new HashMap<String, String>();
	  aMap.put("WEIGHT", "current_weight");
	  aMap.put("FAT_PERCENT", "current_fat_percent");
	  aMap.put("WAIST", "current_waist");
	  aMap.put("NECK", "current_neck");
	  aMap.put("SHOULDERS", "current_shoulders");
	  aMap.put("CHEST", "current_chest");
	  aMap.put("ARM", "current_arm");
	  aMap.put("FOREARM", "current_forearm");
	  aMap.put("BUTT", "current_butt");
	  aMap.put("HIP", "current_hip");
	  aMap.put("CALF", "current_calf");
	  columnPreferenceMap = Collections.unmodifiableMap(aMap);
	}
	  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Устанавливаем тему перед тем, как вызывать setContentView
		Etc.initTheme(this);
		setContentView(R.layout.ac_indicators);
		// The application object is cast to CaltrApp, which supplies the database handle and is
		// passed to the Day helpers.
		app = (CaltrApp) getApplicationContext();
		db = app.getDb();
		
		Intent intent = getIntent();
		dayId = intent.getLongExtra("DAY_ID", 0);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		aBar = getSupportActionBar();
		aBar.setDisplayShowHomeEnabled(true);
		aBar.setDisplayShowTitleEnabled(true);
		aBar.setTitle(R.string.indicators);
		aBar.setHomeButtonEnabled(true);
		aBar.setDisplayHomeAsUpEnabled(true);
		
	}
	
	/**
	 * The request code comes back in onActivityResult and is the only thing that tells which field
	 * the returned value belongs to.
	 */
	private void startValueDialog(String title, float value, final int request_code) {
		Intent enter_value_intent = new Intent(this, BasicChooseValueActivity.class);
		enter_value_intent.putExtra("TITLE", title);
		enter_value_intent.putExtra("VALUE", value);
		startActivityForResult(enter_value_intent, request_code);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each block fills its field only when the picker returned RESULT_OK, so a cancelled
		// picker leaves the field's text unchanged; for example 72.5 returned under WEIGHT_REQUEST
		// becomes the text "72.5" in awd_weight.
		if (requestCode == WEIGHT_REQUEST && resultCode == RESULT_OK) {
			float new_val = data.getFloatExtra("VALUE", 0F);
			EditText edit = (EditText) findViewById(R.id.awd_weight);
			edit.setText(String.valueOf(new_val).replace(",", "."));
		}
		if (requestCode == FAT_PERCENT_REQUEST && resultCode == RESULT_OK) {
			float new_val = data.getFloatExtra("VALUE", 0F);
			EditText edit = (EditText) findViewById(R.id.awd_fatpercent);
			edit.setText(String.valueOf(new_val).replace(",", "."));
		}
		if (requestCode == WAIST_REQUEST && resultCode == RESULT_OK) {
			float new_val = data.getFloatExtra("VALUE", 0F);
			EditText edit = (EditText) findViewById(R.id.awd_waist);
			edit.setText(String.valueOf(new_val).replace(",", "."));
		}
		if (requestCode == NECK_REQUEST && resultCode == RESULT_OK) {
			float new_val = data.getFloatExtra("VALUE", 0F);
			EditText edit = (EditText) findViewById(R.id.awd_neck);
			edit.setText(String.valueOf(new_val).replace(",", "."));
		}
		if (requestCode == CHEST_REQUEST && resultCode == RESULT_OK) {
			float new_val = data.getFloatExtra("VALUE", 0F);
			EditText edit = (EditText) findViewById(R.id.awd_chest);
			edit.setText(String.valueOf(new_val).replace(",", "."));
		}
		if (requestCode == ARM_REQUEST && resultCode == RESULT_OK) {
			float new_val = data.getFloatExtra("VALUE", 0F);
			EditText edit = (EditText) findViewById(R.id.awd_arm);
			edit.setText(String.valueOf(new_val).replace(",", "."));
		}
		if (requestCode == FOREARM_REQUEST && resultCode == RESULT_OK) {
			float new_val = data.getFloatExtra("VALUE", 0F);
			EditText edit = (EditText) findViewById(R.id.awd_forearm);
			edit.setText(String.valueOf(new_val).replace(",", "."));
		}
		if (requestCode == BUTT_REQUEST && resultCode == RESULT_OK) {
			float new_val = data.getFloatExtra("VALUE", 0F);
			EditText edit = (EditText) findViewById(R.id.awd_butt);
			edit.setText(String.valueOf(new_val).replace(",", "."));
		}
		if (requestCode == HIP_REQUEST && resultCode == RESULT_OK) {
			float new_val = data.getFloatExtra("VALUE", 0F);
			EditText edit = (EditText) findViewById(R.id.awd_hip);
			edit.setText(String.valueOf(new_val).replace(",", "."));
		}
		if (requestCode == CALF_REQUEST && resultCode == RESULT_OK) {
			float new_val = data.getFloatExtra("VALUE", 0F);
			EditText edit = (EditText) findViewById(R.id.awd_calf);
			edit.setText(String.valueOf(new_val).replace(",", "."));
		}
		if (requestCode == SHOULDERS_REQUEST && resultCode == RESULT_OK) {
			float new_val = data.getFloatExtra("VALUE", 0F);
			EditText edit = (EditText) findViewById(R.id.awd_shoulders);
			edit.setText(String.valueOf(new_val).replace(",", "."));
		}
		// This save runs after every result, matching or not, so all fields are re-read and stored
		// even when the picker was cancelled. Android delivers the result before onResume, whose
		// initialize reloads the fields from the row, so saving here first is what keeps the new
		// value on screen.
		updateValues();
		if (Day.isDayToday(app, dayId)) writeInPreferences();
		// Only a weight change triggers calcRate, after the new weight has reached preferences.
		if (requestCode == WEIGHT_REQUEST && resultCode == RESULT_OK) Etc.calcRate(prefs);
		writeInDb();
	}
	
	/**
	 * Reads each field through Etc.getValueOrZero, so the values saved next are whatever the
	 * screen shows at that moment, including fields the user did not touch.
	 */
	private void updateValues() {
		weight     = Etc.getValueOrZero(this, R.id.awd_weight);
		fatPercent = Etc.getValueOrZero(this, R.id.awd_fatpercent);
		waist      = Etc.getValueOrZero(this, R.id.awd_waist);
		neck       = Etc.getValueOrZero(this, R.id.awd_neck);
		shoulders  = Etc.getValueOrZero(this, R.id.awd_shoulders);
		chest      = Etc.getValueOrZero(this, R.id.awd_chest);
		arm        = Etc.getValueOrZero(this, R.id.awd_arm);
		forearm    = Etc.getValueOrZero(this, R.id.awd_forearm);
		butt       = Etc.getValueOrZero(this, R.id.awd_butt);
		hip        = Etc.getValueOrZero(this, R.id.awd_hip);
		calf       = Etc.getValueOrZero(this, R.id.awd_calf);
	}
	
	// Записывает в настройки
	private void writeInPreferences() {
		// Each value is stored as the text String.valueOf gives, e.g. 72.5f becomes "72.5", and
		// initialize later puts that text straight back into the field. commit writes
		// synchronously, so Etc.calcRate, called right after in onActivityResult, sees the new
		// weight.
		SharedPreferences.Editor e = prefs.edit();
		e.putString("current_weight",      String.valueOf(weight));
		e.putString("current_fat_percent", String.valueOf(fatPercent));
		e.putString("current_waist",       String.valueOf(waist));
		e.putString("current_neck",        String.valueOf(neck));
		e.putString("current_shoulders",   String.valueOf(shoulders));
		e.putString("current_chest",       String.valueOf(chest));
		e.putString("current_arm",         String.valueOf(arm));
		e.putString("current_forearm",     String.valueOf(forearm));
		e.putString("current_butt",        String.valueOf(butt));
		e.putString("current_hip",         String.valueOf(hip));
		e.putString("current_calf",        String.valueOf(calf));
		e.commit();
	}
	
	// Записывает в базу
	private void writeInDb() {
		// All eleven columns are put on every save, so the day row's whole set of measurements is
		// overwritten with the current field values, not just the one that changed.
		ContentValues cv = new ContentValues();
		cv.put("WEIGHT",      weight);
		cv.put("FAT_PERCENT", fatPercent);
		cv.put("WAIST",       waist);
		cv.put("NECK",        neck);
		cv.put("SHOULDERS",   shoulders);
		cv.put("CHEST",       chest);
		cv.put("ARM",         arm);
		cv.put("FOREARM",     forearm);
		cv.put("BUTT",        butt);
		cv.put("HIP",         hip);
		cv.put("CALF",        calf);
		Day.updateByParams(db, cv, dayId);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fields are reloaded on every resume, not only on create, so returning from the picker,
		// camera or note screens shows what is stored.
		initialize();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu items for use in the action bar
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.indicators, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up saves exactly as onBackPressed does, so both exits persist the fields; the other
		// items open screens for the same day or show help. Unhandled ids go to the superclass,
		// and true is returned for every handled item.
		switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            updateValues();
	    	if (Day.isDayToday(app, dayId)) writeInPreferences();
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
		// The save sequence runs and then finish is called directly instead of
		// super.onBackPressed.
		updateValues();
    	if (Day.isDayToday(app, dayId)) writeInPreferences();
    	writeInDb();
        finish();
        return;
	}
	
	
	private void initialize() {
		
		nf.setMaximumFractionDigits(1);
		nf.setGroupingUsed(false);
		
		// moveToFirst is false when Day.get finds no row for dayId; then every field comes from
		// preferences, with "0" for any key that was never written.
		Cursor c = Day.get(app, dayId);
		if (c.moveToFirst()) {
			((EditText)findViewById(R.id.awd_weight))    .setText(getFromDbOrPreferences(c,"WEIGHT"));
			((EditText)findViewById(R.id.awd_fatpercent)).setText(getFromDbOrPreferences(c,"FAT_PERCENT"));
			((EditText)findViewById(R.id.awd_waist))     .setText(getFromDbOrPreferences(c,"WAIST"));
			((EditText)findViewById(R.id.awd_neck))      .setText(getFromDbOrPreferences(c,"NECK"));
			((EditText)findViewById(R.id.awd_shoulders)) .setText(getFromDbOrPreferences(c,"SHOULDERS"));
			((EditText)findViewById(R.id.awd_chest))     .setText(getFromDbOrPreferences(c,"CHEST"));
			((EditText)findViewById(R.id.awd_arm))       .setText(getFromDbOrPreferences(c,"ARM"));
			((EditText)findViewById(R.id.awd_forearm))   .setText(getFromDbOrPreferences(c,"FOREARM"));
			((EditText)findViewById(R.id.awd_butt))      .setText(getFromDbOrPreferences(c,"BUTT"));
			((EditText)findViewById(R.id.awd_hip))       .setText(getFromDbOrPreferences(c,"HIP"));
			((EditText)findViewById(R.id.awd_calf))      .setText(getFromDbOrPreferences(c,"CALF"));
		}
		else
		{
			// Читаем из preferences
			Log.d("SANDWICH", "From preferences");
			((EditText)findViewById(R.id.awd_weight))    .setText(prefs.getString("current_weight", "0"));
			((EditText)findViewById(R.id.awd_fatpercent)).setText(prefs.getString("current_fat_percent", "0"));
			((EditText)findViewById(R.id.awd_waist))     .setText(prefs.getString("current_waist", "0"));
			((EditText)findViewById(R.id.awd_neck))      .setText(prefs.getString("current_neck", "0"));
			((EditText)findViewById(R.id.awd_shoulders)) .setText(prefs.getString("current_shoulders", "0"));
			((EditText)findViewById(R.id.awd_chest))     .setText(prefs.getString("current_chest", "0"));
			((EditText)findViewById(R.id.awd_arm))       .setText(prefs.getString("current_arm", "0"));
			((EditText)findViewById(R.id.awd_forearm))   .setText(prefs.getString("current_forearm", "0"));
			((EditText)findViewById(R.id.awd_butt))      .setText(prefs.getString("current_butt", "0"));
			((EditText)findViewById(R.id.awd_hip))       .setText(prefs.getString("current_hip", "0"));
			((EditText)findViewById(R.id.awd_calf))      .setText(prefs.getString("current_calf", "0"));
		}
		// Closed after either branch; the cursor is not used past this point.
		c.close();
	}
	
	/** Возвращает значение колонки из курсора (если оно не null)
	 *  или из preferences.
	*/
	private String getFromDbOrPreferences(Cursor c, String dbColumn) {
		// A null column means no value was stored for this day, so the field shows the current
		// preference instead. Example: WEIGHT null and current_weight "70.0" gives "70.0"; with
		// current_weight also absent the result is "0".
		String result = c.getString(c.getColumnIndex(dbColumn));
		if (result == null)
		{
			result = prefs.getString(columnPreferenceMap.get(dbColumn), "0");
		}
		return result;
	}
	
	public void goToCamera() {
		Intent intent = new Intent(this, CameraActivity.class);
		// The same day id is passed on, so the camera screen works with this day; goToNote does
		// the same for notes.
		intent.putExtra("DAY_ID", dayId);
		startActivity(intent);   
	}
	
	public void goToNote() {
		Intent intent = new Intent(this, NoteActivity.class);
		intent.putExtra("DAY_ID", dayId);
		startActivity(intent);   
	}

    public void helpClicked() {
		// Shows the measuring help; the OK listener does nothing beyond the dialog closing, and
		// setCancelable(true) also lets Back dismiss it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.how_to_measure)
			.setTitle(R.string.how_to_measure_title)
			.setNeutralButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
			})
			.setCancelable(true)
			.create()
			.show();
	}
    
    /**
     * Public with a single View parameter, the signature an android:onClick layout attribute
     * needs. The picker's starting value is read from the current_weight preference through
     * Etc.getPrefFloat, not from the field on screen.
     */
    public void weightClicked(View v) {
    	float value = Etc.getPrefFloat(prefs, "current_weight");
    	startValueDialog( getString(R.string.human_weight), value, WEIGHT_REQUEST);
    }
    
    /**
     * Same pattern as weightClicked; the preference key, title and request code must all belong to
     * the same measurement or the result lands in the wrong field.
     */
    public void fatPercentClicked(View v) {
    	float value = Etc.getPrefFloat(prefs, "current_fat_percent");
    	startValueDialog( getString(R.string.fat_percent), value, FAT_PERCENT_REQUEST);
    }
    
    public void waistClicked(View v) {
    	float value = Etc.getPrefFloat(prefs, "current_waist");
    	startValueDialog( getString(R.string.waist), value, WAIST_REQUEST);
    }
    
    public void neckClicked(View v) {
    	float value = Etc.getPrefFloat(prefs, "current_neck");
    	startValueDialog( getString(R.string.neck), value, NECK_REQUEST);
    }
    
    public void chestClicked(View v) {
    	float value = Etc.getPrefFloat(prefs, "current_chest");
    	startValueDialog( getString(R.string.chest), value, CHEST_REQUEST);
    }
    
    public void armClicked(View v) {
    	float value = Etc.getPrefFloat(prefs, "current_arm");
    	startValueDialog( getString(R.string.arm), value, ARM_REQUEST);
    }
    
    public void forearmClicked(View v) {
    	float value = Etc.getPrefFloat(prefs, "current_forearm");
    	startValueDialog( getString(R.string.forearm), value, FOREARM_REQUEST);
    }
    
    public void buttClicked(View v) {
    	float value = Etc.getPrefFloat(prefs, "current_butt");
    	startValueDialog( getString(R.string.butt), value, BUTT_REQUEST);
    }
    
    public void hipClicked(View v) {
    	float value = Etc.getPrefFloat(prefs, "current_hip");
    	startValueDialog( getString(R.string.hip), value, HIP_REQUEST);
    }
    
    public void calfClicked(View v) {
    	float value = Etc.getPrefFloat(prefs, "current_calf");
    	startValueDialog( getString(R.string.calf), value, CALF_REQUEST);
    }
    
    /**
     * SHOULDERS_REQUEST is private, unlike the other codes, but onActivityResult matches it the
     * same way.
     */
    public void shouldersClicked(View v) {
    	float value = Etc.getPrefFloat(prefs, "current_shoulders");
    	startValueDialog( getString(R.string.shoulders), value, SHOULDERS_REQUEST);
    }
	
}
