/*
 * Lists the days stored in DAYS_LIST, newest first, and lets the user expand a day, jump to a date
 * or return a chosen day to the caller. onResume makes sure a row for today exists, then refresh
 * rebuilds the adapter over a fresh cursor held in c, which goToDay, searchDay and
 * getItemPositionByDate all read. A tap toggles which row is expanded, and a long tap finishes
 * with that day's _id. The find action opens a date picker; its result reaches searchDay through
 * onDateSet, and searchDay unhides or creates the day if the list lacks it.
 */
package org.brivozo.caltr;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.DatePicker;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.brivozo.caltr.adapters.DaysItemsAdapter;
import org.brivozo.caltr.database.DbFuncs;
import org.brivozo.caltr.models.Day;
import org.brivozo.caltr.util.Etc;

@SuppressWarnings("deprecation")
public class CalendarActivity extends SherlockListActivity  implements DatePickerDialog.OnDateSetListener {
    static final int DATE_DIALOG_ID = 0;	
	/**
	 * Value of extendedItemPosition when no row is expanded.
	 */
	private static final int NOTHING_EXTENDED = -1;
	private Cursor c;
	private int extendedItemPosition = NOTHING_EXTENDED;	
	/**
	 * Result code sent with the chosen day's DAY_ID extra, distinct from the RESULT_CANCELED that
	 * the home button returns.
	 */
	public static final int DAYS_ACTIVITY_RETURNS_DATE = 31;
	private String currentDate;
	private CaltrApp app;
    /**
     * Dates are kept as yyyy-MM-dd text, the form in which DAYS_LIST.DATE is compared as a string.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // set theme
        Etc.initTheme(this);
        
        setContentView(R.layout.ac_calendar);
        
		// The application object owns the shared database connection that every query here uses.
		app = (CaltrApp)this.getApplicationContext();
		
		getListView().setOnItemLongClickListener(listViewLongClickListener);
		
        ActionBar aBar = this.getSupportActionBar();
        aBar.setTitle(R.string.calendar);
        aBar.setDisplayHomeAsUpEnabled(true);
        aBar.setHomeButtonEnabled(true);        
    }

	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Checked in onStart so a changed portrait-only setting takes effect each time the screen
		// comes back.
		if (preferences.getBoolean("is_only_portrait", false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}		
	}

	@Override
    protected void onResume() {
    	super.onResume();
    	
    	Date date = new Date();
    	// Recomputed on each resume, so today's row and the date picker's starting date follow the
    	// current day.
    	currentDate = dateFormat.format(date);
    	
        // Only non-deleted rows count. If none exists for today, a row with zero calorie and macro
        // totals is inserted before the list is built.
        Cursor crsr = app.getDb().rawQuery("select * from DAYS_LIST where date(DATE)=date('" + currentDate +"') and (DELETED = 0 or DELETED is null)", null);
        if (!crsr.moveToFirst()) {	        	
        	ContentValues cv = new ContentValues();
    		cv.put("CALLORIES", 0);
    		cv.put("CARBOHYDRATES", 0);
    		cv.put("PROTEIN", 0);
    		cv.put("FAT", 0);
    		cv.put("DATE", currentDate);
    		DbFuncs.insert(app.getDb(), "DAYS_LIST", null, cv);
        }        
        crsr.close();

        refresh();

	}

    @Override
    protected void onStop() {
    	super.onStop();
    }
	
    @Override
    protected void onPause() {
    	super.onPause();
		// Forgets the expanded row, so the list comes back collapsed.
		extendedItemPosition = NOTHING_EXTENDED;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	c.close();
    } 
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.calendar, menu);
        return true;    	
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	switch (item.getItemId()) {
		case android.R.id.home:
			// Home returns RESULT_CANCELED, which tells the caller no day was chosen.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.m_find_day:
			showDialog(DATE_DIALOG_ID);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
    	return result;
    }
    
    private void refresh() {
		// The previous cursor is closed before it is replaced. The adapter is rebuilt each time
		// because the expanded position goes to its constructor.
		if (c != null)
			c.close();
    	c = getDaysList();	
	    DaysItemsAdapter ca = new DaysItemsAdapter(
	    		this, 
	    		android.R.layout.simple_list_item_2, 
		        c, 
		        new String[] { "DATE", "CALLORIES" }, 
		        new int[] { android.R.id.text1, android.R.id.text2 }, 
		        extendedItemPosition
		        );
	    setListAdapter(ca); 	    
    }
    
    private Cursor getDaysList() {
    	// Hidden and deleted rows are left out, so list positions count only visible days, newest
    	// first.
    	return app.getDb().rawQuery("select * from DAYS_LIST where " +
    			"(IS_HIDDEN = 0 or IS_HIDDEN is null) and (DELETED == 0 or DELETED is null)  order by DATE desc", null);        	
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// Tapping the expanded row collapses it; tapping another row moves the expansion there.
    	if (extendedItemPosition == position)
    		extendedItemPosition = NOTHING_EXTENDED;
    	else
    		extendedItemPosition = position;
    	refresh();
    	// Keeps the tapped row in view after the adapter has been replaced.
    	l.setSelection(position);
    }
    
	private OnItemLongClickListener listViewLongClickListener = new OnItemLongClickListener() {		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Returning true consumes the long press, so it isn't also handled as a click.
			goToDay(position);
			return true;
		}
	};
    
    private void goToDay(int position) {
    	// Cursor positions match list positions because the adapter is built on this same cursor.
    	c.moveToPosition(position);
    	Intent dayIntent = new Intent();
    	dayIntent.putExtra("DAY_ID", c.getLong(c.getColumnIndex("_id")));
    	c.close();
    	setResult(DAYS_ACTIVITY_RETURNS_DATE, dayIntent);
    	finish();
    }

    
	@Override
	protected Dialog onCreateDialog(int id) {
        DatePickerDialog picker = null;

        switch (id) {
        case DATE_DIALOG_ID:
            // currentDate is yyyy-MM-dd, and the month part is reduced by one because the picker
            // counts months from zero, so "03" opens on month index 2.
            String[] d = currentDate.split("-");
            picker = new DatePickerDialog(this, this, Integer.valueOf(d[0]), Integer.valueOf(d[1])-1, Integer.valueOf(d[2]));
            break;
        }
        return picker;
	}

    private void searchDay(int dayOfMonth, int monthOfYear, int year){
    	// Months arrive zero-based, so both the lookup and dt add one and pad with a zero, e.g.
    	// monthOfYear 2 and day 5 give month "03" and day "05".
    	int pos = getItemPositionByDate(c, dayOfMonth, monthOfYear, year);
    	String mnth;
    	String day;
    	if (monthOfYear + 1 < 10)
    		mnth = "0" + (monthOfYear + 1);
    	else 
    		mnth = String.valueOf(monthOfYear + 1);
    	
    	if (dayOfMonth < 10)
    		day = "0" + dayOfMonth;
    	else
    		day = String.valueOf(dayOfMonth);
    	
    	String dt = year + "-" + mnth + "-" + day;
    	if (pos == -1){  	
        	ContentValues cv = new ContentValues();
        	// A hidden row for the date is unhidden rather than duplicated. Only when there is
        	// none is a new row inserted, with its totals recalculated by Day.recalcStat.
        	Cursor hiddenDay = app.getDb().rawQuery(
        			"select _id from DAYS_LIST where '" + dt + "' = DATE and " +
        			"IS_HIDDEN = 1 and (DELETED == 0 or DELETED is null) ", null); 

        	if (hiddenDay.moveToFirst()) {
        		Log.d("SANDWICH", "The day is hidden");
        		long itemId = hiddenDay.getLong(0); 
        		cv.put("IS_HIDDEN", 0);
        		DbFuncs.update(app.getDb(), "DAYS_LIST", cv, "_id = " + itemId, null);	                	
        	} else {
        		Log.d("SANDWICH", "The day is not in the database");
        		cv.put("DATE", dt);
                long dayId = DbFuncs.insert(app.getDb(), "DAYS_LIST", null, cv);
                Day.recalcStat(app, dayId);        		
        	}
        	// The list is rebuilt so the unhidden or inserted day appears, and its position is
        	// then looked up again in the new cursor.
        	refresh();
        	hiddenDay.close();
        	pos = getItemPositionByDate(c, dayOfMonth, monthOfYear, year);
    	} 
		getListView().setSelection(pos);
    }
    
    private int getItemPositionByDate(Cursor crsr, int day, int month, int year) {
    	String str_month;
    	String str_day;
    	int mnth = month + 1;
    	if(mnth <= 9)
    		str_month = "0" + mnth;
    	else
    		str_month = String.valueOf(mnth);
    	
    	if(day <= 9)
    		str_day = "0" + day;
    	else
    		str_day = String.valueOf(day);
    	
    	String dt = year + "-" + str_month + "-" + str_day;
    	
    	// A linear scan compares the stored text with the padded date, so a match needs DATE
    	// stored in exactly the same yyyy-MM-dd form; -1 means no match.
    	for (crsr.moveToFirst(); !crsr.isAfterLast(); crsr.moveToNext()) {
    		String itemDate = crsr.getString(c.getColumnIndex("DATE"));
    		if (itemDate.compareTo(dt) == 0) {
    			return crsr.getPosition();
    		}
    	}
    	return -1;
    }

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The picker's zero-based month is passed on unchanged, and searchDay adds one.
		searchDay(dayOfMonth, monthOfYear, year);
	}    
}
