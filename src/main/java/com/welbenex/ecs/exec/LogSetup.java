package com.welbenex.ecs.exec;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sets up java.util.logging for the com.welbenex logger.
 *
 * <pre>
 * Runtime parm: LOG       = true, false or a level name
 * Runtime parm: LOGDIR    = directory of the log file (default ".")
 * Runtime parm: LOGLEVEL  = logging level (default ALL)
 * Runtime parm: LOGFORMAT = simple or xml (default)
 * </pre>
 *
 * @see RuntimeEnvironment
 */
public class LogSetup {

	private static final String PGM = "LogSetup";
	public static final String LOG_NAME = "com.welbenex";
	public static final String DEFAULT_PREFIX="HEIRLOOM";

	public static final Logger LOGGER = Logger.getLogger(LOG_NAME);

	private static String logpath = ".";
	private static boolean IS_LOG_SETUP = false;

	private static final String logRuntimeParm = RuntimeEnvironment.getGlobalParameter("LOG");
	/**
	 * Any LOG value other than "false" turns logging on, including a level name such as "fine";
	 * LOG absent leaves it off.
	 */
	public static boolean IS_LOGGING = logRuntimeParm != null && !"false".equalsIgnoreCase(logRuntimeParm);
	public static final boolean IS_LOGGING_INFO = "info".equalsIgnoreCase(logRuntimeParm);

	/*
	 * Set up logging as soon as the class is loaded if the LOG runtime parameter is present.
	 */
	static {

		// LOG=false still configures the file and console handlers, but with the level SEVERE, so
		// only severe messages are written.
		if (logRuntimeParm != null) {
			String logDir = RuntimeEnvironment.getGlobalParameter("LOGDIR");
			String logLevel = RuntimeEnvironment.getGlobalParameter("LOGLEVEL");
			if (logLevel == null) {
				if ("true".equalsIgnoreCase(logRuntimeParm)) {
					logLevel = "ALL";
				} else if ("false".equalsIgnoreCase(logRuntimeParm)) {
					logLevel = "SEVERE";
				} else {
					logLevel = logRuntimeParm.toUpperCase(); // then a specific level name
				}
			}

			setup(logDir, logLevel);

		}
	}

	/**
	 * These overloads and the class initializer all reach the same method, and only the first call
	 * that finishes without an IOException configures anything.
	 */
	public static void setup() {
		setup(null, null);
	}

	public static void setup(String logDir) {

		setup(logDir, null);

	}

	public static void setup(String logDir, String logLevel) {

		String func = "LogSetup.setup(s): ";

		// IS_LOG_SETUP becomes true only after the handlers are added, so a call that failed to
		// open the log file can be retried.
		if (IS_LOG_SETUP) {
			return;
		}

		if (logDir == null) {

			logDir = ".";

		}

		logDir = logDir.trim();

		// A blank directory is only reported here; with an empty path the exists check below fails
		// and the process exits with status 1.
		if ("".equals(logDir) || " ".equals(logDir)) {

			System.out.println(func + "directory of log file cannot be blank. logDir=" + logDir + ".");
		}

		logpath = logDir;

		File dir = null;

		try {
			dir = new File(logpath);
			if (!dir.exists()) {
				System.out.println(func + "directory does not exist. Its full name is " + dir.getAbsolutePath());
				// A missing directory ends the JVM with status 1, and a plain file given as the
				// directory ends it with status 2.
				System.exit(1);
			}
			if (!dir.isDirectory()) {
				System.out.println(func + "You must enter a directory name, not a file name. Its full name is "
						+ dir.getAbsolutePath());
				System.exit(2);
			}

			// This is the default level unless a valid level is given.

			if (logLevel == null) {
				logLevel = "ALL";
			}

			logLevel = logLevel.trim();

			// An empty level or an unknown name such as "LOUD" falls back to ALL; Level.parse also
			// accepts numeric values such as "800".
			if ("".equals(logLevel)) {
				logLevel = "ALL";
			}

			logLevel = logLevel.toUpperCase();

			try {
				Level level = Level.parse(logLevel); // e.g. Level.ALL, which is why we upper case logLevel
				LOGGER.setLevel(level);
			} catch (IllegalArgumentException iae) {
				logLevel = "ALL";
				LOGGER.setLevel(Level.ALL);
				LOGGER.warning("Logging level is set to ALL");
			}

			/* Avoid logging through the parent handlers */
			LOGGER.setUseParentHandlers(false);

			int LOG_ROTATION_COUNT = 3;
			// A limit of 0 means no size limit, so rotation never switches files; with a count of
			// 3 the handler's generation numbering is still applied to the name.
			Handler handler = new FileHandler(dir.getPath() + "/elastic_cobol.log", 0, LOG_ROTATION_COUNT);
			handler.setLevel(Level.ALL);

			String logFormat = RuntimeEnvironment.getGlobalParameter("LOGFORMAT");
			if (logFormat != null) {
				if (logFormat.equalsIgnoreCase("simple")) {
					handler.setFormatter(new SimpleFormatter());
				} else if (logFormat.equalsIgnoreCase("xml")) {
					// do nothing special here
				} else {
					System.out.println("Logger output format '" + logFormat + "' not recognized using XML");
				}
			}

			// A LOGFORMAT other than simple leaves FileHandler's default formatter, which writes
			// XML.
			Logger.getLogger(LogSetup.LOG_NAME).addHandler(handler);

			Handler handlerConsole = new ConsoleHandler();
			handlerConsole.setLevel(Level.ALL);
			Logger.getLogger(LogSetup.LOG_NAME).addHandler(handlerConsole);

			boolean slf4jBridge = checkSlf4jBridge();
			boolean sysoutBridge = checkSysoutBridge();

			// Log4j is tried only when neither SLF4J bridge loaded, because each bridge resets the
			// LogManager and would undo the other's setup.
			if (!slf4jBridge && !sysoutBridge) {
				checkLog4jBridge();
			}

			IS_LOG_SETUP = true;

		} catch (IOException e) {

			System.out.println(func + "Can't create log file handler");
			LOGGER.log(Level.SEVERE, "Can't create log file handler", e);
		}

		LOGGER.info("\n\t\tHeirloom Computing, Inc. " + Version.getVersion() + "\n");
		// If the handler could not be created, dir is still set, so this line does not fail; the
		// level printed may be the ALL fallback.
		LOGGER.fine("LOCATION OF LOG FILE: dir.getPath()=" + dir.getPath() + "; dir.getAbsolutePath()=" + dir.getAbsolutePath() + ";");

		LOGGER.fine("Log Level is " + logLevel + ". Log to Console is ALL. Log to File is ALL.");
		LOGGER.fine("Runtime parm: LOG = " + logRuntimeParm);

	}

	/** Routes the logger to SLF4J if its JUL bridge is on the classpath. */
	public static boolean checkSlf4jBridge() {

		try {
			Class<?> slf4jBridgeHandler = Class.forName("org.slf4j.bridge.SLF4JBridgeHandler");

			// reset() also removes the file and console handlers that setup added just before, so
			// with SLF4J present those handlers no longer receive output.
			LogManager.getLogManager().reset();

			Method removeHandlersForRootLogger = slf4jBridgeHandler.getMethod("removeHandlersForRootLogger");
			removeHandlersForRootLogger.invoke(null);
			Method install = slf4jBridgeHandler.getMethod("install");
			install.invoke(null);

			Logger rootLogger = Logger.getLogger(LogSetup.LOG_NAME);

			{
				Handler[] handlers = rootLogger.getHandlers();
				for (int i = 0; i < handlers.length; i++) {
					// Handlers are read into an array first, so they can be removed while the loop
					// walks over them.
					rootLogger.removeHandler(handlers[i]);
				}
			}

			LogManager.getLogManager().getLogger(LOG_NAME).addHandler((Handler) slf4jBridgeHandler.newInstance());

			return true;

		} catch (Exception e) {
		}

		return false;
	}

	/** Routes the logger to Log4j if its JUL bridge is on the classpath. */
	public static boolean checkLog4jBridge() {

		try {
			Class<?> log4jBridgeHandler = Class.forName("org.apache.logging.log4j.jul.Log4jBridgeHandler");

			// As in the SLF4J path, reset drops every handler already added before the Log4j
			// bridge is installed.
			LogManager.getLogManager().reset();

			Method install = log4jBridgeHandler.getMethod("install", new Class[] { boolean.class, String.class, boolean.class });
			install.invoke(null, false, DEFAULT_PREFIX, true);

			return true;

		} catch (Exception e) {
		}

		return false;
	}

	/** Sends System.out and System.err to SLF4J if sysout-over-slf4j is on the classpath. */
	public static boolean checkSysoutBridge() {

		try {
			Class<?> sysoutBridgeHandler = Class.forName("uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J");

			Method sysoutHandlersForRootLogger = sysoutBridgeHandler.getMethod("sendSystemOutAndErrToSLF4J");
			sysoutHandlersForRootLogger.invoke(null);

			return true;

		} catch (Exception e) {
		}

		return false;
	}

	public static String getLogpath() {
		return logpath;
	}

	public static void setLogpath(String logpath) {
		LogSetup.logpath = logpath;
	}

	public static boolean isLogSetup() {
		return IS_LOG_SETUP;
	}
}
