package org.brivozo.caltr_lite.database;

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

import org.brivozo.caltr_lite.R;
import org.brivozo.caltr_lite.util.BackupRestore;
import org.brivozo.caltr_lite.util.FileFunctions;

/**
 * Class for managing creation and upgrading of PrimaryDB
 * 
 */
public class PrimaryDbHelper extends SQLiteOpenHelper {

	/**
	 * The same name is used for the asset copied on first run and for the database file, so
	 * renaming it means renaming both.
	 */
	private static final String DB_NAME = "PrimaryDB.sqlite";
	/**
	 * Installs older than version 26 stored the file under this name; onUpgrade moves it to
	 * DB_PATH.
	 */
	private static final String OLD_DB_NAME = "PrimaryDB";
	private static volatile PrimaryDbHelper instance;
    /**
     * DB_DIR and DB_PATH are overwritten in every constructor with the folder and path the
     * platform reports.
     */
    private static String DB_DIR = "/data/data/org.brivozo.caltr_lite/databases/";
    private static String DB_PATH = DB_DIR + DB_NAME;

	/**
	 * Constant which indicates situation where database's copying should be
	 * from assets folder, while creation of empty database
	 */
	public static final int SOURCE_ASSETS = 0;
	/**
	 * Constant which indicates situation where database's copying should be
	 * from tmp storage, which is created during importing
	 */
	public static final int SOURCE_TMP = 1;
	Context context;

	/**
	 * Constructor for database
	 * 
	 * @param context
	 *            where the database will be created
	 */
	public PrimaryDbHelper(Context context) {
        // The version comes from a string resource and must parse as an int. Raising it makes
        // SQLiteOpenHelper call onUpgrade with the stored and new versions.
        super(context, DB_NAME, null, Integer.parseInt(context.getString(R.string.database_version)));
		this.context = context;
		DB_PATH = context.getDatabasePath(DB_NAME).getAbsolutePath();
		DB_DIR = context.getDatabasePath(DB_NAME).getParent() + File.separator;
	}
    private boolean isDatabaseExist(){
        File dbFile = new File(DB_PATH);
        return dbFile.exists();
    }

    @Override
    public synchronized SQLiteDatabase
    getWritableDatabase(){
        // On first use, the file is copied from assets before the helper opens it, so onCreate has
        // nothing to do.
        if(!isDatabaseExist()){
            copyDataBase(SOURCE_ASSETS);
        }
        return super.getWritableDatabase();
    }        

	/**
	 * Our factory for database
	 * 
	 * @param ctx
	 *            context in which the database will be created
	 * @return instance of PrimaryDbHelper
	 */

	public static PrimaryDbHelper getInstance(Context ctx) {
        // The first caller's context is kept for the life of the process, and later contexts are
        // ignored.
        if (instance == null) {
            instance = new PrimaryDbHelper(ctx);
        }
        return instance;
	}

	/**
	 * Copies our database from one of our storages. Use SOURCE_ASSETS in
	 * situation where you need just to create "empty" database from our db in
	 * assets folder. Use SOURCE_TMP in situation where you need to copy
	 * database from TMP storage
	 * 
	 * @param source
	 *            source of our database
	 * 
	 */
    public void copyDataBase(int source){
        // Closes any open handle before the file underneath it is replaced.
        close();
        InputStream myInput = null;
        try{
            if(source==SOURCE_ASSETS){
                myInput = context.getAssets().open(DB_NAME);
            }
            else {
                // Any source other than SOURCE_ASSETS reads the temporary import file on external
                // storage.
                myInput = new FileInputStream(Environment.getExternalStorageDirectory() + "/Sandwich/tmp/tmp");
            }
        }catch(IOException e){
            Log.e("SANDWICH", "COPYDATABASE. input " + e.getMessage());
            // Nothing to copy: the database file stays as it is.
            return;
        }
        try{
            File dbDir = new File(DB_DIR);
            dbDir.mkdirs();
            OutputStream myOutput = new FileOutputStream(DB_PATH);
            FileFunctions.copyFile(myInput,myOutput);
        }catch(IOException e){
            Log.e("SANDWICH","COPYDATABASE. output " + e.getMessage());
        }
        // Reopens the copied file, so a version older than database_version is upgraded
        // immediately.
        super.getWritableDatabase().close();
	}

	/**
	 * Inherited method for our Helper. Does nothing, the database is copied
	 * from assets instead
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	/**
	 * Inherited method for our helper, to upgrade database. Makes a backup
	 * first, then runs the migrations
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Moves the pre-26 file into place. The return value of renameTo is ignored.
        if (oldVersion < 26) {
            File oldDbFile = new File(DB_DIR + OLD_DB_NAME);
            if (oldDbFile.exists()) {
                oldDbFile.renameTo(new File(DB_PATH));
            }
        }
        // The backup is taken before the migrations, so upgradeDBbackup holds the data as it was
        // before the upgrade.
        BackupRestore backupObj = new BackupRestore(context,"upgradeDBbackup",db);
        backupObj.backup();
        Migrations migrations=new Migrations(context, oldVersion, newVersion, db);
        migrations.migrate();
	}

	/**
	 * Left empty so that lowering database_version does not throw, which the default
	 * SQLiteOpenHelper would do.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
}
