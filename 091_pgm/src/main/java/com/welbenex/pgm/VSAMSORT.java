/*
 * Runs a sort/include step against a database table. It reads control statements from standard
 * input and parses them into a SELECT over the table named after the sortin dataset. It then
 * writes each returned data value as one line of the sortout file. The connection comes from the
 * sql.file.url, sql.file.user and sql.file.password system properties, and main closes it in its
 * finally block.
 */
package com.welbenex.pgm;

import com.welbenex.ebp.EBPConfig;
import com.welbenex.pgm.sort.IncludeCondition;
import com.welbenex.pgm.sort.SORTSysInParser;
import com.welbenex.pgm.sort.SQLSortExpression;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.io.InputStreamReader;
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

    public static void main(String... args) {
        if (!Utils.loadUtilProperties("deploy")) {
            Utils.mergeUtilPropertiesWithSystem();
        }
        Utils.parseArgs(args);

        // The job charset both decodes each row's bytes and encodes the sortout file; UTF-8 is
        // used when no job charset is configured.
        Charset charset = EBPConfig.getDefaultJobCharset();
        if (charset == null) {
            charset = StandardCharsets.UTF_8;
        }

        Connection conn = null;

        try {
            String databaseURL = System.getProperty("sql.file.url");
            String user = System.getProperty("sql.file.user");
            String password = System.getProperty("sql.file.password");
            conn = DriverManager.getConnection(databaseURL, user, password);
            if (conn == null) {
                throw new SQLException("Could not establish connection to the database");
            }

            // Get the SORTOUT FILE and database name
            String sortoutFilePath = Utils.getDSNPath("sortout");
            File fileToWriteResults = new File(sortoutFilePath);
            String databaseName = getDatabaseNameFromSortin();

            // All of standard input is read before parsing, so the control statements must be
            // followed by end of input.
            List<String> sysIN = readSysinData();
            SORTSysInParser parser = new SORTSysInParser();
            SQLSortExpression result = parser.parseSYSInLines(sysIN);

            // Execute SQL and write result to a file
            PreparedStatement st = createPreparedStatementSQLString(conn, databaseName, result);
            ResultSet rs = st.executeQuery();
            // FileOutputStream truncates an existing sortout file, and try-with-resources closes
            // and flushes the writer even when reading rows throws.
            try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileToWriteResults), charset))){
                while (rs.next()) {
                    // The first column is cast to byte[], so a driver that returns another type
                    // for it makes this throw ClassCastException.
                    byte[] varbinary = (byte[]) rs.getObject(1);
                    out.write(new String(varbinary, charset));
                    // Each row ends with the platform line separator written by newLine.
                    out.newLine();
                }
            }
        } catch (SQLException ex) {
            // Errors are printed and rethrown unchecked, so the process exits with a failure status.
            System.err.print(ex.getMessage());
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } catch (IOException e) {
            System.err.print(e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            } catch (SQLException ex) {
                // A failure while closing is only printed, so it never replaces the exception
                // thrown from the try block.
                System.err.print(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Example: a sortin path ending in MY.SORT.IN gives the table name my_sort_in; only the last
     * path element is used, lowercased, with every dot replaced by an underscore.
     */
    private static String getDatabaseNameFromSortin() {
        String filepath = Utils.getDSNPathStartingWith("sortin");
        return Paths.get(filepath).getFileName().toString().toLowerCase().replace(".", "_");
    }

    /**
     * Collects every line until end of stream; this InputStreamReader decodes with the platform
     * default charset, not the job charset, and closing the reader also closes System.in.
     */
    private static List<String> readSysinData() throws IOException {
        List<String> result = new ArrayList<>();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in))) {
            String line = null;
            while ((line = br.readLine()) != null) {
                result.add(line);
            }
        }

        return result;
    }

    /**
     * Wraps a subquery that adds the computed sort and include columns next to data. Example: sort
     * key 1,5,CH,A and one include give select CAST(SUBSTRING(data, 1, 5) AS char(5)) AS
     * sortfield1, then the include column, then data as data from my_sort_in, filtered by WHERE
     * wherefield1 = ? with the include's value bound.
     */
    private static PreparedStatement createPreparedStatementSQLString(Connection con, String tableName,
                                                                      SQLSortExpression sortParams) throws SQLException {
        String ps = String.format("SELECT data from (select %s %s data as data from %s ) AS mytable WHERE %s ;",
                sortParams.generateSortFields(),
                sortParams.generateIncludeFields(),
                tableName, sortParams.generateWhereClause());

        PreparedStatement preparedStatement = con.prepareStatement(ps);
        // Parameters are numbered from 1 in list order, the same order in which
        // generateWhereClause emits its ? marks, so the two must stay in step.
        int index = 1;
        for (IncludeCondition include : sortParams.includeConditions) {
            preparedStatement.setString(index, include.expression.comparisonValue);
            index++;
        }

        return preparedStatement;
    }
}
