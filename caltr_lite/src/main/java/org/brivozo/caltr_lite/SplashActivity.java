/*
 * Shows an indeterminate progress dialog while a background task opens the primary database for
 * writing and then closes it, and starts Main once that task ends. The dialog is shown on the UI
 * thread before the work and dismissed after it.
 */
package org.brivozo.caltr_lite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

import org.brivozo.caltr_lite.database.PrimaryDbHelper;
import org.brivozo.caltr_lite.util.Etc;

public class SplashActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every creation of the activity, so a recreated activity starts another
		// open-and-close pass.
		new CreateDB().execute();
	}
	
	class CreateDB extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog upgradeProgress;
		
		@Override
		protected void onPreExecute() {
			upgradeProgress = ProgressDialog.show(SplashActivity.this, getString(R.string.splash_title), Etc.getLoadingMessage(SplashActivity.this), true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			PrimaryDbHelper myDbHelper = PrimaryDbHelper.getInstance(getApplicationContext());
			SQLiteDatabase myDb = null;
			try {
				// A failure here is only printed, so the task still ends normally and Main is
				// started anyway.
				myDb = myDbHelper.getWritableDatabase();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				try {
					myDbHelper.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				finally {
					// Stays null when opening failed, so this close is skipped.
					if (myDb != null) {
						myDb.close();
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Ignores the IllegalArgumentException that dismiss can throw when the dialog's window
			// is no longer attached, so Main still starts.
			try {
				upgradeProgress.dismiss();
			}
			catch (IllegalArgumentException e) {}
			
			startActivity(new Intent(SplashActivity.this, Main.class));
		}
	}
	
}
