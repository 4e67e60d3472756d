/*
 * Runs at web application start. It first checks that a websocket API is on the classpath. It then
 * builds a security RAC from the servlet context init parameters and stores it in
 * SecurityJAAS.OurRAC. A missing websocket API only logs a warning and does not stop the RAC
 * setup. Shutdown does nothing.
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

/**
 * A class to run startup code when the web application starts.
 * 
 */
public class TerminalWebSocketLoader implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        validaWebSocketSupport(sce.getServletContext());
        setupRAC(sce.getServletContext());
        setupThreadExecutorService(sce.getServletContext());
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }

    private void validaWebSocketSupport(ServletContext servletContext) {
        // Make sure CICS START with TRANID support is present
        try {
            // Whether this class can be loaded by name serves as the test for websocket support.
            // When it is absent, only a warning is logged.
            Class.forName("javax.websocket.server.ServerEndpointConfig");
        } catch (ClassNotFoundException e) {
            Logger.getLogger(TerminalWebSocketLoader.class.getName()).log(Level.WARNING, "No websocket implementation available.  It is required for CICS START with TRANID feature.");
        } catch (Exception e) {
            Logger.getLogger(TerminalWebSocketLoader.class.getName()).log(Level.SEVERE, null, e);
        }        
    }

    private void setupRAC(ServletContext servletContext) {
        
        // Initialize our RAC
        if (servletContext != null) {
            // Every context init parameter is copied into one Properties object. It supplies
            // rac.class and rac.classpath to the factory and is then passed whole to Setup.
            Enumeration<String> params = servletContext.getInitParameterNames();
            Properties properties = new Properties();
            while (params.hasMoreElements()) {
                String param = params.nextElement();
                properties.put(param, servletContext.getInitParameter(param));
            }
            SecurityJAAS.OurRAC = RACFactory.getRAC(properties.getProperty("rac.class"), properties.getProperty("rac.classpath"));
            // Setup runs only when the factory returned a RAC. The info message is logged when
            // Setup returns true.
            if ((SecurityJAAS.OurRAC != null) && (SecurityJAAS.OurRAC.Setup(properties))){
                Logger.getLogger(TerminalWebSocketLoader.class.getName()).log(Level.INFO, "RAC not enabled");
            }
        }
    }

    private void setupThreadExecutorService(ServletContext servletContext) {
    }
}
