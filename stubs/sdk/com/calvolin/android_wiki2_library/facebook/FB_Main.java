// Stand-in for the Facebook sign-in/share helper: nobody is logged in unless a test calls setLoggedInUser; sharing is refused.
package com.calvolin.android_wiki2_library.facebook;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

public class FB_Main {

	private String mUID;
	private String mUserName;
	private String mName;
	private String mPicURL;

	public void setLoggedInUser(String uid, String userName, String name, String picUrl) {
		mUID = uid;
		mUserName = userName;
		mName = name;
		mPicURL = picUrl;
	}

	public void Login(Activity activity, Runnable action) {
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getLoggedInUserUID() {
		return mUID;
	}

	public String getLoggedInUserName() {
		return mUserName;
	}

	public String getLoggedInName() {
		return mName;
	}

	public String getLoggedInUserPicURL() {
		return mPicURL;
	}

	public void ShareArticleInstantly(Activity activity, String title, String thumbnailURL, boolean instantly) {
		cannotShare(activity);
	}

	public void ShareNewsInstantly(Activity activity, String title, String thumbnailURL, String link, boolean instantly) {
		cannotShare(activity);
	}

	public void ShareVideoInstantly(Activity activity, String title, String thumbnailURL, String link, boolean instantly) {
		cannotShare(activity);
	}

	public void SaveImageAndShareInstantly(Activity activity, String title, String imageURL, String thumbnailURL, boolean instantly) {
		cannotShare(activity);
	}

	private void cannotShare(Activity activity) {
		Toast.makeText(activity, "Sharing on Facebook could not be done.", Toast.LENGTH_LONG).show();
	}
}
