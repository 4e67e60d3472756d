package com.welbenex.ecs.exec;
import com.welbenex.ecs.api.IProgramEnvironment;
import com.welbenex.ecs.api.ISpecialNames;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Context implements IProgramEnvironment, ISpecialNames {
	
	/**
	 * Shared by every Context and every thread; entries are never removed here, so a class once
	 * resolved for a name is reused from then on.
	 */
	private static final Map<String, Class<?>> stringToClassMap = new ConcurrentHashMap<String, Class<?>>();
	/**
	 * Per-thread map from global program name to the latest instance loaded on that thread.
	 * Loading the same name again replaces the entry, and other threads never see it.
	 */
	static final ThreadLocal<Map<String, Object>> instancesLoadMap_TL = ThreadLocal.withInitial(() -> {
		// each thread gets its own map of loaded program instances
		Map<String, Object> instancesLoadMap = new ConcurrentHashMap<String, Object>();
		return instancesLoadMap;
	});
	
	private Map<String, Object> programContextInSession;
	protected Object program;
	protected String programName;
	
	protected boolean entryPointsDeclared;
	
	private SqlContext sqlContext;
	
	// reserved sections of model data
	private Section shr, fil, wrk; // metadata 
	private Section cns, scr, cmn, rpt, lcl, lnk; // metadata
	
	// handling of reserved section data
	private ConcurrentHashMap<String, Object> shrTable, filTable, wrkTable; // data by section
	private ConcurrentHashMap<String, Object> cnsTable, scrTable, cmnTable, rptTable, lclTable, lnkTable; // data by section
	private Map<Object, Object> lnkArrayTable; // link pointers: child to parent
	private String lnkPointerMemory; // link pointers: internal memory for linked data
	
	// indexed array (as a list) of indexed sections, may be either wrk or lnk sections
	private ArrayList<Section> wrks; // indexed work sections
	private ArrayList<Section> lnks; // indexed link sections
	private ArrayList<ConcurrentHashMap<String,Object>> wrksTable; // indexed work memory
	private ArrayList<ConcurrentHashMap<String,Object>> lnksTable; // indexed link memory
	
	private boolean programIsCalled;
	
	private String packageName;
	
	private Display returnCode;
	
	
	/**
	 * Sets slot n only when the list is absent, too short or holds null there; an existing section
	 * at n is kept.
	 */
	public void fillWrk(Section val, int n) {
		if ((wrks == null) || (wrks.size() < n + 1) || (wrks.get(n) == null)) {
			setWrk(val, n);
		}
	}

	/**
	 * Sets slot n only when the list is absent, too short or holds null there; an existing section
	 * at n is kept.
	 */
	public void fillLnk(Section val, int n) {
		if ((lnks == null) || (lnks.size() < n + 1) || (lnks.get(n) == null)) {
			setLnk(val, n);
		}
	}

	public boolean isShr() {
		return (shr != null);
	}

	public boolean isFil() {
		return (fil != null);
	}

	public boolean isWrk() {
		return (wrk != null);
	}

	public boolean isCns() {
		return (cns != null);
	}

	public boolean isScr() {
		return (scr != null);
	}

	public boolean isCmn() {
		return (cmn != null);
	}

	public boolean isRpt() {
		return (rpt != null);
	}

	public boolean isLcl() {
		return (lcl != null);
	}

	public boolean isLnk() {
		return (lnk != null);
	}

	public boolean isWrk(int n) {
		return (wrks.get(n) != null);
	}

	public boolean isLnk(int n) {
		return (lnks.get(n) != null);
	}

	/**
	 * Creates and keeps an empty map on first use, so later calls and setlnkArrayTable work on the
	 * same map.
	 */
	public Map<Object, Object> getlnkArrayTable() {
		// if null, return an empty Map and set it to that
		Map<Object, Object> lnkArrayTable;
		if (this.lnkArrayTable != null) {
			lnkArrayTable = this.lnkArrayTable;
		} else {
			this.lnkArrayTable = lnkArrayTable = new ConcurrentHashMap<Object, Object>();
		}
		return lnkArrayTable;
	}

	public String getlnkPointerMemory() {
		// if null, return an empty String, and set lnkPointerMemory to that 
		String lnkPointerMemory;
		if (this.lnkPointerMemory != null) {
			lnkPointerMemory = this.lnkPointerMemory;
		} else {
			lnkPointerMemory = "";
			this.lnkPointerMemory = "";
		}
		return lnkPointerMemory;
	}

	// handling reserved section data
	public ConcurrentHashMap<String, Object> getShrData() {
		ConcurrentHashMap<String, Object> shrTable;
		if (this.shrTable != null) {
			shrTable = this.shrTable;
		} else {
			this.shrTable = shrTable = new ConcurrentHashMap<String, Object>();
		}
		return shrTable;
	}

	public ConcurrentHashMap<String, Object> getFilData() {
		ConcurrentHashMap<String, Object> filTable;
		if (this.filTable != null) {
			filTable = this.filTable;
		} else {
			this.filTable = filTable = new ConcurrentHashMap<String, Object>();
		}
		return filTable;
	}

	public ConcurrentHashMap<String, Object> getWrkData() {
		ConcurrentHashMap<String, Object> wrkTable;
		if (this.wrkTable != null) {
			wrkTable = this.wrkTable;
		} else {
			this.wrkTable = wrkTable = new ConcurrentHashMap<String, Object>();
		}
		return wrkTable;
	}

	public ConcurrentHashMap<String, Object> getCnsData() {
		ConcurrentHashMap<String, Object> cnsTable;
		if (this.cnsTable != null) {
			cnsTable = this.cnsTable;
		} else {
			this.cnsTable = cnsTable = new ConcurrentHashMap<String, Object>();
		}
		return cnsTable;
	}

	public ConcurrentHashMap<String, Object> getScrData() {
		ConcurrentHashMap<String, Object> scrTable;
		if (this.scrTable != null) {
			scrTable = this.scrTable;
		} else {
			this.scrTable = scrTable = new ConcurrentHashMap<String, Object>();
		}
		return scrTable;
	}

	public ConcurrentHashMap<String, Object> getCmnData() {
		ConcurrentHashMap<String, Object> cmnTable;
		if (this.cmnTable != null) {
			cmnTable = this.cmnTable;
		} else {
			this.cmnTable = cmnTable = new ConcurrentHashMap<String, Object>();
		}
		return cmnTable;
	}

	public ConcurrentHashMap<String, Object> getRptData() {
		ConcurrentHashMap<String, Object> rptTable;
		if (this.rptTable != null) {
			rptTable = this.rptTable;
		} else {
			this.rptTable = rptTable = new ConcurrentHashMap<String, Object>();
		}
		return rptTable;
	}

	public ConcurrentHashMap<String, Object> getLclData() {
		ConcurrentHashMap<String, Object> lclTable;
		if (this.lclTable != null) {
			lclTable = this.lclTable;
		} else {
			this.lclTable = lclTable = new ConcurrentHashMap<String, Object>();
		}
		return lclTable;
	}

	public ConcurrentHashMap<String, Object> getLnkData() {
		ConcurrentHashMap<String, Object> lnkTable;
		if (this.lnkTable != null) {
			lnkTable = this.lnkTable;
		} else {
			this.lnkTable = lnkTable = new ConcurrentHashMap<String, Object>();
		}
		return lnkTable; // data in linkage section
	}

	// handling indexed data
	public ConcurrentHashMap<String, Object> getWrkData(int n) {
		// indexed work memory section data
		if (wrksTable == null) {
			// Initializes an empty ArrayList with the specified initial capacity
			wrksTable = new ArrayList<ConcurrentHashMap<String,Object>>(n + 64);
		}
		return wrksTable.get(n);
	}
	
	public ConcurrentHashMap<String, Object> getLnkData(int n) {
		// indexed link memory section data
		if (lnksTable == null) {
			// Initializes an empty ArrayList with the specified initial capacity
			lnksTable = new ArrayList<ConcurrentHashMap<String,Object>>(n + 64);
		}
		return lnksTable.get(n);
	}

	// variables in tables by section and by name (without prefix)
	public Object getShrData(String name) { 
		return (shrTable != null) ? shrTable.get(name) : null; 
	}
	
	public Object getFilData(String name) { 
		// data in file section
		return (filTable != null) ? filTable.get(name) : null; 
	}
	
	public Object getWrkData(String name) { 
		return (wrkTable != null) ? wrkTable.get(name) : null; 
	}
	
	public Object getCnsData(String name) { 
		return (cnsTable != null) ? cnsTable.get(name) : null; 
	}
	
	public Object getScrData(String name) { 
		return (scrTable != null) ? scrTable.get(name) : null; 
	}
	
	public Object getCmnData(String name) { 
		return (cmnTable != null) ? cmnTable.get(name) : null; 
	}
	
	public Object getRptData(String name) { 
		return (rptTable != null) ? rptTable.get(name) : null; 
	}
	
	public Object getLclData(String name) { 
		return (lclTable != null) ? lclTable.get(name) : null; 
	}
	
	public Object getLnkData(String name) { 
		// data in linkage section
		return (lnkTable != null) ? lnkTable.get(name) : null; 
	}

	// indexed variables in tables by section, name, and index
	public Object getWrkData(String name, int n) {
		// indexed work memory section data
		return ((wrksTable != null) && (wrksTable.size() >= n + 1)) 
			? wrksTable.get(n).get(name) 
			: null;
	}
	
	public Object getLnkData(String name, int n) {
		// indexed link memory section data
		return ((lnksTable != null) && (lnksTable.size() >= n+1))
			? lnksTable.get(n).get(name) 
			: null;
	}

	public void setlnkArrayTable(Object child, Object parent) {
		if (lnkArrayTable == null) {
			lnkArrayTable = new ConcurrentHashMap<Object, Object>();
		}
		lnkArrayTable.put(child, parent);
	}

	public void setlnkPointerMemory(String str) {
		lnkPointerMemory = str;
	}

	// variables in tables by section and by name (without prefix)
	public void setShrData(String name, Object val) {
		if (shrTable == null) {
			shrTable = new ConcurrentHashMap<String, Object>();
		}
		shrTable.put(name,  val); 
	}
	
	public void setFilData(String name, String val) { // data in file section
		if (filTable == null) {
			filTable = new ConcurrentHashMap<String, Object>();
		}
		filTable.put(name,  val); 
	}

	public void setWrkData(String name, String val) {
		if (wrkTable == null) {
			wrkTable = new ConcurrentHashMap<String, Object>();
		}
		wrkTable.put(name,  val); 
	}
	
	public void setCnsData(String name, String val) {
		if (cnsTable == null) {
			cnsTable = new ConcurrentHashMap<String, Object>();
		}
		cnsTable.put(name,  val); 
	}
	
	public void setScrData(String name, String val) {
		if (scrTable == null) {
			scrTable = new ConcurrentHashMap<String, Object>();
		}
		scrTable.put(name,  val); 
	}
	
	public void setCmnData(String name, String val) {
		if (cmnTable == null) {
			cmnTable = new ConcurrentHashMap<String, Object>();
		}
		cmnTable.put(name,  val); 
	}
	
	public void setRptData(String name, String val) {
		if (rptTable == null) {
			rptTable = new ConcurrentHashMap<String, Object>();
		}
		rptTable.put(name,  val); 
	}
	
	public void setLclData(String name, String val) {
		if (lclTable == null) {
			lclTable = new ConcurrentHashMap<String, Object>();
		}
		lclTable.put(name,  val); 
	}
	
	public void setLnkData(String name, String val) { // data in linkage section
		if (lnkTable == null) {
			lnkTable = new ConcurrentHashMap<String, Object>();
		}
		lnkTable.put(name,  val); 
	}
	
	// indexed variables in tables by section, name, and index
	public void setWrkData(String name, String val, int n) {
		if (wrksTable == null) {
			wrksTable = new ArrayList<ConcurrentHashMap<String,Object>>(64);
		}

		wrksTable.get(n).put(name, val);
	}
	
	public void setLnkData(String name, String val, int n) {
		if (lnksTable == null) {
			lnksTable = new ArrayList<ConcurrentHashMap<String,Object>>(64);
		}
		lnksTable.get(n).put(name, val);
	}
	
	/**
	 * Copies references, not contents. After this both contexts share the same section tables,
	 * lists and session map, so writes through either are seen by both. A table still null in the
	 * base is created separately by each context later and is then not shared. A null base leaves
	 * this context unchanged.
	 */
	public void setBaseContext(Context baseContext) {
		if (baseContext == null) return;
		
		setParent(baseContext);
		
		returnCode = baseContext.returnCode;
		
		sqlContext = baseContext.sqlContext;
		
		entryPointsDeclared = baseContext.entryPointsDeclared;
		programName = baseContext.programName;
		program = baseContext.program;
		programIsCalled = baseContext.programIsCalled;
		programContextInSession = baseContext.programContextInSession;
		
		lnkPointerMemory = baseContext.lnkPointerMemory;
		lnkArrayTable = baseContext.lnkArrayTable;
		
		shr = baseContext.shr; 
		shrTable = baseContext.shrTable; 
		
		fil = baseContext.fil; 
		filTable = baseContext.filTable; 

		wrk = baseContext.wrk; 
		wrkTable = baseContext.wrkTable; 
		
		cns = baseContext.cns;
		cnsTable = baseContext.cnsTable;
		
		scr = baseContext.scr;
		scrTable = baseContext.scrTable;
		
		cmn = baseContext.cmn;
		cmnTable = baseContext.cmnTable;
		
		rpt = baseContext.rpt;
		rptTable = baseContext.rptTable;
		
		lcl = baseContext.lcl;
		lclTable = baseContext.lclTable;
		
		lnk = baseContext.lnk;
		lnkTable = baseContext.lnkTable;

		wrks = baseContext.wrks;
		wrksTable = baseContext.wrksTable;
		
		lnks = baseContext.lnks;
		lnksTable = baseContext.lnksTable;
	}

	/**
	 * Matching is case-insensitive and name must not be null. If obtaining the SQL connection
	 * throws, the error is logged and the lookup falls through the remaining checks to null.
	 */
	public Object getObject(String name) {
		name = name.toUpperCase();
		
	    if(name.equals("CONTEXT"))
	    	return this;
	    
	    if(name.equals("SQLCONTEXT"))
	    	return getSqlContext();
	    
	    if(name.equals("SQL"))
			try {
				return getSqlContext().getConnection();
			} catch (Exception e) {
				if (LogSetup.IS_LOGGING_INFO) {
					LogSetup.LOGGER.info("catch(Exception e)");
					e.printStackTrace();
				}
			}
	    
	    if(name.equals("APPLET"))
	    	return Utilities.getApplet(); 
	    
	    if(name.equals("APPLETCONTEXT"))
	    	return Utilities.getApplet().getAppletContext();
	    
		return null;
	}
	
	/**
	 * Fills the SQL context only when this one has none, so an existing one is never replaced.
	 */
	public void restoreLazySessionValues(Context callContext) {
		if (sqlContext == null) sqlContext = callContext.sqlContext;
	}

	/**
	 * Trims, lowercases and turns hyphens into underscores: " Pay-Roll " becomes "pay_roll". Null
	 * is returned as is.
	 */
	private static String normalizeName(String name) {
		return (name != null) ? name.trim().toLowerCase().replace('-', '_') : name;
	}
	
	/**
	 * Session keys are normalized, so "Pay-Roll" and "pay_roll" share one entry and a later put
	 * replaces the earlier context.
	 */
	public void putProgramContextInSession(String name, Context context) {
		programContextInSession.put(normalizeName(name), context);
	}
	
	public void putProgramContextInSession(String name) {
		programContextInSession.put(normalizeName(name), this);
	}
	
	/**
	 * Maps a local program name through rows of {local, global}. The first column is compared with
	 * the normalized name, so it must be stored in normalized form. The first matching row wins;
	 * with no match or no table the name comes back unchanged.
	 */
	private static String getGlobalProgramByName(String localName, String[][] localNameConverter) {
		if (localNameConverter == null) 
			return localName;
		
		String normalName = normalizeName(localName);
		
		for (int i = 0; i < localNameConverter.length; ++i) {
			if (normalName.equals(localNameConverter[i][0])) {
				return localNameConverter[i][1];
			}
		}
		
		return localName;
	}
	
	/**
	 * Resolves a program name to a class by trying the cache, then up to six spellings, then the
	 * libcall package, then a HexCall class. Returns null when nothing loads. A VerifyError or
	 * OutOfMemoryError on any attempt sets a call fail code and is thrown as IPCException only if
	 * no later attempt returns a class.
	 */
	private Class<?> getClassByName(String name) throws IPCException {
		Class<?> c = null;
		
		try {
			// The cache is static and keyed by the name exactly as passed, so "Pay-Roll" and
			// "pay-roll" are cached separately. A null name makes ConcurrentHashMap.get throw; the
			// catch below absorbs that and the null check then returns null.
			c = stringToClassMap.get(name);
			if (c != null) return c;
		} catch (Exception exception) {
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finest("catch(Exception exception): name=" + name + ". ");
			}
		}
		
		if (name == null) return null;
		
		final int minSetup = 0;
		final int maxSetup = 6;
		String attempt = null;
		String priorAttempt = null;
		
		// preventing our static classes, e.g. try, from being used as a program name
		String initialAttempt;
		// Forbidden names get a trailing underscore in every spelling, so "Try" is looked up as
		// "try_", "Try_" and "TRY_".
		if (forbidden.contains(name.toLowerCase())) { // case-insensitive
			initialAttempt = name + "_";
		} else {
			initialAttempt = name;
		}
		
		IPCException ipcException = null;
		
		int startAt;
		// Without a package only passes 3 to 5 run. With one, passes 0 to 2 try the package first
		// and passes 3 to 5 fall back to the default package.
		if (packageName == null) { // setup 3 is to only look in the default package
			startAt = 3;
		} else {
			startAt = minSetup;
		}
		
		// Get the class by various combinations of case and hyphen/underline, with and without the package.
		for (int pass = startAt; pass < maxSetup; ++pass) {
			switch (pass) {
				case 0: 
					// packageName is concatenated with no separator added, so it must carry its
					// own trailing dot.
					attempt = packageName + normalizeName(initialAttempt); // lowercase program name
					break;

				case 1: 
					attempt = packageName + initialAttempt; // original case program name
					break;

				case 2: 
					attempt = packageName + initialAttempt.toUpperCase().replace('-', '_'); // upper case program name
					break;

				case 3: 
					attempt = normalizeName(initialAttempt); // default package, lowercase program name
					break;

				case 4: 
					attempt = initialAttempt; // default package, original case program name
					break;

				case 5: 
					attempt = initialAttempt.toUpperCase().replace('-', '_'); // default package, upper case program name
					break;
			}
			
			// Skips a spelling already tried in the previous pass. For "payroll", passes 0 and 1
			// give the same string and only one load is made.
			if (attempt.equals(priorAttempt) == false) {
				priorAttempt = attempt;
				
				try {
					c = forName(attempt);
					
					try {
						// A failed put only loses caching; the class found is still returned.
						stringToClassMap.put(name, c);
					} catch (Exception bufferedClassException) {
						if (LogSetup.IS_LOGGING) {
							LogSetup.LOGGER.finest("catch(Exception bufferedClassException)");
						}
					}
					
					if (c != null) {
						return c;
					}
				} catch (VerifyError verifyError) {
					setCallFailCode(3);
					ipcException = new IPCException(verifyError, "Corrupted class file.  Check for paragraph >64K or bad file transfer."); // 3
				} catch (ClassCastException classCastException) {
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.finest("catch(ClassCastException classCastException): attempt=" + attempt + ". c=" + c + ". ");
					}
				} catch (OutOfMemoryError outOfMemoryError) {
					setCallFailCode(4);
					ipcException = new IPCException(outOfMemoryError, "Out of Memory.  Use -Xms#m -Xmx#m on java command line for # MB."); // 4
				} catch (Exception plainName) { // Class Not Found Exception
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.fine("catch(Exception plainName): attempt=" + attempt + ". c=" + c + ". ");
					}
				} catch (LinkageError linkageError) {
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.finest("catch(LinkageError linkageError): attempt=" + attempt + ". c=" + c + ". ");
					}
				}
			} 
		} // for each combination of package/name case and underline/dash
		
		// Only names listed in libcall are tried here, with '#' mapped to 'H': "ab#1" is looked up
		// as "ABH1".
		String utilityName = name.toUpperCase().replace('#', 'H');
		
		// Get the libcall class by package and program name.
		if (libcall.contains(utilityName)) {
			try {
				utilityName = "com.welbenex.ecs.libcall." + utilityName; // add the libcall package to the program name
				c = forName(utilityName);
						
				try {
					stringToClassMap.put(name, c);
				} catch (Exception bufferedClassException) {
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.finest("catch(Exception bufferedClassException)");
					}
				}
				
				return c;
			} catch (VerifyError verifyError) {
				setCallFailCode(3);
				ipcException = new IPCException(verifyError, "Corrupted class file.  Check for paragraph >64K or bad file transfer."); // 3
			} catch (ClassCastException classCastException) {
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.finest("catch(ClassCastException classCastException)");
				}
			} catch (OutOfMemoryError outOfMemoryError) {
				setCallFailCode(4);
				ipcException = new IPCException(outOfMemoryError, "Out of Memory.  Use -Xms#m -Xmx#m on java command line for # MB."); // 4
			} catch (Exception internalName) { // Class Not Found Exception
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.finest("catch(Exception internalName)");
				}
			} catch (LinkageError linkageError) {
				if (LogSetup.IS_LOGGING) {
					LogSetup.LOGGER.finest("catch(LinkageError linkageError)");
				}
			}
		}
		
		// a single non-ASCII character as the name maps to a HexCall libcall class
		try {
			if (name.length() == 1 && name.charAt(0) >= 128) {
				String hexName = "HexCall" + Integer.toHexString(name.charAt(0) & 255).toUpperCase();
				c = forName("com.welbenex.ecs.libcall." + hexName);
						
				try {
					stringToClassMap.put(name, c);
				} catch (Exception bufferedClassException) {
					if (LogSetup.IS_LOGGING) {
						LogSetup.LOGGER.finest("catch(Exception bufferedClassException)");
					}
				}		
				
				return c;
			}
		} catch (VerifyError verifyError) {
			setCallFailCode(3);
			ipcException = new IPCException(verifyError, "Corrupted class file.  Check for paragraph >64K or bad file transfer."); // 3
		} catch (ClassCastException classCastException) {
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finest("catch(ClassCastException classCastException)");
			}
		} catch (OutOfMemoryError outOfMemoryError) {
			setCallFailCode(4);
			ipcException = new IPCException(outOfMemoryError, "Out of Memory.  Use -Xms#m -Xmx#m on java command line for # MB."); // 4
		} catch (Exception internalName) { // Class Not Found Exception
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finest("catch(Exception internalName)");
			}
		} catch (LinkageError linkageError) {
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finest("catch(LinkageError linkageError)");
			}
		}
		
		// Reached only when every lookup failed; a recorded load error takes precedence over a
		// plain not-found null.
		if (ipcException != null) {
			throw ipcException;
		}
		
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finest("Program name is not found. name=" + name + ". ");
		}
		
		return null;
	}
	
	/**
	 * Any failure is logged and turned into null. This includes an IPCException from class lookup
	 * and a loaded program that does not implement ICallableProgram.
	 */
	public ICallableProgram getEntryByVariable(Variable var, String[][] localNameConverter) {
		try {
			return (ICallableProgram) getInstanceByName(var.toString(), localNameConverter);
		} catch (Exception t) {
			if (LogSetup.IS_LOGGING_INFO) {
				LogSetup.LOGGER.info("catch(Exception t)");
				t.printStackTrace();
			}
			
			return null;
		}
	}

	public ICallableProgram getEntryByName(String name, String[][] localNameConverter) {
		try {
			return (ICallableProgram) getInstanceByName(name, localNameConverter);
		} catch (Exception t) {
			if (LogSetup.IS_LOGGING_INFO) {
				LogSetup.LOGGER.info("catch(Exception t)");
				t.printStackTrace();
			}
			
			return null;
		}
	}

	/**
	 * Instantiates through the public no-argument constructor and records the instance in this
	 * thread's load map. Any failure to instantiate is logged and yields null; only class-lookup
	 * errors propagate as IPCException.
	 */
	private Object getInstanceByName(String name, String[][] localNameConverter) throws IPCException {
		Class<?> c;
		
		// With no converter, redirectCall() is not consulted and the instance is keyed by its
		// normalized name.
		if (localNameConverter == null) {
			c = getClassByName(name);
			
			if (c != null) {
				try {
					final Object returnInstance = c.newInstance();
					final String globalName = getGlobalProgramByName(normalizeName(name), localNameConverter);
					instancesLoadMap_TL.get().put(globalName, returnInstance);
					return returnInstance;
				} catch (Exception instantiationException) {
					if (LogSetup.IS_LOGGING_INFO) {
						LogSetup.LOGGER.info("catch(Exception instantiationException)");
						instantiationException.printStackTrace();
					} 
				}
			} 
			
			return null;
		} 

		c = getClassByName(getGlobalProgramByName(name, localNameConverter));
		
		if (c != null) {
			try {
				Object instance = c.newInstance();
				
				try {
					// Any class which implements the com.welbenex.ecs.exec.ICallableProgram interface can be callable
					// and thereby have a redirectCall() method.
					if (instance instanceof ICallableProgram) {
						// A non-null redirect replaces this instance with the program it names,
						// resolved recursively with the same converter; the chain is followed
						// until a program returns null.
						String redirect = ((ICallableProgram)instance).redirectCall();
						
						if (redirect != null) {
							instance = getInstanceByName(redirect, localNameConverter);
						}
					}
				} catch (Exception notCallableProgram) {
					if (LogSetup.IS_LOGGING_INFO) {
						LogSetup.LOGGER.info("catch(Exception notCallableProgram)");
						notCallableProgram.printStackTrace();
					} 
				}
				
				// this is a thread local concurrent map
				
				final String globalName = getGlobalProgramByName(normalizeName(name), localNameConverter);
				instancesLoadMap_TL.get().put(globalName, instance);
				
				return instance;
			} catch (Exception instantiationException) {
				if (LogSetup.IS_LOGGING_INFO) {
					LogSetup.LOGGER.info("catch(Exception instantiationException)");
					instantiationException.printStackTrace();
				} 
			}
		}
		
		return null;
	}
	
	public boolean getEntryPointsDeclared() {
		return entryPointsDeclared;
	}
	
	public void setEntryPointsDeclared() {
		entryPointsDeclared = true;
	}

	public void setEntryPointsDeclared(boolean state) {
		entryPointsDeclared = state;
	}

	/**
	 * Marks entry points as declared even when names is null. Null entries are skipped, and each
	 * other name is registered against this context.
	 */
	public void setEntryPoints(String[] names) {
		entryPointsDeclared = true;
		if (names == null) {
			return;
		}
		final int length = names.length;
		for (int i = 0; i < length; ++i) {
			if (names[i] != null) {
				putProgramContextInSession(names[i]);
			}
		}
	}
	
}
