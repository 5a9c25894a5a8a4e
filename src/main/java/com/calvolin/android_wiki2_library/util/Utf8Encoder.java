package com.calvolin.android_wiki2_library.util;

import java.nio.charset.StandardCharsets;

/**
 * The byte step of Utilities.EAEB64: the text as UTF-8; Utf8Decoder.decode reverses it.
 */
public class Utf8Encoder {

	public static byte[] encode(String input) {
		// A null input throws NullPointerException.
		return input.getBytes(StandardCharsets.UTF_8);
	}
}
