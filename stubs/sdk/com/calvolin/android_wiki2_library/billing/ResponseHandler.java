// Stand-in for the Market in-app billing response dispatcher: passes answers to the registered observer.
package com.calvolin.android_wiki2_library.billing;

import android.content.Context;

public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		sPurchaseObserver = null;
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		final PurchaseObserver o = sPurchaseObserver;
		if (o != null) {
			o.post(() -> o.onBillingSupported(supported));
		}
	}

	static synchronized void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		final PurchaseObserver o = sPurchaseObserver;
		if (o != null) {
			o.post(() -> o.onRestoreTransactionsResponse(request, responseCode));
		}
	}

	// The stand-in Market never sends a purchase state change: only a test calls this.
	public static synchronized void purchaseResponse(Context context, Consts.PurchaseState purchaseState, String productId, String orderId, long purchaseTime, String developerPayload) {
		final PurchaseObserver o = sPurchaseObserver;
		if (o != null) {
			o.post(() -> o.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload));
		}
	}
}
