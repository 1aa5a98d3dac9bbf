/*
 * Exercises the settings and tools screens through their UI under Robolectric, starting from Main
 * and opening each screen from its left menu. Two fields are shared between helpers: main, which
 * openSettings, openTools and the diary helpers launch once per test and reuse, and
 * settingsIntent, which backToMain uses to deliver the settings result so Main refreshes. Helpers
 * tap preferences, type into edit dialogs, pick list entries, press the newest dialog's positive
 * button and run action bar items, idling the main looper after each. Backup, restore and export
 * run in the background and are awaited by polling for a finished activity or an expected toast.
 */
package org.brivozo.caltr_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.brivozo.caltr_lite.models.Day;
import org.brivozo.caltr_lite.models.Meal;
import org.brivozo.caltr_lite.models.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings and tools jobs (E1-E9), each from the launcher through Main's left menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set by whichever open helper runs first in a test; later helpers and the diary helpers use
	 * the same instance.
	 */
	private Main main;
	/**
	 * The intent Main sent for Settings, kept so that backToMain delivers the result for that same
	 * request.
	 */
	private Intent settingsIntent;

	@Test
	public void valuesAreCheckedAndSummarisedAndThemeRestarts() {
		SettingsActivity s = openSettings();
		// A value with letters is refused with a toast and not stored; the following 1800 is
		// stored as typed, as checked further down.
		edit(s, "settings_calmax", "18оо");
		assertEquals(s.getString(R.string.settings_not_number_error), ShadowToast.getTextOfLatestToast());
		edit(s, "settings_calmax", "1800");
		// A lone comma is accepted and shown as typed; "175,5" is then summarised as 175.5, and
		// the stored 1800 is summarised as 1800.0.
		edit(s, "height", ",");
		assertEquals("Сейчас: , см", s.findPreference("height").getSummary());
		edit(s, "height", "175,5");
		assertEquals("Сейчас: 1800.0 ккал", s.findPreference("settings_calmax").getSummary());
		assertEquals("Сейчас: 175.5 см", s.findPreference("height").getSummary());
		choose(s, "sex", 1);
		choose(s, "activity_level", 2);
		choose(s, "stat_type", 3);
		assertEquals("Мужской", s.findPreference("sex").getSummary());
		assertEquals(s.getResources().getStringArray(R.array.activityLevelLabels)[2], s.findPreference("activity_level").getSummary());
		assertEquals("Процент от нормы", s.findPreference("stat_type").getSummary());
		assertEquals("1800", prefs().getString("settings_calmax", null));
		// Changing the theme asks for a restart; after confirming, the intent that settings fires
		// and the one that follows it are run, ending in a Main with the light theme.
		choose(s, "theme", 1);
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.restart_needed), shadowOf(restart).getMessage());
		yes();
		Main again = (Main) Launcher.start(Launcher.next(Launcher.start(Launcher.next(s))));
		assertEquals(R.style.lightTheme, again.theme);
	}

	@Test
	public void calcRecalculatesNormsAndSplitsCalories() {
		SettingsActivity s = openSettings();
		// With no profile saved, calc has nothing to work from and shows the failure toast.
		tap(s, "calc");
		assertEquals(s.getString(R.string.settings_calc_fail), ShadowToast.getTextOfLatestToast());
		ToolsActivity t = openTools();
		fillProfile(t, "80", "180", "40");
		menu(t, R.id.m_tools_save);
		yes();
		s = openSettings();
		tap(s, "recalc_rate");
		edit(s, "current_weight", "70");
		tap(s, "calc");
		// Age as this year minus the profile's birth year.
		int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(false);
		// The expected value follows the same formula. For an age of 35: (700 + 1125 - 175 + 5) =
		// 1655, and 1655 × 1.43 × 1.2 ≈ 2839.98. It is formatted with at most two fraction digits
		// and no grouping, so that it matches the stored string.
		String kcal = nf.format((10 * 70 + 6.25 * 180 - 5 * age + 5) * 1.43 * 1.2);
		assertEquals(kcal, prefs().getString("settings_calmax", null));
		assertEquals("Сейчас: " + Float.parseFloat(kcal) + " ккал", s.findPreference("settings_calmax").getSummary());
		edit(s, "settings_calmax", "2000");
		// calc_by_calories splits 2000 kcal by the saved 30/30/40 percentages: 600/4.1 = 146.34 g
		// protein, 600/9.1 = 65.93 g fat and 800/4.1 = 195.12 g carbohydrates.
		tap(s, "calc_by_calories");
		assertEquals("Сейчас: 146.34 г", s.findPreference("settings_prtnmax").getSummary());
		assertEquals("Сейчас: 65.93 г", s.findPreference("settings_fatmax").getSummary());
		assertEquals("Сейчас: 195.12 г", s.findPreference("settings_carbsmax").getSummary());
		edit(s, "height", ""); // an emptied height is missing data too
		// This expects the same text as an earlier toast, so the reset makes sure the toast comes
		// from this tap.
		ShadowToast.reset();
		tap(s, "calc");
		assertEquals(s.getString(R.string.settings_calc_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backupRestoreAndDeleteOldBackups() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Sandwich/backups");
		dir.mkdirs();
		// Three old backups with modification times of 1000000, 2000000 and 3000000 ms; after
		// delete_old_backups, only the first of them is expected to be gone.
		for (int i = 1; i <= 3; i++) {
			File old = new File(dir, "backup_24-01-0" + i + "_10-00-00.sbackup");
			new FileOutputStream(old).close();
			old.setLastModified(i * 1000000L);
		}
		SettingsActivity s = openSettings();
		// The state written by the backup: two items and three values. The item and values changed
		// after it must be undone by the restore.
		eat("Сырник", 0, 150);
		eat("Кефир", 1, 200);
		edit(s, "settings_calmax", "1800");
		edit(s, "current_forearm", "31");
		edit(s, "current_butt", "95");
		tap(s, "settings_make_backup");
		// The backup task finishes the settings activity when done, so that is awaited before the
		// toast is read.
		waitFinish(s);
		assertEquals(s.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());
		eat("Торт", 2, 100);
		s = openSettings();
		edit(s, "settings_calmax", "2500");
		edit(s, "current_forearm", "20");
		edit(s, "current_butt", "80");
		tap(s, "settings_restore");
		Intent chooser = Launcher.next(s);
		ListActivity list = (ListActivity) Launcher.start(chooser);
		// The sorted names put the three fixed files first, so index 3 is expected to be the
		// backup just made.
		String name = sorted(dir.list()).get(3); // the new backup: backup_yy-MM-dd_HH-mm-ss.sbackup
		// The chooser lists each backup as day.month.year hour:minute, so the regex rebuilds that
		// label from the file name.
		String label = name.replaceAll("backup_(..)-(..)-(..)_(..)-(..)-..\\.sbackup", "$3.$2.$1 $4:$5");
		click(list.getListView(), indexOf(list.getListAdapter(), label));
		// The chooser's result is handed back to settings explicitly; only then does the
		// confirmation dialog appear.
		shadowOf(s).receiveResult(chooser, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		yes();
		waitFinish(s);
		assertEquals(s.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
		backToMain(s);
		List<String> texts = Launcher.texts(main.getWindow().getDecorView());
		// 150 g and 200 g of a 200 kcal product give 300 + 400 = 700 kcal, so the item eaten after
		// the backup must be gone.
		assertTrue(texts.toString(), texts.contains("Сырник") && texts.contains("Калории: 700 ккал"));
		assertEquals("1800 31 95", prefs().getString("settings_calmax", null) + " " + prefs().getString("current_forearm", null) + " "
				+ prefs().getString("current_butt", null));
		s = openSettings();
		tap(s, "delete_old_backups");
		yes();
		assertEquals(s.getString(R.string.old_backups_deleted_msg), ShadowToast.getTextOfLatestToast());
		// Sorted, so the check does not depend on the order in which the directory lists its
		// files.
		assertEquals(Arrays.asList("backup_24-01-02_10-00-00.sbackup", "backup_24-01-03_10-00-00.sbackup", name), sorted(dir.list()));
	}

	@Test
	public void resetLeavesEmptyTodayWithDefaultMeals() {
		SettingsActivity s = openSettings();
		eat("Сырник", 0, 150);
		eat("Кефир", 1, 200);
		edit(s, "settings_calmax", "1800");
		tap(s, "reset_all");
		yes();
		assertEquals("Данные сброшены", ShadowToast.getTextOfLatestToast());
		// The back press finishes settings; backToMain then returns its result to Main.
		s.onBackPressed();
		backToMain(s);
		List<String> texts = Launcher.texts(main.getWindow().getDecorView());
		// After a reset, Main shows today, and its title is today's date in long form.
		assertEquals(new SimpleDateFormat("dd MMMM yyyy").format(new Date()), main.getSupportActionBar().getTitle());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Калории: 0 ккал", "Завтрак", "Второй завтрак", "Обед")));
		assertTrue(texts.toString(), !texts.contains("Сырник"));
		assertEquals("2000", prefs().getString("settings_calmax", null));
	}

	@Test
	public void mealsAreAddedRenamedMovedAndRemoved() {
		SettingsActivity s = openSettings();
		// Resetting first gives the default meals, so the final order is known.
		tap(s, "reset_all");
		yes();
		tap(s, "change_meals");
		ListActivity d = (ListActivity) Launcher.start(Launcher.next(s));
		((ViewGroup) d.findViewById(R.id.dem_funcPanel)).getChildAt(0).performClick();
		enterText(d, null, "Перекус");
		longPress(d, "Полдник", R.string.rename);
		enterText(d, "Полдник", "Чай");
		longPress(d, "Перекус", R.string.up);
		longPress(d, "Перекус", R.string.up);
		longPress(d, "Завтрак", R.string.up);
		longPress(d, "Второй завтрак", R.string.remove);
		yes();
		List<String> order = Arrays.asList("Завтрак", "Обед", "Перекус", "Чай", "Ужин");
		// The order after one addition, one rename, three moves and one removal.
		assertEquals(order, Launcher.texts(d.getListView()));
		d.finish();
		s.onBackPressed();
		backToMain(s);
		List<String> texts = Launcher.texts(main.getWindow().getDecorView());
		// Main's screen may show only some meals, so only those shown are kept, and they must be a
		// leading part of the order.
		texts.retainAll(order);
		assertEquals(order.subList(0, texts.size()), texts);
	}

	@Test
	public void aboutAndHowToBuy() {
		SettingsActivity s = openSettings();
		tap(s, "about");
		Activity about = Launcher.start(Launcher.next(s));
		assertEquals(s.getString(R.string.about_booter), about.getTitle());
		String text = ((TextView) about.findViewById(R.id.asa_lic)).getText().toString();
		assertTrue(text, text.contains("Версия БД " + s.getString(R.string.database_version)));
		tap(s, "how_to_buy");
		Activity buy = Launcher.start(Launcher.next(s));
		assertEquals("Как купить полную версию", buy.getTitle());
		assertEquals(s.getString(R.string.how_to_buy_text), ((TextView) buy.findViewById(R.id.asa_lic)).getText().toString());
	}

	@Test
	public void formulaAndWithoutMealsDialogs() {
		SettingsActivity s = openSettings();
		tap(s, "show_formula");
		assertEquals(s.getString(R.string.cdr_how_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The neutral button closes the formula dialog before the next preference is tapped.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		tap(s, "want_without_meals");
		assertEquals(s.getString(R.string.cdr_without_meals_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(s.getString(R.string.cdr_without_meals_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void calculatorSavesProfileAndNorms() {
		ToolsActivity t = openTools();
		View v = fillProfile(t, "80", "180", "50");
		menu(t, R.id.m_tools_calc);
		// 30 + 30 + 50 percent is refused; 40 makes the calculation possible.
		assertEquals(t.getString(R.string.cdr_percent_error), ShadowToast.getTextOfLatestToast());
		type(v, R.id.cdr_edit_carbo_percent, "40");
		menu(t, R.id.m_tools_calc);
		int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
		// Same formula as in the settings test but with a 0.8 factor; the goal typed afterwards
		// (78) still stores these calories.
		double kcal = (10 * 80 + 6.25 * 180 - 5 * age + 5) * 1.43 * 0.8;
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		assertTrue(Launcher.texts(v).contains("Ккал: " + nf.format(kcal) + " ккал"));
		menu(t, R.id.m_tools_info);
		assertEquals(t.getString(R.string.cdr_how_text_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		type(v, R.id.cdr_edit_goal, "78");
		menu(t, R.id.m_tools_save);
		yes();
		assertTrue(t.isFinishing());
		// The displayed value may be grouped, but the stored string is not.
		nf.setGroupingUsed(false);
		assertEquals(nf.format(kcal), prefs().getString("settings_calmax", null));
		// Protein norm is 30% of the calories at 4.1 kcal per gram.
		assertEquals(nf.format(kcal * 0.3 / 4.1), prefs().getString("settings_prtnmax", null));
		// The stored profile: the birth date as year-month-day, the sex and activity spinner
		// positions 1 and 2, goal 78 and carbs 40.
		assertEquals("1990-01-01 80 180 1 2 78 40", prefs().getString("birth_date", null) + " " + prefs().getString("current_weight", null)
				+ " " + prefs().getString("height", null) + " " + prefs().getString("sex", null) + " "
				+ prefs().getString("activity_level", null) + " " + prefs().getString("settings_weight_goal", null) + " "
				+ prefs().getString("carbo_percent", null));
	}

	@Test
	public void negativeNormIsNotSaved() {
		ToolsActivity t = openTools();
		// A weight and height of 1 make the formula negative, so calc refuses the result.
		fillProfile(t, "1", "1", "40");
		menu(t, R.id.m_tools_calc);
		assertEquals(t.getString(R.string.cdr_negative_rate), ShadowToast.getTextOfLatestToast());
		menu(t, R.id.m_tools_save);
		yes();
		// Save is confirmed, but the calorie norm keeps its default of 2000.
		assertEquals("2000", prefs().getString("settings_calmax", null));
	}

	@Test
	public void birthDatePickerSurvivesRecreation() {
		ActivityController<ToolsActivity> c = toolsController();
		c.get().findViewById(R.id.cdr_edit_birthdate).performClick();
		// The picker is open during recreation; it must come back showing the current year, since
		// no date was chosen yet.
		recreate(c);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), picker.getDatePicker().getYear());
		picker.updateDate(1990, 0, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.idle();
		// The date chosen after recreation must reach the new activity's field.
		assertEquals("01.01.1990", ((TextView) c.get().findViewById(R.id.cdr_edit_birthdate)).getText().toString());
	}

	@Test
	public void exportWritesTheEatenListOfTheRange() throws Exception {
		main = Launcher.launch();
		// Two items today and one in meal 1 yesterday; the export must list today's section first.
		eat("Сырник", 0, 150, 0);
		eat("Кефир", 1, 200, 0);
		eat("Торт", 1, 100, 1);
		ToolsActivity t = openTools();
		t.getSupportActionBar().getTabAt(1).select();
		Launcher.idle();
		// Exporting before a range is chosen must report missing dates.
		export(t, R.string.EXPORT_ERROR_DATES_NOT_SPECIFIED);
		View v = t.findViewById(R.id.tools_fragment_place);
		byText(v, t.getString(R.string.THREE_DAYS)).performClick();
		Calendar day = Calendar.getInstance();
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
		String today = f.format(day.getTime());
		day.add(Calendar.DAY_OF_MONTH, -1);
		String yesterday = f.format(day.getTime());
		day.add(Calendar.DAY_OF_MONTH, -1);
		// The file is named from-to by day; THREE_DAYS starts two days before today.
		File txt = new File(Environment.getExternalStorageDirectory(), "Sandwich/export/" + f.format(day.getTime()) + "_" + today + ".txt");
		for (String format : new String[] { "txt", "html" }) {
			((Spinner) v.findViewById(R.id.exp_format)).setSelection(format.equals("txt") ? 0 : 1);
			export(t, R.string.EXPORT_MESSAGE_SUCCESS);
			String out = new String(Files.readAllBytes(txt.toPath().resolveSibling(txt.getName().replace("txt", format))), "UTF-8");
			assertTrue(out, out.indexOf(today) < out.indexOf("Сырник") && out.indexOf("Кефир") < out.indexOf(yesterday)
					&& out.indexOf(yesterday) < out.indexOf("Торт"));
			String meal = format.equals("txt") ? "ОБЕД" : "Обед";
			// The meal heading must appear exactly twice, once per day; the text format writes it
			// in capitals.
			assertEquals(out, 2, out.split(meal, -1).length - 1);
		}
	}

	@Test
	public void exportTabAndDatePickerSurviveRecreation() throws Exception {
		ActivityController<ToolsActivity> c = toolsController();
		// The export tab, its date dialog and the THREE_DAYS range must all survive recreation.
		c.get().getSupportActionBar().getTabAt(1).select();
		Launcher.idle();
		byText(c.get().findViewById(R.id.tools_fragment_place), c.get().getString(R.string.THREE_DAYS)).performClick();
		c.get().findViewById(R.id.exp_from).performClick();
		recreate(c);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2020, 0, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.idle();
		View v = c.get().findViewById(R.id.tools_fragment_place);
		assertEquals("01.01.2020", ((TextView) v.findViewById(R.id.exp_from)).getText().toString());
		// The calculator's field is absent, so the recreated activity shows the export tab.
		assertNull(v.findViewById(R.id.cdr_edit_birthdate));
		export(c.get(), R.string.EXPORT_MESSAGE_SUCCESS); // the end date chosen before is kept
	}

	private static View byText(View v, String text) {
		// Depth-first search returning the first TextView whose text matches, or null when there
		// is none.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = byText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps Export and waits (up to 20 s) for the toast that the export task shows when done. */
	private static void export(ToolsActivity t, int toast) throws InterruptedException {
		String text = t.getString(toast);
		// The reset means the loop waits for a toast from this export and ignores any earlier one
		// with the same text.
		ShadowToast.reset();
		menu(t, R.id.m_export_export);
		// Up to 400 polls 50 ms apart, with the looper idled after each sleep.
		for (int i = 0; i < 400 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			Launcher.idle();
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** In the text dialog that the activity has opened, checks the prefilled text, types the new one and saves it. */
	private static void enterText(Activity from, String shown, String text) {
		// The text dialog is an activity started for a result; its result is returned to the
		// opener by hand, as Robolectric does not deliver it.
		Intent request = Launcher.next(from);
		Activity e = Launcher.start(request);
		EditText edit = (EditText) e.findViewById(R.id.dse_edit);
		assertEquals(shown == null ? "" : shown, edit.getText().toString());
		edit.setText(text);
		e.findViewById(R.id.dse_okBtn).performClick();
		shadowOf(from).receiveResult(request, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		Launcher.idle();
	}

	/** Long-presses the list row showing the text and picks the context menu item with the title. */
	private static void longPress(ListActivity a, String text, int title) {
		Launcher.idle();
		ListView list = a.getListView();
		int i = 0;
		// Only rows currently laid out as children of the list are searched.
		while (!Launcher.texts(list.getChildAt(i)).contains(text))
			i++;
		list.getChildAt(i).performLongClick();
		Launcher.idle();
		// The context menu is a list dialog; its entry is found by the title's text.
		click(ShadowAlertDialog.getLatestAlertDialog().getListView(), indexOf(ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter(), a.getString(title)));
	}

	/** Settings has finished: Main gets its result and comes back to the front. */
	private void backToMain(Activity s) {
		// Delivers the settings result code with no data, then resumes Main, as happens when it
		// comes back to the front.
		shadowOf(main).receiveResult(settingsIntent, shadowOf(s).getResultCode(), null);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		Launcher.idle();
	}

	private static List<String> sorted(String[] names) {
		// Sorts the array in place; the returned list is a view over that same array.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	/** Eats a new product of the user's own list into today's meal at the position, as the app's model calls do. */
	private void eat(String name, int meal, int grams) {
		eat(name, meal, grams, 0);
	}

	/**
	 * Adds a 200 kcal product to list 2 with the next free id, reloads it, and eats the grams at
	 * 12:00 into the meal at the given position of Meal.query on the day daysAgo days back.
	 */
	private void eat(String name, int meal, int grams, int daysAgo) {
		CaltrApp app = (CaltrApp) main.getApplication();
		Product p = new Product(app);
		p.name = name;
		p.calories = 200f;
		p.listId = 2;
		Cursor c = app.getDb().rawQuery("select max(_id) from PRODUCTS", null);
		c.moveToFirst();
		p.id = c.getLong(0) + 1;
		c.close();
		p.create();
		Product e = Product.get(app, p.id);
		c = Meal.query(app);
		c.moveToPosition(meal);
		e.mealId = c.getLong(0);
		c.close();
		// daysAgo × 86400000 ms moves back that many whole days.
		e.eat(Day.getOrCreateByDate(app, new Date(System.currentTimeMillis() - daysAgo * 86400000L)), grams, "12:00");
	}

	/** Waits (up to 20 s) until the activity's background task has finished it. */
	private static void waitFinish(Activity a) throws InterruptedException {
		// Backup and restore finish the settings activity when their task ends; the check fails
		// after 20 s.
		for (int i = 0; i < 400 && !a.isFinishing(); i++) {
			Thread.sleep(50);
			Launcher.idle();
		}
		assertTrue(a.isFinishing());
	}

	/** Fills the calculator: a man born 01.01.1990 (through the date picker), activity 3 of 6, goal 75 kg, 30/30/carbs %. */
	private static View fillProfile(ToolsActivity t, String weight, String height, String carbs) {
		View v = t.findViewById(R.id.tools_fragment_place);
		type(v, R.id.cdr_edit_weight, weight);
		type(v, R.id.cdr_edit_height, height);
		type(v, R.id.cdr_edit_goal, "75");
		type(v, R.id.cdr_edit_prtn_percent, "30");
		type(v, R.id.cdr_edit_fat_percent, "30");
		type(v, R.id.cdr_edit_carbo_percent, carbs);
		((Spinner) v.findViewById(R.id.cdr_sex_spinner)).setSelection(1);
		((Spinner) v.findViewById(R.id.cdr_activity_level_spinner)).setSelection(2);
		v.findViewById(R.id.cdr_edit_birthdate).performClick();
		Launcher.idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker counts months from zero, so 0 is the first month.
		picker.updateDate(1990, 0, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.idle();
		assertEquals("01.01.1990", ((TextView) v.findViewById(R.id.cdr_edit_birthdate)).getText().toString());
		return v;
	}

	/** Presses the positive button of the dialog on screen. */
	private static void yes() {
		// Only the newest alert dialog is pressed, so the dialog expected must be the one last
		// shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.idle();
	}

	/** Runs an options menu item as the framework does when the user taps it in the action bar. */
	private static void menu(Activity a, int id) {
		// The first ActionMenuView in the window holds the options menu; the item must be handled,
		// or the assertion fails.
		ActionMenuView bar = find(a.getWindow().getDecorView(), ActionMenuView.class);
		assertTrue(bar.getMenu().performIdentifierAction(id, 0));
		Launcher.idle();
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(View v, Class<T> cls) {
		// Depth-first search for the first view of the class, or null.
		if (cls.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Sets the text directly, without focus or key events.
	 */
	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** Opens Tools from Main's left menu, keeping the controller that can recreate it. */
	private ActivityController<ToolsActivity> toolsController() {
		main = Launcher.launch();
		openFromMenu(R.string.tools);
		// Built through a Robolectric controller from Main's intent, so the test can later save
		// its state and recreate it.
		ActivityController<ToolsActivity> c = Robolectric.buildActivity(ToolsActivity.class, Launcher.next(main)).setup();
		Launcher.idle();
		return c;
	}

	/** The app goes to the background (its saved state is parcelled, as the system does) and the activity is recreated, as on rotation. */
	private static void recreate(ActivityController<ToolsActivity> c) {
		Launcher.idle();
		Bundle state = new Bundle();
		c.saveInstanceState(state);
		// Writing the bundle to a parcel fails on any value that cannot be parcelled; the parcel
		// is then dropped, and the controller recreates from its own saved state.
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.recycle();
		c.recreate();
		Launcher.idle();
	}

	private ToolsActivity openTools() {
		if (main == null)
			main = Launcher.launch();
		openFromMenu(R.string.tools);
		return (ToolsActivity) Launcher.start(Launcher.next(main));
	}

	private SharedPreferences prefs() {
		// The default preferences that the settings and tools screens write.
		return PreferenceManager.getDefaultSharedPreferences(main);
	}

	/** Opens Settings from Main's left menu. */
	private SettingsActivity openSettings() {
		if (main == null)
			main = Launcher.launch();
		openFromMenu(R.string.settings_title);
		settingsIntent = Launcher.next(main);
		return (SettingsActivity) Launcher.start(settingsIntent);
	}

	private void openFromMenu(int title) {
		ListView menu = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
		// The entry is found by its text and clicked with a real row view.
		click(menu, indexOf(menu.getAdapter(), main.getString(title)));
	}

	private static int indexOf(ListAdapter adapter, Object item) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == item || item.equals(String.valueOf(adapter.getItem(i))))
				return i;
		throw new AssertionError(item + " not listed");
	}

	private static void click(ListView list, int pos) {
		// The row view and item id come from the adapter, so listeners reading either get real
		// values.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
		Launcher.idle();
	}

	/** Taps the preference in the settings list, as the user does. */
	@SuppressWarnings("deprecation")
	private static void tap(PreferenceActivity a, String key) {
		// The Preference object itself is looked up in the adapter by identity.
		click(a.getListView(), indexOf(a.getListView().getAdapter(), a.findPreference(key)));
	}

	/** Taps an EditTextPreference, types the text and presses OK. */
	@SuppressWarnings("deprecation")
	private static void edit(PreferenceActivity a, String key, String text) {
		tap(a, key);
		((EditTextPreference) a.findPreference(key)).getEditText().setText(text);
		yes();
	}

	/** Taps a ListPreference and picks the entry at the position. */
	private static void choose(PreferenceActivity a, String key, int pos) {
		tap(a, key);
		// Clicks the entry at that position in the list dialog the preference opens.
		click(ShadowAlertDialog.getLatestAlertDialog().getListView(), pos);
	}
}
