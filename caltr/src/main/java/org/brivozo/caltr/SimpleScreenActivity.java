package org.brivozo.caltr;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class SimpleScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_screen_layout);
		// These defaults are what gets shown when the package lookup fails: an empty version name
		// and code 0.
		String curVer = "";
		int curVerCode = 0;
		try {
			// Flags 0 asks for no extra package details, because only the version fields are read.
			PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			curVer = pkgInfo.versionName;
			curVerCode = pkgInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("SANDWICH", "Cannot get version name!");
		}
		setTitle(R.string.about_booter);
		((TextView) findViewById(R.id.asa_lic)).setText(getString(R.string.app_name) 
														+ " в" + "ерсия" + " " + curVer
														+ "\n" + "Код" + " " + curVerCode
														+ "\n" + "Версия БД" + " " + getString(R.string.database_version)
														+ "\n\n" + "Copyright © Sample Studio, 2011-2013" + "\n\n\n" + "This software contains parts released under Apache Software License, Version 2.0." + "\n\n" + getString(R.string.apache20lic));
	}
}
