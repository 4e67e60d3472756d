package com.welbenex.pgm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runtime of the batch utility programs. A JCL step starts a utility as
 * {@code java -D<ddname>=<path> ... com.welbenex.pgm.<NAME> <PARM words>}: every DD arrives as a
 * lower-case system property (with {@code <dd>.disp}, {@code <dd>.recfm} ... beside it), SYSIN is
 * standard input and SYSOUT standard output. Utils reads the PARM and the DDs, the control cards,
 * the utility property files ({@code <name>.properties}) and writes the HCInnnx messages.
 */
public class Utils {

	/** Status of a DD as the step allocated it ({@code -D<dd>.disp=}). */
	public enum Disp { NEW, OLD, MOD }

	/** Message output of the running utility (SYSPRINT, SYSTSPRT ...). */
	public static PrintStream SYSPRINT = System.out;
	/** Control card input of the running utility (SYSIN, SYSTSIN ...). */
	public static InputStream SYSIN = System.in;
	/** Control cards read by readControlCards. */
	public static LinkedList<String> ControlCards = new LinkedList<String>();
	/** PARM words given to the program. */
	public static LinkedList<String> UtilArgs = new LinkedList<String>();
	/** DD named by PARMDD= (JES2/JES3), null when the PARM is given inline. */
	public static String ParmDD = null;

	/** The -D argument that names a file holding the step's -D arguments, one a line. */
	private static final String SYSTEM_ENV_ARGS = "SYSTEMENVARGS";
	/** Prefixes of DD paths that name the access method rather than the file. */
	private static final Pattern PROTOCOL = Pattern.compile("^([A-Z][A-Z0-9]+):(.*)$");
	/** Keys passed as -D that are not DDs. */
	private static final Set<String> NOT_DD = new HashSet<String>(java.util.Arrays.asList(
			"currentjobid", "currentjobtype", "sysinfound", "debug", "sysoutexplicit", "parmdd"));

	private static Properties utilProperties = null;
	private static File utilPropertiesFile = null;
	private static Properties ebpProperties = null;
	private static long ebpPropertiesModified = 0;
	private static Properties messages = null;
	private static final Set<String> openedOutputs = new HashSet<String>();
	private static final Deque<Object[]> stack = new ArrayDeque<Object[]>();

	// ------------------------------------------------------------------ arguments and DDs

	/**
	 * Reads the PARM words into UtilArgs. A {@code -DSYSTEMENVARGS=file} argument set (used when a
	 * step has too many DDs for one command line) is loaded into the system properties first.
	 */
	public static void parseArgs(String[] args) {
		String envArgs = System.getProperty(SYSTEM_ENV_ARGS);
		if (envArgs != null) {
			try {
				for (String line : Files.readAllLines(new File(envArgs).toPath())) {
					// Only "-Dkey=value" lines count; "-Dsysut1=/d/a" sets sysut1 to "/d/a", and
					// "-Dflag" sets flag to an empty value.
					if (line.startsWith("-D")) {
						int eq = line.indexOf('=');
						if (eq > 2) System.setProperty(line.substring(2, eq), line.substring(eq + 1));
						else System.setProperty(line.substring(2), "");
					}
				}
			} catch (IOException e) {
				log(true, "HCI001E", "Cannot read " + envArgs + ": " + e.getMessage());
			}
		}
		// UtilArgs is replaced on every call; null and empty words are dropped.
		UtilArgs = new LinkedList<String>();
		if (args != null) {
			for (String a : args) {
				if (a != null && !a.isEmpty()) UtilArgs.add(a);
			}
		}
		// The lower-case key wins when both spellings are given.
		String parmdd = System.getProperty("parmdd", System.getProperty("PARMDD"));
		ParmDD = (parmdd == null || parmdd.isEmpty()) ? null : parmdd;
	}

	/** DD name (lower case) to path for every DD the step passed. */
	public static HashMap<String, String> getDDNames() {
		HashMap<String, String> dds = new HashMap<String, String>();
		Properties sys = System.getProperties();
		for (String key : sys.stringPropertyNames()) {
			// Keys with a dot are DD attributes (sysut1.disp), so only plain lower-case names are
			// taken as DDs.
			if (key.isEmpty() || key.indexOf('.') >= 0 || key.indexOf('-') >= 0 || key.indexOf('~') >= 0) continue;
			if (!key.equals(key.toLowerCase()) || NOT_DD.contains(key)) continue;
			String value = sys.getProperty(key);
			if (value == null || value.isEmpty()) continue;
			// The value must look like a path: it holds a separator, has an access prefix such as
			// "MF:", or names an existing file. "-Dsysut1=data.txt" counts only when data.txt
			// exists.
			if (value.indexOf('/') >= 0 || value.indexOf('\\') >= 0 || PROTOCOL.matcher(value).matches()
					|| new File(value).exists()) {
				dds.put(key, value);
			}
		}
		return dds;
	}

	/** Path given for a DD, null when the step has no such DD. */
	public static String getDSNPath(String ddName) {
		if (ddName == null) return null;
		// The lower-case name is tried first, then the name as given.
		String path = System.getProperty(ddName.toLowerCase());
		if (path == null) path = System.getProperty(ddName);
		return (path == null || path.isEmpty()) ? null : path;
	}

	/** Path of the first DD (in name order) whose name starts with the prefix. */
	public static String getDSNPathStartingWith(String prefix) {
		// Sorting makes the choice repeatable: with sortin01 and sortin02, prefix "SORTIN" gives
		// sortin01.
		TreeMap<String, String> sorted = new TreeMap<String, String>(getDDNames());
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			if (e.getKey().startsWith(prefix.toLowerCase())) return e.getValue();
		}
		return null;
	}

	/** Status of a DD ({@code <dd>.disp}); SHR counts as OLD, no status as NEW. */
	public static Disp getDisp(String ddName) {
		String disp = System.getProperty(ddName.toLowerCase() + ".disp");
		if (disp == null) return Disp.NEW;
		switch (disp.trim().toLowerCase()) {
		case "mod": return Disp.MOD;
		case "old":
		case "shr": return Disp.OLD;
		// Any unknown status is taken as NEW.
		default: return Disp.NEW;
		}
	}

	/** Sets the status of a DD for the rest of the step. */
	public static void addDisp(String ddName, String disp) {
		System.setProperty(ddName.toLowerCase() + ".disp", disp.toLowerCase());
		// Dropping the DD from openedOutputs lets the next open follow the new status instead of
		// appending because of an earlier open.
		openedOutputs.remove(ddName.toLowerCase());
	}

	/** The file of a DD path without its access protocol ("MF:", "IBMV:" ...). */
	private static String fileOf(String path) {
		Matcher m;
		while ((m = PROTOCOL.matcher(path)).matches()) path = m.group(2);
		return path;
	}

	/**
	 * Opens a DD for input; concatenated datasets (path+path) are read one after the other.
	 * @return the DD's stream, or the given default when the step has no such DD (null if it
	 * cannot be opened)
	 */
	public static InputStream setupDD(String ddName, InputStream dflt) {
		String path = getDSNPath(ddName);
		if (path == null) return dflt;
		try {
			Vector<InputStream> parts = new Vector<InputStream>();
			for (String one : path.split("\\+")) {
				// Empty pieces ("a++b") are skipped; the pieces are read in their order.
				if (!one.isEmpty()) parts.add(new FileInputStream(fileOf(one)));
			}
			// A single dataset is returned directly, without a sequence wrapper.
			if (parts.size() == 1) return parts.get(0);
			return new SequenceInputStream(parts.elements());
		} catch (IOException e) {
			log(true, "HCI250E", ddName.toUpperCase(), path);
			return dflt;
		}
	}

	/**
	 * Opens a DD for output. DISP=MOD, or a second open of the same DD in this step, appends.
	 * @return the DD's stream, or the given default when the step has no such DD
	 */
	public static PrintStream setupDD(String ddName, PrintStream dflt) {
		String path = getDSNPath(ddName);
		if (path == null) return dflt;
		String dd = ddName.toLowerCase();
		// The DD appends when it is DISP=MOD, or when this step has already opened it, so that a
		// second writer does not truncate the first one's output.
		boolean append = getDisp(dd) == Disp.MOD || openedOutputs.contains(dd);
		try {
			// Only the first dataset of a concatenation is written.
			File f = new File(fileOf(path.split("\\+")[0]));
			if (f.getParentFile() != null) f.getParentFile().mkdirs();
			// Auto-flush is on, so each println reaches the file at once.
			PrintStream ps = new PrintStream(new FileOutputStream(f, append), true, charset().name());
			// The DD is recorded only after it has opened.
			openedOutputs.add(dd);
			return ps;
		} catch (IOException e) {
			log(true, "HCI250E", ddName.toUpperCase(), path);
			return dflt;
		}
	}

	private static Charset charset() {
		String cs = System.getProperty("ebp.charset");
		try {
			// An unknown or malformed charset name falls back to the platform default.
			if (cs != null && !cs.isEmpty()) return Charset.forName(cs);
		} catch (Exception e) {
			// unknown charset: default
		}
		return Charset.defaultCharset();
	}

	/** The step's JCL cards (file sort.jcl in the working directory), null when there is none. */
	public static String[] getJCLCards() {
		File f = new File("sort.jcl");
		if (!f.canRead()) return null;
		try {
			return Files.readAllLines(f.toPath(), charset()).toArray(new String[0]);
		} catch (IOException e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ control cards

	public static void readControlCards() {
		readControlCards(true, true);
	}

	/** @param upperCase translate the cards to upper case */
	public static void readControlCards(boolean upperCase) {
		readControlCards(upperCase, true);
	}

	/**
	 * Reads SYSIN into ControlCards, skipping blank lines.
	 * @param upperCase translate the cards to upper case
	 * @param clear drop the cards read before; false appends (a PARM already in ControlCards)
	 */
	public static void readControlCards(boolean upperCase, boolean clear) {
		// With clear false, cards are added after those already present.
		if (clear || ControlCards == null) ControlCards = new LinkedList<String>();
		if (SYSIN == null) return;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(SYSIN, charset()));
			String line;
			while ((line = in.readLine()) != null) {
				// Blank lines are dropped; other lines keep their spacing.
				if (line.trim().isEmpty()) continue;
				ControlCards.add(upperCase ? line.toUpperCase() : line);
			}
		} catch (IOException e) {
			log(true, "HCI001E", "Cannot read control cards: " + e.getMessage());
		}
	}

	/** Lists the given lines, or all control cards when null, on SYSPRINT. */
	public static void echoControlCards(List<String> lines) {
		for (String s : (lines == null ? ControlCards : lines)) {
			log(false, "HCI204I", s);
		}
	}

	// ------------------------------------------------------------------ messages

	/**
	 * Writes a message to SYSPRINT: its id and its text from the message table (a String.format
	 * pattern) filled with the parameters, or the id and the parameters when the table has no
	 * text for it. With console the message goes to standard error as well.
	 */
	public static void log(boolean console, String msgId, Object... parms) {
		StringBuilder sb = new StringBuilder(msgId == null ? "" : msgId);
		String pattern = msgId == null ? null : messages().getProperty(msgId);
		boolean formatted = false;
		// With a table entry the parameters fill the pattern. If they do not fit the pattern, the
		// raw pattern is written and the parameters are appended after it.
		if (pattern != null) {
			try {
				sb.append(' ').append(String.format(java.util.Locale.ROOT, pattern, parms == null ? new Object[0] : parms));
				formatted = true;
			} catch (java.util.IllegalFormatException e) {
				sb.append(' ').append(pattern);
			}
		}
		// Without a table entry the parameters follow the id: log(false, "X", "a", 3) writes "X a
		// 3".
		if (!formatted && parms != null) {
			for (Object p : parms) sb.append(' ').append(p);
		}
		String msg = sb.toString();
		PrintStream out = SYSPRINT == null ? System.out : SYSPRINT;
		out.println(msg);
		out.flush();
		// When SYSPRINT is already standard error, the message is not written a second time.
		if (console && out != System.err) System.err.println(msg);
	}

	/** The message table: messages.properties in the EBP home, else the one on the class path. */
	private static synchronized Properties messages() {
		// The table is read once per process; if none was found it stays empty and later messages
		// show only their parameters.
		if (messages == null) {
			Properties p = new Properties();
			File f = new File(home(), "messages.properties");
			// A readable file in the EBP home is preferred over the class path copy; with neither,
			// the stream is null and the table stays empty.
			try (InputStream in = f.canRead() ? new FileInputStream(f) : Utils.class.getResourceAsStream("/ebp/messages.properties")) {
				if (in != null) p.load(new InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
			} catch (IOException e) {
				// no table: messages show their parameters
			}
			messages = p;
		}
		return messages;
	}

	public static void welcome(String name) {
		log(false, "HCI001I", name + " STARTED " + new java.util.Date());
	}

	public static void goodBye(String name, int rc) {
		log(false, "HCI001I", name + " ENDED, RC=" + rc);
		if (SYSPRINT != null) SYSPRINT.flush();
	}

	// ------------------------------------------------------------------ properties

	/** The EBP home: ebp.home, else the EBPHOME or ebppropdir environment variable, else the working directory. */
	private static String home() {
		String home = System.getProperty("ebp.home");
		if (home == null || home.isEmpty()) home = System.getenv("EBPHOME");
		if (home == null || home.isEmpty()) home = System.getenv("ebppropdir");
		return home == null || home.isEmpty() ? System.getProperty("user.dir") : home;
	}

	/** The EBP settings (ebp.properties in the EBP home), read again when the file changes. */
	private static synchronized Properties ebpProperties() {
		File f = new File(home(), "ebp.properties");
		// The settings are read again whenever the file's modification time changes. A missing
		// file reports 0, which matches the stored value, so it is not retried on every call.
		if (ebpProperties == null || f.lastModified() != ebpPropertiesModified) {
			ebpProperties = new Properties();
			ebpPropertiesModified = f.lastModified();
			if (f.canRead()) {
				try (InputStream in = new FileInputStream(f)) {
					ebpProperties.load(new InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
					// System properties then override the file's values, and ${name} references
					// are expanded.
					swapProperties(ebpProperties);
				} catch (IOException e) {
					log(true, "HCI001E", "Cannot read " + f + ": " + e.getMessage());
				}
			}
		}
		return ebpProperties;
	}

	/** A setting: system property first, then the EBP settings. */
	public static String getProperty(String key) {
		String v = System.getProperty(key);
		if (v == null) v = ebpProperties().getProperty(key);
		return v;
	}

	/** An EBP setting by its name without the "ebp." prefix (pythoncommand, ...). */
	public static String getPropertyString(String name) {
		// The ebp.-prefixed key wins over the bare name.
		String v = getProperty("ebp." + name);
		return v == null ? getProperty(name) : v;
	}

	/**
	 * Values given as system properties replace those of the same key, and ${name} in a value is
	 * replaced by the system property or environment variable of that name.
	 */
	public static Properties swapProperties(Properties properties) {
		if (properties == null) return null;
		Pattern var = Pattern.compile("\\$\\{([^}]+)\\}");
		for (String key : properties.stringPropertyNames()) {
			// A system property of the same key replaces the file's value before references are
			// expanded.
			String value = System.getProperty(key, properties.getProperty(key));
			Matcher m = var.matcher(value);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				// A ${name} reference is resolved from a system property first, then from the
				// environment; an unknown name is left as written. "${HOME}/x" with HOME=/u gives
				// "/u/x".
				String rep = System.getProperty(m.group(1), System.getenv(m.group(1)));
				// quoteReplacement keeps "$" and "\" in the value literal.
				m.appendReplacement(sb, Matcher.quoteReplacement(rep == null ? m.group() : rep));
			}
			m.appendTail(sb);
			properties.setProperty(key, sb.toString());
		}
		return properties;
	}

	/**
	 * Finds {@code <name>.properties} (also NAME.properties, NAME.PROPERTIES): the file named by
	 * the {@code <name>props} system property, then the EBP home, the working directory, the data
	 * libraries and the class libraries.
	 */
	private static File findUtilPropertiesFile(String name) {
		List<File> candidates = new ArrayList<File>();
		String given = System.getProperty(name.toLowerCase() + "props");
		if (given != null) candidates.add(new File(given));
		List<String> dirs = new ArrayList<String>();
		dirs.add(home());
		dirs.add(System.getProperty("user.dir"));
		Collections.addAll(dirs, DataLib(true));
		Collections.addAll(dirs, ClassLib(null));
		// The first readable candidate wins, so this order is the lookup precedence.
		for (String dir : dirs) {
			candidates.add(new File(dir, name.toLowerCase() + ".properties"));
			candidates.add(new File(dir, name.toUpperCase() + ".properties"));
			candidates.add(new File(dir, name.toUpperCase() + ".PROPERTIES"));
		}
		for (File f : candidates) {
			if (f.isFile() && f.canRead()) return f;
		}
		return null;
	}

	public static boolean loadUtilProperties(String name) {
		return loadUtilProperties(name, false);
	}

	/**
	 * Loads the utility property file of the name (see findUtilPropertiesFile); the keys keep their
	 * order in the file.
	 * @param quiet no message when the file is missing
	 * @return true when the file could not be found or read
	 */
	public static boolean loadUtilProperties(String name, boolean quiet) {
		File f = findUtilPropertiesFile(name);
		if (f == null) {
			if (!quiet) log(false, "HCI001W", name.toLowerCase() + ".properties not found");
			return true;
		}
		// Properties.load stores each entry through put, so the recorded order is the file order.
		// A key given twice keeps its first position.
		Properties p = new Properties() {
			private static final long serialVersionUID = 1L;
			private final LinkedHashSet<Object> order = new LinkedHashSet<Object>();
			@Override
			public synchronized Object put(Object key, Object value) {
				order.add(key);
				return super.put(key, value);
			}
			@Override
			public Set<String> stringPropertyNames() {
				Set<String> names = new LinkedHashSet<String>();
				// Keys removed after loading are skipped.
				for (Object k : order) if (containsKey(k)) names.add(k.toString());
				return names;
			}
		};
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			if (!quiet) log(false, "HCI001E", "Cannot read " + f + ": " + e.getMessage());
			// The result is inverted: true means failure, and the properties loaded before are
			// kept.
			return true;
		}
		utilProperties = swapProperties(p);
		utilPropertiesFile = f;
		return false;
	}

	/** A key of the loaded utility properties (case is ignored when no key matches exactly). */
	public static String getUtilPropertyString(String key) {
		if (utilProperties == null) return null;
		String v = utilProperties.getProperty(key);
		if (v != null) return v;
		// When no key matches exactly, the first key that matches ignoring case, in file order, is
		// used.
		for (String k : utilProperties.stringPropertyNames()) {
			if (k.equalsIgnoreCase(key)) return utilProperties.getProperty(k);
		}
		return null;
	}

	/** The prefixes (part before the first dot) of the loaded utility property keys, in file order. */
	public static String[] getUtilPropertyPrefixes() {
		LinkedHashMap<String, String> prefixes = new LinkedHashMap<String, String>();
		if (utilProperties != null) {
			for (String k : utilProperties.stringPropertyNames()) {
				int dot = k.indexOf('.');
				// Prefixes that differ only in case count once, under their first spelling:
				// "Sort.a" and "SORT.b" give "Sort".
				if (dot > 0) prefixes.putIfAbsent(k.substring(0, dot).toLowerCase(), k.substring(0, dot));
			}
		}
		return prefixes.values().toArray(new String[0]);
	}

	/** The loaded utility properties of one prefix, with the prefix removed from the keys. */
	public static Properties getUtilProperties(String prefix) {
		Properties p = new Properties();
		if (utilProperties != null) {
			String pre = prefix.toLowerCase() + ".";
			for (String k : utilProperties.stringPropertyNames()) {
				// The prefix is matched ignoring case; the rest of the key keeps its case.
				if (k.toLowerCase().startsWith(pre)) p.setProperty(k.substring(pre.length()), utilProperties.getProperty(k));
			}
		}
		return p;
	}

	/** Copies the loaded utility properties into the system properties that are not yet set. */
	public static void mergeUtilPropertiesWithSystem() {
		if (utilProperties == null) return;
		for (String k : utilProperties.stringPropertyNames()) {
			// Values already set as system properties are kept.
			if (System.getProperty(k) == null) System.setProperty(k, utilProperties.getProperty(k));
		}
	}

	/** The XA settings file (xa.properties, found like the utility property files), or null. */
	public static String getXAPropertiesFile() {
		File f = findUtilPropertiesFile("xa");
		return f == null ? null : f.getAbsolutePath();
	}

	// ------------------------------------------------------------------ libraries

	/** Values of the settings {@code <name>}, {@code <name>.1}, {@code <name>.2} ... (also ebp.-prefixed). */
	private static List<String> numbered(String name) {
		LinkedHashSet<String> libs = new LinkedHashSet<String>();
		// Values given directly as system properties come first; duplicates are dropped.
		for (String key : new String[] { "ebp." + name, name }) {
			String v = System.getProperty(key);
			if (v != null && !v.isEmpty()) libs.add(v);
		}
		for (String key : new String[] { name, "ebp." + name }) {
			// Index 0 is optional, but numbering then stops at the first gap: datalib.1, datalib.2
			// and datalib.4 give only the first two. Indexes above 99 are never read.
			for (int i = 0; i < 100; i++) {
				String v = getProperty(key + "." + i);
				if (v == null) {
					if (i > 0) break;
					continue;
				}
				if (!v.isEmpty()) libs.add(v);
			}
		}
		return new ArrayList<String>(libs);
	}

	/**
	 * The data libraries (datalib.N settings, or ebp.datalib given to a step).
	 * @param absolute give absolute paths ("." is the working directory)
	 */
	public static String[] DataLib(boolean absolute) {
		List<String> libs = numbered("datalib");
		String[] result = new String[libs.size()];
		for (int i = 0; i < result.length; i++) {
			// Relative libraries are resolved against the working directory.
			result[i] = absolute ? new File(libs.get(i)).getAbsolutePath() : libs.get(i);
		}
		return result;
	}

	/**
	 * The class libraries: classlib.N settings and the EBPPATH environment variable.
	 * @param extra a further library (or path list) placed first, may be null
	 */
	public static String[] ClassLib(String extra) {
		LinkedHashSet<String> libs = new LinkedHashSet<String>();
		if (extra != null) {
			// The extra value may list several libraries, separated by "+" or the path separator.
			for (String s : extra.split("[+" + File.pathSeparator + "]")) if (!s.isEmpty()) libs.add(s);
		}
		libs.addAll(numbered("classlib"));
		String ebpPath = System.getenv("EBPPATH");
		if (ebpPath != null) {
			for (String s : ebpPath.split(File.pathSeparator)) if (!s.isEmpty()) libs.add(s);
		}
		return libs.toArray(new String[0]);
	}

	/** A class loader over the library (directories, jars, and the jars in the directories) and the class libraries. */
	public static ClassLoader MakeClassLoader(String lib) {
		List<URL> urls = new ArrayList<URL>();
		for (String one : ClassLib(lib)) {
			File f = new File(fileOf(one));
			try {
				if (f.isDirectory()) {
					urls.add(f.toURI().toURL());
					// Only the jars directly in the directory are added, after the directory
					// itself; paths that do not exist are skipped.
					File[] jars = f.listFiles((d, n) -> n.toLowerCase().endsWith(".jar"));
					if (jars != null) for (File j : jars) urls.add(j.toURI().toURL());
				} else if (f.isFile()) {
					urls.add(f.toURI().toURL());
				}
			} catch (MalformedURLException e) {
				log(false, "HCI001W", "Ignoring library " + one);
			}
		}
		// The parent is this class's loader, which is asked first, so classes it can see are never
		// loaded from the libraries.
		return new URLClassLoader(urls.toArray(new URL[0]), Utils.class.getClassLoader());
	}

	/** AB_CD to AbCd. */
	public static String CamelCase(String name) {
		StringBuilder sb = new StringBuilder();
		// Empty parts, for example from "A__B", are skipped, so no separator survives.
		for (String part : name.toLowerCase().split("[_\\-]")) {
			if (part.isEmpty()) continue;
			sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return sb.toString();
	}

	/** AB_CD to abCd. */
	public static String CamelBack(String name) {
		String s = CamelCase(name);
		return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * The names under which a dataset may stand in a library: as given, lower case, and with the
	 * qualifiers as directories.
	 * @param newDataset only the name a new dataset gets (as given)
	 */
	public static String[] alternativeDSNPaths(String dsn, boolean newDataset) {
		// Order matters: TMSCLEAN deletes the first one that exists. With "/" as separator,
		// "SYS1.DATA" gives "SYS1.DATA", "sys1.data", "SYS1/DATA", "sys1/data"; the upper-case
		// form is dropped as a duplicate.
		LinkedHashSet<String> alts = new LinkedHashSet<String>();
		alts.add(dsn);
		if (!newDataset) {
			alts.add(dsn.toLowerCase());
			alts.add(dsn.toUpperCase());
			alts.add(dsn.replace('.', File.separatorChar));
			alts.add(dsn.toLowerCase().replace('.', File.separatorChar));
		}
		return alts.toArray(new String[0]);
	}

	// ------------------------------------------------------------------ state, processes, files

	/** Saves the I/O state (SYSIN, SYSPRINT, cards, arguments, utility properties). */
	public static void push() {
		stack.push(new Object[] { SYSIN, SYSPRINT, ControlCards, UtilArgs, ParmDD, utilProperties, utilPropertiesFile });
		// The lists are copied, so changes made after push leave the saved lists intact; the
		// streams are saved as they are.
		ControlCards = new LinkedList<String>(ControlCards);
		UtilArgs = new LinkedList<String>(UtilArgs);
	}

	/** Restores the state saved by push. */
	@SuppressWarnings("unchecked")
	public static void pop() {
		// A pop without a matching push changes nothing.
		if (stack.isEmpty()) return;
		Object[] s = stack.pop();
		SYSIN = (InputStream) s[0];
		SYSPRINT = (PrintStream) s[1];
		ControlCards = (LinkedList<String>) s[2];
		UtilArgs = (LinkedList<String>) s[3];
		ParmDD = (String) s[4];
		utilProperties = (Properties) s[5];
		utilPropertiesFile = (File) s[6];
	}

	/**
	 * Runs a command with its standard streams on DDs.
	 * @param command the program and its arguments
	 * @param stdinDD DD read as standard input (null or no such DD: none)
	 * @param stdoutDD DD written by standard output (append for DISP=MOD; no such DD: this program's)
	 * @param stderrDD DD written by standard error (likewise)
	 * @param library directory added to PATH and LD_LIBRARY_PATH, may be null
	 * @param workingDirectory directory the command runs in, null for the current one
	 * @return the command's exit code, 16 when it cannot run
	 */
	public static int system(String[] command, String stdinDD, String stdoutDD, String stderrDD, String library, String workingDirectory) {
		ProcessBuilder pb = new ProcessBuilder(command);
		if (workingDirectory != null) pb.directory(new File(workingDirectory));
		if (library != null && !library.isEmpty()) {
			Map<String, String> env = pb.environment();
			for (String var : new String[] { "PATH", "LD_LIBRARY_PATH" }) {
				String old = env.get(var);
				// The library is put before the inherited value, so its programs and shared
				// libraries are found first.
				env.put(var, old == null ? library : library + File.pathSeparator + old);
			}
		}
		String in = stdinDD == null ? null : getDSNPath(stdinDD);
		if (in != null) pb.redirectInput(new File(fileOf(in)));
		pb.redirectOutput(redirect(stdoutDD));
		pb.redirectError(redirect(stderrDD));
		try {
			Process p = pb.start();
			// With no input DD the child's standard input is an open pipe; closing it lets a
			// reading child see end of input instead of waiting forever.
			if (in == null) p.getOutputStream().close();
			// The exit code is returned as the step code.
			return p.waitFor();
		} catch (IOException e) {
			log(true, "HCI001E", "Cannot run " + command[0] + ": " + e.getMessage());
			return 16;
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller can still see it.
			Thread.currentThread().interrupt();
			return 16;
		}
	}

	private static ProcessBuilder.Redirect redirect(String dd) {
		String path = dd == null ? null : getDSNPath(dd);
		if (path == null) return ProcessBuilder.Redirect.INHERIT;
		File f = new File(fileOf(path));
		// Marking the DD as opened makes a later open of the same DD in this step append rather
		// than overwrite.
		boolean append = getDisp(dd) == Disp.MOD || openedOutputs.contains(dd.toLowerCase());
		openedOutputs.add(dd.toLowerCase());
		return append ? ProcessBuilder.Redirect.appendTo(f) : ProcessBuilder.Redirect.to(f);
	}

	/**
	 * Copies a stream to another in a started thread; the target is closed at the end unless it is
	 * a PrintStream (which is flushed).
	 * @return the thread, null when there is no input
	 */
	public static Thread pipe(final InputStream in, final OutputStream out) {
		if (in == null || out == null) return null;
		Thread t = new Thread(() -> {
			try {
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at end of input, which ends the loop.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					out.flush();
				}
			} catch (IOException e) {
				// the other side ended
			} finally {
				try {
					// A PrintStream may be this process's own output, so it is flushed and left
					// open.
					if (out instanceof PrintStream) out.flush(); else out.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}, "pipe");
		// A daemon thread does not keep the JVM alive; callers that need all of the output must
		// join it.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Writes the sources one after the other into dest. */
	public static void mergeFiles(File dest, File[] sources) throws IOException {
		// dest is overwritten, not appended to.
		try (OutputStream out = new FileOutputStream(dest)) {
			for (File f : sources) {
				Files.copy(f.toPath(), out);
			}
		}
	}

	/**
	 * Writes the sources one after the other into dest, each record converted from the format of
	 * its catalog entry to the format of the first (line, fixed or variable records). The record
	 * handling is IDCAMS REPRO's, reached when a job concatenates such datasets.
	 * @param dcbs the catalog entries of the sources, in their order
	 */
	public static void mergeDifferentFiles(File dest, List<com.welbenex.jcl.DCB> dcbs, File[] sources) throws IOException {
		IDCAMS.mergeDifferentFiles(dest, dcbs, sources);
	}
}
