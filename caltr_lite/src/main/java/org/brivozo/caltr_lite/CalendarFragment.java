/*
 * Shows the visible, undeleted days of DAYS_LIST, newest first, as a list inside the Main
 * activity, reading the database through Main's app field. mActivity is set in onActivityCreated,
 * which runs before onResume triggers the first refresh. Tapping a row stores its row id in Main's
 * dayId, asks Main to refresh its views and toggles the menu. The adapter receives that dayId, so
 * the list can mark the selected day.
 */
package org.brivozo.caltr_lite;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.brivozo.caltr_lite.adapters.DaysItemsAdapter;

public class CalendarFragment extends ListFragment {

	private Cursor c;
	private Main mActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fr_menu, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mActivity = (Main)getActivity();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		mActivity.dayId = id;
		mActivity.refreshAll();
		mActivity.toggle();
	}

	// needed to call for refresh from DB
	void refresh() {
		if (c != null)
			c.close();

		c = getDaysList();

		DaysItemsAdapter ca = new DaysItemsAdapter(mActivity,
				android.R.layout.simple_list_item_2, c, new String[] { "DATE",
						"CALLORIES" }, new int[] { android.R.id.text1,
						android.R.id.text2 }, mActivity.dayId);

		setListAdapter(ca);

	}

	private Cursor getDaysList() {

		Cursor cursor = mActivity.app
				.getDb()
				.rawQuery(
						"select * from DAYS_LIST where (IS_HIDDEN = 0 or IS_HIDDEN is null) and (DELETED == 0 or DELETED is null)  order by DATE desc",
						null);
		return cursor;
	}
}
