package com.welbenex.pgm.bulkload;

import com.welbenex.pgm.LoadColumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Interface for database-specific bulk loading strategies.
 * Implementations can use native bulk load mechanisms (e.g., PostgreSQL COPY)
 * or fall back to JDBC batch inserts.
 *
 * <p>Lifecycle:
 * <ol>
 *   <li>{@link #initialize} - Set up the loader with table metadata</li>
 *   <li>{@link #addRecord} - Add records one at a time</li>
 *   <li>{@link #finish} - Complete the load and commit</li>
 *   <li>{@link #close} - Clean up resources</li>
 * </ol>
 */
public interface BulkLoader extends AutoCloseable {

    /**
     * Initialize the bulk loader with connection and table metadata.
     *
     * @param conn the database connection
     * @param tableName the qualified table name
     * @param columns the column definitions
     * @param colIdxMap map of column names to parameter indices
     * @throws SQLException if initialization fails
     */
    void initialize(Connection conn, String tableName, List<LoadColumn> columns,
                   Map<String, Integer> colIdxMap) throws SQLException;

    /**
     * Add a single record to the load operation.
     *
     * @param values array of values indexed by parameter position (0-based array)
     *               corresponding to columns list
     * @throws SQLException if adding the record fails
     */
    void addRecord(Object[] values) throws SQLException;

    /**
     * Complete the bulk load operation and commit any pending data.
     *
     * @return the number of records successfully loaded
     * @throws SQLException if completing the load fails
     */
    int finish() throws SQLException;

    /**
     * Close the loader and release any resources (streams, writers, threads).
     * Safe to call multiple times.
     */
    @Override
    void close();

    /**
     * Get a human-readable name for this loader implementation.
     *
     * @return loader name (e.g., "PostgresCopyLoader", "JdbcBatchLoader")
     */
    String getName();

    /**
     * Check if this loader is suitable for the given database connection.
     *
     * @param conn the database connection to check
     * @return true if this loader can be used with the given connection
     */
    boolean supports(Connection conn);
}
