/*
 * Two independent helpers share this static class. The first converts Simplified Chinese text to
 * Traditional through a ZHConverter that is created lazily and then reused. The second is a table
 * of integer language ids 0 to 35 with their two-letter abbreviations. deduceLanguageBasedOnLocale
 * walks those ids in numeric order and matches each abbreviation against the default locale
 * string, so the id numbering also sets matching priority.
 */
package com.calvolin.android_wiki2_library.local;

import com.spreada.utils.chinese.ZHConverter;

import java.util.Locale;

public class Language {

	/**
	 * Stays null until the first non-null conversion request, then the same instance serves every
	 * later call.
	 */
	public static ZHConverter mZHConverterToTraditional = null;

	public static String convertFromSimplifiedToTraditional(String text)
	{
		// A null input returns at once and does not trigger creating the converter.
		if (text == null) { return null; }
		
		if (mZHConverterToTraditional == null)
		{
			mZHConverterToTraditional = ZHConverter.getInstance(ZHConverter.TRADITIONAL);
		}
		text = mZHConverterToTraditional.convert(text);

		return text;
	}

	/**
	 * Ids are contiguous from 0 so they can double as loop indexes. An earlier id wins when
	 * several abbreviations occur in the locale string.
	 */
	public static final int LANGUAGE_EN = 0;
	public static final int LANGUAGE_FR = 1;
	public static final int LANGUAGE_IT = 2;
	public static final int LANGUAGE_DE = 3;
	public static final int LANGUAGE_ES = 4;
	public static final int LANGUAGE_NL = 5;
	public static final int LANGUAGE_PT = 6;
	public static final int LANGUAGE_PL = 7;
	public static final int LANGUAGE_KO = 8;
	public static final int LANGUAGE_JA = 9;
	public static final int LANGUAGE_ZH = 10;
	public static final int LANGUAGE_RU = 11;
	public static final int LANGUAGE_AR = 12;
	public static final int LANGUAGE_BG = 13;
	public static final int LANGUAGE_CA = 14;
	public static final int LANGUAGE_CS = 15;
	public static final int LANGUAGE_DA = 16;
	public static final int LANGUAGE_EU = 17;
	public static final int LANGUAGE_FA = 18;
	public static final int LANGUAGE_HR = 19;
	public static final int LANGUAGE_ID = 20;
	public static final int LANGUAGE_HE = 21;
	public static final int LANGUAGE_LT = 22;
	public static final int LANGUAGE_HU = 23;
	public static final int LANGUAGE_MS = 24;
	public static final int LANGUAGE_NO = 25;
	public static final int LANGUAGE_RO = 26;
	public static final int LANGUAGE_SK = 27;
	public static final int LANGUAGE_SL = 28;
	public static final int LANGUAGE_SR = 29;
	public static final int LANGUAGE_FI = 30;
	public static final int LANGUAGE_SV = 31;
	public static final int LANGUAGE_TR = 32;
	public static final int LANGUAGE_UK = 33;
	public static final int LANGUAGE_VI = 34;
	public static final int LANGUAGE_VO = 35;
	/**
	 * Must be one more than the highest id. Adding a language needs a new constant, a new case
	 * below, and this count raised.
	 */
	public static final int NUM_LANGUAGES = 36;

	/**
	 * Any id outside 0 to 35, such as -1 or 36, falls to the default and yields "en".
	 */
	public static String getTwoLetterLangauageAbbreviation(int language) {
		switch (language) {
		case LANGUAGE_EN:
			return "en";
		case LANGUAGE_FR:
			return "fr";
		case LANGUAGE_IT:
			return "it";
		case LANGUAGE_DE:
			return "de";
		case LANGUAGE_ES:
			return "es";
		case LANGUAGE_NL:
			return "nl";
		case LANGUAGE_PT:
			return "pt";
		case LANGUAGE_PL:
			return "pl";
		case LANGUAGE_KO:
			return "ko";
		case LANGUAGE_JA:
			return "ja";
		case LANGUAGE_ZH:
			return "zh";
		case LANGUAGE_RU:
			return "ru";
		case LANGUAGE_AR:
			return "ar";
		case LANGUAGE_BG:
			return "bg";
		case LANGUAGE_CA:
			return "ca";
		case LANGUAGE_CS:
			return "cs";
		case LANGUAGE_DA:
			return "da";
		case LANGUAGE_EU:
			return "eu";
		case LANGUAGE_FA:
			return "fa";
		case LANGUAGE_HR:
			return "hr";
		case LANGUAGE_ID:
			return "id";
		case LANGUAGE_HE:
			return "he";
		case LANGUAGE_LT:
			return "lt";
		case LANGUAGE_HU:
			return "hu";
		case LANGUAGE_MS:
			return "ms";
		case LANGUAGE_NO:
			return "no";
		case LANGUAGE_RO:
			return "ro";
		case LANGUAGE_SK:
			return "sk";
		case LANGUAGE_SL:
			return "sl";
		case LANGUAGE_SR:
			return "sr";
		case LANGUAGE_FI:
			return "fi";
		case LANGUAGE_SV:
			return "sv";
		case LANGUAGE_TR:
			return "tr";
		case LANGUAGE_UK:
			return "uk";
		case LANGUAGE_VI:
			return "vi";
		case LANGUAGE_VO:
			return "vo";
		default:
			return "en";
		}
	}

	// Returns the first language whose abbreviation occurs in the default locale, English otherwise
	public static final int deduceLanguageBasedOnLocale() {
		String currentLocale = Locale
				.getDefault().toString();
		
		// For "pt_BR", ids 0 to 5 find no match and id 6 matches "pt", so the result is 6. The
		// match is case-sensitive, so "ca_ES" skips "es" at id 4 and returns 14 for "ca".
		for (int i = 0; i < Language.NUM_LANGUAGES; i++) {
			if (currentLocale.contains(Language
					.getTwoLetterLangauageAbbreviation(i))) {
				return i;
			}
		}
		// Reached only when none of the 36 abbreviations occurs anywhere in the locale string.
		return Language.LANGUAGE_EN;
	}
}
