package com.welbenex.pgm;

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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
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

/**
 * VSAMSORT implements some of the VSAM/JCL Sort functionality.
 * The input (SORTIN) is read from a database table named after
 * the SORTIN dataset, which must exist before VSAMSORT is called.
 * The output (SORTOUT) is a text file.
 *
 * The implementation allows creating an SQL statement for the temporary
 * database table. The SQL statement returns the same results as the
 * VSAM JCL Sort would return.
 */
public class VSAMSORT {
    private static final String name = "VSAMSORT";
    private static List<SortCondition> sortConditions;
    private static List<IncludeCondition> includeConditions;
    private static List<SumField> sumFields;
    private static List<String> inrecFields;
    private static SortUtils sortUtils;

    /**
     * Utility return code.
     */
    public static int utilRC = 0;

    /**
     * Main entry point.
     * <p>
     * See {@link Utils#parseArgs(String[])} for expected input parameters
     * (arguments).
     *
     * @param args Expected arguments and the arg format
     */
    public static void main(String... args) throws ClassNotFoundException {
        // When the deploy properties cannot be loaded, the utility falls back to merging its
        // properties with the system properties, so the sql.file.* settings below can still come
        // from the JVM.
        if (!Utils.loadUtilProperties("deploy", true)) {
            Utils.mergeUtilPropertiesWithSystem();
        }

        Utils.parseArgs(args);

        // Charset used both to decode the VARBINARY record column and to re-encode records for
        // OUTREC. UTF-8 is used when the job defines none.
        Charset charset = EBPConfig.getDefaultJobCharset();
        if (charset == null) {
            charset = StandardCharsets.UTF_8;
        }

        Connection conn = null;
        try {
            String dbURL = System.getProperty("sql.file.url");
            String user = System.getProperty("sql.file.user");
            String pass = System.getProperty("sql.file.password");
            conn = DriverManager.getConnection(dbURL, user, pass);

            if (conn == null) {
                throw new SQLException("Could not establish connection to the database");
            }

            String sortout = Utils.getDSNPath("sortout");
            File fileToWriteResults = new File(sortout);
            // The SORTIN table must already exist under this derived name, or the COUNT query
            // below fails with SQLException and RC 8.
            String databaseName = getDatabaseNameFromSortin();

            // Read SYSIN
            List<String> sysIN = SortUtils.readSysinData();

            // Check for errors in SYSIN
            boolean noJCLErrors = SortUtils.checkForErrors(sysIN);
            // When SYSIN has errors, nothing is queried or written and the return code becomes 8.
            if (noJCLErrors) {
                SORTSysInParser parser = new SORTSysInParser();

                // Get number of input records from SORTIN database table
                int numInputRecords = getInputRecordsNum(conn, databaseName);

                int recordLength = parser.getRecordLength(sysIN);
                String recordType = parser.getRecordType(sysIN);

                // Parse Sort Conditions from SYSIN
                sortConditions = convertToSortCoditions(parser.getSortExpressions(sysIN));

                if (utilRC == 0) {
                    sortUtils = new SortUtils(charset);
                    // Parse Include Conditions from SYSIN
                    boolean isInclude = true;
                    includeConditions = parser.parseIncludeCondition(sysIN);
                    // OMIT reuses the parsed include conditions with the WHERE clause inverted.
                    // isInclude turns false only when conditions were parsed and the OMIT keyword
                    // is present.
                    if (includeConditions != null && SortUtils.isConditionFound(sysIN, "OMIT")) {
                        isInclude = false;
                    }
                    // Parse Sum Fields from SYSIN
                    sumFields = convertToSumFields(sortUtils.getSumExpressions(parser.getFieldsFor(sysIN, "SUM")));
                    // Check for "SUM FIELDS=NONE" parameter
                    boolean sumFieldsNone = SortUtils.isConditionFound(sysIN, "SUM FIELDS=NONE");
                    // Parse INREC fields from SYSIN
                    inrecFields = parser.getFieldsFor(sysIN, ("INREC"));
                    // Parse OUTREC fields from SYSIN
                    List<String> outrecFields = parser.getFieldsFor(sysIN, "OUTREC");

                    // Generate the querry
                    SQLSortExpression result = new SQLSortExpression();
                    result.sortConditions = sortConditions;
                    result.includeConditions = includeConditions;
                    result.sumFields = sumFields;
                    // Column aliases built here must line up with the names from displayFields()
                    // and with those read back in getResults(), such as sortfield1 and sumfield1.
                    PreparedStatement st = createPreparedStatementSQLString(conn, databaseName, result, isInclude);
                    ResultSet rs = st.executeQuery();
                    List<String> output = getResults(rs, charset, sumFieldsNone);

                    // Process OUTREC fields and alter the record in place
                    int[] newLength = new int[1];
                    newLength[0] = recordLength;
                    output = getManipulatedOutput(output, outrecFields, charset, newLength);
                    recordLength = newLength[0]; // update
                    writeToFile(output, fileToWriteResults);

                    // Create SORTOUT DCB
                    DCB dcb = DCBFactory.getInstance();
                    dcb.setDatasetNamePath(sortout);
                    // The existing DCB is loaded first so that attributes not set below keep their
                    // stored values.
                    dcb.loadDCB(false);
                    // LRECL is taken after OUTREC processing, so it reflects the reformatted
                    // record length rather than the SYSIN length.
                    dcb.setLrecl(recordLength);
                    // An invalid record type is ignored, which leaves whatever record format
                    // loadDCB() produced.
                    try {
                        dcb.setRecordFormat(recordType);
                    } catch (DCB.InvalidDCBException ignored) {

                    }
                    dcb.setOrientation( DCB.Orientation.NONINDEXED);
                    dcb.setOrganization(DCB.Organization.PS);

                    dcb.saveDCB();

                    SortUtils.logStatistics("VSAMSORT", numInputRecords, output.size());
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
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.err.print(ex.getMessage());
                ex.printStackTrace();
            }
        }
        Utils.goodBye(name, utilRC);
        // The process exit code is the utility return code, so the JCL step sees 0 or 8.
        System.exit(utilRC);
    }

    /**
     * Returns the number of records the input consist of.
     * @param conn Connection object to the embedded database
     * @param tableName Name of the database table the records are stored in
     * @return Returns the number of records int the SORTIN database table
     * @throws SQLException
     */
    private static int getInputRecordsNum(Connection conn, String tableName) throws SQLException {
        // The table name is formatted straight into the SQL text. COUNT(*) always yields exactly
        // one row, so a single next() is enough.
        String query = String.format("SELECT COUNT(*) as cnt FROM %s", tableName);
        PreparedStatement ps = conn.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        rs.next();

        return rs.getInt("cnt");
    }

    /**
     * Get SORTIN filename and convert to valid database name
     * @return Valid database name
     */
    private static String getDatabaseNameFromSortin() {
        // Example: a SORTIN path ending in MY.SORT.IN gives the table name my_sort_in.
        String filepath = Utils.getDSNPathStartingWith("sortin");
        return Paths.get(filepath).getFileName().toString().toLowerCase().replace(".", "_");
    }

    /**
     * Creates SQL statement with a nested SELECT of the following types:
     *      data fields
     *      sort fields
     *      include where fields (only if "INCLUDE" keyword is used, or "OMIT" is used)
     *      sum fields (only if sumFields variable is not empty)
     * @param con Connection to the embedded database
     * @param tableName Name of the database table
     * @param sortParams Sort, include and sum conditions used to build the query
     * @param isInclude Boolean variable to decide whether records with "INCLUDE" or "OMIT"
     * condition are included in the output.
     * @return PreparedStatement with the generated SQL statement
     * @throws SQLException
     */
    private static PreparedStatement createPreparedStatementSQLString(Connection con, String tableName,
                                SQLSortExpression sortParams, boolean isInclude) throws SQLException {
        // The inner SELECT exposes the alias columns for sorting, filtering and summing. The outer
        // SELECT applies WHERE and ORDER BY over them. Column 1 is always data, which getResults()
        // relies on.
        String ps = String.format("SELECT data %s FROM (SELECT data %s %s %s  FROM %s ) AS mytable %s %s ;",
                displayFields(), sortParams.generateSortFields(), sortParams.generateIncludeFields(),
                sortParams.generateSumFields(), sortUtils.getManipulatedTable(inrecFields, tableName),
                sortParams.generateWhereClause(isInclude), sortParams.generateOrderOfSort());
        PreparedStatement preparedStatement = con.prepareStatement(ps);
        return preparedStatement;
    }

    /**
     * Return string to be included in the SELECT part of the SQL
     * @return String with the field names,
     * example: , sortfield1, wherefield1, sumfield1
     */
    private static String displayFields() {
        StringBuffer sb = new StringBuffer();
        int index = 1;

        if (sortConditions != null){
            for (SortCondition sc : sortConditions) {
                sb.append(", ");
                sb.append("sortfield" + index);
                index++;
            }
        }
        if (includeConditions != null){
            index = 1;
            for (IncludeCondition ic : includeConditions) {
                sb.append(", ");
                sb.append("wherefield" + index);
                index++;
            }
        }
        if (sumFields != null){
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
     * Retrieve results after execution of sql query
     * @param rs Result set retrieved from the query result
     * @param charset JCL job charset
     * @param sumFieldsNone Whether "SUM FIELDS=NONE" was given
     * @return Returns the data that will be written to SORTOUT
     * @throws SQLException
     */
    private static List<String> getResults(ResultSet rs, Charset charset, boolean sumFieldsNone) throws SQLException {
        List<String> results = new ArrayList<>();
        // Without SUM, every row is emitted in query order. With SUM FIELDS=NONE or any sum field,
        // only the first row of each run of equal sort keys is kept.
        if (sumFields.isEmpty() && !sumFieldsNone) {
            while (rs.next()) {
                byte[] varbinary = (byte[]) rs.getObject(1);
                String res = new String(varbinary, charset);
                results.add(res);
            }
        } else { // when sumFields are used we eliminate entries with identical sort fields
            // need to filter out records with same sort values
            List<Object> currentSortFields = new ArrayList<>();
            while (rs.next()) {
                byte[] varbinary = (byte[]) rs.getObject(1);
                String data = new String(varbinary, charset);
                List<Object> newSortFields = new ArrayList<>();

                for (int i = 0; i < sortConditions.size(); i++) {
                    // CH keys are compared as strings and all other formats as longs, so equals()
                    // in isMatch() compares like with like.
                    if (sortConditions.get(i).expressions.format.equals("CH")) {
                        newSortFields.add(rs.getString("sortfield" + (i + 1)));
                    } else{
                        newSortFields.add(rs.getLong("sortfield" + (i + 1)));
                    }
                }
                if (!isMatch(currentSortFields, newSortFields)) {
                    // full != check + add all
                    if (currentSortFields.size() != newSortFields.size()) {
                        currentSortFields.addAll(newSortFields);
                    }
                    // update only current new sort fields
                    for (int i = 0; i < newSortFields.size(); i++) {
                        currentSortFields.set(i, newSortFields.get(i));
                    }

                    // replace the sum fields with their totals unless SUM FIELDS=NONE
                    if (!sumFieldsNone) {
                        long[] sumValues = new long[sumFields.size()];
                        for (int i = 0; i < sumFields.size(); i++) {
                            // The kept row takes its totals from its own sumfield columns. Later
                            // rows with the same key are dropped without being read.
                            sumValues[i] = rs.getLong("sumfield" + (i + 1));
                        }

                        // Each sum field is overwritten with its decimal digits as text, spliced
                        // in by position.
                        data = changeData(data, sumValues);
                    }
                    results.add(data);
                }
            }
        }
        return results;
    }

    /**
     * Executes the OUTREC Manipulation according to the OUTREC parameters
     * @param output Input data that would be manipulated
     * @param outrecFields OUTREC parameters that would be executed
     * @param charset JCL job charset used for conversion
     * @param newLength Single-element array holding the record length, updated if
     *                  OUTREC manipulations alter the total length of the record
     * @return The manipulated records, or the input if there is nothing to manipulate
     */
    private static List<String> getManipulatedOutput(List<String> output,
                                                 List<String> outrecFields, Charset charset, int[] newLength) {
        if (outrecFields != null && output != null) {
            List<String> manipulatedOutput = new ArrayList<>();
            for (String out : output) {
                byte[] outByes = out.getBytes(charset);
                byte[] manipulatedOutBytes = sortUtils.manipulateRecord(outByes, outrecFields, newLength);
                manipulatedOutput.add(new String(manipulatedOutBytes, charset));
            }
            return manipulatedOutput;
        }
        return output;
    }

    /**
     * Replace the summed fields in the record with their computed values
     * @param data Record data
     * @param sumValues Computed values of the sum fields, in sum field order
     * @return The record with the sum fields replaced
     */
    private static String changeData(String data, long[] sumValues) {
        int index = 0;
        for (SumField sumField : sumFields) {
            ComplexExpression expr = sumField.expression;
            // fieldStart is 1-based and fieldOffset is the field length. Example: fieldStart 5 and
            // fieldOffset 3 keep characters 0 to 3, insert the value, and resume at index 7. The
            // value is zero-padded or cut to the field length.
            String digits = String.format("%0" + expr.fieldOffset + "d", sumValues[index]);
            digits = digits.substring(digits.length() - expr.fieldOffset);
            data = data.substring(0, expr.fieldStart - 1) + digits
                    + data.substring(expr.fieldStart + expr.fieldOffset - 1);

            index++;
        }
        return data;
    }

    /**
     * Checks if the sort fields are the same as the corresponding fields from
     * the previous record
     * @param currentSortFields Sort field values of the prior record
     * @param newSortFields Sort field values of the current record
     * @return Returns true if the two lists from parameters are the same
     */
    private static boolean isMatch(List<Object> currentSortFields, List<Object> newSortFields) {
        // Different sizes mean no prior record yet, which is the empty list on the first row.
        if (currentSortFields.size() != newSortFields.size()) {
            return false;
        }
        for (int i = 0; i < currentSortFields.size(); i++) {
            // Uses equals(), so a String key and a Long key never compare equal.
            if (!currentSortFields.get(i).equals(newSortFields.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Convert the SJCLParser SORT Expressions to SortUtil SortConditions
     * TODO could possibly join modules
     * @param sortExpressions Parsed SORT expressions
     * @return List<SortCondition> return list of SortConditions
     * @see SORTExpression
     * @see SortCondition
     */
    private static List<SortCondition> convertToSortCoditions(List<SORTExpression> sortExpressions) {
        List<SortCondition> conditions = new ArrayList<>();
        for (SORTExpression se : sortExpressions) {
            SortCondition sc = new SortCondition();
            // Copies the position, length, format and direction field by field into the
            // SortCondition form used for query generation.
            sc.expressions.fieldStart = se.fieldStart;
            sc.expressions.fieldOffset = se.fieldOffset;
            sc.expressions.format = se.format;
            sc.expressions.ascending = se.ascending;
            conditions.add(sc);
        }

        return conditions;
    }

    /**
     * Convert the List of SumExpressions to List of SumFields
     * TODO could possibly join modules
     * @param sumExpressions Parsed SUM expressions
     * @return List<SumField>
     */
    private static List<SumField> convertToSumFields(List<SortUtils.SumExpression> sumExpressions) {
        List<SumField> sumFields = new ArrayList<>();
        for (SortUtils.SumExpression se : sumExpressions) {
            SumField sf = new SumField();
            // Converts a 0-based start index to the 1-based fieldStart used by changeData(). The
            // length is endIndex minus startIndex. Example: startIndex 4 and endIndex 10 give
            // fieldStart 5 and fieldOffset 6.
            sf.expression.fieldStart = se.startIndex + 1;
            sf.expression.fieldOffset = se.endIndex - se.startIndex;
            sf.expression.format = se.format;
            sumFields.add(sf);
        }

        return sumFields;
    }

    /**
     * Write the results in the SORTOUT text file.
     * @param results Results from database after query execution
     * @param fileToWriteResults Path and filename for the output file.
     * @throws IOException
     */
    private static void writeToFile(List<String> results, File fileToWriteResults) throws IOException {
        Charset charset = EBPConfig.getDefaultJobCharset();
        if (charset == null) {
            charset = StandardCharsets.UTF_8;
        }
        try (BufferedWriter out = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(fileToWriteResults), charset))) {
            for (String result : results) {
                // Records are written back to back with no line separator added between them.
                out.write(result);
            }
        }
    }
}
