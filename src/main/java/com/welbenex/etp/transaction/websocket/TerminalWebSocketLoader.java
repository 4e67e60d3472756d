/*
 * Runs when the web application starts: it checks that a WebSocket API is present, then builds the
 * RAC from the context's init parameters and stores it in SecurityJAAS.OurRAC. A missing WebSocket
 * API only logs a warning, and startup still goes on. Nothing is done on shutdown.
 */
package com.welbenex.etp.transaction.websocket;

import com.welbenex.ecc.RACFactory;
import com.welbenex.etp.transaction.security.SecurityJAAS;

import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class TerminalWebSocketLoader implements ServletContextListener {
	
	@Override
	public void contextInitialized(ServletContextEvent event) {
		validaWebSocketSupport(event.getServletContext());
		setupRAC(event.getServletContext());
		setupThreadExecutorService(event.getServletContext());
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// OK - Do Nothing
	}
	
    private void validaWebSocketSupport(ServletContext sc) {
        try {
            // Loading this class only tests that it is present; the class itself is not used.
            Class.forName("javax.websocket.server.ServerEndpointConfig");
        } catch (ClassNotFoundException e) {
            Logger.getLogger(TerminalWebSocketLoader.class.getName()).log(Level.WARNING,
                    "No websocket implementation available.  It is required for CICS START with TRANID feature.");
        } catch (Exception e) {
            Logger.getLogger(TerminalWebSocketLoader.class.getName()).log(Level.SEVERE, null, e);
        }
    }

	/**
	 * Every init parameter is copied into one Properties object. rac.class and rac.classpath
	 * choose the RAC through RACFactory, and the same properties are passed to its Setup. A null
	 * context skips all of this and leaves OurRAC unchanged.
	 */
	private void setupRAC(ServletContext sc) {
		if (sc != null) {
			Enumeration<String> e = sc.getInitParameterNames();
			Properties props = new Properties();
		    while(e.hasMoreElements()) {
		    	String name = e.nextElement();
		        String value = sc.getInitParameter(name);
		        props.put(name, value);
		    }
		    SecurityJAAS.OurRAC = RACFactory.getRAC(props.getProperty("rac.class"), props.getProperty("rac.classpath"));
	    	if (SecurityJAAS.OurRAC != null) {
		    	if (SecurityJAAS.OurRAC.Setup(props)) {
		    		Logger.getLogger(TerminalWebSocketLoader.class.getName()).log(Level.INFO, 
		                    "RAC not enabled");
		    	}
	    	}
		}
	}
	
	private void setupThreadExecutorService(ServletContext sc) {
	}

}
