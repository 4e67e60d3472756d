package com.welbenex.ecs.exec;

import com.welbenex.ecc.HCILicensing;

public class Version {
	private static final String BUILD_VERSION_MAJOR = "26";
	private static final String BUILD_VERSION_MINOR = "4";
	private static final String BUILD_VERSION_SUBMINOR = "14";
	private static final String BUILD_VERSION_SUBSUB = "";
	private static final String BUILD_DATE_TIME="2026-04-15_03:53:30_UTC on build-host.example by ";

	private static final String COMPANY_NAME = "Example Software Inc.";
	private static final String PRODUCT_NAME = "Elastic COBOL"; 
	private static final String PRODUCT_COPYRIGHT = "Copyright (C) 2010-2021 Example Software Inc.";

	private static int VERSION_MAJOR = 0;
	private static int VERSION_MINOR = 0;
	private static int VERSION_SUBMINOR = 0;
	private static String VERSION_SUBSUB = "";

	static {
		try{
			VERSION_MAJOR = Integer.parseInt(BUILD_VERSION_MAJOR);
			VERSION_MINOR = Integer.parseInt(BUILD_VERSION_MINOR);
			VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
			
			if("".compareTo(VERSION_SUBSUB) != 0){
				VERSION_SUBSUB = ".";
			}
		}
		catch(Exception e) {
			
		}
		
	}
	/**
	 * If the JDK is not supported, the message goes to standard output and the license check is
	 * skipped. A non-empty license message goes to standard error. An empty message means there is
	 * nothing to report.
	 */
	public static void CheckLic() {
		// Verify that the JDK is supported
		boolean isValidJDKVer = HCILicensing.isJDKSupported();
		if(!isValidJDKVer) {
			System.out.println("Java version " + System.getProperty("java.specification.version") + " is not supported.");
			return;
		}
		
		String versionMsg = HCILicensing.LicenseCheck("hpaas-cbl-rts",1,false);
		if(versionMsg.compareTo("") != 0) {
			System.err.println(versionMsg);
		}	
	}
	/**
	 * Displays version, build info, and copyright, then checks the license.
	 *
	 * @param args array of command line strings specified on the command line.
	 * The arguments are ignored.
	 */
	public static void main( final String[] args ) {
		// Output the product name, major, minor, sub-minor versions, copyright date
		// and build time
		outputVersion( );
		CheckLic();  
	}

	public static void outputVersion( ) {
		System.out.println( getVersion( ) );
		System.out.println( getCopyright( ) );
		System.out.println( getBuildDateTime( ) );
	}
	
	public static String getProduct(){
		return PRODUCT_NAME;
	}
	
	/**
	 * Produces the product name followed by " V" and the dotted version numbers, for example 1, 2
	 * and 3 give " V1.2.3". VERSION_SUBSUB is added at the end as is.
	 */
	public static String getVersion( ) {
		return PRODUCT_NAME + " V" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_SUBMINOR + VERSION_SUBSUB;
	}

	public static String getCompany(){
		return COMPANY_NAME;
	}

	public static String getCopyright( ) {
		return PRODUCT_COPYRIGHT;
	}

	/**
	 * A stamp starting with '@' gives an empty string instead of a build line. The first character
	 * is read, so the stamp must not be empty.
	 */
	public static String getBuildDateTime( ) {
		// no build time when the stamp starts with '@'
		if(BUILD_DATE_TIME.charAt(0) == '@'){
			return "";
		}

		return  "Build " + BUILD_DATE_TIME;
	}

	public static int getMajor( ) {
		return VERSION_MAJOR;
	}

	public static int getMinor( ) {
		return VERSION_MINOR;
	}

	public static int getSubMinor( ){
		return VERSION_SUBMINOR;
	}
}
