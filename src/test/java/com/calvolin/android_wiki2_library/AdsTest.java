/*
 * Checks where and how screens place their ad banner at the bottom of the top-level layout,
 * counting children whose tag contains "Banner". The tests cover the default gray MoPub banner, no
 * banner for debug-key runs or upgraded users, the Tapjoy and Flurry shares that replace it,
 * AdWhirl mode, and a house banner fetched after a search. Each case changes static settings on
 * Ads or wikiApplication, then pauses and resumes the menu so the banner is chosen again.
 */
package com.calvolin.android_wiki2_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.calvolin.android_wiki2_library.activity.wiki_About;
import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.billing.Consts;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AdsTest extends AppTestBase {

	ActivityController<wiki_MainMenu> mMenu;
	LinearLayout mTop;

	void startPlainMainMenu() {
		wikiApplication.mFanApp = false;
		mMenu = Robolectric.buildActivity(wiki_MainMenu.class).setup();
		mTop = mMenu.get().findViewById(R.id.top_level_linear_layout);
		idleUntil(() -> !wikiApplication.mNeedToReadStartupSettings);
	}

	/**
	 * String.valueOf turns a null tag into "null", so untagged children are never counted.
	 */
	static int banners(LinearLayout top) {
		int n = 0;
		for (int i = 0; i < top.getChildCount(); i++)
			if (String.valueOf(top.getChildAt(i).getTag()).contains("Banner"))
				n++;
		return n;
	}

	/**
	 * Fails unless exactly one banner is present, then returns the last child, where the banner is
	 * expected to sit.
	 */
	View bottom() {
		assertEquals(1, banners(mTop));
		return mTop.getChildAt(mTop.getChildCount() - 1);
	}

	void assertGray(View banner) {
		// Casts the background to ColorDrawable, so a banner with any other background fails with
		// ClassCastException.
		assertEquals(mMenu.get().getResources().getColor(R.color.gray), ((ColorDrawable) banner.getBackground()).getColor());
	}

	@Test
	public void mainMenuShowsOneGrayMoPubBannerAtTheBottom() {
		startPlainMainMenu();
		View banner = bottom();
		assertTrue(banner instanceof MoPubView);
		assertGray(banner);
		mMenu.pause().resume();
		// Getting the same view back after pause and resume shows the banner is kept, not rebuilt.
		assertSame(banner, bottom());
	}

	@Test
	public void noBannerBeforeTheSettingsForDebugBuildsOrUpgradedUsers() {
		// The About screen shows no banner even at a 100 percent chance, because it is built
		// before the menu has read the startup settings.
		Ads.mChanceOfShowingAd_About = 100;
		wiki_About about = Robolectric.buildActivity(wiki_About.class).setup().get();
		assertEquals(0, banners(about.findViewById(R.id.top_level_linear_layout)));
		startPlainMainMenu();
		// Resuming under the debug key removes the banner; the next resume, with the key flag
		// cleared, brings one back.
		wikiApplication.mRunningUsingDebugKey = true;
		mMenu.pause().resume();
		wikiApplication.mRunningUsingDebugKey = false;
		assertEquals(0, banners(mTop));
		mMenu.pause().resume();
		bottom();
		// After a purchase, the next resume leaves no banner.
		BillingTest.purchase(mMenu.get(), Consts.PurchaseState.PURCHASED);
		mMenu.pause().resume();
		assertEquals(0, banners(mTop));
	}

	@Test
	public void tapjoyAndFlurrySharesReplaceTheBannerAndAdWhirlModeShowsItsOwn() {
		startPlainMainMenu();
		wikiApplication.mCanHandleMarketIntent = true;
		// Each share is raised to 100 and reset to 0 before the next one, so only one source
		// applies per resume.
		Ads.mPercentageForTapjoyAds = 100;
		mMenu.pause().resume();
		assertEquals("BannerTapjoy", bottom().getTag());

		Ads.mPercentageForTapjoyAds = 0;
		Ads.mPercentageForFlurryAds = 100;
		mMenu.pause().resume();
		assertEquals("BannerFlurryAppCircle", bottom().getTag());

		Ads.mPercentageForFlurryAds = 0;
		Ads.mRegularAdMode = Ads.MODE_ADWHIRL;
		mMenu.pause().resume();
		assertTrue(bottom() instanceof AdWhirlLayout);
		assertGray(bottom());
	}

	void search(String q) {
		((TextView) mMenu.get().findViewById(R.id.txt_search)).setText(q);
		mMenu.get().findViewById(R.id.btn_search).performClick();
		assertNotNull(shadowOf(mMenu.get()).getNextStartedActivity());
		// Raised after the search, so the following resume asks for a house banner.
		Ads.mChanceOfShowingBonfireGeneratedAd = 100;
		mMenu.pause().resume();
	}

	@Test
	public void houseBannerFromTheAdServerForTheHistoryOpensItsLink() {
		startPlainMainMenu();
		search("Central Park"); // no house ad shares a word with it: the answer is an error
		View failed = bottom();
		assertEquals("BannerBonfire", failed.getTag());
		// The banner whose answer failed is first added invisible, then removed from the layout,
		// leaving no banner at all.
		assertEquals(View.INVISIBLE, failed.getVisibility());
		idleUntil(() -> failed.getParent() == null);
		assertEquals(0, banners(mTop));

		search("Doodle Jump");
		View ad = bottom();
		ImageView icon = ad.findViewById(R.id.icon);
		// The icon loads asynchronously; waiting for a decoded bitmap keeps the visibility check
		// from racing the load.
		idleUntil(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals("Doodle Jump Fan App", ((TextView) ad.findViewById(R.id.app_name)).getText().toString());
		assertEquals("Get the fan app for news, videos and chat", ((TextView) ad.findViewById(R.id.call_to_action)).getText().toString());
		ad.performClick();
		// Clicking the house banner opens the market details link of the advertised app.
		assertEquals("market://details?id=com.calvolin.fan_doodle_jump_fan_app_2", shadowOf(mMenu.get()).getNextStartedActivity().getDataString());
	}
}
