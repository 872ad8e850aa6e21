package com.pridevel.radioapp.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pridevel.radioapp.MainApplication;
import com.pridevel.radioapp.accesslevel.AccessManager;
import com.pridevel.radioapp.global.UsageStats;

import java.util.EnumSet;

/**
 * Tracks billing progress as flags in a static EnumSet. Caches an "inventory score" in
 * preferences, so premium access outlives failed or unfavourable billing queries.
 */
public class BillingManager {
	/**
	 * A confirmed purchase sets the score to 5. Each successful query without the purchase
	 * subtracts 1. Any score above 0 grants access, so 5 → 4 → 3 → 2 → 1 still grants and the
	 * fifth such query reaches 0.
	 */
	private static final String INVENTORY_SCORE_PREFERENCE_NAME = "INVENTORY_SCORE";
	private static final Integer INVENTORY_SCORE_SUCCESS = 5;

	private static IabHelper inAppBillingHelper = null;

	/**
	 * The flags are not mutually exclusive: setup and inventory flags coexist. For example,
	 * SETUP_COMPLETE and INVENTORY_PENDING can both be set.
	 */
	private static final EnumSet<InAppBillingHelperState> inAppBillingHelperState = EnumSet.noneOf(InAppBillingHelperState.class);
	public static enum InAppBillingHelperState {
		INITIALIZED,
		SETUP_PENDING,
		SETUP_COMPLETE,
		SETUP_FAILED,
		INVENTORY_PENDING,
		INVENTORY_COMPLETE,
		INVENTORY_FAILED,
		PURCHASE_PENDING
	}

	/**
	 * Start setting up In-App Billing and query the inventory once setup succeeds.
	 *
	 * @param context
	 */
	public static void initBilling(MainApplication context) {
		// Earlier outcomes are cleared, so the flags describe only this attempt.
		inAppBillingHelperState.add(InAppBillingHelperState.SETUP_PENDING);
		inAppBillingHelperState.remove(InAppBillingHelperState.SETUP_COMPLETE);
		inAppBillingHelperState.remove(InAppBillingHelperState.SETUP_FAILED);
		getInAppBillingHelper(context).startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				UsageStats.logEvent(UsageStats.EventType.EVENT, "category","billingQuery","action","iabSetup","label",result.getMessage());
				if (!result.isSuccess()) {
					inAppBillingHelperState.add(InAppBillingHelperState.SETUP_FAILED);
					inAppBillingHelperState.remove(InAppBillingHelperState.SETUP_PENDING);
					Log.v("MainApplication.initBilling().new OnIabSetupFinishedListener() {...}.onIabSetupFinished", "Problem setting up In-app Billing: " + result);
					// A failed setup falls back to the cached score instead of querying.
					handleQueryFailure(context);
				} else {
					Log.v("MainApplication.initBilling().new OnIabSetupFinishedListener() {...}.onIabSetupFinished", "success");
					inAppBillingHelperState.add(InAppBillingHelperState.SETUP_COMPLETE);
					inAppBillingHelperState.remove(InAppBillingHelperState.SETUP_PENDING);
					// The inventory is queried only after setup succeeds. queryBilling uses the
					// helper field directly and never creates it.
					queryBilling(context);
				}
			}
		});
	}

	/**
	 * Get a singleton reference to the In-App Billing Helper, initializing it if
	 * it has not yet been initialized.
	 *
	 * @return the Helper
	 */
	public static IabHelper getInAppBillingHelper(MainApplication context) {
		// Created once. Later calls return the same helper and ignore their context argument.
		if (inAppBillingHelper == null) {
			/*
			 * The app's public key from Google Play, in Base64 format
			 */
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			/*
			 * Create the manager
			 */
			inAppBillingHelper = new IabHelper(context, base64EncodedPublicKey);

			// enable debug logging (for a production application, you should set this to false).
			inAppBillingHelperState.add(InAppBillingHelperState.INITIALIZED);
			inAppBillingHelper.enableDebugLogging(true);
		}
		return inAppBillingHelper;
	}

	/**
	 * @return the state of the in-app billing helper
	 */
	public static EnumSet<InAppBillingHelperState> getInAppBillingHelperState() {
		// This is the live set, not a copy: callers see later changes, and changes they make
		// affect this class.
		return inAppBillingHelperState;
	}

	/**
	 * Store the cached inventory score as "purchased" when billing reports
	 * that the user has purchased premium access.
	 *
	 * @param purchased true to set the score to the purchased value; false leaves
	 *                  the stored score unchanged.
	 * @return the new inventory score, or 0 if not purchased
	 */
	public static int setCachedInventoryScoreAsPurchased(Context c, boolean purchased) {
		int inventoryScore = 0;
		if(purchased) {
			inventoryScore = IncrementablePreferenceInteger.setValue(c,INVENTORY_SCORE_PREFERENCE_NAME, INVENTORY_SCORE_SUCCESS);
		}
		return inventoryScore;
	}

	/**
	 * Query the In-App Billing inventory to unlock premium access.
	 * <p>
	 * If an async operation is already in progress, the query is treated as a
	 * failure and the cached inventory score is used instead.
	 */
	public static void queryBilling(Context context) {
		Log.v("MainApplication.queryBilling", "queryBilling");

		inAppBillingHelperState.add(InAppBillingHelperState.INVENTORY_PENDING);
		inAppBillingHelperState.remove(InAppBillingHelperState.INVENTORY_COMPLETE);
		inAppBillingHelperState.remove(InAppBillingHelperState.INVENTORY_FAILED);

		// No query starts while the helper has another async operation running. That case is
		// handled exactly like a failed query.
		if(inAppBillingHelper.mAsyncInProgress){
			Log.v("MainApplication.queryBilling", "CAN'T QUERY BILLING: mAsyncInProgress="+inAppBillingHelper.mAsyncInProgress);
			inAppBillingHelperState.remove(InAppBillingHelperState.INVENTORY_PENDING);
			inAppBillingHelperState.add(InAppBillingHelperState.INVENTORY_FAILED);
			UsageStats.logEvent(UsageStats.EventType.EVENT, "category","billingQuery","action","queryBilling","label","ERROR mAsyncInProgress=true");
			handleQueryFailure(context);
		} else {
			inAppBillingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					Log.v("MainApplication.queryBilling().new QueryInventoryFinishedListener() {...}.onQueryInventoryFinished", "onQueryInventoryFinished");
					UsageStats.logEvent(UsageStats.EventType.EVENT, "category","billingQuery","action","queryBilling","label",result.getMessage());
					if (result.isFailure()) {
						Log.v("MainApplication.queryBilling().new QueryInventoryFinishedListener() {...}.onQueryInventoryFinished", "failure");
						inAppBillingHelperState.add(InAppBillingHelperState.INVENTORY_FAILED);
						inAppBillingHelperState.remove(InAppBillingHelperState.INVENTORY_PENDING);
						handleQueryFailure(context);
					} else {
						Log.v("MainApplication.queryBilling().new QueryInventoryFinishedListener() {...}.onQueryInventoryFinished", "success");
						inAppBillingHelperState.add(InAppBillingHelperState.INVENTORY_COMPLETE);
						inAppBillingHelperState.remove(InAppBillingHelperState.INVENTORY_PENDING);
						int inventoryScore;
						if (inventoryHasPurchasedItem(inventory, "wefunk_001")){
							Log.v("MainApplication.queryBilling().new QueryInventoryFinishedListener() {...}.onQueryInventoryFinished", "According to inventory, user has premium access");
							inventoryScore = setCachedInventoryScoreAsPurchased(context, true);
						} else {
							Log.v("MainApplication.queryBilling().new QueryInventoryFinishedListener() {...}.onQueryInventoryFinished", "According to inventory, user does not have premium access");
							// There is no lower bound, so repeated non-purchase results push the
							// score below zero.
							inventoryScore = IncrementablePreferenceInteger.incrementValue(context,INVENTORY_SCORE_PREFERENCE_NAME, -1);
						}
						// Access is only ever added here. A score of 0 or less skips the grant but
						// removes nothing.
						if(inventoryScore>0) {
							AccessManager.addPremiumAccess(context);
							UsageStats.logEvent(UsageStats.EventType.EVENT, "category","billingQuery","action","setPremium","label","inventoryScore="+inventoryScore);
						}
					}
				}
			});
		}
	}

	/**
	 * check if the inventory has a purchased item in it
	 *
	 * @param inventory
	 * @param skuToCheck
	 * @return true if this item has been purchased
	 */
	private static boolean inventoryHasPurchasedItem(Inventory inventory, String skuToCheck){
		boolean hasPurchased = false;
		// A missing purchase for this SKU leaves the result false.
		Purchase purchaseObj = inventory.getPurchase(skuToCheck);
		if (purchaseObj!=null){
			int purchaseState = purchaseObj.getPurchaseState();
			switch(purchaseState){
				// Only state 0 counts. Canceled and any unknown state count as not purchased.
				case 0: // purchased
					hasPurchased = true;
					break;
				case 1: // canceled
				default:
					hasPurchased = false;
					break;
			}
		}
		return hasPurchased;
	}

	/**
	 * Handle query failure.
	 * If we have an inventory score that shows we got premium access
	 * at one time, give the user premium access even on this failed billing query.
	 *
	 * @param context
	 */
	private static void handleQueryFailure(Context context) {
		// get inventory score
		int inventoryScore = IncrementablePreferenceInteger.getValue(context, INVENTORY_SCORE_PREFERENCE_NAME);
		// A failed query leaves the stored score unchanged.
		if(inventoryScore>0) {
			AccessManager.addPremiumAccess(context);
		}
		UsageStats.logEvent(UsageStats.EventType.EVENT, "category","billingQuery","action","queryFailure","label","inventoryScore="+inventoryScore);
	}

	/*
	 * INNER CLASS(ES)
	 */

	/**
	 * Reads, writes and increments an integer stored in the shared preferences.
	 */
	private static class IncrementablePreferenceInteger {

		/**
		 * Set the value and return it
		 * <p>
		 * @param c
         * @param val integer to write
		 * @return the integer which was set
		 */
		public static int setValue(Context c, String preferenceName, Integer val) {
			SharedPreferences settings = c.getSharedPreferences("PrideVelPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(preferenceName, val);
			editor.commit();
			return val;
		}

		/**
		 * Get the current integer which is set
		 * @param c
		 * @return the value of the INT pref - it defaults to zero
		 */
		public static int getValue(Context c, String preferenceName) {
			SharedPreferences settings = c.getSharedPreferences("PrideVelPrefs", Context.MODE_PRIVATE);
			// A score that was never stored reads as 0, which grants no access.
			return settings.getInt(preferenceName, 0);
		}

		/**
		 * Increment by a certain number
		 * <p>
		 * @param c
		 * @param incrementby
		 * @return the new value
		 */
		public static int incrementValue(Context c, String preferenceName, int incrementby) {
			int retVal = 0; // result of increment
			int prevVal = getValue(c, preferenceName); // stored value before increment
			retVal = prevVal + incrementby;
			setValue(c, preferenceName, retVal);
			return retVal;
		}
	}
}
