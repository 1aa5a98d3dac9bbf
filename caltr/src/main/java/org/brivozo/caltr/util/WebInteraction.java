/*
 * Downloads product database updates step by step and imports them, and zips and unzips single
 * files in Sandwich/tmp on external storage. getDbUpdate and getDb start an UpdateDbAsync task.
 * For each requested database name, that task asks for versions 1, 2, 3 and so on. Each answer is
 * saved as update_tmp.zip, unpacked by unzipIt, and its file handed to ImportExport for the
 * PRODUCTS and PRODUCTS_MEASURES tables. The loop for a database stops when the server sends the
 * Enough header set to 1, sends no body, or a step fails. A per-install UUID kept in preferences
 * names the archive that zipIt writes.
 */
package org.brivozo.caltr.util;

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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.brivozo.caltr.CaltrApp;
import org.brivozo.caltr.R;

public class WebInteraction {
    public static final String URL_UPDATE_DB = "https://203.0.113.10/getdbupdate/";
    public static final String URL_UPLOAD = "https://203.0.113.10/upload/";
    public static final int TIMEOUT_MILLISEC = 10000;
    public static final String UPDATE_TEMP_FILE_NAME = "update_tmp.zip";
    public static final int BUFFER = 2048;

    Context ctx;
    UUID uuid;
    String fileName = "myproducts";
    /**
     * "myproducts" followed by the install UUID; zipIt adds ".zip".
     */
    String zipFileName;
    CaltrApp app;

    public WebInteraction(Context ctx){
        this.ctx = ctx;
        this.app = (CaltrApp)ctx.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String uuidPref = prefs.getString("UUID", null);
        // The UUID is created once and stored under the key UUID, so later instances reuse it and
        // the zip name stays the same for this install.
        if(uuidPref == null || uuidPref.length() == 0) {
            uuid = UUID.randomUUID();
            prefs.edit().putString("UUID", uuid.toString()).commit();
        } else {
            uuid = UUID.fromString(uuidPref);
        }

        zipFileName = fileName + uuid.toString();
    }

    public File zipIt(File f){
        // Writes f as the only entry of <zipFileName>.zip in Sandwich/tmp, replacing any earlier
        // archive, and returns that archive. Returns null when reading or writing fails.
        byte[] data = new byte[BUFFER];
        File dir = new File(Environment.getExternalStorageDirectory(), "Sandwich/tmp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File zipFile = new File(dir, zipFileName + ".zip");
        FileInputStream fis;
        try {
            fis = new FileInputStream(f.getAbsolutePath());
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
            // The entry is named by f.getName() alone, so the archive holds no directory part.
            ZipEntry entry = new ZipEntry(f.getName());
            zos.putNextEntry(entry);
            int count;
            while ((count = fis.read(data)) > 0) {
                zos.write(data, 0, count);
            }

            zos.closeEntry();
            fis.close();
            zos.close();
            return zipFile;
        } catch (FileNotFoundException e) {
            Log.e("SANDWICH", "ZipIt. Message: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("SANDWICH", "ZipIt. Message: " + e.getMessage());
            return null;
        }
    }

    public void getDbUpdate(){

        // who needs what database update
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The two checkbox preferences decide which databases are requested. With neither set, the
        // task makes no request and reports that no update was found.
        ArrayList<String> databases = new ArrayList<String>();
        if(prefs.getBoolean("users_database", false)){
            databases.add("userDB");
        }
        if(prefs.getBoolean("primary_database", false)){
            databases.add("primDB");
        }
        new UpdateDbAsync(databases).execute();
    }

    public void getDb(String webId, CheckBoxPreference dbCheckBox){
        // webId is sent as the database parameter. dbCheckBox is unchecked if the download or
        // import fails.
        new UpdateDbAsync(webId, dbCheckBox).execute();
    }

    public File unzipIt(File f){
        // Returns the file of the last entry written. If an entry fails to write, the result
        // becomes null, but a later entry can set it again. If the archive cannot be opened, or a
        // canonical path cannot be resolved, extraction ends and the result so far is returned.
        File unzipDestinationDirectory = new File(Environment.getExternalStorageDirectory(), "Sandwich/tmp");
        BufferedOutputStream dest = null;
        BufferedInputStream is = null;
        ZipEntry entry;
        File outputFile = null;
        try {
            ZipFile zipFile = new ZipFile(f, ZipFile.OPEN_READ);
            Enumeration zipFileEntries = zipFile.entries();

            while(zipFileEntries.hasMoreElements())
            {
                entry = (ZipEntry) zipFileEntries.nextElement();
                String currentEntry = entry.getName();
                File entryFile = new File(unzipDestinationDirectory, currentEntry);
                // An entry named, for example, ../x resolves outside Sandwich/tmp; it is skipped
                // and the previous result is kept.
                if (!isInsideDirectory(unzipDestinationDirectory, entryFile)) {
                    Log.e("SANDWICH", "Skipping zip entry outside destination: " + currentEntry);
                    continue;
                }
                outputFile = entryFile;
                try {
                    is = new BufferedInputStream(zipFile.getInputStream(entry));
                    int currentByte;
                    // establish buffer for writing file
                    byte data[] = new byte[BUFFER];

                    // write the current file to disk

                    FileOutputStream fos = new FileOutputStream(outputFile);
                    dest = new BufferedOutputStream(fos, BUFFER);

                    // read and write until last byte is encountered
                    while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, currentByte);
                    }
                    dest.flush();
                    dest.close();
                    is.close();

                } catch (IOException e) {
                    Log.e("SANDWICH", "Inner unzip error: " + e.getMessage());
                    outputFile = null;
                }
            }
            zipFile.close();
        } catch (IOException e) {
            Log.e("SANDWICH", "unzip error: " + e.getMessage());
        }

        return outputFile;
    }

    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is added before startsWith so a sibling such as tmp2 does not match base
        // tmp, and the base directory itself does not count as inside.
        return filePath.startsWith(basePath + File.separator);
    }

    /**
     * The flags are fields because the helper methods set them and doInBackground reads them after
     * each call. isEnough, error and isUpdateNotNeeded are reset for each database;
     * updatedAtLeastOne is not, so it stays true once any database imports.
     */
    class UpdateDbAsync extends AsyncTask<Void, Void, Void>{
        ProgressDialog progress;
        boolean error = false;
        boolean isEnough = false;
        boolean isUpdateNotNeeded = false;
        boolean updatedAtLeastOne = false;
        ArrayList<String> databases;
        CheckBoxPreference dbCheckBox;

        public UpdateDbAsync(String db, CheckBoxPreference dbCheckBox){
            databases = new ArrayList<String>();
            databases.add(db);
            this.dbCheckBox = dbCheckBox;
        }
        
        /**
         * This constructor leaves dbCheckBox null, so a failure shows only the toast.
         */
        public UpdateDbAsync(ArrayList<String> databases){
            this.databases = databases;
        }

        private boolean getDbUpdate(int ver, String database){
            // Fetches one step with ver and database as URL-encoded query parameters, for example
            // ver=2&database=primDB. Returns false on any exception, and true both when the
            // archive was saved and when no entity came back.
            Log.d("SANDWICH", "Getting update file");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("ver", String.valueOf(ver)));
            params.add(new BasicNameValuePair("database", database));
            String query = URLEncodedUtils.format(params, "utf-8");

            try {

                HttpGet httpGet = new HttpGet(Sync.url(ctx, URL_UPDATE_DB) + "?" + query);
                HttpClient client = new DefaultHttpClient();
                HttpResponse response = client.execute(httpGet);
                if(response != null){
                    HttpEntity en = response.getEntity();
                    if(en == null){
                        Log.d("SANDWICH", "Update not needed");
                        isUpdateNotNeeded = true;
                        return true;
                    }
                    // Enough=1 marks the last step for this database. A body sent without an
                    // Enough header ends in the catch below, so that step counts as failed.
                    isEnough = ("1".equals(response.getFirstHeader("Enough").getValue()));
                    InputStream updateArchive = en.getContent();

                    byte[] buf = new byte[BUFFER];
                    File dir = new File(Environment.getExternalStorageDirectory(), "Sandwich/tmp");
                    if(!dir.exists()){
                        dir.mkdirs();
                    }
                    File file = new File(dir, UPDATE_TEMP_FILE_NAME);
                    FileOutputStream out = new FileOutputStream(file);
                    int count;
                    while ((count = updateArchive.read(buf)) > 0) {
                        out.write(buf, 0, count);
                    }
                    out.close();
                }
            } catch(Exception e) {
                Log.e("SANDWICH","Network exception. Message: " + e.getMessage());
                return false;
            }
            return true;
        }

        public boolean updateDb(String database){
            // The archive is deleted right after extraction, whether or not it unpacked.
            Log.d("SANDWICH", "Updating...");
            File dir = new File(Environment.getExternalStorageDirectory(), "Sandwich/tmp");
            if(!dir.exists()){
                dir.mkdirs();
            }
            File updateFile_zipped = new File(dir, UPDATE_TEMP_FILE_NAME);
            File updateFile = unzipIt(updateFile_zipped);
            updateFile_zipped.delete();
            if (updateFile == null)
                return false;

            // The extracted name up to its first dot must be an integer, for example 7.csv gives
            // 7. The same stem is passed to ImportExport as the file's base name.
            String[] name = updateFile.getName().split("[.]");
            int version = Integer.parseInt(name[0]);
            Log.d("SANDWICH", "Update Version = " + version);

            ImportExport importProd = new ImportExport(ctx, new String[]{"PRODUCTS", "PRODUCTS_MEASURES"}, "Sandwich/tmp", updateFile.getName().split("[.]")[0], "csv");

            // The extracted file is deleted in both outcomes. updatedAtLeastOne is set only on
            // success and decides which toast onPostExecute shows.
            if(importProd.importData()){
                updateFile.delete();
                ContentValues product = new ContentValues();
                updatedAtLeastOne = true;
                return true;
            } else {
                updateFile.delete();
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(ctx, ctx.getString(R.string.app_name), ctx.getString(R.string.loading_message), true);
        }

        @Override
        protected Void doInBackground(Void... params){
            boolean failed = false;
            for(String database : databases) {
                isEnough = false;
                error = false;
                isUpdateNotNeeded = false;
                Log.d("SANDWICH", "Database update. Database name = " + database);
                // Versions start at 1 for each database. The post-increment sends the current
                // number and then advances, so the requests go 1, 2, 3 until a stop flag is set.
                int version = 1;
                do {
                    Log.d("SANDWICH", "Requesting update... Version = " + version);
                    // error is assigned the inverse of the fetch result inside the test. The
                    // archive is imported only when the fetch worked and a body came back.
                    if (!(error = !getDbUpdate(version++, database))) {
                        if (!isUpdateNotNeeded) {
                            if (!updateDb(database)) {
                                error = true;
                            }
                        }
                    }
                } while (!(isEnough || error || isUpdateNotNeeded));
                // failed gathers errors across databases because error is reset for each one. It
                // is copied back so onPostExecute sees whether any database failed.
                failed |= error;
            }
            error = failed;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A failure outranks partial success: if any database failed, the connection-error
            // toast shows even when another database updated.
            if(error){
                if(dbCheckBox != null){
                    dbCheckBox.setChecked(false);
                }
                Toast.makeText(ctx, "Ошибка соединения с сервером", Toast.LENGTH_SHORT).show();

            }
            else if(!updatedAtLeastOne){ // don't care about last download; what matters is if everything was ok
                Toast.makeText(ctx, "Обновление не найдено", Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(ctx, "Обновление произведено успешно", Toast.LENGTH_SHORT).show();
            }
            progress.dismiss();
        }
    }
}
