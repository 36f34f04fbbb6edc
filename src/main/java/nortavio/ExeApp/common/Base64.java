/*
 * Wraps Android's Base64 with NO_WRAP, so encoded text never contains line breaks, and adds string
 * forms that convert through UTF-8.
 */
package nortavio.ExeApp.common;

import java.io.UnsupportedEncodingException;

public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String str) {
		return android.util.Base64.decode(str, android.util.Base64.NO_WRAP);
	}

	public static String encode(String str) {
		try {
			return encode(str.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	public static String decodeToString(String str) {
		try {
			return new String(decode(str), "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
