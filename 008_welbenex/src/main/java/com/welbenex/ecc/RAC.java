package com.welbenex.ecc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Interface to the RAC libraries.
 * <p>
 * This class is an interface to the RAC package.
 * </p><p>
 * To use this package:
 * <ol>
 * <li>Create a RAC object.
 * <li>Initialize RAC by calling the Setup() method with a Property object containing the correct RAC properties.
 * <li>Call the RAC methods as required to authenticate and authorize users to use resources.
 * <li>Call the TearDown() method to clean up.
 * </ol>
 * </p>
 */
public class RAC implements IRAC, RACMBean {
    /**
     * When set, neither a fresh Setup() nor IsRACon() tries to build the lookup again before this
     * time. Null means a retry may happen at once. Failed setups set it, and a successful init()
     * or TearDown() clears it.
     */
    private static Date RetryRACWhen = null;
    /**
     * The default is 10 minutes, which is 600000 ms. It is replaced by rac.cachetime minutes *
     * 60000 when that is 60 or less, so a cache time of 5 gives 300000 ms.
     */
    private static int RetryRACEvery = 10*60*1000; // milliseconds

    /**
     * GlobalRACProperties - the Properties object that contains the current RAC settings.
     */
    protected static CustomEnvProperties GlobalRACProperties = null;

    /**
     * Instance of RACLookup() used to make authentication and authorization requests.
     */
    static public RACLookup GlobalRACLookup = null;

    /**
     * Configured only on the first Setup() call that gets past the null check. Later calls never
     * change its handlers or level.
     */
    public static Logger LOGGER = null;

    /**
     * Override of getProperty to translate environment strings
     */
    protected static class CustomEnvProperties extends Properties {
        public String getProperty(String key) {
            String val = super.getProperty(key);
            if (val != null) {
                String env_key = "";
                // Every % is stripped here, so "%A%B%" looks up the variable AB.
                if (val.startsWith("%") && val.endsWith("%"))
                {
                    // The value completely contains an environment definition
                    env_key = val.replaceAll("%", "");
                } else {
                    // Look for an environment variable in the  value
                    boolean found = false;
                    // Only the first %...% pair is used. Any later references are left as written.
                    int start = val.indexOf('%');
                    if (start != -1) {
                        env_key = val.substring(start+1);
                        int end = env_key.indexOf('%');
                        if (end != -1) {
                            env_key = env_key.substring(0, end);
                            found = true;
                        }
                    }
                    // Dots become underscores, so rac.cachetime is looked up as rac_cachetime.
                    if (!found) {
                        // No environment found, so make one up
                        env_key = key.replaceAll("\\.", "_");
                    }
                }
                String newval = System.getenv(env_key);
                if (newval != null) {
                    String target = "%" + env_key + "%";
                    // An embedded reference replaces just that token. The key-derived fallback
                    // never occurs in the value, so it replaces the whole value.
                    val = val.contains(target) ? val.replace(target, newval) : newval;
                }
            }
            return val;
        }
    }

    /**
     * HCIFormatter - internal formatter for logging HCI messages
     */
    protected static class HCIFormatter extends Formatter
    {
        /**
         * Only messages that are wholly "HCI", digits and letters are formatted through
         * HCILicensing with the digits as the id, so "HCI833I" uses id 833 and gets a trailing
         * newline. Any other message is passed through as is, with no newline.
         */
        @Override
        public String format(LogRecord rec) {
            if ((rec == null)) {
                return null;
            }
            Pattern p = Pattern.compile("HCI(\\d+)\\p{Alpha}+");
            Matcher m = p.matcher(rec.getMessage());
            if (m.matches()) {
                int msgid = 834;
                try {
                    // Digit runs too long for an int, such as "HCI99999999999I", fall back to id
                    // 834.
                    msgid = Integer.parseInt(m.group(1));
                } catch (NumberFormatException e) {
                    msgid = 834;
                }
                return HCILicensing.Message(msgid, rec.getParameters()) + "\n";
            }
            return rec.getMessage();
        }
    }

    /**
     * Accepts true, yes and on in any case, and exactly "1". Anything else, such as "enabled" or
     * "TRUE1", counts as false. The argument must not be null.
     */
    private static boolean isTrue(String prop) {
        return (prop.equalsIgnoreCase("true") ||
                prop.equalsIgnoreCase("yes") ||
                prop.equalsIgnoreCase("on") ||
                prop.equals("1"));
    }

    /**
     * Joins with bare commas and keeps any spaces inside elements, so it round-trips values made
     * by split(","). A leading or trailing comma, as in ",a" or "a,", never matches, so such a
     * value is applied again on every Setup().
     */
    private static String asCommaList(String[] prop) {
        String ret = "";
        for (String aString : prop) {
            if (!ret.isEmpty()) {
                ret += ",";
            }
            ret += aString;
        }
        return ret;
    }

    /**
     * RAC initialization
     * <P>
     * This is how to initialize the RAC authentication and authorization interfaces.
     * <p>
     * The following properties must be set:</br></br>
     * <b>rac.connectionurl</b> - URL of the RAC server.</br>
     * <b>rac.authentication</b> - The type of authentication to use; "none" leaves RAC off.</br></br>
     * </p><p>
     * Optional properties:</br></br>
     * <b>rac.connectionname</b> - The RAC user name to use to log on to the RAC server.</br>
     * <b>rac.connectionpassword</b> - The RAC password the RAC server.</br>
     * <b>rac.userbase</b> - The user base in the RAC DIT tree.</br>
     * <b>rac.usersearch</b> - The user search string.</br>
     * <b>rac.usersearchasuser</b> - True if the user to be used for <b>rac.userbase</b> and <b>rac.usersearch</b> is the user that
     * is logging in, false if the user logging in should only be used to authetnicate the user.</br>
     * <b>rac.rgbase</b> - RAC resource group base.</br>
     * <b>rac.rgname</b> - RAC resource group name.</br>
     * <b>rac.rgmemberattribute</b> - The RAC name of the attribute that is used to list the resource members
     * of the resource group.</br>
     * <b>rac.rolebase</b> - The RAC role base.</br>
     * <b>rac.rolename</b> - The RAC role group name.</br>
     * <b>rac.rolesearch</b> - The RAC role search string.</br>
     * <b>rac.userpassword</b> - The RAC user password attribute.</br>
     * <b>rac.userroleattribute</b> - RAC user role attribute.</br>
     * <b>rac.userpattern</b> - The pattern used to transform the user name discovered in the RAC server to
     * the authenticated user name.</br>
     * <B>rac.commonrole</b> - A RAC role that will be granted to all users.</br>
     * <b>rac.wildcard</b> - The wildcard to be used on search strings.</br>
     * </p><p>
     * If anything goes wrong loading the RAC interface, no error is raised. RAC generates an error message
     * in the log.
     * </p><p>
     * You can call it again to update the settings on an existing object.
     * </p>
     * @param global  Properties object containing the HCI-RAC properties. If null, nothing is set up and false
     * is returned.
     * @return          True if RAC is set up, false if not set up.
     */
    public boolean Setup(Properties global) {
        // IsRACon() passes the stored properties, which are null until a first successful copy, so
        // it reports RAC off until then.
        if (global == null) { // Cannot do it
            return false;
        }

        // rac.debug is read from the raw properties here, without environment substitution.
        // Changing it later does not add a log file.
        if (LOGGER == null){
            String racDebug = global.getProperty("rac.debug");
            boolean needAFile = "true".equalsIgnoreCase(racDebug) ||
                          "yes".equalsIgnoreCase(racDebug) ||
                          "on".equalsIgnoreCase(racDebug) ||
                          "1".equals(racDebug);
            LOGGER = Logger.getLogger("RAC");
            // A file is added only while the logger has no handlers, so repeated setup never
            // writes each record twice.
            if (needAFile &&
                LOGGER.getHandlers().length == 0) {
                // Tries logs/, then ../logs/, then the working directory, moving on only after an
                // IOException. A SecurityException stops the search and leaves the logger without
                // a file.
                try {
                    LOGGER.addHandler(new FileHandler("logs/RAC-messages.log"));
                } catch (SecurityException ex) {
                } catch (IOException ex) {
                    try {
                        LOGGER.addHandler(new FileHandler("../logs/RAC-messages.log"));
                    } catch (SecurityException ex1) {
                    } catch (IOException ex1) {
                        try {
                            LOGGER.addHandler(new FileHandler("RAC-messages.log"));
                        } catch (SecurityException ex2) {
                        } catch (IOException ex2) {
                        }
                    }
                }
            }
            // Applies to every handler now on the logger, including ones attached elsewhere, but
            // not to parent handlers.
            Handler[] handlers = LOGGER.getHandlers();
            for(Handler aHandler: handlers) {
                aHandler.setFormatter(new HCIFormatter());
            }
            LOGGER.setLevel(Level.FINEST);
        }

        // Rebuilt on every call, so keys dropped from the caller's properties are no longer
        // visible. The parameter still refers to the previous object, so a retry from IsRACon()
        // copies from the old settings. Those values are already environment-resolved by the time
        // they are copied.
        GlobalRACProperties = new CustomEnvProperties();

        for(String key: global.stringPropertyNames()){
            String value = global.getProperty(key);
            GlobalRACProperties.setProperty(key, value);
        }

        // Only a new lookup or a change to the url, alternate url, connection name, password or
        // timeout triggers init() below. Other settings are pushed into the running lookup without
        // reconnecting.
        boolean serversChanged = false;
        
        // Only a fresh build waits for the retry time. An existing lookup is always updated.
        if (GlobalRACLookup == null) {
            // initialize from scratch
            if (RetryRACWhen != null) { // Don't retry before the scheduled time
                if (RetryRACWhen.after(new Date())) {
                    return false;
                }
            }
            String prop;
                // The retry interval here is the one from before this call, because rac.cachetime
                // is applied further down.
                if (((prop = GlobalRACProperties.getProperty("rac.connectionurl")) == null) || (prop.trim().isEmpty())) {
                    RetryRACWhen = new Date();
                    RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
                    return false;
                }
                // Only the exact, case-sensitive text "none" switches RAC off. Any other value
                // continues.
                if (((prop = GlobalRACProperties.getProperty("rac.authentication")) == null) || (prop.equals("none"))) {
                    RetryRACWhen = new Date();
                    RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
                    return false;
                }
            GlobalRACLookup = new RACLookup();
            serversChanged = true;
        }
        // Now add in or change any properties
        String prop;
        // The same rule holds for each block below: a null or blank value, or the literal
        // "default", leaves the lookup's current value in place. A setting therefore cannot be
        // cleared by removing it. Setters run only on a real change.
        if (((prop = GlobalRACProperties.getProperty("rac.connectionurl")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getConnectionURL()))) {
                serversChanged = true;
                GlobalRACLookup.setConnectionURL(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.alternateurl")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getAlternateURL()))) {
                serversChanged = true;
                GlobalRACLookup.setAlternateURL(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.connectionname")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getConnectionName()))) {
                serversChanged = true;
                GlobalRACLookup.setConnectionName(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.connectionpassword")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getConnectionPassword()))) {
                serversChanged = true;
                GlobalRACLookup.setConnectionPassword(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.connectiontimeout")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getConnectionTimeout()))) {
                serversChanged = true;
                GlobalRACLookup.setConnectionTimeout(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.authentication")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getAuthentication()))) {
                GlobalRACLookup.setAuthentication(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.opidattribute")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getOpidAttribute()))) {
                GlobalRACLookup.setOpidAttribute(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.protocol")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getProtocol()))) {
                GlobalRACLookup.setProtocol(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.userbase")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getUserBase()))) {
                GlobalRACLookup.setUserBase(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.usersearch")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getUserSearch()))) {
                GlobalRACLookup.setUserSearch(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.usersearchasuser")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            // The comparison goes through isTrue(), so any unrecognized text is treated as false.
            if ((isTrue(prop)) != (GlobalRACLookup.isUserSearchAsUser())) {
                GlobalRACLookup.setUserSearchAsUser(isTrue(prop));
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.usersubtree")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if ((isTrue(prop)) != (GlobalRACLookup.isUserSubtree())) {
                GlobalRACLookup.setUserSubtree(isTrue(prop));
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.userrolename")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getUserRoleName()))) {
                GlobalRACLookup.setUserRoleName(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.resourcename")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getResourceName()))) {
                GlobalRACLookup.setResourceName(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.resourcebase")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getResourceBase()))) {
                GlobalRACLookup.setResourceBase(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.resourcememberattribute")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getResourceMemberAttribute()))) {
                GlobalRACLookup.setResourceMemberAttribute(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.resourceruleattribute")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getResourceRuleAttribute()))) {
                GlobalRACLookup.setResourceRuleAttribute(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.resourcesearchasuser")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if ((isTrue(prop)) != (GlobalRACLookup.isResourceSearchAsUser())) {
                GlobalRACLookup.setResourceSearchAsUser(isTrue(prop));
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.resourcetypes")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            // The stored array is joined back into text so it can be compared with the raw
            // property.
            if (!(prop.equals(asCommaList(GlobalRACLookup.getResourceTypes())))) {
                GlobalRACLookup.setResourceTypes(prop.split(","));
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.rgbase")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getResourceGroupBase()))) {
                GlobalRACLookup.setResourceGroupBase(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.rgname")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getResourceGroupName()))) {
                GlobalRACLookup.setResourceGroupName(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.rgmemberattribute")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getResourceGroupMemberAttribute()))) {
                GlobalRACLookup.setResourceGroupMemberAttribute(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.rgruleattribute")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getResourceGroupRuleAttribute()))) {
                GlobalRACLookup.setResourceGroupRuleAttribute(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.rolebase")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getRoleBase()))) {
                GlobalRACLookup.setRoleBase(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.rolename")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getRoleName()))) {
                GlobalRACLookup.setRoleName(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.rolesearch")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getRoleSearch()))) {
                GlobalRACLookup.setRoleSearch(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.rolesearchasuser")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if ((isTrue(prop)) != (GlobalRACLookup.isRoleSearchAsUser())) {
                GlobalRACLookup.setRoleSearchAsUser(isTrue(prop));
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.rolesubtree")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if ((isTrue(prop)) != (GlobalRACLookup.isRoleSubtree())) {
                GlobalRACLookup.setRoleSubtree(isTrue(prop));
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.rolenested")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if ((isTrue(prop)) != (GlobalRACLookup.isRoleNested())) {
                GlobalRACLookup.setRoleNested(isTrue(prop));
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.userpassword")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getUserPassword()))) {
                GlobalRACLookup.setUserPassword(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.userroleattribute")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getUserRoleAttribute()))) {
                GlobalRACLookup.setUserRoleAttribute(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.userpattern")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getUserPattern()))) {
                GlobalRACLookup.setUserPattern(prop);
            }
        }
        if (((prop = GlobalRACProperties.getProperty("rac.commonrole")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if (!(prop.equals(GlobalRACLookup.getCommonRole()))) {
                GlobalRACLookup.setCommonRole(prop);
            }
        }
        // This one does not exclude "default", so that text becomes the wildcard itself.
        if (((prop = GlobalRACProperties.getProperty("rac.wildcard")) != null) && (!prop.trim().isEmpty()) && !(prop.equals(GlobalRACLookup.getWildcard()))) {
            GlobalRACLookup.setWildcard(prop);
        }
        // A non-numeric value is ignored and the previous limit kept. The same applies to the
        // other numeric settings below.
        try {
            if (((prop = GlobalRACProperties.getProperty("rac.sizelimit")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
                if (Integer.parseInt(prop) != GlobalRACLookup.getSizeLimit()) {
                    GlobalRACLookup.setSizeLimit(Integer.parseInt(prop));
                }
            }
        } catch(NumberFormatException e) {}
        try {
            if (((prop = GlobalRACProperties.getProperty("rac.timelimit")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
                if (Integer.parseInt(prop) != GlobalRACLookup.getTimeLimit()) {
                    GlobalRACLookup.setTimeLimit(Integer.parseInt(prop));
                }
            }
        } catch(NumberFormatException e) {}
        if (((prop = GlobalRACProperties.getProperty("rac.debug")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
            if ((isTrue(prop)) != (GlobalRACLookup.isDebug())) {
                GlobalRACLookup.setDebug(isTrue(prop));
            }
        }
        // The retry interval changes only when the cache time itself changes and is at most 60. A
        // value of 0 or below gives an interval that has already passed, so every later call
        // retries at once. A value above 60 keeps the old interval.
        try {
            if (((prop = GlobalRACProperties.getProperty("rac.cachetime")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
                if (Integer.parseInt(prop) != GlobalRACLookup.getCacheTime()) {
                    GlobalRACLookup.setCacheTime(Integer.parseInt(prop));
                    // If the cache time (minutes) is at most an hour, use it as the retry interval
                    if (GlobalRACLookup.getCacheTime() <= 60) {
                        RetryRACEvery = GlobalRACLookup.getCacheTime() * 60 * 1000;
                    }
                }
            }
        } catch(NumberFormatException e) {}
        try {
            if (((prop = GlobalRACProperties.getProperty("rac.cachesize")) != null) && (!prop.trim().isEmpty()) && (!prop.equals("default"))) {
                if (Integer.parseInt(prop) != GlobalRACLookup.getCacheSize()) {
                    GlobalRACLookup.setCacheSize(Integer.parseInt(prop));
                }
            }
        } catch(NumberFormatException e) {}
        // Failures here discard the lookup, so the next Setup() builds a fresh one and respects
        // the retry time.
        if (serversChanged) {
            String main = GlobalRACLookup.getConnectionURL();
            String alt = GlobalRACLookup.getAlternateURL();
            // This can happen on a fresh lookup whose url was given as "default", because the loop
            // above never sets it.
            if (main == null) {
                LOGGER.log(Level.FINEST, "HCI834I");
                GlobalRACLookup = null;
                RetryRACWhen = new Date();
                RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
                return false;
            }
            // Used only as the text of the log message. The lookup's alternate url stays unset.
            if (alt == null) {
                alt = "no alternate security server configured";
            }
            if (GlobalRACLookup.init() == false) {
                LOGGER.log(Level.SEVERE, "HCI832S", new Object[] {
                    main, alt
                });
                GlobalRACLookup = null;
                RetryRACWhen = new Date();
                RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
                return false;
            }
            LOGGER.log(Level.INFO, "HCI833I", new Object[] {
                main, alt
            });
            RetryRACWhen = null;
        }
        return true;
    }

    /**
     * RAC session cleanup
     * <P>
     * This is how to clean up the RAC authentication and authorization interfaces.
     * <p>
     * This method terminates all interaction with the RAC servers and clears the retry timer.
     * </p>
     */
    public void TearDown() {
        // Stored properties are kept, and the retry time is cleared, so the next IsRACon() runs
        // Setup() again at once.
        if (GlobalRACLookup != null) {
            GlobalRACLookup.finish();
            GlobalRACLookup = null;
        }
        RetryRACWhen = null;
    }

    /**
     * Is RAC on?
     * <p>
     * Determine if the RAC servers are on. If RAC is not running and the retry time has passed,
     * Setup() is tried again with the last properties.
     * </p>
     * @return          Returns true if the RAC server interface is available, false if not available.
     */
    public boolean IsRACon() {
        // A non-null lookup counts as on. There is no check that the server still answers.
        if (GlobalRACLookup != null) {
            return true;  // RAC is on and running
        }
        if (RetryRACWhen != null) {
            // At exactly the retry time this still waits, because before() is false. Only a later
            // time allows a retry.
            if (!RetryRACWhen.before(new Date())) {
                return (GlobalRACLookup != null);
            }
        }
        // Try and Setup RAC
        return Setup(GlobalRACProperties);
    } // IsRACon

    /**
     * RAC group lookup
     * <P>
     * This is how to get the groups that the user belongs to in the RAC server security system.
     * <p>
     * The Properties object that was passed to Setup() must contain the correct RAC properties.
     * </p><p>
     * If RAC is off (not initialized, or Setup() failed reading the properties), null is returned.
     * </p>
     * @param  username - The user name.
     * @return          The list of groups.
     */
    public List<String> GetGroupsForUser(String username) {
        // The username must not be null.
        if (!IsRACon()) {
            return null;
        }
        username = username.trim();
        return GlobalRACLookup.getRolesForUser(username);
    } // GetGroupsForUser

    /**
     * RAC authentication
     * <P>
     * This is where the authentication is done.
     * <p>
     * The Properties object that was passed to Setup() must contain the correct RAC properties.
     * </p><p>
     * If the username is null, then no authentication will take place.
     * </p><p>
     * If RAC is off (not initialized, or Setup() failed reading the properties), no authentication at all will take place.
     * </p>
     * @param  username - The user name.
     * @param  password - The password.
     * @return          The list of the user's groups. Set to null if authentication fails, and an empty list
     * if RAC is off or the username is null.
     */
    public List<String> Authenticate(String username, String password) {
        // RAC being off means authentication is skipped, returning an empty list rather than null.
        // Callers must check IsRACon() themselves if that is not acceptable.
        if (!IsRACon()) {
            return new ArrayList<String>();
        }
        if (username == null) {
            return new ArrayList<String>();
        }
        // The field is read once, so a TearDown() or failed Setup() in another thread cannot null
        // it between the check and the call.
        RACLookup lookup = GlobalRACLookup;
        if (lookup == null) {
            return new ArrayList<String>();
        }
        username = username.trim();
        RACLookup.AuthenticatedUser user = lookup.authenticate(username, password);
        // Null is kept distinct from the empty list so a failed login can be told apart from RAC
        // being off.
        if (user == null) {
            return null;
        }
        else {
            return user.getRoles();
        }
    } // Authenticate

    /**
     * RAC authorization
     * <P>
     * This is where the authorization is done to ensure that the user can access a specific resource.
     * <p>
     * The Properties object that was passed to Setup() must contain the correct RAC properties.
     * </p><p>
     * If the username is null, then no authorization will take place, and the user will be granted authorization.
     * </p><p>
     * If RAC is off (not initialized, or Setup() failed reading the properties), no authorization at all will take place,
     * and the user will be granted authorization.
     * </p>
     * @param  username - The user name.
     * @param  grouplist - The groups that the user is a member of.
     * @param  type - The type of resource that is being authorized to.
     * @param  resource - The resource name that is being authorized to.
     * @param  access - The type of access that is being authorized to.
     * @return          True if the resource authorization is valid.
     */
    public boolean Authorize(String username, List<String> grouplist, int type, String resource, String access) {
        // Open by default: RAC being off, or a null user, grants access.
        if (!IsRACon()) {
            return true;
        }
        if (username == null) {
            return true;
        }
        username = username.trim();
        // Any non-null result from the lookup counts as granted.
        return GlobalRACLookup.authorize(username, grouplist, type, resource, access) != null;
    } // Authorize

    /**
     * RAC user attribute lookup
     * <P>
     * This is how to get an arbitrary user attribute value in the RAC security system.
     * <p>
     * The Properties object that was passed to Setup() must contain the correct RAC properties.
     * </p><p>
     * If the username is null, then null is returned, meaning that the attribute could not be found.
     * The attribute name "opid" is mapped to 'rac.opidattribute' when that is set.
     * </p>
     * @param  attributename - The attribute name.
     * @param  username - The user name.
     * @return          The user attribute value (and <code>null</code> if the RAC servers aren't on.)
     */
    public String Attribute(String attributename, String username) {
        if (!IsRACon()) {
            return null;
        }
        if (username == null) {
            return null;
        }

        // Renamed only when rac.opidattribute has been set. Otherwise "opid" is looked up
        // literally.
        if ("opid".equals(attributename)) {
            String an = GlobalRACLookup.getOpidAttribute();
            if (an != null) {
                attributename = an;
            }
        }

        username = username.trim();
        return GlobalRACLookup.attribute(username, attributename);
    } // Attribute

    /**
     * RAC override user authorization
     * <P>
     * This is where the authorization is done for the override user.
     * <p>
     * The Properties object that was passed to Setup() must contain the correct RAC properties.
     * </p><p>
     * If the username is null, or RAC is off (not initialized, or Setup() failed reading the properties),
     * null is returned.
     * </p>
     * @param  username - The user name.
     * @return          The result of the override user lookup in the RAC server.
     */
    public List<String> AuthorizeOverideUser(String username) {
        if (!IsRACon()) {
            return null;
        }
        if (username == null) {
            return null;
        }
        username = username.trim();
        return GlobalRACLookup.authorizeOverideUser(username);
    } // AuthorizeOverideUser

    /**
     * The field is read once, so eviction is a no-op rather than a failure while RAC is off.
     */
    public void evictUser(String name) {
        RACLookup lookup = GlobalRACLookup;
        if (lookup != null) {
            lookup.evictUser(name);
        }
    }
}
