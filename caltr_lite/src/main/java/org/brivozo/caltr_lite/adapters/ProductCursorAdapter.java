/*
 * Turns each row of a product or eaten-food cursor into a three-line list item: the name, a detail
 * block, and a nutrient summary. newView only inflates adp_product_cursor. bindView fills its
 * three text views from the NAME, MANUFACTURER, EATEN_TIME, QUANTITY, CALLORIES, PROTEIN, FAT and
 * CARBOHYDRATES columns. The show flags fixed at construction decide which parts of the detail
 * block appear.
 */
package org.brivozo.caltr_lite.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.brivozo.caltr_lite.R;
import org.brivozo.caltr_lite.util.Etc;

public class ProductCursorAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	/**
	 * These three flags are set only by the constructors and read on every bind, so one adapter
	 * shows the same detail lines for every row.
	 */
	private boolean showWeight;
	private boolean showManufacturer;
	private boolean showTime;
	
	/**
	 * Defaults to showing the manufacturer only, with no eaten time or weight.
	 */
	public ProductCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.showManufacturer = true;
		this.showWeight = false;
		this.showTime = false;
	}
	
	public ProductCursorAdapter(Context context, Cursor c, int flags, boolean showTime, boolean showWeight, boolean showManufacturer) {
		super(context, c, flags);
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.showTime = showTime;
		this.showWeight = showWeight;
		this.showManufacturer = showManufacturer;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		return mInflater.inflate(R.layout.adp_product_cursor, viewGroup, false);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView text1 = (TextView) view.findViewById(R.id.text1);
		TextView text2 = (TextView) view.findViewById(R.id.text2);
		TextView text3 = (TextView) view.findViewById(R.id.text3);
		
		if (cursor != null) {
			text1.setText(cursor.getString(cursor.getColumnIndex("NAME")));
			
			String time = "";
			if (showTime) {
				time = cursor.getString(cursor.getColumnIndex("EATEN_TIME"));
				
				// A missing, empty or "0" time is replaced by the not-available string before the
				// label is prefixed, so the time line is never left without a value.
				if (time == null || time.length() == 0 || time.equals("0")) {
					time = context.getString(R.string.na);
				}

				time = context.getString(R.string.eaten_time) + " " + time;
			}
			// Parts are joined with newlines in the order manufacturer, time, weight; with the
			// manufacturer hidden, the block begins with a newline.
			String text2Text = "";
			if (showManufacturer) {
				text2Text += cursor.getString(cursor.getColumnIndex("MANUFACTURER"));
			}

			if (showTime) {
				text2Text += "\n" + time;
			}
			
			if (showWeight) {
				// QUANTITY is scaled by 100 before display; for example, a stored 0.25 is shown as
				// 25 followed by the gram label.
				Float weight = cursor.getFloat(cursor.getColumnIndex("QUANTITY")) * 100;
				text2Text += "\n" + context.getString(R.string.weight_small) + " " +Etc.nf.format(weight) + " " + context.getString(R.string.gram);
			}
			
			text2.setText(text2Text);
			
			Float calories = cursor.getFloat(cursor.getColumnIndex("CALLORIES"));
			Float protein = cursor.getFloat(cursor.getColumnIndex("PROTEIN"));
			Float fat = cursor.getFloat(cursor.getColumnIndex("FAT"));
			Float carbs = cursor.getFloat(cursor.getColumnIndex("CARBOHYDRATES"));
			
			text3.setText(context.getString(R.string.calories) + " " + Etc.nf.format(calories) + " " + context.getString(R.string.cal) + "\n" +  context.getString(R.string.protein) + " " + Etc.nf.format(protein) + " " + context.getString(R.string.gram) + "\n" + context.getString(R.string.fat) + " " + Etc.nf.format(fat) + " " + context.getString(R.string.gram) + "\n" + context.getString(R.string.carbos) + " " + Etc.nf.format(carbs) + " " + context.getString(R.string.gram));
			
		}
	}
}
