/*
 * Renders eaten products as list rows grouped under meal subheaders, reading each row straight
 * from a cursor kept in a field. getView positions that cursor, asks isNewGroup whether the row
 * starts a meal group, shows or hides the subheader, then fills the name, the manufacturer with an
 * optional eaten time, and the nutrient summary. isNewGroup steps back one row and returns, so
 * both methods share the cursor position.
 */
package org.brivozo.caltr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import org.brivozo.caltr.R;
import org.brivozo.caltr.util.Etc;

public class EatenListProductAdapter extends SimpleCursorAdapter {

	private final Context context;
	private final int layout;
	/**
	 * Read directly by getView and isNewGroup instead of the base class cursor, so it must be
	 * replaced whenever the cursor changes.
	 */
	private Cursor c;
	/**
	 * Set only by the six-argument constructor; the five-argument one leaves it false, so no time
	 * line is shown.
	 */
	private boolean showTime;

	public EatenListProductAdapter(Context context, int layout, Cursor c, 
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
		this.layout = layout;
	}

	public void changeCursor(Cursor c) {
		this.c = c;
		super.changeCursor(c);
	}

	public EatenListProductAdapter(Context context, int layout, Cursor c, 
			String[] from, int[] to, boolean showTime) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
		this.layout = layout;
		this.showTime = showTime;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(layout, null);
		}

		// isNewGroup reads the current row before stepping back, so the cursor must already sit on
		// this position.
		c.moveToPosition(position);

		TextView subheader = (TextView) v.findViewById(R.id.apl_subheader);
		View subheaderLayout = v.findViewById(R.id.apl_subheaderLayout);

		if (isNewGroup(position)) {
			String subheaderText = c.getString(c.getColumnIndex("MEALS_NAME"));

			// if meal was deleted
			boolean deleted = c.getInt(c.
					getColumnIndex("MEALS_DELETED")) == 1;
			subheaderLayout.setVisibility(View.VISIBLE);

			// A missing meal name and a deleted meal both get the not-specified label, matching
			// isNewGroup, which merges adjacent deleted meals into one group.
			if (subheaderText == null || deleted) {
				subheaderText = context.getString(R.string.meal_not_specified);
			}

			subheader.setText(subheaderText);
		} else {
			subheaderLayout.setVisibility(View.GONE);
		}

		final String 
		prodName = c.getString(c.getColumnIndex("NAME")), 
		manufacturer = c.getString(c.getColumnIndex("MANUFACTURER"));

		Float calories = c.getFloat(c.getColumnIndex("CALLORIES")), 
		protein = c.getFloat(c.getColumnIndex("PROTEIN")), 
		fat = c.getFloat(c.getColumnIndex("FAT")), 
		carbs = c.getFloat(c.getColumnIndex("CARBOHYDRATES"));

		String time = "";
		if (showTime) {
			time = c.getString(c.getColumnIndex("EATEN_TIME"));
			// Null, empty or "0" times show the not-available label after the eaten-time label.
			if (time == null || time.length() == 0 || time.equals("0")) {
				time = context.getString(R.string.na);
			}
			time = "\n" + context.getString(R.string.eaten_time) + " " + time;
		}

		((TextView) v.findViewById(R.id.text1)).setText(prodName);
		((TextView) v.findViewById(R.id.text2)).setText(manufacturer + time);

		((TextView) v.findViewById(R.id.text3)).setText(
				context.getResources().getString(R.string.calories) + " " 
				+ Etc.nf.format(calories) + " " + 
				context.getResources().getString(R.string.cal) + "\n" + 

				context.getResources().getString(R.string.protein) + " " 
				+ Etc.nf.format(protein) + " " + 
				context.getResources().getString(R.string.gram) + "\n" + 

				context.getResources().getString(R.string.fat) + " " 
				+ Etc.nf.format(fat) + " " + 
				context.getResources().getString(R.string.gram) + "\n" + 

				context.getResources().getString(R.string.carbos) + " " 
				+ Etc.nf.format(carbs) + " " +  
				context.getResources().getString(R.string.gram));

		((TextView) v.findViewById(R.id.text1)).setTag(position);		

		return v;
	}

	/**
	 * Compares this row's meal id and deleted flag with the previous row's, so each meal gets one
	 * header only when its rows are adjacent in the cursor. Example: meal ids 3, 3, 5 give headers
	 * at positions 0 and 2.
	 */
	private boolean isNewGroup(int position) {
		boolean newGroup = true;
		if (position != 0) {
			// current meal
			int curMeal = c.getInt(c.getColumnIndex("MEALS__id"));
			boolean isCurMealDeleted = c.
					getInt(c.
							getColumnIndex("MEALS_DELETED")) == 1;
			c.moveToPosition(position - 1);
			// previous meal
			int prevMeal = c.getInt(c.getColumnIndex("MEALS__id"));
			boolean isPrevMealDeleted = c.
					getInt(c.
							getColumnIndex("MEALS_DELETED")) == 1;
			// Restores the position getView set, since it goes on to read this row's product
			// columns.
			c.moveToPosition(position);

			// deleted meals are shown together as one group
			newGroup = 
					!(curMeal == prevMeal || (isCurMealDeleted && isPrevMealDeleted));
		}
		return newGroup;
	}

}
