/*
 * Chooses between file-backed DCB objects and database-backed DCBDB objects, based on the
 * dcb.mode.db system property, which is read once and cached in a static flag. In database mode
 * each factory call first runs setupDCBDB. That method reads connection settings from dcb.db.*
 * system properties and gets a connection either from a JNDI DataSource or from a JDBC driver. It
 * then creates the DCBDB table with dialect-specific DDL when the table is not already in the
 * current schema. The detected database kind and the table-name suffix stay in static fields that
 * other code reads through getters.
 */
package com.welbenex.ecs.isamsql;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

// Used to Factory get a DCB instance based on the mode
public class DCBFactory {

    /**
     * Nested enum that, inside this class, shadows the top-level DBMS enum; setupDCBDB only ever
     * assigns POSTGRESQL or ORACLE from it.
     */
    public enum DBMS {
        UNKNOWN,
        POSTGRESQL,
        DB2,
        ORACLE,
        MYSQL,
        H2 ,
        DERBY ,
        HIVE,
        SPLICE,
        SQLSERVER
    }
    /**
     * Null until first decided; isModeDcbDB then fills it from dcb.mode.db unless setModeDcbDB set
     * it earlier.
     */
    private static Boolean modeDcbDB = null;
    private static DBMS dbms = DBMS.UNKNOWN;
    public static DCBFactory.DBMS getDbms() {
        return dbms;
    }

    /**
     * Suffix appended to the DCBDB table name; empty by default, so the table is named DCBDB.
     */
    private static String dcbTableNameExt = "";

    /**
     * Class loader for the jar named by dcb.db.driverjar; created once and reused.
     */
    private static URLClassLoader driverLoader = null;


    /**
     * Generic column list; it starts with the opening parenthesis so it can follow the quoted
     * table name directly, and it types UPDATE_TS as DATETIME.
     */
    public static final String dcbCreateCols =
            "( DSNAME VARCHAR(150 ) NOT NULL PRIMARY KEY, LRECL VARCHAR(6 ), DSORG VARCHAR(5 ), "+
            "ORIENTATION VARCHAR(50 ), PROTOTYPE VARCHAR(6 ), RECFM VARCHAR(5 ), "+
            "RECMIN VARCHAR(6 ), RECAVG VARCHAR(6 ), CHARSET VARCHAR(50 ), "+
            "BLKSIZE VARCHAR(7 ), GDG_LIMIT VARCHAR(7 ), KEYLEN VARCHAR(7 ), "+
            "KEYOFF VARCHAR(7 ), ALTKEYOFFS VARCHAR(7 ), ALTKEYLENS VARCHAR(7 ), "+
            "ALTKEYDUPS VARCHAR(7 ), ALTKEYGROUPS VARCHAR(20 ), LABEL VARCHAR(20 ), "+
            "EXPDT VARCHAR(26 ), REUSE VARCHAR(20 ), RELATE VARCHAR(150 ), "+
            "ASSOCIATES VARCHAR(150 ), PATH VARCHAR(150 ), "+
            "UPDATE_USER VARCHAR(50 ), UPDATE_TS DATETIME )";

    /**
     * Same columns as the generic list except that UPDATE_TS is TIMESTAMP.
     */
    public static final String dcbCreatePGCols = "( DSNAME VARCHAR(150 ) NOT NULL PRIMARY KEY, LRECL VARCHAR(6 ), DSORG VARCHAR(5 ), "+
            "ORIENTATION VARCHAR(50 ), PROTOTYPE VARCHAR(6 ), RECFM VARCHAR(5 ), "+
            "RECMIN VARCHAR(6 ), RECAVG VARCHAR(6 ), CHARSET VARCHAR(50 ), "+
            "BLKSIZE VARCHAR(7 ), GDG_LIMIT VARCHAR(7 ), KEYLEN VARCHAR(7 ), "+
            "KEYOFF VARCHAR(7 ), ALTKEYOFFS VARCHAR(7 ), ALTKEYLENS VARCHAR(7 ), "+
            "ALTKEYDUPS VARCHAR(7 ), ALTKEYGROUPS VARCHAR(20 ), LABEL VARCHAR(20 ), "+
            "EXPDT VARCHAR(26 ), REUSE VARCHAR(20 ), RELATE VARCHAR(150 ), "+
            "ASSOCIATES VARCHAR(150 ), PATH VARCHAR(150 ), "+
            "UPDATE_USER VARCHAR(50 ), UPDATE_TS TIMESTAMP )";

    /**
     * Oracle variant using VARCHAR2 for every text column and TIMESTAMP for UPDATE_TS.
     */
    public static final String dcbCreateORACLECols =
            "( DSNAME VARCHAR2(150 ) NOT NULL PRIMARY KEY," +
                    "LRECL VARCHAR2(6 )," +
                    "DSORG VARCHAR2(5 )," +
                    "ORIENTATION VARCHAR2(50 )," +
                    "PROTOTYPE VARCHAR2(6 )," +
                    "RECFM VARCHAR2(5 )," +
                    "RECMIN VARCHAR2(6 )," +
                    "RECAVG VARCHAR2(6 )," +
                    "CHARSET VARCHAR2(50 )," +
                    "BLKSIZE VARCHAR2(7 )," +
                    "GDG_LIMIT VARCHAR2(7 )," +
                    "KEYLEN VARCHAR2(7 )," +
                    "KEYOFF VARCHAR2(7 )," +
                    "ALTKEYOFFS VARCHAR2(7 )," +
                    "ALTKEYLENS VARCHAR2(7 )," +
                    "ALTKEYDUPS VARCHAR2(7 )," +
                    "ALTKEYGROUPS VARCHAR2(20 )," +
                    "LABEL VARCHAR2(20 )," +
                    "EXPDT VARCHAR2(26 )," +
                    "REUSE VARCHAR2(20 )," +
                    "RELATE VARCHAR2(150 )," +
                    "ASSOCIATES VARCHAR2(150 )," +
                    "PATH VARCHAR2(150 )," +
                    "UPDATE_USER VARCHAR2(50 )," +
                    "UPDATE_TS TIMESTAMP )";


    /**
     * Ends with an opening double quote; callers append the suffix and a closing quote, so with
     * suffix _T the statement begins CREATE TABLE "DCBDB_T"( DSNAME, a quoted name that keeps its
     * exact case.
     */
    public static final String dcbCreateTableHeader ="CREATE TABLE \"DCBDB";
//Begin Factory Methods

    /**
     * This is the method used to get a DCB instance
     * @return DCB instance
     */
    public static DCB getInstance(){
        // Each overload checks the mode again, which in database mode also reruns setupDCBDB
        // before the object is built.
        if (isModeDcbDB()) return new DCBDB();
        return new DCB();
    }

    /**
     * This is the method used to get a copy and instance the DCB on param
     * @param cpy DCB to copy
     * @return DCB instance
     */
    public static DCB getInstance( DCB cpy){
        if (isModeDcbDB()) return new DCBDB(cpy);
        return new DCB(cpy);
    }
    /**
     * This is the method used to get a DCB instance
     * @param dsn Dataset Name
     * @param dsnPath Dataset Path including file name
     * @return DCB instance
     */
    public static DCB getInstance( String dsn, String dsnPath){
        if (isModeDcbDB()) return new DCBDB(dsn,dsnPath);
        return new DCB(dsn,dsnPath);
    }
    /**
     * This is the method used to get a DCB instance
     * @param dsn Dataset Name
     * @param dsnPath Dataset Path including file name
     * @param forUpdate Used in DCBDB mode to allow the DCB to Create a new Row if one does not exist.
     * @return DCB instance
     */
    public static DCB getInstance( String dsn, String dsnPath,boolean forUpdate){
        if (isModeDcbDB()) return new DCBDB(dsn,dsnPath,forUpdate);
        return new DCB(dsn,dsnPath,forUpdate);
    }
    //End Factory Methods



    public static Boolean isModeDcbDB() {
        synchronized (DCBFactory.class){
            // Accepts true or yes in any letter case; anything else, including an unset property,
            // selects file mode.
            if (modeDcbDB == null) {
                if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db")) || "yes".equalsIgnoreCase(System.getProperty("dcb.mode.db"))){
                    setModeDcbDB(true);
                } else {
                    setModeDcbDB(false);
                }
            }
            // Runs on every call while database mode is on, not only the first, so each call opens
            // a connection and checks for the table.
            if (modeDcbDB) setupDCBDB();
            return modeDcbDB;
        }

    }

    /**
     * Passing null makes the next isModeDcbDB call reread the system property.
     */
    public static void setModeDcbDB(Boolean modeDcbDB) {
        DCBFactory.modeDcbDB = modeDcbDB;
    }

    public static String getDcbTableNameExt() {
        return dcbTableNameExt;
    }

    public static void setDcbTableNameExt(String dcbTableNameExt) {
        DCBFactory.dcbTableNameExt = dcbTableNameExt;
    }

    /**
     * Looks the name up relative to java:/comp/env when that subcontext exists, otherwise directly
     * in the initial context; naming failures are rethrown as SQLExceptions.
     */
    private static Connection getConnection( String jndi) throws SQLException {
        Context initContext = null;
        Context lookupContext = null;
        try {
            // Create JNDI initial context
            initContext = new InitialContext();
            lookupContext = initContext; // Start with the initial context

            // Attempt to lookup the component environment context
            try {
                Context envContext = (Context) initContext.lookup("java:/comp/env");
                lookupContext = envContext; // Use environment context if found
            } catch (NamingException ne) {
                // No java:/comp/env environment found, will lookup directly from initContext
            }

            // Lookup DataSource
            DataSource ds = null;
            try {
                Object lookupResult = lookupContext.lookup(jndi);
                // A bound object that is not a DataSource raises ClassCastException here rather
                // than an SQLException.
                ds = (DataSource) lookupResult;
                return ds.getConnection();
            } catch (NamingException e) {
                throw new SQLException("Failed to look up DataSource '" + jndi + "': " + e.getExplanation(), e);
            }

        } catch (NamingException e) {
            throw new SQLException("Failed to create JNDI InitialContext: " + e.getExplanation(), e);
        } finally {
            // Only the initial context is closed; a close failure is printed but does not replace
            // the returned connection or the thrown exception.
            if (initContext != null) {
                try {
                    initContext.close(); // Close the initial context to release resources
                } catch (NamingException e) {
                    // Log the failure to close
                    System.err.println("Warning: Failed to close JNDI context: " + e.getMessage());
                }
            }
        }
    }

    private static Connection getConnection(String user, String pass, String url) throws SQLException, ClassNotFoundException {

        String driver = System.getProperty("dcb.db.driver");
        return loadDriver(driver, url, user, pass);
    }

    /**
     * First tries the driver class on the current class path through DriverManager; if the class
     * is missing, it loads the class from the jar named by dcb.db.driverjar and connects through
     * the Driver instance itself.
     */
    private static Connection loadDriver(String driver,String url,String user,String pass) throws ClassNotFoundException, SQLException {
        if ( Objects.nonNull(driver)) {
            try {
                Class.forName(driver);
                return DriverManager.getConnection(url,user,pass);
            } catch (ClassNotFoundException e) {
                String driverjar = System.getProperty("dcb.db.driverjar");
                if(driverjar != null) {
                    File f = new File(driverjar);
                    URI u = f.toURI();
                    try {
                        // Created once and reused for later connections, so a different jar path
                        // set afterwards is not picked up.
                        if (driverLoader == null) driverLoader = new URLClassLoader(new URL[] { u.toURL() });
                        URLClassLoader ucl = driverLoader;
                        Driver dr = (Driver) Class.forName(driver, true, ucl).newInstance();
                        Properties prop = new Properties();
                        prop.put("user", user);
                        prop.put("password", pass);
                        // Driver.connect returns null when the driver does not accept the URL, and
                        // setupDCBDB reports that as a failed connection.
                        return dr.connect(url, prop);
                    } catch (Exception e1) {
                        throw new RuntimeException("Unable to load driver from "+ driverjar , e);
                    }
                } else {
                    throw new RuntimeException("No suitable driver found." , e);
                }
            }
        } else {
            // setupDCBDB turns this into an IllegalArgumentException.
            throw new ClassNotFoundException("The jdbc driver is not defined for dcb.db.driver!");
        }
    }

    public static void setupDCBDB() {
        // The empty default keeps the toLowerCase calls below from failing when no URL is set.
        String url = System.getProperty("dcb.db.url","");
        String user = System.getProperty("dcb.db.user");
        String pass = System.getProperty("dcb.db.pass");
        String driver = System.getProperty("dcb.db.driver");
        String tableExt = System.getProperty("dcb.db.table");
        String jndi = System.getProperty("dcb.db.jndi");
        // The DBMS is guessed from a substring of the URL; other databases keep UNKNOWN. DB2 and
        // Derby get the TIMESTAMP DDL, the rest the generic DDL.
        if (url.toLowerCase().contains("postgresql")) dbms = DBMS.POSTGRESQL;
        // Checked after the PostgreSQL test, so a URL containing both words ends up as ORACLE.
        if (url.toLowerCase().contains("oracle")) dbms = DBMS.ORACLE;


        // An empty or missing dcb.db.jndi selects the driver path; the connection is closed when
        // setup ends.
        try (Connection connection = (Objects.isNull(jndi) || "".equals(jndi)) ? getConnection(user, pass, url) : getConnection(jndi);) {
            if (connection == null) {
                System.err.println("Connection Failed! Check output console");
                System.err.println("Conn Info : Url["+url+"] User["+user+"] pass[****] driver["+driver+"] Table Ext["+tableExt);
                return;
            };

            if (tableExt != null) {
                // Without dcb.db.table the suffix keeps its previous value, which is empty unless
                // set through the setter.
                setDcbTableNameExt(tableExt);
            }
            // Looks for an existing table named DCBDB plus the suffix in the connection's current
            // schema; the table is created only when none is found.
            try (ResultSet mdrs = connection.getMetaData().getTables(null, connection.getSchema(), "DCBDB"+dcbTableNameExt, new String[]{"TABLE"})) {
                if (! mdrs.next()) {

                    String sql = dcbCreateTableHeader + dcbTableNameExt + "\""+dcbCreateCols;
                    if (dbms == DBMS.POSTGRESQL || url.toLowerCase().contains("db2") || url.toLowerCase().contains("derby")) sql = dcbCreateTableHeader + dcbTableNameExt + "\""+dcbCreatePGCols;
                    // Applied last, so Oracle's DDL wins over the generic and TIMESTAMP variants.
                    if (dbms == DBMS.ORACLE) sql = dcbCreateTableHeader + dcbTableNameExt + "\""+dcbCreateORACLECols;
                    try (Statement stmt = connection.createStatement()) {
                        stmt.executeUpdate(sql);
                    }
                }
            }

        } catch (SQLException e) {
            // SQL failures are only logged, so isModeDcbDB still reports database mode afterwards.
            System.err.println("DCBFactory->setupDCBDB(): " + e.getMessage());
            System.err.println("Conn Info : Url["+url+"] User["+user+"] pass[****] driver["+driver+"] Table Ext["+tableExt);
            return;
        } catch (ClassNotFoundException e) {
            System.err.println("DCBFactory->setupDCBDB(): " + e.getMessage());
            throw new IllegalArgumentException("The jdbc driver " + e.getMessage() + " could not be found");
        }

    }
}
