/*
 * Stores lists in the LISTS SQLite table and ties them to rows of the LIST_USERS table. Every
 * method is static, takes the database (or the app that supplies it) and builds its where clause
 * by joining the id into the SQL text. create, update and delete work on list rows through
 * DbFuncs. query and getEditable read lists for display, and bind and unbind add, revive or remove
 * the link rows that query joins on. DEFAULT_SQLS seeds two lists with fixed ids 1 and 2 and needs
 * CREATE_SQL to have run first.
 */
package org.brivozo.caltr.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.brivozo.caltr.CaltrApp;
import org.brivozo.caltr.database.DbFuncs;

public final class List extends BasicDbClass implements UsersModel {
    /**
     * Values stored in the KIND column: in the seed rows, list 1 has KIND 1 (public) and list 2
     * has KIND 0 (private).
     */
    public static final int LIST_KIND_PRIVATE = 0;
    public static final int LIST_KIND_PUBLIC = 1;

    // define table and db columns
    public static final String TABLE_NAME = "LISTS";
    public static final String NAME = "NAME";
    public static final String KIND = "KIND";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String DOWNLOADED = "DOWNLOADED";

    public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + "(_id INTEGER primary key autoincrement, "
            + KIND + " INTEGER,"
            + NAME + " TEXT not null,"
            + DESCRIPTION + " TEXT, "
            + DELETED + " INTEGER DEFAULT 0, "
            + USER_ID + " INTEGER not null, "
            + DOWNLOADED + " INTEGER, "
            + MODIFIED_DATE + " TEXT)";
    /**
     * Both seed rows give an explicit _ID, DOWNLOADED 1 and MODIFIED_DATE '0'; list 1 belongs to
     * user_id 2 and list 2 to user_id 1.
     */
    public static final String[] DEFAULT_SQLS = {
            "insert into " +
                    TABLE_NAME + " " +
                    " (" + "_ID" + ", " +
                    KIND + ", " +
                    NAME + ", " +
                    DESCRIPTION + ", " +
                    DELETED + ", " +
                    USER_ID + ", " +
                    DOWNLOADED + ", " +
                    MODIFIED_DATE + ") " +
                    " values (1, 1, 'Стандартный', 'Стандартный список', 0, 2, 1, '0')",
            "insert into " +
                    TABLE_NAME + " " +
                    " (" + "_ID" + ", " +
                    KIND + ", " +
                    NAME + ", " +
                    DESCRIPTION + ", " +
                    DELETED + ", " +
                    USER_ID + ", " +
                    DOWNLOADED + ", " +
                    MODIFIED_DATE + ") " +
                    " values (2, 0, 'Личный', 'Это ваш личный список', 0, 1, 1, '0')",
    };


    /**
     * Changes the caller's ContentValues by forcing DOWNLOADED to 1, overwriting any value already
     * put there, then returns whatever DbFuncs.insert returns.
     */
    public static long create(SQLiteDatabase db, ContentValues cv) {
        cv.put(List.DOWNLOADED, 1);

        return DbFuncs.insert(db, TABLE_NAME, null, cv);
    }

    public static Cursor get(SQLiteDatabase db, long id) {
        // The where clause does not check DELETED, so a deleted list is still returned; the limit
        // "1" caps the result at one row.
        Cursor c = db.query(TABLE_NAME, new String[] {_ID, NAME, KIND, DESCRIPTION, DOWNLOADED, USER_ID}, _ID + "=" + id, null, null, null, null, "1");
        // Callers get either a cursor already positioned on the row or null when no row has this
        // id.
        if (!c.moveToFirst()) c = null;

        return c;
    }

    /**
     * With bound_only, the inner join returns only lists that have a list_users row with deleted =
     * 0. Without it, the left join returns every live list, and BOUND is null when there is no
     * live link. Deleted lists are dropped by the where clause.
     */
    public static Cursor query(SQLiteDatabase db, boolean bound_only) {
        // For example, list 5 with a live link row 9 gives (5, NAME, 9); without bound_only and
        // with no live link it gives (5, NAME, null). A list with several live link rows appears
        // once per row.
        String sql = "select lists._ID, lists.NAME, list_users._ID as \"BOUND\" from " + List.TABLE_NAME + " ";
        if (bound_only) {
            sql += "join ";
        } else {
            sql += "left join ";
        }
        sql += ListUser.TABLE_NAME + " on " +
                List.TABLE_NAME + "._ID = list_users.list_id and list_users.deleted = 0 " +
                "where lists.deleted = 0";

        return db.rawQuery(sql, null);
    }

    public static Cursor getEditable(CaltrApp app) {
        // Only undeleted lists with user_id 1 are editable; in the seed data that is list 2 alone.
        String sql = "select lists._ID, lists.NAME from lists where user_id = 1 and DELETED = 0";

        return app.getDb().rawQuery(sql, null);
    }

    public static void delete(SQLiteDatabase db, long id) {
        DbFuncs.delete(db, TABLE_NAME, _ID + "=" + id, null);
    }

    public static int update(SQLiteDatabase db, ContentValues cv, long id) {
        // Returns the row count reported by DbFuncs.update for this id.
        return DbFuncs.update(db, TABLE_NAME, cv, _ID + "=" + id, null);
    }

    /**
     * Reuses an existing link row for the list whenever one exists, so repeated binds do not add
     * duplicates; a new row is inserted only when none exists.
     */
    public static void bind(SQLiteDatabase db, long list_id) {
        ContentValues cv = new ContentValues();

        Cursor c = db.query(ListUser.TABLE_NAME, new String[] {ListUser._ID}, ListUser.LIST_ID + "=" + list_id, null, null, null, null);

        // Only the first matching row is revived, whatever its current DELETED value.
        if (c.moveToFirst()) { // update DELETED flag
            cv.put("DELETED", 0);
            DbFuncs.update(db, ListUser.TABLE_NAME, cv, ListUser._ID + "=" + c.getLong(0), null);
        } else {
            // The inserted link row sets only LIST_ID and KIND; USER_ID and DELETED are left to
            // their column defaults.
            cv.put(ListUser.LIST_ID, list_id);
            cv.put(ListUser.KIND, ListUser.KIND_REGULAR_USER);

            DbFuncs.insert(db, ListUser.TABLE_NAME, null, cv);
        }
        c.close();
    }

    public static void unbind(SQLiteDatabase db, long list_id) {
        // Matches on LIST_ID alone, so every link row for this list is removed, for any user.
        DbFuncs.delete(db, ListUser.TABLE_NAME, ListUser.LIST_ID + "=" + list_id, null);
    }


}
