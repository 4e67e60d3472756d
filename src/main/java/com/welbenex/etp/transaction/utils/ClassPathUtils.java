package com.welbenex.etp.transaction.utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Finds the BMS map source files (*.bms) in the folders of the class path: the entries of
 * java.class.path and the class folders of the thread's class loader (WEB-INF/classes in a web
 * application).
 */
public final class ClassPathUtils {

	private static final String BMS_SUFFIX = ".bms";

	private ClassPathUtils() {
	}

	/**
	 * The BMS files in the class path folders and their sub-folders.
	 */
	public static List<File> getBMSFileListFromCP() {
		List<File> result = new ArrayList<File>();
		// Folders are searched in the order found, so the list starts with the java.class.path
		// entries.
		for (File root : getClassPathFolders()) {
			collect(root, result);
		}
		return result;
	}

	/**
	 * The names of the BMS maps found (file names without ".bms"), sorted.
	 */
	public static SortedSet<String> getBMSMapList() {
		SortedSet<String> result = new TreeSet<String>();
		for (File f : getBMSFileListFromCP()) {
			String name = f.getName();
			// The suffix match is case-insensitive, so "MAP1.BMS" gives "MAP1"; a map name found
			// in two folders is kept once.
			result.add(name.substring(0, name.length() - BMS_SUFFIX.length()));
		}
		return result;
	}

	private static Set<File> getClassPathFolders() {
		// Absolute files in a linked set keep a folder reported by both sources only once, in
		// first-seen order.
		Set<File> roots = new LinkedHashSet<File>();
		String cp = System.getProperty("java.class.path");
		if (cp != null) {
			for (String entry : cp.split(File.pathSeparator)) {
				if (entry.length() > 0) {
					File f = new File(entry);
					// Jar entries are skipped; only folders on disk are searched.
					if (f.isDirectory()) {
						roots.add(f.getAbsoluteFile());
					}
				}
			}
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ClassPathUtils.class.getClassLoader();
		}
		try {
			// The empty resource name yields the root of each location the loader reads; only file
			// URLs can be folders on disk.
			Enumeration<URL> urls = loader.getResources("");
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol())) {
					try {
						File f = new File(url.toURI());
						if (f.isDirectory()) {
							roots.add(f.getAbsoluteFile());
						}
					} catch (URISyntaxException | IllegalArgumentException ignore) {
					}
				}
			}
		} catch (IOException ignore) {
		}
		return roots;
	}

	private static void collect(File dir, List<File> result) {
		File[] files = dir.listFiles();
		// Null when the folder cannot be listed; it is then skipped.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				collect(f, result);
			} else if (f.getName().toLowerCase().endsWith(BMS_SUFFIX)) {
				result.add(f);
			}
		}
	}
}
