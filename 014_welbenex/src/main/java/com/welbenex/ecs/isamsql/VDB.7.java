package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.Variable;

import jakarta.xml.bind.DatatypeConverter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class VDB {

    public static String PGM = "VDB";

    /**
     * Shared by all instances; it takes effect only together with isDisableCursorCompatible.
     */
    private static boolean DISABLE_SQLCURSORS;

    // The esdsKey flag
    int esdsKey = -1;

    private HashMap<String, PreparedStatement> keyToPreparedStatementMap = new HashMap<>();

    // Control
    private static int FETCHSIZE = -1;
    /**
     * A value of -1 means unset; startNextPrev then takes FETCHSIZE, and only a positive value
     * reaches the statement.
     */
    private int FetchSize = -1;

    private Vector<SqlColumn> columns = null;
    private String sqlTableName = null;
    public int numberOfKeys = 0;
    private int currentKeyNumber = -1;
    /**
     * At most 256 keys; only the first numberOfKeys entries are used. Entry 0 is the primary key.
     */
    public String[] keyNameArray = new String[256];
    public Variable[] keyArray = new Variable[256];
    private byte[][] keyBuffers = new byte[256][];
    public static boolean LOGVDB;
    private String compactCompositeKeyName = "";
    // IMS database related objects..
    private static Class<?> dfsrrc00Class = null;
    private static Method dfsrrc00GetInstanceMapMethod = null;
    private HashMap<String, Object> imsObjTbl = null;

    // ResultSet for the browse
    private ResultSet resultSet = null;
    private PreparedStatement browseStmt = null;
    private boolean isUsingAlternateKey = false;
    private String paginationOperator = null;
    // Information about the last read
    private byte[] record0 = null;
    private byte[] record1 = null;
    private byte[] record2 = null;
    private Object primeKey1 = null;
    private Object primeKey2 = null;
    private Object originalKey = null;
    private byte[] originalKeyEbcidic = null;
    private byte[] primeKeyEbcdic = null;
    private Object altKey1 = null;
    private Object altKey2 = null;
    public String primaryKeyColumn = null;
    private boolean generic = false;
    public DBMS dbms = DBMS.UNKNOWN;

    public int paginationOffset = 0;
    public int paginationLimit = 0;
    public int readMode = 0;

    /**
     * Tells how the current row is being read.
     */
    public READSTATE readState = READSTATE.CLOSED;

    /**
     * Identifies the file type
     */
    public FILETYPE fileType = FILETYPE.UNKNOWN;

    private boolean isDisableCursorCompatible;



    //=================================================================================================================
    // Computes the name of the index that we're going to need.
    private String closestIdxName(Variable keyIs) {

        // Sets currentKeyNumber and the matching keyBuffers entry as side effects. Relative and
        // sequential files always use key 0 under the fixed names "rel" and "seq".
        if (fileType == FILETYPE.RELATIVE) {         // RELATIVE files..
            currentKeyNumber = 0;
            return "rel";
        }
        if (fileType == FILETYPE.SEQUENTIAL) {       // SEQUENTIAL files..
            currentKeyNumber = 0;
            return "seq";
        }

        String keyName = getIdxName(keyIs);
        // primaryKeyColumn must be non-null whenever compactCompositeKeyName is non-empty. The
        // composite placeholder is replaced by the real index name, both here and in keyNameArray
        // below.
        if (!compactCompositeKeyName.isEmpty() && primaryKeyColumn.equalsIgnoreCase(compactCompositeKeyName)) {
            primaryKeyColumn = keyName;
        }

        boolean keyExists = false;
        for (int i = 0; i < numberOfKeys; i++) {
            // The first match wins, and a preferred key matches whatever its name. An earlier
            // preferred key is therefore chosen over a later exact-name match.
            if (keyNameArray[i].equalsIgnoreCase(keyName) || keyArray[i].isPreferredKey() || keyNameArray[i].equalsIgnoreCase(compactCompositeKeyName)) {
                if (keyNameArray[i].equalsIgnoreCase(compactCompositeKeyName)) {
                    keyNameArray[i] = keyName;
                }
                keyExists = true;
                this.currentKeyNumber = i;
                keyBuffers[currentKeyNumber] = getKeyData(keyIs);
                break;
            }
        }
        if (!keyExists) {   // There is the internal composite key - drop the index suffix and check for a match on the first part
            keyName = keyName.split("_")[0];    // keep only the part before the first underscore

            int closestTo = keyIs.getSize();
            int delta = 10000000;

            // Picks the index sharing the name prefix whose size is at least the key size, with
            // the least excess. With a key size of 10 and indexes of size 12 and 15, the one of
            // size 12 wins (delta 2). On equal deltas the earlier index stays, because the test is
            // strict.
            for (int i = 0; i < numberOfKeys; i++) {
                if (keyNameArray[i].startsWith(keyName) && keyArray[i].getSize() >= closestTo) {
                    if ((keyArray[i].getSize() - closestTo) < delta) {
                        keyExists = true;     // this is the closest index that matches and keysize matches
                        this.currentKeyNumber = i;
                        keyBuffers[currentKeyNumber] = getKeyData(keyIs);
                        delta = keyArray[i].getSize() - closestTo;
                    }
                }
            }
        }

        if (!keyExists) { // get a list of all valid key names and use them in the exception message
            String allKeyNames = "";
            for (int i = 0; i < this.numberOfKeys; i++) {
                if (!allKeyNames.isEmpty()) {
                    allKeyNames = allKeyNames + "', '";
                }
                allKeyNames = allKeyNames + keyArray[i].getName();
                allKeyNames = allKeyNames + "' (VDB index column '" + keyNameArray[i] + "')";
            }
            closeResultSet();
            LogAndThrowException(PGM + ": READ KEY is invalid. KEY element on READ statement is '" + keyIs.getName() + "' (VDB index column '" + keyName + "'). Valid key names are '" + allKeyNames + "'. Either the VDB file was created in a different program that did not define all the keys or the application is using a key variable not defined in the file descriptor.", true);
            return null;
        }
        return keyNameArray[currentKeyNumber];
    }


        //=================================================================================================================
        // Set SSA parameter values...
        private void setSSAParameterValues(PreparedStatement prepStmt, String func) throws SQLException {

		    Object obj = null;
            // The reflective lookup is cached in static fields after the first success. While the
            // class is missing, every call retries and prints a stack trace.
            if(dfsrrc00Class != null && dfsrrc00GetInstanceMapMethod != null) {
                Class<?> klazz = dfsrrc00Class;
                Method method = dfsrrc00GetInstanceMapMethod;
                try {
                    obj = method.invoke(null);
                } catch (SecurityException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                    e.printStackTrace(System.err);
                } 
            }
            else {
                try {
                    Class<?> klazz = Class.forName("com.welbenex.eims.util.DFSRRC00");
                    Method method = klazz.getDeclaredMethod("getInstanceMap");
                    obj = method.invoke(null);
                    dfsrrc00Class = klazz;
                    dfsrrc00GetInstanceMapMethod = method;
                } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                        e.printStackTrace(System.err);
                }
            }


            Object lstObj = null;
            Object valObj = null;
            Object dbdObj = null;
            Object ssaObj = null;
    

            if(obj != null) {
                if(obj instanceof HashMap) {
                    imsObjTbl = (HashMap<String, Object>) obj;
                }

                // Get the IMS objects to build the SQL predicate    
                String tid = String.valueOf(Thread.currentThread().getId());
                lstObj = imsObjTbl.get("LST_" + tid);
                valObj = imsObjTbl.get("VAL_" + tid);
                dbdObj = imsObjTbl.get("DBD_" + tid);
                ssaObj = imsObjTbl.get("SSA_" + tid);
            }

            List<String> fieldQueryList = null;
            List<byte[]> fieldValueList = null;
            List<List<byte[]>> listOfFieldValueLists = null;
    
            if(lstObj instanceof List) {
                 fieldQueryList = (List<String>) lstObj;
            }
            
    
            if(fieldQueryList != null && !fieldQueryList.isEmpty()) {
                if(valObj instanceof List) {
                    listOfFieldValueLists = (List<List<byte[]>>) valObj;
                    if(listOfFieldValueLists != null && !listOfFieldValueLists.isEmpty()) {
                        // One entry is removed from each list per call, keeping the query list and
                        // value list in step. Both lists are shared objects, so each call consumes
                        // the next level.
                        fieldValueList = listOfFieldValueLists.remove(0);
                        fieldQueryList.remove(0);
                        if(!fieldValueList.isEmpty()) {
                            // Field values are bound starting at parameter position 2.
                            int pos = 2;
                            for(int i = 0; i< fieldValueList.size(); i++) {

                                prepStmt.setBytes(pos, fieldValueList.get(i));
                                if (LOGVDB) {
                                    System.out.println(PGM + func + ": prepStmt.setBytes(" + pos + ", <hex representation of byte array next line>)");		
                                    System.out.println(DatatypeConverter.printHexBinary(fieldValueList.get(i)));		
                                }        
                                pos++;
                            }                
                        }
    
                    }
    
                }
    
            }
    
    
        }

    /**
     * Returns 0 on success, -47 when not open for input or I-O, -23 for an invalid key, and -90
     * when no key column matches or the query fails.
     */
    public int startNextPrev(Variable key, int mode) {

        String func = ".startNextPrev(): ";

        if (LogSetup.IS_LOGGING)
            LogSetup.LOGGER.finer(PGM + ".startNextPrev(): : on [" + this.toDesc() + "].");
        else if (LOGVDB)
            System.out.println(PGM + ".startNextPrev(): : on [" + this.toDesc() + "].");

        if (!this.isOpen(OPENMODE.OPEN_INPUT) && !this.isOpen(OPENMODE.OPEN_IO)) {
            setIOStatus(-47);
            this.readState = READSTATE.ERROR;
            return -47;
        }


        // If we're still ascending in the same order, we can advance
        if (this.resultSet != null && (this.readState == READSTATE.READNEXT_ASC || this.readState == READSTATE.START_ASC) && mode == 1) {
            
            if (this.readState == READSTATE.READPREV_DESC && mode == -1) {
                
            }
            else if (this.readState == READSTATE.READNEXT_ASC && mode == 1) {
            }
            else {
                return 0;
            }
        }

        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(PGM + ".startNextPrev(): : Finding prep statement.");
        }
        else if (LOGVDB) {
            System.out.println(PGM + ".startNextPrev(): : Finding prep statement.");
        }

        String keyName = closestIdxName(key); // what index do we really want
        if (keyName == null) {             // did we get one?
            setIOStatus(-23);
            record1 = null;
            primeKey1 = null;
            altKey1 = null;
            this.readState = READSTATE.ERROR;
            warning("startNextPrev", "invalid key, random record missing");
            return -23;
        }

        // The upper bits of the mode carry the read mode
        if ((mode >> 8) != 0) {
            readMode = mode >> 8;
        }
        if (this.fileType == FILETYPE.INDEXED) { // only for indexed files
            int keyNameLength = 0, from = 0, to = 0;
            try {

                // needs to be flexible and handle cbl_generic_nnn names as well as original names

                if (keyName.toLowerCase().startsWith("ci_n")) {
                    // Examples: "ci_nab_12" gives from 7 and "ci_abc_12" gives from 7, both
                    // parsing "12". "abc_12__2" stops at "__" and also parses 12.
                    from = keyName.substring(6).indexOf('_') + 7;
                } else if (keyName.toLowerCase().startsWith("ci_")) {
                    from = keyName.substring(3).indexOf('_') + 4;
                } else {
                    from = keyName.indexOf('_') + 1;    // assume cbl_generic_xxx                    
                }
                to = keyName.indexOf("__");
                if (to < 0) {
                    to = keyName.length();
                }

                keyNameLength = Integer.parseInt(keyName.substring(from, to));
            } catch (NumberFormatException e) {
                warning("startNextPrev", "invalid key, random record missing");
                return -23;
            }

            // Only mode 0 can become generic. A key of length 8 on an index whose name encodes 12
            // is a partial key and is read as an ascending start (mode 1).
            if ((key.getMinimumSize() < key.length() || key.length() < keyNameLength) && mode == 0) { // partial key READ GENERIC
                this.generic = true;
                mode = 1;
            } else if (mode == 1 || mode == 2 || mode == -1 || mode == -2) {
                this.generic = false;
            } else {
                this.generic = false;
            }
        } else {
            this.generic = false;
        }

        // Fall back to the class-wide fetch size when none was set
        if (FetchSize < 0) {
            FetchSize = FETCHSIZE;
        }

        // Try to find an older statement for this field.
        browseStmt = this.procurePreparedStatement(keyName, "READNEXT", mode);
        // Modes 0, 1 and 2 are ascending starts; any other value is descending.
        if (mode == 0 || mode == 1 || mode == 2) {
            this.readState = READSTATE.START_ASC;
        } else {
            this.readState = READSTATE.START_DESC;
        }

        try {

            // Cursors count as disabled only when both the class-wide flag and this file's
            // compatibility flag are set.
            boolean isDisableCursorsLocal = isDisableCursorCompatible && DISABLE_SQLCURSORS;
            // A fetch size of zero or less leaves the driver default.
            if (this.FetchSize > 0) {
                browseStmt.setFetchSize(this.FetchSize);
            }

            this.originalKey = null;
            this.originalKeyEbcidic = null;
            this.primeKeyEbcdic = null;
            if (this.fileType != FILETYPE.SEQUENTIAL) {
                // Column 0 is never considered as a key column.
                for (int i = 1; i < columns.size(); i++) {                 // for each column...
                    SqlColumn col = columns.get(i);
                    // search for an EBCDIC twin first when looking for the index match
                    if (this.doesEbcdicColumnExist(keyName) && col.getName().toLowerCase().startsWith("ci_") && col.getName().toLowerCase().endsWith(keyName.toLowerCase())) {                 // if this is it.. 
                        if (this.fileType == FILETYPE.INDEXED) { // only for indexed files          
                            // ISO-8859-1 maps each key byte to exactly one char, so the Cp277
                            // encoding below converts byte for byte. originalKey keeps the
                            // unconverted key data, while parameter 1 gets the converted bytes.
                            String colKeyValue = new String(key.toByteArray(), StandardCharsets.ISO_8859_1);

                            byte[] originalKeyEbcdic = colKeyValue.getBytes(Charset.forName("Cp277"));

                            this.originalKey = this.getKeyData(key);
                            this.originalKeyEbcidic = originalKeyEbcdic;

                            browseStmt.setBytes(1, originalKeyEbcdic);
                            this.setPrimaryKeyIfUsingAlternateKeyForReading();
                            if (LOGVDB) {
                                System.out.println("Column: " + keyName);
                                System.out.println(PGM + ".startNextPrev(): : browseStmt.setBytes(1, <hex representation of byte array next line>)");
                                System.out.println(DatatypeConverter.printHexBinary(originalKeyEbcidic));
                                if (this.isUsingAlternateKey) {
                                    System.out.println("Column: " + this.primaryKeyColumn);
                                    System.out.println(PGM + ".startNextPrev(): : browseStmt.setBytes(2, <hex representation of byte array next line>)");
                                    System.out.println(DatatypeConverter.printHexBinary(this.keyArray[0].getBytes()));
                                }
                            }
                            
                            break;
                        }
                    }
                    else {
                        if (!this.doesEbcdicColumnExist(keyName) && col.getName().equalsIgnoreCase(keyName)) {
                            if (this.fileType == FILETYPE.RELATIVE && key.isNumeric()) {
                                int k = key.toInt();
                                this.originalKey = k;
                                browseStmt.setInt(1, k);
                            } else if (this.fileType == FILETYPE.INDEXED) { // only for indexed files           
                                this.originalKey = this.getKeyData(key);
                                browseStmt.setBytes(1, (byte[]) this.originalKey);
                                this.setPrimaryKeyIfUsingAlternateKeyForReading();
                                if (LOGVDB) {
                                    System.out.println("Column: " + keyName);
                                    System.out.println(PGM + ".startNextPrev(): : browseStmt.setBytes(1, <hex representation of byte array next line>)");
                                    System.out.println(DatatypeConverter.printHexBinary((byte[]) this.originalKey));
                                    if (this.isUsingAlternateKey) {
                                        System.out.println("Column: " + this.primaryKeyColumn);
                                        System.out.println(PGM + ".startNextPrev(): : browseStmt.setBytes(2, <hex representation of byte array next line>)");
                                        System.out.println(DatatypeConverter.printHexBinary(this.keyArray[0].getBytes()));
                                    }
                                }
                                
                            }
                            break;
                        } // if (col.getName().equalsIgnoreCase(keyName))
                    }

                } // for (int i = 1; i < columns.size(); i++)

                // The fallback matches the first column whose name starts with the index name up
                // to its first underscore. Unlike the exact match, it never binds the primary key
                // as parameter 2. Names starting with an underscore, or without one, skip the
                // fallback.
                if (this.originalKey == null) { // no match on full key so try on abbreviated partial keys

                    int posn = keyName.indexOf('_');
                    if (posn > 0) {
                        keyName = keyName.substring(0, posn + 1).toLowerCase();    // index name up to and including the first underscore

                        for (int i = 1; i < columns.size(); i++) {
                            SqlColumn col = columns.get(i);
                            if (col.getName().toLowerCase().startsWith(keyName)) {
                                if (this.fileType == FILETYPE.RELATIVE && key.isNumeric()) {
                                    int k = key.toInt();
                                    this.originalKey = k;
                                    browseStmt.setInt(1, k);
                                } else if (this.fileType == FILETYPE.INDEXED) { // only for indexed files       
                                    this.originalKey = this.getKeyData(key);
                                    browseStmt.setBytes(1, (byte[]) this.originalKey);
                                    if (LOGVDB) {
                                        System.out.println("Column: " + keyName);
                                        System.out.println(PGM + ".startNextPrev(): : browseStmt.setBytes(1, <hex representation of byte array next line>)");
                                        System.out.println(DatatypeConverter.printHexBinary((byte[]) this.originalKey));
                                    }
                                    
                                }
                                break;
                            }
                        }
                    }
                }
            } // if (this.fileType != FILETYPE.SEQUENTIAL) {
            else { // for sequential files (ESDS) save key anyway
                // originalKey is set only so the assertion below passes. An esdsKey of -1 means
                // unset and binds 0.
                this.originalKey = 0;
                browseStmt.setInt(1, this.esdsKey == -1 ? 0 : this.esdsKey);
            }
            if (this.assertVDB(this.originalKey != null, "must have found a a matching column for our key (if REL or IDX)") == -90) {
                return -90;
            }

            if (((this.dbms == DBMS.SQLSERVER) && isDisableCursorsLocal) || paginationLimit <= 0 || !this.dbms.supportsPagination()) {
                // Do not set the limit in these cases
            } else {
                // The offset restarts at 0 on every start. No limit is applied for SQL Server with
                // cursors disabled, for a non-positive paginationLimit, or for a DBMS without
                // pagination.
                paginationOffset = 0;
                dbms.SetLimitandOffset(browseStmt, paginationLimit, paginationOffset);
            }

            if (this.resultSet != null) {          // if already started, then??
                // The cached statement is reused, so its previous result set is closed before
                // re-executing.
                this.closeResultSet();     // close the resultset here but leave connection and PreparedStatement
            }

            this.resultSet = browseStmt.executeQuery();

        } catch (SQLException ex) {

            closeResultSet();
            this.readState = READSTATE.ERROR;
            LogAndThrowException(PGM+".startNextPrev(): : Cannot retrieve data into variable for '" + getFilteredFilename() + "' (table name " + this.sqlTableName + ") because " + ex.getMessage(), true);            
            return -90;            
            
        }
        long l1 = System.currentTimeMillis();

        // The record and key buffers are cleared so the first read after this start begins from
        // the new result set.
        record2 = null;                          // init contents of both buffers..
        record1 = null;
        record0 = null;
        primeKey2 = null;
        primeKey1 = null;
        altKey2 = null;
        altKey1 = null;

        return 0;                                // successful
    }

    private void setPrimaryKeyIfUsingAlternateKeyForReading() throws SQLException {
        if (this.isUsingAlternateKey) {
            // Parameter 2 carries the primary key, which is always keyArray[0].
            browseStmt.setBytes(2, this.keyArray[0].getBytes());
            // For an EQ read the primary key parameter is bound as spaces.
            if ("EQ".equals(this.paginationOperator)) {
                // For a key size of 8, parameter 2 becomes eight spaces.
                int keySize = this.keyArray[0].getSize();
                browseStmt.setBytes(2, " ".repeat(keySize).getBytes());
            }
        }
    }

    
    //=================================================================================================================

    private PreparedStatement getPreparedStatement(String prepStmtKey) {
        // Returns null when no statement has been stored under this key.
        return keyToPreparedStatementMap.get(prepStmtKey);
    }

}
