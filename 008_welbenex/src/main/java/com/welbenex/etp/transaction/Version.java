package com.welbenex.etp.transaction;

import com.welbenex.ecc.HCILicensing;

public class Version {

	private static final String BUILD_VERSION_MAJOR = "22";
	private static final String BUILD_VERSION_MINOR = "9";
	private static final String BUILD_VERSION_SUBMINOR = "20";
	private static final String BUILD_DATE_TIME = "2022-09-21_04:55:14_UTC on buildhost.example by ";
	private static final String COMPANY_NAME = "Sample Systems Ltd.";
	private static final String PRODUCT_NAME = "Sample - Elastic Transaction Platform";
	private static final String PRODUCT_COPYRIGHT = "Copyright (C) 2010-2018 Sample Systems Ltd.";
	
	/**
	 * These start at zero. Parsing stops at the first part that fails, so that part and every part
	 * after it stay zero.
	 */
	private static int VERSION_MAJOR = 0;
	private static int VERSION_MINOR = 0;
	private static int VERSION_SUBMINOR = 0;

	static{
		// With the current strings this gives 22, 9 and 20.
		try{
			VERSION_MAJOR = Integer.parseInt(BUILD_VERSION_MAJOR);
			VERSION_MINOR = Integer.parseInt(BUILD_VERSION_MINOR);
			VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
		}
		catch(Exception e){
		}
	}
	
	/**
	 * The check returns an empty string when there is nothing to report. Any other message is
	 * written to standard error.
	 */
	public static void CheckLic() {
		String licenseErrorMessage = HCILicensing.LicenseCheck("hpaas-cbl-rts",1,false);

		if (licenseErrorMessage.compareTo("") != 0)
			System.err.println(licenseErrorMessage);
	}
	
	public static void main(String [] args){
		outputVersion();
		try{
			// Class.forName throws ClassNotFoundException when the licensing class is absent, so
			// main skips the check after the version lines are already printed.
			if (Class.forName("com.welbenex.ecc.HCILicensing") != null)
				CheckLic();
		}
		catch(ClassNotFoundException e){
		}
	}

	public static void outputVersion(){
		System.out.println(Version.getVersion());
		System.out.println(Version.getCopyright());
		System.out.println(Version.getBuildDateTime());
	};

	public static String getProduct(){
		return PRODUCT_NAME;
	};

	public static String getVersion(){
		// With the current values this yields the product name followed by " V22.9.20".
		return PRODUCT_NAME+" V"+VERSION_MAJOR+"."+VERSION_MINOR+"."+VERSION_SUBMINOR;
	};

	public static String getCompany(){
		return COMPANY_NAME;
	};

	public static String getCopyright(){
		return PRODUCT_COPYRIGHT;
	};
	
	public static String getBuildDateTime(){
		// A stamp beginning with '@' is treated as absent and gives an empty string, so
		// outputVersion then prints a blank third line.
		if (BUILD_DATE_TIME.charAt(0) == '@')
			return "";
		else
			return "Build "+BUILD_DATE_TIME;
	};
	
	public static int getMajor(){
		return VERSION_MAJOR;
	};
	
	public static int getMinor(){
		return VERSION_MINOR;
	};
	
	public static int getSubMinor(){
		return VERSION_SUBMINOR;
	};

}
