/*
 * Tests the near-me screen's two sources of location. One is fixes from the location service, with
 * distances in miles. The other is a postal code typed into the text entry screen, with distances
 * in kilometers under en-rGB. The configured locale also decides the prompt wording and whether
 * the feature is offered at all. noLocationYet resets shared state with both providers off before
 * each test, fix feeds a network location, and enter plays the text entry screen and returns its
 * result to the change-location flow.
 */
package com.calvolin.android_wiki2_library;

import static com.calvolin.android_wiki2_library.PopularTest.click;
import static com.calvolin.android_wiki2_library.PopularTest.open;
import static com.calvolin.android_wiki2_library.PopularTest.row;
import static com.calvolin.android_wiki2_library.PopularTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.activity.wiki_NearMe;
import com.calvolin.android_wiki2_library.activity.wiki_SimpleTextEntry;
import com.calvolin.android_wiki2_library.location.WikiLocation;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

public class NearMeTest extends AppTestBase {

	ShadowLocationManager mLocation;

	@Before
	public void noLocationYet() {
		// The location state lives in static fields that outlast one test's application.
		WikiLocation.mNoProvidersAvailable = false;
		// The mode is put back to the same value before each test, so a mode chosen in one test
		// does not carry into the next.
		WikiLocation.mCurrentMode = -98;
		wikiApplication.mLatLon = null;
		wikiApplication.mZipCode = null;
		// Both providers start disabled; a test turns one on only when it wants fixes to be used.
		mLocation = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		mLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		mLocation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	void fix(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		mLocation.simulateLocation(l);
		// Idling delivers the simulated fix to listeners on the main looper before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the user's entry in the text entry screen that the activity started and hands its result back. */
	static void enter(Activity from, String entry, int button) {
		Intent ask = shadowOf(from).getNextStartedActivityForResult().intent;
		wiki_SimpleTextEntry form = Robolectric.buildActivity(wiki_SimpleTextEntry.class, ask).setup().get();
		((TextView) form.findViewById(R.id.entry_field)).setText(entry);
		form.findViewById(button).performClick();
		// receiveResult hands the form's result code and intent back against the original request,
		// as the activity's result callback would receive them.
		shadowOf(from).receiveResult(ask, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}

	@Test
	public void locationFromTheLocationServiceListsNearbyArticlesInMiles() {
		mLocation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		wikiApplication.mFanApp = false;
		wiki_MainMenu menu = MainMenuStartTest.startMainMenu();
		fix(37.7725, -122.4147);	// the main menu looks for the location at startup
		wiki_NearMe near = click(menu, R.id.btn_mainmenu_nearme, wiki_NearMe.class);
		idleUntil(() -> near.mTriedFetching);
		assertEquals("4 pages near you", near.mStatusView.getText().toString());
		assertEquals("Near me", near.getTitle().toString());
		View nearest = row(near, 0);
		assertEquals("Alcatraz Island", text(nearest, R.id.title));
		// Matched by pattern, because only the whole miles are fixed and the hundredths depend on
		// the distance calculation.
		assertTrue(text(nearest, R.id.extra_info), text(nearest, R.id.extra_info).matches("3\\.\\d\\d miles away"));

		// Change location: the user picks GPS, and the list follows the new fix.
		shadowOf(near).clickMenuItem(R.id.menu_change_location);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// While waiting for a fix, the screen shows its progress message in a new dialog.
		assertEquals("Determining location...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		fix(40.7506, -73.9972);
		assertEquals("Location found", ShadowToast.getTextOfLatestToast());
		// The list reorders after the new fix, so the test waits on the top row's title rather
		// than for a set time.
		idleUntil(() -> "Central Park".equals(text(row(near, 0), R.id.title)));

		// With the location service off, picking GPS finds no provider and leaves no dialog waiting.
		mLocation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(near).clickMenuItem(R.id.menu_change_location);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With no provider enabled, the latest dialog must not still be showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	@Config(qualifiers = "en-rGB")
	public void postalCodeFromTheTextEntryListsArticlesInKm() {
		wiki_NearMe near = open(R.id.btn_mainmenu_nearme, wiki_NearMe.class);
		Intent ask = shadowOf(near).getNextStartedActivityForResult().intent;
		// Under en-rGB the prompt asks for a postal code with a plain text input type, and under
		// en-US for a ZIP code.
		assertEquals("Enter a postal code", ask.getStringExtra("Instructions"));
		assertEquals(InputType.TYPE_CLASS_TEXT, ask.getIntExtra("InputType", 0));
		wiki_SimpleTextEntry form = Robolectric.buildActivity(wiki_SimpleTextEntry.class, ask).setup().get();
		form.findViewById(R.id.btn_ok).performClick();
		assertFalse(form.isFinishing());	// a blank entry shakes and stays
		assertNotNull(form.findViewById(R.id.entry_field).getAnimation());
		((TextView) form.findViewById(R.id.entry_field)).setText(" 75007 ");
		form.findViewById(R.id.btn_ok).performClick();
		assertEquals("75007", shadowOf(form).getResultIntent().getStringExtra("Entry"));
		shadowOf(near).receiveResult(ask, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		idleUntil(() -> near.mTriedFetching);
		assertEquals("Near 75007", near.getTitle().toString());
		assertEquals("4 pages near 75007", near.mStatusView.getText().toString());
		View nearest = row(near, 0);
		assertEquals("Eiffel Tower", text(nearest, R.id.title));
		assertTrue(text(nearest, R.id.extra_info), text(nearest, R.id.extra_info).matches("1\\.\\d\\d km away"));

		// Change location asks again, prefilled; the server knows no such postal code.
		shadowOf(near).clickMenuItem(R.id.menu_change_location);
		// peek leaves the request in place, so enter can take it next with
		// getNextStartedActivityForResult.
		assertEquals("75007", shadowOf(near).peekNextStartedActivityForResult().intent.getStringExtra("Prefill"));
		enter(near, "00000", R.id.btn_ok);
		// String.valueOf turns a missing toast into the text "null", so contains can run before
		// any toast appears.
		idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("00000"));
		assertEquals("Near me: The postal code 00000 is not known.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "b+en+Latn+US")	// a script after the country: en_US_#Latn
	public void cancellingThePostalCodeWithoutALocationCloses() {
		wiki_NearMe near = open(R.id.btn_mainmenu_nearme, wiki_NearMe.class);
		assertEquals("Enter a ZIP code", shadowOf(near).peekNextStartedActivityForResult().intent.getStringExtra("Instructions"));
		// Cancelling while no location is known closes the screen.
		enter(near, "94103", R.id.btn_cancel);
		assertTrue(near.isFinishing());
	}

	@Test
	@Config(qualifiers = "en-rCA")
	public void withoutLocationServiceOrPostalCodesItIsUnavailable() {
		wiki_NearMe near = open(R.id.btn_mainmenu_nearme, wiki_NearMe.class);
		// Under en-rCA with both providers off, the screen shows this toast and closes instead of
		// asking for a postal code.
		assertEquals("This feature needs a location service.", ShadowToast.getTextOfLatestToast());
		assertTrue(near.isFinishing());
	}
}
