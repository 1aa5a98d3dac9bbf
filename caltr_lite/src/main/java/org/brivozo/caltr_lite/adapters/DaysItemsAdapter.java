/*
 * Lists day records with the date, the body weight and the day's nutrient totals, and shows a
 * month header above the first row of each month. The position constructor turns on advanced mode:
 * the row at positionOfExtendedItem is expanded with body measurements, a shortened note and a
 * photo thumbnail, and clicks on the note or photo open NoteActivity or CameraActivity with that
 * day's _id. The other constructor leaves advanced mode off, so the extended block is never
 * touched and clicks do nothing. getView, isNewGroup, setExtendedItemElements and onClick all
 * share and move one cursor, so isNewGroup moves it back to the current row before returning.
 */
package org.brivozo.caltr_lite.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.brivozo.caltr_lite.CameraActivity;
import org.brivozo.caltr_lite.NoteActivity;
import org.brivozo.caltr_lite.R;
import org.brivozo.caltr_lite.util.Etc;

public class DaysItemsAdapter extends SimpleCursorAdapter implements View.OnClickListener {

	private Context context;
	private Cursor c;
	private long chosenId;
	private int positionOfExtendedItem;
	private boolean advancedMode;
	/**
	 * Reads the DATE column text; dateFormat_out shows the day, the full month name in the default
	 * locale and the year.
	 */
	final SimpleDateFormat dateFormat_in = new SimpleDateFormat("yyyy-MM-dd");
	final SimpleDateFormat dateFormat_out = new SimpleDateFormat("dd MMMM yyyy");
	/**
	 * Notes longer than this are cut in setExtendedItemElements.
	 */
	public final int NOTE_LENGTH = 120;

	/**
	 * Month header texts, indexed by Calendar.MONTH, which runs from 0 for the first month to 11.
	 */
	static final String[] months = new String[] { "Январь", "Февраль",
			"Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь",
			"Октябрь", "Ноябрь", "Декабрь" };

	/**
	 * Advanced mode: only the row at positionOfExtendedItem gets the extended block, the click
	 * listeners and the photo.
	 */
	public DaysItemsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int positionOfExtendedItem) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
		this.positionOfExtendedItem = positionOfExtendedItem;
		this.advancedMode = true;
	}

	/**
	 * Non-advanced mode: getView leaves the extended block's visibility as the layout sets it, and
	 * onClick ignores clicks.
	 */
	public DaysItemsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, long chosenId) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
		this.advancedMode = false;
		this.chosenId = chosenId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The cursor must be on this row before DATE is read, and it must still be here for all
		// the reads below.
		c.moveToPosition(position);
		Calendar date = parseDate(
				c.getString(
					c.getColumnIndex("DATE")
				)
		);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adp_day, null);
		}

		if (advancedMode) {
			// Rows other than the extended one hide the block explicitly, because a recycled view
			// may still have it visible from an earlier row.
			if (position == positionOfExtendedItem) {
				setExtendedItemElements(convertView);
				convertView.findViewById(R.id.ad_extended_information_block)
						.setVisibility(View.VISIBLE);
			} else 
				convertView.findViewById(R.id.ad_extended_information_block)
						.setVisibility(View.GONE);
		}

		TextView monthSep = (TextView) convertView.findViewById(R.id.ams_month);
		View horLine = convertView.findViewById(R.id.ams_horline);

		// isNewGroup expects the cursor on this row; it peeks at the previous row and then moves
		// back.
		if (isNewGroup(position)) {
			monthSep.setVisibility(View.VISIBLE);
			horLine.setVisibility(View.VISIBLE);
			monthSep.setText(months[date.get(Calendar.MONTH)]);

		} else {
			monthSep.setVisibility(View.GONE);
			horLine.setVisibility(View.GONE);
		}

		TextView text1 = (TextView) convertView.findViewById(R.id.text1);
		TextView text2 = (TextView) convertView.findViewById(R.id.text2);
		TextView text3 = (TextView) convertView.findViewById(R.id.text3);

		// A stored 0 shows na_low; a positive value shows Etc.nf's formatting followed by the kg
		// string.
		float weightValue = c.getFloat(c.getColumnIndex("WEIGHT"));
		String weightText;

		//if weight is not defined
		if (weightValue <= 0)
			weightText = context.getString(R.string.na_low);
		else
			weightText = Etc.nf.format(weightValue) + " "
					+ context.getString(R.string.kg);

		String weight = context.getString(R.string.human_weight) + " " + weightText;
		String dateText = dateFormat_out.format(date.getTime());

		text1.setText(dateText);
		text2.setText(weight);

		String gram = context.getString(R.string.gram);

		String cal = context.getString(R.string.calories) + " "
				+ Etc.nf.format(c.getFloat(c.getColumnIndex("CALLORIES")))
				+ " " + context.getString(R.string.cal);
		String carbos = context.getString(R.string.carbos)
				+ " "
				+ Etc.nf.format((c.getFloat(c
						.getColumnIndex("CARBOHYDRATES")))) + " " + gram;
		String protein = context.getString(R.string.protein)
				+ " "
				+ Etc.nf.format((c.getFloat(c.getColumnIndex("PROTEIN")))) + " "
				+ gram;
		String fat = context.getString(R.string.fat) + " "
				+ Etc.nf.format((c.getFloat(c.getColumnIndex("FAT")))) + " "
				+ gram;

		// The summary order here is calories, carbohydrates, protein, fat.
		text3.setText(cal + "\n" + carbos + "\n" + protein + "\n" + fat);

		return convertView;
	}

	/**
	 * Row 0 always starts a group. Any other row starts one only when its month differs from the
	 * previous row's month. Only the month is compared, so two adjacent rows from the same month
	 * of different years share one header. An unparseable date counts as month 0.
	 */
	private boolean isNewGroup(int position) {
		boolean isNew = true;
		if (position != 0) {
			Calendar date = parseDate(
				c.getString(
					c.getColumnIndex(
							"DATE"
					)
				)
			);
			
			int curMonth = 0;
			if (date != null)
				curMonth = date.get(Calendar.MONTH);
			
			c.moveToPosition(position - 1);
			
			date = parseDate(
				c.getString(
					c.getColumnIndex(
						"DATE"
					)
				)
			);
			int prevMonth = 0;
			if (date != null)
				prevMonth = date.get(Calendar.MONTH);
			
			// Moves the cursor back so that getView's remaining reads see the current row, not the
			// previous one.
			c.moveToPosition(position);

			if (curMonth == prevMonth)
				isNew = false;
		}
		return isNew;
	}
	
	/**
	 * Logs the error and returns null when the text does not match yyyy-MM-dd.
	 */
	private Calendar parseDate (String dateString) {
		Calendar date = Calendar.getInstance();
		
		try {
			Date parsed = dateFormat_in.parse(dateString);
			
			date.setTime(parsed);
		} catch (ParseException e) {
			Log.e("SANDWICH", "DaysItemsAdapter. Parse Error! Message: " + e.getMessage());
			date = null;
		}
		
		return date;
	}

	/**
	 * Builds "label: value unit", for example a WAIST of 80 gives the waist label, a colon, then
	 * 80 and the cm string. A NULL column shows the na string instead of a number.
	 */
	private String makeValueString (int measureId, String column, int unit) {
		String measure = context.getString(measureId);
		String value = context.getString(R.string.na);
		
		if (!c.isNull(c.getColumnIndex(column))) { 
			value = Etc.nf.format(c.getFloat(c.getColumnIndex(column)))
				+ " "
				+ context.getString(unit);
		}
		
		return measure + ": " + value;
	}
	
	/**
	 * Runs only for the expanded row, while the cursor is on that row, because every value is read
	 * from the current cursor position.
	 */
	private void setExtendedItemElements (View convertView) {
		
		((TextView) convertView.findViewById(R.id.ad_fat_percent))
			.setText(
				makeValueString(R.string.ca_fat_percent, "FAT_PERCENT", R.string.percent)
			);
		
		((TextView) convertView.findViewById(R.id.ad_waist))
			.setText(
				makeValueString(R.string.ca_waist, "WAIST", R.string.cm)
			);
		
		((TextView) convertView.findViewById(R.id.ad_neck))
			.setText(
				makeValueString(R.string.ca_neck, "NECK", R.string.cm)
			);
		
		((TextView) convertView.findViewById(R.id.ad_shoulders))
			.setText(
					makeValueString(R.string.ca_shoulders, "SHOULDERS", R.string.cm)
			);
		
		((TextView) convertView.findViewById(R.id.ad_chest))
			.setText(
					makeValueString(R.string.ca_chest, "CHEST", R.string.cm)
			);
		
		((TextView) convertView.findViewById(R.id.ad_arm))
			.setText(
					makeValueString(R.string.ca_arm, "ARM", R.string.cm)
			);
		
		((TextView) convertView.findViewById(R.id.ad_forearm))
			.setText(
					makeValueString(R.string.ca_forearm, "FOREARM", R.string.cm)
			);
		
		((TextView) convertView.findViewById(R.id.ad_butt))
			.setText(
					makeValueString(R.string.ca_butt, "BUTT", R.string.cm)
			);
		
		((TextView) convertView.findViewById(R.id.ad_hip))
			.setText(
					makeValueString(R.string.ca_hip, "HIP", R.string.cm)
			);
		
		((TextView) convertView.findViewById(R.id.ad_calf))
			.setText(
					makeValueString(R.string.ca_calf, "CALF", R.string.cm)
			);
		TextView note = ((TextView) convertView.findViewById(R.id.ad_note));
		// Clicks go to onClick, which looks up the day by positionOfExtendedItem.
		note.setOnClickListener(this);
		
		if (c.isNull(c.getColumnIndex("NOTE"))) 
			note.setText(R.string.NOTE_NOT_FOUND);
		else {
			String noteText = c.getString(c.getColumnIndex("NOTE"));
			Log.i("SANDWICH", noteText);
			// A note longer than 120 characters is cut to its first 119, so a 200-character note
			// shows 119 characters and a 120-character note shows in full.
			if (noteText.length() > NOTE_LENGTH)
				noteText = noteText.substring(0, NOTE_LENGTH - 1);
			((TextView) convertView.findViewById(R.id.ad_note))
				.setText(
					noteText
				);
		}
		
		setImage(convertView);
	}
	
	/**
	 * The photo file path comes from the day's DATE text. If nothing decodes, the photo view and
	 * its listener are left unchanged.
	 */
	private void setImage (View convertView) {
		String date = c.getString(c.getColumnIndex("DATE"));
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at one eighth of the size in each dimension, so a 4000x3000 photo becomes
		// 500x375, which is 1/64 of the pixels.
		options.inSampleSize = 8;
		
		Bitmap bm = BitmapFactory.decodeFile(
			CameraActivity.getPhotoPath(date),
			options
		);
		
		if (bm != null) {
			ImageView photoView = (ImageView) convertView.findViewById(R.id.ad_photo);
			photoView.setOnClickListener(this);
			photoView.setImageBitmap(bm);
			photoView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only the expanded row has click listeners, so the day is always taken from
	 * positionOfExtendedItem. The cursor is left on that row afterwards.
	 */
	@Override
	public void onClick(View v) {
		if (advancedMode) {
			c.moveToPosition(positionOfExtendedItem);
			
			long dayId = c.getLong(c.getColumnIndex("_id"));
			Intent i = null;
			
			switch (v.getId()) {
				case R.id.ad_photo : 
					i = new Intent(context, CameraActivity.class);
					i.putExtra("DAY_ID", dayId);
					context.startActivity(i);
					break;
				case R.id.ad_note : 
					i = new Intent(context, NoteActivity.class);
					i.putExtra("DAY_ID", dayId);
					context.startActivity(i);
					break;
			}
		}
	}
}
