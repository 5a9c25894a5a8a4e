// Stand-in for the AdWhirl SDK's adapter base: the AdSense settings are ignored.
package com.adwhirl.adapters;

public class AdWhirlAdapter {

	public static void setGoogleAdSenseCompanyName(String name) {
	}

	public static void setGoogleAdSenseAppName(String name) {
	}

	public static void setGoogleAdSenseChannel(String channel) {
	}
}
