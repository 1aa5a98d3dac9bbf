/*
 * Static helpers for a calorie-tracking app that work on the app database, the default
 * SharedPreferences and files on storage. The daily-rate path runs from calcRate, which reads
 * profile strings from preferences and derives the age with getAge. It then calls mifflin, which
 * applies the Mifflin-St Jeor equation, an activity multiplier and a goal factor, and splits
 * calories into grams through calcByCalories before the results are written back as preference
 * strings. pushToPreferencesTable and pullFromPreferencesTable copy settings between preferences
 * and a single PREFERENCES row, mapping each key to a column. Methods that take a plain Context
 * cast it to CaltrApp to get the database, so they need the application object, not an Activity.
 */
package org.brivozo.caltr_lite.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.brivozo.caltr_lite.CaltrApp;
import org.brivozo.caltr_lite.R;
import org.brivozo.caltr_lite.database.DbFuncs;
import org.brivozo.caltr_lite.models.Meal;

public final class Etc {

	/**
	 * Pattern used by isDateOfBirthToday to parse stored birth dates; calcRate parses with the
	 * same literal pattern.
	 */
	public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";
	public static final String HUMANREADABLE_DATE_PATTERN = "dd.MM.yyyy";
	public static final String SHORT_DATE_PATTERN = "dd MMM yyyy";
	public static final String FULL_DATE_PATTERN = "dd MMMM yyyy";
	public static final int FREQUENCY_PRODUCTS_COUNT = 30;
	public static final long USER_ID = 1;

	/**
	 * calcByCalories does not read these energy factors; it divides by its own literals (4.1 and
	 * 9.1), so editing these constants leaves computed rates unchanged.
	 */
	public static final float CARBO_CAL = 4.1f;
	public static final float FAT_CAL = 9.3f;
	public static final float PROTEIN_CAL = 4.1f;
	public static final float KJ_KCAL = 4.184f;

	public static final int MAXIMUM_FRACTION_DIGITS = 2;
	/**
	 * Shared formatter capped at two fraction digits by the static block below; calcRate and the
	 * timestamp code build their own local formatters instead of using this one.
	 */
	public static NumberFormat nf = NumberFormat.getInstance();
	public static String DB_FILEPATH = "/data/{package_name}/databases/PrimaryDB.sqlite";
	/**
	 * These paths are relative: deleteOldBackups resolves BACKUP_PATH under external storage,
	 * while deleteTemp uses TMP_PATH exactly as written.
	 */
	public static final String EXPORT_PATH = "Sandwich/export";
	public static final String BACKUP_PATH = "Sandwich/backups";
	public static final String TMP_PATH = "Sandwich/tmp";
	public static final String PHOTO_PATH = "Sandwich/photos";
	public static final String THEME_CHANGE_BACKUP_FILENAME = "themeChangeDBbackup";
	public static final String UPGRADE_BACKUP_FILENAME = "upgradeDBbackup";

	static {
		nf.setMaximumFractionDigits(MAXIMUM_FRACTION_DIGITS);
	}

	/**
	 * Package-private and empty; every member is static, so the class is used without instances.
	 */
	Etc()
	{

	}

	/**
	 * Right-aligns str in a field of the given width with %Ns and then turns every space into
	 * padChar, including spaces inside str itself. Example: lpad("7", 2, '0') formats " 7" and
	 * returns "07". A string longer than length comes back unchanged, because the format does not
	 * truncate.
	 */
	public static String lpad(String str, int length, char padChar) {
		return String.format("%1$" + length + "s", str).replace(' ', padChar);
	}

	/**
	 * Only the minute is zero-padded, so nine past five in the morning reads "5:09".
	 */
	public static String getCurrentTimeString() {
		Calendar cal = Calendar.getInstance();
		String minute = lpad(String.valueOf(cal.get(Calendar.MINUTE)), 2, '0');
		return String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + ":" + minute;
	}

	/**
	 * Picks one of the three splash strings with equal chance, using a fresh Random on each call.
	 */
	public static String getLoadingMessage(Context ctx) {
		int[] messages = { R.string.splash_message_1, R.string.splash_message_2, R.string.splash_message_3 };

		Random rand = new Random();
		int randomNum = rand.nextInt((messages.length));

		return ctx.getString(messages[randomNum]);
	}

	/**
	 * Seeds MEALS with four localized default meals only when the table is empty, numbering
	 * ORDER_NUMBER 0 to 3. It then applies the settings XML defaults and migrates the boolean
	 * settings_minus_stat into the string stat_type.
	 */
	public static void fillWithDefaultValues(Context ctx) {
		SQLiteDatabase db = ((CaltrApp) ctx).getDb();

		Cursor c = db.rawQuery("select count(*) from MEALS", null);
		if (c.moveToFirst()) {
			int mealsNumber = c.getInt(0);
			if (mealsNumber == 0) {
				final String meals[] = { ctx.getString(R.string.default_meal_1), ctx.getString(R.string.default_meal_2), ctx.getString(R.string.default_meal_3),
						ctx.getString(R.string.default_meal_4) };
				// One ContentValues is reused for every insert; each pass overwrites all three
				// keys, so no value leaks from the previous meal.
				ContentValues cv = new ContentValues();
				for (int i = 0; i < meals.length; i++) {
					cv.put("DELETED", 0);
					cv.put("NAME", meals[i]);
					cv.put("ORDER_NUMBER", i);
					DbFuncs.insert(db, "MEALS", null, cv);
				}
			}
		}

		// With readAgain false, defaults from the settings XML are applied only if they have not
		// been applied before, so existing user values stay.
		PreferenceManager.setDefaultValues(ctx, R.xml.settings, false);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The old key is removed in the same commit, so this conversion runs once: true becomes
		// "1" and false becomes "0".
		if (prefs.contains("settings_minus_stat")) {
			boolean minus_stat = prefs.getBoolean("settings_minus_stat", false);
			String stat_type = (minus_stat) ? "1" : "0";
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("stat_type", stat_type);
			editor.remove("settings_minus_stat");
			editor.commit();
		}

		c.close();


	}

	/**
	 * Tables wiped by removeUserData unless a caller lists them as exceptions.
	 */
	public static final String[] USER_TABLES = {
		"USER_PRODUCTS",
		"EATEN_LIST",
		"PREFERENCES",
		"MEALS",
		"TEMPLATE_ITEM",
		"TEMPLATE",
		"DAYS_LIST"
	};

	/**
	 * Deletes every row of each table in USER_TABLES except those named in exceptionTables, where
	 * null means none are excepted. It then reseeds meals through Meal.fillWithDefaults, clears
	 * all default preferences and reapplies the XML defaults. An SQLiteException in any step is
	 * logged, and the later steps, including the preference reset and the toast, are skipped.
	 */
	public static void removeUserData(Context ctx, String[] exceptionTables)
	{
		SQLiteDatabase db = ((CaltrApp)ctx).getDb();

		List<String> exceptionTablesList;

		if (exceptionTables == null)
		{
			exceptionTablesList = new ArrayList<String>();
		}
		else
		{
			exceptionTablesList = Arrays.asList(exceptionTables);
		}

		try
		{
			for (String table:USER_TABLES)
			{
				// Exceptions match only by exact, case-sensitive table name.
				if (!exceptionTablesList.contains(table)) db.delete(table, null, null);
			}

			Meal.fillWithDefaults(db);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

			prefs.edit().clear().commit();
			// readAgain true forces the XML defaults to be applied again, which is needed because
			// clear() has just emptied every key.
			PreferenceManager.setDefaultValues(ctx, R.xml.settings, true);

			Toast.makeText(ctx, "Данные сброшены", Toast.LENGTH_SHORT).show();

		} catch (SQLiteException e) {
			Log.e("SANDWICH", "REMOVE_USER_DATA ERROR: " + e.getMessage());
		}
	}

	/**
	 * monthOfYear is the 0-based Calendar month. The age is the year difference, lowered by one
	 * when this year's birthday has not yet come. Example: born on day 10 of month 5, today is day
	 * 9 of month 5 thirty years later, so 30 becomes 29.
	 */
	public static int getAge(int dayOfMonth, int monthOfYear, int year) {

		Calendar dob = Calendar.getInstance();
		Calendar today = Calendar.getInstance();

		// set() changes only year, month and day and keeps the current time of day, so a birth
		// date of today compares equal rather than after. The lenient Calendar rolls overflow such
		// as day 31 of a 30-day month into the next month.
		dob.set(year, monthOfYear, dayOfMonth);
		if (dob.after(today)) {
			throw new IllegalArgumentException("Can't be born in the future");
		}

		int year1 = today.get(Calendar.YEAR);
		int year2 = dob.get(Calendar.YEAR);
		int age = year1 - year2;

		int month1 = today.get(Calendar.MONTH);
		int month2 = dob.get(Calendar.MONTH);
		if (month2 > month1) {
			age--;
		} else if (month1 == month2) {
			int day1 = today.get(Calendar.DAY_OF_MONTH);
			int day2 = dob.get(Calendar.DAY_OF_MONTH);
			if (day2 > day1) {
				age--;
			}
		}

		return age;
	}

	/**
	 * Compares only day and month of a yyyy-MM-dd string with today; text that does not parse
	 * gives false. In a non-leap current year, a 29 February birthday is reported on 1 March.
	 */
	public static boolean isDateOfBirthToday(String stringDate) {
		boolean result = false;

		Calendar dateOfBirth = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat(DEFAULT_DATE_PATTERN);
		try {
			Date d = df.parse(stringDate);
			dateOfBirth.setTime(d);
		} catch (ParseException e) {
			return result;
		}

		Calendar today = Calendar.getInstance();

		if (dateOfBirth.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) &&
			dateOfBirth.get(Calendar.MONTH) == today.get(Calendar.MONTH)) {

			result = true;

		} else if (!isLeapYear(today.get(Calendar.YEAR)) &&
			dateOfBirth.get(Calendar.DAY_OF_MONTH) == 29 &&
			dateOfBirth.get(Calendar.MONTH) == Calendar.FEBRUARY &&
			today.get(Calendar.DAY_OF_MONTH) == 1 &&
			today.get(Calendar.MONTH) == Calendar.MARCH) {

			result = true;
		}

		return result;
	}

	/**
	 * Gregorian rule: a year divisible by 4 is leap unless it is divisible by 100 and not by 400.
	 */
	public static boolean isLeapYear(int year) {
		return (year % 400 == 0) || (year % 4 == 0 && year % 100 != 0);
	}

	/**
	 * Activity multipliers indexed by the activity_level preference; mifflin needs an index from 0
	 * to 5, and any other index throws ArrayIndexOutOfBoundsException.
	 */
	public static final double[] activityLevels = {1.2, 1.3, 1.43, 1.7, 2, 2.23};

	/**
	 * Basal rate by Mifflin-St Jeor, times the activity multiplier; then 0.8 when current weight
	 * is above the goal, 1.2 when it is below, and unchanged when equal. Example: male, 80, 180,
	 * age 30 gives 800+1125-150+5=1780, times 1.2 gives 2136, and goal 75 gives 2136×0.8=1708.8.
	 * With 30/30/40 percent that yields protein 125.03, fat 56.33 and carbs 166.71. Result keys
	 * are lowercase, unlike calcByCalories.
	 */
	public static ContentValues mifflin(boolean female, double currentWeight, double height, int activityLevelIndex, double weightGoal, double p, double f, double c, int age) {

		double calorieRate;

		if (female) {
			calorieRate = (10 * currentWeight + 6.25 * height - 5 * age - 161);
		} else {
			calorieRate = (10 * currentWeight + 6.25 * height - 5 * age + 5);
		}

		calorieRate = calorieRate * activityLevels[activityLevelIndex];

		if (Double.compare(currentWeight , weightGoal) > 0)
		{
			calorieRate = calorieRate * 0.8;
		} else if (Double.compare(currentWeight , weightGoal) < 0) {
			calorieRate = calorieRate * 1.2;
		}

		Map<String, Double> rates = calcByCalories(calorieRate, p, f, c);
		double proteinRate = rates.get("PROTEIN_RATE");
		double fatRate = rates.get("FAT_RATE");
		double carbsRate = rates.get("CARBS_RATE");

		ContentValues result = new ContentValues();
		result.put("calorie_rate", calorieRate);
		result.put("protein_rate", proteinRate);
		result.put("fat_rate", fatRate);
		result.put("carbs_rate", carbsRate);

		return result;
	}


	/**
	 * Returns false without side effects unless recalc_rate is on. A missing key falls back to
	 * "-1", which acts as a not-set sentinel, and the macro percentages must sum to exactly 100
	 * under float comparison. On success, the four daily limits are written as dot-decimal strings
	 * and true is returned only after the commit.
	 */
	public static boolean calcRate(SharedPreferences prefs) {
		boolean result;

		if (!prefs.getBoolean("recalc_rate", false))
			result = false;
		else try {

			// Commas become dots so that values typed with a decimal comma parse. A value that
			// still is not a number, an emptied one among them, fails the recalculation.
			float current_weight = Float.parseFloat(prefs.getString("current_weight", "-1").replace(",", "."));
			int sex = Integer.parseInt(prefs.getString("sex", "-1").replace(",", "."));
			float height = Float.parseFloat(prefs.getString("height", "-1").replace(",", "."));
			int activityLevel = Integer.parseInt(prefs.getString("activity_level", "-1").replace(",", "."));
			float weight_goal = Float.parseFloat(prefs.getString("settings_weight_goal", "-1").replace(",", "."));
			float prtn_percent = Float.parseFloat(prefs.getString("protein_percent", "-1").replace(",", "."));
			float fat_percent = Float.parseFloat(prefs.getString("fat_percent", "-1").replace(",", "."));
			float carbo_percent = Float.parseFloat(prefs.getString("carbo_percent", "-1").replace(",", "."));
			String birth_date = prefs.getString("birth_date", "");

			// Any sentinel, an empty birth date, or percentages not totalling 100 leave the stored
			// limits untouched.
			if (Float.compare(current_weight, -1) == 0 ||
				Float.compare(height, -1) == 0 ||
				Float.compare(weight_goal, -1) == 0 ||
				Float.compare(prtn_percent, -1) == 0 ||
				Float.compare(fat_percent, -1) == 0 ||
				Float.compare(carbo_percent, -1) == 0 ||
				Float.compare(prtn_percent + fat_percent + carbo_percent, 100) != 0 ||
				sex == -1 || activityLevel == -1 || birth_date.length() == 0) {

				result = false;

			} else {

				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// A birth date that does not parse fails the recalculation.
				try {
					java.util.Date date = sdf.parse(birth_date);
					cal.setTime(date);
				} catch (ParseException e) {
					return false;
				}
				// getAge throws IllegalArgumentException for a birth date in the future; only
				// NumberFormatException is caught below, so that exception reaches the caller.
				int age = getAge(cal.get(Calendar.DATE), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));

				// Sex "0" selects the female constant; every other parsed value except -1 is
				// treated as male.
				ContentValues cv = mifflin(sex == 0 ? true : false, current_weight, height, activityLevel, weight_goal, prtn_percent, fat_percent, carbo_percent, age);
				double calorieRate = cv.getAsDouble("calorie_rate");
				double proteinRate = cv.getAsDouble("protein_rate");
				double fatRate = cv.getAsDouble("fat_rate");
				double carbsRate = cv.getAsDouble("carbs_rate");

				// Formatting is locale-aware, with grouping off so thousands separators cannot
				// appear; the comma-to-dot swap then gives strings that getPrefFloat and
				// Float.parseFloat accept. Example: 1708.8 is stored as "1708.8" even under a
				// comma locale.
				final NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(MAXIMUM_FRACTION_DIGITS);
				nf.setGroupingUsed(false);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("settings_calmax", nf.format(calorieRate).replace(',', '.'));
				editor.putString("settings_prtnmax", nf.format(proteinRate).replace(',', '.'));
				editor.putString("settings_fatmax", nf.format(fatRate).replace(',', '.'));
				editor.putString("settings_carbsmax", nf.format(carbsRate).replace(',', '.'));
				editor.commit();

				result = true;
			}
		} catch (NumberFormatException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Grams per nutrient are percent/100 × kcal ÷ energy factor, with 4.1 for protein and carbs
	 * and 9.1 for fat. Example: 2000 kcal with 30% protein gives 600/4.1 ≈ 146.3.
	 */
	public static Map<String, Double> calcByCalories(double recommendedCalories, double prtn, double fat, double carbo) {

		double proteinRate = prtn / 100 * recommendedCalories / 4.1;
		double fatRate = fat / 100 * recommendedCalories / 9.1;
		double carbsRate = carbo / 100 * recommendedCalories / 4.1;

		Map<String, Double> result = new HashMap<String, Double>();
		result.put("PROTEIN_RATE", proteinRate);
		result.put("FAT_RATE", fatRate);
		result.put("CARBS_RATE", carbsRate);

		return result;
	}


	/**
	 * monthOfYear is 0-based. Because set() keeps the current time of day, today itself is not in
	 * the future and tomorrow is.
	 */
	public static boolean isInFuture(int dayOfMonth, int monthOfYear, int year) {
		Calendar checkedDate = Calendar.getInstance();
		checkedDate.set(year, monthOfYear, dayOfMonth);

		Calendar today = Calendar.getInstance();

		return checkedDate.after(today);
	}

	/**
	 * The id must refer to an EditText. An empty field gives 0; other text goes straight to
	 * Float.parseFloat without the comma swap that getPrefFloat does, so "2,5" throws
	 * NumberFormatException.
	 */
	public static float getValueOrZero(Activity ctx, int id)
	{
		float result;

		EditText et = (EditText)ctx.findViewById(id);
		String stringToParse = et.getText().toString();
		if (stringToParse.length() == 0) {
			result = 0;
		} else {
			result = Float.parseFloat(stringToParse);
		}

		return result;
	}

	/**
	 * A missing or empty value gives 0; commas become dots before parsing, and other non-numeric
	 * text throws NumberFormatException.
	 */
	public static float getPrefFloat(SharedPreferences settings, String key)
	{
		String stringValue = settings.getString(key, "");

		return stringValue.length() == 0 ?
				0 :
				Float.parseFloat(stringValue.replace(",", "."));
	}

	public static void deleteIngredientsWithoutProducts(Context ctx) {
		Log.w("SANDWICH", "Deleting Ingredient");
		SQLiteDatabase db = ((CaltrApp) ctx).getDb();
		// Removes ingredients whose PRODUCTFK is above the highest product id. When PRODUCTS is
		// empty, MAX is NULL, the comparison is NULL, and no row is deleted.
		int deleted = DbFuncs.delete(db, "INGRIDIENTS", "PRODUCTFK > (select MAX(_id) from PRODUCTS)", null);
		Log.w("SANDWICH", "Deleted " + deleted + " Ingredient");
	}

	/**
	 * "light" and "dark" select their styles, and any other value, including the default "holo",
	 * keeps the Sherlock light theme with a dark action bar. setTheme affects only views created
	 * afterwards, so this must run before the layout is set.
	 */
	public static int initTheme(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String theme = prefs.getString("theme", "holo");
		int themeID = R.style.Theme_Sherlock_Light_DarkActionBar;

		if (theme.equals("light")) {
			themeID = R.style.lightTheme;
		}
		else if (theme.equals("dark")) {
			themeID = R.style.darkTheme;
		}

		activity.setTheme(themeID);

		return themeID;
	}

	/**
	 * Deletes only the direct entries of the temp folder; File.delete fails on subfolders that
	 * still hold files.
	 */
	public static void deleteTemp() {
		File folder = new File(TMP_PATH);
		if (folder.exists()) {
			File[] files = folder.listFiles();
			for (File file : files) {
				file.delete();
			}
		}
	}

	public static void deleteOldBackups() {
		File folder = new File(Environment.getExternalStorageDirectory(), BACKUP_PATH);
		if (folder.exists()) {
			File[] files = folder.listFiles();

			// Sorts oldest first by last-modified time, so the files to delete sit at the low
			// indices.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File object1, File object2) {
					return Long.valueOf(object1.lastModified()).compareTo(object2.lastModified());
				}
			});

			// keep only the three newest backups
			for (int i = 0; i < files.length - 3; i++) {
				// Example: with five backups, indices 0 and 1 are deleted; with three or fewer,
				// the loop does not run.
				files[i].delete();
			}
		}
	}

	/**
	 * A column that is absent reads as false; a present one is true only when it holds exactly 1.
	 */
	private static boolean getBoolean(Cursor c, String param)
	{
		int colIndex = c.getColumnIndex(param);

		if (colIndex != -1)
			return c.getInt(colIndex) == 1;
		else
			return false;
	}

	/**
	 * Copies the first PREFERENCES row into default preferences and does nothing when the table is
	 * empty. Flag columns go through getBoolean, so a missing flag column reads as false; string
	 * columns are read directly and must exist.
	 */
	public static void pullFromPreferencesTable(Context ctx, SQLiteDatabase db) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();

		Cursor c = db.rawQuery("select * from PREFERENCES LIMIT 1", null);
		if (c.moveToFirst()) {

			// MINUS_STAT is kept as a string under stat_type; pushToPreferencesTable parses it
			// back to an int.
			editor.putString("stat_type", c.getString(c.getColumnIndex("MINUS_STAT")));

			editor.putBoolean("recalc_rate", getBoolean(c, "RECALC_RATE"));
			editor.putBoolean("is_only_portrait", getBoolean(c, "BLOCK_ORIENTATION"));
			editor.putBoolean("show_time", getBoolean(c, "SHOW_TIME"));
			editor.putBoolean("show_portion_first", getBoolean(c, "SHOW_PORTION_FIRST"));

			editor.putString("settings_calmax", c.getString(c.getColumnIndex("CAL_MAX")));
			editor.putString("settings_prtnmax", c.getString(c.getColumnIndex("PRTN_MAX")));
			editor.putString("settings_fatmax", c.getString(c.getColumnIndex("FAT_MAX")));
			editor.putString("settings_carbsmax", c.getString(c.getColumnIndex("CARBS_MAX")));

			editor.putString("settings_weight_goal", c.getString(c.getColumnIndex("WEIGHT_GOAL")));
			editor.putString("current_weight", c.getString(c.getColumnIndex("WEIGHT")));

			editor.putString("current_fat_percent", c.getString(c.getColumnIndex("CURRENT_FAT_PERCENT")));
			editor.putString("current_waist", c.getString(c.getColumnIndex("CURRENT_WAIST")));
			editor.putString("current_neck", c.getString(c.getColumnIndex("CURRENT_NECK")));
			editor.putString("current_shoulders", c.getString(c.getColumnIndex("CURRENT_SHOULDERS")));
			editor.putString("current_chest", c.getString(c.getColumnIndex("CURRENT_CHEST")));
			editor.putString("current_arm", c.getString(c.getColumnIndex("CURRENT_ARM")));
			editor.putString("current_forearm", c.getString(c.getColumnIndex("CURRENT_FOREARM")));
			editor.putString("current_butt", c.getString(c.getColumnIndex("CURRENT_BUTT")));
			editor.putString("current_hip", c.getString(c.getColumnIndex("CURRENT_HIP")));
			editor.putString("current_calf", c.getString(c.getColumnIndex("CURRENT_CALF")));

			editor.putString("settings_fat_percent_goal", c.getString(c.getColumnIndex("GOAL_FAT_PERCENT")));
			editor.putString("settings_waist_goal", c.getString(c.getColumnIndex("GOAL_WAIST")));
			editor.putString("settings_neck_goal", c.getString(c.getColumnIndex("GOAL_NECK")));
			editor.putString("settings_shoulders_goal", c.getString(c.getColumnIndex("GOAL_SHOULDERS")));
			editor.putString("settings_chest_goal", c.getString(c.getColumnIndex("GOAL_CHEST")));
			editor.putString("settings_arm_goal", c.getString(c.getColumnIndex("GOAL_ARM")));
			editor.putString("settings_forearm_goal", c.getString(c.getColumnIndex("GOAL_FOREARM")));
			editor.putString("settings_butt_goal", c.getString(c.getColumnIndex("GOAL_BUTT")));
			editor.putString("settings_hip_goal", c.getString(c.getColumnIndex("GOAL_HIP")));
			editor.putString("settings_calf_goal", c.getString(c.getColumnIndex("GOAL_CALF")));

			editor.putString("height", c.getString(c.getColumnIndex("HEIGHT")));
			editor.putString("birth_date", c.getString(c.getColumnIndex("BIRTHDATE")));
			editor.putString("sex", c.getString(c.getColumnIndex("SEX")));
			editor.putString("activity_level", c.getString(c.getColumnIndex("ACTIVITY_LEVEL")));

			editor.putString("protein_percent", c.getString(c.getColumnIndex("PRTN_PERCENT")));
			editor.putString("fat_percent", c.getString(c.getColumnIndex("FAT_PERCENT")));
			editor.putString("carbo_percent", c.getString(c.getColumnIndex("CARBO_PERCENT")));

			editor.putString("UUID", c.getString(c.getColumnIndex("UUID")));
			editor.putBoolean("first_sync", getBoolean(c, "FIRST_SYNC"));
			editor.putBoolean("show_weight", getBoolean(c, "SHOW_WEIGHT"));
			editor.putBoolean("show_manufacturer", getBoolean(c, "SHOW_MANUFACTURER"));
			editor.putBoolean("big_meals", getBoolean(c, "BIG_MEALS"));

			editor.putBoolean("autoswitch", getBoolean(c, "AUTOSWITCH"));

			editor.putString("default_quantity", c.getString(c.getColumnIndex("DEFAULT_QUANTITY")));



			// Commits all keys at once, so readers never see a half-copied row.
			editor.commit();
		}
	}

	/**
	 * Convenience overload that takes the database from the CaltrApp context.
	 */
	public static void pushToPreferencesTable(Context ctx)
	{
		SQLiteDatabase db = ((CaltrApp)ctx).getDb();
		pushToPreferencesTable(ctx, db);
	}

	/**
	 * Builds one row from preferences, falling back to defaults for missing keys, and writes it
	 * with _id 0. It updates when the table has any row and inserts otherwise. The update only
	 * reaches the row whose _id is 0, and an SQLiteException such as a missing table is logged
	 * with nothing written.
	 */
	public static void pushToPreferencesTable(Context ctx, SQLiteDatabase db) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);

		try {
			int stat_type = Integer.parseInt(settings.getString("stat_type", "0"));
			int autoswitch;
			int recalc_rate = settings.getBoolean("recalc_rate", false) ? 1 : 0;
			int block_orientation = settings.getBoolean("is_only_portrait", false) ? 1 : 0;
			int show_time = settings.getBoolean("show_time", false) ? 1 : 0;
			int show_portion_first = settings.getBoolean("show_portion_first", true) ? 1 : 0;

			int show_weight = settings.getBoolean("show_weight", false) ? 1 : 0;
			int show_manufacturer = settings.getBoolean("show_manufacturer", false) ? 1 : 0;
			int big_meals = settings.getBoolean("big_meals", false) ? 1 : 0;
			autoswitch = settings.getBoolean("autoswitch", true) ? 1 : 0;

			String default_quantity = settings.getString("default_quantity", "100");

			String calmax = settings.getString("settings_calmax", "0");
			String prtnmax = settings.getString("settings_prtnmax", "0");
			String fatmax = settings.getString("settings_fatmax", "0");
			String carbsmax = settings.getString("settings_carbsmax", "0");

			String weight_goal = settings.getString("settings_weight_goal", "0");
			String current_weight = settings.getString("current_weight", "0");
			String current_fat_percent = settings.getString("current_fat_percent", "0");
			String current_waist = settings.getString("current_waist", "0");
			String current_neck = settings.getString("current_neck", "0");
			String current_shoulders = settings.getString("current_shoulders", "0");
			String current_chest = settings.getString("current_chest", "0");
			String current_arm = settings.getString("current_arm", "0");
			String current_forearm = settings.getString("current_forearm", "0");
			String current_butt = settings.getString("current_butt", "0");
			String current_hip = settings.getString("current_hip", "0");
			String current_calf = settings.getString("current_calf", "0");

			String goal_fat_percent = settings.getString("settings_fat_percent_goal", "0");
			String goal_waist = settings.getString("settings_waist_goal", "0");
			String goal_neck = settings.getString("settings_neck_goal", "0");
			String goal_shoulders = settings.getString("settings_shoulders_goal", "0");
			String goal_chest = settings.getString("settings_chest_goal", "0");
			String goal_arm = settings.getString("settings_arm_goal", "0");
			String goal_forearm = settings.getString("settings_forearm_goal", "0");
			String goal_butt = settings.getString("settings_butt_goal", "0");
			String goal_hip = settings.getString("settings_hip_goal", "0");
			String goal_calf = settings.getString("settings_calf_goal", "0");

			String height = settings.getString("height", "0");
			String birth_date = settings.getString("birth_date", "0");
			String sex = settings.getString("sex", "0");
			String theme = settings.getString("theme", "holo");
			String activity_level = settings.getString("activity_level", "0");

			String prtn_percent = settings.getString("protein_percent", "0");
			String fat_percent = settings.getString("fat_percent", "0");
			String carbo_percent = settings.getString("carbo_percent", "0");

			String uuid = settings.getString("UUID", "");
			int first_sync = settings.getBoolean("FIRST_SYNC", true) ? 1 : 0;

			ContentValues cv = new ContentValues();
			cv.put("FIRST_SYNC", first_sync);
			cv.put("MINUS_STAT", stat_type);
			cv.put("BLOCK_ORIENTATION", block_orientation);
			cv.put("CAL_MAX", calmax);
			cv.put("PRTN_MAX", prtnmax);
			cv.put("FAT_MAX", fatmax);
			cv.put("CARBS_MAX", carbsmax);
			cv.put("WEIGHT_GOAL", weight_goal);
			cv.put("WEIGHT", current_weight);
			cv.put("HEIGHT", height);
			cv.put("BIRTHDATE", birth_date);
			cv.put("SEX", sex);
			cv.put("ACTIVITY_LEVEL", activity_level);

			cv.put("PRTN_PERCENT", prtn_percent);
			cv.put("FAT_PERCENT", fat_percent);
			cv.put("CARBO_PERCENT", carbo_percent);

			cv.put("CURRENT_FAT_PERCENT", current_fat_percent);
			cv.put("CURRENT_WAIST", current_waist);
			cv.put("CURRENT_NECK", current_neck);
			cv.put("CURRENT_SHOULDERS", current_shoulders);
			cv.put("CURRENT_CHEST", current_chest);
			cv.put("CURRENT_ARM", current_arm);
			cv.put("CURRENT_FOREARM", current_forearm);
			cv.put("CURRENT_BUTT", current_butt);
			cv.put("CURRENT_HIP", current_hip);
			cv.put("CURRENT_CALF", current_calf);

			cv.put("GOAL_FAT_PERCENT", goal_fat_percent);
			cv.put("GOAL_WAIST", goal_waist);
			cv.put("GOAL_NECK", goal_neck);
			cv.put("GOAL_SHOULDERS", goal_shoulders);
			cv.put("GOAL_CHEST", goal_chest);
			cv.put("GOAL_ARM", goal_arm);
			cv.put("GOAL_FOREARM", goal_forearm);
			cv.put("GOAL_BUTT", goal_butt);
			cv.put("GOAL_HIP", goal_hip);
			cv.put("GOAL_CALF", goal_calf);

			cv.put("CURRENT_FAT_PERCENT", current_fat_percent);
			cv.put("CURRENT_FAT_PERCENT", current_fat_percent);

			cv.put("SHOW_TIME", show_time);
			cv.put("RECALC_RATE", recalc_rate);

			cv.put("UUID", uuid);
			cv.put("SHOW_PORTION_FIRST", show_portion_first);

			cv.put("THEME", theme);

			// Default "no" marks a missing default_quantity key; only when the key exists are
			// these four columns written.
			String defaultQuantityFromLite = settings.getString("default_quantity", "no");
			if (!defaultQuantityFromLite.equals("no")) {
				cv.put("SHOW_WEIGHT", show_weight);
				cv.put("SHOW_MANUFACTURER", show_manufacturer);
				cv.put("BIG_MEALS", big_meals);
				cv.put("DEFAULT_QUANTITY", default_quantity);
			}

			// the AUTOSWITCH column may be missing in older schemas
			try {
				// This query throws when the column is absent; AUTOSWITCH is then left out of cv,
				// so the later update or insert does not name an unknown column.
				Cursor c = db.rawQuery("select AUTOSWITCH from Preferences", null);
				c.close();
				cv.put("AUTOSWITCH", autoswitch);
			}catch (SQLiteException e){
			}

			final NumberFormat nf = NumberFormat.getInstance();
			nf.setGroupingUsed(false);
			// Seconds since the epoch, formatted without grouping so the string holds digits only.
			String modifiedTime = nf.format(Math.floor(System.currentTimeMillis() / 1000));
			cv.put("MODIFIED_DATE", modifiedTime);

			Cursor c = db.rawQuery("select count(*) from PREFERENCES", null);

			String setWhere = "_id= 0";

			// A failed moveToFirst or a zero count both lead to the insert branch.
			if (c.moveToFirst() && c.getInt(0) != 0) {
				DbFuncs.update(db, "PREFERENCES", cv, setWhere, null);
			} else {
				cv.put("_id", 0);
				db.insert("PREFERENCES", null, cv);
			}

			c.close();

		} catch (SQLiteException e) {
			Log.w("SANDWICH", "There is no Preferences table yet");
			Log.e("SANDWICH", e.getMessage());
		}
	}

	/**
	 * Same seconds string as MODIFIED_DATE in pushToPreferencesTable.
	 */
	public static String getCurrentTimestamp() {
		final NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);
		return nf.format(Math.floor(System.currentTimeMillis() / 1000));
	}

	/**
	 * Sorts most-used products first, then by manufacturer and name; it names a USER_PRODUCTS
	 * column, so the query must join USER_PRODUCTS.
	 */
	public static final String ORDER_STATEMENT = "USER_PRODUCTS.FREQUENCY desc, MANUFACTURER, NAME";
	/**
	 * PRODUCTS._id is aliased as _id because Android's CursorAdapter requires a column with that
	 * name.
	 */
	public static final String SELECTION_PRODUCTS = "PRODUCTS._id as _id, NAME, NAME_LOW, MANUFACTURER, MANUFACTURER_LOW, CALLORIES, PROTEIN, FAT, CARBOHYDRATES, NETTO, IS_ADDED_BY_USER, USER_PRODUCTS.FAVORITED, TAGS, BARCODE, USER_PRODUCTS.FREQUENCY";
}
