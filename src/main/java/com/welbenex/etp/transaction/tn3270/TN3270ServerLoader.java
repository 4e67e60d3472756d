/*
 * Starts the TN3270 server when the web application starts and shuts it down again when the
 * application stops. If the "external_tn3270" init parameter is present, it launches the server in
 * a separate java process. Otherwise it calls TMServer.etpInit on its own thread inside the
 * container. Either way, the work happens on a new thread that is published as a context
 * attribute. The thread and the child process are kept in fields so that contextDestroyed can shut
 * them down.
 */
package com.welbenex.etp.transaction.tn3270;

import com.welbenex.etp.transaction.tn3270.server.TMServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class TN3270ServerLoader implements ServletContextListener {
    
	private static final Logger LOG = Logger.getLogger(TN3270ServerLoader.class.getName());
    
    private Thread serverAdminThread=null;
    private Process process=null;

    public void contextInitialized(final ServletContextEvent servletContextEvent) {
    	final ServletContext sc = servletContextEvent.getServletContext();
        // Only the presence of the init parameter is checked, not its value, so even an empty
        // value selects the external process.
        if (sc.getInitParameter("external_tn3270") != null) {
            
            // Parse out the directory of the deploy.properties file
            URL deployPropertiesUrl = TN3270ServerLoader.class.getClassLoader().getResource("deploy.properties");
            // URI.create(...).getPath() decodes escapes such as %20 in the URL path, so File
            // receives the real directory name rather than the encoded one.
            final String filePath = URI.create(deployPropertiesUrl.getPath()).getPath();
            final File file = new File(filePath);
            // Putting this directory on the child classpath lets the child JVM find
            // deploy.properties as a resource, as this class did.
            final String deploydirstring = file.getParentFile().getAbsolutePath();
            
            // Parse out the directory of the etrans JAR
            URL codeSourceUrl = TN3270ServerLoader.class.getProtectionDomain().getCodeSource().getLocation();
            final String classPath = URI.create(codeSourceUrl.getPath()).getPath();
            final File etrans_jar = new File(classPath);
            // The code source location is the JAR or folder that loaded this class, and the other
            // JARs are looked up beside it.
            final File codedir = etrans_jar.getParentFile();
            final String codedirstring = codedir.getAbsolutePath();
            final String etransdir = codedirstring + File.separator + "etrans.jar";
            final String ecobol_jar = codedirstring + File.separator + "ecobol.jar";
            final String javaee_jar = codedirstring + File.separator + "javaee-api-7.0.jar";
            // Example on Unix: with deploy dir /app/conf and code dir /app/lib, this gives
            // /app/conf:/app/lib/etrans.jar:/app/lib/ecobol.jar:/app/lib/javaee-api-7.0.jar.
            String classpath = deploydirstring + File.pathSeparator + etransdir + File.pathSeparator + ecobol_jar + File.pathSeparator + javaee_jar;
            
            final List<String> cmds = new ArrayList<String>();
            cmds.add("java");
            cmds.add("-cp");
            cmds.add(classpath);
            cmds.add("com.welbenex.etp.transaction.tn3270.server.TMServer");
            cmds.add("external_tn3270");
            System.out.println("cmd=" + cmds);
    
            serverAdminThread = new Thread(){
                @Override
               public void run() {
                    // The thread only launches the process and then ends, while the child process
                    // keeps running independently.
                    ProcessBuilder pb = new ProcessBuilder(cmds);
            		try {
            			// Redirect the output to this process's output
                        pb.inheritIO();
            			// If start throws, process stays null and contextDestroyed skips
            			// destroying it.
            			process=pb.start();
            		} catch (IOException e) {
            			LOG.log(Level.WARNING, "TN3270ServerLoader: failed to start external TN3270 server process", e);
            		};
                }
              };
        } else {
            serverAdminThread = new Thread(){
                @Override
                public void run() {
                    // Running etpInit on a separate thread lets contextInitialized return without
                    // waiting for the server.
                    TMServer.etpInit(sc);
                }
              };
        }
        
        // Stored under this name so other code holding the ServletContext can reach the server
        // thread.
        sc.setAttribute("TN3270ServAdminThread", serverAdminThread);
        
        serverAdminThread.start();

    }

    public void contextDestroyed(ServletContextEvent servletContextEvent) {
    	// Any failure is logged and not rethrown, so the container can go on undeploying.
    	try {
    		if (process != null)
    			process.destroy();
    		serverAdminThread.stop();
    	} catch(Exception e) {
    		LOG.log(Level.WARNING, "TN3270ServerLoader.contextDestroyed(): error during shutdown", e);
    	}
    }
}
