/*
 * Stores Redis string values under a compound key made of an optional table name followed by the
 * key, and records each inserted key in a sorted set named "SORTED_" plus the table name, scored
 * by System.nanoTime(). getFetchByGeneric scans that sorted set with a match pattern and rebuilds
 * compound keys from its members, so its results can be passed to fetchByKey. The hash helpers
 * wrap HGETALL, HGET and HSET directly. Every instance shares one static JedisPool, built by
 * whichever constructor first finds it null; each method borrows a connection and returns it by
 * closing it in try-with-resources.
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
     * Shared by all instances; once set, later constructors with another host or port reuse this
     * pool unchanged.
     */
    static JedisPool REDIS_POOL;

    /**
     * When true, log writes messages to standard output; the two-argument constructor leaves it
     * false.
     */
    boolean isLogEnabled;

    public RedisUtil(String host, int port, boolean logEnabled){

        host = Objects.isNull(host)? "redis://localhost" : host;
        port = port == 0? 6379 : port;
        this.isLogEnabled = logEnabled;
        log("Connecting to Redis("+host+","+port+")");

        URI uri = URI.create(host + ":" + port);

        // Keeps at least one idle connection that is tested while idle; this constructor leaves
        // the pool's total size at the JedisPoolConfig default.
        if (REDIS_POOL == null) {
            final JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
            jedisPoolConfig.setTestWhileIdle(true);
            jedisPoolConfig.setMinIdle(1);
            REDIS_POOL = new JedisPool(jedisPoolConfig, uri);
        }
    }

    public RedisUtil(String host, int port){

        host = Objects.isNull(host)? "redis://localhost" : host;
        port = port == 0? 6379 : port;

        URI uri = URI.create(host + ":" + port);
        uri.getUserInfo();
        if (REDIS_POOL == null) {
            final JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
            jedisPoolConfig.setTestWhileIdle(true);
            jedisPoolConfig.setMinIdle(1);
            // Unlike the logging constructor, this one caps the pool at 10 connections.
            jedisPoolConfig.setMaxTotal(10);
            REDIS_POOL = new JedisPool(jedisPoolConfig, uri);
        }
    }

    /**
     * The borrowed connection goes back to the pool only when closed, so callers wrap it in
     * try-with-resources.
     */
    private Jedis getConnection()  {
       return REDIS_POOL.getResource();
    }

    public Map<String, String> fetchSetByKey(String key){
        try (Jedis redis = getConnection()) {
            Map<String, String> hgetAll = redis.hgetAll(key);
            return hgetAll;
        }
    }

    public String fetchSetByKey(String key, String field){
        try (Jedis redis = getConnection()) {
            return redis.hget(key, field);
        }
    }

    /**
     * Returns the HSET count of newly created fields: 1 for a new field, 0 when an existing field
     * is overwritten.
     */
    public long insertSetByKey(String key, String field, String value){
        try (Jedis redis = getConnection()) {
            return redis.hset(key, field, value);
        }
    }

    public List<String> getFetchByGeneric(String tableName, String key){
        return getFetchByGeneric(tableName.getBytes(),key.getBytes());
    }

    /**
     * Loops ZSCAN until Redis returns cursor 0, which marks a complete pass; the count of 1000 is
     * only a per-call hint. Example: table "t" and pattern "a*" scan "SORTED_t", and member "abc"
     * yields "tabc".
     */
    public List<String> getFetchByGeneric(byte[] table, byte[] key){
        List<String> keys = new ArrayList<>();
        int cursor = 0;
        ScanParams sp = new ScanParams();
        sp.count(1000);
        sp.match(key);
        byte[] tableNameWithSortedPrefix = appendPrefixToTableName(table);

        try (Jedis redis = getConnection()) {
            do {
                ScanResult<Tuple> zscan = redis.zscan(tableNameWithSortedPrefix, String.valueOf(cursor).getBytes(), sp);
                String tableName = table != null ? new String(table) : "";
                // Prepends the table name because members hold bare keys while values are stored
                // under table name plus key.
                List<String> collect = zscan.getResult().stream().map(t -> tableName.concat(t.getElement())).collect(Collectors.toList());
                cursor = Integer.parseInt(zscan.getCursor());
                keys.addAll(collect);
            }while(cursor > 0);
        }
        log("Fetch By Generic(table:"+new String(table)+" key:"+new String(key)+") Size:"+keys.size());
        return keys;
    }

    public String insertByKey(String key, String value){
        return insertByKey((String) null, key, value);
    }

    /**
     * A null table name means no prefix; strings become bytes in the platform default charset, and
     * the compound key is returned as text.
     */
    public String insertByKey(String tableName, String key, String value){
        byte[] tableNameByteArray = tableName != null ? tableName.getBytes() : null;
        byte[] insertByKey = insertByKey(tableNameByteArray, key.getBytes(), value.getBytes());
        return new String(insertByKey);
    }
    public void insertByKey(byte[] key, byte[] value){
        insertByKey((byte[]) null, key, value);
    }

    /**
     * MULTI queues SET and ZADD so EXEC runs both together. Example: table "t" and key "k" store
     * the value at "tk" and add member "k" to "SORTED_t"; with no table, the member goes into
     * "SORTED_".
     */
    public byte[] insertByKey(byte[] tableName, byte[] key, byte[] value){

        // An empty table name makes appendBytes return the key unchanged.
        tableName = tableName == null ? new String("").getBytes() : tableName;

        byte[] keyCompound = appendBytes(tableName, key);

        log("Insert By (tableName:"+new String(tableName) +",key:"+new String(key)+") value:"+new String(keyCompound)+")");

        try (Jedis redis = getConnection()) {
            Transaction multi = redis.multi();
            multi.set(keyCompound, value);
            byte[] tableWithPrefix = appendPrefixToTableName(tableName);
            multi.zadd(tableWithPrefix, System.nanoTime(), key);
            multi.exec();
            return keyCompound;
        }
    }


    public String fetchByKey(String key){
        return fetchByKey((String) null, key);
    }

    /**
     * Returns null when Redis holds no value for the compound key.
     */
    public String fetchByKey(String tableName, String key){
        byte[] tableNameByteArray = tableName != null ? tableName.getBytes() : null;
        byte[] insertedKey = fetchByKey(tableNameByteArray, key.getBytes());
        return insertedKey != null ? new String(insertedKey) : null;
    }

    public byte[] fetchByKey(byte[] key){
        return fetchByKey((byte[]) null, key);
    }

    /**
     * Builds the same compound key as insertByKey, so fetchByKey("t","k") reads what
     * insertByKey("t","k",v) wrote.
     */
    public byte[] fetchByKey(byte[] tableName, byte[] key){
        tableName = tableName == null ? new String("").getBytes() : tableName;
        log("Fetch By Key (tableName:"+new String(tableName) +",key:"+new String(key)+")");

        byte[] keyCompound = appendBytes(tableName, key);
        try (Jedis redis = getConnection()) {
            return redis.get(keyCompound);
        }
    }

    //Unused
    private byte[] getMatchKey(byte[] key){
        final String STAR = "*";
        if(key == null || key.length == 0){
            return STAR.getBytes();
        }

        String keyAsString = new String(key);
        if(keyAsString.endsWith(STAR)){
            return key;
        }

        byte[] matchingKey = new byte[key.length + STAR.getBytes().length];
        System.arraycopy(key, 0, matchingKey, 0, key.length);
        System.arraycopy(STAR.getBytes(), 0, matchingKey, key.length, STAR.getBytes().length);

        return matchingKey;
    }

    /**
     * Both arrays must be non-null; the result is a new array with tableName first, for example
     * "SORTED_" and "t" give "SORTED_t".
     */
    private byte[] appendBytes(byte[] tableName, byte[] key){

        int tableNameLength = tableName.length;
        int keyLength = key.length;

        byte[] keyCompound = new byte[tableNameLength + keyLength];
        System.arraycopy(tableName, 0, keyCompound, 0, tableNameLength);
        System.arraycopy(key, 0, keyCompound, tableNameLength, keyLength);

        return keyCompound;
    }

    private void log(String message){
        if(isLogEnabled){
            System.out.println(message);
        }
    }

    /**
     * Names the sorted set that indexes one table's keys.
     */
    private byte[] appendPrefixToTableName(byte[] tableName){
        return appendBytes("SORTED_".getBytes(), tableName);
    }
}
