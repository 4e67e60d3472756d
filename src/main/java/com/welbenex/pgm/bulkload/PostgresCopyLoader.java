package com.welbenex.pgm.bulkload;

import com.welbenex.pgm.LoadColumn;
import com.welbenex.pgm.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * PostgreSQL COPY API bulk loader.
 * Uses PostgreSQL's native COPY command.
 *
 * <p>This loader leverages the PostgreSQL JDBC driver's CopyManager API to perform
 * bulk data loads using the COPY protocol. The data is streamed through a pipe
 * to a background thread while records are written in COPY text format.</p>
 *
 * <p>Requirements:
 * <ul>
 *   <li>PostgreSQL JDBC driver with COPY support</li>
 * </ul>
 * </p>
 *
 * <p>Thread safety: This implementation spawns a background thread for streaming.
 * The loader must be properly closed to avoid resource leaks.</p>
 */
public class PostgresCopyLoader implements BulkLoader {

    private static final String DELIMITER = "\t"; // Tab character
    private static final String NULL_STRING = "\\N"; // PostgreSQL NULL representation
    private static final String COPY_MANAGER_CLASS = "org.postgresql.copy.CopyManager";
    private static final String BASE_CONNECTION_CLASS = "org.postgresql.core.BaseConnection";

    private Connection conn;
    private String tableName;
    private List<LoadColumn> columns;
    private Map<String, Integer> colIdxMap;
    private Object copyManager; // CopyManager instance, held as Object for reflection
    private Method copyInMethod;
    private PipedOutputStream pipedOut;
    private PipedInputStream pipedIn;
    private Writer writer;
    private ExecutorService executor;
    private Future<Long> copyFuture;
    private int recordCount = 0;
    private boolean initialized = false;
    private boolean finished = false;

    @Override
    public void initialize(Connection conn, String tableName, List<LoadColumn> columns,
                          Map<String, Integer> colIdxMap) throws SQLException {
        this.conn = conn;
        this.tableName = tableName;
        this.columns = columns;
        this.colIdxMap = colIdxMap;

        try {
            // Load CopyManager class via reflection
            Class<?> copyManagerClass = Class.forName(COPY_MANAGER_CLASS);
            Class<?> baseConnectionClass = Class.forName(BASE_CONNECTION_CLASS);

            // Unwrap connection and create CopyManager
            Object baseConn = conn.unwrap(baseConnectionClass);
            Constructor<?> copyManagerCtor = copyManagerClass.getConstructor(baseConnectionClass);
            this.copyManager = copyManagerCtor.newInstance(baseConn);

            // Get copyIn method
            this.copyInMethod = copyManagerClass.getMethod("copyIn", String.class, InputStream.class);

            // Create piped streams for streaming data to COPY
            this.pipedOut = new PipedOutputStream();
            // The pipe buffers 1 MB. When full, writes block until the consumer thread reads, so
            // the COPY task must already be running.
            this.pipedIn = new PipedInputStream(pipedOut, 1024 * 1024); // 1MB buffer
            this.writer = new OutputStreamWriter(pipedOut, StandardCharsets.UTF_8);

            // Build COPY command
            StringBuilder colList = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) colList.append(", ");
                colList.append(columns.get(i).getName());
            }

            String copyCommand = String.format(
                "COPY %s (%s) FROM STDIN WITH (FORMAT text, DELIMITER E'\\t', NULL '%s')",
                tableName, colList, NULL_STRING
            );

            Utils.log(true, "HCI285I",
                new Object[]{"POSTGRES COPY LOADER INITIALIZED"});
            Utils.log(false, "HCI285I",
                new Object[]{"COPY COMMAND: " + copyCommand});

            // Start background thread to execute COPY command
            this.executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "PostgresCopyLoader-Consumer");
                t.setDaemon(true);
                return t;
            });

            final String cmd = copyCommand;
            final Object cm = copyManager;
            final Method copyIn = this.copyInMethod;
            final PipedInputStream pIn = pipedIn;

            // COPY starts at once and reads the pipe until the writer side closes in finish.
            this.copyFuture = executor.submit(() -> {
                try {
                    Object result = copyIn.invoke(cm, cmd, pIn);
                    return (Long) result;
                } catch (Exception e) {
                    try {
                        pIn.close();
                    } catch (IOException ce) {
                        e.addSuppressed(ce);
                    }
                    throw new RuntimeException("COPY operation failed", e);
                }
            });

            this.initialized = true;

        } catch (ClassNotFoundException e) {
            throw new SQLException("PostgreSQL JDBC driver not found. " +
                "Ensure postgresql driver is in the classpath.", e);
        } catch (IOException e) {
            throw new SQLException("Failed to initialize PostgresCopyLoader", e);
        } catch (ReflectiveOperationException e) {
            throw new SQLException("Failed to initialize PostgresCopyLoader via reflection", e);
        }
    }

    @Override
    public void addRecord(Object[] values) throws SQLException {
        if (!initialized) {
            throw new SQLException("PostgresCopyLoader not initialized");
        }
        if (finished) {
            throw new SQLException("PostgresCopyLoader already finished");
        }

        try {
            StringBuilder line = new StringBuilder();
            // Values are written in array order and must match the column list in the COPY
            // command.
            for (int i = 0; i < values.length; i++) {
                if (i > 0) line.append(DELIMITER);

                Object value = values[i];
                if (value == null) {
                    line.append(NULL_STRING);
                } else {
                    // Escape the value for COPY format
                    line.append(escapeCopyValue(value));
                }
            }
            line.append("\n");

            writer.write(line.toString());
            recordCount++;

            // Periodic flush
            if (recordCount % 10000 == 0) {
                writer.flush();
            }

        } catch (IOException e) {
            throw new SQLException("Failed to write record to COPY stream", e);
        }
    }

    @Override
    public int finish() throws SQLException {
        if (!initialized) {
            throw new SQLException("PostgresCopyLoader not initialized");
        }
        if (finished) {
            return recordCount;
        }

        try {
            // Close the writer to signal end of data
            writer.flush();
            writer.close();
            pipedOut.close();

            // Wait for COPY to complete
            long rowsLoaded = copyFuture.get();

            // Commit if needed
            if (!conn.getAutoCommit()) {
                conn.commit();
            }

            Utils.log(true, "HCI285I",
                new Object[]{"POSTGRES COPY COMPLETED - " + rowsLoaded + " ROWS LOADED"});

            this.finished = true;
            // Narrowed to int; counts above Integer.MAX_VALUE wrap.
            return (int) rowsLoaded;

        } catch (IOException e) {
            throw new SQLException("Failed to complete COPY operation", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("COPY operation interrupted", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException) {
                throw (SQLException) cause;
            }
            throw new SQLException("COPY operation failed", cause);
        }
    }

    @Override
    public void close() {
        try {
            // Closing the pipe unblocks a COPY thread still waiting on input if finish was never
            // called.
            if (writer != null) {
                writer.close();
            }
            if (pipedOut != null) {
                pipedOut.close();
            }
            if (pipedIn != null) {
                pipedIn.close();
            }
        } catch (IOException e) {
            // Ignored in close()
        }

        if (executor != null) {
            executor.shutdown();
            try {
                // Waits at most 5 seconds, then interrupts the consumer.
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public String getName() {
        return "PostgresCopyLoader";
    }

    @Override
    public boolean supports(Connection conn) {
        try {
            String driverName = conn.getMetaData().getDriverName();
            return driverName != null && driverName.toLowerCase().contains("postgres");
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Escape a value for PostgreSQL COPY text format.
     * Backslash, newline, carriage return and tab are backslash-escaped.
     */
    private String escapeCopyValue(Object value) {
        if (value == null) {
            return NULL_STRING;
        }

        String str;

        // Convert to string based on type
        if (value instanceof String) {
            str = (String) value;
            // Replace null bytes (\0) with spaces as PostgreSQL doesn't support them in text columns
            str = str.replace('\0', ' ');
        } else if (value instanceof BigDecimal) {
            // Plain string avoids exponent form, for example 1E+3 becomes 1000.
            str = ((BigDecimal) value).toPlainString();
        } else if (value instanceof Date) {
            str = value.toString();
        } else if (value instanceof Time) {
            str = value.toString();
        } else if (value instanceof Timestamp) {
            str = value.toString();
        } else if (value instanceof byte[]) {
            // Convert binary to PostgreSQL hex format
            str = bytesToHex((byte[]) value);
        } else {
            str = value.toString();
        }

        // Escape special characters for COPY format
        StringBuilder escaped = new StringBuilder(str.length() + 10);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            // Unescaped tab or newline would split a field or a row. Example: "a\tb" becomes
            // a\\tb.
            switch (c) {
                case '\\' -> escaped.append("\\\\");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '\t' -> escaped.append("\\t");
                default -> escaped.append(c);
            }
        }

        return escaped.toString();
    }

    /**
     * Convert byte array to PostgreSQL hex format.
     */
    private static String bytesToHex(byte[] bytes) {
        // Writes \x; escapeCopyValue doubles the backslash so that after COPY unescaping the
        // server sees \x hex. Example: {0x0A, 0xFF} gives \x0aff.
        StringBuilder sb = new StringBuilder("\\x");
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
