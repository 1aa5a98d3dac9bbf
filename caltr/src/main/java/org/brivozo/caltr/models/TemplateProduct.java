/*
 * Defines TEMPLATE_ITEM, whose rows hold names, nutrient values and a quantity, and link to a
 * template through TEMPLATEFK and to a meal through MEALFK. Two readers return item cursors, one
 * for a whole template and one for a single meal of it, and both skip deleted items.
 */
package org.brivozo.caltr.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.brivozo.caltr.CaltrApp;

public final class TemplateProduct extends BasicProductsClass implements UsersModel {

	public static final String TABLE_NAME = "TEMPLATE_ITEM";

	public static final String TEMPLATE_ID = "TEMPLATEFK";

	public static final String MEAL_ID = "MEALFK";

	public static final String CREATE_SQL = "create table if not exists " + 
			TABLE_NAME + 
			"(_id INTEGER primary key autoincrement, " + 
			"NAME TEXT not null," + "NAME_LOW TEXT not null," + 
			"MANUFACTURER TEXT not null," + "MANUFACTURER_LOW TEXT not null," + 
			TEMPLATE_ID + " INTEGER," + 
			"CALLORIES REAL," + 
			"PROTEIN REAL, " + 
			"FAT REAL," + 
			"CARBOHYDRATES REAL," + 
			"QUANTITY REAL," + 
			MEAL_ID + " INTEGER, " + 
			"DELETED INTEGER DEFAULT 0, " + 
			"MODIFIED_DATE TEXT" + ")";
	
	/* 
	 * Returns null when the template has no items.
	 */
	public static Cursor query(SQLiteDatabase db, long templateId) {
		// Meal columns get MEALS_ aliases so they don't clash with the item's own _id and NAME;
		// the left join keeps items whose meal is missing, with those columns null.
		Cursor c = db.rawQuery("select " +
							TABLE_NAME + "._id,"+
							TABLE_NAME + ".NAME, " + 
							"MANUFACTURER, CALLORIES, " + 
							"PROTEIN, " + 
							"FAT, " + 
							"CARBOHYDRATES, " + 
							"QUANTITY, " +
							"MEALS._id as MEALS__id, "+
							"MEALS.DELETED as MEALS_DELETED,"+		
							"MEALS.NAME as MEALS_NAME"+
								" from "	+ TABLE_NAME +
							" left join MEALS on MEALS._id = " +	MEAL_ID +
							" where " + TEMPLATE_ID + " = " + templateId + " and " + 
							TABLE_NAME + ".DELETED <> 1" +
							" order by ORDER_NUMBER desc", 
							null);

		// A non-empty result comes back already positioned on its first row.
		if(!c.moveToFirst()) c = null;
		return c;
	}

	/**
	 * Unlike query, returns the cursor unmoved and possibly empty, and reads no meal columns.
	 */
	public static Cursor getProductsByMealId(CaltrApp app, long templateId, long mealId) {
		return app.getDb().rawQuery("select " +
				TABLE_NAME + "._id,"+
				"NAME, " + 
				"MANUFACTURER, CALLORIES, " + 
				"PROTEIN, " + 
				"FAT, " + 
				"CARBOHYDRATES, " + 
				"QUANTITY" + 
				" from "	+ TABLE_NAME +
				" where " + MEAL_ID + " = " + mealId + " and " + 
				TEMPLATE_ID + " = " + templateId + " and " + 
				"DELETED <> 1", 
				null);
	}
}
