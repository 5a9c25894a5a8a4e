// Stand-in for the Airpush SDK's push ad starter: it starts nothing.
package com.airpush.android;

import android.content.Context;

public class Airpush {

	public Airpush(Context context, String appId, String apiKey, boolean testMode, boolean enableSdk, boolean enableIcon) {
	}
}
