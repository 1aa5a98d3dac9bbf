/*
 * Wraps SQLite insert, update and delete so that every write stamps MODIFIED_DATE with the current
 * timestamp from Etc, and delete becomes a soft delete: it sets DELETED to 1 through an update and
 * keeps the rows.
 */
package org.brivozo.caltr.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.brivozo.caltr.util.Etc;

public class DbFuncs {
    public static int update(SQLiteDatabase db, String table, ContentValues cv,
            String where, String[] whereArgs) {
        // The timestamp is put into the caller's ContentValues, so the caller's object carries
        // MODIFIED_DATE afterwards.
        cv.put("MODIFIED_DATE", Etc.getCurrentTimestamp());
        return db.update(table, cv, where, whereArgs);
    }

    public static long insert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues cv) {
        cv.put("MODIFIED_DATE", Etc.getCurrentTimestamp());
        // New rows start as not deleted and owned by user id 1.
        cv.put("DELETED", 0);
        cv.put("USER_ID", 1L);
        return db.insert(table, null, cv);
    }

    public static int delete(SQLiteDatabase db, String table, String where, String[] whereArgs) {
        ContentValues cv = new ContentValues();
        cv.put("MODIFIED_DATE", Etc.getCurrentTimestamp());
        cv.put("DELETED", 1);
        return db.update(table, cv, where, whereArgs);
    }

}
