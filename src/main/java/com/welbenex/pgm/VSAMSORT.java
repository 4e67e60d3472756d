/*
 * Runs a SORT step over fixed-length records stored in a SQL table. SYSIN statements are parsed
 * into sort, INCLUDE/OMIT, SUM, INREC and OUTREC settings, and one query returns each record's
 * bytes with computed sort, filter and sum columns. Callers chain setUpDCB, parseSysIn and
 * executePreparedStatement, then call processResultFromQuery, which reads the result set and
 * settings those calls left in the fields. Rows move through fixed-name working-directory files:
 * unsortedOut, then sortedOut when sort fields exist, then outAfterSum and outAfterOutrec when
 * those steps apply. The last file is copied to the output file and may be loaded into a VSAM
 * dataset. SQL and I/O failures in these steps set return code 16 and end the JVM through
 * System.exit.
 */
package com.welbenex.pgm;

import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.ComplexExpression;
import com.welbenex.pgm.sort.IncludeCondition;
import com.welbenex.pgm.sort.SORTExpression;
import com.welbenex.pgm.sort.SORTMessagingService;
import com.welbenex.pgm.sort.SORTSysInParser;
import com.welbenex.pgm.sort.SQLSortExpression;
import com.welbenex.pgm.sort.SortCondition;
import com.welbenex.pgm.sort.SumField;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

public class VSAMSORT {

	/**
	 * Relative names, so every temporary file is created in the process working directory.
	 */
	private static final String UNSORTED_OUTPUT_FILENAME = "unsortedOut";
	private static final String SORTED_OUTPUT_FILENAME = "sortedOut";
	private static final String OUTPUT_AFTER_SUM_FILENAME = "outAfterSum";
	private static final String OUTPUT_AFTER_OUTREC_FILENAME = "outAfterOutrec";
	/**
	 * Buffer size in characters for each BufferedWriter on the temporary files, 256 KiB.
	 */
	private static final int BUFFER_SIZE = 256 * 1024;

	private Charset charset;
	private List<String> sysIn;
	
	//sort fields
	private List<UtilsParser.SortFieldSpec> sortFieldSpecs;
	/**
	 * Built from sortFieldSpecs once the unsorted file exists, then passed with the specs to
	 * HSortComparator.
	 */
	private List<FieldComparator> comparators;

	//sort conditions
	private List<SortCondition> sortConditions;
	/**
	 * May be null, so displayFields and the OMIT check in parseSysIn test for null first.
	 */
	private List<IncludeCondition> includeConditions;
	private List<SumField> sumFields;
	private List<String> inrecFields;
	private List<String> outrecFields;

	/**
	 * Per-sort-field lookup tables, read from the unsorted file only when SortUtils judges there
	 * is room; otherwise empty placeholders, one per sort field spec.
	 */
	private List<HashMap<String, CollationKey>> collationKeys;

	private DCB dcb;
	private String databaseName;
	private String recordType;
	/**
	 * Final output file; its name selects the DCB, and its length gives the output record count.
	 */
	private File fileToWriteResults;
	private ResultSet resultSet;
	/**
	 * True when the DCB organization is VS; it gates disposition printing, statistics logging and
	 * the VSAM load.
	 */
	private boolean writeToVSAM;
	/**
	 * With SUM FIELDS=NONE no sum columns are read, and the SUM step only drops records whose key
	 * repeats the previous one.
	 */
	private boolean sumFieldsNone;
	/**
	 * False only when INCLUDE/OMIT conditions were parsed and an OMIT statement is present; passed
	 * to generateWhereClause.
	 */
	private boolean isInclude;
	private boolean loggingOn;

	/**
	 * Stays 0 on success; each error path sets 16 just before exiting.
	 */
	private int utilRC = 0;        
	/**
	 * Taken from SYSIN, then replaced by the byte length of the last fetched record if any rows
	 * came back.
	 */
	private int inrecLength;
	/**
	 * Starts equal to inrecLength and changes only when OUTREC reports a new length.
	 */
	private int outrecLength;
	/**
	 * COUNT(*) of the whole table, taken before INCLUDE/OMIT filtering.
	 */
	private long numInputRecords;
	private long numOutputRecords;

	private Connection conn;
	private Utils.Disp disposition;
	private SQLSortExpression sqlSortExpression;

	public VSAMSORT(Charset charset, List<String> sysIn,
			String tableName, File fileToWriteResults, Connection conn, boolean loggingOn) {
		this.charset = charset;
		this.sysIn = sysIn;
		this.databaseName = tableName;
		this.fileToWriteResults = fileToWriteResults;
		this.conn = conn;
		this.loggingOn = loggingOn;

		SORTMessagingService.printCharset(charset);
		SORTMessagingService.printCommands(sysIn);
		SORTMessagingService.printDatabaseAndTableNames(System.getProperty("sql.file.url"), tableName);
	}

	/**
	 * The DCB is looked up by the output file's name, so the output file must be set before this
	 * call; returns this for chaining.
	 */
	public VSAMSORT setUpDCB() {
		this.dcb = SortUtils.getDCB(fileToWriteResults.getName());
		this.writeToVSAM = dcb.isOrganization(DCB.Organization.VS);
		this.disposition = Utils.getDisp("sortout");
		SORTMessagingService.printOuptutRecordType(dcb);
		if (writeToVSAM)
			SORTMessagingService.printDisposition(disposition);
		return this;
	}

	/**
	 * Counts the table rows first, then reads SYSIN. Every list executePreparedStatement and
	 * processResultFromQuery use is filled here, so this must run before them.
	 */
	public VSAMSORT parseSysIn() {
		SORTMessagingService.printToSystemOut("Start parsing system input...");

		try {
			this.numInputRecords = getInputRecordsNum(conn, databaseName);
		} catch (SQLException e) {
			utilRC = 16;
			Utils.log(true, "HCI001E",  new Object[] {"Error: Cannot get number of records!"});
			SORTMessagingService.printToSystemOut("Error: Cannot get number of records!");
			System.exit(utilRC);
		} 
		
		this.inrecLength = SORTSysInParser.getRecordLength(sysIn);
		this.recordType = SORTSysInParser.getRecordType(sysIn);

	//	 get sort fields
		List<SORTExpression> sortExpressions = SORTSysInParser.getSortExpressions(sysIn);
		this.sortFieldSpecs = SortUtils.getSortFieldSpecs(sortExpressions);

	//	 get sort conditions
		this.sortConditions = convertToSortCoditions(sortExpressions);
		this.isInclude = true;
		this.includeConditions = SORTSysInParser.parseIncludeCondition(sysIn);
		// OMIT reuses the same parsed conditions and only flips isInclude, which the where clause
		// generator receives.
		if (includeConditions != null && SortUtils.isConditionFound(sysIn, "OMIT")) {
			this.isInclude = false;
		}
		this.sumFields = convertToSumFields(SortUtils.getSumExpressions(SORTSysInParser.getFieldsFor(sysIn, "SUM")));
		this.sumFieldsNone = SortUtils.isConditionFound(sysIn, "SUM FIELDS=NONE");
		this.inrecFields = SORTSysInParser.getFieldsFor(sysIn, "INREC");
		this.outrecFields = SORTSysInParser.getFieldsFor(sysIn, "OUTREC");

		// The query builder reads only these three lists, all copied from the fields set above.
		this.sqlSortExpression = new SQLSortExpression();
		sqlSortExpression.sortConditions = sortConditions;
		sqlSortExpression.includeConditions = includeConditions;
		sqlSortExpression.sumFields = sumFields;

		SORTMessagingService.printToSystemOut("Finished parsing system input");
		SORTMessagingService.printInputLength(inrecLength);

		return this;
	}

	public VSAMSORT executePreparedStatement() {
		// The inner select computes the sortfieldN, wherefieldN and sumfieldN columns beside the
		// record bytes over the INREC-manipulated table. The outer select keeps data first, so
		// extraction can read it as column 1, adds the column names from displayFields, and
		// applies the where clause to those columns.
		String query = String.format("SELECT data %s FROM (SELECT data %s %s %s  FROM %s ) AS mytable %s;",
									 displayFields(),
									 sqlSortExpression.generateSortFields(),
									 sqlSortExpression.generateIncludeFields(),
									 sqlSortExpression.generateSumFields(),
									 SortUtils.getManipulatedTable(inrecFields, databaseName, charset),
									 sqlSortExpression.generateWhereClause(isInclude));
		PreparedStatement preparedStatement = null;

		try {
			preparedStatement = conn.prepareStatement(query);
			this.resultSet = preparedStatement.executeQuery();
		} catch (SQLException e) {
			utilRC = 16;
			Utils.log(true, "HCI001E",  new Object[] {"Error: Cannot execute prepared statement!"});
			System.exit(utilRC);
		} 

		return this;
	}

	/**
	 * Runs the file pipeline over the open result set, then closes the connection in the finally
	 * block. Returns utilRC, which is 0 when every step returned normally.
	 */
	public int processResultFromQuery(long maxMemorySize) {
		long memoryNeeded;
		File file;
		String outFile;
		int batchSize;

		try {
			// Only marks the fixed file names for deletion at JVM exit; the files are created by
			// the later steps.
			allocateTempFiles();

			List<List<Long>> sumFieldsRecords = new ArrayList<>();

			SORTMessagingService.printToSystemOut("Extracting data from database..");
			extractDataAndSumFieldsAfterQuery(resultSet, charset, sumFieldsRecords, sumFieldsNone);

			file = new File(UNSORTED_OUTPUT_FILENAME);
			// The memory estimate is 1.5 times the unsorted file size; for example, 1,000 records
			// of 80 bytes give 80,000 bytes and an estimate of 120,000.
			memoryNeeded = (long) (file.length() * 1.5);
			boolean collationKeysUsed = SortUtils.areCollationKeysUsed(memoryNeeded, numInputRecords);
			if(collationKeysUsed) {
				collationKeys = SortUtils.getCollationKeysForEachSortField(UNSORTED_OUTPUT_FILENAME, 
						inrecLength, sortFieldSpecs, charset, loggingOn, numInputRecords);	
			} else {
				collationKeys = SortUtils.initEmptyCollationKeys(sortFieldSpecs.size());
			}
			comparators = SortUtils.getSortFieldComparators(sortFieldSpecs, charset, collationKeysUsed);

			// With no sort fields the unsorted file, in query order, is used directly as the
			// result.
			if (!sortFieldSpecs.isEmpty()) {
				try {
					SORTMessagingService.printToSystemOut("Start sorting...");
					getSortedOutput(charset, inrecLength);
					SORTMessagingService.printToSystemOut("Finish sorting");
				} catch (IllegalArgumentException iae) {
					Utils.log(true, "HCI001E", new Object[] {iae.getMessage()});
					SORTMessagingService.printToSystemOut("Error: " +iae.getMessage());
					utilRC = 16;
					System.exit(utilRC);
				}
				outFile = SORTED_OUTPUT_FILENAME;
			} else {
				SORTMessagingService.printToSystemOut("Copy data");
				outFile = UNSORTED_OUTPUT_FILENAME;
			}

			// outFile is switched before the SUM step runs so that OUTREC and the final copy read
			// the summed file.
			if (!sumFields.isEmpty() || sumFieldsNone) {
				outFile = OUTPUT_AFTER_SUM_FILENAME;
				getOutputAfterSum(sumFieldsNone, sumFieldsRecords, charset);
			}

			// OUTREC may shrink or grow records, so the output length is reset here and updated by
			// getManipulatedOutput.
			this.outrecLength = this.inrecLength;
			String outBeforeOutRec = outFile;
			if (outrecFields != null) {
				outFile = OUTPUT_AFTER_OUTREC_FILENAME;
				getManipulatedOutput(outBeforeOutRec, outrecFields, charset);
			}

			SortUtils.writeToFile(outFile, fileToWriteResults, outrecLength, loggingOn);

			SORTMessagingService.printToSystemOut("Writing to .dcb...");
			SortUtils.writeToDCB(dcb, outrecLength, recordType, writeToVSAM);

			// For example, an 8,000-byte output file with outrecLength 80 gives 100 output
			// records.
			numOutputRecords = fileToWriteResults.length()/outrecLength;

			if(!writeToVSAM) {
				SortUtils.logStatistics("HSORT", numInputRecords, numOutputRecords);
			}

			// The batch size comes from a system property and defaults to 1 when the property is
			// absent.
			batchSize = Optional.ofNullable(System.getProperty("sql.file.useBatchInsert.batchSize")).map(Integer::new).orElse(1);
			SortUtils.writeOutputToVSAMFileOnCondition(fileToWriteResults, outrecLength, dcb, 
					writeToVSAM, disposition, numInputRecords, charset, batchSize, loggingOn);
		} catch (IOException | SQLException ex) {
			utilRC = 16;
			System.err.print(ex.getMessage());
			System.exit(utilRC);
		} finally {
			try {
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException ex) {
				System.err.print(ex.getMessage());
			}
		}

		return utilRC;
	}

	private void allocateTempFiles(){
		// Covers all four stage files, including ones a run may never create.
		File[] files = new File[]{new File(SORTED_OUTPUT_FILENAME), new File(UNSORTED_OUTPUT_FILENAME),
				new File(OUTPUT_AFTER_SUM_FILENAME), new File(OUTPUT_AFTER_OUTREC_FILENAME)};
		Arrays.stream(files).forEach(file -> file.deleteOnExit());
	}

	private int getInputRecordsNum(Connection conn, String tableName) throws SQLException {
		// The table name is formatted straight into the SQL text, since identifiers cannot be
		// bound as parameters.
		String query = String.format("SELECT COUNT(*) as cnt FROM %s", tableName);
		PreparedStatement ps = conn.prepareStatement(query);
		ResultSet rs = ps.executeQuery();
		// COUNT(*) always yields one row, so a single next() positions on it.
		rs.next();
		return rs.getInt("cnt");
	}

	private String displayFields() {
		// Produces, for example, ", sortfield1, sortfield2, wherefield1" for two sort conditions,
		// one include condition and no sum fields. Each group restarts at 1, and the leading comma
		// follows "data" in the select list.
		StringBuffer sb = new StringBuffer();
		int index = 1;

		if (sortConditions != null) {
			for (SortCondition sc : sortConditions) {
				sb.append(", ");	
				sb.append("sortfield" + (index));
				index++;
			}
		}
		if (includeConditions != null) {
			index = 1;
			for (IncludeCondition ic : includeConditions) {
				sb.append(", ");
				sb.append("wherefield" + index);
				index++;
			}
		}
		if (sumFields != null) {
			index = 1;
			for (SumField sf : sumFields) {
				sb.append(", ");
				sb.append("sumfield" + index);
				index++;
			}
		}

		return sb.toString();
	}

	private void extractDataAndSumFieldsAfterQuery(ResultSet rs, Charset charset,
			List<List<Long>> sumFieldsRecords, boolean sumFieldsNone) throws SQLException, IOException {
		// Records are written back to back without separators, so the file holds fixed-length
		// records that later stages read by byte count.
		try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(UNSORTED_OUTPUT_FILENAME, charset),BUFFER_SIZE);) {
			String data;
			long recordsWritten = 0;
			byte[] varbinary = null;
			while (rs.next()) {
				// The record is decoded and re-encoded with the same charset, so each written
				// record should keep its byte length.
				varbinary = (byte[]) rs.getObject(1);
				data = new String(varbinary, charset);

				bufferedWriter.write(data);
				recordsWritten++;
				if(loggingOn)
					SORTMessagingService.logWrittingRecordsToFile(recordsWritten, UNSORTED_OUTPUT_FILENAME, false);
				// Sum values are kept in result set order, one list per row, matching the row
				// order of the unsorted file.
				if (!sumFieldsNone) {
					sumFieldsRecords.add(getRecordSumFields(rs));
				}
			}
			bufferedWriter.flush();
			if(loggingOn)
				SORTMessagingService.logWrittingRecordsToFile(recordsWritten, UNSORTED_OUTPUT_FILENAME, true);

			// With no rows varbinary stays null and the SYSIN record length is kept.
			if(varbinary != null)
				this.inrecLength = varbinary.length;
		}
	}

	private List<Long> getRecordSumFields(ResultSet rs) throws SQLException {
		List<Long> recordSumFields = new ArrayList<Long>();
		for (int i = 0; i < sumFields.size(); i ++) {
			// Reads sumfield1 to sumfieldN, so list position i matches sumFields position i, which
			// changeData relies on.
			recordSumFields.add(rs.getLong("sumfield" + (i + 1)));
		}
		return recordSumFields;
	}

	private void getSortedOutput(Charset charset, int recordLength) {
		// bigsorter reads and writes records of exactly recordLength bytes; comparator errors
		// surface as IllegalArgumentException, handled by the caller.
		Sorter.serializer(Serializer.fixedSizeRecord(recordLength))
		.comparator(new HSortComparator(sortFieldSpecs, comparators, charset, collationKeys))
		.input(new File(UNSORTED_OUTPUT_FILENAME))
		.output(new File(SORTED_OUTPUT_FILENAME))
		.sort();
	}

	private void getOutputAfterSum(boolean sumFieldsNone, 
			List<List<Long>> sumFieldsRecords, Charset charset) throws SQLException, IOException {
		try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(SORTED_OUTPUT_FILENAME));
				BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(OUTPUT_AFTER_SUM_FILENAME, charset), BUFFER_SIZE);) {
			SORTMessagingService.printToSystemOut("Perform SUM");
			List<String> currentRecordSortFields = new ArrayList<>();

			long recordsWritten = 0;
			// The sorted file still has inrecLength-byte records, because sorting does not change
			// record size.
			byte[] data = new byte[inrecLength];
			// The sums were collected in query order, so each sort key is mapped to a query row
			// holding its sums.
			HashMap<List<String>, Integer> rowBySortFields = new HashMap<>();
			try (BufferedInputStream unsortedInputStream = new BufferedInputStream(new FileInputStream(UNSORTED_OUTPUT_FILENAME))) {
				byte[] unsortedData = new byte[inrecLength];
				int row = 0;
				while (unsortedInputStream.read(unsortedData) != -1) {
					// A key that occurs on several rows is overwritten each time, so the map keeps
					// the last such row's index.
					rowBySortFields.put(getRecordSortFields(new String(unsortedData, charset)), row++);
				}
			}
			// currentRecordSortFields holds the key of the previous record. Only the first record
			// of each run of equal keys is written, so the later duplicates are dropped.
			while ((bufferedInputStream.read(data)) != -1) {
				String record = new String(data, charset);
				List<String> newRecordSortFields = getRecordSortFields(record);

				if (!isMatch(currentRecordSortFields, newRecordSortFields)) {
					String newRecord = getNewRecord(newRecordSortFields, currentRecordSortFields, sumFieldsRecords,
							rowBySortFields.get(newRecordSortFields), sumFieldsNone, record);
					bufferedWriter.write(newRecord);
					recordsWritten++;
					if(loggingOn)
						SORTMessagingService.logWrittingRecordsToFile(recordsWritten, OUTPUT_AFTER_SUM_FILENAME, false);
				}
			}

			bufferedWriter.flush();
			if(loggingOn)
				SORTMessagingService.logWrittingRecordsToFile(recordsWritten, OUTPUT_AFTER_SUM_FILENAME, true);
		}
	}

	private String getNewRecord(List<String> newRecordSortFields, List<String> currentRecordSortFields,
			List<List<Long>> sumFieldsRecords, int index, boolean sumFieldsNone, String oldRecord) {
		// currentRecordSortFields is the caller's list and keeps the last key between calls. On
		// the first call it is empty, so it is filled; afterwards each element is overwritten.
		if (newRecordSortFields.size() != currentRecordSortFields.size()) {
			currentRecordSortFields.addAll(newRecordSortFields);
		} else {
			for (int i = 0; i < newRecordSortFields.size(); i++) {
				currentRecordSortFields.set(i, newRecordSortFields.get(i));
			}
		}

		String record = oldRecord;

		if (!sumFieldsNone) {
			// The sums for a group were computed by the query and stored per input row, so the
			// query row found for the run's sort key selects them.
			record = changeData(oldRecord, sumFieldsRecords.get(index));
		}
		return record;
	}

	private List<String> getRecordSortFields(String record) {
		// fieldStart is 1-based and fieldOffset is the length, so fieldStart 5 and fieldOffset 3
		// take substring(4, 7), characters 5 to 7, counted in decoded characters.
		List<String> newRecordSortFields = new ArrayList<>();
		for (SortCondition sc : sortConditions) {
			String condition = record.substring(sc.expressions.fieldStart - 1,
					sc.expressions.fieldStart + sc.expressions.fieldOffset - 1);
			newRecordSortFields.add(condition);
		}
		return newRecordSortFields;
	}

	private boolean isMatch(List<String> currentSortFields, List<String> newSortFields) {
		// A size mismatch happens before the first record, while the current key list is still
		// empty.
		if (currentSortFields.size() != newSortFields.size()) {
			return false;
		}

		int index = 0;
		for (String currentSortField : currentSortFields) {
			if (!currentSortField.equals(newSortFields.get(index))) {
				return false;
			}
			index++;
		}

		return true;
	}

	private String changeData(String data, List<Long> sumValues) {
		int index = 0;
		for (SumField sumField : sumFields) {
			ComplexExpression expr = sumField.expression;
			// The sum is written as decimal text in place of the field, zero-padded or cut to the
			// field width.
			String sumText = String.format("%0" + expr.fieldOffset + "d", sumValues.get(index));
			// Keeps the low-order digits when the sum is wider than the field: width 5 with sum 42
			// gives "00042", and 1234567 gives "34567".
			sumText = sumText.substring(sumText.length() - expr.fieldOffset);
			// Splices the text over the field, so fieldStart 11 with width 5 keeps characters 1 to
			// 10 and from 16 onward.
			data = data.substring(0, expr.fieldStart - 1) + sumText
					+ data.substring(expr.fieldStart + expr.fieldOffset - 1);
			index++;
		}

		return data;
	}

	private void getManipulatedOutput(String tempOutFileName, List<String> outrecFields, Charset charset) throws IOException {
		try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(tempOutFileName));
				BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(OUTPUT_AFTER_OUTREC_FILENAME, charset), BUFFER_SIZE);) {
			SORTMessagingService.printToSystemOut("Perform OUTREC");
			// One-element array used as an out parameter, so manipulateRecord can report the new
			// record length.
			int[] newLength = new int[1];
			newLength[0] = outrecLength;

			long recordsWritten = 0;
			// Input records are read at the pre-OUTREC length, because outrecLength still equals
			// inrecLength here.
			byte[] data = new byte[outrecLength];
			while ((bufferedInputStream.read(data)) != -1) {
				byte[] outByes = new String(data, charset).getBytes(charset);

				byte[] manipulatedOutBytes = SortUtils.manipulateRecord(outByes, outrecFields, newLength, charset);
				bufferedWriter.write(new String(manipulatedOutBytes, charset));
				recordsWritten++;
				if(loggingOn)
					SORTMessagingService.logWrittingRecordsToFile(recordsWritten, OUTPUT_AFTER_OUTREC_FILENAME, false);
			}
			// The length reported for the last record becomes the output record length for the
			// final copy and the record count.
			outrecLength = newLength[0];

			bufferedWriter.flush();
			if(loggingOn)
				SORTMessagingService.logWrittingRecordsToFile(recordsWritten, OUTPUT_AFTER_OUTREC_FILENAME, true);
		}
	}

	private List<SortCondition> convertToSortCoditions(List<SORTExpression> sortExpressions) {
		List<SortCondition> conditions = new ArrayList<>();
		for (SORTExpression se : sortExpressions) {
			SortCondition sc = new SortCondition();
			// Copies each parsed field into the condition's expressions, keeping the same 1-based
			// start and length.
			sc.expressions.fieldStart = se.fieldStart;
			sc.expressions.fieldOffset = se.fieldOffset;
			sc.expressions.format = se.format;
			sc.expressions.ascending = se.ascending;
			conditions.add(sc);
		}
		return conditions;
	}

	private List<SumField> convertToSumFields(List<SortUtils.SumExpression> sumExpressions) {
		List<SumField> sumFields = new ArrayList<>();
		for (SortUtils.SumExpression se : sumExpressions) {
			SumField sf = new SumField();
			// startIndex is 0-based, and endIndex minus startIndex is the width, so startIndex 10
			// and endIndex 15 give fieldStart 11 and fieldOffset 5.
			sf.expression.fieldStart = se.startIndex + 1;
			sf.expression.fieldOffset = se.endIndex - se.startIndex;
			sf.expression.format = se.format;
			sumFields.add(sf);
		}
		return sumFields;
	}

	public long getNumInputRecords() {
		return numInputRecords;
	}

	public long getNumOutputRecords() {
		return numOutputRecords;
	}

	public int getUtilRC() {
		return utilRC;
	}
}
