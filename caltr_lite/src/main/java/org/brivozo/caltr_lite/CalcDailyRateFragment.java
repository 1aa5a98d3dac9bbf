/*
 * Lets the user enter weight, height, goal weight, birth date, sex, activity level and macro
 * percentages. It computes daily calorie, protein, fat and carbohydrate rates through Etc.mifflin
 * and writes the profile and the rates into the default shared preferences. onCreateView binds the
 * views and fills them from the preferences, and the menu drives calculation, saving and an
 * explanation dialog. getValues is the shared parser and validator that calculation and saving
 * both run first; it fills the numeric fields that Etc.mifflin and the save methods read.
 * calorieRate also acts as a marker: zero means there is no usable result, so saving stores only
 * the profile.
 */
package org.brivozo.caltr_lite;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.brivozo.caltr_lite.util.Etc;

/**
 * Collects body data and macro percentages, computes daily rates with Etc.mifflin and stores them
 * in the default shared preferences. birthDateClicked makes this instance the date dialog's
 * target fragment.
 */
public class CalcDailyRateFragment extends SherlockFragment implements
		Serializable, DatePickerDialog.OnDateSetListener {

	private static final long serialVersionUID = 3675408243707862364L;
	private Spinner sexSpinner, activityLevelSpinner;
	private EditText curWeightView, heightView, dateOfBirthView,
			goalView, prPercView, faPercView, caPercView;
	private TextView calResView, prtnResView, fatResView, carbsResView;
	/**
	 * calorieRate stays 0 until a calculation succeeds and is reset to 0 when the result is
	 * negative; saveBtnClicked reads it to decide whether rates are saved.
	 */
	private double calorieRate = 0, proteinRate, fatRate, carbsRate;
	private float curWeight, height, goalWeight, protein_percent, fat_percent,
			carbs_percent;

	/**
	 * Set by getValues from the parsed birth date through Etc.getAge.
	 */
	private int age;
	/**
	 * Birth date in yyyy-MM-dd form, the form setCurrentValues parses back, while the text field
	 * shows dd.MM.yyyy.
	 */
	private String dateOfBirth;
	private int activityLevelChoosed;
	/**
	 * One formatter serves both display and storage; onCreateView caps it at two fraction digits,
	 * and the save methods switch grouping off only while they write.
	 */
	private NumberFormat nf = NumberFormat.getInstance();
	private SherlockFragmentActivity activity;
	
	public CalcDailyRateFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.calc_daily_rate, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for the three handled items and passes other ids to the superclass.
		switch (item.getItemId()) {

		// For the items on the menu: look calc_daily_rate.xml
		case R.id.m_tools_calc:
			calcBtnClicked();
			break;
		case R.id.m_tools_save:
			saveBtnClicked();
			break;
		case R.id.m_tools_info:
			// Show how the daily rate is calculated
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.cdr_how_text_title)
					.setMessage(R.string.cdr_how_text)
					.setCancelable(true)
					.setNeutralButton(R.string.ok_btn,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									// The neutral button adds nothing beyond the dialog's own
									// dismissal.
									return;
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// invoked.
		setHasOptionsMenu(true);
		// The activity is cached before setCurrentValues runs, because that method needs it to
		// reach the preferences.
		activity = getSherlockActivity();
		
		View v = inflater.inflate(R.layout.fr_calc_daily_rate, null);

		sexSpinner = (Spinner) v.findViewById(R.id.cdr_sex_spinner);
		activityLevelSpinner = (Spinner) v
				.findViewById(R.id.cdr_activity_level_spinner);
		curWeightView = (EditText) v.findViewById(R.id.cdr_edit_weight);
		heightView = (EditText) v.findViewById(R.id.cdr_edit_height);
		dateOfBirthView = (EditText) v.findViewById(R.id.cdr_edit_birthdate);
		goalView = (EditText) v.findViewById(R.id.cdr_edit_goal);
		prPercView = (EditText) v.findViewById(R.id.cdr_edit_prtn_percent);
		faPercView = (EditText) v.findViewById(R.id.cdr_edit_fat_percent);
		caPercView = (EditText) v.findViewById(R.id.cdr_edit_carbo_percent);

		calResView = (TextView) v.findViewById(R.id.cdr_calories_rate_view);
		prtnResView = (TextView) v.findViewById(R.id.cdr_protein_rate_view);
		fatResView = (TextView) v.findViewById(R.id.cdr_fat_rate_view);
		carbsResView = (TextView) v.findViewById(R.id.cdr_carbs_rate_view);
		// Two fraction digits, e.g. 1834.5678 shows as 1,834.57 in a locale that groups with
		// commas.
		nf.setMaximumFractionDigits(2);

		setCurrentValues();

		return v;
	}

	public void calcBtnClicked() {

		// Only the four text fields are checked for emptiness here; empty percentage fields fail
		// later in getValues with the not-a-number toast.
		if (!isFilled()) {
			Toast.makeText(activity,
					getResources().getString(R.string.cdr_not_filled),
					Toast.LENGTH_LONG).show();
		} else
			calcDailyRate();
	}

	private void calcDailyRate() {

		if (getValues()) {

			String[] sexValues = getResources().getStringArray(
					R.array.sexValues);
			// Sex is taken from the value array at the spinner position, and the value "0" marks a
			// woman.
			boolean isWoman = (sexValues[sexSpinner.getSelectedItemPosition()]
					.equals("0")) ? true : false;

			// The activity level passed here is the spinner position, not the value-array entry;
			// the returned ContentValues is read back by key below.
			ContentValues rates = Etc.mifflin(isWoman, curWeight, height,
					activityLevelChoosed, goalWeight, protein_percent,
					fat_percent, carbs_percent, age);
			calorieRate = rates.getAsDouble("calorie_rate");
			proteinRate = rates.getAsDouble("protein_rate");
			fatRate = rates.getAsDouble("fat_rate");
			carbsRate = rates.getAsDouble("carbs_rate");

			// A negative rate only shows a toast, and no result is kept for saving.
			if (calorieRate < 0) {
				calorieRate = 0;
				Toast.makeText(activity,
						getResources().getString(R.string.cdr_negative_rate),
						Toast.LENGTH_LONG).show();

			} else {
				String gram = getResources().getString(R.string.gram);
				String ccal = getResources().getString(R.string.cal);

				calResView.setText(getResources().getString(
						R.string.calories_med)
						+ " " + nf.format(calorieRate) + " " + ccal);
				prtnResView.setText(getResources().getString(
						R.string.protein_med)
						+ " " + nf.format(proteinRate) + " " + gram);
				fatResView.setText(getResources().getString(R.string.fat_med)
						+ " " + nf.format(fatRate) + " " + gram);
				carbsResView.setText(getResources().getString(
						R.string.carbos_med)
						+ " " + nf.format(carbsRate) + " " + gram);
				
				// The results replace the hint layout only when the calorie rate is not negative.
				getView().findViewById(R.id.cdr_resultLayout).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.cdr_whatToDoLayout).setVisibility(View.GONE);
			}
		}
	}

	public boolean isFilled() {

		// False if any of weight, height, birth date or goal is empty.
		return (curWeightView.getText().length() == 0
				|| heightView.getText().length() == 0
				|| dateOfBirthView.getText().length() == 0
				|| goalView.getText().length() == 0) ? false : true;
	}

	public void saveBtnClicked() {

		// If there was no calculation and the calculation data is entered
		if (calorieRate == 0) {
			// Both branches parse first, so invalid input shows the toast from getValues and no
			// confirmation dialog appears.
			if (getValues()) {
				new AlertDialog.Builder(activity)
						.setMessage(getString(R.string.cdr_sure_save))
						.setPositiveButton(R.string.yes_btn,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										// Preferences for calculation
										// (goalWeight - protein_percent...) are
										// in the saveProfile()
										saveProfile();
										activity.finish();
									}
								})
						.setNegativeButton(R.string.no_btn, null).create()
						.show();
			}
		} else if (getValues()) { // If the calculation was finished successfully

			new AlertDialog.Builder(activity)
					.setMessage(getString(R.string.cdr_sure_save))
					.setPositiveButton(R.string.yes_btn,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Rates are written before the profile, and both commit
									// synchronously before the activity finishes.
									saveRates();
									saveProfile();
									activity.finish();
								}
							}).setNegativeButton(R.string.no_btn, null)
					.create().show();
		}
	}

	private void saveRates() {

		// Grouping is off while writing so stored numbers carry no separators, and the comma swap
		// covers locales with a decimal comma, e.g. 2100,5 becomes 2100.5; grouping is turned back
		// on afterwards for display.
		nf.setGroupingUsed(false);
		// SavePreferences
		SharedPreferences.Editor pref = PreferenceManager
				.getDefaultSharedPreferences(activity).edit();
		pref.putString("settings_calmax", nf.format(calorieRate)
				.replace(',', '.'));
		pref.putString("settings_prtnmax", nf.format(proteinRate).replace(',',
				'.'));
		pref.putString("settings_fatmax", nf.format(fatRate).replace(',', '.'));
		pref.putString("settings_carbsmax", nf.format(carbsRate).replace(',',
				'.'));
		pref.commit();
		nf.setGroupingUsed(true);
	}

	private void saveProfile() {

		// SavePreferences
		nf.setGroupingUsed(false);
		SharedPreferences.Editor pref = PreferenceManager
				.getDefaultSharedPreferences(activity).edit();
		// The birth date comes from the last getValues call and is already in yyyy-MM-dd form.
		pref.putString("birth_date", dateOfBirth);
		pref.putString("current_weight", nf.format(curWeight).replace(',', '.'));
		pref.putString("height", nf.format(height).replace(',', '.'));
		// sex and activity_level store the value-array entry at the spinner position, and
		// setCurrentValues later parses these strings as spinner positions.
		pref.putString("sex",
				getResources().getStringArray(R.array.sexValues)[sexSpinner
						.getSelectedItemPosition()]);
		pref.putString(
				"activity_level",
				getResources().getStringArray(R.array.activityLevelValues)[activityLevelSpinner
						.getSelectedItemPosition()]);
		pref.putString("settings_weight_goal", nf.format(goalWeight).replace(
				',', '.'));
		pref.putString("protein_percent", nf.format(protein_percent).replace(
				',', '.'));
		pref.putString("fat_percent", nf.format(fat_percent)
				.replace(',', '.'));
		pref.putString("carbo_percent", nf.format(carbs_percent).replace(',',
				'.'));
		pref.commit();
		nf.setGroupingUsed(true);
	}

	public void birthDateClicked(View v) {

		// If the field text does not parse as dd.MM.yyyy, for example when it is empty, the
		// calendar stays at today and the picker opens there.
		Calendar cal = Calendar.getInstance();
		try {
			Date d = new SimpleDateFormat("dd.MM.yyyy").parse(dateOfBirthView
					.getText().toString());
			cal.setTime(d);
		} catch (ParseException ex) {
		}

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		@SuppressWarnings("deprecation")
		SherlockDialogFragment dateDialog = new DatePickerDialogFragment();

		Bundle args = new Bundle();
		// The dialog fragment gives the chosen date to this fragment, its target, which the
		// fragment manager keeps when it recreates the dialog.
		dateDialog.setTargetFragment(this, 0);
		// MONTH holds the zero-based Calendar month, which is the form the picker uses.
		args.putInt("YEAR", cal.get(Calendar.YEAR));
		args.putInt("MONTH", cal.get(Calendar.MONTH));
		args.putInt("DAY", cal.get(Calendar.DAY_OF_MONTH));
		dateDialog.setArguments(args);

		dateDialog.show(ft, "datePickerDialog");
		Log.w("SANDWICH", "Creating DatePickerDialog..");
	}

	public void setDate(int dayOfMonth, int monthOfYear, int year) {

		Calendar cal = Calendar.getInstance();
		// monthOfYear arrives zero-based, which matches Calendar.set.
		cal.set(year, monthOfYear, dayOfMonth);

		// Written as dd.MM.yyyy, the pattern that getValues and birthDateClicked parse.
		dateOfBirthView.setText(DateFormat.format("dd.MM.yyyy", cal));

	}

	private void setCurrentValues() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		try {
			// An empty or unparsable stored date leaves the birth date field unchanged.
			Date d = df.parse(prefs.getString("birth_date", ""));

			cal.setTime(d);
			dateOfBirthView.setText(DateFormat.format("dd.MM.yyyy", cal));
		} catch (ParseException ex) {
		}

		goalView.setText(prefs.getString("settings_weight_goal", ""));
		curWeightView.setText(prefs.getString("current_weight", ""));
		heightView.setText(prefs.getString("height", ""));

		prPercView.setText(prefs.getString("protein_percent", ""));
		faPercView.setText(prefs.getString("fat_percent", ""));
		caPercView.setText(prefs.getString("carbo_percent", ""));

		// The stored strings are used directly as spinner positions, and both default to the first
		// entry when absent.
		sexSpinner.setSelection(Integer
				.parseInt(prefs.getString("sex", "0")));
		activityLevelSpinner.setSelection(Integer.parseInt(prefs.getString(
				"activity_level", "0")));
	}

	private boolean getValues() {

		try {
			// Commas become dots so a decimal comma parses, e.g. "72,5" gives 72.5; an empty or
			// non-numeric field throws, which shows a toast and returns false.
			curWeight = Float.parseFloat(curWeightView.getText().toString()
					.replace(",", "."));
			height = Float.parseFloat(heightView.getText().toString().replace(
					",", "."));
			goalWeight = Float.parseFloat(goalView.getText().toString()
					.replace(",", "."));
			protein_percent = Float.parseFloat(prPercView.getText().toString()
					.replace(",", "."));
			fat_percent = Float.parseFloat(faPercView.getText().toString()
					.replace(",", "."));
			carbs_percent = Float.parseFloat(caPercView.getText().toString()
					.replace(",", "."));
		} catch (NumberFormatException ex) {
			Toast.makeText(activity, R.string.cdr_not_number_error,
					Toast.LENGTH_LONG).show();
			return false;
		}

		// The three percentages must sum to exactly 100 as floats: 30, 20 and 50 pass, while 30,
		// 20 and 40 fail.
		if (Float.compare(protein_percent + fat_percent + carbs_percent, 100) != 0) {
			Toast.makeText(activity, R.string.cdr_percent_error,
					Toast.LENGTH_SHORT).show();
			return false;
		}

		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		SimpleDateFormat dfOut = new SimpleDateFormat("yyyy-MM-dd");
		// A ParseException returns false without a toast, while an IllegalArgumentException from
		// this block shows the birth-date toast.
		try {

			// Converts the entered dd.MM.yyyy text to the yyyy-MM-dd form that saveProfile stores.
			dateOfBirth = dfOut.format(df.parse(dateOfBirthView.getText()
					.toString()));
			Calendar cal = Calendar.getInstance();
			cal.setTime(dfOut.parse(dateOfBirth));
			// The age is computed from the day, the zero-based month and the year of the reparsed
			// date.
			age = Etc.getAge(cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
		} catch (ParseException ex) {
			return false;
		} catch (IllegalArgumentException dex) {
			Toast.makeText(activity, getString(R.string.cdr_birth_date_error),
					Toast.LENGTH_SHORT).show();
			return false;
		}

		// The level is kept as a spinner position for Etc.mifflin.
		activityLevelChoosed = activityLevelSpinner.getSelectedItemPosition();
		return true;

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

		// The argument order changes here, because setDate takes the day first.
		setDate(dayOfMonth, monthOfYear, year);
	}

}
