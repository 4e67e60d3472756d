package com.welbenex.etp.transaction.tn3270.server.terminal;

import com.welbenex.etp.transaction.tn3270.server.SendException;

import java.io.IOException;

/**
 * A screen cannot be sent to a terminal; the message names the terminal session.
 */
public class TerminalSendException extends SendException {

	private static final long serialVersionUID = 1L;

	public TerminalSendException(String message, TerminalSession session, IOException cause) {
		// The session's toString text, with its address, LuName and user, is appended in
		// parentheses to the message.
		super(message + " (" + session + ")", cause);
	}
}
