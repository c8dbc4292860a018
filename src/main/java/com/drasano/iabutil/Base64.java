/*
 * Wraps android.util.Base64: encode emits a single unbroken line with NO_WRAP, while decode with
 * DEFAULT also accepts input containing line breaks.
 */
package com.drasano.iabutil;

/**
 * Base64 text of bytes and back, without line breaks, as the billing keys and payloads use it.
 */
public class Base64 {
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String source) {
		return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
	}
}
