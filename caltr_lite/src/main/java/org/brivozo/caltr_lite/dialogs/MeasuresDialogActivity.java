/*
 * Lets the user tick several measures from the database and returns the ticked ones to the caller.
 * Rows are preselected from an "IDS" extra. OK returns the names as a "|"-separated STRING
 * together with their ids as an IDS list. The measures cursor backs the adapter for the whole life
 * of the activity and is closed in onDestroy.
 */
package org.brivozo.caltr_lite.dialogs;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;

import org.brivozo.caltr_lite.CaltrApp;
import org.brivozo.caltr_lite.R;
import org.brivozo.caltr_lite.models.Measure;

public class MeasuresDialogActivity extends ListActivity {
	/**
	 * This cursor belongs to the activity, and the list adapter reads from it until onDestroy
	 * closes it.
	 */
	private Cursor measures;
	private CaltrApp app;
	private ListView list;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_choose_measures_multiple);
		app = (CaltrApp) getApplicationContext();

		measures = Measure.getAll(app.getDb());

		// Each row shows the NAME column. Its item id comes from the cursor, which is what
		// getCheckedItemIds and getItemIdAtPosition return.
		final SimpleCursorAdapter ca = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, measures, new String[] { "NAME" },
				new int[] { android.R.id.text1 });
		list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(ca);
		final ArrayList<Integer> ids = getIntent().getIntegerArrayListExtra("IDS");
		// The rows whose measure id is in IDS are pre-checked.
		if (ids != null) for (int i = 0; i < list.getCount(); i++)
			list.setItemChecked(i, ids.contains((int) list.getItemIdAtPosition(i)));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		measures.close();
	}

	public void okBtnClicked(final View v) {
		// The result follows the order of these ids, not the order in which the user ticked them.
		final long[] itemsIds = list.getCheckedItemIds();
		String measuresString = "";
		final ArrayList<Integer> idsList = new ArrayList<Integer>();
		for (final long i : itemsIds) {
			// Each name is fetched again by id rather than read from the adapter's cursor.
			final Measure m = Measure.get(app.getDb(), i);
			// Every name is followed by a separator, so measures "cup" and "spoon" give
			// "cup|spoon|", and ticking nothing gives an empty string.
			measuresString += m.name + "|";
			// Ids are narrowed to int to fit the Integer list that is sent back.
			idsList.add((int) i);
		}
		final Intent measuresIntent = new Intent();
		measuresIntent.putExtra("STRING", measuresString);
		measuresIntent.putExtra("IDS", idsList);
		setResult(Activity.RESULT_OK, measuresIntent);
		finish();
	}

	public void cancelBtnClicked(final View v) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final boolean isOnlyPortrait = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_only_portrait", false);
		// Nothing is changed when the preference is off, so the current orientation stays.
		if (isOnlyPortrait) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
