/*
 * Shows each ingredient row of a cursor as name, manufacturer, a four-line calorie and
 * macronutrient summary, and the ingredient's weight in grams. getView reads the row through the
 * cursor field, which changeCursor keeps in step with the base class.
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

public class IngridientAdapter extends SimpleCursorAdapter {

	private Context context;
	private Cursor c;
	/**
	 * Capped at two fraction digits in the constructor, so 12.3456 shows as 12.35 in the device
	 * locale.
	 */
	private NumberFormat nf = NumberFormat.getInstance();

	public IngridientAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);

		this.c = c;
		this.context = context;
		nf.setMaximumFractionDigits(2);
	}
	
	/**
	 * getView reads the field rather than the base class cursor, so a swap must update both.
	 */
	public void changeCursor(Cursor c){
    	this.c = c;
    	super.changeCursor(c);
    }

	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Always inflates adp_ingridient; the layout passed to the constructor only reaches
			// the base class.
			v = inflater.inflate(R.layout.adp_ingridient, null);
		}

		c.moveToPosition(position);
		
		final String 
			prodName = c.getString(c.getColumnIndex("NAME")), 
			manufacturer = c.getString(c.getColumnIndex("MANUFACTURER"));
		
		// The stored weight is scaled by 100 before display, so a stored 0.75 shows as 75 grams.
		double calories = c.getDouble(c.getColumnIndex("CALLORIES")), 
			protein = c.getDouble(c.getColumnIndex("PROTEIN")), 
			fat = c.getDouble(c.getColumnIndex("FAT")), 
			carbs = c.getDouble(c.getColumnIndex("CARBOHYDRATES")),
			weight = c.getDouble(c.getColumnIndex("WEIGHT")) * 100;
		
		((TextView) v.findViewById(R.id.text1)).setText(prodName);
		((TextView) v.findViewById(R.id.text2)).setText(manufacturer);
		
		((TextView) v.findViewById(R.id.text3)).setText(
				context.getString(R.string.calories) + 
				" " + nf.format(calories) + 
				" " + context.getString(R.string.cal) + 
				"\n" + 
				
				context.getString(R.string.protein) + 
				" " + nf.format(protein) + 
				" " + context.getString(R.string.gram) + 
				"\n" + 
				
				context.getString(R.string.fat) + 
				" " + nf.format(fat) + 
				" " + context.getString(R.string.gram) + 
				"\n" + 
				
				context.getString(R.string.carbos) + 
				" " + nf.format(carbs) + 
				" " + context.getString(R.string.gram)
				);
		
		((TextView) v.findViewById(R.id.text4)).setText(nf.format(weight) + " " +
				context.getString(R.string.gram));
		
		((TextView) v.findViewById(R.id.text1)).setTag(position);		
		
		return v;
	}

}
