package com.welbenex.viewj.vform;

import java.awt.Color;

/**
 * Class to hold constants and tests for video attributes.
 */
public class Video
{
	// video enhancement constants

	public static final int HALF_BRIGHT = 128; // H
	public static final int INVERSE 	= 64;  // I
	public static final int BLINKING 	= 32;  // B
	public static final int SECURE 		= 16;  // S
	public static final int UNDERLINE 	= 8;   // U
	public static final int NONE 		= 0;   // NONE

	// for color attributes
	public static final int COLOR_PAIR_7 = 7;
	public static final int COLOR_PAIR_6 = 6;
	public static final int COLOR_PAIR_5 = 5;
	public static final int COLOR_PAIR_4 = 4;
	public static final int COLOR_PAIR_3 = 3;
	public static final int COLOR_PAIR_2 = 2;
	public static final int COLOR_PAIR_1 = 1;
	public static final int COLOR_PAIR_8 = 0;	// default color pair
	public static final int RED_BLACK 	 = COLOR_PAIR_1;
	public static final int GREEN_BLACK  = COLOR_PAIR_2;
	public static final int YELLOW_BLACK = COLOR_PAIR_3;
	public static final int BLUE_BLACK   = COLOR_PAIR_4;
	public static final int MAGENTA_BLACK = COLOR_PAIR_5;
	public static final int CYAN_BLACK	 = COLOR_PAIR_6;
	public static final int BLACK_YELLOW = COLOR_PAIR_7;
	public static final int WHITE_BLACK	 = COLOR_PAIR_8;	
/**
 * Video constuctor.
 * 
 */
public Video()
{
}
/**
 * Get the the attribute bit vector based on the video enhancement attributes
 * that appear in a byte array.
 * <pre>
 * H - half bright
 * I - inverse 
 * B - blinking
 * S - secure
 * U - underline
 * N - none 
 * </pre>
 *  
 * @return int bit vector
 */
public static int getEnhancementBitVector(byte[] video)
{
	if (video == null)
	{
		// -1 sets every bit, so callers must test for it before using the is... tests, which would
		// all report true.
		return -1;
	}
	String s = null;
	s = VFormReader.getStringFromByteArray(video);
	
	return getEnhancementBitVector(s);
}
/**
 * Get the the attribute bit vector based on the video enhancement attributes.
 * <pre>
 * H - half bright
 * I - inverse 
 * B - blinking
 * S - secure
 * U - underline
 * N - none 
 * 1 - red/black
 * 2 - green/black
 * 3 - yellow/black
 * 4 - blue/black
 * 5 - magenta/black
 * 6 - cyan/black
 * 7 - black/yellow
 * 8 - white/black
 * </pre>
 *  
 * @return int bit vector
 */
public static int getEnhancementBitVector(String video)
{
	if (video == null)
	{
		return -1;
	}
	String s = video.trim();
	s = s.toUpperCase();
	
	// Only the exact word NONE (any case) means no enhancement; the letters are not checked here.
	if (s.equals("NONE"))
	{
		return Video.NONE;
	}
	
	// Color-pair digits are ORed into the low three bits, so two digits combine: "1" and "2"
	// together give 3, the yellow/black pair.
	int vEnhancements = 0;
	
	// Each letter is searched anywhere in the string, so order and repeats do not matter: "UH" and
	// "HHU" both give 136.
	if (s.indexOf('H') >= 0)
	{
		vEnhancements |= Video.HALF_BRIGHT;
	}
	
	if (s.indexOf('I') >= 0)
	{
		vEnhancements |= Video.INVERSE;
	}
	
	if (s.indexOf('B') >= 0)
	{
		vEnhancements |= Video.BLINKING;
	}
	
	if (s.indexOf('U') >= 0)
	{
		vEnhancements |= Video.UNDERLINE;
	}
	
	if (s.indexOf('S') >= 0)
	{
		vEnhancements |= Video.SECURE;
	}
	
	// color pair
	if (s.indexOf('1') >= 0)
	{
		vEnhancements |= 1; // red/black
	}
	if (s.indexOf('2') >= 0)
	{
		vEnhancements |= 2; // green/black
	}
	if (s.indexOf('3') >= 0)
	{
		vEnhancements |= 3; // yellow/black
	}
	if (s.indexOf('4') >= 0)
	{
		vEnhancements |= 4; // blue/black
	}
	if (s.indexOf('5') >= 0)
	{
		vEnhancements |= 5; // magenta/black
	}
	if (s.indexOf('6') >= 0)
	{
		vEnhancements |= 6; // cyan/black
	}
	if (s.indexOf('7') >= 0)
	{
		vEnhancements |= 7; // black/yellow
	}
	// White/black is pair 0, so '8' adds no bits and is the same as giving no digit.
	if (s.indexOf('8') >= 0)
	{
		vEnhancements |= 0; // white/black
	}
	return vEnhancements;
}
/**
 * Get the color to use as the background color based on the color-pair field
 * of the attributes bit vector.
 *  
 * @return color to use as background color
 */
public static Color getBackgroundColor(int attributes)
{
	// Only pair 7 (black/yellow) has a yellow background; every other pair, including 0, has
	// black.
	if ((attributes & 0x07) < 7)
	{
		return Color.black;
	}
	else
	{
		return Color.yellow;
	}
}
/**
 * Get the color to use as the foreground color based on the color-pair field
 * of the attributes bit vector.
 *  
 * @return color to use as foreground color
 */
public static Color getForegroundColor(int attributes)
{
	// The low three bits hold the color pair; enhancement flags sit above them and are masked off
	// here.
	int pair = attributes & 0x7;
	
	if (pair == Video.WHITE_BLACK)
	{
		return Color.white;
	}
	if (pair == Video.RED_BLACK)
	{
		return Color.red;
	}
	if (pair == Video.GREEN_BLACK)
	{
		return Color.green;
	}
	if (pair == Video.YELLOW_BLACK)
	{
		return Color.yellow;
	}
	if (pair == Video.BLUE_BLACK)
	{
		return Color.blue;
	}
	if (pair == Video.MAGENTA_BLACK)
	{
		return Color.magenta;
	}
	if (pair == Video.CYAN_BLACK)
	{
		return Color.cyan;
	}
	// else
	return Color.black;
}
/**
 * Determine if an attributes bit vector represents underline.
 *  
 * @return true if underline
 */
public static boolean isUnderline(int attributes)
{
	if ((attributes & Video.UNDERLINE) != 0)
	{
		return true;
	}
	return false;
}
/**
 * Determine if an attributes bit vector represents blinking.
 *  
 * @return true if blinking
 */
public static boolean isBlinking(int attributes)
{
	if ((attributes & Video.BLINKING) != 0)
	{
		return true;
	}
	return false;
}
/**
 * Determine if an attributes bit vector represents secure.
 *  
 * @return true if secure
 */
public static boolean isSecure(int attributes)
{
	if ((attributes & Video.SECURE) != 0)
	{
		return true;
	}
	return false;
}
/**
 * Determine if an attributes bit vector represents half bright.
 *  
 * @return true if half birght
 */
public static boolean isHalfBright(int attributes)
{
	if ((attributes & Video.HALF_BRIGHT) != 0)
	{
		return true;
	}
	return false;
}
/**
 * Determine if an attributes bit vector represents inverse video.
 *  
 * @return true if inverse
 */
public static boolean isInverse(int attributes)
{
	if ((attributes & Video.INVERSE) != 0)
	{
		return true;
	}
	return false;
}
/**
 * Determine if an attributes bit vector represents no enhancement.
 *  
 * @return true if no enhancement
 */
public static boolean isNone(int attributes)
{
	// Any set bit, including a color pair alone, makes this false.
	return attributes == Video.NONE? true : false;
}
}
