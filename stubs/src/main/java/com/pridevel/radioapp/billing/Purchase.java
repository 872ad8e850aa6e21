package com.pridevel.radioapp.billing;

/**
 * Stand-in for Play in-app billing's Purchase: the state of one purchase (0 purchased, 1
 * canceled).
 */
public class Purchase {
	int mPurchaseState;

	public int getPurchaseState() {
		return mPurchaseState;
	}
}
