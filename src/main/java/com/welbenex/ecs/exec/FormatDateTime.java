package com.welbenex.ecs.exec;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class FormatDateTime {
  public final static int
			FORMAT_IBM1       = 1  ,
			FORMAT_IBM2		  = 2  ,  
    	FORMAT_INTU       = 4  ,
    	FORMAT_INTF				= 8  , 
    	FORMAT_EXTU       = 16 ,
    	FORMAT_EXTF       = 32 ,
    	FORMAT_NAML       = 64 ,
    	FORMAT_NAMS       = 128,
    	FORMAT_BINM       = 256,
    	FORMAT_BINL       = 512;        	   
	
	public final static char
			FORMAT_IBM1_CHAR = '%',
			FORMAT_IBM2_CHAR = '@',  
    	FORMAT_INTU_CHAR = '#',
    	FORMAT_INTF_CHAR = '&', 
    	FORMAT_EXTU_CHAR = '!',
    	FORMAT_EXTF_CHAR = '^',
    	FORMAT_NAML_CHAR = '$',
    	FORMAT_NAMS_CHAR = '*',
    	FORMAT_BINM_CHAR = '`',
    	FORMAT_BINL_CHAR = '~';        	   

  public final static int
  		DATE = 	1,
  		TIME = 	2,
  		TIMESTAMP =	3;
	private static final int DEFAULT_NANOS = -1;
	
	private static int digit(String format, int position) {
		try {
			return (format.charAt(position)-48);
		}
		catch(Exception e) {
			return 0;
		}
	}
	
	private static int digits(String format, int position, int length) {
		int number = 0;
		length = position + length;
		for(int i=position; i<length; i++) {
			number *= 10;
			number += digit(format, i);
		}
		return number;
	}
  	
	public static java.util.Date format( int type, String format, String dateString, String locale ) {
		return format( type, format, dateString );
	}
	
	public static java.util.Date format( String format, String dateString, String locale ) {
		return format( 0, format, dateString );
	}
	
	public static java.util.Date format( String format, String dateString ) {
		return format( 0, format, dateString );
	}
	
	
	public static java.util.Date format( int fieldType, String format, String dateString ) {
		GregorianCalendar cal = new GregorianCalendar();
		if(format != null) {
			if(format.startsWith("(DATE)")) {
				fieldType = DATE;
				format = format.substring(6);
			}
			else if(format.startsWith("(TIME)")) {
				fieldType = TIME;
				format = format.substring(6);
			}
			else if(format.startsWith("(TIMESTAMP)")) {
				fieldType = TIMESTAMP;
				format = format.substring(11);
			}
		}
		int nanos = 0;
		boolean setDate = false;
		boolean setTime = false;
		boolean setNanos = false;
		if(dateString == null) {
			return cal.getTime();
		}
		switch(fieldType) {
			case DATE :
				setDate = true;
				break;
			case TIME :
				setTime = true;
				break;
			case TIMESTAMP :
				setDate = true;
				setTime = true;
				break;
		}

		dateString = dateString.toUpperCase();
		int length = format.length();
		char c = '\u0000', next = '\u0000';
		int type = 0;
		int setField  = -1;
		int bias   = 0;
		int places = 0;
		int cursor = 0;
		int special = 0;
		boolean found = false;
		String name = null;
		int number = 0;
		int multiplier = 1;
		// setField 9999 marks the nanosecond field
		for(int i=0; i<length; i++) {
			c = format.charAt(i);
			places = 0;
			setField = -1;
			bias = 0;
			special = 0;
			type = 0;
			//format field
			switch(c) {
				case FORMAT_IBM1_CHAR :
					type = FORMAT_IBM1;
					i++;
					break;
				case FORMAT_IBM2_CHAR :
					type = FORMAT_IBM2;
					i++;
					break;
				case FORMAT_INTU_CHAR :
					type = FORMAT_INTU;
					i++;
					break;
				case FORMAT_INTF_CHAR :
					type = FORMAT_INTF;
					i++;
					break;
				case FORMAT_EXTU_CHAR :
					type = FORMAT_EXTU;
					i++;
					break;
				case FORMAT_EXTF_CHAR :
					type = FORMAT_EXTF;
					i++;
					break;
				case FORMAT_NAML_CHAR :
					type = FORMAT_NAML;
					i++;
					break;
				case FORMAT_NAMS_CHAR :
					type = FORMAT_NAMS;
					i++;
					break;
				case FORMAT_BINM_CHAR :
					type = FORMAT_BINM;
					i++;
					break;
				case FORMAT_BINL_CHAR :
					type = FORMAT_BINL;
					i++;
					break;
			}
			if(i<length)
				c = format.charAt(i);
			if(i<(length-1))
				next = format.charAt(i+1);
			else
				next = '\u0000';

			multiplier = 1;
			switch(type) {
				case FORMAT_IBM1 :
					switch(c) {
						case 'D':
							special = 1;
							setDate = true;
							break;
						case 'H':
							places  = 2;
							setField   = Calendar.HOUR_OF_DAY;
							setTime = true;
							break;
						case 'I':
							places  = 2;
							setField   = Calendar.HOUR;
							setTime = true;
							break;
						case 'M':
							places  = 2;
							setField   = Calendar.MINUTE;
							setTime = true;
							break;
						case 'R':
							special = 3;
							setTime = true;
							break;
						case 'S':
							places  = 2;
							setField   = Calendar.SECOND;
							setTime = true;
							break;
						case 'Y':
							places  = 4;
							setField   = Calendar.YEAR;
							setDate = true;
							break;
						case 'd':
							places  = 2;
							setField   = Calendar.DAY_OF_MONTH;
							setDate = true;
							break;
						case 'j':
							places  = 3;
							setField   = Calendar.DAY_OF_YEAR;
							setDate = true;
							break;
						case 'm':
							places  = 2;
							setField   = Calendar.MONTH;
							bias    = -1;
							setDate = true;
							break;
						case 'p':
							if(dateString.charAt(cursor)=='A')
								cal.set(Calendar.AM_PM, Calendar.AM);
							else
								cal.set(Calendar.AM_PM, Calendar.PM);
							cursor += 2;
							setTime = true;
							break;
						case 'r':
							special = 2;
							setTime = true;
							break;
						case 'y':
							places  = 2;
							setField   = Calendar.YEAR;
							setDate = true;
							bias 	  = 1900;
							break;
					}
					break;
				case FORMAT_IBM2 :
					switch(c) {
						case 'S':
							i++;
							switch(next) {
								case 'h':
									places  = 2;
									setField   = Calendar.MILLISECOND;
									multiplier = 10;
									break;
								case 'm':
									places  = 6;
									setField   = 9999;
									multiplier = 1000;
									setTime = true;
									break;
								case 'n':
									places  = 9;
									setField   = 9999;
									setTime = true;
									break;
								case 'o':
									places  = 3;
									setField   = Calendar.MILLISECOND;
									setTime = true;
									break;
								case 't':
									places  = 1;
									setField   = Calendar.MILLISECOND;
									multiplier = 100;
									setTime = true;
									break;
							}
							break;
						case 'Y':
						case 'y':
							places  = 4;
							setField   = Calendar.YEAR;
							setDate = true;
							break;
						case 'p':
							if(dateString.charAt(cursor)=='A')
								cal.set(Calendar.AM_PM, Calendar.AM);
							else
								cal.set(Calendar.AM_PM, Calendar.PM);
							cursor += 2;
							setTime = true;
							break;
					}
					break;
				case FORMAT_INTF :
				case FORMAT_INTU :
					switch(c) {
						case 'A':
							places  = 1;
							setField   = Calendar.AM_PM;
							setTime = true;
							break;
						case 'H':
							places  = 2;
							setField   = Calendar.HOUR_OF_DAY;
							setTime = true;
							break;
						case 'I':
							places  = 2;
							setField   = Calendar.HOUR;
							setTime = true;
							break;
						case 'M':
							places  = 2;
							setField   = Calendar.MINUTE;
							setTime = true;
							break;
						case 'S':
							places  = 2;
							setField   = Calendar.SECOND;
							setTime = true;
							break;
						case 'U':
							places  = 1;
							setField   = Calendar.DAY_OF_WEEK_IN_MONTH;
							setDate = true;
							break;
						case 'W':
							places  = 1;
							setField   = Calendar.WEEK_OF_MONTH;
							setDate = true;
							break;
						case 'Y':
							places  = 4;
							setField   = Calendar.YEAR;
							setDate = true;
							break;
						case 'Z':
							places = 8;
							setField = Calendar.DST_OFFSET;
							break;
						case 'd':
							places  = 2;
							setField   = Calendar.DAY_OF_MONTH;
							setDate = true;
							break;
						case 'e':
							places  = 1;
							setField   = Calendar.ERA;
							setDate = true;
							break;
						case 'j':
							places  = 3;
							setField   = Calendar.DAY_OF_YEAR;
							setDate = true;
							break;
						case 'l':
							cursor++;
							break;
						case 'm':
							places  = 2;
							setField   = Calendar.MONTH;
							setDate = true;
							break;
						case 'n':
							places  = 9;
							setField   = 9999;
							setTime = true;
							break;
						case 's':
							places  = 3;
							setField   = Calendar.MILLISECOND;
							setTime = true;
							break;
						case 'u':
							places  = 2;
							setField   = Calendar.WEEK_OF_YEAR;
							setDate = true;
							break;
						case 'w':
							places  = 1;
							setField   = Calendar.DAY_OF_WEEK;
							setDate = true;
							break;
						case 'y':
							places  = 2;
							bias    = 1900;
							setField   = Calendar.YEAR;
							setDate = true;
							break;
						case 'z':
							places = 8;
							setField = Calendar.ZONE_OFFSET;
							break;
					}
					break;
				case FORMAT_EXTF :
				case FORMAT_EXTU :
					switch(c) {
						case 'A':
							places  = 1;
							setField   = Calendar.AM_PM;
							setTime = true;
							break;
						case 'H':
							places  = 2;
							setField   = Calendar.HOUR_OF_DAY;
							setTime = true;
							break;
						case 'I':
							places  = 2;
							setField   = Calendar.HOUR;
							setTime = true;
							break;
						case 'M':
							places  = 2;
							setField   = Calendar.MINUTE;
							setTime = true;
							break;
						case 'S':
							places  = 2;
							setField   = Calendar.SECOND;
							setTime = true;
							break;
						case 'U':
							places  = 1;
							setField   = Calendar.DAY_OF_WEEK_IN_MONTH;
							setDate = true;
							break;
						case 'W':
							places  = 1;
							setField   = Calendar.WEEK_OF_MONTH;
							setDate = true;
							break;
						case 'Y':
							places  = 4;
							setField   = Calendar.YEAR;
							setDate = true;
							break;
						case 'Z':
							places = 8;
							setField = Calendar.DST_OFFSET;
							break;
						case 'd':
							places  = 2;
							setField   = Calendar.DAY_OF_MONTH;
							setDate = true;
							break;
						case 'e':
							places  = 1;
							setField   = Calendar.ERA;
							setDate = true;
							break;
						case 'j':
							places  = 3;
							setField   = Calendar.DAY_OF_YEAR;
							setDate = true;
							break;
						case 'l':
							cursor++;
							break;
						case 'm':
							places = 2;
							setField   = Calendar.MONTH;
							bias   = -1;
							setDate = true;
							break;
						case 'n':
							places  = 9;
							setField   = 9999;
							setTime = true;
							break;
						case 's':
							places  = 3;
							setField   = Calendar.MILLISECOND;
							setTime = true;
							break;
						case 'u':
							places  = 2;
							setField   = Calendar.WEEK_OF_YEAR;
							setDate = true;
							break;
						case 'w':
							places  = 1;
							setField   = Calendar.DAY_OF_WEEK;
							setDate = true;
							break;
						case 'y':
							places  = 2;
							bias    = 1900;
							setField   = Calendar.YEAR;
							setDate = true;
							break;
						case 'z':
							places = 8;
							setField = Calendar.ZONE_OFFSET;
							break;
					}
					break;
				case FORMAT_NAML :
					switch(c) {
						case 'A':
							if(dateString.charAt(cursor)=='A')
								cal.set(Calendar.AM_PM, Calendar.AM);
							else
								cal.set(Calendar.AM_PM, Calendar.PM);
							setTime = true;
							cursor += 2;
							places  = 0;
							break;
						case 'H':
							places  = 2;
							setField   = Calendar.HOUR_OF_DAY;
							setTime = true;
							break;
						case 'I':
							places  = 2;
							setField   = Calendar.HOUR;
							setTime = true;
							break;
						case 'M':
							places  = 2;
							setField   = Calendar.MINUTE;
							setTime = true;
							break;
						case 'S':
							places  = 2;
							setField   = Calendar.SECOND;
							setTime = true;
							break;
						case 'U':
							places  = 1;
							setField   = Calendar.WEEK_OF_MONTH;
							setDate = true;
							break;
						case 'W':
							places  = 1;
							setField   = Calendar.WEEK_OF_MONTH;
							setDate = true;
							break;
						case 'Y':
							places  = 4;
							setField   = Calendar.YEAR;
							setDate = true;
							break;
						case 'Z':
							//+HH:MM offset
							name = dateString.substring(cursor, cursor+6);
							number = ConvertData.parseDecimal(name.substring(1,3)) * 60 * 60 * 1000;
							number += ConvertData.parseDecimal(name.substring(4,6)) * 60 * 1000;
							if(name.charAt(0)=='-')
								number = -number;
							cal.set(Calendar.DST_OFFSET, number);
							places = 0;
							cursor += 6;
							break;
						case 'd':
							places  = 2;
							setField   = Calendar.DAY_OF_MONTH;
							setDate = true;
							break;
						case 'e':
							if(dateString.charAt(cursor)=='B')
								cal.set(Calendar.ERA, GregorianCalendar.BC);
							else
								cal.set(Calendar.ERA, GregorianCalendar.AD);
							setDate = true;
							cursor += 3;
							places = 0;
							break;
						case 'j':
							places  = 3;
							setField   = Calendar.DAY_OF_YEAR;
							setDate = true;
							break;
						case 'l':
							cursor += 9;
							break;
						case 'm':
							name = dateString.substring(cursor,cursor+3);
							if(name.startsWith("JA")) {
								number = Calendar.JANUARY;
								cursor+=7;
							}
							else if(name.startsWith("F")) {
								number = Calendar.FEBRUARY;
								cursor+=8;
							}
							else if(name.startsWith("MAR")) {
								number = Calendar.MARCH;
								cursor+=5;
							}
							else if(name.startsWith("AP")) {
								number = Calendar.APRIL;
								cursor+=5;
							}
							else if(name.startsWith("MAY")) {
								number = Calendar.MAY;
								cursor+=3;
							}
							else if(name.startsWith("JUN")) {
								number = Calendar.JUNE;
								cursor+=4;
							}
							else if(name.startsWith("JUL")) {
								number = Calendar.JULY;
								cursor+=4;
							}
							else if(name.startsWith("AU")) {
								number = Calendar.AUGUST;
								cursor+=6;
							}
							else if(name.startsWith("S")) {
								number = Calendar.SEPTEMBER;
								cursor+=9;
							}
							else if(name.startsWith("O")) {
								number = Calendar.OCTOBER;
								cursor+=7;
							}
							else if(name.startsWith("N")) {
								number = Calendar.NOVEMBER;
								cursor+=8;
							}
							else if(name.startsWith("D")) {
								number = Calendar.DECEMBER;
								cursor+=8;
							}
							else
								number = -1;
							if(number>=0) {
								cal.set(Calendar.MONTH,number);
								setDate = true;
							}
							number = 0;
							break;
						case 'n':
							places  = 9;
							setField   = 9999;
							setTime = true;
							break;
						case 's':
							places  = 3;
							setField   = Calendar.MILLISECOND;
							setTime = true;
							break;
						case 'u':
							places  = 2;
							setField   = Calendar.WEEK_OF_YEAR;
							setDate = true;
							break;
						case 'w':
							name = dateString.substring(cursor, cursor+2);
							if(name.startsWith("SU")) {
								number = Calendar.SUNDAY;
								cursor+=6;
							}
							else if(name.startsWith("MO")) {
								number = Calendar.MONDAY;
								cursor+=6;
							}
							else if(name.startsWith("TU")) {
								number = Calendar.TUESDAY;
								cursor+=7;
							}
							else if(name.startsWith("WE")) {
								number = Calendar.WEDNESDAY;
								cursor+=9;
							}
							else if(name.startsWith("TH")) {
								number = Calendar.THURSDAY;
								cursor+=8;
							}
							else if(name.startsWith("FR")) {
								number = Calendar.FRIDAY;
								cursor+=6;
							}
							else if(name.startsWith("SA")) {
								number = Calendar.SATURDAY;
								cursor+=8;
							}
							else 
								number = -1;
							if(number>=0) {
								cal.set(Calendar.DAY_OF_WEEK, number);
								setDate = true;
							}
							places = 0;
							break;
						case 'y':
							places  = 2;
							setField   = Calendar.YEAR;
							setDate = true;
							bias = 1900;
							break;
						case 'z':
							//+HH:MM offset
							name = dateString.substring(cursor, cursor+6);
							number = ConvertData.parseDecimal(name.substring(1,3)) * 60 * 60 * 1000;
							number += ConvertData.parseDecimal(name.substring(4,6)) * 60 * 1000;
							if(name.charAt(0)=='-')
								number = -number;
							cal.set(Calendar.ZONE_OFFSET, number);
							places = 0;
							cursor += 6;
							break;
					}
					break;
				case FORMAT_NAMS :
					switch(c) {
						case 'A':
							if(dateString.charAt(cursor)=='A')
								cal.set(Calendar.AM_PM, Calendar.AM);
							else
								cal.set(Calendar.AM_PM, Calendar.PM);
							setTime = true;
							cursor += 2;
							places  = 0;
							break;
						case 'H':
							places  = 2;
							setField   = Calendar.HOUR_OF_DAY;
							setTime = true;
							break;
						case 'I':
							places  = 2;
							setField   = Calendar.HOUR;
							setTime = true;
							break;
						case 'M':
							places  = 2;
							setField   = Calendar.MINUTE;
							setTime = true;
							break;
						case 'S':
							places  = 2;
							setField   = Calendar.SECOND;
							setTime = true;
							break;
						case 'U':
							places  = 1;
							setField   = Calendar.WEEK_OF_MONTH;
							setDate = true;
							break;
						case 'W':
							places  = 1;
							setField   = Calendar.WEEK_OF_MONTH;
							setDate = true;
							break;
						case 'Y':
							places  = 4;
							setField   = Calendar.YEAR;
							setDate = true;
							break;
						case 'Z':
							//+HH:MM offset
							name = dateString.substring(cursor, cursor+6);
							number = ConvertData.parseDecimal(name.substring(1,3)) * 60 * 60 * 1000;
							number += ConvertData.parseDecimal(name.substring(4,6)) * 60 * 1000;
							if(name.charAt(0)=='-')
								number = -number;
							cal.set(Calendar.DST_OFFSET, number);
							places = 0;
							cursor += 6;
							break;
						case 'd':
							places  = 2;
							setField   = Calendar.DAY_OF_MONTH;
							setDate = true;
							break;
						case 'e':
							if(dateString.charAt(cursor)=='B')
								cal.set(Calendar.ERA, GregorianCalendar.BC);
							else
								cal.set(Calendar.ERA, GregorianCalendar.AD);
							setDate = true;
							cursor += 2;
							places = 0;
							break;
						case 'j':
							places  = 3;
							setField   = Calendar.DAY_OF_YEAR;
							setDate = true;
							break;
						case 'l':
							cursor++;
							break;
						case 'm':
							name = dateString.substring(cursor,cursor+3);
							if(name.startsWith("JA"))
								number = Calendar.JANUARY;
							else if(name.startsWith("F"))
								number = Calendar.FEBRUARY;
							else if(name.startsWith("MAR"))
								number = Calendar.MARCH;
							else if(name.startsWith("AP"))
								number = Calendar.APRIL;
							else if(name.startsWith("MAY"))
								number = Calendar.MAY;
							else if(name.startsWith("JUN"))
								number = Calendar.JUNE;
							else if(name.startsWith("JUL"))
								number = Calendar.JULY;
							else if(name.startsWith("AU"))
								number = Calendar.AUGUST;
							else if(name.startsWith("S"))
								number = Calendar.SEPTEMBER;
							else if(name.startsWith("O"))
								number = Calendar.OCTOBER;
							else if(name.startsWith("N"))
								number = Calendar.NOVEMBER;
							else if(name.startsWith("D"))
								number = Calendar.DECEMBER;
							else
								number = -1;
							if(number>=0) {
								cal.set(Calendar.MONTH,number);
								setDate = true;
								cursor += 3;
							}
							places = 0;
							break;
						case 'n':
							places  = 9;
							setField   = 9999;
							setTime = true;
							break;
						case 's':
							places  = 3;
							setField   = Calendar.MILLISECOND;
							setTime = true;
							break;
						case 'u':
							places  = 2;
							setField   = Calendar.WEEK_OF_YEAR;
							setDate = true;
							break;
						case 'w':
							name = dateString.substring(cursor, cursor+2);
							if(name.startsWith("SU"))
								number = Calendar.SUNDAY;
							else if(name.startsWith("MO"))
								number = Calendar.MONDAY;
							else if(name.startsWith("TU"))
								number = Calendar.TUESDAY;
							else if(name.startsWith("WE"))
								number = Calendar.WEDNESDAY;
							else if(name.startsWith("TH"))
								number = Calendar.THURSDAY;
							else if(name.startsWith("FR"))
								number = Calendar.FRIDAY;
							else if(name.startsWith("SA"))
								number = Calendar.SATURDAY;
							else 
								number = -1;
							if(number>=0) {
								cal.set(Calendar.DAY_OF_WEEK, number);
								setDate = true;
								cursor+=3;
							}
							places = 0;
							break;
						case 'y':
							places  = 2;
							setField   = Calendar.YEAR;
							setDate = true;
							bias = 1900;
							break;
						case 'z':
							//+HH:MM offset
							name = dateString.substring(cursor, cursor+6);
							number = ConvertData.parseDecimal(name.substring(1,3)) * 60 * 60 * 1000;
							number += ConvertData.parseDecimal(name.substring(4,6)) * 60 * 1000;
							if(name.charAt(0)=='-')
								number = -number;
							cal.set(Calendar.ZONE_OFFSET, number);
							places = 0;
							cursor += 6;
							break;
					}
					break;
				case FORMAT_BINL :
				case FORMAT_BINM :
					found = false;
					do {
						found = false;
						if(c=='>') {
							bias = 100;
							i++;
							c = format.charAt(i);
							found = true;
						}
						if(c=='<') {
							bias = -100;
							i++;
							c = format.charAt(i);
							found = true;
						}
						if(c=='+') {
							bias = 1;
							i++;
							c = format.charAt(i);
							found = true;
						}
						if(c=='-') {
							bias = 1;
							i++;
							c = format.charAt(i);
							found = true;
						}
					}
					while (found && (i<length));
					bias = -bias;
					places = -1;
					switch(c) {
						case 'A':
							setField   = Calendar.AM_PM;
							setTime = true;
							break;
						case 'H':
							setField   = Calendar.HOUR_OF_DAY;
							setTime = true;
							break;
						case 'I':
							setField   = Calendar.HOUR;
							setTime = true;
							break;
						case 'M':
							setField   = Calendar.MINUTE;
							setTime = true;
							break;
						case 'S':
							setField   = Calendar.SECOND;
							setTime = true;
							break;
						case 'U':
							setField   = Calendar.DAY_OF_WEEK_IN_MONTH;
							setDate = true;
							break;
						case 'W':
							setField   = Calendar.WEEK_OF_MONTH;
							setDate = true;
							break;
						case 'Y':
							setField   = Calendar.YEAR;
							setDate = true;
							break;
						case 'Z':
							setField = Calendar.DST_OFFSET;
							break;
						case 'd':
							setField   = Calendar.DAY_OF_MONTH;
							setDate = true;
							break;
						case 'e':
							setField   = Calendar.ERA;
							setDate = true;
							break;
						case 'j':
							setField   = Calendar.DAY_OF_YEAR;
							setDate = true;
							break;
						case 'l':
							cursor++;
							break;
						case 'm':
							setField   = Calendar.MONTH;
							setDate = true;
							break;
						case 'n':
							setField   = 9999;
							setTime = true;
							break;
						case 's':
							setField   = Calendar.MILLISECOND;
							setTime = true;
							break;
						case 'u':
							setField   = Calendar.WEEK_OF_YEAR;
							setDate = true;
							break;
						case 'w':
							setField   = Calendar.DAY_OF_WEEK;
							setDate = true;
							break;
						case 'y':
							setField   = Calendar.YEAR;
							setDate = true;
							bias = 1900;
							break;
						case 'z':
							setField = Calendar.ZONE_OFFSET;
							break;
						default :
							places = 0;
					}
					break;
				default:
					cursor++;
					break;
			}
			switch(special) {
				default:
				case 0:
					if(places>0) {
						number= 0;
						try {
							while(places>0) {
								number *= 10;
								number += (dateString.charAt(cursor++)-48);
								places--;
							}
						}
						catch(Exception e) {
							
						}
						number += bias;
						number *= multiplier;
						if(setField>=0) 
							if(setField==9999) {
								nanos = number;
								setNanos = true;								
							}
							else
								cal.set(setField, number);
						cursor += places;
						places = 0;
					}
					else if(places<0) {
						if(setField>=0) {
							number = (dateString.charAt(cursor++));
							number += bias;
							number *= multiplier;
							if(setField==9999) {
								nanos = number;
								setNanos = true;								
							}
							else
								cal.set(setField, number);
						}
					}
					break;
				case 3:
					//hh:mm
					cal.set(Calendar.HOUR_OF_DAY, digits(dateString, cursor, 2));
					cal.set(Calendar.MINUTE, digits(dateString, cursor+3, 2));
					cursor += 5;
					break;
				case 1:
					//mm/dd/yy
					cal.set(Calendar.MONTH, digits(dateString, cursor, 2)-1);
					cal.set(Calendar.DAY_OF_MONTH, digits(dateString, cursor+3, 2));
					cal.set(Calendar.YEAR, digits(dateString, cursor+6, 2)+1900);
					cursor += 8;
					setDate = true;
					break;
				case 2:
					//hh:mm:ss AM (9:12:48 AM)
					{
					int rh = digits(dateString, cursor, 2);
					if(rh>=12)
						rh -= 12;
					int rm = digits(dateString, cursor+3, 2);
					int rs = digits(dateString, cursor+6, 2);
					char ap = dateString.charAt(cursor+9);
					if((ap=='p')||(ap=='P'))
						rh+=12;
					cursor+=11;
					cal.set(Calendar.HOUR_OF_DAY, rh);
					cal.set(Calendar.MINUTE, rm);
					cal.set(Calendar.SECOND, rs);
					}
					break;
			}
		}
		if(setNanos) {
			Timestamp timestamp = new Timestamp(cal.getTime().getTime());
			timestamp.setNanos(nanos);
			return timestamp;
		}
		else if(setDate&&setTime)
			return new Timestamp(cal.getTime().getTime());
		else if(setDate)
			return new java.sql.Date(cal.getTime().getTime());
		else if(setTime)
			return new Time(cal.getTime().getTime());
		else
			return cal.getTime();
	}

	public static String format( String format, java.util.Date dateObject) {
		if(format==null)
			return dateObject.toString();
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(dateObject);
		int nanos = (dateObject instanceof Timestamp) ? ((Timestamp)dateObject).getNanos() : DEFAULT_NANOS;
		return format(format, cal, nanos);
	}
	
	public static String format( String format, GregorianCalendar greg) {
		return format(format, greg, DEFAULT_NANOS);
	}
	
	public static String format( String format, GregorianCalendar greg, int nanos) {
		if(format==null)
			return greg.toString();
		boolean uppercase = false;
		boolean lowercase = false;
		StringBuilder 		 result  = new StringBuilder();
		int                 l       = format.length();
		char                c       = '\u0000', next='\u0000';
		final int HOUR  = 60 * 60 * 1000;
		final int MINUTE = 60 * 1000;
		int 	type = 0;
		String check = null;
		int era 				= greg.get(Calendar.ERA);
		int year 				= greg.get(Calendar.YEAR);
		int leap 				= greg.isLeapYear(year)?1:0;
		int yy 					= year%100;
		final int cc 				= year/100;
		int ce 					= cc-19;
		final int millenium    	= cc/10;
		int month 				= greg.get(Calendar.MONTH);
		int weekOfYear 			= greg.get(Calendar.WEEK_OF_YEAR);
		int weekOfMonth 		= greg.get(Calendar.WEEK_OF_MONTH);
		int date 				= greg.get(Calendar.DAY_OF_MONTH);
		int julian 				= greg.get(Calendar.DAY_OF_YEAR);
		int weekday 			= greg.get(Calendar.DAY_OF_WEEK);
		int weekInMonth 		= greg.get(Calendar.DAY_OF_WEEK_IN_MONTH);
		int ampm 				= greg.get(Calendar.AM_PM);
		int hour12 				= greg.get(Calendar.HOUR);
		if(hour12==0) hour12 = 12;
		int hour24 				= greg.get(Calendar.HOUR_OF_DAY);
		int minute 				= greg.get(Calendar.MINUTE);
		int second 				= greg.get(Calendar.SECOND);
		int millis 				= greg.get(Calendar.MILLISECOND);
		int zone				= greg.get(Calendar.ZONE_OFFSET);
		int dst				= greg.get(Calendar.DST_OFFSET);
		int trueCentury 		= (yy==0) ? cc : cc+1;
		if(nanos>=0)
			millis = nanos/1000000;
		else
			nanos = millis * 1000000;
		int bias =0;
		boolean found = false;
		for(int i=0; i<l; i++) {
			c = format.charAt(i);
			if(i<(l-1))
				next = format.charAt(i+1);
			else
				next = '\u0000';
			switch(c) {
				case ',':
				case '.':
				case '/':
				case ':':
				case ';':
				case '-':
				case ' ':
				case '\'':
					result.append(c);
					break; 
				default:
					if(c=='"') {
						//quoted literal text
						for(int j=i+1; j<l; j++) {
							c=format.charAt(j);
							if(c=='"') {
								i=j;
								break;
							}
							else
								result.append(c);
						}
						break;
					}
					//doubled format character is output as itself
					if(c==next) 
						switch(c) {
							case FORMAT_IBM1_CHAR :
								result.append(c);
								i++;
								continue;
							case FORMAT_IBM2_CHAR :
								result.append(c);
								i++;
								continue;
							case FORMAT_INTU_CHAR :
								result.append(c);
								i++;
								continue;
							case FORMAT_INTF_CHAR :
								result.append(c);
								i++;
								continue;
							case FORMAT_EXTU_CHAR :
								result.append(c);
								i++;
								continue;
							case FORMAT_EXTF_CHAR :
								result.append(c);
								i++;
								continue;
							case FORMAT_NAML_CHAR :
								result.append(c);
								i++;
								continue;
							case FORMAT_NAMS_CHAR :
								result.append(c);
								i++;
								continue;
							case FORMAT_BINM_CHAR :
								result.append(c);
								i++;
								continue;
							case FORMAT_BINL_CHAR :
								result.append(c);
								i++;
								continue;
						}
					type = 0;
					//OUTPUT FORMAT TYPE
					switch(c) {
						case FORMAT_IBM1_CHAR :
							type = FORMAT_IBM1;
							break;
						case FORMAT_IBM2_CHAR :
							type = FORMAT_IBM2;
							break;
						case FORMAT_INTU_CHAR :
							type = FORMAT_INTU;
							break;
						case FORMAT_INTF_CHAR :
							type = FORMAT_INTF;
							break;
						case FORMAT_EXTU_CHAR :
							type = FORMAT_EXTU;
							break;
						case FORMAT_EXTF_CHAR :
							type = FORMAT_EXTF;
							break;
						case FORMAT_NAML_CHAR :
							type = FORMAT_NAML;
							break;
						case FORMAT_NAMS_CHAR :
							type = FORMAT_NAMS;
							break;
						case FORMAT_BINM_CHAR :
							type = FORMAT_BINM;
							break;
						case FORMAT_BINL_CHAR :
							type = FORMAT_BINL;
							break;
					}
					if(type==0) {
						switch(c) {
							case '_':
								i++;
								c = format.charAt(i);
								switch(c) {
									case 'L':
									case 'l':
										lowercase = true;
										break;
									case 'U':
									case 'u':
										uppercase = true;
										break;
								}
								continue;
							default:
								check = format.substring(i);
								if((check!=null)&&(check.length()>0)) {
									switch(check.charAt(0)) {
										case 'A' :
											if(check.startsWith("AD")) {
												if(era==1)
													result.append("AD");
												else
													result.append("BC");
												i++;
												continue;
											}
											if(check.startsWith("A.D.")) {
												if(era==1)
													result.append("A.D.");
												else
													result.append("B.C.");
												i+=3;
												continue;
											}
											if(check.startsWith("AM")) {
												if(ampm==0)
													result.append("AM");
												else
													result.append("PM");
												i++;
												continue;
											}
											if(check.startsWith("A.M.")) {
												if(ampm==0)
													result.append("AM");
												else
													result.append("PM");
												i+=3;
												continue;
											}
											break;
										case 'B' :
											if(check.startsWith("BC")) {
												if(era==1)
													result.append("AD");
												else
													result.append("BC");
												i++;
												continue;
											}
											if(check.startsWith("B.C.")) {
												if(era==1)
													result.append("A.D.");
												else
													result.append("B.C.");
												i+=3;
												continue;
											}
											break;
										case 'C' :
											if(check.startsWith("CC")) {
												if(trueCentury>0)
													result.append(trueCentury);
												else
													result.append(-trueCentury);
												i++;
												continue;
											}
											break;
										case 'D' :
											if(check.startsWith("DAY")) {
												switch(weekday) {
													case 1 :
														result.append("Sunday   ");
														break;
													case 2 :
														result.append("Monday   ");
														break;
													case 3 :
														result.append("Tuesday  ");
														break;
													case 4 :
														result.append("Wednesday");
														break;
													case 5 :
														result.append("Thursday ");
														break;
													case 6 :
														result.append("Friday   ");
														break;
													case 7 :
														result.append("Saturday ");
														break;
												}
												i += 2;
												continue;
											}
											if(check.startsWith("DDD")) {
												//Julian day
												result.append(format(julian,3));
												i+=2;
												continue;
											}
											if(check.startsWith("DD")) {
												//01-31
												result.append(format(date,2));
												i++;
												continue;
											}
											if(check.startsWith("D") && !check.startsWith("DY")) {
												//1-7
												result.append((char)(48+weekday));
												continue;
											}
											if(check.startsWith("DY")) {
												//3 letter weekday
												switch(weekday) {
													case 1 :
														result.append("Sun");
														break;
													case 2 :
														result.append("Mon");
														break;
													case 3 :
														result.append("Tue");
														break;
													case 4 :
														result.append("Wed");
														break;
													case 5 :
														result.append("Thu");
														break;
													case 6 :
														result.append("Fri");
														break;
													case 7 :
														result.append("Sat");
														break;
												}
												i ++;
												continue;
											}
											break;
										case 'E' :
											if(check.startsWith("EE")) {
												//long era
												switch(era) {
													case 0 :
														result.append("B.C.E.");
														break;
													case 1 :
														result.append("C.E.  ");
														break;
												}
												i++;
												continue;
											}
											if(check.startsWith("E")) {
												//short era
												switch(era) {
													case 0 :
														result.append("BCE");
														break;
													case 1 :
														result.append("CE ");
														break;
												}
												continue;
											}
											break;
										case 'F' :
											if(check.startsWith("FF1")) {
												result.append(format(millis/100, 1));
												i+=2;
												continue;
											}
											if(check.startsWith("FF2")) {
												result.append(format(millis/10,2));
												i+=2;
												continue;
											}
											if(check.startsWith("FF3")) {
												result.append(format(millis,3));
												i+=2;
												continue;
											}
											if(check.startsWith("FF4")) {
												result.append(format(millis*10,4));
												i+=2;
												continue;
											}
											if(check.startsWith("FF5")) {
												result.append(format(millis*100,5));
												i+=2;
												continue;
											}
											if(check.startsWith("FF6")) {
												result.append(format(millis*1000,6));
												i+=2;
												continue;
											}
											if(check.startsWith("FF7")) {
												result.append(format(millis*10000,7));
												i+=2;
												continue;
											}
											if(check.startsWith("FF8")) {
												result.append(format(millis*100000,8));
												i+=2;
												continue;
											}
											if(check.startsWith("FF9")) {
												result.append(format(millis*1000000,9));
												i+=2;
												continue;
											}
											if(check.startsWith("FF")) {
												result.append(format(millis/10,2));
												i++;
												continue;
											}
											break;
										case 'H' :
											if(check.startsWith("HH12")) {
												result.append(format(hour12,2));
												i+=3;
												continue;
											}
											if(check.startsWith("HH24")) {
												result.append(format(hour24,2));
												i+=3;
												continue;
											}
											if(check.startsWith("HH")) {
												result.append(format(hour12,2));
												i++;
												continue;
											}
											break;
										case 'I' :
											if(check.startsWith("IW")) {
												result.append(format(weekOfYear,2));
												i++;
												continue;
											}
											if(check.startsWith("IYYY")) {
												i += 3;
												result.append(format(year,4));
												continue;
											}
											if(check.startsWith("IYY")) {
												i += 2;
												result.append(format(year%1000,3));
												continue;
											}
											if(check.startsWith("IY")) {
												i ++;
												result.append(format(year%100,2));
												continue;
											}
											if(check.startsWith("I")) {
												result.append(year%10);
												continue;
											}
											break;
										case 'J' :
											if(check.startsWith("J")) {
												//TODO JULIAN
												continue;
											}
											break;
										case 'M' :
											if(check.startsWith("MI")) {
												result.append(format(minute,2));
												i++;
												continue;
											}
											if(check.startsWith("MM")) {
												switch(month) {
													case 0 :
														result.append("01");
														break;
													case 1 :
														result.append("02");
														break;
													case 2 :
														result.append("03");
														break;
													case 3 :
														result.append("04");
														break;
													case 4 :
														result.append("05");
														break;
													case 5 :
														result.append("06");
														break;
													case 6 :
														result.append("07");
														break;
													case 7 :
														result.append("08");
														break;
													case 8 :
														result.append("09");
														break;
													case 9 :
														result.append("10");
														break;
													case 10 :
														result.append("11");
														break;
													case 11 :
														result.append("12");
														break;
												}
												i++;
												continue;
											}
											if(check.startsWith("MONTH")) {
												switch(month) {
													case 0 :
														result.append("January  ");
														break;
													case 1 :
														result.append("February ");
														break;
													case 2 :
														result.append("March    ");
														break;
													case 3 :
														result.append("April    ");
														break;
													case 4 :
														result.append("May      ");
														break;
													case 5 :
														result.append("June     ");
														break;
													case 6 :
														result.append("July     ");
														break;
													case 7 :
														result.append("August   ");
														break;
													case 8 :
														result.append("September");
														break;
													case 9 :
														result.append("October  ");
														break;
													case 10 :
														result.append("November ");
														break;
													case 11 :
														result.append("December ");
														break;
												}
												i+=4;
												continue;
											}
											if(check.startsWith("MON")) {
												switch(month) {
													case 0 :
														result.append("Jan");
														break;
													case 1 :
														result.append("Feb");
														break;
													case 2 :
														result.append("Mar");
														break;
													case 3 :
														result.append("Apr");
														break;
													case 4 :
														result.append("May");
														break;
													case 5 :
														result.append("Jun");
														break;
													case 6 :
														result.append("Jul");
														break;
													case 7 :
														result.append("Aug");
														break;
													case 8 :
														result.append("Sep");
														break;
													case 9 :
														result.append("Oct");
														break;
													case 10 :
														result.append("Nov");
														break;
													case 11 :
														result.append("Dec");
														break;
												}
												i+=2;
												continue;
											}
											break;
										case 'P' :
											if(check.startsWith("PM")) {
												if(ampm==0)
													result.append("AM");
												else
													result.append("PM");
												i++;
												continue;
											}
											if(check.startsWith("P.M.")) {
												if(ampm==0)
													result.append("A.M.");
												else
													result.append("P.M.");
												i+=3;
												continue;
											}
											break;
										case 'Q' :
											if(check.startsWith("Q")) {
												//quarter of year
												switch(month) {
													case 0 :
													case 1 :
													case 2 :
														result.append('1');
														break;
													case 3 :
													case 4 :
													case 5 :
														result.append('2');
														break;
													case 6 :
													case 7 :
													case 8 :
														result.append('3');
														break;
													case 9 :
													case 10 :
													case 11 :
														result.append('4');
														break;
												}
												continue;
											}
											break;
										case 'R' :
											if(check.startsWith("RM")) {
												switch(month) {
													case 0 :
														result.append("I   ");
														break;
													case 1 :
														result.append("II  ");
														break;
													case 2 :
														result.append("III ");
														break;
													case 3 :
														result.append("IV  ");
														break;
													case 4 :
														result.append("V   ");
														break;
													case 5 :
														result.append("VI  ");
														break;
													case 6 :
														result.append("VII ");
														break;
													case 7 :
														result.append("VIII");
														break;
													case 8 :
														result.append("IX  ");
														break;
													case 9 :
														result.append("X   ");
														break;
													case 10 :
														result.append("XI  ");
														break;
													case 11 :
														result.append("XII ");
														break;
												}
												i++;
												continue;
											}
											if(check.startsWith("RRRR")) {
												result.append(year);
												i+=3;
												continue;
											}
											if(check.startsWith("RR")) {
												result.append(year%100);
												i++;
												continue;
											}
											break;
										case 'S' :
											if(check.startsWith("SSSSS")) {
												//seconds past midnight, not output
												i+=4;
												continue;
											}
											if(check.startsWith("SS")) {
												//no leading zeros
												result.append(second);
												i++;
												continue;
											}
											if(check.startsWith("SCC")) {
												if(era==0)
													result.append('-');
												result.append(trueCentury);
												i+=2;
												continue;
											}
											if(check.startsWith("SYEAR")) {
												if(era==0)
													result.append('-').append(spell(year));
												else
													result.append(spell(year));
												i+=4;
												continue;
											}
											if(check.startsWith("SYYYY")) {
												if(era==0)
													result.append('-').append(format(year,4));
												else
													result.append(year);
												i+=4;
												continue;
											}
											break;
										case 'T' :
											if(check.startsWith("TZD")) {
												//TODO PST PDT or Best fit conditions
												i+=2;
												continue;
											}
											if(check.startsWith("TZH")) {
												//TODO TIME ZONE HOUR
												i+=2;
												continue;
											}
											if(check.startsWith("TZM")) {
												//TODO TIME ZONE MINUTES
												i+=2;
												continue;
											}
											if(check.startsWith("TZR")) {
												//TODO TIME ZONE REGION
												i+=2;
												continue;
											}
											break;
										case 'W' :
											if(check.startsWith("WW")) {
												//1-52|53
												result.append(format(weekOfYear,2));
												i++;
												continue;
											}
											if(check.startsWith("W")) {
												//1-5
												result.append(weekOfMonth);
												continue;
											}
											break;
										case 'X' :
											if(check.startsWith("X")) {
												result.append('.');
												continue;
											}
											break;
										case 'Y' :
											if(check.startsWith("Y,YYY")) {
												result.append(year/1000).append(',').append(format(year%1000,3));
												i+=3;
												continue;
											}
											if(check.startsWith("YEAR")) {
												//YEAR in WORDS
												result.append(spell(year));
												i+=3;
												continue;
											}
											if(check.startsWith("YYYY")) {
												//4 digit year
												result.append(format(year,4));
												i+=3;
												continue;
											}
											if(check.startsWith("YYY")) {
												//3 digit year
												result.append(format(year%1000,3));
												i+=2;
												continue;
											}
											if(check.startsWith("YY")) {
												//2 digit year
												result.append(format(year%100,2));
												i++;
												continue;
											}
											if(check.startsWith("Y")) {
												//last year digit
												result.append(year%10);
												continue;
											}
											break;
									}
								}
								//no pattern matched, output the character itself
								result.append(c);
								continue;
						}
					}
					c = next;
					i++;
					if(i<(l-1))
						next = format.charAt(i+1);
					switch(type) {
						case FORMAT_IBM1 :
							switch(c) {
								case 'H':
									result.append(format(hour24,2));
									break;
								case 'I':
									result.append(format(hour12,2));
									break;
								case 'M':
									result.append(format(minute,2));
									break;
								case 'S':
									result.append(format(second,2));
									break;
								case 'R':
									result.append(format(hour24,2));
									result.append(':');
									result.append(format(minute,2));
									break;
								case 'Y':
									result.append(format(year,4));
									break;
								case 'd':
									result.append(format(date,2));
									break;
								case 'j':
									result.append(format(julian,3));
									break;
								case 'm':
									result.append(format(month+1,2));
									break;
								case 'y':
									result.append(format(yy,2));
									break;
								case 'D':
									result.append(format(month+1,2));
									result.append('/');
									result.append(format(date,2));
									result.append('/');
									result.append(format(yy,2));
									break;
								case 'r':
									result.append(format(hour12,2));
									result.append(':');
									result.append(format(minute,2));
									result.append(':');
									result.append(format(second,2));
									switch(ampm) {
										case 0:
											result.append(" AM");
											break;
										case 1:
											result.append(" PM");
											break;
									}
									break;
								case 'p':
									switch(ampm) {
										case 0:
											result.append("AM");
											break;
										case 1:
											result.append("PM");
											break;
									}
									break;
							}
							break;
						case FORMAT_IBM2 :
							switch(c) {
								case 'Y':
								case 'y':
									//4 digit string
									result.append(format(year,4));
									break;
								case 'S':
									i++;
									switch(next) {
										case 'h' :
											//100th of second
											result.append(format(millis%1000/10,2));
											break;
										case 'm' :
											//microsecond
											result.append(format(nanos/1000,6));
											break;
										case 'o' :
											//millisecond 1000th second 
											result.append(format(millis%1000,3));
											break;
										case 't' :
											//10th of second
											result.append(format(millis%1000/100,1));
											break;
									}
									break;
								case 'p':
										switch(ampm) {
											case 0:
												result.append("AM");
												break;
											case 1:
												result.append("PM");
												break;
										}
										break;
								case 'C':
									result.append(ce);
									break;
							}
							break;
						case FORMAT_INTU :
							switch(c) {
								case 'A':
									result.append(ampm);
									break;
								case 'C':
									result.append(ce);
									break;
								case 'H':
									result.append(hour24);
									break;
								case 'I':
									result.append(hour12);
									break;
								case 'M':
									result.append(minute);
									break;
								case 'N':
									result.append(millenium);
									break;
								case 'S':
									result.append(second);
									break;
								case 'U':
									result.append(weekInMonth);
									break;
								case 'W':
									result.append(weekOfMonth);
									break;
								case 'Y':
									result.append(year);
									break;
								case 'Z':
									result.append(dst);
									break;
								case 'c':
									result.append(cc);
									break;
								case 'd':
									result.append(date);
									break;
								case 'e':
									result.append(era);
									break;
								case 'j':
									result.append(julian);
									break;
								case 'l':
									result.append(leap);
									break;
								case 'm':
									result.append(month);
									break;
								case 'n':
									result.append(nanos);
									break;
								case 's':
									result.append(millis);
									break;
								case 'u':
									result.append(weekOfYear);
									break;
								case 'w':
									result.append(weekday);
									break;
								case 'y':
									result.append(yy);
									break;
								case 'z':
									result.append(zone);
									break;
							}
							break;
						case FORMAT_INTF :
							switch(c) {
								case 'A':
									result.append(ampm);
									break;
								case 'C':
									result.append(ce);
									break;
								case 'H':
									result.append(format(hour24,2));
									break;
								case 'I':
									result.append(format(hour12,2));
									break;
								case 'M':
									result.append(format(minute,2));
									break;
								case 'N':
									result.append(millenium);
									break;
								case 'S':
									result.append(format(second,2));
									break;
								case 'U':
									result.append(weekInMonth);
									break;
								case 'W':
									result.append(weekOfMonth);
									break;
								case 'Y':
									result.append(year);
									break;
								case 'Z':
									result.append(format(dst,8));
									break;
								case 'c':
									result.append(format(cc,2));
									break;
								case 'd':
									result.append(format(date,2));
									break;
								case 'e':
									result.append(era);
									break;
								case 'j':
									result.append(format(julian,3));
									break;
								case 'l':
									result.append(leap);
									break;
								case 'm':
									result.append(format(month,2));
									break;
								case 'n':
									result.append(format(nanos,9));
									break;
								case 's':
									result.append(format(millis,3));
									break;
								case 'u':
									result.append(format(weekOfYear,2));
									break;
								case 'w':
									result.append(weekday);
									break;
								case 'y':
									result.append(format(yy,2));
									break;
								case 'z':
									result.append(format(zone,8));
									break;
							}
							break;
						case FORMAT_EXTU :
							switch(c) {
								case 'A':
									result.append(ampm);
									break;
								case 'C':
									result.append(ce);
									break;
								case 'H':
									result.append(hour24);
									break;
								case 'I':
									if(hour12==0)
										result.append("12");
									else
										result.append(hour12);
									break;
								case 'M':
									result.append(minute);
									break;
								case 'N':
									result.append(millenium);
									break;
								case 'S':
									result.append(second);
									break;
								case 'U':
									result.append(weekInMonth);
									break;
								case 'W':
									result.append(weekOfMonth);
									break;
								case 'Y':
									result.append(year);
									break;
								case 'Z':
									result.append(dst);
									break;
								case 'c':
									result.append(cc);
									break;
								case 'd':
									result.append(date);
									break;
								case 'e':
									result.append(era);
									break;
								case 'j':
									result.append(julian);
									break;
								case 'l':
									result.append(leap);
									break;
								case 'm':
									result.append(month+1);
									break;
								case 'n':
									result.append(nanos);
									break;
								case 's':
									result.append(millis);
									break;
								case 'u':
									result.append(weekOfYear);
									break;
								case 'w':
									result.append(weekday);
									break;
								case 'y':
									result.append(yy);
									break;
								case 'z':
									result.append(zone);
									break;
							}
							break;
						case FORMAT_EXTF :
							switch(c) {
								case 'A':
									result.append(ampm);
									break;
								case 'C':
									result.append(ce);
									break;
								case 'H':
									result.append(format(hour24,2));
									break;
								case 'I':
									if(hour12==0)
										result.append("12");
									else
										result.append(format(hour12,2));
									break;
								case 'M':
									result.append(format(minute,2));
									break;
								case 'N':
									result.append(millenium);
									break;
								case 'S':
									result.append(format(second,2));
									break;
								case 'U':
									result.append(weekInMonth);
									break;
								case 'W':
									result.append(weekOfMonth);
									break;
								case 'Y':
									result.append(year);
									break;
								case 'Z':
									result.append(format(dst,8));
									break;
								case 'c':
									result.append(format(cc,2));
									break;
								case 'd':
									result.append(format(date,2));
									break;
								case 'e':
									result.append(era);
									break;
								case 'j':
									result.append(format(julian,3));
									break;
								case 'l':
									result.append(leap);
									break;
								case 'm':
									result.append(format(month+1,2));
									break;
								case 'n':
									result.append(format(nanos,9));
									break;
								case 's':
									result.append(format(millis,3));
									break;
								case 'u':
									result.append(format(weekOfYear,2));
									break;
								case 'w':
									result.append(weekday);
									break;
								case 'y':
									result.append(format(yy,2));
									break;
								case 'z':
									result.append(format(zone,8));
									break;
								default:
									break;
							}
							break;
						case FORMAT_NAML :
							switch(c) {
								case 'A' :
									switch(ampm) {
										case 0:
											result.append("AM");
											break;
										case 1:
											result.append("PM");
											break;
									}
									break;
								case 'C' :
									result.append(ce);
									break;
								case 'H' :
									result.append(format(hour24,2));
									break;
								case 'I' :
									if(hour12==0)
										result.append("12");
									else
										result.append(format(hour12,2));
									break;
								case 'M' :
									result.append(format(minute,2));
									break;
								case 'N' :
									result.append(millenium);
									break;
								case 'S' :
									result.append(format(second,2));
									break;
								case 'U' :
									result.append(weekInMonth);
									break;
								case 'W' :
									result.append(weekOfMonth);
									break;
								case 'Y' :
									result.append(year);
									break;
								case 'Z' :
									{
									if(dst<0)
										result.append('-');
									else
										result.append('+');
									int zoneHour = dst/HOUR;
									int zoneMinute = (dst/HOUR)*60 - dst/MINUTE;
									if(zoneHour<0)
										zoneHour = -zoneHour;
									if(zoneMinute<0)
										zoneMinute=-zoneMinute;
									result.append(format(zoneHour,2));
									result.append(':');
									result.append(format(zoneMinute,2));
									}
									break;
								case 'c' :
									result.append(format(cc,2));
									break;
								case 'd' :
									result.append(format(date,2));
									break;
								case 'e' :
									switch(era) {
										case 0 :
											result.append("BCE");
											break;
										case 1 :
											result.append("CE ");
											break;
									}
									break;
								case 'j' :
									result.append(format(julian,3));
									break;
								case 'l' :
									switch(leap) {
										case 0:
											result.append("         ");
											break;
										case 1:
											result.append("LEAP YEAR");
											break;
									}
									break;
								case 'm' :
									switch(month+1) {
										case 1:
											result.append("January");
											break;
										case 2:
											result.append("February");
											break;
										case 3:
											result.append("March");
											break;
										case 4:
											result.append("April");
											break;
										case 5:
											result.append("May");
											break;
										case 6:
											result.append("June");
											break;
										case 7:
											result.append("July");
											break;
										case 8:
											result.append("August");
											break;
										case 9:
											result.append("September");
											break;
										case 10:
											result.append("October");
											break;
										case 11:
											result.append("November");
											break;
										case 12:
											result.append("December");
											break;
									}
									break;
								case 'n' :
									result.append(format(nanos, 9));
									break;
								case 's' :
									result.append(format(millis, 3));
									break;
								case 'u' :
									result.append(format(weekOfYear,2));
									break;
								case 'w' :
									switch(weekday) {
										case 1 :
											result.append("Sunday   ");
											break;
										case 2 :
											result.append("Monday   ");
											break;
										case 3 :
											result.append("Tuesday  ");
											break;
										case 4 :
											result.append("Wednesday");
											break;
										case 5 :
											result.append("Thursday ");
											break;
										case 6 :
											result.append("Friday   ");
											break;
										case 7 :
											result.append("Saturday ");
											break;
									}
									break;
								case 'y' :
									result.append(format(yy,2));
									break;
								case 'z' :
									{
									if(zone<0)
										result.append('-');
									else
										result.append('+');
									int zoneHour = zone/HOUR;
									int zoneMinute = (zone/HOUR)*60 - zone/MINUTE;
									if(zoneHour<0)
										zoneHour = -zoneHour;
									if(zoneMinute<0)
										zoneMinute=-zoneMinute;
									result.append(format(zoneHour,2));
									result.append(':');
									result.append(format(zoneMinute,2));
									}
									break;
							}
							break;
						case FORMAT_NAMS :
							switch(c) {
								case 'A' :
									switch(ampm) {
										case 0:
											result.append("AM");
											break;
										case 1:
											result.append("PM");
											break;
									}
									break;
								case 'C' :
									result.append(ce);
									break;
								case 'H' :
									result.append(format(hour24,2));
									break;
								case 'I' :
									if(hour12==0)
										result.append("12");
									else
										result.append(format(hour12,2));
									break;
								case 'M' :
									result.append(format(minute,2));
									break;
								case 'N' :
									result.append(millenium);
									break;
								case 'S' :
									result.append(format(second,2));
									break;
								case 'U' :
									result.append(weekInMonth);
									break;
								case 'W' :
									result.append(weekOfMonth);
									break;
								case 'Y' :
									result.append(year);
									break;
								case 'Z' :
									{
									if(dst<0)
										result.append('-');
									else
										result.append('+');
									int zoneHour = dst/HOUR;
									int zoneMinute = (dst/HOUR)*60 - dst/MINUTE;
									if(zoneHour<0)
										zoneHour = -zoneHour;
									if(zoneMinute<0)
										zoneMinute=-zoneMinute;
									result.append(format(zoneHour,2));
									result.append(':');
									result.append(format(zoneMinute,2));
									}
									break;
								case 'c' :
									result.append(format(cc,2));
									break;
								case 'd' :
									result.append(format(date,2));
									break;
								case 'e' :
									switch(era) {
										case 0 :
											result.append("BC");
											break;
										case 1 :
											result.append("AD");
											break;
									}
									break;
								case 'j' :
									result.append(format(julian,3));
									break;
								case 'l' :
									switch(leap) {
										case 0:
											result.append(" ");
											break;
										case 1:
											result.append("L");
											break;
									}
									break;
								case 'm' :
									switch(month+1) {
										case 1:
											result.append("Jan");
											break;
										case 2:
											result.append("Feb");
											break;
										case 3:
											result.append("Mar");
											break;
										case 4:
											result.append("Apr");
											break;
										case 5:
											result.append("May");
											break;
										case 6:
											result.append("Jun");
											break;
										case 7:
											result.append("Jul");
											break;
										case 8:
											result.append("Aug");
											break;
										case 9:
											result.append("Sep");
											break;
										case 10:
											result.append("Oct");
											break;
										case 11:
											result.append("Nov");
											break;
										case 12:
											result.append("Dec");
											break;
									}
									break;
								case 'n' :
									result.append(format(nanos, 9));
									break;
								case 's' :
									result.append(format(millis, 3));
									break;
								case 'u' :
									result.append(format(weekOfYear,2));
									break;
								case 'w' :
									switch(weekday) {
										case 1 :
											result.append("Sun");
											break;
										case 2 :
											result.append("Mon");
											break;
										case 3 :
											result.append("Tue");
											break;
										case 4 :
											result.append("Wed");
											break;
										case 5 :
											result.append("Thu");
											break;
										case 6 :
											result.append("Fri");
											break;
										case 7 :
											result.append("Sat");
											break;
									}
									break;
								case 'y' :
									result.append(format(yy,2));
									break;
								case 'z' :
									{
									if(zone<0)
										result.append('-');
									else
										result.append('+');
									int zoneHour = zone/HOUR;
									int zoneMinute = (zone/HOUR)*60 - zone/MINUTE;
									if(zoneHour<0)
										zoneHour = -zoneHour;
									if(zoneMinute<0)
										zoneMinute=-zoneMinute;
									result.append(format(zoneHour,2));
									result.append(':');
									result.append(format(zoneMinute,2));
									}
									break;
							}
							break;
						case FORMAT_BINL :
						case FORMAT_BINM :
							bias = 0;
							found = false;
							do {
								found = false;
								if(c=='>') {
									bias = 100;
									i++;
									c = format.charAt(i);
									found = true;
								}
								if(c=='<') {
									bias = -100;
									i++;
									c = format.charAt(i);
									found = true;
								}
								if(c=='+') {
									bias = 1;
									i++;
									c = format.charAt(i);
									found = true;
								}
								if(c=='-') {
									bias = 1;
									i++;
									c = format.charAt(i);
									found = true;
								}
							}
							while (found && (i<l));
							switch(c) {
								case 'A':
									result.append((char)(ampm+bias));
									break;
								case 'H':
									result.append((char)(hour24+bias));
									break;
								case 'I':
									result.append((char)(hour12+bias));
									break;
								case 'M':
									result.append((char)(minute+bias));
									break;
								case 'N':
									result.append((char)(millenium+bias));
									break;
								case 'S':
									result.append((char)(second+bias));
									break;
								case 'U':
									result.append((char)(weekInMonth+bias));
									break;
								case 'W':
									result.append((char)(weekOfMonth+bias));
									break;
								case 'Y':
									result.append((char)(year+bias));
									break;
								case 'Z':
									result.append((char)(dst+bias));
									break;
								case 'c':
									result.append((char)(cc+bias));
									break;
								case 'd':
									result.append((char)(date+bias));
									break;
								case 'e':
									result.append((char)(era+bias));
									break;
								case 'j':
									result.append((char)(julian+bias));
									break;
								case 'l':
									result.append((char)(leap+bias));
									break;
								case 'm':
									result.append((char)(month+bias));
									break;
								case 'n':
									result.append((char)(nanos+bias));
									break;
								case 's':
									result.append((char)(millis+bias));
									break;
								case 'u':
									result.append((char)(weekOfYear+bias));
									break;
								case 'w':
									result.append((char)(weekday+bias));
									break;
								case 'y':
									result.append((char)(yy+bias));
									break;
								case 'z':
									result.append((char)(zone+bias));
									break;
								case 'C':
									result.append((char)(c+bias));
									break;
							}
							break;
					}
			}
		}
		if(uppercase)
			return result.toString().toUpperCase();
		else if(lowercase)
			return result.toString().toLowerCase();
		else
			return result.toString();
	}

  public static final String format(int n, int digits) {
    if(digits<=0)
    	return "";
    String result = String.valueOf(n);
    if(result.length() == digits)
    	return result;
    if(result.length() > digits)
    	return result.substring(0, digits);
    int deficitDigits = digits - result.length();
    char[] deficit = new char[ deficitDigits ];
    for(int i=0; i<deficitDigits; i++) {
    	deficit[i] = '0';
    }
    return new StringBuilder(digits).append(deficit).append(result).toString();
  }
  

	private static String spell(int value) {
		StringBuilder result = new StringBuilder();
		if(value<0) {
			result.append("negative ");
			value = -value;
		}
		int millions = (value/1000000)%1000;
		if(millions!=0)
			result.append(spellThousand(millions)).append(" million, ");
		int thousands = (value/1000)%1000;
		if(thousands!=0)
			result.append(spellThousand(thousands)).append(" thousand, ");
		int ones = (value%1000);
		result.append(spellThousand(ones));
		String resultString = result.toString().trim();
		if(resultString.length()==0)
			return "zero";
		else
			return resultString;
	}

	private static String spellThousand(int value) {
		StringBuilder result = new StringBuilder();
		value = value%1000;
		int hundred = value%100;
		switch(value/100) {
			case 1 :
				result.append("one-hundred");
				break;
			case 2 :
				result.append("two-hundred");
				break;
			case 3 :
				result.append("three-hundred");
				break;
			case 4 :
				result.append("four-hundred");
				break;
			case 5 :
				result.append("five-hundred");
				break;
			case 6 :
				result.append("six-hundred");
				break;
			case 7 :
				result.append("seven-hundred");
				break;
			case 8 :
				result.append("eight-hundred");
				break;
			case 9 :
				result.append("nine-hundred");
				break;
		}
		if(hundred!=0) {
			if(result.length()>0)
				result.append('-');
			result.append(spellHundred(hundred));
		}
		return result.toString();
	}

	private static String spellHundred(int value) {
		value = value%100;
		switch(value) {
			case 0 :
				return "";
			case 1 :
				return "one";
			case 2 :
				return "two";
			case 3 :
				return "three";
			case 4 :
				return "four";
			case 5 :
				return "five";
			case 6 :
				return "six";
			case 7 :
				return "seven";
			case 8 :
				return "eight";
			case 9 :
				return "nine";
			case 10 :
				return "ten";
			case 11 :
				return "eleven";
			case 12 :
				return "twelve";
			case 13 :
				return "thirteen";
			case 14 :
				return "fourteen";
			case 15 :
				return "fifteen";
			case 16 :
				return "sixteen";
			case 17 :
				return "seventeen";
			case 18 :
				return "eighteen";
			case 19 :
				return "nineteen";
			case 20 :
				return "twenty";
		}
		int tens = value%10;
		switch(value/10) {
			case 2 :
				if(tens==0)
					return "twenty";
				else
					return "twenty-"+spellHundred(tens);
			case 3 :
				if(tens==0)
					return "thirty";
				else
					return "thirty-"+spellHundred(tens);
			case 4 :
				if(tens==0)
					return "forty";
				else
					return "forty-"+spellHundred(tens);
			case 5 :
				if(tens==0)
					return "fifty";
				else
					return "fifty-"+spellHundred(tens);
			case 6 :
				if(tens==0)
					return "sixty";
				else
					return "sixty-"+spellHundred(tens);
			case 7 :
				if(tens==0)
					return "seventy";
				else
					return "seventy-"+spellHundred(tens);
			case 8 :
				if(tens==0)
					return "eighty";
				else
					return "eighty-"+spellHundred(tens);
			case 9 :
				if(tens==0)
					return "ninety";
				else
					return "ninety-"+spellHundred(tens);
		}
		return String.valueOf(value);
	}

}
