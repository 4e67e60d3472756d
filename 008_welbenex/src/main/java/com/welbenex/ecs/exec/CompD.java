package com.welbenex.ecs.exec;

/**
 * Class for performing operations relating to the COBOL data type COMP-D.
 */
public class CompD extends com.welbenex.ecs.exec.BignumType
		implements Cloneable, comparableByteArray {
	/**
	 * Set once when the class loads, from the display.d parameter, and read by toDisplayString.
	 */
	private static boolean displayInternal = false;

	public final String getClassName() {
		return ("com.welbenex.ecs.exec.CompD");
	}

	public final String getUsage() {
		return ("CompD");
	}

	/**
	 * The acceptable characters for this data type.
	 */
	public static final String positiveDigits = "\000\001\002\003\004\005\006\007\010\011";
	/**
	 * The acceptable characters for this data type.
	 */
	public static final String unsignedDigits = positiveDigits;
	/**
	 * The acceptable characters for this data type.
	 */
	public static final String negativeDigits = positiveDigits;
	/**
	 * The digit that represents a negative sign.
	 */
	public static final char negativeChar = '\r';
	/**
	 * The character for a decimal sign.
	 */
	public static final char decimalChar = '.';
	/**
	 * The character for a positive for this platform.
	 */
	public static char positiveChar = '+';
	/**
	 * The byte for a positive for this platform.
	 */
	public static byte positiveByte = 43;
	/**
	 * The negative byte for this data type.
	 */
	public static final byte negativeByte = 13;
	/**
	 * The character for a decimal sign in byte format.
	 */
	public static final byte decimalByte = 46;
	/**
	 * The acceptable characters for this data type.
	 */
	public static final char[] positiveArray = new char[10];
	/**
	 * The acceptable characters for this data type.
	 */
	public static final char[] unsignedArray = new char[10];
	/**
	 * The acceptable characters for this data type.
	 */
	public static final char[] negativeArray = new char[10];
	/**
	 * The acceptable characters for this data type.
	 */
	public static final byte[] positiveByteArray = new byte[10];
	/**
	 * The acceptable characters for this data type.
	 */
	public static final byte[] unsignedByteArray = new byte[10];
	/**
	 * The acceptable characters for this data type.
	 */
	public static final byte[] negativeByteArray = new byte[10];

	static {
		String displaytype = RuntimeEnvironment.getGlobalParameter("display.d");
		if (displaytype != null && displaytype.length() > 0) {
			displaytype = displaytype.toUpperCase();
			// Any value whose first letter is I, in either case, selects the internal form. A
			// missing or empty parameter keeps the DISPLAY rules.
			if (displaytype.charAt(0) == 'I') {
				displayInternal = true;
			}
		}
	}

	/**
	 * Set the datatype.
	 */
	public static void setDatatype(int datatype) {
		// Chooses the positive sign: datatype 1 gives byte 12, and any other value gives byte 11.
		// It then rebuilds the digit tables. The tables are static, so every CompD is affected.
		int i;
		int length;

		if (datatype == 1) {
			positiveChar = '\f';
			positiveByte = 12;
		} else {
			positiveChar = '\013';
			positiveByte = 11;
		}

		// Clears both lookup tables first, so only bytes listed in the digit strings map to a
		// digit character.
		for (i = 0; i < 256; i++) {
			indexPositive[i] = 0;
			indexNegative[i] = 0;
		}
		for (i = 0, length = positiveDigits.length(); i < length; i++) {
			// Maps a raw digit byte to its ASCII digit, for example byte 7 to '7'. Digits in this
			// usage are stored as binary values 0 to 9, one per byte, not as characters.
			indexPositive[positiveDigits.charAt(i)] = (char) (i + '0');
			positiveArray[i] = positiveDigits.charAt(i);
			positiveByteArray[i] = (byte) positiveDigits.charAt(i);
		}
		for (i = 0, length = unsignedDigits.length(); i < length; i++) {
			indexPositive[unsignedDigits.charAt(i)] = (char) (i + '0');
			unsignedArray[i] = unsignedDigits.charAt(i);
			unsignedByteArray[i] = (byte) unsignedDigits.charAt(i);
		}
		for (i = 0, length = negativeDigits.length(); i < length; i++) {
			indexNegative[negativeDigits.charAt(i)] = (char) (i + '0');
			negativeArray[i] = negativeDigits.charAt(i);
			negativeByteArray[i] = (byte) negativeDigits.charAt(i);
		}

		return;
	}

	/**
	 * These tables must be declared above the static block that calls setDatatype. Static
	 * initializers run in source order, so moving them lower would leave them null during that
	 * call.
	 */
	private static final char[] indexPositive = new char[256];
	private static final char[] indexNegative = new char[256];

	static {
		setDatatype(0);
	}

	/**
	 * Set maximum size for an ODO variable.
	 */
	public final com.welbenex.ecs.exec.Numeric odoNumeric() {
		Variable odo = findOdo();
		if (odo != null) {
			// The full size of the table is the item size times its current occurrence count. The
			// difference from the group's old size is added to each ancestor, multiplied by that
			// ancestor's maxIndex.
			int newSize = odo.itemSize * odo.occurs();
			// Find the GROUP.
			odo = odo.parent;
			int difference = newSize - odo.itemSize;
			odo.itemSize = newSize;
			for (odo = odo.parent; odo != null; odo = odo.parent) {
				difference *= odo.maxIndex;
				odo.itemSize += difference;
			}
		}
		return (this);
	}

	/**
	 * Construct a new Numeric. internal use.
	 */
	public CompD() {
		super();
	}

	/**
	 * Construct a new Numeric. Used for creation by the compiler.
	 */
	public CompD(Pic p) {
		super(p);
	}

	/**
	 * Return compiler-unique code for the usage of this primitive datatype.
	 */
	public int getUsageNumber() {
		return (35);
	}

	/**
	 * Method to copy information from memory to the variable.
	 */
	public final void fillFromMemoryNow() {
		try {
			numericString = null;
			byte bc;
			int b = pointerAddress;
			long result = 0;
			boolean negativenum = false;
			int sigDigits = 0;

			// Leading zero bytes are skipped. sigDigits counts from the first nonzero byte, and a
			// sign byte or any other non-digit byte is taken off that count. For bytes 00 00 01 02
			// 0D the value is -12 with sigDigits 2. An all-zero field gives 0 with sigDigits 0.
			for (int i = 0; i < length(); i++) {
				bc = pointerMemory.getByte(b++);
				if (bc != '\000') {
					b--;
					sigDigits = length() - i;
					for (; i < length(); i++) {
						bc = pointerMemory.getByte(b++);
						switch (bc) {
						case 0:
							result *= 10;
							break;
						case 1:
							result *= 10;
							result += 1;
							break;
						case 2:
							result *= 10;
							result += 2;
							break;
						case 3:
							result *= 10;
							result += 3;
							break;
						case 4:
							result *= 10;
							result += 4;
							break;
						case 5:
							result *= 10;
							result += 5;
							break;
						case 6:
							result *= 10;
							result += 6;
							break;
						case 7:
							result *= 10;
							result += 7;
							break;
						case 8:
							result *= 10;
							result += 8;
							break;
						case 9:
							result *= 10;
							result += 9;
							break;
						case negativeByte:
							negativenum = true;
							sigDigits--;
							break;
						default:
							sigDigits--;
							break;
						}
					}
					break;
				}
			}

			// If have digits before the decimal place, shift left internally.
			if (scale > 0 && place == 0) {
				result *= Math.pow(10.0, scale);
			}

			value = new com.welbenex.ecs.exec.Bignum(negativenum ? -result : result,
					place, sigDigits);
		} catch (Exception e) {
			CobolException.runtimeError("Error in COMP-D retrieval of "
					+ getQualifiedCobolName(), e);
		}

		return;
	}

	/**
	 * Method 'flush' to calculate the value of this variable and store it in
	 * memory.
	 */
	public final void flushToMemoryNow() {
		try {
			int bignumPlace;

			// If have digits before the decimal place, shift right internally.
			if (scale > 0 && place == 0) {
				bignumPlace = scale;
			} else {
				bignumPlace = place;
			}

			long result = value.getLong(bignumPlace);
			int beginaddress = pointerAddress;
			// The field end is bounded by the memory that remains after the field start.
			int endaddress = beginaddress
					+ length(pointerMemory.getTopOfMemory() - beginaddress);
			boolean negativenum = false;

			if (result < 0) {
				negativenum = true;
				result = -result;
			}
			// Digits are written from the right. Any high-order digits that do not fit the field
			// are dropped.
			switch (signPosition) {
			case 0:
				while (endaddress > beginaddress) {
					pointerMemory.setByte(--endaddress,
							unsignedByteArray[(int) (result % 10)]);
					result /= 10;
				}
				break;
			case 2:
				// Leading sign: the digits after the first byte are written first. The first byte
				// then gets the one remaining digit, taken from the negative or positive table.
				for (beginaddress++; endaddress > beginaddress; result /= 10) {
					pointerMemory.setByte(--endaddress,
							unsignedByteArray[(int) (result % 10)]);
				}

				pointerMemory.setByte(--beginaddress,
						negativenum ? negativeByteArray[(int) (result % 10)]
								: positiveByteArray[(int) (result % 10)]);
				break;
			case 3:
				// Trailing sign: the last byte takes the units digit from the sign table, and the
				// remaining digits fill the bytes before it.
				pointerMemory.setByte(--endaddress,
						negativenum ? negativeByteArray[(int) (result % 10)]
								: positiveByteArray[(int) (result % 10)]);
				for (result /= 10; endaddress > beginaddress; result /= 10) {
					pointerMemory.setByte(--endaddress,
							unsignedByteArray[(int) (result % 10)]);
				}
				break;
			case 4:
				// Sign byte first, then the digits.
				pointerMemory.setByte(beginaddress++, negativenum ? (byte) 0x0d
						: positiveByte);
				while (endaddress > beginaddress) {
					pointerMemory.setByte(--endaddress,
							unsignedByteArray[(int) (result % 10)]);
					result /= 10;
				}
				break;
			case 5:
				// Sign byte last, then the digits before it.
				pointerMemory.setByte(--endaddress, negativenum ? (byte) 0x0d
						: positiveByte);
				while (endaddress > beginaddress) {
					pointerMemory.setByte(--endaddress,
							unsignedByteArray[(int) (result % 10)]);
					result /= 10;
				}
				break;
			}
		} catch (Exception e) {
			CobolException.runtimeError("Error in COMP-D storage of "
					+ getQualifiedCobolName(), e);
		}

		return;
	}

	/**
	 * Get a worker string that has the same number of digits as the Variable.
	 */
	public final String toNumericString() {
		char[] resultArray;
		String result;
		int difference;

		if (!dirty) {
			updateFromMemory(false);
		}
		if (numericString != null) {
			return (numericString);
		}

		result = value.toString();
		// Pads the value with zeros to the field's digit count. For -12 with length 4 and a
		// separate sign byte, desiredLength goes 4, then 3, then 4 for the '-', which gives
		// "-012".
		int desiredLength = length();

		// A separate sign byte holds no digit.
		if (signPosition == 4 || signPosition == 5) {
			desiredLength--;
		}

		if (result.charAt(0) == '-') {
			desiredLength++;
			difference = desiredLength - result.length();
			if (difference > 0) {
				resultArray = new char[desiredLength];
				resultArray[0] = '-';
				int length = result.length();
				int count;
				int i;
				for (count = difference + 1, i = 1; i <= difference; i++) {
					resultArray[i] = '0';
				}
				for (i = 1; i < length; i++) {
					resultArray[count++] = result.charAt(i);
				}
				// The padded string is cached only when alwaysFlush is off. A string that needs no
				// padding is cached whatever alwaysFlush is.
				if (!alwaysFlush) {
					result = new String(resultArray);
					numericString = result;
				}
				return (new String(resultArray));
			}
		} else {
			difference = desiredLength - result.length();
			if (difference > 0) {
				int length = result.length();
				resultArray = new char[desiredLength];
				int count;
				int i;
				for (count = difference, i = 0; i < difference; i++) {
					resultArray[i] = '0';
				}
				for (i = 0; i < length; i++) {
					resultArray[count++] = result.charAt(i);
				}
				if (!alwaysFlush) {
					result = new String(resultArray);
					numericString = result;
				}
				return (new String(resultArray));
			}
		}

		numericString = result;
		return (result);
	}

	/**
	 * Retrieve the value of the variable according to the DISPLAY rules, or
	 * the internal form when display.d asks for it.
	 */
	public final String toDisplayString() {
		// Chooses at run time between the raw form and the DISPLAY edit, using the flag read at
		// class load.
		if (displayInternal) {
			return (toString());
		} else {
			return (super.toDisplayString());
		}
	}

	/**
	 * Get a string that best reflects the content of this variable.
	 */
	public final String toInspectString() {
		if (!dirty) {
			updateFromMemory(false);
		}
		return (value.toString());
	}

	/**
	 * Get the number of bytes to represent this data type in string format for
	 * the ACCEPT statement.
	 */
	public final int getAcceptSize() {
		int result = length();

		// An embedded sign needs an extra character when typed, and a decimal place needs one for
		// the point. A separate sign byte is already counted in length().
		if (signPosition == 2 || signPosition == 3) {
			result++;
		}
		if (place > 0) {
			result++;
		}
		return (result);
	}

	/**
	 * Calculate the maximum size that this data subtype could physically store.
	 */
	public final void calcStoreSize() {
		storeSize = length();
		// A separate sign byte holds no digit, so it is excluded from the storable size.
		if (signPosition == 4 || signPosition == 5) {
			storeSize--;
		}
		return;
	}

	/**
	 * Get the type of this variable with respect to the expression which it
	 * participates in.
	 */
	public int getType() {
		return (getBasicType(656));
	}

	/**
	 * Set the offset and return this variable.
	 */
	public CompD setOffset(int offset) {
		super.setOffset(offset);
		return (this);
	}
}
