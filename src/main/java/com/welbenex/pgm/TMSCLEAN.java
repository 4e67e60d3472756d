package com.welbenex.pgm;

import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;

import java.io.File;

/**
 * TMS Data Set Cleaner.<br>
 * Removes expired data sets from the catalogs of all data libraries
 * and deletes their files.
 */
public class TMSCLEAN {

	public static final int NEWLINESIZE = System.getProperty("line.separator").length();
	public static String name = "TMSCLEAN";

	/**
	 * Delete expired directory and files
	 *
	 * @param dir
	 *            data set directory or file.
	 */
	private static void deleteAll(File dir) {
		if (dir.isDirectory()) {
			// listFiles returns null when a directory cannot be read, which would throw here.
			for (File aFile : dir.listFiles()) {
				if (aFile.isDirectory())
					deleteAll(aFile); // Depth first.
				try {
					aFile.delete();
				} catch (SecurityException ignore) {}
			}
		}
		try {
			dir.delete();
		} catch (SecurityException ignore) {}
	}
	/**
	 *
	 * @param dir Data directory to be browsed (recursively) to delete expired files.
	 * @return Number of removed expired data sets.
	 */
	private static int cleanDir(String dir) {
		int count = 0;
		DCB dcb = DCBFactory.getInstance(); // Catalog
		dcb.setDatasetNamePath(dir);
		dcb.loadDCB(false);
		/* Look for folders corresponding to expired file/dsname */
		if (dcb.isOpen()) {
			for (String[] expiredDSN : dcb.expiredDSNs()) {
				// The first existing alternative path of the expired dataset is deleted; the
				// catalog entry is removed even when no file is found.
				for (String alt: Utils.alternativeDSNPaths(expiredDSN[0],false)) {
				   File expCandidate = new File(dir + File.separator + alt);
				   if (expCandidate.isDirectory() || expCandidate.isFile()) {
					   deleteAll(expCandidate);
					   break;
				   }
				}
				dcb.removeDCB(expiredDSN[0]);
			 	Utils.log(false, "HCI287I", expiredDSN[0], expiredDSN[1]) ;	
			 	count++;
			}
		}

		/* Descend into subdirectories */
		File d = new File(dir);
		File[] subFiles = d.listFiles();
		if (subFiles != null) {
			for (File f : subFiles) {
				// Only subdirectories that can be read and written are searched; each may hold its
				// own catalog.
				if (f.isDirectory() && f.canWrite() && f.canRead()) {
					count += cleanDir(f.getAbsolutePath());
				}
			}
		}
		return count;
	}
	/**
	 * TMS file expiration and cleaner
	 *
	 * @return number of removed expired data sets.
	 */
	private static int clean() {
		int count = 0;
		for (String oneDataLib : Utils.DataLib(true)) 
			count+=cleanDir(oneDataLib);
		return count;
	}
	/**
	 *
	 * @param argv Command parms, not used.
	 */
	public static void main(String argv[]) {
		int utilRC = 0;
		
		Utils.parseArgs(argv);
		Utils.SYSPRINT = Utils.setupDD("SYSPRINT", System.out);
		Utils.SYSIN = Utils.setupDD("SYSIN", System.in);

		Utils.welcome(name);
		Utils.readControlCards();
		if (! Utils.ControlCards.isEmpty()) {
			for (String s : Utils.ControlCards)
				Utils.log(false, "HCI204I", s.trim());
			// Control cards and arguments are not used; they give a warning, yet the code after
			// the clean resets the return code to 0 unless the count is negative.
			utilRC = 4;
		    Utils.log(false, "HCI285W", "(SYSIN CONTROL CARDS)");

		}
		if (! Utils.UtilArgs.isEmpty()) {
			utilRC = 4;
			Utils.log(false, "HCI285W", Utils.UtilArgs.getFirst());
		}
		Utils.log(false, "HCI286I");
		int count = clean();
		// A negative count is treated as an error code, though cleanDir only ever adds up
		// non-negative counts.
		if (count < 0) {
			utilRC = -count;
			count = 0;
		} else {
		   utilRC = 0;
		}
		Utils.log(false, "HCI288I", count);
		Utils.goodBye(name, utilRC);
		System.exit(utilRC);
	}

}
