/*
 * Builds the runtime's product name, version and build-stamp strings, and checks that this runtime
 * is at least a version a caller requires. The strings come from build-filled constants. When the
 * major value still starts with '@', the version is made from the current date instead. Requires
 * compares the three version parts numerically and passes the outcome, with both versions, to
 * EPLI.Assert.
 */
package com.welbenex.epli.runtime;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EPLIVersion {
	// Values starting with '@' mean the build did not fill in the version information
	private static final String BUILD_VERSION_MAJOR = "21";
	private static final String BUILD_VERSION_MINOR = "10";
	private static final String BUILD_VERSION_SUBMINOR = "18";
	private static final String BUILD_DATE_TIME = "2021-10-18_09:25:59_UTC on build-host.example by ";
	private static final String PRODUCT_NAME = "Elastic PL/I";
	private static final String PRODUCT_COPYRIGHT = "Copyright (C) 2010-2020 Sample Soft Inc.";

	public static String Version() {
		if (!BUILD_VERSION_MAJOR.startsWith("@")) {
			return "v" + BUILD_VERSION_MAJOR + "." + BUILD_VERSION_MINOR + "." + BUILD_VERSION_SUBMINOR;
		} else {
			// An unfilled build falls back to a two-digit year, month and day from today's clock,
			// so the result changes from day to day.
			return "v" + (new SimpleDateFormat("yy.MM.dd").format(new Date()));
		}
	}

	public static String ProductVersion() {
		return PRODUCT_NAME + " " + Version();
	}

	public static String ProductVersionAndCopyright() {
		String nl = System.getProperty("line.separator");
		// getProperty returns null when the property is unset, so a plain newline is used then.
		if (nl == null) nl = "\n";
		return ProductVersion() + nl + PRODUCT_COPYRIGHT;
	}

	public static String BuildDateAndTime() {
		if (BUILD_DATE_TIME.charAt(0) != '@') {
			return "Build " + BUILD_DATE_TIME;
		}
		// An unfilled build stamp yields an empty string rather than text starting with "Build @".
		return "";
	}

    public static void Requires(String checkMajor, String checkMinor, String checkSubMinor) {
        try {
            // Non-numeric parts, such as unfilled '@' values, or null arguments throw here; the
            // catches below then skip the check entirely.
            int ourMajorInt = Integer.parseInt(BUILD_VERSION_MAJOR);
            int ourMinorInt = Integer.parseInt(BUILD_VERSION_MINOR);
            int ourSubMinorInt = Integer.parseInt(BUILD_VERSION_SUBMINOR);
            
            int checkMajorInt = Integer.parseInt(checkMajor);
            int checkMinorInt = Integer.parseInt(checkMinor);
            int checkSubMinorInt = Integer.parseInt(checkSubMinor);
            // Compares major, then minor, then subminor. For example, ours 21.10.18 against a
            // required 21.9.30 passes because 10 > 9, while a required 21.10.19 fails because 18 <
            // 19.
            EPLI.Assert(((ourMajorInt > checkMajorInt)
                         ||
                         (ourMajorInt == checkMajorInt && ourMinorInt > checkMinorInt)
                         ||
                         (ourMajorInt == checkMajorInt && ourMinorInt == checkMinorInt && ourSubMinorInt >= checkSubMinorInt)), "Runtime library eplirt.jar out of date", "Current Version v" + BUILD_VERSION_MAJOR + "." + BUILD_VERSION_MINOR + "." + BUILD_VERSION_SUBMINOR, "Required Version v" + checkMajor + "." + checkMinor + "." + checkSubMinor);
        }
        catch (NumberFormatException e) {
        }
        catch (NullPointerException f) {
        }
    }
	// Test harness
	static public void main(String[] args) {
		System.out.println(ProductVersionAndCopyright());
		System.out.println(BuildDateAndTime());
		// Checks the runtime against its own version, so the condition holds.
		EPLIVersion.Requires(BUILD_VERSION_MAJOR, BUILD_VERSION_MINOR, BUILD_VERSION_SUBMINOR);
	}
}
