package com.calvolin.android_wiki2_library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.wikiApplication;

/**
 * Base of the screens: the title-bar progress features, the screen's ads, the default title,
 * the server's dialog message, the search entry started from the global menu and the return from settings.
 */
public abstract class _wiki_BonfireActivity extends Activity {

	public Ads mAds;

	// Views whose drawables are let go when the screen is destroyed.
	abstract View[] getAllButtonsAndImageViews();

	public abstract int getChanceOfShowingAd();

	// null keeps the title the screen sets itself.
	abstract String getDefaultWindowTitle();

	abstract boolean callRefreshAdOnResume();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so both come ahead of
		// super.onCreate and the subclass's setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);

		// Made after the window is set up; mAds is null until onCreate has run.
		mAds = new Ads(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		String title = getDefaultWindowTitle();
		if (title != null)
			setTitle(title);

		if (callRefreshAdOnResume())
			mAds.refreshAd(this, null);
	}

	@Override
	protected void onDestroy() {
		// The ads go first, then the views let go of their drawables, and super runs last, while
		// the views still exist.
		mAds.destroy();

		View[] views = getAllButtonsAndImageViews();
		if (views != null) {
			for (View v : views) {
				// A subclass may list a view its layout lacks; null entries and a null array are
				// skipped.
				if (v == null)
					continue;
				v.setBackgroundDrawable(null);
				if (v instanceof ImageView)
					((ImageView) v).setImageDrawable(null);
			}
		}

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id gets the same dialog, the server's message.
		return wikiApplication.CreateDialog(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		wikiApplication.HandleGlobalMenuResult(this, requestCode, resultCode, data);
	}
}
