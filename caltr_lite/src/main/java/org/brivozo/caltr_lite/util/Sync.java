/*
 * Runs a full database sync as a background task. The app's SQLite file is copied to a temp file
 * on external storage and posted as a multipart upload with auth, timestamp and sync-type headers.
 * The server's reply body overwrites that temp file, which is then restored into the database.
 * Each stage returns an integer code: sync() passes the first failure through, and onPostExecute
 * maps it to a toast before dismissing the progress dialog shown in onPreExecute. The constructor
 * needs a Context that is a Main activity whose application is a CaltrApp.
 */
package org.brivozo.caltr_lite.util;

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
import org.brivozo.caltr_lite.CaltrApp;
import org.brivozo.caltr_lite.Main;
import org.brivozo.caltr_lite.R;
import org.brivozo.caltr_lite.database.PrimaryDbHelper;

public class Sync extends AsyncTask<Void, Void, Integer>
{
	private CaltrApp app;
	private String db_filepath;
	private File dataDir;
	private File externalDir;
	private ProgressDialog progress;
	private Context ctx;
	/**
	 * The shared helper from PrimaryDbHelper.getInstance; it is closed before the raw file copy
	 * and used again to restore the temp file.
	 */
	private PrimaryDbHelper dbHelper;
	// Sync types sent to the server in the SYNC_TYPE header
	public static final String SYNC_TYPE_USUAL = "SYNC_TYPE_USUAL";
	public static final String SYNC_TYPE_FROM_WEB = "SYNC_TYPE_FROM_WEB";
	public static final String SYNC_TYPE_FROM_MOBILE = "SYNC_TYPE_FROM_MOBILE";
	// Flag indicates the type of sync operation
	private String sync_type;
	// Flag - constants for returned results from the server
	public static final String SUBSRIPTION_HAS_EXPIRED = "SUBSCRIPTION_HAS_EXPIRED";
	public static final String LOGIN_FAILED = "LOGIN_FAILED";
	public static final String NO_CHANGES = "NO_CHANGES";
	public static final String USER_NOT_ACTIVE = "USER_NOT_ACTIVE";

	private Main callbackClass;
	private SharedPreferences prefs;
	
	/**
	 * The default sync endpoint; url() may replace its host and port from the "server" preference
	 * before use.
	 */
	public static final String URL_SYNC = "https://192.168.1.17:3000/api/sync/";
	public static final String URL_TEST_ACCOUNT = "https://192.168.1.17:3000/test_account/";
	
	/**
	 * Used for both the connect and the socket timeout in swap(), which is 100 seconds each.
	 */
	public static final int TIMEOUT_MILLISEC = 100000;
	public static final int BUFFER = 2048;
	
	public Sync(Context context, String syncType)
	{
		Log.i("SANDWICH", "Sync constructor");
		
		// The cast needs the application object to be a CaltrApp; any other Application throws
		// ClassCastException here.
		app = ((CaltrApp) context.getApplicationContext()); 
		
		ctx = context;
		
		sync_type = syncType;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String packageName = app.getPackageName();
		dataDir = Environment.getDataDirectory();
		externalDir = Environment.getExternalStorageDirectory();
		db_filepath = Etc.DB_FILEPATH.replace("{package_name}", packageName);
		
		dbHelper = PrimaryDbHelper.getInstance(context);
		
		// Instance of MainActivity notified when the sync completes
		callbackClass = ((Main)context);
	}
	
	// The fixed address with its host and port replaced by the "server" setting when that is set
	public static String url(Context context, String fixed)
	{
		String server = PreferenceManager.getDefaultSharedPreferences(context).getString("server", "");
		return server.length() == 0 ? fixed : fixed.replaceFirst("//[^/]*", "//" + server);
	}
	
	// The main method. Makes synchronization
	private int sync()
	{
		Log.i("SANDWICH", "Sync.Sync()");
		
		int result;
		// Codes from this method: 3 when the database could not be staged, any nonzero code from
		// swap() passed on unchanged, 1 if restoring fails, and 0 on success.
		if (dbToTmp())
		{
			result = swap();
			Log.v("SANDWICH", "RESULT IS " + result);
			// Any nonzero swap code, including 300 for no server changes, skips the restore, so
			// the local database is left as it was.
			if (result == 0)
			{
				if (tmpToDb())
				{
					// Day totals are recomputed only for a usual sync, and only after the server's
					// copy has replaced the local file.
					if (SYNC_TYPE_USUAL.equals(sync_type))
						updateAllDaysListValues();
					Log.i("SANDWICH", "Sync complete. Returning 0");
					return 0;
				}
				else
				{
					return 1;
				}
			}
		}
		else
		{
			return 3;
		}
		
		return result;
	}
	
	/**
	 * Returns false, which sync() turns into code 3, when the database file is missing or the copy
	 * throws.
	 */
	private boolean dbToTmp()
	{
		Log.i("SANDWICH", "Copying from db to tmp");
		
		// Push the informarion from prefs to the Preferences table in database
		Etc.pushToPreferencesTable(app);
		
		// Closes the helper's open database before the database file is copied byte for byte.
		dbHelper.close();
		// Sandwich/tmp on external storage is the staging directory shared with swap(), which
		// uploads and then overwrites the same tmp file.
		File tmpdirectorydestination = new File (externalDir, "Sandwich/tmp");
		if (!tmpdirectorydestination.exists())
			tmpdirectorydestination.mkdirs();
		File tmp = new File(tmpdirectorydestination, "tmp");
		File dbfile = ctx.getDatabasePath("PrimaryDB.sqlite");
		if (dbfile.exists())
		{
			try 
	        {   
				dbfile.createNewFile();
	        	FileFunctions.copyFile(dbfile, tmp);
	        }
	        catch (FileNotFoundException e)
	        {
	        	Log.e("SANDWICH", "File not found exception: " + e.getMessage());
	        	return false;
	        }
	        catch (IOException e)
	        {
	        	Log.e("SANDWICH", "IOException: " + e.getMessage());
	        	return false;
	        }
			app.getDb();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Restores the staged file through the helper, then reloads preferences from the restored
	 * Preferences table; this is the counterpart of the push in dbToTmp().
	 */
	private boolean tmpToDb()
	{
		Log.i("SANDWICH", "TMP to DB");
	
		dbHelper.copyDataBase(PrimaryDbHelper.SOURCE_TMP);
		// Process prefs
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Etc.pullFromPreferencesTable(app, db);
		
		return true;
	}
	
	/**
	 * Uploads the staged file and stores the server's reply in its place. Codes: 0 when the body
	 * is saved; 2 for a network failure, a non-200 status or a missing RESULT header;
	 * 300/401/402/403 from RESULT; 4 and 5 for encoding and protocol exceptions; 7 when reading
	 * the body fails.
	 */
	private int swap()
	{	
		Log.i("SANDWICH", "Posting to server");
				
		File tmpdirectorydestination = new File (externalDir, "Sandwich/tmp");
		
		File tmp = new File (tmpdirectorydestination, "tmp");
		
		// The params are attached to the request itself. With expect-continue, the client sends
		// the headers and waits for the server's go-ahead before streaming the file body.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
		HttpProtocolParams.setUseExpectContinue(httpParameters, true);
		HttpClient httpClient = new DefaultHttpClient();
		String syncUrl = url(ctx, URL_SYNC);
		HttpPost post = new HttpPost(syncUrl);
		post.setParams(httpParameters);
		
		// Getting the login and password from preferences
		String login = prefs.getString("login", "");
		String password = prefs.getString("password", "");

		HttpResponse response;
		try
		{
			MultipartEntity entity = new MultipartEntity();
	        ContentBody cbFile = new FileBody(tmp, "application/binary");
	        entity.addPart("file", cbFile);
	        
	        // Get the timestamp
	        NumberFormat nf = NumberFormat.getInstance();
	        nf.setGroupingUsed(false);
	        // currentTimeMillis()/1000 is integer division on longs, so the seconds are already
	        // whole before floor. For example, 12345678 ms gives 12345, which is formatted without
	        // grouping as "12345" instead of "12,345".
	        double timestampTmp = System.currentTimeMillis() / 1000;
	        final String timestamp = nf.format(Math.floor(timestampTmp));
	        
			post.setEntity(entity);
			// Builds standard HTTP Basic credentials: login and password joined by a colon and
			// Base64-encoded; getBytes() uses the platform default charset.
			String credentials = Base64.encodeBytes((login + ":" + password).getBytes());
			post.addHeader("AUTHORIZATION", "Basic " + credentials);
			post.addHeader("TIMESTAMP", timestamp);
			post.addHeader("SYNC_TYPE", sync_type);
			// HAS_CHANGES defaults to true when the preference was never written, so the server is
			// told there are changes.
			post.addHeader("HAS_CHANGES", String.valueOf(prefs.getBoolean("HAS_CHANGES", true)));
			Log.v("SANDWICH", "BEFORE POST");
			response = httpClient.execute(post);
			Log.v("SANDWICH", "AFTER POST");
			
			// Delete tmp file
			tmp.delete();
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("SANDWICH", "UnsupportedEncodingException " + e.getMessage());
			return 4;
		}
		catch (ClientProtocolException e)
		{
			Log.e("SANDWICH", "ClientProtocolException " + e.getMessage());
			return 5;
		}
		catch (IOException e)
		{
			Log.e("SANDWICH", "SWAP. IOException " + e.getMessage());
			return 2;
		}
			
		Log.v("SANDWICH", "THERE");
	    
	    // Only status 200 leads to reading RESULT; every other status is reported as code 2.
	    int httpRespCode = response.getStatusLine().getStatusCode();
	    if (httpRespCode == 200)
	    {	
	    	try
	    	{
		    	Header resultHeader = response.getFirstHeader("RESULT");
		    	// A 200 reply without a RESULT header is treated like a server error (2).
		    	if (resultHeader == null)
		    		return 2;
		    	
		    	String result = resultHeader.getValue();
		    	Log.v("SANDWICH", "Result is " + result);
		    	// If there are no changes on the server
		    	if (result.equals(NO_CHANGES))
		    		return 300;
		    	else if (result.equals(SUBSRIPTION_HAS_EXPIRED))
		    		return 402;
		    	else if (result.equals(LOGIN_FAILED))
		    		return 401;
		    	else if (result.equals(USER_NOT_ACTIVE))
		    		return 403;
		    	
		    	// Read the response stream (the sync.db file)
		    	HttpEntity resEntity = response.getEntity();
		    	Log.i("SANDWICH", resEntity.getContentType().getName());
		    	InputStream inputStream = resEntity.getContent();
		    	
		    	Log.i("SANDWICH", tmpdirectorydestination + "/tmp");
		    	// The reply is written to the same path as the upload, which was deleted after the
		    	// POST; tmpToDb() restores from this file.
		    	OutputStream output = new FileOutputStream(tmpdirectorydestination + "/tmp");
		    	FileFunctions.copyFile(inputStream, output);
		    	// If everything ok, return 0
		    	return 0;
	    	}
	    	catch (IllegalStateException e)
	    	{
	    		Log.e("SANDWICH", "SendMyProducts. IllegaStateException. Message: " + e.getMessage());
	    		return 7;
	    	}
	    	catch (IOException e)
	    	{
	    		Log.e("SANDWICH", "SendMyProducts. IOException. Message: " + e.getMessage());
	    		return 7;
	    	}
	    }
	    else 
	    	return 2; // Server error
	}
	
	@Override
	protected void onPreExecute()
	{
		// This indeterminate dialog is dismissed in onPostExecute whatever the result code.
		progress = ProgressDialog.show(ctx, app.getString(R.string.app_name),
				ctx.getString(R.string.syncing_msg), true);
	}
	
	@Override
	protected Integer doInBackground(Void... params)
	{
		// Runs the whole copy–upload–restore pipeline off the UI thread; the returned code goes to
		// onPostExecute.
		return sync();
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		// Codes 300, 4, 5 and 7 have no case, so they show no message and only dismiss the dialog.
		switch (result)
		{
			// Successfully synced
			case 0:
				Toast.makeText(ctx, R.string.sync_success_msg, Toast.LENGTH_SHORT).show();
				// Write to prefs that the first sync is executed
				// to indicate that the client is already synced
				// with the server
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
				// commit() writes the flag synchronously before refreshStat() runs on the Main
				// activity captured in the constructor.
				prefs.edit().putBoolean("FIRST_SYNC", false).commit();
				// Refresh the statistics table in Main Activity
				callbackClass.refreshStat();
				break;
			// Error occured while executing sync on the server 
			case 2:
				Toast.makeText(ctx, R.string.server_error, Toast.LENGTH_SHORT).show();
				break;
				// In case of error writing to memory
			case 3:
				Toast.makeText(ctx, R.string.write_sdcard_error, Toast.LENGTH_SHORT).show();
				break;
			case 401:
				Toast.makeText(ctx, R.string.login_failed_error, Toast.LENGTH_SHORT).show();
				break;
			case 402:
				Toast.makeText(ctx, R.string.subscription_error, Toast.LENGTH_SHORT).show();
				break;
			case 403:
				Toast.makeText(ctx, R.string.user_not_active_error, Toast.LENGTH_SHORT).show();
				break;
			// Error occuder while writing to memory
			case 1:
				Toast.makeText(ctx, R.string.write_memory_error, Toast.LENGTH_SHORT).show();
				break;
		}
		
		progress.dismiss();
	}
	
	private void updateAllDaysListValues()
	{
		Log.i("SANDWICH", "Updating days");
		
		SQLiteDatabase db = app.getDb();
		// All four updates run in one transaction, so the totals are committed together. SUM over
		// no matching non-deleted rows yields NULL, so a day whose eaten items are all deleted
		// gets NULL totals rather than 0.
		db.beginTransaction();
		// NEED_RECALC is cleared only by the last statement so that every value gets recalculated
		db.execSQL("update DAYS_LIST set " +
				"CALLORIES = (select sum(CALLORIES) from EATEN_LIST where DAY_ID = DAYS_LIST._id and DELETED <> 1) " +
		"where DAYS_LIST.NEED_RECALC = 1");
		db.execSQL("update DAYS_LIST set " +
				"PROTEIN = (select sum(PROTEIN) " +
				"from EATEN_LIST " + 
				"where DAY_ID = DAYS_LIST._id and DELETED <> 1) " +
		"where DAYS_LIST.NEED_RECALC = 1");
		db.execSQL("update DAYS_LIST set " +
				"FAT = (select sum(FAT) " +
				"from EATEN_LIST " + 
				"where DAY_ID = DAYS_LIST._id and DELETED <> 1) " +
		"where DAYS_LIST.NEED_RECALC = 1");
		db.execSQL("update DAYS_LIST set " +
				"NEED_RECALC = 0, " +
				"CARBOHYDRATES = (select sum(CARBOHYDRATES) " +
				"from EATEN_LIST " + 
				"where DAY_ID = DAYS_LIST._id and DELETED <> 1) " +
		"where DAYS_LIST.NEED_RECALC = 1");
		// endTransaction commits only because setTransactionSuccessful was called first.
		db.setTransactionSuccessful();
		db.endTransaction();
		Log.i("SANDWICH", "Updating days finished");
	}
}
