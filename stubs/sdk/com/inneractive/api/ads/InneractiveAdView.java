// Stand-in for the Inneractive SDK's banner: a plain view that shows; no ads are fetched.
package com.inneractive.api.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class InneractiveAdView extends FrameLayout {

	public InneractiveAdView(Context context) {
		super(context);
		setBackgroundColor(0xFF404040);
		setMinimumHeight(50);
	}
}
