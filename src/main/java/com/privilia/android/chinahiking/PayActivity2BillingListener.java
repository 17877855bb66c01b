/*
 * Click handler that reports whether in-app billing is usable. It reads the activity's billing
 * manager response code and shows a localized error in a message: a specific one for code 3, a
 * generic one otherwise. For code 0 it shows a fixed success text.
 */
package com.privilia.android.chinahiking;

import android.view.View;

class PayActivity2BillingListener implements View.OnClickListener {
	final PayActivity2 activity;

	PayActivity2BillingListener(PayActivity2 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// check if InAppBilling is available.
		int responseCode = this.activity.billingManager.getResponseCode();
		String msg;
		// 0: OK, 3: billing unavailable
		if (this.activity.billingManager == null || responseCode != 0) {
			int errorMsgId = (responseCode == 3) ? R.string.error_billing_unavailable
					: R.string.error_billing_default;
			msg = this.activity.getString(errorMsgId);
		} else {
			msg = "Google INAPPBILLING available";
		}
		this.activity.showMessage(msg);
	}
}
