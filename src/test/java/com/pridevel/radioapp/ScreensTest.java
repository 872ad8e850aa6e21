/*
 * Each test starts a fresh device and, where a screen is involved, reaches it through the main
 * screen's menu as a user would. openSettings, click and startedActivity wrap the Robolectric
 * steps of opening the settings, clicking a preference row and reading the next started activity.
 * The tests cover the upgrade screen's store and code paths, how settings change with premium,
 * developer and low-memory state, the sleep timer's alarm, and the About text. They also cover the
 * billing inventory score and the refusal of activation codes that don't match the device.
 */
package com.pridevel.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pridevel.radioapp.accesslevel.AccessManager;
import com.pridevel.radioapp.audioplayer.TimeAlarm;
import com.pridevel.radioapp.billing.BillingManager;
import com.pridevel.radioapp.billing.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The upgrade, settings and About screens, each from its start.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private TabActivityV2 main;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Device.setUp();
		// The sleep timer and inventory score tests read and write this preferences file directly.
		prefs = Device.app().getSharedPreferences("PrideVelPrefs", 0);
	}

	private MainPreferenceActivity openSettings() {
		shadowOf(main).clickMenuItem(R.id.menuitem_preferences);
		return Device.startedActivity(main, MainPreferenceActivity.class);
	}

	private static void click(MainPreferenceActivity settings, String key) {
		// Pending main-thread work runs first, so the list shows the rows left by any earlier
		// click.
		Device.idle();
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by identity with the Preference object findPreference returns.
			if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		// Fails the test when the key has no row, for example when the entry has been removed.
		throw new AssertionError("no entry " + key);
	}

	private static String startedActivity(android.app.Activity from) {
		// Each call consumes the next started intent, so a second call reads a later one.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theUpgradeScreenDeclinesTheStorePurchaseAndRefusesAWrongCode() {
		main = Device.launch();
		shadowOf(main).clickMenuItem(R.id.menuitem_upgrade);
		// The positive button of the dialog the upgrade item opens leads on to the upgrade
		// activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		AccessUpgradeActivity upgrade = Device.startedActivity(main, AccessUpgradeActivity.class);

		upgrade.findViewById(R.id.purchase).performClick();
		// With no purchase held, the store declines: premium stays off and no purchase is left
		// pending.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The purchase was declined"));
		assertFalse(AccessManager.hasAccess(AccessManager.Access.PREMIUM));
		assertFalse(BillingManager.getInAppBillingHelperState().contains(BillingManager.InAppBillingHelperState.PURCHASE_PENDING));

		upgrade.findViewById(R.id.manual_upgrade).performClick();
		Dialog manual = ShadowDialog.getLatestDialog();
		((TextView) manual.findViewById(R.id.activation_code)).setText("1234");
		manual.findViewById(R.id.activate).performClick();
		// The code 1234 does not match this device, so the invalid notice shows.
		assertEquals(View.VISIBLE, manual.findViewById(R.id.invalid).getVisibility());
		assertFalse(AccessManager.hasAccess(AccessManager.Access.PREMIUM));

		// The token is read first so it can be sought both in the email text and in the long-click
		// dialog.
		String token = AccessManager.deviceToken(upgrade);
		manual.findViewById(R.id.request_activation).performClick();
		// The started intent is a chooser carrying the send intent in EXTRA_INTENT.
		Intent email = shadowOf(upgrade).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(upgrade.getString(R.string.support_email_address), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(token));
		manual.findViewById(R.id.request_activation).performLongClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(token));
	}

	@Test
	public void settingsLabelPremiumItemsAndOpenTheUpgradeAndSignInScreens() {
		main = Device.launch();
		MainPreferenceActivity settings = openSettings();
		// Without premium on an ordinary device, the upgrade entry is present and the developer
		// and low-memory entries are absent.
		assertNotNull(settings.findPreference("upgrade"));
		assertNull(settings.findPreference("developer"));
		assertNull(settings.findPreference("lowMemoryMode"));
		// Each premium-only entry carries the star suffix in its title and cannot be clicked.
		for (String key : new String[] {"display_keep_screen_on", "sleep_timer", "linked_accounts"}) {
			Preference premiumOnly = settings.findPreference(key);
			assertTrue(premiumOnly.getTitle().toString().endsWith("☆ Premium"));
			assertFalse(premiumOnly.isEnabled());
		}
		click(settings, "upgrade");
		assertEquals(AccessUpgradeActivity.class.getName(), startedActivity(settings));
		// The account entry is checked through its intent rather than by a click, since premium is
		// off.
		assertEquals(AccountWefunkActivity.class.getName(), settings.findPreference("account_wefunk").getIntent().getComponent().getClassName());
	}

	@Test
	public void withPremiumTheSleepTimerSchedulesTheAlarmAndZeroCancelsIt() {
		Store.holdPremiumPurchase((MainApplication) Device.app());
		main = Device.launch();
		MainPreferenceActivity settings = openSettings();
		assertNull(settings.findPreference("upgrade"));
		// With premium, the same entry is clickable and opens the sign-in screen.
		click(settings, "account_wefunk");
		assertEquals(AccountWefunkActivity.class.getName(), startedActivity(settings));

		AlarmManager alarms = (AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE);
		// Writing the preference directly drives the settings screen: 1800 seconds reads as 30
		// minutes and schedules an alarm whose pending intent targets TimeAlarm.
		prefs.edit().putString("sleep_timer", "1800").commit();
		assertEquals("Active: 30 minutes", settings.findPreference("sleep_timer").getSummary().toString());
		assertEquals(TimeAlarm.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		assertTrue(prefs.getBoolean("sleep_timer_active", false));

		prefs.edit().putString("sleep_timer", "45").commit();
		// Under a minute the summary counts seconds, while 90 seconds reads as 2 minutes.
		assertEquals("Active: 45 seconds", settings.findPreference("sleep_timer").getSummary().toString());
		prefs.edit().putString("sleep_timer", "90").commit();
		assertEquals("Active: 2 minutes", settings.findPreference("sleep_timer").getSummary().toString());
		// Zero turns the timer off: the summary returns to its default, no alarm stays scheduled
		// and the active flag is cleared.
		prefs.edit().putString("sleep_timer", "0").commit();
		assertEquals("Stop audio after a delay", settings.findPreference("sleep_timer").getSummary().toString());
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		assertFalse(prefs.getBoolean("sleep_timer_active", true));
	}

	@Test
	public void theLowMemoryEntryShowsOnlyWhileTheModeIsOnAndTurnsItOff() {
		main = Device.launch();
		((MainApplication) Device.app()).setLowMemoryMode();
		MainPreferenceActivity settings = openSettings();
		CheckBoxPreference lowMemory = (CheckBoxPreference) settings.findPreference("lowMemoryMode");
		assertTrue(lowMemory.isChecked());
		click(settings, "lowMemoryMode");
		assertFalse(MainApplication.isLowMemoryMode());
	}

	@Test
	public void onADeveloperDeviceThePremiumToggleGrantsAndRemovesPremium() {
		Device.makeDeveloperDevice();
		main = Device.launch();
		MainPreferenceActivity settings = openSettings();
		click(settings, "developerPremium");
		assertTrue(AccessManager.hasAccess(AccessManager.Access.PREMIUM));
		assertNull(settings.findPreference("upgrade"));
		// The upgrade entry and the disabled state change in the open screen, without reopening
		// it.
		assertTrue(settings.findPreference("sleep_timer").isEnabled());
		click(settings, "developerPremium");
		assertFalse(AccessManager.hasAccess(AccessManager.Access.PREMIUM));
		assertNotNull(settings.findPreference("upgrade"));
	}

	@Test
	public void aboutShowsTheNameVersionAndSupportAddress() {
		main = Device.launch();
		shadowOf(main).clickMenuItem(R.id.menuitem_about);
		AboutActivity about = Device.startedActivity(main, AboutActivity.class);
		// The version line joins the app name with "v" and the version.
		assertEquals("WEFUNK Radio v1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		assertEquals(about.getString(R.string.support_email_address), ((TextView) about.findViewById(R.id.about_support)).getText().toString());
	}

	@Test
	public void theInventoryScoreKeepsPremiumThroughFailedAndUnpaidQueriesForAWhile() {
		MainApplication app = (MainApplication) Device.app();
		// Model data is initialised before any billing call in this test.
		app.initModelData();
		assertFalse(AccessManager.hasAccess(AccessManager.Access.PREMIUM));
		// The call returns the stored score, 5 when purchased and 0 when not, so the loop below
		// starts from zero.
		assertEquals(5, BillingManager.setCachedInventoryScoreAsPurchased(app, true));
		assertEquals(0, BillingManager.setCachedInventoryScoreAsPurchased(app, false));

		// Each successful query without the purchase counts down; premium holds while above zero.
		for (int score = 4; score >= 0; score--) {
			// Premium is removed each round so that only the query can grant it back. Scores 4
			// down to 1 keep premium, and 0 drops it.
			AccessManager.removeAccess(AccessManager.Access.PREMIUM);
			BillingManager.queryBilling(app);
			assertEquals(score, prefs.getInt("INVENTORY_SCORE", -1));
			assertEquals(score > 0, AccessManager.hasAccess(AccessManager.Access.PREMIUM));
		}

		// A query that can't run keeps the score.
		prefs.edit().putInt("INVENTORY_SCORE", 2).commit();
		// Marking the helper busy stops the query from running. The score of 2 stays, premium is
		// granted because 2 is above zero, and the state records INVENTORY_FAILED.
		BillingManager.getInAppBillingHelper(app).mAsyncInProgress = true;
		BillingManager.queryBilling(app);
		assertEquals(2, prefs.getInt("INVENTORY_SCORE", -1));
		assertTrue(AccessManager.hasAccess(AccessManager.Access.PREMIUM));
		assertTrue(BillingManager.getInAppBillingHelperState().contains(BillingManager.InAppBillingHelperState.INVENTORY_FAILED));

		// The stored purchase sets the score back to its top.
		BillingManager.getInAppBillingHelper(app).mAsyncInProgress = false;
		Store.holdPremiumPurchase(app);
		BillingManager.queryBilling(app);
		// One successful query with the purchase held restores the top score of 5.
		assertEquals(5, prefs.getInt("INVENTORY_SCORE", -1));
	}

	@Test
	public void activationCodesThatDontMatchTheDeviceAreRefused() {
		Context context = Device.app();
		// Null, a two-character string and two six-character codes that don't match this device
		// are all refused.
		assertFalse(AccessManager.testActivationToken(context, null));
		assertFalse(AccessManager.testActivationToken(context, "12"));
		assertFalse(AccessManager.testActivationToken(context, "2" + "12345"));
		assertFalse(AccessManager.testActivationToken(context, "1" + "00000"));
	}
}
