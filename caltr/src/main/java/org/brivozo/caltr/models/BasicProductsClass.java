/*
 * Column names shared by product-like tables: name and manufacturer with lower-case copies,
 * weight, calories, protein, fat and carbohydrates. Subclasses may hide any of them with their own
 * value.
 */
package org.brivozo.caltr.models;

public abstract class BasicProductsClass extends BasicDbClass {
    public static final String PRODUCT_NAME = "NAME";
    public static final String PRODUCT_NAME_LOWER_CASE = "NAME_LOW";
    public static final String MANUFACTURER = "MANUFACTURER";
    public static final String MANUFACTURER_LOWER_CASE = "MANUFACTURER_LOW";
    /**
     * The Java name is WEIGHT but the column is "QUANTITY"; Ingredient hides it with its own
     * WEIGHT constant.
     */
    public static final String WEIGHT = "QUANTITY";
    public static final String CLRS = "CALLORIES";
    public static final String PRTN = "PROTEIN";
    public static final String FAT = "FAT";
    public static final String CARBOS = "CARBOHYDRATES";
}
