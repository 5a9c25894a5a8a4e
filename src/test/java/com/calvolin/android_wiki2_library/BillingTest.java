/*
 * Covers the upgrade paths: the store purchase reported through ResponseHandler.purchaseResponse,
 * the carrier billing dialog with its monthly price, and the downgrade confirmation. A purchase
 * result is handed straight to ResponseHandler, and the main looper is idled so that the
 * preference write and the restart intent happen before the assertions run. The menu is then taken
 * through newIntent, pause and resume so that it rebuilds for the new state.
 */
package com.calvolin.android_wiki2_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.billing.Consts;
import com.calvolin.android_wiki2_library.billing.ResponseHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends AppTestBase {

	static void purchase(Context c, Consts.PurchaseState state) {
		// Idling the main looper runs whatever the response handler posted to the main thread.
		ResponseHandler.purchaseResponse(c, state, "upgrade_001", "order-1", System.currentTimeMillis(), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void marketUpgradeUnlocksOnlyWhenThePurchaseIsReported() {
		wikiApplication.mFanApp = false;
		ActivityController<wiki_MainMenu> c = Robolectric.buildActivity(wiki_MainMenu.class).setup();
		wiki_MainMenu menu = c.get();
		// Waits for the startup settings, which are read on another thread, before any button is
		// tapped.
		idleUntil(() -> !wikiApplication.mNeedToReadStartupSettings);

		menu.findViewById(R.id.btn_mainmenu_upgrade).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// On a phone outside the carrier path, tapping upgrade shows no price dialog and unlocks
		// nothing; only the reported purchase does.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(wikiApplication.getsAllFeatures());

		purchase(menu, Consts.PurchaseState.PURCHASED);
		// PURCHASED stores "upgraded" as true in the "Prefs" preferences and starts the main menu
		// again.
		assertTrue(menu.getSharedPreferences("Prefs", 0).getBoolean("upgraded", false));
		Intent back = shadowOf(menu).getNextStartedActivity();
		assertEquals(wiki_MainMenu.class.getName(), back.getComponent().getClassName());
		// Delivering the restart intent and cycling pause and resume makes the menu redraw: the
		// upgrade button is gone, the about button appears and the tagline reads "Upgraded".
		c.newIntent(back).pause().resume();
		assertNull(menu.findViewById(R.id.btn_mainmenu_upgrade));
		assertNotNull(menu.findViewById(R.id.btn_mainmenu_about));
		assertEquals("Upgraded", ((TextView) menu.findViewById(R.id.txt_tagline)).getText().toString());

		// REFUNDED undoes the upgrade: features are off, the upgrade button returns and the
		// tagline is empty.
		purchase(menu, Consts.PurchaseState.REFUNDED);
		assertFalse(wikiApplication.getsAllFeatures());
		c.newIntent(shadowOf(menu).getNextStartedActivity()).pause().resume();
		assertNotNull(menu.findViewById(R.id.btn_mainmenu_upgrade));
		assertEquals("", ((TextView) menu.findViewById(R.id.txt_tagline)).getText().toString());
	}

	static wiki_MainMenu attPhoneMenu() {
		wikiApplication.mFanApp = false;
		phone("310410", "AT&T", "us");
		// Gives the phone a line number as well as the carrier's operator code, name and country.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("3105550100");
		return MainMenuStartTest.startMainMenu();
	}

	@Test
	public void attUpgradeShowsThePriceAndFallsBackToTheMarketWhenUnpaid() {
		wiki_MainMenu menu = attPhoneMenu();
		View upgrade = menu.findViewById(R.id.btn_mainmenu_upgrade);

		// mMRC is a price in cents: 99 is shown as "99cents", and 299 as "$2.99".
		wikiApplication.mMRC = 99;
		upgrade.performClick();
		AlertDialog price = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upgrade for only 99cents a month", shadowOf(price).getTitle().toString());
		// The negative button closes the price dialog without any billing request.
		price.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		wikiApplication.mMRC = 299;
		upgrade.performClick();
		price = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upgrade for only $2.99 a month", shadowOf(price).getTitle().toString());
		price.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button sends the billing request on its own thread; the stub refuses it,
		// and the refusal appears as a toast.
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("AT&T billing: Direct billing is not available for this line.", ShadowToast.getTextOfLatestToast());
		assertFalse(wikiApplication.getsAllFeatures());

		// After one failure the Market path is taken: no new AT&T price dialog.
		upgrade.performClick();
		// assertSame proves that no new dialog was built, since the latest dialog is still the one
		// from before.
		assertSame(price, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void downgradeAsksAndSendsTheConcludeRequest() {
		wiki_MainMenu menu = attPhoneMenu();
		shadowOf(menu).clickMenuItem(R.id.menu_downgrade);
		// While mUpgradedViaATT is false, the downgrade menu item asks nothing.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// As after an AT&T subscription the billing server confirmed.
		wikiApplication.mUpgradedViaATT = true;
		shadowOf(menu).clickMenuItem(R.id.menu_downgrade);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel your upgrade?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("AT&T billing: There is no AT&T subscription to cancel.", ShadowToast.getTextOfLatestToast());
		// The stub reports that there is nothing to cancel, so the upgrade flag stays set.
		assertTrue(wikiApplication.mUpgradedViaATT);
	}
}
