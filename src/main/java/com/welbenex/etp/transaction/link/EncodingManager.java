package com.welbenex.etp.transaction.link;

/**
 * Encodings of commarea data for transport.
 */
public final class EncodingManager {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private EncodingManager() {
	}

	/**
	 * The bytes as a URL-encoded (application/x-www-form-urlencoded) value: letters, digits and
	 * "-_.*" stay, a space becomes '+', every other byte becomes %XX. Each byte is encoded by
	 * itself, so the value decodes back to the same bytes with ISO-8859-1.
	 */
	public static String toURLEncodedString(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (byte b : data) {
			int c = b & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '*') {
				sb.append((char) c);
			} else if (c == ' ') {
				sb.append('+');
			} else {
				sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0x0F]);
			}
		}
		return sb.toString();
	}
}
