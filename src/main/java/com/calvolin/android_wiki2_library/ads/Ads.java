/*
 * Places banner ads and full-screen interstitials into an activity's layout, picking a network by
 * chance each time and holding that network's view objects between calls. The constructor builds
 * the interstitial objects once startup settings are read and picks a random age and gender from
 * manifest demographics. refreshAd must run first: it finds the top-level LinearLayout that the
 * other display methods rely on, then shows a Tapjoy, Flurry, in-house "Bonfire" or regular-mode
 * banner. A Bonfire banner is filled in later by onHTTPRequestDone, which may start a second
 * request whose icon reaches readIcon. Static fields keep Tapjoy results, Bonfire ad text and
 * targeting values across instances, so a later activity's Ads object can reuse them.
 */
package com.calvolin.android_wiki2_library.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.adwhirl.adapters.AdWhirlAdapter;
import com.flurry.android.AppCircle;
import com.flurry.android.FlurryAgent;
import com.inmobi.androidsdk.IMAdInterstitial;
import com.inmobi.androidsdk.IMAdInterstitialListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inneractive.api.ads.InneractiveAdComponent;
import com.inneractive.api.ads.InneractiveAdView;
import com.millennialmedia.android.MMAdView;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;
import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.activity._wiki_BonfireActivity;
import com.calvolin.android_wiki2_library.activity._wiki_BonfireListActivity;
import com.calvolin.android_wiki2_library.db.History;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance serves one activity and is itself the callback for Tapjoy, InMobi, HTTP results and
 * clicks on the Bonfire banner, so every callback first checks that the activity still exists.
 */
public class Ads implements TapjoyDisplayAdNotifier,TapjoyFeaturedAppNotifier,HTTPResultListener,View.OnClickListener, IMAdInterstitialListener {

	/**
	 * Weak so this object does not keep a finished activity alive; each method returns early once
	 * get() yields null.
	 */
	private WeakReference<Activity> mActivity;
	/**
	 * Banner height in physical pixels, set once in the constructor from AD_HEIGHT_BANNER and the
	 * screen density, and used for every banner's layout params.
	 */
	private int mAdHeight;
	
	public static final int MODE_ADWHIRL = 0;
	public static final int MODE_MOPUB = 1;
	public static final int MODE_MILLENNIAL = 2;
	public static final int MODE_INNERACTIVE = 3;
	
	private static final int AD_STARTING_FREQUENCY = 0;
	private static final int AD_HEIGHT_BANNER = 50;
	
	// browse -------------------------------------------------------
	public static int mChanceOfShowingAd_MainMenu = 0;
	/**
	 * Per-screen chances of showing a banner, compared against a value from 0 to 99; at 0 no
	 * banner is shown.
	 */
	public static int mChanceOfShowingAd_ArticleBody = 0;
	
	// images -------------------------------------------------------
	public static int mChanceOfShowingAd_GoogleImages = 0;

	// videos -------------------------------------------------------
	public static int mChanceOfShowingAd_YouTubeVideos = 0;

	// news -------------------------------------------------------
	public static int mChanceOfShowingAd_News = 0;

	// twitter -------------------------------------------------------
	public static int mChanceOfShowingAd_TwitterTweets = 0;

	// popular -------------------------------------------------------
	public static int mChanceOfShowingAd_Popular = 0;

	// trending -------------------------------------------------------
	public static int mChanceOfShowingAd_Trending = 0;

	// livefeed -------------------------------------------------------
	public static int mChanceOfShowingAd_LiveFeed = 0;
	
	// near me -------------------------------------------------------
	public static int mChanceOfShowingAd_NearMe = 0;
	
	// history -------------------------------------------------------
	public static int mChanceOfShowingAd_History = 0;
	
	// about -------------------------------------------------------
	public static int mChanceOfShowingAd_About = 0;
	
	// webpage -------------------------------------------------------
	public static int mChanceOfShowingAd_WebPage = 0;
	
	// chat -------------------------------------------------------
	public static int mChanceOfShowingAd_Chat = 0;
	
	/**
	 * Result of the most recent refreshAd decision, reset to false at the start of each refresh.
	 */
	public boolean mShowAd;
	/**
	 * Percent chances, checked in refreshAd, that a Tapjoy or Flurry banner replaces the normal
	 * banner; Tapjoy is tried before Flurry.
	 */
	public static int mPercentageForTapjoyAds = 0;
	public static int mPercentageForFlurryAds = 0;
    /**
     * True between a Tapjoy request and its callback, so refreshAd and showTJFeaturedApp skip
     * sending a duplicate request.
     */
    private boolean mTapjoyConnectionInProgress;
    /**
     * Static, so a Tapjoy banner fetched for one activity can be shown by the Ads object of
     * another.
     */
    private static View mTapjoyView;
    private static TapjoyFeaturedAppObject mTapjoyFeaturedAppObject;
    private boolean mTapjoyConnectionForFeaturedInProgress;

	private AdWhirlLayout mAdWhirlLayout = null;
	private MoPubView mMoPubView = null;
	private MoPubInterstitial mMoPubInterstitial = null;
	private MMAdView mMillennialBanner = null;
	private InneractiveAdView mInneractiveBanner = null;
	
	/**
	 * Read from the manifest meta-data in the constructor and used only to pick mAge and
	 * mGenderMale.
	 */
	private int mDemographicsMaxAge;
	private int mDemographicsMinAge;
	private int mDemographicsPercentMale;
	
	/**
	 * Shared by every instance; the last constructor to run decides the age and gender sent to all
	 * ad networks.
	 */
	private static int mAge = 33;
	private static int mIncome = 0;
	private static boolean mGenderMale = false;
	
	public static int mChanceOfShowingInterstitial_Startup = 0;
	public static int mChanceOfShowingInterstitial_PlayVideo = 0;
	public static int mChanceOfShowingInterstitial_ClickNews = 0;
	public static int mChanceOfShowingInterstitial_ClickTweet = 0;
	
	/**
	 * Relative weights, not strict percentages: showInterstitial drops the networks it cannot use
	 * and scales the remaining weights to 100.
	 */
	public static int mInterstitialShareForMoPub = 15;
	public static int mInterstitialShareForMillennial = 70;
	public static int mInterstitialShareForTJFeaturedApp = 0;
	public static int mInterstitialShareForInMobi = 15;

	private View mFlurryAppCircleView = null;
	private MMAdView mMillennialInterstitial = null;
	HTTPRequestThread mHTTPRequestThread;
	
	private IMAdInterstitial mInMobiInterstitial = null;

    /**
     * Request ids passed to HTTPRequestThread, which onHTTPRequestDone uses to tell the banner
     * text reply from the icon image reply.
     */
    private static final long HTTP_RESPONSE_BONFIRE_BANNER = 1;
    private static final long HTTP_RESPONSE_BONFIRE_ICON_IMAGE = 2;
	public static int mChanceOfShowingBonfireGeneratedAd = 0;
	private View mBonfireAdView;
	/**
	 * Filled from the last successful Bonfire server reply and kept in static fields, so a failed
	 * later reply still shows the earlier ad.
	 */
	private static String mBonfireAd_TitleText;
	private static String mBonfireAd_CallToActionText;
	private static String mBonfireAd_IconURL;
	private static String mBonfireAd_ActionURL;
	private static Bitmap mBonfireAd_Icon;
 	
	/**
	 * Chooses which network refreshAd uses when neither Tapjoy, Flurry nor a Bonfire ad is picked.
	 */
	public static int mRegularAdMode = MODE_MOPUB; // the default mode
	
	private AppCircle mAppCircle;
	/**
	 * The activity's top-level layout, found again on each refreshAd; the last child of this
	 * layout is taken to be the current ad.
	 */
	private LinearLayout mCurrentLayoutForAdsToAddTo;
	
	public Ads(Activity activity) {
		
		mMillennialInterstitial = null;
        mInMobiInterstitial = null;
	    
	    mActivity = new WeakReference<Activity>(activity);
		final float scale = activity.getResources().getDisplayMetrics().density;
	    // For example, at a density of 2.0 the 50 dp banner becomes 100 pixels tall.
	    mAdHeight = (int)(AD_HEIGHT_BANNER * scale);

	    // Interstitials need keys read at startup, so none are created before that;
	    // showInterstitial then treats the null objects as having no share.
	    if(	!wikiApplication.mNeedToReadStartupSettings ) {
	    	
	    	if(mMoPubInterstitial == null) {
	    		mMoPubInterstitial = new MoPubInterstitial(activity, wikiApplication.mMoPubKey_Interstitial);
	    	}
	    	
	    	if( mMillennialInterstitial == null ) {
	    		Hashtable<String, String> metadata = new Hashtable<String, String>();
	    		mMillennialInterstitial = new MMAdView(activity, wikiApplication.mMillennialKey, "MMFullScreenAdTransition", true, metadata);
	    		mMillennialInterstitial.setId(0); 
	    	}

            if( mInMobiInterstitial == null && wikiApplication.mInMobiKey != null ) {
                mInMobiInterstitial = new IMAdInterstitial( activity, wikiApplication.mInMobiKey );
                mInMobiInterstitial.setImAdInterstitialListener(this);
            }
	    	
	    }
	    
  		// Bundle.getInt returns 0 for a missing key, so missing meta-data gives an age of 0 and no
  		// male share; only a missing package falls back to 21–55 and 50 percent.
  		try {
  			ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA );
			Bundle bundle = ai.metaData;

  			mDemographicsMaxAge = bundle.getInt("demographics_max_age");
  			mDemographicsMinAge = bundle.getInt("demographics_min_age");
  			mDemographicsPercentMale = bundle.getInt("demographics_percent_male");
		} catch (PackageManager.NameNotFoundException e) {
			mDemographicsMaxAge = 55;
			mDemographicsMinAge = 21;
			mDemographicsPercentMale = 50;
		}

  		// Pick a pseudo-random age and gender within the configured demographics
  		mAge = mDemographicsMinAge + (int)(System.currentTimeMillis() % (mDemographicsMaxAge-mDemographicsMinAge+1));
  		// With the defaults, the line above adds millis % 35 to 21, giving an age from 21 to 55,
  		// and here male is chosen when millis % 100 is below 50, about half the time.
  		mGenderMale = ((int)(System.currentTimeMillis()%100)) < mDemographicsPercentMale ? true : false;

	}

	// No ads for debug builds, pro or upgraded users, or before the startup settings are read.
	public static boolean shouldSeeAds() {
		boolean rc = false;

		if(		wikiApplication.mNeedToReadStartupSettings 	||
				wikiApplication.mRunningUsingDebugKey 		|| 
				wikiApplication.mProSKU 					|| 
				wikiApplication.mUpgraded 					|| 
				wikiApplication.mUpgradedViaATT ) {
			
			rc = false; // Never see ads
		}
		else {
			rc = true;
		}
		
		return rc;
	}
	
	/**
	 * Tapjoy returns the banner asynchronously; it is only stored here and is shown on a later
	 * refreshAd that picks Tapjoy.
	 */
	@Override
	public void getDisplayAdResponse(View theView) {
		mTapjoyConnectionInProgress = false;
		
		Activity activity = mActivity.get();
		if(	activity == null ) {
			return;  
		} ;
		
		if( activity != null ) {
			// The tag must contain "Banner" so currentAdShowingInLayout treats this view as an ad,
			// and "Tapjoy" so refreshAd can recognise it.
			Ads.mTapjoyView = theView;
			mTapjoyView.setTag("BannerTapjoy");
		}
	}

	@Override
	public void getDisplayAdResponseFailed(String error) {
		mTapjoyConnectionInProgress = false;
		
		Activity activity = mActivity.get();
		if(	activity == null ) {
			return;  
		} 

		if(activity != null ) {
			Log.w("android_wiki2_library", ("TapjoyDisplayAdNotifier().getDisplayAdResponseFailed: " + error + " - " + activity.getLocalClassName()));
		}
	}
	
	/**
	 * Stored for showTJFeaturedApp, which only opens the full-screen ad when this object has a
	 * full-screen URL.
	 */
	@Override
	public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject) {
		mTapjoyConnectionForFeaturedInProgress = false;
		
		Activity activity = mActivity.get();
		if(	activity == null ) {
			return;  
		} 
		if( activity != null) {
			Ads.mTapjoyFeaturedAppObject = featuredAppObject;
		}

	}

	@Override
	public void getFeaturedAppResponseFailed(String error) {
		mTapjoyConnectionForFeaturedInProgress = false;

		Activity activity = mActivity.get();
		if(	activity == null ) {
			return;  
		} 

		if( activity != null ) {
			Log.w("android_wiki2_library",("TapjoyDisplayAdNotifier().getFeaturedAppResponseFailed: " + error + " - " + activity.getLocalClassName()));
		}
	}

	
	/**
	 * Swaps whatever ad is the last child of the layout for the stored Tapjoy view; needs
	 * refreshAd to have set mCurrentLayoutForAdsToAddTo first.
	 */
	public void showTapjoyAd() {
		Activity activity = mActivity.get();
		if(	activity == null ) {
			return;  
		} 

		if( activity != null ) {

			if( mTapjoyView == null ) {
				Log.e("android_wiki2_library",("showTapjoyAd() -- mTapjoyView was null - " + activity.getLocalClassName()));
			}
			else {
				View oldView = currentAdShowingInLayout();
				if( oldView != null ) {
					mCurrentLayoutForAdsToAddTo.removeView(oldView);					
				}
				// The static view may still be attached to another activity's layout, and Android
				// refuses to add a view that already has a parent, so it is detached first.
				LinearLayout oldParent = (LinearLayout)mTapjoyView.getParent();
				if( oldParent != null ) {
					oldParent.removeView(mTapjoyView);
				}
			    mTapjoyView.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, mAdHeight));
				mCurrentLayoutForAdsToAddTo.addView(mTapjoyView);
				mCurrentLayoutForAdsToAddTo.requestLayout();
			}
		}

	}

	/**
	 * Replaces the current ad with a new Flurry AppCircle hook view; mAppCircle is set in
	 * refreshAd only when the Flurry percentage is above zero.
	 */
	public void showFlurryAppCircleAd() {
		Activity activity = mActivity.get();
		if(	activity == null ) {
			return;  
		} 

		if( activity != null ) {
			View oldView = currentAdShowingInLayout();
			if( oldView != null ) {
				mCurrentLayoutForAdsToAddTo.removeView(oldView);
			}
			// The view is created fresh on each call and tagged so later refreshes recognise it as
			// a Flurry banner.
			mFlurryAppCircleView = mAppCircle.getHook(activity, "genericWiki2Banner", 1);
			mFlurryAppCircleView.setTag("BannerFlurryAppCircle");

			mFlurryAppCircleView.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, mAdHeight));
			mCurrentLayoutForAdsToAddTo.addView(mFlurryAppCircleView);
			mCurrentLayoutForAdsToAddTo.requestLayout();
		}
		
	}
	
	
	/**
	 * Static setup for AdWhirl targeting; it reads mAge and mGenderMale, which hold their initial
	 * values until an Ads constructor has run.
	 */
	public static void setInitialAdWhirlProperties() {
		
		// 1000 * 60 * 5 = 300000 milliseconds.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5L); //Set 5 minute configuration-refresh timeout
		AdWhirlTargeting.setAge(mAge);
		AdWhirlTargeting.setGender(mGenderMale ? AdWhirlTargeting.Gender.MALE : AdWhirlTargeting.Gender.FEMALE);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlAdapter.setGoogleAdSenseCompanyName("Example Media");
		AdWhirlAdapter.setGoogleAdSenseAppName("WikiMobile");
		AdWhirlAdapter.setGoogleAdSenseChannel("YOUR_ADSENSE_CHANNEL");
		
	}

	/**
	 * Picks one past query from history to target ads, falling back to fixed terms when history is
	 * empty or null.
	 */
	public static String generateQueryFromHistory()
	{
		Vector<String> v = History.GetAllHistory();

		String query = "internet, wikipedia";
		if( v!= null && v.size() > 0 )
		{
			// The clock works as a cheap random number: with 4 history entries and a time ending
			// in ...13, 13 % 4 picks entry 1.
			int index = (int)(System.currentTimeMillis() % v.size());
			query = v.get(index);
		}
		
		return query;
	}	
	
	/**
	 * Joins every history entry with commas, so entries "a" and "b" give "a,b"; an empty or null
	 * history leaves an empty string unless the fan app topic is set.
	 */
	public static String generateKeywords() {
		String keys = "";

		Vector<String> v = History.GetAllHistory();
		if( v != null ) {
			boolean first = true;
			for(String s:v){
				if(!first) {
					keys += ",";
				}
				keys += s;
				first = false;
			}
		}
		
		// Fall back to the fan app's topic when there is no history
		if( keys.length() == 0 && wikiApplication.mFanApp_TopicName != null && wikiApplication.mFanApp_TopicName.length() > 0)
		{
			keys = wikiApplication.mFanApp_TopicName;
		}
		
		return keys;
	}
	
	/**
	 * Chooses one interstitial network by weighted chance and shows or requests its ad; Millennial
	 * is only eligible when the caller allows video.
	 */
	public void showInterstitial(boolean canShowVideo ) {
		Activity activity = mActivity.get();
		if(	activity == null || shouldSeeAds() == false ) {
			return;  
		} 

		// Figure out percentage / range
		int mopub = (mMoPubInterstitial != null ? mInterstitialShareForMoPub : 0);
		// A network whose object was never created, or Millennial when video is not allowed, gets
		// a weight of 0 and cannot be drawn.
		int millennial = (canShowVideo && (mMillennialInterstitial != null) ? mInterstitialShareForMillennial : 0);
		int tjfeatured = mInterstitialShareForTJFeaturedApp;		
		int inmobi = (mInMobiInterstitial != null ? mInterstitialShareForInMobi : 0);
		int total = mopub + millennial + tjfeatured + inmobi;
		if( total == 0) {
			return; // Disabled
		}
		// Scales the weights to percentages; e.g. MoPub 15, Millennial 0, Tapjoy 0, InMobi 15
		// total 30 and become 50 and 50. Integer division can lose points: 10, 10, 10 become 33
		// each, so a draw of 99 falls to the InMobi branch.
		if( total != 100) {
			mopub = (mopub * 100) / total;
			millennial = (millennial * 100 ) / total;
			tjfeatured = (tjfeatured * 100 / total);
			inmobi = (inmobi * 100) / total;
		}
		
		// A number from 0 to 99 compared against cumulative ranges: 0 to mopub-1 is MoPub, the
		// next millennial values are Millennial, then Tapjoy, and the rest is InMobi.
		long dice = System.currentTimeMillis() % 100;
		
		if( dice < mopub ) {
			mMoPubInterstitial.showAd();
		}
		else {
			if( dice < (mopub + millennial) ) {
				mMillennialInterstitial.callForAd();
			}
			else {
				if( dice < (mopub + millennial + tjfeatured) ) {
					showTJFeaturedApp();
				}
                else if( mInMobiInterstitial != null ) {
                    // InMobi loads asynchronously; the ad is shown only when onAdRequestLoaded
                    // reports it ready.
                    IMAdRequest adRequest = new IMAdRequest();
                    adRequest.setTestMode(false);
                    adRequest.setAge(mAge);
                    adRequest.setGender(mGenderMale ? IMAdRequest.GenderType.MALE : IMAdRequest.GenderType.FEMALE);
                    mInMobiInterstitial.loadNewAd(adRequest);
                }

			}
		}
		
	}

	@Override
	public void onAdRequestFailed(IMAdInterstitial adInterstitial,
			com.inmobi.androidsdk.IMAdRequest.ErrorCode errorCode) {

		Activity activity = mActivity.get();
		if(	activity == null ) {
			return;  
		}

	}

	/**
	 * Shows the loaded InMobi interstitial as soon as it arrives, but only when its state is
	 * READY.
	 */
	@Override
	public void onAdRequestLoaded(IMAdInterstitial adInterstitial) {
		Activity activity = mActivity.get();
		if(	activity == null ) {
			return;
		}
		if( IMAdInterstitial.State.READY.equals(mInMobiInterstitial.getState()) ) {
			mInMobiInterstitial.show(); // Show the ad
		}

	}

	@Override
	public void onDismissAdScreen(IMAdInterstitial adInterstitial) {
		Activity activity = mActivity.get();
		if(	activity == null ) {
			return;
		}
	}

	@Override
	public void onShowAdScreen(IMAdInterstitial adInterstitial) {
		Activity activity = mActivity.get();
		if(	activity == null ) {
			return;
		}
	}
	
	/**
	 * Opens a Tapjoy full-screen ad if one was already fetched, then asks for the next one so a
	 * later call has a fresh ad.
	 */
	public void showTJFeaturedApp() {
		
		Activity activity = mActivity.get();
		if(	activity == null ) {
			return;  
		} 

		if( activity != null ) {
			
			if(	wikiApplication.mTJConnectInstance != null ) {
			
				if( Ads.mTapjoyFeaturedAppObject != null && mTapjoyFeaturedAppObject.fullScreenAdURL != null ) {
					wikiApplication.mTJConnectInstance.showFeaturedAppFullScreenAd();
				}			
				// The reply arrives in getFeaturedAppResponse or getFeaturedAppResponseFailed,
				// both of which clear the flag.
				if( mTapjoyConnectionForFeaturedInProgress == false ) {
					TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(this);
					mTapjoyConnectionForFeaturedInProgress = true;
				}
			}
		}

	}

	/**
	 * Decides whether this screen shows a banner and which one, then adds, reuses or removes the
	 * ad view at the end of the top-level layout. At least one of the two activity arguments must
	 * be non-null; the first is used when both are given.
	 */
	public void refreshAd(	_wiki_BonfireActivity bonfireActivity,
							_wiki_BonfireListActivity bonfireListActivity) {
		Activity activity = mActivity.get();
		if(	activity == null ) {
			return;  
		} 
		
		mShowAd = false;
					
		mCurrentLayoutForAdsToAddTo = 
				(LinearLayout)activity.findViewById(R.id.top_level_linear_layout);
			
		if( mCurrentLayoutForAdsToAddTo == null) {
			Log.w("android_wiki2_library",(activity.getLocalClassName() + ": mCurrentLayoutForAdsToAddTo==null"));
		} else {
			// The per-screen chance comes from whichever activity was passed, as a percent from 0
			// to 100.
			int freq = 0;
			if( bonfireActivity == null ) {
				freq = bonfireListActivity.getChanceOfShowingAd();
			} else {
				freq = bonfireActivity.getChanceOfShowingAd();
			}
			int orientation = activity.getResources().getConfiguration().orientation;
			// A chance of 30 shows a banner when millis % 100 is 0 to 29; landscape or an SDK
			// level below Cupcake never shows one.
			mShowAd = 	wikiApplication.mSDKLevel >= Build.VERSION_CODES.CUPCAKE 	&&
						orientation == Configuration.ORIENTATION_PORTRAIT 	&&
						System.currentTimeMillis() % 100 < freq;
			
			// The tag flags below tell which network's view is already in place, so it can be
			// reused instead of rebuilt.
			View adView = currentAdShowingInLayout();
			boolean mopub_already_showing = adView != null && ((String)adView.getTag()).contains("MoPub");
			boolean adwhirl_already_showing = adView != null && adView != null && ((String)adView.getTag()).contains("AdWhirl");
			boolean millennial_already_showing = adView != null && ((String)adView.getTag()).contains("Millennial");
			boolean inneractive_already_showing = adView != null && ((String)adView.getTag()).contains("Inneractive");
			boolean tapjoy_already_showing = adView != null && ((String)adView.getTag()).contains("Tapjoy");
			boolean flurry_already_showing = adView != null && ((String)adView.getTag()).contains("Flurry");
			boolean bonfire_ad_already_showing = adView != null && ((String)adView.getTag()).contains("Bonfire");

			// Cancel all that if the user should not see ads
			if( shouldSeeAds() == false ) {
				// Runs after the chance check, so pro, upgraded or debug users lose any banner
				// that is still showing.
				mShowAd = false;
			}
			
			if( mShowAd == false ) {
				if(	adView != null ) {
					mCurrentLayoutForAdsToAddTo.removeView(adView);
				}
			}
			else
			{
				
				// AppCircle is only needed when Flurry banners can be chosen, and
				// showFlurryAppCircleAd uses it.
				if( mPercentageForFlurryAds > 0 ) {
					mAppCircle = FlurryAgent.getAppCircle();
				}
				
				// Both draws compare the same clock value mod 100 against their own percentage.
				boolean luckyTapjoy = (System.currentTimeMillis() % 100) < mPercentageForTapjoyAds;
				boolean luckyFlurry = (System.currentTimeMillis() % 100) < mPercentageForFlurryAds;
				
				// Together with the Cupcake minimum above, Tapjoy and Flurry banners only appear
				// above that SDK level, and only when the device can open market links.
				if( wikiApplication.mSDKLevel <= Build.VERSION_CODES.CUPCAKE ) {
					luckyFlurry = false;
					luckyTapjoy = false;
				}
				if( wikiApplication.mCanHandleMarketIntent == false ) {
					luckyFlurry = false;					
					luckyTapjoy = false;					
				}
				if(	wikiApplication.mTJConnectInstance == null ) {
					luckyTapjoy = false;						
				}
				else {
					// For the banner ad
					if( (mTapjoyView == null || mTapjoyConnectionInProgress == false) && mPercentageForTapjoyAds > 0 ) {
						// Asks for the banner that a later refresh can show; the reply comes back
						// through getDisplayAdResponse.
						TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(this);	
						mTapjoyConnectionInProgress = true;
					}
					// For the full-page ad
					if( (mTapjoyFeaturedAppObject == null || mTapjoyConnectionForFeaturedInProgress == false) &&  mInterstitialShareForTJFeaturedApp > 0 ) {
						TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(this);
						mTapjoyConnectionForFeaturedInProgress = true;
					}
				}

				// A Tapjoy draw with no fetched view yet falls through to Flurry or the regular
				// networks.
				boolean doTapjoy = (luckyTapjoy && mTapjoyView != null);
				
				if( doTapjoy ) {
					
					showTapjoyAd();
					wikiApplication.mGoogleAnalyticsTracker.trackEvent("Ads", "Show TapJoy Ad", Country.mCountryCode, wikiApplication.mSDKLevel);

				} else if (luckyFlurry ) {
					
					showFlurryAppCircleAd();
					wikiApplication.mGoogleAnalyticsTracker.trackEvent("Ads", "Show Flurry AppCircle Ad", Country.mCountryCode, wikiApplication.mSDKLevel);	
					
				}
				else {
				
					// A Tapjoy or Flurry banner left from an earlier refresh is removed before
					// another network's banner is added.
					if( tapjoy_already_showing ) {
						mCurrentLayoutForAdsToAddTo.removeView(adView);
					}
					if( flurry_already_showing ) {
						mCurrentLayoutForAdsToAddTo.removeView(adView);
					}
					
					// We use this to cycle between ourselves and everyone else
					boolean bonfire_ad = (System.currentTimeMillis() % 100) < mChanceOfShowingBonfireGeneratedAd;
					// When the draw picks an in-house ad, any other network's banner is removed,
					// and an existing Bonfire view is reused instead of inflated again.
					if( bonfire_ad ) {
						if( !bonfire_ad_already_showing && adView != null ) {
							mCurrentLayoutForAdsToAddTo.removeView(adView);
							adView = null;
						}
						String keywords = generateKeywords();

						// When a Bonfire banner is already showing, adView is that view, so it is
						// reused; otherwise adView is null here and a new view is inflated below.
						mBonfireAdView = adView;
						
						if( bonfire_ad_already_showing == false ) {
							LayoutInflater layoutInflater = LayoutInflater.from(activity);
							mBonfireAdView = layoutInflater.inflate(R.layout.bonfire_adview, null);
						    mCurrentLayoutForAdsToAddTo.addView(mBonfireAdView);
						    mBonfireAdView.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, mAdHeight));
						    mBonfireAdView.setOnClickListener(this);
						    mBonfireAdView.setTag("BannerBonfire");
						    mCurrentLayoutForAdsToAddTo.requestLayout();
						}
						// Hidden until the server reply fills in the text; onHTTPRequestDone shows
						// it, or removes it when no title arrives.
						mBonfireAdView.setVisibility(View.INVISIBLE);

						// The history keywords are URL-encoded into the query; the reply is
						// handled in onHTTPRequestDone under HTTP_RESPONSE_BONFIRE_BANNER, with a
						// 10000 timeout.
						mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(	this, activity, 
																				"http://wm2.adserver.example/es/s/Ctrl?",
																				"Command=Wiki2_GetBannerAd&kws=" + URLEncoder.encode(keywords),
																				null, true, false, 10000, HTTP_RESPONSE_BONFIRE_BANNER );
					} else {
						if( bonfire_ad_already_showing ) {
							mCurrentLayoutForAdsToAddTo.removeView(adView);
						}
						
						// The regular networks target the current global query when there is one,
						// otherwise a random history entry.
						String keywords = "";

					if (wikiApplication.getGlobalQuery() == null)
					{
						keywords = generateQueryFromHistory();
					}
					else
					{
						keywords = wikiApplication.getGlobalQuery();
					}   						
						
						
						// Only the block whose mode matches mRegularAdMode runs; each reuses its
						// view when a banner from the same network is already showing.
						if( mRegularAdMode == MODE_ADWHIRL ) {
							final float density = activity.getResources().getDisplayMetrics().density;
    						// For example, at density 1.5 the image is at least 75 by 480 pixels.
    						final int scaledHeight = (int)( AD_HEIGHT_BANNER*density + 0.5f);
    						final int scaledWidth = (int)( 320*density);

    						AdWhirlTargeting.setKeywords(keywords);
							if( wikiApplication.mZipCode != null ) {
								AdWhirlTargeting.setPostalCode(wikiApplication.mZipCode);
							}
							// An AdWhirl layout already in place is asked to rotate to a new ad
							// instead of being rebuilt.
							if( adwhirl_already_showing && mAdWhirlLayout != null ) {
								mAdWhirlLayout.rotateThreadedNow();
							}
							else {
								mAdWhirlLayout = new AdWhirlLayout(activity, wikiApplication.mAdWhirlKey);
								mAdWhirlLayout.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, mAdHeight));
								// AdWhirl adds each new ad as a child, so the listener stretches
								// an image banner to the full ad size with FIT_XY.
								mAdWhirlLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener(){
									@Override
									public void onChildViewAdded(View parent, View child) {
										// Stretch image banners to fill the ad area
										if (child instanceof RelativeLayout) {
								            RelativeLayout banner = (RelativeLayout) child;
								
								            if (banner.getChildAt(0) instanceof ImageView)
								                {
								                    ImageView im = (ImageView)banner.getChildAt(0);
								                    im.setMinimumHeight(scaledHeight);
								                    im.setMinimumWidth(scaledWidth);
								                    im.setScaleType(ImageView.ScaleType.FIT_XY);
								                }
									    }
									}

									@Override
									public void onChildViewRemoved(View parent,	View child) {
									}});
							    mCurrentLayoutForAdsToAddTo.addView(mAdWhirlLayout);
							    mAdWhirlLayout.setVisibility(View.VISIBLE);
								mAdWhirlLayout.setBackgroundColor(activity.getResources().getColor(R.color.gray));
								mAdWhirlLayout.setAdWhirlInterface(new CustomEvents(mAdWhirlLayout, activity, activity.getApplicationContext()));
								mAdWhirlLayout.setTag("BannerAdWhirl");
							    mCurrentLayoutForAdsToAddTo.requestLayout();
							}
							wikiApplication.mGoogleAnalyticsTracker.trackEvent("Ads", "Show AdWhirl Ad", Country.mCountryCode, wikiApplication.mSDKLevel);	
						}
		
						// A new MoPub view is built only when none is showing; the existing one
						// gets a new loadAd on each refresh.
						if( mRegularAdMode == MODE_MOPUB ) {
							if( mopub_already_showing == false ) {
								mMoPubView = new MoPubView(activity); 
	
								mMoPubView.setAdUnitId(wikiApplication.mMoPubKey_Banner); 
	
								mMoPubView.setKeywords( keywords);
	
								mMoPubView.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, mAdHeight));
	
								mCurrentLayoutForAdsToAddTo.addView(mMoPubView);
								mMoPubView.setVisibility(View.VISIBLE);
								mMoPubView.setBackgroundColor(activity.getResources().getColor(R.color.gray));
								mMoPubView.setTag("BannerMoPub");
								mCurrentLayoutForAdsToAddTo.requestLayout();
							 }
							
							// mMoPubView is always set here when a MoPub banner was showing or was
							// just built.
							if( mMoPubView != null ) {
								mMoPubView.loadAd();					
								wikiApplication.mGoogleAnalyticsTracker.trackEvent("Ads", "Show MoPub Ad", Country.mCountryCode, wikiApplication.mSDKLevel);
							}
						}
		
						// Millennial targeting goes in a map built from zip code, keywords, age,
						// gender and the derived income.
						if( mRegularAdMode == MODE_MILLENNIAL ) {
							if( millennial_already_showing == false ) {
								Hashtable<String, String> map = new Hashtable<String, String>();
								if( wikiApplication.mZipCode != null ) {
									map.put( "zip", wikiApplication.mZipCode);
								}
								map.put( "keywords", keywords);
								map.put( "age", Integer.toString(mAge) );
								map.put( "gender", mGenderMale ? "male" : "female");
								map.put( "income", Integer.toString(getIncome()) );													

								mMillennialBanner = new MMAdView( activity, wikiApplication.mMillennialKey, "MMBannerAdBottom", 30, map);
								mMillennialBanner.setId(1897808289); // unique id for this view
								mMillennialBanner.setTag("BannerMillennial");
								mMillennialBanner.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
								mCurrentLayoutForAdsToAddTo.addView(mMillennialBanner);
								mMillennialBanner.setVisibility(View.VISIBLE);
								mCurrentLayoutForAdsToAddTo.requestLayout();
							}
							
						}
		
						// Inneractive takes the same targeting under its own key names, with
						// gender as "m" or "f".
						if( mRegularAdMode == MODE_INNERACTIVE ) {
							if( inneractive_already_showing == false ) {
								Hashtable<String, String> map = new Hashtable<String, String>();
								
								if( wikiApplication.mZipCode != null ) {
									map.put( "zip", wikiApplication.mZipCode);
								}
								
								
								map.put( "Key_Keywords", keywords);
								map.put( "Key_Age", Integer.toString(mAge));
								map.put( "Key_Gender", (mGenderMale ? "m" : "f"));
								map.put( "Key_Distribution_ID", "YOUR_DISTRIBUTION_ID" );
							    
								mInneractiveBanner = InneractiveAdComponent.getAdView(activity, wikiApplication.mInneractiveKey, (byte) 0, 30, map );

								mInneractiveBanner.setTag("BannerInneractive");
								mInneractiveBanner.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
								mCurrentLayoutForAdsToAddTo.addView(mInneractiveBanner);
								mInneractiveBanner.setVisibility(View.VISIBLE);
								mCurrentLayoutForAdsToAddTo.requestLayout();
							}
							
						}							
		
					}
				}
			}
		}
		
	}

	// The income is made up from the age alone.
	public static int getIncome() {
		// Computed once and cached; for example at age 33 a time ending in ...3 gives 60000 +
		// 20000*3 = 120000. Ages 18–25 give 20000 to 60000, younger ages give 0.
		if( mIncome != 0)
		{			
			return mIncome;
		}
		else
		{
			if( mAge > 25 ) {
				mIncome = 60000+20000*((int)(System.currentTimeMillis() % 5));
			}
			else {
				if( mAge > 17 ) {					
					mIncome = 20000+10000*((int)(System.currentTimeMillis() % 5));
				}							
				else {
					mIncome = 0;
				}
			}
	
			return mIncome;
		}
	}
	
	/**
	 * Releases the view and bitmap references and destroys the MoPub banner and interstitial; call
	 * when the activity goes away.
	 */
	public void destroy() {
		// Release the views and bitmaps held by this object.
		if( mAdWhirlLayout != null ) {
			mAdWhirlLayout.setBackgroundDrawable(null);
		}
		if( mMoPubView != null ) {
			mMoPubView.setBackgroundDrawable(null);
			mMoPubView.destroy();
		}
		if( mMillennialBanner != null ) {
			mMillennialBanner.setBackgroundDrawable(null);				
		}
		if( mFlurryAppCircleView != null ) {
			mFlurryAppCircleView.setBackgroundDrawable(null);
		}

		if( mMoPubInterstitial != null) {
			mMoPubInterstitial.destroy();
		}
		
		mAdWhirlLayout = null;
			
		mMoPubView = null;
		mMillennialBanner = null;
		mBonfireAdView = null;
		mCurrentLayoutForAdsToAddTo = null;
		// The icon is static, so this also drops it for other instances, which will fetch it again
		// after the next Bonfire reply.
		mBonfireAd_Icon = null;
	}
	
	/**
	 * Returns the layout's last child only if its tag is a String containing "Banner", otherwise
	 * null. The layout must be set and hold at least one child.
	 */
	private View currentAdShowingInLayout() {
		Activity activity = mActivity.get();
		if(	activity == null ) {
			return null;  
		} 
		
		// Ads are always appended, so the newest ad is the last child.
		View view = mCurrentLayoutForAdsToAddTo.getChildAt(mCurrentLayoutForAdsToAddTo.getChildCount()-1);
		// Ad views are recognised by a tag containing "Banner"
		String tag = (String)view.getTag();
		if( tag == null ) {
			view = null;
		}
		else {
			if( tag.contains("Banner") == false ) {
				view = null;
			}
		}
		return view; 
	}

	/**
	 * Handles both Bonfire requests: icon replies go to readIcon; banner replies are parsed, the
	 * banner view is filled in and shown, and an icon fetch is started when needed.
	 */
	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		Activity activity = mActivity.get();
		if(	activity == null ) {
			return;  
		} 

		if( hrt.getRequestId() == HTTP_RESPONSE_BONFIRE_ICON_IMAGE ) {
			readIcon(hrt);
		}
		else {
			byte status = 0;
            DataInputStream dis = hrt.getReturnedData();
            
            int runningState = hrt.getRunningState();
            // status is still 0 at this point, so only a null stream matters, and it is handled
            // like an aborted request.
            if(status == 0 && dis == null) {
            	runningState = HTTPRequestThread.SYSTEM_ABORTED; // treat as a failure
            }
            
            switch(runningState) {
            	case HTTPRequestThread.FINISHED_NORMALLY: // success
            		
            		try {
	            	// Reply layout: a status byte, then on OK four UTF strings (title, call to
	            	// action, icon URL, action URL) and an int.
	            	status = dis.readByte();
	            	if( status == Utilities.OK ) {
        				mBonfireAd_TitleText = dis.readUTF();
        				mBonfireAd_CallToActionText = dis.readUTF();
        				mBonfireAd_IconURL = dis.readUTF();
        				mBonfireAd_ActionURL = dis.readUTF();
        				mBonfireAd_Icon = null;
        				// The server's int replaces the chance of showing a Bonfire ad on later
        				// refreshes; clearing the icon just above forces the new icon to be
        				// fetched.
        				mChanceOfShowingBonfireGeneratedAd = dis.readInt();
	            	}
	            	else {
	            		switch( status ) {
	            			case Utilities.GENERIC_CUSTOM_ERROR: Log.e("android_wiki2_library","Ads.onHTTPRequestDone(): got GENERIC_CUSTOM_ERROR"); break;
	            			default: Log.e("android_wiki2_library","Ads.onHTTPRequestDone(): Failed with status=" + status); break;
	            		}
	            	}
        				
            		} catch (IOException e) {
            			Log.e("android_wiki2_library","Ads.onHTTPRequestDone(): IOException: " + e);
            		}
            		
            		break;
            		
            	case HTTPRequestThread.USER_CANCELLED:
            	case HTTPRequestThread.SYSTEM_ABORTED:
            	case HTTPRequestThread.TIMED_OUT:
            		Log.e("android_wiki2_library","Ads.onHTTPRequestDone() runningState=" + runningState);
            		break;
            }
			
	    	// The view fields are filled from the static values even when this reply failed, so an
	    	// earlier ad's text may be shown.
	    	if( mBonfireAdView == null ) {
	    		Log.e("android_wiki2_library","Ads.onHTTPRequestDone() - mBonfireAdView == null");
	    	}
	    	else {
			    if( mBonfireAd_TitleText != null ) {
	        		TextView tv = (TextView)mBonfireAdView.findViewById(R.id.app_name);
	        		tv.setText(mBonfireAd_TitleText);
			    }
			    if( mBonfireAd_CallToActionText != null ) {
	        		TextView tv = (TextView)mBonfireAdView.findViewById(R.id.call_to_action);
	        		tv.setText(mBonfireAd_CallToActionText);			    	
			    }
				ImageView ad_icon_view = (ImageView)mBonfireAdView.findViewById(R.id.icon);		
				ad_icon_view.setImageBitmap(mBonfireAd_Icon);
				// Fetches the icon only when none is held and the URL is longer than 6 characters;
				// the image comes back as HTTP_RESPONSE_BONFIRE_ICON_IMAGE.
				if( mBonfireAd_Icon == null && mBonfireAd_IconURL != null && mBonfireAd_IconURL.length() > 6) {
					HTTPRequestThread.MakeHTTPCall( 
							this, 
							activity, 
							mBonfireAd_IconURL, 
							"",
							null, 
							false, 
							true, 
							10000, 
							HTTP_RESPONSE_BONFIRE_ICON_IMAGE );			

				}
		    	
				// A view with no title is removed instead of shown, so an empty banner never
				// becomes visible.
				if( mBonfireAdView != null ) {
					if( mBonfireAd_TitleText != null ) {
				    	mBonfireAdView.setVisibility(View.VISIBLE);
					}
				}
			    if( mBonfireAd_TitleText == null ) {
			    	mCurrentLayoutForAdsToAddTo.removeView(mBonfireAdView);		    	
			    }
	    	}		    

		}
	}
	
	
	/**
	 * Decodes the fetched image bytes into the shared icon and puts it into the Bonfire banner if
	 * the view still exists.
	 */
	private void readIcon(HTTPRequestThread hrt) {
		byte[] imageData = hrt.getRawBytes();
        
		DataInputStream dis = hrt.getReturnedData();
        
        int runningState = hrt.getRunningState();
        if(dis == null) {
        	runningState = HTTPRequestThread.SYSTEM_ABORTED; // treat as a failure
        }
        
        switch(runningState) {
        	case HTTPRequestThread.FINISHED_NORMALLY: // success
        		
				int imageDataLength= hrt.getReturnedDataLength();
				try {
					// Decodes only the first getReturnedDataLength bytes with the app-wide decode
					// options; any Throwable, such as running out of memory, leaves the icon null.
					mBonfireAd_Icon = BitmapFactory.decodeByteArray(imageData, 0, imageDataLength, wikiApplication.mBFOptions);
				} catch(Throwable e){
					imageData = null;
					mBonfireAd_Icon = null;
					Log.e("android_wiki2_library","Image " + mBonfireAd_IconURL + " threw " + e);
				}			        		
        		break;
        		
        	case HTTPRequestThread.USER_CANCELLED:
        	case HTTPRequestThread.SYSTEM_ABORTED:
        	case HTTPRequestThread.TIMED_OUT:
        		Log.e("android_wiki2_library","readIcon() runningState=" + runningState);
        		break;
        }
        
   		// When the view is gone or decoding failed, nothing changes in the UI.
   		if( mBonfireAd_Icon != null && mBonfireAdView != null ) {
			ImageView ad_icon_view = (ImageView)mBonfireAdView.findViewById(R.id.icon);		
			ad_icon_view.setImageBitmap(mBonfireAd_Icon);        			
		}			

	}

	
	/**
	 * Progress and status messages from HTTPRequestThread are not used.
	 */
	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String statusMessage) {
	}

	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int dataLengthSoFar) {
	}
	/**
	 * Only clicks on the current Bonfire banner with a known action URL are handled; they open
	 * that URL with ACTION_VIEW.
	 */
	@Override
	public void onClick(View view) {
		Activity activity = mActivity.get();
		if(	activity == null ) {
			return;  
		} 

		if( view == mBonfireAdView && mBonfireAd_ActionURL != null ) {
			Intent theIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(mBonfireAd_ActionURL));
			activity.startActivity(theIntent);
		}
	}

}
