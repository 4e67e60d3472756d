package com.welbenex.epli.runtime;

import com.welbenex.ecc.HCILicensing;
import com.welbenex.epli.runtime.Condition.CONDITION;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.BitSet;
import java.util.HashMap;

public class EPLI
{
	/**
	 * Process-wide table of externals keyed by name. Each value is a one-element array, so every
	 * caller asking for the same name gets the same cell and sees the others' writes.
	 */
	private static HashMap<String, Object[]> Externals = new HashMap<String, Object[]>();

	/**
	 * Gets the external variable associated with the given named. If one does not exist
	 * it will be constructed using var.
	 */
	public static Object[] GetExternal(String name, Object var)
	{
		// An existing entry is reused only if the new initial value's class matches the element
		// type of the stored array. Otherwise DUPEXT is raised with both class names.
		Object[] ret = Externals.get(name);
		if (ret != null)
		{
			Class<? extends Object> klass1 = var.getClass();
			Class<? extends Object> klass2 = ret.getClass().getComponentType();
			if (klass1 != klass2)
				throw new Condition(CONDITION.ERROR, Condition.MessagesAndCodes.DUPEXT, (Throwable)null, name, klass1.toString(), klass2.toString());
			else
				return ret;
		}
		// The element type is fixed here from the runtime class of var, and later lookups compare
		// against it. Registering an Integer and then a Short under one name raises DUPEXT. A null
		// var throws before reaching this point.
		if (var instanceof Short)
			ret = (Object[]) new Short [] {(Short)var};
		else if (var instanceof Integer)
			ret = (Object[]) new Integer [] {(Integer)var};
		else if (var instanceof String)
			ret = (Object[]) new String [] {(String)var};
		else if (var instanceof BigDecimal)
			ret = (Object[]) new BigDecimal [] {(BigDecimal)var};
		else if (var instanceof Float)
			ret = (Object[]) new Float [] {(Float)var};
		else if (var instanceof Double)
			ret = (Object[]) new Double [] {(Double)var};
		else if (var instanceof Group) // worry about this one later (more complicated)
			ret = (Object[]) new Group [] {(Group)var};
		else
			throw new Condition(Condition.CONDITION.ERROR,
			                    Condition.MessagesAndCodes.UNKTYPE);		
		// Only reached on first use of a name, so the first caller's initial value wins.
		Externals.put(name, ret);
		return ret;		
	}
	
	/**
	 * Converts input character string to given fixed length. The string is either extended
	 * with space characters or truncated.
	 */
	public static String toFixedChar(String inString, int len)
	{
		// Pads with blanks or truncates to exactly len characters. For example, ("AB", 4) gives
		// "AB  " and ("ABCDE", 3) gives "ABC".
		int islen = inString.length();
		if (islen > len)
			return inString.substring(0, len);
		else if (islen < len)
		{
			// Left-justified %s pads on the right to len. len is at least 1 here because islen is
			// less than len and islen is at least 0.
			String format = "%1$-" + len + "s";
			return String.format(format, inString);
		}
		else
			return inString;
	}
	
	/**
	 * Converts input character string to given maximum length. The string is
	 * truncated only if it exceeds maxlen.
	 */
	public static String toVarChar(String inString, int maxLen)
	{
		if (inString.length() > maxLen)
			return inString.substring(0, maxLen);
		else
			return inString;
	}

	/**
	 * Converts input BitSet to character string of binary digits. The
	 * returned string is the minimum length to represent the input, ie
	 * leading zeros are discarded.
	 */
	public static String toVarChar(BitSet inBits)
	{
		return toVarChar(inBits, 0);
	}

	/**
	 * Converts input BitSet to character string of binary digits, of given
	 * length. The string is either extended with '0' characters or truncated.
	 */
	public static String toVarChar(BitSet inBits, int N)
	{

		// The result is in bit-literal form, wrapped as '...'B.
		StringBuilder ret = new StringBuilder("'");

		// N of 0 means use the natural length, the index of the highest set bit plus one.
		if (N == 0)
			N = inBits.length();

		int l = inBits.length();
		// Only the lower N bits are written when the set is longer than N.
		l = N < l ? N : l;

		for (int i = l - 1; i >= 0; i--)
		{
			ret.append(inBits.get(i) ? "1" : "0");
		}

		// When N exceeds the bit length, zeros are appended after the digits until N is reached.
		for (int i = 0; i < N - l; i++)
			ret.append("0");

		ret.append("'B");
		return ret.toString();
	}

	/**
	 * Copies input BitSet to a new BitSet of the same size.
	 */
	public static BitSet BitN(BitSet inBits)
	{
		// size() is the allocated capacity, not length(), so the copy keeps the same capacity
		// hint. Only bits below length() can be set.
		BitSet ret = new BitSet(inBits.size());
		int i;
		int l = inBits.length();
		for (i = 0; i < l; i++)
		{
			if (inBits.get(i))
				ret.set(i);
		}
		return ret;
	}

	/**
	 * Computes new BitSet which represents the logical AND of the two input BitSet's.
	 */
	public static BitSet BitNAnd(BitSet op1, BitSet op2)
	{
		int l1 = op1.length();		
		int l2 = op2.length();
		// The constructor argument is only an initial capacity; the BitSet grows as bits are set.
		BitSet ret = new BitSet(l1 > l2 ? l2 : l1);
		// Past the shorter operand's length that operand reads as clear, so the AND stays false
		// there.
		for (int i = 0; i < (l1 > l2 ? l1 : l2); i++)
		{
			if (op1.get(i) && op2.get(i))
				ret.set(i);
		}
		return ret;
	}
	
	/**
	 * Computes new BitSet which represents the logical OR of the two input BitSet's.
	 */
	public static BitSet BitNOr(BitSet op1, BitSet op2)
	{
		int l1 = op1.length();
		int l2 = op2.length();
		BitSet ret = new BitSet(l1 > l2 ? l2 : l1);
		// Loop over the larger of the two operands.
		int stop = l1 > l2 ? l1 : l2;
		for (int i = 0; i < stop; i++)
		{
			if (op1.get(i) || op2.get(i))
				ret.set(i);
		}
		if (l1 != l2)
		{
			// Loop over the remaining larger of the two operands.
			stop = l1 > l2 ? l1 : l2;
			for (int i = l1 < l2 ? l1 + 1 : l2 + 1; i < stop; i++)
			{
				if ((i < l1 && op1.get(i)) || (i < l2 && op2.get(i)))
					ret.set(i);
				if (op1.get(i) || op2.get(i))
					ret.set(i);
			}
		}
		return ret;
	}
	
	/**
	 * Computes new BitSet which is the logical NOT of the input BitSet.
	 */
	public static BitSet BitNNot(BitSet inBits)
	{
		// Only bits below length() are inverted. Bits at or above the highest set bit stay clear,
		// so the NOT of an empty set is empty.
		BitSet ret = new BitSet(inBits.size());
		int l = inBits.length();
		for (int i = 0; i < l; i++)
		{
			if (!inBits.get(i))
				ret.set(i);
		}
		return ret;
	}
	
	/**
	 * Shorter operand is padded with trailing blanks before comparing, so "AB" and "AB  " compare
	 * equal (0). A null argument throws.
	 */
	public static int compareTo(String a, String b)
	{
		if (a.length() < b.length())
		{
			String format = "%1$-" + b.length() + "s";
			a = String.format(format, a);
		}
		else if (a.length() > b.length())
		{
			String format = "%1$-" + a.length() + "s";
			b = String.format(format, b);
		}
		return a.compareTo(b);
	}

	/**
	 * Converts string literal in BIT format to single bit.
	 */
	public static Boolean toBit1(String inString)
	{
		// Only the first digit is used, so "'10'B" yields true.
		if (!inString.matches("'[01]+'[bB]"))
			throw new Condition(Condition.CONDITION.CONVERSION,
					Condition.MessagesAndCodes.BITFORMAT,
					(Throwable)null, inString);
		return (inString.charAt(1) == '1');
	}

	/**
	 * Converts the input string of binary digits to a BitSet of the given size.
	 * The input string may either be in string literal format (eg,
	 * '10100'B) or direct string. Input string which is longer than the
	 * given size is truncated. Input string which is shorter is padded with
	 * leading zeros.
	 */
	public static BitSet toBitN(String inString, int N)
	{
		// first strip all _ and spaces
		inString = inString.replace("_", "").replace(" ", "");

		// Two accepted formats: literal form '101'B, or bare digits 101. Underscores and spaces
		// were already removed.
		boolean bitStringFormat = inString.matches("'[01]+'[bB]");
		boolean charStringFormat = inString.matches("[01]+");
		if (!(bitStringFormat || charStringFormat))
			throw new Condition(Condition.CONDITION.CONVERSION,
					Condition.MessagesAndCodes.BITFORMAT,
					(Throwable)null, inString);
				
		// N of 0 takes the digit count. "'101'B" has length 6, giving N = 3; "101" gives N = 3.
		if (N == 0)
		{
			if (charStringFormat)
				N = inString.length();
			if (bitStringFormat)
				N = inString.length() - 3;
		}
		// The leftmost digit maps to the highest index, so the rightmost digit is bit 0.
		BitSet	bs = new BitSet(N);
		int start = bitStringFormat ? 1 : 0;
		int stop;
		if (bitStringFormat)
			stop = inString.length() - 2;
		else
			stop = inString.length();
		// A longer string keeps its leftmost N digits, the last of them as bit 0.
		if (stop - start > N)
			stop = start + N;
		// Start at actual '0' or '1' of string and stop at last '0' or '1'
		for (int i= start; i < stop; i++)
		{
			if (inString.charAt(i) == '1')
				bs.set(stop - i - 1);
		}
		return bs;
	}

    private static BitSet toBitN(BitSet inBitSet, int len)
    {
        BitSet ret = new BitSet(len);
        // At most len bits are copied; higher bits of the input are dropped.
        int max = len < inBitSet.size() ? len : inBitSet.size();
        for (int i = 0; i < max; i++)
        {
            if (inBitSet.get(i))
                ret.set(i);
        }
        return ret;
    }

	/**
	 * Converts input array of long to BitSet.
	 */
	public static BitSet toBitN(long... inLong)
	{
		// Little-endian: bit 0 of the first long becomes index 0, and bit 0 of the second long
		// becomes index 64.
		return BitSet.valueOf(inLong);
	}
	
	/**
	 * Converts input object (which is some form of number) to boolean. If the
	 * object is one of the variety of number formats (short, int, float, etc)
	 * then 0 returns false, any other numeric value returns true.
	 */
	public static Boolean toBoolean(Object inObj)
	{
		// Type tests are applied in order. A null or unlisted type falls through to Assert(false).
		if (inObj instanceof Boolean)
			return (Boolean)inObj;
		if (inObj instanceof BitSet)
			return (((BitSet)inObj).nextSetBit(0) == -1 ? Boolean.FALSE : Boolean.TRUE);
		if (inObj instanceof Integer)
			return ((Integer)inObj == 0 ? Boolean.FALSE : Boolean.TRUE);
		if (inObj instanceof Short)
			return ((Short)inObj == 0 ? Boolean.FALSE : Boolean.TRUE);
		if (inObj instanceof Byte)
			return ((Byte)inObj == 0 ? Boolean.FALSE : Boolean.TRUE);
		if (inObj instanceof Long)
			return ((Long)inObj == 0 ? Boolean.FALSE : Boolean.TRUE);
		if (inObj instanceof Double)
			return ((Double)inObj == 0 ? Boolean.FALSE : Boolean.TRUE);
		if (inObj instanceof Float)
			return ((Float)inObj == 0 ? Boolean.FALSE : Boolean.TRUE);
		if (inObj instanceof FixedBin)
		{
			try
			{
				// intValueExact throws on a fractional part or on a value outside int range. So
				// 0.5 raises OVERFLOW rather than returning true.
				return ((FixedBin)inObj).intValueExact() == 0 ? Boolean.FALSE : Boolean.TRUE;
			}
		    catch (java.lang.ArithmeticException e)
		    {
		        throw new Condition(CONDITION.OVERFLOW, 
		                Condition.MessagesAndCodes.VALUETOOLARGE, (Throwable)null, new Object [] { "BIT(1): " + e.getMessage() } );
		    }
		}
        if (inObj instanceof BigDecimal)
        {
            try
            {
                return ((BigDecimal)inObj).intValueExact() == 0 ? Boolean.FALSE : Boolean.TRUE;
            }
            catch (java.lang.ArithmeticException e)
            {
                throw new Condition(CONDITION.OVERFLOW, 
                        Condition.MessagesAndCodes.VALUETOOLARGE, (Throwable)null, new Object [] { "BIT(1): " + e.getMessage() } );
            }
        }
        if (inObj instanceof BigInteger)
        {
            try
            {
                return ((BigInteger)inObj).intValueExact() == 0 ? Boolean.FALSE : Boolean.TRUE;
            }
            catch (java.lang.ArithmeticException e)
            {
                throw new Condition(CONDITION.OVERFLOW, 
                        Condition.MessagesAndCodes.VALUETOOLARGE, (Throwable)null, new Object [] { "BIT(1): " + e.getMessage() } );
            }
        }
		if (inObj instanceof String)
		{
			// Bit literals are matched case-insensitively before numeric parsing. "'1'b" is true,
			// and "'01'B" goes on to parseInt and fails.
			if ("'0'B".equalsIgnoreCase((String)inObj))
				return Boolean.FALSE;
			if ("'1'B".equalsIgnoreCase((String)inObj))
				return Boolean.TRUE;
			try
			{
				int i = Integer.parseInt((String)inObj);
				return (i == 0 ? Boolean.FALSE : Boolean.TRUE);
			}
	        catch(NumberFormatException e)
	        {
	            throw new Condition(Condition.CONDITION.CONVERSION,
	                    Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Throwable)null, new Object [] { "BIT(1)" } );
	        }
		}
		// Assert(false) always throws, so the return below is never reached.
		Assert(false); // It is an error to get here
		return Boolean.FALSE;
	}
		
	public static boolean CheckLic()
	{
		// If the EPLILIC environment variable equals this fixed value, the licensing call is
		// skipped.
		if ("<LICENSE_OVERRIDE_KEY>".equals(java.lang.System.getenv("EPLILIC")))
			return true;
		
        String licenseCheckResult = HCILicensing.LicenseCheck("hceplirts", 1, false);
  
        // A non-empty result is the error text. The process exits with status 16, so false is
        // never actually returned.
        if (licenseCheckResult.compareTo("") != 0) 
            {
            System.err.println("Elastic PL/I Runtime License Check: " + licenseCheckResult); //NOI18N
            System.exit(16);
            return false;//user will not get here
            }
        else
          return true;

	}
	
	/**
	 * Throws exception if given condition is false; does nothing if true.
	 */
	/**
	 * Throws exception if given condition is false, with the given messages; does nothing if true.
	 */
	public static void Assert(boolean test, String... messages)
	{
		if (!test)
			throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.ASSERT,
					(Throwable)null, (Object[])messages);
	}

	public static void Assert(boolean test)
	{
		if (!test)
		{
			// This first Condition is built only to capture a stack trace as text. That text then
			// becomes the message argument of the thrown Condition.
			Throwable aThrowable = new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.ASSERT, "");//NOI18N
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter( result );
			aThrowable.printStackTrace( printWriter );
			throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.ASSERT,
					(Throwable)null, result.toString());
		}
	}

	/**
	 * Sets group elements to the addresses of the corresponding elements in a second
	 * group. This is performed using REFLECTION, which can be slow.
	 */
	public static void ByAddress(Object to, Object from)
	{
		// Fields are paired by position in getDeclaredFields order, and inherited fields are not
		// included. Both classes must declare the same number of fields.
		Field[] fromFields = from.getClass().getDeclaredFields();
		Field[] toFields = to.getClass().getDeclaredFields();
		if (fromFields.length != toFields.length)
			throw new Condition(CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);

		try
		{
			// Final fields are written by temporarily clearing the FINAL flag,
			// resetting the value, and then setting the flag on again. To that end
			// we need to find the 'modifiers' field and mark it accessible.
			Field modifiersField = Field.class.getDeclaredField("modifiers");
			// The "modifiers" field lookup happens before the loop, so a NoSuchFieldException here
			// fails the whole call as PARMGRPMAP.
			modifiersField.setAccessible(true);

			for (int i = 0; i < fromFields.length; i++) 
			{
				Field workingFrom = fromFields[i];
				Field workingTo = toFields[i];
				workingFrom.setAccessible(true);
				workingTo.setAccessible(true);

				// Skip static and synthetic fields.
				if ((workingTo.getModifiers() & Modifier.STATIC) == Modifier.STATIC || (workingTo.isSynthetic()))
					continue;
				
				// Only do the by address copies if they do not already match.
				Object fromValue = workingFrom.get(from);
				Object toValue = workingTo.get(to);
				// Compares references, not values. Fields already pointing at the same object are
				// left untouched.
				if (toValue != fromValue)
				{
					boolean finalison = (workingTo.getModifiers() & Modifier.FINAL) != 0;
					if (finalison)
						modifiersField.setInt(workingTo, workingTo.getModifiers() & ~Modifier.FINAL);
				
					// Nested groups are recursed into rather than replaced, so the target keeps
					// its own inner group object.
					if (fromValue instanceof Group && toValue instanceof Group)
						ByAddress(toValue, fromValue);
					else
						workingTo.set(to, fromValue);

					// Puts back the FINAL flag that was cleared above, so the field's modifiers
					// end as they began.
					if (finalison)
						modifiersField.setInt(workingTo, workingTo.getModifiers() | Modifier.FINAL);
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			// Every reflection failure is reported as the same PARMGRPMAP condition.
			throw new Condition(CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
		}
		catch (IllegalAccessException e)
		{
			throw new Condition(CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
		}
		catch (NoSuchFieldException e)
		{
			throw new Condition(CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
		} 
		catch (SecurityException e)
		{
			throw new Condition(CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
		}
	}
	 
    /**
     * Sets group elements to the values of the corresponding elements in a second
     * group. This is performed using REFLECTION, which can be slow. 
     * This could use some optimization.
     */
    public static void ByValue(Object to, Object from)
    {
        Field[] fromFields = from.getClass().getDeclaredFields();
        Field[] toFields = to.getClass().getDeclaredFields();
        if (fromFields.length != toFields.length)
            throw new Condition(CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);

        for (int i = 0; i < fromFields.length; ++i)
        {
            Field workingFrom = fromFields[i];
            Field workingTo = toFields[i];
            workingFrom.setAccessible(true);
            workingTo.setAccessible(true);
            
            // Skip static and synthetic fields.
            if (workingFrom.isSynthetic() || (workingFrom.getModifiers() & Modifier.STATIC) == Modifier.STATIC)
                continue;
            // A static or synthetic field on either side skips the pair, but the index still
            // advances, so positions stay aligned.
            if (workingTo.isSynthetic() || (workingTo.getModifiers() & Modifier.STATIC) == Modifier.STATIC)
                continue;
            
            try
            {
                Object fromValue = workingFrom.get(from);
                Object toValue = workingTo.get(to);
                if (fromValue instanceof Group && toValue instanceof Group)
                    ByValue(toValue, fromValue);
                else if (fromValue instanceof Array && toValue instanceof Array)
                {
                    // The target receives a new Array built from the source, so the two groups do
                    // not share one Array.
                    Array<?> newArray = new Array((Array) fromValue); 
                    workingTo.set(to, newArray);
                }
                else if (fromValue instanceof Object[] && toValue instanceof Object[])
                {
                    // Copies element by element into the existing target array, up to the shorter
                    // length. Extra target elements keep their values.
                    int upto = Math.min(((Object[])fromValue).length, ((Object[])toValue).length);
                    for (int j = 0; j < upto; ++j)
                        ((Object[])toValue)[j] = ((Object[])fromValue)[j];
                }
                else
                {
                	// Annotations on the target field describe its declared type and drive the
                	// conversion below.
                	Annotation[] workingToAnno = workingTo.getAnnotations();
                	if (workingToAnno.length > 0)
                	{
	                	// Let's see what's inside workingTo
	                	boolean varying = false;
	                	boolean bit = false;
	                	int len = 0;
	                	String pic = null;
	            		for(Annotation anno : workingToAnno)
	            		{
	            			if (anno instanceof CHAR)
	            				len = ((CHAR)anno).value();
	            			else if (anno instanceof BIT)
	            			{
	            				len = ((BIT)anno).value();
	            				bit = true;
	            			}
	            			else if (anno instanceof PIC)
	            				pic = ((PIC)anno).value();
	            			else if (anno instanceof VARY)
	            				varying = true;
	            		}
	            		// A CHAR or BIT length takes priority over PIC. A field with annotations
	            		// but none of these kinds is left unchanged.
	            		if (len > 0)
	            		{
		            		if (bit)
		            		{
		            			if (fromValue instanceof BitSet)
		            				workingTo.set(to, toBitN((BitSet)fromValue, len));
		                		else if (fromValue instanceof String)
		                			workingTo.set(to, toBitN((String)fromValue, len));
		                		else if (fromValue instanceof Integer)
		                			workingTo.set(to, toBitN(toBitN(((Integer)fromValue).longValue()), len));
		                		else if (fromValue instanceof Long)
		                			workingTo.set(to, toBitN(toBitN(((Long)fromValue).longValue()), len));
		                		else if (fromValue instanceof Short)
		                			workingTo.set(to, toBitN(toBitN(((Short)fromValue).longValue()), len));
		                		else if (fromValue instanceof Byte)
		                			workingTo.set(to, toBitN(toBitN(((Byte)fromValue).longValue()), len));
		                		else if (fromValue instanceof Double)
		                			workingTo.set(to, toBitN(toBitN(((Double)fromValue).longValue()), len));
		                		else if (fromValue instanceof Float)
		                			workingTo.set(to, toBitN(toBitN(((Float)fromValue).longValue()), len));
		                		else if (fromValue instanceof BigDecimal)
		                			workingTo.set(to, toBitN(toBitN(((BigDecimal)fromValue).longValue()), len));
		                		else if (fromValue instanceof BigInteger)
		                			workingTo.set(to, toBitN(toBitN(((BigInteger)fromValue).longValue()), len));
		                		else if (fromValue instanceof FixedBin)
		                			workingTo.set(to, toBitN(toBitN(((FixedBin)fromValue).longValue()), len));
		                		else
		                			throw new Condition(Condition.CONDITION.CONVERSION,
							                    Condition.MessagesAndCodes.BITFORMAT, (Throwable)null, new Object [] { fromValue.toString() } );
		            		}
		            		else if (varying)
		            			workingTo.set(to, EPLI.toVarChar(fromValue.toString(), len));
		            		else
		            			workingTo.set(to, EPLI.toFixedChar(fromValue.toString(), len));
	            		}
	            		else if (pic != null)
	            			workingTo.set(to, new Picture(pic, fromValue.toString()));
                	}
                	else
                		workingTo.set(to, fromValue);
                }
           }
            catch (IllegalArgumentException e)
            {
                throw new Condition(CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
            }
            catch (IllegalAccessException e)
            {
                throw new Condition(CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
            }
        }
    }
    
    /**
	 * Throw a Condition if arg is zero
	 */
	public static int CheckZeroDivide(int arg)
	{
		// Zero raises ZERODIVIDE only while that condition is enabled. Otherwise arg is returned
		// and the division proceeds.
		if (arg == 0 && Condition.IsEnabled(CONDITION.ZERODIVIDE))
			throw new Condition(CONDITION.ZERODIVIDE, Condition.MessagesAndCodes.DIVIDEBYZERO);
		return arg;
	}
	
	/**
	 * Throw a Condition if arg is zero
	 */
	public static long CheckZeroDivide(long arg)
	{
		if (arg == 0 && Condition.IsEnabled(CONDITION.ZERODIVIDE))
			throw new Condition(CONDITION.ZERODIVIDE, Condition.MessagesAndCodes.DIVIDEBYZERO);
		return arg;
	}
	
	/**
	 * Throw a Condition if arg is zero
	 */
	public static short CheckZeroDivide(short arg)
	{
		if (arg == 0 && Condition.IsEnabled(CONDITION.ZERODIVIDE))
			throw new Condition(CONDITION.ZERODIVIDE, Condition.MessagesAndCodes.DIVIDEBYZERO);
		return arg;
	}
	
	/**
	 * Throw a Condition if arg is zero
	 */
	public static byte CheckZeroDivide(byte arg)
	{
		if (arg == 0 && Condition.IsEnabled(CONDITION.ZERODIVIDE))
			throw new Condition(CONDITION.ZERODIVIDE, Condition.MessagesAndCodes.DIVIDEBYZERO);
		return arg;
	}
	
	/**
	 * Throw a Condition if arg is zero
	 */
	public static float CheckZeroDivide(float arg)
	{
		if (arg == 0 && Condition.IsEnabled(CONDITION.ZERODIVIDE))
			throw new Condition(CONDITION.ZERODIVIDE, Condition.MessagesAndCodes.DIVIDEBYZERO);
		return arg;
	}
	
	/**
	 * Throw a Condition if arg is zero
	 */
	public static double CheckZeroDivide(double arg)
	{
		if (arg == 0 && Condition.IsEnabled(CONDITION.ZERODIVIDE))
			throw new Condition(CONDITION.ZERODIVIDE, Condition.MessagesAndCodes.DIVIDEBYZERO);
		return arg;
	}
	
	/**
	 * Throw a Condition if arg is false
	 */
	public static boolean CheckZeroDivide(boolean arg)
	{
		// false is treated as a zero divisor.
		if (!arg && Condition.IsEnabled(CONDITION.ZERODIVIDE))
			throw new Condition(CONDITION.ZERODIVIDE, Condition.MessagesAndCodes.DIVIDEBYZERO);
		return arg;
	}
	
	/**
	 * Throw a Condition if arg is zero
	 */
	public static FixedBin CheckZeroDivide(FixedBin arg)
	{
		if (arg.intValue() == 0 && Condition.IsEnabled(CONDITION.ZERODIVIDE))
			throw new Condition(CONDITION.ZERODIVIDE, Condition.MessagesAndCodes.DIVIDEBYZERO);
		return arg;
	}
	
	/**
	 * Throw a Condition if arg is zero
	 */
	public static BigInteger CheckZeroDivide(BigInteger arg)
	{
		if (arg.intValue() == 0 && Condition.IsEnabled(CONDITION.ZERODIVIDE))
			throw new Condition(CONDITION.ZERODIVIDE, Condition.MessagesAndCodes.DIVIDEBYZERO);
		return arg;
	}
	
	/**
	 * Throw a Condition if arg is zero
	 */
	public static BigDecimal CheckZeroDivide(BigDecimal arg)
	{
		if (arg.doubleValue() == 0 && Condition.IsEnabled(CONDITION.ZERODIVIDE))
			throw new Condition(CONDITION.ZERODIVIDE, Condition.MessagesAndCodes.DIVIDEBYZERO);
		return arg;
	}
	
	/**
	 * Throws a Condition if arg is a zero numerical string
	 */
	public static String CheckZeroDivide(String arg)
	{
		// A string of only zero digits, with an optional decimal point, counts as zero.
		if (arg.matches("0+(\\.0*)?") && Condition.IsEnabled(CONDITION.ZERODIVIDE))
			throw new Condition(CONDITION.ZERODIVIDE, Condition.MessagesAndCodes.DIVIDEBYZERO);
		return arg;
	}
	
	/**
	 * Prints the product version and copyright, then checks the license.
	 */
	public static void main(String[] args)
	{
		// Prints the banner first, so it appears even if the license check ends the process.
		System.out.println(EPLIVersion.ProductVersionAndCopyright());
		CheckLic();
	}
}
