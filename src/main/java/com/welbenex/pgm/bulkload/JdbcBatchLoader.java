/*
 * Inserts rows into one table through a single parameterized INSERT built in initialize. Each
 * addRecord row is queued in a JDBC batch, and the batch is executed every batchSize rows. When
 * auto-commit is off, the loader also commits every commitInterval rows. finish executes the
 * partial last batch, commits, and returns the row count the driver reported. Calls must come in
 * the order initialize, addRecord, finish, close; addRecord throws if called before initialize or
 * after finish.
 */
package com.welbenex.pgm.bulkload;

import com.welbenex.pgm.LoadColumn;
import com.welbenex.pgm.Utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * Generic JDBC batch loader that works with any database.
 * Uses prepared statement batching with periodic commit.
 *
 * <p>Configuration properties:
 * <ul>
 *   <li>load.batchSize (default: 1000) - number of records per batch</li>
 *   <li>load.commitInterval (default: 10000) - number of records between commits</li>
 * </ul>
 * </p>
 *
 * <p>This is the baseline implementation that should work for all database types.</p>
 */
public class JdbcBatchLoader implements BulkLoader {

    private Connection conn;
    private String tableName;
    private List<LoadColumn> columns;
    private Map<String, Integer> colIdxMap;
    private PreparedStatement ps;
    private int batchSize;
    private int commitInterval;
    /**
     * Counts rows added, not batches; both the execute check and the commit check are based on it.
     */
    private int batchCount = 0;
    /**
     * Built from driver update counts, so it can differ from batchCount when rows fail or report
     * odd counts.
     */
    private int totalRowsInserted = 0;
    private boolean initialized = false;
    private boolean finished = false;

    /**
     * Get batch size from system property with default of 1000.
     */
    private static int getBatchSize() {
        String property = System.getProperty("load.batchSize", "1000");
        try {
            int size = Integer.parseInt(property);
            // Zero, negative or non-numeric values fall back to the default, e.g. "0" or "abc"
            // gives 1000.
            return size > 0 ? size : 1000;
        } catch (NumberFormatException e) {
            return 1000;
        }
    }

    /**
     * Get commit interval from system property with default of 10000.
     */
    private static int getCommitInterval() {
        String property = System.getProperty("load.commitInterval", "10000");
        try {
            int interval = Integer.parseInt(property);
            // Same fallback rule: "-5" gives 10000.
            return interval > 0 ? interval : 10000;
        } catch (NumberFormatException e) {
            return 10000;
        }
    }

    @Override
    public void initialize(Connection conn, String tableName, List<LoadColumn> columns,
                          Map<String, Integer> colIdxMap) throws SQLException {
        this.conn = conn;
        this.tableName = tableName;
        this.columns = columns;
        this.colIdxMap = colIdxMap;
        this.batchSize = getBatchSize();
        this.commitInterval = getCommitInterval();

        // Build INSERT statement
        StringBuilder sql = new StringBuilder("INSERT INTO ");
        sql.append(tableName).append(" (");

        // Names are added unquoted in list order, so parameter i+1 belongs to columns.get(i). For
        // example, columns A and B on table T give INSERT INTO T (A, B) VALUES (?, ?).
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) sql.append(", ");
            sql.append(columns.get(i).getName());
        }
        sql.append(") VALUES (");

        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) sql.append(", ");
            sql.append("?");
        }
        sql.append(")");

        // Prepared once and reused for every row until close.
        this.ps = conn.prepareStatement(sql.toString());

        Utils.log(true, "HCI285I",
            new Object[]{"JDBC BATCH LOADER INITIALIZED - batchSize=" + batchSize +
                         ", commitInterval=" + commitInterval});

        this.initialized = true;
    }

    @Override
    public void addRecord(Object[] values) throws SQLException {
        if (!initialized) {
            throw new SQLException("JdbcBatchLoader not initialized");
        }
        if (finished) {
            throw new SQLException("JdbcBatchLoader already finished");
        }

        // Set parameters by type
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            int paramIdx = i + 1;
            // values[i] is paired with columns.get(i) by position, so a values array longer than
            // the column list throws IndexOutOfBoundsException.
            String colType = columns.get(i).getType();

            if (value == null) {
                // Nulls are bound with a SQL type taken from the column, because setNull needs a
                // type code.
                setNullByType(ps, paramIdx, colType);
            } else {
                setValueByType(ps, paramIdx, value, colType);
            }
        }

        // Add to batch
        ps.addBatch();
        batchCount++;

        // Execute batch when size reached
        if (batchCount % batchSize == 0) {
            int[] batchResults = ps.executeBatch();
            totalRowsInserted += sumBatchResults(batchResults);
            ps.clearBatch();

            // Commit periodically
            if (batchCount % commitInterval == 0 && !conn.getAutoCommit()) {
                conn.commit();
                Utils.log(false, "HCI285I",
                    new Object[]{"COMMITTED AT RECORD " + batchCount});
            }
        }
    }

    @Override
    public int finish() throws SQLException {
        if (!initialized) {
            throw new SQLException("JdbcBatchLoader not initialized");
        }
        if (finished) {
            // A repeated finish returns the same total without executing or committing again.
            return totalRowsInserted;
        }

        // Execute remaining batch
        if (batchCount % batchSize != 0) {
            int[] batchResults = ps.executeBatch();
            totalRowsInserted += sumBatchResults(batchResults);
            ps.clearBatch();
        }

        // Final commit if not in auto-commit mode
        if (!conn.getAutoCommit()) {
            // Commits everything since the last periodic commit, including the final partial
            // batch.
            conn.commit();
        }

        Utils.log(true, "HCI285I",
            new Object[]{"JDBC BATCH LOAD COMPLETED - " + totalRowsInserted + " ROWS LOADED"});

        finished = true;
        return totalRowsInserted;
    }

    @Override
    public void close() {
        // close does not call finish, so queued rows that were never executed are not sent or
        // committed here.
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
                // Ignored in close()
            }
        }
    }

    @Override
    public String getName() {
        return "JdbcBatchLoader";
    }

    @Override
    public boolean supports(Connection conn) {
        // This is the fallback loader - it supports all databases
        return true;
    }

    /**
     * Set NULL parameter by column type.
     */
    private void setNullByType(PreparedStatement ps, int paramIdx, String colType) throws SQLException {
        // The column type must be non-null, because a switch on a null String throws
        // NullPointerException. All DECIMAL variants map to DECIMAL, and unknown names bind a
        // VARCHAR null.
        switch (colType) {
            case "CHAR" -> ps.setNull(paramIdx, java.sql.Types.CHAR);
            case "VARCHAR" -> ps.setNull(paramIdx, java.sql.Types.VARCHAR);
            case "DATE" -> ps.setNull(paramIdx, java.sql.Types.DATE);
            case "TIME" -> ps.setNull(paramIdx, java.sql.Types.TIME);
            case "TIMESTAMP" -> ps.setNull(paramIdx, java.sql.Types.TIMESTAMP);
            case "DECIMAL", "DECIMALP", "DECIMALZ", "DECIMALE" ->
                ps.setNull(paramIdx, java.sql.Types.DECIMAL);
            case "SMALLINT" -> ps.setNull(paramIdx, java.sql.Types.SMALLINT);
            case "INTEGER" -> ps.setNull(paramIdx, java.sql.Types.INTEGER);
            default -> ps.setNull(paramIdx, java.sql.Types.VARCHAR);
        }
    }

    /**
     * Set parameter value according to its Java type.
     */
    private void setValueByType(PreparedStatement ps, int paramIdx, Object value, String colType)
            throws SQLException {
        // Use instanceof pattern matching for type safety
        if (value instanceof String s) {
            // colType is not used here; the binding follows the value's Java class. Classes not
            // listed, such as Double, go through setObject.
            ps.setString(paramIdx, s);
        } else if (value instanceof BigDecimal bd) {
            ps.setBigDecimal(paramIdx, bd);
        } else if (value instanceof Date dt) {
            ps.setDate(paramIdx, dt);
        } else if (value instanceof Time tm) {
            ps.setTime(paramIdx, tm);
        } else if (value instanceof Timestamp ts) {
            ps.setTimestamp(paramIdx, ts);
        } else if (value instanceof Short sh) {
            ps.setShort(paramIdx, sh);
        } else if (value instanceof Integer i) {
            ps.setInt(paramIdx, i);
        } else if (value instanceof Long l) {
            ps.setLong(paramIdx, l);
        } else if (value instanceof byte[] bytes) {
            ps.setBytes(paramIdx, bytes);
        } else {
            // Fallback to setObject
            ps.setObject(paramIdx, value);
        }
    }

    /**
     * Sum the results from batch execution.
     */
    private static int sumBatchResults(int[] results) {
        int sum = 0;
        for (int result : results) {
            // For example, results {1, 1, SUCCESS_NO_INFO, EXECUTE_FAILED} sum to 3, counting the
            // unknown row as one.
            if (result >= 0) {
                sum += result;
            } else if (result == Statement.SUCCESS_NO_INFO) {
                sum += 1;
            }
            // EXECUTE_FAILED (-3) is not counted
        }
        return sum;
    }
}
