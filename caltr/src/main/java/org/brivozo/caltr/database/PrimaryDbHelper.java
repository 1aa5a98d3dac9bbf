/*
 * Provides a shared SQLiteOpenHelper for the primary database file. On a writable open, if the
 * file is missing, it first copies the bundled asset so SQLite opens a prebuilt database, which is
 * why onCreate does nothing. The version number comes from a string resource; when it rises,
 * onUpgrade moves the file used before version 26, takes a backup and then runs Migrations.
 * copyDataBase can also replace the file with one from external storage.
 */
package org.brivozo.caltr.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.brivozo.caltr.R;
import org.brivozo.caltr.util.BackupRestore;
import org.brivozo.caltr.util.FileFunctions;

/**
 * Opens the primary database, copying it from the assets when it does not exist yet.
 */
public class PrimaryDbHelper extends SQLiteOpenHelper {
    private static final String OLD_DB_NAME = "PrimaryDB";
    private static final String DB_NAME = "PrimaryDB.sqlite";
    public static final int SOURCE_ASSETS = 0;
    public static final int SOURCE_TMP = 1;
    /**
     * These defaults are replaced in the constructor. Because they are static, the paths of the
     * most recently built helper apply to every instance.
     */
    private static String DB_PATH = "/data/data/org.brivozo.caltr/databases/"+ DB_NAME;
    private static String DB_DIR = "/data/data/org.brivozo.caltr/databases/";


    Context context;

    public PrimaryDbHelper(Context context) {
        // The version string must be numeric; otherwise parseInt throws NumberFormatException.
        super(context, DB_NAME, null, Integer.parseInt(context.getString(R.string.database_version)));
        this.context = context;
        // Replaces the fixed default path and folder with the ones the platform reports.
        PrimaryDbHelper.DB_PATH = context.getDatabasePath(DB_NAME).getAbsolutePath();
        PrimaryDbHelper.DB_DIR = context.getDatabasePath(DB_NAME).getParent() + File.separator;
    }


    private boolean isDatabaseExist() {
        File dbFile = new File(DB_PATH);
        return dbFile.exists();
    }


    /**
     * The copy runs before super opens the file, so the open sees the copied database and not a
     * new empty one.
     */
    @Override
    synchronized
    public SQLiteDatabase getWritableDatabase() {

        if (!isDatabaseExist()) {
            copyDataBase(SOURCE_ASSETS);
        }
        return super.getWritableDatabase();
    }

    private static volatile PrimaryDbHelper instance = null;

    /**
     * Only the context of the first call is kept; later calls return the same helper and ignore
     * their context.
     */
    public static PrimaryDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrimaryDbHelper(context);
        }
        return instance;
    }

    /**
     * SOURCE_ASSETS reads the asset named DB_NAME; any other value reads the tmp file under
     * external storage. The helper is closed first, so no open handle holds the old file while it
     * is overwritten.
     */
    public void copyDataBase(int source) {
        this.close();
        InputStream myInput = null;

        try {
            if (source == SOURCE_ASSETS) {
                myInput = context.getAssets().open(DB_NAME);
            } else {
                myInput = new FileInputStream(Environment.getExternalStorageDirectory() +"/Sandwich/tmp/tmp");
            }
        } catch (IOException e) {
            Log.e("SANDWICH", "COPYDATABASE. input "+ e.getMessage());
            // Nothing to copy: the database file stays as it is.
            return;
        }

        try {
            File f = new File(DB_DIR);
            f.mkdirs();
            OutputStream myOutput = new FileOutputStream(DB_PATH);
            FileFunctions.copyFile(myInput, myOutput);
        } catch (IOException e) {
            Log.e("SANDWICH", "COPYDATABASE. output "+e.getMessage());
        }
        // Opening and closing right after the copy makes SQLite check the version now, so
        // onUpgrade runs on the copied file. This open also happens when writing the output
        // failed.
        super.getWritableDatabase().close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // move the database file used before version 26
        if (oldVersion < 26) {
            File oldDb = new File(DB_DIR +OLD_DB_NAME);
            if (oldDb.exists()) {
                oldDb.renameTo(new File(DB_PATH));
            }
        }

        // The backup is taken before any migration, so the data survives if a step throws partway
        // through.
        BackupRestore backupObj = new BackupRestore(this.context, "upgradeDBbackup", db);
        backupObj.backup();
        Migrations migrations = new Migrations(this.context, oldVersion, newVersion, db);
        migrations.migrate();
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

}
