/*
 * Builds a four-tab screen with the popular list in the first tab, then one trending tab for each
 * time frame, each started with its time frame as the "TimeFrame" extra. The tabs are added in
 * order once the tab host layout is set. Whenever a child screen changes its title, that title is
 * copied to the title bar of this tab screen.
 */
package com.calvolin.android_wiki2_library.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

/**
 * The Popular button: the popular list and the trending list of each time frame; the time frame
 * ("TimeFrame" extra) indexes wikiApplication.mTrendingListAdapters.
 */
public class wiki_TrendingTabs extends TabActivity
{
	/**
	 * These values also serve as indexes 0 to 2 into wikiApplication.mTrendingListAdapters, which
	 * onCreate sizes to three entries.
	 */
	public static final int TIME_FRAME_TODAY = 0;
	public static final int TIME_FRAME_THIS_WEEK = 1;
	public static final int TIME_FRAME_THIS_MONTH = 2;

	TabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.tabhost);
		mTabHost = getTabHost();

		Utilities.addPlainTextTab(this, mTabHost, "tab0", new Intent(this, wiki_Popular.class), getString(R.string.popular_title));
		addTrendingTab("tab1", TIME_FRAME_TODAY, R.string.today);
		addTrendingTab("tab2", TIME_FRAME_THIS_WEEK, R.string.this_week);
		addTrendingTab("tab3", TIME_FRAME_THIS_MONTH, R.string.this_month);

		wikiApplication.mGoogleAnalyticsTracker.trackPageView("/wiki_TrendingTabs");
	}

	private void addTrendingTab(String tag, int timeFrame, int label)
	{
		Intent intent = new Intent(this, wiki_Trending.class);
		intent.putExtra("TimeFrame", timeFrame);
		Utilities.addPlainTextTab(this, mTabHost, tag, intent, getString(label));
	}

	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title)
	{
		super.onChildTitleChanged(childActivity, title);
		// The children have no title bar of their own on screen, so the tab screen shows their
		// title in its own.
		setTitle(title);
	}
}
