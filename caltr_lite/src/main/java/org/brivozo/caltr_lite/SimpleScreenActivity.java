package org.brivozo.caltr_lite;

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
		// Both branches below write into R.id.asa_lic, so this layout must contain that view.
		setContentView(R.layout.about_screen_layout);

		String type = getIntent().getStringExtra("TYPE");

		String curVer = "";
		int curVerCode = 0;
		// If the lookup fails, the about text shows an empty version name and code 0.
		try {
			// Flags 0 fetch only basic package info, which is enough for versionName and
			// versionCode.
			PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			curVer = pkgInfo.versionName;
			curVerCode = pkgInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("SANDWICH", "Cannot get version name!");
		}
		// Without TYPE, or with any value other than HOW_TO_BUY, the about text shows.
		if ("HOW_TO_BUY".equals(type)) {
			setTitle("Как купить полную версию");
			((TextView) findViewById(R.id.asa_lic)).setText(getString(R.string.how_to_buy_text));
		} else {
			setTitle(R.string.about_booter);
			((TextView) findViewById(R.id.asa_lic)).setText(getString(R.string.app_name) + " версия " + curVer + "\n" + "Код "
					+ curVerCode + "\n" + "Версия БД " + getString(R.string.database_version)
					+ "\n\nCopyright © Example Studio, 2011-2013" + "\n\n\n" + "This software contains parts released under Apache Software License, Version 2.0." + "\n\n" + getString(R.string.apache20lic));
		}
	}

}
