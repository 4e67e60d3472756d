package com.welbenex.etp.transaction.tn3270.security;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

/**
 * Checks users against an LDAP directory (settings LDAPServer, LDAPPort, LDAPBasename,
 * LDAPUserAttribute). A user's entry is
 * LDAPUserAttribute "=" user id "," LDAPBasename (for example uid=jane,ou=people,dc=example,dc=com
 * with LDAPUserAttribute uid and LDAPBasename ou=people,dc=example,dc=com); a sign-on binds as that
 * entry with the password given.
 */
class LdapAuthentication extends AuthenticationHandler {

	private static ConfigurationHandler config() {
		return ConfigurationHandler.getInstance();
	}

	/**
	 * Rdn.escapeValue escapes characters with a meaning in a DN, so a user id cannot add RDN
	 * components; for example "a,b" becomes "a\,b".
	 */
	private static String userDn(String userId) {
		return config().getConfigData().getLdapUserAttribute() + "=" + Rdn.escapeValue(userId) + ","
				+ config().getLdapBaseName();
	}

	private static DirContext bind(String dn, String password) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + config().getLdapServer() + ":" + config().getLdapPort());
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, dn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		return new InitialDirContext(env);
	}

	/**
	 * Close errors are dropped because the sign-on result is already decided.
	 */
	private static void close(DirContext ctx) {
		try {
			ctx.close();
		} catch (NamingException e) {
			// nothing left to release
		}
	}

	/**
	 * An unknown user fails the bind like a wrong password and gets WRONG_PASSWORD as well.
	 */
	@Override
	protected LogonResult login(String userId, String password) throws TrxSecurityException {
		// an empty password would be an anonymous bind, which every directory accepts
		if (password == null || password.isEmpty()) {
			return LogonResult.WRONG_PASSWORD;
		}
		try {
			// The context only proves the credentials and is closed at once.
			// AuthenticationException must be caught before NamingException, its superclass: it
			// alone means wrong credentials; any other naming error means the directory could not
			// be used.
			close(bind(userDn(userId), password));
			return LogonResult.SUCCESS;
		} catch (AuthenticationException e) {
			return LogonResult.WRONG_PASSWORD;
		} catch (NamingException e) {
			throw new TrxSecurityException("directory not available: " + e.getMessage(), e);
		}
	}

	@Override
	protected void logoff(String userId) {
		// binds are closed at once, nothing is held per user
	}

	// Group checks and user management are not offered with LDAP sign-on: nothing calls them.
	private static TrxSecurityException notSupported() {
		return new TrxSecurityException("not supported with LDAP sign-on");
	}

	@Override
	protected boolean checkGroup(String userId, String groupKey) throws TrxSecurityException {
		throw notSupported();
	}

	@Override
	protected boolean isUserRegistered(String userId) {
		// Always false: LDAP sign-on keeps no user register of its own.
		return false;
	}

	@Override
	public boolean isUserAdmin(String userId) throws TrxSecurityException {
		throw notSupported();
	}

	@Override
	public boolean isUserSessionAdmin(String userId) throws TrxSecurityException {
		throw notSupported();
	}

	@Override
	public void chngPassword(String userId, String oldPW, String newPW1, String newPW2) throws TrxSecurityException {
		throw notSupported();
	}

	@Override
	public void resetPassword(String userId, String newPW) throws TrxSecurityException {
		throw notSupported();
	}

	@Override
	public void createUser(String userId, String userPW, String groupKey, String userFName, String userLName,
			String description) throws TrxSecurityException {
		throw notSupported();
	}

	@Override
	public void changeUser(String userId, String propertyName, String oldValue, String newValue, String callerId)
			throws TrxSecurityException {
		throw notSupported();
	}

	@Override
	public void deleteUser(String userId) throws TrxSecurityException {
		throw notSupported();
	}
}
