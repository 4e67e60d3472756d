/*
 * Formats the first four bytes of the first argument as digits in the base given by the second
 * argument, optionally padding them to the third argument's length and writing the result there;
 * the returned count covers digits and sign but not padding.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

/**
 * DASCII library routine call target class.
 */
public class DASCII implements ICallTarget {
	public Object call(boolean[] isOutput, Object[] args) throws Throwable {
		String ke = "0";
		int count = 0;
		if ((args != null) && (isOutput != null)) {
			if (args.length >= 3) {
				byte[] value = ((IDatatype) args[0]).toByteArray();
				int keyunits = ((IDatatype) args[1]).toInt();
				boolean blankfill = false;
				// The first four bytes are read big-endian as an unsigned 32-bit value, so
				// signed handling recasts to int.
				long value32 = (((value[0] & 0xff) << 24) | ((value[1] & 0xff) << 16) | ((value[2] & 0xff) << 8) | (value[3] & 0xff)) & 0xffffffffL;
				boolean negative = false;
				boolean signed = false;
				// A negative base asks for padding and is used by its magnitude; 0 means 10, only
				// base 10 is signed, and 100 formats in base 10 but unsigned.
				int base = keyunits;
				if (base < 0) {
					blankfill = true;
					base = -base;
				}
				if (base == 0) {
					base = 10;
				}
				if (base == 10) {
					signed = true;
				}
				if (base == 100) {
					base = 10;
				}
				StringBuffer sb = new StringBuffer(6);
				if (signed) {
					int value32int = (int) value32;
					if (value32int < 0) {
						negative = true;
						value32int = -value32int;
						// Negating the minimum int leaves it negative, so its magnitude 2^31 is
						// set directly.
						if (value32int == Integer.MIN_VALUE) {
							value32 = ((long) 1) << 31;
						} else {
							value32 = value32int;
						}
					}
				}
				if (value32 == 0) {
					sb.append('0');
				} else {
					// Digits come out least significant first; the buffer is reversed afterwards,
					// so the minus sign and any padding appended later end up in front.
					for (; value32 > 0; value32 /= base) {
						long chkval = value32 % base;
						sb.append(baseToChar(chkval));
					}
				}
				if (negative) {
					sb.append('-');
				}
				count = sb.length();
				if (blankfill) {
					// Example: base 10, value -5 and a six-character target give "5-" plus four
					// spaces, reversed to "    -5" with count 2; other bases pad with zeros.
					int l = ((IDatatype) args[2]).getLength() - count;
					if (base == 10) {
						for (; l > 0; l--) {
							sb.append(' ');
						}
					} else {
						for (; l > 0; l--) {
							sb.append('0');
						}
					}
				}
				sb.reverse();
				String s = sb.toString();
				if ((args.length >= 3) && (isOutput.length >= 3) && (isOutput[2])) {
					((IDatatype) args[2]).fromText(s);
				}
			}
		}
		return (new Integer(count));
	}
	
	/**
	 * Maps 0 to 9 onto '0' to '9', and 10 upward onto 'A' onward.
	 */
	private static char baseToChar(long base) {
		if ((base >= 0) && (base <= 9)) {
			return ((char) (base + 48));
		} else {
			return ((char) ((base - 10) + 65));
		}
	}
}
