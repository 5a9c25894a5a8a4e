/*
 * The start screen of the app. It wires a search field with suggestions and a set of navigation
 * buttons, and shows either an About or an Upgrade button depending on billing state. On resume it
 * asks a settings server for its startup settings until one reply has been parsed. That reply is a
 * binary stream read field by field, in a fixed order, into static state on wikiApplication and
 * Ads. The fan-app build adds a loop: open the topic article with request code 3, show an exit
 * prompt when that article returns, and if the user picks "no", run onResume again, which reopens
 * the article.
 */
package com.calvolin.android_wiki2_library.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Leadbolt.AdController;
import com.airpush.android.Airpush;
import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.adapter.OpenSearchAutoCompleteAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.billing.wiki_Billing;
import com.calvolin.android_wiki2_library.data.Wiki2AppTabs;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.location.WikiLocation;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * The main menu activity. It listens for clicks on its buttons, for the Enter key in the search
 * field, and for the result of its own settings request. Most of the state it reads and writes is
 * static on wikiApplication and Ads, so it is shared with the rest of the app.
 */
public class wiki_MainMenu 
        extends _wiki_BonfireActivity
	    implements View.OnClickListener, View.OnKeyListener, HTTPResultListener {

	/**
	 * Every view field below comes from findViewById in onCreate and is null if the layout lacks
	 * that id.
	 */
	ImageView mImgViewLogo;
	Button mBtnSearch;
	Button mBtnMainMenuRandom;
	Button mBtnMainMenuPopular;
	Button mBtnMainMenuLiveFeed;
	Button mBtnMainMenuHistory;
	Button mBtnMainMenuNearMe;
	Button mBtnMainMenuAbout;
	Button mBtnMainMenuUpgrade;
	AutoCompleteTextView mSearchField;
	HTTPRequestThread mHTTPRequestThread;
	LinearLayout mTopLevelLinearLayout;
	TextView mTagLine;
	/**
	 * When non-null, onActivityResult passes this view to onClick after the EULA returns
	 * RESULT_OK, so the tap that started the EULA flow is replayed.
	 */
	View mViewAfterEULA = null;
	/**
	 * The container that holds the About and Upgrade buttons. It is captured in onCreate while
	 * About is still attached, so either button can be added back after the other is removed.
	 */
	ViewGroup mAboutAndUpgradeParentView = null;
	/**
	 * While true, onResume skips the fan-app step that opens the article, so the article does not
	 * reopen behind the exit prompt.
	 */
	boolean mShowingExitPrompt = false;
	/**
	 * An article title taken from notification extras. onResume uses it once to run a search, then
	 * clears it.
	 */
	String mRealTitlePassedFromC2DMReceiver = null;

	/**
	 * A tag passed to MakeHTTPCall for the startup settings request.
	 */
	private static final long HTTP_RESPONSE_SETTINGS = 1;

	/**
	 * Gives the base class the logo and all eight buttons. An entry is null when the layout has no
	 * such view.
	 */
	@Override
	View[] getAllButtonsAndImageViews() {
		return new View[] 
		  { 
			mImgViewLogo, mBtnSearch, mBtnMainMenuRandom,
			mBtnMainMenuPopular, mBtnMainMenuLiveFeed,
			mBtnMainMenuHistory, mBtnMainMenuNearMe,
			mBtnMainMenuAbout, mBtnMainMenuUpgrade
		  }; 
	}

	/**
	 * Ads.mChanceOfShowingAd_MainMenu starts with a default and is replaced by the value from the
	 * settings reply in onHTTPRequestDone.
	 */
	@Override
	public int getChanceOfShowingAd() {
		return Ads.mChanceOfShowingAd_MainMenu;
	}
	
	@Override
	String getDefaultWindowTitle() {
		return getString(R.string.app_name);
	}
	
	@Override
	boolean callRefreshAdOnResume() {
		return true;
	}

	/**
	 * Sets up optional ad SDKs, inflates the layout, finds the views, attaches the listeners and
	 * the suggestion adapter, and on a fresh start picks up notification extras.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The push SDK is created only for the fan app, on SDK level above 3, and only when the
        // user should see ads.
        if (wikiApplication.mFanApp && wikiApplication.mSDKLevel > 3 && (Ads.shouldSeeAds() == true))
        {
        	new Airpush(this, (wikiApplication.mFanApp ? "AIRPUSH_APP_ID_FAN": "AIRPUSH_APP_ID"), "AIRPUSH_API_KEY", false, true, true);
        }
        
        // The notification SDK needs SDK level 7 or higher. setAsynchTask(true) runs its load in
        // the background.
        if (wikiApplication.mFanApp && wikiApplication.mSDKLevel >= 7 && (Ads.shouldSeeAds() == true) )
        {
	        AdController mycontroller = new AdController(this, "LEADBOLT_SECTION_ID");		    
	        mycontroller.setAsynchTask(true);
			mycontroller.loadNotification();
        }

        // If inflation fails, the activity logs, finishes and returns before any view field is
        // assigned.
        try {
        	setContentView(R.layout.main);
        } catch (InflateException ie) {

        	Log.e("android_wiki2_library",
        		 this.getLocalClassName() +
        		 ".onCreate(): " + ie);        	
        	
        	finish();
        	
        	return;
        }

        mTopLevelLinearLayout = (LinearLayout) findViewById(R.id.top_level_linear_layout);

        mImgViewLogo = (ImageView) findViewById(R.id.img_logo);
        mSearchField = (AutoCompleteTextView) findViewById(R.id.txt_search);
        mBtnSearch = (Button) findViewById(R.id.btn_search);
        mBtnMainMenuRandom = (Button) findViewById(R.id.btn_mainmenu_random);
        mBtnMainMenuPopular = (Button) findViewById(R.id.btn_mainmenu_popular);
        mBtnMainMenuLiveFeed = (Button) findViewById(R.id.btn_mainmenu_livefeed);
        mBtnMainMenuHistory = (Button) findViewById(R.id.btn_mainmenu_history);
        mBtnMainMenuNearMe = (Button) findViewById(R.id.btn_mainmenu_nearme);
        mBtnMainMenuAbout = (Button) findViewById(R.id.btn_mainmenu_about);
        mBtnMainMenuUpgrade = (Button) findViewById(R.id.btn_mainmenu_upgrade);
        mTagLine = (TextView) findViewById(R.id.txt_tagline);

        // This must run before changeMainMenuButtonsBasedOnBilling removes About, because a
        // detached button's getParent() returns null.
        if (mBtnMainMenuAbout != null)
        	mAboutAndUpgradeParentView= (ViewGroup) mBtnMainMenuAbout.getParent();
        
        if (mSearchField != null) {
        	mSearchField.setOnKeyListener(this);

        	// Make the dropdown span the full width.
        	mSearchField.setDropDownWidth(ViewGroup.LayoutParams.FILL_PARENT);
        	
        	// The adapter draws its suggestion rows from R.layout.autocomplete_row.
        	OpenSearchAutoCompleteAdapter adapter = new OpenSearchAutoCompleteAdapter(this, R.layout.autocomplete_row);
        	mSearchField.setAdapter(adapter);
        }

        if (mBtnSearch != null)
        	mBtnSearch.setOnClickListener(this);

        if (mBtnMainMenuRandom != null)
        	mBtnMainMenuRandom.setOnClickListener(this);

        if (mBtnMainMenuPopular != null)
        	mBtnMainMenuPopular.setOnClickListener(this);

	    if (mBtnMainMenuLiveFeed != null)
	    	mBtnMainMenuLiveFeed.setOnClickListener(this);
	    
        if (mBtnMainMenuHistory != null)
        	mBtnMainMenuHistory.setOnClickListener(this);

        if (mBtnMainMenuNearMe != null)
        	mBtnMainMenuNearMe.setOnClickListener(this);

        if (mBtnMainMenuAbout != null)
        	mBtnMainMenuAbout.setOnClickListener(this);

        if (mBtnMainMenuUpgrade != null)
        	mBtnMainMenuUpgrade.setOnClickListener(this);

        // If this is brand new activity without persistent state, lets
        // check if this is being started from the C2DM Broadcast Receiver.
        if (savedInstanceState == null) {
        	// Only the first creation reads extras. A recreated activity with saved state skips
        	// this, so the title does not trigger a second search.
        	Bundle extras = getIntent().getExtras();
        	if (extras != null) {
        		mRealTitlePassedFromC2DMReceiver = extras.getString("RealTitle");
        		
        		String ga_event_label = extras.getString("GA_event_label");
        		// The tap is logged only when the notification carried an analytics label.
        		if (ga_event_label != null)
        			wikiApplication.mGoogleAnalyticsTracker.trackEvent("C2DMReceiver", "wiki_MainMenu.onCreate: User clicked on notification", ga_event_label, wikiApplication.mCurrentWikiLanguage);
        	}
        }
        
    }

    // Handles a new intent delivered to the already running activity,
    // e.g. from a notification.
    @Override
    protected void onNewIntent(Intent intent)
    {
    	// Does the same extras handling as onCreate for an activity that is already running.
    	// Because onResume follows a new intent, the stored title is searched right away.
    	super.onNewIntent(intent);

    	Bundle extras = intent.getExtras();
    	if (extras != null) {
    		mRealTitlePassedFromC2DMReceiver = extras.getString("RealTitle");

    		String ga_event_label = extras.getString("GA_event_label");
    		if (ga_event_label != null)
    			wikiApplication.mGoogleAnalyticsTracker.trackEvent("C2DMReceiver", "wiki_MainMenu.onCreate: User clicked on notification", ga_event_label, wikiApplication.mCurrentWikiLanguage);
    	}
    }

    /**
     * Shows exactly one of About or Upgrade inside mAboutAndUpgradeParentView. Each removal and
     * re-add checks getParent(), so calling this repeatedly changes nothing. For example, an
     * unpaid user with About attached loses About, and Upgrade is appended to the end of the saved
     * parent. Fan apps return before any change.
     */
    public void changeMainMenuButtonsBasedOnBilling()
    {
    	if (wikiApplication.mFanApp == true)
    		return;

    	// The decision comes entirely from wikiApplication.ShouldShowUpgradePath().
    	boolean showUpgradeButton = wikiApplication.ShouldShowUpgradePath();
    	
    	if (showUpgradeButton)
    	{
    		// User hasn't paid - Show upgrade button.
    		ViewGroup parent;
    		
    		parent = (ViewGroup) mBtnMainMenuAbout.getParent();
    		if (parent != null)
    			parent.removeView(mBtnMainMenuAbout);
    		
            parent = (ViewGroup) mBtnMainMenuUpgrade.getParent();
            if (parent == null)
            {
            	mAboutAndUpgradeParentView.addView(mBtnMainMenuUpgrade);
            }
    	}
    	else
    	{
    		// User has paid - Show about button.
    		ViewGroup parent;
    		
    		parent = (ViewGroup) mBtnMainMenuUpgrade.getParent();
    		if (parent != null)
    			parent.removeView(mBtnMainMenuUpgrade);

            parent = (ViewGroup) mBtnMainMenuAbout.getParent();
            if (parent == null)
            {
            	mAboutAndUpgradeParentView.addView(mBtnMainMenuAbout);
            }
    	}

    	// The later check wins. A user who is both upgraded and on the pro SKU sees pro_version,
    	// and the text is cleared only when no flag is set.
    	if (mTagLine != null) {
    		if (wikiApplication.mUpgraded || wikiApplication.mUpgradedViaATT)
    			mTagLine.setText(R.string.upgraded);
    		if (wikiApplication.mProSKU)
    			mTagLine.setText(R.string.pro_version);
    		if (!wikiApplication.mUpgraded && !wikiApplication.mUpgradedViaATT && !wikiApplication.mProSKU)
    			mTagLine.setText("");
    	}
    	
    }
    
    /**
     * Starts the location seeker only while no position is known and some provider is still
     * thought to be available.
     */
    @Override
    public void onStart() {
    	super.onStart();

    	// Start the GPS listener if we have not yet found a location.
    	if (wikiApplication.mLatLon == null && WikiLocation.mNoProvidersAvailable == false) {
    		WikiLocation.startCurrentLocationSeeker(this, WikiLocation.MODE_JUST_STARTING_UP, false);
    	}
    }

    @Override
    protected void onStop() {
    	super.onStop();
    }

    /**
     * Creates the billing helper at most once per process. It is skipped until the billing public
     * key is known. That key comes from the settings reply, so this is also called again after the
     * reply has been parsed.
     */
    private void createBillingAndRestoreTransactions()
    {
    	if (wikiApplication.mWikiBilling == null) {

    		// We have not initialised Billing yet.

    		// Only talk to the billing service once we have a public key.
    		if (wikiApplication.mMarketBillingPublicKey != null) {
    			wikiApplication.mWikiBilling = new wiki_Billing(this);

    			if (wikiApplication.mWikiBilling != null) {
    			    // Now listen for Market Billing events.
    				wikiApplication.mWikiBilling.RegisterObserver();
    			}
    		}
    	}
    }
    
    /**
     * Runs on every return to the menu, and also directly from the exit prompt's "no" button. It
     * refreshes billing and locale state, reports startup once, fetches settings if still needed,
     * consumes a notification title, drives the fan-app flow and may show a startup interstitial.
     */
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// On the first launch the public key is usually still null, so billing is normally created
    	// later, from onHTTPRequestDone.
    	createBillingAndRestoreTransactions();

    	// Applies the current billing state to the buttons on each resume.
    	changeMainMenuButtonsBasedOnBilling();


    	// Locale and settings may have changed since the activity was last shown.
    	Country.deduceStuffBasedOnLocale();
    	
        // Now we have setup the Country data from the language and country - we now need
        // to setup some number formatter sets based on many different properties.
        Country.setNumberFormattersBasedOnLocale();
    	
    	// Smaller button text for Russian.
    	if (wikiApplication.mFanApp == false && Country.mHandsetLanguage.equals("ru")) {
    		// Sets 11sp on all seven menu buttons. The search button keeps its size.
    		mBtnMainMenuRandom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    		mBtnMainMenuPopular.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    		mBtnMainMenuLiveFeed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    		mBtnMainMenuHistory.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    		mBtnMainMenuNearMe.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    		mBtnMainMenuAbout.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    		mBtnMainMenuUpgrade.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    	}
    	
    	// Clears article globals and query-based adapters each time the menu is shown, so no
    	// earlier article or query state is carried over.
    	wikiApplication.clearArticleGlobals();
    	wikiApplication.clearQueryBasedAdapters();

    	// Read the install referrer stored in the preferences.
    	SharedPreferences settings = getApplicationContext().getSharedPreferences("Prefs", 0);
    	// SharedPreferences file "Prefs" with mode 0 (private). A missing key yields null.
    	wikiApplication.mMarketInstallReferrer = settings.getString("referrer", null);
    	
        // We only want to report the referrer *once* per application startup.
        if (wikiApplication.mReportedMainMenu == false)
        {
            // An empty referrer is treated like no referrer. In that case the carrier number is
            // sent as the event label instead.
            if ( (wikiApplication.mMarketInstallReferrer != null) && (wikiApplication.mMarketInstallReferrer.length() > 0) )
            {
            	wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "Startup Main Menu - referrer", wikiApplication.mMarketInstallReferrer, 0);
            } else {
            	wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "Startup Main Menu - no referrer", Integer.toString(wikiApplication.mCarrier), 0);
            }

            // mReportedMainMenu is never reset here, so the event fires only on the first resume
            // in each process.
            wikiApplication.mReportedMainMenu = true;
        }

        // A reply that has not been parsed keeps mNeedToReadStartupSettings true, so a failed or
        // timed-out request is retried on the next resume. A request still in flight is not
        // started twice.
        if (wikiApplication.mNeedToReadStartupSettings) {
        	// Running state 0 means a request is still running.
        	if ((mHTTPRequestThread == null) || (mHTTPRequestThread.getRunningState() != HTTPRequestThread.RUNNING)) {

        		// OK, this is how it works - this guy reports back results to
        		// us here - onHTTPRequestDone().
        		mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this,
        				                                            "https://settings.example/es/s/Ctrl?",
        				                                            new String("Command=Wiki2_GetSettings"),
        				                                            null,
        				                                            true, false, 60000,
        				                                            HTTP_RESPONSE_SETTINGS);
        	}
        }
        
        // The title is cleared before the search, so a later resume does not repeat it.
        if (mRealTitlePassedFromC2DMReceiver != null) {
        	// Fills the search box so that UserChoseSearch, which reads that box, searches the
        	// notification's title.
        	mSearchField.setText(mRealTitlePassedFromC2DMReceiver);
        	mRealTitlePassedFromC2DMReceiver = null;
        	UserChoseSearch();
        }
        
        // Nothing of this is done while the exit prompt is showing.
        if (wikiApplication.mFanApp == true && mShowingExitPrompt == false) {

    		// mFanAppTabs is filled by the settings reply. Until then the fan app has no topic to
    		// open, so it requests the settings here.
    		if (wikiApplication.mFanAppTabs != null) {
    			// We already have our tabs, so open the fan topic's article.
    			wikiApplication.setGlobalQueryInPrepartionForLoading(this, wikiApplication.mFanApp_TopicName);

    			Intent intent = new Intent(this, wiki_ArticleTabs.class);
    	        // Request code 3 makes onActivityResult show the exit prompt when the article
    	        // closes.
    	        startActivityForResult(intent, 3);
    		} else {
    			// Fetch the settings, which carry the tabs for this fan app.
	        	if ((mHTTPRequestThread == null) || (mHTTPRequestThread.getRunningState() != HTTPRequestThread.RUNNING)) {

	        		// OK, this is how it works - this guy reports back results to
	        		// us here - onHTTPRequestDone().
	        		mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this,
	        				"https://settings.example/es/s/Ctrl?",
	        				new String("Command=Wiki2_GetSettings"),
	        				null,
	        				true, false, 60000,
	        				HTTP_RESPONSE_SETTINGS);
	        	}
    		}

    	}

    	// Sends queued analytics events.
    	wikiApplication.mGoogleAnalyticsTracker.dispatch();

    	// The current time modulo 100 gives a value from 0 to 99 that works as a rough random
    	// draw. With a chance of 25, the remainders 0 to 24 pass, about one launch in four.
    	// Clearing the flag limits this to the first resume.
    	if (wikiApplication.mAppStartingUp == true) {
    		// If we are starting up - we should do an ad interstitial
    		// at some probability.
    		if (System.currentTimeMillis() % 100L < Ads.mChanceOfShowingInterstitial_Startup)
    			mAds.showInterstitial(false);

    		wikiApplication.mAppStartingUp = false;
    	}

    }

    @Override
    protected void onPause() {
    	super.onPause();
    }
	
    /**
     * Makes a throwaway WebView only to call clearCache(true), which also removes the WebView's
     * cached files on disk. It then unbinds billing before the superclass tears down.
     */
    @Override
	protected void onDestroy ()
	{
		WebView wv = new WebView(this);
		wv.clearCache(true);
		
		if (wikiApplication.mWikiBilling != null)
			wikiApplication.mWikiBilling.UnbindFromService();
		
		super.onDestroy ();
	}
	
	/**
	 * Consumes only Enter in the search field. Every other key returns false, so typing and
	 * navigation keep working normally.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {

    	boolean retCode = false;

    	if ((v == mSearchField) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
    		UserChoseSearch();
    		retCode = true;
    	}

    	return retCode;
    }

	/**
	 * Each branch compares identity with a distinct field, so a view runs at most one branch.
	 * onActivityResult also calls this method to replay the tap saved before the EULA.
	 */
	@Override
	public void onClick(View v) {

		if (v == mBtnSearch)
		{
			UserChoseSearch();
		}

		if (v == mBtnMainMenuRandom)
		{
			// Random uses the same article path as a search, with the localised random-page title
			// as its query.
			wikiApplication.setGlobalQueryInPrepartionForLoading(this, getString(R.string.wikipedia_random_page));

			Intent intent = new Intent(this, wiki_ArticleTabs.class);
			startActivity(intent);
		}

		if (v == mBtnMainMenuPopular)
		{
			Intent intent = new Intent(this, wiki_TrendingTabs.class);
			startActivity(intent);
		}

		if (v == mBtnMainMenuLiveFeed)
		{
			Intent intent = new Intent(this, wiki_LiveFeed.class);
			startActivity(intent);
		}

		if (v == mBtnMainMenuHistory)
		{
			Intent intent = new Intent(this, wiki_History.class);
			startActivity(intent);
		}

		if (v == mBtnMainMenuNearMe)
		{
			Intent intent = new Intent(this, wiki_NearMe.class);
			startActivity(intent);
		}

		if (v == mBtnMainMenuAbout)
		{
			Intent intent = new Intent(this, wiki_About.class);
			startActivity(intent);
		}

		if (v == mBtnMainMenuUpgrade)
		{
			wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "Clicked mBtnMainMenuUpgrade", Country.mCountryCode, wikiApplication.mCurrentWikiLanguage);
			
			// Starts the purchase flow on the billing helper created by
			// createBillingAndRestoreTransactions.
			wikiApplication.mWikiBilling.BeginPurchaseFlow(this);
		}

	}

	/**
	 * A blank or whitespace-only query makes the field shake and nothing more. Otherwise the
	 * untrimmed text goes to EasterEggCheck first, and opens the article tabs only if it is not a
	 * command.
	 */
	private void UserChoseSearch()
	{
		String query = mSearchField.getText().toString();
		if ( (query != null) && (query.trim().length() != 0) ) {

			if (EasterEggCheck(query) == false) {
				wikiApplication.setGlobalQueryInPrepartionForLoading(this, query);
				startActivity(new Intent(this, wiki_ArticleTabs.class));	
			}

		} else {
			mSearchField.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
		}
	}

	/**
	 * Request code 1 is the EULA and request code 3 is the fan-app article. Any other code is
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Bundle extras = null;

		if (data != null)
			extras = data.getExtras();

		switch (requestCode) {
		// On RESULT_OK the app records that the EULA was accepted, then replays the saved tap. Any
		// other result does nothing.
		case 1:
			// Returning from the EULA.
			if (resultCode == RESULT_OK) {
				((wikiApplication) getApplication()).UserAcceptedEULA();
				if (mViewAfterEULA != null)
					// This is actually guaranteed to be a Button.
					onClick(mViewAfterEULA);
			}
			break;
		// The exit prompt appears only if the tabs exist, which means the settings reply has
		// already been parsed.
		case 3:
			// Returning from the fan app's article.
			if (wikiApplication.mFanAppTabs != null)
				ShowExitPrompt();
			break;
		default:
			;
		}
	}

	/**
	 * Returns true when the query exactly matches a command, so the caller skips the search. The
	 * match is case-sensitive and untrimmed, so " .debugmem" is searched as normal text.
	 */
	private boolean EasterEggCheck(final String query)
	{
		boolean retValue = true;

		if (query.equals(".debugmem"))
		{
			// The toast reads the flag before it is flipped, so its text names the new state. The
			// same pattern repeats for each toggle below.
			if (wikiApplication.mDebugMemory == false)
				Toast.makeText(this, "Debug Memory Mode is now on.", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "Debug Memory Mode is now off.", Toast.LENGTH_SHORT).show();

			wikiApplication.mDebugMemory = (wikiApplication.mDebugMemory ? false : true);
		} else if (query.equals(".debugtasks")) {
			if (wikiApplication.mDebugTasks == false)
				Toast.makeText(this, "Debug Tasks is now on.", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "Debug Tasks is now off.", Toast.LENGTH_SHORT).show();

			wikiApplication.mDebugTasks = (wikiApplication.mDebugTasks ? false : true);
		} else if (query.equals(".debugnoimages")) {
			if (wikiApplication.mDebugNoImages == false)
				Toast.makeText(this, "Debug - Images now turned off in item lists.", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "Debug - Images now turned back on.", Toast.LENGTH_SHORT).show();

			wikiApplication.mDebugNoImages = (wikiApplication.mDebugNoImages ? false : true);
		} else if (query.equals(".debuggps")) {
			if (wikiApplication.mDebugGPS == false)
				Toast.makeText(this, "Debug GPS is now on.", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "Debug GPS is now off.", Toast.LENGTH_SHORT).show();

			wikiApplication.mDebugGPS = (wikiApplication.mDebugGPS ? false : true);
		} else if (query.equals(".debugsc")) {
			if (wikiApplication.mDebugServerCache == false)
				Toast.makeText(this, "Debug Server Cache is now on.", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "Debug Server Cache is now off.", Toast.LENGTH_SHORT).show();

			wikiApplication.mDebugServerCache = (wikiApplication.mDebugServerCache ? false : true);
		} else if (query.equals(".debugup")) {
			if (wikiApplication.mDebugUpgrade == false)
				Toast.makeText(this, "Debug Upgrade is now on.", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "Debug Upgrade is now off.", Toast.LENGTH_SHORT).show();

			wikiApplication.mDebugUpgrade = (wikiApplication.mDebugUpgrade ? false : true);
		} else if (query.equals(".proxyon")) {
			
			// The proxy and connection commands set a value outright rather than toggling, so
			// repeating one has no further effect.
			wikiApplication.disableProxy = false;
			Toast.makeText(this, "ATT Proxy now enabled.", Toast.LENGTH_SHORT).show();
		} else if (query.equals(".proxyoff")) {
			
			wikiApplication.disableProxy = true;
			Toast.makeText(this, "ATT Proxy now disabled.", Toast.LENGTH_SHORT).show();
		} else if (query.equals(".connoff")) {
			
			wikiApplication.disableConnections = true;
			Toast.makeText(this, "Connections now disabled.", Toast.LENGTH_SHORT).show();
		} else if (query.equals(".connon")) {
			
			wikiApplication.disableConnections = false;
			Toast.makeText(this, "Connections now enabled.", Toast.LENGTH_SHORT).show();
		} else if (query.equals(".tester888ni")) {
			
			// Shows the network preference and the active network's details as toasts. A null
			// service or null active network gets its own message.
			ConnectivityManager cm = (ConnectivityManager) wikiApplication.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				Toast.makeText(this, "cm.getNetworkPreference(): " + cm.getNetworkPreference(), Toast.LENGTH_SHORT).show();
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					Toast.makeText(this, "ni.getType(): " + ni.getType(), Toast.LENGTH_SHORT).show();
					Toast.makeText(this, "ni.getTypeName(): " + ni.getTypeName(), Toast.LENGTH_SHORT).show();
					Toast.makeText(this, "ni.toString(): " + ni.toString(), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "ni was null", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "cm was null", Toast.LENGTH_SHORT).show();
			}
			
		} else if (query.equals(".tester888b")) {

			// Shows telephony identifiers, operator values and the default locale as a series of
			// toasts.
			TelephonyManager  tm = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE );
			Toast.makeText(this, "IMSI:" + tm.getSubscriberId(), Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "IMEI:" + tm.getDeviceId(), Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "getNetworkOperator:" + tm.getNetworkOperator(), Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "getNetworkOperatorName:" + tm.getNetworkOperatorName(), Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "getLine1Number:" + tm.getLine1Number(), Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "getSimOperator:" + tm.getSimOperator(), Toast.LENGTH_SHORT).show();	
			Toast.makeText(this, "getSimOperatorName:" + tm.getSimOperatorName(), Toast.LENGTH_SHORT).show();
			Toast.makeText(this, Locale.getDefault().toString(), Toast.LENGTH_SHORT).show();
		} else {
			retValue = false;
		}

		return retValue;
	}

	/**
	 * The options come from R.menu.mainmenu. Returning true displays the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		return true;
	}

	/**
	 * The switch has no cases. Every item goes to the shared global handler and then to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		}

		wikiApplication.HandleGlobalMenuOptions(this, item);
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the reply to the settings request. A failure only matters for the fan app, which
	 * cannot continue without it. A normal finish is parsed strictly in order: a status byte, then
	 * an optional dialog, then the ad parameters, flags, fan tabs, keys and more. Adding or moving
	 * one field on either side shifts every read after it.
	 */
	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		
		DataInputStream dis = hrt.getReturnedData();

		int runningState = hrt.getRunningState();
		
		// No data is handled like a failed request.
		if (dis == null)
			runningState = HTTPRequestThread.SYSTEM_ABORTED;
		
		// Failed states and missing data leave mNeedToReadStartupSettings unchanged, so onResume
		// asks again next time.
		switch(runningState)
		{
		case HTTPRequestThread.USER_CANCELLED:
		case HTTPRequestThread.SYSTEM_ABORTED:
		case HTTPRequestThread.TIMED_OUT:
			// The request failed or timed out.
			if (wikiApplication.mFanApp == true) {
				// The fan app finishes on failure. The regular app keeps its defaults and stays on
				// the menu.
				Toast.makeText(this, "Connection timed out", Toast.LENGTH_LONG).show();
				finish();
			}
			
			break;
		case HTTPRequestThread.FINISHED_NORMALLY:
			// The request finished.
			try {
				// The status byte selects full parsing, a server error message, or a generic
				// error.
				byte status = dis.readByte();
				switch (status) {
				case Utilities.OK:

					boolean gotDialogMessage = false;
					// Any exception here, including end of stream, counts as no dialog message.
					try {
						gotDialogMessage = dis.readBoolean();
					} catch (Exception e) {
						// No dialog message in the response.
					}
					
					if (gotDialogMessage) {
						wikiApplication.mDialogMessage = dis.readUTF();
						wikiApplication.mDialogTitle = dis.readUTF();

						wikiApplication.mDialogIcon = null;
						int len = dis.readInt();
						// Only lengths from 1 to 999998 allocate a buffer and decode an icon.
						// Otherwise mDialogIcon stays null and no image bytes are read.
						if ( (len > 0) && (len < 999999) ) {
							byte[] buf = new byte[len];
							for (int i = 0; i < len; i++) {
								buf[i] = dis.readByte();
							}

							Bitmap bm = BitmapFactory.decodeByteArray(buf, 0, buf.length, wikiApplication.mBFOptions);
							wikiApplication.mDialogIcon = new BitmapDrawable(bm);
						}
					
						// When the action is an empty string, the URI and the force flag are
						// absent from the stream, so the next read is the ad mode byte.
						wikiApplication.mDialogIntentAction = dis.readUTF();
						if (wikiApplication.mDialogIntentAction.equals("") == false) {
							wikiApplication.mDialogIntentUri = dis.readUTF();
							wikiApplication.mDialogForceIntent = dis.readBoolean();
						}
						
						// Asks for managed dialog id 1 after every dialog field has been set.
						showDialog(1);
					}
					
					// Ad parameters, one per read, in the server's fixed order.
					Ads.mRegularAdMode = dis.readByte();
					Ads.mPercentageForTapjoyAds = dis.readInt();
					Ads.mPercentageForFlurryAds = dis.readInt();
					Ads.mChanceOfShowingAd_MainMenu = dis.readInt();
					Ads.mChanceOfShowingAd_ArticleBody = dis.readInt();
					Ads.mChanceOfShowingAd_GoogleImages = dis.readInt();
					Ads.mChanceOfShowingAd_YouTubeVideos = dis.readInt();
					Ads.mChanceOfShowingAd_News = dis.readInt();
					Ads.mChanceOfShowingAd_TwitterTweets = dis.readInt();
					Ads.mChanceOfShowingAd_Trending = dis.readInt();
					Ads.mChanceOfShowingAd_LiveFeed = dis.readInt();
					Ads.mChanceOfShowingAd_NearMe = dis.readInt();
					Ads.mChanceOfShowingAd_History = dis.readInt();
					Ads.mChanceOfShowingAd_About = dis.readInt();
					Ads.mChanceOfShowingAd_WebPage = dis.readInt();
					Ads.mChanceOfShowingAd_Chat = dis.readInt();
					// Popular has no field of its own in the stream and copies the Trending
					// chance.
					Ads.mChanceOfShowingAd_Popular = Ads.mChanceOfShowingAd_Trending;
					Ads.mChanceOfShowingInterstitial_Startup = dis.readInt();
					Ads.mChanceOfShowingInterstitial_PlayVideo = dis.readInt();
					Ads.mChanceOfShowingInterstitial_ClickNews = dis.readInt();
					Ads.mChanceOfShowingInterstitial_ClickTweet = dis.readInt();
					Ads.mInterstitialShareForMoPub = dis.readInt();
					Ads.mInterstitialShareForMillennial = dis.readInt();
					Ads.mInterstitialShareForTJFeaturedApp = dis.readInt();
					Ads.mInterstitialShareForInMobi = dis.readInt();
					
					// Devices with SDK level 3 or lower always use the MoPub ad mode.
					if (wikiApplication.mSDKLevel <= 3) {
						// Replaces whatever ad mode the server sent.
						Ads.mRegularAdMode = Ads.MODE_MOPUB;
					}

					wikiApplication.mServerEnabledInAppBilling = dis.readBoolean();

					wikiApplication.mFirstFeedBackPromptNUAThreshold = dis.readInt();
					wikiApplication.mSubsequentFeedBackPromptNUAThreshold = dis.readInt();
					wikiApplication.mTapJoyNUA = dis.readInt();
						
					// The fan topic's article title, used later as the query for the article tabs.
					wikiApplication.mFanApp_TopicName = dis.readUTF();

					// Read in the fan tabs now!
					int numTabs = dis.readInt();

					wikiApplication.mFanAppTabs = new Wiki2AppTabs[numTabs];

					for (int x = 0; x < numTabs; x++) {
						String tabName = dis.readUTF();
						int tabType = dis.readInt();
						String tabData = dis.readUTF();

						// The stream sends name, then type, then data, but the constructor takes
						// type, name, data.
						wikiApplication.mFanAppTabs[x] = new Wiki2AppTabs(tabType, tabName, tabData);
					}
					
					wikiApplication.mFreeLimit = dis.readInt();

					wikiApplication.mMRC = dis.readInt();

					// Do a quick sanity check here.
					String packageName = dis.readUTF(); 
					// A mismatch is only logged and shown as a toast. Parsing continues.
					if (wikiApplication.mPackageName.equals(packageName) == false) {
						Log.e("android_wiki2_library",
							 "wiki_MainMenu.onHTTPRequestDone(): " + 
							  wikiApplication.mPackageName + " does not contain " +
							  packageName);
						Toast.makeText(this, "Package name from server does not equal package name in manifest!", Toast.LENGTH_LONG).show();
					}

					wikiApplication.mMarketGoogleAccount = dis.readUTF();
					// Once this key is set, the call to createBillingAndRestoreTransactions
					// further down can create the billing helper.
					wikiApplication.mMarketBillingPublicKey = dis.readUTF();
					
					// Read in Facebook permissions.
					wikiApplication.mFB_Permissions = dis.readUTF();
					
					// The chance of showing a Bonfire-generated ad, sent as an int.
					Ads.mChanceOfShowingBonfireGeneratedAd = dis.readInt();
					
					// Read Flag for AT&T subscription.
					boolean ATTUserHasRights = dis.readBoolean();
					
					// The rights flag is always read, so the stream stays aligned, but it is acted
					// on only when getPhoneNumberIfATT finds a number. An upgrade or downgrade is
					// saved only when it would change mUpgradedViaATT.
					if (wiki_Billing.getPhoneNumberIfATT() != null) {
						if (ATTUserHasRights) {
							if (wikiApplication.mUpgradedViaATT == false)
								((wikiApplication) getApplication()).SaveUserUpgrade(true);
						} else { 
							if (wikiApplication.mUpgradedViaATT == true)
								((wikiApplication) getApplication()).SaveUserDowngrade(true);
						}
					}

					// Read in timer offset.
					wikiApplication.mServerTimeSyncOffset = System.currentTimeMillis() - dis.readLong();

					// The last fields are the ad network keys, read as strings.
					wikiApplication.mAdWhirlKey = dis.readUTF();
					wikiApplication.mMoPubKey_Banner = dis.readUTF();
					wikiApplication.mMoPubKey_Interstitial = dis.readUTF();
					wikiApplication.mMillennialKey = dis.readUTF();
					wikiApplication.mInneractiveKey = dis.readUTF();
					wikiApplication.mInMobiKey = dis.readUTF();
					
					// The startup settings have now been read.
					wikiApplication.mNeedToReadStartupSettings = false;

					// Refresh the ad, since we possibly read new params.
					mAds.refreshAd(this, null);

					// Initialise in app billing here.
					createBillingAndRestoreTransactions();

					// Make the main menu buttons reflect billing status.
					changeMainMenuButtonsBasedOnBilling();

					// When a server dialog was shown, the fan app does not open the article here.
					// The user stays on the menu with the dialog.
					if (wikiApplication.mFanApp == true) {
						if (gotDialogMessage == false) {
							wikiApplication.setGlobalQueryInPrepartionForLoading(this, wikiApplication.mFanApp_TopicName);

							startActivityForResult(new Intent(this, wiki_ArticleTabs.class), 3);
						}
					}
					
					break;
				// The error message comes before its title in the stream. The activity finishes
				// after showing them.
				case Utilities.GENERIC_CUSTOM_ERROR:
					Log.e("android_wiki2_library",
						  "wiki_MainMenu.onHTTPRequestDone(): got GENERIC_CUSTOM_ERROR");
					String errorMsg = dis.readUTF();
					String errorTitle = dis.readUTF();
					Toast.makeText(this, errorTitle + ": " + errorMsg, Toast.LENGTH_LONG).show();
					finish();
					break;
				default:
					Log.e("android_wiki2_library",
						 "wiki_MainMenu.onHTTPRequestDone(): " + 
						  "Failed with status=" + status);
					Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
					finish();
				}
			} catch (IOException e) {
				Log.e("android_wiki2_library",
					 "wiki_MainMenu.onHTTPRequestDone(): " + 
					  "IOException: " + e);
				Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
				finish();
			}
			break;
		}
	}
	
	/**
	 * Status messages are ignored.
	 */
	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {
	}

	/**
	 * Progress updates are ignored.
	 */
	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt,
			int numberOfBytesReceived) {
	}

	/**
	 * Shows a modal yes/no exit prompt that the back key cannot dismiss. "Yes" finishes the
	 * activity. "No" clears mShowingExitPrompt and calls onResume directly, which is not a
	 * lifecycle pass. With tabs present, that call reopens the fan article with request code 3, so
	 * the loop continues.
	 */
	public void ShowExitPrompt() {
		mShowingExitPrompt = true;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.exit_prompt)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								finish();
							}
						})
				.setNegativeButton(R.string.btn_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								mShowingExitPrompt = false;
								dialog.cancel();
								// Run the onResume() logic again now that
								// the prompt is gone.
								onResume();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
