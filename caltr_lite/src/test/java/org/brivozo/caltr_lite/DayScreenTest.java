/*
 * Robolectric tests of Main's day screen: the first launch, the meal list and its totals in four
 * stat modes, long-press removal and copying, the right panel of days, the left menu, and norm
 * recalculation on resume. Test data goes in the way the app's screens put it. Products are
 * created through the Product model, and items are eaten through a meal's "+", AddItemActivity's
 * search and the quantity dialog. That result is handed back to Main by receiveResult, followed by
 * a resume. The h2000dp qualifier gives a tall window so every list row is laid out, since
 * position(), rows() and longPress() look only at laid-out children. Product values are per 100 g:
 * 150 g of a 330 kcal product counts 495 kcal.
 */
package org.brivozo.caltr_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.brivozo.caltr_lite.models.Day;
import org.brivozo.caltr_lite.models.Product;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DayScreenTest {

	@Test
	public void firstLaunchInstallsTheDatabaseAndANewProcessKeepsTheDay() throws Exception {
		File db = RuntimeEnvironment.getApplication().getDatabasePath("PrimaryDB.sqlite");
		// The database file must not exist before the first launch, so this check runs before
		// Launcher.launch().
		assertFalse(db.exists());
		Main main = Launcher.launch();
		assertTrue(db.length() > 0);
		assertEquals(date(0), main.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Завтрак", "Обед", "Ужин", "Перекус"), rows(list(main)));
		List<String> texts = Launcher.texts(main.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Итого за день:", "Калории: 0 ккал", "Съедено: 0 г")));
		products(main);
		eat(main, 0, "Гречка", "150");
		eat(main, 2, "Кефир", "200");
		// A second launch builds a new Main, so the eaten items must come back from the database.
		// 150 g × 330 / 100 = 495 and 200 g × 50 / 100 = 100, giving 595 kcal and 350 g.
		main = Launcher.launch();
		assertEquals(Arrays.asList("Завтрак", "Гречка", "Обед", "Ужин", "Кефир", "Перекус"), rows(list(main)));
		texts = Launcher.texts(main.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Калории: 595 ккал", "Съедено: 350 г")));
	}

	@Test
	public void totalsInTheFourStatModesAndTheMealBreakdown() throws Exception {
		Main main = Launcher.launch();
		products(main);
		eat(main, 0, "Гречка", "150");
		eat(main, 1, "Творог", "200");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		prefs.edit().putString("settings_calmax", "800").putString("settings_prtnmax", "60").putString("settings_fatmax", "20")
				.putString("settings_carbsmax", "100").putString("protein_percent", "30").putString("fat_percent", "20")
				.putString("carbo_percent", "50").commit();
		// Гречка 150 g (495 kcal, 18 protein, 4.5 fat, 90 carbs) plus Творог 200 g (320, 36, 18,
		// 4) gives 815, 54, 22.5 and 94 in mode 0. Mode 1 subtracts the norm: 815 − 800 = 15 and
		// 94 − 100 = −6. A "!" marks totals above the norm.
		String[][] modes = { { "Калории: 815 ккал", "Углеводы: 94 г", "Белки: 54 г", "Жиры: 22.5 г" },
				{ "Калории: 15 ккал!", "Углеводы: -6 г", "Белки: -6 г", "Жиры: 2.5 г!" },
				{ "Калории: 815 ккал", "Углеводы: 47.29 %", "Белки: 27.17 %", "Жиры: 25.67 %!" },
				{ "Калории: 101.87 %!", "Углеводы: 94 %", "Белки: 90 %", "Жиры: 112.5 %!" } };
		// Mode 2 gives each share of 815 kcal: 94 × 4.1 / 815 = 47.29, and 22.5 × 9.3 / 815 =
		// 25.67, which is over the 20 % fat share. Mode 3 divides by the norm: 815 / 800 = 101.87
		// and 22.5 / 20 = 112.5.
		for (int mode = 0; mode < 4; mode++) {
			prefs.edit().putString("stat_type", "" + mode).commit();
			// The new stat_type only shows after a resume.
			resume(main);
			assertEquals(Arrays.asList(modes[mode]), stats(main));
		}
		View breakdown = main.findViewById(R.id.am_mealsStatList);
		// While the breakdown is open, the four totals show mode 0. Closing it brings back mode 3.
		main.findViewById(R.id.am_statHeader).performClick();
		Launcher.idle();
		assertEquals(Arrays.asList(modes[0]), stats(main));
		assertEquals(Arrays.asList("Завтрак", "Калории: 495 ккал", "Углеводы: 90 г", "Белки: 18 г", "Жиры: 4.5 г", "Съедено: 150 г",
				"Обед", "Калории: 320 ккал", "Углеводы: 4 г", "Белки: 36 г", "Жиры: 18 г", "Съедено: 200 г"), Launcher.texts(breakdown));
		main.findViewById(R.id.am_statHeader).performClick();
		assertFalse(breakdown.isShown());
		assertEquals(Arrays.asList(modes[3]), stats(main));
		// a norm that does not parse: all four norms count as 0, and mode 3 shows 100 %
		prefs.edit().putString("settings_calmax", "2000 ккал").commit();
		resume(main);
		assertEquals(Arrays.asList("Калории: 100 %", "Углеводы: 100 %", "Белки: 100 %", "Жиры: 100 %"), stats(main));
	}

	@Test
	public void longPressRemovesTheEatenItem() throws Exception {
		Main main = Launcher.launch();
		products(main);
		eat(main, 0, "Гречка", "150");
		eat(main, 0, "Творог", "200");
		ListView list = list(main);
		// A meal header row opens no context menu, so longPress returns null.
		assertNull(longPress(list, "Завтрак"));
		choose(longPress(list, "Творог"), "Удалить");
		// Removal asks first: nothing changes until the positive button is pressed.
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Удалить?", shadowOf(sure).getMessage());
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launcher.idle();
		assertEquals(Arrays.asList("Завтрак", "Гречка", "Обед", "Ужин", "Перекус"), rows(list));
		List<String> texts = Launcher.texts(main.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Калории: 495 ккал", "Съедено: 150 г")));
	}

	@Test
	public void longPressCopiesAnItemItsMealOrItsDayToToday() throws Exception {
		Main main = Launcher.launch();
		products(main);
		// Yesterday's day is created first so the right panel can show it, and the items are then
		// eaten into it.
		Day.getOrCreateByDate(main.app, day(-1));
		resume(main);
		showDay(main, date(-1));
		eat(main, 0, "Гречка", "100");
		eat(main, 0, "Творог", "100");
		eat(main, 1, "Кефир", "100");
		ListView list = list(main);
		String[] items = { "Гречка", "Кефир", "Творог" };
		String[] menu = { "В список за сегодня", "Прием пищи в список за сегодня", "Всё в список за сегодня" };
		// The three entries copy, in turn, the Гречка item, the meal holding Кефир, and the whole
		// day to today. Yesterday keeps its own rows.
		for (int i = 0; i < 3; i++) {
			choose(longPress(list, items[i]), menu[i]);
			assertEquals("Копирование произведено успешно", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(date(-1), main.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Завтрак", "Гречка", "Творог", "Обед", "Кефир", "Ужин", "Перекус"), rows(list));
		showDay(main, date(0));
		// Today gets Гречка twice (the item and the day), Кефир twice (the meal and the day) and
		// Творог once: 2 × 330 + 2 × 50 + 160 = 920 kcal.
		assertEquals(Arrays.asList("Завтрак", "Гречка", "Гречка", "Творог", "Обед", "Кефир", "Кефир", "Ужин", "Перекус"), rows(list));
		assertTrue(Launcher.texts(main.getWindow().getDecorView()).contains("Калории: 920 ккал"));
	}

	@Test
	public void rightPanelListsTheDaysNewestFirstAndShowsTheTappedOne() throws Exception {
		Main main = Launcher.launch();
		products(main);
		eat(main, 0, "Творог", "100");
		Day.getOrCreateByDate(main.app, day(-2));
		// as a sync brings them: a deleted day, a hidden one with no DELETED
		main.app.getDb().execSQL("update DAYS_LIST set IS_HIDDEN = 0, DELETED = 1 where _id = ?", new Object[] { Day.getOrCreateByDate(main.app, day(-3)) });
		main.app.getDb().execSQL("update DAYS_LIST set IS_HIDDEN = 1, DELETED = null where _id = ?", new Object[] { Day.getOrCreateByDate(main.app, day(-4)) });
		resume(main);
		// A swipe to the left opens the right panel of days.
		swipe(main, -100);
		ListView days = (ListView) main.findViewById(R.id.menu_frame_two).findViewById(android.R.id.list);
		// Only today and day −2 are counted: day −3 has DELETED = 1 and day −4 has IS_HIDDEN = 1.
		assertEquals(2, days.getCount());
		assertTrue(position(days, date(0)) < position(days, date(-2)));
		// Each row's totals are a single text joined with line breaks. Today's are the 100 g of
		// Творог.
		String[] totals = { "Калории: 160 ккал\nУглеводы: 2 г\nБелки: 18 г\nЖиры: 9 г", "Калории: 0 ккал\nУглеводы: 0 г\nБелки: 0 г\nЖиры: 0 г" };
		assertTrue(Launcher.texts(days.getChildAt(position(days, date(0)))).contains(totals[0]));
		assertTrue(Launcher.texts(days.getChildAt(position(days, date(-2)))).contains(totals[1]));
		swipe(main, 100);
		assertFalse(days.isShown());
		showDay(main, date(-2));
		// Picking a day closes the panel and switches Main to that day.
		assertFalse(days.isShown());
		assertEquals(date(-2), main.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Завтрак", "Обед", "Ужин", "Перекус"), rows(list(main)));
		// Meal 3 is the fourth header, Перекус. Day −2's panel row then totals that 100 g of
		// Гречка.
		eat(main, 3, "Гречка", "100");
		swipe(main, -100);
		assertTrue(Launcher.texts(days.getChildAt(position(days, date(-2)))).contains("Калории: 330 ккал\nУглеводы: 60 г\nБелки: 12 г\nЖиры: 3 г"));
		showDay(main, date(0));
		assertEquals(Arrays.asList("Завтрак", "Творог", "Обед", "Ужин", "Перекус"), rows(list(main)));
	}

	@Test
	public void leftMenuOpensCalendarToolsSettingsAndSync() {
		Main main = Launcher.launch();
		// synced before: the entry goes straight to the sync
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("FIRST_SYNC", false).commit();
		String[] entries = { "Календарь", "Инструменты", "Настройки", "Синхронизация" };
		Class<?>[] screens = { CalendarActivity.class, ToolsActivity.class, SettingsActivity.class };
		for (int i = 0; i < entries.length; i++) {
			// The first pass opens the left menu with a right swipe, and the others with the home
			// button.
			if (i == 0) swipe(main, 100);
			else assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
			Launcher.idle();
			ListView menu = (ListView) main.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
			int pos = position(menu, entries[i]);
			menu.performItemClick(menu.getChildAt(pos), pos, pos);
			Launcher.idle();
			assertFalse(menu.isShown());
			// Only the first three entries are checked for a started screen. The sync entry is
			// checked through its dialog below.
			if (i < screens.length)
				assertEquals(screens[i], Launcher.start(shadowOf(main).getNextStartedActivity()).getClass());
		}
		AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.large_amount_of_data_msg), shadowOf(wifi).getMessage());
		// The negative button must start the system Wi-Fi settings.
		wifi.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Launcher.idle();
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void onTheBirthdayTheResumeRecalculatesTheNorms() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		Calendar born = Calendar.getInstance();
		// Born exactly 30 years ago today, so the launch falls on the birthday, with age 30.
		born.add(Calendar.YEAR, -30);
		prefs.edit().putString("birth_date", new SimpleDateFormat("yyyy-MM-dd").format(born.getTime())).putString("sex", "1")
				.putString("current_weight", "80").putString("height", "180").putString("activity_level", "2")
				.putString("settings_weight_goal", "75").putString("protein_percent", "30").putString("fat_percent", "30")
				.putString("carbo_percent", "40").putString("settings_calmax", "2500").commit();
		// recalc_rate is off: the norms stay
		Launcher.launch();
		assertEquals("2500", prefs.getString("settings_calmax", null));
		prefs.edit().putBoolean("recalc_rate", true).commit();
		Launcher.launch();
		// (10 × 80 + 6.25 × 180 − 5 × 30 + 5) × 1.43 × 1.2 = 1780 × 1.716 = 3054.48, and 2036.32
		// is two thirds of that. 149 is 30 % of 2036.32 divided by 4.1, and 198.67 is 40 % of it
		// divided by 4.1.
		assertEquals(Arrays.asList("2036.32", "149", "67.13", "198.67"), Arrays.asList(prefs.getString("settings_calmax", null),
				prefs.getString("settings_prtnmax", null), prefs.getString("settings_fatmax", null), prefs.getString("settings_carbsmax", null)));
	}

	/**
	 * Product names, in the same order as the rows of values in products().
	 */
	private static final String[] NAMES = { "Гречка", "Творог", "Кефир" };

	/** Own products, created through the model as ProductPageActivity saves them. */
	private static void products(Main main) {
		// Per product: calories, protein, fat and carbohydrates, per 100 g as the totals show.
		float[][] values = { { 330, 12, 3, 60 }, { 160, 18, 9, 2 }, { 50, 3, 2.5f, 4 } };
		for (int i = 0; i < NAMES.length; i++) {
			// Each new id is one above the largest _id. It is read afresh for every product, since
			// create() adds a row.
			Cursor c = main.app.getDb().rawQuery("select MAX(_id) from PRODUCTS", null);
			c.moveToFirst();
			Product p = new Product(main.app);
			p.id = c.getLong(0) + 1;
			c.close();
			p.name = NAMES[i];
			p.manufacturer = "Дом";
			p.calories = values[i][0];
			p.protein = values[i][1];
			p.fat = values[i][2];
			p.carbohydrates = values[i][3];
			p.uuid = UUID.randomUUID().toString();
			p.listId = 2;
			p.create();
		}
	}

	/** Main's meal "+", the search and the quantity dialog: the app's own path. */
	private static void eat(Main main, int meal, String name, String grams) throws Exception {
		ListView list = list(main);
		// seen counts only rows that have a "+", so meal is the 0-based index among meal headers:
		// 2 picks the third, Ужин.
		for (int i = 0, seen = -1; i < list.getChildCount(); i++) {
			View plus = list.getChildAt(i).findViewById(R.id.am_plus);
			if (plus != null && ++seen == meal)
				plus.performClick();
		}
		// The same intent is handed back with the add screen's result code and data, so Main's
		// onActivityResult can match it.
		IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		AddItemActivity add = (AddItemActivity) Launcher.start(req.intent);
		search(add, name, grams);
		shadowOf(main).receiveResult(req.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		resume(main);
	}

	/** Types the search, taps the found product and enters the grams in the quantity dialog. */
	private static void search(AddItemActivity add, String name, String grams) throws Exception {
		((EditText) add.findViewById(R.id.aia_srchLine)).setText(name.substring(0, 4).toLowerCase());
		ListView results = (ListView) add.findViewById(android.R.id.list);
		int pos = -1;
		// The typed text is the first four characters lowercased ("Гречка" gives "греч"). Results
		// are polled up to 200 times, 20 ms apart (about 4 s), idling the looper each round until
		// the product's row is laid out.
		for (int i = 0; i < 200 && pos < 0; i++) {
			Thread.sleep(20);
			Launcher.idle();
			pos = position(results, name);
		}
		// If the row never shows, pos stays −1 and getChildAt(−1) gives null.
		results.performItemClick(results.getChildAt(pos), pos, results.getItemIdAtPosition(pos));
		Launcher.idle();
		// The quantity dialog that the tap opened is the latest dialog.
		Dialog q = ShadowDialog.getLatestDialog();
		((EditText) q.findViewById(R.id.dai_valueLine)).setText(grams);
		q.findViewById(R.id.dai_ok_btn).performClick();
		Launcher.idle();
	}

	/** Main's list position showing the text, -1 if none. */
	private static int position(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (Launcher.texts(list.getChildAt(i)).contains(text))
				return list.getFirstVisiblePosition() + i;
		return -1;
	}

	/** The first text of each list row: meal and product names. */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(Launcher.texts(list.getChildAt(i)).get(0));
		return out;
	}

	private static Date day(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return c.getTime();
	}

	private static String date(int days) {
		// Uses the same pattern and default locale as Main's title and the panel rows.
		return new SimpleDateFormat("dd MMMM yyyy").format(day(days));
	}

	/** Taps the day in the right panel. */
	private static void showDay(Main main, String date) {
		// The panel is opened every time, so this works whether or not it was already open.
		swipe(main, -100);
		ListView days = (ListView) main.findViewById(R.id.menu_frame_two).findViewById(android.R.id.list);
		int pos = position(days, date);
		days.performItemClick(days.getChildAt(pos), pos, days.getItemIdAtPosition(pos));
		Launcher.idle();
	}

	private static ListView list(Main main) {
		return (ListView) main.findViewById(android.R.id.list);
	}

	/** The screen comes back to the front (after a child screen or the settings). */
	private static void resume(Main main) {
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		Launcher.idle();
	}

	/** The four totals; a "!" marks one in the violation colour. */
	private static List<String> stats(Main main) {
		List<String> out = new ArrayList<String>();
		for (int id : new int[] { R.id.statText1, R.id.statText2, R.id.statText3, R.id.statText4 }) {
			TextView t = (TextView) main.findViewById(id);
			// A total counts as flagged only when its colour equals the daily_rate_violation
			// resource.
			boolean bad = t.getCurrentTextColor() == main.getResources().getColor(R.color.daily_rate_violation);
			out.add(t.getText() + (bad ? "!" : ""));
		}
		return out;
	}

	/** Drags a finger across the middle of Main's window by dx pixels (to the left when negative). */
	private static void swipe(Main main, int dx) {
		View decor = main.getWindow().getDecorView();
		// Starts from the window's centre and moves only horizontally. The three events are 50 ms
		// apart and share one down time.
		float x = decor.getWidth() / 2f, y = decor.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
		Launcher.idle();
	}

	/** Holds a finger on the list row; returns the context menu that opens, or null. */
	private static ListPopupWindow longPress(ListView list, String row) {
		ListPopupWindow before = ShadowListPopupWindow.getLatestListPopupWindow();
		// The index into the laid-out children is the adapter position minus the first visible
		// position.
		View child = list.getChildAt(position(list, row) - list.getFirstVisiblePosition());
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding for 1 s of looper time passes the long-press timeout before the finger lifts, so
		// a long press fires rather than a click.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		Launcher.idle();
		ListPopupWindow after = ShadowListPopupWindow.getLatestListPopupWindow();
		// A context menu counts only if a new popup window appeared since the press began.
		return after == before ? null : after;
	}

	private static void choose(ListPopupWindow menu, String title) {
		ListView items = menu.getListView();
		// Menu entries are matched by their shown title.
		int pos = position(items, title);
		items.performItemClick(items.getChildAt(pos), pos, items.getItemIdAtPosition(pos));
		Launcher.idle();
	}
}
