/*
 * Shows tweets matching the current global query, or fixed data in the fan build, fetched from a
 * server and cached per query on the application. onResume picks the query and adapter, then
 * either starts an HTTP request when the list is empty or restores the saved scroll position;
 * onHTTPRequestDone parses the binary reply into the adapter. A Handler-driven task redraws the
 * list about once a second while the activity is alive, holding back while the user scrolls.
 * Tapping a tweet with a web link opens it in a browser and arms a chance of an interstitial ad
 * when focus returns.
 */
package com.calvolin.android_wiki2_library.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.adapter.TwitterListAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.billing.wiki_Billing;
import com.calvolin.android_wiki2_library.data.WikiTweet;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class wiki_TwitterTweets extends _wiki_BonfireListActivity implements HTTPResultListener, View.OnClickListener
{
	/**
	 * Request id passed with the search request and compared in onHTTPNotifyProgress.
	 */
	private static final long HTTP_RESPONSE_TWEETS_SEARCH_RESULTS = 1;

	static final int NUM_TWEETS_TO_FETCH = 100;

	TwitterListAdapter mAdapter;
	HTTPRequestThread mHTTPRequestThread;

	public String mQueryForTwitter = null;

	/**
	 * Set in onDestroy and read by EverySoOftenTask, which stops rescheduling itself once it sees
	 * true.
	 */
	boolean mDestroyed = false;

	private Handler mHandler;

    private int howManyTimesRun = 0;

    /**
     * Repeating redraw task: it reaches the activity through a weak reference and reposts itself
     * only while the activity exists, is not destroyed and still has an adapter.
     */
    private class EverySoOftenTask implements Runnable
    {
        WeakReference<wiki_TwitterTweets> mActivity;

        public EverySoOftenTask(wiki_TwitterTweets activity)
        {
            mActivity = new WeakReference<wiki_TwitterTweets>(activity);
        }

        @Override public void run()
        {
            wiki_TwitterTweets activity = mActivity.get();

            if ((activity != null) && (!activity.mDestroyed) && (activity.mAdapter != null))
            {
                howManyTimesRun ++ ;

                boolean addedAnItem = false;
                
                // Roughly one tick in three is forced through the scroll check; e.g. a millisecond
                // time of 999 gives 999 % 3 = 0, so that tick redraws even mid-scroll.
                boolean forceUpdate = (System.currentTimeMillis() % 3) == 0;

                if (wikiApplication.mDebugTasks)
                {
                    long timeInSec = System.currentTimeMillis() / 1000;
                    Toast.makeText(activity , "EverySecondTask fired: " + timeInSec, Toast.LENGTH_SHORT).show();
                }

                // Redrawing during a touch scroll is skipped unless this tick is forced, and
                // redraws also require window focus.
                boolean refrainFromRedrawingBecauseUserIsTouchScrolling = activity.mAdapter.mActivelyScrolling;
                if ((refrainFromRedrawingBecauseUserIsTouchScrolling) && (forceUpdate))
                    refrainFromRedrawingBecauseUserIsTouchScrolling = false;

                if ((!refrainFromRedrawingBecauseUserIsTouchScrolling) &&
                    (activity.hasWindowFocus()) &&
                    (!addedAnItem))
                    activity.mAdapter.notifyDataSetChanged();

                // Removing pending copies first keeps at most one instance of this runnable queued
                // before the next one-second post.
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, 1000);
            }
        }    
    };

	@Override public int getChanceOfShowingAd() { return Ads.mChanceOfShowingAd_TwitterTweets; }
	@Override String getDefaultWindowTitle()
	{
		// The fan build shows the app name; otherwise the title is the current search query.
		return wikiApplication.mFanApp ? getString(R.string.app_name) : wikiApplication.getGlobalQuery();
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // The first tick runs 1.5 seconds after creation, then the task keeps itself going every
        // second.
        mHandler = new Handler();
        EverySoOftenTask task = new EverySoOftenTask(this);
        mHandler.removeCallbacks(task);
        mHandler.postDelayed(task, 1500);
	}

	@Override protected void onResume()
	{
		super.onResume();

		// Without a global query there is nothing to search for, so the screen closes instead of
		// building an adapter.
		if (wikiApplication.getGlobalQuery() == null)
		{
			Log.e("android_wiki2_library", getLocalClassName() + ".onResume() - getGlobalQuery()==null so calling finish().");
			finish();
		}
		else
		{
			// Must run before the request below, because it sets mQueryForTwitter, which is
			// encoded into the URL.
			SetAdapterBasedOnArticle();
	
			if (mAdapter.mList.size() == 0)
			{
				mPleaseWait.setVisibility(View.VISIBLE);
				
				// Only start a new request if none is currently running
				if ((mHTTPRequestThread == null) || (mHTTPRequestThread.getRunningState() != HTTPRequestThread.RUNNING))
				{			
					// The fan build adds usecache=1; the query is URL-encoded before being
					// appended.
					mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this,
																		this, 
																		"http://wm2.wiki-server.example/es/s/Ctrl?", 
																		"Command=Wiki2_GetTwitterSearchResults&num=" + NUM_TWEETS_TO_FETCH + "&q=" + URLEncoder.encode(mQueryForTwitter) +
																			(wikiApplication.mFanApp ? "&usecache=1" : ""),
																		null,
																		true,
																		false,
																		45 * 1000,
																		HTTP_RESPONSE_TWEETS_SEARCH_RESULTS);
				}
			}
			else
			{
				SetStatusRowWithNumberOfItems();
	
				mListView.setSelectionFromTop(mAdapter.mFirstVisiblePosition, mAdapter.mYCoordOfFirstVisibleView); 
			}
		}
	}

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (mAdapter != null)
            mAdapter.mIsFocused = hasFocus;

        if ((hasFocus) && (mShouldTryInterstitialOnNextFocusChange))
        {
            mShouldTryInterstitialOnNextFocusChange = false;

            // Uses the clock's last two digits as a 0 to 99 roll against a percentage; e.g. a
            // chance of 20 shows the ad when the remainder is 0 to 19.
            if ((System.currentTimeMillis() % 100L) < Ads.mChanceOfShowingInterstitial_ClickTweet)
                mAds.showInterstitial(false);
        }
    }

	private void SetAdapterBasedOnArticle()
	{
		// The fan build searches its fixed data; otherwise the global query is used.
		mQueryForTwitter = wikiApplication.mFanApp ? mHardCodedData : wikiApplication.getGlobalQuery();

		// Adapters are cached by query text, so returning to the same query reuses its loaded
		// tweets.
		TwitterListAdapter cachedAdapter = wikiApplication.mTwitterListAdapters.get(mQueryForTwitter);
		
		if (cachedAdapter == null)
		{
			this.mListView.setAdapter(mAdapter = new TwitterListAdapter(this));
			wikiApplication.mTwitterListAdapters.put(mQueryForTwitter, mAdapter);
		}
		else
		{
			this.mListView.setAdapter(mAdapter = cachedAdapter);
			mAdapter.ReconnectToActivity(this);
		}
		this.mListView.setOnScrollListener(mAdapter);
	}

	private void SetStatusRowWithNumberOfItems()
	{
		if (mAdapter != null && mAdapter.mList.size() > 0)
		{
			String XX_tweets = getString(R.string.XX_tweets_total);
			XX_tweets = XX_tweets.replace("XX", Country.mNumberFormatter.format(mAdapter.mList.size()));
			mStatusView.setText(XX_tweets);
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			if (mTriedFetching)
				mStatusView.setText(R.string.no_tweets_found);
			
			if (HTTPRequestThread.getActiveThreads().size() == 0)
				mPleaseWait.setText("");
		}
	}

	@Override protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// The upgrade row is recognised by its special id and starts the billing purchase flow
		// instead of opening a tweet.
		if (id == wiki_Billing.SPECIAL_ITEM_ID_FOR_UPGRADE)
		{
			wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "Started upgrade flow in Tweets tab", wikiApplication.mPackageName, wikiApplication.mCurrentWikiLanguage);

			wikiApplication.mWikiBilling.BeginPurchaseFlow(this);
		}
		else
		{
			mAdapter.SaveScrollPosition();

			WikiTweet wt = (WikiTweet)mAdapter.getItem(position);
			
			if ((wt.mEmbeddedLink != null) && (wt.mEmbeddedLink.contains("http://") || wt.mEmbeddedLink.contains("https://")))
			{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(wt.mEmbeddedLink));
				startActivityForResult(i, 7);

				wikiApplication.mGoogleAnalyticsTracker.trackEvent("wiki_TwitterTweets", "wiki_TwitterTweets - External Link", wt.mEmbeddedLink, 0);
				wikiApplication.mGoogleAnalyticsTracker.dispatch();

				Toast.makeText(this, "Launching browser", Toast.LENGTH_SHORT).show();

				// The interstitial roll happens in onWindowFocusChanged when focus comes back from
				// the browser, and only once per launch.
				mShouldTryInterstitialOnNextFocusChange = true;
			}
		}
	}

	@Override public void onHTTPRequestDone(HTTPRequestThread hrt)
	{
		mPleaseWait.setVisibility(View.INVISIBLE);

		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();

		// No data means the request failed
		if (dis == null)
			runningState = HTTPRequestThread.SYSTEM_ABORTED;

		switch (runningState)
		{			
		case HTTPRequestThread.FINISHED_NORMALLY:
			
			if (mAdapter != null)
			{
				try
				{				
					// Reply layout: a status byte, then on OK an int count, that many tweet
					// records, and a long server timestamp; clearing first makes a refetch replace
					// old items.
					byte status = dis.readByte();

					switch (status)
					{
					case Utilities.OK:
							{
								mTriedFetching = true;

								mAdapter.mList.clear();

								int size = dis.readInt();
								
								for (int i=0; i<size; i++)
								{
									WikiTweet tweet = new WikiTweet();

									tweet.PopulateFieldsFromDataInputStream(dis);
									
									mAdapter.mList.add(tweet);									
								}
								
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
		// Activity.setProgress takes 0 to 10000, so percent is scaled by 100, e.g. 75 becomes
		// 7500.
		if (hrt.getRequestId() == HTTP_RESPONSE_TWEETS_SEARCH_RESULTS)
			setProgress(percent * 100);
	}

	@Override protected void onDestroy()
	{
		if (mAdapter != null)
			mAdapter.DestroyItemListAdapter();

		// Stops EverySoOftenTask from rescheduling on its next tick.
		mDestroyed = true;

		// =================================
		// Cascade
		// =================================

		super.onDestroy();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null)
		{
			@SuppressWarnings("unused") Bundle extras = data.getExtras();
		}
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
			// Emptying the list makes the onResume call below take the fetch path for the current
			// query.
			mAdapter.mList.clear();
			onResume();
		}
		else
			wikiApplication.HandleGlobalMenuOptions(this, item);

		return super.onOptionsItemSelected(item);
	}
}
