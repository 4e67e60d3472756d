package com.welbenex.ecs.util;

/**
 * Hexadecimal text to bytes and back (two hex digits per byte, upper case when printed).
 */
public final class HexUtils {
    private HexUtils() {
    }

    public static byte[] parseHexBinary(String hex) {
        String s = hex.trim();
        if (s.length() % 2 != 0)
            throw new IllegalArgumentException("hex text of odd length: " + hex);
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static String printHexBinary(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte x : data)
            sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }
}
