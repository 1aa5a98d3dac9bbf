/*
 * Robolectric tests that drive the calendar, indicators, note, camera and chart screens from Main
 * as a user would, then check the rows, fields, preferences and database. day inserts DAYS_LIST
 * rows straight into the app database so the screens have history to show. open stores the intent
 * a parent started in a slot of req and starts it. back hands the child's result to the parent and
 * resumes it, so every open is matched by a back on the same slot. Slot 0 holds screens started
 * from Main, slot 1 the note, camera and chart chooser, and slot 2 the value chooser.
 */
package org.brivozo.caltr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.brivozo.caltr.database.DbFuncs;
import org.brivozo.caltr.models.Day;
import org.brivozo.caltr.util.Etc;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest {
	/**
	 * Intents kept by slot so back can match each result to the request that produced it.
	 */
	private final Intent[] req = new Intent[3];

	/** A day the user kept earlier: its date, then column names and values. */
	private static void day(Main main, String date, Object... columns) {
		ContentValues cv = new ContentValues();
		cv.put("DATE", date);
		// Pairs: index i is the column name and i + 1 its value, stored in String form. For
		// example ("CALLORIES", 1850, "WEIGHT", 81.5) sets two columns.
		for (int i = 0; i < columns.length; i += 2)
			cv.put((String) columns[i], String.valueOf(columns[i + 1]));
		DbFuncs.insert(((CaltrApp) main.getApplication()).getDb(), "DAYS_LIST", null, cv);
	}

	/** Writes a small JPEG, as the camera app does. */
	private static void jpeg(File file) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/**
	 * The system's media scanner, which a camera intent with a file:// output asks (below target
	 * 30) for the Uri of the scanned file: it gives the file's own Uri.
	 */
	private static void mediaScanner() {
		// Only call does work: it returns the Uri of the path passed as arg under EXTRA_STREAM.
		// The other methods return null or 0.
		ContentProvider scanner = new ContentProvider() {
			public boolean onCreate() { return true; }
			public Bundle call(String method, String arg, Bundle extras) {
				Bundle out = new Bundle();
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
				return out;
			}
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		scanner.attachInfo(RuntimeEnvironment.getApplication(), info);
		// Registered under MediaStore.AUTHORITY so the resolver's calls for that authority reach
		// this provider.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, scanner);
	}

	/** Starts the activity that the parent started, pausing the parent as the system does. */
	private static Activity open(Activity parent, Intent[] request, int i) {
		// The parent's next intent is read first, then the parent is paused, then the child
		// starts, in the same order the system uses.
		request[i] = Launcher.next(parent);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(parent);
		return Launcher.start(request[i]);
	}

	/** Hands a result to the parent and resumes it. */
	private static void back(Activity parent, Intent request, int code, Intent data) {
		// receiveResult delivers the result before the parent is resumed, and idle then runs the
		// work this posts.
		shadowOf(parent).receiveResult(request, code, data);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(parent);
		Launcher.idle();
	}

	/** The child finishes (pausing first, as the system does) and the parent gets its result. */
	private static void back(Activity parent, Intent request, Activity child) {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(child);
		// The child is paused before its result code and intent are read and handed to the parent.
		back(parent, request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The shown row of the list that has the text. */
	private static View row(ListView list, String text) {
		// Only rows currently laid out are searched, so the wanted row must be on screen.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Launcher.texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		throw new AssertionError(text + " not in " + Launcher.texts(list));
	}

	private static void click(ListView list, String text) {
		View row = row(list, text);
		// The click carries the row's adapter position, as a real tap would.
		list.performItemClick(row, list.getPositionForView(row), 0);
		Launcher.idle();
	}

	/** Opens a screen from Main's left menu. */
	private Activity menu(Main main, int title) {
		// toggle opens the slide-out menu. Clicking the title in its list starts the screen, which
		// is stored in slot 0.
		main.toggle();
		Launcher.idle();
		click(((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView(), main.getString(title));
		return open(main, req, 0);
	}

	/** Opens the calendar and expands the day. */
	private CalendarActivity calendarDay(Main main, String day) {
		CalendarActivity cal = (CalendarActivity) menu(main, R.string.calendar);
		click(cal.getListView(), day);
		return cal;
	}

	private static void findDay(Activity cal, int year, int month, int day) {
		shadowOf(cal).clickMenuItem(R.id.m_find_day);
		// The picker's month is zero-based, so findDay(cal, 2024, 1, 20) picks 20 February.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.idle();
	}

	private static List<Button> buttons(View view, List<Button> out) {
		// Depth-first in layout order; measure's button indexes depend on this order.
		if (view instanceof Button)
			out.add((Button) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				buttons(((ViewGroup) view).getChildAt(i), out);
		return out;
	}

	/** Taps the field, types the value in the chooser, presses its button and OK. */
	private void measure(IndicatorsActivity ind, int field, String typed, int button) {
		// For example, typed "80" with button 3 (ones minus) leaves 79 before OK is pressed.
		ind.findViewById(field).performClick();
		Activity chooser = open(ind, req, 2);
		((EditText) chooser.findViewById(R.id.bcv_value)).setText(typed);
		List<Button> buttons = buttons(chooser.getWindow().getDecorView(), new ArrayList<Button>());
		buttons.get(button).performClick(); // + and - of the tens, ones and tenths, then OK
		buttons.get(6).performClick();
		back(ind, req[2], chooser);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String today() {
		// Matches the calendar row header for today in the default locale.
		return new java.text.SimpleDateFormat("dd MMMM yyyy").format(new java.util.Date());
	}

	@Test
	public void calendarListsDaysExpandsOneFindsOneAndShowsItInMain() throws IOException {
		Main main = Launcher.launch();
		day(main, "2024-03-05", "CALLORIES", 1850, "WEIGHT", 81.5, "WAIST", 90, "NOTE", "Бегал утром");
		day(main, "2024-02-20", "CALLORIES", 2100, "WEIGHT", 82);
		day(main, "2024-01-15", "IS_HIDDEN", 0);
		day(main, "2024-01-20", "IS_HIDDEN", 1);
		// as a sync brings them: a deleted day, a hidden one with no DELETED; and Main was opened yesterday
		SQLiteDatabase db = ((CaltrApp) main.getApplication()).getDb();
		// The 15 January day is marked deleted, and the hidden 20 January day has DELETED set to
		// NULL.
		db.execSQL("update DAYS_LIST set DELETED = 1 where DATE = ?", new Object[] { "2024-01-15" });
		db.execSQL("update DAYS_LIST set DELETED = null where DATE = ?", new Object[] { "2024-01-20" });
		// Main's own day is moved back one day, so opening the calendar has to add a row for
		// today.
		db.execSQL("update DAYS_LIST set DATE = date(DATE, '-1 day') where _id = ?", new Object[] { main.dayId });
		jpeg(new File(Environment.getExternalStorageDirectory(), "Sandwich/photos/2024-03-05.jpg"));
		CalendarActivity cal = (CalendarActivity) menu(main, R.string.calendar);
		ListView list = cal.getListView();
		row(list, today());
		// The calories are shown with a grouping separator, 2,100.
		assertTrue(Launcher.texts(row(list, "20 February 2024")).toString().contains("Калории: 2,100 ккал"));
		click(list, "05 March 2024");
		List<String> texts = Launcher.texts(row(list, "05 March 2024"));
		assertTrue(texts.toString(), texts.contains("Талия: 90 см") && texts.contains("Бегал утром"));
		assertTrue(((ImageView) row(list, "05 March 2024").findViewById(R.id.ad_photo)).getDrawable() != null);
		findDay(cal, 2024, 1, 20); // already listed: not added again
		// Rows listed: today, yesterday, 5 March and 20 February make 4. The deleted and hidden
		// days are not shown.
		assertEquals(4, list.getCount());
		findDay(cal, 2024, 0, 20); // hidden: shown again
		row(list, "20 January 2024");
		findDay(cal, 2023, 11, 31);
		// 20 January returns (5 rows) and 31 December 2023 is added as a new day, giving 6.
		assertEquals(6, list.getCount());
		row(list, "31 December 2023").performLongClick();
		// A long click ends the calendar with a result that carries the date back to Main.
		assertEquals(CalendarActivity.DAYS_ACTIVITY_RETURNS_DATE, shadowOf(cal).getResultCode());
		back(main, req[0], cal);
		assertEquals("31 December 2023", main.getSupportActionBar().getTitle());
	}

	@Test
	public void indicatorsKeepMeasurementsInTheDayAndTheSettings() {
		Main main = Launcher.launch();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// norms follow the weight; the birth date as a sync brings it when none was set
		prefs.edit().putBoolean("recalc_rate", true).putString("sex", "1").putString("height", "180").putString("activity_level", "2")
				.putString("settings_weight_goal", "75").putString("protein_percent", "30").putString("fat_percent", "30")
				.putString("carbo_percent", "40").putString("current_weight", "80").putString("birth_date", "0")
				.putString("settings_calmax", "2500").commit();
		shadowOf(main).clickMenuItem(R.id.m_weight);
		IndicatorsActivity ind = (IndicatorsActivity) open(main, req, 0);
		measure(ind, R.id.awd_weight, "80", 3); // ones -: 79
		assertEquals("2500", prefs.getString("settings_calmax", null)); // no birth date: the norms stay
		prefs.edit().putString("birth_date", "1990-01-01").commit();
		measure(ind, R.id.awd_weight, "72.5", 2); // ones +: 73.5
		int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
		// With 73.5 kg and 180 cm, the base is 735 + 1125 − 5 × age + 5, multiplied by the test's
		// factors 1.43 and 1.2. Because the birth date is 1 January, the year difference is the
		// exact age on any day.
		assertEquals((10 * 73.5 + 6.25 * 180 - 5 * age + 5) * 1.43 * 1.2, Double.parseDouble(prefs.getString("settings_calmax", null)), 0.01);
		ind.findViewById(R.id.awd_waist).performClick();
		Activity chooser = open(ind, req, 2);
		((EditText) chooser.findViewById(R.id.bcv_value)).setText(".");
		assertEquals(main.getString(R.string.not_number_error), ShadowToast.getTextOfLatestToast());
		buttons(chooser.getWindow().getDecorView(), new ArrayList<Button>()).get(7).performClick(); // cancel
		back(ind, req[2], chooser);
		measure(ind, R.id.awd_waist, "80", 5); // tenths -: 79.9
		assertEquals("73.5", text(ind, R.id.awd_weight));
		assertEquals("79.9", text(ind, R.id.awd_waist));
		ind.onBackPressed();
		back(main, req[0], ind);
		// The weight menu title is the value formatted by Etc.nf followed by the kg unit.
		assertEquals(Etc.nf.format(73.5) + " " + main.getString(R.string.kg), main.weightMenu.getTitle());
		Cursor c = Day.get((CaltrApp) main.getApplication(), main.dayId);
		// The waist is saved in Main's current day row as well as in the preferences.
		assertEquals(79.9, c.getDouble(c.getColumnIndex("WAIST")), 0.001);
		c.close();
		assertEquals("73.5", prefs.getString("current_weight", null));
		assertEquals("79.9", prefs.getString("current_waist", null));
	}

	@Test
	public void noteFromIndicatorsAndFromTheCalendar() {
		Main main = Launcher.launch();
		day(main, "2024-03-05", "NOTE", "Бегал утром");
		shadowOf(main).clickMenuItem(R.id.m_weight);
		IndicatorsActivity ind = (IndicatorsActivity) open(main, req, 0);
		shadowOf(ind).clickMenuItem(R.id.m_note);
		Activity note = open(ind, req, 1);
		((EditText) note.findViewById(R.id.an_note_edit)).setText("Салат на ужин");
		note.onBackPressed();
		back(ind, req[1], note);
		ind.onBackPressed();
		back(main, req[0], ind);
		CalendarActivity cal = calendarDay(main, today());
		assertTrue(Launcher.texts(cal.getListView()).contains("Салат на ужин"));
		click(cal.getListView(), today()); // collapses it
		click(cal.getListView(), "05 March 2024");
		row(cal.getListView(), "05 March 2024").findViewById(R.id.ad_note).performClick();
		note = open(cal, req, 1);
		EditText edit = (EditText) note.findViewById(R.id.an_note_edit);
		assertEquals("Бегал утром", edit.getText().toString());
		String longNote = new String(new char[15]).replace("\0", "Бегал 5 км"); // 150 characters
		edit.setText(longNote);
		note.onBackPressed();
		back(cal, req[1], note);
		click(cal.getListView(), "05 March 2024");
		// Passes only if a shown text equals exactly the first 119 characters of the 150-character
		// note.
		assertTrue(Launcher.texts(cal.getListView()).contains(longNote.substring(0, 119)));
	}

	@Test
	public void photoFromTheCameraShownFromIndicatorsAndFromTheCalendar() throws IOException {
		Main main = Launcher.launch();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's card
		mediaScanner();
		shadowOf(main).clickMenuItem(R.id.m_weight);
		IndicatorsActivity ind = (IndicatorsActivity) open(main, req, 0);
		shadowOf(ind).clickMenuItem(R.id.m_photo);
		Activity cam = open(ind, req, 1);
		assertEquals(View.VISIBLE, cam.findViewById(R.id.c_photo_text).getVisibility()); // no photo yet
		shadowOf(cam).clickMenuItem(R.id.m_photo);
		// The camera app is not started. The test writes the JPEG itself at the EXTRA_OUTPUT path
		// and returns RESULT_OK with no data, as a camera does when given an output file.
		Intent camera = Launcher.next(cam);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(cam);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		back(cam, camera, Activity.RESULT_OK, null);
		ImageView photo = (ImageView) cam.findViewById(R.id.c_photo);
		assertTrue(photo.isShown() && photo.getDrawable() != null);
		cam.onBackPressed();
		back(ind, req[1], cam);
		ind.onBackPressed();
		back(main, req[0], ind);
		CalendarActivity cal = calendarDay(main, today());
		// From the calendar, the photo in today's row opens the same camera screen, which must
		// load the saved photo.
		row(cal.getListView(), today()).findViewById(R.id.ad_photo).performClick();
		cam = open(cal, req, 1);
		photo = (ImageView) cam.findViewById(R.id.c_photo);
		assertTrue(photo.isShown() && photo.getDrawable() != null);
	}

	@Test
	public void chartOfAChosenIndicatorWithGoalAndStatistics() throws ReflectiveOperationException {
		Main main = Launcher.launch();
		day(main, "2024-03-01", "WEIGHT", 82, "NECK", 40);
		day(main, "2024-03-08", "WEIGHT", 81, "NECK", 39);
		day(main, "2024-03-15", "WEIGHT", 80.5, "NECK", 38.5);
		day(main, "2024-03-22", "WEIGHT", 80, "NECK", 0); // neck not measured
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("settings_neck_goal", "37").commit();
		ChartActivity chart = (ChartActivity) menu(main, R.string.ca_header);
		// Before a choice is made, the chart shows weight, and the minimum of 82, 81, 80.5 and 80
		// is 80.
		assertEquals("Минимум: 80 кг", text(chart, R.id.ca_statText3));
		shadowOf(chart).clickMenuItem(R.id.m_chart_choose);
		Activity choose = open(chart, req, 1);
		ExpandableListView groups = (ExpandableListView) choose.findViewById(android.R.id.list);
		click(groups, "Показатели тела");
		click(groups, main.getString(R.string.ca_neck));
		back(chart, req[1], choose);
		// Reflection is used because dataset is a private field of ChartActivity.
		Field field = ChartActivity.class.getDeclaredField("dataset");
		field.setAccessible(true);
		XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) field.get(chart);
		TimeSeries neck = dataset.getSeriesAt(0);
		// Three points, because the 0 neck value of 22 March is left out of the series.
		assertEquals(3, neck.getItemCount());
		assertEquals(40, neck.getY(0), 0);
		assertEquals(38.5, neck.getY(2), 0);
		assertEquals(2, dataset.getSeriesCount()); // the goal line
		assertEquals(37, dataset.getSeriesAt(1).getY(0), 0);
		// (40 + 39 + 38.5) / 3 = 39.1666…, shown as 39.17. The change is last minus first: 38.5 −
		// 40 = −0.5.
		assertEquals("Среднее: 39.17 см", text(chart, R.id.ca_statText1));
		assertEquals("Максимум: 40 см", text(chart, R.id.ca_statText2));
		assertEquals("Минимум: 38.5 см", text(chart, R.id.ca_statText3));
		assertEquals("Изменение: -0.5 см", text(chart, R.id.ca_statText4));
	}
}
