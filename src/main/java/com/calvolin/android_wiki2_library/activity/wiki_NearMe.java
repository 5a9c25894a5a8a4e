/*
 * Shows a list of articles near the user, fetched from a server using a latitude/longitude pair or
 * a postal code stored in static fields of wikiApplication. onResume reuses an adapter cached on
 * the application and, while its list is empty, either requests the list or asks the user for a
 * location through ChangeLocation. ChangeLocation picks between a GPS seeker, a postal code entry
 * screen or a dialog offering both. A postal code entered in wiki_SimpleTextEntry comes back
 * through onActivityResult, which calls MakeHttpCall. onHTTPRequestDone parses the binary reply
 * into the adapter and refreshes the title and status row.
 */
package com.calvolin.android_wiki2_library.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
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
import com.calvolin.android_wiki2_library.location.WikiLocation;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.IOException;

public class wiki_NearMe extends _wiki_BonfireListActivity implements HTTPResultListener, View.OnClickListener
{
	ArticleMiniListAdapter mAdapter;
	HTTPRequestThread mHTTPRequestThread;
	/**
	 * Sent as the num parameter. The parse loop trusts the count in the reply, so the list can
	 * hold a different number of articles.
	 */
	static final int NUM_TO_FETCH = 25;
	
	/**
	 * Compared in onHTTPNotifyProgress so only this request's progress moves the window progress
	 * bar.
	 */
	private final static long HTTP_RESPONSE_NEARME = 1; 
	
	@Override public int getChanceOfShowingAd(){ return Ads.mChanceOfShowingAd_NearMe;}
	@Override String getDefaultWindowTitle(){ return getString(R.string.nearme_title);}
	
	@Override protected void onResume()
	{
		super.onResume();
		
  		SetAdapter();

		// An empty list means nothing has been fetched yet or Refresh cleared it. A non-empty
		// cached list is shown as it is, without a new request.
		if(mAdapter.mList.size() == 0) 
		{
			// An empty zip string counts as no location here, though MakeHttpCall appends any
			// non-null zip code.
			if(wikiApplication.mLatLon != null || (wikiApplication.mZipCode != null && wikiApplication.mZipCode.length() > 0))
				// If we already know the lat/lon or the zip code, then try getting the NearMe list
				MakeHttpCall();
			else
				// Else ask the user for location info
				ChangeLocation();
		}
		else
		{
			SetStatusRowWithNumberOfItems();
			// Restores the scroll position saved by SaveScrollPosition before an article was
			// opened, so returning lands at the same row.
			mListView.setSelectionFromTop( mAdapter.mFirstVisiblePosition, mAdapter.mYCoordOfFirstVisibleView);
		}
	}
	
	// Used by the ArticleMiniListAdapter to restrict whether or not it redraws.
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		
		if(mAdapter != null) 
			mAdapter.mIsFocused = hasFocus;
	}
	
	private void SetAppropriateTitle() 
	{
		if(wikiApplication.mZipCode != null && wikiApplication.mZipCode.length() > 0)
		{
			String XX_nearme_title = getString(R.string.nearme_XX_title).replace("XX", wikiApplication.mZipCode);
			setTitle(XX_nearme_title);
		} else setTitle(R.string.nearme_title); 
	}
	
	private void SetAdapter() 
	{
		// If the application's already got an adapter, use it
		ArticleMiniListAdapter cachedAdapter = wikiApplication.mNearMeListAdapter;
		// The adapter is kept in a static field on the application, so the list survives this
		// activity being destroyed and recreated. ReconnectToActivity ties the cached adapter to
		// the new instance.
		if(cachedAdapter == null) 
		{
			// adapter type 2: near me list
			mListView.setAdapter(mAdapter = new ArticleMiniListAdapter(this, ArticleMiniListAdapter.ARTICLE_MINI_LIST_TYPE_NEARME));
			wikiApplication.mNearMeListAdapter = mAdapter;
		} 
		
		else 
		{
			mAdapter = cachedAdapter;
			mListView.setAdapter(mAdapter);
			mAdapter.ReconnectToActivity(this);
		}
		mListView.setOnScrollListener(mAdapter);  // Tells it when the user is scrolling the list
	}

	public void MakeHttpCall() 
	{
		mPleaseWait.setVisibility(View.VISIBLE);
		
		// 0 = request still running
		if(mHTTPRequestThread == null || mHTTPRequestThread.getRunningState() != HTTPRequestThread.RUNNING)
		{
			String locationQuery = "";
			// If both a lat/lon and a zip code are known, both are sent, e.g.
			// "&lat=..&lon=..&z=..". Only the zip code goes through Utilities.encode; the
			// coordinates are concatenated as they are.
			if(wikiApplication.mLatLon != null)
				locationQuery += "&lat=" + wikiApplication.mLatLon[0]  +
				                 "&lon=" + wikiApplication.mLatLon[1];

			if(wikiApplication.mZipCode != null)
				locationQuery += "&z=" + Utilities.encode(wikiApplication.mZipCode);
			
			// Passing this as the listener routes the reply to onHTTPRequestDone and the progress
			// to onHTTPNotifyProgress.
			mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(
					this, this, "http://wm2.wikiserver.example/es/s/Ctrl?",
					"Command=Wiki2_GetNearMeArticleList" +
					locationQuery +  
					"&rt=0&rs=0&num=" + NUM_TO_FETCH,
					null, true, false, 60000, HTTP_RESPONSE_NEARME);		
		}
		
		wikiApplication.mGoogleAnalyticsTracker.dispatch();
	}

	private void SetStatusRowWithNumberOfItems() 
	{
		SetAppropriateTitle();

		if(mAdapter!=null && mAdapter.mList.size() > 0) 
		{
			// With a zip code, "XX" becomes the formatted count and "YY" the code; for example, 25
			// articles with code 12345 fill both slots. Otherwise only the count is filled.
			if(wikiApplication.mZipCode != null && wikiApplication.mZipCode.length() > 0)
			{
				String XX_nearme_YY_total = getString(R.string.XX_nearme_YY_total);
				XX_nearme_YY_total = XX_nearme_YY_total.replace("XX", Country.mNumberFormatter.format(mAdapter.mList.size()));
				XX_nearme_YY_total = XX_nearme_YY_total.replace("YY", wikiApplication.mZipCode);
				mStatusView.setText(XX_nearme_YY_total);
			} 
			else
			{
				String XX_nearme_total = getString(R.string.XX_nearme_total);
				XX_nearme_total = XX_nearme_total.replace("XX", Country.mNumberFormatter.format(mAdapter.mList.size()));
				mStatusView.setText(XX_nearme_total);
			}
			
			mAdapter.notifyDataSetChanged();
		} 
		else
		{
			// Notifies even when the list is empty so a cleared list is redrawn. The "none found"
			// text appears only after a successful fetch has set mTriedFetching, not while the
			// first request is pending.
			if(mAdapter!=null)
				mAdapter.notifyDataSetChanged();
			if(mTriedFetching)
				mStatusView.setText(R.string.no_nearme_articles_found);
			
			// The wait text is cleared only when no HTTP thread at all is active, counting
			// requests started from other screens.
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
		
		// A null title only logs an error, yet the analytics event below is still sent, with a
		// null label.
		if(am.mRealTitle != null) 
		{
			wikiApplication.setGlobalQueryInPrepartionForLoading(this, am.mRealTitle);

			Intent intent = new Intent(this, wiki_ArticleTabs.class);
			startActivity(intent);
		} else Log.e("android_wiki2_library", "onListItemClick(): am.mRealTitle = null");
		
		wikiApplication.mGoogleAnalyticsTracker.trackEvent(
				"wiki_NearMe",			//String category,
				"wiki_NearMe - Chose article",	//String action,
				am.mRealTitle,		//String label,
				0);						//int value)
		wikiApplication.mGoogleAnalyticsTracker.dispatch();
	}

	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) 
	{
		mPleaseWait.setVisibility(View.INVISIBLE);
		
		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();
		// 2 = HTTP failure
		if(dis == null) runningState = HTTPRequestThread.SYSTEM_ABORTED;
		
		switch(runningState) 
		{
		default:
			break;

		case HTTPRequestThread.FINISHED_NORMALLY: // done
		{
			// mAdapter is null after onDestroy, so a reply arriving late is ignored.
			if(mAdapter!=null) { // User may have left the activity.
				try {
					// Reply layout: one status byte; on OK, an int count, that many ArticleMini
					// records, then a long server timestamp. The reads must stay in this order.
					byte status = dis.readByte();
	
					switch(status) 
					{
					default:
						Toast.makeText(this, "Failed with status=" + status, Toast.LENGTH_LONG).show();
						break;
					case Utilities.OK:
	
						{
							mTriedFetching = true;
							
							// (1) Read in the articles
							mAdapter.mList.clear();
							int size = dis.readInt();
							for(int i = 0; i < size; i++) 
							{
								ArticleMini am = new ArticleMini();
								am.PopulateFieldsFromDataInputStream(dis);
								mAdapter.mList.add(am);
							}
							
							// (2) Read in the metadata about the list
							mAdapter.mTimeListWasGeneratedByServer = dis.readLong();
							// The server's generation time is stored together with the handset
							// time at which the reply was read.
							mAdapter.mHandsetTimeWhenReadingServletResponse = System.currentTimeMillis();
							
							SetStatusRowWithNumberOfItems();

						}
						break;
	
					// The application reads the error details from the rest of the same stream and
					// shows them.
					case Utilities.GENERIC_CUSTOM_ERROR:
						((wikiApplication)getApplication()).ReadAndToastGenericErrorStatus(this, dis);
						break;
					}		
				
				} catch(IOException e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}			
			} // mAdapter!=null
			break;
		} 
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
		// Converts the reported value by multiplying it by 100 before passing it to setProgress.
		if(hrt.getRequestId() == HTTP_RESPONSE_NEARME)
			setProgress(tenthsOfPercent * 100);
	}
	
	@Override protected void onDestroy() 
	{
		if(mAdapter != null)
			mAdapter.DestroyItemListAdapter();
		
		mAdapter = null;
		
		super.onDestroy();
	}

	public void AskChoiceZipOrGPS() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must press one of the three buttons. The wording switches
		// between zip code and postal code by country.
		builder.setMessage( Country.isUSA() ? R.string.choose_between_zipcode_and_gps : R.string.choose_between_postalcode_and_gps)
		  	   .setCancelable(false)
		  	   .setPositiveButton(R.string.btn_choice_use_GPS, new DialogInterface.OnClickListener() 
		  	   {
		  		   @Override
		  		   public void onClick(DialogInterface dialog, int id) 
		  		   {
	    	         WikiLocation.startCurrentLocationSeeker(wiki_NearMe.this, WikiLocation.MODE_NEARME_ASKED_FOR_REFRESH, true);
	    	       }
	    	   })
	    	   .setNeutralButton(Country.isUSA() ? R.string.btn_choice_enter_zipcode : R.string.btn_choice_enter_postalcode, new DialogInterface.OnClickListener() 
	    	   {
		  		   @Override
		  		   public void onClick(DialogInterface dialog, int id) 
		  		   {
		  			   ShowZipCodeForm();
		  		   }
	    	   })
	    	   .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() 
	    	   {
		  		   @Override
		  		   public void onClick(DialogInterface dialog, int id) 
		  		   {
		  			   // Cancel only closes the dialog; no location is set and the list stays as
		  			   // it was.
		  			   dialog.cancel();
		  		   }
	    	   });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);

		Bundle extras = null;
		if (intent != null)  // if not pressed back
			extras = intent.getExtras();
		
		switch(requestCode)
		{
		case REQUEST_CODE_POSTALCODE:
			// On success the "Entry" extra becomes the zip code and the list is fetched at once.
			// On any other result the activity closes only when no location of either kind is
			// known, so cancelling a change keeps the current list.
			if (resultCode == RESULT_OK) 
			{
				wikiApplication.mZipCode = extras.getString("Entry");
				MakeHttpCall();
			} else if(wikiApplication.mLatLon == null && wikiApplication.mZipCode == null)
				finish();
			break;
		} // requestCode
	}	
	
	private void ChangeLocation() 
	{
		// No location providers and no postal codes -- user can't use this tab
		if(WikiLocation.mNoProvidersAvailable && !Country.canUsePostalCode())
		{
			Toast.makeText(this, R.string.feature_available_only_when_location_service_is_available, Toast.LENGTH_LONG).show();
			finish();
		}

		// Both location providers and postal codes are available, so let the user choose
		else if(!WikiLocation.mNoProvidersAvailable && Country.canUsePostalCode())
			AskChoiceZipOrGPS();
		
		// Otherwise use whichever of the two is available
		else if(WikiLocation.mNoProvidersAvailable)
			ShowZipCodeForm();
		else if(!Country.canUsePostalCode())
			WikiLocation.startCurrentLocationSeeker(this, WikiLocation.MODE_NEARME_ASKED_FOR_REFRESH, true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.nearme, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Handle item selection
		if(item.getItemId() == R.id.menu_refresh) {
			// Clearing the list makes the direct onResume call take its fetch-or-ask path instead
			// of redisplaying the cached list.
			mAdapter.mList.clear();
			onResume();
	    } else if(item.getItemId() == R.id.menu_change_location) {
	    	ChangeLocation();
	    } else wikiApplication.HandleGlobalMenuOptions(this, item);
		
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Matched in onActivityResult to pick up the postal code typed in wiki_SimpleTextEntry.
	 */
	private final static int REQUEST_CODE_POSTALCODE = 4;
	private void ShowZipCodeForm() 
	{
		Intent intent = new Intent(this, wiki_SimpleTextEntry.class);

		if(Country.isUSA())
			intent.putExtra("Instructions", getString(R.string.enter_zip_code));
		else
			intent.putExtra("Instructions", getString(R.string.enter_postal_code));
		
		// Uses a numeric keyboard unless the country's postal codes contain letters.
		if(Country.postalCodesContainLetters())
		     intent.putExtra("InputType", InputType.TYPE_CLASS_TEXT);
		else intent.putExtra("InputType", InputType.TYPE_CLASS_NUMBER);
		
		// Prefills the entry with the current code so the user can edit it rather than retype it.
		if(wikiApplication.mZipCode != null)
			intent.putExtra("Prefill", wikiApplication.mZipCode);
		
		startActivityForResult(intent, REQUEST_CODE_POSTALCODE);		
	}
}
