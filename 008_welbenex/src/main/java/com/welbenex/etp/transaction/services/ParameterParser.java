/*
 * Converts loosely typed transaction parameters (Number, IDatatype, String, byte array, Date and
 * Variable values) into Java primitives, strings, BigDecimal, byte arrays and dates, and reads or
 * writes string and byte parameters addressed by tag name. Each converter tests for Number first,
 * then IDatatype, and otherwise parses the trimmed text from String.valueOf. The tag methods use
 * tags.indexOf to find a position that indexes the same slot in the parameters array, and an
 * optional length tag whose slot holds an IDatatype that bounds or records the string length. No
 * state is kept, so the static methods can be called in any order.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class ParameterParser {

	public ParameterParser(){}
	
	/**
	 * Numbers are true when nonzero; anything else is judged by its first character, so "yes"
	 * gives 'y' and true, "N" gives false, an empty string leaves c at 0 and gives false, and null
	 * becomes the text "null" and gives false.
	 */
	public static boolean toBoolean(Object o) {
		if (o instanceof Number) {
			return ((Number) o).intValue()!=0;
		}
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		char c = 0;
		if (o instanceof IDatatype) {
			c = ((IDatatype)o).toChar();
		} else {
			String v = String.valueOf(o);
			if (v.length()>0) {
				c = v.charAt(0);
			}
		}
		switch (c) {
		case '1':
		case 't':
		case 'Y':
		case 'T':
		case 'y':
			return true;
		}
		return false;
	}
	
	/**
	 * A Number is narrowed through intValue, so 65 gives 'A'; text yields its first character, and
	 * an empty string yields the zero character.
	 */
	public static char toChar(Object o) {
		if (o instanceof Number) {
			return (char) ((Number) o).intValue();
		}
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toChar();
		}
		if (o instanceof Byte) {
			return (char) (byte) (Byte) o;
		}
		String v = String.valueOf(o);
		if (v.length()>0) {
			return v.charAt(0);
		}
		return 0;
	}
	
	/**
	 * Numbers narrow by keeping the low 8 bits, so 300 gives 44. A byte array gives its first
	 * element and throws on an empty array. Other values are parsed as an int and then narrowed,
	 * so "300" also gives 44, while null or non-numeric text throws NumberFormatException.
	 */
	public static byte toByte(Object o) {
		if (o instanceof Number) {
			return ((Number) o).byteValue();
		}
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toByte();
		}
		if (o instanceof byte[]) {
			return ((byte[])o)[0];
		}
		if (o instanceof Integer) {
			return ((Integer) o).byteValue();
		}
		if (o instanceof Short) {
			return ((Short) o).byteValue();
		}
		if (o instanceof Long) {
			return ((Long) o).byteValue();
		}
		if (o instanceof Byte) {
			return (Byte) o;
		}
		return (byte)Integer.parseInt(String.valueOf(o).trim());
	}
	
	/**
	 * Parsed text is read as an int and then cast, so values outside the short range wrap; null
	 * becomes "null" and fails to parse.
	 */
	public static short toShort(Object o) {
		if (o instanceof Number) {
			return ((Number) o).shortValue();
		}
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toShort();
		}
		if (o instanceof Short) {
			return (Short) o;
		}
		return (short)Integer.parseInt(String.valueOf(o).trim());
	}
	
	/**
	 * Text is trimmed before parsing, so " 42 " gives 42; null or non-numeric text throws
	 * NumberFormatException.
	 */
	public static int toInt(Object o) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toInt();
		}
		if (o instanceof Integer) {
			return (Integer) o;
		}
		return Integer.parseInt(String.valueOf(o).trim());
	}
	
	public static long toLong(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toLong();
		}
		if (o instanceof Long) {
			return (Long) o;
		}
		return Long.parseLong(String.valueOf(o).trim());
	}
	
	public static float toFloat(Object o) {
		if (o instanceof Number) {
			return ((Number) o).floatValue();
		}
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toFloat();
		}
		if (o instanceof Float) {
			return (Float) o;
		}
		return Float.parseFloat(String.valueOf(o).trim());
	}
	
	public static double toDouble(Object o) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toDouble();
		}
		if (o instanceof Double) {
			return (Double) o;
		}
		return Double.parseDouble(String.valueOf(o).trim());
	}
	
	/**
	 * Unlike the numeric converters, null is passed through as null rather than turned into the
	 * text "null".
	 */
	public static String toString(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof Number) {
			return o.toString();
		}
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toText();
		}
		return String.valueOf(o);
	}

	public static BigDecimal toBigDecimal(Object o) {
		if (o instanceof BigDecimal) {
			return (BigDecimal) o;
		}
		// Going through toString keeps the short decimal form, so 0.1 becomes exactly 0.1 instead
		// of the full binary expansion the double constructor would give.
		if (o instanceof Double || o instanceof Float) {
			return new BigDecimal(o.toString());
		}
		if (o instanceof Number) {
			// Goes through longValue, so whole-number types keep their exact value.
			return new BigDecimal(((Number) o).longValue());
		}
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toBigDecimal();
		}
		return new BigDecimal(String.valueOf(o).trim());
	}

	/**
	 * Numbers become the bytes of their decimal text, so 42 gives {0x34, 0x32}; a byte array is
	 * returned as it is.
	 */
	public static byte[] toByteArray(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof Number) {
			return getBytes(o.toString());
		}
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toByteArray();
		}
		if (o instanceof byte[]) {
			return (byte[]) o;
		}
		return getBytes(String.valueOf(o));
	}

	/**
	 * Keeps only the low 8 bits of each char, one byte per char, so characters above 0xFF lose
	 * their high byte; for example U+20AC becomes 0xAC.
	 */
	private static byte[] getBytes(String o) {
		if (o == null) {
			return null;
		}
		int len = o.length();
		byte[] b = new byte[len];
		for (int i=0; i<len; i++) {
			char c = o.charAt(i);
			b[i] = (byte)(c & 0x00FF);
		}
		return b;
	}

	/**
	 * Writes s into the data tag's IDatatype. When a length tag is present, its value is the
	 * maximum allowed length; with no length tag the limit is s's own length, so nothing is
	 * rejected. A null s or an unknown data tag makes the call do nothing.
	 */
	public static void setString(TransactionTags tags, Object[] parameters,
						  String dataTag, String lengthTag, String s) {
		if (s == null) {
			return;
		}
		int idxv = tags.indexOf(dataTag);
		if (idxv < 0) {
			return;
		}
		int length = -1;
		int idxl = tags.indexOf(lengthTag);
		int slen = s.length();
		if (idxl < 0) {
			length = slen;
		} else {
			length = toInt(parameters[idxl]);
		}
		// The length slot is set to s's length after its old value has been read. This happens
		// before the check, so with a limit of 5 and a 7-character string, the slot holds 7 when
		// the exception is thrown.
		if (idxl >= 0) {
			IDatatype v = (IDatatype) parameters[idxl];
			v.fromInt(slen);
		}
		if (slen > length) {
			// The TransactionException carries the length tag and code 22.
			throw new TransactionException(lengthTag, 22);
		}
		((IDatatype)parameters[idxv]).fromText(s);
	}

	//////////////////////////////////////////////////////////////
	// sets the value without reading the passed length, so a
	// length of zero does not reject it
	//////////////////////////////////////////////////////////////
	public static void setStringWithoutRead(TransactionTags tags, Object[] parameters,
											String dataTag, String lengthTag, String s) {
		int idxl;
		if (s == null) {
			return;
		}
		int idxv = tags.indexOf(dataTag);
		if (idxv<0) {
			return;
		}
		idxl = tags.indexOf(lengthTag);
		int len = s.length();
		// The length slot, when the tag exists, receives s's length; its previous value is never
		// read.
		if (idxl>=0) {
			IDatatype v = (IDatatype) parameters[idxl];
			v.fromInt(len);
		}
		IDatatype v = (IDatatype) parameters[idxv];
		v.fromText(s);
	}

	//////////////////////////////////////////////////////////////
	// sets the value without reading the passed length, so a
	// length of zero does not reject it
	//////////////////////////////////////////////////////////////
	public static void setBytesWithoutRead(TransactionTags tags, Object[] parameters,
											String dataTag, String lengthTag, byte[] buffer) {
		int idxl;
		if (buffer == null) {
			return;
		}
		int idxv = tags.indexOf(dataTag);
		if (idxv<0) {
			return;
		}
		idxl = tags.indexOf(lengthTag);
		int len = buffer.length;
		if (idxl>=0) {
			IDatatype v = (IDatatype) parameters[idxl];
			v.fromInt(len);
		}
		// The buffer array itself replaces the parameter slot, instead of being written through an
		// IDatatype.
		parameters[idxv] = buffer;
	}

	/**
	 * Returns the data value as text, cut to the length slot's value when that is smaller. For
	 * example "HELLO" with length 3 gives "HEL". A missing length tag leaves length at -1, as does
	 * any negative stored length, and then the text is not cut.
	 */
	public static String getString(TransactionTags tags, Object[] parameters,
						  String dataTag, String lengthTag) {
		int idx = tags.indexOf(dataTag);
		if (idx < 0) {
			return null;
		}
		int length = -1;
		int idxl = tags.indexOf(lengthTag);
		if (idxl >= 0) {
			length = toInt(parameters[idxl]);
		}
		String s = toString(parameters[idx]);
		if (length>=0 && length<s.length()) {
			s = s.substring(0,length);
		}
		return s;
	}	

	/**
	 * Numbers are decoded as digit-packed dates. Dates pass through unchanged, and Variables use
	 * getDate. Other values are parsed as text with the default-locale DateFormat.
	 */
	public static Date toDate(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof Date) {
			return (Date) o;
		}
		if (o instanceof Number) {
			long v = ((Number) o).longValue();
			Calendar c = Calendar.getInstance();
			// Eight or more digits are read as yyyymmdd: v/10000 is the year, the middle two
			// digits minus one give Calendar's zero-based month, and the last two digits are the
			// day.
			if (v >= 10000000L) {
				int year = (int) (v / 10000L);
				int month = (int) (v / 100L % 100L - 1L);
				int day = (int) (v % 100);
				// clear() zeroes the time fields, so the result is midnight; Calendar is lenient
				// by default, so a month or day out of range rolls over into the next unit.
				c.clear();
				c.set(year, month, day);
				return c.getTime();
			}
			// Six or seven digits are read as yymmdd, and the two-digit year is placed in the
			// current century taken from the clock.
			if (v >= 100000L) {
				int century = c.get(Calendar.YEAR) / 100;
				int year = (int) (v / 10000 + century * 100);
				int month = (int) (v / 100 % 100 - 1);
				int day = (int) (v % 100);
				c.clear();
				c.set(year, month, day);
				return c.getTime();
			}
			// Smaller numbers are read as mmdd in the current year, so 315 gives month index 2,
			// day 15.
			int year = c.get(Calendar.YEAR);
			int month = (int) (v / 100 % 100 - 1);
			int day = (int) (v % 100);
			c.clear();
			c.set(year, month, day);
			return c.getTime();
		}
		// Any error from getDate is swallowed, and the value then falls through to text parsing.
		try {
			if (o instanceof Variable) {
				return ((Variable)o).getDate();
			}
		} catch(Throwable t) {
		}
		DateFormat df = DateFormat.getDateInstance();
		try {
			if (o instanceof IDatatype) {
				return df.parse(((IDatatype)o).toText());
			}
			return df.parse(String.valueOf(o));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isModifiable(Object o) {
		// in general datatypes are modifiable
		if (o instanceof IDatatype) {
			return true;
		}
		return false;
	}
	
	public static void setFromInt(Object o, int v) {
		if (isModifiable(o)) {
			
		}
	}
	
}
