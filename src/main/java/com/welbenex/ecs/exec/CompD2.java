package com.welbenex.ecs.exec;

/**
 * Class for performing operations relating to the COBOL data type COMP-D2.
 */
public class CompD2 extends com.welbenex.ecs.exec.BignumType implements Cloneable,
		comparableByteArray {
	/**
	 * Set once when the class loads, from the same display.d parameter that CompD reads.
	 */
	private static boolean displayInternal = false;

	public final String getClassName() {
		return ("com.welbenex.ecs.exec.CompD2");
	}

	public final String getUsage() {
		return ("CompD2");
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
	 * The character for a positive for this data type.
	 */
	public static final char positiveChar = 0x0c;
	/**
	 * The digit that represents a negative sign.
	 */
	public static final char negativeChar = '\r';
	/**
	 * The character for a decimal sign.
	 */
	public static final char decimalChar = '.';
	/**
	 * The positive byte for this data type.
	 */
	public static final byte positiveByte = 0x0c;
	/**
	 * The negative byte for this data type.
	 */
	public static final byte negativeByte = 0x0d;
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
			if (displaytype.charAt(0) == 'I') {
				displayInternal = true;
			}
		}
	}

	/**
	 * Set the datatype.
	 */
	public static void setDatatype() {
		int i;
		int length;

		// Clears both lookup tables, then maps each raw digit byte 0 to 9 to its ASCII digit
		// character.
		for (i = 0; i < 256; i++) {
			indexPositive[i] = 0;
			indexNegative[i] = 0;
		}
		for (i = 0, length = positiveDigits.length(); i < length; i++) {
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
	 * These must be declared above the static block that calls setDatatype, because static
	 * initializers run in source order.
	 */
	private static final char[] indexPositive = new char[256];
	private static final char[] indexNegative = new char[256];

	static {
		setDatatype();
	}

	/**
	 * Set maximum size for an ODO variable.
	 */
	public final com.welbenex.ecs.exec.Numeric odoNumeric() {
		Variable odo = findOdo();
		if (odo != null) {
			// The new size is the item size times the occurrence count. The change in the group's
			// size is passed up to each ancestor, multiplied by that ancestor's maxIndex.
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
	public CompD2() {
		super();
	}

	/**
	 * Construct a new Numeric. Used for creation by the compiler.
	 */
	public CompD2(Pic p) {
		super(p.getPic(), p.getStringValue());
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

			// Leading zero bytes are skipped, and sigDigits counts from the first nonzero byte. A
			// sign byte 0x0d or any other non-digit byte lowers the count. Only 0x0d marks the
			// value as negative.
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

			value = BignumUtils.newBignum(negativenum ? -result : result,
					place, sigDigits);
		} catch (Exception e) {
			CobolException.runtimeError("Error in Comp-D2 retrieval of "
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
			// Digits are written from the right, and any high-order digits that do not fit are
			// dropped. Cases 2 and 3 put the sign's digit in the first or last byte. Cases 4 and 5
			// use a separate sign byte.
			switch (signPosition) {
			case 0:
				while (endaddress > beginaddress) {
					pointerMemory.setByte(--endaddress,
							unsignedByteArray[(int) (result % 10)]);
					result /= 10;
				}
				break;
			case 2:
				for (beginaddress++; endaddress > beginaddress; result /= 10) {
					pointerMemory.setByte(--endaddress,
							unsignedByteArray[(int) (result % 10)]);
				}

				pointerMemory.setByte(--beginaddress,
						negativenum ? negativeByteArray[(int) (result % 10)]
								: positiveByteArray[(int) (result % 10)]);
				break;
			case 3:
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
				pointerMemory.setByte(beginaddress++, negativenum ? negativeByte
						: positiveByte);
				while (endaddress > beginaddress) {
					pointerMemory.setByte(--endaddress,
							unsignedByteArray[(int) (result % 10)]);
					result /= 10;
				}
				break;
			case 5:
				// Sign byte last, then the digits before it.
				pointerMemory.setByte(--endaddress, negativenum ? negativeByte
						: positiveByte);
				while (endaddress > beginaddress) {
					pointerMemory.setByte(--endaddress,
							unsignedByteArray[(int) (result % 10)]);
					result /= 10;
				}
				break;
			}
		} catch (Exception e) {
			CobolException.runtimeError("Error in COMP-D2 storage of "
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
		// Pads with zeros to the digit count, and adds room for a '-' on negative values. For 7
		// with length 3 and no separate sign, the result is "007".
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
				// The padded string is cached only when alwaysFlush is off. An unpadded result is
				// always cached.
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

		// An embedded sign needs one more character when typed, and a decimal place needs one for
		// the point.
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
		return (getBasicType(912));
	}

	/**
	 * Set the offset and return this variable.
	 */
	public CompD2 setOffset(int offset) {
		super.setOffset(offset);
		return (this);
	}
}
