/*
 * Builds the home-screen widget that shows today's calorie, protein, fat and carbohydrate totals
 * and has two tap targets. onUpdate and the custom WIDGET_UPDATE broadcast both end in
 * buildUpdate, which reads the day's totals from Day.getTotal and the user's limits from default
 * SharedPreferences. The "stat_type" preference picks one of three displays: raw totals,
 * difference from the daily maximum, or each macro's share of calories. A value over its limit is
 * coloured with daily_rate_violation. The stat area opens Main, and the add area opens
 * AddItemActivity with the ADD_PRODUCT action.
 */
package org.brivozo.caltr;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.text.NumberFormat;
import java.util.Date;

import org.brivozo.caltr.models.Day;
import org.brivozo.caltr.util.Etc;

public class WidgetProvider extends AppWidgetProvider {

	/**
	 * Custom broadcast action; onReceive answers it by rebuilding every placed instance of this
	 * widget.
	 */
	public static final String WIDGET_UPDATE = "WIDGET_UPDATE";
	/**
	 * Set as the action of the intent behind the widget's add button, which launches
	 * AddItemActivity.
	 */
	public static final String ADD_PRODUCT = "ADD_PRODUCT";

	/**
	 * Static daily maxima, overwritten by each buildUpdate call that finds a totals row.
	 */
	public static Float maxCal;
	public static Float maxPrtn;
	public static Float maxFat;
	public static Float maxCarbs;

	/**
	 * Set in onUpdate and onReceive; buildUpdate passes it to Day.getTotal, so it must be set
	 * before buildUpdate is called.
	 */
	private CaltrApp app;

	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		app = (CaltrApp) context.getApplicationContext();

		for (int widgetId : appWidgetIds) {

			// Taken inside the loop, so each widget is built for the day current at that moment;
			// getOrCreateByDate returns that day's row id.
			Date date = new Date();
			long curDay = Day.getOrCreateByDate(app, date);

			RemoteViews updateViews = buildUpdate(context, curDay);

			appWidgetManager.updateAppWidget(widgetId, updateViews);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class still dispatches the standard widget broadcasts, such as the system
		// update that reaches onUpdate.
		super.onReceive(context, intent);

		app = (CaltrApp) context.getApplicationContext();

		if (WIDGET_UPDATE.equals(intent.getAction())) {

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(
					context.getPackageName(), WidgetProvider.class.getName());
			// Gets the ids of all instances of this provider, so one WIDGET_UPDATE broadcast
			// refreshes each placed widget.
			int[] appWidgetIds = appWidgetManager
					.getAppWidgetIds(thisAppWidget);

			onUpdate(context, appWidgetManager, appWidgetIds);
		}
	}

	public RemoteViews buildUpdate(Context context, long dayId) {

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget);

		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);

		// The cursor holds the day's summed totals; if it has no row, no text or colours are set
		// and only the two click intents are attached.
		Cursor c = Day.getTotal(app, dayId);
		if (c.moveToFirst() == true) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			// "0" shows raw totals, "1" shows each value minus its maximum, and "2" shows the
			// macros as percent of calories.
			int statType = Integer.parseInt(settings.getString("stat_type", "0"));

			// If any of the four strings fails to parse, the catch resets all four maxima to 0,
			// including ones already parsed.
			try {
				maxCal = Float.parseFloat(settings.getString("settings_calmax",
						"0"));
				maxPrtn = Float.parseFloat(settings.getString(
						"settings_prtnmax", "0"));
				maxFat = Float.parseFloat(settings.getString("settings_fatmax",
						"0"));
				maxCarbs = Float.parseFloat(settings.getString(
						"settings_carbsmax", "0"));
			} catch (NumberFormatException ex) {
				maxCal = (float) 0.0;
				maxPrtn = (float) 0.0;
				maxFat = (float) 0.0;
				maxCarbs = (float) 0.0;
			}

			String gramPercent;
			// Only mode 2 labels macros with "%"; modes 0 and 1 use the gram unit.
			if (statType == 2) {
				gramPercent = "%";
			} else {
				gramPercent = context.getResources().getString(R.string.gram);
			}
			String ccal = context.getResources().getString(R.string.cal);
			float calStat = c.getFloat(c.getColumnIndex("CALLORIES"));
			float prtnStat = c.getFloat(c.getColumnIndex("PROTEIN"));
			float fatStat = c.getFloat(c.getColumnIndex("FAT"));
			float carbsStat = c.getFloat(c.getColumnIndex("CARBOHYDRATES"));

			float prtnRatePercent = 0;
			float fatRatePercent = 0;
			float carboRatePercent = 0;
			// Makes each value the signed excess over its limit; for example, maxCal 2000 and 2300
			// eaten gives -(2000 - 2300) = 300, and a positive result means the limit is passed.
			if (statType == 1) {
				calStat = -(maxCal - calStat);
				prtnStat = -(maxPrtn - prtnStat);
				fatStat = -(maxFat - fatStat);
				carbsStat = -(maxCarbs - carbsStat);
			} else if (statType == 2) {
				// With zero calories, the share is set to 0 instead of dividing by zero.
				if (calStat == 0) {
					prtnStat = 0;
				} else {
					prtnStat = ((prtnStat * Etc.PROTEIN_CAL / calStat) * 100);
				}
				if (calStat == 0) {
					fatStat = 0;
				} else {
					fatStat = ((fatStat * Etc.FAT_CAL / calStat) * 100);
				}
				if (calStat == 0) {
					carbsStat = 0;
				} else {
					carbsStat = ((carbsStat * Etc.CARBO_CAL / calStat) * 100);
				}

				// The target percentages are stored as strings, and a comma is turned into a dot
				// so that a decimal comma parses, for example "12,5" gives 12.5.
				prtnRatePercent = Float.parseFloat((settings.getString("protein_percent", "0")).replace(",", "."));
				fatRatePercent = Float.parseFloat((settings.getString("fat_percent", "0")).replace(",", "."));
				carboRatePercent = Float.parseFloat((settings.getString("carbo_percent", "0")).replace(",", "."));
			}
			
			// callories
			if (statType == 1 && calStat > 0) {
				// Calories are flagged only in mode 1, when the intake is above maxCal; modes 0
				// and 2 always use the normal colour.
				updateViews.setTextColor(
						R.id.widget_cal_view,
						context.getResources().getColor(
								R.color.daily_rate_violation));
			} else {
				updateViews
						.setTextColor(
								R.id.widget_cal_view,
								context.getResources().getColor(
										R.color.widget_stat_norm));
			}
			updateViews
					.setTextViewText(
							R.id.widget_cal_view,
							context.getResources().getString(R.string.calories_med) + " " + 
							nf.format(calStat) + " " + 
							ccal
					);

			// carbos
			if ((statType == 1 && carbsStat > 0)
					|| (statType == 2 && carbsStat > carboRatePercent)) {
				// Carbs are flagged in mode 1 when above the maximum, and in mode 2 when their
				// calorie share is above the carbo_percent target; mode 0 never flags.
				updateViews.setTextColor(
						R.id.widget_carbs_view,
						context.getResources().getColor(
								R.color.daily_rate_violation));
			} else {
				updateViews
						.setTextColor(
								R.id.widget_carbs_view,
								context.getResources().getColor(
										R.color.widget_stat_norm));
			}
			updateViews
					.setTextViewText(
							R.id.widget_carbs_view,
							context.getResources().getString(R.string.carbos_med) + " " +
							nf.format(carbsStat) + " " +
							gramPercent
					);

			// protein
			if ((statType == 1 && prtnStat > 0)
					|| (statType == 2 && prtnStat > prtnRatePercent)) {
				// Uses the same rule as carbs, but with the protein maximum and the
				// protein_percent target.
				updateViews.setTextColor(
						R.id.widget_protein_view,
						context.getResources().getColor(
								R.color.daily_rate_violation));
			} else {
				updateViews
						.setTextColor(
								R.id.widget_protein_view,
								context.getResources().getColor(
										R.color.widget_stat_norm));
			}
			updateViews
					.setTextViewText(
							R.id.widget_protein_view,
							context.getResources().getString(R.string.protein_med) + " " + 
							nf.format(prtnStat) + " " + 
							gramPercent
					);

			// fat
			if ((statType == 1 && fatStat > 0)
					|| (statType == 2 && fatStat > fatRatePercent)) {
				// Uses the same rule as carbs, but with the fat maximum and the fat_percent
				// target.
				updateViews.setTextColor(
						R.id.widget_fat_view,
						context.getResources().getColor(
								R.color.daily_rate_violation));
			} else {
				updateViews
						.setTextColor(
								R.id.widget_fat_view,
								context.getResources().getColor(
										R.color.widget_stat_norm));
			}
			updateViews
					.setTextViewText(
							R.id.widget_fat_view,
							context.getResources().getString(R.string.fat_med) + " " + 
							nf.format(fatStat) + " " + 
							gramPercent
					);
		}

		// Go to Activity Intent
		Intent defineIntent = new Intent(context, Main.class);
		// Tapping the stats layout opens Main.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,defineIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.widget_statLayout, pendingIntent);

		// Add product Intent
		defineIntent = new Intent(context, AddItemActivity.class);
		defineIntent.setAction(WidgetProvider.ADD_PRODUCT);
		// Uses the same request code 0 as the Main intent, but targets a different activity with
		// the ADD_PRODUCT action, so the two PendingIntents stay separate.
		PendingIntent addItemPendingIntent = PendingIntent.getActivity(context, 0, defineIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.widget_addItemLayout, addItemPendingIntent);

		// Closed only after all reads, and on both the empty and non-empty paths.
		c.close();

		return updateViews;
	}
}
