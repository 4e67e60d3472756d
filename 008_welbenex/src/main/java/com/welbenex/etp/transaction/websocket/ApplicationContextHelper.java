/*
 * Gives code outside CDI management a way to fetch the CDI-managed websocket server and session
 * handler beans. Each public getter first calls getBeanManager, which checks that the CDI API and
 * a current container are present, and only then selects the bean. When CDI is absent or not
 * usable, a warning is logged and the getter returns null, so callers must handle null.
 */
package com.welbenex.etp.transaction.websocket;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;

/**
 * Looks up CDI beans from code that is not managed by CDI.
 */
public class ApplicationContextHelper {

    public static TerminalWebSocketServer getTerminalWebSocketServerInstance() {
        TerminalWebSocketServer ws = null;
        
        BeanManager bm = getBeanManager();
        if (bm != null) {
            ws = CDI.current().select(TerminalWebSocketServer.class).get();
        }
        
        return ws;
    }
    
    private static BeanManager getBeanManager() {
        BeanManager bm = null;
        try {
            // Loading the class by name turns a missing CDI API into a caught
            // ClassNotFoundException, so the method returns null instead of failing on the next
            // line.
            Class.forName("javax.enterprise.inject.spi.CDI"); // Need this to avoid CDI dependency for CICS
            bm = CDI.current().getBeanManager();
        } catch (ClassNotFoundException e) {
            Logger.getLogger(ApplicationContextHelper.class.getName()).log(Level.WARNING, "CDI is not available.  It is required for CICS START with TRANID feature.");
        } catch (IllegalStateException e) {
            // CDI.current() throws IllegalStateException when no container is available. The
            // result then stays null, and both getters skip the bean lookup.
            Logger.getLogger(ApplicationContextHelper.class.getName()).log(Level.WARNING, "CDI illegal state.  It is required for CICS START with TRANID feature.");
        }
        
        return bm;
    }

    public static TerminalWebSocketSessionHandler getWebsocketSessionHandler() {
        TerminalWebSocketSessionHandler wsh = null;
        
        BeanManager bm = getBeanManager();
        if (bm != null) {
            wsh = CDI.current().select(TerminalWebSocketSessionHandler.class).get();
        }
        
        return wsh;
    }
}
