/*
 * Tests the chat settings screen. The persona box, the name and the profile message are filled
 * through their preference objects, then OK is tapped. The screen either saves to wikiApplication
 * and the stub server and finishes with RESULT_OK, or it shows an error dialog and stays open.
 * Saved profiles are read back from StubServer.PROFILES, keyed by the topic and the name joined by
 * a newline, each holding the message first and the picture URL second.
 */
package com.calvolin.android_wiki2_library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.calvolin.android_wiki2_library.activity.wiki_Chat_Preferences;
import com.calvolin.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChatPreferencesTest extends AppTestBase {

	static wiki_Chat_Preferences open(boolean createUserName) {
		// The main menu is started first, then the settings screen is built with the
		// createUserName extra.
		MainMenuStartTest.startMainMenu();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), wiki_Chat_Preferences.class).putExtra("createUserName", createUserName);
		return Robolectric.buildActivity(wiki_Chat_Preferences.class, intent).setup().get();
	}

	/** Fills the settings as the screen's entries do. */
	static void fill(wiki_Chat_Preferences prefs, boolean facebook, String name, String profMsg) {
		((CheckBoxPreference) prefs.findPreference("use_facebook_persona")).setChecked(facebook);
		((EditTextPreference) prefs.findPreference("chat_user_id")).setText(name);
		((EditTextPreference) prefs.findPreference("chat_prof_msg")).setText(profMsg);
	}

	static void ok(wiki_Chat_Preferences prefs) {
		prefs.findViewById(R.id.btn_ok).performClick();
		// Waits for one of the two outcomes of OK, either finishing or an error dialog, because
		// the work behind OK does not finish inside the click.
		idleUntil(() -> prefs.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	static String[] profile(String name) {
		// Reads under the StubServer class lock, so the read does not overlap server code that
		// holds the same lock.
		synchronized (StubServer.class) {
			return StubServer.PROFILES.get("Doodle Jump\n" + name);
		}
	}

	@Test
	public void nameAndProfileMessageAreSavedAndKept() {
		wiki_Chat_Preferences prefs = open(false);
		fill(prefs, false, "Jumper", "Jumping all day");
		ok(prefs);
		assertTrue(prefs.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());
		assertEquals("Jumper", wikiApplication.mChatUserId);
		assertEquals("Jumping all day", wikiApplication.mChatProfileMsg);
		assertFalse(wikiApplication.mChatUseFacebookPersona);
		assertEquals("Jumping all day", profile("Jumper")[0]);
	}

	@Test
	public void badNamesAndMessagesShowTheirErrors() {
		wiki_Chat_Preferences prefs = open(false);
		// Each row holds a name, a profile message and the error expected: four lines in the
		// message, a newline in the name, a name of 21 characters, and an empty name.
		String[][] cases = {{"Jumper", "a\nb\nc\nd", "The profile message has too many line breaks."},
				{"Jum\nper", "", "The name may not contain line breaks."},
				{"x".repeat(21), "", "The name is too long."},
				{"", "", "Your chat name is not valid."}};
		for (String[] c : cases) {
			fill(prefs, false, c[0], c[1]);
			ok(prefs);
			ChatTest.answer(DialogInterface.BUTTON_POSITIVE, c[2]);
			// Clearing the dialogs lets the next ok() wait for a new dialog instead of returning
			// at once on this one.
			ShadowAlertDialog.reset();
			assertFalse(prefs.isFinishing());
		}
	}

	@Test
	public void facebookPersonaGoesThroughSignIn() {
		wiki_Chat_Preferences prefs = open(false);
		fill(prefs, true, "", "");
		// OK is clicked directly rather than through ok(), because with nobody signed in neither a
		// dialog nor a finish follows, and ok() would time out.
		prefs.findViewById(R.id.btn_ok).performClick();
		// Nobody is signed in: the sign-in stand-in is asked and the screen stays.
		assertFalse(prefs.isFinishing());

		String pic = "http://images.stub.example/img/fb.png?w=48&h=48&c=3b5998";
		// Once a user is signed in, the chat id becomes that user's second field, and the profile
		// is saved with an empty message and the sign-in picture.
		wikiApplication.mFB_Main.setLoggedInUser("1001", "jumper.fb", "Jumper FB", pic);
		ok(prefs);
		assertTrue(prefs.isFinishing());
		assertEquals("jumper.fb", wikiApplication.mChatUserId);
		assertArrayEquals(new String[] {"", pic}, profile("jumper.fb"));
	}

	@Test
	public void creatingANameOpensTheNameEntry() {
		wiki_Chat_Preferences prefs = open(true);
		assertFalse(((CheckBoxPreference) prefs.findPreference("use_facebook_persona")).isChecked());
		assertTrue(prefs.findPreference("chat_user_id").isEnabled());
		// With createUserName true, the name entry dialog opens at once, with the persona box
		// unchecked and the name field enabled.
		assertEquals(prefs.getString(R.string.create_user), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
