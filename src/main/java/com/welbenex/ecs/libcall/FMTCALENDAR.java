/*
 * Decodes a packed year and day-of-year integer from the first argument into text giving the
 * weekday, the month abbreviation, a two-character day and the year. The text is returned, and it
 * is also written into the second argument when the second output flag is set; with no arguments,
 * null is returned.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * FMTCALENDAR library routine call target class.
 */
public class FMTCALENDAR implements ICallTarget {
	public Object call(boolean[] isOutput, Object[] args) throws Throwable {
		String retval = null;
		if ((args != null) && (args.length >= 1)) {
			int compressed = ((IDatatype) args[0]).toInt();
			// The shift binds tighter than the mask: bits 9 to 15 hold the years after 1900 and
			// bits 0 to 8 the day of year, so 0x0A05 gives year field 5 and day field 5.
			int year = compressed >> 9 & 0x7f;
			int day = compressed & 0x01ff;
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.set(Calendar.YEAR, 1900 + year);
			// The calendar stays lenient, so a day of 0, or one past the end of the year, rolls
			// into the neighbouring year; this is why day and year are read back afterwards.
			calendar.set(Calendar.DAY_OF_YEAR, day);
			int weekday = calendar.get(Calendar.DAY_OF_WEEK);
			int month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DATE);
			year = calendar.get(Calendar.YEAR);
			StringBuffer sb = new StringBuffer(17);
			switch (weekday) {
			case 0: case Calendar.SATURDAY:
				sb.append("SAT, ");
				break;
			case Calendar.SUNDAY:
				sb.append("SUN, ");
				break;
			case Calendar.MONDAY:
				sb.append("MON, ");
				break;
			case Calendar.TUESDAY:
				sb.append("TUE, ");
				break;
			case Calendar.WEDNESDAY:
				sb.append("WED, ");
				break;
			case Calendar.THURSDAY:
				sb.append("THU, ");
				break;
			case Calendar.FRIDAY:
				sb.append("FRI, ");
				break;
			}
			switch (month) {
			case Calendar.JANUARY:
				sb.append("JAN ");
				break;
			case Calendar.FEBRUARY:
				sb.append("FEB ");
				break;
			case Calendar.MARCH:
				sb.append("MAR ");
				break;
			case Calendar.APRIL:
				sb.append("APR ");
				break;
			case Calendar.MAY:
				sb.append("MAY ");
				break;
			case Calendar.JUNE:
				sb.append("JUN ");
				break;
			case Calendar.JULY:
				sb.append("JUL ");
				break;
			case Calendar.AUGUST:
				sb.append("AUG ");
				break;
			case Calendar.SEPTEMBER:
				sb.append("SEP ");
				break;
			case Calendar.OCTOBER:
				sb.append("OCT ");
				break;
			case Calendar.NOVEMBER:
				sb.append("NOV ");
				break;
			case Calendar.DECEMBER:
				sb.append("DEC ");
				break;
			}
			// Single-digit days get a leading space to keep the day two characters wide.
			if (day < 10) {
				sb.append(' ');
			}
			sb.append(day);
			sb.append(", ");
			sb.append(year);	
			retval = sb.toString();
			if ((args.length >= 2) && 
					(isOutput != null) && 
					(isOutput.length >= 2) &&
					(isOutput[1])) {
				((IDatatype) args[1]).fromText(retval);
			}
		}
		return (retval);
	}
}
