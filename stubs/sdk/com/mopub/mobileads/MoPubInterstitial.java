// Stand-in for the MoPub SDK's interstitial: it shows nothing.
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {

	public MoPubInterstitial(Activity activity, String adUnitId) {
	}

	public void showAd() {
	}

	public void destroy() {
	}
}
