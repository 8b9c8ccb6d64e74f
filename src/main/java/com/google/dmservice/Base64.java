package com.google.dmservice;

public final class Base64 {
	/** Standard Base64 with no line breaks. */
	public static String encode(byte[] data) {
		// Padded output in the standard alphabet; java.util.Base64 exists on Android only from API
		// 26.
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
