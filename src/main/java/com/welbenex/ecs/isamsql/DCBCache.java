package com.welbenex.ecs.isamsql;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MXBean;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * Thread-safe cache for DCB (Dataset Control Block) objects.
 *
 * This cache preloads ALL DCB entries from the database on first access and
 * keeps them in memory, avoiding repeated database queries.
 *
 * The cache is loaded lazily on first access.
 */
public class DCBCache {

    /**
     * All DCB entries loaded into memory
     */
    private static final ConcurrentHashMap<String, DCBCacheEntry> cache = new ConcurrentHashMap<>(60000);

    /**
     * Flag indicating if cache has been initialized
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Lock for cache initialization (prevent multiple simultaneous loads)
     */
    private static final Object initLock = new Object();

    /**
     * Cache statistics
     */
    private static final AtomicLong cacheHits = new AtomicLong(0);
    /**
     * Counters are reset by resetStatistics, and by the JMX refresh and clear calls, but never by
     * refreshCache.
     */
    private static final AtomicLong cacheMisses = new AtomicLong(0);
    private static final AtomicLong loadTimeMs = new AtomicLong(0);
    private static volatile long lastLoadTime = 0;

    /**
     * These lazily read flags are neither volatile nor synchronized, so concurrent first calls may
     * each read the property; the result is the same either way.
     */
    private static Boolean noUpdateMode = null;
    private static Boolean cacheEnabled = null;

    /**
     * Cache log enabled
     */
    private static final boolean LOG_CACHE = System.getProperty("logdcb") != null;

    private static final String MBEAN_NAME = "com.welbenex.ecs.isamsql:type=DCBCache";
    private static ObjectName mbeanObjectName;
    private static DCBCacheMBean mbeanInstance;

    static {
        // Register MBean when the class is first loaded
        registerMBean();
    }

    /**
     * Gets a DCB cache entry for a dataset. Loads all entries from database on
     * first access.
     *
     * @param dsname the dataset name (case-insensitive)
     * @param connection database connection to use for initialization
     * @return DCBCacheEntry if found, null otherwise
     */
    public static DCBCacheEntry getCachedEntry(String dsname, Connection connection) {
        // When disabled every lookup returns null without touching the database, so callers fall
        // back to their own queries.
        if (!isCacheEnabled()) {
            return null;
        }
        if (dsname == null) {
            return null;
        }

        // Ensure cache is initialized
        ensureCacheLoaded(connection);

        // Case-insensitive lookup
        DCBCacheEntry entry = cache.get(dsname.toUpperCase());

        if (entry != null) {
            cacheHits.incrementAndGet();
            if (LOG_CACHE) {
                System.out.println("DCBCache: HIT for " + dsname);
            }
        } else {
            cacheMisses.incrementAndGet();
            if (LOG_CACHE) {
                System.out.println("DCBCache: MISS for " + dsname);
            }
        }

        return entry;
    }

    /**
     * Check if a dataset exists in the cache.
     *
     * @param dsname the dataset name
     * @param connection database connection to use for initialization
     * @return true if dataset exists in cache
     */
    public static boolean exists(String dsname, Connection connection) {
        if (!isCacheEnabled()) {
            return false;
        }
        return getCachedEntry(dsname, connection) != null;
    }

    /**
     * Updates or adds a cache entry after a database write operation.
     *
     * @param dsname the dataset name (case-insensitive)
     * @param entry the new cache entry
     */
    public static void putCacheEntry(String dsname, DCBCacheEntry entry) {
        if (!isCacheEnabled()) {
            return;
        }
        if (dsname == null || entry == null) {
            return;
        }

        // Only the in-memory copy changes; the database write is the caller's responsibility.
        cache.put(dsname.toUpperCase(), entry);

        if (LOG_CACHE) {
            System.out.println("DCBCache: PUT " + dsname);
        }
    }

    /**
     * Removes a cache entry (for deletions).
     *
     * @param dsname the dataset name (case-insensitive)
     */
    public static void removeCacheEntry(String dsname) {
        if (!isCacheEnabled()) {
            return;
        }

        if (dsname != null) {
            cache.remove(dsname.toUpperCase());
            if (LOG_CACHE) {
                System.out.println("DCBCache: REMOVE " + dsname);
            }
        }
    }

    /**
     * Checks if cache is enabled via system property.
     *
     * @return true if cache is enabled (-Ddcbdb.cache.enabled=true)
     */
    public static boolean isCacheEnabled() {
        if (cacheEnabled == null) {
            String prop = System.getProperty("dcbdb.cache.enabled");
            // Anything other than a case-insensitive "true", including an unset property, disables
            // the cache, and the choice sticks for the life of the JVM.
            cacheEnabled = "true".equalsIgnoreCase(prop);

            if (LOG_CACHE || cacheEnabled) {
                System.out.println("DCBCache: Cache " + (cacheEnabled ? "ENABLED" : "DISABLED")
                        + " (dcbdb.cache.enabled=" + prop + ")");
            }
        }
        return cacheEnabled;
    }

    /**
     * Checks if database updates are disabled via system property.
     *
     * @return true if updates are disabled (-Ddcbdb.noupdate=true)
     */
    public static boolean isNoUpdateMode() {
        // Lazy-load from system property
        if (noUpdateMode == null) {
            String prop = System.getProperty("dcbdb.noupdate");
            noUpdateMode = "true".equalsIgnoreCase(prop);

            if (noUpdateMode && LOG_CACHE) {
                System.out.println("DCBCache: No-update mode enabled - database writes disabled");
            }
        }
        return noUpdateMode;
    }

    /**
     * Forces a cache refresh by reloading all entries from the database.
     *
     * @param connection database connection to use for refresh
     */
    public static void refreshCache(Connection connection) {
        // Holding initLock keeps ensureCacheLoaded in other threads from seeing a half-cleared
        // map, but unsynchronized getCachedEntry calls can still see it empty and count misses.
        synchronized (initLock) {
            // Clear existing cache
            cache.clear();
            initialized.set(false);

            // Reload from database
            ensureCacheLoaded(connection);
        }
    }

    /**
     * Gets cache statistics.
     *
     * @return the current size, hits, misses, load time and last load time
     */
    public static CacheStats getStats() {
        return new CacheStats(
                cache.size(),
                cacheHits.get(),
                cacheMisses.get(),
                loadTimeMs.get(),
                lastLoadTime
        );
    }

    /**
     * Ensures the cache is loaded from the database. Uses double-checked
     * locking for thread safety.
     */
    private static void ensureCacheLoaded(Connection connection) {
        // The atomic flag lets the common path skip the lock; the second check stops a waiting
        // thread from loading again once the first thread has finished.
        if (!initialized.get()) {
            synchronized (initLock) {
                if (!initialized.get()) {
                    loadAllEntries(connection);
                }
            }
        }
    }

    /**
     * Loads all DCB entries from the database into the cache.
     */
    private static void loadAllEntries(Connection connection) {
        // Returns without setting initialized so that a later call with a connection can load.
        if (connection == null) {
            System.err.println("DCBCache: Cannot initialize - no database connection");
            return;
        }

        long startTime = System.currentTimeMillis();
        int loadedCount = 0;
        PreparedStatement ps = null;
        try {
            String sql = "SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, "
                    + "RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, "
                    + "KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, "
                    + "LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS "
                    + "FROM \"DCBDB" + DCBFactory.getDcbTableNameExt() + "\"";

            ps = connection.prepareStatement(sql);
            boolean hasResultSet = ps.execute();

            if (hasResultSet) {
                ResultSet rs = ps.getResultSet();
                while (rs.next()) {
                    try {
                        DCBCacheEntry entry = new DCBCacheEntry(rs);
                        // Rows with a null DSNAME cannot be keyed and are skipped without
                        // counting.
                        if (entry.dsname != null) {
                            // Store with uppercase key for case-insensitive lookup
                            cache.put(entry.dsname.toUpperCase(), entry);
                            loadedCount++;
                        }
                    } catch (SQLException e) {
                        System.err.println("DCBCache: Error loading entry: " + e.getMessage());
                        // Continue with other entries
                    }
                }
            }

            long duration = System.currentTimeMillis() - startTime;
            loadTimeMs.set(duration);
            lastLoadTime = System.currentTimeMillis();
            // initialized is set only after every row is put, so readers passing the fast check
            // see a full map.
            initialized.set(true);

            if (LOG_CACHE || loadedCount > 0) {
                System.out.println("DCBCache: Loaded " + loadedCount + " entries in " + duration + "ms");
            }

        } catch (SQLException e) {
            System.err.println("DCBCache: Failed to load cache: " + e.getMessage());
            e.printStackTrace();
            // Don't set initialized to true so we can retry later
        } finally {

            // The ResultSet is closed along with the statement.
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    System.err.println("DCBCache: Error closing PreparedStatement: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Statistics holder for JMX monitoring.
     */
    public static class CacheStats {

        public final int entryCount;
        public final long hits;
        public final long misses;
        public final long loadTimeMs;
        public final long lastLoadTime;

        CacheStats(int entryCount, long hits, long misses, long loadTimeMs, long lastLoadTime) {
            this.entryCount = entryCount;
            this.hits = hits;
            this.misses = misses;
            this.loadTimeMs = loadTimeMs;
            this.lastLoadTime = lastLoadTime;
        }

        /**
         * Returns 0.0 instead of dividing by zero before any lookup; for example 3 hits and 1 miss
         * give 0.75.
         */
        public double getHitRate() {
            long total = hits + misses;
            return total > 0 ? (double) hits / total : 0.0;
        }

        @Override
        public String toString() {
            return String.format(
                    "DCBCache Stats: %d entries, %d hits, %d misses, %.2f%% hit rate, load time: %dms",
                    entryCount, hits, misses, getHitRate() * 100, loadTimeMs
            );
        }
    }

    // ============= JMX INTERFACE =============
    /**
     * JMX MBean interface for DCB Cache management. Provides methods to
     * monitor, control, and inspect the DCB cache.
     */
    @MXBean
    public interface DCBCacheMXBean {

        /**
         * Clears the cache so that all DCB entries are reloaded on next
         * access.
         */
        void refreshCache();

        /**
         * Clears the entire cache without reloading.
         */
        void clearCache();

        /**
         * Gets cache statistics as a formatted string.
         */
        String getCacheStatistics();

        /**
         * Checks if cache is currently enabled.
         */
        boolean isCacheEnabled();

        /**
         * Checks if no-update mode is active.
         */
        boolean isNoUpdateMode();

        /**
         * Resets cache statistics to zero.
         */
        void resetStatistics();

        /**
         * Gets up to 100 cached dataset names.
         */
        String[] getCachedDatasetNames();

        /**
         * Gets metadata for a specific dataset.
         */
        String getDatasetMetadata(String dsname);

        /**
         * Gets the cache contents as a string (useful for debugging).
         */
        String getCacheContents();

        /**
         * Gets current cache size.
         */
        int getCacheSize();

        /**
         * Gets number of cache hits.
         */
        long getCacheHits();

        /**
         * Gets number of cache misses.
         */
        long getCacheMisses();

        /**
         * Gets cache hit rate as a fraction between 0 and 1.
         */
        double getHitRate();

        /**
         * Gets time taken for last cache load in milliseconds.
         */
        long getLoadTimeMs();

        /**
         * Checks if cache has been initialized.
         */
        boolean isInitialized();
    }

    /**
     * MBean implementation
     */
    public static class DCBCacheMBean implements DCBCacheMXBean {

        @Override
        public void refreshCache() {
            // Simply clear the cache - it will reload on next access
            synchronized (initLock) {
                cache.clear();
                initialized.set(false);
            }
            resetStatistics();

            if (LOG_CACHE) {
                System.out.println("DCBCache: Cache refresh requested via JMX - will reload on next access");
            }
        }

        @Override
        public void clearCache() {
            synchronized (initLock) {
                cache.clear();
                initialized.set(false);
            }
            resetStatistics();

            if (LOG_CACHE) {
                System.out.println("DCBCache: Cache cleared via JMX");
            }
        }

        @Override
        public String getCacheStatistics() {
            return DCBCache.getCacheStatistics();
        }

        @Override
        public boolean isCacheEnabled() {
            return DCBCache.isCacheEnabled();
        }

        @Override
        public boolean isNoUpdateMode() {
            return DCBCache.isNoUpdateMode();
        }

        @Override
        public void resetStatistics() {
            DCBCache.resetStatistics();
        }

        @Override
        public String[] getCachedDatasetNames() {
            return DCBCache.getCachedDatasetNames();
        }

        @Override
        public String getDatasetMetadata(String dsname) {
            return DCBCache.getDatasetMetadata(dsname);
        }

        @Override
        public String getCacheContents() {
            return DCBCache.getCacheContents();
        }

        @Override
        public int getCacheSize() {
            return cache.size();
        }

        @Override
        public long getCacheHits() {
            return cacheHits.get();
        }

        @Override
        public long getCacheMisses() {
            return cacheMisses.get();
        }

        @Override
        public double getHitRate() {
            return getStats().getHitRate();
        }

        @Override
        public long getLoadTimeMs() {
            return loadTimeMs.get();
        }

        @Override
        public boolean isInitialized() {
            return initialized.get();
        }
    }

    // ============= MBEAN REGISTRATION =============
    private static void registerMBean() {
        // Runs from the static initializer; a failure is only logged, so the cache still works
        // without JMX.
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            mbeanObjectName = new ObjectName(MBEAN_NAME);
            mbeanInstance = new DCBCacheMBean();

            // Check if already registered
            if (mbs.isRegistered(mbeanObjectName)) {
                // Unregister if already exists
                try {
                    // Replaces a bean left behind by an earlier load of this class, for example
                    // from another class loader, so registerMBean below does not throw.
                    mbs.unregisterMBean(mbeanObjectName);
                    if (LOG_CACHE) {
                        System.out.println("DCBCache: Unregistered existing MBean");
                    }
                } catch (Exception e) {
                    // Ignore - might not be unregistered
                }
            }

            mbs.registerMBean(mbeanInstance, mbeanObjectName);
            System.out.println("DCBCache: Successfully registered MBean with name: " + MBEAN_NAME);

        } catch (MalformedObjectNameException | InstanceAlreadyExistsException
                | MBeanRegistrationException | NotCompliantMBeanException e) {
            System.err.println("DCBCache: Failed to register MBean: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Unregister the MBean.
     */
    public static void unregisterMBean() {
        if (mbeanObjectName != null) {
            try {
                MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                if (mbs.isRegistered(mbeanObjectName)) {
                    mbs.unregisterMBean(mbeanObjectName);
                    System.out.println("DCBCache: Successfully unregistered MBean");
                }
            } catch (Exception e) {
                System.err.println("DCBCache: Failed to unregister MBean: " + e.getMessage());
            }
        }
    }

    // ============= UTILITY METHODS =============
    /**
     * Gets the cache contents (first 20 entries) as a formatted string. Useful
     * for debugging and troubleshooting.
     */
    public static String getCacheContents() {
        if (cache.isEmpty()) {
            return "DCB cache is empty";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("DCB Cache Contents (%d entries):\n", cache.size()));

        int count = 0;
        // The concurrent map's iterator is weakly consistent, so keys may vanish mid-loop; that is
        // why the null entry check follows.
        for (String dsname : cache.keySet()) {
            DCBCacheEntry entry = cache.get(dsname);
            // Skip entries removed while iterating
            if (entry == null) {
                continue;
            }
            sb.append(String.format("  %s: dsorg=%s, lrecl=%s, orientation=%s\n",
                    dsname,
                    entry.dsorg != null ? entry.dsorg : "null",
                    entry.lrecl != null ? entry.lrecl : "null",
                    entry.orientation != null ? entry.orientation : "null"));
            count++;

            // Limit output for large caches
            if (count >= 20) {
                // Uses the live size, so the remainder count can be off if entries change during
                // the loop.
                sb.append("  ... (" + (cache.size() - 20) + " more entries)\n");
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Gets up to 100 cached dataset names.
     */
    public static String[] getCachedDatasetNames() {
        // Order follows the hash map, not name order, so which 100 names appear is not defined.
        return cache.keySet().stream()
                .limit(100) // Safety limit
                .toArray(String[]::new);
    }

    /**
     * Gets metadata for a specific dataset as a formatted string.
     */
    public static String getDatasetMetadata(String dsname) {
        if (dsname == null) {
            return "Dataset name is null";
        }

        // Reads the map directly, so it neither triggers a load nor counts a hit or miss.
        DCBCacheEntry entry = cache.get(dsname.toUpperCase());
        if (entry == null) {
            return "Dataset not found in cache: " + dsname;
        }

        return String.format(
                "Dataset: %s\n"
                + "  LRECL: %s\n"
                + "  DSORG: %s\n"
                + "  Orientation: %s\n"
                + "  Record Format: %s\n"
                + "  Charset: %s\n"
                + "  Key Length: %s\n"
                + "  Key Offset: %s\n"
                + "  Updated By: %s\n"
                + "  Updated At: %s",
                entry.dsname,
                entry.lrecl != null ? entry.lrecl : "null",
                entry.dsorg != null ? entry.dsorg : "null",
                entry.orientation != null ? entry.orientation : "null",
                entry.recfm != null ? entry.recfm : "null",
                entry.charset != null ? entry.charset : "null",
                entry.keylen != null ? entry.keylen : "null",
                entry.keyoff != null ? entry.keyoff : "null",
                entry.updateUser != null ? entry.updateUser : "null",
                entry.updateTs != null ? entry.updateTs.toString() : "null"
        );
    }

    /**
     * Gets cache statistics - returns formatted string
     *
     * @return formatted cache statistics string
     */
    public static String getCacheStatistics() {
        CacheStats stats = getStats();
        return String.format(
                "DCB Cache Statistics:\n"
                + "  Cache Enabled: %s\n"
                + "  Entries: %d\n"
                + "  Cache Hits: %d\n"
                + "  Cache Misses: %d\n"
                + "  Hit Rate: %.2f%%\n"
                + "  Load Time: %d ms\n"
                + "  Last Load: %s\n"
                + "  No-Update Mode: %s\n"
                + "  Initialized: %s",
                isCacheEnabled(),
                stats.entryCount,
                stats.hits,
                stats.misses,
                stats.getHitRate() * 100,
                stats.loadTimeMs,
                stats.lastLoadTime > 0 ? new Date(stats.lastLoadTime).toString() : "Never",
                isNoUpdateMode(),
                initialized.get()
        );
    }

    /**
     * Resets cache statistics ( hits, misses, load time). Does NOT clear
     * cached data.
     */
    public static void resetStatistics() {
        // Each counter is reset separately, so a lookup running at the same time can leave hits
        // and misses from different moments.
        cacheHits.set(0);
        cacheMisses.set(0);
        loadTimeMs.set(0);

        if (LOG_CACHE) {
            System.out.println("DCBCache: Statistics reset");
        }
    }
}
