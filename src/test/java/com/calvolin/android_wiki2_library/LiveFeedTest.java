/*
 * Checks the live feed screen against view records that the test places in StubServer.VIEWS,
 * always under a lock on the StubServer class. The feed shows one record first and adds the rest
 * one at a time as the main looper is advanced. The tests therefore step time with idleFor instead
 * of waiting on the network. One test follows that order and opens a row. The other checks that a
 * view is left out while the app's adult content filter is on.
 */
package com.calvolin.android_wiki2_library;

import static com.calvolin.android_wiki2_library.PopularTest.open;
import static com.calvolin.android_wiki2_library.PopularTest.row;
import static com.calvolin.android_wiki2_library.PopularTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.calvolin.android_wiki2_library.activity.wiki_ArticleTabs;
import com.calvolin.android_wiki2_library.activity.wiki_LiveFeed;
import com.calvolin.stubserver.StubServer;

import java.time.Duration;

import org.junit.Test;

public class LiveFeedTest extends AppTestBase {

	@Test
	public void liveFeedMovesRecentViewsInOneAtATimeAndOpensOne() {
		// The records start 240000 ms back and 60000 is added before each one, so the views are 3,
		// 2 and 1 minutes old and the oldest, Lima Sky, reads "viewed 3m".
		long time = System.currentTimeMillis() - 240000;
		synchronized (StubServer.class) {
			StubServer.VIEWS.clear();
			for (String title : new String[] {"Lima Sky", "Central Park", "Eiffel Tower"})
				StubServer.VIEWS.add(new StubServer.View(title, "en", time += 60000));
		}
		wiki_LiveFeed feed = open(R.id.btn_mainmenu_livefeed, wiki_LiveFeed.class);
		idleUntil(() -> feed.mTriedFetching);
		ListAdapter list = feed.getListView().getAdapter();
		assertEquals(1, list.getCount());
		View oldest = row(feed, 0);
		assertEquals("Lima Sky", text(oldest, R.id.title));
		// The assertion message is the row text itself, so a failure shows what the row said.
		assertTrue(text(oldest, R.id.extra_info), text(oldest, R.id.extra_info).startsWith("viewed 3m"));

		// Each 1500 ms step brings one more record to the top. After two steps all three are
		// listed, newest first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("Central Park", text(row(feed, 0), R.id.title));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("3 pages being viewed", feed.mStatusView.getText().toString());
		assertEquals("Eiffel Tower", text(row(feed, 0), R.id.title));

		// Row 2 now holds the oldest record, so the click opens Lima Sky.
		feed.getListView().performItemClick(row(feed, 2), 2, 0);
		assertEquals(wiki_ArticleTabs.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Lima Sky", wikiApplication.getGlobalQuery());
	}

	@Test
	public void liveFeedLeavesOutAnAdultViewForAReaderWithTheFilterOn() {
		long time = System.currentTimeMillis() - 120000;
		synchronized (StubServer.class) {
			StubServer.VIEWS.clear();
			StubServer.VIEWS.add(new StubServer.View("Central Park", "en", time));
			StubServer.VIEWS.add(new StubServer.View("Explicit content", "en", time + 60000));
		}
		wiki_LiveFeed feed = open(R.id.btn_mainmenu_livefeed, wiki_LiveFeed.class);
		assertTrue(wikiApplication.mAdultContentFilter);
		idleUntil(() -> feed.mTriedFetching);
		// 3000 ms is two of the 1500 ms steps from the first test, enough for both records to come
		// in. A count of one therefore shows that the second record was left out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals("1 pages being viewed", feed.mStatusView.getText().toString());
		assertEquals(1, feed.getListView().getAdapter().getCount());
		assertEquals("Central Park", text(row(feed, 0), R.id.title));
	}
}
