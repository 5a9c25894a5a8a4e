/*
 * Robolectric tests of the main menu's search field. Enter or the search button starts the article
 * tabs and records the query both as the global query and in history. Blank text only animates the
 * field, and dot commands flip application flags with a toast. Typing fills the suggestion
 * adapter, and a "RealTitle" extra on the launch intent or a later intent searches that title. The
 * helpers share static state on wikiApplication, so each test sets mFanApp before the menu starts.
 */
package com.calvolin.android_wiki2_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

import com.calvolin.android_wiki2_library.activity.wiki_ArticleTabs;
import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.db.History;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTestBase {

	/**
	 * Clears mFanApp before the menu starts, because the flag lives on the class and the menu
	 * reads whatever value it finds when it starts.
	 */
	static wiki_MainMenu plainMenu() {
		wikiApplication.mFanApp = false;
		return MainMenuStartTest.startMainMenu();
	}

	/**
	 * getNextStartedActivity takes the intent off Robolectric's queue, so each call returns the
	 * next launch, and null means nothing more was started.
	 */
	static String nextStarted() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	static AutoCompleteTextView field(wiki_MainMenu menu) {
		return (AutoCompleteTextView) menu.findViewById(R.id.txt_search);
	}

	@Test
	public void enterKeyAndSearchButtonOpenTheArticleTabs() {
		wiki_MainMenu menu = plainMenu();
		field(menu).setText("Eiffel Tower");
		// Only a key-down Enter event is sent, so the field has to act on ACTION_DOWN.
		field(menu).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(wiki_ArticleTabs.class.getName(), nextStarted());
		assertEquals("Eiffel Tower", wikiApplication.getGlobalQuery());
		assertTrue(History.GetAllHistory().contains("Eiffel Tower"));

		field(menu).setText("Central Park");
		menu.findViewById(R.id.btn_search).performClick();
		assertEquals(wiki_ArticleTabs.class.getName(), nextStarted());
		assertEquals("Central Park", wikiApplication.getGlobalQuery());
	}

	@Test
	public void blankSearchShakesAndDotCommandsToggleWithAToast() {
		wiki_MainMenu menu = plainMenu();
		// Text that is only spaces counts as blank: an animation is attached to the field and no
		// activity starts.
		field(menu).setText("   ");
		menu.findViewById(R.id.btn_search).performClick();
		assertNotNull(field(menu).getAnimation());
		assertNull(nextStarted());

		// Comparing against the value read here keeps the test independent of the flag's starting
		// value.
		boolean before = wikiApplication.mDebugMemory;
		field(menu).setText(".debugmem");
		menu.findViewById(R.id.btn_search).performClick();
		assertEquals(!before, wikiApplication.mDebugMemory);
		String first = ShadowToast.getTextOfLatestToast();
		// The field still holds ".debugmem", so this second click runs the command again: the flag
		// returns to its first value and the toast text changes.
		menu.findViewById(R.id.btn_search).performClick();
		assertEquals(before, wikiApplication.mDebugMemory);
		assertFalse(first.equals(ShadowToast.getTextOfLatestToast()));
		field(menu).setText(".connoff");
		menu.findViewById(R.id.btn_search).performClick();
		assertTrue(wikiApplication.disableConnections);
		assertEquals("Connections now disabled.", ShadowToast.getTextOfLatestToast());
		// Dot commands start no activity, and the static flag is reset below so later tests run
		// with connections enabled.
		assertNull(nextStarted());
		wikiApplication.disableConnections = false;
	}

	@Test
	public void typingOffersOpenSearchTitles() {
		wiki_MainMenu menu = plainMenu();
		field(menu).requestFocus();
		field(menu).setText("Alc");
		// Suggestions arrive asynchronously, so the looper is idled until the adapter has items
		// before the exact count of one is checked.
		idleUntil(() -> field(menu).getAdapter().getCount() > 0);
		assertEquals(1, field(menu).getAdapter().getCount());
		assertEquals("Alcatraz Island", field(menu).getAdapter().getItem(0));
	}

	@Test
	public void notificationTitleIsSearched() {
		wikiApplication.mFanApp = false;
		Intent i = new Intent(RuntimeEnvironment.getApplication(), wiki_MainMenu.class).putExtra("RealTitle", "Lima Sky");
		ActivityController<wiki_MainMenu> c = Robolectric.buildActivity(wiki_MainMenu.class, i).setup();
		assertEquals(wiki_ArticleTabs.class.getName(), nextStarted());
		assertEquals("Lima Sky", wikiApplication.getGlobalQuery());

		// Pausing, delivering a second intent and resuming checks that an already running menu
		// also searches a new "RealTitle".
		c.pause().newIntent(new Intent(i).putExtra("RealTitle", "Golden Gate Bridge")).resume();
		assertEquals(wiki_ArticleTabs.class.getName(), nextStarted());
		assertEquals("Golden Gate Bridge", wikiApplication.getGlobalQuery());
	}
}
