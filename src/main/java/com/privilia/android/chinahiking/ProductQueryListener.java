package com.privilia.android.chinahiking;

import android.util.Log;
import android.widget.TextView;

import com.android.billingclient.api.D;
import com.android.billingclient.api.G;

import java.util.List;

class ProductQueryListener implements G {
	final PayActivity2 activity;

	ProductQueryListener(PayActivity2 activity) {
		this.activity = activity;
	}

	@Override
	public void a(int responseCode, List<D> detailsList) {
		String msg = null;
		// 0: OK
		if (responseCode == 0) {
			if (detailsList == null || detailsList.size() <= 0) {
				return;
			}
			for (D productDetails : detailsList) {
				if (!productDetails.c().equals("chinahiking_no_ads_1")) continue;
				String price = productDetails.a();
				String currencyCode = productDetails.b();
				this.activity.userId = currencyCode + price;
				TextView tvPayment = (TextView) this.activity.findViewById(R.id.tvPayment);
				tvPayment.setText(this.activity.userId);
				Log.d("ChinaHiking", "price for chinahiking_no_ads_1 is: " + price);
				return;
			}
			msg = "Error_no_product";
		} else {
			Log.e("ChinaHiking", "Unsuccessful query for type: inapp. Error code: " + responseCode);
			msg = "Error_query_sku";
		}
		this.activity.sendEvent(msg);
	}
}
