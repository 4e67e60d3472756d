package com.welbenex.etp.transaction.websocket;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

public class TerminalWebSocketServer extends Endpoint {
	
	/**
	 * Matches one capital letter and three digits, then anything: "A123" and "A123XY" match,
	 * "a123" does not.
	 */
	private static final Pattern TERMINAL_ID = Pattern.compile("^[A-Z]{1}\\d{3}.*$");
	private static TerminalWebSocketServer INSTANCE;

	private TerminalWebSocketSessionHandler sessionHandler;

	private TerminalWebSocketServer() {
		// Keep private - single instance
	}

	public static TerminalWebSocketServer getInstance() {
		if (INSTANCE == null) {
			synchronized(TerminalWebSocketServer.class) {
				if (INSTANCE == null) {
					INSTANCE = new TerminalWebSocketServer();
				}
			}
		}
		return INSTANCE;
	}

	@Override
	public void onOpen(final Session session, EndpointConfig ec) {
		// The configurator hands this single instance to every connection, so per-session state
		// lives in the session handler.
		getSessionHandler().addWebsocketSession(session);
		session.addMessageHandler(new MessageHandler.Whole<String>() {
			@Override
			public void onMessage(String message) {
				// A message is either a terminal id registration ("termId=..." or a bare terminal id)
				// or user input answering a pending sendHtmlToTerminal call.
				if (message.startsWith("termId=")) {
					// Drops the seven characters of "termId=", so "termId=A123" registers "A123".
					String terminalId = message.substring(7);
					getSessionHandler().addTerminalRequest(terminalId, session);
				} else if (TERMINAL_ID.matcher(message).matches()) {
					// terminal id: one letter and three digits, optionally followed by more characters
					String terminalId = message;
					// Any message matching the pattern is taken as a registration, never as a
					// reply.
					getSessionHandler().addTerminalRequest(terminalId, session);
				} else {
					// User input data; sendHtmlToTerminal is waiting for this response
					getSessionHandler().addMessageRetrieve(session, message);
					CountDownLatch syncObject = getSessionHandler().getSyncObject(session);
					if (syncObject != null) {
						syncObject.countDown();
					}
				}
			}
		});
	}

	@Override
	public void onClose(Session session, CloseReason reason) {
		getSessionHandler().removeSession(session);
	}

	@Override
	public void onError(Session session, Throwable error) {
		Logger.getLogger(TerminalWebSocketServer.class.getName()).log(Level.SEVERE, null, error);
	}

	// Send HTML to the browser session associated with terminalId over the Web Socket,
	// wait up to five minutes for its reply, and return the reply.
	public String sendHtmlToTerminal(String terminalId, String htmlMsg) {
		Session s = getSessionHandler().findSession(terminalId);
		// The latch is registered before sending, so a reply that arrives at once still finds it.
		getSessionHandler().addSyncObject(s);
		CountDownLatch syncObject = getSessionHandler().getSyncObject(s);
		sendToSession(s, "htmlMsg=" + htmlMsg);
		try {
			boolean cntDownZero = syncObject.await(5, TimeUnit.MINUTES);
			if (!cntDownZero) {
				// Callers get this literal string when no reply comes within five minutes.
				return "popup_timeout";
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
		return getSessionHandler().getMessageRetrieve(s);
	}

	// Take control of user's browser session associated with terminalId and send user to "/servlet?transid="+transid
	public void sendToTerminal(String terminalId, String transactionId) {
		// terminalId needs at least four characters or substring throws. "A123XY" gives
		// "&btsg=XY", so the message is "/servlet?transid=T1&scode=SD&btsg=XY"; "A123" adds no
		// btsg.
		String tabId = terminalId.substring(4);
		if (tabId != null && !tabId.isEmpty()) {
			tabId = "&btsg=" + tabId;
		} else {
			tabId = "";
		}
		Session s = getSessionHandler().findSession(terminalId);
		sendToSession(s, "/servlet?transid=" + transactionId + "&scode=SD" + tabId);
	}

	private void sendToSession(Session session, String message) {
		try {
			session.getBasicRemote().sendText(message);
		} catch (IOException ex) {
			Logger.getLogger(TerminalWebSocketServer.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	public TerminalWebSocketSessionHandler getSessionHandler() {
		if (sessionHandler == null) {
			sessionHandler = TerminalWebSocketSessionHandler.getInstance();
		}
		return sessionHandler;
	}

	/**
	 * Replaces the handler that getSessionHandler would otherwise fetch lazily.
	 */
	public void setSessionHandler(TerminalWebSocketSessionHandler sessionHandler) {
		this.sessionHandler = sessionHandler;
	}
}
