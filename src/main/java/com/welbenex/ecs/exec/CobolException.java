/*
 * Reports Java-level runtime failures of generated COBOL programs and decides whether each one is
 * ignored (0), rethrown (1) or ends the program (2). The abend and runtimeError entry points
 * unwrap chains of AbendException and mark each one as presented so that a failure is shown only
 * once. They derive a short name from the exception type and, unless an earlier path exits or
 * returns, pass the choice to internalRuntimeError. That method consults the COBOL-EXCEPTION
 * global parameter, then an AWT dialog, then a console prompt. The dumpError family prints the
 * Java stack trace, a COBOL source-line trace rebuilt from .smap files, and a reflective dump of
 * the program's storage sections. All members are static and share the standard streams captured
 * at class initialisation and a flag that lets the COBOL trace print once.
 */
package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;

/**
 * The CobolException class is used for all external reporting
 * (dialogs and text) of Java level run-time exceptions.
 * Applet invocations, which may not invoke System.exit(),
 * get an AppletExitException instead.
 * @see com.welbenex.ecs.exec.Context
 * @see com.welbenex.ecs.exec.AbendException
 */
public class CobolException
{
    // these are return codes for external reporting of Java level exceptions

    /** Return Code for ignoring the exception */
    public static final int IGNORE_EXCEPTION = 0;
    /** Return Code for rethrowing the exception */
    public static final int RETHROW_EXCEPTION = 1;
    /** Return Code for exiting the program */
    public static final int EXIT_PROGRAM = 2;
    
    /**
     * Returned by the console prompt in internalRuntimeError when the user gives no recognised
     * answer, so an unanswered prompt ends the program.
     */
    public static final int DEFAULT_BEHAVIOR = EXIT_PROGRAM;
    
    /**
     * These words label the dialog buttons and make up the console prompt; the first letters I, P,
     * E and D are what internalRuntimeError matches against a typed reply.
     */
    public static final String IGNORE = "Ignore";
    public static final String PROCEED = "Proceed";
    public static final String EXIT = "Exit";
    public static final String DETAILS = "Details";
    
    /**
     * The references are captured when the class is initialised, so later System.setOut or
     * System.setErr calls do not redirect output written through these fields.
     */
    private static final PrintStream out = System.out;
    private static final PrintStream err = System.err;

    /** 
     * Message used for an aborted out of bounds reference abend.
     */
    public static final String EXCEPTION_TABLE_INDEX = "*** TABLE INDEX BOUND EXCEPTION ***";
    /** 
     * Message used for any other unspecified aborted run time error.
     */
    public static final String ERROR_UNSPECIFIED = "*** UNSPECIFIED RUNTIME ERROR ***";
    /**
     * Message used for any other unspecified aborted exception.
     */
    public static final String EXCEPTION_UNSPECIFIED = "*** UNSPECIFIED RUNTIME EXCEPTION ***";
    /**
     * Message used for a aborted security exception.
     */
    public static final String EXCEPTION_SECURITY = "*** PROGRAM ATTEMPTED TO PERFORM OPERATION FORBIDDEN BY ENVIRONMENT SECURITY ***";

    private static final String PGM = "CobolException";
    
    /**
     * Set by dumpCobolStack on its first call outside the IDE mode, so later calls return at once
     * and the COBOL trace appears at most once per class loader.
     */
    private static boolean cobolStackOut = false;

    /**
     * This method is used by the generated COBOL code for the standard
     * ABEND runtime routine.
     * @param name The short name message describing the error.
     * @param longMessage The optional longer message describing the error.
     * @param throwable The optional Throwable from which the error stack trace is
     *        to be reported. When an ABEND processing option indicates program termination
     *        this throwable is adjusted as appropriate.
     * @return The abend processing option for this throwable: 0=ignore, 1=proceed, 2=exit
     */
    public static final int abend(String name, String longMessage,
                                  Throwable throwable)
    {
        // Get the appropriate information from the abends and set the already presented flag.
        while (throwable instanceof AbendException) {
            // Each pass handles one AbendException. A negative default behavior means the abend
            // delegates the decision, so its messages are adopted and its nested exception is
            // examined next. A non-negative value is returned directly as the processing option.
            AbendException ae =(AbendException) throwable;
            // Being already presented means an outer handler has shown this failure, so it is
            // passed upward instead of being presented again.
            if (ae.hasBeenPresented())
            {
                return RETHROW_EXCEPTION;
            }
            ae.setPresented(true);
            int option = ae.getDefaultBehavior();
            if (option < 0)
            {
                name = ae.getMessage();
                longMessage = ae.getLongMessage();
                // The identity check stops the loop when an abend names itself as its own nested
                // exception, which would otherwise loop forever.
                Throwable tentative = ae.getAbendException();
                if (throwable != tentative && tentative != null) {
                    throwable = tentative;
                    continue;
                }
                break;  // exit loop
            }
            return option;
        }
         
        // When the shutdown error procedures report that they have run, the failure counts as
        // handled and no name is derived or dialog shown.
        if (Shutdown.performErrorProcedures())
        {
            return IGNORE_EXCEPTION;
        }
    
        if (throwable instanceof AppletExitException) {
            throw new AppletExitException("Applet cannot STOP RUN or otherwise force termination");
        }
        
        // A name is built only when neither the caller nor a delegating abend supplied one, and
        // the choice follows the exception type. For example, an ArrayIndexOutOfBoundsException
        // becomes the table-index message and any other RuntimeException embeds its toString.
        if (name == null) {
            if (throwable instanceof Error) {
                if (throwable instanceof OutOfMemoryError) {
                    name = "*** Out Of Memory ***";
                } else {
                    name = ERROR_UNSPECIFIED;
                }
                
            } else if (throwable instanceof RuntimeException) {
                if (throwable instanceof ArrayIndexOutOfBoundsException) {
                    name = EXCEPTION_TABLE_INDEX;
                } else if (throwable instanceof SecurityException) {
                    name = EXCEPTION_SECURITY;
                } else if (throwable instanceof IPCException) {
                    // For a call failure the IPC message is appended to the name, for example
                    // "Error calling program: <message>", and it fills longMessage only if none
                    // was given.
                    name = "Error calling program";
                    IPCException ipce = (IPCException)throwable;
                    // Show the IPC message and report the nested exception, if any.
                    String message2 = ipce.getMessage();
                    if (message2 != null) {
                        if (longMessage == null) {
                            longMessage = message2;
                        }
                        name += ": " + message2;
                    }
                    // The nested exception replaces the reported throwable, so the stack trace
                    // shown is that of the underlying cause rather than the wrapper.
                    Throwable ipce2 = ipce.getIPCException();
                    if (ipce2 != null) {
                        throwable = ipce2;
                    }
                } else {
                    name = "*** RUNTIME EXCEPTION " + throwable + " ***";
                }
            } else if (throwable instanceof IOException) {
                name = "*** I-O EXCEPTION " + throwable + " ***";
            } else {
                name = EXCEPTION_UNSPECIFIED;
            }
        }

        // From here on the shared decision logic applies, including the presented-once check for
        // any AbendException still held in throwable.
        return internalRuntimeError(name, longMessage, throwable);
    }


    /**
     * Writes to System.out as it stands at call time, without the storage-section dump.
     */
    public static final void dumpError(Object program, Throwable t) 
    {
    	PrintStream out = System.out;
    	dumpError(program, out, t, false);
    }

    /**
     * The program object must expose a public field named _context holding a Context, which
     * produces its own data dump. Any failure there, including a missing field or a failing cast,
     * is printed and does not stop the stack dump that follows.
     */
    public static final void dumpError(Object program, Throwable t, boolean dumpError)
    {  
        Class<?> targetClass = program.getClass();
        try
        {
            Field contextField = targetClass.getField("_context");
            contextField.setAccessible(true);
            Object fieldValue = contextField.get(program);

            ((Context)fieldValue).doDataDump(t);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }

        PrintStream out = System.out;
        // In this environment the ABEND-INDICATOR system property names a marker file. It is
        // created if absent so that something outside the JVM can see that an abend dump happened,
        // and its content is never written.
        if (RuntimeEnvironment.isEBPEnv()) {
        	String abndFileInd = System.getProperty("ABEND-INDICATOR");
            if (abndFileInd != null) {
            	File abndFile = new File(abndFileInd);
            	try {
					if (!abndFile.exists()) {
						abndFile.createNewFile();
					}
				} catch (IOException err) {
					err.printStackTrace();
				}            	
            }
        }
        // The boolean is passed on as symbolDump, so true adds the field-by-field storage listing.
        dumpError(program, out, t, dumpError);
    }

    /**
     * Same as the four-argument form with the storage-section listing turned off.
     */
    public static final void dumpError(Object program, PrintStream out, Throwable t) 
    {
    	dumpError(program, out, t, false);
    }
    
    public static final void dumpError(Object program, PrintStream out, Throwable t, boolean symbolDump) 
    {    	
    	// Abends that ask for no dump, program-exit signals and security exceptions produce no
    	// output at all, not even the separator lines.
    	if (t instanceof AbendException && !((AbendException) t).hasDump()) {
    		return;
    	}
    	if (t instanceof ExitProgramException) {
    		return;
    	}
    	if (t instanceof SecurityException) {
    		return;
    	}
    	
        out.println("----");
        out.println("EXCEPTION STACK TRACE");
        out.println("----");
        // This trace goes to the class's captured standard streams, not to the out parameter, and
        // is printed at most once outside the IDE mode.
        dumpCobolStack(t);
        out.println("JAVA STACK TRACE");
        out.println("----");
        t.printStackTrace(out);
        out.println("");
        out.println("----");
        out.println("PROGRAM INFORMATION");
        out.println("----");
        // The leading 0 selects the private object-dump overload at indent level zero.
        dumpError(0, program, out, symbolDump);
        out.println("");
    }

    /**
     * Translates Java stack frames into COBOL source positions. It uses .smap files named after
     * each frame's source file, found either as class-path resources or in the directories listed
     * in SMAP_DIR.
     */
    public static void dumpCobolStack(Throwable t) 
    {
        // The flag is raised before any SMAP lookup, so even when the trace turns out to be
        // unavailable a second call prints nothing.
        if (cobolStackOut) return; // The COBOL stack is printed only once.
        if (!RuntimeEnvironment.returnExcepToIDE()) {
            cobolStackOut = true; // In the IDE it is printed every time
        }
        
        StackTraceElement[] stack = t.getStackTrace();
        String lastFileName = "";
        int jline = 0;
        // lineMap maps a Java start line to {extra Java lines, file number, COBOL line}; fileMap
        // maps a file number to {file name, path}. Both hold the data of a single .smap file and
        // are rebuilt whenever the frame's source file changes.
        TreeMap<Integer, int[]> lineMap = new TreeMap<Integer, int[]>();
        HashMap<Integer, String[]> fileMap = new HashMap<Integer, String[]>();
        String smapDir = System.getenv("SMAP_DIR");
        String[] dirList = new String[0];
        File f = null;
        
        // Frames are walked from the innermost call outward, and each kept frame that maps to
        // COBOL prints one line, so the COBOL trace follows the same order as the Java trace.
        for (int i = 0; i < stack.length; i++) {
            // Frames from the runtime's own package, the platform and common library packages, and
            // dispatcher methods such as call, perform, run and main are dropped, so that only
            // generated program code is left.
            if ((!stack[i].getClassName().startsWith("com.welbenex")) && 
                (!stack[i].getClassName().startsWith("java."))&& 
                (!stack[i].getClassName().startsWith("javax."))&& 
                (!stack[i].getClassName().startsWith("com.ibm."))&&                 
                (!stack[i].getClassName().startsWith("com.sun.")) &&
                (!stack[i].getClassName().startsWith("org.apache.")) &&
                (!stack[i].getClassName().startsWith("org.aspectj.")) &&
                (!stack[i].getClassName().startsWith("sun.")) &&
                (!stack[i].getClassName().startsWith("sunw.")) &&
                (!stack[i].getMethodName().equals("call")) && // This section removes the extraneous runtime entries in a stack trace
                (!stack[i].getMethodName().equals("callGiving"))&&
                (!stack[i].getMethodName().equals("run"))&&
                (!stack[i].getMethodName().equals("main")) &&   
                (!stack[i].getMethodName().equals("perform"))      
                ) {
                
                jline = stack[i].getLineNumber();      
                // Consecutive frames from the same source file reuse the maps already loaded; a
                // new file name clears both maps and loads its own .smap.
                if (!lastFileName.equalsIgnoreCase(stack[i].getFileName())) {                    
                    lineMap.clear();
                    fileMap.clear();
                    lastFileName = stack[i].getFileName();
                    f = null;
                    InputStream is = CobolException.class.getClassLoader().getResourceAsStream(lastFileName + ".smap");
                    // With neither SMAP_DIR set nor a class-path resource for the first kept
                    // frame, the whole trace is abandoned after printing the hint, and the closing
                    // separator is not printed.
                    if ((smapDir == null || smapDir.isEmpty()) && is == null) {
                        out.println("\n\n----");
                        out.println("COBOL Stack trace unavailable.");
                        out.println("Use 'SMAP_DIR' environment variable to point to SMAP file location or ensure they are on $CLASSPATH.");
                        return;
                    } else {
                        // SMAP_DIR is normalised and split once, for the first frame of the trace
                        // that is kept.
                        if (dirList.length == 0 && smapDir != null) {
                            // The separators in SMAP_DIR are normalised to the platform separator.
                            // dirList is filled only once, so the header and the split happen for
                            // the first frame that gets here.
                            if (File.separatorChar == '/') {
                                smapDir = smapDir.replace('\\', '/');
                            } else if (File.separatorChar == '\\') {
                                smapDir = smapDir.replace('/', '\\');
                            }							
                            out.println("\n\n----");
                            out.println("COBOL STACK TRACE");
                            out.println("----");
                            dirList = smapDir.split(File.pathSeparator);
                        }
                    }
                    // The first directory that holds a regular file named <source>.smap wins; f
                    // stays null when none does.
                    for (String dirPath:dirList) {
                        if (dirPath.endsWith(File.separator)) {
                            dirPath += stack[i].getFileName() + ".smap";
                        } else {
                            dirPath += File.separatorChar + stack[i].getFileName() + ".smap";
                        }
                        f = new File(dirPath);
                        if (f.exists() && !f.isDirectory()) {
                            break;
                        } else {
                            f = null;
                        }
                    }
                    // A frame with no .smap in any directory and none on the class path is skipped
                    // silently, but the frames that follow are still tried.
                    if (f == null && is == null) {
                        continue;
                    }
                        
                    // A class-path resource takes priority over a file found through SMAP_DIR when
                    // both exist.
                    if (f != null && f.exists() && !f.isDirectory() || is != null) {
                        try {                            
                            BufferedReader br = null;
                            if (is == null) {
                                br = new BufferedReader(new FileReader(f));
                            } else {
                                br = new BufferedReader(new InputStreamReader(is));
                            }
                            // Now read the file
                            String line = null;
                            // fnum is declared outside the loop, so a line without a #file part
                            // reuses the file number of the line before it.
                            int fnum = 0, javaLine = 0, totJavaLines = 0, cobline = 0;
                            String splits = null;
                            while ( ((line = br.readLine()) != null) && (!line.startsWith("*L")) );
                            while (((line = br.readLine()) != null) && (!line.startsWith("*")) ){
                                int[] remInfo = new int[3];
                                // The COBOL line number ends at the first '!', or else at '#', or
                                // else at ':', whichever the line contains.
                                int cobEnd = line.indexOf('!');
                                if (cobEnd == -1) {
                                    cobEnd = line.indexOf('#') != -1 ? line.indexOf('#') : line.indexOf(':');
                                }
                                splits = line.substring(0, cobEnd);
                                cobline = Integer.valueOf(splits);
                                if (line.indexOf('#') != -1) {
                                    splits = line.substring(line.indexOf('#') + 1, line.indexOf(':'));
                                    fnum = Integer.valueOf(splits);
                                }
                                totJavaLines = 0;
                                // A comma after the Java line gives the count of further Java
                                // lines that the entry covers. Without one the count stays 0 and
                                // the entry matches a single Java line.
                                if (line.indexOf(',') != -1) {
                                    splits = line.substring(line.indexOf(':') + 1, line.indexOf(','));
                                    javaLine = Integer.valueOf(splits);
                                    splits = line.substring(line.indexOf(',') + 1, line.lastIndexOf('~'));
                                    totJavaLines = Integer.valueOf(splits);
                                } else {
                                    splits = line.substring(line.indexOf(':') + 1, line.lastIndexOf('~'));
                                    javaLine = Integer.valueOf(splits);
                                }
                                remInfo[0] = totJavaLines;
                                remInfo[1] = fnum;
                                remInfo[2] = cobline;
                                lineMap.put(javaLine, remInfo);
                            }

                            while (((line = br.readLine()) != null) && (!line.startsWith ("*F")));
                            // After the "*F" marker, each entry maps its second-to-last token (the
                            // file number) to its last token (the name). A "+" entry takes the
                            // path from the following line, and a plain entry gets "./" plus the
                            // name. Reading stops at the next "*" line.
                            while (((line = br.readLine()) != null)) {
                                if (line.startsWith("-")) {
                                    continue;   // lines starting with "-" are ignored
                                }
                                if (line.startsWith("*")) {
                                    break;
                                }
                                String[] splitarr = line.split(" ");
                                int len = splitarr.length;
                                if (line.startsWith ("+")) {
                                    line = br.readLine();
                                    fileMap.put(Integer.valueOf(splitarr[len-2]), new String[] {splitarr[len-1], line});
                                } else {
                                    fileMap.put(Integer.valueOf(splitarr[len-2]), new String[] {splitarr[len-1], "./" + splitarr[len-1]});
                                }
                            }
                            // Missing files and malformed numbers are swallowed by the catches
                            // below, which leaves whatever mappings were read up to that point.
                            br.close();
                        } catch (FileNotFoundException e) {
                        } catch (IOException | NumberFormatException e) {
                        }
                    }
                }

                // floorEntry finds the entry with the greatest Java start line not above the
                // frame's line, so a frame inside a multi-line range still finds its entry.
                Map.Entry<Integer, int[]> probLine = lineMap.floorEntry(jline);

                if (probLine != null && (probLine.getKey() == jline || (jline > probLine.getKey() && jline <= (probLine.getKey()+ probLine.getValue()[0])))) {
                    err.println("==>" + fileMap.get(probLine.getValue()[1])[0] + "::"
                            + probLine.getValue()[2] + "::"
                            + fileMap.get(probLine.getValue()[1])[1]
                    );
                }   
            }
        }
        err.println("----\n");
    }
    
    /**
     * Printing the indent is guarded separately, so the message itself is still written if
     * building the indent fails.
     */
    private static void dumpError(int indent, PrintStream out, String msg) 
    {
        try
        {
            out.print(spaces(indent));
        }
        catch (Exception ignore) {}
        out.println(msg);
    }
   
    private static final String SPACES = "                    ";
    /**
     * Indents deeper than SPACES is long are clamped to its full length instead of failing in
     * substring.
     */
    private static String spaces(int indent)
    {
        if (indent > SPACES.length())
        {
            indent = SPACES.length();
        }
        return SPACES.substring(0, indent);
    }

    /**
     * Holds flat pairs of a generated section field name and its printed heading, read two entries
     * at a time.
     */
    private static final String SECTION_NAMES[] = new String [] {
            "wrk", "WORKING-STORAGE SECTION:", 
            "lcl", "LOCAL-STORAGE SECTION:", 
            "shr", "SHARED-STORAGE SECTION:",
            "fil", "FILE SECTION:", 
            "scr", "SCREEN SECTION:",
            "lnk", "LINKAGE SECTION:", 
            "cmn", "COMMUNICATION SECTION:",
            "rpt", "REPORT SECTION:",
            "cns", "CONSTANT SECTION:"
    };

    /**
     * Prints the class, class loader and toString of the program. With symbolDump it lists every
     * declared field whose name is a section key, as its heading followed by each public field of
     * that section object.
     */
    private static void dumpError(int indent, Object program, PrintStream out, boolean symbolDump)
   {
        dumpError(indent, out, "Object:");
        indent++;
        if (program == null) 
        {
            dumpError(indent, out, "null");
        } 
        else 
        {
            Class<? extends Object> klass = program.getClass();
            ClassLoader classLoader = klass.getClassLoader();
           
            dumpError(indent, out, "Class              : " + klass);
            dumpError(indent, out, "Class Loader       : " + classLoader);
            dumpError(indent, out, "Text Representation: " + program);

            if(symbolDump == true) {
                Field fields[] = klass.getDeclaredFields();
                if (fields != null && fields.length >= 1) {
                    Object result;
                    Field f;
                    int sectionNamesLength = SECTION_NAMES.length;
                    for (int i = 0; i < fields.length; i++) {
                        f = fields[i];
                        String fieldName = f.getName();
                        if (fieldName != null) {
                            for (int j = 0; j < sectionNamesLength; j += 2) {
                                if (fieldName.equals(SECTION_NAMES[j])) {
                                    dumpError(indent, out, SECTION_NAMES[j+1]);
                                    try {
                                        result = f.get(program);
                                        // Only the public fields of the section object are dumped,
                                        // one entry each, one level deeper. Any failure to read a
                                        // section skips that whole section silently.
                                        Field[] f2arr = result.getClass().getFields();
                                        for (int k = 0; k < f2arr.length; k++) {
                                            dumpError(indent + 1, out, f2arr[k], result);
                                        }
                                    } catch (Exception ignore) {
                                    }
                                }
                            }                                    
                        }
                    }
                }
            }
        }
    }
   
    /**
     * Maps 0..15 to an uppercase hex digit; any other value gives '0'.
     */
    private static char toHexChar (int value) 
    {
        if (value >= 0 && value <= 9) {
            return (char) ('0' + value);
        }
        if (value >= 10 && value <= 15) {
            return (char) ('A' + (value - 10));
        }
        return '0';
    }
   
    /**
     * Prints one storage item as its COBOL-style name, text value, a byte-wise hex line and, when
     * any character is above 255, a four-digit Unicode line. Fields whose names start with "_" are
     * treated as internal and skipped.
     */
    private static void dumpError(int indent, PrintStream out, Field field, Object program)
   {
        try
        {
            // name
            String fieldName = field.getName();
            if (fieldName == null)
            {
                return;
            }
            if (fieldName.startsWith("_")) {
                return;
            }
            // Rewrites each "_OF_" as " OF " so that a qualified name reads as in COBOL. For
            // example "cust_name_OF_cust_rec" becomes "CUST-NAME OF CUST-REC" after the replace
            // and upper-casing below. Both strings have four characters, so skipping four
            // positions lands just past the rewritten part.
            try {
                int index = -1;
                do {
                    index = fieldName.indexOf("_OF_", index+1);
                    if (index >= 0) {
                        String left = "", right = "";
                        try { left = fieldName.substring(0, index); } catch (Exception ignore) {}
                        try { right = fieldName.substring(index+4);} catch (Exception ignore) {}
                        fieldName = left + " OF " + right;
                        index += 4;
                    }
                } while (index >= 0);
            } catch (Exception ignore) {
            }
            fieldName = fieldName.replace('_', '-');
            fieldName = fieldName.toUpperCase();
            
            // value
            Object result = field.get(program);
            String fieldValue = null;
            // IDatatype values print through toText so the item shows as COBOL text; anything else
            // uses String.valueOf, which shows null as "null".
            if (result instanceof IDatatype) {
                fieldValue = ((IDatatype)result).toText();
            } else {
                fieldValue = String.valueOf(result);
            }
           
            // hex and unicode
            StringBuilder fieldHex = new StringBuilder();
            StringBuilder fieldUnicode = new StringBuilder();
            boolean unicode = false;
            int value = 0, j = 0;
            String linesep = "\n";
            try {
                linesep = System.getProperty("line.separator");
            } catch (Exception ignore) {}
            try {
                for (int i = 0; i < fieldValue.length(); i++) {
                    value = fieldValue.charAt(i);
                    // Hex output assumes single-byte characters. For a value above 255, value / 16
                    // exceeds 15 and its high digit prints as '0', so the Unicode line below is
                    // the one to read for such text. For example 'A' (65) gives "41".
                    if( value > 255) {
                        unicode = true;
                    }
                    fieldHex.append(toHexChar(value / 16));
                    fieldHex.append(toHexChar(value & 15));
                    // After every 16 hex pairs the line breaks and continues two indent levels
                    // deeper, matching the indent of the value lines.
                    if (++j == 16) {
                        fieldHex.append(linesep).append(spaces(indent + 2));
                        j = 0;
                    } else {
                        fieldHex.append(' ');
                    }
                }
            } catch (Exception ignore) {}
            try {
                j = 0;
                // Each character becomes four hex digits taken from successive 4-bit groups, eight
                // characters per output line. For example U+263A gives "263A".
                if(unicode) {
                    for (int i = 0; i < fieldValue.length(); i++) {                        
                        value = fieldValue.charAt(i);
                        fieldUnicode.append(toHexChar((value / 4096) & 15));
                        fieldUnicode.append(toHexChar((value / 256) & 15));
                        fieldUnicode.append(toHexChar((value / 16) & 15));
                        fieldUnicode.append(toHexChar(value & 15));
                        if (++j == 8) {
                            fieldUnicode.append(linesep).append(spaces(indent + 2));
                            j = 0;
                        } else {
                            fieldUnicode.append(' ');
                        }
                    }
                }
            } catch (Exception ignore) {}
 
            // output
            dumpError(indent, out, fieldName      + ":");
            dumpError(indent + 1, out, "Text Value   :");
            dumpError(indent + 2, out, "'" + fieldValue + "'");
            dumpError(indent + 1, out, "Hex Value    :");
            dumpError(indent + 2, out, fieldHex.toString());
            if(unicode == true) {
                dumpError(indent + 1, out, "Unicode Value:");
                dumpError(indent + 2, out, fieldUnicode.toString());
            }
        }
        catch (Exception logAndIgnore)
        {
            // NOTE: This exception can occur on reflection of non-public field
        }
    }

    
    /**
     * Maps the runtime return code to the code passed to System.exit();
     * the code is returned unchanged.
     */
    public static final int getEnvReturnCode(int rccode)
    {
        return rccode;
    }
    
    /**
     * All the static runtimeError overloads fill the missing name, long message or throwable with
     * null and delegate to the three-argument form.
     */
    public static final void runtimeError(Throwable t) 
    {
        runtimeError((String) null, null, t);
    }
    
    public static final void runtimeError(String name)
    {
        runtimeError(name, null, null);
    }
    
    public static final void runtimeError() 
    {
        runtimeError((String) null, null, null);
    }
    
    public static final void runtimeError(String name, Throwable t) 
    {
        runtimeError(name, null, t);
    }
    
    /**
     * Builds the IDE error panel: a fixed explanatory text above a scrolling list with one line
     * per stack frame, formatted as class::file::method::line.
     */
    private static JPanel getErrorPanel(Throwable  e) {
        JPanel panel = new JPanel( new BorderLayout() );
        JTextPane label = new JTextPane();
        label.setEditable(false);
        label.setText("A runtime method invoked by the " + RuntimeEnvironment.getIDEComponentDesc()
        + " component of the IDE has caused an Exception.\n" +
                "It is recommended that the component be restarted. The stacktrace info for the exception is shown below.");

        JTextArea textArea = new JTextArea(5, 20);
        JScrollPane scrollPane = new JScrollPane(textArea,
                                         ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                                         ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        textArea.setEditable(false);	
        panel.add( label, BorderLayout.NORTH );
        panel.add( scrollPane, BorderLayout.CENTER);
        panel.setPreferredSize(new Dimension(600 , 300));
        if (e != null) {
            for (StackTraceElement ste: e.getStackTrace()) {
                textArea.append(ste.getClassName() + "::"
                                + ste.getFileName() + "::"
                                + ste.getMethodName() + "::"
                                + ste.getLineNumber()+ "\n"
                );
            }
            textArea.setCaretPosition(1);
        }
        return panel;
   }
    
    /**
     * Finds the innermost frame belonging to a loaded COBOL program and asks that program's
     * Context for a data dump. It stops after the first program that succeeds, and does nothing if
     * no frame qualifies.
     */
    private static void performDataDump(Throwable t) {
		// See if we can use context information to present a Data Dump
    	StackTraceElement[] stackTrace;
		
		// Without a throwable the current thread's stack is used. For an abend that wraps a cause,
		// the cause's stack is used, since it points at the failing program code.
		if (t == null) {
			stackTrace = Thread.currentThread().getStackTrace();
		}
		else if (t instanceof AbendException) {
			if (((AbendException)t).getAbendException() != null) {
				stackTrace = ((AbendException)t).getAbendException().getStackTrace();
			}
			else {
				stackTrace = ((AbendException)t).getStackTrace();
			}
		}
		else {
			stackTrace = t.getStackTrace();
		}

		for (StackTraceElement element : stackTrace) {
			String className = element.getClassName();
			// Skip the runtime's own classes.
			if (!className.startsWith("com.welbenex")) {				
				// Strip the _Prc_ suffix to get the COBOL program class.
				int prcIdx = className.indexOf("_Prc_");
				// Generated procedure classes carry a "_Prc_" suffix. Cutting it off, as in
				// "MYPGM_Prc_X" becoming "MYPGM", gives the program class name used as the key in
				// the loaded-instances map.
				if (prcIdx != -1) {
					className = className.substring(0, prcIdx);
				}
				
				Class<?> clazz;
				try {
					clazz = Class.forName(className);
					if (CobolBase.class.isAssignableFrom(clazz) && clazz != CobolBase.class) {
						// Only instances already recorded in the current thread's map are dumped;
						// the class is loaded just to check its type and is never instantiated
						// here.
						Object pgmObj = Context.instancesLoadMap_TL.get().get(className);
						if (pgmObj != null) {
				            Class<?> targetClass = pgmObj.getClass();
				            try
				            {
				                Field contextField = targetClass.getField("_context");
				                contextField.setAccessible(true);
				                Object fieldValue = contextField.get(pgmObj);

				                ((Context)fieldValue).doDataDump(t);
				                // Returning after the first dump keeps the outer programs of a
				                // call chain from also dumping; a failed attempt falls through to
				                // the next frame.
				                return;
				            } 
				            catch (Exception e)
				            {
				                e.printStackTrace();
				            }
						}
					}
				} catch (ClassNotFoundException e) {}
			}
		}
    }
   
    /**
     * Runs in this order: data dump, then report, then either process exit or an in-process
     * decision. The decision may return normally, which means ignore, or end by throwing an
     * AbendException that is already marked presented.
     */
    public static final void runtimeError(String name, String longMessage, Throwable t) 
    {
    	performDataDump(t);

        // In the IDE mode only a short notice goes to standard error and control returns to the
        // caller, so no exit, dialog or rethrow happens.
        if (RuntimeEnvironment.returnExcepToIDE()) {
            err.println("\nCobolException:" + RuntimeEnvironment.getIDEComponentDesc());
            err.println("\n" + name);
            return;
        } else {
            reportDetails(err, t, name, longMessage);   
        }
        if (RuntimeEnvironment.returnExcepToIDE()) {
            JOptionPane.showMessageDialog(null, getErrorPanel(t), "RecordEditor:COBOL Runtime Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // When the JVM may exit, the process ends here. In the EBP environment the exit code is -2
        // for a failed program call and 32 for other failures; elsewhere it is EXIT_PROGRAM (2).
        if (RuntimeEnvironment.canJVMExit()) {
            if (RuntimeEnvironment.isEBPEnv()) {
                if (t != null && t instanceof IPCException) {
                    System.exit(getEnvReturnCode(-2));  // CALL IPC failure
                }
                System.exit(getEnvReturnCode(32));      // runtime exception
            }
            System.exit(getEnvReturnCode(EXIT_PROGRAM));
        }

        // Kept so that the exception thrown at the end is the caller's original AbendException
        // even after t has been replaced by a nested cause.
        Throwable originalException = t;

        if (Shutdown.performErrorProcedures())
        {
            return;
        }
    
        int __ret;
    
        // Follows the abend chain as abend() does, but continues only while the nested exception
        // is itself an abend. A non-abend cause ends the loop with t set to that cause and ae
        // still at the last abend.
        if (t instanceof AbendException) {
            AbendException ae;
            while (true) { 
                ae = (AbendException) t;
                // An abend shown before is rethrown as is, preferring the caller's original
                // object, so that outer handlers unwind without another report.
                if (ae.hasBeenPresented())
                {
                    if (originalException instanceof AbendException) {
                        throw (AbendException)originalException;
                    }
                    else
                    {
                        throw ae;
                    }
                }
                ae.setPresented(true);
                name = ae.getMessage();
                longMessage = ae.getLongMessage();
                Throwable tentative = ae.getAbendException();
                if (t != tentative && tentative != null) {
                    t = tentative;
                    if (t instanceof AbendException) {
                        continue;
                    }
                }
                break; // exit loop
            }
            // 0=ignore, 1=proceed, 2=exit
            switch (ae.getDefaultBehavior()) {
                // The last abend's default behavior decides directly; a value other than 0, 1 or 2
                // falls through to the generic naming and prompting below.
                case IGNORE_EXCEPTION:
                    return; // User wants to ignore
                case RETHROW_EXCEPTION:
                    if (originalException instanceof AbendException) {
                        throw (AbendException)originalException;
                     }
                     else
                     {
                         // A non-abend original is wrapped in a new abend marked presented, so
                         // handlers further up see it as already reported.
                         AbendException __ae = new AbendException(name, longMessage, ae, name, false);
                         __ae.setPresented(true);
                         throw __ae;
                     }
                case EXIT_PROGRAM:
               		try {
                		// Shutdown.exit is attempted first and any exception from it is ignored.
                		// If it returns, the failure is still propagated as a presented abend.
                		Shutdown.exit(10);
                    }
                	catch (Exception ignore) {}
                    if (originalException instanceof AbendException) {
                        throw (AbendException)originalException;
                    }
                    else
                    {
                        AbendException __ae = new AbendException(name, longMessage, ae, name, false);
                        __ae.setPresented(true);
                        throw __ae;
                    }
            }
        }   
        
        if (t instanceof AppletExitException) {
            throw new AppletExitException("Applet cannot STOP RUN or otherwise force termination");
        }
        
        // Same type-based naming as in abend(), including the replacement of t by the IPC cause.
        if (name == null) {
            if (t instanceof Error) {
                if (t instanceof OutOfMemoryError) {
                    name = "*** Out Of Memory ***";
                } else {
                    name = ERROR_UNSPECIFIED;
                }                
            } else if (t instanceof RuntimeException) {
                if (t instanceof ArrayIndexOutOfBoundsException) {
                    name = EXCEPTION_TABLE_INDEX;
                } else if (t instanceof SecurityException) {
                    name = EXCEPTION_SECURITY;
                } else if (t instanceof IPCException) {
                    name = "Error calling program";
                    IPCException ipce = (IPCException)t;
                    // Show the IPC message and report the nested exception, if any.
                    String message2 = ipce.getMessage();
                    if (message2 != null) {
                        if (longMessage == null) {
                            longMessage = message2;
                        }
                        name += ": " + message2;
                    }
                    Throwable ipce2 = ipce.getIPCException();
                    if (ipce2 != null) {
                        t = ipce2;
                    }
                } else {
                    name = "*** RUNTIME EXCEPTION " + t + " ***";
                }
            } else if (t instanceof IOException) {
                name = "*** I-O EXCEPTION " + t + " ***";
            } else {
                name = EXCEPTION_UNSPECIFIED;
            }
        }

        __ret = internalRuntimeError(name, longMessage,
                                     t);
        if (__ret == IGNORE_EXCEPTION)
        {
            return;
        }
        // EXIT_PROGRAM tries Shutdown.exit(10) and then also rethrows; RETHROW_EXCEPTION only
        // rethrows; any other code returns as if ignored.
        if (__ret == EXIT_PROGRAM)
        {
            try { Shutdown.exit(10); } catch (Exception ignore) {}
        }
        else if (__ret != RETHROW_EXCEPTION)
        {
            return;
        }
        
        if (originalException instanceof AbendException) {
            throw (AbendException)originalException;
        }
        else
        {
            // The replacement abend wraps t, which may by now be the IPC cause, uses the code
            // "AUSR" and is marked presented.
            AbendException __ae = new AbendException(name, longMessage,
                                                     t, "AUSR", false);
            __ae.setPresented(true);
            throw __ae;
        }
    }
   
    /**
     * Reports a runtime error for the given context.
     * @param context The context (possibly null) of the active COBOL program
     * @param t The Throwable aborting the program
     * @return If the context is null, 0 is returned otherwise the context
     * abend is invoked, returning its returned value.
     */
    public static final int runtimeError(Context context, Throwable t)
    {
        return runtimeError(context, null, t);
    }
   
    /**
     * Reports a runtime error for the given context.
     * @param context The context (possibly null) of the active COBOL program
     * @param name The short name of the abend reason
     * @return If the context is null, 0 is returned otherwise the context
     * abend is invoked, returning its returned value.
     */
    public static final int runtimeError(Context context, String name)
    {
        return runtimeError(context, name, null);
    }
    
    /**
     * Reports a runtime error for the given context.
     * @param context The context (possibly null) of the active COBOL program
     * @return If the context is null, 0 is returned otherwise the context
     * abend is invoked, returning its returned value.
     */
    public static final int runtimeError(Context context)
    {
        return runtimeError(context, null, null);
    }
   
    /**
     * Reports a runtime error for the given context.
     * @param context The context (possibly null) of the active COBOL program
     * @param name The short name of the abend reason
     * @param t The Throwable aborting the program
     * @return If the context is null, 0 is returned otherwise the context
     * abend is invoked, returning its returned value.
     */
    public static final int runtimeError(Context context, String name, Throwable t)
    {
        return runtimeError(context, name, null, t);
    }
    
    /**
     * Reports a runtime error for the given context.
     * @param context The context (possibly null) of the active COBOL program
     * @param name The short name of the abend reason
     * @param longMessage The optional longer message describing the abend reason
     * @param t The Throwable aborting the program
     * @return If the context is null, 0 is returned otherwise the context
     * abend is invoked, returning its returned value.
     */
    public static final int runtimeError(Context context, String name, String longMessage, Throwable t)
    {
        // Without a Context the static path handles everything, including any process exit, and if
        // it returns normally the result is reported as 0.
        if (context == null) {
            runtimeError(name, longMessage, t);
            return 0;
        }
        
        reportDetails(err, t, name, longMessage);
        
        // The Context makes the decision; a result of -1 requests Shutdown.exit(10), after which
        // -1 is still returned if the exit call comes back.
        Object result = context.abend(name, longMessage, t, "PCBL", true, true);
        if (result instanceof Integer) {
            int ret = ((Integer)result).intValue();
            if (ret == -1) {
                Shutdown.exit(10);
            }
            // Any Integer other than -1 is passed through unchanged, for example 1 for rethrow.
            return ret;
        } else {
            // The context returned no decision.
            return 0;
        }
    }
   
    /**
     * Writes the report header, name and long message, the COBOL trace and the Java stack trace to
     * the given stream.
     */
    private static void reportDetails(PrintStream out, Throwable t, String name, String longMessage)
    {
        if (RuntimeEnvironment.returnExcepToIDE()) {
            out.println("\nCobolException:" + RuntimeEnvironment.getIDEComponentDesc());
        } else {
            out.println("\nCobolException:");
        }
        // Both lines are printed when either is present, with the missing one as a blank line;
        // when both are null nothing is printed here.
        if (name != null || longMessage != null)
        {
            if (name == null)
            {
                name = "";
            }
            if (longMessage == null)
            {
                longMessage = "";
            }
            out.println(name + "\n" + longMessage);
        }
        // A fresh Throwable stands in for a missing one so that a stack trace can still be
        // printed, showing where the report was made.
        if (t == null) {
            t = new Throwable();
        }
        dumpCobolStack(t);
        t.printStackTrace(out);
        
        if (RuntimeEnvironment.canJVMExit() && !RuntimeEnvironment.returnExcepToIDE()) {
            // Update $X$_exceptionInfo with corresponding information
            if (CobolBase.$X$_exceptionInfo == null) {
                CobolBase.$X$_exceptionInfo = String.valueOf(CobolBase._debug_getExceptionLine(t));
            }
            CobolBase.$X$_exceptionInfo = null;
        }
    }
    
    /**
     * Utility to detect if a dump is requested.
     * @param t - exception or error which caused ABEND
     * @return if dump needed
     */
    public static boolean isDumpRequested(Throwable t) 
    {
        // Anything other than an abend, null included, always asks for a dump; only an abend can
        // decline one, and an error while asking defaults to true.
        try {
            if (t == null) {
                return true;
            }
            if (! (t instanceof AbendException)) {
                return true;
            }
            return ((AbendException)t).hasDump();
        }
        catch (Exception ignore) {
            return true;
        }
    }

    /**
     * Utility to get dump message for ABEND'ing exception (or error).
     * @param t - exception or error which caused ABEND
     */
    public static String getDumpMessage(Throwable t) 
    {
        // Only an AbendException supplies a dedicated dump message; for any other throwable the
        // failed cast is caught and its toString is used.
        try {
            return ((AbendException)t).getDumpMessage();
        }
        catch (Exception ignore) {
        	// t is not an AbendException so this is expected
        }
        return t.toString();
    }

    /**
     * Decides what to do with a failure outside the IDE mode and returns IGNORE_EXCEPTION,
     * RETHROW_EXCEPTION or EXIT_PROGRAM, or -1 if the dialog wait is interrupted.
     */
    private static int internalRuntimeError(String name, String longMessage, Throwable t)
    {
        // Only the main application prompts; any other caller gets RETHROW_EXCEPTION so the
        // failure travels up to whoever owns the process.
        if (!Context.isMainApplication())  // let the caller handle it
        {
            return RETHROW_EXCEPTION;
        }
        if (t instanceof AbendException) {
            AbendException ae = (AbendException) t;
            if (ae.hasBeenPresented())
            {
                return RETHROW_EXCEPTION;
            }
            ae.setPresented(true);
        }
        // Takes COBOL-EXCEPTION, trimmed and upper-cased, and reads its first letter as the
        // choice; a 'D' anywhere also prints details first. For example "EXIT" returns
        // EXIT_PROGRAM, "PROCEED" returns RETHROW_EXCEPTION, "PROMPT" and "TEXT" still prompt, and
        // an unrecognised first letter shows the dialog.
        String paramCobolException = RuntimeEnvironment.getGlobalParameter("COBOL-EXCEPTION");
        boolean isBatch = false;
        if (paramCobolException != null) {
            paramCobolException = paramCobolException.trim().toUpperCase();
            int len = paramCobolException.length();
            if (len > 0) {
                if (paramCobolException.indexOf('D') >= 0) {
                    reportDetails(out, t, name, longMessage);   
                }
                switch (paramCobolException.charAt(0)) {
                default:
                    // Use default behavior that will bring up dialog.
                    break;
                case 'I':
                case 'S':
                    return IGNORE_EXCEPTION;
                case 'P':
                case 'C':
                    // "PROMPT" also starts with P, so it is checked explicitly to let it reach the
                    // dialog instead of proceeding.
                    if (!paramCobolException.equalsIgnoreCase("PROMPT")) {
                        return RETHROW_EXCEPTION;  // any value other than PROMPT means proceed
                    }
                    break;
                case 'X':
                case 'E':    
                    return EXIT_PROGRAM;
                case 'T':
                    // Use the text prompt default behavior - no dialog.
                    isBatch = true;
                    break;
                }
            }
        }
        if (!isBatch) {
            try {
                // Only one dialog at a time.
                synchronized(CobolException.class)
                {
                    // The caller's thread blocks in getResult until a button or the window close
                    // sets the result. Any Throwable from building or showing the dialog, for
                    // example in a headless JVM, falls through to the console prompt.
                    CobolExceptionDialog cobolException = new CobolExceptionDialog(name, longMessage, t);
                    cobolException.setVisible(true);
                    int result = cobolException.getResult();
                    cobolException.setVisible(false);
                    cobolException.dispose();
                    return result;
                }
            } catch (Throwable ignore) {}
        }
        
        if (out == null) {
            return RETHROW_EXCEPTION;
        }
        else
        {
            out.println("");
            out.println("*** " + name + " ***");
            out.println("");
            String text = null;
            try {
                for (int counter = 0; counter < 16; counter++) {
                    text = Dialog.singleLineOfTextInput(DETAILS + ", " + IGNORE + ", " + PROCEED + ", " + EXIT + ": ");
                    if (text == null) {
                        break;
                    }
                    if (text.length() <= 0) {
                        break;
                    }
                    text = text.toUpperCase();
                    if (text.startsWith("I") || text.startsWith("S"))
                    {
                        return IGNORE_EXCEPTION;
                    }
                    if (text.startsWith("P") || text.startsWith("C"))
                    {
                        return RETHROW_EXCEPTION;
                    }
                    if (text.startsWith("E") || text.startsWith("X"))
                    {
                        return EXIT_PROGRAM;
                    }    
                    if (text.startsWith("D"))
                    {
                        reportDetails(out, t, name, longMessage);
                    }
                }
            } catch (Exception ignore) {}
            reportDetails(out, t, name, longMessage);
            return DEFAULT_BEHAVIOR;
        }
    }
    
    /**
     * Shows an AWT frame with the error name, a hidden trace view behind a Details button, and
     * Ignore, Proceed and Exit Program buttons. The result is handed to the waiting thread through
     * the frame's monitor.
     */
    static class CobolExceptionDialog
           extends Frame
           implements
           ActionListener,
           WindowListener
    {
           /**
            * The centre uses a CardLayout that first shows the Details button card; pressing the
            * button swaps in the trace card.
            */
           CobolExceptionDialog(String name, String longMessage, Throwable t)
           {
               super("COBOL Runtime Exception");
               this.setBackground(SystemColor.control);
               this.setForeground(SystemColor.controlText);
               Panel northPanel = new Panel();
               northPanel.setLayout(new GridLayout(0, 1));
               northPanel.add(new Label(name, Label.CENTER));
               centerPanel = new Panel();
               centerPanel.setLayout(cardLayout = new CardLayout());
               Panel detailsButtonPanel = new Panel();
               detailsButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
               detailsButton = new Button(DETAILS);
               detailsButtonPanel.add(detailsButton);
               centerPanel.add(PANEL_DETAILS_BUTTON, detailsButtonPanel);        
               // The trace text is the long message, a blank line and the stack trace. Without a
               // throwable, or if that text is empty, the long message or a fixed notice is shown
               // instead.
               String traceMessage = null;
               if (t != null) {
                   StringBuilderOutput stackTrace = new StringBuilderOutput();
                   PrintWriter printWriter = new PrintWriter(stackTrace);
                   if (longMessage != null) {
                       printWriter.println(longMessage);
                       printWriter.println("");
                   }
                   t.printStackTrace(printWriter);
                   printWriter.close();
                   traceMessage = stackTrace.toString().trim();
               }
               if (traceMessage == null || traceMessage.length() == 0) {
                   traceMessage = longMessage;
                   if (traceMessage == null) {
                       traceMessage = "No trace information available.";
                   }
               }
               if (traceMessage != null) {
                   Panel tracePanel = new Panel();
                   tracePanel.setLayout(new BorderLayout());
                   tracePanel.add(textArea = new TextArea(traceMessage, 5, 60, TextArea.SCROLLBARS_VERTICAL_ONLY));
                   textArea.setEditable(false);
                   centerPanel.add(PANEL_TRACE_DISPLAY, tracePanel);        
               }      
               Panel southPanel = new Panel();
               southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
               southPanel.add(ignoreButton = new Button(IGNORE));
               southPanel.add(proceedButton = new Button(PROCEED));
               southPanel.add(exitButton = new Button("Exit Program"));   
               ignoreButton.addActionListener(this);
               proceedButton.addActionListener(this);
               exitButton.addActionListener(this);
               detailsButton.addActionListener(this);
               cardLayout.show(centerPanel, PANEL_DETAILS_BUTTON);                 
               setLayout(new BorderLayout());
               add("North", northPanel);        
               add("Center", centerPanel);
               add("South", southPanel);  
               this.addWindowListener(this);
           }
        
           /**
            * Packing and centring wait until the native peer exists, because only then are the
            * component sizes known.
            */
           public void addNotify()
           {
               super.addNotify();
               pack();
               center();
           }
               
           public void center()
           {
               Dimension ourSize = this.getSize();
               Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
               // Centring uses the whole screen size, so on several monitors the frame lands in
               // the middle of the combined area reported by the toolkit.
               this.setLocation((screenSize.width - ourSize.width) / 2, (screenSize.height - ourSize.height) / 2);
           }
            
           /**
            * Details only switches the card and sets no result, so the waiting thread keeps
            * waiting; the three other buttons each deliver their return code.
            */
           public void actionPerformed(ActionEvent ae)
           {
               Object source = ae.getSource();
               if (source == detailsButton)
               {
                   cardLayout.show(centerPanel, PANEL_TRACE_DISPLAY);
               }
               else if (source == ignoreButton)
               {            
                   setResult(IGNORE_EXCEPTION);        
               }
               else if (source == proceedButton)
               {
                   setResult(RETHROW_EXCEPTION);        
               }
               else if (source == exitButton)
               {        
                   setResult(EXIT_PROGRAM);        
               }    
           }
        
           public void windowActivated(WindowEvent we) {};
           public void windowClosed(WindowEvent we) {};
           public void windowDeactivated(WindowEvent we) {};    
           public void windowDeiconified(WindowEvent we) {};
           public void windowIconified(WindowEvent we) {};
           public void windowOpened(WindowEvent we) {};
        
           /**
            * Closing the window counts as choosing Exit Program.
            */
           public void windowClosing(WindowEvent we)
           {
               setResult(EXIT_PROGRAM);        
           }
        
           /**
            * Stores the code and wakes the thread blocked in getResult; both methods synchronise
            * on the dialog so that the write is seen by that thread.
            */
           final synchronized void setResult(int result) 
           {
               try
               {
                   this.resultCode = result;
               } 
               catch (Exception anyException)
               {
                   this.resultCode = -1;
               }
               this.notify();
           }
        
           /**
            * Blocks until setResult notifies; an interrupt gives -1, which callers treat as none
            * of the known codes.
            */
           final synchronized int getResult() 
           {
               try
               {
                   this.wait();
               } 
               catch (InterruptedException anyException)
               {
                   return -1;
               }
               return this.resultCode;
           }
        
           /**
            * Holds the code set by the last button or window-close event, read by getResult once
            * the wait ends.
            */
           private int resultCode = 0;
           
           private Container centerPanel;
           private Button detailsButton;
           private CardLayout cardLayout;
           private TextArea textArea;
           private Button ignoreButton, proceedButton, exitButton;
           
           /**
            * These are the card names for the two views in centerPanel.
            */
           private static final String PANEL_DETAILS_BUTTON = "button";
           private static final String PANEL_TRACE_DISPLAY = "trace";
    }
   
    /**
     * Collects everything written to it in memory so that a PrintWriter can render a stack trace
     * into a String.
     */
    static class StringBuilderOutput
           extends OutputStream
    {
        StringBuilderOutput()
        {
            super();
            this.result = new StringBuilder();
        }
        
        public String toString()
        {
            return this.result.toString();
        }
        
        /**
         * Closing is a no-op, so the text stays readable through toString after the PrintWriter is
         * closed.
         */
        public void close()
               throws IOException
        {
        }
        
        public void flush()
               throws IOException
        {
        }
        
        /**
         * Byte arrays are decoded with the platform default charset.
         */
        public void write(byte[] b)
               throws IOException
        {
            this.result.append(new String(b));
        }
        
        public void write(byte[] b, int offset, int length)
               throws IOException
        {
            this.result.append(new String(b, offset, length));
        }
        
        /**
         * A single byte is appended as the char of the same value, so a multi-byte character
         * written one byte at a time becomes several chars.
         */
        public void write(int b)
        {
            this.result.append((char)b);
        }
        
        private StringBuilder result;
    }
}
