package com.welbenex.etp.transaction.link;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodings of commarea data for transport.
 */
public final class EncodingManager {

	private EncodingManager() {
	}

	/**
	 * The bytes as a URL-encoded (application/x-www-form-urlencoded) value. Each byte is encoded by
	 * itself (ISO-8859-1), so the value decodes back to the same bytes with ISO-8859-1.
	 */
	public static String toURLEncodedString(byte[] data) {
		if (data == null) {
			return "";
		}
		// For example, byte 0x20 becomes "+", byte 0x41 stays "A" and byte 0xE9 becomes "%E9". A
		// null array and an empty array both give an empty string.
		return URLEncoder.encode(new String(data, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
	}
}
