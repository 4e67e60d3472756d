/*
 * Reads the current local time and packs it into one 32-bit integer, which is returned and also
 * stored into the first argument when both argument arrays are non-empty.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * CLOCK library routine call target class.
 */
public class CLOCK implements ICallTarget {
	public Object call(boolean[] isOutput, Object[] args) throws Throwable {
		GregorianCalendar calendar = new GregorianCalendar();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int ms = calendar.get(Calendar.MILLISECOND);
		// Keeps only the tenths digit of the milliseconds, so 987 ms gives 9.
		int tenthSecond = (ms / 100) % 10;
		// Each field takes one byte, from high to low, so 13:45:30 and 7 tenths pack to
		// 0x0D2D1E07.
		int packed = (hour << 24) | (minute << 16) | (second << 8) | tenthSecond;
		if ((args != null) && (isOutput != null)) {
			if ((args.length >= 1) && (isOutput.length >= 1)) {
				((IDatatype) args[0]).fromInt(packed);
			}
		}
		return (new Integer(packed));		
	}
}
