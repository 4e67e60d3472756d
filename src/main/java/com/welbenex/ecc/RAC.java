package com.welbenex.ecc;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State lives in static fields, so every instance shares one lookup, one retry window and one
 * logger; Setup on any instance reconfigures them all.
 */
public class RAC implements IRAC, RACMBean {
    /**
     * Null means no pending back-off; otherwise no new attachment is tried before this time.
     */
    private static Date RetryRACWhen = null;
    /**
     * In milliseconds: 600 * 1000 = 600000, ten minutes. Setup shortens it when rac.cachetime is
     * 60 or less.
     */
    private static int RetryRACEvery = 600 * 1000; // Try to reestablish attachment to the security server every 10 minutes
    protected static CustomEnvProperties GlobalRACProperties = null;
    public static RACLookup GlobalRACLookup = null;
    public static Logger LOGGER = null;

    /**
     * Accepts true, yes or on in any case, or exactly 1; every other string, including false and
     * default, reads as false. The argument must not be null.
     */
    private static boolean isTrue(String s) {
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") ||
               s.equalsIgnoreCase("on") || s.equals("1");
    }

    /**
     * Joins without spaces, so {"A", "B"} gives "A,B" and an empty array gives "", matching the
     * raw rac.resourcetypes form.
     */
    private static String asCommaList(String[] s) {
        String rc = "";
        for (String val : s) {
            if (!rc.isEmpty())
                rc += ",";
            rc += val;
        }
        return rc;
    }

    /**
     * Returns false when properties is null, while a failed attempt's back-off is running, when
     * rac.connectionurl is blank, when rac.authentication is missing or none, when the connection
     * URL is unset, or when init fails; every case after the back-off check restarts the back-off.
     * Otherwise each rac.* value is pushed to the lookup.
     */
    @Override
    public boolean Setup(Properties properties) {
        if (properties == null) {
            return false;
        }

        // Initialize the LOGGER if we have not already done so
        if (LOGGER == null) {
            // Determine debug setting from properties
            String debugStr = properties.getProperty("rac.debug");
            // The logging keys are read from the raw properties, before the env-expanding copy
            // exists, so %NAME% in rac.debug, rac.logfile or rac.console is taken literally. This
            // block runs only while LOGGER is null, so later calls cannot change logging.
            boolean debugEnabled = "true".equalsIgnoreCase(debugStr) || "yes".equalsIgnoreCase(debugStr)
                    || "on".equalsIgnoreCase(debugStr) || "1".equals(debugStr);

            // Get logging properties
            String logFile = properties.getProperty("rac.logfile");
            String logConsole = properties.getProperty("rac.console");

            // Logger.getLogger returns the one logger of that name in the JVM, so removing its
            // handlers also drops any attached elsewhere.
            LOGGER = Logger.getLogger("RAC");

            // Clear any existing handlers to prevent duplicates
            for (Handler handler : LOGGER.getHandlers()) {
                LOGGER.removeHandler(handler);
            }

            // Set the logger level based on debug setting
            if (debugEnabled) {
                LOGGER.setLevel(Level.FINEST);
            } else {
                LOGGER.setLevel(Level.INFO);
            }

            // Disable parent handlers to prevent console output by default
            LOGGER.setUseParentHandlers(false);

            boolean handlerAdded = false;

            // Add console handler unless rac.console is set to a false value
            if (logConsole == null || isTrue(logConsole)) {
                // Any rac.console value other than a true word disables the console; unset means
                // enabled.
                try {
                    ConsoleHandler consoleHandler = new ConsoleHandler();
                    consoleHandler.setFormatter(new HCIFormatter());
                    consoleHandler.setLevel(debugEnabled ? Level.FINEST : Level.INFO);
                    LOGGER.addHandler(consoleHandler);
                    handlerAdded = true;
                    System.out.println("RAC: Console logging enabled");
                } catch (Exception e) {
                    System.err.println("RAC: Failed to create console handler: " + e.getMessage());
                }
            }

            // Add file handler if rac.logfile is specified
            if (logFile != null && !logFile.trim().isEmpty()) {
                try {
                    // If logFile is just a directory, append a default filename
                    String actualLogFile = logFile;
                    // A path with no dot anywhere is treated as a directory: /var/log/rac and
                    // /var/log/rac/ both become /var/log/rac/rac-messages.log. A dot anywhere,
                    // even in a directory name, makes the whole path the file name.
                    if (!logFile.endsWith(".log") && !logFile.contains(".")) {
                        // Treat as directory - append default filename
                        String separator = logFile.endsWith("/") ? "" : "/";
                        actualLogFile = logFile + separator + "rac-messages.log";
                    }

                    // Ensure the directory exists
                    File file = new File(actualLogFile);
                    File parentDir = file.getParentFile();
                    // A failed mkdirs is only reported; the FileHandler below then throws and is
                    // caught, leaving no file logging.
                    if (parentDir != null && !parentDir.exists()) {
                        if (parentDir.mkdirs()) {
                            System.out.println("RAC: Created log directory: " + parentDir.getAbsolutePath());
                        } else {
                            System.err.println("RAC: Failed to create log directory: " + parentDir.getAbsolutePath());
                        }
                    }

                    // Appends to an existing file instead of truncating it.
                    FileHandler fileHandler = new FileHandler(actualLogFile, true);
                    fileHandler.setFormatter(new HCIFormatter());
                    // The logger level set above still filters first, so without rac.debug the
                    // file receives INFO and above only.
                    fileHandler.setLevel(Level.ALL);
                    LOGGER.addHandler(fileHandler);
                    handlerAdded = true;
                    System.out.println("RAC: File logging enabled: " + actualLogFile);
                } catch (Exception e) {
                    System.err.println("RAC: Failed to create file handler for '" + logFile + "': " + e.getMessage());
                    e.printStackTrace();
                }
            }

            // Ensure at least one handler is present so we don't lose all logging
            if (!handlerAdded) {
                // Reached when neither handler was attached, such as rac.console false with no
                // usable rac.logfile; this handler stays at INFO whatever rac.debug says.
                try {
                    ConsoleHandler fallbackHandler = new ConsoleHandler();
                    fallbackHandler.setFormatter(new HCIFormatter());
                    fallbackHandler.setLevel(Level.INFO);
                    LOGGER.addHandler(fallbackHandler);
                    System.out.println("RAC: Using fallback console logging");
                } catch (Exception e) {
                    System.err.println("RAC: Critical - could not create any log handlers: " + e.getMessage());
                }
            }

            LOGGER.info("RAC Logger initialized successfully - debug=" + debugEnabled + ", console=" +
                       (logConsole == null ? "default(true)" : logConsole) + ", logfile=" +
                       (logFile == null ? "none" : logFile));
        }

        // Replaced on every call. Values go in as read through properties.getProperty, which
        // includes the passed object's defaults and, when IsRACon passes the stored
        // CustomEnvProperties, the env substitutions made at copy time.
        GlobalRACProperties = new CustomEnvProperties();
        // Copy over from the passed-in properties
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            GlobalRACProperties.setProperty(key, value);
        }

        // If necessary, establish an attachment to the security server
        //
        boolean doInit = false;
        // The back-off and the required settings are checked only when no lookup is attached; a
        // live lookup keeps working even if later properties drop rac.connectionurl.
        if (GlobalRACLookup == null) {
            // Have we just tried it?
            if (RetryRACWhen != null &&
                RetryRACWhen.after(new java.util.Date())) {
                // Still inside the back-off window; the properties stored above are kept for the
                // next IsRACon attempt.
                return false;
            }

            // Fail if no security server(s) are configured
            String connectionUrl = GlobalRACProperties.getProperty("rac.connectionurl");
            // Both failures below restart the back-off so IsRACon does not retry on every call.
            if (connectionUrl == null || connectionUrl.trim().isEmpty()) {
                RetryRACWhen = new java.util.Date();
                RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
                return false;
            }
        
            // Fail if authentication is "none"
            String authentication = GlobalRACProperties.getProperty("rac.authentication");
            if (authentication == null || authentication.equals("none")) {
                RetryRACWhen = new java.util.Date();
                RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
                return false;
            }

            // Initialize the RACLookup instance
            doInit = true;
            // A fresh attachment always runs init, even if no setting below differs from the
            // instance's current one.
            GlobalRACLookup = RACLookup.getInstance();
        }

        // See if there are any configuration changes
        String connectionUrl = GlobalRACProperties.getProperty("rac.connectionurl");
        // Each setting below is applied only when present, not blank and not the word default, and
        // only if it differs from the lookup's current value. Only the connection URL, alternate
        // URL, name, password and timeout set doInit; the rest change the live lookup without a
        // new init.
        if (connectionUrl != null && !connectionUrl.trim().isEmpty() &&
            !connectionUrl.equals("default") &&
            !connectionUrl.equals(GlobalRACLookup.getConnectionURL())) {
            doInit = true;
            GlobalRACLookup.setConnectionURL(connectionUrl);
        }

        String alternateUrl = GlobalRACProperties.getProperty("rac.alternateurl");
        if (alternateUrl != null && !alternateUrl.trim().isEmpty() &&
            !alternateUrl.equals("default") &&
            !alternateUrl.equals(GlobalRACLookup.getAlternateURL())) {
            doInit = true;
            GlobalRACLookup.setAlternateURL(alternateUrl);
        }

        String connectionName = GlobalRACProperties.getProperty("rac.connectionname");
        if (connectionName != null && !connectionName.trim().isEmpty() &&
            !connectionName.equals("default") &&
            !connectionName.equals(GlobalRACLookup.getConnectionName())) {
            doInit = true;
            GlobalRACLookup.setConnectionName(connectionName);
        }

        String connectionPassword = GlobalRACProperties.getProperty("rac.connectionpassword");
        if (connectionPassword != null && !connectionPassword.trim().isEmpty() &&
            !connectionPassword.equals("default") &&
            !connectionPassword.equals(GlobalRACLookup.getConnectionPassword())) {
            doInit = true;
            GlobalRACLookup.setConnectionPassword(connectionPassword);
        }

        String connectionTimeout = GlobalRACProperties.getProperty("rac.connectiontimeout");
        if (connectionTimeout != null && !connectionTimeout.trim().isEmpty() &&
            !connectionTimeout.equals("default") &&
            !connectionTimeout.equals(GlobalRACLookup.getConnectionTimeout())) {
            doInit = true;
            GlobalRACLookup.setConnectionTimeout(connectionTimeout);
        }

        String authentication = GlobalRACProperties.getProperty("rac.authentication");
        if (authentication != null && !authentication.trim().isEmpty() &&
            !authentication.equals("default") &&
            !authentication.equals(GlobalRACLookup.getAuthentication())) {
            // Unlike the connection settings, a changed authentication value does not trigger
            // init.
            GlobalRACLookup.setAuthentication(authentication);
        }

        String opidAttribute = GlobalRACProperties.getProperty("rac.opidattribute");
        if (opidAttribute != null && !opidAttribute.trim().isEmpty() &&
            !opidAttribute.equals("default") &&
            !opidAttribute.equals(GlobalRACLookup.getOpidAttribute())) {
            GlobalRACLookup.setOpidAttribute(opidAttribute);
        }

        String protocol = GlobalRACProperties.getProperty("rac.protocol");
        if (protocol != null && !protocol.trim().isEmpty() &&
            !protocol.equals("default") &&
            !protocol.equals(GlobalRACLookup.getProtocol())) {
            GlobalRACLookup.setProtocol(protocol);
        }

        String userbase = GlobalRACProperties.getProperty("rac.userbase");
        if (userbase != null && !userbase.trim().isEmpty() &&
            !userbase.equals("default") &&
            !userbase.equals(GlobalRACLookup.getUserBase())) {
            GlobalRACLookup.setUserBase(userbase);
        }

        String usersearch = GlobalRACProperties.getProperty("rac.usersearch");
        if (usersearch != null && !usersearch.trim().isEmpty() &&
            !usersearch.equals("default") &&
            !usersearch.equals(GlobalRACLookup.getUserSearch())) {
            GlobalRACLookup.setUserSearch(usersearch);
        }

        String usersearchasuser = GlobalRACProperties.getProperty("rac.usersearchasuser");
        // Boolean settings are compared after isTrue, so no and off both mean false and switching
        // between them changes nothing.
        if (usersearchasuser != null && !usersearchasuser.trim().isEmpty() &&
            !usersearchasuser.equals("default") &&
            isTrue(usersearchasuser) != GlobalRACLookup.isUserSearchAsUser()) {
            GlobalRACLookup.setUserSearchAsUser(isTrue(usersearchasuser));
        }

        String usersubtree = GlobalRACProperties.getProperty("rac.usersubtree");
        if (usersubtree != null && !usersubtree.trim().isEmpty() &&
            !usersubtree.equals("default") &&
            isTrue(usersubtree) != GlobalRACLookup.isUserSubtree()) {
            GlobalRACLookup.setUserSubtree(isTrue(usersubtree));
        }

        String userrolename = GlobalRACProperties.getProperty("rac.userrolename");
        if (userrolename != null && !userrolename.trim().isEmpty() &&
            !userrolename.equals("default") &&
            !userrolename.equals(GlobalRACLookup.getUserRoleName())) {
            GlobalRACLookup.setUserRoleName(userrolename);
        }

        String resourceName = GlobalRACProperties.getProperty("rac.resourcename");
        if (resourceName != null && !resourceName.trim().isEmpty() &&
            !resourceName.equals("default") &&
            !resourceName.equals(GlobalRACLookup.getResourceName())) {
            GlobalRACLookup.setResourceName(resourceName);
        }

        String resourcebase = GlobalRACProperties.getProperty("rac.resourcebase");
        if (resourcebase != null && !resourcebase.trim().isEmpty() &&
            !resourcebase.equals("default") &&
            !resourcebase.equals(GlobalRACLookup.getResourceBase())) {
            GlobalRACLookup.setResourceBase(resourcebase);
        }

        String resourceMemberAttribute = GlobalRACProperties.getProperty("rac.resourcememberattribute");
        if (resourceMemberAttribute != null && !resourceMemberAttribute.trim().isEmpty() &&
            !resourceMemberAttribute.equals("default") &&
            !resourceMemberAttribute.equals(GlobalRACLookup.getResourceMemberAttribute())) {
            GlobalRACLookup.setResourceMemberAttribute(resourceMemberAttribute);
        }

        String resourceRuleAttribute = GlobalRACProperties.getProperty("rac.resourceruleattribute");
        if (resourceRuleAttribute != null && !resourceRuleAttribute.trim().isEmpty() &&
            !resourceRuleAttribute.equals("default") &&
            !resourceRuleAttribute.equals(GlobalRACLookup.getResourceRuleAttribute())) {
            GlobalRACLookup.setResourceRuleAttribute(resourceRuleAttribute);
        }

        String resourceAsUser = GlobalRACProperties.getProperty("rac.resourcesearchasuser");
        if (resourceAsUser != null && !resourceAsUser.trim().isEmpty() &&
            !resourceAsUser.equals("default") &&
            isTrue(resourceAsUser) != GlobalRACLookup.isResourceSearchAsUser()) {
            GlobalRACLookup.setResourceSearchAsUser(isTrue(resourceAsUser));
        }

        // Compared with the current list joined by commas, and split on bare commas with no
        // trimming, so "A, B" stores " B" with its space.
        String resourceTypes = GlobalRACProperties.getProperty("rac.resourcetypes");
        if (resourceTypes != null && !resourceTypes.trim().isEmpty() &&
            !resourceTypes.equals("default") &&
            !resourceTypes.equals(asCommaList(GlobalRACLookup.getResourceTypes()))) {
            GlobalRACLookup.setResourceTypes(resourceTypes.split(","));
        }

        String rgbase = GlobalRACProperties.getProperty("rac.rgbase");
        if (rgbase != null && !rgbase.trim().isEmpty() &&
            !rgbase.equals("default") &&
            !rgbase.equals(GlobalRACLookup.getResourceGroupBase())) {
            GlobalRACLookup.setResourceGroupBase(rgbase);
        }

        String rgname = GlobalRACProperties.getProperty("rac.rgname");
        if (rgname != null && !rgname.trim().isEmpty() &&
            !rgname.equals("default") &&
            !rgname.equals(GlobalRACLookup.getResourceGroupName())) {
            GlobalRACLookup.setResourceGroupName(rgname);
        }

        String rgmemberattribute = GlobalRACProperties.getProperty("rac.rgmemberattribute");
        if (rgmemberattribute != null && !rgmemberattribute.trim().isEmpty() &&
            !rgmemberattribute.equals("default") &&
            !rgmemberattribute.equals(GlobalRACLookup.getResourceGroupMemberAttribute())) {
            GlobalRACLookup.setResourceGroupMemberAttribute(rgmemberattribute);
        }

        String rgruleattribute = GlobalRACProperties.getProperty("rac.rgruleattribute");
        if (rgruleattribute != null && !rgruleattribute.trim().isEmpty() &&
            !rgruleattribute.equals("default") &&
            !rgruleattribute.equals(GlobalRACLookup.getResourceGroupRuleAttribute())) {
            GlobalRACLookup.setResourceGroupRuleAttribute(rgruleattribute);
        }

        String rolebase = GlobalRACProperties.getProperty("rac.rolebase");
        if (rolebase != null && !rolebase.trim().isEmpty() &&
            !rolebase.equals("default") &&
            !rolebase.equals(GlobalRACLookup.getRoleBase())) {
            GlobalRACLookup.setRoleBase(rolebase);
        }

        String rolename = GlobalRACProperties.getProperty("rac.rolename");
        if (rolename != null && !rolename.trim().isEmpty() &&
            !rolename.equals("default") &&
            !rolename.equals(GlobalRACLookup.getRoleName())) {
            GlobalRACLookup.setRoleName(rolename);
        }

        String rolesearch = GlobalRACProperties.getProperty("rac.rolesearch");
        if (rolesearch != null && !rolesearch.trim().isEmpty() &&
            !rolesearch.equals("default") &&
            !rolesearch.equals(GlobalRACLookup.getRoleSearch())) {
            GlobalRACLookup.setRoleSearch(rolesearch);
        }

        String rolesearchasuser = GlobalRACProperties.getProperty("rac.rolesearchasuser");
        if (rolesearchasuser != null && !rolesearchasuser.trim().isEmpty() &&
            !rolesearchasuser.equals("default") &&
            isTrue(rolesearchasuser) != GlobalRACLookup.isRoleSearchAsUser()) {
            GlobalRACLookup.setRoleSearchAsUser(isTrue(rolesearchasuser));
        }

        String rolesubtree = GlobalRACProperties.getProperty("rac.rolesubtree");
        if (rolesubtree != null && !rolesubtree.trim().isEmpty() &&
            !rolesubtree.equals("default") &&
            isTrue(rolesubtree) != GlobalRACLookup.isRoleSubtree()) {
            GlobalRACLookup.setRoleSubtree(isTrue(rolesubtree));
        }

        String rolenested = GlobalRACProperties.getProperty("rac.rolenested");
        if (rolenested != null && !rolenested.trim().isEmpty() &&
            !rolenested.equals("default") &&
            isTrue(rolenested) != GlobalRACLookup.isRoleNested()) {
            GlobalRACLookup.setRoleNested(isTrue(rolenested));
        }

        String userpassword = GlobalRACProperties.getProperty("rac.userpassword");
        if (userpassword != null && !userpassword.trim().isEmpty() &&
            !userpassword.equals("default") &&
            !userpassword.equals(GlobalRACLookup.getUserPassword())) {
            GlobalRACLookup.setUserPassword(userpassword);
        }

        String userroleattribute = GlobalRACProperties.getProperty("rac.userroleattribute");
        if (userroleattribute != null && !userroleattribute.trim().isEmpty() &&
            !userroleattribute.equals("default") &&
            !userroleattribute.equals(GlobalRACLookup.getUserRoleAttribute())) {
            GlobalRACLookup.setUserRoleAttribute(userroleattribute);
        }

        String userpattern = GlobalRACProperties.getProperty("rac.userpattern");
        if (userpattern != null && !userpattern.trim().isEmpty() &&
            !userpattern.equals("default") &&
            !userpattern.equals(GlobalRACLookup.getUserPattern())) {
            GlobalRACLookup.setUserPattern(userpattern);
        }

        String commonRole = GlobalRACProperties.getProperty("rac.commonrole");
        if (commonRole != null && !commonRole.trim().isEmpty() &&
            !commonRole.equals("default") &&
            !commonRole.equals(GlobalRACLookup.getCommonRole())) {
            GlobalRACLookup.setCommonRole(commonRole);
        }

        // Unlike the others, the word default is not skipped here; it is stored as the wildcard.
        String wildcard = GlobalRACProperties.getProperty("rac.wildcard");
        if (wildcard != null && !wildcard.trim().isEmpty() &&
            !wildcard.equals(GlobalRACLookup.getWildcard())) {
            GlobalRACLookup.setWildcard(wildcard);
        }

        // A value that is not a plain integer is ignored silently, including one with surrounding
        // spaces, since parseInt does not trim.
        try {
            String sizeLimit = GlobalRACProperties.getProperty("rac.sizelimit");
            if (sizeLimit != null && !sizeLimit.trim().isEmpty() &&
                !sizeLimit.equals("default") &&
                Integer.parseInt(sizeLimit) != GlobalRACLookup.getSizeLimit()) {
                GlobalRACLookup.setSizeLimit(Integer.parseInt(sizeLimit));
            }
        } catch (NumberFormatException e) {
        }

        try {
            String timeLimit = GlobalRACProperties.getProperty("rac.timelimit");
            if (timeLimit != null && !timeLimit.trim().isEmpty() &&
                !timeLimit.equals("default") &&
                Integer.parseInt(timeLimit) != GlobalRACLookup.getTimeLimit()) {
                GlobalRACLookup.setTimeLimit(Integer.parseInt(timeLimit));
            }
        } catch (NumberFormatException e) {
        }

        String debug = GlobalRACProperties.getProperty("rac.debug");
        if (debug != null && !debug.trim().isEmpty() &&
            !debug.equals("default") &&
            isTrue(debug) != GlobalRACLookup.isDebug()) {
            GlobalRACLookup.setDebug(isTrue(debug));
        }

        try {
            String cacheomatic = GlobalRACProperties.getProperty("rac.cachetime");
            if (cacheomatic != null && !cacheomatic.trim().isEmpty() &&
                !cacheomatic.equals("default") &&
                Integer.parseInt(cacheomatic) != GlobalRACLookup.getCacheTime()) {
                GlobalRACLookup.setCacheTime(Integer.parseInt(cacheomatic));
                // Adjust the frequency of reconnection attempts if necessary
                if (GlobalRACLookup.getCacheTime() <= 60) {
                    // Retries every cachetime minutes: 5 gives 5 * 60 * 1000 = 300000 ms. Above 60
                    // the interval keeps its previous value, and it is not reset when cachetime
                    // later rises.
                    RetryRACEvery = GlobalRACLookup.getCacheTime() * 60 * 1000;
                }
            }
        } catch (NumberFormatException e) {
        }

        try {
            String cachesize = GlobalRACProperties.getProperty("rac.cachesize");
            if (cachesize != null && !cachesize.trim().isEmpty() &&
                !cachesize.equals("default") &&
                Integer.parseInt(cachesize) != GlobalRACLookup.getCacheSize()) {
                GlobalRACLookup.setCacheSize(Integer.parseInt(cachesize));
            }
        } catch (NumberFormatException e) {
        }

        // Sidefile Settings
        String sidefileEnabled = GlobalRACProperties.getProperty("rac.dataset.sidefile.enabled");
        // The sidefile settings follow the same rules and never trigger init.
        if(sidefileEnabled != null && !sidefileEnabled.trim().isEmpty() &&
                !sidefileEnabled.equals("default")) {
            if(isTrue(sidefileEnabled) != GlobalRACLookup.isRacSidefileEnabled()) {
                GlobalRACLookup.setRacSidefileEnabled(isTrue(sidefileEnabled));
            }
        }
        
        String sidefilePath = GlobalRACProperties.getProperty("rac.dataset.sidefile.path");
        if(sidefilePath != null && !sidefilePath.trim().isEmpty() &&
                !sidefilePath.equals("default")) {
            if(!sidefilePath.equals(GlobalRACLookup.getRacSidefilePath())) {
                GlobalRACLookup.setRacSidefilePath(sidefilePath);
            }
        }
        
        String sidefileUseRegex = GlobalRACProperties.getProperty("rac.dataset.sidefile.use.regex");
        if(sidefileUseRegex != null && !sidefileUseRegex.trim().isEmpty() &&
                !sidefileUseRegex.equals("default")) {
            if(isTrue(sidefileUseRegex) != GlobalRACLookup.isRacSidefileUseRegex()) {
                GlobalRACLookup.setRacSidefileUseRegex(isTrue(sidefileUseRegex));
            }
        }
        
        String sidefileSortRacf = GlobalRACProperties.getProperty("rac.dataset.sidefile.sort.racf");
        if(sidefileSortRacf != null && !sidefileSortRacf.trim().isEmpty() &&
                !sidefileSortRacf.equals("default")) {
            if(isTrue(sidefileSortRacf) != GlobalRACLookup.isRacSidefileSortRacf()) {
                GlobalRACLookup.setRacSidefileSortRacf(isTrue(sidefileSortRacf));
            }
        }
        
        String sidefileWatcherEnabled = GlobalRACProperties.getProperty("rac.dataset.sidefile.watcher.enabled");
        if(sidefileWatcherEnabled != null && !sidefileWatcherEnabled.trim().isEmpty() &&
                !sidefileWatcherEnabled.equals("default")) {
            if(isTrue(sidefileWatcherEnabled) != GlobalRACLookup.isRacSidefileWatcherEnabled()) {
                GlobalRACLookup.setRacSidefileWatcherEnabled(isTrue(sidefileWatcherEnabled));
            }
        }
        
        try {
            String sidefileWatcherPollInterval = GlobalRACProperties.getProperty("rac.dataset.sidefile.watcher.poll.interval");
            if(sidefileWatcherPollInterval != null && !sidefileWatcherPollInterval.trim().isEmpty() &&
                    !sidefileWatcherPollInterval.equals("default")) {
                if(Integer.parseInt(sidefileWatcherPollInterval) != GlobalRACLookup.getRacSidefileWatcherPollInterval()) {
                    GlobalRACLookup.setRacSidefileWatcherPollInterval(Integer.parseInt(sidefileWatcherPollInterval));
                }
            }
        } catch(NumberFormatException nfe) {
            // Poll interval was invalid, ignore it
        }
        
        // Runs on a fresh attachment or after a connection setting changed.
        if (doInit) {
            String urlStr = GlobalRACLookup.getConnectionURL();
            String aUrlStr = GlobalRACLookup.getAlternateURL();

            // HCI codes are expanded by HCIFormatter. Dropping the lookup here means the next
            // attempt after the back-off starts again from RACLookup.getInstance.
            if (urlStr == null) {
                LOGGER.log(Level.FINEST, "HCI834I");
                GlobalRACLookup = null;
                RetryRACWhen = new java.util.Date();
                RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
                return false;
            }
            if (aUrlStr == null) {
                // Only fills the log message parameter; the lookup is not changed.
                aUrlStr = "no alternate security server configured";
            }
            if (!GlobalRACLookup.init()) {
                LOGGER.log(Level.SEVERE, "HCI832S", new Object[]{urlStr, aUrlStr});
                GlobalRACLookup = null;
                RetryRACWhen = new java.util.Date();
                RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
                return false;
            } else {
                LOGGER.log(Level.INFO, "HCI833I", new Object[]{urlStr, aUrlStr});
            }

            // If we just successfully established a connection then clear out everything about previous failed attempts
            RetryRACWhen = null;
        }
        return true;
    }

    /**
     * Shuts down the RAC subsystem and releases any associated resources.
     * <p>
     * This method is responsible for:
     * <ul>
     *   <li>Stopping the RACLookup instance.</li>
     *   <li>Setting the GlobalRACLookup to null.</li>
     *   <li>Resetting the RetryRACWhen timestamp.</li>
     * </ul>
     * </p>
     */
    @Override
    public void TearDown() {
        if (GlobalRACLookup != null) {
            GlobalRACLookup.finish();
            GlobalRACLookup = null;
        }
        // Clearing the back-off lets the next IsRACon try to attach at once.
        RetryRACWhen = null;
    }

    /**
     * Checks if the RAC subsystem is currently initialized and available for use.
     * <p>
     * If RAC is not initialized, this method will attempt to initialize it,
     * unless a recent attempt has failed.
     * </p>
     * @return true if RAC is initialized, false otherwise.
     */
    @Override
    public boolean IsRACon() {
        // Is RAC already up?
        if (GlobalRACLookup != null) {
            return true;
        }

        // RAC is not up. Have we already tried and failed recently?
        // If so then don't retry
        //
        if (RetryRACWhen == null ||
            RetryRACWhen.before(new java.util.Date())) {
            // Reuses the properties from the last Setup; before any Setup they are null and Setup
            // just returns false.
            Setup(GlobalRACProperties);
        }

        return GlobalRACLookup != null;
    }

    /**
     * Retrieves a list of groups (roles) associated with a given user.
     * <p>
     * This method attempts to find all roles that are mapped to the specified user,
     * based on the configuration set using the Setup(Properties) method.
     * </p>
     *
     * @param user The name of the user for whom to retrieve groups.
     * @return A List of group names as returned by the lookup, or null if RAC is not available.
     */
    @Override
    public List<String> GetGroupsForUser(String user) {
        if (!IsRACon()) {
            return null;
        }

        String _user = user.trim();
        return GlobalRACLookup.getRolesForUser(_user);
    }

    /**
     * Authenticates a user with RAC.
     * <p>
     * This method verifies the provided user credentials against the configured RAC security server.
     * If authentication is successful, it returns the roles associated with the user.
     * </p>
     * @param user The username of the user to authenticate.
     * @param pass The password for the user.
     * @return A list of roles associated with the user upon successful authentication, null if authentication fails,
     *         or an empty list if RAC is not available or the 'user' parameter is null.
     */
    @Override
    public List<String> Authenticate(String user, String pass) {
        if (!IsRACon() || user == null) {
            return new ArrayList<String>();
        }

        // Read the static field once so a concurrent TearDown between the check and the call
        // cannot leave this method with null.
        RACLookup lookup = GlobalRACLookup;
        if (lookup == null) {
            return new ArrayList<String>();
        }
        String _user = user.trim();
        RACLookup.AuthenticatedUser u = lookup.authenticate(_user, pass);
        // Null here means the credentials were rejected, while an empty list above means no RAC or
        // no user; callers must tell the two apart.
        if (u == null) {
            return null;
        }
        return u.getRoles();
    }

    /**
     * Authorizes a user for a specific operation on a resource.
     * <p>
     * This method checks if a given user and their associated roles are permitted to perform a specified operation
     * on a particular resource class.
     * If RAC is not available or no user is specified (i.e., null), authorization is granted by default.
     * </p>
     *
     * @param user The name of the user to authorize. If null, authorization is implicitly granted.
     * @param roles A list of roles the user currently has.
     * @param resourceType The type of the resource.
     * @param resourceClass The class of the resource.
     * @param operation The operation being attempted on the resource.
     * @return true if the user is authorized, RAC is not available or no user is specified; false otherwise.
     */
    @Override
    public boolean Authorize(String user, List<String> roles, int resourceType,
                             String resourceClass, String operation) {
        // Grants when RAC is unavailable or user is null; otherwise grants when the lookup returns
        // any non-null result.
        if (!IsRACon() || user == null) {
            return true;
        }
        String _user = user.trim();
        return GlobalRACLookup.authorize(_user, roles, resourceType, resourceClass, operation) != null;
    }

    /**
     * Retrieves the value of a specified attribute for a given user.
     * <p>
     * This method allows fetching specific attributes associated with a user.
     * If the attribute name is "opid", it is mapped to the configured
     * operator ID attribute name, if one is set, before the lookup.
     * </p>
     *
     * @param attribute The name of the attribute to retrieve.
     * @param user The name of the user for whom to retrieve the attribute.
     * @return The value of the attribute as returned by the lookup, or null if RAC is not available or the user is null.
     */
    @Override
    public String Attribute(String attribute, String user) {
        if (!IsRACon() || user == null) {
            return null;
        }

        // Perform any name translation
        if ("opid".equals(attribute)) {
            // Stays opid when no operator ID attribute is configured.
            String m = GlobalRACLookup.getOpidAttribute();
            if (m != null) {
                attribute = m;
            }
        }

        String _user = user.trim();
        return GlobalRACLookup.attribute(_user, attribute);
    }

    /**
     * Checks whether a user is authorized to override.
     *
     * @param user The name of the user requesting the override.
     * @return The result of the lookup, or null if RAC is not available or the user is null.
     */
    @Override
    public List<String> AuthorizeOverideUser(String user) {
        if (!IsRACon() || user == null) {
            return null;
        }
        String _user = user.trim();

        return GlobalRACLookup.authorizeOverideUser(_user);
    }

    @Override
    public void evictUser(String userId) {
        // Unlike the other entry points this never calls IsRACon, so an eviction does not start an
        // attachment attempt; with no lookup it does nothing.
        RACLookup lookup = GlobalRACLookup;
        if (lookup != null) {
            lookup.evictUser(userId);
        }
    }

    /**
     * Every read can be overridden from the environment. For a whole value of %NAME%, all percent
     * signs are stripped and NAME is the variable. For x%NAME%y, the first pair is used and only
     * that part is replaced. Otherwise the key with dots turned to underscores is used:
     * rac.userbase reads variable rac_userbase, whose value replaces the whole value. If the
     * variable is unset, the stored value comes back unchanged, percent signs included.
     */
    protected static class CustomEnvProperties extends Properties {
        @Override
        public String getProperty(String key) {
            String val = super.getProperty(key);
            if (val != null) {
                String envName = "";
                // Every % is removed here, so %A%B% looks up variable AB.
                if (val.startsWith("%") && val.endsWith("%")) {
                    envName = val.replaceAll("%", "");
                } else {
                    int offset = 0;
                    int d1 = val.indexOf("%");
                    if (d1 != -1) {
                        envName = val.substring(d1 + 1);
                        int d2 = envName.indexOf("%");
                        if (d2 != -1) {
                            envName = envName.substring(0, d2);
                            offset = -1;
                        }
                    }
                    // A single % has no closing one, so the key-derived name is used instead: 50%
                    // stored under rac.sizelimit reads variable rac_sizelimit.
                    if (offset == 0) {
                        envName = key.replaceAll("\\.", "_");
                    }
                }
                String envval = System.getenv(envName);
                if (envval != null) {
                    String target = "%" + envName + "%";
                    // With a key-derived name the value holds no %NAME%, so the variable replaces
                    // it whole.
                    val = val.contains(target) ? val.replace(target, envval) : envval;
                }
            }
            return val;
        }
    }

    /**
     * Output is the message and a newline only, with no time or level.
     */
    protected static class HCIFormatter extends Formatter {

        @Override
        public String format(LogRecord record) {
            if (record == null) {
                return null;
            }
            // The whole message must match: HCI832S gives case 832, while HCI832S followed by
            // other text is printed as is.
            Matcher matcher = Pattern.compile("HCI(\\d+)\\p{Alpha}+").matcher(record.getMessage());
            if (matcher.matches()) {
                // Used when the digits overflow an int.
                int caseNumber = 834;
                try {
                    caseNumber = Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException nfe) {
                    // Just use the default case number (834)
                }
                // The record's parameters go to HCILicensing.Message rather than being substituted
                // here.
                return HCILicensing.Message(caseNumber, record.getParameters()) + "\n";
            } else {
                return record.getMessage() + "\n";
            }
        }
    }
}
