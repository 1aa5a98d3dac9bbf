/*
 * Maps the MEALS table, where ORDER_NUMBER gives each meal's position in a sequence.
 * fillWithDefaults seeds five meals numbered 1 to 5; moveUp and moveDown swap a meal's number with
 * the live meal one step away, and delete lowers the number of each meal after the removed one.
 * query lists live meals in that sequence, and getStatByMealsOfDay sums a day's EATEN_LIST rows
 * per meal name.
 */
package org.brivozo.caltr_lite.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import org.brivozo.caltr_lite.CaltrApp;
import org.brivozo.caltr_lite.database.DbFuncs;

public final class Meal extends BasicDbClass implements UsersModel {
    public static final String TABLE_NAME = "MEALS";
    public static final String ORDER = "ORDER_NUMBER";
    public static final String NAME = "NAME";
    @Deprecated
    public static final String IS_DELETED = "IS_DELETED";

    /**
     * IS_DELETED is still created alongside DELETED; the queries here filter on DELETED only.
     */
    public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + "("
            + BaseColumns._ID + " INTEGER primary key autoincrement, "
            + ORDER + " INTEGER,"
            + NAME + " TEXT not null,"
            + IS_DELETED + " INTEGER, "
            + USER_ID + " INTEGER, "
            + DELETED + " INTEGER DEFAULT 0, "
            + MODIFIED_DATE + " TEXT)";

    /**
     * Sets DELETED and keeps the row, so the subquery below still reads its order and the meals
     * after it close the gap.
     */
    public static void delete(CaltrApp app, long id) {
        SQLiteDatabase db = app.getDb();
        DbFuncs.delete(db, TABLE_NAME, BaseColumns._ID + " = " + id, null);

        // Each meal whose ORDER_NUMBER exceeds the removed meal's, as read by the subquery, gets
        // one less: with orders 1 to 5, removing order 3 turns 4 and 5 into 3 and 4. The outer
        // query has no DELETED filter, so meals deleted earlier shift as well.
        Cursor crsr = db.rawQuery("select " + BaseColumns._ID + ", " + Meal.ORDER + " from " + Meal.TABLE_NAME
                + " where " + Meal.ORDER + " >  (select " + Meal.ORDER
                + " from " + Meal.TABLE_NAME + " where " + BaseColumns._ID + " = " + id + ") order by "
                + Meal.ORDER, null);

        ContentValues cv = new ContentValues();
        if (crsr.moveToFirst()) {
            do {
                int curId = crsr.getInt(crsr.getColumnIndex(BaseColumns._ID));
                // cv is reused for every row; put replaces the previous ORDER_NUMBER value, so
                // each update writes only that row's new number.
                cv.put(Meal.ORDER, crsr.getInt(crsr.getColumnIndex(Meal.ORDER)) - 1);
                DbFuncs.update(app.getDb(), Meal.TABLE_NAME, cv, BaseColumns._ID + " = " + curId, null);
            } while (crsr.moveToNext());
        }
    }

    /**
     * Returns live meals by ORDER_NUMBER as an unpositioned cursor of _id, ORDER_NUMBER and NAME.
     */
    public static Cursor query(CaltrApp app) {
        return app.getDb().rawQuery("select " + BaseColumns._ID + ", " + ORDER + ", " + NAME + " from " + TABLE_NAME + " where " + DELETED + " = 0 order by " + ORDER, null);
    }

    /**
     * Returns a cursor moved to the meal's row, or null if the id is absent; deleted meals are
     * returned too.
     */
    public static Cursor get(CaltrApp app, long id) {
        Cursor c = app.getDb().rawQuery("select " + BaseColumns._ID + ", " + ORDER + ", " + NAME + " from " + TABLE_NAME + " where " + BaseColumns._ID + " = " + id, null);

        if (!c.moveToFirst())
            c = null;

        return c;
    }

    /**
     * Swaps ORDER_NUMBER with the live meal one position earlier and returns true only when a swap
     * happened: a meal at 3 with a live meal at 2 ends at 2 and the other at 3. It returns false
     * when the meal is missing, its order is 0, or no live meal holds order minus one, so with the
     * defaults starting at 1 the first meal cannot move up.
     */
    public static boolean moveUp(CaltrApp app, long mealId) {
        SQLiteDatabase db = app.getDb();
        boolean moved = false;

        Cursor crsr = db.rawQuery("select " + ORDER + " from " + TABLE_NAME + " where " + BaseColumns._ID + " = " + mealId, null);
        if (crsr.moveToFirst()) {
            int ord = crsr.getInt(0);
            if (ord != 0) {
                crsr = db.rawQuery("select " + BaseColumns._ID + "  from " + TABLE_NAME + " where " + DELETED + " = 0 and " + ORDER + " = " + (ord - 1), null);
                if (crsr.moveToFirst()) {
                    int upper_id = crsr.getInt(0);
                    ContentValues vals = new ContentValues();
                    vals.put(ORDER, ord);
                    // Both updates select by id and ORDER_NUMBER has no unique constraint, so the
                    // brief duplicate between the two writes is allowed.
                    DbFuncs.update(db, TABLE_NAME, vals, BaseColumns._ID + " = " + upper_id, null);
                    vals.put(ORDER, ord - 1);
                    DbFuncs.update(db, TABLE_NAME, vals, BaseColumns._ID + " = " + mealId, null);
                    crsr.close();
                    moved = true;
                }
            }
        }

        return moved;
    }

    /**
     * Mirror of moveUp with no upper bound check: the last meal stops only because no live meal
     * holds order plus one, so at 5 of the defaults nothing holds 6 and false is returned.
     */
    public static boolean moveDown(CaltrApp app, long mealId) {
        SQLiteDatabase db = app.getDb();
        boolean moved = false;

        Cursor c = db.rawQuery("select " + ORDER + " from " + TABLE_NAME + " where " + BaseColumns._ID + " = " + mealId, null);
        if (c.moveToFirst()) {
            int ord = c.getInt(0);
            c = db.rawQuery("select " + BaseColumns._ID + "  from " + TABLE_NAME + " where " + DELETED + " = 0 and " + ORDER + " = " + (ord + 1), null);
            if (c.moveToFirst()) {
                int lower_id = c.getInt(0);
                ContentValues vals = new ContentValues();
                vals.put(ORDER, ord);
                DbFuncs.update(db, TABLE_NAME, vals, BaseColumns._ID + " = " + lower_id, null);
                vals.put(ORDER, ord + 1);
                DbFuncs.update(db, TABLE_NAME, vals, BaseColumns._ID + " = " + mealId, null);
                c.close();
                moved = true;
            }
        }

        return moved;
    }

    /**
     * The inner join drops products whose MEALFK matches no meal, and sums are grouped by meal
     * NAME, so two meals sharing a name merge into one row. The _id column is bare, so SQLite
     * takes it from one product row of each group rather than from the meal, and deleted meals
     * still appear.
     */
    public static Cursor getStatByMealsOfDay(CaltrApp app, long dayId) {
        return app.getDb().rawQuery("select "
                + EatenProduct.TABLE_NAME + "." + BaseColumns._ID + " as " + BaseColumns._ID + " , "
                + "sum(" + EatenProduct.CARBOS + ") as " + EatenProduct.CARBOS + ", "
                + "sum(" + EatenProduct.CLRS + ") as " + EatenProduct.CLRS + ", "
                + "sum(" + EatenProduct.PRTN + ") as " + EatenProduct.PRTN + ", "
                + "sum(" + EatenProduct.FAT + ") as " + EatenProduct.FAT + ", "
                + "sum(" + EatenProduct.WEIGHT + ") as " + EatenProduct.WEIGHT + ", "
                + TABLE_NAME + "." + NAME + " as " + NAME
                + " from " + EatenProduct.TABLE_NAME
                + " join " + TABLE_NAME
                + " on " + TABLE_NAME + "." + BaseColumns._ID + " = " + EatenProduct.MEALFK
                + " where " + EatenProduct.DAY_ID + " = " + dayId + " and " + EatenProduct.TABLE_NAME + "." + EatenProduct.DELETED + "<> 1"
                + " group by " + TABLE_NAME + "." + Meal.NAME
                + " order by " + TABLE_NAME + "." + Meal.ORDER
                , null
        );
    }

    /**
     * Inserts five meals with ORDER_NUMBER 1 to 5; cv.clear between inserts keeps each row to just
     * NAME and ORDER_NUMBER, so nothing carries over from the previous meal.
     */
    public static void fillWithDefaults(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(NAME, "Завтрак");
        cv.put(ORDER, 1);
        DbFuncs.insert(db, TABLE_NAME, null, cv);
        cv.clear();
        cv.put(NAME, "Второй завтрак");
        cv.put(ORDER, 2);
        DbFuncs.insert(db, Meal.TABLE_NAME, null, cv);
        cv.clear();
        cv.put(NAME, "Обед");
        cv.put(ORDER, 3);
        DbFuncs.insert(db, Meal.TABLE_NAME, null, cv);
        cv.clear();
        cv.put(NAME, "Полдник");
        cv.put(ORDER, 4);
        DbFuncs.insert(db, Meal.TABLE_NAME, null, cv);
        cv.clear();
        cv.put(NAME, "Ужин");
        cv.put(ORDER, 5);
        DbFuncs.insert(db, Meal.TABLE_NAME, null, cv);
    }
}
