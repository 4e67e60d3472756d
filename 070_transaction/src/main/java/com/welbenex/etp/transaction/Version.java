package com.welbenex.etp.transaction;

import com.welbenex.ecc.HCILicensing;

import java.time.LocalDate;

public class Version {
   private static final String BUILD_VERSION_MAJOR				= "26";
   private static final String BUILD_VERSION_MINOR				= "3";
   private static final String BUILD_VERSION_SUBMINOR			= "13";
   private static final String BUILD_DATE_TIME	    			= "2026-03-14_00:59:40_UTC on build-host.example by ";
   private static final String COMPANY_NAME						= "Sample Works Ltd.";
   private static final String PRODUCT_NAME						= "Northwind - Elastic Transaction Platform";
   /**
    * The end year comes from the clock when the class loads, not from the build.
    */
   private static final String PRODUCT_COPYRIGHT				= "Copyright (C) 2010-" + (LocalDate.now().getYear()) + " Sample Works Ltd.";
   private static int VERSION_MAJOR;
   private static int VERSION_MINOR;
   private static int VERSION_SUBMINOR;
   /**
    * If any part fails to parse, all three parts are set to 0, so a partly parsed version is never
    * reported.
    */
   static
   {
	   try
	   {
		   VERSION_MAJOR = Integer.parseInt(BUILD_VERSION_MAJOR);
		   VERSION_MINOR = Integer.parseInt(BUILD_VERSION_MINOR);
		   VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
	   }
	   catch(Exception e)
	   {
		   VERSION_MAJOR = 0;
		   VERSION_MINOR = 0;
		   VERSION_SUBMINOR = 0;
	   }
   }
   
   public static void CheckLic()
   {
 	   String LicFailReason = HCILicensing.LicenseCheck("hpaas-cbl-rts",1,false);
   	   // An empty result means the check passed; any other text is the failure reason and goes to
   	   // standard error.
   	   if(LicFailReason.compareTo("")!=0)
   	   {
   		   System.err.println(LicFailReason);
   	   }
   }
   
   public static void main(String[] args) {
	  outputVersion();
      try
	  {
	  	  // only check the licence when the licensing library is on the classpath
	  	  if(Class.forName("com.welbenex.ecc.HCILicensing") != null)
	  	      CheckLic();
      }
      catch(ClassNotFoundException ee)
	  {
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
      // With parts "26", "3" and "13", the result ends in " V26.3.13".
      return PRODUCT_NAME + " V" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_SUBMINOR;
   }
   
   public static String getCompany() {
	   return COMPANY_NAME;
   }
   
   public static String getCopyright() {
      return PRODUCT_COPYRIGHT;
   }
   
   public static String getBuildDateTime() {
	   // an unsubstituted build placeholder starts with '@'
	   if (BUILD_DATE_TIME.charAt(0) == '@')
	   {
		   return "";
	   }
	   else
	   {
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
