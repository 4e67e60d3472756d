/*
 * Authentication handler that grants everything: every login succeeds, and every user counts as
 * registered, in any group and as both kinds of administrator. All password and user-management
 * calls return without effect or exception.
 */
package com.welbenex.etp.transaction.tn3270.security;

class AnonymousAuthentication extends AuthenticationHandler {
	@Override
	protected LogonResult login(String username, String password) {
		return LogonResult.SUCCESS;
	}

	@Override
	protected void logoff(String username) {
		// do nothing
	}

	/**
	 * Group membership is not looked up, so any user and group key give true.
	 */
	@Override
	protected boolean checkGroup(String username, String groupKey) {
		return true;
	}

	@Override
	protected boolean isUserRegistered(String userrId) {
		return true;
	}

	@Override
	public boolean isUserAdmin(String userID) {
		return true;
	}

	@Override
	public boolean isUserSessionAdmin(String userID) throws TrxSecurityException {
		return true;
	}

	/**
	 * Password changes are ignored, so PwdChngFailedException is never thrown here.
	 */
	@Override
	public void chngPassword(String userID, String oldPW, String newPW1, String newPW2) {
		// do nothing
	}

	@Override
	public void resetPassword(String userID, String newPW) {
		// do nothing
	}

	@Override
	public void createUser(String userID, String userPW, String groupkey, String name, String lastName, String userDescription) {
		// do nothing
	}

	@Override
	public void deleteUser(String userID) {
		// do nothing
	}
	
	@Override
	public void changeUser(String userId, String changedProperty, String oldValue, String newValue, String groupKey){
		// do nothing
	}
}
