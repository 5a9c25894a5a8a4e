/*
 * Starts the main menu and checks what it does with the startup settings read at launch: the
 * values stored on wikiApplication, the buttons shown, a server dialog message, and an error
 * status that closes the menu. startMainMenu is the shared way other tests reach a ready main
 * menu.
 */
package com.calvolin.android_wiki2_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.ads.Ads;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainMenuStartTest extends AppTestBase {

	static wiki_MainMenu startMainMenu() {
		wiki_MainMenu menu = Robolectric.buildActivity(wiki_MainMenu.class).setup().get();
		// The wait also ends when the menu is finishing, so the error case, which closes the
		// activity, does not have to wait for the settings flag.
		idleUntil(() -> !wikiApplication.mNeedToReadStartupSettings || menu.isFinishing());
		return menu;
	}

	@Test
	public void plainAppReadsStartupSettingsAndShowsItsMenu() {
		wikiApplication.mFanApp = false;
		wiki_MainMenu menu = startMainMenu();

		assertEquals(100, Ads.mChanceOfShowingAd_MainMenu);
		assertEquals(7, wikiApplication.mFanAppTabs.length);
		assertEquals(4, wikiApplication.mFreeLimit);
		assertEquals("STUB-MARKET-BILLING-KEY", wikiApplication.mMarketBillingPublicKey);
		// The time offset only has to be under a minute, because it depends on the clocks during
		// the run.
		assertTrue(Math.abs(wikiApplication.mServerTimeSyncOffset) < 60000);
		// Billing is on and the Market stand-in supports it: the Upgrade button replaces About.
		assertNotNull(menu.findViewById(R.id.btn_mainmenu_upgrade));
		assertNull(menu.findViewById(R.id.btn_mainmenu_about));
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void serverDialogMessageShows() {
		// The article count is set before startup, and the test then expects the dialog to carry
		// the message from the settings.
		wikiApplication.mNumArticlesViewed = 100;
		startMainMenu();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(wikiApplication.mDialogMessage, shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void errorStatusIsShownAndClosesTheMenu() {
		// An unknown site id makes startup fail: the menu finishes and a toast names the unknown
		// site.
		wikiApplication.mSiteId = 99;
		wiki_MainMenu menu = startMainMenu();
		assertTrue(menu.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Unknown site"));
	}
}
