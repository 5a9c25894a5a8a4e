package com.calvolin.android_wiki2_library.util;

import java.nio.charset.StandardCharsets;

/**
 * The byte step of Utilities.EAEB64: the text as UTF-8; ____D.DDD reverses it.
 */
public class ____E {

	public static byte[] EEE(String input) {
		return input.getBytes(StandardCharsets.UTF_8);
	}
}
