/*
 * Formats the current local date and time as one fixed-layout line: weekday and month
 * abbreviations, a day padded to two characters, the year, and a 12-hour clock time with AM or PM.
 * The string is returned, and it is also written into the first argument when the first output
 * flag is set.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * DATELINE library routine call target class.
 */
public class DATELINE implements ICallTarget {
	public Object call(boolean[] isOutput, Object[] args) throws Throwable {
		String retval = null;
		// A fresh calendar holds the current moment in the default time zone, and every field
		// below is read from this one instance, so all of them describe the same instant.
		GregorianCalendar calendar = new GregorianCalendar();
		int weekday = calendar.get(Calendar.DAY_OF_WEEK);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		int year = calendar.get(Calendar.YEAR);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		StringBuffer sb = new StringBuffer(27);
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
		// MONTH is zero-based, so the cases compare against the Calendar month constants rather
		// than literal numbers.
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
		// A single-digit day gets a leading space so the day column stays two characters wide; 5
		// becomes " 5".
		if (day < 10) {
			sb.append(' ');
		}
		sb.append(day);
		sb.append(", ");
		sb.append(year);
		sb.append(", ");
		// Minutes are zero-padded to two digits, so 7 becomes "07" and 42 stays "42".
		String minuteStr = "00";
		if (minute <= 0) {
			minuteStr = "00";
		} else if (minute <= 9) {
			minuteStr = "0" + minute;
		} else {
			minuteStr = String.valueOf(minute);
		}
		// Converts the 0 to 23 hour to a 12-hour clock: 0 reads 12 AM, 12 reads 12 PM and 13 reads
		// " 1" PM. Single-digit hours are space-padded to keep the width fixed.
		switch (hour) {
		case 0: case 24:
			sb.append("12:").append(minuteStr).append(" AM");
			break;
		case 1:
			sb.append(" 1:").append(minuteStr).append(" AM");
			break;
		case 2:
			sb.append(" 2:").append(minuteStr).append(" AM");
			break;
		case 3:
			sb.append(" 3:").append(minuteStr).append(" AM");
			break;
		case 4:
			sb.append(" 4:").append(minuteStr).append(" AM");
			break;
		case 5:
			sb.append(" 5:").append(minuteStr).append(" AM");
			break;
		case 6:
			sb.append(" 6:").append(minuteStr).append(" AM");
			break;
		case 7:
			sb.append(" 7:").append(minuteStr).append(" AM");
			break;
		case 8:
			sb.append(" 8:").append(minuteStr).append(" AM");
			break;
		case 9:
			sb.append(" 9:").append(minuteStr).append(" AM");
			break;
		case 10:
			sb.append("10:").append(minuteStr).append(" AM");
			break;
		case 11:
			sb.append("11:").append(minuteStr).append(" AM");
			break;
		case 12:
			sb.append("12:").append(minuteStr).append(" PM");
			break;
		case 13:
			sb.append(" 1:").append(minuteStr).append(" PM");
			break;
		case 14:
			sb.append(" 2:").append(minuteStr).append(" PM");
			break;
		case 15:
			sb.append(" 3:").append(minuteStr).append(" PM");
			break;
		case 16:
			sb.append(" 4:").append(minuteStr).append(" PM");
			break;
		case 17:
			sb.append(" 5:").append(minuteStr).append(" PM");
			break;
		case 18:
			sb.append(" 6:").append(minuteStr).append(" PM");
			break;
		case 19:
			sb.append(" 7:").append(minuteStr).append(" PM");
			break;
		case 20:
			sb.append(" 8:").append(minuteStr).append(" PM");
			break;
		case 21:
			sb.append(" 9:").append(minuteStr).append(" PM");
			break;
		case 22:
			sb.append("10:").append(minuteStr).append(" PM");
			break;
		case 23:
			sb.append("11:").append(minuteStr).append(" PM");
			break;
		}
		retval = sb.toString();
		// The argument is written only when the caller marked it as output; the returned string is
		// the same either way.
		if ((args != null) && (args.length >= 1) && (isOutput != null) && (isOutput.length >= 1) && (isOutput[0])) {
			((IDatatype) args[0]).fromText(retval);
		}
		return (retval);
	}
}
