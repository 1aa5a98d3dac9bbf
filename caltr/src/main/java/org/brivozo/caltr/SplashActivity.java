/*
 * Splash screen that, once created, runs a background task to open the writable database, so that
 * the shared helper creates it if needed. An indeterminate progress dialog is shown until the task
 * ends, and then Main is started.
 */
package org.brivozo.caltr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

import org.brivozo.caltr.database.PrimaryDbHelper;
import org.brivozo.caltr.util.Etc;

public class SplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
			SQLiteDatabase myDb = null;
			// The application context is passed so that the helper instance is not tied to this
			// activity.
			PrimaryDbHelper myDbHelper = PrimaryDbHelper.getInstance(SplashActivity.this.getApplicationContext());
			try {
				myDb = myDbHelper.getWritableDatabase(); // this will create DB
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// The nested finally makes myDb.close() still run when closing the helper throws.
				try {
					myDbHelper.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (myDb != null)
						myDb.close();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// Dismissing can throw IllegalArgumentException if the dialog's window has already
				// been detached. The exception is ignored so that Main is still started.
				upgradeProgress.dismiss();
			}
			catch (IllegalArgumentException iae) {}
			startActivity(new Intent(SplashActivity.this, Main.class));
		}
	};
}
