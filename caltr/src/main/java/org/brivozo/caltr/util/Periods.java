/*
 * Enumerates five period choices: DAY, THREE_DAYS, WEEK, MONTH and ALL.
 */
package org.brivozo.caltr.util;

public enum Periods {
	DAY, THREE_DAYS, WEEK, MONTH, ALL
}
