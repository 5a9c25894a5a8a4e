/*
 * Queries the GeoNames Wikipedia search by title and turns the XML reply into ArticleMini records.
 * MakeCall builds the GET URL, reads the body and resets the results and error state. It then
 * calls Parse, which feeds the text through a SAX reader with this object as the handler. The
 * startTag and endTag callbacks share mCurrentItem: it is created at each entry start, filled by
 * the child tags and appended to mResults at the entry end. A status element with a numeric value
 * sets the error code, which MakeCall turns into HTTP_ERROR.
 */
package com.calvolin.android_wiki2_library.apihandler;

import android.util.Log;

import com.calvolin.android_wiki2_library.data.ArticleMini;
import com.calvolin.android_wiki2_library.local.Language;
import com.calvolin.android_wiki2_library.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class GeoNamesWikiSearchHandler extends AbstractHandler
{
	private int mLanguage;
	private String mQuery;
	private int mNumDesired;
	private Vector<ArticleMini> mResults = new Vector<ArticleMini>();
	/**
	 * Set at each entry start and cleared at its end; the field tags handled in endTag write into
	 * it.
	 */
	private ArticleMini mCurrentItem = null;
	private String mErrorMessageFromGeonames = null;
	/**
	 * Utilities.INT_NONE means no status element was seen; any other value came from a geonames status tag.
	 */
	private int mErrorCodeFromGeonames = Utilities.INT_NONE;

	public GeoNamesWikiSearchHandler(String query, int language, int num) 
	{
		mQuery = query;
		mLanguage = language;
		mNumDesired = num;
	}	

	public Vector<ArticleMini> GetResults() 
	{
		return mResults;
	}

	public int GetErrorCode() 
	{
		return mErrorCodeFromGeonames;
	}

	/**
	 * Returns Utilities.OK or Utilities.HTTP_ERROR, and an empty result list still counts as OK.
	 * Read the results with GetResults afterwards; GetErrorCode gives the GeoNames code when one
	 * was sent.
	 */
	public int MakeCall() throws IOException
	{
		int status = Utilities.OK;

		String urlString = "http://api.geonames.org/wikipediaSearch?";
		urlString += "username=YOUR_GEONAMES_USERNAME";
		urlString += "&lang=" + Language.getTwoLetterLangauageAbbreviation(mLanguage); 
		urlString += "&maxRows=" + mNumDesired;
		urlString += "&title=" + URLEncoder.encode(mQuery, "utf-8");

		URL url = new URL (urlString);
		HttpURLConnection uc = (HttpURLConnection) url.openConnection();
		uc.setInstanceFollowRedirects(true);
		uc.setRequestMethod("GET");
		uc.connect();

		int responseCode = uc.getResponseCode();
		if (responseCode != 200)
		{
			Log.e("android_wiki2_library", "ERROR in GeoNamesWikiSearchHandler: Got rc=" + responseCode + " when connecting to " + urlString); 
			status = Utilities.HTTP_ERROR;
		}
		else
		{
			byte [] rawBytes;
			int returnedDataLength = uc.getContentLength();
			// getContentLength gives -1 when the length is unknown; in that case, and when it is
			// 0, the body is read a byte at a time until end of stream.
			if (returnedDataLength > 0)
			{
				ByteArrayOutputStream received = new ByteArrayOutputStream();
				DataInputStream dis = new DataInputStream(uc.getInputStream());
				byte [] chunk = new byte [4096];
				int bytesRead=0, cursor=0;
				// Reads at most the declared length in chunks of up to 4096 bytes; for 10000 bytes
				// that is 4096, 4096 and 1808. If the stream ends early, the loop stops with fewer
				// bytes.
				while (bytesRead != -1 && cursor < returnedDataLength)
				{
					int bytesToRead = Math.min(chunk.length, returnedDataLength-cursor);
					try
					{
						bytesRead = dis.read(chunk, 0, bytesToRead);
						if (bytesRead > 0)
						{
							received.write(chunk, 0, bytesRead);
							cursor += bytesRead;
						}
					}
					catch (Exception e)
					{
						Log.e("android_wiki2_library", "ERROR in GeoNamesWikiSearchHandler: Got " + e.toString() + " when fetcing from " + urlString); 
						uc.disconnect();
						return Utilities.HTTP_ERROR;
					}
				}
				rawBytes = received.toByteArray();
			}
			else
			{
				ByteArrayOutputStream received = new ByteArrayOutputStream();
				DataInputStream dis = new DataInputStream(uc.getInputStream());
				int b = dis.read();
				while (b != -1)
				{
					received.write(b);
					b = dis.read();
				}

				rawBytes = received.toByteArray();
			}

			String xmlResult = new String(rawBytes, "utf-8");
			if (xmlResult.length() == 0)
			{
				Log.e("android_wiki2_library", "ERROR in GeoNamesWikiSearchHandler: Got 0-length xmlResult when connecting to " + urlString); 
				status = Utilities.HTTP_ERROR;
			}
			else
			{
				// Reset before parsing so that an earlier call's items or error do not carry into
				// this one.
				mResults.clear();
				mErrorCodeFromGeonames = Utilities.INT_NONE;
				mErrorMessageFromGeonames = null;
				Parse(this, xmlResult);
				// GeoNames can report an error inside a 200 reply, and a status element is the
				// only thing that moves the code off INT_NONE.
				if (mErrorCodeFromGeonames != Utilities.INT_NONE)
				{
					Log.e("android_wiki2_library", "ERROR in GeoNamesWikiSearchHandler: Got error (" + 
						mErrorCodeFromGeonames + ") " + mErrorMessageFromGeonames);
					status = Utilities.HTTP_ERROR;
				}
				else if (mResults.size() == 0)
				{
					Log.w("android_wiki2_library", "Warning in GeoNamesWikiSearchHandler: Parsed 0 items");
				}
			}
		}

		uc.disconnect();
		return status;
	}	

	/**
	 * Parse errors are logged and swallowed, so mResults keeps whatever entries were completed
	 * before the failure.
	 */
	private void Parse (AbstractHandler handler, String xml)
	{
		// Trim anything before <geo> tag.
		int i = xml.indexOf("<geo");
		// This also drops any XML declaration before the root; when "<geo" is absent, the text is
		// parsed as it is.
		if (i >= 0)
		{
			xml = xml.substring(i);
		}

		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Don't resolve external entities from untrusted network XML.
			try
			{
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e)
			{
			}
			xr.setContentHandler(handler);
			xr.parse(new InputSource(new StringReader(xml)));		
		}
		catch (Throwable t)
		{
			Log.e("android_wiki2_library", "ERROR in GeoNamesWikiSearchHandler.Parse(): exception " + t.toString() + ". xml=" + xml.substring(0, Math.min(10, xml.length())));
		}
	}

	@Override
	public void startTag(String fullTagName, Attributes attrs)
	{
		try
		{
			// Matches the path "geonames.entry" and any longer path that ends with it.
			if (fullTagName.endsWith("geonames.entry"))
			{
				mCurrentItem = new ArticleMini();
				mCurrentItem.mLanguage = mLanguage;
			}
			else if (fullTagName.endsWith("geonames.status"))
			{
				// The message is kept even when no value attribute is present, but only a value
				// changes the error code.
				mErrorMessageFromGeonames = attrs.getValue("message");
				String value = attrs.getValue("value");
				if (value != null)
				{
					// A non-numeric value throws and is caught below, leaving the code at INT_NONE so
					// the call is treated as success.
					mErrorCodeFromGeonames = Integer.parseInt(value);
				}
			}
	    }
	    catch (Exception e)
	    {
	    	String error = "ERROR in GeoNamesWikiSearchHandler: parsing exception while handling &lt;" + fullTagName + "&gt;";
	    	if (mCurrentItem != null)
	    	{
	    		error += ". mCurrentItem = " + mCurrentItem.mRealTitle;
	    	}
	    	Log.e("android_wiki2_library", error); 
	    }
	}
	

	@Override
	public void endTag(String fullTagName, String text)
	{
		try
		{
			if (fullTagName.endsWith("entry.title"))
			{
				mCurrentItem.mRealTitle = text;
			}
			else if (fullTagName.endsWith("entry.summary"))
			{
				mCurrentItem.mSummary = text;
			}
			else if (fullTagName.endsWith("entry.thumbnailImg"))
			{
				mCurrentItem.mFirstPicURL = text;
			}
			else if (fullTagName.endsWith("entry.distance"))
			{
				// Empty or non-numeric text throws, here and for the rank below; the field is then
				// left as it was, and the catch logs only non-empty text.
				mCurrentItem.mDistanceAway = Double.parseDouble(text);
			}
			else if (fullTagName.endsWith("entry.rank"))
			{
				mCurrentItem.mPopularity = Integer.parseInt(text);
			}
			else if (fullTagName.endsWith("geonames.entry"))
			{
				// An item is kept only once its closing tag arrives, so an entry cut off by a
				// parse error is dropped.
				mResults.add(mCurrentItem);
				mCurrentItem = null;
			}
	    }
	    catch (Exception e)
	    {
	    	if (text != null && text.length() > 0)  // i.e, worthy of an exception
	    	{
	    		Log.e("android_wiki2_library", "ERROR in GeoNamesWikiSearchHandler: parsing exception while handling &lt;" + fullTagName + 
	    			"&gt; of item " + mCurrentItem.mRealTitle + ". Got: " + text);
	    	}
	    }
	}
}
