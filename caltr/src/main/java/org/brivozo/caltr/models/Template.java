/*
 * Defines the TEMPLATE table: a named row of calorie, protein, fat and carbohydrate values,
 * soft-deleted through DELETED and tied to USER_ID, which defaults to 1.
 */
package org.brivozo.caltr.models;

public final class Template extends BasicDbClass implements UsersModel {

	public static final String TABLE_NAME = "TEMPLATE";

	public static final String NAME = "NAME";

	public static final String PROTEIN = "PROTEIN";

	public static final String FAT = "FAT";

	public static final String CARBS = "CARBOHYDRATES";

	public static final String CALORIES = "CALORIES";

	public static final String CREATE_SQL = "create table if not exists " + 
			TABLE_NAME + 
			"(_id INTEGER primary key autoincrement, " + 
			NAME + " TEXT not null, " + 
			CALORIES + " REAL, " + 
			PROTEIN + " REAL, " + 
			FAT + " REAL, " +
			CARBS + " REAL, " + 
			"DELETED INTEGER DEFAULT 0, " + 
			"USER_ID INTEGER not null DEFAULT 1, " + 
			"MODIFIED_DATE TEXT" + ")";
	
}
