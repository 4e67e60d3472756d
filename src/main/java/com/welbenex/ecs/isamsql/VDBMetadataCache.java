/*
 * Keeps process-wide, in-memory maps of table existence, column lists and database capability
 * details, so callers can skip repeated metadata lookups. The maps are keyed by connection URL and
 * user name. A caller first asks a get method, which returns null when caching is off, the key
 * cannot be built, there is no entry, or the entry has aged past its time-to-live; after reading
 * the database itself, the caller hands the result to the matching put method. Key building reads
 * the URL and user from a fourth map indexed by connection identity, so each key costs at most one
 * metadata call per connection per hour. Settings are read at class load from system properties,
 * then from deploy.properties on the class path, and some can be changed at run time through a
 * platform MXBean registered during class initialization.
 */
package com.welbenex.ecs.isamsql;

import com.welbenex.ecs.exec.LogSetup;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MXBean;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * Caches VDB metadata to avoid repeated database queries for table/column information.
 */
public class VDBMetadataCache {
    
    /**
     * Cache entry for table existence and metadata
     */
    static class TableMetadata {
        /**
         * Stored and returned like any other entry when false, so a table found missing is
         * reported from the cache until the entry expires.
         */
        final boolean exists;
        final String actualTableName;
        final boolean isView;
        final String catalog;
        final String schema;
        /**
         * Set once when the object is built, so an entry's age counts from construction, not from
         * when putTableMetadata stored it.
         */
        final long timestamp;
        
        /**
         * The timestamp is taken here rather than passed in, so a caller cannot back-date or
         * extend an entry.
         */
        TableMetadata(boolean exists, String actualTableName, boolean isView, String catalog, String schema) {
            this.exists = exists;
            this.actualTableName = actualTableName;
            this.isView = isView;
            this.catalog = catalog;
            this.schema = schema;
            this.timestamp = System.currentTimeMillis();
        }
        
        /**
         * Reads the shared cacheTTL on every call, so a TTL changed through the MXBean applies at
         * once to entries already stored. The test is strictly greater: with the 24-hour default
         * of 86,400,000 ms, an entry stamped at time 1,000 is still live at 86,401,000 and expired
         * from 86,401,001.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > cacheTTL;
        }
    }
    
    /**
     * Cache entry for column metadata
     */
    static class ColumnMetadata {
        /**
         * Held by reference: every hit returns this same Vector instance, so a caller that changes
         * it changes what later hits see.
         */
        final Vector<SqlColumn> columns;
        final long timestamp;
        
        /**
         * Built inside putColumnMetadata, so the timestamp here is effectively the time the
         * columns were stored.
         */
        ColumnMetadata(Vector<SqlColumn> columns) {
            this.columns = columns;
            this.timestamp = System.currentTimeMillis();
        }
        
        /**
         * Column entries share cacheTTL with table entries; there is no separate column TTL.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > cacheTTL;
        }
    }
    
    /**
     * Cache entry for connection information (URL and user)
     */
    static class ConnectionInfo {
        final String url;
        final String userName;
        final long timestamp;
        /** The connection this entry was read from; held weakly so closed connections can be collected. */
        WeakReference<Connection> owner;
        
        /**
         * owner is left unset here; getConnectionInfo assigns it right after construction, and an
         * entry whose owner is null is treated as stale there.
         */
        ConnectionInfo(String url, String userName) {
            this.url = url;
            this.userName = userName;
            this.timestamp = System.currentTimeMillis();
        }
        
        /**
         * Fixed at 3,600,000 ms and unaffected by cacheTTL, connectionTTL or the MXBean settings.
         */
        boolean isExpired() {
            // Cache connection info for 1 hour
            return System.currentTimeMillis() - timestamp > 3600000L;
        }
    }
    
    /**
     * Cache entry for database connection metadata
     */
    static class ConnectionMetadata {
        final String databaseProductName;
        final int databaseMajorVersion;
        final int driverMajorVersion;
        final boolean supportsSavepoints;
        final boolean supportsReleaseSavepoints;
        final DBMS dbmsType;
        final String blobTypeName;
        final String blobTypeNameMax;
        final String idxTypeName;
        final String cascadeOption;
        final int blobTypeMultiplier;
        final int paginationLimit;
        final long timestamp;
        
        /**
         * The timestamp is taken at construction, so expiry counts from when the caller built this
         * object, even if it is stored later.
         */
        ConnectionMetadata(String databaseProductName, int databaseMajorVersion, int driverMajorVersion,
                          boolean supportsSavepoints, boolean supportsReleaseSavepoints, DBMS dbmsType,
                          String blobTypeName, String blobTypeNameMax, String idxTypeName,
                          String cascadeOption, int blobTypeMultiplier, int paginationLimit) {
            this.databaseProductName = databaseProductName;
            this.databaseMajorVersion = databaseMajorVersion;
            this.driverMajorVersion = driverMajorVersion;
            this.supportsSavepoints = supportsSavepoints;
            this.supportsReleaseSavepoints = supportsReleaseSavepoints;
            this.dbmsType = dbmsType;
            this.blobTypeName = blobTypeName;
            this.blobTypeNameMax = blobTypeNameMax;
            this.idxTypeName = idxTypeName;
            this.cascadeOption = cascadeOption;
            this.blobTypeMultiplier = blobTypeMultiplier;
            this.paginationLimit = paginationLimit;
            this.timestamp = System.currentTimeMillis();
        }
        
        /**
         * Uses connectionTTL, which is only assigned at class load; the MXBean exposes cacheTTL
         * but not this value.
         */
        boolean isExpired() {
            // Cached for connectionTTL (7 days by default)
            return System.currentTimeMillis() - timestamp > connectionTTL;
        }
    }
    
    // Cache storage
    private static final ConcurrentHashMap<String, TableMetadata> tableCache = new ConcurrentHashMap<>();
    /**
     * Column lists are keyed by URL, user and upper-cased table name only, without the catalog and
     * schema that table keys carry.
     */
    private static final ConcurrentHashMap<String, ColumnMetadata> columnCache = new ConcurrentHashMap<>();
    /**
     * One entry per URL and user pair, shared by every connection with that pair.
     */
    private static final ConcurrentHashMap<String, ConnectionMetadata> connectionCache = new ConcurrentHashMap<>();
    /**
     * Keyed by System.identityHashCode of the Connection object. clearAllCaches does not touch
     * this map; it is trimmed only inside getConnectionInfo.
     */
    private static final ConcurrentHashMap<Integer, ConnectionInfo> connectionInfoCache = new ConcurrentHashMap<>();
    /**
     * Declared before the setting fields below because static initializers run in text order and
     * the initialize methods read this field.
     */
    private static final Properties deployProperties = loadDeployProperties();
    
    // Cache configuration
    private static volatile boolean cacheEnabled = initializeCacheEnabled();
    /**
     * Volatile because the MXBean can change it from another thread while isExpired reads it. The
     * value is in milliseconds and is not range-checked: 0 makes entries expire one millisecond
     * after creation, and a negative value makes every entry count as expired.
     */
    private static volatile long cacheTTL = initializeCacheTTL(); // Default 24 hours
    private static volatile long connectionTTL = initializeConnectionTTL(); // Default 7 days for connection metadata
    /**
     * Applied separately to each of the three metadata maps, not to their combined total.
     */
    private static volatile int maxCacheEntries = initializeMaxEntries(); // Default 10,000 entries
    
    // Statistics
    private static final AtomicLong tableCacheHits = new AtomicLong();
    private static final AtomicLong tableCacheMisses = new AtomicLong();
    private static final AtomicLong columnCacheHits = new AtomicLong();
    private static final AtomicLong columnCacheMisses = new AtomicLong();
    private static final AtomicLong connectionCacheHits = new AtomicLong();
    private static final AtomicLong connectionCacheMisses = new AtomicLong();
    /**
     * Counts entries removed for age or for size across all three metadata maps.
     */
    private static final AtomicLong cacheEvictions = new AtomicLong();
    /**
     * These three counters are kept by hand next to each map, changing only when a put or remove
     * result shows the map changed; getCacheStatistics reports them, while the get...CacheSize
     * methods report the maps' own size().
     */
    private static final AtomicInteger currentTableCacheSize = new AtomicInteger();
    private static final AtomicInteger currentColumnCacheSize = new AtomicInteger();
    private static final AtomicInteger currentConnectionCacheSize = new AtomicInteger();
    
    // Configuration properties
    private static final String PROP_CACHE_ENABLED = "vdb.metadata.cache.enabled";
    private static final String PROP_CACHE_TTL = "vdb.metadata.cache.ttl";
    private static final String PROP_MAX_ENTRIES = "vdb.metadata.cache.max.entries";
    private static final String PROP_LOG_STATS = "vdb.metadata.cache.log.stats";
    private static final String PROP_CONNECTION_TTL = "vdb.metadata.cache.connection.ttl";
    
    // Default values
    private static final long DEFAULT_TTL = 24 * 60 * 60 * 1000L; // 24 hours
    private static final long DEFAULT_CONNECTION_TTL = 7 * 24 * 60 * 60 * 1000L; // 7 days
    private static final int DEFAULT_MAX_ENTRIES = 10000;

    // MBean registration
    private static final String MBEAN_NAME = "com.welbenex.ecs.isamsql:type=VDBMetadataCache";
    /**
     * Set by registerMBean and read by unregisterMBean; it stays null if the ObjectName could not
     * be built.
     */
    private static ObjectName mbeanObjectName;
    private static VDBMetadataCacheMBean mbeanInstance;

    
    static {
        // Register MBean in a static block
        registerMBean();
    }

    /**
     * Register the MBean with the platform MBeanServer
     */
    private static void registerMBean() {
        // Runs from the static block, which appears after every field above, so all settings and
        // maps already exist when the MBean becomes reachable.
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            mbeanObjectName = new ObjectName(MBEAN_NAME);
            mbeanInstance = new VDBMetadataCacheMBean();
            
            // Check if already registered and unregister if necessary
            if (mbs.isRegistered(mbeanObjectName)) {
                // A registration already holding this name is dropped first so this instance can
                // take it; a failure here is ignored and would surface as
                // InstanceAlreadyExistsException from registerMBean below.
                try {
                    mbs.unregisterMBean(mbeanObjectName);
                    if (LogSetup.IS_LOGGING) {
                        LogSetup.LOGGER.info("VDBMetadataCache: Unregistered existing MBean");
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
            
            // Publishes the methods of VDBMetadataCacheMXBean over JMX: getter and setter pairs
            // such as getCacheTTL and setCacheTTL become read-write attributes, and methods taking
            // parameters become operations.
            mbs.registerMBean(mbeanInstance, mbeanObjectName);
            System.out.println("VDBMetadataCache: Successfully registered MBean with name: " + MBEAN_NAME);
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.info("VDBMetadataCache: Successfully registered MBean with name: " + MBEAN_NAME);
            }
        } catch (MalformedObjectNameException | 
                 InstanceAlreadyExistsException | 
                 MBeanRegistrationException | 
                 NotCompliantMBeanException e) {
            // Registration failure is reported but not rethrown, so the class still loads and
            // caching works without JMX.
            System.err.println("VDBMetadataCache: Failed to register MBean: " + e.getMessage());
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.log(Level.SEVERE, "VDBMetadataCache: Failed to register MBean", e);
            }
        }
    }
    
    /**
     * Unregister the MBean
     */
    public static void unregisterMBean() {
        // Does nothing when registration never produced a name.
        if (mbeanObjectName != null) {
            try {
                MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                // Checked first so a second call, or a call after another party removed the bean,
                // does not raise InstanceNotFoundException.
                if (mbs.isRegistered(mbeanObjectName)) {
                    mbs.unregisterMBean(mbeanObjectName);
                    System.out.println("VDBMetadataCache: Successfully unregistered MBean");
                    if (LogSetup.IS_LOGGING) {
                        LogSetup.LOGGER.info("VDBMetadataCache: Successfully unregistered MBean");
                    }
                }
            } catch (Exception e) {
                System.err.println("VDBMetadataCache: Failed to unregister MBean: " + e.getMessage());
                if (LogSetup.IS_LOGGING) {
                    LogSetup.LOGGER.log(Level.SEVERE, "VDBMetadataCache: Failed to unregister MBean", e);
                }
            }
        }
    }
    
    /**
     * MXBean interface for cache management and statistics
     */
    @MXBean
    public interface VDBMetadataCacheMXBean {
        // Cache management operations
        void clearAllCaches();
        /**
         * Matches by substring on the upper-cased table name; see clearTable.
         */
        void clearTableCache(String tableName);
        String getCacheStatistics();
        
        // Cache configuration
        boolean isEnabled();
        /**
         * Together with isEnabled this forms one read-write attribute, Enabled; writing false also
         * empties the caches.
         */
        void setEnabled(boolean enabled);
        long getCacheTTL();
        /**
         * Value is in milliseconds and takes effect on the next expiry check of every entry.
         */
        void setCacheTTL(long ttl);
        int getMaxCacheEntries();
        /**
         * Limit per map, applied only when a put finds a map at or above it.
         */
        void setMaxCacheEntries(int maxEntries);
        void resetStatistics();
        
        // Cache inspection operations
        String[] getCachedTableNames();
        String getTableMetadata(String tableName);
        String getColumnMetadata(String tableName);
        String getTableCacheContents();
        String getColumnCacheContents();
        String getConnectionCacheContents();
        int getTableCacheSize();
        int getColumnCacheSize();
        int getConnectionCacheSize();
    }
    
    /**
     * Concrete MBean implementation
     */
    public static class VDBMetadataCacheMBean implements VDBMetadataCacheMXBean {
        
        @Override
        public void clearAllCaches() {
            VDBMetadataCache.clearAllCaches();
        }
        
        @Override
        public void clearTableCache(String tableName) {
            // Delegates to clearTable, which removes every table and column key that contains the
            // upper-cased argument.
            VDBMetadataCache.clearTable(tableName);
        }
        
        @Override
        public String getCacheStatistics() {
            return VDBMetadataCache.getCacheStatistics();
        }
        
        @Override
        public boolean isEnabled() {
            return VDBMetadataCache.isEnabled();
        }
        
        @Override
        public void setEnabled(boolean enabled) {
            VDBMetadataCache.setEnabled(enabled);
        }
        
        @Override
        public long getCacheTTL() {
            // Reads and writes the outer static field directly, so there is no copy in this
            // instance that could drift.
            return cacheTTL;
        }
        
        @Override
        public void setCacheTTL(long ttl) {
            // No validation: 0 or a negative value is stored as given; see the field for the
            // effect.
            cacheTTL = ttl;
        }
        
        @Override
        public int getMaxCacheEntries() {
            return maxCacheEntries;
        }
        
        @Override
        public void setMaxCacheEntries(int maxEntries) {
            // A lowered limit does not shrink the maps at once; each later put that finds the
            // count at or above the limit evicts only a tenth of the new limit. For example, with
            // 10,000 entries and the limit set to 5,000, one put evicts 500 and adds one, leaving
            // 9,501.
            maxCacheEntries = maxEntries;
        }
        
        @Override
        public void resetStatistics() {
            VDBMetadataCache.resetStatistics();
        }
        
        @Override
        public String[] getCachedTableNames() {
            return VDBMetadataCache.getCachedTableNames();
        }
        
        @Override
        public String getTableMetadata(String tableName) {
            // Resolves to the one-argument static overload that formats a report, not to the
            // Connection-based lookup.
            return VDBMetadataCache.getTableMetadata(tableName);
        }
        
        @Override
        public String getColumnMetadata(String tableName) {
            return VDBMetadataCache.getColumnMetadata(tableName);
        }
        
        @Override
        public String getTableCacheContents() {
            return VDBMetadataCache.getTableCacheContents();
        }
        
        @Override
        public String getColumnCacheContents() {
            return VDBMetadataCache.getColumnCacheContents();
        }
        
        @Override
        public String getConnectionCacheContents() {
            return VDBMetadataCache.getConnectionCacheContents();
        }
        
        @Override
        public int getTableCacheSize() {
            return VDBMetadataCache.getTableCacheSize();
        }
        
        @Override
        public int getColumnCacheSize() {
            return VDBMetadataCache.getColumnCacheSize();
        }
        
        @Override
        public int getConnectionCacheSize() {
            return VDBMetadataCache.getConnectionCacheSize();
        }
    }

    /**
     * Load properties from deploy.properties file
     */
    private static Properties loadDeployProperties() {
        Properties props = new Properties();
        // Both class loaders are printed, but only this class's own loader is used below to find
        // the file.
        System.out.println("VDBMetadataCache: Attempting to load deploy.properties");
        System.out.println("VDBMetadataCache: ClassLoader = " + VDBMetadataCache.class.getClassLoader());
        System.out.println("VDBMetadataCache: Thread ClassLoader = " + Thread.currentThread().getContextClassLoader());
        
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.info("VDBMetadataCache: Attempting to load deploy.properties");
            LogSetup.LOGGER.info("VDBMetadataCache: ClassLoader = " + VDBMetadataCache.class.getClassLoader());
            LogSetup.LOGGER.info("VDBMetadataCache: Thread ClassLoader = " + Thread.currentThread().getContextClassLoader());
        }
        
        // The resource is looked up at the root of this class's class loader. A missing resource
        // yields a null stream, which is handled as "not found" rather than as an error;
        // try-with-resources closes the stream when one is opened.
        try (InputStream input = VDBMetadataCache.class.getClassLoader().getResourceAsStream("deploy.properties")) {
            if (input != null) {
                props.load(input);
                System.out.println("VDBMetadataCache: Successfully loaded deploy.properties with " + props.size() + " properties");
                // Only echoed for diagnostics; the value is parsed later in
                // initializeCacheEnabled.
                String cacheEnabled = props.getProperty("vdb.metadata.cache.enabled");
                if (cacheEnabled != null) {
                    System.out.println("VDBMetadataCache: Found vdb.metadata.cache.enabled = " + cacheEnabled);
                }
                
                if (LogSetup.IS_LOGGING) {
                    LogSetup.LOGGER.info("VDBMetadataCache: Successfully loaded deploy.properties with " + props.size() + " properties");
                    LogSetup.LOGGER.fine("Loaded VDB metadata cache settings from deploy.properties");
                }
            } else {
                System.out.println("VDBMetadataCache: deploy.properties NOT FOUND in classpath");
                if (LogSetup.IS_LOGGING) {
                    LogSetup.LOGGER.warning("VDBMetadataCache: deploy.properties not found in classpath");
                }
            }
        } catch (IOException ex) {
            System.out.println("VDBMetadataCache: Failed to load deploy.properties: " + ex.getMessage());
            ex.printStackTrace();
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("VDBMetadataCache: Failed to load deploy.properties: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        // Always returns a Properties object, empty when the resource is missing or unreadable, so
        // this method never hands back null.
        return props;
    }
    
    /**
     * Initialize cache enabled setting from multiple sources:
     * 1. System property vdb.metadata.cache.enabled (highest priority)
     * 2. deploy.properties vdb.metadata.cache.enabled
     * 3. Default = false
     */
    private static boolean initializeCacheEnabled() {
        // Called during field initialization, after deployProperties has been loaded.
        System.out.println("VDBMetadataCache: Starting cache initialization");
        System.out.println("VDBMetadataCache: LogSetup.IS_LOGGING = " + LogSetup.IS_LOGGING);
        
        String prop = System.getProperty(PROP_CACHE_ENABLED);
        System.out.println("VDBMetadataCache: System property " + PROP_CACHE_ENABLED + " = " + prop);
        
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.info("VDBMetadataCache: Initializing cache enabled setting");
            LogSetup.LOGGER.info("VDBMetadataCache: System property " + PROP_CACHE_ENABLED + " = " + prop);
        }
        
        // A blank or whitespace-only value falls through to deploy.properties. Any other value
        // that is not "true" in some letter case disables caching, for example "yes", or " true"
        // with a leading space, because the comparison uses the untrimmed string.
        if (prop != null && !"".equals(prop.trim())) {
            boolean enabled = "true".equalsIgnoreCase(prop);
            System.out.println("VDBMetadataCache: Cache " + (enabled ? "ENABLED" : "DISABLED") + " via system property");
            if (LogSetup.IS_LOGGING) {
                if (enabled) {
                    LogSetup.LOGGER.info("VDBMetadataCache: Cache enabled via system property");
                } else {
                    LogSetup.LOGGER.info("VDBMetadataCache: Cache disabled via system property");
                }
            }
            return enabled;
        }
        
        // Check deploy.properties
        System.out.println("VDBMetadataCache: deployProperties is " + (deployProperties != null ? "loaded" : "null"));
        // Non-null here because loadDeployProperties never returns null and its field is
        // initialized before this one.
        if (deployProperties != null) {
            System.out.println("VDBMetadataCache: deployProperties has " + deployProperties.size() + " entries");
            prop = deployProperties.getProperty(PROP_CACHE_ENABLED);
            System.out.println("VDBMetadataCache: deploy.properties " + PROP_CACHE_ENABLED + " = " + prop);
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.info("VDBMetadataCache: deploy.properties " + PROP_CACHE_ENABLED + " = " + prop);
            }
            // Same rule as for the system property: blank means unset, and anything but "true"
            // (ignoring case) means disabled.
            if (prop != null && !"".equals(prop.trim())) {
                boolean enabled = "true".equalsIgnoreCase(prop);
                System.out.println("VDBMetadataCache: Cache " + (enabled ? "ENABLED" : "DISABLED") + " via deploy.properties");
                if (LogSetup.IS_LOGGING) {
                    if (enabled) {
                        LogSetup.LOGGER.info("VDBMetadataCache: Cache enabled via deploy.properties");
                    } else {
                        LogSetup.LOGGER.info("VDBMetadataCache: Cache disabled via deploy.properties");
                    }
                }
                return enabled;
            }
        }
        
        // Default to false
        System.out.println("VDBMetadataCache: No cache property set, defaulting to DISABLED");
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.info("VDBMetadataCache: No cache property set, defaulting to disabled");
        }
        // Caching stays off unless one of the two sources turns it on.
        return false;
    }
    
    /**
     * Initialize cache TTL from multiple sources:
     * 1. System property vdb.metadata.cache.ttl (highest priority)
     * 2. deploy.properties vdb.metadata.cache.ttl
     * 3. Default = DEFAULT_TTL
     */
    private static long initializeCacheTTL() {
        String prop = System.getProperty(PROP_CACHE_TTL);
        // Unlike the enabled flag, a blank value is not skipped: it fails to parse, the warning is
        // logged, and the deploy.properties value is tried next.
        if (prop != null) {
            try {
                // Parsed as milliseconds; zero and negative values are accepted as given.
                return Long.parseLong(prop);
            } catch (NumberFormatException e) {
                if (LogSetup.IS_LOGGING) {
                    LogSetup.LOGGER.warning("Invalid cache TTL in system property: " + prop + ", using default");
                }
            }
        }
        
        // Check deploy.properties
        if (deployProperties != null) {
            prop = deployProperties.getProperty(PROP_CACHE_TTL);
            if (prop != null) {
                try {
                    // A value that does not parse here leads to DEFAULT_TTL.
                    return Long.parseLong(prop);
                } catch (NumberFormatException e) {
                    if (LogSetup.IS_LOGGING) {
                        LogSetup.LOGGER.warning("Invalid cache TTL in deploy.properties: " + prop + ", using default");
                    }
                }
            }
        }
        
        // Reached only when neither source holds a parsable value.
        return DEFAULT_TTL;
    }
    
    /**
     * Initialize connection metadata TTL from multiple sources:
     * 1. System property vdb.metadata.cache.connection.ttl (highest priority)
     * 2. deploy.properties vdb.metadata.cache.connection.ttl
     * 3. Default = DEFAULT_CONNECTION_TTL (7 days)
     */
    private static long initializeConnectionTTL() {
        String prop = System.getProperty(PROP_CONNECTION_TTL);
        // Same source order and fall-through as initializeCacheTTL. Nothing else assigns
        // connectionTTL, so the result holds for the life of the class.
        if (prop != null) {
            try {
                return Long.parseLong(prop);
            } catch (NumberFormatException e) {
                if (LogSetup.IS_LOGGING) {
                    LogSetup.LOGGER.warning("Invalid connection TTL in system property: " + prop + ", using default");
                }
            }
        }
        
        // Check deploy.properties
        if (deployProperties != null) {
            prop = deployProperties.getProperty(PROP_CONNECTION_TTL);
            if (prop != null) {
                try {
                    return Long.parseLong(prop);
                } catch (NumberFormatException e) {
                    if (LogSetup.IS_LOGGING) {
                        LogSetup.LOGGER.warning("Invalid connection TTL in deploy.properties: " + prop + ", using default");
                    }
                }
            }
        }
        
        // Seven days, 604,800,000 ms, when no source gives a parsable number.
        return DEFAULT_CONNECTION_TTL;
    }
    
    /**
     * Initialize max cache entries from multiple sources:
     * 1. System property vdb.metadata.cache.max.entries (highest priority)
     * 2. deploy.properties vdb.metadata.cache.max.entries
     * 3. Default = DEFAULT_MAX_ENTRIES
     */
    private static int initializeMaxEntries() {
        String prop = System.getProperty(PROP_MAX_ENTRIES);
        // Parsed as int, so a value beyond Integer.MAX_VALUE, such as 3000000000, fails to parse
        // and falls through to the next source.
        if (prop != null) {
            try {
                return Integer.parseInt(prop);
            } catch (NumberFormatException e) {
                if (LogSetup.IS_LOGGING) {
                    LogSetup.LOGGER.warning("Invalid max cache entries in system property: " + prop + ", using default");
                }
            }
        }
        
        // Check deploy.properties
        if (deployProperties != null) {
            prop = deployProperties.getProperty(PROP_MAX_ENTRIES);
            if (prop != null) {
                try {
                    return Integer.parseInt(prop);
                } catch (NumberFormatException e) {
                    if (LogSetup.IS_LOGGING) {
                        LogSetup.LOGGER.warning("Invalid max cache entries in deploy.properties: " + prop + ", using default");
                    }
                }
            }
        }
        
        // Used when neither source parses; ten thousand entries per metadata map.
        return DEFAULT_MAX_ENTRIES;
    }
    
    /**
     * Get or cache connection information (URL and user name) for a connection
     */
    private static ConnectionInfo getConnectionInfo(Connection conn) throws SQLException {
        // Use identity hash code as a quick identifier for the connection
        Integer connKey = System.identityHashCode(conn);
        
        // Identity hash codes are not unique and can repeat after a connection is collected, so an
        // entry is trusted only if its weak owner still points at this exact connection; otherwise
        // the entry is rebuilt and replaces whatever sat under that hash.
        ConnectionInfo info = connectionInfoCache.get(connKey);
        if (info == null || info.isExpired() || info.owner == null || info.owner.get() != conn) {
            // Extract connection info
            DatabaseMetaData meta = conn.getMetaData();
            String url = meta.getURL();
            String userName = meta.getUserName();
            
            info = new ConnectionInfo(url, userName);
            // Held weakly so this map alone does not keep a connection reachable after its users
            // drop it.
            info.owner = new WeakReference<>(conn);
            // The check and the put are not atomic; two threads that miss at once may both read
            // the metadata, and the later put replaces the earlier entry.
            connectionInfoCache.put(connKey, info);
            
            // Clean up expired entries once more than 100 are cached
            if (connectionInfoCache.size() > 100) {
                // Only entries older than one hour are dropped, so the map can remain above 100
                // entries when the newer ones are all still fresh.
                connectionInfoCache.entrySet().removeIf(e -> e.getValue().isExpired());
            }
        }
        
        return info;
    }
    
    /**
     * Build cache key for table metadata
     */
    private static String buildTableCacheKey(Connection conn, String catalog, String schema, String table) 
            throws SQLException {
        ConnectionInfo info = getConnectionInfo(conn);
        String url = info.url;
        String userName = info.userName;
        
        // Debug logging when needed
        if (LogSetup.IS_LOGGING && LogSetup.LOGGER.isLoggable(Level.FINEST)) {
            LogSetup.LOGGER.finest("VDBMetadataCache: Building table cache key:");
            LogSetup.LOGGER.finest("  Connection class: " + conn.getClass().getName());
            LogSetup.LOGGER.finest("  URL: " + url);
            LogSetup.LOGGER.finest("  UserName: " + userName);
            LogSetup.LOGGER.finest("  Catalog: " + catalog);
            LogSetup.LOGGER.finest("  Schema: " + schema);
            LogSetup.LOGGER.finest("  Table: " + table);
        }
        
        // Build key using StringBuilder
        StringBuilder key = new StringBuilder();
        // Produces URL|user|catalog|schema|TABLE. A null catalog or schema becomes empty text, so
        // null and "" map to the same key, and only the table part is upper-cased. Example: URL U,
        // user N, catalog null, schema dbo and table orders give "U|N||dbo|ORDERS". A null user is
        // appended as the text "null".
        key.append(url).append("|");
        key.append(userName).append("|");
        key.append(catalog != null ? catalog : "").append("|");
        key.append(schema != null ? schema : "").append("|");
        // Upper-casing makes lookups for Orders and ORDERS share one entry; a null table throws
        // NullPointerException here.
        key.append(table.toUpperCase());
        
        String keyStr = key.toString();
        
        if (LogSetup.IS_LOGGING && LogSetup.LOGGER.isLoggable(Level.FINEST)) {
            LogSetup.LOGGER.finest("  Generated key: " + keyStr);
        }
        
        return keyStr;
    }
    
    /**
     * Build cache key for column metadata
     */
    private static String buildColumnCacheKey(Connection conn, String tableName) throws SQLException {
        ConnectionInfo info = getConnectionInfo(conn);
        // Key is URL|user|TABLE, for example "U|N|ORDERS", so the same table name in different
        // schemas of one connection shares a single column entry.
        return info.url + "|" + 
               info.userName + "|" + 
               tableName.toUpperCase();
    }
    
    /**
     * Build cache key for connection metadata
     */
    private static String buildConnectionCacheKey(Connection conn) throws SQLException {
        ConnectionInfo info = getConnectionInfo(conn);
        // Key is URL|user, so every connection opened with the same URL and user shares one
        // capability entry.
        return info.url + "|" + info.userName;
    }
    
    /**
     * Check if caching is enabled
     */
    public static boolean isEnabled() {
        return cacheEnabled;
    }
    
    /**
     * Enable or disable caching
     */
    public static void setEnabled(boolean enabled) {
        // Volatile write, so other threads see the new value at their next cacheEnabled check.
        cacheEnabled = enabled;
        if (!enabled) {
            // Turning caching off empties the three metadata maps and their size counters; the
            // connection info map and the statistics are kept. Turning it on does not preload
            // anything.
            clearAllCaches();
        }
    }
    
    /**
     * Get cached table metadata
     */
    public static TableMetadata getTableMetadata(Connection conn, String catalog, String schema, String table) {
        // Checked before the key is built, so a disabled cache makes no metadata call on the
        // connection.
        if (!cacheEnabled) {
            if (LogSetup.IS_LOGGING && LogSetup.LOGGER.isLoggable(Level.FINEST)) {
                LogSetup.LOGGER.finest("VDBMetadataCache: Cache disabled, returning null for table " + table);
            }
            return null;
        }
        
        try {
            // May call conn.getMetaData once per connection per hour to fill the connection info
            // map.
            String key = buildTableCacheKey(conn, catalog, schema, table);
            TableMetadata metadata = tableCache.get(key);
            
            if (metadata != null) {
                // An expired entry is removed on read, counted as both an eviction and a miss, and
                // reported as absent.
                if (metadata.isExpired()) {
                    if (LogSetup.IS_LOGGING) {
                        LogSetup.LOGGER.fine("VDBMetadataCache: Cache entry expired for key: " + key);
                    }
                    tableCache.remove(key);
                    currentTableCacheSize.decrementAndGet();
                    cacheEvictions.incrementAndGet();
                    tableCacheMisses.incrementAndGet();
                    return null;
                }
                // A hit returns the stored object itself, not a copy.
                tableCacheHits.incrementAndGet();
                if (LogSetup.IS_LOGGING && LogSetup.LOGGER.isLoggable(Level.FINEST)) {
                    LogSetup.LOGGER.finest("VDBMetadataCache: Cache HIT for key: " + key);
                }
                return metadata;
            } else {
                // A plain miss only counts; the caller is expected to load the data and call
                // putTableMetadata.
                tableCacheMisses.incrementAndGet();
                if (LogSetup.IS_LOGGING && LogSetup.LOGGER.isLoggable(Level.FINEST)) {
                    LogSetup.LOGGER.finest("VDBMetadataCache: Cache MISS for key: " + key);
                }
            }
        } catch (SQLException e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("VDBMetadataCache: Error building cache key: " + e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Any other exception, such as NullPointerException from a null table name, is logged
            // and turned into a null result rather than thrown.
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.severe("VDBMetadataCache: Unexpected error in getTableMetadata: " + e.getMessage());
                e.printStackTrace();
            }
        }
        
        // Reached on a miss or after a logged exception; the null result does not tell the caller
        // which.
        return null;
    }
    
    /**
     * Store table metadata in cache
     */
    public static void putTableMetadata(Connection conn, String catalog, String schema, String table, 
                                       TableMetadata metadata) {
        // When disabled, nothing is stored and no metadata call is made.
        if (!cacheEnabled) {
            if (LogSetup.IS_LOGGING && LogSetup.LOGGER.isLoggable(Level.FINEST)) {
                LogSetup.LOGGER.finest("VDBMetadataCache: Cache disabled, not storing metadata for table " + table);
            }
            return;
        }
        
        try {
            // Check cache size limit
            if (currentTableCacheSize.get() >= maxCacheEntries) {
                if (LogSetup.IS_LOGGING) {
                    LogSetup.LOGGER.fine("VDBMetadataCache: Cache full (" + currentTableCacheSize.get() + " entries), evicting oldest entries");
                }
                // Room is made before the put, using a tenth of the limit. At the default 10,000
                // the count must reach 10,000; then 1,000 entries go and the new one brings the
                // count to 9,001. With a limit below 10 the tenth is 0 and no entry is removed.
                evictOldestEntries(tableCache, currentTableCacheSize, maxCacheEntries / 10); // Evict 10%
            }
            
            String key = buildTableCacheKey(conn, catalog, schema, table);
            // Replacing an existing key leaves the counter unchanged; only a new key raises it by
            // one.
            TableMetadata old = tableCache.put(key, metadata);
            if (old == null) {
                currentTableCacheSize.incrementAndGet();
            }
            
            if (LogSetup.IS_LOGGING && LogSetup.LOGGER.isLoggable(Level.FINEST)) {
                // The message reads metadata fields, so a null metadata argument would throw
                // NullPointerException here; that exception is caught by the general handler
                // below.
                LogSetup.LOGGER.finest("VDBMetadataCache: Stored metadata for key: " + key + 
                    " (exists=" + metadata.exists + ", actualName=" + metadata.actualTableName + ")");
            }
        } catch (SQLException e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("VDBMetadataCache: Error storing table metadata: " + e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.severe("VDBMetadataCache: Unexpected error in putTableMetadata: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Get cached column metadata
     */
    public static Vector<SqlColumn> getColumnMetadata(Connection conn, String tableName) {
        // Returns null when disabled, so callers cannot tell a disabled cache from a miss.
        if (!cacheEnabled) return null;
        
        try {
            // A null tableName raises NullPointerException, which the SQLException handler in this
            // method does not catch.
            String key = buildColumnCacheKey(conn, tableName);
            ColumnMetadata metadata = columnCache.get(key);
            
            if (metadata != null) {
                // Expiry uses the shared cacheTTL, with the same removal and counting steps as
                // table entries.
                if (metadata.isExpired()) {
                    columnCache.remove(key);
                    currentColumnCacheSize.decrementAndGet();
                    cacheEvictions.incrementAndGet();
                    columnCacheMisses.incrementAndGet();
                    return null;
                }
                columnCacheHits.incrementAndGet();
                // The cached Vector itself is returned, shared with every other hit on this key.
                return metadata.columns;
            } else {
                columnCacheMisses.incrementAndGet();
            }
        } catch (SQLException e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("Error getting column metadata: " + e.getMessage());
            }
        }
        
        return null;
    }
    
    /**
     * Store column metadata in cache
     */
    public static void putColumnMetadata(Connection conn, String tableName, Vector<SqlColumn> columns) {
        if (!cacheEnabled) return;
        
        try {
            // Check cache size limit
            if (currentColumnCacheSize.get() >= maxCacheEntries) {
                // Same tenth-of-limit eviction as for tables, applied to the column map and its
                // own counter.
                evictOldestEntries(columnCache, currentColumnCacheSize, maxCacheEntries / 10);
            }
            
            String key = buildColumnCacheKey(conn, tableName);
            // A new holder is built here, so its age counts from this moment; the columns Vector
            // is kept by reference.
            ColumnMetadata metadata = new ColumnMetadata(columns);
            // Replacing an existing key keeps the counter as it is.
            ColumnMetadata old = columnCache.put(key, metadata);
            if (old == null) {
                currentColumnCacheSize.incrementAndGet();
            }
        } catch (SQLException e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("Error storing column metadata: " + e.getMessage());
            }
        }
    }
    
    /**
     * Get cached connection metadata
     */
    public static ConnectionMetadata getConnectionMetadata(Connection conn) {
        if (!cacheEnabled) return null;
        
        try {
            // All connections with the same URL and user resolve to the same key.
            String key = buildConnectionCacheKey(conn);
            ConnectionMetadata metadata = connectionCache.get(key);
            
            if (metadata != null) {
                // Expiry here uses connectionTTL rather than cacheTTL.
                if (metadata.isExpired()) {
                    connectionCache.remove(key);
                    currentConnectionCacheSize.decrementAndGet();
                    cacheEvictions.incrementAndGet();
                    connectionCacheMisses.incrementAndGet();
                    return null;
                }
                connectionCacheHits.incrementAndGet();
                // The stored object is returned directly; all its fields are final.
                return metadata;
            } else {
                connectionCacheMisses.incrementAndGet();
            }
        } catch (SQLException e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("Error getting connection metadata: " + e.getMessage());
            }
        }
        
        return null;
    }
    
    /**
     * Store connection metadata in cache
     */
    public static void putConnectionMetadata(Connection conn, ConnectionMetadata metadata) {
        if (!cacheEnabled) return;
        
        try {
            // Check cache size limit
            if (currentConnectionCacheSize.get() >= maxCacheEntries) {
                // Same tenth-of-limit eviction, applied to the connection metadata map.
                evictOldestEntries(connectionCache, currentConnectionCacheSize, maxCacheEntries / 10);
            }
            
            String key = buildConnectionCacheKey(conn);
            // The metadata object's own timestamp, set when the caller built it, drives its
            // expiry.
            ConnectionMetadata old = connectionCache.put(key, metadata);
            if (old == null) {
                currentConnectionCacheSize.incrementAndGet();
            }
        } catch (SQLException e) {
            if (LogSetup.IS_LOGGING) {
                LogSetup.LOGGER.warning("Error storing connection metadata: " + e.getMessage());
            }
        }
    }
    
    /**
     * Evict entries from cache when it's full
     */
    private static <T> void evictOldestEntries(ConcurrentHashMap<String, T> cache, 
                                              AtomicInteger sizeCounter, int numberToEvict) {
        // Simple eviction: remove first N entries found
        int removed = 0;
        // Keys come in ConcurrentHashMap iteration order, which depends on hash layout and is
        // unrelated to insertion time or last use.
        Iterator<String> keys = cache.keySet().iterator();
        // Stops after numberToEvict removals or when keys run out; a count of 0 removes nothing.
        while (keys.hasNext() && removed < numberToEvict) {
            String key = keys.next();
            // Another thread may already have removed the key; only a removal done here counts
            // toward the total and lowers the counters.
            if (cache.remove(key) != null) {
                removed++;
                sizeCounter.decrementAndGet();
                cacheEvictions.incrementAndGet();
            }
        }
    }
    
    /**
     * Clear all caches
     */
    public static void clearAllCaches() {
        // Only the three metadata maps and their size counters are reset; hit, miss and eviction
        // counts are left for resetStatistics, and connection info entries remain.
        tableCache.clear();
        columnCache.clear();
        connectionCache.clear();
        currentTableCacheSize.set(0);
        currentColumnCacheSize.set(0);
        currentConnectionCacheSize.set(0);
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.info("VDB metadata caches cleared");
        }
    }
    
    /**
     * Clear caches for a specific table
     */
    public static void clearTable(String tableName) {
        // A null name is ignored rather than treated as "clear everything".
        if (tableName == null) return;
        String tableUpper = tableName.toUpperCase();
        
        // Remove from table cache
        tableCache.entrySet().removeIf(entry -> {
            // Substring match on the whole key, so clearing "ORD" also drops ORDERS and any other
            // key containing that exact upper-case text, including inside its URL, user, catalog
            // or schema parts.
            if (entry.getKey().contains(tableUpper)) {
                // The counter is lowered inside the predicate, once for each entry the predicate
                // accepts.
                currentTableCacheSize.decrementAndGet();
                return true;
            }
            return false;
        });
        
        // Remove from column cache
        columnCache.entrySet().removeIf(entry -> {
            if (entry.getKey().contains(tableUpper)) {
                currentColumnCacheSize.decrementAndGet();
                return true;
            }
            return false;
        });
    }
    
    /**
     * Get cache statistics for monitoring
     */
    public static String getCacheStatistics() {
        // Totals across the three maps. Example: 30 hits and 10 misses give 30 / 40 * 100 =
        // 75.00%. Before any lookup the rate is 0 instead of a division by zero.
        long totalHits = tableCacheHits.get() + columnCacheHits.get() + connectionCacheHits.get();
        long totalMisses = tableCacheMisses.get() + columnCacheMisses.get() + connectionCacheMisses.get();
        double hitRate = totalHits + totalMisses > 0 ? 
                        (double) totalHits / (totalHits + totalMisses) * 100 : 0;
        
        // Sizes shown are the hand-kept counters, not the maps' size(); TTLs are in milliseconds.
        return String.format(
            "VDB Metadata Cache Statistics:\n" +
            "  Enabled: %s\n" +
            "  TTL: %d ms, Connection TTL: %d ms\n" +
            "  Max Entries: %d\n" +
            "  Table Cache: size=%d, hits=%d, misses=%d\n" +
            "  Column Cache: size=%d, hits=%d, misses=%d\n" +
            "  Connection Cache: size=%d, hits=%d, misses=%d\n" +
            "  Overall Hit Rate: %.2f%%\n" +
            "  Evictions: %d",
            cacheEnabled, cacheTTL, connectionTTL, maxCacheEntries,
            currentTableCacheSize.get(), tableCacheHits.get(), tableCacheMisses.get(),
            currentColumnCacheSize.get(), columnCacheHits.get(), columnCacheMisses.get(),
            currentConnectionCacheSize.get(), connectionCacheHits.get(), connectionCacheMisses.get(),
            hitRate, cacheEvictions.get()
        );
    }
    
    /**
     * Reset statistics
     */
    public static void resetStatistics() {
        // Only hit, miss and eviction counts are zeroed; cache contents and size counters stay as
        // they are.
        tableCacheHits.set(0);
        tableCacheMisses.set(0);
        columnCacheHits.set(0);
        columnCacheMisses.set(0);
        connectionCacheHits.set(0);
        connectionCacheMisses.set(0);
        cacheEvictions.set(0);
    }
    
    // MBean interface methods for inspecting cache contents
    
    /**
     * Get list of all cached table keys
     */
    public static String[] getCachedTableNames() {
        // Returns full keys in URL|user|catalog|schema|TABLE form, as a snapshot taken at the time
        // of the call.
        return tableCache.keySet().toArray(new String[0]);
    }
    
    /**
     * Get detailed metadata for a specific table
     */
    public static String getTableMetadata(String tableName) {
        // Blank or null input gets a message string instead of an exception, since this is reached
        // from JMX.
        if (tableName == null || tableName.trim().isEmpty()) {
            return "Table name not provided";
        }
        
        // The upper-cased argument is looked up as a complete key in the table map; no prefix or
        // substring search is done.
        TableMetadata metadata = tableCache.get(tableName.toUpperCase());
        if (metadata == null) {
            return "Table '" + tableName + "' not found in cache";
        }
        
        // Age is in milliseconds; an expired entry is only reported here, not removed.
        long age = System.currentTimeMillis() - metadata.timestamp;
        return String.format(
            "Table: %s\n" +
            "  Exists: %s\n" +
            "  Actual Name: %s\n" +
            "  Is View: %s\n" +
            "  Catalog: %s\n" +
            "  Schema: %s\n" +
            "  Cached: %d ms ago\n" +
            "  Expired: %s",
            tableName, metadata.exists, metadata.actualTableName,
            metadata.isView, metadata.catalog, metadata.schema,
            age, metadata.isExpired()
        );
    }
    
    /**
     * Get detailed column metadata for a specific table
     */
    public static String getColumnMetadata(String tableName) {
        if (tableName == null || tableName.trim().isEmpty()) {
            return "Table name not provided";
        }
        
        // Same whole-key lookup as for table metadata, against the column map.
        ColumnMetadata metadata = columnCache.get(tableName.toUpperCase());
        if (metadata == null) {
            return "Column metadata for table '" + tableName + "' not found in cache";
        }
        
        long age = System.currentTimeMillis() - metadata.timestamp;
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Column metadata for table: %s\n", tableName));
        sb.append(String.format("  Cached: %d ms ago\n", age));
        sb.append(String.format("  Expired: %s\n", metadata.isExpired()));
        // A null column list is reported as 0 columns.
        sb.append(String.format("  Number of columns: %d\n", metadata.columns != null ? metadata.columns.size() : 0));
        
        if (metadata.columns != null && !metadata.columns.isEmpty()) {
            sb.append("  Columns:\n");
            // Positions are printed from 1; a null element is skipped but still uses up its
            // number.
            for (int i = 0; i < metadata.columns.size(); i++) {
                SqlColumn col = metadata.columns.get(i);
                if (col != null) {
                    sb.append(String.format("    [%d] %s (type: %s, length: %d)\n", 
                        i + 1, col.getName(), col.getSqlType(), col.getPictureLength()));
                }
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Get the contents of the table metadata cache
     */
    public static String getTableCacheContents() {
        if (tableCache.isEmpty()) {
            return "Table cache is empty";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Table Cache Contents (%d entries):\n", tableCache.size()));
        
        // Keys are read first and each value fetched separately; an entry removed in between comes
        // back null and is skipped, since the map may change during the walk.
        for (String key : tableCache.keySet()) {
            TableMetadata metadata = tableCache.get(key);
            if (metadata != null) {
                long age = System.currentTimeMillis() - metadata.timestamp;
                // Age is measured separately for each entry, so entries listed later use a
                // slightly later clock reading.
                sb.append(String.format("  %s: exists=%s, view=%s, age=%dms, expired=%s\n",
                    key, metadata.exists, metadata.isView, age, metadata.isExpired()));
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Get the contents of the column metadata cache
     */
    public static String getColumnCacheContents() {
        if (columnCache.isEmpty()) {
            return "Column cache is empty";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Column Cache Contents (%d entries):\n", columnCache.size()));
        
        // Same key-then-fetch walk as the table listing, with the same null skip.
        for (String key : columnCache.keySet()) {
            ColumnMetadata metadata = columnCache.get(key);
            if (metadata != null) {
                long age = System.currentTimeMillis() - metadata.timestamp;
                int numCols = metadata.columns != null ? metadata.columns.size() : 0;
                sb.append(String.format("  %s: columns=%d, age=%dms, expired=%s\n",
                    key, numCols, age, metadata.isExpired()));
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Get the contents of the connection metadata cache
     */
    public static String getConnectionCacheContents() {
        if (connectionCache.isEmpty()) {
            return "Connection cache is empty";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Connection Cache Contents (%d entries):\n", connectionCache.size()));
        
        // Same key-then-fetch walk; only some capability fields are listed.
        for (String key : connectionCache.keySet()) {
            ConnectionMetadata metadata = connectionCache.get(key);
            if (metadata != null) {
                long age = System.currentTimeMillis() - metadata.timestamp;
                sb.append(String.format("  %s:\n", key));
                sb.append(String.format("    Database: %s v%d\n", 
                    metadata.databaseProductName, metadata.databaseMajorVersion));
                sb.append(String.format("    DBMS Type: %s\n", metadata.dbmsType));
                sb.append(String.format("    Supports Savepoints: %s\n", metadata.supportsSavepoints));
                // Expiry shown here uses connectionTTL, like getConnectionMetadata.
                sb.append(String.format("    Age: %dms, Expired: %s\n", age, metadata.isExpired()));
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Get current size of table cache
     */
    public static int getTableCacheSize() {
        // Reads the map itself, which can differ from the counter shown in getCacheStatistics.
        return tableCache.size();
    }
    
    /**
     * Get current size of column cache
     */
    public static int getColumnCacheSize() {
        // Map size, not the column size counter.
        return columnCache.size();
    }
    
    /**
     * Get current size of connection cache
     */
    public static int getConnectionCacheSize() {
        // Map size, not the connection size counter.
        return connectionCache.size();
    }
}
