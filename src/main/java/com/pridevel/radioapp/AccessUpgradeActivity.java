/*
 * Offers two routes to premium access: buying a fixed item through the in-app billing helper, or
 * entering an activation code handled by AccessManager. Either route finishes the screen once it
 * succeeds. A failed purchase shows the billing result's message and leaves the screen open for
 * another try. Each start logs a page view.
 */
package com.pridevel.radioapp;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.pridevel.radioapp.accesslevel.AccessManager;
import com.pridevel.radioapp.billing.BillingManager;
import com.pridevel.radioapp.billing.IabHelper;
import com.pridevel.radioapp.billing.IabResult;
import com.pridevel.radioapp.billing.Purchase;
import com.pridevel.radioapp.global.UsageStats;

/**
 * The two ways to premium: buying the premium item through billing, or a manual activation code.
 */
public class AccessUpgradeActivity extends UsageTrackedActivity {

	private static final String PREMIUM_SKU = "wefunk_001";
	/**
	 * Passed with the purchase flow so that its activity result can be told apart from other
	 * results of this activity.
	 */
	private static final int PURCHASE_REQUEST_CODE = 10001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.access_upgrade);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.purchase).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				purchase();
			}
		});

		findViewById(R.id.manual_upgrade).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AccessManager.openManualUpgradeAction(AccessUpgradeActivity.this, new AccessManager.BooleanRunnable() {
					public void run() {
						// true once the activation code was accepted
						if (getValue()) {
							finish();
						}
					}
				});
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		UsageStats.logView("/upgrade");
	}

	/**
	 * PURCHASE_PENDING is set while the purchase flow runs; a purchase grants premium at once.
	 */
	private void purchase() {
		// Set before the helper is fetched and the flow launched, and removed as the first step of
		// the listener, so the pending flag covers the whole flow whatever the outcome.
		BillingManager.getInAppBillingHelperState().add(BillingManager.InAppBillingHelperState.PURCHASE_PENDING);
		IabHelper helper = BillingManager.getInAppBillingHelper((MainApplication) getApplication());
		helper.launchPurchaseFlow(this, PREMIUM_SKU, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				BillingManager.getInAppBillingHelperState().remove(BillingManager.InAppBillingHelperState.PURCHASE_PENDING);
				// The result message is logged as the event label for both success and failure.
				UsageStats.logEvent(UsageStats.EventType.EVENT, "category", "upgrade", "action", "purchase", "label", result.getMessage());
				if (result.isSuccess()) {
					// Marks the cached inventory as purchased and grants access here, so premium
					// applies at once without waiting for a later billing query.
					BillingManager.setCachedInventoryScoreAsPurchased(AccessUpgradeActivity.this, true);
					AccessManager.addPremiumAccess(AccessUpgradeActivity.this);
					Toast.makeText(AccessUpgradeActivity.this, "Upgrade successful!\nThanks for supporting WEFUNK", Toast.LENGTH_LONG).show();
					finish();
				} else {
					// The screen stays open, so the user can press purchase again.
					Toast.makeText(AccessUpgradeActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
