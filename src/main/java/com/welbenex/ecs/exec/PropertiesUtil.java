package com.welbenex.ecs.exec;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Static helpers for loading properties files and reading or rewriting their entries. The private
 * constructor prevents instances.
 */
public class PropertiesUtil {

	private static final String PGM = "PropertiesUtil";
	private static final boolean THROW_ON_LOAD_FAILURE = true;
	private static final boolean IS_DEBUG = false;

	private PropertiesUtil() {
		// inhibit
	}

	/**
	 * <p>
	 * Load the named properties file as a resource of the given classloader, or
	 * of the system classloader if none is given. If that fails, try the file
	 * system: the name itself, then under workdir, resources and ../resources.
	 * <p>
	 * 
	 * @param filename properties file name assumed to be in the root of the
	 *                 classloader path, but other paths may be specified if
	 *                 necessary, for example <code>foo/bar.properties</code> may
	 *                 be used if the file is in a subfolder of the classloader
	 *                 root.
	 * @param loader   classloader to search, or null for the system classloader.
	 * @return properties object with file data.
	 * @throws IllegalArgumentException if the name is null or the file cannot be
	 *                                  loaded.
	 */
	public static Properties loadProperties(String filename, ClassLoader loader) {
		if (filename == null) {
			throw new IllegalArgumentException("null input: name");
		}

		Properties result = null;
		InputStream in = null;

		try {
			// A null loader means the system classloader is searched.
			if (loader == null) {
				loader = ClassLoader.getSystemClassLoader();
			}
			in = loader.getResourceAsStream(filename);
			if (in != null) {
				result = new Properties();
				// Any failure while reading a found resource throws IllegalArgumentException rather
				// than falling back to the file system.
				result.load(in); // Can throw IOException
			}
		} catch (Exception e) {
			System.out.println("Error in program " + PropertiesUtil.PGM + "\n");
			e.printStackTrace();
			throw new IllegalArgumentException("could not load [" + filename + "]" + " as a classloader resource", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable ignore) {
				}
			}
		}
		// Try underlying file system
		if (result == null) {
			// Reached only when the resource was not found. Paths are relative to the working
			// directory and are tried in order: name, workdir/name, resources/name,
			// ../resources/name. Each try starts with a new Properties object, so a partly read
			// file is dropped.
			try {
				in = new FileInputStream(new File(filename));
				result = new Properties();
				result.load(in); // Can throw IOException
				in.close();
			} catch (Exception e) {
				try {
					in = new FileInputStream(new File("workdir" + File.separator + filename));
					result = new Properties();
					result.load(in); // Can throw IOException
					in.close();
				} catch (Exception f) {
					try {
						in = new FileInputStream(new File("resources" + File.separator + filename));
						result = new Properties();
						result.load(in); // Can throw IOException
						in.close();
					} catch (Exception g) {
						try {
							in = new FileInputStream(
									new File(".." + File.separator + "resources" + File.separator + filename));
							result = new Properties();
							result.load(in); // Can throw IOException
							in.close();
						} catch (Exception h) {
							result = null;
						}
					}
				}
			}
		}

		// THROW_ON_LOAD_FAILURE is true, so this method never returns null.
		if (result == null) {
			if (THROW_ON_LOAD_FAILURE) {
				throw new IllegalArgumentException("could not load [" + filename + "]" + " as a classloader resource");
			}
		}
		return result;
	}

	public static Properties loadProperties(String name) {
		// If the context classloader is null, the overload falls back to the system classloader.
		return loadProperties(name, Thread.currentThread().getContextClassLoader());
	}

	// ---------------------------------------------------------------------------
	// List the values, minus the value prefix, of the properties whose key and
	// value start with the given strings.
	//
	public static ArrayList<String> listValues(final Properties prop, final String keyStart, final String valueStart) {
		String func = ".listValues(P,S,S)";
		ArrayList<String> list = null;
		final int keyLength = keyStart.length();
		final int valueLength = valueStart.length();

		String key;
		String value;
		list = new ArrayList<String>();
		final Set<Map.Entry<Object, Object>> set = prop.entrySet();
		final Iterator<Map.Entry<Object, Object>> its = set.iterator();
		Map.Entry<Object, Object> ele;
		// Entries come in Hashtable iteration order, not file order.
		while (its.hasNext()) {
			ele = its.next();
			key = (String) ele.getKey();
			// Prefixes are compared ignoring case, and strings shorter than a prefix are skipped.
			// An empty prefix matches everything. Keys and values must be Strings or the cast
			// throws. For example, db.url=jdbc:x with prefixes DB. and JDBC: yields x.
			if (key.length() >= keyLength && keyStart.equalsIgnoreCase(key.substring(0, keyLength))) {
				value = (String) ele.getValue();
				if (value.length() >= valueLength && valueStart.equalsIgnoreCase(value.substring(0, valueLength))) {
					{
						list.add(value.substring(valueLength));
					}
				}
			}
		}
		return list;
	}

	// ---------------------------------------------------------------------------
	// List the keys, minus the key prefix, of the properties whose key and
	// value start with the given strings.
	//
	public static ArrayList<String> listKeys(final Properties prop, final String keyStart, final String valueStart) {
		String func = ".listKeys(P,S,S)";
		ArrayList<String> list = null;
		final int keyLength = keyStart.length();
		final int valueLength = valueStart.length();

		String key;
		String value;
		list = new ArrayList<String>();
		final Set<Map.Entry<Object, Object>> set = prop.entrySet();
		final Iterator<Map.Entry<Object, Object>> its = set.iterator();
		Map.Entry<Object, Object> ele;
		while (its.hasNext()) {
			ele = its.next();
			key = (String) ele.getKey();
			if (key.length() >= keyLength && keyStart.equalsIgnoreCase(key.substring(0, keyLength))) {
				value = (String) ele.getValue();
				if (value.length() >= valueLength && valueStart.equalsIgnoreCase(value.substring(0, valueLength))) {
					{
						// With the same example, this yields url.
						list.add(key.substring(keyLength));
					}
				}
			}
		}
		return list;
	}

	// --------------------------------------------------------------------------
	// Regular expressions used in swapping properties with Environment variables.
	// --------------------------------------------------------------------------
	//
	private static final Pattern PATTERN_ALL_PERCENT_SIGNS = Pattern.compile("%+");
	private static final Pattern PATTERN_ALL_DOT_CHARS = Pattern.compile("\\.+");
	private static final Pattern PATTERN_START_END_PERCENT_SIGNS = Pattern.compile("^%.*%$");

	// ---------------------------------------------------------------------------
	// Swap any properties begin %xxx% with environment variable name xxx.
	// e.g. the property "srcdir" = "valueOfProject#%baseDir%.aaa.bbb"
	// and environment variable "baseDir" = "/home/user"
	// will result new property "srcdir" = "valueOfProject#/home/user.aaa.bbb"
	//
	public static Properties swapProperties(Properties props) {

		String key;
		String val;
		String newval;
		String env_key = "";
		boolean found;
		int start;
		int end;

		// The given object is updated in place and also returned.
		Enumeration<Object> subs = props.keys();
		while (subs.hasMoreElements()) {
			key = (String) subs.nextElement();
			val = props.getProperty(key);

			// A value that starts and ends with % is treated as one name with every % removed, so
			// "%A%/%B%" looks up "A/B".
			if (PATTERN_START_END_PERCENT_SIGNS.matcher(val).matches()) {
				env_key = PATTERN_ALL_PERCENT_SIGNS.matcher(val).replaceAll("");
			} else {
				found = false;
				// Only the first %...% pair is used. In "x%A%y%B%" only A is looked up, and %B% is
				// left as it is.
				start = val.indexOf("%");
				if (start != -1) {
					env_key = val.substring(start + 1);
					end = env_key.indexOf("%");
					if (end != -1) {
						env_key = env_key.substring(0, end);
						found = true;
					}
				}
				if (!found) // The key becomes env_key. AA.BB.CC_DD --> AA_BB_CC_DD
				{
					env_key = PATTERN_ALL_DOT_CHARS.matcher(key).replaceAll("_");
					val = "%" + env_key + "%"; // the whole value is replaced when the variable is set
				}
			}

			// If the variable is unset, the property keeps its value.
			newval = System.getenv(env_key);

			if (newval != null) {
				// Every occurrence of %name% is replaced, not only the first.
				val = val.replace("%" + env_key + "%", newval);
				props.setProperty(key, val);
			}
		}

		return props;
	}

}
