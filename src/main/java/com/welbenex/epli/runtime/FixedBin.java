package com.welbenex.epli.runtime;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.BitSet;
import java.util.Random;

import com.welbenex.epli.runtime.Condition.CONDITION;
import com.welbenex.epli.runtime.Condition.MessagesAndCodes;

/**
 * FixedBin implements the equivalent of PL/I FIXED BINARY arithmetic.  Values can
 * take two forms, those that fit into a 64 bit long, and those that don't.
 * In either case the value can be signed, with a maximum number of digits,
 * and an arbitrary scale factor is carried along with the value.
 */
public class FixedBin {

	public static final FixedBin ZERO = new FixedBin(0L,15,0);
	public static final FixedBin ONE = new FixedBin(1L,15,0);
	public static final FixedBin TEN = new FixedBin(10L,15,0);
	private final static int LONGDIGITS = 63;
	private final static int INTDIGITS = 31;
	private final static int SHORTDIGITS = 15;
	private final static int BYTEDIGITS = 7;
	

	private final boolean big;
	private final BigInteger bigValue;
	private final long value;
	private final int digits;
	private final int scale;
	
	/**
	 * Create FixedBin from a two's complement big-endian byte array.
	 * @param val
	 */
	public FixedBin(byte[] val) {
		BigInteger bigValue=new BigInteger(val);
		this.digits=bigValue.bitLength();
		this.big=digits>LONGDIGITS;
		this.scale=0;
		if (this.big) {
			this.value=0L;
			this.bigValue=bigValue;
		} else {
			this.value=bigValue.longValue();
			this.bigValue=null;
		}
	}
	 /**
     * Interpret two's complement big endian byte array as FixedBin. 
     * This constructor does NOT require that the number be stored in minimum
     * number of bytes.
     * Initializes FixedBin to have DIGITS and SCALE as indicated.
     * @param val
     * @param digits precision
     * @param scale how many bits are after binary point
     */
    public FixedBin(byte[] val, int digits, int scale) {
    	// More than 8 bytes cannot fit a long and goes to BigInteger, even when the value would be
    	// small. Digits and scale are taken as given, not computed from the bytes.
    	if (val.length>8) {
    		this.big=true;
    		this.bigValue=new BigInteger(val);
    		this.value=0;
    		this.digits=digits;
    		this.scale=scale;
    	} else {
    		// can be smallVal; note .toByteArray on a number with
    		// more than 63 bits of magnitude gives a big-endian array
    		// with more than 8 bytes.  Here, there are 8 or fewer
    		// bytes, so convert to a long
			this.big=false;
			long lvalue=0;
			int i;
			for (i=0;i<val.length;i++) {
				lvalue<<=8;
				lvalue|=(0xff&val[i]);
			}
			// Bytes were packed from the low end, so a negative value shorter than 8 bytes has
			// zeros in its high bytes; those are filled with 0xff here. Example: {0xFF} gives -1,
			// not 255.
			if (val[0]<0) {
				// sign extention needed, if number of bytes is less
				// than 8
				for (int j=i;j<8;j++) {
					lvalue |= (0xffL<<(j*8));
				}
			}
			this.value=lvalue;
			this.bigValue=null;
    		this.digits=digits;
    		this.scale=scale;
    	}
    }

    /**
     * Create FixedBin from a sign-and-magnitude big-endian byte array.
     * @param signum sign of this BigInteger, -1,0 or 1
     * @param val
     */
    public FixedBin(int signum, byte[] val) {
		BigInteger bigValue=new BigInteger(signum,val);
		this.digits=bigValue.bitLength();
		this.big=digits>LONGDIGITS;
		this.scale=0;
		if (this.big) {
			this.value=0L;
			this.bigValue=bigValue;
		} else {
			this.value=bigValue.longValue();
			this.bigValue=null;
		}
    }


    public FixedBin(int bitLength, int certainty, Random rnd) {
		BigInteger bigValue=new BigInteger(bitLength,certainty,rnd);
		this.digits=bigValue.bitLength();
		this.big=digits>LONGDIGITS;
		this.scale=0;
		if (this.big) {
			this.value=0L;
			this.bigValue=bigValue;
		} else {
			this.value=bigValue.longValue();
			this.bigValue=null;
		}
	}

	public FixedBin(int numBits, Random rnd) {
		BigInteger bigValue=new BigInteger(numBits, rnd);
		this.digits=bigValue.bitLength();
		this.big=digits>LONGDIGITS;
		this.scale=0;
		if (this.big) {
			this.value=0L;
			this.bigValue=bigValue;
		} else {
			this.value=bigValue.longValue();
			this.bigValue=null;
		}
	}

	/**
	 * Create a new FixedBin from its string representation, e.g. '101010B', '52O'.
	 * This constructor will create an appropriate scaling and digits
	 * to hold the value
	 * @param val
	 */
	public FixedBin(String val) {
		if (val==null||val.isEmpty()) {
			bigValue=null;
			value=0;
			big=false;
			scale=0;
			digits=0;
			return;
		}
		int radix=10;
		switch (val.charAt(val.length()-1)) {
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			radix=10;
			break;
		case 'b':
		case 'B':
			radix=2;
			val=val.substring(0, val.length()-1);
			break;
		case 'h':
		case 'x':
		case 'H':
		case 'X':
			radix=16;
			val=val.substring(0, val.length()-1);
			break;
		case 'o':
		case 'O':
			radix=8;
			val=val.substring(0, val.length()-1);
			break;
		default:
			throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.NUMBERFORMAT,"FIXED BIN",val,"must end in B, X or a decimal number");
		}
		int pt=val.indexOf('.');
		BigInteger bigValue;
		int len=val.length();
		if (pt>=0) {
			bigValue=new BigInteger(val.substring(0,pt)+val.substring(pt+1),radix);
			if (radix==2) {
				// For binary input, the scale is the number of digits after the point. Example:
				// "10.111" is unscaled 10111 (23) with scale 3, which is 2.875.
				scale=len-pt-1;
			} else if (radix==10) {
				// Decimal fraction digits are turned into binary places at about 3.32 bits per
				// decimal digit (log2 of 10). Here the count is len-pt-1, the number of digits
				// after the point.
				float numDigits=len-pt-1;
				scale=(int)((numDigits)*3.32);
				bigValue=bigValue.shiftLeft(scale).divide(BigInteger.TEN.pow(len-pt-1));
			} else {
				throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.NUMBERFORMAT,"FIXED BIN",val,"only radix 2, 10 supported right now");
			}
		} else {
			bigValue=new BigInteger(val,radix);
			scale=0;
		}
		this.digits=bigValue.bitLength();
		this.big=digits>LONGDIGITS;
		if (this.big) {
			this.value=0L;
			this.bigValue=bigValue;
		} else {
			this.value=bigValue.longValue();
			this.bigValue=null;
		}
	}
	
	/**
	 * Create a new FixedBin from its string representation, e.g. '101010B', '52O',
	 * rescaled to the given scale and with the given digits.
	 * @param val
	 */
	public FixedBin(String val, int digits, int scale) {
		FixedBin fb=new FixedBin(val);
		if (fb.scale==scale) {
			this.bigValue=fb.bigValue;
			this.value=fb.value;
			this.big=fb.big;
		} else if (scale>fb.scale) {
			if (fb.big) {
				this.bigValue=fb.bigValue.multiply(BigInteger.valueOf((long)Math.pow(2,scale-fb.scale)));
				this.value=0L;
				this.big=true;
			} else {
				// The value is shifted as a long only if its bit length plus the added places
				// stays within 63 bits; otherwise the multiply is done in BigInteger.
				long bitLength=64-Long.numberOfLeadingZeros(fb.value);
				if (bitLength+(scale-fb.scale)>LONGDIGITS) {
					BigInteger bi=BigInteger.valueOf(fb.value);
					this.bigValue=bi.multiply(BigInteger.valueOf((long)Math.pow(2,scale-fb.scale)));
					this.value=0L;
					this.big=true;					
				} else {
					this.bigValue=null;
					this.value=fb.value<<(scale-fb.scale);
					this.big=false;
				}
			}
		} else {
			// scale is less than fb.scale
			if (fb.big) {
				// The result stays big only if it still needs more than 63 bits once the dropped
				// binary places are removed.
				if (fb.digits-(fb.scale-scale)>LONGDIGITS) {
					this.bigValue=fb.bigValue.divide(BigInteger.valueOf((long)Math.pow(2,fb.scale-scale)));
					this.value=0L;
					this.big=true;
				} else {
					this.value=fb.bigValue.divide(BigInteger.valueOf((long)Math.pow(2,fb.scale-scale))).longValue();
					this.bigValue=null;
					this.big=false;
				}
			} else {
				this.bigValue=null;
				// An arithmetic right shift rounds toward negative infinity, while
				// BigInteger.divide above truncates toward zero, so negative values with a
				// fraction can differ by one.
				this.value=fb.value>>(fb.scale-scale);
				this.big=false;
			}
		}
		this.scale=scale;
		this.digits=digits;
	}

	/**
	 * Create a new FixedBin from a string representation in the given radix.
	 * A decimal point is allowed; binary, octal and hex constants with a
	 * suffix belong to FixedBin(String).
	 * @param val
	 * @param radix
	 */
	public FixedBin(String val, int radix) {
		if (val==null||val.isEmpty()) {
			bigValue=null;
			value=0;
			big=false;
			scale=0;
			digits=0;
			return;
		}
		if (val.charAt(0)<'0') {
			throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.NUMBERFORMAT,"FIXED BIN",val,"use FixedBin(String) for binary, octal, hex string constants");
		}
		int pt=val.indexOf('.');
		BigInteger bigValue;
		int len=val.length();
		// When there is no point (pt is -1) this equals len, but it is only used in the branch
		// where a point exists. Example: "1.25" gives 2 fraction digits and a scale of 6.
		float decimalDigits=len-pt-1;
		if (pt>=0) {
			bigValue=new BigInteger(val.substring(0,pt)+val.substring(pt+1),radix);
			this.scale=(int)((decimalDigits)*3.32);
			bigValue=bigValue.shiftLeft(this.scale).divide(BigInteger.valueOf(radix).pow(len-pt-1));
		} else {
			bigValue=new BigInteger(val,radix);
			this.scale=0;
		}
		this.digits=bigValue.bitLength();
		this.big=digits>LONGDIGITS;
		if (this.big) {
			this.value=0L;
			this.bigValue=bigValue;
		} else {
			this.value=bigValue.longValue();
			this.bigValue=null;
		}
	}

	/**
	 * Create a copy of val rescaled to the given scale.  Raises UNDERFLOW
	 * if the result needs more than the given number of digits.
	 * @param val value to copy
	 * @param digits maximum number of binary digits in result
	 * @param scale number of binary digits after the binary point
	 */
	public FixedBin(FixedBin val, int digits, int scale) {
		// Rescaling goes through a long, so a big value that does not fit a long raises OVERFLOW
		// before any shift.
		int scaleChange=scale-val.scale;
		if (scaleChange==0) {
			this.bigValue=val.bigValue;
			this.value=val.value;
			this.big=val.big;
			this.digits=val.digits;
		} else {
			long asLong;
			if (val.big) {
				try {
					asLong = val.bigValue.longValueExact();
				} catch (ArithmeticException e) {
					throw new Condition(CONDITION.OVERFLOW,MessagesAndCodes.VALUETOOLARGE,"FIXED BIN: "+e.getMessage());
				}
			} else {
				asLong=val.value;
			}
			BigInteger bigValue;
			if (scaleChange>0) {
				// more binary places; number of digits gets bigger
				bigValue = BigInteger.valueOf(asLong).shiftLeft(scaleChange);
			} else {
				// fewer binary places; number of digits gets smaller
				bigValue = BigInteger.valueOf(asLong >> (-scaleChange));
				
			}
			this.digits=bigValue.bitLength();
			this.big=this.digits>LONGDIGITS;
			if (this.big) {
				this.value=0L;
				this.bigValue=bigValue;
			} else {
				this.value=bigValue.longValue();
				this.bigValue=null;
			}
		}
		this.scale=scale;
		// The digits check runs after rescaling, so a value whose rescaled bit length exceeds the
		// requested digits raises UNDERFLOW even when the scale is unchanged.
		if (digits<this.digits) {
			throw new Condition(CONDITION.UNDERFLOW,MessagesAndCodes.VALUETOOSMALL,"FIXED BIN("+digits+","+scale+")");
		}
	}

	/**
	 * Copy ctor - make a copy of this but don't change the properties of
	 * precision or scaling 
	 * @param cpy
	 */
	public FixedBin(FixedBin cpy) {
		// BigInteger instances are immutable so no need to copy --
		// just point at the same object.
		this.bigValue=cpy.bigValue;
		this.big=cpy.big;
		this.value=cpy.value;
		this.scale=cpy.scale;
		this.digits=cpy.digits;
	}

	/**
	 * Create a new FIXED BINARY from a BigInteger and explicit digits and scale
	 * @param cpyv
	 * @param cpyd
	 * @param cpys
	 */
	public FixedBin(BigInteger cpyv, int cpyd, int cpys) {
		// Storage form depends only on the declared digits, not on the value itself. When digits
		// is 63 or less, longValue() keeps just the low 64 bits of cpyv.
		if (cpyd>LONGDIGITS) {
			this.bigValue=cpyv;
			this.value=0L;
			this.scale=cpys;
			this.digits=cpyd;
			this.big=true;
		} else {
			this.bigValue=null;
			this.value=cpyv.longValue();
			this.scale=cpys;
			this.digits=cpyd;
			this.big=false;
		}
	}

	/**
	 * Create a new FIXED BINARY from a long and explicit digits and scale
	 * @param cpyv
	 * @param cpyd
	 * @param cpys
	 */
	public FixedBin(long cpyv, int cpyd, int cpys) {
		// Declared precision above 63 bits cannot be held in the long form, so it raises
		// CONVERSION instead of being silently truncated.
		if (cpyd>LONGDIGITS) {
			throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.VALUETOOLARGE,"FIXED BIN: number of digits '"+cpyd+"' greater than long can handle");
		} else {
			this.bigValue=null;
			this.value=cpyv;
			this.scale=cpys;
			this.digits=cpyd;
			this.big=false;
		}
	}

	public static FixedBin valueOf( long val) {
		BigInteger bi;
		bi = BigInteger.valueOf(val);
		return new FixedBin(bi,bi.bitLength(),0);
	}

	public static FixedBin valueOf( int val) {
		BigInteger bi;
		bi = BigInteger.valueOf(val);
		return new FixedBin(bi,bi.bitLength(),0);
	}

	public static FixedBin valueOf( short val) {
		BigInteger bi;
		bi = BigInteger.valueOf(val);
		return new FixedBin(bi,bi.bitLength(),0);
	}

	public static FixedBin valueOf( byte val) {
		BigInteger bi;
		bi = BigInteger.valueOf(val);
		return new FixedBin(bi,bi.bitLength(),0);
	}

	public static FixedBin valueOf( long val, int digits, int scaling) {
		BigInteger bi;
		bi = BigInteger.valueOf(val);
		// The integer is multiplied by 2^scaling so it becomes the unscaled value. Example:
		// valueOf(1234,15,5) stores 39488, which reads back as 1234.
		bi = bi.multiply(BigInteger.valueOf((long)Math.pow(2,scaling)));
		return new FixedBin(bi,digits,scaling);
	}

	public static FixedBin valueOf( int val, int digits, int scaling) {
		BigInteger bi;
		bi = BigInteger.valueOf(val);
		bi = bi.multiply(BigInteger.valueOf((long)Math.pow(2,scaling)));
		return new FixedBin(bi,digits,scaling);
	}

	public static FixedBin valueOf( short val, int digits, int scaling) {
		BigInteger bi;
		bi = BigInteger.valueOf(val);
		bi = bi.multiply(BigInteger.valueOf((long)Math.pow(2,scaling)));
		return new FixedBin(bi,digits,scaling);
	}

	public static FixedBin valueOf( byte val, int digits, int scaling) {
		BigInteger bi;
		bi = BigInteger.valueOf(val);
		bi = bi.multiply(BigInteger.valueOf((long)Math.pow(2,scaling)));
		return new FixedBin(bi,digits,scaling);
	}
	

	public static FixedBin valueOf( double val) {
		BigInteger bi;
		BigDecimal bd = BigDecimal.valueOf(val);
		double dscale = bd.scale();
		// Decimal places from BigDecimal are turned into binary places (times 3.32), and the value
		// is multiplied by that power of two. Example: 123.45 has scale 2, giving 6 binary places
		// and an unscaled 7900 (from 7900.8).
		int bscale=(int)(dscale*3.32);
		bd = bd.multiply(BigDecimal.valueOf(Math.pow(2, bscale)));
		// toBigInteger drops any bits beyond the chosen binary scale, truncating toward zero.
		bi = bd.toBigInteger();
		return new FixedBin(bi,bi.bitLength(),bscale);
	}

	public static FixedBin valueOf( float val) {
		BigInteger bi;
		BigDecimal bd = BigDecimal.valueOf((double)val);
		double dscale = bd.scale();
		// This multiplies by the power of 2 given by the stored scale, which counts binary
		// places, as valueOf(double) does.
		int ourScale=(int)(dscale*3.32);
		bd = bd.multiply(BigDecimal.valueOf(Math.pow(2, ourScale)));
		bi = bd.toBigInteger();
		return new FixedBin(bi,bi.bitLength(),ourScale);
	}

	public static FixedBin valueOf( double val, int digits, int scale) {
		BigInteger bi;
		BigDecimal bd = BigDecimal.valueOf(val);
		bd = bd.multiply(BigDecimal.valueOf(Math.pow(2, scale)));
		bi = bd.toBigInteger();
		return new FixedBin(bi,digits,scale);
	}

	public static FixedBin valueOf( float val, int digits, int scale) {
		BigInteger bi;
		BigDecimal bd = BigDecimal.valueOf((double)val);
		bd = bd.multiply(BigDecimal.valueOf(Math.pow(2, scale)));
		bi = bd.toBigInteger();
		return new FixedBin(bi,digits,scale);
	}

	/**
	 * Assume a decimal value is integer, irrespective of the scale
	 * @param val
	 * @return
	 */
	public static FixedBin valueOf(BigDecimal val) {
		BigInteger bi;
		bi = val.toBigInteger();
		// The digits here are BigDecimal's decimal precision, and any fraction is dropped.
		return new FixedBin(bi,val.precision(),0);
	}

	public static FixedBin valueOf(BigDecimal val, int digits, int scale) {
		BigInteger bi;
		BigDecimal bd=val;
		bd = bd.multiply(BigDecimal.valueOf(Math.pow(2, scale)));
		bi = bd.toBigInteger();
		return new FixedBin(bi,digits,scale);
	}

	public static FixedBin valueOf(String val, int digits, int scale) {
		return new FixedBin(val,digits,scale);
	}

	public static FixedBin valueOf(String val) {
		BigInteger bi = 	BigInteger.valueOf(0);
		int scale=0;
		// short numbers are covered by this simple case
		if (val.length()<=9) {
			try {
			long ival=Long.parseLong(val);
			bi = 	BigInteger.valueOf(ival);
			} catch (NumberFormatException e) {
				throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.NUMBERFORMAT,"FIXED BIN",val,e.getMessage());
			}
		} else {
			boolean leftOfDecimal=true;
			boolean negative=false;
			for(int i=0;i<val.length();i++) {
				char ch = val.charAt(i);
				switch (ch) {
				case '0': case '1': case '2': case '3': case '4':
				case '5': case '6': case '7': case '8': case '9':
					bi = bi.multiply(BigInteger.TEN).add(BigInteger.valueOf(ch-'0'));
					if (!leftOfDecimal)
						scale++;
					break;
				case '.':
					leftOfDecimal=false;
					break;
				case '-':
					if (i==0) {
						negative=true;
						break;
					}
				default:
					throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.NUMBERFORMAT,"FIXED BIN",val,"invalid char '"+ch+"'");
				}
			}
			if (negative)
				bi = bi.negate();
			if (scale>0) {
				int bscale=(int)(scale*3.32);
				bi = bi.shiftLeft(bscale).divide(BigInteger.TEN.pow(scale));
				scale=bscale;
			}
		}
		return new FixedBin(bi,bi.bitLength(),scale);
	}

	/**
	 * Create a new object, maintaining type and attempting to preserve all value.
	 * @param val
	 * @param pq
	 * @return
	 */
	public static Object valueOf(Object val, int... pq) {
		if (val instanceof FixedBin) {
			if (pq.length==0) {
				return val;
			} else {
				// When only one parameter is given, the scale defaults to 0.
				return new FixedBin((FixedBin)val,pq[0],pq.length>1?pq[1]:0);
			}
		} else if (val instanceof BigDecimal) {
			if (pq.length==0) {
				return valueOf((BigDecimal)val);
			} else {
				return valueOf((BigDecimal)val,pq[0],pq.length>1?pq[1]:0);
			}
		} else if (val instanceof Integer) {
			if (pq.length==0) {
				return valueOf( ((Integer)val).intValue());				
			} else {
				return valueOf( ((Integer)val).intValue(),pq[0],pq.length>1?pq[1]:0);								
			}
		} else if (val instanceof Long) {
			if (pq.length==0) {
				return valueOf( ((Long)val).longValue());				
			} else {
				return valueOf( ((Long)val).longValue(),pq[0],pq.length>1?pq[1]:0);								
			}
		} else if (val instanceof Short) {
			if (pq.length==0) {
				return valueOf( ((Short)val).shortValue());				
			} else {
				return valueOf( ((Short)val).shortValue(),pq[0],pq.length>1?pq[1]:0);								
			}
		} else if (val instanceof Byte) {
			if (pq.length==0) {
				return valueOf( ((Byte)val).byteValue());				
			} else {
				return valueOf( ((Byte)val).byteValue(),pq[0],pq.length>1?pq[1]:0);								
			}
		} else if (val instanceof Double) {
			if (pq.length==0) {
				return valueOf( ((Double)val).doubleValue());				
			} else {
				return valueOf( ((Double)val).doubleValue(),pq[0],pq.length>1?pq[1]:0);								
			}
		} else if (val instanceof Float) {
			if (pq.length==0) {
				return valueOf( ((Float)val).floatValue());				
			} else {
				return valueOf( ((Float)val).floatValue(),pq[0],pq.length>1?pq[1]:0);								
			}
		} else if (val instanceof BitSet) {
			if (pq.length==0) {
				// Only the first 64 bits of the BitSet are used. An empty BitSet gives an empty
				// long array, so this index fails.
				return valueOf( ((BitSet)val).toLongArray()[0]);				
			} else {
				return valueOf( ((BitSet)val).toLongArray()[0],pq[0],pq.length>1?pq[1]:0);								
			}
		} else {

			throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,"FixedBin");
		}
	}
	
	/**
	 * Return the number of digits in the value of this BIN.
	 * @return
	 */
	/**
	 * Storage bytes of a FIXED BIN of this precision: 1, 2, 4 or 8 bytes up to 7, 15, 31 and 63
	 * digits plus sign, and the whole bytes of digits plus sign above that.
	 */
	public int getSize() {
		if (digits <= BYTEDIGITS) return 1;
		if (digits <= SHORTDIGITS) return 2;
		if (digits <= INTDIGITS) return 4;
		if (digits <= LONGDIGITS) return 8;
		return (digits + 1 + 7) / 8;
	}

	public int digits() {
		return digits;
	}
	
	/**
	 * Return the binary scale factor of this BIN.
	 * @return
	 */
	public int scale() {
		return scale;
	}
	
	/**
	 * Returns the integer part of this value as a long, without overflow checking.
	 * @return
	 */
	public long longValue() {
		if (big) {
			BigInteger bi=bigValue.divide(BigInteger.valueOf((long)Math.pow(2,scale)));
			// The unscaled value is divided by 2^scale, which truncates toward zero. The small
			// branch below shifts right instead, which rounds down for negative values.
			return bi.longValue();
		} else {
			if (scale>0) {
				return value>>(scale);
			} else if (scale<0){
				return value>>(scale);
			} else {
				return value;
			}
		}
	}
	
	/**
	 * Returns the integer part of this value as a long; raises CONVERSION
	 * if it doesn't fit.
	 * @return
	 */
	public long longValueExact() {
		if (big) {
			BigInteger bi=bigValue.divide(BigInteger.valueOf((long)Math.pow(2,scale)));
			return bi.longValueExact();
		} else {
			if (scale>0) {
				return value>>(scale);
			} else if (scale<0){
				// Checks that the bits left after scaling still fit the target type before
				// shifting.
				if (digits+(scale)>LONGDIGITS) {
					throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,"FIXED BIN("+LONGDIGITS+")");					
				} else {
					return (value<<(scale));
				}
			} else {
				return value;
			}
		}
	}
	
	/**
	 * Returns the integer part of this value as an int, without overflow checking.
	 * @return
	 */
	public int intValue() {
		if (big) {
			BigInteger bi=bigValue.divide(BigInteger.valueOf((long)Math.pow(2,scale)));
			return bi.intValue();
		} else {
			long tmp;
			if (scale>0) {
				// The mask keeps the low 32 bits and the int cast takes them as two's complement,
				// so larger values wrap instead of raising.
				tmp=(value>>(scale))&0x00000000ffffffffL;
			} else if (scale<0){
				tmp=(value<<(scale))&0x00000000ffffffffL;
			} else {
				tmp= value;
			}
			return (int)(tmp);
		}
	}
	
	/**
	 * Returns the integer part of this value as an int; raises CONVERSION
	 * if it doesn't fit.
	 * @return
	 */
	public int intValueExact() {
		if (big) {
			BigInteger bi=bigValue.divide(BigInteger.valueOf((long)Math.pow(2,scale)));
			return bi.intValueExact();
		} else {
			long tmp;
			if (scale>0) {
				tmp=(value>>(scale));
			} else if (scale<0){
				if (digits+(scale)>INTDIGITS) {
					throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,"FIXED BIN("+INTDIGITS+")");					
				}
				tmp=(value<<(scale));
			} else {
				tmp=value;
			}
			// Range check on the long result, as in the short and byte versions below.
			if (tmp>((long)(Integer.MAX_VALUE))||tmp<((long)Integer.MIN_VALUE)) {
				throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,"FIXED BIN("+INTDIGITS+")");					
			}
			return (int)tmp;
		}
	}
	
	/**
	 * Returns the integer part of this value as a short, without overflow checking.
	 * @return
	 */
	public short shortValue() {
		if (big) {
			BigInteger bi=bigValue.divide(BigInteger.valueOf((long)Math.pow(2,scale)));
			return bi.shortValue();
		} else {
			long tmp;
			if (scale>0) {
				tmp=(value>>(scale))&0x000000000000ffffL;
			} else if (scale<0){
				tmp=(value<<(scale))&0x000000000000ffffL;
			} else {
				tmp= value;
			}
			return (short)(tmp);
		}
	}
	
	/**
	 * Returns the integer part of this value as a short; raises CONVERSION
	 * if it doesn't fit.
	 * @return
	 */
	public short shortValueExact() {
		if (big) {
			BigInteger bi=bigValue.divide(BigInteger.valueOf((long)Math.pow(2,scale)));
			return bi.shortValueExact();
		} else {
			long tmp;
			if (scale>0) {
				tmp=(value>>(scale));
			} else if (scale<0){
				if (digits+(scale)>SHORTDIGITS) {
					throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,"FIXED BIN("+SHORTDIGITS+")");					
				}
				tmp=(value<<(scale));
			} else {
				tmp=value;
			}
			if (tmp>((long)(Short.MAX_VALUE))||tmp<((long)Short.MIN_VALUE)) {
				throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,"FIXED BIN("+SHORTDIGITS+")");					
			}
			return (short)tmp;
		}
	}
	
	/**
	 * Returns the integer part of this value as a byte, without overflow checking.
	 * @return
	 */
	public byte byteValue() {
		if (big) {
			BigInteger bi=bigValue.divide(BigInteger.valueOf((long)Math.pow(2,scale)));
			return bi.byteValue();
		} else {
			long tmp;
			if (scale>0) {
				tmp=(value>>(scale))&0x00000000000000ffL;
			} else if (scale<0){
				tmp=(value<<(scale))&0x00000000000000ffL;
			} else {
				tmp=value;
			}
			return (byte)tmp;
		}
	}
	
	/**
	 * Returns the integer part of this value as a byte; raises CONVERSION
	 * if it doesn't fit.
	 * @return
	 */
	public byte byteValueExact() {
		if (big) {
			BigInteger bi=bigValue.divide(BigInteger.valueOf((long)Math.pow(2,scale)));
			return bi.byteValueExact();
		} else {
			long tmp;
			if (scale>0) {
				tmp=(value>>(scale));
			} else if (scale<0){
				if (digits+(scale)>BYTEDIGITS) {
					throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,"FIXED BIN("+BYTEDIGITS+")");					
				}
				tmp=(value<<(scale));
			} else {
				tmp=value;
			}
			if (tmp>((long)(Byte.MAX_VALUE))||tmp<((long)Byte.MIN_VALUE)) {
				throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.CANTCONVERTTOTYPE,"FIXED BIN("+BYTEDIGITS+")");					
			}
			return (byte)tmp;
		}
	}

	/**
	 * convert this value to double value.
	 * @return
	 */
	public Double doubleValue() {
		if (big) {
			if (scale==0) {
				return new Double( bigValue.doubleValue());
			} else if (scale>0) {
				return new Double(bigValue.doubleValue()/Math.pow(2,scale));
			} else {
				return new Double(bigValue.doubleValue()/Math.pow(2,scale));
			}
		} else {
			if (scale==0) {
				return new Double(value);
			} else if (scale>0) {
				// For negative values the shift rounds down, and adding the positive fraction
				// gives the exact value. Example: -1 with scale 1 gives -1 + 0.5 = -0.5.
				double dleft=value>>(scale);
				// Mask of the low scale bits; each set bit i adds 2^-(scale-i). Example: 10111
				// with scale 3 gives 2 + 0.5 + 0.25 + 0.125 = 2.875.
				long right=value&((long)(Math.pow(2, scale)-1));
				double dright=0.0;
				for (int i=scale-1;i>=0;i--) {
					if ((right&((long)Math.pow(2,i)))!=0L){ 
						dright+=1.0/Math.pow(2, scale-i);
					}
				}
				return new Double(dleft+dright);
			} else{
				double dleft=value;
				return new Double(dleft*Math.pow(2,scale));
			}
		}
	}

	/**
	 * convert this value to float value.
	 * @return
	 */
	public Float floatValue() {
		if (big) {
			if (scale==0) {
				return new Float( bigValue.floatValue());
			} else if (scale>0) {
				return new Float(bigValue.doubleValue()/Math.pow(2,scale));
			} else {
				return new Float(bigValue.doubleValue()/Math.pow(2,scale));
			}
		} else {
			if (scale==0) {
				return new Float(value);
			} else if (scale>0) {
				double dleft=value>>(scale);
				long right=value&((long)(Math.pow(2, scale)-1));
				double dright=0.0;
				for (int i=scale-1;i>=0;i--) {
					if ((right&((long)Math.pow(2,i)))!=0L){ 
						dright+=1.0/Math.pow(2, scale-i);
					}
				}
				return new Float(dleft+dright);
			} else{
				double dleft=value;
				return new Float(dleft*Math.pow(2,scale));
			}
		}
	}
	
	 /**
     * Returns the decimal String representation of this FixedBin.
     * Big values are shown as the unscaled integer with "{scale}" appended.
     * @return decimal String representation of the FixedBin
     */
    public String toString() {
		if (big) {
			// Big values are not converted to decimal; this shows the unscaled integer and the
			// scale, for example "123{4}".
			return bigValue.toString()+"{"+scale+"}";
		} else {
			if (scale>0) {
				// figure out left and right of binary point
				long mag=Math.abs(value);
				long left=mag>>(scale);
				long right=mag&((long)(Math.pow(2, scale)-1));
				double d=0.0;
				for (int i=scale-1;i>=0;i--) {
					if ((right&((long)Math.pow(2,i)))!=0L){ 
						d+=1.0/Math.pow(2, scale-i);
					}
				}
				// the format says round to scale decimal points...
				return (value<0?"-":"")+left+(String.format("%1$."+scale+"f", d).substring(1));
			} else if (scale<0){
				return ""+(value<<(scale));
			} else {
				return ""+value;
			}
		}
    }

    /**
     * Returns the radix version of this FIXED BIN as a string.
     * Radix 2 places the binary point and suffixes B; radix 8 and 16 append
     * "{scale}" and suffix O or X; radix 10 returns the decimal value.
     * @param radix radix 2, 8, 10 or 16; any other raises CONVERSION.
     * @return radix String representation of this FIXED BIN
     */
    public String toString(int radix) {
    	BigInteger bi;
		if (big) {
			bi=bigValue;
		} else {
			bi=BigInteger.valueOf(value);
		}
		String str = bi.toString(radix);
		int len=str.length();
		switch (radix) {
		case 16:
			return str+"{"+scale+"}X";
		case 8:
			return str+"{"+scale+"}O";
		case 10:
		{
			// Built from the unscaled integer, big or not. BigDecimal.divide by
			// a power of two always ends, so no rounding mode is needed.
			BigDecimal bd=new BigDecimal(bi);
			if (scale>=0) {
				bd=bd.divide(BigDecimal.valueOf(2).pow(scale));
			} else {
				bd=bd.multiply(BigDecimal.valueOf(2).pow(-scale));
			}
			return bd.toString();
		}
		case 2:
			if (scale==0) {
				str=str+"B";
			} else if (scale>0 && scale<len) {
				// Radix 2 puts the binary point scale digits from the right. Example: 10111 with
				// scale 3 gives "10.111B".
				str=str.substring(0,len-scale)+"."+str.substring(len-scale)+"B";
			} else if (scale<0) {
				str=String.format("0.%1$0"+(-scale)+"d%2$sB",0,str);
			} else {
				str=String.format("%1$s%2$0"+(scale)+"dB",str,0);
			}
			return str;
		default:
			throw new Condition(CONDITION.CONVERSION,MessagesAndCodes.NUMBERFORMAT,"FIXED BIN",""+radix,"Unknown radix; 2, 8, 10, 16 allowed");
		}
	}



    /**
     * Returns true if this number, rescaled to newScale,
     * fits in 63 or fewer bits.
     * @param newScale
     * @return
     */
    private boolean longable(int newScale) {
	    // A quick size bound based on declared digits, checked before using long arithmetic. Both
	    // operands must pass it at the common scale.
	    return digits+newScale<=LONGDIGITS;
    }

    /**
     * Returns a long value of this number scaled to the given scale.
     * Callers must have checked longable(newScale).
     * @param newScale
     * @return the rescaled value
     */
    private long scaleToLong(int newScale) {
    	assert digits+newScale<=LONGDIGITS;
    	if (newScale==scale) {
        	return value;
    	} else if (newScale>scale){
    		// Raising the scale shifts left. In add, subtract, multiply, divide and compareTo the
    		// new scale is never less than the current one.
    		return value<<(newScale-scale);
    	} else {
    		if (big) {
        		return bigValue.divide(BigInteger.valueOf((long)Math.pow(2,newScale-scale))).longValue();
    		} else {
    			return value>>(newScale-scale);
    		}
    	}
	}


	/**
	 * Rescale this number to the given scale, and
	 * return the result in a new BigInteger.
	 * @param newScale
	 * @return
	 */
	 private BigInteger scaleToBigInteger(int newScale) {
		if (newScale>scale) {
    		if (big) {
    			return bigValue.multiply(BigInteger.valueOf((long)Math.pow(2,newScale-scale)));
    		} else {
    			return BigInteger.valueOf(value).multiply(BigInteger.valueOf((long)Math.pow(2,newScale-scale)));
    		}
    	} else {
    		if (big) {
    			return bigValue.divide(BigInteger.valueOf((long)Math.pow(2,scale-newScale)));
    		} else {
    			return BigInteger.valueOf(value).divide(BigInteger.valueOf((long)Math.pow(2,scale-newScale)));
    		}
    	}
	 }

	/**
	 * Return a sum of this FixedBin and x
	 * @param x summand
	 * @return this plus x
	 */
	public FixedBin add(FixedBin x) {
		// Both operands are aligned to the larger scale so the unscaled integers can be added
		// directly.
		int newScale=Math.max(this.scale, x.scale);
		if (this.longable(newScale)&&x.longable(newScale)) {
			long xlong = x.scaleToLong(newScale);
			long ylong = this.scaleToLong(newScale);
			long zlong=ylong+xlong;
			// Digits are the result's bit length, not counting the sign bit.
			return new FixedBin(zlong,BigInteger.valueOf(zlong).bitLength(),newScale);
		} else {
			BigInteger xbi = x.scaleToBigInteger(newScale);
			BigInteger ybi = this.scaleToBigInteger(newScale);
			BigInteger zbi = ybi.add(xbi);
			return new FixedBin(zbi,zbi.bitLength(),newScale);
		}
	}

	/**
	 * Return a difference of this FixedBin and x
	 * @param x subtrahend
	 * @return this minus x, scaled as max of this scale and x scale
	 */
	public FixedBin subtract(FixedBin x) {
		int newScale=Math.max(this.scale, x.scale);
		if (this.longable(newScale)&&x.longable(newScale)) {
			long xlong = x.scaleToLong(newScale);
			long ylong = this.scaleToLong(newScale);
			long zlong=ylong-xlong;
			return new FixedBin(zlong,BigInteger.valueOf(zlong).bitLength(),newScale);
		} else {
			BigInteger xbi = x.scaleToBigInteger(newScale);
			BigInteger ybi = this.scaleToBigInteger(newScale);
			BigInteger zbi = ybi.subtract(xbi);
			return new FixedBin(zbi,zbi.bitLength(),newScale);
		}
	}

	/**
	 * Return a product of this FixedBin and x.  Product scale is double the larger
	 * of the two multiplicands' scales.
	 * @param x multiplier
	 * @return this times x
	 */
	public FixedBin multiply(FixedBin x) {
		// Each factor is aligned to the larger scale, so the product carries twice that scale.
		// Example: scales 3 and 5 give 5+5=10.
		int adjScale=Math.max(this.scale, x.scale);
		int newScale=adjScale*2;
		if (this.longable(adjScale)&&x.longable(adjScale)) {
			long xlong = x.scaleToLong(adjScale);
			long ylong = this.scaleToLong(adjScale);
			try {
				long zlong=Math.multiplyExact(ylong,xlong);
				return new FixedBin(zlong,BigInteger.valueOf(zlong).bitLength(),newScale);
			} catch (ArithmeticException e) {
				// product does not fit a long; computed with BigInteger below
			}
		}

		BigInteger xbi = x.scaleToBigInteger(adjScale);
		BigInteger ybi = this.scaleToBigInteger(adjScale);
		BigInteger zbi = ybi.multiply(xbi);
		return new FixedBin(zbi,zbi.bitLength(),newScale);
	}

	/**
	 * Return a quotient of this FixedBin and x.   The scale of the result is the
	 * maximum of this scale and x scale.
	 * @param x divisor
	 * @return this divided by x
	 */
	public FixedBin divide(FixedBin x) {
		int newScale=Math.max(this.scale, x.scale);
		if (this.longable(newScale)&&x.longable(newScale)) {
			long xlong = x.scaleToLong(newScale);
			long ylong = this.scaleToLong(newScale);
			// The quotient of two values at the same scale has scale 0, so the dividend is shifted
			// left by newScale first to keep newScale binary places. A zero divisor throws
			// ArithmeticException.
			BigInteger zbi=BigInteger.valueOf(ylong).shiftLeft(newScale).divide(BigInteger.valueOf(xlong));
			return new FixedBin(zbi,zbi.bitLength(),newScale);
		} else {
			BigInteger xbi = x.scaleToBigInteger(newScale);
			BigInteger ybi = this.scaleToBigInteger(newScale);
			BigInteger zbi = ybi.shiftLeft(newScale).divide(xbi);
			return new FixedBin(zbi,zbi.bitLength(),newScale);
		}
	}

	/**
	 * 
	 * Compares this FixedBin with the specified FixedBin.
	 * @param y FixedBin to compare
	 * @return -1, 0 or 1 as this FixedBin is numerically less than, 
	 * equal to, or greater than y.
	 */
	public int compareTo(FixedBin y) {
		// Values are compared after aligning them to a common scale, so 1.0 at scale 1 equals 1 at
		// scale 0.
		int adjScale=Math.max(this.scale, y.scale);
		if (this.longable(adjScale)&&y.longable(adjScale)) {
			long xlong = this.scaleToLong(adjScale);
			long ylong = y.scaleToLong(adjScale);
			if (xlong==ylong) {
				return 0;
			} else if (xlong<ylong) {
				return -1;
			} else {
				return 1;
			}
		} else {
			BigInteger xbi = this.scaleToBigInteger(adjScale);
			BigInteger ybi = y.scaleToBigInteger(adjScale);
			return xbi.compareTo(ybi);
		}
	}

	/**
	 * Compare two FixedBins (like compareTo)
	 * @param x
	 * @param y
	 * @return
	 */
	public static int compare(FixedBin x, FixedBin y) {
		return x.compareTo(y);
	}
	
	/**
	 * @param y 
	 * @return true if y is a FixedBin with the same numeric value as this
	 */
	public boolean equals(Object y) {
		if (y==null||!(y instanceof FixedBin)) {
			return false;
		}
		// Equality is numeric only; digits and scale are ignored. The class does not override
		// hashCode.
		return this.compareTo((FixedBin)y)==0;
	}


	/**
	 * Return the two's complement big-endian byte-array representation
	 * of this FixedBin.  Note that for compatibility with standard
     * {@code BigInteger} big-endian byte-arrays, the
     * sign-bit is reflected in the byte array; only redundant
     * high-order sign bytes are trimmed.
     * @return the two's complement byte-array representation
     * of this FixedBin
	 */
	public byte[] toBytes() {
		if (big) {
			// return exactly the BigInteger bytes, with
			// sign bit set in the ret[0] byte if needed
			return bigValue.toByteArray();
		} else{
			long val=value;
			byte[] ba=new byte[8];
			// Index of the first byte to keep; it starts at 1 so a value made only of sign bytes
			// (0 or -1) still returns a single byte.
			int trimUpToBytNotIncluding=1;
			for (int i=7;i>=0;i--) {
				ba[i]=(byte)(val&0xff);
				val=val>>8;
				if (ba[i]!=0&&ba[i]!=-1) {
					trimUpToBytNotIncluding=i;
				}
			}
			// A positive value whose top kept byte has its high bit set, or a negative one whose
			// top kept byte has it clear, would read back with the wrong sign, so one more leading
			// byte is kept. Example: 128 gives bytes 00 80, not 80.
			if (trimUpToBytNotIncluding>0&&(ba[trimUpToBytNotIncluding]<0)!=(value<0)) {
				// keep one sign byte so the sign bit stays correct
				trimUpToBytNotIncluding--;
			}
			if (trimUpToBytNotIncluding!=0) {
				byte[] ret=new byte[8-trimUpToBytNotIncluding];
				System.arraycopy(ba, trimUpToBytNotIncluding, ret, 0, 8-trimUpToBytNotIncluding);
				return ret;
			} else {
				return ba;
			}
		}
	}
	
	/**
	 * Alias for toBytes()
	 * @return the two's complement byte-array representation
	 * of this FixedBin
	 */
	public byte[] toByteArray() {
		return toBytes();
	}
	
	public static void main(String[] args) {
		System.out.println("FixedBin unit tests");
		System.out.println("FixedBin.valueOf((long)53)...");
		FixedBin fb = FixedBin.valueOf(53L);
		System.out.println("   .toString()="+fb.toString());
		System.out.println("   .toString(radix 2)="+fb.toString(2));
		System.out.println("   .longValue()="+fb.longValue());
		System.out.println("   .intValue()="+fb.intValue());
		System.out.println("   .shortValue()="+fb.shortValue());
		System.out.println("   .byteValue()="+fb.byteValue());
		System.out.println("   .floatValue()="+fb.floatValue());
		System.out.println("   .doubleValue()="+fb.doubleValue());
		System.out.println();		

		System.out.println("new FixedBin(\"10.111B\")...");
		// Binary 10.111 (2.875) is stored with 5 digits and scale 3.
		fb = new FixedBin("10.111B",5,3);
		System.out.println("   .toString()="+fb.toString());
		System.out.println("   .toString(radix 2)="+fb.toString(2));
		System.out.println("   .longValue()="+fb.longValue());
		System.out.println("   .intValue()="+fb.intValue());
		System.out.println("   .shortValue()="+fb.shortValue());
		System.out.println("   .byteValue()="+fb.byteValue());
		System.out.println("   .floatValue()="+fb.floatValue());
		System.out.println("   .doubleValue()="+fb.doubleValue());
		System.out.println();		
		
		System.out.println("FixedBin.valueOf(1234,15,5)...");
		fb = FixedBin.valueOf(1234,15,5);
		System.out.println("   .toString()="+fb.toString());
		System.out.println("   .toString(radix 2)="+fb.toString(2));
		System.out.println("   .longValueExact()="+fb.longValueExact());
		System.out.println("   .intValueExact()="+fb.intValueExact());
		System.out.println("   .shortValueExact()="+fb.shortValueExact());
		try {
			System.out.println("   .byteValueExact()="+fb.byteValueExact());
		} catch (Condition cond) {
			System.out.println("   .byteValueExact() threw exception:"+cond);
		}
		System.out.println("   .floatValue()="+fb.floatValue());
		System.out.println("   .doubleValue()="+fb.doubleValue());
		System.out.println();		

		System.out.println("tests complete");
		
		
		double db = 123.45;
		System.out.println("FixedBin.valueOf((double)"+db+")...");
		fb = FixedBin.valueOf(db);
		System.out.println("   .toString()="+fb.toString());
		System.out.println("   .toString(radix 2)="+fb.toString(2));
		System.out.println("   .longValueExact()="+fb.longValueExact());
		System.out.println("   .intValueExact()="+fb.intValueExact());
		System.out.println("   .shortValueExact()="+fb.shortValueExact());
		try {
			System.out.println("   .byteValueExact()="+fb.byteValueExact());
		} catch (Condition cond) {
			System.out.println("   .byteValueExact() threw exception:"+cond);
		}
		System.out.println("   .floatValue()="+fb.floatValue());
		System.out.println("   .doubleValue()="+fb.doubleValue());
		System.out.println();		
		
		db = 2.875D;
		System.out.println("fb = FixedBin.valueOf("+db+"5,3)...");
		fb = FixedBin.valueOf(db,5,3);
		System.out.println("   .toString()="+fb.toString());
		System.out.println("   .toString(radix 2)="+fb.toString(2));
		System.out.println("   .longValue()="+fb.longValue());
		System.out.println("   .intValue()="+fb.intValue());
		System.out.println("   .shortValue()="+fb.shortValue());
		System.out.println("   .byteValue()="+fb.byteValue());
		System.out.println("   .floatValue()="+fb.floatValue());
		System.out.println("   .doubleValue()="+fb.doubleValue());
		System.out.println();		

		float fl = 123.45F;
		System.out.println("FixedBin.valueOf((float)"+fl+",15,5)...");
		fb = FixedBin.valueOf(fl,15,5);
		System.out.println("   .toString()="+fb.toString());
		System.out.println("   .toString(radix 2)="+fb.toString(2));
		System.out.println("   .longValueExact()="+fb.longValueExact());
		System.out.println("   .intValueExact()="+fb.intValueExact());
		System.out.println("   .shortValueExact()="+fb.shortValueExact());
		try {
			System.out.println("   .byteValueExact()="+fb.byteValueExact());
		} catch (Condition cond) {
			System.out.println("   .byteValueExact() threw exception:"+cond);
		}
		System.out.println("   .floatValue()="+fb.floatValue());
		System.out.println("   .doubleValue()="+fb.doubleValue());
		System.out.println();		

		System.out.println("A=new FixedBin(\"10.001B\",5,3);B=new FixedBin(\"10.001B\"5,3)...");
		FixedBin A=new FixedBin("10.001B",5,3);
		FixedBin B=new FixedBin("10.001B",5,3);
		System.out.println("   (A.add(B)).toString()"+A.add(B).toString());
		System.out.println("   (A.add(B)).toString(radix 2)="+A.add(B).toString(2));
		System.out.println("   (A.subtract(B)).toString()="+A.subtract(B).toString());
		System.out.println("   (A.subtract(B)).toString(radix 2)()="+A.subtract(B).toString(2));
		System.out.println("   (A.multiply(B)).toString()="+A.multiply(B).toString());
		System.out.println("   (A.multiply(B)).toString(radix 2)()="+A.multiply(B).toString(2));
		System.out.println("   (A.divide(B)).toString()="+A.divide(B).toString());
		System.out.println("   (A.divide(B)).toString(radix 2)()="+A.divide(B).toString(2));
		System.out.println();		


		System.out.println("A=new FixedBin(\"100.01B\",5,2);B=new FixedBin(\"10.001B\"5,3)...");
		A=new FixedBin("100.01B",5,2);
		B=new FixedBin("10.001B",5,3);
		System.out.println("   (A.add(B)).toString()"+A.add(B).toString());
		System.out.println("   (A.add(B)).toString(radix 2)="+A.add(B).toString(2));
		System.out.println("   (A.subtract(B)).toString()="+A.subtract(B).toString());
		System.out.println("   (A.subtract(B)).toString(radix 2)()="+A.subtract(B).toString(2));
		System.out.println("   (A.multiply(B)).toString()="+A.multiply(B).toString());
		System.out.println("   (A.multiply(B)).toString(radix 2)()="+A.multiply(B).toString(2));
		System.out.println("   (A.divide(B)).toString()="+A.divide(B).toString());
		System.out.println("   (A.divide(B)).toString(radix 2)()="+A.divide(B).toString(2));
		System.out.println();		

		System.out.println("A=new FixedBin(\"10.111B\",5,3);");
		A=new FixedBin("10.111B",5,3);
		System.out.println("B=new FixedBin(\"10.111B\",15,5);");
		B=new FixedBin("10.111B",15,5);
		System.out.println("FixedBin C = A.multiply(B);");
		FixedBin C=A.multiply(B);
		System.out.println("   C.toString()="+C.toString());
		System.out.println("   C.toString(2)="+C.toString(2));
		System.out.println("   C.doubleValue()="+C.doubleValue());
		System.out.println("   C.digits()="+C.digits());
		System.out.println("   C.scale()="+C.scale());
		byte[] ba = C.toBytes();
		String bastr="X'";
		for (int i=0;i<ba.length;i++) {
			int n1=(ba[i]>>4)&0xf;
			int n2=ba[i]&0xf;
			if (n1>=10) {
				bastr+=(char)('A'+(n1-10));
			} else {
				bastr+=(char)('0'+(n1));
			}
			if (n2>=10) {
				bastr+=(char)('A'+(n2-10));
			} else {
				bastr+=(char)('0'+(n2));
			}
			bastr+=" ";
		}
		bastr = bastr.substring(0,bastr.length()-1)+"'";
		System.out.println("   C.toBytes()="+bastr);
		System.out.println("   (new FixedBin(C.toBytes(), C.digits(), C.scale())).doubleValue()="+(new FixedBin(ba,C.digits(),C.scale())).doubleValue());
		FixedBin D = new FixedBin(C.toBytes(), C.digits(), C.scale());
		System.out.println();		

		System.out.println("E=new FixedBin(\"10.001B\",5,3);");
		FixedBin E=new FixedBin("10.001B",5,3);
		System.out.println("F=new FixedBin(\"10.001B\",5,3);");
		FixedBin F=new FixedBin("10.001B",5,3);
		System.out.println("   (new FixedBin(A.multiply(B), 5, 3));");
		FixedBin G=null;
		try{
			// The product has scale 6 and about 9 bits. Rescaling it to 3 places still needs more
			// than 5 digits, so the constructor is expected to raise UNDERFLOW.
			G=new FixedBin(E.multiply(F), 5, 3);
			System.out.println("   FAIL - should have raised Condtion");
			G=FixedBin.ONE;
		} catch (Condition e){
			System.out.println("   raised Condition: "+e.toString());
			G=FixedBin.ZERO;
		}

		// 8.265625 is 2.875 squared, checking that the toBytes value reads back the same through
		// the byte-array constructor.
		if (D.doubleValue()==8.265625&&G==FixedBin.ZERO) {
			System.out.println("Tests Complete -- PASS"); 
		} else {
			System.out.println("Tests Complete -- FAIL");
		}
	}

}
