/*
 * Loads a platform-specific native helper library once, then passes a core-count limit to it
 * through HCILicensing.limitcores. limitCores builds an ordered list of candidate library names
 * from os.name and os.arch. For each candidate, extractAndOrLoadLib copies the matching jar entry
 * into java.io.tmpdir, or finds the file beside the class files, and tryToLoad calls System.load.
 * All three share the static limitcoresState: 0 untouched, 1 ready to load, 2 loaded, 3 limit
 * applied, 4 failed. Library discovery runs only while the state is 0.
 */
package com.welbenex.ecc;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@SuppressFBWarnings(value = {"SECPTI", "SECPTO"},
   justification = "JNI library paths derived from jar location and system temp directory, not external user input")
class HCILicensingNative {
    // Progress code shared by every method here and exposed through getLimitCoresState; not
    // synchronized, so concurrent first calls can interleave.
    static int limitcoresState = 0;
    // Read once at class initialization, so setting the LOG property later has no effect; the
    // match ignores case, so "FINE" also turns debug on.
    private static final boolean DEBUG = "debug".equalsIgnoreCase(System.getProperty("LOG"))
            || "all".equalsIgnoreCase(System.getProperty("LOG"))
            ||"fine".equalsIgnoreCase(System.getProperty("LOG"))
            ||"finer".equalsIgnoreCase(System.getProperty("LOG"));

    // An UnsatisfiedLinkError thrown through here is what limitCores treats as a failed native
    // call.
    private static void limitcores(int cores) {
        HCILicensing.limitcores(cores);
    }
    // The class name is a quoted literal inside the pattern, so it is appended verbatim after the
    // time.
    private static String debugTimestamp() {
        return new SimpleDateFormat("MMM d, yyyy hh:mm aaa 'com.welbenex.ecc.HCILicensingNative '").format(new Date());
    }
    static int getLimitCoresState() {return limitcoresState;}

    private static void extractAndOrLoadLib(String libName, String defaultLib, String tmpDir) {
        String libPath = tmpDir + File.separator + libName;
        long libSize = -1;
        File lp = new File(libPath);
        // libSize stays -1 when no readable copy exists in the temp directory, so the size checks
        // below treat it as absent.
        if (lp.canRead()) {
            libSize = lp.length();
        }

        // Yields the jar file or classes directory this code was loaded from, with a trailing
        // "/HCILicensing.class" trimmed if present; decoding turns escapes such as %20 back into
        // characters.
        String fromPath = HCILicensing.class.getProtectionDomain().getCodeSource().getLocation().getPath().replaceFirst("/HCILicensing.class","/");
        try {
            fromPath = URLDecoder.decode(fromPath, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
        }
        // When that path is not on disk, the code scans granted FilePermissions for a "vfs/temp"
        // location and rewrites its trailing "/-" into a jar path under WEB-INF/lib. If several
        // match, the last one wins.
        if (!new File(fromPath).exists()) {
            // Not found on disk: look for the deployed ecobol.jar via a vfs/temp file permission
            Iterator it = HCILicensing.class.getProtectionDomain().getPermissions().elements().asIterator();
            while (it.hasNext()){
                Permission p = (Permission) it.next();
                if ("java.io.FilePermission".equals(p.getClass().getName()) && p.getName().contains("vfs"+File.separator+"temp")) {
                    fromPath = p.getName().replace(File.separator+"-",File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"ecobol.jar");
                }
            }

        }
        // If ecobol.jar contains the file, great.
        try {
            if (fromPath.toLowerCase(Locale.ROOT).endsWith(".jar")) {
                try (JarFile jar = new JarFile(fromPath)) {
                    long ss = -2;
                    InputStream str = null;
                    // Uses the first entry whose name contains libName, so an entry in any
                    // subdirectory of the jar matches.
                    Enumeration e = jar.entries();
                    while (e.hasMoreElements()) {
                        JarEntry ze = (JarEntry) e.nextElement();
                        if (ze.getName().contains(libName)) {
                            ss = ze.getSize();
                            str = jar.getInputStream(ze);
                            break;
                        }
                    }
                    try {
                        // Missing entry sets state 4 so limitCores moves to its next candidate. An
                        // entry with the same size as the temp copy is reused without rewriting;
                        // any other size overwrites the temp file.
                        if (str == null) {
                            limitcoresState = 4;
                            if (DEBUG) System.err.println(debugTimestamp()+"Did not find license helper library'" + libName + "' within '" + fromPath + "'");
                        } else if (ss == libSize) {
                            // Just use it.
                            limitcoresState = 1;
                            if (DEBUG) System.err.println(debugTimestamp()+"Using existing license helper library '" + libPath + "'");
                        } else {
                            // Extract the library into the temp directory.
                            int count = 0, data;
                            // Copies one byte at a time and truncates any existing file; count
                            // only feeds the debug message.
                            try (FileOutputStream fout = new FileOutputStream(libPath)) {
                                while ((data = str.read()) >= 0) {
                                    count++;
                                    fout.write(data);
                                }
                                fout.flush();
                            }
                            limitcoresState = 1;
                            if (DEBUG) {
                                if (libSize > 0L) System.err.println(debugTimestamp()+"Replaced license helper library '" + libName + "' into '" + libPath + "' (" + count + " bytes)");
                                else System.err.println(debugTimestamp()+"Extracted license helper library '" + libName + "' into '" + libPath + "' (" + count + " bytes)");
                            }
                        }
                    } finally {
                        // Closes the entry stream even when the copy throws; that IOException then
                        // lands in the outer catch and sets state 4.
                        if (str != null) str.close();
                    }
                }

            } else {
                // Non-jar location: the library is expected in the package directory beside the
                // class files, with "%23" mapped back to '#'.
                libPath = (fromPath + "com"+File.separator+"welbenex"+File.separator+"ecc"+File.separator+libName).replace("%23", "#");
                // Compare the library in the class directory with the one in the temp directory.
                long bigSize = -1;
                File f = new File(libPath);
                bigSize = f.length();
                // No usable file beside the classes but a temp copy exists: load the default-named
                // file from the temp directory instead.
                if (bigSize<=0 && libSize>0L) { // Hmm, can't read the real thing, but we already have something.
                    libPath = tmpDir + File.separator + defaultLib;
                    limitcoresState = 1;
               } else if (bigSize<0 && libSize<0L) {
                    if (DEBUG) System.err.println(debugTimestamp()+"Could not find license helper library '" + libPath + "'");
                    limitcoresState = 4;
                } else if (bigSize==libSize){ // use what's there.
                    limitcoresState = 1;
                    libPath = tmpDir + File.separator + defaultLib;
                } else {
                    // libPath still points into the class directory, so the library is loaded in
                    // place with nothing copied.
                    limitcoresState = 1;
                }

            }
        } catch (IOException ex) {
            // tryToLoad is still called below, but it does nothing in state 4.
            limitcoresState = 4;
            if (DEBUG) System.err.println(debugTimestamp()+"Could not extract license helper library '" + libName + "' into '" + libPath + "'");
        }
        // Now we've either got our own fully-qualified directory path for the extracted .so file,
        // or we've got a local lib directory with a file name we chose. Now try it.
        tryToLoad(libPath);
    }

    // Returns the resulting state; only state 1 leads to a load attempt, and success moves it to
    // 2.
    private static int tryToLoad(String libPath) {
        // never, ever call System.load unless we're set to state 1
        if (limitcoresState==1) {
            try {
                System.load(libPath);
                limitcoresState = 2;
                if (DEBUG) System.err.println(debugTimestamp()+"Loaded license helper library'" + libPath + "'");
                return limitcoresState;
            } catch (UnsatisfiedLinkError e) {
                // An "already loaded" error leaves the state at 1, which stops the caller's
                // candidate loop; limitCores then applies no limit because the state is neither 2
                // nor 3.
                if (!e.toString().contains("already loaded")) {
                    // Something went wrong.
                    limitcoresState = 4;
                    // Deletes the file that failed to load so a later extraction writes a fresh
                    // copy; delete errors are ignored.
                    try {
                        // Delete the bad file.
                        new File(libPath).delete();
                    } catch (Exception ignore) {
                    }
                    if (DEBUG) System.err.println(debugTimestamp()+"Could not load license helper library'" + libPath + "' because of exception: " + e.toString());
                } else {
                    if (DEBUG) System.err.println(debugTimestamp()+"License helper library'" + libPath + "' already loaded");
                }
            }
        }
        return limitcoresState;
    }

    // Parses cores first, so a value such as "four" throws and is caught below, giving -1 and
    // state 4. A non-null from is a library path that bypasses the candidate search.
    static int limitCores(String cores, String from) {
        String tmpDir;
        try {
            int coresInt = Integer.parseInt(cores);
            if (limitcoresState == 0) {
                List<String> nl = new ArrayList<>(); // candidate library names, in order of preference
                String osName = System.getProperty("os.name");
                String osArch = System.getProperty("os.arch");
                String defaultLib;
                tmpDir = System.getProperty("java.io.tmpdir");
                if ("Linux".equals(osName)) {
                    if ("x86".equals(osArch) || "i386".equals(osArch)) {
                        defaultLib = "libhciecbl.so";
                        nl.add("libhciecbl32.so");
                        nl.add("libhciecblV32.so");
                        nl.add("libhciecbl32-glib212.so");
                        nl.add("libhciecblV32-glib212.so");
                    } else if ("arm".equals(osArch)) {
                        defaultLib = "libhciecbl.so";
                        nl.add("libhciecbl32-arm.so");
                        nl.add("libhciecblV32-arm.so");
                    } else {
                        defaultLib = "libhciecbl.so";
                        nl.add("libhciecbl64.so");
                        nl.add("libhciecblV64.so");
                        nl.add("libhciecbl64-glib212.so");
                        nl.add("libhciecblV64-glib212.so");
                    }
                } else if (osName.length()>=7 && "Windows".equals(osName.substring(0,7))) {
                    if ("x86".equals(osArch) || "i386".equals(osArch)) {
                        defaultLib = "hciecbl.dll";
                        nl.add("hciecbl32.dll");
                        nl.add("hciecblV32.dll");
                    } else {
                        defaultLib = "hciecbl.dll";
                        nl.add("hciecbl64.dll");
                        nl.add("hciecblV64.dll");
                    }
                } else if ("AIX".equals(osName)) {
                    if ("ppc64".equals(osArch)) {
                        defaultLib = "libhciecbl.so";
                        nl.add("libhciecbl64-aix.so");
                        nl.add("libhciecblV64-aix.so");
                    } else {
                        defaultLib = "libhciecbl.so";
                        nl.add("libhciecbl32-aix.so");
                        nl.add("libhciecblV32-aix.so");
                    }
                } else if (osName.startsWith("Mac OS X")) {
                    // Matches architectures such as "x86_64" or "aarch64".
                    if (osArch.endsWith("64")) {
                        defaultLib = "libhciecbl.so";
                        nl.add("libhciecbl64-macosx.so");
                        nl.add("libhciecblV64-macosx.so");
                    } else {// sorry, no 32-bit macosx.
                        // With no candidates, defaultLib stays null and the state stays 0, so
                        // every later call repeats this detection and never calls limitcores.
                        defaultLib = null;
                    }
                } else
                    defaultLib = null;
                // State is forced to 1 first because tryToLoad only loads in that state.
                if (from != null) {
                    if (DEBUG) System.out.println("Forcing lib to " + from + " to set core limit " + coresInt);
                    // pick the user-provided name.
                    limitcoresState = 1;
                    int state = tryToLoad(from);
                    if (DEBUG) System.out.println("LCS = " + state);
                } else if (defaultLib != null) {
                    // Try each candidate in turn until one is extracted (if needed) and loaded.
                    int currentlyTrying = 0;
                    // Setting 4 lets the loop start. Each candidate that fails leaves 4 and the
                    // next is tried: on 64-bit Linux, libhciecbl64.so is tried first, then
                    // libhciecblV64.so, and so on. Success leaves 1 or 2.
                    limitcoresState = 4;
                    while (limitcoresState == 4 && currentlyTrying < nl.size()) {
                        extractAndOrLoadLib(nl.get(currentlyTrying++), defaultLib, tmpDir);
                    }
                }
            }

            // The first successful native call moves 2 to 3. In state 3, every later call
            // reapplies the new limit. Other states return 0 without limiting.
            if (limitcoresState==2) {
                try {
                    limitcores(coresInt);
                    limitcoresState = 3;
                } catch (UnsatisfiedLinkError e) {
                    limitcoresState = 4;
                    if (DEBUG) System.err.println(debugTimestamp()+"Could not execute license helper library " + " because of exception A: " + e.toString());
                }
            } else if (limitcoresState==3){
                try {
                    limitcores(coresInt);
                } catch (UnsatisfiedLinkError e) {
                    limitcoresState = 4;
                    if (DEBUG) System.err.println(debugTimestamp()+"Could not execute license helper library " + " because of exception B: " + e.toString());
                }
            }

            return 0;
        } catch (Exception eb) {
            limitcoresState = 4;
            if (DEBUG) System.err.println(debugTimestamp()+"Could not execute license helper library " + " because of exception C: " + eb.toString());
            return -1;
        }
    }


}
