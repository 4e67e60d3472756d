package com.welbenex.ecs.api;

/**
 * A transaction environment that keeps named objects for the programs that run in it.
 */
public interface IEnvironment {
    Object get(Object key);

    /**
     * Keys and values are untyped, so callers must cast what get returns.
     */
    Object put(Object key, Object value);

    Object remove(Object key);
}
