/*
 * Holds one article's summary record read from a binary stream, along with gallery bitmap state
 * used for display. PopulateFieldsFromDataInputStream fills the fields in a fixed order and then
 * derives mUniqueId from the title, which FindByUniquedId later matches. destroy releases the
 * bitmap. Three orderings are offered: the natural order by popularity, and static comparators by
 * last-viewed time and by distance.
 */
package com.calvolin.android_wiki2_library.data;

import android.graphics.Bitmap;

import com.calvolin.android_wiki2_library.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Vector;

public class ArticleMini implements Comparable<ArticleMini>
{
	public String			mRealTitle			= "";
	public String			mSummary			= "";
	public String			mFirstPicURL		= "";
	public float			mFirstPicAspectRatio;
	public int				mLanguage;
	public boolean			mVulgar;
	public int				mPopularity;
	public long				mLastViewed;
	public double			mDistanceAway;

	public Bitmap			mGalleryBitmap				= null;
	public boolean			mGalleryBitmapError			= false;
	public boolean			mListAdapterTriedFetching	= false;

	// Hash of the real title, used as a local identifier
	public long				mUniqueId					= Utilities.LONG_NONE;

	public ArticleMini()
	{
		super();
	}

	/**
	 * Fields must be read in exactly this order and with these types, because DataInputStream
	 * carries no field tags; a short stream throws EOFException, and a misaligned one fills later
	 * fields with wrong values.
	 */
	public void PopulateFieldsFromDataInputStream(final DataInputStream theDIS)
			throws IOException
	{

		mRealTitle = theDIS.readUTF();
		mSummary = theDIS.readUTF();
		mFirstPicURL = theDIS.readUTF();
		mFirstPicAspectRatio = theDIS.readFloat();
		mLanguage = theDIS.readInt();
		mVulgar = theDIS.readBoolean();
		mPopularity = theDIS.readInt();
		mLastViewed = theDIS.readLong();
		mDistanceAway = theDIS.readDouble();

		// The id is derived only after the title is read, so until this method runs mUniqueId
		// stays LONG_NONE and a lookup by id will not find this object.
		mUniqueId = Utilities.HashStringToLong(mRealTitle);

	}

	/**
	 * Example: popularity 10 against 5 returns -1, so sorting puts the more popular article first;
	 * equal values return 0.
	 */
	public int compareTo(final ArticleMini theAnotherObject)
	{
		// Order in decreasing popularity
		return mPopularity < theAnotherObject.mPopularity ? 1
				: (mPopularity > theAnotherObject.mPopularity ? -1 : 0);
	}

	/**
	 * Scans linearly and returns the first match; a null list or no match gives null.
	 */
	public static ArticleMini FindByUniquedId(
			final Vector<ArticleMini> theList, final long theUniqueId)
	{
		if (theList != null)
		{
			for (ArticleMini article : theList)
			{
				if (article.mUniqueId == theUniqueId) return article;
			}
		}
		return null;
	}

	public void destroy()
	{
		if (mGalleryBitmap != null)
		{
			// recycle frees the pixel memory, and the reference is then cleared so the recycled
			// bitmap is not drawn; a second call does nothing.
			mGalleryBitmap.recycle();
		}

		mGalleryBitmap = null;
	}

	// Most recently viewed first
	public static Comparator<ArticleMini>	ArticleMiniLastViewedComparator		= new Comparator<ArticleMini>()
																				{
																					public int compare(
																							final ArticleMini theArticleMini1,
																							final ArticleMini theArticleMini2)
																					{
																						return (theArticleMini1.mLastViewed < theArticleMini2.mLastViewed) ? 1
																								: ((theArticleMini1.mLastViewed > theArticleMini2.mLastViewed) ? -1
																										: 0);
																					}
																				};

	// Nearest first
	public static Comparator<ArticleMini>	ArticleMiniDistanceAwayComparator	= new Comparator<ArticleMini>()
																				{
																					public int compare(
																							final ArticleMini theArticleMini1,
																							final ArticleMini theArticleMini2)
																					{
																						// A NaN distance makes both tests false, so it
																						// compares as equal to everything.
																						return (theArticleMini1.mDistanceAway < theArticleMini2.mDistanceAway) ? -1
																								: ((theArticleMini1.mDistanceAway > theArticleMini2.mDistanceAway) ? 1
																										: 0);
																					}
																				};
}
