/*
 * Shows one stored food row with its nutrients per 100 g and lets the user change its weight, and
 * for eaten items its time. onCreate picks the table from the TABLENAME extra, defaulting to
 * EATEN_LIST. initialize reads the row named by the ID extra into the old* fields. okClicked
 * scales every nutrient by the ratio of new to old weight, writes the row back and finishes with
 * RESULT_CHANGED, or with RESULT_CANCELED when the entered weight is zero.
 */
package org.brivozo.caltr_lite;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.NumberFormat;

import org.brivozo.caltr_lite.database.DbFuncs;
import org.brivozo.caltr_lite.dialogs.TimePickerFragment;
import org.brivozo.caltr_lite.util.Etc;

public class ItemInfoActivity extends SherlockFragmentActivity {
	
	private CaltrApp app;

	/**
	 * Row values as loaded: the weight is in units of 100 g and the nutrients are totals for that
	 * weight. They serve both for the per-100 display and as the base for rescaling.
	 */
	private Float	oldProtein,
					oldFat,
					oldCarbs,
					oldCal,
					oldWeight = 0f;
	
	long		id;
	private String		tableName;
	private String		time;
	private EditText 	mTimeEdit;

	/**
	 * Custom result code, so callers must test for this value rather than RESULT_OK to notice an
	 * edit.
	 */
	public static final int	RESULT_CHANGED	= 125215;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Etc.initTheme(this);
		
		// Must be set before initialize, which chooses both views and columns by the table name.
		tableName = getIntent().getStringExtra("TABLENAME");
		
		if (tableName == null)
			tableName = "EATEN_LIST";
		
		setContentView(R.layout.ac_item_info);
		
		app = (CaltrApp) getApplicationContext();
		
		initialize();
		
		ActionBar aBar = getSupportActionBar();
		aBar.setHomeButtonEnabled(true);
		aBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.item_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		
		boolean handled = true;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
			
				break;
				
			case R.id.m_item_info_save:
				okClicked();
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	private void initialize() {
		
		// Only EATEN_LIST rows have a time. For other tables the time layout is hidden and
		// mTimeEdit stays unassigned, so every later use of it sits behind a table check.
		if (!tableName.equals("EATEN_LIST")) {
			findViewById(R.id.ac_item_info_timeLayout).setVisibility(View.GONE);
		} else {
			mTimeEdit = (EditText) findViewById(R.id.dii_time);
			
			mTimeEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					TimePickerFragment timePicker = new TimePickerFragment(mTimeEdit);
					timePicker.show(getSupportFragmentManager(), "timePicker");
				}
			});
		}
		
		NumberFormat nf = NumberFormat.getInstance();
		// Two fraction digits and no grouping, so the weight written here parses back with
		// Float.parseFloat in okClicked.
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(false);
		
		String gram = getString(R.string.gram);

		// Set before getValuesFromTable, which builds its query from this field.
		id = getIntent().getLongExtra("ID", -1);
		Cursor c = getValuesFromTable(tableName);
		if (c == null) {
			Toast.makeText(this, "Необъяснимая ошибка! Курсор пуст",
					Toast.LENGTH_SHORT).show();
		} else {
			if (c.moveToFirst()) {
				oldProtein = c.getFloat(c.getColumnIndex("PROTEIN"));
				oldFat = c.getFloat(c.getColumnIndex("FAT"));
				oldCarbs = c.getFloat(c.getColumnIndex("CARBOHYDRATES"));
				oldCal = c.getFloat(c.getColumnIndex("CALLORIES"));
				((TextView) findViewById(R.id.dii_nameView)).setText(c
						.getString(c.getColumnIndex("NAME")));
				// The weight column differs by table, matching the column chosen in
				// getValuesFromTable.
				if (tableName.equals("INGRIDIENTS"))
					oldWeight = c.getFloat(c.getColumnIndex("WEIGHT"));
				else
					oldWeight = c.getFloat(c.getColumnIndex("QUANTITY"));
				
				if(tableName.equals("EATEN_LIST")) {					
					time = c.getString(c.getColumnIndex("EATEN_TIME"));
					if (time != null && time.length() > 0)
						mTimeEdit.setText(time);
				}
			}
			c.close();
			String weightText = nf.format(oldWeight * 100);
			((EditText) findViewById(R.id.dii_weight)).setText(weightText);
			// Totals divided by the stored weight give values per 100 g. Example: weight 1.5 with
			// protein 15 shows 150 in the weight field and 10 g of protein.
			String calText = getString(R.string.calories_med) + " " + nf.format(oldCal / oldWeight) + " " + getString(R.string.cal);
			((TextView) findViewById(R.id.dii_calView)).setText(calText);
			String prtnText = getString(R.string.protein_med) + " " + nf.format(oldProtein / oldWeight) + " " + gram;
			((TextView) findViewById(R.id.dii_prtnView)).setText(prtnText);
			String fatText = getString(R.string.fat_med) + " " + nf.format(oldFat / oldWeight) + " " + gram;
			((TextView) findViewById(R.id.dii_fatView)).setText(fatText);
			String carbText = getString(R.string.carbos_med) + " " + nf.format(oldCarbs / oldWeight) + " " + gram;
			((TextView) findViewById(R.id.dii_carbView)).setText(carbText);
		}
	}

	private Cursor getValuesFromTable(String tableName) {
		// INGRIDIENTS keeps its weight in WEIGHT and every other table in QUANTITY; EATEN_TIME is
		// selected only for EATEN_LIST.
		String weightFieldName = "QUANTITY";
		String addFields = "";
		if ("INGRIDIENTS".equals(tableName))
			weightFieldName = "WEIGHT";
		else if ("EATEN_LIST".equals(tableName))
			addFields = ",EATEN_TIME";

		return app.getDb().rawQuery(
				"select PROTEIN, FAT, CARBOHYDRATES, CALLORIES, NAME" + addFields + ", " + weightFieldName + " from "
						+ tableName + " where _id = " + id, null);
	}

	public void okClicked() {
		Float newWeight = 0f;
		try {
			// Uses the same units as the display: the entered grams are divided by 100, and a
			// comma is accepted as the decimal mark.
			newWeight = Float.parseFloat(((EditText) findViewById(R.id.dii_weight))
					.getText().toString().replace(',', '.')) / 100f;
		} catch (NumberFormatException e) {
			setResult(RESULT_CANCELED);
			finish();
		}
		if (newWeight != 0) {
			setResult(RESULT_CHANGED);
			// Keeps nutrients proportional to weight. Example: old weight 1.5 and an entry of 300
			// give 3.0 and a rate of 2, so protein 15 becomes 30.
			double rate = newWeight / oldWeight;
			ContentValues cv = new ContentValues();
			// Each branch writes the weight to the column its table uses; only the eaten list also
			// saves the time text.
			if (tableName.equals("EATEN_LIST")) {
				cv.put("QUANTITY", newWeight);
				cv.put("PROTEIN", oldProtein * rate);
				cv.put("FAT", oldFat * rate);
				cv.put("CARBOHYDRATES", oldCarbs * rate);
				cv.put("CALLORIES", oldCal * rate);
				
				time = mTimeEdit.getText().toString();
				cv.put("EATEN_TIME", time);
				
				DbFuncs.update(app.getDb(), "EATEN_LIST", cv, "_id = " + id, null);
			} else if (tableName.equals("INGRIDIENTS")) {
				cv.put("WEIGHT", newWeight);
				cv.put("PROTEIN", oldProtein * rate);
				cv.put("FAT", oldFat * rate);
				cv.put("CARBOHYDRATES", oldCarbs * rate);
				cv.put("CALLORIES", oldCal * rate);
				DbFuncs.update(app.getDb(), "INGRIDIENTS", cv, "_id = " + id, null);
			} else if (tableName.equals("TEMPLATE_ITEM")) {
				cv.put("QUANTITY", newWeight);
				cv.put("PROTEIN", oldProtein * rate);
				cv.put("FAT", oldFat * rate);
				cv.put("CARBOHYDRATES", oldCarbs * rate);
				cv.put("CALLORIES", oldCal * rate);
				DbFuncs.update(app.getDb(), "TEMPLATE_ITEM", cv, "_id = " + id, null);
			}
		}

		else
			setResult(RESULT_CANCELED);
		finish();
	}

}
