/*
 * Builds a tab host that shows an article alongside related content, with each tab hosting its own
 * activity. Standard builds always get five tabs in a fixed order (article, images, videos, news,
 * tweets), and all of them read the shared global query. Fan builds take their tabs from
 * wikiApplication.mFanAppTabs instead and close at once if that list is null. Each fan tab passes
 * its data as the hardCodedData extra, so it stays on a fixed query. The window title follows
 * whichever child activity changes its title.
 */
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
		// Window features must be requested before setContentView; they supply the progress
		// indicators that child activities such as wiki_ArticleBody drive through setProgress and
		// setProgressBarIndeterminateVisibility.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		
		if(savedInstanceState == null)
        {       
			this.getIntent().getExtras(); 
        } 
					
		// Tags run tab0, tab1, ... in the order tabs are added; the counter only advances when a
		// tab is added, so skipped tab types leave no gaps.
		int iTabIndex = 0;
		
		setContentView(R.layout.tabhost);
		mTabHost = getTabHost();		
		
		if (wikiApplication.mFanApp == false)
		{
			Intent intent;
	        
			intent = new Intent(this, wiki_ArticleBody.class);
			Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, //$NON-NLS-1$
					this.getString(R.string.article_body));
			
			intent = new Intent(this, wiki_GoogleImages.class);
			Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, //$NON-NLS-1$
					this.getString(R.string.google_images));
			
			intent = new Intent(this, wiki_YouTubeVideos.class);
			Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, //$NON-NLS-1$
					this.getString(R.string.youtube));
			
			intent = new Intent(this, wiki_News.class);
			Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, //$NON-NLS-1$
					this.getString(R.string.news));
			
			intent = new Intent(this, wiki_TwitterTweets.class);
			Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, //$NON-NLS-1$
					this.getString(R.string.twitter));
		}
		else
		{ 
			// With no tab list there is nothing to show, so the activity closes before any tab is
			// built.
			if(wikiApplication.mFanAppTabs == null)
			{
				this.finish();
				return;
			}

			// Tabs appear in list order; each type maps to one activity, gets mTabData as
			// hardCodedData, and uses mTabName as its label unless the name is empty, in which
			// case the type's default label is used.
			for(Wiki2AppTabs tab : wikiApplication.mFanAppTabs)
			{
				switch(tab.mTabType)
				{
					case Wiki2AppTabs.TAB_TYPE_WIKI: // article
					{
						Intent intent = new Intent(this, wiki_ArticleBody.class);
						intent.putExtra("hardCodedData", tab.mTabData); //$NON-NLS-1$
						Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, tab.mTabName.length() > 0 ? tab.mTabName : this.getString(R.string.article_body)); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
					case Wiki2AppTabs.TAB_TYPE_GOOGLE_IMAGES: // images
					{
						Intent intent = new Intent(this, wiki_GoogleImages.class);
						intent.putExtra("hardCodedData", tab.mTabData); //$NON-NLS-1$
						Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, tab.mTabName.length() > 0 ? tab.mTabName : this.getString(R.string.google_images)); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
					case Wiki2AppTabs.TAB_TYPE_YOUTUBE: // videos
					{
						Intent intent = new Intent(this, wiki_YouTubeVideos.class);
						intent.putExtra("hardCodedData", tab.mTabData); //$NON-NLS-1$
						Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, tab.mTabName.length() > 0 ? tab.mTabName : this.getString(R.string.youtube)); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
					case Wiki2AppTabs.TAB_TYPE_NEWS: // news feed
					{
						Intent intent = new Intent(this, wiki_News.class);
						intent.putExtra("hardCodedData", tab.mTabData); //$NON-NLS-1$
						Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, tab.mTabName.length() > 0 ? tab.mTabName : this.getString(R.string.news)); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
					case Wiki2AppTabs.TAB_TYPE_TWEETS: // twitter feed
					{
						Intent intent = new Intent(this, wiki_TwitterTweets.class);
						intent.putExtra("hardCodedData", tab.mTabData); //$NON-NLS-1$
						Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, tab.mTabName.length() > 0 ? tab.mTabName : this.getString(R.string.twitter)); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
					case Wiki2AppTabs.TAB_TYPE_CHAT: // chat
					{
						Intent intent = new Intent(this, wiki_Chat.class);
						intent.putExtra("hardCodedData", tab.mTabData); //$NON-NLS-1$
						Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, tab.mTabName.length() > 0 ? tab.mTabName : this.getString(R.string.chat)); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
					case Wiki2AppTabs.TAB_TYPE_WEB_PAGE: // web page
					{
						Intent intent = new Intent(this, wiki_WebPage.class);
						intent.putExtra("hardCodedData", tab.mTabData); //$NON-NLS-1$
						Utilities.addPlainTextTab(this, mTabHost, "tab" + iTabIndex++, intent, tab.mTabName.length() > 0 ? tab.mTabName : this.getString(R.string.web)); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
					// Unknown tab types are skipped without adding a tab.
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
		// Copies each child's new title onto this window, so the visible title follows the tab's
		// activity, e.g. a random article's real name once it has loaded.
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
