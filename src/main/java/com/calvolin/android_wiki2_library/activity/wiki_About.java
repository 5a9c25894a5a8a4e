/*
 * The About screen: it puts the about layout on the shared base screen, gives the About title and
 * its ad chance, and asks for an ad refresh on every resume.
 */
package com.calvolin.android_wiki2_library.activity;

import android.os.Bundle;
import android.view.View;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.ads.Ads;

public class wiki_About extends _wiki_BonfireActivity {

	@Override
	View[] getAllButtonsAndImageViews() {
		// An empty array leaves the base screen no views to release on destroy.
		return new View[] {};
	}

	@Override
	public int getChanceOfShowingAd() {
		return Ads.mChanceOfShowingAd_About;
	}

	@Override
	String getDefaultWindowTitle() {
		return getString(R.string.about_title);
	}

	@Override
	boolean callRefreshAdOnResume() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
