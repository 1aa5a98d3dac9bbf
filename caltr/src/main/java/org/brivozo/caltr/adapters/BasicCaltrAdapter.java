/*
 * Fills each row of a product list from a cursor: a name, an optional second text, and a four-line
 * block of calories, protein, fat and carbs. The column order in `from` depends on whether `to[1]`
 * is R.id.text2, and the stats always go to the last view id in `to`.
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

public class BasicCaltrAdapter extends SimpleCursorAdapter {
	/**
	 * True when `to[1]` is not R.id.text2; then `from` holds the name followed directly by
	 * calories, protein, fat and carbs.
	 */
	boolean withoutText2;
	private Context context;
	private Cursor c;
	private String[] from;
	int[] to;
	private NumberFormat nf = NumberFormat.getInstance();

	public BasicCaltrAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
		this.from = from;
		this.to = to;
		nf.setMaximumFractionDigits(2);
		// Needs at least two view ids in `to`, otherwise this index throws.
		if (to[1] != R.id.text2) {
			withoutText2 = true;
		}
	}

	/**
	 * Inflates adp_product_list for new rows, whatever layout id was given to the constructor, and
	 * reuses any recycled view passed in.
	 */
	public View getView(int pos, View inView, ViewGroup parent) {
		View v = inView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.adp_product_list, null);
		}
		
		
		// Moves the shared cursor to this row before any column is read.
		c.moveToPosition(pos);
		String text1 = c.getString(c.getColumnIndex(from[0]));
		
		// The last entry of `to` receives the combined stats text in both layouts.
		int statTo = to[to.length-1];
		float cal, prtn, fat, carbs;
		if (withoutText2 == true) {
			// The column layout is name, calories, protein, fat, carbs, so indices 1 to 4 hold the
			// four nutrients and the text2 view is hidden.
			cal = c.getFloat(c.getColumnIndex(from[1]));
			prtn = c.getFloat(c.getColumnIndex(from[2]));
			fat = c.getFloat(c.getColumnIndex(from[3]));
			carbs = c.getFloat(c.getColumnIndex(from[4]));
		
			((TextView)v.findViewById(R.id.text2)).setVisibility(View.GONE);
		} else {
			// The column layout is name, second text, calories, protein, fat, carbs, so the
			// nutrients move to indices 2 to 5.
			String text2 = c.getString(c.getColumnIndex(from[1]));
			cal = c.getFloat(c.getColumnIndex(from[2]));
			prtn = c.getFloat(c.getColumnIndex(from[3]));
			fat = c.getFloat(c.getColumnIndex(from[4]));
			carbs = c.getFloat(c.getColumnIndex(from[5]));
		
			((TextView)v.findViewById(to[1])).setText(text2);
		}
		

		((TextView)v.findViewById(to[0])).setText(text1);
		((TextView)v.findViewById(statTo)).setText(context.getResources().getString(R.string.calories) + " " + 
				nf.format(cal) + " " + context.getResources().getString(R.string.cal) + "\n" + 
				context.getResources().getString(R.string.protein) + " " + 
				nf.format(prtn) + " " + context.getResources().getString(R.string.gram) + "\n" + 
				context.getResources().getString(R.string.fat) + " " + 
				nf.format(fat) + " " + context.getResources().getString(R.string.gram) + "\n" + 
				context.getResources().getString(R.string.carbos) + " " +
				nf.format(carbs) + " " + context.getResources().getString(R.string.gram));
		((TextView)v.findViewById(R.id.text1)).setTag(pos);

		// Stores the row position as the text1 tag before the view is returned, so code holding
		// that view can read the position back.
		return (v);
	}


}
