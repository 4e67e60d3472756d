/*
 * Wraps one JDBC PreparedStatement as a named or default cursor. declare installs the statement,
 * and the setObject overloads either queue host values in parameterGenerator or bind them to a
 * slot at once. open then calls generate to bind the queue, executes the statement and keeps the
 * first result set in rs, while close, closeRs, deallocate and reset tear the cursor down to
 * different depths. updateWhereCurrent writes the current row either with a WHERE CURRENT OF
 * statement or, once declare has switched to emulation, by applying a parsed SET clause to the
 * updatable result set. Before binding, generate can ask getHostDateTimeInd whether a host
 * variable is a date or time value; that code tokenizes the SQL text around the variable's '?' and
 * looks up column types read from information_schema. Those column types, table aliases and
 * scratch token lists are static per-thread state shared by every cursor on the thread, and
 * release discards them.
 */
package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlCursor {

    // BETWEEN predicate
    public static final Pattern PATTERN_BETWEEN = Pattern
            .compile("^\\s+between\\s+([A-Za-z0-9._]+)\\s+and\\s+([A-Za-z0-9._]+).*");
    /**
     * Matches a predicate keyword and a space, then a lazily captured left operand, a comparison,
     * BETWEEN or IN keyword and a lazily captured right operand, and stops by lookahead at the
     * next predicate keyword or the end; for "where a = b and c > d " it yields the pairs (a, b)
     * and (c, d).
     */
    public static final Pattern PATTERN_PREDICATE_PAIRS = Pattern
            .compile("(?:where|when|and|on|or)\\s(.*?)\\s(?:<>|>=|<=|!=|>|<|=|between|in)\\s(.*?)\\s(?=(?:where|when|and|on|or|$))");
    /**
     * Captures the last word of text that ends in one space, skipping any '(' before it; for
     * "select * from t where (d " group 1 is "d". getHostDateTimeInd applies it to the text left
     * of an IN keyword to find the column being tested.
     */
    public static final Pattern PATTERN_COLNAME = Pattern.compile(".*\\s+\\(*\\s*([^\\s]*) $");
    /**
     * Matches a single-quoted literal; getHostDateTimeInd replaces each one with 'X', so a '?'
     * inside a literal is not counted as a host marker and any literal can be recognised by that
     * fixed text.
     */
    private static final Pattern PATTERN_LITERALS = Pattern.compile("'([^']*)'");
    /**
     * Used to collapse every run of whitespace to one space, so the character scanners step over
     * at most one space between tokens.
     */
    private static final Pattern PATTERN_SPACES = Pattern.compile("\\s+");
    /**
     * Matches a whole plain number: an optional sign, optional spaces, digits with an optional
     * fraction or a bare fraction such as .5, and an optional exponent. updateWhereCurrent uses it
     * with matches(), so "-00123" passes, while "12AB" or "1-2" fail and get quoted instead.
     */
    private static final Pattern PATTERN_NUMBER = Pattern
            .compile("[-+]?\\s*(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:[Ee][-+]?[0-9]+)?");

    // Error code thrown when the driver/database doesn't support named cursors
    public static final int ORACLE_UNSUPPORTED_FEATURE = 17023;
    /**
     * The constructor stores this name as null, so the default cursor can be opened while already
     * open, and declare does not call setCursorName for it.
     */
    public static final String DEFAULT_CURSOR_NAME = "default";

    /**
     * Shared by every cursor in the JVM; null until the first open that finds it null resolves it
     * through alwaysUseEmptyStringAsLowValues. CursorParameter.getObject reads it to decide
     * whether a low-values variable of a string-stored type is sent as an empty string.
     */
    static private Boolean flagAlwaysUseEmptyStringAsLowValues = null;

    static public final int MODE_ANSI = 0, MODE_ORACLE = 1;

    /**
     * Null for the default cursor; log prints it as "null" in that case.
     */
    private String name;
    /**
     * Prepared-statement name compared by ofPSName and set only through setPSName.
     */
    private String psName = null;

    /**
     * Host values queued by the slot-less setObject overloads, in bind order: element i binds to
     * parameter i + 1 in generate. open never empties it, so the same values are rebound on each
     * reopen until resetParameters or reset runs.
     */
    private final Vector<CursorParameter> parameterGenerator = new Vector<CursorParameter>();

    /**
     * Per-position datetime indicators kept across calls to generate; an entry other than -1 is
     * reused as that parameter's dateTimeTypeInd instead of inferring again. reset does not clear
     * it, so it lives as long as the cursor.
     */
    private ArrayList<Integer> dateTimeIndList = new ArrayList<Integer>();

    /**
     * False after close or deallocate, and true again after open, reset, setValid(true) or
     * setResultSet with a result set that is not closed; getResultSet refuses to return a result
     * set while it is false.
     */
    private boolean valid = true;
    private boolean withHold;
    /**
     * Copied from SqlContext.retainCursors each time open succeeds and reported by isRetainCursor.
     */
    private boolean retainCursor = false;
    /**
     * Warnings gathered by open, statement warnings first and result-set warnings only if there
     * were none, or by a WHERE CURRENT OF update; getSQLWarning returns them once.
     */
    private SQLWarning sqlWarning;

    /**
     * Result set of the open cursor; null while closed, and also after an open whose statement
     * produced only update counts.
     */
    private ResultSet rs;
    private PreparedStatement ps = null;

    private boolean opened;
    private boolean logMode;
    private Variable sqlda;

    /**
     * Tuning values where -1 means unset; open applies each one only when it is zero or more.
     * prefetchSize goes to the statement's fetch size and fetchSize to the result set's.
     */
    private int prefetchSize = -1;
    private int fetchSize = -1;
    private int maxRows = -1;
    private int queryTimeout = -1;

    /**
     * Null until declare runs determineHighValuesAsBytes, or false after the
     * ORACLE_UNSUPPORTED_FEATURE path in declare; when true, byte arrays bind with setBytes,
     * generate binds through setSpecific and high-values variables are sent as bytes.
     */
    private Boolean isDB2;
    /**
     * Null until the first generate inspects the driver name; that same check sets isPostgreSQL
     * and isDerby, so all three flags are decided once per cursor.
     */
    private Boolean isSQLServer = null;
    private Boolean isPostgreSQL = false;
    private SqlCursors parent; // used for managing open sequence number
    private int openSequence; // used for withHold to close in proper order

    /**
     * Filled lazily by getSqlHighValueChar and then cached for the life of the cursor.
     */
    private String sqlHighValueChar = null;
    private boolean isDerby;

    public SqlCursor(String name) {
        this(name, false, null);
    }

    /**
     * parent may be null; open only asks it for a sequence number when the cursor is a hold
     * cursor.
     */
    public SqlCursor(String name, boolean withHold, SqlCursors parent) {
        super();
        this.withHold = withHold;

        this.parent = parent;

        // The default cursor is kept with a null name
        if (name != null && name.equals(DEFAULT_CURSOR_NAME)) {
            this.name = null;
        } else {
            this.name = name;
        }
    }

    public void setPrefetchSize(int value) {
        this.prefetchSize = value;
    }

    public void setFetchSize(int value) {
        this.fetchSize = value;
    }

    public void setMaxRows(int value) {
        this.maxRows = value;
    }

    public void setQueryTimeout(int value) {
        this.queryTimeout = value;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Resolves the shared low-values flag: true when the lower-cased driver name starts with the
     * same text that sets isPostgreSQL in generate, or when the metadata call fails; otherwise the
     * global parameter SQL_USE_EMPTY_STRING_AS_NULL_VALUE, false by default. A null connection
     * goes straight to the global parameter.
     */
    private static void alwaysUseEmptyStringAsLowValues(Connection con) {
        if (con != null) {
            try {
                DatabaseMetaData md = con.getMetaData();
                if (md.getDriverName().toLowerCase().startsWith("postgres")) {
                    flagAlwaysUseEmptyStringAsLowValues = true;
                } else {
                    flagAlwaysUseEmptyStringAsLowValues = RuntimeEnvironment
                            .isGlobalParameter("SQL_USE_EMPTY_STRING_AS_NULL_VALUE", false);
                }
            } catch (SQLException e) {
                flagAlwaysUseEmptyStringAsLowValues = true;
            }
        } else {
            flagAlwaysUseEmptyStringAsLowValues = RuntimeEnvironment
                    .isGlobalParameter("SQL_USE_EMPTY_STRING_AS_NULL_VALUE", false);

        }

    }

    public void setLogMode(boolean state) {
        this.logMode = state;
    }

    /**
     * Builds the message only when logMode is set, so a disabled cursor spends nothing on string
     * work.
     */
    public final void log(String s) {
        if (logMode)
            SqlContext.log("CURSOR[" + name + "]: " + s);
    }

    public final void log(Throwable t) {
        if (logMode)
            SqlContext.log(t);
    }

    /**
     * Returns the pending warning chain and clears it, so a second call before the next open or
     * update returns null.
     */
    public SQLWarning getSQLWarning() {
        SQLWarning backup = this.sqlWarning;
        this.sqlWarning = null;
        return backup;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isInvalid() {
        return !valid;
    }

    public void setValid(boolean state) {
        this.valid = state;
    }

    public void setWithHold(boolean hold) {
        this.withHold = hold;
    }

    /**
     * Empties only the queued host values; dateTimeIndList and the statement are left as they are.
     */
    public final void resetParameters() {
        parameterGenerator.setSize(0);
    }

    /**
     * Clears the parameters, closes result set and statement through deallocate, then marks the
     * cursor valid with the given hold flag. Because deallocate drops the PreparedStatement,
     * declare must run again before the next open, or open throws 34000.
     */
    public final SqlCursor reset(boolean withHold) {
        if (logMode) {
            log("Reset (Hold=" + withHold + ")");
        }

        // Cleared before deallocate, so the queue is empty even when deallocate fails.
        resetParameters();

        try {
            deallocate(); // ensure that our statement and resultset are closed
            // and deallocated
        } catch (SQLException e) {
            // an error here is not fatal, it is only logged
            if (logMode)
                log("During reset of cursor, ignorable exception: " + e);
        }

        // Set after deallocate, which marks the cursor invalid, so a reset cursor reads as valid.
        this.valid = true;
        this.withHold = withHold;
        return this;
    }

    public final SqlCursor reset() {
        return reset(withHold);
    }

    public final boolean isHold() {
        return withHold;
    }

    public final boolean isRetainCursor() {
        return this.retainCursor;
    }

    /**
     * Queues a host value without indicator or type code; generate binds it to the next position,
     * so the calls must follow the order of the '?' markers in the statement.
     */
    public final SqlCursor setObject(Object parameter) {
        parameterGenerator.addElement(new CursorParameter(parameter, this));
        return this;
    }

    public final SqlCursor setObject(Object parameter,
            Object nullIndicator) {
        IDatatype indicator = null;

        try {
            // A nullIndicator that is not an IDatatype leaves indicator null instead of failing,
            // and a null nullIndicator casts to null as well.
            indicator = (IDatatype)nullIndicator;
        } catch (ClassCastException e) {
        }

        parameterGenerator.addElement(new CursorParameter(parameter,
                indicator, this));
        return this;
    }

    public final SqlCursor setObject(Object parameter,
            Object nullIndicator, int oracleType) {
        IDatatype indicator = null;
        try {
            indicator = (IDatatype)nullIndicator;
        } catch (ClassCastException e) {
        }

        // Type code 262 is handled apart: the value queued is the sibling of the group's first
        // child. When the parameter is not a Variable or either link is null, nothing is queued
        // for this call.
        if (oracleType == 262) {
            // Cursor type: the data is held in the second child of the group
            if (parameter instanceof Variable) {
                Variable parm = (Variable)parameter;
                Variable child = parm.getChild();

                if (child != null) {
                    child = child.getSibling();

                    if (child != null) {
                        Variable data = child;

                        parameterGenerator.addElement(
                                new CursorParameter(data, indicator,
                                        oracleType, this));
                    }
                }
            }
        } else {
            parameterGenerator.addElement(new CursorParameter(parameter,
                    indicator, oracleType, this));
        }
        return this;
    }

    // setObject with a date format parameter
    public final SqlCursor setObject(Object parameter,
            Object nullIndicator, int oracleType, String dateFormat) {
        // Same as the three-argument queueing overload, but the dateFormat travels in the
        // CursorParameter and is passed on to getSqlObject.
        IDatatype indicator = null;

        try {
            indicator = (IDatatype)nullIndicator;
        } catch (ClassCastException e) {
        }

        parameterGenerator.addElement(new CursorParameter(parameter,
                indicator, oracleType, dateFormat, this));
        return this;
    }

    /**
     * Final binding step shared by the slot setters, setSpecific and generate. A null value binds
     * with setObject(null) when isPostgreSQL is set and with setString(null) otherwise; a byte
     * array binds with setBytes when isDB2 is set; anything else goes through setObject and the
     * driver's own conversion.
     */
    private void setObjectCommon(int slot, Object value) throws SQLException {
        if (value == null) {
            if (isPostgreSQL) {
                getPreparedStatement().setObject(slot, null);
            } else {
                getPreparedStatement().setString(slot, null);
            }

        } else if (isDB2 && value instanceof byte[]) {
            // DB2: byte data is sent as bytes rather than as an object
            getPreparedStatement().setBytes(slot, (byte[])value);
        } else
            getPreparedStatement().setObject(slot, value);
    }

    /**
     * Binds a host value at once to the given 1-based slot of the current statement, converted
     * through CursorParameter like a queued value, but with no datetime inference or high-value
     * replacement, since those steps live only in generate.
     */
    public final SqlCursor setObject(int slot,
            Object parameter) throws SQLException {
        Object value = new CursorParameter(parameter, this).getObject();
        setObjectCommon(slot, value);

        return this;
    }

    public final SqlCursor setObject(int slot, Object parameter,
            Object nullIndicator) throws SQLException {
        IDatatype indicator = null;
        try {
            indicator = (IDatatype)nullIndicator;
        } catch (ClassCastException e) {
        }

        Object value = new CursorParameter(parameter, indicator, this)
                .getObject();
        setObjectCommon(slot, value);

        return this;
    }

    public final SqlCursor setObject(int slot, Object parameter,
            Object nullIndicator, int oracleType) throws SQLException {
        IDatatype indicator = null;
        try {
            indicator = (IDatatype)nullIndicator;
        } catch (ClassCastException e) {
        }

        Object value = new CursorParameter(parameter, indicator, oracleType,
                this).getObject();
        setObjectCommon(slot, value);

        return this;
    }

    public final SqlCursor setObject(int slot, Object parameter,
            Object nullIndicator, int oracleType, String dateFormat)
            throws SQLException {
        IDatatype indicator = null;
        try {
            indicator = (IDatatype)nullIndicator;
        } catch (ClassCastException e) {
        }

        Object value = new CursorParameter(parameter, indicator, oracleType,
                dateFormat, this).getObject();
        setObjectCommon(slot, value);

        return this;
    }

    /**
     * Binds with a typed setter chosen from the Java class of value and the type code sqlTypeIs;
     * generate uses it when isDB2 or isSQLServer is set. The branches are tried in order and the
     * first match wins; a value matching none, or whose text does not parse into the target number
     * type, falls back to setObjectCommon.
     */
    private void setSpecific(int slot, Object value,
            int sqlTypeIs) throws SQLException {
        if (value instanceof java.lang.Integer)
            getPreparedStatement().setInt(slot, ((Integer)value).intValue());

        // Strings, character arrays, null and the type codes -1, 96 and 97 bind as text; a byte
        // array under one of those codes becomes a String through the platform default charset.
        if (value == null || value instanceof String || (value instanceof char[])
                || sqlTypeIs == -1 || sqlTypeIs == 96 || sqlTypeIs == 97) {
            String valueStr = null;
            if (value != null) {
                if (value instanceof String)
                    valueStr = (String)value;
                else if (value instanceof byte[])
                    valueStr = new String((byte[])value);
                else if (value instanceof char[])
                    valueStr = new String((char[])value);
                else
                    valueStr = value.toString();
            }

            getPreparedStatement().setString(slot, valueStr);
        }

        else if ((value instanceof byte[]) && (sqlTypeIs == 263)) {
            // Reached for a byte array with type code 263, which is bound unchanged with setBytes.
            byte[] valueByt = null;
            if (value != null) {
                if (value instanceof java.lang.String)
                    valueByt = ((java.lang.String)value).getBytes();
                else if (value instanceof byte[])
                    valueByt = (byte[])value;
            }
            getPreparedStatement().setBytes(slot, valueByt);
        }

        else if (value instanceof java.lang.Integer
                || value instanceof java.lang.Short || sqlTypeIs == 3) {
            // Integer, Short or type code 3 bind with setInt; a Short is widened through intValue,
            // and other classes under code 3 fall back to setObjectCommon.
            Integer valueInt = null;

            if (value instanceof java.lang.Integer)
                valueInt = (java.lang.Integer)value;
            else if (value instanceof java.lang.Integer)
                valueInt = (java.lang.Integer)value;
            else if (value instanceof java.lang.Short)
                valueInt = ((java.lang.Short)value).intValue();
            else if (value instanceof java.lang.String)
                try {
                    valueInt = java.lang.Integer.parseInt((String)value);
                } catch (java.lang.NumberFormatException ex) {
                }

            if (valueInt == null)
                setObjectCommon(slot, value);
            else
                getPreparedStatement().setInt(slot, valueInt);
        }

        else if (value instanceof java.lang.Long || sqlTypeIs == 8) {
            // Long or type code 8 bind with setLong; other classes under code 8 fall back to
            // setObjectCommon.
            Long valueLng = null;

            if (value instanceof java.lang.Long)
                valueLng = (java.lang.Long)value;
            else if (value instanceof java.lang.String)
                try {
                    valueLng = java.lang.Long.parseLong((String)value);
                } catch (java.lang.NumberFormatException ex) {
                }

            if (valueLng == null)
                setObjectCommon(slot, value);
            else
                getPreparedStatement().setLong(slot, valueLng);
        }

        else if (value instanceof java.lang.Float
                || value instanceof java.lang.Double || sqlTypeIs == 4) {
            // Float, Double or type code 4 bind with setDouble; a Float is widened with
            // doubleValue, so 0.1f arrives as 0.10000000149011612.
            Double valueDbl = null;

            if (value instanceof java.lang.Float)
                valueDbl = ((java.lang.Float)value).doubleValue();
            else if (value instanceof java.lang.Double)
                valueDbl = (java.lang.Double)value;
            else if (value instanceof java.lang.String)
                try {
                    valueDbl = java.lang.Double.parseDouble((String)value);
                } catch (java.lang.NumberFormatException ex) {
                }

            if (valueDbl == null)
                setObjectCommon(slot, value);
            else
                getPreparedStatement().setDouble(slot, valueDbl);
        }
        // DATE columns from Java Date and SQL Date values
        else if ((value instanceof Date || value instanceof java.sql.Date)
                && (sqlTypeIs == 12)) {
            // java.sql.Date extends java.util.Date, so the first test catches both kinds and
            // rebuilds a java.sql.Date from the millisecond value.
            java.sql.Date d = null;
            if (value instanceof Date) {
                d = new java.sql.Date(((Date)value).getTime());
                getPreparedStatement().setDate(slot, d);
            } else if (value instanceof java.sql.Date) {
                d = (java.sql.Date)value;
                getPreparedStatement().setDate(slot, d);

            } else
                setObjectCommon(slot, value);
        }

        else
            setObjectCommon(slot, value);
    }

    /**
     * This method is called while opening the cursor. It determines the
     * database kind, binds the parameters to the statement (replacing
     * high-values where needed), infers datetime host variables and stores
     * the columns of the tables referenced by the cursor.
     */
    public final SqlCursor generate() throws SQLException {
        // Driver detection runs only while isSQLServer is null. The lower-cased driver name is
        // matched by substring, and the first match sets isSQLServer, isPostgreSQL or isDerby; a
        // null connection or a metadata failure clears all three.
        if (this.isSQLServer == null) {
            Connection con = getPreparedStatement().getConnection();
            if (con != null) {
                try {
                    DatabaseMetaData md = con.getMetaData();
                    if (md.getDriverName().toLowerCase().contains("microsoft")) {
                        isSQLServer = true;
                        isPostgreSQL = false;
                        isDerby = false;
                    } else {
                        isSQLServer = false;
                        if (md.getDriverName().toLowerCase()
                                .contains("postgres")) {
                            isPostgreSQL = true;
                            isDerby = false;
                        } else {
                            isPostgreSQL = false;
                            if (md.getDriverName().toLowerCase()
                                    .contains("derby")) {
                                isDerby = true;
                            }
                        }
                    }
                } catch (SQLException e) {
                    isSQLServer = false;
                    isPostgreSQL = false;
                    isDerby = false;
                }
            } else {
                isSQLServer = false;
                isPostgreSQL = false;
                isDerby = false;
            }
        }
        int parameterGeneratorSize = parameterGenerator.size();
        CursorParameter cursorParameter = null;
        Object value = null;

        // Aliases are parsed from ps.toString() only when there are values to bind and the
        // per-thread alias map is empty; setPs empties that map, so each newly installed statement
        // on the thread is parsed again. Parsing also loads the column types of every table it
        // finds into tableDateTimeColsList.
        if (parameterGeneratorSize > 0
                && currSqlAlias2TableList.get().size() == 0) {
            currSqlAlias2TableList.set(extractSqlTableInfo(
                    getPreparedStatement().getConnection(),
                    ps.toString().toLowerCase().trim()));
        }
        String cursorSql = null;
        // For each queued value the loop settles its datetime indicator, converts it, adjusts it
        // for the detected database and binds it to slot i + 1.
        for (int i = 0; i < parameterGeneratorSize; i++) {
            cursorParameter = parameterGenerator.elementAt(i);
            // An indicator other than -1 remembered from an earlier open is reused; otherwise the
            // current one is appended to the list, and for a Variable the lower-cased SQL text is
            // captured for inference.
            if (i < dateTimeIndList.size()
                    && dateTimeIndList.get(i).intValue() != -1) {
                cursorParameter.dateTimeTypeInd = (dateTimeIndList.get(i))
                        .intValue();
            } else {
                dateTimeIndList.add(cursorParameter.dateTimeTypeInd);

                // the SQL text is only needed to infer host variables
                if (cursorParameter.parameter instanceof Variable) {
                    cursorSql = ps.toString().toLowerCase().trim();
                }
            }

            // The inference flag is cleared before getObject; if it is set again after the
            // conversion, the block below runs the inference and converts a second time.
            if (cursorParameter.parameter instanceof Variable) {
                ((Variable)cursorParameter.parameter)
                        .setSqlDateTimeInferred(false);
            }
            value = cursorParameter.getObject();

            // the variable requests a datetime inference from the SQL text
            if (cursorParameter.parameter instanceof Variable
                    && ((Variable)cursorParameter.parameter)
                            .isSqlDateTimeInferred()) {
                ((Variable)cursorParameter.parameter)
                        .setSqlDateTimeInferred(false);
                // A blank variable defaults to 0, non-datetime, and any other variable to 1, when
                // the text gives no answer. If no iteration so far captured the SQL text,
                // cursorSql is null and getHostDateTimeInd returns that default at once.
                cursorParameter.dateTimeTypeInd = getHostDateTimeInd(1,
                        cursorSql, currSqlAlias2TableList.get(),
                        (((Variable)cursorParameter.parameter).toText()
                                .isBlank()) ? 0 : 1);
                // On the pass that appended entry i, that entry is the last element, so removing
                // it and appending the inferred value replaces it in place.
                if (cursorParameter.dateTimeTypeInd != -1) {
                    dateTimeIndList.remove(i);
                    dateTimeIndList.add(cursorParameter.dateTimeTypeInd);
                }
                // Only a result other than 1 triggers a second conversion, which now sees the
                // inferred indicator.
                if (cursorParameter.dateTimeTypeInd != 1) {
                    // recompute the object
                    value = cursorParameter.getObject();
                }

            }

            // must ensure this pertains to Postgres
            if (isPostgreSQL && (getSqlHighValueChar() != null)) {
                // On isPostgreSQL connections, a String that contains Variable.HIGH_VALUES_STRING
                // has it replaced by the single character from getSqlHighValueChar, but only when
                // that character differs from it.
                if ((value instanceof String)
                        && ((String)value).contains(Variable.HIGH_VALUES_STRING)
                        && !getSqlHighValueChar()
                                .equals(Variable.HIGH_VALUES_STRING)) {
                    value = ((String)value).replaceAll(
                            Variable.HIGH_VALUES_STRING, getSqlHighValueChar());
                }
            }

            // For DERBY, LocalDate parameter values need to be converted
            if (isDerby && value instanceof LocalDate) {
                value = java.sql.Date.valueOf((LocalDate)value);
            }

            if (logMode) {
                log("Param " + (i + 1) + " set to {" + value + "} of type "
                        + (value == null ? "null" : value.getClass().getCanonicalName()));
            }
            // With isDB2 or isSQLServer set, binding goes through setSpecific with the parameter's
            // type code; all other connections use setObjectCommon.
            if (isDB2 || isSQLServer) {
                setSpecific(i + 1, value, cursorParameter.getSqlTypeIs());
            } else {
                setObjectCommon(i + 1, value);
            }
        }

        return this;
    }

    /**
     * Per-thread map from text to Boolean, discarded by release.
     */
    static ThreadLocal<HashMap<String, Boolean>> prepSqlParamDateTime = ThreadLocal
            .withInitial(
                    () -> new HashMap<String, Boolean>());

    // Column types of the tables referenced by cursors.
    // Key : <table name><dot><column name>, Value : data type
    static ThreadLocal<LinkedHashMap<String, String>> tableDateTimeColsList = ThreadLocal
            .withInitial(() -> new LinkedHashMap<String, String>());

    /**
     * Alias-to-table map for the statement being bound on this thread; it is static, so all
     * cursors on the thread share it, setPs clears it and generate refills it when it is empty.
     */
    static ThreadLocal<HashMap<String, String>> currSqlAlias2TableList = ThreadLocal
            .withInitial(() -> new HashMap<String, String>());

    /***
     * This function retrieves the SQL table names/aliases and schema
     * information, column details.
     *
     * @param con Connection object
     * @param sql Prepared SQL statement
     * @return HashMap containing table aliases/table names
     */
    public static HashMap<String, String> extractSqlTableInfo(Connection con,
            String sql) {

        // A null connection returns an empty map without parsing, since no column types could be
        // fetched.
        HashMap<String, String> sqlAlias2TableList = new HashMap<String, String>();
        if (con == null) {
            return sqlAlias2TableList;
        }

        // When the text starts with the org.apache.tomcat prefix, the SQL is taken from just after
        // the first '=' that follows "delegate=", or "query=" if that is absent, up to but not
        // including the final character.
        if (sql.startsWith("org.apache.tomcat")) {
            int idx = sql.indexOf("delegate=");
            if (idx == -1)
                idx = sql.indexOf("query=");

            if (idx != -1) {
                idx = sql.indexOf('=', idx) + 1;
                sql = sql.substring(idx, sql.length() - 1);
            }
        }
        // A parsing error, such as a missing word at a fixed index, is caught at the end, leaving
        // the map with whatever was collected before it.
        try {
            // common between select and update
            String[] fromList = sql.split(" from ");
            // Each segment after " from " begins with one FROM list; segment 0 is the text before
            // the first FROM.
            for (int i = 1; i < fromList.length; i++) {
                // A FROM followed by '(' opens a derived table; its inner FROM yields its own
                // later segment, which is handled there.
                if (fromList[i].trim().matches("^\\s*\\(.*"))
                        continue; // sub-query
                // A previous segment ending in an extract field, as in "select extract(year from
                // d) from t", means this FROM belongs to the function call; the following segment
                // "t" is still processed, because "d)" does not end that way.
                if (fromList[i - 1].matches(
                        ".*extract\\s*\\((day|century|decade|dow|doy|epoch|hour|isodow|isoyear|julian|microseconds|millennium|milliseconds|minute|month|quarter|second|timezone|timezone_hour|timezone_minute|week|year)$"))
                    continue; // Postgres
                              // extract
                              // function

                String tables = fromList[i].split(
                        " where | order | group | having | limit | offset | join | inner | left | right | full |\\)")[0];
                // The table list ends at the first clause keyword, join keyword or ')'; for "t1 a,
                // t2 as b where x = ?" it is "t1 a, t2 as b", giving alias a for t1 and b for t2.
                String[] tblList = tables.split(","); // select
                                                      // with ,
                                                      // tables
                for (int j = 0; j < tblList.length; j++) {
                    // At most five space-separated words: one word maps the table to itself, two
                    // give table and alias, three give table, AS and alias; with four or more
                    // words no alias is recorded.
                    String[] splits = tblList[j].trim().split(" ", 5);
                    int lengthOfWord = splits.length;
                    if (lengthOfWord >= 1) {
                        if (lengthOfWord == 1) {
                            sqlAlias2TableList.put(splits[0], splits[0]);
                        } else if (lengthOfWord == 2) {
                            sqlAlias2TableList.put(splits[1], splits[0]);
                        } else if (lengthOfWord == 3) {
                            sqlAlias2TableList.put(splits[2], splits[0]); // includes
                                                                          // keyword
                                                                          // as
                        }
                    }
                    // Column types of the first word are loaded even when no alias was recorded.
                    extractTableSchema(con, splits[0]);
                }
            }
            // for insert
            String[] splits = sql.split("insert into ", 2);
            // Text without "insert into " is tried as an UPDATE; for an INSERT only the target
            // table's columns are loaded and no alias is added.
            if (splits.length == 1) {
                // update <table> [[as] alias] set
                splits = sql.split("update ", 2);
                if (splits.length != 1) {
                    // For "update emp e set x = ?" the words are emp, e, set, x, so alias e maps
                    // to emp; "update emp set ..." maps emp to itself and "update emp as e set
                    // ..." maps e. Fewer than four words after UPDATE make subs[3] fail, and the
                    // catch returns the map built so far.
                    String[] subs = splits[1].split(" ", 5);
                    extractTableSchema(con, subs[0]);
                    if (subs[3].equals("set")) {
                        sqlAlias2TableList.put(subs[2], subs[0]);
                    } else if (subs[2].equals("set")) {
                        sqlAlias2TableList.put(subs[1], subs[0]);
                    } else if (subs[1].equals("set")) {
                        sqlAlias2TableList.put(subs[0], subs[0]);
                    }
                }
            } else {
                extractTableSchema(con, splits[1].split(" ", 2)[0]);
            }
            // joins
            String[] joinList = sql.split(
                    "(?:inner|left(?:\\s+outer)?|right(?:\\s+outer)?|full(?:\\s+outer)?|outer)?\\s+join ");
            // Each piece after a JOIN keyword begins with the joined table, and its alias is found
            // from where ON stands, as for UPDATE and SET: "t2 b on a.id = b.id" maps b to t2.
            for (int i = 1; i < joinList.length; i++) {
                String[] subs = joinList[i].split(" ", 5);
                extractTableSchema(con, subs[0]);
                if (subs[3].equals("on")) {
                    sqlAlias2TableList.put(subs[2], subs[0]);
                } else if (subs[2].equals("on")) {
                    sqlAlias2TableList.put(subs[1], subs[0]);
                } else if (subs[1].equals("on")) {
                    sqlAlias2TableList.put(subs[0], subs[0]);
                }
            }
        } catch (Exception e) {
        }
        return sqlAlias2TableList;
    }

    /**
     * This function retrieves the schema of the given table and store column
     * information in the global tableDateTimeColsList
     *
     * @param con Connection object
     * @param table Table for which schema needs to be retrieved
     * @throws SQLException
     */
    public static void extractTableSchema(Connection con, String table)
            throws SQLException {
        // extract column info of table in sql query, only if hasn't been fetched
        // already
        String tableprefix = table + ".";
        // A table.-dummycol key records that the table was already queried on this thread. It is
        // stored before the query runs, so a table whose lookup fails or returns no rows is not
        // queried again until release.
        if (tableDateTimeColsList.get()
                .containsKey(tableprefix + "-dummycol")) {
            return;
        }

        // Columns come back in ordinal order, and the map is a LinkedHashMap, so the table's
        // entries keep that order after the marker; getHostDateTimeInd relies on this to pick a
        // column by position for an INSERT without a column list.
        String sqlstr = "SELECT column_name,data_type FROM information_schema.columns WHERE table_name = ?"
                + " ORDER BY  ordinal_position ;";
        PreparedStatement preparedStatement = con.prepareStatement(sqlstr);
        preparedStatement.setString(1, table);
        tableDateTimeColsList.get().put(
                tableprefix + "-dummycol",
                "dummy");
        // Execution and reading errors are logged and swallowed; a failure in prepareStatement or
        // setString comes before the marker is stored and propagates to the caller.
        try {
            boolean hasResultSet = preparedStatement.execute();
            if (hasResultSet) {
                ResultSet rs = preparedStatement.getResultSet();
                while (rs.next()) {
                    String colname = rs.getString(1);
                    String coltype = rs.getString(2);
                    tableDateTimeColsList.get().put(tableprefix + colname,
                            coltype);
                }
            }
        } catch (Exception e) {
            SqlContext.log(e);
        }
    }

    /**
     * Comparison operators recognised as whole tokens; the scanners split one off only when the
     * next character cannot extend it, so "=" next to '>' is held until ">=" is complete.
     */
    static ArrayList<String> OpLists = new ArrayList<String>(
            Arrays.asList(">", ">=", "<", "<=", "=", "!=", "<>"));

    /**
     * Function names treated as yielding a date or time value.
     */
    static ArrayList<String> dtFuncLists = new ArrayList<String>(Arrays.asList(
            "clock_timestamp", "current_date", "current_time", "current_timestamp", "date_add", "date_bin",
            "date_subtract", "date_trunc", "localtime", "localtimestamp", "make_date", "make_time",
            "make_timestamp", "make_timestampz", "now", "", "statement_timestamp", "transaction_timestamp",
            "to_timestamp"));

    /**
     * Keywords and the comma that separate expressions; a parenthesised token next to one of them
     * is not glued to it as a function call.
     */
    static ArrayList<String> exprDelimiters = new ArrayList<String>(
            Arrays.asList("where", "and", "or", "between", "set", "on", ","));

    /**
     * Function names treated as yielding text, so an operand built with them is non-datetime.
     */
    static ArrayList<String> nondtFuncLists = new ArrayList<String>(Arrays
            .asList("substr", "substring", "to_char", "concat", "concat_ws", "upper", "lower", "trim", "ltrim",
                    "rtrim", "replace", "format"));

    /**
     * Up to five tokens following the current host marker, cleared and refilled by each
     * getHostDateTimeInd call; being static scratch space, it is kept per thread.
     */
    static ThreadLocal<ArrayList<String>> fwdtokens = ThreadLocal
            .withInitial(() -> {
                return new ArrayList<String>();
            });

    /**
     * Up to five tokens preceding the host marker, nearest first.
     */
    static ThreadLocal<ArrayList<String>> revtokens = ThreadLocal
            .withInitial(() -> {
                return new ArrayList<String>();
            });

    /**
     * Global parameter names checked by checkHourglass; when neither is set, the statement is
     * returned unchanged.
     */
    private static final String EBP_DATE_PARAMETER = "ebpjobdate";
    private static final String EBP_TIME_PARAMETER = "ebpcurrenttime";

    /**
     * Drops every per-thread cache, including table column types, so the next inference on this
     * thread queries information_schema again.
     */
    public static void release() {
        prepSqlParamDateTime.remove();
        tableDateTimeColsList.remove();
        currSqlAlias2TableList.remove();
        fwdtokens.remove();
        revtokens.remove();
    }

    /**
     * This function infers whether the host variable is of datetime
     * (date/time/timestamp) type.
     * Returns 1 for a datetime host variable, 0 for a non-datetime one and
     * defaultReturn when it cannot be inferred.
     * @param paramIdx position of hostvar inside prepared statement
     * @param sql the prepared SQL text
     * @param sqlTableAliasMap Contains the table names and their corresponding aliases
     * @param defaultReturn value returned when nothing can be inferred
     * @return integer indicating whether hostvar is of datetime/non-datetime type
     */
    public static int getHostDateTimeInd(int paramIdx, String sql,
            HashMap<String, String> sqlTableAliasMap, int defaultReturn) {
        // Missing text, a marker number beyond the last '?', and any exception all return
        // defaultReturn, so callers get their fallback rather than an error.
        if (sql == null || sql.isBlank())
            return defaultReturn;

        try {
            if (sql.startsWith("org.apache.tomcat")) {
                int idx = sql.indexOf("delegate=");
                if (idx == -1)
                    idx = sql.indexOf("query=");

                if (idx != -1) {
                    idx = sql.indexOf('=', idx) + 1;
                    sql = sql.substring(idx, sql.length() - 1);
                }
            }

            // remove literal strings
            sql = PATTERN_LITERALS.matcher(sql).replaceAll("'X'").concat(" ");
            // collapse spaces single space
            sql = PATTERN_SPACES.matcher(sql).replaceAll(" ");

            // From here on sql has every literal as 'X', single spaces and a trailing space;
            // "where c = 'a?b' and d = ?" reads "where c = 'X' and d = ? ", with only one '?' left
            // to count.
            String tblcol = "";
            int sqlSize = sql.length();
            int hostIdx = 0;

            // Finds the paramIdx-th '?', 1-based; each search starts one past the previous hit.
            for (int i = 0; i < paramIdx; i++) {
                hostIdx = sql.indexOf('?', hostIdx + 1);
                if (hostIdx == -1)
                    return defaultReturn;
            }
            int idx;
            char ch = 0;
            int openParen = 0;
            String tok = "";

            // check for like predicate, anything after like is string
            if (sql.substring(0, hostIdx).matches(".* like\\s+$"))
                return 0;

            // [1] host variable inside an in/not in list: the column name
            // precedes the predicate
            idx = hostIdx;
            // Steps left over spaces to the character before the marker; a ',' or '(' there means
            // the marker sits inside a list.
            do {
                idx--;
                ch = sql.charAt(idx);
            } while (idx > 0 && ch == ' ');
            if (ch == ',' || ch == '(') {
                if (ch == ',') { // find the opening paren of the list
                    // Walks left past nested groups: each ')' raises the depth, and the '(' met at
                    // depth zero is the list's own, where the walk stops.
                    do {
                        idx--;
                        ch = sql.charAt(idx);
                        if (ch == ')')
                            openParen++;
                        else if (ch == '(') {
                            if (openParen <= 0)
                                break;
                            openParen--;
                        }
                    } while (idx > 0);
                }
                // Only an IN or NOT IN list is resolved here. For "where d in (?, ?)" the text
                // before the list ends in " in ", PATTERN_COLNAME takes "d" from the text left of
                // "in", and the stored type of d decides; other lists fall through to the token
                // analysis.
                if (sql.substring(0, idx).matches("(?i).* in\\s*$")) {
                    // find in, not in
                    idx = sql.substring(0, idx).lastIndexOf("in");
                    if (idx != -1) {
                        // For NOT IN, the column is looked for to the left of "not".
                        if (sql.substring(0, idx).matches("(?i).* not\\s*$"))
                            idx = sql.substring(0, idx).lastIndexOf("not");

                        Matcher colNameMatch = PATTERN_COLNAME
                                .matcher(sql.substring(0, idx));
                        if (colNameMatch.find()) {
                            tblcol = colNameMatch.group(1);
                            return validateColIsDateTime(sql, tblcol,
                                    sqlTableAliasMap, defaultReturn);
                        }
                    }
                }
            }

            // The scratch lists are reused per call; a token ends at a space or comma outside
            // parentheses, or where an operator is complete.
            revtokens.get().clear();
            idx = hostIdx;
            openParen = 0;
            // collect up to 5 tokens before the host variable
            while (revtokens.get().size() <= 4 && idx > 0) {
                // Each pass builds one token from right to left, inserting characters at the front
                // so the token reads left to right.
                StringBuilder sqltok = new StringBuilder();
                // skip spaces
                do {
                    idx--;
                    ch = sql.charAt(idx);
                } while (idx > 0 && ch == ' ');
                while (revtokens.get().size() <= 4 && idx > 0) {
                    // Depth counting is mirrored for the leftward scan, so ')' opens and '('
                    // closes; a '(' at depth zero stores the text to its right as a token and
                    // starts a new one with the '('.
                    if (ch == ')') {
                        openParen++;
                    } else if (ch == '(') {
                        if (openParen != 0)
                            openParen--;
                        else if (openParen == 0) { // if ops follows function
                            storeRevToken(sqltok.toString());
                            sqltok = new StringBuilder();
                        }
                    }
                    // Outside parentheses a space ends the token; inside them spaces are dropped
                    // and commas kept, so "f(a, b)" becomes one token "f(a,b)".
                    if (openParen == 0 && ch == ' ')
                        break; // no paren
                    // comma ends the token
                    if (openParen == 0
                            && ch == ',') {
                        sqltok.append(ch);
                        break;
                    }

                    if (ch != ' ')
                        sqltok.insert(0, ch);

                    // After each character the next one to the left is read; if the text so far is
                    // an operator and that character cannot extend it, the operator becomes its
                    // own token. For "d >= ?" the '=' is held because '>' follows, ">=" is stored
                    // at the space, and the tokens read ">=", "d", then the words before.
                    idx--;
                    ch = sql.charAt(idx);
                    // ops
                    if (openParen == 0 && (OpLists.contains(sqltok.toString())
                            && ("<>=!".indexOf(ch) == -1))) {
                        storeRevToken(sqltok.toString());
                        sqltok = new StringBuilder();
                    }
                }
                // Stores whatever the inner loop built; storeRevToken ignores empty text.
                storeRevToken(sqltok.toString());
            }

            tok = "";
            idx = hostIdx;
            openParen = 0;
            // collect up to 5 tokens after the host variable
            fwdtokens.get().clear();
            // The forward scan mirrors the reverse one, with '(' opening depth and characters
            // appended; it stops one short of the trailing space added above.
            while (fwdtokens.get().size() <= 4 && idx < sqlSize - 1) {
                StringBuilder sqltok = new StringBuilder();
                // skip spaces
                do {
                    idx++;
                    ch = sql.charAt(idx);
                } while (idx < sqlSize - 1 && ch == ' ');
                while (fwdtokens.get().size() <= 4 && idx < sqlSize - 1) {
                    // A ')' at depth zero closes an enclosing expression, so the text before it is
                    // stored and the ')' starts the next token; in "(?)" the first forward token
                    // is ")".
                    if (ch == '(') {
                        openParen++;
                    } else if (ch == ')') {
                        if (openParen != 0)
                            openParen--;
                        else if (openParen == 0) { // end of expr predicate or
                                                   // function
                            storeFwdToken(sqltok.toString());
                            sqltok = new StringBuilder();
                        }
                    }
                    if (openParen == 0 && ch == ' ')
                        break; // no paren
                    // comma ends the token
                    if (openParen == 0
                            && ch == ',') {
                        sqltok.append(ch);
                        break;
                    }
                    if (ch != ' ')
                        sqltok.append(ch);
                    idx++;
                    ch = sql.charAt(idx);
                    // Outside parentheses a token is split off when a delimiter keyword meets '('
                    // or an operator cannot be extended; "? < now()" yields "<" and then "now()".
                    if (openParen == 0) {
                        if (ch == '(' && exprDelimiters.contains(sqltok.toString()) || // functions follows predicates
                                "<>=!".indexOf(ch) == -1 && OpLists.contains(sqltok.toString())) { // functions follows op
                            storeFwdToken(sqltok.toString());
                            sqltok = new StringBuilder();
                        }
                    }
                }
                storeFwdToken(sqltok.toString());
            }

            // The shape around the marker picks the case: an operator before it, an operator after
            // it, one of three BETWEEN positions, a parenthesised list, or a trailing interval
            // check. rslt stays -1 while no token has decided.
            int rslt = -1;
            // comparison operator before the host variable
            if (revtokens.get().size() > 1
                    && OpLists.contains(revtokens.get().get(0))) {
                // After "end" the compared value is taken as non-datetime, and after "interval
                // 'X'" as datetime.
                if (revtokens.get().get(1).equals("end")) {
                    return 0;
                } else if (revtokens.get().get(1).equals("'X'")
                        && revtokens.get().get(2).equals("interval")) { // INTERVAL
                                                                        // case
                    return 1;
                }
                // A decisive left operand, meaning a cast, literal, marker or function, settles
                // the answer; otherwise it names the column. For "where d >= ?" revtokens[1] is
                // "d", which parses to -1, so the stored type of d is looked up.
                rslt = parserevtok4datetime(1);
                if (rslt != -1)
                    return rslt;
                if (revtokens.get().get(0).contains("interval")) {
                    return 0;
                }

                tblcol = revtokens.get().get(1);
            } else if (fwdtokens.get().size() > 1
                    && OpLists.contains(fwdtokens.get().get(0))) {
                // comparison operator after the host variable
                rslt = parsefwdtok4datetime(1);
                if (rslt != -1)
                    return rslt;
                tblcol = fwdtokens.get().get(1);

            } else if (fwdtokens.get().size() > 3
                    && fwdtokens.get().get(0).equals("between")
                    && fwdtokens.get().get(2).equals("and")) {
                // host variable BETWEEN x AND y
                rslt = parsefwdtok4datetime(1);
                // For "? between x and y", either bound being datetime gives 1 and both being
                // non-datetime gives 0; otherwise the first bound that parsed to -1 names the
                // column.
                if (rslt == 1)
                    return 1;
                int rslt2 = parsefwdtok4datetime(3);
                if (rslt2 == 1)
                    return 1;
                if (rslt == 0
                        && rslt2 == 0)
                    return 0;
                if (rslt == -1) {
                    tblcol = fwdtokens.get().get(1);
                } else {
                    tblcol = fwdtokens.get().get(3);
                }
            } else if (fwdtokens.get().size() > 1 && revtokens.get().size() > 1
                    && fwdtokens.get().get(0).equals("and")
                    && revtokens.get().get(0).equals("between")) {
                // x BETWEEN host variable AND y
                rslt = parserevtok4datetime(1);
                // At the first marker of "d between ? and ?", "d" parses to -1 and the "?" after
                // AND to 0, so column d is looked up.
                if (rslt == 1)
                    return 1;
                int rslt2 = parsefwdtok4datetime(1);
                if (rslt2 == 1)
                    return 1;
                if (rslt == 0
                        && rslt2 == 0)
                    return 0;
                if (rslt == -1) {
                    tblcol = revtokens.get().get(1);
                } else {
                    tblcol = fwdtokens.get().get(1);
                }
            }
            // x BETWEEN y AND host variable
            else if (revtokens.get().size() > 3
                    && revtokens.get().get(0).equals("and")
                    && !fwdtokens.get().get(0).contains("interval")) {
                // At the second marker of "d between ? and ? order by d", revtokens[1] is "?" (0)
                // and revtokens[3] is "d" (-1), so d is looked up.
                rslt = parserevtok4datetime(1);
                if (rslt == 1)
                    return 1;
                int rslt2 = parserevtok4datetime(3);
                if (rslt2 == 1)
                    return 1;
                if (rslt == 0
                        && rslt2 == 0)
                    return 0;
                if (rslt2 == -1) {
                    tblcol = revtokens.get().get(3);
                } else {
                    tblcol = revtokens.get().get(1);
                }
            } else if ((revtokens.get().get(0).endsWith("(") || revtokens.get().get(0).endsWith(","))
                    && (fwdtokens.get().get(0).startsWith(")") || fwdtokens.get().get(0).startsWith(","))) {
                // host variable inside a parenthesized list: a values clause
                // of an insert or a function call. Count the position of the
                // host variable within the list.
                String subsql = sql.substring(0, hostIdx);
                // insertIdx is the start of the last "insert into " before the marker, or -1.
                int insertIdx = (subsql.lastIndexOf("insert into "));
                idx = hostIdx - 1;
                openParen = 0;
                // cntr is the marker's 1-based place in the list: it starts at 1 and each comma at
                // depth zero between the marker and the list's '(' adds one; the walk also stops
                // at insertIdx.
                int cntr = 1;
                int insertValuePos = -1; // position of the values clause or
                                         // select of the insert
                while (idx > 0) {
                    idx--;
                    ch = sql.charAt(idx);
                    if (ch == ')') {
                        openParen++;
                    } else if (ch == '(') {
                        if (openParen == 0)
                            break;
                        openParen--;
                    } else if (ch == ',' && openParen == 0)
                        cntr++;

                    // Reaching the INSERT keyword without meeting a '(' means the marker is in the
                    // select list of an INSERT ... SELECT, handled below.
                    if (idx == insertIdx)
                        break;
                }

                // The word before the list's '(' decides: VALUES leads to the column lookup, a
                // listed non-datetime function gives 0, a listed datetime function 1, and any
                // other word the default.
                if (ch == '(') { // look for values clause
                    while (idx > 0) {
                        idx--;
                        ch = sql.charAt(idx);
                        if (ch == ' ')
                            continue;

                        break;
                    }
                    // find token to the left of the paren
                    StringBuilder sbuf = new StringBuilder();
                    sbuf.insert(0, ch);
                    while (idx > 0) {
                        idx--;
                        ch = sql.charAt(idx);
                        if (ch == ' ' || ch == '(' || ch == ')' || ch == ',')
                            break;

                        sbuf.insert(0, ch);
                    }
                    if (sbuf.toString().equals("values")) {
                        insertValuePos = idx;
                    } else if (nondtFuncLists.contains(sbuf.toString())) {
                        return 0;
                    } else if (dtFuncLists.contains(sbuf.toString())) {
                        return 1;
                    } else
                        return defaultReturn; // unknown function call
                }

                else if (insertIdx != -1 && idx == insertIdx) { // insert with select
                    // For INSERT ... SELECT, the select keyword plays the part of VALUES.
                    insertValuePos = sql.indexOf("select ", insertIdx);
                }
                boolean foundCol = false;
                if (insertValuePos != -1) {
                    idx = sql.indexOf('(', insertIdx);
                    // A '(' before VALUES or SELECT opens the INSERT's column list, and the marker
                    // takes the column at the same place. In "insert into t (a, b) values (?, ?)"
                    // the second marker has cntr 2: the ',' after a lowers it to 1, the ')' after
                    // b to 0, and "b" is taken.
                    if (idx < insertValuePos) {
                        // explicit column list: take the column at the same
                        // position
                        idx++; // step over first paren
                        openParen = 0;
                        StringBuilder sbuf = new StringBuilder();
                        while (cntr > 0 && idx < insertValuePos) {
                            ch = sql.charAt(idx++);

                            if (openParen == 0) {
                                if (ch == ',' || ch == ')') {
                                    cntr--;
                                    if (cntr == 0) { // found our present
                                                     // column
                                        foundCol = true;
                                        tblcol = sbuf.toString().trim();
                                        break;
                                    }
                                    sbuf = new StringBuilder();
                                    continue;
                                }
                            }

                            if (ch == '(')
                                openParen++;
                            else if (ch == ')')
                                openParen--;

                            sbuf.append(ch);
                        }

                    } else {
                        // no column list: use the stored table definition
                        idx = insertIdx + 11;
                        // Without a column list the table is the word after "insert into ", and
                        // cntr selects a column from the stored definition by counting that
                        // table's entries in insertion order. The -dummycol marker was stored
                        // first and takes place 0, so cntr 2 selects the second column by ordinal
                        // position.
                        do {
                            idx++;
                            ch = sql.charAt(idx);
                        } while (ch == ' ');
                        String insertTblPrefix = sql.substring(idx,
                                sql.indexOf(' ', idx)) + ".";
                        idx = 0;
                        for (Map.Entry<String, String> keyvalue : tableDateTimeColsList
                                .get().entrySet()) {
                            if (keyvalue.getKey().startsWith(insertTblPrefix)) {
                                if (idx == cntr) {
                                    if (keyvalue.getValue().indexOf("date") != -1
                                            || keyvalue.getValue().indexOf(
                                                    "time") != -1)
                                        return 1;
                                    else
                                        return 0;
                                }
                                idx++;
                            }
                        }
                    }
                }

                // A marker whose column could not be found by position returns the default.
                if (!foundCol)
                    return defaultReturn;
            } else {
                // Otherwise only a first forward token made of an operator joined to a
                // parenthesised part is examined: if any part split at '(' contains "interval",
                // the marker is datetime; anything else reaches the lookup below with tblcol still
                // empty.
                if (fwdtokens.get().size() <= 1
                        || fwdtokens.get().get(0).length() <= 2)
                    return defaultReturn;
                String[] dateArg = fwdtokens.get().get(0).split("\\(");

                if (dateArg.length > 1
                        && OpLists.contains(dateArg[0])) {
                    // an interval expression after the operator
                    for (String s : dateArg) {
                        if (s.contains("interval"))
                            return 1;
                    }
                }
            }
            // Every case that named a column ends here; the stored type of that column gives 1 or
            // 0, or defaultReturn when it is unknown.
            return validateColIsDateTime(sql, tblcol, sqlTableAliasMap,
                    defaultReturn);
        } catch (Exception err) {
            return defaultReturn;
        }
    }

    /**
     * This function looks up the column type in the stored table columns.
     * If the column is of type datetime, it returns 1 otherwise 0
     * @see #getHostDateTimeInd(int, String, HashMap, int)
     *
     * @param sql SQL statement
     * @param tblcol column name, optionally prefixed by a table name or alias
     * @param sqlTableAliasMap HashMap containing table aliases/names
     * @param defaultReturn value returned when the column is not found
     * @return 1 if the column is of datetime type, 0 if not, else defaultReturn
     */
    private static int validateColIsDateTime(String sql, String tblcol,
            HashMap<String, String> sqlTableAliasMap,
            int defaultReturn) {
        // resolve the column name and table alias
        String colName, tblName = "";
        // no . so cannot be an alias.column format
        if (tblcol.indexOf('.') == -1)
            colName = tblcol;
        else {
            // For "a.d" the column is d, and the qualifier a is replaced by its table when the
            // alias map knows it; an unknown qualifier is used as a table name.
            colName = tblcol.substring(tblcol.indexOf('.') + 1);
            tblName = tblcol.substring(0, tblcol.indexOf('.'));
            if (sqlTableAliasMap != null && sqlTableAliasMap.containsKey(tblName))
                tblName = sqlTableAliasMap.get(tblName);
        }

        // loop through all tables in the alias map until colName is found
        if (tblName.isBlank()) {
            // An unqualified column is searched in every table of the alias map, and the first
            // table holding it, in the map's iteration order, decides; if none holds it, the
            // default is returned.
            if (!sqlTableAliasMap.isEmpty()) {
                for (String sqltbls : sqlTableAliasMap.values()) {
                    if (tableDateTimeColsList.get()
                            .containsKey(sqltbls + "." + colName)) {
                        String val = tableDateTimeColsList.get()
                                .get(sqltbls + "." + colName);
                        if (val.indexOf("date") != -1
                                || val.indexOf("time") != -1)
                            return 1;
                        else
                            return 0;
                    }
                }
                return defaultReturn;
            } else {
                // take the table after from, insert into or update
                String[] splitList = sql.split(" from ", 2);
                if (splitList.length == 1)
                    splitList = sql.split("insert into ", 2);
                if (splitList.length == 1)
                    splitList = sql.split("update ", 2);
                // The table is the first word after " from ", else after "insert into ", else
                // after "update "; the trailing space added by getHostDateTimeInd ensures a space
                // follows that word.
                if (splitList.length != 1)
                    tblName = splitList[1].substring(0,
                            splitList[1].indexOf(' '));
            }
        }

        // Types are matched by the lower-case substrings "date" and "time", so "timestamp without
        // time zone" and "date" give 1 and "integer" gives 0.
        if (tableDateTimeColsList.get().containsKey(tblName + "." + colName)) {
            String val = tableDateTimeColsList.get()
                    .get(tblName + "." + colName);
            if (val.indexOf("date") != -1 || val.indexOf("time") != -1)
                return 1;
            else
                return 0;
        }
        return defaultReturn;
    }

    /**
     * This function determines if the reverse token at the given index is a
     * datetime expression.
     * @param n Index into the reverse token entry
     * @return 1 for a datetime cast or function, 0 for a literal, host
     *         variable or non-datetime function, else -1
     */
    private static int parserevtok4datetime(int n) {
        // A trailing ::date, ::time or ::timestamp cast marks a datetime operand.
        if (revtokens.get().get(n).endsWith("::date")
                || revtokens.get().get(n).endsWith("::time")
                || revtokens.get().get(n).endsWith("::timestamp")) {
            return 1;
        } else if (revtokens.get().get(n).startsWith("'X'")
                || revtokens.get().get(n).equals("?")) {
            return 0;
        }
        // function
        else if (revtokens.get().get(n).indexOf('(') != -1) {
            // A token that opens with '(' is a parenthesised group that was not merged, and the
            // function name is the next token to the left; otherwise the name is the text before
            // the first '('.
            String func = "";
            if (revtokens.get().get(n).charAt(0) == '(') {
                if (n + 1 < revtokens.get().size())
                    func = revtokens.get().get(n + 1);
            } else
                func = revtokens.get().get(n).substring(0,
                        revtokens.get().get(n).indexOf('('));
            // Listed non-datetime functions give 0, and coalesce gives 0 when its first argument
            // ends in a ::text cast; any other function, whether listed as datetime or not, gives
            // 1.
            if (nondtFuncLists.contains(func)) {
                return 0;
            } else if (func.equals("coalesce")) {
                int idx = revtokens.get().get(n).indexOf("coalesce");
                if (idx != -1) {
                    idx = revtokens.get().get(n).indexOf("(", idx);
                    if (idx != -1) {
                        int pidx = revtokens.get().get(n).indexOf(",", idx + 1);
                        if (pidx != -1) {
                            String firstParam =
                                revtokens.get().get(n).substring(idx + 1, pidx);
                            if (firstParam.endsWith("::text")) { // not datetime
                                return 0;
                            }
                        }
                    }
                }
            } // datetime and unknown functions

            if (dtFuncLists.contains(func))
                return 1;
            else
                return 1;
        } else {
            // column name or other token
            return -1;
        }
    }

    /**
     * This function determines if the forward token at the given index is a
     * datetime expression.
     * @param n Index into the forward token entry
     * @return 1 for a datetime cast, interval or function, 0 for a literal,
     *         host variable or non-datetime function, else -1
     */
    private static int parsefwdtok4datetime(int n) {
        // Unlike the reverse check, a token that contains "interval" anywhere also counts as
        // datetime here.
        if (fwdtokens.get().get(n).endsWith("::date")
                || fwdtokens.get().get(n).endsWith("::time")
                || fwdtokens.get().get(n).endsWith("::timestamp")
                || fwdtokens.get().get(n).contains("interval")) {
            return 1;
        } else if (fwdtokens.get().get(n).startsWith("'X'")
                || fwdtokens.get().get(n).equals("?")) {
            return 0;
        }
        // function
        else if (fwdtokens.get().get(n).indexOf('(') != -1) {
            // The name is the text before the first '('; listed non-datetime functions give 0 and
            // every other function 1.
            String func = fwdtokens.get().get(n).substring(0,
                    fwdtokens.get().get(n).indexOf('('));
            if (nondtFuncLists.contains(func)) {
                return 0;
            }
            // datetime and unknown functions
            if (dtFuncLists.contains(func)) {
                return 1;
            } else {
                return 1;
            }

        } else {
            // column name or other token
            return -1;
        }
    }

    /**
     * Adds one forward token, ignoring empty text and anything past the fifth.
     */
    private static void storeFwdToken(String tok) {
        if (fwdtokens.get().size() == 5)
            return;
        if (!tok.isEmpty()) {
            // join a parenthesized token with the preceding function name
            if (fwdtokens.get().size() >= 1 && tok.charAt(0) == '(') {
                // A '(' token is glued to the previous token unless that token is a delimiter
                // keyword, so "now" followed by "()" becomes "now()", while "where" and "(" stay
                // apart.
                if (!exprDelimiters
                        .contains(fwdtokens.get().get(fwdtokens.get().size() - 1))) {
                    tok = fwdtokens.get().get(fwdtokens.get().size() - 1) + tok;
                    fwdtokens.get().remove(fwdtokens.get().size() - 1);
                }
            }

            fwdtokens.get().add(tok);
        }
    }

    /**
     * Mirror of storeFwdToken for the leftward scan: the new token lies to the left, so it is
     * glued in front of a stored token that starts with '('.
     */
    private static void storeRevToken(String tok) {
        if (revtokens.get().size() == 5)
            return;
        if (!tok.isEmpty()) {
            // join a function name with its parenthesized token
            if (revtokens.get().size() >= 1
                    && (revtokens.get().get(revtokens.get().size() - 1).charAt(0)) == '(') {
                // For "date_trunc ('X',d)" scanned backwards, "('X',d)" is stored first and
                // "date_trunc" is then put in front of it.
                if (!exprDelimiters.contains(tok)) {
                    tok = tok
                            + revtokens.get().get(revtokens.get().size() - 1);
                    revtokens.get().remove(revtokens.get().size() - 1);
                }
            }

            revtokens.get().add(tok);
        }
    }

    public final void setPSName(String psName) {
        this.psName = psName;
    }

    /**
     * A null argument gives false without consulting the stored name.
     */
    public final boolean ofPSName(String psName) {
        if (psName == null)
            return false;
        return this.psName.equals(psName);
    }

    /**
     * Runs in a fixed order: resolve the shared low-values flag, bind the queued values through
     * generate, refuse a second open of a named cursor, take a hold sequence number, apply the
     * optional limits, execute, and skip update counts to the first result set. Returns true on
     * success; failures come as SQLException with SQLSTATE 34000, 24502 or 24000.
     */
    public final boolean open() throws SQLException {
        if (logMode)
            log("Open");
        int count = 0;

        // The cursor is marked valid and old warnings are dropped before anything can fail.
        valid = true;
        sqlWarning = null;

        PreparedStatement ps = getPreparedStatement();
        if (ps == null) {
            throw new SQLException(
                    "Elastic COBOL SQL: 34000.R12: Cursor has no declared "
                            + "PreparedStatement",
                    "34000");
        }

        // Synchronized on the cursor, so two threads cannot bind and execute the same statement at
        // once; close, deallocate and closeRs lock the same monitor.
        synchronized (this) {
            // Resolved before generate because CursorParameter.getObject unboxes the shared flag,
            // and a null there would throw.
            if (flagAlwaysUseEmptyStringAsLowValues == null)
                alwaysUseEmptyStringAsLowValues(ps.getConnection());

            generate();

            // A named cursor cannot be opened twice
            if (opened && this.name != null)
                throw new SQLException("Elastic COBOL SQL: "
                        + "24502.R11: THE CURSOR IDENTIFIED IN AN "
                        + "OPEN STATEMENT IS ALREADY OPEN", "24502");

            // Each open of a hold cursor takes a fresh number from parent, which getOpenSequence
            // then reports.
            if (isHold()) {
                openSequence = parent.assignNextOpenSequence();
            }

            boolean isResultSet = false;
            // Optional driver features; failures are only logged
            if (prefetchSize >= 0)
                try {
                    // The driver limits are optional: any Throwable, not only SQLException, is
                    // caught and only logged.
                    ps.setFetchSize(prefetchSize);
                } catch (Throwable t) {
                    if (logMode)
                        log(t);
                }
            if (maxRows >= 0)
                try {
                    ps.setMaxRows(maxRows);
                } catch (Throwable t) {
                    if (logMode)
                        log(t);
                }
            if (queryTimeout >= 0)
                try {
                    ps.setQueryTimeout(queryTimeout);
                } catch (Throwable t) {
                    if (logMode)
                        log(t);
                }

            // execute reports whether the first result is a result set; if not, getUpdateCount
            // gives the row count, or -1 when there is no result at all, which is rejected with
            // 24000.
            isResultSet = ps.execute();
            sqlWarning = ps.getWarnings();

            if (!isResultSet) {
                count = ps.getUpdateCount();
                if (count < 0) {
                    // No result set means no data
                    if (logMode)
                        log("No data, no update count");

                    opened = false;
                    rs = null;

                    throw new SQLException(
                            "Elastic COBOL SQL: 24000.R11: Cursor has "
                                    + "neither data nor update count",
                            "24000");
                }
            }

            // if not a resultset, skip to next resultset or exit
            while (!isResultSet) {
                // Update counts are skipped with getMoreResults until a result set appears or
                // getUpdateCount returns -1, meaning no results are left; for a call that returns
                // counts 3 and 1 and then rows, both counts are logged and the loop stops on the
                // rows.
                isResultSet = ps.getMoreResults();
                if (isResultSet == false) {
                    count = ps.getUpdateCount();
                    if (count < 0) // no more value
                        break;

                    if (logMode)
                        log("Count: " + count);
                }
            }

            // Without a result set the cursor still opens with rs null, and getResultSet then
            // returns null.
            if (isResultSet) {
                rs = ps.getResultSet();
                // Result-set warnings are kept only when the statement produced none.
                if (sqlWarning == null)
                    sqlWarning = rs.getWarnings();
            }

            else {
                rs = null;
            }

            if (fetchSize >= 0 && rs != null) {
                try {
                    rs.setFetchSize(fetchSize);
                } catch (Throwable t) {
                    if (logMode)
                        log(t);
                    // setFetchSize is a hint, ignored by some drivers
                }
            }
            opened = true;
            this.retainCursor = SqlContext.retainCursors;

        }
        if (logMode)
            log("Open is successful.");
        return opened;
    }

    /**
     * When either global parameter named by EBP_DATE_PARAMETER or EBP_TIME_PARAMETER is set,
     * replaces the CURRENT date and time keywords in the statement text with the strings from the
     * Intrinsic hourglass methods, then prepares the changed text on the same connection and
     * installs it with setPs.
     */
    @SuppressWarnings("unused")
    private PreparedStatement checkHourglass(PreparedStatement psToOpen)
            throws SQLException {

        if (RuntimeEnvironment.getGlobalParameter(EBP_DATE_PARAMETER) == null
                && RuntimeEnvironment.getGlobalParameter(EBP_TIME_PARAMETER) == null) {
            return psToOpen;
        }
        try {
            // The SQL is taken from the statement's toString, and only the upper-case spellings
            // are replaced.
            String sqlString = psToOpen.toString();
            if (sqlString.contains("CURRENT_TIMESTAMP")
                    || sqlString.contains("CURRENT_DATE")
                    || sqlString.contains("CURRENT_TIME")) {
                // CURRENT_TIMESTAMP is replaced before CURRENT_TIME because the latter is a prefix
                // of the former; in the other order the start of each CURRENT_TIMESTAMP would be
                // replaced.
                sqlString = sqlString.replace("CURRENT_TIMESTAMP",
                        Intrinsic.getHourglassSQLTimeStampString(
                                "CURRENT_TIMESTAMP"));
                sqlString = sqlString.replace("CURRENT_DATE",
                        Intrinsic.getHourglassSQLDateString("CURRENT_DATE"));
                sqlString = sqlString.replace("CURRENT_TIME",
                        Intrinsic.getHourglassSQLTimeString("CURRENT_TIME"));
                Connection connection = psToOpen.getConnection();
                PreparedStatement changedPS = connection
                        .prepareStatement(sqlString);
                // setPs also clears the thread's alias map, so the next generate parses the new
                // text.
                this.setPs(changedPS);
                return changedPS;
            }
            // The spaced spellings are handled only when no underscore spelling was found, since
            // the block above has already returned.
            if (sqlString.contains("CURRENT TIMESTAMP")
                    || sqlString.contains("CURRENT DATE")
                    || sqlString.contains("CURRENT TIME")) {
                sqlString = sqlString.replace("CURRENT TIMESTAMP",
                        Intrinsic.getHourglassSQLTimeStampString(
                                "CURRENT TIMESTAMP"));
                sqlString = sqlString.replace("CURRENT DATE",
                        Intrinsic.getHourglassSQLDateString("CURRENT DATE"));
                sqlString = sqlString.replace("CURRENT TIME",
                        Intrinsic.getHourglassSQLTimeString("CURRENT TIME"));
                Connection connection = psToOpen.getConnection();
                PreparedStatement changedPS = connection
                        .prepareStatement(sqlString);
                this.setPs(changedPS);
                return changedPS;
            } else
                return psToOpen;

        } catch (Exception e) {
            // Any exception while rewriting or preparing becomes a SQLException.
            throw new SQLException("Could not replace date arguments");
        }
    }

    public final boolean isOpen() {
        return opened;
    }

    public final boolean isPrepared() {
        return getPreparedStatement() != null;
    }

    /**
     * Closes only the result set and keeps the statement for a later open. The cursor becomes
     * invalid even when it was not open, and then false is returned; rs is cleared in finally, so
     * a failing close still leaves the cursor closed.
     */
    public final boolean close() throws SQLException {
        if (logMode)
            log("Close");

        valid = false;
        synchronized (this) {
            if (opened == false) {
                if (logMode)
                    log("Cannot close unopened cursor");
                return false;
            }

            opened = false;

            if (rs != null) {
                try {
                    if (logMode)
                        log("Closing ResultSet");

                    rs.close();
                }

                finally {
                    rs = null;
                }
            }
            return true;
        }
    }

    /**
     * Like close, but also closes the PreparedStatement and returns true even when the cursor was
     * not open; declare must run again before the next open. If the result-set close throws, the
     * exception propagates before the statement is closed.
     */
    public final boolean deallocate() throws SQLException {
        if (logMode)
            log("Deallocate");
        valid = false;
        synchronized (this) {
            opened = false;
            if (rs != null) {
                try {
                    if (logMode)
                        log("Closing ResultSet");

                    rs.close();
                }

                finally {
                    rs = null;
                }
            }
            closePs();
        }
        return true;
    }

    /**
     * Installs a new statement, closing any earlier one, then names the cursor on it and sets
     * isDB2. A SQLException with code ORACLE_UNSUPPORTED_FEATURE switches this cursor to emulated
     * positioned updates and unnamed cursors; any other code propagates with the new statement
     * already installed.
     */
    public final void declare(PreparedStatement ps) throws SQLException {
        if (logMode)
            log("Declare statement " + getPreparedStatement());

        updatePs(ps); // close any older ps if existing, and update with arg ps

        if (getPreparedStatement() != null) {
            try {
                // The default cursor has a null name and is not named on the statement; a named
                // cursor is also left unnamed when emulateNamedCursors reports a database product
                // name containing "db2".
                if (name != null && !emulateNamedCursors()) {
                    getPreparedStatement().setCursorName(name);
                }

                // Runs only after setCursorName succeeds; when that call throws, isDB2 is set by
                // the catch below or keeps its earlier value.
                determineHighValuesAsBytes(getPreparedStatement().getConnection());
            } catch (SQLException e) {
                if (logMode) {
                    log("Error setting cursor name.  Database or JDBC driver may not support setting cursor name");
                }

                if (e.getErrorCode() == ORACLE_UNSUPPORTED_FEATURE) {
                    if (logMode) {
                        log("Oracle or compatible JDBC driver does not support this feature, will not attempt to use named cursors again");
                    }
                    emulateUpdateStatement = true;
                    emulateNamedCursors = true;
                    isDB2 = false;
                } else {
                    throw e;
                }
            }
        }
    }

    // Used in the case of SQL DESCRIBE OUTPUT
    public final void describe(Variable sqldaParm) throws SQLException {
        // Does nothing when there is no statement or no descriptor area.
        if (getPreparedStatement() != null && sqldaParm != null) {
            setSqlda(sqldaParm);
            describe();
        }
    }

    /**
     * Takes the result-set metadata from the prepared statement, so no execution is needed, and
     * passes it through a SqlDataArea built over sqlda. Non-SQL failures are wrapped with SQLSTATE
     * 07000 and keep the cause.
     */
    private final void describe() throws SQLException {
        ResultSetMetaData rsmd = getPreparedStatement().getMetaData();
        try {
            SqlDataArea sda = new SqlDataArea(sqlda);
            sda.populateFromRsmd(rsmd);
            sda.populateIntoSqlda(sqlda);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(
                    "Elastic COBOL SQL: 07000.R2" + e.getMessage(),
                    "07000", e);
        }
    }

    /**
     * Same as describe, but column information comes from an existing result set and goes into the
     * given area rather than the stored sqlda.
     */
    public final void describeFromResultSet(Variable sqlda, ResultSet rs)
            throws SQLException {
        try {
            SqlDataArea sda = new SqlDataArea(sqlda);
            sda.populateFromRs(rs);
            sda.populateIntoSqlda(sqlda);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(
                    "Elastic COBOL SQL: 07000.R3" + e.getMessage(),
                    "07000", e);
        }
    }

    // Internal method
    public final ResultSet getResultSet() throws SQLException {
        // Invalid cursors are checked first, so after close the invalid-cursor error is raised
        // even though opened is false as well.
        if (!valid) {
            if (logMode)
                log("Invalid cursor, no result set, already fetched to end (24000)");

            throw new SQLException(
                    "Elastic COBOL SQL: 24000.R10: Invalid cursors "
                            + "have no result-sets",
                    "24000");
        }
        if (opened) {
            if (logMode)
                log("Result set: " + rs);
            return rs;
        }
        if (logMode)
            log("Unopened, no result set (24000)");

        throw new SQLException("Elastic COBOL SQL: 24000.R1: Unopened "
                + "cursors have no result-sets", "24000");
    }

    /**
     * Adopts a result set produced elsewhere; the cursor counts as open and valid only if that
     * result set is not closed.
     */
    public void setResultSet(ResultSet rs) throws SQLException {
        this.rs = rs;
        this.valid = this.opened = !rs.isClosed();
    }

    public final PreparedStatement getPreparedStatement() {
        return this.ps;
    }

    public Variable getSqlda() {
        return this.sqlda;
    }

    public void setSqlda(Variable sqlda) {
        this.sqlda = sqlda;
    }

    /**
     * Applies null indicators before substitution: for each position present in both arrays, a
     * negative IDatatype indicator replaces the value with null, which the next overload writes as
     * NULL. The caller's params array is changed in place.
     */
    public final int updateWhereCurrent(String updateString, Object[] params,
            Object[] indics) throws SQLException {
        if (indics != null) {
            int length = indics.length;
            if (params != null) {
                if (length > params.length)
                    length = params.length;

                for (int i = 0; i < length; i++)
                    // check the database indicator, if present
                    if (indics[i] instanceof IDatatype) {
                        int indicator = ((IDatatype)indics[i]).toInt();

                        if (indicator < 0) {
                            params[i] = null;
                        }
                    }
            }
        }

        return updateWhereCurrent(updateString, params);
    }

    // Format and substitute parameter values into sql, then call
    // base-level updateWhereCurrent method
    public final int updateWhereCurrent(String updateString, Object[] params)
            throws SQLException {
        // If no parameters to substitute, just run the update
        if (params == null || params.length == 0 || updateString == null)
            return updateWhereCurrent(updateString);

        // param counts substituted values, and searchFrom moves past each inserted value, so a '?'
        // inside a substituted literal is not replaced again; markers beyond params.length are
        // left in the text.
        int param = 0;
        int index = -1;
        int searchFrom = 0;

        do {
            index = updateString.indexOf('?', searchFrom);
            if (index >= 0) {
                String left = null;
                String right = null;

                try {
                    left = updateString.substring(0, index);
                } catch (Exception e) {
                    left = "";
                }
                try {
                    right = updateString.substring(index + 1);
                } catch (Exception e) {
                    right = "";
                }

                String value = null; // formatted value in string form to
                                     // substitute into SQL

                if (param < params.length) {
                    // Null variables are substituted as the NULL literal
                    if (params[param] == null)
                        value = "NULL";
                    else if (params[param] instanceof IDatatype) {
                        IDatatype data = (IDatatype)params[param];

                        // Signed values carry a trailing sign that is
                        // moved to the front
                        String text = data.toText();

                        // With bit 0x10 of getType set, "00123-" becomes "-00123", which
                        // PATTERN_NUMBER accepts, so it is inserted unquoted, while "12A+" becomes
                        // "12A" and is quoted as '12A'. A last character that is neither sign
                        // leaves the text as it is.
                        if ((data.getType() & 0x10) == 16) {
                            char sign = text.charAt(text.length() - 1);

                            if (sign == '+')
                                value = text.substring(0, text.length() - 1);
                            else if (sign == '-')
                                value = "-" + text.substring(0, text.length() - 1);
                            else
                                value = text;

                            // anything other than a plain number is passed
                            // as a quoted literal
                            if (!PATTERN_NUMBER.matcher(value.trim()).matches())
                                value = '\'' + value.replace("'", "''") + '\'';
                        } else {
                            // In this branch the text is quoted, with each embedded quote doubled:
                            // O'Brien becomes 'O''Brien'.
                            value = '\'' + text.replace("'", "''") + '\'';
                        }
                    } else {
                        // Plain Java objects are quoted from their toString text in the same way.
                        value = '\'' + params[param].toString().replace("'", "''") + '\'';
                    }

                    param++;
                    updateString = left + value + right;
                    // continue searching after the substituted value
                    searchFrom = left.length() + value.length();
                } else
                    break;
            }

        } while (index >= 0);

        return updateWhereCurrent(updateString);
    }

    // Update a column of the current row from a Java value
    public final int updateResultSetForWhereCurrent(String colname,
            Object obj) throws SQLException {
        // Stages the value in the current row of the updatable result set with the setter that
        // matches its class, converting LocalDate to java.sql.Date. JDBC writes staged values only
        // on updateRow, which this method does not call; it returns 0 whatever was updated.
        if (obj instanceof String)
            rs.updateString(colname, (String)obj);
        else if (obj instanceof java.sql.Date)
            rs.updateDate(colname, (java.sql.Date)obj);
        else if (obj instanceof LocalDate)
            rs.updateDate(colname, java.sql.Date.valueOf((LocalDate) obj));
        else if (obj instanceof java.sql.Time)
            rs.updateTime(colname, (java.sql.Time)obj);
        else if (obj instanceof java.sql.Timestamp)
            rs.updateTimestamp(colname, (java.sql.Timestamp)obj);
        else if (obj instanceof java.lang.Integer)
            rs.updateInt(colname, ((java.lang.Integer)obj).intValue());
        else if (obj instanceof BigDecimal)
            rs.updateBigDecimal(colname, (BigDecimal)obj);
        else if (obj instanceof byte[])
            rs.updateBytes(colname, (byte[])obj);
        else
            rs.updateObject(colname, obj);

        return 0;
    }

    // Internal method
    public final int updateWhereCurrent(String updateString) throws SQLException {
        // Emulation path, chosen by declare when cursor names are not supported: each SET
        // assignment is applied to the current row through the result set, the row is written with
        // updateRow, and 1 is returned.
        if (emulateUpdateStatement) {
            if (logMode) {
                log("Update where current using limited emulation: "
                        + updateString);
            }
            // moveToCurrentRow leaves the result set's insert row, if it is on it, so the updates
            // apply to the fetched row.
            rs.moveToCurrentRow();
            // Only the text after the first upper-case "SET " is parsed; without it no column
            // changes, but updateRow still runs.
            int setIndex = updateString.indexOf("SET "); // SET must be all
                                                         // uppercase
            if (setIndex >= 0) {
                updateString = updateString.substring(setIndex + 4);

                int index = -1;
                String part;
                do {
                    // the first comma outside a quoted literal ends the assignment
                    index = -1;
                    // Finds the first comma outside single or double quotes, so "a = 'x,y', b = 2"
                    // splits into "a = 'x,y'" and "b = 2".
                    char quote = 0;
                    for (int i = 0; i < updateString.length() && index < 0; i++) {
                        char ch = updateString.charAt(i);
                        if (quote != 0) {
                            if (ch == quote)
                                quote = 0;
                        } else if (ch == '\'' || ch == '"')
                            quote = ch;
                        else if (ch == ',')
                            index = i;
                    }
                    if (index >= 0) {
                        part = updateString.substring(0, index).trim();
                        updateString = updateString.substring(index + 1)
                                .trim();
                    } else {
                        part = updateString;
                    }

                    // An assignment without '=' is skipped.
                    int equals = part.indexOf('=');
                    if (equals >= 0) {
                        String column = part.substring(0, equals).trim();
                        String value = part.substring(equals + 1).trim();
                        // NULL in any case sets the column to SQL null; a quoted value loses its
                        // outer quotes and has doubled quotes of the same kind collapsed, so
                        // 'O''Brien' is stored as O'Brien.
                        if (value.equalsIgnoreCase("NULL")) {
                            rs.updateNull(column);
                        } else if (value.length() >= 2
                                && (value.charAt(0) == '\''
                                        && value.charAt(value.length() - 1) == '\'')
                                || (value.charAt(0) == '"'
                                        && value.charAt(
                                                value.length() - 1) == '"')) {
                            boolean isDoubleQuote = value.charAt(0) == '"';
                            value = value.substring(1, value.length() - 1);
                            if (isDoubleQuote)
                                value = value.replaceAll("\"\"", "\"");
                            else
                                value = value.replaceAll("\'\'", "\'");
                            rs.updateString(column, value);
                        } else {
                            // Only plain numeric literals are allowed
                            int length = value.length();

                            // Any other value must be a plain number: digits, at most one decimal
                            // point, one exponent letter and a sign only at the first or last
                            // place. A trailing '-' is moved to the front, so "12-" is stored as
                            // "-12", and a leading '+' is removed; any other character throws
                            // SQLSTATE 08003. The result is stored with updateString.
                            boolean decimalFound = false;
                            boolean signFound = false;
                            boolean exponentFound = false;

                            char c = 0;

                            for (int i = 0; i < length; i++) {
                                c = value.charAt(i);

                                switch (c) {
                                case '0':
                                case '1':
                                case '2':
                                case '3':
                                case '4':
                                case '5':
                                case '6':
                                case '7':
                                case '8':
                                case '9':
                                    break;

                                case '+':
                                    if (!signFound
                                            && (i == 0 || i == length - 1)) {
                                        // Removing a leading '+' shortens the value, so length and
                                        // i are stepped back to rescan from the new first
                                        // character.
                                        if (i == 0) {
                                            value = value.substring(1);
                                            // rescan the shortened value
                                            length--;
                                            i--;
                                        } else if (i == length - 1)
                                            value = value.substring(0,
                                                    length - 1);

                                        signFound = true;
                                    } else {
                                        throw new SQLException(
                                                "Elastic COBOL "
                                                        + "08003: This driver requires "
                                                        + "Elastic COBOL emulate the UPDATE SET "
                                                        + "clause.  Expressions and DBMS "
                                                        + "constants are not allowed ('"
                                                        + column + "=" + value
                                                        + "')",
                                                "08003");
                                    }

                                    break;

                                case '-':
                                    if (!signFound && (exponentFound
                                            || (i == 0 || i == length - 1))) {
                                        // A trailing '-' is moved to the front without changing
                                        // the length.
                                        if (i == length - 1) {
                                            value = value.charAt(length - 1)
                                                    + value.substring(0,
                                                            length - 1);
                                        }

                                        signFound = true;
                                    } else {
                                        throw new SQLException(
                                                "Elastic COBOL "
                                                        + "08003: This driver requires "
                                                        + "Elastic COBOL emulate the UPDATE SET "
                                                        + "clause.  Expressions and DBMS "
                                                        + "constants are not allowed ('"
                                                        + column + "=" + value
                                                        + "')",
                                                "08003");
                                    }
                                    break;

                                case '.':
                                    if (decimalFound) {
                                        throw new SQLException(
                                                "Elastic COBOL "
                                                        + "08003: This driver requires "
                                                        + "Elastic COBOL emulate the UPDATE SET "
                                                        + "clause.  Expressions and DBMS "
                                                        + "constants are not allowed ('"
                                                        + column + "=" + value
                                                        + "')",
                                                "08003");
                                    } else {
                                        decimalFound = true;
                                    }
                                    break;

                                case 'E':
                                case 'e':
                                    if (exponentFound) {
                                        throw new SQLException(
                                                "Elastic COBOL "
                                                        + "08003: This driver requires "
                                                        + "Elastic COBOL emulate the UPDATE SET "
                                                        + "clause.  Expressions and DBMS "
                                                        + "constants are not allowed ('"
                                                        + column + "=" + value
                                                        + "')",
                                                "08003");
                                    } else {
                                        // An exponent letter also counts as the sign, so a sign
                                        // after it throws.
                                        signFound = true;
                                        exponentFound = true;
                                    }

                                    break;

                                default:
                                    throw new SQLException(
                                            "Elastic COBOL "
                                                    + "08003: This driver requires "
                                                    + "Elastic COBOL emulate the UPDATE SET "
                                                    + "clause.  Expressions and DBMS "
                                                    + "constants are not allowed ('"
                                                    + column + "=" + value + "')",
                                            "08003");
                                }
                            }

                            rs.updateString(column, value);
                        }
                    }

                } while (index >= 0);
            }
            rs.updateRow();
            return 1;
        } else {
            if (logMode)
                log("Update where current: " + updateString);
            // The direct path appends WHERE CURRENT OF with the result set's own cursor name,
            // falling back on the stored name when the driver throws or returns null.
            rs.moveToCurrentRow();

            String cursorName = name;

            try {
                cursorName = rs.getCursorName();
            } catch (SQLException sqlException) {
                cursorName = name;
            }

            if (cursorName == null)
                cursorName = name;

            String command = updateString + " WHERE CURRENT OF " + cursorName;

            if (logMode)
                log("Update where current, "
                        + "full command: " + command);

            Connection con = null;
            if (getPreparedStatement() != null) {

                con = getPreparedStatement().getConnection();

                // The update runs on a new Statement on the same connection, which is closed after
                // its warnings are saved; the driver's row count is returned.
                Statement statement = con.createStatement();

                int count = statement.executeUpdate(command);
                sqlWarning = statement.getWarnings();
                statement.close();

                return count;

            }
            // Without a prepared statement there is no connection to run on, so 08003 is thrown.
            throw new SQLException("Elastic COBOL 08003", "08003");
        }
    }

    // A cursor parameter holds the value bound to the cursor statement
    // together with its indicator, type and date format.
    static class CursorParameter {
        /**
         * Datetime indicator passed to getSqlObject; -1 until generate sets it from its cache or
         * by inference.
         */
        private int dateTimeTypeInd = -1;
        private final Object parameter;
        private final IDatatype indicator;
        private final int oracleType;
        private final String dateFormat;
        private final SqlCursor cursor;

        public CursorParameter(Object parameter, IDatatype indicator,
                int oracleType, String dateFormat, SqlCursor cursor) {
            this.dateTimeTypeInd = -1; // not inferred yet
            this.parameter = parameter;
            this.indicator = indicator;
            this.oracleType = oracleType;
            this.dateFormat = dateFormat;
            this.cursor = cursor;
        }

        /**
         * The shorter constructors pass type code 0 and no date format.
         */
        public CursorParameter(Object parameter, IDatatype indicator,
                int oracleType, SqlCursor cursor) {
            this(parameter, indicator, oracleType, null, cursor);
        }

        public CursorParameter(Object parameter, IDatatype indicator,
                SqlCursor cursor) {
            this(parameter, indicator, 0, null, cursor);
        }

        public CursorParameter(Object parameter, SqlCursor cursor) {
            this(parameter, null, 0, null, cursor);
        }

        /**
         * Type code given to setObject, or 0 when none was given; setSpecific chooses its setter
         * from it.
         */
        public int getSqlTypeIs() {
            return oracleType;
        }

        /**
         * Converts the host value into the object to bind. For a Variable the checks run in order:
         * low-values as an empty string when the shared flag is on and the type is stored as a
         * string, high-values as the bytes of its text when the cursor reports isDB2, a Binary by
         * magnitude, and otherwise getSqlObject with type, indicator, date format and datetime
         * indicator. Any other parameter is returned unchanged.
         */
        public Object getObject() {
            if (parameter instanceof Variable) {
                Variable param = (Variable)parameter;

                // The shared flag is unboxed here, so open must have resolved it first.
                if (SqlCursor.flagAlwaysUseEmptyStringAsLowValues
                        && SqlConstants.STOREDASSTRING(oracleType)
                        && param.isLowValues())
                    return new String("");

                if (this.cursor.getHighValuesAsBytes() && param.isHighValues())
                    return param.toString().getBytes();

                // A Binary above Integer.MAX_VALUE uses type code 8 and any other uses 3, so
                // 3000000000 uses 8 and 42 uses 3; the parameter's own oracleType is not used for
                // Binary values.
                if (param instanceof Binary) {
                    if (((Binary)param).value.longValue() > Integer.MAX_VALUE) {
                        // values beyond the int range are sent as long
                        return param.getSqlObject(8, indicator,
                                dateFormat);
                    }

                    return param.getSqlObject(3, indicator,
                            dateFormat);
                }

                return param.getSqlObject(oracleType,
                        indicator, dateFormat,
                        dateTimeTypeInd);
            }

            return parameter;
        }
    }

    /**
     * Installs a statement without closing the old one and empties the thread's alias map, so the
     * next generate parses again.
     */
    public void setPs(PreparedStatement ps) {
        this.ps = ps;
        currSqlAlias2TableList.get().clear();
    }

    /**
     * Closes first, so the previous statement is released before it is replaced.
     */
    private void updatePs(PreparedStatement ps) {

        closePs(); // close existing ps
        setPs(ps); // update with arg. ps
    }

    /**
     * Close failures are only logged, and the finally block drops the statement in every case.
     */
    private void closePs() {
        try {
            if (getPreparedStatement() != null) {
                if (logMode)
                    log("Closing PreparedStatement");
                getPreparedStatement().close();
            }
        } catch (Exception t) {
            if (logMode)
                log("Close of PreparedStatement: " + t);
        } finally {
            setPs(null);
        }
    }

    // Close cursor without destroying prepared statement
    public void closeRs() throws SQLException {
        // Closes the result set but, unlike close, leaves valid unchanged and does not report
        // whether the cursor was open.
        synchronized (this) {
            this.opened = false;

            if (rs != null) {
                try {
                    if (logMode)
                        log("Closing ResultSet");

                    rs.close();
                }

                finally {
                    rs = null;
                }
            }
        }
    }

    /* This flag is set if the driver does not support updateWhereCurrent */
    private boolean emulateUpdateStatement = false;
    /**
     * Null until emulateNamedCursors reads the database product name; declare can also force it to
     * true.
     */
    private Boolean emulateNamedCursors = null;

    /**
     * True when the database product name contains "db2", false when the metadata call fails; the
     * answer is cached in the field.
     */
    private boolean emulateNamedCursors() {
        if (emulateNamedCursors == null && getPreparedStatement() != null) {
            try {
                String databaseProductName = getPreparedStatement()
                        .getConnection().getMetaData().getDatabaseProductName();
                // cursor names are not set on DB2 databases
                this.emulateNamedCursors = databaseProductName.toLowerCase()
                        .contains("db2");
            } catch (SQLException e) {
                emulateNamedCursors = false;
            }
        }

        return emulateNamedCursors;
    }

    /**
     * Operand kinds for updateResultsForCaseStmt: SQLCOL reads a column of the current row,
     * SQL_DATE stands for the current date, time or timestamp, and SQLDECIMAL selects the
     * raw-decimal comparison; other kinds leave the operand as given.
     */
    static final int SQLCOL = 1;
    static final int SQLHOST = 2;
    static final int SQLLITERAL = 3;
    static final int SQLDECIMAL = 4;
    static final int SQLCONDITION = 5;
    static final int SQLRESERVED = 6;
    static final int SQLPARAM = 7;
    static final int SQLASSIGN = 8;
    static final int SQLCOMMA = 9;
    static final int SQL_UNARYCOND = 10;
    static final int SQL_DATE = 11;

    /**
     * Reports isDB2, which is null before declare; CursorParameter.getObject unboxes it.
     */
    public Boolean getHighValuesAsBytes() {
        return isDB2;
    }

    /**
     * Sets isDB2 when either the database product name or the driver name contains "db2"; a
     * metadata failure sets it to false.
     */
    private void determineHighValuesAsBytes(Connection con) {
        try {
            DatabaseMetaData md = con.getMetaData();

            isDB2 = md.getDatabaseProductName().toLowerCase().contains("db2");
            isDB2 = isDB2 || md.getDriverName().toLowerCase().contains("db2");
        } catch (SQLException e) {
            isDB2 = false;
        }
    }

    public int getOpenSequence() {
        return this.openSequence;
    }

    /**
     * Reads system property sql.highvalue.char, defaulting to Variable.HIGH_VALUES_STRING, and
     * trims it; a result that is not exactly one character falls back to the trimmed default.
     */
    public String getSqlHighValueChar() {
        if (sqlHighValueChar == null) {
            sqlHighValueChar = System.getProperty("sql.highvalue.char",
                    Variable.HIGH_VALUES_STRING).trim();
            if (sqlHighValueChar.length() != 1)
                sqlHighValueChar = Variable.HIGH_VALUES_STRING.trim();
        }
        return sqlHighValueChar;
    }

    /**
     * Returns a fresh current value for DATE or TIME, compared case-insensitively; any other text
     * yields a Timestamp.
     */
    Object getDateType(String dateType) {
        if (dateType.equalsIgnoreCase("DATE")) {
            return new java.sql.Date(System.currentTimeMillis());
        } else if (dateType.equalsIgnoreCase("TIME")) {
            return new java.sql.Time(System.currentTimeMillis());
        } else {
            return new java.sql.Timestamp(System.currentTimeMillis());
        }
    }

    /**
     * Evaluates one branch of a CASE expression against the current row and, when it applies,
     * stages the result in column colname. Operands are resolved first, then compared, then the
     * result is written with a setter chosen from its class or from the target column's current
     * value; the return value says whether the branch applied.
     */
    public boolean updateResultsForCaseStmt(String colname,
            Object lhs, int lhsType,
            Object rhs, int rhsType,
            String condition,
            Object result, int resultType, boolean isThen) throws Exception {
        boolean conditionMet = false;
        Object theResult = result;
        Object lhsValue = lhs;
        Object rhsValue = rhs;
        // The target column's current value decides how a String result is parsed for date and
        // time columns.
        Object theColumn = rs.getObject(colname);
        if (lhsType == SQLCOL) {
            lhsValue = rs.getObject(lhs.toString());
        } else if (lhsType == SQL_DATE) {
            lhsValue = getDateType((String)lhs);
        }

        if (rhsType == SQLCOL) {
            rhsValue = rs.getObject(rhs.toString());
        } else if (rhsType == SQL_DATE) {
            rhsValue = getDateType((String)rhs);
        }

        if (resultType == SQL_DATE) {
            theResult = getDateType((String)result);
        }

        // Integer.MAX_VALUE means the operand classes matched no comparison rule, and then no
        // condition holds.
        int compResult = Integer.MAX_VALUE;
        try {
            if (isThen) {
                // When a date or time value meets a String, the value's toString text is compared
                // with the string, so a java.sql.Date is compared in its yyyy-mm-dd form.
                if (lhsValue instanceof String && rhsValue instanceof String) {
                    compResult = ((String)lhsValue).compareTo((String)rhsValue);
                } else if (lhsValue instanceof java.sql.Date
                        || rhsValue instanceof java.sql.Date) {
                    if (lhsValue instanceof java.sql.Date
                            && rhsValue instanceof String) {
                        compResult = ((java.sql.Date)lhsValue).toString()
                                .compareTo((String)rhsValue);
                    } else if (rhsValue instanceof java.sql.Date
                            && lhsValue instanceof String) {
                        compResult = ((String)lhsValue).toString()
                                .compareTo(((java.sql.Date)rhsValue).toString());
                    } else {
                        compResult = ((java.sql.Date)lhsValue).compareTo((java.sql.Date)rhsValue);
                    }
                } else if (lhsValue instanceof java.sql.Time
                        || rhsValue instanceof java.sql.Time) {
                    if (lhsValue instanceof java.sql.Time
                            && rhsValue instanceof String) {
                        compResult = ((java.sql.Time)lhsValue).toString()
                                .compareTo((String)rhsValue);
                    } else if (rhsValue instanceof java.sql.Time
                            && lhsValue instanceof String) {
                        compResult = ((String)lhsValue).toString()
                                .compareTo(((java.sql.Time)rhsValue).toString());
                    } else {
                        compResult = ((java.sql.Time)lhsValue)
                                .compareTo((java.sql.Time)rhsValue);
                    }
                } else if (lhsValue instanceof java.sql.Timestamp
                        || rhsValue instanceof java.sql.Timestamp) {
                    if (lhsValue instanceof java.sql.Timestamp
                            && rhsValue instanceof String) {
                        compResult = ((java.sql.Timestamp)lhsValue).toString()
                                .compareTo((String)rhsValue);
                    } else if (rhsValue instanceof java.sql.Timestamp
                            && lhsValue instanceof String) {
                        compResult = ((String)lhsValue).toString().compareTo(
                                ((java.sql.Timestamp)rhsValue).toString());
                    } else {
                        compResult = ((java.sql.Timestamp)lhsValue)
                                .compareTo((java.sql.Timestamp)rhsValue);
                    }
                } else if (lhsValue instanceof Integer
                        && rhsValue instanceof Integer) {
                    compResult = ((Integer)lhsValue).compareTo((Integer)rhsValue);
                } else if (lhsValue instanceof Integer
                        && rhsValue instanceof BigDecimal) {
                    // An Integer against a BigDecimal is compared from the BigDecimal side and
                    // negated: for lhs 3 and rhs 5, comparing 5 with 3 gives 1, negated to -1, so
                    // lhs reads as less.
                    compResult = ((BigDecimal)rhsValue).compareTo(
                            new BigDecimal(((Integer)lhsValue).intValue()))
                            * -1;
                } else if (lhsValue instanceof BigDecimal
                        && rhsValue instanceof Integer) {
                    compResult = ((BigDecimal)lhsValue)
                            .compareTo(new BigDecimal(((Integer)rhsValue).intValue()));
                } else if (lhsValue instanceof BigDecimal
                        && rhsValue instanceof BigDecimal) {
                    compResult = ((BigDecimal)lhsValue).compareTo((BigDecimal)rhsValue);
                } else if (rhs instanceof BigDecimal && lhsType == SQLDECIMAL) {
                    // When the raw rhs is a BigDecimal and lhs has kind SQLDECIMAL, the raw lhs is
                    // taken as an Integer and compared the same way.
                    compResult = ((BigDecimal)rhs).compareTo(
                            new BigDecimal(((Integer)lhs).intValue()))
                            * -1;
                }

                // An equal result satisfies any condition text containing '=', a negative result
                // only "<" or "!", and a positive one only ">" or "!"; compResult -1 with "<"
                // applies the branch.
                if (compResult < Integer.MAX_VALUE) {
                    if (compResult == 0 && condition.contains("=")) {
                        conditionMet = true;
                    } else if (compResult < 0
                            && (condition.equals("<") || condition.equals("!"))) {
                        conditionMet = true;
                    } else if (compResult > 0
                            && (condition.equals(">") || condition.equals("!"))) {
                        conditionMet = true;
                    }
                }
            } else {
                // A branch called with isThen false applies without a comparison.
                conditionMet = true;
            }
            if (conditionMet) {
                // A result of kind SQLCOL copies another column of the same row, and naming the
                // target column itself changes nothing; other results are staged with a typed
                // setter. A String result for a Date, Time or Timestamp column is parsed with
                // valueOf and must use the JDBC escape form, such as hh:mm:ss for a Time.
                if (resultType != SQLCOL) {
                    if (theResult instanceof String) {
                        if (theColumn instanceof java.sql.Date) {
                            rs.updateDate(colname,
                                    java.sql.Date.valueOf((String)theResult));
                        } else if (theColumn instanceof java.sql.Time) {
                            rs.updateTime(
                                    colname, java.sql.Time.valueOf(
                                            (String)theResult));
                        } else if (theColumn instanceof java.sql.Timestamp) {
                            rs.updateTimestamp(
                                    colname,
                                    java.sql.Timestamp.valueOf(
                                            (String)theResult));
                        } else {
                            rs.updateString(colname, (String)theResult);
                        }
                    } else if (theResult instanceof Integer) {
                        rs.updateInt(colname, ((Integer)theResult).intValue());
                    } else if (result instanceof BigDecimal) {
                        rs.updateBigDecimal(colname, (BigDecimal)theResult);
                    } else if (result instanceof byte[]) {
                        rs.updateBytes(colname, (byte[])theResult);
                    } else if (result instanceof java.sql.Date) {
                        rs.updateDate(colname, (java.sql.Date)theResult);
                    } else if (result instanceof java.sql.Time) {
                        rs.updateTime(colname, (java.sql.Time)theResult);
                    } else if (result instanceof java.sql.Timestamp) {
                        rs.updateTimestamp(
                                colname,
                                (java.sql.Timestamp)theResult);
                    } else {
                        rs.updateObject(colname, theResult);
                    }
                } else {
                    if (!result.equals(colname)) {
                        theResult = rs.getObject(result.toString());
                        rs.updateObject(colname, theResult);
                    }
                }
            }
        } catch (Exception e) {
            log("UPDATE SET with CURSOR with CASE statement combination not yet implemented");
            e.printStackTrace();
            throw e;
        }
        return conditionMet;
    }

    /**
     * Applies an assignment with no condition: type 255 matches none of the operand kinds, and
     * isThen false skips the comparison.
     */
    public void updateResultsForCaseStmt(String colname,
            Object result, int resultType) throws Exception {
        updateResultsForCaseStmt(
                colname, null, 255, null,
                255, null, result, resultType,
                false);
    }

}
