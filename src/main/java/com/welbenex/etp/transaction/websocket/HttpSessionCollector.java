/*
 * Tracks live HTTP sessions and gives each one a terminal id: one letter and three digits,
 * optionally followed by a browser id. As a session listener it records each session when it is
 * created, and when a session is destroyed it drops the session and the terminal ids bound to it.
 * Terminal ids and session ids are kept in two mirror-image maps for lookups in both directions.
 * The stored session id carries the same browser-id suffix as the terminal id. All state is static
 * and shared.
 */
package com.welbenex.etp.transaction.websocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class HttpSessionCollector implements HttpSessionListener {
	
	private static final Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();
	private static final Map<String, String> sessionsByTermId = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> sessionsByTermIdRev = new ConcurrentHashMap<String, String>();
	private static char char1 = 'A';
	private static int char234 = 0;

	public void sessionCreated(HttpSessionEvent e) {
		HttpSession session = e.getSession();					
		sessions.put(session.getId(), session);
	}

	public void sessionDestroyed(HttpSessionEvent e) {
		HttpSession session = e.getSession();
		sessions.remove(session.getId());
		removeSession(session);
	}

	private void removeSession(HttpSession session) {
		String sessionId = session.getId();
		String termId = sessionsByTermIdRev.get(sessionId);
		if (termId != null) {
			sessionsByTermId.remove(termId);
			sessionsByTermIdRev.remove(sessionId);
		}
		// Suffixed entries are found by appending 1, 2, and so on to the session id, stopping at
		// the first gap, so only suffixes in an unbroken run from 1 are removed here.
		for (int i = 1; i < 1000 ; i++) {
			termId = sessionsByTermIdRev.get(sessionId + i); // Check for browser session id appended.
			if (termId == null) {
				break;
			}
			sessionsByTermId.remove(termId);
			sessionsByTermIdRev.remove(sessionId + i);			
		}
	}

	public static String generateTermId(HttpSession session, String termIdIfExists) {
		return generateTermId(session, termIdIfExists, null);
	}
	
	public static synchronized String generateTermId(HttpSession session, String termIdIfExists, String browserId) {
		String termId = null;
		if (termIdIfExists == null) {			
			// The number runs from 1 to 999 and then moves on to the next letter, with Z wrapping
			// back to A: A999 is followed by B001, and Z999 by A001, so ids repeat after 25974
			// allocations.
			if (++char234 > 999) {
				char234 = 1;
				if (++char1 > 'Z') {
					char1 = 'A';
				}
			}
			termId = "" + char1 + 
					String.format("%03d", char234);
		} else {
			termId = termIdIfExists;
		}
		// Only a four-character id gets the browser id, so an id that already has a suffix is not
		// extended twice.
		if (browserId != null && termId.length() == 4) {
			termId += browserId;
		}
		updateSessionWithTermId(session, termId, browserId);
		return termId;
	}
	
	private static void updateSessionWithTermId(HttpSession session, String termId, String browserId) {
		String sessionId = session.getId();
		if (browserId != null) {
			sessionId += browserId;
		}	
		sessionsByTermId.put(termId, sessionId);
		sessionsByTermIdRev.put(sessionId, termId);
	}
	
	public static HttpSession getSessionByTerminalId(String termid) {
		String sessId = sessionsByTermId.get(termid);
		if (sessId == null) {
			return null;
		}
		// Removes as many trailing characters from the session id as the terminal id has beyond
		// four, since both carry the same suffix: terminal A001x2 mapped to ABCx2 gives session
		// ABC.
		if (termid.length()>4) {
			int sessIdEnd = sessId.length()-(termid.length()-4);
			sessId = sessId.substring(0,sessIdEnd);
		}
		return sessions.get(sessId);		
	}

	public static Map<String, String> getSessionsByTermid() {
		return sessionsByTermId;
	}

	/**
	 * Starts the terminal ids afresh (A001 is the next one) with no terminal assigned: called when
	 * the application starts.
	 */
	public static synchronized void initTerminalIds() {
		char1 = 'A';
		char234 = 0;
		sessionsByTermId.clear();
		sessionsByTermIdRev.clear();
	}

	/**
	 * Frees the terminal ids whose session has ended without being reported (the session is no
	 * longer known). Gives the number of ids freed.
	 */
	public static synchronized int cleanupOrphanedTerminalIds() {
		int recovered = 0;
		for (Map.Entry<String, String> e : sessionsByTermId.entrySet()) {
			String termId = e.getKey();
			String sessId = e.getValue();
			// A browser id appended to the terminal id is appended to the session id as well.
			if (termId.length() > 4 && sessId.length() >= termId.length() - 4) {
				sessId = sessId.substring(0, sessId.length() - (termId.length() - 4));
			}
			if (!sessions.containsKey(sessId)) {
				sessionsByTermId.remove(termId);
				sessionsByTermIdRev.remove(e.getValue());
				recovered++;
			}
		}
		return recovered;
	}
}
