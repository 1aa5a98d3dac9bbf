/*
 * Lists backup files from the "Sandwich/backups" folder on external storage and returns the chosen
 * file's name, without its extension, as the "FILENAME" extra. onCreate scans the folder, turns
 * each file name that contains "backup" into a display label, and keeps the label-to-file mapping
 * in a ContentValues. onListItemClick reads the label at the clicked position, looks up its file
 * there and strips the extension.
 */
package org.brivozo.caltr.dialogs;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.brivozo.caltr.R;

public class ChooseBackupDialog extends ListActivity {

	/**
	 * Maps each display label to its file name; two files with the same label leave one entry
	 * pointing at the later file.
	 */
	ContentValues cv = new ContentValues();
	ArrayList<String> backupNames = new ArrayList<String>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(getString(R.string.cbd_header));
        
        File dir = new File(Environment.getExternalStorageDirectory(), "Sandwich/backups");
        if (!dir.exists()) {
			Toast.makeText(this, getString(R.string.cbd_cannot_find_backup), Toast.LENGTH_SHORT).show();
			this.setResult(RESULT_CANCELED);
			this.finish();
		} else {
			File[] fileList = dir.listFiles();
			// listFiles returns null when the folder cannot be read as a directory.
			if (fileList==null) {
				Toast.makeText(this, getString(R.string.backup_file_not_found), Toast.LENGTH_SHORT).show();
				this.finish();
			} else {			
				for (File item : fileList) {
					if (!item.getName().contains("backup")) continue;
					String backupName = "";
					// The two special backups are inserted at the front, so after the reversal
					// below they end up after the other entries.
					if (item.getName().equals("upgradeDBbackup.sbackup")) {
						backupName = getString(R.string.cbd_upgrade_backup);
						backupNames.add(0, backupName);
						cv.put(backupName, item.getName());
						continue;
					} else if (item.getName().equals("themeChangeDBbackup.sbackup")) {
						backupName = getString(R.string.cbd_theme_backup);
						backupNames.add(0, backupName);
						cv.put(backupName, item.getName());
						continue;
					} else {
						// A name such as "prefix_A-B-C_D-E.ext" splits on "_" and "." into four
						// parts and becomes "C.B.A D:E". Any other shape keeps the raw file name
						// as its label.
						String[] bNameParts = item.getName().split("[_\\.]");
						if (bNameParts.length == 4) {
							String[] d = bNameParts[1].split("-");
							String[] t = bNameParts[2].split("-");
							try {
							backupName = d[2]+"."+d[1]+"."+d[0]+" "+t[0]+":"+t[1];
							} catch (IndexOutOfBoundsException e) {
								backupName = item.getName();
							}
						} else {
							backupName = item.getName();
						}
					}
					
					backupNames.add(backupName);
					cv.put(backupName, item.getName());
				}
				// Reverses the order in which listFiles returned the ordinary entries.
				Collections.reverse(backupNames);
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, backupNames);
				this.setListAdapter(adapter);
			}
		}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	Intent backupChosingIntent = new Intent();
    	backupChosingIntent.putExtra("FILENAME", stripExtension(cv.getAsString(backupNames.get(position))));
    	this.setResult(RESULT_OK, backupChosingIntent);
    	this.finish();
    }
    
    
    
    /**
     * Removes the extension from the given file name.
     * 
     * @param   str                     The filename.
     * @return  The file name without an extension, the unchanged name if none is present, or null for null.    
     */
    static String stripExtension (String str) {
    	if (str == null) return null;

    	// Only the last dot counts, so "a.b.sbackup" becomes "a.b".
    	int pos = str.lastIndexOf(".");
    	if (pos == -1) return str;

    	return str.substring(0, pos);
    }
}
