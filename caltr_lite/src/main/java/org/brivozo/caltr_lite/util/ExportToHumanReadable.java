/*
 * Exports the eaten-food log for a date range to a text or HTML file under external storage. A
 * constructor fixes the range as two yyyy-MM-dd strings in period, taken either from two calendars
 * or from a named period ending on currentDate; export then picks the format. Both exporters read
 * one joined cursor from getEatenList, ordered newest day first, and walk it once. They start a
 * new day block whenever the date column changes and a meal heading whenever the meal name
 * changes. The text path appends into the shared data builder through addHeader, the HTML path
 * fills raw-resource templates through renderTemplate and renderDay, and writeToFile writes the
 * finished string.
 */
package org.brivozo.caltr_lite.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.brivozo.caltr_lite.R;

public class ExportToHumanReadable {
	
	/**
	 * TOTAL_SEPARATOR closes the day-totals block in the text export; DAY_SEPARATOR is written
	 * before every day header by addHeader.
	 */
	public static final String	TOTAL_SEPARATOR	= "+++++++++++++++++++++\n";
	public static final String DAY_SEPARATOR = "\n----------------------------------\n\n";

	/**
	 * dateFormatIn matches the database DATE column and the period bounds, while dateFormatOut is
	 * the display form, so every shown date is parsed with one and printed with the other
	 * (year-month-day text becomes day.month.year).
	 */
	SimpleDateFormat	dateFormatIn	= new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat	dateFormatOut	= new SimpleDateFormat(
												"dd.MM.yyyy");
	SQLiteDatabase		db;
	String		filename;
	String		dir;
	/**
	 * Buffer for the text export, filled by addHeader and exportEatenListToTxt and only appended
	 * to; the HTML path uses its own builders.
	 */
	StringBuilder		data	= new StringBuilder();
	Context				ctx;
	Date						currentDate;
	/**
	 * Inclusive from/to bounds in yyyy-MM-dd, spliced into the query by getEatenList.
	 */
	String[]			period;

	public ExportToHumanReadable(Context ctx, String dir,
			String filename, SQLiteDatabase db, Calendar dateFrom, Calendar dateTo) {
		this.ctx = ctx;
		this.dir = dir;
		this.filename = filename;
		this.db = db;
		// The t-conversions give a four-digit year and a zero-padded month and day, the same form
		// as dateFormatIn, so the bounds compare correctly as text in SQL; month 3 prints as 03.
		String beginDate = String.format("%1$tY-%1$tm-%1$td", dateFrom);
		String endDate = String.format("%1$tY-%1$tm-%1$td", dateTo);
		this.period = new String[] { beginDate, endDate };
	}

	public ExportToHumanReadable(Context ctx, String dir,
			String filename, SQLiteDatabase db, Periods exportPeriod, Date currentDate) {
		this.ctx = ctx;
		this.dir = dir;
		this.filename = filename;
		this.db = db;
		this.currentDate = currentDate;
		// Each branch ends the range at currentDate and moves the start back so that currentDate
		// itself is counted.
		Calendar cal = Calendar.getInstance();	
		if (exportPeriod.equals(Periods.DAY)){
			Log.w("SANDWICH", "Period = "+dateFormatIn.format(currentDate) + " to " + dateFormatIn.format(currentDate));
			this.period = new String[]{dateFormatIn.format(currentDate),dateFormatIn.format(currentDate)};
		}else if (exportPeriod.equals(Periods.THREE_DAYS)){
			cal.setTime(currentDate);
			// Going back two days gives three days inclusive: a range ending on the 10th starts on
			// the 8th.
			cal.add(Calendar.DAY_OF_MONTH, -2);
			String beginDate = String.format("%1$tY-%1$tm-%1$td", cal);
			Log.w("SANDWICH", "Period = "+beginDate+ " to "+ dateFormatIn.format(currentDate));
			this.period = new String[]{beginDate,dateFormatIn.format(currentDate)};
		}else if (exportPeriod.equals(Periods.WEEK)){
			cal.setTime(currentDate);
			// Going back six days gives seven days inclusive, for example the 4th to the 10th.
			cal.add(Calendar.DAY_OF_MONTH, -6);
			String beginDate = String.format("%1$tY-%1$tm-%1$td", cal);
			Log.w("SANDWICH", "Period = "+beginDate+ " to "+ dateFormatIn.format(currentDate));
			this.period = new String[]{beginDate,dateFormatIn.format(currentDate)};
		}else if (exportPeriod.equals(Periods.MONTH)){
			cal.setTime(currentDate);
			// One calendar month back, both ends inclusive; Calendar clamps the day when the
			// earlier month is shorter, so a range ending on the 31st of a month can start on the
			// last day of a shorter month.
			cal.add(Calendar.MONTH, -1);
			String beginDate = String.format("%1$tY-%1$tm-%1$td", cal);
			Log.w("SANDWICH", "Period = "+beginDate+ " to "+ dateFormatIn.format(currentDate));
			this.period = new String[]{beginDate,dateFormatIn.format(currentDate)};
		}else if (exportPeriod.equals(Periods.ALL)){
			//java calednar months start from 0...
			cal.setTime(currentDate);
			// Month index 1 is February because Calendar months start at 0, so the start bound
			// formats as 1960-02-01.
			cal.set(1960, 1, 1);
			String beginDate = String.format("%1$tY-%1$tm-%1$td", cal);
			Log.w("SANDWICH", "Period = "+beginDate+ " to "+ dateFormatIn.format(currentDate));
			this.period = new String[]{beginDate,dateFormatIn.format(currentDate)};
		}
		

	}

	/**
	 * Only "txt" and "html" are recognised; any other string, including null, writes nothing.
	 */
	public void export(String format) throws ParseException, IOException {
		if ("txt".equals(format)) {
			exportEatenListToTxt();
		} else if ("html".equals(format)) {
			exportEatenListToHtml();
		}
	}

	/**
	 * Rows arrive newest day first and in ORDER_NUMBER within a day, so day and meal changes are
	 * found by comparing each row with the previous one.
	 */
	public void exportEatenListToTxt() throws ParseException, IOException {
		Cursor c = getEatenList();
		// With no rows nothing is written, so an earlier file at the same path is left as it was.
		if (c.moveToFirst()) {
			String dateBuf = dateFormatOut.format(dateFormatIn.parse(c.getString(c.getColumnIndex("DAYS_LIST_DATE"))));
			// The first day's header is added before the loop, and dateBuf already holds this
			// date, so the date check inside the loop fires only on later days.
			addHeader(c);
			String mealBuf = c.getString(c.getColumnIndex("MEALS_NAME"));
			// Rows without a meal (null from the left join) get no heading. The first heading is
			// right-aligned in 25 characters; later ones use the left-aligned %-25s form.
			if (mealBuf != null) {
				mealBuf = mealBuf.toUpperCase();
				data.append(String.format("%1$25s%n", mealBuf));
			}
			do {
				String date = dateFormatOut.format(dateFormatIn.parse(c.getString(c.getColumnIndex("DAYS_LIST_DATE"))));
				if (!dateBuf.equals(date)) {
					addHeader(c);
					dateBuf = date;
					mealBuf = null; // a new day starts with its meal heading
				}

				String name = c.getString(c.getColumnIndex("EATEN_LIST_NAME"));
				String time = c.getString(c.getColumnIndex("EATEN_LIST_EATEN_TIME"));
				
				String meal = c.getString(c.getColumnIndex("MEALS_NAME"));
				if (meal != null) {
					meal = meal.toUpperCase();
					// Names are compared upper-cased, so meal names that differ only in case share
					// one heading.
					if (!meal.equals(mealBuf)) {
						data.append(String.format("%1$-25s%n", meal));
						mealBuf = meal;
					}
				}
				
				double cal = c.getDouble(c.getColumnIndex("EATEN_LIST_CALLORIES"));
				double prtn = c.getDouble(c.getColumnIndex("EATEN_LIST_PROTEIN"));
				double fat = c.getDouble(c.getColumnIndex("EATEN_LIST_FAT"));
				double carbs = c.getDouble(c.getColumnIndex("EATEN_LIST_CARBOHYDRATES"));
				// Quantity is scaled by 100 for the portion column, so 1.5 prints as 150.00.
				double portion = c.getDouble(c.getColumnIndex("EATEN_LIST_QUANTITY")) * 100;
				// Fixed-width line: time right-aligned in 7 characters, then the name left-aligned
				// and padded to 30 (longer names are not cut), then five 7-wide numbers with two
				// decimals.
				data.append(String.format("%1$7s     %2$-30s", time, name));
				data.append(String.format(" %7.2f    %7.2f %7.2f %7.2f %7.2f%n", cal, prtn, fat, carbs, portion));
			} while (c.moveToNext());

			writeToFile(data.toString(), filename);
		} else {
			Log.w("SANDWICH", "Cursor is empty");
		}

	}

	/**
	 * HTML output nests three templates: each entry row and meal heading goes into the current
	 * day's {{items}}, and all finished days go into the page template's {{items}}.
	 */
	public void exportEatenListToHtml() throws IOException, ParseException {
		Log.i("SANDWICH", "Exporting to html...");
		String htmlTemplate = readTextFileFromRaw(R.raw.export_html);
		Cursor c = getEatenList();

		StringBuilder resultBuilder = new StringBuilder();
		if (c.moveToFirst()) {
			String dateBuf = dateFormatOut.format(dateFormatIn.parse(c.getString(c.getColumnIndex("DAYS_LIST_DATE"))));
			// The day block is rendered from the first row of that day, because every row of a day
			// carries the same DAYS_LIST totals; its {{items}} is filled only once the day ends.
			String dayResult = renderDay(c);
			StringBuilder rowsBuilder = new StringBuilder();
			// One ContentValues is reused for meal and entry rows, so it is cleared before each
			// render to keep the previous row's keys out.
			ContentValues cv = new ContentValues();
			String mealBuf = c.getString(c.getColumnIndex("MEALS_NAME"));
			if (mealBuf != null) {
				cv.put("meal", mealBuf);
				rowsBuilder.append(renderTemplate(R.raw.export_html_meal_row, cv));
			}

			do {
				String date = dateFormatOut.format(dateFormatIn.parse(c.getString(c.getColumnIndex("DAYS_LIST_DATE"))));
				if (!dateBuf.equals(date)) {
					// A date change closes the previous day: its rows are spliced in, then the
					// builder is emptied for the new day.
					resultBuilder.append(dayResult.replace("{{items}}", rowsBuilder.toString()));
					dayResult = renderDay(c);
					rowsBuilder.setLength(0);
					dateBuf = date;
					mealBuf = null;
				}
				String name = c.getString(c.getColumnIndex("EATEN_LIST_NAME"));
				String time = c.getString(c.getColumnIndex("EATEN_LIST_EATEN_TIME"));
				String meal = c.getString(c.getColumnIndex("MEALS_NAME"));

				if (meal != null) {
					// Unlike the text export, meal names are compared as stored, so a change of
					// case starts a new heading.
					if (!meal.equals(mealBuf)) {
						cv.clear();
						cv.put("meal", meal);
						rowsBuilder.append(renderTemplate(R.raw.export_html_meal_row, cv));
						mealBuf = meal;
					}
				}
				double cal = c.getDouble(c.getColumnIndex("EATEN_LIST_CALLORIES"));
				double prtn = c.getDouble(c.getColumnIndex("EATEN_LIST_PROTEIN"));
				double fat = c.getDouble(c.getColumnIndex("EATEN_LIST_FAT"));
				double carbs = c.getDouble(c.getColumnIndex("EATEN_LIST_CARBOHYDRATES"));
				double portion = c.getDouble(c.getColumnIndex("EATEN_LIST_QUANTITY")) * 100;

				cv.clear();
				cv.put("calories", String.format("%.2f", cal));
				cv.put("protein", String.format("%.2f", prtn));
				cv.put("fat", String.format("%.2f", fat));
				cv.put("carbs", String.format("%.2f", carbs));
				cv.put("portion", String.format("%.2f", portion));
				cv.put("name", name);
				cv.put("time", time);
				rowsBuilder.append(renderTemplate(R.raw.export_html_row, cv));

			} while (c.moveToNext());
			// The last day never sees a date change, so it is closed here after the loop.
			resultBuilder.append(dayResult.replace("{{items}}", rowsBuilder.toString()));

		}
		// This also runs for an empty cursor, so an empty range still writes the page with
		// {{items}} replaced by nothing.
		String result = htmlTemplate.replace("{{items}}", resultBuilder.toString());
		writeToFile(result, filename);
	}

	/**
	 * Reads the resource one byte at a time and decodes it with the platform default charset; on a
	 * read error it prints the trace and returns whatever was read so far.
	 */
	private String readTextFileFromRaw(int fileId) {
		InputStream is = ctx.getResources().openRawResource(fileId);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			int i = is.read();
			while (i != -1) {
				byteArrayOutputStream.write(i);
				i = is.read();
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArrayOutputStream.toString();
	}

	private void writeToFile(String str, String exportFileName)
			throws IOException {
		// The folder is resolved under the external storage root on every call and created with
		// its parents if missing.
		File dir = new File(Environment.getExternalStorageDirectory(), this.dir);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File file = new File(dir, exportFileName);
		file.createNewFile();
		// The text is encoded with the platform default charset, and FileOutputStream truncates an
		// existing file, so each export replaces the previous content.
		ByteBuffer buff = ByteBuffer.wrap(str.getBytes());
		FileChannel channel = new FileOutputStream(file).getChannel();
		try {
			channel.write(buff);
		} finally {
			if (channel != null)
				channel.close();
		}
	}

	/**
	 * The template resource is reread on every call, which means once per rendered row.
	 */
	private String renderTemplate(int templateId, ContentValues cv) {
		String template = readTextFileFromRaw(templateId);
		return renderTemplate(template, cv);
	}

	/**
	 * Replaces every {{key}} occurrence with that key's value and leaves placeholders without a
	 * matching key in the output. Each value must be a non-null String: the cast fails on other
	 * types, and String.replace throws on a null replacement, for example a row with a null name.
	 */
	private String renderTemplate(String template, ContentValues cv) {
		Set<Map.Entry<String, Object>> entries = cv.valueSet();
		String result = template;

		for (Map.Entry<String, Object> entry : entries) {
			result = result.replace("{{" + entry.getKey() + "}}",
					(String) entry.getValue());
		}
		return result;
	}

	/**
	 * Fills the day template from the current row's DAYS_LIST columns with two decimals; a weight
	 * of 0 shows as 0.00, whereas addHeader shows the not-available string.
	 */
	private String renderDay(Cursor c) throws ParseException {

		String dateBuf = dateFormatOut.format(dateFormatIn.parse(c
				.getString(c.getColumnIndex("DAYS_LIST_DATE"))));
		double calTot = c.getDouble(c.getColumnIndex("DAYS_LIST_CALLORIES"));
		double prtnTot = c.getDouble(c.getColumnIndex("DAYS_LIST_PROTEIN"));
		double fatTot = c.getDouble(c.getColumnIndex("DAYS_LIST_FAT"));
		double carbsTot = c
				.getDouble(c.getColumnIndex("DAYS_LIST_CARBOHYDRATES"));
		double weightDouble = c.getDouble(c
				.getColumnIndex("DAYS_LIST_WEIGHT"));
		ContentValues cv = new ContentValues();
		cv.put("calories", String.format("%.2f", calTot));
		cv.put("protein", String.format("%.2f", prtnTot));
		cv.put("fat", String.format("%.2f", fatTot));
		cv.put("carbs", String.format("%.2f", carbsTot));
		cv.put("weight", String.format("%.2f", weightDouble));
		cv.put("date", dateBuf);
		return renderTemplate(R.raw.export_html_day, cv);
	}

	/**
	 * Writes one day's text header from the current row: the separator, the date with weight, the
	 * totals block with localized labels, then the column heading line.
	 */
	private void addHeader(Cursor c) throws ParseException {
		String date = dateFormatOut.format(dateFormatIn.parse(c.getString(c
				.getColumnIndex("DAYS_LIST_DATE"))));
		double weightDouble = c.getDouble(c
				.getColumnIndex("DAYS_LIST_WEIGHT"));
		String s;
		// A stored weight of exactly 0 is treated as not recorded.
		if (weightDouble == 0) {
			s = ctx.getString(R.string.na);
		} else {
			s = String.format("%.2f", weightDouble) + " "
					+ ctx.getString(R.string.kg);
		}
		data.append(DAY_SEPARATOR);
		data.append(date).append(" ").append(ctx.getString(R.string.weight))
				.append(" ").append(s);
		data.append('\n');
		data.append(ctx.getString(R.string.statistic_total));
		data.append('\n');
		double calTot = c.getDouble(c.getColumnIndex("DAYS_LIST_CALLORIES"));
		double prtnTot = c.getDouble(c.getColumnIndex("DAYS_LIST_PROTEIN"));
		double fatTot = c.getDouble(c.getColumnIndex("DAYS_LIST_FAT"));
		double carbsTot = c
				.getDouble(c.getColumnIndex("DAYS_LIST_CARBOHYDRATES"));
		// Labels are right-aligned in 10 characters so the totals line up, each followed by the
		// value with two decimals and its unit.
		data.append(
				String.format("%1$10s ",
						ctx.getString(R.string.calories_med))).append(
				String.format("%.2f " + ctx.getString(R.string.cal) + "%n",
						calTot));
		data.append(
				String.format("%1$10s ", ctx.getString(R.string.protein_med)))
				.append(String.format(
						"%.2f " + ctx.getString(R.string.gram) + "%n", prtnTot));
		data.append(String.format("%1$10s ", ctx.getString(R.string.fat_med)))
				.append(String.format(
						"%.2f " + ctx.getString(R.string.gram) + "%n", fatTot));
		data.append(
				String.format("%1$10s ", ctx.getString(R.string.carbos_med)))
				.append(String.format(
						"%.2f " + ctx.getString(R.string.gram) + "%n",
						carbsTot));
		data.append(TOTAL_SEPARATOR);

		data.append(String.format("%1$7s %2$46s %3$6s %4$6s %5$6s %6$6s%n",
				"Время", ctx.getString(R.string.calories_export),
				ctx.getString(R.string.protein_export),
				ctx.getString(R.string.fat_export),
				ctx.getString(R.string.carbos_export),
				ctx.getString(R.string.portion_export)));

	}

	/**
	 * The inner join keeps only entries that have a day row; the left join keeps entries without a
	 * meal, whose MEALS_NAME is null. DATE between the text bounds works because both use
	 * zero-padded yyyy-MM-dd, and it includes both ends. Rows marked DELETED = 1 in either table
	 * are dropped.
	 */
	private Cursor getEatenList() {
		String sqlEatenList = "select"
				+ " EATEN_LIST.CALLORIES as EATEN_LIST_CALLORIES,"
				+ "EATEN_LIST.PROTEIN as EATEN_LIST_PROTEIN,"
				+ "EATEN_LIST.FAT as EATEN_LIST_FAT,"
				+ "EATEN_LIST.CARBOHYDRATES as EATEN_LIST_CARBOHYDRATES,"
				+ "EATEN_LIST.NAME as EATEN_LIST_NAME,"
				+ "EATEN_LIST.MANUFACTURER as EATEN_LIST_MANUFACTURER,"
				+ "EATEN_LIST.QUANTITY as EATEN_LIST_QUANTITY,"
				+ "DAYS_LIST.DATE as DAYS_LIST_DATE,"
				+ "EATEN_LIST.EATEN_TIME as EATEN_LIST_EATEN_TIME,"
				+ "DAYS_LIST.CALLORIES as DAYS_LIST_CALLORIES,"
				+ "DAYS_LIST.PROTEIN as DAYS_LIST_PROTEIN,"
				+ "DAYS_LIST.FAT as DAYS_LIST_FAT,"
				+ "DAYS_LIST.CARBOHYDRATES as DAYS_LIST_CARBOHYDRATES,"
				+ "DAYS_LIST.WEIGHT as DAYS_LIST_WEIGHT,"
				+ "MEALS.NAME as MEALS_NAME"
				+ "   from EATEN_LIST join DAYS_LIST on DAYS_LIST._id = DAY_ID"
				+ " left join MEALS on MEALS._id = MEALFK"
				+ " where (DATE between '"
				+ period[0]
				+ "' and '"
				+ period[1]
				+ "')"
				+ " and EATEN_LIST.DELETED <> 1"
				+ " and DAYS_LIST.DELETED <> 1"
				+ " order by DATE desc, ORDER_NUMBER";

		// The cursor is returned open, and the caller owns it.
		Cursor c = db.rawQuery(sqlEatenList, null);
		return c;

	}
}
