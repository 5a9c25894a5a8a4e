package com.calvolin.android_wiki2_library.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.data.Wiki2AppTabs;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

public class wiki_ArticleTabs extends TabActivity 
{
    TabHost mTabHost;
	    
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		
		if(savedInstanceState == null)
        {       
			this.getIntent().getExtras(); 
        } 
					
		int iTabIndex = 0;
		
		setContentView(R.layout.tabhost);
		mTabHost = getTabHost();		
		
		if (wikiApplication.mFanApp == false)
		{
			Intent intent1;
	        
			intent1 = new Intent(this, wiki_ArticleBody.class);
			Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent1, //$NON-NLS-1$
					this.getString(R.string.article_body));
			
			intent1 = new Intent(this, wiki_GoogleImages.class);
			Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent1, //$NON-NLS-1$
					this.getString(R.string.google_images));
			
			intent1 = new Intent(this, wiki_YouTubeVideos.class);
			Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent1, //$NON-NLS-1$
					this.getString(R.string.youtube));
			
			intent1 = new Intent(this, wiki_News.class);
			Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent1, //$NON-NLS-1$
					this.getString(R.string.news));
			
			intent1 = new Intent(this, wiki_TwitterTweets.class);
			Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent1, //$NON-NLS-1$
					this.getString(R.string.twitter));
		}
		else
		{ 
			if(wikiApplication.mFanAppTabs == null)
			{
				this.finish();
				return;
			}

			for(Wiki2AppTabs t : wikiApplication.mFanAppTabs)
			{
				switch(t.mTabType)
				{
					case 0: // article
					{
						Intent intent = new Intent(this, wiki_ArticleBody.class);
						intent.putExtra("hardCodedData", t.mTabData); //$NON-NLS-1$
						Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, t.mTabName.length() > 0 ? t.mTabName : this.getString(R.string.article_body)); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
					case 2: // images
					{
						Intent intent = new Intent(this, wiki_GoogleImages.class);
						intent.putExtra("hardCodedData", t.mTabData); //$NON-NLS-1$
						Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, t.mTabName.length() > 0 ? t.mTabName : this.getString(R.string.google_images)); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
					case 1: // videos
					{
						Intent intent = new Intent(this, wiki_YouTubeVideos.class);
						intent.putExtra("hardCodedData", t.mTabData); //$NON-NLS-1$
						Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, t.mTabName.length() > 0 ? t.mTabName : this.getString(R.string.youtube)); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
					case 3: // news feed
					{
						Intent intent = new Intent(this, wiki_News.class);
						intent.putExtra("hardCodedData", t.mTabData); //$NON-NLS-1$
						Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, t.mTabName.length() > 0 ? t.mTabName : this.getString(R.string.news)); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
					case 4: // twitter feed
					{
						Intent intent = new Intent(this, wiki_TwitterTweets.class);
						intent.putExtra("hardCodedData", t.mTabData); //$NON-NLS-1$
						Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, t.mTabName.length() > 0 ? t.mTabName : this.getString(R.string.twitter)); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
					case 6: // chat
					{
						Intent intent = new Intent(this, wiki_Chat.class);
						intent.putExtra("hardCodedData", t.mTabData); //$NON-NLS-1$
						Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, t.mTabName.length() > 0 ? t.mTabName : this.getString(R.string.chat)); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
					case 7: // web page
					{
						Intent intent = new Intent(this, wiki_WebPage.class);
						intent.putExtra("hardCodedData", t.mTabData); //$NON-NLS-1$
						Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, t.mTabName.length() > 0 ? t.mTabName : this.getString(R.string.web)); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}

        wikiApplication.mGoogleAnalyticsTracker.trackPageView("/wiki_ArticleTabs"); //$NON-NLS-1$
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();	
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) 
	{
        super.onWindowFocusChanged(hasFocus);
    }
	
	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title)
	{
		super.onChildTitleChanged(childActivity, title);
		setTitle(title);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
