/*
 * Chooses how to open random-access files from a configured I/O buffer size. A static initializer
 * fills bufHashTable once at class load from the IO-BUFFER-SIZE parameter. It stores either one
 * size under the key ALL or per-file sizes keyed by assigned file name. The getInstance overloads
 * look up a size and pick the class: zero gives NIORandomAccessFile with its default buffer, a
 * negative size gives a plain RandomAccessFile, and a positive size gives NIORandomAccessFile with
 * that buffer.
 */
package com.welbenex.ecs.exec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RandomAccessFileFactory {

	private static final int MULTIPLE = 1024;
	/**
	 * Maps ALL, or an assigned file name, to a buffer size in bytes; it is written only during
	 * class initialization and afterwards only read by getInstance.
	 */
	private static final Hashtable<String, Integer> bufHashTable = new Hashtable<String, Integer>();

	static {
		loadBufferTable();
	}

	private static void loadBufferTable() {
		String prop = RuntimeEnvironment.getGlobalParameter("IO-BUFFER-SIZE");
		if ("BYDDNAME".equalsIgnoreCase(prop)) {
			Hashtable<String, String> props = RuntimeEnvironment.getGlobalRuntimeEnvironment().getProperties();
			Properties sysProps = System.getProperties();
			// System properties are merged into the runtime property table, so
			// IO-BUFFER-SIZE-<ddname> keys and ddname assignments can come from either source; a
			// system property replaces a runtime entry with the same key.
			sysProps.forEach((key, value) -> props.put((String) key, (String) value));
			int v;
			String k;
			for (String s : props.keySet()) {
				if (s.startsWith("IO-BUFFER-SIZE-")) {
					String ddname = s.replaceAll("IO-BUFFER-SIZE-", "");
					v = getBufSize(props.get(s));
					// The ddname's own property holds its assigned file name, tried as written,
					// then upper-case, then lower-case; a ddname with no assignment gets no entry.
					k = props.get(ddname);
					if (k == null) {
						k = props.get(ddname.toUpperCase());
					}
					if (k == null) {
						k = props.get(ddname.toLowerCase());
					}
					if (k != null) {
						// Strip the file system prefix from the assigned file name
						k = k.replaceFirst("^(EC|MF|MF3|MF8|IBM|IBMV|IBMVB|SYNC|CISAM|DISAM|EISAM|AS400|CB|ACU):", "");
						bufHashTable.put(k, v);
					}
				}
			}
		} else {
			// One size applies to every file; a missing parameter makes getBufSize return -1, so
			// every file then opens as a plain RandomAccessFile.
			int size = getBufSize(prop);
			bufHashTable.put("ALL", size);
		}
	}

	private static int getBufSize(String prop) {
		int size;
		try {
			if (prop != null) {
				// find() takes the first run of digits plus an optional unit, so "x64k" reads as
				// 64k; with no digits alloc stays empty, parseInt throws and the result is -1.
				String patternString = "([0-9]+)([bkmgBKMG]?)";
				Pattern pattern = Pattern.compile(patternString);
				Matcher matcher = pattern.matcher(prop);
				String alloc = "";
				String type = "";

				if (matcher.find()) {
					alloc = matcher.group(1);
					type = matcher.group(2);
				}

				int number;
				if (type.length() <= 0) {
					number = Integer.parseInt(alloc);
				} else {
					if (type.equalsIgnoreCase("B")) {
						number = Integer.parseInt(alloc);
					} else if (type.equalsIgnoreCase("K")) {
						int reqNum = Integer.parseInt(alloc);
						number = reqNum * 1024;
					} else if (type.equalsIgnoreCase("M")) {
						int reqNum = Integer.parseInt(alloc);
						// One is subtracted before capping: 1M gives 1048575, which the rounding
						// below lifts to 1048576; 2G gives exactly Integer.MAX_VALUE; 3G is capped
						// to it.
						long result = (reqNum * 1024L * 1024L) - 1;
						if (result > Integer.MAX_VALUE) {
							number = Integer.MAX_VALUE;
						} else {
							number = (int) result;
						}
					} else if (type.equalsIgnoreCase("G")) {
						int reqNum = Integer.parseInt(alloc);
						long result = (reqNum * 1024L * 1024L * 1024L) - 1;
						if (result > Integer.MAX_VALUE) {
							number = Integer.MAX_VALUE;
						} else {
							number = (int) result;
						}
					} else {
						number = 0;
					}
				}
				
				// Round up to the next multiple of 1024
				if (number == Integer.MAX_VALUE) {
					size = number;
				} else if (number == 0) {
					size = 0;
				} else if (number < 0) {
					size = -1;
				} else if (number % MULTIPLE != 0) {
					// For example 1500 becomes (1 + 1) * 1024 = 2048, while 12 with no unit
					// becomes 1024.
					size = ((number / MULTIPLE) + 1) * MULTIPLE;
				} else {
					size = number;
				}
				
			} else {
				size = -1;
			}

		} catch (NumberFormatException nfe) {
			size = -1;
		}
		return size;
	}

	public static RandomAccessFile getInstance(final String filename, final String mode, final int bufsize, final String bufType)
			throws IOException {
		// A size of zero selects NIO with its default buffer, a negative size the plain JDK class,
		// anything larger NIO with that size.
		if (bufsize == 0) {
			return new NIORandomAccessFile(filename, mode);
		} else if (bufsize < 0) {
			return new RandomAccessFile(filename, mode);
		} else {
			return new NIORandomAccessFile(filename, mode, bufsize, bufType);
		}
	}

	public static RandomAccessFile getInstance(final File file, final String mode, final int bufsize, final String bufType)
			throws IOException {
		if (bufsize == 0) {
			return new NIORandomAccessFile(file, mode);
		} else if (bufsize < 0) {
			return new RandomAccessFile(file, mode);
		} else {
			return new NIORandomAccessFile(file, mode, bufsize, bufType);
		}
	}

	public static RandomAccessFile getInstance(final File file, final String mode) throws IOException {
		// Per-file sizes are looked up by absolute path, so a configured name must match that path
		// exactly; the String overload looks up the name as passed.
		final String filename = file.getAbsolutePath();
		String bufType = null;
		int bufSize = -1;

		// With no matching entry the size defaults to -1, which opens a plain RandomAccessFile.
		if (bufHashTable.containsKey("ALL")) {
			bufType = "ALL";
			bufSize = bufHashTable.getOrDefault("ALL", -1);
		} else {
			bufType = "DDNAME";
			bufSize = bufHashTable.getOrDefault(filename, -1);
		}

		return getInstance(file, mode, bufSize, bufType);
	}

	public static RandomAccessFile getInstance(final String filename, final String mode) throws IOException {

		int bufSize = -1;
		String bufType = null;
		if (bufHashTable.containsKey("ALL")) {
			bufType = "ALL";
			bufSize = bufHashTable.getOrDefault("ALL", -1);
		} else {
			bufType = "DDNAME";
			bufSize = bufHashTable.getOrDefault(filename, -1);
		}

		return getInstance(filename, mode, bufSize, bufType);
	}

}
