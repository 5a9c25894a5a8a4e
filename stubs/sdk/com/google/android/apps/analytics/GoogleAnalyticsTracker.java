// Stand-in for the Google Analytics SDK's tracker: it keeps and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public void startNewSession(String accountId, Context context) {
	}

	public void trackPageView(String page) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void dispatch() {
	}
}
