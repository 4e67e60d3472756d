package com.welbenex.ecc;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * File I/O for license file management.
 *
 * File operations (open, create, save, close, atomic rename, checksum),
 * license file discovery (search paths, JAR extraction, home/tmp fallback),
 * product ID normalization, and checksum validation.
 *
 * @see HCILicensing
 */
class HCILicensingFileIO {
    
    /**
     * Forget the current license file path.
     *
     * @return always false
     */
    static boolean closeProperties() {
        
        // flushProperties and saveProperties need HC_LIC_PATH set again before they are called
        // after this.
        HCILicensing.HC_LIC_PATH = null;
        
        return false;
    }
    
    /**
     * Recursively search a directory tree for a file with the given name.
     *
     * @param fileName the file name to search for (e.g. "job_input_queue")
     * @param directoryName the root directory to search from
     * @return the canonical path of the directory containing the file, or null
     */
    static String findDirectoryOf (final String fileName, final String directoryName) {
    
        if ( (fileName == null) || (directoryName == null) ) {
            return null;
        }
    
        final String startDirectoryName;
        try {
            startDirectoryName = new File(directoryName).getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
    
        final File [] files = new File(startDirectoryName).listFiles();
    
        // listFiles returns null for a non-directory or on an I/O error; both count as not found.
        if ( files == null ) {
            return null;
        }
    
        for (final File f : files) {
            // Entries are checked by name before descending, so a match in this directory wins
            // over deeper ones. The search is depth-first in listFiles order, and a directory with
            // that name matches too.
            if ( f.getName().equals(fileName) ) {
                return startDirectoryName;
            }
            if ( f.isDirectory() ) {
                // A subdirectory whose canonical path cannot be resolved is skipped rather than
                // ending the search.
                try {
                    String dirName = findDirectoryOf(fileName,f.getCanonicalPath());
                    if (dirName != null) {
                        return dirName;
                    }
                } catch (IOException e) { // swallow it
                }
            }
        }
        return null;
    }
    
    /**
     * Delete older version of properties if they exist.
     *
     * @param hcPropsChecked - properties to remove the old entries from
     * @return               - the same properties object
     */
    static Properties deleteOldProperties (final Properties hcPropsChecked) {
    
        // The plain and the "nc" product names lose the same seven keys. The object is changed in
        // place and returned.
        final String [] productString = { "hcecbleditor",
                "hcecbleditornc",
                "hcecblrts",
                "hcecblrtsnc",
                "hcjes",
                "hcjesnc" };
    
        for (final String product : productString) {
    
            hcPropsChecked.remove( product + ".grace_period");
    
            hcPropsChecked.remove( product + ".validity"      );
            hcPropsChecked.remove( product + ".uploaded_count");
            hcPropsChecked.remove( product + ".limit_cores"   );
            hcPropsChecked.remove( product + ".count"         );
            hcPropsChecked.remove( product + ".enddate"       );
            hcPropsChecked.remove( product + ".check_again"   );
    
        }
        return hcPropsChecked;
    }
    
    /**
     * Open the properties file - handling JAR/EAR/WAR extraction if needed.
     *
     * Searches multiple locations for the license properties file. If running
     * inside a JAR/EAR/WAR and no license file is found, extracts one from
     * the archive. Otherwise falls back to a bundled resource, which is copied
     * to the home or temp directory.
     *
     * @param hcProps Properties object to load into
     * @return true if seriously failing, false if continuing
     */
    @SuppressFBWarnings(
        value = "SECPTI",
        justification = "License file search paths are system properties and well-known directories "
            + "(user.home, user.dir, java.io.tmpdir)"
    )
    static boolean openProperties ( final Properties hcProps ) {
    
        final String separator = File.separator;
    
        final String home =  System.getProperty("user.home") + separator;
        final String pwd  =  System.getProperty("user.dir" ) + separator;
        String jar  = "";
        String tmpDirectoryName  = "";
    
        // find the location of the code, to avoid searching for the job_input_queue
    
        final Class<HCILicensing> cls = HCILicensing.class;
        if ( cls != null ) {
            final ProtectionDomain proto_domain = cls.getProtectionDomain();
            if ( proto_domain != null ) {
                final CodeSource codeSource = proto_domain.getCodeSource();
                if ( codeSource != null ) {
                    final URL loc = codeSource.getLocation();
                    if ( loc != null ) {
                        // getPath keeps percent escapes, which are decoded below. A library jar at
                        // /app/WEB-INF/lib/ecobol.jar maps to /app/, and the license file names
                        // are appended directly to that.
                        final String jarLoc = loc.getPath();
                        if ( HCILicensing.DEBUG ) {
                            System.err.printf("path  : %s%n", jarLoc);
                        }
                        // map a web application's library jar to the web application root
                        jar = jarLoc.replaceFirst("/WEB-INF/lib/ecobol.jar","/");
                    }
                }
            }
        }
    
        // Without a code location, the search starts from the working directory, since the
        // canonical path of "" resolves there. A directory that is found gets a trailing slash.
        if ( jar.isEmpty() ) {
    
            final String jar_input_queue_dir;
            jar_input_queue_dir = findDirectoryOf("job_input_queue","");
            if (jar_input_queue_dir == null) jar = "";
               else jar = jar_input_queue_dir + "/";
    
        }
    
        try { // for the case where the path has %20 substitutes for spaces
    
            // Besides %20, URLDecoder also turns '+' into a space.
            jar = URLDecoder.decode( jar, "UTF-8" );
    
        } catch (UnsupportedEncodingException e) {
    
            // ignored
    
        }
    
        final String java_io_tmpdir  = System.getProperty( "java.io.tmpdir" );
    
        // Without java.io.tmpdir, the separator picks a Unix or a Windows default temp directory.
        if ( java_io_tmpdir == null ) {
            if ( separator.charAt(0) == '/' ) {
                tmpDirectoryName  = "/tmp/";
            } else {
                tmpDirectoryName  = "C:\\temp\\";
            }
        } else {
            tmpDirectoryName  = java_io_tmpdir + separator;
        }
    
        final String heirloomLicenseFile = System.getProperty("heirloom.licensefile");
        final String heirloomLicenseURL = System.getProperty("heirloom.licenseurl");
        // A licenseurl property replaces both service endpoints.
        if (null != heirloomLicenseURL) {
            HCILicensing.HC_LIC_CHECK_SERVICE2=heirloomLicenseURL;
            HCILicensing.HC_LIC_CHECK_SERVICE1=heirloomLicenseURL;
        }
        // A licensefile property makes that file the only path searched. Both slots hold it
        // because the archive extraction below reads indices 0 and 1.
        if (null != heirloomLicenseFile) {
            HCILicensing.HC_LIC_PROPERTIES2 = heirloomLicenseFile;
            HCILicensing.HC_LIC_PROPERTIES1 = heirloomLicenseFile;
            HCILicensing.searchPaths = new String[]{
                heirloomLicenseFile,heirloomLicenseFile
                };
        } else {
    
            // The first readable file wins, tried in this order: bare names relative to the
            // working directory, then home, working directory, code location and temp directory.
            // Slots 0 and 1 must stay the bare names, because the archive extraction below uses
            // them.
            HCILicensing.searchPaths = new String[]{ HCILicensing.HC_LIC_PROPERTIES1,  HCILicensing.HC_LIC_PROPERTIES2,
                                       home + HCILicensing.HC_LIC_PROPERTIES1, home + HCILicensing.HC_LIC_PROPERTIES2,
                                       pwd  + HCILicensing.HC_LIC_PROPERTIES1, pwd  + HCILicensing.HC_LIC_PROPERTIES2,
                                       jar  + HCILicensing.HC_LIC_PROPERTIES1, jar  + HCILicensing.HC_LIC_PROPERTIES2,
                                       tmpDirectoryName  + HCILicensing.HC_LIC_PROPERTIES1, tmpDirectoryName + HCILicensing.HC_LIC_PROPERTIES2
            };
        }
        // Extraction applies only when the code runs from a .jar, .ear or .war other than
        // HCILicensing.jar.
        final boolean isJarORAE = !jar.contains("HCILicensing.jar") && (jar.endsWith(".jar") ||
                                      jar.endsWith(".ear") || jar.endsWith(".war"));
    
        if ( isJarORAE ) {
            final File licenseFile1 = new File( HCILicensing.searchPaths[0] );
            final File licenseFile2 = new File( HCILicensing.searchPaths[1] );
    
            // Extraction runs only when neither of the first two search paths is an existing
            // readable and writable file.
            if (
                    ! (
                        ( licenseFile1.exists() &&   licenseFile1.isFile() &&     licenseFile1.canRead() &&     licenseFile1.canWrite() )
                    ||
                        ( licenseFile2.exists() &&   licenseFile2.isFile() &&     licenseFile2.canRead() &&     licenseFile2.canWrite() )
                    ) ) {
    
                // No writable license file yet: copy the license properties out of the archive.
    
                try ( JarFile theJar = new JarFile(jar) ) {
                    // HC_LIC_PROPERTIES1 inside the archive is preferred over HC_LIC_PROPERTIES2.
                    ZipEntry entry = theJar.getEntry(HCILicensing.HC_LIC_PROPERTIES1);
    
                    if ( entry == null ) {
                        entry = theJar.getEntry(HCILicensing.HC_LIC_PROPERTIES2);
                    }
    
                    if ( entry != null ) {
                        try (InputStream peis  = theJar.getInputStream(entry)) { // propertiesEntryIs
                            FileOutputStream cfus = null;
                            try {
                                // createNewFile succeeds only when the file is absent, so an
                                // existing file is never overwritten. The second path is tried
                                // before the first.
                                if ( licenseFile2.createNewFile() ) {
                                    cfus = new FileOutputStream(licenseFile2);
                                    // The search below is narrowed to this single path.
                                    HCILicensing.searchPaths = new String [] {
                                        home + separator + HCILicensing.HC_LIC_PROPERTIES1
                                    };
                                } else {
                                    if ( licenseFile1.createNewFile() ) {
                                        cfus = new FileOutputStream(licenseFile1);
                                        HCILicensing.searchPaths = new String [] {
                                            HCILicensing.HC_LIC_PROPERTIES1
                                        };
                                    }
                                }
                                if ( cfus != null ) {
                                    int b;
                                    // Copying stops at end of stream or at the first zero byte.
                                    while ( ( b = peis.read() ) > 0 ) {
                                        cfus.write(b);
                                    }
                                }
                            } finally {
                                if ( cfus != null ) {
                                    cfus.close();
                               }
                            }
                        }
                    }
                } catch (IOException | SecurityException e) {
                    // swallow it, it will be handled below
                }
            }
        }
    
        // Cleared first so that a search which finds nothing leaves no earlier path behind.
        HCILicensing.HC_LIC_PATH = null;
    
        String lookFoundString = "";
        for (final String licensePath : HCILicensing.searchPaths) {
    
            if (licensePath == null) continue;
    
            if (HCILicensing.DEBUG) System.err.printf("trying: %s%n", licensePath);
    
            try {
                // Every path tried is collected for message 514.
                lookFoundString = lookFoundString + " " + licensePath + "\n";
    
                final File lfile = new File(licensePath);
                if ( lfile.exists() && lfile.isFile() && lfile.canRead() ) {
    
                    if (HCILicensing.DEBUG) System.err.printf("found : %s%n", licensePath);
    
                    try (InputStream fis = new FileInputStream(licensePath)) {
                        // An IOException while reading moves the search on to the next path.
                        hcProps.load( fis );
                    }
                    // All three fields record the file that was loaded.
                    HCILicensing.HC_SAVED_LIC_PATH = licensePath;
                    HCILicensing.HC_LIC_PATH       = licensePath;
                    HCILicensing.licenseFileFound = licensePath;
                    final String version = hcProps.getProperty( "version", "" );
                    // An empty or missing version keeps the previous HC_LIC_FILE_VERSION.
                    if ( ! version.isEmpty() ) HCILicensing.HC_LIC_FILE_VERSION = version;
    
                    final String neverSave = hcProps.getProperty("never_save","");
                    if (neverSave != null) {
                        // Only the exact lowercase values "true" and "yes" turn NEVER_SAVE on;
                        // nothing here turns it off.
                        if ("true".equals(neverSave) || "yes".equals(neverSave)) {
                            HCILicensing.NEVER_SAVE = true;
                        }
                    }
    
                    return ( false ); // properties loaded
    
                }
    
            } catch (IOException | SecurityException e) {
    
                HCILicensing.HC_LIC_PATH = null;
    
            }
        }
    
        // was not found as a file so load properties from resource and write them out to the home or temp directory
    
        InputStream licenseResourceStream = HCILicensing.class.getClassLoader().getResourceAsStream( HCILicensing.HC_LIC_PROPERTIES1 );
        // the resource is looked up both through the class loader and relative to the class
    
        if ( licenseResourceStream == null ) {
            // Class-relative lookup resolves the name against this class's package unless the name
            // starts with a slash.
            licenseResourceStream = HCILicensing.class.getResourceAsStream( HCILicensing.HC_LIC_PROPERTIES1 );
        }
    
        if ( licenseResourceStream == null ) {
            licenseResourceStream = HCILicensing.class.getClassLoader().getResourceAsStream( HCILicensing.HC_LIC_PROPERTIES2 );
        }
    
        if ( licenseResourceStream == null ) {
            licenseResourceStream = HCILicensing.class.getResourceAsStream( HCILicensing.HC_LIC_PROPERTIES2 );
        }
    
        if ( licenseResourceStream != null ) { // attempt to create properties in home directory
    
            if (HCILicensing.DEBUG) {
                System.err.println("licenseResourceFound");
             }
    
            try {
    
                hcProps.load( licenseResourceStream );
    
                // The bundled copy goes to the home directory when it is readable and writable,
                // otherwise to the temp directory. If neither qualifies, nothing is created and
                // the existence check below fails.
                File fileToSave = new File( home + HCILicensing.HC_LIC_PROPERTIES1 );
                final File directoryToTest = fileToSave.getParentFile();
    
                if ( ( directoryToTest.exists() ) && ( directoryToTest.isDirectory() ) && ( directoryToTest.canRead()  ) && ( directoryToTest.canWrite() ) ) {
                    if (HCILicensing.DEBUG) {
                        System.err.println("creatingInHome");
                    }
                    // createNewFile returns false when the file already exists; that file is then
                    // replaced by the rename below.
                    if ( ! fileToSave.createNewFile() && HCILicensing.DEBUG ) {
                        System.err.println("createNewFile returned false for home");
                    }
                } else {
                    fileToSave = new File( tmpDirectoryName  + HCILicensing.HC_LIC_PROPERTIES1 );
                    final File directoryToTestTmp = fileToSave.getParentFile();
    
                    if ( ( directoryToTestTmp.exists() ) && ( directoryToTestTmp.isDirectory() ) && ( directoryToTestTmp.canRead() ) && ( directoryToTestTmp.canWrite() ) ) {
                        if (HCILicensing.DEBUG) {
                            System.err.println("creatingInTmp");
                        }
                        if ( ! fileToSave.createNewFile() && HCILicensing.DEBUG ) {
                            System.err.println("createNewFile returned false for tmp");
                        }
                    } else {
    
                        // fileToSave is not created and is rejected by the check below
                    }
                }
    
                if ( fileToSave.exists() && fileToSave.isFile() && fileToSave.canRead() && fileToSave.canWrite() ) {
    
                    HCILicensing.HC_LIC_PATH = fileToSave.getAbsolutePath();
    
                    // The temp file sits in the target's directory so the rename stays on one file
                    // system. Syncing first means the target name never points at a partly written
                    // file.
                    final File tempFile  = File.createTempFile( "elasticcobol", ".properties", fileToSave.getParentFile() );
    
                    try (FileOutputStream fos = new FileOutputStream(tempFile)) { // using tempFile so that a consistent file is fully persisted
                        hcProps.store( fos, HCILicensing.DEFAULT_COMMENTS  );
                        fos.flush();
                        fos.getFD().sync();
                    }
    
                    atomicRename(tempFile,fileToSave);
    
    
                    if (HCILicensing.DEBUG) {
                        System.err.println("copySuccessful");
                    }
    
                    final String version = hcProps.getProperty( "version", "" );
                    if ( ! version.isEmpty() ) HCILicensing.HC_LIC_FILE_VERSION = version;
    
                    return ( false ); // properties loaded from resource
    
                } else {
    
                    if (HCILicensing.DEBUG) {
                        System.err.println("copyFailed");
                    }
    
                    HCILicensing.HC_LIC_PATH = null;
                }
    
            } catch (IOException | SecurityException e) {
                /* swallow it */
            } finally {
                try {
                    // This runs before either return above, so the resource stream is closed on
                    // every path.
                    licenseResourceStream.close();
                } catch (IOException e) { // swallow it
                }
            }
        }
    
        final String licenseUser = System.getProperty("heirloom.licenseuser","");
        final String licensePassword = System.getProperty("heirloom.licensepassword","");
    
        // Both heirloom.licenseuser and heirloom.licensepassword must be non-empty for a network
        // fetch.
        if (!((licenseUser.isEmpty()) || (licensePassword.isEmpty()))) {
            if ("true".equals(HCILicensingNetwork.getLicense(licenseUser, licensePassword)[0])) {
                // firstPropertiesLoop allows one recursive retry; a second failure falls through
                // to message 514.
                if (HCILicensing.firstPropertiesLoop) {
                    HCILicensing.firstPropertiesLoop = false; // only retry once
                    return (openProperties(hcProps));
                }
            }
        }
    
        HCILicensing.Message(514, lookFoundString); // message 514.	When loading properties, could not find any property file named in the following directories: %s
        // true here means no properties were loaded.
        return ( true ); // properties not loaded
    }
    
    /**
     * Create the properties file at the specified path.
     *
     * @param passedCreatePath path to create, or null for default
     * @return true if failing, false if continuing
     */
    @SuppressFBWarnings(
        value = "SECPTI",
        justification = "Path is user.home default or operator-specified via CLI -f flag"
    )
    static boolean createProperties ( final String passedCreatePath ) {

        String createPath = passedCreatePath;

        if (createPath == null) {
            // The default path is HC_LIC_PROPERTIES1 in the user's home directory.
            createPath = System.getProperty("user.home") + File.separator + HCILicensing.HC_LIC_PROPERTIES1;
        }

        final File file = new File(createPath);
        try {
            // This succeeds both when the file is new and when something already exists at the
            // path.
            if ( file.createNewFile() || file.exists() ) {
                HCILicensing.HC_LIC_PATH = createPath;
                return ( false );
            }
        } catch (IOException | SecurityException e) {
            // swallow it
        }

        return ( true );
    }
    
    /**
     * Atomically rename a temporary file to the target path, overwriting if necessary.
     *
     * <ul>
     *   <li>Attempts Files.move with {@code REPLACE_EXISTING} and {@code ATOMIC_MOVE}.</li>
     *   <li>If that fails, falls back to Files.move with {@code REPLACE_EXISTING}.</li>
     * </ul>
     *
     * @param from source file (typically a temp file in the same directory)
     * @param to   destination file
     * @return true if the file was moved, false on failure
     */
    static boolean atomicRename(final File from, final File to) {
        try {
            // With ATOMIC_MOVE, whether an existing target is replaced depends on the file system,
            // so any failure retries as a plain replacing move.
            Files.move(
                from.toPath(),
                to.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            );
            return true;
        } catch (AtomicMoveNotSupportedException e) {
            // Fallback: may not be atomic depending on FS.
            try {
                // AtomicMoveNotSupportedException extends IOException, so its catch must come
                // before the general one. Both catches retry the same non-atomic move.
                Files.move(
                    from.toPath(),
                    to.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                );
                return true;
            } catch (IOException ex) {
                return false;
            }
        } catch (IOException e) {
            // Fall back (best-effort).
            try {
                Files.move(
                    from.toPath(),
                    to.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                );
                return true;
            } catch (IOException ex) {
                return false;
            }
        }
    }
    
    /**
     * Write the current Properties to the license file on disk.
     *
     * If NEVER_SAVE is true, this is a no-op. Otherwise writes to a temp file
     * and renames for atomicity.
     *
     * @param hcProps Properties to save
     * @return true if failing, false if continuing
     */
    static boolean flushProperties( final Properties hcProps ) {
        if (HCILicensing.NEVER_SAVE) {
            return false; // if never save is called, don't ever save.
        }
        try {
            // HC_LIC_PATH must be non-null here, because new File(null) throws
            // NullPointerException, which is not caught.
            final File fileToSave = new File(HCILicensing.HC_LIC_PATH);
            // For a bare file name getParentFile is null and the temp file goes to the default
            // temp directory. The move may then leave the file system and fall back to a
            // non-atomic move.
            final File tempFile = File.createTempFile("elasticcobol", ".properties", fileToSave.getParentFile());
            
            try (FileOutputStream fos  = new FileOutputStream(tempFile)) {
                hcProps.store(fos, HCILicensing.DEFAULT_COMMENTS);
                fos.flush();
                fos.getFD().sync();
            }
            
            // false means saved. On a failed move the temp file is deleted so it does not pile up.
            if (atomicRename(tempFile,fileToSave)) {
                return (false); // not failing
            }
            //noinspection ResultOfMethodCallIgnored
            tempFile.delete();
        } catch (IOException | SecurityException e) {
            // swallow it
        }
        
        return (true); // failing
    }
    
    /**
     * Write the current Properties to the license file on disk.
     *
     * If NEVER_SAVE is true, this is a no-op. Otherwise writes to a temp file
     * and renames for atomicity.
     *
     * @param hcPropsToSave Properties to save
     * @return true if failing, false if continuing
     */
    static boolean saveProperties( final Properties hcPropsToSave ) {
        if (HCILicensing.NEVER_SAVE) {
            return false; // if never save is called, don't ever save.
        }
        try {
            // As in flushProperties, HC_LIC_PATH must be non-null here.
            final File fileToSave = new File(HCILicensing.HC_LIC_PATH);
            final File tempFile = File.createTempFile("elasticcobol", ".properties", fileToSave.getParentFile());
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                hcPropsToSave.store(fos, HCILicensing.DEFAULT_COMMENTS);
                fos.flush();
                fos.getFD().sync();
            }
            if (atomicRename(tempFile,fileToSave)) {
                // atomicRename always uses REPLACE_EXISTING.
                return false;
            }
            
            //noinspection ResultOfMethodCallIgnored
            tempFile.delete();
        } catch (IOException | SecurityException e) {
            // swallow it
        }
        
        return (true);
    }
    
    /**
     *
     * Construct a checksum for use in validating values maintained in the properties file
     *
     * Is an 8 digit number, obfuscated as a string so it can be read from and written to the storage file
     *
     * "version", "checksum", "never_save", "offline_mode", "force_lib" and the request_cores and
     * flexible_cores keys are not included in the sum.
     *
     */
    static void computeCheckSum( final Properties hcPropsToChecksum ) {
        long offset = 0;
    
        // propertyNames also includes keys from the defaults object, and those are summed too.
        final Enumeration<?> enum1 = hcPropsToChecksum.propertyNames();

        while ( enum1.hasMoreElements() ) {
            final String n = (String) enum1.nextElement();
    
            if (
                "version"         .equals(n) ||
                "checksum"        .equals(n) ||
                "never_save"      .equals(n) ||
                "offline_mode"    .equals(n) ||
                    n.contains("request_cores"  ) ||
                    n.contains("flexible_cores" ) ||
                "force_lib"       .equals(n)
            ) {
                continue;
            }
            
            final String v = hcPropsToChecksum.getProperty( n );
            if ( v != null ) {
                for ( int i=0; i < v.length(); i++ ) {
                    offset += (byte) v.charAt(i);
                }
            }
        }
        // A negative sum formats as "-" plus seven digits, and a sum longer than eight digits is
        // not truncated.
        hcPropsToChecksum.setProperty ( "checksum", HCILicensingCrypto.obfuscate( String.format("%08d",offset) ) ); // "%08d" adds leading zeroes
    }
    
    /**
     *
     * Check the checksum stored in the properties against the checksum of the properties file contents
     *
     * Is an 8 digit number, obfuscated as a string so it can be read from and written to the storage file
     *
     * @return true if the checksum does not match
     */
    
    static boolean validateCheckSum( final Properties hcPropsToValidate ) {
        long offset = 0;
        String checksumStored = null;
        final Enumeration<?> enum1 = hcPropsToValidate.propertyNames();
    
        while ( enum1.hasMoreElements() ) {
            final String n = (String) enum1.nextElement();
    
            if ( "checksum".equals( n ) ) {
                // The stored checksum itself is never summed.
                checksumStored = hcPropsToValidate.getProperty( n ); // no offset added for checksum
            } else if (
                "version"         .equals(n) ||
                "never_save"      .equals(n) ||
                "offline_mode"    .equals(n) ||
                    n.contains("request_cores"  ) ||
                    n.contains("flexible_cores" ) ||
                n.contains("force_lib")
            ) {
                // not included in the checksum
            } else {
                final String v = hcPropsToValidate.getProperty( n );
                if ( v != null ) {
                    for ( int i=0; i < v.length(); i++ ) {
                        offset += (byte) v.charAt(i);
                    }
                }
            }
        }
    
        // The sum must be formatted exactly as in computeCheckSum for stored and computed values
        // to compare equal.
        final String checksumComputed = HCILicensingCrypto.obfuscate( String.format("%08d", offset ) );
    
        // A missing checksum leaves checksumStored null, which counts as a mismatch.
        if ( ! checksumComputed.equals( checksumStored ) ) {
            return ( true );
        }
        return ( false );
    }
    
    /**
     * Normalize a product ID read from the license file.
     *
     * Strips "nc" suffix from NC product IDs and validates against
     * the valid product pattern.
     *
     * @param orig original product ID from the properties file
     * @return normalized product ID
     */
    static String fixUpProductIDs ( final String orig ) {
    
        String X = orig; // do not want to change "orig", the original value
    
        if ( X != null ) {
    
            // Only one trailing "nc" is stripped: "abcnc" becomes "abc" and "ncnc" becomes "nc".
            if ( X.endsWith("nc") ) {
                X = X.substring(0,X.length()-2);
            }
    
        }
    
        if ( X == null || ! HCILicensing.HC_VALID_PRODUCT.matcher(X).matches() ) {
            // Null and non-matching IDs all map to this one fixed ID.
            X = "bad0c0de-bad0-0ec0-c0de-000000000022";
        }
        return X;
    }

}
