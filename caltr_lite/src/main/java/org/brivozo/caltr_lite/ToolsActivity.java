/*
 * Hosts two action bar tabs, a daily rate calculator and an export screen, each shown by a
 * fragment placed in tools_fragment_place under the tab's tag. Selecting a tab reattaches the
 * fragment found by that tag or creates and adds one; unselecting detaches it, so it stays in the
 * fragment manager between switches. The fragment field follows the selected tab, and the public
 * click methods forward to it after casting it to the fragment type of their tab. The selected tab
 * index is saved and restored across recreation, and the portrait-lock preference is applied on
 * each start.
 */
package org.brivozo.caltr_lite;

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

import org.brivozo.caltr_lite.util.Etc;

public class ToolsActivity extends SherlockFragmentActivity implements ActionBar.TabListener {

    static final int DATE_DIALOG_ID = 39547823;

    public static final int OPEN_INFO_MENU = 512;
    private ActionBar aBar;
    private ActionBar.Tab calcRateTab;
    private ActionBar.Tab exportTab;
    private FragmentManager fManager;
    /**
     * Fragment of the selected tab, set in onTabSelected.
     */
    private Fragment fragment;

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
        // The tag names the fragment in the manager and decides which class onTabSelected creates.
        calcRateTab.setTag("CALC_DAILY_RATE_FRAGMENT");

        exportTab = aBar.newTab();
        exportTab.setTabListener(this);
        exportTab.setText(R.string.export);
        exportTab.setTag("EXPORT_FRAGMENT");

        // Adding the first tab selects it, which calls onTabSelected and shows its fragment.
        aBar.addTab(calcRateTab);
        aBar.addTab(exportTab);
        // After recreation the tab shown before is selected again, which detaches the other tab's
        // restored fragment.
        if (savedInstanceState != null) {
            aBar.setSelectedNavigationItem(savedInstanceState.getInt("TAB"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so onCreate can reselect the same tab after recreation.
        outState.putInt("TAB", aBar.getSelectedNavigationIndex());
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read on every start, so a changed setting applies when the user comes back.
        if (prefs.getBoolean("is_only_portrait", false)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.setResult(RESULT_CANCELED);
                this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Valid only while the rate tab is selected, when fragment holds a CalcDailyRateFragment.
     */
    public void birthDateClicked(View button) {
        ((CalcDailyRateFragment) fragment).birthDateClicked(button);
    }

    /**
     * This and the export handlers below expect the export tab to be selected, when fragment holds
     * the ExportFragment.
     */
    public void exportDateFromClicked(View button) {
        ((ExportFragment) fragment).dateFromClicked();
    }

    public void exportDateToClicked(View button) {
        ((ExportFragment) fragment).dateToClicked();
    }

    public void exportOneDayClicked(View button) {
        ((ExportFragment) fragment).oneDayClicked();
    }

    public void exportThreeDaysClicked(View button) {
        ((ExportFragment) fragment).threeDaysClicked();
    }

    public void exportWeekClicked(View button) {
        ((ExportFragment) fragment).weekClicked();
    }

    public void exportMonthClicked(View button) {
        ((ExportFragment) fragment).monthClicked();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        String tag = tab.getTag().toString();
        fragment = fManager.findFragmentByTag(tag);
        // The first time a tab is chosen no fragment has its tag; later the detached one is found
        // and attached again.
        if (fragment == null) {
            if (tag.equals("EXPORT_FRAGMENT")) {
                fragment = new ExportFragment();
            } else if (tag.equals("CALC_DAILY_RATE_FRAGMENT")) {
                fragment = new CalcDailyRateFragment();
            }
            // Added under the tab tag so the next findFragmentByTag finds it.
            ft.add(R.id.tools_fragment_place, fragment, tag);
        } else {
            ft.attach(fragment);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Detaching removes the fragment's view but keeps it in the manager, so onTabSelected can
        // reattach it.
        ft.detach(fManager.findFragmentByTag(tab.getTag().toString()));
    }

}
