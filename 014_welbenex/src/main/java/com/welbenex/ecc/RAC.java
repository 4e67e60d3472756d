/*
 * Adapts a shared lookup object (RACLookup) to the IRAC interface for authentication,
 * authorization and user attribute queries, keeping all state in static fields so every RAC
 * instance sees the same lookup. Setup copies a Properties set and applies each non-default
 * "rac.*" value to the lookup. It initializes the lookup only when it is new or a connection
 * setting changed, and any failure leaves the lookup null and starts a retry delay. The query
 * methods call IsRACon first, which reruns Setup with the stored properties once that delay has
 * passed, and then delegate to the lookup. CustomEnvProperties resolves %NAME% environment
 * placeholders on each read, and HCIFormatter turns log messages of the form HCI<digits><letters>
 * into texts built by HCILicensing.Message.
 */
package com.welbenex.ecc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no instance fields; every method reads or writes the static fields below, so Setup or
 * TearDown on one instance affects all others.
 */
public class RAC implements IRAC, RACMBean {
	// Earliest time of the next setup attempt after a failure, and the delay in milliseconds (10 minutes)
	private static Date RetryRACWhen = null;
	/**
	 * Not final: Setup replaces it when the cache time changes to a value from 1 to 60 minutes,
	 * converted to milliseconds, and every delay started afterwards uses the new value.
	 */
	private static int RetryRACEvery = 600000;
	
	/**
	 * Replaced by a fresh copy at the start of every Setup call that gets past the null check,
	 * even when that call later returns false; IsRACon and isRACConfigured read it afterwards.
	 */
	protected static CustomEnvProperties GlobalRACProperties = null;
	/**
	 * Setup sets it back to null whenever init fails or no connection URL is available, which
	 * makes IsRACon return false until a later Setup succeeds.
	 */
	public static RACLookup GlobalRACLookup = null;
	
	/**
	 * Messages are logged as codes such as "HCI833I" with parameters; HCIFormatter below turns
	 * them into text when it is used as a handler's formatter.
	 */
	private static final Logger LOGGER = Logger.getLogger(RAC.class.getName());	
	
	// Checks if a string is "true", "yes", "on" or "1" case-insensitively
	private static boolean isTrue(String s) {
		// Any other text, including "false", "no", "" or "2", yields false; "1" is compared
		// exactly while the words ignore case, so "YES" and "On" count as true. Setup checks each
		// value for null before calling this.
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1");
	}
	
	// Checks if a security server connection and authentication are configured
	private static boolean isRACConfigured() {
		// Lets Authenticate and Authorize tell "no security server wanted" apart from "configured
		// but not reachable"; before any Setup has stored properties it reports false.
		if(GlobalRACProperties == null) {
			return false;
		}
		String connectionURL = GlobalRACProperties.getProperty("rac.connectionurl");
		String authentication = GlobalRACProperties.getProperty("rac.authentication");
		// A blank URL, or an authentication setting that is missing or the literal "none", means
		// not configured; any other authentication value, including "default", counts as
		// configured.
		return connectionURL != null && !connectionURL.trim().isEmpty() &&
				authentication != null && !authentication.equals("none");
	}
	
	// Converts a String array to a comma-separated list
	private static String asCommaList(String[] values) {
		// Builds the string that Setup compares with the rac.resourcetypes value, e.g. {"a","b"}
		// becomes "a,b" and an empty array becomes "".
		String s = "";
		for(String value : values) {
			if(!s.isEmpty()) {
				s += ",";
			}
			s += value;
		}
		return s;
	}
		
	// Copies the given properties, passes changed "rac.*" settings to the RACLookup
	// and initializes the lookup when it is new or its connection settings changed.
	// After a failure no new attempt is made until the retry delay has passed.
	@Override
	public boolean Setup(Properties properties) {
		// Returns before the try, so RACLookup.release in the finally block is not reached and no
		// retry delay is started. IsRACon passes the stored properties, which stay null until a
		// Setup call gets past this check, so while they are null each IsRACon call comes back
		// here.
		if(properties == null) {
			return false;
		}

		// The finally block calls RACLookup.release on every exit from here on, including the
		// early returns for the retry delay and for missing settings.
		try {
			// Get RAC config information
			GlobalRACProperties = new CustomEnvProperties();
			// Copies through getProperty, so when IsRACon passes GlobalRACProperties back in, the
			// copied values are already expanded by CustomEnvProperties.getProperty.
			for(String name : properties.stringPropertyNames()) {
				String value = properties.getProperty(name);
				GlobalRACProperties.setProperty(name, value);
			}
			
			// Set when the RACLookup has to be (re)initialized because it is new
			// or the connection information has changed.
			boolean needInit = false;

			// Only a missing lookup goes through the retry check and the configuration checks; an
			// existing lookup goes straight to the settings below.
			if(GlobalRACLookup == null) {
				// A retry delay is in place, don't try again yet.
				if(RetryRACWhen != null && RetryRACWhen.after(new Date())) {
					return false;
				}
			
				// RAC has never been setup and the connection URL is not set
				// then we are finished.
				String connectionURL = GlobalRACProperties.getProperty("rac.connectionurl");
				// Each rejected case starts a fresh delay, e.g. with the default 600000 ms the
				// next attempt is allowed 10 minutes from now.
				if(connectionURL == null || connectionURL.trim().isEmpty()) {
					RetryRACWhen = new Date();
					RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
					return false;
				}
				// RAC has never been setup and no authentication is configured.
				String authentication = GlobalRACProperties.getProperty("rac.authentication");
				if(authentication == null || authentication.equals("none")) {
					RetryRACWhen = new Date();
					RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);
					return false;
				}
			
				// Obtained only after both checks pass; needInit forces init below even if no
				// connection setting differs from what the lookup already holds.
				GlobalRACLookup = RACLookup.getInstance();
				needInit = true;
			}

			// The settings are passed to the RACLookup even if it does not need to be reinitialized.
			String connectionURL = GlobalRACProperties.getProperty("rac.connectionurl");
			// Each block below follows the same rule: a null, blank or "default" value leaves the
			// lookup's setting as it is, and a setter is called only when the value differs. Only
			// the URL, alternate URL, connection name, password and timeout set needInit; the
			// other settings are applied to the running lookup without reinitializing it.
			if(connectionURL != null && !connectionURL.trim().isEmpty() &&
					!connectionURL.equals("default")) {
				// Check if the URL has changed
				if(!connectionURL.equals(GlobalRACLookup.getConnectionURL())) {
					needInit = true;
					GlobalRACLookup.setConnectionURL(connectionURL);
				}
			}
			String alternateURL = GlobalRACProperties.getProperty("rac.alternateurl");
			if(alternateURL != null && !alternateURL.trim().isEmpty() &&
					!alternateURL.equals("default")) {
				// Check if the URL has changed
				if(!alternateURL.equals(GlobalRACLookup.getAlternateURL())) {
					needInit = true;
					GlobalRACLookup.setAlternateURL(alternateURL);
				}
			}
			String connectionName = GlobalRACProperties.getProperty("rac.connectionname");
			if(connectionName != null && !connectionName.trim().isEmpty() &&
					!connectionName.equals("default")) {
				if(!connectionName.equals(GlobalRACLookup.getConnectionName())) {
					needInit = true;
					GlobalRACLookup.setConnectionName(connectionName);
				}
			}
			String connectionPassword = GlobalRACProperties.getProperty("rac.connectionpassword");
			if(connectionPassword != null && !connectionPassword.trim().isEmpty() &&
					!connectionPassword.equals("default")) {
				if(!connectionPassword.equals(GlobalRACLookup.getConnectionPassword())) {
					needInit = true;
					GlobalRACLookup.setConnectionPassword(connectionPassword);
				}
			}
			String connectionTimeout = GlobalRACProperties.getProperty("rac.connectiontimeout");
			if(connectionTimeout != null && !connectionTimeout.trim().isEmpty() &&
					!connectionTimeout.equals("default")) {
				if(!connectionTimeout.equals(GlobalRACLookup.getConnectionTimeout())) {
					needInit = true;
					GlobalRACLookup.setConnectionTimeout(connectionTimeout);
				}
			}
			String authentication = GlobalRACProperties.getProperty("rac.authentication");
			// When the lookup already exists, "none" is passed on here as an ordinary mode; the
			// "none" check above applies only while no lookup exists.
			if(authentication != null && !authentication.trim().isEmpty() &&
					!authentication.equals("default")) {
				if(!authentication.equals(GlobalRACLookup.getAuthentication())) {
					GlobalRACLookup.setAuthentication(authentication);
				}
			}
			String opidAttribute = GlobalRACProperties.getProperty("rac.opidattribute");
			if(opidAttribute != null && !opidAttribute.trim().isEmpty() &&
					!opidAttribute.equals("default")) {
				if(!opidAttribute.equals(GlobalRACLookup.getOpidAttribute())) {
					GlobalRACLookup.setOpidAttribute(opidAttribute);
				}
			}
			String protocol = GlobalRACProperties.getProperty("rac.protocol");
			if(protocol != null && !protocol.trim().isEmpty() &&
					!protocol.equals("default")) {
				if(!protocol.equals(GlobalRACLookup.getProtocol())) {
					GlobalRACLookup.setProtocol(protocol);
				}
			}
			// User Setting
			String userBase = GlobalRACProperties.getProperty("rac.userbase");
			if(userBase != null && !userBase.trim().isEmpty() &&
					!userBase.equals("default")) {
				if(!userBase.equals(GlobalRACLookup.getUserBase())) {
					GlobalRACLookup.setUserBase(userBase);
				}
			}
			String userSearch = GlobalRACProperties.getProperty("rac.usersearch");
			if(userSearch != null && !userSearch.trim().isEmpty() &&
					!userSearch.equals("default")) {
				if(!userSearch.equals(GlobalRACLookup.getUserSearch())) {
					GlobalRACLookup.setUserSearch(userSearch);
				}
			}
			String userSearchAsUser = GlobalRACProperties.getProperty("rac.usersearchasuser");
			if(userSearchAsUser != null && !userSearchAsUser.trim().isEmpty() &&
					!userSearchAsUser.equals("default")) {
				// Boolean settings compare the parsed flag, so changing "yes" to "true" calls no
				// setter.
				if(isTrue(userSearchAsUser) != GlobalRACLookup.isUserSearchAsUser()) {
					GlobalRACLookup.setUserSearchAsUser(isTrue(userSearchAsUser));
				}
			}
			String userSubtree = GlobalRACProperties.getProperty("rac.usersubtree");
			if(userSubtree != null && !userSubtree.trim().isEmpty() &&
					!userSubtree.equals("default")) {
				if(isTrue(userSubtree) != GlobalRACLookup.isUserSubtree()) {
					GlobalRACLookup.setUserSubtree(isTrue(userSubtree));
				}
			}
			String userRoleName = GlobalRACProperties.getProperty("rac.userrolename");
			if(userRoleName != null && !userRoleName.trim().isEmpty() &&
					!userRoleName.equals("default")) {
				if(!userRoleName.equals(GlobalRACLookup.getUserRoleName())) {
					GlobalRACLookup.setUserRoleName(userRoleName);
				}
			}
			// Resource Setting
			String resourceName = GlobalRACProperties.getProperty("rac.resourcename");
			if(resourceName != null && !resourceName.trim().isEmpty() &&
					!resourceName.equals("default")) {
				if(!resourceName.equals(GlobalRACLookup.getResourceName())) {
					GlobalRACLookup.setResourceName(resourceName);
				}
			}
			String resourceBase = GlobalRACProperties.getProperty("rac.resourcebase");
			if(resourceBase != null && !resourceBase.trim().isEmpty() &&
					!resourceBase.equals("default")) {
				if(!resourceBase.equals(GlobalRACLookup.getResourceBase())) {
					GlobalRACLookup.setResourceBase(resourceBase);
				}
			}
			String resourceMemberAttribute = GlobalRACProperties.getProperty("rac.resourcememberattribute");
			if(resourceMemberAttribute != null && !resourceMemberAttribute.trim().isEmpty() &&
					!resourceMemberAttribute.equals("default")) {
				if(!resourceMemberAttribute.equals(GlobalRACLookup.getResourceMemberAttribute())) {
					GlobalRACLookup.setResourceMemberAttribute(resourceMemberAttribute);
				}
			}
			String resourceRuleAttribute = GlobalRACProperties.getProperty("rac.resourceruleattribute");
			if(resourceRuleAttribute != null && !resourceRuleAttribute.trim().isEmpty() &&
					!resourceRuleAttribute.equals("default")) {
				if(!resourceRuleAttribute.equals(GlobalRACLookup.getResourceRuleAttribute())) {
					GlobalRACLookup.setResourceRuleAttribute(resourceRuleAttribute);
				}
			}
			String resourceSearchAsUser = GlobalRACProperties.getProperty("rac.resourcesearchasuser");
			if(resourceSearchAsUser != null && !resourceSearchAsUser.trim().isEmpty() &&
					!resourceSearchAsUser.equals("default")) {
				if(isTrue(resourceSearchAsUser) != GlobalRACLookup.isResourceSearchAsUser()) {
					GlobalRACLookup.setResourceSearchAsUser(isTrue(resourceSearchAsUser));
				}
			}
			String resourceTypes = GlobalRACProperties.getProperty("rac.resourcetypes");
			if(resourceTypes != null && !resourceTypes.trim().isEmpty() &&
					!resourceTypes.equals("default")) {
				// Compares in joined form, so "a,b" equals the lookup's {"a","b"} and calls no
				// setter. The split keeps spaces, so "a, b" is stored as "a" and " b".
				if(!resourceTypes.equals(asCommaList(GlobalRACLookup.getResourceTypes()))) {
					GlobalRACLookup.setResourceTypes(resourceTypes.split(","));
				}
			}
			// Resource Group Setting
			String resourceGroupBase = GlobalRACProperties.getProperty("rac.rgbase");
			if(resourceGroupBase != null && !resourceGroupBase.trim().isEmpty() &&
					!resourceGroupBase.equals("default")) {
				if(!resourceGroupBase.equals(GlobalRACLookup.getResourceGroupBase())) {
					GlobalRACLookup.setResourceGroupBase(resourceGroupBase);
				}
			}
			String resourceGroupName = GlobalRACProperties.getProperty("rac.rgname");
			if(resourceGroupName != null && !resourceGroupName.trim().isEmpty() &&
					!resourceGroupName.equals("default")) {
				if(!resourceGroupName.equals(GlobalRACLookup.getResourceGroupName())) {
					GlobalRACLookup.setResourceGroupName(resourceGroupName);
				}
			}
			String resourceGroupMemberAttribute = GlobalRACProperties.getProperty("rac.rgmemberattribute");
			if(resourceGroupMemberAttribute != null && !resourceGroupMemberAttribute.trim().isEmpty() &&
					!resourceGroupMemberAttribute.equals("default")) {
				if(!resourceGroupMemberAttribute.equals(GlobalRACLookup.getResourceGroupMemberAttribute())) {
					GlobalRACLookup.setResourceGroupMemberAttribute(resourceGroupMemberAttribute);
				}
			}
			String resourceGroupRuleAttribute = GlobalRACProperties.getProperty("rac.rgruleattribute");
			if(resourceGroupRuleAttribute != null && !resourceGroupRuleAttribute.trim().isEmpty() &&
					!resourceGroupRuleAttribute.equals("default")) {
				if(!resourceGroupRuleAttribute.equals(GlobalRACLookup.getResourceGroupRuleAttribute())) {
					GlobalRACLookup.setResourceGroupRuleAttribute(resourceGroupRuleAttribute);
				}
			}
			// Role Setting
			String roleBase = GlobalRACProperties.getProperty("rac.rolebase");
			if(roleBase != null && !roleBase.trim().isEmpty() &&
					!roleBase.equals("default")) {
				if(!roleBase.equals(GlobalRACLookup.getRoleBase())) {
					GlobalRACLookup.setRoleBase(roleBase);
				}
			}
			String roleName = GlobalRACProperties.getProperty("rac.rolename");
			if(roleName != null && !roleName.trim().isEmpty() &&
					!roleName.equals("default")) {
				if(!roleName.equals(GlobalRACLookup.getRoleName())) {
					GlobalRACLookup.setRoleName(roleName);
				}
			}
			String roleSearch = GlobalRACProperties.getProperty("rac.rolesearch");
			if(roleSearch != null && !roleSearch.trim().isEmpty() &&
					!roleSearch.equals("default")) {
				if(!roleSearch.equals(GlobalRACLookup.getRoleSearch())) {
					GlobalRACLookup.setRoleSearch(roleSearch);
				}
			}
			String roleSearchAsUser = GlobalRACProperties.getProperty("rac.rolesearchasuser");
			if(roleSearchAsUser != null && !roleSearchAsUser.trim().isEmpty() &&
					!roleSearchAsUser.equals("default")) {
				if(isTrue(roleSearchAsUser) != GlobalRACLookup.isRoleSearchAsUser()) {
					GlobalRACLookup.setRoleSearchAsUser(isTrue(roleSearchAsUser));
				}
			}
			String roleSubtree = GlobalRACProperties.getProperty("rac.rolesubtree");
			if(roleSubtree != null && !roleSubtree.trim().isEmpty() &&
					!roleSubtree.equals("default")) {
				if(isTrue(roleSubtree) != GlobalRACLookup.isRoleSubtree()) {
					GlobalRACLookup.setRoleSubtree(isTrue(roleSubtree));
				}
			}
			String roleNested = GlobalRACProperties.getProperty("rac.rolenested");
			if(roleNested != null && !roleNested.trim().isEmpty() &&
					!roleNested.equals("default")) {
				if(isTrue(roleNested) != GlobalRACLookup.isRoleNested()) {
					GlobalRACLookup.setRoleNested(isTrue(roleNested));
				}
			}
			// Extra Settings
			String userPassword = GlobalRACProperties.getProperty("rac.userpassword");
			if(userPassword != null && !userPassword.trim().isEmpty() &&
					!userPassword.equals("default")) {
				if(!userPassword.equals(GlobalRACLookup.getUserPassword())) {
					GlobalRACLookup.setUserPassword(userPassword);
				}
			}
			String userRoleAttribute = GlobalRACProperties.getProperty("rac.userroleattribute");
			if(userRoleAttribute != null && !userRoleAttribute.trim().isEmpty() &&
					!userRoleAttribute.equals("default")) {
				if(!userRoleAttribute.equals(GlobalRACLookup.getUserRoleAttribute())) {
					GlobalRACLookup.setUserRoleAttribute(userRoleAttribute);
				}
			}
			String userPattern = GlobalRACProperties.getProperty("rac.userpattern");
			if(userPattern != null && !userPattern.trim().isEmpty() &&
					!userPattern.equals("default")) {
				if(!userPattern.equals(GlobalRACLookup.getUserPattern())) {
					GlobalRACLookup.setUserPattern(userPattern);
				}
			}
			String commonRole = GlobalRACProperties.getProperty("rac.commonrole");
			if(commonRole != null && !commonRole.trim().isEmpty() &&
					!commonRole.equals("default")) {
				if(!commonRole.equals(GlobalRACLookup.getCommonRole())) {
					GlobalRACLookup.setCommonRole(commonRole);
				}
			}
			String wildcard = GlobalRACProperties.getProperty("rac.wildcard");
			// Unlike the other settings, "default" is not filtered here and is passed on as a
			// literal wildcard value; only null or blank is skipped.
			if(wildcard != null && !wildcard.trim().isEmpty()) {
				if(!wildcard.equals(GlobalRACLookup.getWildcard())) {
					GlobalRACLookup.setWildcard(wildcard);
				}
			}
			try {
				String sizeLimit = GlobalRACProperties.getProperty("rac.sizelimit");
				// parseInt does not trim, so a value with surrounding spaces such as " 50" throws
				// and is ignored like any other non-number, leaving the lookup's limit unchanged.
				if(sizeLimit != null && !sizeLimit.trim().isEmpty() &&
						!sizeLimit.equals("default")) {
					if(Integer.parseInt(sizeLimit) != GlobalRACLookup.getSizeLimit()) {
						GlobalRACLookup.setSizeLimit(Integer.parseInt(sizeLimit));
					}
				}
			} catch(NumberFormatException nfe) {
				// Size limit was invalid, ignore it
			}
			try {
				String timeLimit = GlobalRACProperties.getProperty("rac.timelimit");
				if(timeLimit != null && !timeLimit.trim().isEmpty() &&
						!timeLimit.equals("default")) {
					if(Integer.parseInt(timeLimit) != GlobalRACLookup.getTimeLimit()) {
						GlobalRACLookup.setTimeLimit(Integer.parseInt(timeLimit));
					}
				}
			} catch(NumberFormatException nfe) {
				// Time limit was invalid, ignore it
			}
			String debug = GlobalRACProperties.getProperty("rac.debug");
			if(debug != null && !debug.trim().isEmpty() &&
					!debug.equals("default")) {
				if(isTrue(debug) != GlobalRACLookup.isDebug()) {
					GlobalRACLookup.setDebug(isTrue(debug));
				}
			}
			String cacheTime = GlobalRACProperties.getProperty("rac.cachetime");
			String cacheSize = GlobalRACProperties.getProperty("rac.cachesize");
			
			try {
				boolean cacheTimeChanged = false;
				boolean cacheSizeChanged = false;
				// -1 marks "not given" and is only passed on when the matching changed flag is
				// set, which requires a parsed value. Both values are parsed before anything is
				// applied, so an invalid cache size also discards a valid cache time change, and
				// the reverse.
				int newCacheTime = -1;
				int newCacheSize = -1;
				
				if(cacheTime != null && !cacheTime.trim().isEmpty() &&
						!cacheTime.equals("default")) {
					newCacheTime = Integer.parseInt(cacheTime);
					if(newCacheTime != GlobalRACLookup.getCacheTime()) {
						cacheTimeChanged = true;
					}
				}
				
				if(cacheSize != null && !cacheSize.trim().isEmpty() &&
						!cacheSize.equals("default")) {
					newCacheSize = Integer.parseInt(cacheSize);
					if(newCacheSize != GlobalRACLookup.getCacheSize()) {
						cacheSizeChanged = true;
					}
				}
				
				// Handle cache configuration changes
	            if (cacheTimeChanged && cacheSizeChanged) {
	                // Both changed - set them together
	                if (newCacheSize <= 0 && newCacheTime <= 0) {
	                    // Caching is switched off only when both new values are zero or negative;
	                    // e.g. size 0 with time 5 still calls enableCaching(0, 5).
	                    GlobalRACLookup.disableCaching();
	                } else {
	                    GlobalRACLookup.enableCaching(newCacheSize, newCacheTime);
	                }
	            } else if (cacheTimeChanged) {
	                // With only one value changed, its own setter is used and the other keeps the
	                // lookup's current value.
	                GlobalRACLookup.setCacheTime(newCacheTime);
	            } else if (cacheSizeChanged) {
	                GlobalRACLookup.setCacheSize(newCacheSize);
	            }

				// A changed cache time of up to 60 minutes also becomes the retry period.
				if(cacheTimeChanged && newCacheTime > 0 && newCacheTime <= 60) {
					// E.g. a cache time of 5 makes later retry delays 5 * 60 * 1000 = 300000 ms;
					// 0, negative values and anything above 60 leave the delay as it is. A delay
					// already running keeps its end time.
					RetryRACEvery = newCacheTime * 60 * 1000;
				}
			} catch(NumberFormatException nfe) {
				// Cache time or size was invalid
			}
			
			// Dataset Multi-Search Settings
			String datasetMultiSearchEnabled = GlobalRACProperties.getProperty("rac.dataset.multisearch.enabled");
			if(datasetMultiSearchEnabled != null && !datasetMultiSearchEnabled.trim().isEmpty() &&
					!datasetMultiSearchEnabled.equals("default")) {
				if(isTrue(datasetMultiSearchEnabled) != GlobalRACLookup.isDatasetMultiSearchEnabled()) {
					GlobalRACLookup.setDatasetMultiSearchEnabled(isTrue(datasetMultiSearchEnabled));
				}
			}
			
			// Prefix Pattern Feature Flag
			String datasetPrefixPatternsEnabled = GlobalRACProperties.getProperty("rac.dataset.prefix.patterns.enabled");
			if(datasetPrefixPatternsEnabled != null && !datasetPrefixPatternsEnabled.trim().isEmpty() &&
					!datasetPrefixPatternsEnabled.equals("default")) {
				if(isTrue(datasetPrefixPatternsEnabled) != GlobalRACLookup.isDatasetPrefixPatternsEnabled()) {
					GlobalRACLookup.setDatasetPrefixPatternsEnabled(isTrue(datasetPrefixPatternsEnabled));
				}
			}
			
			// Max Patterns
			try {
				String datasetMaxPatterns = GlobalRACProperties.getProperty("rac.dataset.max.patterns");
				if(datasetMaxPatterns != null && !datasetMaxPatterns.trim().isEmpty() &&
						!datasetMaxPatterns.equals("default")) {
					if(Integer.parseInt(datasetMaxPatterns) != GlobalRACLookup.getDatasetMaxPatterns()) {
						GlobalRACLookup.setDatasetMaxPatterns(Integer.parseInt(datasetMaxPatterns));
					}
				}
			} catch(NumberFormatException nfe) {
				// Max patterns was invalid, ignore it
			}
			
			// LDAP Object Class for Dataset Entries
			String datasetLdapObjectClass = GlobalRACProperties.getProperty("rac.dataset.ldap.objectclass");
			if(datasetLdapObjectClass != null && !datasetLdapObjectClass.trim().isEmpty() &&
					!datasetLdapObjectClass.equals("default")) {
				if(!datasetLdapObjectClass.equals(GlobalRACLookup.getDatasetLdapObjectClass())) {
					GlobalRACLookup.setDatasetLdapObjectClass(datasetLdapObjectClass);
				}
			}
			
			// Accumulate Permissions Flag
			String datasetAccumulatePermissions = GlobalRACProperties.getProperty("rac.dataset.accumulate.permissions");
			if(datasetAccumulatePermissions != null && !datasetAccumulatePermissions.trim().isEmpty() &&
					!datasetAccumulatePermissions.equals("default")) {
				if(isTrue(datasetAccumulatePermissions) != GlobalRACLookup.isDatasetAccumulatePermissions()) {
					GlobalRACLookup.setDatasetAccumulatePermissions(isTrue(datasetAccumulatePermissions));
				}
			}
			
			// Sidefile Settings
			String sidefileEnabled = GlobalRACProperties.getProperty("rac.dataset.sidefile.enabled");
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
			
			// Reached with needInit false only for a lookup that already existed and kept its
			// connection values, so it counts as running without calling init again.
			if(!needInit) {
				return true;
			}

			String currentURL = GlobalRACLookup.getConnectionURL();
			String currentAlternateURL = GlobalRACLookup.getAlternateURL();

			// A new lookup can get here without a URL when rac.connectionurl is "default", which
			// passes the blank check above but is never set on the lookup, so the URL is whatever
			// the lookup already held.
			if(currentURL == null) {
				LOGGER.log(Level.FINEST, "HCI834I");
				GlobalRACLookup = null;
				RetryRACWhen = new Date();
				RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);

				return false;
			}

			// The replacement text only goes into the log parameters; the lookup's own alternate
			// URL stays null.
			if(currentAlternateURL == null) {
				// Prevent this from showing null
				currentAlternateURL = "no alternate security server configured";
			}

			// Success clears the retry delay; failure falls through, drops the lookup so IsRACon
			// reports false, and starts a new delay.
			if(GlobalRACLookup.init()) {
				LOGGER.log(Level.INFO, "HCI833I", new Object[] { currentURL, currentAlternateURL });
				RetryRACWhen = null;
				return true;
			}
			
			LOGGER.log(Level.SEVERE, "HCI832S", new Object[] { currentURL, currentAlternateURL });
			GlobalRACLookup = null;
			RetryRACWhen = new Date();
			RetryRACWhen.setTime(RetryRACWhen.getTime() + RetryRACEvery);

			return false;
		} finally {
			// Runs after init as well as after every early return inside the try, and also when a
			// runtime exception leaves Setup.
			RACLookup.release();
		}
	}
	
	/**
	 * Finishes and drops the lookup and clears the retry delay, so the next IsRACon call runs
	 * Setup again at once with the last stored properties.
	 */
	@Override
	public void TearDown() {
		if(GlobalRACLookup != null) {
			GlobalRACLookup.finish();
			GlobalRACLookup = null;
		}
		RetryRACWhen = null;
	}

	@Override
	public boolean IsRACon() {
		if(GlobalRACLookup != null) {
			// RAC is setup, return a good value
			return true;
		}
		
		// Lazy setup: with no delay set or the delay expired, Setup is rerun with the stored copy
		// and its result is returned directly.
		if(RetryRACWhen == null || RetryRACWhen.before(new Date())) {
			return Setup(GlobalRACProperties);
		}
		
		// RAC is not setup and the retry delay has not passed yet
		return GlobalRACLookup != null;
	}

	@Override
	public List<String> GetGroupsForUser(String userName) {
		// Null means no lookup could be set up; the name is trimmed first, so " user1 " and
		// "user1" ask for the same entry.
		if(!IsRACon()) {
			return null;
		}

		userName = userName.trim();
		return GlobalRACLookup.getRolesForUser(userName);
	}

	@Override
	public List<String> Authenticate(String userName, String password) {
		if(!IsRACon()) {
			// Three outcomes: null when a security server is configured but could not be set up or
			// authentication failed, an empty list when no server is configured or no user name is
			// given, and the lookup's role list otherwise.
			if(isRACConfigured()) {
				// The security server is configured but not available
				return null;
			}
			// We're not using Authentication, so return an empty role list.
			return new ArrayList<>();
		}
		if(userName == null) {
			// We're not using Authentication, so return an empty role list.
			return new ArrayList<>();
		}
		
		userName = userName.trim();
		// Only the user name is trimmed; the password is passed exactly as given.
		RACLookup.AuthenticatedUser au = GlobalRACLookup.authenticate(userName, password);
		if(au == null) {
			return null;
		}
		return au.getRoles();
	}
	
	@Override
	public boolean Authorize(String userName, List<String> roles, int access, String resourceName, String resourceType) {
		// With no lookup, access is allowed only when no security server is configured; a
		// configured but unavailable server denies every request.
		if(!IsRACon()) {
			// We're not using Authorization unless a security server is configured
			return !isRACConfigured();
		}
		// A null user name is allowed without any lookup call.
		if(userName == null) {
			// We're not using Authorization
			return true;
		}
		
		userName = userName.trim();
		// Any non-null result of the lookup counts as granted; its content is not examined here.
		return GlobalRACLookup.authorize(userName, roles, access, resourceName, resourceType) != null;
	}
	
	@Override
	public String Attribute(String attribute, String userName) {
		if(!IsRACon() || userName == null) {
			return null;
		}
		
		// "opid" maps to the configured opid attribute, if any
		if("opid".equals(attribute)) {
			// A request for "opid" is redirected to the configured attribute name; when none is
			// set the literal "opid" is looked up.
			String opidAttribute = GlobalRACLookup.getOpidAttribute();
			if(opidAttribute != null) {
				attribute = opidAttribute;
			}
		}
		
		userName = userName.trim();
		return GlobalRACLookup.attribute(userName, attribute);
	}

	@Override
	public List<String> AuthorizeOverideUser(String overideUserName) {
		// Returns null when no lookup is available or no user name is given, otherwise the
		// lookup's list for the trimmed name.
		if(!IsRACon() || overideUserName == null) {
			return null;
		}
		
		overideUserName = overideUserName.trim();
		return GlobalRACLookup.authorizeOverideUser(overideUserName);
	}

	@Override
	public void evictUser(String userId) {
	    // This method and the three below it call the lookup without IsRACon or a null check, so
	    // they require a Setup that has already succeeded.
	    GlobalRACLookup.evictUser(userId);
	}

	@Override
	public void evictAllUsers() {
	    GlobalRACLookup.evictAllUsers();
	}

	@Override
	public void setCacheSize(int size) {
	    // Uses the lookup's cleanup variant, so this behaves like setCacheSizeWithCleanup below,
	    // apart from the null check there.
	    GlobalRACLookup.setCacheSizeWithCleanup(size);
	}

	@Override
	public void setCacheTime(int minutes) {
	    GlobalRACLookup.setCacheTimeWithCleanup(minutes);
	}

	@Override
	public int getCacheSize() {
	    // -1 signals "no lookup", the same value Setup uses for an absent cache setting.
	    return GlobalRACLookup != null ? GlobalRACLookup.getCacheSize() : -1;
	}

	@Override
	public int getCacheTime() {
	    return GlobalRACLookup != null ? GlobalRACLookup.getCacheTime() : -1;
	}

	@Override
    public void enableCaching(int cacheSize, int cacheTimeMinutes) {
        // From here on each method checks for a lookup and, when there is none, does nothing,
        // returns false or returns a fixed message; none of them calls IsRACon, so they never
        // start a setup.
        if (GlobalRACLookup != null) {
            GlobalRACLookup.enableCaching(cacheSize, cacheTimeMinutes);
        }
    }

    @Override
    public void disableCaching() {
        if (GlobalRACLookup != null) {
            GlobalRACLookup.disableCaching();
        }
    }

    @Override
    public boolean isCachingEnabled() {
        return GlobalRACLookup != null && GlobalRACLookup.isCachingEnabled();
    }

    @Override
    public String getCachingStatus() {
        if (GlobalRACLookup != null) {
            return GlobalRACLookup.getCachingStatus();
        }
        return "RAC not initialized";
    }

    @Override
    public void setCacheSizeWithCleanup(int cacheSize) {
        if (GlobalRACLookup != null) {
            GlobalRACLookup.setCacheSizeWithCleanup(cacheSize);
        }
    }

    @Override
    public void setCacheTimeWithCleanup(int cacheTimeMinutes) {
        if (GlobalRACLookup != null) {
            GlobalRACLookup.setCacheTimeWithCleanup(cacheTimeMinutes);
        }
    }
    
	// Allows using environment variables in the property values,
	// for example rac.connectionurl=%JNDI_RAC_CONNECTIONURL%
	protected static class CustomEnvProperties extends Properties {

		/**
		 * Resolves one environment placeholder per read without changing the stored value, so a
		 * changed environment shows up on the next read.
		 */
		@Override
		public String getProperty(String key) {
			String value = super.getProperty(key);
			if(value != null) {
				String envName = "";
				// A value that starts and ends with % is treated as one name with every % removed,
				// e.g. "%JNDI_RAC_CONNECTIONURL%" gives JNDI_RAC_CONNECTIONURL and, if that
				// variable is set, the whole value becomes its content.
				if(value.startsWith("%") && value.endsWith("%")) {
					envName = value.replaceAll("%", "");
				} else {
					boolean matchFound = false;
					int index = value.indexOf("%");
					if(index != -1) {
						envName = value.substring(index + 1);
						index = envName.indexOf("%");
						if(index != -1) {
							envName = envName.substring(0, index);
							matchFound = true;
						}
					}
					if (!matchFound) {
						// With fewer than two % signs the name comes from the key, e.g.
						// rac.connectionurl gives rac_connectionurl, and only the text
						// %rac_connectionurl% in the value would be replaced.
						envName = key.replaceAll("\\.", "_");
					}
				}
				String envValue = System.getenv(envName);
				// An unset variable leaves the value unchanged, % signs included.
				if(envValue != null) {
					// quoteReplacement keeps $ and \ in the variable's content literal instead of
					// treating them as group references.
					value = value.replaceAll("%" + envName + "%", Matcher.quoteReplacement(envValue));
				}
			}
			return value;
		}
	}

	/**
	 * Every string it returns ends with a newline, whether or not the message was a code.
	 */
	protected static class HCIFormatter extends Formatter {

		@Override
		public String format(LogRecord record) {
			// A null record gives null instead of formatted text.
			if(record == null) {
				return null;
			}

			// The whole message must match: "HCI833I" matches, while "HCI833I done" does not and
			// falls through to plain output.
			Matcher m = Pattern.compile("HCI(\\d+)\\p{Alpha}+").matcher(record.getMessage());
			if(m.matches()) {
				// 834 is used when the digits don't fit in an int, e.g. a run of eleven digits
				// makes parseInt throw.
				int messageNumber = 834;
				try {
					messageNumber = Integer.parseInt(m.group(1));
				} catch(NumberFormatException e) {
					messageNumber = 834;
				}

				// The record's parameters, such as the two URLs Setup logs with HCI833I and
				// HCI832S, are passed to HCILicensing.Message together with the number.
				return HCILicensing.Message(messageNumber, record.getParameters()) + "\n";
			}

			// Messages that are not a bare code, such as plain text from other loggers, are
			// written unchanged.
			return record.getMessage() + "\n";
		}

	}
}
