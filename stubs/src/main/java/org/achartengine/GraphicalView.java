/*
 * Stand-in for AChartEngine (org.achartengine): only the members this project calls, written from
 * its callers.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws the time chart: legend on top, grid, axes with five labels each, axis titles, and each
 * series as a line through its points.
 */
public class GraphicalView extends View {

	private static final double DAY = 24 * 60 * 60 * 1000;
	private static final int STEPS = 4;

	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final SimpleDateFormat mDateFormat;
	private final NumberFormat mNumberFormat = NumberFormat.getInstance();
	private final Paint mPaint = new Paint();

	GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mDateFormat = new SimpleDateFormat(format);
		mNumberFormat.setMaximumFractionDigits(1);
	}

	/**
	 * AChartEngine's repaint posts the invalidate to the view's handler, so it may be called off
	 * the UI thread; this stub invalidates directly.
	 */
	public void repaint() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		XYMultipleSeriesRenderer r = mRenderer;
		Paint p = mPaint;
		p.setAntiAlias(r.isAntialiasing());
		float label = r.getLabelsTextSize(), title = r.getAxisTitleTextSize();
		float left = title * 1.5f + label * 4, top = r.getLegendTextSize() * 2;
		float right = getWidth() - label * 3, bottom = getHeight() - label * 2 - title * 1.5f;

		canvas.drawColor(r.getMarginsColor());
		if (r.isApplyBackgroundColor()) {
			p.setColor(r.getBackgroundColor());
			canvas.drawRect(left, top, right, bottom, p);
		}

		// ranges: x from the data, y from the renderer where set, else from the data
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = minX, maxY = maxX;
		// AChartEngine uses the renderer's x axis range when one is set; this stub takes the x
		// range only from the data.
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			TimeSeries series = mDataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				minX = Math.min(minX, series.getX(i));
				maxX = Math.max(maxX, series.getX(i));
				minY = Math.min(minY, series.getY(i));
				maxY = Math.max(maxY, series.getY(i));
			}
		}
		if (minX > maxX) minX = maxX = minY = maxY = 0;
		if (!Double.isNaN(r.getYAxisMin())) minY = r.getYAxisMin();
		if (!Double.isNaN(r.getYAxisMax())) maxY = r.getYAxisMax();
		if (minX == maxX) {
			minX -= DAY;
			maxX += DAY;
		}
		if (minY == maxY) {
			minY -= 1;
			maxY += 1;
		}

		p.setTextSize(label);
		// This stub always draws five labels on each axis, whereas AChartEngine takes the label
		// counts from the renderer.
		for (int i = 0; i <= STEPS; i++) {
			float x = left + (right - left) * i / STEPS, y = bottom - (bottom - top) * i / STEPS;
			if (r.isShowGrid()) {
				p.setColor(r.getGridColor());
				canvas.drawLine(x, top, x, bottom, p);
				canvas.drawLine(left, y, right, y, p);
			}
			p.setColor(r.getLabelsColor());
			p.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(mDateFormat.format(new Date((long) (minX + (maxX - minX) * i / STEPS))),
					x, bottom + label * 1.2f, p);
			p.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(mNumberFormat.format(minY + (maxY - minY) * i / STEPS),
					left - label / 2, y + label / 3, p);
		}
		p.setColor(r.getAxesColor());
		canvas.drawLine(left, top, left, bottom, p);
		canvas.drawLine(left, bottom, right, bottom, p);

		p.setColor(r.getLabelsColor());
		p.setTextSize(title);
		p.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(r.getXTitle(), (left + right) / 2, getHeight() - title / 2, p);
		canvas.save();
		canvas.rotate(-90, title, (top + bottom) / 2);
		canvas.drawText(r.getYTitle(), title, (top + bottom) / 2, p);
		canvas.restore();

		p.setTextSize(r.getLegendTextSize());
		p.setTextAlign(Paint.Align.LEFT);
		float legendX = left;
		for (int s = 0; s < mDataset.getSeriesCount() && s < r.getSeriesRendererCount(); s++) {
			TimeSeries series = mDataset.getSeriesAt(s);
			XYSeriesRenderer sr = r.getSeriesRendererAt(s);
			p.setColor(sr.getColor());
			p.setStrokeWidth(sr.getLineWidth());
			canvas.drawText(series.getTitle(), legendX, top - r.getLegendTextSize() / 2, p);
			legendX += p.measureText(series.getTitle()) + r.getLegendTextSize();

			canvas.save();
			canvas.clipRect(left, top - r.getPointSize(), right + r.getPointSize(), bottom);
			float px = 0, py = 0;
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = (float) (left + (series.getX(i) - minX) / (maxX - minX) * (right - left));
				float y = (float) (bottom - (series.getY(i) - minY) / (maxY - minY) * (bottom - top));
				if (i > 0) canvas.drawLine(px, py, x, y, p);
				if (sr.getPointStyle() == PointStyle.CIRCLE) canvas.drawCircle(x, y, r.getPointSize(), p);
				px = x;
				py = y;
			}
			canvas.restore();
		}
		p.setStrokeWidth(0);
	}
}
