package com.welbenex.etp.transaction.tn3270.security;

/**
 * The outcome of a sign-on, with the text that the sign-on screen shows for it.
 */
public enum LogonResult {
	SUCCESS(""),
	/**
	 * An unknown user and a wrong password share one text, so the screen does not tell them apart.
	 */
	WRONG_PASSWORD("user id or password invalid");

	private final String message;

	LogonResult(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
