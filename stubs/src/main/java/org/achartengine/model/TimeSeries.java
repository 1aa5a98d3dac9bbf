/*
 * Stand-in for AChartEngine (org.achartengine): only the members this project calls, written from
 * its callers.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A titled series of (date, value) points; x is kept in milliseconds. */
public class TimeSeries implements Serializable {

	private final String mTitle;
	private final List<Double> mX = new ArrayList<Double>();
	private final List<Double> mY = new ArrayList<Double>();

	public TimeSeries(String title) {
		mTitle = title;
	}

	public void add(Date x, double y) {
		mX.add((double) x.getTime());
		mY.add(y);
	}

	public String getTitle() { return mTitle; }
	public int getItemCount() { return mX.size(); }
	public double getX(int index) { return mX.get(index); }
	public double getY(int index) { return mY.get(index); }
}
