package com.welbenex.etp.transaction.tn3270.security;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Rdn;

/**
 * Checks users against an LDAP directory (settings LDAPServer, LDAPPort, LDAPBasename,
 * LDAPUserAttribute, LDAPTechnicalUser, LDAPTechnicalPwd, LDAPDnGroup). A user's entry is
 * LDAPUserAttribute "=" user id "," LDAPBasename (for example uid=jane,ou=people,dc=example,dc=com
 * with LDAPUserAttribute uid and LDAPBasename ou=people,dc=example,dc=com); a sign-on binds as that
 * entry with the password given. Groups are groupOfNames entries (cn = group key, member = user
 * entry) below LDAPDnGroup "," LDAPBasename; the technical user searches and changes entries.
 */
class LdapAuthentication extends AuthenticationHandler {

	private static final String ADMIN_GROUP = "admin";
	private static final String SESSION_ADMIN_GROUP = "sessionadmin";

	private static ConfigurationHandler config() {
		return ConfigurationHandler.getInstance();
	}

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

	private static DirContext technicalBind() throws TrxSecurityException {
		try {
			return bind(config().getLdapTechnicalUserDN(), config().getLdapTechnicalPwd());
		} catch (NamingException e) {
			throw new TrxSecurityException("directory not available: " + e.getMessage(), e);
		}
	}

	private static void close(DirContext ctx) {
		try {
			ctx.close();
		} catch (NamingException e) {
			// nothing left to release
		}
	}

	@Override
	protected LogonResult login(String userId, String password) throws TrxSecurityException {
		// an empty password would be an anonymous bind, which every directory accepts
		if (password == null || password.isEmpty()) {
			return LogonResult.WRONG_PASSWORD;
		}
		try {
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

	@Override
	protected boolean checkGroup(String userId, String groupKey) throws TrxSecurityException {
		DirContext ctx = technicalBind();
		try {
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			return ctx.search(config().getLdapGroupDN(), "(&(cn={0})(member={1}))",
					new Object[] {groupKey, userDn(userId)}, controls).hasMore();
		} catch (NamingException e) {
			throw new TrxSecurityException("group check failed: " + e.getMessage(), e);
		} finally {
			close(ctx);
		}
	}

	@Override
	protected boolean isUserRegistered(String userId) {
		try {
			DirContext ctx = technicalBind();
			try {
				ctx.getAttributes(userDn(userId), new String[0]);
				return true;
			} finally {
				close(ctx);
			}
		} catch (NamingException | TrxSecurityException e) {
			return false;
		}
	}

	@Override
	public boolean isUserAdmin(String userId) throws TrxSecurityException {
		return checkGroup(userId, ADMIN_GROUP);
	}

	@Override
	public boolean isUserSessionAdmin(String userId) throws TrxSecurityException {
		return checkGroup(userId, SESSION_ADMIN_GROUP) || isUserAdmin(userId);
	}

	@Override
	public void chngPassword(String userId, String oldPW, String newPW1, String newPW2)
			throws PwdChngFailedException, TrxSecurityException {
		if (newPW1 == null || newPW1.isEmpty() || !newPW1.equals(newPW2)) {
			throw new PwdChngFailedException("the new passwords differ");
		}
		if (login(userId, oldPW) != LogonResult.SUCCESS) {
			throw new PwdChngFailedException("old password invalid");
		}
		resetPassword(userId, newPW1);
	}

	@Override
	public void resetPassword(String userId, String newPW) throws TrxSecurityException {
		modify(userDn(userId), DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", newPW));
	}

	@Override
	public void createUser(String userId, String userPW, String groupKey, String userFName, String userLName,
			String description) throws TrxSecurityException {
		BasicAttributes attrs = new BasicAttributes(true);
		BasicAttribute oc = new BasicAttribute("objectClass");
		oc.add("top");
		oc.add("person");
		oc.add("organizationalPerson");
		oc.add("inetOrgPerson");
		attrs.put(oc);
		attrs.put("cn", (userFName + " " + userLName).trim());
		attrs.put("sn", userLName);
		attrs.put("userPassword", userPW);
		if (userFName != null && !userFName.isEmpty()) {
			attrs.put("givenName", userFName);
		}
		if (description != null && !description.isEmpty()) {
			attrs.put("description", description);
		}
		DirContext ctx = technicalBind();
		try {
			ctx.createSubcontext(userDn(userId), attrs);
		} catch (NamingException e) {
			throw new TrxSecurityException("user " + userId + " not created: " + e.getMessage(), e);
		} finally {
			close(ctx);
		}
		if (groupKey != null && !groupKey.isEmpty()) {
			modify("cn=" + Rdn.escapeValue(groupKey) + "," + config().getLdapGroupDN(), DirContext.ADD_ATTRIBUTE,
					new BasicAttribute("member", userDn(userId)));
		}
	}

	@Override
	public void changeUser(String userId, String propertyName, String oldValue, String newValue, String callerId)
			throws TrxSecurityException {
		modify(userDn(userId), DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(propertyName, newValue));
		SecurityController.getInstance().getLogger().info(
				callerId + " changed " + propertyName + " of " + userId + " from " + oldValue + " to " + newValue);
	}

	@Override
	public void deleteUser(String userId) throws TrxSecurityException {
		DirContext ctx = technicalBind();
		try {
			ctx.destroySubcontext(userDn(userId));
		} catch (NameNotFoundException e) {
			throw new TrxSecurityException("user " + userId + " unknown", e);
		} catch (NamingException e) {
			throw new TrxSecurityException("user " + userId + " not deleted: " + e.getMessage(), e);
		} finally {
			close(ctx);
		}
	}

	private static void modify(String dn, int operation, Attribute attribute) throws TrxSecurityException {
		DirContext ctx = technicalBind();
		try {
			ctx.modifyAttributes(dn, new ModificationItem[] {new ModificationItem(operation, attribute)});
		} catch (NamingException e) {
			throw new TrxSecurityException(dn + " not changed: " + e.getMessage(), e);
		} finally {
			close(ctx);
		}
	}
}
