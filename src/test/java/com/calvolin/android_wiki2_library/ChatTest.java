/*
 * Exercises the chat room tab. The tab is opened from the fan topic's tab intent, its list adapter
 * fills from the stub chat server, and posts, refreshes, errors and the profile popup are all read
 * through the adapter's row views. Server work runs on other threads, so each step waits with
 * idleUntil on the adapter's count or the status line. chatServer acts as another user by sending
 * a request straight to the stub, so the room holds posts the app did not write.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.activity.wiki_Chat;
import com.calvolin.android_wiki2_library.activity.wiki_Chat_Preferences;
import com.calvolin.android_wiki2_library.activity.wiki_Chat_ProfilePopup;
import com.calvolin.android_wiki2_library.db.IgnoreItem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChatTest extends AppTestBase {

	/** Another user's request to the chat server, for the fan topic's room. */
	static void chatServer(String query) throws IOException {
		URL url = new URL("http://wm2.chatserver.example/es/s/Ctrl?top=Doodle+Jump&l=0&" + query);
		assertEquals(0, ((HttpURLConnection) url.openConnection()).getInputStream().read());
	}

	static wiki_Chat openChat() {
		wiki_Chat chat = Robolectric.buildActivity(wiki_Chat.class, FanAppTest.tabIntent(wiki_Chat.class)).setup().get();
		// The room counts as loaded once the first fetch has put at least one row in the adapter.
		idleUntil(() -> chat.mChatMsgListAdapter.getCount() > 0);
		return chat;
	}

	static View row(wiki_Chat chat, int i) {
		// Passing a null convertView builds a fresh row every time, so any index can be read
		// without the list being laid out.
		return chat.mChatMsgListAdapter.getView(i, null, chat.mListView);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String status(wiki_Chat chat) {
		return text(chat.getWindow().getDecorView(), R.id.statusbar);
	}

	/** Taps a button of the latest dialog and checks its message. */
	static void answer(int button, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		// Idling runs the work the button's handler posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void post(wiki_Chat chat, String msg) {
		((EditText) chat.findViewById(R.id.txt_msg)).setText(msg);
		chat.findViewById(R.id.btn_post).performClick();
	}

	@Test
	public void chatLoadsPostsAndRefreshes() throws IOException {
		wiki_Chat chat = openChat();
		assertEquals("Chat room loaded", status(chat));
		View first = row(chat, 0);
		assertEquals("Room bot", text(first, R.id.userid));
		assertEquals("Welcome to the Doodle Jump chat room!", text(first, R.id.msg));
		// The time label is relative, in whole seconds since the post.
		assertTrue(text(first, R.id.time).matches("posted \\d+s ago"));

		wikiApplication.mChatUseFacebookPersona = false;
		wikiApplication.mChatUserId = "Jumper";
		// n is taken before posting, so the wait looks for exactly one new row, and that row sits
		// at index n.
		int n = chat.mChatMsgListAdapter.getCount();
		post(chat, "Hello jumpers");
		idleUntil(() -> chat.mChatMsgListAdapter.getCount() == n + 1);
		View mine = row(chat, n);
		assertEquals("Jumper", text(mine, R.id.userid));
		assertEquals("Hello jumpers", text(mine, R.id.msg));
		// The input field is cleared once the post is accepted.
		assertEquals("", ((EditText) chat.findViewById(R.id.txt_msg)).getText().toString());

		chatServer("Command=Wiki2_SendChatMsg&uid=Hopper&udis=Hopper&m=Just+landed");
		// A post made by another user reaches the list only after the refresh menu item is used.
		assertTrue(shadowOf(chat).clickMenuItem(R.id.menu_refresh));
		idleUntil(() -> chat.mChatMsgListAdapter.getCount() == n + 2);
		assertEquals("Just landed", text(row(chat, n + 1), R.id.msg));
	}

	@Test
	public void topicAndFacebookNameWithReservedCharactersReachTheServer() {
		// The topic "Rock & Roll" and the name "Tom & Jerry" contain "&", so seeing them unchanged
		// in the welcome text and the row shows that they were encoded on the way to the server.
		Intent room = FanAppTest.tabIntent(wiki_Chat.class).putExtra("hardCodedData", "Rock & Roll");
		wiki_Chat chat = Robolectric.buildActivity(wiki_Chat.class, room).setup().get();
		idleUntil(() -> chat.mChatMsgListAdapter.getCount() > 0);
		assertEquals("Welcome to the Rock & Roll chat room!", text(row(chat, 0), R.id.msg));

		wikiApplication.mChatUseFacebookPersona = true;
		wikiApplication.mFB_Main.setLoggedInUser("42", "Tom & Jerry", "Tom", "http://graph.example/42/picture?type=square");
		int n = chat.mChatMsgListAdapter.getCount();
		post(chat, "Hi");
		idleUntil(() -> chat.mChatMsgListAdapter.getCount() == n + 1);
		assertEquals("Tom & Jerry", text(row(chat, n), R.id.userid));
	}

	@Test
	public void postingIsRefusedWithoutTextOrNameAndServerErrorsShow() {
		wiki_Chat chat = openChat();
		post(chat, "   ");
		// Text made only of spaces counts as blank and is refused before any request is sent.
		assertEquals(chat.getString(R.string.blank_msg_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// No name: asked for one, OK opens the chat settings.
		wikiApplication.mChatUseFacebookPersona = false;
		wikiApplication.mChatUserId = null;
		post(chat, "Hi");
		answer(DialogInterface.BUTTON_POSITIVE, chat.getString(R.string.need_user_setting_post));
		Intent settings = shadowOf(chat).getNextStartedActivity();
		assertEquals(wiki_Chat_Preferences.class.getName(), settings.getComponent().getClassName());
		// With no name set, OK on the prompt opens the settings with createUserName false.
		assertFalse(settings.getBooleanExtra("createUserName", true));

		// Facebook persona without a login: "Create user name" opens the settings to make one.
		wikiApplication.mChatUseFacebookPersona = true;
		post(chat, "Hi");
		answer(DialogInterface.BUTTON_NEGATIVE, chat.getString(R.string.user_type_choice));
		// With the persona chosen but nobody signed in, the negative button opens the settings
		// with createUserName true.
		assertTrue(shadowOf(chat).getNextStartedActivity().getBooleanExtra("createUserName", false));

		// The server's error 9 shows in the status bar.
		wikiApplication.mChatUseFacebookPersona = false;
		wikiApplication.mChatUserId = "Jumper";
		// 251 characters is one past the limit of 250. The server's refusal shows in the status
		// bar as "Chat:" followed by its message.
		post(chat, "x".repeat(251));
		idleUntil(() -> status(chat).startsWith("Chat:"));
		assertEquals("Chat:A message has 1 to 250 characters.", status(chat));
	}

	/** Taps the name on the last row by that user and builds the popup it starts. */
	static wiki_Chat_ProfilePopup popup(wiki_Chat chat, String name) {
		// Scans from the last row backward, so the newest post by that name is the one tapped.
		for (int i = chat.mChatMsgListAdapter.getCount() - 1; ; i--) {
			View row = row(chat, i);
			if (text(row, R.id.userid).equals(name)) {
				row.findViewById(R.id.userid).performClick();
				break;
			}
		}
		IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
		return Robolectric.buildActivity(wiki_Chat_ProfilePopup.class, started.intent).setup().get();
	}

	static Drawable picture(Activity popup) {
		// The picture is layer 0 of the LayerDrawable inside the profile image view.
		return ((LayerDrawable) ((ImageView) popup.findViewById(R.id.Profilepic)).getDrawable()).getDrawable(0);
	}

	@Test
	public void profilePopupShowsTheUserAndIgnoresThem() throws IOException {
		chatServer("Command=Wiki2_SendChatMsg&uid=Quiet%241&udis=Quiet%241&m=Anyone+here"); // a "$" in the name is kept as it is
		wiki_Chat chat = openChat();

		wiki_Chat_ProfilePopup bot = popup(chat, "Room bot");
		assertEquals("Room bot", text(bot.getWindow().getDecorView(), R.id.ProfileName));
		assertEquals("\"I keep the Doodle Jump room.\"", text(bot.getWindow().getDecorView(), R.id.ProfileMsg));
		// The bot's picture arrives asynchronously, so the test waits until the layer has become a
		// bitmap.
		idleUntil(() -> picture(bot) instanceof BitmapDrawable);
		assertEquals(48, ((BitmapDrawable) picture(bot)).getBitmap().getWidth());

		wiki_Chat_ProfilePopup quiet = popup(chat, "Quiet$1");
		assertEquals("\"No profile message\"", text(quiet.getWindow().getDecorView(), R.id.ProfileMsg));
		// A user without a picture gets the no_profile_image drawable.
		idleUntil(() -> shadowOf(picture(quiet)).getCreatedFromResId() == R.drawable.no_profile_image);

		// Ignore, then Unignore, each confirmed; the chat shows what the list says.
		for (String label : new String[] {"Ignore", "Unignore"}) {
			wiki_Chat_ProfilePopup p = popup(chat, "Quiet$1");
			Button button = (Button) p.findViewById(R.id.ignore_btn);
			assertEquals(label, button.getText().toString());
			button.performClick();
			answer(DialogInterface.BUTTON_POSITIVE, (label.equals("Ignore") ? "Ignore" : "Stop ignoring") + " Quiet$1?");
			assertTrue(p.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
			// Hands the popup's result back to the chat, which then redraws the rows by that user.
			shadowOf(chat).receiveResult(p.getIntent(), Activity.RESULT_OK, shadowOf(p).getResultIntent());
			// The ignore list is kept in IgnoreItem, so the entry exists after Ignore and is gone
			// after Unignore.
			assertEquals(label.equals("Ignore"), IgnoreItem.GetIgnoreItem("Quiet$1") != null);
			int last = chat.mChatMsgListAdapter.getCount() - 1;
			// The last row is the post by Quiet$1 that was sent before the room opened; it reads
			// "<ignored>" while that user is ignored.
			assertEquals(label.equals("Ignore") ? "<ignored>" : "Anyone here", text(row(chat, last), R.id.msg));
		}
	}
}
