/*
 * Hosts two action-bar tabs, a daily-rate calculator (CalcDailyRateFragment) and an export page
 * (ExportFragment), which share the container R.id.tools_fragment_place. Each tab's string tag is
 * also its fragment tag. onTabSelected finds that fragment or adds a new one, onTabUnselected
 * detaches it, and the field fragment is set to the fragment of the tab last selected. The public
 * click methods take clicks from the layouts and cast fragment to the page they belong to, so each
 * must only fire while its own tab is shown. The selected tab index is saved and restored across
 * recreation, and onStart applies the portrait-lock preference.
 */
package org.brivozo.caltr;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import org.brivozo.caltr.util.Etc;

public class ToolsActivity extends SherlockFragmentActivity implements ActionBar.TabListener {

	public static final int OPEN_INFO_MENU = 512;
	
	static final int DATE_DIALOG_ID = 39547823;

	private FragmentManager fManager;
	/**
	 * Fragment of the currently selected tab, reassigned in onTabSelected; the click forwarders
	 * depend on it.
	 */
	private Fragment fragment;
	
	private ActionBar aBar;

	private ActionBar.Tab exportTab;
	private ActionBar.Tab calcRateTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Etc.initTheme(this);

		setContentView(R.layout.ac_tools);

		fManager = getSupportFragmentManager();

		aBar = getSupportActionBar();
		aBar.setTitle(R.string.tools);
		aBar.setDisplayHomeAsUpEnabled(true);
		aBar.setHomeButtonEnabled(true);
		aBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		calcRateTab = aBar.newTab();
		calcRateTab.setTabListener(this);
		calcRateTab.setText("Расчет нормы");
		// Used as the fragment tag in onTabSelected and onTabUnselected.
		calcRateTab.setTag("CALC_DAILY_RATE_FRAGMENT");

		exportTab = aBar.newTab();
		exportTab.setTabListener(this);
		exportTab.setText(R.string.export);
		exportTab.setTag("EXPORT_FRAGMENT");

		aBar.addTab(calcRateTab);
		aBar.addTab(exportTab);
		// After recreation the tab shown before is selected again, which detaches the other tab's
		// restored fragment.
		if (savedInstanceState != null)
			aBar.setSelectedNavigationItem(savedInstanceState.getInt("TAB"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to select the same tab after recreation.
		outState.putInt("TAB", aBar.getSelectedNavigationIndex());
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Read on every start, so a change in settings applies when the user returns here.
		boolean isOnlyPortrait = prefs.getBoolean("is_only_portrait", false);
		if (isOnlyPortrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	public void birthDateClicked(View v) {
		((CalcDailyRateFragment) fragment).birthDateClicked(v);
	}

	public void exportDateFromClicked(View v) {
		((ExportFragment) fragment).dateFromClicked();
	}

	public void exportDateToClicked(View v) {
		((ExportFragment) fragment).dateToClicked();
	}

	public void exportOneDayClicked(View v) {
		((ExportFragment) fragment).oneDayClicked();
	}

	public void exportThreeDaysClicked(View v) {
		((ExportFragment) fragment).threeDaysClicked();
	}

	public void exportWeekClicked(View v) {
		((ExportFragment) fragment).weekClicked();
	}

	public void exportMonthClicked(View v) {
		((ExportFragment) fragment).monthClicked();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		String tag = tab.getTag().toString();

		// Finds a fragment kept by the manager, either detached earlier or restored after
		// recreation, before making a new one.
		fragment = fManager.findFragmentByTag(tag);

		if (fragment == null) {
			if (tag.equals("EXPORT_FRAGMENT"))
				fragment = new ExportFragment();
			else if (tag.equals("CALC_DAILY_RATE_FRAGMENT"))
				fragment = new CalcDailyRateFragment();
			
			ft.add(R.id.tools_fragment_place, fragment, tag);
		} else {
			// Reattaching keeps the fragment instance and its state instead of creating it again.
			ft.attach(fragment);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Detach rather than remove, so the fragment stays findable by tag when its tab is
		// selected again.
		ft.detach(fManager.findFragmentByTag(tab.getTag().toString()));
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
