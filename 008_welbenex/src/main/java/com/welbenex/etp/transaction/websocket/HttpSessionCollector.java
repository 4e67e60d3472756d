/*
 * Tracks live HTTP sessions by id and assigns four-character terminal ids to them, optionally
 * followed by a btsg string. State is held in static maps shared by every listener instance.
 * sessions maps a session id to its session, sessionsByTermId maps a terminal id to a session key,
 * and sessionsByTermIdRev maps that key back. The key is the session id with the btsg appended
 * when one is given, so one session can own several terminal ids. Destroying a session drops it
 * and its terminal ids, and getSessionByTerminalId strips the suffix to find the session again.
 */
package com.welbenex.etp.transaction.websocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Listens for HTTP session creation and deletion.
 * 
 */
public class HttpSessionCollector implements HttpSessionListener {
    private static final Map<String, HttpSession> sessions = new ConcurrentHashMap<>();
    private static final Map<String, String> sessionsByTermId = new ConcurrentHashMap<>();
    private static final Map<String, String> sessionsByTermIdRev = new ConcurrentHashMap<>();
    /**
     * Counter for generated ids. It changes only inside the synchronized generateTermId, so ids
     * run A001 to A999, then B001, and wrap from Z999 back to A001.
     */
    private static char termIdLetter = 'A';
    private static int termIdNumber = 0;
    
    @Override
    public void sessionCreated(HttpSessionEvent event) {
        HttpSession session = event.getSession();
        sessions.put(session.getId(), session);
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        HttpSession session = event.getSession();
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
        
        // Also clears keys formed as the session id plus 1, 2 and so on. It stops at the first
        // number with no entry, or after 999.
        for (int i = 1; i < 1000; i++) {
            termId = sessionsByTermIdRev.get(sessionId + i);
            if (termId != null) {
                sessionsByTermId.remove(termId);
                sessionsByTermIdRev.remove(sessionId + i);                
            } else {
                break;
            }
        }
    }
    
    public static String generateTermId(HttpSession session, String siTerminalId) {
        return generateTermId(session, siTerminalId, null);
    }

    public static synchronized String generateTermId(HttpSession session, String siTerminalId, String btsg) {
        String termId = siTerminalId;
        
        if (termId == null) {
            // Example: after A999 the number resets to 1 and the letter advances, giving B001.
            // After Z999 the letter returns to A.
            if (++termIdNumber > 999) {
                termIdNumber = 1;
                if (++termIdLetter > 'Z') {
                    termIdLetter = 'A';
                }
            }
            termId = termIdLetter + String.format("%03d", termIdNumber);
        }
        
        // The btsg is appended only to a four-character id: for example, A001 with btsg 1 becomes
        // A0011. A supplied id of any other length is stored without the suffix.
        if (btsg != null && termId.length() == 4) {
            termId += btsg;
        }
        
        updateSessionWithTermId(session, termId, btsg);
        
        return termId;
    }

    private static void updateSessionWithTermId(HttpSession session, String termId, String btsg) {
        String sessionId = session.getId();
        // The same btsg goes on the reverse-map key, so several terminal ids for one session get
        // distinct keys.
        if (btsg != null) {
            sessionId += btsg;
        }
        sessionsByTermId.put(termId, sessionId);
        sessionsByTermIdRev.put(sessionId, termId);
    }

    /**
     * Get session by siTerminalId including possible btsg suffix.
     */
    public static HttpSession getSessionByTerminalId(String siTerminalId) {
        String sessionId = sessionsByTermId.get(siTerminalId);
        if (sessionId == null) {
            return null;
        }
        // An id longer than four characters carries a btsg suffix, and its stored key ends in a
        // suffix of the same length, which is cut off here. Example: A0011 maps to the key abc1,
        // which is trimmed by one character to abc.
        if (siTerminalId.length() > 4) {
            sessionId = sessionId.substring(0, sessionId.length() - (siTerminalId.length() - 4));
        }
        return sessions.get(sessionId);
    }

    /**
     * Returns the live shared map, not a copy, so callers see later changes and can alter it.
     */
    public static Map<String, String> getSessionsByTermid() {
        return sessionsByTermId;
    }
}
