package com.welbenex.ecs.exec;

/**
 * Conversions the runtime's data items need: IBM 370 hexadecimal floating point to and from IEEE
 * (COMP-1 / COMP-2 in mainframe form), native (little-endian) binary bytes, and the lenient
 * number parsing of the transaction services, whose ConvertData does the work.
 */
public final class ConvertData {
    private ConvertData() {
    }

    /** 370 single-precision bits to IEEE float bits. */
    public static int f370toIEEE(int src) {
        return (int) com.welbenex.etp.transaction.services.ConvertData.f370toIEEE(src & 0xffffffffL);
    }

    /** IEEE float bits to 370 single-precision bits. */
    public static int fIEEEto370(int src) {
        return (int) com.welbenex.etp.transaction.services.ConvertData.IEEEtof370(Float.intBitsToFloat(src));
    }

    public static int fIEEEto370(float src) {
        return (int) com.welbenex.etp.transaction.services.ConvertData.IEEEtof370(src);
    }

    /** 370 double-precision bits to IEEE double bits. */
    public static long d370toIEEE(long src) {
        return com.welbenex.etp.transaction.services.ConvertData.d370toIEEE(src);
    }

    /** IEEE double bits to 370 double-precision bits. */
    public static long dIEEEto370(long src) {
        return com.welbenex.etp.transaction.services.ConvertData.IEEEtod370(Double.longBitsToDouble(src));
    }

    public static long dIEEEto370(double src) {
        return com.welbenex.etp.transaction.services.ConvertData.IEEEtod370(src);
    }

    /** Four little-endian bytes as an int. */
    public static int nativeBytesToInt(byte[] data) {
        return (int) nativeBytesToLong(data);
    }

    /** Little-endian bytes (1 to 8, the last holds the sign) as a long. */
    public static long nativeBytesToLong(byte[] data) {
        if (data.length == 0)
            return 0L;
        long result = data[data.length - 1];
        for (int i = data.length - 2; i >= 0; i--)
            result = (result << 8) | (data[i] & 0xFF);
        return result;
    }

    public static byte[] nativeIntToBytes(int value) {
        return com.welbenex.etp.transaction.services.ConvertData.intToBytes(value);
    }

    /** The low length bytes of value, little-endian. */
    public static byte[] nativeLongToGivenBytes(long value, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) value;
            value >>= 8;
        }
        return result;
    }

    /** The integer in the text: hex, binary, octal or decimal forms; empty text throws. */
    public static int parseInt(String value) {
        return com.welbenex.etp.transaction.services.ConvertData.parseInt(value);
    }

    /** The decimal integer in the text; empty or blank text gives 0. */
    public static int parseDecimal(String value) {
        return com.welbenex.etp.transaction.services.ConvertData.parseDecimal(value);
    }
}
