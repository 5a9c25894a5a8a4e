package com.calvolin.android_wiki2_library.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.wikiApplication;

/**
 * Base of the list screens: the item list layout with its status row, the fan tab's data
 * ("hardCodedData" extra), the title-bar progress features, the screen's ads, the default title,
 * the search entry started from the global menu and the return from settings.
 */
public abstract class _wiki_BonfireListActivity extends ListActivity implements View.OnClickListener {

	public Ads mAds;
	public ListView mListView;
	public TextView mStatusView;
	public TextView mPleaseWait;
	public boolean mTriedFetching = false;
	public String mHardCodedData = null;
	public boolean mShouldTryInterstitialOnNextFocusChange = false;

	public abstract int getChanceOfShowingAd();

	abstract String getDefaultWindowTitle();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView, as in the base screen.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);

		// ListActivity requires itemlist to hold a ListView with the id android:id/list, or
		// getListView throws.
		setContentView(R.layout.itemlist);
		mListView = getListView();
		mStatusView = (TextView) findViewById(R.id.status);
		mPleaseWait = (TextView) findViewById(R.id.please_wait_label);

		// A fresh start takes the data from the intent. A recreated screen takes it from its saved
		// state, so a fan tab keeps its data after a restart. It stays null when neither has it.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null)
				mHardCodedData = extras.getString("hardCodedData");
		} else {
			mHardCodedData = savedInstanceState.getString("hardCodedData");
		}

		mAds = new Ads(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved value is the one the recreated screen reads back in onCreate.
		outState.putString("hardCodedData", mHardCodedData);
	}

	@Override
	protected void onResume() {
		super.onResume();

		String title = getDefaultWindowTitle();
		if (title != null)
			setTitle(title);

		// Unlike the base screen, list screens refresh the ad on every resume.
		mAds.refreshAd(null, this);
	}

	@Override
	protected void onDestroy() {
		// The ads are released before super tears the screen down.
		mAds.destroy();
		super.onDestroy();
	}

	// Screens with buttons of their own override this.
	public void onClick(View v) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		wikiApplication.HandleGlobalMenuResult(this, requestCode, resultCode, data);
	}
}
