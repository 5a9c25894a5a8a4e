package com.calvolin.android_wiki2_library;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/** The host's part: an installed package is signed, which Robolectric's package manager leaves out. */
public class TestwikiApplication extends wikiApplication {
	@Override
	public void onCreate() {
		// This is set before super.onCreate() so that startup already finds the package signed.
		shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[] {new Signature("30820001")};
		super.onCreate();
	}
}
