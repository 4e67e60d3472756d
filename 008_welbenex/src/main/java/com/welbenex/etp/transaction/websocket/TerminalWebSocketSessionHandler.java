/*
 * Keeps, in one process-wide instance, the open websocket sessions, a two-way mapping between
 * terminal references and sessions, and per-session reply slots. Registering a terminal request
 * fills both directions, and removeSession clears both. For a request and reply, a caller adds a
 * latch with a count of one for a session. Another thread stores the client's reply and counts the
 * latch down, and the waiting caller then takes the reply. findSession polls, so a registration
 * that arrives shortly after the lookup starts is still found.
 */
package com.welbenex.etp.transaction.websocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.websocket.Session;

/**
 * This class keeps track of registered client sessions, and maps those to term ids.
 * 
 */
public class TerminalWebSocketSessionHandler {
    private static TerminalWebSocketSessionHandler INSTANCE; 
    private List<Session> websocketSessions = new ArrayList<>();
    /**
     * The two maps are inverses: a terminal reference points to a session, and that session points
     * back to it.
     */
    private Map<String,Session> terminalRequestsByTerminal = new ConcurrentHashMap<>();
    private Map<Session, String> terminalRequestsBySession = new ConcurrentHashMap<>();
	private Map<Session, CountDownLatch> syncObjectBySession = new ConcurrentHashMap<>();
	private Map<Session, String> msgRetrieveBySession = new ConcurrentHashMap<>();
    
    private TerminalWebSocketSessionHandler() {
        // Private to implement singleton
    }

    /**
     * Returns a singleton instance.
     */
    public static TerminalWebSocketSessionHandler getInstance() {
        // Checks the instance twice, the second time under the class lock, so only the first
        // caller creates it.
        if (INSTANCE == null) {
            synchronized (TerminalWebSocketSessionHandler.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TerminalWebSocketSessionHandler();
                }
            }
        }
        
        return INSTANCE;
    }
        
    public void addWebsocketSession(Session session) {
        websocketSessions.add(session);
    }
    
    public void addTerminalRequest(String terminalRef, Session session) {
        // A later call with the same terminal reference replaces the session that the reference
        // points to.
        terminalRequestsByTerminal.put(terminalRef, session);
        terminalRequestsBySession.put(session, terminalRef);
    }

    public void removeSession(Session session) {
        websocketSessions.remove(session);
        String terminalId = terminalRequestsBySession.get(session);
        if (terminalId != null) {
            terminalRequestsByTerminal.remove(terminalId);
            terminalRequestsBySession.remove(session);
        }
    }

    public void addSyncObject(Session session) {
    	// Each call replaces any earlier latch for the session with a fresh one whose count is
    	// one. A countDown made before this call therefore does not release the new latch.
    	syncObjectBySession.put(session, new CountDownLatch(1));
    }

    public CountDownLatch getSyncObject(Session session) {
    	return(syncObjectBySession.get(session));
    }

    public void addMessageRetrieve(Session session, String msgValue) {
    	msgRetrieveBySession.put(session, msgValue);
    }
    
    public String getMessageRetrieve(Session session) {
    	// Removing while reading means each reply is returned once. The result is null if no reply
    	// was stored.
    	return(msgRetrieveBySession.remove(session));
    }

    public String findTerminal(Session session) {
        return terminalRequestsBySession.get(session);
    }

    public Session findSession(String terminalId) {
        Session session = null;
        int timeout = 0;
        // This retry loop is necessary to wait for the client's request coming from the terminal request servlet to 
        //  send data via Web Socket to arrive at the endpoint.  If it has not after 5 seconds, no cared.
        do {
            // Polls up to 1000 times with a 5 ms sleep, about five seconds in all, and returns as
            // soon as the terminal is mapped, or null after that. An interrupt only cuts the
            // current sleep short.
            session = terminalRequestsByTerminal.get(terminalId);
            if (session == null) { 
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {}
            }
        } while (++timeout < 1000 && session == null);
        return session;
    }
}
