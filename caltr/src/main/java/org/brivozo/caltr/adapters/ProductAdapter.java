/*
 * Binds product rows from a cursor to a layout chosen by the caller: name, manufacturer and a
 * calorie and macronutrient summary formatted with the shared Etc formatter. getItemId and getView
 * each move the cursor field to the requested position before reading, so neither depends on where
 * the other left it. changeCursor keeps the field in step with the base class.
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

public class ProductAdapter extends SimpleCursorAdapter{
	
	private Context context;
	private Cursor c;
	/**
	 * Layout resource inflated for new rows, the same one given to the base class.
	 */
	private int layout;
	
	public ProductAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to) {
		super(context, layout, c, from, to);
		
		this.c = c;
		this.context = context;
		this.layout = layout;
	}
	
	/**
	 * Returns the row's _id column, moving the shared cursor as a side effect.
	 */
	@Override
	public long getItemId(int position) {
		c.moveToPosition(position);
		return c.getLong(c.getColumnIndex("_id"));
	}
	
	@Override
	public void changeCursor(Cursor c){
    	this.c = c;
    	super.changeCursor(c);
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// With no cursor the method returns null instead of a row view.
		if (c == null) {
			return null;
		}
		
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(layout, null);
		}

		c.moveToPosition(position);

		final String 
			prodName = c.getString(c.getColumnIndex("NAME")), 
			manufacturer = c.getString(c.getColumnIndex("MANUFACTURER"));
		
		Float calories = c.getFloat(c.getColumnIndex("CALLORIES")), 
			protein = c.getFloat(c.getColumnIndex("PROTEIN")), 
			fat = c.getFloat(c.getColumnIndex("FAT")), 
			carbs = c.getFloat(c.getColumnIndex("CARBOHYDRATES"));
		
		((TextView) v.findViewById(R.id.text1)).setText(prodName);
		((TextView) v.findViewById(R.id.text2)).setText(manufacturer);
		
		((TextView) v.findViewById(R.id.text3)).setText(
				context.getResources().getString(R.string.calories) + " " + 
				Etc.nf.format(calories) + " " + 
				context.getResources().getString(R.string.cal) + "\n" + 
				
				context.getResources().getString(R.string.protein) + " " +
				Etc.nf.format(protein) + " " + 
				context.getResources().getString(R.string.gram) + "\n" + 
				
				context.getResources().getString(R.string.fat) + " " + 
				Etc.nf.format(fat) + " " + 
				context.getResources().getString(R.string.gram) + "\n" + 
				
				context.getResources().getString(R.string.carbos) + " " +
				Etc.nf.format(carbs) + " " + 
				context.getResources().getString(R.string.gram));
		
		// Tags the name view with the row position as an Integer.
		v.findViewById(R.id.text1).setTag(position);		
		
		return v;
	}

}
