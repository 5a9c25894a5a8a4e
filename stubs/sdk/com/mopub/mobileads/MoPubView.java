// Stand-in for the MoPub SDK's banner: a plain view that shows; no ads are fetched.
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

	public MoPubView(Context context) {
		super(context);
		setBackgroundColor(0xFF404040);
		setMinimumHeight(50);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setKeywords(String keywords) {
	}

	public void loadAd() {
	}

	public void destroy() {
	}
}
