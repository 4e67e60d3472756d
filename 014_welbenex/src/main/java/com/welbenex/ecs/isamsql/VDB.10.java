package com.welbenex.ecs.isamsql;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Variable;

import jakarta.xml.bind.DatatypeConverter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

/**
 * Maps COBOL file I/O operations onto JDBC relational database tables.
 */
public class VDB {

    /**
     * SqlConnections shared by all VDB instances, created on first use.
     */
    private static SqlConnections GlobalSqlConnections = null;

    public static String PGM = "VDB";

    /**
     * THROWEXCEPTIONS is true by default. When false, LogAndThrowException only logs unless a throw is forced.
     */
    private static boolean THROWEXCEPTIONS = true;

    /**
     * BuffSize Number of data modifications between commits; not used when not positive.
     */
    private int BuffSize = -1;

    /**
     * JDBC connection of this file.
     */
    public Connection conn = null;

    /**
     * Last I/O status set by setIOStatus, stored as a non-negative number.
     */
    private int priorErrorCode = 0;

    /**
     * COBOL file-status variable that setIOStatus updates, if present.
     */
    public Variable fileStatus = null;

    /**
     * Names of the index columns; element 0 is the primary key. The names end in the key's offset and length.
     */
    public String[] keyNameArray = new String[256];

    /**
     * The 'keyArray' contains the key variables belonging to the columns in keyNameArray.
     */
    public Variable[] keyArray = new Variable[256];

    private PreparedStatement deletePreparedStmt = null;

    /**
     * LOGVDB Writes VDB trace output to standard output when set.
     */
    public static boolean LOGVDB;

    /**
     * When set, and the connection is compatible, records are not deleted through scrollable cursors and deletes
     * can be batched.
     */
    private static boolean DISABLE_SQLCURSORS;

    /** 
     * Number of batched deletes after which the batch is executed and committed. If less than 1, deletes are not
     * batched.
     */
    private static int BATCH_UPDATE_THRESHOLD;

    /**
     * The resultSetInvalidated boolean is set by the "delete" operation. It marks the resultSet as invalidated.
     */
    public boolean resultSetInvalidated = false;

    private static final Pattern IDXCOL_LENGTH_PATTERN = Pattern.compile("^.*_([0-9]+)$");

    private ResultSet resultSet = null;

    /**
     * Record buffers kept while browsing the table with a cursor.
     */
    private byte[] record0 = null;
    private byte[] record1 = null;
    private byte[] record2 = null;

    /**
     * Primary key of the current record. In the 'delete' operation the row under the cursor is deleted with
     * resultSet.deleteRow() only when the key to delete matches 'primeKey1'; otherwise a prepared statement deletes
     * the row. After the cursor delete, 'primeKey1' is set to null.
     */
    private Object primeKey1 = null;
    private Object primeKey2 = null;
    private Object altKey1 = null;

    /**
     * 'buffering', in combination with BuffSize, counts data modification operations (insert, delete, update) so
     * that they are committed as a set.
     */
    private long buffering = 1;
    /**
     * Number of deletes waiting in the batch.
     */
    private int deleteBuffer = 0;

    public ACCESSMODE accessMode = ACCESSMODE.UNKNOWN;

    /**
     * dbms is the DBMS variable of an enumeration in DBMS.java
     */
    public DBMS dbms = DBMS.UNKNOWN;

    public READSTATE readState = READSTATE.CLOSED;

    /**
     * File organisation the file was opened with.
     */
    public FILETYPE fileType = FILETYPE.UNKNOWN;

    private boolean isDisableCursorCompatible;

    /**
     * Set once ThrowExceptions has been given a value.
     */
    private static boolean TECHECKED = false;

    /**
     * Executes and commits the deletes waiting in the batch.
     * 
     * @return true on error
     */
    public boolean processDeleteWhenOperChanged() throws RuntimeException {
        String func = ".processDeleteWhenOperChanged(): ";
        
        // Only the batched delete mode can have pending work; in any other mode this just returns
        // false.
        boolean isDisableCursorsLocal = isDisableCursorCompatible && DISABLE_SQLCURSORS;

        try {
            if (isDisableCursorsLocal && BATCH_UPDATE_THRESHOLD > 0) {
                if (deletePreparedStmt != null && deleteBuffer > 0) {
                    int[] rowsUpdated = deletePreparedStmt.executeBatch();
                    int totRowsDeleted = IntStream.of(rowsUpdated).sum();
                    // Each batch entry deletes by primary key, so the total must equal the number
                    // of entries. Any other total becomes an SQLException.
                    if (totRowsDeleted != deleteBuffer) {
                        throw new SQLException("At least one of the deletes in the batch deleted more than 1 record, which is not expected");
                    }
                    
                    deleteBuffer = 0;
                    // Cleared so the next batch may start on another statement instance.
                    deletePreparedStmt = null;
                }
                // Commits whenever batching is on, even with no deletes pending.
                if (! conn.getAutoCommit()) {
                    conn.commit();
                }
            }
            return false;
        } catch (SQLException e) {
            closeResultSet();
            // forceThrow is true, so the failure always surfaces as a RuntimeException, whatever
            // THROWEXCEPTIONS holds.
            LogAndThrowException(PGM + func + ": Cannot delete for '" + getFilteredFilename() + "' Because: " + e.getMessage(), true);
            return true;
        }
    }

    /**
     * delete - deletes the current record, through the cursor when possible, otherwise by its primary key. A
     * SEQUENTIAL file must have been read before.
     *
     * @return true on error
     */
    public boolean delete() {
        String func = ".delete(): ";

        // A SEQUENTIAL file may delete only right after a read. Any other state gives status 43
        // and the ERROR read state.
        if (accessMode == ACCESSMODE.SEQUENTIAL && readState != READSTATE.READNEXT_DESC
                && readState != READSTATE.READNEXT_ASC && readState != READSTATE.READPREV_DESC
                && readState != READSTATE.READPREV_ASC && readState != READSTATE.READRAND) {
            setIOStatus(-43);
            // Without a fileStatus variable, the status name is logged instead.
            Logit("file status=" + (fileStatus == null ? "ERROR_LOGIC_DELETE_NOT_AFTER_READ" : fileStatus.toText())
                    + ". Record cannot be deleted. Previous access to SEQUENTIAL file must be a successful 'READ'.",
                    func);
            readState = READSTATE.ERROR;
            warning("delete", "invalid operation, delete not after read");
            return true;
        }

        int numOfRowsDeleted = 0;
        
        boolean isDisableCursorsLocal = isDisableCursorCompatible && DISABLE_SQLCURSORS;

        // The cursor delete is tried only when all of these hold: cursors are in use, the DBMS is
        // neither Oracle nor DB2, a record is held, the last operation was a read, and the key to
        // delete is the current record's key. Every other case deletes by key.
        if (!isDisableCursorsLocal && dbms != DBMS.ORACLE && dbms != DBMS.DB2 && record1 != null
                && (readState == READSTATE.READNEXT_DESC || readState == READSTATE.READNEXT_ASC
                        || readState == READSTATE.READPREV_DESC || readState == READSTATE.READPREV_ASC
                        || readState == READSTATE.READRAND)
                && isEqual(getKeyData(keyArray[0]), primeKey1)) {

            try {
                boolean found;
                // READNEXT_ASC and READPREV_DESC reposition with false and the other read states
                // with true. After the row is deleted, the opposite argument is passed.
                if (readState == READSTATE.READNEXT_ASC || readState == READSTATE.READPREV_DESC) {
                    found = retrieveOneRecord(false, WhichRecord.CURRENT);
                } else {
                    found = retrieveOneRecord(true, WhichRecord.CURRENT);
                }
                // without a current row, the record is deleted by key below
                if (found) {
                    resultSet.deleteRow();
                    record1 = record0;
                    primeKey1 = null;
                    altKey1 = null;
                    numOfRowsDeleted = 1;
                    if (readState == READSTATE.READNEXT_ASC || readState == READSTATE.READPREV_DESC) {
                        retrieveOneRecord(true, WhichRecord.CURRENT);
                    } else {
                        retrieveOneRecord(false, WhichRecord.CURRENT);
                    }
                    record1 = record0;
                }
            } catch (SQLFeatureNotSupportedException sfnsex) {
                numOfRowsDeleted = 0;
            } catch (SQLException sq) {
                closeResultSet();
                setIOStatus(-23);
                Logit("file status="
                        + (fileStatus == null ? "ERROR_INVALID_KEY_RANDOM_RECORD_MISSING" : fileStatus.toText())
                        + ". Record cannot be deleted. No record found to be deleted. ", func);
                readState = READSTATE.ERROR;
                warning("delete", "invalid key, random record missing");
                return true;
            }

        }
        if (numOfRowsDeleted == 0) {
            try {
                PreparedStatement prepStmt = procurePreparedStatement(keyNameArray[0], "DELETE", 0);
                if (fileType == FILETYPE.INDEXED) {
	                if (doesEbcdicColumnExist(keyNameArray[0])) {
	                    String keyColumn = null;
	                    // A key column already carrying the "ci_" prefix is used as is; otherwise
	                    // its EBCDIC counterpart is looked up.
	                    if (keyNameArray[0].toLowerCase().startsWith("ci_")) {
	                        keyColumn = keyNameArray[0];
	                    } else {
	                        keyColumn = getEbcdicColumnEquivalent(keyNameArray[0]);
	                    }
	                    if (keyColumn != null && keyColumn.toLowerCase().startsWith("ci_")) {
	                        String colKeyValue = new String(getKeyData(keyArray[0]), StandardCharsets.ISO_8859_1);
	                        // The key bytes are read as ISO-8859-1, which maps each byte to one
	                        // char, then encoded in the EBCDIC code page Cp277 for the "ci_"
	                        // column. Both charsets are single-byte, so the key length stays the
	                        // same.
	                        byte[] originalKeyEbcdic = colKeyValue.getBytes(Charset.forName("Cp277"));
	                        prepStmt.setBytes(1, originalKeyEbcdic);
	                    } else {
	                        prepStmt.setBytes(1, getKeyData(keyArray[0]));
	                    }
	                } else {
	                    prepStmt.setBytes(1, getKeyData(keyArray[0]));
	                }
                } else {
                	// Files that are not INDEXED bind the primary key as an int.
                	prepStmt.setInt(1, keyArray[0].toInt());
                }

                if (isDisableCursorsLocal && BATCH_UPDATE_THRESHOLD > 0) {
                    // All batched deletes must go onto one statement instance, because only
                    // deletePreparedStmt is executed when the batch is flushed.
                    if (deletePreparedStmt == null) {
                        deletePreparedStmt = prepStmt;
                    } else if (deletePreparedStmt != prepStmt){
                        throw new IllegalStateException("While in delete batching mode, different prepared statement instances encountered which is a signal of issue");
                    }
                    // Counted as one deleted row for now; the real row count is known only when
                    // the batch runs.
                    prepStmt.addBatch();
                    numOfRowsDeleted = 1;
                    ++deleteBuffer;
                    if (deleteBuffer >= BATCH_UPDATE_THRESHOLD) {
                        int[] rowsUpdated = prepStmt.executeBatch();
                        int totRowsUpdated = IntStream.of(rowsUpdated).sum();
                        conn.commit();
                        deleteBuffer = 0;
                        // The batch total maps onto a single-record outcome. Exactly
                        // BATCH_UPDATE_THRESHOLD rows counts as success. More rows gives 2 and so
                        // the -90 status below, and fewer gives 0 and so the -23 status. The total
                        // covers the whole batch, not only this call's key.
                        if (totRowsUpdated == BATCH_UPDATE_THRESHOLD) {
                            numOfRowsDeleted = 1;
                        } else if (totRowsUpdated > BATCH_UPDATE_THRESHOLD){
                            numOfRowsDeleted = 2;
                        } else {
                            numOfRowsDeleted = 0;
                        }
                    }
                } else {
                                        
	                numOfRowsDeleted = prepStmt.executeUpdate();
	                // Post-increment tests the count from before this delete, so with BuffSize 100
	                // and buffering starting at 1 the commit falls on the 100th modification. A
	                // delete of more rows than BuffSize commits at once. After a commit, the rows
	                // beyond one are added to the count, so 5 rows add 4.
	                if (BuffSize > 0 && (buffering++ % BuffSize == 0 || numOfRowsDeleted > BuffSize)) {
	                    if (!conn.getAutoCommit()) {
	                        conn.commit();
	                        buffering += numOfRowsDeleted - 1;
	                    }
	                }
                }
            } catch (SQLException sq) {
                closeResultSet();
                LogAndThrowException(PGM + func + ": Cannot delete for '" + getFilteredFilename() + "' Because: "
                        + sq.getMessage(), true);
            }
        }
        if (numOfRowsDeleted == 0) {
            setIOStatus(-23);
            Logit("file status="
                    + (fileStatus == null ? "ERROR_INVALID_KEY_RANDOM_RECORD_MISSING" : fileStatus.toText())
                    + ". No record is deleted because no record is found. ", func);
            warning("delete", "invalid key, random record missing");
            return true;
        }

        if (numOfRowsDeleted > 1) {
            setIOStatus(-90);
            Logit("file status=" + (fileStatus == null ? "ERROR_OTHER" : fileStatus.toText())
                    + ". More than 1 record deleted, which should not happen. " + numOfRowsDeleted
                    + " records were deleted. ", func);
            readState = READSTATE.ERROR;
            return true;
        }
        
        if (!isDisableCursorsLocal) {

            // Set on every delete made while cursors are in use.
            resultSetInvalidated = true;
            // While browsing sequentially with no record2 held, the cursor state is kept. In every
            // other case the held records and keys are dropped and the file returns to OPEN.
            if (record2 == null
                    && (readState == READSTATE.READNEXT_DESC || readState == READSTATE.READNEXT_ASC
                            || readState == READSTATE.READPREV_DESC || readState == READSTATE.READPREV_ASC)) ;
            else {
                record2 = null;
                record1 = null;
                record0 = null;
                primeKey2 = null;
                primeKey1 = null;
                readState = READSTATE.OPEN;
            }
        }
        setIOStatus(0);
        return false;
    }

    /**
     * delete - deletes the records whose key on the index closest to keyVar equals keyData; a generic delete
     * matches keyData as a key prefix.
     * 
     * @return boolean - returns a Boolean specifying whether the operation has failed. 'true' corresponds to an error.
     */
    public boolean delete(Variable keyVar, byte[] keyData, int mode, boolean generic) {
        String func = ".delete(): ";

        int numOfRowsDeleted = 0;

        try {

            String keyName = closestIdxName(keyVar);
            if (keyName == null) {
                if (LOGVDB) {
                    System.out.println(PGM + func + ": keyName is null. Exiting with ERROR_INVALID_KEY_RANDOM_RECORD_MISSING");
                }
                setIOStatus(-23);
                return true;
            }
            // Index column names end in "_<length>", as in "..._10". Longer keyData is cut to
            // those 10 bytes; shorter data is left as is.
            Matcher matcher = IDXCOL_LENGTH_PATTERN.matcher(keyName.trim());
            if (matcher.matches()) {
                String keyLenStr = matcher.group(1);
                int keyLen = Integer.parseInt(keyLenStr);
                if (keyLen < keyData.length) {
                    keyData = Arrays.copyOf(keyData, keyLen);
                    if (LOGVDB) {
                        System.out.println(PGM + func + ": The length of keyData is greater than key length. Key column is " + keyName);
                        System.out.println("keyData is being truncated to key column length of " + keyLenStr);
                    }
                }
            }
            Statement stmt = null;
            PreparedStatement prepStmt = null;
            if (generic) {
                String delsqlstmt = makeStatement(keyName, "DELETE GENERIC", 3);
                byte[] byteKeyData;
                if (doesEbcdicColumnExist(keyName) && fileType == FILETYPE.INDEXED) {
                    String colKeyValue = new String(keyData, StandardCharsets.ISO_8859_1);
                    byteKeyData = colKeyValue.getBytes(Charset.forName("Cp277"));
                } else {
                    byteKeyData = keyData;
                }

                if (LOGVDB) {
                    System.out.println("Generic Delete");
                    System.out.println("Key Name: " + keyName);
                    System.out.println(
                            PGM + func + ": prepStmt.setBytes(1, <hex representation of byte array next line>)");
                    System.out.println(DatatypeConverter.printHexBinary(byteKeyData));
                }

                if (dbms == DBMS.SQLSERVER) {
                    String keyByteLen = Integer.toString(byteKeyData.length);
                    // For SQL Server, the first occurrence of the key column name becomes
                    // substring(col,1,n), with n the key byte length. The first "like" becomes
                    // "=", and the statement's last character is replaced by a hex literal. With
                    // key bytes 41 42 the condition reads substring(col,1,2) = 0x4142. The key is
                    // inlined, so no parameter is bound.
                    delsqlstmt = delsqlstmt.replaceFirst(keyName, "substring(" + keyName + ",1," + keyByteLen + ")");
                    delsqlstmt = delsqlstmt.replaceFirst("like", "=");
                    delsqlstmt = delsqlstmt.substring(0, delsqlstmt.length() - 1) + " 0x"
                            + DatatypeConverter.printHexBinary(byteKeyData);
                } else {
                    // the key is bound as a LIKE prefix, its wildcard characters escaped with '!'
                    delsqlstmt = delsqlstmt.substring(0, delsqlstmt.length() - 1) + "? ESCAPE '!'";
                }
                if (LOGVDB) {
                    System.out.println("PGM + func + query=" + delsqlstmt);
                }

                if (dbms == DBMS.SQLSERVER) {
                    stmt = createTrackedStatement();
                    numOfRowsDeleted = stmt.executeUpdate(delsqlstmt);
                } else {
                    prepStmt = createTrackedPreparedStatement(delsqlstmt);
                    // Wildcards in the key are escaped first, then '%' is appended, so the key
                    // matches only as a prefix: "A_1" becomes "A!_1%". new String decodes with the
                    // platform default charset.
                    prepStmt.setString(1, escapeLikePattern(new String(byteKeyData)) + "%");
                    numOfRowsDeleted = prepStmt.executeUpdate();
                }
            } else {
                String delsqlstmt = makeStatement(keyName, "DELETE", 0);
                prepStmt = createTrackedPreparedStatement(delsqlstmt);
                byte[] byteKeyData;
                if (doesEbcdicColumnExist(keyName) && fileType == FILETYPE.INDEXED) {
                    String colKeyValue = new String(keyData, StandardCharsets.ISO_8859_1);
                    byteKeyData = colKeyValue.getBytes(Charset.forName("Cp277"));
                    prepStmt.setBytes(1, byteKeyData);
                    if (LOGVDB) {
                        System.out.println("Column: " + keyName);
                        System.out.println(PGM + func
                                + ": browseStmt.setBytes(1, <hex representation of byte array next line>)");
                        System.out.println(DatatypeConverter.printHexBinary(byteKeyData));
                    }
                } else {
                    byteKeyData = keyData;
                    prepStmt.setBytes(1, keyData);
                }

                if (LOGVDB) {
                    System.out.println("Key Name: " + keyName);
                    System.out.println(
                            PGM + func + ": prepStmt.setBytes(1, <hex representation of byte array next line>)");
                    System.out.println(DatatypeConverter.printHexBinary(byteKeyData));
                }

                numOfRowsDeleted = prepStmt.executeUpdate();
            }

            if (BuffSize > 0 && (buffering++ % BuffSize == 0 || numOfRowsDeleted > BuffSize) && !conn.getAutoCommit()) {
                conn.commit();
                buffering += numOfRowsDeleted - 1;
            }

            if (stmt != null) {
                stmt.close();
            }

            if (prepStmt != null) {
                prepStmt.close();
            }

            // With BuffSize positive and auto-commit off, every keyed delete ends with a commit,
            // whatever the count above.
            if (BuffSize > 0 && !conn.getAutoCommit())
                conn.commit();

        } catch (SQLException sq) {
            closeResultSet();
            LogAndThrowException(PGM + func + ": Cannot delete for '" + getFilteredFilename() + "' Because: " + sq.getMessage(), true);
        }

        // A generic delete that matches nothing also reports status 23.
        if (numOfRowsDeleted == 0) {
            setIOStatus(-23);
            Logit("file status="
                    + (fileStatus == null ? "ERROR_INVALID_KEY_RANDOM_RECORD_MISSING" : fileStatus.toText())
                    + ". No record is deleted because no record is found. ", func);
            warning("delete", "invalid key, random record missing");
            return true;
        }
        setIOStatus(0);
        return false;
    }

    /**
     * Escapes the LIKE wildcard characters in value with '!' as escape character.
     */
    private static String escapeLikePattern(String value) {
        // '!' must be doubled first; doing it last would double the escapes just added for '%' and
        // '_'. "5%!" becomes "5!%!!".
        return value.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    /**
     * priorError - returns the last I/O status as a non-positive number.
     *
     * @return
     */
    public synchronized int priorError() {
        int priorError = getPriorError();

        return priorError;
    }

    public final int getPriorError() {
        // The code is stored as a positive number and returned negated, so 23 comes back as -23. A
        // negative stored value is returned unchanged.
        if (priorErrorCode > 0) {
            return -priorErrorCode;
        }
        return priorErrorCode;
    }

    public final void setPriorError(int priorError) {
        priorErrorCode = priorError;
    }

    /**
     * setIOStatus - stores a status, given as a negative number, as the prior error and in fileStatus. Positive
     * values and 9 count as success.
     */
    public final int setIOStatus(int status) {

        /*
         * Transform into a positive number and put it into the prior error, and into fileStatus unless fileStatus is
         * null. Single digit statuses get a leading zero.
         */
        char[] smallChar = { (char) ('0'), (char) ('0') };

        // Only negative statuses are errors: -23 becomes 23, while any non-negative value and 9
        // become 0. fileStatus receives 00, a zero-padded single digit such as 04, or the number
        // itself such as 23.
        if (status < 0) {
            status = -status;
        } else {
            status = 0;
        }
        if (status == 9) {
            status = 0;
        }
        setPriorError(status);

        if (fileStatus != null) {
            if (status == 0) {
                fileStatus.moveZeroes();
            } else if (status < 10) {
                smallChar[1] = (char) (status + '0');
                fileStatus.move(smallChar);
            } else {
                fileStatus.move(status);
            }
        }
        return status;
    }

    /**
     * Decodes the number in x, then calls setIOStatus with its negative. Text that is no number counts as 0.
     * 
     * @param x
     * @return
     */
    public final int setIOStatus(String x) {

        int status = 0;
        try {
            // Integer.decode also accepts "0x", "#" and a leading zero for octal, so "010" gives
            // 8. Null or unparsable text leaves 0, which counts as success.
            status = Integer.decode(x);
        } catch (Exception e) {
        }
        return setIOStatus(-status);
    }

    /**
     * isOK - returns true when the last status lies between -10 and 10, exclusive.
     */
    public synchronized boolean isOK() {

        int priorErrorCode = getPriorError();
        // Statuses from -9 to 9, such as -4, count as OK; -10 and beyond, such as -23, do not.
        return !(priorErrorCode <= -10 || priorErrorCode >= 10);
    }

    /**
     * ThrowExceptions - sets THROWEXCEPTIONS when pleaseDo is not null and returns its value.
     * 
     * @param pleaseDo
     * @return
     */
    public static boolean ThrowExceptions(Boolean pleaseDo) {
        // A null argument only reads the current value and leaves TECHECKED unchanged.
        if (pleaseDo != null) {
            THROWEXCEPTIONS = (boolean) pleaseDo;
            TECHECKED = true;
        }
        return THROWEXCEPTIONS;
    }

    /**
     * extractKey - copies key num out of record, using the offset and length at the end of its column name.
     * 
     * @param num
     * @param record
     * @return
     */
    public byte[] extractKey(int num, byte[] record) {

        if (keyNameArray == null || num < 0 || num >= keyNameArray.length || record == null) {
            return null;
        }

        // The text after "idx" in the key name holds "<offset>_<length>", so "idx5_10" copies
        // record bytes 5 to 14. Any other shape returns null, and a number that fails to parse
        // stays 0.
        String[] offlen = keyNameArray[num].substring(keyNameArray[num].indexOf("idx") + "idx".length()).split("_");
        if (offlen.length != 2) {
            return null;
        }

        int off = 0, len = 0;
        try {
            off = Integer.parseInt(offlen[0]);
            len = Integer.parseInt(offlen[1]);
        } catch (Exception e) {
        }

        // A key running past the end of the record gives null rather than an exception.
        if (off < 0 || (off + len > record.length)) {
            return null;
        }

        byte[] ret = new byte[len];
        // Copy into the new byte[]
        System.arraycopy(record, off, ret, 0, len);

        return ret;
    }

    /**
     * Get reference to GlobalSqlConnections
     *
     * @return GlobalSqlConnections The GlobalSqlConnections object shared by the VDB instances.
     */
    public static SqlConnections getGlobalSqlConnections() {
        // Created on the first call and returned on every later call.
        if (GlobalSqlConnections == null) {
            GlobalSqlConnections = new SqlConnections();
        }
        return GlobalSqlConnections;
    }

    /**
     * isEqual compares two Objects. Two byte[] are equal when their contents are, two Integers when their values
     * are; anything else is not equal.
     *
     * @return
     */
    public static boolean isEqual(Object d1, Object d2) {
        if (d1 instanceof byte[] && d2 instanceof byte[]) {
            byte[] b1 = (byte[]) d1;
            byte[] b2 = (byte[]) d2;
            if (b1 == null || d2 == null || b1.length != b2.length) {
                return false;
            }
            for (int i = 0; i < b1.length; i++) {
                if (b1[i] != b2[i]) {
                    return false;
                }
            }
            return true;
        }
        if (d1 instanceof Integer && d2 instanceof Integer) {
            Integer i1 = (Integer) d1;
            Integer i2 = (Integer) d2;
            return (i1.intValue() == i2.intValue());
        }

        return false;
    }

    /**
     * isKeyInRecordEqual - compares the bytes of key keyNum in two records. Always true for files that are not
     * indexed.
     *
     * @param keyNum
     * @param d1
     * @param d2
     * @return
     */
    public boolean isKeyInRecordEqual(int keyNum, byte[] d1, byte[] d2) {
        if (fileType != FILETYPE.INDEXED) {
            return true;
        }
        if (keyNum >= keyArray.length) {
            return false;
        }
        // Relies on the same "idx<offset>_<length>" name format and on both records covering the
        // key's range.
        String[] offLen = keyNameArray[keyNum].substring(keyNameArray[keyNum].indexOf("idx") + "idx".length()).split("_");
        int start = Integer.parseInt(offLen[0]), end = start + Integer.parseInt(offLen[1]);
        for (int i = start; i < end; i++) {
            if (d1[i] != d2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * isKeyExternal - tests whether the key data lies outside the memory of the record.
     *
     * @param key
     * @param record
     * @return
     */
    public static boolean isKeyExternal(Variable key, Variable record) {
        // A key in another memory block is external. In the same block, it is external when its
        // address falls outside the record's range from its address to address + length.
        if (key.getMemory() != record.getMemory()) {
            return true;
        }
        int ka = key.getAddress(), ra = record.getAddress();
        return (ka < ra || ka >= ra + record.getLength());

    }

    /**
     * Logit Logs through LogSetup when logging is on, otherwise to standard output when LOGVDB is set.
     * 
     * @param str
     */
    public static void Logit(String str, String methodName) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.info(PGM + methodName + ": " + str);
        } else if (LOGVDB) {
            System.out.println(PGM + methodName + ": " + str);
        }
    }

    public static void LogAndThrowException(String msg, boolean forceThrow) {
        Logit(msg, "");
        // A forced throw ignores THROWEXCEPTIONS; otherwise the exception is thrown only while
        // THROWEXCEPTIONS is true.
        if (!THROWEXCEPTIONS && !forceThrow) {
            return;
        }
        throw new RuntimeException(msg);
    }

    /**
     * begin - the equivalent of begin transaction
     */
    public void begin() {
        return;

    }

    /**
     * commit - the equivalent of commit transaction
     */
    public void commit() {
        try {
            // Nothing is committed on a closed or auto-commit connection, and an SQLException here
            // is ignored.
            if (conn != null && !conn.isClosed() && !conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (SQLException sq) {
            return;
        }
    }

    /**
     * rollback - the equivalent of rollback transaction
     */
    public void rollback() {
        try {
            // Nothing is rolled back on a closed or auto-commit connection, and an SQLException
            // here is ignored.
            if (conn != null && !conn.isClosed() && !conn.getAutoCommit()) {
                conn.rollback();
            }
        } catch (SQLException sq) {
            return;
        }
    }

    /**
     * recover - the equivalent of recover transaction
     */
    public void recover() {
        return;
    }

    /**
     * Checks an internal condition without the assert key word. Returns 0 if it holds; otherwise sets the I/O status
     * to 90 and returns -90.
     * 
     * @param test
     * @param message
     * @return int 0 is good
     */
    public int assertVDB(boolean test, String message) {
        String func = ".assertVDB(): ";
        if (!test) {
            // Set the Internal Error;
            setIOStatus(-90);
            readState = READSTATE.ERROR;
            closeResultSet();
            // The throw is not forced, so -90 is returned only while THROWEXCEPTIONS is false.
            LogAndThrowException(PGM + func + ": VDB subsystem internal error. Problem related to processing database table for COBOL I/O Operation. "
                            + message, false);
            return -90;
        }
        return 0;
    }

    /**
     * getConnectionName returns the database product name of the connection, or "unknown"
     * 
     * @param con
     * @return
     */
    public static String getConnectionName(Connection con) {

        try {
            DatabaseMetaData md = con.getMetaData();
            return md.getDatabaseProductName();
        } catch (Exception e) {
            return "unknown";
        }
    }

}
