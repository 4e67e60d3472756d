package com.welbenex.etp.transaction.link;

/**
 * Settings of a transaction: keys looked up by name (deploy properties, servlet or bean
 * settings, values set while the request runs).
 */
public interface Environment {

	/**
	 * In DefaultEnvironment a null or absent key answers null.
	 */
	Object get(Object key);

	Object put(Object key, Object value);

	Object remove(Object key);

	/**
	 * All settings as "key=value, key=value" (for diagnostics).
	 */
	String getAllEnvironmentKeyValuePairs();
}
