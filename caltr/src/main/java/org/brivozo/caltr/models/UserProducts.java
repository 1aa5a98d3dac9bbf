/*
 * Describes the USER_PRODUCTS table, which links products to users with favorite, frequency and
 * hidden values, and copies one product's rows onto another product id with a single SQL
 * statement.
 */
package org.brivozo.caltr.models;

import org.brivozo.caltr.CaltrApp;

public final class UserProducts extends BasicDbClass {
  public static final String TABLE_NAME = "USER_PRODUCTS";

  public static final String PRODUCT_ID = "PRODUCT_ID";
  public static final String USER_ID    = "USER_ID";
  public static final String FAVORITED  = "FAVORITED";
  public static final String FREQUENCY  = "FREQUENCY";
  public static final String HIDDEN     = "HIDDEN";

  public static final String CREATE_SQL =
      "create table if not exists "+TABLE_NAME+
          "(_id INTEGER primary key autoincrement, "+
            PRODUCT_ID+" INTEGER not null, "+
            USER_ID+" INTEGER not null, "+
            FAVORITED+" INTEGER default 0, "+
            FREQUENCY+" INTEGER default 0, "+
            HIDDEN+" INTEGER not null default 0, "+
          "DELETED INTEGER DEFAULT 0, "+
          "MODIFIED_DATE TEXT"+
          ")";

  /**
   * Every row whose PRODUCT_ID equals sourceId is duplicated as a new row with PRODUCT_ID set to
   * targetId and USER_ID fixed at 1. FAVORITED, FREQUENCY, HIDDEN and DELETED are kept, _id comes
   * from autoincrement, and MODIFIED_DATE is left null. For example, with two rows for product 5,
   * copy(app, 5, 9) adds two rows for product 9. If sourceId has no rows, nothing is inserted.
   */
  public static void copy(CaltrApp app, long sourceId, long targetId) {
    app.getDb().execSQL("insert into " + UserProducts.TABLE_NAME
          + " (" + UserProducts.PRODUCT_ID + ", "
          + UserProducts.USER_ID + ", "
          + UserProducts.FAVORITED + ", "
          + UserProducts.FREQUENCY + ", "
          + UserProducts.HIDDEN + ", "
          + "DELETED)"
        + " select "+targetId+", 1, "
          + UserProducts.FAVORITED + ", "
          + UserProducts.FREQUENCY + ", "
          + UserProducts.HIDDEN + ", "
          + "DELETED"
        + " from " + UserProducts.TABLE_NAME
        + " where " + UserProducts.PRODUCT_ID + " = " + sourceId);
  }
}
