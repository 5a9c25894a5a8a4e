/*
 * Shows a list of trending articles for one time frame, fetched from a server and cached on the
 * application so that reopening the same time frame reuses the filled list. onResume attaches the
 * cached or new adapter, then either starts a background HTTP request when the list is empty or
 * restores the saved scroll position. The request thread calls back onHTTPRequestDone, which
 * parses the binary reply into the adapter's list and updates the status row. Tapping an item
 * stores its title as the global query and opens the article tabs screen.
 */
package com.calvolin.android_wiki2_library.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.adapter.ArticleMiniListAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.data.ArticleMini;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.IOException;

public class wiki_Trending extends _wiki_BonfireListActivity implements HTTPResultListener, View.OnClickListener
{
	/**
	 * Sent as the num parameter, so it caps how many articles the server is asked for.
	 */
	static final int NUM_TO_FETCH = 50;

	/**
	 * Read from the launching intent's "TimeFrame" extra and kept across recreation; it indexes
	 * wikiApplication.mTrendingListAdapters and is also the request id checked in
	 * onHTTPNotifyProgress, so it must be a valid index into that array.
	 */
	int mTimeFrame = Utilities.INT_UNKNOWN;

	ArticleMiniListAdapter mAdapter;

	HTTPRequestThread mHTTPRequestThread;

	@Override public int getChanceOfShowingAd() { return Ads.mChanceOfShowingAd_Trending; }
	@Override String getDefaultWindowTitle() { return getString(R.string.trending_title); }

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A fresh launch takes the time frame from the intent; a recreated activity takes it from
		// the bundle written by onSaveInstanceState.
		if (savedInstanceState == null)
			mTimeFrame = this.getIntent().getExtras().getInt("TimeFrame");
		else
			mTimeFrame = savedInstanceState.getInt("TimeFrame");
	}

	@Override protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("TimeFrame", mTimeFrame);
	}

	@Override protected void onResume()
	{
		super.onResume();

		SetAdapter();

		// An empty list means nothing has been loaded for this time frame yet, so a fetch is
		// needed; otherwise the cached list is shown again.
		if (mAdapter.mList.size() == 0)
		{
			mPleaseWait.setVisibility(View.VISIBLE);

			// Only start a new request if none is currently running
			if ((mHTTPRequestThread == null) || (mHTTPRequestThread.getRunningState() != HTTPRequestThread.RUNNING))
			{			
				// The time frame is passed as the request id so progress callbacks can be matched
				// to it; 45 * 1000 gives a 45 second timeout value.
				mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this,
																	this, 
																	"http://wm2.wiki-server.example/es/s/Ctrl?", 
																	"Command=Wiki2_GetTrendingArticleList" +
																	"&rt=0" +
																	"&rs=0" +
																	"&num=" + NUM_TO_FETCH +
																	"&tf=" + mTimeFrame,
																	null,
																	true,
																	false,
																	45 * 1000,
																	mTimeFrame);
			}

			wikiApplication.mGoogleAnalyticsTracker.dispatch();
		}
		else
		{
			SetStatusRowWithNumberOfItems();

			// Returns the list to the position recorded by SaveScrollPosition before the user
			// left, for example after opening an article.
			mListView.setSelectionFromTop(mAdapter.mFirstVisiblePosition, mAdapter.mYCoordOfFirstVisibleView); 
		}
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (mAdapter != null)
			mAdapter.mIsFocused = hasFocus;
	}

	private void SetAdapter()
	{
		// One adapter is kept per time frame, so switching time frames does not discard another
		// frame's loaded list.
		ArticleMiniListAdapter cachedAdapter = wikiApplication.mTrendingListAdapters[mTimeFrame];
		if (cachedAdapter == null)
		{
			this.mListView.setAdapter(mAdapter = new ArticleMiniListAdapter(this, ArticleMiniListAdapter.ARTICLE_MINI_LIST_TYPE_TRENDING));
			wikiApplication.mTrendingListAdapters[mTimeFrame] = mAdapter;
		}
		else
		{
			this.mListView.setAdapter(mAdapter = cachedAdapter);
			// A cached adapter was built for an earlier activity instance, so it is pointed at
			// this one before use.
			mAdapter.ReconnectToActivity(this);
		}

		this.mListView.setOnScrollListener(mAdapter);
	}

	private void SetStatusRowWithNumberOfItems()
	{
		if ((mAdapter != null) &&
			(mAdapter.mList.size() > 0))
		{
			String XX_popular_total = getString(R.string.XX_popular_total);
					// The "XX" placeholder in the string resource is replaced by the
					// locale-formatted count, e.g. 50 items gives "50" in place of XX.
					XX_popular_total = XX_popular_total.replace("XX", Country.mNumberFormatter.format(mAdapter.mList.size()));

			mStatusView.setText(XX_popular_total);

			mAdapter.notifyDataSetChanged();
		}
		else
		{
			// mTriedFetching becomes true only after an OK reply, so the "none found" text appears
			// only when the server really returned an empty list.
			if (mTriedFetching)
				mStatusView.setText(R.string.no_popular_articles_found);			
			
			// The wait text is cleared only when no request thread at all is active.
			if (HTTPRequestThread.getActiveThreads().size() == 0)
				mPleaseWait.setText("");
		}
	}

	@Override protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		ArticleMini am = (ArticleMini)mAdapter.getItem(position);
		// Saved before leaving so onResume can restore the scroll position on return.
		mAdapter.SaveScrollPosition();
		if (am.mRealTitle != null)
		{
			wikiApplication.setGlobalQueryInPrepartionForLoading(this, am.mRealTitle);
			
			Intent intent = new Intent(this, wiki_ArticleTabs.class);			
			startActivity(intent);	
		}
		else
			Log.e("android_wiki2_library", "onListItemClick(): am.mRealTitle = null");

		// The event is logged even when the title is null.
		wikiApplication.mGoogleAnalyticsTracker.trackEvent("wiki_Trending", "wiki_Trending - Chose article", am.mRealTitle, 0);
		wikiApplication.mGoogleAnalyticsTracker.dispatch();
	}

	@Override public void onHTTPRequestDone(HTTPRequestThread hrt)
	{
		mPleaseWait.setVisibility(View.INVISIBLE);

		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();

		// No data means the request failed
		if (dis == null)
			runningState = HTTPRequestThread.SYSTEM_ABORTED;

		// Only a normal finish is parsed; aborted requests, including those remapped above for
		// null data, just leave the wait indicator hidden.
		switch (runningState)
		{			
		case HTTPRequestThread.FINISHED_NORMALLY:				
			
			if (mAdapter != null)
			{
				try
				{				
					// Reply layout: a status byte, then on OK an int count, that many article
					// records, and a long server timestamp.
					byte status = dis.readByte();

					switch (status)
					{
					case Utilities.OK:
							{
								mTriedFetching = true;

								// Clearing first makes a refetch replace the old items instead of
								// appending duplicates.
								mAdapter.mList.clear();

								int size = dis.readInt();
								
								for (int i=0; i<size; i++)
								{
									ArticleMini am = new ArticleMini();
									am.PopulateFieldsFromDataInputStream(dis);
									mAdapter.mList.add(am);									
								}
								
								// Both the server's generation time and the local read time are
								// stored, so the adapter has a server time paired with a handset
								// time.
								mAdapter.mTimeListWasGeneratedByServer = dis.readLong();
								mAdapter.mHandsetTimeWhenReadingServletResponse = System.currentTimeMillis();
								
								SetStatusRowWithNumberOfItems();
							}
						break;

					case Utilities.GENERIC_CUSTOM_ERROR:

							((wikiApplication)getApplication()).ReadAndToastGenericErrorStatus(this, dis);

						break;
						
					default:
							Toast.makeText(this, "Failed with status=" + status, Toast.LENGTH_LONG).show();
						break;
					}
				}
				catch (IOException ioe)
				{
					Toast.makeText(this, "" + ioe, Toast.LENGTH_LONG).show();
				}
			}

			break;

		default:
			break;
		}
	}

	@Override public void onHTTPStatusMessage(HTTPRequestThread hrt, String statusMsg)
	{
		mStatusView.setText(statusMsg);
	}

	@Override public void onHTTPNotifyProgress(HTTPRequestThread hrt, int percent)
	{
		// Activity.setProgress expects 0 to 10000, so a percent of 50 becomes 5000.
		if (hrt.getRequestId() == mTimeFrame)
			setProgress(percent * 100);
	}

	@Override protected void onDestroy()
	{
		// The adapter is released before the field is nulled, and the null checks elsewhere guard
		// against callbacks arriving afterwards.
		if (mAdapter != null)
			mAdapter.DestroyItemListAdapter();
		
		// =================================
		// Unreference
		// =================================
		
		mAdapter = null;

		// =================================
		// Cascade
		// =================================
		
		super.onDestroy();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) data.getExtras();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.standard, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_refresh)
		{
			// Emptying the list makes the onResume call below take the fetch path.
			mAdapter.mList.clear();
			onResume();
		}
		else
			wikiApplication.HandleGlobalMenuOptions(this, item);

		return super.onOptionsItemSelected(item);
	}
}
