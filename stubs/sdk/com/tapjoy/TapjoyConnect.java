// Stand-in for the Tapjoy SDK's connection: its banner is a plain view that shows; no ads are fetched,
// no featured app is offered and the full-screen ad shows nothing.
package com.tapjoy;

import android.content.Context;
import android.view.View;

public class TapjoyConnect {

	private static final TapjoyConnect sInstance = new TapjoyConnect();
	private Context mContext;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		sInstance.mContext = context;
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return sInstance;
	}

	public void getDisplayAd(TapjoyDisplayAdNotifier notifier) {
		View banner = new View(mContext);
		banner.setBackgroundColor(0xFF404040);
		banner.setMinimumHeight(50);
		notifier.getDisplayAdResponse(banner);
	}

	public void getFeaturedApp(TapjoyFeaturedAppNotifier notifier) {
	}

	public void showFeaturedAppFullScreenAd() {
	}
}
