/*
 * Maps the LISTS table and manages each list's binding through LIST_USERS rows. create, update and
 * delete change LISTS; query and getEditable read it; bind and unbind add, revive or remove the
 * LIST_USERS rows of a list. DEFAULT_SQLS seed two lists whose ids match the LIST_USERS seed rows
 * in ListUser.
 */
package org.brivozo.caltr_lite.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import org.brivozo.caltr_lite.CaltrApp;
import org.brivozo.caltr_lite.database.DbFuncs;

public final class List extends BasicDbClass implements UsersModel {
	
	public static final String TABLE_NAME = "LISTS";
	public static final String KIND = "KIND";
	public static final String NAME = "NAME";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String DOWNLOADED = "DOWNLOADED";
	
	public static final int LIST_KIND_PUBLIC = 1;
	public static final int LIST_KIND_PRIVATE = 0;
	public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + "("
			+ BaseColumns._ID + " INTEGER primary key autoincrement, "
			+ KIND + " INTEGER,"
			+ NAME + " TEXT not null,"
			+ DESCRIPTION + " TEXT, "
			+ DELETED + " INTEGER DEFAULT 0, "
			+ USER_ID + " INTEGER not null, "
			+ DOWNLOADED + " INTEGER, "
			+ MODIFIED_DATE + " TEXT)";
	
	/**
	 * Seeds list 1 as public with USER_ID 2 and list 2 as private with USER_ID 1, both with
	 * DELETED 0 and DOWNLOADED 1, and MODIFIED_DATE set to the text '0'.
	 */
	public static final String[] DEFAULT_SQLS = {
		"insert into " +TABLE_NAME+"  (_ID, KIND, NAME, DESCRIPTION, DELETED, USER_ID, DOWNLOADED, MODIFIED_DATE)  values ("+1+", "+ LIST_KIND_PUBLIC +", 'Стандартный', 'Стандартный список', "+0+", "+2+", "+1+", '0')"
		,"insert into " +TABLE_NAME+"  (_ID, KIND, NAME, DESCRIPTION, DELETED, USER_ID, DOWNLOADED, MODIFIED_DATE)  values ("+2+", "+ LIST_KIND_PRIVATE +", 'Личный', 'Это ваш личный список', "+0+", "+1+", "+1+", '0')"

	};

	/**
	 * Sets DOWNLOADED to 1 in the caller's ContentValues before inserting, so that object is
	 * changed for the caller as well.
	 */
	public static long create(SQLiteDatabase db, ContentValues data) {
		data.put(DOWNLOADED, 1);
		return DbFuncs.insert(db, TABLE_NAME, null, data);
	}

	/**
	 * Returns a cursor moved to the list's row, or null when no list has this id; DELETED is not
	 * checked.
	 */
	public static Cursor get(SQLiteDatabase db, long id) {
		Cursor c = db.query(
				TABLE_NAME, 
				new String[] { _ID, NAME, KIND, DESCRIPTION, DOWNLOADED, USER_ID }, 
				_ID + "=" + id, null, null, null, null, "1");
		if(!c.moveToFirst()){
			c = null;
		}
		return c;
	}

	/**
	 * Columns are _ID, NAME and BOUND, where BOUND is the matching list_users _ID; the lower-case
	 * table names still reach LISTS and LIST_USERS because SQLite matches identifiers without
	 * regard to case.
	 */
	public static Cursor query(SQLiteDatabase db, boolean onlyBound) {
		String sql = "select lists._ID"
				+ ", lists."+NAME
				+ ", list_users._ID as \"BOUND\" "
				+ "from " + TABLE_NAME + " ";
		// join returns only lists that have a live list_users row. left join returns every live
		// list, with BOUND NULL where no row matches.
		if (onlyBound) {
			sql += "join ";
		} else {
			sql += "left join ";
		}

		sql += ListUser.TABLE_NAME + " " + "on " + TABLE_NAME + "._ID"
				+ " = list_users.list_id and list_users.deleted = 0 where lists.deleted = 0";

		return db.rawQuery(sql, null);
	}

	/**
	 * The owner is fixed to user_id 1, which among the seed rows matches only the private list 2.
	 */
	public static Cursor getEditable(CaltrApp app) {
		String sql = "select lists._ID, lists."+NAME+" from lists where user_id = 1 and DELETED = 0";
		return app.getDb().rawQuery(sql, null);
	}

	public static void delete(SQLiteDatabase db, long listId) {
		DbFuncs.delete(db, TABLE_NAME, _ID + "=" + listId, null);
	}

	public static int update(SQLiteDatabase db, ContentValues args, long id) {
		return DbFuncs.update(db, TABLE_NAME, args, _ID + "=" + id, null);
	}

	/**
	 * Looks up LIST_USERS rows for the list with no DELETED filter; if one exists, the first is
	 * revived by setting DELETED to 0, otherwise a row with this LIST_ID and KIND_REGULAR_USER is
	 * inserted.
	 */
	public static void bind(SQLiteDatabase db, long id) {
		ContentValues vals = new ContentValues();
		Cursor crsr = db.query(
				ListUser.TABLE_NAME, 
				new String[] { ListUser._ID }, 
				ListUser.LIST_ID + "=" + id, null, null, null, null);
		if (crsr.moveToFirst()) {
			vals.put(ListUser.DELETED, 0);
			DbFuncs.update(db, ListUser.TABLE_NAME, vals, ListUser._ID + "=" + crsr.getLong(0), null);
		} else {
			vals.put(ListUser.LIST_ID, id);
			vals.put(ListUser.KIND, ListUser.KIND_REGULAR_USER);
			DbFuncs.insert(db, ListUser.TABLE_NAME, null, vals);
		}
		crsr.close();

	}

	/**
	 * Passes every LIST_USERS row whose LIST_ID equals this id to DbFuncs.delete.
	 */
	public static void unbind(SQLiteDatabase db, long id) {
		DbFuncs.delete(db, ListUser.TABLE_NAME, ListUser.LIST_ID + "=" + id, null);
	}

}
