/*
 * Model for EATEN_LIST, where each row records a food eaten on a day with its own copy of name,
 * manufacturer, nutrient values and weight. Rows link to a day through DAY_ID and to a meal
 * through MEALFK. Both query helpers return cursors over a day's rows whose DELETED is not 1,
 * either all of them with meal details joined or only those of one meal; the caller closes them.
 */
package org.brivozo.caltr.models;

import android.database.Cursor;

import org.brivozo.caltr.CaltrApp;

public final class EatenProduct extends BasicProductsClass implements UsersModel {
    public static final String TABLE_NAME = "EATEN_LIST";
    public static final String DAY_ID = "DAY_ID";
    public static final String TIME = "EATEN_TIME";
    public static final String MEALFK = "MEALFK";
    public static final String MEASURE = "MEASUREFK";
    /**
     * DELETED defaults to 0, so new rows are included by the helpers' "DELETED <> 1" filters.
     */
    public static final String CREATE_SQL = "create table if not exists " + EatenProduct.TABLE_NAME
            + "(" + _ID + " INTEGER primary key autoincrement, " + EatenProduct.PRODUCT_NAME
            + " TEXT not null," + PRODUCT_NAME_LOWER_CASE + " TEXT not null," + EatenProduct.MANUFACTURER
            + " TEXT not null," + EatenProduct.MANUFACTURER_LOWER_CASE + " TEXT not null,"
            + EatenProduct.DAY_ID + " INTEGER," + EatenProduct.TIME + " TEXT," + EatenProduct.CLRS + " REAL,"
            + EatenProduct.PRTN + " REAL, " + EatenProduct.FAT + " REAL," + EatenProduct.CARBOS + " REAL,"
            + EatenProduct.WEIGHT + " REAL," + EatenProduct.MEALFK + " INTEGER, "
            + "USER_ID INTEGER, " + EatenProduct.DELETED + " INTEGER DEFAULT 0, "
            + BasicDbClass.MODIFIED_DATE + " TEXT)";
    @Deprecated
    public static final String DATE = "EATEN_DATETIME";

    public static final Cursor getProductsOfDay(CaltrApp app, long id) {
        // The left join keeps products with no matching meal, giving them null meal columns. The
        // MEALS__id, MEALS_DELETED and MEALS_NAME aliases keep these apart from this table's own
        // _id, DELETED and NAME. SQLite sorts nulls first in ascending order, so products without
        // a meal come first.
        return app.getDb().rawQuery(
                "select " + TABLE_NAME + '.' + _ID + ',' + TABLE_NAME + '.' + PRODUCT_NAME + ", " + MANUFACTURER + ", " + CLRS + ", " + PRTN + ", " + FAT + ", " + CARBOS + ", " + WEIGHT + ", " + TIME
                        + ", MEALS._id as MEALS__id, MEALS.DELETED as MEALS_DELETED,MEALS.NAME as MEALS_NAME"
                        + " from " + TABLE_NAME + " left join MEALS on MEALS._id = " + MEALFK
                        + " where " + DAY_ID + " = " + id + " and " + TABLE_NAME + '.' + DELETED + " <> 1 order by MEALS_DELETED asc, ORDER_NUMBER desc", null);
    }

    public static Cursor getProductsByMealId(CaltrApp app, long dayId, long mealId) {
        // Filters on both meal and day, since a meal id alone matches rows from every day.
        return app.getDb().rawQuery("select " + TABLE_NAME + '.' + _ID + ',' + TABLE_NAME + '.' + PRODUCT_NAME
                + ", " + MANUFACTURER + ", " + CLRS + ", " + PRTN + ", " + FAT + ", " + CARBOS + ", " + WEIGHT + ", "
                + TIME + " from " + TABLE_NAME + " where " + MEALFK + " = " + mealId + " and " + DAY_ID + " = "
                + dayId + " and " + TABLE_NAME + '.' + DELETED + " <> 1", null);
    }
}
