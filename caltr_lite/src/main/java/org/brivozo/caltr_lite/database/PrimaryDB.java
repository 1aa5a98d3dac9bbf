/*
 * Defines the layout of the preferences table as string constants and builds its SQL create
 * statement from them. The nested Preferences class holds each column name once, so the create
 * statement and any code that reads or writes these columns share one spelling. The outer class
 * carries the table statement and cannot be instantiated.
 */
package org.brivozo.caltr_lite.database;

import org.brivozo.caltr_lite.models.BasicDbClass;

/**
 * Description of the primary database
 *
 */
@Deprecated
final public class PrimaryDB {

	/**
	 * Private so the class is used only through its static members; no instance is ever created.
	 */
	private PrimaryDB() {
	}

	/**
	 * Table and column names for the preferences table. Each constant's value is the literal
	 * column name used in SQL, so changing a value changes the schema and the queries against
	 * databases that already exist. Only some of these names appear in
	 * DATABASE_CREATE_PREFERENCES, so a name here is not by itself a column of the table built
	 * below.
	 */
	public static final class Preferences extends BasicDbClass {
		public static final String TABLE_NAME = "PREFERENCES";
		public static final String BLOCK_ORIENTATION = "BLOCK_ORIENTATION";
		public static final String SHOW_WEIGHT = "SHOW_WEIGHT";
		public static final String SHOW_MANUFACTURER = "SHOW_MANUFACTURER";
		public static final String SHOW_TIME = "SHOW_TIME";
		/**
		 * The Java name and the stored column name differ: code that refers to STAT_TYPE reads and
		 * writes the MINUS_STAT column.
		 */
		public static final String STAT_TYPE = "MINUS_STAT";
		public static final String BIG_MEALS = "BIG_MEALS";
		public static final String SHOW_PORTION_FIRST = "SHOW_PORTION_FIRST";
		public static final String AUTOSWITCH = "AUTOSWITCH";
		public static final String DEFAULT_QUANTITY = "DEFAULT_QUANTITY";
		public static final String RECALC_RATE = "RECALC_RATE";
		/**
		 * The four MAX limits, like the body measurements below, are declared TEXT in the create
		 * statement, unlike the display flags, which are INTEGER.
		 */
		public static final String CAL_MAX = "CAL_MAX";
		public static final String PRTN_MAX = "PRTN_MAX";
		public static final String FAT_MAX = "FAT_MAX";
		public static final String CARBS_MAX = "CARBS_MAX";
		public static final String WEIGHT_GOAL = "WEIGHT_GOAL";
		public static final String WEIGHT = "WEIGHT";
		public static final String CURRENT_FAT_PERCENT = "CURRENT_FAT_PERCENT";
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
		public static final String UUID = "UUID";
		public static final String FIRST_SYNC = "FIRST_SYNC";
		public static final String DATABASES = "DATABASES";
		public static final String NOT_SHOW_LIST = "NOT_SHOW_LIST";
		public static final String THEME = "THEME";
		public static final String PRTN_PERCENT = "PRTN_PERCENT";
		public static final String FAT_PERCENT = "FAT_PERCENT";
		public static final String CARBO_PERCENT = "CARBO_PERCENT";
	}

	/**
	 * Because of "if not exists", running this statement on a database that already has a
	 * PREFERENCES table does nothing, so a column added here reaches only newly created tables.
	 * The _id column autoincrements. Rows that omit them get FIRST_SYNC 1 and DELETED 0, while
	 * MODIFIED_DATE has no default and stays null unless set. DELETED and MODIFIED_DATE are
	 * written as literals, not taken from Preferences.
	 */
	public static final String DATABASE_CREATE_PREFERENCES = "create table if not exists " +
			Preferences.TABLE_NAME +
			"(_id INTEGER primary key autoincrement, " +
			Preferences.BLOCK_ORIENTATION + " INTEGER, " +
			Preferences.NOT_SHOW_LIST + " INTEGER, " +
			Preferences.SHOW_TIME + " INTEGER, " +
			Preferences.STAT_TYPE + " INTEGER, " +
			Preferences.SHOW_PORTION_FIRST + " INTEGER, " +
			Preferences.RECALC_RATE + " INTEGER, " + 
			Preferences.CAL_MAX + " TEXT, " +
			Preferences.PRTN_MAX + " TEXT, " +
			Preferences.FAT_MAX + " TEXT, " +
			Preferences.CARBS_MAX + " TEXT, " +
			Preferences.WEIGHT_GOAL + " TEXT, " +
			Preferences.WEIGHT + " TEXT, " +
			Preferences.CURRENT_FAT_PERCENT + " TEXT, " +
			Preferences.CURRENT_WAIST + " TEXT, " +
			Preferences.CURRENT_NECK + " TEXT, " +
			Preferences.CURRENT_SHOULDERS + " TEXT, " +
			Preferences.CURRENT_CHEST + " TEXT, " +
			Preferences.CURRENT_ARM + " TEXT, " +
			Preferences.CURRENT_FOREARM + " TEXT, " +
			Preferences.CURRENT_BUTT + " TEXT, " +
			Preferences.CURRENT_HIP + " TEXT, " +
			Preferences.CURRENT_CALF + " TEXT, " +
			Preferences.GOAL_FAT_PERCENT + " TEXT, " +
			Preferences.GOAL_WAIST + " TEXT, " +
			Preferences.GOAL_NECK + " TEXT, " +
			Preferences.GOAL_SHOULDERS + " TEXT, " +
			Preferences.GOAL_CHEST + " TEXT, " +
			Preferences.GOAL_ARM + " TEXT, " +
			Preferences.GOAL_FOREARM + " TEXT, " +
			Preferences.GOAL_BUTT + " TEXT, " +
			Preferences.GOAL_HIP + " TEXT, " +
			Preferences.GOAL_CALF + " TEXT, " +
			Preferences.HEIGHT + " TEXT, " +
			Preferences.SEX + " TEXT, " +
			Preferences.BIRTHDATE + " TEXT, " +
			Preferences.ACTIVITY_LEVEL + " TEXT, " +
			Preferences.PRTN_PERCENT + " TEXT, " +
			Preferences.FAT_PERCENT + " TEXT, " +
			Preferences.CARBO_PERCENT + " TEXT, " +
			Preferences.UUID + " TEXT, " +
			Preferences.FIRST_SYNC + " INTEGER DEFAULT 1, " +
			Preferences.DATABASES + " TEXT, " +
			"DELETED INTEGER DEFAULT 0, " +
			"MODIFIED_DATE TEXT" +
			")";
}
