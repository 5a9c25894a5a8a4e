// Stand-in for the Flurry SDK's agent: only hands out the AppCircle stand-in.
package com.flurry.android;

public class FlurryAgent {

	private static final AppCircle sAppCircle = new AppCircle();

	public static AppCircle getAppCircle() {
		return sAppCircle;
	}
}
