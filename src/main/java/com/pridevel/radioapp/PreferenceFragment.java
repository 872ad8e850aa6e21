/*
 * Drives the radio app's settings screen, adapting it to the user's access level and reacting to
 * setting changes. z caches g0 as preferenceManager, gives it the "PrideVelPrefs" name and then
 * calls refreshPremiumPreferences, which loads several resource groups and marks premium-only
 * entries for non-premium users. E registers this fragment as a SharedPreferences listener and
 * refreshes summaries, and D unregisters it. onSharedPreferenceChanged schedules or cancels the
 * sleep-timer alarm, copies the low-memory flag into MainApplication, and lets developers toggle
 * premium, which broadcasts the change and rebuilds the screen. The static AccessManager.levels
 * list is the access state shared across all of this.
 */
package com.pridevel.radioapp;

import G1.h_2;

import access.AccessLevel;
import access.AccessManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.pridevel.radioapp.audioplayer.TimeAlarm;

import f.m_2;

import java.util.ArrayList;

import l1.p_2;
import l1.s_2;
import l1.u_2;

import util.Strings;

public class PreferenceFragment extends p_2 implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Assigned from g0 in z, so it stays null until z has run; D, E, updateSummaries and
     * refreshPremiumPreferences all dereference it.
     */
    public u_2 preferenceManager;
    
    @Override
    public final void D() {
        M_3 = true;
        // Paired with E, so this fragment only receives change callbacks between an E call and the
        // next D call.
        preferenceManager.c().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public final void E() {
        M_3 = true;
        preferenceManager.c().registerOnSharedPreferenceChangeListener(this);
        // Summaries are recomputed here because values may have changed while the listener was
        // unregistered.
        updateSummaries();
    }
    
    @Override
    public final void W(String key) {
        final u_2 manager = this.g0;
        if (manager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = manager.d(N(), 2132082693, null);
        Preference root = preferenceScreen;
        if (key != null) {
            root = preferenceScreen.y(key);
            if (!(root instanceof PreferenceScreen)) {
                String message = Strings.concat("Preference object with key ", key, " is not a PreferenceScreen");
                throw new IllegalArgumentException(message);
            }
        }
        Y((PreferenceScreen) root);
    }
    
    @Override
    public final boolean X(Preference preference) {
        // Always false, so no preference click is consumed here.
        return false;
    }
    
    /**
     * Loads the resource groups in a fixed order and, after each group, labels or strips entries
     * by access level; it reads preferenceManager, so z must have assigned it first.
     */
    public final void refreshPremiumPreferences() {
        ArrayList levels = AccessManager.levels;
        AccessLevel premium = AccessLevel.PREMIUM;
        if (!levels.contains(premium)) {
            this.U(2132082698);
            if (levels.contains(premium)) {
                PreferenceScreen preferenceScreen = this.g0.g;
                preferenceScreen.A(this.V("upgrade"));
                // Let the adapter rebuild its list
                s_2 adapter = preferenceScreen.P;
                if (adapter != null) {
                    Handler handler = adapter.h;
                    h_2 syncRunnable = adapter.i;
                    // Removing before posting leaves at most one pending copy of the runnable on
                    // the handler, even when several changes happen in quick succession.
                    handler.removeCallbacks(syncRunnable);
                    handler.post(syncRunnable);
                }
            }
        }
        this.U(2132082696);
        SharedPreferences sharedPreferences = preferenceManager.c();
        this.appendPremiumLabel("display_keep_screen_on");
        // Runs only when preferences exist and lowMemoryMode is false, which is also the default
        // when the key is unset.
        if (sharedPreferences != null && !sharedPreferences.getBoolean("lowMemoryMode", false)) {
            PreferenceCategory category = (PreferenceCategory) this.V("display");
            category.A(this.V("lowMemoryMode"));
            s_2 adapter = category.P;
            if (adapter != null) {
                Handler handler = adapter.h;
                h_2 syncRunnable = adapter.i;
                handler.removeCallbacks(syncRunnable);
                handler.post(syncRunnable);
            }
        }
        this.U(2132082697);
        this.appendPremiumLabel("sleep_timer");
        this.U(2132082694);
        this.appendPremiumLabel("linked_accounts");
        this.U(2132082695);
        // Only non-developers reach this block, so the "developer" entry is handled only for users
        // without DEVELOPER access.
        if (!levels.contains(AccessLevel.DEVELOPER)) {
            PreferenceScreen preferenceScreen = this.g0.g;
            preferenceScreen.A(this.V("developer"));
            s_2 adapter = preferenceScreen.P;
            if (adapter != null) {
                Handler handler = adapter.h;
                h_2 syncRunnable = adapter.i;
                handler.removeCallbacks(syncRunnable);
                handler.post(syncRunnable);
            }
        }
    }
    
    /**
     * Does nothing for premium users; otherwise it needs an entry with this key to exist, because
     * V's result is dereferenced without a check.
     */
    public final void appendPremiumLabel(String key) {
        if (!AccessManager.levels.contains(AccessLevel.PREMIUM)) {
            Preference preference = this.V(key);
            CharSequence title = preference.q;
            StringBuilder sb = new StringBuilder();
            // Worked example: the title "Sleep timer" becomes "Sleep timer  ☆ Premium".
            sb = sb.append(title);
            sb = sb.append("  ☆ Premium");
            String string = sb.toString();
            if (!TextUtils.equals(string, preference.q)) {
                preference.q = string;
                preference.g();
            }
            // Disable the preference for non-premium users
            if (preference.y) {
                preference.y = false;
                preference.h(preference.v());
                preference.g();
            }
        }
    }
    
    /**
     * Sets the summaries of the account and sleep-timer entries from stored values; either entry
     * is skipped when the screen or the entry is missing.
     */
    public final void updateSummaries() {
        SharedPreferences sharedPreferences = preferenceManager.c();
        PreferenceGroup preferenceScreen = preferenceManager.g;
        Preference sleepTimerPreference = null;
        Preference accountPreference;
        if (preferenceScreen == null) {
            accountPreference = null;
        }
        else {
            accountPreference = preferenceScreen.y("account_wefunk");
        }
        if (accountPreference != null && sharedPreferences != null) {
            String username = sharedPreferences.getString("wefunk_username", "");
            boolean empty = username.isEmpty();
            // With a username, favorites default to true, so "dj" with no stored flag gives "dj
            // ✔ Favorites", and a false flag shows ✘.
            if (!empty) {
                boolean favorites = sharedPreferences.getBoolean("wefunk_favorites", true);
                String emoji = "✔";
                if (favorites == false) {
                    emoji = "✘";
                }
                StringBuilder sb = new StringBuilder();
                sb = sb.append(username);
                sb = sb.append("    ");
                sb = sb.append(emoji);
                sb = sb.append(" Favorites");
                String string = sb.toString();
                accountPreference.u(string);
            }
            else {
                String summary = "Sync your favorite songs & shows";
                accountPreference.u(summary);
            }
        }
        PreferenceGroup preferenceScreen2 = preferenceManager.g;
        if (preferenceScreen2 != null) {
            sleepTimerPreference = preferenceScreen2.y("sleep_timer");
        }
        // The stored value is a string of seconds with a default of "0"; a non-numeric value makes
        // parseInt throw NumberFormatException.
        String sleepTimer = sharedPreferences.getString("sleep_timer", "0");
        if (sleepTimerPreference != null) {
            if (sleepTimer != null) {
                int duration = Integer.parseInt(sleepTimer);
                if (duration == 0) {
                    String summary = "Stop audio after a delay";
                    sleepTimerPreference.u(summary);
                }
                else {
                    int secondsPerMinute = 60;
                    // Below one minute the raw seconds are shown, so 45 gives "Active: 45
                    // seconds".
                    if (duration < secondsPerMinute) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Active: ");
                        sb.append(duration);
                        sb.append(" seconds");
                        String string = sb.toString();
                        sleepTimerPreference.u(string);
                    }
                    else {
                        Object[] formatArgs = new Object[1];
                        // Minutes are a float rounded by %.0f, so 300 gives "Active: 5 minutes"
                        // and 90 (1.5) gives "Active: 2 minutes".
                        formatArgs[0] = Float.valueOf((float) duration / (float) secondsPerMinute);
                        String summary = String.format("Active: %.0f minutes", formatArgs);
                        sleepTimerPreference.u(summary);
                    }
                }
            }
        }
    }
    
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // All handling is skipped when k() returns null, so changes made while it is null are not
        // acted on.
        m_2 activity = this.k();
        if (activity != null) {
            switch (key) {
                case "sleep_timer": {
                    String sleepTimer = sharedPreferences.getString("sleep_timer", "0");
                    int seconds = 0;
                    if (sleepTimer != null) {
                        seconds = Integer.parseInt(sleepTimer);
                    }
                    // Seconds are turned into milliseconds, so "300" becomes 300000.
                    int delay = seconds * 1000;
                    // Only premium users get an alarm scheduled or cancelled, but the summary is
                    // still refreshed for everyone below.
                    if (AccessManager.levels.contains(AccessLevel.PREMIUM)) {
                        SharedPreferences preferences = preferenceManager.c();
                        // Cancel a running timer before setting a new one
                        if (preferences.getBoolean("sleep_timer_active", false)) {
                            SharedPreferences preferences2 = preferenceManager.c();
                            Context cancelContext = this.k();
                            if (cancelContext != null) {
                                Intent intent = new Intent(cancelContext, TimeAlarm.class);
                                // The same request code, target class and flags are used when
                                // setting the alarm, so this PendingIntent matches the scheduled
                                // one and cancel can find it.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(cancelContext, 0, intent, 1140850688);
                                final AlarmManager alarmManager = (AlarmManager) cancelContext.getSystemService("alarm");
                                alarmManager.cancel(pendingIntent);
                                if (preferences2 != null) {
                                    SharedPreferences.Editor edit = preferences2.edit();
                                    edit.putBoolean("sleep_timer_active", false);
                                    edit.apply();
                                }
                            }
                        }
                        Context context = this.k();
                        if (context != null) {
                            // A zero delay means the user picked "off": any running alarm was
                            // already cancelled above, so only the toast remains.
                            if (delay > 0) {
                                Intent intent = new Intent(context, TimeAlarm.class);
                                PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, 1140850688);
                                final AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
                                // The trigger time is wall-clock milliseconds from now plus the
                                // delay.
                                long time = System.currentTimeMillis() + delay;
                                alarmManager.set(0, time, broadcast);
                                SharedPreferences.Editor edit = preferences.edit();
                                edit.putBoolean("sleep_timer_active", true);
                                edit.apply();
                                Toast.makeText(context, "Sleep timer is on!", 0).show();
                            }
                            else {
                                Toast.makeText(context, "Canceled sleep timer", 0).show();
                            }
                        }
                    }
                    this.updateSummaries();
                    return;
                }
                case "lowMemoryMode": {
                    Context application = (MainApplication) activity.getApplication();
                    boolean lowMemoryMode = sharedPreferences.getBoolean("lowMemoryMode", false);
                    // The static flag updates the running process at once, and the write below
                    // keeps the value in the "PrideVelPrefs" file, the same name that z assigns to
                    // preferenceManager.f.
                    MainApplication.isLowMemoryMode = lowMemoryMode;
                    final SharedPreferences.Editor editor = application.getSharedPreferences("PrideVelPrefs", 0).edit();
                    editor.putBoolean("lowMemoryMode", lowMemoryMode);
                    editor.apply();
                    return;
                }
                case "developerPremium": {
                    ArrayList levels = AccessManager.levels;
                    // Only DEVELOPER users can toggle premium; for others the change is ignored.
                    if (levels.contains(AccessLevel.DEVELOPER)) {
                        String action = "com.pridevel.radioapp.CONFIGURATION_CHANGED";
                        String category = "AccessManager_PremiumAccessChanged";
                        if (sharedPreferences.getBoolean(key, false)) {
                            AccessLevel premium = AccessLevel.PREMIUM;
                            // The contains check stops a second PREMIUM entry from being added
                            // when the switch is turned on twice.
                            if (!levels.contains(premium)) {
                                levels.add(premium);
                            }
                            Intent intent = new Intent();
                            intent.setAction(action);
                            intent.addCategory(category);
                            intent.putExtra("hasPremiumAccess", true);
                            // The broadcast carries the new premium state in hasPremiumAccess,
                            // under a fixed action and category that receivers can filter on.
                            activity.sendBroadcast(intent);
                        }
                        else {
                            int index = levels.indexOf(AccessLevel.PREMIUM);
                            if (index >= 0) {
                                levels.remove(index);
                            }
                            Intent intent = new Intent();
                            intent.setAction(action);
                            intent.addCategory(category);
                            intent.putExtra("hasPremiumAccess", false);
                            activity.sendBroadcast(intent);
                        }
                        // Remove every preference and rebuild the screen
                        PreferenceScreen preferenceScreen = this.g0.g;
                        synchronized (preferenceScreen) {
                            ArrayList list = preferenceScreen.Y;
                            // The count is fixed from the starting size, and each pass hands the
                            // current first entry of Y to A.
                            for (int n = list.size() - 1; n >= 0; n--) {
                                preferenceScreen.A((Preference) list.get(0));
                            }
                        }
                        s_2 adapter = preferenceScreen.P;
                        if (adapter != null) {
                            Handler handler = adapter.h;
                            h_2 syncRunnable = adapter.i;
                            handler.removeCallbacks(syncRunnable);
                            handler.post(syncRunnable);
                        }
                        // Rebuilding runs after the PREMIUM list change, so the premium labels and
                        // the developer-entry handling reflect the new access level.
                        this.refreshPremiumPreferences();
                        this.updateSummaries();
                    }
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }
    
    @Override
    public final View z(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // super.z must run first so that g0 is available to cache.
        View onCreateView = super.z(layoutInflater, viewGroup, bundle);
        preferenceManager = g0;
        preferenceManager.f = "PrideVelPrefs";
        preferenceManager.c = null;
        // Runs after the assignments above, because it reads preferenceManager.
        this.refreshPremiumPreferences();
        return onCreateView;
    }
}
