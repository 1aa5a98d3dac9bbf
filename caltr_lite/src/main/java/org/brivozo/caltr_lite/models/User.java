/*
 * Schema constants for a users table: the column names, plus a create statement whose rows are
 * keyed by an autoincrement _id and that also adds DELETED and MODIFIED_DATE columns.
 */
package org.brivozo.caltr_lite.models;

public final class User extends BasicDbClass {
    public static final String USERNAME = "USERNAME";
    public static final String PASSWORD = "PASSWORD";
	public static final String TABLE_NAME = "USERS";

	/**
	 * Because of "if not exists", this statement can run again on a database that already has the
	 * table.
	 */
	public static final String CREATE_SQL =
			"create table if not exists " + TABLE_NAME + "(" + "_id" + " INTEGER primary key autoincrement, " +
			USERNAME + " TEXT," +
			PASSWORD + " TEXT," +
			"DELETED" + " INTEGER DEFAULT 0, " +
			"MODIFIED_DATE" + " TEXT)";

	/*
	 * The first run setup n' stuff
	 */
	public static final String DEFAULTS_SQL = "INSERT INTO  " + 
	User.TABLE_NAME + " (" + 
		"_ID" + ", " + 
		User.USERNAME + ", " + 
		User.PASSWORD + ", " + 
		"DELETED" + ", " + 
		"MODIFIED_DATE" + ")" + 
		"  VALUES " + 
		"(1, null, null, 0, " + "'0'" + ")";
}
