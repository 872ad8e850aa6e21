/*
 * App-wide constants, among them the preferences file name and the 24*10 = 240-hour (ten-day)
 * lifetime of cached show data.
 */
package com.pridevel.radioapp;

public final class Constants {
	
	public static final String PACKAGE_NAME = "com.pridevel.radioapp";

	public static final String MAIN_PREFS_NAME = "PrideVelPrefs";
	

	public static final boolean USE_STRICT_MODE_IF_DEVELOPER = false;

	
	public static final String KEY_BILLING_TRANSACTIONS_RESTORED = "billing.transactionsRestored";


	public static final int HOURS_UNTIL_CACHED_SHOW_DATA_EXPIRES = 24*10;

}
