/*
 * Tests the global options menu as reached from the popular list. Settings opens the preferences
 * for a result. After the language is set to "10" and the adult filter is cleared, the returned
 * result starts the main menu and applies both values, and a newly started popular list shows a
 * different first title. Home, search and about each start their screens. startPopular idles until
 * the list has items, and firstTitle reads the first ArticleMini's mRealTitle.
 */
package com.calvolin.android_wiki2_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.calvolin.android_wiki2_library.activity.wiki_About;
import com.calvolin.android_wiki2_library.activity.wiki_ArticleTabs;
import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.activity.wiki_Popular;
import com.calvolin.android_wiki2_library.activity.wiki_Preferences;
import com.calvolin.android_wiki2_library.activity.wiki_SimpleTextEntry;
import com.calvolin.android_wiki2_library.data.ArticleMini;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class SettingsMenuTest extends AppTestBase {

	static wiki_Popular startPopular() {
		wiki_Popular popular = Robolectric.buildActivity(wiki_Popular.class).setup().get();
		// The list loads asynchronously, so the looper is idled until the adapter is non-empty,
		// which lets firstTitle read item 0.
		idleUntil(() -> popular.getListView().getAdapter().getCount() > 0);
		return popular;
	}

	static String firstTitle(wiki_Popular popular) {
		return ((ArticleMini) popular.getListView().getAdapter().getItem(0)).mRealTitle;
	}

	@Test
	public void changedSettingsApplyToTheNextRequestsAndTheMainMenuShows() {
		wiki_Popular popular = startPopular();
		// This precondition makes sure the final assert proves the settings changed the list,
		// rather than matching it by chance.
		assertNotEquals("涂鸦跳跃", firstTitle(popular));

		ShadowActivity shadow = shadowOf(popular);
		shadow.clickMenuItem(R.id.menu_settings);
		IntentForResult open = shadow.getNextStartedActivityForResult();
		assertEquals(wiki_Preferences.class.getName(), open.intent.getComponent().getClassName());
		wiki_Preferences prefs = Robolectric.buildActivity(wiki_Preferences.class, open.intent).setup().get();
		((ListPreference) prefs.findPreference("language")).setValue("10");
		((CheckBoxPreference) prefs.findPreference("adult_content_filter")).setChecked(false);
		// The preferences activity is only finished here. Its result is handed back to the popular
		// list by hand just below.
		prefs.finish();

		// The result is RESULT_CANCELED with no data, yet the main menu still starts and the new
		// values are in force, so the return itself triggers the reload.
		shadow.receiveResult(open.intent, Activity.RESULT_CANCELED, null);
		assertEquals(wiki_MainMenu.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		// The list value "10" ends up as the int 10 in mCurrentWikiLanguage.
		assertEquals(10, wikiApplication.mCurrentWikiLanguage);
		assertFalse(wikiApplication.mAdultContentFilter);
		assertEquals("涂鸦跳跃", firstTitle(startPopular()));
	}

	@Test
	public void globalMenuGoesHomeSearchesAndShowsAbout() {
		ShadowActivity shadow = shadowOf(startPopular());
		shadow.clickMenuItem(R.id.menu_home);
		Intent home = shadow.getNextStartedActivity();
		assertEquals(wiki_MainMenu.class.getName(), home.getComponent().getClassName());
		// Masking with the flag checks that CLEAR_TOP is set, whatever other flags the intent
		// carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		shadow.clickMenuItem(R.id.menu_search);
		IntentForResult search = shadow.getNextStartedActivityForResult();
		assertEquals(wiki_SimpleTextEntry.class.getName(), search.intent.getComponent().getClassName());
		// The entry screen's answer comes back as the "Entry" extra with RESULT_OK, and this
		// becomes the global query that opens the article tabs.
		shadow.receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("Entry", "Lima Sky"));
		assertEquals(wiki_ArticleTabs.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals("Lima Sky", wikiApplication.getGlobalQuery());

		shadow.clickMenuItem(R.id.menu_about);
		assertEquals(wiki_About.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
