/*
 * Reports every start and stop of this preference screen activity to the usage statistics, calling
 * the superclass first in both; subclasses inherit the tracking.
 */
package com.pridevel.radioapp;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.pridevel.radioapp.global.UsageStats;

public class UsageTrackedPreferenceActivity extends SherlockPreferenceActivity {
	
	@Override
	protected void onStart() {
		super.onStart();
		UsageStats.onActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		UsageStats.onActivityStop(this);
	}
}
