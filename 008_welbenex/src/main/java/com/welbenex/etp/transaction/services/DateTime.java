/*
 * Serves a transaction's date and time requests. askTimeAbstime reads the clock and writes an
 * absolute time, a packed date and a packed time. formatTime takes a given absolute time, or the
 * current time, and writes day counts, calendar fields and formatted date and time strings.
 * Absolute times are milliseconds counted from local midnight on 1 January 1900, and the offset
 * the constructor computes once converts them to and from Java time. A tag selects each output,
 * and its value goes to the parameter at the tag's position through the IDatatype fromLong,
 * fromInt or fromText setters; DATE, FULLDATE and DATEFORM take their field order from the
 * environment parameter init.datform, read on each use.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Implements the transaction DateTime interface on top of DefaultTransactionService. The lifecycle
 * hooks below have empty bodies, so the work is done in askTimeAbstime, formatTime and dump.
 */
public class DateTime
	extends DefaultTransactionService
		implements com.welbenex.etp.transaction.api.DateTime {

	// One day length in milliseconds
	public static final long DAY_DURATION = 24l * 60l * 60l * 1000l;
	/**
	 * getDatForm falls back to this order when init.datform is missing or empty.
	 */
	public static final String DATFORM_YYMMDD = "YYMMDD";
	public static final String DATFORM_DDMMYY = "DDMMYY";
	public static final String DATFORM_MMDDYY = "MMDDYY";

	private Date EPOCH_DATE;
	/**
	 * Java time of local midnight on 1 January 1900, a negative number of milliseconds.
	 * Subtracting it turns Java time into an absolute time counted from 1900, and adding it turns
	 * one back.
	 */
	private long ADJUST_1900_TO_1970;

	public DateTime() {
		Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the hour, minute, second and millisecond fields, which would
        // otherwise keep the current time of day and shift the offset.
        calendar.clear();
        // Month is zero-based, so 0 is January. The calendar uses the default time zone, so the
        // offset follows the JVM's zone.
        calendar.set(1900, 0, 1);
        EPOCH_DATE = calendar.getTime();
        ADJUST_1900_TO_1970 = (EPOCH_DATE.getTime());
	}

	/**
	 * This method service transaction ASKTIME ABSTIME(fld)
	 *
	 * Keywords: ABSTIME MILLISECONDS EIBDATE EIBTIME
	 */
	public void askTimeAbstime(
		com.welbenex.etp.transaction.api.TransactionEnvironment environment,
		TransactionTags tags,
		Object[] parameters) {

		// A single calendar read feeds every output, so ABSTIME, EIBDATE and EIBTIME all describe
		// the same instant.
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		long currentTime = gregorianCalendar.getTime().getTime();
		int parameterIndex;
		// Without MILLISECONDS the time is cut to a multiple of 10 ms, so 1234567 becomes 1234560.
		// Only ABSTIME sees this, since EIBDATE and EIBTIME come from the calendar fields.
		if (!tags.contains("MILLISECONDS")) {	// Truncate to 10ms
			currentTime = (currentTime / 10l) * 10l;
		}
		long abstime;
		// The parameter at the tag's position is cast to IDatatype and receives the milliseconds
		// since 1900.
		parameterIndex = tags.indexOf("ABSTIME");
		if (parameterIndex >= 0) {
			abstime = currentTime - ADJUST_1900_TO_1970;
			((IDatatype) parameters[parameterIndex]).fromLong(abstime);
		}
		parameterIndex = tags.indexOf("EIBDATE");
		if (parameterIndex >= 0) {
			long year = gregorianCalendar.get(Calendar.YEAR);
			// The packed date is the century digit (year / 100 minus 19), then two year digits,
			// then the three-digit day of the year. Day 45 of 2024 gives 100000 + 24000 + 45 =
			// 124045.
			long eibdate = ((year / 100) - 19) * 100000 +
				(year % 100) * 1000 + gregorianCalendar.get(Calendar.DAY_OF_YEAR);
			((IDatatype) parameters[parameterIndex]).fromLong(eibdate);
		}
		parameterIndex = tags.indexOf("EIBTIME");
		if (parameterIndex >= 0) {
			// Packed time HHMMSS as one number, so 9:05:03 gives 90503.
			long eibtime = gregorianCalendar.get(Calendar.HOUR_OF_DAY) * 10000 +
				gregorianCalendar.get(Calendar.MINUTE) * 100 +
				gregorianCalendar.get(Calendar.SECOND);
			((IDatatype) parameters[parameterIndex]).fromLong(eibtime);
		}
	}

	/**
	 * This method format a 2 digit number (0-99) into sequercial date form
	 */
	private void format2(
		StringBuffer sbuffer,
		int netInt) {
			// Values above 100 keep their last two digits and negatives become 0. The two appends
			// then give exactly two digits, so 7 gives 07 and 24 gives 24.
			if (netInt > 100) {
				netInt %= 100;
			} else if (netInt < 0) {
				netInt = 0;
			}
			sbuffer.append((netInt / 10) % 10);
			sbuffer.append(netInt % 10);
	}

	/**
	 * This method format a 3 digit number (0-999) into sequercial date form
	 */
	private void format3(
		StringBuffer sbuffer,
		int netInt) {
			// Same rule with three digits, used for the day of the year, so day 45 gives 045.
			if (netInt > 1000) {
				netInt %= 1000;
			} else if (netInt < 0) {
				netInt = 0;
			}
			sbuffer.append((netInt / 100) % 10);
			sbuffer.append((netInt / 10) % 10);
			sbuffer.append(netInt % 10);
	}

	/**
	 * This method format a 4 digit number (0-9999) into sequercial date form
	 */
	private void format4(
		StringBuffer sbuffer,
		int netInt) {
			// Same rule with four digits, used for full years, so 2024 gives 2024 and 12345 gives
			// 2345.
			if (netInt > 10000) {
				netInt %= 10000;
			} else if (netInt < 0) {
				netInt = 0;
			}
			sbuffer.append((netInt / 1000) % 10);
			sbuffer.append((netInt / 100) % 10);
			sbuffer.append((netInt / 10) % 10);
			sbuffer.append(netInt % 10);
	}

	/**
	 * Reads init.datform on each call and upper-cases it, so yymmdd and YYMMDD act the same. A
	 * null or empty value falls back to YYMMDD.
	 */
	private String getDatForm(com.welbenex.etp.transaction.api.TransactionEnvironment environment) {
		String datForm = environment.getParameter("init.datform");
		if ((datForm != null) && (datForm.length() > 0)) {
			return datForm.toUpperCase();
		}
		return DATFORM_YYMMDD;
	}

	/**
	 * This method service transaction FORMATTIME ABSTIME(fld)
	 *
	 *
	 * Keywords: ABSTIME DATE FULLDATE TIME DATEFORM DATESEP TIMESEP DAYCOUNT
	 * DAYOFWEEK DAYOFMONTH MONTHOFYEAR YEAR YYDDD YYYYDDD DDMMYY YYDDMM YYMMDD
	 * MMDDYY DDMMYYYY YYYYDDMM YYYYMMDD MMDDYYYY TRUNCATE
	 *
	 */
	public void formatTime(
		com.welbenex.etp.transaction.api.TransactionEnvironment environment,
		TransactionTags tags,
		Object[] parameters) {

		// TRUNCATE turns off the half-second rounding below.
		boolean truncate = tags.contains("TRUNCATE");
		int parameterIndex;
		long abstime = 0l;
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		// The clone is taken before setTime and is set to the final time once ABSTIME and the
		// rounding have been applied.
		GregorianCalendar adjustedCalendar = (GregorianCalendar) gregorianCalendar.clone();
		parameterIndex = tags.indexOf("ABSTIME");
		if (parameterIndex >= 0) {
			// ABSTIME counts from 1900, so adding the offset gives Java time. Without the tag,
			// abstime stays 0 and the current time is used.
			abstime = ParameterParser.toLong(parameters[parameterIndex]);
			gregorianCalendar.setTime(new Date(abstime + ADJUST_1900_TO_1970));
		} else {
			gregorianCalendar.setTime(new Date(System.currentTimeMillis()));
		}
		// From 500 ms up the time rounds to the next second, unless that moves it into another
		// day. For example, 23:59:59.700 stays at 23:59:59 because the added second is taken back.
		if (gregorianCalendar.get(Calendar.MILLISECOND) >= 500) {
			if (!truncate) {
				int dayOfMonth = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
				gregorianCalendar.add(Calendar.SECOND, 1);
				if (dayOfMonth != gregorianCalendar.get(Calendar.DAY_OF_MONTH)) {
					// Back off for day rollover
					gregorianCalendar.add(Calendar.SECOND, -1);
				}
			}
		}
		adjustedCalendar.setTime(gregorianCalendar.getTime());
		String dateSep;
		parameterIndex = tags.indexOf("DATESEP");
		// A DATESEP tag with a null parameter gives the default slash, while no tag at all means
		// no separator. So YYMMDD for 14 February 2024 gives 240214 without the tag and 24/02/14
		// with a null parameter.
		if (parameterIndex >= 0) {
			if (parameters[parameterIndex] == null) {
				dateSep = "/";
			} else {
				dateSep = ParameterParser.toString(parameters[parameterIndex]);
			}
		} else {
			dateSep = "";
		}
		String timeSep;
		parameterIndex = tags.indexOf("TIMESEP");
		// Same rule for TIMESEP, which defaults to a colon.
		if (parameterIndex >= 0) {
			if (parameters[parameterIndex] == null) {
				timeSep = ":";
			} else {
				timeSep = ParameterParser.toString(parameters[parameterIndex]);
			}
		} else {
			timeSep = "";
		}
		StringBuffer stringBuffer = null;
		parameterIndex = tags.indexOf("DATEFORM");
		// DATEFORM reports the field order in effect, not a date.
		if (parameterIndex >= 0) {
			String myLitText = getDatForm(environment);
			((IDatatype) parameters[parameterIndex]).fromText(myLitText);
		}
		parameterIndex = tags.indexOf("DAYCOUNT");
		if (parameterIndex >= 0) {
			// Counts whole days in ABSTIME, so 172800000 ms gives 2. It is taken before rounding
			// and is 0 when no ABSTIME tag was given.
			long dayCount = ((abstime / DAY_DURATION));
			((IDatatype) parameters[parameterIndex]).fromLong(dayCount);
		}
		parameterIndex = tags.indexOf("DAYOFMONTH");
		if (parameterIndex >= 0) {
			((IDatatype) parameters[parameterIndex]).fromInt(
				gregorianCalendar.get(Calendar.DAY_OF_MONTH));
		}
		parameterIndex = tags.indexOf("DAYOFWEEK");
		// Calendar counts Sunday as 1, so the result runs from 0 for Sunday to 6 for Saturday.
		if (parameterIndex >= 0) {
			((IDatatype) parameters[parameterIndex]).fromInt(
				gregorianCalendar.get(Calendar.DAY_OF_WEEK) - 1);
		}
		parameterIndex = tags.indexOf("MONTHOFYEAR");
		// Calendar months start at 0, so January comes out as 1.
		if (parameterIndex >= 0) {
			((IDatatype) parameters[parameterIndex]).fromInt(
				gregorianCalendar.get(Calendar.MONTH) + 1);
		}
		parameterIndex = tags.indexOf("YEAR");
		if (parameterIndex >= 0) {
			((IDatatype) parameters[parameterIndex]).fromInt(
				gregorianCalendar.get(Calendar.YEAR));
		}
		parameterIndex = tags.indexOf("YYDDD");
		if (parameterIndex >= 0) {
			stringBuffer = new StringBuffer(8);
			// With separator '/' and day 45 of 2024 this gives 24/045.
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.YEAR) % 100);
			stringBuffer.append(dateSep);
			format3(stringBuffer,
				gregorianCalendar.get(Calendar.DAY_OF_YEAR));
			((IDatatype) parameters[parameterIndex]).fromText(stringBuffer.toString());
		}
		parameterIndex = tags.indexOf("YYYYDDD");
		if (parameterIndex >= 0) {
			stringBuffer = new StringBuffer(8);
			format4(stringBuffer,
				gregorianCalendar.get(Calendar.YEAR));
			stringBuffer.append(dateSep);
			format3(stringBuffer,
				gregorianCalendar.get(Calendar.DAY_OF_YEAR));
			((IDatatype) parameters[parameterIndex]).fromText(stringBuffer.toString());
		}

		// Each fixed-order form from here on joins its fields with dateSep. DDMMYY for 14 February
		// 2024 with '-' gives 14-02-24, and the forms ending in YYYY write the year with format4.
		parameterIndex = tags.indexOf("DDMMYY");
		if (parameterIndex >= 0) {
			stringBuffer = new StringBuffer(8);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.DAY_OF_MONTH));
			stringBuffer.append(dateSep);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.MONTH) + 1);
			stringBuffer.append(dateSep);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.YEAR) % 100);
			((IDatatype) parameters[parameterIndex]).fromText(stringBuffer.toString());
		}
		parameterIndex = tags.indexOf("YYDDMM");
		if (parameterIndex >= 0) {
			stringBuffer = new StringBuffer(8);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.YEAR) % 100);
			stringBuffer.append(dateSep);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.DAY_OF_MONTH));
			stringBuffer.append(dateSep);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.MONTH) + 1);
			((IDatatype) parameters[parameterIndex]).fromText(stringBuffer.toString());
		}
		parameterIndex = tags.indexOf("YYMMDD");
		if (parameterIndex >= 0) {
			stringBuffer = new StringBuffer(8);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.YEAR) % 100);
			stringBuffer.append(dateSep);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.MONTH) + 1);
			stringBuffer.append(dateSep);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.DAY_OF_MONTH));
			((IDatatype) parameters[parameterIndex]).fromText(stringBuffer.toString());
		}
		parameterIndex = tags.indexOf("MMDDYY");
		if (parameterIndex >= 0) {
			stringBuffer = new StringBuffer(8);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.MONTH) + 1);
			stringBuffer.append(dateSep);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.DAY_OF_MONTH));
			stringBuffer.append(dateSep);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.YEAR) % 100);
			((IDatatype) parameters[parameterIndex]).fromText(stringBuffer.toString());
		}
		parameterIndex = tags.indexOf("DDMMYYYY");
		if (parameterIndex >= 0) {
			stringBuffer = new StringBuffer(8);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.DAY_OF_MONTH));
			stringBuffer.append(dateSep);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.MONTH) + 1);
			stringBuffer.append(dateSep);
			format4(stringBuffer,
				gregorianCalendar.get(Calendar.YEAR));
			((IDatatype) parameters[parameterIndex]).fromText(stringBuffer.toString());
		}
		parameterIndex = tags.indexOf("YYYYDDMM");
		if (parameterIndex >= 0) {
			stringBuffer = new StringBuffer(8);
			format4(stringBuffer,
				gregorianCalendar.get(Calendar.YEAR));
			stringBuffer.append(dateSep);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.DAY_OF_MONTH));
			stringBuffer.append(dateSep);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.MONTH) + 1);
			((IDatatype) parameters[parameterIndex]).fromText(stringBuffer.toString());
		}
		parameterIndex = tags.indexOf("YYYYMMDD");
		if (parameterIndex >= 0) {
			stringBuffer = new StringBuffer(8);
			format4(stringBuffer,
				gregorianCalendar.get(Calendar.YEAR));
			stringBuffer.append(dateSep);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.MONTH) + 1);
			stringBuffer.append(dateSep);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.DAY_OF_MONTH));
			((IDatatype) parameters[parameterIndex]).fromText(stringBuffer.toString());
		}
		parameterIndex = tags.indexOf("MMDDYYYY");
		if (parameterIndex >= 0) {
			stringBuffer = new StringBuffer(8);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.MONTH) + 1);
			stringBuffer.append(dateSep);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.DAY_OF_MONTH));
			stringBuffer.append(dateSep);
			format4(stringBuffer,
				gregorianCalendar.get(Calendar.YEAR));
			((IDatatype) parameters[parameterIndex]).fromText(stringBuffer.toString());
		}

		// Walks init.datform from the left and writes a field for each YYYY, YY, MM or DD token.
		// Both year tokens give two digits here, so YYYYMMDD gives 240214 for 14 February 2024
		// with no separator.
		parameterIndex = tags.indexOf("DATE");
		if (parameterIndex >= 0) {
			String datForm = getDatForm(environment);
			stringBuffer = new StringBuffer(8);
			// Values in DATE come from adjustedCalendar, which holds the same time as
			// gregorianCalendar after ABSTIME and the rounding were applied.
			int count = 0;
			try {
				// A character that starts none of the tokens stops the walk, and the rest of the
				// form is ignored.
				while (datForm.length() > 0) {
					if (datForm.startsWith("YYYY")) {
						datForm = datForm.substring(4);
						format2(stringBuffer,
							adjustedCalendar.get(Calendar.YEAR) % 100);
					} else if (datForm.startsWith("YY")) {
						datForm = datForm.substring(2);
						format2(stringBuffer,
							adjustedCalendar.get(Calendar.YEAR) % 100);
					} else if (datForm.startsWith("MM")) {
						datForm = datForm.substring(2);
						format2(stringBuffer,
							adjustedCalendar.get(Calendar.MONTH) + 1);
					} else if (datForm.startsWith("DD")) {
						datForm = datForm.substring(2);
						format2(stringBuffer,
							adjustedCalendar.get(Calendar.DAY_OF_MONTH));
					} else {
						break;
					}
					++count;
					// dateSep follows only the first two fields, so a three-field form gives
					// 14/02/24 with no trailing separator.
					if (count <= 2) {
						stringBuffer.append(dateSep);
					}
				}
			} catch (Exception exception) {
			}
			((IDatatype) parameters[parameterIndex]).fromText(stringBuffer.toString());
		}
		parameterIndex = tags.indexOf("FULLDATE");
		if (parameterIndex >= 0) {
			// Same walk as DATE, but each year token writes four digits from gregorianCalendar, so
			// YYMMDD gives 2024/02/14 with a slash separator.
			String datForm = getDatForm(environment);
			stringBuffer = new StringBuffer(8);
			int count = 0;
			try {
				while (datForm.length() > 0) {
					if (datForm.startsWith("YYYY")) {
						datForm = datForm.substring(4);
						format4(stringBuffer,
							gregorianCalendar.get(Calendar.YEAR));
					} else if (datForm.startsWith("YY")) {
						datForm = datForm.substring(2);
						format4(stringBuffer,
							gregorianCalendar.get(Calendar.YEAR));
					} else if (datForm.startsWith("MM")) {
						datForm = datForm.substring(2);
						format2(stringBuffer,
							gregorianCalendar.get(Calendar.MONTH) + 1);
					} else if (datForm.startsWith("DD")) {
						datForm = datForm.substring(2);
						format2(stringBuffer,
							gregorianCalendar.get(Calendar.DAY_OF_MONTH));
					} else {
						break;
					}
					++count;
					if (count <= 2) {
						stringBuffer.append(dateSep);
					}
				}
			} catch (Exception exception) {
			}
			((IDatatype) parameters[parameterIndex]).fromText(stringBuffer.toString());
		}
		// Hours come from HOUR_OF_DAY and run 0 to 23. 9:05:03 gives 09:05:03 with ':' and 090503
		// with no TIMESEP tag.
		parameterIndex = tags.indexOf("TIME");
		if (parameterIndex >= 0) {
			stringBuffer = new StringBuffer(8);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.HOUR_OF_DAY));
			stringBuffer.append(timeSep);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.MINUTE));
			stringBuffer.append(timeSep);
			format2(stringBuffer,
				gregorianCalendar.get(Calendar.SECOND));
			((IDatatype) parameters[parameterIndex]).fromText(stringBuffer.toString());
		}
	}


    // **********************************************************************
    // Lifecycle interface methods
    // **********************************************************************
	
    /**
     * Prepares to service a single transaction operation.
     */
    public void service(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {

    }

    /**
     * Prepares to commit the transaction currently in progress.
     */
    public void prepare() throws TransactionException {
     }

    /**
     * Aborts the transaction currently in progress.
     */
    public void abort() throws TransactionException {
     }

    /**
     * Commits the transaction currently in progress.
     */
    public void commit() throws TransactionException {
     }

    /**
     * Rolls back the transaction currently in progress.
     */
    public void rollback() throws TransactionException {
    }

    /**
     * Gracefully terminates a run unit.
     */
    public void end() {
    }

    /**
     * Ungracefully terminates a run unit.
     */
    public void abend() {
    }

    // **********************************************************************
    // Auxilliary methods
    // **********************************************************************

    /**
     * Dumps the service state, including the configured date form, through
     * the environment.
     */
    public void dump(com.welbenex.etp.transaction.api.TransactionEnvironment environment, TransactionTags tags, Object[] parameters) {
		// The parent dumps first, then the date form in effect is added under this class's name.
		super.dump(environment, tags, parameters);
		environment.dump(getClass().getName(), "init.datform='" + getDatForm(environment) + "'");
    }

}
