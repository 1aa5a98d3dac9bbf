/*
 * Shows eaten products grouped by meal. Each row shows the product name, the manufacturer (plus
 * the eaten time when showTime is set) and a nutrition summary, and a meal subheader appears on
 * the first row of each group. getView positions the shared cursor, and isNewGroup peeks at the
 * previous row and restores the position. changeCursor keeps the adapter's own cursor reference in
 * step with the base class, because every read goes through that reference.
 */
package org.brivozo.caltr_lite.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import org.brivozo.caltr_lite.R;
import org.brivozo.caltr_lite.util.Etc;

public class EatenListProductAdapter extends SimpleCursorAdapter {

	private final Context context;
	private Cursor c;
	private final int layout;
	/**
	 * Stays false with the five-argument constructor, so no time line is added.
	 */
	private boolean showTime;

	public EatenListProductAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
		this.layout = layout;
	}

	/**
	 * Without this update, getView and isNewGroup would keep reading the old cursor after a swap.
	 */
	@Override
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(layout, null);
		}

		c.moveToPosition(position);

		TextView subheader  = (TextView) v.findViewById(R.id.apl_subheader);
		View subheaderLayout = v.findViewById(R.id.apl_subheaderLayout);

		if (isNewGroup(position)) {

			String subheaderText = c.getString(c
					.getColumnIndex("MEALS_NAME"));

			// A MEALS_DELETED value of 1 marks a removed meal; both that case and a null meal name
			// show meal_not_specified.
			boolean mealDeleted = (c.getInt(c
					.getColumnIndex("MEALS_DELETED")) == 1);
			subheaderLayout.setVisibility(View.VISIBLE);

			if (subheaderText == null || mealDeleted)
				subheaderText = context.getString(R.string.meal_not_specified);

			subheader.setText(subheaderText);
		} else subheaderLayout.setVisibility(View.GONE);

		String prodName = c.getString(c.getColumnIndex("NAME"));
		String manufacturer = c.getString(c.getColumnIndex("MANUFACTURER"));
		Float calories = c.getFloat(c.getColumnIndex("CALLORIES"));
		
		Float protein = c.getFloat(c.getColumnIndex("PROTEIN"));
		Float fat = c.getFloat(c.getColumnIndex("FAT"));
		Float carbos = c.getFloat(c.getColumnIndex("CARBOHYDRATES"));
		
		String time = "";
		if (showTime) {
			time = c.getString(c.getColumnIndex("EATEN_TIME"));
			// A null, empty or "0" time shows the na string; the time always goes on a new line
			// under the manufacturer.
			if (time == null || time.length() == 0 || time.equals("0"))
				time = context.getString(R.string.na);
			
			time = "\n" + context.getString(R.string.eaten_time) + " " + time;
		}
		((TextView) v.findViewById(R.id.text1)).setText(prodName);
		((TextView) v.findViewById(R.id.text2)).setText(manufacturer + time);
		
		((TextView) v.findViewById(R.id.text3)).setText(context
				.getResources().getString(R.string.calories)
				+ " "
				+ Etc.nf.format(calories)
				+ " "
				+ context.getResources().getString(R.string.cal)
				+ "\n"
				+ context.getResources().getString(R.string.protein)
				+ " "
				+ Etc.nf.format(protein)
				+ " "
				+ context.getResources().getString(R.string.gram)
				+ "\n"
				+ context.getResources().getString(R.string.fat)
				+ " "
				+ Etc.nf.format(fat)
				+ " "
				+ context.getResources().getString(R.string.gram)
				+ "\n"
				+ context.getResources().getString(R.string.carbos)
				+ " "
				+ Etc.nf.format(carbos)
				+ " "
				+ context.getResources().getString(R.string.gram)
				);

		((TextView) v.findViewById(R.id.text1)).setTag(position);

		return v;
	}

	/**
	 * Rows stay in the same group when they share MEALS__id or when both rows' meals are deleted.
	 * For example, a deleted meal 3 followed by a deleted meal 5 gets no new header, so
	 * consecutive deleted meals sit under one "not specified" subheader.
	 */
	private boolean isNewGroup(int position) {
		boolean isNew = true;
		if (position != 0) {
			int curMeal = c.getInt(c
					.getColumnIndex("MEALS__id"));

			boolean isCurMealDeleted = false;
			if (c.getInt(
			   c.getColumnIndex("MEALS_DELETED")) == 1) {
				isCurMealDeleted = true;
			}

			c.moveToPosition(position - 1);
			int prevMeal = c.getInt(c
					.getColumnIndex("MEALS__id"));
			boolean prevMealDeleted = (
				c.getInt(
						c.getColumnIndex(
								"MEALS_DELETED"
						)
				)
					== 1
			);
			// Moves back to the current row so getView's later column reads are correct.
			c.moveToPosition(position);

			if (curMeal == prevMeal || (isCurMealDeleted && prevMealDeleted))
				isNew = false;
		}
		return isNew;
	}
}
