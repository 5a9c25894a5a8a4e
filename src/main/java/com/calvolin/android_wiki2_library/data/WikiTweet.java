/*
 * Holds one tweet read from a binary stream, with gallery bitmap state, plus helpers that style a
 * Spannable of the tweet's title. The id hashed from mId after reading lets FindByUniquedId locate
 * the tweet, and destroy frees the bitmap.
 */
package com.calvolin.android_wiki2_library.data;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.calvolin.android_wiki2_library.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class WikiTweet
{
	public String		mId					= "*";
	public String		mTitle				= "*";
	public String		mContentHTML		= "*";
	public String		mAuthor				= "*";
	public String		mAuthorPicURL		= "*";
	public String		mEmbeddedLink		= "*";

	public long			mPublishedDate;

	public Bitmap		mGalleryBitmap				= null;
	public boolean		mGalleryBitmapError			= false;
	public boolean		mListAdapterTriedFetching	= false;

	public long			mUniqueId					= Utilities.LONG_NONE;

	public WikiTweet()
	{
		super();
	}

	public void PopulateFieldsFromDataInputStream(final DataInputStream theDIS)
			throws IOException
	{

		mId = theDIS.readUTF();
		mTitle = theDIS.readUTF();
		mContentHTML = theDIS.readUTF();
		mAuthor = theDIS.readUTF();
		mAuthorPicURL = theDIS.readUTF();
		mEmbeddedLink = theDIS.readUTF();
		mPublishedDate = theDIS.readLong();

		mUniqueId = Utilities.HashStringToLong(mId);

	}

	public static WikiTweet FindByUniquedId(final Vector<WikiTweet> theList,
			final long theUniqueId)
	{
		if (theList != null)
		{
			for (WikiTweet tweet : theList)
			{
				if (tweet.mUniqueId == theUniqueId) return tweet;
			}
		}
		return null;
	}

	public void destroy()
	{
		if (mGalleryBitmap != null)
		{
			mGalleryBitmap.recycle();
		}

		mGalleryBitmap = null;
	}

	/**
	 * Colors only the first occurrence of the embedded link within mTitle, using an opaque ARGB
	 * color; the Spannable must hold the title text so the offsets line up, and nothing happens if
	 * the link is absent.
	 */
	public static void makeLinkBlue(Spannable str, WikiTweet tweet) {
		int start = tweet.mTitle.indexOf(tweet.mEmbeddedLink);
		if(start != -1) {
			str.setSpan(new ForegroundColorSpan(0xFF0084B4), start,
					start + tweet.mEmbeddedLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Example: "New York, City" becomes "New York City"; the whole phrase is bolded if found, then
	 * "York" and "City", while "New" is skipped for having fewer than four characters.
	 */
	public static void boldQueryKeywords(Spannable str, WikiTweet tweet, String query) {
		query = query.replace(",", "");
		boldWord(str, tweet, query);
		String[] keywords = query.split(" ");
		for(String word: keywords) {
			if(word.length() >= 4) {
				boldWord(str, tweet, word);
			}
		}
	}

	public static void boldWord(Spannable str, WikiTweet tweet, String query) {
		// Matching ignores case, but only the first match is bolded; EXCLUSIVE_EXCLUSIVE keeps
		// text inserted at either edge outside the span.
		int start = tweet.mTitle.toLowerCase().indexOf(query.toLowerCase());
		if(start != -1) {
			str.setSpan(new StyleSpan(Typeface.BOLD), start,
					start + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
