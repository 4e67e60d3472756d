package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.api.ISpecialNames;
import com.welbenex.ecs.exception.EcFlowImpStopInvalid;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Context is a runtime class that contains methods called by a Cobol program in order to define an execution context.
 * <br>
 * It holds the RETURN-CODE and condition code, program arguments, externals, special registers
 * and the exit handling of the current context.
 */
public class Context implements IProgramEnvironment, ISpecialNames {
    
    public boolean dataDumped = false;

    /**
     * ActiveContext.  Used for executing cleanup activities in an exit handler.
     */
    public static Context activeContext;

    /**
     * Exit status
     */
    public static int appReturnCode = 0;

    /**
     * Are externals sessionsafe or global
     */
    public static boolean ExternalsSessionSafe = true;

    /**
     * Indicator to tell main Context if externals have already been set
     */
    public static boolean ExternalsSet = false;

    private static boolean defsys;
    private static Variable SHIFT_OUT;
    private static Variable SHIFT_IN;
    private static Variable SORT_CONTROL;
    private static Variable SORT_MESSAGE;
    private static Binary SORT_CORE_SIZE;
    private static Binary SORT_FILE_SIZE;
    private static Binary SORT_MODE_SIZE;
    private static Binary SORT_RETURN;
    private static Binary TALLY;
    
    
    private Map<String, Object> programContextInSession;
    private static Map<String, Object> globalExternalIdentifiers = new ConcurrentHashMap<String, Object>();
    private Map<String, Object> externalIdentifiers;
    private static Map<String, Object> globalExternalFileIdentifiers = new ConcurrentHashMap<String, Object>();
    private Map<String, Object> externalFileIdentifiers;

    protected Context parent;
    private SqlContext sqlContext;
    
  

    private Display returnCode;
    private Numeric conditionCode;

    /**
     * Gets the return code in this Context. Use this internally in place of direct use of ENV.
     */
    public Display getReturnCode() {
        Display returnCode;
        if (this.returnCode != null) {
            returnCode = this.returnCode;
        } else {
            this.returnCode = returnCode = new Display("99999", "0");
        }
        return returnCode;
    }

    /**
     * Gets the return code in this Context as int. Use this internally in place of direct use of ENV.
     */
    public int getReturnInt() {
        return returnCode != null ? returnCode.toInt() : 0;
    }

    /**
     * Gets the return code in this Context as long. Use this internally in place of direct use of ENV.
     */
    public long getReturnLong() {
        return returnCode != null ? returnCode.toLong() : 0L;
    }

    /**
     * Sets the return code in this Context as int. Use this internally in place of direct use of ENV.
     */
    public void setReturnCode(int value) {
        if (returnCode != null) {
            returnCode.move(value);
        } else {
            if (value != 0) {
                getReturnCode().move(value);
            }
        }
    }

    /**
     * Sets the return code in this Context as long. Use this internally in place of direct use of ENV.
     */
    public void setReturnCode(long value) {
        if (returnCode != null) {
            returnCode.move(value);
        } else {
            if (value != 0) {
                getReturnCode().move(value);
            }
        }
    }

    /**
     * Sets the return code in this Context. Use this internally in place of direct use of ENV.
     */
    public void setReturnCode(Display value) {
        returnCode = value;
    }

    /**
     * Sets the return code in this Context. Use this internally in place of direct use of ENV.
     */
    public void setReturnCode(Numeric value) {
        getReturnCode().move(value);
    }

    /**
     * Sets the return code in this Context
     */
    public void setReturnCode(Variable value) {
        getReturnCode().move(value);
    }

    /**
     * Gets the condition code in this Context, sharing the parent's condition code if there is a parent.
     */
    public Numeric getConditionCode() {
        if (conditionCode == null) {
            if (parent != null) {
                conditionCode = parent.conditionCode;
                if (conditionCode == null) {
                    conditionCode = new Numeric();
                    parent.conditionCode = conditionCode;
                }
                return conditionCode;
            } else {
                return (conditionCode = new Numeric());
            }
        } else {
            return conditionCode;
        }
    }

    /**
     * Gets the condition code in this Context as an int.
     */
    public int getConditionInt() {
        return conditionCode != null ? conditionCode.toInt() : 0;
    }

    /**
     * Gets the condition code in this Context as an long.
     */
    public long getConditionLong() {
        return conditionCode != null ? conditionCode.toLong() : 0L;
    }

    /**
     * Sets the condition code for this Context as an int.
     */
    public void setConditionCode(int value) {
        if (conditionCode != null) {
            conditionCode.move(value);
        } else {
            if (value != 0) {
                getConditionCode().move(value);
            }
        }
    }

    /**
     * Sets the condition code for this Context as an long.
     */
    public void setConditionCode(long value) {
        if (conditionCode != null) {
            conditionCode.move(value);
        } else {
            if (value != 0) {
                getConditionCode().move(value);
            }
        }
    }

    /**
     * Sets the condition code for this Context.
     */
    public void setConditionCode(Numeric value) {
        getConditionCode().move(value);
    }

    /**
     * Sets the condition code  for this Context.
     */
    public void setConditionCode(Variable value) {
        getConditionCode().move(value);
    }

    @Override
    public int getCC() {
        return getConditionInt();
    }

    @Override
    public void setCC(int value) {
        setConditionCode(value);
    }
    private int argumentPosition = 1;
    private String currentEnvironmentValue;
    private String currentEnvironmentName;
    private static char globalFileCharacter;
    public static final Object IGNORE_CONDITION_OBJECT;
    private ConcurrentHashMap<String, Object> exceptionHandler;
    private ArrayList<ConcurrentHashMap<String, Object>> exceptionHandlers;
    private static final boolean HANDLE_ERROR_CATCHALL_ON;
    private String abcode;
    private String abendProgram;
    private boolean abendHandlerCancelled;
    private ProcedurePointer abendHandlerLabel;
    private String abendHandlerLink;
    private int handlingAbend;
    public static final boolean ABEND_HANDLER = false;
    public static final boolean NO_ABEND_HANDLER = true;
    public static final boolean DUMP = true;
    public static final boolean NO_DUMP = false;
    public static final String ALPHABET_EBCDIC = "EBCDIC";
    public static final String EBCDIC_CODEPAGE_DIRECTIVE = "ebcdic_codepage";
    private Numeric xmlCode;
    private Variable xmlEvent;
    private Variable xmlText;
    private Variable xmlNText;
    private static int callLastFailed;
    private static int callPriorFailed;

    static {
        initializeCallTransformationSettings();
        setDefaultIO();
        globalFileCharacter = 65535;
        IGNORE_CONDITION_OBJECT = new Object();
        // catch-all error handling is on unless HANDLE-ERROR is OFF or FALSE
        HANDLE_ERROR_CATCHALL_ON = !"OFF".equalsIgnoreCase(RuntimeEnvironment.getGlobalParameter("HANDLE-ERROR"))
                && !"FALSE".equalsIgnoreCase(RuntimeEnvironment.getGlobalParameter("HANDLE-ERROR"));
    }

    /**
     * Gets the program argument with the given number.
     */
    public String getArgument(int number) {
        return getParameter("parameter" + Utilities.format(number, 2));
    }

    public String acceptArgumentNumber() {
        String result = getParameter("parameters");
        return result == null ? "0" : result;
    }

    public boolean displayArgumentNumber(String x) {
        argumentPosition = 1;
        try {
            argumentPosition = ConvertData.parseInt(x);
        } catch (Exception e) {
            return false;
        }
        if (argumentPosition < 0) {
            argumentPosition = 1;
        }
        return true;
    }

    public String acceptArgumentValue() {
        String result = getArgument(argumentPosition);
        argumentPosition++;
        return result == null ? "" : result;
    }

    public String acceptEnvironmentValue() {
        currentEnvironmentValue = getParameter(currentEnvironmentName);
        return currentEnvironmentValue;
    }

    public boolean displayEnvironmentName(String name) {
        if (name != null) {
            currentEnvironmentName = name.trim();
            return true;
        } else {
            return false;
        }
    }

    public boolean displayEnvironmentValue(String value) {
        if (value == null) {
            value = "";
        }
        if (currentEnvironmentName == null) {
            currentEnvironmentName = "default.property";
        }
        setParameter(currentEnvironmentName, value);
        return true;
    }

    public String getCommandLine() {
        return RuntimeEnvironment.getGlobalRuntimeEnvironment().getCommandLine();
    }

    public void setCommandLine(String value) {
        RuntimeEnvironment.getGlobalRuntimeEnvironment().setCommandLine(value);
    }

    public ArrayList<basicFile> getFiles() {
        ArrayList<basicFile> files = (ArrayList<basicFile>) getFilData().get(".files.");
        if (files == null) {
            files = new ArrayList<basicFile>();
            getFilData().put(".files.", files);
        }
        return files;
    }

    public ArrayList<basicFile> getFilesReadOnly() {
        return (ArrayList<basicFile>) getFilData().get(".files.");
    }

    /**
     * Thread that resets the given files in reverse order and then clears the list.
     */
    static class ShutdownFiles extends Thread {

        private ArrayList<basicFile> files;

        public ShutdownFiles(ArrayList<basicFile> files) {
            this.files = files;
        }

        @Override
        public void run() {
            if (files != null) {
                int size = files.size();
                basicFile f = null;
                for (int i = size - 1; i >= 0; i--) {
                    f = files.get(i);
                    try {
                        f.init();
                    } catch (RuntimeException e) {
                        if (LogSetup.IS_LOGGING_INFO) {
                            LogSetup.LOGGER.info("catch(RuntimeException e)");
                            e.printStackTrace();
                        }
                    }
                }
                files.clear();
            }
        }
    }


    /**
     * Set a system property or parameter
     */
    public static void setApplicationParameter(String name, String value) {
        RuntimeEnvironment.setGlobalParameter(name, value);
    }

    /**
     * Command-line entry into a program.
     */
    public static void initializeApplication(ICobolProgram programObject, String[] args) {
        Utilities.initializeRuntime(programObject, args);
        programObject.setup(null);
    }

    public static final boolean isMainApplication() {
        return Utilities.isMainApplication();
    }

    private void forbidExit(String msg) {
        throw new EcFlowImpStopInvalid();
    }

    public static void applicationExit() {
        Shutdown.appReturnCode = CobolException.getEnvReturnCode(Context.appReturnCode);
        Shutdown.requestExit();
    }

    public void requestExit() {
        exitContext();
        if(!canExit()) {
            forbidExit("request exit");
        }
        Shutdown.requestExit();
    }

    public void exit(String stopLiteral, int param) {
        exitContext();
        if(!canExit()) {
            forbidExit("exit with stop literal='" + stopLiteral + "', exit code=" + param);
        }
        Shutdown.exit(stopLiteral, param);
    }

    public void exit(int param)  {
        exitContext();
        if(!canExit()) {
            forbidExit("exit code " + param);
        }
        Shutdown.exit(param);
    }

    public void exitAbend(int param) {
        if (!dataDumped) {
            doDataDump(null);
        }
        String abndFileInd = System.getProperty("ABEND-INDICATOR");
        if (abndFileInd != null) {
            File abndFile = new File(abndFileInd);
            try {
                abndFile.createNewFile();
            } catch (IOException e) {
                LogSetup.LOGGER.warning("EBP AbendFile creation Error: " + e.getMessage());
                if (LogSetup.LOGGER.isLoggable(Level.WARNING)) e.printStackTrace();
                e.printStackTrace();
            }
        }
        rollbackSQLContext();
        exit(param);
    }

    boolean isDataDumped() {
        if (this.getTransactionEnvironment() != null) {
            Object transObj = this.getTransactionEnvironment();
            if (transObj instanceof TransactionEnvironmentLean) {
                return ((TransactionEnvironmentLean)transObj).getDataDumpState();
            } else {
                return false;
            }
        } else {
            return this.dataDumped;
        }
    }

    public void doDataDump(Throwable t) {
        if(isDataDumped()) {
            return;
        }
        dataDumped = true;
        Object pgm = this.getProgram();
        String sysudump;
        if (RuntimeEnvironment.isEBPEnv()) {
            if (System.getProperty("sysudump") != null) {
                sysudump = System.getProperty("sysudump");
            } else {
                sysudump = System.getProperty("EBP-OUTSPOOL") + "OUT" + System.getProperty("EBP-JOBID") + "_" +
                        (System.getProperty("EBP-PROCNAME").isBlank() ? "" : System.getProperty("EBP-PROCNAME")+"_") +
                        System.getProperty("EBP-STEPNAME") + "_SYSUDUMP";
            }
        } else {
            if (this.getTransactionEnvironment() != null) {
                Object transObj = this.getTransactionEnvironment();
                if (transObj instanceof TransactionEnvironmentLean) {
                    ((TransactionEnvironmentLean)transObj).setDataDumpState(true);
                    sysudump = ((TransactionEnvironmentLean)transObj).getDumpfileLoc();
                } else {
                    sysudump = "_SYSUDUMP_" + transObj.hashCode() + ".txt";
                }
            } else {
                long pid = ProcessHandle.current().pid();
                UUID uuid = java.util.UUID.randomUUID();
                String uniqueId = uuid.toString();
                sysudump = "_SYSUDUMP_" + pid + "_" + uniqueId;
            }
        }
        System.out.println("Core dump file:" + sysudump);
        try {
            FileOutputStream dumpfile = new FileOutputStream(sysudump);
            Method dumpMethod = pgm.getClass().getMethod("_dataDump", FileOutputStream.class, ObjectOutputStream.class, Throwable.class);
            if (t instanceof IPCException) {
                dumpMethod.invoke(pgm, dumpfile, null, null);
            } else {
                dumpMethod.invoke(pgm, dumpfile, null, t);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void exitAbendActiveContext(int param) {
        if (activeContext != null) {
            activeContext.exitAbend(param);
        }
    }

    private void rollbackSQLContext() {
        if (sqlContext != null) {
            try {
                sqlContext.rollback();
            } catch (SQLException e) {
                LogSetup.LOGGER.warning("sqlContext.rollback() has Exception. " + e.getMessage());
                if (LogSetup.LOGGER.isLoggable(Level.WARNING)) e.printStackTrace();
            }
        }
    }

    public void exit() {
        int retnCode = getReturnInt();
        exitContext();
        if(!canExit()) {
            forbidExit("");
        }
        Shutdown.exit(retnCode);
    }

    public void  exit(Numeric param) {
        exitContext();
        if(!canExit()) {
            forbidExit("exit code " + param.toInt());
        }
        Shutdown.exit(param);
    }

    public void exit(Variable param) {
        exitContext();
        if(!canExit()) {
            forbidExit("exit code " + param.toInt());
        }
        Shutdown.exit(param);
    }

    /**
     * Tells the server to exit when possible.
     *
     * @param status
     */
    public void exitWhenFinished(boolean status) {
        exitContext();
        if(!canExit()) {
            forbidExit(null);
        }
        Shutdown.exitWhenFinished(status);
    }

    private void exitContext() {
        if (sqlContext != null) {
            sqlContext.exit();
        }
    }

    /**
     * Not supported; does nothing.
     *
     * @param variable
     * @param name
     */
    public void setIdentifiedBy(Variable variable, String name) {
    }

    /**
     * Not supported; does nothing.
     *
     * @param variable
     * @param name
     * @param coded
     */
    public void setIdentifiedBy(Variable variable, String name, String coded) {
    }

    /**
     * Add a name to the file associated with an exception handler.
     *
     * @param exceptionValue
     * @param identifier
     */
    public void setExceptionValue(int exceptionValue, String identifier) {
        Handle.setExceptionValue(exceptionValue, identifier);
    }

    /**
     * Replace underscore with dash uppercase
     */
    private String externalName(String name) {
        if (name == null) {
            return null;
        } else {
            return name.toUpperCase().replace('_', '-');
        }
    }

    /**
     * Get the external if present.
     * Currently the Context has been Objectified, so everything must be cast as the appropriate thing.
     *
     * @param name
     */
    @Override
    public Object getExternal(String name) {
        if (establishExternal()) {
            name = externalName(name);
            if (externalIdentifiers != null) {
                Object externalIdentifier = externalIdentifiers.get(name);
                if (externalIdentifier != null) {
                    return externalIdentifier;
                }
            }
            return null;
        }
        return globalExternalIdentifiers.get(name);
    }

    private boolean establishExternal() {
        if (!ExternalsSet) {
            String value = RuntimeEnvironment.getGlobalRuntimeEnvironment().getParameter("EXTERNALS");
            if (value == null || value.equalsIgnoreCase("SESSIONSAFE") || value.equalsIgnoreCase("ON") || value.equalsIgnoreCase("1")) {
                setSessionSafe(true);
            } else if (value.equalsIgnoreCase("GLOBAL") || value.equalsIgnoreCase("OFF") || value.equalsIgnoreCase("0")) {
                setSessionSafe(false);
            } else {
                System.err.println("Elastic COBOL runtime configuration error:  -DEXTERNALS=SESSIONSAFE|ON|1|GLOBAL|OFF|0");
            }
            ExternalsSet = true;
        }
        if (ExternalsSessionSafe && externalIdentifiers == null) {
            synchronized (programContextInSession) {
                externalIdentifiers = (ConcurrentHashMap) programContextInSession.get("*~~*");
                if (externalIdentifiers == null) {
                    synchronized (programContextInSession) {
                        externalIdentifiers = (ConcurrentHashMap) programContextInSession.get("*~~*");
                        if (externalIdentifiers == null) {
                            externalIdentifiers = new ConcurrentHashMap<String, Object>();
                            programContextInSession.put("*~~*", externalIdentifiers);
                        }
                    }
                }
                externalFileIdentifiers = (ConcurrentHashMap) programContextInSession.get("*!!*");
                if (externalFileIdentifiers == null) {
                    synchronized (programContextInSession) {
                        externalFileIdentifiers = (ConcurrentHashMap) programContextInSession.get("*!!*");
                        if (externalFileIdentifiers == null) {
                            externalFileIdentifiers = new ConcurrentHashMap<String, Object>();
                            programContextInSession.put("*!!*", externalFileIdentifiers);
                        }
                    }
                }
            }
        }
        return ExternalsSessionSafe;
    }

    /**
     * if already there use it for the return.
     * if not, then put the passed value in passed 2nd arg
     * @param identifier
     * @param name
     */
    public Object getExternal(Object identifier, String name) {
        if (establishExternal()) {
            name = externalName(name);
            if (externalIdentifiers.containsKey(name)) {
                return externalIdentifiers.get(name);
            }
            externalIdentifiers.put(name,identifier);
        } else {
            if (globalExternalIdentifiers.containsKey(name)) {
                return globalExternalIdentifiers.get(name);
            }
            globalExternalIdentifiers.put(name, identifier);
        }
        return null;
    }

    /**
     * same but using a basicFile
     * @param identifier
     * @param name
     */
    public Object getExternalFile(Object identifier, String name) {
        if (establishExternal()) {
            name = externalName(name);
            if (externalFileIdentifiers.containsKey(name)) {
                return externalFileIdentifiers.get(name);
            }
            externalFileIdentifiers.put(name,identifier);
        } else {
            if (globalExternalFileIdentifiers.containsKey(name)) {
                return globalExternalFileIdentifiers.get(name);
            }
            globalExternalFileIdentifiers.put(name, identifier);
        }
        return null;
    }

    /**
     * Special names: DEFSYS makes the system IO the default IO.
     */
    private static void setDefaultIO() {
        defsys = RuntimeEnvironment.isGlobalParameter("DEFSYS");
    }

    /**
     * Console IO; uses the system IO when the HCI environment variable is set.
     */
    public IO console() {
        if(System.getenv("HCI")!=null) return system();
        return IO.console();
    }

    public IO system() {
        return IO.system();
    }

    public IO syserr() {
        return IO.syserr();
    }

    public IO printer() {
        return IO.printer();
    }

    public IO current() {
        return IO.current();
    }

    public IO servlet() {
        return IO.servlet();
    }

    public IO session() {
        return IO.servlet();
    }

    public IO defaultio() {
        return defsys ? system() : current();
    }
    
    public String acceptTerminalInfo() {
        return AcceptSpecial.acceptTerminalInfo(IO.getCurrentIONoCreate());
    }
    
    public int acceptLines() {
        return AcceptSpecial.acceptLines();
    }

    public int acceptColumns() {
        return AcceptSpecial.acceptColumns();
    }

    public String acceptExceptionStatus() {
        return AcceptSpecial.acceptExceptionStatus();
    }

    public String acceptSystemInfo() {
        return AcceptSpecial.acceptSystemInfo();
    }

    public String acceptInputStatus() {
        return AcceptSpecial.acceptInputStatus();
    }

    /**
     * Sets the number of columns in the system terminal.
     *
     * @param columns
     */
    public void setColumns(int columns) {
        Utilities.setColumns(columns);
    }

    /**
     * Sets the number of lines in the system terminal.
     *
     * @param lines
     */
    public void setLines(int lines) {
        Utilities.setLines(lines);
    }

    public IO ioFeedback() {
        return IO.ioFeedback();
    }

    public IO openFeedback() {
        return IO.openFeedback();
    }

    public IO dataArea() {
        return IO.dataArea();
    }

    public IO localData() {
        return IO.localData();
    }

    public IO pipData() {
        return IO.pipData();
    }

    public IO attributeData() {
        return IO.attributeData();
    }

    // Special Registers

    public final Variable shiftOut() {
        return SHIFT_OUT != null ? SHIFT_OUT : (SHIFT_OUT = new Variable("\u000e"));
    }

    public final Variable shiftIn() {
        return SHIFT_IN != null ? SHIFT_IN : (SHIFT_IN = new Variable("\u000f"));
    }

    public final Variable sortControl() {
        return SORT_CONTROL != null ? SORT_CONTROL : (SORT_CONTROL = new Variable("IGZSRTCD"));
    }

    public final Binary sortCoreSize() {
        return SORT_CORE_SIZE != null ? SORT_CORE_SIZE : (SORT_CORE_SIZE = new Binary(0L, true, 4, 8));
    }

    public final Binary sortFileSize() {
        return SORT_FILE_SIZE != null ? SORT_FILE_SIZE : (SORT_FILE_SIZE = new Binary(0L, true, 4, 8));
    }

    public final Variable sortMessage() {
        return SORT_MESSAGE != null ? SORT_MESSAGE : (SORT_MESSAGE = new Variable("SYSOUT"));
    }

    public final Binary sortModeSize() {
        return SORT_MODE_SIZE != null ? SORT_MODE_SIZE : (SORT_MODE_SIZE = new Binary(0L, true, 4, 5));
    }

    public final Binary sortReturn() {
        return SORT_RETURN != null ? SORT_RETURN : (SORT_RETURN = new Binary(0L, true, 2, 4));
    }

    public final Binary tally() {
        return TALLY != null ? TALLY : (TALLY = new Binary(0L, false, 4, 5));
    }

    public final void initializeSort() {
        if (SORT_RETURN != null) {
            sortReturn().move(0);
        }
    }

    public final void cancelSort() {
        sortReturn().move(16);
    }

    // does nothing
    public final void cancelAll() {
    }

    public final boolean isSortCancelled() {
        if (SORT_RETURN == null) {
            return false;
        } else {
            return sortReturn().compare(16) == 0;
        }
    }

    public final boolean isSortReady() {
        if (SORT_RETURN == null) {
            return true;
        } else {
            return sortReturn().compare(16) != 0;
        }
    }

    /**
     * Set logging category.
     *
     * @param category
     * @param enabled
     */
    public void setLogging(String category, boolean enabled) {
        setLogging(category, enabled ? 1 : 0);
    }

    /**
     * Set logging category.
     *
     * @param category
     * @param output
     */
    public void setLogging(String category, Object output) {
        if (output == null) {
            setLogging(category, false);
            return;
        }
        if (output instanceof String) {
            String outputString = (String)output;
            setLogging(category, Integer.parseInt(outputString.trim()));
            return;
        }
        if (output instanceof Number) {
            setLogging(category, ((Number)output).intValue());
            return;
        }
    }

    /**
     * Set logging category; does nothing.
     *
     * @param category
     * @param level
     */
    public void setLogging(String category, int level) {
    }

    /**
     * For converting file character.
     *
     * @param text
     */
    public final static void setGlobalFileCharacter(String text) {
        if (text != null && text.length() > 0) {
            setGlobalFileCharacter(text.charAt(0));
        }
    }

    /**
     * For converting file character.
     *
     * @param character
     */
    public final static void setGlobalFileCharacter(char character) {
        globalFileCharacter = character;
    }

    /**
     * reset to no global file char set
     */
    public final static void setGlobalFileCharacter() {
        globalFileCharacter = 65535;
    }


    public final static char getGlobalFileCharacter() {
        return globalFileCharacter;
    }

    public final static String globalConvertFilename(String filename) {
        return (globalFileCharacter == 65535) ? filename : filename.replace(globalFileCharacter, File.separatorChar);
    }
}
