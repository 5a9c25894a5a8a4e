/*
 * Fetches title completions for a prefix from the Infochimps autocomplete service. It pulls the
 * first string of each completion array out of the JSON body by string search rather than with a
 * JSON parser. MakeCall does the request, reading and parsing in one pass and leaves the titles in
 * mResults for GetResults.
 */
package com.calvolin.android_wiki2_library.apihandler;

import android.util.Log;

import com.calvolin.android_wiki2_library.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class InfochimpsWikiSearchHandler 
{
	private ArrayList<String> mResults = new ArrayList<String>();
	private String mPrefix;

	public InfochimpsWikiSearchHandler(String prefix) 
	{
		mPrefix = prefix;
	}	

	public ArrayList<String> GetResults() 
	{
		return mResults;
	}

	/**
	 * Returns OK, or HTTP_ERROR for a non-200 code, a read failure or an empty body. It returns
	 * PARSING_ERROR when the completions key or an opening bracket is missing.
	 */
	public int MakeCall() throws IOException
	{
		int status = Utilities.OK;

		String urlString = "http://api.infochimps.com/encyclopedic/dbpedia/wikipedia/util/autocomplete_title?";
		urlString += "prefix=" + URLEncoder.encode(mPrefix, "utf-8");
		urlString += "&apikey=YOUR_INFOCHIMPS_API_KEY";
		URL url = new URL (urlString);
		HttpURLConnection uc = (HttpURLConnection) url.openConnection();
		uc.setInstanceFollowRedirects(true);
		uc.setRequestMethod("GET");
		uc.connect();

		int responseCode = uc.getResponseCode();
		if (responseCode != 200)
		{
			Log.e("android_wiki2_library", "ERROR in InfochimpsWikiSearchHandler: Got rc=" + responseCode + " when connecting to " + urlString); 
			status = Utilities.HTTP_ERROR;
		}
		else
		{
			byte [] rawBytes;
			int returnedDataLength = uc.getContentLength();
			// Reads in chunks of up to 4096 bytes when the content length is positive; otherwise
			// it reads byte by byte until end of stream.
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
						Log.e("android_wiki2_library", "ERROR in InfochimpsWikiSearchHandler: Got " + e.toString() + " when fetcing from " + urlString); 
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
				Log.e("android_wiki2_library", "ERROR in InfochimpsWikiSearchHandler: Got 0-length xmlResult when connecting to " + urlString); 
				status = Utilities.HTTP_ERROR;
			}
			else
			{
				mResults.clear();
				
				// Checks only that the text contains the literal {"completions somewhere, not
				// where it appears.
				if (!xmlResult.contains("{\"completions"))
				{
					Log.e("android_wiki2_library", "ERROR in InfochimpsWikiSearchHandler: no completions - got " + xmlResult); 
					status = Utilities.PARSING_ERROR;
				}
				else
				{
				
					// [["affigraph","mac os x utility"],["affinity","greek-origin name","meaning affinity"]]
					
					int open_bracket = xmlResult.indexOf('[');
					if (open_bracket == -1)
					{
						Log.e("android_wiki2_library", "ERROR in InfochimpsWikiSearchHandler: no opening [. " + urlString);
						status = Utilities.PARSING_ERROR;
					}
					else
					{
						int first_quote = xmlResult.indexOf('\"', open_bracket);
						// With no quote after the bracket, as with an empty list, nothing is added
						// and the status stays OK with a warning.
						if (first_quote >= 0)
						{
							int last_quote = xmlResult.lastIndexOf('\"');
							// Everything between the first quote after the bracket and the last
							// quote in the body is split into the completions' arrays, and each
							// gives its first word, the title; a word with an escaped quote is
							// split wrongly.
							String good_stuff = xmlResult.substring(first_quote+1, last_quote);
							// Splits where one inner array closes and the next opens, allowing
							// spaces between. For the sample above, good_stuff is affigraph","mac
							// os x utility"],["affinity","greek-origin name","meaning affinity,
							// which splits into two pieces. Splitting each piece on "," keeps
							// affigraph and affinity.
							String [] words = good_stuff.split("\"\\s*\\]\\s*,\\s*\\[\\s*\"");
							for (String w : words)
							{
								// Words come back URL-escaped; unescape them.
								String final_string = URLDecoder.decode(w.split("\",\"")[0], "utf-8");
								
								// URLDecoder also turns '+' into a space, and a trimmed title is
								// added even when it is empty.
								mResults.add(final_string.trim());
							}
						}

						if (mResults.size() == 0)
						{
							Log.w("android_wiki2_library", "Warning in InfochimpsWikiSearchHandler: Parsed 0 items");
						}
					}
				}
			}
		}
		
		uc.disconnect();
		return status;
	}	
	
}
