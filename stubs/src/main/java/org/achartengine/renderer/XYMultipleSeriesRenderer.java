/*
 * Stand-in for AChartEngine (org.achartengine): only the members this project calls, written from
 * its callers.
 */
package org.achartengine.renderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** How the chart is drawn; series i is drawn with series renderer i. */
public class XYMultipleSeriesRenderer implements Serializable {

	private boolean mApplyBackgroundColor, mAntialiasing, mShowGrid, mZoomButtonsVisible;
	private int mBackgroundColor, mMarginsColor, mAxesColor, mLabelsColor, mGridColor;
	private String mXTitle = "", mYTitle = "";
	private float mAxisTitleTextSize, mLegendTextSize, mLabelsTextSize, mPointSize;
	/** NaN: taken from the data. */
	private double mYAxisMin = Double.NaN, mYAxisMax = Double.NaN;
	private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();

	public void setApplyBackgroundColor(boolean apply) { mApplyBackgroundColor = apply; }
	public void setBackgroundColor(int color) { mBackgroundColor = color; }
	public void setMarginsColor(int color) { mMarginsColor = color; }
	public void setAxesColor(int color) { mAxesColor = color; }
	public void setAntialiasing(boolean antialiasing) { mAntialiasing = antialiasing; }
	public void setLabelsColor(int color) { mLabelsColor = color; }
	public void setXTitle(String title) { mXTitle = title; }
	public void setYTitle(String title) { mYTitle = title; }
	public void setAxisTitleTextSize(float size) { mAxisTitleTextSize = size; }
	public void setLegendTextSize(float size) { mLegendTextSize = size; }
	public void setLabelsTextSize(float size) { mLabelsTextSize = size; }
	public void setShowGrid(boolean show) { mShowGrid = show; }
	public void setGridColor(int color) { mGridColor = color; }
	public void setPointSize(float size) { mPointSize = size; }
	public void setYAxisMin(double min) { mYAxisMin = min; }
	public void setYAxisMax(double max) { mYAxisMax = max; }
	public void setZoomButtonsVisible(boolean visible) { mZoomButtonsVisible = visible; }
	public void addSeriesRenderer(XYSeriesRenderer renderer) { mRenderers.add(renderer); }

	public boolean isApplyBackgroundColor() { return mApplyBackgroundColor; }
	public int getBackgroundColor() { return mBackgroundColor; }
	public int getMarginsColor() { return mMarginsColor; }
	public int getAxesColor() { return mAxesColor; }
	public boolean isAntialiasing() { return mAntialiasing; }
	public int getLabelsColor() { return mLabelsColor; }
	public String getXTitle() { return mXTitle; }
	public String getYTitle() { return mYTitle; }
	public float getAxisTitleTextSize() { return mAxisTitleTextSize; }
	public float getLegendTextSize() { return mLegendTextSize; }
	public float getLabelsTextSize() { return mLabelsTextSize; }
	public boolean isShowGrid() { return mShowGrid; }
	public int getGridColor() { return mGridColor; }
	public float getPointSize() { return mPointSize; }
	public double getYAxisMin() { return mYAxisMin; }
	public double getYAxisMax() { return mYAxisMax; }
	public int getSeriesRendererCount() { return mRenderers.size(); }
	public XYSeriesRenderer getSeriesRendererAt(int index) { return mRenderers.get(index); }
}
