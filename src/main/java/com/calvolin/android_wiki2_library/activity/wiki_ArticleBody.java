/*
 * Shows one article in a WebView, building the request from the global query held by
 * wikiApplication and loading it only while the shared refresh flag is set. onCreate wires the
 * views and two WebView callbacks and raises the flag on a fresh start, and onResume then builds
 * and loads the URL. WikiWebViewClient keeps the global query in step with each page that starts
 * loading. When a page finishes, it reads result fields packed into the page title to update the
 * status bar, history, analytics and the share button. The hardCodedData extra pins a tab to a
 * fixed query and is carried through the saved state bundle.
 */
package com.calvolin.android_wiki2_library.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.db.History;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.local.Language;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also acts as click listener for the status bar button, which shares the current article.
 */
public class wiki_ArticleBody extends _wiki_BonfireActivity implements View.OnKeyListener, View.OnClickListener
{
	WebView mWebView; 
	RelativeLayout mStatusBar;
	TextView mStatusView;
	Button mStatusBarButton;  
	/**
	 * Fixed query supplied by the launching tab; when non-null, onResume makes it the global query
	 * before every load, so this tab always requests the same article.
	 */
	public String mHardCodedData = null;
	/**
	 * Thumbnail URL taken from the eighth title field of the last finished page; it is reset to
	 * empty on every finish, and onClick passes null instead when it is shorter than 6 characters.
	 */
	private String mCurrentArticleThumnbailURL = "";
	
	@Override public int getChanceOfShowingAd() { return Ads.mChanceOfShowingAd_ArticleBody; }
	@Override boolean callRefreshAdOnResume() { return false; }
	/**
	 * Fan builds show the app name; other builds show the current global query.
	 */
	@Override String getDefaultWindowTitle() { return wikiApplication.mFanApp ? this.getString(R.string.app_name) : wikiApplication.getGlobalQuery(); }
	@Override View[] getAllButtonsAndImageViews() { return new View[] { mStatusBarButton }; }
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.webview_only);
		mStatusBar = (RelativeLayout) findViewById(R.id.status_bar);
		mStatusView = (TextView) findViewById(R.id.status);
		mStatusBarButton =(Button)findViewById(R.id.status_bar_button);
		mWebView = (WebView)findViewById(R.id.webview); 
		this.mStatusBarButton.setOnClickListener(this);
		// Kept hidden until a page finishes as a real article, so the share button only appears
		// once a title and thumbnail have been read.
		this.mStatusBarButton.setVisibility(View.INVISIBLE);
        
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Built-in zoom controls are used only on SDK level 10 and below; onDestroy switches them
        // off again under the same test before destroying the WebView.
        if(wikiApplication.mSDKLevel<=10)
        	mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setWebViewClient(new WikiWebViewClient(this));
        mWebView.setWebChromeClient(new WikiWebChromeClient(this));    
        
        // Initial zoom follows screen size: both sides at most 480 gives 100, both at least 720
        // gives 180, and anything else, e.g. 480x800, gives 150.
        if(wikiApplication.mWidth<=480 && wikiApplication.mHeight<=480)
        	mWebView.setInitialScale(100);
        else if(wikiApplication.mWidth>=720 && wikiApplication.mHeight>=720)
        	mWebView.setInitialScale(180);
        else
            mWebView.setInitialScale(150);  
        
        // A fresh start forces the refresh flag on so onResume loads the article; on recreation
        // the WebView restores its own history and the fixed query comes back from the bundle.
        if (savedInstanceState == null) 
        {           
			final Bundle extras = getIntent().getExtras(); 
			wikiApplication.mArticleBodyNeedsToRefresh = true;
		
			if (extras != null) 
			{ 
				this.mHardCodedData = extras.getString("hardCodedData");
			}
        }
        else
        {
        	mWebView.restoreState(savedInstanceState);
			this.mHardCodedData = savedInstanceState.getString("hardCodedData");
        }
    }
    
    @Override
    protected void onSaveInstanceState (Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// Saving both the WebView state and the fixed query lets onCreate restore the page and
    	// keep the tab pinned to its query.
    	mWebView.saveState(outState);
    	outState.putString("hardCodedData", this.mHardCodedData);
    }  
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Loads only when the shared flag is set; onPageFinished clears it, so coming back to this
    	// tab does not reload the same article.
    	if(wikiApplication.mArticleBodyNeedsToRefresh)
    	{
    		String urlString = "Command=Wikimobile_GetArticle&ot=1&q=1";
    		
    		// Reapplied on every load because the global query is shared and another tab may have
    		// changed it since.
    		if (this.mHardCodedData != null)
				wikiApplication.setGlobalQueryInPrepartionForLoading(this, this.mHardCodedData);
	    		 
			// With no query there is nothing to request, so the event is logged and the activity
			// closes.
			if(wikiApplication.getGlobalQuery() == null)
	    	{
		    	wikiApplication.mGoogleAnalyticsTracker.trackEvent("Error", "wiki_ArticleBody.onResume - null wikiApplication.getGlobalQuery", //$NON-NLS-1$ //$NON-NLS-2$
	            		Integer.toString(wikiApplication.mSDKLevel), 0); 	
	    		this.finish();
	    		return;
	    	}			
				
			// The random-page string asks for a random article; any other query is sent
			// URL-encoded as ti, e.g. New York becomes ti=New+York.
			if(!wikiApplication.getGlobalQuery().equals(this.getString(R.string.wikipedia_random_page)))
			{  
                urlString+="&ti=" + URLEncoder.encode(wikiApplication.getGlobalQuery()); //$NON-NLS-1$
			}			
			else
			{
	            urlString+="&random=1"; //$NON-NLS-1$
	            // The current milliseconds modulo 10000 (0 to 9999) make successive random
	            // requests differ so a cached response is not reused.
	            urlString+="&cachebuster="+System.currentTimeMillis()%10000; //$NON-NLS-1$
			}
			
			urlString = Utilities.AddParameters(urlString);
			mWebView.loadUrl("http://wm2.articles.example/es/s/Ctrl?" + urlString); //$NON-NLS-1$
        }
    }
    
    @Override
	protected void onDestroy() 
    {
    	// Both clients refer back to this activity, so they are detached before the WebView is
    	// destroyed and the field is cleared.
    	mWebView.setWebViewClient(null);
    	mWebView.setWebChromeClient(null);
    	if(wikiApplication.mSDKLevel<=10)
    		mWebView.getSettings().setBuiltInZoomControls(false);
    	mWebView.destroy();
    	mWebView = null;
    	super.onDestroy();
    }
    
    //--------------------------------------------------------------------------
    // Handle the Back Key
    //--------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean handled = false;
   		// Back steps through the WebView's history first; only when none is left does the key go
   		// to the base class.
   		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) 
   		{
            mWebView.goBack();
            handled = true;
        }
        else
        {
        	handled = super.onKeyDown(keyCode, event);
        }
   		return handled;
   	}
	
	   //-------------------------------------------------------------------------- 
       // Key listener; lets every key event pass through unhandled
       //--------------------------------------------------------------------------	
	
	   @Override
	   public boolean onKey(View view, int keyCode, KeyEvent keyEvent) 
	   {
		   	  return false;
	   }
	
	//--------------------------------------------------------------------------
	// This updates the various "status" elements
	//--------------------------------------------------------------------------
	 private class WikiWebChromeClient extends WebChromeClient 
	 {
		 wiki_ArticleBody mActivity = null;
		 
		 public WikiWebChromeClient(wiki_ArticleBody activity)
		 {
			 this.mActivity = activity;
		 }
		 
		 @Override
		 public void onProgressChanged(WebView view, int progress)
		 {
			 view.getUrl();
			 
			 // Between 34 and 66 percent the status reads as fetching; outside that band it keeps
			 // whatever onPageStarted or onPageFinished set.
			 if(progress>33 && progress < 67)
			 	mActivity.mStatusView.setText(wikiApplication.mContext.getString(R.string.fetching) + "..."); //$NON-NLS-1$
			 
			 // WebView reports 0 to 100 while the window progress bar runs 0 to 10000, so e.g. 45
			 // becomes 4500.
			 mActivity.setProgress(progress * 100);
		 }
	 }
	 
	//--------------------------------------------------------------------------
	// WebViewClient
	//--------------------------------------------------------------------------
	private class WikiWebViewClient extends WebViewClient
	{
		 wiki_ArticleBody mActivity = null;
		 
		 public WikiWebViewClient(wiki_ArticleBody activity)
		 {
			 this.mActivity = activity;
		 }
		 
		 @Override
		 public boolean shouldOverrideUrlLoading(WebView view, String url) 
		 {
			 // Every branch returns true, so the WebView never follows a link by itself: index.php
			 // links are dropped, article and HTML links are reloaded in place, and anything else
			 // goes to another app through ACTION_VIEW.
			 if(url.contains("/w/index.php")) //$NON-NLS-1$
			 {
			 	//do nothing - ignore this action
			 }
			 else if(url.contains("Wikimobile_GetArticle") || url.contains("text/html")) //$NON-NLS-1$ //$NON-NLS-2$
			 {
				 view.loadUrl(url);
			 }
			 else
			 {
			 	// If no app can take the link, or anything else fails, the error is caught and
			 	// only a message is shown.
			 	try
			 	{
			 		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			 		mActivity.startActivity(i);
			 		wikiApplication.mGoogleAnalyticsTracker.trackEvent("WikiWebViewClient", "WikiWebViewClient - External Link", url, 0); //$NON-NLS-1$ //$NON-NLS-2$
			 		Toast.makeText(mActivity, "Launching browser", Toast.LENGTH_SHORT).show(); //$NON-NLS-1$
			 	}
			 	catch(Throwable ex)
			 	{
			 		wikiApplication.mGoogleAnalyticsTracker.trackEvent("WikiWebViewClient", "WikiWebViewClient - External Link Failed", url, 0); //$NON-NLS-1$ //$NON-NLS-2$
			 		Toast.makeText(mActivity, "Your device does not support " + url, Toast.LENGTH_LONG).show(); //$NON-NLS-1$
			 	}
			 	
			 }
			 return true;
		 }
		
		 @Override
	     public void onPageStarted(WebView view, String url, Bitmap favicon) 
		 {
	            super.onPageStarted(view, url, favicon);
				mActivity.setProgressBarIndeterminateVisibility(true);
				mActivity.mStatusView.setText(wikiApplication.mContext.getString(R.string.connecting) + "..."); //$NON-NLS-1$
				if(mActivity.mStatusBarButton!=null)
					wiki_ArticleBody.this.mStatusBarButton.setVisibility(View.INVISIBLE);	   
				 
				 //The query could have "Page" "Page (film)" "Page (band)"
				 //Therefore the select drop down case is of paramount importance
			 	Pattern p = Pattern.compile("\\&ti=(.+?)\\z"); //$NON-NLS-1$
			 	// Anchored at end of input, the lazy group takes everything from the first &ti= to
			 	// the end of the URL; a later parameter is cut off at the next '&' below. E.g.
			 	// ...&ti=Page+%28film%29&x=1 becomes Page (film) after decoding.
			 	Matcher m = p.matcher(url.trim());
			 	
			 	boolean found = m.find();
			 	
				if(found)
				{ 
					String ti = m.group(1);
					int amp = ti.indexOf('&');
					
					if(amp != -1)
						ti = ti.substring(0, amp);
					
					try
	    			{
	    				// If decoding fails, the raw encoded text is kept.
	    				ti = URLDecoder.decode(ti, "utf-8"); // need to get the real name ASAP //$NON-NLS-1$
	    			}
	    			catch(Exception ex)
	    			{
	    				//do nothing
	    			}
					
					// On the Chinese wiki, when the device prefers traditional script, the decoded
					// title is converted to traditional characters before it becomes the global
					// query.
					if(wikiApplication.mCurrentWikiLanguage == Language.LANGUAGE_ZH && Country.prefersTraditionalChinese())
					{
						ti = Language.convertFromSimplifiedToTraditional(ti);
					}				
					
					wikiApplication.setGlobalQueryInPrepartionForLoading(mActivity, ti);
					
				}
				else if(wikiApplication.getGlobalQuery()!=null && wikiApplication.getGlobalQuery().equals(mActivity.getString(R.string.wikipedia_random_page)))
				{
					//do nothing.  Random works already
				}
				else	//cover the case when a tab gets destroyed, and zombie is cached
				{
					// A URL with no ti that is not a random request falls back to the title
					// recorded by the last random article that finished.
					wikiApplication.setGlobalQueryInPrepartionForLoading(mActivity, wikiApplication.mLastRandomTitle);
				}
				
			 	wiki_ArticleBody.this.mAds.refreshAd(mActivity, null);
	    }
		 
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
			mActivity.setProgressBarIndeterminateVisibility(false);
			boolean gotCodedResults = false; 
			boolean filteredForVulgarity = false;
			// Cleared first so a page without coded fields keeps no thumbnail from the previous
			// article.
			wiki_ArticleBody.this.mCurrentArticleThumnbailURL = ""; //$NON-NLS-1$
			
			String htmlTitle = view.getTitle();
			
			if(htmlTitle != null)
			{
				// The page title carries fields separated by '|||', and \Q..\E makes the pipes
				// literal. Eight or more fields are read in order: title, a byte, a search-results
				// flag, size, source, a 1-means-filtered flag, a number that is only parsed, and
				// the thumbnail URL.
				String[] cool_coded_stuff = htmlTitle.split("\\Q|||\\E");  //$NON-NLS-1$ 
				
				// E.g. A|||0|||false|||12|||3|||0|||5|||url splits into 8 fields and is accepted;
				// a title with 7 fields or fewer leaves gotCodedResults false.
				if(cool_coded_stuff!=null && cool_coded_stuff.length > 7)
				{
					gotCodedResults = true;
					wikiApplication.mTitle = cool_coded_stuff[0];
					wikiApplication.mReal = Byte.parseByte(cool_coded_stuff[1]);
					wikiApplication.mIsSearchResults = Boolean.parseBoolean(cool_coded_stuff[2]);
					wikiApplication.mSize = Integer.parseInt(cool_coded_stuff[3]);
					wikiApplication.mSource = Integer.parseInt(cool_coded_stuff[4]);
					filteredForVulgarity = ((Integer.parseInt(cool_coded_stuff[5])==1) ? true : false);
					Integer.parseInt(cool_coded_stuff[6]);
					mCurrentArticleThumnbailURL = cool_coded_stuff[7];				
				}
			}
			
			String query = wikiApplication.getGlobalQuery();
			
			// A null query is reported in the log, a toast and analytics, and the refresh flag
			// stays set, so the next onResume loads again.
			if(query == null)
			{
				String msg = "WikiWebViewClient - onPageFinished - query was null. gotCodedResults=" +  gotCodedResults + ". wikiApplication.mTitle=" + wikiApplication.mTitle; //$NON-NLS-1$ //$NON-NLS-2$
				Log.e("android_wiki2_library", msg); //$NON-NLS-1$
				Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show(); 
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("WikiWebViewClient", "WikiWebViewClient - onPageFinished",  //$NON-NLS-1$ //$NON-NLS-2$
						"Query was null. wikiApplication.mTitle=" + wikiApplication.mTitle, 0); //$NON-NLS-1$
			}
			else
			{				
				if(gotCodedResults)
				{
					// A real article updates the status and shows the share button; search results
					// mean the query matched no single article.
					if(wikiApplication.mIsSearchResults == false)
					{
						String statsStr = wikiApplication.mReal + " " + wikiApplication.mIsSearchResults + " " + wikiApplication.mSize + " " + wikiApplication.mSource; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						
						if(wikiApplication.mDebugServerCache)
							Toast.makeText(mActivity, statsStr, Toast.LENGTH_SHORT).show();
		
						// For a random page the real title is known only now: underscores become
						// spaces (New_York becomes New York), it is stored in mQuery, and the
						// global query is then used for the window title, history and
						// mLastRandomTitle, which onPageStarted falls back to.
						boolean random = query == null || query.equals(mActivity.getString(R.string.wikipedia_random_page));
						if(random)
						{
							query = wikiApplication.mTitle.replace('_', ' ').trim();
							wikiApplication.mQuery = query;
							
							if(!wikiApplication.mFanApp) 
								mActivity.setTitle(wikiApplication.getGlobalQuery());
		
							History.MarkViewed(wikiApplication.getGlobalQuery());
		
							wikiApplication.mLastRandomTitle = wikiApplication.getGlobalQuery(); 
						} 
		
						if(mActivity.mStatusBarButton!=null)
							wiki_ArticleBody.this.mStatusBarButton.setVisibility(View.VISIBLE);	   
		
						mActivity.mStatusView.setText(R.string.article_fetched);
		
						wikiApplication.mGoogleAnalyticsTracker.trackEvent("WikiWebViewClient", "WikiWebViewClient - onPageFinished",  //$NON-NLS-1$ //$NON-NLS-2$
								random ? "RANDOM" : wikiApplication.mTitle, wikiApplication.mSize); //$NON-NLS-1$
					}
					else
					{
						mActivity.mStatusView.setText(R.string.no_article_found);
						
						wikiApplication.mGoogleAnalyticsTracker.trackEvent("WikiWebViewClient", "WikiWebViewClient - onPageFinished", "Search results", wikiApplication.mSize); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
				else
				{
					Log.e("android_wiki2_library","gotCodedResults was false for " + url); //$NON-NLS-1$ //$NON-NLS-2$
					wikiApplication.mGoogleAnalyticsTracker.trackEvent("WikiWebViewClient", "WikiWebViewClient - onPageFinished", "No coding results", 0); //$NON-NLS-1$ //$NON-NLS-2$ 
					wikiApplication.mGoogleAnalyticsTracker.trackEvent("WikiWebViewClient", "WikiWebViewClient - onPageFinished - no coding results - htmlTitle", htmlTitle == null ? "null" : htmlTitle, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					wikiApplication.mGoogleAnalyticsTracker.trackEvent("WikiWebViewClient", "WikiWebViewClient - onPageFinished - no coding results - url", url==null?"null":url, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
					mActivity.mStatusView.setText(R.string.error);
				}
	
				// Cleared after every outcome except a null query, so returning to this tab does
				// not reload.
				wikiApplication.mArticleBodyNeedsToRefresh = false;
	
				// A page flagged as filtered is left at once: back in the WebView history if
				// possible, otherwise the activity closes.
				if(filteredForVulgarity)
				{
					wikiApplication.mGoogleAnalyticsTracker.trackEvent("WikiWebViewClient", "WikiWebViewClient - onPageFinished - blocked for vulgarity", wikiApplication.mTitle, wikiApplication.mSize);  //$NON-NLS-1$//$NON-NLS-2$
					Toast.makeText(mActivity, R.string.page_blocked_for_adult_content, Toast.LENGTH_LONG).show();
	
					if(view.canGoBack())
						view.goBack();
					else
						mActivity.finish();
				}

				((wikiApplication)wiki_ArticleBody.this.getApplication()).IncrementNAV(mActivity);
				
				// Sends the analytics events queued during this page.
				wikiApplication.mGoogleAnalyticsTracker.dispatch();
			}
		}
			
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			Log.e("android_wiki2_library","onReceivedError() failingUrl=" + failingUrl); //$NON-NLS-1$ //$NON-NLS-2$
			mActivity.mStatusView.setText(R.string.error);
			// Replaces the failed page with a local message page.
			view.loadData(mActivity.getString(R.string.connection_failed_webview), "text/html", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	@Override
	public void onClick(View myView) 
	{
		if(myView == mStatusBarButton)
		{
			// Shares the stored query; a thumbnail URL shorter than 6 characters, such as the
			// empty default, is passed as null.
			wikiApplication.mFB_Main.ShareArticleInstantly(this, wikiApplication.mQuery, mCurrentArticleThumnbailURL.length()<6?null:mCurrentArticleThumnbailURL, true);
		}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) 
	{
		super.onActivityResult(requestCode, resultCode, i);
		if ( i != null ) 
		{
			i.getExtras();
		}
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
		if (item.getItemId() == R.id.menu_refresh)
		{
			// Refresh raises the shared flag and calls onResume directly so the request is rebuilt
			// and reloaded.
			wikiApplication.mArticleBodyNeedsToRefresh = true;
			this.onResume();
		}
		else
		{
			wikiApplication.HandleGlobalMenuOptions(this, item);
		}
		
        return super.onOptionsItemSelected(item);
    }
}
