// Stand-in for the Market in-app billing observer: its callbacks run on the handler it is given.
package com.calvolin.android_wiki2_library.billing;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {

	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	void post(Runnable r) {
		mHandler.post(r);
	}
}
