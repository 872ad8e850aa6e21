package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics v2's EasyTracker: no analytics service is reached from here, so
 * it only logs what it is given. Only the members UsageStats calls.
 */
public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void setContext(Context context) {
		Log.v("EasyTracker.setContext", "context=" + context.getPackageName());
	}

	public void activityStart(Activity activity) {
		Log.v("EasyTracker.activityStart", "activity=" + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		Log.v("EasyTracker.activityStop", "activity=" + activity.getClass().getName());
	}
}
