/*
 * Keeps transaction settings only in a concurrent in-memory map. get, put and remove treat a null
 * key as absent and return null, because ConcurrentHashMap accepts no null keys.
 */
package com.welbenex.etp.transaction.link;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An environment that keeps its settings in memory only.
 */
public class DefaultEnvironment implements Environment {

	private final Map<Object, Object> properties = new ConcurrentHashMap<Object, Object>();

	public DefaultEnvironment() {
	}

	public Object get(Object key) {
		return key == null ? null : properties.get(key);
	}

	/**
	 * A null value removes the key.
	 */
	public Object put(Object key, Object value) {
		if (key == null) {
			return null;
		}
		// ConcurrentHashMap holds no null values either, so storing null is turned into a removal
		// that returns the old value.
		if (value == null) {
			return properties.remove(key);
		}
		return properties.put(key, value);
	}

	public Object remove(Object key) {
		return key == null ? null : properties.remove(key);
	}

	public String getAllEnvironmentKeyValuePairs() {
		StringBuilder result = new StringBuilder();
		for (Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Object, Object> e = it.next();
			result.append(e.getKey()).append('=').append(e.getValue());
			// The separator goes only between entries: entries a=1 and b=2 give "a=1, b=2" in the
			// map's iteration order, and an empty map gives "".
			if (it.hasNext()) {
				result.append(", ");
			}
		}
		return result.toString();
	}
}
