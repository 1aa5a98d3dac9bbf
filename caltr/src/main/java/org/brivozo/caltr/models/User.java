/*
 * Defines the USERS table: its column names, a schema with soft-delete DELETED and MODIFIED_DATE
 * columns, and a seed row. CREATE_SQL must run before DEFAULTS_SQL.
 */
package org.brivozo.caltr.models;

public final class User extends BasicDbClass {
  public final static String TABLE_NAME = "USERS";

  public final static String USERNAME   = "USERNAME";
  public final static String PASSWORD   = "PASSWORD";

  public final static String CREATE_SQL =
    "create table if not exists "+TABLE_NAME+
      "(_id INTEGER primary key autoincrement, "+
        USERNAME+" TEXT,"+
        PASSWORD+" TEXT,"+
      "DELETED INTEGER DEFAULT 0, "+
      "MODIFIED_DATE TEXT"+
      ")";

  /**
   * Seeds row _id 1 with null credentials and MODIFIED_DATE '0'. Because the id is fixed, running
   * it a second time on the same table breaks the primary key.
   */
  public final static String DEFAULTS_SQL =
    "INSERT INTO  "+TABLE_NAME+" (_ID, "+
                               USERNAME+", "+
                               PASSWORD+", "+
                            "DELETED, "+
                            "MODIFIED_DATE) "+
    " VALUES (1, null, null, 0, '0')";
}
