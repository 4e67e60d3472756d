package com.welbenex.etp.presentation.controller.vplus;

import java.util.HashMap;

/**
 * This class represents an MPE status word.
 */
public class VPlusStatus implements Cloneable {
	/**
	 * MPE_CODE_NONE, MPE_CODE_0 and MPE_CODE_OK are all 0, so any of them matches the "No Error"
	 * entry in the message table.
	 */
	public static final int MPE_CODE_NONE = 0;
	public static final int MPE_CODE_0 = 0;
	public static final int MPE_CODE_OK = 0;
	public static final int MPE_CODE_50 = 50;
	public static final int MPE_CODE_63 = 63;
	public static final int MPE_CODE_100 = 100;
	public static final int MPE_CODE_190 = 190;
	public static final int MPE_CODE_191 = 191;
	public static final int MPE_CODE_202 = 202;
	public static final int MPE_CODE_203 = 203;
	public static final int MPE_CODE_204 = 204;
	public static final int MPE_CODE_205 = 205;
	public static final int MPE_CODE_206 = 206;
	public static final int MPE_CODE_207 = 207;
	public static final int MPE_CODE_208 = 208;
	public static final int MPE_CODE_209 = 209;
	public static final int MPE_CODE_210 = 210;
	public static final int MPE_CODE_211 = 211;
	public static final int MPE_CODE_220 = 220;
	public static final int MPE_CODE_222 = 222;
	public static final int MPE_CODE_327 = 327;
	public static final int MPE_CODE_328 = 328;
	public static final int MPE_CODE_330 = 330;
	public static final int MPE_CODE_331 = 331;
	public static final int MPE_CODE_332 = 332;
	public static final int MPE_CODE_336 = 336;
	public static final int MPE_CODE_337 = 337;
	public static final int MPE_CODE_340 = 340;
	public static final int MPE_CODE_341 = 341;
	public static final int MPE_CODE_350 = 350;
	public static final int MPE_CODE_360 = 360;
	public static final int MPE_CODE_364 = 364;
	public static final int MPE_CODE_371 = 371;
	public static final int MPE_CODE_500 = 500;
	public static final int MPE_CODE_501 = 501;
	public static final int MPE_CODE_502 = 502;
	public static final int MPE_CODE_503 = 503;
	public static final int MPE_CODE_510 = 510;
	public static final int MPE_CODE_523 = 523;
	public static final int MPE_CODE_601 = 601;
	public static final int MPE_CODE_602 = 602;
	public static final int MPE_CODE_603 = 603;
	public static final int MPE_CODE_606 = 606;
	public static final int MPE_CODE_607 = 607;
	public static final int MPE_CODE_800 = 800;
	public static final int MPE_CODE_850 = 850;
	public static final int MPE_CODE_851 = 851;
	public static final int MPE_CODE_852 = 852;
	public static final int MPE_CODE_856 = 856;
	public static final int MPE_CODE_1030 = 1030;
	public static final int MPE_CODE_1926 = 1926;
	public static final int MPE_CODE_1927 = 1927;
	public static final int MPE_CODE_1928 = 1928;
	public static final int MPE_CODE_1929 = 1929;
	public static final int MPE_CODE_1930 = 1930;
	public static final int MPE_CODE_1931 = 1931;
	public static final int MPE_CODE_9014 = 9014;
	public static final int MPE_CODE_9999 = 9999;
	
	/**
	 * A HashMap to hold each CSTATUS value and the corresponding error message text 
	 */
	private static final HashMap<Integer, String> errorMessages = new HashMap<Integer, String>();

	/**
	 * CSTATUS error message codes and corresponding error messages.
	 */
	static final int[] DEFAULT_ERROR_MESSAGE_CODES = {
		0, 50, 63, 100, 190, 191, 202, 203, 204, 205,
		206, 207, 208, 209, 210, 211, 220, 222, 327, 328,
		330, 331, 332, 336, 337, 340, 341, 350, 360, 364,
		371, 500, 501, 502, 503, 510, 523, 601, 602, 603,
		606, 607, 800, 850, 851, 852, 856, 1030, 1926, 1927,
		1928, 1929, 1930, 1931, 9014, 9999
	};

	/**
	 * The error messages for the codes in DEFAULT_ERROR_MESSAGE_CODES, in the
	 * same order. Note: messages marked with a ! character stand for one or
	 * several decimal digits in that position.
	 */
	private static final String[] DEFAULT_ERROR_MESSAGES = {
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

	/**
	 * Last VPLUS status code.
	 */
	private int cstatus;

	/**
	 * Initialize the HashMap with the CSTATUS value/error message text combinations 
	 */
	static {
		// The two default arrays are parallel: entry i of the codes pairs with message i, so
		// adding a code means adding its message at the same position in both. The loop runs over
		// the message count, so a messages array longer than the codes array would throw during
		// class initialization.
		int length = DEFAULT_ERROR_MESSAGES.length;
		for (int i = 0; i < length; i++) {
			errorMessages.put(new Integer(DEFAULT_ERROR_MESSAGE_CODES[i]), DEFAULT_ERROR_MESSAGES[i]);
		}
	}
	
	/**
	 * Constructs a new VPlusStatus object holding the supplied CSTATUS value.
	 * 
	 * @param cstatus the initial CSTATUS value
	 */
	public VPlusStatus(int cstatus) {
		// Any int is accepted, including codes that have no message in the table.
		this.cstatus = cstatus;
	}

	/**
	 * Updates the CSTATUS value in this VPlusStatus object to the value that 
	 * was last returned by a VPLUS intrinsic.
	 * 
	 * @param cstatus the new CSTATUS value associated with this VPlusStatus object
	 */
	public void updateStatus(int cstatus) {
		// This replaces the stored value outright; no earlier status is kept.
		this.cstatus = cstatus;			
	}
	/**
	 * Returns the CSTATUS value associated with this VPlusStatus object.
	 * 
	 * @return the CSTATUS value
	 */
	public int getCStatus() {
		return cstatus;
	}

	/**
	 * Returns the error message text that corresponds to 
	 * the CSTATUS value associated with this VPlusStatus object.
	 * 
	 * @return the error message text
	 */
	public String getCStatusAsText() {
		// A code with no entry in the table yields null rather than an exception, so callers must
		// handle a null message for codes outside DEFAULT_ERROR_MESSAGE_CODES.
		try {
			// The message text is returned as stored, so any ! placeholder for FSERR digits or
			// counts is left in place and never filled in here.
			return errorMessages.get(new Integer(cstatus));
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * Returns a string representation of this VPlusStatus object.
	 * The string includes the CSTATUS value and corresponding error message text 
	 * associated with this VPlusStatus object.
	 * 
	 * @return the string representation
	 */
	public String toString() {
		String s = "CSTATUS=" + cstatus;
		String cstatusText = getCStatusAsText();
		// Unknown codes print only the number, for example "CSTATUS=12345", while known ones add
		// the text, as in "CSTATUS=202  (202    The required field is empty)".
		if (cstatusText != null)
			s += "  (" + cstatusText + ")";
		return s;
	}
	
	/**
	 * Returns a copy of this VPlusStatus object.
	 * 
	 * @return the copy
	 */
	public Object clone() {
		try {
			// The only state is the primitive cstatus, so the shallow copy from Object.clone fully
			// separates the copy from this object. Since the class implements Cloneable, the catch
			// branch and the null return are not reached.
			return super.clone();
		} catch (CloneNotSupportedException e) {}
		return null;
	}
}
