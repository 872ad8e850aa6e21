/*
 * Sets up process-wide state when the app starts. onCreate creates crash reporting, a shared
 * Model, usage stats parameters, a low-memory flag and a Volley request queue. Heavier work
 * (access level, billing, starting the audio stream, updating the show list) waits until
 * initModelData, which callers trigger once. The low-memory flag lives in a static field and is
 * mirrored to the shared preferences file, usage stats and a broadcast. Out-of-memory errors
 * caught elsewhere come here to switch that flag on and be reported.
 */
package com.pridevel.radioapp;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pridevel.radioapp.accesslevel.AccessManager;
import com.pridevel.radioapp.billing.BillingManager;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.UsageStats;
import com.pridevel.radioapp.util.CheckedOutOfMemoryError;

import java.util.Date;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports attach the app's preferences file, minus keys matching "password", and include the
 * last 200 logcat lines with thread timestamps.
 */
@ReportsCrashes(
        formKey = "",
        formUri = "https://pingback.example/api/pingback?event=android-error",
        additionalSharedPreferences={"PrideVelPrefs"},
        excludeMatchingSharedPreferencesKeys={"password"},
        logcatArguments = { "-t", "200", "-v", "threadtime" })
public class MainApplication extends Application {

	// Singletons:
	private static Model model = null;
	// Set in initSingletons; getVolleyRequestQueue throws until then.
	private static RequestQueue volleyRequestQueue;

	// Static so isLowMemoryMode can be read without an Application instance; loaded from
	// preferences at start and changed only through setLowMemoryMode.
	private static boolean lowMemoryMode = false;
	
	// Guards initModelData so its steps run once per process.
	private boolean initialized = false;
	
	// Called when the application is starting, before any other application objects have been created.
	@Override
	public void onCreate() {
		super.onCreate();

		// ACRA is set up before the singletons so a crash while creating them can still be
		// reported.
		ACRA.init(this);

		// initSingletons calls UsageStats.init, which comes before initUsageStats sets a parameter
		// on it.
		initSingletons();
		initUsageStats();
	}

	private void initUsageStats() {
		// firstInstallTime is read only on API 9 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			PackageInfo pInfo = null;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
    		}
			if (pInfo != null) {
				try {
					// Whole days since first install, by integer division of elapsed milliseconds:
					// 3 days is 259,200,000 ms, which gives 72,000 after /3600, 72 after /1000 and
					// 3 after /24. Partial days are dropped, and any exception leaves the
					// parameter unset.
					UsageStats.setGlobalParameter("daysSinceInstall", String.valueOf(Long.valueOf(((new Date()).getTime() - pInfo.firstInstallTime)/3600/1000/24)));
				} catch (Exception e) { }
			}
		}
	}

	@TargetApi(9) // Can only be run on Gingerbread or above.
	private void setStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectAll()
				.penaltyLog()
				.build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectAll()
				.penaltyLog()
				.penaltyDeath()
				.build());
	}

	// Records the access level both in AccessManager and as the premiumAccess usage parameter
	// ("free", "developer" or "manual"). A device counts as a developer device when a particular
	// other package is installed. Such a device gets premium at once when its developerPremium
	// preference is true, and then returns before the token check. Every other case, including a
	// developer without that flag, gains premium only if the stored activationToken passes
	// AccessManager.testActivationToken.
	private void initAccess() {

		// Default to free access (Will be set differently below, if necessary)
		UsageStats.setGlobalParameter("premiumAccess", "free");
				
		// Presence of this package marks a developer device:
		String testPackageName = "com.pridevel.dungeons";

		Log.v("MainApplication.initAccess", "getPackageName()="+getPackageName());

		boolean packageMatch = false;
		try {
			// getApplicationInfo throws NameNotFoundException when the package is absent, so
			// reaching the next line means it is installed.
			getPackageManager().getApplicationInfo(testPackageName, 0);
			packageMatch = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (packageMatch) {
			// The device was detected as a developer device
			AccessManager.addAccess(AccessManager.Access.DEVELOPER);
			Log.v("MainApplication.initAccess", "Access -> DEVELOPER");
			// Now look to see which level of access a developer has:
			SharedPreferences settings = getSharedPreferences("PrideVelPrefs", 0);
			if (settings.getBoolean("developerPremium", false)) {
				// Allow developer access:
				UsageStats.setGlobalParameter("premiumAccess", "developer");
				AccessManager.addAccess(AccessManager.Access.PREMIUM);
				Log.v("MainApplication.initAccess", "Access -> PREMIUM");
				return; // We're done: This device has been detected as a Developer device. 
			}
		} else {
			Log.v("MainApplication.initAccess", "No match!");
		}

		SharedPreferences settings = getSharedPreferences("PrideVelPrefs", 0);

		Log.v("MainApplication.initAccess", "stored activationToken=" + settings.getString("activationToken", ""));
		// Check to see if the stored token is good to go - if so, use it, and assume the user deserves premium:
		if (AccessManager.testActivationToken(this, settings.getString("activationToken", ""))) {
			UsageStats.setGlobalParameter("premiumAccess", "manual");
			AccessManager.addAccess(AccessManager.Access.PREMIUM);
			Log.v("MainApplication.initAccess", "Access -> PREMIUM (via activationToken)");
		}
	}

	// Runs synchronously and implicitly:
	// Prepare large variables, w/out loading anything that might hang the GUI:
	protected void initSingletons() {
		// Created here so getModel returns a non-null model once onCreate has run.
		model = new Model(getApplicationContext());
		UsageStats.init(this);
				
		SharedPreferences settings = getSharedPreferences("PrideVelPrefs", 0);
		// Restores the flag saved by setLowMemoryMode or from the settings screen.
		lowMemoryMode = settings.getBoolean("lowMemoryMode", false);
		UsageStats.setGlobalParameter("lowMemoryMode", lowMemoryMode ? "lowMemory" : "ok");
		
		volleyRequestQueue = Volley.newRequestQueue(this);
	}
		
	// Idempotent method that can be called to trigger populating application singletons:
	public synchronized void initModelData() {
		Log.v("MainApplication.initModelData", "initModelData()");
		if (!initialized) {
			Log.v("MainApplication.initModelData", "INITIALIZING");
			initAccess();
			// Attach the device token to crash reports:
			ACRA.getErrorReporter().putCustomData("ActReq", AccessManager.deviceToken(this));
			BillingManager.initBilling(this);
			model.getStream();	// Trigger the start of the audio stream
			model.getShowsList().update();
			initialized = true;
		}
	}
	
	static public Model getModel() {
		return model;
	}
	// Throws instead of returning null when called before initSingletons has run.
	static public RequestQueue getVolleyRequestQueue() {
		if (volleyRequestQueue == null) {
			throw new RuntimeException("getVolleyRequestQueue called when volleyRequestQueue is null!");
		}
		return volleyRequestQueue;
	}
	
	public boolean isInitialized() {
		return initialized;
	}

	// Turns low-memory mode on and saves it; the out-of-memory handler uses this.
	public void setLowMemoryMode() {
		Log.v("MainApplication.setLowMemoryMode", "setLowMemoryMode");
		setLowMemoryMode(true, true);
	}
	
	// savePreference is false when the change came from the preference itself (the settings screen
	// passes false), so the stored value is not rewritten. The static flag, usage parameter and
	// broadcast are updated in every case.
	public void setLowMemoryMode(boolean lowMemoryMode, boolean savePreference) {
		MainApplication.lowMemoryMode = lowMemoryMode;
		if (savePreference) {
			SharedPreferences settings = getSharedPreferences("PrideVelPrefs", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("lowMemoryMode", lowMemoryMode);
			editor.commit();
		}
		UsageStats.setGlobalParameter("lowMemoryMode", lowMemoryMode ? "lowMemory" : "ok");
		sendLowMemoryBroadcast(lowMemoryMode);
	}
	
	// Broadcast with the LOW_MEMORY action, the default category and a boolean isLowMemory extra
	// carrying the new state.
	private void sendLowMemoryBroadcast(boolean isLowMemoryMode) {
	      Intent broadCastIntent = new Intent();
	      broadCastIntent.setAction("com.pridevel.radioapp.LOW_MEMORY");
	      broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	      broadCastIntent.putExtra("isLowMemory", isLowMemoryMode);
	      sendBroadcast(broadCastIntent);
	}
	
	public static boolean isLowMemoryMode() {
		return lowMemoryMode;
	}
	
	// The two public overloads limit callers to these two error types; both hand off to the
	// private Throwable version.
	public void handleOutOfMemoryError(OutOfMemoryError e, String eventCategory) {
		handleOutOfMemoryError((Throwable) e, eventCategory);
	}
	
	public void handleOutOfMemoryError(CheckedOutOfMemoryError e, String eventCategory) {
		handleOutOfMemoryError((Throwable) e, eventCategory);
	}

	// Switches on and saves low-memory mode and raises a persistent count of memory errors; the
	// first one logs value "1". It then logs a usage event labelled with eventCategory and sends
	// ACRA a handled report. The error is not rethrown.
	private void handleOutOfMemoryError(Throwable e, String eventCategory) {
		Log.v("MainApplication.handleOutOfMemoryError", "Caught OutOfMemoryError from " + eventCategory);
		setLowMemoryMode();
		e.printStackTrace();
		SharedPreferences settings = getSharedPreferences("PrideVelPrefs", 0);
		int numMemoryErrors = settings.getInt("numMemoryErrors", 0);
		numMemoryErrors += 1;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("numMemoryErrors", numMemoryErrors);
		editor.commit();

		UsageStats.logEvent(UsageStats.EventType.EVENT, "category", "error", "action", "OutOfMemoryError", "label", eventCategory, "value", String.valueOf(numMemoryErrors));

		StackTraceElement[] stackTrace = e.getStackTrace();

		String exceptionString = "Caught and ignored OutOfMemoryError in " + eventCategory + "; Original message = " + e.getMessage();
		// The new error puts the category in its message but keeps the original stack trace and
		// cause, so the report still shows where the failure happened. initCause is allowed
		// because the constructor left the cause unset.
		OutOfMemoryError errorCopy = new OutOfMemoryError(exceptionString);
		errorCopy.setStackTrace(stackTrace);
		errorCopy.initCause(e.getCause());
        ACRA.getErrorReporter().handleException(errorCopy);

	}
}
