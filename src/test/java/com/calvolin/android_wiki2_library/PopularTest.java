/*
 * Tests the popular and trending lists reached from the main menu's popular button, and holds the
 * helpers that the other screen tests import. open starts the plain app's menu and the screen a
 * button leads to, and click does the same from a menu already started. row and text read rows
 * built by the list adapter. The first test checks the row fields, the gallery icon and opening an
 * article. The second shows an empty result in one language, then a refresh after switching back.
 */
package com.calvolin.android_wiki2_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.activity.wiki_ArticleTabs;
import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.activity.wiki_Popular;
import com.calvolin.android_wiki2_library.activity.wiki_Trending;
import com.calvolin.android_wiki2_library.activity.wiki_TrendingTabs;
import com.calvolin.android_wiki2_library.data.ArticleMini;
import com.calvolin.android_wiki2_library.local.Language;
import com.calvolin.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTabHost;

public class PopularTest extends AppTestBase {

	/** Starts the plain app's main menu, clicks one of its buttons and starts the screen it opens. */
	static <T extends Activity> T open(int button, Class<T> screen) {
		wikiApplication.mFanApp = false;
		return click(MainMenuStartTest.startMainMenu(), button, screen);
	}

	static <T extends Activity> T click(wiki_MainMenu menu, int button, Class<T> screen) {
		menu.findViewById(button).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		// Fails at once if the button leads to a screen other than the one expected.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
	}

	static View row(ListActivity list, int position) {
		// Asks the adapter for a new view with no recycled one, so the row exists even if the list
		// has not laid it out. Each call builds a fresh view.
		return list.getListView().getAdapter().getView(position, null, list.getListView());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void popularTabsListArticlesAndOpenOne() {
		synchronized (StubServer.class) {
			// Clearing StubServer.VIEWS under its class lock makes the list start from the same
			// data each run.
			StubServer.VIEWS.clear();
		}
		ShadowTabHost tabs = shadowOf(open(R.id.btn_mainmenu_popular, wiki_TrendingTabs.class).getTabHost());
		wiki_Popular popular = Robolectric.buildActivity(wiki_Popular.class, shadowOf(tabs.getSpecByTag("tab0")).getContentAsIntent()).setup().get();
		idleUntil(() -> popular.mTriedFetching);
		assertEquals("7 popular pages", popular.mStatusView.getText().toString());
		View top = row(popular, 0);
		assertEquals("Eiffel Tower", text(top, R.id.title));
		assertEquals("The Eiffel Tower is the wrought-iron tower on the Champ de Mars in Paris.", text(top, R.id.summary));
		assertEquals("6,000 views this week", text(top, R.id.extra_info));
		ArticleMini am = (ArticleMini) popular.getListView().getAdapter().getItem(0);
		// Either a downloaded bitmap or a download error ends the wait. The drawable check then
		// expects the icon to be present.
		idleUntil(() -> am.mGalleryBitmap != null || am.mGalleryBitmapError);
		assertNotNull(((ImageView) row(popular, 0).findViewById(R.id.gallery_icon)).getDrawable());

		popular.getListView().performItemClick(top, 0, 0);
		assertEquals(wiki_ArticleTabs.class.getName(), shadowOf(popular).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Eiffel Tower", wikiApplication.getGlobalQuery());

		// Today's trending list: the same rows without the view count line.
		wiki_Trending today = Robolectric.buildActivity(wiki_Trending.class, shadowOf(tabs.getSpecByTag("tab1")).getContentAsIntent()).setup().get();
		idleUntil(() -> today.mTriedFetching);
		assertEquals("Doodle Jump", text(row(today, 0), R.id.title));
		assertNull(row(today, 0).findViewById(R.id.extra_info));
	}

	@Test
	public void noneFoundThenRefreshFetchesAgain() {
		// The French wiki yields no popular pages here, so the screen shows its empty status.
		// Switching back to English and refreshing fetches the seven again.
		wikiApplication.mCurrentWikiLanguage = Language.LANGUAGE_FR;
		wiki_Popular popular = Robolectric.buildActivity(wiki_Popular.class).setup().get();
		idleUntil(() -> popular.mTriedFetching);
		assertEquals("No popular pages found", popular.mStatusView.getText().toString());

		wikiApplication.mCurrentWikiLanguage = Language.LANGUAGE_EN;
		shadowOf(popular).clickMenuItem(R.id.menu_refresh);
		idleUntil(() -> popular.getListView().getAdapter().getCount() > 0);
		assertEquals("7 popular pages", popular.mStatusView.getText().toString());
	}
}
