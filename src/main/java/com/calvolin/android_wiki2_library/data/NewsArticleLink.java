/*
 * Holds one news link read from a binary stream, with gallery bitmap state for display; the id
 * hashed from mId after reading lets FindByUniquedId locate the link, and destroy frees the
 * bitmap.
 */
package com.calvolin.android_wiki2_library.data;

import android.graphics.Bitmap;

import com.calvolin.android_wiki2_library.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class NewsArticleLink
{
	/**
	 * The "*" defaults stay in place until PopulateFieldsFromDataInputStream overwrites them.
	 */
	public String		mId					= "*";
	public String		mTitle				= "*";
	public String		mDescription		= "*";
	public String		mSource				= "*";
	public String		mSourceURL			= "*";
	public String		mLink				= "*";
	public String		mThumbnailURL		= "*";
	public long			mPublishedDate;

	public Bitmap		mGalleryBitmap				= null;
	public boolean		mGalleryBitmapError			= false;
	public boolean		mListAdapterTriedFetching	= false;

	public long			mUniqueId					= Utilities.LONG_NONE;

	public NewsArticleLink()
	{
		super();
	}

	/**
	 * Reads seven UTF strings and then a long, in this order; the writer must use the same
	 * sequence.
	 */
	public void PopulateFieldsFromDataInputStream(final DataInputStream theDIS)
			throws IOException
	{

		mId = theDIS.readUTF();
		mTitle = theDIS.readUTF();
		mDescription = theDIS.readUTF();
		mSource = theDIS.readUTF();
		mSourceURL = theDIS.readUTF();
		mLink = theDIS.readUTF();
		mThumbnailURL = theDIS.readUTF();
		mPublishedDate = theDIS.readLong();

		mUniqueId = Utilities.HashStringToLong(mId);

	}

	public static NewsArticleLink FindByUniquedId(
			final Vector<NewsArticleLink> theList, final long theUniqueId)
	{
		if (theList != null)
		{
			for (NewsArticleLink link : theList)
			{
				if (link.mUniqueId == theUniqueId) return link;
			}
		}
		return null;
	}

	/**
	 * Recycles and then clears the bitmap, so repeat calls do nothing.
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
