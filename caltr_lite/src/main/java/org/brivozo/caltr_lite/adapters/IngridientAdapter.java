/*
 * Shows ingredient rows with the name, the manufacturer, a nutrition summary and the ingredient's
 * weight followed by the gram string, always inflating R.layout.adp_ingridient. The adapter uses
 * its own NumberFormat, limited to two fraction digits, and changeCursor keeps its cursor
 * reference current for getView.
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

public class IngridientAdapter extends SimpleCursorAdapter {

	private Context context;
	private Cursor c;
	private NumberFormat nf = NumberFormat.getInstance();

	public IngridientAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
		// Limits output to two fraction digits, so 0.3333 shows as 0.33; the separator follows the
		// default locale.
		nf.setMaximumFractionDigits(2);
	}

	/**
	 * getView reads from this field, so it must follow every cursor swap.
	 */
	@Override
	public void changeCursor(Cursor c) {
		this.c = c;
		super.changeCursor(c);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.adp_ingridient, null);
		}

		// The cursor must be on this row before any column is read.
		c.moveToPosition(position);
		String prodName = c.getString(c.getColumnIndex("NAME"));
		String manufacturer = c.getString(c.getColumnIndex("MANUFACTURER"));

		double calories = c.getDouble(c.getColumnIndex("CALLORIES"));
		double protein = c.getDouble(c.getColumnIndex("PROTEIN"));
		double fat = c.getDouble(c.getColumnIndex("FAT"));
		double carbos = c.getDouble(c.getColumnIndex("CARBOHYDRATES"));
		// The stored WEIGHT is scaled by 100 before display, so a stored 1.5 shows as 150 followed
		// by the gram string.
		double weight = c.getDouble(c.getColumnIndex("WEIGHT")) * 100;

		((TextView) v.findViewById(R.id.text1)).setText(prodName);
		((TextView) v.findViewById(R.id.text2)).setText(manufacturer);
		((TextView) v.findViewById(R.id.text3)).setText(context
				.getString(R.string.calories)
				+ " "
				+ nf.format(calories)
				+ " "
				+ context.getString(R.string.cal)
				+ "\n"
				+ context.getString(R.string.protein)
				+ " "
				+ nf.format(protein)
				+ " "
				+ context.getString(R.string.gram)
				+ "\n"
				+ context.getString(R.string.fat)
				+ " "
				+ nf.format(fat)
				+ " "
				+ context.getString(R.string.gram)
				+ "\n"
				+ context.getString(R.string.carbos)
				+ " "
				+ nf.format(carbos)
				+ " "
				+ context.getString(R.string.gram)
				);
		((TextView) v.findViewById(R.id.text4)).setText(nf.format(weight)
				+ " " + context.getString(R.string.gram));

		((TextView) v.findViewById(R.id.text1)).setTag(position);

		return v;
	}
}
