/*
 * Runs a COBOL-style sequential file over a VDB object that keeps its records behind a SQL
 * connection and holds all file state. Each declare overload ends in the String-assignTo variant,
 * which evens out the record lengths and sets vdb up with one non-duplicate "seq" key. The first
 * open runs endDeclare, which sorts the keys and starts the file. Read, write and rewrite each
 * check the open mode before handing off to vdb. The status checks sort vdb's prior error code
 * into OK, at-end and exception ranges.
 */
package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.seqFile;

import java.sql.Connection;
import java.sql.SQLException;

public class VDBSequentialFile extends seqFile {

	/**
	 * Holds the file's declared settings, connection and read position; nearly every method hands
	 * its work to it.
	 */
	VDB vdb = null;

	/**
	 * Only read by toString, which prints EXTERNAL when it is set and NOT-EXTERNAL otherwise; the
	 * copy constructor shares the same reference.
	 */
	private VDBSequentialFile externalFile = null;

	public VDBSequentialFile() {
		super();

		vdb = new VDB("VDBSequentialFile");
	}

	/**
	 * The copy gets a new VDB built from the source's VDB, while externalFile and file are shared
	 * by reference.
	 */
	public VDBSequentialFile(VDBSequentialFile cpy) {
		super();

		this.vdb = new VDB(cpy.vdb);
		this.externalFile = cpy.externalFile;
		this.file = cpy.file;
	}

	@Override
	public VDBSequentialFile clone() {
		return new VDBSequentialFile(this);
	}

	@Override
	public String toString() {
		// Any RuntimeException while building the text, for example from vdb.toString or
		// getFilename, yields the fixed text "SEQUENTIAL FILE" instead.
		try {

			String linesep = System.getProperty("line.separator");
			if (linesep == null)
				linesep = "\n";

			StringBuffer result = new StringBuffer();

			result.append("VDBSequentialFile instance").append(linesep);

			// protocol
			result.append("PROTOCOL IS VDB (ESDS)").append(linesep);

			result.append("ORGANIZATION IS SEQUENTIAL").append(linesep);

			// file stats
			result.append(vdb.toString());

			if (this.file != null) {
				result.append("ASSIGN TO \"").append(getFilename()).append("\"").append(linesep);
			}

			result.append((this.externalFile != null ? "" : "NOT-") + "EXTERNAL").append(linesep);

			return result.toString();

		} catch (RuntimeException t) {

			return "SEQUENTIAL FILE";
		}
	}

	@Override
	public seqFile declare(boolean optional, Variable filenameVariable, int reserve, Variable paddingId,
			char paddingChar, Variable fileStatus, int blockFrom, int blockTo, boolean isRecords, int recordFrom,
			int recordTo, Variable dependingOn, boolean isLabelRecordsOmitted, Variable linageId, int linage,
			Variable footingId, int footing, Variable topId, int top, Variable bottomId, int bottom, String codeSet,
			int newModes) {
		// Stores newModes on the inherited field before handing off, because the overload it calls
		// does not take them.
		this.newModes = newModes;
		return this.declare(optional, filenameVariable, reserve, paddingId, paddingChar, fileStatus, blockFrom, blockTo,
				isRecords, recordFrom, recordTo, dependingOn, isLabelRecordsOmitted, linageId, linage, footingId,
				footing, topId, top, bottomId, bottom, codeSet);
	}

	@Override
	public seqFile declare(boolean optional, Variable filenameVariable, int reserve, Variable paddingId,
			char paddingChar, Variable fileStatus, int blockFrom, int blockTo, boolean isRecords, int recordFrom,
			int recordTo, Variable dependingOn, boolean isLabelRecordsOmitted, Variable linageId, int linage,
			Variable footingId, int footing, Variable topId, int top, Variable bottomId, int bottom, String codeSet) {
		String assignTo = null;
		// The variable is kept for later, and its toString value becomes the assignTo name for the
		// String overload.
		this.filenameVariable = filenameVariable;
		if (filenameVariable != null) {
			assignTo = filenameVariable.toString();
		}
		return this.declare(optional, assignTo, reserve, paddingId, paddingChar, fileStatus, blockFrom, blockTo,
				isRecords, recordFrom, recordTo, dependingOn, isLabelRecordsOmitted, linageId, linage, footingId,
				footing, topId, top, bottomId, bottom, codeSet);
	}

	@Override
	public seqFile declare(boolean optional, String assignTo, int reserve, Variable paddingId, char paddingChar,
			Variable fileStatus, int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo,
			Variable dependingOn, boolean isLabelRecordsOmitted, Variable linageId, int linage, Variable footingId,
			int footing, Variable topId, int top, Variable bottomId, int bottom, String codeSet, int newModes) {
		this.newModes = newModes;
		return this.declare(optional, assignTo, reserve, paddingId, paddingChar, fileStatus, blockFrom, blockTo,
				isRecords, recordFrom, recordTo, dependingOn, isLabelRecordsOmitted, linageId, linage, footingId,
				footing, topId, top, bottomId, bottom, codeSet);
	}

	@Override
	public seqFile declare(boolean optional, String assignTo, int reserve, Variable paddingId, char paddingChar,
			Variable fileStatus, int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo,
			Variable dependingOn, boolean isLabelRecordsOmitted, Variable linageId, int linage, Variable footingId,
			int footing, Variable topId, int top, Variable bottomId, int bottom, String codeSet) {
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer("Hello. ");
		}
		// Any negative record bound becomes -1, meaning unset; a single set bound is then copied
		// to the other, so recordFrom=-5, recordTo=80 gives 80..80, a fixed length.
		if (recordTo < 0) {
			recordTo = -1;
		}

		if (recordFrom < 0) {
			recordFrom = -1;
		}

		if (recordFrom < 0 && recordTo >= 0) {
			recordFrom = recordTo;
		}

		if (recordTo < 0 && recordFrom >= 0) {
			recordTo = recordFrom;
		}

		// With the inherited maximum at 100, recordFrom=120 and recordTo=150 give recordTo=120, so
		// fixed() then reports true.
		if (recordFrom > maximum) {
			recordTo = recordFrom;
		}

		vdb.fileType = FILETYPE.SEQUENTIAL;

		vdb.optional = optional;

		// Only the first non-null name is aliased and kept; later declares leave it alone, and
		// only setFilename replaces it.
		if (assignTo != null && vdb.assignTo == null) {
			vdb.assignTo = aliasFilename(assignTo, true);
		}

		vdb.fileStatus = fileStatus;
		// The same status variable goes to both vdb and the inherited field, so both see the same
		// status codes.
		this.fileStatus = fileStatus;

		vdb.accessMode = ACCESSMODE.SEQUENTIAL;

		// A sequential file is keyed by a single unique "seq" column, which vdb uses to order
		// records.
		vdb.primaryKeyColumn = "seq";
		vdb.isKeyDuplicates[0] = false;

		vdb.blockFrom = blockFrom;
		vdb.blockTo = blockTo;

		vdb.isRecords = isRecords;

		vdb.recordFrom = recordFrom;
		vdb.recordTo = recordTo;
		vdb.dependingOn = dependingOn;

		vdb.keyNameArray[0] = "seq";
		vdb.numberOfKeys = 1;

		return this;
	}

	@Override
	public synchronized boolean isOK() {
		// OK means the prior error code lies in -9..9; for example -10 (as with at-end) and 35
		// both give false.
		int priorErrorCode = vdb.getPriorError();
		return ((priorErrorCode > -10) && (priorErrorCode < 10));
	}

	@Override
	public synchronized boolean isOpen() {
		return !vdb.isOpen(OPENMODE.CLOSED);
	}

	public void executeSql(String sql) {
		vdb.execSQL(sql);
	}

	public void setConnection(Connection sqlConnection) {
		String func = ".setConnection()";

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.fine(VDB.PGM + ".setConnection(): Setting existing " + VDB.toString(sqlConnection));
		}

		vdb.conn = sqlConnection;
		// Any non-null connection is marked ETP-controlled, and passing null clears that mark.
		vdb.ETPcontrolledConnection = (sqlConnection == null) ? false : true;
	}

	public void swap(Variable older, Variable newer) {
		vdb.swap(older, newer);
	}

	/**
	 * Stays true until the first open runs endDeclare; calling endDeclare directly does not clear
	 * it, so that open still runs endDeclare once more.
	 */
	public boolean forgottenEndDeclare = true;

	@Override
	public synchronized seqFile endDeclare() {
		vdb.sortKeys();
		vdb.filteredFilename = vdb.getFilteredFilename();
		// When vdb cannot start the file, the inherited file is cleared, so toString leaves out
		// the ASSIGN line, and the declared status variable gets -92.
		if (!vdb.initFile()) {
			file = null;
			if (vdb.fileStatus != null) {
				vdb.fileStatus.move(-92);
			}
		}
		return this;
	}

	public void resetDefaultAndGlobalFetchSize(int fetchSize) {
		vdb.resetDefaultAndGlobalFetchSize(fetchSize);
	}

	@Override
	public boolean fixed() {
		// Equal bounds mean fixed length; both bounds -1, when no record size was declared, also
		// count as fixed.
		return (vdb.recordFrom == vdb.recordTo);
	}

	@Override
	public boolean variable() {
		return (vdb.recordFrom != vdb.recordTo);
	}

	@Override
	public void setFilename(String assignToParm) {
		vdb.assignTo = assignToParm;
	}

	@Override
	public synchronized boolean open(int mode) {
		if (forgottenEndDeclare) {
			forgottenEndDeclare = false;
			endDeclare();
		}
		String func = ".open()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + ".open(): on [" + vdb.toDesc() + "].");
		}
		return vdb.open(mode);
	}

	@Override
	public synchronized boolean openTimeoutSeconds(int mode, Numeric timeout) {
		String func = ".openTimeoutSeconds()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + ".openTimeoutSeconds(): on [" + vdb.toDesc() + "].");
		}
		return vdb.openTimeoutSeconds(mode, timeout);
	}

	@Override
	public synchronized boolean openTimeoutRetries(int mode, Numeric timeout) {
		String func = ".openTimeoutRetries()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + ".openTimeoutRetries(): on [" + vdb.toDesc() + "].");
		}
		return vdb.openTimeoutRetries(mode, timeout);
	}

	@Override
	public synchronized boolean openTimeoutRetries(int mode) {
		return vdb.openTimeoutRetries(mode);
	}

	@Override
	public synchronized boolean close() {
		// The no-argument close uses mode 0.
		return close(0);
	}

	@Override
	public synchronized boolean close(int mode) {
		String func = ".close()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + ".close(): on [" + vdb.toDesc() + "].");
		}
		return vdb.close(mode);
	}

	@Override
	public boolean deleteFile() {
		String func = ".deleteFile()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + ".deleteFile(): on [" + vdb.toDesc() + "].");
		}
		return vdb.deleteFile();
	}

	@Override
	public boolean read(Variable intoVar, int mode, Numeric timeout) {
		String func = ".read()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + ".read(): on [" + vdb.toDesc() + "].");
		}
		// Reading needs the file open for input or I-O; otherwise the status becomes -47,
		// readState becomes ERROR, and true is returned to mark failure.
		if (vdb == null || !(vdb.isOpen(OPENMODE.OPEN_INPUT) || vdb.isOpen(OPENMODE.OPEN_IO))) {
			vdb.setIOStatus(-47);
			vdb.readState = READSTATE.ERROR;
			return true;
		}

		/*
		 * Gather parameters from mode
		 */
		vdb.readMode = mode >> 8;
		// Bits above the low byte carry the read mode, so mode 0x0203 gives readMode 2 and leaves
		// 3 in mode.
		mode &= 0xFF;

		int fs = 0; // file status
		boolean incrKey = true; // vdb.esdsKey should be incremented

		// The first read after open positions the cursor with startNextPrev first; that read has
		// already found its key, so esdsKey is not moved forward.
		if (vdb.readState == READSTATE.OPEN) { // first access after open
			fs = vdb.startNextPrev(null, 1);
			incrKey = false;
		}
		// Codes of -10 and below mean the positioning or fetch failed, so the read returns true
		// and leaves intoVar unchanged.
		if (fs > -10) {
			fs = vdb.advanceAndRetrieveData(true);
		}

		if (fs <= -10) {
			return true;
		}

		// Only a successful fetch reaches here; the record is copied into intoVar and later reads
		// count as ascending next-reads.
		vdb.updateIntoVarAndLen(intoVar);

		vdb.readState = READSTATE.READNEXT_ASC;

		// After the first read, each successful read moves esdsKey forward by one, as long as it
		// is not negative.
		if (incrKey && vdb.esdsKey >= 0) {
			vdb.esdsKey++;
		}

		return false;
	}

	@Override
	public synchronized boolean read(Variable intoVar) {
		return read(intoVar, 0, null);
	}

	@Override
	public synchronized boolean readNext(Variable intoVar, int mode, Numeric timeout) {
		vdb.browsing = true;
		return read(intoVar, mode, timeout);
	}

	@Override
	public synchronized boolean readNext(Variable intoVar) {
		return readNext(intoVar, 0, null);
	}

	@Override
	public synchronized boolean readPrevious(Variable intoVar, int mode, Numeric timeout) {
		// Sets browsing like readNext but passes mode 0, so any readMode bits in the given mode
		// are dropped.
		vdb.browsing = true;
		return read(intoVar, 0, timeout);
	}

	@Override
	public synchronized boolean readPrevious(Variable intoVar) {
		// Unlike the three-argument form, this overload leaves the browsing flag as it is.
		return read(intoVar, 0, null);
	}

	@Override
	public boolean write(Variable fromVar, int mode, Numeric timeout) {
		// Every write overload drops mode, timeout and print-control arguments and ends in
		// write(Variable).
		return write(fromVar);
	}

	@Override
	public boolean write(Variable data, int mode, Numeric timeout, boolean printSequential) {
		return write(data);
	}

	@Override
	public boolean write(Variable data, boolean printSequential) {
		return write(data);
	}

	@Override
	public boolean writeNoControl(Variable data) {
		return write(data);
	}

	@Override
	public boolean writeNoControl(Variable data, boolean printSequential) {
		return write(data);
	}

	@Override
	public synchronized boolean write(Variable fromVar) {
		String func = VDB.PGM+".write()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + func + ": on [" + vdb.toDesc() + "].");
		}
		// Writing needs the file open for output or I-O; otherwise the status becomes -48 and true
		// is returned.
		if (vdb == null || !(vdb.isOpen(OPENMODE.OPEN_OUTPUT) || vdb.isOpen(OPENMODE.OPEN_IO))) {
			vdb.setIOStatus(-48);
			return true;
		}

		return vdb.insert(fromVar);
	}

	@Override
	public boolean rewrite(Variable data, int mode, Numeric timeout) {
		return rewrite(data);
	}

	@Override
	public boolean rewrite(Variable data, int mode, Numeric timeout, boolean printSequential) {
		return rewrite(data);
	}

	@Override
	public boolean rewrite(Variable fromVar) {
		String func = ".rewrite()";
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(VDB.PGM + ".rewrite(): on [" + vdb.toDesc() + "].");
		}
		// Rewriting needs the file open for I-O only; otherwise the status becomes -49 and true is
		// returned.
		if (vdb == null || !vdb.isOpen(OPENMODE.OPEN_IO)) {
			vdb.setIOStatus(-49);
			return true;
		}
		return vdb.update(fromVar);
	}

	@Override
	public synchronized boolean useException() {
		// Any prior error code whose absolute value is 10 or more counts as an exception, so
		// at-end codes such as -10 and 14 count as well.
		int priorErrorCode = vdb.getPriorError();
		if (priorErrorCode < 0) {
			priorErrorCode = -priorErrorCode;
		}
		return priorErrorCode >= 10;
	}

	@Override
	public synchronized int useException(int specific, int input, int output, int io, int extend) {
		// The choice goes in this order: a non-negative specific code, then the input, output, I-O
		// and extend codes by current open state; -1 means no handler applies.
		if (useException()) {
			if (specific >= 0) {
				return specific;
			}
			if (isInput()) {
				return input;
			}
			if (isOutput()) {
				return output;
			}
			if (isIO()) {
				return io;
			}
			if (isExtend()) {
				return extend;
			}
		}
		return -1;
	}

	@Override
	public synchronized boolean useAtEnd() {
		// Only the codes 10 and 14, with either sign, count as at-end.
		int priorErrorCode = vdb.getPriorError();
		return (priorErrorCode == -10 || priorErrorCode == 10 || priorErrorCode == 14 || priorErrorCode == -14);
	}

	@Override
	public synchronized int useAtEnd(int specific, int input, int output, int io, int extend) {
		if (useAtEnd()) {
			if (specific >= 0) {
				return specific;
			}
			if (isInput()) {
				return input;
			}
			if (isOutput()) {
				return output;
			}
			if (isIO()) {
				return io;
			}
			if (isExtend()) {
				return extend;
			}
		}
		return -1;
	}

	@Override
	public synchronized int useAtEnd(int specific) {
		// A negative specific code gives -1 even when at-end holds.
		if (useAtEnd() && specific >= 0) {
			return specific;
		}
		return -1;
	}

	@Override
	public Object getObject() {
		// No underlying object is exposed, and setPassword below changes nothing.
		return null;
	}

	@Override
	public seqFile setPassword(Variable identifier) {
		return this;
	}

	public boolean supportsTransactions() {
		// Transactions count as supported only when a connection exists and auto-commit is off; a
		// SQLException from the check gives false.
		if (vdb.conn != null) {
			try {
				return (vdb.conn.getAutoCommit() == false);
			} catch (SQLException e) {
				return false;
			}
		}
		return false;
	}
}
