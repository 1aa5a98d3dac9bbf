/*
 * Formats statistic rows either as gram amounts or, with BY_PERCENT, as each nutrient's share of
 * the row's calories. getView moves the cursor given at construction to the row and walks the from
 * columns in order. It parses and rescales each value, then formats it to at most two decimals in
 * the default locale. Only for the adp_statistic layout does it wrap the value in a label chosen
 * by the target view id. The calories field carries state between columns, so percentages depend
 * on CALLORIES being read first.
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

public class StatisticAdapter extends SimpleCursorAdapter {
	/**
	 * Only BY_PERCENT is tested; any other statType, including the 0 left by the first
	 * constructor, shows grams.
	 */
	public static final int NORMAL = 20817;
	public static final int BY_PERCENT = 21793;
	private NumberFormat nf = NumberFormat.getInstance();
	
	public StatisticAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.context = context;
		this.c = c;
		this.from = from;
		this.to = to;
		this.layout = layout;
		this.nf.setMaximumFractionDigits(2); 		
		this.gramPercent = " " + context.getString(R.string.gram);
	}
	
	public StatisticAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int statType) {
		super(context, layout, c, from, to);
		this.context = context;
		this.c = c;
		this.from = from;
		this.to = to;
		this.layout = layout;
		this.nf.setMaximumFractionDigits(2);
		this.statType = statType;
		// Suffix for the carbs, protein and fat labels: "%" in percent mode, otherwise a space and
		// the gram string.
		this.gramPercent = (statType == BY_PERCENT) ? "%" : (" " + context.getString(R.string.gram)); 
	}

	Context context;
	Cursor c;
	String[] from;
	int[] to;
	int layout; 
	/**
	 * Holds the last parsed CALLORIES value; it persists across columns and rows and is 0 until
	 * one has been read.
	 */
	double calories;
	int statType;
	String gramPercent;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when no recycled view is offered; a recycled view is refilled
		// in place.
		if (convertView == null) {
	           LayoutInflater inflater = (LayoutInflater) context
	              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(layout, null);
	         }
 
		 c.moveToPosition(position);
		 
         for (int i = 0; i < from.length; i++) {
        	 String text = c.getString(c.getColumnIndex(from[i]));
        	 
        	 try {
        		 // Non-numeric text raises NumberFormatException, which is swallowed, so the raw
        		 // string is shown unchanged.
        		 double textDouble = Float.parseFloat(text);
        		 if (from[i].equals("CALLORIES")) {
        			 calories = textDouble;
        		 } else if (from[i].equals("QUANTITY")) {
        			 textDouble = textDouble * 100;
        		 } else if (statType == BY_PERCENT) {
        			 if (from[i].equals("FAT")) {
        				 textDouble = textDouble * 9.3f;
        			 } else {
        				 textDouble = textDouble * 4.1f;
        			 }
        			 
        			 textDouble = textDouble / calories * 100; 
        		 }
        		
        		 text = nf.format(textDouble);
        	 } catch (NumberFormatException e) { }
        	 
        	 // Other layouts get bare numbers, and view ids not listed in the switch also keep the
        	 // bare number.
        	 if (layout == R.layout.adp_statistic) {
     			switch (to[i]) {
					case R.id.as_weight:
						text = context.getString(R.string.eaten_weight) + " " + text + " " + context.getString(R.string.gram);
						break;
					case R.id.as_text1:
						text = context.getString(R.string.calories) + " " + text + " " + context.getString(R.string.cal);
						break;
					case R.id.as_text2:
						text = context.getString(R.string.carbos) + " " + text + gramPercent;
						break; 
					case R.id.as_text3:
						text = context.getString(R.string.protein) + " " + text + gramPercent;
						break;
					case R.id.as_text4:
						text = context.getString(R.string.fat) + " " + text + gramPercent;
						break;
						
				}
     		}
        	 	TextView textView = (TextView) convertView.findViewById(to[i]);
         		textView.setText(text);
         	}
         	
	         return convertView;
	}
}
