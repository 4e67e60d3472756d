package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

/**
 * CATREAD library routine call target class.
 */
public class CATREAD implements ICallTarget {
	/**
	 * Default maximum buffer length.
	 */
	public static final int DEFAULT_MAX_MESSAGE_LENGTH = 72;

	/**
	 * Read successful.
	 */
	public static final int STATUS_SUCCESS = 0;
		
	/**
	 * Invalid catalog descriptor.
	 */
	public static final int STATUS_INVALID_CATINDEX = 1;	
	
	/**
	 * Failed to read message catalog.
	 */
	public static final int STATUS_READ_CATALOG_FAILED = 2;	
	
	/**
	 * Message set not found.
	 */
	public static final int STATUS_MESSAGE_SET_NOT_FOUND = 3;
	
	/**
	 * Message number not found.
	 */
	public static final int STATUS_MESSAGE_NUM_NOT_FOUND = 4;
	
	/**
	 * User buffer overflow.
	 */
	public static final int STATUS_USER_BUFFER_OVERFLOW = 6;
	
	/**
	 * Failed to write to MSGDEST file.
	 */
	public static final int STATUS_WRITE_TO_MSGDEST_FILE_FAILED = 7;
	
	/**
	 * Message set number too low.
	 */
	public static final int STATUS_SETNUM_LOW = 14;
	
	/**
	 * Message set number too high.
	 */
	public static final int STATUS_SETNUM_HIGH = 15;
	
	/**
	 * Message number too low.
	 */
	public static final int STATUS_MSGNUM_LOW = 16;
	
	/**
	 * Message number too high.
	 */
	public static final int STATUS_MSGNUM_HIGH = 17;
	
	/**
	 * Buffer size too low.
	 */
	public static final int STATUS_BUFFERSIZE_LOW = 18;
	
	/**
	 * Message destination validation error.
	 */
	public static final int STATUS_MSGDEST_LOW = 19;
	
	/**
	 * Internal error in CATREAD intrinsic.
	 */
	public static final int STATUS_INTERNAL_ERROR = 100;
	
	/**
	 * Call routine.
	 * @param isOutput	true if arguments are output arguments.
	 * @param args		null if invoked with no arguments.
	 * @return	Integer object.
	 * @throws Throwable	if an error is encountered.
	 */
	public Object call(boolean[] isOutput, Object[] args) throws Throwable {
		// Counters default to zero, so a missing or null argument selects catalog, set and message
		// zero.
		int catindex = 0;
		int setnum = 0;
		int msgnum = 0;
		int buflen = 0;
		// Stays at the internal-error value only when args is null, in which case no status array
		// is written either.
		int status = STATUS_INTERNAL_ERROR;
		if (args != null) {
			// Slots 0 to 4 receive substitution arguments 7 to 11; unsupplied slots stay null.
			String[] subvars = new String[5];
			int argsLength = args.length;
			if ((argsLength >= 1) && (args[0] != null)) {
				catindex = ((IDatatype) args[0]).toInt();
			}
			if ((argsLength >= 2) && (args[1] != null)) {
				setnum = ((IDatatype) args[1]).toInt();
			}
			if ((argsLength >= 3) && (args[2] != null)) {
				msgnum = ((IDatatype) args[2]).toInt();
			}
			if ((argsLength >= 7) && (args[6] != null)) {
				subvars[0] = ((IDatatype) args[6]).toText();
			}
			if ((argsLength >= 8) && (args[7] != null)) {
				subvars[1] = ((IDatatype) args[7]).toText();
			}
			if ((argsLength >= 9) && (args[8] != null)) {
				subvars[2] = ((IDatatype) args[8]).toText();
			}
			if ((argsLength >= 10) && (args[9] != null)) {
				subvars[3] = ((IDatatype) args[9]).toText();
			}
			if ((argsLength >= 11) && (args[10] != null)) {
				subvars[4] = ((IDatatype) args[10]).toText();
			}
			// Each substitution value is cut at its first NUL character, so "AB\0CD" becomes "AB".
			for (int i = 0; i < 5; i++) {
				if (subvars[i] != null) {
					int ix = subvars[i].indexOf((char) 0);
					if (ix >= 0) {
						subvars[i] = subvars[i].substring(0, ix);
					}
				}
			}
			// Lookup order decides the status: bad catalog first, then missing set, then missing
			// message.
			CATOPEN.Catalog catalog = CATOPEN.getCatalog(catindex);
			if (catalog == null) {
				status = STATUS_INVALID_CATINDEX;
			} else {
				CATOPEN.Messages messages = catalog.getMessages(setnum);
				if (messages == null) {
					status = STATUS_MESSAGE_SET_NOT_FOUND;
				} else {
					String message = messages.getMessage(msgnum, subvars);
					if (message == null) {
						status = STATUS_MESSAGE_NUM_NOT_FOUND;
					} else {
						status = STATUS_SUCCESS;
						// The returned length is the length after truncation, not the full message
						// length.
						buflen = message.length();
						int userbuflen = DEFAULT_MAX_MESSAGE_LENGTH;
						if ((argsLength >= 6) && (args[5] != null)) {
							userbuflen = ((IDatatype) args[5]).toInt();						
						}
						// A zero buffer length is kept, so the message becomes empty and zero is
						// returned.
						if (userbuflen < 0) { // negative length: use the default
							userbuflen = DEFAULT_MAX_MESSAGE_LENGTH;
						}
						if (buflen > userbuflen) {
							message = message.substring(0, userbuflen);
							buflen = message.length();
						}
						// A text buffer in argument 5 takes priority over a destination in
						// argument 12; with neither, the message is printed.
						if ((argsLength >= 5) && (args[4] != null)) {
							((IDatatype) args[4]).fromText(message);
						} else if ((argsLength >= 12) && (args[11] != null)) {
							status = STATUS_WRITE_TO_MSGDEST_FILE_FAILED;
						} else { // send to stdout
							System.out.println(message);
						}
					}
				}
			}
			// status array
			if ((argsLength >= 4) && (args[3] != null)) {
				// The status array gets the status word followed by a zero second word; a leading
				// null element shifts both by one slot.
				Object[] status_elems = ((IDatatype) args[3]).getElements();
				if (status_elems != null) {
					int status_ix = 0;
					if (status_elems[status_ix] == null) {
						status_ix++;
					}
					((IDatatype) status_elems[status_ix]).fromInt(status);
					((IDatatype) status_elems[status_ix + 1]).fromInt(0); // mpeix
				}
			}
		}
		// Zero is returned for every failure status.
		return (new Integer(buflen));
	}
}
