/*
 * Runs the app in fan mode, where the main menu at start opens the article tabs for a fixed topic.
 * tabIntent, which ChatTest shares, starts the menu, takes the tabs intent off the queue, builds a
 * fresh tabs screen and returns the tab whose component is the requested screen. The tests check
 * the tab order and each tab's hardCodedData extra, the exit prompt when the tabs come back, and
 * closing on a failed connection.
 */
package com.calvolin.android_wiki2_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TabHost;

import com.calvolin.android_wiki2_library.activity.wiki_ArticleBody;
import com.calvolin.android_wiki2_library.activity.wiki_ArticleTabs;
import com.calvolin.android_wiki2_library.activity.wiki_Chat;
import com.calvolin.android_wiki2_library.activity.wiki_GoogleImages;
import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.activity.wiki_News;
import com.calvolin.android_wiki2_library.activity.wiki_TwitterTweets;
import com.calvolin.android_wiki2_library.activity.wiki_WebPage;
import com.calvolin.android_wiki2_library.activity.wiki_YouTubeVideos;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FanAppTest extends AppTestBase {

	/** The intent of the fan tab that the main menu's article tabs give the screen cls. */
	static Intent tabIntent(Class<?> cls) {
		// The intent the menu started is only taken off the queue; the tabs screen below is built
		// without it.
		shadowOf(MainMenuStartTest.startMainMenu()).getNextStartedActivity();
		TabHost tabs = Robolectric.buildActivity(wiki_ArticleTabs.class).setup().get().getTabHost();
		// The loop stops only on a match, so cls must be one of the tab screens.
		for (int i = 0; ; i++) {
			Intent intent = shadowOf(shadowOf(tabs).getSpecByTag("tab" + i)).getContentAsIntent();
			if (intent.getComponent().getClassName().equals(cls.getName()))
				return intent;
		}
	}

	@Test
	public void startOpensTheTabsAndAsksBeforeExiting() {
		ActivityController<wiki_MainMenu> c = Robolectric.buildActivity(wiki_MainMenu.class).setup();
		wiki_MainMenu menu = c.get();
		// The tabs start only after the startup settings have been read on another thread.
		idleUntil(() -> !wikiApplication.mNeedToReadStartupSettings);
		IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		// The tabs are started for a result with request code 3, here and again after the exit
		// prompt.
		assertEquals(3, started.requestCode);
		assertEquals("Doodle Jump", wikiApplication.getGlobalQuery());

		TabHost tabs = Robolectric.buildActivity(wiki_ArticleTabs.class, started.intent).setup().get().getTabHost();
		Class<?>[] screens = {wiki_ArticleBody.class, wiki_YouTubeVideos.class, wiki_GoogleImages.class, wiki_News.class,
				wiki_TwitterTweets.class, wiki_Chat.class, wiki_WebPage.class};
		// There is no tab at index 7, so the screen holds exactly the seven tabs listed.
		assertEquals(null, shadowOf(tabs).getSpecByTag("tab" + screens.length));
		for (int i = 0; i < screens.length; i++) {
			Intent tab = shadowOf(shadowOf(tabs).getSpecByTag("tab" + i)).getContentAsIntent();
			assertEquals(screens[i].getName(), tab.getComponent().getClassName());
			// Each tab gets its data from the mFanAppTabs entry with the same index.
			assertEquals(wikiApplication.mFanAppTabs[i].mTabData, tab.getStringExtra("hardCodedData"));
		}
		// The web page tab's data is an address followed by a scale marker.
		assertEquals("http://fansite.stub.example/doodle-jump [SCALE:90]", wikiApplication.mFanAppTabs[6].mTabData);

		// Back from the tabs: No opens them again, Yes closes the app.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			c.pause();
			// Pausing, delivering RESULT_CANCELED and resuming plays the user backing out of the
			// tabs; the prompt appears on resume.
			shadowOf(menu).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
			c.resume();
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(menu.getString(R.string.exit_prompt), shadowOf(prompt).getMessage().toString());
			// Nothing is started again until the prompt is answered.
			assertEquals(null, shadowOf(menu).getNextStartedActivityForResult());
			prompt.getButton(button).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// No starts the tabs again with the same request code and keeps the menu open; Yes
			// finishes the menu, which is checked after the loop.
			if (button == DialogInterface.BUTTON_NEGATIVE) {
				started = shadowOf(menu).getNextStartedActivityForResult();
				assertEquals(wiki_ArticleTabs.class.getName(), started.intent.getComponent().getClassName());
				assertEquals(3, started.requestCode);
				assertFalse(menu.isFinishing());
			}
		}
		assertTrue(menu.isFinishing());
	}

	@Test
	public void failedConnectionSaysSoAndCloses() {
		// disableConnections is a static flag on wikiApplication, so it is cleared in finally and
		// a failed assertion cannot leave it set for later tests.
		wikiApplication.disableConnections = true;
		try {
			wiki_MainMenu menu = MainMenuStartTest.startMainMenu();
			assertTrue(menu.isFinishing());
			// On the failed connection the menu shows a timeout toast and finishes without
			// starting the tabs.
			assertEquals("Connection timed out", ShadowToast.getTextOfLatestToast());
			assertEquals(null, shadowOf(menu).getNextStartedActivityForResult());
		} finally {
			wikiApplication.disableConnections = false;
		}
	}
}
