/*
 * Click handler that sets the no-ads product's amount and product id on PayActivity2, sends an
 * analytics event, then starts the activity's purchase flow.
 */
package com.privilia.android.chinahiking;

import android.view.View;

class NoAdsPurchaseListener implements View.OnClickListener {
	final PayActivity2 activity;

	NoAdsPurchaseListener(PayActivity2 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		this.activity.amount = 3.49F;
		this.activity.name = "chinahiking_no_ads_1";
		this.activity.sendEvent("Purchase_no_ads_service");
		this.activity.launchPurchaseFlow();
	}
}
