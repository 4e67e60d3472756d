package com.welbenex.ecs.exec;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogSetup {
    private static final String PGM = "LogSetup";
    public static final String LOG_NAME = "com.welbenex";
    
    public static final Logger LOGGER = Logger.getLogger(LOG_NAME);
    
    private static String logpath = ".";
    private static boolean IS_LOG_SETUP = false;
    private static final String logRuntimeParm = RuntimeEnvironment.getGlobalParameter("LOG");

    // determines if logging needs to be done. Logging can be to console or to file.
    public static boolean IS_LOGGING = (LogSetup.logRuntimeParm != null
                                     && "false".equalsIgnoreCase(LogSetup.logRuntimeParm) == false);
    
    // this constant can be used to check whether logging is at INFO level.
    public static final boolean IS_LOGGING_INFO = ("info".equalsIgnoreCase(LogSetup.logRuntimeParm));
    static{
        // Setup runs at class load only when LOG is given; an explicit LOGLEVEL wins over the
        // value derived from LOG.
        if (logRuntimeParm != null) {
            // the first parameter is LOGDIR. If null then default is "."
            String logDir = RuntimeEnvironment.getGlobalParameter("LOGDIR");

            // the second parameter is LOGLEVEL. If one is found then
            // use value ALL, SEVERE, INFO, etc.
            String logLevel = RuntimeEnvironment.getGlobalParameter("LOGLEVEL");
            if (logLevel == null) {
                if ("true".equalsIgnoreCase(logRuntimeParm)) {
                    logLevel = "ALL";
                } else if ("false".equalsIgnoreCase(logRuntimeParm)) {
                    // LOG=false still installs handlers, but only SEVERE records pass the level.
                    logLevel = "SEVERE";
                } else {
                    // no logLevel parameter was found. So use LOG value.
                    logLevel = logRuntimeParm.toUpperCase();     // if it's ALL, SEVERE, etc.
                }
            }
            // Once this succeeds, later calls to setup are ignored, so a caller's logDir or
            // logLevel has no effect.
            setup(logDir, logLevel);
        }
    }
    
    /**
     * Setup logger with default logDir and logLevel.
     */
    public static void setup() {
        setup(null, null);
    }
    
    /**
     * Setup logger with given logDir and default logLevel value.
     * @param logDir Location for log file.
     */
    public static void setup(String logDir) {
        setup(logDir, null);
    }

    /**
     * Setup the logger so that it will start logging
     * @param logDir Location within which to put the log file
     * @param logLevel Logging level
     */
    public static void setup(String logDir, String logLevel) {
        final String func = "LogSetup.setup(s): ";

        // The guard is not synchronized, so two threads calling setup at once may both install
        // handlers.
        if (IS_LOG_SETUP) {
            return;  // runs only once per JVM instance
        }

        // logDir field defines directory into which the log file goes.
        // if none is given, use '.' which is the current directory.
        if (logDir == null) {
            logDir = ".";
        }
        logDir = logDir.trim();
        // A blank directory is only reported here; the empty path then fails the exists check
        // below and the JVM exits.
        if ("".equals(logDir) || " ".equals(logDir)) {
            System.out.println(func + "directory of log file cannot be blank. logDir=" + logDir + ".");
        }

        logpath = logDir;
        File dir = null;
        try {
            dir = new File(logpath);
            if (!dir.exists()) {
                System.out.println(func + "directory does not exist. Its full name is " + dir.getAbsolutePath());
                // A missing or non-directory log path ends the whole JVM with exit code 1 or 2
                // rather than throwing.
                System.exit(1);
            }
            if (!dir.isDirectory()) {
                System.out.println(func + "You must enter a directory name, not a file name. Its full name is " + dir.getAbsolutePath());
                System.exit(2);
            }

            // logLevel tells level of descriptiveness at which to log
            if (logLevel == null) {
                logLevel = "ALL";
            }
            logLevel = logLevel.trim();
            if ("".equals(logLevel)) {
                logLevel = "ALL";
            }
            logLevel = logLevel.toUpperCase();
            try {
                // Level.parse accepts names such as INFO or FINE and numeric strings such as
                // "800"; anything else falls back to ALL.
                Level level = Level.parse(logLevel);
                LOGGER.setLevel(level);
            } catch (IllegalArgumentException iae) {
                logLevel = "ALL";
                LOGGER.setLevel(Level.ALL);
                LOGGER.warning("Logging level is set to ALL");
            }
            
            // Don't forward records to the parent handlers
            LOGGER.setUseParentHandlers(false); 
            
            // FileHandler(String pattern, int limit, int count)
            int LOG_ROTATION_COUNT = 3;
            // Limit 0 means no size limit, so with three generations a new file is only taken when
            // the current one is locked.
            Handler handler = new FileHandler(dir.getPath() + "/elastic_cobol.log", 0, LOG_ROTATION_COUNT);
            handler.setLevel(Level.ALL);   // Log all info to log file.
            Logger.getLogger(LOG_NAME).addHandler(handler);

            // Set the logging level of the console
            Handler handlerConsole = new ConsoleHandler();
            handlerConsole.setLevel(Level.ALL);
            Logger.getLogger(LOG_NAME).addHandler(handlerConsole);
            
            // Set only after both handlers are attached; if the FileHandler throws, setup can run
            // again on a later call.
            IS_LOG_SETUP = true;  // cannot set this before we set handler to log file
        } catch (IOException e) {
            System.out.println(func + "Can't create log file handler");
            LOGGER.log(Level.SEVERE, "Can't create log file handler", e);
        }       

        // first put some information into the log. Before this, no information was logged. 
        LOGGER.info("\n\t\tHeirloom Computing, Inc. " + Version.getVersion() + "\n");
        // If new File threw, dir is still null here, but File construction from a non-null path
        // does not throw IOException.
        LOGGER.fine("LOCATION OF LOG FILE: dir.getPath()=" + dir.getPath()
        		    + "; dir.getAbsolutePath()=" + dir.getAbsolutePath() + ";");
        LOGGER.fine("Log Level is " + logLevel + ". Log to Console is ALL. Log to File is ALL.");
        LOGGER.fine("Runtime parm: LOG = " + logRuntimeParm);
    }

    
    public static String getLogpath() {
        return logpath;
    }
    
    /**
     * Changes only the reported path; handlers already writing to the old directory are not moved.
     */
    public static void setLogpath(String logpath) {
        LogSetup.logpath = logpath;
    }
    

    public static boolean isLogSetup() {
        return IS_LOG_SETUP;
    }
}
