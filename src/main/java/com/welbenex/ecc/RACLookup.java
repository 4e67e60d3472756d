package com.welbenex.ecc;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class RACLookup {
   /*
    * Global configuration options
    */
   public static Logger       LOGGER           = Logger.getLogger ("RAC");

   // Directory context of the current thread
   private final ThreadLocal<DirContext>           contextThreadLocal      = new ThreadLocal<>();
   // Role search as user setting for lookups of the current thread, used instead of the shared one when set
   private final ThreadLocal<Boolean>              roleSearchAsUserOverride = new ThreadLocal<>();
   private final NullSupportingConcurrentMap<String,AuthenticatedUser>          cachedUsers      
                                                                           = new NullSupportingConcurrentMap<> ();
   private final NullSupportingConcurrentMap<String,AuthorizedResource>      cachedResources  
                                                                           = new NullSupportingConcurrentMap<> ();
   // Cache expiry tracking for global expiry optimization
   private final AtomicReference<Date> lastGlobalUserExpiryCheck = new AtomicReference<>(new Date());
   private final AtomicReference<Date> lastGlobalResourceExpiryCheck = new AtomicReference<>(new Date());
   
   // Synchronization locks for cache operations
   private final Object userCacheLock = new Object();
   private final Object resourceCacheLock = new Object();
   
   // Cache cleaner executor
   private final ScheduledExecutorService cacheCleaner;
	/*
	 * Configuration parameters
	 */
   private String             authentication   = null;
   private String             connectionName   = null;
   private String             connectionPassword
                                               = null;
   private String             connectionURL    = null;
   private String             contextFactory   = "com.sun.jndi.ldap.LdapCtxFactory";
   private String             protocol         = null;
//Those for user
   private String             userBase         = "";
   private String             userSearch       = null;
   private boolean            userSearchAsUser = false;
   private MessageFormat      userSearchFormat = null;
   private boolean            userSubtree      = false;
   private String             userPassword     = null;
   private String             userRoleAttribute
                                               = null;
   private String[]			  userPatternArray = null;
   private String             userPattern      = null;
   private MessageFormat[]    userPatternFormatArray
                             	                = null;
   private String				opidAttribute	= "o";
   private String             userRoleName		= null;
//Those for resource
   private String 			resourceName = "";
   private String             resourceBase          = "";
   private MessageFormat      resourceBaseFormat    = null;
   private String             resourceMemberAttribute
                                                    = null;
   private String             resourceRuleAttribute = null;
   private boolean            resourceSearchAsUser  = false;
   private String[]			  resourceTypes       = { "datasets", "jobclasses", "outputclasses", "transactions", "programs" };
   private String             resourceGroupBase = "";
   private MessageFormat      resourceGroupBaseFormat = null;
   private String             resourceGroupName = null;
   private String             resourceGroupMemberAttribute
				                                   = null;
   private String             resourceGroupRuleAttribute
				                                   = null;
//Those for user roles
   private String             roleBase      = "";
   private MessageFormat      roleBaseFormat   = null;
   private MessageFormat      roleFormat       = null;
   private String             roleName         = null;
   private String             roleSearch       = null;
   private boolean            roleSubtree      = false;
   private boolean            roleNested       = false;
   private boolean			  roleSearchAsUser = false;

   private String             alternateURL     = null;
   private int                connectionAttempt
                                               = 0;
   private String             commonRole       = null;
   private String             connectionTimeout
                                               = "5000";
   private long               sizeLimit        = 0;
   private int                timeLimit        = 0;
   private boolean            debug            = false;
   private int                cacheTime        = 480;
   private int                cacheSize        = 5000;
   private String             wildcard         = "*";
   
   private static final int groupMembersRangeSize = 1000;

   private static final Pattern commaSplitPtr = Pattern.compile( "," );
   private static final Pattern equalSignSplitPtr = Pattern.compile( "=" );

   // Marker entries for resources without rules
   private static final AuthorizedResource NOT_FOUND_RESOURCE = new AuthorizedResource( 0, null, null, null, null, null, null );
   private static final AuthorizedResource NotFoundResource = new AuthorizedResource( 0, null, null, null, null, null, null );
   
   // Singleton pattern
   private static volatile RACLookup instance = null;

   // Sidefile (dataset name patterns) settings, read by RAC from rac.dataset.sidefile.*
   private volatile boolean racSidefileEnabled = false;
   private volatile String racSidefilePath = null;
   private volatile boolean racSidefileUseRegex = false;
   private volatile boolean racSidefileSortRacf = false;
   private volatile boolean racSidefileWatcherEnabled = false;
   private volatile int racSidefileWatcherPollInterval = 60;
   private long racSidefileLoaded = 0L;
   
   private RACLookup() {
      // Private constructor to enforce singleton
      // Initialize logger for static access
      LOGGER = Logger.getLogger ("RAC");
      // Initialize cache cleaner
      cacheCleaner = Executors.newSingleThreadScheduledExecutor(r -> {
         Thread t = new Thread(r, "RACLookup-CacheCleaner");
         t.setDaemon(true);
         return t;
      });
      // Schedule cache cleanup every 10 minutes
      cacheCleaner.scheduleAtFixedRate(this::cleanCaches, 10, 10, TimeUnit.MINUTES);
   }
   
   public static RACLookup getInstance() {
      if (instance == null) {
         synchronized (RACLookup.class) {
            if (instance == null) {
               instance = new RACLookup();
            }
         }
      }
      return instance;
   }

   public String getWildcard( ) {
		return wildcard;
	}

	public void setWildcard (String wildcard) {
		this.wildcard = wildcard;
	}

	public String getAuthentication( ) {
		return authentication;
	}

	public void setAuthentication (String authentication) {
		this.authentication = authentication;
	}

	public String getConnectionName( ) {
		return connectionName;
	}

	public void setConnectionName (String connectionName) {
		this.connectionName = connectionName;
	}

	public String getConnectionPassword( ) {
		return connectionPassword;
	}

	public void setConnectionPassword (String connectionPassword) {
		this.connectionPassword = connectionPassword;
	}

	public String getConnectionURL( ) {
		return connectionURL;
	}

	public void setConnectionURL (String connectionURL) {
		this.connectionURL = connectionURL;
	}

	public String getContextFactory( ) {
		return contextFactory;
	}

	public void setContextFactory (String contextFactory) {
		this.contextFactory = contextFactory;
	}

	public String getProtocol( ) {
		return protocol;
	}

	public void setProtocol (String protocol) {
		this.protocol = protocol;
	}

	public String getUserBase( ) {
		return userBase;
	}

	public void setUserBase (String userBase) {
		this.userBase = userBase;
	}

	public String getUserSearch( ) {
		return userSearch;
	}

	public void setUserSearch (String userSearch) {
		this.userSearch = userSearch;
		if(userSearch == null){
			this.userSearchFormat = null;
		}else{
			this.userSearchFormat = new MessageFormat (userSearch);
		}

	}

	public boolean isUserSearchAsUser( ) {
		return userSearchAsUser;
	}

	public void setUserSearchAsUser (boolean userSearchAsUser) {
		this.userSearchAsUser = userSearchAsUser;
	}

	public boolean isUserSubtree( ) {
		return userSubtree;
	}

	public void setUserSubtree (boolean userSubtree) {
		this.userSubtree = userSubtree;
	}

	public String getUserRoleName( ) {
		return userRoleName;
	}

	public void setUserRoleName (String userRoleName) {
		this.userRoleName = userRoleName;
	}

	public String getResourceName( ) {
		return resourceName;
	}

	public void setResourceName(String resourceName) {

		this.resourceName = resourceName;
	}

	public String getResourceBase( ) {
		return resourceBase;
	}

	public void setResourceBase(String resourceBase) {
		this.resourceBase = resourceBase;
		if(resourceBase == null){
			this.resourceBaseFormat = null;
		}else{
			this.resourceBaseFormat = new MessageFormat (resourceBase);
		}
	}

	public String getResourceMemberAttribute( ) {
		return resourceMemberAttribute;
	}

	public void setResourceMemberAttribute(String resourceMemberAttribute) {
		this.resourceMemberAttribute = resourceMemberAttribute;
	}

	public String getResourceRuleAttribute( ) {
		return resourceRuleAttribute;
	}

	public void setResourceRuleAttribute (String resourceRuleAttribute) {
		this.resourceRuleAttribute = resourceRuleAttribute;
	}

	public boolean isResourceSearchAsUser () {
		return resourceSearchAsUser;
	}

	public void setResourceSearchAsUser (boolean resourceSearchAsUser) {
		this.resourceSearchAsUser = resourceSearchAsUser;
	}

	public String[] getResourceTypes( ) {
		return resourceTypes;
	}

	public void setResourceTypes (String[] resourceTypes) {
		this.resourceTypes = resourceTypes;
	}

	public String getResourceGroupBase( ) {
		return resourceGroupBase;
	}

	public void setResourceGroupBase (String resourceGroupBase) {
		this.resourceGroupBase = resourceGroupBase;
		if(resourceGroupBase == null){
			this.resourceGroupBaseFormat = null;
		}else{
			this.resourceGroupBaseFormat = new MessageFormat (resourceGroupBase);
		}
	}

	public String getResourceGroupName( ) {
		return resourceGroupName;
	}

	public void setResourceGroupName (String resourceGroupName) {
		this.resourceGroupName = resourceGroupName;
	}

	public String getResourceGroupMemberAttribute( ) {
		return resourceGroupMemberAttribute;
	}

	public void setResourceGroupMemberAttribute(String resourceGroupMemberAttribute) {
		this.resourceGroupMemberAttribute = resourceGroupMemberAttribute;
	}

	public String getResourceGroupRuleAttribute( ) {
		return resourceGroupRuleAttribute;
	}

	public void setResourceGroupRuleAttribute (String resourceGroupRuleAttribute) {
		this.resourceGroupRuleAttribute = resourceGroupRuleAttribute;
	}

	public String getRoleBase( ) {
		return roleBase;
	}

	public void setRoleBase (String roleBase) {
		this.roleBase = roleBase;
		if(roleBase == null){
			this.roleBaseFormat = null;
		}else{
			this.roleBaseFormat = new MessageFormat (roleBase);
		}

	}

	public String getRoleName( ) {
		return roleName;
	}

	public void setRoleName (String roleName) {
		this.roleName = roleName;
	}

	public String getRoleSearch( ) {
		return roleSearch;
	}

	public void setRoleSearch(String roleSearch) {
		this.roleSearch = roleSearch;
		if(roleSearch == null){
			this.roleFormat = null;
		}else{
			this.roleFormat = new MessageFormat (roleSearch);
		}
	}

	public boolean isRoleSearchAsUser ( ) {
		return roleSearchAsUser;
	}

	public void setRoleSearchAsUser (boolean roleSearchAsUser) {
		this.roleSearchAsUser = roleSearchAsUser;
	}

	public boolean isRoleSubtree() {
		return roleSubtree;
	}

	public void setRoleSubtree (boolean roleSubtree) {
		this.roleSubtree = roleSubtree;
	}

	public boolean isRoleNested () {
		return roleNested;
	}

	public void setRoleNested (boolean roleNested) {
		this.roleNested = roleNested;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword (String userPassword) {
		this.userPassword = userPassword;
	}

	public String getUserRoleAttribute() {
		return userRoleAttribute;
	}

	public void setUserRoleAttribute (String userRoleAttribute) {
		this.userRoleAttribute = userRoleAttribute;
	}

	public String getUserPattern() {
		return userPattern;
	}

	public void setUserPattern(String userPattern) {
		this.userPattern = userPattern;
		if(userPattern == null){
			this.userPatternArray = null;
		}else{
			this.userPatternArray = parseUserPatternString(userPattern);
			int size = userPatternArray.length;
			userPatternFormatArray = new MessageFormat[size];
			for(int i = 0; i < size;i++) {
				userPatternFormatArray[i]  = new MessageFormat(userPatternArray[i]);
			}
		}
	}

	  public void setOpidAttribute (String opidAttribute) {
		  this.opidAttribute = opidAttribute;
	  }
	  
	  public String getOpidAttribute () {
		return opidAttribute;
	}

	public String getAlternateURL() {
		return alternateURL;
	}

	public void setAlternateURL (String alternateURL) {
		this.alternateURL = alternateURL;
	}

	public String getCommonRole() {
		return commonRole;
	}

	public void setCommonRole (String commonRole) {
		this.commonRole = commonRole;
	}

	public String getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(String connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public long getSizeLimit() {
		return sizeLimit;
	}

	public void setSizeLimit (long sizeLimit) {
		this.sizeLimit = sizeLimit;
	}

	public int getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit (int timeLimit) {
		this.timeLimit = timeLimit;
	}

	public boolean isDebug( ) {
		return debug;
	}

	public void setDebug (boolean debug) {
		this.debug = debug;
	}

	public int getCacheTime() {
		return cacheTime;
	}

	public void setCacheTime (int cacheTime) {
		this.cacheTime = cacheTime;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize (int cacheSize) {
		this.cacheSize = cacheSize;
	}

	public boolean isRacSidefileEnabled() {
		return racSidefileEnabled;
	}

	public void setRacSidefileEnabled(boolean racSidefileEnabled) {
		this.racSidefileEnabled = racSidefileEnabled;
	}

	public String getRacSidefilePath() {
		return racSidefilePath;
	}

	/** A new path is loaded on the next check, whatever its time stamp. */
	public synchronized void setRacSidefilePath(String racSidefilePath) {
		this.racSidefilePath = racSidefilePath;
		this.racSidefileLoaded = 0L;
	}

	public boolean isRacSidefileUseRegex() {
		return racSidefileUseRegex;
	}

	public void setRacSidefileUseRegex(boolean racSidefileUseRegex) {
		this.racSidefileUseRegex = racSidefileUseRegex;
	}

	public boolean isRacSidefileSortRacf() {
		return racSidefileSortRacf;
	}

	public void setRacSidefileSortRacf(boolean racSidefileSortRacf) {
		this.racSidefileSortRacf = racSidefileSortRacf;
	}

	public boolean isRacSidefileWatcherEnabled() {
		return racSidefileWatcherEnabled;
	}

	public void setRacSidefileWatcherEnabled(boolean racSidefileWatcherEnabled) {
		this.racSidefileWatcherEnabled = racSidefileWatcherEnabled;
	}

	/** Seconds between two checks of the sidefile by the watcher. */
	public int getRacSidefileWatcherPollInterval() {
		return racSidefileWatcherPollInterval;
	}

	public void setRacSidefileWatcherPollInterval(int racSidefileWatcherPollInterval) {
		this.racSidefileWatcherPollInterval = racSidefileWatcherPollInterval;
	}

	/**
	 * Loads the sidefile (dataset name patterns) into SideFilePatternMatcher when it was not
	 * loaded yet or was changed since it was last loaded.
	 */
	public synchronized void checkAndReloadSidefileIfModified() throws java.io.IOException {
		if (racSidefilePath == null || racSidefilePath.trim().isEmpty())
			return;
		java.io.File sidefile = new java.io.File(racSidefilePath.trim());
		long modified = sidefile.lastModified();
		if (modified == 0L || modified == racSidefileLoaded)
			return;
		SideFilePatternMatcher.setUseRacfSorting(racSidefileSortRacf);
		SideFilePatternMatcher.loadSideFile(sidefile.getPath(), racSidefileUseRegex);
		racSidefileLoaded = modified;
		LOGGER.log(Level.INFO, "RAC sidefile {0} loaded", sidefile);
	}
	
	private void cleanCaches() {
		try {
			// Clean expired user cache entries
			for (Iterator<Map.Entry<String, AuthenticatedUser>> iter = cachedUsers.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, AuthenticatedUser> entry = iter.next();
				AuthenticatedUser user = entry.getValue();
				if (user == null || user.isExpired(cacheTime)) {
					iter.remove();
				}
			}
			lastGlobalUserExpiryCheck.set(new Date());
			
			// Clean expired resource cache entries (except permanent ones)
			for (Iterator<Map.Entry<String, AuthorizedResource>> iter = cachedResources.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, AuthorizedResource> entry = iter.next();
				AuthorizedResource resource = entry.getValue();
				if (resource == null || (resource.isExpired(cacheTime) && !resource.isPermanent())) {
					iter.remove();
				}
			}
			lastGlobalResourceExpiryCheck.set(new Date());
			
			if (debug) {
				LOGGER.log( Level.FINEST, "HCI835D", "Cleaned caches, remaining users: " + cachedUsers.size() + 
				           ", remaining resources: " + cachedResources.size());
			}
		} catch (Exception e) {
			LOGGER.log( Level.SEVERE, "HCI838E", "Exception during cache cleaning: " + e.getMessage());
		}
	}
	
	private void cleanThreadLocalContexts() {
		if (debug) {
			LOGGER.log( Level.FINEST, "HCI835D", "ThreadLocal context cleanup completed");
		}
	}
	
	private CloseableDirContext getOrCreateDirContext() throws NamingException {
		DirContext context = contextThreadLocal.get();
		if (context == null) {
			context = open();
			contextThreadLocal.set(context);
		}
		return new CloseableDirContext(context);
	}

	public boolean init() {
		try (CloseableDirContext ctx = getOrCreateDirContext()) {
			if(debug){
				LOGGER.log( Level.FINEST, "HCI835D", "Test LDAP connection with phony user 'HCIEBP'" );
			}
			this.authenticate(ctx.getContext(), "HCIEBP", "test LDAP communication");
			return true;
		} catch(NamingException e) {
			LOGGER.log( Level.SEVERE, "HCI838E", "Failed to initialize LDAP connection: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Closes the directory connection that the calling thread holds, if any (for threads that
	 * did security lookups and end, such as start-up work). The caches stay.
	 */
	public static void release() {
		RACLookup lookup = instance;
		if (lookup == null) {
			return;
		}
		DirContext context = lookup.contextThreadLocal.get();
		if (context != null) {
			lookup.close(context);
			lookup.contextThreadLocal.remove();
		}
	}

	public void finish( ) {
		DirContext context = contextThreadLocal.get();
		if (context != null) {
			this.close(context);
			contextThreadLocal.remove();
		}
		// Clear caches when finishing
		cachedUsers.clear();
		cachedResources.clear();
		// Shutdown cache cleaner
		cacheCleaner.shutdownNow();
	}
	
	private void rememberUser(String username, AuthenticatedUser user) {
		String nameKey = username.toUpperCase();
		if (user != null) {
			user.hasBeenUsed();
		}
		// Use NullSupportingConcurrentMap to properly handle null values
		AuthenticatedUser existing = cachedUsers.put(nameKey, user);
		
		// Optimized LRU eviction - only when necessary
		if (cacheSize > 0 && cachedUsers.size() > cacheSize && user != null) {
			synchronized (userCacheLock) {
				if (cachedUsers.size() > cacheSize) {
					String lruKey = null;
					long lruTime = Long.MAX_VALUE;
					
					for (Map.Entry<String, AuthenticatedUser> entry : cachedUsers.entrySet()) {
						AuthenticatedUser value = entry.getValue();
						if (entry.getKey().equals(nameKey)) continue; // Skip current entry
						if (value == null) {
							// Clean up any null entries found during eviction
							cachedUsers.remove(entry.getKey());
							continue;
						}
						if (value.getLastUsed() < lruTime) {
							lruTime = value.getLastUsed();
							lruKey = entry.getKey();
						}
					}
					
					if (lruKey != null) {
						cachedUsers.remove(lruKey);
						if (debug) {
							LOGGER.log( Level.FINEST, "HCI835D", "Evicted LRU user: " + lruKey);
						}
					}
				}
			}
		}
	}

	private AuthenticatedUser recallUser(String username, boolean forAuth) {
		String nameKey = username.toUpperCase();
		AuthenticatedUser recalled = cachedUsers.get(nameKey);
		if(recalled != null) {
			// Entry exists
			if (forAuth && recalled.isExpired( cacheTime)) {
				// Remove expired entry
				cachedUsers.remove(nameKey);
				return null;
			}
			recalled.hasBeenUsed();
			return recalled;
		}
		
		// Check for null values and clean them up periodically
		if (cachedUsers.containsKey(nameKey) && isExpired(cacheTime, lastGlobalUserExpiryCheck.get())) {
			cachedUsers.entrySet().removeIf(entry -> entry.getValue() == null);
			lastGlobalUserExpiryCheck.set(new Date());
		}
		return null;
	}

	public AuthenticatedUser authenticate(String username, String password ) {
		AuthenticatedUser recalled = this.recallUser(username, true);
		if(recalled != null && password.equals(recalled.password)) {
			// recalled from cache
			return recalled.isAuthenticated() ? recalled : null;
		}
		
		try (CloseableDirContext ctx = getOrCreateDirContext()) {
			AuthenticatedUser user;
			try {
				user = this.authenticate(ctx.getContext( ), username, password);
			} catch (NullPointerException | CommunicationException | ServiceUnavailableException ex) {
				// Connection error or empty context - retry once
				LOGGER.log( Level.SEVERE, "HCI838E", "Retrying LDAP connection after error: " + ex.getMessage());
				close(contextThreadLocal.get());
				contextThreadLocal.remove();
				try (CloseableDirContext retryCtx = getOrCreateDirContext()) {
					user = this.authenticate(retryCtx.getContext( ), username, password);
				}
			}
			
			// If user null and there was no prior valid cache entry, create failed auth entry
			if(user == null && (recalled == null || !recalled.isAuthenticated())) {
				user = new AuthenticatedUser( username, null, password, null, null, null);
			}
			this.rememberUser(username, user);
			return user == null || !user.isAuthenticated() ? null : user;
		} catch(NamingException e) {
			LOGGER.log( Level.SEVERE, "HCI838E", "RAC Exception: "+e.getMessage() );
			// Ensure error state cleanup
			DirContext contextToClose = contextThreadLocal.get();
			if (contextToClose != null) {
				close(contextToClose);
				contextThreadLocal.remove();
			}
		}
		return null;
	}

	public AuthorizedResource authorize(String username, List<String>groups, int resourceType, String resourceName, String feature) {
		AuthenticatedUser user = this.recallUser(username, false);

		try (CloseableDirContext ctx = getOrCreateDirContext()) {
			if(user == null) {
				user = this.getUser(ctx.getContext(), username, null);
				if(user == null) {
					user = new AuthenticatedUser(username, null, null, groups, null, null);
				}
				this.rememberUser(username, user);
			}
			
			AuthorizedResource resource = null;
			try {
				resource = this.authorize(ctx.getContext(), user, resourceType, resourceName, feature);
			} catch (NullPointerException | CommunicationException | ServiceUnavailableException ex) {
				// Connection error or empty context - retry once
				LOGGER.log( Level.SEVERE, "HCI838E", "Retrying LDAP connection after error: " + ex.getMessage());
				close(contextThreadLocal.get());
				contextThreadLocal.remove();
				try (CloseableDirContext retryCtx = getOrCreateDirContext()) {
					resource = this.authorize(retryCtx.getContext(), user, resourceType, resourceName, feature);
				}
			}
			return resource;
		} catch(NamingException e) {
			if(debug) {
				LOGGER.log( Level.FINEST, "HCI835D", "Resource not found in directory.");
			}
			// Ensure error state cleanup
			DirContext contextToClose = contextThreadLocal.get();
			if (contextToClose != null) {
				close(contextToClose);
				contextThreadLocal.remove();
			}
			return null;
		}
	}
	
	public List<String> authorizeOverideUser(final String username) {
		
		AuthenticatedUser user = cachedUsers.get(username);
		if(user == null || user.dn == null) {
			try (CloseableDirContext ctx = getOrCreateDirContext()) {
				try {
					roleSearchAsUserOverride.set(Boolean.FALSE);
					try {
						user = this.getUser(ctx.getContext(), username, "", 0);
					} finally {
						roleSearchAsUserOverride.remove();
					}
					this.rememberUser(username, user);
				} catch (NamingException e) {
					e.printStackTrace();
				}
			} catch(NamingException e) {
				e.printStackTrace();
			}	
		}
		if(user != null) {
			return user.getRoles(); 
		} else {
			return null;
		}
	}

	public List<String> getRolesForUser(final String username) {
		final AuthenticatedUser user = cachedUsers.get(username.toUpperCase());
		return user != null ? user.getRoles() : null;
	}

	private AuthenticatedUser authenticate( DirContext context, String username, String password)
		throws NamingException {
		if(username == null || username.isEmpty() || password == null || password.isEmpty()) {
			if(debug) {
				LOGGER.log( Level.FINEST, "HCI835D", "username null or empty: returning null principal." );
			}
			return null;
		}
		AuthenticatedUser user;
		if(userPatternArray != null) {
			for(int i = 0; i < userPatternFormatArray.length; i ++) {
				
					user = getUser(context, username, password, i);
					if(user != null) {
						try{
							boolean success = checkCredentials(context, user, password);
							if(!success){
								return null;
							}else{
								List<String> groups = getRoles(context, user);
								if(debug && groups != null && !groups.isEmpty()) {
									LOGGER.log( Level.FINEST, "HCI835D", "Found roles: " + groups.stream()
									.collect( Collectors.joining(" ")) );
								}
							}
						}catch(InvalidNameException e){
							LOGGER.log( Level.WARNING, "HCI837W", "RAC Exception: "+e );
							return null;
						}
						return user;
					}
				
			}
			return null;
		} else {
			user = getUser(context, username, password);
			if(user == null) {
				return null;
			}
			
			boolean success = checkCredentials(context, user, password);
			
			if(success) {

					List<String> groups = getRoles(context, user);
					if(debug && groups != null && !groups.isEmpty()) {
						LOGGER.log( Level.FINEST, "HCI835D", "Found roles: " + groups.stream()
						.collect( java.util.stream.Collectors.joining(" ")) );
					}
				return user;
			}
			return null;
		}
	}

	private AuthenticatedUser getUser( DirContext context, String username, String password)
		throws NamingException {
		return this.getUser(context, username, password, -1);
	}
	
	private AuthenticatedUser getUser( DirContext context, String username, String password, int index)
		throws NamingException {
		  AuthenticatedUser user = null;  
          List<String> al = new ArrayList<>();
          
          if(userPassword != null) al.add(userPassword);
          if(userRoleName != null) al.add(userRoleName);
          if(userRoleAttribute != null) al.add(userRoleAttribute);
          if(opidAttribute != null) al.add(opidAttribute);
          
          String[] attrIds = al.toArray( new String[0] );
          
          if(userPatternFormatArray != null && index >= 0) {
        	  user = getUserByPattern( context, username, password, attrIds, index);
          }else{
             boolean isUserSearchAsUser = isUserSearchAsUser() ? password != null : false;
             DirContext thisContext = context;
    		 try {
    			 if( isUserSearchAsUser ) {
    				 this.userCredentialsAdd(thisContext, username, password);			   
    			 }
    			 user = getUserBySearch(thisContext, username, attrIds);
    		 }finally {
    			if(isUserSearchAsUser == true) {
    				this.userCredentialsRemove(thisContext);
    			}
    		 }
          }
          // Without a password attribute the given password is kept with the user
          if( userPassword == null && password != null && user != null) {
        	  user = new AuthenticatedUser( user.getUserName( ), user.getDN( ), password
        			  					  , user.getRoles( ), user.getUserRoleId( )
        			  					  , user.getAttributes( )
        			  		);
          }
          return user;
	}

	
	private AuthenticatedUser getUserByPattern( DirContext context, String username, String[] attrIds, String dn)
	throws NamingException {
		
		Attributes attrs = null;
		try {
			if( attrIds != null && attrIds.length != 0 ) {
		  		attrs = context.getAttributes(dn, attrIds);
			} else {
				attrs = context.getAttributes(dn);
			}
		} catch(NameNotFoundException e1) {
			return null;
		}
		if( attrs == null ) {	 
			return null;
		}
		
		String password = null;
		if( userPassword != null) {
			password = getAttributeValue(userPassword, attrs);
		}
		
		String userRoleId = null;
		if( userRoleAttribute != null) {
			userRoleId = getAttributeValue(userRoleAttribute, attrs);
		}
		
		ArrayList<String> roles = null;
		if(userRoleName != null) {
			roles = addAttributeValues(userRoleName, attrs, roles);			
		}
		
		return new AuthenticatedUser(username, dn, password, roles, userRoleId, attrs);
	}
	
	private AuthenticatedUser getUserByPattern( DirContext context, String username, String password, String[] attrIds
	                                                                                          ,int index)
			throws NamingException {
		String dn;
		AuthenticatedUser user = null;
		if(username == null || userPatternFormatArray[index] == null) {
			return null;
	     }		
			
	    dn = userPatternFormatArray[index].format(new String[] {username});
	    try {
	    	user = getUserByPattern(context, username, attrIds, dn);
	    }catch(NameNotFoundException e1) {
	    	return null;
	    }catch(NamingException e) {
	    	try {
				this.userCredentialsAdd(context, dn, password);
				user = getUserByPattern(context, username, attrIds, dn);
			} finally {
				this.userCredentialsRemove(context);
			}
	   }
	   
	    return user;

	}
	
	private AuthenticatedUser getUserBySearch( DirContext context, String username, String[] attrIds)
			throws NamingException {

		if( username == null || userSearchFormat == null ) {
			return null;
		}

		String filter = userSearchFormat.format( new String[] { doRFC2254Encoding( username ) } );
		SearchControls constraints = new SearchControls( );
		if( userSubtree ) {
			constraints.setSearchScope( SearchControls.SUBTREE_SCOPE );
		} else {
			constraints.setSearchScope( SearchControls.ONELEVEL_SCOPE );
		}

		constraints.setCountLimit( sizeLimit );
		constraints.setTimeLimit( timeLimit );
		if( attrIds == null ) {
			attrIds = new String[ 0 ];
		}

		constraints.setReturningAttributes( attrIds );
		NamingEnumeration results = null;
		try {
			results = context.search( userBase, filter, constraints );
		} catch( InvalidSearchFilterException e ) {
			if( debug ) {
				LOGGER.log( Level.FINEST, "HCI835D", "Exception:  rac.usersearch " + "[" + userSearch
		                 + "] incorrectly specified" );
			}
		} catch( InvalidSearchControlsException e ) {
			if( debug ) {
				LOGGER.log( Level.FINEST, "HCI835D", "Exception:  rac.sizelimit  " + "[" + sizeLimit
		                 + "] or rac.timelimit [ " + timeLimit + "] not valid" );
			}
		} catch( NamingException e ) {
			if( e instanceof CommunicationException || e instanceof ServiceUnavailableException ) {
				throw e;
			}
			if( debug ) {
				LOGGER.log( Level.FINEST, "HCI835D", "Exception:  " + e );
			}
		}
		// Zero or more entries for the user.
		try {
			if( results == null || !results.hasMore( ) ) {
				return null;
			}
		} catch( PartialResultException e ) { // too many results; size limit reached
			return null;
		}
		SearchResult result = (SearchResult) results.next( );

		try {
			if( results.hasMore( ) ) {
				if( debug ) {
					LOGGER.log( Level.INFO, "HCI836I", "username " + username + " has multiple entries" );
				}
				return null;
			}
		} catch( PartialResultException e ) {
			// user found
		}

		// We have an entry for the user.
		String dn = getDistinguishedName( context, userBase, result );

		if( debug ) {
			LOGGER.log( Level.FINEST, "HCI835D", "  entry found for " + username + " with dn " + dn );
		}
		Attributes attrs = result.getAttributes( );
		if( attrs == null ) {
			return null;
		}
		
		String password = null;
		if( userPassword != null) {
			password = getAttributeValue(userPassword, attrs);
		}
		
		String userRoleId = null;
		if( userRoleAttribute != null) {
			userRoleId = getAttributeValue(userRoleAttribute, attrs);
		}
		
		ArrayList<String> roles = null;
		if(userRoleName != null) {
			roles = addAttributeValues(userRoleName, attrs, roles);			
		}
		
		AuthenticatedUser user = new AuthenticatedUser(username, dn, password, roles, userRoleId, attrs);
		this.getRoles( context, user );
		return user;
	}

	private boolean checkCredentials( DirContext context, AuthenticatedUser user, String password )
		throws NamingException {

		boolean result = false;
		if( userPassword == null ) {
			result = bindAsUser( context, user, password );
		} else {
			result = compareCredentials( context, user, password );
		}
		if( debug ) {
			if( result ) {
				LOGGER.log( Level.FINEST, "HCI835D", "RAC authenticateSuccess: " + user.getUserName());
			} else {
				LOGGER.log( Level.FINEST, "HCI835D", "RAC authenticateFailure: " + user.getUserName());
			}
		}
		return result;
	}

	private boolean compareCredentials( DirContext context, AuthenticatedUser user,
		String password ) throws NamingException {

		if( debug ) {
			LOGGER.log( Level.FINEST, "HCI835D", "  validating credentials" );
		}
		
		if(user == null || password == null) {
			return false;
		}
		
		return password.equals(user.getPassword());
	}

	private boolean bindAsUser(DirContext context, AuthenticatedUser user, String password)
		throws NamingException {

		if(password == null || user == null) {
			return false;
		}
		
		String dn = user.getDN();
		if(dn == null) {
			return false;
		}
		
		if (debug) {
			LOGGER.log( Level.FINEST, "HCI835D", "  validating credentials by binding as the user" );
		}

		this.userCredentialsAdd(context, dn, password);

		boolean isAuthenticated = false;
		try {
			if (debug) {
				LOGGER.log( Level.FINEST, "HCI835D", "  binding as " + dn);
			}
			context.getAttributes( "", null );
			isAuthenticated = true;
		}catch (AuthenticationException e) {
			if (debug) {
				LOGGER.log( Level.FINEST, "HCI835D", "  bind attempt failed" );
			}
		}
		this.userCredentialsRemove(context);

		return isAuthenticated;
	}
	
	private void userCredentialsAdd(DirContext context , String dn, String password)  throws NamingException{
		context.addToEnvironment ("java.naming.security.principal", dn );
		context.addToEnvironment ("java.naming.security.credentials", password);
	}

	private void userCredentialsRemove(DirContext context) throws NamingException{
		if (this.connectionName != null) {
			context.addToEnvironment( "java.naming.security.principal", connectionName );
		} else {
			context.removeFromEnvironment( "java.naming.security.principal" );
		}
		if (this.connectionPassword != null) {
			context.addToEnvironment( "java.naming.security.credentials", connectionPassword );
		} else {
			context.removeFromEnvironment( "java.naming.security.credentials" );
		}

	}

	private List<String> getRoles( DirContext context, AuthenticatedUser user)
		throws NamingException {
		if(user == null) {
			return null;
		}
		
		String dn = user.getDN();
		String username = user.getUserName();
		String userRoleId = user.getUserRoleId();
		
		if(dn == null || username == null) {
			return null;
		}
		
		if(debug) {
			LOGGER.log( Level.FINEST, "HCI835D", "  getRoles(" + dn +")" );
		}	
		
		List<String>  roles = new ArrayList<>();
		
		List<String> currentRoles = user.getRoles();
		if(currentRoles != null) roles.addAll(currentRoles);
		
//		Add CommonRole if defined.
		 if ( this.commonRole != null ) {
			 roles.add( this.commonRole );
		 }
		 if(debug) {
	        LOGGER.log( Level.FINEST, "HCI835D", "  Found " + roles.size( )  + " user internal roles" );
		    for( int i = 0; i < roles.size( ); i++ ) {
		        LOGGER.log( Level.FINEST, "HCI835D", "  Found user internal role " + roles.get( i ) );
		       }
		 }
		
		if((roleFormat == null) || (roleName == null)) {
			return roles;
		}

		String filter = roleFormat.format( new String[] {
			doRFC2254Encoding( dn ),
			doRFC2254Encoding( username ),
			userRoleId == null ? null : doRFC2254Encoding( userRoleId )
		} );
		SearchControls constraints = new SearchControls();
		if( roleSubtree ) {
			constraints.setSearchScope( SearchControls.SUBTREE_SCOPE );
		} else {
			constraints.setSearchScope( SearchControls.ONELEVEL_SCOPE );
		}
		String attrIds[] = new String[] { roleName, opidAttribute};
		constraints.setReturningAttributes( attrIds );

		NamingEnumeration results = null;
		
		String contextBase = "";
		if(roleBaseFormat != null) {
			Name dnName = context.getNameParser("").parse(dn);
			String[] searchBaseArguments = new String[dnName.size()];
			for(int i = 0; i < dnName.size(); i++) {
				searchBaseArguments[i] = dnName.get(i);
			}
			contextBase = roleBaseFormat.format(searchBaseArguments);
		}
		
		try {
			Boolean roleSearchAsUserForThread = roleSearchAsUserOverride.get();
			boolean roleSearchAsUser = (roleSearchAsUserForThread != null ? roleSearchAsUserForThread : isRoleSearchAsUser())
					&& user.getPassword() != null;
			try {
				if( roleSearchAsUser ) {
					this.userCredentialsAdd(context, dn, user.getPassword());			   
				}
				results = context.search( contextBase, filter, constraints );
			}finally {
				if(roleSearchAsUser == true) {
					this.userCredentialsRemove(context);
				}
			}
		} catch (NamingException e) {
			throw e;
		}
		// Zero or more entries for the user.
		if( results == null ) {
			return roles;
		}

		SearchResult result = null;
		HashMap<String,String> newGroups = new HashMap<>();
		try{
			while( results.hasMore( ) ) {
				result = (SearchResult) results.next( );
				Attributes attrs = result.getAttributes();
				if(attrs == null) continue;
				user.mergeAttributes(attrs);
				String group_dn = getDistinguishedName( context, contextBase, result );
				String groupResourceId = getAttributeValue(roleName, attrs);
				if( groupResourceId != null && group_dn != null ) {
					newGroups.put(group_dn, groupResourceId);
				}
			}
		} catch( PartialResultException e ) { // too many results; size limit reached
			throw e;
		}
		if(debug) {
			Set<String> keys = newGroups.keySet();
	        LOGGER.log( Level.FINEST, "HCI835D", "  Found " + keys.size()  + " direct roles" );
		    for ( String group_dn : keys ) {
                    LOGGER.log( Level.FINEST, "HCI835D", "  Found direct role "  
                    		   + group_dn + " -- " + newGroups.get(group_dn) );
		    }
		}
		

		if(this.isRoleNested()) {
		
		   // oldGroups holds the groups found in the previous round, newGroups all groups found so far
		   Map<String, String> oldGroups = new HashMap<>(newGroups);
		   while(!oldGroups.isEmpty()) {
			    Map<String, String> foundGroups = new HashMap<>();
			    for(Map.Entry<String, String> entry : oldGroups.entrySet()) {
			    	String member = entry.getKey();
			    	String name = entry.getValue();
			    	String encodedName = doRFC2254Encoding( name );
			    	filter = roleFormat.format ( new String[] { doRFC2254Encoding( member ), encodedName, encodedName } );
			    	if(debug) {
		    	         LOGGER.log( Level.FINEST, "HCI835D",
		    	        		   "Perform a nested group search with base " + contextBase 
		    	        				     + " and filter " + filter);
		    	    }
		    	    results = context.search(  contextBase, filter, constraints );
		    	    try{
						while( results.hasMore( ) ) {
							result = (SearchResult) results.next( );
							Attributes attrs = result.getAttributes();
							if(attrs == null) continue;
							user.mergeAttributes(attrs);
							String group_dn = getDistinguishedName( context, contextBase, result );
							String groupResourceId = getAttributeValue(roleName, attrs);
							if( groupResourceId != null && group_dn != null 
								 && !newGroups.keySet().contains(group_dn)) {
								newGroups.put(group_dn, groupResourceId);
								foundGroups.put(group_dn, groupResourceId);
								if(debug) {
					    	         LOGGER.log( Level.FINEST, "HCI835D",
					    	        		     "  Found nested role " + group_dn 
					    	         + " -- " + groupResourceId);
							    }

							}
						}
		    	    } catch( PartialResultException e ) { // too many results; size limit reached
						throw e;
					}
			    }
			    oldGroups = foundGroups;
		   }
		   
		}
		
		roles.addAll(newGroups.values());
		user.mergeRoles( roles );
		
		return user.getRoles();
	}

	private String getAttributeValue( String attrId, Attributes attrs) 
		throws NamingException {
		if(debug) {
			LOGGER.log( Level.FINEST, "HCI835D", "      retrieving attribute " + attrId );
		}

		if(attrId == null || attrs == null) {
			return null;
		}

		Attribute attr = attrs.get( attrId );
		if (attr == null) {
			return null;
		}
		Object object = attr.get();
		if(object == null) {
			return null;
		}
		String value = null;
		if( object instanceof byte[] ) {
			value = new String ( (byte[]) object );
		} else {
			value = object.toString();
		}
		
		return value ;	
	}

	private String[] getAttributeValues( String attrId, Attributes attrs)
		throws NamingException {
        if(debug) {
    			LOGGER.log( Level.FINEST, "HCI835D", "      retrieving attribute " + attrId );
        }
		if(attrId == null || attrs == null) {
			return null;
		}
		
		Attribute attr = attrs.get( attrId );
		if(attr == null || attr.size( ) <= 0) {
			return null;
		}
		String attr_value[] = new String[attr.size( )];
		for( int i = 0; i < attr.size( ); i++ ) {
			Object object = attr.get(i);
			if( object == null ) {
				throw new NamingException( "resource directory entry has null value:" + attrs.toString( ) );
			}
			String value = null;
			if( object instanceof byte[ ] ) {
				value = new String( (byte[] )object );
			} else {
				value = object.toString();
			}
			attr_value[i] = value;
		}
		
		return attr_value;
	
	}
	
	private ArrayList<String> addAttributeValues(String attrId, Attributes attrs, ArrayList<String> values) 
		throws NamingException {
		if( debug ) {
			LOGGER.log( Level.FINEST, "HCI835D", "  retrieving values for attribute " + attrId);
		}

		if(attrId == null || attrs == null) {
			return values;
		}
		
		if(values == null) {
			values = new ArrayList<>();
		}

		Attribute attr = attrs.get( attrId );
		if (attr == null) {
			return values;
		} else {
			NamingEnumeration ne = attr.getAll();
			try {
				while (ne.hasMore()) {
					values.add((String) ne.next());
				}
			} catch( PartialResultException e ) { // too many results; size limit reached
				throw e;
			}
		}

		return values;
	}
	
    /**
	* Close the given context and clear it from the current thread if it is the thread's context.
	*/
	private void close(DirContext context) {
		if(context == null) {
			return;
		}
		try {
			if( debug ) {
				LOGGER.log( Level.FINEST, "HCI835D", "Closing directory context" );
			}
			context.close( );
		} catch( NamingException e ) {
			LOGGER.log( Level.SEVERE, "HCI838E", "RAC close: " + e );
		}
		
		// Clear ThreadLocal if this is the current context
		if (contextThreadLocal.get() == context) {
			contextThreadLocal.remove();
		}
	}


	private boolean isConnected(DirContext context) {
		try {
			context.getAttributes( "", new String[] { "objectClass" } );
			return true;
		} catch( CommunicationException e ) { // not connected
			return false;
		} catch( ServiceUnavailableException e ) { // not connected
			return false;
		} catch( NamingException e ) {
			return true; // do not know how to test the connection
		}
	}

	private DirContext open() throws NamingException {
		DirContext context = contextThreadLocal.get();
		if (context != null) {
			return context; // Already have a context for this thread
		}

		try {
			return createDirContext(getDirectoryContextEnvironment());
		} catch (Exception e) {
			this.connectionAttempt = 1;
			LOGGER.log( Level.SEVERE, "HCI838E", 
			            "RAC Exception: Can't connect to configured LDAP server: " + e);
			return createDirContext(getDirectoryContextEnvironment());
		}finally {
			this.connectionAttempt = 0;
		}
	}

	private DirContext createDirContext(Hashtable<String,String> env) throws NamingException {
		return new InitialDirContext(env);
	}
	
	private Hashtable<String,String> getDirectoryContextEnvironment() {
		Hashtable<String,String> env = new Hashtable<>( );
		if( debug ) {
			if(this.connectionAttempt == 0 && this.connectionURL != null) {
				LOGGER.log( Level.FINEST, "HCI835D", "Connecting to URL " + this.connectionURL);
			}else if(this.connectionAttempt > 0 && this.alternateURL != null) {
				LOGGER.log( Level.FINEST, "HCI835D", "Connecting to URL " + this.alternateURL);
			}else if(this.connectionAttempt == 1 && this.connectionURL != null ) {
				LOGGER.log( Level.FINEST, "HCI835D", "Failed to connect to " + this.connectionURL);
			}else if(this.connectionAttempt == 2 && this.alternateURL != null) {
				LOGGER.log( Level.FINEST, "HCI835D", "Failed to connect to " + this.alternateURL) ;
			} else {
				LOGGER.log( Level.FINEST, "HCI835D", "Neither connectionurl nor alternateurl has been configured ");
			}
		}
		env.put( "java.naming.factory.initial", this.contextFactory );
		if( this.connectionName != null ) {
			env.put( "java.naming.security.principal", this.connectionName );
		}
		if( this.connectionPassword != null ) {
			env.put( "java.naming.security.credentials", this.connectionPassword );
		}
	    if(this.connectionURL != null && this.connectionAttempt == 0) {
	    	env.put( "java.naming.provider.url", this.connectionURL);
	    }else if(this.alternateURL != null && this.connectionAttempt > 0) {
	    	env.put( "java.naming.provider.url", this.alternateURL);
	    }
		if( this.authentication != null ) {
			env.put( "java.naming.security.authentication", this.authentication );
		}
		if( this.protocol != null ) {
			env.put("java.naming.security.protocol", this.protocol);
		}
		if( this.connectionTimeout != null ) {
			env.put("com.sun.jndi.ldap.connect.timeout", this.connectionTimeout);
		}

		return env;
	}
	private void release(DirContext context) {
		try {
			context.close( );
		} catch( NamingException e ) {
			e.printStackTrace( );
		}
	}

	private String[] parseUserPatternString(final String patternString) {
		if(patternString == null) {
			return null;
		}
		
		ArrayList<String> expressions = new ArrayList<String>();
		
		int index = patternString.indexOf("(");
		if(index == -1){
			String[] expr = new String[1];
			expr[0] = patternString;
			return expr;
		}
		
		int endIndex;
		while(index > -1) {
			// skip "(|" and escaped opening parentheses
			while((patternString.charAt(index+1) == '|')||( index != 0 
					&& patternString.charAt(index-1) == '\\')){
				index = patternString.indexOf("(", index+1);
			}
			
			endIndex = patternString.indexOf(")", index+1);
			
			// skip escaped closing parentheses
			while(patternString.charAt(endIndex-1) == '\\') {
				endIndex = patternString.indexOf(")", endIndex+1);
			}
			
			expressions.add(patternString.substring(index+1, endIndex));
			index = patternString.indexOf("(", endIndex+1);
		}
		
		return expressions.toArray(new String[0]);
	}

	 /*
	  * Escape the characters ( ) * \ and NUL for use in an
	  * LDAP search filter (RFC 2254).
	  */
	   private String doRFC2254Encoding(String inString)
	   {
	       StringBuilder buf = new StringBuilder(inString.length());
	       for (int i = 0; i < inString.length(); i++) {
	           char c       = inString.charAt(i);
	           switch (c) {
	           case '\\' :
	              buf.append("\\5c");   // escaped backslash
	              break;
	           case '*' :
	              buf.append("\\2a");   // escaped '*'
	              break;
	           case '(' :
	              buf.append("\\28");   // escaped '('
	              break;
	           case ')' :
	              buf.append("\\29");   // escaped ')'
	              break;
	           case '\u0000':
	              buf.append("\\00");   // NUL char
	              break;
	           default:
	              buf.append(c);
	           }
	       }
	       return buf.toString();
	   }

	   /*
	    * Build the dn from either a relative or absolute
	    * search result.
	    */
	   private String getDistinguishedName(DirContext context, String groupBase, SearchResult result)
		   throws NamingException {
	       if (result.isRelative()) {
	           if (debug) {
	              LOGGER.log( Level.FINEST, "HCI835D", "  search returned relative name: " + result.getName());
	           }
	           Name contextName = context.getNameParser("").parse(context.getNameInNamespace());
	           Name baseName = context.getNameParser("").parse(groupBase);
	           Name entryName = context.getNameParser("").parse(new CompositeName(result.getName())
	                                     .get(0));
	           Name name = contextName.addAll(baseName);
	           name = name.addAll(entryName);
	           return name.toString();
	       } else {
	           String absoluteName = result.getName();
	           if (debug) {
	              LOGGER.log( Level.FINEST, "HCI835D", "  search returned absolute name: " + result.getName());
	           }
	           try {
	              // Absolute names come back as URLs
	              URI uri = new URI(absoluteName);
	              String path = uri.getPath();
	              if (path.length() < 1) {
	                 throw new InvalidNameException("Search returned unparseable absolute name: "
	                                                + absoluteName);
	              }
	              // Strip the leading "/"
	              return context.getNameParser("").parse(path.substring(1)).toString();
	           } catch (URISyntaxException e) {
	              throw new InvalidNameException("Search returned unparseable absolute name: "
	                                             + absoluteName);
	           }
	       }
	   }

  private void rememberResource(String resourceName, int resourceType, AuthorizedResource resource) {
    String nameKey = resourceName.toUpperCase() + ":" + resourceType;
    
    // Set the LRU timestamp (null-safe)
    if (resource != null) {
       resource.hasBeenUsed();
    }
    
    // Simply put the entry - the LRU logic remains the same
    AuthorizedResource existing = cachedResources.put(nameKey, resource);
    
    // Optimized LRU eviction - only when necessary
    if (cacheSize > 0 && cachedResources.size() > cacheSize && (resource == null || !resource.isPermanent())) {
       synchronized (resourceCacheLock) {
          if (cachedResources.size() > cacheSize) {
             String lruKey = null;
             long lruTime = Long.MAX_VALUE;
          
             for (Map.Entry<String,AuthorizedResource> entry : cachedResources.entrySet()) {
                 AuthorizedResource value = entry.getValue();
                 if (entry.getKey().equals(nameKey)) continue; // Skip current entry
                 if (value == null) {
                    // Clean up any null entries found during eviction
                    cachedResources.remove(entry.getKey());
                    continue;
                 }
                 if (!value.isPermanent() && value.getLastUsed() < lruTime) {
                    lruTime = value.getLastUsed();
                    lruKey = entry.getKey();
                 }
              }
          
              if (lruKey != null) {
                 cachedResources.remove(lruKey);
                 if (debug) {
                    LOGGER.log( Level.FINEST, "HCI835D", "Evicted LRU resource: " + lruKey);
                 }
              }
            }
         }
       }
    }

    private AuthorizedResource recallResource(String resourceName, int resourceType) {
    	String nameKey = resourceName.toUpperCase()+":"+resourceType;
    	AuthorizedResource recalled = cachedResources.get(nameKey);
    	if(recalled != null) {
    		// Entry exists
    		if (!recalled.isPermanent() && recalled.isExpired( cacheTime)) {
    			// Remove expired entry
    			cachedResources.remove( nameKey );
    			return null;
    		}
			// Update LRU timestamp
			recalled.hasBeenUsed();
    		if(recalled == NOT_FOUND_RESOURCE) {
    			return null;
    		}
    		return recalled;
    	}
    	
    	// Check for null values and clean them up periodically
    	if (cachedResources.containsKey(nameKey) && isExpired(cacheTime, lastGlobalResourceExpiryCheck.get())) {
    		cachedResources.entrySet().removeIf(entry -> entry.getValue() == null);
    		lastGlobalResourceExpiryCheck.set(new Date());
    		return NOT_FOUND_RESOURCE;
    	}
    	
		return null;
	}

  	private AuthorizedResource authorize(DirContext context, AuthenticatedUser user, int resourceType, 
                                           String resourceName, String feature)
                                            throws NamingException {

	    if(user == null) {
		   return null;
	    }	
	
	    if( debug ) {
 		    LOGGER.log( Level.FINEST, "HCI835D", "  authorize(" + feature + " of " + resourceTypes[resourceType] 
 		    		+ " " + resourceName + " for " + user.getUserName() +")" );
	    }
        if(cachedResources.isEmpty()) {
           this.cacheResourceGroups(context);
        }
   
        String myResourceName = resourceName;
        while (true) {
           AuthorizedResource resource = this.recallResource(myResourceName, resourceType );
           if( resource == NotFoundResource ) {
              resource = null;
           } else if( resource == null ) {
              resource = getResource(context, user, resourceType, myResourceName );
              rememberResource(myResourceName, resourceType, resource); // could be null when nothing is found
           }
           if(resource != null) { // non-null indicates an authorization is found
              int allowed = this.isAccessAllowed( user.getUserName()
                                                 ,user.getRoles()
                                                 ,feature,resource
                                                );
              if( allowed < 0 ) {
                 return null;
              } else if ( allowed > 0) {
                 return resource;
              }
           } 

           if (myResourceName.endsWith("." + wildcard))
              myResourceName = myResourceName.substring(0, myResourceName.length() - (2+ wildcard.length()) );
           int i = myResourceName.lastIndexOf('.');
           if( i > 0 ) {
              myResourceName = myResourceName.substring(0,i)+"."+ wildcard;
           } else if (myResourceName.equals(wildcard))
              return null;
           else
              myResourceName = wildcard;
        }
	}
					
  	public String attribute( String username, String name ) {
  		if( username == null || name == null ) {
  			return null;
  		}
  		AuthenticatedUser user = this.recallUser(username, false);
  		if(user == null) {
  			return null;
  		}
  		return user.getAttributeValue(name);
  	}
	 
  	private boolean match ( String feature, String rights ) {
  		if(feature == null || rights == null) {
  			return false;
  		}
	   
  		if (rights.contains(feature)) {
            // User has a matching feature in the record
  			return true;
  		} else if (feature.equals("execute")) {
	         if (rights.contains("execute"))
	            return true;
	         else if (rights.contains("all"))
	            return true;
  		} else if (feature.equals("read")) {
	         if (rights.contains("update"))
	            return true;
	         else if (rights.contains("control"))
	            return true;
	         else if (rights.contains("alter"))
	            return true;
	         else if (rights.contains("all"))
	            return true;
	       } else if (feature.equals("update")) {
	         if (rights.contains("control"))
	            return true;
	         else if (rights.contains("alter"))
	            return true;
	         else if (rights.contains("all"))
	            return true;
	       } else if (feature.equals("control")) {
	         if (rights.contains("alter"))
	            return true;
	         else if (rights.contains("all"))
	            return true;
	       } else if (feature.equals("alter")) {
            if (rights.contains("all"))
               return true;
	       } else if (feature.equals("submit")) {
	         if (rights.contains("all"))
	            return true;
	       } else if (feature.equals("cancel")) {
	         if (rights.contains("submit"))
	            return true;
	         else if (rights.contains("all"))
	            return true;
	       } else if (feature.equals("restart")) {
	         if (rights.contains("checkpoint"))
	            return true;
	         else if (rights.contains("all"))
	            return true;
	       } else if (feature.equals("checkpoint") || feature.equals("restart")) {
	         if (rights.contains("all"))
	            return true;
	       } else if (feature.equals("view")) {
	         if (rights.contains("all"))
	            return true;
	       } else if ( feature.equals("purge") ) {
	           if (rights.contains("all"))
	              return true;
	       }
	       return false;
	   }

	   private int isAccessAllowed ( String username, List<String> roles
	                                ,String feature, AuthorizedResource resource)
	   {
	   	int allowed = 0;
	   	if(roles != null)
		   for(String role:roles) {
			   if ( match( feature, resource.getDenyAccessTo(role) ) ) {
				   if(debug) {
					   LOGGER.log( Level.FINEST, "HCI835D", "    Deny " + feature + " by " + username
							   + " to "
				                    + resourceTypes[resource.getResourceType( )] + " "
				                    + resource.getResourceName( ) + " because of rights given to group "+role);
				   }
				   return -1; // explicit deny
			   }
		   if ( match( feature, resource.getAllowAccessTo(role) ) ) {
			   if(debug) {
				   LOGGER.log( Level.FINEST, "HCI835D", "    Allow " + feature + " by " + username
						            + " to "
		                    		+ resourceTypes[resource.getResourceType( )] + " "
		                    		+ resource.getResourceName( ) + " because of rights given to group "+role);
			   }
			   allowed = 1; // explicit allow, unless a later group denies
			}
		}
	   if (allowed > 0) {
		   return 1;
	   }
	
	   // check default rules
	   if ( match( feature, resource.getDenyDefault( ) ) ) {
		   if(debug) {
			   LOGGER.log( Level.FINEST, "HCI835D", "    Deny " + feature + " by " + username 
					  		+ " to "
	                            +resourceTypes[resource.getResourceType()] + " "
	                            + resource.getResourceName()+ " because default rights on this resource");
		   }
	     return -1; // default deny
	   } else if ( match( feature, resource.getAllowDefault( ) ) ) {
		   if(debug) {
			   LOGGER.log( Level.FINEST, "HCI835D", "    Allow " + feature + " by " + username
					  		+ " to "
	                           +resourceTypes[resource.getResourceType()] + " "
	                           + resource.getResourceName()+ " because of default rights on this resource");
		   }
	     return 1; // default allow
	   }
	   if(debug) {
	     LOGGER.log( Level.FINEST, "HCI835D", "    No rule for " + feature + " by " + username 
			  			+ " to "
	                            +resourceTypes[resource.getResourceType()] + " "
	                            + resource.getResourceName());
	   }
	   return 0;
	
	 }


	   private AuthorizedResource getResource(DirContext context, AuthenticatedUser user,
                                                        int resourceType, String resourceName)
		           throws NamingException {

		if(resourceBaseFormat == null || resourceBase == null || resourceMemberAttribute == null 
				|| resourceRuleAttribute == null) {
			if(debug) {
				LOGGER.log( Level.FINEST, "HCI835D", "    authenticate cannot continue "
						+ "without configurations for"
						+ "rac.resourcebase, rac.resourcememberattribute " 
						+ "and rac.resourceruleattribute");
			}
			return null;
		}
		if( debug ) {
			LOGGER.log( Level.FINEST, "HCI835D", "    getResource(" + resourceName + ")" );
	   }
	   String dn = null;
	   if( user != null ) {
		  dn = user.getDN();
	   }
	   DirContext thisContext = context;
		
	   String contextBase = null;
	   String searchBaseArguments[] = null;
	   if (dn != null) {
	       Name dnName = context.getNameParser("").parse(dn);
	       searchBaseArguments = new String[dnName.size() + 2];
	       for(int i = 0; i < dnName.size(); i++) {
	    	   searchBaseArguments[i + 2] = dnName.get(i);
	       }
	   }else {
		   searchBaseArguments = new String[2];
	   }
	   searchBaseArguments[0] = resourceName;
	   searchBaseArguments[1] = resourceTypes[resourceType];
	   contextBase = resourceBaseFormat.format(searchBaseArguments);
	      
	   String attrIds[] = null;
	   if (resourceMemberAttribute != null && resourceRuleAttribute != null) {
		   attrIds = new String[] {resourceMemberAttribute, resourceRuleAttribute };
	   } else if (resourceMemberAttribute != null) {
		   attrIds = new String[] {resourceMemberAttribute};
	   }
		
	   Attributes attrs = null;
	   boolean isResourceSearchAsUser = isResourceSearchAsUser() && user != null;
	   try {
		   if( isResourceSearchAsUser ) {
			   this.userCredentialsAdd(thisContext, dn, user.getPassword());			   
		   }
		   attrs = thisContext.getAttributes(contextBase, attrIds);
	   } catch(NamingException e1) {
		   if(e1 instanceof CommunicationException || e1 instanceof ServiceUnavailableException) {
			   throw e1;
		   }
	   }finally {
		   if(isResourceSearchAsUser == true) {
			   this.userCredentialsRemove(thisContext);
		   }
	   }
		
	   if(attrs == null || attrs.size( ) == 0) {
		   if( debug ) {
			   LOGGER.log( Level.FINEST, "HCI835D", "      no rule for this resource" );
		   }
		   return null;
	   }

       String allowDefault = null;
       String denyDefault = null;
       String values[] = this.getAttributeValues(resourceRuleAttribute, attrs);
       if(values != null) {
			for(int i=0; i < values.length; i++ ){
				String value = values[i].toLowerCase();
				if(value.startsWith( "allow:" )) {
					if( allowDefault == null) {
						allowDefault = value.substring( 6 );
					}else {
						allowDefault +="," + value.substring( 6 );
					}
				} else if(value.startsWith( "deny:" )) {
					if(denyDefault == null) {
						denyDefault = value.substring( 5 );
					}else {
						denyDefault +="," + value.substring( 5 );
					}
				}
			}
        }
		
       Map<String,String> allowAccessToGroups = new HashMap<>();
       Map<String,String> denyAccessToGroups = new HashMap<>();
       values = this.getAttributeValues(resourceMemberAttribute, attrs);
       if(values != null) {
			for(int i = 0; i < values.length; i++ ){
//				Each member value is split into name=value parts: the part named by the role name
//				gives the group, the part named by the rule attribute gives its rights as
//				allow:... and deny:... separated by '/'. A role may have several values.
                String role = null;
                String rules = null;
                if(this.roleName != null && !this.roleName.isEmpty()) {
                    String[] group = values[i].split(",");
                    for(String name : group) {
                        String[]kv = name.split("=");
                        if (kv.length != 2) {
                           continue;
                        } else if (kv[0].equalsIgnoreCase(this.roleName) ){
                            role = kv[1];
                            if(rules != null) {
                                break;
                            }
                        } else if ( kv[0].equalsIgnoreCase(this.resourceRuleAttribute) ){
                            rules = kv[1];
                            if(role != null) {
                                break;
                            }
                        }
                    }
                } else if (this.roleBase != null && !this.roleBase.isEmpty()) {
                }
			
			    if (role != null && rules != null) {
				    String allow = "";
				    String deny = "";
				    String[] values1  = rules.split("/");
				    for( String value1 : values1 ) {
					    String[] ruleParts  = value1.split(":");
					    if (ruleParts.length != 2) {
					    	continue;
					    }
					    if(ruleParts[0].equalsIgnoreCase("allow")) {
						   if (!allow.isEmpty()) allow += ",";
						   allow += ruleParts[1];
					    } else if(ruleParts[0].equalsIgnoreCase("deny")) {
						  if (!deny.isEmpty()) deny += ",";
						  deny += ruleParts[1];
				        }
			       }
			       if (!allow.isEmpty()) {
			    	   if (allowAccessToGroups.get(role) != null) {
			    	      allow = allowAccessToGroups.get(role) + "," + allow;
			    	   }
			    	   allowAccessToGroups.put(role,allow.toLowerCase());
			       }
			       if (!deny.isEmpty()){
			    	   if (denyAccessToGroups.get(role) != null) {
			    	       deny = denyAccessToGroups.get(role) + "," + deny;
			    	   }
			    	   denyAccessToGroups.put(role,deny.toLowerCase());
			       }
			}
		}
	   }
	   if(debug) {
		  for(String nameKey: allowAccessToGroups.keySet()) {
	          LOGGER.log(Level.FINEST, "HCI835D", "        group allow rule: " 
	                    + nameKey + " with right "+allowAccessToGroups.get(nameKey));
		  }
		  for(String nameKey: denyAccessToGroups.keySet()) {
	          LOGGER.log(Level.FINEST, "HCI835D", "        group deny rule:" 
	            + nameKey + " to right "+ denyAccessToGroups.get(nameKey));
		  }
	      if(allowDefault != null) {
	         LOGGER.log(Level.FINEST, "HCI835D", "        default allow rule: " + allowDefault);
	      }
	      if(denyDefault != null) {
	          LOGGER.log(Level.FINEST, "HCI835D", "        default deny rule: " + denyDefault);
	      }
	   }
	   return new AuthorizedResource( resourceType, resourceName, dn
	                                 ,allowDefault, denyDefault
	                                 ,allowAccessToGroups.isEmpty() ? null : allowAccessToGroups
	                                 ,denyAccessToGroups.isEmpty() ? null : denyAccessToGroups
	  		                       );
	}

	// Caches the access rules of all resource groups and of their member resources.
	private void cacheResourceGroups(final DirContext context) throws NamingException {
		if(debug) {
			LOGGER.log( Level.FINEST, "HCI835D", "Cache all Resource Groups" );
		}
//		No support for resource groups	
		if(resourceGroupBaseFormat == null || resourceGroupBase == null || resourceGroupName == null 
          || resourceGroupMemberAttribute == null || resourceGroupRuleAttribute == null) {
			if(debug) {
				LOGGER.log( Level.FINEST, "HCI835D", "      resource groups missing some configuration settings -- ignoring resource groups" );
			}
			return;
		}
	   
		String objectFilter = "(objectClass=*)";
		
	   	SearchControls settings = new SearchControls();
	   	settings.setSearchScope(SearchControls.ONELEVEL_SCOPE);
	   	settings.setReturningAttributes( new String[] {resourceGroupName, resourceGroupRuleAttribute} );
	
	   	NamingEnumeration enu = null;
	   	Attributes attrs = null;
	   
	   	try {
	       enu = context.search(resourceGroupBase, objectFilter, settings);
	    } catch (NamingException e1) {
	    }
	   if ( enu == null || ! enu.hasMoreElements() ) {
		   if(debug) {
		   		LOGGER.log( Level.FINEST, "HCI835D", "      no resource groups defined" );
		   }
		   return;
	   }
	   
	   try {
		    while (enu.hasMore()) {
		      SearchResult rg = ((SearchResult)enu.next());
		      attrs = rg.getAttributes();
			  if(attrs == null) continue;
			  String name = getAttributeValue(resourceGroupName, attrs);
			  String rule = getAttributeValue(resourceGroupRuleAttribute, attrs);
			  String allow = null;
			  String deny = null;
			  if(rule != null) {
				  if(rule.startsWith( "allow:" )) {
					  allow = rule.substring( 6 );
				  }else if(rule.startsWith( "deny:" )) {
					  deny = rule.substring( 5 );
				  }
			  }
			  
			  List<String> memberDns  = getGroupMembers(name, context);
			  if(debug) {
				 LOGGER.log( Level.FINEST, "HCI835D", "      Resource Group '" + name 
					  		+ "' default access rule '" + ( rule == null ? "<no default access rule>" : rule ) 
					  				+ "' has members:" );
			  }
			  Map<String,String> allows = new HashMap<>();
			  Map<String,String> denys = new HashMap<>();
			  memberDns.stream()
			  .filter( dn -> IntStream.range( 0,  resourceTypes.length )
					  .noneMatch( i -> dn.contains( resourceTypes[ i ] ) ) )
			  .forEach( dn -> {
				  	final Map<String,String> dnAtts = parseGroupMemberDN( dn, resourceName, resourceGroupRuleAttribute );
			  		final String groupAcl = dnAtts.get( resourceName.toLowerCase( ) );
			  		final String acl = dnAtts.get( resourceGroupRuleAttribute.toLowerCase( ) );
			  		if ( groupAcl != null && acl != null ) {
			  			if ( acl.startsWith( "allow:" ) ) {
			  				allows.put( groupAcl, acl.substring( 6 ) );
			  			} else if ( acl.startsWith( "deny:" ) ) {
			  				denys.put( groupAcl, acl.substring( 5 ) );
			  			}
			  		   if ( debug ) {
			  			LOGGER.log( Level.FINEST, "HCI835D", "          group:    '" + groupAcl + "' has right '" + acl + "'" );
			  		 }
			  	}
			 } );
			  
			 for ( String memberDn : memberDns ) {
				 if ( Arrays.stream( resourceTypes ).anyMatch( t -> memberDn.contains( t ) ) )
				 { // resource
				  if(debug) {
				 	 LOGGER.log( Level.FINEST, "HCI835D", "          resource: '" + memberDn + "'" );
				  }
				  
				  int resourceType = IntStream.range( 0,  resourceTypes.length ).filter( i -> memberDn.contains( resourceTypes[ i ] ) ).findFirst( ).getAsInt( );
				  final Map<String,String> dnAtts = parseGroupMemberDN( memberDn, resourceName );
			      final String memberResourceName = dnAtts.get( resourceName.toLowerCase( ) );
			      		         
			      if(memberResourceName != null) {
			         AuthorizedResource al = new AuthorizedResource( resourceType, memberResourceName, memberDn
			                                                 ,allow, deny
			                                                 ,allows
			                                                 ,denys
			                                                 ).mergeResource( this.recallResource(memberResourceName,resourceType));
			         try{
				         al = al.mergeResource( this.getResource(context, null
			                                               ,resourceType
			                                               ,memberResourceName
	       								   )
	       				);
			         } catch ( NamingException e ) {
			        	 if(debug) {
				        	 LOGGER.log( Level.FINEST, "HCI835D", "      partial results: " + e );
				         }
			        	 return;
				     }
				     
	    	        al.setPermanent();
	    	        this.rememberResource(memberResourceName, resourceType, al);
	      		
	      		    if(debug) {
	       		       LOGGER.log( Level.FINEST, "HCI835D", "        Resulting ACL: '" + al.toString( ) );
	         	    }
	      	      }
	           }
			  }
	       	
		 }
		} catch( PartialResultException e ) {
		      if(debug) {
		    	   LOGGER.log( Level.FINEST, "HCI835D", "      partial results: " + e );
		    	   }
	    } 
	}
   
    private Map<String, String> parseGroupMemberDN(final String dn, final String ... attrNames) {
    	return Stream.of( dn )
      			 .flatMap( commaSplitPtr::splitAsStream )
      			 .map( equalSignSplitPtr::split )
      			 .filter( seg -> seg.length == 2 && Arrays.stream( attrNames ).anyMatch( n -> n.equalsIgnoreCase( seg[ 0 ] ) ) )
      			 .collect( Collectors.toMap( x -> x[ 0 ].toLowerCase( ), y -> y[ 1 ], ( x, y ) -> String.format( "%s,%s", x, y ) ) );
    }
    
  private List<String> getGroupMembers(String groupName, DirContext context) {
		boolean more = true;
		String filter = null;
		NamingEnumeration enu = null;
		List<String> memberDns  = null;
		SearchControls settings;
		String attributeRetCalc = null;
		// First try to retrieve the members attribute in multi-valued form
		memberDns = new ArrayList<>();
		filter = String.format( "(%s=%s)", resourceGroupName, groupName );
		try {
			String attributeRet = resourceGroupMemberAttribute;
			settings = new SearchControls();
			settings.setSearchScope(SearchControls.SUBTREE_SCOPE);
			settings.setReturningAttributes( new String[] { attributeRet } );
			enu = context.search( resourceGroupBase, filter, settings );
			
			if (enu.hasMoreElements()) {
				Attributes att = ((SearchResult) enu.next()).getAttributes();
				Attribute attr = att.get( attributeRet );
				if(attr != null && attr.size( ) > 0) {
					NamingEnumeration ne = attr.getAll();
					while (ne.hasMore()) {
						memberDns.add((String) ne.next());
					}
					return memberDns;
				}
			}
		} catch (Exception e) {
			// fall back to ranged retrieval
		}
		
		// Otherwise, attempt to retrieve with "range=" syntax
		int i = 0;
		while(more) {
			attributeRetCalc = generateRangeString( i, false);
			settings = new SearchControls();
			settings.setSearchScope(SearchControls.SUBTREE_SCOPE);
			settings.setReturningAttributes( new String[] { attributeRetCalc } );
			try {
				enu = context.search( resourceGroupBase, filter, settings );
				if (enu.hasMoreElements()) {
					SearchResult sr =  ((SearchResult) enu.next());
					Attribute attr = sr.getAttributes().get( attributeRetCalc );
					NamingEnumeration ne = attr == null
							? sr.getAttributes().get( generateRangeString( i, true) ).getAll() : attr.getAll();
					while (ne.hasMore()) {
						memberDns.add((String) ne.next());
					}
					++i;
				} else {
					more = false;
				}
			} catch (Exception e) {
				more = false;
			}
		}
		
      return memberDns;
  }
  
  private String generateRangeString (int index, boolean finalRange) {
     return String.format( "%s;range=%s-%s"
             , resourceGroupMemberAttribute
             , ( index * groupMembersRangeSize )
             , finalRange ? "*" : ( ( index + 1 ) * groupMembersRangeSize ) - 1
            );
  }

  /*
   * Returns true when cacheTime minutes have passed since checkedDate,
   * or when caching is disabled (cacheTime <= 0).
   */
  public static boolean isExpired (int cacheTime, Date checkedDate ) {
	  if( cacheTime <= 0 ) {
		  return true;
	  }
	  Calendar expiration = Calendar.getInstance();
	  expiration.setTime( checkedDate );
	  expiration.add( Calendar.MINUTE, cacheTime );
	  return expiration.getTime().before(new Date());
  }
	
	  // Removes a user from the cache
	  protected void evictUser( final String userName ) {
		  final String nameKey = userName.toUpperCase( );
		  cachedUsers.remove( nameKey ); 
	  }

     /**
      * try with resource auto close DirContext
      */
     private class CloseableDirContext implements AutoCloseable {
    	private final DirContext context;
    	public CloseableDirContext (DirContext context){
    		this.context = context;
    	}
    	public DirContext getContext() {
    		return this.context;
    	}
    	@Override
    	public void close() {
    		release (this.context);
    		contextThreadLocal.remove();	
    	}
    }
     
 /*
  * Cached user with DN, credentials, roles and attributes,
  * so that this information is only retrieved once.
  */

		protected static class AuthenticatedUser {
			private static final AtomicLong lastUsedCounter = new AtomicLong(1);
			
			private final String username;
			private final String dn;
			private final String password;
			private final CopyOnWriteArrayList<String> roles;
			private final String userRoleId;
			private final Date checkedDate;
			private final AtomicReference<Attributes> attrs;  //Thread safe replacement
			private final AtomicLong lru;

			/**
			 * Constructor
			 * 
			 * @param username NotNull
			 * @param dn Nullable
			 * @param password Nullable
			 * @param roles Nullable
			 * @param userRoleId Nullable
			 * @param attrs Nullable
			 */
			public AuthenticatedUser(String username, String dn, String password
													, List<String> roles, String userRoleId
													, Attributes attrs) {
				this.username = username;
				this.dn = dn;
				this.password = password;
				this.roles = new CopyOnWriteArrayList<>();
				if(roles != null) {
					this.roles.addAll(roles);
				}
				this.userRoleId = userRoleId;
				this.checkedDate = new Date();
				this.attrs = new AtomicReference<Attributes>(attrs);
				this.lru = new AtomicLong(0L);
			}

			public Attributes getAttributes( ) {
				return attrs.get( );
			}

			public void mergeAttributes(Attributes attributes) {
				if( attributes == null ) {
					return;
				}
				Attributes currentAttrs = attrs.get();
				if(currentAttrs == null) {
					attrs.set(attributes);
				} else {
					Attributes newAttrs = (Attributes)currentAttrs.clone();
					try {
						NamingEnumeration neu = attributes.getAll();
						while(neu.hasMore()) {
						   Attribute attr = (Attribute)neu.next();
						   if(newAttrs.get(attr.getID()) == null) {
							   newAttrs.put(attr);
						   }
						}
						attrs.set(newAttrs);
					} catch (NamingException e) {
						LOGGER.log( Level.WARNING, "HCI837W", "Error merging attributes: " + e.getMessage());
					}
				}
			}
			
			public void mergeRoles(List<String> roles) {
				if(roles != null) {
					for(String role : roles) {
						if(!this.roles.contains(role)) {
							this.roles.add(role);
						}
					}
				}
			}
			
			@Override
			public String toString() {
				StringBuilder buf = new StringBuilder( );
				if( this.dn == null ) {
					buf.append( "Non-Authenticated user '" ).append(username);
				} else {
					buf.append( "Authenticated user '" ).append(this.username).append( "' in groups " );
				}
				
				
				for( String role : this.roles ) {
					buf.append( "'" ).append( role ).append( "' " );
				}
				return buf.toString( );
			}

			/**
			 * @return the user name
			 */
			public String getUserName() {
				return this.username;
			}
			
			/**
			 * @return true if the user is authenticated, false if not
			 */
			public boolean isAuthenticated() {
				return this.dn == null ? false : true;
			}
			
			/**
			 * @return the user's distinguished name
			 */
			public String getDN() {
				return this.dn;
			}


			/**
			 * @return the user's roles
			 */
			public List<String> getRoles() {
				return Collections.unmodifiableList( this.roles );
			}
			
			public String getUserRoleId() {
				return userRoleId;
			}

			/**
			 * @return the clone of checkedDate.
			 */
			public Date getCheckedDate() {
				return (Date) this.checkedDate.clone();
			}

			public String getPassword() {
				return password;
			}

			public long getLastUsed() {
				return lru.get();
			}
			
			public void hasBeenUsed() {
				lru.set(lastUsedCounter.getAndIncrement());
			}
			
			public boolean isExpired(int cacheTime) {
				return RACLookup.isExpired( cacheTime, checkedDate );
			}

			public String getAttributeValue(String name) {
				Attributes attrs = this.attrs.get();
				if(attrs == null) {
					return null;
				}
				try {
					Attribute attr = attrs.get(name);
					if(attr == null) {
						return null;
					}
					Object value = attr.get();
					if(value == null) {
						return null;
					}
					return value.toString();
					
				} catch (NamingException e) {
					return null;
				}
			}

		}
		

		 /*
		  * Cached resource with its default and per-group allow and
		  * deny access rules. Resources cached from resource groups
		  * are marked permanent and do not expire.
		  */
														  
		
	 	protected static class AuthorizedResource {
		
	 		private static final AtomicLong lastUsedCounter = new AtomicLong(1);
	 		
		    private final int resourceType;
		    private final String resourceName;
		    private final String dn;
		    private final String allowDefault;
		    private final String denyDefault;
		    private final Map<String,String> allowAccessToGroup;
		    private final Map<String,String> denyAccessToGroup;
		    private final Date checkedDate;
		    private volatile boolean permanent;
		    private final AtomicLong lru;
		   
		    public AuthorizedResource( int resourceType, String name, String dn
		                              ,String allow, String deny
		                              ,Map<String,String> allows
		                              ,Map<String,String> denys
		                             ) {
		       this.resourceType = resourceType;
		       this.resourceName = name;
		       this.dn = dn;
		       this.allowDefault = allow;
		       this.denyDefault = deny;
		       this.allowAccessToGroup = allows == null ? null : Collections.unmodifiableMap( new HashMap<>(allows) );
		       this.denyAccessToGroup = denys == null ? null : Collections.unmodifiableMap( new HashMap<>(denys) );
		       this.checkedDate = new Date();
		       this.permanent = false;
		       this.lru = new AtomicLong(0L);
		    }
		    
		    @Override
		    public String toString() {
		       StringBuilder buf = new StringBuilder("Authorized resource '");
		       buf.append(this.resourceName).append("'");
		       if( this.allowDefault != null) {
		    	  buf.append(", allow default='").append(allowDefault).append("'");
		       }
		       if(this.denyDefault != null) {
		    	  buf.append(", deny default='").append(this.denyDefault).append("'");
		       }
		      
		       if(this.allowAccessToGroup != null && !this.allowAccessToGroup.isEmpty() ) {
		          buf.append("; allow access to groups ");
		          for(Map.Entry<String, String> entry: this.allowAccessToGroup.entrySet()) {
		              buf.append(" ").append(entry.getKey()).append("='").append(entry.getValue()).append("'");
		          }
		       }
		       if(this.denyAccessToGroup != null && !this.denyAccessToGroup.isEmpty() ) {
			          buf.append("; deny access to groups "); 
			          for(Map.Entry<String, String> entry: this.denyAccessToGroup.entrySet()) {
			              buf.append(" ").append(entry.getKey()).append("='").append(entry.getValue()).append("'");
			          }
			       }
		      
		      return buf.toString();
		    }
		    
		    
		    /**
		     * @return the resource type
		     */
		    public int getResourceType() {
			   return this.resourceType;
		    }
			
			/**
			 * @return the acl name
		     */
		    public String getResourceName() {
				return this.resourceName;
			}

		    /**
			 * @return the acl dn
		     */
		    public String getDN() {
				return this.dn;
			}
		    
		    /**
		     * @return access right value for group
		     */
		    public String getAllowAccessTo(final String group) {
		    	return this.allowAccessToGroup == null ? null : this.allowAccessToGroup.get(group);
		    }
		    
		    /**
		     * @return access right value for group
		     */
		    public String getDenyAccessTo(final String group) {
			    return this.denyAccessToGroup == null ? null : this.denyAccessToGroup.get(group);
		     }
			
			/**
			 * @return default deny access rights
			 */
			public String getDenyDefault() {
				return this.denyDefault;
			}
			
			/**
			 * @return default allow access rights
		     */
			public String getAllowDefault() {
			   return this.allowDefault;
			}
			
		    /**
		     * @return the clone of checkedDate.
		     */
		    public Date getCheckedDate() {
		       return (Date) this.checkedDate.clone( );
		    }
		    
			public long getLastUsed() {
				return lru.get();
			}
			
			public void hasBeenUsed() {
				lru.set(lastUsedCounter.getAndIncrement());
			}
			
		    public boolean isPermanent() {
		       return this.permanent;
		    }
		    
		    public void setPermanent() {
		       this.permanent = true;
		    }
		    
		    public boolean isExpired(int cacheTime) {
		       if(this.permanent) {
		          return false;
		       }
		       return RACLookup.isExpired( cacheTime, checkedDate );
		    }
		    
		    public AuthorizedResource mergeResource(AuthorizedResource resource){
		    	if(resource == null) {
		    		return this;
		    	}
		    	
		    	if(resource.getDN() != null && !Objects.equals(this.dn, resource.getDN())) {
		    		LOGGER.log( Level.SEVERE, "HCI838E", "Cannot merge '" + this.getDN() + "' with '"+resource.getDN()+"'");
		    		return this;
		    	}
		    	
		    	if(resource.getAllowDefault() != null && this.allowDefault != null 
		    			&& !resource.getAllowDefault().equalsIgnoreCase(this.allowDefault)) {
		    		LOGGER.log( Level.WARNING, "HCI837W", "Conflicting default allow access rights on resource '"
		    												+ this.getDN() + "' contained in two or more resource groups, '"
		    												+ this.allowDefault +"' will be used");
		    	}
		    	if(resource.getDenyDefault() != null && this.denyDefault != null
		    			&& !resource.getDenyDefault().equalsIgnoreCase( this.denyDefault )){
		    		LOGGER.log( Level.WARNING, "HCI837W", "Conflicting default deny access rights on resource '"
		    												+ this.getDN( ) + "' contained in two or more resource groups, '"
		    												+ this.denyDefault +"' will be used");
		    	}
		    	
		    	String mergedAllowDefault = this.allowDefault != null ? this.allowDefault : resource.getAllowDefault();
		    	String mergedDenyDefault = this.denyDefault != null ? this.denyDefault : resource.getDenyDefault();
		    	
		    	Map<String,String> mergedAllowAccessTo = null;
		    	Map<String,String> mergedDenyAccessTo = null;
		    	if(this.allowAccessToGroup != null && resource.allowAccessToGroup != null) {
		    		mergedAllowAccessTo = new HashMap<>(this.allowAccessToGroup);
		    		mergedAllowAccessTo.putAll(resource.allowAccessToGroup);
		    	}else if(this.allowAccessToGroup != null) {
		    		mergedAllowAccessTo = new HashMap<>(this.allowAccessToGroup);
		    	}else if(resource.allowAccessToGroup != null) {
		    		mergedAllowAccessTo = new HashMap<>(resource.allowAccessToGroup);
		    	}
		    	if(this.denyAccessToGroup != null && resource.denyAccessToGroup != null) {
		    		mergedDenyAccessTo = new HashMap<>(this.denyAccessToGroup);
		    		mergedDenyAccessTo.putAll(resource.denyAccessToGroup);
		    	}else if(this.denyAccessToGroup != null) {
		    		mergedDenyAccessTo = new HashMap<>(this.denyAccessToGroup);
		    	}else if(resource.denyAccessToGroup != null) {
		    		mergedDenyAccessTo = new HashMap<>(resource.denyAccessToGroup);
		    	}
		    	
		    	
		    	if((mergedDenyDefault != null) && (mergedAllowDefault != null) ) {
		    		LOGGER.log( Level.WARNING, "HCI837W", "Merged access rules result in both an allow default '"
		    							+ mergedAllowDefault +"'"
		    							+ " and a deny default rule '"+ mergedDenyDefault +"', "
		    							+ "allow default will take precedence"
		    							);
		    	}
		    	
		    	return new AuthorizedResource( this.resourceType
		    								, this.resourceName
		    								, this.dn
		    								, mergedAllowDefault
		    								, mergedDenyDefault
		    								, mergedAllowAccessTo
		    								, mergedDenyAccessTo
		    								);

		    }
		}
}
