/*
 * Takes the main menu through a completed purchase, then checks that its About button opens the
 * About screen with the expected title and body text.
 */
package com.calvolin.android_wiki2_library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.activity.wiki_About;
import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.billing.Consts;
import com.calvolin.android_wiki2_library.billing.ResponseHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AboutTest extends AppTestBase {

	@Test
	public void aboutButtonOfAnUpgradedUserShowsTheAboutScreen() {
		wikiApplication.mFanApp = false;
		ActivityController<wiki_MainMenu> controller = Robolectric.buildActivity(wiki_MainMenu.class).setup();
		wiki_MainMenu menu = controller.get();
		// Blocks until the startup-settings flag clears, so the purchase comes after the menu's
		// startup work.
		idleUntil(() -> !wikiApplication.mNeedToReadStartupSettings);
		// The user pays: the upgrade path goes and the About button takes its place.
		ResponseHandler.purchaseResponse(menu, Consts.PurchaseState.PURCHASED, "upgrade_001", "order-1", 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Drops the activities started so far, so the click helper sees only the one the About
		// button starts.
		shadowOf(menu).clearNextStartedActivities();
		// The pause and resume make the menu run its resume work again after the purchase.
		controller.pause().resume();

		wiki_About screen = PopularTest.click(menu, R.id.btn_mainmenu_about, wiki_About.class);
		assertEquals("About", screen.getTitle().toString());
		// The body text is expected in the first child of the screen's top-level layout.
		assertEquals(screen.getString(R.string.about_body), ((TextView) ((ViewGroup) screen.findViewById(R.id.top_level_linear_layout)).getChildAt(0)).getText().toString());
	}
}
