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

/**
 * Websocket endpoint.  The concept behind this is to support CICS START with TRANID.  In webbases, this is the mechanism to
 *  send to a terminal an alert with data from a background task running under a separate transaction.
 * 
 * An HTML5 client should open a web socket connection to the web socket endpoint.  It should send the term id
 *  as a string message on the web socket connection to the endpoint.  The client should display a modal to the user
 *  indicating a data reception session for the terminal is in progress, and that the web socket connection to the server
 *  is open awaiting server messages.
 * 
 * At any time, the server may send the client a text message indicating what transaction to trigger.  The once this transaction
 *  is done, the client should close the web socket connection to the endpoint.
 * 
 * The client may simply close the web socket connection to the endpoint without a transaction triggered from the server.
 *  The connection close serves as confirmation to the server that the task is complete and can be unregistered from the pending
 *  window map.
 */
public class TerminalWebSocketServer extends Endpoint {
    /**
     * One uppercase letter, three digits, then anything, e.g. "A001" or "A001XY".
     */
    private final static Pattern TERMINAL_ID = Pattern.compile("^[A-Z]{1}\\d{3}.*$");
    private static TerminalWebSocketServer INSTANCE;
    
    private TerminalWebSocketSessionHandler sessionHandler;
    
    private TerminalWebSocketServer() {
        // Private to implement singleton
    }
    
    public static TerminalWebSocketServer getInstance() {
        if (INSTANCE == null) {
            synchronized (TerminalWebSocketServer.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TerminalWebSocketServer();
                }
            }
        }
        return INSTANCE;
    }
    
    @Override
    public void onOpen(final Session session, EndpointConfig config) {
        getSessionHandler().addWebsocketSession(session);
        session.addMessageHandler(new MessageHandler.Whole<String>() {
            @Override
            public void onMessage(String message) {
                // The prefix test comes first so that "termId=" with an empty id still registers
                // the session.
                if (message.startsWith("termId=")) {
                    // This test must go first so that, for now, the term id can be empty
                    String terminalRef = message.substring("termId=".length());
                    // Associate the terminal request with this session
                    getSessionHandler().addTerminalRequest(terminalRef, session);
                } else if (TERMINAL_ID.matcher(message).matches()) {
                    getSessionHandler().addTerminalRequest(message, session);
                } else {
                    getSessionHandler().addMessageRetrieve(session, message);
                    // release any waiting thread for the sendHtmlToTerminal method
                    CountDownLatch c = getSessionHandler().getSyncObject(session);
                    // The latch is null when no sendHtmlToTerminal call is waiting on this
                    // session; the answer is still stored.
                    if (c != null) c.countDown();
                }
            }
        });
    }
    
    @Override
    public void onClose(Session session, CloseReason closeReason) {
        getSessionHandler().removeSession(session);
    }
    
    @Override
    public void onError(Session session, Throwable error) {
                Logger.getLogger(TerminalWebSocketServer.class.getName()).log(Level.SEVERE, null, error);
    }
    
    public String sendHtmlToTerminal(String siTerminalId, String html) {
        Session session = getSessionHandler().findSession(siTerminalId);
    	// The latch is created before sending so that a fast reply finds it and releases the
    	// waiter.
    	getSessionHandler().addSyncObject(session);
    	CountDownLatch syncObject = getSessionHandler().getSyncObject(session);
        sendToSession(session, "htmlMsg=" + html);
        // wait up to 5 minutes for the answer
    	try {
			// Returns "popup_timeout" if no reply arrives within five minutes. On interrupt, it
			// falls through and returns whatever reply is stored, possibly null.
			boolean timedOut = !syncObject.await(5, TimeUnit.MINUTES);
			if (timedOut) {
				return "popup_timeout";
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        // returns the user's choice
        return(getSessionHandler().getMessageRetrieve(session));
    }

    /**
     * Send a message indicating to trigger the given transaction to the given terminal.
     */
    public void sendToTerminal(String siTerminalId, String transaction) {
        // siTerminalId must have at least four characters or substring throws. For "A001XY", btsg
        // is "XY" and the URL ends with "&btsg=XY".
        String btsg = siTerminalId.substring(4); // the first 4 chars are the siTerminalId, anything beyond is the BTSG chosen by the servlet
        String btsgParam = "";
        if (btsg != null && !btsg.isEmpty()) {
            btsgParam = "&btsg=" + btsg;
        }
        sendToSession(getSessionHandler().findSession(siTerminalId), "/servlet?transid=" + transaction + "&scode=SD" + btsgParam);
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
            // Lazy initialization so singleton instantiation does not need access to classes needing socket endpoint initialization
            sessionHandler = TerminalWebSocketSessionHandler.getInstance();
        }
        return sessionHandler;
    }

    /**
     * Replaces the lazily obtained singleton handler.
     */
    public void setSessionHandler(TerminalWebSocketSessionHandler sessionHandler) {
        this.sessionHandler = sessionHandler;
    }
}
