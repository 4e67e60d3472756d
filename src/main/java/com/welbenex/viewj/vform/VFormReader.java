package com.welbenex.viewj.vform;

/**
 * Field decoding shared by the VForm records.
 */
public class VFormReader {

	/** The big-endian signed 16-bit value at offset (bytes FF FE give -2). */
	public static int getInteger(byte[] bytes, int offset) {
		return (short)(((0xff & bytes[offset]) << 8) | (bytes[offset + 1] & 0xff));
	}

	public static String getStringFromByteArray(byte[] bytes) {
		if (bytes == null)
			return null;
		return getStringFromByteArray(bytes, 0, bytes.length);
	}

	/** Each byte maps straight to one char, without charset decoding. */
	public static String getStringFromByteArray(byte[] bytes, int offset, int length) {
		if (bytes == null)
			return null;
		char[] chars = new char[length];
		for (int i = 0; i < length; i++)
			chars[i] = (char)(bytes[offset + i] & 0xff);
		return new String(chars);
	}
}
