/*
 * Reports every start and stop of this fragment-based activity to the usage statistics, calling
 * the superclass first in both; subclasses inherit the tracking.
 */
package com.pridevel.radioapp;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pridevel.radioapp.global.UsageStats;

public class UsageTrackedFragmentActivity extends SherlockFragmentActivity {
	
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
