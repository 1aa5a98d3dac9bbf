/*
 * Assigns UUIDs to products: built-in rows get an ID-derived value, and user-added rows missing
 * one get a random UUID.
 */
package org.brivozo.caltr_lite.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.UUID;

public class Fixes {

	public static void fillProductsUUID(SQLiteDatabase db) {
		// Overwrites every built-in row on each call, not only the null ones, so the result
		// repeats: _ID 42 gets the literal prefix followed by 42.
		db.execSQL("update PRODUCTS set UUID = 'primuuid' || _ID where IS_ADDED_BY_USER = 0");

		Cursor crsr = db.rawQuery("select _id from PRODUCTS where UUID is null and IS_ADDED_BY_USER <> 0", null);

		if (crsr.moveToFirst()) {
			Log.w("SANDWICH", "Filling userproducts сноUUID");
			do {
				int id = crsr.getInt(crsr.getColumnIndex("_id"));
				ContentValues cv = new ContentValues();
				cv.put("UUID", UUID.randomUUID().toString());
				// Each row is updated on its own by _id.
				db.update("PRODUCTS", cv, "_id=" + id, null);

			} while (crsr.moveToNext());
		}

		crsr.close();
	}
}
