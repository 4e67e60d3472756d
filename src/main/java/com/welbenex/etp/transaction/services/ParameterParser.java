/*
 * Converts the loosely typed values found in a params array, such as Number, Boolean, byte arrays
 * and IDatatype, into primitives, strings, BigDecimal and Date, and writes results back into named
 * parameters. Most converters test Number first, then IDatatype, then parse the trimmed
 * String.valueOf text, so the numeric ones throw NumberFormatException on null or non-numeric
 * input. The get and set helpers locate a named parameter and its optional length parameter
 * through TransactionTags.indexOf and write through IDatatype.fromText and fromInt.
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

	/**
	 * Numbers are true when non-zero; other values are judged by their first character, where Y,
	 * y, 1, T or t mean true, e.g. "yes" gives true while "0", "" and null (text "null") give
	 * false.
	 */
	public static boolean toBoolean(Object o) {
		if (o instanceof Number) {
			return ((Number)o).intValue() != 0;
		} else if (o instanceof Boolean) {
			return ((Boolean)o).booleanValue() ;
		}
		char c = 0 ;
		if (o instanceof IDatatype) {
			c = ((IDatatype)o).toChar() ;
		} else {
			String s = String.valueOf(o) ;
			if (s.length() > 0) {
				c = s.charAt(0) ;
			}
		}
		switch (c) {
			case 'Y' :
			case 'y' :
			case '1' :
			case 'T' :
			case 't' :
				return true ;
		}
		return false ;
	}

	/**
	 * A Number is cast from its int value, e.g. 65 gives 'A'; text gives its first character and
	 * empty text the null char.
	 */
	public static char toChar(Object o) {
		
		//
		// Number, return the intValue
		//
		if (o instanceof Number) {
			return(char)((Number)o).intValue();
		}
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toChar() ;
		}
		if (o instanceof Byte) {
			return(char)((Byte)o).byteValue();			
		}
		
		//
		// String, return the first character
		//
		String s = String.valueOf(o) ;
		if (s.length() > 0) {
			return s.charAt(0) ;
		}
		
		//
		// Empty string, return null char
		//
		return 0;
	}
	
	/**
	 * Numbers keep their low 8 bits, e.g. 300 gives 44, and text is parsed as an int before the
	 * cast, e.g. "200" gives -56. A byte array gives its first byte, so an empty one throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static byte toByte(Object o) {		
		//
		// Number, return the byteValue
		//
		if (o instanceof Number) {
			return ((Number)o).byteValue();
		}
		
		//
		// IDatatype, return the byte
		//
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toByte() ;
		}
				
		//
		// byte array, return the first byte
		//
		if (o instanceof byte[]) {
			return ((byte[])o)[0] ;
		}
		
		//
		// Integer
		//
		if (o instanceof Integer) {
			return(byte)((Integer)o).intValue();			
		}

		//
		// Short
		//
		if (o instanceof Short) {
			return(byte)((Short)o).shortValue();			
		}
		
		//
		// Long
		//
		if (o instanceof Long) {
			return(byte)((Long)o).longValue();			
		}

		//
		// Byte
		//
		if (o instanceof Byte) {
			return(byte)((Byte)o);
		}

		
		//
		// String or object, try convert to int
		//
		return(byte)Integer.parseInt(String.valueOf(o).trim());		
 	}

	/**
	 * Text is parsed as an int and then cast, so "70000" wraps to 4464 rather than failing.
	 */
	public static short toShort(Object o) {
		//
		// Number, return the shortValue
		//
		if (o instanceof Number) {
			return((Number)o).shortValue();
		}
		
		//
		// IDatatype, return the short value
		//
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toShort() ;
		}
		
		//
		// Short
		//
		if (o instanceof Short) {
			return(Short)o;
		}
		
		//
		// String
		//
		return(short)Integer.parseInt(String.valueOf(o).trim());		
	}

	/**
	 * Surrounding spaces are trimmed before parsing, so " 42 " gives 42.
	 */
	public static int toInt(Object o) {
		//
		// Number, return the intValue
		//
		if (o instanceof Number) {
			return((Number)o).intValue();
		}
		
		//
		// IDatatype, return the int value
		//
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toInt() ;
		}

		//
		// Integer
		//
		if (o instanceof Integer) {
			return(Integer)o;			
		}
		
		//
		// String
		//
		return Integer.parseInt(String.valueOf(o).trim());		
	}
	
	/**
	 * Numbers go through longValue, so a Double 2.9 gives 2.
	 */
	public static long toLong(Object o) {
		//
		// Number, return the long value
		//
		if (o instanceof Number) {
			return((Number)o).longValue();
		}
		
		//
		// IDatatype
		//
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toLong() ;
		}
		
		//
		// Long
		//
		if (o instanceof Long) {
			return(Long)o;
		}
		
		//
		// String
		//
		return Long.parseLong(String.valueOf(o).trim());		
	}


	public static float toFloat(Object o) {
		//
		// Number, return the floatValue
		//
		if (o instanceof Number) {
			return((Number)o).floatValue();
		}
		
		//
		// IDatatype
		//
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toFloat() ;
		}
		
		//
		// Float
		//
		if (o instanceof Float) {
			return(Float)o;
		}
		
		//
		// String
		//
		return Float.parseFloat(String.valueOf(o).trim());		
	}

	
	public static double toDouble(Object o) {
		//
		// Number, return the double value
		//
		if (o instanceof Number) {
			return((Number)o).doubleValue();
		}
		
		//
		// IDatatype
		//
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toDouble() ;
		}
		
		//
		// Double
		//
		if (o instanceof Double) {
			return(Double)o;
		}
		
		//
		// String
		//
		return Double.parseDouble(String.valueOf(o).trim());		
	}


	/**
	 * Unlike the numeric converters, null maps to null here; an IDatatype supplies its own text
	 * form.
	 */
	public static String toString(Object o) {
		if (o == null) {
			return null ;
		}


		//
		// Number, return string value
		//
		if (o instanceof Number) {
			return o.toString() ;
		}

		//
		// Idatatype, return text value
		//
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toText() ;
		}
				
		return String.valueOf(o);		
	}

	public static BigDecimal toBigDecimal(Object o) {
		if (o instanceof BigDecimal) {
			return (BigDecimal)o ;
		} else if (o instanceof Double || o instanceof Float) {
			// Going through toString keeps the short decimal form, so a Double 0.1 becomes 0.1
			// rather than its full binary expansion.
			return new BigDecimal(o.toString()) ;
		} else if (o instanceof Number) {
			// The number is converted through longValue, so whole-number types keep their exact
			// value.
			return new BigDecimal(((Number)o).longValue()) ;
		} else if (o instanceof IDatatype) {
			return ((IDatatype)o).toBigDecimal() ;		
		} else {
			String s = String.valueOf(o).trim() ;
			return new BigDecimal(s) ;
		}
	}

	

	/**
	 * Returns null for null; a Number becomes the bytes of its decimal text, e.g. 123 gives {49,
	 * 50, 51}; a byte array is returned as the same array.
	 */
	public static byte[] toByteArray(Object o) {
		
		if (o == null) {
			return null ;
		}
		
		//
		// Number, return string value
		//
		if (o instanceof Number) {
			return getBytes(o.toString()) ;
		}
		
		//
		// IDatatype
		//
		if (o instanceof IDatatype) {
			return ((IDatatype)o).toByteArray() ;
		}
		
		//
		// byte array
		//
		if (o instanceof byte[]) {
			return (byte[])o ;
		}
		
		return getBytes(String.valueOf(o));		
	}
	
	
	private static byte[] getBytes(String s) {
		if (s == null) {
			return null ;
		}
		int len = s.length() ;
		byte[] b = new byte[len] ;
		for (int i=0 ; i < len ; i++) {
			b[i] = (byte)(s.charAt(i)&0xFF) ;
		}
		return b ;
	}
	
						
	/**
	 * Writes s into the named parameter, treating the length parameter's current value as its
	 * capacity, e.g. capacity 5 and s "ABCDEFG" throws LENGERR. Without a length parameter the
	 * text is always written; null s or an absent name does nothing.
	 */
	public static void setString(TransactionTags tags, Object[] params, String name, String name_length, String s) {

		if (s == null) {
			return ;
		}
		
		int index = tags.indexOf(name);
		if (index < 0) {
			return ;
		}
		
		int len = -1 ;
		int lengthIndex = tags.indexOf(name_length) ;
		int slen = s.length() ;
		if (lengthIndex < 0) {
			len = slen ;
		} else {
			len = ParameterParser.toInt(params[lengthIndex]) ;
		}
		
		// The actual length is stored before the capacity check, so even on LENGERR the caller
		// learns the needed size, here 7, while the target stays unwritten.
		if (lengthIndex >= 0) {
			((IDatatype)params[lengthIndex]).fromInt(slen) ;
		}		
		
		if (slen > len) {
			throw new TransactionException(name_length,TransactionException.LENGERR) ;
		} else {
			((IDatatype)params[index]).fromText(s) ;
		}
	}
	

	/**
	 * Never reads the length parameter as a capacity: the full text is written and its length
	 * reported.
	 */
	public static void setStringWithoutRead(TransactionTags tags, Object[] params, String name, String name_length, String s) {

		if (s == null) {
			return ;
		}
		
		int index = tags.indexOf(name);
		if (index < 0) {
			return ;
		}

		int lengthIndex = tags.indexOf(name_length) ;
		int slen = s.length() ;
		if (lengthIndex >= 0) {
			((IDatatype)params[lengthIndex]).fromInt(slen) ;
		}		
		
		((IDatatype)params[index]).fromText(s) ;
	}

	/**
	 * Stores the array itself in the params slot instead of writing through IDatatype, and reports
	 * its length.
	 */
	public static void setBytesWithoutRead(TransactionTags tags, Object[] params, String name, String name_length, byte[] b) {

		if (b == null) {
			return ;
		}
		
		int index = tags.indexOf(name);
		if (index < 0) {
			return ;
		}

		int lengthIndex = tags.indexOf(name_length) ;
		int slen = b.length ;
		if (lengthIndex >= 0) {
			((IDatatype)params[lengthIndex]).fromInt(slen) ;
		}		
		
		params[index] = b ;
	}	
		
	/**
	 * Returns null when the name is absent; a non-negative length parameter truncates, e.g.
	 * "ABCDEF" with length 3 gives "ABC".
	 */
	public static String getString(TransactionTags tags, Object[] params, String name, String name_length) {


		int index = tags.indexOf(name);
		if (index < 0) {
			return null ;
		}

		int len = -1 ;
		int lengthIndex = tags.indexOf(name_length) ;
		if (lengthIndex >= 0) {
			len = ParameterParser.toInt(params[lengthIndex]) ;
		}
		
		String s = ParameterParser.toString(params[index]) ; 
		if (len >= 0 && len < s.length()) {
			s = s.substring(0,len) ;
		}
		
		return s ;
		
	}

	/**
	 * Date values pass through; numbers are split by size as yyyymmdd, yymmdd or mmdd; anything
	 * else goes through the Variable date accessor or DateFormat.
	 */
	public static Date toDate(Object o) {		
		if (o == null) {
			return null;
		}
		if (o instanceof Date) {
			return (Date) o;
		}
		
		if (o instanceof Number) {
			long datevalue = ((Number)o).longValue() ;
			
			int year ;
			int month ;			
			int day ;
			Calendar cut = Calendar.getInstance() ;

			if (datevalue >= 10000000L) {
				// yyyymmdd
				year = (int)(datevalue/10000L) ;
				// Calendar months count from 0, hence the -1 on the two middle digits.
				month = (int)((datevalue/100L)%100 - 1) ;
				day = (int)(datevalue%100) ;
				// Clearing drops the current time taken by getInstance, so the result is midnight
				// of that day.
				cut.clear() ;
				// Calendar is lenient by default, so an out-of-range month or day rolls into the
				// next month or year instead of failing.
				cut.set(year,month,day) ;
				return cut.getTime() ;				
			} else if (datevalue >= 100000L) {
				// yymmdd in the current century
				int century = (cut.get(Calendar.YEAR)-1900)/100 ;
				year = (int)((datevalue/10000L) + (century*100) + 1900) ;
				
				month = (int)((datevalue/100L)%100 - 1) ;
				day = (int)(datevalue%100) ;
				
				cut.clear() ;
				cut.set(year,month,day) ;
				return cut.getTime() ;				
			} else {				
				// mmdd in the current year
				year = cut.get(Calendar.YEAR) ;
				month = (int)((datevalue/100L)%100 - 1) ;
				day = (int)(datevalue%100) ;
				cut.clear() ;
				cut.set(year,month,day) ;
				return cut.getTime() ;
			}
		}
		
		// Any Throwable from getDate is swallowed and the value falls through to text parsing.
		try {
			if (o instanceof Variable) {
				return ((Variable)o).getDate() ;
			}
		} catch (Throwable t) {
		}
		
		//
		// We are a string, parse it
		//
		
		DateFormat df = DateFormat.getDateInstance() ;
		// The parser uses the default locale's medium date style; text it cannot parse prints a
		// stack trace and yields null.
		Date d = null ;
		try {
			if (o instanceof IDatatype) {
				d = df.parse(((IDatatype)o).toText()) ;
			} else {
				d = df.parse(String.valueOf(o)) ;
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return d ;
	}

	/**
	 * True only for IDatatype, the one type the setters here write into through fromText and
	 * fromInt.
	 */
	public static boolean isModifiable(Object parameter) {
		if (parameter instanceof IDatatype) {
			return true ;
		} else {
			return false ;
		}
	}
	
	public static void setFromInt(Object parameter, int value) {
		if (isModifiable(parameter)) {
			
		}
	}
	
	
}
