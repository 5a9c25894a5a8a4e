/*
 * Wraps java.util.Base64. Decode throws IllegalArgumentException for characters outside the
 * standard alphabet or for bad padding.
 */
package com.calvolin.android_wiki2_library.util;

import java.util.Base64;

/**
 * Plain Base64 (standard alphabet, with padding).
 */
public class B64 {

	public static String encodeBytes(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}
}
