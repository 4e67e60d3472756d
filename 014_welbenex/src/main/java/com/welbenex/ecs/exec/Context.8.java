package com.welbenex.ecs.exec;
import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IModule;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.api.ISpecialNames;
import com.welbenex.ecs.sql.CobolSqlStatusCodes;
import com.welbenex.etp.transaction.exception.AIDException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

public class Context implements IProgramEnvironment, ISpecialNames
{
  public static Context initialContext = null;
  public static Context activeContext;
  public static boolean ExternalsSessionSafe = true;
  private Object transactionEnvironment;
  private ConcurrentHashMap<String, Object> jmsConnections;
  private Object currentJmsConnection;
  private Numeric handleVariable;
  public CobolSqlStatusCodes cobolSqlStatusCodes;
  public static final Object IGNORE_CONDITION_OBJECT;
  private static final boolean HANDLE_ERROR_CATCHALL_ON;

  /** error code and program id of program where an abend occurred */
  private String abcode;
  private String abendProgram;

  private Numeric xmlCode;
  private Variable xmlEvent;
  private Variable xmlText;
  private Variable xmlNText;

  /** codes for program call failures */
  private static int callLastFailed;
  private static int callPriorFailed;

  /**
   * Handlers are looked up in a fixed order: the exception object itself, then its upper-cased
   * text, then DSIDERR for FILENOTFOUND, then **ANYKEY, then ERROR when the catch-all is on. A
   * result of 0 means carry on, a Number is returned as is, and a procedure pointer either gives a
   * paragraph or unwinds.
   */
  public int handleException(Throwable exception, boolean ignoreByDefault, String abendCode) throws AbendException
  {
    if (exception == null)
    {
      return 0;
    }

    // found exact exception
    Object o = getExceptionHandler().get(exception);
    if (o != null)
    {
      if (o == IGNORE_CONDITION_OBJECT)
      {
        return 0;
      }
      else if (o instanceof Number)
      {
        return ((Number)o).intValue();
      }
      else if (o instanceof ProcedurePointer)
      {
        ProcedurePointer procPointer = (ProcedurePointer)o;
        if (procPointer.getContext() == this)
        {
          // if pointed to a different context then must unwind
          return procPointer.getParagraph();
        }
        else
        {
          throw new UnwindException(procPointer);
        }
      }
    }

    // An AbendException is rethrown only after the exact-object lookup, so an abend registered by
    // object can still be caught. Name-based handlers never see it.
    if (exception instanceof AbendException)
    {
      throw (AbendException)exception;
    }

    // try by name
    String exceptionText = exception.toString().toUpperCase();
    Object o2 = null;

    o2 = getExceptionHandler().get(exceptionText);

    if (o2 == null)
    {
      if ("FILENOTFOUND".equalsIgnoreCase(exceptionText))
      {
        o2 = getExceptionHandler().get("DSIDERR");
      }
    }

    Object anyKey = getExceptionHandler().get("**ANYKEY");

    // **ANYKEY stands in for any unmatched condition except *ENTER, which falls through to the
    // catch-all or the default.
    if (o2 == null
        && anyKey != null
        && !exceptionText.equalsIgnoreCase("*ENTER"))
    {
      o2 = anyKey;
    }

    boolean isCatchAll = false;

    if (HANDLE_ERROR_CATCHALL_ON)
    {
      if (o2 == null)
      {
        isCatchAll = true;
        o2 = getExceptionHandler().get("ERROR");
      }
    }

    // an AID key without its own handler is ignored
    if (isCatchAll
        && exception instanceof AIDException)
    {
      return 0;
    }

    if (o2 != null)
    {
      if (o2 == IGNORE_CONDITION_OBJECT)
      {
        return 0;
      }
      else if (o2 instanceof Number)
      {
        return ((Number)o2).intValue();
      }
      else if (o2 instanceof ProcedurePointer)
      {
        ProcedurePointer procPointer2 = (ProcedurePointer)o2;

        if (procPointer2.getContext() == this)
        {
          // if pointed to a different context then must unwind
          return procPointer2.getParagraph();
        }
        else
        {
          throw new UnwindException(procPointer2);
        }
      }
    }

    // With no handler at all, the caller chooses between ignoring (0) and abending with the
    // supplied abend code.
    if (ignoreByDefault)
    {
      return 0;
    }

    throw new AbendException("Unhandled Exception", exception.getMessage(), exception, abendCode, false);
  }

  public boolean assign(String name, Object dataArea)
  {
    if (name == null)
    {
      return false;
    }

    // Returns true only for the special registers handled here. dataArea must be an IDatatype.
    // ABCODE and ORGABCODE both report the same stored code, as four blanks when none is set.
    if (name.equals("ABCODE"))
    {
      ((IDatatype)dataArea).fromText(abcode != null ? abcode : "    ");
      return true;
    }
    else if (name.equals("ORGABCODE"))
    {
      ((IDatatype)dataArea).fromText(abcode != null ? abcode : "    ");
      return true;
    }
    else if (name.equals("ABDUMP"))
    {
      // This is a one-byte flag: 0xFF when a non-blank abend code is present, otherwise 0x00.
      byte[] data = new byte[] { (abcode != null && abcode.trim().length() != 0) ? (byte)0xFF : (byte)0x00 };
      ((IDatatype)dataArea).fromByteArray(data);
      return true;
    }
    else if (name.equals("ABPROGRAM"))
    {
      ((IDatatype)dataArea).fromText(abendProgram != null ? abendProgram : "        ");
      return true;
    }
    return false;
  }

  public static final String getStandardAlphabet(String name)
  {
    if (name == null)
    {
      return null;
    }
    // Only EBCDIC is recognised; it uses the codepage from the ebcdic_codepage global parameter.
    // Any other name gives null.
    if (name.equalsIgnoreCase("EBCDIC"))
    {
      String ebcdicCodepage = RuntimeEnvironment.getGlobalParameter("ebcdic_codepage");
      return CodePageCollation.getCodepageCollation(Codepage.parseCodepage(ebcdicCodepage));
    }
    return null;
  }

  public static final boolean always()
  {
    return true;
  }

  public static final boolean never()
  {
    return false;
  }

  public void setXmlEvent(String value)
  {
    this.xmlEvent = new Variable(value);
  }

  /**
   * XML-NTEXT is given the same Variable object, so a change made through either register shows in
   * both.
   */
  public void setXmlText(String value)
  {
    this.xmlText = new Variable(value);
    this.xmlNText = this.xmlText;
  }

  void resetXmlSpecialRegisters()
  {
    this.xmlCode = null;
    this.xmlEvent = null;
    this.xmlText = null;
    this.xmlNText = null;
  }

  /**
   * Processing continues while the code is unset or zero; any nonzero value stops it.
   */
  boolean shouldContinueXmlProcessing()
  {
    if (xmlCode == null)
    {
      return true;
    }
    else if (xmlCode.toInt() == 0)
    {
      return true;
    }
    return false;
  }

  /**
   * The register is created on first access. The length and int getters below report 0 instead of
   * creating it.
   */
  public Numeric getXmlCode()
  {
    if (xmlCode == null)
    {
      xmlCode = new Numeric();
    }
    return xmlCode;
  }

  public int getXmlInt()
  {
    if (xmlCode == null)
    {
      return 0;
    }
    return xmlCode.toInt();
  }

  public Variable getXmlEvent()
  {
    if (xmlEvent == null)
    {
      xmlEvent = new Variable();
    }
    return xmlEvent;
  }

  public int getXmlEventLength()
  {
    return xmlEvent != null ? xmlEvent.length() : 0;
  }

  public Variable getXmlText()
  {
    if (xmlText == null)
    {
      xmlText = new Variable();
    }
    return xmlText;
  }

  public int getXmlTextLength()
  {
    return xmlText != null ? xmlText.length() : 0;
  }

  public Variable getXmlNText()
  {
    if (xmlNText == null)
    {
      xmlNText = new Variable();
    }
    return xmlNText;
  }

  public int getXmlNTextLength()
  {
    return xmlNText != null ? xmlNText.length() : 0;
  }

  public static final int getCallFailCode()
  {
    return callLastFailed;
  }

  public static final int getCallPriorFailCode()
  {
    return callPriorFailed;
  }

  /**
   * The old last code moves to the prior slot. For example, setting 1 then 6 gives a last code of
   * 6 and a prior code of 1. Both are static, so they are shared by all contexts.
   */
  public static final void setCallFailCode(int value)
  {
    callPriorFailed = callLastFailed;
    callLastFailed = value;
  }

  public static final String getCallFailMessage()
  {
    return getCallFailMessage(getCallFailCode());
  }

  public static final String getCallFailMessage(int callLastFailed)
  {

    switch (callLastFailed)
    {
    case 0:
      return "OK";

    case 1:
      return "Program file missing or inaccessible";

    case 2:
      return "File not a COBOL program";

    case 3:
      return "Corrupted program file";

    case 4:
      return "Inadequate memory available to load program";

    case 5:
      return "Unsupported object code version number";

    case 6:
      return "Recursive call of a program";

    default:
      break;
    }
    return "Unknown Error";
  }

  /**
   * When the transaction environment is an IEnvironment it serves get, put and remove. Otherwise
   * keys become trimmed strings into the global parameters.
   */
  @Override
  public Object get(Object key)
  {
    Object result = null;
    if (transactionEnvironment instanceof com.welbenex.ecs.api.IEnvironment)
    {
      result = ((com.welbenex.ecs.api.IEnvironment)transactionEnvironment).get(key);
      return result;
    }
    return RuntimeEnvironment.getGlobalParameter(String.valueOf(key).trim());
  }

  @Override
  public Object put(Object key, Object value)
  {
    Object result = null;
    if (transactionEnvironment instanceof com.welbenex.ecs.api.IEnvironment)
    {
      ((com.welbenex.ecs.api.IEnvironment)transactionEnvironment).put(key, value);
      // The delegated path returns null, not the previous value.
      return result;
    }
    String valueString = (value != null ? String.valueOf(value).trim() : null);
    RuntimeEnvironment.setGlobalParameter(String.valueOf(key).trim(), valueString);
    return value;
  }

  @Override
  public Object remove(Object key)
  {
    Object result = null;
    if (transactionEnvironment instanceof com.welbenex.ecs.api.IEnvironment)
    {
      result = ((com.welbenex.ecs.api.IEnvironment)transactionEnvironment).remove(key);
      return result;
    }
    // Removing from global parameters sets the value to null and always returns null.
    RuntimeEnvironment.setGlobalParameter(String.valueOf(key).trim(), null);
    return null;
  }

  @Override
  public Object getJDBCConnection(String name)
  {
    if (transactionEnvironment != null)
    {
      try
      {
        // getDeclaredMethod finds only a method declared on the runtime class itself, not an
        // inherited one. Any reflective failure falls back to the SQL context.
        Method m = transactionEnvironment.getClass().getDeclaredMethod("getSqlConnection", String.class);
        Object jdbcConnection = m.invoke(transactionEnvironment, name);
        if (jdbcConnection != null)
        {
          try
          {
            // A failure to register is only logged; the connection is still returned.
            getSqlContext().setConnection(name, jdbcConnection);
          }
          catch (SQLException e2)
          {
            if (LogSetup.IS_LOGGING_INFO)
            {
              LogSetup.LOGGER.info("catch (SQLException e2)");
              e2.printStackTrace();
            }
          }

          return jdbcConnection;
        }
      }
      catch (SecurityException e1)
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch (SecurityException e1)");
          e1.printStackTrace();
        }
      }
      catch (IllegalArgumentException e1)
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch (IllegalArgumentException e1)");
          e1.printStackTrace();
        }
      }
      catch (NoSuchMethodException e1)
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch (NoSuchMethodException e1)");
          e1.printStackTrace();
        }
      }
      catch (IllegalAccessException e1)
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch (IllegalAccessException e1)");
          e1.printStackTrace();
        }
      }
      catch (InvocationTargetException e1)
      {
        if (LogSetup.IS_LOGGING_INFO)
        {
          LogSetup.LOGGER.info("catch (InvocationTargetException e1)");
          e1.printStackTrace();
        }
      }
    }
    try
    {
      // The SQL context lookup is used when reflection is unavailable or returns null.
      // SQLException here yields null.
      return getSqlContext().getConnection(name);
    }
    catch (SQLException e)
    {
      return null;
    }

  }

  @Override
  public void setJDBCConnection(String name, Object con) throws Exception
  {
    if (name == null)
    {
      // A null name sets the default connection; a named one goes through connect.
      getSqlContext().setConnection(con);
    }
    else
    {
      getSqlContext().connect(name, con, null, null, null, null);
    }
  }

  @Override
  public Object getJMSConnection(String name)
  {
    // A null name addresses the current connection; names address the lazily created map.
    if (name == null)
    {
      return this.currentJmsConnection;
    }
    else if (this.jmsConnections == null)
    {
      return null;
    }
    else
    {
      return this.jmsConnections.get(name);
    }
  }

  @Override
  public void setJMSConnection(String name, Object con) throws Exception
  {
    if (name == null)
    {
      this.currentJmsConnection = con;
    }
    else
    {
      if (this.jmsConnections == null)
      {
        this.jmsConnections = new ConcurrentHashMap<String, Object>();
      }
      // ConcurrentHashMap rejects null values, so a null connection removes the name instead.
      if (con == null)
      {
        this.jmsConnections.remove(name);
      }
      else
      {
        this.jmsConnections.put(name, con);
      }
    }

  }

  /**
   * Screen-related registers live in the working data under fixed keys. The int overloads use
   * getWrkData(n) instead of the default.
   */
  @Override
  public IDatatype getCursor()
  {
    return (IDatatype)this.getWrkData().get("cursor");
  }

  public void setCursor(IDatatype cursor)
  {
    this.getWrkData().put("cursor", cursor);
  }

  public IDatatype getCursor(int n)
  {
    return (IDatatype)this.getWrkData(n).get("cursor");
  }

  public void setCursor(IDatatype cursor, int n)
  {
    this.getWrkData(n).put("cursor", cursor);
  }

  @Override
  public IDatatype getCrtStatus()
  {
    return (IDatatype)this.getWrkData().get("crt_status");
  }

  public void setCrtStatus(IDatatype crtStatus)
  {
    this.getWrkData().put("crt_status", crtStatus);
  }

  public IDatatype getCrtStatus(int n)
  {
    return (IDatatype)this.getWrkData(n).get("crt_status");
  }

  public void setCrtStatus(IDatatype crtStatus, int n)
  {
    this.getWrkData(n).put("crt_status", crtStatus);
  }

  @Override
  public IDatatype getEventStatus()
  {
    return (IDatatype)this.getWrkData().get("event_status");
  }

  public void setEventStatus(IDatatype eventStatus)
  {
    this.getWrkData().put("event_status", eventStatus);
  }

  public IDatatype getEventStatus(int n)
  {
    return (IDatatype)this.getWrkData(n).get("event_status");
  }

  public void setEventStatus(IDatatype eventStatus, int n)
  {
    this.getWrkData(n).put("event_status", eventStatus);
  }

  @Override
  public IDatatype getScreenControl()
  {
    return (IDatatype)this.getWrkData().get("screen_control");
  }

  public void setScreenControl(IDatatype screenControl)
  {
    this.getWrkData().put("screen_control", screenControl);
  }

  public IDatatype getScreenControl(int n)
  {
    return (IDatatype)this.getWrkData(n).get("screen_control");
  }

  public void setScreenControl(IDatatype screenControl, int n)
  {
    this.getWrkData(n).put("screen_control", screenControl);
  }

  @Override
  public IModule getModule(String moduleName)
  {
    return null;
  }

  public Numeric getHandleVariable()
  {
    return handleVariable;
  }

  public void setHandleVariable(Numeric handleVariable)
  {
    this.handleVariable = handleVariable;
  }

  public static void setSessionSafe(boolean externalsSessionSafe)
  {
    ExternalsSessionSafe = externalsSessionSafe;
  }

  public static Context getActiveContext()
  {
    return activeContext;
  }

  public static void setActiveContext(Context activeContext)
  {
    // the first context ever activated is remembered as the initial one
    if (initialContext == null)
    {
      initialContext = activeContext;
    }
    Context.activeContext = activeContext;
  }

  public void cobolSqlCodesInit(Variable state, DisplayP code)
  {
    // Only the first call takes effect; later state and code arguments are ignored.
    if (cobolSqlStatusCodes == null)
    {
      cobolSqlStatusCodes = new CobolSqlStatusCodes(state, code);
    }
  }

  public SqlCursor getSqlCursor(String name) throws SQLException
  {
    SqlCursor sqlCursor = null;
    try
    {
      sqlCursor = getSqlContext().getCursors().getCursor(name);
      if (sqlCursor == null)
      {
        throw new SQLException("Elastic COBOL SQL: 24000: Invalid cursor name", "24000");
      }
    }
    catch (SQLException e)
    {
    }
    return sqlCursor;
  }

  public void handleSqlExceptions(Throwable e)
  {
    // cobolSqlCodesInit must have run first, because this uses the object it creates.
    cobolSqlStatusCodes.sqlThrowableException(e, -1, -1, -1, this);
  }

}
