/*
 * Stores values in Redis under compound keys made of the table bytes followed by the key bytes,
 * and records each inserted key in a sorted set named "SORTED_" plus the table, scored by
 * System.nanoTime(). Each insert queues the value write and the index entry in one MULTI/EXEC
 * transaction. Fetches read the compound key directly, while getFetchByGeneric walks the sorted
 * set with ZSCAN and rebuilds the compound keys. Every operation borrows a connection from one
 * static pool and returns it by closing it in try-with-resources. The first constructor to run
 * creates that pool, and later instances reuse it whatever host or port they pass.
 */
package com.welbenex.ecs.xio;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;
import redis.clients.jedis.resps.Tuple;

public class RedisUtil {
    /**
     * Shared by all instances, so the host, port and pool settings of any constructor after the
     * first are ignored.
     */
    static JedisPool REDIS_POOL = null;
    boolean isLogEnabled = false;

    public RedisUtil(String host, int port, boolean logEnabled) {
        host = Objects.isNull(host) ? "redis://localhost" : host;
        port = port == 0 ? 6379 : port;
        this.isLogEnabled = logEnabled;
        log("Connecting to Redis(" + host + "," + port + ")");
        URI uri = URI.create(host + ":" + port);

        if (REDIS_POOL == null) {
            JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
            jedisPoolConfig.setTestWhileIdle(true);
            jedisPoolConfig.setMinIdle(1);
            REDIS_POOL = new JedisPool(jedisPoolConfig, uri);
        }
    }

    public RedisUtil(String host, int port) {
        host = Objects.isNull(host) ? "redis://localhost" : host;
        port = port == 0 ? 6379 : port;
        URI uri = URI.create(host + ":" + port);
        uri.getUserInfo();
        if (REDIS_POOL == null) {
            JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
            jedisPoolConfig.setTestWhileIdle(true);
            jedisPoolConfig.setMinIdle(1);
            // Only this constructor caps the pool at 10 connections; the logging constructor keeps
            // the JedisPoolConfig default.
            jedisPoolConfig.setMaxTotal(10);
            REDIS_POOL = new JedisPool(jedisPoolConfig, uri);
        }
    }

    private Jedis getConnection() {
        // The caller must close the returned Jedis to give it back to the pool.
        return REDIS_POOL.getResource();
    }

    public Map<String, String> fetchSetByKey(String key) {
        try (Jedis redis = getConnection()) {
            return redis.hgetAll(key);
        }
    }

    public String fetchSetByKey(String key, String field) {
        try (Jedis redis = getConnection()) {
            return redis.hget(key, field);
        }
    }

    public long insertSetByKey(String key, String field, String value) {
        try (Jedis redis = getConnection()) {
            // HSET reports how many fields were newly added: 1 for a new field, 0 when an existing
            // field is overwritten.
            return redis.hset(key, field, value);
        }
    }

    public List<String> getFetchByGeneric(String tableName, String key) {
        return getFetchByGeneric(tableName.getBytes(), key.getBytes());
    }

    public List<String> getFetchByGeneric(byte[] table, byte[] key) {
        final List<String> keys = new ArrayList<>();
        int cursor = 0;
        final ScanParams sp = new ScanParams();
        // COUNT is only a per-call hint; the loop still gathers every match.
        sp.count(1_000);
        // A key such as "user" becomes the glob "user*", so this is a prefix search over the index
        // members.
        sp.match(getMatchKey(key));
        List<String> collect;

        final byte[] tableNameWithSortedPrefix = appendPrefixToTableName(table);
        try (Jedis redis = getConnection()) {
            do {
                final ScanResult<Tuple> zscan =
                        redis.zscan(tableNameWithSortedPrefix,
                                String.valueOf(cursor).getBytes(),
                                sp);
                // Prefixing the table makes each result equal the compound key used by fetchByKey:
                // member "42" in table "orders" yields "orders42".
                final String tableName = table != null ? new String(table) : "";

                collect = zscan.getResult().stream()
                        .map(element -> tableName.concat(element.getElement()))
                        .collect(Collectors.toList());

                // Parse the next scan cursor; 0 means the scan is complete
                String stringCursor = zscan.getCursor();
                // Redis returns cursor "0" once the full iteration is done, which ends the loop.
                cursor = Integer.parseInt(stringCursor);
                keys.addAll(collect);
            } while (cursor > 0);
        }
        log("Fetch By Generic(table:" + new String(table) + " key:" + new String(key) + ") Size:" + keys.size());
        return keys;
    }

    public String insertByKey(String key, String value) {
        return this.insertByKey(null, key, value);
    }

    public String insertByKey(String tableName, String key, String value) {
        final byte[] tableNameByteArray = tableName != null ? tableName.getBytes() : null;
        final byte[] insertByKey = this.insertByKey(tableNameByteArray, key.getBytes(), value.getBytes());
        return new String(insertByKey);
    }

    public void insertByKey(byte[] key, byte[] value) {
        this.insertByKey(null, key, value);
    }

    public byte[] insertByKey(byte[] tableName, byte[] key, byte[] value) {
        // A null table becomes an empty prefix, so the compound key is the bare key and the index
        // set is just "SORTED_".
        if (tableName == null) tableName = new String("").getBytes();
        final byte[] keyCompound = appendBytes(tableName, key);
        log("Insert By (tableName:" + new String(tableName) + ",key:" + new String(key) + ") value:" + new String(keyCompound) + ")");

        try (Jedis redis = getConnection()) {
            // SET and ZADD are queued and applied together at EXEC, so the value and its index
            // entry are written as one step.
            Transaction multi = redis.multi();
            multi.set(keyCompound, value);

            final byte[] tableWithPrefix = appendPrefixToTableName(tableName);
            // Sorted-set members are unique, so re-inserting a key only moves its score to the
            // newer timestamp.
            multi.zadd(tableWithPrefix, System.nanoTime(), key);
            multi.exec();
            // Returns the compound key, not the value: insertByKey("t","k","v") gives "tk".
            return keyCompound;
        }
    }

    public String fetchByKey(String key) {
        return this.fetchByKey(null, key);
    }

    public String fetchByKey(String tableName, String key) {
        final byte[] tableNameByteArray = tableName != null ? tableName.getBytes() : null;
        final byte[] insertedKey = this.fetchByKey(tableNameByteArray, key.getBytes());
        // Redis GET yields null for a missing key, which is passed through as null.
        return insertedKey != null ? new String(insertedKey) : null;
    }

    public byte[] fetchByKey(byte[] key) {
        return this.fetchByKey(null, key);
    }

    public byte[] fetchByKey(byte[] tableName, byte[] key) {
        if (tableName == null) tableName = new String("").getBytes();
        log("Fetch By Key (tableName:" + new String(tableName) + ",key:" + new String(key) + ")");
        byte[] keyCompound = appendBytes(tableName, key);
        try (Jedis redis = getConnection()) {
            return redis.get(keyCompound);
        }
    }

    private byte[] getMatchKey(byte[] key) {
        String STAR = "*";
        // A null or empty key matches every member.
        if (key == null || key.length == 0) {
            return STAR.getBytes();
        }
        String keyAsString = new String(key);
        // A key already ending in "*" is used as is, so no second star is added.
        if (keyAsString.endsWith(STAR)) return key;

        byte[] matchingKey = new byte[key.length + STAR.getBytes().length];
        System.arraycopy(key, 0, matchingKey, 0, key.length);
        System.arraycopy(STAR.getBytes(), 0, matchingKey, key.length, STAR.getBytes().length);
        return matchingKey;
    }

    private byte[] appendBytes(byte[] tableName, byte[] key) {
        // No separator is inserted, so table "ab" with key "c" and table "a" with key "bc" both
        // give "abc".
        byte[] keyCompound = new byte[tableName.length + key.length];
        System.arraycopy(tableName, 0, keyCompound, 0, tableName.length);
        System.arraycopy(key, 0, keyCompound, tableName.length, key.length);
        return keyCompound;
    }

    private void log(String message) {
        if (isLogEnabled) {
            // Output goes to stdout; the two-argument constructor never sets the flag, so its
            // instances stay silent.
            System.out.println(message);
        }
    }

    private byte[] appendPrefixToTableName(byte[] tableName) {
        return appendBytes("SORTED_".getBytes(), tableName);
    }

}
