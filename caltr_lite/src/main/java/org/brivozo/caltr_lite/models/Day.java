/*
 * Maps the DAYS_LIST table, whose rows are keyed by a date and hold a day's nutrient sums and
 * other per-day values, and offers static helpers over it. Days are found or created by date
 * through getOrCreateByDate, which stores dates as yyyy-MM-dd text with the same shared formatter
 * that getDate parses with. recalcStat and getTotal both sum a day's EATEN_LIST rows whose DELETED
 * is not 1: recalcStat writes the sums back into the day row, while getTotal only returns them as
 * a cursor. Every helper reaches the database through app.getDb() or a passed-in SQLiteDatabase.
 */
package org.brivozo.caltr_lite.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.brivozo.caltr_lite.CaltrApp;
import org.brivozo.caltr_lite.database.DbFuncs;

public final class Day extends BasicDbClass implements UsersModel {

    public static final String TABLE_NAME = "DAYS_LIST";
    public static final String DATE = "DATE";
    public static final String CLRS = "CALLORIES";
    public static final String PRTN = "PROTEIN";
    public static final String FAT = "FAT";
    public static final String CARBOS = "CARBOHYDRATES";
    public static final String WEIGHT = "WEIGHT";
    public static final String IS_HIDDEN = "IS_HIDDEN";
    public static final String FAT_PERCENT = "FAT_PERCENT";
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
     * Used by getOrCreateByDate, createDayWithDate and getDate, so the text written and the text
     * parsed follow one pattern; that pattern keeps no time of day.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * DATE is TEXT in the formatter's pattern, USER_ID is declared not null and DELETED defaults
     * to 0.
     */
    public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + "("
            + _ID + " INTEGER primary key autoincrement, "
            + DATE + " TEXT not null, "
            + CLRS + " REAL, "
            + PRTN + " REAL, "
            + FAT + " REAL, "
            + CARBOS + " REAL, "
            + WEIGHT + " REAL, "
            + IS_HIDDEN + " INTEGER, "
            + FAT_PERCENT + " REAL, "
            + WAIST + " REAL, "
            + SHOULDERS + " REAL, "
            + NECK + " REAL, "
            + CHEST + " REAL, "
            + ARM + " REAL, "
            + FOREARM + " REAL, "
            + BUTT + " REAL, "
            + HIP + " REAL, "
            + CALF + " REAL, "
            + NOTE + " TEXT, "
            + DELETED + " INTEGER DEFAULT 0, "
            + UsersModel.USER_ID + " INTEGER not null, "
            + MODIFIED_DATE + " TEXT)";

    /**
     * Returns a cursor already moved to the single matching row, or null when dayId matches
     * nothing; a non-null cursor is the caller's to close.
     */
    public static Cursor get(CaltrApp app, long dayId) {
		SQLiteDatabase db = app.getDb();
		Cursor c = db.rawQuery("select * from "
				+ Day.TABLE_NAME + " where _id='" + dayId + "' limit 1", null);

		if (!c.moveToFirst())
			c = null;

		return c;
	}

	public static void updateByParams(SQLiteDatabase db, ContentValues params, long id) {
        String where = _ID + "='" + id + "'";
		DbFuncs.update(db, Day.TABLE_NAME, params, where, null);
	}

    /**
     * Looks up the day whose DATE falls on the same calendar date and inserts a new row only when
     * none exists, returning the row id either way; if several rows match, the first one the query
     * yields is used.
     */
    public static long getOrCreateByDate(CaltrApp app, Date date) {
        SQLiteDatabase db = app.getDb();
        // SQLite's date() reduces both sides to YYYY-MM-DD, so a stored value that carries a time
        // part still matches.
        String sql =
                "select _ID from " + TABLE_NAME + " where date(" + DATE + ") = date(?)";
        String[] args = {DATE_FORMAT.format(date)};

        Cursor c = db.rawQuery(sql, args);
        long dayId;
        if (c.moveToFirst()) {
            dayId = c.getLong(0);
        } else {
            dayId = createDayWithDate(app.getDb(), date);
        }
        c.close();

        return dayId;
    }

    /**
     * Puts only DATE into the new row and returns the id from DbFuncs.insert; the nutrient columns
     * are not set here.
     */
    public static long createDayWithDate(SQLiteDatabase db, Date date) {
        ContentValues cv = new ContentValues();
        cv.put(Day.DATE, Day.DATE_FORMAT.format(date));

        return DbFuncs.insert(db, Day.TABLE_NAME, null, cv);
    }

	/**
	 * Compares only year, month and day by formatting both dates as yyyyMMdd strings, so the time
	 * of day is ignored; dayId must name a row whose DATE parses, since getDate returns null
	 * otherwise.
	 */
	public static boolean isDayToday(CaltrApp app, long dayId) {
		final Date d = getDate(app, dayId);
		final Date today = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		return formatter.format(d).equals(formatter.format(today));
	}

    public static void recalcStat(CaltrApp app, long dayId) {
        SQLiteDatabase db = app.getDb();
        // An aggregate without group by yields exactly one row even when no products match, with
        // NULL sums in that case; rows whose DELETED is NULL drop out too, because NULL <> 1 is
        // not true.
        String sql = "select sum(" + EatenProduct.CLRS + ") " + EatenProduct.CLRS + ", "
                + "sum(" + EatenProduct.CARBOS + ") " + EatenProduct.CARBOS + ", "
                + "sum(" + EatenProduct.PRTN + ") " + EatenProduct.PRTN + ", "
                + "sum(" + EatenProduct.FAT + ") " + EatenProduct.FAT
                + " from " + EatenProduct.TABLE_NAME
                + " where " + EatenProduct.DELETED + " <> 1"
                + " and " + EatenProduct.DAY_ID + " = ? ";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(dayId)});
        ContentValues cv = new ContentValues();
        if (!c.moveToFirst()) {
            cv.put(Day.CLRS, 0);
            cv.put(Day.CARBOS, 0);
            cv.put(Day.PRTN, 0);
            cv.put(Day.FAT, 0);
        } else {
            // The sums are aliased with EatenProduct's names and read back with Day's; this works
            // because both classes spell CALLORIES, CARBOHYDRATES, PROTEIN and FAT identically.
            cv.put(Day.CLRS, c.getFloat(c.getColumnIndex(Day.CLRS)));
            cv.put(Day.CARBOS, c.getFloat(c.getColumnIndex(Day.CARBOS)));
            cv.put(Day.PRTN, c.getFloat(c.getColumnIndex(Day.PRTN)));
            cv.put(Day.FAT, c.getFloat(c.getColumnIndex(Day.FAT)));
        }
        // Overwrites only the four nutrient columns of the day row; WEIGHT and the other columns
        // keep their values.
        DbFuncs.update(app.getDb(), Day.TABLE_NAME, cv, _ID + "=" + String.valueOf(dayId), null);
        c.close();
    }

    /**
     * Returns null when no row has this id or when its DATE text does not parse with the
     * yyyy-MM-dd pattern.
     */
    public static Date getDate(CaltrApp app, long id) {
        Date date = null;

        SQLiteDatabase db = app.getDb();
        Cursor c = db.rawQuery("select " + DATE + " from " + TABLE_NAME
                        + " where " + _ID + " = " + id
                , null);
        if (c.moveToFirst()) {
            String dateStr = c.getString(0);
            try {
                date = DATE_FORMAT.parse(dateStr);
            } catch (ParseException e) { /*do nothing*/ }
        }
        c.close();

        return date;
    }

    /**
     * Unlike recalcStat this writes nothing: it returns an unpositioned one-row cursor of sums,
     * including the eaten weight summed from QUANTITY under the alias QUANTITY, and the caller
     * closes it.
     */
    public static Cursor getTotal(CaltrApp app, long dayId) {

        String sql = "select sum(" + EatenProduct.CLRS + ") as " + EatenProduct.CLRS + ", "
                + "sum(" + EatenProduct.CARBOS + ") as " + EatenProduct.CARBOS + ", "
                + "sum(" + EatenProduct.PRTN + ") as " + EatenProduct.PRTN + ", "
                + "sum(" + EatenProduct.FAT + ") as " + EatenProduct.FAT + ", "
                + "sum(" + EatenProduct.WEIGHT + ") as " + EatenProduct.WEIGHT + " "
                + "from " + EatenProduct.TABLE_NAME + " "
                + "where " + EatenProduct.DAY_ID + "=" + dayId + " "
                + "and " + EatenProduct.DELETED + " <> 1";

        return app.getDb().rawQuery(sql, null);
    }
}
