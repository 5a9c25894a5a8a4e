package com.calvolin.android_wiki2_library.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.calvolin.android_wiki2_library.R;

/**
 * The settings screen of the global menu (res/xml/preferences.xml); the screen that started it
 * applies the settings on its return (wikiApplication.HandleGlobalMenuResult).
 */
public class wiki_Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keys here must match those ReadSettings reads; "language" is kept as a numeric
		// string.
		addPreferencesFromResource(R.xml.preferences);
	}
}
