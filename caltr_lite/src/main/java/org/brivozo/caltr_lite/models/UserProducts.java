/*
 * Defines a per-user product table and a helper that copies one product's rows under another
 * product id, using an insert-select SQL string run on the app's database.
 */
package org.brivozo.caltr_lite.models;

import org.brivozo.caltr_lite.CaltrApp;

public final class UserProducts extends BasicDbClass {
	public static final String TABLE_NAME = "USER_PRODUCTS";
	
	public static final String PRODUCT_ID = "PRODUCT_ID";
	public static final String USER_ID =  "USER_ID";
	public static final String FAVORITED = "FAVORITED";
	public static final String FREQUENCY = "FREQUENCY";
	public static final String HIDDEN = "HIDDEN";

	/**
	 * Only HIDDEN is declared not null; FAVORITED and FREQUENCY default to 0 but may still hold an
	 * explicit null.
	 */
	public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + 
		"(" + "_id" + " INTEGER primary key autoincrement, " + PRODUCT_ID + " INTEGER not null, " + USER_ID + " INTEGER not null, " +
		FAVORITED + " INTEGER default 0, " + 
		FREQUENCY + " INTEGER default 0, " +
		HIDDEN + " INTEGER not null default 0, " + 
		"DELETED" + " INTEGER DEFAULT 0, " + 
		"MODIFIED_DATE" + " TEXT)";

    //copy the user rows of the source product to the target product
    public static void copy(CaltrApp app, long sourceProductId, long targetProductId) {
        // Each source row gives one new row, with PRODUCT_ID set to the target and USER_ID set to
        // the literal 1. MODIFIED_DATE is left out, so the copies get null there.
        String sql = "insert into " + TABLE_NAME + " (" + PRODUCT_ID + ", " + USER_ID + ", " + FAVORITED + 
	    		", " + FREQUENCY + ", " + HIDDEN + ", " + "DELETED" + ") " +
	    		"select " + targetProductId + ", 1, " + FAVORITED + ", " + FREQUENCY + ", " + HIDDEN + ", " + "DELETED" + 
	    		" from " + TABLE_NAME + 
	    		" where " + PRODUCT_ID + " = " + sourceProductId;
        // If the source product has no rows, nothing is inserted.
        app.getDb().execSQL(sql);
    }

}
