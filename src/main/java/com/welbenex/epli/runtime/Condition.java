/*
 * Builds PL/I condition exceptions whose message joins the condition name, a message text and any
 * non-null details. CONDITION lists the conditions with a fixed enabled flag that IsEnabled
 * reports, and MessagesAndCodes pairs message texts with an optional file status code. All
 * constructors funnel into format, so the message layout is fixed in one place, and each condition
 * is kept for getCondition.
 */
package com.welbenex.epli.runtime;

/**
 * A PL/I condition raised by the runtime (ON-unit conditions such as CONVERSION, ENDFILE,
 * ZERODIVIDE). The message is the text of its {@link MessagesAndCodes} entry followed by the
 * values the raising code passes (file name, value, detail).
 */
public class Condition extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** The PL/I conditions the runtime raises, and whether each is enabled when no prefix says otherwise. */
	public enum CONDITION {
		/**
		 * SUBSCRIPTRANGE is the only constant built with false.
		 */
		AREA(true), CONVERSION(true), ENDFILE(true), ERROR(true), KEY(true), NAME(true),
		OVERFLOW(true), SUBSCRIPTRANGE(false), UNDEFINEDFILE(true), UNDERFLOW(true), ZERODIVIDE(true);

		private final boolean enabledByDefault;

		CONDITION(boolean enabledByDefault) {
			this.enabledByDefault = enabledByDefault;
		}
	}

	/** The messages the runtime raises conditions with. */
	public enum MessagesAndCodes {
		ALREADYCLOSED("File already closed"),
		ASSERT("Assertion failed"),
		BITFORMAT("Value cannot be converted to BIT"),
		CANTCONVERTTOTYPE("Value cannot be converted to the target type"),
		DIMCHANGE("Array dimensions cannot be changed"),
		DIMERROR("Array dimension error"),
		DIMINVALID("Invalid array dimension"),
		DIMZERO("Array dimension is zero"),
		DIVIDEBYZERO("Division by zero"),
		DUPEXT("Duplicate EXTERNAL declaration with different type"),
		ENDFILE("End of file reached"),
		ENTRYINVOCATION("Entry invocation failed"),
		ENTRYPARMCOUNT("Wrong number of entry parameters"),
		ENTRYPARMMISMATCH("Entry parameters do not match"),
		FILEMISSING("File not found"),
		GETDATAARRAYNAME("GET DATA: unknown array name"),
		GETDATAGROUPNAME("GET DATA: unknown structure name"),
		GETDATATYPE("GET DATA: unsupported data type"),
		GRPMISMATCH("Structures do not match"),
		INPUTMISMATCH("Input does not match the target"),
		INVDCB("Invalid DCB attributes"),
		INVINT("Invalid integer value"),
		INVTYPE("Invalid type"),
		INVUPDATE("Invalid update"),
		IOEXCEPTION("I/O error"),
		MISMATCHEDARRAY("Arrays do not match"),
		MISMATCHEDFILEOPTS("File options do not match"),
		MISSINGFILEOPTS("File options missing"),
		NOFILEOPTS("No file options"),
		NOPATHSPEC("No path specified for file"),
		NOTALLOC("Not allocated"),
		NOTELEMENT("Not an element variable"),
		NOTENTRY("Not an entry"),
		NOTFOUND("Not found"),
		NOTGROUP("Not a structure"),
		NOTIMPL("Not implemented"),
		NOTINPUTSTREAM("File is not an input stream"),
		NOTOPENINPUT("File not open for input"),
		NOTOPENOUTPUT("File not open for output"),
		NOTOPENUPDATE("File not open for update"),
		NOTOUTPUTSTREAM("File is not an output stream"),
		NOTPRINTSTREAM("File is not a print stream"),
		NOTRECORD("File is not a record file"),
		NOTSTREAM("File is not a stream file"),
		NULLPOINTER("Null pointer"),
		NULLPOINTERFREE("Free of a null pointer"),
		NUMBERFORMAT("Invalid number format"),
		PARMGRPMAP("Parameter cannot be mapped to the structure"),
		RANGE("Subscript out of range"),
		RECORDMISSING("Record not found", 23),
		SEQUENCE("Key out of sequence"),
		SLICENOTNULL("Array slice must be null"),
		TOOSMALL("Target too small"),
		UNKTYPE("Unknown type"),
		VALUETOOLARGE("Value too large"),
		VALUETOOSMALL("Value too small"),
		WRONGPOINTER("Pointer does not address this type");

		private final String text;
		/**
		 * code is 0 for every constant except RECORDMISSING, which carries 23.
		 */
		private final int code;

		MessagesAndCodes(String text) {
			// The one-argument form gives code 0.
			this(text, 0);
		}

		/** code: the file status that reports this condition (RECORDMISSING: status 23, record not found). */
		MessagesAndCodes(String text, int code) {
			this.text = text;
			this.code = code;
		}

		public int code() {
			return code;
		}

		public String getText() {
			return text;
		}
	}

	private final CONDITION condition;

	/**
	 * The message string is used as given and no cause is attached.
	 */
	public Condition(CONDITION condition, String message, Object... details) {
		super(format(condition, message, details));
		this.condition = condition;
	}

	public Condition(CONDITION condition, MessagesAndCodes message, Object... details) {
		// Delegates with a null cause, so the result matches the Throwable form without a cause.
		this(condition, message, null, details);
	}

	public Condition(CONDITION condition, MessagesAndCodes message, Throwable cause, Object... details) {
		// A null message is allowed, and it leaves only the condition name and the details in the
		// text.
		super(format(condition, message == null ? null : message.getText(), details), cause);
		this.condition = condition;
	}

	public CONDITION getCondition() {
		return condition;
	}

	/** Whether the condition is raised; PL/I leaves SUBSCRIPTRANGE disabled unless a prefix enables it. */
	public static boolean IsEnabled(CONDITION condition) {
		// The answer depends only on the constant's flag, so every call for the same condition
		// returns the same value.
		return condition.enabledByDefault;
	}

	private static String format(CONDITION condition, String message, Object[] details) {
		// For example ERROR with INVTYPE and the detail "ByteBuilder" gives "ERROR: Invalid type:
		// ByteBuilder", and a second detail "x" would add ", x".
		StringBuilder sb = new StringBuilder(String.valueOf(condition));
		if (message != null)
			sb.append(": ").append(message);
		if (details != null) {
			String sep = ": ";
			for (Object d : details) {
				// Null details are skipped without switching the separator, so the first non-null
				// detail still gets ": ".
				if (d == null)
					continue;
				sb.append(sep).append(d);
				sep = ", ";
			}
		}
		return sb.toString();
	}
}
