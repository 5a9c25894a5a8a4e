/*
 * Holds one chat message, read from a binary stream or merged from an earlier copy, plus display
 * colors and profile-picture state. Messages are located in a Vector by their numeric mId, either
 * as an index via MsgListIndex or as the object via FindByUniquedId. GetValuesFromOldItem lets a
 * partial update inherit missing values from the previous version of the same message.
 */
package com.calvolin.android_wiki2_library.data;

import android.graphics.Bitmap;

import com.calvolin.android_wiki2_library.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

public class Wiki2ChatMsg implements Serializable {
	public long mId;
	public String mUserId;
	public String mUserDisplayName;
	public String mProfilePicURL;
	public String mUserProfileMsg;
	public int mSiteId;
	public String mTopic;
	public int mLanguage;
	public String mText;
	public long mCreated;
	public String mConnectorId;
	public int mBot;

	public int mHeaderColor;
	public int mBackgroundColor;

	public Bitmap mProfilePicBitmap = null;
	// to just try once
	public boolean mListAdapterTriedFetching;
	public boolean mProfilePicBitmapError = false;

	/**
	 * Returns the zero-based position of the first message with this id, or -1 if none matches;
	 * unlike FindByUniquedId, it does not accept a null list and throws NullPointerException.
	 */
	public static int MsgListIndex(long theMsgId, Vector<Wiki2ChatMsg> theList) {
		int i = 0;
		for (Wiki2ChatMsg wc : theList) {
			if (wc.mId == theMsgId) {
				return i;
			}
			++i;
		}
		return -1;
	}

	public Wiki2ChatMsg() {
		super();
	}

	/**
	 * Copies only fields that are still null or equal to the unknown sentinel, so values already
	 * set win; mCreated, mConnectorId, mBot, the colors and the bitmap are not merged.
	 */
	public void GetValuesFromOldItem(final Wiki2ChatMsg theOldItem) {
		if (theOldItem != null) {
			if (mProfilePicURL == null) {
				mProfilePicURL = theOldItem.mProfilePicURL;
			}
			if (mId == Utilities.LONG_UNKNOWN) {
				mId = theOldItem.mId;
			}
			if (mUserId == null) {
				mUserId = theOldItem.mUserId;
			}
			if (mUserDisplayName == null) {
				mUserDisplayName = theOldItem.mUserDisplayName;
			}
			if (mUserProfileMsg == null) {
				mUserProfileMsg = theOldItem.mUserProfileMsg;
			}
			if (mSiteId == Utilities.INT_UNKNOWN) {
				mSiteId = theOldItem.mSiteId;
			}
			if (mTopic == null) {
				mTopic = theOldItem.mTopic;
			}
			if (mLanguage == Utilities.INT_UNKNOWN) {
				mLanguage = theOldItem.mLanguage;
			}
			if (mText == null) {
				mText = theOldItem.mText;
			}
		}
	}

	/**
	 * Matches on mId directly, with no hashing, and returns null for a null list or when nothing
	 * matches.
	 */
	public static Wiki2ChatMsg FindByUniquedId(
			final Vector<Wiki2ChatMsg> theList, final long theUniqueId) {
		if (theList != null) {
			for (Wiki2ChatMsg msg : theList) {
				if (msg.mId == theUniqueId) {
					return msg;
				}
			}
		}
		return null;
	}

	/**
	 * Reads in a fixed order; mSiteId and the color fields are not in the stream and keep their
	 * current values.
	 */
	public void PopulateFieldsFromDataInputStream(final DataInputStream theDIS)
			throws IOException {
		mId = theDIS.readLong();
		mUserId = theDIS.readUTF();
		mUserDisplayName = theDIS.readUTF();
		mUserProfileMsg = theDIS.readUTF();
		mProfilePicURL = theDIS.readUTF();
		mTopic = theDIS.readUTF();
		mLanguage = theDIS.readInt();
		mText = theDIS.readUTF();
		mConnectorId = theDIS.readUTF();
		mBot = theDIS.readInt();
		mCreated = theDIS.readLong();
	}

}
