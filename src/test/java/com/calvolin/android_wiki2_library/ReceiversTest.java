/*
 * Sends install referrer broadcasts to the app and reads what its receiver stored under "referrer"
 * in the Prefs shared preferences. It then checks that the main menu picks up the stored value at
 * startup and reports the menu.
 */
package com.calvolin.android_wiki2_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ReceiversTest extends AppTestBase {

	static String referrerAfter(Intent broadcast) {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(broadcast);
		// Idling lets the receiver run before the preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		return app.getSharedPreferences("Prefs", 0).getString("referrer", null);
	}

	@Test
	public void installReferrerIsStoredAndReadByTheMainMenu() {
		Intent install = new Intent("com.android.vending.INSTALL_REFERRER");
		// Without a referrer extra, the stored value is an empty string.
		assertEquals("", referrerAfter(install));
		// A bare value is URL-decoded and becomes the campaign, with default source and medium.
		// "100%" cannot be decoded and is kept as it is. A fully encoded query string is decoded
		// and stored as given.
		assertEquals("utm_source=Other&utm_medium=Unknown&utm_campaign=spring sale", referrerAfter(install.putExtra("referrer", "spring%20sale")));
		assertEquals("utm_source=Other&utm_medium=Unknown&utm_campaign=100%", referrerAfter(install.putExtra("referrer", "100%")));
		assertEquals("utm_source=news&utm_campaign=launch", referrerAfter(install.putExtra("referrer", "utm_source%3Dnews%26utm_campaign%3Dlaunch")));

		wikiApplication.mMarketInstallReferrer = null;
		wikiApplication.mFanApp = false;
		MainMenuStartTest.startMainMenu();
		assertEquals("utm_source=news&utm_campaign=launch", wikiApplication.mMarketInstallReferrer);
		assertTrue(wikiApplication.mReportedMainMenu);
	}
}
