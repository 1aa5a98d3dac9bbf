/*
 * Maps the EATEN_LIST table, where each row records one product eaten on a day, with its own copy
 * of name, manufacturer and nutrient values plus the day id and meal id it belongs to. Its two
 * queries return raw cursors over a day's rows whose DELETED is not 1, either across all meals
 * joined to MEALS or limited to one meal.
 */
package org.brivozo.caltr_lite.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import org.brivozo.caltr_lite.CaltrApp;

public final class EatenProduct extends BasicProductsClass implements UsersModel {
    public static final String TABLE_NAME = "EATEN_LIST";

    public static final String MEASURE = "MEASUREFK";

    public static final String MEALFK = "MEALFK";
    public static final String DAY_ID = "DAY_ID";
    @Deprecated
    public static final String DATE = "EATEN_DATETIME";
    public static final String TIME = "EATEN_TIME";

    /**
     * WEIGHT here resolves to the inherited QUANTITY column; DAY_ID is matched against DAYS_LIST
     * ids and MEALFK against MEALS._id, with no foreign-key constraint declared.
     */
    public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + "("
            + BaseColumns._ID + " INTEGER primary key autoincrement, "
            + PRODUCT_NAME + " TEXT not null,"
            + PRODUCT_NAME_LOWER_CASE + " TEXT not null,"
            + MANUFACTURER + " TEXT not null,"
            + MANUFACTURER_LOWER_CASE + " TEXT not null,"
            + DAY_ID + " INTEGER,"
            + TIME + " TEXT,"
            + CLRS + " REAL,"
            + PRTN + " REAL, "
            + FAT + " REAL,"
            + CARBOS + " REAL,"
            + WEIGHT + " REAL,"
            + MEALFK + " INTEGER, "
            + USER_ID + " INTEGER, "
            + DELETED + " INTEGER DEFAULT 0, "
            + MODIFIED_DATE + " TEXT)";


    /**
     * Returns an unpositioned cursor the caller must close; the left join keeps products whose
     * MEALFK matches no meal, with their meal columns NULL.
     */
    public static final Cursor getProductsOfDay(CaltrApp app, long dayId) {
        SQLiteDatabase db = app.getDb();

        // _id, NAME and DELETED exist in both tables, so they are qualified and the meal's copies
        // are aliased MEALS__id, MEALS_DELETED and MEALS_NAME to keep the cursor's column names
        // distinct.
        String sql =
                "select " + TABLE_NAME + "." + BaseColumns._ID + "," + TABLE_NAME + "." + PRODUCT_NAME + ", "
                        + MANUFACTURER + ", "
                        + CLRS + ", "
                        + PRTN + ", "
                        + FAT + ", "
                        + CARBOS + ", "
                        + WEIGHT + ", "
                        + TIME + ", "
                        + Meal.TABLE_NAME + "." + BaseColumns._ID + " as " + Meal.TABLE_NAME
                        + "_" + BaseColumns._ID + ", "
                        + Meal.TABLE_NAME + "." + Meal.DELETED + " as " + Meal.TABLE_NAME
                        + "_" + Meal.DELETED + ","
                        + Meal.TABLE_NAME + "." + Meal.NAME + " as " + Meal.TABLE_NAME + "_" + Meal.NAME
                        + " from " + TABLE_NAME
                        + " left join " + Meal.TABLE_NAME + " on " + Meal.TABLE_NAME + "." + BaseColumns._ID
                        + " = " + MEALFK
                        + " where " + DAY_ID + " = " + dayId + " and " + TABLE_NAME + "." + DELETED + " <> 1"
                        + " order by " + Meal.TABLE_NAME + "_" + Meal.DELETED + " asc, " + Meal.ORDER + " desc";
        // Products without a meal have a NULL MEALS_DELETED, which SQLite sorts before 0, so they
        // come first; then live meals before deleted ones, each by ORDER_NUMBER from highest to
        // lowest, with no order among products of one meal.
        return db.rawQuery(sql, null);
    }

    /**
     * Same product columns as getProductsOfDay but without the join, limited to one meal on one
     * day and to rows whose DELETED is not 1; the caller closes the cursor.
     */
    public static Cursor getProductsByMealId(CaltrApp app, long dayId, long mealId) {
        SQLiteDatabase db = app.getDb();
        String sql =
                "select " + TABLE_NAME + "." + BaseColumns._ID + "," + TABLE_NAME + "." + PRODUCT_NAME + ", "
                        + MANUFACTURER + ", "
                        + CLRS + ", "
                        + PRTN + ", "
                        + FAT + ", "
                        + CARBOS + ", "
                        + WEIGHT + ", "
                        + TIME
                        + " from " + TABLE_NAME
                        + " where " + MEALFK + " = " + mealId + " and " + DAY_ID
                        + " = " + dayId + " and " + TABLE_NAME + "." + DELETED + " <> 1";

        return db.rawQuery(sql, null);
    }
}
