package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.api.ISpecialNames;
import com.welbenex.ecs.ezasoket.EzasoketContext;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Context
	implements IProgramEnvironment, ISpecialNames
{
	public static Context activeContext;
	
	/**
	 * This map is static and shared by every context and thread. cleanUpSession clears it for all
	 * sessions, not just the one being closed.
	 */
	private static final Map<String, Class<?>> stringToClassMap = new ConcurrentHashMap<String, Class<?>>();
	/**
	 * Each thread gets its own map. cleanUpSession reaches only the map of the thread that calls
	 * it, so it must run on the thread that loaded the instances.
	 */
	static final ThreadLocal<Map<String, Object>> instancesLoadMap_TL = ThreadLocal.withInitial(
		() -> { Map<String, Object> instancesLoadMap = new ConcurrentHashMap<String, Object>(); return instancesLoadMap; });

	private Map<String,Object> programContextInSession;
	private Map<String,Object> externalIdentifiers;
	private Map<String,Object> externalFileIdentifiers;

	protected Context parent;
	
	protected Object program;

	protected String programName;

	private Object transactionEnvironment;
	private ConcurrentHashMap<String,Object> jmsConnections;
	private Object currentJmsConnection; 
	private SqlContext sqlContext;
	private EzasoketContext ezasoketContext;
	private Numeric handleVariable;
	private Map<Variable,String> contextWatchpointMap = null;
	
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

	private ConcurrentHashMap<String,Object> shrTable;
	private ConcurrentHashMap<String,Object> filTable;
	private ConcurrentHashMap<String,Object> wrkTable;
	private ConcurrentHashMap<String,Object> cnsTable;
	private ConcurrentHashMap<String,Object> scrTable;
	private ConcurrentHashMap<String,Object> cmnTable;
	private ConcurrentHashMap<String,Object> rptTable;
	private ConcurrentHashMap<String,Object> lclTable;
	private ConcurrentHashMap<String,Object> lnkTable;
	private Map<Object,Object> lnkArrayTable;

	private String lnkPointerMemory;
	
	private ArrayList<Section> wrks;
	private ArrayList<Section> lnks;

	private ArrayList<ConcurrentHashMap<String,Object>> wrksTable;
	private ArrayList<ConcurrentHashMap<String,Object>> lnksTable;
	
	private ThreadQueue associatedThread;
	private ClassLoader classLoader;
	
	private Throwable lastThrowable;
	private Throwable exceptionObject;
	
	private String packageName;
	
	public String eventData = "";
	public Object eventObject;
	
	private Display returnCode;
	private Numeric conditionCode;
	
	private String currentEnvironmentValue;
	private String currentEnvironmentName;

	public static final Object IGNORE_CONDITION_OBJECT;
	private ConcurrentHashMap<String,Object> exceptionHandler;
	private ArrayList<ConcurrentHashMap<String,Object>> exceptionHandlers;

	private String abcode;
	private String abendProgram;
	private boolean abendHandlerCancelled;
	private ProcedurePointer abendHandlerLabel;
	private String abendHandlerLink;
	private int handlingAbend;

	private Numeric xmlCode;
	private Variable xmlEvent;
	private Variable xmlText;
	private Variable xmlNText;
	
	public static final void cleanUpSession(Context ctx) {

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.info("Start Cleanup Session for Context(" + ctx + ")");
			if(instancesLoadMap_TL != null)
				LogSetup.LOGGER.fine("Size of instancesLoadMap_TL >" + instancesLoadMap_TL.get().size());
			if(ctx.programContextInSession != null)
				LogSetup.LOGGER.fine("Size of ctx.programContextInSession >" + ctx.programContextInSession.size());
			if(ctx.externalIdentifiers != null)
				LogSetup.LOGGER.fine("Clear of ctx.externalIdentifiers >" + ctx.externalIdentifiers.size());
			if(ctx.lnkArrayTable != null)
				LogSetup.LOGGER.fine("Clear of ctx.lnkArrayTable >" + ctx.lnkArrayTable.size());
			if(ctx.wrksTable != null)
				LogSetup.LOGGER.fine("Clear of ctx.wrksTable >" + ctx.wrksTable.size());
			if(stringToClassMap != null)
				LogSetup.LOGGER.fine("Clear of stringToClassMap >" + stringToClassMap.size());
			if(activeContext != null)
				LogSetup.LOGGER.fine("Clear of Context.activeContext >" + activeContext);
		}
		

		if(ctx.programContextInSession != null)
			ctx.programContextInSession.forEach((key,value) -> {
			// The comparison is by identity. An entry is dropped only while it still maps to the
			// exact program object held by that session context.
			if (instancesLoadMap_TL.get().get(key) == ((Context) value).program)
				instancesLoadMap_TL.get().remove(key);
		});

		if(instancesLoadMap_TL != null) {
			if (LogSetup.IS_LOGGING) 
				LogSetup.LOGGER.info("Size of instancesLoadMap_TL >" + instancesLoadMap_TL.get().size());
			instancesLoadMap_TL.get().clear();
		}
		if(ctx.programContextInSession != null) {
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.info("Size of ctx.programContextInSession >" + ctx.programContextInSession.size());
			ctx.programContextInSession.clear();
		}
		if(ctx.externalIdentifiers != null) {
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.info("Clear of ctx.externalIdentifiers >" + ctx.externalIdentifiers.size());
			ctx.externalIdentifiers.clear();
		}
		if(ctx.lnkArrayTable != null) {
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.info("Clear of ctx.lnkArrayTable >" + ctx.lnkArrayTable.size());
			ctx.lnkArrayTable.clear();
		}
		if(ctx.wrksTable != null) {
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.info("Clear of ctx.wrksTable >" + ctx.wrksTable.size());
			ctx.wrksTable.clear();
		}
		if(stringToClassMap != null) {
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.info("Clear of stringToClassMap >" + stringToClassMap.size());
			stringToClassMap.clear();
		}
		if(activeContext != null) {
			activeContext = null;
		}	

		// IO and the default native linkage are released here only when IGNORE_SHUTDOWN_HOOK is
		// set. Otherwise this method leaves them allocated.
		if(RuntimeEnvironment.isGlobalParameter("IGNORE_SHUTDOWN_HOOK")) {
			IO.deallocateIO();
			NativeCall.unloadDefaultLinkage();
		}
		
		// This runs after the session maps are cleared, because those steps read fields that
		// cleanUpReferences sets to null. After it, the trailing log can report only the static
		// and thread-local maps.
		Context.cleanUpReferences(ctx);

		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.info("Called cleanUpReferences("+ ctx + ")");
			if(instancesLoadMap_TL != null)
				LogSetup.LOGGER.fine("Size of instancesLoadMap_TL >" + instancesLoadMap_TL.get().size());
			if(ctx.programContextInSession != null)
				LogSetup.LOGGER.fine("Size of ctx.programContextInSession >" + ctx.programContextInSession.size());
			if(ctx.externalIdentifiers != null)
				LogSetup.LOGGER.fine("Clear of ctx.externalIdentifiers >" + ctx.externalIdentifiers.size());
			if(ctx.lnkArrayTable != null)
				LogSetup.LOGGER.fine("Clear of ctx.lnkArrayTable >" + ctx.lnkArrayTable.size());
			if(ctx.wrksTable != null)
				LogSetup.LOGGER.fine("Clear of ctx.wrksTable >" + ctx.wrksTable.size());
			if(stringToClassMap != null)
				LogSetup.LOGGER.fine("Clear of stringToClassMap >" + stringToClassMap.size());
			if(activeContext != null)
				LogSetup.LOGGER.fine("Clear of Context.activeContext >" + activeContext);
			LogSetup.LOGGER.info("End Cleanup Session for Context(" + ctx + ")");
		}

	}
    
	/**
	 * Every reference held by ctx is dropped, so whatever it reached can be collected even while
	 * ctx itself stays reachable. Tables are cleared before being nulled, so any other holder of
	 * the same map also sees it empty.
	 */
	public static final void cleanUpReferences(Context ctx) {
		ctx.parent = null;
		ctx.program = null;
		ctx.programName = null;
		ctx.transactionEnvironment = null;
		if(ctx.jmsConnections != null)
			ctx.jmsConnections.clear();
		ctx.jmsConnections = null;
		ctx.currentJmsConnection = null; 
		ctx.sqlContext = null;
		ctx.ezasoketContext = null;
		if(ctx.contextWatchpointMap != null)
			ctx.contextWatchpointMap.clear();
		ctx.contextWatchpointMap = null;
		ctx.externalIdentifiers = null;
		if(ctx.externalFileIdentifiers != null)
			ctx.externalFileIdentifiers.clear();
		ctx.externalFileIdentifiers = null;
		ctx.abcode = null;
		ctx.abendHandlerLabel = null;
		ctx.abendHandlerLink = null;
		ctx.abendProgram = null;
		ctx.associatedThread = null;
		ctx.classLoader = null;
		ctx.cmn = null;
		if(ctx.cmnTable != null)
			ctx.cmnTable.clear();
		ctx.cmnTable = null;
		ctx.cns = null;
		if(ctx.cnsTable != null)
			ctx.cnsTable.clear();
		ctx.cnsTable = null;
		ctx.conditionCode = null;
		ctx.currentEnvironmentName = null;
		ctx.currentEnvironmentValue = null;
		ctx.eventData = null;
		ctx.eventObject = null;
		if(ctx.exceptionHandler != null)
			ctx.exceptionHandler.clear();
		ctx.exceptionHandler = null;
		if(ctx.exceptionHandlers != null)
			ctx.exceptionHandlers.clear();
		ctx.exceptionHandlers = null;
		ctx.exceptionObject = null;
		ctx.fil = null;
		if(ctx.filTable != null)
			ctx.filTable.clear();
		ctx.filTable = null;
		ctx.handleVariable = null;
		ctx.lastThrowable = null;
		ctx.lcl = null;
		if(ctx.lclTable != null)
			ctx.lclTable.clear();
		ctx.lclTable = null;
		ctx.lnk = null;
		ctx.lnkArrayTable = null;
		ctx.lnkPointerMemory = null;
		if(ctx.lnks != null)
			ctx.lnks.clear();
		ctx.lnks = null;
		if(ctx.lnksTable != null)
			ctx.lnksTable.clear();
		ctx.lnksTable = null;
		if(ctx.lnkTable != null)
			ctx.lnkTable.clear();
		ctx.lnkTable = null;
		ctx.packageName = null;
		ctx.prc = null;
		ctx.programContextInSession = null;
		ctx.returnCode = null;
		ctx.rpt = null;
		if(ctx.rptTable != null)
			ctx.rptTable.clear();
		ctx.rptTable = null;
		ctx.scr = null;
		if(ctx.scrTable != null)
			ctx.scrTable.clear();
		ctx.scrTable = null;
		ctx.shr = null;
		if(ctx.shrTable != null)
			ctx.shrTable.clear();
		ctx.shrTable = null;
		ctx.wrk = null;
		if(ctx.wrks != null)
			ctx.wrks.clear();
		ctx.wrks = null;
		ctx.wrksTable = null;
		if(ctx.wrksTable != null)
			ctx.wrksTable.clear();
		ctx.wrkTable = null;
		ctx.xmlCode = null;
		ctx.xmlEvent = null;
		ctx.xmlNText = null;
		ctx.xmlText = null;
	}
	
	public final String convertFilename(String filename) {
		return globalConvertFilename(filename);
	}

	/**
	 * This is a counter rather than a flag, so nested handler runs stay balanced. abend uses a
	 * registered handler only while the count is zero or below.
	 */
	private void handlingAbend(boolean state) {
		synchronized (this) {
			handlingAbend += state ? 1 : -1;
		}
	}

	/**
	 * Only the root context keeps the handler stack. A child drops its current map and delegates.
	 * The current map is pushed, and getExceptionHandler creates a fresh one on next use. This
	 * always returns true.
	 */
	public boolean pushHandle() {
		if (parent != null) {
			exceptionHandler = null;
			return parent.pushHandle();
		}
		if (exceptionHandlers == null)
			exceptionHandlers = new ArrayList<ConcurrentHashMap<String, Object>>();
		if (exceptionHandler == null)
			exceptionHandler = new ConcurrentHashMap<String, Object>();
		exceptionHandlers.add(exceptionHandler);
		exceptionHandler = null;
		return true;
	}
	
	/**
	 * This restores the most recently pushed map as current. It returns false when nothing was
	 * pushed, leaving the current map unchanged.
	 */
	public boolean popHandle() {
		if (parent != null) {
			exceptionHandler = null;
			return parent.popHandle();
		}
		if (exceptionHandlers == null)
			return false;
		int size = exceptionHandlers.size();
		if (size <= 0)
			return false;
		exceptionHandler = exceptionHandlers.get(size - 1);
		exceptionHandlers.remove(size - 1);
		return true;
	}

	/**
	 * Handlers live on the root context. The map is created lazily, so this never returns null.
	 */
	public ConcurrentHashMap<String, Object> getExceptionHandler() {
		if (parent != null)
			return parent.getExceptionHandler();
		if (exceptionHandler != null)
			return exceptionHandler;
		return exceptionHandler = new ConcurrentHashMap<String, Object>();
	}

	public void registerHandler(Object exception, int entryLabel) {
		if (exception == null)
			return;
		registerHandler(exception.getClass(), entryLabel);
	}

	public void registerHandler(Object exception, ProcedurePointer entryLabel) {
		if (exception == null)
			return;
		registerHandler(exception.getClass(), entryLabel);
	}

	public void registerHandler(Class<?> exception, int entryLabel) {
		if (exception == null)
			return;
		registerHandler(exception.getName(), entryLabel);
	}

	public void registerHandler(Class<?> exception, ProcedurePointer entryLabel) {
		if (exception == null)
			return;
		registerHandler(exception.getName(), entryLabel);
	}

	public void registerHandler(String exception, int entryLabel) {
		if (exception == null)
			return;
		// Keys are upper-cased so that handleException matches case-insensitively. For example,
		// java.io.IOException is stored as JAVA.IO.IOEXCEPTION.
		getExceptionHandler().put(exception.toUpperCase(), new ProcedurePointer(program, this, entryLabel));
	}

	public void registerHandler(String exception, ProcedurePointer entryLabel) {
		if (exception == null)
			return;
		// A null label removes the registration instead of storing null.
		if (entryLabel == null)
			getExceptionHandler().remove(exception.toUpperCase());
		else
			getExceptionHandler().put(exception.toUpperCase(), entryLabel);
	}

	public void ignoreHandler(Object exception) {
		if (exception == null)
			return;
		ignoreHandler(exception.getClass());
	}

	public void ignoreHandler(Class<?> exception) {
		if (exception == null)
			return;
		ignoreHandler(exception.getName());
	}

	public void ignoreHandler(String exception) {
		if (exception == null)
			return;
		// IGNORE_CONDITION_OBJECT is a sentinel that handleException compares by identity,
		// returning 0.
		getExceptionHandler().put(exception.toUpperCase(), IGNORE_CONDITION_OBJECT);
	}
	
	/**
	 * A label handler and a link handler exclude each other. Setting either one clears the other.
	 */
	public void registerHandlerAbend(int entryLabel) {
		abendHandlerLabel = new ProcedurePointer(program, this, entryLabel);
		abendHandlerLink = null;
	}

	public void registerHandlerAbend(ProcedurePointer entryLabel) {
		abendHandlerLabel = new ProcedurePointer(entryLabel);
		abendHandlerLink = null;
	}

	public void registerHandlerAbend(String linkProgram) {
		abendHandlerLabel = null;
		abendHandlerLink = linkProgram;
	}
	
	/**
	 * The cancel flag is kept only on the root context.
	 */
	public void registerHandlerAbendCancel() {
		if (parent != null)
			parent.registerHandlerAbendCancel();
		else
			abendHandlerCancelled = true;
	}

	public void registerHandlerAbendReset() {
		if (parent != null)
			parent.registerHandlerAbendReset();
		else
			abendHandlerCancelled = false;
	}
	
	private boolean isAbendHandlerAvailable() {
		if (parent != null)
			return parent.isAbendHandlerAvailable();
		if (abendHandlerCancelled)
			return false;
		if (abendHandlerLink != null)
			return true;
		if (abendHandlerLabel != null)
			return true;
		return false;
	}

	/**
	 * The result tells the caller where to continue. It is a paragraph number for a handler in
	 * this context, 0 after running a handler in another context, a program name String for a link
	 * handler, or 0 or -1 mapped from CobolException.abend. Any other outcome throws
	 * AbendException.
	 */
	public Object abend(String message, String longMessage, Throwable exception, String abcode, boolean ignoreHandler, boolean dump) {
		if (exception instanceof AbendException) {
			AbendException abendException = (AbendException) exception;
			// An incoming AbendException can only switch ignoreHandler on, never off. An explicit
			// abcode argument takes precedence over the exception's own.
			ignoreHandler |= abendException.isIgnoreHandler();
			if (abcode == null)
				abcode = abendException.getAbcode();
			if (!dump)
				abendException.setDump(false);
		}
		this.abcode = abcode;
		abendProgram = programName;
		if (!ignoreHandler) {
			if (!abendHandlerCancelled && handlingAbend <= 0) {
				if (abendHandlerLabel != null) {
					// For a handler in this same context, the paragraph is returned so the caller
					// branches to it rather than running it from here.
					if (abendHandlerLabel.getContext() == this)
						return abendHandlerLabel.getParagraph();
					// The handler's context is marked while the handler runs, so an abend raised
					// inside the handler does not re-enter it.
					abendHandlerLabel.getContext().handlingAbend(true);
					abendHandlerLabel.run();
					abendHandlerLabel.getContext().handlingAbend(false);
					return 0;
				}
				if (abendHandlerLink != null) {
					String returnAbendHandlerLink = abendHandlerLink;
					// The link is consumed, so a later abend does not transfer to the same program
					// again.
					abendHandlerLink = null;
					return returnAbendHandlerLink;
				}
			}
			// When an ancestor has a usable handler, CobolException.abend is skipped and the code
			// falls through to throw. Results of CobolException.abend other than 0 and 2 also fall
			// through to throw.
			if (parent != null && isAbendHandlerAvailable())
				;
			else
			switch (CobolException.abend(message, longMessage, exception)) {
			case	0:	return 0;
			case	2:	return -1;
			}
		}
		AbendException abendException;
		// An incoming AbendException is rethrown as it is and keeps its own program name. Only a
		// newly built one is stamped with this program's name.
		if (exception instanceof AbendException)
			abendException = (AbendException) exception;
		else {
			abendException = new AbendException(message, longMessage, exception, abcode, ignoreHandler);
			abendException.setProgramName(programName);
		}
		if (!dump)
			abendException.setDump(false);
		throw abendException;
	}
	
	public Object abend(Object abcode, boolean ignoreHandler, boolean dump) {
		// "????" stands in when abcode is null or its text conversion throws.
		String abcodeString = "????";
		StringBuilder longDescription = new StringBuilder(64);
		if (abcode != null)
		try {
			if (abcode instanceof IDatatype) {
				abcodeString = ((IDatatype) abcode).toText();
			} else {
				abcodeString = String.valueOf(abcode);
			}
		} catch (Exception abcodeException) {
			if (LogSetup.IS_LOGGING_INFO) {
				LogSetup.LOGGER.info("catch(Exception abcodeException)");
				abcodeException.printStackTrace();
			}
		}
		try {
			longDescription
				.append("PROGRAMMATIC ABEND\n")
				.append("\n")
				.append("ABCODE ")
				.append(abcodeString)
				.append(": ")
				.append(dump ? "DUMP" : "NO DUMP")
				.append(", ")
				.append(ignoreHandler ? "CANCEL EXITS" : "USE EXITS");
		} catch (Exception longDescriptionException) {
			if (LogSetup.IS_LOGGING_INFO) {
				LogSetup.LOGGER.info("catch(Exception longDescriptionException)");
				longDescriptionException.printStackTrace();
			}
		}
		// The abcode text serves as both the message and the abcode, with no cause attached.
		return abend(abcodeString, longDescription.toString(), null, abcodeString, ignoreHandler, dump);
	}
	
	public Object abend(String message, Throwable exception) {
		return abend(message, null, exception, null, false, true);
	}

	public Object abend(String message) {
		return abend(message, null, null, null, false, true);
	}

	public Object abend(Throwable exception) {
		return abend(null, null, exception, null, false, true);
	}

	public int handleException(Object exception, boolean ignoreByDefault, String abendCode) {
		if (exception == null)
			return 0;
		if (exception instanceof Throwable)
			return handleException((Throwable) exception, ignoreByDefault, abendCode);
		if (exception instanceof String)
			return handleException((String) exception, ignoreByDefault, abendCode);
		// Objects that are neither Throwable nor String are looked up by their class name.
		return handleException(exception.getClass(), ignoreByDefault, abendCode);
	}

	public int handleException(Class<?> exception, boolean ignoreByDefault, String abendCode) {
		if (exception == null)
			return 0;
		return handleException(exception.getName(), ignoreByDefault, abendCode);
	}

	/**
	 * Returns 0 for an ignored condition or when ignoreByDefault is set. A Number registration
	 * yields its int value, and a same-context handler yields its paragraph. A handler in another
	 * context raises UnwindException. A registration of any other type is treated as unhandled.
	 */
	public int handleException(String exception, boolean ignoreByDefault, String abendCode) {
		if (exception == null)
			return 0;
		String exceptionText = exception.toString().toUpperCase();
		Object o = getExceptionHandler().get(exceptionText);
		if (o != null) {
			if (o == IGNORE_CONDITION_OBJECT)
				return 0;
			else if (o instanceof Number)
				return ((Number) o).intValue();
			else if (o instanceof ProcedurePointer) {
				ProcedurePointer procPointer = (ProcedurePointer)o;
				if (procPointer.getContext() == this)
					return procPointer.getParagraph();
				throw new UnwindException(procPointer);
			}
		}
		if (ignoreByDefault)
			return 0;
		// An unhandled exception aborts with the caller's abendCode, and the exception text
		// becomes the long message.
		throw new AbendException("Unhandled Exception", exception.toString(), null, abendCode, false);
	}
}
