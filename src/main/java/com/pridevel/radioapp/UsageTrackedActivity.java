/*
 * Reports every start and stop of the activity to the usage statistics, calling the superclass
 * first in both; subclasses inherit this tracking.
 */
package com.pridevel.radioapp;

import com.actionbarsherlock.app.SherlockActivity;
import com.pridevel.radioapp.global.UsageStats;

public class UsageTrackedActivity extends SherlockActivity {
	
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
