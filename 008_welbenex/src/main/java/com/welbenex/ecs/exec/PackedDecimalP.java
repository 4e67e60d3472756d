package com.welbenex.ecs.exec;

/**
 * PackedDecimalP variable type
 */
public final class PackedDecimalP extends BignumType implements Cloneable, comparableByteArray {

	private static final long serialVersionUID = 1;

	@Override
	public String getClassName() {
		return "com.welbenex.ecs.exec.PackedDecimalP";
	}

	@Override
	public String getUsage() {
		return "PackedDecimalP";
	}

	@Override
	public int getStorageClass() {
		return 3;
	}

	/**
	 * Indicator that there is padding on a packed decimal item. Usage PACKED-DEC(I)MAL is still the same storage. It is just that extra digits are allowed for the storage. Since we are storing two digits per byte, the effect is that we have to adjust the end of range factor for the top half of the byte.
	 */
	protected boolean usePadding = false;

	@Override
	public final comparableByteArray copy() {
		// The cloned copy must not share the reusable parse buffer with this item, so it is
		// dropped and rebuilt on the next read.
		final PackedDecimalP copy = (PackedDecimalP) super.copy();
		copy.fillArray = null;
		return copy;
	}

	@Override
	public final Numeric odoNumeric() {
		// Grows the enclosing array to the live occurrence count, then multiplies the size change
		// by each outer level's maxIndex on the way up. E.g. item 4 bytes, 3 occurrences, array
		// was 20: difference -8; one outer level of 2 adds -16.
		Variable odo = findOdo();
		if (odo != null) {
			int newSize = odo.itemSize * odo.occurs();
			odo = odo.getParent();		// array
			int difference = newSize - odo.itemSize;
			odo.itemSize = newSize;
			for (odo = odo.getParent() ; odo != null ; odo = odo.getParent()) {
				difference *= odo.maxIndex;
				odo.itemSize += difference;
			}
		}
		return this;
	}

	/**
	 * Set to true to use internal display format when displaying on the console.
	 */
	private static boolean displayInternal = false;
	static {
		String displaytype = RuntimeEnvironment.getGlobalParameter("display.3");
		if (displaytype != null && displaytype.length() > 0) {
			switch (displaytype.charAt(0)) {
				case 'I':
				case 'i':
					displayInternal = true;
			}
		}
	}

	public PackedDecimalP() {
	}

	public PackedDecimalP(Pic pic) {
		this();
		setPicture(pic);
	}

	@Override
	public int getUsageNumber() {
		return 4;
	}

	@Override
	protected void calcPadding() {
		// Padding is set when digit count plus sign does not fill whole bytes: an odd count with
		// no sign, or an even count with a sign nibble.
		if ((picLength & 1) == 1) {		// Odd number of digits
			if (signPosition == 0)
				usePadding = true;
		} else {
			if (signPosition != 0)
				usePadding = true;
		}
	}

	@Override
	public void flushToMemoryNow() {
		try {
			// place is changed below for scaled pictures and restored at the end, so every exit
			// path after this must put it back.
			byte bufferPlace = place;
			Bignum storeValue = value;
			if (scale > 0) {							// PIC PPPVPPP
				if (place > 0) {
					storeValue = value.movePointRight (scale);
					place -= scale;
				} else {								// PIC PPPPPPPP
					storeValue = value.movePointLeft (scale);
				}
			}
			boolean negative = false;
			String absbuffer = storeValue.toString();
			int length = absbuffer.length();
			// A leading "0." is cut to "." so the zero is not counted as an integer digit when
			// aligning on the point.
			if (length > 2 && absbuffer.startsWith("0.")) {
				absbuffer = absbuffer.substring(1);
				length--;
			} else if (length > 1 && absbuffer.charAt(0) == '-') {
				negative = true;
				// "-0.5" becomes ".5" with negative set, so the stored sign still reflects the
				// value while the digits align as for "0.5".
				if (length > 3 && absbuffer.startsWith("-0.")) {		// careful of negative zero being stored somewhere
					absbuffer = absbuffer.substring(2);
					length -= 2;
				} else {
					absbuffer = absbuffer.substring(1);
					length--;
				}
			}

			byte byteLow = 14;		// 0x0E
			byte byteHigh = 14;
			int store = 0;
			boolean storingNibble = false;

			// decimal is the position of the configured decimal point in the value
			int decimal = absbuffer.indexOf('.');		// location of decimal point in this number
			if (decimal < 0)
				decimal = length;						// decimal point is at the end of the number

			// load is the position in (String) absbuffer of the desired starting digit
			int rightMost = picLength;				// picLength is the number of pic digits
			// load points at the string digit that fills the first pic position; it goes negative
			// when the value has fewer integer digits than the picture, and those positions get
			// '0'. E.g. "12.3", picLength 5, place 2: decimal 2, load -1, giving 0,1,2,3,0.
			int load = decimal - (rightMost - place);		// find "load" position with proper alignment on V
			boolean leading = (signPosition == 2 || signPosition == 4);
			boolean trailing = (signPosition == 3 || signPosition == 5);
			// A leading sign takes the low nibble of the first byte, so digits start in its high
			// nibble.
			if (leading) {
				char c;
				byteLow = charToNibble(c = (negative ? '-' : '+'));
				storingNibble = true;
			}

			for (int i = 0 ; i < picLength ; i++) {
				char c;
				if (load >= 0) {
					if (load == decimal) {
						load++;								// skip decimal point
					}
					c = (load >= length ? '0' : absbuffer.charAt(load));
				} else {
					c = '0';
				}
				if (!storingNibble) {
					byteLow = charToNibble(c);
				}
				else {
					byteHigh = charToNibble(c);
					pointerMemory.setByte (pointerAddress + store, (byte)(byteHigh << 4 | byteLow));
					store++;
				}
				storingNibble = !storingNibble;
				load++;
			}

			// Handle the leftover nibble at the end
			if (storingNibble) {			// was expecting the second part of the byte with the leftmost digit
				if (trailing) {
					byteHigh = (negative ? charToNibble('-') : charToNibble('+') );
				} else {
					byteHigh = (signPosition == 0 ? (byte) 15 : 14);
				}
				pointerMemory.setByte (pointerAddress + store, (byte)(byteHigh << 4 | byteLow));
			}
			else if (signPosition == 3 || signPosition == 5) {		// need a whole additional byte!
				byteLow = (negative ? charToNibble('-') : charToNibble('+') );
				byteHigh = 14;
				pointerMemory.setByte (pointerAddress + store, (byte)(byteLow | byteHigh << 4));
			}
			place = bufferPlace;
		} catch (Exception e) {
			CobolException.runtimeError ("Error in PACKED-DECIMAL-P storage of " + getQualifiedCobolName(), e);
		}
	}

	private final byte charToNibble (char c) {
		switch (c) {
		case '0': return 0;
		case '1': return 1;
		case '2': return 2;
		case '3': return 3;
		case '4': return 4;
		case '5': return 5;
		case '6': return 6;
		case '7': return 7;
		case '8': return 8;
		case '9': return 9;
		case '+': return 12;		// default for positive
		case '-': return 13;
		// Anything other than a digit or sign maps to 0xE, the same nibble used for padding.
		default: return 14;		// invalid representation
		}
	}

	protected transient char[] fillArray = null;	// temporary array used to hold the string buffer so that we don't make a new one each time

	@Override
	public void fillFromMemoryNow() {
		try {
			byte temporaryPlace = place;
			if (scale > 0 && place > 0) {				// PIC 9P(4)V99
				temporaryPlace -= scale;
			}
			int itemSizeTimes2 = length() * 2;
			boolean negative = false;
			boolean decimalFound = false;
			boolean digitFound = false;
			int load = 0;
			byte nibble2 = 0;
			int decimal = picLength - temporaryPlace;
			int resultCounter = 0;
			// The buffer holds the leading dummy digit, every nibble, a possible point and a spare
			// slot.
			if (fillArray == null || fillArray.length != (itemSizeTimes2 + 4))
				fillArray = new char[itemSizeTimes2+4];

			// Add a dummy zero so that we parse garbage data correctly (e.g. ".-12" -> 0)
			fillArray[resultCounter++] = '0';
			for (int i = 0 ; i < itemSizeTimes2 ; i++) {
				byte nibble1;
				if (0 == (i & 1)) {
					nibble1 = pointerMemory.getByte(pointerAddress + load);
					load++;

					if (numericValdityChecking) {
						if (i == 0 && (signPosition == 2 || signPosition == 4)) {	// check leading sign
							if (DisplayP.getZonedDescription().getPackedSigns().indexOf(nibble1 & 0xFF) < 0) {
								if (RuntimeEnvironment.isEBPEnv()) {
									Context.exitAbendActiveContext(199);
								}
								CobolException.runtimeError("Data Exception: COMP-3 element '" + getQualifiedCobolName().toUpperCase 
										() + "' does not have a valid leading sign: " + toHexString());
							}
						} 
						else if (i == itemSizeTimes2 - 2 && (signPosition == 3 || signPosition == 5)) {	// check trailing sign
							if (DisplayP.getZonedDescription().getPackedSigns().indexOf(nibble1 & 0xFF) < 0) {
								if (RuntimeEnvironment.isEBPEnv()) {
									Context.exitAbendActiveContext(199);
								}
								CobolException.runtimeError("Data Exception: COMP-3 element '" + getQualifiedCobolName().toUpperCase 
										() + "' does not have a valid trailing sign: " + toHexString());
							}
						}
					}
					// Each byte gives two nibbles: the low one is used now and the high one is
					// held for the next odd pass.
					nibble2 = (byte) ((nibble1 >> 4) & 0x0F);
					nibble1 = (byte) (nibble1 & 0x0F);
				} else {
					nibble1 = nibble2;
				}
				// Padding nibbles before the point shift the decimal position right, since they
				// take a slot without being a digit.
				if (isSignNegative(nibble1)) {
					negative = true;
				}
				else if (nibble1 == 14 /*0x0E*/ && ! decimalFound && usePadding) {	// Padding only happens on even digits
					decimal++;
				}

				// Put the character in the parsing string
				if (resultCounter - 1 == decimal) {		// -1 skips the leading dummy zero
					decimalFound = true;
					fillArray[resultCounter++] = '.';
				}
				if (nibble1 >= 0 && nibble1 <= 9) {
					fillArray[resultCounter++] = (char) (nibble1 + '0');
					digitFound = true;
				}
			}

			if (! decimalFound)
				fillArray[resultCounter++] = '.';
			if (negative)
				fillArray[0] = '-';

			// With no digit at all the value is flagged non-numeric and marked clean, so later
			// reads do not re-parse the same bytes.
			if (! digitFound) {
				if (LogSetup.IS_LOGGING_INFO)
					LogSetup.LOGGER.info("No digit found in move to numeric string using 0");
			    value = new Bignum();
			    value.setiAmNotNumeric(true);			// Mark for Bignum.makeNativeNumeric that this is alphanumeric data
			    dirty = false;			// otherwise we keep trying to parse this value
			} else {
				value = new Bignum(fillArray, resultCounter);
			}

			numericString = null;
			if (scale <= 0) { 							// enforce PIC P(4)
				value.truncate(storeSize, place);
                // Unsigned items drop the sign after truncation.
                if (signPosition == 0) {
                    value.makeUnsigned();
                }
			}
			if (scale > 0) {							// PIC PPPVPPP / PIC PPPPPPP
				value.movingPoint(scale, temporaryPlace);
			}
		} catch (Exception e) {
			CobolException.runtimeError ("Error in PACKED-DECIMAL-P retrieval of " + getQualifiedCobolName(), e);
		}
	}

	@Override
	public final String toNumericString() {
		// When the value is not dirty, memory is reread first, so the cached string may be
		// replaced.
		if (! dirty)					// Special Case: this picks up old ACCEPT data issues, but also means that value.toString() is really expensive
			updateFromMemory (false);
		if (numericString != null)
			return numericString;
        if (alwaysFlush)
            return value.toString();            // don't cache a copy of the string value
		return numericString = value.toString();
	}

	@Override
	public final boolean isAlphabetic() {
		return false;
	}

	@Override
	public final boolean isAlphabeticUpper() {
		return false;
	}

	@Override
	public final boolean isAlphabeticLower() {
		return false;
	}

	@Override
	public boolean isNumeric(ZonedDescription zonedDescription) {
		int l = length();
		boolean signLeading = false;
		boolean signTrailing = false;
		// Pending value changes are written out first so the check sees current bytes.
		flushToMemory();
		switch (signPosition) {
		case 2:
		case 4:
			signLeading = true;
			break;
		case 3:
		case 5:
			signTrailing = true;
			break;
		default:
		}

		for (int i = 0 ; i < l ; i++) {
			// Packed Decimal 1111 1111 value = 7F FF
			// Packed Decimal 1111 1100 value = 7F FC (-63)
			char c = pointerMemory.getChar(pointerAddress + i);

			if (signLeading && i == 0) {
				if (! isSignValid (c))
					return false;
				c &= 0xF0;
			} else if (i == l - 1) {
				if (signTrailing) {
					if (! isSignValid (c >> 4))
						return false;
					// With a trailing sign the low nibble of the last byte is not checked, as its
					// content depends on context.
					return true;		// don't bother checking the low digit because it may be NULL or something else (context dependent)
				}
				// With no leading sign, the last byte's high nibble may be a sign above 9; for a
				// one-byte item both nibbles are still checked below.
				if (! signLeading) {		// trailing sign digit is allowed to be out of range
					if ((c & 0xF0) >= 0xA0 && ! isSignValid (c >> 4))
						return false;
					if (i != 0)
						return true;
				}
			}
			if ((c & 0xF0) > 0x90 || (c & 0x0F) > 0x09)
				return false;
		}
		return true;
	}

	@Override
	public final String toDisplayString() {
		if (displayInternal)
			return toString();
		return super.toDisplayString();
	}

	@Override
	public final String toInspectString() {
		return toDisplayString();
	}

	@Override
	public final int getAcceptSize() {
		return length() * 2;
	}

	@Override
	public final void calcStoreSize() {
		storeSize = picLength;
	}

	@Override
	public int getArgumentType() {
		return (signPosition == 0 ? 8 : 9);
	}

	@Override
	public String getCompactPicture() {
		// Nibble count minus padding and, for signed items, the sign nibble gives the digit count
		// before place is split off. E.g. 3 bytes, signed, place 2: 6-1-2 gives S9(3)V9(2).
		int digits = length() * 2;
		if (usePadding)
			digits--;
		digits -= place;
		if (signPosition == 0) {
			return (place > 0 ? "9(" + digits + ")V9(" + place + ")" : "9(" + digits + ")");
		} else {
			digits--;
			return (place > 0 ? "S9(" + digits + ")V9(" + place + ")" : "S9(" + digits + ")");
		}
	}

	@Override
	public int getType() {
		return getBasicType (80);
	}


	@Override
	public void initData() {
		// The end address is taken before the base init, which may clear the whole area; the sign
		// byte is then written over it.
		int e = pointerAddress + length();
		super.initData();
		if (signPosition == 3 || signPosition == 5) {
			pointerMemory.setByte (e - 1, (byte) 0xC0);		// many systems clear to 0xC0 instead of zero
		} else if (signPosition == 2 || signPosition == 4) {
			pointerMemory.setByte (pointerAddress, (byte) 0x0C);		// leading sign sits in the low nibble of the first byte
		} else if (signPosition == 0) {
			pointerMemory.setByte (e - 1, (byte) 0xF0);		// check sign (unsigned)
		}
	}

	@Override
	public PackedDecimalP setOffset (int initOffset) {
		super.setOffset (initOffset);
		return this;
	}
}
