package com.welbenex.ecd.core;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URLClassLoader;

/**
 * A class loader that finds classes and resources (e.g. resource bundles) in a directory that is
 * not on the class path, after its parent.
 */
public class DynamicClassLoader extends URLClassLoader
{
	public DynamicClassLoader(ClassLoader parent, File directory) throws MalformedURLException
	{
		// toURI ends the URL with '/' only if the directory exists at this moment. URLClassLoader
		// treats a URL without that slash as a JAR file, not a directory.
		super(new java.net.URL[] { directory.toURI().toURL() }, parent);
	}
}
