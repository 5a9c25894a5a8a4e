/*
 * Calls each of the four search handlers once against the stub server and checks what MakeCall
 * returns and what the handler then holds. Every call follows the same order: build the handler
 * with its query, call MakeCall, then read GetResults or GetErrorCode. The results are read only
 * after MakeCall has returned 0.
 */
package com.calvolin.android_wiki2_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvolin.android_wiki2_library.apihandler.GeoNamesWikiSearchHandler;
import com.calvolin.android_wiki2_library.apihandler.InfochimpsWikiSearchHandler;
import com.calvolin.android_wiki2_library.apihandler.OpenSearchWikiSearchJSONHandler;
import com.calvolin.android_wiki2_library.apihandler.OpenSearchWikiSearchXMLHandler;
import com.calvolin.android_wiki2_library.data.ArticleMini;
import com.calvolin.android_wiki2_library.local.Language;

import java.util.List;

import org.junit.Test;

public class ApiHandlerTest extends AppTestBase {

	@Test
	public void publicCallsReturnParsedResults() throws Exception {
		OpenSearchWikiSearchXMLHandler xml = new OpenSearchWikiSearchXMLHandler("Golden", Language.LANGUAGE_EN, 5);
		assertEquals(0, xml.MakeCall());
		ArticleMini bridge = xml.GetResults().get(0);
		assertEquals(1, xml.GetResults().size());
		assertEquals("Golden Gate Bridge", bridge.mRealTitle);
		assertTrue(bridge.mSummary.startsWith("The Golden Gate Bridge spans"));
		assertTrue(bridge.mFirstPicURL.contains("w=50&h=33"));
		// The aspect ratio comes from the picture URL's size, w=50 and h=33, so 50/33 is about
		// 1.515; the tolerance of 0.001 allows for float rounding.
		assertEquals(50f / 33, bridge.mFirstPicAspectRatio, 0.001);

		OpenSearchWikiSearchJSONHandler json = new OpenSearchWikiSearchJSONHandler("E", Language.LANGUAGE_EN);
		assertEquals(0, json.MakeCall());
		// The JSON handler's results are plain titles, compared as a list in the order the server
		// gave them.
		assertEquals(List.of("Eiffel Tower", "Explicit content"), json.GetResults());

		GeoNamesWikiSearchHandler geo = new GeoNamesWikiSearchHandler("San Francisco Bay", Language.LANGUAGE_EN, 10);
		assertEquals(0, geo.MakeCall());
		assertEquals(2, geo.GetResults().size());
		// Index 1 is the second of the two geo results, so the order of the stub's answer matters
		// here.
		ArticleMini alcatraz = geo.GetResults().get(1);
		assertEquals("Alcatraz Island", alcatraz.mRealTitle);
		assertTrue(alcatraz.mPopularity >= 3100);
		assertTrue(alcatraz.mFirstPicURL.contains("Alcatraz_Island"));

		InfochimpsWikiSearchHandler chimps = new InfochimpsWikiSearchHandler("Lima");
		assertEquals(0, chimps.MakeCall());
		assertEquals(List.of("Lima Sky"), chimps.GetResults());
	}

	@Test
	public void failingAnswersGiveTheirStatus() throws Exception {
		// The stub knows no French wiki (404); a blank search or title is an error answer.
		assertEquals(1, new OpenSearchWikiSearchXMLHandler("Tour", Language.LANGUAGE_FR, 5).MakeCall());
		assertEquals(1, new OpenSearchWikiSearchJSONHandler("Tour", Language.LANGUAGE_FR).MakeCall());
		assertEquals(5, new OpenSearchWikiSearchJSONHandler("", Language.LANGUAGE_EN).MakeCall());
		GeoNamesWikiSearchHandler geo = new GeoNamesWikiSearchHandler("", Language.LANGUAGE_EN, 10);
		// The geo handler reports a failure as 1 and keeps the server's own code apart, readable
		// through GetErrorCode.
		assertEquals(1, geo.MakeCall());
		assertEquals(14, geo.GetErrorCode());
		assertEquals(5, new InfochimpsWikiSearchHandler("").MakeCall());
	}
}
