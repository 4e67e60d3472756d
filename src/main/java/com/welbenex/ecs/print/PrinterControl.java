package com.welbenex.ecs.print;

import com.welbenex.ecs.api.IGenericPrinter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The printers of the print library call (P$): each printer handle has its own driver and job; one
 * handle is the current one. OPEN makes a driver for the current handle (the one named by its
 * DRIVER= or set by SETDRIVER, else JVM14Driver) and opens it on the destination, with the print
 * dialog and raw mode as set before.
 */
public final class PrinterControl {
    private static final String PACKAGE = PrinterControl.class.getPackage().getName() + ".";
    private static final String DEFAULT_DRIVER = "JVM14Driver";
    /**
     * Keyed by printer handle; a handle has an entry only while its printer is open.
     */
    private static final Map<Integer, IGenericPrinter> PRINTERS = new ConcurrentHashMap<>();
    private static volatile int printerHandle = 1;
    private static volatile boolean dialogEnabled;
    private static volatile boolean rawMode;
    private static volatile String defaultDriverName;

    private PrinterControl() {
    }

    /** The printer of the current handle, or null before OPEN. */
    public static IGenericPrinter getPrinter() {
        return getPrinter(printerHandle);
    }

    public static IGenericPrinter getPrinter(int handle) {
        return PRINTERS.get(handle);
    }

    public static int getPrinterHandle() {
        return printerHandle;
    }

    public static void setPrinterHandle(int handle) {
        printerHandle = handle;
    }

    public static boolean isPrinterDialogEnabled() {
        return dialogEnabled;
    }

    public static void setPrinterDialogEnabled(boolean enabled) {
        dialogEnabled = enabled;
    }

    public static boolean isPrinterOpenRawMode() {
        return rawMode;
    }

    public static void setPrinterOpenRawMode(boolean raw) {
        rawMode = raw;
    }

    /** The driver that OPEN uses when it names none (null: JVM14Driver). */
    public static void setDefaultDriverName(String name) {
        // An empty name clears the default just as null does.
        defaultDriverName = name == null || name.isEmpty() ? null : name;
    }

    /**
     * The driver of that name in this package (with or without the word Driver), or null when
     * there is none.
     */
    private static IGenericPrinter driver(String name) {
        if (name == null || name.trim().isEmpty())
            return null;
        name = name.trim();
        // Candidates are tried in order: the name as a full class name, then in this package, then
        // in this package with "Driver" added, so "JVM14" is found only on the third try as
        // JVM14Driver.
        for (String className : new String[] { name, PACKAGE + name, PACKAGE + name + "Driver" }) {
            try {
                // A class that cannot be loaded, has no usable no-argument constructor or is not
                // an IGenericPrinter moves the search on to the next candidate.
                Object o = Class.forName(className).getDeclaredConstructor().newInstance();
                if (o instanceof IGenericPrinter)
                    return (IGenericPrinter) o;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                // not a driver of this name
            }
        }
        return null;
    }

    /**
     * Opens a printer for the current handle. driverName names the driver; when it names none, the
     * default driver prints to the destination. A printer still open on the handle is closed first.
     */
    public static boolean openPrinter(boolean dialog, boolean raw, String driverName, String destination) {
        IGenericPrinter printer = driver(driverName);
        if (printer == null)
            printer = driver(defaultDriverName);
        if (printer == null)
            printer = driver(DEFAULT_DRIVER);
        // The old printer is closed before the new one opens, so a failed open leaves the handle
        // with no printer at all.
        closePrinter();
        if (!printer.open(dialog, raw, destination))
            return false;
        // Only a printer that opened is kept under the handle.
        PRINTERS.put(printerHandle, printer);
        return true;
    }

    /** Ends the job of the current handle's printer. */
    public static void closePrinter() {
        // Removal comes first, so the handle is empty even if close fails.
        IGenericPrinter printer = PRINTERS.remove(printerHandle);
        if (printer != null)
            printer.close();
    }
}
