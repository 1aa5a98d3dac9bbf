/*
 * Holds one writable database shared through a static field, opening it from PrimaryDbHelper on
 * first use or whenever it has been closed, and closes it in onTerminate.
 */
package org.brivozo.caltr_lite;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.brivozo.caltr_lite.database.PrimaryDbHelper;

public class CaltrApp extends Application {

	private static SQLiteDatabase db;

	@Override
	public void onCreate() {

        super.onCreate();
        
    }
	
	public SQLiteDatabase getDb() {
		if (db == null || !db.isOpen()) {
			db = PrimaryDbHelper.getInstance(this).getWritableDatabase();
		}

		return db;
	}
	
	@Override
	public void onTerminate() {
	
		if (db != null) {
			db.close();
		}
		
		super.onTerminate();
	}
	
}
