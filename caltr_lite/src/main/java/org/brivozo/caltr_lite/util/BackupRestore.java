package org.brivozo.caltr_lite.util;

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

import org.brivozo.caltr_lite.CaltrApp;
import org.brivozo.caltr_lite.database.Migrations;

/**
 * Class that handles Backups, Restores, and how it tracks them
 */
public class BackupRestore {
	/** Database object */
	private SQLiteDatabase db;

    /** Base directory for data (SQLite backup) */
    private File dataDir;

    /** External storage directory (backup location) */
    private File externalDir;

	/** App context */
	private CaltrApp app;

	/** Name to use for backup */
	private String name;

    /** Database file path */
    private String db_filepath;

	/**
	 * Constructor
	 * 
	 * @param ctx Context
	 * @param _name Name of the backup
	 * @param _db Database handler
	 */
	public BackupRestore(Context ctx, String _name, SQLiteDatabase _db)
	{
		// ctx must be the CaltrApp instance, or this cast throws ClassCastException.
		app = (CaltrApp) ctx;
		db = _db;
		name = _name;

        dataDir = app.getDatabasePath("PrimaryDB.sqlite").getParentFile();
        externalDir = Environment.getExternalStorageDirectory();
        db_filepath = "PrimaryDB.sqlite";
	}
	
	/** 
	 * Start the backup process 
	 * 
	 * @return Returns true if successful
	 */
	public boolean backup() {
		boolean success = false;

		// Preferences are written into the database first so they travel inside the copied file.
		// restore() pulls them back out after migrating.
		Etc.pushToPreferencesTable(app, db);

		File backup_dir = new File(externalDir, "Sandwich/backups");
		if(!backup_dir.exists()) backup_dir.mkdirs();

		File backup_file = new File(backup_dir, name + ".sbackup");
		File db_file = new File(dataDir, db_filepath);

		// If the database file is missing, this returns false and no backup file is created.
		if(db_file.exists())
		{
			try {
				// createNewFile does nothing if the file exists, and FileOutputStream truncates
				// it, so a backup with the same name is overwritten.
				backup_file.createNewFile();
				FileFunctions.copyFile(new FileInputStream(db_file), new FileOutputStream(backup_file));
				success = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return success;
	}
	
	/**
	 * Start the restore process
	 * 
	 * @return Returns true if successful
	 */
	public boolean restore() {
		boolean success = true;

        // This is read before the file is replaced and becomes the target version of the migration
        // below.
        int curVersion = db.getVersion();

		// The handle is closed before its file is replaced. If no backup exists, it stays
		// closed.
		db.close();

		File backup_dir = new File(externalDir, "Sandwich/backups");
		File backup_file = new File(backup_dir, name + ".sbackup");
		File db_file = new File(dataDir, db_filepath);
		
		if(backup_file.exists())
		{
			try {
				// The backup is copied beside the database first, so a failed copy leaves the
				// database file whole.
				File restored_file = new File(dataDir, db_filepath + ".restore");
				FileFunctions.copyFile(new FileInputStream(backup_file), new FileOutputStream(restored_file));
				if (!restored_file.renameTo(db_file))
					throw new IOException("Cannot replace " + db_file);
			} catch (FileNotFoundException e) {
				Log.e("SANDWICH", "File not found exception: " + e.getMessage());
				return false;
			} catch (IOException e) {
				Log.e("SANDWICH", "IOException: " + e.getMessage());
				return false;
			}
			
			db = app.getDb();

			// The version read from the reopened handle is the starting version passed to
			// Migrations.
			int backupVersion = db.getVersion();

			final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app);
			sharedPref.edit().putBoolean("FIRST_SYNC", true).commit();

			final Migrations migrations = new Migrations(app, backupVersion, curVersion, db);

			migrations.migrate();

			// This runs after migrate(), so preferences are read from the upgraded schema.
			Etc.pullFromPreferencesTable(app, db);
		}
		else
		{
			success = false;
		}
		
		return success;
	}
}
