/*
 * Stand-in for AChartEngine (org.achartengine): only the members this project calls, written from
 * its callers.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset implements Serializable {

	private final List<TimeSeries> mSeries = new ArrayList<TimeSeries>();

	public void addSeries(TimeSeries series) {
		mSeries.add(series);
	}

	public int getSeriesCount() { return mSeries.size(); }
	public TimeSeries getSeriesAt(int index) { return mSeries.get(index); }
}
