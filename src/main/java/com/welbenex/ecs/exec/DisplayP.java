/*
 * Holds a numeric item stored as one ASCII digit byte per position at pointerAddress in
 * pointerMemory, mirrored by a Bignum in value. fillFromMemoryNow parses those bytes into value,
 * and flushToMemoryNow writes value back as digits. signPosition chooses the sign layout: 0 has no
 * sign, 2 and 3 fold the sign into the first or last digit through the static digit tables, and 4
 * and 5 add a separate '+' or '-' byte at the front or back. The dirty flag and the cached
 * numericString decide when the bytes are read again.
 */
package com.welbenex.ecs.exec;

import java.io.UnsupportedEncodingException;

public class DisplayP extends BignumType implements Cloneable, comparableByteArray { // DISPLAY
	private static final long serialVersionUID = 1999907802242966744L;

	@Override
	public final String getClassName() { return "com.welbenex.ecs.exec.DisplayP"; }

	@Override
	public final String getUsage() { return "DisplayP"; }

	@Override
	public int getUsageNumber() { return 0; }

	@Override
	public final Variable move(Variable from) {
		// LOW_VALUES resets value to zero and overwrites length() bytes from a static 64-byte
		// array that is never written, so the bytes become zero.
		if (from == Variable.LOW_VALUES) {
			value = BignumUtils.newBignum(0);
            int addr = this.pointerAddress;
            int len = length();
            pointerMemory.copy(lowValueByteArray, 0, addr, len);
            return this;
		}
		else if (RuntimeEnvironment.isIBM && !from.isSpecial() && getPlace()==0 && ((from.flagBits & 0x4000000) != 0x4000000)) {
			byte[] r1 = null;
			byte[] r2 = null;
			int addr1 = 0;
			int addr2 = 0;
			int len2 = 0;
			len2 = from.length();
            addr1 = from.pointerAddress;
            addr2 = this.pointerAddress;
			r1 = from.getMemory().getBytes(addr1, len2);
			if (RuntimeEnvironment.isIBMEBC) {
				// force the zone nibble of the last byte in the EBCDIC form
				String startString = new String(r1);
				
				try {
					r2 = startString.getBytes("");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				r2[r2.length-1] = (byte) (r2[r2.length-1] | 0xf0);
				try {
					startString =  new String(r2,"");
					r2 = startString.getBytes();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				r2 = r1;
			}
			// A source of equal length is copied straight into this item.
			if (len2 == length()) {
				pointerMemory.copy(r2, 0, addr2 , length());			
			} else {
				if (len2 < length()) {
					// right-align the source and pad the front with zeros
					int len3 = length()-len2;
					// With a 3-byte source and a 5-byte target, len3 is 2: the source fills
					// addr2+2 to addr2+4, then the loop writes 0x30 at addr2 and addr2+1.
					pointerMemory.copy(r2, 0, addr2 +len3, len2); int oa=0; for( ; oa<len3; oa++) pointerMemory.setByte(addr2++, (byte)0x30);
				} else {
					if (RuntimeEnvironment.isIBM && (from instanceof Variable) && from.getChild()!=null) {
			            pointerMemory.copy(r2, 0, addr2, len2);
					} else {
						// With no child, the leftmost bytes of the longer source are dropped. For
						// example, a 7-byte source into 5 bytes copies from offset 2.
						pointerMemory.copy(r2, 0+len2-length(), addr2, length());
					}
				}
			}

		} else {
			// All other sources take the numeric move in BignumType.
			return super.move(from);
		} 
		return this;
	}

	@Override
	public final void fillFromMemoryNow() {
		value = null;
		try { 
			numericString = null; 
			int addr = this.pointerAddress;
			// Parses length() bytes using place and scale, so the decimal point is implied by the
			// declaration rather than stored.
			value = BignumUtils.newBignum(pointerMemory, addr, length(), place, scale, Bignum.InternalRep.DisplayP);
			// Content is checked only when the parsed Bignum asks for it.
			if (value.requiresNumericValidate()) {
				checkNumericContent();
			}
			if (value.isiAmNotNumeric()) {dirty = false;}
		}
		catch (Exception e) { CobolException.runtimeError("Error in DISPLAY-P retrieval of "+getQualifiedCobolName(), e); }
		// If an exception left value null, it falls back to zero, so later callers never see a
		// null value.
		if (value==null) {value = BignumUtils.newBignum(0); }
	}
	
    /**
     * Scans itemSize bytes and returns false at the first bad byte, marking value as not numeric.
     * A sign byte at the front (2, 4) or back (3, 5) may be a positive or negative digit when
     * embedded, but must be exactly '+' or '-' when separate; every other byte must be '0' to '9'.
     */
    public final boolean checkNumericContent() {
		// Clears the validation request first, so the check runs once per parse whatever its
		// result.
		value.setNumericValidate(false);
        try {
            int off=this.pointerAddress;
            for (int ii=0; ii<this.itemSize; ii++) {
                int ev = ((int)this.pointerMemory.getByte(off++)) & 0x00FF;
                if (ii==0 && this.signPosition==2 || ii==this.itemSize-1 && this.signPosition==3 ) {
                    if (this.positiveDigits.indexOf(ev) == -1 && this.negativeDigits.indexOf(ev)==-1) {
						value.setiAmNotNumeric(true);
						return false;
					}
                } else if (ii==0 && this.signPosition==4 || ii==this.itemSize-1 && this.signPosition==5) {
                    if (ev != positiveByte && ev != negativeByte) {
							value.setiAmNotNumeric(true);
							return false;
					}
                } else if (this.positiveDigits.indexOf(ev) == -1) {
						value.setiAmNotNumeric(true);
						return false;
				}
            }
			value.setiAmNotNumeric(false);
        } catch(Exception e) {
			CobolException.runtimeError("Error in amINumeric check of "+getQualifiedCobolName(), e);
        }
		return true;
	}

	@Override
	public final void flushToMemoryNow() {
		if (LogSetup.IS_LOGGING) { LogSetup.LOGGER.finest("hello. getName()="+this.getName()+". "); }
		try {
			// Values that fit in a long are written using digit arithmetic. Larger ones go through
			// their decimal string below.
			if (this.value.fitsInLong() ) {
				long rl;
				int ex;
				final int pu;
                // getLong receives scale when scale is positive and place is zero, and place
                // otherwise.
                if (this.scale > 0 && this.place==0) {
                    pu=(int)this.scale;
                } else {
                    pu=(int)this.place;
                }
                rl=this.value.getLong(pu);
                byte zeroDigit = 0x30; //(byte)'0';
                int off=this.pointerAddress;
                // ex starts one past the last byte. Each loop fills from the right with rl%10 and
                // then divides, so positions left after rl reaches zero become '0' and digits that
                // do not fit are dropped.
                ex = off + lengthBO();
                boolean negative = (rl<0); 
                if(negative) rl = -rl;
                // Example for case 3 with a length of 4 and rl=-42: negative is set and rl becomes
                // 42. The last byte gets negativeByteArray[2], which is 'r', and rl becomes 4. The
                // loop then writes '4', '0' and '0', giving "004r".
                switch ( this.signPosition ) {
                case 0:
                    for( ; ex>off;) { this.pointerMemory.setByte(--ex, (byte)(zeroDigit + rl%10L)); rl/=10L; }
                    break;
                case 2:
                    // The first byte is reserved. After the loop, rl holds the next higher digit,
                    // which becomes the sign-carrying first byte.
                    off++;
                    for( ; ex>off;) { this.pointerMemory.setByte(--ex, (byte)(zeroDigit + rl%10L)); rl/=10L; }
                    this.pointerMemory.setByte(--off, negative ? DisplayP.negativeByteArray[(int)(rl%10L)] : DisplayP.positiveByteArray[(int)(rl%10L)]);
                    break;
                case 3: 
                        this.pointerMemory.setByte(--ex, negative ? DisplayP.negativeByteArray[(int)(rl%10L)] : DisplayP.positiveByteArray[(int)(rl%10L)]);
            			rl/=10L;
                    for( ; ex>off ; ) { this.pointerMemory.setByte(--ex, (byte)(zeroDigit + rl%10L)); rl/=10L; }
                    break;
                case 4:
                    this.pointerMemory.setByte(off++, negative ? DisplayP.negativeByte : DisplayP.positiveByte);
                    for(; ex>off;) { this.pointerMemory.setByte(--ex, (byte)(zeroDigit + rl%10L)); rl/=10L; }
                    break;
                case 5: 
                    this.pointerMemory.setByte(--ex, negative ? DisplayP.negativeByte : DisplayP.positiveByte); 
                    for( ; ex>off; ) { this.pointerMemory.setByte(--ex, (byte)(zeroDigit + rl%10L)); rl/=10L; }
                    break;
                default:
                    break;
            }
			} else {
                int off=this.pointerAddress;
                // The string form is used for values too large for a long. A leading '-' sets
                // negative, and the point is removed so only digits remain.
                String wkstr = this.value.toString();
				boolean negative = (wkstr.charAt(0)=='-');
				if (negative) { wkstr = wkstr.substring(1);}
				int len2 = wkstr.length();
				int ix;
				// drop the decimal point, digits are stored without it
				for (ix=len2-1; ix>=0 && wkstr.charAt(ix)!='.'; ix--);
				if (ix>0) {
					wkstr = wkstr.substring(0, ix)+wkstr.substring(ix+1);
					len2--;
				} else if (ix==0) {
					wkstr = wkstr.substring(1);
					len2--;
				}
				// The width comes from length() with the memory left above off, not from
				// lengthBO().
				int ex=off + length(this.pointerMemory.getTopOfMemory()-off);
                switch ( this.signPosition ) {
                case 0:
                    for( ; ex>off;)this.pointerMemory.setChar(--ex, len2>0 ? wkstr.charAt(--len2):'0');
                    break;
                case 2:
                    off++;
                    for( ; ex>off;)this.pointerMemory.setChar(--ex, len2>0 ? wkstr.charAt(--len2):'0');
                    // Only the chosen branch of the conditional runs, so len2 is decremented once.
                    // The next remaining character, minus 48, indexes the sign table, and 0 is
                    // used when the digits are used up.
                    this.pointerMemory.setByte(--off, negative ? DisplayP.negativeByteArray[len2>0 ? wkstr.charAt(--len2)-48:0] : DisplayP.positiveByteArray[len2>0 ? wkstr.charAt(--len2)-48:0]);
                    break;
                case 3: 
                        this.pointerMemory.setByte(--ex, negative ? DisplayP.negativeByteArray[len2>0 ? wkstr.charAt(--len2)-48:0] : DisplayP.positiveByteArray[len2>0 ? wkstr.charAt(--len2)-48:0]);
                    for( ; ex>off ; )this.pointerMemory.setChar(--ex, len2>0 ? wkstr.charAt(--len2):'0');
                    break;
                case 4:
                        this.pointerMemory.setByte(off++, negative ? DisplayP.negativeByte : DisplayP.positiveByte);
                    for( ; ex>off;)this.pointerMemory.setChar(--ex, len2>0 ? wkstr.charAt(--len2):'0');
                    break;
                case 5: 
                    this.pointerMemory.setByte(--ex, negative ? DisplayP.negativeByte : DisplayP.positiveByte); 
                    for( ; ex>off; ) this.pointerMemory.setChar(--ex, len2>0 ? wkstr.charAt(--len2):'0');
                    break;
                default:
                    break;
                }

			
			}
		}
		catch (Exception e) { CobolException.runtimeError("Error in DISPLAY-P storage of "+getQualifiedCobolName(), e); }
	}

	@Override
	public final String toNumericString() {
		// A clean item is refreshed from memory first. A cached numericString is then returned as
		// it is.
		if (!dirty) updateFromMemory(false);
		if(numericString != null) return numericString; 
		int desiredLength = length();
		char[] resultBuffer;
		// A separate sign byte is not a digit, so it is removed from the width.
		if (signPosition==4 || signPosition==5) desiredLength--;
		String result = value.toString();
		if (result.charAt(0) == '-') {
			// One extra position is made room for the '-'. Example: length 5, signPosition 3,
			// value -42 gives a desired length of 6 and an insertLength of 3, so the result is
			// "-00042".
			desiredLength++;
			int insertLength = desiredLength - result.length();
			if (insertLength > 0) {
				resultBuffer = new char[desiredLength];
				resultBuffer[0] = '-';
				int length = result.length();
				for (int i = 1; i <= insertLength; i++) {
					resultBuffer[i] = '0';
				}
				result.getChars(1, length, resultBuffer, insertLength+1);
				// When alwaysFlush is set, the padded string is returned without being cached.
				if(alwaysFlush) return new String(resultBuffer); else return (numericString = new String(resultBuffer));
			}
		}
		else {
			int insertLength = desiredLength - result.length();
			if (insertLength > 0) {
				int length = result.length();
				resultBuffer = new char[desiredLength];
				for (int i = 0; i < insertLength; i++) {
					resultBuffer[i] = '0';
				}
				result.getChars(0, length, resultBuffer, insertLength);
				if(alwaysFlush) return new String(resultBuffer); else return (numericString = new String(resultBuffer));
			}
		}
		// A result already at least as long as the width is cached and returned unpadded.
		return (numericString = result);
	}

	private static Boolean displayInternal = null;
	
	/**
	 * Reads the global parameter "display.0" on the first call and caches the answer. Only a first
	 * character of 'I' or 'i' gives true; an empty, missing or other value gives false.
	 */
	private static boolean displayInternal() {
		if (displayInternal !=null) return displayInternal;
		String displaytype = RuntimeEnvironment.getGlobalParameter("display.0");
		if (displaytype!=null) {
			if (displaytype.length()>0) {
				switch(displaytype.charAt(0)) {
				case 'I': case 'i': displayInternal = true; break;
				case 'E': case 'e': displayInternal = false; break;
				default: displayInternal = false; break;
				}
			} else {
				displayInternal = false;   
			}
		} else {
			displayInternal = false;
		}
		return displayInternal;
	}

	@Override
	public final String toDisplayString() {
		// Internal display, or an integer (place <= 0) with no sign or a separate sign, uses
		// toString; any other case uses the superclass form.
		if (displayInternal())
			return toString();
		else if (place <= 0 && (signPosition==0 || signPosition==4 || signPosition==5)) return toString();
		else return super.toDisplayString();
	}

	@Override
	public final String toInspectString() {
		if (!dirty) updateFromMemory(false);
		return value.toString();
	}

	@Override
	public final int getAcceptSize() {
		// Counts significant digits, plus one for an embedded sign and one for a decimal point.
		// Example: 3 digits with signPosition 3 and place 2 gives 5.
		int result = value.getSigDigits();
		if (signPosition==2 || signPosition==3) result++;
		if (place > 0) result++;
		return result;
	}

    /**
     * Each string's index i is the digit i. The embedded negative form of 2 is therefore 'r', and
     * the positive form is the plain digit.
     */
    public static final String positiveDigits = "0123456789",
                    unsignedDigits = "0123456789",
                    negativeDigits = "pqrstuvwxy",
                    packedSigns = "";
    public static final char positiveChar='+', 
                      negativeChar='-', 
                      decimalChar='.';
	public static final byte positiveByte=(byte)positiveChar, 
					  negativeByte=(byte)negativeChar, 
					  decimalByte=(byte)decimalChar;
	public static final char[] positiveArray = new char[positiveDigits.length()],
								   unsignedArray = new char[unsignedDigits.length()],
								   negativeArray = new char[negativeDigits.length()];
	public static final byte[] positiveByteArray = new byte[positiveDigits.length()],
								   unsignedByteArray = new byte[unsignedDigits.length()],
								   negativeByteArray = new byte[negativeDigits.length()];
	/**
	 * Reverse maps indexed by byte value give the digit character. For example, indexNegative['r']
	 * is '2'.
	 */
	private static final char[] indexPositive = new char[256], indexNegative = new char[256];
	/**
	 * Source for LOW-VALUES moves. No code shown writes to it.
	 */
	private static final byte[] lowValueByteArray = new byte[64];

	static {
		setDatatype();
	}
	
	// builds the digit lookup tables for unsigned, positive and negative digits
	private static void setDatatype() {
		int len = positiveDigits.length();
		for (int i=0; i<len; i++) {
			// Fills both directions for each digit: a byte to its digit character, and a digit to
			// its sign-carrying byte.
			indexPositive[positiveDigits.charAt(i)] = (char)(i+'0');
			positiveArray[i] = positiveDigits.charAt(i);
			positiveByteArray[i] = (byte)positiveDigits.charAt(i);
		}
		len = unsignedDigits.length();
		for (int i=0; i<len; i++) {
			indexPositive[unsignedDigits.charAt(i)] = (char)(i+'0');
			unsignedArray[i] = unsignedDigits.charAt(i);
			unsignedByteArray[i] = (byte)unsignedDigits.charAt(i);
		}
		len = negativeDigits.length();
		for (int i=0; i<len; i++) {
			indexNegative[negativeDigits.charAt(i)] = (char)(i+'0');
			negativeArray[i] = negativeDigits.charAt(i);
			negativeByteArray[i] = (byte)negativeDigits.charAt(i);
		}
	}
	
	private static ZonedDescription zonedDescription;

	/**
	 * Created on the first call and returned on every later call. It exposes the static sign and
	 * digit constants through the ZonedDescription interface.
	 */
	public static final ZonedDescription getZonedDescription() {
		if (zonedDescription != null) return zonedDescription;
		zonedDescription = new ZonedDescription() {
			  
		    @Override
		    public String getPositiveDigits() {
		        return DisplayP.positiveDigits;
		    }
		    @Override
		    public String getUnsignedDigits() {
		        return DisplayP.unsignedDigits;
		    }
		    @Override
		    public String getNegativeDigits() {
		        return DisplayP.negativeDigits;       
		    }
		    @Override
		    public String getPackedSigns() {
		        return DisplayP.packedSigns;
		    }
		    @Override
		    public char getPositiveChar() {
		        return DisplayP.positiveChar; 
		    }
		    @Override
		    public char getNegativeChar() {
		        return DisplayP.negativeChar;        
		    }
		    @Override
		    public char getDecimalChar() {
		        return DisplayP.decimalChar;
		    }
		};    		
		return zonedDescription;
	}

	@Override
	public ZonedDescription getZonedDescriptionInstance() {
		return getZonedDescription(); 
	}

    public DisplayP() {	}
    public DisplayP(VarInit pic) { super(pic); }
    /**
     * Allocates its own Memory of siz bytes. signPosition must be set before calcStoreSize, which
     * depends on it.
     */
    public DisplayP(int siz, byte plc, byte scl, byte sp) {
        itemSize=siz;
        place=plc; scale=scl;
        picLength = itemSize;
        pointerMemory = new Memory(siz);
        signPosition = sp;
        calcStoreSize();
    }
	
	public DisplayP(int amt) {
		this((long) amt);
	}
	
	/**
	 * Makes an 18-digit integer with a trailing embedded sign, then stores amt through move.
	 */
	public DisplayP(long amt) {
		super();
	    itemSize=18; this.place=0; this.maxIndex=1;
	    this.pointerMemory = new Memory(itemSize);
	    this.signPosition = 3;
	    this.picLength = itemSize;
		calcStoreSize();
		this.move(amt);
	}

	public DisplayP(String amt) {
		super();
		// Nine implied decimal places are used, so fractional text can be held.
		itemSize=18; this.place=9; this.maxIndex=1;
		this.pointerMemory = new Memory(itemSize);
		this.signPosition = 3;
		this.picLength = itemSize;
		char decqt = getDecimal();
        // Any '.' in amt is replaced by the runtime decimal character before the move. For
        // example, "1.5" becomes "1,5" when that character is ','.
        if (decqt != '.') {
            int i = amt.indexOf('.');
            if (i>=0) {
                if (i == 0) {
                    amt = decqt + amt.substring(1);
                } else if (i == amt.length()-1) {
                    amt = amt.substring(0, amt.length()-1)+decqt;
                } else {
                    amt = amt.substring(0, i)+decqt+amt.substring(i+1);
                } 
            }
        }
		calcStoreSize();
		this.move(amt);
	}

	@Override
	public final void calcStoreSize() {
		switch(signPosition) {
		case 2:
		case 3:
			storeSize = length();
			return;
		case 4:
		case 5:
			storeSize = length()-1;
			return;
		}
		storeSize = length();
		return;
	}

	@Override
	public int getArgumentType() {
		// Maps the sign layout to a code: 0 gives 1, 2 gives 5, 3 gives 3, 4 gives 4 and 5 gives
		// 2. Any other value gives 3.
		switch(signPosition) {
		case 0: return 1;
		case 2: return 5;
		case 3: return 3;
		case 4: return 4;
		case 5: return 2;
		}
		return 3;
	}

	@Override
	public int relativeKeyLength() {
		return length();
	}

	@Override
	public int getType() { return getBasicType(16); }
	@Override
	public void initData() { move(new DisplayP(0)); }
	@Override
	public boolean equal(int amt) {
		// Each comparison wraps its argument as a Numeric (greaterOrEqual(String) uses a Variable)
		// and tests the sign of compare.
		return compare(new Numeric(Integer.toString(amt))) == 0;
	}
	@Override
	public boolean equal(Numeric big) {
		return compare(big) == 0;
	}
	@Override
	public boolean greater(String amtstr) { 
		return compare(new Numeric(amtstr)) > 0;
	}
	@Override
	public boolean greater(int amt) { 
		return compare(new Numeric(amt)) > 0;
	}
	@Override
	public boolean greaterOrEqual(String amtstr) { 
		return compare(new Variable(amtstr)) >= 0;
	}
	@Override
	public boolean greaterOrEqual(int amt) { 
		return compare(new Numeric(amt)) >= 0;
	}
	@Override
	public boolean less(String amtstr) { 
		return compare(new Numeric(amtstr)) < 0;
	}
	@Override
	public boolean less(int amt) { 
		return compare(new Numeric(amt)) < 0;
	}
	@Override
	public boolean lessOrEqual(String amtstr) { 
		return compare(new Numeric(amtstr)) <= 0;
	}
	@Override
	public boolean lessOrEqual(int amt) { 
		return compare(new Numeric(amt)) <= 0;
	}

    @Override
    public final Numeric odoNumeric() {
		Variable myodo = findOdo();
		if (myodo!=null) {
			// resize the ODO parent, then propagate the growth to its ancestors
	    	int newSize = myodo.itemSize * myodo.occurs();
	    	myodo = myodo.parent;
	    	int gap = newSize - myodo.itemSize;
	    	myodo.itemSize = newSize;
			for (myodo = myodo.parent ;
			     myodo!=null ;
			     myodo = myodo.parent ) {
	    		gap *= myodo.maxIndex;
	    		myodo.itemSize += gap;
			}
	    }
		return this;
    }

}
