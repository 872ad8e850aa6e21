package com.pridevel.radioapp.audioplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.pridevel.radioapp.global.UsageStats;

/*
 * Stops audio when the sleep timer runs out
 */
public class TimeAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("TimeAlarm.onReceive", "onReceive");
		// With no context there is nothing to show, store or stop, so the alarm does nothing.
		if(context!=null){
			// TODO: fix string resource
			Toast.makeText(context, "WEFUNK sleep timer - Stopping audio", Toast.LENGTH_LONG).show();
			updateSleepPreference(context);
			/*
			 * Stop any playing audio
			 */
			stopAudio(context);
			/*
			 * Log
			 */
			UsageStats.logEvent(UsageStats.EventType.EVENT, "category","feature","action","stopFromSleepAlarm");
		}
	}

	/**
	 * Update/clear sleep preference
	 *
	 * @param context
	 */
	private void updateSleepPreference(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("PrideVelPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		prefsEdit.putBoolean("sleep_timer_active", false);
		// The duration is stored as the string "0", not an int, so readers must fetch it with
		// getString.
		prefsEdit.putString("sleep_timer", "0");
		// commit() writes synchronously, so the cleared timer is saved before the receiver
		// returns.
		prefsEdit.commit();
	}

	/**
	 * Send command to stop audio to background service
	 *
	 * @param context
	 */
	private void stopAudio(Context context) {
		Intent playIntent = new Intent(context, AudioService.class);
		// This is the same action the media stop button sends, so AudioService handles the timer
		// like a stop press.
		playIntent.setAction("com.pridevel.radioapp.AUDIO_STOP");
		context.startService(playIntent);
	}
}
