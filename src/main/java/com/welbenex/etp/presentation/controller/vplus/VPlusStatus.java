package com.welbenex.etp.presentation.controller.vplus;

import java.util.HashMap;

/**
 * Wraps a CSTATUS value and maps known codes to their default message text.
 */
public class VPlusStatus implements Cloneable
{
	public static final int MPE_CODE_NONE = 0;
	/**
	 * MPE_CODE_NONE, MPE_CODE_0 and MPE_CODE_OK share the value 0, so all three look up "No
	 * Error".
	 */
	public static final int MPE_CODE_0 = 0; // No Error
	public static final int MPE_CODE_OK = 0; // No Error
	public static final int MPE_CODE_50 = 50; // Forms File open failed. (FSERR !)
	public static final int MPE_CODE_63 = 63; // Failure to close Forms File. (FSERR !)
	public static final int MPE_CODE_100 = 100; // Can't find the next form. (FSERR !) program
	public static final int MPE_CODE_190 = 190; // Can't open the print file. (FSERR !)
	public static final int MPE_CODE_191 = 191; // Can't write to the print file. (FSERR !)
	public static final int MPE_CODE_202 = 202; // The required field is empty
	public static final int MPE_CODE_203 = 203; // Invalid field type
	public static final int MPE_CODE_204 = 204; // The field can only contain digits
	public static final int MPE_CODE_205 = 205; // The field can only contain a number
	public static final int MPE_CODE_206 = 206; // The field can only contain a number with max ! decimal places
	public static final int MPE_CODE_207 = 207; // The field can only contain a number (! decimal places implied)
	public static final int MPE_CODE_208 = 208; // The field must be a valid date, in DMY order
	public static final int MPE_CODE_209 = 209; // The field must be a valid date, in MDY order
	public static final int MPE_CODE_210 = 210; // The field must be a valid date, in YMD order
	public static final int MPE_CODE_211 = 211; // Internal error: Invalid field data type
	public static final int MPE_CODE_220 = 220; // Internal error: Invalid destination
	public static final int MPE_CODE_222 = 222; // An edit test failed
	public static final int MPE_CODE_327 = 327; // User-defined error for this field
	public static final int MPE_CODE_328 = 328; // The field cannot contain a negative number (Dtype DIG)
	public static final int MPE_CODE_330 = 330; // Internal error: Invalid op in logical eval
	public static final int MPE_CODE_331 = 331; // Range error. Low value is greater than high value
	public static final int MPE_CODE_332 = 332; // Check digit requested on empty field
	public static final int MPE_CODE_336 = 336; // Internal error: Check digit modulus must be 10 or 11
	public static final int MPE_CODE_337 = 337; // Check digit validation string contains only one character
	public static final int MPE_CODE_340 = 340; // Division by zero was attempted
	public static final int MPE_CODE_341 = 341; // Attempted a SET from a field containing an invalid number
	public static final int MPE_CODE_350 = 350; // Index expression out of range in an "index of" numeric statement
	public static final int MPE_CODE_360 = 360; // Attempted a SET from a field containing an invalid date
	public static final int MPE_CODE_364 = 364; // Index expression out of range in an "index of" date statement
	public static final int MPE_CODE_371 = 371; // Index expression out of range in an "index of" text statement
	public static final int MPE_CODE_500 = 500; // A field with the field number supplied does not exist
	public static final int MPE_CODE_501 = 501; // The field number supplied is out of range
	public static final int MPE_CODE_502 = 502; // The field requested is in error
	public static final int MPE_CODE_503 = 503; // The field requested is empty
	public static final int MPE_CODE_510 = 510; // A field with the screen order supplied does not exist
	public static final int MPE_CODE_523 = 523; // ARB record does not contain the minimum amount of information required
	public static final int MPE_CODE_601 = 601; // Invalid input parameters to INFO intrinsic
	public static final int MPE_CODE_602 = 602; // FormInfo specified to FORMINFO does not exist
	public static final int MPE_CODE_603 = 603; // INFO intrinsic: FormInfo field list read error (FSERR !!!!)
	public static final int MPE_CODE_606 = 606; // Invalid field specified to FIELDINFO intrinsic
	public static final int MPE_CODE_607 = 607; // Invalid form # specified to FORMINFO intrinsic
	public static final int MPE_CODE_800 = 800; // Cannot place cursor to display only fields
	public static final int MPE_CODE_850 = 850; // Invalid field type specification
	public static final int MPE_CODE_851 = 851; // Invalid data type specification
	public static final int MPE_CODE_852 = 852; // Invalid enhance type specification
	public static final int MPE_CODE_856 = 856; // Invalid VCHANGEFIELD specification type
	public static final int MPE_CODE_1030 = 1030; // Token is too long, limit is !!!! characters
	public static final int MPE_CODE_1926 = 1926; // Internal error: XEVAL recursion underflow
	public static final int MPE_CODE_1927 = 1927; // Internal error: Invalid node in XEVAL
	public static final int MPE_CODE_1928 = 1928; // Internal error: Invalid MATCH operand in XEVAL
	public static final int MPE_CODE_1929 = 1929; // Internal error: Date conversion failed in XEVAL
	public static final int MPE_CODE_1930 = 1930; // Internal error: XEVAL recursion overflow
	public static final int MPE_CODE_1931 = 1931; // Internal error: INEXT conversion failed
	public static final int MPE_CODE_9014 = 9014; // Attempted setting a language dependent forms file to another language
	public static final int MPE_CODE_9999 = 9999; // Call to native language support intrinsic failed

	private static final HashMap< Integer, String > errorMessages = new HashMap< Integer, String >();

	/**
	 * This array and DEFAULT_ERROR_MESSAGES are paired by index: entry i of one belongs with entry
	 * i of the other. Adding a code means adding its message at the same position in both, or
	 * every later pair shifts.
	 */
	final static int[] DEFAULT_ERROR_MESSAGE_CODES = {
		MPE_CODE_0,
		MPE_CODE_50,
		MPE_CODE_63,
		MPE_CODE_100,
		MPE_CODE_190,
		MPE_CODE_191,
		MPE_CODE_202,
		MPE_CODE_203,
		MPE_CODE_204,
		MPE_CODE_205,
		MPE_CODE_206,
		MPE_CODE_207,
		MPE_CODE_208,
		MPE_CODE_209,
		MPE_CODE_210,
		MPE_CODE_211,
		MPE_CODE_220,
		MPE_CODE_222,
		MPE_CODE_327,
		MPE_CODE_328,
		MPE_CODE_330,
		MPE_CODE_331,
		MPE_CODE_332,
		MPE_CODE_336,
		MPE_CODE_337,
		MPE_CODE_340,
		MPE_CODE_341,
		MPE_CODE_350,
		MPE_CODE_360,
		MPE_CODE_364,
		MPE_CODE_371,
		MPE_CODE_500,
		MPE_CODE_501,
		MPE_CODE_502,
		MPE_CODE_503,
		MPE_CODE_510,
		MPE_CODE_523,
		MPE_CODE_601,
		MPE_CODE_602,
		MPE_CODE_603,
		MPE_CODE_606,
		MPE_CODE_607,
		MPE_CODE_800,
		MPE_CODE_850,
		MPE_CODE_851,
		MPE_CODE_852,
		MPE_CODE_856,
		MPE_CODE_1030,
		MPE_CODE_1926,
		MPE_CODE_1927,
		MPE_CODE_1928,
		MPE_CODE_1929,
		MPE_CODE_1930,
		MPE_CODE_1931,
		MPE_CODE_9014,
		MPE_CODE_9999
	};

	/**
	 * Each message begins with its code padded to a fixed width, except the entry for 0; a "!"
	 * marks where a value would be placed and is kept as literal text.
	 */
	private final static String[] DEFAULT_ERROR_MESSAGES = {
		"No Error",
		"50     Forms File open failed. (FSERR !)",
		"63     Failure to close Forms File. (FSERR !)",
		"100    Can't find the next form. (FSERR !) program",
		"190    Can't open the print file. (FSERR !)",
		"191    Can't write to the print file. (FSERR !)",
		"202    The required field is empty",
		"203    Invalid field type",
		"204    The field can only contain digits",
		"205    The field can only contain a number",
		"206    The field can only contain a number with max ! decimal places",
		"207    The field can only contain a number (! decimal places implied)",
		"208    The field must be a valid date, in DMY order",
		"209    The field must be a valid date, in MDY order",
		"210    The field must be a valid date, in YMD order",
		"211    Internal error: Invalid field data type",
		"220    Internal error: Invalid destination",
		"222    An edit test failed",
		"327    User-defined error for this field",
		"328    The field cannot contain a negative number (Dtype DIG)",
		"330    Internal error: Invalid op in logical eval",
		"331    Range error. Low value is greater than high value",
		"332    Check digit requested on empty field",
		"336    Internal error: Check digit modulus must be 10 or 11",
		"337    Check digit validation string contains only one character",
		"340    Division by zero was attempted",
		"341    Attempted a SET from a field containing an invalid number",
		"350    Index expression out of range in an \"index of\" numeric statement",
		"360    Attempted a SET from a field containing an invalid date",
		"364    Index expression out of range in an \"index of\" date statement",
		"371    Index expression out of range in an \"index of\" text statement",
		"500    A field with the field number supplied does not exist",
		"501    The field number supplied is out of range",
		"502    The field requested is in error",
		"503    The field requested is empty",
		"510    A field with the screen order supplied does not exist",
		"523    ARB record does not contain the minimum amount of information required",
		"601    Invalid input parameters to INFO intrinsic",
		"602    FormInfo specified to FORMINFO does not exist",
		"603    INFO intrinsic: FormInfo field list read error (FSERR !!!!)",
		"606    Invalid field specified to FIELDINFO intrinsic",
		"607    Invalid form # specified to FORMINFO intrinsic",
		"800    Cannot place cursor to display only fields",
		"850    Invalid field type specification",
		"851    Invalid data type specification",
		"852    Invalid enhance type specification",
		"856    Invalid VCHANGEFIELD specification type",
		"1030   Token is too long, limit is !!!! characters",
		"1926   Internal error: XEVAL recursion underflow",
		"1927   Internal error: Invalid node in XEVAL",
		"1928   Internal error: Invalid MATCH operand in XEVAL",
		"1929   Internal error: Date conversion failed in XEVAL",
		"1930   Internal error: XEVAL recursion overflow",
		"1931   Internal error: INEXT conversion failed",
		"9014   Attempted setting a language dependent forms file to another language",
		"9999   Call to native language support intrinsic failed"
	};


	private int cstatus;

	static {
		// The loop is bounded by the message array, so a message without a matching code raises an
		// index error when the class loads, while an extra code is quietly left out.
		int len = DEFAULT_ERROR_MESSAGES.length;
		for( int i = 0; i < len; i++ ) {
			// A code repeated in the codes array would keep only the last message put for it.
			errorMessages.put( new Integer( DEFAULT_ERROR_MESSAGE_CODES[ i ] ), DEFAULT_ERROR_MESSAGES[ i ] );
		}
	}


	public VPlusStatus( int cstatus )
	{
		this.cstatus = cstatus;
	}


	/**
	 * Reuses this object for a new status; any copy taken earlier with clone keeps the old value.
	 */
	public void updateStatus( int cstatus )
	{
		this.cstatus = cstatus;
	}


	public int getCStatus()
	{
		return cstatus;
	}


	/**
	 * Returns null for a code that has no entry, e.g. 42.
	 */
	public String getCStatusAsText()
	{
		try {
			return errorMessages.get( new Integer( cstatus ) );
		} catch( Exception ex ) {
			return null;
		}
	}


	/**
	 * Example: 202 gives "CSTATUS=202  (202    The required field is empty)"; an unknown code
	 * gives just "CSTATUS=" and the number.
	 */
	public String toString()
	{
		String text = "CSTATUS=" + cstatus;
		String cstatusText = getCStatusAsText();
		if( cstatusText != null ) {
			text += "  (" + cstatusText + ")";
		}
		return text;
	}


	/**
	 * Publicly-available method for copying the status.
	 */
	public Object clone()
	{
		try {
			// Cloneable is implemented, so this copies the single int field.
			return super.clone();
		} catch( CloneNotSupportedException ex ) {
		}
		return null;
	}
}
