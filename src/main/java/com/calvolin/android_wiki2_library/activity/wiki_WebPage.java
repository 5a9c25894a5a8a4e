/*
 * Displays one web page whose address arrives in the "hardCodedData" extra, optionally followed by
 * a " [SCALE:NNN]" tag that shrinks or enlarges the starting zoom. onCreate configures the
 * WebView, restores saved state and computes the initial scale, and onResume loads the address
 * whenever mNeedsRefresh is set. The flag starts true, is cleared by the WebViewClient once a page
 * finishes, and is set again when a market link is handed to another app, so the page reloads when
 * the user comes back. The client callbacks also drive the status text, the progress bar and the
 * ad refresh.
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
import com.calvolin.android_wiki2_library.wikiApplication;

public class wiki_WebPage extends _wiki_BonfireActivity implements View.OnKeyListener, View.OnClickListener
{
	public String mHardCodedData=null;

	WebView mWebView;
	RelativeLayout mStatusBar;
	TextView mStatusView;
	Button mStatusBarButton;

	/**
	 * Read by onResume to decide whether to load; cleared in onPageFinished and set by market
	 * links and the refresh menu item.
	 */
	public boolean mNeedsRefresh=true;

	@Override
	View[] getAllButtonsAndImageViews()
	{
		return new View[] { mStatusBarButton };
	}
	
	@Override
	boolean callRefreshAdOnResume()
	{
		// instead of calling refreshAd in onResume, this is done within the onPageStarted event of the WebView which successfully calls refreshAd
		return false;
	}

	@Override
	public int getChanceOfShowingAd() { return Ads.mChanceOfShowingAd_WebPage; }

	@Override
	String getDefaultWindowTitle()
	{
		// Fan apps show the app name; otherwise the current global query is the title.
		return wikiApplication.mFanApp ? getString(R.string.app_name) : wikiApplication.getGlobalQuery();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_only);
		mStatusBar=(RelativeLayout)findViewById(R.id.status_bar);
		mStatusView=(TextView)findViewById(R.id.status);
		mStatusBarButton=(Button)findViewById(R.id.status_bar_button);
		mWebView=(WebView)findViewById(R.id.webview);

		mStatusBarButton.setOnClickListener(this);
		mStatusBarButton.setVisibility(View.INVISIBLE);

		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		mWebView.getSettings().setPluginsEnabled(true);

		mWebView.getSettings().setSupportMultipleWindows(true);
		
		// Built-in zoom controls are enabled only on API level 10 and below, and onDestroy turns
		// them off again on the same levels.
		if(wikiApplication.mSDKLevel<=10)
			mWebView.getSettings().setBuiltInZoomControls(true);

		mWebView.setWebViewClient(new WikiWebViewClient(this));
		mWebView.setWebChromeClient(new WikiWebChromeClient(this));

		// A fresh start needs the "hardCodedData" extra, because everything below calls methods on
		// mHardCodedData.
		if(savedInstanceState==null)
			mHardCodedData=getIntent().getExtras().getString("hardCodedData");
		else
		{
			mWebView.restoreState(savedInstanceState);
			mHardCodedData=savedInstanceState.getString("hardCodedData");
		}

		// this allows embedded pages to temporarily scale UP or DOWN the size of the webpage to fit the embedded page
		float scale=1F;
		{
			if (mHardCodedData.contains("[SCALE:"))
			{
				int start=mHardCodedData.indexOf("[SCALE:");
				int end=mHardCodedData.indexOf("]",start);
				try
				{
					// The offset of 7 skips the "[SCALE:" prefix itself. For "A [SCALE:50]" this
					// yields "50", so scale becomes 0.5. A missing "]" makes end -1 and a
					// non-numeric value fails to parse; both are caught and leave scale at 1.
					String parsedScale=mHardCodedData.substring(start+7,end);
					Integer intval=Integer.valueOf(parsedScale);
					scale=(float)intval/100;
				}
				catch(Exception e)
				{
					Log.e("android_wiki2_library",e.toString());
				}
			}
		}

		// setInitialScale() is a percentage, so larger screens start further zoomed in
		if(wikiApplication.mWidth<=480 && wikiApplication.mHeight<=480)
			mWebView.setInitialScale((int)(100*scale)); // LOW
		else if(wikiApplication.mWidth>=720 && wikiApplication.mHeight>=720)
			mWebView.setInitialScale((int)(180*scale)); // HIGH
		else
			mWebView.setInitialScale((int)(150*scale)); // MEDIUM
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the back/forward history together with the address so the else branch of onCreate
		// can restore both; since mNeedsRefresh starts true in every new instance, onResume still
		// reloads the address afterwards.
		mWebView.saveState(outState);
		outState.putString("hardCodedData", mHardCodedData);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if(mNeedsRefresh==true)
		{
			String url=mHardCodedData;
			// Only the text before the first " [" is a URL, so "A [SCALE:50]" loads "A"; without a
			// tag the whole string is used.
			int i=mHardCodedData.indexOf(" [");
			if (i!=-1)
				url=mHardCodedData.substring(0,i);

			mWebView.loadUrl(url);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Both clients are inner classes that point back at this activity, so they are detached
		// before the WebView is destroyed.
		mWebView.setWebViewClient(null);
		mWebView.setWebChromeClient(null);
		if (wikiApplication.mSDKLevel<=10)
			mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.destroy();
		mWebView=null;

		super.onDestroy();
	}

	private class WikiWebViewClient extends WebViewClient
	{
		wiki_WebPage mActivity;

		public WikiWebViewClient(	wiki_WebPage activity)
		{
			mActivity=activity;
		}

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// this makes sure that market:// clicks open the Android Marketplace to view the App
			// while http:// and https:// URLs are loaded in this WebView
			if(url.contains("market://") && !url.contains("text/html"))
			{
				// Makes onResume reload this page when the user returns from the store app.
				mNeedsRefresh=true;
				
				try
				{
					Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					mActivity.startActivity(i);

					wikiApplication.mGoogleAnalyticsTracker.trackEvent("WikiWebViewClient", "WikiWebViewClient - External Link", url, 0);
				}
				catch(Throwable t)
				{
					wikiApplication.mGoogleAnalyticsTracker.trackEvent("WikiWebViewClient", "WikiWebViewClient - External Link Failed", url, 0);
					// Reached when no installed app accepts the intent, for example when
					// startActivity throws because nothing handles the market scheme.
					Toast.makeText(mActivity,"Your device does not support "+url,Toast.LENGTH_LONG).show();
				}
			}
			else if(isWebUrl(url))
			{
				view.loadUrl(url);
			}
			else
			{
				Log.e("android_wiki2_library","shouldOverrideUrlLoading() ignored url="+url);
			}

            // Returning true in every branch means the WebView never navigates by itself; web
            // links are loaded explicitly above and all other schemes are dropped.
            return true;
		}

		private boolean isWebUrl(String url)
		{
			// A string with no scheme returns null here and counts as not web; the comparison
			// ignores case, so "HTTPS" also passes.
			String scheme=Uri.parse(url).getScheme();
			return scheme!=null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
		}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
            super.onPageStarted(view, url, favicon);
            mActivity.setProgressBarIndeterminateVisibility(true);
            mActivity.mStatusView.setText(wikiApplication.mContext.getString(R.string.connecting)+"...");

            // Runs on every page start, including links followed inside the view, so each
            // navigation refreshes the ad.
            mAds.refreshAd(mActivity,null);
        }

        @Override
        public void onPageFinished(WebView view, String url)
		{
            super.onPageFinished(view, url);
            mActivity.setProgressBarIndeterminateVisibility(false);

            mActivity.mStatusView.setText(wikiApplication.mContext.getString(R.string.fetched));
            // With the flag cleared, returning from another activity keeps the current page
            // instead of reloading it.
            wiki_WebPage.this.mNeedsRefresh=false;

            wikiApplication.mGoogleAnalyticsTracker.dispatch();
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Log.e("android_wiki2_library","onReceivedError() failingUrl="+failingUrl);
			mActivity.mStatusView.setText(R.string.error);
			// Swaps the failed page for the connection-failed string, rendered as HTML.
			view.loadData(mActivity.getString(R.string.connection_failed_webview),"text/html","UTF-8");
		}
    }

	private class WikiWebChromeClient extends WebChromeClient
	{
		wiki_WebPage mActivity;

		public WikiWebChromeClient(	wiki_WebPage activity)
		{
			mActivity=activity;
		}

        @Override
        public void onProgressChanged( WebView view, int progress )
		{
            String url = view.getUrl();
            // Progress runs 0 to 100, so the "fetching" text is set only between 34 and 66;
            // multiplying by 100 maps it onto the window's 0 to 10000 progress range.
            if(progress>33 && progress<67)
            	mActivity.mStatusView.setText(wikiApplication.mContext.getString(R.string.fetching)+"...");
            mActivity.setProgress(progress*100);
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean toReturn=false;

		// Back steps through the WebView history first; only when there is none left does the key
		// fall through to the default handling.
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			if (mWebView.canGoBack())
			{
				mWebView.goBack();
				toReturn=true;
			}
		}

		if (toReturn==false)
			toReturn=super.onKeyDown(keyCode,event);

		return toReturn;
	}
	
    @Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	public void onClick(View view)
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode,resultCode,intent);

		if(intent!=null)
		{
			Bundle extras=intent.getExtras();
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
			// Setting the flag before calling onResume directly forces the current address to be
			// loaded again.
			mNeedsRefresh=true;
			onResume();
		}
		else
		{
			wikiApplication.HandleGlobalMenuOptions(wiki_WebPage.this,item);
		}
		
		return super.onOptionsItemSelected(item);
	}
}
