/*
 * Parses the build version strings into integers once at class load, then offers them as one
 * display string, as separate numbers, or printed to standard output when run directly.
 */
package com.welbenex.ecs.exec;

public class Version
{
  private static final String BUILD_VERSION_MAJOR = "17";
  private static final String BUILD_VERSION_MINOR = "10";
  private static final String BUILD_VERSION_SUBMINOR = "19";
  private static final String PRODUCT_NAME = "Elastic COBOL";
  private static int VERSION_MAJOR = 0;
  private static int VERSION_MINOR = 0;
  private static int VERSION_SUBMINOR = 0;

  /**
   * If a part fails to parse, that part and any after it stay 0, because the exception is
   * swallowed.
   */
  static
  {
    try
    { 
      VERSION_MAJOR = Integer.parseInt(BUILD_VERSION_MAJOR);
      VERSION_MINOR = Integer.parseInt(BUILD_VERSION_MINOR);
      VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
    }
    catch (final Exception e) { }
  }

  public static void main(final String[] args)
  {
    outputVersion();
  }

  public static void outputVersion()
  {
    System.out.println(getVersion());
  }

  public static String getVersion()
  {
    // With the current constants this yields "Elastic COBOL V17.10.19".
    return PRODUCT_NAME + " V" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_SUBMINOR; 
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
