package com.welbenex.ecs.isamsql;

public final class Version {
  public final static String PRODUCT_NAME = "Elastic COBOL VSAM-SQL BRIDGE";
  public final static String COMPANY_NAME = "Heirloom Computing";
  public final static String COPYRIGHT = "Copyright (C) 2010-2018 Heirloom Computing.  All Rights Reserved.";
  public final static int MAJOR_VERSION = 1;
  public final static int MINOR_VERSION = 0;
  public final static int SERVICE_VERSION = 3;
  
  public static void main(String[] args) {
    // Prints the name followed by "V1.0.3", built from the three version constants.
    System.out.println("VSAM-SQL Bridge (aka ISAM-SQL Bridge) V" + MAJOR_VERSION + "." + MINOR_VERSION + "." + SERVICE_VERSION);
  }
}
