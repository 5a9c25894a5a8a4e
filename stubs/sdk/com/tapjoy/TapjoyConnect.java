// Stand-in for the Tapjoy SDK's connection: no ads are fetched and the full-screen ad shows nothing.
package com.tapjoy;

public class TapjoyConnect {

	private static final TapjoyConnect sInstance = new TapjoyConnect();

	public static TapjoyConnect getTapjoyConnectInstance() {
		return sInstance;
	}

	public void getDisplayAd(TapjoyDisplayAdNotifier notifier) {
	}

	public void getFeaturedApp(TapjoyFeaturedAppNotifier notifier) {
	}

	public void showFeaturedAppFullScreenAd() {
	}
}
