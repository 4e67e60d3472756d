/*
 * Singleton registry that ties WebSocket sessions to terminal ids and carries the request and
 * reply handshake for HTML sent to a terminal. A latch is set up for the session, the reply is
 * stored, the latch is released, and the waiting sender then takes the reply. Closing a session
 * clears all of its entries.
 */
package com.welbenex.etp.transaction.websocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.websocket.Session;

public class TerminalWebSocketSessionHandler {

	private static TerminalWebSocketSessionHandler INSTANCE;

	private List<Session> websocketSessions = new ArrayList<Session>();
	private Map<String, Session> terminalRequestsByTerminal = new ConcurrentHashMap<String, Session>();
	private Map<Session, String> terminalRequestsBySession = new ConcurrentHashMap<Session, String>();
	private Map<Session, CountDownLatch> syncObjectBySession = new ConcurrentHashMap<Session, CountDownLatch>();
	private Map<Session, String> msgRetrieveBySession = new ConcurrentHashMap<Session, String>();

	private TerminalWebSocketSessionHandler() { // Do Nothing Constructor
	}

	public static TerminalWebSocketSessionHandler getInstance() {
		if (INSTANCE == null) {
			synchronized (TerminalWebSocketSessionHandler.class) {
				if (INSTANCE == null) {
					INSTANCE = new TerminalWebSocketSessionHandler();
				}
			}
		}
		return INSTANCE;
	}

	public void addWebsocketSession(Session s) {
		websocketSessions.add(s);
	}

	public void addTerminalRequest(String t, Session s) {
		terminalRequestsByTerminal.put(t, s);
		terminalRequestsBySession.put(s, t);
	}

	public void removeSession(Session s) {
		websocketSessions.remove(s);
		String t = terminalRequestsBySession.get(s);
		if (t != null) {
			// The two-argument remove drops the terminal entry only if it still points at this
			// session, so a terminal id that another session has since registered stays mapped.
			terminalRequestsByTerminal.remove(t, s);
			terminalRequestsBySession.remove(s);
		}
		syncObjectBySession.remove(s);
		msgRetrieveBySession.remove(s);
	}

	public void addSyncObject(Session s) {
		// A new latch replaces any earlier one, so each send waits for a fresh reply.
		syncObjectBySession.put(s, new CountDownLatch(1));
	}

	public CountDownLatch getSyncObject(Session s) {
		return syncObjectBySession.get(s);
	}

	public void addMessageRetrieve(Session s, String msg) {
		msgRetrieveBySession.put(s, msg);
	}

	public String getMessageRetrieve(Session s) {
		return msgRetrieveBySession.remove(s);
	}

	public String findTerminal(Session s) {
		return terminalRequestsBySession.get(s);
	}

	public Session findSession(String terminalId) {
		Session ret = null;
		int count = 0;
		// Polls up to 1000 times with a 5 ms sleep, at least about five seconds in all, giving the
		// browser time to register its terminal id; returns null if it never does. An interrupt is
		// swallowed and polling continues.
		do {
			ret = terminalRequestsByTerminal.get(terminalId);
			if (ret == null) {
				try {Thread.sleep(5);} catch (InterruptedException e) {}
				
			}
		} while (++count < 1000 && ret == null);
		return ret;
	}

}
