/*
 * Holds process-wide state that screens read through static fields, set once in onCreate: device
 * size, package and meta-data values, helper libraries, stored upgrade state and user settings,
 * then empty adapter caches and cleared article fields. Screens route global menu items, and the
 * results of the screens those items start, through HandleGlobalMenuOptions and
 * HandleGlobalMenuResult. A return from settings rereads the preferences, drops cached lists and
 * jumps to the main menu. Upgrade flags and the viewed-article count are written to the "Prefs"
 * preferences with commit, so they survive a restart.
 */
package com.calvolin.android_wiki2_library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tapjoy.TapjoyConnect;
import com.calvolin.android_wiki2_library.activity.wiki_About;
import com.calvolin.android_wiki2_library.activity.wiki_ArticleTabs;
import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.activity.wiki_Preferences;
import com.calvolin.android_wiki2_library.activity.wiki_SimpleTextEntry;
import com.calvolin.android_wiki2_library.adapter.ArticleMiniListAdapter;
import com.calvolin.android_wiki2_library.adapter.ChatMsgListAdapter;
import com.calvolin.android_wiki2_library.adapter.GalleryAdapter;
import com.calvolin.android_wiki2_library.adapter.HistoryListAdapter;
import com.calvolin.android_wiki2_library.adapter.NewsListAdapter;
import com.calvolin.android_wiki2_library.adapter.TwitterListAdapter;
import com.calvolin.android_wiki2_library.adapter.YouTubeListAdapter;
import com.calvolin.android_wiki2_library.billing.wiki_Billing;
import com.calvolin.android_wiki2_library.data.Wiki2AppTabs;
import com.calvolin.android_wiki2_library.db.History;
import com.calvolin.android_wiki2_library.db.WikiMobileDbHelper;
import com.calvolin.android_wiki2_library.facebook.FB_Main;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.local.Language;
import com.calvolin.android_wiki2_library.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * The application object and the state the screens share. Per-app settings come from the
 * application's meta-data, user settings from the default preferences, and the stored upgrade
 * state from the "Prefs" preferences.
 */
public class wikiApplication extends Application {

	// Request code of the search entry started from the global menu; the base screens handle it.
	public static final int REQUEST_CODE_SEARCH = 9;
	// Request code of the settings screen; on its return the base screens apply the settings.
	public static final int REQUEST_CODE_SETTINGS = 2;

	// Device and app
	public static Context mContext;
	public static int mSDKLevel;
	/**
	 * Screen width and height in pixels, read once at startup from the display metrics.
	 */
	public static int mWidth;
	public static int mHeight;
	public static String mPackageName;
	/**
	 * The versionCode and versionName of the installed package; both keep their defaults if the
	 * package lookup throws.
	 */
	public static int mAppVersion;
	public static String mMarketVersion;
	public static int mSiteId;
	public static int mSubId;
	public static int mCarrier;
	public static boolean mFanApp;
	/**
	 * True when some installed app can open the market details link of this package.
	 */
	public static boolean mCanHandleMarketIntent;
	public static boolean mRunningUsingDebugKey = false;
	public static BitmapFactory.Options mBFOptions;
	public static WikiMobileDbHelper mDbHelper;
	public static GoogleAnalyticsTracker mGoogleAnalyticsTracker;
	public static FB_Main mFB_Main;
	public static TapjoyConnect mTJConnectInstance;
	public static String mMarketInstallReferrer;

	// User settings
	public static int mCurrentWikiLanguage;
	/**
	 * Defaults when a key is absent: filter on, article of the day off, Facebook persona on.
	 */
	public static boolean mAdultContentFilter;
	public static boolean mArticleOfTheDay;
	public static boolean mChatUseFacebookPersona;
	public static String mChatUserId;
	public static String mChatProfileMsg;

	// Upgrade state; nothing turns mProSKU on
	public static boolean mUpgraded = false;
	public static boolean mUpgradedViaATT = false;
	public static boolean mProSKU = false;
	/**
	 * Null after onCreate; the downgrade menu item does nothing while it stays null.
	 */
	public static wiki_Billing mWikiBilling;

	// Startup settings from the server
	public static boolean mNeedToReadStartupSettings;
	/**
	 * Set to true at the end of onCreate, together with mNeedToReadStartupSettings, in each new
	 * process.
	 */
	public static boolean mAppStartingUp;
	public static boolean mReportedMainMenu;
	public static boolean mServerEnabledInAppBilling;
	public static int mFirstFeedBackPromptNUAThreshold;
	public static int mSubsequentFeedBackPromptNUAThreshold;
	public static int mTapJoyNUA;
	public static String mFanApp_TopicName;
	public static Wiki2AppTabs[] mFanAppTabs;
	public static int mFreeLimit;
	public static int mMRC;
	public static String mMarketGoogleAccount;
	public static String mMarketBillingPublicKey;
	public static String mFB_Permissions;
	public static long mServerTimeSyncOffset;
	public static String mAdWhirlKey;
	public static String mMoPubKey_Banner;
	public static String mMoPubKey_Interstitial;
	public static String mMillennialKey;
	public static String mInneractiveKey;
	public static String mInMobiKey;

	// The server's dialog message
	public static String mDialogMessage;
	public static String mDialogTitle;
	public static Drawable mDialogIcon;
	public static String mDialogIntentAction;
	public static String mDialogIntentUri;
	/**
	 * When set, CreateDialog drops the cancel button and makes the dialog not cancelable.
	 */
	public static boolean mDialogForceIntent;

	// Article globals
	public static String mQuery;
	public static String mTitle;
	public static byte mReal;
	public static boolean mIsSearchResults;
	public static int mSize;
	public static int mSource;
	public static String mLastRandomTitle;
	public static boolean mArticleBodyNeedsToRefresh;

	// Counters sent to the server
	public static int mNumUserActions;
	/**
	 * Stored as "nav" in the "Prefs" preferences by IncrementNAV and read back in onCreate.
	 */
	public static int mNumArticlesViewed;

	// Location
	public static double[] mLatLon;
	public static String mZipCode;

	// Debug switches (the dot-commands of the main menu)
	public static boolean mDebugMemory;
	public static boolean mDebugTasks;
	public static boolean mDebugNoImages;
	public static boolean mDebugGPS;
	public static boolean mDebugServerCache;
	public static boolean mDebugUpgrade;
	public static boolean disableProxy;
	public static boolean disableConnections;

	// Adapter caches, keyed by query (or by the fan tab's data)
	public static HashMap<String, GalleryAdapter> mGalleryAdapters;
	public static HashMap<String, NewsListAdapter> mNewsListAdapters;
	public static HashMap<String, TwitterListAdapter> mTwitterListAdapters;
	public static HashMap<String, YouTubeListAdapter> mYouTubeListAdapters;
	public static HashMap<String, ChatMsgListAdapter> mChatMsgListAdapters;
	public static ArticleMiniListAdapter[] mTrendingListAdapters;	// indexed by time frame
	/**
	 * These single-list adapters start null and are set back to null when settings change, so a
	 * screen using one must be ready to rebuild it.
	 */
	public static ArticleMiniListAdapter mPopularListAdapter;
	public static ArticleMiniListAdapter mLiveFeedListAdapter;
	public static ArticleMiniListAdapter mNearMeListAdapter;
	public static HistoryListAdapter mHistoryListAdapter;

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first because ReadSettings, called later in this method, gets the default
		// preferences through mContext.
		mContext = getApplicationContext();
		mSDKLevel = Build.VERSION.SDK_INT;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;

		mPackageName = getPackageName();
		try {
			// Flags 0 is enough for versionCode and versionName; the meta-data needs the separate
			// GET_META_DATA lookup below.
			PackageInfo pi = getPackageManager().getPackageInfo(mPackageName, 0);
			mAppVersion = pi.versionCode;
			mMarketVersion = pi.versionName;

			ApplicationInfo ai = getPackageManager().getApplicationInfo(mPackageName, PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// getInt and getBoolean return 0 or false when a key is missing from the meta-data.
			mSiteId = bundle.getInt("site_id");
			mSubId = bundle.getInt("sub_id");
			mFanApp = bundle.getBoolean("fan_app");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("android_wiki2_library", "wikiApplication.onCreate(): " + e);
		}

		// The carrier code of this build: the free Android app from the Market, on any network.
		mCarrier = Utilities.ANDROID_FREE;

		mCanHandleMarketIntent = Utilities.isIntentHandlerAvailable(this,
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName)));

		mBFOptions = new BitmapFactory.Options();

		mDbHelper = new WikiMobileDbHelper(this).open();

		mGoogleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
		mGoogleAnalyticsTracker.startNewSession("UA-0000000-0", this);

		mFB_Main = new FB_Main();
		mRunningUsingDebugKey = Utilities.signedWithDebugKey(this, wikiApplication.class);

		TapjoyConnect.requestTapjoyConnect(this, "TAPJOY_APP_ID", "TAPJOY_SECRET_KEY");
		mTJConnectInstance = TapjoyConnect.getTapjoyConnectInstance();

		// The locale-based country data and number formats are set up before ReadSettings, whose
		// default language is also deduced from the locale.
		Country.deduceStuffBasedOnLocale();
		Country.setNumberFormattersBasedOnLocale();

		ReadSettings();

		// Mode 0 is MODE_PRIVATE. Missing keys mean not upgraded on either route and zero articles
		// viewed.
		SharedPreferences settings = getSharedPreferences("Prefs", 0);
		mUpgraded = settings.getBoolean("upgraded", false);
		mUpgradedViaATT = settings.getBoolean("upgraded_via_att", false);
		mNumArticlesViewed = settings.getInt("nav", 0);

		mGalleryAdapters = new HashMap<String, GalleryAdapter>();
		mNewsListAdapters = new HashMap<String, NewsListAdapter>();
		mTwitterListAdapters = new HashMap<String, TwitterListAdapter>();
		mYouTubeListAdapters = new HashMap<String, YouTubeListAdapter>();
		mChatMsgListAdapters = new HashMap<String, ChatMsgListAdapter>();
		// Three empty slots, one for each time-frame constant of the trending tabs.
		mTrendingListAdapters = new ArticleMiniListAdapter[3];
		mPopularListAdapter = null;
		mLiveFeedListAdapter = null;
		mNearMeListAdapter = null;
		mHistoryListAdapter = null;

		// Starts with no query, title or random title, so nothing is loaded until a screen sets a
		// query.
		clearArticleGlobals();
		mFanAppTabs = null;
		mWikiBilling = null;
		mReportedMainMenu = false;
		mNeedToReadStartupSettings = true;
		mAppStartingUp = true;
	}

	// Reads the user's settings (res/xml/preferences.xml and the chat settings) from the default preferences.
	private static void ReadSettings() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The language is stored as a string. When it is absent, the locale's code is formatted
		// and parsed back, so a deduced 3 becomes "3" and then 3 again. A stored value that is not
		// an integer makes parseInt throw NumberFormatException.
		mCurrentWikiLanguage = Integer.parseInt(sp.getString("language", Integer.toString(Language.deduceLanguageBasedOnLocale())));
		mAdultContentFilter = sp.getBoolean("adult_content_filter", true);
		mArticleOfTheDay = sp.getBoolean("page_of_the_day", false);
		mChatUseFacebookPersona = sp.getBoolean("use_facebook_persona", true);
		mChatUserId = sp.getString("chat_user_id", null);
		mChatProfileMsg = sp.getString("chat_prof_msg", null);
	}

	public static String getGlobalQuery() {
		return mQuery;
	}

	// The query the article screens load next; a real title (not the random page) goes into History.
	public static void setGlobalQueryInPrepartionForLoading(Activity activity, String query) {
		mQuery = query;
		// The query is compared with the localized random-page label, so only real titles are
		// marked in History. A null query is stored but not recorded.
		if (query != null && !query.equals(activity.getString(R.string.wikipedia_random_page)))
			History.MarkViewed(query);
	}

	/**
	 * Resets the query, title and other article fields, but leaves mArticleBodyNeedsToRefresh as
	 * it is.
	 */
	public static void clearArticleGlobals() {
		mQuery = null;
		mTitle = null;
		mReal = 0;
		mIsSearchResults = false;
		mSize = 0;
		mSource = 0;
		mLastRandomTitle = null;
	}

	/**
	 * Clears the four query-keyed caches; the chat cache and the single-list adapters are cleared
	 * only by UserChangedSettings.
	 */
	public static void clearQueryBasedAdapters() {
		mGalleryAdapters.clear();
		mNewsListAdapters.clear();
		mTwitterListAdapters.clear();
		mYouTubeListAdapters.clear();
	}

	/**
	 * True when either stored upgrade flag, or mProSKU, is set.
	 */
	public static boolean getsAllFeatures() {
		return mUpgraded || mUpgradedViaATT || mProSKU;
	}

	/**
	 * mDebugUpgrade forces the upgrade path on even when neither billing route is available.
	 */
	public static boolean ShouldShowUpgradePath() {
		return mDebugUpgrade || wiki_Billing.CanUpgradeViaMarket() || wiki_Billing.CanUpgradeViaATT();
	}

	public static void JumpToMainMenu(Activity activity) {
		Intent intent = new Intent(activity, wiki_MainMenu.class);
		// CLEAR_TOP finishes the screens above an existing main menu, and SINGLE_TOP hands the
		// intent to that instance instead of creating a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}

	// Applies changed settings: reads them again and drops the lists fetched with the old ones.
	public static void UserChangedSettings(Activity activity) {
		// Settings are reread first, so lists rebuilt later use the new language and filter.
		ReadSettings();
		clearQueryBasedAdapters();
		mChatMsgListAdapters.clear();
		// A fresh three-slot array drops every cached trending adapter at once.
		mTrendingListAdapters = new ArticleMiniListAdapter[3];
		mPopularListAdapter = null;
		mLiveFeedListAdapter = null;
		mNearMeListAdapter = null;
	}

	public static void HandleGlobalMenuOptions(Activity activity, MenuItem item) {
		int id = item.getItemId();
		// Uses an if-else chain because resource IDs in a library module are not final, so they
		// cannot be used as switch labels.
		if (id == R.id.menu_home) {
			JumpToMainMenu(activity);
		} else if (id == R.id.menu_search) {
			Intent intent = new Intent(activity, wiki_SimpleTextEntry.class);
			intent.putExtra("Instructions", activity.getString(R.string.enter_new_search));
			intent.putExtra("InputType", InputType.TYPE_CLASS_TEXT);
			intent.putExtra("Special", wiki_SimpleTextEntry.SPECIAL_WIKI_AUTOCOMPLETE);
			// The entered text comes back through the starting screen's onActivityResult under
			// REQUEST_CODE_SEARCH, in the "Entry" extra.
			activity.startActivityForResult(intent, REQUEST_CODE_SEARCH);
		} else if (id == R.id.menu_settings) {
			activity.startActivityForResult(new Intent(activity, wiki_Preferences.class), REQUEST_CODE_SETTINGS);
		} else if (id == R.id.menu_about) {
			activity.startActivity(new Intent(activity, wiki_About.class));
		} else if (id == R.id.menu_downgrade && mWikiBilling != null) {
			mWikiBilling.BeginDowngradeFlow(activity);
		}
	}

	// Results of the screens the global menu starts: the search entered opens its article; back from
	// the settings screen, they are applied and the main menu shows.
	public static void HandleGlobalMenuResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// A cancelled search, or one with no data, matches neither branch and does nothing.
		if (requestCode == REQUEST_CODE_SEARCH && resultCode == Activity.RESULT_OK && data != null) {
			setGlobalQueryInPrepartionForLoading(activity, data.getStringExtra("Entry"));
			activity.startActivity(new Intent(activity, wiki_ArticleTabs.class));
		} else if (requestCode == REQUEST_CODE_SETTINGS) {
			mFanAppTabs = null;
			UserChangedSettings(activity);
			JumpToMainMenu(activity);
		}
	}

	// The server's dialog message, offering its intent when it has one.
	public static Dialog CreateDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(mDialogTitle).setMessage(mDialogMessage);
		if (mDialogIcon != null)
			builder.setIcon(mDialogIcon);
		// A null or empty action gives a plain message with a single OK button.
		if (mDialogIntentAction != null && mDialogIntentAction.length() > 0) {
			builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The action and URI are read from the static fields when the user taps, not
					// when the dialog is built.
					activity.startActivity(new Intent(mDialogIntentAction, Uri.parse(mDialogIntentUri)));
				}
			});
			// With a forced intent, OK is the only way out: there is no cancel button and Back
			// does not close the dialog.
			if (mDialogForceIntent)
				builder.setCancelable(false);
			else
				builder.setNegativeButton(R.string.btn_cancel, null);
		} else {
			builder.setPositiveButton(R.string.btn_ok, null);
		}
		return builder.create();
	}

	public void UserAcceptedEULA() {
		// commit writes synchronously, so the flag is stored before the call returns.
		getSharedPreferences("Prefs", 0).edit().putBoolean("EULA_Agreed", true).commit();
	}

	public void SaveUserUpgrade(boolean viaATT) {
		if (viaATT)
			mUpgradedViaATT = true;
		else
			mUpgraded = true;
		// Only the flag for the given route changes; the other flag is kept, and both are then
		// written.
		SaveUpgradeState();
	}

	public void SaveUserDowngrade(boolean viaATT) {
		if (viaATT)
			mUpgradedViaATT = false;
		else
			mUpgraded = false;
		SaveUpgradeState();
	}

	private void SaveUpgradeState() {
		// Both flags are written in a single commit.
		getSharedPreferences("Prefs", 0).edit()
			.putBoolean("upgraded", mUpgraded)
			.putBoolean("upgraded_via_att", mUpgradedViaATT)
			.commit();
	}

	// Reads the message and title of a status 9 answer and shows them.
	public void ReadAndToastGenericErrorStatus(Activity activity, DataInputStream dis) {
		try {
			// Reads two modified-UTF-8 strings, the message first and then the title. A short
			// stream throws an IOException, which is logged and nothing is shown.
			String errorMsg = dis.readUTF();
			String errorTitle = dis.readUTF();
			Toast.makeText(activity, errorTitle + ": " + errorMsg, Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Log.e("android_wiki2_library", "ReadAndToastGenericErrorStatus(): " + e);
		}
	}

	// Counts a viewed article.
	public void IncrementNAV(Activity activity) {
		// The count is raised in memory first, then stored under "nav", the key that onCreate
		// reads back.
		mNumArticlesViewed++;
		getSharedPreferences("Prefs", 0).edit().putInt("nav", mNumArticlesViewed).commit();
	}
}
