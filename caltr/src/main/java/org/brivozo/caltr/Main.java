/*
 * Runs the main diary screen. It picks a day id, lists that day's eaten products under each meal,
 * and shows calorie, carbohydrate, protein and fat totals in one of four display modes. onResume
 * chooses the day and reloads the daily limits from preferences, then refreshAll rebuilds the
 * list, the totals and the title. Activities started for a result set isFromChild, so the next
 * onResume keeps the chosen day instead of returning to today. The dayId field is read by nearly
 * every method and is saved across recreation. Context-menu actions delete or copy EATEN_LIST rows
 * using SQL built from row ids, then recount the day's statistics.
 */
package org.brivozo.caltr;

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
import android.provider.Settings;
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

import org.brivozo.caltr.adapters.ProductCursorAdapter;
import org.brivozo.caltr.adapters.StatisticAdapter;
import org.brivozo.caltr.database.DbFuncs;
import org.brivozo.caltr.models.Day;
import org.brivozo.caltr.models.EatenProduct;
import org.brivozo.caltr.models.Meal;
import org.brivozo.caltr.util.Etc;
import org.brivozo.caltr.util.Sync;

/**
 * Sliding activity with the MenuFragment list in the left pane and a CalendarFragment in the right
 * pane, both opened from the same content view.
 */
public class Main extends SlidingFragmentActivity {

	CaltrApp app;

	private ListView mListView;
	/**
	 * Display mode: 0 is plain totals, 1 is the shortfall against the limits, 2 is each nutrient's
	 * share of the eaten calories in percent, and 3 is percent of each limit. statClicked can
	 * switch it to 0 while the per-meal table is shown and later restore it from preferences.
	 */
	private int statType;
	private TextView totalText, statText1, statText2, statText3, statText4,
			totalEatenWeightText;

	/**
	 * Per-meal statistics table. refreshAll always hides it, and statClicked shows or hides it.
	 */
	private ListView MealListStat;
	
	/**
	 * Makes Etc.calcRate run once per birthday while this activity lives. Any non-birthday resume
	 * clears it, so the next birthday triggers the calculation again.
	 */
	private boolean isBirthDayCalcRateCompleted;
	
	/**
	 * Cursor behind the per-meal statistics adapter. It stays open while the table is visible and
	 * is closed in onPause or when the table is hidden.
	 */
	private Cursor mStatisticCursor;
	private String currentTheme;
	
	SharedPreferences prefs;
	private ActionBar aBar;
	MenuItem weightMenu;

	private CalendarFragment mCalendar;
	
	protected ListFragment mFrag;
	

	/**
	 * Request codes and context-menu ids belong to separate namespaces, so SHOW_SETTINGS and
	 * VIEW_INFO_MENU_ITEM_ID can both be 2 without clashing.
	 */
	public static final int VIEW_INFO_REQUEST = 47821;
	public static final int REMOVE_MENU_ITEM_ID = 1;
	public static final int VIEW_INFO_MENU_ITEM_ID = 2;
	public static final int SHOW_SETTINGS = 2;
	public static final int ADD_ITEM_REQUEST = 12;
	public static final int GO_TO_DAYS_REQUEST = 10;
	public static final int DEFAULT_REQUEST = 152;
	public static final int COPY_TO_CURRENT_MENU_ITEM_ID = 3;
	public static final int COPY_MEAL_TO_CURRENT_MENU_ITEM_ID = 4;
	public static final int COPY_ALL_TO_CURRENT_MENU_ITEM_ID = 5;

	/**
	 * Action set on the AddItemActivity intent in goToEatProduct.
	 */
	public static final String EAT_ACTION = "EAT_ACTION";
	
	/**
	 * Style resource id returned by Etc.initTheme. setCustomThemeValues compares it against
	 * R.style.lightTheme.
	 */
	public int theme;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// идёт раньше setContentView, так как меняет тему
		theme = Etc.initTheme(this);
		setContentView(R.layout.ac_main);
		setCustomThemeValues();
		
		// left menu
		setBehindContentView(R.layout.menuframe);
		// The menu fragment is built only on first creation. On recreation the fragment manager
		// has already restored it, and the saved day id is read back.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			mFrag = new MenuFragment();
			t.replace(R.id.menu_frame, mFrag);
			t.commit();
		} else {
			mFrag = (ListFragment) this.getSupportFragmentManager()
					.findFragmentById(R.id.menu_frame);
			
			// -1 means "no day chosen yet". onResume replaces it with today's id.
			dayId = savedInstanceState.getLong("DAY_ID", -1);
		}
		
		// right menu
		mCalendar = new CalendarFragment();
		// A new calendar fragment replaces the right pane on every creation, including recreation
		// after rotation.
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame_two, mCalendar)
			.commit();
		
		// get prefs
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// get actionbar
		aBar = getSupportActionBar();
		aBar.setDisplayHomeAsUpEnabled(true);
		aBar.setDisplayShowHomeEnabled(false);
		
		// config slidingmenu
		SlidingMenu sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT_RIGHT);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setSecondaryMenu(R.layout.menuframetwo);
		sm.setSecondaryShadowDrawable(R.drawable.shadowright);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		
		app = ((CaltrApp) getApplicationContext());
		
		// Starts false so the first onResume always works out the current day.
		isFromChild = false;
		
		totalText = (TextView) findViewById(R.id.totalText);
		statText1 = (TextView) findViewById(R.id.statText1);
		statText2 = (TextView) findViewById(R.id.statText2);
		statText3 = (TextView) findViewById(R.id.statText3);
		statText4 = (TextView) findViewById(R.id.statText4);
		totalEatenWeightText = (TextView) findViewById(R.id.m_totalWeight);
		MealListStat = (ListView) findViewById(R.id.am_mealsStatList);
		
		mListView = (ListView) findViewById(android.R.id.list);		
		// Long-pressing a list row opens the menu built in onCreateContextMenu.
		registerForContextMenu(mListView);

		// Fill with default meals
		Etc.fillWithDefaultValues(app);

		// Any tap on the per-meal table calls statClicked. The table is visible at that point, so
		// the tap hides it.
		MealListStat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long rowId) {
				statClicked(null);
			}
		});
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// сохраним, а то при повороте сбрасывается, а хочется оставаться в этот же день
		outState.putLong("DAY_ID", dayId);
	}
	
	/**
	 * The light theme gets the footer_light header colour; every other theme gets footer.
	 */
	private void setCustomThemeValues() {
		switch (theme) {
		case R.style.lightTheme:
			findViewById(R.id.am_statHeader).setBackgroundColor(getResources()
				.getColor(R.color.footer_light));
			break;
		default:
			findViewById(R.id.am_statHeader).setBackgroundColor(getResources()
					.getColor(R.color.footer));
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// set ориентацию
		if (prefs.getBoolean("is_only_portrait", false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		// The menu item is kept so updateWeight can retitle it later. refreshAll checks it for
		// null because onResume can run before the menu exists.
		weightMenu = menu.findItem(R.id.m_weight);
		updateWeight();
		return true;
	}
	
	/**
	 * Reads the WEIGHT column of the current day's row. A weight of zero or less, or a null
	 * cursor, leaves the default label "Вес". Otherwise the title is the weight formatted by
	 * Etc.nf followed by the kg string.
	 */
	private void updateWeight() {
		String weightTitle = "Вес";
		Cursor cursor = Day.get(app, dayId);
		if (cursor != null) {
			double weight = cursor.getDouble(cursor.getColumnIndex("WEIGHT"));
			if (weight > 0) weightTitle = Etc.nf.format(weight) + " " +
					getString(R.string.kg);
			cursor.close();
		}
		weightMenu.setTitle(weightTitle);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home (up) button opens or closes the sliding menu.
			toggle();
			break;
		case R.id.m_weight:
			goToIndicators();
			break;
		case R.id.m_template:
			goToTemplate();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Current day id, shared by the list, the totals, the title and every child activity's DAY_ID
	 * extra.
	 */
	long dayId = -1;
	/**
	 * Row id of the last context-menu target. It is stored in a field so the delete dialog's
	 * callback can read it later.
	 */
	private long id=-1;

	private boolean isFromChild;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		currentTheme = prefs.getString("theme", "holo");
		
		// When returning from a child activity with a valid day (id of at least 1), the chosen day
		// is kept and the today and birthday checks are skipped.
		if (isFromChild && dayId >= 1) {
			isFromChild = false;
		} else {
			Date date = new Date();
			// Today's day row is looked up or created even if the user keeps viewing another day.
			long todayDayId = Day.getOrCreateByDate(app, date);

			// Пересчитаем текущий день, режим смены автоматический
			// так как во время paus'ы могла наступить следующая дата
			boolean autoswitch = prefs.getBoolean("autoswitch", true);
			// With autoswitch on, a user viewing yesterday who pauses and resumes is moved to
			// today. With it off, the day changes only when none has been chosen yet.
			if (dayId == -1 || autoswitch) {
				dayId = todayDayId;
			}
			
			/*
			 * пересчёт нормы калорий
			 * пересчитываем в день рождения.
			 */
			if (Etc.isDateOfBirthToday(prefs.getString("birth_date", ""))) {
				if (!isBirthDayCalcRateCompleted) {
					Etc.calcRate(prefs);
					isBirthDayCalcRateCompleted = true;
				}
			} else {
				isBirthDayCalcRateCompleted = false;
			}
		}

		// A single unparsable value resets all four limits to 0, even ones already parsed. For
		// example, with calories "1800" and fat "abc", every limit becomes 0.
		try {
			maxCal = Float.parseFloat(prefs.getString("settings_calmax", "0"));
			maxPrtn = Float.parseFloat(prefs.getString("settings_prtnmax", "0"));
			maxFat = Float.parseFloat(prefs.getString("settings_fatmax", "0"));
			maxCarbs = Float.parseFloat(prefs.getString("settings_carbsmax", "0"));
		} catch (NumberFormatException e) {
			maxCal = (float) 0.0;
			maxPrtn = (float) 0.0;
			maxFat = (float) 0.0;
			maxCarbs = (float) 0.0;
		}
		statType = Integer.parseInt(prefs.getString("stat_type", "0"));
		
		// Rebuilds everything on every resume, including after a child activity returns.
		refreshAll();
	}


	/**
	 * Daily limits shared statically. Zero means no limit is set, which mode 3 shows as 100
	 * percent.
	 */
	public static Float maxCal
			, maxPrtn
			, maxFat
			, maxCarbs;

	@Override
	protected void onPause() {
		super.onPause();
		
		// Closes the per-meal cursor. The next refreshAll in onResume hides the table that used
		// it.
		if (mStatisticCursor != null) {
			mStatisticCursor.close();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Each id added here is matched by a case in onContextItemSelected.
		menu.add(0, REMOVE_MENU_ITEM_ID, 0, R.string.remove);
		menu.add(0, VIEW_INFO_MENU_ITEM_ID, 0, R.string.details);
		menu.add(0, COPY_TO_CURRENT_MENU_ITEM_ID, 0,
				"В список за сегодня");
		menu.add(0, COPY_MEAL_TO_CURRENT_MENU_ITEM_ID, 0,
				"Прием пищи в список за сегодня");
		menu.add(0, COPY_ALL_TO_CURRENT_MENU_ITEM_ID, 0,
				"Всё в список за сегодня");
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean result = false;
		Intent itemInfoIntent;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

		// The code treats the adapter row id as an EATEN_LIST _id in every branch.
		id = info.id;
		switch (menuItem.getItemId()) {
		case REMOVE_MENU_ITEM_ID:
			// Deletion waits for confirmation. The dialog callback reads the id field when the
			// button is pressed.
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.sure_remove))
					.setPositiveButton(R.string.yes_btn,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									removeFromList(id);
								}
							}).setNegativeButton(R.string.no_btn, null)
					.create().show();
			result = true;
			break;
		case VIEW_INFO_MENU_ITEM_ID:
			itemInfoIntent = new Intent(this, ItemInfoActivity.class);
			itemInfoIntent.putExtra("ID", id);
			startActivityForResult(itemInfoIntent, VIEW_INFO_REQUEST);
			result = true;
			break;
		case COPY_TO_CURRENT_MENU_ITEM_ID:
			// The three copy actions copy, in order, the single row, the rows of the same meal on
			// the same day, and every row of that day.
			copyToToday("_id = " + id);
			result = true;
			break;
		case COPY_MEAL_TO_CURRENT_MENU_ITEM_ID:
			copyToToday(where_eatenlist_same_meal(id));
			result = true;
			break;
		case COPY_ALL_TO_CURRENT_MENU_ITEM_ID:
			copyToToday(where_eatenlist_same_date(id));
			result = true;
			break;
		default:
			break;
		}
		return result;
	}
	
	/*
	 * Зачем параметр?
	 * Почти всё равно, можно просто передавать условие. Если так,
	 * то придётся переводить с помощью запроса к БД. Это получается
	 * дольше на один запрос.
	 * Компромисс.
	 */
	private void copyToToday(String where) {
		Date today = new Date();
		// This local dayId shadows the field. It holds today's id, which is compared with the
		// displayed day at the end.
		long dayId = Day.getOrCreateByDate(app, today);
		NumberFormat nf = NumberFormat.getInstance();
		// With grouping turned off, the seconds value is written as one unbroken run of digits,
		// which SQL reads as a single number.
		nf.setGroupingUsed(false);
		String timestamp = nf.format(Math.floor(System.currentTimeMillis() / 1000));

		// Здесь оговорка, мы используем поля не целого ключа,
		// а части и потому возможно получить дубли записей
		// например, если в один день и в одном приёме копируем
		// дважды.
		app.getDb()
				.execSQL(
						"INSERT INTO EATEN_LIST "
								+ "(NAME, NAME_LOW, MANUFACTURER, MANUFACTURER_LOW, "
								+ "DAY_ID, EATEN_TIME,"
								+ "CALLORIES, PROTEIN, FAT,CARBOHYDRATES,QUANTITY,"
								+ "MEALFK, DELETED, MODIFIED_DATE) "
								+ "select NAME, NAME_LOW, MANUFACTURER, MANUFACTURER_LOW, "
								+ dayId
								+ ", "
								+ "EATEN_TIME,"
								+ "CALLORIES, PROTEIN, FAT,CARBOHYDRATES,QUANTITY,"
								+ "MEALFK, DELETED, "
								+ timestamp
								+ " from EATEN_LIST where "
								+ where);
		
		// Recounts today's statistics and refreshes the calendar. The list and totals are redrawn
		// only if today is the day on screen.
		Day.recalcStat(app, Day.getOrCreateByDate(app, today));
		
		mCalendar.refresh();
		
		Toast.makeText(this, "Копирование произведено успешно", Toast.LENGTH_SHORT).show();
		
		// если открыт текущий день, обновить
		if (dayId == this.dayId) {
			refreshAll();
		}
	}


	/**
	 * Deletes the row, rebuilds the list, recounts the day, and then redraws the totals from the
	 * recounted values.
	 */
	private void removeFromList(long id) {
		DbFuncs.delete(app.getDb(), "EATEN_LIST", "_id="+id, null);
		initAdapter();
		
		Day.recalcStat(app, dayId);
		refreshStat();
	}

	/**
	 * Builds one merged list. For each meal from Meal.query, it adds a header view with a plus
	 * button, followed by a ProductCursorAdapter over that meal's products on dayId. The display
	 * flags for time, weight, manufacturer and big meal headers come from preferences.
	 */
	public void initAdapter() {
		boolean showTime = prefs.getBoolean("show_time", false);
		boolean showWeight = prefs.getBoolean("show_weight", false);
		boolean showManufacturer = prefs.getBoolean("show_manufacturer", false);
		boolean bigMeals = prefs.getBoolean("big_meals", false);
		
		MergeAdapter mAdapter = new MergeAdapter();
		
		Cursor mealsCursor = Meal.query(app);
		if (mealsCursor.moveToFirst()) {
			do {
				String text = mealsCursor.getString(mealsCursor.getColumnIndex("NAME"));
				
				LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inflater.inflate(R.layout.adp_meal,null);
				
				// A null meal name leaves the inflated header text unchanged, and the bigger plus
				// button is applied only when the name is present.
				if (text != null) {
					((TextView) v.findViewById(android.R.id.text1)).setText(text);
					if (bigMeals) {
						((TextView) v.findViewById(R.id.am_plus)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0f);
					}
				}
				
				mAdapter.addView(v);
				long mealId = mealsCursor.getLong(mealsCursor.getColumnIndex("_id"));
				
				View plusView = v.findViewById(R.id.am_plus);
				// The meal id travels in the view tag, so one listener body serves every header.
				// Keyed tags need a resource id, hence R.string.tag_id.
				plusView.setTag(R.string.tag_id, mealId);
				plusView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goToEatProduct((Long)v.getTag(R.string.tag_id));
					}
				});
				
				Cursor eatenProducts = EatenProduct.getProductsByMealId(app, dayId, mealId);
				
				ProductCursorAdapter eAdapter = new ProductCursorAdapter(this,
						eatenProducts, 0, showTime, showWeight, showManufacturer);
				
				mAdapter.addAdapter(eAdapter);
			} while (mealsCursor.moveToNext());
		}
		mealsCursor.close();
		mListView.setAdapter(mAdapter);
	}

	public void goToCalendar() {
		Intent toDaysIntent = new Intent(this, CalendarActivity.class);
		startActivityForResult(toDaysIntent, GO_TO_DAYS_REQUEST);
	}

	public void goToTemplate() {
		Intent templateIntent = new Intent(this, TemplateActivity.class);
		templateIntent.putExtra("DAY_ID", dayId);
		startActivityForResult(templateIntent, DEFAULT_REQUEST);
	}
	
	public void goToIndicators() {
		Intent addWeightIntent = new Intent(this, IndicatorsActivity.class);
		addWeightIntent.putExtra("DAY_ID", dayId);
		startActivityForResult(addWeightIntent, DEFAULT_REQUEST);
	}

	public void goToTools() {
		Intent toolsIntent = new Intent(this, ToolsActivity.class);
		startActivity(toolsIntent);
	}

	/**
	 *	Открывается screen настроек, в котором настраивается всё приложение
	 */
	public void goToSettings() {
		Intent settingsIntent = new Intent(this, SettingsActivity.class);
		settingsIntent.putExtra("DAY_ID", dayId);
		startActivityForResult(settingsIntent, SHOW_SETTINGS);
	}

	/*
	 * Выбор продукта
	 */
	public void goToEatProduct(long mealId) {
		Intent myIntent = new Intent();
		myIntent.setClass(this, AddItemActivity.class);
		myIntent.putExtra("DAY_ID", dayId);
		myIntent.putExtra("MEAL_ID", mealId);

		myIntent.setAction(EAT_ACTION);
		startActivityForResult(myIntent, ADD_ITEM_REQUEST);
	}

	/**
	 * Reads the day's totals, converts them according to statType, colours any value over its
	 * limit, and then asks the widget to update.
	 */
	public void refreshStat() {
		mCalendar.refresh();
		
		Cursor tot = Day.getTotal(app, dayId);

		if (tot.moveToFirst()) {
			String gramPercent;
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

			// Mode 1 example: with a limit of 2000 and 1500 eaten, it shows -500 in the normal
			// colour; with 2100 eaten, it shows 100 in red.
			if (statType == 1) { // если режим нехватки
				calStat = -(maxCal - calStat);
				prtnStat = -(maxPrtn - prtnStat);
				fatStat = -(maxFat - fatStat);
				carbsStat = -(maxCarbs
						- carbsStat);
			} else if (statType == 2) { // если режим в процентах
				// Mode 2 shows calories from each nutrient as a percentage of the eaten calories,
				// with 0 when nothing is eaten. Calories stay raw and are never coloured in this
				// mode.
				prtnStat = calStat == 0 ? 0 : (Etc.PROTEIN_CAL * prtnStat / calStat * 100);
				fatStat = calStat == 0 ? 0 : (Etc.FAT_CAL * fatStat / calStat * 100);
				carbsStat = calStat == 0 ? 0 : (Etc.CARBO_CAL * carbsStat / calStat * 100); 
				
				// Target percentages come from preferences. Commas are turned into dots so a value
				// such as "30,5" parses.
				prtnRatePercent = Float.parseFloat(prefs
						.getString("protein_percent", "0").replace(",", "."));
				fatRatePercent = Float.parseFloat(prefs
						.getString("fat_percent", "0").replace(",", "."));
				carboRatePercent = Float.parseFloat(prefs
						.getString("carbo_percent", "0").replace(",", "."));
			} else if (statType == 3) { // если режим в процентах от целой нормы
				// Mode 3 example: with a limit of 2000 and 2500 eaten, it shows 125 in red. A zero
				// limit shows 100, which is not over 100, so it stays uncoloured.
				calStat = maxCal == 0 ? 100 : (calStat / maxCal * 100);
				prtnStat = maxPrtn == 0 ? 100 : (prtnStat / maxPrtn * 100);
				fatStat = maxFat == 0 ? 100 : (fatStat / maxFat * 100);
				carbsStat = maxCarbs == 0 ? 100 : (carbsStat / maxCarbs * 100); 
			}
			
			// если режим обычный, или в процентах, смотрим, соблюдается ли норма
			int norm_color = R.color.main_text_color_dark;
			// Only the "dark" theme uses main_text_color; every other theme uses
			// main_text_color_dark.
			if ("dark".equals(currentTheme)) norm_color = R.color.main_text_color;
			
			if (statType == 1 && (calStat > 0) || statType == 3 && (calStat > 100)) {
				statText1.setTextColor(getResources().getColor(
								R.color.daily_rate_violation));
			} else {
				statText1.setTextColor(getResources().getColor(norm_color));
			}
			// The calorie unit is "%" only in mode 3. The other three lines use gramPercent, which
			// is "%" in modes 2 and 3.
			statText1.setText(getResources().getString(R.string.calories) + " "
					+ Etc.nf.format(calStat) + " " + (statType==3 ? "%" : string));
			
			// carbos
			if ((statType == 1 && carbsStat > 0) || (statType == 2 && carbsStat > carboRatePercent) || (statType == 3 && carbsStat > 100)) {
				statText2.setTextColor(getResources().getColor(
								R.color.daily_rate_violation));
			} else {
				statText2.setTextColor(getResources().getColor(norm_color));
			}
			statText2.setText(getResources().getString(R.string.carbos) + " "
					+ Etc.nf.format(carbsStat) + " " + gramPercent);
			
			// protein
			if ((statType == 1 && prtnStat > 0) ||( statType == 2 && prtnStat > prtnRatePercent) || (statType == 3 && prtnStat > 100)) {
				statText3.setTextColor(getResources().getColor(
						R.color.daily_rate_violation));
			} else {
				statText3.setTextColor(getResources().getColor(norm_color));
			}
			statText3.setText(getResources().getString(R.string.protein) + " "
					+ Etc.nf.format(prtnStat) + " " + gramPercent);
			
			// fat
			if ((statType == 1 && fatStat > 0) || (statType == 2 && fatStat > fatRatePercent) || (statType == 3 && fatStat > 100)) {
				statText4.setTextColor(getResources().getColor(
								R.color.daily_rate_violation));
			} else {
				statText4.setTextColor(getResources().getColor(norm_color));
			}
			statText4.setText(getResources().getString(R.string.fat) + " "
					+ Etc.nf.format(fatStat) + " " + gramPercent);
			
			totalText
					.setText(getResources().getString(R.string.statistic_total));
			// QUANTITY is multiplied by 100 for display in grams, so a stored 2.5 shows as 250.
			totalEatenWeightText.setText(getString(R.string.eaten_weight) + " "
					+ Etc.nf.format(weightStat * 100) + " "
					+ getString(R.string.gram));
			tot.close();
			
			// The home-screen widget is told to refresh every time the totals are redrawn.
			Intent updateWidget = new Intent(this, WidgetProvider.class);
			updateWidget.setAction("WIDGET_UPDATE");
			sendBroadcast(updateWidget);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == GO_TO_DAYS_REQUEST && resultCode == CalendarActivity.DAYS_ACTIVITY_RETURNS_DATE) {
			// The calendar activity returns the chosen day's id. onResume then keeps it because
			// isFromChild is set below.
			dayId = data.getLongExtra("DAY_ID", -1);
		} else if (requestCode == VIEW_INFO_REQUEST && resultCode == ItemInfoActivity.RESULT_CHANGED) { // При редактировании/удалении
			// An edit or deletion in the details screen changes rows, so the list and the day's
			// statistics are rebuilt. onResume redraws the totals afterwards.
			initAdapter();
			Day.recalcStat(app, dayId);
		} else if (requestCode == SHOW_SETTINGS && resultCode == SettingsActivity.RESULT_SYNC) { // синхронизация
			syncClicked();
		} else if (requestCode == SHOW_SETTINGS && resultCode == SettingsActivity.RESTORE_RESULT) {
			// после восстановления немедленно пересчитывать день не нужно
			// т.к. он ещё не создан
			dayId = -1;
		} else if (requestCode == ADD_ITEM_REQUEST) {
			// обновляем статистику дня в любом случае, т.к. мог
			// запоминаться новый продукт, а у товара уже есть категория
			Day.recalcStat(app, dayId);
		}
		
		// Set for every result, including cancelled ones, so onResume keeps the current day.
		isFromChild = true;
	}

	@Override
	public void onBackPressed() {
		// onBackPressed и перемещение задачи вниз
		moveTaskToBack(true);
	}

	/**
	 * Toggles the per-meal table. While the table is shown, statType is 0 so the totals use grams;
	 * hiding it restores the preference. If the day has no rows, each call instead flips statType
	 * between 0 and the preference value.
	 */
	public void statClicked(View v) {
		if (MealListStat.getVisibility() == View.VISIBLE) {
			MealListStat.setVisibility(View.GONE);
			statType = Integer.parseInt(prefs.getString("stat_type", "0"));
			mStatisticCursor.close();
		} else {
			mStatisticCursor = Meal.getStatByMealsOfDay(app, dayId);
			if (mStatisticCursor.moveToFirst()) {
				MealListStat.setVisibility(View.VISIBLE);
				// The adapter uses percent display only when the mode was 2 before being reset to
				// 0.
				int adapterFlag = statType == 2 ? StatisticAdapter.BY_PERCENT : StatisticAdapter.NORMAL;
				StatisticAdapter mStatisticAdapter = new StatisticAdapter(this, R.layout.adp_statistic,
						mStatisticCursor,
						new String[] {"NAME", "CALLORIES", "CARBOHYDRATES", "PROTEIN", 
							"FAT", "QUANTITY"}, 
							new int[] {R.id.as_header, R.id.as_text1, R.id.as_text2, R.id.as_text3, R.id.as_text4, R.id.as_weight}, adapterFlag);
				MealListStat.setAdapter(mStatisticAdapter);
				statType = 0;
			} else {
				int statType = 0;
				if (this.statType == 0) {
					statType = Integer.parseInt(prefs.getString("stat_type",
					"0"));
				}
				this.statType = statType;
			}
		}
		refreshStat();
	}
	
	public void refreshAll() {
		initAdapter();
		refreshStat();
		MealListStat.setVisibility(View.GONE);

		// Установка даты в тайтл
		Date date = Day.getDate(app, dayId);
		if (date == null) { // the day is gone (reset): show today
			date = new Date();
			dayId = Day.getOrCreateByDate(app, date);
		}
		// The month appears as a name in the default locale.
		SimpleDateFormat humanReadableDateFormat = new SimpleDateFormat("dd MMMM yyyy");
		aBar.setTitle(humanReadableDateFormat.format(date));
		if (weightMenu != null) updateWeight();
	}

	/**
	 * Syncs straight away on Wi-Fi. Otherwise a dialog offers to continue anyway or to open Wi-Fi
	 * settings, and the settings button does not sync.
	 */
	public void syncClicked() {
		ConnectivityManager connManager = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (!mWifi.isConnected()) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.large_amount_of_data_msg)
					.setPositiveButton(R.string.continue_button,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									sync();
								}
							})
					.setNegativeButton(R.string.turn_on_wifi_button,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									startActivity(new Intent(
													Settings.ACTION_WIFI_SETTINGS));
								}
							}).create().show();
		} else {
			sync();
		}
	}

	private void sync() {
		// Starts an asynchronous Sync task with the usual sync type.
		Sync syncTask = new Sync(this, "SYNC_TYPE_USUAL");
		syncTask.execute();
	}


	/**
	 * Возвращает условие для выбора тех приёмов в дне, которые имеют тот же meal_id.
	 * 
	 * Внутренне использует условие, которое возвращает записи по дню. 
	 */
	public static String where_eatenlist_same_meal(long id) {
		return "MEALFK = (select MEALFK from EATEN_LIST where _id = " + id + ") and "
			+ where_eatenlist_same_date(id);
	}

	/**
	 * Возвращает условие выборки приёмов в один день относительно приёма с
	 * идентификатором eatenProductId
	 * 
	 * @return Условие
	 */
	public static String where_eatenlist_same_date(long eatenProductId) {
		// Builds a condition for every row on the same day as the given row, found by a subquery
		// on its DAY_ID.
		return "DAY_ID = (select DAY_ID from EATEN_LIST where _id = " + eatenProductId + ")";
	}
}
