/*
 * Column names shared by the eaten-product and ingredient tables; NAME and MANUFACTURER each pair
 * with a _LOW column, and WEIGHT maps to the SQL column QUANTITY, which a subclass may hide.
 */
package org.brivozo.caltr_lite.models;

public abstract class BasicProductsClass extends BasicDbClass {
    public static final String PRODUCT_NAME = "NAME";
    public static final String PRODUCT_NAME_LOWER_CASE = "NAME_LOW";
    public static final String MANUFACTURER = "MANUFACTURER";
	public static final String MANUFACTURER_LOWER_CASE = "MANUFACTURER_LOW";
    public static final String CLRS = "CALLORIES";
    public static final String PRTN = "PROTEIN";
    public static final String FAT = "FAT";
    public static final String CARBOS = "CARBOHYDRATES";
    public static final String WEIGHT = "QUANTITY";
}
