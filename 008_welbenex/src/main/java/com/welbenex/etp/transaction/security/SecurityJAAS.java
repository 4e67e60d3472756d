/*
 * Adapts the transaction security interface to a pluggable RAC module that is configured from the
 * environment's "rac." key-value pairs. The first call needing RAC runs isRACon(), which builds
 * the properties, loads and sets up the module, and caches whether it is plugged in.
 * verifyPassword() must succeed before the authorization and current-user attribute queries can
 * return anything but denial or null, because it stores the user and group list they pass to the
 * module. Failed checks come back as an all-false response, while a failed sign-on throws.
 */
package com.welbenex.etp.transaction.security;

import com.welbenex.ecc.IRAC;
import com.welbenex.ecc.RACFactory;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.Environment;

import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class SecurityJAAS implements SecurityInterface {
	public static IRAC OurRAC = null;
	private IRAC rac = null; // Set by isRACon() from this instance's environment
	private int RACState = 0; // 0=Not tested, 1=plugged in, 2=not plugged in
	private TransactionEnvironment env = null;
	private String authenticatedUser = null; // Set by verifyPassword()
	private List<String> groupMembership = null; // Set by verifyPassword()
	private Properties props = null;
	
	public SecurityJAAS(TransactionEnvironment env) {
		super();
		this.env = env;
	}

	@Override
	public boolean authenticate(String arg0, char[] arg1)
			throws IllegalArgumentException, SecurityException {
		return false;
	}

	@Override
	public boolean canAlter(String arg0, String arg1, String arg2)
			throws IllegalArgumentException, SecurityException {
		return false;
	}

	@Override
	public boolean canControl(String arg0, String arg1, String arg2)
			throws IllegalArgumentException, SecurityException {
		return false;
	}

	@Override
	public boolean canRead(String arg0, String arg1, String arg2)
			throws IllegalArgumentException, SecurityException {
		return false;
	}

	@Override
	public boolean canUpdate(String arg0, String arg1, String arg2)
			throws IllegalArgumentException, SecurityException {
		return false;
	}

	@Override
	public boolean isMemberOfGroup(String arg0, String arg1)
			throws IllegalArgumentException {
		return false;
	}
	
	/**
	 * Return a good (zero RC) response block with dates controlled by UTC
	 *
	 * @return SecurityCommandResponse
	 */
	private SecurityCommandResponse good() {
		// The epoch-second values do not depend on the zone; UTC only fixes where "one year later"
		// lands on the calendar.
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		long last = c.getTimeInMillis() / 1000;
		c.add(Calendar.YEAR, 1);
		long expire = c.getTimeInMillis() / 1000;
		// The last-use value is now in seconds and the expiry value is one calendar year later;
		// for example, a call at 1,000,000,000 gives roughly 1,031,536,000 as the expiry.
		return new SecurityCommandResponse(last, 365, expire, 0, last, 0, 0);
	}
	
	/**
	 * Return a security command response indicating the access a client has to a resource
	 *
	 * @return SecurityCommandResponse
	 */
	private SecurityCommandResponse queryResponse(boolean read,boolean update,boolean control,boolean alter) {
		return new SecurityCommandResponse(read,update,control,alter,0,0);
	}
	
	/**
	 * Look at the situation and determine if we are in a RAC environment or not.
	 */
	private boolean isRACon() {
		// The result is cached after the first successful pass, so a failed setup (state 2) is
		// never retried for this instance.
		if (RACState == 0) {
			props = new Properties();
			Environment e = env.getEnvironment();
			String pairs = null;
			if (e != null) {
				pairs = e.getAllEnvironmentKeyValuePairs();
			}
			if (pairs != null) {
				// Pairs are split on ", " and only keys starting with "rac." are kept; for
				// example, "rac.class=X, other=1, rac.debug" yields rac.class=X and
				// rac.debug=rac.debug.
				String[] kv = pairs.split(", ");
				for (String pair : kv) {
					if (pair.startsWith("rac.")) {
						String[] ssl = pair.split("=",2);
						if (ssl.length == 2) {
							// A value of "default" is stored as an empty string, not as the word
							// itself.
							if ("default".equalsIgnoreCase(ssl[1])) {
								props.put(ssl[0], "");
							} else {
								props.put(ssl[0],ssl[1].trim());
							}
						} else {
							props.put(ssl[0].trim(),ssl[0].trim());
						}
					}
				}
			}
			if (props.isEmpty()) {
				// This throws before RACState is set, so it stays 0 and the next call parses the
				// environment again.
				throw new TransactionException("You must configure RAC settings before using EXEC CICS SIGNON",16, 18);
			}

			rac = RACFactory.getRAC(props.getProperty("rac.class"), props.getProperty("rac.classpath"));
			// Setup must report success before IsRACon is asked; a null module or a failed setup
			// both count as not plugged in.
			if ((rac != null) && (rac.Setup(props))) {
				if (rac.IsRACon()) {
					RACState = 1;
				} else {
					RACState = 2;
				}
			} else {
				RACState = 2; // failed
			}
		}
		return RACState == 1; // true if plugged in
	}

	/**
	 * Matches type names without regard to case; any other name gives -1, which callers still pass
	 * on to the RAC.
	 */
	private int resType2RACResourceType(String resType) {
		if (resType.equalsIgnoreCase("FILE")) {
			return 0;
		} else if (resType.equalsIgnoreCase("TRANSACTION")){
			return 3;
		} else if (resType.equalsIgnoreCase("TRANSATTACH")){
			return 3;
		} else if (resType.equalsIgnoreCase("JOBCLASS")){
			return 1;
		} else if (resType.equalsIgnoreCase("SYSOUTCLASS")){
			return 2;
		} else {
			return -1;
		}
	}
	/**
	 * Gives the single right checked for a resource type; unknown types give null.
	 */
	private String resType2RACAccessRight(String resType) {
		if (resType.equalsIgnoreCase("FILE")) {
			return "all";
		} else if (resType.equalsIgnoreCase("TRANSACTION") || resType.equalsIgnoreCase("TRANSATTACH")){
			return "execute";
		} else if (resType.equalsIgnoreCase("JOBCLASS")){
			return "submit";
		} else if (resType.equalsIgnoreCase("SYSOUTCLASS")){
			return "view";
		} else {
			return null;
		}
	}
	@Override
	public SecurityCommandResponse changePassword(String arg0, char[] arg1,
			char[] arg2) {
		throw new TransactionException("Cannot change LDAP passwords through ETP - See your security administrator",16, 2);
	}

	/*
	 * Authenticate the passed userid and password against the RAC. On success the user and
	 * its group membership are remembered for later authorization checks.
	 */
	@Override
	public SecurityCommandResponse verifyPassword(String userID, char[] password) {
		if (isRACon()) {
			// The password is copied into a String and trimmed, so leading or trailing blanks are
			// not part of what is checked; a null group list means rejection.
			List<String> groups = rac.Authenticate(userID, new String(password).trim());
			if (groups != null) {
				// A successful sign-on replaces any earlier user and groups held by this instance.
				groupMembership = groups;
				authenticatedUser = userID;
				return(good());
			}
		}
		// Category 2 code 70. The rules check all failed.
		throw new TransactionException("The supplied password or password phrase is wrong",70,2);
	}

	@Override
	public SecurityCommandResponse querySecurity(String resourceName, String resourceType, int accessType) {
		if (isRACon()) {	
			if (authenticatedUser!= null) {
				// The accessType argument is not used; the right comes only from the resource
				// type.
				if (rac.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resourceType), resourceName, resType2RACAccessRight(resourceType))) {
					return(good());
				}
			}
		}
		return queryResponse(false,false,false,false);
		
	}

	@Override
	public SecurityCommandResponse querySecurity(String resourceName, String resourceType, int accessType,
			int accessFlags) {
		// Currently accessFlags is ignored
		if (isRACon()) {
			if (authenticatedUser != null) {
				// A negative accessType asks for each right separately; for example, -1 makes all
				// four rights be checked.
				if (accessType<0) {
					boolean read = false,update=false,control=false,alter=false;
					if ((accessType & (~0xfe))!=0) {
						read = rac.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resourceType), resourceName, "read");
					}
					if ((accessType & (~0xfd))!=0) {
						update = rac.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resourceType), resourceName, "update");
					}
					if ((accessType & (~0xfb))!=0) {
						control = rac.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resourceType), resourceName, "control");
					}
					if ((accessType & (~0xf7))!=0) {
						alter = rac.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resourceType), resourceName, "alter");					
					}
					// Read falls back to the execute right, so a transaction with only execute
					// access reports read as true.
					if (!read) { // If there is no access, return "do we have execute?"
						read = rac.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resourceType), resourceName, "execute");
					}
					return(queryResponse(read,update,control,alter));
				} else {
					// A non-negative accessType checks only the resource type's own right and
					// reports the result in the read slot.
					if (rac.Authorize(authenticatedUser, groupMembership, resType2RACResourceType(resourceType), resourceName, resType2RACAccessRight(resourceType))) {
						return(queryResponse(true,false,false,false));
					} else {
						return(queryResponse(false,false,false,false));
					}
				}
			}
		}
		return queryResponse(false,false,false,false);
	}

	@Override
	public SecurityCommandResponse performSecurityRebuild() {
		return(good());
	}

	@Override
	public byte[] getACEE() {
		return env.getACEE();
	}

	@Override
	public String queryAttribute(String attribute) {
		if (isRACon()) {
			if (attribute != null) {
				if (authenticatedUser != null) {
					// Looks up the attribute for the user stored by verifyPassword(); it returns
					// null before any sign-on.
					return rac.Attribute(attribute, authenticatedUser);
				}
			}
		}
		return null;
	}

	@Override
	public String queryAttribute(String attribute, String user) {
		if (isRACon()) {
			if (attribute != null) {
				if (user != null) {
					// Unlike the one-argument form, this does not need a prior sign-on, only an
					// active RAC.
					return rac.Attribute(attribute, user);
				}
			}
		}
		return null;
	}

}
