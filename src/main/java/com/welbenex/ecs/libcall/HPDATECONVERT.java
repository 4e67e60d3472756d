/*
 * Converts a date from one encoding into another for a call target. call reads the input type,
 * input date, output type, optional status and optional year window from parms by position.
 * getCalendar decodes the input into a GregorianCalendar, and setCalendar encodes that calendar
 * into parms[3] and also returns it as an Integer, Long or String. Two-digit years are placed in a
 * century by comparing them with a window and adding the static low or high base, which every
 * later call shares. When getCalendar throws CalendarException, call writes the status, fills the
 * output with zero or blanks and returns null.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Converts a date from one HP date format into another.
 * 
 * Parameters: input type, input date, output type, output date,
 * optional status and optional year window.
 */
public class HPDATECONVERT implements ICallTarget {

	// Input / Output Types (* = Long)
	public static final int MPE_TUNE_STAMP = 1; // *
	public static final int YEAR_MONTH_DAY = 2;
	public static final int YEAR_DOY = 3;
	public static final int EXTENDED_CALENDAR = 4;
	public static final int POSIX_TIME = 10; // *
	public static final int CALENDAR = 14;
	public static final int INTEGER_YYMMDD = 15;
	public static final int INTEGER_MMDDYY = 16;
	public static final int INTEGER_DDMMYY = 17;
	public static final int INTEGER_YYYYMMDD = 18;
	public static final int ASCII_YYMMDD = 25;
	public static final int ASCII_MMDDYY = 26;
	public static final int ASCII_DDMMYY = 27;
	public static final int ASCII_YYMMDD_3000 = 35;
	public static final int ASCII_MMDDYY_3000 = 36;
	public static final int ASCII_DDMMYY_3000 = 37;
	public static final int ASCII_YYYYMMDD = 38;

	/**
	 * A negative window passed in is replaced by defaultYearWindow for the two-digit-year types.
	 * 0, which call uses when no window is passed, is kept as is, so every year from 0 to 99 is at
	 * least the window and gets defaultYearWindowLow.
	 */
	public static final int YEAR_WINDOW_HPSPLITYEAR = -1;
	public static final int YEAR_WINDOW_UNSPECIFIED = 0;

	/**
	 * While this stays at -1, a negative window passed in makes getCalendar throw status 1 for the
	 * two-digit-year types, because the replacement is also outside 0..100.
	 */
	private static int defaultYearWindow = YEAR_WINDOW_HPSPLITYEAR;
	/**
	 * A decoded year below the window gets defaultYearWindowHigh added, otherwise
	 * defaultYearWindowLow; with a window of 50, 49 becomes 2049 and 50 becomes 1950.
	 */
	private static int defaultYearWindowLow = 1900; // 20th
	private static int defaultYearWindowHigh = 2000; // 21st

	// first year digit of the 3000 formats: 0-9 then A-Z
	private static final String YY_MM3000 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Midnight on 1 January 1970 in the JVM's default time zone, fixed when the class loads; every
	 * epoch conversion adds or subtracts it, so POSIX and tune-stamp values count from local
	 * midnight.
	 */
	private static long ERA_1970_01_01 = new GregorianCalendar(1970,0,1).getTime().getTime();
	
	/**
	 * Changes static state that all later conversions share; it is read only when a negative
	 * window arrives for a two-digit-year type, and it must then be 0..100.
	 */
	public static void setDefaultYearWindow(int year_window) {
		defaultYearWindow = year_window;
	}

	/**
	 * Keeps the two bases exactly 100 years apart, so the window splits two-digit years between
	 * two adjacent centuries.
	 */
	public static void setDefaultYearWindowBase(int base_year) {
		defaultYearWindowLow = base_year;
		defaultYearWindowHigh = base_year + 100;
	}

	/**
	 * Carries a status out of getCalendar; getStatus keeps 0 as 0 and reports every other code as
	 * 1.
	 */
	static class CalendarException extends Exception {
		private static final long serialVersionUID = 1L;
		private int status = 0;

		CalendarException(int status) {
			this.status = status;
		}

		int getStatus() {
			switch (status) {
			case 0:
				return 0;
			default:
				return 1;
			}
		}
	};

	/**
	 * Type and window parameters are optional: missing types read as 0, a missing status is never
	 * written, and a missing window is YEAR_WINDOW_UNSPECIFIED. parms[1] and parms[3] are used
	 * unconditionally, so callers must pass at least four parameters.
	 */
	@Override
	public Object call(boolean[] fileParmRefFlag, Object parms[])
			throws Throwable {

		if (parms == null) {
			return null;
		}

		// Number of parameters actually passed
		int parmCount = parms.length;
		
		// input date type
		int itemtype_in = 0;
		if (parmCount > 0)		
			itemtype_in = ((IDatatype) parms[0]).toInt();

		// output date type
		int iselector = 0;
		if (parmCount > 2)
			iselector = ((IDatatype) parms[2]).toInt();


		// copy status
		int iStatus = 0;
		IDatatype status = null;
		if (parmCount > 4)
			status = ((IDatatype) parms[4]);

		int year_window = YEAR_WINDOW_UNSPECIFIED;
		if (parmCount > 5)
			year_window = ((IDatatype) parms[5]).toInt();
		
		try {
			
			// parms[1] holds the input date
			Calendar cal = getCalendar(itemtype_in, (IDatatype) parms[1], year_window);

			// write the converted date to parms[3]
			Object obj = setCalendar(cal, iselector, ((IDatatype) parms[3]));
			
			// Success always reports status 0.
			if (status != null)
				status.fromInt(iStatus);
			
			return obj;
		}
			
		catch (CalendarException ex) {

			if (status != null)
				status.fromInt(ex.getStatus());
			
			// The output type selects the fallback: numeric outputs get 0, six-character text
			// outputs six blanks, and ASCII_YYYYMMDD eight blanks. An output type not listed here
			// leaves parms[3] unchanged.
			switch(iselector) {
			case YEAR_MONTH_DAY:
			case YEAR_DOY:
			case EXTENDED_CALENDAR:
			case POSIX_TIME:
			case CALENDAR:
			case INTEGER_YYMMDD:
			case INTEGER_MMDDYY:
			case INTEGER_DDMMYY:
			case INTEGER_YYYYMMDD:
		    case MPE_TUNE_STAMP:
		    	// sets output parm to zero
				((IDatatype) parms[3]).fromInt(0); 
				break;


			case ASCII_YYMMDD:
			case ASCII_MMDDYY:
			case ASCII_DDMMYY:
			case ASCII_YYMMDD_3000:
			case ASCII_MMDDYY_3000:  
			case ASCII_DDMMYY_3000:
			    // passes back blanks
				((IDatatype) parms[3]).fromText("      "); 
				break;
			
			case ASCII_YYYYMMDD:
			    // passes back blanks
				((IDatatype) parms[3]).fromText("        "); 
				break;	
			}
		} 
		
		// Reached only after a CalendarException, because a successful conversion returns from
		// inside the try.
		return null;
	}

	/**
	 * Throws CalendarException only for the window check, and returns null for a type not listed.
	 * Fields are not range-checked: GregorianCalendar is lenient by default, so month 13 or day 0
	 * rolls into a neighbouring month or year.
	 */
	static Calendar getCalendar(int itemtype_in, IDatatype datatype, int year_window) throws CalendarException {
		
		// resolve the year window for the two-digit year types
		switch(itemtype_in) {
		case ASCII_YYMMDD:
		case ASCII_MMDDYY:
		case ASCII_DDMMYY:
		case INTEGER_YYMMDD:
		case INTEGER_MMDDYY:
		case INTEGER_DDMMYY:
			// Only negative windows are replaced. An explicit window above 100 is kept, and every
			// year from 0 to 99 then gets the high base.
			if (year_window < 0) {
				year_window = defaultYearWindow;
				if ((year_window < 0) || (year_window > 100)) {
					throw new CalendarException(1);
				}
			}
		}
		
		switch(itemtype_in) {
		
		// seconds since the epoch
		case POSIX_TIME:
			// Seconds are scaled to milliseconds; 86400 gives midnight on 2 January 1970, local
			// time.
			long gmtdatatime = datatype.toLong();
			
			// set calendar relative to epoch
			long mpexTime = ERA_1970_01_01 + (gmtdatatime * 1000);
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(new Date(mpexTime));
			return cal;
		
		case MPE_TUNE_STAMP:
			// Dividing by 1000 reads the input as microseconds, matching setCalendar's multiply by
			// 1000, and integer division drops anything below a millisecond.
			long ntdatatime = datatype.toLong();

			// set calendar relative to epoch
			mpexTime = ERA_1970_01_01 + (ntdatatime/1000);
			cal = new GregorianCalendar();
			cal.setTime(new Date(mpexTime));
			return cal;
			
		case CALENDAR: {

			int iCalDay = datatype.toInt();

			// day of year in the low 9 bits, year offset in the next 7
			int iCurrentDay = iCalDay & 0x1FF;
			// The 7-bit year field is windowed like a two-digit year: 51232 is (100 << 9) | 32,
			// which with a window of 0 gives 100 + 1900 = 2000 and day 32, that is 1 February.
			int icurrentyear = ((iCalDay >> 9) & 0x007F);
			if (icurrentyear < year_window)
				icurrentyear += defaultYearWindowHigh;
			else
				icurrentyear += defaultYearWindowLow;

			cal = new GregorianCalendar(icurrentyear, 0, 1);
			// DAY_OF_YEAR is set after the calendar is built on 1 January, so the year stays
			// fixed; day 0 or a day past the year's end rolls over leniently.
			cal.set(Calendar.DAY_OF_YEAR, iCurrentDay);
			return cal;
		}
		
		case YEAR_DOY: {
			int awCurrentDate = datatype.toInt();

			// (2024 << 16) | 60 decodes to day 60 of 2024, which is 29 February because 2024 is a
			// leap year.
			int igregday = (awCurrentDate & 0x00FFFF);

			// Jan 1
			cal = new GregorianCalendar(((awCurrentDate >> 16) & 0x00FFFF), 0, 1);
			cal.set(Calendar.DAY_OF_YEAR, igregday);
			return cal;
		}
		
		case EXTENDED_CALENDAR: {

			int awExtCal = datatype.toInt();
			int ywCurrentCal = awExtCal;

			// mask low 9 bits as doy
			int igregday = (ywCurrentCal & 0x1ff);
			// The remaining 23 bits hold the full year with no window: (2023 << 9) | 1 is 1
			// January 2023.
			int ibinyear = (ywCurrentCal >> 9) & 0x007fffff;

			cal = new GregorianCalendar(ibinyear, 0, 1);
			cal.set(Calendar.DAY_OF_YEAR, igregday);
			return cal;
		}
		
		case YEAR_MONTH_DAY: {

			// year in bits 16-31, month in bits 8-15, day in bits 0-7
			int awCurrentDate = datatype.toInt();

			int iGregYear = (awCurrentDate >> 16) & 0xffff;
			// Months are stored from 1 but Calendar counts them from 0; 0x07E80C19 gives 2024,
			// month 11 (December) and day 25.
			int iGregMonth = ((awCurrentDate >> 8) & 0xff) - 1;
			int iGregDay = awCurrentDate & 0xff;

			cal = new GregorianCalendar(iGregYear, iGregMonth, iGregDay);
			return cal;
		}

		// two-digit years, resolved through the year window
		case INTEGER_YYMMDD:
		case INTEGER_MMDDYY:
		case INTEGER_DDMMYY:
		case ASCII_YYMMDD:
		case ASCII_MMDDYY:
		case ASCII_DDMMYY: {

			int cy = 0x0;
			int cm = 0x0;
			int cd = 0x0;

			switch (itemtype_in) {
			case INTEGER_DDMMYY: {
				int intDate = datatype.toInt();

				// Digits are taken from the right: 251224 gives year 24, month 12 (stored as 11)
				// and day 25.
				cy = intDate % 100;
				intDate /= 100;
				cm = intDate % 100 - 1;
				intDate /= 100;
				cd = intDate % 100;
				break;
			}
			case INTEGER_MMDDYY: {
				int intDate = datatype.toInt();
				cy = intDate % 100;
				intDate /= 100;
				cd = intDate % 100;
				intDate /= 100;
				cm = intDate % 100 - 1;
				break;
			}
			case INTEGER_YYMMDD: {
				int intDate = datatype.toInt();
				cd = intDate % 100;
				intDate /= 100;
				cm = intDate % 100 - 1;
				intDate /= 100;
				cy = intDate % 100;
				break;
			}

			case ASCII_DDMMYY: {
				String yyDate = datatype.toText();

				// Characters are not checked; each pair is read as tens and units by subtracting
				// '0'. Text shorter than six characters throws StringIndexOutOfBoundsException,
				// which call does not catch.
				cd = (yyDate.charAt(0) - '0') * 10 + (yyDate.charAt(1) - '0');
				cm = (yyDate.charAt(2) - '0') * 10 + (yyDate.charAt(3) - '0') - 1;
				// The tens digit of the year is looked up in YY_MM3000, so letters are accepted
				// and 'A5' reads as year 105.
				cy = (YY_MM3000.indexOf(yyDate.charAt(4))) * 10 + (yyDate.charAt(5) - '0');
				break;
			}
			case ASCII_MMDDYY: {
				String yyDate = datatype.toText();

				cm = (yyDate.charAt(0) - '0') * 10 + (yyDate.charAt(1) - '0') - 1;
				cd = (yyDate.charAt(2) - '0') * 10 + (yyDate.charAt(3) - '0');
				cy = (YY_MM3000.indexOf(yyDate.charAt(4))) * 10 + (yyDate.charAt(5) - '0');
				break;
			}
			case ASCII_YYMMDD: {
				String yyDate = datatype.toText();

				cy = (YY_MM3000.indexOf(yyDate.charAt(0))) * 10 + (yyDate.charAt(1) - '0');
				cm = (yyDate.charAt(2) - '0') * 10 + (yyDate.charAt(3) - '0') - 1;
				cd = (yyDate.charAt(4) - '0') * 10 + (yyDate.charAt(5) - '0');
				break;
			}

			}

			int iYear = cy;
			// With a window of 50 and the default bases, 49 becomes 2049 and 50 becomes 1950.
			if (cy < year_window)
				iYear += defaultYearWindowHigh;
			else
				iYear += defaultYearWindowLow;

			cal = new GregorianCalendar(iYear, cm, cd);
			return cal;
		}

		// first year digit taken from YY_MM3000
		case ASCII_YYMMDD_3000: 
		case ASCII_MMDDYY_3000:
		case ASCII_DDMMYY_3000: {
			
			int cy = 0x0;
			int cm = 0x0;
			int cd = 0x0;

			switch (itemtype_in) {
			case ASCII_DDMMYY_3000: {
				String yyDate = datatype.toText();
				cd = (yyDate.charAt(0) - '0') * 10 + (yyDate.charAt(1) - '0');
				cm = (yyDate.charAt(2) - '0') * 10 + (yyDate.charAt(3) - '0') - 1;
				// With the default bases and a window of 0, 'A5' gives 105 + 1900 = 2005, which
				// reverses setCalendar's years-since-1900 encoding.
				cy = (YY_MM3000.indexOf(yyDate.charAt(4))) * 10
						+ ((int) yyDate.charAt(5) - '0');
				break;
			}
			case ASCII_MMDDYY_3000: {
				String yyDate = datatype.toText();
				cm = (yyDate.charAt(0) - '0') * 10 + (yyDate.charAt(1) - '0') - 1;
				cd = (yyDate.charAt(2) - '0') * 10 + (yyDate.charAt(3) - '0');
				cy = (YY_MM3000.indexOf(yyDate.charAt(4))) * 10 + ((int) yyDate.charAt(5) - '0');
				break;
			}
			case ASCII_YYMMDD_3000: {
				String yyDate = datatype.toText();
				cy = (YY_MM3000.indexOf(yyDate.charAt(0))) * 10 + ((int) yyDate.charAt(1) - '0');
				cm = (yyDate.charAt(2) - '0') * 10 + (yyDate.charAt(3) - '0') - 1;
				cd = (yyDate.charAt(4) - '0') * 10 + (yyDate.charAt(5) - '0');
				break;
			}
			}

			int iYear = cy;
			if (cy < year_window)
				iYear += defaultYearWindowHigh;
			else
				iYear += defaultYearWindowLow;

			cal = new GregorianCalendar(iYear, cm, cd);
			return cal;
		}			

		case ASCII_YYYYMMDD: {
			String yyDate = datatype.toText();
			// All four year digits are used literally, with no window: "20240229" gives 2024,
			// month 2 (stored as 1) and day 29.
			int cy = 1000 * (yyDate.charAt(0) - '0');
			cy += (yyDate.charAt(1) - '0') * 100;
			cy += (yyDate.charAt(2) - '0') * 10;
			cy += (yyDate.charAt(3) - '0');
			
			int cm = (yyDate.charAt(4) - '0') * 10 + (yyDate.charAt(5) - '0');
			int cd = (yyDate.charAt(6) - '0') * 10 + (yyDate.charAt(7) - '0');

			cal = new GregorianCalendar(cy, cm - 1, cd);
			return cal;		
		}	
		
		case INTEGER_YYYYMMDD: {
			int intDate = datatype.toInt();
			int cd = intDate % 100;
			intDate /= 100;
			int cm = intDate % 100;
			intDate /= 100;
			// 20240229 gives day 29, month 2 and year 2024; % 10000 keeps four year digits.
			int cy = intDate % 10000;

			cal = new GregorianCalendar(cy, cm - 1, cd);
			return cal;						
		}	
		
		}
		
		// Reached only for an input type not handled above; call then passes null to setCalendar.
		return null;
	}

	/**
	 * Writes the encoded value to datatype and returns the same value boxed. An output type not
	 * listed writes nothing and returns null.
	 */
	static Object setCalendar(Calendar cal, int iselector, IDatatype datatype) throws CalendarException {
	
		Object returnValue = null;

		switch(iselector) {
		case POSIX_TIME: {
			// POSIX epoch.
			long timemillis = cal.getTime().getTime();
			
			// to seconds
			timemillis = (timemillis - ERA_1970_01_01) / 1000;
			
			// Midnight on 2 January 1970, local time, gives 86400.
			datatype.fromLong(timemillis);
			returnValue = new Long(timemillis);
			break;
		}

		case CALENDAR: {
	
			// just sets the integer
			int icalendardate = cal.get(Calendar.DAY_OF_YEAR);
			// Only 7 bits of years-since-1900 are kept, so the range is 1900..2027; 2028 wraps to
			// field 0.
			int igregyears = cal.get(Calendar.YEAR) - 1900;
	
			// years since 1900 in bits 9-15, day of year in bits 0-8
			icalendardate |= ((igregyears & 0x7F) << 9);
	
			datatype.fromInt(icalendardate);
	
			returnValue = new Integer(icalendardate);
			break;
		}
		
		case YEAR_DOY: {
			// just sets the integer
			int icalendardate = cal.get(Calendar.DAY_OF_YEAR);
			int igregyears = cal.get(Calendar.YEAR);
	
			// year in the high 16 bits, day of year in the low 16 bits
			icalendardate |= (igregyears << 16);
			datatype.fromInt(icalendardate);
			returnValue = new Integer(icalendardate);
			break;
		}

		case EXTENDED_CALENDAR: {
		
			int icalendardate = cal.get(Calendar.DAY_OF_YEAR);
			int igregyears = cal.get(Calendar.YEAR);
	
			// full year above bit 9, day of year in bits 0-8
			icalendardate |= (igregyears << 9);
	
			datatype.fromInt(icalendardate);
			returnValue = new Integer(icalendardate);
			break;	
		}

		case YEAR_MONTH_DAY: {
			
			int wDay = cal.get(Calendar.DAY_OF_MONTH);
			int wMonth = cal.get(Calendar.MONTH) + 1;
	
			int wYear = cal.get(Calendar.YEAR);
	
			// For 25 December 2024 this is (2024 << 16) | (12 << 8) | 25 = 132647961.
			int awCurrentCal = (wYear << 16) | (wMonth << 8) | wDay;
	
			datatype.fromInt(awCurrentCal);
			returnValue = new Integer(awCurrentCal);
			break;
		}
	
		case INTEGER_YYMMDD:
		case INTEGER_MMDDYY:
		case INTEGER_DDMMYY:
		case INTEGER_YYYYMMDD:{
			int wDay = cal.get(Calendar.DAY_OF_MONTH);
			int wMonth = cal.get(Calendar.MONTH) + 1;
			int wYear = cal.get(Calendar.YEAR);

			switch(iselector) {
			case INTEGER_YYMMDD:
				// Keeping year % 100 makes 1924 and 2024 encode the same; decoding relies on the
				// window to separate them.
				wYear %= 100;
				returnValue = new Integer(wYear * 10000 + wMonth * 100 + wDay);
				break;
			case INTEGER_MMDDYY:
				wYear %= 100;
				returnValue = new Integer(wMonth * 10000 + wDay * 100 + wYear);
				break;
			case INTEGER_DDMMYY:
				wYear %= 100;
				returnValue = new Integer(wDay * 10000 + wMonth * 100 + wYear);
				break;
			case INTEGER_YYYYMMDD:
				returnValue = new Integer(wYear * 10000 + wMonth * 100 + wDay);
				break;				
			}
			// Each of the four types admitted by this case sets returnValue above, so the cast
			// always has a value.
			datatype.fromInt(((Integer)returnValue).intValue());
	
			break;			
		}
			
		case ASCII_YYMMDD: {
	
			int wDay = cal.get(Calendar.DAY_OF_MONTH);
			int wMonth = cal.get(Calendar.MONTH) + 1;
			int wYear = cal.get(Calendar.YEAR);

			// Just the last part of it
			wYear %= 100;
	
			StringBuffer sBuffer = new StringBuffer(6);
			// Each number is written as a tens digit and a units digit, which gives single-digit
			// values a leading zero: 5 March 2024 becomes "240305".
			sBuffer.append((char) (wYear / 10 + '0')).append((char) (wYear % 10 + '0'))
					.append((char) (wMonth / 10 + '0')).append((char) (wMonth % 10 + '0'))
					.append((char) (wDay / 10 + '0')).append((char) (wDay % 10 + '0'));
	
			String DateTextCode = sBuffer.toString();
			datatype.fromText(DateTextCode);
			returnValue = DateTextCode;
			break;
		}
	
		case ASCII_MMDDYY: {
	
			int wDay = cal.get(Calendar.DAY_OF_MONTH);
			int wMonth = cal.get(Calendar.MONTH) + 1;
			int wYear = cal.get(Calendar.YEAR);
	
			// Just the last part of it
			wYear %= 100;
	
			StringBuffer sBuffer = new StringBuffer(6);
			sBuffer.append((char) (wMonth / 10 + '0')).append((char) (wMonth % 10 + '0'))
					.append((char) (wDay / 10 + '0')).append((char) (wDay % 10 + '0'))
					.append((char) (wYear / 10 + '0')).append((char) (wYear % 10 + '0'));
	
			String DateTextCode = sBuffer.toString();
			datatype.fromText(DateTextCode);
			returnValue = DateTextCode;
	
			break;
		}
		case ASCII_DDMMYY: {
	
			int wDay = cal.get(Calendar.DAY_OF_MONTH);
			int wMonth = cal.get(Calendar.MONTH) + 1;
			int wYear = cal.get(Calendar.YEAR);
	
			wYear %= 100;
	
			StringBuffer sBuffer = new StringBuffer(6);
	
			sBuffer.append((char) (wDay / 10 + '0')).append((char) (wDay % 10 + '0'))
					.append((char) (wMonth / 10 + '0')).append((char) (wMonth % 10 + '0'))
					.append((char) (wYear / 10 + '0')).append((char) (wYear % 10 + '0'));
	
			String DateTextCode = sBuffer.toString();
			datatype.fromText(DateTextCode);
			returnValue = DateTextCode;
	
			break;
		}
	
		// years since 1900, first digit taken from YY_MM3000
		case ASCII_YYMMDD_3000: {
			int wDay = cal.get(Calendar.DAY_OF_MONTH);
			int wMonth = cal.get(Calendar.MONTH) + 1;
			// Years since 1900 pick the first character from YY_MM3000: 2005 gives 105, so 'A'
			// then '5', and 1 January 2005 becomes "A50101". Years outside 1900..2259 fall off the
			// 36-entry table, and charAt throws.
			int wYear = cal.get(Calendar.YEAR) - 1900;
			
			StringBuffer sBuffer = new StringBuffer(6);
			sBuffer.append(YY_MM3000.charAt(wYear / 10)).append((char)(wYear % 10 + '0'))
				   .append((char)(wMonth / 10 + '0')).append((char)(wMonth % 10 + '0'))
				   .append((char)(wDay / 10 + '0')).append((char)(wDay % 10 + '0'));		
	
			String DateTextCode = sBuffer.toString();
			datatype.fromText(DateTextCode);
			returnValue = DateTextCode;
			break;
		}	 
		
		case ASCII_MMDDYY_3000: {
			int wDay = cal.get(Calendar.DAY_OF_MONTH);
			int wMonth = cal.get(Calendar.MONTH) + 1;		
			int wYear = cal.get(Calendar.YEAR) - 1900;
	
			StringBuffer sBuffer = new StringBuffer(6);
			sBuffer.append((char)(wMonth / 10 + '0')).append((char)(wMonth % 10 + '0'))
			       .append((char)(wDay / 10 + '0')).append((char)(wDay % 10 + '0'))
			       .append(YY_MM3000.charAt(wYear / 10)).append((char)(wYear % 10 + '0'));		
	
			String DateTextCode = sBuffer.toString();
			datatype.fromText(DateTextCode);
			returnValue = DateTextCode;
			break;
		}	 
	
		case ASCII_DDMMYY_3000: {
			int wDay = cal.get(Calendar.DAY_OF_MONTH);
			int wMonth = cal.get(Calendar.MONTH) + 1;
			int wYear = cal.get(Calendar.YEAR) - 1900;
	
			StringBuffer sBuffer = new StringBuffer(6);
			sBuffer.append((char)(wDay / 10 + '0')).append((char)(wDay % 10 + '0'))
			       .append((char)(wMonth / 10 + '0')).append((char)(wMonth % 10 + '0'))
			       .append(YY_MM3000.charAt(wYear / 10)).append((char)(wYear % 10 + '0'));
	
			String DateTextCode = sBuffer.toString();
			datatype.fromText(DateTextCode);
			returnValue = DateTextCode;
			break;
		} 	
		
		case ASCII_YYYYMMDD: {

			int wDay = cal.get(Calendar.DAY_OF_MONTH);
			int wMonth = cal.get(Calendar.MONTH) + 1;
	
			int cy = cal.get(Calendar.YEAR);
			
			StringBuffer sBuffer = new StringBuffer(6);
			// Digits come from successive division: 2024 gives '2', '0', '2', '4'.
			sBuffer.append((char)(cy / 1000 + '0'))
				   .append((char)((cy / 100) % 10 + '0'))
			       .append((char)((cy / 10) % 10 + '0'))
			       .append((char)(cy % 10 + '0'))
			       .append((char)(wMonth / 10 + '0'))
			       .append((char)(wMonth % 10 + '0'))
			       .append((char)(wDay / 10 + '0'))
			       .append((char)(wDay % 10 + '0'));
	
			String DateTextCode = sBuffer.toString();
			datatype.fromText(DateTextCode);
			returnValue = DateTextCode;
			break;
		}
		
		// milliseconds since the epoch, scaled by 1000
		case MPE_TUNE_STAMP: {
			long tunestamp = (cal.getTime().getTime() - ERA_1970_01_01) * 1000;
			datatype.fromLong(tunestamp);
			returnValue = new Long(tunestamp);
			break;
		}
		}

		// null when iselector names no known output type.
		return returnValue;
	}
}
