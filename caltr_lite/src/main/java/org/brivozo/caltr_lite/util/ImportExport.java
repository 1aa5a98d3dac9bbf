/*
 * Moves user data between the app's SQLite database and files on external storage. exportData
 * first copies the current SharedPreferences into the PREFERENCES row when that table is among
 * those exported. It then writes the chosen tables to <fileName>.xml under Sandwich/tmp and hands
 * that file to Compress to produce <fileName>.zip in the target directory. importData looks for
 * <fileName>.zip, unzipping it into Sandwich/tmp, or else <fileName>.<extension>, and parseCSV
 * reads that file as semicolon-separated product rows, inserting each new product with its measure
 * links. importData stores the located file in the file field, and parseCSV reads that field, so
 * parseCSV depends on importData running first.
 */
package org.brivozo.caltr_lite.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.brivozo.caltr_lite.CaltrApp;
import org.brivozo.caltr_lite.database.DbFuncs;
import org.brivozo.caltr_lite.models.Product;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ImportExport {
	/**
	 * Table names passed to the XML exporter; only whether PREFERENCES is present is checked here.
	 * Import always writes PRODUCTS and PRODUCTS_MEASURES, whatever this holds.
	 */
	private String[] tables;
	/**
	 * Set by importData to the located data file and read by parseCSV; null until importData
	 * reaches it.
	 */
	File file;
	Context context;
	private String fileName;
	/**
	 * Extension of the data file expected inside the zip or beside it, e.g. "csv" means
	 * <fileName>.csv.
	 */
	private String extension;
	private String dir;
    /**
     * Supplies the shared database through getDb(); the context's application must be a CaltrApp
     * or the constructor cast throws ClassCastException.
     */
    CaltrApp app;

	public static final String CSV = "csv";
	public static final String ZIP = "zip";
	public static final String XML = "xml";

	HashMap<Long, Long> userProductsMap = new HashMap<Long, Long>();

	/**
	 * Initialization
	 * 
	 * @param context
	 */
	public ImportExport(Context context, String dir, String fileName, String extension) {
		this.context = context;
		this.fileName = fileName;
		this.extension = extension;
		this.dir = dir;
		tables = Etc.USER_TABLES; // By default, export/import only user tables
        app = (CaltrApp) context.getApplicationContext();
	}

	/**
	 * 
	 * @param context
	 * @param tableNames
	 */
	public ImportExport(Context context, String[] tableNames, String dir, String fileName, String extension) {
		this.context = context;
		// The caller's array reference is stored without copying, so later changes to that array
		// change what exportData exports.
		this.tables = tableNames;
		this.fileName = fileName;
		this.extension = extension;
		this.dir = dir;
        app = (CaltrApp) context.getApplicationContext();
	}

	/**
	 * Export data to a zip archive in the given directory on SD card.
	 * Note: It packs data in two steps: 1. Export to xml inside tmp directory.
	 * 2. Pack the xml into a zip in the target directory.
	 * 
	 * @return true on success
	 */
	public boolean exportData() {
		// The mount check only logs a warning; export carries on either way.
		if (!Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			Log.w("SANDWICH", "There is no permission to sdcard");
		}

		// Check if PREFERENCES table is exported to update the new values
		if (Arrays.asList(tables).contains("PREFERENCES"))
			updatePreferencesTable();

		boolean success = true;
		DataXmlExporter dxe = new DataXmlExporter(
				app.getDb(),
				"Sandwich/tmp", fileName);
		try {
			dxe.export("PrimaryDB", tables);
			// zip file and delete xml
			Compress cmp = new Compress(
					"Sandwich/tmp",
					fileName + ".xml", dir,fileName
							+ "."+ZIP);
			// Temp cleanup runs only after a successful zip; on IOException the tmp files are left
			// in place and false is returned.
			cmp.zip();
			Etc.deleteTemp();
		} catch (IOException e) {
			Log.e("SANDWICH", "Export Error: " + e.getMessage());
			success = false;
		}

		return success;
	}

	/**
	 * Import products from <Filename>.zip (decompressed to tmp first) or
	 * <Filename>.<extension> in the given directory on SD card and parse it
	 * as CSV.
	 * 
	 * @return true on success
	 */
	public boolean importData() {
		if (!Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			Log.w("SANDWICH", "There is no permission to sdcard");
		}

		// Every early exit below returns this false with a log entry, and nothing is imported
		// unless a file is found.
		boolean successfull = false;
		// Decompress to tmp
		File importDir = new File(Environment.getExternalStorageDirectory(),
				dir);
		if (!importDir.exists()) {
			Log.e("SANDWICH", "Import: Directory not found");
			return successfull;
		}
		// first search _fileName_.zip
		file = new File(importDir, fileName + "." + ZIP);
		// The zip wins when both files exist: with fileName "backup" and extension "csv",
		// backup.zip is used and a backup.csv beside it is ignored.
		if (!file.exists()) {
			// if not zip, then search _filename_._extension_
			file = new File(importDir, fileName + "." + extension);
			if (!file.exists()) {
				Log.e("SANDWICH", "File " + file.getName() + " not found");
				return successfull;
			}
		} else {
			// The archive is expanded into Sandwich/tmp, and the inner <fileName>.<extension> must
			// be there; an archive holding only other names fails the check below.
			Compress cmpr = new Compress(dir,
					file.getName(), "Sandwich/tmp", null);
			cmpr.unzip();
			file = new File(Environment.getExternalStorageDirectory()
					+ "/Sandwich/tmp", fileName + "." + extension);
			if (!file.exists()) {
				Log.e("SANDWICH", "File " + file.getName() + " not found");
				return successfull;
			}
		}
		try {
			// Only IOException is caught, so a NumberFormatException or
			// ArrayIndexOutOfBoundsException from a malformed row reaches the caller, and rows
			// inserted before it stay in the database.
			parseCSV();
		    Etc.deleteTemp();
		    successfull = true;
		} catch (IOException e) {
			Log.e("SANDWICH", "Parsing IOException: " + e.toString());
		}
		return successfull;
	}

	/**
	 * Updates Preferences table in SQLite database after SharedPreferences are
	 * updated
	 */
	@SuppressWarnings("deprecation")
	private void updatePreferencesTable() {
		// Writes every setting into the single PREFERENCES row with _id 0, inserting that row when
		// the table is empty and updating it otherwise.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Getting preferences
		int recalcRateInt;
		int is_only_portrait;
		int show_time;
		int show_portion_first;
		// stat_type is stored as a string; a non-numeric value makes parseInt throw
		// NumberFormatException, which is not caught here.
		int statType = Integer.parseInt(settings.getString("stat_type", "0"));
		// Boolean settings become 1/0 integers for SQLite; show_portion_first defaults to true,
		// the others to false.
		if (settings.getBoolean("recalc_rate", false))
			recalcRateInt = 1;
		else
			recalcRateInt = 0;
		if (settings.getBoolean("is_only_portrait", false))
			is_only_portrait = 1;
		else
			is_only_portrait = 0;
		if (settings.getBoolean("show_time", false))
			show_time = 1;
		else
			show_time = 0;
		if (settings.getBoolean("show_portion_first", true))
			show_portion_first = 1;
		else
			show_portion_first = 0;
		// Goals and measurements are copied as the strings SharedPreferences holds, with "0" when
		// unset.
		String CAL_MAX = settings.getString("settings_calmax", "0");
		String PRTN_MAX = settings.getString("settings_prtnmax", "0");
		String FAT_MAX = settings.getString("settings_fatmax", "0");
		String CARBS_MAX = settings.getString("settings_carbsmax", "0");
		String WEIGHT_GOAL = settings.getString("settings_weight_goal", "0");
		String WEIGHT = settings.getString("current_weight", "0");
		String CURRENT_FAT_PERCENT = settings.getString("current_fat_percent", "0");
		String CURRENT_WAIST = settings.getString("current_waist", "0");
		String CURRENT_NECK = settings.getString("current_neck", "0");
		String CURRENT_SHOULDERS = settings.getString("current_shoulders", "0");
		String CURRENT_CHEST = settings.getString("current_chest", "0");
		String CURRENT_ARM = settings.getString("current_arm", "0");
		String CURRENT_FOREARM = settings.getString("current_forearm", "0");
		String CURRENT_BUTT = settings.getString("current_butt", "0");
		String CURRENT_HIP = settings.getString("current_hip", "0");
		String CURRENT_CALF = settings.getString("current_calf", "0");
		String GOAL_FAT_PERCENT = settings.getString("settings_fat_percent_goal", "0");
		String GOAL_WAIST = settings.getString("settings_waist_goal", "0");
		String GOAL_NECK = settings.getString("settings_neck_goal", "0");
		String GOAL_SHOULDERS = settings.getString("settings_shoulders_goal", "0");
		String GOAL_CHEST = settings.getString("settings_chest_goal", "0");
		String GOAL_ARM = settings.getString("settings_arm_goal", "0");
		String GOAL_FOREARM = settings.getString("settings_forearm_goal", "0");
		String GOAL_BUTT = settings.getString("settings_butt_goal", "0");
		String GOAL_HIP = settings.getString("settings_hip_goal", "0");
		String GOAL_CALF = settings.getString("settings_calf_goal", "0");
		String HEIGHT = settings.getString("height", "0");
		String bDate = settings.getString("birth_date", "0");
		String sex = settings.getString("sex", "0");
		String activity_level = settings.getString("activity_level", "0");
		String PRTN_PERCENT = settings.getString("protein_percent", "0");
		String FAT_PERCENT = settings.getString("fat_percent", "0");
		String CARBO_PERCENT = settings.getString("carbo_percent", "0");
		String UUID = settings.getString("UUID", "");

		ContentValues PreferencesCV = new ContentValues();
		PreferencesCV.put("MINUS_STAT", statType);
		PreferencesCV.put("BLOCK_ORIENTATION", is_only_portrait);
		PreferencesCV.put("CAL_MAX", CAL_MAX);
		PreferencesCV.put("PRTN_MAX", PRTN_MAX);
		PreferencesCV.put("FAT_MAX", FAT_MAX);
		PreferencesCV.put("CARBS_MAX", CARBS_MAX);
		PreferencesCV.put("WEIGHT_GOAL", WEIGHT_GOAL);
		PreferencesCV.put("WEIGHT", WEIGHT);
		PreferencesCV.put("HEIGHT", HEIGHT);
		PreferencesCV.put("BIRTHDATE", bDate);
		PreferencesCV.put("SEX", sex);
		PreferencesCV.put("ACTIVITY_LEVEL", activity_level);
		PreferencesCV.put("PRTN_PERCENT", PRTN_PERCENT);
		PreferencesCV.put("FAT_PERCENT", FAT_PERCENT);
		PreferencesCV.put("CARBO_PERCENT", CARBO_PERCENT);
		PreferencesCV.put("CURRENT_FAT_PERCENT", CURRENT_FAT_PERCENT);
		PreferencesCV.put("CURRENT_WAIST", CURRENT_WAIST);
		PreferencesCV.put("CURRENT_NECK", CURRENT_NECK);
		PreferencesCV.put("CURRENT_SHOULDERS", CURRENT_SHOULDERS);
		PreferencesCV.put("CURRENT_CHEST", CURRENT_CHEST);
		PreferencesCV.put("CURRENT_ARM", CURRENT_ARM);
		PreferencesCV.put("CURRENT_FOREARM", CURRENT_FOREARM);
		PreferencesCV.put("CURRENT_BUTT", CURRENT_BUTT);
		PreferencesCV.put("CURRENT_HIP", CURRENT_HIP);
		PreferencesCV.put("CURRENT_CALF", CURRENT_CALF);
		PreferencesCV.put("GOAL_FAT_PERCENT", GOAL_FAT_PERCENT);
		PreferencesCV.put("GOAL_WAIST", GOAL_WAIST);
		PreferencesCV.put("GOAL_NECK", GOAL_NECK);
		PreferencesCV.put("GOAL_SHOULDERS", GOAL_SHOULDERS);
		PreferencesCV.put("GOAL_CHEST", GOAL_CHEST);
		PreferencesCV.put("GOAL_ARM", GOAL_ARM);
		PreferencesCV.put("GOAL_FOREARM", GOAL_FOREARM);
		PreferencesCV.put("GOAL_BUTT", GOAL_BUTT);
		PreferencesCV.put("GOAL_HIP", GOAL_HIP);
		PreferencesCV.put("GOAL_CALF", GOAL_CALF);
		PreferencesCV.put("CURRENT_FAT_PERCENT", CURRENT_FAT_PERCENT);

		// Put SHOW_TIME, RECALC_RATE and UUID only if the PREFERENCES table
		// has the RECALC_RATE column
		try {
			// rawQuery works as a column probe: a missing column makes it throw, which skips the
			// three puts. The cursor is closed at once because only whether an error occurs
			// matters.
			app.getDb().rawQuery("select RECALC_RATE from PREFERENCES", null).close();
			PreferencesCV.put("SHOW_TIME", show_time);
			PreferencesCV.put("RECALC_RATE", recalcRateInt);
			PreferencesCV.put("UUID", UUID);
		} catch (SQLiteException e) {
			Log.e("SANDWICH",
					"Does not have RECALC_RATE in PREFERENCES table");
		}
		try {
			// Probed independently of RECALC_RATE, so either group of columns can be written
			// without the other.
			app.getDb().rawQuery("select SHOW_PORTION_FIRST from PREFERENCES", null).close();
			PreferencesCV.put("SHOW_PORTION_FIRST", show_portion_first);
		} catch (SQLiteException e) {
			Log.e("SANDWICH",
					"Does not have SHOW_PORTION_FIRST in PREFERENCES table");
		}
		try {
			// If PREFERENCES does not exist this select throws, and the collected values are
			// dropped after logging.
			Cursor cur = app.getDb().rawQuery("select * from PREFERENCES", null);
			// if db is not yet created then insert data, otherwise just update
			// values of parameters
			if (cur.getCount() == 0) {
				// _id 0 is the fixed key of the one settings row and matches the update's where
				// clause below.
				PreferencesCV.put("_id", 0);
				DbFuncs.insert(app.getDb(), "PREFERENCES",
					null, PreferencesCV);
			} else {
				DbFuncs.update(app.getDb(), "PREFERENCES",
					PreferencesCV, "_id= " + 0, null);
			}
			cur.close();
		} catch (SQLiteException e) {
			Log.w("SANDWICH", "There is no Preferences table yet");
			Log.e("SANDWICH", e.getMessage());
		}
	}


	/**
	 * Linear, case-insensitive search returning the first matching index or -1; e.g. "name" in
	 * {"ID","NAME"} gives 1. Null entries in ar never match, but a null element throws
	 * NullPointerException.
	 */
	private int indexInStringArray(String element, String[] ar) {
		int index = -1;
		for (int i = 0; i < ar.length; i++)
			if (element.equalsIgnoreCase(ar[i])) {
				index = i;
				break;
			}
		return index;
	}

	/**
	 * private void parseCSV Use OpenCSV library for getting data from products
	 * table in CSV file.
	 * 
	 * @throws IOException
	 */
	private void parseCSV() throws IOException {
		// The first row is used as headers, and every field is looked up by column name, so column
		// order is free. Each looked-up name must appear, because a missing header gives index -1
		// and values[-1] throws ArrayIndexOutOfBoundsException.
		Log.d("SANDWICH", "Parsing csv...");
		// ';' separates fields, which leaves ',' free for decimal commas and for the measures
		// list.
		CSVReader reader = new CSVReader(new FileReader(file), ';');

		int productsNumber = 0;
		String[] csvHeaders = reader.readNext();
		if (csvHeaders == null)
			throw new IOException("Empty file");
		Log.w("SANDWICH", "csvHeaders length = " + csvHeaders.length);
		
		// Getting max product id
        Cursor c = app.getDb().rawQuery("select MAX(_id) from PRODUCTS", null);
        c.moveToFirst();
        int productID = c.getInt(0);
        c.close();

        // Getting max measures id
        c = app.getDb().rawQuery("select MAX(_id) from PRODUCTS_MEASURES", null);
        c.moveToFirst();
        int measuresID = c.getInt(0);
        c.close();

        // Getting current UUIDs
        Cursor crsr = app.getDb().rawQuery("select UUID from PRODUCTS", null);
        String[] uuidStarr = new String[crsr.getCount()];
        if (crsr.moveToFirst()) {
            int i = 0;
            do {
                uuidStarr[i++] = crsr.getString(0);
            }
            while (crsr.moveToNext());
        }
        crsr.close();
        ContentValues contentValues = new ContentValues();
        String[] values;
        while ((values = reader.readNext()) != null) {
            // products params
            Product product = new Product(app);
            // productID advances for every row, including skipped duplicates, so ids can have
            // gaps: with MAX(_id) 100 and rows new, existing, new, the inserts get 101 and 103.
            product.id = ++productID;

            //types
            product.name = values[indexInStringArray("NAME", csvHeaders)].replace("&quot;", "\"");
            product.name_low = product.name.toLowerCase();
            product.manufacturer = values[indexInStringArray("MANUFACTURER", csvHeaders)].replace("&quot;", "\"");
            product.manufacturer_low = product.manufacturer.toLowerCase();
            // Decimal commas are converted before parsing, e.g. "12,5" becomes 12.5; text that
            // still fails to parse throws NumberFormatException out of parseCSV.
            product.calories = Float.parseFloat(values[indexInStringArray("CALLORIES", csvHeaders)].replace(',', '.'));
            product.protein = Float.parseFloat(values[indexInStringArray("PROTEIN", csvHeaders)].replace(',', '.'));
            product.fat = Float.parseFloat(values[indexInStringArray("FAT", csvHeaders)].replace(',', '.'));
            product.carbohydrates = Float.parseFloat(values[indexInStringArray("CARBOHYDRATES", csvHeaders)].replace(',', '.'));
            product.barcode = values[indexInStringArray("BARCODE", csvHeaders)].replace("&quot;", "\"");
            try {
                // NETTO gets no comma conversion, so "12,5" fails to parse here. Any parse failure
                // stores -1, which keeps the NETTO column out of the insert.
                product.netto = Float.parseFloat(values[indexInStringArray("NETTO", csvHeaders)].replace("&quot;", "\""));
            } catch (NumberFormatException e) {
                product.netto = -1f;
            }
            product.tags = values[indexInStringArray("TAGS", csvHeaders)].replace("&quot;", "\"").toLowerCase();
            product.uuid = values[indexInStringArray("UUID", csvHeaders)];

            // Insert the new products into the database
            if (indexInStringArray(product.uuid, uuidStarr) == -1) {
                contentValues.put("_id", product.id);
                contentValues.put("NAME", product.name);
                contentValues.put("NAME_LOW", product.name_low);
                contentValues.put("MANUFACTURER", product.manufacturer);
                contentValues.put("MANUFACTURER_LOW", product.manufacturer_low);
                contentValues.put("CALLORIES", product.calories);
                contentValues.put("PROTEIN", product.protein);
                contentValues.put("FAT", product.fat);
                contentValues.put("CARBOHYDRATES", product.carbohydrates);
                contentValues.put("BARCODE", product.barcode);
                if (product.netto != -1f)
                    contentValues.put("NETTO", product.netto);

                contentValues.put("TAGS", product.tags);
                contentValues.put("UUID", product.uuid);

                DbFuncs.insert(app.getDb(), "PRODUCTS", null,
                        contentValues);
                // The same ContentValues is reused for products and measures, so clearing after
                // each insert stops keys such as NETTO from leaking into the next row.
                contentValues.clear();
                productsNumber++;

                //add measure for just added product
                //take measures from csv-file
                String line = values[indexInStringArray("measures", csvHeaders)];
                for (String str : line.split(",")) {
                    if (str.length() == 0)
                        continue;

                    measuresID++;
                    // A non-integer piece throws NumberFormatException after the product row has
                    // already been inserted.
                    int measureId = Integer.parseInt(str);
                    //fill measures content valiues
                    contentValues.put("_id", measuresID);
                    contentValues.put("MEASURESFK", measureId);
                    contentValues.put("PRODUCTSFK", productID);
                    // Insert new records to DB
                    DbFuncs.insert(app.getDb(), "PRODUCTS_MEASURES", null,
                            contentValues);
                    contentValues.clear();
                }
            }
        }

		
		Log.v("SANDWICH", "Import complete. Imported " + productsNumber + " products");
	}


	/**
	 * Reads an attribute of item as a float, giving 0 when the text is missing or not a number;
	 * item must be an Element or the cast throws ClassCastException.
	 */
	private float parseFloatOrZero(Node item, String FloatName) {
		float FloatValue;
		try {
			FloatValue = Float.parseFloat(((Element) item)
					.getAttribute(FloatName));
		} catch (NumberFormatException e) {
			FloatValue = 0;
		}
		return FloatValue;
	}

	/**
	 * Integer version of parseFloatOrZero; decimal text such as "2.5" also gives 0 because
	 * Integer.parseInt rejects it.
	 */
	private int parseIntOrZero(Node item, String IntName) {
		int IntValue;
		try {
			IntValue = Integer.parseInt(((Element) item)
					.getAttribute(IntName));
		} catch (NumberFormatException e) {
			IntValue = 0;
		}
		return IntValue;
	}
}
