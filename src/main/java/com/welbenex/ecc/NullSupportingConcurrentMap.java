/*
 * Stores null keys and values in a ConcurrentHashMap by swapping null for a private sentinel on
 * the way in (mask) and back on the way out (unmask). Every operation delegates to the one backing
 * map, so a key mapped to null still shows in containsKey, while get returns null for it just as
 * for an absent key.
 */
package com.welbenex.ecc;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A ConcurrentMap that also holds null keys and null values (a ConcurrentHashMap refuses both):
 * RACLookup remembers a user or resource that was looked up and not found as a null value, so
 * containsKey tells a known miss from a name never looked up.
 */
public class NullSupportingConcurrentMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {

	/** Stands for null inside the backing map. */
	private static final Object NULL = new Object();

	/**
	 * Holds the sentinel, never a real null, as key and value alike; it is typed Object because it
	 * mixes K and V objects with the sentinel.
	 */
	private final ConcurrentHashMap<Object, Object> map = new ConcurrentHashMap<>();

	private static Object mask(Object o) {
		return o == null ? NULL : o;
	}

	@SuppressWarnings("unchecked")
	private static <T> T unmask(Object o) {
		// Only the exact sentinel instance becomes null; any other object passes through by an
		// unchecked cast.
		return o == NULL ? null : (T) o;
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(mask(key));
	}

	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(mask(value));
	}

	@Override
	public V get(Object key) {
		return unmask(map.get(mask(key)));
	}

	@Override
	public V put(K key, V value) {
		return unmask(map.put(mask(key), mask(value)));
	}

	@Override
	public V remove(Object key) {
		return unmask(map.remove(mask(key)));
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public V putIfAbsent(K key, V value) {
		return unmask(map.putIfAbsent(mask(key), mask(value)));
	}

	@Override
	public boolean remove(Object key, Object value) {
		// Masking both arguments lets remove(k, null) remove an entry whose stored value is null.
		return map.remove(mask(key), mask(value));
	}

	@Override
	public boolean replace(K key, V oldValue, V newValue) {
		return map.replace(mask(key), mask(oldValue), mask(newValue));
	}

	@Override
	public V replace(K key, V value) {
		return unmask(map.replace(mask(key), mask(value)));
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Map.Entry<K, V> next() {
						final Map.Entry<Object, Object> e = it.next();
						// Each entry is a snapshot of the current key and value; setValue writes
						// through to the backing map under the still-masked key e.getKey() and
						// then updates the snapshot.
						return new AbstractMap.SimpleEntry<K, V>(NullSupportingConcurrentMap.<K>unmask(e.getKey()),
								NullSupportingConcurrentMap.<V>unmask(e.getValue())) {
							private static final long serialVersionUID = 1L;

							@Override
							public V setValue(V value) {
								map.put(e.getKey(), mask(value));
								return super.setValue(value);
							}
						};
					}

					@Override
					public void remove() {
						it.remove();
					}
				};
			}

			@Override
			public int size() {
				return map.size();
			}

			@Override
			public void clear() {
				map.clear();
			}
		};
	}
}
