package com.pridevel.radioapp.billing;

import java.util.HashMap;

/**
 * Stand-in for Play in-app billing's Inventory: the purchases the store reports, by SKU. The
 * stand-in store reports none.
 */
public class Inventory {
	final HashMap<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
