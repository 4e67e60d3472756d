/*
 * Reads an XML document as a sequence of records. A SAX parser runs on its own thread and calls
 * back into this object, and it hands control to the reading thread through a signal-and-wait
 * handshake on signalObject, so only one side runs at a time. open() builds the parser from the
 * shared factory, starts the thread and waits for the start of the document. Each read() maps the
 * caller's record Variable into an XmlNode tree and then waits until startElement raises
 * READ_READY. Callbacks copy element text, attributes and position into Variables found in that
 * tree, and every outcome is reported through iostatus.
 */
package com.welbenex.ecs.exec;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Serves as the SAX content handler, the SAX error handler and the Runnable that performs the
 * parse, so the parser's callbacks and the caller's file operations meet in one object.
 */
@SuppressWarnings("all")
public class XmlFile extends basicFile 
		implements ContentHandler, ErrorHandler, Runnable {

	/**
	 * Receives the status code from iostatus: zeroes on success, a two-character code such as "07"
	 * below 10, or the number itself from 10 upward.
	 */
	private Variable fileStatus;
	/**
	 * Receives the first message passed to iostatus, or is initialized when that message is null.
	 */
	private Variable fileStatus2;
	/**
	 * Receives the second message passed to iostatus, for example the parser position from
	 * locatorMessage, or is initialized when it is null.
	 */
	private Variable fileStatus3;
	/**
	 * Record length bounds from declare, where -1 means not declared. After declare both are -1 or
	 * both are non-negative, with minimum no larger than maximum.
	 */
	protected int minimum = -1;
	protected int maximum = -1;
	/**
	 * When set, read() takes the record length from this Variable's current value instead of from
	 * the declared maximum.
	 */
	protected Variable dependingOn;
	protected boolean optional;
	protected String filename;
	/**
	 * Kept so open() can run setFilename again on the Variable's current value, letting the name
	 * change between opens.
	 */
	protected Variable filenameVariable;
	protected boolean isOpen;
	protected int size;
	/**
	 * Record length chosen by the last read(); open() and init() reset it to -1.
	 */
	protected int readSize;
	protected String codeSet;
	protected boolean readable = true;
	protected boolean writable = false;
	protected boolean extend = false;
	/**
	 * Last status, as a non-negative code when it is set through iostatus. It is ignored while
	 * externalFile is set, because priorError() then reads the external file.
	 */
	protected int priorErrorCode;
	/**
	 * Another XmlFile that shares its status code with this one; settingExternalFile is the only
	 * method that assigns it.
	 */
	protected basicFile externalFile;
	/**
	 * Mode bits decoded by open(): 1 means fixed, 2 variable and 4 varying. setFixed and
	 * setVariable replace the whole value.
	 */
	protected int newModes;
	protected boolean override_variable;
	protected boolean override_fixed;
	protected boolean override_varying;
	protected byte[] fourbytes = new byte[4];
	/**
	 * Block bounds from declare, already multiplied by the record length when the blocks were
	 * given in records.
	 */
	protected int blockFrom;
	protected int blockTo;
	/**
	 * One factory shared by every instance, so the prefixes handled in setFilename change its
	 * settings for every parser built afterwards. open() locks on it while creating a parser.
	 */
	private static final SAXParserFactory spf = SAXParserFactory.newInstance();
	static {
		// External general and parameter entities are switched off by default. A factory that
		// rejects either feature throws, and the exception is swallowed so class loading still
		// succeeds.
		try {
			spf.setFeature(XmlFile.FEATURE_EXTERNAL_GENERAL, false);
			spf.setFeature(XmlFile.FEATURE_EXTERNAL_PARAMETER, false);
		} catch (Exception ignore) { }
	}
	/**
	 * Reader for the current parse; null before open and after close.
	 */
	private XMLReader xmlReader;
	/**
	 * Thread started by open(); close() drops the reference without waiting for the thread to end.
	 */
	private Thread xmlThread;
	
	/**
	 * Asks the context for a file registered under name and links to it only when it is a
	 * different XmlFile; any other result leaves externalFile unchanged. When it links, the
	 * external file's code is copied into priorErrorCode, and from then on priorError and
	 * setPriorError go through the external file. Returns this in every case so calls can be
	 * chained.
	 */
	public final XmlFile settingExternalFile(Context c, String name) {
		Object copy = c.getExternalFile(this,name);
		if (copy == null) return this;
		if (!(copy instanceof XmlFile)) return this;
		if (copy == this) return this;
		XmlFile xmlExternalFile = (XmlFile) copy;
		this.externalFile = (basicFile) xmlExternalFile;
		this.priorErrorCode = xmlExternalFile.priorErrorCode;
		return this;
	}

	public boolean isReadable() {
		return readable;
	}

	public boolean isWritable() {
		return writable;
	}

	public boolean isExtend() {
		return extend;
	}

	public void setReadable(boolean state) {
		readable = state;
	}

	public void setWritable(boolean state) {
		writable = state;
	}

	public void setExtend(boolean state) {
		extend = state;
	}

	// ========================================

	public XmlFile setFileStatus(Variable v) {
		fileStatus = v;
		return this;
	}

	public XmlFile setFileStatus2(Variable v) {
		fileStatus2 = v;
		return this;
	}

	public XmlFile setFileStatus3(Variable v) {
		fileStatus3 = v;
		return this;
	}

	public Variable getFileStatusVar() {
		return fileStatus;
	}

	public Variable getFileStatusVar2() {
		return fileStatus2;
	}

	public Variable getFileStatusVar3() {
		return fileStatus3;
	}

	/**
	 * Input means readable and not writable; open() sets these flags from its mode bits.
	 */
	public boolean isInput() {
		return isReadable() && !isWritable();
	}

	/**
	 * Extend mode sets writable and clears readable, so it is excluded here explicitly to keep
	 * output and extend apart.
	 */
	public boolean isOutput() {
		return isWritable() && !isReadable() && !isExtend();
	}

	/**
	 * Readable and writable together. Extend never qualifies, because open() clears readable for
	 * it.
	 */
	public boolean isIO() {
		return isReadable() && isWritable();
	}

	/**
	 * True for any code except success (0), at end (10 or -10) and 7. iostatus never stores a
	 * negative code.
	 */
	public boolean useException() {
		return (priorError()==0 || priorError()==-10 || priorError()==10 || priorError() == 7) ? false : true;
	}

	public boolean useExceptionNotInvalid() {
		int rc = priorError();
		if (rc > 0) rc = -rc;
		return rc <= 10 && rc != -22 && rc != -23 && rc != -24;
	}

	public boolean useAtEnd() {
		return (priorError()==-10 || priorError()==10) ? true : false;
	}
	
	/**
	 * Any code below 10 counts as OK, including success 0 and 7; at end (10) and every higher code
	 * do not.
	 */
	public boolean isOK() {
		return priorError() < 10;
	}

	/**
	 * When useException() holds, a non-negative specific value wins; otherwise the value for the
	 * open mode is chosen, with extend checked first. Returns -1 when no exception applies or no
	 * mode flag is set. Example: a file opened for input with code 35 and specific -1 gives input.
	 */
	public int useException(int specific,int input,int output,int io,int extend) {
		if (useException()) {
			if (specific >= 0) return specific;
			if (isExtend()) return extend;
			if (isInput()) return input;
			if (isOutput()) return output;
			if (isIO()) return io;
		}
		return -1;
	}

	/**
	 * Returns specific unchanged, a negative value included, when an exception applies; otherwise
	 * returns -1.
	 */
	public final synchronized int useException(int specific) {
		if (useException()) return specific;
		return -1;
	}

	/**
	 * Same selection as useException(int,int,int,int,int), but gated by useExceptionNotInvalid().
	 */
	public int useExceptionNotInvalid(int specific,int input,int output,int io,int extend) {
		if (useExceptionNotInvalid()) {
			if (specific >= 0) return specific;
			if (isExtend()) return extend;
			if (isInput()) return input;
			if (isOutput()) return output;
			if (isIO()) return io;
		}
		return -1;
	}

	public final synchronized int useExceptionNotInvalid(int specific) {
		if (useExceptionNotInvalid()) return specific;
		return -1;
	}

	/**
	 * Gated on the at-end codes 10 and -10 instead of on useException(). For example, at the end
	 * of an input file with specific -1 this returns input.
	 */
	public int useAtEnd(int specific,int input,int output,int io,int extend) {
		if (priorError()==10 || priorError()==-10) {
			if (specific >= 0) return specific;
			if (isExtend()) return extend;
			if (isInput()) return input;
			if (isOutput()) return output;
			if (isIO()) return io;
		}
		return -1;
	}

	/**
	 * Returns specific only at end and only when it is non-negative; otherwise returns -1.
	 */
	public int useAtEnd(int specific) {
		if (priorError()==10 || priorError()==-10) {
			if (specific >= 0) return specific;
		}
		return -1;
	}

	/**
	 * Accepts the code as text. It is trimmed, parsed with Integer.decode (so hex forms such as
	 * 0x1E are read too) and negated to fit iostatus(int), so "30" becomes -30 and is stored as
	 * 30. Text that fails to parse, null included, clears the status through iostatus(0).
	 */
	public void iostatus(String x) {
		try {
			iostatus(- Integer.decode(x.trim()).intValue());

		} catch (Exception ex) {
			iostatus(0);
		}
	}

	/**
	 * Buffer reused for codes below 10. The leading '0' never changes and only the second
	 * character is rewritten.
	 */
	private final char[] smallChar = {'0', '0'};

	/**
	 * Callers pass error codes as negative numbers. The sign is dropped, and any non-negative
	 * argument is taken as success; code 9 is also recorded as success. Examples: -30 stores 30
	 * and moves the number 30, -7 moves "07", and -9, 0 and 5 all store 0 and zero-fill
	 * fileStatus.
	 */
	public void iostatus(int status) {
		status = status < 0 ? -status : 0;
		if (status == 9) status = 0;
		setPriorError(status);
		if (fileStatus != null) {
			if (status == 0) {
				fileStatus.moveZeroes();

			} else {
				if (status < 10) {
					smallChar[1] = (char) (status + '0');
					fileStatus.move(smallChar);
				} else {
					fileStatus.move(status);
				}
			}
		}
	}

	public void iostatus(int status, String message2) {
		iostatus(status, message2, null);
	}

	/**
	 * Sets the code first and then the two message variables. A null message initializes its
	 * variable, so text from an earlier status does not linger.
	 */
	public void iostatus(int status, String message2,String message3) {
		iostatus(status);
		if (fileStatus2 != null) {
			if (message2 == null) {
				fileStatus2.initialize();
			} else {
				fileStatus2.move(message2);
			}
		}
		if (fileStatus3 != null) {
			if (message3 == null) {
				fileStatus3.initialize();
			} else {
				fileStatus3.move(message3);
			}
		}
	}

	/**
	 * Reads through the linked external file when there is one, so both files report the same
	 * code.
	 */
	public int priorError() {
		return (externalFile != null) ? externalFile.priorError() : priorErrorCode;
	}

	/**
	 * Stores the code locally and forwards it to the linked file. The cast matches
	 * settingExternalFile, which assigns only XmlFile instances to externalFile.
	 */
	public void setPriorError(int status) {
		priorErrorCode = status;
		if (externalFile != null) {
			((XmlFile) externalFile).setPriorError(status);
		}
	}

	// ========================================
	// DECLARE THE FILE

	public XmlFile declare(boolean optional, Variable filenameVariable,
			int reserve, // eliminated
			Variable paddingId, char paddingChar, // eliminated
			Variable fileStatus,
			int blockFrom, int blockTo,
			boolean isRecords, int recordFrom, int recordTo,
			Variable dependingOn, boolean isLabelRecordsOmitted, String codeSet, int newModes) {
		// Records the mode bits, then delegates to the overload without them; the inner declare
		// does not touch newModes.
		this.newModes = newModes;
		return declare(optional, filenameVariable, reserve, paddingId, paddingChar, fileStatus, blockFrom, blockTo,
				isRecords, recordFrom, recordTo, dependingOn, isLabelRecordsOmitted, codeSet);
	}

	/**
	 * Keeps the name Variable for open() and uses its current text as the initial name; a null
	 * Variable gives an empty name.
	 */
	public XmlFile declare(boolean optional, Variable filenameVariable,
				int reserve, // eliminated
				Variable paddingId, char paddingChar, // eliminated
				Variable fileStatus,
				int blockFrom, int blockTo,
				boolean isRecords, int recordFrom, int recordTo,
				Variable dependingOn, boolean isLabelRecordsOmitted,String codeSet) {
		String assignTo = "";
		this.filenameVariable = filenameVariable;
		if (filenameVariable !=null) assignTo = filenameVariable.toString();
		return declare(optional,assignTo,reserve,paddingId,paddingChar,fileStatus,blockFrom,blockTo,
				 isRecords, recordFrom, recordTo,
				 dependingOn, isLabelRecordsOmitted, codeSet);
	}

	public XmlFile declare(boolean optional, String assignTo,
			int reserve, // eliminated
			Variable paddingId, char paddingChar, // eliminated
			Variable fileStatus,
			int blockFrom, int blockTo,
			boolean isRecords, int recordFrom, int recordTo,
			Variable dependingOn, boolean isLabelRecordsOmitted, String codeSet, int newModes) {
		// Same as the Variable-based form: records newModes, then declares.
		this.newModes = newModes;
		return declare(optional, assignTo, reserve, paddingId, paddingChar, fileStatus, blockFrom, blockTo,
				isRecords, recordFrom, recordTo, dependingOn, isLabelRecordsOmitted, codeSet);
	}
	
	/**
	 * Stores the declaration and sets the file name; setFilename parses the name string for option
	 * prefixes.
	 */
	public XmlFile declare(boolean optional, String assignTo,
			int reserve, // eliminated
			Variable paddingId, char paddingChar, // eliminated
			Variable fileStatus, int blockFrom, int blockTo,
			boolean isRecords, int recordFrom, int recordTo,
			Variable dependingOn, boolean isLabelRecordsOmitted, String codeSet) {
		this.optional = optional;
		this.fileStatus = fileStatus;
		this.dependingOn = dependingOn;
		this.minimum = recordFrom;
		this.maximum = recordTo;
		// Negative bounds become -1, a missing bound copies the other, and a minimum above the
		// maximum raises the maximum. Examples: (-5, 80) gives 80..80, (100, 50) gives 100..100,
		// and (-1, -1) stays undeclared.
		if (maximum < 0)
			maximum = -1;
		if (minimum < 0)
			minimum = -1;
		if (minimum < 0 && maximum >= 0)
			minimum = maximum;
		if (maximum < 0 && minimum >= 0)
			maximum = minimum;
		if (minimum > maximum)
			maximum = minimum;
		int storageSpace = maximum + 4;
		if (storageSpace < 1024)
			storageSpace = 1024;
		this.codeSet = codeSet;
		// Roughly block up ready to write
		if (blockTo < blockFrom)
			blockTo = blockFrom;
		// Block counts given in records become character counts using the raw recordTo, after
		// blockTo has been raised to blockFrom. For example, blockFrom 2, blockTo 4 and recordTo
		// 80 give 160 and 320.
		if (isRecords) {
			if (blockTo > 0)
				blockTo *= recordTo;
			if (blockFrom > 0)
				blockFrom *= recordTo;
		}
		this.blockFrom = blockFrom;
		this.blockTo = blockTo;

		// Setup the filename
		setFilename(assignTo);
		return this;
	}

	/**
	 * Ends a declare chain; nothing is left to finish.
	 */
	public XmlFile endDeclare() {
		return this;
	}

	/**
	 * Returns the declared maximum, which is -1 when no record size was declared.
	 */
	public int getSize() {
		return maximum;
	}

	/**
	 * Prefers the depending-on Variable's current value over the declared size.
	 */
	public int currentSize() {
		return dependingOn != null ? dependingOn.toInt() : getSize();
	}

	// ========================================
	// FILENAME MANAGEMENT AND ACCESS

	public void setFilename(String assignTo) {
		// A null name is treated as empty, which later resolves to the current directory as a
		// file: URI.
		if (assignTo == null)
			assignTo = "";
		// Prefixes are matched in lower case, and the same offsets are cut from the original text,
		// so the remaining name keeps its case.
		String locase = assignTo.toLowerCase();

		// Strips one leading option prefix per pass until none matches, so prefixes may be stacked
		// in any order. For example, "ns:val:data.xml" turns on namespace awareness and validation
		// and leaves "data.xml".
		boolean retry = false;
		do {
			// A feature the factory rejects throws only after the prefix has been cut and retry
			// set, so the swallowed exception still lets the loop continue with the rest of the
			// name.
			try {
				retry = false;
				if (locase.startsWith("xml:")) {
					assignTo = assignTo.substring(4);
					locase = locase.substring(4);
					retry = true;

				} else if (locase.startsWith("nons:")) {
					assignTo = assignTo.substring(5);
					locase = locase.substring(5);
					retry = true;
					// Factory settings are static, so this affects every instance that opens
					// afterwards, not only this one.
					spf.setNamespaceAware(false);

				} else if (locase.startsWith("ns:")) {
					assignTo = assignTo.substring(3);
					locase = locase.substring(3);
					retry = true;
					spf.setNamespaceAware(true);

				} else if (locase.startsWith("nonsp:")) {
					assignTo = assignTo.substring(6);
					locase = locase.substring(6);
					retry = true;
					spf.setFeature(FEATURE_NAMESPACE_PREFIXES, false);

				} else if (locase.startsWith("nsp:")) {
					assignTo = assignTo.substring(4);
					locase = locase.substring(4);
					retry = true;
					spf.setFeature(FEATURE_NAMESPACE_PREFIXES, true);

				} else if (locase.startsWith("noint:")) {
					assignTo = assignTo.substring(6);
					locase = locase.substring(6);
					retry = true;
					spf.setFeature(FEATURE_INTERN, false);

				} else if (locase.startsWith("int:")) {
					assignTo = assignTo.substring(4);
					locase = locase.substring(4);
					retry = true;
					spf.setFeature(FEATURE_INTERN, true);

				} else if (locase.startsWith("noval:")) {
					assignTo = assignTo.substring(6);
					locase = locase.substring(6);
					retry = true;
					spf.setValidating(false);

				} else if (locase.startsWith("val:")) {
					assignTo = assignTo.substring(4);
					locase = locase.substring(4);
					retry = true;
					spf.setValidating(true);

				} else if (locase.startsWith("nogen:")) {
					assignTo = assignTo.substring(6);
					locase = locase.substring(6);
					retry = true;
					spf.setFeature(FEATURE_EXTERNAL_GENERAL, false);

				} else if (locase.startsWith("gen:")) {
					assignTo = assignTo.substring(4);
					locase = locase.substring(4);
					retry = true;
					spf.setFeature(FEATURE_EXTERNAL_GENERAL, true);

				} else if (locase.startsWith("nopar:")) {
					assignTo = assignTo.substring(6);
					locase = locase.substring(6);
					retry = true;
					spf.setFeature(FEATURE_EXTERNAL_PARAMETER, false);

				} else if (locase.startsWith("par:")) {
					assignTo = assignTo.substring(4);
					locase = locase.substring(4);
					retry = true;
					spf.setFeature(FEATURE_EXTERNAL_PARAMETER, true);

				} else if (locase.startsWith("nows:")) {
					// The ws, skip, pc, prefix and elem options set flags on this instance only;
					// they choose which parser events are passed on to the reader.
					this.featureWhitespace = false;
					assignTo = assignTo.substring(5);
					locase = locase.substring(5);
					retry = true;

				} else if (locase.startsWith("ws:")) {
					this.featureWhitespace = true;
					assignTo = assignTo.substring(3);
					locase = locase.substring(3);
					retry = true;

				} else if (locase.startsWith("noskip:")) {
					this.featureSkippedEntities = false;
					assignTo = assignTo.substring(7);
					locase = locase.substring(7);
					retry = true;

				} else if (locase.startsWith("skip:")) {
					this.featureSkippedEntities = true;
					assignTo = assignTo.substring(5);
					locase = locase.substring(5);
					retry = true;

				} else if (locase.startsWith("nopc:")) {
					this.featureProcessingCode = false;
					assignTo = assignTo.substring(5);
					locase = locase.substring(5);
					retry = true;

				} else if (locase.startsWith("pc:")) {
					this.featureProcessingCode = true;
					assignTo = assignTo.substring(3);
					locase = locase.substring(3);
					retry = true;

				} else if (locase.startsWith("noprefix:")) {
					this.featurePrefixes = false;
					assignTo = assignTo.substring(9);
					locase = locase.substring(9);
					retry = true;

				} else if (locase.startsWith("prefix:")) {
					this.featurePrefixes = true;
					assignTo = assignTo.substring(7);
					locase = locase.substring(7);
					retry = true;

				} else if (locase.startsWith("noelem:")) {
					this.featureElements = false;
					assignTo = assignTo.substring(7);
					locase = locase.substring(7);
					retry = true;

				} else if (locase.startsWith("elem:")) {
					this.featureElements = true;
					assignTo = assignTo.substring(5);
					locase = locase.substring(5);
					retry = true;

				} else if (locase.startsWith("driver=") || locase.startsWith("parser=")) {
					int colon = assignTo.indexOf(':');
					if (colon >= 0) {
						System.setProperty("javax.xml.parsers.SAXParserFactory", assignTo.substring(7,colon).trim());
						assignTo = assignTo.substring(colon+1);
						locase = locase.substring(colon+1);
						retry = true;
					} else {
						assignTo = assignTo.substring(7);
						locase = locase.substring(7);
						retry = false;
					}
				}
			} catch (Exception sx) {
			}
		} while (retry == true);

		// No colon, or a colon in the first two positions as in a drive letter, marks a local
		// path. Anything else, such as an http: URL, is passed to the parser unchanged.
		if (assignTo.indexOf(':') <= 1) {
			// The path is made absolute, its separators become '/', and a leading '/' is ensured,
			// so "C:\data\a.xml" on Windows becomes "file:/C:/data/a.xml".
			java.io.File file = new java.io.File(assignTo);
			String path = file.getAbsolutePath();

			if (Context.getGlobalFileCharacter()!= '\uffff') {
				path = path.replace(Context.getGlobalFileCharacter(),'/');
			} else if (java.io.File.separatorChar != '/') {
				path = path.replace(java.io.File.separatorChar,'/');
			}
			if (!path.startsWith("/")) { path = "/" + path; }

			filename = "file:" + path;
		} else {
			filename = assignTo;
		}
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * Sets only bit 1, clearing the variable and varying bits.
	 */
	public void setFixed() {
		newModes = 1;
	}

	/**
	 * Sets only bit 2, clearing the fixed and varying bits.
	 */
	public void setVariable() {
		newModes = 2;
	}

    /**
     * Resets the read length and closes an open parse; finalize() relies on this.
     */
    public void init() {
		readSize = -1;
        if (isOpen) {
            close();
        }
    }

	// The timeout bits are stripped; an XML file is opened without waiting.

	public synchronized boolean openTimeoutSeconds(int mode, Numeric timeout) {
		final int timeout_mask = 34603008;
		mode = mode & ~timeout_mask;
		return open(mode);
	}

	public synchronized boolean openTimeoutRetries(int mode, Numeric timeout) {
		final int timeout_mask = 34603008;
		mode = mode & ~timeout_mask;
		return open(mode);
	}

	public synchronized boolean openTimeoutRetries(int mode) {
		final int timeout_mask = 34603008;
		mode = mode & ~timeout_mask;
		return open(mode);
	}

	public boolean close() {
		return close(0);
	}

	public boolean readNext(Variable data) {
		return read(data);
	}

	/**
	 * Only forward reading exists, so reading the previous record takes the next one.
	 */
	public boolean readPrevious(Variable data) {
		return readNext(data);
	}

	public boolean readNext(Variable data, int mode, Numeric timeout) {
		return read(data, mode, timeout);
	}

	public boolean readPrevious(Variable data, int mode, Numeric timeout) {
		return readNext(data, mode, timeout);
	}
	
	/**
	 * Mode and timeout are ignored; reading proceeds as in read(Variable).
	 */
	public boolean read(Variable data, int mode, Numeric timeout) {
		return read(data);
	}

    private String locatorMessage() {
        try {
            if (locator == null) { return " "; }
            StringBuilder result = new StringBuilder(32);
            result.append(locator.getLineNumber()).append(':').append(locator.getColumnNumber());
            if (locator.getSystemId() != null) { result.append(locator.getSystemId()).append(':'); }
            if (locator.getPublicId() != null) { result.append(locator.getPublicId()); }
            return result.toString();
        } catch (Exception ex) {
            return " ";
        }
    }

	/**
	 * Runs the whole parse; normal events reach the reader through the callbacks. On failure,
	 * unless shutdown has begun, code 30 is set after the reader has taken PARSE_EXCEPTION and
	 * before it receives SIGNAL_DONE, so the pending open or read returns false with the exception
	 * text and position. Setting IGNORE_ALL and calling abort() then make every later callback
	 * return at once and wake any waiting thread.
	 */
	public void run() {
		try {
			xmlReader.parse(filename);

		} catch (SAXException se) {
			if (!IGNORE_ALL) {
				fillInLocator();
				signal(PARSE_EXCEPTION);
				iostatus(-30, se.toString(), locatorMessage());
				signal(SIGNAL_DONE);
				IGNORE_ALL = true;
				abort();
			}
		} catch (Exception ex) {
			if (!IGNORE_ALL) {
				fillInLocator();
				signal(PARSE_EXCEPTION);
				iostatus(-30, ex.toString(), locatorMessage());
				signal(SIGNAL_DONE);
				IGNORE_ALL = true;
				abort();
			}
		}
	}

	/**
	 * Accepts only input. In the mode returned by setOpenMode, bit 1 means read, 2 write and 4
	 * extend, and extend, output and I-O each end with code 37 and a message. After building the
	 * parser and starting the thread, it blocks in doOpen() until the document has started or
	 * failed. The file counts as open when the resulting code lies in -9..9, so at end (10) or a
	 * parse error leaves it closed.
	 */
	public boolean open(int mode) {
		mode = setOpenMode(mode);
		// Decodes newModes into the three override flags.
		override_fixed = (newModes & 1) != 0;
		override_variable = (newModes & 2) != 0;
		override_varying = (newModes & 4) != 0;
		// Reads the name Variable again, so a value moved into it after declare takes effect.
		if (filenameVariable != null) setFilename(filenameVariable.toString());
		
		String filename = getFilename();
		// Null only when neither declare nor setFilename has run, since setFilename always assigns
		// a name.
		if (filename == null) {
			iostatus(-37, "No filename given.");
			isOpen = false;
			return false;
		}
		readSize = -1;

		// Figure out how we were advised to open the file

		if ((mode & 1) != 0) {
			setReadable(true);
		} else {
			setReadable(false);
		}

		if ((mode & 2) != 0) {
			setWritable(true);
		} else {
			setWritable(false);
		}

		if ((mode & 4) != 0) {
			setReadable(false);
			setWritable(true);
			setExtend(true);
		} else {
			setExtend(false);
		}

		if (isExtend()) {
			iostatus(-37, "Cannot open XML for EXTEND.");
			isOpen = false;
			return false;
		}

		if (isOutput()) {
			iostatus(-37, "Cannot open XML for OUTPUT.");
			isOpen = false;
			return false;
		}

		if (isIO()) {
			iostatus(-37, "Cannot open XML for IO.");
			isOpen = false;
			return false;
		}

		if (optional) {
			mode = mode | 8;
		}

		try {
			// Locked because the factory is static and setFilename on another instance may change
			// it.
			synchronized(spf) {
				SAXParser saxParser = spf.newSAXParser();
				xmlReader = saxParser.getXMLReader();
				xmlReader.setContentHandler(this);
				xmlReader.setErrorHandler(this);
			}
			// A fresh element stack and fresh write lists for each open, with IGNORE_ALL cleared
			// so the new parse's callbacks are processed.
			this.IGNORE_ALL = false;
			this.currentElements = new Vector<String>();
			this.currentWrites = new Vector<Vector<XmlNode>>();
			this.xmlThread = new ThreadQueue(this);
			this.xmlThread.start();

			// Blocks until the parser's start event and its SIGNAL_DONE. A fatal error first gets
			// code 39 here and is then overwritten with 30 by fatalError, so open fails with the
			// parser's message.
			doOpen();
			int returnCode = priorError();
			isOpen = returnCode >= -9 && returnCode <= 9;
			return isOpen;

		} catch (Exception cx) {
			// Failures in creating the parser or starting the thread give code 35 with the
			// exception text.
			iostatus(-35, cx.toString(), "Problem opening XML parser or file.");
			isOpen = false;
			return isOpen;
		}
	}

	/**
	 * Sets IGNORE_ALL before abort(), so a parser parked in signal() and a reader in
	 * waitForSignal() both leave their wait loops and later callbacks return at once. Always
	 * reports success; the thread is not joined.
	 */
	public boolean close(int mode) {
		IGNORE_ALL = true;
		abort();
		xmlReader = null;
		xmlThread = null;
		isOpen = false;
		return true;
	}

	/**
	 * Rebuilds the XmlNode tree only when a different record Variable is passed, so consecutive
	 * reads into the same Variable reuse the mapping.
	 */
	private void xmlSearchPrepare(Variable data) {
		if (this.previousSearch == data) return;
		this.previousSearch = data;
		this.root = new XmlNode(data);
	}

	/**
	 * Chooses the record length, then waits in doRead() for the next complete record.
	 */
	public boolean read(Variable data) {
		if (isExtend()) {
			iostatus(-47, "Cannot READ from EXTEND file.");
			return false;
		}
		xmlSearchPrepare(data);

		if (dependingOn != null) {
			readSize = dependingOn.toInt();

		} else {
			// With no sizes declared the maximum is -1, so a 200-character record Variable gives
			// readSize 200.
			readSize = currentSize();
			if (readSize <= 0) {
				readSize = data.length();
			}
		}

		return doRead(data);
	}

	/**
	 * Writing is not supported: every write, rewrite and advance form returns false without
	 * setting a status.
	 */
	public boolean write(Variable data) {
		return false;
	}

	public boolean write(Variable data, int mode, Numeric timeout) {
		return false;
	}

	public boolean rewrite(Variable data, int mode, Numeric timeout) {
		return false;
	}

	public boolean rewrite(Variable data) {
		return false;
	}

	public boolean advance() {
		return false;
	}

	public boolean advancePage() {
		return false;
	}

	public boolean advance(int n) {
		return false;
	}

	//
	// Get a direct handle to the driver XMLReader
	//

	public Object getObject() {
		// Null before open() and after close().
		return xmlReader;
	}

	/**
	 * Turns a file: URI back into a path, dropping the slash before a Windows drive letter, so
	 * "file:/C:/d/a.xml" becomes "C:/d/a.xml". Returns true whenever a name is set, whether or not
	 * a file existed or the delete succeeded.
	 */
	public boolean deleteFile() {
		String filename = getFilename();
		if (filename != null) {
			if (filename.startsWith("file:")) {
				filename = filename.substring(5);
				if (File.separatorChar == '\\' && filename.length() > 2 && filename.charAt(2) == ':') {
					filename = filename.substring(1);
				}
			}
			File ref = new File(filename);
			if (ref.exists()) {
				ref.delete();
			}
			return true;
		}
		return false;
	}

	public String toString() {
		return "XML FILE";
	}

	/**
	 * Always a new zero, since an XML file has no page lines.
	 */
	public final Numeric getLinageCounter() {
		return new Numeric(0);
	}

	// Close the file if it's open
	public void finalize() {
		init();
	}

	// There isn't a cache for an XML file so this operation is ignored
	public void flushCache() {}

	/**
	 * Clears the status and both message variables.
	 */
	public void unlock() {
		iostatus(0, null);
	}
	
	// We never write a header
	protected final boolean writeHeader() { return true; }

	// We never read a header
	protected final int readHeader() { return 0; }

	public void exclusive() {
		iostatus(30, "Cannot EXCLUSIVE an XML file.");
	}

	public void exclusiveConditionally() {
		iostatus(30, "Cannot EXCLUSIVE an XML file.");
	}

	public void unexclusive() {
		iostatus(30, "Cannot UNEXCLUSIVE an XML file.");
	}

	// ========================================

	private boolean doOpen() {
		return doXml(OPEN,null);
	}
	
	private boolean doRead(Variable v) {
		return doXml(READ,v);
	}
	
	private boolean doClose() {
		return doXml(CLOSE,null);
	}
	
	/**
	 * Takes events until SIGNAL_DONE and returns the status set along the way. Each
	 * waitForSignal() lets the parser run to its next event, so a callback's data moves happen
	 * while this thread waits. A SIGNAL_DONE ends the command unless skipSignal() has consumed it
	 * first to keep reading. Returns false at once after shutdown.
	 */
	private boolean doXml(int command, Variable data) {
		int type = SIGNAL_DONE;
		boolean status = false;
		if (IGNORE_ALL) return status;

		for (;;) {
			type = waitForSignal();
			if (type == SIGNAL_DONE) {
				fillInLocator();
				return status;
			}
			switch (command) {
			// Open succeeds only on START_DOCUMENT; END_DOCUMENT gives at end (10), and any other
			// event gives 39.
			case OPEN:
				switch (type) {
				case START_DOCUMENT:
					status = true;
					iostatus(0, null);
					break;
				case END_DOCUMENT:
					status = false;
					iostatus(-10, null);
					break;
				case CHARACTERS:
				case IGNORABLE_WHITESPACE:
				case START_ELEMENT:
				case END_ELEMENT:
				case START_PREFIX_MAPPING:
				case END_PREFIX_MAPPING:
				case PROCESSING_INSTRUCTION:
				case SKIPPED_ENTITY:
				case SAX_ERROR:
				case SAX_WARNING:
				case SAX_FATAL:
				case PARSE_EXCEPTION:
				case READ_READY:
					status = false;
					iostatus(-39, "Expected start of document.");
					break;
				}
				break;
			// A read ends with true only at READ_READY. skipSignal() consumes the SIGNAL_DONE
			// after start-of-document and character events, so the read goes on; ignorable
			// whitespace ends the read after consuming it and returns false. Events with no case
			// here, such as warnings, errors or element events, end the read at their SIGNAL_DONE
			// with false and the code their callback set, for example 11 for a warning.
			case READ:
				switch (type) {
				case START_DOCUMENT:
					skipSignal();
					break;
				case END_DOCUMENT:
					// At the end of the document the code becomes 10, and the following
					// SIGNAL_DONE returns false.
					iostatus(-10, null);
					break;
				case CHARACTERS:
					skipSignal();
					break;
				case IGNORABLE_WHITESPACE:
					skipSignal();
					return status;
				case READ_READY:
					status = true;
					iostatus(0, null);
					break;
				}
				break;
			// Treats every event as success except END_DOCUMENT, which gives 10.
			case CLOSE:
				switch (type) {
				case START_DOCUMENT:
					iostatus(0, null);
					break;
				case END_DOCUMENT:
					status = false;
					iostatus(-10, null);
					break;
				case CHARACTERS:
				case IGNORABLE_WHITESPACE:
				case START_ELEMENT:
				case END_ELEMENT:
				case START_PREFIX_MAPPING:
				case END_PREFIX_MAPPING:
				case PROCESSING_INSTRUCTION:
				case SKIPPED_ENTITY:
				case SAX_ERROR:
				case SAX_WARNING:
				case SAX_FATAL:
				case PARSE_EXCEPTION:
				case READ_READY:
					iostatus(0, null);
					break;
				}
				break;
			}
		}
	}

	/**
	 * A password has no meaning for this file; returns this for chaining.
	 */
	public XmlFile setPassword(Variable identifier) {
		return this;
	}
	
	/**
	 * SIGNAL_ABORT and SIGNAL_DONE share the value 0, so a waiter woken by abort() reads the abort
	 * as SIGNAL_DONE and its doXml() ends with the status it has. OPEN also shares 0, but command
	 * codes and signal types are never compared with each other.
	 */
	public static final int SIGNAL_ABORT = 0;
	public static final int OPEN = 0;
	public static final int READ = 1;
	public static final int CLOSE = 3;
	/**
	 * Monitor shared by both threads; it also carries the current event type.
	 */
	private final SignalObject signalObject = new SignalObject();
	private final SignalObject returnObject = new SignalObject();
	/**
	 * True from the moment signal() posts an event until waitForSignal() takes it.
	 */
	private boolean signalPending;
	/**
	 * True while the parser waits in signal() for the reader to ask for the next event.
	 * waitForSignal() clears it only when no event is pending.
	 */
	private boolean awaitingRelease;
	/**
	 * Names of the open elements, from the document element inward; its size is the current depth.
	 */
	private Vector<String> currentElements;
	/**
	 * The nodes filled at each depth since the last record boundary. Depth 1 is the document
	 * element, so startElement fills index 1 and up.
	 */
	private Vector<Vector<XmlNode>> currentWrites;
	/**
	 * Node matched to the current element path, or null when the path maps to nothing in the
	 * record.
	 */
	private XmlNode currentElement;
	/**
	 * Position variables found by discover and filled by fillInLocator.
	 */
	private Variable locatorPublic;
	private Variable locatorSystem;
	private Variable locatorLine;
	private Variable locatorColumn;

	/**
	 * Holder whose monitor coordinates both threads; setType and getType are called only while
	 * that monitor is held.
	 */
	public static class SignalObject {
		@SuppressWarnings("unused")
		private int type;

		public void setType(int type) { this.type = type; }
		public int getType() { return this.type; }
	}

	/*
	** Methods used to signal the thread to shutdown
	*/

	public void abort() {
		// Try to signal we want to quit
		synchronized (this.signalObject) {
			// Waking every waiter matters more than the type written. IGNORE_ALL must already be
			// true, as close() and run() ensure, or the woken threads go back to waiting.
			this.signalObject.setType(SIGNAL_ABORT);
			this.signalObject.notifyAll();
		}
		// Just in case the thread is waiting for consensus,
		//  signal a SIGNAL_ABORT on our way to shutting down
		//  to avoid a hang
		synchronized (this.signalObject) {
			this.signalObject.setType(SIGNAL_ABORT);
			this.signalObject.notifyAll();
		}
	}
	
	/*
	 * Methods called by the thread to signal events
	 */
	
	// PROTOCOL: The driver will call signal(x); foo.setElement(y); ...; signal(SIGNAL_DONE);
	//           MUST ALWAYS call signal(SIGNAL_DONE) at the END, never by returning!
	//			 Must block, waiting for response, using wait().
	//           When received, will continue and return back to driver so it can parse
	//            header/trailer/closing tags and can resume producing again.  Note "wait" returns
	//            to context of call of signal(), but that may be a deeply nested context.
	//           Waiting on reply gives a consensus between thread of control here or in
	//            the driver.  Only one will run at a time.
	
	// signalObject is used by the driver to tell the C-COBOL program that something has happened
	// signalObject is also used by the C-COBOL program to tell the driver that it's okay to continue
	//  after a signal is issued via "signal(x)"

	public static final int SIGNAL_DONE = 0;
	public static final int START_DOCUMENT = 1;
	public static final int END_DOCUMENT = 2;
	public static final int CHARACTERS = 3;
	public static final int IGNORABLE_WHITESPACE = 4;
	public static final int START_ELEMENT = 5;
	public static final int END_ELEMENT = 6;
	public static final int START_PREFIX_MAPPING = 7;
	public static final int END_PREFIX_MAPPING = 8;
	public static final int PROCESSING_INSTRUCTION = 9;
	public static final int SKIPPED_ENTITY = 10;
	public static final int SAX_ERROR = 11;
	public static final int SAX_WARNING = 12;
	public static final int SAX_FATAL = 13;
	public static final int PARSE_EXCEPTION = 14;
	/**
	 * Raised by startElement when a record is complete; it is the only event that makes a read
	 * succeed.
	 */
	public static final int READ_READY = 15;

	// Signal the C-COBOL program about an event
	public void signal(int signalType) {
		// Posts the event, then parks the parser until the reader asks for the next event or
		// shutdown begins. Whatever the callback does between this call and its SIGNAL_DONE
		// therefore runs while the reader is still waiting.
		synchronized (this.signalObject) {
			this.signalObject.setType(signalType);
			this.signalPending = true;
			this.awaitingRelease = true;
			this.signalObject.notifyAll();
			while (this.awaitingRelease && !IGNORE_ALL) {
				try { this.signalObject.wait(); } catch (Exception ignore) { }
			}
		}
	}
	
	// Take the next signal from the driver without acting on it
	public int skipSignal() {
		return waitForSignal();
	}
	
	// Get a signal from the driver, thereby letting go of the driver, which can run
	//  until it produces another signal
	public int waitForSignal() {
		// Releases a parked parser only when no event is already waiting, so an event posted
		// earlier is taken without letting the parser run further. It then waits until an event
		// arrives or shutdown begins; on shutdown it returns whatever type the object holds, which
		// after abort() is 0.
		int type = 0;
		synchronized (this.signalObject) {
			if (!this.signalPending) {
				this.awaitingRelease = false;
				this.signalObject.notifyAll();
			}
			while (!this.signalPending && !IGNORE_ALL) {
				try { this.signalObject.wait(); } catch (Exception ignore) { }
			}
			this.signalPending = false;
			type = this.signalObject.getType();
		}
		return type;
	}

	// This is called by the driver to supply the locator of the document
	public void setDocumentLocator(Locator loc) {
		this.locator = loc;
	}

	/**
	 * Parser position, used for error messages and the locator variables; null until the parser
	 * supplies one.
	 */
	private Locator locator;
	
	// This is called by the driver to tell the context object to get ready to process
	//  a document
	public void startDocument() {
		// Each event is sent as a pair: the event itself, then SIGNAL_DONE once the reader has
		// taken it.
		if (!IGNORE_ALL) {
			signal(START_DOCUMENT);
			signal(SIGNAL_DONE);
		}
	}

	// This is called by the driver to tell the context object that the document
	//  processing has terminated
	public void endDocument() {
		if (!IGNORE_ALL) {
			signal(END_DOCUMENT);
			signal(SIGNAL_DONE);
		}
	}

	/**
	 * Depth of the current element, which is 1 for the document element.
	 */
	private int level() {
		return currentElements.size();
	}
	
	private void addCurrentElement(String s) {
		currentElements.addElement(s);
	}
	
	private String currentElement() {
		return currentElement(level());
	}

	private String currentElement(int i) {
		return currentElements.elementAt(i);
	}
	
	/**
	 * Standard SAX feature identifiers, used with the shared factory.
	 */
	public static final String FEATURE_EXTERNAL_PARAMETER = "http://xml.org/sax/features/external-parameter-entities";
	public static final String FEATURE_EXTERNAL_GENERAL = "http://xml.org/sax/features/external-general-entities";
	public static final String FEATURE_INTERN = "http://xml.org/sax/features/string-interning";
	public static final String FEATURE_NAMESPACE_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";
	/**
	 * Set by close() or by a parse failure, and cleared by open(). While it is true, callbacks do
	 * nothing, wait loops exit and doXml returns at once.
	 */
	private boolean IGNORE_ALL;
	/**
	 * Optional events, all off until setFilename sees their enabling prefix: whitespace, skipped
	 * entities, processing instructions, prefix mappings and element events.
	 */
	private boolean featureWhitespace;
	private boolean featureSkippedEntities;
	private boolean featureProcessingCode;
	private boolean featurePrefixes;
	private boolean featureElements;
	
	/**
	 * Copies the parser position into whichever locator variables were found; does nothing before
	 * the parser supplies a locator.
	 */
	private void fillInLocator() {
		if (locator == null) return;
			setLocatorPublic(locator.getPublicId());
			setLocatorSystem(locator.getSystemId());
			setLocatorColumn(locator.getColumnNumber());
			setLocatorLine(locator.getLineNumber());
	}

	/**
	 * Text is delivered only when the path maps to a node. Each call sets offset 0 and this
	 * chunk's length and moves only this chunk into the content Variable. Failures while moving
	 * are swallowed, so SIGNAL_DONE is still sent.
	 */
	public void characters(char[] ch, int start, int length) {
		if (length <= 0) return;
		if (IGNORE_ALL) return;
		if (currentElement == null) return;

		Variable v = null;
		signal(CHARACTERS);

		try {
			currentElement.setContentOffset(0);
			currentElement.setContentLength(length);
			v = currentElement.getContentData();
			if (v != null) v.move(ch, start, length);
		} catch (Exception cannotProcess) { }

		signal(SIGNAL_DONE);

	}

	/**
	 * Passed on only when the ws: prefix enabled it; otherwise ignorable whitespace is dropped
	 * here.
	 */
	public void ignorableWhitespace(char[] ch, int start, int length) {
		if (length <= 0) return;
		if (IGNORE_ALL) return;
		if (!featureWhitespace) return;
		if (currentElement == null) return;
		
		Variable v = null;
		signal(IGNORABLE_WHITESPACE);
		
		currentElement.setContentOffset(0);
		currentElement.setContentLength(length);
		v = currentElement.getContentData();
		if (v != null) v.move(ch, start, length);
		
		signal(SIGNAL_DONE);
	}

	/**
	 * Set whenever a node is recorded; startElement uses it to decide whether a new depth-2
	 * element closes a record.
	 */
	private boolean addedAnyWrites = false;
	
	/**
	 * Records the node at the current depth. A first sighting is added and returns false. A node
	 * already recorded at this depth means the record repeats: every depth is emptied, the node is
	 * kept as the first entry of the new record, and true is returned. Example: within one record,
	 * elements a, b and then a again at the same depth make the second a return true. A null node
	 * or a failure gives false.
	 */
	public boolean addCurrentWrite(XmlNode node) {
		if (node == null) return false;
		try {
			int level = level();
			if (currentWrites == null) { currentWrites = new Vector<Vector<XmlNode>>(); }
			while (currentWrites.size() <= level) { currentWrites.addElement(new Vector<XmlNode>()); }
			Vector<XmlNode> levelVector = currentWrites.elementAt(level);
			if (levelVector == null) { return false; }
			if (!levelVector.contains(node)) { 
				addedAnyWrites = true;
				levelVector.addElement(node);
				return false;
			}
			int currentWritesSize = currentWrites.size();
			for (int i=0; i<currentWritesSize; i++) { currentWrites.elementAt(i).setSize(0); }
			levelVector.addElement(node);
			addedAnyWrites = true;
			return true;
		} catch (Exception ignore) {
			return false;
		}
	}
	
	/**
	 * Empties every depth but keeps the lists for reuse.
	 */
	public void clearCurrentWrites() {
		if (currentWrites == null) { return; }
		int size = currentWrites.size();
		Vector<XmlNode> level = null;
		for (int i=0; i<size; i++) {
			level = currentWrites.elementAt(i);
			if (level != null) { level.setSize(0); }
		}
	}
	
	/**
	 * Without namespace support the local name may be empty, so the qualified name is used as the
	 * element name instead.
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
		if (localName==null||localName.length()==0) { localName = qName; }

		if (!IGNORE_ALL) {
			if (localName!=null) {
				addCurrentElement(localName);
			} else if (qName!=null) {
				addCurrentElement(qName);
			}
			
			// Recomputes the matching node for the path including this element; null when nothing
			// in the record maps to it.
			currentElement = root.find(currentElements);
			// Captured before addCurrentWrite, which sets the flag, so it tells whether anything
			// was recorded before this element.
			boolean oldWrites = addedAnyWrites;
			
			// If this element matches one already seen at its level, a record is complete:
			//  reset all levels and signal that a READ is ready.
			if (addCurrentWrite(this.currentElement)) {
				signal(READ_READY);
				signal(SIGNAL_DONE);
				// Runs only after the next read has released the parser, so the caller keeps the
				// completed record until it reads again. It then initializes the whole record
				// Variable before the new element's content and attributes are stored.
				root.setBlank();
			} else if (level() == 2) {
				// At the end of every record READ, signal one READ
				addedAnyWrites = false;
				// A new depth-2 element, a direct child of the document element, starts a new
				// record whenever anything was recorded before it. The write lists are reset to
				// hold just this element.
				if (oldWrites) {
					clearCurrentWrites();
					addCurrentWrite(this.currentElement);
					signal(READ_READY);
					signal(SIGNAL_DONE);

					root.setBlank();
				}
			}
			// With elem: enabled the element is also reported as code 14 with its name and
			// namespace URI; during a read this ends the read with false.
			if (featureElements) {
				signal(START_ELEMENT);
				String passName = qName;
				if (passName==null) { passName = localName; }
				iostatus(-14,passName,namespaceURI);
			}
			if (currentElement!=null) {
				if (qName!=null) {
					// The qualified name is preferred as the reported content name.
					currentElement.setContentName(qName);
				} else if (localName!=null) {
					currentElement.setContentName(localName);
				}

				// Now look for attributes we might be interested in	
				Vector<XmlAttribute> variableAttributes = currentElement.getAttributes();
				if (variableAttributes!=null) {
					int sizeOfVariableAttributes = variableAttributes.size();
					XmlAttribute xmlAttribute = null;
	
					int length = attrs.getLength();
					String name = null;
					int nameIndex = -1;
					String xmlAttributeName = null;
					int indexOfVar = 0;
					
					while (indexOfVar < sizeOfVariableAttributes) {
						xmlAttribute = variableAttributes.elementAt(indexOfVar);

						if (xmlAttribute != null) {
							
							xmlAttributeName = xmlAttribute.getName();
							nameIndex = -1;
							
							// A declared name "*" takes the attribute at the same position as the
							// declaration, and "*N" takes the N-th attribute counting from 1, so
							// "*2" means index 1. A number that fails to parse leaves the name to
							// be matched literally.
							if (xmlAttributeName.startsWith("*")) {
								if (xmlAttributeName.equals("*")) {
									nameIndex = indexOfVar;
								} else {
									try {
										nameIndex = Integer.parseInt(xmlAttributeName.substring(1).trim())-1;
									} catch (Exception ignore) { }
								}
							}
							
							boolean filled = false;

							int i = 0;
							while (i < length) {
								// Alternate for JDKs that don't support getQName(x)
								try { name = attrs.getQName(i); } catch (Throwable cannotObtainQName) { name = null; }
								if (name==null) { try { name = attrs.getLocalName(i); } catch (Throwable ignore) { } }
								// Names are compared only when no position was fixed, and matching
								// stops at the first equal name.
								if (nameIndex<0) {
									if (name!=null && name.equals(xmlAttributeName)) { nameIndex = i; }
								}
								if (nameIndex!=i) { i++; continue; }
								
								// If we get here, we matched this attribute.
								// Alternate for JDKs that don't support getQName(x)
								String alocalName = null;
								String aqName = null;
								String type = null;
								String uri = null;
								String value = null;
								try { alocalName = attrs.getLocalName(i); } catch (Throwable ignoreExceptionValueIsNull) { }
								try { aqName = attrs.getQName(i); } catch (Throwable ignoreExceptionValueIsNull) { }
								try { type = attrs.getType(i); } catch (Throwable ignoreExceptionValueIsNull) { }
								try { uri = attrs.getURI(i); } catch (Throwable ignoreExceptionValueIsNull) { }
								try { value = attrs.getValue(i); } catch (Throwable ignoreExceptionValueIsNull) { }

								// The attribute name follows the element: the qualified name when
								// the element has one, else the local name.
								if (qName != null) {
									xmlAttribute.setAttributeName(aqName);
								} else if (localName != null) {
									xmlAttribute.setAttributeName(alocalName);
								}

								xmlAttribute.setAttributeLocal(alocalName);
								xmlAttribute.setAttributeQname(aqName);
								xmlAttribute.setAttributeType(type);
								xmlAttribute.setAttributeUri(uri);
								xmlAttribute.setAttributeData(value);
								if (value != null) {
									xmlAttribute.setAttributeLength(value.length());
								} else {
									xmlAttribute.setAttributeLength(0);
								}
								
								filled = true;
								break;
							}

							// With no matching attribute on this element, the bound variables are
							// initialized instead of keeping an earlier element's values.
							if (!filled) {
								xmlAttribute.setBlank();
							}
						}
						
						indexOfVar++;

					}
				}
				
			}
			if (featureElements) signal(SIGNAL_DONE);
		}
	}

	public  void endElement(String namespaceURI, String localName, String qName) {
		if (!IGNORE_ALL) {

			if (featureElements) {
				signal(END_ELEMENT);
				String passName = qName;
				if (passName==null) { passName = localName; }
				iostatus(-15,passName,namespaceURI);
			}
			
			// Pops the innermost name and remaps the node for the enclosing path; an empty path
			// maps to null.
			currentElements.setSize(currentElements.size()-1);
			
			currentElement = root.find(currentElements);

			if (featureElements) signal(SIGNAL_DONE);
		}
	}

	/**
	 * Passed on only with prefix:, as code 16 with the prefix and URI; the matching end event
	 * gives 17.
	 */
	public void startPrefixMapping(String prefix, String uri) {
		if (!IGNORE_ALL) {
			if (featurePrefixes) {
				signal(START_PREFIX_MAPPING);
				iostatus(-16,prefix,uri);
				signal(SIGNAL_DONE);
			}
		}
	}

	public void endPrefixMapping(String prefix) {

		if (!IGNORE_ALL) {
			if (featurePrefixes) {
				signal(END_PREFIX_MAPPING);
				iostatus(-17,prefix);
				signal(SIGNAL_DONE);
			}
		}
	}

	/**
	 * Passed on only with pc:, as code 18 with the target and data.
	 */
	public void processingInstruction(String target, String data) {

		if (!IGNORE_ALL) {
			if (featureProcessingCode) {
				signal(PROCESSING_INSTRUCTION);
				iostatus(-18,target,data);
				signal(SIGNAL_DONE);
			}
		}
	}

	/**
	 * Passed on only with skip:, as code 21 with the entity name.
	 */
	public void skippedEntity(String name) {

		if (!IGNORE_ALL) {
			if (featureSkippedEntities) {
				signal(SKIPPED_ENTITY);
				iostatus(-21,name);
				signal(SIGNAL_DONE);
			}
		}
	}
	
	/**
	 * Recoverable errors report 20, fatal errors 30 and warnings 11, each with the parser's
	 * message. Unlike the optional events, these are always passed on.
	 */
	public void error(SAXParseException error) {
		if (!IGNORE_ALL) {
			signal(SAX_ERROR);
			iostatus(-20,error.getMessage());
			signal(SIGNAL_DONE);
		}
	}

	public void fatalError(SAXParseException error) {
		if (!IGNORE_ALL) {
			signal(SAX_FATAL);
			iostatus(-30,error.getMessage());
			signal(SIGNAL_DONE);
		}
	}

	public void warning(SAXParseException error) {
		if (!IGNORE_ALL) {
			signal(SAX_WARNING);
			iostatus(-11,error.getMessage());
			signal(SIGNAL_DONE);
		}
	}
	
	/**
	 * Binds one declared attribute, chosen by name or by a "*" or "*N" position, to the Variables
	 * that receive its parts. discover assigns those Variables directly, and the setters skip any
	 * that are left null.
	 */
	public static class XmlAttribute {
		private String name = null;
		private Variable attributeName = null;
		private Variable attributeUri = null;
		private Variable attributeLocal = null;
		private Variable attributeQname = null;
		private Variable attributeType = null;
		private Variable attributeData = null;
		private Variable attributeLength = null;

		public XmlAttribute(String s) {
			name = s;
		}

		public String getName() { return name; }
		public void setName(String s) { name = s; }
		public Variable getAttributeName() { return attributeName; }
		public Variable getAttributeUri() { return attributeUri; }
		public Variable getAttributeLocal() { return attributeLocal; }
		public Variable getAttributeQname() { return attributeQname; }
		public Variable getAttributeType() { return attributeType; }
		public Variable getAttributeData() { return attributeData; }
		public Variable getAttributeLength() { return attributeLength; }
		public void setAttributeName(String s) { if (attributeName!=null) attributeName.move(s); }
		public void setAttributeUri(String s) { if (attributeUri!=null) attributeUri.move(s); }
		public void setAttributeLocal(String s) { if (attributeLocal!=null) attributeLocal.move(s); }
		public void setAttributeQname(String s) { if (attributeQname!=null) attributeQname.move(s); }
		public void setAttributeType(String s) { if (attributeType!=null) attributeType.move(s); }
		public void setAttributeData(String s) { if (attributeData!=null) attributeData.move(s); }
		public void setAttributeLength(int i) { if (attributeLength!=null) attributeLength.move(i); }
		
		public void setBlank() {
			if (attributeName!=null) { attributeName.initialize(); }
			if (attributeUri!=null) { attributeUri.initialize(); }
			if (attributeLocal!=null) { attributeLocal.initialize(); }
			if (attributeQname!=null) { attributeQname.initialize(); }
			if (attributeType!=null) { attributeType.initialize(); }
			if (attributeData!=null) { attributeData.initialize(); }
			if (attributeLength!=null) { attributeLength.initialize(); }
		}
		
		public String toString() {
			return name;
		}
	}

	/**
	 * Each locator setter moves only into a Variable that discover found.
	 */
	public void setLocatorPublic(String s) {
		if (this.locatorPublic!=null) this.locatorPublic.move(s);
	}

	public void setLocatorSystem(String s) {
		if (this.locatorSystem!=null) this.locatorSystem.move(s);
	}

	public void setLocatorLine(int i) {
		if (this.locatorLine!=null) this.locatorLine.move(i);
	}

	public void setLocatorColumn(int i) {
		if (this.locatorColumn!=null) this.locatorColumn.move(i);
	}

	/**
	 * Node tree for the record Variable last passed to read(); xmlSearchPrepare rebuilds it when
	 * the Variable changes.
	 */
	private XmlNode root;
	private Variable previousSearch;

	/**
	 * Maps one record Variable to the element it stands for. tag is the Variable's identifier and
	 * is matched against element names; the content and attribute Variables found under it receive
	 * the element's data. It is an inner class because discover also stores locator Variables on
	 * the enclosing file.
	 */
	public class XmlNode {
		private String tag;
		private XmlNode parent;
		private Vector<XmlNode> children;
		private Variable reference;
		private Variable contentName;
		private Variable contentOffset;
		private Variable contentLength;
		private Variable contentData;
		private Vector<XmlAttribute> attributes;
		/**
		 * Set by discover when any XML-tagged part is found; find() may then stop at this node
		 * even if it has children.
		 */
		private boolean xmlCapable;
		
		public boolean isXmlCapable() { return this.xmlCapable; }
		
		public void setXmlCapable() { this.xmlCapable = true; }

		/**
		 * Initializes the referenced Variable and, through the children and attributes, everything
		 * mapped below it.
		 */
		public void setBlank() {
			if (this.reference!=null) { this.reference.initialize(); }
			if (this.children!=null) {
				int length = this.children.size();
				for (int i=0; i<length; i++) { children.elementAt(i).setBlank(); }
			}
			if (this.attributes!=null) { 
				int length = this.attributes.size();
				for (int i=0; i<length; i++) { attributes.elementAt(i).setBlank(); }
			}
		}
		
		/**
		 * A null Variable leaves an untagged node, which matches any element name.
		 */
		public XmlNode(Variable root) {
			this.tag = null;
			this.reference = null;
			this.parent = null;
			this.children = null;
			this.xmlCapable = false;
			this.contentOffset = null;
			this.contentLength = null;
			this.contentData = null;
			this.attributes = null;

			if (root == null) return;
			
			this.reference = root;
			this.parent = null;
			this.tag = root.getIdentifier();
			addChildren(root.getChild());
			discover(root);
		}
		
		/**
		 * Registers with the parent before discovering, so the parent's child list includes this
		 * node even when discovery finds nothing.
		 */
		public XmlNode(XmlNode parent, Variable reference) {
			this.tag = null;
			this.reference = null;
			this.parent = null;
			this.children = null;
			this.xmlCapable = false;
			this.contentOffset = null;
			this.contentLength = null;
			this.contentData = null;
			this.attributes = null; 
				
			if (reference != null) {
				this.reference = reference;
				this.tag = reference.getIdentifier();
			}

			if (parent != null) {
				this.parent = parent;
				parent.addChild(this);
			}
			
			if (reference != null) {
				addChildren(reference.getChild());
				discover(reference);
			}
		}
		
		public Variable getContentName() {
			return this.contentName;
		}
		
		public Variable getContentOffset() {
			return this.contentOffset;
		}
		
		public Variable getContentLength() {
			return this.contentLength;
		}
		
		public Variable getContentData() {
			return this.contentData;
		}

		public void setContentName(String s) {
			if (this.contentName!=null) this.contentName.move(s);
		}

		public void setContentOffset(int i) {
			if (this.contentOffset!=null) this.contentOffset.move(i);
		}

		public void setContentLength(int i) {
			if (this.contentLength!=null) this.contentLength.move(i);
		}

		public void setContentData(String s) {
			if (this.contentData!=null) contentData.move(s);
		}

		public Vector<XmlAttribute> getAttributes() { return this.attributes; }
		
		/**
		 * Scans the node's direct children and their children for XML-tagged parts and binds them.
		 * Attribute parts are gathered per child and become one XmlAttribute named by that child's
		 * identifier. Elementary fallbacks follow: an attribute or content child with no children
		 * holds the data itself, an elementary locator child becomes the system id, and an
		 * elementary node becomes its own content. A node that is itself XML-tagged is not
		 * scanned.
		 */
		private void discover(Variable node) {
			if (node.isXml()) { return; }

			Variable content = null;
			Variable attribute = null;
			Variable locator = null;
			Variable attributeName = null;
			Variable attributeUri = null;
			Variable attributeLocal = null;
			Variable attributeQname = null;
			Variable attributeType = null;
			Variable attributeData = null;
			Variable attributeLength = null;
			Variable grand;
			boolean foundAttribute;
			String attributeId;
			XmlAttribute xmlAttribute;
			
			Variable child = node.getChild();
			while (child != null) {
				foundAttribute = false;
				attribute = null;

				if (child.isXml()) {
					this.xmlCapable = true;
					if (child.isXmlContent()) {
						content = child;
					} else if (child.isXmlAttribute()) {
						attribute = child;
						foundAttribute = true;
					} else if (child.isXmlLocator()) {
						locator = child;
					}
				}

				// Grandchildren are classified by their own kind whatever their parent is, so
				// content and locator parts are bound even under an untagged child.
				grand = child.getChild();
				while (grand != null) {
					if (grand.isXml()) {
						if (grand.isXmlAnyContent()) {
							this.xmlCapable = true;
							if (grand.isXmlContentOffset()) {
								this.contentOffset = grand;
							} else if (grand.isXmlContentLength()) {
								this.contentLength = grand;
							} else if (grand.isXmlContentData()) {
								this.contentData = grand;
							} else if (grand.isXmlContentName()) {
								this.contentName = grand;
							}
						} else if (grand.isXmlAnyAttribute()) {
							this.xmlCapable = true;
							foundAttribute = true;
							if (grand.isXmlAttributeUri()) {
								attributeUri = grand;
							} else if (grand.isXmlAttributeLocal()) {
								attributeLocal = grand;
							} else if (grand.isXmlAttributeQname()) {
								attributeQname = grand;
							} else if (grand.isXmlAttributeType()) {
								attributeType = grand;
							} else if (grand.isXmlAttributeData()) {
								attributeData = grand;
							} else if (grand.isXmlAttributeLength()) {
								attributeLength = grand;
							} else if (grand.isXmlAttributeName()) {
								attributeName = grand;
							}
						} else if (grand.isXmlAnyLocator()) {
							this.xmlCapable = true;
							
							if (grand.isXmlLocatorPublic()) {
								XmlFile.this.locatorPublic = grand;
							} else if (grand.isXmlLocatorSystem()) {
								XmlFile.this.locatorSystem = grand;
							} else if (grand.isXmlLocatorLine()) {
								XmlFile.this.locatorLine = grand;
							} else if (grand.isXmlLocatorColumn()) {
								XmlFile.this.locatorColumn = grand;
							}
						}
					}
					grand = grand.getSibling();
				}

				child = child.getSibling();
				
				// Attribute parts found under a child that is not itself an attribute are dropped
				// here, because an XmlAttribute is built only when attribute is set.
				if (foundAttribute) {
					if (attributeData==null) {
						if (attribute!=null && attribute.getChild()==null) {
							attributeData = attribute;
						}
					}
					if (attribute!=null) {
						attributeId = attribute.getIdentifier();
						xmlAttribute = new XmlAttribute(attributeId);
						xmlAttribute.attributeName = attributeName;
						xmlAttribute.attributeUri = attributeUri;
						xmlAttribute.attributeLocal = attributeLocal;
						xmlAttribute.attributeQname = attributeQname;
						xmlAttribute.attributeType = attributeType;
						xmlAttribute.attributeData = attributeData;
						xmlAttribute.attributeLength = attributeLength;
						if (attributes==null) { attributes = new Vector<XmlAttribute>(); }
						attributes.addElement(xmlAttribute);
					}
					// Parts are cleared after each child, so one attribute's variables never carry
					// over into the next.
					attributeName = null;
					attributeUri = null;
					attributeLocal = null;
					attributeQname = null;
					attributeType = null;
					attributeData = null;
					attributeLength = null;
					foundAttribute = false;
				}
			}

			if (this.contentData==null) {
				if (content!=null && content.getChild()==null) {
					this.contentData = content;
				}
			}

			// Used only when no locator system part was found, and only if the locator child is
			// elementary.
			if (XmlFile.this.locatorSystem==null) {
				if (locator!=null && locator.getChild()==null) {
					XmlFile.this.locatorSystem = locator;
				}
			}

			if (this.contentData==null) {
				if (node!=null && node.getChild()==null) {
					this.contentData = node;
				}
			}
		}
		
		private void addChildren(Variable child) {
			while (child != null) {
				child = child.getSibling();
			}
		}
		
		public void addChild(XmlNode child) {
			if (children == null) { this.children = new Vector<XmlNode>(); }
			children.addElement(child);
		}

		/**
		 * A null tag or "*" matches any element name.
		 */
		public boolean matches(String name) {
			if (this.tag == null) { return true; }
			if (this.tag.equals(name)) { return true; }
			if (this.tag.equals("*")) { return true; }
			return false;
		}

		/**
		 * Walks the element path from its first name and returns the node reached, or null.
		 */
		public XmlNode find(Vector<String> currentElements) {
			if (currentElements!=null && currentElements.size()>0) {
				return find(currentElements,0,currentElements.elementAt(0));
			}
			return null;
		}
		
		/**
		 * When this node matches the name at index, it is returned if it has no children, or if it
		 * is XML-capable and the path ends here. Otherwise the next name is tried against each
		 * child in order, and the first hit wins. Example: path order/line/qty over nodes order >
		 * line > qty returns qty. A path that ends at a node with children that is not XML-capable
		 * reads past the vector's end; the exception is caught and gives null.
		 */
		public XmlNode find(Vector<String> currentElements, int index, String match) {
			try {
				if (matches(match)) {
					if (this.children == null) { return this; }
					if (isXmlCapable() && index == currentElements.size() - 1) { return this; }
					index++;
					match = currentElements.elementAt(index);
					int size = children.size();
					XmlNode check = null;
					for (int i=0; i<size; i++) {
						check = children.elementAt(i).find(currentElements, index, match);
						if (check != null) { return check; }
					}
				}
				return null;
			} catch (Exception ignore) {
				return null;
			}
		}		
		
		public Variable getVariable() {
			return this.reference;
		}
		
		public XmlNode getParent() {
			return this.parent;
		}
		
		/**
		 * Zero when no children were added; check it before getChild, which needs a child list.
		 */
		public int getCount() {
			return this.children == null ? 0 : children.size();
		}

		public XmlNode getChild(int index) {
			return this.children.elementAt(index);
		}
		
		/**
		 * Debug summary listing the tag, the parent's tag, the child count and which content parts
		 * are bound.
		 */
		public String toString() {
			String s = "XmlNode[";
			s += "tag=" + tag;
			if (this.parent == null) {
				s += ",parent=none";
			} else { 
				s += ",parent=" + this.parent.tag;
			}
			if (this.children == null) {
				s += ",children=none";
			} else { 
				s += ",children=" + this.children.size();
			}
			if (this.contentName != null) s += ",content-name";
			if (this.contentOffset != null) s += ",content-offset";
			if (this.contentLength != null) s += ",content-length";
			if (this.contentData != null) s += ",content-data";
			if (this.attributes != null) s += "attributes " + this.attributes.size();
			s += "]";
			return s;
		}
	}

}
