/*
 * Implements a COBOL-style sequential file on z/OS through the JZOS ZFile class. The declare
 * overloads all lead into one that stores the file attributes and sizes the record buffer. That
 * overload then calls endDeclare, which resolves the assigned name into filteredFilename,
 * stripping "env:", "remote:" and protocol prefixes and following '@' names. open turns mode bits
 * into open flags and a ZFile options string, then builds a dataset or DD name and creates the
 * shared zFile. The read, write and rewrite methods check those flags, use that one handle and
 * report each outcome through iostatus codes. Calls must run in order: declare, then open, then
 * I/O, then close.
 */
package com.welbenex.ecs.zos;

import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.LockFile;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Utilities;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.seqFile;

/**
 * Extends seqFile, and sets that class's isOpen, readable, writable, extend, minimum, maximum,
 * fileStatus and filenameVariable fields directly.
 */
public class zOSSequentialFile extends seqFile {
	private static final boolean on = true;
	/**
	 * Raw mode value last passed to open, shown by toString; the flags below are derived from its
	 * bits.
	 */
	private int openIOMode;
	/**
	 * Derived in open from the mode bits. Reads accept isOpenInput or isOpenIO, write accepts
	 * isOpenOutput or isOpenIO, and rewrite accepts only isOpenIO. A successful close or a failed
	 * open clears all of them.
	 */
	private boolean isOpenIO;
	private boolean isOpenInput;
	private boolean isOpenOutput;
	private boolean isOpenOExtend;

	private boolean isOpenIExtend;

	private enum Command {
		DECLARE, OPEN, CLOSE, START, START_NEXT, READ, READ_NEXT, READ_PREVIOUS, WRITE, REWRITE, DELETE
	};
	/**
	 * declare and open set this every time, even when open fails; close, reads, write and rewrite
	 * set it only when they succeed.
	 */
	private Command priorCommand;
	private zOSSequentialFile externalFile;

	/**
	 * Set as a side effect of resolving the filename: "ACON" for '@' names, otherwise the text
	 * before a qualifying colon, or null.
	 */
	private String protocol = null;
	/**
	 * remote, site and port are filled only by setRemote, when the name begins with "remote:".
	 */
	private boolean remote = false;

	private int port;
	private String site;

	private boolean optional;
	private String assignTo;
	private int reserve;

	private boolean isRecords;
	/**
	 * Record buffer reused by every read. declare sizes it from the record sizes; otherwise the
	 * first read sizes it from the receiving variable's length. Reads hand back this same array.
	 */
	private byte[] into;
	private int newModes = 0;
	private String filteredFilename; // file name after removing any protocol prefix
	
	private int fileMarkerKeyOffset = 0;

	Class<?> zFileClass = null;
	ZFile zFile = null;
	
	public zOSSequentialFile() {
	}

	/**
	 * Field-by-field copy. Arrays and objects are shared references, so a clone uses the same
	 * ZFile handle and the same into buffer as the original. Closing one leaves the other's isOpen
	 * flag true.
	 */
	public zOSSequentialFile(zOSSequentialFile copy) {
		this.isOpen = copy.isOpen;
		this.openIOMode = copy.openIOMode;
		this.isOpenIO = copy.isOpenIO;
		this.isOpenInput = copy.isOpenInput;
		this.isOpenOutput = copy.isOpenOutput;
		this.isOpenOExtend = copy.isOpenOExtend;
		this.isOpenIExtend = copy.isOpenIExtend;
		this.readable = copy.readable;
		this.writable = copy.writable;
		this.extend = copy.extend;
		this.priorErrorCode = copy.priorErrorCode;
		this.priorCommand = copy.priorCommand;
		this.externalFile = copy.externalFile;
		this.protocol = copy.protocol;
		this.remote = copy.remote;
		this.port = copy.port;
		this.site = copy.site;
		this.file = copy.file;
		this.filenameVariable = copy.filenameVariable;
		this.optional = copy.optional;
		this.assignTo = copy.assignTo;
		this.reserve = copy.reserve;
		this.fileStatus = copy.fileStatus;
		this.blockFrom = copy.blockFrom;
		this.blockTo = copy.blockTo;
		this.isRecords = copy.isRecords;
		this.minimum = copy.minimum;
		this.maximum = copy.maximum;
		this.into = copy.into;
		this.dependingOn = copy.dependingOn;
		this.newModes = copy.newModes;
		this.filteredFilename = copy.filteredFilename;
		this.fileMarkerKeyOffset = copy.fileMarkerKeyOffset;
		this.zFileClass = copy.zFileClass;
		this.zFile = copy.zFile;
	}

	@Override
	public zOSSequentialFile clone() {
		return new zOSSequentialFile(this);
	}
	
	/**
	 * declare keeps an assignTo that is already set, so calling this before declare overrides the
	 * declared name.
	 */
	public void setFilename(String fn) {
		this.assignTo = fn;
	}

	/**
	 * The filename variable's current value takes precedence over assignTo, so a change to the
	 * variable after declare shows up here. The result is trimmed, and it is null when neither
	 * source is set.
	 */
	@Override
	public String getFilename() {
		String filename = "";
		if (filenameVariable != null) {
			filename = filenameVariable.toString();
		} else {
			filename = assignTo;
		}
		if (filename != null) {
			filename = filename.trim();
		}
		return filename;
	}
	
	/**
	 * Picks its source the same way as getFilename, then passes it through filterFilename. That
	 * call resets protocol and may set the remote fields, so this method is not read-only.
	 */
	private String getFilteredFilename() {
		String filename = "";
		if (filenameVariable != null) {
			filename = filenameVariable.toString();
		} else {
			filename = assignTo;
		}
		return filterFilename(filename);
	}
	
	private String getAConnectFilename(String filename) {
		if (filename == null || filename.trim().length() == 0) {
			return null;
		}
		if (filename.trim().charAt(0) == '@') {
			return filename;
		}
		String name = RuntimeEnvironment.getGlobalParameter(filename);
		if (name == null || name.trim().length() == 0) {
			return null;
		}
		if (name.trim().charAt(0) == '@') {
			return name;
		}
		return null;
	}
	
	/**
	 * Filters out the protocol and any remote prefix from the filename.
	 */
	private String filterFilename(String filename) {
		// remove any protocol:remote:port: prefix to get the filename itself, which might be a variable etc
		if (filename != null) {
			filename = filename.trim();
		}
		String temp = getAConnectFilename(filename);
		if (temp != null) {
			filename = temp;
			protocol = "ACON";
		} else {
			// An "env:" name is replaced by the global parameter of that name. If no such
			// parameter exists, the text after the prefix is used itself, so "env:DATA" with no
			// DATA parameter becomes "DATA".
			if (filename.startsWith("env:")) {
				String envname = filename.substring(4);
				filename = RuntimeEnvironment.getGlobalParameter(envname);
				if (filename == null) {
					filename = envname;
				}
			}
			// Remote stripping runs before protocol stripping, so "remote" is never taken as a
			// protocol. The path left by setRemote still goes through filterProtocol.
			filename = filterRemote(filename);
			filename = filterProtocol(filename);
		}
		return filename;
	}
	
	/**
	 * Text before the first colon becomes the protocol only when that colon is at index 2 or
	 * later, so a one-letter prefix such as "C:" stays in the name. For example, "ftp:a.dat" gives
	 * protocol "ftp" and name "a.dat", and "ftp:" gives an empty name.
	 */
	private String filterProtocol(String filename) {
		if (filename == null) {
			return null;
		}
		protocol = null;
		int index = filename.indexOf(':');
		if (index >= 2) {
			protocol = filename.substring(0,index);
			if (index < filename.length() - 1) {
				filename = filename.substring(index+1);
			} else {
				filename = "";
			}
		}
		return filename;
	}
	
	/**
	 * The "remote:" prefix matches in any letter case. A name that is only the prefix returns
	 * empty without calling setRemote, so remote stays false.
	 */
	private String filterRemote(String filename) {
		if (filename == null) {
			return null;
		}
		filename = filename.trim();
		String token = "remote:";
		if (filename.toLowerCase().startsWith(token)) {
			int index = token.length();
			if (index >= filename.length()) {
				return "";
			}
			filename = filename.substring(index);
			filename = setRemote(filename);
		}
		return filename;
	}
	
	/**
	 * Parses host:path:port. For example, "host1:/d/f.txt:7000" gives site "host1", filename
	 * "/d/f.txt" and port 7000. It also clears filenameVariable, so later getFilename calls fall
	 * back to assignTo.
	 */
	private String setRemote(String filename) {
		if (filename == null) {
			return null;
		}
		this.remote = true;
		filenameVariable = null;
		// extract host and port
		this.site = null;
		int index = filename.indexOf(':');
		if (index >= 0) {
			site = filename.substring(0,index);
			if (index < filename.length() - 1) {
				filename = filename.substring(index+1);
			} else {
				filename = "";
			}
		}
		// With no colon in the name, the host falls back in turn to the code base, the REMOTEHOST
		// global parameter and finally the loopback address. An exception from the code base
		// lookup is ignored.
		if (site == null) {
			try {
				site = Utilities.getCodeBase().toString();
			} catch (Exception e) {}
		}
		if (site == null) {
			site = RuntimeEnvironment.getGlobalParameter("REMOTEHOST");
		}
		if (site == null) {
			site = "127.0.0.1";
		}
		
		// The port starts at a fixed default and changes only if the text after the next colon
		// parses. Integer.decode accepts decimal, "0x" hex and leading-zero octal. An unparsable
		// port silently keeps the default, and the text from the colon on is dropped either way.
		index = filename.indexOf(':');
		this.port = 6584;
		if (index >= 0) {
			if (index < filename.length() - 1) {
				try {
					port = Integer.decode(filename.substring(index+1));
				} catch (Exception e) {}
			}
			filename = filename.substring(0,index);
		}
		
		// adjust separators when the platform file character is not '/'
		if ( Context.getGlobalFileCharacter() != '/' ) {
			// Each '/' is replaced by the platform file character.
			int i = 0;
			do {
				i = filename.indexOf('/',i);
				if ( i >= 0 ) {
					filename = filename.substring(0,i) + Context.getGlobalFileCharacter()
							+ filename.substring(i+1);
					// Moving past the replaced character keeps the next search from finding it
					// again.
					i = i + 1;
				} 
			} while ( i >= 0 );

			i = 0;
			do {
				i = filename.indexOf(Context.getGlobalFileCharacter(),i);
				if ( i >= 0 ) {
					filename = filename.substring(0,i) + Context.getGlobalFileCharacter()
							+ filename.substring(i+1);
					i = i + 1;
				} 
			} while ( i >= 0 );

		}

		return filename;
	}

	/**
	 * Builds a multi-line description using the platform line separator, or "\n" if none is set.
	 * FIXED recording mode is reported whenever minimum equals maximum, including the undeclared
	 * -1/-1 case. Record and block clauses appear only when their values were set. Any runtime
	 * exception while building yields a fixed text instead.
	 */
	public String toString() {
		try {
			String linesep = System.getProperty("line.separator");
			if (linesep == null)
				linesep = "\n";
			StringBuffer result = new StringBuffer();
			result.append("ORGANIZATION IS SEQUENTIAL").append(linesep);
			result.append("ACCESS MODE IS SEQUENTIAL").append(linesep);
			result.append((optional ? "" : "NOT-") + "OPTIONAL").append(linesep);
			if (filenameVariable != null) {
				result.append("ASSIGN TO ").append(filenameVariable.getName()).append("=\"").append(filenameVariable.toString()).append("\"").append(linesep);
			} else if (file != null) {
				result.append("ASSIGN TO \"").append(getFilename()).append("\"").append(linesep);
			}
			result.append("SYSTEM FILENAME W/O PROTOCOL IS " + filteredFilename).append(linesep);
			result.append("FILE IS " + (isOpen?"OPENED":"CLOSED")).append(linesep);
			if (fileStatus != null) {
				result.append("FILE STATUS IS ").append(fileStatus.getName()).append("=").
		       		   append(fileStatus.toDisplayString()).
		       		   append(linesep);
		    }
			if (minimum == maximum) {
				result.append("RECORDING MODE IS FIXED").append(linesep);
			} else {
				result.append("RECORDING MODE IS VARIABLE").append(linesep);
			}

			if (minimum != -1 || maximum != -1) {
				if (minimum >= maximum) {
					result.append("RECORD CONTAINS ").append(minimum).append(" CHARACTERS").append(linesep);
				} else {
					result.append("RECORD CONTAINS ").append(minimum).append(" TO ").append(maximum).append(" CHARACTERS").append(linesep);
				}
			}
			if (dependingOn != null) {
				result.append("DEPENDING ON ").append(dependingOn.getName()).append('=').append(dependingOn.toInt()).append(linesep);
			}

			if (blockFrom != 0 || blockTo != 0) {
				String type = null;

				if (isRecords)
					type = " RECORDS";
				else
					type = " CHARACTERS";

				if (blockFrom >= blockTo)
					result.append("BLOCK CONTAINS ").append(blockFrom).append(type).append(linesep);
				else
					result.append("BLOCK CONTAINS ").append(blockFrom).append(" TO ").append(blockTo).append(type).append(linesep);
			}

			result.append("PROTOCOL IS: " + protocol).append(linesep);
			if (remote) {
				result.append("IS REMOTE (HOST='" + site + "', PORT='" + port + "')").append(linesep);
			}
			result.append("OPEN INPUT/OUTPUT MODE IS: " + openIOMode).append(linesep);
			result.append((isOpenInput?"":"NOT ") + "OPEN INPUT").append(linesep);
			result.append((isOpenOutput?"":"NOT ") + "OPEN OUTPUT").append(linesep);
			result.append((isOpenIO?"":"NOT ") + "OPEN IO").append(linesep);
			result.append((readable?"":"NOT ") + "READABLE").append(linesep);
			result.append((writable?"":"NOT ") + "writable").append(linesep);
			result.append((extend?"":"NOT ") + "EXTEND").append(linesep);
			return result.toString();
		} catch (RuntimeException t) {
			return "INDEXED FILE";
		}
	}

	// Methods that deal with the superclass
	public seqFile declare(boolean optional,
						 Variable filenameVariable,
						 int reserve,
						 Variable paddingId,
						 char paddingChar,
						 Variable fileStatus,
						 int blockFrom,
						 int blockTo,
						 boolean isRecords,
						 int recordFrom,
						 int recordTo,
						 Variable dependingOn,
						 boolean isLabelRecordsOmitted,
						 Variable linageId,
						 int linage,
						 Variable footingId,
						 int footing,
						 Variable topId,
						 int top,
						 Variable bottomId,
						 int bottom,
						 String codeSet,
						 int newModes) {
		// Stores newModes, which the other overloads leave untouched, then forwards to the
		// Variable-based overload.
		this.newModes = newModes;
		return declare(optional,
		 	 filenameVariable,
		 	 reserve,
		 	 paddingId,
		 	 paddingChar,
		 	 fileStatus,
		 	 blockFrom,
		 	 blockTo,
		 	 isRecords,
		 	 recordFrom,
		 	 recordTo,
		 	 dependingOn,
		 	 isLabelRecordsOmitted,
		 	 linageId,
		 	 linage,
		 	 footingId,
		 	 footing,
		 	 topId,
		 	 top,
		 	 bottomId,
		 	 bottom,
		 	 codeSet);
	}


	// Methods that deal with the superclass
	public seqFile declare(boolean optional,
						 Variable filenameVariable,
						 int reserve,
						 Variable paddingId,
						 char paddingChar,
						 Variable fileStatus,
						 int blockFrom,
						 int blockTo,
						 boolean isRecords,
						 int recordFrom,
						 int recordTo,
						 Variable dependingOn,
						 boolean isLabelRecordsOmitted,
						 Variable linageId,
						 int linage,
						 Variable footingId,
						 int footing,
						 Variable topId,
						 int top,
						 Variable bottomId,
						 int bottom,
						 String codeSet) {
		// The variable's current text is copied into assignTo first, so the String overload finds
		// assignTo already set and keeps it. Later changes to the variable reach getFilename and
		// endDeclare, not assignTo.
		this.filenameVariable = filenameVariable;
		if (filenameVariable != null) {
			assignTo = filenameVariable.toString();
		}
		return declare(optional,
		 	 assignTo,
		 	 reserve,
		 	 paddingId,
		 	 paddingChar,
		 	 fileStatus,
		 	 blockFrom,
		 	 blockTo,
		 	 isRecords,
		 	 recordFrom,
		 	 recordTo,
		 	 dependingOn,
		 	 isLabelRecordsOmitted,
		 	 linageId,
		 	 linage,
		 	 footingId,
		 	 footing,
		 	 topId,
		 	 top,
		 	 bottomId,
		 	 bottom,
		 	 codeSet);
	}

	/**
	 * String-name counterpart of the first overload: it stores newModes and forwards.
	 */
	public seqFile declare(boolean optional,
						 String assignTo,
						 int reserve,
						 Variable paddingId,
						 char paddingChar,
						 Variable fileStatus,
						 int blockFrom,
						 int blockTo,
						 boolean isRecords,
						 int recordFrom,
						 int recordTo,
						 Variable dependingOn,
						 boolean isLabelRecordsOmitted,
						 Variable linageId,
						 int linage,
						 Variable footingId,
						 int footing,
						 Variable topId,
						 int top,
						 Variable bottomId,
						 int bottom,
						 String codeSet,
						 int newModes) {
		this.newModes = newModes;
		return declare(optional,
		 	 assignTo,
		 	 reserve,
		 	 paddingId,
		 	 paddingChar,
		 	 fileStatus,
		 	 blockFrom,
		 	 blockTo,
		 	 isRecords,
		 	 recordFrom,
		 	 recordTo,
		 	 dependingOn,
		 	 isLabelRecordsOmitted,
		 	 linageId,
		 	 linage,
		 	 footingId,
		 	 footing,
		 	 topId,
		 	 top,
		 	 bottomId,
		 	 bottom,
		 	 codeSet);
	}

	/**
	 * Every declare overload ends here, and this one alone stores the attributes and calls
	 * endDeclare.
	 */
	public seqFile declare(boolean optional,
						 String assignTo,
						 int reserve,
						 Variable paddingId,
						 char paddingChar,
						 Variable fileStatus,
						 int blockFrom,
						 int blockTo,
						 boolean isRecords,
						 int recordFrom,
						 int recordTo,
						 Variable dependingOn,
						 boolean isLabelRecordsOmitted,
						 Variable linageId,
						 int linage,
						 Variable footingId,
						 int footing,
						 Variable topId,
						 int top,
						 Variable bottomId,
						 int bottom,
						 String codeSet) {
		this.optional = optional;
		// An assignTo already set by setFilename or the Variable overload wins over the argument,
		// and a null argument leaves it unchanged.
		if (assignTo != null && this.assignTo == null) {
			this.assignTo = assignTo;
		}
		this.reserve = reserve;
		this.fileStatus = fileStatus;
		this.blockFrom = blockFrom;
		this.blockTo = blockTo;
		this.isRecords = isRecords;
		this.minimum = recordFrom;
		this.maximum = recordTo;
		this.dependingOn = dependingOn;
		// The buffer takes the larger record size. For example, recordFrom 80 with recordTo 120
		// gives 120 bytes, and recordFrom 100 with recordTo -1 gives 100. With both at -1, into
		// stays null and readNext sizes it later.
		if (recordFrom != -1 || recordTo != -1) {
			if (recordFrom >= recordTo) {
				into = new byte[recordFrom];
			} else {
				into = new byte[recordTo];
			}
		}
		// This must run before open, because open calls contains on filteredFilename and would
		// throw a NullPointerException if it were unset.
		endDeclare();
		priorCommand = Command.DECLARE;
		return this;
	}
	
	/**
	 * Resolves the name once, so a later change to the filename variable has no effect on open
	 * until endDeclare runs again.
	 */
	public seqFile endDeclare() {
		filteredFilename = getFilteredFilename();
		return this;
	}

	/**
	 * Bit 1 means read, bit 2 write and bit 4 extend. Mode 3 sets isOpenIO and gives "rb+". Mode 6
	 * sets isOpenOutput and isOpenOExtend and gives "ab". Mode 5 sets isOpenInput and
	 * isOpenIExtend and gives "ab+", because the extend checks are tested first.
	 */
	public boolean open(int mode) {
		openIOMode = mode;
		readable = (mode & 1) == 1;
		writable = (mode & 2) == 2;
		extend = (mode & 4) == 4;
		isOpenIO = readable && writable;
		isOpenInput = readable && !writable;
		isOpenOutput = !readable && writable;
		isOpenOExtend = !readable && extend;
		isOpenIExtend = readable && extend;
		
		String zFileName = "";
		String zFileOptions = "";
		// A name containing a period or parenthesis is quoted as a fully qualified dataset name,
		// so "pay.master(jan)" becomes "//'PAY.MASTER(JAN)'". Any other name is a DD name, so
		// "infile" becomes "//DD:INFILE".
		if (filteredFilename.contains(".") || filteredFilename.contains("(")) { // full dataset name
			zFileName =  "//'" + filteredFilename.toUpperCase() + "'";
		} else { // DD Name
			zFileName =  "//DD:" + filteredFilename.toUpperCase();		
		}
		
		if (isOpenIExtend) {
			zFileOptions = "ab+";
		} else if (isOpenOExtend) {
			zFileOptions = "ab";
		} else if (isOpenIO) {
			zFileOptions = "rb+";
		} else if (isOpenInput) {
			zFileOptions = "rb";
		} else if (isOpenOutput) {
			zFileOptions = "wb";
		}
		// isRecords comes from declare; it adds the ZFile option for record mode, so I/O works on
		// whole records.
		if (isRecords) {
			zFileOptions += ",type=record"; // record mode
		}

		try {
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("new ZFile(\"" + zFileName + "\",\"" + zFileOptions + "\")");
			zFile = new ZFile(zFileName,zFileOptions);
			iostatus(0);
			isOpen = true;
		} catch (NoClassDefFoundError e) {
			iostatus(-30);
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.severe("ZFile NoClassDefFoundError:  include ibmjzos.jar in CLASSPATH, its associated native library in LIBPATH, and only run on z/OS");
			isOpenIExtend = false;
			isOpenOExtend = false;
			isOpenIO = false;
			isOpenOutput = false;
			isOpenInput = false;
			isOpen = false;
		} catch (UnsatisfiedLinkError e) {
			iostatus(-30);
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.severe("ZFile UnsatisfiedLinkError:  include ibmjzos.jar in CLASSPATH, its associated native library in LIBPATH, and only run on z/OS");
			isOpenIExtend = false;
			isOpenOExtend = false;
			isOpenIO = false;
			isOpenOutput = false;
			isOpenInput = false;
			isOpen = false;
		} catch (ZFileException e) {
			iostatus(-30);
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.severe("ZFile exception: " + e.toString());
			isOpenIExtend = false;
			isOpenOExtend = false;
			isOpenIO = false;
			isOpenOutput = false;
			isOpenInput = false;
			isOpen = false;
		}

		// OPEN is recorded even when the open failed.
		priorCommand = Command.OPEN;
		return isOpen;
	}
	
	/**
	 * Retries open every half second until it succeeds or the deadline passes, with the timeout in
	 * seconds and fractions allowed. The mode goes through LockFile.transformOpenMode, and then
	 * the bits of a fixed mask are cleared. Example: 1.2 seconds gives attempts near 0, 0.5 and
	 * 1.0 s; the sleep after the third ends past the deadline, so the loop stops. A zero timeout
	 * makes one attempt with no sleep.
	 */
	public boolean openTimeoutSeconds(int mode, Numeric timeout) {
		mode = LockFile.transformOpenMode(mode);
		final int timeout_mask = 34603008;
		mode = mode & (~timeout_mask);
		double seconds = timeout.toDouble();
		boolean success = false;
		long currentTime = System.currentTimeMillis();
		long finalTime = currentTime + (long)(seconds * 1000);
		do {
			iostatus(0);
			success = open(mode);
			if (!success) {
				if (System.currentTimeMillis() < finalTime) {
					try {
						Thread.sleep(500);
					} catch (Exception e){}
				}
			}
		} while (!success && System.currentTimeMillis() < finalTime);
		return success;
	}
	
	/**
	 * Makes one open plus the given number of retries, pausing half a second between tries but not
	 * after the last. For example, 2 gives three opens, and a negative count is treated as 0,
	 * giving one open.
	 */
	public boolean openTimeoutRetries(int mode, Numeric timeout) {
		mode = LockFile.transformOpenMode(mode);
		final int timeout_mask = 34603008;
		mode = mode & (~timeout_mask);
		int attempts = timeout.toInt();
		if (attempts < 0) {
			attempts = 0;
		}
		// always try at least once
		attempts++;
		boolean success = false;
		do {
			iostatus(0);
			success = open(mode);
			attempts--;
			if (!success) {
				if (attempts > 0) {
					try {
						Thread.sleep(500);
					} catch (Exception e){}
				}
			}
		} while (!success && attempts > 0);
		return success;
	}
	
	/**
	 * Retries every half second with no limit, so it returns only once open succeeds; for a file
	 * that never opens, it never returns.
	 */
	public boolean openTimeoutRetries(int mode) {
		mode = LockFile.transformOpenMode(mode);
		final int timeout_mask = 34603008;
		mode = mode & (~timeout_mask);
		boolean success = false;
		do {
			iostatus(0);
			success = open(mode);
			if (!success) {
				try {
					Thread.sleep(500);
				} catch (Exception e){}
			}
		} while (!success);
		return success;
	}

	/**
	 * Delegates with mode 0, so it shares close(int)'s inverted result.
	 */
	public boolean close() {
		return close(0);
	}

	/**
	 * This returns true on failure and false on success, which is the reverse of open(); closing a
	 * file that is not open sets status -42, and a successful close clears the open flags.
	 */
	public boolean close(int mode) {
		if (!isOpen) {
			iostatus(-42);
			return true;
		}
		// A missing ZFile sets status -30 and a ZFileException sets -90. In both cases the open
		// flags stay set, so the file still counts as open.
		try {
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("ZFile.close()");
			if (zFile == null) {
				if (LogSetup.IS_LOGGING) LogSetup.LOGGER.severe("ZFile class instance not found");
				iostatus(-30);
				return true;
			}
			zFile.close();
		} catch (ZFileException e) {
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.severe(""+e);
			iostatus(-90);
			return true;
		}
		isOpen = false;
		isOpenIExtend = false;
		isOpenOExtend = false;
		isOpenIO = false;
		isOpenOutput = false;
		isOpenInput = false;
		iostatus(0);
		priorCommand = Command.CLOSE;
		return false;
	}

	/**
	 * Each read form is a sequential read forwarded to readNext. read(Variable,int) drops its size
	 * argument.
	 */
	public boolean read(Variable intoVar, int mode, Numeric timeout) {
		return readNext(intoVar, mode, timeout);
	}

	public boolean read(Variable data) {
		return readNext(data,0,null);
	}

	public boolean read(Variable data, int determineSize) {
		return readNext(data,0,null);
	}
	
	/**
	 * Returns true after handing the whole into array to the variable, not just the bytes read.
	 * The timeout is converted to seconds before being passed on.
	 */
	public boolean readNext(Variable intoVar, int mode, Numeric timeout) {
		double tod;
		if (timeout != null)
			tod = timeout.toDouble();
		else
			tod = 0;
		if (into == null) into = new byte[intoVar.length()];
		byte[] rec = readNext(mode,tod);
		if (rec.length == 0) return false;
	
		intoVar.setArgument(into);
		return true;
	}
	
	/**
	 * Status is -47 when the file is not open for INPUT or IO, -30 when no ZFile exists, and -10
	 * when ZFile throws or reads zero or fewer bytes. An empty array is the failure signal; on
	 * success the shared into array itself is returned.
	 */
	private byte[] readNext(int mode, double timeout) {
		int lenread = 0;

		// file must be open for INPUT or IO
		if (!isOpenInput && !isOpenIO) {
			iostatus(-47);
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.warning("File Status=-47: READ NEXT requires file be OPENed as INPUT or IO.");
			return new byte[0];
		}
		try {
			if (zFile == null) {
				if (LogSetup.IS_LOGGING) LogSetup.LOGGER.severe("ZFile class instance not found");
				iostatus(-30);
				return new byte[0];
			}
			// into is sized by declare, or by the record read into when declare saw no record size.
			lenread = zFile.read(into);
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("ZFile.read(into)=" + lenread + ",\"" + encode(into,lenread));
		} catch (ZFileException e) {
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.severe(""+e);
			iostatus(-10);
			return new byte[0];
		}
		if (lenread <= 0) {
			iostatus(-10);
			return new byte[0];
		}
		iostatus(0);
		priorCommand = Command.READ_NEXT;		
		return into;
	}

	public boolean readNext(Variable intoVar) {
		return readNext(intoVar,0,null);
	}
	
	/**
	 * Mirrors the public readNext: same buffer sizing, same true/false rule, and the full into
	 * array goes to the variable.
	 */
	public boolean readPrevious(Variable intoVar, int mode, Numeric timeout) {
		double tod;
		if (timeout != null)
			tod = timeout.toDouble();
		else
			tod = 0;
		if (into == null) into = new byte[intoVar.length()];
		byte[] rec = readPrevious(mode,tod);
		if (rec.length == 0) return false;
		intoVar.setArgument(into);
		return true;
	}
	
	/**
	 * Uses the same open-mode check and status codes as the private readNext, and records
	 * READ_PREVIOUS on success.
	 */
	private byte[] readPrevious(int mode, double timeout) {
		int lenread = 0;

		// file must be open for INPUT or IO
		if (!isOpenInput && !isOpenIO) {
			iostatus(-47);
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.warning("File Status=-47: READ NEXT requires file be OPENed as INPUT or IO.");
			return new byte[0];
		}
		try {
			if (zFile == null) {
				if (LogSetup.IS_LOGGING) LogSetup.LOGGER.severe("ZFile class instance not found");
				iostatus(-30);
				return new byte[0] ;
			}
			lenread = zFile.read(into);
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("ZFile.read(into <length=" + into.length + ">)=" + lenread);
		} catch (ZFileException e) {
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.severe(""+e);
			iostatus(-10);
			return new byte[0];
		}
		if (lenread <= 0) {
			iostatus(-10);
			return new byte[0];
		}
		iostatus(0);
		priorCommand = Command.READ_PREVIOUS;		

		return into;
		
	}
	/**
	 * Each variable-based write sends the variable's whole byte array. The mode, timeout and
	 * printSequential arguments are not passed on.
	 */
	public boolean write(Variable fromVar) {
		byte[] rec = fromVar.toByteArray();
		return write(rec,0,rec.length);
	}
	
	public boolean write(Variable fromVar, int mode, Numeric timeout) {
		byte[] rec = fromVar.toByteArray();
		return write(rec,0,rec.length);
	}

	public boolean write(Variable fromVar, int mode, Numeric timeout, boolean printSequential) {
		byte[] rec = fromVar.toByteArray();
		return write(rec,0,rec.length);
	}

	/**
	 * Returns false after a successful write, and true when ZFile is missing (-30) or throws
	 * (-90), matching close's convention. A file not open for OUTPUT or IO gets status -48.
	 */
	public boolean write(byte[] record, int off, int len) {
		if (!isOpenOutput && !isOpenIO) {
			iostatus(-48);
			return false;
		}
		
		try {
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("ZFile.write(\""+encode(record,record.length)+"\"," + off + "," + len + ")");
			if (zFile == null) {
				if (LogSetup.IS_LOGGING) LogSetup.LOGGER.severe("ZFile class instance not found");
				iostatus(-30);
				return true;
			}
			zFile.write(record,off,len);
		} catch (ZFileException e) {
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.severe(""+e);
			iostatus(-90);
			return true;
		}
		iostatus(0);
		priorCommand = Command.WRITE;		
		return false;
	}

	/**
	 * Sends the variable's whole byte array to ZFile.update, starting at offset 0.
	 */
	public boolean rewrite(Variable fromVar) {
		byte[] record = fromVar.toByteArray();
		return rewrite(record.length,record);
	}

	/**
	 * Requires OPEN I-O, otherwise status -49. Returns false on success, and true when ZFile is
	 * missing (-30) or update throws (-23).
	 */
	private boolean rewrite(int len, byte[] record) {
		if (!isOpenIO) {
			iostatus(-49);
			return false;
		}

		try {
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("ZFile.update(\""+encode(record,len)+"\",0," + len + ")");
			if (zFile == null) {
				if (LogSetup.IS_LOGGING) LogSetup.LOGGER.severe("ZFile class instance not found");
				iostatus(-30);
				return true;
			}
			zFile.update(record,0,len);
		} catch (ZFileException e) {
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.severe(""+e);
			iostatus(-23);
			return true;
		}
		iostatus(0);
		priorCommand = Command.REWRITE;		
		return false;
	}

	/**
	 * Makes a log-safe view of the first upto bytes: each byte from space to tilde is kept as its
	 * ASCII character and any other becomes '.'. Java bytes are signed, so values of 128 and above
	 * are negative and also become dots; for example, bytes 0x41, 0x0A, 0xC1 give "A..". upto must
	 * not exceed b.length.
	 */
	public static String encode(byte[] b, int upto) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<upto; i++) {
			if (b[i] < ' ' || b[i] > '~') {
				sb.append(".");
			} else {
				sb.append((char)b[i]);
			}
		}
		return sb.toString();
	}
	
}
