package com.welbenex.pgm.bulkload;

import com.welbenex.pgm.Utils;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Factory for creating appropriate {@link BulkLoader} implementations based on
 * database type and availability of native bulk load mechanisms.
 *
 * <p>Falls back to JDBC batch loading if a database-specific implementation
 * is unavailable.</p>
 *
 * <p>Configuration property:
 * <ul>
 *   <li>load.useBulkLoader (default: false) - Enable database-specific bulk loaders</li>
 *   <li>load.usePostgresCopy (default: true) - Enable PostgreSQL COPY loader</li>
 * </ul>
 * </p>
 */
public class BulkLoaderFactory {

    private BulkLoaderFactory() {
        // Utility class
    }

    /**
     * Check if native bulk load mechanisms are enabled via system property.
     * Default: false (disabled)
     *
     * @return true if bulk load mechanisms should be used
     */
    public static boolean isBulkLoaderEnabled() {
        String property = System.getProperty("load.useBulkLoader", "false");
        return Boolean.parseBoolean(property);
    }

    /**
     * Check if PostgreSQL COPY API is enabled via system property.
     * Default: true (enabled)
     *
     * @return true if PostgreSQL COPY API should be used when available
     */
    private static boolean isPostgresCopyEnabled() {
        String property = System.getProperty("load.usePostgresCopy", "true");
        return Boolean.parseBoolean(property);
    }

    /**
     * Create the most appropriate BulkLoader for the given database connection.
     *
     * <p>Selection priority:</p>
     * <ol>
     *   <li>PostgreSQL COPY loader if database is PostgreSQL and API is available</li>
     *   <li>JDBC batch loader (fallback for all other cases)</li>
     * </ol>
     *
     * @param conn the database connection
     * @return a BulkLoader implementation suitable for the database
     * @throws SQLException if connection metadata cannot be accessed
     */
    public static BulkLoader getLoader(Connection conn) throws SQLException {
        if (conn == null) {
            throw new SQLException("Connection is null");
        }

        String driverName = conn.getMetaData().getDriverName();
        // A null driver name becomes empty, so it never matches postgres and falls through to JDBC
        // batch.
        String driverNameLower = driverName != null ? driverName.toLowerCase() : "";

        // Try PostgreSQL COPY loader first (if enabled and database is PostgreSQL)
        if (driverNameLower.contains("postgres")) {
            // The COPY switch is read only for PostgreSQL drivers; load.useBulkLoader is not
            // consulted here.
            if (isPostgresCopyEnabled()) {
                if (isPostgresCopyAvailable()) {
                    Utils.log(true, "HCI285I",
                        new Object[]{"USING POSTGRESQL COPY LOADER"});
                    return new PostgresCopyLoader();
                }
                // Warning only; execution continues to the JDBC batch loader below.
                Utils.log(true, "HCI285W",
                    new Object[]{"POSTGRESQL COPY UNAVAILABLE - FALLING BACK TO JDBC BATCH"});
            } else {
                Utils.log(true, "HCI285I",
                    new Object[]{"POSTGRESQL COPY DISABLED - USING JDBC BATCH LOADER"});
            }
        }

        // Fallback: JDBC batch loader (works for all databases)
        Utils.log(true, "HCI285I",
            new Object[]{"USING JDBC BATCH LOADER FOR " + (driverName != null ? driverName : "UNKNOWN DATABASE")});
        return new JdbcBatchLoader();
    }

    /**
     * Check if PostgreSQL COPY API classes are available on the classpath.
     * This protects against ClassNotFoundException when the JDBC driver is not present.
     *
     * @return true if PostgreSQL JDBC driver with COPY support is available
     */
    private static boolean isPostgresCopyAvailable() {
        // Both classes must load; either missing means COPY cannot be built reflectively.
        try {
            Class.forName("org.postgresql.copy.CopyManager");
            Class.forName("org.postgresql.core.BaseConnection");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Get a descriptive name for the database type based on the connection metadata.
     *
     * @param conn the database connection
     * @return database type name (e.g., "POSTGRESQL", "ORACLE", "DB2", "UNKNOWN")
     */
    public static String getDatabaseType(Connection conn) {
        try {
            String driverName = conn.getMetaData().getDriverName();
            if (driverName == null) {
                return "UNKNOWN";
            }

            String lower = driverName.toLowerCase();
            // Checked in order, so a driver name matching several keywords gets the first.
            if (lower.contains("postgres")) {
                return "POSTGRESQL";
            } else if (lower.contains("oracle")) {
                return "ORACLE";
            } else if (lower.contains("db2")) {
                return "DB2";
            } else if (lower.contains("mysql") || lower.contains("mariadb")) {
                return "MYSQL";
            } else if (lower.contains("microsoft") || lower.contains("sqlserver")) {
                return "SQLSERVER";
            } else if (lower.contains("h2")) {
                return "H2";
            } else if (lower.contains("derby")) {
                return "DERBY";
            }
            // Unmatched drivers return their raw driver name rather than UNKNOWN.
            return driverName;
        } catch (SQLException e) {
            return "UNKNOWN";
        }
    }
}
