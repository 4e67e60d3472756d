/*
 * Turns a display-enhancement code, given as text or bytes, into an int bit vector, and tests
 * single bits of that vector. Letter codes set attribute bits in the high part of the byte, and
 * digit codes set a color pair in the low three bits. The is* methods read those bits back.
 */
package com.welbenex.etp.presentation.controller.vplus.file.reader;

public class Video
{
	/**
	 * The attribute flags use bits 0x08 to 0x80, one bit each, so they combine with OR and stay
	 * clear of the color pair bits.
	 */
	public static final int HALF_BRIGHT = 0x80;
	public static final int INVERSE = 0x40;
	public static final int BLINKING = 0x20;
	public static final int SECURE = 0x10;
	public static final int UNDERLINE = 0x08;
	public static final int NONE = 0x00;

	/**
	 * Color pair values fill the low three bits, 0x00 to 0x07, and pair 8 is encoded as zero.
	 */
	public static final int COLOR_PAIR_7 = 0x07;
	public static final int COLOR_PAIR_6 = 0x06;
	public static final int COLOR_PAIR_5 = 0x05;
	public static final int COLOR_PAIR_4 = 0x04;
	public static final int COLOR_PAIR_3 = 0x03;
	public static final int COLOR_PAIR_2 = 0x02;
	public static final int COLOR_PAIR_1 = 0x01;
	public static final int COLOR_PAIR_8 = 0x00;

	public static final int RED_BLACK = 0x01;
	public static final int GREEN_BLACK = 0x02;
	public static final int YELLOW_BLACK = 0x03;
	public static final int BLUE_BLACK = 0x04;
	public static final int MAGENTA_BLACK = 0x05;
	public static final int CYAN_BLACK = 0x06;
	public static final int BLACK_YELLOW = 0x07;
	public static final int WHITE_BLACK = 0x00;

	public Video()
	{
		super();
	}

	/**
	 * Null gives -1; otherwise the bytes are turned into a string and parsed by the String
	 * overload.
	 */
	public static int getEnhancementBitVector(byte[] enhancement)
	{
		if (enhancement == null)
			return -1;

		String str = null;

		str = VFormReader.getStringFromByteArray(enhancement);

		return getEnhancementBitVector(str);
	}

	public static int getEnhancementBitVector(String enhancement)
	{
		if (enhancement == null)
			return -1;
		// Codes are matched anywhere in the trimmed, upper-cased text, so order and repeats do not
		// matter; for example "hi2" gives 0x80 | 0x40 | 0x02 = 0xC2.
		enhancement = enhancement.trim().toUpperCase();
		if (enhancement.equals("NONE"))
			return NONE;

		int res = 0x00;

		if (enhancement.indexOf('H') >= 0)
			res |= HALF_BRIGHT;
		if (enhancement.indexOf('I') >= 0)
			res |= INVERSE;
		if (enhancement.indexOf('B') >= 0)
			res |= BLINKING;
		if (enhancement.indexOf('U') >= 0)
			res |= UNDERLINE;
		if (enhancement.indexOf('S') >= 0)
			res |= SECURE;

		if (enhancement.indexOf('1') >= 0)
			res |= RED_BLACK;
		if (enhancement.indexOf('2') >= 0)
			res |= GREEN_BLACK;
		if (enhancement.indexOf('3') >= 0)
			res |= YELLOW_BLACK;
		if (enhancement.indexOf('4') >= 0)
			res |= BLUE_BLACK;
		if (enhancement.indexOf('5') >= 0)
			res |= MAGENTA_BLACK;
		if (enhancement.indexOf('6') >= 0)
			res |= CYAN_BLACK;
		if (enhancement.indexOf('7') >= 0)
			res |= BLACK_YELLOW;
		// WHITE_BLACK is zero, so '8' leaves res unchanged.
		if (enhancement.indexOf('8') >= 0)
			res |= WHITE_BLACK;

		return res;
	}

	public static boolean isUnderline(int enhancement)
	{
		return ((enhancement & UNDERLINE) != 0);
	}

	public static boolean isBlinking(int enhancement)
	{
		return ((enhancement & BLINKING) != 0);
	}

	public static boolean isSecure(int enhancement)
	{
		return ((enhancement & SECURE) != 0);
	}

	public static boolean isHalfBright(int enhancement)
	{
		return ((enhancement & HALF_BRIGHT) != 0);
	}

	public static boolean isInverse(int enhancement)
	{
		return ((enhancement & INVERSE) != 0);

	}
	public static boolean isNone(int enhancement)
	{
		// Only an exact zero counts, so a value with just a color pair set is not NONE.
		return (enhancement == NONE);

	}
}
