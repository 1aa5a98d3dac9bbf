/*
 * Lists the backup files found in Sandwich/backups on external storage under readable labels, and
 * returns the chosen file's name without its extension in the "FILENAME" extra. onCreate builds
 * backupNames for display and cv, which maps each label back to its file name. onListItemClick
 * looks the label up by list position.
 */
package org.brivozo.caltr_lite.dialogs;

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

import org.brivozo.caltr_lite.R;

/** Activity for showing dialog box with list of all available backups*/

public class ChooseBackupDialog extends ListActivity {
	// for operating with backups and filenames
	ContentValues cv = new ContentValues();
	/**
	 * Labels in display order; the list row at position i shows backupNames.get(i), which is also
	 * the key into cv.
	 */
	ArrayList<String> backupNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.cbd_header));
		File dir = new File(Environment.getExternalStorageDirectory(),
				"Sandwich/backups");

		// read backups
		if (!dir.exists()) {
			Toast.makeText(this,
					getString(R.string.cbd_cannot_find_backup), Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		} else {
			// listFiles gives null when the directory cannot be listed. That case finishes without
			// setResult, so the caller sees RESULT_CANCELED.
			File[] fileList = dir.listFiles();
			if (fileList == null) {
				Toast.makeText(this,
						getString(R.string.backup_file_not_found),
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				String backupName;
				for (File item : fileList) {
					// Only names containing "backup" are listed. The two fixed backup files get
					// labels from string resources and are inserted at the front, which the later
					// reverse moves to the end.
					if (item.getName().contains("backup")) {
						if (item.getName()
								.equals("upgradeDBbackup.sbackup")) {
							backupName = getString(R.string.cbd_upgrade_backup);
							backupNames.add(0, backupName);
							cv.put(backupName, item.getName());
						} else if (item.getName().equals(
								"themeChangeDBbackup.sbackup")) {
							backupName = getString(R.string.cbd_theme_backup);
							backupNames.add(0, backupName);
							cv.put(backupName, item.getName());
						} else {
							// A name of the form prefix_Y-M-D_H-M.ext splits into four parts and
							// is shown as D.M.Y H:M. Any other shape, including parts without
							// enough dashes, falls back to the raw file name.
							String[] bNameParts = item.getName()
									.split("[_\\.]");
							if (bNameParts.length == 4) {
								String[] d = bNameParts[1].split("-");
								String[] t = bNameParts[2].split("-");
								try {
								backupName = d[2] + "." + d[1] + "." + d[0] + " "
										+ t[0] + ":" + t[1];
								} catch (IndexOutOfBoundsException e) {
									// if format of backup differs from recognized for some reason 
									backupName = item.getName();
								}
							} else {
								backupName = item.getName();
							}
							backupNames.add(backupName);
							// Equal labels share one cv key, so a later file replaces the mapping
							// of an earlier one.
							cv.put(backupName, item.getName());
						}
					}
				}
				Collections.reverse(backupNames);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, backupNames);
				setListAdapter(adapter);
			}
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent backupChosingIntent = new Intent();
		backupChosingIntent.putExtra("FILENAME",
				stripExtension(cv.getAsString(backupNames.get(position))));
		setResult(RESULT_OK, backupChosingIntent);
		finish();
	}

	// stripping file extension from its name
	static String stripExtension(String str) {
		// Cuts at the last dot only, so "a.b.sbackup" gives "a.b"; a name without a dot is
		// returned unchanged.
		if (str == null)
			return null;
		int pos = str.lastIndexOf(".");
		if (pos != -1)
			str = str.substring(0, pos);
		return str;
	}
}
