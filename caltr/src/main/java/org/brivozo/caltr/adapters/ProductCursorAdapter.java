/*
 * Displays product rows from a cursor using the newView and bindView split: newView inflates
 * adp_product_cursor, and bindView fills it from the row the base class has already positioned the
 * cursor on. Three flags chosen at construction decide whether the second line holds the
 * manufacturer, the eaten time and the eaten weight; the short constructor shows only the
 * manufacturer. The third line lists calories, protein, fat and carbohydrates.
 */
package org.brivozo.caltr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.brivozo.caltr.R;
import org.brivozo.caltr.util.Etc;

public class ProductCursorAdapter extends CursorAdapter {

	private LayoutInflater mInflater;	
	private boolean showManufacturer;
	private boolean showWeight;
	private boolean showTime;

	public ProductCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		// mContext is the base class's protected field, assigned here again.
		mContext = context;
		mInflater = LayoutInflater.from(context);
		showManufacturer = true;
		showWeight = false;
		showTime = false;
	}
	
	public ProductCursorAdapter(Context context, Cursor c, int flags,
			boolean showTime, boolean showWeight, boolean showManufacturer) {
		super(context, c, flags);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.showTime = showTime;
		this.showWeight = showWeight;
		this.showManufacturer = showManufacturer;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		// Passing the parent with attachToRoot false lets the parent's layout params apply without
		// adding the view to it.
		return mInflater.inflate(R.layout.adp_product_cursor, viewGroup, false);

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView
			text1 = (TextView) view.findViewById(R.id.text1),
			text2 = (TextView) view.findViewById(R.id.text2),
			text3 = (TextView) view.findViewById(R.id.text3);

		if (cursor != null) {
			final String NAME = cursor.getString(cursor
					.getColumnIndex("NAME"));

			text1.setText(NAME);

			String time = "";
			if (showTime) {
				time = cursor.getString(cursor
						.getColumnIndex("EATEN_TIME"));
				// Null, empty or "0" times fall back to the not-available label.
				if (time == null || time.length() == 0 || time.equals("0")) {
					time = context.getString(R.string.na);
				}
				time = context.getString(R.string.eaten_time) + " " + time;
			}

			// Pieces are joined with newlines; with the manufacturer hidden but time shown, the
			// text starts with a newline before the eaten-time label.
			String text2Text = "";
			if (showManufacturer) {
				text2Text += cursor.getString(cursor
						.getColumnIndex("MANUFACTURER"));
			}

			if (showTime) {
				text2Text += "\n" + time;
			}

			if (showWeight) {
				// QUANTITY is scaled by 100 for grams, so 1.5 becomes 150.
				Float weight = cursor.getFloat(cursor
						.getColumnIndex("QUANTITY")) * 100;
				text2Text += "\n" + context.getString(R.string.weight_small) + " " + 
						Etc.nf.format(weight) + " " + context.getString(R.string.gram);
			}

			text2.setText(text2Text);

			Float
				cal = cursor.getFloat(cursor.getColumnIndex("CALLORIES")),
				prot = cursor.getFloat(cursor.getColumnIndex("PROTEIN")),
				fat = cursor.getFloat(cursor.getColumnIndex("FAT")),
				carb = cursor.getFloat(cursor.getColumnIndex("CARBOHYDRATES"));

			
			text3.setText(context.getString(R.string.calories) + " " + 
					Etc.nf.format(cal) + " " + context.getString(R.string.cal) + "\n" + 
					
					context.getString(R.string.protein) + " " +
					Etc.nf.format(prot) + " " + context.getString(R.string.gram) + "\n" + 
					
					context.getString(R.string.fat) + " " + 
					Etc.nf.format(fat) + " " + context.getString(R.string.gram) + "\n" + 
					
					context.getString(R.string.carbos) + " " + 
					Etc.nf.format(carb) + " " + context.getString(R.string.gram));
		}
	}
}
