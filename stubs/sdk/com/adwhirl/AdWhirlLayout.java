// Stand-in for the AdWhirl SDK's banner layout: a plain view that shows; no ads are fetched.
package com.adwhirl;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdWhirlLayout extends FrameLayout {

	public interface AdWhirlInterface {
	}

	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
		setBackgroundColor(0xFF404040);
		setMinimumHeight(50);
	}

	public void setAdWhirlInterface(AdWhirlInterface i) {
	}

	public void rotateThreadedNow() {
	}
}
