package com.welbenex.ecs.util;

import javax.xml.bind.DatatypeConverter;

/**
 * Hexadecimal text to bytes and back (two hex digits per byte, upper case when printed), by
 * DatatypeConverter as the rest of the tree does.
 */
public final class HexUtils {
    private HexUtils() {
    }

    /**
     * Surrounding whitespace is trimmed first. An odd digit count or a non-hex character makes
     * DatatypeConverter throw IllegalArgumentException.
     */
    public static byte[] parseHexBinary(String hex) {
        return DatatypeConverter.parseHexBinary(hex.trim());
    }

    public static String printHexBinary(byte[] data) {
        return DatatypeConverter.printHexBinary(data);
    }
}
