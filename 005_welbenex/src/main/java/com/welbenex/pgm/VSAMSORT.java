package com.welbenex.pgm;

import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.pgm.sort.ComplexExpression;
import com.welbenex.pgm.sort.IncludeCondition;
import com.welbenex.pgm.sort.SORTExpression;
import com.welbenex.pgm.sort.SORTSysInParser;
import com.welbenex.pgm.sort.SQLSortExpression;
import com.welbenex.pgm.sort.SortCondition;
import com.welbenex.pgm.sort.SumField;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class VSAMSORT {

    private static final String name = "VSAMSORT";

    /**
     * Static state is filled in by main and read by the helper methods, so main must set it before
     * calling them.
     */
    private static List<UtilsParser.SortFieldSpec> sortFieldSpecs;
    private static List<SortCondition> sortConditions;
    private static List<IncludeCondition> includeConditions;
    private static List<SumField> sumFields;
    private static List<String> inrecFields;
    private static SortUtils sortUtils;
    private static int inrecLength;
    private static int outrecLength;

    /**
     * Exit status of the run: 0 on success, 8 on any failure handled below.
     */
    public static int utilRC = 0;

    public static void main(String... args) throws ClassNotFoundException {
        // Deploy properties are merged with system properties only when loading them fails.
        if (! Utils.loadUtilProperties("deploy", true)) Utils.mergeUtilPropertiesWithSystem();
        Utils.parseArgs(args);

        // Fall back to UTF-8 when no job charset is configured.
        Charset charset = EBPConfig.getDefaultJobCharset();
        if (charset == null) charset = StandardCharsets.UTF_8;

        Connection conn = null;

        try {
            //read connection params from system properties
            String dbURL = System.getProperty("sql.file.url");
            String user = System.getProperty("sql.file.user");
            String pass = System.getProperty("sql.file.password");

            //create connection
            conn = DriverManager.getConnection(dbURL, user, pass);
            if (conn == null) throw new SQLException("Could not establish connection to the database");

            //prepare output file
            String sortout = Utils.getDSNPath("sortout");
            File fileToWriteResults = new File(sortout);

            //extract database name
            String databaseName = getDatabaseNameFromSortin();

            //read sysin data
            List<String> sysIN = SortUtils.readSysinData();

            // If SYSIN has errors, nothing is queried or written and the return code is 8.
            boolean noJCLErrors = SortUtils.checkForErrors(sysIN);

            if (noJCLErrors) {
                //create new parser
                SORTSysInParser parser = new SORTSysInParser();
                sortUtils = new SortUtils(charset);

                //get input records num
                int numInputRecords = getInputRecordsNum(conn, databaseName);

                //extract data from sysin
                int recordLength = parser.getRecordLength(sysIN);
                String recordType = parser.getRecordType(sysIN);
                List<SORTExpression> sortExpressions = parser.getSortExpressions(sysIN);
                sortFieldSpecs = sortUtils.getSortFieldSpecs(sortExpressions);
                sortConditions = convertToSortCoditions(sortExpressions);
                boolean isInclude = true;
                includeConditions = parser.parseIncludeCondition(sysIN);
                // OMIT turns the parsed conditions into exclusions, but only when include
                // conditions were found.
                if ((includeConditions != null) && SortUtils.isConditionFound(sysIN, "OMIT")) isInclude = false;
                sumFields = convertToSumFields(sortUtils.getSumExpressions(parser.getFieldsFor(sysIN, "SUM")));
                boolean sumFieldsNone = SortUtils.isConditionFound(sysIN, "SUM FIELDS=NONE");
                inrecFields = parser.getFieldsFor(sysIN, "INREC");
                List<String> outrecFields = parser.getFieldsFor(sysIN, "OUTREC");

                //create prepared statement
                SQLSortExpression result = new SQLSortExpression();
                result.sortConditions = sortConditions;
                result.includeConditions = includeConditions;
                result.sumFields = sumFields;
                PreparedStatement st = createPreparedStatementSQLString(conn, databaseName, result, isInclude);

                // Execute the query
                ResultSet rs = st.executeQuery();

                // extract data and sum fields after query
                List<String> unsortedOutput = new ArrayList<>();
                List<List<Long>> sumFieldsRecords = new ArrayList<>();
                // This starts as the SYSIN record length; the query step replaces it with the byte
                // length of the last row read. With zero rows the SYSIN length is kept.
                inrecLength = recordLength;
                extractDataAndSumFieldsAfterQuery(rs, charset, unsortedOutput, sumFieldsRecords, sumFieldsNone);

                //sort
                List<String> sortedOutput = null;
                try {
                    // The sorter cuts the temp file into records of exactly inrecLength bytes, so
                    // every record is expected to have that many bytes.
                    sortedOutput = getSortedOutput(unsortedOutput, charset, inrecLength);
                } catch (IllegalArgumentException iae) {
                    Utils.log(true, "HCI001E", new Object[] { iae.getMessage() });
                    utilRC = 8;
                }
                // utilRC is still 0 here only if the sort succeeded.
                if (utilRC == 0) { //skip the rest if the sort failed
                    //do sum
                    List<String> output = getOutputAfterSum(sortedOutput, sumFieldsNone, sumFieldsRecords);
                    // OUTREC processing may change this length, and the final value becomes the
                    // LRECL.
                    outrecLength = inrecLength;
                    //manipulate
                    output = getManipulatedOutput(output, outrecFields, charset);

                    //write to file
                    sortUtils.writeToFile(output, fileToWriteResults);

                    //save file properties
                    DCB dcb = DCBFactory.getInstance();
                    dcb.setDatasetNamePath(sortout);
                    dcb.loadDCB(false);
                    dcb.setLrecl(outrecLength);
                    // If the record type is not a valid format, whatever record format the DCB
                    // already held is kept.
                    try {
                        dcb.setRecordFormat(recordType);
                    } catch (DCB.InvalidDCBException ignored) {
                    }
                    dcb.setOrientation(DCB.Orientation.NONINDEXED);
                    dcb.setOrganization(DCB.Organization.PS);
                    dcb.saveDCB();

                    //statistics
                    SortUtils.logStatistics(name, numInputRecords, output.size());
                }
            } else {
                utilRC = 8;
            }
        } catch (SQLException ex) {
            utilRC = 8;
            System.err.print(ex.getMessage());
            ex.printStackTrace();
        } catch (IOException e) {
            utilRC = 8;
            System.err.print(e.getMessage());
            e.printStackTrace();
        } finally {
            // The connection is closed on every path, including after SQL or I/O errors.
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.err.print(ex.getMessage());
                ex.printStackTrace();
            }
        }

        // That's it.
        Utils.goodBye(name, utilRC);
        // The process exit code is utilRC.
        System.exit(utilRC);
    }

    private static int getInputRecordsNum(Connection conn, String tableName) throws SQLException {
        // The table name goes into the SQL text because identifiers cannot be bound as parameters.
        String query = String.format("SELECT COUNT(*) as cnt FROM %s", tableName);
        PreparedStatement ps = conn.prepareStatement(query);
        ResultSet rs = ps.executeQuery();

        // COUNT(*) always returns exactly one row.
        rs.next();
        return rs.getInt("cnt");
    }

    /**
     * Get a name for database.
     */
    private static String getDatabaseNameFromSortin() {
        //Get name of the SORTIN file:
        String filepath = Utils.getDSNPathStartingWith("sortin");

        // Convert DSN: lowercase and replace dots with underscores.
        return Paths.get(filepath).getFileName().toString().toLowerCase().replace(".", "_");
    }

    /**
     * Method creates prepared statement that will be used for query.
     * @throws SQLException
     */
    private static PreparedStatement createPreparedStatementSQLString(Connection con, String tableName,
                                                                      SQLSortExpression sortParams, boolean isInclude) throws SQLException {
        String key = "data";

        // "data" is selected first, so getObject(1) reads the record bytes. The outer select
        // refers to the column names from displayFields, so each of them must exist in the inner
        // select.
        String ps = String.format("SELECT %s %s FROM (SELECT %s %s %s %s  FROM %s ) AS mytable %s;", key,
                displayFields(), key, sortParams.generateSortFields(), sortParams.generateIncludeFields(),
                sortParams.generateSumFields(), sortUtils.getManipulatedTable(inrecFields, tableName),
                sortParams.generateWhereClause(isInclude));

        PreparedStatement preparedStatement = con.prepareStatement(ps);

        return preparedStatement;
    }

    /**
     * Method returns all fields that have to be displayed.
     */
    private static String displayFields() {
        // Numbering restarts at 1 for each group. For example, two sort conditions and one sum
        // field give ", sortfield1, sortfield2, sumfield1".
        StringBuffer sb = new StringBuffer();
        int index = 1;
        if (sortConditions != null) {
            for (SortCondition sc : sortConditions) {
                sb.append(", ");
                sb.append("sortfield" + index);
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

    /**
     * Method that extracts data and sum fields after sql query
     * @param rs ResultSet after query
     * @param unsortedOutput list of unsorted record
     * @param sumFieldsRecords sum fields
     * @param sumFieldsNone TRUE if SUM FIELDS=NONE is in sysin
     * @throws SQLException
     */
    private static void extractDataAndSumFieldsAfterQuery(ResultSet rs, Charset charset, List<String> unsortedOutput,
                                                          List<List<Long>> sumFieldsRecords, boolean sumFieldsNone) throws SQLException {

        // This is kept outside the loop so the last row's length is still available after it.
        byte[] varbinary = null;
        while (rs.next()) {
            // Retrieve the VARBINARY value
            varbinary = (byte[]) rs.getObject(1);

            //get data
            String data = new String(varbinary, charset);

            //save data
            unsortedOutput.add(data);

            //get sum fields data from database (if there are any)
            //field data for some particular record
            if (!sumFieldsNone) {
                // One list is added per row, in query order, when sums are used. This keeps the
                // list parallel to unsortedOutput.
                List<Long> recordSumFields = new ArrayList<>();
                //put all sum values for current record inside recordSumFields list
                for (int i = 0; i < sumFields.size(); i++) {
                    // The sum columns are read by alias, in sumFields order.
                    recordSumFields.add(rs.getLong("sumfield" + (i + 1)));
                }
                sumFieldsRecords.add(recordSumFields);
            }
        }

        //save inrec record length
        if (varbinary != null) inrecLength = varbinary.length;
    }

    /**
     * Sorts the output
     * @return sorted list of records
     * @throws IOException
     */
    private static List<String> getSortedOutput(List<String> output, Charset charset, int recordLength) throws IOException {
        //create temp file
        File tempInFile = new File("tempInFile");
        // These fixed names are in the working directory and are deleted when the JVM exits.
        tempInFile.deleteOnExit();

        //write output to temp file
        sortUtils.writeToFileByte(output, tempInFile);

        //sort output
        File tempOutFile = new File("tempOutFile");
        tempOutFile.deleteOnExit();
        Sorter.serializer(Serializer.fixedSizeRecord(recordLength))
                .comparator(new HSortComparator(sortFieldSpecs, charset))
                .input(tempInFile)
                .output(tempOutFile)
                .sort();

        //read sorted output from file
        List<String> sortedOutput = sortUtils.readFileIntoFixedStringArray(tempOutFile, recordLength);

        return sortedOutput;
    }

    /**
     * Method that does sum and returns new output
     * @throws SQLException
     */
    private static List<String> getOutputAfterSum(List<String> records, boolean sumFieldsNone, List<List<Long>> sumFieldsRecods) throws SQLException {
        List<String> output = new ArrayList<>();

        //if there is no SUM configuration at all, return same records
        if(sumFields.isEmpty() && !sumFieldsNone) return records;

        //fields that represent current record
        List<String> currentRecordSortFields = new ArrayList<>();

        // The index advances for every record, including the ones dropped as duplicates, and it
        // selects the sum values for each record.
        int index = 0;

        //iterate through sorted records
        for(String record : records) {
            //fields that represent next record
            List<String> newRecordSortFields = new ArrayList<>();

            //extract NEXT record fields
            for(SortCondition sc : sortConditions) {
                // fieldStart is 1-based and fieldOffset is a length. For example, start 5 and
                // length 3 give substring(4, 7).
                String condition = record.substring((sc.expressions.fieldStart - 1), (sc.expressions.fieldStart) + (sc.expressions.fieldOffset) - 1);
                newRecordSortFields.add(condition);
            }

            //compare CURRENT record and NEXT record
            //if NOT match that means that we added new record in output and next added records have to be summed with sum expressions
            if(!isMatch(currentRecordSortFields, newRecordSortFields)) {
                //copy values from current to new record list
                if(newRecordSortFields.size() != currentRecordSortFields.size()) currentRecordSortFields.addAll(newRecordSortFields);
                else {
                    for(int i = 0; i < newRecordSortFields.size(); i++) {
                        currentRecordSortFields.set(i, newRecordSortFields.get(i));
                    }
                }

                //add line object to list of result lines (after sum) if there is sum configuration in sysin
                if(!sumFieldsNone) record = changeData(record, sumFieldsRecods.get(index));
                output.add(record);
            }

            index++;
        }

        return output;
    }

    /**
     * Method that checks whether two records match.
     * @return TRUE if records match, FALSE otherwise
     */
    private static boolean isMatch(List<String> currentSortFields, List<String> newSortFields) {
        if (currentSortFields.size() != newSortFields.size()) return false;
        int index = 0;
        for (String currentSortField : currentSortFields) {
            if (!currentSortField.equals(newSortFields.get(index))) return false;
            index++;
        }
        return true;
    }

    /**
     * Method that creates new string that represents new updated record after performed sum.
     * @param data current record
     * @param sumValues sum field values for current NEW record
     * @return string of new record
     */
    private static String changeData(String data, List<Long> sumValues) {
        int index = 0;
        for (SumField sumField : sumFields) {
            ComplexExpression expr = sumField.expression;
            // The sum is zero-padded to the field length, and only the rightmost digits are kept.
            // For example, a length of 5 gives 42 -> "00042" and 1234567 -> "34567".
            String sumText = String.format("%0" + expr.fieldOffset + "d", sumValues.get(index));
            sumText = sumText.substring(sumText.length() - expr.fieldOffset);
            // The sum text replaces exactly fieldOffset characters starting at the 1-based
            // fieldStart, so the record length does not change.
            data = data.substring(0, expr.fieldStart - 1) + sumText + data.substring((expr.fieldStart) + (expr.fieldOffset) - 1);
            index++;
        }
        return data;
    }

    /**
     * Method that manipulates output in case there is OUTREC configuration in sysin.
     * @return list of manipulated records
     */
    private static List<String> getManipulatedOutput(List<String> output, List<String> outrecFields, Charset charset) {
        //if not needed, or it's impossible, don't touch the output
        if (outrecFields == null || output == null) return output;

        //array with one element that is used in manipulateRecord function for assigning new length value
        int[] newLength = new int[1];
        // A one-element array lets manipulateRecord report the new record length back to this
        // method.
        newLength[0] = outrecLength;

        //we have OUTREC so manipulate output
        List<String> manipulatedOutput = new ArrayList<>();

        //iterate through list of all records
        for (String out : output) {
            //convert every record to byte array
            byte[] outByes = out.getBytes(charset);

            //get new manipulated record
            byte[] manipulatedOutBytes = sortUtils.manipulateRecord(outByes, outrecFields, newLength);

            //add new manipulated record in manipulatedOutput list
            manipulatedOutput.add(new String(manipulatedOutBytes, charset));
        }

        //set out length to newest value
        outrecLength = newLength[0];

        return manipulatedOutput;
    }

    private static List<SortCondition> convertToSortCoditions(List<SORTExpression> sortExpressions) {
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

    private static List<SumField> convertToSumFields(List<SortUtils.SumExpression> sumExpressions) {
        List<SumField> sumFields = new ArrayList<>();
        for (SortUtils.SumExpression se : sumExpressions) {
            SumField sf = new SumField();
            // startIndex is treated as 0-based and endIndex as exclusive. For example, startIndex
            // 4 and endIndex 9 give fieldStart 5 and a length of 5.
            sf.expression.fieldStart = se.startIndex + 1;
            sf.expression.fieldOffset = se.endIndex - se.startIndex;
            sf.expression.format = se.format;
            sumFields.add(sf);
        }
        return sumFields;
    }

}
