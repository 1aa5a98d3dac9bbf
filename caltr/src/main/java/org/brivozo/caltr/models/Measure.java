/*
 * Stores named measures with a real-valued VALUE in the MEASURES table. getAll returns a cursor of
 * ids and names for display, and get loads one row into a Measure object.
 */
package org.brivozo.caltr.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class Measure extends BasicDbClass {
    // define table and db columns
    public static final String TABLE_NAME = "MEASURES";
    public static final String NAME = "NAME";
    public static final String VALUE = "VALUE";

    public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + "(_id INTEGER primary key autoincrement, "
            + NAME + " TEXT not null, "
            + VALUE + " REAL not null, "
            + DELETED + " INTEGER DEFAULT 0, "
            + MODIFIED_DATE + " TEXT)";

    // FIELDS
    public long id;
    /**
     * Filled from the matching row by get; a freshly constructed Measure keeps Java defaults.
     */
    public String name;
    public double value;


    public static Cursor getAll(SQLiteDatabase db) {
        // measure with _id 11 is listed first
        return db.rawQuery("select " + _ID + ", " + NAME + " from " + TABLE_NAME + " where " + DELETED + " <> 1 order by (case _id when 11 then 0 else 1 end)", null);
    }

    /**
     * Returns null when no row has the id; deleted rows are not filtered out.
     */
    public static Measure get(SQLiteDatabase db, long id) {
        Measure measure = new Measure();

        Cursor c = db.rawQuery("select * from " + TABLE_NAME + " where " + _ID + " = " + id, null);
        if (c.moveToFirst()) {
            measure.id = c.getLong(c.getColumnIndex(_ID));
            measure.name = c.getString(c.getColumnIndex(NAME));
            measure.value = c.getDouble(c.getColumnIndex(VALUE));
        } else {
            measure = null;
        }

        return measure;
    }
}
