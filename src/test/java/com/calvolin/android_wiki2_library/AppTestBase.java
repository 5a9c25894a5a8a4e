package com.calvolin.android_wiki2_library;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.calvolin.stubserver.StubServer;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Starts the stub server, gives the phone a network, and waits for the app's requests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * This runs before every test in each subclass, so every test starts with the stub server up
	 * and a phone on a network.
	 */
	@Before
	public void setUpPhoneAndServer() {
		StubServer.start();
		phone("310260", "Stub Mobile", "us");
	}

	/** The phone's operator code, name and country (US AT&T is 310410). */
	public static void phone(String operator, String name, String country) {
		Context c = RuntimeEnvironment.getApplication();
		// Both the network and the SIM fields are set, so code that reads either source sees the
		// same operator and country.
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setNetworkOperator(operator);
		tm.setNetworkOperatorName(name);
		tm.setSimOperator(operator);
		tm.setSimOperatorName(name);
		tm.setNetworkCountryIso(country);
		tm.setSimCountryIso(country);
	}

	/** Runs the main looper until the condition holds (the app's requests run on their own threads). */
	public static void idleUntil(BooleanSupplier condition) {
		// A fixed 20-second deadline turns a request that never finishes into a failed test
		// instead of a hang.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling before each check runs the main-thread work that the request threads post.
			// Without it the condition could never become true.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			try {
				// A short sleep between checks gives the request threads time to progress instead
				// of spinning.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
