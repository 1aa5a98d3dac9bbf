/*
 * Uploads the primary database file to the sync server and replaces it with the database the
 * server sends back, running as an AsyncTask behind a progress dialog. doInBackground calls
 * sync(). sync() runs three steps in order: dbToTmp copies the database file to Sandwich/tmp/tmp
 * on external storage, swap posts that file and overwrites the same path with the response body,
 * and tmpToDb loads it back into the database. Each failure becomes an integer code, and
 * onPostExecute turns that code into a toast. Code 0 also clears FIRST_SYNC and calls back into
 * Main, so the task must be built with a Main activity as its context.
 */
package org.brivozo.caltr.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.brivozo.caltr.CaltrApp;
import org.brivozo.caltr.Main;
import org.brivozo.caltr.R;
import org.brivozo.caltr.database.PrimaryDbHelper;

public class Sync extends AsyncTask<Void, Void, Integer> {
	public static final int BUFFER = 2048;
	public static final String URL_SYNC = "https://192.168.1.17:3000/api/sync/";

    public static final String URL_TEST_ACCOUNT = "https://192.168.1.17:3000/test_account/";
	
	private ProgressDialog progress;
	
	private CaltrApp app;
	private Context ctx;
	private SharedPreferences prefs;
		
	private File dataDir, externalDir;
	
	private PrimaryDbHelper dbHelper;
	
	private String db_filepath;	
	private String sync_type;
	private Main callbackClass;
    public final static int TIMEOUT_MILLISEC = 100000;  // = 100 seconds

	/**
	 * Sent as the SYNC_TYPE header. After a successful load, only SYNC_TYPE_USUAL also
	 * recalculates the DAYS_LIST totals.
	 */
	public static final String SYNC_TYPE_USUAL = "SYNC_TYPE_USUAL";
	public static final String SYNC_TYPE_FROM_WEB = "SYNC_TYPE_FROM_WEB";
	public static final String SYNC_TYPE_FROM_MOBILE = "SYNC_TYPE_FROM_MOBILE";
	
	/**
	 * Values the server may put in the RESULT response header. swap maps each one to a result
	 * code, and any other value means the response body carries the new database.
	 */
	public static final String LOGIN_FAILED = "LOGIN_FAILED";
	public static final String USER_NOT_ACTIVE = "USER_NOT_ACTIVE";
	public static final String SUBSRIPTION_HAS_EXPIRED = "SUBSCRIPTION_HAS_EXPIRED";
	public static final String NO_CHANGES = "NO_CHANGES";

	public Sync(Context context, String syncType) {
		Log.i("SANDWICH", "Sync constructor");	
		// The context is cast to Main further down for the success callback, so a context of any
		// other type throws ClassCastException when the task is built, not when the sync ends.
		app = (CaltrApp) context.getApplicationContext();
		ctx = context;
		sync_type = syncType;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String packageName = app.getPackageName();
		dataDir = Environment.getDataDirectory();
		externalDir = Environment.getExternalStorageDirectory();
		db_filepath = Etc.DB_FILEPATH.replace("{package_name}", packageName);
		
		dbHelper = PrimaryDbHelper.getInstance(context);
		
		// Для того, чтобы вызывать метод родительского класа при успешной синхронизаии
		callbackClass = (Main) context;	

	}
	
	/** The fixed address with its host and port replaced by the "server" setting when that is set. */
	public static String url(Context context, String fixed) {
		String server = PreferenceManager.getDefaultSharedPreferences(context).getString("server", "");
		// The regex replaces the first "//" and everything up to the next "/". So with server set
		// to myhost:8080, only the host and port change and the scheme and path stay. An empty
		// setting returns the fixed address unchanged.
		return server.length() == 0 ? fixed : fixed.replaceFirst("//[^/]*", "//" + server);
	}

	private int sync() {
		// Result codes: 0 success; 1 tmpToDb failed; 2 network or server failure; 3 no database
		// file or copy error; 4, 5 and 7 request or response exceptions; 300, 401, 402 and 403
		// from the RESULT header.
		Log.i("SANDWICH", "Sync.Sync()");
		int swap_result;
		if (dbToTmp()) {
			swap_result = swap();
			Log.v("SANDWICH", "RESULT IS " + swap_result);
			// Only 0 from swap means the temp file now holds the server's database. Any other
			// code, including 300 for no changes, skips tmpToDb, so the local database stays as it
			// was.
			if (swap_result == 0) {
				if (tmpToDb()) {
					// После загрузки данных дописываем количество всех съеденных продуктов
					if (SYNC_TYPE_USUAL.equals(sync_type)) {
						  updateAllDaysListValues();
					}
					Log.i("SANDWICH", "Sync complete. Returning 0");
					return 0;
					
				} else {
					return 1;	
				}
			} else {
				return swap_result;
			}
		} else {
			return 3;
		}
	}


	// Синхронизируем только основную БД (user_db не трогаем)
	private boolean dbToTmp() {
		Log.i("SANDWICH", "Copying from db to tmp");
		// Preferences are written into the database before the copy so they reach the server
		// inside the file; tmpToDb reads them back out after the exchange.
		Etc.pushToPreferencesTable(app); // добавляем данные превиденсез в primary DB
		// The helper is closed for the raw byte copy, and app.getDb() reopens the database once
		// the copy succeeds.
		dbHelper.close();
		
		File tmpDir = new File(externalDir, "Sandwich/tmp");
		if(!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
		File tmp = new File(tmpDir, "tmp"); 
		File dbfile = ctx.getDatabasePath("PrimaryDB.sqlite");
		
		// A missing database file returns false, which sync reports as code 3.
		if (dbfile.exists()) {		
			try {

				dbfile.createNewFile();
				FileFunctions.copyFile(dbfile, tmp);
			} catch (FileNotFoundException e) {
				Log.e("SANDWICH", "File not found exception: " + e.getMessage());
				return false;
			} catch (IOException e) {
				Log.e("SANDWICH", "IOException: " + e.getMessage());
				return false;
			}
			app.getDb(); // To open primary database anew
			return true;
		}

		return false;
	}
	
	private boolean tmpToDb() {
		// Returns true whenever the copy and the preference pull return without throwing.
		Log.i("SANDWICH", "TMP to DB");

		// Reads the temp file that swap overwrote with the server's response.
		dbHelper.copyDataBase(PrimaryDbHelper.SOURCE_TMP);
		Etc.pullFromPreferencesTable(app, dbHelper.getWritableDatabase()); // вычитываем данные превиденсез из primary DB
		
		return true;
	}
	

	private int swap() {
		// Returns 0 only when the server answered 200 with a RESULT header matching none of the
		// known statuses and the body was written to the temp file.
		int result = -1;
		Log.i("SANDWICH", "Posting to server");
				
		File tmpDir = new File(externalDir, "Sandwich/tmp");
		File tmp = new File(tmpDir, "tmp");
		
		HttpParams conParams = new BasicHttpParams();
		
		// Set the timeout in milliseconds until a connection is established.
    	HttpConnectionParams.setConnectionTimeout(conParams, TIMEOUT_MILLISEC);    	
    	// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.     	
    	HttpConnectionParams.setSoTimeout(conParams, TIMEOUT_MILLISEC);    	
    	
    	// With Expect: 100-continue, the server can refuse the request, for example on bad
    	// credentials, before the file body is sent.
    	HttpProtocolParams.setUseExpectContinue(conParams, true);

		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url(ctx, URL_SYNC));
		post.setParams(conParams);
		
		HttpResponse response; 
		
    	
		String login = prefs.getString("login", "");
		String password = prefs.getString("password", "");
		
		try {

			MultipartEntity entity = new MultipartEntity();
			ContentBody cbFile = new FileBody(tmp, "application/binary");

			entity.addPart("file", cbFile);
			
			NumberFormat nf = NumberFormat.getInstance();      
			nf.setGroupingUsed(false);   
			// Seconds since the epoch as a plain digit string. Grouping is off so a value in the
			// billions is not written with separators.
			String timestamp = nf.format(Math.floor(System.currentTimeMillis() / 1000L));
			
			post.setEntity(entity); 
			// HTTP Basic scheme: "login:password" encoded in Base64.
			String credentials = Base64.encodeBytes((login + ":" + password).getBytes());
			post.addHeader("AUTHORIZATION", "Basic " + credentials);
			post.addHeader("TIMESTAMP", timestamp);
			post.addHeader("SYNC_TYPE", sync_type);

			// HAS_CHANGES counts as true when it has never been stored.
			post.addHeader("HAS_CHANGES", String.valueOf(prefs.getBoolean("HAS_CHANGES", true)));

			Log.v("SANDWICH", "BEFORE POST");
            response = client.execute(post);
			Log.v("SANDWICH", "AFTER POST");
            // The upload file is deleted as soon as the request returns; the response handling
            // below creates the same path again.
            tmp.delete();

		} catch (UnsupportedEncodingException e) {
			Log.e("SANDWICH", "UnsupportedEncodingException " + e.getMessage());
			return 4;
		} catch (ClientProtocolException e) {
			Log.e("SANDWICH", "ClientProtocolException " + e.getMessage());
			return 5;
		} catch(IOException e) {
			Log.e("SANDWICH", "SWAP. IOException " + e.getMessage());
			return 2;
		}
        Log.v("SANDWICH", "THERE");
		int statusCode = response.getStatusLine().getStatusCode();

		if(statusCode == 200) {
			
			try {

                Header resultHeader = response.getFirstHeader("RESULT");
				// A 200 answer without a RESULT header counts as server error 2.
				if(resultHeader == null) {
					return 2;
				}
				
				String POST_RESULT = resultHeader.getValue();
				
				Log.v("SANDWICH", "Result is " + POST_RESULT);
				
				if (POST_RESULT.equals(NO_CHANGES)) { 
					result = 300;
				} else if(POST_RESULT.equals(SUBSRIPTION_HAS_EXPIRED)) {
					result = 402;
				} else if(POST_RESULT.equals(LOGIN_FAILED)) { 
					result = 401; // invalid email or password
				} else if(POST_RESULT.equals(USER_NOT_ACTIVE)) {
					result = 403;
				} else {
					// The body holds the server's database. It is streamed into the temp path that
					// tmpToDb then reads.
					HttpEntity en = response.getEntity();				
					Log.i("SANDWICH", en.getContentType().getName());
					InputStream dbStream = en.getContent();
					Log.i("SANDWICH", tmpDir + "/tmp");
					OutputStream tmpStream = new FileOutputStream(tmpDir + "/tmp");				
	                FileFunctions.copyFile(dbStream, tmpStream);
	                
	                result = 0;
				}
				
	        } catch (IllegalStateException e) {
	            Log.e("SANDWICH","SendMyProducts. IllegaStateException. Message: " + e.getMessage());
	            result = 7;
	        } catch (IOException e) {
	            Log.e("SANDWICH","SendMyProducts. IOException. Message: " + e.getMessage());
	            result = 7;
	        }		
		} else {
			// Any status other than 200 is reported as server error 2.
			result = 2;
		}
		
		return result;
		
	}

	@Override
	protected void onPreExecute() {
		progress = ProgressDialog.show(ctx, app.getString(R.string.app_name), ctx.getString(R.string.syncing_msg), true);
	}

	@Override
	protected Integer doInBackground(Void... params){
		return sync();
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Codes 4, 5 and 7 and the 300 "no changes" case show no toast. The dialog is dismissed
		// below after every code.
		switch(result) {
		case 0:
			Toast.makeText(ctx, R.string.sync_success_msg, Toast.LENGTH_SHORT).show();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
			// FIRST_SYNC is cleared only after a full exchange and load have succeeded.
			prefs.edit().putBoolean("FIRST_SYNC", false).commit();
			
			// после синхронизации с сервером, вызываем метод, обновляющий статистику на главной странице
			callbackClass.refreshStat();
			break;
		case 1:
			Toast.makeText(ctx, R.string.write_memory_error, Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(ctx, R.string.server_error, Toast.LENGTH_SHORT).show();
			break;
		case 3:
			Toast.makeText(ctx, R.string.write_sdcard_error, Toast.LENGTH_SHORT).show();
			break;
		case 300: // no changes
			break;
		case 401: // invalid email or password
			Toast.makeText(ctx, R.string.login_failed_error, Toast.LENGTH_SHORT).show();
			break;
		case 402: // subscription has expired
			Toast.makeText(ctx, R.string.subscription_error, Toast.LENGTH_SHORT).show();
			break;
		case 403: // user_not_active
			Toast.makeText(ctx, R.string.user_not_active_error, Toast.LENGTH_SHORT).show();
			break;
		}
		progress.dismiss();
	}
	
    /**
     * Заполняем таблицу DAYS_LIST для всех дней
     */
    private void updateAllDaysListValues(){
    	
    	Log.i("SANDWICH", "Updating days");
    	
    	// The four updates run in one transaction so the totals for all flagged days commit
    	// together.
    	SQLiteDatabase db = app.getDb();
    	db.beginTransaction();

        // Each update sets a total to the sum of non-deleted EATEN_LIST rows for days flagged
        // NEED_RECALC. A day with no such rows gets NULL, because sum over no rows is NULL. An
        // eaten row whose DELETED is NULL is also left out, since a comparison with NULL is not
        // true.
        db.execSQL("update DAYS_LIST set CALLORIES = (select sum(CALLORIES) from EATEN_LIST where DAY_ID = DAYS_LIST._id and DELETED <> 1) " +
        		   "where DAYS_LIST.NEED_RECALC = 1");
        db.execSQL("update DAYS_LIST set PROTEIN = (select sum(PROTEIN)  from EATEN_LIST  where DAY_ID = DAYS_LIST._id and DELETED <> 1) " +
     		   	   "where DAYS_LIST.NEED_RECALC = 1");
        
        db.execSQL("update DAYS_LIST set FAT = (select sum(FAT)  from EATEN_LIST  where DAY_ID = DAYS_LIST._id and DELETED <> 1) " +
     		   	   "where DAYS_LIST.NEED_RECALC = 1");
        
        // NEED_RECALC is cleared only in the last statement. The earlier statements choose their
        // rows by that flag, so clearing it sooner would leave the later columns stale.
        db.execSQL("update DAYS_LIST set NEED_RECALC=0, CARBOHYDRATES = (select sum(CARBOHYDRATES)  from EATEN_LIST where DAY_ID = DAYS_LIST._id and DELETED <> 1) " +
     		   	   "where DAYS_LIST.NEED_RECALC = 1");
        
    	db.setTransactionSuccessful();
    	db.endTransaction();
    	
    	Log.i("SANDWICH", "Updating days finished");

    }

}
