/*
 * Converts floating-point bit patterns between a 370-style hexadecimal format (sign bit, 7-bit
 * excess-64 exponent of base 16, fraction with no hidden bit) and IEEE 754 binary format. It also
 * packs and unpacks little-endian byte arrays and parses integer text in several radix notations.
 * Each public float converter copies its bits into a long[] of 32-bit words (index 0 high, index 1
 * low for doubles), calls a private routine that fills a second array, and reassembles a long. The
 * double routines carry fraction bits across the two words with lshift and rshift. All members are
 * static, so no state is kept between calls.
 */
package com.welbenex.etp.transaction.services;

public class ConvertData
{

	private static final int HI = 0;
	private static final int LO = 1;
	 /**
	  * Largest finite single-precision magnitude (0x7F7FFFFF); ORed with the sign when a converted
	  * exponent overflows.
	  */
	 private static final long fMAXIEEE = 2139095039;
	 /**
	  * High word of the largest finite double magnitude, paired with dMAXIEEElo on double
	  * overflow.
	  */
	 private static final long dMAXIEEEhi = 2146435071;
	 private static final long dMAXIEEElo = 0xffffffff;
	// 0xffffffff is an int literal, so the "lo" words hold -1
	private static final long fMAX370 = 2147483647;
	private static final long dMAX370hi = 2147483647;
	private static final long dMAX370lo = 0xffffffff;


	/*************************************************************/
	private static final void f370toIEEE(long[] src, long[] dst)
	{
	    long x = src[0];
	    // Plus and minus zero need no conversion; 0x80000000 is negative zero in both formats, so
	    // the word is copied as is.
	    if ((x & 0x7fffffff) == 0) {
	   	dst[0] = x;
	    	return;
	    }
	    long s = x & 0x80000000L;
	    // Unbiased base-16 exponent: 0x41 in bits 24-30 gives 65 - 64 = 1.
	    long e = ((x & 0x7f000000) >> 24) - 64;
	    long f = x & 0xffffff;
	    // The 24-bit fraction is a value in [1/16, 1); halving it puts the 1.0 point at bit 23,
	    // where the IEEE hidden bit sits, so after normalizing f / 2^23 is the IEEE significand.
	    f >>=1;
	    // Each base-16 step is four binary steps, so the exponent is multiplied by four with its
	    // sign kept.
	    if (e >= 0)
		e = e << 2;
	    else
		e = -(-e << 2);
	    if (f!=0) {
	      // Shift until the hidden bit is set, lowering the exponent once per shift. For 1.0
	      // (0x41100000): f = 0x080000, e = 4; four shifts give f = 0x800000, e = 0, and the
	      // result is 0x3F800000.
	      while ( (f & 0x800000) == 0 ) {
		f = f << 1;
		e--;
	      }
	    }
	    f &= 0x7fffff;
	    e+=127;
	    // No infinity or subnormal is produced: too large saturates to the signed largest finite
	    // value, too small becomes signed zero.
	    if (e>=255) // overflow 
		dst[0] = s | fMAXIEEE; // signed maximum
	    else if (e <= 0) // underflow 
		dst[0] = s; // signed zero
	    else
		dst[0] = s | (e << 23) | f;
	}
	/*************************************************************/
	private static final void d370toIEEE(long[] src, long[] dst)
	{
	    // f[0] and f[1] hold the high and low words of the 56-bit fraction while it is shifted.
	    long[] f = new long[2];
	    long x = src[0];

	    if ((x & 0x7fffffff) == 0) {
	   	dst[0] = src[0];
	    	dst[1] = src[1];
	    	return;
	    }
	    long s = x & 0x80000000L;
	    long e = ((x & 0x7f000000) >> 24) - 64;
	    f[0] = x & 0xffffff;
	    f[1] = src[1];
	    // Shifting right by four puts the 1.0 point at bit 20 of the high word (bit 52 overall),
	    // where the IEEE double hidden bit sits; the four lowest fraction bits are shifted out.
	    rshift(f, 4);
	    if (e >= 0)
		e = e << 2;
	    else
		e = -(-e << 2);
	    // Same normalization as the single case with the hidden bit at 0x100000; lshift carries
	    // bit 31 of the low word into the high word.
	    if (f[0]!=0)
	      while ( (f[0] & 0x100000) == 0 ) {
		lshift(f, 1);
		e--;
	    }
	    f[0] &= 0xfffff;
	    e+=1023;
	    if (e>=2047) { // overflow 
		dst[0] = s | dMAXIEEEhi; // signed maximum
		dst[1] = dMAXIEEElo; 
	    }
	    else if (e <= 0) { // underflow 
		dst[0] = s; // signed zero
	    	dst[1] = 0;
	   }
	    else {
		dst[0] = s | (e << 20) | f[0];
	    	dst[1] = f[1];
	    }
	}
	/*************************************************************/
	private static final void fIEEEto370(long[] src, long[] dst)
	{
	    // Inverse of f370toIEEE: an IEEE single in src[0] becomes a 370 word in dst[0].
	    long x = src[0];
	    if ((x & 0x7fffffff) == 0) {
	   	dst[0] = x;
	    	return;
	    }
	    long s = x & 0x80000000L;
	    long e = ((x & 0x7f800000) >> 23) - 127;
	    long f = x & 0x7fffff;
	    f = f << 1;
	    // Restoring the hidden bit at bit 24 makes f / 2^24 the significand in [1, 2).
	    f = f | 0x1000000;
	    // The binary exponent is split into a base-16 exponent and a 0-3 bit fraction shift.
	    // Negative exponents truncate toward zero: for e = -5, f shifts right by 1 and e becomes
	    // -1, since 2^-5 = 2^-1 * 16^-1.
	    if (e >= 0) {
		f = f << (e & 3);
		e = e >> 2;
	    }
	    else {
		f = f >> (-e & 3);
		e = -(-e >> 2);
	    }
	    // If any of bits 24-27 is set the fraction is at least 1, so one hex-digit shift brings it
	    // under 1. For 1.0f: f = 0x1000000, e = 0, then f = 0x100000, e = 1, giving 0x41100000.
	    if ((f & 0xf000000)!=0) {
		f = f >> 4;
		e++;
	    }
	    e+=64;
	    // The 7-bit exponent holds 0-127; outside that the result saturates to the signed maximum
	    // or signed zero.
	    if (e>127)
		dst[0] = s | fMAX370; // signed maximum
	    else if (e < 0)
		dst[0] = s; // signed zero
	    else
		dst[0] = s | (e << 24) | f;
	}
	/*************************************************************/
	private static final void dIEEEto370(long[] src, long[] dst)
	{
	    long[] f = new long[2];
	    long x = src[0];
	    if ((x & 0x7fffffff) == 0) {
	   	dst[0] = src[0];
	    	dst[1] = src[1];
	    	return;
	    }
	    long s = x & 0x80000000L;
	    long e = ((x & 0x7ff00000) >> 20) - 1023;
	    f[0] = x & 0xfffff;
	    f[1] = src[1];
	    // Moving the 52-bit IEEE fraction left by four makes it 56 bits, so the hidden bit set
	    // next lands at bit 24 of the high word.
	    lshift(f, 4);
	    f[0] = f[0] | 0x1000000;
	    if (e >= 0) {
		lshift(f, (int)(e & 3));
		e = e >> 2;
	    }
	    else {
		rshift(f, (int)(-e & 3));
		e = -(-e >> 2);
	    }
	    if ((f[0] & 0xf000000) != 0) {
		rshift(f, 4);
		e++;
	    }
	    e+=64;
	    // On overflow the low word is all ones, so the whole 56-bit fraction is at its maximum.
	    if (e>127) {
		dst[0] = s | fMAX370; // signed maximum
		dst[1] = 0xffffffffL;
	    }
	    else if (e < 0) {
		dst[0] = s; // signed zero
	    	dst[1] = 0;
	    }
	    else {
		dst[0] = s | (e << 24) | f[0];
	    	dst[1] = f[1];
	    }
	}
	/*************************************************************/
	private static final void lshift(long[] p, int n)
	{
	    long hi = p[0];
	    long lo = p[1];
	    while (n-->0) {
	    	hi = (hi << 1) | ((lo>>31) & 1);
	    	lo = lo << 1;
	    }
	    p[0] = hi;
	    p[1] = lo;
	}
	/*************************************************************/
	private static final void rshift(long[] p, int n)
	{
	    long hi = p[0];
	    long lo = p[1];
	    while (n-->0) {
	    	// The 0x7fffffff mask clears sign extension from >> on the low word before the high
	    	// word's bit 0 is placed in bit 31.
	    	lo =((hi & 1) << 31) | ((lo>>1) & 0x7fffffff);
	    	hi = hi >> 1;
	    }
	    p[0] = hi;
	    p[1] = lo;
	}
	/*************************************************************/
	private static final int reverse(int x)
	{
	    int x1, x2, x3, x4;
	    // Swaps byte order, so 0x11223344 becomes 0x44332211; masking each byte with 255 keeps the
	    // sign-extending >> out of the pieces.
	    x1 = x & 255;
	    x = x >> 8;
	    x2 = x & 255;
	    x = x >> 8;
	    x3 = x & 255;
	    x = x >> 8;
	    x4 = x & 255;
	    x=x1;
	    x=x << 8;
	    x=x | x2;
	    x=x << 8;
	    x=x | x3;
	    x=x << 8;
	    x=x | x4;
	    return x;
	}
	/*************************************************************/
	private static final int reverse(long x)
	{
		// Only the low 32 bits of x are used.
		return reverse((int)x);
	}
    
    /**
     * Takes the 370 single in the low 32 bits of src and returns the IEEE bits as 0 to 0xFFFFFFFF;
     * Float.intBitsToFloat((int) result) gives the float.
     */
    public static final long f370toIEEE(long src) {
        long[] asrc = new long[1];
        long[] adst = new long[1];
        //Make sure no bits unintended are displaced due to sign extension
        asrc[0] = src & 0xffffffffL;
    
        f370toIEEE(asrc,adst);
        adst[0] = 0xffffffffL & adst[0];
        return adst[0];
    
    }
    
    public static final long IEEEtof370(long src) {
        long[] asrc = new long[1];
        long[] adst = new long[1];
        //Make sure no bits unintended are displaced due to sign extension
        asrc[0] = src & 0xffffffffL;
    
        fIEEEto370(asrc,adst);
        adst[0] = 0xffffffffL & adst[0];
        return adst[0];
    
    }
    
    public static final long IEEEtof370(float fsrc) {
        // Float.floatToIntBits returns an int that sign-extends when widened to long; the mask
        // below keeps only its 32 bits.
        long src = Float.floatToIntBits(fsrc);
        long[] asrc = new long[1];
        long[] adst = new long[1];
        //Make sure no bits unintended are displaced due to sign extension
        asrc[0] = src & 0xffffffffL;
    
        fIEEEto370(asrc,adst);
        adst[0] = 0xffffffffL & adst[0];
        return adst[0];
    
    }
    
    public static final long d370toIEEE(long src) {
        long[] asrc = new long[2];
        long[] adst = new long[2];
        long dst;
        //Make sure no bits unintended are displaced due to sign extension
        asrc[1] = src & 0xffffffffL;
        // 0x0FFFFFFFF is an int literal equal to -1, so this mask leaves the sign-extended bits of
        // src >> 32; the converters only read this word through masks, and the later << 32 pushes
        // extra bits out.
        asrc[0] = (src >> 32) & 0x0FFFFFFFF;
    
        d370toIEEE(asrc,adst);
        // The high result word returns to bits 32-63 and the low word is ORed in below it.
        dst = (adst[0] << 32) | adst[1]; 
        return dst;
    
    }
    
    public static final long IEEEtod370(long src) {
        long[] asrc = new long[2];
        long[] adst = new long[2];
        long dst;
        //Make sure no bits unintended are displaced due to sign extension
        asrc[1] = src & 0xffffffffL;
        asrc[0] = (src >> 32) & 0x0FFFFFFFF;
    
        dIEEEto370(asrc,adst);
        dst = (adst[0] << 32) | adst[1]; 
        return dst;
    
    }
    
    public static final long IEEEtod370(double dsrc) {
        // Double.doubleToLongBits supplies the IEEE bits, collapsing every NaN to one pattern.
        long src = Double.doubleToLongBits(dsrc);
        long[] asrc = new long[2];
        long[] adst = new long[2];
        long dst;
        //Make sure no bits unintended are displaced due to sign extension
        asrc[1] = src & 0xffffffffL;
        asrc[0] = (src >> 32) & 0x0FFFFFFFF;
    
        dIEEEto370(asrc,adst);
        dst = (adst[0] << 32) | adst[1]; 
        return dst;
    
    }
    /**
     * Reads four bytes little-endian: {1, 2, 3, 4} gives 0x04030201; & 0xff stops a negative byte
     * from sign-extending over higher bytes.
     */
    public static final int bytesToInt( byte[] array)
    {
        return ((array[3]&0xff)<<24 | (array[2]&0xff)<<16 |
                (array[1]&0xff)<<8 | (array[0]&0xff) );
    }
    /**
     * Needs at least offset + 4 bytes, otherwise an ArrayIndexOutOfBoundsException is thrown.
     */
    public static final int bytesToInt(byte[] array,int offset)
    {
        return ((array[3+offset]&0xff)<<24 | (array[2+offset]&0xff)<<16 |
                (array[1+offset]&0xff)<<8 | (array[0+offset]&0xff) );
    }

    public static final byte[] intToBytes(int number)
    {
        byte[] result = new byte[4];
        result[0] = (byte) (number&0xff);
        result[1] = (byte) ((number >> 8)&0xff);
        result[2] = (byte) ((number >> 16)&0xff);
        result[3] = (byte) ((number >> 24)&0xff);
        return result;
    }
    public static final long bytesToLong(byte[] array)
    {
        long number = 0;
        // 0xffL widens each byte to long before shifting; an int shifted by 32 or more would use
        // the distance mod 32.
        number = ((array[7]&0xffL)<<56 | (array[6]&0xffL)<<48 | (array[5]&0xffL)<<40 |
                (array[4]&0xffL)<<32 |(array[3]&0xffL)<<24 | (array[2]&0xffL)<<16 |
                (array[1]&0xffL)<<8 | (array[0]&0xffL) );
        return number;
    }
    public static final byte[] longToBytes(long number)
    {
        byte[] result = new byte[8];
        result[0] = (byte) (number&0xff);
        result[1] = (byte) ((number >> 8)&0xff);
        result[2] = (byte) ((number >> 16)&0xff);
        result[3] = (byte) ((number >> 24)&0xff);
        result[4] = (byte) ((number >> 32)&0xff);
        result[5] = (byte) ((number >> 40)&0xff);
        result[6] = (byte) ((number >> 48)&0xff);
        result[7] = (byte) ((number >> 56)&0xff);
        return result;
    }
    
    // Hex: 0x prefix, h suffix or $ prefix; binary: 0b prefix, % prefix or b suffix;
    // octal: 0 or & prefix or o suffix; otherwise decimal with an optional # prefix.
    public static int parseInt(String value)throws NumberFormatException
    {
    	if ( value == null )
    		throw new NumberFormatException( "Null string="+value );
    	
    	final char c0 = '0';
    	final char ca = 'a';
    	final char cA = 'A';
    	final char upperX = 'X';
    	final char lowerX = 'x';
    	final char upperB = 'B';
    	final char lowerB = 'b';
    	final char upperH = 'H';
    	final char lowerH = 'h';
    	final char upperO = 'O'; 
    	final char lowerO = 'o';
    	final char pound = '#';
    	final char dollar = '$';
    	final char ampersand = '&';
    	final char percent = '%';
    	
    	int result = 0;
    	// Trimming comes before any marker test, so " 0x1F " parses as 31.
    	value = value.trim();
    	int valueLength = value.length();
    	if ( valueLength == 0 )
    		throw new NumberFormatException( "Null or zero length string="+value );
    	int i;
    	boolean opt1 = false;
    	boolean opt2 = false;
    	boolean opt3 = false;
    	char c1 = value.charAt(0);
    	char c2;
        
        if (valueLength > 1)  c2 =  value.charAt(1);
        else c2 = 0;
        
        char ce = value.charAt( valueLength-1 );
    	// Each opt flag is assigned inside its test and later tells the branch which marker
    	// matched. Hex tests come first, so 0x1B is hex though it ends in B. The first three
    	// branches only set the start index and length; their digits are read by the hex loop
    	// after the chain.
    	if ( opt1 = (c1 == c0)&&((c2 == lowerX)||(c2 == upperX)) )
    	{
    		i = 2;
    	}
        else if (opt2 = (ce == upperH)||(ce == lowerH))
        {
    		i = 0;
    		valueLength--;
        }
        else if (opt3 = (c1 == dollar))
        {
            i=1;
        }
    	else if( (opt1 = (c1 == c0)&&((c2 == lowerB)||(c2 == upperB))) ||
    	         (opt2 = (c1 == percent))||
    			 (opt3 = (ce == upperB)||(ce == lowerB)) )
    	{
    		// Short-circuit evaluation leaves only the first matching flag true: 0b101 starts at
    		// index 2, %101 at 1, and 101b stops one short of the end.
    		i = 0;
    		if(opt3)
        	{
        		valueLength--;
        	}
    		if ( opt1 )i = 2;
    		else if( opt2 )i=1;
    		
    		// Digits accumulate with no overflow check: 32 binary ones give -1.
    		for ( ; i < valueLength; i++ )
        	{
    			c1 = value.charAt(i);
            	
            	switch( c1 )
            	{
            		case ('0'):
            		case ('1'):
            		{
            			result = result * 2 + (c1 - c0);
            			break;
            		}
            		default:
            		throw new NumberFormatException( "Bad binary value="+value );
            	}
        	}
    		return result;
    	}
    	else if ( (opt1 = (c1 == c0))||(opt1 = (c1 == ampersand))||
                       (opt2 = (ce == upperO)||(ce == lowerO)) )
    	{
    		
    		// A lone 0 also lands here and returns 0; 017, &17 and 17o all give 15.
    		i = 0;
    		if ( opt1 )
    		{
    			i = 1;
    		}
    		else if ( opt2 )
    		{
            	valueLength--;
            }
            while( i < valueLength )
        	{
        		c1 = value.charAt(i);
            	
            	switch( c1 )
            	{
            		case ('0'):
            		case ('1'):
            		case ('2'):
            		case ('3'):
            		case ('4'):
            		case ('5'):
            		case ('6'):
            		case ('7'):
            		{
            			result = result * 8 + (c1 - c0);
            			i++;
            			break;
            		}
            		default:
            		throw new NumberFormatException( "Bad octal value="+value );
            	}
        	}
        	return result;
    	}
    	else
    	{
            // Anything else, including a leading minus, goes to Integer.parseInt, which rejects
            // overflow and an empty remainder such as a lone #.
            if (c1 == pound)
            {
                // # char
                value = value.substring(1);
            }
            // decimal
            return Integer.parseInt(value);
    	}


		// Reached only from the 0x, h-suffix and $ branches. 12h gives 18, and 0xFFFFFFFF wraps to
		// -1.
		for ( ; i < valueLength; i++ )
    	{
    		c1 = value.charAt(i);
        	
        	switch( c1 )
        	{
        		case ('0'):
        		case ('1'):
        		case ('2'):
        		case ('3'):
        		case ('4'):
        		case ('5'):
        		case ('6'):
        		case ('7'):
        		case ('8'):
        		case ('9'):
        		{
        			result = result * 16 + (c1 - c0);
        			break;
        		}
        		case 'A':
        		case 'B':
        		case 'C':
        		case 'D':
        		case 'E':
        		case 'F':
        		{
        			result = result * 16 + (c1 - cA + 10);
        			break;
        		}
        		case 'a':
        		case 'b':
        		case 'c':
        		case 'd':
        		case 'e':
        		case 'f':
        		{
        			result = result * 16 + (c1 - ca + 10);
        			break;
        		}
        		default:
        		throw new NumberFormatException( "Bad hex value="+value );
        	}
    	}
    	return result;
    }
    
    /**
     * Unlike parseInt, a blank string returns 0 and no radix markers are recognised; null still
     * throws.
     */
    public static int parseDecimal(String value)throws NumberFormatException
    {
    	if ( value == null )
    		throw new NumberFormatException( "Null string="+value );
    	value = value.trim();
    	int valueLength = value.length();
    	if ( valueLength == 0 )
    		return (0);
    	return Integer.parseInt( value );
    }
}
/*************************************************************/
