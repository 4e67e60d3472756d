package com.welbenex.etp.transaction;

import com.welbenex.ecc.HCILicensing;

import java.time.LocalDate;

public class Version {
	private static final String BUILD_VERSION_MAJOR = "26";
	private static final String BUILD_VERSION_MINOR = "4";
	private static final String BUILD_VERSION_SUBMINOR = "11";
	private static final String BUILD_DATE_TIME = "2026-04-12_00:06:26_UTC on buildhost.example by ";

	private static final String COMPANY_NAME = "Heirloom Computing Inc.";
	private static final String PRODUCT_NAME = "Heirloom - Elastic Transaction Platform";
	/**
	 * The end year is read from the clock at class initialization, so it tracks the running year,
	 * not the build.
	 */
	private static final String PRODUCT_COPYRIGHT = "Copyright (C) 2010-" + LocalDate.now().getYear()
			+ " Heirloom Computing Inc.";
	
	private static int VERSION_MAJOR = 0;
	private static int VERSION_MINOR = 0;
	private static int VERSION_SUBMINOR = 0;
	
	static {
		// If a part fails to parse, it and every later part stay 0.
		try {
			VERSION_MAJOR = Integer.parseInt(BUILD_VERSION_MAJOR);
			VERSION_MINOR = Integer.parseInt(BUILD_VERSION_MINOR);
			VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
		} catch (Exception e) {
		}
	}

	public static void CheckLic() {
		// A non-empty result is printed to standard error; an empty one prints nothing.
		String s = HCILicensing.LicenseCheck("hpaas-cbl-rts", 1, false);
		if (s.compareTo("") != 0) {
			System.err.println(s);
		}
	}

	public static void main(String args[]) {
		outputVersion();
		try {
			// ClassNotFoundException is swallowed, so version output still works without the
			// licensing library.
			if (Class.forName("com.welbenex.ecc.HCILicensing") != null) {
				CheckLic();
			}
		} catch (ClassNotFoundException e) {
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
		// With the parsed parts this gives the product name followed by " V26.4.11".
		return PRODUCT_NAME + " V" + VERSION_MAJOR + "." + VERSION_MINOR
				+ "." + VERSION_SUBMINOR;
	}

	public static String getCompany() {
		return COMPANY_NAME;
	}

	public static String getCopyright() {
		return PRODUCT_COPYRIGHT;
	}

	public static String getBuildDateTime() {
		// A stamp starting with '@' yields an empty string instead of a "Build " line.
		if (BUILD_DATE_TIME.charAt(0) == (char) ('@'))
			return "";
		return "Build " + BUILD_DATE_TIME;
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
