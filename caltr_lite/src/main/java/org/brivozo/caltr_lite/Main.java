/*
 * The main screen of a food diary. It shows one day's eaten products grouped by meal, with a
 * footer of totals for calories, carbohydrates, protein and fat. Two sliding menus frame it: a
 * menu fragment on the left and a calendar fragment on the right. The field dayId selects the day.
 * onResume decides whether to keep dayId or move to today, then refreshAll rebuilds the list, the
 * footer, the title and the weight menu item. Child screens are opened with request codes, and
 * onActivityResult adjusts dayId or recomputes statistics. It also sets isFromChild so the next
 * onResume keeps the chosen day. List rows have a context menu that removes a row or copies rows
 * to today through SQL.
 */
package org.brivozo.caltr_lite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.merge.MergeAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.brivozo.caltr_lite.adapters.ProductCursorAdapter;
import org.brivozo.caltr_lite.adapters.StatisticAdapter;
import org.brivozo.caltr_lite.database.DbFuncs;
import org.brivozo.caltr_lite.models.Day;
import org.brivozo.caltr_lite.models.EatenProduct;
import org.brivozo.caltr_lite.models.Meal;
import org.brivozo.caltr_lite.util.Etc;
import org.brivozo.caltr_lite.util.Sync;

/**
 * Extends the sliding-menu fragment activity, so toggle(), getSlidingMenu() and
 * setBehindContentView() are available here.
 */
public class Main extends SlidingFragmentActivity
{
    // Activity request codes
    public static final int SHOW_SETTINGS = 2;
    /**
     * A result from the calendar screen with DAYS_ACTIVITY_RETURNS_DATE replaces dayId with the
     * returned DAY_ID extra.
     */
    public static final int GO_TO_DAYS_REQUEST = 10;
    public static final int ADD_ITEM_REQUEST = 12;
    /**
     * A RESULT_CHANGED from the details screen rebuilds the list and recalculates the day's
     * statistics.
     */
    public static final int VIEW_INFO_REQUEST = 47821;
    /**
     * Shared by the template and indicators screens; onActivityResult has no branch for it, but it
     * still sets isFromChild.
     */
    public static final int DEFAULT_REQUEST = 152;

    protected ListFragment mFrag;
    private CalendarFragment mCalendar;
    /**
     * Set by every onActivityResult call and read by onResume, which then keeps the current day
     * instead of returning to today.
     */
    private boolean isFromChild;

    /**
     * Intent action set when AddItemActivity is opened from a meal header's plus button.
     */
    public static final String EAT_ACTION = "EAT_ACTION";

    /**
     * Row id of the displayed day; -1 means none is chosen yet. It is kept across recreation under
     * the key DAY_ID.
     */
    long dayId = -1;
    private ListView mListView;
    CaltrApp app;

    // Menu
    public static final int REMOVE_MENU_ITEM_ID = 1;
    public static final int VIEW_INFO_MENU_ITEM_ID = 2;

    public static final int COPY_TO_CURRENT_MENU_ITEM_ID = 3;
    public static final int COPY_MEAL_TO_CURRENT_MENU_ITEM_ID = 4;
    public static final int COPY_ALL_TO_CURRENT_MENU_ITEM_ID = 5;

    private TextView totalText, statText1, statText2, statText3, statText4,totalEatenWeightText;

    private ListView MealListStat;
    /**
     * Open only while the per-meal statistics list is shown; it is closed in onPause and when
     * statClicked hides the list.
     */
    private Cursor mStatisticCursor;
    /**
     * Makes Etc.calcRate run only once on a birthday. It is cleared on any resume that falls on
     * another day.
     */
    private boolean isBirthDayCalcRateCompleted;
    SharedPreferences prefs;
    private ActionBar aBar;

    MenuItem weightMenu;

    /**
     * Footer mode parsed from the stat_type preference: 0 raw totals, 1 difference from the
     * limits, 2 share of calories, 3 percent of the limits. statClicked may override it
     * temporarily.
     */
    private int statType;
    private String currentTheme;
    public int theme;
    /**
     * Row id of the context-menu target, held in a field so the removal dialog's callback can read
     * it later.
     */
    private long id = -1;

    // Preferences
    public static Float maxCal, maxPrtn, maxFat, maxCarbs;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        // The returned style id is stored before the layout is inflated, so setCustomThemeValues
        // can pick the header color right after.
        theme = Etc.initTheme(this);

    	setContentView(R.layout.ac_main);
        setCustomThemeValues();

        setBehindContentView(R.layout.menuframe);
        // On first creation a new menu fragment is committed. On recreation the fragment manager
        // has already restored it, so it is only looked up, and the selected day comes back from
        // the bundle.
        if (savedInstanceState == null)
        {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            mFrag = new MenuFragment();
            t.replace(R.id.menu_frame, mFrag);
            t.commit();
        }
        else
        {
            mFrag = (ListFragment)this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            dayId = savedInstanceState.getLong("DAY_ID", -1);
        }
        // The calendar fragment is replaced with a fresh instance on every creation, recreation
        // included.
        mCalendar = new CalendarFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame_two, mCalendar).commit();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        aBar = getSupportActionBar();
        aBar.setDisplayHomeAsUpEnabled(true);
        aBar.setDisplayShowHomeEnabled(false);
        // customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        // Left and right menus: menu_frame is the left behind view, and the secondary layout,
        // menu_frame_two, holds the calendar.
        sm.setMode(SlidingMenu.LEFT_RIGHT);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setSecondaryMenu(R.layout.menuframetwo);
        sm.setSecondaryShadowDrawable(R.drawable.shadowright);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);

    	// The application object provides the database used by every query and update in this
    	// class.
    	app = (CaltrApp)getApplicationContext();
        isFromChild = false;

        totalText = (TextView) findViewById(R.id.totalText);
        statText1 = (TextView) findViewById(R.id.statText1);
        statText2 = (TextView) findViewById(R.id.statText2);
        statText3 = (TextView) findViewById(R.id.statText3);
        statText4 = (TextView) findViewById(R.id.statText4);
        totalEatenWeightText=(TextView)findViewById(R.id.m_totalWeight);

        MealListStat = (ListView) findViewById(R.id.am_mealsStatList);

    	mListView = (ListView) findViewById(android.R.id.list);
    	// Long-pressing a row of the eaten list opens the menu built in onCreateContextMenu.
    	registerForContextMenu(mListView);

    	Etc.fillWithDefaultValues(app);

        // Tapping any row of the per-meal statistics list calls statClicked, which hides the list
        // again because it is visible.
        MealListStat.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
            {
                Main.this.statClicked(null);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The restored value survives only if onResume keeps it: with autoswitch on, the next
        // default resume still moves to today.
        outState.putLong("DAY_ID", dayId);
    }

    private void setCustomThemeValues()
    {
        // The light theme gets the footer_light color; any other theme id gets the footer color.
        switch(theme)
        {
            case R.style.lightTheme:
                findViewById(R.id.am_statHeader).setBackgroundColor(getResources().getColor(R.color.footer_light));
                break;
            default:
                findViewById(R.id.am_statHeader).setBackgroundColor(getResources().getColor(R.color.footer));
        }
    }

    @Override
    protected void onStart()
    {
    	super.onStart();

        // The orientation preference is reapplied on each start, so a change made in settings
        // takes effect on return.
        if (prefs.getBoolean("is_only_portrait", false))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.main, menu);
        // Kept so updateWeight can retitle the item later; refreshAll skips that step until the
        // menu has been created.
        weightMenu = menu.findItem(R.id.m_weight);
        updateWeight();
        return true;
    }

    private void updateWeight()
    {
        // Update weight menu item
        String w = "Вес";
        // With no day row the title stays the placeholder. With a weight of 72.5 it becomes
        // Etc.nf.format(72.5), a space and the kg string. A weight of zero or less also keeps the
        // placeholder.
        Cursor c = Day.get(app, dayId);
        if (c != null)
        {
            double weight = c.getDouble(c.getColumnIndex("WEIGHT"));
            if (weight > 0)
            {
                w = Etc.nf.format(weight)+" "+getString(R.string.kg);
            }
            c.close();
        }
        weightMenu.setTitle(w);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home button opens or closes the sliding menu.
                toggle();
                break;
            case R.id.m_weight:
                goToIndicators();
                break;
            case R.id.m_template:
                goToTemplate();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        // Read here for refreshStat, which uses main_text_color only for the dark theme.
        currentTheme = prefs.getString("theme", "holo");

        // After a child screen with a real day selected, the day is kept once, and the flag is
        // cleared so a later plain resume takes the default path.
        if (isFromChild && dayId >= 1)
        {
            isFromChild = false;
        }
        else
        {
            // По умолчанию показываем текущую дату
            Date date = new Date();
            // Today's day row is created if missing, even when it will not be displayed.
            long todayDayId = Day.getOrCreateByDate(app, date);
            
            boolean autoswitch = prefs.getBoolean("autoswitch", true);

            // With autoswitch on (the default), every non-child resume jumps to today; with it
            // off, only a missing selection does.
            if (dayId == -1 || autoswitch)
                dayId = todayDayId;
            

            // On the birthday the rates are recomputed once; on any other day the flag resets,
            // ready for the next birthday.
            if (Etc.isDateOfBirthToday(prefs.getString("birth_date", "")))
            {
                if (!isBirthDayCalcRateCompleted)
                {
                    Etc.calcRate(prefs);
                    isBirthDayCalcRateCompleted = true;
                }
            }
            else
            {
                isBirthDayCalcRateCompleted = false;
            }
        }

        // A single unparsable limit resets all four to zero. For example, calmax "2000" with
        // prtnmax "abc" leaves maxCal at 0, not 2000.
        try
        {
            maxCal = Float.parseFloat(prefs.getString("settings_calmax", "0"));
            maxPrtn = Float.parseFloat(prefs.getString("settings_prtnmax", "0"));
            maxFat = Float.parseFloat(prefs.getString("settings_fatmax", "0"));
            maxCarbs = Float.parseFloat(prefs.getString("settings_carbsmax", "0"));
        }
        catch (NumberFormatException e)
        {
            maxCal = 0f;
            maxPrtn = 0f;
            maxFat = 0f;
            maxCarbs = 0f;
        }

        statType = Integer.parseInt(prefs.getString("stat_type", "0"));
    	// Rebuilds the list, the footer, the title and the weight menu for the day chosen above.
    	refreshAll();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The cursor is closed because the statistics adapter holds it; refreshAll hides the list
        // again on the next resume.
        if (mStatisticCursor != null)
            mStatisticCursor.close();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	// The item ids here are the constants that onContextItemSelected switches on.
    	menu.add(0, REMOVE_MENU_ITEM_ID, 0, R.string.remove);

    	menu.add(0, VIEW_INFO_MENU_ITEM_ID, 0, R.string.details);

        menu.add(0, COPY_TO_CURRENT_MENU_ITEM_ID, 0, "В список за сегодня");
        menu.add(0, COPY_MEAL_TO_CURRENT_MENU_ITEM_ID, 0, "Прием пищи в список за сегодня");
        menu.add(0, COPY_ALL_TO_CURRENT_MENU_ITEM_ID, 0, "Всё в список за сегодня");
    }

    @Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
    {
        // The adapter row id is treated as the EATEN_LIST _id by the remove, details and copy
        // actions below.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
    	id = info.id;
    	
    	boolean result = true;

        switch(menuItem.getItemId())
        {
            case REMOVE_MENU_ITEM_ID:
            {
                // Deletion runs only when the user confirms; the negative button just dismisses
                // the dialog.
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.sure_remove))
                        .setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                removeFromList(id);
                            }
                        })
                        .setNegativeButton(R.string.no_btn, null)
                        .create().show();
                break;
            }

            case VIEW_INFO_MENU_ITEM_ID:
            {
                Intent itemInfoIntent = new Intent(this, ItemInfoActivity.class);
                itemInfoIntent.putExtra("ID", id);
                startActivityForResult(itemInfoIntent, VIEW_INFO_REQUEST);
                break;
            }

            case COPY_TO_CURRENT_MENU_ITEM_ID:
            {
                // Copies only the long-pressed row.
                copyToToday("_id = "+id);
                break;
            }

            case COPY_MEAL_TO_CURRENT_MENU_ITEM_ID:
            {
                // Copies every row of the same meal and day as the long-pressed row, that row
                // included.
                copyToToday(where_eatenlist_same_meal(id));
                break;
            }

            case COPY_ALL_TO_CURRENT_MENU_ITEM_ID:
            {
                // Copies every row of the day the long-pressed row belongs to.
                copyToToday(where_eatenlist_same_date(id));
                break;
            }

            default:
                result = false;
        }
        return result;
    }

    private void copyToToday(String where)
    {
        Date today = new Date();
        // This local shadows the field; the comparison at the end tells whether today is the
        // displayed day.
        long dayId = Day.getOrCreateByDate(app, today);

        // Grouping is turned off so the seconds value goes into the SQL as plain digits. For
        // example, 1234567 ms gives 1234 through integer division and is written as 1234.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        String timestamp = nf.format(Math.floor(System.currentTimeMillis()/1000));

        // INSERT ... SELECT duplicates each matched row. DAY_ID becomes today's id and
        // MODIFIED_DATE the current seconds; the remaining columns, including EATEN_TIME and
        // DELETED, are copied unchanged.
        app.getDb().execSQL("INSERT INTO EATEN_LIST"
                + " (NAME, "
                + "NAME_LOW, "
                + "MANUFACTURER, "
                + "MANUFACTURER_LOW, "
                + "DAY_ID, "
                + "EATEN_TIME,"
                + "CALLORIES, "
                + "PROTEIN, "
                + "FAT,"
                + "CARBOHYDRATES,"
                + "QUANTITY,"
                + "MEALFK, "
                + "DELETED, "
                + "MODIFIED_DATE) select "
                + "NAME, "
                + "NAME_LOW, "
                + "MANUFACTURER, "
                + "MANUFACTURER_LOW, "
                + dayId + ", "
                + "EATEN_TIME,"
                + "CALLORIES, "
                + "PROTEIN, "
                + "FAT,"
                + "CARBOHYDRATES,"
                + "QUANTITY,"
                + "MEALFK, "
                + "DELETED, "
                + timestamp + " from "
                + "EATEN_LIST where " + where);

        // Today's statistics are recomputed and the calendar redrawn; the list is rebuilt only
        // when today is the day on screen.
        Day.recalcStat(app, Day.getOrCreateByDate(app, today));
        mCalendar.refresh();

        Toast.makeText(this, "Копирование произведено успешно", Toast.LENGTH_SHORT).show();

        if (dayId == this.dayId)
        {
            refreshAll();
        }
    }

    public static String where_eatenlist_same_meal(long id)
    {
        // Both subselects read the given row, so the condition selects rows that share its meal
        // and its day.
        return "MEALFK = (select MEALFK from EATEN_LIST where _id = "+id+") and " + where_eatenlist_same_date(id);
    }

    public static String where_eatenlist_same_date(long id)
    {
        return "DAY_ID = (select DAY_ID from EATEN_LIST where _id = "+id+")";
    }

	private void removeFromList(long id)
    {
        // The list is rebuilt and the day's statistics recalculated before the footer is redrawn
        // from them.
        DbFuncs.delete(app.getDb(), "EATEN_LIST", "_id="+id, null);
        initAdapter();
        Day.recalcStat(app, dayId);
        refreshStat();
    }

	/**
	 * For each meal returned by Meal.query, a header view is added and then an adapter over that
	 * meal's products for dayId. MergeAdapter joins them, so each header is followed by its
	 * products.
	 */
	public void initAdapter()
    {
        boolean showTime = prefs.getBoolean("show_time", false);
        boolean showWeight = prefs.getBoolean("show_weight", false);
        boolean showManufacturer = prefs.getBoolean("show_manufacturer", false);
        boolean bigMeals = prefs.getBoolean("big_meals", false);

        MergeAdapter mAdapter = new MergeAdapter();
        Cursor mealsCursor = Meal.query(app);
        if (mealsCursor.moveToFirst())
        {
            do
            {
                String text = mealsCursor.getString(mealsCursor.getColumnIndex("NAME"));
                LayoutInflater vi = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = vi.inflate(R.layout.adp_meal, null);
                // A null meal name leaves the layout's default header text and normal plus size.
                if (text != null)
                {
                    ((TextView) v.findViewById(android.R.id.text1)).setText(text);
                    // The big_meals preference enlarges the plus sign to 30sp.
                    if (bigMeals)
                    {
                        ((TextView) v.findViewById(R.id.am_plus)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                    }
                }
                mAdapter.addView(v);

                // meal header's "plus" opens adding a product to this meal
                final long mealId = mealsCursor.getLong(mealsCursor.getColumnIndex("_id"));
                View plusView = v.findViewById(R.id.am_plus);
                // The meal id is stored as a tag, and the click listener reads it back from the
                // clicked view.
                plusView.setTag(R.string.tag_id, mealId);
                plusView.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        goToEatProduct((Long)v.getTag(R.string.tag_id));
                    }
                });
                // Each product cursor is handed to its adapter and is not closed in this method.
                Cursor eatenProducts = EatenProduct.getProductsByMealId(app, dayId, mealId);
                ProductCursorAdapter eAdapter = new ProductCursorAdapter(this, eatenProducts, 0, showTime, showWeight, showManufacturer);
                mAdapter.addAdapter(eAdapter);
            } while (mealsCursor.moveToNext());
        }
        // The meal cursor can be closed here because all header views were built inside the loop.
        mealsCursor.close();

        mListView.setAdapter(mAdapter);
    }

    public void goToCalendar()
    {
    	Intent toDaysIntent = new Intent(this, CalendarActivity.class);
    	// The calendar screen may return a date, which onActivityResult turns into a new dayId.
    	startActivityForResult(toDaysIntent, GO_TO_DAYS_REQUEST);
    }

    public void goToTemplate()
    {
        Intent templateIntent = new Intent(this, TemplateActivity.class);
        // The selected day is passed so the template screen works on that day.
        templateIntent.putExtra("DAY_ID", dayId);
        startActivityForResult(templateIntent, DEFAULT_REQUEST);
    }

    public void goToIndicators()
    {
        Intent addWeightIntent = new Intent(this, IndicatorsActivity.class);
        // The indicators screen, opened from the weight menu item, receives the selected day.
        addWeightIntent.putExtra("DAY_ID", dayId);
        startActivityForResult(addWeightIntent, DEFAULT_REQUEST);
    }

    public void goToTools()
    {
    	Intent toolsIntent = new Intent(this, ToolsActivity.class);
    	// Started without a request code, so its return reaches onActivityResult only through
    	// other codes.
    	startActivity(toolsIntent);
    }

    public void goToSettings()
    {
    	Intent settingsIntent = new Intent(this, SettingsActivity.class);
    	settingsIntent.putExtra("DAY_ID", dayId);
    	// Settings may return RESULT_SYNC to start a sync or RESTORE_RESULT to reset dayId.
    	startActivityForResult(settingsIntent, SHOW_SETTINGS);
    }

    public void goToEatProduct(long mealId)
    {
        Intent myIntent = new Intent();
        myIntent.setClass(this, AddItemActivity.class);
        myIntent.putExtra("DAY_ID", dayId);
        myIntent.putExtra("MEAL_ID", mealId);
        // The day, the meal and EAT_ACTION tell AddItemActivity where to add; on return the day's
        // statistics are recalculated.
        myIntent.setAction(EAT_ACTION);
        startActivityForResult(myIntent, ADD_ITEM_REQUEST);
    }
    
    public void refreshStat()
    {
        mCalendar.refresh();

        // Reads the day's totals; the footer is left unchanged when the cursor has no row.
        Cursor tot = Day.getTotal(app, dayId);
    	if (tot.moveToFirst())
    	{
            String gramPercent;

            // Modes 2 and 3 label the nutrients in percent; the others use grams.
            if (statType == 2 || statType == 3)
                gramPercent = "%";
            else
                gramPercent = getString(R.string.gram);

            String string = getResources().getString(R.string.cal);

            float calStat = tot.getFloat(tot.getColumnIndex("CALLORIES"));
            float prtnStat = tot.getFloat(tot.getColumnIndex("PROTEIN"));
            float fatStat = tot.getFloat(tot.getColumnIndex("FAT"));
            float carbsStat = tot.getFloat(tot.getColumnIndex("CARBOHYDRATES"));
            float weightStat = tot.getFloat(tot.getColumnIndex("QUANTITY"));

            float prtnRatePercent = 0, fatRatePercent = 0, carboRatePercent = 0;

            if (statType == 1)
            {
                // Difference from the limit: 1800 eaten with maxCal 2000 gives -200. A positive
                // value means the limit is exceeded and is shown in the violation color.
                calStat = -(maxCal - calStat);
                prtnStat = -(maxPrtn - prtnStat);
                fatStat = -(maxFat - fatStat);
                carbsStat = -(maxCarbs - carbsStat);
            }
            else if (statType == 2)
            {
                // Share of calories: the grams are multiplied by kcal per gram, divided by the
                // total calories and multiplied by 100. The calories value itself stays raw, and
                // the nutrients read 0 when nothing was eaten.
                prtnStat = calStat == 0 ? 0 : prtnStat * Etc.PROTEIN_CAL / calStat * 100;  // белки - 4.1 кал
                fatStat = calStat == 0 ? 0 : fatStat * Etc.FAT_CAL / calStat * 100;  // жиры - 9.3 кал
                carbsStat = calStat == 0 ? 0 : carbsStat * Etc.CARBO_CAL / calStat * 100;  // углеводы - 4.1 кал
                // The target percentages may use a decimal comma, so it is turned into a dot
                // before parsing.
                prtnRatePercent = Float.parseFloat(prefs.getString("protein_percent", "0").replace(",", "."));
                fatRatePercent = Float.parseFloat(prefs.getString("fat_percent", "0").replace(",", "."));
                carboRatePercent = Float.parseFloat(prefs.getString("carbo_percent", "0").replace(",", "."));
            }
            else if (statType == 3)
            {
                // Percent of the limit: 1500 of 2000 gives 75. A limit of zero reads as 100, which
                // is not shown as a violation.
                calStat = maxCal == 0 ? 100 : calStat / maxCal * 100;
                prtnStat = maxPrtn == 0 ? 100 : prtnStat / maxPrtn * 100;
                fatStat = maxFat == 0 ? 100 : fatStat / maxFat * 100;
                carbsStat = maxCarbs == 0 ? 100 : carbsStat / maxCarbs * 100;
            }

            int norm_color = R.color.main_text_color_dark;
            if ("dark".equals(currentTheme))
                norm_color = R.color.main_text_color;

            if (statType == 1 && calStat > 0 || statType == 3 && calStat > 100)
                statText1.setTextColor(getResources().getColor(R.color.daily_rate_violation));
            else
                statText1.setTextColor(getResources().getColor(norm_color));
            // The calorie unit becomes % only in mode 3; in mode 2 calories remain absolute.
            statText1.setText(getResources().getString(R.string.calories) + " " + Etc.nf.format(calStat) + " " + (statType == 3 ? "%" : string));

            // The violation color applies when over the limit in modes 1 and 3, or above the
            // target share in mode 2; mode 0 never marks a row.
            if (statType == 1 && carbsStat > 0 || statType == 2 && carbsStat > carboRatePercent || statType == 3 && carbsStat > 100)
                statText2.setTextColor(getResources().getColor(R.color.daily_rate_violation));
            else
                statText2.setTextColor(getResources().getColor(norm_color));
            statText2.setText(getResources().getString(R.string.carbos) + " " + Etc.nf.format(carbsStat) + " " + gramPercent);

            if (statType == 1 && prtnStat > 0 || statType == 2 && prtnStat > prtnRatePercent || statType == 3 && prtnStat > 100)
                statText3.setTextColor(getResources().getColor(R.color.daily_rate_violation));
            else
                statText3.setTextColor(getResources().getColor(norm_color));
    	    statText3.setText(getResources().getString(R.string.protein) + " " + Etc.nf.format(prtnStat) + " " + gramPercent);

            if (statType == 1 && fatStat > 0 || statType == 2 && fatStat > fatRatePercent || statType == 3 && fatStat > 100)
                statText4.setTextColor(getResources().getColor(R.color.daily_rate_violation));
            else
                statText4.setTextColor(getResources().getColor(norm_color));
    	    statText4.setText(getResources().getString(R.string.fat) + " " + Etc.nf.format(fatStat) + " " + gramPercent);

            // Общий вес съеденного:
    	    totalText.setText(getResources().getString(R.string.statistic_total));
    	    // The QUANTITY total is multiplied by 100 and shown with the gram unit, so 3.5
    	    // displays as 350.
    	    totalEatenWeightText.setText(getString(R.string.eaten_weight) + " "
                    + Etc.nf.format(100 * weightStat) + " " + getString(R.string.gram));
    	    tot.close();
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GO_TO_DAYS_REQUEST && resultCode == CalendarActivity.DAYS_ACTIVITY_RETURNS_DATE)
        {
            // A missing extra gives -1; onResume then ignores the child flag and moves to today.
            this.dayId = data.getLongExtra("DAY_ID", -1);
        }
        else if (requestCode == VIEW_INFO_REQUEST && resultCode == ItemInfoActivity.RESULT_CHANGED)
        {
            initAdapter();
            Day.recalcStat(app, dayId);
        }
        else if (requestCode == SHOW_SETTINGS && resultCode == SettingsActivity.RESULT_SYNC)
        {
            syncClicked();
        }
        else if (requestCode == SHOW_SETTINGS && resultCode == SettingsActivity.RESTORE_RESULT)
        {
            // Clearing the day makes the next onResume select today after a restore.
            dayId = -1;
        }
        else if (requestCode == ADD_ITEM_REQUEST)
        {
            // Returning from the add screen with any result recomputes the day's statistics before
            // onResume redraws them.
            Day.recalcStat(app, dayId);
        }
        
        // Set for every result, including unhandled ones, so the next onResume keeps the current
        // day when it is a real row.
        isFromChild = true;
    }

    @Override
    public void onBackPressed()
    {
        // Back sends the task to the background instead of finishing, so the activity and its
        // selected day stay alive.
        moveTaskToBack(true);
    }

    /**
     * Toggles the per-meal statistics list. While it is shown, statType is forced to 0 so the
     * footer lists raw totals next to it. Hiding the list restores the preference.
     */
    public void statClicked(View view)
    {
        if (MealListStat.getVisibility() == View.VISIBLE)
        {
            MealListStat.setVisibility(View.GONE);

            // восстанавливаем тип отображения
            statType = Integer.parseInt(prefs.getString("stat_type", "0"));

            mStatisticCursor.close();
        }
        else
        {
            // BY_PERCENT is passed to the adapter when the footer was in share-of-calories mode.
            mStatisticCursor = Meal.getStatByMealsOfDay(app, dayId);
            if (mStatisticCursor.moveToFirst())
            {
                MealListStat.setVisibility(View.VISIBLE);

                int adapterFlag = StatisticAdapter.NORMAL;
                if (statType == 2)
                    adapterFlag = StatisticAdapter.BY_PERCENT;

                StatisticAdapter mStatisticAdapter = new StatisticAdapter(this,
                        R.layout.adp_statistic,
                        mStatisticCursor,
                        new String[]{"NAME", "CALLORIES", "CARBOHYDRATES", "PROTEIN", "FAT", "QUANTITY"},
                        new int[]{R.id.as_header, R.id.as_text1, R.id.as_text2, R.id.as_text3, R.id.as_text4, R.id.as_weight},
                        adapterFlag);
                MealListStat.setAdapter(mStatisticAdapter);

                statType = 0;
            }
            else
            {
                // With no per-meal rows, each tap flips the footer between raw totals and the
                // preferred mode. For example, with preference 3 the taps give 0, then 3, then 0.
                statType = statType != 0 ? 0 : Integer.parseInt(prefs.getString("stat_type", "0"));
            }
        }
        refreshStat();
    }

    public void refreshAll()
    {
    	initAdapter();
    	refreshStat();
        // The statistics list is hidden on each full refresh; its cursor stays with the adapter
        // until statClicked or onPause closes it.
        MealListStat.setVisibility(View.GONE);

    	// When the day has no date, dayId falls back to today's row and the title shows today.
    	Date date = Day.getDate(app, dayId);
    	if (date == null)
    	{
            date = new Date();
    		dayId = Day.getOrCreateByDate(app, date);
    	}

        // The day, the full month name and the year are formatted in the default locale.
        SimpleDateFormat humanReadableDateFormat = new SimpleDateFormat("dd MMMM yyyy");
        aBar.setTitle(humanReadableDateFormat.format(date));

        // The weight item exists only after onCreateOptionsMenu, so the first refresh may skip it.
        if (weightMenu != null)
            updateWeight();
    }

    public void syncClicked()
    {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Without Wi-Fi the user is asked first. Continue syncs anyway; the other button opens
        // Wi-Fi settings without syncing.
        if (!mWifi.isConnected())
        {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.large_amount_of_data_msg)
                    .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sync();
                        }
                    })
                    .setNegativeButton(R.string.turn_on_wifi_button, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                        }
                    })
                    .create().show();
        }
        else
        {
            sync();
        }
    }

    private void sync()
    {
        // A new Sync is built for each request and executed with the usual sync type.
        Sync s = new Sync(this, "SYNC_TYPE_USUAL");
        s.execute();
    }
    
}
