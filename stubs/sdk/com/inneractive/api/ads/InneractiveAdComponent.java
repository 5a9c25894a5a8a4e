// Stand-in for the Inneractive SDK's entry point: hands out a banner stand-in.
package com.inneractive.api.ads;

import android.content.Context;

import java.util.Hashtable;

public class InneractiveAdComponent {

	public static InneractiveAdView getAdView(Context context, String appId, byte adType, int reloadTime, Hashtable<String, String> metaData) {
		return new InneractiveAdView(context);
	}
}
