/*
 * Settings screen for nutrient limits, body goals and measurements, and app actions. onCreate
 * builds the screen from R.xml.settings, looks up the preferences, and attaches number checks and
 * click handlers. onResume writes each summary as the current value plus a unit, then listens for
 * preference changes to keep the summaries current until onPause. Click handlers open other
 * screens, show info or confirm dialogs, recompute limits through Etc, or start AsyncTasks. Backup
 * and Restore run BackupRestore on the shared fileName field; TestAccountAsync checks the stored
 * login against a server.
 */
package org.brivozo.caltr_lite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.brivozo.caltr_lite.dialogs.ChooseBackupDialog;
import org.brivozo.caltr_lite.dialogs.ChooseMealDialogActivity;
import org.brivozo.caltr_lite.util.BackupRestore;
import org.brivozo.caltr_lite.util.Base64;
import org.brivozo.caltr_lite.util.Etc;
import org.brivozo.caltr_lite.util.Sync;
import org.brivozo.caltr_lite.util.WebInteraction;

public class SettingsActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Request code for ChooseBackupDialog; its FILENAME result leads to the restore confirmation
	 * in onActivityResult.
	 */
	public static final int REQUEST_CHOOSE_BACKUP = 15615215;
	public static final int RESULT_SYNC = 4532432;
	/**
	 * Result code that Restore sets before finishing, whether the restore succeeded or not.
	 */
	public static int RESTORE_RESULT = 140052;
	private CaltrApp app;
	/**
	 * Assigned in onResume; TestAccountAsync and onSharedPreferenceChanged read it, so both rely
	 * on the screen having resumed.
	 */
	private SharedPreferences prefs;
	private EditTextPreference defaultQuantityPref, calPref, prtnPref,
			fatPref, carbsPref, goalWeightPref, curWeightPref,
			goalFatPercent, curFatPercent, heightPref, prPercPref, faPercPref,
			caPercPref, goalWaistPref, goalShouldersPref, goalNeckPref,
			goalChestPref, goalArmPref, goalForearmPref, goalButtPref,
			goalHipPref, goalCalfPref, curWaistPref, curShouldersPref,
			curNeckPref, curChestPref, curArmPref, curForearmPref,
			curButtPref, curHipPref, curCalfPref;

	private ListPreference sexPref, activityLevelPref, statPref;
	private Preference makeBackupPref, restorePref, deleteOldBackupsPref,
			howToBuyPref, editMealsPref, aboutPref, howCalcPref,
			resetPref, recalcPref, calcByCaloriesPref,
			wantWithoutMealsPref;
	/**
	 * Shared by the two tasks: the backup click sets it to a new timestamped name, and the chooser
	 * result sets it to the backup to restore.
	 */
	private String fileName;
	private final Context context = this;
	/**
	 * Holds the DATE extra; it is refreshed on every onStart.
	 */
	public String chosenDate;

	/**
	 * Accepts only values that can be parsed as a number
	 */
	Preference.OnPreferenceChangeListener numberCheckListener = new Preference.OnPreferenceChangeListener() {
		// Returning false keeps the old stored value; isNumber has already shown the error toast.
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return isNumber(newValue);
		}
	};

	/**
	 * Accepts an empty value or a value that can be parsed as a number
	 */
	Preference.OnPreferenceChangeListener numberOrEmptyCheckListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// For example, "" and "250" are accepted, while "abc" is rejected with a toast.
			return String.valueOf(newValue).isEmpty() || isNumber(newValue);
		}
	};

	/**
	 * Logs the new value and rejects the change
	 */
	Preference.OnPreferenceChangeListener bornInFutureCheckListener = new Preference.OnPreferenceChangeListener() {
		// Returning false means the preference keeps its previous value; the picked value only
		// reaches the log.
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Log.d("SANDWICH", "New value = " + newValue);
			return false;
		}
	};

	/**
	 * Returning false leaves the click to the preference's default handling after the screen
	 * starts.
	 */
	Preference.OnPreferenceClickListener clickHowToBuyListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent howToBuyIntent = new Intent(SettingsActivity.this,
					SimpleScreenActivity.class);
			howToBuyIntent.putExtra("TYPE", "HOW_TO_BUY");
			startActivity(howToBuyIntent);
			return false;
		}
	};

	/**
	 * The name uses a two-digit year, month and day, then hours, minutes and seconds, joined by
	 * dashes and an underscore after "backup_".
	 */
	Preference.OnPreferenceClickListener clickBackupListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			SimpleDateFormat df = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
			fileName = "backup_" + df.format(new Date());
			new Backup().execute();
			return true;
		}
	};

	/**
	 * The chosen backup comes back in onActivityResult under REQUEST_CHOOSE_BACKUP.
	 */
	Preference.OnPreferenceClickListener clickRestoreListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(getBaseContext(),
					ChooseBackupDialog.class);
			startActivityForResult(intent, REQUEST_CHOOSE_BACKUP);
			return true;
		}
	};

	/**
	 * ChooseMealDialogActivity is opened with the action "edit_action".
	 */
	Preference.OnPreferenceClickListener clickEditMealsListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent editMealsIntent = new Intent(SettingsActivity.this,
					ChooseMealDialogActivity.class);
			editMealsIntent.setAction("edit_action");
			startActivity(editMealsIntent);
			return false;
		}
	};

	/**
	 * Opens SimpleScreenActivity without a TYPE extra, unlike the how-to-buy click.
	 */
	Preference.OnPreferenceClickListener clickAboutListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(SettingsActivity.this,
					SimpleScreenActivity.class);
			startActivity(intent);
			return false;
		}
	};

	/**
	 * An information dialog only; the empty OK handler just lets the dialog close.
	 */
	Preference.OnPreferenceClickListener clickHowToCalcListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					SettingsActivity.this);
			builder.setTitle(R.string.cdr_how_text_title)
					.setMessage(R.string.cdr_how_text).setCancelable(true)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
			return false;
		}
	};

	// Ticking a catalogue checkbox downloads that catalogue
	private final Preference.OnPreferenceChangeListener databaseCheckListener = new Preference.OnPreferenceChangeListener() {
		// Unticking is accepted without any network call; returning true stores the new checkbox
		// state either way.
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			if ((Boolean) newValue)
				new WebInteraction(SettingsActivity.this).getDb(pref.getKey().equals("primary_database") ? "primDB" : "userDB", (CheckBoxPreference) pref);
			return true;
		}
	};

	/**
	 * Another information-only dialog, built the same way as the formula dialog.
	 */
	Preference.OnPreferenceClickListener clickWantWithoutMealsListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					SettingsActivity.this);
			builder.setTitle(R.string.cdr_without_meals_title)
					.setMessage(R.string.cdr_without_meals_text)
					.setCancelable(true)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
			return false;
		}
	};

	/**
	 * Nothing is removed until the positive button is pressed.
	 */
	Preference.OnPreferenceClickListener clickEraseMyData = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					SettingsActivity.this);
			AlertDialog resetConfirmDialog = builder
					.setMessage(R.string.settings_reset_confirm)
					.setPositiveButton(R.string.ok_btn,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Hands these three table names to Etc.removeUserData along
									// with the app.
									String[] tables = new String[] {
											"INGRIDIENTS",
											"TEMPLATE",
											"TEMPLATE_ITEM" };
									Etc.removeUserData(app, tables);
								}
							})
					.setNegativeButton(R.string.no_btn, null).create();
			resetConfirmDialog.show();
			return true;
		}
	};

	/**
	 * If Etc.calcRate succeeds, the four limits are read back from preferences, defaulting to "0",
	 * and pushed into their EditTextPreferences so the editors and summaries show them.
	 */
	Preference.OnPreferenceClickListener clickRecalc = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {

			Log.i("SANDWICH", "recalc clicked");
			boolean res = false;

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(SettingsActivity.this);

			if (Etc.calcRate(prefs)) {
				res = true;

				calPref.setText(prefs.getString("settings_calmax", "0"));
				setCurrentSummary(calPref, R.string.cal);

				prtnPref.setText(prefs.getString("settings_prtnmax", "0"));
				setCurrentSummary(prtnPref, R.string.gram);

				fatPref.setText(prefs.getString("settings_fatmax", "0"));
				setCurrentSummary(fatPref, R.string.gram);

				carbsPref.setText(prefs.getString("settings_carbsmax",
						"0"));
				setCurrentSummary(carbsPref, R.string.gram);

			} else {
				// On failure the limits and summaries stay as they were, and the click reports
				// false.
				Toast.makeText(SettingsActivity.this,
						R.string.settings_calc_fail, Toast.LENGTH_SHORT).show();
			}
			return res;
		}
	};

	Preference.OnPreferenceClickListener clickCalcByCalories = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(SettingsActivity.this);
			// Defaults are 0 calories and -1 for each missing percentage; commas become dots so
			// stored text such as "1,5" parses.
			double cal = Float.parseFloat(prefs.getString(
					"settings_calmax", "0").replace(",", "."));
			double prPerc = Float.parseFloat(prefs.getString(
					"protein_percent", "-1").replace(",", "."));
			double faPerc = Float.parseFloat(prefs.getString(
					"fat_percent", "-1").replace(",", "."));
			double coPerc = Float.parseFloat(prefs.getString(
					"carbo_percent", "-1").replace(",", "."));

			// Etc.calcByCalories returns gram limits under PROTEIN_RATE, FAT_RATE and CARBS_RATE.
			Map<String, Double> rates = Etc
					.calcByCalories(cal, prPerc, faPerc, coPerc);

			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("settings_prtnmax",
					Etc.nf.format(rates.get("PROTEIN_RATE")).replace(',', '.'));
			ed.putString("settings_fatmax",
					Etc.nf.format(rates.get("FAT_RATE")).replace(',', '.'));
			ed.putString("settings_carbsmax",
					Etc.nf.format(rates.get("CARBS_RATE")).replace(',', '.'));
			// commit writes synchronously, so the getString calls below already see the new
			// values.
			ed.commit();

			// setText updates the text each EditTextPreference holds, which committing through the
			// editor does not change.
			carbsPref.setText(prefs.getString("settings_carbsmax", "0"));
			setCurrentSummary(carbsPref, R.string.gram);

			fatPref.setText(prefs.getString("settings_fatmax", "0"));
			setCurrentSummary(fatPref, R.string.gram);

			prtnPref.setText(prefs.getString("settings_prtnmax", "0"));
			setCurrentSummary(prtnPref, R.string.gram);

			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (CaltrApp) getApplicationContext();

		// The preferences must be inflated before any findPreference call. Every key looked up
		// below must exist in R.xml.settings, because listeners are attached without null checks.
		addPreferencesFromResource(R.xml.settings);

		defaultQuantityPref = (EditTextPreference) findPreference("default_quantity");
		wantWithoutMealsPref = findPreference("want_without_meals");
		howToBuyPref = findPreference("how_to_buy");
		calPref = (EditTextPreference) findPreference("settings_calmax");
		prtnPref = (EditTextPreference) findPreference("settings_prtnmax");
		fatPref = (EditTextPreference) findPreference("settings_fatmax");
		carbsPref = (EditTextPreference) findPreference("settings_carbsmax");
		goalWeightPref = (EditTextPreference) findPreference("settings_weight_goal");
		goalFatPercent = (EditTextPreference) findPreference("settings_fat_percent_goal");
		goalWaistPref = (EditTextPreference) findPreference("settings_waist_goal");
		goalShouldersPref = (EditTextPreference) findPreference("settings_shoulders_goal");
		goalNeckPref = (EditTextPreference) findPreference("settings_neck_goal");
		goalChestPref = (EditTextPreference) findPreference("settings_chest_goal");
		goalArmPref = (EditTextPreference) findPreference("settings_arm_goal");
		goalForearmPref = (EditTextPreference) findPreference("settings_forearm_goal");
		goalButtPref = (EditTextPreference) findPreference("settings_butt_goal");
		goalHipPref = (EditTextPreference) findPreference("settings_hip_goal");
		goalCalfPref = (EditTextPreference) findPreference("settings_calf_goal");
		curWeightPref = (EditTextPreference) findPreference("current_weight");
		curFatPercent = (EditTextPreference) findPreference("current_fat_percent");
		curWaistPref = (EditTextPreference) findPreference("current_waist");
		curShouldersPref = (EditTextPreference) findPreference("current_shoulders");
		curNeckPref = (EditTextPreference) findPreference("current_neck");
		curChestPref = (EditTextPreference) findPreference("current_chest");
		curArmPref = (EditTextPreference) findPreference("current_arm");
		curForearmPref = (EditTextPreference) findPreference("current_forearm");
		curButtPref = (EditTextPreference) findPreference("current_butt");
		curHipPref = (EditTextPreference) findPreference("current_hip");
		curCalfPref = (EditTextPreference) findPreference("current_calf");
		heightPref = (EditTextPreference) findPreference("height");
		prPercPref = (EditTextPreference) findPreference("protein_percent");
		faPercPref = (EditTextPreference) findPreference("fat_percent");
		caPercPref = (EditTextPreference) findPreference("carbo_percent");

		sexPref = (ListPreference) findPreference("sex");
		activityLevelPref = (ListPreference) findPreference("activity_level");
		statPref = (ListPreference) findPreference("stat_type");

		makeBackupPref = findPreference("settings_make_backup");
		restorePref = findPreference("settings_restore");
		deleteOldBackupsPref = findPreference("delete_old_backups");
		howCalcPref = findPreference("show_formula");
		editMealsPref = findPreference("change_meals");
		aboutPref = findPreference("about");
		resetPref = findPreference("reset_all");
		recalcPref = findPreference("calc");
		calcByCaloriesPref = findPreference("calc_by_calories");

		// Only these preferences get number checks; height, current weight and the body
		// measurements are stored without one.
		defaultQuantityPref
				.setOnPreferenceChangeListener(numberOrEmptyCheckListener);
		calPref.setOnPreferenceChangeListener(numberCheckListener);
		prtnPref.setOnPreferenceChangeListener(numberCheckListener);
		fatPref.setOnPreferenceChangeListener(numberCheckListener);
		carbsPref.setOnPreferenceChangeListener(numberCheckListener);
		goalWeightPref.setOnPreferenceChangeListener(numberCheckListener);
		prPercPref.setOnPreferenceChangeListener(numberCheckListener);
		faPercPref.setOnPreferenceChangeListener(numberCheckListener);
		caPercPref.setOnPreferenceChangeListener(numberCheckListener);
		Preference bornPref = findPreference("birth_date");
		bornPref.setOnPreferenceChangeListener(bornInFutureCheckListener);

		makeBackupPref.setOnPreferenceClickListener(clickBackupListener);
		restorePref.setOnPreferenceClickListener(clickRestoreListener);
		howToBuyPref.setOnPreferenceClickListener(clickHowToBuyListener);
		// This listener field is declared below onCreate, but field initializers run during
		// construction, so it is already set here.
		deleteOldBackupsPref
				.setOnPreferenceClickListener(clickDeleteOldBackupsPrefListener);
		editMealsPref.setOnPreferenceClickListener(clickEditMealsListener);
		aboutPref.setOnPreferenceClickListener(clickAboutListener);
		howCalcPref.setOnPreferenceClickListener(clickHowToCalcListener);
		resetPref.setOnPreferenceClickListener(clickEraseMyData);
		recalcPref.setOnPreferenceClickListener(clickRecalc);
		calcByCaloriesPref.setOnPreferenceClickListener(clickCalcByCalories);
		wantWithoutMealsPref
				.setOnPreferenceClickListener(clickWantWithoutMealsListener);
		// The "test" preference starts the account check.
		findPreference("test").setOnPreferenceClickListener(clickTestAccountListener);
		findPreference("primary_database").setOnPreferenceChangeListener(databaseCheckListener);
		findPreference("users_database").setOnPreferenceChangeListener(databaseCheckListener);
	}

	private final Preference.OnPreferenceClickListener clickDeleteOldBackupsPrefListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SettingsActivity.this);
			AlertDialog deleteOldBackupsConfirmDialog = builder
					.setMessage(R.string.settings_delete_old_backups_confirm)
					.setPositiveButton(R.string.yes_btn,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Etc.deleteOldBackups();
									Toast.makeText(SettingsActivity.this,
											R.string.old_backups_deleted_msg,
											Toast.LENGTH_SHORT).show();
								}
							})
					.setNegativeButton(R.string.no_btn, null).create();
			deleteOldBackupsConfirmDialog.show();
			return false;

		}
	};

	/**
	 * Starts a TestAccountAsync for each click; a second click while one is running starts
	 * another.
	 */
	private final Preference.OnPreferenceClickListener clickTestAccountListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			new TestAccountAsync(SettingsActivity.this).execute();
			return false;
		}

		// Turns the server reply into a code: 0 for success, 401, 402 or 403 for the named account
		// problems, 2 for a transport or server problem, and 5 for a protocol error. onPostExecute
		// shows a toast for each code except 5.
		class TestAccountAsync extends AsyncTask<Void, Void, Integer> {

			private ProgressDialog progress;
			private Context ctx;

			public TestAccountAsync(Context ctx) {
				this.ctx = ctx;
			}

			@Override
			protected void onPreExecute() {
				// The indeterminate progress dialog stays up until onPostExecute dismisses it.
				progress = ProgressDialog.show(ctx,
						SettingsActivity.this.app.getString(R.string.app_name),
						getString(R.string.testing_account_msg), true);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				// Connect and read timeouts are each 100000 ms, which is 100 s.
				HttpParams conParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(conParams, 100000);
				HttpConnectionParams.setSoTimeout(conParams, 100000);
				HttpProtocolParams.setUseExpectContinue(conParams, true);

				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(Sync.url(ctx,
						"https://192.168.1.17:3000/test_account/"));
				request.setParams(conParams);

				// Read on the background thread from the prefs field set in onResume; a missing
				// login or password becomes "".
				String userName = prefs.getString("login", "");
				String pwd = prefs.getString("password", "");

				// HTTP Basic credentials: login and password joined by ":" and Base64-encoded,
				// sent in the header below.
				String auth = Base64.encodeBytes((userName + ":" + pwd)
						.getBytes());
				request.addHeader("AUTHORIZATION", "Basic " + auth);

				HttpResponse response = null;
				try {
					response = client.execute(request);
				} catch (ClientProtocolException e) {
					Log.e("SANDWICH", "TestAccount. ClientProtocolException "
							+ e.getMessage());
					return 5;
				} catch (IOException e) {
					Log.e("SANDWICH", "TestAccount. IOException "
							+ e.getMessage());
					return 2;
				}

				// Only a 200 reply with a known RESULT header counts. Any other status, a missing
				// header, or an unknown value falls through to 2.
				int responseCode = response.getStatusLine().getStatusCode();
				if (responseCode == HttpStatus.SC_OK) {
					org.apache.http.Header resultHeader = response.getFirstHeader("RESULT");
					if (resultHeader != null) {
						String result = resultHeader.getValue();
						Log.v("SANDWICH", "Result is " + result);
						if (result.equals("SUBSCRIPTION_HAS_EXPIRED"))
							return 402;
						else if (result.equals("LOGIN_FAILED"))
							return 401;
						else if (result.equals("USER_NOT_ACTIVE"))
							return 403;
						else if (result.equals("OK"))
							return 0;
					}
				}

				return 2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Code 5, like any other unlisted value, shows no toast; the dialog is still
				// dismissed.
				switch (result) {
				case 2:
					Toast.makeText(ctx, R.string.server_error,
							Toast.LENGTH_SHORT).show();
					break;
				case 401:
					Toast.makeText(ctx, R.string.login_failed_error,
							Toast.LENGTH_SHORT).show();
					break;
				case 402:
					Toast.makeText(ctx, R.string.subscription_error,
							Toast.LENGTH_SHORT).show();
					break;
				case 403:
					Toast.makeText(ctx, R.string.user_not_active_error,
							Toast.LENGTH_SHORT).show();
					break;
				case 0:
					Toast.makeText(ctx, R.string.testing_account_success,
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}

				progress.dismiss();
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		boolean isOnlyPortrait = PreferenceManager.getDefaultSharedPreferences(
				this).getBoolean("is_only_portrait", false);
		if (isOnlyPortrait)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		chosenDate = this.getIntent().getStringExtra("DATE");

		// Opens the requested sub-screen by simulating a click on it
		String screenKey = this.getIntent().getStringExtra("SCREEN_KEY");
		if (screenKey != null) {
			PreferenceScreen screen = getPreferenceScreen();
			// The preference's order is passed as the list position to onItemClick, which opens
			// that entry as a tap on its row would.
			int pos = findPreference(screenKey).getOrder();
			screen.onItemClick(null, null, pos, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fetched here rather than in onCreate, so the background task and the change listener
		// read this instance.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		setCurrentSummary(defaultQuantityPref, getString(R.string.gram));
		setCurrentSummary(calPref, getString(R.string.cal));
		setCurrentSummary(prtnPref, getString(R.string.gram));
		setCurrentSummary(fatPref, getString(R.string.gram));
		setCurrentSummary(carbsPref, getString(R.string.gram));
		setCurrentSummary(goalWeightPref, getString(R.string.kg));
		setCurrentSummary(goalFatPercent, "%");
		setCurrentSummary(goalWaistPref, getString(R.string.cm));
		setCurrentSummary(goalNeckPref, getString(R.string.cm));
		setCurrentSummary(goalShouldersPref, getString(R.string.cm));
		setCurrentSummary(goalChestPref, getString(R.string.cm));
		setCurrentSummary(goalArmPref, getString(R.string.cm));
		setCurrentSummary(goalForearmPref, getString(R.string.cm));
		setCurrentSummary(goalButtPref, getString(R.string.cm));
		setCurrentSummary(goalHipPref, getString(R.string.cm));
		setCurrentSummary(goalCalfPref, getString(R.string.cm));
		setCurrentSummary(curWeightPref, getString(R.string.kg));
		setCurrentSummary(curFatPercent, "%");
		setCurrentSummary(curWaistPref, getString(R.string.cm));
		setCurrentSummary(curNeckPref, getString(R.string.cm));
		setCurrentSummary(curShouldersPref, getString(R.string.cm));
		setCurrentSummary(curChestPref, getString(R.string.cm));
		setCurrentSummary(curArmPref, getString(R.string.cm));
		setCurrentSummary(curForearmPref, getString(R.string.cm));
		setCurrentSummary(curButtPref, getString(R.string.cm));
		setCurrentSummary(curHipPref, getString(R.string.cm));
		setCurrentSummary(curCalfPref, getString(R.string.cm));
		setCurrentSummary(heightPref, getString(R.string.cm));

		setCurrentSummary(prPercPref, "%");
		setCurrentSummary(faPercPref, "%");
		setCurrentSummary(caPercPref, "%");

		// The stored value is an index into sexLabels: "1" shows the second label, and an empty
		// value leaves the summary as it is.
		String sex = prefs.getString("sex", "");
		if (sex.length() > 0)
			sexPref.setSummary(context.getResources().getStringArray(
					R.array.sexLabels)[Integer.parseInt(sex)]);
		String activityLevel = prefs.getString("activity_level", "");
		if (activityLevel.length() > 0)
			activityLevelPref.setSummary(context.getResources()
					.getStringArray(R.array.activityLevelLabels)[Integer
					.parseInt(activityLevel)]);
		String statType = prefs.getString("stat_type", "");
		if (statType.length() > 0)
			statPref.setSummary(context.getResources().getStringArray(
					R.array.statLabels)[Integer.parseInt(statType)]);

		// Registered only while the screen is in the foreground; onPause removes it, so changes
		// made elsewhere in the meantime are picked up by the summaries written above.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key == null) return; // clear() (reset) names no key
		// This check stands apart from the chain below; for settings_calmax the chain then matches
		// nothing.
		if (key.equals("settings_calmax"))
			setCurrentSummary(calPref, getString(R.string.cal));
		if (key.equals("default_quantity"))
			setCurrentSummary(defaultQuantityPref, R.string.gram);
		else if (key.equals("settings_prtnmax"))
			setCurrentSummary(prtnPref, getString(R.string.gram));
		else if (key.equals("settings_fatmax"))
			setCurrentSummary(fatPref, getString(R.string.gram));
		else if (key.equals("settings_carbsmax"))
			setCurrentSummary(carbsPref, getString(R.string.gram));
		else if (key.equals("settings_weight_goal"))
			setCurrentSummary(goalWeightPref, getString(R.string.kg));
		else if (key.equals("current_weight"))
			setCurrentSummary(curWeightPref, getString(R.string.kg));
		else if (key.equals("settings_fat_percent_goal"))
			setCurrentSummary(goalFatPercent, getString(R.string.percent));
		else if (key.equals("settings_waist_goal"))
			setCurrentSummary(goalWaistPref, getString(R.string.cm));
		else if (key.equals("settings_neck_goal"))
			setCurrentSummary(goalNeckPref, getString(R.string.cm));
		else if (key.equals("settings_shoulders_goal"))
			setCurrentSummary(goalShouldersPref, getString(R.string.cm));
		else if (key.equals("settings_chest_goal"))
			setCurrentSummary(goalChestPref, getString(R.string.cm));
		else if (key.equals("settings_arm_goal"))
			setCurrentSummary(goalArmPref, getString(R.string.cm));
		else if (key.equals("settings_forearm_goal"))
			setCurrentSummary(goalForearmPref, getString(R.string.cm));
		else if (key.equals("settings_butt_goal"))
			setCurrentSummary(goalButtPref, getString(R.string.cm));
		else if (key.equals("settings_hip_goal"))
			setCurrentSummary(goalHipPref, getString(R.string.cm));
		else if (key.equals("settings_calf_goal"))
			setCurrentSummary(goalCalfPref, getString(R.string.cm));
		else if (key.equals("current_fat_percent"))
			setCurrentSummary(curFatPercent, "%");
		else if (key.equals("current_waist"))
			setCurrentSummary(curWaistPref, getString(R.string.cm));
		else if (key.equals("current_neck"))
			setCurrentSummary(curNeckPref, getString(R.string.cm));
		else if (key.equals("current_shoulders"))
			setCurrentSummary(curShouldersPref, getString(R.string.cm));
		else if (key.equals("current_chest"))
			setCurrentSummary(curChestPref, getString(R.string.cm));
		else if (key.equals("current_arm"))
			setCurrentSummary(curArmPref, getString(R.string.cm));
		else if (key.equals("current_forearm"))
			setCurrentSummary(curForearmPref, getString(R.string.cm));
		else if (key.equals("current_butt"))
			setCurrentSummary(curButtPref, getString(R.string.cm));
		else if (key.equals("current_hip"))
			setCurrentSummary(curHipPref, getString(R.string.cm));
		else if (key.equals("current_calf"))
			setCurrentSummary(curCalfPref, getString(R.string.cm));
		else if (key.equals("height"))
			setCurrentSummary(heightPref, getString(R.string.cm));
		else if (key.equals("protein_percent"))
			setCurrentSummary(prPercPref, "%");
		else if (key.equals("fat_percent"))
			setCurrentSummary(faPercPref, "%");
		else if (key.equals("carbo_percent"))
			setCurrentSummary(caPercPref, "%");
		else if (key.equals("sex")) {
			// The length check means the "0" default in the parse is never used.
			String sex = prefs.getString("sex", "");
			if (sex.length() > 0)
				sexPref.setSummary(context.getResources().getStringArray(
						R.array.sexLabels)[Integer.parseInt(prefs.getString(
						"sex", "0"))]);
		} else if (key.equals("activity_level")) {
			String activityLevel = prefs.getString("activity_level", "");
			if (activityLevel.length() > 0)
				activityLevelPref.setSummary(context.getResources()
						.getStringArray(R.array.activityLevelLabels)[Integer
						.parseInt(activityLevel)]);
		} else if (key.equals("stat_type")) {
			String statType = prefs.getString("stat_type", "");
			if (statType.length() > 0)
				statPref.setSummary(context.getResources().getStringArray(
						R.array.statLabels)[Integer.parseInt(statType)]);
		} else if (key.equals("theme")) {
			// The stored theme value is looked up in themesValues, and its position picks the
			// label from themesLabels; with nothing stored, "holo" is looked up.
			String theme = prefs.getString("theme", "holo");
			int themeIndex = Arrays.asList(
					context.getResources().getStringArray(R.array.themesValues))
					.indexOf(theme);
			findPreference("theme").setSummary(
					context.getResources()
							.getStringArray(R.array.themesLabels)[themeIndex]);

			// Pressing OK relaunches the app's launcher activity with FLAG_ACTIVITY_CLEAR_TOP so
			// the new theme applies.
			new AlertDialog.Builder(context)
					.setMessage(getString(R.string.restart_needed))
					.setPositiveButton(R.string.ok_btn,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent i = getBaseContext()
											.getPackageManager()
											.getLaunchIntentForPackage(
													getBaseContext()
															.getPackageName());
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
								}
							}).create().show();
		}
	}

	/**
	 * Parses toString() with Float.parseFloat and no comma replacement, so "1.5" and "2000" pass
	 * while "1,5" fails and shows the error toast.
	 */
	private boolean isNumber(Object newValue) {
		boolean res = true;
		try {
			Float.parseFloat(newValue.toString());
		} catch (NumberFormatException nfe) {
			Toast.makeText(
					SettingsActivity.this,
					getResources().getString(R.string.settings_not_number_error),
					Toast.LENGTH_LONG).show();
			res = false;
		}
		return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the chooser proceeds; the data must then carry FILENAME.
		if (requestCode == REQUEST_CHOOSE_BACKUP && resultCode == RESULT_OK) {
			fileName = data.getStringExtra("FILENAME");
			new AlertDialog.Builder(context)
					.setMessage(getString(R.string.restore_sure))
					.setPositiveButton(R.string.yes_btn,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The restore runs only after the user confirms, using the
									// file name just stored.
									new Restore().execute();
								}
							}).setNegativeButton(R.string.no_btn, null).create()
					.show();
		}
	}

	/**
	 * A null text leaves the summary untouched, and an empty text gets the fixed not-set suffix.
	 * Any other text is parsed as a float after comma replacement and shown followed by the unit.
	 * For example, "1,5" with unit kg shows as "1.5 kg", and "2000" shows as "2000.0". Text that does
 * not parse is shown as it is.
	 */
	private void setCurrentSummary(EditTextPreference pref, String unit) {
		String value = pref.getText();
		if (value != null) {
			if (value.length() == 0)
				pref.setSummary(context.getResources().getString(
						R.string.settings_current)
						+ " не задано");
			else if (value.length() > 0)
				try {
					pref.setSummary(context.getResources().getString(
							R.string.settings_current)
							+ " "
							+ Float.parseFloat(value.replace(",", "."))
							+ " " + unit);
				} catch (NumberFormatException e) {
					// Height, weight and the measurements are stored unchecked, so their text is
					// shown as stored when it is no number.
					pref.setSummary(context.getResources().getString(
							R.string.settings_current) + " " + value + " " + unit);
				}
		}

	}

	/**
	 * Resolves a string resource to the unit text; onSharedPreferenceChanged uses it for the
	 * quantity and gram summaries.
	 */
	private void setCurrentSummary(EditTextPreference pref, int unit) {
		setCurrentSummary(pref, getString(unit));
	}

	/**
	 * Restores the database from the backup named in fileName on a background thread, then closes
	 * the screen.
	 */
	class Restore extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog progress;
		boolean resultBool;

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(SettingsActivity.this,
					getString(R.string.app_name),
					getString(R.string.loading_message), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Reads fileName when the task runs; onActivityResult sets it just before.
			return new BackupRestore(app, fileName, app.getDb()).restore();
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (!result)
				Toast.makeText(context, R.string.restore_fail, Toast.LENGTH_LONG).show();
			else {
				Toast.makeText(context, R.string.restore_success, Toast.LENGTH_SHORT)
						.show();
				// Only a successful restore refills default values through
				// Etc.fillWithDefaultValues.
				Etc.fillWithDefaultValues(app);
			}

			progress.dismiss();

			// The caller receives RESTORE_RESULT on both success and failure.
			setResult(SettingsActivity.RESTORE_RESULT);
			SettingsActivity.this.finish();
		}
	}

	/**
	 * Writes a backup under the timestamped fileName on a background thread, then closes the
	 * settings screen.
	 */
	class Backup extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(SettingsActivity.this,
					getString(R.string.app_name),
					getString(R.string.loading_message), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return new BackupRestore(app, fileName, app.getDb()).backup();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			if (result)
				Toast.makeText(context, R.string.backup_success, Toast.LENGTH_LONG)
						.show();
			else
				Toast.makeText(context, R.string.backup_fail, Toast.LENGTH_LONG).show();

			// The screen finishes after both success and failure, once the toast has been shown.
			SettingsActivity.this.finish();
		}
	}
}
