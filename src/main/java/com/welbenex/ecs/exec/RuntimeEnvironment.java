package com.welbenex.ecs.exec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class RuntimeEnvironment implements IEnvironment {

	public static boolean isIBM = false;
	public static boolean isIBMASC = false;
	public static boolean isIBMEBC = false;
	public static boolean isMF = false;
	public static boolean isEC = true; // Elastic COBOL runtime
	 
	public static boolean outTrace = true;
	public static void setTraceSwitch(boolean trace){
		outTrace = trace;
	}
	
	static RuntimeEnvironment globalRuntimeEnvironment;

	/**
	 * Get the global environment, creating it on first use.
	 * @return RuntimeEnvironment the global environment object
	 */
	public static RuntimeEnvironment getGlobalRuntimeEnvironment() {
		if (globalRuntimeEnvironment == null) globalRuntimeEnvironment = new RuntimeEnvironment();
		return globalRuntimeEnvironment;
	}

	
	static boolean retExcepToIDE = false;
	static String IDEComponentDesc;
	public static void setReturnExcepToIDE(boolean mode, String desc) {
		retExcepToIDE = mode;
		IDEComponentDesc = desc;
	}

	public static boolean returnExcepToIDE() {
		return retExcepToIDE;
	}

	public static String getIDEComponentDesc() {
		return IDEComponentDesc;
	}
	
	/**
	 * Set the parent of the global state.
	 * @param environment the parent IEnvironment object
	 */
	public static void setGlobalRuntimeEnvironment(IEnvironment environment) {
		// Only the parent is replaced. Values already cached in the global table stay as they are.
		getGlobalRuntimeEnvironment().setParent(environment);
	}

	
	/**
	 * Initialize the global state.
	 * @param program java.lang.Object the main COBOL program, use "this" key work inside of the program
	 * @param args String[] the program arguments
	 */
	public static void setGlobalRuntimeEnvironment(Object program, String[] args) {
		getGlobalRuntimeEnvironment().initializeApplication(program, args);
	}


	/**
	 * Initialize the global state.
	 * @param program java.lang.Object the main COBOL program, use "this" key work inside of the program
	 */
	public static void setGlobalRuntimeEnvironment(Object program) {
		getGlobalRuntimeEnvironment().initializeProgram(program);
	}


	/**
	 * Retrieve a global parameter.
	 * @param paramName java.lang.String the name of the parameter
	 * @return java.lang.String the value of the parameter, or null if not specified
	 */
	public static String getGlobalParameter(String paramName) {
		return getGlobalRuntimeEnvironment().getParameter(paramName);
	}


	/**
	 * Set a global parameter.
	 * @param paramName java.lang.String the name of the parameter
	 * @param paramValue java.lang.String the value of the parameter
	 */
	public static void setGlobalParameter(String paramName, String paramValue) {
		// DT first resets every dialect flag to the EC default. Only "1", "3" and "5" pick another
		// dialect, and any other value leaves EC.
		if(paramName.equalsIgnoreCase("DT")) {
			isMF = false;
			isIBMEBC = false;
			isIBMASC = false;
			isIBM=false;
			isEC=true;
			switch(paramValue) {
			case "0": // EC ENV
				isEC=true;
				break;
			case "1": // IBM ASCII ENV
				isIBMASC=true;
				isIBM=true;
				isEC=false;
				break;
			case "3": // IBM EBCDIC ENV
				isIBMEBC=true;
				isIBM = true;
				isEC=false;
				break;
			case "5": // MF ENV
				isMF = true;
				isEC=false;					
				break;
			default: // EC ENV
				break;

			}
			
		}
		getGlobalRuntimeEnvironment().setParameter(paramName, paramValue);
	}


	/**
	 * Test if a parameter is true or is set or is on yes/1.
	 * @param paramName java.lang.String the name of the parameter
	 * @return boolean true if the parameter has been set and is true/y/t/1, false if not
	 */
	public static boolean isGlobalParameter(String paramName) {
		return getGlobalRuntimeEnvironment().isParameter(paramName);
	}

	public static int getArchitecture() {
		int arch = 32;
		String s = getGlobalParameter("pointerArchitecture");
		// Only the value "64" selects 64; anything else, or no value, gives 32.
		if (s != null && s.trim().equalsIgnoreCase("64")) arch = 64;
		return arch;
	}

	/* Check jvm system property or environment variable JVM-ERROR-EXIT? */
	public static boolean canJVMExit() {	
		boolean canExit = false; /* canExit - false: EBP-ENVIRONMENT or true: console program */
		String param = getGlobalParameter("JVM-ERROR-EXIT");
		// Only a whole value of one character 1, t or y (any case) matches. A value such as "true"
		// therefore gives false, while an unset value gives true.
		if(param==null || param.toLowerCase().matches("[1ty]")) {
			canExit = true;
		}
		return canExit;
	}
	
	/* Check jvm system property or environment variable EBP-ENVIRONMENT? */
	public static boolean isEBPEnv() {
		boolean isEnv = true; /* isEnv - true: EBP-ENVIRONMENT or false: console program */
		String param = getGlobalParameter("EBP-ENVIRONMENT");		
		// An unset value, or exactly one of 0, f or n, means console. Any other value, including
		// "false", means EBP.
		if(param==null || param.toLowerCase().matches("[0fn]")) {
			isEnv = false;
		}
		return isEnv;
	}
	
	/**
	 * Test if a parameter is set.
	 * @param paramName java.lang.String the name of the parameter
	 * @param paramValue the default value if no value set on query util
	 * @return boolean true/false if the parameter has been set and is true/t/y/1, false if not
	 */
	public static boolean isGlobalParameter(String paramName, boolean paramValue) {
		return getGlobalRuntimeEnvironment().isParameter(paramName, paramValue);
	}


	/**
	 * Returns true for values starting with y/t/1 or "on", false for values starting
	 * with n/f/0 or any other "o" value; anything else gives the default.
	 */
	public static final boolean isParameterValue(String returnValue) {
		return isParameterValue(returnValue, false);
	}


	public static final boolean isParameterValue(String returnValue,
			boolean defaultValue) {
		if (returnValue == null) return defaultValue;
		returnValue = returnValue.trim();
		if (returnValue.length() == 0) return defaultValue;
		// Only the first character decides, so "yes" and "y" are true, "no" is false, and "maybe"
		// returns the default.
		switch (returnValue.charAt(0)) {
			case 'y':
			case 'Y':
			case 't':
			case 'T':
			case '1':
				return true;
				
			case 'n':
			case 'N':
			case 'f':
			case 'F':
			case '0':
				return false;

			case 'o':
			case 'O':
				// "on" is true and "off" is false. A lone "o", or "o" followed by anything else,
				// is false rather than the default.
				if (returnValue.length() > 1) {
					switch(returnValue.charAt(1)) {
						case 'n':
						case 'N':
							return true;
							
						case 'f':
						case 'F':
							return false;
					}
				}
				return false;

				
			default:
				return defaultValue;
		}
	}

	
	/**
	 * Default constructor takes no parameters.
	 */
	public RuntimeEnvironment()
	{
		// The key is already in normalized form, because it is put into the table directly rather
		// than through setParameter.
		programProperties.put("ELASTIC-COBOL-VERSION", Version.getMajor()+"."+Version.getMinor()+"."+Version.getSubMinor());
		
	    programProperties.put("CONSOLE-FONT-KO", "바탕체");
	    programProperties.put("CONSOLE-FONT-SIZE-KO", "16");
		
		initialize();
	}


	/**
	 * Construct an environment for the named program.
	 * @param program java.lang.String the program class name
	 */
	public RuntimeEnvironment(String program)
	{
		this();
		initializeProgram(program);
	}


	/**
	 * Construct an environment using the passed object as a program.
	 * @param program java.lang.Object the program object, use "this" in COBOL programs
	 */
	public RuntimeEnvironment(Object program)
	{
		this(program.getClass().getName());
	}


	/**
	 * Set parent environment.
	 * @param environment the IEnvironment parent object
	 */
	public void setParent(IEnvironment environment) {
		parent = environment;
	}


	/**
	 * Perform base initialization adding the system properties.
	 */
	private void initialize() {
		// Deploy properties are copied into the system properties first, so the scan that follows
		// also copies them into the table.
		readDeployProperties(this);
		parseSystemProperties();
	}


	/**
	 * Perform program based initialization reading the config file and the properties file in the directory.
	 * @param program java.lang.String program filename
	 */
	private void initializeProgram(String program) {
		
		// For "com.acme.Pay" this reads com.acme.Pay.ini, Pay.ini, com.acme.Pay.properties and
		// then Pay.properties. A later file overwrites keys set by an earlier one, and
		// initialize() runs last so system properties override every file value.
		int index = program.lastIndexOf((int) '.');
		parseConfigFile(getInputStream(program+".ini"));
		if (index >= 0) parseConfigFile(getInputStream(program.substring(index+1)+".ini"));
		parseConfigFile(getInputStream(program+".properties"));
		if (index >= 0) parseConfigFile(getInputStream(program.substring(index+1)+".properties"));
		// Calling initialize() here re-applies the system properties over the file values. The
		// deploy file is not read again because G_firstTime is already false.
		initialize();
	}


	/**
	 * Perform program based initialization reading the config file and the properties file in the directory.
	 * @param program java.lang.Object program object
	 */
	private void initializeProgram(Object program) {

		String cls = program.getClass().getName();
		initializeProgram(cls);
	}


	// Read the deploy properties once.
	public static boolean G_firstTime=true;

	public static void readDeployProperties(Object owner) {
		try {
			// The flag is cleared before loading, so only the first call in the JVM reads a file.
			// Later environments skip it.
			if (G_firstTime) {
				G_firstTime = false;
				// Look in the working directory first, then on the classpath
				File dp = new File("deploy.properties");
				// The search order is the working directory, then the classpath root, then
				// /WEB-INF/, then /WEB-INF/classes/.
				if (!dp.exists() || !dp.canRead()) {
					URL uri = owner.getClass().getResource("/deploy.properties");
					if (uri != null) {
						dp = toDeployFile(uri);
					} else {
						uri = owner.getClass().getResource("/WEB-INF/deploy.properties");
						if (uri != null) {
							dp = toDeployFile(uri);
						} else {
							uri = owner.getClass().getResource("/WEB-INF/classes/deploy.properties");
							if (uri != null) {
								dp = toDeployFile(uri);
							} else {
								dp = null; // No deploy.properties found
							}
						}
					}
				}
				if (dp != null) {
					if (dp.exists() && dp.canRead()) {
						FileInputStream readStream = null;
						try {
							if (LogSetup.IS_LOGGING)
								LogSetup.LOGGER.info("Loaded properties file:" + dp.getAbsolutePath());
							readStream = new FileInputStream(dp);
							Properties p = new Properties();
							p.load(readStream);
							// Deploy values become system properties, so getParameter finds them
							// before any config file value.
							loadPropertiesToSystem(p);
						} catch (Exception e) {
							if (LogSetup.IS_LOGGING)
								LogSetup.LOGGER.info("Error Loading properties file:" + dp.getAbsolutePath());
						} finally {
							if (readStream != null)
								readStream.close();
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	// A file URL gives the File; any other URL is loaded from its stream and gives null.
	private static File toDeployFile(URL uri) throws Exception {
		if ("file".equalsIgnoreCase(uri.getProtocol())) return new File(uri.toURI());
		try (InputStream in = uri.openStream()) {
			Properties p = new Properties();
			p.load(in);
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.info("Loaded properties file:" + uri);
			loadPropertiesToSystem(p);
		} catch (Exception e) {
			if (LogSetup.IS_LOGGING)
				LogSetup.LOGGER.info("Error Loading properties file:" + uri);
		}
		return null;
	}

	public static void loadPropertiesToSystem(Properties p) throws Exception {
		// Loading properties directly also clears G_firstTime, so no deploy.properties file is
		// read afterwards.
		G_firstTime = false;
		p = PropertiesUtil.swapProperties(p);
		for (String name1 : p.stringPropertyNames()) {
			String value1 = p.getProperty(name1);
			System.setProperty(name1, value1);
		}
	}

	/**
	 * Perform application based initialization reading the options file in the passed directory and the config file and the properties file in the directory.
	 * @param program java.lang.String application filename
	 * @param args java.lang.String the command line args
	 */
	private void initializeApplication(String program, String[] args)
	{
		// Arguments go in first, so a name=value argument is overwritten by any config or program
		// file that sets the same key.
		parseArguments(args);
		setCommandLine(args);
		
		InputStream fin = null;
		try{
			// Only the first config file found is parsed. The CBLCONFIG system property is tried
			// first, then the fixed names in the order below.
			String result = System.getProperty("CBLCONFIG");
			String etcfilename = File.separator+"etc"+File.separator+"cblconfi";
			if (fin == null && result != null) fin = getInputStream(result);
			
			// Fall back through the known config file names
			if(fin == null) fin = getInputStream("cblconfig");
			if(fin == null) fin = getInputStream("cblconfi");
			if(fin == null) fin = getInputStream("cobopt.cfg");
			if(fin == null) fin = getInputStream(etcfilename+"g");
			if(fin == null) fin = getInputStream(etcfilename);
			
			if (fin!=null) parseConfigFile(fin);
			readDeployProperties(this);
		} catch (Exception e) {
		}
		
		initializeProgram(program);
	}


	/**
	 * Perform application based initialization reading the options file in the passed directory and the config file and the properties file in the directory.
	 * @param program java.lang.Object application object
	 * @param args java.lang.String the command line args
	 */
	private void initializeApplication(Object program, String[] args)
	{
		initializeApplication(program.getClass().getName(), args);
	}


	private InputStream getInputStream(String program) {
		return Utilities.getInputStream(program);
	}


	private Hashtable<String, String> programProperties = new Hashtable<String, String> ();
	
	
	private boolean parsingConfigFile;
	private boolean endianSet;
	private int ARGUMENT_BASE;

	private boolean systemPropertiesDisallowed;

	private int argumentCount;

	private IEnvironment parent;

	private String cmdLine = "";

	private boolean LITTLE_ENDIAN; /* true on little-endian CPUs such as Intel */

	/**
	 * This reads the global environment's setting, not the setting of any other instance.
	 */
	public static boolean isLittleEndian() { return getGlobalRuntimeEnvironment().LITTLE_ENDIAN; }
	public static boolean isBigEndian() { return !isLittleEndian(); }

	private static int CHECKOS = 0;
	private static int checkOS() {
		// 0 means not yet detected, so an unmatched OS name is checked again on every call. More
		// specific names are tested first: zlinux before linux, and as400 before the generic Unix
		// names.
		if(CHECKOS==0) {
			String OS = getGlobalParameter("os.name").toLowerCase(); //system property
			if(OS!=null) {
				if(OS.contains("win")) {
					CHECKOS = 1;
				}else if(OS.contains("as400")||OS.contains("os400")||OS.contains("os/400")) {
					CHECKOS = 2;
				}else if(OS.contains("mac")) {
					CHECKOS = 3;
				}else if(OS.contains("zlinux")) {
					CHECKOS = 4;
				}else if(OS.contains("zos")||OS.contains("uss")) {
					CHECKOS = 5;
				}else if(OS.contains("linux")||OS.contains("ubuntu")||OS.contains("centos")||OS.contains("suse")||OS.contains("rhel")) {
					CHECKOS = 6;
				}else if(OS.contains("nix")||OS.contains("aix")||OS.contains("sunos")||OS.contains("solaris")) {
					CHECKOS = 7;
				}
			}
		}
		return CHECKOS;
	}
	public static boolean isWindows() { return checkOS()==1; }
	public static boolean isAS400() { return checkOS()==2; }
	public static boolean isMac() { return checkOS()==3; }
	public static boolean isZLinux() { return checkOS()==4; }
	public static boolean isZOS() { return checkOS()==5; }	
	public static boolean isLinux() { return checkOS()==6; }	
	public static boolean isUNIX() { return checkOS()==7; }

	// Returns the cached properties
	public Hashtable<String, String> getProperties() {
		return programProperties;
	}


	/**
	 * Set the named parameter to the value specified.  If the parameter exists, it is replaced,
	 * otherwise, it is added.  The key is stored as an uppercase in the table.  If the value
	 * is null, then the entry will be deleted.
	 * @param key java.lang.String the parameter name
	 * @param value java.lang.String the parameter value
	 */
	public final void setParameter(String key, String value) {

		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("name=" + key + ". value=" + value + ". ");

		try {
			if (key == null) return;
			// The "dcb." keys are copied to the system properties under their original case,
			// before the key is normalized below.
			if (key.startsWith("dcb.")) System.setProperty(key, value);

			// Example: "sun.cpu.endian" is stored as "SUN-CPU-ENDIAN", and "my_opt" is stored as
			// "MY-OPT".
			key = key.toUpperCase().replace('_', '-').replace('.','-');
			
			if (value != null) {
				// The raw value is stored before any handler runs, so every handled key can still
				// be read back with getParameter.
				programProperties.put(key, value);
				// Some of these parameters must load other config files.
				
				if (key.equals("A-CONFIG") || key.equals("ECOBOL-CONFIG") || key.equals("-C") || key.equals("COBCONFIG")) { // Load a properties file
					// A config key met while a config file is already being parsed is stored but
					// not loaded, so loading goes only one level deep.
					if(parsingConfigFile) return; //avoid nested config file loading
					parsingConfigFile = true;							
					parseConfigFile(getInputStream(value));
					parsingConfigFile = false;
					return;
					
				} else if (key.equals("DUMP-CONFIG") || key.equals("DUMP-CONFIG-EXIT")) { // DUMP CONFIG
					getParameter("CONFIG-DUMP-LOAD-PARAMS");
					dumpConfig(value);
					if (key.equals("DUMP-CONFIG-EXIT")) {
						Shutdown.System_exit(0);
					}
					return;
				} else if (key.equals("KEYSTROKE")) {
					KeyStroke.setKeyStroke(value);
					return;				
				} else if (key.equals("MENU-ITEM")) {
					KeyStroke.setMenuItem(value);
					return;				
				} else if (key.equals("KEYBOARD")) {
					KeyStroke.setKeyboard(value);
					return;				
				} else if ((key.equals("ECOBOL-CPU-ENDIAN"))) {
					// An explicit endian setting wins, because endianSet blocks the os.arch and
					// unicode-encoding guesses further down.
					LITTLE_ENDIAN = (value.toUpperCase().indexOf("LITTLE")>=0);		
					endianSet = true;
					return;					
				} else if ((key.equals("SUN-CPU-ENDIAN"))) {
					LITTLE_ENDIAN = (value.toUpperCase().indexOf("LITTLE")>=0);		
					endianSet = true;
					return;					
				} else if ((key.equals("APPICON"))) {
					Utilities.setIconImage(value);
					return;					
				} else if ((key.equals("BELL"))) {
					Beep.setBeepEnabled(isParameterValue(value));
					return;					
				} else if ((key.equals("BACKGROUND-INTENSITY"))) {
					// '0' or '2' turns intensity on and '1' turns it off. Any other first
					// character, or an empty value, changes nothing.
					value = value.trim();
					if (value.length() > 0) {
						switch (value.charAt(0)) {
							case '0':
							case '2':
								Utilities.setBackgroundIntensity(true);
								return;
							case '1':
								Utilities.setBackgroundIntensity(false);
								return;
							default:
								break;
						}
					}
					return;					
				} else if (key.equals("TEXT")) {
					// The value is split at the first '=', so "12=Hello" gives index text "12" and
					// text "Hello". A value with no '=' is ignored.
					int index = value.indexOf('=');
					if (index >= 0) {
						String l = value.substring(0, index);
						String r = value.substring(index+1);
						int ll = ConvertData.parseInt(l);
						ResourceManager.setConfigurationText(ll, r.trim());
					}
					return;					
				} else if (key.equals("BE")) {
					Variable.setByteEncoding(value);
					return;					
				} else if (key.equals("IE")) {
					Variable.setInternationalEncoding(value);
					return;					
				} else if (key.equals("NUMPROC")) {
					Variable.setPackedSignEncoding(value);
					return;					
				} else if ((key.equals("CHECKINDEX"))) {
					// Only TRUE, ON or 1 (any case) enable bounds checking. Every other value
					// disables it.
					if (value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("ON") || value.equalsIgnoreCase("1")) {
						Variable.setBoundsCheck(true);
					} else {
						Variable.setBoundsCheck(false);
					}
					return;					
				} else if ((key.equals("EXTERNALS"))) {
					if (value.equalsIgnoreCase("SESSIONSAFE") || value.equalsIgnoreCase("ON") || value.equalsIgnoreCase("1")) {
						Context.setSessionSafe(true);
					} else if (value.equalsIgnoreCase("GLOBAL") || value.equalsIgnoreCase("OFF") || value.equalsIgnoreCase("0")) {
						Context.setSessionSafe(false);
					} else {
						// An unrecognized value only prints this message and leaves the current
						// session setting as it was.
						System.err.println("Elastic COBOL runtime configuration error:  -DEXTERNALS=SESSIONSAFE|ON|1|GLOBAL|OFF|0");
					}
					return;					
				} else if ((key.equals("GARBAGE"))) {
					ArrayIndexOutOfBoundsVariable.setMode(value.toUpperCase());
					return;					
				} else if ((key.equals("TRUNC"))) {
					if (value.equalsIgnoreCase("BINARY") || value.equalsIgnoreCase("BIN")) {
						Variable.setRoundOverflow();
					} else if (value.equalsIgnoreCase("STD")) {
						Variable.setTruncateStandard();
					} else {
						// Any value other than BINARY, BIN or STD selects the OPT mode.
						Variable.setTruncateOpt();
					}
					return;					
				} else if ((key.equals("BUFFER-OVERRUN"))) {
					Variable.setBufferOverrun(value.toString());
					return;					
				} else if ((key.equals("BUFFER-STRATEGY"))) {
					Variable.setBufferStrategyCheck(value.toString());
					return;					
				} else if (key.equals("SYSTEMENVFILE") || key.equals("SYSTEMENVARGS")) {
					// There is no return here, so these keys also reach no endian check below.
					parseDDCardName(value);
				} else if (!endianSet) {
					// For example, os.arch "x86_64" or "i386" contains "86" and selects
					// little-endian.
					if ((key.equals("OS-ARCH")) && ((value.indexOf("86") >= 0) || (value.toUpperCase().indexOf("PENTIUM") >= 0) || 
					   (value.toUpperCase().indexOf("IA32") >= 0) || (value.toUpperCase().indexOf("IA-32") >= 0))) {
					   LITTLE_ENDIAN = true;
					   endianSet = true;
					   return;					
					} else if ((key.equals("SUN-IO-UNICODE-ENCODING")) && (value.toUpperCase().indexOf("LITTLE")>=0)) { 
					   LITTLE_ENDIAN = true;
					   endianSet = true;
					   return;					
					} 
				}
			} else { // If null, remove the parameter.
				programProperties.remove(key);
			}
		} catch (Exception e) {
		}
	}


	/**
	 * Test if value is either not set, or true etc for the given param key.
	 * @param param java.lang.String the parameter name from the configuration
	 * @return boolean true if the value is true/yes/t/1, false otherwise
	 */
	public final boolean isParameter(String param) {
		return isParameterValue(getParameter(param));
	}


	/**
	 * Test if value is either not set, or true etc for the given param key.
	 * @param param java.lang.String the parameter name from the configuration
	 * @param defaultVal the default value
	 * @return boolean true/false if the value is true/yes/t/1, false otherwise
	 */
	public final boolean isParameter(String param, boolean defaultVal) {
		return isParameterValue(getParameter(param), defaultVal);
	}


	/**
	 * Get the numbered parameter, stored as parameterNN.
	 * @param number number of argument
	 * @return java.lang.String value of the parameter.
	 */
	public final String getParameter(int number) {
		return getParameter("parameter"+(format(number, 2)));
	}


	/**
	 * Get the named parameter.  First look at the system properties and environment
	 * variables, then the cached program properties, then the parent environment.
	 * Cached keys are uppercase with '_' and '.' replaced by '-'.  The command line
	 * arguments are stored as parameterNN, numbered from ARGUMENT_BASE.
	 * @param name java.lang.String the parameter name
	 * @return java.lang.String the parameter value
	 */
	@Override
	public final String getParameter(String name) {

		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer("param=" + name + ". ");

		// Lookup order: the system property under the exact name, then under the uppercase name,
		// then an environment variable matched ignoring case, then the cached table, then the
		// parent.
		if(name == null || name.isEmpty()) return null;
		String result = null;
		if (!systemPropertiesDisallowed) {
			try {
				result = System.getProperty(name); // this is how we can put envvar override
				if (result != null) return result;
				result = System.getProperty(name.toUpperCase());
				if (result != null) return result;
			} catch (Exception t) {
				// After any failure, system properties and environment variables are skipped for
				// every later lookup on this instance.
				systemPropertiesDisallowed = true;
			}
			try {
				result = getEnvarIgnoreCase(name);
				// Only environment values are trimmed. System property and table values come back
				// as stored.
				if (result != null) return result.trim();
			} catch (Exception t) {
				systemPropertiesDisallowed = true;
			}
		}
		
		try {
			name = name.trim();
			String uname = name.toUpperCase();
			// The key is normalized the same way setParameter stores it, so "os.arch", "OS_ARCH"
			// and "os-arch" all find "OS-ARCH".
			String unamenoundrebrackets = uname.replace('_', '-').replace('.','-');
			result = programProperties.get(unamenoundrebrackets); // Allow getProperty on anything
			if (result != null) return result;
			
			// If the program properties do not have it, ask the parent environment
			// under the original, uppercase and lowercase names.
			if (parent != null) {
				result = parent.getParameter(name);
				if (result == null) result = parent.getParameter(uname);
				if (result == null) result = parent.getParameter(name.toLowerCase());

				// If found, add this entry to the program properties to avoid ever hitting this again
				if (result != null) setParameter(unamenoundrebrackets, result);
			}
		} catch (Exception e) {}

		return result;
	}


	public final String getEnvarIgnoreCase(String name) {

		String result = null;
		Map<String, String> envars = System.getenv();
		for (Map.Entry<String, String> entry : envars.entrySet()) {
			// The first name that matches ignoring case wins, in the map's iteration order.
			if (entry.getKey().equalsIgnoreCase(name)) {
				result = entry.getValue();
				break;
			}
		}
		return result;
	}
	


	/**
	 * Set system parameters
	**/
	public void parseSystemProperties() {

		Properties systemProperties;
		String propertyName = null;
		String currentProperty = null;

		try
		{
			systemProperties = System.getProperties();
			for (Enumeration<?> e = systemProperties.propertyNames(); e.hasMoreElements(); )
			{
				propertyName = (String) e.nextElement();
				currentProperty = System.getProperty(propertyName);
				// Every system property passes through setParameter, so handled keys such as
				// os.arch or sun.cpu.endian take effect here.
				setParameter(propertyName,currentProperty);
			}
		}
		catch (Exception systemException)
		{
			try
			{
				setSystemParameter("JAVA.VERSION", "java.version");
				setSystemParameter("JAVA.VENDOR", "java.vendor");
				setSystemParameter("JAVA.VENDOR.URL", "java.vendor.url");
				setSystemParameter("JAVA.CLASS.VERSION", "java.class.version");
				setSystemParameter("OS.NAME", "os.name");
				setSystemParameter("OS.ARCH", "os.arch");
				setSystemParameter("OS.VERSION", "os.version");
				setSystemParameter("FILE.SEPARATOR", "file.separator");
				setSystemParameter("PATH.SEPARATOR", "path.separator");
				setSystemParameter("LINE.SEPARATOR", "line.separator");
			}
			catch (Exception loadException2)	{ } // Ignore any errors
		}
	}
	
	
	private void setSystemParameter(String name, String propertyKey)
	{
		try
		{
			setParameter(name, propertyKey);
		} catch (Exception loadException2)	{ } // Ignore any errors
	}
	
	/**
	 * Set system parameters from ddName file
	 * @param filename
	**/	

	private void parseDDCardName(String filename)
	{
		String paramName;
		String propName;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(getInputStream(filename)))){
			String line = null;
			for (line = reader.readLine(); (line != null); line = reader.readLine() ) {
				try {
					// Each line is name=value, split at the first '='. A line without '=' throws
					// here and is reported as a runtime error.
					paramName = line.substring(0, line.indexOf("="));
					propName = line.substring(line.indexOf("=")+1);
				
					// This stores the pair through setParameter, into the program table rather
					// than the system properties.
					setSystemParameter(paramName, propName);		
				}catch(Exception loadException) {
					CobolException.runtimeError("Parsing error", "Problem parsing the passed arguments to the program", loadException);
				}
			}
		}catch(Exception e) {}
	}
	
	
	/**
	 * Parse a passed config file, handling the following formats:
	 * <ul>
	 * <li>set name value</li>
	 * <li>set name=value</li>
	 * <li>set name:value</li>
	 * <li>setenv name value</li>
	 * <li>name value</li>
	 * <li>name=value</li>
	 * <li>name:value</li>
	 * </ul>
	 * Lines starting with a "#" or a "[" are ignored.
	 * @param fin java.io.InputStream the config file stream
	 */
	public void parseConfigFile(InputStream fin)
	{
		if (fin == null) return;
		try {
			BufferedReader d = new BufferedReader(new InputStreamReader(fin));
			String line = null;
			String keyword = null;
			String value = null;
			int length = 0;
			char c = 0;
			boolean stripping = false;
			int stripped = 0;

			try {
				do {
					line = d.readLine();
				
					if (line != null) {					
						line = line.trim();
						// The "set " or "setenv " prefix is removed first, so "set A=1" and "A=1"
						// are read the same way.
						if (line.startsWith("set ")) {
							try {
								line = line.substring(4);
								line = line.trim();
							} catch (Exception e) {}// Rubbish line
						} else if (line.startsWith("setenv ")) {
							try {
								line = line.substring(7);
								line = line.trim();
							} catch (Exception e) {}// Rubbish line
						}
					}

					// A null line ends the loop. Lines starting with '#' or '[' are skipped.
					if ( (line != null) && !(line.startsWith("#")) && !(line.startsWith("[")) ) {
						// We will do our own tokenizing to allow for spaces or equals to separate the
						// arguments instead of just spaces alone

						try {
							length = line.length();
							stripping = true;
							stripped = 0;

							for (int i = 0; i < length; i++) {

								c = line.charAt(i);
								// Separators before the keyword are skipped. The first separator
								// after it ends the keyword, so "name=value" gives "name" and
								// "value". A line with no separator sets nothing.
								if ( (c == ' ') || (c == '\t') || (c == ':') || (c == '=') ) { // Valid separators
									if (!stripping) { // We were not in the middle of stripping etc...so this must be the first separator										
										keyword = line.substring(stripped, i);
										value = line.substring(i+1).trim();
										// Tabs inside the value become spaces.
										value = value.replace('\t', ' ');

										// Now set the values in the config file
										setParameter(keyword, value);
										break;
									} else { // Skip forward
										stripped = i + 1;
									}
								} else { // Went into or in blanks from last char, keep current position as last stripped
									stripping = false;
								}
							}

						} catch (Exception e) { } // Rubbish line
					}
				} while (line != null);
			} catch (Exception e1) { } // The readline generated an error      
			try {
				d.close();
				fin.close();
			} catch (Exception e) {} // Can't close any streams
		} catch (Exception e) {} // Trap any error, return now
	}


	/**
	 * Parse arguments into the program properties.  If arguments are specified as name=value
	 * they will be set appropriately.
	 * @param args java.lang.String[] an array of arguments
	 */
	public void parseArguments(String[] args)
	{
		try
		{
			// Save Commandline
			setCommandLine(args);
			
			// Number of args
			if (args == null) {
				setArgumentCount(0);			
				return;
			}
			setArgumentCount(args.length);
	
			for (int i = 0; i < args.length; i++)
			{
				if (args[i] != null) { // Put in a normal sequential argument
					// ARGUMENT_BASE is never assigned in this class, so it is 0 and the first
					// argument is stored as parameter00.
					setParameter("parameter"+format(i+ARGUMENT_BASE, 2), args[i]);
		
					// "/x" or "-x" turns a switch on, "/-x" or "--x" turns it off
					if ((args[i].length() == 2) && (  (args[i].charAt(0) == '/') || (args[i].charAt(0) == '-')  )) {
						char ch;
						int n = -1;
						ch = args[i].charAt(1);
			
						if (ch >= 'a' && ch <= 'z') {
							n = ch - ('a' /* 'a' == 97 */  ) + 1; // One based switch array
						} else if (ch >= 'A' && ch <= 'Z') {
							n = ch - ('A' /* 'A' == 65 */  ) + 1; // One based switch array							
						} else if (ch >= '1' && ch <= '9') {
							n = ch - ('1' /* '1' == 49 */  ) + 1; // One based switch array							
						}			
						if (n >= 1) Switch.setSwitch(n, true);
					}else if ((args[i].length() == 3) && (  (args[i].charAt(0) == '/') || (args[i].charAt(0) == '-')  ) && (args[i].charAt(1) == '-')) {
						char ch;
						int n = -1;
						ch = args[i].charAt(2);
			
						if (ch >= 'a' && ch <= 'z') {
							n = ch - ('a' /* 'a' == 97 */  ) + 1; // One based switch array
						} else if (ch >= 'A' && ch <= 'Z') {
							n = ch - ('A' /* 'A' == 65 */  ) + 1; // One based switch array							
						} else if (ch >= '1' && ch <= '9') {
							n = ch - ('1' /* '1' == 49 */  ) + 1; // One based switch array							
						}			
						if (n >= 1) Switch.setSwitch(n, false);
					}
						
					// Check if the argument is really a property
					int index = args[i].indexOf('=');
					// An argument containing '=' is stored twice: as parameterNN and as a named
					// parameter.
					if (index >= 0) {
						String argumentName = "";
						String argumentValue = "";

						try {
							argumentName = args[i].substring(0, index);
						} catch (Exception e) {
							argumentName = "";
						}

						try {
							argumentValue = args[i].substring(index+1);
						} catch (Exception e) {
							argumentValue = "";
						}

						setParameter(argumentName, argumentValue);
					}
				}
			}
		} catch(Exception e) { }
	}

	public void setCommandLine(String[] args) {

		try {
			// Number of args
			if (args == null) return;

			int length = 0;
			for (int i = 0; i < args.length; i++) {
				// This only presizes the builder. Quotes added below can exceed it, and the
				// builder then grows.
				if (args[i] != null) length = length + args[i].length() + 1;
			}

			StringBuilder result = new StringBuilder(length);
			for (int base = 0; base < args.length; base++) {
				// A null argument still leaves its separating space. An argument containing a
				// space is quoted, so {"a","b c"} gives a "b c".
				if (base != 0) result.append(' ');
				if (args[base] != null) {
					if (args[base].indexOf(' ') >= 0) {
						result.append('\"').append(args[base]).append('\"');
					} else {
						result.append(args[base]);
					}
				}
			}
			setCommandLine(result.toString());
		} catch (Exception e) {}
	}

	public void setCommandLine(String cmdLine) {
		// A null value keeps the previous command line.
		if (cmdLine != null) this.cmdLine = cmdLine;
	}

	public String getCommandLine() {
		return cmdLine;
	}


	/**
	 * Dump the configuration from the current instance of the environment.
	 * @param filename java.lang.String the filename, SYSOUT/STDOUT for System.out or SYSERR/STDERR for System.err
	 */
	public void dumpConfig(String filename) {
		try {
			OutputStream out = null;
			FileOutputStream fout = null;
			// Decide if we are doing a sysout or an actual file
			if (filename.equalsIgnoreCase("SYSOUT") || filename.equalsIgnoreCase("STDOUT")) {
				out = System.out;
			} else if (filename.equalsIgnoreCase("SYSERR") || filename.equalsIgnoreCase("STDERR")) {
				out = System.err;
			} else {
				fout = new FileOutputStream(filename);
				out = fout;
			}
			// Entries are written as key=value lines in Hashtable order, which is unspecified,
			// using the platform default charset.
			Enumeration<String> keys = programProperties.keys();
			String key = null;
			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				filename = programProperties.get(key);
				out.write((key+"="+filename+'\n').getBytes());
			}
			// Only a file opened here is closed. System.out and System.err stay open.
			if (fout != null) fout.close(); // Close the file stream
		} catch (Exception e) { }
	}


	/**
	 * Set argument count.
	 */
	public void setArgumentCount(int n) {
		argumentCount = n;
		// The count is also exposed as the "parameters" parameter.
		setParameter("parameters", String.valueOf(argumentCount));
	}


	public int getArgumentCount() {
		return argumentCount;
	}


	private final String format(int n, int digits) {
		if (digits <= 0) return "";
		String result = String.valueOf(n);
		if (result.length() == digits) return result;
		// Numbers are zero-padded on the left, and longer numbers are cut to their leading digits:
		// format(7,2) gives "07", format(123,2) gives "12".
		if (result.length() > digits) return result.substring(0, digits);
		digits = digits - result.length();
		char[] deficit = new char[digits];
		for (int i = 0; i < digits; i++) deficit[i] = '0';
		return new StringBuilder(digits+result.length()).append(deficit).append(result).toString();
	}
	
	// Job start time, taken when the class is loaded.
	private static Date jobDate = null;
	static {
		// The job date is the time this class was loaded, not when the environment was created.
		jobDate = new Date();
	}
	public static Date getJobDate() {
		return jobDate;
	}


}
