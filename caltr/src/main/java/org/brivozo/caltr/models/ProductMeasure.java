/*
 * Defines PRODUCTS_MEASURES, which links a product to a measure with one row per pair and
 * soft-deletes links through DELETED, so Product.edit can revive them. copy duplicates a product's
 * non-deleted links onto another product and leaves the deleted ones behind.
 */
package org.brivozo.caltr.models;

import android.content.ContentValues;
import android.database.Cursor;

import org.brivozo.caltr.CaltrApp;
import org.brivozo.caltr.database.DbFuncs;

public final class ProductMeasure extends BasicDbClass implements UsersModel {

	public static final String TABLE_NAME = "PRODUCTS_MEASURES";

	public static final String MEASURE_ID = "MEASURESFK";

	public static final String PRODUCT_ID = "PRODUCTSFK";

	public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME
			+ "(_id INTEGER primary key autoincrement, " + MEASURE_ID
			+ " INTEGER not null, "
			+ "DELETED INTEGER DEFAULT 0, "
			+ "MODIFIED_DATE TEXT, "
			+ PRODUCT_ID + " INTEGER not null,"
			+ " FOREIGN KEY(" + MEASURE_ID + ") REFERENCES MEASURES,"
			+ "FOREIGN KEY(" + PRODUCT_ID + ") REFERENCES PRODUCTS)";

	/**
	 * Each copied row gets only the measure and target product ids, so DELETED falls back to its
	 * default 0.
	 */
	public static void copy(CaltrApp app, long sourceProductId, long targetProductId) {
		Cursor pMeasures = app.getDb().query(ProductMeasure.TABLE_NAME,
				new String [] {ProductMeasure.MEASURE_ID},
				ProductMeasure.PRODUCT_ID+" = ? and DELETED = 0",
				new String [] {String.valueOf(sourceProductId)},
				null, null, null);
		if (pMeasures.moveToFirst()) {
			do {
				String measureId = pMeasures.getString(0);
				ContentValues cv = new ContentValues();
				cv.put(MEASURE_ID, measureId);
				cv.put(PRODUCT_ID, targetProductId);
				DbFuncs.insert(app.getDb(), ProductMeasure.TABLE_NAME, null, cv);
			} while (pMeasures.moveToNext());
		}
	}
}
