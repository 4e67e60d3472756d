package com.welbenex.ecc;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the security system (RAC) named by the settings rac.class and rac.classpath (the jars
 * or folders, separated by the path separator, that hold the class when it is not on the class
 * path). The caller sets it up with its properties.
 */
public final class RACFactory {

	private static final Logger LOGGER = Logger.getLogger(RACFactory.class.getName());

	private RACFactory() {
	}

	/**
	 * A new instance of the RAC class, or null when no class is named or it cannot be created.
	 */
	public static IRAC getRAC(String racClass, String racClasspath) {
		if (racClass == null || racClass.trim().isEmpty()) {
			return null;
		}
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = RACFactory.class.getClassLoader();
			}
			if (racClasspath != null && !racClasspath.trim().isEmpty()) {
				List<URL> urls = new ArrayList<URL>();
				for (String one : racClasspath.split(File.pathSeparator)) {
					if (!one.trim().isEmpty()) {
						urls.add(new File(one.trim()).toURI().toURL());
					}
				}
				// The parent is asked first, so a class that is also on the class path is loaded
				// from there, not from these jars.
				loader = new URLClassLoader(urls.toArray(new URL[0]), loader);
			}
			return (IRAC) Class.forName(racClass.trim(), true, loader).getDeclaredConstructor().newInstance();
		} catch (Exception | LinkageError e) {
			LOGGER.log(Level.WARNING, "Security system " + racClass + " could not be created", e);
			return null;
		}
	}
}
