package com.welbenex.ecs.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map keyed by a list of subscripts: one nested map level per dimension, the last level holding
 * the values. The table elements of a subscripted item are kept here.
 */
public class MultiMap {
    private final boolean synchronize;
    private final int[] maxIndexes;
    private Map<Integer, Object> map;

    public MultiMap(boolean synchronize, int[] maxIndexes) {
        this.synchronize = synchronize;
        this.maxIndexes = maxIndexes;
        this.map = newMap();
    }

    private Map<Integer, Object> newMap() {
        return synchronize ? java.util.Collections.synchronizedMap(new HashMap<>()) : new HashMap<>();
    }

    public Map<Integer, Object> getMap() {
        return map;
    }

    /** The value stored at the subscripts, or null. */
    @SuppressWarnings("unchecked")
    public Object get(int... index) {
        Map<Integer, Object> m = map;
        for (int i = 0; i < index.length - 1; i++) {
            Object o = m.get(index[i]);
            if (!(o instanceof Map))
                return null;
            m = (Map<Integer, Object>) o;
        }
        // With fewer subscripts than the map's depth, this returns the inner map instead of a
        // value.
        return m.get(index[index.length - 1]);
    }

    /** Stores the value at the subscripts. */
    @SuppressWarnings("unchecked")
    public void put(Object value, int... index) {
        Map<Integer, Object> m = map;
        for (int i = 0; i < index.length - 1; i++) {
            Object o;
            // The level is looked up and created under the parent map's lock, so two writers
            // cannot each install a different map for the same subscript.
            // Collections.synchronizedMap locks on the map itself, so this block shares that lock.
            synchronized (m) {
                o = m.get(index[i]);
                if (!(o instanceof Map)) {
                    o = newMap();
                    m.put(index[i], o);
                }
            }
            m = (Map<Integer, Object>) o;
        }
        m.put(index[index.length - 1], value);
    }

    public int[] getMaxIndexes() {
        return maxIndexes;
    }

    public void clear() {
        map.clear();
    }
}
