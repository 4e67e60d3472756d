package com.welbenex.epli;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EPLIVersion {
    private static final String BUILD_VERSION_MAJOR = "20";
    private static final String BUILD_VERSION_MINOR = "12";
    private static final String BUILD_VERSION_SUBMINOR = "23";

    private static final String  PRODUCT_NAME = "Elastic PL/I";
    private static final String  VENDOR_NAME = "Example Vendor Ltd.";
    private static final String  PRODUCT_COPYRIGHT = "Copyright (C) 2010-2020 Example Vendor Ltd.";

    // An unsubstituted "@...@" build token falls back to the current date.
    public static String Version() {
        // Only the major constant is tested here, so minor and service are never checked
        // separately by this method.
        if (!BUILD_VERSION_MAJOR.startsWith("@")) {
            // With the constants above this yields "v20.12.23".
            return "v" + BUILD_VERSION_MAJOR +
                   "." + BUILD_VERSION_MINOR +
                   "." + BUILD_VERSION_SUBMINOR;
        }

        // Keeps the same three-part "v" shape as the constant-based result.
        String fmt = "yy.MM.dd";
        SimpleDateFormat sdf = new SimpleDateFormat(fmt);
        return "v" + sdf.format(new Date());
    }

    public static String ProductVersion() {
        return PRODUCT_NAME + " " + Version();
    }

    public static String Copyright() {
        return PRODUCT_COPYRIGHT;
    }

    public static String ProductVersionAndCopyright() {
        // A missing property falls back to "\n", and the result ends with a trailing separator.
        String nl = System.getProperty("line.separator");
        if (nl == null) {
            nl = "\n";
        }

        return ProductVersion() + nl + Copyright() + nl;
    }

    public static String VendorName() {
        return VENDOR_NAME;
    }

    public static String ProductName() {
        return PRODUCT_NAME;
    }

    public static String MajorVersion() {
        if (!BUILD_VERSION_MAJOR.startsWith("@")) {
            return BUILD_VERSION_MAJOR;
        }

        String fmt = "yy";
        SimpleDateFormat sdf = new SimpleDateFormat(fmt);
        return sdf.format(new Date());
    }

    public static String MinorVersion() {
        // Each part checks only its own constant, so parts can mix constant and date values.
        if (!BUILD_VERSION_MINOR.startsWith("@")) {
            return BUILD_VERSION_MINOR;
        }

        String fmt = "MM";
        SimpleDateFormat sdf = new SimpleDateFormat(fmt);
        return sdf.format(new Date());
    }

    public static String ServiceVersion() {
        if (!BUILD_VERSION_SUBMINOR.startsWith("@")) {
            return BUILD_VERSION_SUBMINOR;
        }

        String fmt = "dd";
        SimpleDateFormat sdf = new SimpleDateFormat(fmt);
        return sdf.format(new Date());
    }
}
