/*
 * Shows one stored food row and lets the user change its weight, rescaling the row's nutrients to
 * match. The intent's ID and TABLENAME pick the row; with no table name it uses EATEN_LIST, the
 * only table whose eating time is shown and saved. initialize reads the row once into the old*
 * fields, and okClicked later scales those fields by the ratio of new to old weight and writes
 * them back. The result is RESULT_CHANGED after saving a non-zero weight and RESULT_CANCELED
 * otherwise.
 */
package org.brivozo.caltr;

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

import org.brivozo.caltr.database.DbFuncs;
import org.brivozo.caltr.dialogs.TimePickerFragment;
import org.brivozo.caltr.util.Etc;

public class ItemInfoActivity extends SherlockFragmentActivity{

	/**
	 * Custom result code, distinct from RESULT_OK; IngredientsActivity refreshes on any result
	 * from this screen.
	 */
	public static final int RESULT_CHANGED = 125215;
	long id;
	
	private String tableName;
	private CaltrApp app;
	private EditText mTimeEdit;
	private String time;
	/**
	 * Nutrient totals read from the row in initialize. okClicked rescales these stored totals, not
	 * the per-100 figures shown on screen.
	 */
	private Float oldCal; 
    private Float oldCarbs; 
    private Float oldFat;
    private Float oldProtein;
    /**
     * Weight from WEIGHT or QUANTITY, in hundreds: a value of 2 is shown as 200.
     */
    private Float oldWeight = 0f; 

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Etc.initTheme(this);
    	this.tableName = getIntent().getStringExtra("TABLENAME");
    	if ( tableName == null )
    		tableName = "EATEN_LIST";
		setContentView(R.layout.ac_item_info);
		app = (CaltrApp) getApplicationContext();
		
		initialize();
    	ActionBar aBar = getSupportActionBar();
    	aBar.setHomeButtonEnabled(true);
    	aBar.setDisplayHomeAsUpEnabled(true);	

	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.item_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.m_item_info_save:
				okClicked();
				break;
			default:
				res = super.onOptionsItemSelected(item);
		}
		return res;
	}
	
	private void initialize() {		
		// Only EATEN_LIST rows have an eating time, so for other tables the time row is hidden and
		// mTimeEdit stays null.
		if ( !tableName.equals("EATEN_LIST"))
			findViewById(R.id.ac_item_info_timeLayout).setVisibility(View.GONE);
		else {
			mTimeEdit = (EditText) findViewById(R.id.dii_time);
			mTimeEdit.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					TimePickerFragment timePicker = new TimePickerFragment(mTimeEdit);
				    timePicker.show(getSupportFragmentManager(), "timePicker"); 
				}
			});
		}
		
		// The weight is formatted with two decimals and no grouping so okClicked can parse it
		// back, turning a comma decimal into a dot.
		NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        nf.setGroupingUsed(false);
		String gram = getString(R.string.gram);
	    id = getIntent().getLongExtra("ID", -1);
	    Cursor c = getValuesFromTable(tableName);

	    if (c == null) {
	    	Toast.makeText(this, "Необъяснимая ошибка! Курсор пуст", Toast.LENGTH_SHORT).show();
        } else {
	    	if (c.moveToFirst()) {
	    		oldProtein = c.getFloat(c.getColumnIndex("PROTEIN"));
	    		oldFat = c.getFloat(c.getColumnIndex("FAT"));
	    		oldCarbs = c.getFloat(c.getColumnIndex("CARBOHYDRATES"));
	    		oldCal = c.getFloat(c.getColumnIndex("CALLORIES"));
		    	((TextView) findViewById(R.id.dii_nameView)).setText(c.getString(
        					c.getColumnIndex("NAME")));
		    	// INGRIDIENTS keeps its weight in WEIGHT and the other tables use QUANTITY,
		    	// matching the column chosen in getValuesFromTable.
		    	if ( tableName.equals("INGRIDIENTS") )
		    		oldWeight = c.getFloat(c.getColumnIndex("WEIGHT"));
		    	else
		    		oldWeight = c.getFloat(c.getColumnIndex("QUANTITY"));
		    	if ( tableName.equals("EATEN_LIST") ){
		    		time = c.getString(c.getColumnIndex("EATEN_TIME"));
		    		if ( time != null && time.length() > 0 )
		    			mTimeEdit.setText(time);
		    	}
	    	}
	    	c.close();

	    	// The nutrient lines show totals divided by the weight, so they are per 100 of the
	    	// displayed unit: protein 10 at weight 2 shows as 5 beside a weight of 200.
	    	String weightText = nf.format(oldWeight*100);
	    	((EditText) findViewById(R.id.dii_weight)).setText(weightText);
	    	String calText = getString(R.string.calories_med) + " " +
	    			  		 nf.format(oldCal/oldWeight) + " " +
	    			  		 getString(R.string.cal);
            ((TextView) findViewById(R.id.dii_calView)).setText(calText);
	    	String prtnText = getString(R.string.protein_med) + " " +
            		 nf.format(oldProtein/oldWeight) + " " + 
            		 gram;
	    	((TextView) findViewById(R.id.dii_prtnView)).setText(prtnText);
            String fatText = getString(R.string.fat_med) + " " +
            		nf.format(oldFat/oldWeight) + " " + gram; 
            ((TextView) findViewById(R.id.dii_fatView)).setText(fatText);
            
            String carbText = getString(R.string.carbos_med) + " " +
            		nf.format(oldCarbs/oldWeight) +
            		" " + gram;
            ((TextView) findViewById(R.id.dii_carbView)).setText(carbText);
	    }
	}

	
	private Cursor getValuesFromTable(String table) {
		// Builds the column list per table: WEIGHT for INGRIDIENTS, QUANTITY otherwise, and
		// EATEN_TIME added only for EATEN_LIST.
		String weightField = "QUANTITY";
		String timeField = "";
		if ("INGRIDIENTS".equals(table))
			weightField = "WEIGHT";
		else if ("EATEN_LIST".equals(table))
			timeField = ",EATEN_TIME";
		return app.getDb().rawQuery("select PROTEIN, FAT, CARBOHYDRATES, CALLORIES, NAME" + timeField + ", " + weightField + " from " + table +" where _id = " + id, null);
	}

	public void okClicked() {
		Float newWeight = 0f;
		try {
			// The text is in the ×100 display scale, so it is divided back; a comma decimal
			// separator is accepted.
			newWeight = Float.parseFloat(
					((EditText)findViewById(R.id.dii_weight)).getText().toString()
					.replace(',', '.'))/100;
		} catch ( NumberFormatException e) {
			// An unreadable entry cancels. newWeight stays 0, so the branch below sets
			// RESULT_CANCELED as well.
			setResult(RESULT_CANCELED);
			finish();
		}
    	if (newWeight != 0){
    		setResult(RESULT_CHANGED);
    		// Every nutrient is scaled by this ratio. For example, weight 2 changed to 300 in the
    		// field becomes 3, giving rate 1.5, so protein 10 becomes 15.
    		double rate =  newWeight/oldWeight;
    		ContentValues cv = new ContentValues();
    		// Each known table gets its own weight column, and EATEN_LIST also saves the time
    		// text; any other table name writes nothing.
    		if ( tableName.equals("EATEN_LIST")){
    			cv.put("QUANTITY", newWeight);
    			cv.put("PROTEIN",rate*(oldProtein));
    			cv.put("FAT",rate*(oldFat));
    			cv.put("CARBOHYDRATES",rate*(oldCarbs));
    			cv.put("CALLORIES",rate*(oldCal));
    			time = mTimeEdit.getText().toString();
    			cv.put("EATEN_TIME", time);
    			DbFuncs.update(app.getDb(), "EATEN_LIST", cv, "_id = " + id, null);
    		} else 
    		if ( tableName.equals("INGRIDIENTS")){
    			cv.put("WEIGHT", newWeight);
    			cv.put("PROTEIN",rate*(oldProtein));
    			cv.put("FAT",rate*(oldFat));
    			cv.put("CARBOHYDRATES",rate*(oldCarbs));
    			cv.put("CALLORIES",rate*(oldCal));
    			DbFuncs.update(app.getDb(), "INGRIDIENTS", cv, "_id = " + id, null);
    		} else 
    		if ( tableName.equals("TEMPLATE_ITEM")){
    			cv.put("QUANTITY", newWeight);
    			cv.put("PROTEIN",rate*(oldProtein));
    			cv.put("FAT",rate*(oldFat));
    			cv.put("CARBOHYDRATES",rate*(oldCarbs));
    			cv.put("CALLORIES",rate*(oldCal));
    			DbFuncs.update(app.getDb(), "TEMPLATE_ITEM", cv, "_id = " + id, null);
    		}
    	} else setResult(RESULT_CANCELED);
    	
    	finish();
	}
}
