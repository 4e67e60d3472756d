/*
 * Looks up an integer value by a name taken from the first argument, stores it into the second
 * argument and the status into the third, and also returns the status. A system property named
 * "jcw." plus the lowercased name is consulted first, and only when that property is absent are
 * the six built-in hp names computed from the current time.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * FINDJCW library routine call target class.
 */
public class FINDJCW implements ICallTarget {
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_NAME_TOO_LONG = 1;
	public static final int STATUS_NON_ALPHA = 2;
	public static final int STATUS_NOT_FOUND = 3;

	/**
	 * Extract the leading alphanumeric characters from a String.
	 * @param s String to extract characters from.
	 * @return The input's alphanumeric prefix, up to the first other character.
	 */
	public static final String parseJCWName(String s) {
		// Stops at the first character that is not an ASCII letter or digit, so "ab1-x" yields
		// "ab1" and "-x" yields an empty string.
		StringBuffer sb = new StringBuffer();
		int l = s.length();
		char c;
		for (int ix = 0; ix < l; ix++) {
			c = s.charAt(ix);
			if (((c >= 'a') && (c <= 'z')) || 
					((c >= 'A') && (c <= 'Z')) || 
					((c >= '0') && (c <= '9'))) {
				sb.append(c);
			} else {
				break;
			}
		}
		return (sb.toString());
	}

	public Object call(boolean[] isOutput, Object[] args) throws Throwable {
		if (args == null) {
			return null;
		}
		int status = STATUS_SUCCESS;
		int argsLength = args.length;
		String var = null;
		if ((argsLength >= 1) && (args[0] != null)) {
			var = ((IDatatype) args[0]).toText();
			var = parseJCWName(var);
		}
		// An empty parsed name, such as one from text that starts with punctuation, reports status
		// 2.
		if ((var == null) || (var.length() == 0)) {
			status = STATUS_NON_ALPHA;
		} else {
			if (var.length() >= 256) {
				status = STATUS_NAME_TOO_LONG;
			} else {
				String varLower = var.toLowerCase();
				String val = System.getProperty("jcw." + varLower);
				if (val == null) {
					if (varLower.startsWith("hp")) {
						int hpresult = -1;
						GregorianCalendar calendar = new GregorianCalendar();
						if (varLower.equals("hpdate")) {
							hpresult = calendar.get(Calendar.DAY_OF_MONTH);
						} else if (varLower.equals("hpday")) {
							hpresult = calendar.get(Calendar.DAY_OF_WEEK);
						} else if (varLower.equals("hphour")) {
							hpresult = calendar.get(Calendar.HOUR_OF_DAY);
						} else if (varLower.equals("hpminute")) {
							hpresult = calendar.get(Calendar.MINUTE);
						} else if (varLower.equals("hpmonth")) {
							// MONTH is zero-based, so one is added to give 1 to 12.
							hpresult = calendar.get(Calendar.MONTH) + 1;
						} else if (varLower.equals("hpyear")) {
							// Years from 1900 on reduce to their last two digits.
							hpresult = (calendar.get(Calendar.YEAR) - 1900) % 100;
						}
						// Any other name beginning with hp leaves -1 here and is reported as not
						// found.
						if (hpresult >= 0) {
							try {
								if ((argsLength >= 2) && (args[1] != null)) {
									((IDatatype) args[1]).fromInt(hpresult);
								}
							} catch (Throwable e) {
								// A failure to store the value into the second argument is also
								// reported as not found.
								status = STATUS_NOT_FOUND;
							}
						} else {
							status = STATUS_NOT_FOUND;
						}
					} else {
						status = STATUS_NOT_FOUND;
					}
				} else {
					try {
						// A property that does not parse as an integer after trimming is reported
						// as not found.
						int intval = Integer.parseInt(val.trim());
						if ((argsLength >= 2) && (args[1] != null)) {
							((IDatatype) args[1]).fromInt(intval);
						}
					} catch (Throwable e) {
						status = STATUS_NOT_FOUND;
					}
				}
			}
		}
		if ((argsLength >= 3) && (args[2] != null)) {
			((IDatatype) args[2]).fromInt(status);
		}
		return (new Integer(status));
	}	
}
