/*
 * Shares the USER_ID column name with any class that implements this interface.
 */
package org.brivozo.caltr.models;

public interface UsersModel {
  public static final String USER_ID = "USER_ID";
}
