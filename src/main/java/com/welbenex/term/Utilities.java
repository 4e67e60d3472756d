/*
 * Static helpers for the terminal classes. They cover a beep that stops trying after its first
 * failure and a standard-input line reader kept across calls. An integer parser accepts hex,
 * binary and octal notations besides decimal, and a yes/no test reads setting strings. Named
 * settings are looked up first in a table installed by setCustomParameterTable, then in system
 * properties, each under three spellings of the name.
 */
package com.welbenex.term;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class Utilities 
{
    /**
     * Cleared the first time the toolkit beep throws anything; from then on beep returns at once.
     */
    private static boolean beepable = true;

    public static void beep ()
    {
	if (!beepable)
            return;
	try
        {
            Toolkit.getDefaultToolkit ().beep ();
	}
        catch (Throwable t)
        {
	    beepable = false;
	}
    }

    /**
     * One reader is created on first use and reused, so text it has buffered beyond one line is
     * still there for the next call.
     */
    private static BufferedReader stdinBufferedReader = null;

    /**
     * Returns one line without its terminator, or null at end of stream or on any read error.
     */
    public static String acceptStdin ()
    {
	if (stdinBufferedReader == null)
 	    stdinBufferedReader = 
                new BufferedReader (new InputStreamReader (System.in));
        String result = null;
        try
        {
            result = stdinBufferedReader.readLine ();
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * The radix is chosen from the text's form, tested in the order hex, binary, octal, decimal.
     * Hex takes a 0x prefix, h suffix or $ prefix; binary takes 0b, a % prefix or a b suffix;
     * octal takes a leading 0 or & or an o suffix. Anything else goes to Integer.parseInt after
     * dropping an optional #. Examples: "0x1F" 31, "1Bh" 27, "101b" 5, "&17" 15, "010" 8, "#42"
     * 42. Surrounding blanks are ignored; null or blank input throws NumberFormatException.
     */
    public static int parseInt (String value) 
	throws NumberFormatException 
    {
        if (value == null)
            throw new NumberFormatException ("Null string=" + value);

        int result = 0;
        value = value.trim ();
        int valueLength = value.length ();
        if (valueLength == 0)
            throw new NumberFormatException ("Null or zero length string=" +
                                             value);

        boolean radixPrefix = false;
        boolean radixMarker = false;
        boolean radixSign = false;

        char c1 = value.charAt (0);
        char c2;
        if (valueLength > 1)
            c2 = value.charAt (1);
        else
            c2 = 0;
        char ce = value.charAt (valueLength - 1);


	// The short-circuit || sets only the first matching flag, so with a prefix a trailing marker
	// is parsed as a digit and "0x1Fh" throws. Because hex is tested first, "1Bh" is hex while
	// "1b" has no hex marker and is read as binary 1.
	if ((radixPrefix = (c1 == '0' && (c2 == 'x' || c2 == 'X'))) ||
            (radixMarker = (ce == 'h' || ce == 'H')) ||
            (radixSign = (c1 == '$'))) 
        {
	    // hexadecimal

            int i = 0;
            if (radixPrefix)
                i = 2;
            else if (radixSign)
                i = 1;
            else if (radixMarker)
                valueLength--;

            char c;

            for (; i < valueLength; i++)
            {
                c = value.charAt (i);

                switch (c)
                {
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                    result = result * 16 + (10 + (c - 'a'));
                    break;
                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                    result = result * 16 + (10 + (c - 'A'));
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    result = result * 16 + (c - '0');
                    break;
                default:
                    throw new NumberFormatException ("Bad hex value=" + 
                                                     value);
                }
            }
        }
	else if ((radixPrefix = (c1 == '0' && (c2 == 'b' || c2 == 'B'))) ||
                 (radixMarker = (c1 == '%')) ||
                 (radixSign = (ce == 'b' || ce == 'B')))
        {
	    // binary
            int i = 0;
            if (radixPrefix)
                i = 2;
            else if (radixMarker)
                i = 1;
            else if (radixSign)
                valueLength--;

            char c;

            for (; i < valueLength; i++)
            {
                c = value.charAt (i);

                switch (c)
                {
                case '0':
                case '1':
                    result = result * 2 + (c - '0');
                    break;
                default:
                    throw new NumberFormatException ("Bad binary value=" + 
                                                     value);
                }
            }
        }
	else if ((radixPrefix = (c1 == '0')) ||
                 (radixPrefix = (c1 == '&')) ||
                 (radixMarker = (ce == 'o' || ce == 'O')))
        {
	    // octal
            int i = 0;
            // "0" alone takes this path with an empty loop and yields 0; an 8 or 9 after a leading
            // zero, as in "09", throws.
            if (radixPrefix)
                i = 1;
            else if (radixMarker)
                valueLength--;

            char c;

            for (; i < valueLength; i++)
            {
                c = value.charAt (i);

                switch (c)
                {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                    result = result * 8 + (c - '0');
                    break;
                default:
                    throw new NumberFormatException ("Bad octal value=" + 
                                                     value);
                }
            }
        }
        else
        {
            // A minus sign is accepted only on this decimal path; "-0x10" lands here and
            // Integer.parseInt rejects it.
            if (c1 == '#')
                value = value.substring (1);
            result = Integer.parseInt (value);
        }

	return result;
    }

    /**
     * True for any non-null string except OFF, FALSE, NO, N, 0 and F, in any letter case.
     */
    public static final boolean isParameterValue (String result)
    {
        if (result == null)
            return false;
        result = result.toUpperCase ();
        return !result.equalsIgnoreCase ("OFF") && 
               !result.equalsIgnoreCase ("FALSE") &&
               !result.equalsIgnoreCase ("NO") &&
               !result.equalsIgnoreCase ("N") &&
               !result.equalsIgnoreCase ("0") &&
               !result.equalsIgnoreCase ("F");
    }

    /**
     * Optional table consulted before system properties; while null, only properties are used.
     */
    private static Hashtable<String, String> parameterTable = null;

    public static final void setCustomParameterTable (Hashtable<String, String> table)
    {
        parameterTable = table;
    }

    /**
     * Tries the trimmed name as given, then upper-cased, then upper-cased with underscores turned
     * into dashes, first in the custom table and then as system properties. For example,
     * "term_cols" tries "term_cols", "TERM_COLS" and "TERM-COLS". A failure reading a property
     * moves on to the next spelling, and a null param throws NullPointerException at trim.
     */
    public static final String getParameter (String param)
    {
        param = param.trim ();
        String uparam = param.toUpperCase ();
        String uparamdash = uparam.replace ('_', '-');
        String result = null;

        if (parameterTable != null)
        {
            result = parameterTable.get (param);
            if (result != null)
                return result;
            result = parameterTable.get (uparam);
            if (result != null)
                return result;
            result = parameterTable.get (uparamdash);
            if (result != null)
                return result;
        }
	try
        {
            result = System.getProperty (param);
            if (result != null)
                return result;
        }
        catch (Exception e)
        {
        }
        try
        {
            result = System.getProperty (uparam);
            if (result != null)
                return result;
        }
        catch (Exception e)
        {
        }
        try
        {
            result = System.getProperty (uparamdash);
            return result;
        }
        catch (Exception e)
        {
        }
        return null;
    }
}
