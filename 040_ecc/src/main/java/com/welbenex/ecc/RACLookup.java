package com.welbenex.ecc;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

//CHECKSTYLE:OFF

/**
 * RAC User Authentication and Authorization using an LDAP directory.
 */
public class RACLookup {
    /** Library logger. */
    public static Logger LOGGER = null;

    static { // start a reaper thread to clean up dead thread contexts
        if (!"true".equalsIgnoreCase(RAC.GlobalRACProperties.getProperty("rac.raclookup.disablereaper"))) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    RACLookup.contextReaper();
                }
            };
            final int DefaultReaperInit = 1;
            final int DefaultReaperInterval = 3;
            int rapreaperinit = DefaultReaperInit;
            int rapreaperdelay = DefaultReaperInterval;
            String strrapinit = RAC.GlobalRACProperties.getProperty("rac.raclookup.reaperinit");
            String strrapdelay = RAC.GlobalRACProperties.getProperty("rac.raclookup.reaperdelay");
            if (strrapinit != null && strrapdelay != null) {
                try {
                    rapreaperinit = Integer.parseInt(strrapinit);
                    rapreaperdelay = Integer.parseInt(strrapdelay);
                } catch (NumberFormatException e) {
                    rapreaperinit = DefaultReaperInit;
                    rapreaperdelay = DefaultReaperInterval;
                }
            }
            Executors.newScheduledThreadPool(1).scheduleAtFixedRate(task, rapreaperinit, rapreaperdelay, TimeUnit.MINUTES);
        }
    }

    /** The LDAP connection context, for all thread all users. */
    private static ConcurrentHashMap<Thread, Optional<DirContext>> context = new ConcurrentHashMap<Thread, Optional<DirContext>>();

    private String authentication = null;
    private String connectionName = null;
    private String connectionPassword = null;
    private String connectionURL = null;
    private String contextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
    private String protocol = null;
    /** Directory path (distinguished name) to search for users. */
    private String userBase = "";
    private String userSearch = null;
    private boolean userSearchAsUser = false;
    private MessageFormat userSearchFormat = null;
    private boolean userSubtree = false;
    /** User password attribute name in search results. */
    private String userPassword = null;
    private String userRoleAttribute = null;
    private String[] userPatternArray = null;
    private String userPattern = null;
    private MessageFormat[] userPatternFormatArray = null;
    /** Attribute name on users that holds the opid. */
    private String opidAttribute = "o";
    /** Common name for LDAP entries representing resource rules. */
    private String resourceName = "";
    /** Directory path (distinguished name) to retrieve resources, will be formatted using the resource name. */
    private String resourceBase = "";
    private MessageFormat resourceBaseFormat = null;
    /** Name for the attribute in resource rule entries that specifies the group name in an DN format */
    private String resourceMemberAttribute = null;
    /** Name for the attribute in resource rule entries that contains the associated access rule */
    private String resourceRuleAttribute = null;
    private boolean resourceSearchAsUser = false;
    private String[] resourceTypes = { "datasets", "jobclasses", "outputclasses", "transactions", "programs" };
    /** Directory path (distinguished name) to retrieve resource groups. */
    private String resourceGroupBase = "";
    private MessageFormat resourceGroupBaseFormat = null;
    /** Name for the attribute in resource group entries that identifies the resource group's name */
    private String resourceGroupName = null;
    /** Name for the attribute in resource group entries that specifies the contained resource */
    private String resourceGroupMemberAttribute = null;
    /** Name for the attribute in resource group entries that contains the associated access rule */
    private String resourceGroupRuleAttribute = null;

    /** Directory path (distinguished name) to retrieve user roles. */
    private String roleBase = "";
    private MessageFormat roleBaseFormat = null;
    /** Search filter format for locating the roles of a user. */
    private MessageFormat roleFormat = null;
    /** Name for the role-ownerships within an user entry. */
    private String userRoleName = null;
    /** Name of the attribute holding the role name in role entries. */
    private String roleName = null;
    private String roleSearch = null;
    private boolean roleSubtree = false;
    private boolean roleNested = false;
    private boolean roleSearchAsUser = false;

    private String alternateURL = null;
    private int connectionAttempt = 0;
    private String commonRole = null;
    private String connectionTimeout = "5000";
    private long sizeLimit = 0;
    private int timeLimit = 0;
    private boolean debug = false;

    private int cacheTime = 480; // minutes = 8 hours
    private int cacheSize = 5000; // number of entries

    private String wildcard = "*";

    // for splitting member string into individual parts
    private static final int groupMembersRangeSize = 1000;
    private static final Pattern commaSplitPtr = Pattern.compile(",");
    private static final Pattern equalSignSplitPtr = Pattern.compile("=");

    private static HashMap<String, AuthenticatedUser> cachedUsers = new HashMap<String, AuthenticatedUser>();
    private static HashMap<String, AuthorizedResource> cachedResources = new HashMap<String, AuthorizedResource>();
    private static Date GlobalUserExpiredDate = new Date();
    private static Date GlobalResourceExpiredDate = new Date();
    private static final AuthorizedResource NotFoundResource = new AuthorizedResource(0, null, null, null, null, null, null);

    /**
     * Construct, install the RAC logger and clear the caches.
     */
    public RACLookup() {
        LOGGER = Logger.getLogger("RAC");
        cachedUsers.clear();
        cachedResources.clear();
    }

    public String getWildcard() {
        return wildcard;
    }

    public void setWildcard(final String value) {
        wildcard = value;
    }

    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(final String value) {
        authentication = value;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(final String value) {
        connectionName = value;
    }

    public String getConnectionPassword() {
        return connectionPassword;
    }

    public void setConnectionPassword(final String value) {
        connectionPassword = value;
    }

    public String getConnectionURL() {
        return connectionURL;
    }

    public void setConnectionURL(final String value) {
        connectionURL = value;
    }

    public String getContextFactory() {
        return contextFactory;
    }

    public void setContextFactory(final String value) {
        contextFactory = value;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(final String value) {
        protocol = value;
    }

    public String getUserBase() {
        return userBase;
    }

    public void setUserBase(final String value) {
        userBase = value;
    }

    public String getUserSearch() {
        return userSearch;
    }

    public void setUserSearch(final String value) {
        userSearch = value;
        if (value == null) {
            userSearchFormat = null;
        } else {
            userSearchFormat = new MessageFormat(value);
        }
    }

    public boolean isUserSearchAsUser() {
        return userSearchAsUser;
    }

    public void setUserSearchAsUser(final boolean value) {
        userSearchAsUser = value;
    }

    public boolean isUserSubtree() {
        return userSubtree;
    }

    public void setUserSubtree(final boolean value) {
        userSubtree = value;
    }

    public String getUserRoleName() {
        return userRoleName;
    }

    public void setUserRoleName(final String value) {
        userRoleName = value;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(final String value) {
        resourceName = value;
    }

    public String getResourceBase() {
        return resourceBase;
    }

    public void setResourceBase(final String value) {
        resourceBase = value;
        if (value == null) {
            resourceBaseFormat = null;
        } else {
            resourceBaseFormat = new MessageFormat(value);
        }
    }

    public String getResourceMemberAttribute() {
        return resourceMemberAttribute;
    }

    public void setResourceMemberAttribute(final String value) {
        resourceMemberAttribute = value;
    }

    public String getResourceRuleAttribute() {
        return resourceRuleAttribute;
    }

    public void setResourceRuleAttribute(final String value) {
        resourceRuleAttribute = value;
    }

    public boolean isResourceSearchAsUser() {
        return resourceSearchAsUser;
    }

    public void setResourceSearchAsUser(final boolean value) {
        resourceSearchAsUser = value;
    }

    public String[] getResourceTypes() {
        return resourceTypes;
    }

    public void setResourceTypes(final String[] value) {
        resourceTypes = value;
    }

    public String getResourceGroupBase() {
        return resourceGroupBase;
    }

    public void setResourceGroupBase(final String value) {
        resourceGroupBase = value;
        if (value == null) {
            resourceGroupBaseFormat = null;
        } else {
            resourceGroupBaseFormat = new MessageFormat(value);
        }
    }

    public String getResourceGroupName() {
        return resourceGroupName;
    }

    public void setResourceGroupName(final String value) {
        resourceGroupName = value;
    }

    public String getResourceGroupMemberAttribute() {
        return resourceGroupMemberAttribute;
    }

    public void setResourceGroupMemberAttribute(final String value) {
        resourceGroupMemberAttribute = value;
    }

    public String getResourceGroupRuleAttribute() {
        return resourceGroupRuleAttribute;
    }

    public void setResourceGroupRuleAttribute(final String value) {
        resourceGroupRuleAttribute = value;
    }

    public String getRoleBase() {
        return roleBase;
    }

    public void setRoleBase(final String value) {
        roleBase = value;
        if (value == null) {
            roleBaseFormat = null;
        } else {
            roleBaseFormat = new MessageFormat(value);
        }
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(final String value) {
        roleName = value;
    }

    public String getRoleSearch() {
        return roleSearch;
    }

    public void setRoleSearch(final String value) {
        roleSearch = value;
        if (value == null) {
            roleFormat = null;
        } else {
            roleFormat = new MessageFormat(value);
        }
    }

    public boolean isRoleSearchAsUser() {
        return roleSearchAsUser;
    }

    public void setRoleSearchAsUser(final boolean value) {
        roleSearchAsUser = value;
    }

    public boolean isRoleSubtree() {
        return roleSubtree;
    }

    public void setRoleSubtree(final boolean value) {
        roleSubtree = value;
    }

    public boolean isRoleNested() {
        return roleNested;
    }

    public void setRoleNested(final boolean value) {
        roleNested = value;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(final String value) {
        userPassword = value;
    }

    public String getUserRoleAttribute() {
        return userRoleAttribute;
    }

    public void setUserRoleAttribute(final String value) {
        userRoleAttribute = value;
    }

    public String getUserPattern() {
        return userPattern;
    }

    public void setUserPattern(final String value) {
        userPattern = value;
        if (value == null) {
            userPatternArray = null;
        } else {
            userPatternArray = parseUserPatternString(value);
            userPatternFormatArray = new MessageFormat[userPatternArray.length];
            for (int i = 0; i < userPatternFormatArray.length; i++) {
                userPatternFormatArray[i] = new MessageFormat(userPatternArray[i]);
            }
        }
    }

    /**
     * Attribute to specify OPID for each user.
     * @param value Attribute name for the opid.
     */
    public void setOpidAttribute(final String value) {
        opidAttribute = value;
    }

    /**
     * Attribute to specify OPID for each user.
     * @return Attribute name for the opid.
     */
    public String getOpidAttribute() {
        return opidAttribute;
    }

    public String getAlternateURL() {
        return alternateURL;
    }

    public void setAlternateURL(final String value) {
        alternateURL = value;
    }

    public String getCommonRole() {
        return commonRole;
    }

    public void setCommonRole(final String value) {
        commonRole = value;
    }

    public String getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(final String value) {
        connectionTimeout = value;
    }

    public long getSizeLimit() {
        return sizeLimit;
    }

    public void setSizeLimit(final long value) {
        sizeLimit = value;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(final int value) {
        timeLimit = value;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(final boolean value) {
        debug = value;
    }

    public int getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(final int value) {
        cacheTime = value;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(final int value) {
        cacheSize = value;
    }

    //-------------------------------------------------------------------------
    /**
	 * Set directory context, connection configuration settings before this method is called! If the
	 * configured connectionURL fails, the alternateURL will be tried. Regardless of success or
	 * failure, this instance's directory context is always set, potentially re-set to null once failing to connect.
	 * @return true if this new instance could connect.
     */
    public boolean init() {
        Thread thread = Thread.currentThread();
        try {
            context.put(thread, Optional.ofNullable(open()));
        } catch (NamingException ignore) {
            // ignore
        }
        if (context.get(thread) == null || !context.get(thread).isPresent()) {
            try {
                context.put(thread, Optional.ofNullable(open()));
            } catch (NamingException ignore) {
                // ignore
            }
        }
        if (context.get(thread) != null && context.get(thread).isPresent()) {
            try {
                if (debug) {
                    LOGGER.log(Level.FINEST, "HCI835D", "Test LDAP connection with phony user 'HCIEBP'");
                }
                authenticate(context.get(thread).get(), "HCIEBP", "test LDAP communication");
            } catch (CommunicationException e) { // no connection? discard it!!
                context.put(thread, Optional.ofNullable(null));
            } catch (NamingException e) { // no connection? discard it!!
                context.put(thread, Optional.ofNullable(null));
            }
        }
        return context.get(thread) == null ? false : context.get(thread).isPresent();
    }

    /**
     * Free our LDAP context.
     */
    public void finish() {
        for (Optional<DirContext> toClose : context.values()) {
            if (toClose.isPresent()) {
                close(toClose.get());
            }
        }
        context.clear();
        cachedUsers.clear();
        cachedResources.clear();
    }

    // __________________________________________________USER_____________________________________________

    /**
     * Add a copy of user information to the temporally local cache.
     * @param username
     * @param user
     */
    private void rememberUser(final String username, final AuthenticatedUser user) {
        // check the current cache size
        String upper = username.toUpperCase();
        // remove the least recently used user (searching)
        if (cacheSize > 0 && cachedUsers.size() >= cacheSize) {
            synchronized (cachedUsers) {
                long lrutest = 2000000000;
                String lruident = null;
                for (Iterator<Map.Entry<String, AuthenticatedUser>> iter = cachedUsers.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry<String, AuthenticatedUser> ent = iter.next();
                    AuthenticatedUser tested = ent.getValue();
                    if (tested == null) {
                        iter.remove();
                    } else if (tested.getLastUsed() < lrutest) {
                        lrutest = tested.getLastUsed();
                        lruident = ent.getKey();
                    }
                }
                if (lruident != null) {
                    cachedUsers.remove(lruident);
                }
            }
        }
        // add normal and user-not-found entries to the cache
        if (user != null) {
            user.hasBeenUsed();
        }
        synchronized (cachedUsers) {
            cachedUsers.put(upper, user);
        }
    }

    /**
     * Return a temporally local copy of matching user information.
     * @param username
     * @param checkExpiry true if an expired entry should be dropped from the cache instead of returned.
     * @return the cached user, or null if not cached
     */
    private AuthenticatedUser recallUser(final String username, final boolean checkExpiry) {
        String upper = username.toUpperCase();
        AuthenticatedUser cacheUser = null;
        synchronized (cachedUsers) {
            if (cachedUsers.containsKey(upper)) {
                cacheUser = cachedUsers.get(upper);
                if (cacheUser != null) {
                    if (checkExpiry && cacheUser.isExpired(cacheTime)) {
                        cachedUsers.remove(upper);
                        cacheUser = null;
                    } else {
                        cacheUser.hasBeenUsed(); // mark it as used if still valid
                    }
                } else { // purge not-found entries at most once per cache time
                    if (isExpired(cacheTime, GlobalUserExpiredDate)) {
                        for (Iterator<Map.Entry<String, AuthenticatedUser>> iter = cachedUsers.entrySet().iterator(); iter.hasNext();) {
                            if (iter.next().getValue() == null) {
                                iter.remove();
                            }
                        }
                        GlobalUserExpiredDate = new Date();
                    }
                }
            }
        }
        return cacheUser;
    }

    /**
     * Authenticates user by username and password.
     * @param username Username to be authenticated
     * @param password Password to be authenticated
     * @return A user object that was authenticated, null otherwise
     */
    public AuthenticatedUser authenticate(final String username, final String password) {
        AuthenticatedUser tempUser = recallUser(username, true);
        AuthenticatedUser copyUser = tempUser;
        if (copyUser != null) {
            if (password.equals(copyUser.password)) {
                if (copyUser.isAuthenticated()) {
                    return copyUser;
                } else {
                    return null; // already found wrong password
                }
            }
            // it is OK to retry on password mismatch...
        }
        Thread thread = Thread.currentThread();
        try {
            context.put(thread, Optional.ofNullable(open())); // will reconnect if it was closed
            AuthenticatedUser verified;
            try {
                verified = authenticate(context.get(thread).get(), username, password);
            } catch (NullPointerException e) {
                LOGGER.log(Level.SEVERE, "HCI838E Retrying LDAP connection");
                if (context.get(thread) != null && context.get(thread).isPresent()) {
                    close(context.get(thread).get());
                }
                context.put(thread, Optional.ofNullable(open())); // another attempt
                verified = authenticate(context.get(thread).get(), username, password);
            } catch (CommunicationException e) {
                LOGGER.log(Level.SEVERE, "HCI838E", "RAC Exception" + e);
                if (context.get(thread) != null && context.get(thread).isPresent()) {
                    close(context.get(thread).get());
                }
                context.put(thread, Optional.ofNullable(open())); // another attempt
                verified = authenticate(context.get(thread).get(), username, password);
            } catch (javax.naming.ServiceUnavailableException e) {
                LOGGER.log(Level.SEVERE, "HCI838E", "RAC Exception:" + e);
                if (context.get(thread) != null && context.get(thread).isPresent()) {
                    close(context.get(thread).get());
                }
                context.put(thread, Optional.ofNullable(open())); // another attempt
                verified = authenticate(context.get(thread).get(), username, password);
            }
            if (context.get(thread) != null) { // if connected, free it
                release(context.get(thread).get());
            }
            // remember user authentication failure if there was none in cache
            if (verified == null) {
                if (tempUser == null || !tempUser.isAuthenticated()) {
                    verified = new AuthenticatedUser(username, null, password, null, null, null);
                }
            }
            rememberUser(username, verified); // add or overwrite in cache
            if (verified == null || !verified.isAuthenticated()) { // if password was wrong
                return null;
            }
            return (verified); // user found and authenticated
        } catch (NamingException e) { // no connection = no user
            LOGGER.log(Level.SEVERE, "HCI838E", "RAC Exception:" + e);
            if (context.get(thread) != null && context.get(thread).isPresent()) {
                close(context.get(thread).get());
            }
            if (debug) {
                LOGGER.log(Level.SEVERE, "HCI835D", "Returning null user.");
            }
            return null;
        }
    }

    /**
     * Find resource access rights for the username and associated role names. If the resource does not have an
     * associated rule in the LDAP server, or no rule with definite access rights, then the search continues
     * reusing every dot-separated qualifier from the right as wildcards until it either finds an entry defining the
     * access rights to the subject user, or returns null when there are no more wildcards.
     * @param userName Identification of the user to authorize access to the resource.
     * @param subjectRoles Role membership of the user to authorize with, may be null.
     * @param resourceType Number identifying the type of the resource per the resourceTypes array.
     * @param resourceName Name of the resource to authorize access to on behalf of the user.
     * @param requestedAccess The type of access to requested for the resource by the subject user and role memberships.
     * @return The AuthorizedResource allowing the access, or null
     */
    public AuthorizedResource authorize(final String userName,
            final List<String> subjectRoles,
            final int resourceType,
            final String resourceName,
            final String requestedAccess) {
        AuthorizedResource fact = null;
        AuthenticatedUser subject = recallUser(userName, false);
        Thread thread = Thread.currentThread();
        try {
            context.put(thread, Optional.ofNullable(open())); // will reconnect if it was closed
            if (subject == null) { // needs to be looked up
                subject = getUser(context.get(thread).get(), userName, null);
                if (subject == null) {
                    subject = new AuthenticatedUser(userName, null, null, subjectRoles, null, null);
                }
                rememberUser(userName, subject);
            }
            try {
                fact = authorize(context.get(thread).get(), subject, resourceType, resourceName, requestedAccess);
            } catch (NullPointerException e) {
                LOGGER.log(Level.SEVERE, "HCI838E Retrying LDAP connection");
                if (context.get(thread) != null && context.get(thread).isPresent()) {
                    close(context.get(thread).get());
                }
                context.put(thread, Optional.ofNullable(open())); // another attempt
                fact = authorize(context.get(thread).get(), subject, resourceType, resourceName, requestedAccess);
            } catch (CommunicationException e) {
                LOGGER.log(Level.SEVERE, "HCI838E", "RAC Exception" + e);
                if (context.get(thread) != null && context.get(thread).isPresent()) {
                    close(context.get(thread).get());
                }
                context.put(thread, Optional.ofNullable(open())); // another attempt
                fact = authorize(context.get(thread).get(), subject, resourceType, resourceName, requestedAccess);
            } catch (javax.naming.ServiceUnavailableException e) {
                LOGGER.log(Level.SEVERE, "HCI838E", "RAC Exception:" + e);
                if (context.get(thread) != null && context.get(thread).isPresent()) {
                    close(context.get(thread).get());
                }
                context.put(thread, Optional.ofNullable(open())); // another attempt
                fact = authorize(context.get(thread).get(), subject, resourceType, resourceName, requestedAccess);
            }
            release(context.get(thread).get()); // no-op
            return fact;
        } catch (NamingException e) { // no connection = no resource
            if (context.get(thread) != null && context.get(thread).isPresent()) {
                close(context.get(thread).get());
            }
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "Resource not found in directory.");
            }
            return null;
        }
    }

    /**
     * Return the roles of a user from the cache. If the user is not cached or not authenticated, the user and its
     * roles are looked up in the directory and cached.
     * @param subject The name of the user to retrieve Roles.
     * @return the roles of the user, or null if the user is unknown
     */
    public List<String> authorizeOverideUser(final String subject) {
        AuthenticatedUser subjectUser = subject == null ? null : cachedUsers.get(subject.toUpperCase());
        if (subjectUser == null || subjectUser.dn == null) { // add to cache, retrieve connection - if need be
            Thread thread = Thread.currentThread();
            try {
                subjectUser = getUser(open(), subject, "", 0);
                Boolean oldRoleSearchValue = isRoleSearchAsUser();
                setRoleSearchAsUser(false);
                getRoles(open(), subjectUser);
                rememberUser(subject, subjectUser); // add user to the cache
                setRoleSearchAsUser(oldRoleSearchValue);
            } catch (NamingException e) { // no connection = no resource
                e.printStackTrace();
            }
        }
        if (subjectUser != null) {
            return subjectUser.getRoles();  // the roles from the cache or from the directory
        } else {
            return null;
        }
    }

    /**
     * Return the roles of a cached user.
     * @param userName
     * @return the cached roles of the user, or null if the user is not cached
     */
    public List<String> getRolesForUser(final String userName) {
        AuthenticatedUser subjectUser = userName == null ? null : cachedUsers.get(userName.toUpperCase());
        if (subjectUser != null) {
            return subjectUser.getRoles(); // return the roles
        } else {
            return null;
        }
    }

    /**
     * Authenticates user by username and password for a specific DirContext. The username to be authenticated,
     * organizational unit, and organization can be prepended by username pattern configured for this instance.
     * @param context The DirContext for authentication, must be of the same type as configured
     * @param userName Username to be authenticated
     * @param password Password to be authenticated
     * @return The authenticated user, null otherwise
     */
    public AuthenticatedUser authenticate(final DirContext context, final String userName, final String password) throws NamingException {
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "username null or empty: returning null principal.");
            }
            return (null);
        }
        // if user patterns are used find and test all specified patterns
        if (userPatternArray != null) {
            for (int i = 0; i < userPatternFormatArray.length; i++) {
                AuthenticatedUser subjectUser = getUser(context, userName, password, i);
                AuthenticatedUser roleUser = null;

                // Check the credentials we were given
                if (subjectUser != null) {
                    try {
                        if (!checkCredentials(context, subjectUser, password)) {
                            return (null);
                        }
                        roleUser = subjectUser;

                        // Retrieve user roles if a search base was specified
                        List<String> roles = getRoles(context, roleUser);
                        if (roles == null || roles.isEmpty()) {
                            if (debug) {
                                LOGGER.log(Level.FINEST, "HCI835D", "No roles for this user");
                            }
                        } else if (debug) {
                            String rolestring = "";
                            for (Iterator<String> iter = roles.iterator(); iter.hasNext();) {
                                rolestring += " " + iter.next();
                            }
                            LOGGER.log(Level.FINEST, "HCI835D", "Found roles:" + rolestring);
                        }
                        return (roleUser);

                    } catch (InvalidNameException e) {
                        LOGGER.log(Level.WARNING, "HCI837W", "RAC Exception: " + e);
                        return (null);
                    }
                }
            }
        } else { // Else pattern is not specified, find the user by searching
            AuthenticatedUser subjectUser = getUser(context, userName, password);
            AuthenticatedUser roleUser = null;

            // Check the credentials we were given
            if (subjectUser == null) {
                return (null);
            }
            if (!checkCredentials(context, subjectUser, password)) {
                return (null);
            }
            roleUser = subjectUser;
            // Retrieve user roles if a search base was specified
            List<String> roles = getRoles(context, roleUser);
            if (roles == null || roles.isEmpty()) {
                if (debug) {
                    LOGGER.log(Level.FINEST, "HCI835D", "No roles for this user");
                }
            } else if (debug) {
                String rolestring = "";
                for (Iterator<String> iter = roles.iterator(); iter.hasNext();) {
                    rolestring += " " + iter.next();
                }
                LOGGER.log(Level.FINEST, "HCI835D", "Found roles:" + rolestring);
            }
            return (roleUser);
        }
        return (null); // couldn't find user by patterns
    }

    /**
     * Retrieve users information from the directory server.
     * @param context
     * @param username
     * @param password
     * @return the user found, or null
     */
    private AuthenticatedUser getUser(final DirContext context, final String username, final String password) throws NamingException {
        return getUser(context, username, password, -1);
    }

    private AuthenticatedUser getUser(final DirContext context, final String username, final String password, final int pattern)
            throws NamingException {
        // Get required user attributes
        AuthenticatedUser user = null;
        ArrayList<String> list = new ArrayList<String>();
        if (userPassword != null) {
            list.add(userPassword);
        }
        if (userRoleName != null) {
            list.add(userRoleName);
        }
        if (userRoleAttribute != null) {
            list.add(userRoleAttribute);
        }
        if (opidAttribute != null) {
            list.add(opidAttribute);
        }
        String[] attrIds = new String[list.size()];
        list.toArray(attrIds);
        // Use pattern or search to locate user
        if (userPatternFormatArray != null && pattern >= 0) {
            user = getUserByPattern(context, username, password, attrIds, pattern);
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "Found user by pattern [" + user + "]");
            }
        } else {
            boolean validate = isUserSearchAsUser() && password != null;
            try {
                if (validate) { // gives permission to lookup user.
                    userCredentialsAdd(context, username, password);
                }
                user = getUserBySearch(context, username, attrIds);
            } finally {
                if (validate) { // so authorization still attempts rules
                    userCredentialsRemove(context);
                }
            }
            if (debug) {
                if (user == null) {
                    LOGGER.log(Level.FINEST, "HCI835D",
                            "Could not find user by search [" + username
                                    + "], set rac.usersearch property if authorizing resources before authenticating users.");
                } else {
                    LOGGER.log(Level.FINEST, "HCI835D", "Found user by search [" + user + "]");
                }
            }
        }
        if (userPassword == null && password != null && user != null) {
            user = new AuthenticatedUser(user.getUserName(), user.getDN(), password, user.getRoles(), user.getUserRoleId(), user.getAttributes());
        }
        return (user);
    }

    private AuthenticatedUser getUserByPattern(final DirContext context,
            final String username,
            final String[] attrIds,
            final String dn)
            throws NamingException {
        Attributes attrs = null;
        // Use the attribute list to get the user's information
        try {
            if (attrIds == null || attrIds.length == 0) {
                attrs = context.getAttributes(dn);
            } else {
                attrs = context.getAttributes(dn, attrIds);
            }
        } catch (NameNotFoundException e) {
            return (null);
        }
        if (attrs == null) {
            return (null);
        }
        String password = null;
        if (userPassword != null) {
            password = getAttributeValue(userPassword, attrs);
        }
        String roleid = null;
        if (userRoleAttribute != null) {
            roleid = getAttributeValue(userRoleAttribute, attrs);
        }
        ArrayList<String> roles = null;
        if (userRoleName != null) {
            roles = addAttributeValues(userRoleName, attrs, roles);
        }
        return (new AuthenticatedUser(username, dn, password, roles, roleid, attrs));
    }

    private AuthenticatedUser getUserByPattern(final DirContext context,
            final String username,
            final String password,
            final String[] attrIds,
            final int pattern)
            throws NamingException {
        AuthenticatedUser principal = null;
        if (username == null || userPatternFormatArray[pattern] == null) {
            return (principal);
        }
        // Form the dn from the user pattern
        String dn = userPatternFormatArray[pattern].format(new String[] { username });
        try { // First look for user if the current credential holder has permission
            principal = getUserByPattern(context, username, attrIds, dn);
        } catch (NameNotFoundException e) {
            return (null);
        } catch (NamingException e) {
            try { // There may be addition hurdles to log in as credentials holder, Next try again as current user
                userCredentialsAdd(context, dn, password);
                principal = getUserByPattern(context, username, attrIds, dn);
            } finally {
                userCredentialsRemove(context);
            }
        }
        return (principal);
    }

    private AuthenticatedUser getUserBySearch(final DirContext context, final String userName, String[] attrIds) throws NamingException {
        if (userName == null || userSearchFormat == null) {
            return (null);
        }
        // Form the search filter from the user search
        String filter = userSearchFormat.format(new String[] { doRFC2254Encoding(userName) });
        // Set up the search controls
        SearchControls controls = new SearchControls();
        if (userSubtree) {
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        } else {
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        }
        controls.setCountLimit(sizeLimit);
        controls.setTimeLimit(timeLimit);
        if (attrIds == null) {
            attrIds = new String[0];
        }
        controls.setReturningAttributes(attrIds);
        // Use the specified search filter to locate the user
        NamingEnumeration<SearchResult> results = null;
        try {
            results = context.search(userBase, filter, controls);
        } catch (InvalidSearchFilterException e) {
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "Exception:  rac.usersearch [" + userSearch + "] incorrectly specified");
            }
        } catch (InvalidSearchControlsException e) {
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "Exception:  rac.sizelimit  [" + sizeLimit + "] or rac.timelimit [ " + timeLimit + "] not valid");
            }
        } catch (NamingException e) {
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "Exception:  " + e);
            }
            if (e instanceof CommunicationException || e instanceof javax.naming.ServiceUnavailableException) {
                throw e;
            }
        }
        try {
            if (results == null || !results.hasMore()) {
                return (null);
            }
        } catch (PartialResultException e) {
            return (null);
        }
        // Get result for the first entry found
        SearchResult result = results.next();
        // Check no further entries were found
        try {
            if (results.hasMore()) {
                if (debug) {
                    LOGGER.log(Level.INFO, "HCI836I", "username " + userName + " has multiple entries");
                }
                return (null);
            }
        } catch (PartialResultException e) {
            ;
        }
        // Get user information and return the principal
        String dn = getDistinguishedName(context, userBase, result);
        if (debug) {
            LOGGER.log(Level.FINEST, "HCI835D", "  entry found for " + userName + " with dn " + dn);
        }
        Attributes attrs = result.getAttributes();
        if (attrs == null) {
            return (null);
        }
        String password = null;
        if (userPassword != null) {
            password = getAttributeValue(userPassword, attrs);
        }
        String roleid = null;
        if (userRoleAttribute != null) {
            roleid = getAttributeValue(userRoleAttribute, attrs);
        }
        ArrayList<String> roles = null;
        if (userRoleName != null) {
            roles = addAttributeValues(userRoleName, attrs, roles);
        }
        AuthenticatedUser subjectUser = new AuthenticatedUser(userName, dn, password, roles, roleid, attrs);
        getRoles(context, subjectUser);
        return subjectUser;
    }

    /**
     * Return <code>true</code> if, on the basis of the specified user, the specified credentials are valid;
     * otherwise return <code>false</code>.
     * @param context The directory context
     * @param subjectUser The authenticating user
     * @param password The password to be authenticated
     * @return True if credentials check
     */
    private boolean checkCredentials(final DirContext context, final AuthenticatedUser subjectUser, final String password) throws NamingException {
        boolean validated = false;
        if (userPassword == null) {
            validated = bindAsUser(context, subjectUser, password);
        } else {
            validated = compareCredentials(context, subjectUser, password);
        }
        if (debug) {
            if (validated) {
                LOGGER.log(Level.FINEST, "HCI835D", "RAC authenticateSuccess: " + subjectUser.getUserName());
            } else {
                LOGGER.log(Level.FINEST, "HCI835D", "RAC authenticateFailure: " + subjectUser.getUserName());
            }
        }
        return (validated);
    }

    /**
     * Check credentials by comparing the presented password with the password retrieved from the directory.
     * @param context The directory context
     * @param subjectUser The user with the password from the directory
     * @param password Presented credentials by user
     * @return Authentication success
     * @throws NamingException
     */
    private boolean compareCredentials(final DirContext context, final AuthenticatedUser subjectUser, final String password) throws NamingException {
        if (debug) {
            LOGGER.log(Level.FINEST, "HCI835D", "  validating credentials");
        }
        if (subjectUser == null || password == null) {
            return (false);
        }
        return password.equals(subjectUser.getPassword());
    }

    /**
     * Check credentials by binding to the directory as the user
     * @param context The directory context
     * @param subjectUser The user holding the distinguished name
     * @param password Presented credentials by user
     * @return Authentication success
     * @throws NamingException for a directory server error
     */
    private boolean bindAsUser(final DirContext context, final AuthenticatedUser subjectUser, final String password) throws NamingException {
        if (password == null || subjectUser == null) {
            return (false);
        }
        String dn = subjectUser.getDN();
        if (dn == null) {
            return (false);
        }
        if (debug) {
            LOGGER.log(Level.FINEST, "HCI835D", "  validating credentials by binding as the user");
        }
        // Validate the credentials specified by the user
        userCredentialsAdd(context, dn, password);

        boolean validated = false;
        try {
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "  binding as " + dn);
            }
            context.getAttributes("", null);
            validated = true;
        } catch (javax.naming.AuthenticationException e) {
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "  bind attempt failed");
            }
        }
        userCredentialsRemove(context);
        return validated;
    }

    // add the user's credentials to the JNDI context
    private void userCredentialsAdd(final DirContext context, final String dn, final String password) throws NamingException {
        // Set up security environment to bind as the user
        context.addToEnvironment(Context.SECURITY_PRINCIPAL, dn);
        context.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
    }

    // remove the user's credentials from the JNDI context
    private void userCredentialsRemove(final DirContext context) throws NamingException {
        // Back to the original configuration
        if (connectionName != null) {
            context.addToEnvironment(Context.SECURITY_PRINCIPAL, connectionName);
        } else {
            context.removeFromEnvironment(Context.SECURITY_PRINCIPAL);
        }
        if (connectionPassword != null) {
            context.addToEnvironment(Context.SECURITY_CREDENTIALS, connectionPassword);
        } else {
            context.removeFromEnvironment(Context.SECURITY_CREDENTIALS);
        }
    }

    /**
     * Return a List of roles associated with the specified user.
     * @param context The directory context we are searching
     * @param user Enhanced user object
     * @return list of role names, null if the user has no DN or name
     */
    private List<String> getRoles(final DirContext context, final AuthenticatedUser user) throws NamingException {
        if (user == null) {
            return null;
        }
        String dn = user.getDN();
        String username = user.getUserName();
        String userRoleId = user.getUserRoleId();
        if (dn == null || username == null) {
            return (null);
        }
        if (debug) {
            LOGGER.log(Level.FINEST, "HCI835D", "  getRoles(" + dn + ")");
        }
        // buffer for users memberships, retriev all stored roles for the subjectUser
        List<String> roleList = new ArrayList<String>();
        List<String> roleDNs = user.getRoles();
        if (roleDNs != null) {
            roleList.addAll(roleDNs);
        }
        // Step 1: if a common role was specified add it to the list
        if (commonRole != null) {
            roleList.add(commonRole);
        }
        if (debug) {
            LOGGER.log(Level.FINEST, "HCI835D", "  Found " + roleList.size() + " user internal roles");
            for (int i = 0; i < roleList.size(); i++) {
                LOGGER.log(Level.FINEST, "HCI835D", "  Found user internal role " + roleList.get(i));
            }
        }
        // Step 2: if a role search is specified locate roles and membership by searching
        if (roleFormat != null && roleName != null) {
            String filter =
                    roleFormat.format(new String[] { doRFC2254Encoding(dn), doRFC2254Encoding(username), userRoleId });
            SearchControls controls = new SearchControls();
            if (roleSubtree) {
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            } else {
                controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            }
            controls.setReturningAttributes(new String[] { roleName, opidAttribute });

            // Determine the search base
            String baseName = null;
            if (roleBaseFormat != null) { // static pattern referencing
                Name name = context.getNameParser("").parse(dn);
                String[] roleBaseArgs = new String[name.size()];
                for (int i = 0; i < name.size(); i++) {
                    roleBaseArgs[i] = name.get(i);
                }
                baseName = roleBaseFormat.format(roleBaseArgs);
            } else { // relative search
                baseName = "";
            }
            // Perform the configured search and process the results
            NamingEnumeration<SearchResult> results = null;
            boolean adding = isRoleSearchAsUser();
            try {
                if (adding) {
                    userCredentialsAdd(context, dn, user.getPassword());
                }
                results = context.search(baseName, filter, controls);
            } finally {
                if (adding) {
                    userCredentialsRemove(context);
                }
            }
            if (results == null) {
                return (roleList); // Should never happen, but just in case ...
            }
            HashMap<String, String> groupMemberships = new HashMap<String, String>(); // role dn-name:roleattributevalue
            try {
                while (results.hasMore()) {
                    SearchResult result = results.next();
                    Attributes attrs = result.getAttributes();
                    if (attrs == null) {
                        continue;
                    }
                    user.mergeAttributes(attrs);
                    String roleDN = getDistinguishedName(context, baseName, result);
                    String value = getAttributeValue(roleName, attrs);
                    if (value != null && roleDN != null) {
                        groupMemberships.put(roleDN, value);
                    }
                }
            } catch (PartialResultException e) {
                throw e;
            }
            if (debug) {
                Set<String> memberships = groupMemberships.keySet();
                LOGGER.log(Level.FINEST, "HCI835D", "  Found " + memberships.size() + " direct roles");
                Iterator<String> iter = memberships.iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    LOGGER.log(Level.FINEST, "HCI835D", "  Found direct role " + key + " -- " + groupMemberships.get(key));
                }
            }
            // Step 3: if role nesting is enabled recursively search role hierarchy
            if (isRoleNested()) {
                    Map<String, String> current = new HashMap<String, String>(groupMemberships);
                    while (!current.isEmpty()) { // loop breaks when there are no new roles
                        Map<String, String> found = new HashMap<String, String>();
                        for (Iterator<Map.Entry<String, String>> entries = current.entrySet().iterator(); entries.hasNext();) {
                            Map.Entry<String, String> info = entries.next();
                            filter = roleFormat.format(new String[] { info.getKey(), info.getValue(), info.getValue() });
                            if (debug) {
                                LOGGER.log(Level.FINEST, "HCI835D", "Perform a nested group search with base " + baseName + " and filter " + filter);
                            }
                            results = context.search(baseName, filter, controls);
                            try {
                                while (results.hasMore()) {
                                    SearchResult result = results.next();
                                    Attributes attrs = result.getAttributes();
                                    if (attrs == null) {
                                        continue;
                                    }
                                    user.mergeAttributes(attrs);
                                    String roleDN = getDistinguishedName(context, baseName, result);
                                    String value = getAttributeValue(roleName, attrs);
                                    if (value != null && roleDN != null && !groupMemberships.keySet().contains(roleDN)) {
                                        groupMemberships.put(roleDN, value);
                                        found.put(roleDN, value);
                                        if (debug) {
                                            LOGGER.log(Level.FINEST, "HCI835D", "  Found nested role " + roleDN + " -- " + value);
                                        }
                                    }
                                }
                            } catch (PartialResultException e) {
                                throw e;
                            }
                        }
                        current = found;
                    }
                }
                // Create list of groups associated with user's direct group memberships
                roleList.addAll(groupMemberships.values());
                user.mergeRoles(roleList);
                // Return the roles
                return user.getRoles();
            }
            // Return the roles
            return (roleList);
        }

    /**
     * Get a single attribute of an entry from its attribute set.
     * @param attributes The Attributes to retrieve the specified attribute value from
     * @param name Name of the attribute whose value is to be retrieved
     * @return Attribute value string, null if missing
     */
    private String getAttributeValue(final String name, final Attributes attributes) throws NamingException {
        if (debug) {
            LOGGER.log(Level.FINEST, "HCI835D", "      retrieving attribute " + name);
        }
        if (name == null || attributes == null) {
            return (null);
        }
        Attribute attr = attributes.get(name);
        if (attr == null) {
            return (null);
        }
        Object value = attr.get();
        if (value == null) {
            return (null);
        }
        String valuestr = null;
        if (value instanceof byte[]) {
            valuestr = new String((byte[]) value);
        } else {
            valuestr = value.toString();
        }
        return (valuestr);
    }

    /**
     * Get an array of entry attribute values, or null if none are found.
     * @param name Name of the attribute whose values are to be retrieved
     * @param attributes The Attributes to retrieve the specified attribute value from
     * @return String array of attribute values, null if there are none
     * @throws NamingException if one of the attribute values is null
     */
    private String[] getAttributeValues(final String name, final Attributes attributes) throws NamingException {
        if (debug) {
            LOGGER.log(Level.FINEST, "HCI835D", "      retrieving attribute " + name);
        }
        if (name == null || attributes == null) {
            return (null);
        }

        Attribute attr = attributes.get(name);
        if (attr == null || attr.size() <= 0) {
            return (null);
        }
        String[] valuestrings = new String[attr.size()];
        Object value = null;
        for (int i = 0; i < attr.size(); i++) {
            value = attr.get(i);
            if (value == null) {
                throw new NamingException("resource directory entry has null value:" + attributes.toString());
            }
            String valuestr = null;
            if (value instanceof byte[]) {
                valuestr = new String((byte[]) value);
            } else {
                valuestr = value.toString();
            }
            valuestrings[i] = valuestr;
        }
        return valuestrings;
    }

    /**
     * Add the entry attribute values to the given array list, which is created if it is null.
     * @param name Name of the attribute whose values are to be retrieved
     * @param attributes The Attributes to retrieve the specified attribute value from
     * @param strings list to add values to, may be null
     * @return ArrayList<String> of attribute values, the given list if the name or attributes are null
     * @throws NamingException if the attribute values cannot be enumerated
     */
    private ArrayList<String> addAttributeValues(final String name, final Attributes attributes, ArrayList<String> strings) throws NamingException {
        if (debug) {
            LOGGER.log(Level.FINEST, "HCI835D", "  retrieving values for attribute " + name);
        }
        if (name == null || attributes == null) {
            return (strings);
        }
        if (strings == null) {
            strings = new ArrayList<String>();
        }
        Attribute attr = attributes.get(name);
        if (attr == null) {
            return (strings);
        }
        NamingEnumeration<?> e = attr.getAll();
        try {
            while (e.hasMore()) {
                strings.add((String) e.next());
            }
        } catch (PartialResultException noMore) {
            throw noMore;
        }
        return (strings);
    }

    /**
     * Close the given directory context and clear the context of the current thread.
     * @param dirContext The directory context to close
     */
    private void close(final DirContext dirContext) {
        if (dirContext == null) {
            return;
        }
        try {
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "Closing directory context");
            }
            dirContext.close();
        } catch (NamingException e) {
            LOGGER.log(Level.SEVERE, "HCI838E", "RAC close:" + e);
        }
        context.put(Thread.currentThread(), Optional.ofNullable(null));
        return;
    }

    /**
     * Open (if necessary) and return a connection to the configured directory for this RACLookup, or null if not available.
     * The alternate URL is tried if the connection URL fails.
     * @return The directory context
     */
    private DirContext open() throws NamingException {
        Thread thread = Thread.currentThread();
        if (context.get(thread) != null && context.get(thread).isPresent()) { // if connection is already open
            return context.get(thread).get();
        }
        try {
            context.put(thread, Optional.ofNullable(createDirContext(getDirectoryContextEnvironment())));
        } catch (Exception e) { // connection failure
            connectionAttempt = 1;
            LOGGER.log(Level.SEVERE, "HCI838E", "RAC Exception: Can't connect to configured LDAP server: " + e);
            context.put(thread, Optional.ofNullable(createDirContext(getDirectoryContextEnvironment())));
        } finally {
            connectionAttempt = 0;
        }
        if (context.get(thread) != null) {
            return context.get(thread).get();
        }
        return null;
    }

    /**
     * Create a DirContext proxy.
     * @param env
     * @return the new directory context
     */
    private DirContext createDirContext(final Hashtable<String, String> env) throws NamingException {
        return new InitialDirContext(env);
    }

    /**
     * @return environment for our directory context.
     */
    private Hashtable<String, String> getDirectoryContextEnvironment() {
        Hashtable<String, String> env = new Hashtable<String, String>();
        if (debug) {
            if (connectionAttempt == 0 && connectionURL != null) {
                LOGGER.log(Level.FINEST, "HCI835D", "Connecting to URL " + connectionURL);
            } else if (connectionAttempt > 0 && alternateURL != null) {
                LOGGER.log(Level.FINEST, "HCI835D", "Connecting to URL " + alternateURL);
            } else if (connectionAttempt == 1 && connectionURL != null) {
                LOGGER.log(Level.FINEST, "HCI835D", "Failed to connect to " + connectionURL);
            } else if (connectionAttempt == 2 && alternateURL != null) {
                LOGGER.log(Level.FINEST, "HCI835D", "Failed to connect to " + alternateURL);
            } else {
                LOGGER.log(Level.FINEST, "HCI835D", "Neither connectionurl nor alternateurl has been configured ");
            }
        }
        // Configure our directory context environment.
        env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
        if (connectionName != null) {
            env.put(Context.SECURITY_PRINCIPAL, connectionName);
        }
        if (connectionPassword != null) {
            env.put(Context.SECURITY_CREDENTIALS, connectionPassword);
        }
        if (connectionURL != null && connectionAttempt == 0) {
            env.put(Context.PROVIDER_URL, connectionURL);
        } else if (alternateURL != null && connectionAttempt > 0) {
            env.put(Context.PROVIDER_URL, alternateURL);
        }
        if (authentication != null) {
            env.put(Context.SECURITY_AUTHENTICATION, authentication);
        }
        if (protocol != null) {
            env.put(Context.SECURITY_PROTOCOL, protocol);
        }
        if (connectionTimeout != null) {
            env.put("com.sun.jndi.ldap.connect.timeout", connectionTimeout);
        }
        return (env);
    }

    /**
     * Release our use of this connection, noop (do nothing) in this implementation.
     */
    private void release(final DirContext dirContext) {
    }

    /**
     * Given a user pattern string, return the String array of parsed sub strings. The pattern string is assumed to be
     * formulated with substrings combined with a concatenation symbol; multiple substrings can be listed within a
     * parenthesization list and separated by the OR symbol. of this pattern string.
     * @param userPattern The user pattern to be parsed.
     * @return sub patterns for evaluation
     */
    private String[] parseUserPatternString(final String userPattern) {
        if (userPattern == null) {
            return null;
        }
        int ndx1, ndx2;
        List<String> subs = new ArrayList<String>();
        ndx1 = userPattern.indexOf('(');
        if (ndx1 == -1) {
            return new String[] { userPattern };
        }
        // parse out all substrings in parenthesizations
        while (ndx1 > -1) {
            int preescndx = 0;
            while (userPattern.charAt(ndx1 + 1) == '|' || (ndx1 != 0 && userPattern.charAt(ndx1 - 1) == '\\')) {
                ndx1 = userPattern.indexOf("(", ndx1 + 1);
            }
            ndx2 = userPattern.indexOf(")", ndx1 + 1);
            while (userPattern.charAt(ndx2 - 1) == '\\') {
                ndx2 = userPattern.indexOf(")", ndx2 + 1);
            }
            subs.add(userPattern.substring(ndx1 + 1, ndx2));
            ndx1 = userPattern.indexOf('(', ndx2 + 1);
        }
        String[] ret = new String[0];
        ret = subs.toArray(ret);
        return ret;
    }

    /**
     * RFC-2254 to encode dnames in filter entries.
     * @param inputString string to be encoded
     * @return encoded string
     */
    private String doRFC2254Encoding(final String inputString) {
        StringBuilder buf = new StringBuilder(inputString.length());
        for (int i = 0; i < inputString.length(); i++) {
            char c = inputString.charAt(i);
            switch (c) {
            case '\\':
                buf.append("\\5c");
                break;
            case '*':
                buf.append("\\2a");
                break;
            case '(':
                buf.append("\\28");
                break;
            case ')':
                buf.append("\\29");
                break;
            case '\0':
                buf.append("\\00");
                break;
            default:
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Return the Distinguished Name for the specified {@link SearchResult}, constructed from the SearchResult's name
     * and the given base for relative names, or parsed from the absolute name.
     * @param context The directory context we are searching
     * @param base The base Distinguished Name of the search we performed
     * @param result The result returned by the search
     * @return distinguished name of the searchresult entry
     */
    private String getDistinguishedName(final DirContext context, final String base, final SearchResult result) throws NamingException {
        // Are we returning the Distinguished Name directly?
        if (result.isRelative()) {
            // Relative name: go build up the distinguished name
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "  search returned relative name: " + result.getName());
            }
            NameParser parser = context.getNameParser("");
            Name contextName = parser.parse(context.getNameInNamespace());
            Name baseName = parser.parse(base);
            Name entryName = parser.parse(new CompositeName(result.getName()).get(0));
            return contextName.addAll(baseName).addAll(entryName).toString();
        }
        // Absolute name: it is a URI, parse it to get just the name
        String name = result.getName();
        if (debug) {
            LOGGER.log(Level.FINEST, "HCI835D", "  search returned absolute name: " + result.getName());
        }
        try {
            NameParser parser = context.getNameParser("");
            String entryUri = new URI(name).getPath();
            if (entryUri.length() < 1) {
                throw new InvalidNameException("Search returned unparseable absolute name: " + name);
            }
            entryUri = entryUri.substring(1);
            Name entryName = parser.parse(entryUri);
            return entryName.toString();
        } catch (URISyntaxException e) {
            throw new InvalidNameException("Search returned unparseable absolute name: " + name);
        }
    }

    // _________________________________________________RESOURCES________________________________________________

    /**
     * Add a copy of provided resource information to the temporally local cache.
     * @param ident The distinguished resource name to cache.
     * @param type Type of the resource.
     * @param rootResource The resource to cache, null if not found.
     */
    private void rememberResource(final String ident, final int type, final AuthorizedResource rootResource) {
        String id = ident.toUpperCase() + ":" + type;
        // evict the least recently used resource when the cache is full
        if (cacheSize > 0 && cachedResources.size() >= cacheSize && (rootResource == null || !rootResource.permanent)) {
            synchronized (cachedResources) {
                long lrutest = 2000000000;
                String lruident = null;
                for (Iterator<Map.Entry<String, AuthorizedResource>> iter = cachedResources.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry<String, AuthorizedResource> ent = iter.next();
                    AuthorizedResource tested = ent.getValue();
                    if (tested == null) {
                        iter.remove();
                    } else if (tested.getLastUsed() < lrutest) {
                        lrutest = tested.getLastUsed();
                        lruident = ent.getKey();
                    }
                }
                if (lruident != null) {
                    cachedResources.remove(lruident);
                }
            }
        }
        // add normal and resource-not-found entries to the cache
        if (rootResource != null) {
            rootResource.hasBeenUsed();
        }
        synchronized (cachedResources) {
            cachedResources.put(id, rootResource);
        }
        return;
    }

    /**
     * Return a temporally local copy of resource authorization information.
     * @param ident The distinguished resource name to return.
     * @param type Type of the resource, one of the resourcetypes[] values.
     * @return the cached resource, NotFoundResource if cached as not found, or null if not cached
     */
    private AuthorizedResource recallResource(final String ident, final int type) {
        String id = ident.toUpperCase() + ":" + type;
        AuthorizedResource AuthorizedResource = null;
        synchronized (cachedResources) {
            if (cachedResources.containsKey(id)) {
                AuthorizedResource = cachedResources.get(id);
                if (AuthorizedResource != null) {
                    // drop the entry once expired
                    if (AuthorizedResource.isExpired(cacheTime)) {
                        cachedResources.remove(id);
                        AuthorizedResource = null;
                    } else {
                        AuthorizedResource.hasBeenUsed();
                    }
                    // else return the resource
                } else { // purge not-found entries at most once per cache time
                    if (isExpired(cacheTime, GlobalResourceExpiredDate)) {
                        for (Iterator<Map.Entry<String, AuthorizedResource>> iter = cachedResources.entrySet().iterator(); iter.hasNext();) {
                            if (iter.next().getValue() == null) {
                                iter.remove();
                            }
                        }
                        GlobalResourceExpiredDate = new Date();
                    }
                    AuthorizedResource = NotFoundResource; // marker for a resource known to be absent
                }
            }
        }
        return AuthorizedResource;
    }

    /**
     * Find resource access rights for the username and associated role names. If the resource does not have an
     * associated rule in the LDAP server, or no rule with definite access rights, then the search continues
     * reusing every . from the right as wildcards until it either finds an entry defining the
     * access rights to the subject user, or returns null when there are no more wildcards.
     * @param context The directory context required for searching for the resource information.
     * @param subjectUser Enhanced user object containing indentification and roles
     * @param resourceType Number identifying the type of the resource per the resourceTypes array.
     * @param name Name of the resource to authorize access to on behalf of the user.
     * @param access The type of access requested for the resource by the subject user and role memberships.
     * @return The AuthorizedResource with the effective access rules
     */
    private AuthorizedResource authorize(final DirContext context,
            final AuthenticatedUser subjectUser,
            final int resourceType,
            final String name,
            final String access)
            throws NamingException {
        if (subjectUser == null) {
            return null;
        }
        if (debug) {
            LOGGER.log(Level.FINEST, "HCI835D", "  authorize(" + access + " of " + resourceTypes[resourceType] + " " + name + " for " + subjectUser.getUserName() + ")");
        }
        if (cachedResources.isEmpty()) {
            cacheResourceGroups(context); // load resource groups into the cache
        }
        // Follow the chain of resource wildcard patterns
        for (String ident = name;;) {
            AuthorizedResource authorizedResource = recallResource(ident, resourceType);
            // might also not find in cache
            if (authorizedResource == null) { // needs to be looked up
                authorizedResource = getResource(context, subjectUser, resourceType, ident);
                rememberResource(ident, resourceType, authorizedResource);
            } else if (authorizedResource == NotFoundResource) {
                authorizedResource = null;
            }
            if (authorizedResource != null) {
                int status = isAccessAllowed(subjectUser.getUserName(), subjectUser.getRoles(), access, authorizedResource);
                if (status < 0) {
                    return null; // explicit deny
                }
                if (status > 0) {
                    return authorizedResource; // explicit allow to one of the groups
                }
            }
            // No explicit match, so follow up one chain
            if (ident.endsWith("." + wildcard)) {
                ident = ident.substring(0, ident.length() - (2 + wildcard.length()));
            }
            int dp = ident.lastIndexOf('.');
            if (dp > 0) {
                ident = ident.substring(0, dp) + "." + wildcard;
            } else if (ident.equals(wildcard)) {
                break; // search unsuccessful
            } else {
                ident = wildcard; // try * as final wildcard
            }
        }
        return null;
    }

    /**
     * Return an attribute's value of a cached user.
     * @param userName Name of the user for which this attribute should be retrieved
     * @param attributeName Name of the attribute to retrieve
     * @return Attribute value string for this username and attribute name, null if not found
     */
    public String attribute(final String userName, final String attributeName) {
        if (userName == null || attributeName == null) {
            return (null);
        }
        AuthenticatedUser subjectUser = recallUser(userName, false);
        if (subjectUser == null) {
            return (null);
        }
        return subjectUser.getAttributeValue(attributeName);
    }

    /**
     * Return True if the access string includes the given access right.
     * @param method the requested access right
     * @param accesslevels the granted access rights
     * @return true if the requested right is granted
     */
    private boolean match(final String method, final String accesslevels) {
        if (method == null || accesslevels == null) {
            return false;
        }
        if (accesslevels.contains(method)) {
            return true;
        }
        if (method.equals("execute")) {
            if (accesslevels.contains("execute") || accesslevels.contains("all")) {
                return true;
            }
        } else if (method.equals("read")) {
            if (accesslevels.contains("update") || accesslevels.contains("control") || accesslevels.contains("alter") || accesslevels.contains("all")) {
                return true;
            }
        } else if (method.equals("update")) {
            if (accesslevels.contains("control") || accesslevels.contains("alter") || accesslevels.contains("all")) {
                return true;
            }
        } else if (method.equals("control")) {
            if (accesslevels.contains("update") || accesslevels.contains("alter") || accesslevels.contains("all")) {
                return true;
            }
        } else if (method.equals("alter")) {
            if (accesslevels.contains("all")) {
                return true;
            }
        } else if (method.equals("submit")) {
            if (accesslevels.contains("all")) {
                return true;
            }
        } else if (method.equals("cancel")) {
            if (accesslevels.contains("submit") || accesslevels.contains("all")) {
                return true;
            }
        } else if (method.equals("restart")) {
            if (accesslevels.contains("checkpoint") || accesslevels.contains("all")) {
                return true;
            }
        } else if (method.equals("checkpoint") || method.equals("restart")) {
            if (accesslevels.contains("all")) {
                return true;
            }
        } else if (method.equals("view")) {
            if (accesslevels.contains("all")) {
                return true;
            }
        } else if (method.equals("purge")) {
            if (accesslevels.contains("all")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine if access to resource is explicitly allowed or denied.
     * @param userName the user requesting access
     * @param subjectRoles the roles of the user, may be null
     * @param right the requested access right
     * @param authorized the resource to determine access rights to
     * @return 1 if allow, 0 if no rules, -1 if explicitly denied
     */
    private int isAccessAllowed(final String userName, final List<String> subjectRoles, final String right, final AuthorizedResource authorized) {
        int allowed = 0;
        if (subjectRoles != null) {
            for (String groupname : subjectRoles) {
                if (match(right, authorized.getDenyAccessTo(groupname))) {
                    if (debug) {
                        LOGGER.log(Level.FINEST, "HCI835D", "    Deny " + right + " by " + userName + " to " + resourceTypes[authorized.getResourceType()] + " " + authorized.getResourceName() + " because of rights given to group " + groupname);
                    }
                    return -1; // explicit deny - denies take precedence
                }
                if (match(right, authorized.getAllowAccessTo(groupname))) {
                    if (debug) {
                        LOGGER.log(Level.FINEST, "HCI835D", "    Allow " + right + " by " + userName + " to " + resourceTypes[authorized.getResourceType()] + " " + authorized.getResourceName() + " because of rights given to group " + groupname);
                    }
                    allowed = 1; // explicit allow, unless a later group denies
                }
            }
        }
        if (allowed > 0) {
            return 1;
        }
        if (match(right, authorized.getDenyDefault())) {
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "    Deny " + right + " by " + userName + " to " + resourceTypes[authorized.getResourceType()] + " " + authorized.getResourceName() + " because default rights on this resource");
            }
            return -1; // deny by default rule
        }
        if (match(right, authorized.getAllowDefault())) {
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "    Allow " + right + " by " + userName + " to " + resourceTypes[authorized.getResourceType()] + " " + authorized.getResourceName() + " because of default rights on this resource");
            }
            return 1; // allow by default rule
        }
        if (debug) {
            LOGGER.log(Level.FINEST, "HCI835D", "    No rule for " + right + " by " + userName + " to " + resourceTypes[authorized.getResourceType()] + " " + authorized.getResourceName());
        }
        return 0; // nothing in the ruleset to conclude access rights
    }

    /**
     * Retrieve rules for this user and resource from the resource directory, which should give the rules of that group
     * and the current users name. Use properties to locate the patterns and then split the rules up into groups.
     * @param context The directory context required for searching for the resource information.
     * @param subjectUser the user doing the retrieval, may be null
     * @param resourceType Number identifying the type of the resource per the resourceTypes array.
     * @param resourceName Name of the resource to authorize access to on behalf of the user.
     * @return The AuthorizedResource object with all the access rights configured for the resource.
     */
    private AuthorizedResource getResource(final DirContext context, final AuthenticatedUser subjectUser, final int resourceType, final String resourceName) throws NamingException {
        if (resourceBaseFormat == null || resourceBase == null || resourceMemberAttribute == null || resourceRuleAttribute == null) {
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "    authenticate cannot continue without configurations for" + "rac.resourcebase, rac.resourcememberattribute and rac.resourceruleattribute");
            }
            return null;
        }
        if (debug) {
            LOGGER.log(Level.FINEST, "HCI835D", "    getResource(" + resourceName + ")");
        }
        Attributes attrs = null;
        String subjectUserDN = null;
        if (subjectUser != null) {
            subjectUserDN = subjectUser.getDN();
        }

        // static group-based search, needs the resourcename, dn and resourcetype names.
        String[] resourceNameArgs;
        if (subjectUserDN != null) {
            Name name = context.getNameParser("").parse(subjectUserDN);
            resourceNameArgs = new String[name.size() + 2];
            for (int i = 0; i < name.size(); i++) {
                resourceNameArgs[i + 2] = name.get(i);
            }
        } else {
            resourceNameArgs = new String[2];
        }
        resourceNameArgs[0] = resourceName;
        resourceNameArgs[1] = resourceTypes[resourceType];

        String entry = resourceBaseFormat.format(resourceNameArgs);

        // attributes to fetch for this resource
        String[] attrIds = null;
        if (resourceMemberAttribute != null && resourceRuleAttribute != null) {
            attrIds = new String[] { resourceMemberAttribute, resourceRuleAttribute };
        } else if (resourceMemberAttribute != null) {
            attrIds = new String[] { resourceMemberAttribute };
        }
        boolean adding = isResourceSearchAsUser() && subjectUser != null;
        try {
            if (adding) {
                userCredentialsAdd(context, subjectUserDN, subjectUser.getPassword());
            }
            attrs = context.getAttributes(entry, attrIds);
        } catch (NamingException e) {
            if (e instanceof CommunicationException || e instanceof javax.naming.ServiceUnavailableException) {
                throw e;
            }
        } finally {
            if (adding) {
                userCredentialsRemove(context);
            }
        }
        // entry was not found or does not contain listed attributes, no rule
        if (attrs == null || attrs.size() == 0) {
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "      no rule for this resource");
            }
            return null;
        }
        String[] values = null;
        String resourceAllowDefault = null;
        String resourceDenyDefault = null;
        // collect the default allow and deny rules of the resource
        values = getAttributeValues(resourceRuleAttribute, attrs);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                String value = values[i].toLowerCase();
                if (value.startsWith("allow:")) {
                    if (resourceAllowDefault == null) {
                        resourceAllowDefault = value.substring(6);
                    } else {
                        resourceAllowDefault += "," + value.substring(6);
                    }
                } else if (value.startsWith("deny:")) {
                    if (resourceDenyDefault == null) {
                        resourceDenyDefault = value.substring(5);
                    } else {
                        resourceDenyDefault += "," + value.substring(5);
                    }
                }
            }
        }
        Map<String, String> allowAccessMap = new HashMap<String, String>(); // groups that receive allow
        Map<String, String> denyAccessMap = new HashMap<String, String>(); // groups that receive deny
        // check all members in resource record for group rules
        values = getAttributeValues(resourceMemberAttribute, attrs);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                String groupName = null;
                String resourceRule = null;
                if (roleName != null && !roleName.isEmpty()) {
                    String[] nameValuePairs = values[i].split(",");
                    for (String nameValuePair : nameValuePairs) {
                        String[] parts = nameValuePair.split("=");
                        if (parts.length == 2) {
                            if (parts[0].equalsIgnoreCase(roleName)) {
                                groupName = parts[1];
                                if (resourceRule != null) {
                                    break;
                                }
                            } else if (parts[0].equalsIgnoreCase(resourceRuleAttribute)) {
                                resourceRule = parts[1];
                                if (groupName != null) {
                                    break;
                                }
                            }
                        }
                    }
                } else if (roleBase != null && !roleBase.isEmpty()) {
                    // not supported
                }
                if (groupName == null || resourceRule == null) {
                    continue;
                }
                // process the rights
                String allowRights = "";
                String denyRights = "";
                String[] rightsArray = resourceRule.split("/");
                for (String rights : rightsArray) {
                    String[] rightPairs = rights.split(":");
                    if (rightPairs.length == 2) {
                        if (rightPairs[0].equalsIgnoreCase("allow")) {
                            if (!allowRights.isEmpty()) {
                                allowRights += ",";
                            }
                            allowRights += rightPairs[1];
                        } else if (rightPairs[0].equalsIgnoreCase("deny")) {
                            if (!denyRights.isEmpty()) {
                                denyRights += ",";
                            }
                            denyRights += rightPairs[1];
                        }
                    }
                }
                if (!allowRights.isEmpty()) {
                    if (allowAccessMap.get(groupName) != null) {
                        allowRights = allowAccessMap.get(groupName) + "," + allowRights;
                    }
                    allowAccessMap.put(groupName, allowRights.toLowerCase());
                }
                if (!denyRights.isEmpty()) {
                    if (denyAccessMap.get(groupName) != null) {
                        denyRights = denyAccessMap.get(groupName) + "," + denyRights;
                    }
                    denyAccessMap.put(groupName, denyRights.toLowerCase());
                }
            }
        }
        if (debug) {
            for (String str : allowAccessMap.keySet()) {
                LOGGER.log(Level.FINEST, "HCI835D", "        group allow rule: " + str + " with right " + allowAccessMap.get(str));
            }
            for (String str : denyAccessMap.keySet()) {
                LOGGER.log(Level.FINEST, "HCI835D", "        group deny rule:" + str + " to right " + denyAccessMap.get(str));
            }
            if (resourceAllowDefault != null) {
                LOGGER.log(Level.FINEST, "HCI835D", "        default allow rule: " + resourceAllowDefault);
            }
            if (resourceDenyDefault != null) {
                LOGGER.log(Level.FINEST, "HCI835D", "        default deny rule: " + resourceDenyDefault);
            }
        }
        return new AuthorizedResource(resourceType, resourceName, subjectUserDN, resourceAllowDefault, resourceDenyDefault, (allowAccessMap.isEmpty() ? null
                : allowAccessMap), (denyAccessMap.isEmpty() ? null : denyAccessMap));
    }

    /**
     * Cache the rules of all resource groups and their member resources.
     * @param context The directory context required for searching for the resource information.
     * @throws NamingException if the resource group entries cannot be read
     */
    private void cacheResourceGroups(final DirContext context) throws NamingException {
        if (debug) {
            LOGGER.log(Level.FINEST, "HCI835D", "Cache all Resource Groups");
        }
        if (resourceGroupBaseFormat == null || resourceGroupBase == null || resourceGroupName == null || resourceGroupMemberAttribute == null || resourceGroupRuleAttribute == null ) {
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "      resource groups missing some configuration settings -- ignoring resource groups");
            }
            return;
        }
        // Do not look for a resource specific rule - instead for Resource Groups that could apply.
        String resourceType = "(objectClass=*)"; // this will get all
        // Configure our search filter and controls
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        controls.setReturningAttributes(new String[] { resourceGroupName, resourceGroupRuleAttribute });
        // Perform the search and process the results
        NamingEnumeration<SearchResult> groups = null;
        try {
            groups = context.search(resourceGroupBase, resourceType, controls);
        } catch (NamingException ignore) {
            // ignore, no resource groups
        }
        if (groups == null || !groups.hasMoreElements()) {
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "      no resource groups defined");
            }
            return;
        }
        try {
            while (groups.hasMore()) {
                SearchResult result = groups.next();
                Attributes attrs = result.getAttributes();
                if (attrs == null) {
                    continue;
                }
                String groupname = this.getAttributeValue(resourceGroupName, attrs);
                String grouprule = this.getAttributeValue(resourceGroupRuleAttribute, attrs);
                String groupAllowDefault = null;
                String groupDenyDefault = null;
                if (grouprule != null && grouprule.startsWith("allow:")) {
                    groupAllowDefault = grouprule.substring(6);
                } else if (grouprule != null && grouprule.startsWith("deny:")) {
                    groupDenyDefault = grouprule.substring(5);
                }
                List<String> members = getGroupMembers(groupname, context);
                if (debug) {
                    LOGGER.log(Level.FINEST, "HCI835D", "      Resource Group '" + groupname + "' " + "default access rule '" + (grouprule == null ? "<no default access rule>" : grouprule)
                            + "' has members:");
                }
                final Map<String, String> cacheAllowAccessTo = new HashMap<String, String>();
                final Map<String, String> cacheDenyAccessTo = new HashMap<String, String>();
                members.stream() // build access details for this resource group
                        .filter(resource2 -> IntStream.range(0, resourceTypes.length).noneMatch(i -> resource2.contains(resourceTypes[i])))
                        .forEach(resource2 -> {
                            Map<String, String> details = parseGroupMemberDN(resource2, resourceName, resourceGroupRuleAttribute);
                                String perm_group_name = details.get(resourceName.toLowerCase());
                                String perm_group_rules = details.get(resourceGroupRuleAttribute.toLowerCase());
                                if (perm_group_name != null && perm_group_rules != null) {
                                    if (perm_group_rules.startsWith("allow:")) {
                                        cacheAllowAccessTo.put(perm_group_name, perm_group_rules.substring(6));
                                    } else if (perm_group_rules.startsWith("deny:")) {
                                        cacheDenyAccessTo.put(perm_group_name, perm_group_rules.substring(5));
                                    }
                                    if (debug) {
                                        LOGGER.log(Level.FINEST, "HCI835D",
                                                "          group:    '" + perm_group_name + "' " + "has right '" + perm_group_rules + "'");
                                    }
                                }
                            });
                for (String member : members) {
                    if (Arrays.stream(resourceTypes).anyMatch(type -> member.contains(type))) {
                        // member is a resource itself
                        if (debug) {
                            LOGGER.log(Level.FINEST, "HCI835D", "          resource: '" + member + "'");
                        }
                        int resourceType2 = IntStream.range(0, resourceTypes.length).filter(i -> member.contains(resourceTypes[i])).findFirst().getAsInt();
                        Map<String, String> details = parseGroupMemberDN(member, resourceName);
                        // get the directory authorized resources entry name
                        String in_entry_name = details.get(resourceName.toLowerCase());
                        if (in_entry_name != null) {
                            AuthorizedResource DerivedRule = new AuthorizedResource(resourceType2, in_entry_name, member, groupAllowDefault, groupDenyDefault, cacheAllowAccessTo,
                                    cacheDenyAccessTo);
                            // merge with the rule already in the cache
                            // now truly get the members rule from the resource directory associated with the main resource
                            DerivedRule = DerivedRule.mergeResource(recallResource(in_entry_name, resourceType2));
                            try {
                                DerivedRule = DerivedRule.mergeResource(getResource(context, null, resourceType2, in_entry_name));
                            } catch (NamingException e) {
                                if (debug) {
                                    LOGGER.log(Level.FINEST, "HCI835D", "      partial results: " + e);
                                }
                                return;
                            }
                            DerivedRule.setPermanent();
                            rememberResource(in_entry_name, resourceType2, DerivedRule);
                            if (debug) {
                                LOGGER.log(Level.FINEST, "HCI835D", "        Resulting ACL: '" + DerivedRule.toString());
                            }
                        }
                    }
                }
            }
        } catch (PartialResultException e) {
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D", "      partial results: " + e);
            }
            return;
        }
    }

    private Map<String, String> parseGroupMemberDN(String dn, String... attribute) {
        return Stream.of(dn).flatMap(commaSplitPtr::splitAsStream).map(equalSignSplitPtr::split)
                .filter(nameallowValue -> nameallowValue.length == 2 && Arrays.stream(attribute).anyMatch(name -> name.equalsIgnoreCase(nameallowValue[0])))
                .collect(Collectors.toMap(elements -> elements[0].toLowerCase(), elements -> elements[1], (s, t) -> String.format("%s,%s", s, t)));
    }

    private List<String> getGroupMembers(String groupname, DirContext context) {
        Attributes attrs;
        NamingEnumeration<?> namingEnum;
        SearchResult searchResult;
        List<String> members = new ArrayList<>();
        String filter = String.format("(%s=%s)", this.resourceGroupName, groupname);
        // try non-ranged group member attribute retrieval first
        try {
            String attrId = this.resourceGroupMemberAttribute;
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchControls.setReturningAttributes(new String[] { attrId });
            namingEnum = context.search(this.resourceGroupBase, filter, searchControls);
            if (namingEnum.hasMoreElements()) {
                searchResult = (SearchResult) namingEnum.next();
                attrs = searchResult.getAttributes();
                Attribute attr = attrs.get(attrId);
                if (attr != null && attr.size() > 0) {
                    // add every member to the list of strings
                    namingEnum = attr.getAll();
                    while (namingEnum.hasMore()) {
                        members.add((String) namingEnum.next());
                    }
                    return members;
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        // try range-based group member attribute retrieval
        // we don't know how many items a group has, so loop until we finish and stop at multiples of 1000
        boolean go = true;
        int rangeI = 0;
        String rangeStr;
        while (go) {
            rangeStr = this.generateRangeString(rangeI, false);
            // Configure our search filter and controls
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchControls.setReturningAttributes(new String[] { rangeStr });
            try {
                namingEnum = context.search(this.resourceGroupBase, filter, searchControls);
                if (namingEnum.hasMoreElements()) {
                    searchResult = (SearchResult) namingEnum.next();
                    attrs = searchResult.getAttributes();
                    Attribute attr = attrs.get(rangeStr);
                    // if we couldn't find the range string as is, we might have hit the end of the range list
                    if (attr == null) {
                        // try looking for the end-of-range string
                        rangeStr = this.generateRangeString(rangeI, true);
                        attrs = searchResult.getAttributes();
                        attr = attrs.get(rangeStr);
                    }
                    namingEnum = attr.getAll();
                    while (namingEnum.hasMore()) {
                        members.add((String) namingEnum.next());
                    }
                    rangeI++;
                } else {
                    // group not found, nothing more to retrieve
                    go = false;
                }
            } catch (Exception e) {
                // stop attempting to retrieve members ranges
                go = false;
            }
        }
        return members;
    }

    private String generateRangeString(int rangeI, boolean end) {
        return String.format("%s;range=%s-%s", this.resourceGroupMemberAttribute, rangeI * groupMembersRangeSize, (end ? "*" : (rangeI + 1) * groupMembersRangeSize - 1));
    }

    /**
     * Return true if the specified timeout is currently exceeded. A time out of zero or less always gives a true value.
     * @param timeout The timeout for this date
     * @return True if expired
     */
    public static boolean isExpired(final int timeout, final Date date) {
        if (timeout <= 0) {
            return true;
        }
        Calendar limit = Calendar.getInstance();
        limit.setTime(date);
        limit.add(Calendar.MINUTE, timeout);
        return limit.getTime().before(new Date());
    }

    /**
     * cleans up the context Hashmap of entries that map to dead threads.
     */
    public static void contextReaper() {
        for (Thread thread : context.keySet()) {
            if (!thread.isAlive() && thread.getState() == Thread.State.TERMINATED) {
                context.remove(thread);
            }
        }
    }

    // _____________________________________________Inner classes____________________________________________

    /**
     * Enhanced user object, holds the user credentials and attributes for a user and a cache list of groups the user
     * belongs to. Users that are not authenticated are also stored in this object, maintaining the credentials and
     * when last checked for appropriate removal from the relevant cache.
     */
    protected static class AuthenticatedUser {
        /** Name of the user. */
        private final String username;
        /** Distinguished Name if this user was authenticated. */
        private final String dn;
        /** Credentials of this user from the last authentication against the LDAP server. */
        private final String password;
        /** Resolved roles for this user as configured for this instance. */
        private final List<String> roles;
        /** Role identification based on the properties configured for this instance. */
        private final String userRoleId;
        /** Date of the last authentication from this instance. */
        private final Date checkedDate;
        /** Implementation specific attributes retrieved from the user entry. */
        private Attributes attrs;
        /** auto-increment counter of most recently used entry */
        private long lru;

        /**
         * Constructs an AuthenticatedUser for a specific connection from a prior authentication process
         * @param username
         * @param dn
         * @param password
         * @param roleNames
         * @param userRoleId
         * @param attrs
         */
        public AuthenticatedUser(final String username,
                final String dn,
                final String password,
                final List<String> roleNames,
                final String userRoleId,
                final Attributes attrs) {
            this.username = username;
            this.dn = dn;
            this.password = password;
            this.roles = new ArrayList<String>();
            if (roleNames != null) {
                roles.addAll(roleNames);
            }
            this.userRoleId = userRoleId;
            checkedDate = new Date();
            this.attrs = attrs;
            lru = 0;
        }

        /**
         * Retrieve all attributes for this user.
         * @return A set of attributes for this user
         */
        public Attributes getAttributes() {
            return attrs;
        }

        /**
         * Merge (add any not already held) these attributes for this user
         * @param newAttrs Zero or more Attributes for a user entry
         */
        public void mergeAttributes(final Attributes newAttrs) {
            if (newAttrs == null) {
                return;
            }
            if (attrs == null) {
                attrs = newAttrs;
            } else {
                NamingEnumeration<?> e = newAttrs.getAll();
                try {
                    while (e.hasMore()) {
                        Attribute attr = (Attribute) e.next();
                        if (attrs.get(attr.getID()) == null) {
                            attrs.put(attr);
                        }
                    }
                } catch (NamingException ignore) {
                    //ignore
                }
            }
        }

        /**
         * Merge (add any not already held) these roles with the cached roles of this user
         * @param newRoles All roles that the user is now in
         */
        public void mergeRoles(final List<String> newRoles) {
            if (newRoles == null) {
                return;
            }
            for (Iterator<String> it = newRoles.iterator(); it.hasNext();) {
                String role = it.next();
                if (!roles.contains(role)) {
                    roles.add(role);
                }
            }
        }

        /**
         * @return Human readable text describing this object.
         */
        @Override
        public String toString() {
            String result = "";
            if (dn == null) {
                result = "Non-Authenticated user '" + username;
            } else {
                result = "Authenticated user '" + username + "' in groups ";
            }
            for (Iterator<?> iter = roles.iterator(); iter.hasNext();) {
                result += "'" + (String) iter.next() + "' ";
            }
            return (result);
        }

        /**
         * Return the name of this user.
         * @return Possible name of this user
         */
        public String getUserName() {
            return (username);
        }

        /**
         * Return whether this user has a Distinguished Name.
         * @return True if the DN is defined, false otherwise
         */
        public boolean isAuthenticated() {
            return (dn != null);
        }

        /**
         * Return the Distinguished Name of this user.
         * @return Possible Distinguished Name of this user
         */
        public String getDN() {
            return (dn);
        }

        /**
         * Return the credentials of this user.
         * @return password string for the last authentication
         */
        public String getPassword() {
            return (password);
        }

        /**
         * Return roles for this user.
         * @return Zero or more roles which this user has out of the list of configured roles.
         */
        public List<String> getRoles() {
            return roles;
        }

        /**
         * Return A unique string used to determine which role the user is part of
         * @return Can be a name, number or OID;
         */
        public String getUserRoleId() {
            return (userRoleId);
        }

        /**
         * Return the date of last successful authentication.
         * @return date of the last authentication check
         */
        public Date getCheckedDate() {
            return checkedDate;
        }

        /**
         * Return Least Recently Used number of the entry.
         * @return the number of the recently used entry
         */
        public long getLastUsed() {
            return (lru);
        }

        /**
         * Increment and consume the Least Recently Used number of the entry.
         */
        public void hasBeenUsed() {
            lru = LastUsed.getAndIncrement();
        }

        /** Global counter used to mark entries as recently used. */
        public static AtomicLong LastUsed = new AtomicLong(1);

        /**
         * Return true if the specified timeout is currently exceeded. A time out of zero or less always gives a true value.
         * @param timeout The timeout for this user authentication.
         * @return True if this user has expired
         */
        public boolean isExpired(final int timeout) {
            return (RACLookup.isExpired(timeout, checkedDate));
        }

        /**
         * Return the value of an attribute in the user entry with the given attribute name.
         * @param attributeName The name of the attribute
         * @return The attribute value in string form, or null if this attribute has no value or can't be retrieved
         */
        public String getAttributeValue(final String attributeName) {
            if (attrs == null) {
                return (null);
            }
            Attribute attribute = attrs.get(attributeName);
            if (attribute == null) {
                return (null);
            }
            try {
                Object value = attribute.get();
                if (value == null) {
                    return (null);
                }
                return (value.toString());
            } catch (NamingException e) { // shouldn't happen
            }
            return (null);
        }
    }

    /**
     * Enhanced Resource Rules cache object, holds interpreted rules for a particular managed resource.
     */
    protected static class AuthorizedResource {
        /** Resource identification rule based on the resourceTypes array from the containing instance. */
        private final int resourcetype;
        private final String resourcename;
        private final String dn;
        /** Grant Access to be given to all users as configured by the implicit resource group. */
        private final String allowDefault;
        /** Authorization descriptions allowing specified access for each associated group. */
        private final Map<String, String> allowAccessToGroup;
        /** Authorization descriptions denying specified access for each associated group. */
        private final Map<String, String> denyAccessToGroup;
        /** Authorization exclusions from the given list of access to be given to all users as configured by the implicit
         * resource group. */
        private final String denyDefault;
        /** Date of the last authorization check of rules. */
        private final Date checkedDate;
        /** This rule is Permanent and can never expire, unless flushed. */
        private boolean permanent;
        /** auto-increment counter of most recently used entry */
        private long lru;

        /**
         * Constructs an AuthorizedResource from a rule or resource found or not found in the cache.
         * @param resourcetype
         * @param resourcename
         * @param dn
         * @param allowDefault
         * @param denyDefault
         * @param allowAccessToGroup
         * @param denyAccessToGroup
         */
        public AuthorizedResource(final int resourcetype,
                final String resourcename,
                final String dn,
                final String allowDefault,
                final String denyDefault,
                final Map<String, String> allowAccessToGroup,
                final Map<String, String> denyAccessToGroup) {
            this.resourcetype = resourcetype;
            this.resourcename = resourcename;
            this.dn = dn;
            this.allowDefault = allowDefault;
            this.denyDefault = denyDefault;
            this.allowAccessToGroup = allowAccessToGroup;
            this.denyAccessToGroup = denyAccessToGroup;
            checkedDate = new Date();
            permanent = false;
            lru = 0;
        }

        @Override
        public String toString() {
            String result = "Authorized resource '" + resourcename + "'" + (allowDefault == null ? "" : ", allow default='" + allowDefault + "'") + (denyDefault == null ? ""
                    : ", deny default='" + denyDefault + "'");
            if (allowAccessToGroup != null && allowAccessToGroup.size() > 0) {
                result = result + "; allow access to groups ";
                for (String group : allowAccessToGroup.keySet()) {
                    result = result + " " + group + "='" + allowAccessToGroup.get(group) + "'";
                }
            }
            if (denyAccessToGroup != null && denyAccessToGroup.size() > 0) {
                result = result + "; deny access to groups ";
                for (String group : denyAccessToGroup.keySet()) {
                    result = result + " " + group + "='" + denyAccessToGroup.get(group) + "'";
                }
            }
            return (result);
        }

        /**
         * Return the type of this resource.
         * @return One of the defined resource types.
         */
        public int getResourceType() {
            return (resourcetype);
        }

        /**
         * Return the name of this resource.
         * @return The name of the resource
         */
        public String getResourceName() {
            return (resourcename);
        }

        /**
         * Return the Distinguished Name of this resource.
         * @return The directory DN of the resource
         */
        public String getDN() {
            return (dn);
        }

        /**
         * Return allowed access for a group.
         * @param groupname group identified in this rule
         * @return string containing all access mode rights
         */
        public String getAllowAccessTo(final String groupname) {
            if (allowAccessToGroup == null) {
                return null;
            }
            return allowAccessToGroup.get(groupname); // will be null if there is none
        }

        /**
         * Return denied access to a group or null.
         * @param groupname group identified in this rule
         * @return string containing all access mode rights
         */
        public String getDenyAccessTo(final String groupname) {
            if (denyAccessToGroup == null) {
                return null;
            }
            return denyAccessToGroup.get(groupname); // will be null if there is none
        }

        /**
         * Return denied default access.
         * @return deniedDefaultUsers access rights
         */
        public String getDenyDefault() {
            return (denyDefault);
        }

        /**
         * Return allowed default access.
         * @return allowedDefaultUsers access rights
         */
        public String getAllowDefault() {
            return (allowDefault);
        }

        /**
         * Return the date of last successfully retrieval.
         * @return date of last authentication
         */
        public Date getCheckedDate() {
            return checkedDate;
        }

        /**
         * Return Least Recently Used number of the entry.
         * @return the number of the recently used entry
         */
        public long getLastUsed() {
            return (lru);
        }

        /**
         * Increment and consume the Least Recently Used number of the entry.
         */
        public void hasBeenUsed() {
            lru = LastUsed.getAndIncrement();
        }

        /** Global counter used to mark entries as recently used. */
        public static AtomicLong LastUsed = new AtomicLong(1);

        /**
         * Mark this rule as permanent so it never expires.
         */
        public void setPermanent() {
            permanent = true;
        }

        /**
         * Return true if the specified timeout is currently exceeded. A time out of zero or less always gives a true value.
         * @param timeout The timeout in minutes for this resource retrieval
         * @return True if this resource has expired
         */
        public boolean isExpired(final int timeout) {
            if (permanent) {
                return false;
            }
            return (RACLookup.isExpired(timeout, checkedDate));
        }

        /**
         * Merge an internal rule with another rule.
         * @param otherResource is null if there is no derived to merge.
         * @return the merged resource, or this resource if there is nothing to merge
         */
        private AuthorizedResource mergeResource(final AuthorizedResource otherResource) {
            if (otherResource == null) {
                return (this);
            }
            if (otherResource.getDN() != null && !this.dn.equalsIgnoreCase(otherResource.getDN())) {
                LOGGER.log(Level.SEVERE, "HCI838E", "Cannot merge '" + this.getDN() + "' with '" + otherResource.getDN() + "'");
            }
            if (otherResource.getAllowDefault() != null && this.allowDefault != null && !otherResource.getAllowDefault().equalsIgnoreCase(this.allowDefault)) {
                LOGGER.log(Level.WARNING, "HCI837W", "Conflicting default allow access rights on resource " + "'" + this.getDN() + "' contained in two or more resource groups, '" + this.allowDefault
                        + "' will be used");
            }
            if (otherResource.getDenyDefault() != null && this.denyDefault != null && !otherResource.getDenyDefault().equalsIgnoreCase(this.denyDefault)) {
                LOGGER.log(Level.WARNING, "HCI837W", "Conflicting default deny access rights on resource " + "'" + this.getDN() + "' contained in two or more resource groups, '" + this.denyDefault
                        + "' will be used");
            }
            // create a new resource with the components from both.
            String mergeAllow = this.allowDefault;
            String mergeDeny = this.denyDefault;
            Map<String, String> mergeAllowMap = this.allowAccessToGroup;
            Map<String, String> mergeDenyMap = this.denyAccessToGroup;
            if (mergeAllow == null) {
                mergeAllow = otherResource.getAllowDefault();
            }
            if (mergeDeny == null) {
                mergeDeny = otherResource.getDenyDefault();
            }
            if (mergeDeny != null && mergeAllow != null) {
                LOGGER.log(Level.WARNING, "HCI837W",
                        "Merged access rules result in both an allow default '" + mergeAllow + "' and a deny default rule '" + mergeDeny + "', allow default will take precedence");
            }
            if (mergeAllowMap == null) {
                mergeAllowMap = otherResource.allowAccessToGroup;
            } else if (otherResource.allowAccessToGroup != null) {
                mergeAllowMap = new HashMap<String, String>(mergeAllowMap);
                mergeAllowMap.putAll(otherResource.allowAccessToGroup);
            }
            if (mergeDenyMap == null) {
                mergeDenyMap = otherResource.denyAccessToGroup;
            } else if (otherResource.denyAccessToGroup != null) {
                mergeDenyMap = new HashMap<String, String>(mergeDenyMap);
                mergeDenyMap.putAll(otherResource.denyAccessToGroup);
            }
            return new AuthorizedResource(this.resourcetype, this.resourcename, this.dn, mergeAllow, mergeDeny, mergeAllowMap, mergeDenyMap);
        }
    }
}
//CHECKSTYLE:ON
