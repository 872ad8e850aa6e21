/*
 * Shows the app name with the installed version appended, plus the support address, and logs a
 * page view each time the screen starts; the action bar's up arrow closes it.
 */
package com.pridevel.radioapp;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.pridevel.radioapp.global.UsageStats;

/**
 * The app's name, version and support address.
 */
public class AboutActivity extends UsageTrackedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// If the package lookup below fails, this stays empty and the title is the bare app name.
		String versionText = "";
		try {
			versionText = " v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.app_name) + versionText);
		((TextView) findViewById(R.id.about_support)).setText(getString(R.string.support_email_address));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Logged in onStart rather than onCreate, so coming back to the screen counts as another
		// view.
		UsageStats.logView("/about");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
