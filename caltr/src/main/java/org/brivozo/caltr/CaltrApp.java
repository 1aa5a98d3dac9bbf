/*
 * Holds one static database connection for the app, opening it on first use and again whenever it
 * is found closed, and closes it in onTerminate.
 */
package org.brivozo.caltr;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.brivozo.caltr.database.PrimaryDbHelper;

public class CaltrApp extends Application {

	private static SQLiteDatabase db;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}   
	
    public SQLiteDatabase getDb() {
    	if(db == null || !db.isOpen())
    		db = PrimaryDbHelper.getInstance(this).getWritableDatabase();
    	return db;
    }
    
    @Override
    public void onTerminate() {
    	if (db != null)
    		db.close();
    	super.onTerminate();
    }
}
