package com.welbenex.etp.transaction.link;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.AbendException;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.HandledTransactionException;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Context;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Base class for programs that are linked to within a transaction. It runs the program's
 * logic through {@link #doLink(CommArea, CommChannel, boolean)}, follows any XCTL chain
 * set on the facility, and produces ABEND dumps when the program fails.
 *
 * @see Linkable
 * @see com.welbenex.etp.transaction.api.TransactionEnvironment TransactionEnvironment
 * @see CommArea
 */
public abstract class Program implements Runnable {

    private static final int DUMP_PER_LINE = 16;
    protected TransactionEnvironment transactionEnvironment;
    protected static TransactionEnvironment LastTransactionEnvironment = null;
    protected Environment environment;
    protected BridgeFacility facility;
    protected String programName;
    protected String uri;
    protected ClassLoader classLoader;
    protected Context initialContext;
    protected boolean IPL, dump = true, reinit = true;
    protected Linkable linkable, programToLink;
    protected UserTransaction userTransaction;
    protected String transactionId;

    void initialize(String transid, String programName, String uri, TransactionEnvironment transactionEnvironment) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("parms: transId,programName,uri,transactionEnvironment. transid=" + transid + ". programName=" + programName + ". uri=" + uri + ".");
        }
        this.classLoader = Program.class.getClassLoader();
        this.programName = programName;
        this.uri = uri;
        this.transactionId = transid;
        // Recorded in a static field, so GetTransactionEnvironment returns whichever environment
        // was initialized last in this JVM, shared across threads.
        LastTransactionEnvironment = transactionEnvironment;
        this.transactionEnvironment = transactionEnvironment;
        this.environment = transactionEnvironment.getEnvironment();
        this.facility = transactionEnvironment.getPrincipalFacility();
        // Program reinitialization stays on unless the parameter is exactly "false", ignoring
        // case.
        if ("false".equalsIgnoreCase(transactionEnvironment.getParameter("initialize.program")))
            reinit = false;
        initializeProgram();
    }

    void initialize(String transid, String programName, String uri, Environment environment, BridgeFacility facility, Context initialContext, UserTransaction userTransaction, String initParam) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("parms: transId,programName,uri,env,facility,context,ut,initParam. transid=" + transid + ". programName=" + programName + ". uri=" + uri + ". initParam=" + initParam);
        }
        this.classLoader = Program.class.getClassLoader();
        this.programName = programName;
        this.uri = uri;
        this.transactionId = transid;
        this.environment = environment;
        this.facility = facility;
        this.initialContext = initialContext;
        this.userTransaction = userTransaction;
        // Only this overload marks an initial program launch, which switches link() to the commit
        // and abend path.
        this.IPL = true;
        initializeTransactionEnvironment(initParam);
        initializeProgram();
    }

    /**
     * Cleanse the transaction environment
     */
    public void cleanse() {
        transactionEnvironment.cleanse();
    }

    /**
     * Assign a transaction id
     *
     * @param transid the transaction id
     */
    void setTransactionId(String transid) {
        this.transactionId = transid;
        if (transactionEnvironment != null)
            transactionEnvironment.setTransactionId(transid);
    }

    /**
     * Turn program dump off or on
     *
     * @param dump if pass true dump is on else dump is off
     */
    public void setDump(boolean dump) {
        this.dump = dump;
    }

    /**
     * Override this method when additional program-specific initialization is required.
     */
    protected void initializeProgram() {
    }

    /**
     * Initialize a new TransactionEnvironment instance, using the supplied initParams
     *
     * @param initParam The supplied initialization data, as a single string. May be null or empty
     */
    protected boolean initializeTransactionEnvironment(String initParam) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("initParam=" + initParam);
        }
        // A new environment is created on every call, replacing any previous one.
        this.transactionEnvironment = new com.welbenex.etp.transaction.services.TransactionEnvironment(this.facility,
                this.environment, this.initialContext, this.userTransaction);
        if (initParam != null)
            this.transactionEnvironment.setInitialParameters(initParam);
        if (this.transactionId != null)
            this.transactionEnvironment.setTransactionId(this.transactionId);
        LastTransactionEnvironment = this.transactionEnvironment;
        return true;
    }

    public String getProgramName() {
        return programName;
    }

    public TransactionEnvironment getTransactionEnvironment() {
        return transactionEnvironment;
    }

    /**
     * Return the transaction environment most recently set up in the currently executing JVM.
     *
     * @return The last transaction environment, or null if none was set up
     */
    public static TransactionEnvironment GetTransactionEnvironment() {
        return LastTransactionEnvironment;
    }

    @Override
    public void run() {
        link((CommArea) null, (CommChannel) null, false);
    }

    /**
     * Launch this program, as the initial program in a transaction, without a commarea or channel.
     *
     * @return The facility for this transaction execution.
     */
    public BridgeFacility link() {
        return link((CommArea) null, (CommChannel) null, false);
    }

    /**
     * Launch this program, as the initial program in a transaction.
     *
     * @param commArea The bytes of the commarea passed to the program that is being called
     * @return The facility for this transaction execution.
     */
    public BridgeFacility link(byte[] commArea) {
        return link(new CommArea(commArea), (CommChannel) null, false);
    }

    public BridgeFacility link(CommArea commArea) {
        return link(commArea, (CommChannel) null, false);
    }

    /**
     * Launch this program, as the initial program in a transaction.
     *
     * @param commChannel The commchannel whose containers are passed to the program that is being called
     * @return The facility for this transaction execution.
     */
    public BridgeFacility link(CommChannel commChannel) {
        return link((CommArea) null, commChannel, false);
    }

    /**
     * Launch this program, as the initial program in a transaction.
     *
     * @param syncOnReturn Whether the transaction environment is committed on return
     * @return The facility for this transaction execution.
     */
    public BridgeFacility link(boolean syncOnReturn) {
        return link((CommArea) null, (CommChannel) null, syncOnReturn);
    }

    /**
     * Launch this program, as the initial program in a transaction. The program's logic is run
     * through {@link #doLink(CommArea, CommChannel, boolean)}, followed by any program the facility
     * names as the next XCTL target. On an initial program launch, the transaction environment is
     * committed when syncOnReturn is set, and abended (with a dump) if the program fails.
     *
     * @param commArea     The commarea whose payload will be passed to the program that is being called
     * @param commChannel  The commchannel whose containers are passed to the program that is being called
     * @param syncOnReturn Whether the transaction environment is committed on return
     * @return The facility for this transaction execution.
     */
    public BridgeFacility link(CommArea commArea, CommChannel commChannel, boolean syncOnReturn) {
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer("parms: commArea,sysOnReturn. syncOnReturn=" + syncOnReturn);
        }

        byte[] linkedCommArea;
        Program xctl = this;
        linkedCommArea = null;
        // The user transaction is begun here but not committed or rolled back in this method.
        if (userTransaction != null) {
            try {
                userTransaction.begin();
            } catch (NotSupportedException e) {
                e.printStackTrace();
                throw new TransactionException(e);
            } catch (SystemException e) {
                throw new TransactionException(e);
            }
        }
        // Only an initial program launch commits, abends, closes and ends the environment. Nested
        // links just maintain the program level.
        if (IPL && null != transactionEnvironment) {
            try {
                transactionEnvironment.modifyProgramLevel(1, this.programName);
                // The XCTL loop clears the facility's next-program fields before each doLink, so a
                // program that does not XCTL ends the loop. The next commarea replaces the current
                // one, so a null next commarea reaches the following program as null.
                do {
                    this.facility.setXCTLProgram(null);
                    this.facility.setNextCommArea(null);
                    this.facility.setNextCommChannel(null);
                    linkedCommArea = xctl.doLink(commArea, commChannel, syncOnReturn);
                    if (linkedCommArea != null) {
                        // The returned bytes are copied into the caller's commarea. This step
                        // needs a non-null commArea whenever doLink returns data.
                        commArea.fromByteArray(linkedCommArea);
                    }
                    xctl = this.facility.getXCTLProgram();
                    // As in the other branches, the next commarea and comm channel are taken from
                    // the facility for the XCTL target.
                    commArea = this.facility.getNextCommArea();
                    commChannel = this.facility.getNextCommChannel();
                    if (xctl != null)
                        transactionEnvironment.modifyProgramLevel(0, xctl.programName);
                } while (xctl != null);
                if (syncOnReturn)
                    transactionEnvironment.commit();
            } catch (Throwable t) {
                transactionEnvironment.abend();
                Object linkable = null;
                String programName = null;
                // xctl holds the program that was running when the failure occurred, so the dump
                // names that program and not necessarily this one.
                if (xctl != null) {
                    linkable = xctl.linkable;
                    programName = xctl.programName;
                }
                dump(linkable, t, "ABEND in program: " + programName);
            } finally {
                close();
                transactionEnvironment.end();
                transactionEnvironment.modifyProgramLevel(-1, this.programName);
            }
        } else {
            if (null != transactionEnvironment) {
                try {
                    transactionEnvironment.modifyProgramLevel(1, this.programName);
                    do {
                        this.facility.setXCTLProgram(null);
                        this.facility.setNextCommArea(null);
                        this.facility.setNextCommChannel(null);
                        linkedCommArea = xctl.doLink(commArea, commChannel, syncOnReturn);
                        if (linkedCommArea != null) {
                            commArea.fromByteArray(linkedCommArea);
                        }
                        xctl = this.facility.getXCTLProgram();
                        commArea = this.facility.getNextCommArea();
                        commChannel = this.facility.getNextCommChannel();
                        if (xctl != null)
                            transactionEnvironment.modifyProgramLevel(0, xctl.programName);
                    } while (null != xctl);
                } finally {
                    transactionEnvironment.modifyProgramLevel(-1, this.programName);
                }
            } else {
                do {
                    this.facility.setXCTLProgram(null);
                    this.facility.setNextCommArea(null);
                    this.facility.setNextCommChannel(null);
                    linkedCommArea = xctl.doLink(commArea, commChannel, syncOnReturn);
                    if (linkedCommArea != null) {
                        commArea.fromByteArray(linkedCommArea);
                    }
                    xctl = this.facility.getXCTLProgram();
                    commArea = this.facility.getNextCommArea();
                    commChannel = this.facility.getNextCommChannel();
                } while (null != xctl);
            }
        }
        return this.facility;
    }

    /**
     * Close the program being linked to
     */
    public void close() {
        // programToLink must be set by the subclass before close() runs on an initial launch, or
        // this throws.
        programToLink.close();
    }

    /**
     * Prepare hook for a two-phase commit. Does nothing here.
     */
    public void prepare() {
    }

    /**
     * Abort hook for a two-phase commit. Does nothing here.
     */
    public void abort() {
    }

    /**
     * Commit hook for a two-phase commit. Does nothing here.
     */
    public void commit() {
    }

    /**
     * End hook for the transaction. Does nothing here.
     */
    public void end() {
    }

    /**
     * Rollback hook for a two-phase commit. Does nothing here.
     */
    public void rollback() {
    }

    /**
     * Abend hook for the transaction. Does nothing here.
     */
    public void abend() {
    }

    protected abstract byte[] doLink(CommArea commArea, CommChannel commChannel, boolean syncOnReturn);
    // <editor-fold defaultstate="collapsed" desc="   DUMP UTILITIES">

    protected final void dumpProgram(Object linkable) {
        // Honors setDump(false), which suppresses only the program section and leaves the ABEND
        // dump in place.
        if (!dump)
            return; // program dump disabled

        this.transactionEnvironment.dump("");
        this.transactionEnvironment.dump("*** PROGRAM INFORMATION ***", "");
        dumpError(0, linkable);
        this.transactionEnvironment.dump("");
    }

    /**
     * Dump a message or line of information to the transaction environment
     *
     * @param indent The indent level, prefixed to each line of the message
     * @param msg    The message, a single line of text
     */
    protected void dumpError(int indent, String msg) {
        this.transactionEnvironment.dump(spaces(indent) + msg);
    }

    protected void dumpError(int indent, Object program) {
        dumpError(indent, "Object:");
        indent++;

        if (program == null) {
            dumpError(indent, "null");
            return;
        }

        Class<?> klass = program.getClass();
        ClassLoader classLoader = klass.getClassLoader();
        dumpError(indent, "Program Name           : " + this.programName);
        dumpError(indent, "URI                    : " + this.uri);
        dumpError(indent, "Class                  : " + klass);
        dumpError(indent, "Class Loader           : " + classLoader);
        dumpError(indent, "Text Representation    : " + program);
        dumpError(indent, "Initial Program Launch : " + this.IPL);
        dumpError(indent, "Transaction Environment: " + this.transactionEnvironment);
        dumpError(indent, "Environment            : " + this.environment);
        dumpError(indent, "Facility               : " + this.facility);
        dumpError(indent, "Initial Context        : " + this.initialContext);

        Field fields[] = klass.getDeclaredFields();

        // Any declared fields to examine?
        //
        if (fields == null || fields.length < 1)
            return;

        int length = SECTION_NAMES.length;
        for (int i = 0; i < fields.length; i++) {
            Field examine = fields[i];

            // Does this field have identity?
            //
            String fieldName = examine.getName();
            if (fieldName == null)
                continue;

            // SECTION_NAMES holds pairs, a field name followed by its heading, so the loop steps
            // by 2.
            for (int j = 0; j < length; j += 2) {
                if (fieldName.equals(SECTION_NAMES[j])) {
                    dumpError(indent, "");
                    dumpError(indent, SECTION_NAMES[j + 1]);
                    try {
                        // Dump each item of this section.
                        //
                        Object result = examine.get(program);
                        // Only public fields of the section object are dumped. A null section
                        // value throws here, and the catch skips that section quietly.
                        Field dataFields[] = result.getClass().getFields();
                        for (int k = 0; k < dataFields.length; k++) {
                            dumpError(indent + 1, dataFields[k], result);
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }

    protected void dumpError(int indent, Field field, Object program) {
        try {
            // What is the identity of this field?
            //
            String fieldName = field.getName();
            if (fieldName == null)
                return;

            // A system-use field?
            //
            if (fieldName.startsWith("_"))
                return;

            // Adjust field naming and format
            //
            try {
                // Each "_OF_" becomes " OF ". For example, "A_OF_B" becomes "A OF B", then
                // "A-OF-B" after the underscore replacement below.
                int index = -1;
                do {
                    index = fieldName.indexOf("_OF_", index + 1);
                    if (index >= 0) {
                        String left = "";
                        String right = "";
                        try {
                            left = fieldName.substring(0, index);
                        } catch (Throwable e) {
                        }
                        try {
                            right = fieldName.substring(index + 4);
                        } catch (Throwable e) {
                        }
                        fieldName = left + " OF " + right;
                        index += 4;
                    }
                } while (index >= 0);
            } catch (Throwable e) {
            }

            fieldName = fieldName.replace('_', '-');
            fieldName = fieldName.toUpperCase();

            // What is the data for this field?
            //
            Object result = field.get(program);

            String fieldValue = null;
            byte[] fieldData = null;

            if (result instanceof IDatatype) {
                fieldValue = ((IDatatype) result).toText();
                fieldData = ((IDatatype) result).toByteArray();
            } else {
                fieldValue = String.valueOf(result);
                fieldData = fieldValue.getBytes();
            }

            // Truncate to prevent long data from presenting a dump that is too long.
            //
            if (fieldValue != null && fieldValue.length() > 40) {
                fieldValue = fieldValue.substring(0, 40) + "...";
            }

            // Convert the field data into a standard dump.
            //
            StringBuffer fieldDump = new StringBuffer();
            int fieldLength = fieldData.length;
            int i, j, k, m, value;
            i = j = k = m = value = 0;
            char ch = 0;
            String linesep = System.getProperty("line.separator");
            // Each row shows 16 bytes as hex, padded with "--", followed by their characters. For
            // example, byte 0x41 shows as "41 " and as 'A'.
            for (i = 0; i < fieldLength; i += Program.DUMP_PER_LINE) {

                // Write the hexadecimal representations of the bytes.
                //
                for (k = 0; k < Program.DUMP_PER_LINE; k++) {
                    m = i + k;
                    if (m >= fieldLength) {
                        value = 0; // no more bytes in the field
                        fieldDump.append("-- ");
                    } else {
                        value = (int) fieldData[m] & 0xFF;
                        // The byte is masked to 0..255 first, so both nibbles fall within 0..15.
                        fieldDump.append(Program.toHexChar((value / 16) & 0xF));
                        fieldDump.append(Program.toHexChar((value & 0xF)));
                        fieldDump.append(' ');
                    }
                }

                fieldDump.append(": '");
                for (j = 0; j < Program.DUMP_PER_LINE; j++) {
                    m = i + j;
                    if (m >= fieldLength) {
                        ch = '.'; // no more characters in the field
                    } else {
                        ch = (char) ((int) fieldData[m] & 0xFF);
                        // Control characters below space print as '.', while bytes 0x80 to 0xFF
                        // are shown as Latin-1 characters.
                        if (ch < ' ')
                            ch = '.';
                    }
                    fieldDump.append(ch);
                }

                fieldDump.append('\'');
                fieldDump.append(linesep).append(Program.spaces(indent));
            }

            dumpError(indent, fieldName + ": " + fieldValue);
            dumpError(indent, fieldDump.toString());

        } catch (Throwable e) {
        }
    }

    /**
     * Values outside 0..15 map to '0' instead of failing.
     */
    protected static char toHexChar(int value) {
        if (value >= 0 && value <= 9)
            return (char) ('0' + value);
        else if (value >= 10 && value <= 15)
            return (char) ('A' + (value - 10));
        else
            return '0';
    }

    private static final String SPACES = "                    ";

    private static String spaces(int indent) {
        // Indentation is capped at 20 spaces, the length of SPACES.
        if (indent > SPACES.length())
            indent = SPACES.length();
        return SPACES.substring(0, indent);
    }

    /**
     * Dumps a program and/or an exception, used for ABEND processing.
     *
     * @param linkable    The program that was executing
     * @param t           The exception/throwable that was generated
     * @param dumpMessage More information about the dump
     */
    protected void dump(Object linkable, Throwable t, String dumpMessage) {
        if (t instanceof AbendException) {
            AbendException abend = (AbendException) t;
            // A handled exception is dumped on its own, without the ABEND banner, stack or program
            // dump.
            if (abend.getAbendException() instanceof HandledTransactionException) {
                this.transactionEnvironment.dump(abend.getAbendException());
                return;
            }
        }

        this.transactionEnvironment.dump("");
        this.transactionEnvironment.dump("*** ABEND DUMP ***", "");
        if (dumpMessage != null) {
            this.transactionEnvironment.dump(dumpMessage);
            this.transactionEnvironment.dump("");
        }

        if (t != null) {
            if (t.getMessage() != null)
                this.transactionEnvironment.dump(t.getMessage() + "\n");
            dumpCobolStack(t);
        }
        // Place a stack trace to the exception
        //
        this.transactionEnvironment.dump("*** EXCEPTION STACK TRACE ***", "");

        try {
            if (t != null) {
                this.transactionEnvironment.dump(t);
            } else {
                this.transactionEnvironment.dump("No exception stack trace is available.");
            }
            this.transactionEnvironment.dump("");
            // Program dumping is skipped when dump is off. Reflection failures are reported as an
            // unavailable dump.
            dumpProgram(linkable);

        } catch (Exception dumpNotAvailable) {
            this.transactionEnvironment.dump("No dump is available. (" + dumpNotAvailable.getMessage() + ")");
        }

        this.transactionEnvironment.dump("----");
        this.transactionEnvironment.dump();
    }

    /**
     * Set once per instance, so a second ABEND on the same program instance prints no COBOL stack.
     */
    boolean cobolStackDumped = false;

    void dumpCobolStack(Throwable t) {
        // Make sure an ABEND is displaying only one stack trace per program instance
        if (cobolStackDumped)
            return;
        cobolStackDumped = true;
        StackTraceElement[] stack = t.getStackTrace();
        String lastFileName = "";
        int jline = 0;

        /**
         * Stores the line mapping read from the SMAP file. Key is the line number in the java file.
         * First element, int[0] is the total number of javalines that this cobolline takes.
         * Second element, int[1] is the index of fileMap that the file that the cobol stack trace is occuring in is.
         * Third element, int[2] is the line number of the cobol file.
         **/
        TreeMap<Integer, int[]> lineMap = new TreeMap<Integer, int[]>();


        /**
         * Stores the files listed in the SMAP file, keyed by file index. The first element String[0] is the
         * name of the file, the second element String[1] is the line that follows it in the SMAP file.
         **/
        HashMap<Integer, String[]> fileMap = new HashMap<Integer, String[]>();

        /**
         * The set environment variable used to store locations
         * where smap files are located
         **/
        String smapDir = System.getenv("SMAP_DIR");

        /**
         * Stores the List of locations where individual smap files may be located.
         **/
        String[] dirList = new String[0];

        String splits = "";

        // Frames from runtime, container and JDK packages, and generated entry methods such as
        // call, run and perform, are filtered out so only program frames are mapped.
        for (int i = 0; i < stack.length; i++) {
            // Do not print out anything which does not belong to the
            // Cobol program stack trace including runtime modules.
            if (stack[i].getClassName().startsWith("com.welbenex") ||
                    stack[i].getClassName().startsWith("java.") ||
                    stack[i].getClassName().startsWith("javax.") ||
                    stack[i].getClassName().startsWith("com.ibm.") ||
                    stack[i].getClassName().startsWith("com.sun.") ||
                    stack[i].getClassName().startsWith("io.undertow.") ||
                    stack[i].getClassName().startsWith("org.apache.") ||
                    stack[i].getClassName().startsWith("org.aspectj.") ||
                    stack[i].getClassName().startsWith("org.wildfly.") ||
                    stack[i].getClassName().startsWith("sun.") ||
                    stack[i].getClassName().startsWith("sunw.") ||
                    stack[i].getMethodName().equals("call") ||
                    stack[i].getMethodName().equals("callGiving") ||
                    stack[i].getMethodName().equals("run") ||
                    stack[i].getMethodName().equals("main") ||
                    stack[i].getMethodName().equals("perform")) {
                continue;
            } else {
                jline = stack[i].getLineNumber();
                // The maps are rebuilt only when the source file name changes, so consecutive
                // frames from the same file reuse the parsed SMAP.
                if (!lastFileName.equalsIgnoreCase(stack[i].getFileName())) {
                    lineMap.clear();
                    fileMap.clear();
                    lastFileName = stack[i].getFileName();
                    File f = null;
                    // A classpath resource takes precedence over SMAP_DIR, because the stream is
                    // used whenever it is not null.
                    InputStream is = Program.class.getClassLoader().getResourceAsStream(lastFileName + ".smap");

                    // With no SMAP_DIR and no resource for the first kept frame, the whole COBOL
                    // trace is abandoned, not just this frame.
                    if ((smapDir == null || smapDir.isEmpty()) && is == null) {
                        this.transactionEnvironment.dump("\n\n----");
                        this.transactionEnvironment.dump("COBOL Stack trace unavailable.");
                        this.transactionEnvironment.dump("Use 'SMAP_DIR' environment variable to point to SMAP file location or ensure they are on $CLASSPATH.");
                        return;
                    }
                    // The directory list is split once, for the first stack frame that is kept.
                    if (dirList.length == 0 && smapDir != null) {
                        if (File.separatorChar == '/')
                            smapDir = smapDir.replace('\\', '/');
                        else if (File.separatorChar == '\\')
                            smapDir = smapDir.replace('/', '\\');
                        this.transactionEnvironment.dump("\n\n----");
                        this.transactionEnvironment.dump("COBOL STACK TRACE");
                        this.transactionEnvironment.dump("----");
                        dirList = smapDir.split(File.pathSeparator);
                    }
                    for (String dirPath : dirList) {
                        if (dirPath.endsWith(File.separator))
                            dirPath += stack[i].getFileName() + ".smap";
                        else
                            dirPath += File.separatorChar + stack[i].getFileName() + ".smap";
                        f = new File(dirPath);
                        if (f.exists() && !f.isDirectory())
                            break;
                        else
                            f = null;
                    }
                    // A frame whose SMAP cannot be found is skipped; later frames from other files
                    // are still tried.
                    if (f == null && is == null) {
                        continue;
                    }
                    if ((f == null || !f.exists() || f.isDirectory()) && is == null) {
                        continue;
                    }
                    BufferedReader br;
                    String line;
                    String[] splitarr;
                    try {
                        if (is == null)
                            br = new BufferedReader(new FileReader(f));
                        else
                            br = new BufferedReader(new InputStreamReader(is));
                        line = null;
                        int cobline;
                        int fnum = 0;
                        int javaLine = 0;
                        int totJavaLines = 0;
                        // Skip ahead to the "*L" line section header; the mapping lines follow it
                        // and run until the next line that starts with "*".
                        while ((line = br.readLine()) != null && !line.startsWith("*L")) {
                        }
                        // Each mapping line has the form
                        // cobolLine[#fileIndex][!...]:javaLine[,javaLineCount]~. The file index
                        // carries over from the last line that named one, so lines without '#'
                        // reuse the previous fnum.
                        while ((line = br.readLine()) != null && !line.startsWith("*")) {
                            int[] remInfo = new int[3];
                            int cobEnd = line.indexOf('!');
                            if (cobEnd == -1)
                                cobEnd = line.indexOf('#') != -1 ? line.indexOf('#') : line.indexOf(':');
                            splits = line.substring(0, cobEnd);
                            cobline = Integer.valueOf(splits);
                            if (line.indexOf('#') != -1) {
                                splits = line.substring(line.indexOf('#') + 1, line.indexOf(':'));
                                fnum = Integer.valueOf(splits);
                            }
                            // The count is reset on every line, because a line without ',' maps to
                            // a single Java line and must not inherit the previous line's span.
                            totJavaLines = 0;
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
                        // Skip ahead to the "*F" file section. It is read after the line section,
                        // so an SMAP file that lists "*F" before "*L" leaves fileMap empty.
                        while ((line = br.readLine()) != null && !line.startsWith("*F")) {
                        }
                        // File entries that start with "+" take two lines: "+ index name" followed
                        // by the path line, which is stored as the second element.
                        while ((line = br.readLine()) != null && !line.startsWith("*")) {
                            if (line.startsWith("+")) {
                                splitarr = line.split(" ");
                                line = br.readLine();
                                fileMap.put(Integer.valueOf(splitarr[1]), new String[]{splitarr[2], line});
                            }
                        }
                        br.close();
                    } catch (FileNotFoundException fnf) {

                    } catch (IOException ioe) {

                    } catch (NumberFormatException nfe) {

                    }
                }

                Map.Entry<Integer, int[]> line = lineMap.floorEntry(jline);
                // The floor entry holds the nearest mapped Java line at or below jline; it matches
                // when jline equals that key or lies within the count of extra Java lines in
                // int[0]. Example: key 100 with int[0] = 3 covers Java lines 100 to 103.
                String[] mappedFile = line == null ? null : fileMap.get(line.getValue()[1]);
                if (mappedFile != null && (line.getKey() == jline || (jline > line.getKey() && jline <= line.getKey() + line.getValue()[0])))
                    this.transactionEnvironment.dump("==>" + mappedFile[0] + "::" + line.getValue()[2] + "::" + mappedFile[1]);
            }
        }
        this.transactionEnvironment.dump("----\n");
    }

    protected boolean isManaged() {
        return false;
    }
    // </editor-fold>

    public void dump(TransactionEnvironment env) {
        String module = this.getClass().getName();
        env.dump(module, "Program Name: " + programName);
        env.dump(module, "URI: " + uri);
    }    protected static final String[] SECTION_NAMES = new String[]{
        "wrk", "WORKING-STORAGE SECTION:",
        "lcl", "LOCAL-STORAGE SECTION:",
        "shr", "SHARED-STORAGE SECTION:",
        "fil", "FILE SECTION:",
        "scr", "SCREEN SECTION:",
        "lnk", "LINKAGE SECTION:",
        "cmn", "COMMUNICATION SECTION:",
        "rpt", "REPORT SECTION:",
        "cns", "CONSTANT SECTION:",
    };

    static {
        // Runtime setting for numeric conversion, applied once when the class loads.
        System.setProperty("numtoan", "zr");
    }
}
