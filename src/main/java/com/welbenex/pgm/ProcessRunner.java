package com.welbenex.pgm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * ProcessRunner sets up database connections and executes target programs.
 * It extracts the target class from the command line arguments, sets up
 * database connectivity by opening a connection from the configured system
 * properties and storing it in the target class's static 'conn' field, and
 * then invokes the target program's main method.
 */
public class ProcessRunner {
    
    /**
     * Exit codes are 0 when the target's main returns, 1 for usage errors, 8 when the class or its
     * main is missing, and 16 for any other failure.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: ProcessRunner <className> [program args...]");
            System.exit(1);
        }
        
        String className = args[0];
        // With only a class name given, this is an empty array, so the target's main never
        // receives null.
        String[] programArgs = new String[args.length - 1];
        System.arraycopy(args, 1, programArgs, 0, programArgs.length);
        
        try {
            // Load the target class
            Class<?> targetClass = Class.forName(className);
            
            // Initialize database connection and set up static conn field
            setupDatabaseConnection(targetClass);
            
            // Get the main method
            Method mainMethod = targetClass.getDeclaredMethod("main", String[].class);
            
            // Call the main method with the program arguments
            mainMethod.invoke(null, (Object) programArgs);
            
            // Exit cleanly
            System.exit(0);
            
        } catch (ClassNotFoundException e) {
            System.err.println("Class not found: " + className);
            // Without a main, the target class has already been loaded but setupDatabaseConnection
            // has not run, so no connection is opened for it.
            System.exit(8);
        } catch (NoSuchMethodException e) {
            System.err.println("Main method not found in class: " + className);
            System.exit(8);
        } catch (Exception e) {
            System.err.println("ProcessRunner Error running program " + className + ": " + e.getMessage());
            e.printStackTrace();
            // Exceptions thrown by the target's own main arrive wrapped by Method.invoke and end
            // here. The printed stack trace shows the real cause.
            System.exit(16);
        }
    }

    /**
     * Sets up the database connection and initializes the static 'conn' field in the target class.
     * Creates connection using sql.system properties, with fallback to sql.default properties.
     * If no database URL is configured, the field is left untouched.
     */
    private static void setupDatabaseConnection(Class<?> targetClass) {
        // Every failure here is only logged, including a missing or non-public conn field, a
        // non-static field rejected by set(null, ...), or a refused connection. The target's main
        // still runs with conn left as it was.
        try {
            // Look for a public static Connection field named "conn"
            Field connField = targetClass.getField("conn");

            // The type is compared by class name, so only a field declared exactly as
            // java.sql.Connection is filled. A subtype or an Object field is skipped without any
            // message.
            if (connField.getType().getName().equals("java.sql.Connection")) {
                // Try to establish a real database connection
                String url = System.getProperty("sql.system.url");
                String user = System.getProperty("sql.system.user");
                String password = System.getProperty("sql.system.password");
                String driver = System.getProperty("sql.system.driver");

                // If no system database URL is configured, check for default database
                if (url == null) {
                    // The fallback replaces all four values together, so sql.system.user, password
                    // or driver are ignored whenever sql.system.url is absent.
                    url = System.getProperty("sql.default.url");
                    user = System.getProperty("sql.default.user");
                    password = System.getProperty("sql.default.password");
                    driver = System.getProperty("sql.default.driver");
                }

                // If we have a database URL, establish the connection
                if (url != null) {
                    System.err.println("DEBUG: ProcessRunner found database URL: " + url);
                    System.err.println("ProcessRunner: Setting up database connection to: " + url);

                    // Create connection properties
                    Properties props = new Properties();
                    if (user != null) {
                        props.setProperty("user", user);
                        System.err.println("ProcessRunner: Database user: " + user);
                    }
                    // Only the presence of the password is logged, never its value.
                    if (password != null) {
                        props.setProperty("password", password);
                        System.err.println("ProcessRunner: Database password provided");
                    }

                    // Load the driver if specified
                    if (driver != null) {
                        try {
                            // A driver that fails to load is not fatal, because DriverManager may
                            // still find a registered driver for the URL.
                            Class.forName(driver).newInstance();
                        } catch (Exception e) {
                            System.err.println("Could not load driver: " + driver);
                            // Continue anyway - might work without explicit driver loading
                        }
                    }

                    // Establish the connection
                    Connection conn = DriverManager.getConnection(url, props);

                    // Set auto-commit based on configuration
                    String autocommit = System.getProperty("sql.system.autocommit");
                    if (autocommit == null) {
                        // Autocommit is looked up on its own, not tied to which URL was chosen, so
                        // a sql.default.url connection can still take sql.system.autocommit.
                        autocommit = System.getProperty("sql.default.autocommit");
                    }
                    if (autocommit != null) {
                        // Any other value turns autocommit off. For example, "Yes" and "ON" enable
                        // it, while "2" or "false" disable it.
                        boolean enableAutoCommit = "true".equalsIgnoreCase(autocommit) ||
                                                 "on".equalsIgnoreCase(autocommit) ||
                                                 "yes".equalsIgnoreCase(autocommit) ||
                                                 "1".equals(autocommit);
                        conn.setAutoCommit(enableAutoCommit);
                    }

                    // Set transaction isolation level if configured; unknown values leave it unchanged
                    String isolation = System.getProperty("sql.system.isolation");
                    if (isolation == null) {
                        isolation = System.getProperty("sql.default.isolation");
                    }
                    if (isolation != null) {
                        // Matching ignores case but needs the whole word, so "read committed"
                        // matches no branch and keeps the driver's default level.
                        if ("read".equalsIgnoreCase(isolation) || "committed".equalsIgnoreCase(isolation)) {
                            conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                        } else if ("uncommitted".equalsIgnoreCase(isolation)) {
                            conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                        } else if ("repeat".equalsIgnoreCase(isolation)) {
                            conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                        } else if ("serial".equalsIgnoreCase(isolation)) {
                            conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                        }
                    }

                    // Set the static conn field
                    connField.set(null, conn);
                    // This is reached only after autocommit and isolation were applied without
                    // error, so a set field means the whole setup succeeded.
                    System.err.println("DEBUG: ProcessRunner successfully set database connection on static field 'conn'");
                    System.err.println("ProcessRunner: Database connection successfully set on " + targetClass.getName());
                } else {
                    System.err.println("DEBUG: ProcessRunner no database URL found in system properties");
                    System.err.println("ProcessRunner: No database URL found - checked sql.system.url and sql.default.url");
                }
            }
        } catch (Exception e) {
            // Missing field or failed connection setup is reported, and the program still runs
            System.err.println("DEBUG: ProcessRunner database connection setup failed: " + e.getClass().getName() + ": " + e.getMessage());
            System.err.println("ProcessRunner: Database connection setup failed: " + e.getMessage());
        }
    }
}
