/*
 * Serves sort settings from hsort.properties, found in the directory named by the ebppropdir
 * environment variable or else the EBP home. The cached set lives in static fields, is rechecked
 * at most every 10 seconds and is reloaded when the file's timestamp exceeds its "lastmodified"
 * entry. An absent or unreadable file is not an error: lookups return null until a load succeeds.
 */
package com.welbenex.ebp;

import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class HSORTConfig {

	private static Properties properties = null;
	private static Date checkProperties = null;

	public static String getPropertyString(String name) {
		if (properties == null || checkProperties == null || checkProperties.compareTo(new Date()) < 0) {
			checkProperties = new Date(Calendar.getInstance().getTimeInMillis() + 10000); // 10 seconds
			File propFile;
			String ebppropdir = System.getenv("ebppropdir");
			if (ebppropdir == null) {
				ebppropdir = EBP.getHome();
			}
			propFile = new File(ebppropdir + File.separator + "hsort.properties");
			// The cached set is left untouched, so a file that disappears keeps serving the last
			// loaded values.
			if ((propFile.exists() == false) || (propFile.isFile() == false) || (propFile.canRead() == false)) {
				// Config does not exist or is not readable
			} else if (properties == null || (propFile.lastModified() > Long.parseLong(properties.getProperty("lastmodified", "0")))) {
				// Need to read or re-read the file
				properties = new Properties();
				try (InputStreamReader reader = new InputStreamReader(new FileInputStream(propFile), Charset.forName("UTF-8"))) {
					properties.load(reader);
					properties = Utils.swapProperties(properties);
				} catch (Exception e) {
					Utils.log(true, "HCI001E", new Object[] { "Warning: Cannot read hsort.properties file." });
				}
			}
		}
		if (properties == null) {
			return null;
		}
		// Keys carry the "ebp.hsort." prefix, so getPropertyString("memory") reads
		// "ebp.hsort.memory".
		return properties.getProperty("ebp.hsort." + name);
	}

	/* Replaces the loaded properties so unit tests do not depend on the hsort.properties file of the local installation */
	public static void initiatePropertiesFileForUnitTesting(Properties newProperties) {
		// The injected set holds only until the 10-second window ends; then, if hsort.properties
		// is readable and newer than the set's "lastmodified" entry (0 when absent), the file
		// replaces it.
		properties = newProperties;
		checkProperties =  new Date(Calendar.getInstance().getTimeInMillis() + 10000);
	}
	
	public static String getPropFileLocation() {
		String ebppropdir = System.getenv("ebppropdir");
		if (ebppropdir == null) {
			ebppropdir = EBP.getHome();
		}
		File propFile = new File(ebppropdir + File.separator + "hsort.properties");
		// Uses the same directory choice and readability test as getPropertyString, returning null
		// exactly where that method skips loading.
		if ((propFile.exists() == false) || (propFile.isFile() == false) || (propFile.canRead() == false)) {
			// Config does not exist or is not readable
			return null;
		} else
			return propFile.getAbsolutePath();
}
}
