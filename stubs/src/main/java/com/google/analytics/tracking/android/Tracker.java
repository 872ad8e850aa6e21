package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Stand-in for Google Analytics v2's Tracker: it logs each hit instead of sending it. Only the
 * members UsageStats calls.
 */
public class Tracker {
	public void sendView(String appScreen) {
		Log.v("Tracker.sendView", "view=" + appScreen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.v("Tracker.sendEvent", "category=" + category + ", action=" + action + ", label=" + label + ", value=" + value);
	}

	public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
		Log.v("Tracker.sendTiming", "category=" + category + ", ms=" + intervalInMilliseconds + ", name=" + name + ", label=" + label);
	}

	public void setCustomDimension(int index, String value) {
		Log.v("Tracker.setCustomDimension", "index=" + index + ", value=" + value);
	}

	public void setCustomMetric(int index, Long value) {
		Log.v("Tracker.setCustomMetric", "index=" + index + ", value=" + value);
	}
}
