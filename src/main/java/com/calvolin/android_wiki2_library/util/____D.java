package com.calvolin.android_wiki2_library.util;

import java.nio.charset.StandardCharsets;

/**
 * The byte step of Utilities.DB64AD: UTF-8 bytes back to text, reversing ____E.EEE.
 */
public class ____D {

	public static String DDD(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
