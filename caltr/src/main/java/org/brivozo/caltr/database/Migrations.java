/*
 * Upgrades the database schema and data in place from an old version number to a newer one.
 * migrate runs each step whose threshold is above the old version, in ascending order, so a
 * database older than 23 passes through every step in turn. The steps share the open database
 * handle and the application object, which the version-30 step uses to read raw resource files.
 * Only two steps catch SQLException; an error in any other step is thrown out of migrate.
 */
package org.brivozo.caltr.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.brivozo.caltr.CaltrApp;
import org.brivozo.caltr.R;
import org.brivozo.caltr.models.List;
import org.brivozo.caltr.models.ListUser;
import org.brivozo.caltr.util.FileFunctions;
import org.brivozo.caltr.util.Fixes;

public class Migrations {
    int from, to;
    SQLiteDatabase db;
    CaltrApp app;
    public Migrations(Context context, int from, int to, SQLiteDatabase db) {
        // The context must be the CaltrApp application object; any other Context makes this cast
        // throw ClassCastException.
        app = (CaltrApp) context;
        this.db = db;
        this.from = from;
        this.to = to;
        Log.w("SANDWICH", "FROM = "+ from);
        Log.w("SANDWICH", "TO = "+ to);
    }

    /**
     * The thresholds don't match the step names, so trace them. With from = 30 and to = 33, the
     * checks 30 < 23, 30 < 25 and 30 < 30 fail, so only the steps for 31, 32 and 33 run. When from
     * >= to, nothing runs. The method returns true in every case that doesn't throw.
     */
    public boolean migrate() {
        if (from < to) {
            if (from < 23) {
                migrateTo20();
            }
            if (from < 25) {
                migrateTo201();
            }
            if (from < 30) {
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

    /**
     * migrateTo30 also adds SHOW_MANUFACTURER, so a database that passes through that step hits a
     * duplicate column here, and the catch lets the upgrade go on.
     */
    private boolean migrateTo32() {
        try {
            db.execSQL("ALTER TABLE PREFERENCES ADD COLUMN SHOW_MANUFACTURER INTEGER");
        } catch (SQLException e) {
            // column may already exist
        }
        return true;
    }

    private boolean migrateTo31() {
        db.execSQL("ALTER TABLE PREFERENCES ADD COLUMN AUTOSWITCH INTEGER");
        // Copies each product's FREQUENCY into the matching per-user rows through PRODUCT_ID. A
        // row with no matching product gets null.
        db.execSQL("update USER_PRODUCTS set FREQUENCY = (select FREQUENCY from PRODUCTS where _ID = USER_PRODUCTS.PRODUCT_ID)");
        return true;
    }

    /**
     * Runs in two transactions: the first creates tables, adds columns and drops the old tables;
     * the second fills data into the new columns.
     */
    private boolean migrateTo30() {
        db.beginTransaction();
        db.execSQL("create table if not exists LISTS(_id INTEGER primary key autoincrement, KIND INTEGER,NAME TEXT not null,DESCRIPTION TEXT, DELETED INTEGER DEFAULT 0, USER_ID INTEGER not null, DOWNLOADED INTEGER, MODIFIED_DATE TEXT)");
        db.execSQL("create table if not exists LIST_USERS(_id INTEGER primary key autoincrement, KIND INTEGER,USER_ID INTEGER,LIST_ID INTEGER, DELETED INTEGER DEFAULT 0, MODIFIED_DATE TEXT)");
        db.execSQL("create table if not exists USERS(_id INTEGER primary key autoincrement, USERNAME TEXT,PASSWORD TEXT,DELETED INTEGER DEFAULT 0, MODIFIED_DATE TEXT)");
        db.execSQL("create table if not exists USER_PRODUCTS(_id INTEGER primary key autoincrement, PRODUCT_ID INTEGER not null, USER_ID INTEGER not null, FAVORITED INTEGER default 0, FREQUENCY INTEGER default 0, HIDDEN INTEGER not null default 0, DELETED INTEGER DEFAULT 0, MODIFIED_DATE TEXT)");

        db.execSQL("ALTER TABLE PRODUCTS ADD COLUMN LIST_ID INTEGER not null default 1");
        db.execSQL("ALTER TABLE EATEN_LIST ADD COLUMN DAY_ID INTEGER");
        db.execSQL("DROP TABLE FREQUENCES");
        db.execSQL("DROP TABLE DELETED_PRODUCTS");
        db.execSQL("DROP TABLE DATABASES");

        db.execSQL("ALTER TABLE PREFERENCES ADD COLUMN DEFAULT_QUANTITY TEXT");
        db.execSQL("ALTER TABLE PREFERENCES ADD COLUMN BIG_MEALS INTEGER");
        db.execSQL("ALTER TABLE PREFERENCES ADD COLUMN SHOW_WEIGHT INTEGER");
        db.execSQL("ALTER TABLE PREFERENCES ADD COLUMN SHOW_MANUFACTURER INTEGER");

        // Each listed table gets SYNC_UUID and a USER_ID column that defaults to 1.
        String[] tables = {"PRODUCTS", "EATEN_LIST", "DAYS_LIST", "INGRIDIENTS", "MEALS", "MEASURES", "PRODUCTS_MEASURES", "TEMPLATE", "TEMPLATE_ITEM"};
        for (String t : tables) {
            db.execSQL("ALTER TABLE " + t + " ADD COLUMN SYNC_UUID TEXT");
            if (!t.equals("USERS")) {
                db.execSQL("ALTER TABLE " + t + " ADD COLUMN USER_ID INTEGER not null default 1");
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        db.beginTransaction();
        // The local user gets id 1, the same value as the USER_ID column default and as the owner
        // DbFuncs.insert writes.
        db.execSQL("INSERT INTO  USERS (_ID, USERNAME, PASSWORD, DELETED, MODIFIED_DATE) " +
                " VALUES (1, null, null, 0, '0')");
        for (String sql : List.DEFAULT_SQLS) {
            db.execSQL(sql);
        }
        for (String sql: ListUser.DEFAULT_SQLS) {
            db.execSQL(sql);
        }

        db.execSQL("update PRODUCTS_MEASURES set MEASURESFK = 11 where MEASURESFK = 0");

        // Built-in products (IS_ADDED_BY_USER = 0) go to list 1 and user-added ones to list 2. The
        // ownership below is reversed: user-added products belong to user 1 and built-in ones to
        // user 2. Each product measure follows its product.
        db.execSQL("UPDATE PRODUCTS set LIST_ID = 1 WHERE IS_ADDED_BY_USER = 0");
        db.execSQL("UPDATE PRODUCTS set LIST_ID = 2 WHERE IS_ADDED_BY_USER = 1");

        db.execSQL("UPDATE PRODUCTS set USER_ID = 1 WHERE IS_ADDED_BY_USER = 1");
        db.execSQL("UPDATE PRODUCTS set USER_ID = 2 WHERE IS_ADDED_BY_USER = 0");
        db.execSQL("UPDATE PRODUCTS_MEASURES set USER_ID = 1 WHERE PRODUCTSFK IN (select _id from PRODUCTS where IS_ADDED_BY_USER = 1)");
        db.execSQL("UPDATE PRODUCTS_MEASURES set USER_ID = 2 WHERE PRODUCTSFK IN (select _id from PRODUCTS where IS_ADDED_BY_USER = 0)");
        // Each eaten entry gets the _id of the DAYS_LIST row whose DATE matches; with no match the
        // subquery gives null.
        db.execSQL("UPDATE EATEN_LIST set DAY_ID = (select _id from DAYS_LIST where DATE = \"EATEN_DATETIME\")");
        db.execSQL("update PRODUCTS_MEASURES set MEASURESFK = 11 where MEASURESFK = 0");
        // The references are moved from measure 0 to 11 first, then the measure row itself is
        // renumbered, so the links stay valid.
        db.execSQL("update MEASURES set _id = 11 where _id = 0");

        // assign user tables to the local user
        String[] usertables = {"EATEN_LIST", "DAYS_LIST", "INGRIDIENTS", "MEALS", "MEASURES", "TEMPLATE", "TEMPLATE_ITEM", "USER_PRODUCTS"};
        for (String t: usertables) {
            // This overwrites every row, including those set by the column default, with user 1.
            db.execSQL("UPDATE " + t + " set USER_ID = 1");
        }


        Log.d("SANDWICH", "product sync uuid");
        // Each line of the resource is split on a space: parts[0] is the row _id and parts[1] is
        // the SYNC_UUID. A line without a space throws ArrayIndexOutOfBoundsException. Both values
        // are pasted into the SQL text as they stand.
        ArrayList<String> lines = FileFunctions.readlines(app, R.raw.products_syncuuid);
        for (String line: lines) {
            String[] parts = line.split(" ");
            Log.d("SANDWICH", "update PRODUCTS set SYNC_UUID = '" + parts[1] + "' where _id = " + parts[0]);
            db.execSQL("update PRODUCTS set SYNC_UUID = '" + parts[1] + "' where _id = " + parts[0]);
        }
        lines = FileFunctions.readlines(app, R.raw.products_measures_syncuuid);
        Log.d("SANDWICH", "product measures sync uuid");
        for (String line: lines) {
            String[] parts = line.split(" ");
            Log.d("SANDWICH", "update PRODUCTS_MEASURES set SYNC_UUID = '" + parts[1] + "' where _id = " + parts[0]);
            db.execSQL("update PRODUCTS_MEASURES set SYNC_UUID = '" + parts[1] + "' where _id = " + parts[0]);
        }

        db.setTransactionSuccessful();
        db.endTransaction();


        return true;
    }

    private boolean migrateTo201() {
        db.execSQL("ALTER TABLE PREFERENCES ADD COLUMN THEME TEXT default 'hold'");
        return true;
    }

    /**
     * Adds DELETED and MODIFIED_DATE to each listed table, copies MEALS.IS_DELETED into DELETED,
     * and keeps only the highest _id per date in days_list. The first SQLException stops the rest
     * of the block and is only logged. Fixes.fillProductsUUID runs in any case.
     */
    private boolean migrateTo20() {
        try {
            String[] tables = {"PRODUCTS", "EATEN_LIST", "MEALS", "DAYS_LIST", "PRODUCTS_MEASURES", "INGRIDIENTS", "TEMPLATE_ITEM", "TEMPLATE", "MEASURES", "PREFERENCES"};
            for (String table : tables) {
                db.execSQL("ALTER TABLE " + table + " ADD DELETED INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + table + " ADD MODIFIED_DATE TEXT");
            }
            db.execSQL("ALTER TABLE PREFERENCES ADD FIRST_SYNC INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE PREFERENCES ADD DATABASES TEXT DEFAULT '0'");
            db.execSQL("UPDATE MEALS set DELETED = IS_DELETED");
            db.execSQL("DELETE FROM days_list WHERE _id NOT IN (SELECT MAX(_id) FROM days_list GROUP BY date)");
        } catch (SQLException e) {
            Log.e("SANDWICH", "SQL EXCEPTION on migrate to 20");
        }
        Fixes.fillProductsUUID(db);
        return true;
    }

}
