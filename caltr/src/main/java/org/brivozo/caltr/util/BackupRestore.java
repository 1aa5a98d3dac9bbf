/*
 * Copies the app's SQLite database file to and from <name>.sbackup under Sandwich/backups on
 * external storage. backup first pushes shared preferences into the PREFERENCES table so they
 * travel inside the copied file. restore closes the given handle, copies the backup beside the
 * database and renames it into place. It then reopens the database through the app, runs
 * Migrations with the restored and pre-restore versions, and pulls preferences back out of the
 * table.
 */
package org.brivozo.caltr.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.brivozo.caltr.CaltrApp;
import org.brivozo.caltr.database.Migrations;

public class BackupRestore {
  private CaltrApp app;
  private SQLiteDatabase db;
  private File dataDir;
  private File externalDir;
  private String name;
  private String db_filepath;

  public BackupRestore(Context context, String name, SQLiteDatabase db) {
    // The context must be the CaltrApp instance; any other Context throws ClassCastException here.
    this.app = (CaltrApp) context;
    this.db = db;
    this.name = name;


    // The database folder is taken from where the app places PrimaryDB.sqlite, so backup and
    // restore read and write that same file.
    this.dataDir = app.getDatabasePath("PrimaryDB.sqlite").getParentFile();
    this.externalDir = Environment.getExternalStorageDirectory();
    this.db_filepath = "PrimaryDB.sqlite";
  }

  public boolean backup() {
    boolean did_backup = false;

    // Runs before the copy so the backup holds the current settings.
    Etc.pushToPreferencesTable(app, db);

    File sandwich_backups_dir = new File(this.externalDir, "Sandwich/backups");
    if(!sandwich_backups_dir.exists()) {
      sandwich_backups_dir.mkdirs();
    }

    File backup_file = new File(sandwich_backups_dir, this.name + ".sbackup");

    // get current db 
    File current_db_file = new File(this.dataDir, this.db_filepath);

    // With no database file there is nothing to copy, and false is returned.
    if(current_db_file.exists()) {
      try {
        backup_file.createNewFile();

        FileInputStream iStream = new FileInputStream(current_db_file);
        FileOutputStream oStream = new FileOutputStream(backup_file);

        FileFunctions.copyFile(iStream, oStream); 

        did_backup = true;
      } catch(FileNotFoundException e) {
        e.printStackTrace();
      } catch(IOException e) {
        e.printStackTrace();
      }
    }

    return did_backup;
  }

  public boolean restore() {
    boolean did_restore = true;
    
    // Read before close, because the handle cannot be queried afterwards; this becomes the older
    // version passed to Migrations.
    int old_db_version = db.getVersion();
    db.close();

    File sandwich_backups_dir = new File(this.externalDir, "Sandwich/backups");
    File backup_file = new File(sandwich_backups_dir, this.name + ".sbackup");

    // get current db
    File current_db_file = new File(this.dataDir, this.db_filepath);

    if(backup_file.exists()) {
      try {
        FileInputStream iStream = new FileInputStream(backup_file);
        // copied beside the database first, so a failed copy leaves the database file whole
        File restored_file = new File(this.dataDir, this.db_filepath + ".restore");
        FileOutputStream oStream = new FileOutputStream(restored_file);

        FileFunctions.copyFile(iStream, oStream); 
        if(!restored_file.renameTo(current_db_file)) {
          throw new IOException("Cannot replace " + current_db_file);
        }
      } catch(FileNotFoundException e) {
        Log.e("SANDWICH", "File not found exception: " + e.getMessage());
        return false;
      } catch(IOException e) {
        Log.e("SANDWICH", "IOException: " + e.getMessage());
        return false;
      }

      // update database here too
      db = app.getDb();

      int new_db_version = db.getVersion(); 
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
      // Sets FIRST_SYNC to true after every successful copy.
      preferences.edit().putBoolean("FIRST_SYNC", true).commit();

      Migrations migration = new Migrations(app, new_db_version, old_db_version, db);
      migration.migrate();

      // pull the preferences back from the database
      Etc.pullFromPreferencesTable(app, db);
    } else {
      did_restore = false; 
    }

    return did_restore;
  }
}
