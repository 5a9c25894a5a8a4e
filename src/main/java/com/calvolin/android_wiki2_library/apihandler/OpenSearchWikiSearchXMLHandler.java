/*
 * Asks a language's Wikipedia opensearch API for XML suggestions and turns each Item into an
 * ArticleMini with a title, a description and an optional image. MakeCall reads the whole body and
 * passes it to Parse, which runs a SAX reader with this object as the handler. startTag creates an
 * item and reads the image attributes. endTag fills the text fields and appends the item to
 * mResults when its Item closes, and mCurrentItem is the state the two callbacks share.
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

public class OpenSearchWikiSearchXMLHandler extends AbstractHandler
{
	private int mLanguage;
	private String mQuery;
	private int mNumDesired;
	private Vector<ArticleMini> mResults = new Vector<ArticleMini>();
	private ArticleMini mCurrentItem = null;
	

	public OpenSearchWikiSearchXMLHandler(String query, int language, int num) 
	{
		mQuery = query;
		mLanguage = language;
		mNumDesired = num;
	}	

	public Vector<ArticleMini> GetResults() 
	{
		return mResults;
	}

	/**
	 * Returns HTTP_ERROR for a non-200 code or an empty body, and OK otherwise, even when parsing
	 * fails or finds no items. Each return disconnects first.
	 */
	public int MakeCall() throws IOException
	{
		int status = Utilities.OK;

		String urlString = "http://" + Language.getTwoLetterLangauageAbbreviation(mLanguage) + ".wikipedia.org/w/api.php?action=opensearch";
		urlString += "&search=" + URLEncoder.encode(mQuery, "utf-8");
		urlString += "&limit=" + mNumDesired; 
		urlString += "&format=" + "xml"; 
		
		URL url = new URL (urlString);
		HttpURLConnection uc = (HttpURLConnection) url.openConnection();
		uc.setInstanceFollowRedirects(true);
		uc.setRequestMethod("GET");
		uc.connect();

		int responseCode = uc.getResponseCode();
		if (responseCode == 200)
		{
			// Read the data by hand; the buffer grows as the bytes arrive.
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			DataInputStream dis = new DataInputStream(uc.getInputStream());
			int b = dis.read();
			while (b != -1)
			{
				received.write(b);
				b = dis.read();
			}

			byte [] rawBytes = received.toByteArray();


			String xmlResult = new String(rawBytes, "utf-8");
			if (xmlResult.length() == 0)
			{
				Log.e("android_wiki2_library", "ERROR in OpenSearchWikiSearchXMLHandler: Got 0-length xmlResult when connecting to " + urlString); 
				uc.disconnect();
				return Utilities.HTTP_ERROR;
			}

			// Cleared only here, after the body is read, so a call that fails before this point
			// keeps the previous results.
			mResults.clear();
			Parse (this, xmlResult);
		}
		else
		{
			Log.e("android_wiki2_library", "ERROR in OpenSearchWikiSearchXMLHandler: Got rc=" + responseCode + " when connecting to " + urlString); 
			uc.disconnect();
			return Utilities.HTTP_ERROR;
		}

		uc.disconnect();
		return status;
	}	

	private void Parse(AbstractHandler handler, String xml)
	{
		// Trim anything before <?xml.
		int i = xml.indexOf("<?xml");
		// At index 0 there is nothing to trim, and when "<?xml" is absent the text is parsed as it
		// is.
		if (i > 0)
			xml = xml.substring(i);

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
			// Logs the first and last ten characters to show where the body went wrong; items
			// completed before the failure stay in mResults.
			Log.e("android_wiki2_library", "ERROR in OpenSearchWikiSearchXMLHandler.Parse(): " + t.toString() + ". xmlstart=" + 
				xml.substring(0, Math.min(10, xml.length())) + ". xmlend=" + xml.substring(Math.max(0, xml.length()-10)));
		}
	}

	@Override
	public void startTag(String fullTagName, Attributes attrs)
	{
		try
		{
			// Each Item directly under a Section starts a new record, tagged with the handler's
			// language.
			if (fullTagName.endsWith("Section.Item"))
			{
				mCurrentItem = new ArticleMini();
				mCurrentItem.mLanguage = mLanguage;
			}
			else if (fullTagName.endsWith("Item.Image"))
			{
				mCurrentItem.mFirstPicURL = attrs.getValue("source");
				
				// A missing or non-numeric width or height throws into the catch below after the
				// image URL is already set, so the aspect ratio is not set.
				int width = Integer.parseInt(attrs.getValue("width"));
				int height = Integer.parseInt(attrs.getValue("height"));
				// A zero height skips the ratio instead of dividing by zero; a 50 by 40 image
				// gives a ratio of 1.25.
				if (height != 0)
				{
					mCurrentItem.mFirstPicAspectRatio = (float) width / (float) height;
				}		
			}
	    }
	    catch (Exception e)
	    {
	    	String error = "ERROR in OpenSearchWikiSearchXMLHandler: parsing exception while handling &lt;" + fullTagName + "&gt;";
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
			if (fullTagName.endsWith("Item.Text"))
			{
				mCurrentItem.mRealTitle = text;
			}
			else if (fullTagName.endsWith("Item.Description"))
			{
				mCurrentItem.mSummary = text;
			}
			else if (fullTagName.endsWith("Section.Item"))
			{
				// The finished item is appended only here, so an Item cut short by a parse error
				// is not kept.
				mResults.add(mCurrentItem);
				mCurrentItem = null;
			}
	    }
	    catch (Exception e)
	    {
	    	if (text != null && text.length() > 0)  // i.e, worthy of an exception
	    	{
	    		Log.e("android_wiki2_library", "ERROR in OpenSearchWikiSearchXMLHandler: parsing exception while handling &lt;" + fullTagName + 
	    			"&gt; of item " + mCurrentItem.mRealTitle + ". Got: " + text);
	    	}
	    }
	}
}
