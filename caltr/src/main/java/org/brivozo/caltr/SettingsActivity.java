/*
 * Shows the app's preference screen and keeps each value's summary line in step with what is
 * stored, and starts backup, restore, data reset, rate recalculation, catalogue download and an
 * account check. onCreate inflates the preference hierarchy, caches the preferences by key and
 * attaches validators and click handlers. onResume fills every summary and registers this class
 * for change callbacks, which onPause removes again. Backup and Restore run as AsyncTasks that
 * share the fileName field, set either by the backup click or by the backup chooser's result, and
 * both close the screen when done. The account check sends a GET with HTTP Basic credentials read
 * from the prefs field, so it relies on onResume having run first.
 */
package org.brivozo.caltr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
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
import org.brivozo.caltr.dialogs.ChooseBackupDialog;
import org.brivozo.caltr.dialogs.ChooseMealDialogActivity;
import org.brivozo.caltr.util.BackupRestore;
import org.brivozo.caltr.util.Base64;
import org.brivozo.caltr.util.Etc;
import org.brivozo.caltr.util.Sync;
import org.brivozo.caltr.util.WebInteraction;

/**
 * Implements the shared-preference change listener itself, so onSharedPreferenceChanged runs for
 * every stored key while it is registered between onResume and onPause.
 */
public class SettingsActivity extends SherlockPreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Request code for the backup chooser. onActivityResult acts only on this code.
	 */
	public static final int REQUEST_CHOOSE_BACKUP = 15615215;
	/**
	 * Result code handed back by Restore after every restore attempt, successful or not, just
	 * before the screen closes.
	 */
	public static int RESTORE_RESULT = 140052;
    public static final int RESULT_SYNC = 4532432;
	/**
	 * The same object as this, kept so inner listeners and tasks can reach resources and show
	 * dialogs without qualifying SettingsActivity.this.
	 */
	private final Context context = this;

	/**
	 * Backup file name shared between the click and result handlers and the Backup and Restore
	 * tasks, which read it on their worker thread. It must be set before execute() is called.
	 */
	private String fileName;

	/**
	 * Each preference below is cached in onCreate by its key. setCurrentSummary reads its text to
	 * build the summary with a unit.
	 */
	private EditTextPreference defaultQuantityPref;
	private EditTextPreference calPref;
	private EditTextPreference prtnPref;
	private EditTextPreference fatPref;
	private EditTextPreference carbsPref;
	private EditTextPreference goalWeightPref;
	private EditTextPreference goalFatPercent;
	private EditTextPreference goalWaistPref;
	private EditTextPreference goalNeckPref;
	private EditTextPreference goalShouldersPref;
	private EditTextPreference goalChestPref;
	private EditTextPreference goalArmPref;
	private EditTextPreference goalForearmPref;
	private EditTextPreference goalButtPref;
	private EditTextPreference goalHipPref;
	private EditTextPreference goalCalfPref;
	private EditTextPreference curWeightPref;
	private EditTextPreference curFatPercent;
	private EditTextPreference curWaistPref;
	private EditTextPreference curNeckPref;
	private EditTextPreference curShouldersPref;
	private EditTextPreference curChestPref;
	private EditTextPreference curArmPref;
	private EditTextPreference curForearmPref;
	private EditTextPreference curButtPref;
	private EditTextPreference curHipPref;
	private EditTextPreference curCalfPref;
	private EditTextPreference heightPref;
	private EditTextPreference prPercPref;
	private EditTextPreference faPercPref;
	private EditTextPreference caPercPref;
	private ListPreference sexPref;
	private ListPreference activityLevelPref;
	private ListPreference statPref;
	private Preference wantWithoutMealsPref;

	private Preference makeBackupPref;
	private Preference restorePref;
    private Preference deleteOldBackupsPref;
	private Preference howCalcPref;
	private Preference editMealsPref;
	private Preference aboutPref;
	private Preference resetPref;
	private Preference recalcPref;
	private Preference calcByCaloriesPref;

	/**
	 * Taken from the DATE extra in onStart each time the screen starts.
	 */
	public String chosenDate;
	private CaltrApp app;

	/**
	 * Default shared preferences, assigned in onResume. onPause and the account check read this
	 * field, so it is null before the first onResume.
	 */
	private SharedPreferences prefs;


	/**
	 * Returning false keeps the old value when the new one does not parse as a float, and isNumber
	 * shows the error toast. A comma decimal such as 1,5 fails here, because Float.parseFloat
	 * accepts only a dot.
	 */
	Preference.OnPreferenceChangeListener numberCheckListener = new Preference.OnPreferenceChangeListener(){
		public boolean onPreferenceChange(Preference pref, Object value){
			return isNumber(value);
		}
	};

	/**
	 * Same as numberCheckListener, but an empty string is also accepted, so the preference can be
	 * cleared.
	 */
	Preference.OnPreferenceChangeListener numberOrEmptyCheckListener = new Preference.OnPreferenceChangeListener(){
		public boolean onPreferenceChange(Preference pref, Object value){
			return ((String.valueOf(value).isEmpty()) || isNumber(value));
		}
	};

	Preference.OnPreferenceChangeListener bornInFutureCheckListener = new Preference.OnPreferenceChangeListener(){
		public boolean onPreferenceChange(Preference pref, Object value){
			Log.d("SANDWICH", "New value = " + value);
			return false;
		}
	};

	/**
	 * The name is backup_ followed by a yy-MM-dd_HH-mm-ss timestamp, so two backups share a name
	 * only when both are made within the same second.
	 */
	Preference.OnPreferenceClickListener clickBackupListener = new Preference.OnPreferenceClickListener(){
		public boolean onPreferenceClick(Preference pref){
			SimpleDateFormat df = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
			fileName = "backup_" + df.format(new Date());

			// Runs after fileName is set, because Backup reads the field in doInBackground.
			new Backup().execute();
			return true;
		}
	};

	/**
	 * Only opens the backup chooser. The restore itself starts from onActivityResult, and only
	 * after a further confirmation.
	 */
	Preference.OnPreferenceClickListener clickRestoreListener = new Preference.OnPreferenceClickListener(){
		public boolean onPreferenceClick(Preference pref){
			Intent chooseFileDialog = new Intent(getBaseContext(), ChooseBackupDialog.class);
			startActivityForResult(chooseFileDialog, REQUEST_CHOOSE_BACKUP);
			return true;
		}
	};

	Preference.OnPreferenceClickListener clickEditMealsListener = new Preference.OnPreferenceClickListener(){
		public boolean onPreferenceClick(Preference pref){
			// The intent carries the action edit_action for the meal dialog to read.
			Intent editMealsIntent = new Intent(SettingsActivity.this, ChooseMealDialogActivity.class);
			editMealsIntent.setAction("edit_action");
			startActivity(editMealsIntent);
			return false;
		}
	};

	Preference.OnPreferenceClickListener clickAboutListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference pref) {
			startActivity(new Intent(SettingsActivity.this, SimpleScreenActivity.class));
			return false;
		}
	};

	Preference.OnPreferenceClickListener clickHowToCalcListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference pref) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			// Only shows a fixed explanation. The OK handler is empty because an AlertDialog
			// button closes the dialog by itself.
			builder.setTitle(R.string.cdr_how_text_title)
			.setMessage(R.string.cdr_how_text).setCancelable(true)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return false;
		}
	};

	// Ticking a catalogue checkbox downloads that catalogue
	private final Preference.OnPreferenceChangeListener databaseCheckListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			// Only ticking starts a download, and unticking is simply stored. The key
			// primary_database selects primDB and any other key selects userDB. Returning true
			// lets the checkbox value be saved.
			if ((Boolean) newValue)
				new WebInteraction(SettingsActivity.this).getDb(pref.getKey().equals("primary_database") ? "primDB" : "userDB", (CheckBoxPreference) pref);
			return true;
		}
	};

	Preference.OnPreferenceClickListener clickWantWithoutMealsListener = new Preference.OnPreferenceClickListener(){
		public boolean onPreferenceClick(Preference pref){
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			builder.setTitle(R.string.cdr_without_meals_title)
			.setMessage(R.string.cdr_without_meals_text).setCancelable(true)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return false;
		}
	};

	Preference.OnPreferenceClickListener clickEraseMyData = new Preference.OnPreferenceClickListener() {

		public boolean onPreferenceClick(Preference pref) {
			// Nothing is erased until the user confirms. The three names are passed to
			// Etc.removeUserData as given.
			new AlertDialog.Builder(SettingsActivity.this)
			.setMessage(R.string.settings_reset_confirm)
			.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Etc.removeUserData(app,new String[]{"INGRIDIENTS", "TEMPLATE", "TEMPLATE_ITEM"});
				}
			})
			.setNegativeButton(R.string.no_btn, null).create().show();
			return true;
		}
	};

	Preference.OnPreferenceClickListener clickRecalc = new Preference.OnPreferenceClickListener() {

		// The four rate preferences are reloaded from storage only when Etc.calcRate returns true.
		// Otherwise a toast is shown and the preferences are left alone. The click counts as
		// handled only on success.
		public boolean onPreferenceClick(Preference pref) {
			boolean res = false;

			Log.i("SANDWICH", "recalc clicked");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);

			if (Etc.calcRate(prefs)) {
				// setText also updates the text held by the preference object, so its summary and
				// edit dialog show the value just read.
				calPref.setText(prefs.getString("settings_calmax", "0"));
				setCurrentSummary(calPref, R.string.cal);

				prtnPref.setText(prefs.getString("settings_prtnmax", "0"));
				setCurrentSummary(prtnPref, R.string.gram);

				fatPref.setText(prefs.getString("settings_fatmax", "0"));
				setCurrentSummary(fatPref, R.string.gram);	

				carbsPref.setText(prefs.getString("settings_carbsmax", "0"));
				setCurrentSummary(carbsPref, R.string.gram);

				res = true;
			} else {
				Toast.makeText(SettingsActivity.this, R.string.settings_calc_fail, Toast.LENGTH_SHORT).show();
			}

			return res;
		}
	};

	/**
	 * Splits the stored calorie target into gram rates for protein, fat and carbohydrates, using
	 * the three percent preferences.
	 */
	Preference.OnPreferenceClickListener clickCalcByCalories = new Preference.OnPreferenceClickListener() {

		public boolean onPreferenceClick(Preference pref) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
			// Stored numbers may use a comma as decimal mark, so it is replaced before parsing,
			// e.g. 2000,5 is read as 2000.5. An unset percent reaches Etc.calcByCalories as its
			// default of -1.
			double calories = Float.parseFloat((prefs.getString("settings_calmax", "0").replace(",", ".")));

			double protein = Float.parseFloat(prefs.getString("protein_percent", "-1").replace(",", "."));
			double fat = Float.parseFloat(prefs.getString("fat_percent", "-1").replace(",", "."));
			double carbo = Float.parseFloat(prefs.getString("carbo_percent", "-1").replace(",", "."));

			Map<String, Double> normalValues = Etc.calcByCalories(calories, protein, fat, carbo);

			// The gram rates are formatted with Etc.nf and any comma becomes a dot, so they parse
			// again later. commit() writes synchronously, so the reads below already see the new
			// values.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("settings_prtnmax", Etc.nf.format(normalValues.get("PROTEIN_RATE")).replace(',', '.'));
			edit.putString("settings_fatmax", Etc.nf.format(normalValues.get("FAT_RATE")).replace(',', '.'));
			edit.putString("settings_carbsmax", Etc.nf.format(normalValues.get("CARBS_RATE")).replace(',', '.'));
			edit.commit();

			// Copying the committed strings into the preference objects keeps their own text,
			// which setCurrentSummary reads, in step with storage.
			carbsPref.setText(prefs.getString("settings_carbsmax", "0"));
			setCurrentSummary(carbsPref, R.string.gram);

			fatPref.setText(prefs.getString("settings_fatmax", "0"));
			setCurrentSummary(fatPref, R.string.gram);

			prtnPref.setText(prefs.getString("settings_prtnmax", "0"));
			setCurrentSummary(prtnPref, R.string.gram);
			
			return false;
		}
	};

	private final Preference.OnPreferenceClickListener clickDeleteOldBackupsPrefListener
			= new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference pref) {
				// Old backups are deleted only after confirmation, on the main thread, and the
				// toast follows that call.
				new AlertDialog.Builder(SettingsActivity.this)
					.setMessage(R.string.settings_delete_old_backups_confirm)
						.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
                                Etc.deleteOldBackups();
                                Toast.makeText(SettingsActivity.this, R.string.old_backups_deleted_msg, Toast.LENGTH_SHORT).show();
							}
						}).setNegativeButton(R.string.no_btn, null).create().show();
            return false;
		}
	};

    /**
     * Starts the account check. Its outcome is reported only by toast and nothing is stored.
     */
    private final Preference.OnPreferenceClickListener clickTestAccountListener = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference pref) {
            new TestAccountAsync(SettingsActivity.this).execute();
            return false;
        }

        // Maps the server's answer to a local code. The values 401, 402 and 403 match HTTP status
        // numbers, but they are chosen from the RESULT header, not from the response status.
        class TestAccountAsync extends AsyncTask<Void, Void, Integer> {
            private static final int successCode = 0;
            private static final int legacyServerErrorCode = 2;
            private static final int unauthorizedUserCode = 401;
            private static final int subscriptionErrorCode = 402;
            private static final int userNotActiveCode = 403;

            private ProgressDialog progress;
            private Context ctx;

            public TestAccountAsync(Context context) {
                this.ctx = context;
            }

            /**
             * An indeterminate progress dialog stays up until onPostExecute dismisses it.
             */
            protected void onPreExecute() {
                this.progress = ProgressDialog.show(ctx, app.getString(R.string.app_name), getString(R.string.testing_account_msg), true);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                HttpParams serverClientParams = new BasicHttpParams();
                // Both timeouts are 100000 ms, that is 100 seconds. setParams below puts these
                // params on the request.
                HttpConnectionParams.setConnectionTimeout(serverClientParams, 100000);
                HttpConnectionParams.setSoTimeout(serverClientParams, 100000);
                HttpProtocolParams.setUseExpectContinue(serverClientParams, true);

                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(Sync.url(ctx, "https://203.0.113.17:3000/test_account/"));
                httpget.setParams(serverClientParams);

                // Reads the prefs field on the worker thread. Empty strings are used when no login
                // or password is stored.
                String login = prefs.getString("login", "");
                String password = prefs.getString("password", "");

                // HTTP Basic authentication sends login and password joined by a colon and
                // Base64-encoded, e.g. user and pw become the encoding of user:pw.
                String authData = Base64.encodeBytes((login + ":" + password).getBytes());
                httpget.addHeader("AUTHORIZATION", ("Basic " + authData));

                HttpResponse response;
                try {
                    // A ClientProtocolException returns 5, which no case in onPostExecute matches,
                    // so only the progress dialog is dismissed. Any other IOException is shown as
                    // a server error.
                    response = httpclient.execute(httpget);
                } catch (ClientProtocolException e) {
                    Log.e("SANDWICH", "TestAccount. ClientProtocolException " + e.getMessage());
                    return 5;
                } catch (IOException e) {
                    Log.e("SANDWICH", "TestAccount. IOException " + e.getMessage());
                    return legacyServerErrorCode;
                }
                // Only a 200 response is looked at further. The outcome then comes from the RESULT
                // header, and a missing header or an unknown value counts as a server error.
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    org.apache.http.Header resultHeader = response.getFirstHeader("RESULT");
                    if (resultHeader != null) {
                        String headerValue = resultHeader.getValue();
                        Log.v("SANDWICH", "Result is " + headerValue);
                        if (headerValue.equals("SUBSCRIPTION_HAS_EXPIRED")) {
                            return subscriptionErrorCode;
                        } else if (headerValue.equals("LOGIN_FAILED")) {
                            return unauthorizedUserCode;
                        } else if (headerValue.equals("USER_NOT_ACTIVE")) {
                            return userNotActiveCode;
                        } else if (headerValue.equals("OK")) {
                            return successCode;
                        } else {
                            return legacyServerErrorCode;
                        }
                    } else {
                        return legacyServerErrorCode;
                    }
                } else {
                    return legacyServerErrorCode;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Each known code shows its own toast. The dialog is dismissed after the switch on
                // every path.
                switch (result) {
                    case successCode:
                        Toast.makeText(this.ctx, R.string.testing_account_success, Toast.LENGTH_SHORT).show();
                        break;
                    case legacyServerErrorCode:
                        Toast.makeText(this.ctx, R.string.server_error, Toast.LENGTH_SHORT).show();
                        break;
                    case unauthorizedUserCode:
                        Toast.makeText(this.ctx, R.string.login_failed_error, Toast.LENGTH_SHORT).show();
                        break;
                    case subscriptionErrorCode:
                        Toast.makeText(this.ctx, R.string.subscription_error, Toast.LENGTH_SHORT).show();
                        break;
                    case userNotActiveCode:
                        Toast.makeText(this.ctx, R.string.user_not_active_error, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                }
                this.progress.dismiss();
            }
        }
    };

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// addPreferencesFromResource has to run before the lookups below, because every
		// findPreference searches the hierarchy it inflates.
		super.onCreate(savedInstanceState);

		app = (CaltrApp)getApplicationContext();

		addPreferencesFromResource(R.xml.settings);
		// "how to buy" is the lite app's row: the full version has nothing to buy
		((PreferenceCategory)findPreference("information")).removePreference(findPreference("how_to_buy"));

		defaultQuantityPref = (EditTextPreference)findPreference("default_quantity");
		wantWithoutMealsPref = findPreference("want_without_meals");
		calPref = (EditTextPreference)findPreference("settings_calmax");
		prtnPref = (EditTextPreference)findPreference("settings_prtnmax");
		fatPref = (EditTextPreference)findPreference("settings_fatmax");
		carbsPref = (EditTextPreference)findPreference("settings_carbsmax");
		goalWeightPref = (EditTextPreference)findPreference("settings_weight_goal");
		goalFatPercent = (EditTextPreference)findPreference("settings_fat_percent_goal");
		goalWaistPref = (EditTextPreference)findPreference("settings_waist_goal");
		goalShouldersPref = (EditTextPreference)findPreference("settings_shoulders_goal");
		goalNeckPref = (EditTextPreference)findPreference("settings_neck_goal");
		goalChestPref = (EditTextPreference)findPreference("settings_chest_goal");
		goalArmPref = (EditTextPreference)findPreference("settings_arm_goal");
		goalForearmPref = (EditTextPreference)findPreference("settings_forearm_goal");
		goalButtPref = (EditTextPreference)findPreference("settings_butt_goal");
		goalHipPref = (EditTextPreference)findPreference("settings_hip_goal");
		goalCalfPref = (EditTextPreference)findPreference("settings_calf_goal");
		curWeightPref = (EditTextPreference)findPreference("current_weight");
		curFatPercent = (EditTextPreference)findPreference("current_fat_percent");
		curWaistPref = (EditTextPreference)findPreference("current_waist");
		curNeckPref = (EditTextPreference)findPreference("current_neck");
		curShouldersPref = (EditTextPreference)findPreference("current_shoulders");
		curChestPref = (EditTextPreference)findPreference("current_chest");
		curArmPref = (EditTextPreference)findPreference("current_arm");
		curForearmPref = (EditTextPreference)findPreference("current_forearm");
		curButtPref = (EditTextPreference)findPreference("current_butt");
		curHipPref = (EditTextPreference)findPreference("current_hip");
		curCalfPref = (EditTextPreference)findPreference("current_calf");
		heightPref = (EditTextPreference)findPreference("height");
		prPercPref = (EditTextPreference)findPreference("protein_percent");
		faPercPref = (EditTextPreference)findPreference("fat_percent");
		caPercPref = (EditTextPreference)findPreference("carbo_percent");

		sexPref = (ListPreference)findPreference("sex");
		activityLevelPref = (ListPreference)findPreference("activity_level");
		statPref = (ListPreference)findPreference("stat_type");

		makeBackupPref = findPreference("settings_make_backup");
		restorePref = findPreference("settings_restore");
        deleteOldBackupsPref = findPreference("delete_old_backups");
		howCalcPref = findPreference("show_formula");
		editMealsPref = findPreference("change_meals");
		aboutPref = findPreference("about");
		resetPref = findPreference("reset_all");
		recalcPref = findPreference("calc");
		calcByCaloriesPref = findPreference("calc_by_calories");

		// Only these preferences get number validation, and default_quantity may also be emptied.
		// Current weight, fat percent, height and the body measurements get no check, so any text
		// is stored for them.
		defaultQuantityPref.setOnPreferenceChangeListener(numberOrEmptyCheckListener);
		calPref.setOnPreferenceChangeListener(numberCheckListener);
		prtnPref.setOnPreferenceChangeListener(numberCheckListener);
		fatPref.setOnPreferenceChangeListener(numberCheckListener);
		carbsPref.setOnPreferenceChangeListener(numberCheckListener);
		goalWeightPref.setOnPreferenceChangeListener(numberCheckListener);
		prPercPref.setOnPreferenceChangeListener(numberCheckListener);
		faPercPref.setOnPreferenceChangeListener(numberCheckListener);
		caPercPref.setOnPreferenceChangeListener(numberCheckListener);
		findPreference("birth_date").setOnPreferenceChangeListener(bornInFutureCheckListener);

		makeBackupPref.setOnPreferenceClickListener(clickBackupListener);
		restorePref.setOnPreferenceClickListener(clickRestoreListener);
        deleteOldBackupsPref.setOnPreferenceClickListener(clickDeleteOldBackupsPrefListener);
		editMealsPref.setOnPreferenceClickListener(clickEditMealsListener);
		aboutPref.setOnPreferenceClickListener(clickAboutListener);
		howCalcPref.setOnPreferenceClickListener(clickHowToCalcListener);
		resetPref.setOnPreferenceClickListener(clickEraseMyData);
		recalcPref.setOnPreferenceClickListener(clickRecalc);
		calcByCaloriesPref.setOnPreferenceClickListener(clickCalcByCalories);
		wantWithoutMealsPref.setOnPreferenceClickListener(clickWantWithoutMealsListener);
		// The test row and the two catalogue checkboxes are looked up only to attach listeners and
		// are not kept in fields.
		findPreference("test").setOnPreferenceClickListener(clickTestAccountListener);
		findPreference("primary_database").setOnPreferenceChangeListener(databaseCheckListener);
		findPreference("users_database").setOnPreferenceChangeListener(databaseCheckListener);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onStart() {
		// The orientation preference is read on each start, so a change made on this screen
		// applies the next time the activity starts.
		super.onStart();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("is_only_portrait",false)) {
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		Intent inIntent = getIntent();
		chosenDate = inIntent.getStringExtra("DATE");

		// An optional SCREEN_KEY opens that sub-screen at once. The preference's order value is
		// passed to onItemClick as a row position, as if that row of the root list were tapped.
		String screenKey = inIntent.getStringExtra("SCREEN_KEY");
		if (screenKey != null) {
			PreferenceScreen ps = this.getPreferenceScreen();
			int i = findPreference(screenKey).getOrder();
			ps.onItemClick(null, null, i, 0);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		// Summaries are rebuilt here rather than in onCreate, so values changed elsewhere show up
		// whenever the screen returns.
		super.onResume();        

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

		// Sex, activity level and statistic type are stored as index strings, e.g. a stored 1
		// shows the second entry of its label array. An empty value leaves the summary as declared
		// in the resource.
		String sex = prefs.getString("sex", "");
		if (sex.length() > 0) {
			sexPref.setSummary(context.getResources().getStringArray(R.array.sexLabels)[Integer.parseInt(sex)]);
		}
		String activityLevel = prefs.getString("activity_level", "");
		if (activityLevel.length() > 0) {
			activityLevelPref.setSummary(context.getResources().getStringArray(R.array.activityLevelLabels)[Integer.parseInt(activityLevel)]);
		}
		String statType = prefs.getString("stat_type", "");
		if (statType.length() > 0) {
			statPref.setSummary(context.getResources().getStringArray(R.array.statLabels)[Integer.parseInt(statType)]);
		}
		// The theme value is looked up in themesValues, and the label at the same index is shown.
		// The value holo is used when none is stored.
		String theme = prefs.getString("theme", "holo");
		int itemIndex = Arrays.asList(context.getResources().getStringArray(R.array.themesValues)).indexOf(theme);
		this.findPreference("theme").setSummary(context.getResources().getStringArray(R.array.themesLabels)[itemIndex]);

		// Registered only after all summaries are set. The matching unregister is in onPause, so
		// callbacks arrive only while the screen is in front.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();        
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Refreshes the summary of the one key that changed. Keys not listed here are ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs,final String key) {
		if (key == null) return; // clear() (reset) names no key
		if (key.equals("settings_calmax")) {
			setCurrentSummary(calPref, getString(R.string.cal));
		}
		else if (key.equals("default_quantity")) {
			setCurrentSummary(defaultQuantityPref,R.string.gram);
		}
		else if (key.equals("settings_prtnmax")) {
			setCurrentSummary(prtnPref, getString(R.string.gram));
		}
		else if (key.equals("settings_fatmax")) {
			setCurrentSummary(fatPref, getString(R.string.gram));
		}
		else if (key.equals("settings_carbsmax")) {
			setCurrentSummary(carbsPref, getString(R.string.gram));
		}
		else if (key.equals("settings_weight_goal")) {
			setCurrentSummary(goalWeightPref, getString(R.string.kg));
		}
		else if (key.equals("current_weight")) {
			setCurrentSummary(curWeightPref, getString(R.string.kg));
		}
		else if (key.equals("settings_fat_percent_goal")) {
			setCurrentSummary(goalFatPercent, getString(R.string.percent));
		}
		else if (key.equals("settings_waist_goal")) {
			setCurrentSummary(goalWaistPref, getString(R.string.cm));
		}
		else if (key.equals("settings_neck_goal")) {
			setCurrentSummary(goalNeckPref, getString(R.string.cm));
		}
		else if (key.equals("settings_shoulders_goal")) {
			setCurrentSummary(goalShouldersPref, getString(R.string.cm));
		}
		else if (key.equals("settings_chest_goal")) {
			setCurrentSummary(goalChestPref, getString(R.string.cm));
		}
		else if (key.equals("settings_arm_goal")) {
			setCurrentSummary(goalArmPref, getString(R.string.cm));
		}
		else if (key.equals("settings_forearm_goal")) {
			setCurrentSummary(goalForearmPref, getString(R.string.cm));
		}
		else if (key.equals("settings_butt_goal")) {
			setCurrentSummary(goalButtPref, getString(R.string.cm));
		}
		else if (key.equals("settings_hip_goal")) {
			setCurrentSummary(goalHipPref, getString(R.string.cm));
		}
		else if (key.equals("settings_calf_goal")) {
			setCurrentSummary(goalCalfPref, getString(R.string.cm));
		}
		else if (key.equals("current_fat_percent")) {
			setCurrentSummary(curFatPercent, "%");
		}
		else if (key.equals("current_waist")) {
			setCurrentSummary(curWaistPref, getString(R.string.cm));
		}
		else if (key.equals("current_neck")) {
			setCurrentSummary(curNeckPref, getString(R.string.cm));
		}
		else if (key.equals("current_shoulders")) {
			setCurrentSummary(curShouldersPref, getString(R.string.cm));
		}
		else if (key.equals("current_chest")) {
			setCurrentSummary(curChestPref, getString(R.string.cm));
		}
		else if (key.equals("current_arm")) {
			setCurrentSummary(curArmPref, getString(R.string.cm));
		}
		else if (key.equals("current_forearm")) {
			setCurrentSummary(curForearmPref, getString(R.string.cm));
		}
		else if (key.equals("current_butt")) {
			setCurrentSummary(curButtPref, getString(R.string.cm));
		}
		else if (key.equals("current_hip")) {
			setCurrentSummary(curHipPref, getString(R.string.cm));
		}
		else if (key.equals("current_calf")) {
			setCurrentSummary(curCalfPref, getString(R.string.cm));
		}
		else if (key.equals("height")) {
			setCurrentSummary(heightPref, getString(R.string.cm));
		}		
		else if (key.equals("protein_percent")) {
			setCurrentSummary(prPercPref, "%");
		}		
		else if (key.equals("fat_percent")) {
			setCurrentSummary(faPercPref, "%");
		}	
		else if (key.equals("carbo_percent")) {
			setCurrentSummary(caPercPref, "%");
		}	
		else if (key.equals("sex")) {
			String sex = prefs.getString("sex", "");
			if (sex.length() > 0) {
				sexPref.setSummary(
						context.getResources().getStringArray(R.array.sexLabels)
								[Integer.parseInt(prefs.getString("sex", "0"))]);
			}
		}	
		else if (key.equals("activity_level")) {
			String activityLevel = prefs.getString("activity_level", "");
			if (activityLevel.length() > 0) {
				activityLevelPref.setSummary(
						context.getResources().getStringArray(R.array.activityLevelLabels)
								[Integer.parseInt(activityLevel)]);
			}
		}	
		else if (key.equals("stat_type")) {
			String statType = prefs.getString("stat_type", "");
			if (statType.length() > 0) {
				statPref.setSummary(
						context.getResources().getStringArray(R.array.statLabels)
								[Integer.parseInt(statType)]);
			}
		}	

		else if (key.equals("theme")) {
			// The new theme name is shown at once, but the theme needs a restart. OK relaunches
			// the package's launch activity with FLAG_ACTIVITY_CLEAR_TOP.
			String theme = prefs.getString("theme", "holo");
			int itemIndex = Arrays.asList(context.getResources().getStringArray(R.array.themesValues)).indexOf(theme);
			this.findPreference("theme").setSummary(context.getResources().getStringArray(R.array.themesLabels)[itemIndex]);

			new AlertDialog.Builder(context).setMessage(this.getString(R.string.restart_needed))
			.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = SettingsActivity.this.getBaseContext()
							.getPackageManager()
							.getLaunchIntentForPackage(getBaseContext().getPackageName());
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			}).create().show();
		}	
	}

	/**
	 * Shows a long toast whenever the text is not a float, so the change listeners only return the
	 * result.
	 */
	private boolean isNumber(Object v) {
		boolean isNumber = true;
		try {
			Float.parseFloat(v.toString());
		} catch (NumberFormatException e) {
			Toast.makeText(this, this.getResources().getString(R.string.settings_not_number_error), Toast.LENGTH_LONG).show();
			isNumber = false;
		}
		return isNumber;
	}

	@Override
	protected  void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		// A chosen file starts Restore only after a second confirmation. Any other result code for
		// this request does nothing.
		case REQUEST_CHOOSE_BACKUP:
			if (resultCode == RESULT_OK) {
				fileName = data.getStringExtra("FILENAME");
				new AlertDialog.Builder(context).setMessage(this.getString(R.string.restore_sure))
				.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new Restore().execute();
					}
				})
				.setNegativeButton(R.string.no_btn, null).create().show();
			}
			break;
		}
	}

	/**
	 * A null text leaves the summary untouched, and an empty text shows a fixed not-set message. A
	 * number is shown as the float after a comma becomes a dot, followed by the unit, e.g. 72,5
	 * shows as 72.5 and 70 as 70.0.
	 */
	private void setCurrentSummary(EditTextPreference pref, String modifier) {
		String value = pref.getText();
		if (value != null) {
			if (value.length() == 0) {
				pref.setSummary(context.getResources().getString(R.string.settings_current) + " не задано");
			}
			else if (value.length() > 0) {
				try {
					pref.setSummary(
							context.getResources().getString(R.string.settings_current)
							+ " " + Float.parseFloat(value.replace(",", "."))
							+ " " + modifier
							);
				} catch (NumberFormatException e) {
					// Height, weight and the measurements are stored unchecked, so their text is
					// shown as stored when it is no number.
					pref.setSummary(context.getResources().getString(R.string.settings_current) + " " + value + " " + modifier);
				}
			}
		}
	}
	/**
	 * Resolves the unit from a string resource, then builds the summary the same way as the String
	 * overload.
	 */
	private void setCurrentSummary(EditTextPreference pref, int modifier) {
		String modifierString = getString(modifier);
		setCurrentSummary(pref, modifierString);	
	}

	/**
	 * Backs up the database into fileName on a worker thread behind a progress dialog. It then
	 * reports by toast and closes the screen whether or not the backup succeeded.
	 */
	class Backup extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progress;

		protected void onPreExecute() {
			progress = ProgressDialog.show(SettingsActivity.this, getString(R.string.app_name), getString(R.string.loading_message), true);
		}

		protected Boolean doInBackground(Void... unused) {
			// fileName is read here, on the worker thread, after the click handler has set it.
			BackupRestore br = new BackupRestore(app, fileName, app.getDb());
			return br.backup();
		}

		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			if (result == true) {			        			
				Toast.makeText(context, R.string.backup_success, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, R.string.backup_fail, Toast.LENGTH_LONG).show();
			} 
			
			finish();
		}     	

	}

	/**
	 * Restores from fileName on a worker thread. On success Etc.fillWithDefaultValues runs on the
	 * main thread afterwards, and the progress dialog is dismissed after the toast.
	 */
	class Restore extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progress;
		boolean resultBool;

		protected void onPreExecute() {
			progress = ProgressDialog.show(SettingsActivity.this, getString(R.string.app_name), getString(R.string.loading_message), true);
		}

		protected Boolean doInBackground(Void... unused) {
			BackupRestore br = new BackupRestore(app, fileName, app.getDb());
			return br.restore();
		}

		protected void onPostExecute(Boolean result) {
			if (!result) {
				Toast.makeText(context, R.string.restore_fail, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, R.string.restore_success, Toast.LENGTH_SHORT).show();
				Etc.fillWithDefaultValues(app);
			}

			progress.dismiss();

			// RESTORE_RESULT is set after success and failure alike, so the caller learns only
			// that a restore was attempted.
			setResult(RESTORE_RESULT);
			finish();	        
		}     	

	}
}
