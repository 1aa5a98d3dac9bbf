/*
 * Shows one list row per day from a cursor: date, weight, and the day's calorie and macro totals.
 * A month header appears above the first row of each new month. In extended mode, chosen by the
 * constructor that takes an int position, one row also shows body measurements, a shortened note
 * and a photo thumbnail. Tapping the note or photo opens NoteActivity or CameraActivity for that
 * row's day. getView, isNewGroup and onClick all move the one shared cursor, so each restores or
 * sets the position it needs before reading.
 */
package org.brivozo.caltr.adapters;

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

import org.brivozo.caltr.CameraActivity;
import org.brivozo.caltr.NoteActivity;
import org.brivozo.caltr.R;
import org.brivozo.caltr.util.Etc;

public class DaysItemsAdapter extends SimpleCursorAdapter implements
		View.OnClickListener {
	public final int NOTE_LENGTH = 120;
	/**
	 * Twelve header labels indexed by Calendar.MONTH, which runs from 0 to 11.
	 */
	static final String[] months = {"\u042f\u043d\u0432\u0430\u0440\u044c",
			"\u0424\u0435\u0432\u0440\u0430\u043b\u044c", "\u041c\u0430\u0440\u0442",
			"\u0410\u043f\u0440\u0435\u043b\u044c", "\u041c\u0430\u0439", "\u0418\u044e\u043d\u044c",
			"\u0418\u044e\u043b\u044c", "\u0410\u0432\u0433\u0443\u0441\u0442",
			"\u0421\u0435\u043d\u0442\u044f\u0431\u0440\u044c", "\u041e\u043a\u0442\u044f\u0431\u0440\u044c",
			"\u041d\u043e\u044f\u0431\u0440\u044c", "\u0414\u0435\u043a\u0430\u0431\u0440\u044c"};

	/**
	 * Parses the DATE column as year-month-day; dateFormat_out renders it as day, full month name
	 * and year.
	 */
	final SimpleDateFormat dateFormat_in = new SimpleDateFormat("yyyy-MM-dd");
	final SimpleDateFormat dateFormat_out = new SimpleDateFormat("dd MMMM yyyy");

	private Context context;
	private Cursor c;
	private boolean advancedMode;
	private int positionOfExtendedItem; // расширенный элемент days_item_list
	private long chosenId; // _id выбранного элемента days_item_list

	/**
	 * Leaves advancedMode false, so no row shows the extended block and onClick does nothing.
	 */
	public DaysItemsAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, long chosenId) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
		advancedMode = false;
		this.chosenId = chosenId;
	}

	// days_item_list. положение расширенного элемента в списке
	public DaysItemsAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int positionOfExtendedItem) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
		this.positionOfExtendedItem = positionOfExtendedItem;
		advancedMode = true;
	}

	public View getView(int pos, View inView, ViewGroup parent) {
		View v = inView;

		// Positions the cursor on this row; the reads below rely on isNewGroup putting it back
		// here.
		c.moveToPosition(pos);
		Calendar date = parseDate(c.getString(c.getColumnIndex("DATE")));

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.adp_day, null);
		}

		// Outside extended mode the block's visibility is never changed here, so it stays as the
		// layout defines it.
		if (advancedMode == true) {
			if (pos == positionOfExtendedItem) {
				setExtendedItemElements(v);
				v.findViewById(R.id.ad_extended_information_block).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.ad_extended_information_block).setVisibility(View.GONE);
			}
		}

		TextView monthSep = (TextView) v.findViewById(R.id.ams_month);
		View horLine = v.findViewById(R.id.ams_horline);
		// Shows the month header and line only on the first row of a month, as decided by
		// isNewGroup.
		if (isNewGroup(pos) == true) {
			monthSep.setVisibility(View.VISIBLE);
			horLine.setVisibility(View.VISIBLE);
			monthSep.setText(months[date.get(Calendar.MONTH)]);
		} else {
			monthSep.setVisibility(View.GONE);
			horLine.setVisibility(View.GONE);
		}

		TextView text1 = (TextView) v.findViewById(R.id.text1);
		TextView text2 = (TextView) v.findViewById(R.id.text2);
		TextView text3 = (TextView) v.findViewById(R.id.text3);

		float weightValue = c.getFloat(c.getColumnIndex("WEIGHT"));
		// A stored weight of zero or less is shown as the na_low string instead of "0 kg".
		String weightDisplay = (weightValue <= 0) ? context
				.getString(R.string.na_low) : (Etc.nf.format(weightValue)
				+ " " + context.getString(R.string.kg));
		String weight = context.getString(R.string.human_weight) + " "
				+ weightDisplay;
		String dateText = dateFormat_out.format(date.getTime());

		text1.setText(dateText);
		text2.setText(weight);

		String gram = context.getString(R.string.gram);
		String cal = context.getString(R.string.calories) + " "
				+ Etc.nf.format(c.getFloat(c.getColumnIndex("CALLORIES")))
				+ " " + context.getString(R.string.cal);
		String carbos = context.getString(R.string.carbos) + " "
				+ Etc.nf.format(c.getFloat(c.getColumnIndex("CARBOHYDRATES")))
				+ " " + gram;
		String protein = context.getString(R.string.protein) + " "
				+ Etc.nf.format(c.getFloat(c.getColumnIndex("PROTEIN")))
				+ " " + gram;
		String fat = context.getString(R.string.fat) + " "
				+ Etc.nf.format(c.getFloat(c.getColumnIndex("FAT")))
				+ " " + gram;
		text3.setText(cal + "\n" + carbos + "\n" + protein + "\n" + fat);

		return v;
	}

	// разделяет элементы по месяцам
	private boolean isNewGroup(int position) {
		// The first row always starts a group.
		if (position == 0)
			return true;

		// Reads the current row, which getView has already selected; if a date fails to parse, its
		// month counts as 0 (the first month).
		Calendar date = parseDate(c.getString(c.getColumnIndex("DATE")));
		int currentMonth = 0;
		if (date != null) {
			currentMonth = date.get(Calendar.MONTH);
		}

		// Steps back to compare with the previous row. This compares only Calendar.MONTH, so the
		// year plays no part.
		c.moveToPosition(position - 1);
		date = parseDate(c.getString(c.getColumnIndex("DATE")));
		int previousMonth = 0;
		if (date != null)
			previousMonth = date.get(Calendar.MONTH);

		// Restores the cursor to this row, because getView reads the rest of the columns after
		// this call.
		c.moveToPosition(position);

		if (currentMonth == previousMonth) {
			return false;
		}

		return true;
	}

	// парсит дату из базы и возвращает Calendar
	// null в случае ошибки
	private Calendar parseDate(String dateString) {
		// Returns null when the text does not match the input format, and logs the parse message.
		Calendar date = Calendar.getInstance();
		Date rawDate = null;

		try {
			rawDate = dateFormat_in.parse(dateString);
			date.setTime(rawDate);
		} catch (ParseException e) {
			Log.e("SANDWICH", "DaysItemsAdapter. Parse Error! Message: "
					+ e.getMessage());
			date = null;
		}

		return date;
	}

	// возвращает строку вида measure_name: value unit
	private String makeValueString(int measureId, String column_name, int unit) {
		String measure = context.getString(measureId);
		String value = context.getString(R.string.na);

		// A NULL column gives the R.string.na text; otherwise the result is the formatted number
		// and unit, such as "name: 80 cm".
		if (c.isNull(c.getColumnIndex(column_name)) == false) {
			value = Etc.nf.format(c.getFloat(c.getColumnIndex(column_name))) + " "
					+ context.getString(unit);
		}

		return measure + ": " + value;
	}

	private void setExtendedItemElements(View v) {
		((TextView) v.findViewById(R.id.ad_fat_percent)).setText(makeValueString(R.string.ca_fat_percent, "FAT_PERCENT", R.string.percent));
		((TextView) v.findViewById(R.id.ad_waist)).setText(makeValueString(R.string.ca_waist, "WAIST", R.string.cm));
		((TextView) v.findViewById(R.id.ad_neck)).setText(makeValueString(R.string.ca_neck, "NECK", R.string.cm));
		((TextView) v.findViewById(R.id.ad_shoulders)).setText(makeValueString(R.string.ca_shoulders, "SHOULDERS", R.string.cm));
		((TextView) v.findViewById(R.id.ad_chest)).setText(makeValueString(R.string.ca_chest, "CHEST", R.string.cm));
		((TextView) v.findViewById(R.id.ad_arm)).setText(makeValueString(R.string.ca_arm, "ARM", R.string.cm));
		((TextView) v.findViewById(R.id.ad_forearm)).setText(makeValueString(R.string.ca_forearm, "FOREARM", R.string.cm));
		((TextView) v.findViewById(R.id.ad_butt)).setText(makeValueString(R.string.ca_butt, "BUTT", R.string.cm));
		((TextView) v.findViewById(R.id.ad_hip)).setText(makeValueString(R.string.ca_hip, "HIP", R.string.cm));
		((TextView) v.findViewById(R.id.ad_calf)).setText(makeValueString(R.string.ca_calf, "CALF", R.string.cm));

		// note activity. onClickListener
		TextView noteTv = (TextView) v.findViewById(R.id.ad_note);
		noteTv.setOnClickListener(this);

		// A NULL note shows NOTE_NOT_FOUND.
		if (c.isNull(c.getColumnIndex("NOTE")) == true) {
			noteTv.setText(R.string.NOTE_NOT_FOUND);

		} else {
			String note = c.getString(c.getColumnIndex("NOTE"));
			Log.i("SANDWICH", note);
			// A longer note is cut to its first NOTE_LENGTH - 1 characters, so a 200-character
			// note keeps 119.
			if (note.length() > NOTE_LENGTH)
				note = note.substring(0, (NOTE_LENGTH - 1));

			((TextView) v.findViewById(R.id.ad_note)).setText(note);
		}

		setImage(v);
	}

	// вставляет фото в ImageView, если оно существует
	// и устанавливает onCLickListener
	private void setImage(View v) {
		// The photo file path comes from the row's DATE string through
		// CameraActivity.getPhotoPath.
		String date = c.getString(c.getColumnIndex("DATE"));

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at 1/8 of the width and height, about 1/64 of the pixels, which keeps the
		// thumbnail's memory small.
		options.inSampleSize = 8;
		Bitmap bm = BitmapFactory.decodeFile(
				CameraActivity.getPhotoPath(date), options);

		// If there is no file or it fails to decode, the ImageView is left as it is and gets no
		// click listener.
		if (bm != null) {
			ImageView photoView = (ImageView) v.findViewById(R.id.ad_photo);
			photoView.setOnClickListener(this);
			photoView.setImageBitmap(bm);
			photoView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Outside extended mode, taps are ignored.
		if (advancedMode == false)
			return;

		// Only the expanded row carries these listeners. So the row at positionOfExtendedItem
		// supplies the day passed to the opened activity.
		c.moveToPosition(positionOfExtendedItem);
		long dayId = c.getLong(c.getColumnIndex("_id"));

		// Both targets receive the row's _id as the "DAY_ID" extra.
		switch (v.getId()) {
		case R.id.ad_photo:
			Intent camera = new Intent(context, CameraActivity.class);
			camera.putExtra("DAY_ID", dayId);
			context.startActivity(camera);
			break;

		case R.id.ad_note:
			Intent note = new Intent(context, NoteActivity.class);
			note.putExtra("DAY_ID", dayId);
			context.startActivity(note);
			break;

		}
	}
}
