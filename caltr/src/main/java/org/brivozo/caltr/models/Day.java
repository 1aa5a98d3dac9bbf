/*
 * Model for the per-day table DAYS_LIST: its create statement and static helpers that find,
 * create, update and read day rows by id or date. Dates are stored as yyyy-MM-dd text through
 * DATE_FORMAT, and getDate parses them back with the same format. recalcStat sums a day's
 * non-deleted EatenProduct rows and stores the totals in the day's calorie and nutrient columns.
 * getTotal returns the same sums plus weight as a cursor without storing them.
 */
package org.brivozo.caltr.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.brivozo.caltr.CaltrApp;
import org.brivozo.caltr.database.DbFuncs;

public final class Day extends BasicDbClass implements UsersModel {
    public static final String TABLE_NAME = "DAYS_LIST";
    public static final String DATE = "DATE";
    public static final String WEIGHT = "WEIGHT";
    public static final String IS_HIDDEN = "IS_HIDDEN";
    public static final String FAT_PERCENT = "FAT_PERCENT";
    public static final String CLRS = "CALLORIES";
    public static final String PRTN = "PROTEIN";
    public static final String FAT = "FAT";
    public static final String CARBOS = "CARBOHYDRATES";
    public static final String WAIST = "WAIST";
    public static final String SHOULDERS = "SHOULDERS";
    public static final String NECK = "NECK";
    public static final String CHEST = "CHEST";
    public static final String ARM = "ARM";
    public static final String FOREARM = "FOREARM";
    public static final String BUTT = "BUTT";
    public static final String HIP = "HIP";
    public static final String CALF = "CALF";
    public static final String NOTE = "NOTE";
    /**
     * Used both to store DATE and to parse it back, so written and read text share one layout.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * DELETED defaults to 0, so a new row is live until it is marked deleted.
     */
    public static final String CREATE_SQL = "create table if not exists " + Day.TABLE_NAME +
            "(" + _ID + " INTEGER primary key autoincrement, " +
            Day.DATE + " TEXT not null, " +
            Day.CLRS + " REAL, " +
            Day.PRTN + " REAL, " +
            Day.FAT + " REAL, " +
            Day.CARBOS + " REAL, " +
            Day.WEIGHT + " REAL, " +
            Day.IS_HIDDEN + " INTEGER, " +
            Day.FAT_PERCENT + " REAL, " +
            Day.WAIST + " REAL, " +
            Day.SHOULDERS + " REAL, " +
            Day.NECK + " REAL, " +
            Day.CHEST + " REAL, " +
            Day.ARM + " REAL, " +
            Day.FOREARM + " REAL, " +
            Day.BUTT + " REAL, " +
            Day.HIP + " REAL, " +
            Day.CALF + " REAL, " +
            Day.NOTE + " TEXT, " +
            Day.DELETED + " INTEGER DEFAULT 0, " +
            "USER_ID INTEGER not null, " +
            BasicDbClass.MODIFIED_DATE + " TEXT)";

    /**
     * Returns a cursor already on the row, or null when the id is absent; the caller must close a
     * non-null cursor.
     */
    public static Cursor get(CaltrApp app, long id) {
        Cursor c = app.getDb().rawQuery("select * from " + TABLE_NAME +
                " where " + _ID + "='" + id + "' limit 1", null);
        if (!c.moveToFirst()) {
            c.close();
            c = null;
        }
        return c;
    }

    public static void updateByParams(SQLiteDatabase db, ContentValues params, long dayId) {
        DbFuncs.update(db, Day.TABLE_NAME, params, _ID + "='" + dayId + "'", null);
    }

    public static long getOrCreateByDate(CaltrApp app, Date date) {
        // Both sides pass through SQLite's date(), so a stored value with a time part still
        // matches the same calendar day.
        Cursor c = app.getDb().rawQuery("select _ID from " + TABLE_NAME +
                " where " + "date(" + DATE + ")" + " = date(?)",
                new String[]{DATE_FORMAT.format(date)});
        long result;
        if (c.moveToFirst()) {
            result = c.getLong(0);
        } else {
            // When no row exists for that day, one is created and its id returned, so the method
            // yields an id for any date.
            result = createDayWithDate(app.getDb(), date);
        }
        c.close();
        return result;
    }

    /**
     * Sets only DATE; every other column takes its default or stays null.
     */
    public static long createDayWithDate(SQLiteDatabase db, Date date) {
        ContentValues cv = new ContentValues();
        cv.put(DATE, DATE_FORMAT.format(date));
        return DbFuncs.insert(db, Day.TABLE_NAME, null, cv);
    }

    public static boolean isDayToday(CaltrApp app, long dayId) {
        // Compares only the local calendar day, as yyyyMMdd text.
        Date d = getDate(app, dayId);
        Date today = new Date();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        return fmt.format(d).equals(fmt.format(today));
    }

    // recalculate statistic for day table
    public static void recalcStat(CaltrApp app, long dayId) {
        // Sums the four columns over the day's rows whose DELETED is not 1. An aggregate without
        // GROUP BY returns one row even when nothing matches, with null sums.
        Cursor c = app.getDb().rawQuery("select sum(" + CLRS + ") " + CLRS + ", sum(" + CARBOS + ") " +
                CARBOS + ", sum(" + PRTN + ") " + PRTN + ", sum(" + FAT + ") " + FAT +
                " from " + EatenProduct.TABLE_NAME + " where " + EatenProduct.DELETED + " <> 1 and " +
                EatenProduct.DAY_ID + " = ? ", new String[]{String.valueOf(dayId)});
        ContentValues cv = new ContentValues();
        // Zero totals are written only when the query yields no row.
        if (!c.moveToFirst()) {
            cv.put(CLRS, 0);
            cv.put(CARBOS, 0);
            cv.put(PRTN, 0);
            cv.put(FAT, 0);
        } else {
            cv.put(CLRS, c.getFloat(c.getColumnIndex(CLRS)));
            cv.put(CARBOS, c.getFloat(c.getColumnIndex(CARBOS)));
            cv.put(PRTN, c.getFloat(c.getColumnIndex(PRTN)));
            cv.put(FAT, c.getFloat(c.getColumnIndex(FAT)));
        }
        // One update writes all four totals into the day row.
        DbFuncs.update(app.getDb(), TABLE_NAME, cv, _ID + "="
                + String.valueOf(dayId), null);
        c.close();
    }

    public static Date getDate(CaltrApp app, long id) {
        Date date = null;
        // Returns null when the id is absent or the stored text does not parse.
        Cursor c = app.getDb().rawQuery("select " + DATE + " from " + TABLE_NAME +
                " where " + _ID + " = " + id, null);
        if (c.moveToFirst()) {
            String d = c.getString(0);
            try {
                date = DATE_FORMAT.parse(d);
            } catch (ParseException e) {
            }
        }
        c.close();
        return date;
    }

    /**
     * The sums are not stored; weight comes from EatenProduct.WEIGHT, the "QUANTITY" column. The
     * caller closes the cursor.
     */
    public static Cursor getTotal(CaltrApp app, long id) {
        return app.getDb().rawQuery("select sum(" + CLRS + ") as " + CLRS + ", sum(" + CARBOS + ") as " + CARBOS + ", sum(" + PRTN + ") as " + PRTN + ", sum(" + FAT +
                ") as " + FAT + ", sum(" + EatenProduct.WEIGHT + ") as " + EatenProduct.WEIGHT + " from " + EatenProduct.TABLE_NAME + " where " + EatenProduct.DAY_ID + "=" + id + " and " + DELETED + " <> 1", null);
    }
}
