/*
 * Shows a list of popular articles fetched from a server and opens the chosen one in the article
 * tabs screen. The list lives in an adapter stored in wikiApplication.mPopularListAdapter, so a
 * recreated activity reattaches to the filled list instead of fetching again. onResume attaches
 * the adapter and, when its list is empty, starts an HTTP request; onHTTPRequestDone parses the
 * binary reply into the adapter's list and updates the status row. The Refresh menu item empties
 * the list and reruns onResume to force a new fetch.
 */
package com.calvolin.android_wiki2_library.activity;

import android.content.Intent;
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

public class wiki_Popular extends _wiki_BonfireListActivity implements HTTPResultListener, View.OnClickListener {
	
	/**
	 * Request id passed to MakeHTTPCall and compared in onHTTPNotifyProgress, so only this
	 * request's progress moves the progress bar.
	 */
	private static final long HTTP_RESPONSE_POPULAR = 1;

	/**
	 * Sent as the num parameter of the request; the count inside the reply, not this value,
	 * decides how many rows are read.
	 */
	static final int NUM_TO_FETCH = 50;

	// The Adapter which ties the list of items and the list of ArticleMinis to the ArticleMiniRow widget 
	ArticleMiniListAdapter mAdapter;
	HTTPRequestThread mHTTPRequestThread;
	

	@Override
	public int getChanceOfShowingAd() {
		return Ads.mChanceOfShowingAd_Popular;
	}
	

	@Override
	String getDefaultWindowTitle() {
		return getString(R.string.popular_title);
	}
	

	@Override
	protected void onResume() {	
		
		super.onResume();
		
		// Must run before the size check below, because it is what assigns mAdapter.
		SetAdapter();
		
		if(mAdapter.mList.size()==0) {
			mPleaseWait.setVisibility(View.VISIBLE);
	
			// Only start a new request if one isn't already running
			if(mHTTPRequestThread==null || mHTTPRequestThread.getRunningState()!=HTTPRequestThread.RUNNING)
				mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this, "http://api.server.example/es/s/Ctrl?",  
					"Command=Wiki2_GetPopularArticleList&rt=1&rs=1&num="+NUM_TO_FETCH, 
					null, true, false, 45000, HTTP_RESPONSE_POPULAR);
			
			wikiApplication.mGoogleAnalyticsTracker.dispatch();	// send the hits to the GA servers now
		}else {
			SetStatusRowWithNumberOfItems();			
			// Restores the position saved by SaveScrollPosition on the last click: the first
			// visible row and its pixel offset.
			mListView.setSelectionFromTop(mAdapter.mFirstVisiblePosition, mAdapter.mYCoordOfFirstVisibleView);
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Guarded because onDestroy sets mAdapter to null.
		if(mAdapter!=null) mAdapter.mIsFocused = hasFocus;
	}


	private void SetAdapter() {		
		// The adapter is held by the application, so it outlives this activity and is built only
		// when none is stored yet.
		ArticleMiniListAdapter adapter = wikiApplication.mPopularListAdapter;
		if(adapter==null) {
			// Need a new adapter to be created
			mListView.setAdapter(mAdapter = new ArticleMiniListAdapter(this, ArticleMiniListAdapter.ARTICLE_MINI_LIST_TYPE_POPULAR));	// causes the view to be a list, and populated
			wikiApplication.mPopularListAdapter = mAdapter;
		}else {
			// Just fix up the adapter's connection to us since it's already been fully populated
			mListView.setAdapter(mAdapter=adapter);
			// The reused adapter may have been built by an earlier instance of this activity, so
			// it is pointed at this one.
			mAdapter.ReconnectToActivity(this);
		}
		mListView.setOnScrollListener(mAdapter);
	}

	
	private void SetStatusRowWithNumberOfItems() {
		if(mAdapter!=null && mAdapter.mList.size() > 0) {
			String XX_popular_total = getString(R.string.XX_popular_total);
			// For a 50-item list, "XX" in the string resource becomes the count formatted by
			// Country.mNumberFormatter.
			XX_popular_total = XX_popular_total.replace("XX", Country.mNumberFormatter.format(mAdapter.mList.size()));
			mStatusView.setText(XX_popular_total);

			mAdapter.notifyDataSetChanged();
	
		}else {
			// mTriedFetching is set only by an OK reply, so "none found" shows after a fetch
			// returned zero items, not while the first request is pending.
			if(mTriedFetching) mStatusView.setText(R.string.no_popular_articles_found);
			// The wait text is cleared only when no HTTP request thread is active at all.
			if(HTTPRequestThread.getActiveThreads().size()==0) mPleaseWait.setText("");
		}
	}

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
				
		ArticleMini am = (ArticleMini)mAdapter.getItem(position);
		
		// Save off the current scroll position
		mAdapter.SaveScrollPosition();
		
		// Open up the view screen
		if(am.mRealTitle != null) {
			// A null title logs an error and opens nothing, but the click is still tracked below.
			wikiApplication.setGlobalQueryInPrepartionForLoading(this, am.mRealTitle);
			Intent intent = new Intent(this, wiki_ArticleTabs.class);
			startActivity(intent);
		}else Log.e("android_wiki2_library", "onListItemClick(): am.mRealTitle = null");
		
		// Log this in GA that we clicked it
		wikiApplication.mGoogleAnalyticsTracker.trackEvent("wiki_Popular", "wiki_Popular - Chose article", am.mRealTitle, 0); 
		wikiApplication.mGoogleAnalyticsTracker.dispatch();	// to the GA servers now
	}

	
	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		mPleaseWait.setVisibility(View.INVISIBLE);
		DataInputStream dis = hrt.getReturnedData();
		
		int runningState = hrt.getRunningState();
		// A null stream is treated as SYSTEM_ABORTED so nothing is read from it; every state
		// except FINISHED_NORMALLY just leaves the wait indicator hidden.
		if(dis==null)
			runningState = HTTPRequestThread.SYSTEM_ABORTED;
		
		switch(runningState) {
			case HTTPRequestThread.FINISHED_NORMALLY:
				// A reply arriving after onDestroy finds mAdapter null and is dropped.
				if(mAdapter == null) return;
				
				try {
					byte status = dis.readByte();
					switch(status) {
						// An OK reply holds an int count, that many ArticleMini records, then the
						// server's generation time as a long, read in that order; a count of 3
						// reads three records, then the long.
						case Utilities.OK:
							mTriedFetching = true;
							// Clearing first makes a refresh replace the list rather than append
							// to it.
							mAdapter.mList.clear();
							
							// read in the article mini information
							int size = dis.readInt();
							for(int i=0; i<size; i++) {
								ArticleMini am = new ArticleMini();
								
								am.PopulateFieldsFromDataInputStream(dis);
								mAdapter.mList.add(am);
							}
							mAdapter.mTimeListWasGeneratedByServer = dis.readLong();
							mAdapter.mHandsetTimeWhenReadingServletResponse = System.currentTimeMillis();
							SetStatusRowWithNumberOfItems();
							
							break;
					
						// The error payload is read from the same stream and shown by the
						// application.
						case Utilities.GENERIC_CUSTOM_ERROR:
							((wikiApplication)getApplication()).ReadAndToastGenericErrorStatus(this, dis);
							break;
							
						default:
							Toast.makeText(this, "Failed with status="+status, Toast.LENGTH_LONG).show();
							break;
					}
				}catch(IOException e) {
					// A short or malformed reply ends here; records already added stay in the list
					// and the status row is not updated.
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
		if(hrt.getRequestId() == HTTP_RESPONSE_POPULAR)
			// Move the hour glass along
			setProgress(progress*100);
	}
	
	
	@Override
	protected void onDestroy() {
		if(mAdapter!=null) mAdapter.DestroyItemListAdapter();
		
		// Lets a late onHTTPRequestDone return early at its null check.
		mAdapter = null;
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
    	// Emptying the list makes onResume's size check start a new request, unless one is still
    	// RUNNING.
    	if (item.getItemId() == R.id.menu_refresh) {
    		// Refresh the screen by clearing the list and reloading it in onResume()
    		mAdapter.mList.clear();
    		onResume();
    	}else wikiApplication.HandleGlobalMenuOptions(this, item);
    	    	
        return super.onOptionsItemSelected(item);
    }
}
