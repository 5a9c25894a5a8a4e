/*
 * Drives the media tabs of an article (images, videos, news and tweets) from a started main menu
 * to each tab's screen. It waits for the HTTPRequestThread requests to finish, then checks rows,
 * status lines and clicks. The helpers build screens with Robolectric, read text, set up a phone
 * line that makes the purchase flow show its billing dialog, and check that dialog. Tests lower
 * wikiApplication.mFreeLimit or save an upgrade to show how items past the free limit lead to the
 * purchase flow. The last test covers server errors, blank queries, a failed connection and cached
 * lists.
 */
package com.calvolin.android_wiki2_library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.activity.*;
import com.calvolin.android_wiki2_library.adapter.*;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MediaTabsTest extends AppTestBase {

	static final String Q = "Doodle Jump";

	/**
	 * Starts the main menu and the article tabs (the fan app's from its settings when query is null, else the
	 * plain app's for the query), then the screen's tab, and waits for its requests.
	 */
	static <T extends Activity> T tab(Class<T> screen, String query) {
		// A null query selects the fan app, whose main menu starts the article tabs for its own
		// topic. A given query runs the plain app and becomes the global query before the tabs are
		// built.
		wikiApplication.mFanApp = query == null;
		wiki_MainMenu menu = MainMenuStartTest.startMainMenu();
		if (query != null)
			wikiApplication.setGlobalQueryInPrepartionForLoading(menu, query);
		// the fan app opens its topic's tabs itself
		TabHost host = Robolectric.buildActivity(wiki_ArticleTabs.class, shadowOf(menu).getNextStartedActivity()).setup().get().getTabHost();
		// Walks tab0, tab1 and on with no upper bound, so the requested screen must be among the
		// tabs.
		for (int n = 0; ; n++) {
			Intent i = shadowOf(shadowOf(host).getSpecByTag("tab" + n)).getContentAsIntent();
			if (i.getComponent().getClassName().equals(screen.getName())) {
				T a = Robolectric.buildActivity(screen, i).setup().get();
				// Waiting for every request thread to end keeps the assertions from racing the
				// screen's fetches.
				idleUntil(() -> HTTPRequestThread.getActiveThreads().isEmpty());
				return a;
			}
		}
	}

	/** The screen started again for the global query (as when coming back to it), once its requests are done. */
	static Activity again(Class<? extends Activity> screen) {
		// Built without an intent, so the screen works from the global query the caller set.
		Activity a = Robolectric.buildActivity(screen).setup().get();
		idleUntil(() -> HTTPRequestThread.getActiveThreads().isEmpty());
		return a;
	}

	static String text(Object screenOrRow, int id) {
		// Takes either a row or an activity, because both declare findViewById but share no type
		// for it.
		View v = screenOrRow instanceof View ? ((View) screenOrRow).findViewById(id) : ((Activity) screenOrRow).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** An AT&T line: the purchase flow shows the AT&T billing offer. */
	static void attLine() {
		phone("310410", "AT&T", "us");
		// The line number, together with the operator set by phone, lets the purchase flow show
		// its billing offer.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("4155550100");
	}

	static void assertPurchaseFlowStarted() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Upgrade for only $2.99 a month", shadowOf(d).getTitle());
		// Dismissing the dialog means a later call fails unless a new dialog is shown.
		d.dismiss();
	}

	static View row(Activity a, int position) {
		ListView list = a.findViewById(android.R.id.list);
		// Waits until the list holds the row, because rows arrive only with the fetched data.
		idleUntil(() -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	@Test
	public void imagesShowTheChosenOneAndLockThoseBeyondTheFreeLimit() {
		attLine();
		wiki_GoogleImages a = tab(wiki_GoogleImages.class, Q);
		GalleryAdapter images = wikiApplication.mGalleryAdapters.get(Q);
		// Waits for the first bitmap so that the big image checked below has something to show.
		idleUntil(() -> images.mImageList.get(0).mBitmap != null);
		assertEquals("9 images", text(a, R.id.status));
		assertNotNull(((ImageView) a.findViewById(R.id.big_image)).getDrawable());
		Gallery strip = a.findViewById(R.id.gallery_strip);
		// Position 1 is the second image, so its caption carries the one-based number: Doodle Jump
		// (2).
		strip.performItemClick(null, 1, 1);
		assertEquals("Doodle Jump (2)", text(a, R.id.image_caption));
		a.findViewById(R.id.status_bar_button).performClick();
		assertEquals("Sharing on Facebook could not be done.", toast());

		// mFreeLimit is 4 after startup, so positions 0 to 3 are free. Position 4, the fifth
		// image, is locked: the big image is hidden, and both the upgrade layout and saving lead
		// to the purchase flow.
		strip.performItemClick(null, 4, 4);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.big_image_and_caption).getVisibility());
		a.findViewById(R.id.upgrade_layout).performClick();
		assertPurchaseFlowStarted();
		shadowOf(a).clickMenuItem(R.id.menu_save_image);
		assertEquals("Upgrade to enable this feature.", toast());
		assertPurchaseFlowStarted();

		((wikiApplication) a.getApplication()).SaveUserUpgrade(false);
		strip.performItemClick(null, 4, 4);
		assertEquals(View.VISIBLE, a.findViewById(R.id.big_image_and_caption).getVisibility());
		strip.performItemClick(null, 0, 0);
		shadowOf(a).clickMenuItem(R.id.menu_save_image);
		assertEquals("Image saved to gallery", toast());

		// Refresh empties the adapter at once and fetches again, so the count goes to 0 and
		// returns to 9 once the requests end.
		shadowOf(a).clickMenuItem(R.id.menu_refresh);
		assertEquals(0, images.getCount());
		idleUntil(() -> HTTPRequestThread.getActiveThreads().isEmpty());
		assertEquals(9, images.getCount());

		// The last image chosen here, then back to another article whose cached images are fewer.
		wikiApplication.setGlobalQueryInPrepartionForLoading(a, "Eiffel Tower");
		again(wiki_GoogleImages.class);
		wikiApplication.setGlobalQueryInPrepartionForLoading(a, Q);
		((Gallery) again(wiki_GoogleImages.class).findViewById(R.id.gallery_strip)).performItemClick(null, 8, 8);
		wikiApplication.setGlobalQueryInPrepartionForLoading(a, "Eiffel Tower");
		// Position 8 is Q's ninth image. Eiffel Tower has fewer cached images, so its screen shows
		// its first image, captioned (1).
		assertEquals("Eiffel Tower (1)", text(again(wiki_GoogleImages.class), R.id.image_caption));
	}

	@Test
	public void videosOpenWithinTheFreeLimit() {
		attLine();
		wiki_YouTubeVideos a = tab(wiki_YouTubeVideos.class, null);
		YouTubeListAdapter videos = wikiApplication.mYouTubeListAdapters.get(Q);
		idleUntil(() -> videos.mList.get(0).mGalleryBitmap != null);
		View row = row(a, 0);
		assertEquals("3 videos", text(a, R.id.status));
		assertEquals("Doodle Jump video", text(row, R.id.title));
		assertEquals("03:00", text(row, R.id.duration));
		assertEquals("54,000 views", text(row, R.id.viewcount));
		assertEquals("Rating 3.00", text(row, R.id.rating));
		row.findViewById(R.id.details_row).performClick();
		// The first click targets the video app's player by class name, with the watch link as
		// data.
		Intent play = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.youtube.PlayerActivity", play.getComponent().getClassName());
		assertEquals("http://www.youtube.com/watch?v=Doodle_Jump", play.getDataString());
		// Without the video app any viewer of the link plays it.
		shadowOf(a.getApplication()).checkActivities(true);
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = viewer.activityInfo.name = "viewer";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, play.getData()), viewer);
		row.findViewById(R.id.details_row).performClick();
		// A null component means the intent is left for the system to resolve to any viewer
		// instead of the video app.
		assertNull(shadowOf(a).getNextStartedActivityForResult().intent.getComponent());
		row.findViewById(R.id.fb_share_button).performClick();
		assertEquals("Sharing on Facebook could not be done.", toast());

		// With mFreeLimit at 1 only row 0 is free, so row 1 starts the purchase flow.
		wikiApplication.mFreeLimit = 1;
		row(a, 1).findViewById(R.id.details_row).performClick();
		assertPurchaseFlowStarted();
	}

	@Test
	public void newsOpensTheLinkInTheBrowser() {
		attLine();
		wiki_News a = tab(wiki_News.class, Q);
		NewsListAdapter news = wikiApplication.mNewsListAdapters.get(Q);
		idleUntil(() -> news.mList.get(0).mGalleryBitmap != null);
		assertEquals(150, news.mList.get(0).mGalleryBitmap.getWidth());
		View row = row(a, 0);
		assertEquals("3 results", text(a, R.id.status));
		assertEquals("Doodle Jump in the news", text(row, R.id.title));
		row.findViewById(R.id.details_row).performClick();
		assertEquals("http://news.stub.example/Doodle_Jump", shadowOf(a).getNextStartedActivity().getDataString());
		assertEquals("Launching browser", toast());
		row.findViewById(R.id.fb_share_button).performClick();
		assertEquals("Sharing on Facebook could not be done.", toast());

		wikiApplication.mFreeLimit = 1;
		row(a, 1).findViewById(R.id.details_row).performClick();
		assertPurchaseFlowStarted();

		shadowOf(a).clickMenuItem(R.id.menu_refresh);
		assertEquals(0, news.getCount());
		idleUntil(() -> HTTPRequestThread.getActiveThreads().isEmpty());
		assertEquals(3, news.getCount());
	}

	@Test
	public void tweetsBoldTheQueryAndEndWithOneUpgradeRow() {
		attLine();
		wiki_TwitterTweets a = tab(wiki_TwitterTweets.class, null);
		TwitterListAdapter tweets = wikiApplication.mTwitterListAdapters.get(Q);
		idleUntil(() -> tweets.mList.get(0).mGalleryBitmap != null);
		View row = row(a, 0);
		assertEquals("3 tweets", text(a, R.id.status));
		assertEquals("reader1", text(row, R.id.author));
		// The age is matched loosely, 9m 59s or 10m with any seconds, because the clock moves
		// between the data being made and the row being drawn.
		assertTrue(text(row, R.id.published).matches("Tweeted (9m 59|10m \\d+)s ago"));
		Spanned title = (Spanned) ((TextView) row.findViewById(R.id.title)).getText();
		// The first bold span must cover exactly the query, and the first colored span must cover
		// exactly the article link.
		StyleSpan bold = title.getSpans(0, title.length(), StyleSpan.class)[0];
		assertEquals(Q, title.subSequence(title.getSpanStart(bold), title.getSpanEnd(bold)).toString());
		ForegroundColorSpan link = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
		assertEquals("https://en.wikipedia.org/wiki/Doodle_Jump", title.subSequence(title.getSpanStart(link), title.getSpanEnd(link)).toString());
		ListView list = a.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(0);
		assertEquals("https://en.wikipedia.org/wiki/Doodle_Jump", shadowOf(a).getNextStartedActivity().getDataString());

		wikiApplication.mFreeLimit = 1;
		// notifyDataSetChanged makes the adapter apply the new limit. The count becomes 2: one
		// free tweet and one upgrade row naming all 3.
		tweets.notifyDataSetChanged();
		assertEquals(2, tweets.getCount());
		assertEquals("Upgrade to see all 3 tweets", text(row(a, 1), R.id.upgrade_msg));
		shadowOf(list).performItemClick(1);
		assertPurchaseFlowStarted();
	}

	@Test
	public void listsShowServerErrorsStayEmptyWithoutAConnectionAndReuseTheirCache() throws Exception {
		// A query the server has no images for ends with the no-images toast.
		tab(wiki_GoogleImages.class, "Nothing like it");
		assertEquals("No images found", toast());
		for (Class<? extends Activity> screen : List.of(wiki_GoogleImages.class, wiki_YouTubeVideos.class, wiki_News.class, wiki_TwitterTweets.class)) {
			// A blank query is refused with the same toast on each of the four screens.
			tab(screen, " ");
			assertEquals("No query: Search for something first.", toast());
		}
		tab(wiki_TwitterTweets.class, Q);
		// Port 0 lets the system pick a free port, which is closed again at once. Pointing
		// http.proxyPort at it makes later proxied requests fail to connect.
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		System.setProperty("http.proxyPort", "" + s.getLocalPort());
		s.close();
		// Back on the tab, the query's list shows again without a request; another query fails and stays empty.
		assertEquals("3 tweets", text(again(wiki_TwitterTweets.class), R.id.status));
		// Lima Sky has no cached list, so this screen must fetch and fails. Its adapter is still
		// created and stays empty.
		wikiApplication.mQuery = "Lima Sky";
		assertTrue(text(again(wiki_TwitterTweets.class), R.id.status).startsWith("Connection failed"));
		assertEquals(0, wikiApplication.mTwitterListAdapters.get("Lima Sky").getCount());
	}
}
