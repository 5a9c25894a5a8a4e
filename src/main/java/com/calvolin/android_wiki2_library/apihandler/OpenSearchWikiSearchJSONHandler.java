/*
 * Asks a language's Wikipedia opensearch API for up to 10 title suggestions in JSON and cuts the
 * titles array out of the reply by string search. The reply is a top-level array whose second
 * element holds the titles; the later arrays, with descriptions and links, are not read.
 */
package com.calvolin.android_wiki2_library.apihandler;

import android.util.Log;

import com.calvolin.android_wiki2_library.data.ArticleMini;
import com.calvolin.android_wiki2_library.local.Language;
import com.calvolin.android_wiki2_library.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class OpenSearchWikiSearchJSONHandler 
{
	private ArrayList<String> mResults = new ArrayList<String>();
	/**
	 * Picks the Wikipedia subdomain through its two-letter code.
	 */
	private int mLanguage;
	private String mPrefix;
	private ArticleMini mCurrentItem = null;

	public OpenSearchWikiSearchJSONHandler(String prefix, int language) 
	{
		mPrefix = prefix;
		mLanguage = language;
	}	

	public ArrayList<String> GetResults() 
	{
		return mResults;
	}

	public int MakeCall() throws IOException
	{
		int status = Utilities.OK;

		String urlString = "http://" + Language.getTwoLetterLangauageAbbreviation(mLanguage) + ".wikipedia.org/w/api.php?action=opensearch";
		urlString += "&search=" + URLEncoder.encode(mPrefix, "utf-8");
		urlString += "&limit=" + "10"; 
		urlString += "&format=" + "json"; 
		URL url = new URL (urlString);
		HttpURLConnection uc = (HttpURLConnection) url.openConnection();
		uc.setInstanceFollowRedirects(true);
		uc.setRequestMethod("GET");
		uc.connect();

		int responseCode = uc.getResponseCode();
		if (responseCode != 200)
		{
			Log.e("android_wiki2_library", "ERROR in OpenSearchWikiSearchHandler: Got rc=" + responseCode + " when connecting to " + urlString); 
			status = Utilities.HTTP_ERROR;
		}
		else
		{
			byte [] rawBytes;
			int returnedDataLength = uc.getContentLength();
			// A positive content length is read in chunks of up to 4096 bytes; otherwise the body
			// is read a byte at a time until end of stream.
			if (returnedDataLength > 0)
			{
				ByteArrayOutputStream received = new ByteArrayOutputStream();
				DataInputStream dis = new DataInputStream(uc.getInputStream());
				byte [] chunk = new byte [4096];
				int bytesRead=0, cursor=0;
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
						Log.e("android_wiki2_library", "ERROR in OpenSearchWikiSearchHandler: Got " + e.toString() + " when fetcing from " + urlString); 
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
				Log.e("android_wiki2_library", "ERROR in OpenSearchWikiSearchHandler: Got 0-length xmlResult when connecting to " + urlString); 
				status = Utilities.HTTP_ERROR;
			}
			else
			{
				mResults.clear();

				// ["Apache","ApartmentSearch.com","ApClassic","AltaVista","ApacheTop/Ten","Apache Hive",
				// "Apache License","Apache Web Server","Apache Drill","APRN"]
				
				int open_bracket = xmlResult.indexOf(",[");
				if (open_bracket == -1)
				{
					Log.e("android_wiki2_library", "ERROR in OpenSearchWikiSearchHandler: no opening ,[. " + urlString);
					status = Utilities.PARSING_ERROR;
				}
				else
				{
					int first_quote = xmlResult.indexOf('\"', open_bracket);
					// An empty titles array, as in ["zz",[],[],[]], has no quote after it, so
					// nothing is added and the status stays OK.
					if (first_quote >= 0)
					{
						// Last quote of the titles' array, before the descriptions' and links' arrays.
						int last_quote = xmlResult.indexOf("\"]", first_quote);
						String good_stuff = xmlResult.substring(first_quote+1, last_quote);
						// Trace: for ["ap",["Apache","AltaVista"],...], good_stuff is
						// Apache","AltaVista, which splits into Apache and AltaVista; a single
						// title gives one piece.
						String [] words = good_stuff.split("\",\"");
						for (String w : words)
						{
							mResults.add(w.trim());
						}
					}

					if (mResults.size() == 0)
					{
						Log.w("android_wiki2_library", "Warning in OpenSearchWikiSearchHandler: Parsed 0 items");
					}
				}
			}
		}

		uc.disconnect();
		return status;
	}	
	


}
