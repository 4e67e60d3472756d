/*
 * Serves version settings from version.properties, cached in static fields shared by all callers.
 * The file is found under the EBP home, or else in the working directory, and the process exits if
 * neither copy is readable. It is rechecked at most once per 10-second window and reloaded only
 * when its timestamp passes the cached set's "lastmodified" entry.
 */
package com.welbenex.ebp;

import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBPVersionConfig {
	private static final Logger logger = LoggerFactory.getLogger(EBPVersionConfig.class);

	private static Properties properties = null;
	/**
	 * Time after which the next call re-examines the file; null forces a check on the next call.
	 */
	private static Date checkProperties = null;

	/**
	 * Returns the value of "ebp." + name from version.properties, reloading
	 * the file when it has changed.
	 */
	public static String getPropertyString(String name) {
		if ((properties == null) || (checkProperties == null) || (checkProperties.compareTo(new Date()) < 0)) {
			// Set before the disk is touched, so calls inside the next 10 seconds return cached
			// values without any file access.
			checkProperties = new Date(Calendar.getInstance().getTimeInMillis() + 10000); // 10 seconds
			File propFile;
			String ebppropdir = EBP.getHome();
			propFile = new File(ebppropdir + File.separator + "version.properties");
			if (!propFile.canRead()) {
				propFile = new File("version.properties");
				if (!propFile.canRead()) {
					System.err.println(
							"Example Software Inc. Elastic Batch Platform - failed to find version.properties file.");
					System.err.println(
							"Please re-install EBP or contact support@vendor.example if the condition continues.");
					System.err.println("Prop file was expected in " + ebppropdir + File.separator + "version.properties");
					System.exit(1);
				}
			}

			// Need to read or re-read the file
			if ((properties == null) || (propFile.lastModified() > Long
					.parseLong(properties.getProperty("lastmodified", "0")))) {
				// A set with no "lastmodified" entry counts as 0, so it is reloaded whenever the
				// file has a positive timestamp.
				properties = new Properties();
				try (InputStreamReader reader = new InputStreamReader(new FileInputStream(propFile), Charset.forName("UTF-8"))) {
					properties.load(reader);
					properties = Utils.swapProperties(properties);
				} catch (IOException e) {				
					logger.error("HCI002E Unable to locate configuration file '" + ebppropdir + File.separator + "version.properties'", e);
					return null;			
				}
			}
		}
		// Keys carry the "ebp." prefix, so getPropertyString("level") reads "ebp.level"; an absent
		// key yields null.
		return properties.getProperty("ebp." + name);
	}
	
	public static void resetProperties() {
		// The cached set is kept, so the next call reloads only if the file's timestamp is newer.
		checkProperties = null;
	}

}
