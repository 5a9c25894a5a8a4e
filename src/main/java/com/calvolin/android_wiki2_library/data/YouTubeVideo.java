/*
 * Holds one video's metadata read from a binary stream, with gallery bitmap state. After reading,
 * it hashes the link into mUniqueId for FindByUniquedId and extracts the video id from the link,
 * which GenerateURLtoSWF appends to an embed address.
 */
package com.calvolin.android_wiki2_library.data;

import android.graphics.Bitmap;

import com.calvolin.android_wiki2_library.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class YouTubeVideo
{
	public String		mLink				= "*";
	public String		mTitle				= "*";
	public String		mDescription		= "*";
	public String		mAuthor				= "*";
	public String		mCategory			= "*";
	public String		mThumbnailURL		= "*";
	/**
	 * The numeric fields start at the unknown sentinels until the stream supplies values.
	 */
	public int			mDurationInSec		= Utilities.INT_UNKNOWN;
	public long			mViewCount			= Utilities.LONG_UNKNOWN;
	public double		mRating				= Utilities.DOUBLE_UNKNOWN;
	public long			mPublishedDate;

	public Bitmap		mGalleryBitmap				= null;
	public boolean		mGalleryBitmapError			= false;
	public boolean		mListAdapterTriedFetching	= false;

	public long			mUniqueId					= Utilities.LONG_NONE;

	public String		mVideoId					= null;

	public YouTubeVideo()
	{
		super();
	}

	public void PopulateFieldsFromDataInputStream(final DataInputStream theDIS)
			throws IOException
	{
		mLink = theDIS.readUTF();
		mTitle = theDIS.readUTF();
		mDescription = theDIS.readUTF();
		mAuthor = theDIS.readUTF();
		mCategory = theDIS.readUTF();
		mThumbnailURL = theDIS.readUTF();
		mDurationInSec = theDIS.readInt();
		mViewCount = theDIS.readLong();
		mRating = theDIS.readDouble();
		mPublishedDate = theDIS.readLong();

		mUniqueId = Utilities.HashStringToLong(mLink);

		// Extract the "v=" query parameter from the link
		mVideoId = mLink;
		final int paramStart = mVideoId.indexOf("v=");
		if (paramStart != -1)
		{
			int paramEnd = mVideoId.indexOf('&', paramStart);
			if (paramEnd == -1)
			{
				paramEnd = mVideoId.length();
			}
			mVideoId = mVideoId.substring(paramStart + 2, paramEnd);
		}
	}

	public static YouTubeVideo FindByUniquedId(
			final Vector<YouTubeVideo> theList, final long theUniqueId)
	{
		if (theList != null)
		{
			for (YouTubeVideo video : theList)
			{
				if (video.mUniqueId == theUniqueId) return video;
			}
		}
		return null;
	}

	public String GenerateURLtoSWF()
	{
		// Meaningful only after PopulateFieldsFromDataInputStream has set mVideoId.
		return "http://www.youtube.com/e/" + mVideoId;
	}

	/**
	 * Recycles and then clears the bitmap; repeat calls do nothing.
	 */
	public void destroy()
	{
		if (mGalleryBitmap != null)
		{
			mGalleryBitmap.recycle();
		}

		mGalleryBitmap = null;
	}
}
