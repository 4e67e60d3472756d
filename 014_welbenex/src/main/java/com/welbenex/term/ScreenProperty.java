/*
 * Holds the shared constants a terminal screen uses to describe fields: single-bit attribute flags
 * that callers OR into one int, a separate set of additional-data flags, sixteen palette indices,
 * and a mutable static table of sixteen AWT colors. getColorFromString turns a name or number into
 * an index, getColorObject turns an index into a Color, and getClosestColorIndex maps any Color
 * back to the nearest index. setColor overwrites a table entry, so later lookups through the other
 * methods see the change.
 */
package com.welbenex.term;

import java.awt.Color;

public class ScreenProperty {

	public static final char DEFAULT_PROMPT_CHAR = '_';

	// field properties (Q_SCREENPROPERTIES)
	public static final int BLANK_SCREEN = 0x00000001;
	public static final int BLANK_LINE = 0x00000002;
	public static final int AUTO = 0x00000004;
	public static final int SECURE = 0x00000008;
	public static final int REQUIRED = 0x00000010;
	public static final int FULL = 0x00000020;
	public static final int BELL = 0x00000040;
	public static final int BLINK = 0x00000080;
	public static final int ERASE_EOL = 0x00000100;
	public static final int ERASE_EOS = 0x00000200;
	public static final int HIGHLIGHT = 0x00000400;
	public static final int LOWLIGHT = 0x00000800;
	public static final int REVERSE_VIDEO = 0x00001000;
	public static final int UNDERLINE = 0x00002000;
	public static final int LINEREL = 0x00004000;
	public static final int COLREL = 0x00008000;
	public static final int RESERVED = 0x00010000;
	public static final int USING = 0x00020000;
	public static final int FROM = 0x00040000;
	public static final int FROM_LIT = 0x00080000;
	public static final int FROM_TO = 0x00100000;
	public static final int SIZE = 0x00200000;
	public static final int BGCOLORSETMASK = 0x00400000;

	public static final int FGCOLORSETMASK = 0x00800000;
	/**
	 * Same bit as BGCOLORSETMASK, and DEFAULT_ID equals FGCOLORSETMASK, so a set bit alone cannot
	 * tell which of the paired names was meant.
	 */
	public static final int DEFAULT_STRING = 0x00400000;
	public static final int DEFAULT_ID = 0x00800000;
	public static final int OVERLINE = 0x01000000;
	public static final int SPACE_FILL = 0x02000000;
	public static final int ZERO_FILL = 0x04000000;
	public static final int POSITION = 0x08000000;
	public static final int GRID = 0x10000000;
	/**
	 * GRIDLINE is the same bit as GRID; TextForm sets it for column separators.
	 */
	public static final int GRIDLINE = 0x10000000;
	public static final int INPUT_CAPABLE = 0x20000000;
	/**
	 * GROUP_PASSDOWN below is the union of this bit with GRID, OVERLINE, UNDERLINE, REVERSE_VIDEO,
	 * LOWLIGHT, HIGHLIGHT and BLINK: 0x40000000 | 0x10000000 | 0x01000000 | 0x3C80.
	 */
	public static final int LEFTLINE = 0x40000000;

	// flags for passing down an object's hierarchy
	public static final int GROUP_PASSDOWN = 0x51003C80;

	// additional data mask bitflags
	public static final int ADDITIONAL_UPDATE = 0x0001;
	public static final int ADDITIONAL_NO_TAB = 0x0002;

	public static final int ADDITIONAL_COLRELMINUS = 0x0004;
	public static final int ADDITIONAL_LINERELMINUS = 0x0008;
	public static final int ADDITIONAL_COLPIXELS = 0x0010;
	public static final int ADDITIONAL_LINEPIXELS = 0x0020;
	public static final int ADDITIONAL_NO_UPDATE = 0x0040;

	// colors
	public static final int BLACK = 0;
	public static final int BLUE = 1;
	public static final int GREEN = 2;
	public static final int CYAN = 3;
	public static final int RED = 4;
	public static final int MAGENTA = 5;
	public static final int YELLOW = 6;
	/**
	 * BROWN shares index 6 with YELLOW, as BRIGHT_BROWN shares 14 with BRIGHT_YELLOW, and
	 * getColorFromString maps each pair of names to the same number.
	 */
	public static final int BROWN = 6;
	public static final int WHITE = 7;

	public static final int BRIGHT_BLACK = 8;
	public static final int BRIGHT_BLUE = 9;
	public static final int BRIGHT_GREEN = 10;
	public static final int BRIGHT_CYAN = 11;
	public static final int BRIGHT_RED = 12;
	public static final int BRIGHT_MAGENTA = 13;
	public static final int BRIGHT_YELLOW = 14;
	public static final int BRIGHT_BROWN = 14;
	public static final int BRIGHT_WHITE = 15;

	/**
	 * Both casts give -1, because (short)0xFFFF and (byte)0xFF sign-extend to all one bits when
	 * widened back to int.
	 */
	public static final int DEFPOS = (short) 0xFFFF;
	public static final int DEFCOL = (byte) 0xFF;

	// colors (types of)
	public static final int ZERO = 0;
	/**
	 * Channel intensities from 0 to 255, shifted into the red (bits 16-23), green (8-15) and blue
	 * (0-7) bytes to build the palette below.
	 */
	public static final int HALF = 64;
	public static final int NORM = 128;
	public static final int BRIT = 208;
	public static final int LITE = 240;
	public static final int PURE = 255;
	public static final int WGRY = 192;

	/**
	 * Index i holds the RGB value for palette number i. For example, index 1 is new Color(208),
	 * which is blue 208 only; index 7 is gray 240,240,240; index 9 is 128,128,255.
	 */
	public static final Color[] color = new Color[] { new Color(ZERO),
			new Color(BRIT), new Color(BRIT << 8), new Color(BRIT << 8 | BRIT),
			new Color(BRIT << 16), new Color(BRIT << 16 | BRIT),
			new Color(BRIT << 16 | BRIT << 8),
			new Color(LITE << 16 | LITE << 8 | LITE),
			new Color(WGRY << 16 | WGRY << 8 | WGRY),
			new Color(NORM << 16 | NORM << 8 | PURE),
			new Color(NORM << 16 | PURE << 8 | NORM),
			new Color(NORM << 16 | PURE << 8 | PURE),
			new Color(PURE << 16 | NORM << 8 | NORM),
			new Color(PURE << 16 | NORM << 8 | PURE),
			new Color(PURE << 16 | PURE << 8 | NORM),
			new Color(PURE << 16 | PURE << 8 | PURE), };

	public static void setColor(int colorNumber, Color color) {
		// There is no range check, so an index outside 0 to 15 throws
		// ArrayIndexOutOfBoundsException.
		ScreenProperty.color[colorNumber] = color;
	}

	public static final int getColorFromString(String colorName) {
		// Names match case-insensitively but are not trimmed, while the numeric fallback is
		// trimmed. So " 12 " gives 12, while "16", null and any unmatched text give -1.
		if (colorName == null)
			return -1;
		if (colorName.equalsIgnoreCase("BLACK"))
			return 0;
		if (colorName.equalsIgnoreCase("BLUE"))
			return 1;
		if (colorName.equalsIgnoreCase("GREEN"))
			return 2;
		if (colorName.equalsIgnoreCase("CYAN"))
			return 3;
		if (colorName.equalsIgnoreCase("RED"))
			return 4;
		if (colorName.equalsIgnoreCase("MAGENTA"))
			return 5;
		if (colorName.equalsIgnoreCase("YELLOW"))
			return 6;
		if (colorName.equalsIgnoreCase("BROWN"))
			return 6;
		if (colorName.equalsIgnoreCase("WHITE"))
			return 7;
		if (colorName.equalsIgnoreCase("BRIGHT-BLACK"))
			return 8;
		if (colorName.equalsIgnoreCase("BRIGHT-BLUE"))
			return 9;
		if (colorName.equalsIgnoreCase("BRIGHT-GREEN"))
			return 10;
		if (colorName.equalsIgnoreCase("BRIGHT-CYAN"))
			return 11;
		if (colorName.equalsIgnoreCase("BRIGHT-RED"))
			return 12;
		if (colorName.equalsIgnoreCase("BRIGHT-MAGENTA"))
			return 13;
		if (colorName.equalsIgnoreCase("BRIGHT-YELLOW"))
			return 14;
		if (colorName.equalsIgnoreCase("BRIGHT-BROWN"))
			return 14;
		if (colorName.equalsIgnoreCase("BRIGHT-WHITE"))
			return 15;
		try {
			int i = Integer.parseInt(colorName.trim());
			if (i < 0 || i > 15)
				return -1;
			return i;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Picks the entry with the smallest squared RGB distance; no square root is needed since only
	 * the ordering matters. Ties keep the lower index because the test is strict. For example,
	 * Color(200,0,0) is 64 away from index 4 (208,0,0), which wins.
	 */
	public static final int getClosestColorIndex(Color c) {
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		int j = -1;
		double lastZ = 0;
		for (int i = 0; i < color.length; i++) {
			Color t = ScreenProperty.color[i];
			int tr = t.getRed();
			int tb = t.getBlue();
			int tg = t.getGreen();
			int x = tr - r;
			int y = tg - g;
			int z = tb - b;
			double ds = x * x + y * y + z * z;
			if (j == -1 || (ds < lastZ)) {
				j = i;
				lastZ = ds;
			}
		}
		return j;
	}

	public static final Color getColorObject(int colorNumber) {
		// Out-of-range numbers, including the -1 from getColorFromString, yield null instead of
		// throwing.
		return (colorNumber >= 0 && colorNumber <= 15 ? color[colorNumber]
				: null);
	}
}
