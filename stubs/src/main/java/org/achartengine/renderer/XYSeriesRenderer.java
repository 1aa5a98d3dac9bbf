/*
 * Stand-in for AChartEngine (org.achartengine): only the members this project calls, written from
 * its callers.
 */
package org.achartengine.renderer;

import java.io.Serializable;

import org.achartengine.chart.PointStyle;

/** How one series is drawn: line colour and width, and its points' style (none by default). */
public class XYSeriesRenderer implements Serializable {

	private int mColor;
	private float mLineWidth = 1;
	private PointStyle mPointStyle;

	public void setColor(int color) { mColor = color; }
	public void setLineWidth(float width) { mLineWidth = width; }
	public void setPointStyle(PointStyle style) { mPointStyle = style; }

	public int getColor() { return mColor; }
	public float getLineWidth() { return mLineWidth; }
	public PointStyle getPointStyle() { return mPointStyle; }
}
