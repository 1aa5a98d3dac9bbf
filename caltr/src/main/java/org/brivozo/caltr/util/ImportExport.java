/*
 * Moves user data between the app's SQLite database and files under external storage. exportData
 * copies the current shared preferences into the PREFERENCES row when that table is requested. It
 * then has DataXmlExporter write the chosen tables as fileName.xml into Sandwich/tmp, has Compress
 * zip that into dir as fileName.zip, and calls Etc.deleteTemp. importData prefers fileName.zip in
 * dir and unzips it into Sandwich/tmp, otherwise it takes fileName.extension from dir directly. It
 * stores the result in the shared file field, which parseCSV then reads to insert products with
 * new UUIDs, plus their measure links.
 */
package org.brivozo.caltr.util;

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

import org.brivozo.caltr.CaltrApp;
import org.brivozo.caltr.database.DbFuncs;
import org.brivozo.caltr.models.Product;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ImportExport {
    /**
     * Extension strings; importData uses only ZIP, to look for the archive before the plain file.
     */
    public static final String CSV = "csv";
    public static final String XML = "xml";
    public static final String ZIP = "zip";


    Context context;
    private String fileName;
    private String extension;
    private String dir;
    private String[] tables;
    /**
     * Set by importData just before it calls parseCSV, which reads from it; it is null until an
     * import has found a file.
     */
    File file;
    CaltrApp app;

    HashMap<Long, Long> userProductsMap = new HashMap<Long, Long>();

    /**
     * Exports the default set Etc.USER_TABLES; app is the application context cast to CaltrApp, so
     * a different Application class would throw ClassCastException here.
     */
    public ImportExport(Context context, String dir, String fileName, String extension) {
        this.context = context;
        this.fileName = fileName;
        this.extension = extension;
        this.dir = dir;
        this.tables = Etc.USER_TABLES;
        app = (CaltrApp) context.getApplicationContext();
    }

    /**
     * Same as the other constructor, but with the caller choosing which tables exportData writes.
     */
    public ImportExport(Context context, String[] tables, String dir, String fileName, String extension) {
        this.context = context;
        this.tables = tables;
        this.fileName = fileName;
        this.extension = extension;
        this.dir = dir;
        app = (CaltrApp) context.getApplicationContext();
    }

    /**
     * Returns true only when the XML export, the zip and Etc.deleteTemp all finish without an
     * IOException; any such exception is logged and yields false.
     */
    public boolean exportData() {
        // An unmounted storage state is only logged; the export still goes ahead.
        if (! (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ))) {
            Log.w("SANDWICH", "There is no permission to sdcard");
        }

        boolean success = false;
        // The match against "PREFERENCES" is exact and case-sensitive; refreshing the row first
        // makes the export carry the current settings.
        if (Arrays.asList(tables).contains("PREFERENCES")) updatePreferencesTable();
        DataXmlExporter dxe = new DataXmlExporter(app.getDb(),"Sandwich/tmp", fileName);
        try {
            dxe.export("PrimaryDB", tables);
            // Zips Sandwich/tmp/fileName.xml into dir/fileName.zip, so the name given to
            // DataXmlExporter and the name zipped here must stay in step.
            Compress cmp = new Compress("Sandwich/tmp",fileName+".xml",dir,fileName+".zip");
            cmp.zip();
            // Reached only if export and zip succeeded; after an IOException the temp folder is
            // left alone.
            Etc.deleteTemp();
            success = true;
        } catch (IOException e) {
            Log.e("SANDWICH","Export Error: "+ e.getMessage());
        }
        return success;
    }
    /**
     * Returns true only when an input file was found and parseCSV completed; a missing directory
     * or file gives false, while parse errors other than IOException are not caught here.
     */
    public boolean importData() {
        if (! (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ))) {
            Log.w("SANDWICH", "There is no permission to sdcard");
        }
        boolean success = false;

        // dir is relative to the external storage root, not an absolute path.
        File importDir = new File(Environment.getExternalStorageDirectory(), dir);
        if(!importDir.exists()) {
            Log.e("SANDWICH","Import: Directory not found");
        } else {
            // For fileName "backup" and extension "csv", backup.zip is tried first, then
            // backup.csv in the same directory.
            file = new File(importDir,fileName + "." + ZIP);

            if (!file.exists()) {
                file = new File(importDir,fileName + "." + extension);
                if (!file.exists()) {
                    Log.e("SANDWICH","File " + file.getName() + " not found");
                    return success;
                }
            } else {
                // The archive is unpacked into Sandwich/tmp and must contain fileName.extension,
                // or the import stops with false.
                Compress cmpr = new Compress(dir,file.getName(),"Sandwich/tmp",null);
                cmpr.unzip();
                file = new File(Environment.getExternalStorageDirectory()+ "/Sandwich/tmp" , fileName + "." + extension);
                if (!file.exists()) {
                    Log.e("SANDWICH","File " + file.getName() + " not found");
                    return success;
                }
            }

            // then parsing it...
            try {
                // The file is parsed as semicolon-separated CSV whatever its extension is.
                parseCSV();
                // Also runs when the file was read straight from dir rather than unzipped.
                Etc.deleteTemp();
                success = true;
            } catch (IOException e) {
                Log.e("SANDWICH","Parsing IOException: "+  e.toString());
            }

        }
        return success;
    }


    /**
     * Writes the settings into the single PREFERENCES row with _id 0: booleans become 1 or 0,
     * stat_type is parsed as an int, and the other values are stored as the strings they are saved
     * as.
     */
    private void updatePreferencesTable() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A non-numeric stat_type throws NumberFormatException, which this method does not catch;
        // the default "0" gives 0.
        int statType = Integer.parseInt(settings.getString("stat_type", "0"));
        int recalcRate = settings.getBoolean("recalc_rate", false) ? 1 : 0;
        int block_orientation = settings.getBoolean("is_only_portrait", false) ? 1 : 0;
        int show_time = settings.getBoolean("show_time", false) ? 1 : 0;
        int show_portion_first = settings.getBoolean("show_portion_first", true) ? 1 : 0;
        String calMax = settings.getString("settings_calmax", "0");
        String prtnMax = settings.getString("settings_prtnmax", "0");
        String fatMax = settings.getString("settings_fatmax", "0");
        String carbsMax = settings.getString("settings_carbsmax", "0");
        String weightGoal = settings.getString("settings_weight_goal", "0");

        String current_weight = settings.getString("current_weight", "0");
        String current_fat_percent = settings.getString("current_fat_percent", "0");
        String current_waist = settings.getString("current_waist", "0");
        String current_neck = settings.getString("current_neck", "0");
        String current_shoulders = settings.getString("current_shoulders", "0");
        String current_chest = settings.getString("current_chest", "0");
        String current_arm = settings.getString("current_arm", "0");
        String current_forearm = settings.getString("current_forearm", "0");
        String current_butt = settings.getString("current_butt", "0");
        String current_hip = settings.getString("current_hip", "0");
        String current_calf = settings.getString("current_calf", "0");

        String goal_fat_percent = settings.getString("settings_fat_percent_goal", "0");
        String goal_waist = settings.getString("settings_waist_goal", "0");
        String goal_neck = settings.getString("settings_neck_goal", "0");
        String goal_shoulders = settings.getString("settings_shoulders_goal", "0");
        String goal_chest = settings.getString("settings_chest_goal", "0");
        String goal_arm = settings.getString("settings_arm_goal", "0");
        String goal_forearm = settings.getString("settings_forearm_goal", "0");
        String goal_butt = settings.getString("settings_butt_goal", "0");
        String goal_hip = settings.getString("settings_hip_goal", "0");
        String goal_calf = settings.getString("settings_calf_goal", "0");

        String height = settings.getString("height", "0");
        String birthdate = settings.getString("birth_date", "0");
        String sex = settings.getString("sex", "0");
        String activityLevel = settings.getString("activity_level", "0");
        String prtn_percent = settings.getString("protein_percent", "0");
        String fat_percent = settings.getString("fat_percent", "0");
        String carbo_percent = settings.getString("carbo_percent", "0");
        String uuid = settings.getString("UUID", "");

        ContentValues cv = new ContentValues();

        // The parsed stat_type goes into the MINUS_STAT column.
        cv.put("MINUS_STAT",statType);
        cv.put("BLOCK_ORIENTATION",block_orientation);
        cv.put("CAL_MAX",calMax);
        cv.put("PRTN_MAX",prtnMax);
        cv.put("FAT_MAX",fatMax);
        cv.put("CARBS_MAX",carbsMax);
        cv.put("WEIGHT_GOAL",weightGoal);
        cv.put("WEIGHT",current_weight);
        cv.put("HEIGHT",height);
        cv.put("BIRTHDATE",birthdate);
        cv.put("SEX",sex);
        cv.put("ACTIVITY_LEVEL",activityLevel);
        cv.put("PRTN_PERCENT",prtn_percent);
        cv.put("FAT_PERCENT",fat_percent);
        cv.put("CARBO_PERCENT",carbo_percent);

        cv.put("CURRENT_FAT_PERCENT",current_fat_percent);
        cv.put("CURRENT_WAIST", current_waist);
        cv.put("CURRENT_NECK", current_neck);
        cv.put("CURRENT_SHOULDERS", current_shoulders);
        cv.put("CURRENT_CHEST", current_chest);
        cv.put("CURRENT_ARM", current_arm);
        cv.put("CURRENT_FOREARM", current_forearm);
        cv.put("CURRENT_BUTT", current_butt);
        cv.put("CURRENT_HIP", current_hip);
        cv.put("CURRENT_CALF", current_calf);

        cv.put("GOAL_FAT_PERCENT",goal_fat_percent);
        cv.put("GOAL_WAIST", goal_waist);
        cv.put("GOAL_NECK", goal_neck);
        cv.put("GOAL_SHOULDERS", goal_shoulders);
        cv.put("GOAL_CHEST", goal_chest);
        cv.put("GOAL_ARM", goal_arm);
        cv.put("GOAL_FOREARM", goal_forearm);
        cv.put("GOAL_BUTT", goal_butt);
        cv.put("GOAL_HIP", goal_hip);
        cv.put("GOAL_CALF", goal_calf);

        cv.put("CURRENT_FAT_PERCENT",current_fat_percent);
        cv.put("CURRENT_FAT_PERCENT",current_fat_percent);


        // rawQuery compiles the SELECT, so a missing RECALC_RATE column throws SQLiteException
        // here; the three puts below are then skipped, and the later insert or update names only
        // columns that exist.
        try {
            Cursor c = app.getDb().rawQuery("select RECALC_RATE from PREFERENCES",null);
            c.close();
            cv.put("SHOW_TIME",show_time);
            cv.put("RECALC_RATE",recalcRate);
            cv.put("UUID",uuid);

        } catch (SQLiteException e) {
            Log.e("SANDWICH","Does not have RECALC_RATE in PREFERENCES table");
        }

        // Same column probe for SHOW_PORTION_FIRST, so that older table layouts still take the
        // rest of the values.
        try {
            Cursor c = app.getDb().rawQuery("select SHOW_PORTION_FIRST from PREFERENCES",null);
            c.close();
            cv.put("SHOW_PORTION_FIRST",show_portion_first);
        } catch (SQLiteException e) {
            Log.e("SANDWICH","Does not have SHOW_PORTION_FIRST in PREFERENCES table");
        }
        // An empty table gets a new row with _id 0; otherwise the row with _id 0 is updated. A
        // missing table aborts only this write, with a log.
        try {
            Cursor c = app.getDb().rawQuery("select * from PREFERENCES",null);
            if (c.getCount() == 0) {
                cv.put("_id",0);
                DbFuncs.insert(app.getDb(), "PREFERENCES", null, cv);
            } else {
                DbFuncs.update(app.getDb(),"PREFERENCES", cv, "_id= 0", null);
            }
            c.close();
        } catch (SQLiteException e) {
            Log.w("SANDWICH","There is no Preferences table yet");
            Log.e("SANDWICH",e.getMessage());
        }
    }

    /**
     * Case-insensitive linear search returning the first matching index, or -1; for example "name"
     * in {"_id","NAME"} gives 1. A null element throws NullPointerException, while null array
     * entries just never match.
     */
    private int indexInStringArray(String element, String[] ar){
        for (int i=0; i<ar.length; i++) {
            if (element.equalsIgnoreCase(ar[i])) {
                return i;
            }
        }
        return -1;
    }


    /**
     * The first row holds the headers, and each column is found by name regardless of its
     * position. A header that is missing gives index -1, and a bad number throws
     * NumberFormatException; both propagate out of importData. New ids continue after the current
     * MAX(_id) of PRODUCTS and of PRODUCTS_MEASURES.
     */
    private void parseCSV() throws IOException {
        Log.d("SANDWICH","Parsing csv...");
        CSVReader reader = new CSVReader(new FileReader(file),';');
        String [] nextLine;
        // readNext returns null when the file has no rows at all, which is reported as an
        // IOException.
        String [] csvHeaders = reader.readNext();
        if (csvHeaders == null)
            throw new IOException("Empty file");
        Log.w("SANDWICH","csvHeaders length = "+  csvHeaders.length);
        int productId;
        int measureId;
        Cursor c = app.getDb().rawQuery("select MAX(_id) from PRODUCTS" ,null);
        c.moveToFirst();
        productId = c.getInt(0);
        c.close();
        c = app.getDb().rawQuery("select MAX(_id) from PRODUCTS_MEASURES" ,null);
        c.moveToFirst();
        measureId = c.getInt(0);
        c.close();
        int importedCount = 0;
        // The UUIDs already stored are read once, before any row is inserted, and each row's UUID
        // is compared against this list.
        Cursor crsr = app.getDb().rawQuery("select UUID from PRODUCTS" ,null);
        String[] uuids = new String[crsr.getCount()];
        int index = 0;
        if (crsr.moveToFirst()) {
            do{
                uuids[index] = crsr.getString(0);
                index++;
            } while(crsr.moveToNext());
        }
        crsr.close();
        ContentValues cv = new ContentValues();

        while ((nextLine = reader.readNext()) != null) {
            Product prod = new Product(app);
            // The id is taken for every row, even one skipped as a duplicate; with MAX(_id) 10, a
            // skipped first row uses 11 and the next new product gets 12.
            prod.id = ++productId;
            // "&quot;" in text fields is turned back into a double quote.
            prod.name = nextLine[indexInStringArray("NAME",csvHeaders)].replace("&quot;","\"");
            prod.name_low = (prod.name).toLowerCase();
            prod.manufacturer = nextLine[indexInStringArray("MANUFACTURER",csvHeaders)].replace("&quot;","\"");
            prod.manufacturer_low = (prod.manufacturer).toLowerCase();
            // A decimal comma is turned into a point, so "3,5" parses as 3.5.
            prod.calories = Float.parseFloat(nextLine[indexInStringArray("CALLORIES",csvHeaders)].replace(',','.'));
            prod.protein = Float.parseFloat(nextLine[indexInStringArray("PROTEIN",csvHeaders)].replace(',','.'));
            prod.fat = Float.parseFloat(nextLine[indexInStringArray("FAT",csvHeaders)].replace(',','.'));
            prod.carbohydrates = Float.parseFloat(nextLine[indexInStringArray("CARBOHYDRATES",csvHeaders)].replace(',','.'));

            prod.barcode = nextLine[indexInStringArray("BARCODE",csvHeaders)].replace("&quot;","\"");
            try {
                // An empty or non-numeric NETTO becomes -1, and that value keeps the column out of
                // the insert below.
                prod.netto = Float.parseFloat(nextLine[indexInStringArray("NETTO",csvHeaders)].replace("&quot;","\""));
            } catch (NumberFormatException e) {
                prod.netto = -1f;
            }
            prod.tags = nextLine[indexInStringArray("TAGS",csvHeaders)].replace("&quot;","\"").toLowerCase();
            prod.uuid = nextLine[indexInStringArray("UUID",csvHeaders)];
            // Only rows whose UUID matches no existing one, ignoring case, are inserted; the
            // others are counted out entirely, measures included.
            if (indexInStringArray(prod.uuid, uuids) == -1) {
                cv.put("_id",prod.id);
                cv.put("NAME",prod.name);
                cv.put("NAME_LOW",prod.name_low);
                cv.put("MANUFACTURER",prod.manufacturer);
                cv.put("MANUFACTURER_LOW",prod.manufacturer_low);
                cv.put("CALLORIES",prod.calories);
                cv.put("PROTEIN",prod.protein);
                cv.put("FAT",prod.fat);
                cv.put("CARBOHYDRATES",prod.carbohydrates);
                cv.put("BARCODE",prod.barcode);
                if (prod.netto!=-1f) cv.put("NETTO",prod.netto);
                cv.put("TAGS",prod.tags);
                cv.put("UUID",prod.uuid);

                DbFuncs.insert(app.getDb(),"PRODUCTS",null,cv);
                // cv is reused for every insert, so it must be cleared, or the previous row's
                // values would carry into the next.
                cv.clear();

                importedCount++;
                // The measures column holds comma-separated measure ids; empty pieces are skipped,
                // so "3,,7" adds two PRODUCTS_MEASURES rows with MEASURESFK 3 and 7. Both link to
                // the productId just inserted, and each gets the next measureId.
                String measures = nextLine[indexInStringArray("measures",csvHeaders)];
                for (String measure:measures.split(",")) {
                    if (!(measure.length() == 0)) {
                        measureId++;
                        cv.put("_id",measureId);
                        cv.put("MEASURESFK",Integer.parseInt(measure));
                        cv.put("PRODUCTSFK",productId);
                        DbFuncs.insert(app.getDb(),"PRODUCTS_MEASURES",null,cv);
                        cv.clear();
                    }
                }

            }

        }
        // The count covers only the inserted products, not the rows skipped as duplicates.
        Log.v("SANDWICH","Import complete. Imported " + importedCount + " products");
    }


    /**
     * The node must be an Element or the cast throws ClassCastException; an absent or non-numeric
     * attribute fails to parse and yields 0.
     */
    private float parseFloatOrZero(Node item, String attribute) {
        float result = 0;
        try {
            result = Float.parseFloat(((Element) item).getAttribute(attribute));
        } catch (NumberFormatException e) {
            //use default = 0
        }
        return result;
    }

    /**
     * Integer counterpart of parseFloatOrZero: a value that cannot be parsed as an int, including
     * an absent attribute, yields 0.
     */
    private int parseIntOrZero(Node item, String attribute) {
        int result = 0;
        try {
            result = Integer.parseInt(((Element) item).getAttribute(attribute));
        } catch (NumberFormatException e) {
            //use default = 0
        }
        return result;
    }
}
