package com.welbenex.etp.transaction;

import com.welbenex.ecc.HCILicensing;

import java.time.LocalDate;

/**
 * Provides product and version information.
 */
public class Version {

	private final static String BUILD_VERSION_MAJOR    = "26";
	private final static String BUILD_VERSION_MINOR    = "5";
	private final static String BUILD_VERSION_SUBMINOR = "27";
	private final static String BUILD_DATE_TIME        = "2026-05-27_19:43:46_UTC on buildhost.example by ";

	private final static String COMPANY_NAME                = "Heirloom Computing Inc.";
	private final static String PRODUCT_NAME                = "Heirloom - Elastic Transaction Platform";
	/**
	 * The end year comes from the clock when the class initializes, so it shows the year the code
	 * runs, not the year it was built.
	 */
	private final static String PRODUCT_COPYRIGHT           = "Copyright (C) 2010-" + LocalDate.now().getYear() + " Heirloom Computing Inc.";
	
	/*
	 * Numeric version numbers parsed from the build version constants.
	 */
	private static int VERSION_MAJOR = 0;
	private static int VERSION_MINOR = 0;
	private static int VERSION_SUBMINOR = 0;
	
	static {
		// A failed parse is swallowed, and parts parsed before it keep their values while the rest
		// stay 0; a non-numeric minor gives 26.0.0.
		try {
			VERSION_MAJOR    = Integer.parseInt(BUILD_VERSION_MAJOR);
			VERSION_MINOR    = Integer.parseInt(BUILD_VERSION_MINOR);
			VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
		} catch (Exception e) { }
	}
	
	public static void CheckLic()
	{
		String errmsg = HCILicensing.LicenseCheck("hpaas-cbl-rts", 1, false);
		// A non-empty returned message is written to stderr; an empty one prints nothing.
		if (errmsg.compareTo("") != 0)
		{
			System.err.println(errmsg);
		} 
	}

	public static void main(String[] args)
	{
		outputVersion();
		// check if the licensing class is on the class path
		try {
			// Class.forName returns a class or throws, so a missing class ends main quietly after
			// the version output.
			if ( Class.forName("com.welbenex.ecc.HCILicensing") != null )
				CheckLic();
		} catch (ClassNotFoundException e) {
			return; // no licensing class on class path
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
		return PRODUCT_NAME + " V" + VERSION_MAJOR
								   + "."
								   + VERSION_MINOR
								   + "."
								   + VERSION_SUBMINOR;
	}

	public static String getCompany() {
		return COMPANY_NAME;
	}

	public static String getCopyright() {
		return PRODUCT_COPYRIGHT;
	}
	
	public static String getBuildDateTime() {
		return BUILD_DATE_TIME.charAt(0) == '@' ? "" : ("Build " + BUILD_DATE_TIME);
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
