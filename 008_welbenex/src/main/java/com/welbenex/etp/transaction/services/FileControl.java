/*
 * Turns tagged file-control commands into calls on a protocol handler chosen from the file name.
 * Each tag-based entry point finds the FILE or DATASET value, resolves it through environment
 * parameters, writes the resolved name into EIBDS and EIBRSRCE, and decodes option tags into the
 * int constants declared here. It then calls the typed overload of the same name, which looks up
 * or loads a cached FileControlProtocol for the name's prefix and forwards every argument
 * unchanged. Read-style commands copy the returned bytes back into the INTO, SET and LENGTH slots
 * of the caller's values array. They raise TransactionException(15) last, when the handler has
 * flagged not-found.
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
 * Tags and values are parallel: args.indexOf(tag) gives the slot in values that holds that tag's
 * argument. Every tag-based method does nothing when neither FILE nor DATASET is present, except
 * that startBr still checks its tags first and may throw.
 */
public class FileControl extends DefaultTransactionService implements com.welbenex.etp.transaction.api.FileControl {
	
	/**
	 * Read-mode codes are passed unchanged to the handler as readmode; UPDATE is the only mode
	 * under which the read methods pick up a TOKEN.
	 */
	public static final int READ_MODE_UNCOMMITTED = 1;
	public static final int READ_MODE_CONSISTENT = 2;
	public static final int READ_MODE_REPEATABLE = 3;
	public static final int READ_MODE_UPDATE = 4;
	public static final int READ_MODE_UNSPECIFIED = READ_MODE_UNCOMMITTED;
	
	/**
	 * Addressing codes; KEY_UNSPECIFIED (0) is sent when no addressing tag is found. Only read and
	 * startBr recognise the two deblock codes, while the other methods test RBA and RRN alone.
	 */
	public static final int KEY_RELATIVE_BYTE_ADDRESS = 1;
	public static final int KEY_RELATIVE_RECORD_NUMBER = 2;
	public static final int KEY_DEBLOCK_BY_KEY = 3;
	public static final int KEY_DEBLOCK_BY_RECORD = 4;
	public static final int KEY_UNSPECIFIED = 0;
	
	/**
	 * Ordered so the sign gives the direction: negative for the LT and LE forms, positive for GE
	 * and GT, zero for EQ, with magnitude 2 for the strict forms.
	 */
	public static final int COMPARE_LT = -2;
	public static final int COMPARE_LE = -1;
	public static final int COMPARE_EQ = 0;
	public static final int COMPARE_GE = 1;
	public static final int COMPARE_GT = 2;
	/**
	 * A browse start or reset with no comparison tag uses GE, while a direct read with no
	 * comparison tag uses EQ.
	 */
	public static final int COMPARE_UNSPECIFIED_STARTBR = COMPARE_GE;
	public static final int COMPARE_UNSPECIFIED_READ = COMPARE_EQ;
	
	/**
	 * Cache of protocol handlers keyed by the uppercased prefix and filled lazily by
	 * getFileControlProtocol. One handler instance serves every file with that prefix for the life
	 * of this object, including prefixes that fell back to the FILE handler.
	 */
	private Hashtable<String, FileControlProtocol> protocolImplementors;

	{
		// Built in an instance initializer, so each FileControl owns its own cache, ready before
		// any constructor body runs.
		protocolImplementors = (new Hashtable<String, FileControlProtocol>());
	}
	
	/**
	 * Resolves a logical file name to its configured name. The name is trimmed, parameter
	 * "file.<name>" is tried as given and then lowercased, and the trimmed name itself is returned
	 * when neither exists. Example: " Cust " tries "file.Cust", then "file.cust", then falls back
	 * to "Cust". A null name yields null, and the callers then skip writing EIBDS and EIBRSRCE.
	 */
	@SuppressWarnings("boxing")
	private String getFilename(TransactionEnvironment tranEnv, String file) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("Hello. filename=" + file + ". ");
		if (file == null)
			return null;
		file = file.trim();
		String parminame = "file." + file; 
		String filename = tranEnv.getParameter(parminame);
		if (filename != null)
			return filename;
		parminame = "file." + file.toLowerCase();
		filename = tranEnv.getParameter(parminame);
		if (filename != null)
			return filename;
		return file;
	}

	/**
	 * Handles a delete. RIDFLD gates KEYLENGTH, GENERIC and SYSID, and GENERIC counts only
	 * alongside KEYLENGTH, so a GENERIC tag without KEYLENGTH is ignored.
	 */
	@Override
	public void delete (TransactionEnvironment tranEnv, TransactionTags args, Object[] values) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		int num = args.indexOf("FILE");
		if (num < 0)
			num = args.indexOf("DATASET");
		if (num >= 0) {
			// ParameterParser converts whatever object sits in the slot into text before it is
			// resolved.
			String file = ParameterParser.toString(values[num]);
			String filename = getFilename(tranEnv, file);
			if (filename != null) {
				// Both status slots receive the resolved name rather than the name the caller
				// passed, so a mapped file reports its configured name.
				num = args.indexOf("EIBDS");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
				num = args.indexOf("EIBRSRCE");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
			}
			IDatatype token = null;
			// The lookup is wrapped so that a TOKEN value which is not an IDatatype fails the cast
			// and leaves token null instead of failing the command.
			try {
				num = args.indexOf("TOKEN");
				if (num >= 0)
					token = (IDatatype)values[num];
			} catch (Throwable t) {
			}
			IDatatype ridfld = null;
			// A value of -1 marks no KEYLENGTH override; the handler sees an override only when
			// RIDFLD is also given.
			int keyLengthOverride = -1;
			boolean keyIsGeneric = false;
			String sysid = null;
			num = args.indexOf("RIDFLD");
			if (num >= 0) {
				ridfld = (IDatatype)values[num];
				num = args.indexOf("KEYLENGTH");
				if (num >= 0) {
					keyLengthOverride = ParameterParser.toInt(values[num]);
					keyIsGeneric = args.contains("GENERIC");
				}
				num = args.indexOf("SYSID");
				if (num >= 0) { 
					sysid = ParameterParser.toString(values[num]);
					// SYSID is mapped through the environment before it reaches the handler.
					sysid = tranEnv.getSysId(sysid);
				}
			}
			// RBA is tested before RRN, so when both are tagged RBA wins.
			int addressingType = KEY_UNSPECIFIED; 
			if (args.contains("RBA"))
				addressingType = KEY_RELATIVE_BYTE_ADDRESS;
			else if (args.contains("RRN"))
				addressingType = KEY_RELATIVE_RECORD_NUMBER;
			boolean nosuspend = args.contains("NOSUSPEND");
			int numrec = delete(tranEnv, filename, token, ridfld, keyLengthOverride, keyIsGeneric, sysid, nosuspend, addressingType);
			// The handler's return value is the record count, reported back only when the caller
			// tagged NUMREC.
			num = args.indexOf("NUMREC");
			if (num >= 0) {
				IDatatype var14 = (IDatatype)values[num];
				var14.fromInt(numrec);
			}
		}
	}

	/**
	 * Handles a direct read. Mode tags are tested in the order UNCOMMITTED, CONSISTENT,
	 * REPEATABLE, UPDATE, and the first one found wins.
	 */
	@Override
	public void read (TransactionEnvironment tranEnv, TransactionTags args, Object[] values) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. Hello.");
		int num = args.indexOf("FILE");
		if (num < 0)
			num = args.indexOf("DATASET");
		if (num >= 0) {
			String coreFilename = ParameterParser.toString(values[num]);
			String filename = getFilename(tranEnv, coreFilename);
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. coreFilename=" + coreFilename + ". filename=." + filename + ". ");
			if (filename != null) {
				num = args.indexOf("EIBDS");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
				num = args.indexOf("EIBRSRCE");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
			}
			IDatatype token = null;
			int readmode = READ_MODE_UNSPECIFIED; // UNCOMMITTED unless another mode is given
			if (args.contains("UNCOMMITTED"))
				readmode = READ_MODE_UNCOMMITTED;
			else if (args.contains("CONSISTENT"))
				readmode = READ_MODE_CONSISTENT;
			else if (args.contains("REPEATABLE"))
				readmode = READ_MODE_REPEATABLE;
			else if (args.contains("UPDATE")) {
				readmode = READ_MODE_UPDATE;
				try {
					num = args.indexOf("TOKEN");
					if (num >= 0) {
						token = (IDatatype) values[num];
					}
				} catch (Throwable t) {
				}
			}
			@SuppressWarnings("unused")
			Object setPtr = null;
			// LENGTH wins when present. Otherwise the declared length of the INTO target is used,
			// so an 80-byte INTO with no LENGTH gives lengthmax 80. If that target has no usable
			// length, the catch leaves -1.
			int lengthmax = -1;
			int lengthidx = args.indexOf("LENGTH");
			if (lengthidx >= 0) {
				lengthmax = ParameterParser.toInt(values[lengthidx]);
			}
			// Both slots are located up front, but after the call INTO takes precedence, so when
			// both are tagged only INTO is filled.
			int intonum = args.indexOf("INTO");
			int setnum = args.indexOf("SET");
			try {
				if (lengthmax < 0 && intonum >= 0)
					lengthmax = ((IDatatype) values[intonum]).getLength();
			} catch (Throwable t) {
			}
			IDatatype ridfld = null;
			int keyLengthOverride = -1;
			boolean keyIsGeneric = false;
			String sysid = null;
			num = args.indexOf("RIDFLD");
			if (num >= 0) {
				ridfld = (IDatatype)values[num];
				num = args.indexOf("KEYLENGTH");
				if (num >= 0) {
					keyLengthOverride = ParameterParser.toInt(values[num]);
					keyIsGeneric = args.contains("GENERIC");
				}
				num = args.indexOf("SYSID");
				if (num >= 0) { 
					sysid = ParameterParser.toString(values[num]);
					sysid = tranEnv.getSysId(sysid);
				}
			}
			int addressingType = KEY_UNSPECIFIED; 
			// The first tag found in the order RBA, RRN, DEBKEY, DEBREC decides the addressing.
			if (args.contains("RBA"))
				addressingType = KEY_RELATIVE_BYTE_ADDRESS;
			else if (args.contains("RRN"))
				addressingType = KEY_RELATIVE_RECORD_NUMBER;
			else if (args.contains("DEBKEY"))
				addressingType = KEY_DEBLOCK_BY_KEY;
			else if (args.contains("DEBREC"))
				addressingType = KEY_DEBLOCK_BY_RECORD;
			// The first tag found in the order EQUAL, GTEQ, LTEQ, GT, LT decides the comparison.
			int comparisonType = COMPARE_UNSPECIFIED_READ; 
			if (args.contains("EQUAL"))
				comparisonType = COMPARE_EQ;
			else if (args.contains("GTEQ"))
				comparisonType = COMPARE_GE;
			else if (args.contains("LTEQ"))
				comparisonType = COMPARE_LE;
			else if (args.contains("GT"))
				comparisonType = COMPARE_GT;
			else if (args.contains("LT"))
				comparisonType = COMPARE_LT;
			boolean nosuspend = args.contains("NOSUSPEND");
			// A one-element array lets the handler report not-found through a parameter while
			// still returning bytes.
			boolean[] notfnd = new boolean[1];
			byte[] data = read(tranEnv, filename, readmode, token, lengthmax, ridfld, keyLengthOverride, keyIsGeneric, sysid, addressingType, comparisonType, nosuspend, notfnd);
			if (intonum >= 0) {
				IDatatype var14 = (IDatatype)values[intonum];
				var14.fromByteArray(data);
			} else if (setnum >= 0) {
				// SET accepts three shapes. A DataPointer is pointed at a new Variable wrapping
				// the data, and a Variable is rebased onto the returned bytes. Anything else has
				// its values slot replaced by the raw byte array, which the caller must read back
				// from the array.
				if (values[setnum] instanceof DataPointer) {
					Variable setObject = new Variable(data);
					DataPointer setPtrObj = (DataPointer)values[setnum];
					setPtrObj.setPointerToAddress(setObject);
				} else if (values[setnum] instanceof Variable) {
					Variable setVar = (Variable)values[setnum];
					setVar.rebasePointerToSharedBytes(data);
				} else {
					values[setnum] = data;
				}
			}
			// LENGTH reports the size of the data actually returned. An IDatatype is updated in
			// place, and any other value is replaced in values by a boxed Integer. Example: a
			// 120-byte record sets LENGTH to 120 even if 200 was passed in.
			if (lengthidx >= 0) {
				if (values[lengthidx] instanceof IDatatype) {
					IDatatype var = (IDatatype)values[lengthidx];
					var.fromInt(data.length);
				} else {
					values[lengthidx] = data.length;
				}
			}
			// Not-found is raised only after INTO, SET and LENGTH are filled, so a caller catching
			// code 15 still sees whatever the handler returned.
			if (notfnd[0])
				throw new TransactionException(15);
		}
	}

	/**
	 * Handles a write. MASSINSERT is passed as a flag, KEYLENGTH and SYSID are read only alongside
	 * RIDFLD, and GENERIC is not considered.
	 */
	@Override
	public void write (TransactionEnvironment tranEnv, TransactionTags args, Object[] values) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		int num = args.indexOf("FILE");
		if (num < 0)
			num = args.indexOf("DATASET");
		if (num >= 0) {
			String file = ParameterParser.toString(values[num]);
			String filename = getFilename(tranEnv, file);
			if (filename != null) {
				num = args.indexOf("EIBDS");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
				num = args.indexOf("EIBRSRCE");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
			}
			boolean masseinsert = args.contains("MASSINSERT");
			int lengthmax = -1;
			int lengthnum = args.indexOf("LENGTH");
			if (lengthnum >= 0)
				lengthmax = ParameterParser.toInt(values[lengthnum]);
			byte[] from = null;
			IDatatype fromObject = null;
			int fromnum = args.indexOf("FROM");
			// The FROM bytes are chosen by type. With LENGTH 50 and a Variable, the bytes come
			// from toByteArray(50). An IDatatype that is not a Variable, or a LENGTH of zero or
			// less, sends toByteArray() in full. A raw byte[] is sent as is, and any other type
			// leaves from null.
			if (fromnum >= 0) {
				if (values[fromnum] instanceof IDatatype) {
					fromObject = (IDatatype)values[fromnum]; 
					if (lengthmax > 0 && values[fromnum] instanceof Variable) {
						Variable fromVar = (Variable)values[fromnum];
						from = fromVar.toByteArray(lengthmax);
					} else {
						from = fromObject.toByteArray();
					}
				} else if (values[fromnum] instanceof byte[]) {
					fromObject = null;
					from = (byte[])values[fromnum]; 
				}
			}
			IDatatype ridfld = null;
			int keyLengthOverride = -1;
			String sysid = null;
			int num2 = args.indexOf("RIDFLD");
			if (num2 >= 0) {
				ridfld = (IDatatype)values[num2];
				int num3 = args.indexOf("KEYLENGTH");
				if (num3 >= 0) {
					keyLengthOverride = ParameterParser.toInt(values[num3]);
				}
				num3 = args.indexOf("SYSID");
				if (num3 >= 0) { 
					sysid = ParameterParser.toString(values[num3]);
					sysid = tranEnv.getSysId(sysid);
				}
			}
			// Write recognises only RBA and RRN; RBA wins when both are tagged.
			int addressingType = KEY_UNSPECIFIED; 
			if (args.contains("RBA"))
				addressingType = KEY_RELATIVE_BYTE_ADDRESS;
			else if (args.contains("RRN"))
				addressingType = KEY_RELATIVE_RECORD_NUMBER;
			boolean nosuspend = args.contains("NOSUSPEND");
			write(tranEnv, filename, masseinsert, from, lengthmax, ridfld, keyLengthOverride, sysid, addressingType, nosuspend);
		}
	}

	/**
	 * Handles a browse start. Before anything else it gathers every tag and removes those on the
	 * accepted list. If any remain, a warning naming them is logged regardless of IS_LOGGING, and
	 * TransactionException(16) is thrown before any handler is reached.
	 */
	@Override
	public void startBr (TransactionEnvironment tranEnv, TransactionTags args, Object[] values) {
		ArrayList<String> al = new ArrayList<>();
		int tagsLength = args.getLength();
		for (int loop = 0; loop < tagsLength; loop++)
			al.add(args.getTag(loop));
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("0.5 parm TransactionEnvironment, TransactionTags. All tags are al=" + al + ". tagsLength=" + tagsLength + ". tags.getTag(0)=" + args.getTag(0) + ". ");
		ArrayList<String> remove = new ArrayList<>();
		remove.add("RESP");
		remove.add("RESP2");
		remove.add("STARTBR");
		remove.add("FILE");
		remove.add("DATASET");
		remove.add("EIBDS");
		remove.add("EIBRSRCE");
		remove.add("RIDFLD");
		remove.add("KEYLENGTH");
		remove.add("GENERIC");
		remove.add("SYSID");
		remove.add("REQID");
		remove.add("RBA");
		remove.add("RRN");
		remove.add("DEBKEY");
		remove.add("DEBREC");
		remove.add("EQUAL");
		remove.add("GTEQ");
		remove.add("LTEQ");
		remove.add("GT");
		remove.add("LT");
		// removeAll drops every occurrence of each accepted tag, so a repeated accepted tag does
		// not trip the check.
		al.removeAll(remove);
		if (al.size() > 0) {
			LogSetup.LOGGER.warning("parm TransactionEnvironment, TransactionTags. CICS command may have invalid options: " + al + ". All options are " + args.toString());
			throw new TransactionException(16);
		}
		int num = args.indexOf("FILE");
		if (num < 0)
			num = args.indexOf("DATASET");
		if (num >= 0) {
			String coreFilename = ParameterParser.toString(values[num]);
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.finer("2 parm TransactionEnvironment, TransactionTags. filename=" + coreFilename + ". ");
			String filename = getFilename(tranEnv, coreFilename);
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.finer("3 parm TransactionEnvironment, TransactionTags. filename=" + filename + ". ");
			if (filename != null) {
				num = args.indexOf("EIBDS");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
				num = args.indexOf("EIBRSRCE");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
			}
			IDatatype ridfld = null;
			int keyLengthOverride = -1;
			boolean keyIsGeneric = false;
			String sysid = null;
			// REQID, like KEYLENGTH, GENERIC and SYSID, is read here only inside the RIDFLD
			// branch.
			String reqid = null;
			int num2 = args.indexOf("RIDFLD");
			if (num2 >= 0) {
				ridfld = (IDatatype)values[num2];
				int num3 = args.indexOf("KEYLENGTH");
				if (num3 >= 0) {
					keyLengthOverride = ParameterParser.toInt(values[num3]);
					keyIsGeneric = args.contains("GENERIC");
				}
				num3 = args.indexOf("SYSID");
				if (num3 >= 0) { 
					sysid = ParameterParser.toString(values[num3]);
					sysid = tranEnv.getSysId(sysid);
				}
				num3 = args.indexOf("REQID");
				if (num3 >= 0) 
					reqid = ParameterParser.toString(values[num3]);
			}
			int addressingType = KEY_UNSPECIFIED; 
			if (args.contains("RBA"))
				addressingType = KEY_RELATIVE_BYTE_ADDRESS;
			else if (args.contains("RRN"))
				addressingType = KEY_RELATIVE_RECORD_NUMBER;
			else if (args.contains("DEBKEY"))
				addressingType = KEY_DEBLOCK_BY_KEY;
			else if (args.contains("DEBREC"))
				addressingType = KEY_DEBLOCK_BY_RECORD;
			int comparisonType = COMPARE_UNSPECIFIED_STARTBR;
			if (args.contains("EQUAL"))
				comparisonType = COMPARE_EQ;
			else if (args.contains("GTEQ"))
				comparisonType = COMPARE_GE;
			else if (args.contains("LTEQ"))
				comparisonType = COMPARE_LE;
			else if (args.contains("GT"))
				comparisonType = COMPARE_GT;
			else if (args.contains("LT"))
				comparisonType = COMPARE_LT;
			startBr(tranEnv, filename, ridfld, keyLengthOverride, keyIsGeneric,reqid, sysid, comparisonType, addressingType);
		}
	}

	/**
	 * Handles the end of a browse. Only SYSID and REQID are taken, both independently of RIDFLD,
	 * and they are passed with the resolved file name.
	 */
	@Override
	public void endBr (TransactionEnvironment tranEnv, TransactionTags args, Object[] values) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		int num = args.indexOf("FILE");
		if (num < 0)
			num = args.indexOf("DATASET");
		if (num >= 0) {
			String file = ParameterParser.toString(values[num]);
			String filename = getFilename(tranEnv, file);
			if (filename != null) {
				num = args.indexOf("EIBDS");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
				num = args.indexOf("EIBRSRCE");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
			}
			String sysid = null;
			String reqid = null;
			int num2 = args.indexOf("SYSID");
			if (num2 >= 0) { 
				sysid = ParameterParser.toString(values[num2]);
				sysid = tranEnv.getSysId(sysid);
			}
			num2 = args.indexOf("REQID");
			if (num2 >= 0) 
				reqid = ParameterParser.toString(values[num2]);
			endBr(tranEnv, filename, reqid, sysid);
		}
	}

	/**
	 * Handles the next read of a browse. Option decoding matches read, except that no comparison
	 * or deblock tags are read and REQID is taken with RIDFLD.
	 */
	@Override
	public void readNext (TransactionEnvironment tranEnv, TransactionTags args, Object[] values) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		int num = args.indexOf("FILE");
		if (num < 0)
			num = args.indexOf("DATASET");
		if (num >= 0) {
			String file = ParameterParser.toString(values[num]);
			String filename = getFilename(tranEnv, file);
			if (filename != null) {
				num = args.indexOf("EIBDS");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
				num = args.indexOf("EIBRSRCE");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
			}
			IDatatype token = null;
			int readmode = READ_MODE_UNSPECIFIED; // UNCOMMITTED unless another mode is given
			if (args.contains("UNCOMMITTED"))
				readmode = READ_MODE_UNCOMMITTED;
			else if (args.contains("CONSISTENT"))
				readmode = READ_MODE_CONSISTENT;
			else if (args.contains("REPEATABLE"))
				readmode = READ_MODE_REPEATABLE;
			else if (args.contains("UPDATE")) {
				readmode = READ_MODE_UPDATE;
				try {
					num = args.indexOf("TOKEN");
					if (num >= 0) {
						token = (IDatatype) values[num];
					}
				} catch (Throwable t) {
				}
			}
			Object setPtr = null;
			int lengthmax = -1;
			int lengthidx = args.indexOf("LENGTH");
			if (lengthidx >= 0) {
				lengthmax = ParameterParser.toInt(values[lengthidx]);
			}
			int intonum = args.indexOf("INTO");
			int setnum = args.indexOf("SET");
			// A LENGTH tag skips this step entirely, even when it is negative and an INTO target
			// exists.
			try {
				if (lengthmax < 0 && intonum >= 0)
					lengthmax = ((IDatatype) values[intonum]).getLength();
			} catch (Throwable t) {
				// Probably that the datatype has no length, so leave it at default -1
			}
			IDatatype ridfld = null;
			int keyLengthOverride = -1;
			String sysid = null;
			String reqid = null;
			int num2 = args.indexOf("RIDFLD");
			if (num2 >= 0) {
				ridfld = (IDatatype)values[num2];
				int num3 = args.indexOf("KEYLENGTH");
				if (num3 >= 0) {
					keyLengthOverride = ParameterParser.toInt(values[num3]);
				}
				num3 = args.indexOf("SYSID");
				if (num3 >= 0) { 
					sysid = ParameterParser.toString(values[num3]);
					sysid = tranEnv.getSysId(sysid);
				}
				num3 = args.indexOf("REQID");
				if (num3 >= 0) 
					reqid = ParameterParser.toString(values[num3]);
			}
			int addressingType = KEY_UNSPECIFIED; 
			if (args.contains("RBA"))
				addressingType = KEY_RELATIVE_BYTE_ADDRESS;
			else if (args.contains("RRN"))
				addressingType = KEY_RELATIVE_RECORD_NUMBER;
			boolean nosuspend = args.contains("NOSUSPEND");
			boolean[] notfnd = new boolean[1];
			byte[] data = readNext(tranEnv, filename, readmode, token, lengthmax, ridfld, keyLengthOverride, reqid, sysid, addressingType, nosuspend, notfnd);
			// After the record lands in INTO, its key is also copied into RIDFLD using the JVM
			// properties keyed by the resolved name. This copy is skipped when RIDFLD is a
			// Variable whose parent is the INTO target, or when RIDFLD is not a Variable.
			if (intonum >= 0) {
				IDatatype var14 = (IDatatype)values[intonum];
				var14.fromByteArray(data);
				// Example: "<name>-keyoff"=4 and "<name>-keylen"=8 copy bytes 4 to 11. With
				// neither property set, both are 0 and RIDFLD receives an empty array. If offset
				// plus length runs past the record, copyOfRange pads the copy with zero bytes.
				int keyOffset = this.getKeyOffset(filename);
				int keyLength = this.getKeyLength(filename);
				if (ridfld instanceof Variable && ((Variable)ridfld).getParent() != var14) {					
					ridfld.fromByteArray(Arrays.copyOfRange(data, keyOffset, keyOffset + keyLength));
				}
			} else if (setnum >= 0) {
				// Unlike read, SET here always replaces the slot with the raw byte array, whatever
				// object it held before.
				values[setnum] = data;
			}
			if (lengthidx >= 0) {
				if (values[lengthidx] instanceof IDatatype) {
					IDatatype var = (IDatatype)values[lengthidx];
					var.fromInt(data.length);
				} else {
					values[lengthidx] = data.length;
				}
			}
			if (notfnd[0])
				throw new TransactionException(15);
		}
	}
	
	
	/**
	 * Reads the key length of the file from the system property "filename-keylen".
	 * 
	 * @param filename
	 * @return keylen, or 0 if not set or not a number
	 */	
	private int getKeyLength(String filename) {
		// The suffix is appended to the name as passed, so for a prefixed name such as "db:CUST"
		// the property looked up is "db:CUST-keylen".
		return getIntSystemProperty(filename + "-keylen");
	}

	/**
	 * Reads the key offset of the file from the system property "filename-keyoff".
	 * @param filename
	 * @return keyoff, or 0 if not set or not a number
	 */
	private int getKeyOffset(String filename) {
		return getIntSystemProperty(filename + "-keyoff");
	}

	/**
	 * @param jvmproperty
	 * @return the property as an int, or 0 if not set or not a number
	 */
	private int getIntSystemProperty(String jvmproperty) {
		// These are JVM-wide system properties, not environment parameters, so every transaction
		// using the same name sees the same value.
		String intstr = System.getProperty(jvmproperty);
		if (intstr == null)
			return 0;
		int intval = 0;
		try {
			// Integer.parseInt accepts a leading sign, so "-4" comes back as -4; surrounding
			// spaces make the parse fail and give 0.
			intval = Integer.parseInt(intstr);
		} catch (NumberFormatException e) {
		}
		return intval;
	}
	
	/**
	 * Handles the previous read of a browse, decoding the same options as readNext.
	 */
	@Override
	public void readPrev (TransactionEnvironment tranEnv, TransactionTags args, Object[] values) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		int num = args.indexOf("FILE");
		if (num < 0)
			num = args.indexOf("DATASET");
		if (num >= 0) {
			String file = ParameterParser.toString(values[num]);
			String filename = getFilename(tranEnv, file);
			if (filename != null) {
				num = args.indexOf("EIBDS");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
				num = args.indexOf("EIBRSRCE");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
			}
			IDatatype token = null;
			int readmode = READ_MODE_UNSPECIFIED; // UNCOMMITTED unless another mode is given
			if (args.contains("UNCOMMITTED"))
				readmode = READ_MODE_UNCOMMITTED;
			else if (args.contains("CONSISTENT"))
				readmode = READ_MODE_CONSISTENT;
			else if (args.contains("REPEATABLE"))
				readmode = READ_MODE_REPEATABLE;
			else if (args.contains("UPDATE")) {
				readmode = READ_MODE_UPDATE;
				try {
					num = args.indexOf("TOKEN");
					if (num >= 0) {
						token = (IDatatype) values[num];
					}
				} catch (Throwable t) {
				}
			}
			Object setPtr = null;
			int lengthmax = -1;
			int lengthidx = args.indexOf("LENGTH");
			if (lengthidx >= 0) {
				lengthmax = ParameterParser.toInt(values[lengthidx]);
			}
			int intonum = args.indexOf("INTO");
			int setnum = args.indexOf("SET");
			try {
				if (lengthmax < 0 && intonum >= 0)
					lengthmax = ((IDatatype) values[intonum]).getLength();
			} catch (Throwable t) {
			}
			IDatatype ridfld = null;
			int keyLengthOverride = -1;
			String sysid = null;
			String reqid = null;
			int num2 = args.indexOf("RIDFLD");
			if (num2 >= 0) {
				ridfld = (IDatatype)values[num2];
				int num3 = args.indexOf("KEYLENGTH");
				if (num3 >= 0) {
					keyLengthOverride = ParameterParser.toInt(values[num3]);
				}
				num3 = args.indexOf("SYSID");
				if (num3 >= 0) { 
					sysid = ParameterParser.toString(values[num3]);
					sysid = tranEnv.getSysId(sysid);
				}
				num3 = args.indexOf("REQID");
				if (num3 >= 0) 
					reqid = ParameterParser.toString(values[num3]);
			}
			int addressingType = KEY_UNSPECIFIED; 
			if (args.contains("RBA"))
				addressingType = KEY_RELATIVE_BYTE_ADDRESS;
			else if (args.contains("RRN"))
				addressingType = KEY_RELATIVE_RECORD_NUMBER;
			boolean nosuspend = args.contains("NOSUSPEND");
			boolean[] notfnd = new boolean[1];
			byte[] data = readPrev(tranEnv, filename, readmode, token, lengthmax, ridfld, keyLengthOverride, reqid, sysid, addressingType, nosuspend, notfnd);
			if (intonum >= 0) {
				IDatatype var14 = (IDatatype)values[intonum];
				var14.fromByteArray(data);
				// The key offset is found differently from readNext. The JVM property
				// "file.<resolved name>" is read, everything up to and including its last colon is
				// stripped, and "<result>-keyoff" gives the offset. Example: "file.CUST"="db:cust"
				// yields "cust" and so reads "cust-keyoff".
				String filenamekey = "file." + filename;
				String actualname = System.getProperty(filenamekey);
				if (actualname != null) {
					actualname = actualname.replaceFirst("^.*:", "");
				}
				String keyoffset = System.getProperty(actualname + "-keyoff");
				// A missing or non-numeric offset ends up as 0.
				if (keyoffset == null)
					keyoffset = "0";
				int keyoffsetint = 0;
				try {
					keyoffsetint = Integer.parseInt(keyoffset);
				} catch (NumberFormatException e) {
				}
				// An offset of 0 copies the whole record into RIDFLD. Any other offset copies
				// ridfld.getSize() bytes starting there, so offset 4 with size 8 copies bytes 4 to
				// 11.
				if (ridfld instanceof Variable && ((Variable)ridfld).getParent() != var14) {
					if (keyoffsetint == 0)
						ridfld.fromByteArray(data);
					else
						ridfld.fromByteArray(Arrays.copyOfRange(data, keyoffsetint, keyoffsetint + ridfld.getSize()));
				}
			} else if (setnum >= 0) {
				// As in readNext, SET simply receives the raw byte array in its values slot.
				values[setnum] = data;
			}
			if (lengthidx >= 0) {
				if (values[lengthidx] instanceof IDatatype) {
					IDatatype var = (IDatatype)values[lengthidx];
					var.fromInt(data.length);
				} else {
					values[lengthidx] = data.length;
				}
			}
			if (notfnd[0])
				throw new TransactionException(15);
		}
	}

	/**
	 * Handles repositioning a browse. Options are decoded like startBr, but without the tag check
	 * and with only RBA and RRN as addressing tags.
	 */
	@Override
	public void resetBr (TransactionEnvironment tranEnv, TransactionTags args, Object[] values) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		int num = args.indexOf("FILE");
		if (num < 0)
			num = args.indexOf("DATASET");
		if (num >= 0) {
			String file = ParameterParser.toString(values[num]);
			String filename = getFilename(tranEnv, file);
			if (filename != null) {
				num = args.indexOf("EIBDS");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
				num = args.indexOf("EIBRSRCE");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
			}
			IDatatype ridfld = null;
			int keyLengthOverride = -1;
			boolean keyIsGeneric = false;
			String sysid = null;
			String reqid = null;
			int num2 = args.indexOf("RIDFLD");
			if (num2 >= 0) {
				ridfld = (IDatatype)values[num2];
				int num3 = args.indexOf("KEYLENGTH");
				if (num3 >= 0) {
					keyLengthOverride = ParameterParser.toInt(values[num3]);
					keyIsGeneric = args.contains("GENERIC");
				}
				num3 = args.indexOf("SYSID");
				if (num3 >= 0) { 
					sysid = ParameterParser.toString(values[num3]);
					sysid = tranEnv.getSysId(sysid);
				}
				num3 = args.indexOf("REQID");
				if (num3 >= 0) 
					reqid = ParameterParser.toString(values[num3]);
			}
			int addressingType = KEY_UNSPECIFIED; 
			if (args.contains("RBA"))
				addressingType = KEY_RELATIVE_BYTE_ADDRESS;
			else if (args.contains("RRN"))
				addressingType = KEY_RELATIVE_RECORD_NUMBER;
			int comparisonType = COMPARE_UNSPECIFIED_STARTBR;
			if (args.contains("EQUAL"))
				comparisonType = COMPARE_EQ;
			else if (args.contains("GTEQ"))
				comparisonType = COMPARE_GE;
			else if (args.contains("LTEQ"))
				comparisonType = COMPARE_LE;
			else if (args.contains("GT"))
				comparisonType = COMPARE_GT;
			else if (args.contains("LT"))
				comparisonType = COMPARE_LT;
			resetBr(tranEnv, filename, ridfld, keyLengthOverride, keyIsGeneric, reqid, sysid, comparisonType, addressingType);
		}
	}

	/**
	 * Handles a rewrite. TOKEN, LENGTH, FROM and SYSID are read independently of one another and
	 * of RIDFLD, which is not used here.
	 */
	@Override
	public void rewrite (TransactionEnvironment tranEnv, TransactionTags args, Object[] values) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		int num = args.indexOf("FILE");
		if (num < 0)
			num = args.indexOf("DATASET");
		if (num >= 0) {
			String file = ParameterParser.toString(values[num]);
			String filename = getFilename(tranEnv, file);
			if (filename != null) {
				num = args.indexOf("EIBDS");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
				num = args.indexOf("EIBRSRCE");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
			}
			IDatatype token = null;
			num = args.indexOf("TOKEN");
			if (num >= 0) {
				token = (IDatatype)values[num];
			}
			int lengthmax = -1;
			int lengthnum = args.indexOf("LENGTH");
			if (lengthnum >= 0)
				lengthmax = ParameterParser.toInt(values[lengthnum]);
			// The FROM bytes follow the same rules as in write: a positive LENGTH trims through a
			// Variable, otherwise the full bytes or a raw byte[] are sent.
			byte[] from = null;
			IDatatype fromObject = null;
			int fromnum = args.indexOf("FROM");
			if (fromnum >= 0) {
				if (values[fromnum] instanceof IDatatype) {
					fromObject = (IDatatype)values[fromnum]; 
					if (lengthmax > 0 && values[fromnum] instanceof Variable) {
						Variable fromVar = (Variable)values[fromnum];
						from = fromVar.toByteArray(lengthmax);
					} else {
						from = fromObject.toByteArray();
					}
				} else if (values[fromnum] instanceof byte[]) {
					fromObject = null;
					from = (byte[])values[fromnum]; 
				}
			}
			String sysid = null;
			int num2 = args.indexOf("SYSID");
			if (num2 >= 0) { 
				sysid = ParameterParser.toString(values[num2]);
				sysid = tranEnv.getSysId(sysid);
			}
			// NOSUSPEND is passed straight from the tag test as a flag.
			rewrite(tranEnv, filename, token, from, lengthmax, sysid, args.contains("NOSUSPEND"));
		}
	}

	/**
	 * Handles an unlock, which takes only TOKEN and SYSID beyond the file name.
	 */
	@Override
	public void unlock (TransactionEnvironment tranEnv, TransactionTags args, Object[] values) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("parm TransactionEnvironment, TransactionTags. ");
		int num = args.indexOf("FILE");
		if (num < 0)
			num = args.indexOf("DATASET");
		if (num >= 0) {
			String file = ParameterParser.toString(values[num]);
			String filename = getFilename(tranEnv, file);
			if (filename != null) {
				num = args.indexOf("EIBDS");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
				num = args.indexOf("EIBRSRCE");
				if (num >= 0) {
					IDatatype var14 = (IDatatype)values[num];
					var14.fromText(filename);
				}
			}
			IDatatype token = null;
			String sysid = null;
			int num2 = args.indexOf("TOKEN");
			if (num2 >= 0)
				token = (IDatatype)values[num2];
			num2 = args.indexOf("SYSID");
			if (num2 >= 0) { 
				sysid = ParameterParser.toString(values[num2]);
				sysid = tranEnv.getSysId(sysid);
			}
			unlock(tranEnv, filename, token, sysid);
		}
	}
	
	/**
	 * Picks the handler from the text before the name's first colon, uppercased, when that colon
	 * sits at index 2 or later. A colon at index 0 or 1, or no colon at all, selects FILE.
	 * Example: "db:CUST" gives "DB" and the class name
	 * com.welbenex.etp.transaction.services.FileControlProtocolDB. A null name returns null.
	 */
	private FileControlProtocol getFileControlProtocol(String filename) {
		if (filename == null)
			return null;
		int indexof = filename.indexOf(':');
		String protocol = "FILE";
		if (indexof >= 2) {
			protocol = filename.substring(0, indexof).toUpperCase();
		}
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("1 filename=" + filename + ". protocol=" + protocol + ". ");
		// A cached instance is returned first, so each prefix is loaded at most once per
		// FileControl unless two threads miss at the same time.
		FileControlProtocol instance = protocolImplementors.get(protocol);
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("2 filename=" + filename + ". protocol=" + protocol + ". instance=" + instance + ". ");
			if (instance != null)
				LogSetup.LOGGER.finer("3 instance.getClass().getName()=" + instance.getClass().getName());
		}
		if (instance != null)
			return instance;
		String protocolImplementor = "com.welbenex.etp.transaction.services.FileControlProtocol" + protocol;
		try {
			// The class is loaded through this class's loader with static initialization deferred,
			// then created with its no-argument constructor and cached under the prefix.
			instance = (FileControlProtocol) Class.forName(protocolImplementor, false, getClass().getClassLoader()).newInstance();
			protocolImplementors.put(protocol, instance);
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.finer("4 filename=" + filename + ". protocol=" + protocol + ". instance.getClass().getName()=" + instance.getClass().getName());
			return instance;
		} catch (ClassNotFoundException cnfe) {
			if ("FILE".equals(protocol))
				throw new TransactionException(cnfe, 16);
			try {
				String protocolImplementorDefault = "com.welbenex.etp.transaction.services.FileControlProtocolFILE";
				instance = (FileControlProtocol) Class.forName(protocolImplementorDefault, false, getClass().getClassLoader()).newInstance();
				protocolImplementors.put(protocol, instance);
				if (LogSetup.IS_LOGGING)
					LogSetup.LOGGER.finer("4 filename=" + filename + ". protocol=" + protocol + ". instance.getClass().getName()=" + instance.getClass().getName());
				return instance;
			} catch (ClassNotFoundException cnfe2) {
				throw new TransactionException(cnfe2, 16);
			} catch (InstantiationException ie2) {
				throw new TransactionException(ie2, 16);
			} catch (IllegalAccessException iae2) {
				throw new TransactionException(iae2, 16);
			}
		} catch (InstantiationException ie) {
			throw new TransactionException(ie, 16);
		} catch (IllegalAccessException iae) {
			throw new TransactionException(iae, 16);
		}
	}

	/**
	 * These typed overloads are public, so they can be called without tag parsing. Each resolves
	 * the handler per call from the name it receives, and no getFilename mapping happens here, so
	 * the name must already be resolved.
	 */
	public void unlock (TransactionEnvironment tranEnv, String filename, IDatatype token, String sysid) {
		FileControlProtocol eventsProtocol = getFileControlProtocol(filename);
		eventsProtocol.unlock(tranEnv, filename, token, sysid);
	}

	public void resetBr (TransactionEnvironment tranEnv, String filename, IDatatype ridfld, int keyLengthOverride, boolean keyIsGeneric, String reqid, String sysid, int comparisonType, int addressingType) {
		FileControlProtocol eventsProtocol = getFileControlProtocol(filename);
		eventsProtocol.resetBr(tranEnv, filename, ridfld, keyLengthOverride, keyIsGeneric, reqid, sysid, comparisonType, addressingType);
	}

	public void startBr (TransactionEnvironment tranEnv, String filename, IDatatype ridfld, int keyLengthOverride, boolean keyIsGeneric, String reqid, String sysid, int comparisonType, int addressingType) {
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("parm TransactionEnvironment, String. ");
		FileControlProtocol eventsProtocol = getFileControlProtocol(filename);
		eventsProtocol.startBr(tranEnv, filename, ridfld, keyLengthOverride, keyIsGeneric, reqid, sysid, comparisonType, addressingType);
	}

	public void endBr (TransactionEnvironment tranEnv, String filename, String reqid, String sysid) {
		FileControlProtocol eventsProtocol = getFileControlProtocol(filename);
		eventsProtocol.endBr(tranEnv, filename, reqid, sysid);
	}

	public void write (TransactionEnvironment tranEnv, String filename, boolean massinsert, byte[] from, int lengthmax, IDatatype ridfld, int keyLengthOverride, String sysid, int addressingType, boolean nosuspend) {
		FileControlProtocol eventsProtocol = getFileControlProtocol(filename);
		eventsProtocol.write(tranEnv, filename, massinsert, from, lengthmax, ridfld, keyLengthOverride, sysid, addressingType, nosuspend);
	}

	public void rewrite (TransactionEnvironment tranEnv, String filename, IDatatype token, byte[] from, int lengthmax, String sysid, boolean nosuspend) {
		FileControlProtocol eventsProtocol = getFileControlProtocol(filename);
		eventsProtocol.rewrite(tranEnv, filename, token, from, lengthmax, sysid, nosuspend);
	}
		
	/**
	 * notfnd is forwarded as the same array the tag methods inspect afterwards, and the bytes
	 * returned here are what they copy into INTO, SET and LENGTH.
	 */
	public byte[] read (TransactionEnvironment tranEnv, String filename, int readmode, IDatatype token, int lengthmax, IDatatype ridfld, int keyLengthOverride, boolean keyIsGeneric, String sysid, int addressingType, int comparisonType, boolean nosuspend, boolean[] notfnd) {
		FileControlProtocol eventsProtocol = getFileControlProtocol(filename);
		return eventsProtocol.read(tranEnv, filename, readmode, token, lengthmax, ridfld, keyLengthOverride, keyIsGeneric, sysid, addressingType, comparisonType, nosuspend, notfnd);
	}

	public byte[] readNext (TransactionEnvironment tranEnv, String filename, int readmode, IDatatype token, int lengthmax, IDatatype ridfld, int keyLengthOverride, String reqid, String sysid, int addressingType, boolean nosuspend, boolean[] notfnd) {
		FileControlProtocol eventsProtocol = getFileControlProtocol(filename);
		return eventsProtocol.readNext(tranEnv, filename, readmode, token, lengthmax, ridfld, keyLengthOverride, reqid, sysid, addressingType, nosuspend, notfnd);
	}

	public byte[] readPrev (TransactionEnvironment tranEnv, String filename, int readmode, IDatatype token, int lengthmax, IDatatype ridfld, int keyLengthOverride, String reqid, String sysid, int addressingType, boolean nosuspend, boolean notfnd[]) {
		FileControlProtocol eventsProtocol = getFileControlProtocol(filename);
		return eventsProtocol.readPrev(tranEnv, filename, readmode, token, lengthmax, ridfld, keyLengthOverride, reqid, sysid, addressingType, nosuspend, notfnd);
	}

	/**
	 * Returns the handler's count, which the tag-based delete writes into NUMREC.
	 */
	public int delete (TransactionEnvironment tranEnv, String filename, IDatatype token, IDatatype ridfld, int keyLengthOverride, boolean keyIsGeneric, String sysid, boolean nosuspend, int addressingType) {
		FileControlProtocol eventsProtocol = getFileControlProtocol(filename);
		return eventsProtocol.delete(tranEnv, filename, token, ridfld, keyLengthOverride, keyIsGeneric, sysid, nosuspend, addressingType);
	}
	
	@Override
	public void prepare () throws TransactionException {
		Enumeration<FileControlProtocol> eefcp = protocolImplementors.elements();
		while (eefcp.hasMoreElements()) {
			eefcp.nextElement();
		}
	}

	@Override
	public void abort () throws TransactionException {
		Enumeration<FileControlProtocol> eefcp = protocolImplementors.elements();
		while (eefcp.hasMoreElements()) {
			eefcp.nextElement();
		}
	}

	@Override
	public void commit () throws TransactionException {
		Enumeration<FileControlProtocol> eefcp = protocolImplementors.elements();
		while (eefcp.hasMoreElements()) {
			eefcp.nextElement();
		}
	}

	@Override
	public void rollback () throws TransactionException {
		Enumeration<FileControlProtocol> eefcp = protocolImplementors.elements();
		while (eefcp.hasMoreElements()) {
			eefcp.nextElement();
		}
	}

	/**
	 * A normal end runs the same steps as commit.
	 */
	@Override
	public void end () {
		commit();
	}

	/**
	 * An abend runs the same steps as rollback.
	 */
	@Override
	public void abend () {
		rollback();
	}
}
