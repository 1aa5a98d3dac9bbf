/*
 * Maps the MEASURES table of named numeric values and reads it either as a cursor over measures
 * whose DELETED is not 1 or as one populated Measure object.
 */
package org.brivozo.caltr_lite.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class Measure extends BasicDbClass {
    public static final String TABLE_NAME = "MEASURES";
    public static final String NAME = "NAME";
    public static final String VALUE = "VALUE";

    public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + "("
            + BaseColumns._ID + " INTEGER primary key autoincrement, "
            + NAME + " TEXT not null, "
            + VALUE + " REAL not null, "
            + DELETED + " INTEGER DEFAULT 0, "
            + MODIFIED_DATE + " TEXT)";

    /**
     * These three fields are filled only by get; a Measure built any other way keeps the Java
     * defaults.
     */
    public double value;
    public String name;
    public long id;


    /**
     * Puts the measure with id 11 first through a case expression that sorts it as 0 and all
     * others as 1; the remaining rows have no further sort key.
     */
    public static Cursor getAll(SQLiteDatabase db) {
        return db.rawQuery("select " + BaseColumns._ID + ", " + NAME + " from " + TABLE_NAME + " where " + DELETED + " <> 1 order by (case " + BaseColumns._ID + " when 11 then 0 else 1 end)", null);
    }

    /**
     * Copies id, name and value from the row into a new Measure, or returns null when no row has
     * this id; DELETED is not checked.
     */
    public static Measure get(SQLiteDatabase db, long meausreId) {
        Measure result = new Measure();
        Cursor c = db.rawQuery("select * from " + Measure.TABLE_NAME + " where " + BaseColumns._ID + " = " + meausreId, null);
        if (c.moveToFirst()) {
            result.id = c.getLong(c.getColumnIndex(BaseColumns._ID));
            result.name = c.getString(c.getColumnIndex(NAME));
            result.value = c.getDouble(c.getColumnIndex(VALUE));
        } else
            result = null;

        return result;
    }
}
