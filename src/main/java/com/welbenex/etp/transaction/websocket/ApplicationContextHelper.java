/*
 * Looks up the terminal WebSocket server and session handler as CDI beans. Each public getter
 * first asks getBeanManager whether CDI can be used, and returns null when it cannot, so callers
 * must handle a null result.
 */
package com.welbenex.etp.transaction.websocket;

import java.lang.annotation.Annotation;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;

/**
 * Static helper methods for CDI.
 */
public class ApplicationContextHelper {
	
	public static TerminalWebSocketServer getTerminalWebSocketServerInstance() {
		TerminalWebSocketServer t = null;
        BeanManager bm = getBeanManager();
        if (bm != null) {
        	// select with no qualifiers asks CDI for the default bean of that class.
        	t = CDI.current().select(TerminalWebSocketServer.class, new Annotation[0]).get();
        }
		return t;
	}

	/**
	 * Returns null, after logging a warning, when the CDI API class cannot be loaded or no CDI
	 * container is current; the getters take null to mean no CDI.
	 */
	private static BeanManager getBeanManager() {
		BeanManager bm = null;
		try {
	        Class.forName("javax.enterprise.inject.spi.CDI");
	        bm = CDI.current().getBeanManager();
	    } catch (ClassNotFoundException e) {
	        Logger.getLogger(ApplicationContextHelper.class.getName()).log(Level.WARNING,
	                "CDI is not available.  It is required for CICS START with TRANID feature.");
	    } catch (IllegalStateException f) {
	    	Logger.getLogger(ApplicationContextHelper.class.getName()).log(Level.WARNING,
	                "CDI illegal state.  It is required for CICS START with TRANID feature.");
	    }
		return bm;
	}

	public static TerminalWebSocketSessionHandler getWebsocketSessionHandler() {
		TerminalWebSocketSessionHandler r = null;
		BeanManager bm = getBeanManager();
		if (bm != null) {
			r = CDI.current().select(TerminalWebSocketSessionHandler.class, new Annotation[0]).get();
		}
		return r;
	}
}
