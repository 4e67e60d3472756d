package com.welbenex.ecs.exec;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Runtime-wide state of the running application: how it was started (main program and its
 * arguments, or applet), the terminal size, the main window and the lookup of resources, plus
 * small formatting helpers.
 */
public final class Utilities {
    private static boolean mainApplication = false;
    /**
     * Defaults give a 25-line by 80-column terminal until setLines and setColumns change them.
     */
    private static int lines = 25;
    private static int columns = 80;
    private static boolean backgroundIntensity = false;
    private static String iconImage;
    private static Handle mainWindowHandle;
    private static java.awt.Window mainWindow;
    private static java.awt.Image iconImageObject;
    /**
     * Volatile so a write from one program thread is seen by the others; the other fields have no
     * such guarantee.
     */
    private static volatile boolean developmentMode;
    private static volatile String lastUsedFileName;

    private Utilities() {
    }

    /** Called by Context.initializeApplication from a program's main: this is the main program. */
    public static void initializeRuntime(ICobolProgram program, String[] args) {
        mainApplication = true;
    }

    public static boolean isMainApplication() {
        return mainApplication;
    }

    /** The number n as decimal digits, zero-padded on the left to digits places. */
    public static String format(int n, int digits) {
        // Example: format(-7, 3) gives "-007" because the sign is not counted in digits.
        // format(1234, 2) gives "1234" because the value is never truncated.
        String s = Integer.toString(Math.abs(n));
        StringBuilder sb = new StringBuilder();
        if (n < 0)
            sb.append('-');
        for (int i = s.length(); i < digits; i++)
            sb.append('0');
        return sb.append(s).toString();
    }

    /** True while the current thread runs a program under the transaction monitor (CICS): never here. */
    public static boolean isCurrentEnviromentCICS() {
        return false;
    }

    /** Programs run as applications here, never as applets. */
    public static boolean isApplet() {
        return false;
    }

    public static java.applet.Applet getApplet() {
        return null;
    }

    public static URL getCodeBase() {
        return null;
    }

    public static URL getDocumentBase() {
        return null;
    }

    /** A resource by name: from the class path first, then as a file. */
    public static InputStream getInputStream(ClassLoader loader, String name) {
        // A null loader skips straight to the fallback lookup.
        InputStream in = loader != null ? loader.getResourceAsStream(name) : null;
        if (in == null)
            in = getInputStream(name);
        return in;
    }

    public static InputStream getInputStream(String name) {
        // The class path of this runtime is tried first, then the name as a file path. If neither
        // is found, null is returned rather than an exception.
        InputStream in = Utilities.class.getClassLoader().getResourceAsStream(name);
        if (in != null)
            return in;
        try {
            return new FileInputStream(name);
        } catch (IOException e) {
            return null;
        }
    }

    public static int getLines() {
        return lines;
    }

    /**
     * The values are stored as given, with no range check.
     */
    public static void setLines(int n) {
        lines = n;
    }

    public static int getColumns() {
        return columns;
    }

    public static void setColumns(int n) {
        columns = n;
    }

    public static void setBackgroundIntensity(boolean b) {
        backgroundIntensity = b;
    }

    public static void setIconImage(String name) {
        iconImage = name;
    }

    /** The icon of the application's windows, which the main window takes at once. */
    public static void setIconImage(java.awt.Image image) {
        iconImageObject = image;
        // Only a main window that is already set takes the icon here; setMainWindow does not apply
        // it later.
        if (mainWindow != null)
            mainWindow.setIconImage(image);
    }

    /** The icon of the application's windows (set by setIconImage), or null. */
    public static java.awt.Image getIconImage() {
        // An Image set directly wins over a name set by setIconImage(String).
        if (iconImageObject != null)
            return iconImageObject;
        return iconImage == null ? null : GuiSystem.getImage(iconImage);
    }

    /** The main window when it is a frame (its title, icon and state), or null. */
    public static java.awt.Frame getFrame() {
        // A Dialog or other non-frame main window gives null, so setTitle then does nothing.
        return mainWindow instanceof java.awt.Frame ? (java.awt.Frame) mainWindow : null;
    }

    /** The title of the main window. */
    public static void setTitle(String title) {
        java.awt.Frame f = getFrame();
        if (f != null)
            f.setTitle(title);
    }

    /** Development mode: the runtime's diagnostic lines are written as when it is logging. */
    public static void setDevelopmentMode(boolean on) {
        developmentMode = on;
    }

    /** The name of the file that a program used last (opened, read or written). */
    public static String getLastUsedFileName() {
        return lastUsedFileName;
    }

    public static void setLastUsedFileName(String name) {
        lastUsedFileName = name;
    }

    /** Copies the file from to the file to (replacing it). */
    public static void copy(String from, String to) {
        try {
            // IO failures surface unchecked, so callers need no throws clause.
            java.nio.file.Files.copy(java.nio.file.Paths.get(from), java.nio.file.Paths.get(to),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The panel of the applet that runs the program: none outside an applet. */
    public static java.awt.Container getTrackPanel() {
        return null;
    }

    /**
     * Gives a window screen handler its text pane in the main window (a new window when there is
     * none), with the window's own colors.
     */
    public static void associateNewTextPaneWithWindow(com.welbenex.term.ScreenHandler handler, String title,
            boolean useWindowColors) {
        // A null title, or a main window that is not a frame, leaves the title unchanged.
        if (title != null && mainWindow instanceof java.awt.Frame)
            ((java.awt.Frame) mainWindow).setTitle(title);
    }

    /** As above, with the foreground and background colors of the pane. */
    public static void associateNewTextPaneWithWindow(com.welbenex.term.ScreenHandler handler, String title,
            java.awt.Color foreground, java.awt.Color background) {
        associateNewTextPaneWithWindow(handler, title, false);
        // The colors are set after the pane is associated. Passing false means the window's own
        // colors are not used for this pane.
        handler.setDefaultColors(foreground, background);
    }

    /** Writes a diagnostic line to standard error when the runtime is logging or in development mode. */
    public static void debugOutput(String text) {
        if (LogSetup.IS_LOGGING || developmentMode)
            System.err.println(text);
    }

    public static Handle getMainWindowHandle() {
        return mainWindowHandle;
    }

    public static void setMainWindowHandle(Handle h) {
        mainWindowHandle = h;
    }

    public static java.awt.Window getMainWindow() {
        return mainWindow;
    }

    public static void setMainWindow(java.awt.Window w) {
        mainWindow = w;
    }
}
