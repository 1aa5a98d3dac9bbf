/*
 * Maps the INGRIDIENTS table, whose rows reference a product through the not-null PRODUCTFK column
 * and carry their own name, manufacturer and nutrient values. WEIGHT is redeclared so the SQL
 * column is WEIGHT, hiding the inherited QUANTITY.
 */
package org.brivozo.caltr_lite.models;

import android.provider.BaseColumns;

public final class Ingredient extends BasicProductsClass implements UsersModel {

    public static final String TABLE_NAME = "INGRIDIENTS";
    public static final String PRODUCT_ID = "PRODUCTFK";
    public static final String WEIGHT = "WEIGHT";

    public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME + "("
            + BaseColumns._ID + " INTEGER primary key autoincrement, "
            + PRODUCT_NAME + " TEXT not null, "
            + PRODUCT_NAME_LOWER_CASE + " TEXT not null, "
            + MANUFACTURER + " TEXT not null, "
            + MANUFACTURER_LOWER_CASE + " TEXT not null, "
            + PRODUCT_ID + " INTEGER not null, "
            + CLRS + " REAL, "
            + PRTN + " REAL, "
            + FAT + " REAL, "
            + CARBOS + " REAL, "
            + WEIGHT + " REAL, "
            + USER_ID + " INTEGER, "
            + DELETED + " INTEGER DEFAULT 0, "
            + MODIFIED_DATE + " TEXT)";
}
