/*
 * Defines the MEALS table and static helpers over it: listing live meals, fetching one, deleting
 * one, swapping a meal with its neighbour in the order and summing a day's eaten products per
 * meal. ORDER_NUMBER holds each meal's position. moveUp and moveDown swap a meal with the live
 * meal one step away, and delete shifts every meal behind the removed one down by one, so the
 * positions stay contiguous.
 */
package org.brivozo.caltr.models;

import android.content.ContentValues;
import android.database.Cursor;

import org.brivozo.caltr.CaltrApp;
import org.brivozo.caltr.database.DbFuncs;

public final class Meal extends BasicDbClass implements UsersModel {

    // define table and db columns
    public static final String TABLE_NAME = "MEALS";
    public static final String NAME = "NAME";
    public static final String ORDER = "ORDER_NUMBER";
    /**
     * The column is still created by CREATE_SQL, but the queries here filter on DELETED instead.
     */
    @Deprecated
    public static final String IS_DELETED = "IS_DELETED";

    public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + "(_id INTEGER primary key autoincrement, "
            + ORDER + " INTEGER,"
            + NAME + " TEXT not null,"
            + IS_DELETED + " INTEGER, "
            + USER_ID + " INTEGER, "
            + DELETED + " INTEGER DEFAULT 0, "
            + MODIFIED_DATE + " TEXT)";

    /**
     * After the delete, each meal whose ORDER_NUMBER is above the removed meal's moves down one,
     * e.g. removing position 2 of 0..4 turns 3 into 2 and 4 into 3.
     */
    public static void delete(CaltrApp app, long id) {
        DbFuncs.delete(app.getDb(), TABLE_NAME, "_id = " + String.valueOf(id), null);

        Cursor crsr = app.getDb().rawQuery(
                "select _id, ORDER_NUMBER from " + TABLE_NAME + " where ORDER_NUMBER >  " +
                        "(select ORDER_NUMBER from " + TABLE_NAME +
                        " where _id = " + String.valueOf(id) + ") order by ORDER_NUMBER", null);

        ContentValues cv = new ContentValues();
        if (crsr.moveToFirst()) {//перенумеровать все блюда стоящие за удаленным
            int order = 0;
            int item_id;
            do {
                item_id = crsr.getInt(crsr.getColumnIndex("_id"));
                order = crsr.getInt(crsr.getColumnIndex("ORDER_NUMBER"));
                cv.put("ORDER_NUMBER", order - 1);
                DbFuncs.update(app.getDb(), TABLE_NAME, cv, "_id = " + String.valueOf(item_id), null);
            } while (crsr.moveToNext());
        }

    }

    /**
     * Returns only meals with DELETED = 0, in position order.
     */
    public static Cursor query(CaltrApp app) {

        Cursor c = app.getDb()
                .rawQuery(
                        "select _id, ORDER_NUMBER, NAME from " + TABLE_NAME + " where DELETED = 0 " + "order by ORDER_NUMBER",
                        null);

        return c;
    }

    public static Cursor get(CaltrApp app, long id) {
        Cursor c = app.getDb().rawQuery("select _id, ORDER_NUMBER, NAME from " + TABLE_NAME + " where _id = " + String.valueOf(id),
                null);
        // Returns null when no row has that id; otherwise the cursor is already on its row.
        if (!c.moveToFirst())
            c = null;

        return c;
    }

    /**
     * Returns true only after a swap, and false when the id is unknown, the meal is already at
     * position 0 or no live meal holds the position above. For a meal at 3, the meal at 2 moves to
     * 3 and this one moves to 2.
     */
    public static boolean moveUp(CaltrApp app, long id) {

        Cursor crsr = app.getDb().rawQuery(
                "select ORDER_NUMBER from " + TABLE_NAME + " where _id = " + String.valueOf(id), null);
        if (crsr.moveToFirst()) {
            int order = crsr.getInt(0);
            if (order == 0) {
                return false;
            }

            crsr = app.getDb().rawQuery(
                    "select _id  from " + TABLE_NAME + " where " + DELETED + " = 0 and ORDER_NUMBER = " + String.valueOf(order - 1),
                    null);

            if (crsr.moveToFirst()) {
                int item_id = crsr.getInt(0);
                ContentValues cv = new ContentValues();
                cv.put("ORDER_NUMBER", order);
                DbFuncs.update(app.getDb(), Meal.TABLE_NAME, cv, "_id = " + String.valueOf(item_id), null);

                // The same ContentValues is reused, so this put replaces ORDER_NUMBER before this
                // meal is updated.
                cv.put("ORDER_NUMBER", order - 1);
                DbFuncs.update(app.getDb(), Meal.TABLE_NAME, cv, "_id = " + String.valueOf(id), null);

                crsr.close();
                return true;
            }
        }

        return false;
    }

    /**
     * Mirrors moveUp without a lower bound check: the swap fails only when the id is unknown or no
     * live meal holds order + 1, as for the last meal.
     */
    public static boolean moveDown(CaltrApp app, long id) {

        Cursor crsr = app.getDb().rawQuery("select ORDER_NUMBER from " + Meal.TABLE_NAME + " where _id = " + String.valueOf(id),
                null);
        if (crsr.moveToFirst()) {
            int order = crsr.getInt(0);
            crsr = app.getDb().rawQuery(
                    "select _id  from " + Meal.TABLE_NAME + " where " + DELETED + " = 0 and ORDER_NUMBER = " + String.valueOf(order + 1),
                    null);

            if (crsr.moveToFirst()) {
                int item_id = crsr.getInt(0);
                ContentValues cv = new ContentValues();
                cv.put("ORDER_NUMBER", order);
                DbFuncs.update(app.getDb(), Meal.TABLE_NAME, cv, "_id = " + String.valueOf(item_id), null);

                cv.put("ORDER_NUMBER", order + 1);
                DbFuncs.update(app.getDb(), Meal.TABLE_NAME, cv, "_id = " + String.valueOf(id), null);

                crsr.close();
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Sums calories, protein, fat, carbs and quantity of the day's non-deleted eaten products per
     * meal name, in meal position order. Rows are grouped by name, so two meals with the same name
     * merge, and _id is a bare column that SQLite fills from one row of each group.
     */
    public static Cursor getStatByMealsOfDay(CaltrApp app, long day_id) {
        String sql = "select EATEN_LIST._id as _id , sum(CARBOHYDRATES) as CARBOHYDRATES, " +
                "sum(CALLORIES) as CALLORIES, " +
                "sum(PROTEIN) as PROTEIN, " +
                "sum(FAT) as FAT, " +
                "sum(QUANTITY) as QUANTITY, " +
                Meal.TABLE_NAME + "." + Meal.NAME + " as NAME " +
                "from " + EatenProduct.TABLE_NAME + " join " + Meal.TABLE_NAME +
                " on " + Meal.TABLE_NAME + "._id = MEALFK " +
                "where DAY_ID = " + day_id + " and " + EatenProduct.TABLE_NAME + "." + EatenProduct.DELETED + "<> 1 " +
                "group by " + Meal.TABLE_NAME + "." + Meal.NAME + " order by " + Meal.TABLE_NAME + "." + Meal.ORDER;

        return app.getDb().rawQuery(sql, null);
    }
}
