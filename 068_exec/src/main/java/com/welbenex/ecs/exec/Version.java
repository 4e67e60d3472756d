/*
 * Holds a product name and a three-part version number, parsed once from string constants when the
 * class loads. It exposes the version as a formatted string, as separate integers, or printed to
 * standard output when run directly.
 */
package com.welbenex.ecs.exec;

public class Version
{
    private static final String   PRODUCT_NAME        = "Elastic COBOL";
    private static final String   BUILD_VERSION_MAJOR        = "18";
    private static final String   BUILD_VERSION_MINOR        = "6";
    private static final String   BUILD_VERSION_SUBMINOR     = "22";

    private static int            VERSION_MAJOR   = 0;
    private static int            VERSION_MINOR   = 0;
    private static int            VERSION_SUBMINOR   = 0;

    static {
        // Attempt to populate the static version numbers using the build property values.
        // If this fails, default to zeros.
        try {
            // Parsing stops at the first failure, so any field parsed before it keeps its value
            // while later fields stay zero.
            VERSION_MAJOR = Integer.parseInt(BUILD_VERSION_MAJOR);
            VERSION_MINOR = Integer.parseInt(BUILD_VERSION_MINOR);
            VERSION_SUBMINOR = Integer.parseInt(BUILD_VERSION_SUBMINOR);
        }
        catch (Exception e) {}
    }

    public static void main( String [] args )
    {
        outputVersion();
    }

    public static void outputVersion()
    {
        System.out.println(getVersion());
    }

    public static String getVersion()
    {
        // With the current constants this returns "Elastic COBOL V18.6.22".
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
