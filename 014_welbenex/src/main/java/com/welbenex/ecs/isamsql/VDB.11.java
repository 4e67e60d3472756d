package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.LogSetup;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

public class VDB {

    public static String PGM = "VDB";
    
    /**
     * Stays -1 until setESDSKey is called.
     */
    int esdsKey = -1;
    
    // ResultSet fetch size, used as the pagination limit for some databases
    private static int FETCHSIZE = -1;

    // Savepoint support, taken from the connection's metadata
    private boolean supportsSavepoints = false;
    private boolean supportsReleaseSavepoints = false;
    
    private String sqlTableName = null;
    private String[] candidateSqlTableNames = null;

    public Connection conn = null;

    public int numberOfKeys = 0;
    /**
     * Holds up to 256 key names; only the first numberOfKeys entries are meaningful.
     */
    public String[] keyNameArray = new String[256];

    // When logging is off, print the ignored exceptions to standard output
    public static boolean LOGVDB;

    private static boolean EXTENDEDSSA;

    // blobTypeName is the SQL type name for "blob" or binary (varbinary(%d))
    // idxTypeName is the SQL type name for an index
    private String blobTypeName = "BLOB";
    private String blobTypeNameMax = "BLOB";
    private String idxTypeName = "BLOB";
    private String topClause = "";
    private String cascadeOption = "";
    private String notNullPrimaryKeyOption = " not null primary key";

    private int blobTypeMaxSize = Integer.MAX_VALUE;
    private int blobTypeMultiplier = 1;
    
    public DBMS dbms = DBMS.UNKNOWN;
    public int driverMajorVersion;
    public int dbmsMajorVersion;
    public int paginationLimit = 0;
    public READSTATE readState = READSTATE.CLOSED;

    /**
     * Fills the DBMS type, savepoint flags and SQL type names from the connection, using the
     * metadata cache when it already has an entry.
     */
    private class DetermineDBNameAndSettings {
        private String func = ".DetermineDBNameAndSettings(): ";
        private String dbmsName;
        public DetermineDBNameAndSettings(){}

        /**
         * Returns true only when a sequence-keyed dataset cannot be opened because the engine has
         * no identity or serial column type; false means the settings are ready and opening can go
         * on.
         */
        public boolean invoke() {
            func = String.format(".%s.invoke(): ", "DetermineDBNameAndSettings");
            // Get the actual database engine name from its connection information.
            // This is necessary to determine the correct SQL syntax and database capabilities to use.

            // Try to use cached metadata first to avoid repeated DatabaseMetaData calls
            VDBMetadataCache.ConnectionMetadata cachedMetadata = VDBMetadataCache.getConnectionMetadata(conn);
            
            // On a cache hit the rel/seq/idx selection further down is skipped, so the index and
            // blob type names are the ones stored in the cache entry, not recomputed from this
            // dataset's first key.
            if (cachedMetadata != null) {
                // Use cached metadata
                dbmsName = cachedMetadata.databaseProductName;
                dbmsMajorVersion = cachedMetadata.databaseMajorVersion;
                driverMajorVersion = cachedMetadata.driverMajorVersion;
                supportsSavepoints = cachedMetadata.supportsSavepoints;
                supportsReleaseSavepoints = cachedMetadata.supportsReleaseSavepoints;
                dbms = cachedMetadata.dbmsType;
                blobTypeName = cachedMetadata.blobTypeName;
                blobTypeNameMax = cachedMetadata.blobTypeNameMax;
                idxTypeName = cachedMetadata.idxTypeName;
                cascadeOption = cachedMetadata.cascadeOption;
                blobTypeMultiplier = cachedMetadata.blobTypeMultiplier;
                paginationLimit = cachedMetadata.paginationLimit;
                
                if (LogSetup.IS_LOGGING) {
                    LogSetup.LOGGER.fine("Using cached connection metadata for " + dbmsName);
                }
                
                return false;
            }
            
            // Cache miss - populate cache using DatabaseMetaData
            try {
                DatabaseMetaData md = conn.getMetaData();
                dbmsName = md.getDatabaseProductName();
                dbmsMajorVersion = md.getDatabaseMajorVersion();
                driverMajorVersion = md.getDriverMajorVersion();
                // Both flags start from the driver's answer; the release flag is narrowed
                // afterwards for Oracle 9+ and for SQL Server.
                supportsSavepoints = supportsReleaseSavepoints = md.supportsSavepoints();
            } catch (SQLException e) {
                // "unknown" matches none of the engine names below, so this path ends in the
                // getTypeInfo branch.
                dbmsName = "unknown";
                dbmsMajorVersion = 0;
                supportsSavepoints = false;
            }

            // Release savepoints are not used for Oracle 9 and above
            if (dbmsName.equals("Oracle")
                    && (dbmsMajorVersion >= 9)) {
                supportsReleaseSavepoints = false;
            }

            // Establish defaults, may be overridden by specific DBMS type
            idxTypeName = blobTypeNameMax = blobTypeName = "BLOB";
            // The first matching branch wins, so this order decides the engine when a product name
            // contains more than one of these strings.
            if (dbmsName.contains("DB2")){
                // "%d" marks where a column length is inserted with String.format-style
                // formatting.
                idxTypeName = blobTypeNameMax = blobTypeName = "varchar(%d) for bit data";
                dbms = DBMS.DB2;
            } else
            if (dbmsName.contains("MySQL")){
                idxTypeName = "varbinary(%d)";
                blobTypeNameMax = blobTypeName = "blob";
                blobTypeMultiplier = 2;
                dbms = DBMS.MYSQL;
                // paginationLimit takes FETCHSIZE, which is -1 unless something assigns it.
                paginationLimit = FETCHSIZE;
            } else
            if (dbmsName.contains("PostgreSQL")){
                idxTypeName = blobTypeNameMax = blobTypeName = "bytea";
                cascadeOption = " cascade";
                dbms = DBMS.POSTGRESQL;
                paginationLimit = FETCHSIZE;
            } else
            if (dbmsName.contains("SQL Server")){
                idxTypeName = blobTypeName = "varbinary(%d)";
                // Sizes above 8,000 are the case blobTypeNameMax ("varbinary(max)") is kept for.
                blobTypeMaxSize = 8_000;
                blobTypeNameMax = "varbinary(max)";
                dbms = DBMS.SQLSERVER;
                supportsReleaseSavepoints = false;
                topClause = "top (100) percent";
                paginationLimit = FETCHSIZE;
            } else
            if (dbmsName.contains("Oracle")){
                idxTypeName = "raw(%d)";
                blobTypeNameMax = blobTypeName = "long raw";
                dbms = DBMS.ORACLE;
            } else
            if (dbmsName.contains("H2")){
                idxTypeName = "raw(%d)";
                blobTypeNameMax = blobTypeName = "blob";
                dbms = DBMS.H2;
            } else
            if (dbmsName.contains("Derby")){
                idxTypeName = "varchar(%d)";
                blobTypeNameMax = blobTypeName = "blob";
                dbms = DBMS.DERBY;
            } else
            if (dbmsName.contains("Splice")){
                idxTypeName = "varchar(%d)";
                blobTypeNameMax = blobTypeName = "blob";
                dbms = DBMS.SPLICE;
            } else
            if (dbmsName.contains("Hive")){
                idxTypeName = "varchar(%d)";
                idxTypeName = blobTypeNameMax = blobTypeName = "varchar(%d)";
                notNullPrimaryKeyOption = "";
                dbms = DBMS.HIVE;
            } else {
                dbms = DBMS.UNKNOWN;
                // For unknown SQL DBMS engines, utilize JDBC call to find the appropriate SQL types to use.
                try {
                    ResultSet types = conn.getMetaData().getTypeInfo();
                    // Later rows overwrite earlier ones, so the last matching type in the driver's
                    // getTypeInfo order decides the names.
                    while (types.next()) {
                        int data_type = types.getShort("DATA_TYPE");
                        if (data_type == Types.BLOB) {
                            idxTypeName = blobTypeNameMax = blobTypeName = types.getString("TYPE_NAME");
                        } else if (data_type == Types.LONGVARBINARY) {
                            idxTypeName = blobTypeNameMax = blobTypeName = types.getString("TYPE_NAME");
                        } else if (data_type == Types.VARBINARY) {
                            blobTypeName = blobTypeNameMax = types.getString("TYPE_NAME");
                            if (blobTypeName.contains("()")) {
                                // For example "varbinary()" becomes "varbinary(%d)", and a plain
                                // "varbinary" becomes "varbinary(%d)" in the else branch.
                                idxTypeName = blobTypeNameMax = blobTypeName = blobTypeName.replace("()", "(%d)");
                            } else {
                                idxTypeName = blobTypeNameMax = blobTypeName = blobTypeNameMax + "(%d)";
                            }
                        } else if (data_type == Types.BINARY) {
                            // BINARY sets only the blob names and leaves the index type from any
                            // earlier row.
                            blobTypeName = blobTypeNameMax = types.getString("TYPE_NAME");
                        }
                    }
                    // Ends the transaction the metadata query may have opened when auto-commit is
                    // off.
                    if (!conn.getAutoCommit())
                        conn.commit();
                    types.close();
                } catch (SQLException e) {
                    // The failure is only logged; the "BLOB" defaults set above stay in place.
                    String why = e.getMessage();
                    if (LogSetup.IS_LOGGING) {
                        LogSetup.LOGGER.finer(PGM + func + "SQLException=" + why);
                    } else if (LOGVDB) {
                        System.out.println(PGM + func + "SQLException=" + why);
                    }
                }
            }

            // Relative record datasets use an integer index; sequence generated datasets use an identity
            // or serial index column. Datasets keyed by "idx..." keep the index type chosen above, all
            // others use "blob" for both the index and the data.
            if (numberOfKeys > 0 && keyNameArray[0].equals("rel")) {
                idxTypeName = "integer";
            } else
            if (numberOfKeys > 0 && keyNameArray[0].equals("seq")) {
                if (dbmsName.contains("DB2")){
                    idxTypeName = "integer generated always as identity";
                    blobTypeName = "varchar(%d) for bit data";
                } else
                if (dbmsName.contains("MySQL")){
                    idxTypeName = "serial";
                    blobTypeName = "blob";
                } else
                if (dbmsName.contains("PostgreSQL")){
                    idxTypeName = "serial";
                    blobTypeName = "bytea";
                } else
                if (dbmsName.contains("SQL Server")){
                    idxTypeName = "int identity(1,1)";
                    blobTypeName = "varbinary(%d)";
                    blobTypeMaxSize = 8_000;
                    blobTypeNameMax = "varbinary(max)";
                } else
                if (dbmsName.contains("Oracle") && (dbmsMajorVersion >= 12)) {
                    idxTypeName = "number generated always as identity";
                    blobTypeName = "blob";
                } else {
                    // Report a filesystem style IO error and a warning, and log the failure.
                    idxTypeName = "get_a_database_that_supports_identity_columns";
                    if (dbmsName.contains("Oracle")) {
                        setIOStatus(-35);
                        warning("open", "cannot create LINEAR (ESDS) table in this DB version");
                        readState = READSTATE.ERROR;
                        LogAndThrowException(PGM + func + ": Cannot create LINEAR (entry sequenced record dataset) tables for this database '" + dbmsName +
                                    "', requires Oracle 12C or higher for 'identity' columns.", false);
                    } else {
                        setIOStatus(-35);
                        warning("open", "cannot create LINEAR (ESDS) table in this DB version");
                        readState = READSTATE.ERROR;
                        LogAndThrowException(PGM + func + ": Cannot create LINEAR (entry sequenced record dataset) tables for this database '" + dbmsName +
                                "', unknown 'serial' or 'identity' column type.", false);
                    }
                    // Returning here skips the cache store, so a failed open leaves no cache
                    // entry.
                    return true;
                }
            } else
            if (numberOfKeys > 0 && keyNameArray[0].startsWith("idx")) {
                // idxTypeName not altered
            } else {
                // Every engine gets the literal "blob" here, replacing the engine-specific names
                // chosen above.
                idxTypeName = "blob";
                blobTypeName = "blob";
            }
            
            // Store metadata in cache for future use
            VDBMetadataCache.ConnectionMetadata metadata = new VDBMetadataCache.ConnectionMetadata(
                dbmsName, dbmsMajorVersion, driverMajorVersion,
                supportsSavepoints, supportsReleaseSavepoints,
                dbms, blobTypeName, blobTypeNameMax, idxTypeName,
                cascadeOption, blobTypeMultiplier, paginationLimit
            );
            // Stored after the key-based selection, so the cached type names are those chosen for
            // this dataset's first key.
            VDBMetadataCache.putConnectionMetadata(conn, metadata);
            
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.fine("Cached connection metadata for " + dbmsName);
            }
            
            return false;
        }
    }

    /**
     * Prints the candidate table names built from one to five name components, for checking
     * constructPossibleTableNames by eye.
     */
    public static void main(String[] args) {
        System.out.println("VDB unit test");
        VDB vdb = new VDB();
        String[] components = {"DB", "SCHEM", "TBL"};
        vdb.constructPossibleTableNames(components);
        System.out.print("constructTableNames={");
        boolean comma = false;
        for (String aStr : vdb.candidateSqlTableNames) {
            if (comma) {
                System.out.print(",");
            }
            System.out.print(aStr);
            comma = true;
        }
        System.out.println("}");
        components = new String[] {"DB", "SCHEM", "TBL", "DAT"};
        vdb.constructPossibleTableNames(components);
        System.out.print("constructTableNames={");
        comma = false;
        for (String aStr : vdb.candidateSqlTableNames) {
            if (comma) {
                System.out.print(",");
            }
            System.out.print(aStr);
            comma = true;
        }
        System.out.println("}");
        components = new String[] {"HCI00", "TBL", "DAT"};
        vdb.constructPossibleTableNames(components);
        System.out.print("constructTableNames={");
        comma = false;
        for (String aStr : vdb.candidateSqlTableNames) {
            if (comma) {
                System.out.print(",");
            }
            System.out.print(aStr);
            comma = true;
        }
        System.out.println("}");
        components = new String[] {"A", "B", "C", "D", "E"};
        vdb.constructPossibleTableNames(components);
        System.out.print("constructTableNames={");
        comma = false;
        for (String aStr : vdb.candidateSqlTableNames) {
            if (comma) {
                System.out.print(",");
            }
            System.out.print(aStr);
            comma = true;
        }
        System.out.println("}");
        components = new String[] {"ONETBLNAME"};
        vdb.constructPossibleTableNames(components);
        System.out.print("constructTableNames={");
        comma = false;
        for (String aStr : vdb.candidateSqlTableNames) {
            if (comma) {
                System.out.print(",");
            }
            System.out.print(aStr);
            comma = true;
        }
        System.out.println("}");
        components = new String[] {"DAT"};
        vdb.constructPossibleTableNames(components);
        System.out.print("constructTableNames={");
        comma = false;
        for (String aStr : vdb.candidateSqlTableNames) {
            if (comma) {
                System.out.print(",");
            }
            System.out.print(aStr);
            comma = true;
        }
        System.out.println("}");
    }

    public void setESDSKey(int _esdsKey) {
        this.esdsKey = _esdsKey;
    }

    public static boolean isEXTENDEDSSA() {
        return EXTENDEDSSA;
    }

    public static void setEXTENDEDSSA(boolean eXTENDEDSSA) {
        EXTENDEDSSA = eXTENDEDSSA;
    }

    // Reads "enable.cursor.<table name>" from deploy.properties on the classpath; false when absent.
    private boolean enableThisCursor() {
        boolean enable = false;
        // The file is read again on every call; try-with-resources closes the stream even when
        // loading fails.
        try (InputStream input = VDB.class.getClassLoader().getResourceAsStream("deploy.properties")) {
            Properties prop = new Properties();

            if (input == null) {
                System.err.println("Unable to find deploy.properties on classpath");
            }
            else {
                //load a properties file
                prop.load(input);
                // Boolean.valueOf gives false for a missing property, and true only for "true" in
                // any letter case.
                enable = Boolean.valueOf(prop.getProperty("enable.cursor." + sqlTableName));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return enable;
    }


}
