/*
 * Drives the history screen through the plain app's main menu and checks its list against entries
 * recorded with History.MarkViewed. One test opens one entry and removes another. The other clears
 * the whole list through a confirmation dialog: the negative button must keep the entries and the
 * positive button must empty them. Both tests read the screen's status line, which counts the
 * entries left.
 */
package com.calvolin.android_wiki2_library;

import static com.calvolin.android_wiki2_library.PopularTest.open;
import static com.calvolin.android_wiki2_library.PopularTest.row;
import static com.calvolin.android_wiki2_library.PopularTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListAdapter;

import com.calvolin.android_wiki2_library.activity.wiki_ArticleTabs;
import com.calvolin.android_wiki2_library.activity.wiki_History;
import com.calvolin.android_wiki2_library.db.History;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistoryTest extends AppTestBase {

	@Test
	public void historyListsNewestFirstOpensAndRemovesOne() {
		History.MarkViewed("Lima Sky");
		// The pause gives the second entry a later view time, so the newest-first order checked
		// below does not rest on two equal times.
		SystemClock.sleep(1000);
		History.MarkViewed("Ender's Game");
		wiki_History history = open(R.id.btn_mainmenu_history, wiki_History.class);
		assertEquals("2 pages in history", history.mStatusView.getText().toString());
		// Newest first: row 0 is the later-viewed entry, so row 1, opened below, is the earlier
		// one.
		assertEquals("Ender's Game", text(row(history, 0), R.id.title));

		row(history, 1).findViewById(R.id.title).performClick();
		assertEquals(wiki_ArticleTabs.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Lima Sky", wikiApplication.getGlobalQuery());

		// Removing row 0 drops the newer entry. The adapter's items are the titles themselves, and
		// the status count falls from 2 to 1.
		row(history, 0).findViewById(R.id.remove_button).performClick();
		ListAdapter list = history.getListView().getAdapter();
		assertEquals(1, list.getCount());
		assertEquals("Lima Sky", list.getItem(0));
		assertEquals("1 pages in history", history.mStatusView.getText().toString());
	}

	@Test
	public void clearAllAsksAndEmptiesTheListOnYes() {
		History.MarkViewed("Lima Sky");
		wiki_History history = Robolectric.buildActivity(wiki_History.class).setup().get();
		shadowOf(history).clickMenuItem(R.id.menu_clear_all);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete all history?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets work queued by the button click run before the count is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, history.getListView().getAdapter().getCount());

		shadowOf(history).clickMenuItem(R.id.menu_clear_all);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, history.getListView().getAdapter().getCount());
		assertEquals("0 pages in history", history.mStatusView.getText().toString());
	}
}
