package com.pridevel.radioapp.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Play in-app billing's IabHelper: no store is reached, and it answers unpaid. Setup
 * succeeds, the inventory query succeeds with an inventory that holds no purchase, and a purchase
 * flow ends declined. Only the members BillingManager and the upgrade screen call.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	public boolean mAsyncInProgress = false;
	final Inventory mInventory = new Inventory();

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		Log.v("IabHelper.enableDebugLogging", "enable=" + enable);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), mInventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		Log.v("IabHelper.launchPurchaseFlow", "sku=" + sku);
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "The purchase was declined: the store is not available"), null);
	}
}
