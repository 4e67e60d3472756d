package com.welbenex.ecs.exec;

import com.welbenex.ecc.HCILicensing;

/**
 * Version - This class is the container for build version information for the
 * current jar.
 */
public class Version {

	private static final String BUILD_VERSION_MAJOR = "25";
	private static final String BUILD_VERSION_MINOR = "4";
	private static final String BUILD_VERSION_SUBMINOR = "15.8";
	private static final String BUILD_VERSION_SUBSUB = "";
	private static final String BUILD_DATE_TIME = "2025-04-24_16:22:45_UTC on build-host.example by ";

	private static final String COMPANY_NAME = "Example Software Corp.";
	private static final String PRODUCT_NAME = "Elastic COBOL";
	private static final String PRODUCT_COPYRIGHT = "Copyright (C) 2010-2021 Example Software Corp.";
	private static int VERSION_MAJOR = 0;
	private static int VERSION_MINOR = 0;
	private static int VERSION_SUBMINOR = 0;
	private static String VERSION_SUBSUB = "";

	static {
		// Parsing stops at the first part that is not a plain integer, and the exception is
		// swallowed. For example, a subminor text such as "15.8" leaves VERSION_SUBMINOR at 0 and
		// skips the subsub step, while major and minor keep their parsed values.
		try {
			VERSION_MAJOR = Integer.parseInt(BUILD_VERSION_MAJOR);
			VERSION_MINOR = Integer.parseInt(BUILD_VERSION_MINOR);
			VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
			if (BUILD_VERSION_SUBSUB.compareTo("") != 0) {
				VERSION_SUBSUB = "." + BUILD_VERSION_SUBSUB;
			}
		} catch (Exception ex) {
			// Do Nothing
		}
	}
	
	/**
	 * If the running Java specification version is unsupported, a message goes to standard output
	 * and the license check is skipped. Otherwise any non-empty description returned by the check
	 * goes to standard error, and an empty one prints nothing.
	 */
	public static void CheckLic() {
		String resultDescription;
		if (!HCILicensing.isJDKSupported()) {
			System.out.println("Java version " + System.getProperty("java.specification.version") + " is not supported.");
			return;
		}
		resultDescription = HCILicensing.LicenseCheck("hpaas-cbl-rts", 1, false);
		if (resultDescription.compareTo("") != 0) {
			System.err.println(resultDescription);
		}
	}

	public static void main(String args[]) {
		Version.outputVersion();
		Version.CheckLic();
	}

	public static void outputVersion() {
		System.out.println(Version.getVersion());
		System.out.println(Version.getCopyright());
		System.out.println(Version.getBuildDateTime());
	}

	public static String getProduct() {
		return PRODUCT_NAME;
	}

	public static String getVersion() {
		return PRODUCT_NAME + " V" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_SUBMINOR + VERSION_SUBSUB;
	}

	public static String getCompany() {
		return COMPANY_NAME;
	}

	public static String getCopyright() {
		return PRODUCT_COPYRIGHT;
	}

	public static String getBuildDateTime() {
		// charAt(0) needs a non-empty constant. Build text that starts with '@' yields an empty
		// string instead of a "Build ..." line.
		if (BUILD_DATE_TIME.charAt(0) == '@') {
			return "";
		} else {
			return "Build " + BUILD_DATE_TIME;
		}
	}

	public static int getMajor() {
		return VERSION_MAJOR;
	}

	public static int getMinor() {
		return VERSION_MINOR;
	}

	public static int getSubMinor() {
		return VERSION_SUBMINOR;
	}
}
