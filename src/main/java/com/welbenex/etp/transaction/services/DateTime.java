/*
 * Supplies date and time values to transaction calls: each method looks up tag names in
 * TransactionTags and writes results into the IDatatype at the same index in params. Times come
 * from the local clock, or in formatTime from an ABSTIME counted in milliseconds since midnight 1
 * January 1900 in the default time zone. The constructor computes the offset between that count
 * and Java's 1970-based milliseconds. Date layouts come from the tag name, or for DATE, FULLDATE
 * and DATEFORM from the init.datform environment parameter. The lifecycle methods do nothing, so
 * unlike the base class, end and abend call neither commit nor rollback.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTime extends DefaultTransactionService implements com.welbenex.etp.transaction.api.DateTime {

	/**
	 * Milliseconds in a day, 86,400,000, used to turn a millisecond count into whole days.
	 */
	public static final long DAY_DURATION = 24 * 60 * 60 * 1000;

	/**
	 * Values of init.datform; YYMMDD is the default when the parameter is missing or empty.
	 */
	public static final String DATFORM_YYMMDD			=	"YYMMDD";
	public static final String DATFORM_DDMMYY			=	"DDMMYY";
	public static final String DATFORM_MMDDYY			=	"MMDDYY";
	
	// The start of the epoch that ABSTIME is recorded in - 1 Jan 1900
	private java.util.Date EPOCH_DATE;
	/**
	 * Java milliseconds of 1 January 1900 at local midnight, a negative number (-2208988800000 in
	 * UTC). Subtracting it converts Java time to ABSTIME and adding it converts back.
	 */
	private long ADJUST_1900_TO_1970;
	
	
	public DateTime() {
		
		// Calculate epoch
        Calendar cal = Calendar.getInstance(); // creates calendar
        // Without clear(), set(y, m, d) would keep the hour, minute, second and millisecond of the
        // current time.
        cal.clear(); // clear all fields
        cal.set(1900, 0, 1); // set the date to 1 January 1900
        
        EPOCH_DATE = cal.getTime();
        ADJUST_1900_TO_1970 = EPOCH_DATE.getTime();
        
	}
	
	/**
	 * Obtain the current ABSTIME value.
	 * <ul>
	 * <li>Without the MILLISECONDS flag, the ABSTIME represents a clock tick (10 milliseconds)
	 * <li>With the MILLISECONDS flag, the ABSTIME includes milliseconds
	 * </ul>
	 */
	public void askTimeAbstime(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		
		// Start with the current datetime
        GregorianCalendar currentDate = new GregorianCalendar();
        
        long currentTimeSince1970 = currentDate.getTime().getTime();
        
        if ( ! tags.contains("MILLISECONDS")) {
        	// Dividing and multiplying by 10 drops the last digit: 1234567 ms becomes 1234560, a
        	// whole 10 ms tick.
        	currentTimeSince1970 /= 10;
        	currentTimeSince1970 *= 10;
        }
        
        int index = 0;
        
        // indexOf gives the tag's position, which is also the position of its output value in
        // params; -1 means the tag was not given.
        index = tags.indexOf("ABSTIME");
        if (index >= 0) {
        	((IDatatype) params[index]).fromLong(currentTimeSince1970 - ADJUST_1900_TO_1970);
        }
        
        index = tags.indexOf("EIBDATE");
        if (index >= 0) {
        	int year = currentDate.get(Calendar.YEAR);
        	// century is 0 for 19xx and 1 for 20xx; for 14 February 2024 the result is 100000 +
        	// 24000 + 45 = 124045.
        	int century = (year / 100) - 19;
        	int yearOfCentury = year % 100;
        	int dayOfYear = currentDate.get(Calendar.DAY_OF_YEAR);
        	long result = (century * 100000) + (yearOfCentury * 1000) + dayOfYear;
        	((IDatatype) params[index]).fromLong(result);
        }
        
        index = tags.indexOf("EIBTIME");
        if (index >= 0) {
        	int hour = currentDate.get(Calendar.HOUR_OF_DAY);
        	int minute = currentDate.get(Calendar.MINUTE);
        	int second = currentDate.get(Calendar.SECOND);
        	// Hours, minutes and seconds packed as one number: 13:05:09 gives 130509.
        	long result = (hour * 10000) + (minute * 100) + second;
        	((IDatatype) params[index]).fromLong(result);
        }
	}
	

	/**
	 * Appends err as two digits: 7 gives "07". Values over 100 keep their last two digits, 100
	 * itself prints "00" through the digit arithmetic, and negatives print "00".
	 */
	private void format2(StringBuffer buffer, int err) {
	    
	    if (err > 100) {
	    	err %= 100;
	    } else if (err < 0) {
	    	err = 0;
	    }
	    
	    buffer.append((err/10)%10);
	    buffer.append(err%10);
	    return;
	}

	
	/**
	 * Three-digit form of format2: day of year 45 gives "045"; negatives give "000".
	 */
	private void format3(StringBuffer buffer, int err) {
	    
	    if (err > 1000) {
	    	err %= 1000;
	    } else if (err < 0) {
	    	err = 0;
	    }
	    
	    buffer.append((err/100)%10);
	    buffer.append((err/10)%10);
	    buffer.append(err%10);
	    return;
	}
	
	
	/**
	 * Four-digit form: year 2024 gives "2024"; only the last four digits of a larger value are
	 * kept.
	 */
	private void format4(StringBuffer buffer, int err) {
	    
	    if (err > 10000) {
	    	err %= 10000;
	    } else if (err < 0) {
	    	err = 0;
	    }
	    
	    buffer.append((err/1000)%10);
	    buffer.append((err/100)%10);
	    buffer.append((err/10)%10);
	    buffer.append(err%10);
	    return;
	}
	
	
	/**
	 * Returns init.datform in upper case, so "ddmmyy" becomes "DDMMYY", or YYMMDD when it is unset
	 * or empty.
	 */
	private String getDatForm(com.welbenex.etp.transaction.api.TransactionEnvironment env) {
	    String datform;

	    datform = env.getParameter("init.datform");
	    if (datform != null) {
	    	if (datform.length() > 0) {
	    		return datform.toUpperCase();
	    	}
	    }

	    return DATFORM_YYMMDD;
	}
	
	
	/**
	 * Obtain and format the time value based on the data provided.
	 */
	public void formatTime(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		

	    boolean truncate = tags.contains("TRUNCATE");

		long abstime = 0;
		
		GregorianCalendar calendar = new GregorianCalendar();
		// This copy is taken before any ABSTIME is applied and is set to calendar's final time
		// after the rounding below. The DATE tag uses it, while the other fields use calendar.
		GregorianCalendar currentCalendar = (GregorianCalendar) calendar.clone();
		
		int index = tags.indexOf("ABSTIME");
		if (index >= 0) {
			abstime = ParameterParser.toLong(params[index]);
			// ABSTIME counts from 1900, so adding the negative offset gives Java milliseconds for
			// the Date.
			calendar.setTime( new Date(abstime + ADJUST_1900_TO_1970));
		} else {
			calendar.setTime( new Date(System.currentTimeMillis()));
			// Without ABSTIME the current time is used and converted to the same 1900-based count,
			// which DAYCOUNT reads.
			abstime = calendar.getTimeInMillis() - ADJUST_1900_TO_1970;
		}
		

		long ms = calendar.get(Calendar.MILLISECOND);
		// Example: 10:15:30.600 becomes 10:15:31, while 23:59:59.700 stays at 23:59:59 because
		// adding a second would change the day of month.
		if (ms >= 500) {

		        // Round up to the next second unless TRUNCATE is given or the day would change
		        truncate = tags.contains("TRUNCATE");
		        if (!truncate) {
		        	
		        	int oldDay = calendar.get(Calendar.DAY_OF_MONTH);
					calendar.add(Calendar.SECOND, 1);
		        	int newDay = calendar.get(Calendar.DAY_OF_MONTH);
		        	if (oldDay != newDay) {
		        		calendar.add(Calendar.SECOND, -1);
		        	}
		        	
		        }
		}
		currentCalendar.setTime(calendar.getTime());


		
		String dateSep = "";
		index = tags.indexOf("DATESEP");
		if (index >= 0) {
			// A DATESEP tag with a null value selects "/"; with no DATESEP tag dates have no
			// separator.
			if (params[index] == null) {
				dateSep = "/";
			} else {
				dateSep = ParameterParser.toString(params[index]);
			}			
		}

		String timeSep = "";
		index = tags.indexOf("TIMESEP");
		if (index >= 0) {
			// Same rule as DATESEP, with ":" for a null value and no separator without the tag.
			if (params[index] == null) {
				timeSep = ":";
			} else {
				timeSep = ParameterParser.toString(params[index]);
			}			
		}
		

		IDatatype dateForm = null;
		index = tags.indexOf("DATEFORM");
		if (index >= 0) {
			String datform = getDatForm(env);
			// DATEFORM receives the init.datform text itself, not a formatted date.
			dateForm = (IDatatype) params[index];
			dateForm.fromText(datform);
		}
		

		
		
		index = tags.indexOf("DAYCOUNT");
		if (index >= 0) {
			
        	// abstime is already counted from 1900. Without an ABSTIME tag, it is the current time.
        	long now = abstime;
        	long duration = now;
        	// Integer division gives whole days since 1900: 129,600,000 ms, a day and a half,
        	// gives 1.
        	duration /= DAY_DURATION;
        	((IDatatype) params[index]).fromLong(duration);
        	
		}
		
		
		index = tags.indexOf("DAYOFMONTH");
		if (index >= 0) {
			((IDatatype) params[index]).fromInt(calendar.get(Calendar.DAY_OF_MONTH));
		}
		
		
		index = tags.indexOf("DAYOFWEEK");
		// Calendar numbers Sunday as 1, so the result runs from 0 for Sunday to 6 for Saturday.
		if (index >= 0) {
			((IDatatype) params[index]).fromInt(calendar.get(Calendar.DAY_OF_WEEK) - 1);
		}
		

		index = tags.indexOf("MONTHOFYEAR");
		// Calendar months start at 0, so January is stored as 1.
		if (index >= 0) {
			((IDatatype) params[index]).fromInt(calendar.get(Calendar.MONTH) + 1);
		}
		

		index = tags.indexOf("YEAR");
		if (index >= 0) {
			((IDatatype) params[index]).fromInt(calendar.get(Calendar.YEAR));
		}
		

		
		// For 14 February 2024 this gives "24045" without DATESEP and "24/045" with "/".
		index = tags.indexOf("YYDDD");
		if (index >= 0) {
			StringBuffer result = new StringBuffer(8);
			
			format2(result, calendar.get(Calendar.YEAR) % 100);
			result.append(dateSep);
			format3(result, calendar.get(Calendar.DAY_OF_YEAR));
			((IDatatype) params[index]).fromText(result.toString());
		}
		
		
		index = tags.indexOf("YYYYDDD");
		if (index >= 0) {
			StringBuffer result = new StringBuffer(8);
			
			format4(result, calendar.get(Calendar.YEAR));
			result.append(dateSep);
			format3(result, calendar.get(Calendar.DAY_OF_YEAR));
			((IDatatype) params[index]).fromText(result.toString());
		}

		
		// Each of the following layout tags writes its fields in the order of its name with
		// dateSep between them; for 14 February 2024 and "/", DDMMYY gives "14/02/24" and YYYYMMDD
		// gives "2024/02/14".
		index = tags.indexOf("DDMMYY");
		if (index >= 0) {
			StringBuffer result = new StringBuffer(8);
			
			format2(result, calendar.get(Calendar.DAY_OF_MONTH));
			result.append(dateSep);
			format2(result, calendar.get(Calendar.MONTH) + 1);
			result.append(dateSep);
			format2(result, calendar.get(Calendar.YEAR) % 100);
		    
			((IDatatype) params[index]).fromText(result.toString());

		}
		
		
		index = tags.indexOf("YYDDMM");
		if (index >= 0) {
			StringBuffer result = new StringBuffer(8);
			
			format2(result, calendar.get(Calendar.YEAR) % 100);
			result.append(dateSep);
			format2(result, calendar.get(Calendar.DAY_OF_MONTH));
			result.append(dateSep);
			format2(result, calendar.get(Calendar.MONTH) + 1);
		    
			((IDatatype) params[index]).fromText(result.toString());

		}
		
		
		index = tags.indexOf("YYMMDD");
		if (index >= 0) {
			StringBuffer result = new StringBuffer(8);
			
			format2(result, calendar.get(Calendar.YEAR) % 100);
			result.append(dateSep);
			format2(result, calendar.get(Calendar.MONTH) + 1);
			result.append(dateSep);
			format2(result, calendar.get(Calendar.DAY_OF_MONTH));
		    
			((IDatatype) params[index]).fromText(result.toString());

		}
		
		
		index = tags.indexOf("MMDDYY");
		if (index >= 0) {
			StringBuffer result = new StringBuffer(8);
			
			format2(result, calendar.get(Calendar.MONTH) + 1);
			result.append(dateSep);
			format2(result, calendar.get(Calendar.DAY_OF_MONTH));
			result.append(dateSep);
			format2(result, calendar.get(Calendar.YEAR) % 100);
		    
			((IDatatype) params[index]).fromText(result.toString());

		}
		

		index = tags.indexOf("DDMMYYYY");
		if (index >= 0) {
			StringBuffer result = new StringBuffer(8);
			
			format2(result, calendar.get(Calendar.DAY_OF_MONTH));
			result.append(dateSep);
			format2(result, calendar.get(Calendar.MONTH) + 1);
			result.append(dateSep);
			format4(result, calendar.get(Calendar.YEAR));
		    
			((IDatatype) params[index]).fromText(result.toString());

		}


		index = tags.indexOf("YYYYDDMM");
		if (index >= 0) {
			StringBuffer result = new StringBuffer(8);
			
			format4(result, calendar.get(Calendar.YEAR));
			result.append(dateSep);
			format2(result, calendar.get(Calendar.DAY_OF_MONTH));
			result.append(dateSep);
			format2(result, calendar.get(Calendar.MONTH) + 1);
		    
			((IDatatype) params[index]).fromText(result.toString());

		}


		index = tags.indexOf("YYYYMMDD");
		if (index >= 0) {
			StringBuffer result = new StringBuffer(8);
			
			format4(result, calendar.get(Calendar.YEAR));
			result.append(dateSep);
			format2(result, calendar.get(Calendar.MONTH) + 1);
			result.append(dateSep);
			format2(result, calendar.get(Calendar.DAY_OF_MONTH));
		    
			((IDatatype) params[index]).fromText(result.toString());

		}


		index = tags.indexOf("MMDDYYYY");
		if (index >= 0) {
			StringBuffer result = new StringBuffer(8);
			
			format2(result, calendar.get(Calendar.MONTH) + 1);
			result.append(dateSep);
			format2(result, calendar.get(Calendar.DAY_OF_MONTH));
			result.append(dateSep);
			format4(result, calendar.get(Calendar.YEAR));
		    
			((IDatatype) params[index]).fromText(result.toString());

		}


		// Walks init.datform from the front, taking YYYY or YY as a two-digit year, then MM and
		// DD, and stops at the first other text. "DDMMYYYY" with "/" gives "14/02/24", and a form
		// such as "X" gives an empty string.
		index = tags.indexOf("DATE");
		if (index >= 0) {
			String datform = getDatForm(env);

			StringBuffer result = new StringBuffer(8);
			
			// We are returning a date
			try {
				
				int counter = 0;
				while (datform.length() > 0) {
				
					if (datform.startsWith("YYYY")) {
						datform = datform.substring(4);
						format2(result, currentCalendar.get(Calendar.YEAR) % 100);
					} else if (datform.startsWith("YY")) {
						datform = datform.substring(2);
						format2(result, currentCalendar.get(Calendar.YEAR) % 100);
					} else if (datform.startsWith("MM")) {
						datform = datform.substring(2);
						format2(result, currentCalendar.get(Calendar.MONTH) + 1);
					} else if (datform.startsWith("DD")) {
						datform = datform.substring(2);
						format2(result, currentCalendar.get(Calendar.DAY_OF_MONTH));
				    } else {
				    	break;
				    }
					
					// Insert the date separator after the first two date components
					counter++;
					if (counter <= 2) {
						result.append(dateSep);
					}
					
				}
				
			} catch (Exception ex) {			
			}
			  
			((IDatatype) params[index]).fromText(result.toString());

		}


		// Same walk as DATE but using calendar and a four-digit year for both YY and YYYY, so
		// YYMMDD gives "2024/02/14".
		index = tags.indexOf("FULLDATE");
		if (index >= 0) {
			String datform = getDatForm(env);

			StringBuffer result = new StringBuffer(8);
			
			// We are returning a date
			try {
				
				int counter = 0;
				while (datform.length() > 0) {
				
					if (datform.startsWith("YYYY")) {
						datform = datform.substring(4);
						format4(result, calendar.get(Calendar.YEAR));
					} else if (datform.startsWith("YY")) {
						datform = datform.substring(2);
						format4(result, calendar.get(Calendar.YEAR));
					} else if (datform.startsWith("MM")) {
						datform = datform.substring(2);
						format2(result, calendar.get(Calendar.MONTH) + 1);
					} else if (datform.startsWith("DD")) {
						datform = datform.substring(2);
						format2(result, calendar.get(Calendar.DAY_OF_MONTH));
				    } else {
				    	break;
				    }
					
					// Insert the date separator after the first two date components
					counter++;
					if (counter <= 2) {
						result.append(dateSep);
					}
					
				}
				
			} catch (Exception ex) {
			}
			  
			((IDatatype) params[index]).fromText(result.toString());

		}

		
		
		
		// 24-hour time with timeSep between fields: 13:05:09 gives "13:05:09" with ":" and
		// "130509" without TIMESEP.
		index = tags.indexOf("TIME");
		if (index >= 0) {
			StringBuffer result = new StringBuffer(8);
			
			format2(result, calendar.get(Calendar.HOUR_OF_DAY));
			result.append(timeSep);
			format2(result, calendar.get(Calendar.MINUTE));
			result.append(timeSep);
			format2(result, calendar.get(Calendar.SECOND));
		    
			((IDatatype) params[index]).fromText(result.toString());

		}
		
		
		return;
	}
	
	
	/**
	 * (Not implemented)
	 */
	public void service(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		return;
	}
	
	
	/**
	 * (Not implemented)
	 */
	public void prepare() throws TransactionException {
		return;
	}
	
	
	/**
	 * (Not implemented)
	 */
	public void abort() throws TransactionException {
		return;
	}
	
	
	/**
	 * (Not implemented)
	 */
	public void commit() throws TransactionException {
		return;
	}
	
	
	/**
	 * (Not implemented)
	 */
	public void rollback() throws TransactionException {
		return;
	}
	
	
	/**
	 * (Not implemented)
	 */
	public void end() {
		// Returns without calling commit, unlike the base class end.
		return;
	}
	
	
	/**
	 * (Not implemented)
	 */
	public void abend() {
		// Returns without calling rollback, unlike the base class abend.
		return;
	}
	
	
	/**
	 * Dump service parameters
	 */
	public void dump(com.welbenex.etp.transaction.api.TransactionEnvironment env, TransactionTags tags, Object[] params) {
		super.dump(env, tags, params);
		
		String module = getClass().getName();
		// Adds the date form in effect, after defaulting and upper-casing, to the base class's
		// "Service Active" line.
		env.dump(module, "init.datform='" + getDatForm(env) + "'");
	}

	
}
