/*
 * Shows the Main activity's side menu as a list of five string-resource titles and sends a tap on
 * a row to the matching Main screen, to ChartActivity or to the sync flow. ITEMS supplies both the
 * row titles built in onActivityCreated and the dispatch in onListItemClick, so a row's position
 * indexes the same entry in both.
 */
package org.brivozo.caltr;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.brivozo.caltr.dialogs.ChooseSyncTypeDialog;

/**
 * Main's left menu. A click opens the chosen screen and toggles the menu.
 */
public class MenuFragment extends ListFragment {

	/**
	 * Order here is the on-screen row order; a new entry also needs a matching case in
	 * onListItemClick, or tapping it only closes the menu.
	 */
	private static final int[] ITEMS = { R.string.calendar, R.string.ca_header, R.string.tools,
			R.string.sync_preference_screen, R.string.settings_title };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fr_menu, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String[] titles = new String[ITEMS.length];
		for (int i = 0; i < ITEMS.length; i++)
			titles[i] = getString(ITEMS[i]);
		setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.row, R.id.row_title, titles));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Main main = (Main) getActivity();
		switch (ITEMS[position]) {
		case R.string.calendar:
			main.goToCalendar();
			break;
		case R.string.ca_header:
			startActivity(new Intent(main, ChartActivity.class));
			break;
		case R.string.tools:
			main.goToTools();
			break;
		// FIRST_SYNC defaults to true, so a missing preference also counts as the first sync.
		case R.string.sync_preference_screen:
			// the first sync asks which copy to keep
			if (PreferenceManager.getDefaultSharedPreferences(main).getBoolean("FIRST_SYNC", true))
				new ChooseSyncTypeDialog().show(main.getSupportFragmentManager(), "sync");
			else
				main.syncClicked();
			break;
		case R.string.settings_title:
			main.goToSettings();
			break;
		}
		// Runs after every choice, including the ChartActivity launch, so the menu closes whatever
		// was picked.
		main.toggle();
	}
}
