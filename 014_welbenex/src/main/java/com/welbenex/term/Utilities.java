/*
 * Static helpers for a terminal layer: a beep that turns itself off after its first failure, and
 * line reads from standard input through one shared reader. It also has an integer parser that
 * accepts hex, binary and octal notations as well as decimal. A test reads a setting string as on
 * or off, and a setting lookup checks an optional caller-supplied table before system properties.
 * The methods share only the three static fields, so setCustomParameterTable affects every later
 * getParameter call.
 */
package com.welbenex.term;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class Utilities
{

	/**
	 * Cleared after the first failed beep so later calls return at once instead of failing again.
	 */
	static private boolean beepable = true;
	static private Hashtable<String, String> parameterTable = null;
	/**
	 * Created on the first acceptStdin call and then kept, so input already buffered past one line
	 * is still there for the next call.
	 */
	static private BufferedReader stdinBufferedReader = null;

	static public void beep()
	{
		if ( !beepable )
		{
			return;
		}

		try
		{

			Toolkit.getDefaultToolkit().beep();
		}
		catch ( Throwable t )
		{
			// Any Throwable, not only an Exception, turns beeping off for the rest of the run.
			beepable = false;
		}

	}
	
	/**
	 * Returns one line without its terminator, or null at end of input; a failed read is swallowed
	 * and also gives null.
	 */
	static public String acceptStdin()
	{
		if (stdinBufferedReader==null)
		{
			stdinBufferedReader = new BufferedReader(new InputStreamReader(System.in));
		}
		String response = null;
		try
		{
			response = stdinBufferedReader.readLine();
		} catch (Exception e) {
		}
		return response;
	}

	/**
	 * The prefix or suffix picks the base, and the tests run in a fixed order: hex (0x, $ or
	 * trailing h), then binary (0b, % or trailing b), then octal (leading 0, & or trailing o), and
	 * otherwise decimal with an optional leading #. Examples: "$FF" gives 255, "%101" gives 5,
	 * "017" gives 15 and "#42" gives 42, while "0" alone takes the octal path with no digits and
	 * gives 0.
	 */
	static public int parseInt( String s ) throws java.lang.NumberFormatException
	{
		int i;

		if ( s == null )
		{
			throw new NumberFormatException( "Null string=" + s );
		}

		s = s.trim();
		int length = s.length();
		if ( length == 0 )
		{
			throw new NumberFormatException( "Null or zero length string=" + s );
		}

		int start = 0;
		char first = s.charAt( 0 );
		// A one-character string uses 0 as its second character, so the two-character prefix tests
		// fail instead of indexing past the end.
		char second = ( length > 1 ) ? s.charAt( 1 ) : 0;
		char last = s.charAt( length - 1 );

		// check to see if the number might be in hex format
		boolean maybehex = ( first == '0' && ( second == 'x' || second == 'X' ) );

		if ( !maybehex )
		{
			maybehex = (last == 'h' || last == 'H');
			if ( !maybehex )
			{
				maybehex = (first=='$');
			}
		}

		if ( maybehex )
		{
			int result = 0;

			start = 0;
			if ( first == '0' && ( second == 'x' || second == 'X' ) )
			{
				start = 2;
			}
			else if ( first == '$' )
			{
				start = 1;
			}
			else if ( last == 'h' || last == 'H' )
			{
				// Dropping the suffix from length keeps the loop from reading 'h' as a digit;
				// "1Fh" reads "1F" and gives 31.
				length--;
			}

			// Each digit shifts the result one hex place: "0x1F" gives 1*16+15 = 31. Any other
			// character, including a sign, throws.
			for ( i = start; i < length; i++ )
			{
				char achar = s.charAt( i );
				switch ( achar )
				{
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
						result *= 16;
						result += ( achar - '0' );
						break;
					case 'a':
					case 'b':
					case 'c':
					case 'd':
					case 'e':
					case 'f':
						result *= 16;
						result += ( ( achar - 'a' ) + 10 );
						break;
					case 'A':
					case 'B':
					case 'C':
					case 'D':
					case 'E':
					case 'F':
						result *= 16;
						result += ( ( achar - 'A' ) + 10 );
						break;
					default:
						throw new NumberFormatException( "Bad hex value=" + s );
				}
			}

			return ( result );
		}

		// check to see if the number might be in binary format

		boolean maybebinary = ( first == '0' && ( second == 'b' || second == 'B' ) );

		if ( !maybebinary )
		{
			maybebinary = ( first== '%' );
		
			if ( !maybebinary )
			{
				maybebinary = (last=='b' || last=='B');
			}
		}

		if ( maybebinary )
		{
			int result = 0;

			start = 0;
			if ( first == '0' && ( second == 'b' || second == 'B' ) )
			{
				start = 2;
			}
			else if ( first == '%' )
			{
				start = 1;
			}
			else if ( last == 'b' || last == 'B' )
			{
				length--;
			}

			for ( i = start; i < length; i++ )
			{
				char achar = s.charAt( i );
				switch ( achar )
				{
					case '0':
					case '1':
						result *= 2;
						result += ( achar - '0' );
						break;
					default:
						throw new NumberFormatException( "Bad binary value=" + s );
				}
			}
			return ( result );
		}

		// check to see if the number might be in octal format

		boolean maybeoctal = ( first == '0' );
		if ( !maybeoctal )
		{
			maybeoctal = ( first == '&' );
			if ( !maybeoctal )
			{
				maybeoctal = ( last == 'o' || last == 'O' );
			}
		}

		if ( maybeoctal )
		{
			int result = 0;

			start = 0;
			if ( first == '0' )
			{
				start = 1;
			}
			else if ( first == '&' )
			{
				start = 1;
			}
			else if ( last == 'o' || last == 'O' )
			{
				length--;
			}

			for ( i = start; i < length; i++ )
			{
				char achar = s.charAt( i );
				switch ( achar )
				{
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
						result *= 8;
						result += ( achar - '0' );
						break;
					default:
						throw new NumberFormatException( "Bad octal value=" + s );
				}
			}

			return ( result );
		}

		// Only decimal input reaches this point, so Integer.parseInt handles a sign and rejects
		// anything else with NumberFormatException.
		if ( first == '#' )
		{
			s = s.substring( 1 );
		}

		return ( Integer.parseInt( s ) );
	}

	/**
	 * Anything not in the false list counts as true, including an empty string or an unknown word.
	 * The checks ignore case, so "Off" and "no" both give false.
	 */
	static final public boolean isParameterValue( String s )
	{
		if ( s == null )
		{
			return ( false );
		}

		s = s.toUpperCase();
		if ( s.equalsIgnoreCase( "OFF" ) )
			return ( false );
		if ( s.equalsIgnoreCase( "FALSE" ) )
			return ( false );
		if ( s.equalsIgnoreCase( "NO" ) )
			return ( false );
		if ( s.equalsIgnoreCase( "N" ) )
			return ( false );
		if ( s.equalsIgnoreCase( "0" ) )
			return ( false );
		if ( s.equalsIgnoreCase( "F" ) )
			return ( false );

		return ( true );
	}

	static final public void setCustomParameterTable(Hashtable<String,String> table)
	{
		parameterTable = table;
	}

	/**
	 * Tries three spellings of the trimmed name: as given, upper-cased, and upper-cased with
	 * underscores turned into hyphens. It checks the custom table first and then system
	 * properties, returning the first non-null value or null. For "term_type" the keys are
	 * "term_type", "TERM_TYPE" and "TERM-TYPE". The name must not be null, since it is trimmed
	 * before any check.
	 */
	static final public String getParameter( String s )
	{
		// try the string
		s = s.trim();
		String us = s.toUpperCase();
		String s2 = us.replace( '_', '-' );

		String retval = null;

		if (parameterTable != null)
		{
			retval = parameterTable.get(s);
			if ( retval != null )
			{
				return retval;
			}
			retval = parameterTable.get(us);
			if ( retval != null )
			{
				return retval;
			}
			retval = parameterTable.get(s2);
			if ( retval != null )
			{
				return retval;
			}
	}

		// Exceptions from System.getProperty, such as a security refusal or an empty key, are
		// ignored so the next spelling is still tried.
		try
		{
			retval = System.getProperty( s );
			if ( retval != null )
			{
				return ( retval );
			}
		}
		catch ( Exception e )
		{
		}

		try
		{
			retval = System.getProperty( us );
			if ( retval != null )
			{
				return ( retval );
			}
		}
		catch ( Exception e )
		{
		}

		try
		{
			retval = System.getProperty( s2 );
			if ( retval != null )
			{
				return ( retval );
			}
		}
		catch ( Exception e )
		{
		}

		return ( null );
	}

}
