/*
 * Drives the article screen through its WebView. Each test sets wikiApplication.mQuery, builds the
 * activity, and then replays the page load by hand, because Robolectric's WebView only records the
 * URL it was asked to load. The helpers fetch that URL from the stub server, push the page's
 * <title> as the current history entry, and fire the client's start and finish callbacks in that
 * order. The tests then check the status line, the window title, the history and the global query.
 */
package com.calvolin.android_wiki2_library;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.activity.wiki_ArticleBody;
import com.calvolin.android_wiki2_library.activity.wiki_ArticleTabs;
import com.calvolin.android_wiki2_library.activity.wiki_GoogleImages;
import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.activity.wiki_News;
import com.calvolin.android_wiki2_library.activity.wiki_TwitterTweets;
import com.calvolin.android_wiki2_library.activity.wiki_YouTubeVideos;
import com.calvolin.android_wiki2_library.db.History;
import com.calvolin.stubserver.StubServer;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class ArticleBodyTest extends AppTestBase {

	/** Opens the article page for the query and plays the WebView's part with the page it loads. */
	static wiki_ArticleBody open(String query) throws Exception {
		// mQuery is static state on wikiApplication; it is set before building so that the
		// screen's first load uses it.
		wikiApplication.mQuery = query;
		wiki_ArticleBody body = Robolectric.buildActivity(wiki_ArticleBody.class).setup().get();
		// setup() leaves only a recorded URL, and load turns it into a finished page for the
		// client.
		load(web(body), shadowOf(web(body)).getLastLoadedUrl());
		return body;
	}

	/** The WebView's part: the page starts, comes from the stub server, and finishes with its title. */
	static void load(WebView wv, String url) throws Exception {
		WebViewClient client = shadowOf(wv).getWebViewClient();
		client.onPageStarted(wv, url, null);
		// The page is fetched over a real connection from the stub server. When the page has no
		// <title>, null is pushed as the history entry.
		Matcher m = Pattern.compile("<title>(.*)</title>").matcher(new String(new URL(url).openStream().readAllBytes(), UTF_8));
		// The pushed entry is what the WebView's title reports once onPageFinished runs.
		shadowOf(wv).pushEntryToHistory(m.find() ? m.group(1) : null);
		client.onPageFinished(wv, url);
	}

	static WebView web(wiki_ArticleBody body) {
		return (WebView) body.findViewById(R.id.webview);
	}

	static String status(wiki_ArticleBody body) {
		return ((TextView) body.findViewById(R.id.status)).getText().toString();
	}

	static String page(wiki_ArticleBody body) throws Exception {
		// This fetches the last URL again from the server, so it returns what the server serves
		// for that URL rather than anything held by the WebView.
		return new String(new URL(shadowOf(web(body)).getLastLoadedUrl()).openStream().readAllBytes(), UTF_8);
	}

	@Test
	public void randomOpensTheTabsAndNamesTheArticle() throws Exception {
		// Turns off fan mode, in which the main menu opens the fan topic's tabs at start (see
		// FanAppTest), so the regular menu buttons are shown.
		wikiApplication.mFanApp = false;
		wiki_MainMenu menu = MainMenuStartTest.startMainMenu();
		menu.findViewById(R.id.btn_mainmenu_random).performClick();
		Intent tabs = shadowOf(menu).getNextStartedActivity();
		TabHost host = Robolectric.buildActivity(wiki_ArticleTabs.class, tabs).setup().get().getTabHost();
		// The expected screens in tab order: the tag "tabN" belongs to index N of this array.
		@SuppressWarnings("unchecked") Class<? extends android.app.Activity>[] screens = new Class[] {wiki_ArticleBody.class, wiki_GoogleImages.class, wiki_YouTubeVideos.class, wiki_News.class, wiki_TwitterTweets.class};
		for (int i = 0; i < screens.length; i++) {
			Intent tab = shadowOf(shadowOf(host).getSpecByTag("tab" + i)).getContentAsIntent();
			assertEquals(screens[i].getName(), tab.getComponent().getClassName());
			// Each tab screen is set up once, which only checks that it starts from its tab
			// intent.
			Robolectric.buildActivity(screens[i], tab).setup();
		}

		// The random-page string resource is itself the query, and the screen turns it into a
		// request carrying &random=1.
		wiki_ArticleBody body = open(menu.getString(R.string.wikipedia_random_page));
		assertTrue(shadowOf(web(body)).getLastLoadedUrl().contains("&random=1"));
		String title = wikiApplication.getGlobalQuery();
		// The stub server picks the article, so the test only checks that the title is one of
		// StubServer.ARTICLES and that the same title shows up as the window title and as the
		// newest history entry.
		assertTrue(StubServer.ARTICLES.stream().anyMatch(a -> a.title().equals(title)));
		assertEquals(title, body.getTitle().toString());
		assertEquals(title, History.GetAllHistory().get(0));
		assertEquals(body.getString(R.string.article_fetched), status(body));
	}

	@Test
	public void articleSearchResultsAndPagesWithoutTheCode() throws Exception {
		wikiApplication.mFanApp = false;
		wiki_ArticleBody body = open("Eiffel Tower");
		String url = shadowOf(web(body)).getLastLoadedUrl();
		// The title is form-encoded into ti, so the space becomes "+".
		assertTrue(url.startsWith("http://wm2.articles.example/es/s/Ctrl?Command=Wikimobile_GetArticle&ot=1&q=1&ti=Eiffel+Tower&si=1&l=0&"));
		assertEquals(body.getString(R.string.article_fetched), status(body));
		assertEquals(View.VISIBLE, body.findViewById(R.id.status_bar_button).getVisibility());
		assertEquals("Eiffel Tower", wikiApplication.mTitle);
		assertFalse(wikiApplication.mIsSearchResults);

		// Blanking the WebView first means the next assertion can only pass if refresh loaded the
		// article URL again.
		web(body).loadUrl("about:blank");
		body.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		assertTrue(shadowOf(web(body)).getLastLoadedUrl().contains("&ti=Eiffel+Tower&"));

		// A query with no matching article yields a search-results page: the status says no
		// article was found, mIsSearchResults is set and the status bar button is hidden.
		body = open("island bridge");
		assertEquals(body.getString(R.string.no_article_found), status(body));
		assertTrue(wikiApplication.mIsSearchResults);
		assertEquals(View.INVISIBLE, body.findViewById(R.id.status_bar_button).getVisibility());

		// the same request answered by a plain page without the code
		load(web(body), url.replace("/es/s/Ctrl", "/maintenance"));
		assertEquals(body.getString(R.string.error), status(body));
	}

	@Test
	public void linksLoadInPlaceOrOpenTheBrowserAndAdultPagesAreLeft() throws Exception {
		wikiApplication.mFanApp = false;
		wiki_ArticleBody body = open("Golden Gate Bridge");
		WebView wv = web(body);
		// The first href on the page is an in-wiki link, written with &amp; in the HTML; the
		// second is an outside link.
		Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(page(body));
		links.find();
		String inner = links.group(1).replace("&amp;", "&");
		links.find();
		String outer = links.group(1);
		// Returning true means the client took the link and loaded it into the same WebView
		// itself.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, inner));
		assertEquals(inner, shadowOf(wv).getLastLoadedUrl());
		load(wv, inner);
		assertEquals("Alcatraz Island", wikiApplication.getGlobalQuery());
		assertEquals(body.getString(R.string.article_fetched), status(body));

		// An outside link leaves the WebView and goes to the browser as an ACTION_VIEW intent,
		// with a toast.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, outer);
		Intent browser = shadowOf(body).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(outer, browser.getDataString());
		assertEquals("Launching browser", ShadowToast.getTextOfLatestToast());

		// The same in-wiki link with the title swapped leads to the adult page. The screen toasts,
		// goes back exactly once and stays open, while a screen whose first page is that article
		// finishes instead.
		load(wv, inner.replace("Alcatraz+Island", "Explicit+content"));
		assertEquals(body.getString(R.string.page_blocked_for_adult_content), ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertFalse(body.isFinishing());
		assertTrue(open("Explicit content").isFinishing());
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void chineseTitlesTurnTraditional() throws Exception {
		// Under the zh-rTW qualifier, a title given in simplified characters is kept in the global
		// query in traditional form.
		wiki_ArticleBody body = open("涂鸦跳跃");
		assertEquals("塗鴉跳躍", wikiApplication.getGlobalQuery());
		assertEquals(body.getString(R.string.article_fetched), status(body));
	}
}
