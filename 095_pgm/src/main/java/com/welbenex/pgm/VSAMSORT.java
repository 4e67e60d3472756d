/*
 * Runs a SORT step against a database table. The SYSIN control statements are parsed into sort
 * keys, INCLUDE/OMIT conditions, SUM fields and INREC/OUTREC edits. A SQL query then fetches each
 * record's bytes along with derived columns, and the records are sorted with the bigsorter
 * library, collapsed per sort key for SUM, reshaped by OUTREC and written to the result file.
 * Callers chain setUpDCB, parseSysIn and executePreparedStatement, then call
 * processResultFromQuery, which needs the DCB, the parsed lists and the open ResultSet that the
 * earlier calls leave in fields. When the estimated input size reaches MAX_MEMORY_SIZE, the same
 * steps run over fixed-length temp files in the working directory instead of in-memory lists.
 */
package com.welbenex.pgm;

import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.ComplexExpression;
import com.welbenex.pgm.sort.IncludeCondition;
import com.welbenex.pgm.sort.SORTExpression;
import com.welbenex.pgm.sort.SORTSysInParser;
import com.welbenex.pgm.sort.SQLSortExpression;
import com.welbenex.pgm.sort.SortCondition;
import com.welbenex.pgm.sort.SumField;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * VSAMSORT main class
 *
 */
public class VSAMSORT {
    /**
     * Program name passed to the statistics log.
     */
    private static final String name = "VSAMSORT";
    
    private static final String UNSORTED_OUTPUT_FILENAME = "unsortedOut";
    private static final String SORTED_OUTPUT_FILENAME = "sortedOut";
    private static final String OUTPUT_AFTER_SUM_FILENAME = "outAfterSum";
    private static final String OUTPUT_AFTER_OUTREC_FILENAME = "outAfterOutrec";
    /**
     * Threshold in bytes for record count times record length; at or above it,
     * processResultFromQuery takes the file-based path.
     */
    private static final long MAX_MEMORY_SIZE = 4000000000L; // 4GBs
    
    private Charset charset;
    private List<String> sysIn;
    private List<UtilsParser.SortFieldSpec> sortFieldSpecs;
    private List<FieldComparator> comparators;
    private List<SortCondition> sortConditions;
    private List<IncludeCondition> includeConditions;
    private List<SumField> sumFields;
    private List<String> inrecFields;
    private List<String> outrecFields;
    /**
     * One map per sort field, built from the fetched records and handed to HSortComparator; it
     * must be filled before either getSortedOutput runs.
     */
    private List<HashMap<String, CollationKey>> collationKeys;
    private DCB dcb;
    private String databaseName;
    private String recordType;
    private File fileToWriteResults;
    private ResultSet resultSet;
    /**
     * True when the DCB organization is VS; it decides whether the result file is also written out
     * as VSAM at the end.
     */
    private boolean writeToVSAM;
    private boolean sumFieldsNone;
    private boolean isInclude;
    /**
     * Stays 0 on success; the error paths that exit the JVM set it to 8 first.
     */
    private int utilRC = 0;
    /**
     * Starts as the record length from SYSIN, which feeds the memory estimate, and is then
     * replaced by the byte length of the last record fetched, if any rows came back.
     */
    private int inrecLength;
    /**
     * Length of the final output records; equals inrecLength until OUTREC processing reports a new
     * length.
     */
    private int outrecLength;
    private long numInputRecords;
    private long numOutputRecords;
    private Connection conn;
    private SQLSortExpression sqlSortExpression;
    
    public VSAMSORT(Charset charset, List<String> sysIn, String databaseName,
            File fileToWriteResults, Connection conn) {
        this.charset = charset;
        this.sysIn = sysIn;
        this.databaseName = databaseName;
        this.fileToWriteResults = fileToWriteResults;
        this.conn = conn;
    }
    
    /**
     * Must run before processResultFromQuery, which passes dcb and writeToVSAM to the final VSAM
     * write step; the DCB is looked up by the result file's name.
     */
    public VSAMSORT setUpDCB() {
        dcb = SortUtils.getDCB(fileToWriteResults.getName());
        writeToVSAM = dcb.isOrganization(DCB.Organization.VS);
        return this;
    }
    
    /**
     * Counts the table rows first so the memory estimate is ready, then stores every SYSIN setting
     * in fields; the sort, include and sum lists are also copied into sqlSortExpression, which
     * executePreparedStatement needs.
     */
    public VSAMSORT parseSysIn() {
        // Get number of input records
        try {
            numInputRecords = getInputRecordsNum(conn, databaseName);
        } catch (SQLException e) {
            utilRC = 8;
            Utils.log(true, "HCI001E", new Object[]{"Error: Cannot get number of records!"});
            System.exit(utilRC);
        }
        
        // Parse SYSIN file
        inrecLength = SORTSysInParser.getRecordLength(sysIn);
        recordType = SORTSysInParser.getRecordType(sysIn);
        List<SORTExpression> sortExpressions = SORTSysInParser.getSortExpressions(sysIn);
        sortFieldSpecs = SortUtils.getSortFieldSpecs(sortExpressions);
        sortConditions = convertToSortCoditions(sortExpressions);
        comparators = SortUtils.getSortFieldComparators(sortFieldSpecs, charset);
        isInclude = true;
        includeConditions = SORTSysInParser.parseIncludeCondition(sysIn);
        // isInclude becomes false only when conditions were parsed and the SYSIN text contains
        // OMIT; the flag is later handed to generateWhereClause.
        if (includeConditions != null && SortUtils.isConditionFound(sysIn, "OMIT"))
            isInclude = false;
        sumFields = convertToSumFields(SortUtils.getSumExpressions(SORTSysInParser.getFieldsFor(sysIn, "SUM")));
        // SUM FIELDS=NONE is detected as plain text and makes the SUM pass keep one record per
        // sort key without summing.
        sumFieldsNone = SortUtils.isConditionFound(sysIn, "SUM FIELDS=NONE");
        inrecFields = SORTSysInParser.getFieldsFor(sysIn, "INREC");
        outrecFields = SORTSysInParser.getFieldsFor(sysIn, "OUTREC");
        
        sqlSortExpression = new SQLSortExpression();
        sqlSortExpression.sortConditions = sortConditions;
        sqlSortExpression.includeConditions = includeConditions;
        sqlSortExpression.sumFields = sumFields;
        return this;
    }
    
    /**
     * The inner SELECT computes the sort, include and sum columns next to data. The outer SELECT
     * lists them by the names displayFields builds and applies the WHERE clause, which at that
     * level can refer to columns computed inside. Column 1 of every row is data, which the
     * extraction methods read as bytes.
     */
    public VSAMSORT executePreparedStatement() {
        String ps = String.format("SELECT data %s FROM (SELECT data %s %s %s  FROM %s ) AS mytable %s;",
                displayFields(),
                sqlSortExpression.generateSortFields(),
                sqlSortExpression.generateIncludeFields(),
                sqlSortExpression.generateSumFields(),
                SortUtils.getManipulatedTable(inrecFields, databaseName, charset),
                sqlSortExpression.generateWhereClause(isInclude));
        
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = conn.prepareStatement(ps);
            resultSet = preparedStatement.executeQuery();
        } catch (SQLException e) {
            utilRC = 8;
            Utils.log(true, "HCI001E", new Object[]{"Error: Cannot execute prepared statement!"});
            System.exit(utilRC);
        }
        return this;
    }

    /**
     * Chooses the path by estimating input bytes: 1,000,000 records of 80 bytes is 80,000,000,
     * under MAX_MEMORY_SIZE, so lists are used. Both paths run in the same order: fetch, collation
     * keys, sort, SUM, OUTREC, write, DCB update, statistics, and the optional VSAM write. The
     * returned utilRC is 0 when no error path ran.
     */
    public int processResultFromQuery() {
        try {
            if (numInputRecords * inrecLength < MAX_MEMORY_SIZE) {
                List<String> unsortedOutput = new ArrayList<>();
                List<List<Long>> sumFieldsRecords = new ArrayList<>();
                extractDataAndSumFieldsAfterQuery(resultSet, charset,
                        unsortedOutput, sumFieldsRecords, sumFieldsNone);
                // Keys are built from the unsorted records; by now inrecLength is the length of
                // the fetched records.
                collationKeys = SortUtils.getCollationKeysForSortField(unsortedOutput, inrecLength, sortFieldSpecs, charset);
                List<String> sortedOutput = null;
                try {
                    sortedOutput = getSortedOutput(unsortedOutput, charset, inrecLength);
                } catch (IllegalArgumentException iae) {
                    Utils.log(true, "HCI001E", new Object[]{iae.getMessage()});
                    utilRC = 8;
                    System.exit(utilRC);
                }
                // Sum values were captured in query order, so they are re-paired with the sorted
                // records by record content; records with identical bytes share one map entry, and
                // the last one read wins. With SUM FIELDS=NONE the sum list is empty, so every
                // lookup yields null, and getNewRecord never reads it.
                HashMap<String, List<Long>> sumsByRecord = new HashMap<>();
                for (int i = 0; i < sumFieldsRecords.size(); i++) {
                    sumsByRecord.put(unsortedOutput.get(i), sumFieldsRecords.get(i));
                }
                List<List<Long>> sortedSumFieldsRecords = new ArrayList<>();
                for (String record : sortedOutput) {
                    sortedSumFieldsRecords.add(sumsByRecord.get(record));
                }
                List<String> output = getOutputAfterSum(sortedOutput, sumFieldsNone, sortedSumFieldsRecords);
                // OUTREC starts from the fetched record length and may replace it.
                outrecLength = inrecLength;
                output = getManipulatedOutput(output, outrecFields, charset);
                SortUtils.writeToFile(output, fileToWriteResults, charset);
                SortUtils.writeToDCB(fileToWriteResults.getName(), outrecLength, recordType);
                numOutputRecords = output.size();
                SortUtils.logStatistics(name, numInputRecords, numOutputRecords);
                SortUtils.writeOutputToVSAMFileOnCondition(fileToWriteResults, outrecLength, dcb, writeToVSAM);
            } else {
                // The temp files are only marked for deletion at JVM exit; the later steps create
                // and fill them.
                allocateTempFiles();
                List<List<Long>> sumFieldsRecords = new ArrayList<>();
                extractDataAndSumFieldsAfterQuery(resultSet, charset, sumFieldsRecords, sumFieldsNone);
                collationKeys = SortUtils.getCollationKeysForEachSortField(UNSORTED_OUTPUT_FILENAME, inrecLength, sortFieldSpecs, charset);
                try {
                    getSortedOutput(charset, inrecLength);
                } catch (IllegalArgumentException iae) {
                    Utils.log(true, "HCI001E", new Object[]{iae.getMessage()});
                    utilRC = 8;
                    System.exit(utilRC);
                }
                String outFileAfterSum = SORTED_OUTPUT_FILENAME;
                // The SUM pass runs only when a SUM statement exists; otherwise the sorted file
                // goes on unchanged.
                if (!sumFields.isEmpty() || sumFieldsNone) {
                    outFileAfterSum = OUTPUT_AFTER_SUM_FILENAME;
                    getOutputAfterSum(sumFieldsNone, sumFieldsRecords, charset);
                }
                outrecLength = inrecLength;
                String outFileAfterOutrec = outFileAfterSum;
                if (outrecFields != null) {
                    outFileAfterOutrec = OUTPUT_AFTER_OUTREC_FILENAME;
                    getManipulatedOutput(outFileAfterSum, outrecFields, charset);
                }
                SortUtils.writeToFile(outFileAfterOutrec, fileToWriteResults, outrecLength);
                SortUtils.writeToDCB(fileToWriteResults.getName(), outrecLength, recordType);
                // Output records are fixed length with no separators, so the count is bytes
                // divided by length: 8,000 bytes at 80 bytes each is 100 records.
                numOutputRecords = fileToWriteResults.length() / outrecLength;
                SortUtils.logStatistics(name, numInputRecords, numOutputRecords);
                SortUtils.writeOutputToVSAMFileOnCondition(fileToWriteResults, outrecLength, dcb, writeToVSAM);
            }
        } catch (IOException | SQLException ex) {
            utilRC = 8;
            System.err.print(ex.getMessage());
            System.exit(utilRC);
        } finally {
            // Reached when processing returns normally; a close failure is only printed and does
            // not change the return code.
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

    private void allocateTempFiles() {
        File[] files = {new File(SORTED_OUTPUT_FILENAME),
            new File(UNSORTED_OUTPUT_FILENAME),
            new File(OUTPUT_AFTER_SUM_FILENAME),
            new File(OUTPUT_AFTER_OUTREC_FILENAME)};
        Arrays.stream(files).forEach(file -> file.deleteOnExit());
    }

    /**
     * Runs COUNT(*) on the table and reads the single result row; the count feeds only the memory
     * estimate and the statistics log.
     */
    private int getInputRecordsNum(Connection conn, String tableName) throws SQLException {
        String query = String.format("SELECT COUNT(*) as cnt FROM %s", tableName);
        PreparedStatement ps = conn.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        rs.next();
        return rs.getInt("cnt");
    }

    /**
     * Derives a table name from the file name of the sortin data set path, lowercased and with
     * dots turned to underscores, so a file named A.B.C gives a_b_c.
     */
    private static String getDatabaseNameFromSortin() {
        String filepath = Utils.getDSNPathStartingWith("sortin");
        return Paths.get(filepath).getFileName().toString().toLowerCase().replace(".", "_");
    }
    
    /**
     * Builds the extra outer SELECT columns, each prefixed with a comma to follow data, and
     * numbers each group from 1. Two sort conditions, one include condition and one sum field give
     * ", sortfield1, sortfield2, wherefield1, sumfield1". The sumfieldN numbering must match
     * getRecordSumFields.
     */
    private String displayFields() {
        StringBuffer sb = new StringBuffer();
        int index = 1;
        
        if (sortConditions != null) {
            for (SortCondition sc : sortConditions) {
                sb.append(", ");
                sb.append("sortfield"+index); index++;
            }
        }
        
        if (includeConditions != null) {
            index = 1;
            for (IncludeCondition ic : includeConditions) {
                sb.append(", ");
                sb.append("wherefield"+index); index++;
            }
        }
        
        if (sumFields != null) {
            index = 1;
            for (SumField sf : sumFields) {
                sb.append(", ");
                sb.append("sumfield"+index); index++;
            }
        }
        return sb.toString();
    }
    
    /**
     * Reads every row into memory as a string decoded from the data column. When summing, it
     * stores the row's sum values at the same position, so index i of both lists refers to the
     * same record.
     */
    private void extractDataAndSumFieldsAfterQuery(ResultSet rs, Charset charset,
            List<String> unsortedOutput, List<List<Long>> sumFieldsRecords, boolean sumFieldsNone) throws SQLException {
        byte[] varbinary = null;
        while(rs.next()) {
            varbinary = (byte[]) rs.getObject(1);
            String data = new String(varbinary, charset);
            unsortedOutput.add(data);
            // record sum fields
            if (!sumFieldsNone) {
                sumFieldsRecords.add(getRecordSumFields(rs));
            }
        }
        // Overwrites the SYSIN length with the length of the last row; the later fixed-length
        // steps rely on all rows having this length.
        if (varbinary != null) inrecLength = varbinary.length;
    }
    
    /**
     * File variant that writes each decoded record back to back, with no separator, into the
     * unsorted temp file, which the sort later cuts into inrecLength-byte records. Those
     * boundaries hold only if each string encodes back to inrecLength bytes in charset. Sum values
     * stay in memory in query order, one list per row.
     */
    private void extractDataAndSumFieldsAfterQuery(ResultSet rs, Charset charset,
            List<List<Long>> sumFieldsRecords, boolean sumFieldsNone) throws SQLException, IOException {
        try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(UNSORTED_OUTPUT_FILENAME), charset))) {
            byte[] varbinary = null;
            while(rs.next()) {
                varbinary = (byte[]) rs.getObject(1);
                String data = new String(varbinary, charset);
                bufferedWriter.write(data);
                if (!sumFieldsNone) {
                    sumFieldsRecords.add(getRecordSumFields(rs));
                }
            }
            bufferedWriter.flush();
            if (varbinary != null) inrecLength = varbinary.length;
        }
    }
    
    /**
     * Reads sumfield1 to sumfieldN from the current row, one per configured sum field, in
     * sumFields order, which changeData relies on.
     */
    private List<Long> getRecordSumFields(ResultSet rs) throws SQLException {
        List<Long> recordSumFields = new ArrayList<>();
        for (int i = 0; i < sumFields.size(); i++) {
            recordSumFields.add(rs.getLong("sumfield"+(i+1)));
        }
        return recordSumFields;
    }
    
    /**
     * Even the in-memory path sorts through bigsorter. Records are written as bytes to tempInFile,
     * sorted as fixed-size byte records with HSortComparator and read back as strings. Both temp
     * files sit in the working directory and are deleted at JVM exit.
     */
    private List<String> getSortedOutput(List<String> output, Charset charset, int recordLength) throws IOException {
        File tempInFile = new File("tempInFile");
        tempInFile.deleteOnExit();
        SortUtils.writeToFileByte(output, tempInFile, charset);
        File tempOutFile = new File("tempOutFile");
        tempOutFile.deleteOnExit();
        Sorter
            .serializer(Serializer.fixedSizeRecord(recordLength))
            .comparator(new HSortComparator(sortFieldSpecs, comparators, charset, collationKeys))
            .input(tempInFile)
            .output(tempOutFile)
            .sort();
        List<String> sortedOutput = SortUtils.readFileIntoFixedStringArray(tempOutFile, recordLength, charset);
        return sortedOutput;
    }
    
    /**
     * Sorts unsortedOut into sortedOut on disk; recordLength must be the byte length of each
     * stored record, or the record boundaries shift.
     */
    private void getSortedOutput(Charset charset, int recordLength) {
        Sorter
            .serializer(Serializer.fixedSizeRecord(recordLength))
            .comparator(new HSortComparator(sortFieldSpecs, comparators, charset, collationKeys))
            .input(new File(UNSORTED_OUTPUT_FILENAME))
            .output(new File(SORTED_OUTPUT_FILENAME))
            .sort();
    }
    
    /**
     * Keeps only the first record of each run of records with equal sort-field values, relying on
     * sorted input so that equal keys are adjacent. With SUM FIELDS=NONE that record is kept as
     * is; otherwise its sum fields are overwritten with the values at the same index in
     * sumFieldsRecords. For keys K1, K1, K2 the output holds two records, from positions 0 and 2.
     */
    private List<String> getOutputAfterSum(List<String> records, boolean sumFieldsNone,
            List<List<Long>> sumFieldsRecords) throws SQLException {
        List<String> output = new ArrayList<>();
        if (sumFields.isEmpty() && !sumFieldsNone) return records;
        
        // Starts empty so the first record never matches; getNewRecord fills it and then keeps it
        // at the last emitted key.
        List<String> currentRecordSortFields = new ArrayList<>();
        int index = 0;
        for (String record : records) {
            List<String> newRecordSortFields = getRecordSortFields(record);
            if (!isMatch(currentRecordSortFields, newRecordSortFields)) {
                String newRecord = getNewRecord(newRecordSortFields, currentRecordSortFields, sumFieldsRecords, index, sumFieldsNone, record);
                output.add(newRecord);
            }
            index++;
        }
        return output;
    }
    
    /**
     * File variant of the SUM pass. sumFieldsRecords is in query order while records arrive
     * sorted, so a map from sort-field values to unsorted row number is built first. For a key
     * that repeats in the unsorted file, the last row with that key supplies the sums.
     */
    private void getOutputAfterSum(boolean sumFieldsNone,
            List<List<Long>> sumFieldsRecords, Charset charset) throws SQLException, IOException {
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(SORTED_OUTPUT_FILENAME));
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(OUTPUT_AFTER_SUM_FILENAME), charset))) {
            List<String> currentRecordSortFields = new ArrayList<>();
            int index = 0;
            byte[] data = new byte[inrecLength];
            HashMap<List<String>, Integer> rowBySortFields = new HashMap<>();
            try (BufferedInputStream unsortedInputStream = new BufferedInputStream(new FileInputStream(UNSORTED_OUTPUT_FILENAME))) {
                byte[] unsortedData = new byte[inrecLength];
                int row = 0;
                while (unsortedInputStream.read(unsortedData) != -1) {
                    rowBySortFields.put(getRecordSortFields(new String(unsortedData, charset)), row++);
                }
            }
            while (bufferedInputStream.read(data) != -1) {
                String record = new String(data, charset);
                List<String> newRecordSortFields = getRecordSortFields(record);
                if (!isMatch(currentRecordSortFields, newRecordSortFields)) {
                    String newRecord = getNewRecord(newRecordSortFields, currentRecordSortFields, sumFieldsRecords, rowBySortFields.get(newRecordSortFields), sumFieldsNone, record);
                    bufferedWriter.write(newRecord);
                }
                index++;
            }
            bufferedWriter.flush();
        }
    }
    
    /**
     * Updates the caller's current key list in place. On the first call, while the list is still
     * empty, it fills it; after that it overwrites it element by element. It then returns the
     * record, with sum fields replaced unless SUM FIELDS=NONE.
     */
    private String getNewRecord(List<String> newRecordSortFields, List<String> currentRecordSortFields, List<List<Long>> sumFieldsRecords, 
            int index, boolean sumFieldsNone, String oldRecord) {
        if (newRecordSortFields.size() != currentRecordSortFields.size()) {
            currentRecordSortFields.addAll(newRecordSortFields);
        } else {
            for (int i = 0; i < newRecordSortFields.size(); i++) {
                currentRecordSortFields.set(i, newRecordSortFields.get(i));
            }
        }
        String record = oldRecord;
        if (!sumFieldsNone) {
            record = changeData(oldRecord, sumFieldsRecords.get(index));
        }
        return record;
    }
    
    /**
     * Extracts each sort field by 1-based start and length; for fieldStart 3 and fieldOffset 4 it
     * takes the characters at indexes 2 to 5.
     */
    private List<String> getRecordSortFields(String record) {
        List<String> newRecordSortFields = new ArrayList<>();
        for (SortCondition sc : sortConditions) {
            String condition = record.substring(sc.expressions.fieldStart - 1, sc.expressions.fieldStart + sc.expressions.fieldOffset - 1);
            newRecordSortFields.add(condition);
        }
        return newRecordSortFields;
    }
    
    /**
     * Compares element by element with string equality; lists of different size never match, which
     * is how the empty starting list forces the first record to be emitted.
     */
    private boolean isMatch(List<String> currentSortFields, List<String> newSortFields) {
        if (currentSortFields.size() != newSortFields.size()) return false;
        int index = 0;
        for (String currentSortField : currentSortFields) {
            if (!currentSortField.equals(newSortFields.get(index))) {
                return false;
            }
            index++;
        }
        return true;
    }
    
    /**
     * Writes each sum value over its field, left to right in sumFields order. With fieldStart 5
     * and fieldOffset 4, the value 42 becomes 0042 at indexes 4 to 7, and 123456 is cut to its
     * last four digits, 3456.
     */
    private String changeData(String data, List<Long> sumValues) {
        int index = 0;
        for (SumField sumField: sumFields) {
            ComplexExpression expr = sumField.expression;
            // The decimal text of the sum replaces the field, zero-padded or cut to fieldOffset,
            // so the record length stays the same.
            String sumText = String.format("%0" + expr.fieldOffset + "d", sumValues.get(index));
            sumText = sumText.substring(sumText.length() - expr.fieldOffset);
            data = data.substring(0, expr.fieldStart - 1) +
                    sumText +
                    data.substring(expr.fieldStart + expr.fieldOffset - 1);
            index++;
        }
        return data;
    }
    
    /**
     * Applies the OUTREC edits to each record through SortUtils.manipulateRecord and sets
     * outrecLength to the length it reports, so the write and the DCB use the new length. A null
     * field list or null output passes through unchanged.
     */
    private List<String> getManipulatedOutput(List<String> output, List<String> outrecFields, Charset charset) {
        if (outrecFields == null || output == null) return output;
        // single-element holder that manipulateRecord updates with the new record length
        int[] newLength = new int[1];
        newLength[0] = outrecLength;
        List<String> manipulatedOutput = new ArrayList<>();
        for (String out : output) {
            byte[] outByes = out.getBytes(charset);
            byte[] manipulatedOutBytes = SortUtils.manipulateRecord(outByes, outrecFields, newLength, charset);
            manipulatedOutput.add(new String(manipulatedOutBytes, charset));
        }
        outrecLength = newLength[0];
        return manipulatedOutput;
    }
    
    /**
     * File variant that reads the sum or sorted output in outrecLength-byte chunks, edits each
     * chunk and writes the result to outAfterOutrec. outrecLength is updated only after the whole
     * file is done, so the chunk size stays the input length throughout.
     */
    private void getManipulatedOutput(String tempOutFileName, List<String> outrecFields, Charset charset) throws IOException {
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(tempOutFileName));
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(OUTPUT_AFTER_OUTREC_FILENAME))) {
            int[] newLength = new int[1];
            newLength[0] = outrecLength;
            byte[] data = new byte[outrecLength];
            while (bufferedInputStream.read(data) != -1) {
                byte[] outByes = new String(data).getBytes(charset);
                byte[] manipulatedOutBytes = SortUtils.manipulateRecord(outByes, outrecFields, newLength, charset);
                bufferedWriter.write(new String(manipulatedOutBytes, charset));
            }
            outrecLength = newLength[0];
            bufferedWriter.flush();
        }
    }
    
    /**
     * Copies the start, length, format and direction of each parsed SORT key into a SortCondition,
     * keeping SYSIN order.
     */
    private List<SortCondition> convertToSortCoditions(List<SORTExpression> sortExpressions) {
        List<SortCondition> conditions = new ArrayList<>();
        for (SORTExpression se : sortExpressions) {
            SortCondition sc = new SortCondition();
            sc.expressions.fieldStart = se.fieldStart;
            sc.expressions.fieldOffset = se.fieldOffset;
            sc.expressions.format = se.format;
            sc.expressions.ascending = se.ascending;
            conditions.add(sc);
        }
        return conditions;
    }
    
    /**
     * Converts a 0-based start and exclusive end into the 1-based start and length used elsewhere:
     * startIndex 4 and endIndex 8 give fieldStart 5 and fieldOffset 4, the same bytes 4 to 7.
     */
    private List<SumField> convertToSumFields(List<SortUtils.SumExpression> sumExpressions) {
        List<SumField> sumFields = new ArrayList<>();
        for (SortUtils.SumExpression se : sumExpressions) {
            SumField sf = new SumField();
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

    /**
     * Return code of the run: 0, or 8 when an error path set it.
     */
    public int getUtilRC() {
        return utilRC;
    }
}
