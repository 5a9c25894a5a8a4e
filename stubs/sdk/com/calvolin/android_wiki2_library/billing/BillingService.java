// Stand-in for the Market in-app billing service: billing is supported, a purchase request never completes and a restore finds nothing.
package com.calvolin.android_wiki2_library.billing;

import android.content.Context;

public class BillingService {

	public class RequestPurchase {
	}

	public class RestoreTransactions {
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
	}
}
