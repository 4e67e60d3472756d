/*
 * Parses a number from the first argument's text, limited by the length in the second argument,
 * returns it as a long and reports the outcome through the condition code.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

/**
 * DBINARY library routine call target class.
 */
public class DBINARY implements ICallTarget {
	public Object call(boolean[] isOutput, Object[] args) throws Throwable {
		long result = 0;
		boolean error = false;
		if ((args != null) && (args.length >= 1)) {
			String s = null;
			int length = -1;
			if (args.length >= 2) {
				s = ((IDatatype) args[0]).toText();
				length = 0;
				if (args[1] != null) {
					length = ((IDatatype) args[1]).toInt();
					if (length == 0) {
						s = "";
					} else if ((length > 0) && (length < s.length())) {
						s = s.substring(0, length);
					}
				}
				if (s.length() > 0) {
					boolean negate = false;
					int base = 10;
					char c = s.charAt(0);
					// A leading '$' selects hex and '%' selects octal, before any sign, so "$1F"
					// gives 31 and "%-17" gives -15.
					if (c == '$') {
						base = 16;
						s = s.substring(1);
					} else if (c == '%') {
						base = 8;
						s = s.substring(1);
					}
					if (s.length() > 0) {
						c = s.charAt(0);
						if (c == '-') {
							negate = true;
							s  = s.substring(1);
						} else if (c == '+') {
							s  = s.substring(1);
						}
						int l = s.length();
						int key = 0;
						for (int ix = 0; ix < l; ix++) {
							c = s.charAt(ix);
							result = result * base;
							if ((c >= '0') && (c <= '9')) {
								key = c - '0';
							} else if ((c >= 'a') && (c <= 'f')) {
								key = ((c - 'a') + 10);
							} else if ((c >= 'A') && (c <= 'F')) {
								key = ((c  - 'A') + 10);
							} else {
								key = -1;
							}
							// A character outside the base stops parsing after the result has
							// already been multiplied for it, so "12X" yields 120.
							if ((key < 0) || (key >= base)) {
								error = true;
								break;
							}
							result += key;
						}
						if (negate) {
							result = -result;
						}
					}
				}
			}
		}
		// With fewer than two arguments nothing is parsed, and 0 comes back with CCE. A value too
		// large for an int takes precedence over a digit error and gives CCG; a bad digit gives
		// CCL.
		int r = (int) result;
		if (r != result) {
			CONDITION_CODE.setCCG();
		} else if (error) {
			CONDITION_CODE.setCCL();
		} else {
			CONDITION_CODE.setCCE();
		}
		return (new Long(result));
	}
}
