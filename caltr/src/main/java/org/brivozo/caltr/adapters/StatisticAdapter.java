/*
 * Fills a statistics row by walking the parallel from and to arrays: each source column is read
 * from the cursor field as text, reformatted as a number when it parses, then labelled when the
 * layout is adp_statistic. In BY_PERCENT mode the nutrient columns become the share of calories
 * they supply, using the calorie value already read for the same row.
 */
package org.brivozo.caltr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.NumberFormat;

import org.brivozo.caltr.R;

public class StatisticAdapter extends SimpleCursorAdapter {

	Context context;
	Cursor c;
	String[] from;
	int[] to;
	int layout;
	int statType;
	/**
	 * Carries the CALLORIES value to later nutrient columns in the loop, so CALLORIES must come
	 * before them in from.
	 */
	double calories;
	/**
	 * Unit suffix for nutrient values: a space and the gram label, or "%" for BY_PERCENT.
	 */
	String gramPercent;

	private NumberFormat nf = NumberFormat.getInstance();

	public static final int NORMAL = 20817;
	public static final int BY_PERCENT = 21793;

	public StatisticAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);

		this.context = context;
		this.c = c;
		this.from = from;
		this.to = to;
		this.layout = layout;
		nf.setMaximumFractionDigits(2);

		gramPercent = " " + context.getString(R.string.gram);
	}

	public StatisticAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int statType) {
		super(context, layout, c, from, to);

		this.context = context;
		this.c = c;
		this.from = from;
		this.to = to;
		this.layout = layout;
		nf.setMaximumFractionDigits(2);

		this.statType = statType;

		gramPercent = statType == BY_PERCENT ? 
				"%" : " " + context.getString(R.string.gram);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(layout, null);
		}

		// move cursor to the row of this item
		c.moveToPosition(position);
		String s;
		for (int i = 0; i < from.length; i++) {
			// A value that fails to parse keeps its raw text and still receives its label.
			s = c.getString(c.getColumnIndex(from[i]));
			try {
				double sFloat = Float.parseFloat(s);

				if (from[i].equals("CALLORIES")) {
					calories = sFloat;
				} else if (from[i].equals("QUANTITY")) {
					sFloat *= 100;
				} else if (statType == BY_PERCENT) {
					// share of calories coming from this nutrient
					if (from[i].equals("FAT")) {
						sFloat *= 9.3f;
					} else {
						sFloat *= 4.1f;
					}

					// Fat uses 9.3 and other nutrients 4.1 per gram; e.g. 10 g fat at 200 calories
					// gives 93 / 200 * 100 = 46.5%, and 20 g carbs gives 82 / 200 * 100 = 41%.
					sFloat = sFloat / calories * 100;
				}

				s = nf.format(sFloat);
			} catch (NumberFormatException e) {
			}

			// Only adp_statistic gets labels; other layouts show bare numbers or text.
			if (layout == R.layout.adp_statistic) {
				switch (to[i]) {
				case R.id.as_text1:
					s = context.getString(R.string.calories) + " " + s + " "
							+ context.getString(R.string.cal);
					break;
				case R.id.as_text2:
					s = context.getString(R.string.carbos) + " " + s
							+ gramPercent;
					break;
				case R.id.as_text3:
					s = context.getString(R.string.protein) + " " + s
							+ gramPercent;
					break;
				case R.id.as_text4:
					s = context.getString(R.string.fat) + " " + s + gramPercent;
					break;
				case R.id.as_weight:
					s = context.getString(R.string.eaten_weight) + " " + s
							+ " " + context.getString(R.string.gram);
					break;
				}
			}

			((TextView) v.findViewById(to[i])).setText(s);
		}

		return v;
	}
}
