package com.calvolin.android_wiki2_library.activity;

import android.content.Intent;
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
import com.calvolin.android_wiki2_library.adapter.ArticleMiniListAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.data.ArticleMini;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.util._WrapperForNewAPIs_Level8;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

/*
 * Live feed of recently viewed articles.
 *
 * FAUX LIVE FEED:
 * Only NUM_TO_SHOW_IMMEDIATELY of the fetched articles are put into the list right away;
 * the rest are queued and scrolled into the top of the list one at a time by EverySoOftenTask.
 */
public class wiki_LiveFeed extends _wiki_BonfireListActivity implements HTTPResultListener, View.OnClickListener
{
	ArticleMiniListAdapter mAdapter;
	HTTPRequestThread mHTTPRequestThread;
	static final int NUM_TO_FETCH = 100;

	// Number of fetched articles put into the list immediately; the rest are queued for the faux live feed.
	static final int NUM_TO_SHOW_IMMEDIATELY = 1; 
	
	private final static long HTTP_RESPONSE_LIVE_FEED = 1; 
	
	// Handler for the periodic faux live feed task
	private Handler mHandler;
	boolean mDestroyed = false;
	
	@Override public int getChanceOfShowingAd(){ return Ads.mChanceOfShowingAd_LiveFeed;}
	@Override String getDefaultWindowTitle(){ return getString(R.string.livefeed_title);}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Nothing here fetches; the first fetch starts in onResume, which runs after this and
		// every time the activity returns.
		super.onCreate(savedInstanceState);
	   	
	   	mHandler = new Handler();
        EverySoOftenTask task = new EverySoOftenTask(this);
        mHandler.removeCallbacks(task);
		// The first run comes 0.5 s later, after onResume has set mAdapter. The task reschedules
		// itself only while the activity is reachable, not destroyed and has an adapter, so one
		// failed check stops it for good.
		mHandler.postDelayed(task, 500);  // initial delay of 0.5 second 
	}
	
	@Override protected void onResume()
	{
		super.onResume();

  		SetAdapter();

		// The adapter is cached on the application, so a list filled earlier is shown again
		// without a new request. Only an empty list triggers a fetch.
		if(mAdapter.mList.size() == 0) 
		{
			mPleaseWait.setVisibility(View.VISIBLE);
			
			// 0 = request still running
			if(mHTTPRequestThread == null || mHTTPRequestThread.getRunningState() != HTTPRequestThread.RUNNING)
				mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(
						this, this, "http://wm2.wikiserver.example/es/s/Ctrl?",
						"Command=Wiki2_GetRecentlyViewedArticleList" +
						"&rt=0&rs=0&num=" + NUM_TO_FETCH,
						null, true, false, 45000, HTTP_RESPONSE_LIVE_FEED);
			
			wikiApplication.mGoogleAnalyticsTracker.dispatch();
		} else {
			SetStatusRowWithNumberOfItems();
			mListView.setSelectionFromTop( mAdapter.mFirstVisiblePosition, mAdapter.mYCoordOfFirstVisibleView);
		}
	}
	
	// Used by the ArticleMiniListAdapter to restrict whether or not it redraws
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		
		if(mAdapter != null) 
			mAdapter.mIsFocused = hasFocus;
	}	
	
	/**
	 * Reuses the application's cached adapter so the list and its scroll position outlive this
	 * activity instance. ReconnectToActivity attaches a cached adapter to the current instance.
	 */
	private void SetAdapter() 
	{
		// If the application's already got an adapter, use it
		ArticleMiniListAdapter cachedAdapter = wikiApplication.mLiveFeedListAdapter;
		if(cachedAdapter == null) 
		{
			// adapter type 1: live feed list
			mListView.setAdapter(mAdapter = new ArticleMiniListAdapter(this, ArticleMiniListAdapter.ARTICLE_MINI_LIST_TYPE_LIVEFEED));
			wikiApplication.mLiveFeedListAdapter = mAdapter;
		} 
		
		else 
		{
			mAdapter = cachedAdapter;
			mListView.setAdapter(mAdapter);
			mAdapter.ReconnectToActivity(this);
		}
		// The adapter keeps its own mActivelyScrolling flag from these events, and the feed task
		// reads it to skip redraws.
		mListView.setOnScrollListener(mAdapter);  // Tells it when the user is scrolling the list
	}

	private void SetStatusRowWithNumberOfItems() 
	{
		if(mAdapter!=null && mAdapter.mList.size() > 0) 
		{
			String XX_livefeed_total = getString(R.string.XX_livefeed_total);
			XX_livefeed_total = XX_livefeed_total.replace("XX", Country.mNumberFormatter.format(mAdapter.mList.size()));
			
			mStatusView.setText(XX_livefeed_total);
			
			mAdapter.notifyDataSetChanged();
		} 
		else
		{
			// mTriedFetching is set only after an OK response, so "none found" never shows before
			// the first answer.
			if(mTriedFetching)
				mStatusView.setText(R.string.no_livefeed_articles_found);
		
			// It's possible that the user has clicked on this tab and hasn't waited for the thread to finish.
			if(HTTPRequestThread.getActiveThreads().size() == 0) 
				mPleaseWait.setText("");
		}		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		
		ArticleMini am = (ArticleMini)mAdapter.getItem(position);
		
		mAdapter.SaveScrollPosition();
		
		if(am.mRealTitle != null) 
		{
			wikiApplication.setGlobalQueryInPrepartionForLoading(this, am.mRealTitle);

			Intent intent = new Intent(this, wiki_ArticleTabs.class);
			startActivity(intent);
		} 
		else Log.e("android_wiki2_library", "onListItemClick(): am.mRealTitle = null");
		
		// The label is null when the title was null; the event is still tracked.
		wikiApplication.mGoogleAnalyticsTracker.trackEvent(
				"wiki_LiveFeed",		//String category,
				"wiki_LiveFeed - Chose article",	//String action,
				am.mRealTitle,		//String label,
				0);						//int value)
		wikiApplication.mGoogleAnalyticsTracker.dispatch();
	}

	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) 
	{
		mPleaseWait.setVisibility(View.INVISIBLE);
		
		DataInputStream dis = hrt.getReturnedData();
		// A missing data stream is treated as an abort, which falls into the default case.
		// Failures therefore only hide the spinner and leave the list as it was.
		int runningState = hrt.getRunningState();
		// 2 = HTTP failure
		if(dis == null) runningState = HTTPRequestThread.SYSTEM_ABORTED;
		
		switch(runningState) 
		{
		default:
			break;

		case HTTPRequestThread.FINISHED_NORMALLY: // done
		{
			if(mAdapter!=null) 
			{
				try {
					// Expected layout: a status byte; on OK an int count, that many articles, then
					// a long server timestamp.
					byte status = dis.readByte();
	
					switch(status) 
					{
					default:
						Toast.makeText(this, "Failed with status=" + status, Toast.LENGTH_LONG).show();
						break;
					case Utilities.OK:
	
						{
							// This replaces any items still queued from an earlier response before
							// the list is cleared.
							mTriedFetching = true;
							
							// (1) Read in the articles
							mAdapter.mQueuedForFauxLiveFeed = new Vector<ArticleMini>(); 
							mAdapter.mList.clear();
							int size = dis.readInt();
							for(int i = 0; i < size; i++) 
							{
								ArticleMini am = new ArticleMini();
								am.PopulateFieldsFromDataInputStream(dis);
								
								// See if we'll first queue it up for the faux live feed, or load it into the list immediately 
								int num_to_save_in_queue = size - NUM_TO_SHOW_IMMEDIATELY;
								if(mAdapter.mQueuedForFauxLiveFeed.size() < num_to_save_in_queue)
									mAdapter.mQueuedForFauxLiveFeed.add(am);
								else
									mAdapter.mList.add(am);
							}
							
							// (2) Read in the metadata about the list
							mAdapter.mTimeListWasGeneratedByServer = dis.readLong();
							// The handset time is kept beside the server time so the two clocks
							// can be compared.
							mAdapter.mHandsetTimeWhenReadingServletResponse = System.currentTimeMillis();
							
							SetStatusRowWithNumberOfItems();
	
						}
						break;
	
					case Utilities.GENERIC_CUSTOM_ERROR:
						((wikiApplication)getApplication()).ReadAndToastGenericErrorStatus(this, dis);
						break;
					}
				} catch(IOException e) {
					// A read error mid-list leaves the items read so far in the list and queue.
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}
			} // mAdapter!=null
		} break;
		}
	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message)
	{
		mStatusView.setText(message);
	}
	
	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int tenthsOfPercent) 
	{
		if(hrt.getRequestId() == HTTP_RESPONSE_LIVE_FEED)
			setProgress(tenthsOfPercent * 100);
	}
	
	@Override protected void onDestroy() 
	{
		if(mAdapter != null)
			mAdapter.DestroyItemListAdapter();
		
		mAdapter = null;
		// The flag makes the next task run exit without reposting.
		mDestroyed = true; // stops the faux live feed task
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);

		Bundle extras = null;
		if (intent != null)  // if not pressed back
			extras = intent.getExtras();
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.standard, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Handle item selection
		if(item.getItemId() == R.id.menu_refresh) {
			// Emptying the list makes onResume fetch again. The queue is replaced when the
			// response arrives.
			mAdapter.mList.clear();
			onResume();
	    }
		else wikiApplication.HandleGlobalMenuOptions(this, item);
		
	    return super.onOptionsItemSelected(item);
	}
	


	
// BEGIN FAUX LIVE FEED TASK, RUNS EVERY 0.5 SECONDS
	private int howManyTimesRun = 0;
	
	/**
	 * Moves one queued article to the top of the list every third run, about every 1.5 s, and
	 * reposts itself every 0.5 s.
	 */
	private class EverySoOftenTask implements Runnable 
	{
		WeakReference<wiki_LiveFeed> mActivity;
		
		public EverySoOftenTask(wiki_LiveFeed activity) 
		{
			mActivity = new WeakReference<wiki_LiveFeed>(activity);
		}
		
		@Override
		public void run() 
		{
			wiki_LiveFeed activity = mActivity.get();
			if(activity != null && !activity.mDestroyed && activity.mAdapter != null) {
				// Counts only runs with a live activity, so the every-third-run rhythm starts with
				// the first such run.
				howManyTimesRun++;
				
				boolean addedAnItem = false;
				
				if(wikiApplication.mDebugTasks) {
					long timeInSec = System.currentTimeMillis()/1000;
					Toast.makeText( activity, "EverySecondTask fired: " + timeInSec, Toast.LENGTH_SHORT).show();
				}
				
				// On every third run, move one queued item to the top of the list
				if(activity.mAdapter.mQueuedForFauxLiveFeed != null &&
				   activity.mAdapter.mQueuedForFauxLiveFeed.size() > 0 &&
				   activity.mListView.getFirstVisiblePosition() == 0 &&
				   activity.hasWindowFocus() &&
				   howManyTimesRun % 3 == 0) {
					addedAnItem = true;
					// Takes from the end of the queue. With server order a0..a99, a98 appears
					// first above a99, then a97, and so on.
					ArticleMini am = activity.mAdapter.mQueuedForFauxLiveFeed.lastElement();
					activity.mAdapter.mQueuedForFauxLiveFeed.remove(am);
					activity.mAdapter.mList.add(0, am);
					activity.SetStatusRowWithNumberOfItems();
					
					// On API 8 and later this jumps to row 1 and smooth-scrolls to 0 so the new
					// row slides in. Older levels just show it.
					if(wikiApplication.mSDKLevel >= 8) {
						activity.mListView.setSelection(1);
						_WrapperForNewAPIs_Level8.smoothScrollToPosition(activity.mListView, 0);
					}
				}
				
				// Occasionally redraw even while the user is scrolling
				boolean timeInterval = (System.currentTimeMillis() % 3) == 0;

				// Performance improvement	
				boolean refrainFromRedrawingBecauseUserIsTouchScrolling = activity.mAdapter.mActivelyScrolling && !timeInterval;
				
				// A run that added an item already redrew through SetStatusRowWithNumberOfItems.
				if(	!refrainFromRedrawingBecauseUserIsTouchScrolling && 
					activity.hasWindowFocus() &&
					!addedAnItem
				   ) {
					activity.mAdapter.notifyDataSetChanged();
				}
					
				// Removing first keeps at most one pending copy of this task on the handler.
				mHandler.removeCallbacks(this);
				mHandler.postDelayed(this, 500); 
			}
		}
	}
// END FAUX LIVE FEED TASK
}
