// Stand-in for the Millennial Media SDK's ad view: a banner is a plain view that shows; an interstitial shows nothing.
package com.millennialmedia.android;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.Hashtable;

public class MMAdView extends FrameLayout {

	public MMAdView(Activity context, String apid, String adType, boolean testMode, Hashtable<String, String> metaMap) {
		super(context);
	}

	public MMAdView(Activity context, String apid, String adType, int refreshInterval, Hashtable<String, String> metaMap) {
		super(context);
		setBackgroundColor(0xFF404040);
		setMinimumHeight(50);
	}

	public void callForAd() {
	}
}
