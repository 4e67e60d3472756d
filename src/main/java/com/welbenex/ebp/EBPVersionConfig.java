/*
 * Serves version settings from a version.properties file, caching them in static fields. A lookup
 * rechecks the file only once its ten-second window has passed, and reloads when the file's
 * timestamp is newer than the stored lastmodified value; resetProperties makes the next lookup
 * recheck.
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
	 * Time after which the next lookup rechecks the file; null forces a check.
	 */
	private static Date checkProperties = null;
	
	public static String getPropertyString(String name) {
		if( properties == null || checkProperties == null ||
			checkProperties.compareTo(new Date()) < 0 ) {
			// Set before loading, so lookups within the next 10,000 ms reuse the cached
			// properties.
			checkProperties = new Date(Calendar.getInstance().getTimeInMillis() + 10000);
			// The ebppropdir environment variable, when set, replaces EBP.getHome() as the first
			// directory searched.
			String ebppropdir = System.getenv("ebppropdir");
			if( ebppropdir == null) {
				ebppropdir = EBP.getHome();
			}
			File propFile = new File(ebppropdir + File.separator + "version.properties");
			// If unreadable there, the current working directory is tried; failing both ends the
			// process with exit status 1.
			if( !propFile.canRead() ) {
				// try again...
				propFile = new File("version.properties");
				if( !propFile.canRead() ) {
					System.err.println("Acme Systems Inc. Elastic Batch Platform - failed to find version.properties file.");
					System.err.println("Please re-install EBP or contact support@acme-systems.example if the condition continues.");
					System.err.println("Prop file was expected in " + ebppropdir + File.separator + "version.properties");
					System.exit(1);
				}
			}
			if( properties == null || propFile.lastModified() > Long.parseLong(properties.getProperty("lastmodified","0"))) {
				properties = new Properties();
				try(InputStreamReader reader = new InputStreamReader(new FileInputStream(propFile),Charset.forName("UTF-8"))) {
					properties.load(reader);
					properties = Utils.swapProperties(properties);
				} catch (IOException eee) {
					logger.error("HCI002E Unable to locate configuration file '" + ebppropdir + File.separator + "version.properties" + "'", eee);
					return null;
				}
			}
		}
		// Keys carry an ebp. prefix, so name "version" reads ebp.version.
		return(properties.getProperty("ebp." + name));  
	}
	
	public static void resetProperties() {
		checkProperties = null;
	}

}
