package com.welbenex.ecs.util;

import java.util.Comparator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * A map of intervals (for example items by address and length): entries are kept in order of
 * their start, and overlapMap gives every entry that overlaps a given interval.
 *
 * @param <K> the interval
 * @param <V> the value
 */
public class IntervalMap<K, V> {
    private final Comparator<K> start;
    private final Comparator<K> overlap;
    private final TreeMap<K, V> map;

    /**
     * @param start orders intervals by start (then length), equal only for the same interval
     * @param max orders intervals by end
     * @param overlap 0 when two intervals overlap
     * @param extent compares a start with the end of another interval
     */
    public IntervalMap(Comparator<K> start, Comparator<K> max, Comparator<K> overlap, Comparator<K> extent) {
        this.start = start;
        this.overlap = overlap;
        // Keys are told apart by the start comparator alone, so a put with a key that compares
        // equal replaces the stored value.
        this.map = new TreeMap<>(start);
    }

    public V get(K key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    public V remove(K key) {
        return map.remove(key);
    }

    /** The entries whose intervals overlap key, in order of start. */
    public NavigableMap<K, V> overlapMap(K key) {
        // This scans every entry, so the cost grows with the map. The result is a new TreeMap, so
        // changing it leaves this map alone.
        TreeMap<K, V> result = new TreeMap<>(start);
        for (Map.Entry<K, V> e : map.entrySet())
            if (overlap.compare(e.getKey(), key) == 0)
                result.put(e.getKey(), e.getValue());
        return result;
    }
}
