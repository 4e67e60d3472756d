package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.api.ISpecialNames;
import com.welbenex.etp.transaction.api.TransactionEnvironmentLean;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class Context implements IProgramEnvironment, ISpecialNames
{
  public boolean callFailure(String calledProgramName, String moreInfo)
  {
    // This uses the last stored throwable, which may be null.
    return callFailure(lastThrowable, calledProgramName, moreInfo);
  }

  public boolean callFailure(boolean suppress, Throwable callException, String calledProgramName)
  {
    // A caller's true request always reports. Otherwise the DIALOG.CALLFAIL parameter decides, and
    // false is returned with nothing raised when it is unset.
    if (!suppress) suppress = isParameter("DIALOG.CALLFAIL");

    if (suppress)
    {
      return callFailure(callException, calledProgramName);
    }

    return false;
  }

  public boolean callFailure(Throwable callFailure, String calledProgramName)
  {
    return callFailure(callFailure, calledProgramName, null);
  }

  /**
   * Reports a call failure when requested directly or through the DIALOG.CALLFAIL parameter.
   *
   * @param suppress Report the failure even if DIALOG.CALLFAIL is not set?
   * @param moreInfo Information describing the error
   * @param callFailure A Throwable that was at the cause of the call failure
   * @param calledProgramName The name of the called program
   */
  public boolean callFailure(boolean suppress, Throwable callFailure, String calledProgramName, String moreInfo)
  {
    if (!suppress) suppress = isParameter("DIALOG.CALLFAIL");

    if (suppress)
    {
      return callFailure(callFailure, calledProgramName, moreInfo);
    }

    return false;
  }

  /**
   * Raises a runtime error for a call failure. Outside a transaction environment the error is
   * caught and true is returned.
   *
   * @param moreInfo Information describing the error
   * @param callFailure A Throwable that was at the cause of the call failure
   * @param calledProgramName The name of the called program
   */
  public boolean callFailure(Throwable callFailure, String calledProgramName, String moreInfo)
  {
    boolean returnFailure = false;
    Throwable failureThrowable = callFailure;

    if (calledProgramName == null) calledProgramName = "COBOL Program";

    if (moreInfo == null)
    {
      // Default text, e.g. "Error calling 'COBOL Program'" when both names are null.
      moreInfo = ResourceManager.get("dialog.error_calling", "Error calling") + " '" + calledProgramName + "'";
    }

    // An IPCException contributes its message to the text. Its wrapped exception, when present,
    // replaces it as the reported cause.
    if (failureThrowable instanceof IPCException ipc)
    {
      String moreMessage = ipc.getMessage();

      if (moreMessage != null) moreInfo += ": " + moreMessage;

      Throwable ipcException = ipc.getIPCException();

      if (ipcException != null) failureThrowable = ipcException;
    }

    // Inside a transaction environment, whatever runtimeError throws reaches the caller. Outside
    // one, any Exception is logged and turned into a true return, so callers must check the
    // result.
    if (transactionEnvironment != null)
    {
      CobolException.runtimeError(moreInfo, failureThrowable);
    }
    else
    {
      try
      {
        CobolException.runtimeError(moreInfo, failureThrowable);
      }
      catch (Exception anyException)
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch(Exception anyException)");
          anyException.printStackTrace();
        }
        returnFailure = true;
      }
    }

    return returnFailure;
  }

  private int currentThread = -1;

  public int getCurrentThread() {return currentThread;}

  public void setCurrentThread(int val) {this.currentThread = val;}

  @Override
  public String toString()
  {
    // Any failure is logged and the text built so far is returned. toString never throws an
    // Exception.
    StringBuilder buf = new StringBuilder();

    try
    {
      String linesep = System.getProperty("line.separator");

      if (linesep == null) linesep = "\n";

      buf.append(linesep).append(linesep);

      if (programIsCalled)
      {
        buf.append("PROGRAM IS CALLED SUBPROGRAM").append(linesep);
      }

      if (returnCode != null)
        buf.append("RETURN-CODE = ").append(returnCode.toInt()).append(linesep);

      if (conditionCode != null)
        buf.append("CONDITION-CODE = ").append(conditionCode.toInt()).append(linesep);

      // Event data is formatted in its own try, so a failure while formatting the event object
      // still lets the XML and section lines follow.
      try
      {
        // The default event data is empty, so nothing is printed until it is set.
        if (eventData != null && !eventData.equals(""))
          buf.append("EVENT DATA = {").append(eventData).append("}").append(linesep);

        if (eventObject != null)
          buf.append("EVENT OBJECT = {").append(eventObject).append("}").append(linesep);
      }
      catch (Exception eventException)
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch(Exception eventException)");
          eventException.printStackTrace();
        }
      }

      if (xmlCode != null)
        buf.append("XML-CODE: ").append(xmlCode.toInt()).append(linesep);

      if (xmlEvent != null)
        buf.append("XML-EVENT: '").append(xmlEvent).append('\'').append(linesep);

      if (xmlText != null)
        buf.append("XML-TEXT: '").append(xmlText).append('\'').append(linesep);

      if (xmlNText != null)
        buf.append("XML-NTEXT: ").append(xmlNText).append('\'').append(linesep);

      buf.append(linesep);

      if (shr != null) buf.append("HAS SHARED-STORAGE SECTION").append(linesep);
      if (fil != null) buf.append("HAS FILE SECTION").append(linesep);
      if (wrk != null || wrks != null) buf.append("HAS WORKING-STORAGE SECTION").append(linesep);
      if (scr != null) buf.append("HAS SCREEN SECTION").append(linesep);
      if (lcl != null) buf.append("HAS LOCAL-STORAGE SECTION").append(linesep);
      if (lnk != null || lnks != null) buf.append("HAS LINKAGE SECTION").append(linesep);
      if (cns != null) buf.append("HAS CONSTANT SECTION").append(linesep);
    }
    catch (Exception e)
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception e)");
        e.printStackTrace();
      }
    }
    return buf.toString();
  }

  /**
   * One map per thread, so a program instance recorded on one thread is never seen by another. The
   * map rejects null keys and null values.
   */
  static final ThreadLocal<Map<String, Object>> instancesLoadMap_TL = ThreadLocal.withInitial(() -> {
    final Map<String, Object> instancesLoadMap = new ConcurrentHashMap<>();
    return instancesLoadMap;
  });

  private static String codeSuffix;
  private static boolean codeSuffixIsAcu;
  private static boolean supportsCodeMapping;
  private static int codeCase;

  private Map<String, Object> programContextInSession;
  private Map<String, Object> externalIdentifiers;
  private Map<String, Object> externalFileIdentifiers;

  public String eventData = "";
  public Object eventObject;

  private Display returnCode;
  private Numeric conditionCode;

  private Numeric xmlCode;
  private Variable xmlEvent;
  private Variable xmlText;
  private Variable xmlNText;

  protected Context parent;
  protected Object program;
  protected String programName;
  protected boolean entryPointsDeclared;

  private Object transactionEnvironment;

  private SqlContext sqlContext;

  private Numeric handleVariable;

  /// These are the local (defined for the specific program of this context) values of the sections.
  private Section shr;
  private Section fil;
  private Section wrk;
  private Section cns;
  private Section scr;
  private Section cmn;
  private Section rpt;
  private Section lcl;
  private Section lnk;
  private Section prc;

  /// These are the external tables of the sections.
  private ConcurrentHashMap<String, Object> shrTable;
  private ConcurrentHashMap<String, Object> filTable;
  private ConcurrentHashMap<String, Object> wrkTable;
  private ConcurrentHashMap<String, Object> cnsTable;
  private ConcurrentHashMap<String, Object> scrTable;
  private ConcurrentHashMap<String, Object> cmnTable;
  private ConcurrentHashMap<String, Object> rptTable;
  private ConcurrentHashMap<String, Object> lclTable;
  private ConcurrentHashMap<String, Object> lnkTable;

  /// These are the pointer sections
  private Map<Object, Object> lnkArrayTable;

  private String lnkPointerMemory;

  /// Indexed working-storage and linkage sections with their tables.
  private ArrayList<Section> wrks;
  private ArrayList<Section> lnks;
  private ArrayList<ConcurrentHashMap<String, Object>> wrksTable;
  private ArrayList<ConcurrentHashMap<String, Object>> lnksTable;

  /***
   This gets setup when a program is called, not invoked.
   ***/
  private boolean programIsCalled;

  private Throwable lastThrowable;

  /**
   * Creates a context for the named program.
   *
   * @param aProgramName The CobolIdentifier name of the program.
   */
  public Context(String aProgramName)
  {
    this(null, aProgramName, null);
  }

  public Context()
  {
    this(null, "default", null);
  }

  /**
   * Creates a context from the given base context, with its program name and program.
   *
   * @param base The context that becomes the parent.
   */
  public Context(Context base)
  {
    this(base, base.programName, base.program);
  }

  /**
   * Creates a context from the given base context for the named program.
   *
   * @param base The context that becomes the parent.
   * @param aProgramName The CobolIdentifier name of the program.
   */
  public Context(Context base, String aProgramName)
  {
    this(base, aProgramName, base.program);
  }

  public Context(Context base, String aProgramName, Object prog)
  {
    populateFromParent(base, aProgramName, prog);
  }

  public void populateFromParent(Context base)
  {
    populateFromParent(base, base.programName, base.program);
  }

  /**
   * Sections, tables, maps, SQL context and return code are taken from the base by reference, not
   * copied, so a change through this context is seen by the base and the reverse. Condition code,
   * XML fields and the procedure section are not taken from the base.
   */
  public void populateFromParent(Context base, String aProgramName, Object prog)
  {
    program = prog;

    if (base != null)
    {
      returnCode = base.returnCode;

      programIsCalled = base.programIsCalled;
      programContextInSession = base.programContextInSession;
      externalIdentifiers = base.externalIdentifiers;
      externalFileIdentifiers = base.externalFileIdentifiers;
      setParent(base);

      sqlContext = base.sqlContext;

      entryPointsDeclared = base.entryPointsDeclared;

      lnkPointerMemory = base.lnkPointerMemory;
      lnkArrayTable = base.lnkArrayTable;

      shr = base.shr;
      shrTable = base.shrTable;

      fil = base.fil;
      filTable = base.filTable;

      wrk = base.wrk;
      wrkTable = base.wrkTable;

      cns = base.cns;
      cnsTable = base.cnsTable;

      scr = base.scr;
      scrTable = base.scrTable;

      cmn = base.cmn;
      cmnTable = base.cmnTable;

      rpt = base.rpt;
      rptTable = base.rptTable;

      lcl = base.lcl;
      lclTable = base.lclTable;

      lnk = base.lnk;
      lnkTable = base.lnkTable;

      wrks = base.wrks;
      wrksTable = base.wrksTable;

      lnks = base.lnks;
      lnksTable = base.lnksTable;

      transactionEnvironment = base.transactionEnvironment;
      // JVM-ERROR-EXIT is a global parameter, so entering a transaction environment changes it for
      // every context, not just this one.
      if (transactionEnvironment != null) RuntimeEnvironment.setGlobalParameter("JVM-ERROR-EXIT", "0");

      if (aProgramName == null)
      {
        programName = base.programName;
      }
      else
      {
        programName = aProgramName;
      }
    }
    else
    {
      if (prog != null)
      {
        // Only a root context (no base) records its program, and only the first instance stored
        // under a key is kept. The key comes from getGlobalProgramByName; if that returns null,
        // the ConcurrentHashMap call throws NullPointerException.
        if (instancesLoadMap_TL.get().get(getGlobalProgramByName(normalizeName(aProgramName), null)) == null)
          instancesLoadMap_TL.get().put(getGlobalProgramByName(normalizeName(aProgramName), null), prog);
      }
      programName = aProgramName;

      programContextInSession = new ConcurrentHashMap<>();
      externalIdentifiers = new ConcurrentHashMap<>();
      externalFileIdentifiers = new ConcurrentHashMap<>();
      // Only a root context gets a new return code. Child contexts share their parent's, so a
      // value set in a callee stays visible to the caller.
      returnCode = new Display("99999", "0");
    }

    resolveTransactionEnvironmentSqlConnection();

    // The handle holds this context's hash code, e.g. hashCode 12345 gives "12345".
    // getAncestorFromHash can later find the context by that value. It is rebuilt on every call.
    handleVariable = new Numeric("9(10)", Integer.toString(hashCode()));
  }

  /**
   * Unlike populateFromParent, this keeps the existing return code and handle when copy is null,
   * and it clears the called flag and the parent.
   */
  public void setupContext(Context copy, String aProgramName, Object prog)
  {
    program = prog;

    if (copy != null)
    {
      returnCode = copy.returnCode;

      programIsCalled = copy.programIsCalled;
      programContextInSession = copy.programContextInSession;
      externalIdentifiers = copy.externalIdentifiers;
      externalFileIdentifiers = copy.externalFileIdentifiers;
      // Skipping self keeps the parent chain free of a loop. A context that is its own parent
      // would make the ancestor walks below run forever when no name matches.
      if (copy != this) setParent(copy);

      sqlContext = copy.sqlContext;

      entryPointsDeclared = copy.entryPointsDeclared;

      lnkPointerMemory = copy.lnkPointerMemory;
      lnkArrayTable = copy.lnkArrayTable;

      shr = copy.shr;
      shrTable = copy.shrTable;

      fil = copy.fil;
      filTable = copy.filTable;

      wrk = copy.wrk;
      wrkTable = copy.wrkTable;

      cns = copy.cns;
      cnsTable = copy.cnsTable;

      scr = copy.scr;
      scrTable = copy.scrTable;

      cmn = copy.cmn;
      cmnTable = copy.cmnTable;

      rpt = copy.rpt;
      rptTable = copy.rptTable;

      lcl = copy.lcl;
      lclTable = copy.lclTable;

      lnk = copy.lnk;
      lnkTable = copy.lnkTable;

      wrks = copy.wrks;
      wrksTable = copy.wrksTable;

      lnks = copy.lnks;
      lnksTable = copy.lnksTable;

      transactionEnvironment = copy.transactionEnvironment;
      if (transactionEnvironment != null) RuntimeEnvironment.setGlobalParameter("JVM-ERROR-EXIT", "0");

      if (aProgramName == null)
      {
        programName = copy.programName;
      }
      else
      {
        programName = aProgramName;
      }
    }
    else
    {
      if (prog != null)
      {
        if (instancesLoadMap_TL.get().get(getGlobalProgramByName(normalizeName(aProgramName), null)) == null)
          instancesLoadMap_TL.get().put(getGlobalProgramByName(normalizeName(aProgramName), null), prog);
      }
      programName = aProgramName;
      programIsCalled = false;

      programContextInSession = new ConcurrentHashMap<>();
      externalIdentifiers = new ConcurrentHashMap<>();
      externalFileIdentifiers = new ConcurrentHashMap<>();

      setParent(null);
    }

    resolveTransactionEnvironmentSqlConnection();
  }

  /**
   * Any failure getting the "default" connection is ignored, and the previous SQL connection is
   * left unchanged.
   */
  private void resolveTransactionEnvironmentSqlConnection()
  {
    if (transactionEnvironment != null)
    {
      try
      {
        Connection con = ((TransactionEnvironmentLean) transactionEnvironment).getSqlConnection("default");
        setSqlConnection("default", con);
      }
      catch (Exception err)
      {
        // IGNORE
      }
    }
  }

  public Context create(Context prev)
  {
    return new Context(prev);
  }

  public Context create()
  {
    return new Context();
  }

  private String packageName;

  /**
   * Sets the package name, ending it with a dot.
   *
   * @param packageName The package name.
   */
  public void setPackage(String packageName)
  {
    if (packageName == null) return;
    // For example, "com.app" becomes "com.app.", so class names can be appended directly. Null
    // leaves the current value unchanged.
    if (!packageName.endsWith(".")) packageName += '.';
    this.packageName = packageName;
  }

  /**
   * This returns the called program object by name, comparing names by reference.
   *
   * @param name The name of the program to find in the context.
   */
  public Object program(String name)
  {
    // The search starts at the parent, so this context's own program is never returned. Only the
    // same String object matches, not an equal one.
    Context find = parent; while (find != null) {if (find.programName == name) return find.program; else find = find.parent;}
    return null;
  }

  /**
   * This returns the called program object by name, using equals instead of ==
   *
   * @param name The name of the program to find in the context.
   */
  public Object programEquals(String name)
  {
    // Every ancestor up to the match must have a non-null program name, or equals is called on
    // null.
    Context find = parent; while (find != null) {if (find.programName.equals(name)) return find.program; else find = find.parent;}
    return null;
  }

  /**
   * This returns the called program object by name, ignoring case.
   *
   * @param name The name of the program to find in the context.
   */
  public Object programEqualsIgnoreCase(String name)
  {
    Context find = parent; while (find != null) {if (find.programName.equalsIgnoreCase(name)) return find.program; else find = find.parent;}
    return null;
  }

  /**
   * This method is called to setup the transaction environment for a program running internal to a transaction environment.
   */
  public void setTransactionEnvironment(Object environment)
  {
    transactionEnvironment = environment;
    if (transactionEnvironment != null) RuntimeEnvironment.setGlobalParameter("JVM-ERROR-EXIT", "0");
  }

  /**
   * This method returns the transaction environment.
   */
  public Object getTransactionEnvironment()
  {
    return transactionEnvironment;
  }

  /**
   * This method tells us if we are in a transaction environment.
   *
   * @return The current setting for whether this program is running (or is part of) in a transaction environment.
   */
  @Override
  public boolean isExecutingInTransactionEnvironment()
  {
    return (transactionEnvironment != null);
  }

  /**
   * This method will access the program.
   */
  public Object getProgram()
  {
    return program;
  }

  /**
   * This method tells us if a program is called or not.
   *
   * @return The current program state, called or not.
   */
  public boolean isProgramCalled() {return programIsCalled;}

  /**
   * This method is called to set the program state.
   *
   * @param state The new state of the program, either called or not.
   */
  public void setProgramCalled(boolean state)
  {
    programIsCalled = state;
  }

  /**
   * This method is called to set the program state to called and the return code to zero.
   */
  public void setProgramCalled()
  {
    // A new call always starts with a return code of zero.
    programIsCalled = true;
    getReturnCode().move(0);
  }

  /**
   * Dropping the local-storage section and table forces a fresh one for this run. The parent still
   * holds its own reference. The method returns this so calls can be chained.
   */
  public Context defaultThread()
  {
    lcl = null;
    lclTable = null;

    return this;
  }

  public Context defaultInvoke()
  {
    lcl = null;
    lclTable = null;

    return this;
  }

  /**
   * Shared storage, linkage pointer memory and the linkage array table are kept. Only defaultData
   * clears those too.
   */
  public Context defaultSession()
  {
    fil = null;
    filTable = null;

    wrk = null;
    wrkTable = null;

    cns = null;
    cnsTable = null;

    scr = null;
    scrTable = null;

    cmn = null;
    cmnTable = null;

    rpt = null;
    rptTable = null;

    lcl = null;
    lclTable = null;

    lnk = null;
    lnkTable = null;

    wrks = null;
    wrksTable = null;

    lnks = null;
    lnksTable = null;

    return this;
  }

  public Context defaultData()
  {
    lnkPointerMemory = null;
    lnkArrayTable = null;

    shr = null;
    shrTable = null;

    fil = null;
    filTable = null;

    wrk = null;
    wrkTable = null;

    cns = null;
    cnsTable = null;

    scr = null;
    scrTable = null;

    cmn = null;
    cmnTable = null;

    rpt = null;
    rptTable = null;

    lcl = null;
    lclTable = null;

    lnk = null;
    lnkTable = null;

    wrks = null;
    wrksTable = null;

    lnks = null;
    lnksTable = null;

    return this;
  }

  public Context defaultCall()
  {
    lcl = null;
    lclTable = null;

    return this;
  }

  public Context defaultRecursive()
  {
    lcl = null;
    lclTable = null;

    return this;
  }

  /**
   * This method tells us if this program needs an own thread of execution.
   *
   * @return The current value of can thread.
   */
  public boolean canThread()
  {
    // Inside a transaction environment, no own thread, unique session or exit is used.
    return (transactionEnvironment == null);
  }

  /**
   * This method tells us if this program needs a unique memory session.
   *
   * @return The current status of its memory session requirement.
   */
  public boolean canSession()
  {
    return (transactionEnvironment == null);
  }

  /**
   * This method tells us if this program needs an isolated call space.
   *
   * @return The current status of its call space requirements.
   */
  public boolean canCall()
  {
    return true;
  }

  public boolean canCancel()
  {
    return true;
  }

  /**
   * This method tells us if the program is expected to be exited.
   *
   * @return The current value of can exit.
   */
  public boolean canExit()
  {
    return (transactionEnvironment == null);
  }

  /**
   * This is the method to access the name of a program.
   *
   * @return The current value of ProgramName.
   */
  public String getProgramName()
  {
    return programName;
  }

  public void setParent(Context val)
  {
    parent = val;
  }

  public Context getParent()
  {
    return parent;
  }

  /**
   * Recursion depth equals the length of the parent chain. A null context ends the walk with null.
   */
  public static Context getAncestorFromHash(Context context, int hash)
  {
    if (context == null)
      return context;
    else
    if (context.hashCode() == hash)
      return context;
    else
      return getAncestorFromHash(context.getParent(), hash);
  }

  /**
   * A null name matches nothing and returns null after walking the whole chain. Every program name
   * on the chain must be non-null.
   */
  public static Context getAncestorFromName(Context context, String name)
  {
    if (context == null)
      return context;
    else
    if (context.getProgramName().equalsIgnoreCase(name))
      return context;
    else
      return getAncestorFromName(context.getParent(), name);
  }

  /**
   * This method retrieves an environment parameter setting.
   *
   * @param name The name of the environment parameter.
   * @return String The environment value (or null if there is no environment for that name).
   */
  public String getParameter(String name)
  {
    return RuntimeEnvironment.getGlobalParameter(name);
  }

  /**
   * This method retrieves an environment parameter setting.
   *
   * @param arg The position of the argument starting from 0.
   * @return String The environment value (or null if there is no environment for that name).
   */
  public String getParameter(int arg)
  {
    return RuntimeEnvironment.getGlobalRuntimeEnvironment().getParameter(arg);
  }

  private String currentEnvironmentValue;
  private String currentEnvironmentName;

  private void setParameterInternal(String name, String value)
  {
    // The name and value are recorded before any checks, including null ones.
    currentEnvironmentName = name;
    currentEnvironmentValue = value;

    if (name != null)
    {
      // For example, "log.level" passes "level" to setLogging. The full name is still stored as a
      // global parameter.
      if (name.startsWith("log."))
      {
        setLogging(name.substring(4), value);
      }

      // Matching ignores case and treats '_' like '-', so "code_suffix" selects CODE-SUFFIX.
      String normalizedName = name.toUpperCase().replace('_','-');

      if ("CODE-MAPPING".equals(normalizedName))
      {
        supportsCodeMapping = RuntimeEnvironment.isParameterValue(value);
      }

      // Code suffix, mapping and case are static, so setting them in any context changes them for
      // all contexts.
      if ("CODE-SUFFIX".equals(normalizedName))
      {
        codeSuffix = value;

        if (codeSuffix != null && codeSuffix.length() > 0)
        {
          // For example, "acu" becomes ".acu" and sets the ACU flag. An empty or null value clears
          // the flag but is stored as given.
          if (codeSuffix.charAt(0) != '.') codeSuffix = '.' + codeSuffix;
          codeSuffixIsAcu = codeSuffix.equalsIgnoreCase(".acu");
        }
        else
        {
          codeSuffixIsAcu = false;
        }
      }

      if ("CODE-CASE".equals(normalizedName))
      {
        if (value != null)
        {
          codeCase = ConvertData.parseInt(value);
        }
        else
        {
          // A null value resets the case setting to 0.
          codeCase = 0;
        }
      }
    }

    RuntimeEnvironment.setGlobalParameter(name, value);
  }

  /**
   * This method is used to setup an environment parameter.
   *
   * @param name The name of the parameter.
   * @param value The value of the parameter to set.
   */
  public void setParameter(String name, String value)
  {
    if (name != null) name = name.trim();
    if (value != null) value = value.trim();

    // The parameter is set both in the system properties and in the runtime parameters.
    try
    {
      // Properties rejects a null name or value. A null name therefore throws here, is logged, and
      // only the runtime parameter is set. A null value removes the system property instead.
      Properties p = System.getProperties();
      if (value != null)
        p.put(name,value);
      else
        p.remove(name);
     }
    catch(Exception securityException)
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception securityException)");
        securityException.printStackTrace();
      }
    }

    setParameterInternal(name, value);
    // This is the only difference from setEnvironment: variables are reconfigured after the
    // parameter changes.
    Variable.reconfig();
  }

  /**
   * This method is used to determine if a parameter is set or not.
   *
   * @param name The name of the parameter to determine its set state.
   * @return The state of the parameter, set or not.
   */
  public boolean isParameter(String name)
  {
    String value = getParameter(name);
    return RuntimeEnvironment.isParameterValue(value);
  }

  /**
   * This method is used to setup an environment parameter.
   *
   * @param name The name of the parameter.
   * @param value The value of the parameter to set.
   */
  public void setEnvironment(String name, String value)
  {
    if (name != null) name = name.trim();
    if (value != null) value = value.trim();

    // The value is set both in the system properties and in the runtime parameters.
    try
    {
      Properties p = System.getProperties();
      if (value != null)
        p.put(name,value);
      else
        p.remove(name);
     }
    catch(Exception securityException)
    {
      if (LogSetup.IS_LOGGING_INFO)
      {
        LogSetup.LOGGER.info("catch(Exception securityException)");
        securityException.printStackTrace();
      }
    }

    setParameterInternal(name, value);
  }

  public Section getShr() {return shr;}
  public Section getFil() {return fil;}
  public Section getWrk() {return wrk;}
  public Section getCns() {return cns;}
  public Section getScr() {return scr;}
  public Section getCmn() {return cmn;}
  public Section getRpt() {return rpt;}
  public Section getLcl() {return lcl;}
  public Section getLnk() {return lnk;}
  public Section getPrc() {return prc;}

  /**
   * Levels count from 0. A level past the end returns null instead of throwing, e.g. level 2 on a
   * list of size 2.
   */
  public Section getWrk(int level) {return (wrks != null && wrks.size() >= level+1) ? wrks.get(level) : null;}
  public Section getLnk(int level) {return (lnks != null && lnks.size() >= level+1) ? lnks.get(level) : null;}

  public void setShr(Section val) {this.shr = val;}
  public void setFil(Section val) {this.fil = val;}
  public void setWrk(Section val) {this.wrk = val;}
  public void setCns(Section val) {this.cns = val;}
  public void setScr(Section val) {this.scr = val;}
  public void setCmn(Section val) {this.cmn = val;}
  public void setRpt(Section val) {this.rpt = val;}
  public void setLcl(Section val) {this.lcl = val;}
  public void setLnk(Section val) {this.lnk = val;}
  public void setPrc(Section val) {this.prc = val;}

  public void setWrk(Section val, int level)
  {
    if (wrks == null) wrks = new ArrayList<>();
    // grow the list so the level can be set
    while (wrks.size() <= level) wrks.add(null);
    wrks.set(level, val);
  }

  public void setLnk(Section val, int level)
  {
    if (lnks == null) lnks = new ArrayList<>();
    // grow the list so the level can be set
    while (lnks.size() <= level) lnks.add(null);
    lnks.set(level, val);
  }

  /**
   * The fill methods set a section only when none is present, so one inherited from a parent is
   * kept.
   */
  public void fillShr(Section val) {if (shr == null) setShr(val);}
  public void fillFil(Section val) {if (fil == null) setFil(val);}
  public void fillWrk(Section val) {if (wrk == null) setWrk(val);}
  public void fillCns(Section val) {if (cns == null) setCns(val);}
  public void fillScr(Section val) {if (scr == null) setScr(val);}
  public void fillCmn(Section val) {if (cmn == null) setCmn(val);}
  public void fillRpt(Section val) {if (rpt == null) setRpt(val);}
  public void fillLcl(Section val) {if (lcl == null) setLcl(val);}
  public void fillLnk(Section val) {if (lnk == null) setLnk(val);}
}
