package com.welbenex.etp.transaction.tn3270.security;

/**
 * This is the base for authentication backends. login, logoff, checkGroup and isUserRegistered are
 * protected, so only this package and subclasses can call them. The admin checks and user
 * management methods are public.
 */
public abstract class AuthenticationHandler {
	protected abstract LogonResult login(String userId, String password) throws TrxSecurityException;
	
	protected abstract void logoff(String userID);
	
	protected abstract boolean checkGroup(String userID, String groupKey) throws TrxSecurityException;
	
	protected abstract boolean isUserRegistered(String userId);
	
	public abstract boolean isUserAdmin(String userId) throws TrxSecurityException;
	
	public abstract boolean isUserSessionAdmin(String userId) throws TrxSecurityException;
	
	public abstract void chngPassword(String userId, String oldPW, String newPW1, String newPW2) throws PwdChngFailedException, TrxSecurityException;
	
	public abstract void resetPassword(String userId, String newPW) throws TrxSecurityException;
	
	public abstract void createUser(String userId, String userPW, String groupKey, String userFName, String userLName, String description) throws TrxSecurityException;
	
	/**
	 * @param userId identifies the user
	 * @param propertyName identifies the changed property
	 * @param oldValue old value
	 * @param newValue new value
	 * @param callerId user who performs the change
	 * @throws TrxSecurityException
	 */
	public abstract void changeUser(String userId, String propertyName, String oldValue, String newValue, String callerId) throws TrxSecurityException;
	
	public abstract void deleteUser(String userId) throws TrxSecurityException;
}
