/*
 * Downloads product database updates from a web endpoint and imports them, and zips or unzips
 * files in Sandwich/tmp on external storage. getDbUpdate() and getDb() each start an UpdateDbAsync
 * task. For each requested database, the task fetches numbered versions starting at 1 as zip
 * files, unzips each one and imports PRODUCTS and PRODUCTS_MEASURES CSV data through ImportExport.
 * It stops when the server marks the last version, sends no body, or a step fails. A per-install
 * UUID kept in preferences names the archive produced by zipIt().
 */
package org.brivozo.caltr_lite.util;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.brivozo.caltr_lite.CaltrApp;
import org.brivozo.caltr_lite.R;

public class WebInteraction {
	Context ctx;
	/**
	 * Generated once per install and stored under the UUID preference, so zipFileName stays the
	 * same across instances.
	 */
	UUID uuid;
	String fileName = "myproducts";
	CaltrApp app;
	/**
	 * This is fileName followed by the 36-character UUID string; zipIt appends ".zip".
	 */
	String zipFileName;
	public static final String URL_UPDATE_DB = "https://203.0.113.10/getdbupdate/";
	public static final String URL_UPLOAD = "https://203.0.113.10/upload/";
	public static final int TIMEOUT_MILLISEC = 10000;
	public static final int BUFFER = 2048;
	/**
	 * Fixed name in Sandwich/tmp: getDbUpdate writes each download here, and updateDb unzips and
	 * deletes it before the next pass overwrites it.
	 */
	public static final String UPDATE_TEMP_FILE_NAME = "update_tmp.zip";
	
	public WebInteraction(Context ctx)
	{
		this.ctx = ctx;
		app = (CaltrApp) ctx.getApplicationContext();
		// Gets the uuid from the shared preferences or, if it does not exist, generates it
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String uuidPref = prefs.getString("UUID", null);
		// An empty stored value is treated like a missing one and replaced by a new random UUID.
		if (uuidPref == null || uuidPref.length() == 0)
		{
			uuid = UUID.randomUUID();
			prefs.edit().putString("UUID", uuid.toString()).commit();
		}
		else
		{
			uuid = UUID.fromString(uuidPref);
		}
		zipFileName = fileName + uuid.toString();
	}
	
	/**
	 * Writes the given file as the only entry of a zip in Sandwich/tmp, with the entry named after
	 * the file, and returns the zip, or null if opening or copying fails. The zip name is fixed
	 * per install, so each call overwrites the previous archive.
	 */
	public File zipIt(File file)
	{
		byte[] data = new byte[BUFFER];
		
		File localDir = new File(Environment.getExternalStorageDirectory(), "Sandwich/tmp");
		if (!localDir.exists())
			localDir.mkdirs();
		
		File zip = new File(localDir, zipFileName + ".zip");
		
		try 
		{
			
			FileInputStream fis = new FileInputStream(file.getAbsolutePath());
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
			ZipEntry entry = new ZipEntry(file.getName());
			zos.putNextEntry(entry);
			int count;
			while ((count = fis.read(data)) > 0) 
			{
			    zos.write(data, 0, count);
			}
			
			zos.closeEntry();
			
			fis.close();
			zos.close();
			return zip;
		} 
		catch (FileNotFoundException e) 
		{
			Log.e("SANDWICH", "ZipIt. Message: " + e.getMessage());
			return null;
		} 
		catch (IOException e) 
		{
			Log.e("SANDWICH", "ZipIt. Message: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Its flags are fields because getDbUpdate() and updateDb() report through them as well as
	 * through return values. error, isEnough and isUpdateNotNeeded are reset for each database;
	 * updatedAtLeastOne accumulates across all of them.
	 */
	class UpdateDbAsync extends AsyncTask<Void, Void, Void>
	{
		ProgressDialog progress;
		ArrayList<String> databases;
		/**
		 * Set only by the single-database constructor and null otherwise, which onPostExecute
		 * checks.
		 */
		CheckBoxPreference dbCheckBox;
		boolean error = false;
		boolean isEnough = false;
		boolean isUpdateNotNeeded = false;
		boolean updatedAtLeastOne = false;
		
		public UpdateDbAsync(String db, CheckBoxPreference dbCheckBox)
		{
			this.databases = new ArrayList<String>();
			this.databases.add(db);
			this.dbCheckBox = dbCheckBox;
		}
		
		public UpdateDbAsync(ArrayList<String> databases)
		{
			// The list is stored as given. An empty list makes doInBackground do nothing, and the
			// task then reports that no update was found.
			this.databases = databases;
		}
		
		@Override
		protected void onPreExecute()
		{
			progress = ProgressDialog.show(ctx, ctx.getString(R.string.app_name),
				ctx.getString(R.string.loading_message), true);
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			boolean failed = false;
			for (String database : databases)
			{
				isEnough = false;
				error = false;
				isUpdateNotNeeded = false;
				Log.d("SANDWICH", "Database update. Database name = " + database);
				// Updates are requested starting from version 1, the next version on each pass
				int currentVer = 1;
				// The loop ends when the server sends Enough "1", sends no body, or a download or
				// import fails. For example, if version 3 carries Enough "1", versions 1, 2 and 3
				// are imported and the loop stops.
				do
				{
					Log.d("SANDWICH", "Requesting update... Version = " + currentVer);
					// currentVer++ passes the current value and then advances it, so the first
					// pass requests 1 and the second requests 2.
					error = !getDbUpdate(currentVer++, database);
					// updateDb runs only when a file was actually downloaded; an empty reply
					// leaves nothing to unzip.
					if (!error && !isUpdateNotNeeded)
					{
						if (!updateDb(database))
							error = true;
					}
				}
				while (isEnough == false && !error && !isUpdateNotNeeded);
				// Failure is kept across databases, so one failed database makes the whole run
				// report an error while later databases are still processed.
				failed |= error;
			}
			// The field is overwritten with the combined result because onPostExecute reads it;
			// otherwise it would reflect only the last database.
			error = failed;
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// An error takes precedence, so a run that updated some databases but failed on
			// another shows only the connection error.
			if (error)
			{
				if (dbCheckBox != null)
				{
					dbCheckBox.setChecked(false);
				}
				Toast.makeText(ctx, "Ошибка соединения с сервером", Toast.LENGTH_SHORT).show();
			}
			else
			{
				if (!updatedAtLeastOne)
				{
					Toast.makeText(ctx, "Обновление не найдено", Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(ctx, "Обновление произведено успешно", Toast.LENGTH_SHORT).show();
				}
			}
			progress.dismiss();
		}
		
		/**
		 * Unzips the downloaded archive, deletes it, and imports the extracted CSV whose base name
		 * is its version number. Returns false when extraction yields no file or the import fails;
		 * the extracted file is deleted either way.
		 */
		public boolean updateDb(String database)
		{
			Log.d("SANDWICH", "Updating...");
			File updateFileZipped;
			File localDir = new File(Environment.getExternalStorageDirectory(), "Sandwich/tmp");
			if (!localDir.exists())
				localDir.mkdirs();
			
			updateFileZipped = new File(localDir, UPDATE_TEMP_FILE_NAME);
			File updateFile = unzipIt(updateFileZipped);
			updateFileZipped.delete();
			if (updateFile == null)
				return false;
			
			// The text before the first dot is parsed as a number, so "5.csv" gives 5; a name that
			// is not a number throws NumberFormatException.
			int version = Integer.parseInt(updateFile.getName().split("[.]")[0]);
			Log.d("SANDWICH", "Update Version = " + version);
			ImportExport importProd = new ImportExport(ctx, 
					new String[] {"PRODUCTS", "PRODUCTS_MEASURES"}, "Sandwich/tmp",
					updateFile.getName().split("[.]")[0], "csv");
			if (importProd.importData())
			{
				updateFile.delete();
				
				ContentValues values = new ContentValues();
				// Set only here, after a successful import, to choose the success message.
				updatedAtLeastOne = true;
				return true;
			}
			else
			{
				updateFile.delete();
				return false;
			}
		}
		
		/**
		 * Requests one version as a GET and saves the body to UPDATE_TEMP_FILE_NAME. Returns false
		 * only when an exception is thrown; a reply without an entity sets isUpdateNotNeeded and
		 * returns true.
		 */
		private boolean getDbUpdate(int ver, String database)
		{
			Log.d("SANDWICH", "Getting update file");
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("ver", String.valueOf(ver)));
            nvps.add(new BasicNameValuePair("database", database));

            // Encodes the pairs as form-style query text, for example ver=2&database=primDB.
            String paramString = URLEncodedUtils.format(nvps, "utf-8");

            try{
				// Sync.url lets the "server" preference redirect this request's host and port.
				HttpGet httpget = new HttpGet(Sync.url(ctx, URL_UPDATE_DB) + "?" + paramString);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpget);
				if (response != null) 
				{
				  	HttpEntity resEntity = response.getEntity();
				  	if (resEntity == null)
				  	{
				  		Log.d("SANDWICH", "Update not needed");
				  		isUpdateNotNeeded = true;
				  		return true;
				  	}
				  	Header enough = response.getFirstHeader("Enough");
				  	// Only the exact value "1" ends the version loop after this download.
				  	isEnough = "1".equals(enough.getValue());
				  	InputStream fis = resEntity.getContent();
				  
				  	byte data[] = new byte[BUFFER];
				  	File localDir = new File(Environment.getExternalStorageDirectory(), "Sandwich/tmp");
				  	if (!localDir.exists())
				  		localDir.mkdirs();
				  	File existingFile = new File(localDir, UPDATE_TEMP_FILE_NAME);
				  	FileOutputStream out = new FileOutputStream(existingFile);
				  	int count;
				  	// Copies the whole body in BUFFER-sized chunks into the fixed temp file,
				  	// replacing any earlier download.
				  	while ((count = fis.read(data)) > 0)
				  	{
				  		out.write(data, 0, count);
				  	}
				  	out.close();
				}
          } catch (Exception ex){
        	  Log.e("SANDWICH", "Network exception. Message: " + ex.getMessage());
        	  return false;
          }
		  return true;
		}
	}
	
	/**
	 * Builds the list from two preference checkboxes; with neither set, the task runs with an
	 * empty list and reports no update found.
	 */
	public void getDbUpdate()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		ArrayList<String> databases = new ArrayList<String>();
		if (prefs.getBoolean("users_database", false))
		{
			// These identifiers are sent as the database query parameter of each update request.
			databases.add("userDB");
		}
		if (prefs.getBoolean("primary_database", false))
		{
			databases.add("primDB");
		}
		
		UpdateDbAsync updateDb = new UpdateDbAsync(databases);
		updateDb.execute();
	}
	
	/**
	 * Updates a single database named by webId; the checkbox is unchecked if the update fails.
	 */
	public void getDb(String webId, CheckBoxPreference dbCheckBox)
	{
		UpdateDbAsync updateDb = new UpdateDbAsync(webId, dbCheckBox);
		updateDb.execute();
	}
	
	/**
	 * Extracts every entry into Sandwich/tmp and returns the file of the last entry processed. It
	 * returns null if that entry failed or the archive could not be opened. Earlier entries are
	 * written but not returned, so only a single-entry archive is fully reported through the
	 * return value.
	 */
	public File unzipIt(File zipFile)
	{
		File outputFile = null;
		File unzipDestinationDirectory = new File(Environment.getExternalStorageDirectory(), "Sandwich/tmp");
		
		try 
		{
			ZipFile zipfile = new ZipFile(zipFile, ZipFile.OPEN_READ);
			Enumeration<? extends ZipEntry> zipFileEntries = zipfile.entries();
			// Process each entry
			while (zipFileEntries.hasMoreElements()) 
			{
				// grab a zip file entry
				ZipEntry entry = zipFileEntries.nextElement();
				String currentEntry = entry.getName();
				outputFile = new File(unzipDestinationDirectory, currentEntry);
				
				BufferedInputStream is = null;
				try
				{
					// Refuse entries that would be written outside the destination directory
					if (!outputFile.getCanonicalPath().startsWith(
							unzipDestinationDirectory.getCanonicalPath() + File.separator))
						throw new IOException("Zip entry outside of target directory: " + currentEntry);
					is = new BufferedInputStream(zipfile.getInputStream(entry));
					int currentByte;
					// establish buffer for writing file
					byte data[] = new byte[BUFFER];
					
					FileOutputStream fos = new FileOutputStream(outputFile);
					BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
					
					// read and write until last byte is encountered
					while ((currentByte = is.read(data, 0, BUFFER)) != -1) 
					{
						dest.write(data, 0, currentByte);
					}
					dest.flush();
					dest.close();
					is.close();
				} 
				catch (IOException ex) 
				{
					// A failed entry resets the result to null, but a later successful entry sets
					// it again.
					Log.e("SANDWICH", "Inner unzip error: " + ex.getMessage());
					outputFile = null;
				}
			}
			
			zipfile.close();
		} 
		catch (IOException ex) 
		{
			Log.e("SANDWICH", "unzip error: " + ex.getMessage());
		}
		
		return outputFile;
	}
}
