/*
 * Maps the LIST_USERS table, which links a user id to a list id with a KIND of regular user or
 * owner. The seed rows give user 1 regular access to list 1 and ownership of list 2, matching the
 * lists List seeds.
 */
package org.brivozo.caltr_lite.models;

import android.provider.BaseColumns;

public final class ListUser extends BasicDbClass {
	
	public static final String TABLE_NAME = "LIST_USERS";
	public static final int KIND_REGULAR_USER = 0;
	public static final int KIND_OWNER = 1;
	public static final String KIND = "KIND";
	public static final String USER_ID = "USER_ID";
	public static final String LIST_ID = "LIST_ID";
	
	public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + "("
			+ BaseColumns._ID + " INTEGER primary key autoincrement, "
			+ KIND + " INTEGER,"
			+ USER_ID + " INTEGER,"
			+ LIST_ID + " INTEGER, "
			+ DELETED + " INTEGER DEFAULT 0, "
			+ MODIFIED_DATE + " TEXT)";
	
	public static final String[] DEFAULT_SQLS = {
		"insert into " +TABLE_NAME+"  (_ID, KIND, USER_ID, LIST_ID, DELETED, MODIFIED_DATE)  values ("+1+", "+ KIND_REGULAR_USER +", "+1+", "+1+", "+0+", '0')"
		,"insert into " +TABLE_NAME+"  (_ID, KIND, USER_ID, LIST_ID, DELETED, MODIFIED_DATE)  values ("+2+", "+ KIND_OWNER +", "+1+", "+2+", "+0+", '0')"
	};

}
