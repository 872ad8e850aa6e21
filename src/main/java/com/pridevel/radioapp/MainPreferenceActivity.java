/*
 * Settings screen backed by the app's shared preferences file. Setup waits until the model is
 * initialized. It then loads the sections from XML, marks premium-only items, hides the upgrade
 * and developer sections according to access level, and fills in summaries. While resumed it
 * listens for changes: toggling developerPremium rebuilds the whole screen, changing sleep_timer
 * schedules or cancels an alarm that fires TimeAlarm, and changing lowMemoryMode is passed to
 * MainApplication. The initialized flag keeps onResume from using prefs and preferenceManager
 * before the deferred setup has assigned them.
 */
package com.pridevel.radioapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.pridevel.radioapp.accesslevel.AccessManager;
import com.pridevel.radioapp.audioplayer.TimeAlarm;
import com.pridevel.radioapp.global.UsageStats;
import com.pridevel.radioapp.util.InitModelUiHelper;

public class MainPreferenceActivity extends UsageTrackedPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	PreferenceManager preferenceManager;
	SharedPreferences prefs;
	
	boolean initialized = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    ActionBar ab = getSupportActionBar();
	    ab.setTitle("Settings");
	    ab.setDisplayHomeAsUpEnabled(true);

	    // The runnable runs only once InitModelUiHelper has the model initialized, so access
	    // levels are known before sections are chosen.
	    InitModelUiHelper.initIfNecessary(this, new Runnable() { public void run() {
			// Remember: this block will only run once we know that Model and such have been initialized!
			initialized = true;
			preferenceManager = getPreferenceManager();
			// Points the framework's preference storage at the same file the rest of the app
			// reads, so edits on this screen land there.
			preferenceManager.setSharedPreferencesName("PrideVelPrefs");
			prefs = getSharedPreferences("PrideVelPrefs", 0);

			addPreferenceSections();

			prefs.registerOnSharedPreferenceChangeListener(MainPreferenceActivity.this);

			updateSummaries();
	    }});
	}

	@Override
	protected void onStart() {
		super.onStart();
		UsageStats.logView("/preferences");	// Report about this activity to usage stats

	}

	@Override
	public void onResume() {
		super.onResume();
		// Before the deferred setup has run, prefs is still null, so nothing is registered or
		// refreshed.
		if (initialized) {
			prefs.registerOnSharedPreferenceChangeListener(this);   
			updateSummaries();
		}
	}

	/**
	 * Rebuilds summary texts from stored values. With a linked username such as name and favorites
	 * on, the account summary reads "name    ✔ Favorites". sleep_timer holds seconds as a string:
	 * 0 shows the idle hint, under 60 shows seconds, and larger values show rounded minutes, so 90
	 * becomes "Active: 2 minutes". A non-numeric value makes parseInt throw.
	 */
	private void updateSummaries() {
		Log.v("MainPreferenceActivity.updateSummaries", "Updating summaries!");
		Preference pref;
		String check_value;
		int seconds;

		pref = preferenceManager.findPreference("account_wefunk");
		check_value = prefs.getString("wefunk_username", "");
		if (check_value.length() > 0) {
			check_value += "    ";
			if (prefs.getBoolean("wefunk_favorites", true))
				check_value += "✔";	// Alternate raw UTF: \u2714 
			else
				check_value += "✘";	// Alternate raw UTF: \u2718
			check_value += " Favorites";
			pref.setSummary(check_value);
		} else {
			pref.setSummary("Sync your favorite songs & shows");
		}
		
		pref = preferenceManager.findPreference("sleep_timer");
		seconds = Integer.parseInt(prefs.getString("sleep_timer", "0"));
		if (seconds == 0)
			pref.setSummary("Stop audio after a delay");
		else {
			if (seconds < 60)
				pref.setSummary("Active: "+seconds+" seconds");
			else
				pref.setSummary(String.format("Active: %.0f minutes",Float.valueOf(seconds)/60));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences prefs = getSharedPreferences("PrideVelPrefs", 0);
		// Changes made while the screen is hidden are not handled here; onResume registers the
		// listener again.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Does nothing without premium access. Any active timer is cancelled first, so at most one
	 * alarm is pending. A positive delay then sets a wake-up alarm that broadcasts to TimeAlarm
	 * and marks sleep_timer_active; zero only shows the cancel message.
	 */
	private void setSleepTimer(int millisecondsFromNow) {
		if (AccessManager.hasAccess(AccessManager.Access.PREMIUM)) {

			// If there's an existing sleep_timer, get rid of it:
			if (prefs.getBoolean("sleep_timer_active", false))
				cancelSleepTimer();

			if (millisecondsFromNow > 0) {
				Intent intent = new Intent(this, TimeAlarm.class);
				// Uses the same intent and request code as cancelSleepTimer, so the cancel there
				// matches this pending alarm.
				PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millisecondsFromNow, sender);

				// Remember that the sleep timer is active:
				SharedPreferences.Editor prefsEdit = prefs.edit();
				prefsEdit.putBoolean("sleep_timer_active", true);
				prefsEdit.commit();

				Toast.makeText(this, "Sleep timer is on!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "Canceled sleep timer", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void cancelSleepTimer() {
		Intent intent = new Intent(this, TimeAlarm.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);

		// Remember that the sleep timer has been canceled:
		SharedPreferences.Editor prefsEdit = prefs.edit();
		prefsEdit.putBoolean("sleep_timer_active", false);
		prefsEdit.commit();
	}
	
	/**
	 * Sections appear in call order. The upgrade section is added only for users without premium,
	 * and each init call adjusts the items it just added.
	 */
	private void addPreferenceSections() {
		if (!AccessManager.hasAccess(AccessManager.Access.PREMIUM)) {
			addPreferencesFromResource(R.xml.preferences_upgrade);
			initPreferencesSectionUpgrade(preferenceManager);
		}

		addPreferencesFromResource(R.xml.preferences_display);
		initPreferenceSectionDisplay(preferenceManager);

		addPreferencesFromResource(R.xml.preferences_playback);
		initPreferenceSectionPlayback(preferenceManager);

		addPreferencesFromResource(R.xml.preferences_accountlinks);
		initPreferenceSectionAccountlinks(preferenceManager);
		
		addPreferencesFromResource(R.xml.preferences_developer);
		initPreferencesSectionDeveloper(preferenceManager);

	}

	/**
	 * Non-developers never see the developer section.
	 */
	private void initPreferencesSectionDeveloper(PreferenceManager preferenceManager) {
		if (!AccessManager.hasAccess(AccessManager.Access.DEVELOPER)) {
			getPreferenceScreen().removePreference(findPreference("developer"));
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) { 
		// Clicks are not handled here:
	    preference.getKey();
	    // Returning false leaves click handling to the framework and the preferences themselves.
	    return false;
	}
	
	private void initPreferenceSectionAccountlinks(PreferenceManager preferenceManager) {
		checkPremiumItem("linked_accounts", true);
	}
	
	private void initPreferenceSectionPlayback(PreferenceManager preferenceManager) {
		checkPremiumItem("sleep_timer", true);
	}

	private void initPreferenceSectionDisplay(PreferenceManager preferenceManager) {
		checkPremiumItem("display_keep_screen_on", true);

		SharedPreferences settings = getSharedPreferences("PrideVelPrefs", 0);
		// The option is removed while the flag is off, so it shows only while low-memory mode is
		// on, letting the user turn it off.
		if (!settings.getBoolean("lowMemoryMode", false)) {
			// Only show the lowMemoryMode option while it is active:
			((PreferenceCategory)findPreference("display")).removePreference(findPreference("lowMemoryMode"));
		}
	}

	private void initPreferencesSectionUpgrade(PreferenceManager preferenceManager) {
		if (AccessManager.hasAccess(AccessManager.Access.PREMIUM)) {
			getPreferenceScreen().removePreference(findPreference("upgrade"));
		}
	}
	
	/**
	 * For users without premium, leaveVisible true keeps the item, appends " ☆ Premium" to its
	 * title and disables it; false removes it. Premium users see the item unchanged.
	 */
	private void checkPremiumItem(String preferenceKey, boolean leaveVisible) {
		// Leave it visible if instructed to do so:
		if (!AccessManager.hasAccess(AccessManager.Access.PREMIUM)) {
			Preference pref = findPreference(preferenceKey);
			if (leaveVisible) {
				String newTitle = pref.getTitle() + "  ☆ Premium";
				pref.setTitle(newTitle);
				pref.setEnabled(false);
			} else {
				getPreferenceScreen().removePreference(findPreference(preferenceKey));
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// The action bar's up button closes the screen.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.v("MainPreferenceActivity.onSharedPreferenceChanged", "changed pref key="+key);
		// Only developers can toggle premium here. Afterwards the screen is cleared and rebuilt,
		// so the upgrade section and premium markings match the new access level.
		if (key.equals("developerPremium")) {
			if (AccessManager.hasAccess(AccessManager.Access.DEVELOPER)) {
				if (sharedPreferences.getBoolean(key, false))
					AccessManager.addPremiumAccess(this);
				else
					AccessManager.removePremiumAccess(this);
				// Redraw the full set of options:
				getPreferenceScreen().removeAll();
				addPreferenceSections();
				updateSummaries();
			}
		} else if (key.equals("sleep_timer")) {
			// The stored value is in seconds and setSleepTimer takes milliseconds, so 300 becomes
			// 300,000.
			setSleepTimer(Integer.parseInt(sharedPreferences.getString("sleep_timer", "0"))*1000);
			updateSummaries();
		} else if (key.equals("lowMemoryMode")) {
			((MainApplication)getApplication()).setLowMemoryMode(sharedPreferences.getBoolean("lowMemoryMode", false), false);
		}
	}
}
