package com.pridevel.radioapp.billing;

import com.pridevel.radioapp.MainApplication;

/**
 * Test-only: fills the billing stand-in's inventory with the premium purchase, as a store would
 * report it after a real purchase.
 */
public final class Store {
	private Store() {
	}

	public static void holdPremiumPurchase(MainApplication app) {
		BillingManager.getInAppBillingHelper(app).mInventory.mPurchaseMap.put("wefunk_001", new Purchase());
	}
}
