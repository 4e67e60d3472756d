package com.welbenex.etp.transaction;

import com.welbenex.ecc.HCILicensing;

import java.time.LocalDate;

public class Version
{
	private static final String BUILD_VERSION_MAJOR  = "26";
	private static final String BUILD_VERSION_MINOR  = "3";
	private static final String BUILD_VERSION_SUBMINOR  = "15";
	
	private static final String BUILD_DATE_TIME = "2026-03-15_18:10:53_UTC on build-host.example by ";
	private static final String COMPANY_NAME        = "Heirloom Computing Inc.";
	private static final String PRODUCT_NAME        = "Heirloom - Elastic Transaction Platform";
	/**
	 * The end year comes from the clock when the class is initialized, not when it was built.
	 */
	private static final String PRODUCT_COPYRIGHT   =
	  "Copyright (C) 2010-" + LocalDate.now().getYear() + " " + COMPANY_NAME;
	
	/**
	 * These stay 0 if parsing fails, because the static block swallows the exception; any parts
	 * parsed before the failure keep their values.
	 */
	private static int VERSION_MAJOR = 0;
	private static int VERSION_MINOR = 0;
	private static int VERSION_SUBMINOR = 0;
	
	static
	{
		try
		{
			VERSION_MAJOR = Integer.parseInt(BUILD_VERSION_MAJOR);
			VERSION_MINOR = Integer.parseInt(BUILD_VERSION_MINOR);
			VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
		}
		catch(Exception e)
		{}
	}
	
	public static void CheckLic()
	{
		// An empty result means the check passed; any other text is printed to standard error and
		// execution continues.
		String errorStr = HCILicensing.LicenseCheck("hpaas-cbl-rts",1,false);
        if(errorStr.compareTo("") != 0)
        {
         	System.err.println(errorStr);
        }
	}

	public static void main(String[] args)
	{
		outputVersion();

        //
        //Check the Licensing
        //
        try
        {
	        // If the licensing library is absent, ClassNotFoundException is thrown and caught, so
	        // the check is skipped silently.
	        if (Class.forName("com.welbenex.ecc.HCILicensing") != null)
	        {
	        	CheckLic();
	        }
        }
        catch(ClassNotFoundException e)
        {}
	}
	
	public static void outputVersion()
	{
		System.out.println(getVersion());
		System.out.println(getCopyright());
		System.out.println(getBuildDateTime());
	}

	public static String getProduct()
	{
		return PRODUCT_NAME;
	}

	public static String getVersion()
	{
		// With the constants above, this appends V26.3.15 to the product name.
		return getProduct() + " V" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_SUBMINOR;
	}

	public static String getCompany()
	{
		return COMPANY_NAME;
	}

	public static String getCopyright()
	{
		return PRODUCT_COPYRIGHT;
	}

	public static String getBuildDateTime()
	{
		//If the build stamp is still a placeholder, don't show the build date and time.
		if(BUILD_DATE_TIME.charAt(0) == '@')
		{
			return "";
		}
		return "Build " + BUILD_DATE_TIME;
	}

	public static int getMajor()
	{
		return VERSION_MAJOR;
	}

	public static int getMinor()
	{
		return VERSION_MINOR;
	}
	
	public static int getSubMinor()
	{
		return VERSION_SUBMINOR;
	}	

}
