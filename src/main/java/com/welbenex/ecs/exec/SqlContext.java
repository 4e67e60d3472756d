package com.welbenex.ecs.exec;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * The embedded-SQL state of one program context: its connections (the default one and those
 * named by CONNECT ... AS), its cursors, the statements PREPAREd by name and its savepoints;
 * plus the shared helpers that turn an SQLException into SQLSTATE and SQLCODE (through a custom
 * SqlStatesMapper when one is configured) and that read table and column names out of SQL text.
 */
public class SqlContext {
    public static final Pattern PATTERN_OPENPAREN = Pattern.compile("\\(");
    public static final Pattern PATTERN_CLOSEPAREN = Pattern.compile("\\)");
    public static final Pattern PATTERN_SINGLEQUOTE = Pattern.compile("'");
    /** Cursors stay open across COMMIT (WITH HOLD behaviour by default). */
    public static boolean retainCursors = false;
    /** Whether lost connections are to be reconnected (the transaction platform's reconnect.sql setting). */
    static volatile boolean reconnectConnections = false;

    public static void setReconnectConnections(Boolean reconnect) {
        // A null setting counts as false.
        reconnectConnections = reconnect != null && reconnect;
    }
    private static volatile SqlStatesMapper statesMapper;

    private Connection connection;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, String> preparedStatements = new ConcurrentHashMap<>();
    private final Map<String, Savepoint> savepoints = new ConcurrentHashMap<>();
    private final SqlCursors cursors = new SqlCursors();
    private boolean transactionManaged = false;

    // ------------- connections -------------
    /** CONNECT name: the connection (a java.sql.Connection) is kept under the name and made current. */
    public void connect(String name, Object con, String user, String password, String url, String driver)
            throws SQLException {
        Connection c = (Connection) con;
        // A connection that is passed in wins; the URL is used only when con is null.
        if (c == null && url != null)
            c = java.sql.DriverManager.getConnection(url, user, password);
        // Names are upper-cased so lookups ignore case. An unnamed connection only becomes
        // current.
        if (name != null && c != null)
            connections.put(name.toUpperCase(), c);
        // Set even when c is null, which clears the current connection.
        connection = c;
    }

    public void setConnection(Connection con) {
        connection = con;
    }

    public void setConnection(Object con) throws SQLException {
        connection = (Connection) con;
    }

    public void setConnection(String name, Object con) throws SQLException {
        // A null con removes the named connection; the current connection is left as it is.
        if (name == null)
            setConnection(con);
        else if (con == null)
            connections.remove(name.toUpperCase());
        else
            connections.put(name.toUpperCase(), (Connection) con);
    }

    public Connection getConnection() {
        return connection;
    }

    /** The named connection, or the current one when name is null. */
    public Connection getConnection(String name) throws SQLException {
        if (name == null)
            return connection;
        Connection c = connections.get(name.toUpperCase());
        // An unknown name falls back to the current connection rather than giving null.
        return c != null ? c : connection;
    }

    public SqlCursors getCursors() {
        return cursors;
    }

    /** PREPARE name FROM text. */
    public void setPreparedStatement(String name, String sql) {
        preparedStatements.put(name.toUpperCase(), sql);
    }

    /** The text PREPAREd under the name (or the name itself when it is the text). */
    public String getPreparedStatement(String name) {
        String sql = preparedStatements.get(name.toUpperCase());
        // Text that was never PREPAREd is returned as it is, so callers can pass SQL in place of a
        // name.
        return sql != null ? sql : name;
    }

    /** The transaction monitor commits and rolls back, not the program. */
    public boolean isTransactionManaged() {
        return transactionManaged;
    }

    public void setTransactionManaged(boolean managed) {
        transactionManaged = managed;
    }

    /** SQLCODE comes from the runtime's SQLSTATE mapping (a custom mapper is loaded). */
    public boolean isUsingRunTimeMapCodeStates() {
        return statesMapper != null;
    }

    // ------------- transactions -------------
    public void beginTransaction() throws SQLException {
        // Only turns auto-commit off; nothing here turns it back on.
        if (connection != null && connection.getAutoCommit())
            connection.setAutoCommit(false);
    }

    /** COMMIT; the cursors not held are closed when closeCursors is set. */
    public void commit(boolean closeCursors) throws SQLException {
        // JDBC throws on commit while auto-commit is on, so commit is called only when auto-commit
        // is off.
        if (connection != null && !connection.getAutoCommit())
            connection.commit();
        // Savepoints end with the transaction, so they are dropped even when there is no
        // connection.
        savepoints.clear();
        if (closeCursors && !retainCursors)
            cursors.closeAllNotHeld(true);
    }

    public void rollback() throws SQLException {
        if (connection != null && !connection.getAutoCommit())
            connection.rollback();
        savepoints.clear();
    }

    public void setSavePoint(String name, boolean onRollbackRetainCursors) throws SQLException {
        // The map key is upper-cased, but the driver gets the name as given. Without a connection
        // nothing is stored.
        if (connection != null)
            savepoints.put(name.toUpperCase(), connection.setSavepoint(name));
    }

    public void rollbackSavePoint(String name) throws SQLException {
        Savepoint s = savepoints.get(name.toUpperCase());
        // An unknown savepoint is ignored. After a rollback the savepoint stays in the map for
        // later use.
        if (connection != null && s != null)
            connection.rollback(s);
    }

    public void releaseSavePoint(String name) throws SQLException {
        Savepoint s = savepoints.remove(name.toUpperCase());
        if (connection != null && s != null)
            connection.releaseSavepoint(s);
    }

    /** The program ends: its cursors are closed. */
    public void exit() {
        try {
            cursors.closeAll();
        } catch (Exception e) {
            log(e);
        }
    }

    // ------------- SQLSTATE and SQLCODE -------------
    /** Loads the custom SQLSTATE mapper class (SqlStatesMapper) named by the settings. */
    public static void loadSqlStatesMap(String className) {
        // The first mapper that loads stays; later calls do nothing.
        if (className == null || statesMapper != null)
            return;
        try {
            SqlStatesMapper m = SqlStatesMapperClassLoader.loadClassInstance(className);
            m.initialize();
            // Assigned only after initialize succeeds, so a mapper that fails leaves none in
            // place.
            statesMapper = m;
        } catch (Exception e) {
            log("Cannot load SQL state mapper " + className + ": " + e);
        }
    }

    /** The SQLSTATE of the exception (mapped when a mapper is loaded), "00000" when none. */
    public static String obtainSqlState(SQLException e) {
        String state = e.getSQLState();
        if (statesMapper != null) {
            SqlStateMap m = statesMapper.getMessage(e);
            if (m != null && m.getTargetState() != null)
                return m.getTargetState();
        }
        // "00000" is the SQLSTATE for success, used when the driver gives none.
        return state != null ? state : "00000";
    }

    public static String obtainSqlState(SQLWarning w) {
        String state = w.getSQLState();
        // "01000" is the generic warning SQLSTATE.
        return state != null ? state : "01000";
    }

    /** SQLCODE: the mapped code, else the driver's negative error code, else -1 for an error. */
    public static int mapSqlCode(SQLException e) {
        if (statesMapper != null) {
            SqlStateMap m = statesMapper.getMessage(e);
            if (m != null && m.getTargetcode() != null)
                return m.getTargetcode();
        }
        String state = e.getSQLState();
        // SQLSTATE class 02 means no data, which maps to SQLCODE 100.
        if (state != null && state.startsWith("02"))
            return 100;
        int code = e.getErrorCode();
        if (code == 0)
            return -1;
        // Errors always come out negative: a driver code of 1062 gives -1062, and 0 gives -1.
        return code > 0 ? -code : code;
    }

    /** The message the mapper gives for the exception's SQLSTATE, or the exception's message. */
    public static String mappedMessageFromState(SQLException e) {
        if (statesMapper != null) {
            String msg = statesMapper.getMappedMessageFromState(e.getSQLState(), e);
            if (msg != null)
                return msg;
        }
        return e.getMessage();
    }

    // ------------- SQL text -------------
    /**
     * Reads the tables of a FROM clause (text after FROM, up to WHERE, GROUP, ORDER, UNION or
     * HAVING): each table into tables, each alias (or the table itself) to its table in aliases.
     */
    public static void extractQueryTables(String from, HashMap<String, String> aliases, ArrayList<String> tables) {
        String text = from;
        String upper = text.toUpperCase();
        int end = text.length();
        // The earliest stop word wins. The keywords need a space on each side, and ")" ends the
        // clause at the close of a subquery.
        for (String stop : new String[] { " WHERE ", " GROUP ", " ORDER ", " UNION ", " HAVING ", ")" }) {
            int i = upper.indexOf(stop);
            if (i >= 0 && i < end)
                end = i;
        }
        // Splits on commas and on JOIN in any case. For example, "emp e JOIN dept d ON e.id =
        // d.id" gives "emp e" and "dept d ON e.id = d.id".
        for (String part : text.substring(0, end).split(",|(?i)\\s+JOIN\\s+")) {
            String[] words = part.trim().split("\\s+");
            if (words.length == 0 || words[0].isEmpty())
                continue;
            String table = words[0];
            int on = indexOfIgnoreCase(words, "ON");
            // The alias is the second word, or the third after AS. When the second word is ON
            // there is no alias and the table is used: "dept AS d" gives d, and "dept ON ..."
            // gives dept.
            String alias = words.length > 1 && on != 1 ? words[words.length > 2 && words[1].equalsIgnoreCase("AS") ? 2 : 1]
                    : table;
            tables.add(table);
            // Keys are lower-case, and both the alias and the table name map to the table.
            aliases.put(alias.toLowerCase(), table);
            aliases.put(table.toLowerCase(), table);
        }
    }

    private static int indexOfIgnoreCase(String[] words, String w) {
        for (int i = 0; i < words.length; i++)
            if (words[i].equalsIgnoreCase(w))
                return i;
        return -1;
    }

    /**
     * The data type of a select column (alias.column or column) from the table columns known to
     * CobolBase; the column and its type are added to types when given. Unknown gives "".
     */
    public static String extractQueryColDataTypes(String col, java.util.LinkedHashMap<String, String> types,
            HashMap<String, String> aliases, ArrayList<String> tables) {
        String c = col.trim();
        String type = "";
        int dot = c.indexOf('.');
        // Lower-cased to match the column keys of CobolBase.tableColInfo.
        String column = (dot >= 0 ? c.substring(dot + 1) : c).toLowerCase();
        java.util.List<String> candidates = new ArrayList<>();
        if (dot >= 0) {
            // An alias not found in the FROM clause leaves no candidates, so the type is "".
            String t = aliases.get(c.substring(0, dot).toLowerCase());
            if (t != null)
                candidates.add(t);
        } else
            candidates.addAll(tables);
        for (String t : candidates) {
            HashMap<String, String[]> info = CobolBase.tableColInfo.get(t.toLowerCase());
            if (info != null && info.get(column) != null) {
                // The type is the first element of the column's info array.
                type = info.get(column)[0];
                break;
            }
        }
        if (types != null)
            types.put(c, type);
        return type;
    }

    // ------------- log -------------
    public static void log(String message) {
        if (LogSetup.IS_LOGGING)
            LogSetup.LOGGER.info(message);
    }

    public static void log(Throwable t) {
        if (LogSetup.IS_LOGGING)
            LogSetup.LOGGER.log(Level.INFO, t.toString(), t);
    }

    public static void log(Exception e) {
        // The cast selects the Throwable overload. Without it, this call would call itself.
        log((Throwable) e);
    }
}
