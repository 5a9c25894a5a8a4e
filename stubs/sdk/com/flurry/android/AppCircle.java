// Stand-in for Flurry AppCircle: its banner hook is a plain view that shows; no ads are fetched.
package com.flurry.android;

import android.content.Context;
import android.view.View;

public class AppCircle {

	public View getHook(Context context, String hookName, int type) {
		View view = new View(context);
		view.setBackgroundColor(0xFF404040);
		view.setMinimumHeight(50);
		return view;
	}
}
