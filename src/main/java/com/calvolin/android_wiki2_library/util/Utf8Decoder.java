package com.calvolin.android_wiki2_library.util;

import java.nio.charset.StandardCharsets;

/**
 * The byte step of Utilities.DB64AD: UTF-8 bytes back to text, reversing Utf8Encoder.encode.
 */
public class Utf8Decoder {

	public static String decode(byte[] bytes) {
		// Malformed bytes become replacement characters rather than an exception.
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
