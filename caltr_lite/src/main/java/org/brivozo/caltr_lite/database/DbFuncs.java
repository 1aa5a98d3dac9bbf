package org.brivozo.caltr_lite.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.brivozo.caltr_lite.util.Etc;

/**
 * Static functions helping to access database entities.
 * That functions takes in account DELETED and MODIFIED_DATE columns
 */
public class DbFuncs {

	/**
	 * Updates values to specified database and table. Also appends MODIFIED_DATE to current datetime. ONLY Use for DB, it doesn't update custom cursors!
	 * 
	 * @param db Database, used by app(db class)
	 * @param table Table name
	 * @param cv Content values, it updates with this content
	 * @param where Where case for update, ex - ID="+something
	 * @param whereArgs Where args for WHERE case
	 * 
	 * @return
		The number of rows affected
	 */
	public static int update(SQLiteDatabase db, String table, ContentValues cv, String where, String[] whereArgs) {
		// cv is changed in place, so the caller's ContentValues also gains MODIFIED_DATE. A null
		// where updates every row.
		cv.put("MODIFIED_DATE", Etc.getCurrentTimestamp());
		return db.update(table, cv, where, whereArgs);
	}

	/**
	 * Insert values to specified database and table. Also sets MODIFIED_DATE to current datetime, DELETED to 0 and USER_ID to 1. ONLY Use for DB, it doesn't update custom cursors!
	 * 
	 * @param db Database, used by app(db class)
	 * @param table Table name
	 * @param nullColumnHack Ignored, null is always passed
	 * @param cv Content values, it inserts this content
	 * 
	 * @return
		The row ID of the inserted row, or -1 on error
	 */
	public static long insert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues cv) {
		// These overwrite any DELETED or USER_ID the caller set, so every insert goes in as not
		// deleted and owned by user 1.
		cv.put("MODIFIED_DATE", Etc.getCurrentTimestamp());
		cv.put("DELETED", Integer.valueOf(0));
		cv.put("USER_ID", Long.valueOf(1L));
		
		return db.insert(table, null, cv);
	}
	
	/**
	 * Do not delete the row forever, by changing the DELETED column in the database table. Also changes MODIFIED_DATE.
	 * 
	 * @param db Database, used by app(db class)
	 * @param table Table name
	 * @param where Where case
	 * @param whereArgs Where args for WHERE case
	 * @return
			The number of rows affected
	 */
	public static int delete(SQLiteDatabase db, String table, String where, String[] whereArgs) {
		// The row is kept with all its data; only DELETED becomes 1. A null where marks every row
		// in the table.
		ContentValues cv = new ContentValues();
		cv.put("MODIFIED_DATE", Etc.getCurrentTimestamp());
		cv.put("DELETED", Integer.valueOf(1));
		
		return db.update(table, cv, where, whereArgs);
	}
	
}
