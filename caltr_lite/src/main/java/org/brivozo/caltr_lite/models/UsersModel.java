/*
 * Holds the USER_ID column name for implementing classes.
 */
package org.brivozo.caltr_lite.models;

public interface UsersModel {
	public static final String USER_ID = "USER_ID";
}
