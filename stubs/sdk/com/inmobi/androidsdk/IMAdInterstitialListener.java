// Stand-in for the InMobi SDK's interstitial listener.
package com.inmobi.androidsdk;

public interface IMAdInterstitialListener {

	void onAdRequestFailed(IMAdInterstitial ad, IMAdRequest.ErrorCode errorCode);

	void onAdRequestLoaded(IMAdInterstitial ad);

	void onDismissAdScreen(IMAdInterstitial ad);

	void onShowAdScreen(IMAdInterstitial ad);
}
