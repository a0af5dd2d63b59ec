package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for the Play Store's billing service. Nothing is ever bought through it: every buy
 * request answers RESPONSE_CODE 0 with a BUY_INTENT for the store's purchase screen, and only
 * that screen's result (which the host hands to the activity) can report a purchase.
 */
public class BillingService extends Service {

	public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			Intent purchase = new Intent(PURCHASE_ACTION).setPackage("com.android.vending")
					.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type)
					.putExtra("developerPayload", developerPayload);
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", 0);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, purchase,
					PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
