// The start command's host: brings up StubServer, launches the app's main menu under Robolectric (the app's
// host here), waits for the startup settings and prints what the screens show: the main menu, the article tabs
// and one tab's screen. -Dapp=wiki starts the plain wiki app, -Dq=title searches it, -Dtab=n picks the tab.
package com.calvolin.stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.AppTestBase;
import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.wikiApplication;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		AppTestBase.phone("310260", "Stub Mobile", "us");
		if ("wiki".equals(System.getProperty("app")))
			wikiApplication.mFanApp = false;

		wiki_MainMenu menu = Robolectric.buildActivity(wiki_MainMenu.class).setup().get();
		idle(30000, () -> !wikiApplication.mNeedToReadStartupSettings || menu.isFinishing());
		show(menu);
		if (System.getProperty("q") != null)
		{
			((TextView) menu.findViewById(R.id.txt_search)).setText(System.getProperty("q"));
			menu.findViewById(R.id.btn_search).performClick();
		}
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next == null)
			return;
		Activity tabs = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		show(tabs);
		TabHost.TabSpec spec = tabs instanceof TabActivity ? shadowOf(((TabActivity) tabs).getTabHost()).getSpecByTag("tab" + System.getProperty("tab", "0")) : null;
		if (spec == null)
			return;
		Intent tab = shadowOf(spec).getContentAsIntent();
		Activity screen = Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab).setup().get();
		idle(3000, () -> false);
		WebView wv = find(screen.getWindow().getDecorView(), WebView.class);
		String url = wv == null ? null : shadowOf(wv).getLastLoadedUrl();
		if (url != null)
		{
			// Robolectric's WebView loads nothing: the host plays its part with the page from the stub server
			String page = new String(new URL(url).openStream().readAllBytes(), UTF_8);
			Matcher title = Pattern.compile("<title>(.*)</title>").matcher(page);
			shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
			shadowOf(wv).pushEntryToHistory(title.find() ? title.group(1) : null);
			shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
			idle(1000, () -> false);
			System.out.println("\n=== page " + url + "\n" + page.replaceAll("(?s)<title>.*</title>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		}
		show(screen);
	}

	static <T extends View> T find(View v, Class<T> type)
	{
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	static void idle(long millis, BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void show(Activity a)
	{
		System.out.println("\n=== " + a.getClass().getSimpleName() + ": " + a.getTitle() + (a.isFinishing() ? " (finishing)" : ""));
		show(a.getWindow().getDecorView(), "");
		// Robolectric keeps a TabActivity's tabs as specs
		TabHost.TabSpec spec;
		for (int i = 0; a instanceof TabActivity && (spec = shadowOf(((TabActivity) a).getTabHost()).getSpecByTag("tab" + i)) != null; i++)
		{
			Intent tab = shadowOf(spec).getContentAsIntent();
			System.out.println("  tab: " + ((TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.tabsText)).getText()
					+ " -> " + tab.getComponent().getShortClassName() + (tab.hasExtra("hardCodedData") ? " (" + tab.getStringExtra("hardCodedData") + ")" : ""));
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("settings read: " + !wikiApplication.mNeedToReadStartupSettings);
	}

	static void show(View v, String indent)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		else if (v instanceof ImageView)
			System.out.println(indent + "ImageView");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				show(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
