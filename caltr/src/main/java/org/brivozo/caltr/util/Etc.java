/*
 * Static helpers for a calorie and macronutrient tracker, backed by SQLite and the default
 * SharedPreferences. Profile values are stored as strings in preferences. calcRate parses them,
 * gets the age from getAge, calls mifflin (which calls calcByCalories) and writes the resulting
 * daily limits back as settings_*max strings. pullFromPreferencesTable and pushToPreferencesTable
 * copy the same keys between preferences and the PREFERENCES table, with push writing the row
 * whose _id is 0. removeUserData empties the USER_TABLES tables, resets preferences and then calls
 * fillWithDefaultValues to re-seed meals. Methods that take a Context and use the database cast it
 * to CaltrApp, so they need the application object rather than an Activity.
 */
package org.brivozo.caltr.util;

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

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.brivozo.caltr.CaltrApp;
import org.brivozo.caltr.R;
import org.brivozo.caltr.database.DbFuncs;

public final class Etc {
    /**
     * Both isDateOfBirthToday and calcRate parse birth_date with this pattern, so stored birth
     * dates must be in year-month-day form to be recognised.
     */
    public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";
    public static final String HUMANREADABLE_DATE_PATTERN = "dd.MM.yyyy";
    public static final String SHORT_DATE_PATTERN = "dd MMM yyyy";
    public static final String FULL_DATE_PATTERN = "dd MMMM yyyy";
    /**
     * These paths are relative: deleteOldBackups resolves BACKUP_PATH under the external storage
     * root, while deleteTemp passes TMP_PATH to File as it stands.
     */
    public static final String PHOTO_PATH = "Sandwich/photos";
    public static final String BACKUP_PATH = "Sandwich/backups";
    public static final String TMP_PATH = "Sandwich/tmp";
    public static final String EXPORT_PATH = "Sandwich/export";
    /**
     * Caps decimals in both the shared nf and calcRate's own formatter, so 1708.8456 is printed as
     * 1708.85.
     */
    public static final int MAXIMUM_FRACTION_DIGITS = 2;
    public static final int FREQUENCY_PRODUCTS_COUNT = 30;
    /**
     * Kilojoules per kilocalorie; the three constants that follow are energy factors for protein,
     * fat and carbohydrate.
     */
    public static final float KJ_KCAL = 4.184f;
    public static final float PROTEIN_CAL = 4.1f;
    public static final float FAT_CAL = 9.3f;
    public static final float CARBO_CAL = 4.1f;
    public static final String THEME_CHANGE_BACKUP_FILENAME = "themeChangeDBbackup";
    public static final String UPGRADE_BACKUP_FILENAME = "upgradeDBbackup";
    /**
     * A single mutable formatter shared by all callers, using the default locale and limited to
     * two fraction digits by the static block below; calcRate and getCurrentTimestamp create their
     * own instances instead.
     */
    public static NumberFormat nf = NumberFormat.getInstance();
    public static String DB_FILEPATH = "/data/{package_name}/databases/PrimaryDB.sqlite";

    static {
        nf.setMaximumFractionDigits(MAXIMUM_FRACTION_DIGITS);
    }

    public static final long USER_ID = 1;
    /**
     * Multipliers indexed directly by the activity_level preference, so valid levels are 0 to 5;
     * mifflin indexes this array without a range check.
     */
    public static final double[] activityLevels = new double[]{1.2, 1.3, 1.43, 1.7, 2.0, 2.23};
    /**
     * Column list for a join of PRODUCTS with USER_PRODUCTS; aliasing PRODUCTS._id as _id gives
     * the result a plain _id column.
     */
    public static final String SELECTION_PRODUCTS = "PRODUCTS._id as _id, NAME, NAME_LOW, MANUFACTURER, MANUFACTURER_LOW, CALLORIES, PROTEIN, FAT, CARBOHYDRATES, NETTO, IS_ADDED_BY_USER, USER_PRODUCTS.FAVORITED, TAGS, BARCODE, USER_PRODUCTS.FREQUENCY";
    /**
     * Most frequently used products come first, and ties are broken alphabetically by manufacturer
     * and then by name.
     */
    public static final String ORDER_STATEMENT = "USER_PRODUCTS.FREQUENCY desc, MANUFACTURER, NAME";

    /**
     * Tables that removeUserData empties; PRODUCTS and INGRIDIENTS are not listed, so a reset
     * keeps them.
     */
    public static final String[] USER_TABLES = {"USER_PRODUCTS", "EATEN_LIST", "PREFERENCES", "MEALS",
            "TEMPLATE_ITEM", "TEMPLATE", "DAYS_LIST"};

    Etc() {
    }

    /**
     * Builds a format such as "%1$2s", which right-aligns src in a field of at least length
     * characters, then turns every space into ch. For example ("7", 2, '0') gives " 7" and then
     * "07". A src already longer than length comes back unchanged, and any spaces inside src are
     * replaced as well.
     */
    public static String lpad(String src, int length, char ch) {
        return String.format("%1$" + length + "s", src).replace(' ', ch);
    }

    // Return current time as String with format "H:mm"
    public static String getCurrentTimeString() {
        Calendar cal = Calendar.getInstance();
        String minute = lpad(String.valueOf(cal.get(Calendar.MINUTE)), 2, '0');
        // Only the minutes are padded, so the result looks like 9:05 or 14:30, never 09:05.
        return cal.get(Calendar.HOUR_OF_DAY) + ":" + minute;
    }

    // Return loading message on splash screen
    public static String getLoadingMessage(Context ctx) {
        int[] msgs = new int[]{R.string.splash_message_1, R.string.splash_message_2, R.string.splash_message_3};
        Random rand = new Random();
        // nextInt(3) returns 0, 1 or 2, so every message in msgs can be chosen; a new Random is
        // created on each call.
        int randomNum = rand.nextInt(msgs.length);
        return ctx.getString(msgs[randomNum]);
    }


    /**
     * Seeds the four default meals only when MEALS has no rows, so calling it again never
     * duplicates them. It then applies the settings XML defaults and moves the old boolean setting
     * over to stat_type.
     */
    public static void fillWithDefaultValues(Context ctx) {
        SQLiteDatabase db = ((CaltrApp) ctx).getDb();
        Cursor c = db.rawQuery("select count(*) from MEALS", null);
        if (c.moveToFirst()) {
            if (c.getInt(0) == 0) {
                String[] meals = {ctx.getString(R.string.default_meal_1), ctx.getString(R.string.default_meal_2),
                        ctx.getString(R.string.default_meal_3), ctx.getString(R.string.default_meal_4)};
                // One ContentValues is reused for every insert; each pass overwrites all three
                // keys, so no value carries over from the previous meal. ORDER_NUMBER runs 0 to 3
                // in array order.
                ContentValues cv = new ContentValues();
                for (int i = 0; i < meals.length; i++) {
                    cv.put("DELETED", 0);
                    cv.put("NAME", meals[i]);
                    cv.put("ORDER_NUMBER", i);
                    DbFuncs.insert(db, "MEALS", null, cv);
                }
            }
        }
        // With readAgain false, defaults are applied only if they have not been applied before, so
        // existing user values stay in place.
        PreferenceManager.setDefaultValues(ctx, R.xml.settings, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // If it was minus-stat setting - change it to stat_type
        if (prefs.contains("settings_minus_stat")) {
            boolean isMinusStat = prefs.getBoolean("settings_minus_stat", false);
            // stat_type is stored as a numeric string because pushToPreferencesTable reads it with
            // Integer.parseInt; true maps to "1" and false to "0".
            String s = isMinusStat ? "1" : "0";
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("stat_type", s);
            editor.remove("settings_minus_stat");
            editor.commit();
        }
        // The count cursor is closed on every path through this method, after the preference
        // migration has finished.
        c.close();
    }

    /**
     * A null except_tables is treated as empty, so all seven tables are cleared. Names match
     * exactly and case-sensitively against USER_TABLES. No transaction wraps the deletes, so an
     * SQLiteException stops the loop partway and also skips the preference reset below.
     */
    public static void removeUserData(Context ctx, String[] except_tables) {
        SQLiteDatabase db = ((CaltrApp) ctx).getDb();
        if (except_tables == null) {
            except_tables = new String[]{};
        }
        try {
            for (String item : USER_TABLES) {
                if (!Arrays.asList(except_tables).contains(item)) {
                    db.delete(item, null, null);
                }
            }
            // clean preferences and fill it with default values.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            prefs.edit().clear().commit();
            // readAgain true forces the XML defaults back in after clear() has wiped every key.
            // fillWithDefaultValues then re-seeds MEALS, unless MEALS was excepted and still has
            // rows.
            PreferenceManager.setDefaultValues(ctx, R.xml.settings, true);
            fillWithDefaultValues(ctx);
        } catch (SQLiteException e) {
            Log.e("SANDWICH", "REMOVE_USER_DATA ERROR: " + e.getMessage());
        }
    }

    /**
     * Months are 0-based, as in Calendar. The age is the difference in years, minus one if this
     * year's birthday is still ahead. Example: born on day 20 of month 5 exactly 30 years ago,
     * with today being day 10 of month 5, gives 30 - 1 = 29.
     */
    public static int getAge(int dayOfMonth, int monthOfYear, int year) {

        Calendar today = Calendar.getInstance();
        Calendar dob = Calendar.getInstance();
        dob.set(year, monthOfYear, dayOfMonth);
        if (dob.after(today)) {
            // This exception propagates to the caller; calcRate catches only
            // NumberFormatException, so it passes through calcRate as well.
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
     * Compares day and month only and ignores the year. A 29 February birth date also matches 1
     * March in non-leap years. A string that does not parse with DEFAULT_DATE_PATTERN returns
     * false.
     */
    public static boolean isDateOfBirthToday(String dateOfBirth) {
        boolean result = false;
        Calendar dateOfBirthCal = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat(DEFAULT_DATE_PATTERN);
        try {
            Date d = df.parse(dateOfBirth);
            dateOfBirthCal.setTime(d);
        } catch (ParseException e) {
            return result;
        }
        Calendar today = Calendar.getInstance();
        // && binds tighter than ||, so this reads as "same day and month" or "the whole 29
        // February case".
        if ((dateOfBirthCal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) &&
                (dateOfBirthCal.get(Calendar.MONTH) == today.get(Calendar.MONTH))
                ||
                (!isLeapYear(today.get(Calendar.YEAR)) &&
                        dateOfBirthCal.get(Calendar.DAY_OF_MONTH) == 29 &&
                        dateOfBirthCal.get(Calendar.MONTH) == Calendar.FEBRUARY &&
                        today.get(Calendar.DAY_OF_MONTH) == 1 &&
                        today.get(Calendar.MONTH) == Calendar.MARCH)) {
            result = true;
        }
        return result;
    }

    /**
     * Gregorian rule: years divisible by 400 are leap years; otherwise a year divisible by 4 but
     * not by 100 is. So 400 and 8 are leap years, while 100 and 7 are not.
     */
    public static boolean isLeapYear(int year) {
        return (year % 400 == 0) ||
                (year % 4 == 0 && year % 100 != 0);
    }

    /**
     * Applies the Mifflin-St Jeor formula (weight in kg, height in cm, age in years) and
     * multiplies by the activity factor. It then cuts the result by 20% when weight is above the
     * goal, raises it by 20% when below, and leaves it as is when equal. Example: a man of 80 kg,
     * 180 cm, age 30, level 0, goal 75 gives 800 + 1125 - 150 + 5 = 1780, then 1780 * 1.2 = 2136,
     * then 2136 * 0.8 = 1708.8.
     */
    public static ContentValues mifflin(boolean isWoman, double currentWeight,
                                        double height, int activityLevel,
                                        double goalWeight, double proteinPercent,
                                        double fatPercent, double carbsPercent, int age) {
        double calorieRate;
        if (isWoman) {
            calorieRate = 10 * currentWeight + 6.25 * height - age * 5 - 161;
        } else {
            calorieRate = 10 * currentWeight + 6.25 * height - age * 5 + 5;
        }
        calorieRate = calorieRate * activityLevels[activityLevel];
        if (Double.compare(currentWeight, goalWeight) > 0) {
            calorieRate *= 0.8;
        } else if (Double.compare(currentWeight, goalWeight) < 0) {
            calorieRate *= 1.2;
        }

        // The three keys read below must match what calcByCalories writes, because unboxing a
        // missing entry would throw a NullPointerException.
        Map<String, Double> rates = calcByCalories(
                calorieRate, proteinPercent, fatPercent, carbsPercent);

        double proteinRate = rates.get("PROTEIN_RATE");
        double fatRate = rates.get("FAT_RATE");
        double carbsRate = rates.get("CARBS_RATE");

        // calcRate reads these lowercase keys back with getAsDouble.
        ContentValues result = new ContentValues();
        result.put("calorie_rate", calorieRate);
        result.put("protein_rate", proteinRate);
        result.put("fat_rate", fatRate);
        result.put("carbs_rate", carbsRate);

        return result;
    }

    /**
     * Returns true only when recalc_rate is on, every input is present and the birth date
     * parses. On true it writes the four settings_*max strings. Missing keys fall back to "-1",
     * which the check below treats as unset. Commas are turned into dots so decimal-comma input
     * parses. Empty or non-numeric stored text counts as missing too.
     */
    public static boolean calcRate(SharedPreferences prefs) {
        boolean result = false;
        if (!prefs.getBoolean("recalc_rate", false)) {
            result = false;
        } else try {
            float curWeight = Float.parseFloat(prefs.getString("current_weight", "-1").replace(",", "."));
            // sex is parsed as an integer, and 0 selects the female formula when mifflin is called
            // below.
            int sex = Integer.parseInt(prefs.getString("sex", "-1").replace(",", "."));
            float height = Float.parseFloat(prefs.getString("height", "-1").replace(",", "."));
            int activityLevel = Integer.parseInt(prefs.getString("activity_level", "-1").replace(",", "."));
            float goalWeight = Float.parseFloat(prefs.getString("settings_weight_goal", "-1").replace(",", "."));
            float protein_percent = Float.parseFloat(prefs.getString("protein_percent", "-1").replace(",", "."));
            float fat_percent = Float.parseFloat(prefs.getString("fat_percent", "-1").replace(",", "."));
            float carbo_percent = Float.parseFloat(prefs.getString("carbo_percent", "-1").replace(",", "."));
            String dateOfBirth = prefs.getString("birth_date", "");

            // The percentages must add up to exactly 100 in float arithmetic, so 30 + 20 + 50
            // passes and any other total skips the write. An empty birth_date also fails here,
            // before any date parsing happens.
            if (Float.compare(curWeight, -1f) != 0
                    && Float.compare(height, -1f) != 0
                    && Float.compare(goalWeight, -1f) != 0
                    && Float.compare(protein_percent, -1f) != 0
                    && Float.compare(fat_percent, -1f) != 0
                    && Float.compare(carbo_percent, -1f) != 0
                    && Float.compare((protein_percent + fat_percent + carbo_percent), 100f) == 0
                    && sex != -1
                    && activityLevel != -1
                    && dateOfBirth.length() != 0) {
                Calendar cal = Calendar.getInstance();
                try {
                    // A birth date that fails to parse returns false before any preference is
                    // written.
                    cal.setTime(new SimpleDateFormat(Etc.DEFAULT_DATE_PATTERN).parse(dateOfBirth));
                } catch (ParseException e) {
                    return false;
                }
                int age = getAge(cal.get(Calendar.DAY_OF_MONTH),
                        cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
                ContentValues rates = mifflin(sex == 0, curWeight, height,
                        activityLevel, goalWeight,
                        protein_percent, fat_percent,
                        carbo_percent, age);

                double calorieRate = rates.getAsDouble("calorie_rate");
                double proteinRate = rates.getAsDouble("protein_rate");
                double fatRate = rates.getAsDouble("fat_rate");
                double carbsRate = rates.getAsDouble("carbs_rate");
                // Grouping is turned off so 2136.5 stays "2136.5" rather than "2,136.5". The
                // comma-to-dot replacement below keeps stored values in dot form in comma-decimal
                // locales, so "1708,8" is saved as "1708.8".
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(MAXIMUM_FRACTION_DIGITS);
                nf.setGroupingUsed(false);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("settings_calmax", nf.format(calorieRate).replace(',', '.'));
                editor.putString("settings_prtnmax", nf.format(proteinRate).replace(',', '.'));
                editor.putString("settings_fatmax", nf.format(fatRate).replace(',', '.'));
                editor.putString("settings_carbsmax", nf.format(carbsRate).replace(',', '.'));
                editor.commit();
                result = true;
            } else {
                result = false;
            }
        } catch (NumberFormatException e) {
            result = false;
        }
        return result;
    }

    /**
     * Takes each macro's share of the calories and divides by its energy per gram. Example: 1708.8
     * kcal split 30/20/50 gives 512.64 / 4.1 ≈ 125.0 g protein, 341.76 / 9.1 ≈ 37.6 g fat and
     * 854.4 / 4.1 ≈ 208.4 g carbohydrate. The percentages are not checked here.
     */
    public static Map<String, Double> calcByCalories(double calories, double protein, double fat, double carbo) {
        double proteinRate = protein / 100 * calories / 4.1;
        double fatRate = fat / 100 * calories / 9.1;
        double carbsRate = carbo / 100 * calories / 4.1;

        Map<String, Double> result = new HashMap<String, Double>();
        result.put("PROTEIN_RATE", proteinRate);
        result.put("FAT_RATE", fatRate);
        result.put("CARBS_RATE", carbsRate);
        return result;
    }

    public static boolean isInFuture(int day, int month, int year) { //month is 0-based
        Calendar checkedDate = Calendar.getInstance();
        checkedDate.set(year, month, day);
        // checkedDate keeps the time of day from when it was created, which is no later than the
        // second getInstance(). So today's date returns false, and only later days return true.
        return checkedDate.after(Calendar.getInstance());
    }

    /**
     * The view with this id must be an EditText. Empty text gives 0. Text with a decimal comma or
     * other non-numeric input throws NumberFormatException, because no comma replacement is done
     * here.
     */
    public static float getValueOrZero(Activity ctx, int id) {
        String text = ((EditText) ctx.findViewById(id)).getText().toString();
        return text.length() == 0 ? 0 : Float.parseFloat(text);
    }

    /**
     * A missing or empty value gives 0, and a decimal comma is accepted, so "72,5" becomes 72.5.
     * Any other non-numeric text still throws NumberFormatException.
     */
    public static float getPrefFloat(SharedPreferences prefs, String key) {
        String text = prefs.getString(key, "");
        return text.length() == 0 ? 0 : Float.parseFloat(text.replace(",", "."));
    }

    public static void deleteIngredientsWithoutProducts(Context ctx) {
        Log.w("SANDWICH", "Deleting Ingredient");
        // Removes only ingredients whose PRODUCTFK is greater than the largest product id. Ids
        // below the maximum that point to deleted products are kept. If PRODUCTS is empty, MAX is
        // NULL, the comparison is never true and nothing is deleted.
        int deleted = DbFuncs.delete(((CaltrApp) ctx).getDb(), "INGRIDIENTS", "PRODUCTFK > (select MAX(_id) from PRODUCTS)", null);
        Log.w("SANDWICH", "Deleted " + deleted + " Ingredient");
    }

    /**
     * "light" and "dark" select their own styles. The default "holo" and any unrecognised value
     * fall back to the Sherlock light theme with a dark action bar. setTheme has to run before the
     * activity inflates its views, and the id is returned so callers can compare or reuse it.
     */
    public static int initTheme(Activity activity) {
        String theme = PreferenceManager.getDefaultSharedPreferences(activity).getString("theme", "holo");
        int themeId = R.style.Theme_Sherlock_Light_DarkActionBar;
        if (theme.equals("light")) {
            themeId = R.style.lightTheme;
        } else if (theme.equals("dark")) {
            themeId = R.style.darkTheme;
        }
        activity.setTheme(themeId);
        return themeId;
    }

    public static void deleteTemp() {
        File tmp = new File(TMP_PATH);
        if (tmp.exists()) {
            // Only the direct children are deleted; a subdirectory that still holds files is left
            // in place, because File.delete fails on a non-empty directory.
            for (File child : tmp.listFiles()) {
                child.delete();
            }
        }
    }

    public static void deleteOldBackups() {
        File backupDir = new File(Environment.getExternalStorageDirectory(), BACKUP_PATH);
        if (backupDir.exists()) {
            File[] files = backupDir.listFiles();
            //sort
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
                }
            });
            //delete
            int dirSize = files.length;
            int filesToRemain = 3;
            // With five files this deletes indexes 0 and 1. With three or fewer files the bound is
            // zero or negative, so nothing is deleted.
            for (int i = 0; i < dirSize - filesToRemain; i++) {
                files[i].delete();
            }
        }
    }

    /**
     * A missing column gives false instead of throwing. Any stored value other than 1 also reads
     * as false.
     */
    private static boolean getBoolean(Cursor c, String fieldName) {
        int colIndex = c.getColumnIndex(fieldName);
        if (colIndex != -1) {
            return c.getInt(colIndex) == 1;
        }
        return false;
    }

    /**
     * Copies the first PREFERENCES row into preferences, mirroring pushToPreferencesTable. Boolean
     * columns go through getBoolean, which tolerates a missing column. String columns are read
     * directly, so those columns must exist. If the table has no rows, nothing is written.
     */
    public static void pullFromPreferencesTable(Context ctx, SQLiteDatabase db) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();
        Cursor c = db.rawQuery("select * from PREFERENCES LIMIT 1", null);
        if (c.moveToFirst()) {
            // The MINUS_STAT column holds the stat_type number that pushToPreferencesTable writes
            // there.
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
            //UUID
            editor.putString("UUID", c.getString(c.getColumnIndex("UUID")));
            editor.putBoolean("first_sync", getBoolean(c, "FIRST_SYNC"));
            editor.putBoolean("show_weight", getBoolean(c, "SHOW_WEIGHT"));
            editor.putBoolean("show_manufacturer", getBoolean(c, "SHOW_MANUFACTURER"));
            editor.putBoolean("big_meals", getBoolean(c, "BIG_MEALS"));
            editor.putBoolean("autoswitch", getBoolean(c, "AUTOSWITCH"));
            editor.putString("default_quantity", c.getString(c.getColumnIndex("DEFAULT_QUANTITY")));

            // DATABASES is the comma list built in pushToPreferencesTable. For example, "0,1,2"
            // sets both flags to true and ",1" sets both to false, because only the presence of
            // the characters '0' and '2' is tested.
            String dbs = c.getString(c.getColumnIndex("DATABASES"));
            editor.putBoolean("primary_database", dbs.indexOf('0') > -1);
            editor.putBoolean("users_database", dbs.indexOf('2') > -1);

            //theme
            editor.putString("theme", c.getString(c.getColumnIndex("THEME")));

            editor.commit();
        }
    }

    public static void pushToPreferencesTable(Context ctx) {
        SQLiteDatabase db = ((CaltrApp) ctx).getDb();
        pushToPreferencesTable(ctx, db);
    }

    /**
     * Writes preferences into the PREFERENCES row with _id 0. stat_type is parsed outside the try
     * block, so a non-numeric value throws NumberFormatException out of this method instead of
     * being logged.
     */
    public static void pushToPreferencesTable(Context ctx, SQLiteDatabase db) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // previously minus_stat because it was checkbox
        int statType = Integer.parseInt(settings.getString("stat_type", "0"));
        try {
            int recalcRate = settings.getBoolean("recalc_rate", false) ? 1 : 0;
            int block_orientation = settings.getBoolean("is_only_portrait", false) ? 1 : 0;
            int show_time = settings.getBoolean("show_time", false) ? 1 : 0;
            int first_sync = settings.getBoolean("FIRST_SYNC", true) ? 1 : 0;
            int show_portion_first = settings.getBoolean("show_portion_first", true) ? 1 : 0;

            int showWeight = settings.getBoolean("show_weight", false) ? 1 : 0;
            int showManufacturer = settings.getBoolean("show_manufacturer", false) ? 1 : 0;
            int bigMeals = settings.getBoolean("big_meals", false) ? 1 : 0;
            int autoswitch = settings.getBoolean("autoswitch", true) ? 1 : 0;
            String defaultQuantity = settings.getString("default_quantity", "100");

            String calMax = settings.getString("settings_calmax", "0");
            String prtnMax = settings.getString("settings_prtnmax", "0");
            String fatMax = settings.getString("settings_fatmax", "0");
            String carbsMax = settings.getString("settings_carbsmax", "0");
            String weightGoal = settings.getString("settings_weight_goal", "0");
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
            String birthdate = settings.getString("birth_date", "0");
            String sex = settings.getString("sex", "0");
            String theme = settings.getString("theme", "holo");

            String activityLevel = settings.getString("activity_level", "0");
            String prtn_percent = settings.getString("protein_percent", "0");
            String fat_percent = settings.getString("fat_percent", "0");
            String carbo_percent = settings.getString("carbo_percent", "0");

            String uuid = settings.getString("UUID", "");
            boolean user_db = settings.getBoolean("users_database", false);
            boolean prim_db = settings.getBoolean("primary_database", false);

            // Both flags on gives "0,1,2"; only the user flag gives ",1,2"; neither gives ",1".
            // The pull side reads these back by searching for '0' and '2'.
            String dbs = "";
            dbs += prim_db ? "0" : "";
            dbs += ",1";
            dbs += user_db ? ",2" : "";

            ContentValues cv = new ContentValues();

            cv.put("FIRST_SYNC", first_sync);
            cv.put("MINUS_STAT", statType);
            cv.put("BLOCK_ORIENTATION", block_orientation);
            cv.put("CAL_MAX", calMax);
            cv.put("PRTN_MAX", prtnMax);
            cv.put("FAT_MAX", fatMax);
            cv.put("CARBS_MAX", carbsMax);
            cv.put("WEIGHT_GOAL", weightGoal);
            cv.put("WEIGHT", current_weight);
            cv.put("HEIGHT", height);
            cv.put("BIRTHDATE", birthdate);
            cv.put("SEX", sex);
            cv.put("ACTIVITY_LEVEL", activityLevel);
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
            cv.put("RECALC_RATE", recalcRate);
            cv.put("UUID", uuid);

            cv.put("SHOW_PORTION_FIRST", show_portion_first);

            cv.put("DATABASES", dbs);
            cv.put("THEME", theme);

            // The "no" default tells an absent default_quantity key apart from a stored value. The
            // four display columns are written only once the key exists.
            if (!settings.getString("default_quantity", "no").equals("no")) {
                cv.put("SHOW_WEIGHT", showWeight);
                cv.put("SHOW_MANUFACTURER", showManufacturer);
                cv.put("BIG_MEALS", bigMeals);
                cv.put("DEFAULT_QUANTITY", defaultQuantity);
            }

            // put AUTOSWITCH only if the table already has this column
            try {
                Cursor c = db.rawQuery("select AUTOSWITCH from Preferences", null);
                c.close();
                cv.put("AUTOSWITCH", autoswitch);
            } catch (SQLiteException e) {
            }

            String timestamp = getCurrentTimestamp();
            cv.put("MODIFIED_DATE", timestamp);
            // An empty table gets a new row with _id 0. Otherwise only the row with _id 0 is
            // updated, so rows with other ids are never changed.
            Cursor c = db.rawQuery("select count(*) from PREFERENCES", null);
            if (c.moveToFirst() && c.getInt(0) != 0) {
                DbFuncs.update(db, "PREFERENCES", cv, "_id= " + 0, null);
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

    public static String getCurrentTimestamp() {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        // The integer division by 1000L already drops the milliseconds, so floor changes nothing.
        // With grouping off, the seconds value prints as plain digits with no separators.
        double timestamp = System.currentTimeMillis() / 1000L;
        return nf.format(Math.floor(timestamp));
    }
}
