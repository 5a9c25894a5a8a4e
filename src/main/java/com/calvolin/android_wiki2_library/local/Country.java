/*
 * Reads the device's default Locale and keeps what it finds in shared static fields: a country
 * code, the handset language and three number formatters. The query methods then answer
 * country-based questions from mCountryCode alone: traditional Chinese, the United States, whether
 * postal codes are used, and whether they contain letters. Nothing is per instance.
 * deduceStuffBasedOnLocale must run before any query method, because each one dereferences
 * mCountryCode. setNumberFormattersBasedOnLocale must run before the formatter fields are read,
 * because they stay null until then.
 */
package com.calvolin.android_wiki2_library.local;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Country {
	/**
	 * Written by deduceStuffBasedOnLocale on both of its paths, with "US" when the locale can't be
	 * parsed. Every query method reads it with contains or equalsIgnoreCase, so calling one while
	 * it is still null throws NullPointerException.
	 */
	public static String mCountryCode;
	/**
	 * Null until setNumberFormattersBasedOnLocale runs, like the other two formatter fields.
	 */
	public static NumberFormat mDecimalFormatter;
	/**
	 * Only written when the locale string parses. The fallback path leaves it at its previous
	 * value, which is null if it was never set.
	 */
	public static String mHandsetLanguage;
	public static NumberFormat mNumberFormatter;
	public static NumberFormat mPercentageFormatter;

	/**
	 * Captures Locale.getDefault() at the moment of the call, so the formatters keep that locale's
	 * separators until this method runs again.
	 */
	public static void setNumberFormattersBasedOnLocale() {

		mNumberFormatter = NumberFormat.getInstance(Locale.getDefault());
		mPercentageFormatter = DecimalFormat.getPercentInstance(Locale
				.getDefault());
		mDecimalFormatter = DecimalFormat.getNumberInstance(Locale.getDefault());

		// The percent formatter multiplies by 100 and keeps at most one decimal. In en_US, 0.5
		// formats as "50%", 0.125 as "12.5%" and 0.1234 as "12.3%".
		mPercentageFormatter.setMinimumFractionDigits(0);
		mPercentageFormatter.setMaximumFractionDigits(1);

		// Exactly two decimals, with the locale's own separator. 3 becomes "3.00" in en_US and
		// "3,00" in fr_FR.
		mDecimalFormatter.setMinimumFractionDigits(2);
		mDecimalFormatter.setMaximumFractionDigits(2);
	}

	// Short name, such as "US" or "AU"
	public static void deduceStuffBasedOnLocale() {

		String locale = Locale.getDefault().toString();
		// Rejects language-only locales such as "en" or "fr", whose length is 2 and which have no
		// country part. "en_US" has length 5 and passes on to the split below.
		if ((locale == null) || (locale.length() < 5)) {
			Log.e("android_wiki2_library",
					"deduceStuffBasedOnLocale could not deduce country or handset language - "
							+ locale);
			// The fallback assumes the United States so the query methods still have a code to
			// compare against.
			mCountryCode = "US";
			return;
		}

		final int FIRST_TWO_LETTERS = 2;

		// The language is the first two characters: "fr_CA" gives "fr".
		mHandsetLanguage = locale.substring(0, FIRST_TWO_LETTERS);

		// The country is the part after the language, whatever follows it: "fr_CA" gives "CA", as
		// do "fr_CA_POSIX" and "fr_CA_#Latn".
		mCountryCode = locale.split("_")[1];
	}

	public static boolean prefersTraditionalChinese() {
		// Uses contains rather than equality. The three simplified-script codes are tested first,
		// so a code containing both CN and HK still returns false. "TW" gives true, while "US" and
		// any other unlisted code give false.
		if (mCountryCode.contains("CN")) {
			return false;
		}
		if (mCountryCode.contains("SG")) {
			return false;
		}
		if (mCountryCode.contains("SY")) {
			return false;
		}
		if (mCountryCode.contains("HK")) {
			return true;
		}
		if (mCountryCode.contains("TW")) {
			return true;
		}
		if (mCountryCode.contains("MO")) {
			return true;
		}
		return false;
	}

	public static boolean isUSA() {
		// equalsIgnoreCase means "us" and "Us" also count.
		if (mCountryCode.equalsIgnoreCase("US")) {
			return true;
		}
		return false;
	}

	/**
	 * Whitelist checked case-insensitively, one code at a time. Any code not listed returns false:
	 * "CN" and "CA" both end at the final return false.
	 */
	public static boolean canUsePostalCode() {
		if (mCountryCode.equalsIgnoreCase("AD")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("AR")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("AS")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("AT")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("AU")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("BD")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("BE")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("BG")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("BR")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("CZ")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("DE")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("DK")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("DO")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("ES")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("FI")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("FO")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("FR")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("GB")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("GF")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("GG")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("GL")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("GP")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("GR")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("GT")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("GU")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("GY")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("HR")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("HU")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("IM")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("IN")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("IS")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("IT")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("JE")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("JP")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("LI")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("LK")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("LT")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("LU")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("MC")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("MD")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("MH")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("MK")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("MP")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("MQ")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("MX")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("MY")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("NL")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("NO")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("NZ")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("PH")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("PK")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("PL")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("PM")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("PR")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("PT")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("RE")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("RU")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("SE")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("SI")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("SK")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("SM")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("TH")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("TR")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("US")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("VA")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("VI")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("YT")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("ZA")) {
			return true;
		}

		return false;
	}

	/**
	 * Unlike canUsePostalCode, an unlisted code falls through to true. "US" returns false, "GB"
	 * returns true, and "CN", being unlisted, also returns true.
	 */
	public static boolean postalCodesContainLetters() {
		if (mCountryCode.equalsIgnoreCase("AD")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("AR")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("AS")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("AT")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("AU")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("BD")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("BE")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("BG")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("BR")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("CA")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("CH")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("CZ")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("DE")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("DK")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("DO")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("ES")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("FI")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("FO")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("FR")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("GB")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("GF")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("GG")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("GL")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("GP")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("GR")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("GT")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("GU")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("GY")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("HR")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("HU")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("IM")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("IN")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("IS")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("IT")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("JE")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("JP")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("LI")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("LK")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("LT")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("LU")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("MC")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("MD")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("MH")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("MK")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("MP")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("MQ")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("MX")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("MY")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("NL")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("NO")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("NZ")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("PH")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("PK")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("PL")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("PM")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("PR")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("PT")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("RE")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("RU")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("SE")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("SI")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("SK")) {
			return true;
		}
		if (mCountryCode.equalsIgnoreCase("SM")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("TH")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("TR")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("US")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("VA")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("VI")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("YT")) {
			return false;
		}
		if (mCountryCode.equalsIgnoreCase("ZA")) {
			return false;
		}

		// The default for every code not named above.
		return true;
	}
}
