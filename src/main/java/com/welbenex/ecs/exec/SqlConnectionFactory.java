package com.welbenex.ecs.exec;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * This class creates and disconnects Java Connection instances.
 * <p>
 * The following global parameters are used to control behavior:
 * <p>
 * +++ sql.default.connection
 * The URL used when no URL is supplied.
 * <p>
 * +++ sql.autocommit
 * A value starting with 1, T, Y, t or y turns autocommit on.  D or d
 * leaves the driver's setting alone.  V or v prints the current status.
 * All other values, or the lack of this parameter, turn autocommit off.
 * <p>
 * +++ sql.isolation
 * The integer transaction isolation level to set.  V or v prints the
 * current status.
 * <p>
 * +++ sql.catalog
 * The catalog to set.
 * <p>
 * +++ SQL-READ-ONLY
 * A value starting with 0, F, f, N or n turns read only off; 1, T, t, Y
 * or y turns it on; V or v prints the current status.
 */
public class SqlConnectionFactory {


    public static final int IMMEDIATE = 0;
    public static final int PROGRAM = 1;
    public static final int UOW = 2;
    public static final int TASK = 3;
    public static final int SESSION = 4;
    public static final int GLOBAL = 5;

    public static final String DEFAULT_NAME = null;
    /**
     * Separates the URL from appended properties. For example, "jdbc:x**user=a**password=b"
     * connects to "jdbc:x" with user and password set.
     */
    public static final String PROPERTY_SEP = "**";

    /*
     * Defaults the database URL, driver name, user name, and password
     */
    public static Connection create()
            throws SQLException {
        // The casts pick the five-argument overload.
        return create((Object) null, (String) null, (Object) null, (Object) null,
                (javax.naming.Context) null);
    }

    /**
     * Defaults the database driver name, user name, and password
     */
    public static Connection create(Object databaseUrl)
            throws SQLException {
        return create(databaseUrl, (String) null, (Object) null, (Object) null,
                (javax.naming.Context) null);
    }

    /**
     * Default the user name and password
     */
    public static Connection create(Object databaseUrl, String databaseDriverName)
            throws SQLException {
        return create(databaseUrl, databaseDriverName, (Object) null, (Object) null,
                (javax.naming.Context) null);
    }

    /**
     * Default the password
     */
    public static Connection create(Object databaseUrl, String databaseDriverName,
                                    Object passUserName)
            throws SQLException {
        return create(databaseUrl, databaseDriverName, passUserName, (Object) null,
                (javax.naming.Context) null);
    }

    /**
     * Explicitly provide all values
     */
    public static Connection create(Object databaseUrl, String databaseDriverName,
                                    Object passUserName, Object userPassword)
            throws SQLException {
        return create(databaseUrl, databaseDriverName, passUserName, userPassword,
                (javax.naming.Context) null);
    }

    /**
     * Creates a connection.  An instance of Connection passed as the URL is
     * returned as is.
     *
     * @param passUrl       the database URL, starting with "jdbc:" for the driver manager or
     *                      "ds:" or "jndi:" for a data source name.  Other URLs are first tried as
     *                      data source names.
     * @param driverName    the driver class to load, or null.
     * @param passUsername  the user name, or null.
     * @param passPassword  the password, or null.
     * @param namingContext contains the naming context when using JNDI names.
     */
    public static Connection create(Object passUrl, String driverName,
                                    Object passUsername, Object passPassword,
                                    javax.naming.Context namingContext)
            throws SQLException {

        // A Connection passed in is returned unchanged. The autocommit, isolation, catalog and
        // read-only defaults are not applied to it.
        if (passUrl instanceof Connection) {
            return (Connection) passUrl;
        }

        // Handle null strings.
        String url = (passUrl != null) ? String.valueOf(passUrl) : null;
        String username = (passUsername != null) ? String.valueOf(passUsername) : null;
        String password = (passPassword != null) ? String.valueOf(passPassword) : null;

        // Don't create a URL named "null"
        if ((url != null) && url.equals("null")) {
            url = null;
        }
        if ((username != null) && username.equals("null")) {
            username = null;
        }
        if ((password != null) && password.equals("null")) {
            password = null;
        }

        if (url != null) {
            url = url.trim();
        }
        if (driverName != null) {
            driverName = driverName.trim();
        }
        if (username != null) {
            username = username.trim();
        }
        if (password != null) {
            password = password.trim();
        }

        // Check for default connection
        if (url == null) {
            // The global default is used as returned, without the trim applied above.
            url = RuntimeEnvironment.getGlobalParameter("sql.default.connection");
        }

        Connection con = null;
        if (url != null) {

            // A data source that yields no connection does not end the attempt. Control falls
            // through to the driver manager, which prefixes the URL, so "ds:x" is tried as
            // "jdbc:ds:x".
            if (url.startsWith("ds:") || url.startsWith("jndi:")) {
                try {
                    con = connectDataSource(url, driverName, username, password, namingContext);
                    if (con != null) {
                        return con;
                    }
                } catch (java.lang.NoClassDefFoundError ex) {
                    LogSetup.LOGGER.warning(
                            "Caught java.lang.NoClassDefFoundError for url that starts with 'ds:' or 'jndi:'. Caught exception while trying to find Data Source. "
                                    + "\nurl=" + url
                                    + "driverName=" + driverName + "."
                                    + " username=" + username + ".");
                }
            } else if (!url.startsWith("jdbc:")) {

                // Try the JNDI name.
                try {
                    con = connectDataSource(url, driverName, username, password, namingContext);
                    if (con != null) {
                        return con;
                    }
                } catch (java.lang.NoClassDefFoundError ex) {
                    LogSetup.LOGGER.warning(
                            "Caught java.lang.NoClassDefFoundError for unknown url. Caught exception while trying to find Data Source. "
                                    + "\nurl=" + url
                                    + "driverName=" + driverName + "."
                                    + " username=" + username + ".");
                }
            }
        }

        // This is also reached when url is null. In that case connectDriverManager throws
        // SQLException 99000.
        if (con == null) {
            con = connectDriverManager(url, driverName, username, password);
        }

        // The global connection defaults are applied only here. Data source connections return
        // earlier without them.
        if (con != null) {
            setDefaultConnectionParameters(con);
            return con;
        }
        return null;
    }


    private static Connection connectDriverManager(String url, String driverName, String username, String password)
            throws SQLException {

        Connection con = null;

        if (url != null) {
            // The prefix check ignores case. For example, "oracle:thin:x" becomes
            // "jdbc:oracle:thin:x".
            if (!url.toLowerCase().startsWith("jdbc:")) {
                url = "jdbc:" + url;
            }
        }

        // A driver that fails to load is ignored here. The failure shows up later from
        // getConnection.
        loadDriverName(driverName);

        if (url != null) {
            // Check for properties
            int index = url.indexOf(SqlConnectionFactory.PROPERTY_SEP);
            if (index >= 0) {
                // Properties are parsed from the full URL, before it is cut at the separator.
                Properties p = buildProperties(url);
                try {
                    url = url.substring(0, index);
                } catch (Exception ex) {
                }

                try {
                    // A user or password given in the URL properties takes precedence over the
                    // arguments.
                    if (username != null && p.get("user") == null) {
                        p.put("user", username);
                    }
                } catch (Exception ex) {
                }


                try {
                    if (password != null && p.get("password") == null) {
                        p.put("password", password);
                    }
                } catch (Exception ex) {
                }

                url = url.substring(0, index);
                con = DriverManager.getConnection(url, p);
            }
        }
        // A URL without properties passes username and password to getConnection directly. A null
        // URL instead raises SQL state 99000.
        if (con == null) {
            if (url == null) {
                throw new SQLException(
                        "Elastic COBOL SQL: 99000.C1: DB not connected. CONNECT or SET CONNECTION not issued prior to SQL statement. No DEFAULT connection attributes are available.",
                        "99000");
            }
            con = DriverManager.getConnection(url, username, password);
        }
        return con;
    }

    /**
     * Always returns null. All loading errors are swallowed.
     */
    private static String loadDriverName(String driverName) {

        if (driverName == null) {
            return null;
        }
        try {
            Class<?> dvc = Class.forName(driverName);
            dvc.newInstance();
            return null;
        } catch (InstantiationException ex) {
        } catch (IllegalAccessException ex) {
        } catch (ClassNotFoundException ex) {
        }
        return null;
    }

    /**
     * @param url           contains a J2EE Data Source URL.
     * @param driverName    is only used in log messages.
     * @param username      contains the user name for getting a connection.
     * @param password      contains the password for the user name
     * @param namingContext contains the naming context when using JNDI names.
     */
    public final static Connection connectDataSource(String url, String driverName, String username, String password,
                                                     javax.naming.Context namingContext) throws SQLException {

        Connection con = null;
        if (url == null) {
            return null;
        }

        // Allow ds: or jndi: to be specified.
        if (url.startsWith("ds:")) {
            // The prefix is removed and the rest trimmed. A bare "ds:" leaves an empty name, and
            // null is returned.
            url = url.substring(3).trim();
        } else if (url.startsWith("jndi:")) {
            url = url.substring(5).trim();
        }
        if (url.length() == 0) {
            return null;
        }

        try {
            final javax.naming.Context ctx;
            // A context created here is closed after use. A supplied context is left open for the
            // caller.
            if (namingContext == null) {
                ctx = new InitialContext();
            } else {
                ctx = namingContext;
            }
            DataSource ds = (DataSource) ctx.lookup(url);
            // Credentials are passed only if at least one of them is given. Otherwise the data
            // source's own defaults apply.
            if (username == null && password == null) {
                con = ds.getConnection();
            } else {
                con = ds.getConnection(username, password);
            }
            if (namingContext == null) {
                ctx.close();
            }
        } catch (NamingException ex) {
            LogSetup.LOGGER.severe("JNDI lookup of url failed with javax.naming.NamingException. "
                    + "This means that the Data Source does not exists or cannot be found. "
                    + "Perhaps JNDI naming service must be setup with Data Source entry."
                    + "\nurl=" + url
                    + ". driverName=" + driverName + ". username=" + username + ".");
        }
        return con;
    }

    /**
     * Text before the first "**" is skipped. Each entry is split at its first '=', so "**a=b=c"
     * gives a="b=c". An entry without '=' ends parsing, and any entries after it are dropped.
     */
    private static Properties buildProperties(String url) {

        final Properties p = new Properties();
        int index = -1;

        while (url != null) {
            String prop;

            index = url.indexOf(SqlConnectionFactory.PROPERTY_SEP);
            if (index < 0) {
                break;
            }
            try {
                url = url.substring(index + SqlConnectionFactory.PROPERTY_SEP.length());

                prop = null;
                try {
                    // Properties are separated by the separator.
                    index = url.indexOf(SqlConnectionFactory.PROPERTY_SEP);
                    if (index >= 0) {
                        prop = url.substring(0, index);
                        url = url.substring(index + SqlConnectionFactory.PROPERTY_SEP.length());
                    } else {
                        prop = url;
                        url = null;
                    }
                } catch (Exception t) {
                    return p;
                }
                try {
                    // Use the very first = as the name value separator.
                    if (prop != null) {
                        index = prop.indexOf('=');
                        if (index >= 0) {
                            String name = prop.substring(0, index);
                            String value = prop.substring(index + 1);
                            p.put(name, value);
                        }
                    }
                } catch (Exception t) {
                    // ignore this one.
                }
            } catch (Exception t) {
                return p;
            }
            if (index < 0) {
                break;
            }
        }
        return p;
    }

    /*
     * Default the autocommit, isolation, catalog, and read only semantics
     */
    private static void setDefaultConnectionParameters(Connection con) {
        // Each setting has its own try block, so one failure does not skip the others. Exceptions
        // are swallowed.
        try {
            // Default to manual commit
            String value = RuntimeEnvironment.getGlobalParameter("sql.autocommit");

            if (value != null) {
                value = value.trim();
                // A value that is empty after trimming leaves autocommit as the driver set it.
                // This differs from an absent parameter, which turns it off.
                if (value.length() > 0) {
                    char c = value.charAt(0);
                    switch (c) {
                        case 't':
                        case 'T':
                        case 'y':
                        case 'Y':
                        case '1':
                            con.setAutoCommit(true);
                            break;
                        case 'd':
                        case 'D':
                            break;   /* leave autocommit as the driver set it */
                        case 'v':
                        case 'V':
                            System.out.println("SQL Autocommit status: " + con.getAutoCommit());
                            break;
                        default:
                            con.setAutoCommit(false);
                            break;
                    }
                }
            } else {
                con.setAutoCommit(false);
            }
        } catch (Exception seq) {
        }

        try {
            String value = RuntimeEnvironment.getGlobalParameter("sql.isolation");
            if (value != null) {
                value = value.trim();
                if (value.length() > 0) {
                    char c = value.charAt(0);
                    switch (c) {
                        case 'v':
                        case 'V':
                            System.out.println("SQL Transaction Isolation status: " + con.getTransactionIsolation());
                            break;
                        default:
                            // The value must be a java.sql.Connection level, such as 2 for
                            // TRANSACTION_READ_COMMITTED. A non-integer is ignored.
                            con.setTransactionIsolation(Integer.parseInt(value));
                            break;
                    }
                }
            }
        } catch (Exception seq) {
        }

        try {
            String value = RuntimeEnvironment.getGlobalParameter("sql.catalog");
            if (value != null) {
                value = value.trim();
                if (value.length() > 0) {
                    con.setCatalog(value);
                }
            }
        } catch (Exception seq) {
        }

        try {
            String value = RuntimeEnvironment.getGlobalParameter("SQL-READ-ONLY");
            if (value != null) {
                value = value.trim();
                if (value.length() > 0) {
                    char c = value.charAt(0);
                    // Any other first character leaves read-only as the driver set it.
                    switch (c) {
                        case 'v':
                        case 'V':
                            System.out.println("SQL Read Only status: " + con.isReadOnly());
                            break;
                        case '0':
                        case 'F':
                        case 'f':
                        case 'N':
                        case 'n':
                            con.setReadOnly(false);
                            break;
                        case '1':
                        case 'T':
                        case 't':
                        case 'Y':
                        case 'y':
                            con.setReadOnly(true);
                            break;
                    }
                }
            }
        } catch (Exception seq) {
        }
    }

    private SqlConnectionFactory() {
        super();
    }

    public static void disconnect(Connection con)
            throws SQLException {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("Hello. ");
        }

        if (con == null) {
            return;
        }

        // A null or already closed connection is left alone. Only an open one is closed.
        if (con.isClosed() == false) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.fine("Close SQL connection. ");
            }

            con.close();
        }
    }
}
