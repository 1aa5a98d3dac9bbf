package org.brivozo.caltr_lite.util;

// Time periods
public enum Periods {
	// Day
	DAY,
	
	// 3 Days
	THREE_DAYS,
	
	// Week
	WEEK,
	
	// Month
	MONTH,
	
	// All time
	ALL;
}
