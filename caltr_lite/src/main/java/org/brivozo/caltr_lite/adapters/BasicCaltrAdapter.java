/*
 * Renders each cursor row as a product entry with a name, an optional second text line and a
 * four-line summary of calories, protein, fat and carbohydrates. The constructor checks the `to`
 * array once to decide whether the layout has a second text line. getView then reads the nutrient
 * columns from `from` starting at index 1 or 2, depending on that flag. The summary goes into
 * whatever view id is last in `to`, and new rows always inflate R.layout.adp_product_list rather
 * than the layout passed in.
 */
package org.brivozo.caltr_lite.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.NumberFormat;

import org.brivozo.caltr_lite.R;

public class BasicCaltrAdapter extends SimpleCursorAdapter {
	private Context context;
	private String[] from;
	private Cursor c;
	/**
	 * Values are cut to at most two fraction digits, so 12.3456 shows as 12.35; the decimal
	 * separator follows the default locale.
	 */
	private NumberFormat nf = NumberFormat.getInstance();
	/**
	 * Set when the second target id is not R.id.text2; `from` then has no second-text column, and
	 * every nutrient index shifts down by one.
	 */
	boolean withoutText2;
	int[] to;

	public BasicCaltrAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
		this.from = from;
		this.to = to;
		nf.setMaximumFractionDigits(2);
		
		// Needs `to` to hold at least two ids. For example, to = {text1, text2, stats} pairs with
		// from = {name, subtitle, calories, protein, fat, carbs}.
		if (to[1] != R.id.text2) 
			withoutText2 = true;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE
				);
			v = inflater.inflate(R.layout.adp_product_list, null);
		}

		c.moveToPosition(position);
		String prodName = c.getString(c.getColumnIndex(from[0]));
		String text2 = null;
		float calories = 0,
				protein = 0,
				fat = 0,
				carbos = 0;
		
		// The statistics view is taken from the end of `to`, so it works with either layout shape.
		int statViewId = to[to.length - 1];
		// The second line is hidden here because a recycled view may still show text from a row
		// that had one.
		if (withoutText2) {
			calories = c.getFloat(c.getColumnIndex(from[1]));
			protein = c.getFloat(c.getColumnIndex(from[2]));
			fat = c.getFloat(c.getColumnIndex(from[3]));
			carbos = c.getFloat(c.getColumnIndex(from[4]));
			
			((TextView) v.findViewById(R.id.text2)).setVisibility(View.GONE);
		} else {
			text2 = c.getString(c.getColumnIndex(from[1]));
			calories = c.getFloat(c.getColumnIndex(from[2]));
			protein = c.getFloat(c.getColumnIndex(from[3]));
			fat = c.getFloat(c.getColumnIndex(from[4]));
			carbos = c.getFloat(c.getColumnIndex(from[5]));

			((TextView) v.findViewById(to[1])).setText(text2);

		}
		((TextView) v.findViewById(to[0])).setText(prodName);
		((TextView) v.findViewById(statViewId))
				.setText(context.getResources().getString(R.string.calories) + " "
					+ nf.format(calories)
					+ " " + context.getResources().getString(R.string.cal) + "\n"
					+ context.getResources().getString(R.string.protein) + " "
					+ nf.format(protein)+ " " + context.getResources().getString(R.string.gram) + "\n"
					+ context.getResources().getString(R.string.fat) + " "
					+ nf.format(fat) + " " + context.getResources().getString(R.string.gram) + "\n"
					+ context.getResources().getString(R.string.carbos) + " "
					+ nf.format(carbos) + " " + context.getResources().getString(R.string.gram));
		
		((TextView) v.findViewById(R.id.text1)).setTag(position);

		return v;
	}
}
