package com.welbenex.etp.transaction;

import com.welbenex.ecc.HCILicensing;

import java.time.LocalDate;

/**
 * Print product version information
 */
public class Version {

	private static final String BUILD_VERSION_MAJOR = "26";
	private static final String BUILD_VERSION_MINOR = "5";
	private static final String BUILD_VERSION_SUBMINOR = "30";
	private static final String BUILD_DATE_TIME = "2026-05-31_02:52:50_UTC on build-host.example by ";

	private static final String COMPANY_NAME = "Heirloom Computing Inc.";
	private static final String PRODUCT_NAME = "Heirloom - Elastic Transaction Platform";
	/**
	 * The end year is taken from the clock when the class loads, not from the build date.
	 */
	private static final String PRODUCT_COPYRIGHT = "Copyright (C) 2010-" + LocalDate.now().getYear() + " " + COMPANY_NAME;
	
	private static int VERSION_MAJOR = 0;
	private static int VERSION_MINOR = 0;
	private static int VERSION_SUBMINOR = 0;

	static {
		// If any part fails to parse, the parts already set keep their values and the rest stay 0,
		// e.g. "26", "x", "30" gives V26.0.0.
		try {
			VERSION_MAJOR = Integer.parseInt(BUILD_VERSION_MAJOR);
			VERSION_MINOR = Integer.parseInt(BUILD_VERSION_MINOR);
			VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
		}
		catch (Exception ex) {
			// eat the exceptions
		}
	}
	public static void CheckLic() {
	    String licenseMessage = HCILicensing.LicenseCheck("hpaas-cbl-rts", 1, false);
	    // Any non-empty message is printed to stderr; an empty one means nothing to report.
	    if (licenseMessage.compareTo("") != 0){
		    System.err.println(licenseMessage);
	    }
	}

	public static void main(String[] args) {
		outputVersion();

		try {
			// Class.forName throws ClassNotFoundException rather than returning null, so this test
			// is always true when it returns; the catch is what skips the check.
			if(Class.forName("com.welbenex.ecc.HCILicensing")!=null) {
				CheckLic();
			}
		} catch (ClassNotFoundException ex) {
			// licensing library not present, skip the check
		}
	}
	
	public static void outputVersion() {
		System.out.println(getVersion());
		System.out.println(getCopyright());
		System.out.println(getBuildDateTime());
	}

	public static String getProduct() {
		return PRODUCT_NAME;
	}

	public static String getVersion() {
		return PRODUCT_NAME + " V" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_SUBMINOR;
	}

	public static String getCompany() {
		return COMPANY_NAME;
	}

	public static String getCopyright() {
		return PRODUCT_COPYRIGHT;
	}

	public static String getBuildDateTime() {
		// A leading '@' means the build stamp was never substituted, so no build line is printed.
		return (BUILD_DATE_TIME.charAt(0) == '@') ? "" : "Build " + BUILD_DATE_TIME;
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
