/*
 * Defines the LIST_USERS table that links a list to a user with a kind, plus two seed rows. It
 * holds only constants and is read by List when binding and querying lists.
 */
package org.brivozo.caltr.models;

public final class ListUser extends BasicDbClass {
    /**
     * KIND_REGULAR_USER is what List.bind writes when it creates a link.
     */
    public static final int KIND_REGULAR_USER = 0;
    public static final int KIND_OWNER = 1;

    // define table and db columns
    public static final String TABLE_NAME = "LIST_USERS";
    public static final String LIST_ID = "LIST_ID";
    public static final String KIND = "KIND";
    public static final String USER_ID = "USER_ID";

    public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + "(_id INTEGER primary key autoincrement, "
            + KIND + " INTEGER,"
            + USER_ID + " INTEGER,"
            + LIST_ID + " INTEGER, "
            + DELETED + " INTEGER DEFAULT 0, "
            + MODIFIED_DATE + " TEXT)";
    /**
     * Links user 1 to list 1 as a regular user and to list 2 as owner, both undeleted, so
     * List.query with bound_only returns both seeded lists.
     */
    public static final String[] DEFAULT_SQLS = {
            "insert into " +
                    TABLE_NAME + " " +
                    " (" + "_ID" + ", " +
                    KIND + ", " +
                    USER_ID + ", " +
                    LIST_ID + ", " +
                    DELETED + ", " +
                    MODIFIED_DATE + ") " +
                    " values (1, 0, 1, 1, 0, '0')",
            "insert into " +
                    TABLE_NAME + " " +
                    " (" + "_ID" + ", " +
                    KIND + ", " +
                    USER_ID + ", " +
                    LIST_ID + ", " +
                    DELETED + ", " +
                    MODIFIED_DATE + ") " +
                    " values (2, 1, 1, 2, 0, '0')",
    };
}
