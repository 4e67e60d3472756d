package com.welbenex.etp.transaction.tn3270.security;

import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Signs terminal users on and off through the authentication chosen by the setting AuthMethod,
 * and logs every sign-on, sign-off and refusal on the security logger.
 */
public final class SecurityController {

	/** The settings value AuthMethod: ANONYMOUS accepts every user, LDAP binds to the directory. */
	public enum AuthMethod {
		ANONYMOUS, LDAP
	}

	/**
	 * Created eagerly; initialize must run before login or logoff.
	 */
	private static final SecurityController INSTANCE = new SecurityController();

	private final Logger logger = Logger.getLogger(SecurityController.class.getPackage().getName());

	/**
	 * Null until initialize; login or logoff before that throws NullPointerException.
	 */
	private AuthenticationHandler handler;

	private SecurityController() {
	}

	public static SecurityController getInstance() {
		return INSTANCE;
	}

	/**
	 * Chooses the authentication from the configuration, which must be loaded first.
	 */
	public SecurityController initialize() throws TrxSecurityException {
		// Any value but LDAP, null included, falls back to AnonymousAuthentication.
		AuthMethod method = ConfigurationHandler.getInstance().getAuthMethod();
		if (method == AuthMethod.LDAP) {
			handler = new LdapAuthentication();
		} else {
			handler = new AnonymousAuthentication();
		}
		logger.log(Level.INFO, "authentication: {0}", method);
		return this;
	}

	public Logger getLogger() {
		return logger;
	}

	public LogonResult login(String userId, String password) throws TrxSecurityException {
		LogonResult result = handler.login(userId, password);
		if (result == LogonResult.SUCCESS) {
			logger.log(Level.INFO, "user {0} signed on", userId);
		} else {
			// Refusals are logged at WARNING with the result's enum name.
			logger.log(Level.WARNING, "sign-on of user {0} refused: {1}", new Object[] {userId, result});
		}
		return result;
	}

	public void logoff(String userId) {
		handler.logoff(userId);
		logger.log(Level.INFO, "user {0} signed off", userId);
	}
}
