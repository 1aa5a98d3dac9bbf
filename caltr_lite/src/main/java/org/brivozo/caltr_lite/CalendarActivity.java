/*
 * Lists the days from DAYS_LIST that are neither hidden nor deleted, newest first, and makes sure
 * today's row exists each time the screen resumes. A tap expands or collapses a row, and a long
 * press returns that day's _id to the caller under DAYS_ACTIVITY_RETURNS_DATE and finishes. The
 * menu date picker finds a chosen day; it unhides or inserts that day if needed and scrolls to it.
 * Cursor c is shared state: refresh replaces it, and goToDay and searchDay map list positions onto
 * its rows.
 */
package org.brivozo.caltr_lite;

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
import android.widget.DatePicker;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.brivozo.caltr_lite.adapters.DaysItemsAdapter;
import org.brivozo.caltr_lite.database.DbFuncs;
import org.brivozo.caltr_lite.models.Day;
import org.brivozo.caltr_lite.util.Etc;

public class CalendarActivity extends SherlockListActivity implements
		DatePickerDialog.OnDateSetListener {

	private CaltrApp app;
	/**
	 * Result code sent together with the chosen day's _id in the DAY_ID extra.
	 */
	public static final int DAYS_ACTIVITY_RETURNS_DATE = 31;

	static final int DATE_DIALOG_ID = 0;
	/**
	 * Cursor over the visible days; its row order is the list order.
	 */
	private Cursor c;
	/**
	 * Today in yyyy-MM-dd form, set on each resume and used to seed the date picker.
	 */
	private String currentDate;
	private static final int NOTHING_EXTENDED = -1;
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Position of the expanded row, or NOTHING_EXTENDED when no row is expanded.
	 */
	private int extendedItemPosition = NOTHING_EXTENDED;

	private AdapterView.OnItemLongClickListener listViewLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			// Returning true consumes the long press, so the row's normal click does not also
			// fire.
			goToDay(position);
			return true;
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Etc.initTheme(this);
		setContentView(R.layout.ac_calendar);

		app = (CaltrApp) getApplicationContext();

		getListView().setOnItemLongClickListener(listViewLongClickListener);

		ActionBar aBar = getSupportActionBar();
		aBar.setTitle(R.string.calendar);
		aBar.setDisplayHomeAsUpEnabled(true);
		aBar.setHomeButtonEnabled(true);

	}

	@Override
	protected void onStart() {
		super.onStart();

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Locks the screen to portrait only when the preference is set; otherwise the system
		// chooses the orientation.
		if (sp.getBoolean("is_only_portrait", false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		Date date = new Date();
		// Recomputed on every resume, so a change of day while the screen was paused is picked up.
		currentDate = dateFormat.format(date);
		Cursor crsr = app
				.getDb()
				.rawQuery(
						"select * from DAYS_LIST where date(DATE)=date('"
								+ currentDate
								+ "') and (DELETED = 0 or DELETED is null)",
						null);
		if (!crsr.moveToFirst()) { // if current day does not exist in the
									// database, insert it
			ContentValues cv = new ContentValues();
			// A new day row starts with zero in all four totals.
			cv.put("CALLORIES", 0);
			cv.put("CARBOHYDRATES", 0);
			cv.put("PROTEIN", 0);
			cv.put("FAT", 0);
			cv.put("DATE", currentDate);
			DbFuncs.insert(app.getDb(), "DAYS_LIST", null, cv);
		}
		// refresh runs after the insert so that today appears in the list.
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
		// Leaving the screen collapses any expanded row for the next return.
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

		switch (item.getItemId()) {
		case android.R.id.home:
			// Home leaves with RESULT_CANCELED and without a day.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.m_find_day:

			showDialog(DATE_DIALOG_ID);
			break;

		default:
			return super.onOptionsItemSelected(item);

		}
		return true;
	}

	// needed to call for refresh from DB
	private void refresh() {
		// The old cursor is closed before a new one replaces it.
		if (c != null)
			c.close();

		c = getDaysList();

		// A new adapter is built each time, carrying the current expanded position.
		DaysItemsAdapter ca = new DaysItemsAdapter(this,
				android.R.layout.simple_list_item_2, c, new String[] { "DATE",
						"CALLORIES" }, new int[] { android.R.id.text1,
						android.R.id.text2 }, extendedItemPosition);

		setListAdapter(ca);

	}

	private Cursor getDaysList() {

		// NULL counts as 0 for both IS_HIDDEN and DELETED.
		Cursor cursor = app
				.getDb()
				.rawQuery(
						"select * from DAYS_LIST where (IS_HIDDEN = 0 or IS_HIDDEN is null) and (DELETED == 0 or DELETED is null)  order by DATE desc",
						null);
		return cursor;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Tapping the expanded row collapses it and tapping another row expands that one, e.g.
		// tapping 3 twice goes 3, then -1.
		if (extendedItemPosition == position) {
			extendedItemPosition = NOTHING_EXTENDED;
		} else
			extendedItemPosition = position;

		refresh();
		// Keeps the tapped row in view after the adapter has been replaced.
		l.setSelection(position);

	}

	private void goToDay(int position) {
		// List positions match cursor rows because the adapter is built on c.
		c.moveToPosition(position);

		Intent dayIntent = new Intent();
		dayIntent.putExtra("DAY_ID", c.getLong(c.getColumnIndex("_id")));

		c.close();

		setResult(DAYS_ACTIVITY_RETURNS_DATE, dayIntent);
		finish();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			// currentDate splits into year, month and day; the month drops by one because
			// DatePickerDialog counts from zero, e.g. "03" becomes 2.
			String[] d = currentDate.split("-");
			// set date picker as current date

			DatePickerDialog datePickerDialog = new DatePickerDialog(this,
					this, Integer.valueOf(d[0]), Integer.valueOf(d[1]) - 1,
					Integer.valueOf(d[2]));
			return datePickerDialog;
		}
		return null;
	}

	private void searchDay(int day, int month, int year) {

		int pos = getItemPositionByDate(c, day, month, year);
		String mnth;
		// month is zero-based; this builds the yyyy-MM-dd text stored in DATE, e.g. month 2 and
		// day 7 give "03" and "07".
		if (month + 1 < 10)
			mnth = "0" + (month + 1);
		else
			mnth = String.valueOf(month + 1);

		String day_o;
		if (day < 10)
			day_o = "0" + day;
		else
			day_o = String.valueOf(day);

		String dt = year + "-" + mnth + "-" + day_o;

		if (pos == -1) // in this case the DATE is not in the list OR it's
						// "visibility" is 0
		{
			ContentValues cv = new ContentValues();

			// A hidden, undeleted row with this date is unhidden instead of being duplicated.
			Cursor hiddenDay = app
					.getDb()
					.rawQuery(
							"select _id from DAYS_LIST where '"
									+ dt
									+ "' = DATE and IS_HIDDEN = 1 and (DELETED == 0 or DELETED is null) ",
							null);
			// if the day is corresponding to the input date, update it
			if (hiddenDay.moveToFirst()) {
				Log.d("SANDWICH", "The day is hidden");
				long itemId = hiddenDay.getLong(0);
				cv.put("IS_HIDDEN", 0);

				DbFuncs.update(app.getDb(), "DAYS_LIST", cv, "_id = "
						+ itemId, null);

			} else {
				Log.d("SANDWICH", "The day is not in the database");
				// A new row gets only its DATE, and its id is then passed to Day.recalcStat.
				cv.put("DATE", dt);
				long dayId = DbFuncs.insert(app.getDb(), "DAYS_LIST", null, cv);
				Day.recalcStat(app, dayId);
			}
			// refresh gives c the unhidden or inserted row, so the position lookup below can find
			// it.
			refresh();

			hiddenDay.close();

			// the day is in the refreshed list now
			pos = getItemPositionByDate(c, day, month, year);
		}

		/*
		 * HEY!! getDaysList()'s Query has sense here. If there'd not be a
		 * "where is hidden..." in it, it would return a position of a row that
		 * is not counted on the screen
		 */
		getListView().setSelection(pos);

	}

	private int getItemPositionByDate(Cursor c, int day, int month, int year) {

		// Uses the same zero-based month and two-digit padding as searchDay, e.g. day 4 gives
		// "04".
		month++;
		String str_month;
		if (month <= 9)
			str_month = "0" + month;
		else
			str_month = String.valueOf(month);

		String str_day;
		if (day <= 9)
			str_day = "0" + day;
		else
			str_day = String.valueOf(day);

		String dt = year + "-" + str_month + "-" + str_day;
		// Linear scan that moves the shared cursor, matches the DATE text exactly and returns -1
		// if no row matches.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			if (c.getString(c.getColumnIndex("DATE")).compareTo(dt) == 0)
				return c.getPosition();
			else
				c.moveToNext();
		}
		return -1;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The picker month is zero-based and is passed on that way.
		searchDay(dayOfMonth, monthOfYear, year);
	}
}
