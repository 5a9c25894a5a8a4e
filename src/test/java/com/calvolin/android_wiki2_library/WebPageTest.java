/*
 * Tests the web page tab. A tab intent built by FanAppTest loads its fan-site page at scale 90,
 * and the status text follows the page's start and finish. A bare "hardCodedData" URL loads at
 * 100. Market links go out through an ACTION_VIEW intent, http and https links load in the same
 * view, and any other scheme is consumed without effect. ZoomShadow records the scale the page
 * asks for.
 */
package com.calvolin.android_wiki2_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.activity.wiki_WebPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registering ZoomShadow makes every WebView in these tests use it, which is why Shadow.extract
 * can be cast to it.
 */
@Config(shadows = WebPageTest.ZoomShadow.class)
public class WebPageTest extends AppTestBase {

	/** Keeps the zoom the page starts at. */
	@Implements(WebView.class)
	public static class ZoomShadow extends ShadowWebView {
		/**
		 * Stays 0 if setInitialScale is never called.
		 */
		int mInitialScale;

		@Implementation
		protected void setInitialScale(int scale) {
			mInitialScale = scale;
		}
	}

	/**
	 * Builds and fully sets up the activity, then returns the WebView from its layout.
	 */
	static WebView webView(Intent tab) {
		return (WebView) Robolectric.buildActivity(wiki_WebPage.class, tab).setup().get().findViewById(R.id.webview);
	}

	@Test
	public void webTabLoadsItsPageAtItsZoom() {
		WebView web = webView(FanAppTest.tabIntent(wiki_WebPage.class));
		assertEquals("http://fansite.stub.example/doodle-jump", shadowOf(web).getLastLoadedUrl());
		assertEquals(90, ((ZoomShadow) Shadow.extract(web)).mInitialScale);

		WebViewClient client = shadowOf(web).getWebViewClient();
		// The status view sits outside the WebView, so it is looked up from the window's root
		// view.
		TextView status = (TextView) web.getRootView().findViewById(R.id.status);
		// The test calls the client's callbacks itself with the loaded URL: start sets
		// "Connecting..." and finish sets "Fetched".
		client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		assertEquals("Connecting...", status.getText().toString());
		client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals("Fetched", status.getText().toString());
	}

	@Test
	public void marketLinksOpenOutsideAndWebLinksInPlace() {
		Intent tab = new Intent(RuntimeEnvironment.getApplication(), wiki_WebPage.class).putExtra("hardCodedData", "http://fansite.stub.example/news");
		WebView web = webView(tab);
		assertEquals("http://fansite.stub.example/news", shadowOf(web).getLastLoadedUrl());
		assertEquals(100, ((ZoomShadow) Shadow.extract(web)).mInitialScale);

		WebViewClient client = shadowOf(web).getWebViewClient();
		// True marks the market link as handled: an outside activity gets the link, and the view
		// keeps its current URL.
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example.game"));
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.game", market.getDataString());
		assertEquals("http://fansite.stub.example/news", shadowOf(web).getLastLoadedUrl());

		// It also returns true here, but the client loads the https link into the same view
		// itself.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://fansite.stub.example/levels"));
		assertEquals("https://fansite.stub.example/levels", shadowOf(web).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:fans@stub.example"));
		assertEquals("https://fansite.stub.example/levels", shadowOf(web).getLastLoadedUrl());
		// The market intent was already taken off the queue, so null shows that the mailto link
		// started nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
