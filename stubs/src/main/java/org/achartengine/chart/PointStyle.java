/*
 * Stand-in for AChartEngine (org.achartengine): only the members this project calls, written from
 * its callers.
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}
