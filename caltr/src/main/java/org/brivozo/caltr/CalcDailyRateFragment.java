/*
 * Collects weight, height, goal weight, birth date, sex, activity level and macronutrient
 * percentages, computes daily calorie, protein, fat and carbohydrate rates with Etc.mifflin, and
 * saves the profile and rates to the default SharedPreferences. setCurrentValues fills the form
 * from preferences when the view is created. getValues parses and validates the form into fields
 * that calcDailyRate and the save methods then read, so it must succeed before either of them uses
 * those fields. calorieRate doubles as a flag: zero means there is no result to save, so a save
 * then stores only the profile. Menu items lead to calculating, saving or a help dialog.
 */
package org.brivozo.caltr;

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

import org.brivozo.caltr.util.Etc;

/**
 * birthDateClicked makes this fragment the date dialog's target fragment. The chosen date comes
 * back through onDateSet.
 */
@SuppressWarnings("deprecation")
public class CalcDailyRateFragment extends SherlockFragment implements
		Serializable, DatePickerDialog.OnDateSetListener {
	
	private static final long serialVersionUID = 3675408243707862364L;
	private Spinner sexSpinner;
	private Spinner activityLevelSpinner;
	private EditText curWeightView;
	private EditText heightView;
	private EditText dateOfBirthView;
	private EditText goalView;
	private EditText prPercView;
	private EditText faPercView;
	private EditText caPercView;
	private TextView calResView;
	private TextView prtnResView;
	private TextView fatResView;
	private TextView carbsResView;
	private SherlockFragmentActivity activity;

	/**
	 * Fields from age to activityLevelChoosed are filled only by getValues, so they hold the last
	 * form that parsed without error, not what the fields show now.
	 */
	private int age;
	private String dateOfBirth;
	private double proteinRate;
	private double fatRate;
	private double carbsRate;
	private float protein_percent;
	private float fat_percent;
	private float carbs_percent;
	private float curWeight;
	private float height;
	private float goalWeight;
	private int activityLevelChoosed;
	/**
	 * Zero means no usable result: it starts at zero and calcDailyRate resets it to zero on a
	 * negative outcome. saveBtnClicked checks it to decide whether rates are saved.
	 */
	private double calorieRate = 0;
	
	/**
	 * One formatter serves both the shown results and the stored strings. onCreateView caps it at
	 * two fraction digits, and the save methods turn grouping off while they write.
	 */
	private NumberFormat nf = NumberFormat.getInstance();

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.calc_daily_rate, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// True marks the item as handled here; unknown ids are passed to the superclass.
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.m_tools_calc:
			calcBtnClicked();
			break;
		case R.id.m_tools_save:
			saveBtnClicked();
			break;
		case R.id.m_tools_info:
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.cdr_how_text_title)
					.setMessage(R.string.cdr_how_text).setCancelable(true)
					.setNeutralButton(R.string.ok_btn,
							new DialogInterface.OnClickListener() {
								// Empty handler: the neutral button only dismisses the dialog.
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this the fragment's onCreateOptionsMenu is never called, so the calculate, save
		// and info actions would not appear.
		setHasOptionsMenu(true);
		// The cached host activity is the context for toasts, dialogs and preferences, and it is
		// what gets finished after a save.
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
		// Two fraction digits apply both to the shown results and to the strings written to
		// preferences, e.g. 72.456 becomes 72.46.
		nf.setMaximumFractionDigits(2);
		
		
		// Must run after the views are looked up above, since it writes into them.
		setCurrentValues();
		return v;

	}

	public void calcBtnClicked() {
		// Only weight, height, birth date and goal are checked for emptiness here. Empty
		// percentage fields are caught later, when getValues fails to parse them.
		if (!isFilled())
			Toast.makeText(activity,
					getResources().getString(R.string.cdr_not_filled),
					Toast.LENGTH_LONG).show();
		else
			calcDailyRate();

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// DatePicker months start at zero, the same as Calendar's, so the value is passed on
		// unchanged.
		setDate(dayOfMonth, monthOfYear, year);
	}

	private void calcDailyRate() {
		// On a false return getValues has already shown its toast (an unparsable birth date shows
		// none), and no rates are computed.
		if (getValues()) {

			// The sex comes from the values array entry at the spinner position; the entry "0" is
			// treated as woman.
			boolean isWoman = getResources().getStringArray(R.array.sexValues)[sexSpinner
					.getSelectedItemPosition()].equals("0");
			
			// The results come back in a ContentValues keyed by rate name, and each getAsDouble
			// below depends on those exact keys.
			ContentValues rates = Etc.mifflin(isWoman, curWeight, height, activityLevelChoosed, goalWeight, protein_percent, fat_percent, carbs_percent, age);
			
			calorieRate = rates.getAsDouble("calorie_rate");
			proteinRate = rates.getAsDouble("protein_rate");
			fatRate = rates.getAsDouble("fat_rate");
			carbsRate = rates.getAsDouble("carbs_rate");

			// With a negative rate only a toast is shown, and no result is kept for saving.
			if (calorieRate < 0) {
				calorieRate = 0;
				Toast.makeText(activity,
						getResources().getString(R.string.cdr_negative_rate),
						Toast.LENGTH_LONG).show();
			}

			else {
				String gram = getResources().getString(R.string.gram);
				String ccal = getResources().getString(R.string.cal);

				// Each line is a label, the amount formatted by nf and a unit, e.g. the calories
				// label, "1850.5" and the calorie unit.
				calResView.setText(getResources().getString(
						R.string.calories_med)
						+ " " + nf.format(calorieRate) + " " + ccal);
				prtnResView
						.setText(getResources().getString(R.string.protein_med)
								+ " " + nf.format(proteinRate) + " " + gram);
				fatResView.setText(getResources().getString(R.string.fat_med)
						+ " " + nf.format(fatRate) + " " + gram);
				carbsResView
						.setText(getResources().getString(R.string.carbos_med)
								+ " " + nf.format(carbsRate) + " " + gram);

				// Shows the results block and hides the instructions block that fills its place
				// before there is a result.
				getView().findViewById(R.id.cdr_resultLayout).setVisibility(
						View.VISIBLE);
				getView().findViewById(R.id.cdr_whatToDoLayout).setVisibility(
						View.GONE);
			}
		}
	}

	public boolean isFilled() {
		if (curWeightView.getText().length() == 0
				|| heightView.getText().length() == 0
				|| dateOfBirthView.getText().length() == 0
				|| goalView.getText().length() == 0)
			return false;
		else
			return true;

	}

	public void saveBtnClicked() {
		// With no result only the profile is saved; after a successful calculation both rates and
		// profile are written.
		if (calorieRate == 0) {
			if (getValues())
				new AlertDialog.Builder(activity)
						.setMessage(getString(R.string.cdr_sure_save))
						.setPositiveButton(R.string.yes_btn,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Finishing the host closes the screen once the profile
										// has been committed.
										saveProfile();
										activity.finish();
									}
								}).setNegativeButton(R.string.no_btn, null)
						.create().show();
		} else if (getValues()) {
			// The fields are parsed again, so edits made after the calculation are saved too.
			new AlertDialog.Builder(activity)
					.setMessage(getString(R.string.cdr_sure_save))
					.setPositiveButton(R.string.yes_btn,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									saveRates();
									saveProfile();
									activity.finish();
								}
							}).setNegativeButton(R.string.no_btn, null)
					.create().show();
		}

	}

	private void saveRates() {
    // With grouping off no thousands separators reach the stored numbers, e.g. 2150.46 rather than
    // 2,150.46. Grouping is switched back on afterwards so the shown results keep it.
    nf.setGroupingUsed(false);
		SharedPreferences.Editor pref = PreferenceManager
				.getDefaultSharedPreferences(activity).edit();
		// Replacing a comma decimal separator with a dot stores the same form in every locale,
		// e.g. 2150,46 becomes 2150.46.
		pref.putString("settings_calmax", nf.format(calorieRate).replace(',', '.'));
		pref.putString("settings_prtnmax", nf.format(proteinRate).replace(',', '.'));
		pref.putString("settings_fatmax", nf.format(fatRate).replace(',', '.'));
		pref.putString("settings_carbsmax", nf.format(carbsRate).replace(',', '.'));
		// commit writes synchronously, so the values are stored before the caller finishes the
		// activity.
		pref.commit();
		nf.setGroupingUsed(true);
	}

	private void saveProfile() {
    nf.setGroupingUsed(false);
		SharedPreferences.Editor pref = PreferenceManager
				.getDefaultSharedPreferences(activity).edit();
		// getValues has already put dateOfBirth into the yyyy-MM-dd form that setCurrentValues
		// parses back.
		pref.putString("birth_date", dateOfBirth);
		pref.putString("current_weight", nf.format(curWeight).replace(',', '.'));
		pref.putString("height", nf.format(height).replace(',', '.'));
		// Stores the value array entry at the chosen spinner position, and setCurrentValues later
		// passes that value to setSelection as a position.
		pref.putString("sex",
				getResources().getStringArray(R.array.sexValues)[sexSpinner
						.getSelectedItemPosition()]);
		pref.putString(
				"activity_level",
				getResources().getStringArray(R.array.activityLevelValues)[activityLevelSpinner
						.getSelectedItemPosition()]);
		pref.putString("settings_weight_goal", nf.format(goalWeight).replace(',', '.'));
		pref.putString("protein_percent", nf.format(protein_percent).replace(',', '.'));
		pref.putString("fat_percent", nf.format(fat_percent).replace(',', '.'));
		pref.putString("carbo_percent", nf.format(carbs_percent).replace(',', '.'));
		pref.commit();
		nf.setGroupingUsed(true);
	}

	public void birthDateClicked(View v) {

		// If the field is empty or can't be parsed, the exception is ignored and the picker opens
		// on today's date.
		Calendar cal = Calendar.getInstance();
		Date d;
		try {
			d = new SimpleDateFormat("dd.MM.yyyy").parse(dateOfBirthView
					.getText().toString());
			cal.setTime(d);
		} catch (ParseException e) {
		}

		FragmentTransaction ft = getFragmentManager().beginTransaction();

		SherlockDialogFragment dateDialog = new DatePickerDialogFragment();
		Bundle args = new Bundle();
		// The arguments carry the starting date under YEAR, MONTH and DAY, with MONTH zero-based
		// as Calendar keeps it.
		dateDialog.setTargetFragment(this, 0);
		args.putInt("YEAR", cal.get(Calendar.YEAR));
		args.putInt("MONTH", cal.get(Calendar.MONTH));
		args.putInt("DAY", cal.get(Calendar.DAY_OF_MONTH));
		dateDialog.setArguments(args);

		dateDialog.show(ft, "datePickerDialog");

		Log.w("SANDWICH", "Creating DatePickerDialog..");

	}

	public void setDate(int dayOfMonth, int monthOfYear, int year) {
		Calendar cal = Calendar.getInstance();
		// Calendar.set keeps the current time of day, but only the date is shown, in the
		// dd.MM.yyyy form that getValues parses.
		cal.set(year, monthOfYear, dayOfMonth);
		dateOfBirthView.setText(DateFormat.format("dd.MM.yyyy", cal));
	}

	private void setCurrentValues() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		Calendar cal = Calendar.getInstance();
		// Birth dates are stored as yyyy-MM-dd while the form shows dd.MM.yyyy, so the value is
		// converted on the way in.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		Date d;
		try {
			// An absent birth date gives an empty string, which fails to parse and leaves the
			// field empty.
			d = df.parse(prefs.getString("birth_date", ""));
			cal.setTime(d);
			dateOfBirthView.setText(DateFormat.format("dd.MM.yyyy", cal));
		} catch (ParseException e) {

		}

		goalView.setText(prefs.getString("settings_weight_goal", ""));
		curWeightView.setText(prefs.getString("current_weight", ""));
		heightView.setText(prefs.getString("height", ""));
		prPercView.setText(prefs.getString("protein_percent", ""));
		faPercView.setText(prefs.getString("fat_percent", ""));
		caPercView.setText(prefs.getString("carbo_percent", ""));
		// The stored sex and activity level strings are parsed as spinner positions, with the
		// first entry as the default.
		sexSpinner.setSelection(Integer.parseInt(prefs
				.getString("sex", "0")));
		activityLevelSpinner.setSelection(Integer.parseInt(prefs
				.getString("activity_level", "0")));

	}

	private boolean getValues() {
		try {
			// Commas are turned into dots so either decimal separator parses, e.g. "72,5" gives
			// 72.5. Any empty or unparsable field stops here with a toast.
			curWeight = Float.parseFloat(curWeightView.getText().toString()
					.replace(",", "."));
			height = Float.parseFloat(heightView.getText().toString()
					.replace(",", "."));
			goalWeight = Float.parseFloat(goalView.getText().toString()
					.replace(",", "."));
			protein_percent = Float.parseFloat(prPercView.getText().toString()
					.replace(",", "."));
			fat_percent = Float.parseFloat(faPercView.getText().toString()
					.replace(",", "."));
			carbs_percent = Float.parseFloat(caPercView.getText().toString()
					.replace(",", "."));
		} catch (NumberFormatException e) {
			Toast.makeText(activity, R.string.cdr_not_number_error,
					Toast.LENGTH_LONG).show();
			return false;
		}

		// The three percentages must add up to exactly 100 with no tolerance: 30 + 20 + 50 passes
		// while 30 + 20 + 49.9 fails.
		if (Float.compare((protein_percent + fat_percent + carbs_percent), 100f) != 0) {
			Toast.makeText(activity, R.string.cdr_percent_error,
					Toast.LENGTH_SHORT).show();
			return false;
		} else {
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
			SimpleDateFormat dfOut = new SimpleDateFormat("yyyy-MM-dd");

			try {
				// Converts the shown dd.MM.yyyy date to the yyyy-MM-dd form saved to preferences.
				// A date that can't be parsed returns false with no message.
				dateOfBirth = dfOut.format(df.parse(dateOfBirthView.getText()
						.toString()));
			} catch (ParseException e) {
				return false;
			}
			
			try {
				Calendar cal = Calendar.getInstance();
				// The date is parsed back into a Calendar to get the day, zero-based month and
				// year for Etc.getAge. An IllegalArgumentException from there is reported as a
				// birth-date error.
				cal.setTime(dfOut.parse(dateOfBirth));
				age = Etc.getAge(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
			} catch (IllegalArgumentException e) {
				Toast.makeText(activity, getString(R.string.cdr_birth_date_error),
						Toast.LENGTH_SHORT).show();
				return false;				
			} catch (ParseException e) {
				return false;
			}
			
			// The activity level kept here is the raw spinner position, not the value array entry
			// that saveProfile stores.
			activityLevelChoosed = activityLevelSpinner
					.getSelectedItemPosition();
			return true;
		}

	}
}
