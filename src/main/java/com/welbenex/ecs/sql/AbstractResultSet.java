/*
 * Implements the java.sql.ResultSet methods listed here as one-line refusals: each builds a
 * SQLFeatureNotSupportedException through unsupported, naming the call, and throws it. A subclass
 * serves rows by overriding only the calls it handles, typically next and some column getters, and
 * every other call still fails loudly instead of returning null, zero or false. The class holds no
 * fields and no cursor position, so all row state and any notion of open or closed belongs to the
 * subclass. Because SQLFeatureNotSupportedException extends SQLException, callers that catch
 * SQLException also catch these refusals.
 */
package com.welbenex.ecs.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * A base for result sets kept by the runtime itself (for example the rows of a cursor saved in
 * memory): every ResultSet operation is refused with SQLFeatureNotSupportedException unless the
 * subclass provides it.
 */
public abstract class AbstractResultSet implements ResultSet {
    /**
     * Builds the exception without throwing it, so each method can write throw unsupported(...)
     * and the compiler still sees every path end. The message starts with the runtime class's
     * simple name, not AbstractResultSet, so a subclass named MemoryRows refusing next reports
     * "MemoryRows does not support next". It is protected, so subclasses can call it for their own
     * refusals too.
     */
    protected SQLException unsupported(String operation) {
        return new SQLFeatureNotSupportedException(getClass().getSimpleName() + " does not support " + operation);
    }

    /**
     * The typed getter that converts a column to the class given; all six getObject overloads
     * share the message getObject, so the exception text does not say which one was reached.
     */
    @Override
    public <T> T getObject(int arg0, Class<T> arg1) throws SQLException {
        throw unsupported("getObject");
    }

    /**
     * The label form of the typed getter; overriding the index form does not make this one work,
     * since nothing here maps labels to indexes.
     */
    @Override
    public <T> T getObject(String arg0, Class<T> arg1) throws SQLException {
        throw unsupported("getObject");
    }

    /**
     * Throws even when asked for this class itself, so code that unwraps to reach a
     * driver-specific type gets an exception rather than the object.
     */
    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException {
        throw unsupported("unwrap");
    }

    /**
     * Positioning by row number fails here along with first, last, previous, relative, beforeFirst
     * and afterLast, so a subclass that overrides only next behaves as a forward-only cursor.
     */
    @Override
    public boolean absolute(int arg0) throws SQLException {
        throw unsupported("absolute");
    }

    @Override
    public boolean first() throws SQLException {
        throw unsupported("first");
    }

    /**
     * The boolean column read by index; like the other typed getters it needs its own override,
     * and the label form below is separate.
     */
    @Override
    public boolean getBoolean(int arg0) throws SQLException {
        throw unsupported("getBoolean");
    }

    @Override
    public boolean getBoolean(String arg0) throws SQLException {
        throw unsupported("getBoolean");
    }

    /**
     * isAfterLast and isBeforeFirst throw rather than answer false, so the position checks must be
     * overridden together with whatever moves the cursor.
     */
    @Override
    public boolean isAfterLast() throws SQLException {
        throw unsupported("isAfterLast");
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        throw unsupported("isBeforeFirst");
    }

    /**
     * Throws instead of reporting open or closed, so code that tests isClosed before closing or
     * reading fails unless the subclass overrides it.
     */
    @Override
    public boolean isClosed() throws SQLException {
        throw unsupported("isClosed");
    }

    /**
     * isFirst and isLast have no position to consult, since this class keeps none.
     */
    @Override
    public boolean isFirst() throws SQLException {
        throw unsupported("isFirst");
    }

    @Override
    public boolean isLast() throws SQLException {
        throw unsupported("isLast");
    }

    @Override
    public boolean last() throws SQLException {
        throw unsupported("last");
    }

    /**
     * The usual loop step: without an override, the first while (rs.next()) test throws and no row
     * is ever read.
     */
    @Override
    public boolean next() throws SQLException {
        throw unsupported("next");
    }

    @Override
    public boolean previous() throws SQLException {
        throw unsupported("previous");
    }

    @Override
    public boolean relative(int arg0) throws SQLException {
        throw unsupported("relative");
    }

    /**
     * rowDeleted, rowInserted and rowUpdated report changes made through the update methods, all
     * of which are refused here too.
     */
    @Override
    public boolean rowDeleted() throws SQLException {
        throw unsupported("rowDeleted");
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw unsupported("rowInserted");
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        throw unsupported("rowUpdated");
    }

    /**
     * Must be overridden along with any getter that can meet a SQL null, since callers check
     * wasNull right after getInt, getDouble and the other primitive getters that cannot return
     * null.
     */
    @Override
    public boolean wasNull() throws SQLException {
        throw unsupported("wasNull");
    }

    /**
     * Throws rather than returning false, so generic code that probes isWrapperFor before calling
     * unwrap stops at the probe.
     */
    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        throw unsupported("isWrapperFor");
    }

    /**
     * Each typed getter comes as an index form and a label form, and each form is refused
     * separately; a subclass that supports label access overrides both.
     */
    @Override
    public byte getByte(int arg0) throws SQLException {
        throw unsupported("getByte");
    }

    @Override
    public byte getByte(String arg0) throws SQLException {
        throw unsupported("getByte");
    }

    /**
     * getBytes returns a whole byte array, unlike the stream getters further down, which hand data
     * out as an InputStream.
     */
    @Override
    public byte[] getBytes(int arg0) throws SQLException {
        throw unsupported("getBytes");
    }

    @Override
    public byte[] getBytes(String arg0) throws SQLException {
        throw unsupported("getBytes");
    }

    /**
     * getDouble and getFloat, like getInt and getLong, return primitives, so an override has no
     * null to signal absence and relies on wasNull for that.
     */
    @Override
    public double getDouble(int arg0) throws SQLException {
        throw unsupported("getDouble");
    }

    @Override
    public double getDouble(String arg0) throws SQLException {
        throw unsupported("getDouble");
    }

    @Override
    public float getFloat(int arg0) throws SQLException {
        throw unsupported("getFloat");
    }

    @Override
    public float getFloat(String arg0) throws SQLException {
        throw unsupported("getFloat");
    }

    /**
     * With findColumn refused there is no shared label lookup here; each label getter throws on
     * its own, and overriding findColumn alone enables none of them.
     */
    @Override
    public int findColumn(String arg0) throws SQLException {
        throw unsupported("findColumn");
    }

    /**
     * getConcurrency, getType and getHoldability describe the cursor rather than a row, yet they
     * throw too, so a caller asking what kind of cursor this is gets an exception, not a ResultSet
     * constant.
     */
    @Override
    public int getConcurrency() throws SQLException {
        throw unsupported("getConcurrency");
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw unsupported("getFetchDirection");
    }

    /**
     * The fetch-size and fetch-direction getters throw, matching the refused setters further down,
     * so the pair stays consistent for a subclass that overrides neither.
     */
    @Override
    public int getFetchSize() throws SQLException {
        throw unsupported("getFetchSize");
    }

    @Override
    public int getHoldability() throws SQLException {
        throw unsupported("getHoldability");
    }

    @Override
    public int getInt(int arg0) throws SQLException {
        throw unsupported("getInt");
    }

    @Override
    public int getInt(String arg0) throws SQLException {
        throw unsupported("getInt");
    }

    /**
     * Row numbers are refused; a subclass that counts rows as next advances can override this to
     * report the count.
     */
    @Override
    public int getRow() throws SQLException {
        throw unsupported("getRow");
    }

    @Override
    public int getType() throws SQLException {
        throw unsupported("getType");
    }

    /**
     * The stream getters for ASCII, binary, Unicode, character and national character data all
     * throw, in both index and label forms.
     */
    @Override
    public java.io.InputStream getAsciiStream(int arg0) throws SQLException {
        throw unsupported("getAsciiStream");
    }

    @Override
    public java.io.InputStream getAsciiStream(String arg0) throws SQLException {
        throw unsupported("getAsciiStream");
    }

    @Override
    public java.io.InputStream getBinaryStream(int arg0) throws SQLException {
        throw unsupported("getBinaryStream");
    }

    @Override
    public java.io.InputStream getBinaryStream(String arg0) throws SQLException {
        throw unsupported("getBinaryStream");
    }

    /**
     * getUnicodeStream is deprecated in the ResultSet interface and is refused the same way as the
     * current stream getters.
     */
    @Override
    public java.io.InputStream getUnicodeStream(int arg0) throws SQLException {
        throw unsupported("getUnicodeStream");
    }

    @Override
    public java.io.InputStream getUnicodeStream(String arg0) throws SQLException {
        throw unsupported("getUnicodeStream");
    }

    @Override
    public java.io.Reader getCharacterStream(int arg0) throws SQLException {
        throw unsupported("getCharacterStream");
    }

    @Override
    public java.io.Reader getCharacterStream(String arg0) throws SQLException {
        throw unsupported("getCharacterStream");
    }

    /**
     * The national-character forms (getNCharacterStream, getNString, getNClob) are separate
     * methods from their plain counterparts and need separate overrides.
     */
    @Override
    public java.io.Reader getNCharacterStream(int arg0) throws SQLException {
        throw unsupported("getNCharacterStream");
    }

    @Override
    public java.io.Reader getNCharacterStream(String arg0) throws SQLException {
        throw unsupported("getNCharacterStream");
    }

    /**
     * The untyped getObject is the call generic code uses to read any column; overriding it does
     * not enable the typed getters.
     */
    @Override
    public Object getObject(int arg0) throws SQLException {
        throw unsupported("getObject");
    }

    /**
     * The map form takes a type map for user-defined types, and its refusal is independent of the
     * plain getObject(int).
     */
    @Override
    public Object getObject(int arg0, java.util.Map<String, Class<?>> arg1) throws SQLException {
        throw unsupported("getObject");
    }

    @Override
    public Object getObject(String arg0) throws SQLException {
        throw unsupported("getObject");
    }

    @Override
    public Object getObject(String arg0, java.util.Map<String, Class<?>> arg1) throws SQLException {
        throw unsupported("getObject");
    }

    /**
     * Refused like getStatement; this class keeps no name or statement to report.
     */
    @Override
    public String getCursorName() throws SQLException {
        throw unsupported("getCursorName");
    }

    @Override
    public String getNString(int arg0) throws SQLException {
        throw unsupported("getNString");
    }

    @Override
    public String getNString(String arg0) throws SQLException {
        throw unsupported("getNString");
    }

    /**
     * getString by index and getString by label are two methods, so a subclass overriding only
     * this one still throws for rs.getString("NAME").
     */
    @Override
    public String getString(int arg0) throws SQLException {
        throw unsupported("getString");
    }

    @Override
    public String getString(String arg0) throws SQLException {
        throw unsupported("getString");
    }

    @Override
    public java.math.BigDecimal getBigDecimal(int arg0) throws SQLException {
        throw unsupported("getBigDecimal");
    }

    /**
     * The two-argument getBigDecimal with a scale is the deprecated form in ResultSet; overriding
     * the one-argument form leaves this one refused.
     */
    @Override
    public java.math.BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException {
        throw unsupported("getBigDecimal");
    }

    @Override
    public java.math.BigDecimal getBigDecimal(String arg0) throws SQLException {
        throw unsupported("getBigDecimal");
    }

    @Override
    public java.math.BigDecimal getBigDecimal(String arg0, int arg1) throws SQLException {
        throw unsupported("getBigDecimal");
    }

    /**
     * getURL, getArray, getBlob, getClob, getRef, getRowId and getSQLXML return JDBC object types,
     * and each is refused in both index and label forms.
     */
    @Override
    public java.net.URL getURL(int arg0) throws SQLException {
        throw unsupported("getURL");
    }

    @Override
    public java.net.URL getURL(String arg0) throws SQLException {
        throw unsupported("getURL");
    }

    @Override
    public java.sql.Array getArray(int arg0) throws SQLException {
        throw unsupported("getArray");
    }

    @Override
    public java.sql.Array getArray(String arg0) throws SQLException {
        throw unsupported("getArray");
    }

    @Override
    public java.sql.Blob getBlob(int arg0) throws SQLException {
        throw unsupported("getBlob");
    }

    @Override
    public java.sql.Blob getBlob(String arg0) throws SQLException {
        throw unsupported("getBlob");
    }

    @Override
    public java.sql.Clob getClob(int arg0) throws SQLException {
        throw unsupported("getClob");
    }

    @Override
    public java.sql.Clob getClob(String arg0) throws SQLException {
        throw unsupported("getClob");
    }

    /**
     * Each date, time and timestamp getter has a Calendar variant; overriding the plain one leaves
     * the Calendar one throwing, so a subclass that wants both overrides both.
     */
    @Override
    public java.sql.Date getDate(int arg0) throws SQLException {
        throw unsupported("getDate");
    }

    @Override
    public java.sql.Date getDate(int arg0, java.util.Calendar arg1) throws SQLException {
        throw unsupported("getDate");
    }

    @Override
    public java.sql.Date getDate(String arg0) throws SQLException {
        throw unsupported("getDate");
    }

    @Override
    public java.sql.Date getDate(String arg0, java.util.Calendar arg1) throws SQLException {
        throw unsupported("getDate");
    }

    @Override
    public java.sql.NClob getNClob(int arg0) throws SQLException {
        throw unsupported("getNClob");
    }

    @Override
    public java.sql.NClob getNClob(String arg0) throws SQLException {
        throw unsupported("getNClob");
    }

    @Override
    public java.sql.Ref getRef(int arg0) throws SQLException {
        throw unsupported("getRef");
    }

    @Override
    public java.sql.Ref getRef(String arg0) throws SQLException {
        throw unsupported("getRef");
    }

    /**
     * Without an override a caller has no way to learn the column count, names or types from this
     * result set.
     */
    @Override
    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        throw unsupported("getMetaData");
    }

    @Override
    public java.sql.RowId getRowId(int arg0) throws SQLException {
        throw unsupported("getRowId");
    }

    @Override
    public java.sql.RowId getRowId(String arg0) throws SQLException {
        throw unsupported("getRowId");
    }

    /**
     * Throws instead of returning null, so code that checks warnings after each fetch fails even
     * when there is no warning; clearWarnings further down behaves the same way.
     */
    @Override
    public java.sql.SQLWarning getWarnings() throws SQLException {
        throw unsupported("getWarnings");
    }

    @Override
    public java.sql.SQLXML getSQLXML(int arg0) throws SQLException {
        throw unsupported("getSQLXML");
    }

    @Override
    public java.sql.SQLXML getSQLXML(String arg0) throws SQLException {
        throw unsupported("getSQLXML");
    }

    /**
     * No owning statement is kept, so there is nothing to return; a subclass that holds one can
     * override this.
     */
    @Override
    public java.sql.Statement getStatement() throws SQLException {
        throw unsupported("getStatement");
    }

    @Override
    public java.sql.Time getTime(int arg0) throws SQLException {
        throw unsupported("getTime");
    }

    @Override
    public java.sql.Time getTime(int arg0, java.util.Calendar arg1) throws SQLException {
        throw unsupported("getTime");
    }

    @Override
    public java.sql.Time getTime(String arg0) throws SQLException {
        throw unsupported("getTime");
    }

    @Override
    public java.sql.Time getTime(String arg0, java.util.Calendar arg1) throws SQLException {
        throw unsupported("getTime");
    }

    @Override
    public java.sql.Timestamp getTimestamp(int arg0) throws SQLException {
        throw unsupported("getTimestamp");
    }

    @Override
    public java.sql.Timestamp getTimestamp(int arg0, java.util.Calendar arg1) throws SQLException {
        throw unsupported("getTimestamp");
    }

    @Override
    public java.sql.Timestamp getTimestamp(String arg0) throws SQLException {
        throw unsupported("getTimestamp");
    }

    @Override
    public java.sql.Timestamp getTimestamp(String arg0, java.util.Calendar arg1) throws SQLException {
        throw unsupported("getTimestamp");
    }

    /**
     * getLong and getShort complete the primitive getters; an int column read through getLong
     * still throws unless getLong itself is overridden.
     */
    @Override
    public long getLong(int arg0) throws SQLException {
        throw unsupported("getLong");
    }

    @Override
    public long getLong(String arg0) throws SQLException {
        throw unsupported("getLong");
    }

    @Override
    public short getShort(int arg0) throws SQLException {
        throw unsupported("getShort");
    }

    @Override
    public short getShort(String arg0) throws SQLException {
        throw unsupported("getShort");
    }

    /**
     * afterLast and beforeFirst move the cursor to either end and are refused like absolute and
     * relative.
     */
    @Override
    public void afterLast() throws SQLException {
        throw unsupported("afterLast");
    }

    @Override
    public void beforeFirst() throws SQLException {
        throw unsupported("beforeFirst");
    }

    /**
     * cancelRowUpdates and the other update-mode calls below assume an updatable result set, which
     * this class does not provide.
     */
    @Override
    public void cancelRowUpdates() throws SQLException {
        throw unsupported("cancelRowUpdates");
    }

    @Override
    public void clearWarnings() throws SQLException {
        throw unsupported("clearWarnings");
    }

    /**
     * Throws unless overridden; in try-with-resources the close at the end of the block raises
     * this exception, or attaches it as suppressed when the block already threw, so subclasses
     * used that way override close.
     */
    @Override
    public void close() throws SQLException {
        throw unsupported("close");
    }

    /**
     * deleteRow, insertRow, moveToCurrentRow and moveToInsertRow change rows in the underlying
     * data, which this base class has no way to reach.
     */
    @Override
    public void deleteRow() throws SQLException {
        throw unsupported("deleteRow");
    }

    @Override
    public void insertRow() throws SQLException {
        throw unsupported("insertRow");
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw unsupported("moveToCurrentRow");
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw unsupported("moveToInsertRow");
    }

    /**
     * refreshRow would reread the current row from its source; with no source or current row here,
     * it is refused.
     */
    @Override
    public void refreshRow() throws SQLException {
        throw unsupported("refreshRow");
    }

    /**
     * setFetchDirection and setFetchSize are hints in JDBC, yet here even these throw, so callers
     * that tune fetching must catch SQLException or avoid the calls.
     */
    @Override
    public void setFetchDirection(int arg0) throws SQLException {
        throw unsupported("setFetchDirection");
    }

    @Override
    public void setFetchSize(int arg0) throws SQLException {
        throw unsupported("setFetchSize");
    }

    /**
     * The update methods from here to the end all throw, which makes the result set read-only
     * unless a subclass overrides them along with updateRow.
     */
    @Override
    public void updateArray(int arg0, java.sql.Array arg1) throws SQLException {
        throw unsupported("updateArray");
    }

    @Override
    public void updateArray(String arg0, java.sql.Array arg1) throws SQLException {
        throw unsupported("updateArray");
    }

    /**
     * updateAsciiStream has three shapes for each column form, with no length, an int length or a
     * long length, and each is refused on its own.
     */
    @Override
    public void updateAsciiStream(int arg0, java.io.InputStream arg1) throws SQLException {
        throw unsupported("updateAsciiStream");
    }

    @Override
    public void updateAsciiStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
        throw unsupported("updateAsciiStream");
    }

    @Override
    public void updateAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
        throw unsupported("updateAsciiStream");
    }

    @Override
    public void updateAsciiStream(String arg0, java.io.InputStream arg1) throws SQLException {
        throw unsupported("updateAsciiStream");
    }

    @Override
    public void updateAsciiStream(String arg0, java.io.InputStream arg1, int arg2) throws SQLException {
        throw unsupported("updateAsciiStream");
    }

    @Override
    public void updateAsciiStream(String arg0, java.io.InputStream arg1, long arg2) throws SQLException {
        throw unsupported("updateAsciiStream");
    }

    @Override
    public void updateBigDecimal(int arg0, java.math.BigDecimal arg1) throws SQLException {
        throw unsupported("updateBigDecimal");
    }

    @Override
    public void updateBigDecimal(String arg0, java.math.BigDecimal arg1) throws SQLException {
        throw unsupported("updateBigDecimal");
    }

    /**
     * updateBinaryStream follows the same pattern as updateAsciiStream: no length, an int length
     * or a long length.
     */
    @Override
    public void updateBinaryStream(int arg0, java.io.InputStream arg1) throws SQLException {
        throw unsupported("updateBinaryStream");
    }

    @Override
    public void updateBinaryStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
        throw unsupported("updateBinaryStream");
    }

    @Override
    public void updateBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
        throw unsupported("updateBinaryStream");
    }

    @Override
    public void updateBinaryStream(String arg0, java.io.InputStream arg1) throws SQLException {
        throw unsupported("updateBinaryStream");
    }

    @Override
    public void updateBinaryStream(String arg0, java.io.InputStream arg1, int arg2) throws SQLException {
        throw unsupported("updateBinaryStream");
    }

    @Override
    public void updateBinaryStream(String arg0, java.io.InputStream arg1, long arg2) throws SQLException {
        throw unsupported("updateBinaryStream");
    }

    /**
     * updateBlob takes a stream, a stream with a long length, or a Blob object; the stream forms
     * have no int-length variant.
     */
    @Override
    public void updateBlob(int arg0, java.io.InputStream arg1) throws SQLException {
        throw unsupported("updateBlob");
    }

    @Override
    public void updateBlob(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
        throw unsupported("updateBlob");
    }

    @Override
    public void updateBlob(int arg0, java.sql.Blob arg1) throws SQLException {
        throw unsupported("updateBlob");
    }

    @Override
    public void updateBlob(String arg0, java.io.InputStream arg1) throws SQLException {
        throw unsupported("updateBlob");
    }

    @Override
    public void updateBlob(String arg0, java.io.InputStream arg1, long arg2) throws SQLException {
        throw unsupported("updateBlob");
    }

    @Override
    public void updateBlob(String arg0, java.sql.Blob arg1) throws SQLException {
        throw unsupported("updateBlob");
    }

    @Override
    public void updateBoolean(int arg0, boolean arg1) throws SQLException {
        throw unsupported("updateBoolean");
    }

    @Override
    public void updateBoolean(String arg0, boolean arg1) throws SQLException {
        throw unsupported("updateBoolean");
    }

    @Override
    public void updateByte(int arg0, byte arg1) throws SQLException {
        throw unsupported("updateByte");
    }

    @Override
    public void updateByte(String arg0, byte arg1) throws SQLException {
        throw unsupported("updateByte");
    }

    /**
     * updateBytes stores a whole byte array into a column, mirroring getBytes, and is refused like
     * that getter.
     */
    @Override
    public void updateBytes(int arg0, byte[] arg1) throws SQLException {
        throw unsupported("updateBytes");
    }

    @Override
    public void updateBytes(String arg0, byte[] arg1) throws SQLException {
        throw unsupported("updateBytes");
    }

    @Override
    public void updateCharacterStream(int arg0, java.io.Reader arg1) throws SQLException {
        throw unsupported("updateCharacterStream");
    }

    @Override
    public void updateCharacterStream(int arg0, java.io.Reader arg1, int arg2) throws SQLException {
        throw unsupported("updateCharacterStream");
    }

    @Override
    public void updateCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
        throw unsupported("updateCharacterStream");
    }

    @Override
    public void updateCharacterStream(String arg0, java.io.Reader arg1) throws SQLException {
        throw unsupported("updateCharacterStream");
    }

    @Override
    public void updateCharacterStream(String arg0, java.io.Reader arg1, int arg2) throws SQLException {
        throw unsupported("updateCharacterStream");
    }

    @Override
    public void updateCharacterStream(String arg0, java.io.Reader arg1, long arg2) throws SQLException {
        throw unsupported("updateCharacterStream");
    }

    /**
     * updateClob and updateNClob each take a Reader, a Reader with a long length, or a Clob or
     * NClob object.
     */
    @Override
    public void updateClob(int arg0, java.io.Reader arg1) throws SQLException {
        throw unsupported("updateClob");
    }

    @Override
    public void updateClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
        throw unsupported("updateClob");
    }

    @Override
    public void updateClob(int arg0, java.sql.Clob arg1) throws SQLException {
        throw unsupported("updateClob");
    }

    @Override
    public void updateClob(String arg0, java.io.Reader arg1) throws SQLException {
        throw unsupported("updateClob");
    }

    @Override
    public void updateClob(String arg0, java.io.Reader arg1, long arg2) throws SQLException {
        throw unsupported("updateClob");
    }

    @Override
    public void updateClob(String arg0, java.sql.Clob arg1) throws SQLException {
        throw unsupported("updateClob");
    }

    @Override
    public void updateDate(int arg0, java.sql.Date arg1) throws SQLException {
        throw unsupported("updateDate");
    }

    @Override
    public void updateDate(String arg0, java.sql.Date arg1) throws SQLException {
        throw unsupported("updateDate");
    }

    @Override
    public void updateDouble(int arg0, double arg1) throws SQLException {
        throw unsupported("updateDouble");
    }

    @Override
    public void updateDouble(String arg0, double arg1) throws SQLException {
        throw unsupported("updateDouble");
    }

    @Override
    public void updateFloat(int arg0, float arg1) throws SQLException {
        throw unsupported("updateFloat");
    }

    @Override
    public void updateFloat(String arg0, float arg1) throws SQLException {
        throw unsupported("updateFloat");
    }

    @Override
    public void updateInt(int arg0, int arg1) throws SQLException {
        throw unsupported("updateInt");
    }

    @Override
    public void updateInt(String arg0, int arg1) throws SQLException {
        throw unsupported("updateInt");
    }

    @Override
    public void updateLong(int arg0, long arg1) throws SQLException {
        throw unsupported("updateLong");
    }

    @Override
    public void updateLong(String arg0, long arg1) throws SQLException {
        throw unsupported("updateLong");
    }

    @Override
    public void updateNCharacterStream(int arg0, java.io.Reader arg1) throws SQLException {
        throw unsupported("updateNCharacterStream");
    }

    @Override
    public void updateNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
        throw unsupported("updateNCharacterStream");
    }

    @Override
    public void updateNCharacterStream(String arg0, java.io.Reader arg1) throws SQLException {
        throw unsupported("updateNCharacterStream");
    }

    @Override
    public void updateNCharacterStream(String arg0, java.io.Reader arg1, long arg2) throws SQLException {
        throw unsupported("updateNCharacterStream");
    }

    @Override
    public void updateNClob(int arg0, java.io.Reader arg1) throws SQLException {
        throw unsupported("updateNClob");
    }

    @Override
    public void updateNClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
        throw unsupported("updateNClob");
    }

    @Override
    public void updateNClob(int arg0, java.sql.NClob arg1) throws SQLException {
        throw unsupported("updateNClob");
    }

    @Override
    public void updateNClob(String arg0, java.io.Reader arg1) throws SQLException {
        throw unsupported("updateNClob");
    }

    @Override
    public void updateNClob(String arg0, java.io.Reader arg1, long arg2) throws SQLException {
        throw unsupported("updateNClob");
    }

    @Override
    public void updateNClob(String arg0, java.sql.NClob arg1) throws SQLException {
        throw unsupported("updateNClob");
    }

    @Override
    public void updateNString(int arg0, String arg1) throws SQLException {
        throw unsupported("updateNString");
    }

    @Override
    public void updateNString(String arg0, String arg1) throws SQLException {
        throw unsupported("updateNString");
    }

    /**
     * updateNull takes only the column, with no value or type argument.
     */
    @Override
    public void updateNull(int arg0) throws SQLException {
        throw unsupported("updateNull");
    }

    @Override
    public void updateNull(String arg0) throws SQLException {
        throw unsupported("updateNull");
    }

    /**
     * The third int argument of updateObject is the scale or length; the two- and three-argument
     * forms are refused separately.
     */
    @Override
    public void updateObject(int arg0, Object arg1) throws SQLException {
        throw unsupported("updateObject");
    }

    @Override
    public void updateObject(int arg0, Object arg1, int arg2) throws SQLException {
        throw unsupported("updateObject");
    }

    @Override
    public void updateObject(String arg0, Object arg1) throws SQLException {
        throw unsupported("updateObject");
    }

    @Override
    public void updateObject(String arg0, Object arg1, int arg2) throws SQLException {
        throw unsupported("updateObject");
    }

    @Override
    public void updateRef(int arg0, java.sql.Ref arg1) throws SQLException {
        throw unsupported("updateRef");
    }

    @Override
    public void updateRef(String arg0, java.sql.Ref arg1) throws SQLException {
        throw unsupported("updateRef");
    }

    /**
     * updateRow would write pending column updates back; in this class every update method throws
     * first, so no pending update ever exists to write.
     */
    @Override
    public void updateRow() throws SQLException {
        throw unsupported("updateRow");
    }

    /**
     * updateRowId, updateSQLXML and updateRef follow the same index and label pairing as the
     * getters for those types.
     */
    @Override
    public void updateRowId(int arg0, java.sql.RowId arg1) throws SQLException {
        throw unsupported("updateRowId");
    }

    @Override
    public void updateRowId(String arg0, java.sql.RowId arg1) throws SQLException {
        throw unsupported("updateRowId");
    }

    @Override
    public void updateSQLXML(int arg0, java.sql.SQLXML arg1) throws SQLException {
        throw unsupported("updateSQLXML");
    }

    @Override
    public void updateSQLXML(String arg0, java.sql.SQLXML arg1) throws SQLException {
        throw unsupported("updateSQLXML");
    }

    @Override
    public void updateShort(int arg0, short arg1) throws SQLException {
        throw unsupported("updateShort");
    }

    @Override
    public void updateShort(String arg0, short arg1) throws SQLException {
        throw unsupported("updateShort");
    }

    @Override
    public void updateString(int arg0, String arg1) throws SQLException {
        throw unsupported("updateString");
    }

    @Override
    public void updateString(String arg0, String arg1) throws SQLException {
        throw unsupported("updateString");
    }

    @Override
    public void updateTime(int arg0, java.sql.Time arg1) throws SQLException {
        throw unsupported("updateTime");
    }

    @Override
    public void updateTime(String arg0, java.sql.Time arg1) throws SQLException {
        throw unsupported("updateTime");
    }

    /**
     * updateTimestamp has no Calendar variant, unlike getTimestamp, so there are two forms to
     * override rather than four.
     */
    @Override
    public void updateTimestamp(int arg0, java.sql.Timestamp arg1) throws SQLException {
        throw unsupported("updateTimestamp");
    }

    /**
     * The label form of updateTimestamp; like every method here it builds its exception through
     * unsupported, so the message reads "<class> does not support updateTimestamp".
     */
    @Override
    public void updateTimestamp(String arg0, java.sql.Timestamp arg1) throws SQLException {
        throw unsupported("updateTimestamp");
    }
}
