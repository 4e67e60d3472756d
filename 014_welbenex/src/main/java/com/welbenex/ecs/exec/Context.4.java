package com.welbenex.ecs.exec;

import com.welbenex.debug.DataWatchPoint;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.api.ISpecialNames;
import com.welbenex.ecs.exception.EcAll;
import com.welbenex.ecs.exception.EcProgramPtrNull;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Context implements IProgramEnvironment, ISpecialNames {
  static final ThreadLocal<Map<String, Object>> instancesLoadMap_TL =
      new ThreadLocal<Map<String, Object>>() {
        protected Map<String, Object> initialValue() {
          Map<String, Object> instancesLoadMap = new ConcurrentHashMap<>();
          return instancesLoadMap;
        }
      };

  private static boolean isOnAS400;

  private static boolean checkedForAS400;

  private static String codeSuffix;

  private static boolean codeSuffixIsAcu;

  private static boolean supportsCodeMapping;

  private static int codeCase;

  private static Map<String, Class<?>> contextCallClasses = new ConcurrentHashMap<>();

  private Map<String, Object> programContextInSession;

  protected Context parent;

  protected String programName;

  protected boolean entryPointsDeclared;

  private SqlContext sqlContext;

  public void setEntryPoints(ArrayList<String> names) {
    this.entryPointsDeclared = true;
    if (names == null) {
      return;
    }
    int length = names.size();
    String name = null;
    for (int i = 0; i < length; i++) {
      name = names.get(i);
      if (name != null) {
        putProgramContextInSession(name);
      }
    }
  }

  private static Class<?> getContextCall(String asName) {
    Class<?> c = null;
    asName = asName.toUpperCase();
    try {
      c = contextCallClasses.get(asName);
    } catch (Exception t) {
      if (LogSetup.IS_LOGGING_INFO) {
        LogSetup.LOGGER.info("catch(Exception t)");
        t.printStackTrace();
      }
    }
    try {
      if (c == null) {
        c = Class.forName("com.welbenex.ecs.exec.IContextCall" + asName);
        if (c != null) {
          contextCallClasses.put(asName, c);
        }
      }
    } catch (ClassNotFoundException e) {
      if (LogSetup.IS_LOGGING_INFO) {
        LogSetup.LOGGER.info("catch(ClassNotFoundException e)");
        e.printStackTrace();
      }
    } catch (LinkageError linkageError) {
      if (LogSetup.IS_LOGGING_INFO) {
        LogSetup.LOGGER.info("catch(LinkageError linkageError)");
        linkageError.printStackTrace();
      }
    }
    return c;
  }

  public Object call(
      ProcedurePointer p,
      int callingConvention,
      String[][] localNameConverter,
      final parameterList params) {
    if (p == null) throw new EcProgramPtrNull();
    p.perform();
    return null;
  }

  /**
   * Calling manager inside the Environment Used to call any callable program.
   *
   * @param p - ProcedurePointer holding the reference to the program
   * @param normalizeName - The literal call without normalization
   * @param callingConvention - The Calling Convention 0x1000 for chaining flag
   * @param localNameConverter - Local parameters converter
   * @param params - The list of parameters you want to pass
   * @return always null
   */
  public Object call(
      ProcedurePointer p,
      String normalizeName,
      int callingConvention,
      String[][] localNameConverter,
      final parameterList params) {
    if (p == null) {
      throw new EcProgramPtrNull();
    }
    if (LogSetup.IS_LOGGING) {
      LogSetup.LOGGER.finest(
          "call(pp,s,i,s[][],localNameconverter,params): p.getProgramObject().getClass().getName()="
              + p.getProgramObject().getClass().getName()
              + ". p.getString()="
              + p.getString()
              + ". p.getIdentifier()="
              + p.getIdentifier()
              + ". p.getName()="
              + p.getName()
              + ". p."
              + p.toDebugString2()
              + ". ");
    }
    try {
      call(p.getProgramObject().getClass().getName(), null, -1,
          localNameConverter, null, getReturnCode());
    } catch (Throwable e) {
      if (LogSetup.IS_LOGGING_INFO) {
        LogSetup.LOGGER.info("catch(Throwable e)");
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Calling manager inside the Environment Used to call any callable program.
   *
   * @param p - ProcedurePointer holding the reference to the program
   * @param callingConvention - The Calling Convention 0x1000 for chaining flag
   * @param localNameConverter - Local parameters converter
   * @param params - The list of parameters you want to pass
   * @param returnCode - The variable where the return code will be stored.
   * @return the return code
   */
  public Object call(
      ProcedurePointer p,
      int callingConvention,
      String[][] localNameConverter,
      final parameterList params,
      Object returnCode) {
    if (p == null) throw new EcProgramPtrNull();
    return call(p, callingConvention, localNameConverter, params);
  }

  /**
   * Calling manager inside the Environment Used to call any callable program.
   *
   * @param p - ProcedurePointer holding the reference to the program
   * @param normalizeName - The literal call without normalization
   * @param callingConvention - The Calling Convention 0x1000 for chaining flag
   * @param localNameConverter - Local parameters converter
   * @param params - The list of parameters you want to pass
   * @param returnCode - The variable where the return code will be stored.
   * @return the return code
   */
  public Object call(
      ProcedurePointer p,
      String normalizeName,
      int callingConvention,
      String[][] localNameConverter,
      final parameterList params,
      Object returnCode) {
    if (p == null) {
      throw new EcProgramPtrNull();
    }
    return call(p, normalizeName, callingConvention, localNameConverter, params);
  }

  /**
   * Calling manager inside the Environment Used to call any callable program.
   *
   * @param programName - The name of the program to call
   * @param callingConvention - The Calling Convention 0x1000 for chaining flag
   * @param localNameConverter - Local parameters converter
   * @param params - The list of parameters you want to pass
   * @return the return code
   * @throws Throwable any error thrown during the call phase
   */
  public Object call(
      String programName, int callingConvention, String[][] localNameConverter, parameterList params)
      throws Throwable {

    return call(programName, callingConvention, localNameConverter, params, null);
  }

  /**
   * Calling manager inside the Environment Used to call any callable program.
   *
   * @param programName - The name of the program to call
   * @param normalizeName - The normalized name of the program
   * @param callingConvention - The Calling Convention 0x1000 for chaining flag
   * @param localNameConverter - Local parameters converter
   * @param params - The list of parameters you want to pass
   * @return the return code
   * @throws Throwable any error thrown during the call phase
   */
  public Object call(
      String programName,
      String normalizeName,
      int callingConvention,
      String[][] localNameConverter,
      parameterList params)
      throws Throwable {

    return call(programName, normalizeName, callingConvention, localNameConverter, params, null);
  }

  /**
   * Calling manager inside the Environment Used to call any callable program.
   *
   * @param programName - The name of the program to call
   * @param callingConvention - The Calling Convention 0x1000 for chaining flag
   * @param localNameConverter - Local parameters converter
   * @param params - The list of parameters you want to pass
   * @param returnCode - The variable where the return code will be stored.
   * @return the return code
   * @throws Throwable any error thrown during the call phase
   */
  public Object call(
      String programName,
      int callingConvention,
      String[][] localNameConverter,
      parameterList params,
      Object returnCode)
      throws Throwable {
    return call(programName, null, callingConvention, localNameConverter, params, returnCode);
  }

  /*
   * This help method search for previous contexts executed with the same
   * programName. In case of a recursive call a new Context is created as clone
   * of the found one.
   */
  private Context findRecursiveContext(String normalName) {
    try {
      Context currentContext = this;
      int counter = 0;
      while (true) {
        if (currentContext.programName.equals(normalName)) {
          return currentContext;
        }
        if (currentContext.parent == currentContext) {
          return null;
        }
        counter++;
        if (counter > 255) {
          return null;
        }
        currentContext = currentContext.parent;
        if (currentContext == null) {
          return null;
        }
      }
    } catch (Exception noRecursiveContextExceptionAllowed) {
      if (LogSetup.IS_LOGGING_INFO) {
        LogSetup.LOGGER.info("catch(Exception noRecursiveContextExceptionAllowed)");
        noRecursiveContextExceptionAllowed.printStackTrace();
      }
    }
    return null;
  }

  private static void initializeCallTransformationSettings() {
    supportsCodeMapping = RuntimeEnvironment.isGlobalParameter("CODE_MAPPING");
    codeSuffix = RuntimeEnvironment.getGlobalParameter("CODE-SUFFIX");
    if (codeSuffix != null && codeSuffix.length() > 0) {
      if (codeSuffix.charAt(0) != '.') {
        codeSuffix = "." + codeSuffix;
      }
      codeSuffixIsAcu = codeSuffix.equalsIgnoreCase(".acu");
    } else {
      codeSuffixIsAcu = false;
    }
    try {
      String codeCaseString = RuntimeEnvironment.getGlobalParameter("CODE-CASE");
      if (codeCaseString != null) {
        codeCase = ConvertData.parseInt(codeCaseString);
      } else {
        codeCase = 0;
      }
    } catch (Exception e) {
      if (LogSetup.IS_LOGGING_INFO) {
        LogSetup.LOGGER.info("catch(Exception e)");
        e.printStackTrace();
      }
    }
  }

  public void storeWatchPointInfo() {
    if (DataWatchPoint.watchPointMap != null
        && DataWatchPoint.watchPointMap.size() > 0) {
      contextWatchpointMap = new ConcurrentHashMap<Variable, String>();

      for (Variable var : DataWatchPoint.watchPointMap) {
        if (var instanceof Numeric) {
          contextWatchpointMap.put(var, ((Numeric) var).toNumericString());
        } else if (var instanceof DataPointer) {
          contextWatchpointMap.put(var, null);
        } else {
          contextWatchpointMap.put(var, var.toString());
        }
      }
      DataWatchPoint.watchPointMap.clear();
    }
  }

  public void restoreWatchPointInfo() {
    if (DataWatchPoint.watchPointMap != null && contextWatchpointMap != null
        && contextWatchpointMap.size() > 0) {
      boolean result = false;
      for (Map.Entry<Variable, String> entry : contextWatchpointMap.entrySet()) {
        Variable var = entry.getKey();
        int breakType = entry.getKey().watchpointBreakType;
        String preValue = entry.getValue();
        DataWatchPoint.watchPointMap.add(var);
        if (var instanceof Numeric) {
          if (breakType == 1
              && ((Numeric) var).compare(new Numeric(preValue)) != 0) {
            result = true;
            var.watchpointValue = ((Numeric) var).toNumericString();
          } else if (breakType == 2
              && new Numeric(preValue).compare(new Numeric(var.watchpointValue)) != 0
              && ((Numeric) var).compare(new Numeric(var.watchpointValue)) == 0) {
            result = true;
          }
        } else {
          String newValue = var.toString();
          if (breakType == 1 && newValue.compareTo(preValue) != 0) {
            result = true;
            var.watchpointValue = newValue;
          } else if (breakType == 2
              && !preValue.equals(var.watchpointValue)
              && newValue.compareTo(var.watchpointValue) == 0) {
            result = true;
          }
        }
      }
      if (result) {
        DataWatchPoint.watchBreakEventFired = true;
        DataWatchPoint.fireWatchBreakEvent();
      }
      contextWatchpointMap.clear();
    }
  }

  private Map<Variable, String> contextWatchpointMap = null;

  /**
   * Calling manager inside the Environment Used to call any callable program.
   *
   * @param calledProgramName - The entry point you need to call as literal name before the
   *        normalization
   * @param normalName - The entry point you need to call as normalized name.
   * @param callingConvention - The Calling Convention 0x1000 for chaining flag
   * @param localNameConverter - Local parameters converter
   * @param params - The list of parameters you want to pass
   * @param returnCode - The variable where the return code will be stored.
   * @return the return code
   * @throws Throwable any error thrown during the call phase
   */
  public Object call(
      String calledProgramName,
      String normalName,
      int callingConvention,
      String[][] localNameConverter,
      parameterList params,
      Object returnCode)
      throws Throwable {
    if (LogSetup.IS_LOGGING) {
      LogSetup.LOGGER.finer(
          "call(s,s,i,s[][],parameterList,Ojbect): 0 calledProgramName="
              + calledProgramName
              + ". normalName="
              + normalName
              + ". callingConvention="
              + callingConvention
              + ". localNameConverter="
              + localNameConverter
              + ". params="
              + params
              + ". returnCode="
              + returnCode
              + ". ");
    }
    Object result = null;
    Context callContext = null;
    Object calledProgram = null;
    String normalNameForLookup = normalizeName(calledProgramName);
    normalNameForLookup = getGlobalProgramByName(normalNameForLookup, localNameConverter);
    boolean chainingParm = callingConvention != -1 && (callingConvention & (4 << 10)) == 4096;
    if (calledProgramName != null) {
      calledProgram = instancesLoadMap_TL.get().get(normalNameForLookup);
    }
    if (calledProgram != null) {
      if (NativeCall.class.isInstance(calledProgram) && !chainingParm) {
        NativeCall nativeProgram = ((NativeCall) calledProgram);
        int cc = nativeProgram.getCallingConvention();
        result = callNative(calledProgramName, normalNameForLookup, cc,  localNameConverter, params, returnCode, chainingParm, nativeProgram);
        if (result != null)
          return result;
      } else {
        if (callContext == null) {
          if (programContextInSession != null && normalNameForLookup != null) {
            callContext = (Context) programContextInSession.get(normalizeName(normalNameForLookup));
          }
        }
        if (callContext != null) {
          callContext.defaultCall();
          callContext.setParent(this);
          callContext.setProgram(calledProgram);
          callContext.setProgramName(normalName);
          result = callContext.performCall(chainingParm, params);
          if (this.sqlContext == null &&
              callContext.sqlContext != null && !callContext.sqlContext.isTransactionManaged()) {
            this.sqlContext = callContext.sqlContext;
          }
          return result;
        }
      }
    }
    // NESTED PROGRAMS END
    result = callDefaultStyle(calledProgramName, normalName, callingConvention, localNameConverter, params, returnCode);
    return result;
  }

  /*
   * Resolves a call that is not served by an already loaded program: protocol
   * handlers, pooled, recursive and session contexts, native calls, intrinsics
   * and finally an external process.
   */
  private Object callDefaultStyle(String calledProgramName, String normalName,
      int callingConvention, String[][] localNameConverter,
      parameterList params, Object returnCode)
      throws Throwable {
    if (calledProgramName == null) {
      setCallFailCode(1);
      throw new EcProgramPtrNull();
    }
    calledProgramName = calledProgramName.trim();
    if (supportsCodeMapping) {
      String name = getParameter(calledProgramName);
      if (name != null) {
        calledProgramName = name.trim();
        normalName = null;
      }
    }
    if (calledProgramName.length() == 0) {
      setCallFailCode(1);
      throw new IPCException("Cannot call empty program");
    }
    setCallFailCode(0);

    // HANDLER DETECTION SECTION START
    if (normalName == null) {
      int colonIndex = calledProgramName.indexOf(':');
      if (colonIndex > 0) {
        Throwable protocolExceptionHolder = null;
        try {
          String protocolName = calledProgramName.substring(0, colonIndex).trim();
          IContextCall contextCall = null;
          if (protocolName != null) {
            // A name of the form "PROTOCOL:name" is handed to the context call
            // class of that protocol
            Class<?> c = getContextCall(protocolName.toUpperCase());
            if (c != null) {
              try {
                contextCall = (IContextCall) c.newInstance();
                Object result = contextCall.call(calledProgramName.substring(colonIndex + 1),
                    callingConvention, params, returnCode);
                setReturnObject(returnCode, result);
                if (LogSetup.IS_LOGGING) {
                  LogSetup.LOGGER.finer(
                      "call(s,s,i,s[][],parameterList,Ojbect): return 1: "
                      + "calledProgramName="
                      + calledProgramName
                      + ". normalName="
                      + normalName
                      + ". callingConvention="
                      + callingConvention
                      + ". localNameConverter="
                      + localNameConverter
                      + ". params="
                      + params
                      + ". returnCode="
                      + returnCode
                      + ". ");
                }
                return result;
              } catch (Throwable protocolException) {
                protocolExceptionHolder = protocolException;
              }
            }
          }
        } catch (Exception notProtocolException) {
          if (LogSetup.IS_LOGGING_INFO) {
            LogSetup.LOGGER.info("catch(Exception notProtocolException)");
            notProtocolException.printStackTrace();
          }
        }
        if (protocolExceptionHolder != null) {
          throw new IPCException(protocolExceptionHolder, "Cannot call specialized function");
        }
      }
      normalName = normalizeName(calledProgramName);
    }
    // HANDLER DETECTION SECTION END

    Object result;

    // NORMALIZED CALL SECTION START
    normalName = getGlobalProgramByName(normalName, localNameConverter);

    boolean chaining = callingConvention != -1 && (callingConvention & (4 << 10)) == 4096;

    try {
      // Call cancel cache: reuse a pooled context and program after resetting its memory
      {
        String poolKey = normalizeName(calledProgramName);
        Context pooledContext = (Context) Variable.getPooledContext(poolKey);
        if (pooledContext != null) {
          Object pooledProgram = pooledContext.getProgram();
          if (pooledProgram != null) {
            String programClassName = pooledProgram.getClass().getName();
            if (Variable.callCancelCacheDebug) {
              System.out.println("[CallCancelCache] REUSE Context+Program: " + programClassName);
            }
            Variable.resetMemoryForProgram(programClassName);
            pooledContext.setParent(this);
            pooledContext.setProgramName(normalName != null ? normalName : poolKey);
            if (!(pooledProgram instanceof IInitialProgram)) {
              putProgramContextInSession(normalName != null ? normalName : poolKey, pooledContext);
            }
            result = pooledContext.performCall(chaining, params);
            restoreLazySessionValues(pooledContext);
            setReturnObject(returnCode, result);
            return result;
          }
        }
      }
      Object calledProgramByConnect = getConnectProgramByName(calledProgramName);
      Object calledProgram = calledProgramByConnect == null ? getInstanceByName(calledProgramName, localNameConverter) : calledProgramByConnect;
      if (calledProgram != null) {
        Context callContext = null;
        callContext = findRecursiveContext(normalName);
        if (callContext == null) {
          // Try to find the last called used Program HashMap (Session)
          callContext = (Context) programContextInSession.get(normalName);
          if (callContext != null) {
            callContext = create(callContext);
            callContext.defaultCall();
            callContext.setParent(this);
            callContext.setProgram(calledProgram);
            callContext.setProgramName(normalName);
            result = callContext.performCall(chaining, params);
          } else {
            callContext = create(this);
            callContext.defaultData();
            callContext.setParent(this);
            callContext.setProgram(calledProgram);
            callContext.setProgramName(normalName);
            if (calledProgram instanceof IInitialProgram) {
              result = callContext.performCall(chaining, params);
              // Initial programs are pooled at exit when the call cancel cache is enabled
              if (Variable.isCallCancelCacheEnabled()) {
                String programClassName = calledProgram.getClass().getName();
                Variable.poolContext(programClassName, callContext);
                if (Variable.callCancelCacheDebug) {
                  System.out.println("[CallCancelCache] POOL INITIAL Context at exit: " + programClassName);
                }
              }
            } else {
              this.putProgramContextInSession(normalName, callContext);
              result = callContext.performCall(chaining, params);
            }
          }
        } else {
          callContext = create(callContext);
          callContext.defaultRecursive();
          callContext.setParent(this);
          callContext.setProgram(calledProgram);
          callContext.setProgramName(normalName);
          result = callContext.performCall(chaining, params);
        }
        restoreLazySessionValues(callContext);
        setReturnObject(returnCode, result);
        if (LogSetup.IS_LOGGING) {
          LogSetup.LOGGER.finer(
              "call(s,s,i,s[][],parameterList,Ojbect): return 2: calledProgramName="
              + calledProgramName
              + ". normalName="
              + normalName
              + ". callingConvention="
              + callingConvention
              + ". localNameConverter="
              + localNameConverter
              + ". params="
              + params
              + ". returnCode="
              + returnCode
              + ". ");
        }
        return result;
      }
    } catch (com.welbenex.ecs.exception.EcAll cobolException) {
      if (LogSetup.IS_LOGGING_INFO) {
        LogSetup.LOGGER.info("catch(EcAll cobolException)");
        cobolException.printStackTrace();
      }
      throw cobolException;
    }
    // NORMALIZED CALL SECTION END

    // LAST RESORT CALL SECTION START
    if (!chaining) {
      ICallableProgramGiving nativeCall = getNativeCall(calledProgramName, localNameConverter, callingConvention);
      Object resultTemp = callNative(calledProgramName, normalName, callingConvention, localNameConverter, params, returnCode, chaining, nativeCall);
      if (resultTemp != null)
        return resultTemp;

    }
    if (!isOnAS400 && !checkedForAS400) {
      checkedForAS400 = true;
      String OS = getParameter("os.name");
      if (OS != null && OS.indexOf("400") >= 0) {
        isOnAS400 = true;
      }
    }
    if (isOnAS400) {
      if (calledProgramName.length() > 6 && calledProgramName.charAt(5) == ':'
          && (calledProgramName.startsWith("AS400") || calledProgramName.startsWith("as400"))) {
        try {
          calledProgramName = calledProgramName.substring(6);
        } catch (Exception e) {
          if (LogSetup.IS_LOGGING_INFO) {
            LogSetup.LOGGER.info("catch(Exception e)");
            e.printStackTrace();
          }
        }
      } else {
        if (LogSetup.IS_LOGGING) {
          LogSetup.LOGGER.finer(
              "call(s,s,i,s[][],parameterList,Ojbect): return 3: calledProgramName="
              + calledProgramName
              + ". normalName="
              + normalName
              + ". callingConvention="
              + callingConvention
              + ". localNameConverter="
              + localNameConverter
              + ". params="
              + params
              + ". returnCode="
              + returnCode
              + ". ");
        }
        return call(
            "AS400:" + calledProgramName, callingConvention, localNameConverter, params);
      }
    }
    int exclamation = calledProgramName.indexOf('!');
    if (exclamation >= 0) {
      String name = null;
      String source = null;
      try {
        name = calledProgramName.substring(0, exclamation);
        source = calledProgramName.substring(exclamation + 1);
      } catch (Exception e) {
        if (LogSetup.IS_LOGGING_INFO) {
          LogSetup.LOGGER.info("catch(Exception e)");
          e.printStackTrace();
        }
      }
      ICallableProgramGiving intrinsic = source == null ? getIntrinsicByName(name, localNameConverter) :
        getIntrinsicByName(name, source, localNameConverter);
      if (intrinsic != null) {
        if (LogSetup.IS_LOGGING) {
          LogSetup.LOGGER.finer(
              "call(s,s,i,s[][],parameterList,Ojbect): return 4: calledProgramName="
              + calledProgramName
              + ". normalName="
              + normalName
              + ". callingConvention="
              + callingConvention
              + ". localNameConverter="
              + localNameConverter
              + ". params="
              + params
              + ". returnCode="
              + returnCode
              + ". ");
        }
        return intrinsic.callGiving(params);
      }
    }
    try {
      if (LogSetup.IS_LOGGING) {
        LogSetup.LOGGER.finer(
            "call(s,s,i,s[][],parameterList,Ojbect): 7: calledProgramName="
            + calledProgramName
            + ". params="
            + params
            + ". ");
        if (params != null) {
          LogSetup.LOGGER.finer(
              "call(s,s,i,s[][],parameterList,Ojbect): 8: params.getLength()="
              + params.getLength()
              + ". params.getDisplayString(0)="
              + params.getDisplayString(0)
              + ". ");
        }
      }
      List<String> list = new ArrayList<String>();
      list.add(calledProgramName);
      if (params != null) {
        for (int i = 0; i < params.getLength(); i++) {
          list.add(params.getDisplayString(i));
        }
      }
      ProcessBuilder proc = new ProcessBuilder(list);
      proc.redirectErrorStream(true);
      Process p = proc.start();
      InputStream is = p.getInputStream();
      BufferedInputStream bis = new BufferedInputStream(is);
      byte bytes[] = new byte[1024];
      int count = 0;
      while (count > -1) {
        count = bis.read(bytes);
        if (count != -1) {
          System.out.print(new String(bytes, 0, count));
        }
      }
      bis.close();
      int exitValue = p.waitFor();
      Numeric numeric = new Numeric(exitValue);
      setReturnObject(returnCode, numeric);
      if (LogSetup.IS_LOGGING) {
        LogSetup.LOGGER.finer(
            "call(s,s,i,s[][],parameterList,Ojbect): 4: calledProgramName="
            + calledProgramName
            + ". normalName="
            + normalName
            + ". callingConvention="
            + callingConvention
            + ". localNameConverter="
            + localNameConverter
            + ". params="
            + params
            + ". returnCode="
            + returnCode
            + ". exitValue="
            + exitValue
            + ". ");
      }
      return numeric;
    } catch (Exception e) {
      if (LogSetup.IS_LOGGING) {
        LogSetup.LOGGER.fine("Caught Exception in ProcessBuilder. Error executing native program such as *.EXE or *.BAT.");
      }
      StringBuilder commandLine = new StringBuilder(calledProgramName);
      if (params != null) {
        for (int i = 0, size = params.size(); i < size; i++) {
          commandLine.append(' ').append(params.getDisplayString(i));
        }
      }
      try {
        return Exec.execWait(commandLine.toString());
      } catch (EcAll cobolException) {
        if (LogSetup.IS_LOGGING_INFO) {
          LogSetup.LOGGER.info("catch(EcAll cobolException)");
          cobolException.printStackTrace();
        }
        setCallFailCode(1);
        throw cobolException;
      } catch (Exception e1) {
        if (LogSetup.IS_LOGGING_INFO) {
          LogSetup.LOGGER.info("catch(Exception e)");
          e1.printStackTrace();
        }
        setCallFailCode(1);
        throw new IPCException("Cannot find callable program '" + calledProgramName + "'.");
      }
    }
    // LAST RESORT CALL SECTION END
  }

}
