/*
 * Builds named SQL connection descriptions from properties of the form "sql.<name>.<attribute>",
 * then opens JDBC connections from them. storeConnectionInfo reads a deploy file, fills gaps from
 * JVM system properties, and fills the instance map; addConnection and removeConnection edit that
 * map afterwards. The static openConnections takes a sorted map of descriptions and returns the
 * connections that opened, keyed by name. It writes each failure into static error text that
 * getConnectionErrors reads after the call, and closeConnections closes and empties a caller's
 * list. The error text is reset on every openConnections call, but the error counter is never
 * reset, so numbering continues across calls.
 */
package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.PropertiesUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

public class SqlConnections {
    /**
     * Stays null until storeConnectionInfo or addConnection runs, so getConnections returns null
     * before either is called.
     */
    private HashMap<String,SqlConnectionInfo> connections = null;
    /**
     * Static, so it is shared by every caller of openConnections; it holds the report from the
     * most recent call only.
     */
    private static String connectionErrors;
    private static int numberOfConnectionErrors = 0;
    public SqlConnections() {
    }

    /**
     * Replaces the whole connection map with entries built from the loaded properties; entries
     * added earlier through addConnection are dropped.
     */
    public void storeConnectionInfo() {
        String filename = "deploy.properties";
        SqlConnectionInfo conInfo = null;

        Properties props = null;
        // get property object
        try {
            // Tries PropertiesUtil with "deploy.properties", then "deploy_settings", then reads
            // those two names directly from the working directory; if every attempt fails, props
            // stays empty but non-null.
            props = PropertiesUtil.loadProperties(filename);
        } catch (IllegalArgumentException err) {
            filename = "deploy_settings";
            try {
                props = PropertiesUtil.loadProperties(filename);
            } catch (IllegalArgumentException e) {
                props = new Properties();

                try {
                    filename = "deploy.properties";
                    FileInputStream fis = new FileInputStream(filename);
                    props.load(fis);
                } catch (FileNotFoundException e2) {
                    filename = "deploy_settings";
                    try {
                        FileInputStream fis = new FileInputStream(filename);
                        props.load(fis);
                    } catch (FileNotFoundException e3) {
                    } catch (IOException e3) {
                    }
                } catch (IOException e2) {
                }
            }
        }

        // The file name logged is the last one attempted, and the message only appears when some
        // property was actually loaded.
        if (!props.isEmpty() && LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.info("Loaded properties file:" + filename);
        }

        // Adds JVM system properties starting with "sql." only where the file lacks the key, so
        // file values win; for example, a file sql.main.url overrides -Dsql.main.url, while
        // -Dsql.main.user is still added.
        Enumeration<Object> e = System.getProperties().keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key.startsWith("sql.")) {
                if (props.getProperty(key) == null) {
                    props.setProperty(key, System.getProperty(key));
                }
            }
        }

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.fine(" displays properties file: ");
            // Passwords are masked before printing, and the masked copy is written both to
            // standard output and to the log.
            Properties masked = maskPasswords(props);
            masked.list(System.out);
            LogSetup.LOGGER.fine(masked.toString() + "\n");
        }
        connections = new HashMap<>();
        e = props.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            // look for all properties starting with "sql."
            if (key.startsWith("sql.")) {
                // For "sql.main.user" the second dot is at index 8, so the connection name is
                // "main" and the attribute is "user"; a key such as "sql.main" with no second dot
                // makes indexOf return -1, and substring then throws
                // StringIndexOutOfBoundsException.
                int idxOfDot2 = key.indexOf('.', 4);
                String conname = key.substring(4, idxOfDot2);
                conInfo = connections.get(conname);
                if (conInfo == null) {
                    conInfo = new SqlConnectionInfo();
                    conInfo.setName(conname);
                    connections.put(conname, conInfo);
                }
                // The attribute is everything after the second dot, so
                // "sql.main.useBatchInsert.batchSize" yields "useBatchInsert.batchSize". Matching
                // ignores case, and an unrecognised attribute still creates an empty entry for its
                // name.
                String s = key.substring(idxOfDot2 + 1);
                if ("user".equalsIgnoreCase(s)) {
                    conInfo.setUser(props.getProperty(key));
                } else if ("password".equalsIgnoreCase(s)) {
                    conInfo.setPassword(props.getProperty(key));
                } else if ("dataSource".equalsIgnoreCase(s)) {
                    conInfo.setDataSource(props.getProperty(key));
                } else if ("driver".equalsIgnoreCase(s)) {
                    conInfo.setDriver(props.getProperty(key));
                } else if ("url".equalsIgnoreCase(s)) {
                    conInfo.setUrl(props.getProperty(key));
                } else if ("autocommit".equalsIgnoreCase(s)) {
                    conInfo.setAutoCommit(props.getProperty(key));
                } else if ("isolation".equalsIgnoreCase(s)) {
                    conInfo.setIsolation(props.getProperty(key));
                } else if ("readonly".equalsIgnoreCase(s)) {
                    conInfo.setReadOnly(props.getProperty(key));
                } else if ("useBatchInsert".equalsIgnoreCase(s)) {
                    conInfo.setUseBatchInsert(props.getProperty(key));
                } else if ("useBatchInsert.batchSize".equalsIgnoreCase(s)) {
                    conInfo.setBatchInsertSize(props.getProperty(key));
                }
            }
        }
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.fine("connections are: \n" + connections.toString());
        }
    }

    /**
     * Returns a new Properties object so the caller's object keeps the real values; keys ending in
     * ".password" or ".pass", in any case, get "****".
     */
    private static Properties maskPasswords(Properties props) {
        Properties masked = new Properties();
        for (String key : props.stringPropertyNames()) {
            masked.setProperty(key, key.toLowerCase().endsWith(".password") || key.toLowerCase().endsWith(".pass") ? "****" : props.getProperty(key));
        }
        return masked;
    }

    /**
     * @return the connections
     */
    public HashMap<String, SqlConnectionInfo> getConnections() {
        return connections;
    }

    /**
     * @param connections the connections to set
     */
    public void setConnections(HashMap<String, SqlConnectionInfo> connections) {
        this.connections = connections;
    }


    /**
     * Builds the description from the connection's metadata; it returns a fixed bracketed text for
     * a null connection or when any metadata call throws SQLException.
     */
    public static String toString(Connection aConn) {
        if (aConn != null) {
            try {
                return "DB Connection for product='" + aConn.getMetaData().getDatabaseProductName() + "', version='"+
                        aConn.getMetaData().getDatabaseProductVersion() + "', driver='"+
                        aConn.getMetaData().getDriverName() + "', version='"+
                        aConn.getMetaData().getDriverVersion() + "', URL='"+
                        aConn.getMetaData().getURL() + "', user='"+
                        aConn.getMetaData().getUserName() + "' ";
            } catch (SQLException e) {
                return "[DB Connection info unavailable]";
            }
        } else {
            return "[DB Connection is null]";
        }
    }

    /**
     * Iterates in the key order of the sorted input. An entry that fails validation or connection
     * is left out of the result and recorded in connectionErrors instead of being thrown.
     */
    public static TreeMap<String,Connection> openConnections(TreeMap<String, SqlConnectionInfo> conInfos) {
        TreeMap<String,Connection> conns = new TreeMap<>();
        Connection conn = null;
        // Cleared here so getConnectionErrors reports only this call's failures.
        connectionErrors = "";
        Collection<SqlConnectionInfo> c = conInfos.values();
        Iterator<SqlConnectionInfo> it = c.iterator();
        while (it.hasNext()) {
            SqlConnectionInfo conInfo = it.next();
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.fine("conInfo is: \n" + conInfo);
            }
            // Invalid entries are skipped before any driver loading or connect attempt.
            if (!conInfo.isSqlConnectionInfoValid()) {
            	connectionErrors += "   (" + (++numberOfConnectionErrors) + ") " + conInfo.getName() + " connection information '" + conInfo.toString() + "' invalid or missing.";
                if (LogSetup.IS_LOGGING) {
                    LogSetup.LOGGER.warning("Missing connection information, skipping: \n" + conInfo);
                }
                continue;
            }
            String driver = conInfo.getDriver();
            if (driver != null ) {
                // Sets the JVM-wide jdbc.drivers property to the driver named by this entry, and
                // Class.forName loads the driver class. When loading fails, the error is recorded
                // but the loop still goes on to getConnection below, which can succeed if
                // DriverManager finds another driver for the URL.
                System.setProperty("jdbc.drivers", driver);
                try {
                    Class.forName(driver);
                } catch (ClassNotFoundException e) {
                	connectionErrors += "\n   (" + (++numberOfConnectionErrors) + ") " + conInfo.getName() + " driver '" + driver + "' not found on classpath or could not be loaded";
                    if (LogSetup.IS_LOGGING) {
                        LogSetup.LOGGER.warning("Could not find database driver, skipping: \n" + conInfo);
                    }
                }
            }
            try {
                conn = DriverManager.getConnection(conInfo.getUrl(), conInfo.getUser(), conInfo.getPassword());
                if (LogSetup.IS_LOGGING) {
                    LogSetup.LOGGER.fine("Opening " + toString(conn));
                }
                String tmp = conInfo.getAutoCommit();
                if (tmp != null) {
                    // Only "true", "yes" and "on" (any case) or exactly "1" turn auto-commit on;
                    // any other non-null value turns it off, and null leaves the driver default.
                    conn.setAutoCommit("true".equalsIgnoreCase(tmp) || "yes".equalsIgnoreCase(tmp) || "on".equalsIgnoreCase(tmp) || "1".equals(tmp));
                }
                tmp = conInfo.getIsolation();
                if (tmp != null) {
                    // Maps short or long names to JDBC levels, for example "RR" or "repeatable" to
                    // REPEATABLE_READ. Any other value requests TRANSACTION_NONE, and an exception
                    // from that call goes to the catch below before the put, so the connection is
                    // not returned.
                    if ("UR".equalsIgnoreCase(tmp) || "UNCOMMITTED".equalsIgnoreCase(tmp)) {
                        conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                    } else if ("CR".equalsIgnoreCase(tmp) || "COMMITTED".equalsIgnoreCase(tmp)) {
                        conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    } else if ("RR".equalsIgnoreCase(tmp) || "REPEATABLE".equalsIgnoreCase(tmp)) {
                        conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                    } else if ("CC".equalsIgnoreCase(tmp) || "SERIALIZABLE".equalsIgnoreCase(tmp)) {
                        conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                    } else {
                        conn.setTransactionIsolation(Connection.TRANSACTION_NONE);
                    }
                }
                // The connection is stored before the batch settings are applied, so a failure
                // there still leaves it in the result while also recording an error.
                conns.put(conInfo.getName(), conn);
                String isBatchInsertUsed = conInfo.getUseBatchInsert();
                if ("true".equalsIgnoreCase(isBatchInsertUsed)) {
                    // Batch settings go into JVM-wide system properties, so when several entries
                    // enable batching, the last one processed sets the values.
                    System.setProperty("sql.file.useBatchInsert",isBatchInsertUsed);
                    System.setProperty("sql.file.useBatchInsert.batchSize",conInfo.getBatchInsertSize());
                }
            } catch (Exception e) {
            	connectionErrors += "\n   (" + (++numberOfConnectionErrors) + ") " + conInfo.getName() + " could not connect to database: '" + e.getMessage() + "'";
                if (LogSetup.IS_LOGGING) {
                    LogSetup.LOGGER.warning("Could not connect to database ("+e.getMessage()+"), skipping: \n" + conInfo);
                }
            }
        }
        // Holds only the connections that opened and had every setting applied, keyed by
        // connection name.
        return conns;
    }

    /**
     * Closes each open connection, ignoring SQLException, and then empties the caller's list so
     * the closed connections cannot be reused from it.
     */
    public static void closeConnections(ArrayList<Connection> conns) {
        for (Connection conn : conns) {
            try {
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (SQLException e) {
            }
        }
        // remove all connections from the list
        while (conns.size()>0) {
            // Removing index 0 until the list is empty leaves it in the same state as clear().
            conns.remove(0);
        }
    }
    
    /**
     * Get a report of all connection errors encountered by the last call to openConnections.
     * @return the accumulated connection error text
     */
    public static String getConnectionErrors() {
    	// Returns null before the first openConnections call, and an empty string when the last
    	// call had no failures.
    	return connectionErrors;
    }

    public void removeConnection(String aConnName) {
        // Removing a name that is not present leaves the map unchanged.
        connections.remove(aConnName);
    }

    /** The connection without batch-insert settings (the form the IDE's record editor calls). */
    public void addConnection(String name, String user, String password, String driver, String url, String dataSource, String autocommit, String isolation, String readonly) {
        // Passes null for both batch-insert values, so the new entry leaves batching settings
        // unset.
        addConnection(name, user, password, driver, url, dataSource, autocommit, isolation, readonly, null, null);
    }

    public void addConnection(String name, String user, String password, String driver, String url, String dataSource, String autocommit, String isolation, String readonly, 
                              String useBatchInsert, String batchInsertSize) {
        // Creates the map on first use; otherwise any entry with the same name is removed first,
        // so the new values replace it.
        if (connections == null) {
            connections = new HashMap<>();
        } else {
            connections.remove(name);
        }
        SqlConnectionInfo connInfo = new SqlConnectionInfo(name, user, password, driver, url, dataSource);
        connInfo.setAutoCommit(autocommit);
        connInfo.setIsolation(isolation);
        connInfo.setReadOnly(readonly);
        connInfo.setUseBatchInsert(useBatchInsert);
        connInfo.setBatchInsertSize(batchInsertSize);
        connections.put(name, connInfo);
    }
}
