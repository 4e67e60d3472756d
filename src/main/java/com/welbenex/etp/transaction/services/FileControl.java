/*
 * Translates tagged file-control commands into calls on a pluggable protocol handler chosen by the
 * file name's prefix; a command arrives as tag names plus a parallel parameter array. Each
 * tag-based method finds the FILE or DATASET value, resolves it through environment redirection
 * and writes the resolved name into EIBDS/EIBRSRCE. It then turns option tags into the mode
 * constants and calls the typed overload of the same name, which forwards to the handler. Results
 * come back by writing into the INTO, SET, LENGTH or NUMREC parameters, and a duplicate-key flag
 * set by the handler becomes a DUPKEY exception only after those outputs are written. Handlers are
 * created by reflection once per prefix and cached in a table that every call on the instance
 * shares.
 */
package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.DataPointer;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implementation of FileControl. Each command is handed to the FileControlProtocol
 * selected by the protocol prefix of the filename (FILE when there is none).
 */
public class FileControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.FileControl {
	/**
	 * Read modes passed to the handler; the tag-based read methods pick at most one, in the order
	 * UNCOMMITTED, CONSISTENT, REPEATABLE, UPDATE.
	 */
	public static final int READ_MODE_UNCOMMITTED = 0x01;
	public static final int READ_MODE_CONSISTENT = 0x02;
	public static final int READ_MODE_REPEATABLE = 0x03;
	public static final int READ_MODE_UPDATE = 0x04;
	/**
	 * With no read-mode tag the handler gets the same value as an explicit UNCOMMITTED, so it
	 * cannot tell the two apart.
	 */
	public static final int READ_MODE_UNSPECIFIED = READ_MODE_UNCOMMITTED;
	/**
	 * Key modes that tell the handler how to interpret the RIDFLD value; DEBKEY and DEBREC are
	 * only decoded by read and startBr.
	 */
	public static final int KEY_RELATIVE_BYTE_ADDRESS = 0x01;
	public static final int KEY_RELATIVE_RECORD_NUMBER = 0x02;
	public static final int KEY_DEBLOCK_BY_KEY = 0x03;
	public static final int KEY_DEBLOCK_BY_RECORD = 0x04;
	/**
	 * Zero means none of the RBA, RRN, DEBKEY or DEBREC tags was given.
	 */
	public static final int KEY_UNSPECIFIED = 0x00;
	/**
	 * Comparison modes: negative values are the less-than comparisons, positive the greater-than
	 * ones and zero is an exact match.
	 */
	public static final int COMPARE_LT = -2;
	public static final int COMPARE_LE = -1;
	public static final int COMPARE_EQ = 0;
	public static final int COMPARE_GE = 1;
	public static final int COMPARE_GT = 2;
	/**
	 * Defaults when no comparison tag is present: browse start and reset position at the first key
	 * greater than or equal, while a read asks for an exact match.
	 */
	public static final int COMPARE_UNSPECIFIED_STARTBR = COMPARE_GE;
	public static final int COMPARE_UNSPECIFIED_READ = COMPARE_EQ;

	/**
	 * Handler cache keyed by the upper-cased protocol prefix; a fallback FILE handler is stored
	 * under the requested prefix, so each prefix is resolved by reflection only once.
	 */
	private Hashtable<String, FileControlProtocol> protocolImplementors = new Hashtable<String, FileControlProtocol>();

	/**
	 * Resolves a logical file name through the environment parameter "file.<name>", trying the
	 * exact name first and then its lower-case form; for example " CUST " is trimmed to "CUST",
	 * then "file.CUST" and "file.cust" are tried, and "CUST" is returned if neither exists. A null
	 * name gives null.
	 */
	private String getFilename(TransactionEnvironment env, String filename) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("Hello. filename="+filename+". ");
		}
		if (null == filename) {
			return null;
		}
		// Trimming first means padded fixed-length names still match their redirect parameter, and
		// a non-redirected name is returned without the padding.
		filename = filename.trim();
		String redirectFilename = env.getParameter("file."+filename);
		if (null != redirectFilename) {
			return redirectFilename;
		}
		redirectFilename = env.getParameter("file."+filename.toLowerCase());
		if (null != redirectFilename) {
			return redirectFilename;
		}
		return filename;
	}

	/**
	 * Deletes a record from the named file.
	 * @param env TransactionEnvironment.
	 * @param tags The tags for the statement.
	 * @param params The parms, in-order for the statement.
	 */
	@Override
	public void delete(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		}
		// FILE takes precedence over DATASET; with neither tag present the whole command is
		// silently ignored and no output parameter is touched.
		int index = tags.indexOf("FILE");
		if (index < 0) {
			index = tags.indexOf("DATASET");
		}
		if (index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			filename = getFilename(env, filename);
			// The resolved name, not the one the caller passed, is echoed into the EIBDS and
			// EIBRSRCE fields when those tags are present.
			if (null != filename) {
				int eib = tags.indexOf("EIBDS");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				eib = tags.indexOf("EIBRSRCE");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}
			// The TOKEN lookup is guarded so that a parameter that is not an IDatatype leaves the
			// token null instead of failing the delete.
			IDatatype token = null;
			try{
				index = tags.indexOf("TOKEN");
				if (index >= 0) {
					token = (IDatatype)params[index];
				}
			} catch (Throwable t) {
			}
			String sysId = null;
			int keyLength = -1;
			boolean generic = false;
			IDatatype keyField = null;
			// KEYLENGTH and SYSID are only examined when RIDFLD is present; without a key field
			// the handler gets keyLength -1, no generic flag and a null system id.
			index = tags.indexOf("RIDFLD");
			if (index >= 0) {
				keyField = (IDatatype)params[index];
				index = tags.indexOf("KEYLENGTH");
				if (index >= 0) {
					keyLength = ParameterParser.toInt(params[index]);
					// GENERIC only counts together with KEYLENGTH, since a generic key needs a
					// length that tells how many leading bytes to match.
					generic = tags.contains("GENERIC");
				}
				index = tags.indexOf("SYSID");
				if (index >= 0) {
					sysId = ParameterParser.toString(params[index]);
					// The SYSID value is mapped through the environment before it reaches the
					// handler.
					sysId = env.getSysId(sysId);
				}
			}
			// RBA wins over RRN when both tags appear; otherwise the key is passed with
			// KEY_UNSPECIFIED.
			int keyMode = KEY_UNSPECIFIED;
			if (tags.contains("RBA")) {
				keyMode = KEY_RELATIVE_BYTE_ADDRESS;
			}
			else if (tags.contains("RRN")) {
				keyMode = KEY_RELATIVE_RECORD_NUMBER;
			}
			boolean noSuspend = tags.contains("NOSUSPEND");
			// The handler's record count is written back only if a NUMREC field was supplied.
			int numRec = delete(env, filename, token, keyField, keyLength, generic, sysId, noSuspend, keyMode);
			index = tags.indexOf("NUMREC");
			if (index >= 0) {
				((IDatatype)params[index]).fromInt(numRec);
			}
		}
	}

	/**
	 * Reads one record by key, then copies it into INTO or hands it over through SET, stores its
	 * actual length in LENGTH, and raises DUPKEY last if the handler flagged a duplicate.
	 */
	@Override
	public void read(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. Hello.");
		}
		int index = tags.indexOf("FILE");
		if (index < 0) {
			index = tags.indexOf("DATASET");
		}
		if (index >= 0) {
			String coreFilename = ParameterParser.toString(params[index]);
			String filename = getFilename(env, coreFilename);
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. coreFilename="+coreFilename+". filename=."+filename+". ");
			}
			if (null != filename) {
				int eib = tags.indexOf("EIBDS");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				eib = tags.indexOf("EIBRSRCE");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}
			IDatatype token = null;
			// Only the first matching read-mode tag in the chain counts, so UNCOMMITTED overrides
			// a simultaneous UPDATE.
			int readMode = READ_MODE_UNSPECIFIED;
			if (tags.contains("UNCOMMITTED")) {
				readMode = READ_MODE_UNCOMMITTED;
			}
			else if (tags.contains("CONSISTENT")) {
				readMode = READ_MODE_CONSISTENT;
			}
			else if (tags.contains("REPEATABLE")) {
				readMode = READ_MODE_REPEATABLE;
			}
			else if (tags.contains("UPDATE")) {
				readMode = READ_MODE_UPDATE;
				// A TOKEN is only picked up for UPDATE reads; for any other mode the handler gets
				// a null token even when the tag is present.
				try{
					index = tags.indexOf("TOKEN");
					if (index >= 0) {
						token = (IDatatype)params[index];
					}
				} catch (Throwable t) {
				}
			}
			byte[] readData = null;
			int length = -1;
			// The requested length comes from LENGTH when given; otherwise it falls back to the
			// size of the INTO field, and stays -1 when neither exists.
			int lengthIndex = tags.indexOf("LENGTH");
			if (lengthIndex >= 0) {
				length = ParameterParser.toInt(params[lengthIndex]);
			}
			int intoIndex = tags.indexOf("INTO");
			int setIndex = tags.indexOf("SET");
			// The guard means an INTO parameter whose length cannot be read just leaves the length
			// at -1.
			try{
				if ((length < 0) && (intoIndex >= 0)) {
					 length = ((IDatatype)params[intoIndex]).getLength();
				}
			} catch (Throwable t) {
			}
			String sysId = null;
			int keyLength = -1;
			boolean generic = false;
			IDatatype keyField = null;
			index = tags.indexOf("RIDFLD");
			if (index >= 0) {
				keyField = (IDatatype)params[index];
				index = tags.indexOf("KEYLENGTH");
				if (index >= 0) {
					keyLength = ParameterParser.toInt(params[index]);
					generic = tags.contains("GENERIC");
				}
				index = tags.indexOf("SYSID");
				if (index >= 0) {
					sysId = ParameterParser.toString(params[index]);
					sysId = env.getSysId(sysId);
				}
			}
			int keyMode = KEY_UNSPECIFIED;
			if (tags.contains("RBA")) {
				keyMode = KEY_RELATIVE_BYTE_ADDRESS;
			}
			else if (tags.contains("RRN")) {
				keyMode = KEY_RELATIVE_RECORD_NUMBER;
			}
			else if (tags.contains("DEBKEY")) {
				keyMode = KEY_DEBLOCK_BY_KEY;
			}
			else if (tags.contains("DEBREC")) {
				keyMode = KEY_DEBLOCK_BY_RECORD;
			}
			// Comparison tags are tested in the order EQUAL, GTEQ, LTEQ, GT, LT and the first hit
			// wins; with none, the read uses COMPARE_EQ.
			int compareMode = COMPARE_UNSPECIFIED_READ;
			if (tags.contains("EQUAL")) {
				compareMode = COMPARE_EQ;
			}
			else if (tags.contains("GTEQ")) {
				compareMode = COMPARE_GE;
			}
			else if (tags.contains("LTEQ")) {
				compareMode = COMPARE_LE;
			}
			else if (tags.contains("GT")) {
				compareMode = COMPARE_GT;
			}
			else if (tags.contains("LT")) {
				compareMode = COMPARE_LT;
			}
			boolean noSuspend = tags.contains("NOSUSPEND");
			// A one-element array acts as an out-parameter so the handler can report a duplicate
			// key while still returning the record bytes.
			boolean[] dupcheck = new boolean[1];
			readData = read(env, filename, readMode, token, length, keyField, keyLength, generic, sysId, keyMode, compareMode, noSuspend, dupcheck);
			
			// INTO takes precedence over SET when both are present; the record is copied into the
			// target field.
			if (intoIndex >= 0) {
				((IDatatype)params[intoIndex]).fromByteArray(readData);
			}
			else if (setIndex >= 0) {
				// For SET a DataPointer is pointed at a new Variable wrapping the bytes, a
				// Variable is rebased onto them, and any other parameter slot is replaced by the
				// raw array.
				if (params[setIndex] instanceof DataPointer) {
					Variable tmp = new Variable(readData);
					((DataPointer)params[setIndex]).setPointerToAddress(tmp);
				} else if (params[setIndex] instanceof Variable) {
					((Variable)params[setIndex]).rebasePointerToSharedBytes(readData);
				}
				else {
					params[setIndex] = readData;
				}
			}
			// LENGTH is overwritten with the size actually returned, which may differ from the
			// requested length, either in place for an IDatatype or by replacing the slot with an
			// Integer.
			if (lengthIndex >= 0) {
				if (params[lengthIndex] instanceof IDatatype) {
					((IDatatype)params[lengthIndex]).fromInt(readData.length);
				}
				else {
					params[lengthIndex] = readData.length;
				}
			}
			// Thrown only after INTO, SET and LENGTH are filled, so the caller already holds the
			// record when DUPKEY is raised.
			if (dupcheck[0]) {
				throw new TransactionException(TransactionException.DUPKEY);
			}
		}
	}

	/**
	 * Adds a record: gathers the FROM data, the optional key and the mass-insert flag and forwards
	 * them; GENERIC and the DEBKEY/DEBREC modes are not decoded here.
	 */
	@Override
	public void write(TransactionEnvironment env, TransactionTags tags, Object[] params) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		}
		int index = tags.indexOf("FILE");
		if (index < 0) {
			index = tags.indexOf("DATASET");
		}
		if (index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			filename = getFilename(env, filename);
			if (null != filename) {
				int eib = tags.indexOf("EIBDS");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				eib = tags.indexOf("EIBRSRCE");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}
			// MASSINSERT is passed as a flag only; how sequential inserts are handled is left to
			// the protocol handler.
			boolean massInsert = tags.contains("MASSINSERT");
			int length = -1;
			index = tags.indexOf("LENGTH");
			if (index >= 0) {
				length = ParameterParser.toInt(params[index]);
			}
			byte[] from = null;
			// FROM may be an IDatatype or a plain byte array; any other type leaves the data null.
			index = tags.indexOf("FROM");
			if (index >= 0) {
				if (params[index] instanceof IDatatype) {
					// A positive LENGTH with a Variable takes just that many bytes, for example
					// LENGTH 80 on a larger Variable sends 80 bytes; otherwise the whole field is
					// converted.
					if (length > 0 && params[index] instanceof Variable) {
						from = ((Variable)params[index]).toByteArray(length);
					}
					else {
						from = ((IDatatype)params[index]).toByteArray();
					}
				}
				else if (params[index] instanceof byte[]) {
					from = (byte[])params[index];
				}
			}
			String sysId = null;
			int keyLength = -1;
			IDatatype keyField = null;
			index = tags.indexOf("RIDFLD");
			if (index >= 0) {
				keyField = (IDatatype)params[index];
				index = tags.indexOf("KEYLENGTH");
				if (index >= 0) {
					keyLength = ParameterParser.toInt(params[index]);
				}
				index = tags.indexOf("SYSID");
				if (index >= 0) {
					sysId = ParameterParser.toString(params[index]);
					sysId = env.getSysId(sysId);
				}
			}
			int keyMode = KEY_UNSPECIFIED;
			if (tags.contains("RBA")) {
				keyMode = KEY_RELATIVE_BYTE_ADDRESS;
			}
			else if (tags.contains("RRN")) {
				keyMode = KEY_RELATIVE_RECORD_NUMBER;
			}
			boolean noSuspend = tags.contains("NOSUSPEND");
			write(env, filename, massInsert, from, length, keyField, keyLength, sysId, keyMode, noSuspend);
		}
	}

	/**
	 * Starts a browse; unlike the other commands it first rejects any option tag it does not
	 * recognise.
	 */
	@Override
	public void startBr(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		// Tags are copied into a list so the recognised ones can be removed and whatever remains
		// reported.
		ArrayList<String> al = new ArrayList<String>();
		int tagsLength = tags.getLength();
		for (int i = 0; i < tagsLength; i++) {
			al.add(tags.getTag(i));
		}
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("0.5 parm TransactionEnvironment, TransactionTags. All tags are al="+al+". tagsLength="+tagsLength+". tags.getTag(0)="+tags.getTag(0)+". ");
		}
		// Recognised options for a browse start; anything else, such as UPDATE or INTO, makes the
		// command invalid.
		ArrayList<String> validTags = new ArrayList<String>();
		validTags.add("RESP");
		validTags.add("RESP2");
		validTags.add("STARTBR");
		validTags.add("FILE"); 
		validTags.add("DATASET");
		validTags.add("EIBDS");
		validTags.add("EIBRSRCE");
		validTags.add("RIDFLD");
		validTags.add("KEYLENGTH");
		validTags.add("GENERIC");
		validTags.add("SYSID");
		validTags.add("REQID");
		validTags.add("RBA");
		validTags.add("RRN");
		validTags.add("DEBKEY");
		validTags.add("DEBREC");
		validTags.add("EQUAL");
		validTags.add("GTEQ");
		validTags.add("LTEQ");
		validTags.add("GT");
		validTags.add("LT");
		// removeAll drops every occurrence of each recognised tag, so for STARTBR FILE RIDFLD
		// UPDATE the list left is [UPDATE].
		al.removeAll(validTags);
		if (al.size()>0) {
			LogSetup.LOGGER.warning("parm TransactionEnvironment, TransactionTags. CICS command may have invalid options: "+al+". All options are "+tags.toString());
			// The warning is logged unconditionally and INVREQ is raised before the file name is
			// resolved or any output parameter is written.
			throw new TransactionException(TransactionException.INVREQ);
		}
		int index = tags.indexOf("FILE");
		if (index < 0) {
			index = tags.indexOf("DATASET");
		}
		if (index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("2 parm TransactionEnvironment, TransactionTags. filename="+filename+". ");
			}
			filename = getFilename(env, filename);
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("3 parm TransactionEnvironment, TransactionTags. filename="+filename+". ");
			}
			if (null != filename) {
				int eib = tags.indexOf("EIBDS");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				eib = tags.indexOf("EIBRSRCE");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}
			String sysId = null;
			int keyLength = -1;
			boolean generic = false;
			IDatatype keyField = null;
			String reqId = null;
			index = tags.indexOf("RIDFLD");
			if (index >= 0) {
				keyField = (IDatatype)params[index];
				index = tags.indexOf("KEYLENGTH");
				if (index >= 0) {
					keyLength = ParameterParser.toInt(params[index]);
					generic = tags.contains("GENERIC");
				}
				index = tags.indexOf("SYSID");
				if (index >= 0) {
					sysId = ParameterParser.toString(params[index]);
					sysId = env.getSysId(sysId);
				}
				// REQID is read only inside the RIDFLD branch, so a browse started without a key
				// field always gets a null request id.
				index = tags.indexOf("REQID");
				if (index >= 0) {
					reqId = ParameterParser.toString(params[index]);
				}
			}
			int keyMode = KEY_UNSPECIFIED;
			if (tags.contains("RBA")) {
				keyMode = KEY_RELATIVE_BYTE_ADDRESS;
			}
			else if (tags.contains("RRN")) {
				keyMode = KEY_RELATIVE_RECORD_NUMBER;
			}
			else if (tags.contains("DEBKEY")) {
				keyMode = KEY_DEBLOCK_BY_KEY;
			}
			else if (tags.contains("DEBREC")) {
				keyMode = KEY_DEBLOCK_BY_RECORD;
			}
			// Browse start defaults to COMPARE_GE, so without a comparison tag it positions at the
			// first key not below RIDFLD.
			int compareMode = COMPARE_UNSPECIFIED_STARTBR;
			if (tags.contains("EQUAL")) {
				compareMode = COMPARE_EQ;
			}
			else if (tags.contains("GTEQ")) {
				compareMode = COMPARE_GE;
			}
			else if (tags.contains("LTEQ")) {
				compareMode = COMPARE_LE;
			}
			else if (tags.contains("GT")) {
				compareMode = COMPARE_GT;
			}
			else if (tags.contains("LT")) {
				compareMode = COMPARE_LT;
			}
			startBr(env, filename, keyField, keyLength, generic, reqId, sysId, compareMode, keyMode);
		}
	}

	/**
	 * Ends a browse; SYSID and REQID are read independently of RIDFLD, which this command does not
	 * take.
	 */
	@Override
	public void endBr(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		}
		int index = tags.indexOf("FILE");
		if (index < 0) {
			index = tags.indexOf("DATASET");
		}
		if (index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			filename = getFilename(env, filename);
			if (null != filename) {
				int eib = tags.indexOf("EIBDS");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				eib = tags.indexOf("EIBRSRCE");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}
			String sysId = null;
			String reqId = null;
			index = tags.indexOf("SYSID");
			if (index >= 0) {
				sysId = ParameterParser.toString(params[index]);
				sysId = env.getSysId(sysId);
			}
			index = tags.indexOf("REQID");
			if (index >= 0) {
				reqId = ParameterParser.toString(params[index]);
			}
			endBr(env, filename, reqId, sysId);
		}
	}

	/**
	 * Reads the next record of a browse, with the same input and output handling as read plus
	 * copying the record's key back into RIDFLD.
	 */
	@Override
	public void readNext(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		}
		int index = tags.indexOf("FILE");
		if (index < 0) {
			index = tags.indexOf("DATASET");
		}
		if (index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			filename = getFilename(env, filename);
			if (null != filename) {
				int eib = tags.indexOf("EIBDS");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				eib = tags.indexOf("EIBRSRCE");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}
			IDatatype token = null;
			int readMode = READ_MODE_UNSPECIFIED;
			if (tags.contains("UNCOMMITTED")) {
				readMode = READ_MODE_UNCOMMITTED;
			}
			else if (tags.contains("CONSISTENT")) {
				readMode = READ_MODE_CONSISTENT;
			}
			else if (tags.contains("REPEATABLE")) {
				readMode = READ_MODE_REPEATABLE;
			}
			else if (tags.contains("UPDATE")) {
				readMode = READ_MODE_UPDATE;
				try{
					index = tags.indexOf("TOKEN");
					if (index >= 0) {
						token = (IDatatype)params[index];
					}
				} catch (Throwable t) {
				}
			}
			byte[] readData = null;
			int length = -1;
			int lengthIndex = tags.indexOf("LENGTH");
			if (lengthIndex >= 0) {
				length = ParameterParser.toInt(params[lengthIndex]);
			}
			int intoIndex = tags.indexOf("INTO");
			int setIndex = tags.indexOf("SET");
			try{
				if ((length < 0) && (intoIndex >= 0)) {
					 length = ((IDatatype)params[intoIndex]).getLength();
				}
			} catch (Throwable t) {
			}
			String sysId = null;
			int keyLength = -1;
			IDatatype keyField = null;
			String reqId = null;
			index = tags.indexOf("RIDFLD");
			if (index >= 0) {
				keyField = (IDatatype)params[index];
				index = tags.indexOf("KEYLENGTH");
				if (index >= 0) {
					keyLength = ParameterParser.toInt(params[index]);
				}
				index = tags.indexOf("SYSID");
				if (index >= 0) {
					sysId = ParameterParser.toString(params[index]);
					sysId = env.getSysId(sysId);
				}
				index = tags.indexOf("REQID");
				if (index >= 0) {
					reqId = ParameterParser.toString(params[index]);
				}
			}
			int keyMode = KEY_UNSPECIFIED;
			if (tags.contains("RBA")) {
				keyMode = KEY_RELATIVE_BYTE_ADDRESS;
			}
			else if (tags.contains("RRN")) {
				keyMode = KEY_RELATIVE_RECORD_NUMBER;
			}
			boolean noSuspend = tags.contains("NOSUSPEND");
			boolean[] dupcheck = new boolean[1];
			// readNext takes no comparison mode and no generic flag; those are fixed when the
			// browse is started or reset.
			readData = readNext(env, filename, readMode, token, length, keyField, keyLength, reqId, sysId, keyMode, noSuspend, dupcheck);
			IDatatype intoField = null;
			if (intoIndex >= 0) {
				intoField = (IDatatype) params[intoIndex];
				intoField.fromByteArray(readData);
				// Key position comes from the system properties "<name>-keyoff" and
				// "<name>-keylen", using the resolved file name; for example keyoff 4 and keylen 8
				// copy record bytes 4 through 11 into RIDFLD.
				int dcbKeyOffset = getKeyOffset(filename);
				int dcbKeyLength = getKeyLength(filename);
				// The copy is skipped when RIDFLD is not a Variable, or when the key Variable's
				// parent is the INTO field itself.
				if (keyField instanceof Variable
						&& ((Variable) keyField).getParent() != intoField) {
					// With both properties unset the offset and length are 0, so an empty array is
					// written to the key field; copyOfRange pads with zeros if the range runs past
					// the record.
					keyField.fromByteArray(Arrays.copyOfRange(readData,
							dcbKeyOffset, dcbKeyOffset + dcbKeyLength));
				}
			}
			else if (setIndex >= 0) {
				// Unlike read, SET here always replaces the parameter slot with the raw byte
				// array.
				params[setIndex] = readData;
			}
			if (lengthIndex >= 0) {
				if (params[lengthIndex] instanceof IDatatype) {
					((IDatatype)params[lengthIndex]).fromInt(readData.length);
				}
				else {
					params[lengthIndex] = readData.length;
				}
			}
			if (dupcheck[0]) {
				throw new TransactionException(TransactionException.DUPKEY);
			}
		}
	}

	/**
	 * Returns the key length set for this file by the "-keylen" system property, or 0.
	 */
	private int getKeyLength(String filename) {
		// Builds the property name by appending the suffix to the resolved file name as given.
		String keyLenghtProp = filename + "-keylen";
		return getIntSystemProperty(keyLenghtProp);
	}

	/**
	 * Returns the key offset set for this file by the "-keyoff" system property, or 0.
	 */
	private int getKeyOffset(String filename) {
		String keyLenghtProp = filename + "-keyoff";
		return getIntSystemProperty(keyLenghtProp);
	}

	/**
	 * A missing or non-numeric property yields 0; for example "12" gives 12 and "x" gives 0.
	 */
	private int getIntSystemProperty(String propKey) {
		String propValue = System.getProperty(propKey);
		if (propValue == null) {
			return 0;
		}
		int propValueInt = 0;
		try {
			propValueInt = Integer.parseInt(propValue);
		}
		catch (NumberFormatException nfe) {
			propValueInt = 0;
		}
		return propValueInt;
	}

	/**
	 * Reads the previous record of a browse; the key is copied back into RIDFLD using only an
	 * offset property and the key field's own size.
	 */
	@Override
	public void readPrev(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		}
		int index = tags.indexOf("FILE");
		if (index < 0) {
			index = tags.indexOf("DATASET");
		}
		if (index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			filename = getFilename(env, filename);
			if (null != filename) {
				int eib = tags.indexOf("EIBDS");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				eib = tags.indexOf("EIBRSRCE");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}
			IDatatype token = null;
			int readMode = READ_MODE_UNSPECIFIED;
			if (tags.contains("UNCOMMITTED")) {
				readMode = READ_MODE_UNCOMMITTED;
			}
			else if (tags.contains("CONSISTENT")) {
				readMode = READ_MODE_CONSISTENT;
			}
			else if (tags.contains("REPEATABLE")) {
				readMode = READ_MODE_REPEATABLE;
			}
			else if (tags.contains("UPDATE")) {
				readMode = READ_MODE_UPDATE;
				try{
					index = tags.indexOf("TOKEN");
					if (index >= 0) {
						token = (IDatatype)params[index];
					}
				} catch (Throwable t) {
				}
			}
			byte[] readData = null;
			int length = -1;
			int lengthIndex = tags.indexOf("LENGTH");
			if (lengthIndex >= 0) {
				length = ParameterParser.toInt(params[lengthIndex]);
			}
			int intoIndex = tags.indexOf("INTO");
			int setIndex = tags.indexOf("SET");
			try{
				if ((length < 0) && (intoIndex >= 0)) {
					 length = ((IDatatype)params[intoIndex]).getLength();
				}
			} catch (Throwable t) {
			}
			String sysId = null;
			int keyLength = -1;
			IDatatype keyField = null;
			String reqId = null;
			index = tags.indexOf("RIDFLD");
			if (index >= 0) {
				keyField = (IDatatype)params[index];
				index = tags.indexOf("KEYLENGTH");
				if (index >= 0) {
					keyLength = ParameterParser.toInt(params[index]);
				}
				index = tags.indexOf("SYSID");
				if (index >= 0) {
					sysId = ParameterParser.toString(params[index]);
					sysId = env.getSysId(sysId);
				}
				index = tags.indexOf("REQID");
				if (index >= 0) {
					reqId = ParameterParser.toString(params[index]);
				}
			}
			int keyMode = KEY_UNSPECIFIED;
			if (tags.contains("RBA")) {
				keyMode = KEY_RELATIVE_BYTE_ADDRESS;
			}
			else if (tags.contains("RRN")) {
				keyMode = KEY_RELATIVE_RECORD_NUMBER;
			}
			boolean noSuspend = tags.contains("NOSUSPEND");
			boolean[] dupcheck = new boolean[1];
			readData = readPrev(env, filename, readMode, token, length, keyField, keyLength, reqId, sysId, keyMode, noSuspend, dupcheck);
			IDatatype intoField = null;
			if (intoIndex >= 0) {
				intoField = (IDatatype)params[intoIndex];
				intoField.fromByteArray(readData);
				// The data set name here comes from the system property "file.<name>", not from
				// the environment parameter used by getFilename, and the greedy pattern strips
				// everything up to the last colon.
				String dsn = System.getProperty("file."+filename);
				if (null != dsn) {
					dsn = dsn.replaceFirst("^.*:", ""); // remove protocol
				}
				// The offset property is keyed by the stripped data set name; unset or non-numeric
				// values give offset 0.
				String keyOffsetProp = dsn + "-keyoff";
				String keyOffset = System.getProperty(keyOffsetProp);
				if (null == keyOffset) {
					keyOffset = "0";
				}
				int keyOffsetInt = 0;
				try {
					keyOffsetInt = Integer.parseInt(keyOffset);
				}
				catch (NumberFormatException nfe) {
					keyOffsetInt = 0;
				}
				if (keyField instanceof Variable && ((Variable)keyField).getParent() != intoField) {
					// With offset 0 the whole record is handed to the key field, whose
					// fromByteArray decides how much of it is kept.
					if (keyOffsetInt == 0) {
						keyField.fromByteArray(readData);
						}
					else {
						// A non-zero offset copies exactly keyField.getSize() bytes, for example
						// offset 10 and size 6 copy bytes 10 through 15.
						keyField.fromByteArray(Arrays.copyOfRange(readData, keyOffsetInt, keyOffsetInt + keyField.getSize()));
					}
				}
			}
			else if (setIndex >= 0) {
				params[setIndex] = readData;
			}
			if (lengthIndex >= 0) {
				if (params[lengthIndex] instanceof IDatatype) {
					((IDatatype)params[lengthIndex]).fromInt(readData.length);
				}
				else {
					params[lengthIndex] = readData.length;
				}
			}
			if (dupcheck[0]) {
				throw new TransactionException(TransactionException.DUPKEY);
			}
		}
	}

	/**
	 * Repositions an active browse, decoding the same key, GENERIC and REQID options as browse
	 * start but only the RBA and RRN key modes.
	 */
	@Override
	public void resetBr(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		}
		int index = tags.indexOf("FILE");
		if (index < 0) {
			index = tags.indexOf("DATASET");
		}
		if (index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			filename = getFilename(env, filename);
			if (null != filename) {
				int eib = tags.indexOf("EIBDS");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				eib = tags.indexOf("EIBRSRCE");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}
			String sysId = null;
			int keyLength = -1;
			boolean generic = false;
			IDatatype keyField = null;
			String reqId = null;
			index = tags.indexOf("RIDFLD");
			if (index >= 0) {
				keyField = (IDatatype)params[index];
				index = tags.indexOf("KEYLENGTH");
				if (index >= 0) {
					keyLength = ParameterParser.toInt(params[index]);
					generic = tags.contains("GENERIC");
				}
				index = tags.indexOf("SYSID");
				if (index >= 0) {
					sysId = ParameterParser.toString(params[index]);
					sysId = env.getSysId(sysId);
				}
				index = tags.indexOf("REQID");
				if (index >= 0) {
					reqId = ParameterParser.toString(params[index]);
				}
			}
			int keyMode = KEY_UNSPECIFIED;
			if (tags.contains("RBA")) {
				keyMode = KEY_RELATIVE_BYTE_ADDRESS;
			}
			else if (tags.contains("RRN")) {
				keyMode = KEY_RELATIVE_RECORD_NUMBER;
			}
			// Same default as browse start: without a comparison tag the reset positions at the
			// first key not below RIDFLD.
			int compareMode = COMPARE_UNSPECIFIED_STARTBR;
			if (tags.contains("EQUAL")) {
				compareMode = COMPARE_EQ;
			}
			else if (tags.contains("GTEQ")) {
				compareMode = COMPARE_GE;
			}
			else if (tags.contains("LTEQ")) {
				compareMode = COMPARE_LE;
			}
			else if (tags.contains("GT")) {
				compareMode = COMPARE_GT;
			}
			else if (tags.contains("LT")) {
				compareMode = COMPARE_LT;
			}
			resetBr(env, filename, keyField, keyLength, generic, reqId, sysId, compareMode, keyMode);
		}
	}

	/**
	 * Replaces the record last read for update; the key is not passed, so the handler must locate
	 * the record from its own state or the token.
	 */
	@Override
	public void rewrite(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		}
		int index = tags.indexOf("FILE");
		if (index < 0) {
			index = tags.indexOf("DATASET");
		}
		if (index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			filename = getFilename(env, filename);
			if (null != filename) {
				int eib = tags.indexOf("EIBDS");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				eib = tags.indexOf("EIBRSRCE");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}
			IDatatype token = null;
			// Unlike the read paths, TOKEN here is cast without a guard, so a non-IDatatype value
			// throws ClassCastException.
			index = tags.indexOf("TOKEN");
			if (index >= 0) {
				token = (IDatatype)params[index];
			}
			int length = -1;
			index = tags.indexOf("LENGTH");
			if (index >= 0) {
				length = ParameterParser.toInt(params[index]);
			}
			byte[] from = null;
			index = tags.indexOf("FROM");
			if (index >= 0) {
				if (params[index] instanceof IDatatype) {
					if (length > 0 && params[index] instanceof Variable) {
						from = ((Variable)params[index]).toByteArray(length);
					}
					else {
						from = ((IDatatype)params[index]).toByteArray();
					}
				}
				else if (params[index] instanceof byte[]) {
					from = (byte[])params[index];
				}
			}
			// SYSID is read directly, since rewrite takes no RIDFLD.
			String sysId = null;
			index = tags.indexOf("SYSID");
			if (index >= 0) {
				sysId = ParameterParser.toString(params[index]);
				sysId = env.getSysId(sysId);
			}
			boolean noSuspend = tags.contains("NOSUSPEND");
			rewrite(env, filename, token, from, length, sysId, noSuspend);
		}
	}

	/**
	 * Releases a record held by a read for update, identified by the file and optional token.
	 */
	@Override
	public void unlock(TransactionEnvironment env, TransactionTags tags,
			Object[] params) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		}
		int index = tags.indexOf("FILE");
		if (index < 0) {
			index = tags.indexOf("DATASET");
		}
		if (index >= 0) {
			String filename = ParameterParser.toString(params[index]);
			filename = getFilename(env, filename);
			if (null != filename) {
				int eib = tags.indexOf("EIBDS");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
				eib = tags.indexOf("EIBRSRCE");
				if (eib >= 0) {
					((IDatatype)params[eib]).fromText(filename);
				}
			}
			IDatatype token = null;
			String sysId = null;
			index = tags.indexOf("TOKEN");
			if (index >= 0) {
				token = (IDatatype)params[index];
			}
			index = tags.indexOf("SYSID");
			if (index >= 0) {
				sysId = ParameterParser.toString(params[index]);
				sysId = env.getSysId(sysId);
			}
			unlock(env, filename, token, sysId);
		}
	}

	/**
	 * Picks the handler from the text before the first colon; a colon at position 0 or 1 is
	 * ignored, so "C:data" uses FILE while "abc:data" uses prefix "ABC".
	 */
	private FileControlProtocol getFileControlProtocol(String filename) {
		if (null == filename) {
			return null;
		}
		int index = filename.indexOf(':');
		String protocol = "FILE";
		if (index >= 2) {
			protocol = filename.substring(0, index).toUpperCase();
		}
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("1 filename="+filename+". protocol="+protocol+". ");
		}
		// The cache hit is tried first so reflection runs at most once per prefix while lookups
		// succeed.
		FileControlProtocol instance = protocolImplementors.get(protocol);
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("2 filename="+filename+". protocol="+protocol+". instance="+instance+". ");
			if (null != instance) {
				LogSetup.LOGGER.finer("3 instance.getClass().getName()="+instance.getClass().getName());
			}
		}
		if (null != instance) {
			return instance;
		}
		try {
			String className = "com.welbenex.etp.transaction.services.FileControlProtocol"+protocol;
			// The handler class name is this package's FileControlProtocol plus the prefix, for
			// example FileControlProtocolABC, loaded without running static initialisation and
			// created with its no-argument constructor.
			final Class<?> c = Class.forName(className, false, this.getClass().getClassLoader());
			instance = (FileControlProtocol)c.newInstance();
			protocolImplementors.put(protocol, instance);
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("4 filename="+filename+". protocol="+protocol+". instance.getClass().getName()="+instance.getClass().getName());
			}
			return instance;
		} catch (ClassNotFoundException e) {
			// default to FILE if new protocol not found
			if (!"FILE".equals(protocol)) {
				try {
					String className = "com.welbenex.etp.transaction.services.FileControlProtocol"+"FILE";
					final Class<?> c = Class.forName(className, false, this.getClass().getClassLoader());
					instance = (FileControlProtocol)c.newInstance();
					// The FILE fallback is cached under the unknown prefix, so later calls with
					// that prefix go straight to the FILE handler without another class lookup.
					protocolImplementors.put(protocol, instance);
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.finer("4 filename="+filename+". protocol="+protocol+". instance.getClass().getName()="+instance.getClass().getName());
					}
					return instance;
				} catch (ClassNotFoundException f) {
					throw new TransactionException(f, TransactionException.INVREQ);
				} catch (InstantiationException f) {
					throw new TransactionException(f, TransactionException.INVREQ);
				} catch (IllegalAccessException f) {
					throw new TransactionException(f, TransactionException.INVREQ);
				}
			}
			// Reached only when the FILE handler class itself is missing; loading and construction
			// failures all surface as INVREQ.
			throw new TransactionException(e, TransactionException.INVREQ);
		} catch (InstantiationException e) {
			throw new TransactionException(e, TransactionException.INVREQ);
		} catch (IllegalAccessException e) {
			throw new TransactionException(e, TransactionException.INVREQ);
		}
	}

	/**
	 * The typed overloads expect an already resolved, non-null file name; a null name yields no
	 * handler and so fails on the forwarding call.
	 */
	public void unlock(TransactionEnvironment env, String filename, IDatatype token, String sysId) {
		getFileControlProtocol(filename).unlock(env, filename, token, sysId);
	}

	public void resetBr(TransactionEnvironment env, String filename,
			IDatatype keyField, int keyLength, boolean generic, String reqId,
			String sysId, int compareMode, int keyMode) {
		getFileControlProtocol(filename).resetBr(env, filename, keyField, keyLength, generic, reqId, sysId, compareMode, keyMode);
	}

	public void startBr(TransactionEnvironment env, String filename,
			IDatatype keyField, int keyLength, boolean generic, String reqId,
			String sysId, int compareMode, int keyMode) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("parm TransactionEnvironment, String. ");
		}
		getFileControlProtocol(filename).startBr(env, filename, keyField, keyLength, generic, reqId, sysId, compareMode, keyMode);
	}

	public void endBr(TransactionEnvironment env, String filename, String reqId, String sysId) {
		getFileControlProtocol(filename).endBr(env, filename, reqId, sysId);
	}

	public void write(TransactionEnvironment env, String filename,
			boolean massInsert, byte[] from, int length, IDatatype keyField,
			int keyLength, String sysId, int keyMode, boolean noSuspend) {
		getFileControlProtocol(filename).write(env, filename, massInsert, from, length, keyField, keyLength, sysId, keyMode, noSuspend);
	}

	public void rewrite(TransactionEnvironment env, String filename, IDatatype token, byte[] from,
			int length, String sysId, boolean noSuspend) {
		getFileControlProtocol(filename).rewrite(env, filename, token, from, length, sysId, noSuspend);
	}

	public byte[] read(TransactionEnvironment env, String filename, int readMode,
			IDatatype token, int length, IDatatype keyField, int keyLength,
			boolean generic, String sysId, int keyMode, int compareMode, boolean noSuspend, boolean[] dupcheck) {
		return getFileControlProtocol(filename).read(env, filename, readMode, token, length, keyField, keyLength, generic, sysId, keyMode, compareMode, noSuspend, dupcheck);
	}

	public byte[] readNext(TransactionEnvironment env, String filename,
			int readMode, IDatatype token, int length, IDatatype keyField,
			int keyLength, String reqId, String sysId, int keyMode,
			boolean noSuspend, boolean[] dupcheck) {
		return getFileControlProtocol(filename).readNext(env, filename, readMode, token, length, keyField, keyLength, reqId, sysId, keyMode, noSuspend, dupcheck);
	}

	public byte[] readPrev(TransactionEnvironment env, String filename,
			int readMode, IDatatype token, int length, IDatatype keyField,
			int keyLength, String reqId, String sysId, int keyMode,
			boolean noSuspend, boolean[] dupcheck) {
		return getFileControlProtocol(filename).readPrev(env, filename, readMode, token, length, keyField, keyLength, reqId, sysId, keyMode, noSuspend, dupcheck);
	}

	/**
	 * Returns the number of records the handler reports as deleted, which the tag-based delete
	 * stores in NUMREC.
	 */
	public int delete(TransactionEnvironment env, String filename, IDatatype token,
			IDatatype keyField, int keyLength, boolean generic, String sysId,
			boolean noSuspend, int keyMode) {
		return getFileControlProtocol(filename).delete(env, filename, token, keyField, keyLength, generic, sysId, noSuspend, keyMode);
	}

	@Override
	public void prepare() throws TransactionException {
		Enumeration<FileControlProtocol> e = protocolImplementors.elements();
		while (e.hasMoreElements()) {
			FileControlProtocol protocol = e.nextElement();
		}
	}

	@Override
	public void abort() throws TransactionException {
		Enumeration<FileControlProtocol> e = protocolImplementors.elements();
		while (e.hasMoreElements()) {
			FileControlProtocol protocol = e.nextElement();
		}
	}

	@Override
	public void commit() throws TransactionException {
		Enumeration<FileControlProtocol> e = protocolImplementors.elements();
		while (e.hasMoreElements()) {
			FileControlProtocol protocol = e.nextElement();
		}
	}

	@Override
	public void rollback() throws TransactionException {
		Enumeration<FileControlProtocol> e = protocolImplementors.elements();
		while (e.hasMoreElements()) {
			FileControlProtocol protocol = e.nextElement();
		}
	}

	/**
	 * Normal task end is treated as a commit of the file-control work.
	 */
	@Override
	public void end() {
		this.commit();
	}

	/**
	 * Abnormal task end is treated as a rollback.
	 */
	@Override
	public void abend() {
		this.rollback();
	}
}
