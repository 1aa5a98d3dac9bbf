/*
 * Model for the INGRIDIENTS table: rows tied to a product through PRODUCTFK, which is required,
 * each with name, manufacturer, lower-case copies, nutrient values and weight. DELETED defaults to
 * 0 for new rows.
 */
package org.brivozo.caltr.models;

public final class Ingredient extends BasicProductsClass implements UsersModel {
    public static final String TABLE_NAME = "INGRIDIENTS";
    public static final String PRODUCT_ID = "PRODUCTFK";
    /**
     * Hides the inherited WEIGHT ("QUANTITY"), so this table's weight column is named WEIGHT.
     */
    public static final String WEIGHT = "WEIGHT";
    public static final String CREATE_SQL = "create table if not exists " + Ingredient.TABLE_NAME +
            "(" + _ID + " INTEGER primary key autoincrement, " +
            Ingredient.PRODUCT_NAME + " TEXT not null, " +
            PRODUCT_NAME_LOWER_CASE + " TEXT not null, " +
            Ingredient.MANUFACTURER + " TEXT not null, " +
            Ingredient.MANUFACTURER_LOWER_CASE + " TEXT not null, " +
            Ingredient.PRODUCT_ID + " INTEGER not null, " +
            Ingredient.CLRS + " REAL, " +
            Ingredient.PRTN + " REAL, " +
            Ingredient.FAT + " REAL, " +
            Ingredient.CARBOS + " REAL, " +
            Ingredient.WEIGHT + " REAL, " +
            "USER_ID INTEGER, " +
            Ingredient.DELETED + " INTEGER DEFAULT 0, " +
            BasicDbClass.MODIFIED_DATE + " TEXT)";
}
