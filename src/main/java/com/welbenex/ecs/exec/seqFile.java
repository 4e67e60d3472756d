package com.welbenex.ecs.exec;

import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.ecs.isamsql.DCBDB;
import com.welbenex.ecs.isamsql.DCBFactory;
import com.welbenex.ecs.util.HexUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;

public class seqFile extends basicFile {
	private static final String PGM="seqFile";
	private static boolean defaultMicrofocus;
	private static boolean defaultAcucobol;
	private static boolean defaultIbmV;
	private static boolean defaultIbmVB;
	private static boolean defaultSyncSort;
	
	private static boolean isInsertNull;
	private static boolean isStripNull;
	private static boolean isStripSpaces;

	protected	Protocol protocol;
	protected	enum Protocol { ECOBOL, ACUCOBOL, RAWMODE, IBMV, IBMVB, SYNCSORT, MICROFOCUS }
	
	/**
	 * Used for "IS VARYING IN SIZE FROM x TO y CHARACTERS"
	 */
	protected	int minimum = -1;
	/**
	 * Used for "RECORD CONTAINS x TO y CHARACTERS"
	 */
	protected	int maximum = -1;
	/**
	 * Used for "DEPENDING ON".
	 */
	protected	Variable dependingOn;
	/**
	 * LINAGE IS variable.
	 */
	protected	Variable linageId;
	protected	Variable footingId;
	protected	Variable topId;
	protected	Variable bottomId;
	/**
	 * LINAGE IS constant.
	 */
	protected	int linage = -1;
	protected	int footing = -1;
	protected	int top = -1;
	protected	int bottom = -1;
	
	protected	Variable fileStatus;
	protected	boolean optional;
	protected	boolean isOpen;
	
	
	/**
	 * The sized of the current record on a write.
	 */
	protected	int size;
	/**
	 * Remember the size of the current record length during read or -1 for fresh/ready.
	 */
	protected	int readSize;
	/**
	 * Size of the record being rewritten.
	 */
	protected	int rewriteSize;
	
	protected String codeSet;
	
	
	/**
	 * Readable mode, input or i/o.
	 */
	protected	boolean readable;
	/**
	 * Writable mode, output or i/o.
	 */
	protected	boolean	writable;
	/**
	 * Extend mode, extended (no rewrite)
	 */
	protected	boolean	extend;
	
	protected	int		priorErrorCode;
	
	protected	seqFile	externalFile;
	
	protected	Variable	filenameVariable;

	protected	int		newModes;
	
	/**
	 * Honor LINE SEQUENTIAL options.
	 */
	protected	boolean lineSequential;

	/**
	 * MF record alignment, 1 or 4.
	 */
	protected	int alignment = 1;

	/**
	 * Microfocus on Unix file format chosen
	 */
	protected	boolean microfocus_unix;

	/**
	 * Microfocus on Windows file format chosen
	 */
	protected	boolean microfocus_win;

	/**
	 * OPTIONS clause had RECORD MODE IS VARIABLE
	 */
	protected	boolean override_variable;

	/**
	 * OPTIONS clause had RECORD MODE IS FIXED
	 */
	protected	boolean override_fixed;
	
	/**
	 * OPTIONS clause had RECORD MODE IS VARYING
	 */
	protected	boolean override_varying;

	/**
	 * Remember the alignment used on the current output record.
	 */
	protected	int			usedAlignment;

	protected	byte	fourbytes[] = new byte[4];
	protected	smartFile	file = new smartFile();
	protected	LockRecord lockRecord = LockRecord.create(file);

	protected	boolean	lowLevel;
	
	protected	int blockFrom;
	protected	int blockTo;

	protected	int dataCompression=0;
	
	private boolean noOps = false;
	
	/**
	 * Access the i/o interface.
	 */
	protected	smartFile getFile() {
		return file;
	}

	protected boolean isVSEAssignFile = false;

	/**
	 * Size of current IBMVB block
	 */
	private int blkSize;
	/**
	 * Position within current IBMVB block
	 */
	private int blkSizeCurrent;
	/**
	 * File position at the start of this IBMVB block
	 */
	private long blkSizeLastPosn;
	/**
	 * True if current IBMVB block wasn't completed normally, so fill in at close.
	 */
	private boolean blkSizePartial;
	
	/**
	 * Link to shared file status.
	 */
	private Variable fileStatus2;
	
	private boolean cached;		// Is caching active.
	
	private boolean cachedInput;
	private boolean cachedOutput;
	private boolean cachedIO;
	private boolean cachedFixed;
	private boolean cachedVariable;
	
	private	byte temporaryStorage[];
	private final char smallChar[] = new char[] { '0', '0' };
	
	private boolean permanentLineSequential;
		
	/**
	 * Translate ASA carriage control bytes on WRITE.
	 */
	private boolean applyPrintControlByte = false;
	
	/**
	 * Microfocus formatted FBA, true or false  
	 */
	private boolean isFormatFBA;
	
	/**
	 * Microfocus formatted VBA, true or false  
	 */
	private boolean isFormatVBA;
	
	private byte[] controlByte = {"3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0x40 : (byte) 0x20};
	
	private String pageAlias = RuntimeEnvironment.getGlobalParameter("page.alias");
	
	private boolean isFirstLine = true;
	
	private boolean padAdvanceWithNulls = "true".equalsIgnoreCase(RuntimeEnvironment.getGlobalParameter("pad.advance.nulls"));
	
	private Boolean isSysoutLineSeq = null;
	private Boolean skipPrintCC = null;
	private Boolean firstWrite = true;

	private byte cbSpace, cbMinus, cbPlus, cbCharZero, cbCharOne, cbCharTwo,
			cbCharThree, cbCharFour, cbCharFive, cbCharSix, cbCharSeven,
			cbCharEight, cbCharNine, cbCharA, cbCharB, cbCharC ;
	
	private static final String CURRENT_JOB_TYPE = "currentjobtype";
	private static final String JOB_TYPE_JCS = "JCS";

	private byte[] lineSep = null;
	private static final String NOADV_param = "no_adv";
	
	private static void initFilesystems() {
		defaultMicrofocus=false;
		defaultAcucobol=false;
		defaultIbmV=false;
		defaultIbmVB=false;
		defaultSyncSort=false;
		String s = RuntimeEnvironment.getGlobalParameter("FILESYSTEMSEQ");
		if (s==null)
			s = RuntimeEnvironment.getGlobalParameter("FILESYSTEM");
		if (s!=null) {
			s = s.toUpperCase();
			if (s.equalsIgnoreCase("MF"))
				defaultMicrofocus=true;
			else if (s.equalsIgnoreCase("MICROFOCUS"))
				defaultMicrofocus=true;
			else if (s.equalsIgnoreCase("MERANT"))
				defaultMicrofocus=true;
			else if (s.equalsIgnoreCase("ACU"))
				defaultAcucobol=true;
			else if (s.equalsIgnoreCase("ACUCOBOL"))
				defaultAcucobol=true;
			else if (s.equalsIgnoreCase("ACUCORP"))
				defaultAcucobol=true;
			else if (s.equalsIgnoreCase("IBMV"))
				defaultIbmV=true;
			else if (s.equalsIgnoreCase("IBMVB"))
				defaultIbmVB=true;
			else if (s.equalsIgnoreCase("SYNCSORT"))
				defaultSyncSort=true;
		}
		
		// Strip spaces by default
		String stripSpaces = null;
		if (RuntimeEnvironment.getGlobalParameter("STRIPSPACES") != null) {
			stripSpaces = RuntimeEnvironment.getGlobalParameter("STRIPSPACES");
		} else {
			stripSpaces = System.getProperty("STRIPSPACES");
		}
		if (!"NO".equalsIgnoreCase(stripSpaces) && !"FALSE".equalsIgnoreCase(stripSpaces) && !"OFF".equalsIgnoreCase(stripSpaces)) {
			isStripSpaces = true;
		} else {
			isStripSpaces = false;
		}
		

		String insertNull = RuntimeEnvironment.getGlobalParameter("INSERTNULL");
		if (!"NO".equalsIgnoreCase(insertNull) && !"FALSE".equalsIgnoreCase(insertNull) && !"OFF".equalsIgnoreCase(insertNull)) {
			isInsertNull = true;
		} else {
			isInsertNull = false;
		}
		String stripNull = RuntimeEnvironment.getGlobalParameter("STRIPNULL");
		if (!"NO".equalsIgnoreCase(stripNull) && !"FALSE".equalsIgnoreCase(stripNull) && !"OFF".equalsIgnoreCase(stripNull)) {
			isStripNull = true;
		} else {
			isStripNull = false;
		}		
	}

	
	/**
	 * Calculate the number of bytes to write.
	 * @param length Actual record size.
	 * @return Actual bytes to write.
	 */
	private	final int determineWriteSize(final int length) {
		// Fixed and Micro Focus records are padded to the FD maximum unless an OPTIONS override
		// makes them variable.
		if ( (fixed() || protocol == Protocol.MICROFOCUS)
				&& length < maximum
				&& !lineSequential
				&& !override_varying
				&& !override_variable)
			return	maximum;
		return	length;
	}

	public	boolean	isRaw() {
		return	protocol==Protocol.RAWMODE
			?	true
			:	false ;
	}
	
	public final seqFile settingExternalFile(final Context context,final String name) {
		Object o = context.getExternalFile(this,name);
		if (o==null)
			return	this;
		if (!(o instanceof seqFile))
			return	this;
		if (o==this)
			return	this;
		externalFile = (seqFile)o;
		file = externalFile.getFile();
		return	this;
	}
	
	
	smartFile getSmartFile() {
		return	getFile();
	}
	
	/**
	 * Set the file reference.
	 * @param file New file reference.
	 */
	public final void setSmartFile(final smartFile file) {
		this.file = file;
	}
	
	public	boolean	isReadable() {
		return	externalFile!=null ? externalFile.isReadable() : readable ;
	}
	
	public	boolean isWritable() {
		return	externalFile!=null ? externalFile.isWritable() : writable ;
	}
	
	public	boolean isExtend() {
		return	externalFile!=null ? externalFile.isExtend() : extend ;
	}
	
	public	void setReadable(final boolean state) {
		if (externalFile!=null)
			externalFile.setReadable(state);
		readable = state;
	}
	
	public	void setWritable(final boolean state) {
		if (externalFile!=null)
			externalFile.setWritable(state);
		writable = state;
	}
	
	public	void setExtend(final boolean state) {
		if (externalFile!=null)
			externalFile.setExtend(state);
		extend = state;
	}

	public	seqFile setFileStatus(final Variable v) {
		fileStatus = v;
		return this;
	}

	public	seqFile setFileStatus2(final Variable v) {
		fileStatus2 = v;
		return this;
	}
	
	public	seqFile setFileStatus3(Variable v) {
		return this;
	}

	public Variable getFileStatusVar() {
		return	fileStatus;
	}

	public Variable getFileStatusVar2() {
		return	fileStatus2;
	}
	
	public void setLowLevel(boolean flag) {
		lowLevel = flag;
	}
	public boolean isLowLevel() {
		return	lowLevel;
	}
	
	private final void cacheValues() {
		final boolean readable = isReadable();
		final boolean writable = isWritable();
		final boolean extend = isExtend();
		final boolean lowLevel = isLowLevel();
		cachedInput = lowLevel || (readable && !writable) ? true : false;
		cachedOutput = lowLevel || (writable && !readable && !extend) ? true : false;
		cachedIO = readable && writable ? true : false;
		cachedFixed = fixed();
		cachedVariable = variable();
		cached = true;
	}
	
	private void invalidateCacheValues() {
		cached = false;
	}

	public	boolean isInput() {
		if (cached)
			return	cachedInput;
		return	isLowLevel() || (isReadable() && !isWritable())
			?	true
			:	false ;
	}

	public	boolean isOutput() {
		if (cached)
			return	cachedOutput;
		return	isLowLevel() || (isWritable() && !isReadable() && !isExtend())
			?	true
			:	false ;
	}
	
	public	boolean isIO() {
		if (cached)
			return	cachedIO;
		return	isReadable() && isWritable()
			?	true
			:	false ;
	}
	
	public synchronized boolean isOpen() {
		if (getFile()==null)
			return	false;
		return	getFile().isOpen();
	}

	public boolean	useException() {
		// Statuses 10 (end of file) and 7 do not trigger the exception handler; useAtEnd covers
		// 10.
		return	priorError()!=0 &&
			priorError()!=-10 && priorError()!=10 &&
			priorError()!=7
			?	true
			:	false ;
	}
	
	public boolean useAtEnd() {
		return	priorError()==-10 || priorError()==10
			?	true
			:	false ;
	}
	
	public boolean isOK() {
		// Status is positive after iostatus, so statuses 00 to 09 count as OK and end of file
		// (10) or any error does not.
		return	priorError()<10
			?	true
			:	false ;
	}
	
	/**
	 * Check for exception.
	 * @param specific
	 * @param input
	 * @param output
	 * @param io
	 * @param extend
	 * @return Index of the exception's handler.
	 */
	public	int useException(final int specific,final int input,
				final int output,final int io,
				final int extend) {
		if (useException()) {
			if (specific >= 0)
				return	specific;
			if (isExtend())
				return	extend;
			if (isInput())
				return	input;
			if (isOutput())
				return	output;
			if (isIO())
				return	io;
		}
		return	-1 ;
	}
	
	public final synchronized int useException(int specific) {
		if (useException())
			return	specific;
		else
			return	-1 ;
	}
	
	/**
	 * Check for end-of-file.
	 * @param specific
	 * @param input
	 * @param output
	 * @param io
	 * @param extend
	 * @return Index of the exception's handler.
	 */
	public	int useAtEnd(final int specific,final int input,
			final int output,final int io,
			final int extend) {
		final int err = priorError();
		if (err==10 || err==-10) {
			if (specific >= 0)
				return	specific;
			if (isExtend())
				return	extend;
			if (isInput())
				return	input;
			if (isOutput())
				return	output;
			if (isIO())
				return	io;
		}
		return	-1 ;
	}
	
	/**
	 * Check for end-of-file;
	 * @param input
	 * @return Index of the exception's handler.
	 */
	public	int useAtEnd(final int input) {
		final int err = priorError();
		if (input >= 0)
			if (err==10 || err==-10)
				return	input;
		return	-1 ;
	}
	
	/**
	 * Internal routine to set the file status variable.
	 * @param x File status.
	 */
	public	void iostatus(final String x) {
		try {
			// The status string is negated so it follows the negative-status convention of
			// iostatus(int).
			iostatus(-Integer.decode(x.trim()).intValue());
		} catch (Exception e) {
			iostatus(0);
		}
	}
	
	/**
	 * Internal routine to set the file status variable.
	 * @param status File status.
	 */
	public	void iostatus(int status) {
		// Negative values are COBOL file status codes (e.g. -10 is status 10); 9 is treated as
		// success, and non-negative values mean success.
		try {
			if (status < 0) {
				status = -status;
				if (status==9)
					status = 0;
				setPriorError(status);
				if (fileStatus!=null) {
					if (status==0)
						fileStatus.moveZeroes();
					else if (status < 10) {
						// Single-digit statuses are stored as two characters, e.g. 4 becomes "04".
						smallChar[1] = (char)(status+'0');
						fileStatus.move(smallChar);
					} else {
						fileStatus.move(status);
					}
				}
			} else {
				status = 0;
				setPriorError(status);
				if (fileStatus!=null)
					fileStatus.moveZeroes();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Return the prior error.
	 * @return Prior error.
	 */
	@Override
	public	int priorError() {
		return	externalFile!=null ? externalFile.priorError() : priorErrorCode;
	}

	/**
	 * Set the prior error.
	 * @param status Prior error.
	 */
	public	void setPriorError(final int status) {
		priorErrorCode = status;
		if (externalFile!=null)
			externalFile.setPriorError(status);
	}
	
	/**
	 * Set the linage parameters.
	 * @param l
	 * @param f
	 * @param t
	 * @param b
	 */
	public	void setLinage(final int l,final int f,final int t,final int b) {
		linage = l;
		footing = f;
		top = t;
		bottom = b;
	}
	
	
	/**
	 * Set the file into the fstab.
	 * @param optional Was "OPTIONAL" specified.
	 * @param filenameVariable Variable holding the file name.
	 * @param reserve Number of buffer areas.
	 * @param paddingId PADDING CHARACTER variable.
	 * @param paddingChar PADDING CHARACTER constant.
	 * @param fileStatus file status variable.
	 * @param blockFrom blksize = block contains x characterst.
	 * @param blockTo blksize = block contains x to y characterst.
	 * @param recordFrom lrecl = record contains x to y characters.
	 * @param recordTo lrecl = record contains x to y characters.
	 * @param dependingOn lrecl = record contains x to y depending on.
	 * @param linageId LINAGE id.
	 * @param linage LINAGE #.
	 * @param footingId FOOTING id.
	 * @param footing FOOTING #.
	 * @param topId LINES AT TOP id.
	 * @param top LINES AT TOP #.
	 * @param bottomId LINES AT BOTTOM id.
	 * @param bottom LINES AT BOTTOM #.
	 * @param codeSet CODE-SET translation table.
	 * @param newModes Recording mode overrides.
	 * @return this.
	 */
	public	seqFile declare(final boolean optional,
				final Variable filenameVariable,
				final int reserve,
				final Variable paddingId,
				final char paddingChar,
				final Variable fileStatus,
				final int blockFrom,
				final int blockTo,
				final boolean isRecords,
				final int recordFrom,
				final int recordTo,
				final Variable dependingOn,
				final boolean isLabelRecordsOmitted,
				final Variable linageId,final int linage,
				final Variable footingId,final int footing,
				final Variable topId,final int top,
				final Variable bottomId,final int bottom,
				final String codeSet,final int newModes) {
		this.newModes = newModes;
		return	declare(optional,filenameVariable,reserve,
				paddingId,paddingChar,
				fileStatus,blockFrom,blockTo,isRecords,
				recordFrom,recordTo,dependingOn,isLabelRecordsOmitted,
				linageId,linage,footingId,footing,topId,top,bottomId,bottom,
				codeSet);
	}
	
	/**
	 * Set the file into the fstab.
	 * @param optional Was "OPTIONAL" specified.
	 * @param filenameVariable Variable holding the file name.
	 * @param reserve Number of buffer areas.
	 * @param paddingId PADDING CHARACTER variable.
	 * @param paddingChar PADDING CHARACTER constant.
	 * @param fileStatus file status variable.
	 * @param blockFrom blksize = block contains x characterst.
	 * @param blockTo blksize = block contains x to y characterst.
	 * @param recordFrom lrecl = record contains x to y characters.
	 * @param recordTo lrecl = record contains x to y characters.
	 * @param dependingOn lrecl = record contains x to y depending on.
	 * @param linageId LINAGE id.
	 * @param linage LINAGE #.
	 * @param footingId FOOTING id.
	 * @param footing FOOTING #.
	 * @param topId LINES AT TOP id.
	 * @param top LINES AT TOP #.
	 * @param bottomId LINES AT BOTTOM id.
	 * @param bottom LINES AT BOTTOM #.
	 * @param codeSet CODE-SET translation table.
	 * @return this.
	 */
	public	seqFile declare(final boolean optional,
				final Variable filenameVariable,
				final int reserve,
				final Variable paddingId,
				final char paddingChar,
				final Variable fileStatus,
				final int blockFrom,
				final int blockTo,
				final boolean isRecords,
				final int recordFrom,
				final int recordTo,
				final Variable dependingOn,
				final boolean isLabelRecordsOmitted,
				final Variable linageId,final int linage,
				final Variable footingId,final int footing,
				final Variable topId,final int top,
				final Variable bottomId,final int bottom,
				final String codeSet) {
		String assignTo = null;
		this.filenameVariable = filenameVariable;
		if (filenameVariable!=null)
			assignTo = filenameVariable.toString();
		return	declare(optional,assignTo,reserve,
				paddingId,paddingChar,
				fileStatus,blockFrom,blockTo,isRecords,recordFrom,
				recordTo,dependingOn,isLabelRecordsOmitted,
				linageId,linage,footingId,footing,
				topId,top,bottomId,bottom,
				codeSet);
	}
	
	
	/**
	 * Set the file into the fstab.
	 * @param optional Was "OPTIONAL" specified.
	 * @param assignTo File name.
	 * @param reserve Number of buffer areas.
	 * @param paddingId PADDING CHARACTER variable.
	 * @param paddingChar PADDING CHARACTER constant.
	 * @param fileStatus file status variable.
	 * @param blockFrom blksize = block contains x characterst.
	 * @param blockTo blksize = block contains x to y characterst.
	 * @param recordFrom lrecl = record contains x to y characters.
	 * @param recordTo lrecl = record contains x to y characters.
	 * @param dependingOn lrecl = record contains x to y depending on.
	 * @param linageId LINAGE id.
	 * @param linage LINAGE #.
	 * @param footingId FOOTING id.
	 * @param footing FOOTING #.
	 * @param topId LINES AT TOP id.
	 * @param top LINES AT TOP #.
	 * @param bottomId LINES AT BOTTOM id.
	 * @param bottom LINES AT BOTTOM #.
	 * @param codeSet CODE-SET translation table.
	 * @param newModes Recording mode overrides.
	 * @return this.
	 */
	public	seqFile declare(boolean optional,
				String assignTo,
				int reserve,
				Variable paddingId,
				char paddingChar,
				Variable fileStatus,
				final int blockFrom,
				final int blockTo,
				final boolean isRecords,
				final int recordFrom,
				final int recordTo,
				final Variable dependingOn,
				final boolean isLabelRecordsOmitted,
				final Variable linageId,final int linage,
				final Variable footingId,final int footing,
				final Variable topId,final int top,
				final Variable bottomId,final int bottom,
				final String codeSet,
				final int newModes) {
		this.newModes = newModes;
		return	declare(optional,assignTo,reserve,
				paddingId,paddingChar,
				fileStatus,blockFrom,blockTo,isRecords,recordFrom,
				recordTo,dependingOn,isLabelRecordsOmitted,
				linageId,linage,footingId,footing,
				topId,top,bottomId,bottom,
				codeSet);
	}
	
	/**
	 * Set the file into the fstab.
	 * @param optional Was "OPTIONAL" specified.
	 * @param assignTo File name.
	 * @param reserve Number of buffer areas.
	 * @param paddingId PADDING CHARACTER variable.
	 * @param paddingChar PADDING CHARACTER constant.
	 * @param fileStatus file status variable.
	 * @param blockFrom blksize = block contains x characterst.
	 * @param blockTo blksize = block contains x to y characterst.
	 * @param recordFrom lrecl = record contains x to y characters.
	 * @param recordTo lrecl = record contains x to y characters.
	 * @param dependingOn lrecl = record contains x to y depending on.
	 * @param linageId LINAGE id.
	 * @param linage LINAGE #.
	 * @param footingId FOOTING id.
	 * @param footing FOOTING #.
	 * @param topId LINES AT TOP id.
	 * @param top LINES AT TOP #.
	 * @param bottomId LINES AT BOTTOM id.
	 * @param bottom LINES AT BOTTOM #.
	 * @param codeSet CODE-SET translation table.
	 * @return this.
	 */
	public	seqFile declare(boolean optional,
				String assignTo,
				int reserve,
				Variable paddingId,
				char paddingChar,
				Variable fileStatus,
				int blockFrom,
				int blockTo,
				final boolean isRecords,
				final int recordFrom,
				final int recordTo,
				final Variable dependingOn,
				final boolean isLabelRecordsOmitted,
				final Variable linageId,final int linage,
				final Variable footingId,final int footing,
				final Variable topId,final int top,
				final Variable bottomId,final int bottom,
				final String codeSet) {
		try {
			this.optional = optional;
			this.fileStatus = fileStatus;
			this.dependingOn = dependingOn;
			minimum = recordFrom;
			maximum = recordTo;
			if (maximum < 0)
				maximum = -1;
			if (minimum < 0)
				minimum = -1;
			// Missing bounds take each other's value and minimum never exceeds maximum; e.g.
			// recordFrom 0, recordTo -1 gives minimum = maximum = 0.
			if (minimum < 0 && maximum >= 0)
				minimum = maximum;
			if (maximum < 0 && minimum >= 0)
				maximum = minimum;
			if (minimum > maximum)
				maximum = minimum;
			// Scratch buffer for Micro Focus prefixes and aligned records: at least 1024 bytes, or
			// maximum plus 4 for a prefix.
			int storageSpace = maximum+4;
			if (storageSpace < 1024)
				storageSpace = 1024;
			temporaryStorage = new byte[storageSpace];
			try {
				getFile().setColumns(maximum);
			} catch (Throwable t) {
			}
			this.linageId = linageId;
			this.footingId = footingId;
			this.topId = topId;
			this.bottomId = bottomId;
			this.linage = linage;
			this.footing = footing;
			this.top = top;
			this.bottom = bottom;
			this.codeSet = codeSet;
			if (blockTo < blockFrom)
				blockTo = blockFrom;
			// When BLOCK CONTAINS counts records, the block sizes are converted to characters;
			// e.g. 10 records of 80 gives 800.
			if (isRecords) {
				if (blockTo > 0)
					blockTo = blockTo * recordTo;
				if (blockFrom > 0)
					blockFrom = blockFrom * recordTo;
			}
			this.blockFrom = blockFrom;
			this.blockTo = blockTo;
			if (assignTo != null) {
				setFilename(assignTo);
				if (assignTo.startsWith("env:")  ||  assignTo.startsWith("ENV:") ) {
					String ddname = assignTo.substring("env:".length());
					if (ddname.toUpperCase().startsWith("UT_S_") || ddname.toUpperCase().startsWith("UT-S-")) {
						ddname = ddname.substring("UT_S_".length());
					}
					// The recfm lookup is passed straight into a switch; a missing parameter
					// throws, and the outer catch ignores it.
					switch (RuntimeEnvironment.getGlobalParameter(ddname+".recfm")) {
					case "fba" :
						isFormatFBA = true;
						break;
					case "vba" :
						isFormatVBA = true;
						break;
					case "lseq":
						if (!"3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ) {
							// LINE SEQUENTIAL
							setLineSequential();
						}
					}
				} else {
					switch (RuntimeEnvironment.getGlobalParameter(assignTo+".recfm") ) {
					case "fba" :
						isFormatFBA = true;
						break;
					case "vba" :
						isFormatVBA = true;
						break;
					case "lseq":
						if (!"3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ) {
							// LINE SEQUENTIAL
							setLineSequential();
						}
					}
				}
			}
		} catch (Throwable e) {
		}
	
		return	this;
	}
	
	public seqFile endDeclare() {
		return this;
	}
	
	public boolean fixed() {
		if (cached)
			return	cachedFixed;
		if (override_fixed)
			return	true;
		return	!variable()
			?	true
			:	false ;
	}
	
	public boolean variable() {
		if (cached)
			return	cachedVariable;
		if (override_variable)
			return	true;
		if (override_fixed)
			return	false;
		if (protocol == Protocol.MICROFOCUS) {
			if (override_varying)
				return	true;
			return	dependingOn != null && !lineSequential;
		}
		return (minimum != maximum || dependingOn != null) && !lineSequential;
	}
	
	public	seqFile setLineSequential() {
		return	setLineSequential(true);
	}

	protected void setFormatFBA() {
		isFormatFBA = true;
	}
	
	public	seqFile setLineSequential(final boolean state) {
		permanentLineSequential = state;
		lineSequential = permanentLineSequential;
		getFile().setLineSequential(permanentLineSequential);
		return	this;
	}

	
	public	void setFileName(smartFile smartSeqFile, String assignToParm) {
		// Extra code to check filesystem designator in filename.
		String func = "seqFile.setFilename(): ";
		initFilesystems();

		String assignTo;
		if (assignToParm == null) {
			return;
		}
		// UT-S- and LINE: prefixes are stripped before aliasing, so they never reach the protocol
		// prefix checks.
		if (assignToParm.toUpperCase().startsWith("UT_S_") || assignToParm.toUpperCase().startsWith("UT-S-")) {
			assignToParm = assignToParm.substring(5);
		} else if (assignToParm.toUpperCase().startsWith("LINE:UT_S_") || assignToParm.toUpperCase().startsWith("LINE:UT-S-")) {
			assignToParm = assignToParm.substring(10);
		} else if (assignToParm.toUpperCase().startsWith("LINE:")) {
			assignToParm = assignToParm.substring(5);
		}
		assignTo = aliasFilename(assignToParm);
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(func + "1. assignToParm=" + assignToParm + ". " + "assignTo=" + assignTo + ". ");
		}
		
		String loAssignTo = assignTo.toLowerCase();

		protocol = Protocol.ECOBOL;
		if (loAssignTo.startsWith("raw:") ) {
			assignTo = assignTo.substring("raw:".length());
			protocol = Protocol.RAWMODE;
		}
		if (loAssignTo.startsWith("ims:") ) {			
			protocol = Protocol.RAWMODE;
		}
		if (loAssignTo.startsWith("ec:") ) {
			assignTo = assignTo.substring("ec:".length());
			protocol = Protocol.ECOBOL;
		} else if (loAssignTo.startsWith("ecobol:") ) {
			assignTo = assignTo.substring("ecobol:".length());
			protocol = Protocol.ECOBOL;
		} else if (loAssignTo.startsWith("mf:") ) {
			assignTo = assignTo.substring("mf:".length());
			protocol = Protocol.MICROFOCUS;
		} else if (loAssignTo.startsWith("mf3:") ) {
			assignTo = assignTo.substring("mf3:".length());
			protocol = Protocol.MICROFOCUS;
		} else if (loAssignTo.startsWith("mf8:") ) {
			assignTo = assignTo.substring("mf8:".length());
			protocol = Protocol.MICROFOCUS;
		} else if (loAssignTo.startsWith("acu:") ) {
			assignTo = assignTo.substring("acu:".length());
			protocol = Protocol.ACUCOBOL;
		} else if (loAssignTo.startsWith("ibm:") ) {
			assignTo = assignTo.substring("ibm:".length());
			// IBM:V or IBM:VB
			if (blockFrom == blockTo && blockFrom > 0) {
				protocol = Protocol.IBMVB;
			} else {
				protocol = Protocol.IBMV;
			}
			// The block-size check above is always overridden here, so "ibm:" always selects IBMV.
			protocol = Protocol.IBMV;
		} else if (loAssignTo.startsWith("ibmv:") ) {			
			assignTo = assignTo.substring("ibmv:".length());
			protocol = Protocol.IBMV;
		} else if (loAssignTo.startsWith("ibmvb:") ) {			
			assignTo = assignTo.substring("ibmvb:".length());
			protocol = Protocol.IBMVB;
			blkSize = 0;
			blkSizeCurrent = 0;
			blkSizeLastPosn = 0;
			blkSizePartial = false;
		} else if (loAssignTo.startsWith("sync:") ) {			
			assignTo = assignTo.substring("sync:".length());
			protocol = Protocol.SYNCSORT;
		}
		
		// FILESYSTEMSEQ or FILESYSTEM defaults override any prefix parsed above; only the mfu: and
		// mfw: prefixes below can still change the protocol.
		if (defaultMicrofocus)
			protocol = Protocol.MICROFOCUS;
		else if (defaultAcucobol)
			protocol = Protocol.ACUCOBOL;
		else if (defaultIbmV)
			protocol = Protocol.IBMV;
		else if (defaultIbmVB)
		{	protocol = Protocol.IBMVB;
			blkSize = 0;
			blkSizeCurrent = 0;
			blkSizeLastPosn = 0;
			blkSizePartial = false;
		}
		else if (defaultSyncSort)
			protocol = Protocol.SYNCSORT;
		
		if (protocol == Protocol.MICROFOCUS) {
			// 4 byte alignment.
			alignment = 4;
			String os = RuntimeEnvironment.getGlobalParameter("os.name");
			os = os != null ? os.toUpperCase() : "";
			if (os.startsWith("WIN") || os.startsWith("OS2") || os.startsWith("OS/2")) {
				microfocus_win = true;
			} else {
				microfocus_unix = true;
			}
		}
		
		// Coded *:mfu:xyz for Micro Focus on Unix.
		if (loAssignTo.startsWith("mfu:") ) {			
			assignTo = assignTo.substring("mfu:".length());
			protocol = Protocol.MICROFOCUS;
			microfocus_unix = true;
			microfocus_win = false;
			alignment = 4;
		}
		// Coded *:mfw:xyz for Micro Focus on Windows.
		if (loAssignTo.startsWith("mfw:") ) {			
			assignTo = assignTo.substring("mfw:".length());
			protocol = Protocol.MICROFOCUS;
			microfocus_unix = false;
			microfocus_win = true;
			alignment = 4;
		}
		
		smartSeqFile.setFilename(assignTo,permanentLineSequential);
		
		lineSequential = smartSeqFile.isLineSequential();

		if (blockFrom > blockTo)
			blockTo = blockFrom;
		if (blockTo > 0)
			smartSeqFile.setBlockSize(blockTo);
		
		// Handle IBMVB.
		if (protocol == Protocol.IBMVB) {
			// Allocates room for a 4-byte BDW plus the block data plus one 4-byte RDW per record
			// that fits; e.g. blockTo 800 and maximum 80 give 4+800+4*10 = 844.
			if (maximum != 0 && blockTo != 0)
				blkSize = 4 + blockTo + 4 * (blockTo / maximum);
			else
				blkSize = 0;
		}
	}
	
	public	void setFilename(String assignToParm) {
		setFileName(getFile(), assignToParm);
	}
	
	@Override
	public	String getFilename() {
		return	getFile()!=null
			?	getFile().getFilename()
			:	null ;
	}

	public	void setFixed() {
		newModes = 1;
	}

	public	void setVariable() {
		newModes = 2;
	}

	/**
	 * Refresh the current name and reattach the smartfile object.
	 * @return Current filename.
	 */
	private	String	currentFilename() {
		if (filenameVariable!=null) {
			String filename = filenameVariable.toString().replaceAll("\"", "");
			if (filename != null) {
				filename = filename.trim();
				filename = aliasFilename(filename);
				getFile().setFilename(filename,permanentLineSequential);
			}
		} else if (ddName!=null) {
			final String oldFilename = getFilename();
			final String filename = aliasFilename(ddName);
			if (filename!=null && oldFilename!=null &&
					!filename.equalsIgnoreCase(oldFilename))
				setFilename(filename);
		}
		return	getFilename();
	}

	/**
	 * Open the file.
	 * @param mode Open mode.
	 * @return true if success.
	 */
	@Override
	public boolean open(int mode) {
		try {
			// Lock-related bits in mode are read later under 0x16000; the timeout and lock-retry
			// bits are masked off by the openTimeout callers.
			mode=LockFile.transformOpenMode(mode);
			String filename = currentFilename();
			noOps = false;
			// If filename is "NUL" then no-op all operations on this file!
			if (filename.equalsIgnoreCase("NUL")
					|| filename.equalsIgnoreCase("/dev/null")) {
				noOps = true;
				iostatus(0);
				return true;
			}
			mode = setOpenMode(mode);
			override_fixed = (newModes & 1) != 0;
			override_variable = (newModes & 2) != 0;
			override_varying = (newModes & 4) != 0;
			try {
				lockRecord.open(filename,mode & 0x16000);
			} catch (Exception e) {
				// Ignore errors during open/close/remove.
				// These are frivolous problems to not bother the user with.
			}
			readSize = -1;
			if ( (mode & 1)!=0)
				setReadable(true);
			else
				setReadable(false);
			if ( (mode & 2)!=0)
				setWritable(true);
			else
				setWritable(false);
			// Extend mode (4) forces write-only and overrides the read and write bits.
			if ( (mode & 4)!=0) {
				setReadable(false);
				setWritable(true);
				setExtend(true);
			} else
				setExtend(false);
			try {
				if (topId!=null)
					getFile().setTop(topId);
				else
					getFile().setTop(top);
				if (bottomId!=null)
					getFile().setBottom(bottomId);
				else
					getFile().setBottom(bottom);
				if (footingId!=null)
					getFile().setFooter(footingId);
				else
					getFile().setFooter(footing);
				if (linageId!=null)
					getFile().setLinage(linageId);
				else if (linage>0)
					getFile().setLinage(linage);
			} catch (Exception e) {
			}
			if (protocol == Protocol.IBMVB) {
				blkSizeCurrent =0;
				blkSizeLastPosn=0;
				blkSizePartial = false;
			}
			// Bit 8 lets a missing file be created or accepted for OPTIONAL files and for Micro
			// Focus extend.
			if (optional==true || 
					(protocol == Protocol.MICROFOCUS && (mode & 4) != 0))
					mode |= 8;
			// Caching must follow the mode flags and overrides set above, since fixed() and
			// variable() depend on them.
			cacheValues();
			try {
				int returnCode = getFile().open(mode);
				iostatus(returnCode);
				// Record charset used for open.
				getFile().setCharset(dataCharset);
				
				
				// The line separator is re-encoded when the file charset differs from the memory
				// charset so written line ends match the file encoding.
				this.lineSep = smartFile.lineSeparatorBytes;
				if (Variable.memoryCharset != null && getFile().getCharset() != null && Variable.memoryCharset != getFile().getCharset()) {
					this.lineSep = new String(smartFile.lineSeparatorBytes, getFile().getCharset()).getBytes(Variable.memoryCharset);
				}
				
				
				// open() return codes from 0 down to -9 count as a successful open.
				boolean isOpen = returnCode >= -9 && returnCode <= 0 ? true : false;
				if (!lineSequential
					&& isOpen
					&& protocol == Protocol.MICROFOCUS
					&& variable()) {
					// Micro Focus variable files carry a 128-byte header: an existing file is
					// checked, a new file gets one written.
					boolean fileAlreadyExists = !getFile().isNewFile();
					if (fileAlreadyExists)
						returnCode = readHeader();
					else
						writeHeader();
					iostatus(returnCode);
					isOpen = returnCode >= -9 && returnCode <= 0 ? true : false;
				}
				return	isOpen;
			} catch (Exception e) {
			}
			iostatus(-35);
			isOpen = false;
			return	false;
		} catch (Throwable t) {
			iostatus(-98);
			isOpen = false;
			return	false;
		}
	}
	
	/**
	 * Open the file with spinning based on a few seconds.
	 * @param mode Open mode.
	 * @param timeout Timeout in seconds.
	 * @return true if success.
	 */
	public synchronized boolean openTimeoutSeconds(int mode,Numeric timeout) {
		try {
			mode = LockFile.transformOpenMode(mode);
			final int timeout_mask = 0x2100000;
			mode &= ~timeout_mask;
			double seconds = timeout.toDouble();
			boolean success=false;
			long currentTime = System.currentTimeMillis();
			long finalTime = currentTime + (long)(seconds*1000.0);
			do {
				iostatus(0);
				success = open(mode);
				if (!success) {
					if (System.currentTimeMillis()<finalTime)
						try {
							Thread.sleep(500);
						} catch (Exception e) {}
				}
			} while (!success && System.currentTimeMillis()<finalTime);
			return	success;
		} catch (Throwable t) {
			iostatus(-98);
			isOpen=false;
			return	false;
		}
	}
	
	/**
	 * Open the file with spinning based on a number of retries.
	 * @param mode Open mode.
	 * @param timeout Number of spins.
	 * @return true if success.
	 */
	public synchronized boolean openTimeoutRetries(int mode,Numeric timeout) {
		try {
			mode = LockFile.transformOpenMode(mode);
			final int timeout_mask = 0x2100000;
			mode &= ~timeout_mask;
			int attempts = timeout.toInt();
			if (attempts < 0)
				attempts = 0;
			// One attempt is always made; a timeout of N gives N+1 attempts with 500 ms pauses
			// between them.
			++attempts;
			boolean success=false;
			do {
				iostatus(0);
				success = open(mode);
				--attempts;
				if (!success && attempts>0) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {}
				}
			} while (!success && attempts>0);
			return	success;
		} catch (Throwable t) {
			iostatus(-98);
			isOpen=false;
			return	false;
		}
	}
	
	/**
	 * Open the file with spinning pause of 500 ms, spinning forever.
	 * @param mode Open mode.
	 * @return true if success.
	 */
	public synchronized boolean openTimeoutRetries(int mode) {
		try {
			mode = LockFile.transformOpenMode(mode);
			final int timeout_mask = 0x2100000;
			mode &= ~timeout_mask;
			boolean success=false;
			do {
				iostatus(0);
				success = open(mode);
				if (!success)
					try {
						Thread.sleep(500);
					} catch (Exception e) {}
			} while (!success);
			return	success;
		} catch (Throwable t) {
			iostatus(-98);
			isOpen=false;
			return	false;
		}
	}
	
	@Override
	public boolean close() {
		return close(0);
	}

	public boolean close(int mode) {
		String currentJobType;
		if (noOps) {
			iostatus(0);
			return true;
		}
		currentJobType = Objects.toString(RuntimeEnvironment.getGlobalParameter(CURRENT_JOB_TYPE), "");
				
		// For JCS jobs the last written record length is saved as the dataset LRECL.
		if (!isVSEAssignFile && currentJobType.equals(JOB_TYPE_JCS) && size > 0 && getFile().getFilename() != null) {
			// Write last Lrecl used to the DCB.
			try {
				File fileName = new File(getFile().getFilename());
		    	DCB dcb = DCBFactory.getInstance(fileName.getName(),getFile().getFilename());
		    	if (dcb instanceof DCBDB) {
		    		dcb.loadDCB(true);
					dcb.setLrecl(size);
					dcb.saveDCB();
		    	}
			} catch (Exception t) {
			}
		}

		try {
			// Handle IBMVB.
			if (protocol == Protocol.IBMVB) {
				// A short final IBMVB block still holds its planned size in the BDW, so it is
				// rewritten with the bytes actually used before closing.
				if (blkSizePartial && blkSizeCurrent != 0
						&& blkSizeCurrent != blkSize) {
					// Update the block size with the current size.
					getFile().seek(blkSizeLastPosn);
					fourbytes[3] = (byte) (blkSizeCurrent & 0xff);
					fourbytes[2] = (byte) ((blkSizeCurrent >> 8) & 0xff);
					fourbytes[1] = (byte) ((blkSizeCurrent >> 16) & 0xff);
					fourbytes[0] = (byte) ((blkSizeCurrent >> 24) & 0xff);
					getFile().write(fourbytes,0,4);
					getFile().seek(getFile().length());
					blkSizePartial = false;
				}
			}
			invalidateCacheValues();
			readSize = -1;
			lockRecord.close();
			int returnCode = getFile().close(mode);
			iostatus(returnCode);
			// If returnCode is 0 return false (not open), otherwise return true
			// (open).
			return	!( (isOpen = returnCode==0) );
		} catch (Throwable t) {
			iostatus(-98);
			isOpen=false;
			return	false;
		}
	}

	public boolean readNext(Variable data) {
		return read(data);
	}
	
	public boolean readPrevious(Variable data) {
		return readNext(data);
	}

	public boolean readNext(Variable data,int mode,Numeric timeout) {
		return read(data,mode,timeout);
	}
	
	public boolean readPrevious(Variable data,int mode,Numeric timeout) {
		return readNext(data,mode,timeout);
	}
	
	public	boolean read(Variable data,int mode,Numeric timeout) {
		if (noOps) {
			// On a no-op file a read reports success unless the name is NUL or /dev/null, which
			// give end of file.
			if (!"NUL".equals(getFile().getFilename()) && !"/dev/null".equals(getFile().getFilename()) ) {
				iostatus(0);
				return true;
			} else {
				iostatus(-10);
				return true;
			}
		}
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("variable, int, Numeric: 0.");
		try {
			if (!"NUL".equals(getFile().getFilename()) && !"/dev/null".equals(getFile().getFilename()) ) {
			// Locking applies under automatic locking unless mode bit 0x400000 (no lock) is set,
			// or under manual locking when bit 0x1000000 (with lock) is set.
			boolean locking = lockingAutomatic() && (mode & 0x400000)==0
				||	lockingManual() && (mode & 0x1000000) !=0 ;
			
			// Short-circuit if no locking is needed.
			if (!locking) {
				boolean readFlag = read(data);
				if (LogSetup.IS_LOGGING)
					LogSetup.LOGGER.finer("variable, int, Numeric: not locking. readFlag=" + readFlag + ". ");
				return	readFlag;
			}

			int	retries=0;
			long 	finalTime=0, currentTime=0;
			// Initialize TIMEOUT
			if ((mode & 0x100000)!=0) {
				if (timeout!=null) {
					double seconds = timeout.toDouble();
					currentTime = System.currentTimeMillis();
					finalTime = currentTime + (long)(seconds*1000.0);
				}
			}
			
			long lockNumber = 0;

			if (locking) {
				// The record lock is keyed by the byte offset where the record starts.
				lockNumber = getFile().getFilePointer();
				boolean retry=false;
				do {
					int determineSize;
					if (dependingOn!=null)
						determineSize = dependingOn.toInt();
					else
					{	determineSize = maximum;
						if( determineSize <= 0 ) determineSize = data.length();
					}
					if (lockRecord.lock(lockNumber,determineSize)) {
						boolean status = read(data,determineSize);

						if (isInput())
							// Input reads never keep the lock.
							{
							lockRecord.unlock(lockNumber );
							return	status;
							}

						if (isOK()) {
							if (lockingSingle())
								return	status;
							if ((mode & 0x200000) != 0
								|| (lockingManual()
									&& (mode & 0x1000000)==0))
								lockRecord.unlock(lockNumber);
							return	status;
						}
						if (lockingSingle()
							|| (mode & 0x200000) != 0
							)
							return	status;
						lockRecord.unlock(lockNumber);
						return	status;
					} else
						retry=false;
					// 0x2000000 retries up to timeout.toInt() times; 0x100000 retries until
					// timeout seconds pass; otherwise one attempt, then status 99.
					if ((mode & 0x2000000)!=0) {
						++retries;
						if (timeout==null || retries < timeout.toInt()) {
							try {
								Thread.sleep(500);
							} catch (Exception e) {}
							retry=true;
						}
					} else if ((mode & 0x100000)!=0) {
						if (System.currentTimeMillis()<finalTime) {
							try {
								Thread.sleep(500);
							} catch (Exception e) {}
							if (System.currentTimeMillis()<finalTime)
								retry = true;
						}
					}
				} while (retry);
				iostatus(-99);
			}
			return	false;
			} else {
				// If filename is 'NUL' or '/dev/null', set End-of-file.
				iostatus(-10);
				return true;
			}
		} catch (Throwable t) {
			iostatus(-98);
			return	false;
		}
	}
		
	@Override
	public	boolean read(Variable data) {
			return read(data,maximum);
	}
	
	/**
	 * Internal routine to read a specific number of bytes.
	 * @param data Variable on whom read is to be perform.
	 * @param determineSize Actual size for read, independent of maximum.
	 * @return true at end of file.
	 */
	public	boolean read(Variable data,int determineSize) {
		if (noOps) {
			iostatus(0);
			return true;
		}
		try {
			if (isExtend()) {
				// Can't read on extend file.
				iostatus(-47);
				return	false;
			}
			data.prepareMemoryForWrite();
			readSize = determineSize;
			int readingAlignment=0, returnCode = 0;
			if (!lineSequential
				&& variable()
				&& protocol != Protocol.RAWMODE) {
				switch (protocol) {
					case ACUCOBOL:
						// First 2 bytes indicate the length.
						returnCode = getFile().read(fourbytes,0,2);
						if (returnCode < 0) {
							iostatus(returnCode);
							readSize = -1;
							return	returnCode==-10;
						}
						readSize = ((fourbytes[0]&0xff)<<8)|(fourbytes[1]&0xff);
						break;
					case IBMV:
						// First 4 bytes indicate the length.
						// That length includes the first 4 bytes, so subtract 4
						// for our actual data length
						returnCode = getFile().read(fourbytes,0,4);
						if (returnCode < 0) {
							iostatus(returnCode);
							readSize = -1;
							return	returnCode==-10;
						}
						if ( returnCode >= 0)
						{	if ( returnCode != 4 )
							{	readSize = -1;
								if (LogSetup.IS_LOGGING)
									LogSetup.LOGGER.severe(
										"IBMV record descriptor word (RDW) must be 4 bytes");
								iostatus(-34);
								return	false;
							}
							if (fourbytes[2] != 0 || fourbytes[3] != 0)
							{	readSize = -1;
								if (LogSetup.IS_LOGGING)
									LogSetup.LOGGER.severe(
										"IBMV record descriptor word (RDW) must contain zeros in bytes 3 & 4");
								iostatus(-34);
								return	false;
							}
						}
						
						// IBMV RDW: bytes 0..1 hold the big-endian record length including the
						// 4-byte RDW itself, so 4 is subtracted; e.g. 0x00 0x54 gives 84-4 = 80
						// data bytes.
						readSize = (((fourbytes[0]&0xff)<<8)|(fourbytes[1]&0xff)) - 4;
						break;
					case IBMVB:
						// First 4 bytes indicate the length of the block.
						// That length includes the first 4 bytes, so subtract 4
						// for our actual data length Remaining 4
						// bytes are discarded and added on read/write.
						if (blkSizeCurrent==0 || blkSizeCurrent >= blkSize) {
							returnCode = getFile().read(fourbytes,0,4);
							if (returnCode < 0) {
								iostatus(returnCode);
								readSize = -1;
								return	returnCode==-10;
							}
							// Assume BDW is correct.
							if ( returnCode != 4)
							{	readSize = -1;
								if (LogSetup.IS_LOGGING)
									LogSetup.LOGGER.severe(
										"IBMVB block descriptor word (BDW) must be 4 bytes");
								iostatus(-34);
								return	false;
							}
							
							// The BDW length includes its own 4 bytes, which are subtracted here;
							// blkSizeCurrent then starts at 4 to count the BDW already consumed.
							blkSize = (((fourbytes[0]&0xff)<<24) |
								((fourbytes[1]&0xff)<<16) |
								((fourbytes[2]&0xff)<<8) |
								(fourbytes[3]&0xff)) - 4 ;
							blkSizeCurrent = 4;
						}
						returnCode = getFile().read(fourbytes,0,4);
						if (returnCode < 0) {
							iostatus(returnCode);
							readSize = -1;
							return	returnCode==-10;
						}
						if (returnCode >= 0)
						{	if ( returnCode != 4 )
							{	readSize = -1;
								if (LogSetup.IS_LOGGING)
									LogSetup.LOGGER.severe(
										"IBMVB record descriptor word (RDW) must be 4 bytes");
								iostatus(-34);
								return	false;
							}
							if (fourbytes[2] != 0 || fourbytes[3] != 0)
							{	readSize = -1;
								if (LogSetup.IS_LOGGING)
									LogSetup.LOGGER.severe(
										"IBMVB record descriptor word (RDW) must contain zeros in bytes 3 & 4");
								iostatus(-34);
								return	false;
							}
						}
						readSize = (((fourbytes[0]&0xff)<<8)|(fourbytes[1]&0xff)) - 4;
						// Advances the position within the block by this record's RDW plus data so
						// the next read knows whether a new BDW must be read first.
						blkSizeCurrent += 4 + readSize;
						break;
					case SYNCSORT:
						// First 2 bytes indicate the length.
						returnCode = getFile().read(fourbytes,0,2);
						if (returnCode < 0) {
							iostatus(returnCode);
							readSize = -1;
							return	returnCode==-10;
						}
						readSize = ((fourbytes[0]&0xff)<<8)|(fourbytes[1]&0xff);
						break;
					case MICROFOCUS:
						readingAlignment = MF_prefixSize();
						returnCode = getFile().read(temporaryStorage,0,readingAlignment);
						if (returnCode < 0) {
							iostatus(returnCode);
							readSize = -1;
							return	returnCode==-10;
						}
						// Micro Focus prefixes use only the low nibble of the first byte for
						// length; the high nibble holds record flags (writeData sets 0x40).
						if (readingAlignment == 4)
							readSize = ((temporaryStorage[0]&0x0F)<<24) |
								((temporaryStorage[1]&0xff)<<16) |
								((temporaryStorage[2]&0xff)<<8) |
								(temporaryStorage[3]&0xff);
						else
							readSize = ((temporaryStorage[0]&0x0F)<<8) |
								(temporaryStorage[1]&0xff);
						// Round up to integral alignment size (1, 4, ...)
						readingAlignment = (readingAlignment+readSize) & 0x03;
						if( readingAlignment > 0)
							readingAlignment = 4-readingAlignment;
						break;
					default:
						// First 4 bytes indicate the length.
						returnCode = getFile().read(fourbytes,0,4);
						if (returnCode < 0) {
							iostatus(returnCode);
							readSize = -1;
							return	returnCode==-10;
						}
						if (LogSetup.IS_LOGGING)
							LogSetup.LOGGER.finer("variable, int. 6: returnCode=" + returnCode);
						// The default protocol stores the record length as a 4-byte little-endian
						// integer, unlike the big-endian IBM and ACUCOBOL prefixes.
						readSize = ((fourbytes[3]&0xff)<<24) |
								((fourbytes[2]&0xff)<<16) |
								((fourbytes[1]&0xff)<<8) |
								(fourbytes[0]&0xff);
						break;
				}
			}
			// Attempt to enforce maximum on read.
			if (maximum > 0 && readSize > maximum) {
				if (LogSetup.IS_LOGGING)
					LogSetup.LOGGER.severe(
						"Variable length specified within the record of "
						+ readSize
						+ " larger than maximum for this FD of "
						+ maximum);
				iostatus(-4);
				return	false;
			}
			// Attempt to enforce minimum on read.
			if (minimum > 0 && readSize < minimum) {
				if (LogSetup.IS_LOGGING)
					LogSetup.LOGGER.severe(
						"Variable length specified within the record of "
						+ readSize
						+ " smaller than minimum for this FD of "
						+ minimum);
				iostatus(-4);
				return	false;
			}
			if (readingAlignment > 0) {
				final int tempSize = readingAlignment + readSize;
				if (tempSize > temporaryStorage.length)
					temporaryStorage = new byte[tempSize];
				// Data and trailing pad bytes are read in one call; the pad count is subtracted
				// afterwards so returnCode reflects data bytes only.
				returnCode = getFile().read(temporaryStorage,0,tempSize);
				if (dataCompression != 0) {
					if (MFFile.GetCompression(dataCompression)!=null) {
						temporaryStorage = MFFile.GetCompression(dataCompression).decompress(temporaryStorage,0,readSize );
						readSize = temporaryStorage.length;
					}
				}
				if (returnCode > 0)
					returnCode -= readingAlignment;
				data.getMemory().copy(temporaryStorage,0,data.getAddress(),readSize); 
			} else {
				// With no prefix (fixed or line sequential) readSize is the FD maximum or the
				// depending-on value; a non-positive size falls back to the variable's size.
				byte buf[] = new byte[ readSize<=0 ? data.getSize() : readSize ];
				returnCode = getFile().read(buf,0,readSize);
				if (returnCode >= 0) {
					data.getMemory().copy(buf,0,data.getAddress(),readSize>returnCode?readSize:returnCode); 
				}
			}
			usedAlignment = readingAlignment;
			if (codeSet!=null)
				readCodesetInPlace(data.getMemory(),data.getAddress(),readSize);
			if (returnCode >= 0)
				readSize = returnCode;
			// A short record on a non-line-sequential file is reported as status 04, not as
			// success.
			if (returnCode >= 0 && returnCode != readSize && !lineSequential)
				returnCode = -4;
			if (dependingOn!=null) {
				dependingOn.move(readSize);
			}
			if (returnCode >= 0)
				returnCode = 0;	// Success!
			iostatus(returnCode);
			// Statuses 10 and above (end of file and worse) return true and reset readSize so a
			// following REWRITE fails with status 43.
			if (returnCode > -10)
				return	false;
			else
			{	readSize = -1;
				return	true;
				}
		} catch (Throwable t) {
			iostatus(-98);
			return	false;
		}
	}
		
	/**
	 * Read the next record into a byte array.
	 * @param data Destination buffer.
	 * @return 0 on success, otherwise the negative status code.
	 */
	public	int read(byte[] data) {
		int returnCode = 0;
		if (isExtend()) {
			// Can't read on extend file.
			returnCode = -47;
			iostatus(-47);
			return	returnCode;
		}
		if (dependingOn!=null)
			readSize = dependingOn.toInt();
		else if (maximum <= 0)
			readSize = data.length;
		else
			readSize = maximum;
		int readingAlignment=0;
		if (!lineSequential
			&& variable()
			&& protocol != Protocol.RAWMODE) {
			switch (protocol) {
				case ACUCOBOL:
					// First 2 bytes indicate the length.
					returnCode = getFile().read(fourbytes,0,2);
					readSize = ((fourbytes[0]&0xff)<<8)|(fourbytes[1]&0xff);
					break;
				case IBMV:
					// First 4 bytes indicate the length of the record.
					returnCode = getFile().read(fourbytes,0,4);
					readSize = (((fourbytes[0]&0xff)<<8)|(fourbytes[1]&0xff)) - 4;
					break;
				case IBMVB:
					// First 4 bytes indicate the length of the block.
					// Store the length of the block.
					if (blkSizeCurrent==0 || blkSizeCurrent >= blkSize) {
						returnCode = getFile().read(fourbytes,0,4);
						blkSize = ((fourbytes[0]&0xff)<<24) |
							((fourbytes[1]&0xff)<<16) |
							((fourbytes[2]&0xff)<<8) |
							(fourbytes[3]&0xff);
						blkSizeCurrent = 4;
					}
					returnCode = getFile().read(fourbytes,0,4);
					readSize = (((fourbytes[0]&0xff)<<8)|(fourbytes[1]&0xff)) - 4;
					blkSizeCurrent += 4 + readSize;
					break;
				case SYNCSORT:
					// First 2 bytes indicate the length.
					returnCode = getFile().read(fourbytes,0,2);
					readSize = ((fourbytes[0]&0xff)<<8)|(fourbytes[1]&0xff);
					break;
				case MICROFOCUS:
					readingAlignment = MF_prefixSize();
					returnCode = getFile().read(temporaryStorage,0,readingAlignment);
					if (readingAlignment == 4)
						readSize = ((temporaryStorage[0]&0x0F)<<24) |
							((temporaryStorage[1]&0xff)<<16) |
							((temporaryStorage[2]&0xff)<<8) |
							(temporaryStorage[3]&0xff);
					else
						readSize = ((temporaryStorage[0]&0x0F)<<8) |
							(temporaryStorage[1]&0xff);
					// Aligns on byte size of 4 (3=0b11).
					readingAlignment = (readingAlignment+readSize) & 0x03;
					if( readingAlignment > 0)
						readingAlignment = 4-readingAlignment;
					break;
				default:
					// First 4 bytes indicate the length.
					returnCode = getFile().read(fourbytes,0,4);
					readSize = ((fourbytes[3]&0xff)<<24) |
							((fourbytes[2]&0xff)<<16) |
							((fourbytes[1]&0xff)<<8) |
							(fourbytes[0]&0xff);
					break;
			}
			if (returnCode < 0) {
				iostatus(returnCode);
				readSize = -1;
				return	returnCode;
			}
		}
		// Attempt to enforce maximum on read.
		if (readSize > maximum)
			readSize = maximum;
		if (readingAlignment > 0) {
				final int tempSize = readingAlignment + readSize;
				if (tempSize > temporaryStorage.length)
					temporaryStorage = new byte[tempSize];
				returnCode = getFile().read(temporaryStorage,0,tempSize);
				if (returnCode > 0)
					returnCode -= readingAlignment;
				System.arraycopy(temporaryStorage,0,data,0,data.length);
		} else
			returnCode = getFile().read(data,0,readSize);
		usedAlignment = readingAlignment;
		if (returnCode > 0)
			readSize = returnCode;
		if (returnCode > 0 && returnCode != readSize && !lineSequential)
			returnCode = -4;
		if (dependingOn!=null)
			dependingOn.move(readSize);
		if (returnCode >= 0)
			returnCode = 0;
		iostatus(returnCode);
		if (returnCode==-10) {
			readSize = -1;
			return	returnCode;
		}
		if (returnCode <= -10) {
			readSize = -1;
		}
		return	returnCode;
	}
	
	/**
	 * Validates if output dataset should be treated as linesequential. Used by the methods that will decide whether to 
	 * add control character to the record or not.
	 * @return isSysoutLineSeq       
	 */
	private boolean validateSysoutLineSeq() {
		if (isSysoutLineSeq == null) {
			String prop = RuntimeEnvironment.getGlobalParameter("ddsysoutlist");
			isSysoutLineSeq = false;
			if (prop != null) {
				// The DD name must appear as a whole entry in the comma-separated ddsysoutlist,
				// compared ignoring case.
				String regex = "(?i)(^|(.*,))"+ddName+"((,.*)|$)";
				if (prop.matches(regex)) {
					isSysoutLineSeq = true;
				}
			}
		}
		return	isSysoutLineSeq;
	}
	
	public	boolean write(Variable data,int mode,Numeric timeout) {
		firstWrite = false;
		
		skipPrintCC = false;
		boolean result;
		if (validateSysoutLineSeq()) {
			result = write(data,mode,timeout,true);
		} else {
			result = write(data,mode,timeout,false);
		}
		return	result;
	}
	
	public boolean writeAfter(Variable data,int mode,Numeric timeout) {
		firstWrite = false;
		if (skipPrintCC == null) {
			String noadv = RuntimeEnvironment.getGlobalParameter(NOADV_param);
			// skipPrintCC is decided once, on the first advancing write; no_adv must be "true",
			// "yes" or "on" (or a substring of "trueyeson").
			if (
					validateSysoutLineSeq()
					&& noadv != null && "trueyeson".contains(noadv.toLowerCase())
			) {
				// Skip printer control chars for write after or before.
				skipPrintCC = true;
			} else {
				skipPrintCC = false;
			}
		}
		return	write(data,mode,timeout,false);
	}
	
	public	boolean writeBefore(Variable data,int mode,Numeric timeout) {
		firstWrite = false;
		if (skipPrintCC == null) {
			String noadv = RuntimeEnvironment.getGlobalParameter(NOADV_param);
			if ( 
					validateSysoutLineSeq()
					&& noadv != null && "trueyeson".contains(noadv.toLowerCase()) ) {
				// Skip printer control chars for write after or before.
				
				skipPrintCC = true;
			} else {
				skipPrintCC = false;
			}
		}
		return	write(data,mode,timeout,false);
	}
	
	/**
	 * Writes a line sequential with space/null cleanup.
	 * @param data
	 * @param dataAddress
	 * @param dataLength
	 * @return
	 * Return adjusted contents of data.
	 */
	private byte[] formatLineSequential( byte[] data, int dataAddress, int dataLength ) {
		if (isStripSpaces) {
			// LINE SEQUENTIAL, actually remove whitespaces... 
			for (int stripSpaceNull = dataLength-1;stripSpaceNull>=0;--stripSpaceNull) {
				// line sequential coded before/after advancing logical keyword must have a control character so that the 
				// record will not be skipped in case it is all spaces
				if (lineSequential && stripSpaceNull==0)
					dataLength=0;

				if (data[dataAddress+stripSpaceNull]==' '
					|| (isStripNull && data[dataAddress+stripSpaceNull]==0) ) {
					continue;
				}
				dataLength = stripSpaceNull+1;
				break;
			}
		}
		// Adjust data for LINE SEQUENTIAL, escaping control characters with a preceding 0.
		int escapes=0;
		byte check = 0;
		if (isInsertNull) {
			// Each 0, LF, CR or Ctrl-Z, and for Micro Focus line sequential any other byte 1..31,
			// is preceded by a 0 byte so readers do not treat it as a line end.
			for (int i=0;i<dataLength;++i) {
				check = data[dataAddress+i];
				switch (data[dataAddress+i]) {
				case 0:
				case '\n':	// new line
				case '\r':	// carriage return
				case 0x1A:	// control z
					++escapes;
					break;
				default:
					if (lineSequential && protocol == Protocol.MICROFOCUS) {
						if (check < 32 && check > 0)
						// control character
							++escapes;
					}
					
				}
			}
		}
		if (escapes > 0) {
			// Allocate extra space for the escape bytes
			final byte lineSep[] = smartFile.lineSeparatorBytes;
			final int lineSepLength = lineSep.length;
			final byte copy[] =
				new byte[dataLength+lineSepLength+escapes];
			int store=0;
			for (int i=0;i<dataLength;++i) {
				check = data[dataAddress+i];
				switch (check) {
				case 0:
				case '\n':	// new line
				case '\r':	// carriage return
				case 0x1A:	// control z
					copy[store++] = 0;
					break;
				default:
					if (lineSequential && protocol == Protocol.MICROFOCUS) {
						if (check < 32 && check > 0)
							// control character
							copy[store++] = 0;
					}
					break;
				}
				copy[store++] = check;
			}
			// Required when using Output file with Line Sequential Org.
			System.arraycopy(lineSep,0,copy,store,lineSepLength);
			return copy;
		}
		final byte lineSep[] = this.lineSep;
		final int lineSepLength = lineSep.length;
		final byte copy[] = new byte[dataLength+lineSepLength];
		try {
			System.arraycopy(data,dataAddress,copy,0,dataLength);
		} catch (Throwable t) {
		}
		System.arraycopy(lineSep,0,copy,dataLength,lineSepLength);
		return copy;
	}
	
	private byte[] formatLineSequentialRewrite( byte[] data, int dataAddress, int dataLength ) {
		if (rewriteSize < 0)
			rewriteSize = dataLength;
		// Adjust data for LINE SEQUENTIAL, escaping control characters with a preceding 0.
		int escapes=0;
		if (isInsertNull)
			for (int i=0;i<dataLength;++i)
				switch (data[dataAddress+i]) {
				case 0:
				case '\n':	// new line
				case '\r':	// carriage return
				case 0x1A:	// control z
					++escapes;
					break;
				}
		byte check=0;
		if (escapes > 0) {
			// Allocate extra space for the escape bytes.
			final byte lineSep[] = smartFile.lineSeparatorBytes;
			final int lineSepLength = lineSep.length;
			// Rewrites keep the original record length: the output is padded with spaces or cut to
			// rewriteSize so the line replaces the old one in place.
			final int desiredSize = rewriteSize + lineSepLength;
			final byte copy[] =
				new byte[rewriteSize + lineSepLength];
			int store=0, i=0;
			byte space = ' ';
			while (store < desiredSize) {
				if (i < dataLength)
					check = data[dataAddress+i];
				else
					check = space;
				switch (check) {
				case 0:
				case '\n':	// new line
				case '\r':	// carriage return
				case 0x1A:	// control z
					copy[store++] = 0;
					// If an escape lands on the last slot, the data byte is replaced by a space so
					// the record length stays fixed.
					if (store >= desiredSize) {
						copy[store-1] = ' ';
						System.arraycopy(lineSep,0,copy,desiredSize-lineSepLength,lineSepLength);
						return copy;
					}
					break;
				}
				copy[store++] = check;
				++i;
			}
			System.arraycopy(lineSep,0,copy,desiredSize-lineSepLength,lineSepLength);
			return copy;
		} 
		// No escapes
		final byte lineSep[] = smartFile.lineSeparatorBytes;
		final int lineSepLength = lineSep.length;
		if (dataLength < rewriteSize) {
			// Add spaces for growth.
			final byte copy[] = new byte[rewriteSize + lineSepLength];
			try {
				System.arraycopy(data,dataAddress,copy,0,dataLength);
			} catch (Throwable t) {}
			byte space= ' ';
			for (int i = dataLength;i < rewriteSize;++i)
				copy[i] = space;
			System.arraycopy(lineSep,0,copy,rewriteSize,lineSepLength);
			return copy;
		} else if (dataLength > rewriteSize) {
			// Truncate to new size.
			final byte copy[] = new byte[rewriteSize + lineSepLength];
			try {
				System.arraycopy(data,dataAddress,copy,0,rewriteSize);
			} catch (Throwable t) {
			}
			System.arraycopy(lineSep,0,copy,rewriteSize,lineSepLength);
			return copy;
		} 
		final byte copy[] = new byte[dataLength+lineSepLength];
		try {
			System.arraycopy(data,dataAddress,copy,0,dataLength);
		} catch (Throwable t) {
		}
		System.arraycopy(lineSep,0,copy,dataLength,lineSepLength);
		return copy;
	}
	
	private byte[] formatLineSequentialNoControl( byte[] data, int dataAddress, int dataLength ) {
		for (int stripSpaces = dataLength-1;stripSpaces>=0;--stripSpaces) {
			if (data[dataAddress+stripSpaces]==' ') {
				continue;
			}
			dataLength = stripSpaces+1;
			break;
		}
		final byte lineSep[] = smartFile.lineSeparatorBytes;
		final int lineSepLength = lineSep.length;
		final byte copy[] = new byte[dataLength+lineSepLength];
		try {
			System.arraycopy(data,dataAddress,copy,0,dataLength);
		} catch (Throwable t) {
		}
		System.arraycopy(lineSep,0,copy,dataLength,lineSepLength);
		return copy;
	}
	
	public	boolean write(Variable data,int mode,Numeric timeout,boolean printSequential) {
		if (noOps) {
			iostatus(0);
			return true;
		}
		try {
			data.flushToMemory();
			int dataAddress = data.getAddress();
			int dataLength;
			if (dependingOn!=null)
				dataLength = dependingOn.toInt();
			else
				dataLength = data.length();
			size = determineWriteSize(dataLength);
			if (!writeDataPrep()) {
				return	printSequential ?  advance() : false ;
			}
			byte[] dataByteArray;
			if ( data.odoNoSlide && data.isGroup() && data.itemSize < data.maxItemSize) {
				dataByteArray = new byte[size];
				data.getOdoBytes(dataByteArray, 0);
			} else {
				dataByteArray = data.getMemory().getBytes(dataAddress,size);
				if(skipPrintCC != null && skipPrintCC) {
					// Drops the leading carriage-control byte from the record when printer control
					// is skipped.
					dataByteArray = Arrays.copyOfRange(dataByteArray, 1, size);
					--size;
				}
			}
			
			// Translate ASA carriage control: '0' and '-' add blank lines, '1' starts a new page.
			if(applyPrintControlByte) {
				byte[] dataByteArray2 = new byte[1];
				dataByteArray2[0] = 0x0A;
	            int loop = 0;
	            
	            // ASA codes as ASCII: '0' (48) gives one extra blank line, '-' (45) two, '1' (49)
	            // or form feed becomes form feed (12); any other code byte is removed.
	            if(dataByteArray[0] == 48) {
	            	loop = 1;
	            } else if (dataByteArray[0] == 45) {
	            	loop = 2;
	            }
	            
	            for(int i = 0; i < loop; i++) {
	            	writeData(dataByteArray2, 0, 1);
	            }
	            
	            if(dataByteArray[0] == 49 || dataByteArray[0] == 12) {
	            	dataByteArray[0] = 12;
	            } else {
	            	dataByteArray = Arrays.copyOfRange(dataByteArray, 1, size);
	            }
	            
	            size = dataByteArray.length;
			}
			
			dataAddress = 0;
			if (printSequential) {
				dataByteArray = formatLineSequential(dataByteArray,dataAddress,size);
				dataAddress = 0;
				size = dataByteArray.length;
			}
			boolean locking = lockingAutomatic()
					&& (mode & 0x400000)==0
				||	lockingManual() && (mode & 0x1000000) !=0 ;
			
			// Short-circuit if no locking is needed.
			if (!locking)
				return	writeData(dataByteArray,dataAddress,size);

			int	retries=0;
			long 	finalTime=0, currentTime=0;
			// Initialize TIMEOUT
			if ((mode & 0x100000)!=0) {
				if (timeout!=null) {
					double seconds = timeout.toDouble();
					currentTime = System.currentTimeMillis();
					finalTime = currentTime + (long)(seconds*1000.0);
				}
			}
			
			long lockNumber = 0;

			if (locking)
			{
				lockNumber = getFile().getFilePointer();
				boolean retry=false;
				do {
					if (lockRecord.lock(lockNumber,
						size ) ) {
						boolean status = writeData(dataByteArray,dataAddress,size);
						if (lockingSingle()
							|| (mode & 0x1000000) != 0)
							return	status;
						lockRecord.unlock(lockNumber);
						return	status;
					}
					retry=false;
					if ((mode & 0x2000000)!=0) {
						++retries;
						if (timeout==null || retries < timeout.toInt()) {
							try {
								Thread.sleep(500);
							} catch (Exception e) {}
							retry=true;
						}
					} else if ((mode & 0x100000)!=0) {
						if (System.currentTimeMillis()<finalTime) {
							try {
								Thread.sleep(500);
							} catch (Exception e) {}
							if (System.currentTimeMillis()<finalTime)
								retry = true;
						}
					}
				} while (retry);
				iostatus(-99);
			}
			return	false;
		} catch (Throwable t) {
			iostatus(-98);
			return	false;
		}
	}
	
	/**
	 * @return true if a page overflow occurred.
	 */
	@Override
	public	boolean write(Variable data) {
		skipPrintCC = false;
		if (isSysoutLineSeq == null) {
			String prop = RuntimeEnvironment.getGlobalParameter("ddsysoutlist");
			isSysoutLineSeq = false;
			if (prop != null) {
				// Unlike validateSysoutLineSeq, this match is case-sensitive.
				String regex = "(^|(.*,))"+ddName+"((,.*)|$)";
				if (prop.matches(regex)) {
					isSysoutLineSeq = true;
				}
			}
		}
		boolean result;
		if (isSysoutLineSeq) {
			result=write(data,true);
		} else {
			result=write(data,false);
		}
		return	result;
	}
	
	// Main write logic.
	public boolean write(Variable data, boolean printSequential) {
		skipPrintCC = false;
		if (noOps) {
			iostatus(0);
			return true;
		}
		try {
			data.flushToMemory();
			int dataAddress = data.getAddress();
			int dataLength;
			if (dependingOn!=null)
				dataLength = dependingOn.toInt();
			else
				dataLength = data.length();
			size = determineWriteSize(dataLength);
			byte[] dataByteArray;
			if ( data.odoNoSlide && data.isGroup() && data.itemSize < data.maxItemSize) {
				dataByteArray = new byte[size];
				data.getOdoBytes(dataByteArray, 0);
			} else
				dataByteArray = data.getMemory().getBytes(dataAddress,size);
			dataAddress = 0;
			if (printSequential || lineSequential) {
				dataByteArray = formatLineSequential(dataByteArray,dataAddress,size);
				dataAddress = 0;
				size = dataByteArray.length;
			}
			if (!writeDataPrep())
				return	printSequential ?  advance() : false ;
			return	write(dataByteArray,dataAddress,size);
		} catch (Throwable t) {
			iostatus(-98);
			return	false;
		}
	}
	
	public	boolean writeNoControl(Variable data) {
		return	writeNoControl(data,false);
	}
	
	public	boolean writeNoControl(Variable data,boolean printSequential) {
		try {
			data.flushToMemory();
			int dataAddress = data.getAddress();
			int dataLength;
			if (dependingOn!=null)
				dataLength = dependingOn.toInt();
			else
				dataLength = data.length();
			size = determineWriteSize(dataLength);
			byte[] dataByteArray;
			if ( data.odoNoSlide && data.isGroup() && data.itemSize < data.maxItemSize) {
				dataByteArray = new byte[size];
				data.getOdoBytes(dataByteArray, 0);
			} else
				dataByteArray = data.getMemory().getBytes(dataAddress,size);
			dataAddress = 0;
			if (printSequential) {
				dataByteArray = formatLineSequentialNoControl(dataByteArray,dataAddress,size);
				dataAddress = 0;
				size = dataByteArray.length;
			}
			return	writeNoControl(dataByteArray,dataAddress,size);
		} catch (Throwable t) {
			iostatus(-98);
			return	false;
		}
	}
	
	public	boolean writeNoControl(byte[] data,int offset,int length) {
		size = determineWriteSize(length);
		if ( !isOutput()
			&& !isExtend()
			&& (getFile()==null || !getFile().isStream() ) ) {
				int returnCode = -48;	// Can't write in INPUT mode.
				iostatus(returnCode);
				return	false;
			}
		if (getFile()!=null) {
			if ( (getOpenMode() & 4)!=0
				&& !getFile().isStream() )
				getFile().seek(getFile().length());
		}
		readSize = -1;
		final int returnCode = getFile().writeNoControl(data,offset,size);
		usedAlignment = 0;
		if (returnCode == -9 || returnCode == -93) {
			// Written and overflow executed.
			iostatus(0);
			return	true;
		}
		iostatus(returnCode);
		return	false;
	}

	public	boolean write(byte[] data,int offset,int length) {
		if ( !isOutput()
			&& !isExtend()
			&& (getFile()==null || !getFile().isStream() ) ) {
				int returnCode = -48;	// Can't write in INPUT mode.
				iostatus(returnCode);
				return	false;
			}
		size = determineWriteSize(length);
		if (writeDataPrep())
			return	writeData(data,offset,size);
		else
			return	false;
	}

	/**
	 * Checks the write size and record status.
	 * @return true if ok.
	 */
	protected boolean writeDataPrep() {
		boolean errb = false;
		
		if ( !isOutput()
			&& !isExtend()
			&& (getFile()==null || !getFile().isStream() ) ) {
				iostatus(-48);	// Can't write in INPUT mode.
				return	false;
			}
		readSize = -1;
		if (!lineSequential) {
			if (size < 0 || size > maximum )
				errb = true;
			// Line-sequential records may be 2 bytes over maximum to allow for line-end bytes.
			if (size < minimum && !override_varying && !override_variable )
				errb = true;
		} else {
			if (size < 0 || size > maximum+2 )
				errb = true;
		}
		if (errb) {
			iostatus(-44);	// Record overflow execution.
			return	false;
		}
		return	true;
	}
	
	protected boolean writeData(byte[] data,int offset,int size) {
		boolean endOfPage = false;
		int writingAlignment=0;
		
		// FBA and VBA records carry one extra control byte, counted in the length prefix and
		// removed again before the data is written.
		if(isFormatFBA || isFormatVBA) {
			size = size + 1;
		}
		
		if (!lineSequential
			&& variable()
			&& protocol != Protocol.RAWMODE) {
			int returnCode;
			switch (protocol) {
			case ACUCOBOL:
				// First 2 bytes indicate the length.
				fourbytes[0] = (byte)((size>>>8)&0xff);
				fourbytes[1] = (byte)(size&0xff);
				returnCode = getFile().write(fourbytes,0,2);
				break;
			case IBMV:
				// First 4 bytes indicate the length.
				// That length includes the first 4 bytes.
				fourbytes[3] = 0;
				fourbytes[2] = 0;
				// IBMV RDW holds data size plus 4 in big-endian bytes 0..1, with bytes 2..3 zero;
				// readers reject non-zero bytes 2..3.
				fourbytes[1] = (byte)((4+size)&0xff);
				fourbytes[0] = (byte)((4+size)>>8);
				returnCode = getFile().write(fourbytes,0,4);
				break;
			case IBMVB:
				if (blkSize == 0) {
					// Initialize BDW as size of data plus our physical BDW and RDW.
					blkSize = 4 + 4 + size;
					blkSizeCurrent = 0;
				}

				// A new block starts when none is open or this record would reach the block size;
				// a short previous block has its BDW rewritten with the actual length before
				// moving on.
				if (blkSizeCurrent == 0 || (blkSizeCurrent+size+4) >= blkSize) {
					if (blkSizeCurrent != 0 && blkSizeCurrent != blkSize) {
						// Update the block size with the current size.
						getFile().seek(blkSizeLastPosn);
						fourbytes[3] = (byte) (blkSizeCurrent & 0xff);
						fourbytes[2] = (byte) ((blkSizeCurrent >> 8) & 0xff);
						fourbytes[1] = (byte) ((blkSizeCurrent >> 16) & 0xff);
						fourbytes[0] = (byte) ((blkSizeCurrent >> 24) & 0xff);
						getFile().write(fourbytes,0,4);
						getFile().seek(getFile().length());
					}
					// Remembers where this BDW sits so close() or the next block change can seek
					// back and patch in the true length.
					blkSizeLastPosn = getFile().length();
					// First 4 bytes indicate the length of the block.
					// Store the length of the block.
					fourbytes[3] = (byte) (blkSize & 0xff);
					fourbytes[2] = (byte) ((blkSize >> 8) & 0xff);
					fourbytes[1] = (byte) ((blkSize >> 16) & 0xff);
					fourbytes[0] = (byte) ((blkSize >> 24) & 0xff);
					getFile().write(fourbytes,0,4);
					blkSizeCurrent = 4;
				}

				// First 4 bytes indicate the length of the record.
				// That length includes the first 4 bytes.
				fourbytes[3] = 0;
				fourbytes[2] = 0;
				fourbytes[1] = (byte) ((size+4) & 0xff);
				fourbytes[0] = (byte) ((size+4) >> 8);
				returnCode = getFile().write(fourbytes,0,4);
				blkSizeCurrent += 4 + size;
				// Marks the block as short so close() patches the BDW if no further record fills
				// it.
				blkSizePartial = blkSizeCurrent != blkSize;
				break;
			case SYNCSORT:
				// First 2 bytes indicate the length.
				fourbytes[1] = (byte)(size&0xff);
				fourbytes[0] = (byte)((size>>>8)&0xff);
				returnCode = getFile().write(fourbytes,0,2);
				break;
			case MICROFOCUS:
				if (dataCompression != 0)
					if (MFFile.GetCompression(dataCompression)!=null)
					{	data = MFFile.GetCompression(dataCompression).compress(data,offset,size );
						offset=0;
						size = data.length;
					}
				writingAlignment = MF_prefixSize();
				if(writingAlignment == 2) {
					// 0x40 in the top nibble flags a normal data record; readers mask it off with
					// 0x0F.
					temporaryStorage[0] = (byte)((size>>>8)&0xff | 0x40);
					temporaryStorage[1] = (byte)(size&0xff);
				} else {
					// First 4 bytes indicate the length.
					temporaryStorage[0] = (byte)((size>>>24)&0xff | 0x40);
					temporaryStorage[1] = (byte)((size>>>16)&0xff);
					temporaryStorage[2] = (byte)((size>>>8)&0xff);
					temporaryStorage[3] = (byte)(size&0xff);
				}
				returnCode = getFile().write(temporaryStorage,0,writingAlignment);
				if (returnCode == -9) {
					endOfPage = true;
					returnCode = 0;
				}
				// Round up to integral alignment size (1, 4, ...)
				writingAlignment = (writingAlignment+size) & 0x03;
				if( writingAlignment > 0)
					writingAlignment = 4-writingAlignment;
				break;
			default:
				// First 4 bytes indicate the length.
				fourbytes[0] = (byte)(size&0xff);
				fourbytes[1] = (byte)((size>>8)&0xff);
				fourbytes[2] = (byte)((size>>16)&0xff);
				fourbytes[3] = (byte)((size>>24)&0xff);
				returnCode = getFile().write(fourbytes,0,4);
				break;
			}
			if (returnCode==-9) {
				endOfPage = true;
				returnCode = 0;
			}
		}
		
		if(isFormatFBA || isFormatVBA) {
			size = size -1;
			// no_adv JCL param specifies if fba/vba must always have control byte
			if (RuntimeEnvironment.getGlobalParameter("no_adv") != null && !checkDataForNewlineOnly(data)) {
				data[0] = controlByte[0];
			} else {
				int returnCode = getFile().write(controlByte,0,1);

				if (returnCode==-9) {
					// Written and overflow executed.
					endOfPage = true;
					returnCode = 0;
				}
			}
			// Reset control byte to space after writing the control character
			controlByte[0] = getCbSpace();
		}
		
		int returnCode;
		if (writingAlignment==0) {
			if (codeSet==null)
				returnCode = getFile().write(data,offset,size);
			else {
				final byte[] csdata = writeCodeset(data,offset,size);
				returnCode = getFile().write(csdata,0,size);
			}
		} else
			if (codeSet==null) {
				final int tempSize = writingAlignment+size;
				if (tempSize > temporaryStorage.length)
					temporaryStorage = new byte[tempSize];
				System.arraycopy(data,offset,temporaryStorage,0,size);
				returnCode = getFile().write(temporaryStorage,0,tempSize);
			} else {
				final byte[] csdata = writeCodeset(data,offset,size);
				final byte temp[] = new byte[writingAlignment+size];
				System.arraycopy(csdata,0,temp,0,size);
				returnCode = getFile().write(temp,0,writingAlignment+size);
			}
		usedAlignment = writingAlignment;
		// -9 and -93 mean the record was written and a page overflow happened, so the status is
		// cleared and true is returned.
		if (returnCode == -9 || returnCode == -93) {
			// Written and overflow executed.
			endOfPage = true;
			returnCode = 0;
		}
		iostatus(returnCode);
		return	endOfPage;
	}
	
	// check if data contains only return char and line feed
	// this is for FBA and VBA, no_adv should be ignored in this case 
	private boolean checkDataForNewlineOnly(byte[] data) {
		if (data.length == 0) {
			return false;
		}
		// CRLF
		else if(data.length == 2 && data[0] == 0x0D && data[1] == 0x0A) {
			return true;
		}
		// LF
		else if(data.length == 1 && data[0] == 0x0A) {
			return true;
		} else { 
			return false;
		}
	}

	public	boolean rewrite(Variable data,int mode,Numeric timeout) {
		return	rewrite(data,mode,timeout,false);
	}
	
	public	boolean rewrite(Variable data,int mode,Numeric timeout,boolean printSequential) {
		if (noOps) {
			iostatus(0);
			return true;
		}
		try {
			data.flushToMemory();
			if (dependingOn!=null)
				size = dependingOn.toInt();
			else
				size = data.length();
			if (!rewritePrep()) {
				return	printSequential ?  advance() : false ;
			}
			int dataAddress = data.getAddress();
			byte[] dataByteArray;
			if ( data.odoNoSlide && data.isGroup() && data.itemSize < data.maxItemSize) {
				dataByteArray = new byte[size];
				data.getOdoBytes(dataByteArray, 0);
			} else
				dataByteArray = data.getMemory().getBytes(dataAddress,size);
			dataAddress = 0;
			if (printSequential) {
				dataByteArray = formatLineSequentialRewrite(dataByteArray,dataAddress,size);
				dataAddress = 0;
				size = dataByteArray.length;
			}
			
			boolean locking = lockingAutomatic()
					&& (mode & 0x400000)==0
				||	lockingManual() && (mode & 0x1000000) !=0 ;
			
			// Short-circuit if no locking is needed.
			if (!locking)
				return	rewriteData(dataByteArray,dataAddress,size);

			int	retries=0;
			long 	finalTime=0, currentTime=0;
			// Initialize TIMEOUT
			if ((mode & 0x100000)!=0) {
				if (timeout!=null) {
					double seconds = timeout.toDouble();
					currentTime = System.currentTimeMillis();
					finalTime = currentTime + (long)(seconds*1000.0);
				}
			}
			
			long lockNumber = 0;

			if (locking) {
				lockNumber = getFile().getFilePointer();
				boolean retry=false;
				do {
					if (lockRecord.lock(lockNumber,
						size	)) {
						boolean status = rewriteData(dataByteArray,dataAddress,size);
						if (isOK()) {
							// Multiply locked
							if ( ( lockingMultiple()
										&& ( 0 == (mode & 0x200000) )
								||	( mode & 0x1000000 ) != 0 )
							)
								;
							else if (lockingSingle())
								;
							else
								lockRecord.unlock(lockNumber);
						}
						return	status;
					} else
						retry=false;
					if ( (mode & 0x2000000) !=0) {
						++retries;
						if (timeout==null || retries < timeout.toInt()) {
							try {
								Thread.sleep(500);
							} catch (Exception e) {}
							retry=true;
						}
					} else if ( (mode & 0x100000)!=0) {
						if (System.currentTimeMillis()<finalTime) {
							try {
								Thread.sleep(500);
							} catch (Exception e) {}
							if (System.currentTimeMillis()<finalTime)
								retry = true;
						}
					}
				} while (retry);
				iostatus(-99);
			}
			return	false;
		} catch (Throwable t) {
			iostatus(-98);
			return	false;
		}
	}

	
	public	boolean rewrite(Variable data) {
		return	rewrite(data,false);
	}
	
	public	boolean rewrite(Variable data,boolean printSequential) {
		if (noOps) {
			iostatus(0);
			return true;
		}
		try {
			data.flushToMemory();
			if (dependingOn!=null)
				size = dependingOn.toInt();
			else
				size = data.length();
			int dataAddress = data.getAddress();
			byte[] dataByteArray;
			if ( data.odoNoSlide && data.isGroup() && data.itemSize < data.maxItemSize) {
				dataByteArray = new byte[size];
				data.getOdoBytes(dataByteArray, 0);
			} else
				dataByteArray = data.getMemory().getBytes(dataAddress,size);
			dataAddress = 0;
			if (!rewritePrep())
				return	false;
			if (printSequential) {
				dataByteArray = formatLineSequentialRewrite(dataByteArray,dataAddress,size);
				dataAddress = 0;
				size = dataByteArray.length;
			}
			return	rewriteData(dataByteArray,dataAddress,size);
		} catch (Throwable t) {
			iostatus(-98);
			return	false;
		}
	}
	
	/**
	 * Checks the rewrite size and record status.
	 * @return true if ok.
	 */
	private boolean rewritePrep() {
		if (readSize==-1) {
			iostatus(-43);	// No prior READ for REWRITE.
			return	false;
		}
		// REWRITE needs a prior READ, a size within the FD bounds and equal to the record read;
		// backup() then moves the pointer back to the start of that record.
		if (size < minimum || size > maximum )
			;
		else if (size != readSize)
			;
		else
		{	rewriteSize = readSize;
			readSize = -1;
			int returnCode = getFile().backup();
			if (returnCode==-90 || returnCode==-48) {
				iostatus(-49);	// Can't rewrite in non-I/O mode.
				return	false;
			}
			return true;
		}
		readSize = -1;
		iostatus(-44);	// Record Overflow condition for REWRITE.
		return	false;
	}
	
	private boolean rewriteData(byte[] memory,int address,int size) {
		int returnCode;
		// Rewrites reuse the pad count from the last read so the record fits its original aligned
		// slot.
		if (usedAlignment==0) {
			if (codeSet==null)
				returnCode = getFile().write(memory,address,size);
			else {
				final byte csdata[] = writeCodeset(memory,address,size);
				returnCode = getFile().write(csdata,0,size);
			}
		} else
			if (codeSet==null) {
				final int tempSize = usedAlignment+size;
				if (tempSize > temporaryStorage.length)
					temporaryStorage = new byte[tempSize];
				System.arraycopy(memory,address,temporaryStorage,0,size);
				returnCode = getFile().write(temporaryStorage,0,tempSize);
			} else {
				final byte csdata[] = writeCodeset(memory,address,size);
				final byte temp[] = new byte[usedAlignment+size];
				System.arraycopy(csdata,0,temp,0,size);
				returnCode = getFile().write(temp,0,usedAlignment+size);
			}
		// Write errors on rewrite are reported as status 44.
		if (returnCode == -48)
			returnCode = -44;
		iostatus(returnCode);
		// Return true if a page overflow occurred.
		return	returnCode == -9;
	}

	/**
	 * Translate ASA carriage control bytes on WRITE.
	 */
	public void applyPrintControl(){
		applyPrintControlByte = true;
	}
	
	/**
	 * Advance one line.
	 * @return true if a page overflow occurred.
	 */
	@Override
	public boolean advance() {
		try {
			int	returnCode = getFile().advance(1);
			if (returnCode==-9) {
				iostatus(0);
				return	true;
			} else {
				iostatus(returnCode);
				return	false;
			}
		} catch (Throwable t) {
			iostatus(-98);
			return	false;
		}
	}
	
	@Override
	public boolean advancePage() {
		// New page.
		if(isFormatFBA || isFormatVBA) {
			if(pageAlias != null) {
				byte[] b = HexUtils.parseHexBinary(pageAlias);
				controlByte[0] = b[0];
			} else {
				controlByte[0] = getCbCharOne();	
			}
			
			return true;
		}
		
		if(pageAlias != null) {
			// Before every page after the first, the previous line is ended so the page control
			// byte starts a new line.
			if(!isFirstLine) {
				// new Line
				getFile().advance(0);	
			}
			isFirstLine = false;
			// new Page
			byte[] b = HexUtils.parseHexBinary(pageAlias);
			controlByte[0] = b[0];
			getFile().write(controlByte,0,1);
        } else {
        	if(!isFirstLine) {
        		// new Line
				getFile().advance(0);
			}	
        	isFirstLine = false;
			// new Page
			controlByte[0] = (byte) 0x31;
			getFile().write(controlByte,0,1);
        }
		
		try {
			if (!getFile().isTrackStats())
				// If not tracking then all we can do is move to a new page.
				return	true;
			// Else put the correct number of lines in sequence.
			while (getFile().getLinage()!=1)
				advance();
			return	true;
		} catch (Throwable t) {
			iostatus(-98);
			return	false;
		}
	}
	
	@Override
	public boolean advance(String mnemonic) {
		if (isFormatFBA || isFormatVBA) {
			switch (mnemonic.toLowerCase()) {
				case "c01":
					controlByte[0] = getCbCharOne();
					break;
				case "c02":
					controlByte[0] = getCbCharTwo();
					break;
				case "c03":
					controlByte[0] = getCbCharThree();
					break;
				case "c04":
					controlByte[0] = getCbCharFour();
					break;
				case "c05":
					controlByte[0] = getCbCharFive();
					break;
				case "c06":
					controlByte[0] = getCbCharSix();
					break;
				case "c07":
					controlByte[0] = getCbCharSeven();
					break;
				case "c08":
					controlByte[0] = getCbCharEight();
					break;
				case "c09":
					controlByte[0] = getCbCharNine();
					break;
				case "c10":
					controlByte[0] = getCbCharA();
					break;
				case "c11":
					controlByte[0] = getCbCharB();
					break;
				case "c12":
					controlByte[0] = getCbCharC();
					break;
				case "afp-5a":
					controlByte[0] = (byte) Integer.decode("0x5A").intValue();
					break;
				case "afp-21":
					controlByte[0] = (byte) Integer.decode("0x21").intValue();
			}
			
			return true;
		}
		
		if (mnemonic != null) {
			if (mnemonic.equalsIgnoreCase("PAGE")) {
				return advancePage();
			}
			else if (mnemonic.equalsIgnoreCase("LINE")) {
				return advance();
			}
			else if (mnemonic.equalsIgnoreCase("TAB")) {
				return advanceTab();
			}
			else if (mnemonic.equalsIgnoreCase("FORMFEED")) {
				return advanceFormFeed();
			}
			switch (mnemonic.toLowerCase()) {
			case "c01":
				boolean result = false;
				// The first C01 write at the start of output does not advance a line.
				if (firstWrite) {
					result = true;
				} else {
					// Advance one line.
					result = advance(1);
				}
	            if (validateSysoutLineSeq()) {
	            	// logical advancing keyword should always be honoured on JCS
					if (pageAlias != null) {
						byte[] b = HexUtils.parseHexBinary(pageAlias);
						controlByte[0] = b[0];
					} else {
						controlByte[0] = 0x0C;
					}
	            	getFile().write(controlByte, 0, 1);
	            }
				return result;
			case "c02":	return	advance(2);
			case "c03":	return	advance(3);
			case "c04":	return	advance(4);	 
			}
		}
		return	false;
	}

	@Override
	public	boolean advanceTab() {
		return	false;
	}
	
	@Override
	public	boolean advanceFormFeed() {
		return	false;
	}
	
	@Override
	public	boolean advance(int n) {
		// For FBA/VBA no lines are written now: n becomes the next record's ASA byte ('+' 0, ' '
		// 1, '0' 2, '-' 3); larger n writes blank records with '-' first, e.g. 5 = one blank
		// record at '-' (3 lines) plus '0' (2 lines).
		if (isFormatFBA || isFormatVBA) {
			// set control byte based on n lines for fba/vba
			switch (n) {
			case 0:
				controlByte[0] = getCbPlus();
				break;
			case 1:
				controlByte[0] = getCbSpace();
				break;
			case 2:
				controlByte[0] = getCbCharZero();
				break;
			case 3:
				controlByte[0] = getCbMinus();
				break;
			case 4:
				controlByte[0] = getCbMinus();				
				if (padAdvanceWithNulls) {
					writeData(new byte[size],0,size);
				} else {
					byte[] ba = new byte[size];
					Arrays.fill(ba, getCbSpace());

					writeData(ba, 0,size);
				}
				controlByte[0] = getCbSpace();
				break;
			case 5:
				controlByte[0] = getCbMinus();				
				if (padAdvanceWithNulls) {
					writeData(new byte[size],0,size);
				} else { 
					byte[] ba = new byte[size];
					Arrays.fill(ba, getCbSpace());
					writeData(ba, 0,size);
				}
				controlByte[0] = getCbCharZero();
				break;
			case 6:
				controlByte[0] = getCbMinus();
				if (padAdvanceWithNulls) { 
					writeData(new byte[size],0,size);
				} else {
					byte[] ba = new byte[size];
					Arrays.fill(ba, getCbSpace());
					writeData(ba, 0,size);
				}
				controlByte[0] = getCbMinus();
				break;
			case 7:
				controlByte[0] = getCbMinus();
				if (padAdvanceWithNulls) { 
					writeData(new byte[size],0,size);
					writeData(new byte[size],0,size);
				} else {
					byte[] ba = new byte[size];
					Arrays.fill(ba, getCbSpace());

					writeData(ba, 0,size);
					writeData(ba, 0,size);
				}
				controlByte[0] = getCbSpace();
				break;
			case 8:
				controlByte[0] = getCbMinus();
				if (padAdvanceWithNulls) {
					writeData(new byte[size],0,size);
					writeData(new byte[size],0,size);
				} else { 
					byte[] ba = new byte[size];
					Arrays.fill(ba, getCbSpace());
					writeData(ba, 0,size);
					writeData(ba, 0,size);
				}
				controlByte[0] = getCbCharZero();
				break;
			case 9:
				controlByte[0] = getCbMinus();
				if (padAdvanceWithNulls) {
					writeData(new byte[size],0,size);
					writeData(new byte[size],0,size);
				} else { 
					byte[] ba = new byte[size];
					Arrays.fill(ba, getCbSpace());

					writeData(ba, 0,size);
					writeData(ba, 0,size);
				}
				controlByte[0] = getCbMinus();
				break;
			case 10:
				controlByte[0] = getCbMinus();
				if (padAdvanceWithNulls) {
					writeData(new byte[size],0,size);
					writeData(new byte[size],0,size);
					writeData(new byte[size],0,size);
				} else { 
					byte[] ba = new byte[size];
					Arrays.fill(ba, getCbSpace());

					writeData(ba, 0,size);
					writeData(ba, 0,size);
					writeData(ba, 0,size);
				}
				controlByte[0] = getCbSpace();
				break;
			default:
				controlByte[0] = getCbSpace();
			}
			
			iostatus(0);
			return	true;
		} else {
			try {
				boolean returnStatus = false;
				int	returnCode = getFile().advance(n);
				if (returnCode==-9) {
					// Advanced the specific number of lines.
					returnStatus = true;
					returnCode = 0;
				}
				iostatus(returnCode);
				return	returnStatus;
			} catch (Throwable t) {
				iostatus(-98);
				return	false;
			}
		}
	}

	/**
	 * Initializes a file so it can be written from the top.
	 */
	@Override
	public	void init() {
		try {
			readSize = -1;
			if (getFile()==null)
				return;
			if (getFile().isOpen()) {
				this.close();
			}
		} catch (RuntimeException t) {
		}
	}
	
	/**
	 * Set the file pointer.
	 * @param pos New position within the file.
	 * @return Error code if < 0.
	 */
	int seek(long pos) {
		int returnCode = getFile().seek(pos);
		iostatus(returnCode);
		return returnCode;
	}
	
	/**
	 * Return the current file pointer location.
	 * @return Current file position, if unknown then -1.
	 */
	long getFilePointer() {
		return	getFile().getFilePointer();
	}
	
	/**
	 * Obtain the referenced object.
	 * @return Typically an (I/O)File,...
	 */
	@Override
	public	Object getObject() {
		return	getFile()!=null ? getFile().getObject() : null; 
	}
	
	/**
	 * Delete this file from the filesystem.
	 * @return true if success.
	 */
	public boolean deleteFile() {
		boolean deleted=false;
		String filename = currentFilename();
		if (filename != null) {
			File ref = new File(filename);
			if (ref.exists())
				deleted = ref.delete();
		}
		if (deleted)
			iostatus(0);
		else
			iostatus(-5);
		return	deleted;
	}
	
	@Override
	public String toString() {
		try {
			String linesep = System.getProperty("line.separator");
			if (linesep == null)
				linesep=	"\012";
			StringBuilder result = new StringBuilder();
			if (!lineSequential && !permanentLineSequential)
				result.append("ORGANIZATION IS SEQUENTIAL").append(linesep);
			else
				result.append("ORGANIZATION IS LINE SEQUENTIAL").append(linesep);
			result.append("ACCESS MODE IS SEQUENTIAL").append(linesep);
			if (optional==true)
				result.append("OPTIONAL").append(linesep);
			if (filenameVariable != null)
				result.append("ASSIGN TO ").append(filenameVariable.getName()).append("=\"").append(filenameVariable.toString().trim()).append("\"").append(linesep);
			else if (getFile()!=null)
				result.append("ASSIGN TO \"").append(getFile().getFilename()).append("\"").append(linesep);
			if (getFile().isOpen())
				result.append("CURRENTLY OPEN").append(linesep);
			else
				result.append("CURRENTLY CLOSED").append(linesep);
			if (externalFile!=null)
				result.append("EXTERNAL").append(linesep);
			if (fileStatus != null)
				result.append("FILE STATUS IS ").append(fileStatus.getName()).append("=").append(fileStatus.toDisplayString())
						.append(linesep);
			else if (priorErrorCode<0) {
				result.append("IMPLICIT FILE STATUS IS ").append(-priorErrorCode).append(linesep);
			} else
				result.append("IMPLICIT FILE STATUS IS ").append(priorErrorCode).append(linesep);
			if (fixed())
				result.append("RECORDING MODE IS FIXED").append(linesep);
			else
				result.append("RECORDING MODE IS VARIABLE").append(linesep);
			if (dependingOn!=null)
				result.append("DEPENDING ON ").append(dependingOn.getName()).append('=').append(dependingOn.toInt())
						.append(linesep);
			if (linageId!=null)
				result.append("LINAGE IS ").append(linageId.getName()).append('=').append(linageId.toInt()).append(" LINES")
						.append(linesep);
			else if (linage > 0)
				result.append("LINAGE IS ").append(linage).append(" LINES").append(linesep);
			if (footingId!=null)
				result.append("WITH FOOTING AT ").append(footingId.getName()).append('=').append(footingId.toInt()).append(linesep);
			else if (footing > 0)
				result.append("WITH FOOTING AT ").append(footing).append(linesep);
			if (topId!=null)
				result.append("LINES AT TOP ").append(topId.getName()).append('=').append(topId.toInt()).append(linesep);
			else if (top > 0)
				result.append("LINES AT TOP ").append(top).append(linesep);
			if (bottomId!=null)
				result.append("LINES AT BOTTOM ").append(bottomId.getName()).append('=').append(bottomId.toInt()).append(linesep);
			else if (bottom > 0)
				result.append("LINES AT BOTTOM ").append(bottom).append(linesep);
			if (blockFrom!=0 || blockTo!=0) {
				if (blockFrom==blockTo)
					result.append("BLOCK CONTAINS ").append(blockFrom).append(" CHARACTERS").append(linesep);
				else
					result.append("BLOCK CONTAINS ").append(blockFrom).append(" TO ").append(blockTo).append(" CHARACTERS")
					.append(linesep);
			}
			// Cases without break fall through, so non-Micro-Focus protocols list every protocol
			// below their own; output is descriptive only.
			switch (protocol) {
			case ACUCOBOL:
				result.append("ACUCOBOL PROTOCOL").append(linesep);
			case IBMV:
				result.append("IBMV PROTOCOL").append(linesep);
			case IBMVB:
				result.append("IBMVB PROTOCOL").append(linesep);
			case SYNCSORT:
				result.append("SYNCSORT PROTOCOL").append(linesep);
			default:
				result.append("ECOBOL PROTOCOL").append(linesep);
				break;
			case MICROFOCUS:
				result.append("MICRO FOCUS PROTOCOL").append(linesep);
				break;
			}
			if (minimum!=-1 || maximum!=-1) {
				if (minimum==maximum)
					result.append("RECORD CONTAINS ").append(minimum).append(" CHARACTERS").append(linesep);
				else
					result.append("RECORD CONTAINS ").append(minimum).append(" TO ").append(maximum).append(" CHARACTERS")
					.append(linesep);
			}
			return	result.toString();
		} catch (RuntimeException t) {
			return "SEQUENTIAL FILE (LOOKUP EXCEPTION OCCURRED)";
		}
	}
	
	/**
	 * Return the linage counter.
	 * @return Linage counter.
	 */
	@Override
	public	final Numeric getLinageCounter() {
		return	new Numeric(getFile().getLinage());
	}

	public	String readCodeset(String convert) {
		final int length = convert.length();
		final StringBuilder result = new StringBuilder(length);
		for (int i=0;i<length;++i) {
			char c = convert.charAt(i);
			try {
				// The CODE-SET string is a 256-entry map indexed by the file byte; bytes outside
				// it become 0. Sign-extended bytes over 127 give large chars and also map to 0.
				c = codeSet.charAt(c);
			} catch (Exception e) {
				c=0;
			}
			result.append(c);
		}
		return	result.toString();
	}
	
	public	byte[] readCodeset(byte[] convert) {
		final int length = convert.length;
		final byte result[] = new byte[length];
		for (int i=0;i<length;++i) {
			char c = (char)convert[i];
			try {
				c = codeSet.charAt(c);
			} catch (Exception e) {
				c=0;
			}
			result[i] = (byte) c;
		}
		return	result;
	}
	
	public	byte[] readCodeset(byte[] convert,int start,int length) {
		if (length > (convert.length-start))
			length =convert.length-start;
		final byte result[] = new byte[length];
		for (int i=0;i<length;++i) {
			char c = (char)convert[start+i]; 
			try {
				c = codeSet.charAt(c);
			} catch (Exception e) {
				c=0;
			}
			result[i] = (byte) c;
		}
		return	result;
	}
	
	public	void readCodesetInPlace(Memory convert,int start,int length) {
		if (length > (convert.getTopOfMemory()-start))
			length = convert.getTopOfMemory()-start;
		for (int i=0;i<length;++i) {
			char c = (char)(convert.getByte(start+i)&0xff);
			try {
				c = codeSet.charAt(c);
			} catch (Exception e) {
				c=0;
			}
			convert.setByte(start+i,(byte)c);
		}
	}
	
	public	String writeCodeset(String convert) {
		final int length = convert.length();
		final StringBuilder result = new StringBuilder(length);
		for (int i=0;i<length;++i) {
			char c = convert.charAt(i);
			// Writing inverts the map: a char's position in codeSet becomes the file byte, and 0
			// when the char is absent.
			final int index = codeSet.indexOf(c);
			result.append( index >= 0 ? (char) index : '\0' );
		}
		return	result.toString();
	}
	
	public	byte[] writeCodeset(byte[] convert) {
		final int length = convert.length;
		final byte result[] = new byte[length];
		for (int i=0;i<length;++i) {
			char c = (char)convert[i];
			final int index = codeSet.indexOf(c);
			result[i] = (byte) ( index >= 0 ? index : 0 ) ;
		}
		return	result;
	}
	
	public	byte[] writeCodeset(byte[] convert,int start,int length) {
		if (length > (convert.length-start))
			length =convert.length-start;
		final byte result[] = new byte[length];
		for (int i=0;i<length;++i) {
			char c = (char)convert[start+i]; 
			final int index = codeSet.indexOf(c);
			result[i] = (byte) ( index >= 0 ? index : 0 ) ;
		}
		return	result;
	}
	
	@Override
	public void finalize() {
		init();
	}	
	
	/**
	 * Write a micro focus header onto an empty file.
	 * @return true if success.
	 */
	protected final boolean writeHeader() {
		if (protocol == Protocol.MICROFOCUS) {
			if (fixed())
				// Only add headers if not fixed length.
				return	true;
			getFile().seek(0);
			byte[] data = MF_header();
			int mylock = getFile().writeLock(0L,data.length);
			getFile().writeNoControl(data,0,data.length);
			getFile().writeUnlock(mylock);
			return	true;
		}
		return	true;
	}
	
	/**
	 * Read and verify a micro focus header.
	 * @return 0 if valid, otherwise an error status.
	 */
	protected final int readHeader() {
		if (protocol == Protocol.MICROFOCUS) {
			if (fixed())
				// Only read headers if not fixed length.
				return	0;
			getFile().seek(0);
			int mylock = getFile().readLock(0L,128);
			byte[] header = new byte[128];
			getFile().read(header,0,128);
			boolean result = MF_header(header);
			getFile().readUnlock(mylock);
			return	result ? 0 : -39 ;
		}
		return	0;
	}
	
	/**
	 * Return the size of the Micro Focus record prefix.
	 * @return Prefix size could be 2 or 4 based on the maximum size.
	 */
	final int MF_prefixSize() {
		// 4 bytes for records of 4K or more, else 2.
			return	maximum >= (4*1024) ?  4 : 2 ;
	}
	
	/**
	 * Micro Focus headers are 128 bytes and describe the file.
	 * @return
	 * Header image as a byte array.
	 */
	protected final byte[] MF_header() {
		byte[] result = new byte[128];
			// 0..3 header prefix, depends on the record prefix size.
			if (maximum < (4*1024) ) {
				result[0] = '0';
				result[1] = '~';
				result[2] = 0;
				result[3] = 0;
			} else {
				result[0] = '0';
				result[1] = 0;
				result[2] = 0;
				result[3] = 0x7C;
			}
			// 4..5 zero.
			result[4] = result[5] = 0;
			// 6..7 zero.
			result[6] = result[7] = 0;
			// 8..21 creation timestamp digits.
			// 22..35 2nd copy.
			Calendar cal = Calendar.getInstance();
			int cen = cal.get(Calendar.YEAR);
			int year = cen-2000;
			int month = cal.get(Calendar.MONTH)+1;
			int date = cal.get(Calendar.DATE);
			// HOUR is the 12-hour field, so the stored time has no AM/PM.
			int hour = cal.get(Calendar.HOUR);
			int min = cal.get(Calendar.MINUTE);
			int sec = cal.get(Calendar.SECOND);
			result[8] = result[22] = (byte)(year/10+'0');
			result[9] = result[23] = (byte)(year%10+'0');
			result[10] = result[24] = (byte)(month/10+'0');
			result[11] = result[25] = (byte)(month%10+'0');
			result[12] = result[26] = (byte)(date/10+'0');
			result[13] = result[27] = (byte)(date%10+'0');
			result[14] = result[28] = (byte)(hour/10+'0');
			result[15] = result[29] = (byte)(hour%10+'0');
			result[16] = result[30] = (byte)(min/10+'0');
			result[17] = result[31] = (byte)(min%10+'0');
			result[18] = result[32] = (byte)(sec/10+'0');
			result[19] = result[33] = (byte)(sec%10+'0');
			result[20] = result[34] = (byte)(cen/10+'0');
			result[21] = result[35] = (byte)(cen%10+'0');
			// 36..37 constant '>'
			result[36] = 0;
			result[37] = '>';
			// 38..39 FILEFORMAT.
			result[38] = 0;
			result[39] = 1;
			if (lowLevel)
				result[39] = 2;
			// 40..43 COMPRESSION byte1=BASIS byte2-4 zero.
			result[40] = 0;
			// The compression chosen for the file header is also used for every data record
			// written afterwards.
			dataCompression = result[41] = (byte) MFFile.CurrentCompression(-1);
			result[42] = 0;
			result[43] = 0;
			// 44..47 PAD & INDEX
			for (int i=44;i<48;++i)
				result[i] = 0;
			// 48..55 Record type independent of alignment.
			result[48] = (byte)(variable() ? 1 : 0 );
			for (int i=49;i<56;++i)
				result[i] = 0;
			// 56..59 maximum size of fd record.
			result[56] = (byte)(maximum/256);
			result[57] = (byte)(maximum&0xff);
			result[58] = 0;
			result[59] = 0;
			// 60..63 minimum size of fd record.
			result[60] = (byte)(minimum/256);
			result[61] = (byte)(minimum&0xff);
			for (int i=62;i<108;++i) {
				result[i] = 0;
			}
			// 76 Low-Level file type indicator.
			if (lowLevel==true)
				result[76] = 4;
			
			result[108] = 'C';
			result[109] = 0;
			result[110] = 31;
			result[111] = -9;
			
			// Remaining are zeroes.
			for (int i=112;i<128;++i)
				result[i] = 0;
		return	result;
	}
	
	/**
	 * Analyze a Micro Focus header, post read.
	 * @param parse Header buffer contents of 128 bytes.
	 * @return true if valid.
	 */
	protected boolean	MF_header(byte[] parse) {
		if (parse[41]!=(byte)0)
			if (MFFile.GetCompression(parse[41])==null)
				return	false;
		if (parse[43]!=(byte)0x03)
			if (parse[43]!=(byte)0x00)
			return	false;
		// An existing header overrides the FD record bounds with the sizes stored in the file.
		maximum = ((parse[56]&0xff)*256)|(parse[57]&0xff);
		minimum =  ((parse[60]&0xff)*256)|(parse[61]&0xff);
		return	minimum <= maximum;
	}
	
	@Override
	public void unlock() {
		try {
			lockRecord.unlockAll();
			iostatus(0);
		} catch( Throwable t ) {
			iostatus(-98);
		}
	}
	
	public void exclusive() {
		try {
			while ( ! lockRecord.exclusive() ) {
				iostatus(-93);
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
			iostatus(0);
		} catch( Throwable t ) {
			iostatus(-98);
		}
	}
	
	public void exclusiveConditionally(){
		try {
			if ( ! lockRecord.exclusive() ) {
				iostatus(-93);
			} else {
				iostatus(0);				
			}
		} catch( Throwable t ) {
			iostatus(-98);
		}
	}
	
	public	void unexclusive() {
		try { 
			lockRecord.unexclusive();
			iostatus(0);
		} catch( Throwable t ) {
			iostatus(-98);
		}
	}
	
	public void flushCache() {
		// Nothing to do.
	}
	
	/**
	 * Set password for the file.
	 * @param identifier Password.
	 * @return this.
	 */
	public seqFile setPassword(final Variable identifier) {
		return	this;
	}
	
	public int getReadSize() {
		return readSize;
	}
	
	/**
	 * Cloning is not supported by this file type.
	 * @throws RuntimeException always.
	 */
	@Override
	public seqFile clone() {
		throw new RuntimeException("Multi browser sessions not supported by this file type.");
	}
	
	public byte getCbSpace() {
		// A zero value means not yet set; each control byte is EBCDIC when DT is "3", otherwise
		// ASCII.
		if (cbSpace == 0) {
			setCbSpace();
		}
		return cbSpace;
	}

	public void setCbSpace() {
		this.cbSpace = "3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0x40 : (byte) 0x20;
	}

	public byte getCbMinus() {
		if (cbMinus == 0) {
			setCbMinus();
		}
		return cbMinus;
	}

	public void setCbMinus() {
		this.cbMinus = "3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0x60 : (byte) 0x2D;
	}

	public byte getCbPlus() {
		if (cbPlus == 0) {
			setCbPlus();
		}
		return cbPlus;
	}

	public void setCbPlus() {
		this.cbPlus = "3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0x4E : (byte) 0x2B;
	}

	public byte getCbCharZero() {
		if (cbCharZero == 0) {
			setCbCharZero();
		}
		return cbCharZero;
	}

	public void setCbCharZero() {
		this.cbCharZero = "3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0xF0 : (byte) 0x30;
	}

	public byte getCbCharOne() {
		if (cbCharOne == 0) {
			setCbCharOne();
		}
		return cbCharOne;
	}

	public void setCbCharOne() {
		this.cbCharOne = "3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0xF1 : (byte) 0x31;
	}

	public byte getCbCharTwo() {
		if (cbCharTwo == 0) {
			setCbCharTwo();
		}
		return cbCharTwo;
	}

	public void setCbCharTwo() {
		this.cbCharTwo = "3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0xF2 : (byte) 0x32;
	}

	public byte getCbCharThree() {
		if (cbCharThree == 0) {
			setCbCharThree();
		}
		return cbCharThree;
	}

	public void setCbCharThree() {
		this.cbCharThree = "3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0xF3 : (byte) 0x33;
	}

	public byte getCbCharFour() {
		if (cbCharFour == 0) {
			setCbCharFour();
		}
		return cbCharFour;
	}

	public void setCbCharFour() {
		this.cbCharFour = "3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0xF4 : (byte) 0x34;
	}

	public byte getCbCharFive() {
		if (cbCharFive == 0) {
			setCbCharFive();
		}
		return cbCharFive;
	}

	public void setCbCharFive() {
		this.cbCharFive = "3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0xF5 : (byte) 0x35;
	}

	public byte getCbCharSix() {
		if (cbCharSix == 0) {
			setCbCharSix();
		}
		return cbCharSix;
	}

	public void setCbCharSix() {
		this.cbCharSix = "3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0xF6 : (byte) 0x36;
	}

	public byte getCbCharSeven() {
		if (cbCharSeven == 0) {
			setCbCharSeven();
		}
		return cbCharSeven;
	}

	public void setCbCharSeven() {
		this.cbCharSeven = "3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0xF7 : (byte) 0x37;
	}

	public byte getCbCharEight() {
		if (cbCharEight == 0) {
			setCbCharEight();
		}
		return cbCharEight;
	}

	public void setCbCharEight() {
		this.cbCharEight = "3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0xF8 : (byte) 0x38;
	}

	public byte getCbCharNine() {
		if (cbCharNine == 0) {
			setCbCharNine();
		}
		return cbCharNine;
	}

	public void setCbCharNine() {
		this.cbCharNine = "3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0xF9 : (byte) 0x39;
	}

	public byte getCbCharA() {
		if (cbCharA == 0) {
			setCbCharA();
		}
		return cbCharA;
	}

	public void setCbCharA() {
		this.cbCharA = "3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0xC1 : (byte) 0x41;
	}

	public byte getCbCharB() {
		if (cbCharB == 0) {
			setCbCharB();
		}
		return cbCharB;
	}

	public void setCbCharB() {
		this.cbCharB = "3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0xC2 : (byte) 0x42;
	}

	public byte getCbCharC() {
		if (cbCharC == 0) {
			setCbCharC();
		}
		return cbCharC;
	}

	public void setCbCharC() {
		this.cbCharC = "3".equals(RuntimeEnvironment.getGlobalParameter("DT")) ? (byte) 0xC3 : (byte) 0x43;
	}
}
