/*
 * Implements the runtime's intrinsic functions over Variable, Numeric, Comp1, Comp2 and Binary
 * values. Most are static, one-shot conversions: URL coding, trigonometry and logarithms through
 * Math, day counts against a fixed base calendar, parsing and checking numeric text, and
 * formatting dates and times by locale. Some static state is shared by every caller in the JVM:
 * the exception-file status and name, the random generator, the compile stamp, and the
 * relative-time base. That base feeds getCurrentCalendar, which lets global parameters replace the
 * clock for every date function that calls it. Functions over a list of arguments use an instance:
 * start() creates it, chained param() calls flatten each argument (every element of an array) into
 * a numeric or an alphanumeric vector, and one final call such as sum, median, min or
 * present_value reads them.
 */
package com.welbenex.ecs.exec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Intrinsic
{
    /**
     * function url-encode
     */
    public static Variable urlEncode(Variable data)
    {
        // URLEncoder turns spaces into '+' and every other character outside letters, digits and
        // ".-*_" into %XX of its ISO-8859-1 byte. If the charset were missing, the catch would
        // hand back the caller's own Variable object, not a new one.
        try
        {
            // TODO: ISO-8859-1 as a hard coded encoding doesn't seem desirable
            return new Variable(URLEncoder.encode(data.toString(), "ISO-8859-1"));
        }
        catch (UnsupportedEncodingException e)
        {
            // If the String cannot be encoded, return it as-is
            return data;
        }
    }

    /**
     * character value of two hexadecimal digits; anything else counts as zero
     */
    private static char hexValueOf(char d1, char d2)
    {
        // Builds the value as high digit times 16, then ORs in the low digit. Each digit is tested
        // in turn against '0'-'9', 'a'-'f' and 'A'-'F', and a digit outside all three contributes
        // 0. Multiplying by 16 leaves the low four bits clear, so the OR acts as addition.
        // Example: ('4','1') gives 4*16 | 1 = 65, that is 'A'; ('z','1') gives 1.
        int value = 0;

        // numeric digit
        if ( d1 >= 0x30 && d1 <= 0x39 )
            value = d1 - 0x30;

        // lower case digit
        else if ( d1 >= 0x61 && d1 <= 0x66 )
            value = (d1 - 0x61) + 10;

        // upper case digit
        else if ( d1 >= 0x41 && d1 <= 0x46 )
            value = (d1 - 0x41) + 10;

        // high order substitution
        value *= 16;

        // numeric digit
        if ( d2 >= 0x30 && d2 <= 0x39 )
            value |= d2 - 0x30;

        // lower case digit
        else if ( d2 >= 0x61 && d2 <= 0x66 )
            value |= (d2 - 0x61) + 10;

        // upper case digit
        else if ( d2 >= 0x41 && d2 <= 0x46 )
            value |= (d2 - 0x41) + 10;

        return (char)value;
    }

    /**
     * function url-decode
     */
    public static Variable urlDecode(Variable data)
    {
        // Decode the given String.
        String value = data.toString();
        // Each input character produces at most one output character, so the input length is
        // enough capacity.
        StringBuilder result = new StringBuilder(value.length());
        int l = value.length();
        char c = ' ';
        char c1 = ' ';
        char c2 = ' ';

        // The index is advanced inside the '%' branches, so consumed escape characters are skipped
        // by the loop. '+' becomes a space, "%%" becomes one '%', and '%' plus two characters
        // becomes the single char from hexValueOf. A '%' at the very end, or with only one
        // character after it, adds nothing. Example: "a+b%41%%" decodes to "a bA%". Each escape
        // yields one char, so multi-byte sequences are not combined.
        for (int i=0; i<l; i++)
        {
            c = value.charAt(i);
            if ( c == '+' )
                result.append(' ');
            else if ( c != '%' )
                result.append(c);
            else if ( ++i < l )
            {
                c1 = value.charAt(i);
                if ( c1 == '%' )
                    result.append('%');
                else if ( ++i < l )
                {
                    c2 = value.charAt(i);
                    result.append(hexValueOf(c1, c2));
                }
            }
        }

        return new Variable(result.toString());
    }

    /**
     * Natural logarithm of 10; log10 divides by it to change the base.
     */
    public static final double LOGE10 = Math.log(10.0);
    /**
     * Shared zero used only as a comparison operand, by annuity, sign and abs. mod compares
     * against Numeric.ZERO instead.
     */
    static public final Numeric ZERO = new Numeric();
    /**
     * Cached 21-character compile stamp, written by set_when_compiled or filled with a fixed value
     * on the first when_compiled call.
     */
    public static Variable WHEN_COMPILED = null;
    static final double double_one = 1.0;

    public static final Comp2 acos(Numeric value)
    {
        return new Comp2( Math.acos(value.toDouble()) );
    }

    /**
     * annuity function
     *
     * @param rate
     *            rate
     * @param periods
     *            number of periods
     */
    public static final Comp2 annuity(Numeric rate, Numeric periods)
    {
        // With a zero rate the general formula would divide by zero, because 1 - 1^-n is 0. The
        // payment is then split evenly: rate 0 over 4 periods gives 0.25. Zero periods in this
        // branch gives infinity in double arithmetic.
        if ( rate.compare(ZERO) == 0 )
            return new Comp2( 1.0/periods.toDouble() );

        // Annuity factor r / (1 - (1+r)^-n). Example: rate 0.1 over 2 periods gives 0.1 / (1 -
        // 1/1.21) = 0.1 / 0.17355 ≈ 0.57619.
        return new Comp2( rate.toDouble() / (1.0 - Math.pow(1.0+rate.toDouble(), -periods.toDouble())) );
    }

    public static final Comp2 asin(Numeric value)
    {
        return new Comp2( Math.asin(value.toDouble()) );
    }

    public static final Comp2 atan(Numeric value)
    {
        return new Comp2( Math.atan(value.toDouble()) );
    }

    public static final Comp2 atan2(Numeric y, Numeric x)
    {
        return new Comp2( Math.atan2(y.toDouble(), x.toDouble()) );
    }

    /**
     * Returns one byte for a 1-based ordinal. Without a collating sequence the byte is simply
     * ordinal-1, so 66 gives 65. With a sequence, the character at index ordinal-1 is used when
     * that index lies inside the sequence; otherwise the raw code is kept. The byte cast keeps
     * only the low eight bits.
     */
    public static final Variable character(Numeric ordinal)
    {
        String collatingSequence = XOpenInternational.collatingSequence;
        if (collatingSequence == null)
            return new Variable(new byte[] {(byte)(ordinal.toInt()-1)});

        // The char cast makes an ordinal of 0 wrap to 0xFFFF. That fails the length test below and
        // is used unmapped.
        char x = (char)(ordinal.toInt()-1);
        int newx = x;
        if ( (x >= 0) && (x < collatingSequence.length()) )
            newx = collatingSequence.charAt(x);
        return new Variable(new byte[] {(byte)newx});
    }

    /**
     * Builds two bytes, high byte first, from ordinal-1 and flags the result international.
     * Example: ordinal 66 gives 0x00, 0x41.
     */
    public static final Variable characterNational(Numeric ordinal)
    {
        char x = (char)(ordinal.toInt()-1);
        Variable result = new Variable(new byte[] {(byte)(char)((x>>8) & 0xff), (byte)(char)(x & 0xff)});
        result.setInternational();
        return result;
    }

    /**
     * Copies the source and clears the international flag. The second argument is ignored, in both
     * overloads.
     */
    public static final Variable displayOf(Variable source, Variable other)
    {
        return new Variable(source).setInternational(false);
    }

    public static final Variable displayOf(Variable source)
    {
        return new Variable(source).setInternational(false);
    }

    /**
     * Odd-length text gets one trailing space, so the international result has whole pairs for
     * length and leng, which halve the raw length. The second argument is ignored.
     */
    public static final Variable nationalOf(Variable source, Variable other)
    {
        String string = source.toString();
        if ( (string.length() & 1) == 1 )
            string += " ";
        return new Variable(string).setInternational();
    }

    public static final Variable nationalOf(Variable source)
    {
        String string = source.toString();
        if ( (string.length() & 1) == 1 )
            string += " ";
        return new Variable(string).setInternational();
    }

    public static final Numeric booleanOf(Numeric left, Numeric right)
    {
        // not implemented, always zero
        return new Numeric();
    }

    /**
     * function exception-file
     */
    private static String ef_status = "00";
    /**
     * Null until setExceptionFile runs. exceptionFile then replaces null with an empty string,
     * permanently.
     */
    private static String ef_filename = null;
    /**
     * Names of the global parameters that override the current date (dd/MM/yyyy) and time (HH:mm),
     * and of the flag that makes the time override advance with the real clock. getCurrentCalendar
     * and the SQL string helpers read them.
     */
    private static final String EBP_DATE_PARAMETER = "ebpjobdate";
    private static final String EBP_TIME_PARAMETER = "ebpcurrenttime";
    private static final String RELATIVE_TIME = "relativetime";

    public static final Variable exceptionFile()
    {
        // The fixed 134-character result holds two status characters followed by the file name
        // padded with spaces.
        char[] result = new char[134];

        // A name longer than 132 characters makes getChars throw. The catch then keeps the status
        // and the spaces already written, so the name is left out entirely rather than cut short.
        // When the status has more than two digits, only its first two appear.
        try
        {
            result[0] = ef_status.charAt(0);
            result[1] = ef_status.charAt(1);

            if ( ef_filename == null )
                ef_filename = "";

            for (int i=2; i<134; i++)
                result[i] = ' ';
            ef_filename.getChars(0, ef_filename.length(), result, 2);
        }
        catch (Exception e)
        {}

        return new Variable(result);
    }

    public static final void setExceptionFile(int iostatus, String filename)
    {
        // A negative code is stored by its magnitude, and a code below 10 gets a leading '0', so
        // the status is at least two characters. Example: -5 becomes "05" and 35 stays "35".
        if ( iostatus < 0 )
            iostatus = -iostatus;
        if ( iostatus < 10 )
            ef_status = '0' + String.valueOf(iostatus);
        else
            ef_status = String.valueOf(iostatus);

        ef_filename = filename;
    }

    /**
     * function exception-location
     */
    public static final Variable exceptionLocation()
    {
        // Gives 127 spaces whatever input or output happened before; nothing here records a
        // location.
        char[] result = new char[127];
        for (int i=0; i<127; i++)
            result[i] = ' ';
        return new Variable(result);
    }

    /**
     * function exception-statement
     */
    public static final Variable exceptionStatement()
    {
        // Gives 31 spaces whatever happened before.
        char[] result = new char[31];
        for (int i=0; i<31; i++)
            result[i] = ' ';
        return new Variable(result);
    }

    /**
     * function exception-status
     */
    public static final Variable exceptionStatus()
    {
        // Gives 31 spaces whatever happened before.
        char[] result = new char[31];
        for (int i=0; i<31; i++)
            result[i] = ' ';
        return new Variable(result);
    }

    public static final Comp2 cos(Numeric value)
    {
        return new Comp2( Math.cos(value.toDouble()) );
    }

    public static final Variable current_date()
    {
        StringBuilder result     = new StringBuilder(24);
        
        // Uses getCurrentCalendar, so the date and time overrides appear in the result.
        Calendar today = getCurrentCalendar();
        
        boolean plus = false;
        // Calendar offsets are milliseconds east of UTC. Dividing by 60000 gives minutes, and the
        // sign is flipped, so a zone ahead of UTC gives a negative tz. The next test turns that
        // into '+' with a positive magnitude. Example: a zone offset of one hour plus one DST hour
        // gives tz = -120, which becomes plus, hour 2, minute 0.
        int tz = -1 * ( ((today.get(Calendar.ZONE_OFFSET))/1000/60) + (((today.get(Calendar.DST_OFFSET))/1000/60)) );
        if ( tz < 0 )
        {
            plus = true;
            tz = -tz;
        }
        int tzHour = tz / 60;
        int tzMin  = tz % 60;
        // An offset whose whole-hour part is zero is printed with '+', whichever direction its
        // minutes run.
        if ( tzHour == 0 )
            plus = true;

        // Appends year (4), month (2, plus 1 because Calendar months start at 0), day, hour on the
        // 24-hour clock, minute, second, and hundredths (milliseconds / 10). That makes 16
        // characters before the sign.
        result.append(Utilities.format(today.get(Calendar.YEAR),4))
              .append(Utilities.format(today.get(Calendar.MONTH) + 1,2))
              .append(Utilities.format(today.get(Calendar.DATE),2))
              .append(Utilities.format(today.get(Calendar.HOUR_OF_DAY),2))
              .append(Utilities.format(today.get(Calendar.MINUTE),2))
              .append(Utilities.format(today.get(Calendar.SECOND),2))
              .append(Utilities.format(today.get(Calendar.MILLISECOND)/10,2));
        if (plus)
            result.append("+");
        else
            result.append("-");

        result.append(Utilities.format(tzHour,2))
              .append(Utilities.format(tzMin,2));
        // The result starts as 21 zeros, the same length as the text built above: 16 digits, a
        // sign and 4 offset digits.
        Variable resultVar = new Variable("000000000000000000000");
        resultVar.setString(result.toString());

        return resultVar;
    }

    /**
     * Wall-clock millisecond reading taken on the first relative-time lookup; 0 means none has
     * been taken yet. It is shared by all callers and is assigned only once in this class.
     */
    private static long timeOffset = 0L;
    
    public static String getHourglassSQLTimeStampString(String timestampFunction) 
    {
        // With neither override set, the SQL text passes through unchanged. The one exception is
        // CURRENT_TIMESTAMP or CURRENT TIMESTAMP, in any case and with spaces around it ignored,
        // which becomes STATEMENT_TIMESTAMP(). A null argument is compared as empty text and
        // returned as null.
        if ( (RuntimeEnvironment.getGlobalParameter(EBP_DATE_PARAMETER) == null) &&  (RuntimeEnvironment.getGlobalParameter(EBP_TIME_PARAMETER) == null))  
        {
            // if neither set, return to original function
            if( "CURRENT_TIMESTAMP".equalsIgnoreCase(Objects.toString(timestampFunction, "").trim()) || "CURRENT TIMESTAMP".equalsIgnoreCase(Objects.toString(timestampFunction, "").trim()))
            {
            	return "STATEMENT_TIMESTAMP()";
            }else {
            	return timestampFunction;
            }
        }

        // With an override set, the function is replaced by a single-quoted literal of the
        // overridden moment. It uses ISO local date-time form in the system zone, with no zone
        // suffix.
        Calendar cal =  getCurrentCalendar();
        LocalDateTime ldt = LocalDateTime.ofInstant(cal.toInstant(), ZoneId.systemDefault());

        return "'"+ldt.format(DateTimeFormatter.ISO_DATE_TIME)+"'";
    	
    }

    
    public static String getHourglassSQLDateString(String dateFunction) 
    {
        // Unlike the timestamp helper, this returns the function text untouched whenever no
        // override is set, whatever it contains.
        if ( RuntimeEnvironment.getGlobalParameter(EBP_DATE_PARAMETER) == null &&  RuntimeEnvironment.getGlobalParameter(EBP_TIME_PARAMETER) == null ) 
        {
            // if neither set, return to original function
        	return dateFunction;
        }

        // Quoted ISO local date of the overridden moment, with no time part.
        Calendar cal =  getCurrentCalendar();
        LocalDate ldt = LocalDate.ofInstant(cal.toInstant(), ZoneId.systemDefault());

        return "'"+ldt.format(DateTimeFormatter.ISO_DATE)+"'";
    	
    }

    
    public static String getHourglassSQLTimeString(String timeFunction) 
    {
        // Same pass-through rule as the date helper; with an override it returns a quoted ISO
        // local time.
        if ( RuntimeEnvironment.getGlobalParameter(EBP_DATE_PARAMETER) == null &&  RuntimeEnvironment.getGlobalParameter(EBP_TIME_PARAMETER) == null ) 
        {
            // if neither set, return to original function
        	return timeFunction;
        }

        Calendar cal =  getCurrentCalendar();
        LocalTime ldt = LocalTime.ofInstant(cal.toInstant(), ZoneId.systemDefault());

        return "'"+ldt.format(DateTimeFormatter.ISO_TIME)+"'";
    	
    }

    
    /** HELPER FUNCTION: get current date and time from environment variable if set
     * 
     * @return Calendar object with updated date and time if set, or NOW
     */
    public static Calendar getCurrentCalendar()
    {
        // Starts from the system clock. Each override then replaces only its own fields, the date
        // override first and the time override second.
        Calendar today = Calendar.getInstance();

        if ( RuntimeEnvironment.getGlobalParameter(EBP_DATE_PARAMETER) != null )
        {
        	try 
        	{
        		String receivedDate = RuntimeEnvironment.getGlobalParameter(EBP_DATE_PARAMETER);
        		DateTimeFormatter pattern = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        		// Parsed with the pattern dd/MM/yyyy. Any failure discards the date override and
        		// starts again from the system clock.
        		LocalDate localDate = LocalDate.parse(receivedDate, pattern);

        		// Calendar months start at 0, hence the -1. The hour and the smaller fields still
        		// come from the system clock at this point.
        		today.set(localDate.getYear(), localDate.getMonthValue()-1, localDate.getDayOfMonth());
        		
        	} catch(Exception e){
        		today = Calendar.getInstance();
        	}
        }

        if ( RuntimeEnvironment.getGlobalParameter(EBP_TIME_PARAMETER) != null )
        {
        	try 
        	{
        		String receivedTime = RuntimeEnvironment.getGlobalParameter(EBP_TIME_PARAMETER);
        		// Parsed with the pattern HH:mm, so seconds in the parameter are not accepted.
        		LocalTime localTime = LocalTime.parse(receivedTime, DateTimeFormatter.ofPattern("HH:mm"));
        		// With the relative-time flag set, the fixed time runs on from the moment of the
        		// first lookup. The first call only records the wall-clock base; later calls add
        		// the milliseconds elapsed since then. Example: HH:mm 10:00 read 90000 ms after
        		// the base gives 10:01:30, of which only 10:01 reaches the calendar.
        		// LocalTime.plus wraps past midnight without changing the date. Seconds and
        		// milliseconds stay those of the system clock.
        		if (RuntimeEnvironment.getGlobalParameter(RELATIVE_TIME) != null )
                {
        			if (timeOffset == 0L ) {
        				timeOffset = System.currentTimeMillis();
        			}
        			else {
        				long currentOffset = System.currentTimeMillis();
        				localTime = localTime.plus(currentOffset-timeOffset, ChronoUnit.MILLIS);
        			}
        		}
                else
                {
                    // Without the relative flag the clock stands still at the given minute, so
                    // seconds and milliseconds are zeroed.
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MILLISECOND, 0);
                }
        			

        		today.set(Calendar.HOUR_OF_DAY, localTime.get(ChronoField.HOUR_OF_DAY));
        		today.set(Calendar.MINUTE, localTime.get(ChronoField.MINUTE_OF_HOUR));

        	} catch(Exception e){
        		// A bad time replaces the whole calendar, so any date override applied above is
        		// lost too.
        		today = Calendar.getInstance();
        	}
        }

    	return today;
    }

    
    /**
     * The count is added in days to a fixed base calendar, so 1 gives the day after the base. The
     * result is yyyymmdd built from the formatted year, the 1-based month and the day. The long
     * count is cast to int before add.
     */
    public static final Numeric date_of_integer(Variable value)
    {
        long days = value.toLong();
        GregorianCalendar calcDate = new GregorianCalendar(1600, 11, 31);

        calcDate.add(Calendar.DATE, (int)days);
        return new Numeric(Utilities.format(calcDate.get(Calendar.YEAR),4)+Utilities.format(calcDate.get(Calendar.MONTH) + 1,2)+Utilities.format(calcDate.get(Calendar.DATE),2));
    }

    /**
     * Same day count as date_of_integer, but the result is yyyyddd: a 4-digit year followed by a
     * 3-digit day of the year.
     */
    public static final Numeric day_of_integer(Variable value)
    {
        long days = value.toLong();
        GregorianCalendar calcDate = new GregorianCalendar(1600, 11, 31);

        calcDate.add(Calendar.DATE, (int)days);
        return new Numeric(Utilities.format(calcDate.get(Calendar.YEAR),4)+Utilities.format(calcDate.get(Calendar.DAY_OF_YEAR),3));
    }

    /**
     * Holds 0! through 10!, indexed by n.
     */
    private static final Numeric factorial_storage[] = {
        new Numeric(1)
       ,new Numeric(1)
       ,new Numeric(2)
       ,new Numeric(6)
       ,new Numeric(24)
       ,new Numeric(120)
       ,new Numeric(720)
       ,new Numeric(5040)
       ,new Numeric(40320)
       ,new Numeric(362880)
       ,new Numeric(3628800)
    };

    public static final Numeric factorial(Numeric value)
    {
        // A negative argument gives 1. Arguments 0 to 10 return the table's own Numeric object,
        // not a new one, so a caller that changes the result changes the table.
        long n = value.toLong();
        if ( n < 0 )
            return new Numeric(1);
        if ( n < 11 )
            return factorial_storage[(int)n];

        // start from 11!
        long result = 39916800L;
        // From 12 upward the loop multiplies n, n-1, ... down to 12 onto 11!, which is 39916800.
        // Example: n = 13 gives 39916800 * 13 * 12 = 6227020800. For n = 11 the loop does not run.
        while ( n > 11 )
        {
            result *= n;
            n--;
        }
        return new Numeric(result);
    }

    /**
     * The integer overloads round toward negative infinity, so -2.5 gives -3; integer_part
     * truncates instead. The Binary overload returns the same object unchanged.
     */
    public static final Comp1 integer(Comp1 value)
    {
        return new Comp1( Math.floor(value.toFloat()) );
    }

    public static final Comp2 integer(Comp2 value)
    {
        return new Comp2( Math.floor(value.toDouble()) );
    }

    public static final Binary integer(Binary value)
    {
        return value;
    }

    public static final Numeric integer(Numeric value)
    {
        return new Numeric(value).floor();
    }

    /**
     * Base moment for integer_of_date; it is only read, through getTime.
     */
    private static final Calendar cobolEpoch = new GregorianCalendar(1600, 11, 31);

    public static final Numeric integer_of_date(Variable value)
    {
        // Uses the last 8 digits of the numeric text, read as yyyymmdd. Shorter text is
        // left-padded with zeros first, so "123" becomes "00000123".
        String iod = value.toNumericString();

        if ( iod.length() < 8 )
            iod = "00000000" + iod;
        if ( iod.length() > 8 )
            iod = iod.substring(iod.length()-8);

        long result = 0;
        try
        {
            int y = Integer.parseInt(iod.substring(0, 4));
            int m = Integer.parseInt(iod.substring(4, 6));
            int d = Integer.parseInt(iod.substring(6, 8));

            // GregorianCalendar is lenient by default, so month 13 or day 32 roll forward into the
            // next year or month rather than throwing.
            Calendar laterDate = new GregorianCalendar(y, m-1, d);
            long duration = laterDate.getTime().getTime() - cobolEpoch.getTime().getTime();
            final long ONE_HOUR = 1000*60*60;
            // Divides whole milliseconds between the two midnights by one day. Adding one hour
            // first absorbs a daylight-saving shift, which would otherwise make the span an hour
            // short and truncate it down a day. Example: 10 days minus one hour gives (239 h + 1
            // h) / 24 h = 10.
            result = (duration + ONE_HOUR) / (24*ONE_HOUR);
            return new Numeric(result);
        }
        catch (Exception e)
        {}
        // Reached only when parsing throws, giving zero.
        return new Numeric();
    }

    /**
     * integer-of-day function
     */
    public static final Numeric integer_of_day(Variable value)
    {
        // Uses the last 7 digits, left-padded, read as yyyyddd.
        String iod = value.toNumericString();

        if ( iod.length() < 7 )
            iod = "0000000" + iod;
        if ( iod.length() > 7 )
            iod = iod.substring(iod.length()-7);

        try
        {
            int y = Integer.parseInt(iod.substring(0, 4));
            int d = Integer.parseInt(iod.substring(4, 7));

            // Counts days from the start of year 1601 with Gregorian leap rules: 365 per whole
            // year, plus one per 4 years, minus one per 100, plus one per 400. Example: 1605010
            // gives y = 4 and 1460 + 1 - 0 + 0 + 10 = 1471. This matches the base that
            // integer_of_date uses.
            y -= 1601;

            return new Numeric(y*365 + y/4 - y/100 + y/400 + d);
        }
        catch (Exception e)
        {}
        return new Numeric();
    }

    /**
     * The integer_part overloads truncate toward zero: floor for non-negative values and ceil for
     * negative ones, so -2.5 gives -2. The Binary overload returns the same object.
     */
    public static final Comp1 integer_part(Comp1 value)
    {
        float test = value.toFloat();
        if ( test >= 0.0 )
            return new Comp1( Math.floor(test) );
        return new Comp1( Math.ceil(test) );
    }

    public static final Comp2 integer_part(Comp2 value)
    {
        double test = value.toDouble();
        if ( test >= 0.0 )
            return new Comp2( Math.floor(test) );
        return new Comp2( Math.ceil(test) );
    }

    public static final Binary integer_part(Binary value)
    {
        return value;
    }

    public static final Numeric integer_part(Numeric value)
    {
        if ( value.value.isPositive() )
            return new Numeric(value).floor();
        return new Numeric(value).ceil();
    }

    /**
     * length-of-syntax function
     */
    public static final Numeric lengthForLengthOfSyntax(Variable value)
    {
        // International values are counted in byte pairs, so the raw length is halved, with an odd
        // length rounding down.
        if ( value.isInternational() )
            return new Numeric(value.lengthForLengthOfSyntax() / 2);
        return new Numeric(value.lengthForLengthOfSyntax());
    }

    /**
     * length function
     */
    public static final Numeric length(Variable value)
    {
        if ( value.isInternational() )
            return new Numeric(value.length() / 2);
        return new Numeric(value.length());
    }

    /**
     * length-alphanumeric function
     */
    public static final Numeric lengthAlphanumericForLengthOfSyntax(Variable value)
    {
        // Raw length, never halved, even for international values; the same holds for
        // lengthAlphanumeric.
        return new Numeric(value.lengthForLengthOfSyntax());
    }

    /**
     * length-alphanumeric function
     */
    public static final Numeric lengthAlphanumeric(Variable value)
    {
        return new Numeric(value.length());
    }

    /**
     * leng function
     */
    public static final Numeric leng(Variable value)
    {
        // Same rule as length: halved for international values.
        if ( value.isInternational() )
            return new Numeric(value.length() / 2);
        return new Numeric(value.length());
    }

    /**
     * stored-char-length function
     */
    public static final Numeric stored_char_length(Variable value)
    {
        String string = value.toString();
        int length = string.length();

        // Drops trailing spaces only; leading and inner spaces still count. "ab  " gives 2, and
        // all-space or empty text gives 0.
        while ( length > 0 && string.charAt(length-1) == ' ' )
            length--;
        return new Numeric(length);
    }

    public static final Variable format(Variable value)
    {
        // Returns the Variable's format text, or a single space when it has none.
        String format = value.getFormat();
        if ( format != null )
            return new Variable(format);
        return new Variable(" ");
    }

    public static final Numeric addr(Variable value)
    {
        return new Numeric(value.getAddress());
    }

    public static final Comp2 log(Numeric value)
    {
        return new Comp2( Math.log(value.toDouble()) );
    }

    public static final Comp2 log10(Numeric value)
    {
        // Computed as ln(x) / ln(10). Zero gives negative infinity and a negative argument gives
        // NaN, as Math.log does.
        return new Comp2( Math.log(value.toDouble()) / LOGE10 );
    }

    public static final Variable lower_case(Variable value)
    {
        String result = value.toString();
        String uppercase = XOpenInternational.uppercase;
        String lowercase = XOpenInternational.lowercase;

        // The two tables are matched by position, so they are used only when both are present and
        // the same length. Otherwise Java's default-locale lowering applies.
        if ( uppercase == null || lowercase == null || uppercase.length() != lowercase.length() )
            return new Variable(result.toLowerCase());

        StringBuilder resultBuffer = new StringBuilder(result);
        // Each character found in the uppercase table is replaced by the lowercase character at
        // the same index; any other character is kept. indexOf takes the first match, so a
        // character listed twice maps by its first entry.
        for (int i=0; i<result.length(); i++)
        {
            char c = result.charAt(i);
            int x = uppercase.indexOf(c);
            if ( x >= 0 )
                resultBuffer.setCharAt(i, lowercase.charAt(x));
        }
        return new Variable(resultBuffer.toString());
    }

    /**
     * mod function
     */
    public static final Numeric mod(Numeric dividend, Numeric divisor)
    {
        // A zero divisor returns the shared Numeric.ZERO object itself, not a new zero.
        if ( divisor.compare(Numeric.ZERO) == 0 )
            return Numeric.ZERO;

        // mod = dividend - divisor * floor(dividend / divisor), so the result follows the
        // divisor's sign. Example: mod(-7, 3) = -7 - 3 * (-3) = 2.
        return Numeric.subGiving(dividend, Numeric.mulGiving(divisor, Intrinsic.integer(Numeric.divGiving(dividend, divisor))));
    }

    /**
     * rem function
     */
    public static final Numeric rem(Numeric dividend, Numeric divisor)
    {
        // A zero divisor gives a new zero Numeric.
        if ( divisor.isZero() )
            return new Numeric();

        // Truncation instead of floor, so the result follows the dividend's sign. Example: rem(-7,
        // 3) = -7 - 3 * (-2) = -1.
        return Numeric.subGiving(dividend, Numeric.mulGiving(divisor, Intrinsic.integer_part(Numeric.divGiving(dividend, divisor))));
    }

    public static final Numeric ord(Variable value)
    {
        char param = value.toChar();
        String collatingSequence = XOpenInternational.collatingSequence;
        // Without a collating sequence, or for a character not in it, the result is the character
        // code plus 1. Otherwise it is the 1-based position in the collating sequence.
        if ( collatingSequence == null )
            return new Numeric( ((int)param)+1 );
        // indexOf returns the earliest match, so a character repeated in the sequence reports its
        // first position.
        int x = collatingSequence.indexOf(param);
        if ( x >= 0 )
            return new Numeric( x+1 );
        return new Numeric( ((int)param)+1 );
    }

    /**
     * Seeded with 0 when the class loads, so without an explicit seed every run gives the same
     * sequence. One generator is shared by all callers.
     */
    private static Random random = new Random(0L);

    public static final Comp2 random()
    {
        return new Comp2( random.nextDouble() );
    }

    public static final Comp2 random(Variable seed)
    {
        // Replaces the shared generator with one seeded from the seed's double bit pattern, so an
        // equal seed restarts the same sequence. The first value of that new sequence is returned,
        // and later unseeded calls continue it.
        random = new Random( Double.doubleToLongBits(seed.toDouble()) );
        return random();
    }

    public static final Variable reverse(Variable value)
    {
        // StringBuilder.reverse keeps each surrogate pair in its original order.
        StringBuilder stringToReverse = new StringBuilder(value.toString()).reverse();

        return new Variable(stringToReverse.toString());
    }

    public static final Comp2 sin(Numeric value)
    {
        return new Comp2( Math.sin(value.toDouble()) );
    }

    public static final Comp2 sqrt(Numeric value)
    {
        return new Comp2( Math.sqrt(value.toDouble()) );
    }

    public static final Comp2 tan(Numeric value)
    {
        return new Comp2( Math.tan(value.toDouble()) );
    }

    public static final Variable upper_case(Variable value)
    {
        String result = value.toString();
        String uppercase = XOpenInternational.uppercase;
        String lowercase = XOpenInternational.lowercase;

        // Mirror of lower_case: the tables are used only as a same-length pair, with a
        // default-locale fallback.
        if ( uppercase == null || lowercase == null || uppercase.length() != lowercase.length() )
            return new Variable(result.toUpperCase());

        StringBuilder resultBuffer = new StringBuilder(result);
        for (int i=0; i<result.length(); i++)
        {
            char c = result.charAt(i);
            // Looks the character up in the lowercase table and substitutes the uppercase
            // character at the same index.
            int x = lowercase.indexOf(c);
            if ( x >= 0 )
                resultBuffer.setCharAt(i, uppercase.charAt(x));
        }
        return new Variable(resultBuffer.toString());
    }

    public static final void set_when_compiled(String compiled)
    {
        // Keeps only the first 21 characters; an argument shorter than 21 makes substring throw.
        WHEN_COMPILED = new Variable(compiled.substring(0,21));
    }

    public static final Variable when_compiled()
    {
        // Returns the cached object itself, so every caller shares one Variable.
        if ( WHEN_COMPILED != null )
            return WHEN_COMPILED;
        WHEN_COMPILED = new Variable("                     ");
        WHEN_COMPILED.setString("199704010000000000000"); // always this date
        return WHEN_COMPILED;
    }

    /**
     * Numeric arguments in the order the param calls added them, with arrays flattened; sum, mean,
     * median and the spread functions read only this vector.
     */
    private Vector<Numeric>     buildVector = null;
    /**
     * Alphanumeric arguments. min, max, ord_min and ord_max read it only when the numeric vector
     * is empty.
     */
    private Vector<Variable>    buildVectorAlphanum = null;
    /**
     * Working count set by each final function before it loops; it has no meaning between calls.
     */
    private int items = 0;

    public Intrinsic()
    {
        super();
        buildVector = new Vector<Numeric>();
        buildVectorAlphanum = new Vector<Variable>();
        items = 0;
    }

    /**
     *  the start of the parameter chain for a vector intrinsic function
     */
    static public final Intrinsic start(Numeric initial)
    {
        Intrinsic startVector = new Intrinsic();
        // Creates a collector and adds the first argument through param(Numeric).
        return startVector.param(initial);
    }

    /**
     *  the start of the parameter chain for a vector intrinsic function
     */
    static public final Intrinsic start()
    {
        return new Intrinsic();
    }

    /**
     * @returns the minimum (row 0) and maximum (row 1) index of each array dimension of the variable
     * @param root variable
     */
    private final int[][] totalElements(Variable root)
    {
        // Counts the Variables from root up through its parents that are arrays with maxIndex
        // above 1. A one-element array counts as no dimension.
        int dimensions = 0;
        int indices[][] = new int[2][];

        for (Variable examine=root; examine != null; examine = examine.parent)
        {
            if ( examine.maxIndex > 1 && examine.isArray() )
                dimensions++;
        }
        indices[0] = new int[dimensions];
        indices[1] = new int[dimensions];

        // The second pass fills from the last slot backward. The outermost ancestor, met last,
        // lands at index 0, and root's own dimension is last. Example: root occurring 3 times
        // inside a group occurring 5 times gives maxima [5, 3].
        dimensions = indices[0].length-1;
        for (Variable examine=root; examine != null; examine = examine.parent)
        {
            if ( examine.maxIndex > 1 && examine.isArray() )
            {
                indices[0][dimensions] = examine.minIndex;
                indices[1][dimensions--] = examine.maxIndex;
            }
        }
        return indices;
    }

    /**
     * get the starting index, i.e. the minimum of every dimension
     */
    private final int[] startIndex(int[][] minsmaxes)
    {
        // Copies the minimums so the counters can change without touching the bounds.
        int[] indices = new int[minsmaxes[0].length];
        for (int n=0; n<indices.length; n++)
            indices[n] = minsmaxes[0][n];
        return indices;
    }

    /**
     * adjust an index to the next value to be applied
     */
    private final boolean nextIndex(int[] counters, int[][] minsmaxes)
    {
        // Counts like an odometer with the last dimension fastest. An index past its maximum
        // resets to its minimum and carries into the one before. The return is false once the
        // carry passes the first dimension, after every combination. Example: bounds 1..2 and 1..3
        // from [1,1] go [1,2], [1,3], [2,1], [2,2], [2,3], then false. With no dimensions it
        // returns false at once.
        int n = counters.length-1;
        while ( n >= 0 )
        {
            if ( ++counters[n] > minsmaxes[1][n] ) // overflow
            {
                counters[n] = minsmaxes[0][n];
                n--;
            }
            else // no need to carry
                break;
        }
        return (n >= 0);
    }

    /**
     * add a parameter to the list of available values
     */
    public final Intrinsic param(Numeric value)
    {
        // A value with no array dimension, or with flag bit 0x40000 set, is added as one element.
        // Otherwise every subscript combination is added in the order nextIndex produces, each
        // through numericSubscript.
        int[][] indices = totalElements(value);
        // When Cache.forbid is set, Variable.cleanArray runs on the array child before any element
        // is read.
        if ( Cache.forbid && value.arrayChild != null )
        {
            Variable.cleanArray(value.arrayChild, true);
        }

        if ( indices[0].length == 0 || (value.flagBits & 0x40000) != 0 )
            buildVector.addElement(value);
        else
        {
            int[] counters = startIndex(indices);
            do
            {
                buildVector.addElement(value.numericSubscript(counters));
            }
            while ( nextIndex(counters, indices) );
        }
        return this;
    }

    /**
     * add a parameter to the list of available values
     */
    public final Intrinsic param(Numeric value, int[] subs)
    {
        int[][] indices = totalElements(value);
        if ( Cache.forbid && value.arrayChild != null )
        {
            Variable.cleanArray(value.arrayChild, true);
        }

        // Subscripts pair with dimensions from the outermost. A non-zero subscript pins its
        // dimension to that index; zero keeps the full range; subscripts beyond the dimension
        // count are ignored. Example: dimensions 1..5 and 1..3 with subs {2, 0} add (2,1), (2,2)
        // and (2,3).
        int l = subs.length;
        if ( indices[0].length < l )
            l = indices[0].length;
        for (int i=0; i<l; i++)
        {
            if ( subs[i] != 0 )
            {
                indices[0][i] = subs[i];
                indices[1][i] = subs[i];
            }
        }

        // The do-while always runs once, so with no array dimension one element is still added
        // with an empty subscript list.
        int[] counters = startIndex(indices);
        do
        {
            buildVector.addElement(value.numericSubscript(counters));
        }
        while ( nextIndex(counters, indices) );
        return this;
    }

    /**
     * add a parameter to the list of available values
     */
    public final Intrinsic param(int value)
    {
        buildVector.addElement(new Numeric(value));
        return this;
    }

    /**
     * add a parameter to the list of available values
     */
    public final Intrinsic param(String value)
    {
        buildVectorAlphanum.addElement(new Variable(value));
        return this;
    }

    /**
     * add a parameter to the list of available values
     */
    public final Intrinsic param(Variable value)
    {
        // For an array, Numeric instances go to the numeric vector element by element and any
        // other type to the alphanumeric vector. A value with no array dimension goes to the
        // alphanumeric vector whatever its type. Unlike param(Numeric), there is no Cache.forbid
        // step here.
        int[][] indices = totalElements(value);
        int[] counters = startIndex(indices);

        if ( indices[0].length > 0 )
        {
            do
            {
                if ( value instanceof Numeric )
                    buildVector.addElement(value.numericSubscript(counters));
                else
                    buildVectorAlphanum.addElement(value.subscript(counters));
            }
            while ( nextIndex(counters, indices) );
        }
        else
        {
            buildVectorAlphanum.addElement(value);
        }
        return this;
    }

    /**
     * add a parameter to the list of available values
     */
    public final Intrinsic param(Variable value, int[] subs)
    {
        // Same subscript pinning as param(Numeric, int[]), with each element routed by type as in
        // param(Variable). The loop runs once even with no dimensions.
        int[][] indices = totalElements(value);
        int l = subs.length;
        if ( indices[0].length < l )
            l = indices[0].length;
        for (int i=0; i<l; i++)
        {
            if ( subs[i] != 0 )
            {
                indices[0][i] = subs[i];
                indices[1][i] = subs[i];
            }
        }

        int[] counters = startIndex(indices);
        do
        {
            if ( value instanceof Numeric )
                buildVector.addElement(value.numericSubscript(counters));
            else
                buildVectorAlphanum.addElement(value.subscript(counters));
        }
        while ( nextIndex(counters, indices) );
        return this;
    }

    /**
     * return the sum
     */
    public final Numeric sum()
    {
        // Adds each element into a new zero, so no arguments give zero and the collected elements
        // are left as they were.
        items = buildVector.size();

        Numeric result = new Numeric();
        for (int i=0; i<items; i++) {
            Numeric element = buildVector.elementAt(i);
            result.add(element);
        }
        return result;
    }

    /**
     * return the mean
     */
    public final Numeric mean()
    {
        // Arithmetic mean: the sum divided by the element count.
        Numeric sumResult = sum();
        return Numeric.divGiving(sumResult, new Numeric(buildVector.size()));
    }

    /**
     * return the standard deviation
     */
    public final Comp2 standard_deviation()
    {
        // Fewer than two values give 0.
        if ( buildVector.size() <= 1 )
            return new Comp2(0.0f);

        Numeric meanResult = mean();

        Numeric total = new Numeric();
        for (int i=0; i<buildVector.size(); i++)
        {
            Numeric portion = Numeric.subGiving(buildVector.elementAt(i), meanResult);
            portion = Numeric.mulGiving(portion, portion);
            total = Numeric.addGiving(total, portion);
        }

        // Divides by n, not n - 1, so this is the population form. Example: 2 and 4 give mean 3,
        // squared deviations 1 and 1, 2 / 2 = 1 and a root of 1. The square root is taken in
        // double.
        total = Numeric.divGiving(total, new Numeric(buildVector.size()));
        return new Comp2( Math.sqrt(total.toDouble()) );
    }

    /**
     * returns the variance
     */
    public final Numeric variance()
    {
        // Fewer than two values give a new zero.
        if ( buildVector.size() <= 1 )
            return new Numeric();

        Numeric meanResult = mean();

        Numeric total = new Numeric();
        for (int i=0; i<buildVector.size(); i++)
        {
            Numeric portion = Numeric.subGiving(buildVector.elementAt(i), meanResult);
            portion = Numeric.mulGiving(portion, portion);
            total = Numeric.addGiving(total, portion);
        }

        // Population variance, dividing by n. Example: 2, 4 and 6 give mean 4, squared deviations
        // 4, 0 and 4, and 8 / 3.
        total = Numeric.divGiving(total, new Numeric(buildVector.size()));
        return total;
    }

    private final Numeric elementAt(int n)
    {
        return buildVector.elementAt(n);
    }

    private final Variable elementAtAlphanum(int n)
    {
        return buildVectorAlphanum.elementAt(n);
    }

    /**
     * return the position of the minimum
     */
    public final Numeric ord_min()
    {
        // Uses the numeric vector whenever it has elements, and the alphanumeric vector only
        // otherwise; no arguments at all give zero. Only a strictly smaller value replaces the
        // current minimum, so the earliest of equal minima wins. The result is its 1-based
        // position: 5, 2, 2 gives 2.
        items = buildVector.size();
        if ( items <= 0 )
        {
            items = buildVectorAlphanum.size();
            if ( items <= 0 )
                return new Numeric();
            int min = 0;
            Variable minVariable = elementAtAlphanum(0);
            for (int i=1; i<items; i++)
            {
                if ( elementAtAlphanum(i).compare(minVariable) < 0 )
                {
                    min = i;
                    minVariable = elementAtAlphanum(i);
                }
            }
            return new Numeric(min+1);
        }

        int min = 0;
        Numeric minNumeric = elementAt(0);
        for (int i=1; i<items; i++)
        {
            if ( elementAt(i).compare(minNumeric) < 0 )
            {
                min = i;
                minNumeric = elementAt(i);
            }
        }
        return new Numeric(min+1);
    }

    /**
     * return the position of the maximum
     */
    public final Numeric ord_max()
    {
        // Same choice of vector as ord_min. Only a strictly larger value wins, so 1, 9, 9 gives 2,
        // the earliest maximum.
        items = buildVector.size();
        if ( items <= 0 )
        {
            items = buildVectorAlphanum.size();
            if ( items <= 0 )
                return new Numeric();
            int max = 0;
            Variable maxVariable = elementAtAlphanum(0);
            for (int i=1; i<items; i++)
            {
                if ( elementAtAlphanum(i).compare(maxVariable) > 0 )
                {
                    max = i;
                    maxVariable = elementAtAlphanum(i);
                }
            }
            return new Numeric(max+1);
        }
        int max = 0;
        Numeric maxNumeric = elementAt(0);
        for (int i=1; i<items; i++)
        {
            if ( elementAt(i).compare(maxNumeric) > 0 )
            {
                max = i;
                maxNumeric = elementAt(i);
            }
        }
        return new Numeric(max+1);
    }

    /**
     * return the minimum
     */
    public final Variable min()
    {
        // Returns the stored element object itself, not a copy. No arguments give a new zero
        // Numeric, and alphanumeric elements are used only when no numeric one was added.
        items = buildVector.size();

        if ( items <= 0 ) {
            items = buildVectorAlphanum.size();
            if ( items <= 0 )
                return new Numeric();

            Variable minVariable = elementAtAlphanum(0);
            for (int i=1; i<items; i++)
            {
                if ( elementAtAlphanum(i).compare(minVariable) < 0 )
                {
                    minVariable = elementAtAlphanum(i);
                }
            }
            return minVariable;
        }

        Numeric minNumeric = elementAt(0);
        for (int i=1; i<items; i++)
        {
            if ( elementAt(i).compare(minNumeric) < 0 )
            {
                minNumeric = elementAt(i);
            }
        }
        return minNumeric;
    }

    /**
     * return the maximum
     */
    public final Variable max()
    {
        // Same rules as min, keeping the earliest of equal maxima.
        items = buildVector.size();
        if ( items <= 0 )
        {
            items = buildVectorAlphanum.size();
            if ( items <= 0 )
                return new Numeric();

            Variable maxVariable = elementAtAlphanum(0);
            for (int i=1; i<items; i++)
            {
                if ( elementAtAlphanum(i).compare(maxVariable) > 0 )
                {
                    maxVariable = elementAtAlphanum(i);
                }
            }
            return maxVariable;
        }
        Numeric maxNumeric = elementAt(0);
        for (int i=1; i<items; i++)
        {
            if ( elementAt(i).compare(maxNumeric) > 0 )
            {
                maxNumeric = elementAt(i);
            }
        }
        return maxNumeric;
    }

    /**
     * return the maximum
     */
    public final Numeric nummax()
    {
        // The cast relies on max returning a Numeric, which it does whenever any numeric argument
        // was added.
        return (Numeric)max();
    }

    /**
     * return the minimum
     */
    public final Numeric nummin()
    {
        return (Numeric)min();
    }

    /**
     * return the average between the maximum and minimum
     */
    public final Numeric midrange()
    {
        // (min + max) / 2; values 3, 9 and 5 give 6.
        return Numeric.divGiving(Numeric.addGiving(nummin(), nummax()), new Numeric(2));
    }

    /**
     * return the difference between the maximum and minimum
     */
    public final Numeric range()
    {
        // max - min; values 3, 9 and 5 give 6.
        return Numeric.subGiving(nummax(), nummin());
    }

    /**
     * return the median
     */
    public final Numeric median()
    {
        items = buildVector.size();
        if ( items <= 0 )
            return new Numeric();
        // Sorts a separate array of the same references, so the collected order used by ord_min
        // and ord_max stays unchanged.
        Numeric[] a = new Numeric[items];
        for (int i=0; i<items; i++)
            a[i] = elementAt(i);
        quicksort(a, 0, items-1);
        // An odd count returns the middle element object itself. An even count averages the two
        // middle values: 4, 1, 3, 2 sorts to 1, 2, 3, 4 and gives (2 + 3) / 2 = 2.5.
        if ( (items & 1) == 1 )
        {
            Numeric result = a[items/2];
            a = null;
            return result;
        }
        int pos = items/2;
        Numeric result = Numeric.divGiving(Numeric.addGiving(a[pos], a[pos-1]), new Numeric(2));
        a = null;
        return result;
    }

    /**
     * sort the array using a simple quicksort algorithm
     */
    private final void quicksort(Numeric[] a, int l, int r)
    {
        // Partitions around the rightmost element. i scans up for an element not below the pivot,
        // and j scans down for one not above it. The two are swapped until they cross; the pivot
        // then moves to i, its final place, and each side is sorted recursively.
        if ( r > l )
        {
            Numeric v = a[r];
            int i = l-1;
            int j = r;
            while ( true )
            {
                while ( i < r && a[++i].compare(v) < 0 )
                    ;
                while ( j > 0 )
                    if ( a[--j].compare(v) <= 0 )
                        break;
                if ( i >= j )
                    break;
                Numeric temp = a[i];
                a[i] = a[j];
                a[j] = temp;
            }
            {
                Numeric temp = a[i];
                a[i] = a[r];
                a[r] = temp;
            }
            quicksort(a, l, i-1);
            quicksort(a, i+1, r);
        }
    }

    public static final Numeric numval_c_ebcdic(Variable value)
    {
    	// Calls setIbmNumericMove(false) on the caller's Variable, a change that lasts beyond this
    	// call, then parses as numval_c. The other two variants do the same.
    	value.setIbmNumericMove(false);
    	return numval_c(value);
    }

    public static final Numeric numval_c_ebcdic(Variable value, Variable currency)
    {
    	value.setIbmNumericMove(false);
    	return numval_c(value, currency);
    }

    public static final Numeric numval_ebcdic(Variable value)
    {

    	value.setIbmNumericMove(false);
    	return numval(value);

    }

    public static final Numeric numval(Variable value)
    {
        // Trailing sign notation is turned into a leading minus before Numeric parses the text.
        // CR, DB, or a '-' after the first character, cut the text at that marker and prefix '-'.
        // A '+' after the first character is cut off with what follows, and a sign in the first
        // position is left for Numeric to read. Example: "12.50CR" becomes "-12.50" and "7-"
        // becomes "-7". CR and DB are matched in upper case only.
        String args1 = value.toNumericString();
        args1 = args1.trim();
        int i;
        if ((i = args1.indexOf("CR")) >= 0)
            args1 = "-" + args1.substring(0, i);
        else if ((i = args1.indexOf("DB")) >= 0)
            args1 = "-" + args1.substring(0, i);
        else if ((i = args1.indexOf("+")) > 0)
            args1 = args1.substring(0, i);
        else if ((i = args1.indexOf("-")) > 0)
            args1 = "-" + args1.substring(0, i);
        return new Numeric(args1);
    }

    public static final Numeric test_numval(Variable value)
    {
        // Grouping characters are removed first; the backslash makes replaceAll match the grouping
        // character literally. The text must then fit one of two layouts, each with up to 18
        // integer and 18 fraction digits around the current decimal character: a sign before the
        // number, or a sign, CR or DB after it.
        char decSym = Memory.getGlobalDecimal();
        char comSym = Memory.getGlobalComma();
        String comRep = "\\" + comSym;
        String argS = value.toString().replaceAll(comRep, "");

        Pattern numval1 = Pattern.compile("^(\\s*)?(\\+|-)?(\\s*)?[0-9]{0,18}(\\" + decSym + "[0-9]{0,18})?(\\s*)?$",
            Pattern.CASE_INSENSITIVE);

        Pattern numval2 = Pattern.compile("^(\\s*)?[0-9]{0,18}(\\" + decSym + "[0-9]{0,18})?(\\s*)?(\\+|-|CR|DB)?(\\s*)$",
            Pattern.CASE_INSENSITIVE);

        return new Numeric(numval_format(value, argS, numval1, numval2));
    }

    public static final Numeric test_numval_c(Variable value)
    {
        // Uses the global currency character as the currency argument.
        return new Numeric(test_numval_c(value, new Variable(Character.valueOf(Memory.getGlobalCurrency()))));
    }

    public static final Numeric test_numval_c(Variable value, Variable currency)
    {
        String curSym = currency.toString().trim();
        char decSym = Memory.getGlobalDecimal();
        char comSym = Memory.getGlobalComma();
        String comRep = "\\" + comSym;
        String argS = value.toString().replaceAll(comRep, "");

        // A currency text containing a digit, '+', ',', '-' or '.' gives -1 at once, before any
        // layout is checked.
        Pattern curChk = Pattern.compile("[0-9\\+-\\.,]");
        Matcher curMat = curChk.matcher(curSym);
        if (curMat.find())
            return new Numeric(-1);

        // The currency text may follow a leading sign in the first layout and may open the second
        // layout, surrounded by optional spaces in both.
        Pattern numval1 = Pattern.compile(
            "^(\\s*)?(\\+|-)?(\\s*)?(\\" + curSym + ")?(\\s*)?[0-9]{0,18}(\\" + decSym + "[0-9]{0,18})?(\\s*)?$",
            Pattern.CASE_INSENSITIVE);
        Pattern numval2 = Pattern.compile("^(\\s*)?(\\" + curSym + ")?(\\s*)?[0-9]{0,18}(\\" + decSym
            + "[0-9]{0,18})?(\\s*)?(\\+|-|CR|DB)?(\\s*)$", Pattern.CASE_INSENSITIVE);
        return new Numeric(numval_format(value, argS, numval1, numval2));
    }

    /**
     * checks the text against the two accepted numval layouts; 0 when valid
     */
    public static Numeric numval_format(Variable value, String argS, Pattern numval1, Pattern numval2)
    {
        // Blank text gives the value's length plus 1.
        if (argS.isBlank())
            return new Numeric(value.length() + 1);

        char decSym = Memory.getGlobalDecimal();
        char curSym = Memory.getGlobalCurrency();

        Matcher match1 = numval1.matcher(argS);
        Matcher match2 = numval2.matcher(argS);

        // 0 means the text fits either layout. Otherwise the result is a 1-based position. For
        // text of digits and spaces only, it is the first non-space after the first run of spaces:
        // "12 34" gives 4. For other text it is the first character outside the allowed class, or
        // length plus 1 when every character is allowed. The global decimal and currency
        // characters are used here, not the currency argument.
        if (!match1.find() && !match2.find())
        {
            Pattern numval3 = Pattern.compile("^[\\d\\s]+$", Pattern.CASE_INSENSITIVE);
            Matcher match3 = numval3.matcher(argS);

            if (match3.find())
            {
                int s = argS.indexOf(' ');
                while (argS.charAt(s) == ' ')
                    s++;
                return new Numeric(++s);
            }

            // The allowed class covers digits, whitespace, the decimal and currency characters,
            // '+', '-' and the letters C, R, D and B in any case, each matched singly.
            Pattern firstCh = Pattern.compile("[^0-9|\\s|\\" + decSym + "|\\" + curSym + "|\\+|-|CR|DB]",
                Pattern.CASE_INSENSITIVE);
            Matcher match4 = firstCh.matcher(argS);

            if (match4.find())
                return new Numeric(match4.start() + 1);

            return new Numeric(value.length() + 1);
        }

        return new Numeric(0);
    }

    public static final Numeric numval_c(Variable value)
    {
        try
        {
            // Same sign rewriting as numval. Unlike numval, any exception while parsing gives
            // zero.
            String args1 = value.toNumericString().trim();
            int i;
            if ((i = args1.indexOf("CR")) >= 0)
                args1 = "-" + args1.substring(0, i);
            else if ((i = args1.indexOf("DB")) >= 0)
                args1 = "-" + args1.substring(0, i);
            else if ((i = args1.indexOf("+")) > 0)
                args1 = args1.substring(0, i);
            else if ((i = args1.indexOf("-")) > 0)
                args1 = "-" + args1.substring(0, i);
            return new Numeric(args1);
        }
        catch (Exception t)
        {
            return new Numeric();
        }
    }

    public static final Numeric numval_c(Variable value, Variable currency)
    {
        try
        {
            // The currency argument is not read; the text is handled exactly as in the
            // one-argument form.
            String args1 = value.toNumericString().trim();
            int i;
            if ((i = args1.indexOf("CR")) >= 0)
                args1 = "-" + args1.substring(0, i);
            else if ((i = args1.indexOf("DB")) >= 0)
                args1 = "-" + args1.substring(0, i);
            else if ((i = args1.indexOf("+")) > 0)
                args1 = args1.substring(0, i);
            else if ((i = args1.indexOf("-")) > 0)
                args1 = "-" + args1.substring(0, i);
            return new Numeric(args1);
        }
        catch (Exception t)
        {
            return new Numeric();
        }
    }

    /**
     * present value: the first parameter is the rate, the rest are the amounts
     */
    public final Comp2 present_value()
    {
        items = buildVector.size();

        // The first collected value is the rate r. Amount i, counted from 1, is divided by (1 +
        // r)^i. Example: rate 0.1 with amounts 110 and 121 gives 110 / 1.1 + 121 / 1.21 = 100 +
        // 100 = 200.
        double arg1 = elementAt(0).toDouble();
        double total = 0;

        // A rate below -1 gives 0.
        if ( arg1 < -1.0 )
            return new Comp2(0.0f);
        for (int i=1; i<items; i++)
        {
            total += (elementAt(i).toDouble() / Math.pow(1.0+arg1, i));
        }
        return new Comp2(total);
    }

    public static final Variable soundex(Variable value)
    {
        // Builds a four-character code: the first character upper-cased, then up to three digits
        // for the consonants that follow, with spaces where fewer were found. Vowels, H, W, Y and
        // anything else not listed add nothing. Example: "Robert" gives "R163".
        StringBuilder result = new StringBuilder("    ");
        try
        {

            String setOriginal = value.toString();
            String original = setOriginal.toUpperCase();
            result.setCharAt(0, original.charAt(0));
            char sourceChar = ' ';
            int dest = 1;
            int source = 1;

            while (dest < 4 && source < original.length())
            {
                sourceChar = original.charAt(source);
                switch (sourceChar)
                {
                case 'B':
                case 'F':
                case 'P':
                case 'V':
                    result.setCharAt(dest, '1');
                    dest++;
                    break;
                case 'C':
                case 'G':
                case 'J':
                case 'K':
                case 'Q':
                case 'S':
                case 'X':
                case 'Z':
                    result.setCharAt(dest, '2');
                    dest++;
                    break;
                case 'D':
                case 'T':
                    result.setCharAt(dest, '3');
                    dest++;
                    break;
                case 'L':
                    result.setCharAt(dest, '4');
                    dest++;
                    break;
                case 'M':
                case 'N':
                    result.setCharAt(dest, '5');
                    dest++;
                    break;
                case 'R':
                    result.setCharAt(dest, '6');
                    dest++;
                    break;
                }
                // Skips the whole run of the character just handled, so "LL" adds one digit, while
                // neighbours that share a digit, such as "CK", add one each. Running off the end
                // makes charAt throw, and the catch returns what was built; empty text gives four
                // spaces.
                while (sourceChar == original.charAt(source))
                    source++;
            }
        }
        catch (Exception e)
        {
        }
        return new Variable(result.toString());
    }

    // free intrinsics
    static public final Numeric PI = new Numeric(
        "3.1415926535897932384626433832795028841971693993751058209749445923078164062862089986280348253421170679");
    /**
     * PI keeps far more digits than a double can hold; E is a double. pi() and e() return these
     * shared objects.
     */
    static public final Comp2 E = new Comp2(2.718281828459045);

    public static final Numeric pi()
    {
        return PI;
    }

    public static final Comp2 e()
    {
        return E;
    }

    public static final Comp2 exp(Numeric value)
    {
        return new Comp2(Math.exp(value.toDouble()));
    }

    public static final Comp2 exp10(Numeric value)
    {
        return new Comp2(Math.pow(10.0, value.toDouble()));
    }

    public static final Numeric sign(Numeric value)
    {
        // Compares with ZERO and gives -1, 0 or 1.
        int result = value.compare(ZERO);
        if (result < 0)
            return new Numeric(-1);
        if (result > 0)
            return new Numeric(1);
        return new Numeric();
    }

    public static final Numeric abs(Numeric value)
    {
        // A non-negative value is copied; a negative one is subtracted from a new zero.
        int result = value.compare(ZERO);
        if (result >= 0)
            return new Numeric(value);
        return new Numeric().sub(value);
    }

    public static final Numeric allocated_occurances(Variable value)
    {
        return new Numeric(value.occurs());
    }

    public static final Variable character_national(Numeric ordinal)
    {
        // Unlike characterNational, gives a single byte (the low eight bits of ordinal-1) and
        // leaves the international flag unset.
        char x = (char) (ordinal.toInt() - 1);
        return new Variable(new byte[]
        {
            (byte) x
        });
    }

    public static final Numeric year_to_yyyy(Numeric value)
    {
        // The default window is 50 years.
        return year_to_yyyy(value, new Numeric(50));
    }

    /**
     * @param value
     *            year whose last two digits are used
     * @param window
     *            years past the current year that still count as this century
     */
    public static final Numeric year_to_yyyy(Numeric value, Numeric window)
    {
        // get the current year
        Calendar today = getCurrentCalendar();

        // Comes from getCurrentCalendar, so a date override shifts the window.
        int year = today.get(Calendar.YEAR);

        int arg1Int = value.toInt();
        int arg2Int = window.toInt();
        // Only the last two digits of the argument count. The window ends at the current year plus
        // the window. A two-digit year above the end year's last two digits goes in the century
        // before the end year's; any other goes in the end year's own century. Example: end year
        // 2070 maps 75 to 1975, and 70 and 05 to 2070 and 2005.
        int lowOrder = arg1Int % 100;
        int maxYear = year + arg2Int;
        int maxYearLowOrder = maxYear % 100;

        // use the last century
        if (lowOrder > maxYearLowOrder)
            return new Numeric((maxYear / 100 - 1) * 100 + lowOrder);

        // else use this century
        return new Numeric((maxYear / 100) * 100 + lowOrder);
    }

    public static final Variable standard_compare(Variable left, Variable right)
    {
        return standard_compare(left, right, new Numeric(3));
    }

    /**
     * The third argument is ignored. The result is one character: '<', '>' or '='.
     */
    public static final Variable standard_compare(Variable left, Variable right, Numeric unused)
    {
        int result = left.compare(right);
        if (result < 0)
            return new Variable("<");
        if (result > 0)
            return new Variable(">");
        return new Variable("=");
    }

    public static final Comp2 numval_f(Variable value)
    {
        String arg1s = value.toNumericString();
        arg1s = arg1s.trim();
        int i = -1;

        do
        {
            // Each space the forward scan finds is cut out, and the scan resumes just past that
            // point.
            i = arg1s.indexOf(' ', i + 1);
            if (i >= 0)
            {
                String left = null;
                String right = null;
                try
                {
                    left = arg1s.substring(0, i);
                }
                catch (Exception e)
                {
                }
                try
                {
                    right = arg1s.substring(i + 1);
                }
                catch (Exception e)
                {
                }
                arg1s = left + right;
            }
        }
        while (i >= 0);
        i = -1;
        do
        {
            // Each comma becomes a period, so "1,5" reads as 1.5. The length does not change, so
            // the scan misses nothing.
            i = arg1s.indexOf(',', i + 1);
            if (i >= 0)
            {
                String left = null;
                String right = null;
                try
                {
                    left = arg1s.substring(0, i);
                }
                catch (Exception e)
                {
                }
                try
                {
                    right = arg1s.substring(i + 1);
                }
                catch (Exception e)
                {
                }
                arg1s = left + "." + right;
            }
        }
        while (i >= 0);

        double d = 0;
        try
        {
            // Double.valueOf also accepts exponent forms such as 1.5E3. Unparsable text leaves d
            // at 0.
            d = Double.valueOf(arg1s).doubleValue();
        }
        catch (Exception e)
        {
        }
        return new Comp2(d);
    }

    public static final Numeric lowest_algebraic(Numeric value)
    {
        return new Numeric( Variable.LOW_VALUES.special(value) );
    }

    public static final Numeric highest_algebraic(Numeric value)
    {
        return new Numeric( Variable.HIGH_VALUES.special(value) );
    }

    public static final Numeric lowest_algebraic(Variable value)
    {
        if ( !value.isTypeNumericEdited() )
            return new Numeric( Variable.LOW_VALUES.special(value) );

        // A numeric-edited item is measured through surrogate(). A failing attempt is repeated
        // once with the same call before falling back to zero.
        try
        {
            return new Numeric( Variable.LOW_VALUES.special(value.surrogate()) );
        }
        catch (Exception e)
        {
            try
            {
                return new Numeric( Variable.LOW_VALUES.special(value.surrogate()) );
            }
            catch (Exception e2)
            {
                return new Numeric();
            }
        }
    }

    public static final Numeric highest_algebraic(Variable value)
    {
        // Same handling as lowest_algebraic, using HIGH_VALUES.
        if ( !value.isTypeNumericEdited() )
            return new Numeric( Variable.HIGH_VALUES.special(value) );

        try
        {
            return new Numeric( Variable.HIGH_VALUES.special(value.surrogate()) );
        }
        catch (Exception e)
        {
            try
            {
                return new Numeric( Variable.HIGH_VALUES.special(value.surrogate()) );
            }
            catch (Exception e2)
            {
                return new Numeric();
            }
        }
    }

    public static final Numeric date_to_yyyymmdd(Numeric value)
    {
        return date_to_yyyymmdd(value, new Numeric(50));
    }

    public static final Numeric date_to_yyyymmdd(Numeric value, Numeric window)
    {
        // Keeps the last six digits, left-padded, as yymmdd. yy is widened through year_to_yyyy
        // with the same window, and the four-digit year plus the mmdd remainder is passed to
        // Numeric with the "99999999" argument. Example: 50101 splits into yy 05 and remainder
        // 0101.
        String remainder = "000000" + value.toInt();
        remainder = remainder.substring(remainder.length() - 6);
        Numeric year = new Numeric(remainder.substring(0, 2));
        remainder = remainder.substring(2);
        Numeric newYearNumeric = year_to_yyyy(year, window);
        String newYearString = Utilities.format(newYearNumeric.toInt(),4);
        return new Numeric("99999999", newYearString + remainder);
    }

    public static final Numeric day_to_yyyyddd(Numeric value)
    {
        return day_to_yyyyddd(value, new Numeric(50));
    }

    public static final Numeric day_to_yyyyddd(Numeric value, Numeric window)
    {
        // Same as date_to_yyyymmdd for five-digit yyddd: yy is widened and the three-digit day of
        // the year is kept.
        String remainder = "00000" + value.toInt();
        remainder = remainder.substring(remainder.length() - 5);
        Numeric year = new Numeric(remainder.substring(0, 2));
        remainder = remainder.substring(2);
        Numeric newYearNumeric = year_to_yyyy(year, window);
        String newYearString = Utilities.format(newYearNumeric.toInt(),4);
        return new Numeric("9999999", newYearString + remainder);
    }

    public static final Variable sr_current_date()
    {
        Calendar today = getCurrentCalendar();
        StringBuilder result = new StringBuilder(8);
        // MM/DD/YY from getCurrentCalendar, with the year taken modulo 100.
        int year = today.get(Calendar.YEAR) % 100;
        result.append (
            Utilities.format(today.get(Calendar.MONTH) + 1,2) + '/' +
            Utilities.format(today.get(Calendar.DATE),2)       + '/' +
            Utilities.format(year,2)
        );
        return new Variable(result.toString());
    }

    public static final String sr_current_julian_date()
    {
        Calendar today = getCurrentCalendar();
        StringBuilder result = new StringBuilder(8);
        // The year minus 1900, as three digits, followed by the three-digit day of the year; a
        // year after 1999 therefore starts with 1.
        result.append (
            Utilities.format(today.get(Calendar.YEAR) - 1900,3) +
            Utilities.format(today.get(Calendar.DAY_OF_YEAR),3)
        );
        return result.toString();
    }

    public static final Numeric sr_time_of_day()
    {
        // HHMMSS text from sr_current_julian_time, passed with the "999999" argument.
        return new Numeric( "999999", sr_current_julian_time() );
    }

    public static final String sr_current_julian_time()
    {
        Calendar today = getCurrentCalendar();
        StringBuilder result = new StringBuilder(6);
        result.append (
            Utilities.format(today.get(Calendar.HOUR_OF_DAY),2) +
            Utilities.format(today.get(Calendar.MINUTE),2)      +
            Utilities.format(today.get(Calendar.SECOND), 2)
        );
        return result.toString();
    }

    public static final Variable sr_current_time()
    {
        Calendar today = getCurrentCalendar();
        StringBuilder result = new StringBuilder(6);
        result.append (
            Utilities.format(today.get(Calendar.HOUR_OF_DAY),2) + ':' +
            Utilities.format(today.get(Calendar.MINUTE),2)      + ':' +
            Utilities.format(today.get(Calendar.SECOND), 2)
        );
        return new Variable(result.toString());
    }

    public static final Variable trim(Variable value)
    {
        // String.trim removes every character at or below U+0020 from both ends, including tabs
        // and newlines.
        String result = value.toString().trim();
        return new Variable(result.toString());
    }

    /**
     * @param qual 1 trims leading, 2 trailing spaces
     */
    public static final Variable trim(Variable value, int qual) {
        // \s matches any whitespace, not only spaces. A qual other than 1 or 2 returns the text
        // untrimmed.
        String result = value.toString();
        if ( qual == 1 )
            return new Variable(result.replaceAll("^\\s+", ""));
        if ( qual == 2 )
            return new Variable(result.replaceAll("\\s+$", ""));
        return new Variable(result.toString());
    }

    /***************************************************
    * Add Duration, Subtract Duration and Find Duration
    ****************************************************/
    private static boolean strict_as400_add_duration = true;
    /**
     * The unit codes reuse Calendar field numbers so they go straight to Calendar.add and get.
     * MICROSECONDS has its own code because Calendar has no such field. find_duration and
     * extract_date_time switch on these codes.
     */
    public static final int YEARS = Calendar.YEAR;
    public static final int MONTHS = Calendar.MONTH;
    public static final int DAYS = Calendar.DAY_OF_MONTH;
    public static final int HOURS = Calendar.HOUR_OF_DAY;
    public static final int MINUTES = Calendar.MINUTE;
    public static final int SECONDS = Calendar.SECOND;
    public static final int MICROSECONDS = 9998;
    /**
     * Aliases for the DateFormat styles; getStyle returns the same values.
     */
    public static final int SHORT = DateFormat.SHORT;
    public static final int MEDIUM = DateFormat.MEDIUM;
    public static final int LONG = DateFormat.LONG;
    public static final int FULL = DateFormat.FULL;

    public static final Variable add_duration(Variable value, int years, int months, int days,
        int hours, int minutes, int seconds, int microseconds)
    {
        // The strict flag is private and never changed in this class, so negative amounts always
        // become positive here and adding never moves backward.
        if ( strict_as400_add_duration ) {
            if ( years < 0 ) years = -years;
            if ( months < 0 ) months = -months;
            if ( days < 0 ) days = -days;
            if ( hours < 0 ) hours = -hours;
            if ( minutes < 0 ) minutes = -minutes;
            if ( seconds < 0 ) seconds = -seconds;
            if ( microseconds < 0 ) microseconds = -microseconds;
        }

        Date dateObject = value.getDate();
        GregorianCalendar greg = new GregorianCalendar();
        greg.setTime(dateObject);

        // Fields are added from largest to smallest, which matters at month ends. Adding one month
        // to the 31st clamps to the shorter month's last day before the day is added.
        if ( years != 0 ) greg.add(YEARS, years);
        if ( months != 0 ) greg.add(MONTHS, months);
        if ( days != 0 ) greg.add(DAYS, days);
        if ( hours != 0 ) greg.add(HOURS, hours);
        if ( minutes != 0 ) greg.add(MINUTES, minutes);
        if ( seconds != 0 ) greg.add(SECONDS, seconds);
        // Whole milliseconds only, by integer division of the microseconds by 1000.
        if ( microseconds != 0 ) greg.add(GregorianCalendar.MILLISECOND,microseconds/1000);

        // The result takes the input's length and, when present, its format.
        Variable result = Variable.newVariableOfSize(value.length());
        String format = value.getFormat();
        if ( format != null )
            result.setFormat(format);

        // When microseconds were given, the calendar's milliseconds are cleared and move gets the
        // microsecond amount times 1000 as nanoseconds. If that move throws, the milliseconds are
        // added again and the plain move is used.
        if ( microseconds != 0 )
        {
            try
            {
                int nanos = microseconds * 1000;
                greg.set(GregorianCalendar.MILLISECOND, 0);
                result.move(greg, nanos);
            }
            catch (Exception e)
            {
                microseconds = microseconds/1000;
                greg.add(GregorianCalendar.MILLISECOND,microseconds);
                result.move(greg);
            }
        }
        else
        {
            // With no microseconds, the calendar moves with zero nanoseconds, and its milliseconds
            // come from the input date.
            result.move(greg, 0);
        }
        return result;
    }

    public static final Variable subtract_duration(Variable value, int years, int months, int days, 
        int hours, int minutes, int seconds, int microseconds)
    {
        if ( strict_as400_add_duration ) {
            if ( years < 0 ) years = -years;
            if ( months < 0 ) months = -months;
            if ( days < 0 ) days = -days;
            if ( hours < 0 ) hours = -hours;
            if ( minutes < 0 ) minutes = -minutes;
            if ( seconds < 0 ) seconds = -seconds;
            if ( microseconds < 0 ) microseconds = -microseconds;
        }

        // Negating after the absolute-value step means subtracting -3 days and 3 days give the
        // same result.
        years = -years;
        months = -months;
        days = -days;
        hours = -hours;
        minutes = -minutes;
        seconds = -seconds;
        microseconds = -microseconds;

        Date dateObject = value.getDate();
        GregorianCalendar greg = new GregorianCalendar();
        greg.setTime(dateObject);

        // Preserve the milliseconds
        int nanos = 0;
        boolean oldNanos = false;
        // For a java.sql.Timestamp, its nanoseconds are kept and the milliseconds are set from
        // them. Any other Date fails the cast, and the milliseconds come from getTime() % 1000.
        try
        {
            Timestamp timestamp = null;
            timestamp = (Timestamp)dateObject;
            nanos = timestamp.getNanos();
            oldNanos = true;
            greg.set(GregorianCalendar.MILLISECOND, nanos/1000000);
        }
        catch (Exception e)
        {
            try
            {
                int currentMillisecond = (int)(dateObject.getTime() % 1000);
                greg.set(GregorianCalendar.MILLISECOND,currentMillisecond);
            }
            catch (Exception e1)
            {}
        }
        if ( years != 0 ) greg.add(YEARS, years);
        if ( months != 0 ) greg.add(MONTHS, months);
        if ( days != 0 ) greg.add(DAYS, days);
        if ( hours != 0 ) greg.add(HOURS, hours);
        if ( minutes != 0 ) greg.add(MINUTES, minutes);
        if ( seconds != 0 ) greg.add(SECONDS, seconds);
        if ( microseconds != 0 ) greg.add(GregorianCalendar.MILLISECOND,microseconds/1000);

        Variable result = Variable.newVariableOfSize(value.length());
        String format = value.getFormat();
        if ( format != null )
            result.setFormat(format);

        if ( microseconds != 0 )
        {
            try
            {
                nanos = microseconds * 1000;
                greg.set(GregorianCalendar.MILLISECOND, 0);
                result.move(greg, nanos);
            }
            catch (Exception e)
            {
                microseconds = microseconds/1000;
                greg.add(GregorianCalendar.MILLISECOND,microseconds);
                result.move(greg);
            }
        }
        else if (oldNanos)
        {
            // The kept Timestamp nanoseconds reach move only when no microsecond amount was given.
            result.move(greg, nanos);
        }
        else
        {
            result.move(greg);
        }
        return result;
    }

    public static final Variable find_duration(Variable start, Variable end, int field)
    {
        try
        {
            // Any exception, or a field code not listed, gives 0, and an end before the start
            // gives a negative count.
            Date arg1Date = start.getDate();
            Date arg2Date = end.getDate();

            Calendar arg1Cal = Calendar.getInstance();
            arg1Cal.setTime(arg1Date);
            Calendar arg2Cal = Calendar.getInstance();
            arg2Cal.setTime(arg2Date);
            // milliseconds since the epoch
            long arg1Time = start.getDate().getTime();
            long arg2Time = end.getDate().getTime();
            long difference = 0L;
            int val1 = 0;
            int val2 = 0;
            final long MICROSECOND = 1000;
            final long SECOND = 1000;
            final long MINUTE = 60 * SECOND;
            final long HOUR = 60 *  MINUTE;
            final long DAY = 24 * HOUR;

            switch (field) {
                case YEARS:
                    // Years and months compare calendar fields only and ignore the day, so the
                    // last day of one month to the first day of the next counts as one month.
                    return new Numeric((arg2Cal.get(Calendar.YEAR)-arg1Cal.get(Calendar.YEAR)));
                case MONTHS:
                    // Months are counted from 1900 so both dates share one scale; only the
                    // difference matters.
                    val2 = (arg2Cal.get(Calendar.YEAR)-1900)*12 + arg2Cal.get(Calendar.MONTH);
                    val1 = (arg1Cal.get(Calendar.YEAR)-1900)*12 + arg1Cal.get(Calendar.MONTH);
                    return new Numeric((val2 - val1));
                case DAYS:
                    // Days through seconds divide elapsed milliseconds and truncate toward zero,
                    // so 47 hours gives 1 day. MICROSECONDS multiplies the millisecond difference
                    // by 1000.
                    difference = (arg2Time - arg1Time) / (DAY);
                    return new Numeric(difference);
                case HOURS:
                    difference = (arg2Time - arg1Time) / (HOUR);
                    return new Numeric(difference);
                case MINUTES:
                    difference = (arg2Time - arg1Time) / (MINUTE);
                    return new Numeric(difference);
                case SECONDS:
                    difference = (arg2Time - arg1Time) / (SECOND);
                    return new Numeric(difference);
                case MICROSECONDS:
                    difference = (arg2Time - arg1Time) * (MICROSECOND);
                    return new Numeric(difference);
            }
        }
        catch (Exception e)
        {}
        return new Numeric(0);
    }

    /**
     * Public and writable; getStyle falls back to it when the locale text names no style.
     */
    public static int DEFAULT_LOCALE_STYLE = DateFormat.SHORT;
    /**
     * Type codes for convert_date_time, which also passes them to FormatDateTime.format.
     */
    public static final int DATE = 1;
    public static final int TIME = 2;
    public static final int TIMESTAMP = 3;

    private static final int getStyle(String locale)
    {
        // Locale text may carry a style after a colon, such as "en_US:L". Only the first character
        // after the colon is read, in either case. No colon, an unknown letter, or a colon at the
        // very end (charAt throws and is caught) gives the default.
        try
        {
            if ( locale != null )
            {
                int index = locale.indexOf(':');
                if ( index >= 0 )
                {
                    switch (locale.charAt(index+1))
                    {
                        case 'F': case 'f':
                            return DateFormat.FULL;
                        case 'L': case 'l':
                            return DateFormat.LONG;
                        case 'M': case 'm':
                            return DateFormat.MEDIUM;
                        case 'S': case 's':
                            return DateFormat.SHORT;
                    }
                }
            }
        }
        catch (Exception e)
        {}
        return DEFAULT_LOCALE_STYLE;
    }

    private static final String trimStyle(String locale)
    {
        // Strips the ":style" suffix so getLocale sees only language_country_variant.
        if ( locale == null )
            return locale;
        int index = locale.indexOf(':');
        if ( index >= 0 )
        {
            return locale.substring(0,index);
        }
        return locale;
    }

    public static final Variable locale_date(String date, String locale)
    {
        try
        {
            // Input is yyyymmdd text: the year from positions 0-3, the month from 4-5, and the day
            // from 6 to the end. Shorter text, or any failure, gives a single space.
            if ( date.length() < 8 )
                return new Variable(" ");

            int month = ConvertData.parseDecimal(date.substring(4, 6));
            int dateOfMonth = ConvertData.parseDecimal(date.substring(6));
            int year = ConvertData.parseDecimal(date.substring(0, 4));

            int style = getStyle(locale);

            Locale javaLocale = getLocale(trimStyle(locale));
            DateFormat format = DateFormat.getDateInstance(style,javaLocale);

            // Starts from the current instant and sets only the date fields. The lenient calendar
            // rolls an out-of-range month or day forward, and the date formatter prints only the
            // date.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DATE, dateOfMonth);

            return new Variable(format.format(cal.getTime()));

        }
        catch (Exception e)
        {
            return new Variable(" ");
        }
    }

    public static final Variable locale_time(String date, String locale)
    {
        try
        {
            // Input is hhmmss. A sign may follow at position 8, with zone hours at 9-10 and zone
            // minutes from 11; positions 6 and 7 are not read.
            if ( date.length() < 6 )
                return new Variable(" ");

            int hour = ConvertData.parseDecimal(date.substring(0, 2));
            int minute = ConvertData.parseDecimal(date.substring(2, 4));
            int second = ConvertData.parseDecimal(date.substring(4, 6));

            int style = getStyle(locale);

            Locale javaLocale = getLocale(trimStyle(locale));
            DateFormat format = DateFormat.getTimeInstance(style,javaLocale);

            // If the zone part is absent or bad, the inner catch leaves the formatter in the JVM
            // default zone. Any sign other than '+' is taken as negative. Example: "+0530" gives
            // (5 * 60 + 30) * 60 * 1000 = 19800000 ms.
            try
            {
                boolean plus = false;
                if ( date.charAt(8) == '+' )
                    plus = true;
                int tzHour = ConvertData.parseDecimal(date.substring(9, 11));
                int tzMinute = ConvertData.parseDecimal(date.substring(11));

                // SimpleTimeZone takes an offset in milliseconds, so the minutes are converted.
                int timeZone = ((tzHour * 60) + tzMinute) * 60 * 1000;
                if ( !plus )
                    timeZone = -timeZone;

                format.setTimeZone(new SimpleTimeZone(timeZone,"COBOL"));
            }
            catch (Exception e)
            {}

            // The hour, minute and second are set in the default zone, and the formatter prints
            // that instant in whatever zone it was given above.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);

            return new Variable(format.format(cal.getTime()));

        }
        catch (Exception e)
        {
            return new Variable(" ");
        }
    }

    public static final Locale getLocale(String locale)
    {
        if ( locale == null )
            return Locale.getDefault();

        int index = -1;
        String language = null;
        String country = null;
        String variant = null;

        // The locale is split as language_country_variant, for example "en_US", with the language
        // lower-cased and the country upper-cased. A missing country is passed to Locale as empty.
        index = locale.indexOf('_');
        if ( index >= 0 )
        {
            language = locale.substring(0,index);
            locale = locale.substring(index+1);
            index = locale.indexOf('_');
            if ( index >= 0 )
            {
                country = locale.substring(0,index);
                variant = locale.substring(index+1);
            }
            else
                country = locale;
        }
        else
            language = locale;
            
        if (language != null) {
            language = language.toLowerCase();
        }
        if (country != null) {
            country = country.toUpperCase();
        }

        // A variant is only set together with a country, so this three-argument form never
        // receives a null country.
        if ( variant != null )
            return new Locale(language,country,variant);
        return new Locale(language,country != null ? country : "");
    }

    /**
     * YEAR
     * MONTH
     * DAY
     * HOUR
     * MINUTE
     * SECOND
     * MILLISECOND (microseconds)
     */
    public static final Variable extract_date_time(Variable value, int field)
    {
        Date date = value.getDate();

        // The Date is read in the default zone. The month comes back 1-based, microseconds are the
        // milliseconds times 1000, and an unknown code gives 0.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        switch (field) {
            case YEARS:
                return new Numeric(cal.get(Calendar.YEAR));
            case MONTHS:
                return new Numeric(cal.get(Calendar.MONTH)+1);
            case DAYS:
                return new Numeric(cal.get(Calendar.DAY_OF_MONTH));
            case HOURS:
                // HOUR_OF_DAY is the 24-hour field, 0-23.
                return new Numeric(cal.get(Calendar.HOUR_OF_DAY));
            case MINUTES:
                return new Numeric(cal.get(Calendar.MINUTE));
            case SECONDS:
                return new Numeric(cal.get(Calendar.SECOND));
            case MICROSECONDS:
                return new Numeric(cal.get(Calendar.MILLISECOND)*1000);
        }
        return new Numeric(0);
    }

    /**
     * DateTimePattern
     *
     */
    public static final Variable extract_date_time(Variable value, String format)
    {
        Date date = value.getDate();
        // The pattern formatting is left entirely to FormatDateTime.format.
        return new Variable(FormatDateTime.format(format,date));
    }

    /**
     * (DATE|TIME|TIMESTAMP)
     * DateTimePattern
     * Locale
     */
    public static final Variable convert_date_time(Variable value, int type, String format, String locale)
    {
        String arg1Format = value.getFormat();
        // A null target format falls back to the source's own format.
        if ( format == null )
            format = arg1Format;
        Variable result = null;

        // The result widths are 10 characters for DATE, 8 for TIME and 26 for TIMESTAMP.
        switch (type) {
            case DATE:
                result = new Variable(  "          ");
                break;
            case TIME:
                result = new Variable(  "        ");
                break;
            case TIMESTAMP:
                result = new Variable(  "                          ");
                break;
        }
        // A source that has a format is converted through its Date into the target format. Plain
        // text is parsed by FormatDateTime using the type, format and locale, and the resulting
        // text is moved in.
        if ( arg1Format != null )
        {
            result.setFormat(format);
            result.move(value.getDate());
        }
        else
        {
            result.move(FormatDateTime.format(type, format, value.toString(), locale));
        }
        return result;
    }

    /*
     * not implemented: always reports a match
     */
     public static final Variable test_date_time(Variable value, int type, String format, String locale)
    {

        return new Numeric(1);
    }

}
