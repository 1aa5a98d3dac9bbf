/*
 * Upgrades an existing SQLite schema and its data from an older version number to a newer one.
 * migrate runs a fixed chain of steps in ascending order, each chosen by comparing the starting
 * version with a threshold, so an old database passes through every later step in turn. The steps
 * add columns for soft deletion, timestamps, sync ids, users and lists, drop retired tables, and
 * backfill data, including sync ids read from raw resource files. Later steps rely on tables and
 * columns created by earlier ones.
 */
package org.brivozo.caltr_lite.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.brivozo.caltr_lite.CaltrApp;
import org.brivozo.caltr_lite.R;
import org.brivozo.caltr_lite.models.List;
import org.brivozo.caltr_lite.models.ListUser;
import org.brivozo.caltr_lite.util.FileFunctions;
import org.brivozo.caltr_lite.util.Fixes;

public class Migrations {

	CaltrApp app;
	SQLiteDatabase db;
	int from;
	int to;
	
	public Migrations(Context context, int from, int to, SQLiteDatabase db) {
		// The context must be the CaltrApp instance, otherwise this cast throws; it is kept to
		// read raw resources during migrateTo30.
		this.app = (CaltrApp) context;
		this.db = db;
		this.from = from;
		this.to = to;
		
		Log.w("SANDWICH", "FROM = " + this.from);
		Log.w("SANDWICH", "TO = " + this.to);
	}

	/**
	 * Each step is selected by from alone, and to only decides whether any step runs; for example,
	 * from 29 runs the steps for 30, 31, 32 and 33. The result is always true, and failures
	 * surface as exceptions thrown by the steps.
	 */
	public boolean migrate() {
		if (from<to) {
			if (from < 23) {
				migrateTo20();
			}
			if (from < 25) {
				migrateTo201();
			}
			if (from < 30 ) {
				migrateTo30();
			}
			if (from < 31) {
				migrateTo31();
			}
			if (from < 32) {
				migrateTo32();
			}
			if (from < 33) {
				migrateTo33();
			}
		}
		
		return true;
	}
	
	private boolean migrateTo33() {
		db.execSQL("update LISTS set DOWNLOADED = 1");
		return true;
	}
	
	private boolean migrateTo32() {
		try {
			// A database coming from below 30 already got SHOW_MANUFACTURER in migrateTo30, so the
			// duplicate-column error here is caught to let the chain continue.
			db.execSQL("ALTER TABLE PREFERENCES ADD COLUMN SHOW_MANUFACTURER INTEGER");
		} catch (SQLException sqle) {}
		
		return true;
	}
	
	private boolean migrateTo31() {
		db.execSQL("ALTER TABLE PREFERENCES ADD COLUMN AUTOSWITCH INTEGER");
		// Copies each product's FREQUENCY into its USER_PRODUCTS rows by PRODUCT_ID; rows with no
		// matching product get NULL.
		db.execSQL("update USER_PRODUCTS set FREQUENCY = (select FREQUENCY from PRODUCTS where _ID = USER_PRODUCTS.PRODUCT_ID)");
		
		return true;
	}
	
	private boolean migrateTo30() {
		// The first transaction only changes the schema, and the data backfill runs in a second
		// one, so the new columns exist before they are written.
		db.beginTransaction();
		db.execSQL("create table if not exists LISTS(_id INTEGER primary key autoincrement, KIND INTEGER,NAME TEXT not null,DESCRIPTION TEXT, DELETED INTEGER DEFAULT 0, USER_ID INTEGER not null, DOWNLOADED INTEGER, MODIFIED_DATE TEXT)");
		db.execSQL("create table if not exists LIST_USERS(_id INTEGER primary key autoincrement, KIND INTEGER,USER_ID INTEGER,LIST_ID INTEGER, DELETED INTEGER DEFAULT 0, MODIFIED_DATE TEXT)");
		db.execSQL("create table if not exists USERS(_id INTEGER primary key autoincrement, USERNAME TEXT,PASSWORD TEXT,DELETED INTEGER DEFAULT 0, MODIFIED_DATE TEXT)");
		
		db.execSQL("create table if not exists USER_PRODUCTS(_id INTEGER primary key autoincrement, PRODUCT_ID INTEGER not null, USER_ID INTEGER not null, FAVORITED INTEGER default 0, FREQUENCY INTEGER default 0, HIDDEN INTEGER not null default 0, DELETED INTEGER DEFAULT 0, MODIFIED_DATE TEXT)");

		// Existing products all start on list 1 here; the second transaction moves user-added ones
		// to list 2.
		db.execSQL("ALTER TABLE PRODUCTS ADD COLUMN LIST_ID INTEGER not null default 1");
		db.execSQL("ALTER TABLE EATEN_LIST ADD COLUMN DAY_ID INTEGER");
		db.execSQL("DROP TABLE FREQUENCES");
		db.execSQL("DROP TABLE DELETED_PRODUCTS");
		db.execSQL("DROP TABLE DATABASES");
		db.execSQL("ALTER TABLE PREFERENCES ADD COLUMN DEFAULT_QUANTITY TEXT");
		db.execSQL("ALTER TABLE PREFERENCES ADD COLUMN BIG_MEALS INTEGER");
		db.execSQL("ALTER TABLE PREFERENCES ADD COLUMN SHOW_WEIGHT INTEGER");
		db.execSQL("ALTER TABLE PREFERENCES ADD COLUMN SHOW_MANUFACTURER INTEGER");
		
		// ADD UUID TO ALL DATA
		String [] tables = new String [] {"PRODUCTS", "EATEN_LIST", "DAYS_LIST",
				"INGRIDIENTS", "MEALS", "MEASURES", "PRODUCTS_MEASURES",
				"TEMPLATE", "TEMPLATE_ITEM"};
		
		for (String t : tables) {
			db.execSQL("ALTER TABLE "+ t +" ADD COLUMN SYNC_UUID TEXT");
			if (!t.equals("USERS"))
				db.execSQL("ALTER TABLE "+ t +" ADD COLUMN USER_ID INTEGER not null default 1");
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
		
		db.beginTransaction();
		
		// Creates user 1, the id that DbFuncs.insert stamps on new rows and that the user tables
		// are assigned to below.
		db.execSQL("INSERT INTO  USERS (_ID, USERNAME, PASSWORD, DELETED, MODIFIED_DATE)  VALUES (1, null, null, 0, '0')");
		for (String sql : List.DEFAULT_SQLS)
			db.execSQL(sql);
		for (String sql : ListUser.DEFAULT_SQLS)
			db.execSQL(sql);
		
		db.execSQL("update PRODUCTS_MEASURES set MEASURESFK = 11 where MEASURESFK = 0");
		
		// PRODUCTS
		db.execSQL("UPDATE PRODUCTS set LIST_ID = 1 WHERE IS_ADDED_BY_USER = 0");
		// Built-in products (IS_ADDED_BY_USER = 0) go to list 1 and user 2, and user-added ones to
		// list 2 and user 1; their measure links below get the same users.
		db.execSQL("UPDATE PRODUCTS set LIST_ID = 2 WHERE IS_ADDED_BY_USER = 1");
		db.execSQL("UPDATE PRODUCTS set USER_ID = 1 WHERE IS_ADDED_BY_USER = 1");
		db.execSQL("UPDATE PRODUCTS set USER_ID = 2 WHERE IS_ADDED_BY_USER = 0");
		
		db.execSQL("UPDATE PRODUCTS_MEASURES set USER_ID = 1 WHERE PRODUCTSFK IN (select _id from PRODUCTS where IS_ADDED_BY_USER = 1)");
		db.execSQL("UPDATE PRODUCTS_MEASURES set USER_ID = 2 WHERE PRODUCTSFK IN (select _id from PRODUCTS where IS_ADDED_BY_USER = 0)");
		
		db.execSQL("UPDATE EATEN_LIST set DAY_ID = (select _id from DAYS_LIST where DATE = \"EATEN_DATETIME\")");
		db.execSQL("update PRODUCTS_MEASURES set MEASURESFK = 11 where MEASURESFK = 0");
		// The measure with id 0 is renumbered to 11, matching the MEASURESFK remap above, so links
		// and the measure row stay in step.
		db.execSQL("update MEASURES set _id = 11 where _id = 0");
		
		String [] usertables = new String[] {"EATEN_LIST", "DAYS_LIST",
				"INGRIDIENTS", "MEALS", "MEASURES", 
				"TEMPLATE", "TEMPLATE_ITEM", "USER_PRODUCTS"};
		
		for (String t : usertables) {
			db.execSQL("UPDATE " + t + " set USER_ID = 1");
		}
		
		// PRODUCTS UUID
		Log.d("SANDWICH", "product sync uuid");
		
		ArrayList<String> ids = FileFunctions.readlines(app, R.raw.products_syncuuid);
		// Each resource line must be an id and a sync id separated by one space; for example, "5
		// abc" sets SYNC_UUID to abc on row 5.
		for (String params : ids) {
			String[] uuidpair = params.split(" ");
			Log.d("SANDWICH", "update PRODUCTS set SYNC_UUID = '"+uuidpair[1]+"' where _id = " + uuidpair[0]);
			db.execSQL("update PRODUCTS set SYNC_UUID = '"+uuidpair[1]+"' where _id = " + uuidpair[0]);
		}
		
		ids = FileFunctions.readlines(app, R.raw.products_measures_syncuuid);
		Log.d("SANDWICH", "product measures sync uuid");
		
		for (String params : ids) {
			String[] uuidpair = params.split(" ");
			Log.d("SANDWICH", "update PRODUCTS_MEASURES set SYNC_UUID = '"+uuidpair[1]+"' where _id = " + uuidpair[0]);
			db.execSQL("update PRODUCTS_MEASURES set SYNC_UUID = '"+uuidpair[1]+"' where _id = " + uuidpair[0]);
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
		
		return true;
	}
	
	private boolean migrateTo201() {
		db.execSQL("ALTER TABLE PREFERENCES ADD COLUMN THEME TEXT default 'hold'");
		
		return true;
	}
	
	private boolean migrateTo20() {
		// ADD DELETE AND MODIFIED_DATE COLUMNS
		try {
			String [] tables = new String [] {"PRODUCTS", "EATEN_LIST", "MEALS",
				"DAYS_LIST", "PRODUCTS_MEASURES", "INGRIDIENTS",
				"TEMPLATE_ITEM", "TEMPLATE", "MEASURES", "PREFERENCES"};
			
			for (String t : tables) {
				// The first failing statement, such as a column that already exists, skips the
				// rest of this try block, and the error is only logged.
				db.execSQL("ALTER TABLE " + t + " ADD DELETED INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + t + " ADD MODIFIED_DATE TEXT");
			}
			
			db.execSQL("ALTER TABLE PREFERENCES ADD FIRST_SYNC INTEGER DEFAULT 1");
			db.execSQL("ALTER TABLE PREFERENCES ADD DATABASES TEXT DEFAULT '0'");
			
			// Carries the older IS_DELETED flag into the new DELETED column for meals.
			db.execSQL("UPDATE MEALS set DELETED = IS_DELETED");
			
			// DELETE DOUBLE DAYS
			db.execSQL("DELETE FROM days_list WHERE _id NOT IN (SELECT MAX(_id) FROM days_list GROUP BY date)");
		} catch (SQLException sqle) {
			Log.e("SANDWICH", "SQL EXCEPTION on migrate to 20");
		}
		
		// Runs even when the schema changes above failed.
		Fixes.fillProductsUUID(db);
		return true;
	}
	
}
