/*
 * Shows a list of videos that match the current query, fetched from a server as a binary response,
 * and plays the one the user taps. onResume picks the query, rebinds a per-query adapter kept in
 * wikiApplication.mYouTubeListAdapters so the list and scroll position outlive the activity, and
 * starts a request only while that list is empty. onHTTPRequestDone parses the reply into the
 * adapter and updates the status row. Taps past the free limit start the purchase flow; other taps
 * launch a player and arm an interstitial for the next time the window regains focus.
 */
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
import com.calvolin.android_wiki2_library.adapter.YouTubeListAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.data.YouTubeVideo;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLEncoder;

public class wiki_YouTubeVideos extends _wiki_BonfireListActivity implements HTTPResultListener, View.OnClickListener
{
	static final int NUM_VIDEOS_TO_FETCH=100;
	/**
	 * Request id attached to the search call, checked in onHTTPNotifyProgress to match progress
	 * reports to it.
	 */
	private static final long HTTP_RESPONSE_VIDEO_SEARCH_RESULTS=1L;

	YouTubeListAdapter mAdapter;
	HTTPRequestThread mHTTPRequestThread;

	public String mQueryForYouTube=null;

	@Override
	public int getChanceOfShowingAd() { return Ads.mChanceOfShowingAd_YouTubeVideos; }

	@Override
	String getDefaultWindowTitle()
	{
		return wikiApplication.mFanApp ? getString(R.string.app_name) : wikiApplication.getGlobalQuery();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Without a global query there is nothing to search for, so the activity closes.
		if(wikiApplication.getGlobalQuery()==null)
		{
			Log.e("android_wiki2_library",getLocalClassName()+".onResume() - getGlobalQuery()==null so calling finish().");
			finish();
		}
		else
		{
			SetAdapterBasedOnArticle();

			if (mAdapter.mList.size()==0)
			{
				mPleaseWait.setVisibility(View.VISIBLE);

				// A new request starts only when none exists or the previous one is no longer
				// RUNNING, so repeated resumes during a fetch never start a second one.
				if(mHTTPRequestThread==null || mHTTPRequestThread.getRunningState()!=HTTPRequestThread.RUNNING)
				{
					mHTTPRequestThread=HTTPRequestThread.MakeHTTPCall(this,this,
						"http://wm2.wikiserver.example/es/s/Ctrl?",
						"Command=Wiki2_GetYouTubeSearchResults"
						+"&num="
						+NUM_VIDEOS_TO_FETCH
						+"&q="
						+URLEncoder.encode(mQueryForYouTube)
						+(wikiApplication.mFanApp ? "&usecache=1" : ""),
					null,true,false,
					45000,HTTP_RESPONSE_VIDEO_SEARCH_RESULTS);
				}
			}
			else
			{
				SetStatusRowWithNumberOfItems();
				// Restores the scroll offset saved in userClickedOnVideo, since the cached adapter
				// outlives the activity.
				mListView.setSelectionFromTop(mAdapter.mFirstVisiblePosition, mAdapter.mYCoordOfFirstVisibleView);
			}
		}
	}

	@Override
    public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

    	if(mAdapter!=null)
    		mAdapter.mIsFocused=hasFocus;
    	
		// The flag is armed after a video is launched and cleared before the check, so each video
		// gets at most one try. The clock modulo 100 gives 0 to 99, so a chance of 30 shows the
		// interstitial on about 30 of every 100 returns.
		if(hasFocus && mShouldTryInterstitialOnNextFocusChange)
		{
			mShouldTryInterstitialOnNextFocusChange=false;
			if(System.currentTimeMillis()%100L<Ads.mChanceOfShowingInterstitial_PlayVideo)
			{
				mAds.showInterstitial(true);
			}
		}
	}

	private void SetAdapterBasedOnArticle()
	{
		// Fan apps search with the hard-coded data; other apps search with the global query.
		mQueryForYouTube=wikiApplication.mFanApp ? mHardCodedData : wikiApplication.getGlobalQuery();

		// Adapters are cached by query string, so a given query reuses the same list across
		// activity instances.
		YouTubeListAdapter cachedAdapter=wikiApplication.mYouTubeListAdapters.get(mQueryForYouTube);

		if(cachedAdapter==null)
		{
			this.mListView.setAdapter(mAdapter=new YouTubeListAdapter(this));
			wikiApplication.mYouTubeListAdapters.put(mQueryForYouTube,mAdapter);
		}
		else
		{
			// hooking up the activity again
			mListView.setAdapter(mAdapter=cachedAdapter);
			mAdapter.ReconnectToActivity(this);
		}

		// this makes sure that when user scrolls within the ListView we will get notified about the first row that is visible onscreen
		this.mListView.setOnScrollListener(mAdapter);
	}

	private void SetStatusRowWithNumberOfItems()
	{
		if(mAdapter!=null && mAdapter.mList.size()>0)
		{
			String XX_videos=getString(R.string.XX_videos_total);
			// With 100 items, "XX" in the resource string is replaced by 100 as formatted by the
			// country's number formatter.
			XX_videos=XX_videos.replace("XX",Country.mNumberFormatter.format(mAdapter.mList.size()));
			mStatusView.setText(XX_videos);

			mAdapter.notifyDataSetChanged();
		}
		else
		{
			// The "no videos found" text appears only after a reply with status OK has actually
			// been read.
			if(mTriedFetching)
			{
				mStatusView.setText(R.string.no_videos_found);
			}

			// The please-wait text is cleared only when no HTTP thread is active anywhere in the
			// app.
			if (HTTPRequestThread.getActiveThreads().size()==0)
				mPleaseWait.setText("");
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		
		userClickedOnVideo(position);
	}

	public void videoClickHandler(View v)
	{
		// The view's tag must hold the row position as an Integer, or this cast fails.
		int position=(Integer)v.getTag();
		
		userClickedOnVideo(position);
	}
	
	private void userClickedOnVideo(int position)
	{
		// Saved first so onResume can put the list back at the same row after the player closes.
		mAdapter.SaveScrollPosition();

		// Positions are zero-based: with mFreeLimit 10 and no full features, rows 0 to 9 play and
		// row 10 onwards opens the purchase flow.
		if(!wikiApplication.getsAllFeatures() && position>=wikiApplication.mFreeLimit)
		{
    		wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "Started upgrade flow in Videos tab", wikiApplication.mPackageName,  wikiApplication.mCurrentWikiLanguage);

    		wikiApplication.mWikiBilling.BeginPurchaseFlow(this);
		}
		else
		{
			YouTubeVideo video=(YouTubeVideo)mAdapter.getItem(position);

			try
			{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(video.mLink));
				i.setClassName("com.google.android.youtube","com.google.android.youtube.PlayerActivity");
				startActivityForResult(i,8);
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("wiki_YouTubeVideos", "wiki_YouTubeVideos - Play video", video.mLink, 1);
			}
			catch(Throwable t)
			{
				// the YouTube app could not be launched, so let the system pick any viewer for the link
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(video.mLink));
				startActivityForResult(i,8);
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("wiki_YouTubeVideos", "wiki_YouTubeVideos - Play video", video.mLink, 0);
			}

			mShouldTryInterstitialOnNextFocusChange=true;
			wikiApplication.mGoogleAnalyticsTracker.dispatch();
		}
	}

	public void shareButtonClickHandler(View v)
	{
		int position=(Integer)v.getTag();

		YouTubeVideo video=(YouTubeVideo)mAdapter.getItem(position);

		wikiApplication.mFB_Main.ShareVideoInstantly(this,video.mTitle,video.mThumbnailURL,video.GenerateURLtoSWF(),true);
	}
	
	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt)
	{
		mPleaseWait.setVisibility(View.INVISIBLE);
		
		DataInputStream dis=hrt.getReturnedData();
		
		int runningState=hrt.getRunningState();
    	// A missing stream is handled as an aborted request, so only a normal finish with data
    	// gets parsed.
    	if(dis==null)
    		runningState=HTTPRequestThread.SYSTEM_ABORTED;
    	
    	switch(runningState)
    	{
    		case HTTPRequestThread.FINISHED_NORMALLY:
				if(mAdapter!=null)
				{
	    			try
	    			{
		    			// The reply is a status byte; for OK it continues with an item count, that
		    			// many video records and a server timestamp as a long.
		    			byte status=dis.readByte();
		    			switch(status)
		    			{
		    				case Utilities.OK:
		    					mTriedFetching=true;
		    					
		    					// Clearing first makes a new reply replace the list instead of
		    					// appending to it.
		    					mAdapter.mList.clear();
		    					
	    						int size=dis.readInt();
	    						for(int i=0;i<size;i++)
	    						{
	    							YouTubeVideo video=new YouTubeVideo();
	    							video.PopulateFieldsFromDataInputStream(dis);
	    							
	    							mAdapter.mList.add(video);
	    						}

	    						mAdapter.mTimeListWasGeneratedByServer=dis.readLong();
	    						// The handset time is stored beside the server's timestamp.
	    						mAdapter.mHandsetTimeWhenReadingServletResponse=System.currentTimeMillis();
	    						
	    						SetStatusRowWithNumberOfItems();
		    					break;

		    				case Utilities.GENERIC_CUSTOM_ERROR:
		    					((wikiApplication)getApplication()).ReadAndToastGenericErrorStatus(this,dis);
		    					break;
		    					
		    				default:
		    					Toast.makeText(	this,
		    									"Failed with status="+(int)status,
		    									Toast.LENGTH_LONG).show();
		    					break;
		    			}
	    			}
	    			catch (IOException e)
	    			{
	    				// Any rows read before the failure stay in the list, because nothing is
	    				// rolled back here.
	    				Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();
	    			}
				}
    			break;
    			
			default:
				break;
    	}
	}
			
	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt,String statusMsg)
	{
		mStatusView.setText(statusMsg);
	}

	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt,int percent)
	{
		if(hrt.getRequestId()==HTTP_RESPONSE_VIDEO_SEARCH_RESULTS)
		{
			// in range 0 to 10000 for use with setProgress(int) 
		    setProgress(percent*100);
		}
	}

	@Override
	protected void onDestroy()
	{
		if(mAdapter!=null)
			mAdapter.DestroyItemListAdapter();

		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode,resultCode,intent);

		if(intent!=null)
		{
			intent.getExtras();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

	    MenuInflater inflater=getMenuInflater();
	    inflater.inflate(R.menu.standard,menu);

	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId()==R.id.menu_refresh)
		{
			// An emptied list makes onResume start a new fetch.
			mAdapter.mList.clear();
			onResume();
		}
		else
		{
			wikiApplication.HandleGlobalMenuOptions(wiki_YouTubeVideos.this,item);
		}

		return super.onOptionsItemSelected(item);
	}
}
