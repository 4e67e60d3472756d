package com.welbenex.ecs.exec;
import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.ICallTarget2;
import com.welbenex.ecs.api.ICancelTarget;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.api.ISpecialNames;
import com.welbenex.ecs.exception.EcAll;
import com.welbenex.ecs.exception.EcProgramPtrNull;
import com.welbenex.ecs.exception.EcProgramResources;
import com.welbenex.ecs.libcall.CONDITION_CODE;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Context implements IProgramEnvironment, ISpecialNames {
    // Per-thread map of loaded program instances.
    static final ThreadLocal<Map<String, Object>> instancesLoadMap_TL = ThreadLocal.withInitial(() -> {
        Map<String, Object> instancesLoadMap = new ConcurrentHashMap<>();
        return instancesLoadMap;
    });

    private static final Numeric performResult = new Numeric(1); // returned by perform for programs that give no value
    static final List<Integer> uniqueThreadNumbers = new ArrayList<>(32);
    /**
     * Maps a name as called to the class name that was finally loaded for it.
     */
    static final Map<String, String> quickMatch = new ConcurrentHashMap<>();
    static final Map<String, Class<?>> classesLoad = new ConcurrentHashMap<>();
    // Built-in support for MPE intrinsics.
    static final Map<String, MPEIntrinsic> mpeIntrinsics = new ConcurrentHashMap<>();
    /**
     * Fresh thread numbers start above this value.
     */
    static int highestAllocatedUnique = 1;
    private static String codeSuffix;
    private static boolean codeSuffixIsAcu;
    private static int codeCase;
    private Map<String, Object> programContextInSession;
    protected Context parent;
    protected Object program;
    protected String programName;

    /**
     * ********************************************************************
     */
    // Instance fields.
    private int currentThread = -1;

    private Object callNative(String calledProgramName, String normalName, int callingConvention, String[][] localNameConverter, parameterList params, Object returnCode, boolean chaining, ICallableProgramGiving nativeCall) throws Throwable {
        Object result = null;
        try {
            if (LogSetup.IS_LOGGING) {

                LogSetup.LOGGER.finer("call(s,s,i,s[][],parameterList,Ojbect): 6: calledProgramName=" + calledProgramName + ". chaining=" + chaining + ". nativeCall=" + nativeCall + ". params=" + params + ". ");
            }
            // A null nativeCall returns null without touching the return code.
            if (nativeCall == null) {
                return result;
            }
            result = nativeCall.callGiving(params); // call native program

            // set return code
            setReturnObject(returnCode, result); // copy result into the return code item

            if (LogSetup.IS_LOGGING) {

                LogSetup.LOGGER.finer("call(s,s,i,s[][],parameterList,Ojbect): 9: calledProgramName=" + calledProgramName + ". chaining=" + chaining + ". nativeCall=" + nativeCall + ". result=" + result + ". ");
            }
            if (result == null) {
                return result;
            }
            if (LogSetup.IS_LOGGING) {

                LogSetup.LOGGER.finer("call(s,s,i,s[][],parameterList,Ojbect): return 8: calledProgramName=" + calledProgramName + ". normalName=" + normalName + ". callingConvention=" + callingConvention + ". localNameConverter=" + localNameConverter + ". params=" + params + ". returnCode=" + returnCode + ". ");
            }
            return result;
        } catch (Exception nativeException) {

            if (LogSetup.IS_LOGGING) {

                LogSetup.LOGGER.finer("catch(Exception nativeException)");
            }
        }
        return result;
    }

    /**
     * Handle return codes of native programs.
     */
    private static void setReturnObject(Object returnCode, Object result) {
        // Nothing is copied when either side is null, or when the return code is not a Variable.
        if (result == null || returnCode == null) {
            return; // void callable
        }
        if (result != null && returnCode != null && !(returnCode instanceof Variable)) {
            return; // only Variable return codes receive a value
        }
        if (result != null && returnCode != null && returnCode instanceof Variable) {
            if (returnCode instanceof Numeric) {
                if (result instanceof Numeric) {
                    ((Numeric) returnCode).move((Numeric) result);
                } else if (result instanceof Variable) {
                    ((Numeric) returnCode).move((Variable) result);
                } else if (result instanceof Number) {
                    ((Numeric) returnCode).move(((Number) result).intValue());
                }
            } else {
                if (result instanceof Numeric) {
                    ((Variable) returnCode).move((Numeric) result);
                } else if (result instanceof Variable) {
                    ((Variable) returnCode).move((Variable) result);
                } else if (result instanceof Number) {
                    ((Variable) returnCode).move(((Number) result).intValue());
                }
            }
        }
    }

    /**
     * ********************************************************************
     */
    // Start triggers thread execution.  Start methods throw anything.
    public boolean thread() {
        return thread(0, -1);
    }

    public boolean thread(int from) {
        return thread(from, -1);
    }

    /**
     * Returns false once the thread is started, and true when start fails. A program that is
     * neither a Thread nor a Runnable leaves thread null, so the start fails and true is returned.
     */
    public boolean thread(int from, int to) {
        try {
            Thread thread = null;
            if (program instanceof Thread) {
                thread = (Thread) program;
            } else if (program instanceof Runnable) {
                thread = new ThreadQueue((Runnable) program);
            }

            // Build a local context.
            Context callContext = create(this);
            callContext.setParent(this);

            // Start the thread.
            callContext.defaultThread();
            thread.start();
            return false;
        } catch (Exception noSuchJavaProgram) {
            return true;
        }
    }

    /**
     * ********************************************************************
     */
    // Cancel unloads a program, that is frees its runtime resources.
    public boolean cancel(String name, String[][] localNameConverter) {
        return cancel(name);
    }

    private static int getConditionCodeValue() {
        try {
            return CONDITION_CODE.getConditionCodeValue();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * ********************************************************************
     */
    // Cancel unloads a program, that is frees its runtime resources.
    public boolean cancel(String name) {

        // Null names cannot be cancelled.
        if (name == null) {
            return true;
        }

        // Normalize the name.
        String normalName = normalizeName(name);

        // Search the whole call stack for the context to cancel.
        Context currentContext = this;
        Context previousContext = null;
        // This walks from this context up through its parents to the first context whose
        // programName matches the normalized name.
        while (currentContext != null && !currentContext.programName.equals(normalName)) {
            previousContext = currentContext;
            currentContext = currentContext.parent;
        }

        // Try session level as last resort.
        if (currentContext == null) {
            // The session map is consulted only when no ancestor matches.
            currentContext = (Context) programContextInSession.get(normalName);
        }
        Context callContext = currentContext;

        // Clean up the found context.
        if (callContext != null) {
            Object program = callContext.getProgram();
            // Resident programs are never cancelled, and their session entry is kept.
            if (program instanceof IResidentProgram) {
                return true; // can't cancel a call shared program
            }
            // The session entry is removed before the program's own cancel runs, so it stays
            // removed even if that cancel throws.
            programContextInSession.remove(normalName);

            // Update run status.
            if (program instanceof ICallableProgram) {
                try {
                    ((ICallableProgram) program).cancel();
                } catch (Exception t) {
                    return true;
                }
            }
            if (program instanceof ICancelTarget) {
                ((ICancelTarget) program).cancel();
            }

            // With the call/cancel cache on, the context is pooled for reuse by class name, and
            // defaultData is skipped.
            if (Variable.isCallCancelCacheEnabled() && program != null) {
                String programClassName = program.getClass().getName();
                Variable.poolContext(programClassName, callContext);
                if (Variable.callCancelCacheDebug) {
                    System.out.println("[CallCancelCache] POOL Context: " + programClassName);
                }

                // Remove the context from the stack.
                if (previousContext != null) {
                    callContext.setParent(previousContext.parent);
                } else {
                    callContext.setParent(null);
                }
                return false;
            }
            // Reset default data levels.
            callContext.defaultData();

            // Remove the context from the stack.
            if (previousContext != null) {
                callContext.setParent(previousContext.parent);
            } else {
                callContext.setParent(null);
            }
            return false;
        }
        return true;
    }

    /**
     * ********************************************************************
     */
    // Chaining runs the program's main; otherwise a normal perform.
    public Object performCall(boolean chaining, parameterList params) throws Throwable {
        // Chaining always goes through main with display strings, whatever interfaces the program
        // implements.
        if (chaining) {
            return performProgram(params);
        }
        return perform(params);
    }

    /**
     * ********************************************************************
     */
    // @throws Throwable.  Captures native runtime in addition to runtime exception.
    public Object perform() throws Throwable {

        // Exit if no program.
        if (program == null) {
            throw new EcProgramPtrNull();
        }

        // Then argument list.
        if (program instanceof ICallable) {
            return ((ICallable) program).call(this);
        } else if (program instanceof ICallableProgram) {
            if (program instanceof ICallableProgramGiving) {
                return ((ICallableProgramGiving) program).callGiving();
            } else {
                ((ICallableProgram) program).call();
                // Programs that give no value all return this one shared Numeric holding 1.
                return performResult;
            }
        } else if (program instanceof ICallTarget) { // JVM environment

            // Magic trigger for GUI
            if (program.getClass().getName().endsWith("VOPENFORMF")) {
                IO.attachScreenHandler(program);
            }

            // Make the JVM call.
            Object result = ((ICallTarget) program).call(null, null);

            // Transfer back condition code so it can be tested by calling code.
            getConditionCode().move(getConditionCodeValue());

            // Return result if any.
            return result;
        } else if (program instanceof ICallTarget2) {

            // Magic trigger for GUI
            if (program.getClass().getName().endsWith("VOPENFORMF")) {
                IO.attachScreenHandler(program);
            }

            // Make the JVM call.
            Object result = ((ICallTarget2) program).call(this, null, null);

            // Transfer back condition code so it can be tested by calling code.
            getConditionCode().move(getConditionCodeValue());

            // Return result if any.
            return result;
        } // Finally main arg list.
        else {
            Class<?> objectClass = program.getClass();
            Class<?>[] paramClasses = new Class[1];
            paramClasses[0] = String[].class;
            Method m = objectClass.getMethod("main", paramClasses);
            if (m == null) {
                throw new EcProgramPtrNull();
            }
            String[] mainParams = new String[]{};
            return m.invoke(program, new Object[]{mainParams});
        }
    }

    /**
     * ********************************************************************
     */
    // @throws Throwable.  Captures native runtime in addition to runtime exception.
    public Object perform(parameterList params) throws Throwable {

        // Exit if no program.
        if (program == null) {
            throw new EcProgramPtrNull();
        }

        // Call no param version if no params.
        if (params == null) {
            return perform();
        }

        // Then argument list.
        if (program instanceof ICallable) {
            return ((ICallable) program).call(this, params);
        } else if (program instanceof ICallableProgram) {
            if (program instanceof ICallableProgramGiving) {
                return ((ICallableProgramGiving) program).callGiving(params);
            } else {
                ((ICallableProgram) program).call(params);
                return performResult;
            }
        } else if (program instanceof ICallTarget) {

            // Magic trigger for GUI
            if (program.getClass().getName().endsWith("VOPENFORMF")) {
                IO.attachScreenHandler(program);
            }

            // Make the JVM call.
            Object result = ((ICallTarget) program).call(params.toConventionArray(), params.toObjectArray());

            // Transfer back condition code so it can be tested by calling code.
            getConditionCode().move(getConditionCodeValue());

            // Return result if any.
            return result;
        } else if (program instanceof ICallTarget2) {

            // Magic trigger for GUI
            if (program.getClass().getName().endsWith("VOPENFORMF")) {
                IO.attachScreenHandler(program);
            }

            // Make the JVM call.
            Object result = ((ICallTarget2) program).call(this, params.toConventionArray(), params.toObjectArray());

            // Transfer back condition code so it can be tested by calling code.
            getConditionCode().move(getConditionCodeValue());

            // Return result if any.
            return result;
        } // Finally main arg list.
        else {
            Class<?> objectClass = program.getClass();
            Class<?>[] paramClasses = new Class[1];
            paramClasses[0] = String[].class;
            Method m = objectClass.getMethod("main", paramClasses);
            if (m == null) {
                throw new EcProgramPtrNull();
            }

            //Build the string array.
            int size = params.size();
            String[] mainParams = new String[size];
            for (int i = 0; i < size; i++) {
                mainParams[i] = params.getDisplayString(i);
            }
            return m.invoke(program, new Object[]{mainParams});
        }
    }

    /**
     * ********************************************************************
     */
    // @throws Throwable.  Captures native runtime in addition to runtime exception.
    public Object performProgram() throws Throwable {

        // Exit if no program.
        if (program == null) {
            throw new EcProgramPtrNull();
        }

        // Finally main arg list.
        Class<?> objectClass = program.getClass();
        Class<?>[] paramClasses = new Class[1];
        paramClasses[0] = String[].class;
        Method m = objectClass.getMethod("main", paramClasses);
        if (m == null) {
            throw new EcProgramPtrNull();
        }
        String[] mainParams = new String[]{};
        return m.invoke(program, new Object[]{mainParams});
    }

    /**
     * ********************************************************************
     */
    // @throws Throwable.  Captures native runtime in addition to runtime exception.
    public Object performProgram(parameterList params) throws Throwable {

        // Exit if no program.
        if (program == null) {
            throw new EcProgramPtrNull();
        }

        // Call no param version if no params.
        if (params == null) {
            return performProgram();
        }

        // Main arg list.
        Class<?> objectClass = program.getClass();
        Class<?>[] paramClasses = new Class[1];
        paramClasses[0] = String[].class;
        Method m = objectClass.getMethod("main", paramClasses);
        if (m == null) {
            throw new EcProgramPtrNull();
        }

        //Build the string array.
        int size = params.size();
        String[] mainParams = new String[size];
        for (int i = 0; i < size; i++) {
            mainParams[i] = params.getDisplayString(i);
        }
        return m.invoke(program, new Object[]{mainParams});
    }

    public void setProgram(Object program) {
        this.program = program;
    }

    public void setProgram(ICobolInterface program) {
        this.program = program;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    /**
     * ********************************************************************
     */
    // Program loading routines.
    public static final ICallableProgramGiving getIntrinsicByName(String programName, String[][] localNameConverter) {
        try {
            // Intrinsics are cached under the uppercased name, so lookups ignore case. A null name
            // fails and returns null.
            MPEIntrinsic intrinsic = mpeIntrinsics.get(programName.toUpperCase());
            if (intrinsic != null) {
                return intrinsic;
            }
            intrinsic = new MPEIntrinsic(programName);
            mpeIntrinsics.put(programName.toUpperCase(), intrinsic);
            return intrinsic;
        } catch (Exception t) {

            if (LogSetup.IS_LOGGING_INFO) {

                LogSetup.LOGGER.info("catch(Exception t)");
                t.printStackTrace();
            }
            return null;
        }
    }

    public static final ICallableProgramGiving getIntrinsicByName(String programName, String source, String[][] localNameConverter) {
        try {
            // This cache key joins the name and source with '!', so "ab" and "x" are stored as
            // "AB!X".
            MPEIntrinsic intrinsic = mpeIntrinsics.get((programName + "!" + source).toUpperCase());
            if (intrinsic != null) {
                return intrinsic;
            }
            intrinsic = new MPEIntrinsic(programName, source);
            mpeIntrinsics.put((programName + "!" + source).toUpperCase(), intrinsic);
            return intrinsic;
        } catch (Exception t) {

            if (LogSetup.IS_LOGGING_INFO) {

                LogSetup.LOGGER.info("catch(Exception t)");
                t.printStackTrace();
            }
            return null;
        }
    }

    private final ICallableProgramGiving getConnectProgramByName(String calledProgramName) {
        try {
            int programNameLength = calledProgramName.length();
            // A leading '*' or the Acu suffix mode sends the name to AConnect. codeCase 1
            // lowercases the name, 2 uppercases it, and any other value leaves it unchanged.
            if (codeSuffixIsAcu || calledProgramName.charAt(0) == '*') {
                String acuName = calledProgramName;
                if (codeCase == 1) {
                    acuName = calledProgramName.toLowerCase();
                } else if (codeCase == 2) {
                    acuName = calledProgramName.toUpperCase();
                }
                // The suffix is added only when the name has no '.', so "payroll" becomes
                // "payroll" plus the suffix while "payroll.x" is left as it is.
                if (codeSuffix != null && acuName.indexOf('.') < 0) {
                    acuName += codeSuffix;
                }
                return AConnect.getProgramByName(this, acuName);
            } else if (programNameLength < 4) {
                return null;
            } else if (calledProgramName.charAt(programNameLength - 4) == '.' && calledProgramName.toUpperCase().endsWith(".ACU")) {
                String acuName = calledProgramName;
                if (codeCase == 1) {
                    acuName = calledProgramName.toLowerCase();
                } else if (codeCase == 2) {
                    acuName = calledProgramName.toUpperCase();
                }
                return AConnect.getProgramByName(this, acuName);
            } else if (programNameLength < 7) {
                return null;
            } else if (calledProgramName.charAt(5) == ':' && (calledProgramName.startsWith("AS400") || calledProgramName.startsWith("as400"))) {
                try {
                    String as400Name = calledProgramName.substring(6);
                    // "AS400:LIB:PGM" becomes "LIB:PGM", and because a ':' remains it is passed on
                    // as "*LIB:PGM".
                    if (as400Name.indexOf(':') >= 0) {
                        as400Name = "*" + as400Name;
                    }
                    return AS400Connect.getProgramByName(this, as400Name);
                } catch (Throwable t) {

                    if (LogSetup.IS_LOGGING_INFO) {

                        LogSetup.LOGGER.info("catch(Throwable t)");
                        t.printStackTrace();
                    }
                }
                return null;
            } else if (calledProgramName.charAt(1) != '$' || !("C$ASYNCRUN".equalsIgnoreCase(calledProgramName) || "C$ASYNCPOLL".equalsIgnoreCase(calledProgramName))) {
                return null;
            }
            return AConnect.getProgramByName(this, calledProgramName);
        } catch (Exception neverThrowAnExceptionFromThisMethod) {

            if (LogSetup.IS_LOGGING_INFO) {

                LogSetup.LOGGER.info("catch(Exception neverThrowAnExceptionFromThisMethod)");
                neverThrowAnExceptionFromThisMethod.printStackTrace();
            }
        }
        return null;
    }

    /**
     * This is the public one, so it might not know if it's local or global.
     */
    public static final ICallableProgram getProgramByName(String calledProgramName, String[][] localNameConverter, int callingConvention) {
        try {
            // quickMatch maps the name as called to the class name that resolved it earlier, so
            // repeat calls skip the retries and redirects.
            String betterName = quickMatch.get(calledProgramName);
            if (betterName != null) {
                setCallFailCode(0); // success
                return getInstance(betterName);
            }
        } catch (Exception betterNameException) {

            if (LogSetup.IS_LOGGING_INFO) {

                LogSetup.LOGGER.info("catch(Exception betterNameException)");
                betterNameException.printStackTrace();
            }
        } catch (LinkageError linkageError) {

            if (LogSetup.IS_LOGGING_INFO) {

                LogSetup.LOGGER.info("catch(LinkageError linkageError)");
                linkageError.printStackTrace();
            }
        } // try it the long way
        ICallableProgram result = null;
        try {
            result = getProgramByNameInner(calledProgramName, localNameConverter);
        } catch (IPCException exception) {

            if (LogSetup.IS_LOGGING_INFO) {

                LogSetup.LOGGER.info("catch(IPCException exception))");
                exception.printStackTrace();
            }
        }
        if (result == null) {
            try {
                // The second attempt looks for a compiled library call under the uppercased name.
                // Because the name is already upper case, the lowercase retry inside the lookup
                // yields a lowercased full class name.
                result = getProgramByNameInner("com.welbenex.ecs.libcall." + calledProgramName.toUpperCase(), localNameConverter); // compiled call
            } catch (IPCException exception) { // fall through

                if (LogSetup.IS_LOGGING_INFO) {

                    LogSetup.LOGGER.info("catch(IPCException exception)");
                    exception.printStackTrace();
                }
            }
        }
        if (result != null) {
            setCallFailCode(0); // success
        } else if (getCallFailCode() == 0) {
            setCallFailCode(1); // not found anywhere
        }
        return result;

    }

    /**
     * Native call for a program found by the native call support, registered in the thread's instance map.
     */
    private static final ICallableProgramGiving getNativeCall(String calledProgramName, String[][] localNameConverter, int callingConvention) {
        // A native program found here is also stored in this thread's instance map under its
        // global name.
        if (!NativeCall.isSupported()) {
            return null; // native code not supported in this environment
        }
        if (NativeCall.isFound(calledProgramName, callingConvention)) {
            NativeCall returnNc = new NativeCall(calledProgramName, callingConvention);
            instancesLoadMap_TL.get().put(getGlobalProgramByName(normalizeName(calledProgramName), localNameConverter), returnNc);
            return returnNc;

        }
        return null;
    }

    private static final ICallableProgram getInstance(String calledProgramName) throws Exception, LinkageError {
        Class<?> c = classesLoad.get(calledProgramName);
        if (c == null) {
            c = Class.forName(calledProgramName);
            classesLoad.put(calledProgramName, c);
        }
        // The Class is cached by name, but every call creates a fresh instance through the
        // no-argument constructor. A class that is not an ICallableProgram raises
        // ClassCastException here.
        return (ICallableProgram) c.newInstance();
    }

    /**
     * Resolves a name to a new program instance. It makes up to three attempts, each building on
     * the last: dashes become underscores, then the name is lowercased, then an underscore is
     * prefixed. For example, "PAY-ROLL" is tried as "PAY_ROLL", then "pay_roll", then "_pay_roll".
     */
    private static final ICallableProgram getProgramByNameInner(String calledProgramName, String[][] localNameConverter) {
        String redirectName = null;
        String originalProgramName = calledProgramName;
        calledProgramName = calledProgramName.replace('-', '_'); // Replace dashes in name.
        EcAll ipcException = null;
        // Try the name as is, then lowercase, then with a leading underscore.
        for (int i = 0; i < 3; i++) {
            if (i == 1) {
                calledProgramName = calledProgramName.toLowerCase();
            }
            if (i == 2) {
                calledProgramName = "_" + calledProgramName;
            }
            try {
                ICallableProgram program;
                // This loop follows redirectCall until it returns null. quickMatch is rewritten on
                // every hop, so it ends up mapping the original name to the last class loaded, and
                // later lookups skip the whole chain.
                do {
                    program = getInstance(calledProgramName);
                    if (program != null) {
                        quickMatch.put(originalProgramName, calledProgramName);
                        redirectName = program.redirectCall();
                        if (redirectName != null) {
                            calledProgramName = redirectName;
                        }
                    }
                } while (redirectName != null);
                if (program != null) {
                    return program;

                }
            } catch (VerifyError verifyError) {
                setCallFailCode(3); // corrupted class file

                ipcException = new IPCException(verifyError, "Corrupted class file.  Check for paragraph >64K or bad file transfer.");
            } catch (ClassCastException classCastException) {
                setCallFailCode(2); // not a callable program
            } catch (OutOfMemoryError outOfMemoryError) {
                setCallFailCode(4); // out of memory
                ipcException = new EcProgramResources();
            } catch (Exception e) {

                if (LogSetup.IS_LOGGING_INFO) {

                    LogSetup.LOGGER.info("catch(Exception e)");
                    e.printStackTrace();
                }
            } catch (LinkageError linkageError) {

                if (LogSetup.IS_LOGGING_INFO) {

                    LogSetup.LOGGER.info("catch(LinkageError linkageError)");
                    linkageError.printStackTrace();
                }
            } // might still work on another loop
            String result;
            // The global-name lookup runs only on the second and third attempts, always using the
            // name as altered so far.
            if (i == 0 || (result = getGlobalProgramByName(calledProgramName, localNameConverter)) == null) {
                continue;
            }
            try {
                calledProgramName = result;
                ICallableProgram program;
                do {
                    program = getInstance(calledProgramName);
                    if (program != null) {
                        quickMatch.put(originalProgramName, calledProgramName);
                        redirectName = program.redirectCall();
                        if (redirectName != null) {
                            calledProgramName = redirectName;
                        }
                    }
                } while (redirectName != null);
                if (program == null) {
                    continue;
                }
                return program;

            } catch (VerifyError verifyError) {
                setCallFailCode(3); // corrupted class file

                ipcException = new IPCException(verifyError, "Corrupted class file.  Check for paragraph >64K or bad file transfer.");
            } catch (ClassCastException classCastException) {
                setCallFailCode(2); // not a callable program
            } catch (OutOfMemoryError outOfMemoryError) {
                setCallFailCode(4); // out of memory
                ipcException = new EcProgramResources();
            } catch (Exception e) {

                if (LogSetup.IS_LOGGING_INFO) {

                    LogSetup.LOGGER.info("catch(Exception e)");
                    e.printStackTrace();
                }
            } catch (LinkageError linkageError) {

                if (LogSetup.IS_LOGGING_INFO) {

                    LogSetup.LOGGER.info("catch(LinkageError linkageError)");
                    linkageError.printStackTrace();
                }
            } // might still work on another loop
        }

        // Exit if exception for caller.
        if (ipcException != null) {
            throw ipcException;
        }

        // Finally fail.  Return no call handler.
        return null;
    }

    /**
     * ****************************************************************
     * Blocking and non-blocking thread control. *
     * ***************************************************************
     */
    public final void runBegin(int thread) {
        currentThread = thread;
        runBegin();
    }

    public final void runBegin() {
        // -1 marks a context with no number yet. A number set by runBegin(int) is kept unless it
        // is -1.
        if (currentThread == -1) {
            currentThread = uniqueID();
        }
    }

    public void runEnd() {
        Integer addition = currentThread;
        // A number is queued for reuse at most once, so uniqueID never hands out the same released
        // number twice.
        if (uniqueThreadNumbers.indexOf(addition) >= 0) {
            return;
        }
        uniqueThreadNumbers.add(addition);
    }

    // Reuses a released thread number, otherwise allocates a new one.
    private static final synchronized int uniqueID() {
        if (uniqueThreadNumbers.isEmpty()) {
            return ++highestAllocatedUnique;
        }
        int n = uniqueThreadNumbers.get(0);
        uniqueThreadNumbers.remove(0);
        return n;
    }

    /**
     * ****************************************************************
     * Additional compiler-controlled settings. *
     * ***************************************************************
     */
    public void setCurrency(char c) {
        Memory.setGlobalCurrency(c);
    }

    public void setComma(char c) {
        Memory.setGlobalComma(c);
    }

    public void setDecimal(char c) {
        Memory.setGlobalDecimal(c);
    }

    public void setCollatingSequence(String s) {
        Memory.setGlobalCollatingSequence(s);
    }

    public void setCollatingSequence(byte[] ba) {
        String s = new String(ba, Variable.defaultCharset);

        // Depending on the character set, the bytes 0xF8 0xFF may decode to several chars; restore them as \uF8FF.
        for (int i = 0; i < s.length() - 2; i++) {
            if ((byte) s.charAt(i) == (byte) 0xF8 && (byte) s.charAt(i + 1) == (byte) 0xFF) {
                s = s.substring(0, i) + "\uF8FF" + s.substring(i + 2);
            }
        }
        Memory.setGlobalCollatingSequence(s);
    }

    public String eventData = "";
    public Object eventObject;
    private Display returnCode;
    private Numeric conditionCode;

    public String getEventData() {
        return eventData;
    }

    public void setEventData(Object value) {
        // A null value is stored as the text "null".
        eventData = String.valueOf(value);
    }

    public Object getEventObject() {
        return eventObject;
    }

    public void setEventObject(Object value) {
        eventObject = value;
    }

    public void moveEvent(Context baseContext) {

        // Exit if no context.
        if (baseContext == null) {
            return;
        }

        // Otherwise copy values.
        eventData = baseContext.eventData;
        eventObject = baseContext.eventObject;
    }
}
