package com.calvolin.android_wiki2_library.activity;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.adapter.NewsListAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.data.NewsArticleLink;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Lists news search results for the current global query; adapters are cached per query in the
 * application, so returning to a query reuses its list and scroll position.
 */
public class wiki_News extends _wiki_BonfireListActivity implements HTTPResultListener, View.OnClickListener {
	
	private static final long HTTP_RESPONSE_NEWS_SEARCH_RESULTS = 1;

	NewsListAdapter mAdapter;
	HTTPRequestThread mHTTPRequestThread;
	public String mQueryForNews=null;

	
	@Override
	public int getChanceOfShowingAd() {
		return Ads.mChanceOfShowingAd_News;
	}

	
    @Override
	String getDefaultWindowTitle() {
		return wikiApplication.mFanApp ? getString(R.string.app_name) : wikiApplication.getGlobalQuery();
	}

	
	@Override
	protected void onResume() {		
		super.onResume();
		
		if(wikiApplication.getGlobalQuery()==null) {
			Log.e("android_wiki2_library", getLocalClassName()+".onResume() - getGlobalQuery()==null so calling finish().");
			finish();
			return;
		}
		
		// Refresh the entire list if this is a different query
		SetAdapterBasedOnArticle();
		
		// An empty list means nothing has been fetched for this query yet, or the user asked for a
		// refresh, which also clears the list.
		if(mAdapter.mList.size()==0) {
			mPleaseWait.setVisibility(View.VISIBLE);
	
			// Only start a new request if one isn't already running
			if(mHTTPRequestThread==null || mHTTPRequestThread.getRunningState()!=HTTPRequestThread.RUNNING)
				mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this, "http://api.server.example/es/s/Ctrl?",  
					"Command=Wiki2_GetNewsSearchResults&q="+URLEncoder.encode(mQueryForNews)+(wikiApplication.mFanApp?"&usecache=1":""), 
					null, true, false, 45000, HTTP_RESPONSE_NEWS_SEARCH_RESULTS);
		}else {
			// A list that is already loaded is only redrawn, and the saved scroll position is
			// restored without a new request.
			SetStatusRowWithNumberOfItems();
			mListView.setSelectionFromTop(mAdapter.mFirstVisiblePosition, mAdapter.mYCoordOfFirstVisibleView);
		}
	}

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if(mAdapter!=null) mAdapter.mIsFocused = hasFocus;
		
		// The flag is set only after a browser launch, so at most one interstitial attempt is made
		// per click, on the first time focus comes back.
		if(hasFocus && mShouldTryInterstitialOnNextFocusChange) {
			mShouldTryInterstitialOnNextFocusChange = false;
			
			// Occasionally show a full screen ad
			if (System.currentTimeMillis() % 100L < Ads.mChanceOfShowingInterstitial_ClickNews) {
				mAds.showInterstitial(false);
			}
		}
	}


	private void SetAdapterBasedOnArticle() {	
		// In the fan app the query comes from mHardCodedData, not the global query, so every visit
		// shares one cached adapter.
		mQueryForNews = wikiApplication.mFanApp ? mHardCodedData : wikiApplication.getGlobalQuery();
		NewsListAdapter adapter;
		
		// A cached adapter is tied to its earlier activity and must be reconnected, or its
		// callbacks reach an activity that has been destroyed.
		adapter = wikiApplication.mNewsListAdapters.get(mQueryForNews);
		if(adapter==null) {
			// Need a new adapter to be created
			mListView.setAdapter(mAdapter = new NewsListAdapter(this));	// causes the view to be a list, and populated
			adapter = mAdapter;
			wikiApplication.mNewsListAdapters.put(mQueryForNews, adapter);
		}else {
			// Just fix up the adapter's connection to us since it's already been fully populated
			mListView.setAdapter(mAdapter=adapter);
			mAdapter.ReconnectToActivity(this);
		}
		mListView.setOnScrollListener(mAdapter);
	}

	
	private void SetStatusRowWithNumberOfItems() {
		if(mAdapter!=null && mAdapter.mList.size() > 0) {
			String XX_articles = getString(R.string.XX_results_total);
			XX_articles = XX_articles.replace("XX", Country.mNumberFormatter.format(mAdapter.mList.size()));
			mStatusView.setText(XX_articles);
			mAdapter.notifyDataSetChanged();
		}else {
			if(mTriedFetching) mStatusView.setText(R.string.no_results_found);
			if(HTTPRequestThread.getActiveThreads().size()==0) mPleaseWait.setText("");
		}
	}

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		userClickedOnNewsItem(position);
	}
	
	
	public void newsClickHandler(View v) {
		int position = (Integer)v.getTag();
		userClickedOnNewsItem(position);
	}
		
	private void userClickedOnNewsItem(int position) {
		// Save off the current scroll position
		mAdapter.SaveScrollPosition();
		
		// Without all features, rows at position mFreeLimit or beyond open the purchase flow
		// instead of the link. For example, with a limit of 10, rows 0 to 9 open.
		if(!wikiApplication.getsAllFeatures() && position >= wikiApplication.mFreeLimit) {
			wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "Started upgrade flow in News tab", wikiApplication.mPackageName, wikiApplication.mCurrentWikiLanguage);
			wikiApplication.mWikiBilling.BeginPurchaseFlow(this);
		}else {
			NewsArticleLink news = (NewsArticleLink)mAdapter.getItem(position);
			
			// Open up the URL specified
			try{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(news.mLink));
				startActivityForResult(i, 6);
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("wiki_News", "wiki_News - External Link", news.mLink, 0);
				Toast.makeText(this, "Launching browser", Toast.LENGTH_SHORT).show();
				
				mShouldTryInterstitialOnNextFocusChange = true;
			}catch(Throwable e) {
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("wiki_News", "wiki_News - External Link Failed", news.mLink, 0);
				Toast.makeText(this, "Your device does not support "+news.mLink, Toast.LENGTH_LONG).show();
			}

			wikiApplication.mGoogleAnalyticsTracker.dispatch();	// send the hits to the GA servers now
		}
	}
	
	
	public void shareButtonClickHandler(View v) {
		int position = (Integer)v.getTag();
		NewsArticleLink news = (NewsArticleLink)mAdapter.getItem(position);
		
		wikiApplication.mFB_Main.ShareNewsInstantly(this, news.mTitle, news.mThumbnailURL, news.mLink, true);
	}	
		
	
	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		mPleaseWait.setVisibility(View.INVISIBLE);
		DataInputStream dis = hrt.getReturnedData();
		
		int runningState = hrt.getRunningState();
		// A null stream is treated as SYSTEM_ABORTED so it falls outside FINISHED_NORMALLY and nothing is read from
		// it.
		if(dis==null)
			runningState = HTTPRequestThread.SYSTEM_ABORTED;
		
		switch(runningState) {
			// Only FINISHED_NORMALLY reads the response. Any other state just hides the wait indicator.
			case HTTPRequestThread.FINISHED_NORMALLY:
				if(mAdapter == null) return;
				
				try {
					byte status = dis.readByte();
					switch(status) {
						// Status OK is laid out as an int count, then that many records, then the
						// server's generation time as a long. The records must be read in that
						// order.
						case Utilities.OK:
							mTriedFetching = true;
							// The list is cleared before reading, so a reply replaces the old
							// results instead of adding to them.
							mAdapter.mList.clear();
							int size = dis.readInt();
							for(int i=0; i<size; i++) {
								NewsArticleLink news = new NewsArticleLink();
								news.PopulateFieldsFromDataInputStream(dis);
								mAdapter.mList.add(news);
							}
							mAdapter.mTimeListWasGeneratedByServer = dis.readLong();
							mAdapter.mHandsetTimeWhenReadingServletResponse = System.currentTimeMillis();
							SetStatusRowWithNumberOfItems();
							
							break;
					
						// Status GENERIC_CUSTOM_ERROR holds an error payload, which the application reads and shows.
						case Utilities.GENERIC_CUSTOM_ERROR:
							((wikiApplication)getApplication()).ReadAndToastGenericErrorStatus(this, dis);
							break;
							
						default:
							Toast.makeText(this, "Failed with status="+status, Toast.LENGTH_LONG).show();
							break;
					}
				}catch(IOException e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {
		mStatusView.setText(message);
	}
	
	
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
		// Check if this progress notice is the request we care about
		if(hrt.getRequestId() == HTTP_RESPONSE_NEWS_SEARCH_RESULTS)
			// Move the hour glass along
			setProgress(progress*100);
	}
	
	
	@Override
	protected void onDestroy() {
		if(mAdapter!=null) mAdapter.DestroyItemListAdapter();
		super.onDestroy();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
		
        if(intent!=null) {        
        	intent.getExtras();
        }
	}
	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.standard, menu);
        return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == R.id.menu_refresh) {
    		// Refresh the screen by clearing the list and reloading it in onResume()
    		mAdapter.mList.clear();
    		// onResume is called directly so that, with the list now empty, it starts a new
    		// request.
    		onResume();
    	}else wikiApplication.HandleGlobalMenuOptions(this, item);
    	    	
        return super.onOptionsItemSelected(item);
    }
}
