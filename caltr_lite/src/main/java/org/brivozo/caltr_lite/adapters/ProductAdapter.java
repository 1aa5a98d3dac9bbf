/*
 * Shows product rows with the name, the manufacturer and a nutrition summary, inflating the layout
 * given to the constructor. getItemId reads the _id column of the row, and getView returns null
 * while there is no cursor. Both methods move the same cursor reference, which changeCursor keeps
 * current.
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

public class ProductAdapter extends SimpleCursorAdapter {

	private Context context;
	private Cursor c;
	private int layout;

	public ProductAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
		this.layout = layout;
	}

	/**
	 * Moves the shared cursor to the row as a side effect; getView repositions it before reading,
	 * so call order does not matter.
	 */
	@Override
	public long getItemId(int position) {
		c.moveToPosition(position);
		return c.getLong(
			c.getColumnIndex("_id")
		);
	}

	/**
	 * Both getItemId and getView read through this field, so it must be updated before the base
	 * class swaps cursors.
	 */
	@Override
	public void changeCursor(Cursor c) {
		this.c = c;
		super.changeCursor(c);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;

		// With no cursor, no row is built and null is returned.
		if (c == null)
			v = null;
		else {
			v = convertView;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE
				);
				v = inflater.inflate(layout, null);
			}
			// The cursor must be on this row before the columns below are read.
			c.moveToPosition(position);

			String prodName = c.getString(c.getColumnIndex("NAME"));
			String manufacturer = c.getString(c.getColumnIndex("MANUFACTURER"));

			Float calories = c.getFloat(c.getColumnIndex("CALLORIES"));
			Float protein = c.getFloat(c.getColumnIndex("PROTEIN"));
			Float fat = c.getFloat(c.getColumnIndex("FAT"));
			Float carbs = c.getFloat(c.getColumnIndex("CARBOHYDRATES"));

			((TextView) v.findViewById(R.id.text1)).setText(prodName);
			((TextView) v.findViewById(R.id.text2)).setText(manufacturer);
			((TextView) v.findViewById(R.id.text3)).setText(

					context.getResources().getString(R.string.calories) + " "
					+ Etc.nf.format(calories)
					+ " "
					+ context.getResources().getString(R.string.cal)
					+ "\n"
					+ context.getResources().getString(R.string.protein) + " "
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
					+ Etc.nf.format(carbs)
					+ " "
					+ context.getResources().getString(R.string.gram)

			);

			((TextView) v.findViewById(R.id.text1)).setTag(position);
		}

		return v;
	}
}
