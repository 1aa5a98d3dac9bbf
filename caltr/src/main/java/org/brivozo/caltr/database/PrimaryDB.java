/*
 * Holds the column names of the PREFERENCES table and the SQL that creates it. The nested
 * Preferences class only gathers string constants, and DATABASE_CREATE_PREFERENCES builds its
 * create statement from those same constants, so renaming a constant changes the schema too. The
 * outer class has no state and can't be instantiated. The create statement covers only part of the
 * columns; the rest come from the upgrade steps in Migrations.
 */
package org.brivozo.caltr.database;

import org.brivozo.caltr.models.BasicDbClass;

/**
 * Marked deprecated, yet the constants are still used to name the columns that other code reads
 * and writes.
 */
@Deprecated
public final class PrimaryDB {
    /**
     * The private constructor keeps the class from being created; only its static members are
     * used.
     */
    private PrimaryDB() {

    }

    /**
     * Each constant's value is the exact column name stored in SQLite, so it must match what
     * Migrations adds with its ALTER TABLE statements.
     */
    public static final class Preferences extends BasicDbClass {
        /**
         * The daily limits and body measurements are declared as TEXT in the create statement, not
         * as numeric columns.
         */
        public static final String CAL_MAX = "CAL_MAX";
        public static final String PRTN_MAX = "PRTN_MAX";
        public static final String FAT_MAX = "FAT_MAX";
        public static final String CARBS_MAX = "CARBS_MAX";
        public static final String WEIGHT_GOAL = "WEIGHT_GOAL";
        public static final String WEIGHT = "WEIGHT";
        public static final String CURRENT_FAT_PERCENT = "CURRENT_FAT_PERCENT";
        /**
         * Each CURRENT_ measurement has a GOAL_ counterpart below, with the same suffix.
         */
        public static final String CURRENT_WAIST = "CURRENT_WAIST";
        public static final String CURRENT_NECK = "CURRENT_NECK";
        public static final String CURRENT_SHOULDERS = "CURRENT_SHOULDERS";
        public static final String CURRENT_CHEST = "CURRENT_CHEST";
        public static final String CURRENT_ARM = "CURRENT_ARM";
        public static final String CURRENT_FOREARM = "CURRENT_FOREARM";
        public static final String CURRENT_BUTT = "CURRENT_BUTT";
        public static final String CURRENT_HIP = "CURRENT_HIP";
        public static final String CURRENT_CALF = "CURRENT_CALF";
        public static final String GOAL_FAT_PERCENT = "GOAL_FAT_PERCENT";
        public static final String GOAL_WAIST = "GOAL_WAIST";
        public static final String GOAL_NECK = "GOAL_NECK";
        public static final String GOAL_SHOULDERS = "GOAL_SHOULDERS";
        public static final String GOAL_CHEST = "GOAL_CHEST";
        public static final String GOAL_ARM = "GOAL_ARM";
        public static final String GOAL_FOREARM = "GOAL_FOREARM";
        public static final String GOAL_BUTT = "GOAL_BUTT";
        public static final String GOAL_HIP = "GOAL_HIP";
        public static final String GOAL_CALF = "GOAL_CALF";
        public static final String HEIGHT = "HEIGHT";
        public static final String SEX = "SEX";
        public static final String BIRTHDATE = "BIRTHDATE";
        public static final String ACTIVITY_LEVEL = "ACTIVITY_LEVEL";
        public static final String PRTN_PERCENT = "PRTN_PERCENT";
        public static final String FAT_PERCENT = "FAT_PERCENT";
        public static final String CARBO_PERCENT = "CARBO_PERCENT";
        public static final String UUID = "UUID";
        /**
         * Created with a default of 1, the same default migrateTo20 gives when it adds the column.
         */
        public static final String FIRST_SYNC = "FIRST_SYNC";
        /**
         * Created here with no default, while migrateTo20 adds it with the default '0'.
         */
        public static final String DATABASES = "DATABASES";
        /**
         * The constant is called STAT_TYPE, but the stored column is MINUS_STAT; queries must use
         * the constant.
         */
        public static final String STAT_TYPE = "MINUS_STAT";
        /**
         * This is the table name, not a column, even though it sits among the column constants.
         */
        public static final String TABLE_NAME = "PREFERENCES";
        public static final String RECALC_RATE = "RECALC_RATE";
        public static final String NOT_SHOW_LIST = "NOT_SHOW_LIST";
        public static final String SHOW_TIME = "SHOW_TIME";
        public static final String SHOW_PORTION_FIRST = "SHOW_PORTION_FIRST";
        public static final String BLOCK_ORIENTATION = "BLOCK_ORIENTATION";
        /**
         * Not in the create statement; migrateTo201 adds it with the default 'hold'.
         */
        public static final String THEME = "THEME";
        /**
         * Not in the create statement; migrateTo31 adds it.
         */
        public static final String AUTOSWITCH = "AUTOSWITCH";
        /**
         * This and BIG_MEALS, SHOW_WEIGHT and SHOW_MANUFACTURER are added by migrateTo30, and
         * SHOW_MANUFACTURER also by migrateTo32.
         */
        public static final String DEFAULT_QUANTITY = "DEFAULT_QUANTITY";
        public static final String BIG_MEALS = "BIG_MEALS";
        public static final String SHOW_WEIGHT = "SHOW_WEIGHT";
        public static final String SHOW_MANUFACTURER = "SHOW_MANUFACTURER";
    }

    /**
     * Because of "if not exists", running it on a database that already has PREFERENCES changes
     * nothing. It creates DELETED and MODIFIED_DATE as literal names, as migrateTo20 adds them to
     * older databases.
     */
    public static final String DATABASE_CREATE_PREFERENCES =
            "create table if not exists " + Preferences.TABLE_NAME + "("
                + "_id INTEGER primary key autoincrement, "
                + Preferences.BLOCK_ORIENTATION + " INTEGER, "
                + Preferences.NOT_SHOW_LIST + " INTEGER, "
                + Preferences.SHOW_TIME + " INTEGER, "
                + Preferences.STAT_TYPE + " INTEGER, "
                + Preferences.SHOW_PORTION_FIRST + " INTEGER, "
                + Preferences.RECALC_RATE + " INTEGER, "
                + Preferences.CAL_MAX + " TEXT, "
                + Preferences.PRTN_MAX + " TEXT, "
                + Preferences.FAT_MAX + " TEXT, "
                + Preferences.CARBS_MAX + " TEXT, "
                + Preferences.WEIGHT_GOAL + " TEXT, "
                + Preferences.WEIGHT + " TEXT, "
                + Preferences.CURRENT_FAT_PERCENT + " TEXT, "
                + Preferences.CURRENT_WAIST + " TEXT, "
                + Preferences.CURRENT_NECK + " TEXT, "
                + Preferences.CURRENT_SHOULDERS + " TEXT, "
                + Preferences.CURRENT_CHEST + " TEXT, "
                + Preferences.CURRENT_ARM + " TEXT, "
                + Preferences.CURRENT_FOREARM + " TEXT, "
                + Preferences.CURRENT_BUTT + " TEXT, "
                + Preferences.CURRENT_HIP + " TEXT, "
                + Preferences.CURRENT_CALF + " TEXT, "
                + Preferences.GOAL_FAT_PERCENT + " TEXT, "
                + Preferences.GOAL_WAIST + " TEXT, "
                + Preferences.GOAL_NECK + " TEXT, "
                + Preferences.GOAL_SHOULDERS + " TEXT, "
                + Preferences.GOAL_CHEST + " TEXT, "
                + Preferences.GOAL_ARM + " TEXT, "
                + Preferences.GOAL_FOREARM + " TEXT, "
                + Preferences.GOAL_BUTT + " TEXT, "
                + Preferences.GOAL_HIP + " TEXT, "
                + Preferences.GOAL_CALF + " TEXT, "
                + Preferences.HEIGHT + " TEXT, "
                + Preferences.SEX + " TEXT, "
                + Preferences.BIRTHDATE + " TEXT, "
                + Preferences.ACTIVITY_LEVEL + " TEXT, "
                + Preferences.PRTN_PERCENT + " TEXT, "
                + Preferences.FAT_PERCENT + " TEXT, "
                + Preferences.CARBO_PERCENT + " TEXT, "
                + Preferences.UUID + " TEXT, "
                + Preferences.FIRST_SYNC + " INTEGER DEFAULT 1, "
                + Preferences.DATABASES + " TEXT, "
                + "DELETED INTEGER DEFAULT 0, "
                + "MODIFIED_DATE TEXT"
            + ")";


}
