/*
 * Holds one tab's type, display name and data string, with the type taken from the TAB_TYPE_
 * constants numbered 0 to 7.
 */
package com.calvolin.android_wiki2_library.data;

public class Wiki2AppTabs {

	public static final int TAB_TYPE_WIKI = 0;
	public static final int TAB_TYPE_YOUTUBE = 1;
	public static final int TAB_TYPE_GOOGLE_IMAGES = 2;
	public static final int TAB_TYPE_NEWS = 3;
	public static final int TAB_TYPE_TWEETS = 4;
	public static final int TAB_TYPE_TWEETS_BY = 5;
	public static final int TAB_TYPE_CHAT = 6;
	public static final int TAB_TYPE_WEB_PAGE = 7;

	/**
	 * One of the TAB_TYPE_ constants; the constructor does not check its range.
	 */
	public int mTabType;
	public String mTabName;
	public String mTabData;

	public Wiki2AppTabs(final int theTabType, final String theTabName,
			final String theTabData) {
		mTabType = theTabType;
		mTabName = theTabName;
		mTabData = theTabData;
	}

}
