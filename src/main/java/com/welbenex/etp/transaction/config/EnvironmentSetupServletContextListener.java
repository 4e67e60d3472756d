/*
 * Sets up and tears down the transaction environment when the web application starts and stops.
 * Startup loads deploy properties from a config server or the servlet context, checks for
 * websocket classes, starts the orphaned-terminal cleanup task and sets up the RAC. It then runs
 * the pi PLT programs, applies the Bignum flavor and registers an HttpSessionCollector. Shutdown
 * runs the sd PLT programs, stops the cleanup task and TimeoutMonitor, and then tears down the
 * RAC. Both entry points are static, synchronized and guarded by public flags, so each body runs
 * at most once while its flag stays set.
 */
package com.welbenex.etp.transaction.config;

import com.welbenex.ecc.RAC;
import com.welbenex.ecc.RACFactory;
import com.welbenex.ecc.RACLookup;
import com.welbenex.ecs.exec.BignumFlavor;
import com.welbenex.ecs.exec.BignumUtils;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.etp.transaction.presentation.HTMLServletEnvironment;
import com.welbenex.etp.transaction.presentation.TimeoutMonitor;
import com.welbenex.etp.transaction.security.SecurityJAAS;
import com.welbenex.etp.transaction.services.TransactionEnvironment;
import com.welbenex.etp.transaction.websocket.HttpSessionCollector;
import com.welbenex.etp.transaction.websocket.OrphanedTerminalCleanupTask;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class EnvironmentSetupServletContextListener implements ServletContextListener
{
    private static Logger logger = Logger.getLogger(EnvironmentSetupServletContextListener.class.getName());

    /**
     * Each flag is set at the start of its guarded block, not the end, so a failure partway
     * through still blocks a second attempt.
     */
    public static boolean alreadySetup = false;
    public static boolean alreadyShutdown = false;

    /**
     * Fallback config server base, used when a profile is given but no URI is.
     */
    private static String DEFAULT_SPRING_CLOUD_CONFIG_URI = "http://localhost:8888";
    private static String DEFAULT_SPRING_PROFILES_ACTIVE = "DEFAULT";


    @Override
    public void contextDestroyed(ServletContextEvent sce)
    {
        environmentShutdown(sce);
    }

    @Override
    public void contextInitialized(ServletContextEvent sce)
    {
        environmentStartup(sce);
    }


    /**
     * Each stage has its own handler, so a failure in one still lets the next run; the RAC
     * teardown runs last and only when a RAC was created.
     */
    public static synchronized void environmentShutdown(ServletContextEvent servletContextEvent)
    {
        if (alreadyShutdown == false)
        {
            logger.log(Level.INFO, "environmentShutdown");

            alreadyShutdown = true;

            // Run CICS PLTSD programs when shutting down application
            try {
                runPLT("sd", servletContextEvent.getServletContext());
            } catch (RuntimeException e) {
                // Continue so the cleanup task, TimeoutMonitor and RAC are still shut down
                logger.log(Level.SEVERE, "PLTSD programs failed during shutdown", e);
            }

            // Properly shutdown the OrphanedTerminalCleanupTask thread
            try {
                OrphanedTerminalCleanupTask orphanedCleanupTask = OrphanedTerminalCleanupTask.getInstance();
                // The elapsed time covers only the shutdown call, and isShutdownComplete decides
                // whether the result is logged as info or as a warning.
                long startTime = System.currentTimeMillis();
                orphanedCleanupTask.shutdown();
                long elapsed = System.currentTimeMillis() - startTime;
                if (orphanedCleanupTask.isShutdownComplete()) {
                    logger.info("OrphanedTerminalCleanupTask shutdown completed successfully in " + elapsed + "ms");
                } else {
                    logger.log(Level.WARNING, "OrphanedTerminalCleanupTask shutdown completed but may not be fully terminated (took " + elapsed + "ms)");
                }
            } catch (Exception e) {
                // Catch any exception to ensure TimeoutMonitor shutdown is attempted
                logger.log(Level.SEVERE, "Error shutting down OrphanedTerminalCleanupTask - this may cause thread leaks", e);
            }

            // Properly shutdown the TimeoutMonitor thread
            try {
                // Diagnostics are captured before shutdown, so the log shows the monitor's state
                // while it is still running.
                com.welbenex.etp.transaction.presentation.TimeoutMonitor timeoutMonitor =
                    com.welbenex.etp.transaction.presentation.TimeoutMonitor.getInstance();
                // Log diagnostics before shutdown
                logger.info("Pre-shutdown TimeoutMonitor state: " + timeoutMonitor.getCompactDiagnostics());
                long startTime = System.currentTimeMillis();

                timeoutMonitor.shutdown();

                long elapsed = System.currentTimeMillis() - startTime;
                if (timeoutMonitor.isShutdownComplete()) {
                    logger.info("TimeoutMonitor shutdown completed successfully in " + elapsed + "ms");
                } else {
                    logger.log(Level.WARNING, "TimeoutMonitor shutdown completed but may not be fully terminated (took " + elapsed + "ms)");
                }
            } catch (Exception e) {
                // Catch any exception to ensure we log it properly
                logger.log(Level.SEVERE, "Error shutting down TimeoutMonitor - this may cause thread leaks", e);
            }

            if (SecurityJAAS.OurRAC != null)
            {
                SecurityJAAS.OurRAC.TearDown();
            }
        }
    }

    /**
     * Order matters here: deploy properties are loaded before setupRAC, runPLT and
     * populateSettings read them, and the RAC exists before the pi PLT programs run.
     */
    public static synchronized void environmentStartup(ServletContextEvent servletContextEvent)
    {
        if (alreadySetup == false)
        {
            logger.log(Level.INFO, "environmentStartup");

            alreadySetup = true;

            ServletContext servletContext = servletContextEvent.getServletContext();

            setupLogging();

            setupConfigurationProperties(servletContext);

            validateWebSocketSupport(servletContext);

            HttpSessionCollector.initTerminalIds();

            // Start the orphaned terminal cleanup task
            com.welbenex.etp.transaction.websocket.OrphanedTerminalCleanupTask.getInstance().start();

            setupRAC(servletContext);

            runPLT("pi", servletContext);

            populateSettings();

            setupThreadExecutorService(servletContext);

            // The context attribute records the registered collector, so a second startup path
            // does not add another listener.
            if (servletContext.getAttribute("registeredHttpSessionCollector") == null)
            {
                logger.log(Level.INFO, "setting up sessioncollector");
                HttpSessionCollector hsc = new HttpSessionCollector();
                servletContext.addListener(hsc);
                servletContext.setAttribute("registeredHttpSessionCollector", hsc);
            }
        }
    }

    private static void setupLogging()
    {
        LogSetup.checkLog4jBridge();
    }

    /**
     * Profile and URI come from environment variables first, then from system properties. With
     * profile prod and no URI set, the URL is the default base plus /deploy-prod.properties.
     */
    private static void setupConfigurationProperties(ServletContext pServletContext)
    {
        boolean rc = false;

        String profiles = System.getenv("HC_SPRING_PROFILES_ACTIVE");
        if (profiles == null)
        {
            profiles = System.getProperty("hc.spring.profiles.active");
        }

        if (profiles != null)
        {
            String springCloudConfigUri = System.getenv("HC_SPRING_CLOUD_CONFIG_URI");
            if (springCloudConfigUri == null)
            {
                springCloudConfigUri = System.getProperty("hc.spring.cloud.config.uri");
            }

            try
            {
                String uriBuf = (springCloudConfigUri == null ? DEFAULT_SPRING_CLOUD_CONFIG_URI : springCloudConfigUri) + "/deploy-" + profiles + ".properties";

                URL url = new URL(uriBuf);
                InputStream is = url.openConnection().getInputStream();

                HTMLServletEnvironment.init(is);

                rc = true;
            }
            catch (IOException e)
            {
                // A read failure is logged, and initialization falls through to the servlet
                // context.
                logger.log(Level.SEVERE, e.getMessage());
            }
        }

        // If the URL can't be read, initialize from the servlet context
        if (!rc)
        {
            // Used when no profile is set or the properties could not be read from the URL.
            HTMLServletEnvironment.init(pServletContext);
        }
    }

    private static void populateSettings()
    {
        String bignumFlavorStr = null;

        try
        {
            // Any failure while reading BignumFlavor is treated as unset, which falls back to
            // BignumUtils.init.
            bignumFlavorStr = (String)HTMLServletEnvironment.getDeployProperty("BignumFlavor");
        }
        catch (Exception e)
        {
        }

        if (bignumFlavorStr != null)
        {
            BignumUtils.setDefaultBignumFlavor(BignumFlavor.fromString(bignumFlavorStr));
        }
        else
        {
            BignumUtils.init();
        }
    }

    private static void validateWebSocketSupport(ServletContext servletContext)
    {
        try
        {
            // Only probes whether the websocket API class can be loaded; a missing class is logged
            // at info level and startup goes on.
            Class.forName("javax.websocket.server.ServerEndpointConfig");
        }
        catch (ClassNotFoundException cnfException)
        {
            logger.log(Level.INFO, "No websocket implementation available for javax.websocket.server.ServerEndpointConfig.  It is required for CICS START with TRANID feature.");
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, null, e);
        }
    }

    private static void setupRAC(ServletContext servletContext)
    {
        // Look for RAC classname config parameter
        if (servletContext != null)
        {
            // Each init parameter name becomes a RAC property, and a deploy property of the same
            // name takes priority over the init parameter's value.
            Enumeration<String> namesEnum = servletContext.getInitParameterNames();

            Properties racProperties = new Properties();
            while (namesEnum.hasMoreElements())
            {
                String key = namesEnum.nextElement();
                String value = (String)HTMLServletEnvironment.getDeployProperty(key);
                if (value == null)
                {
                    value = servletContext.getInitParameter(key);
                }
                racProperties.put(key, value);
            }

            // rac.class and rac.classpath choose the implementation. A false Setup is only logged:
            // the object stays in SecurityJAAS.OurRAC and is still registered below.
            SecurityJAAS.OurRAC = RACFactory.getRAC(racProperties.getProperty("rac.class"), racProperties.getProperty("rac.classpath"));
            if ((SecurityJAAS.OurRAC == null) || (SecurityJAAS.OurRAC.Setup(racProperties) == false))
            {
                logger.log(Level.INFO, "RAC not enabled");
            }

            if ((SecurityJAAS.OurRAC != null) && (SecurityJAAS.OurRAC instanceof RAC))
            {
                RAC rac = (RAC)SecurityJAAS.OurRAC;

                MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
                try
                {
                    // Registration uses a fixed ObjectName, and any registration exception, such
                    // as a name already registered, is ignored.
                    platformMBeanServer.registerMBean(rac, new ObjectName("com.welbenex.ecc:type=RAC"));
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    private static void setupThreadExecutorService(ServletContext servletContext)
    {
    }

    /**
     * Links the programs listed in the deploy properties plt.&lt;whichPLT&gt;.1, .2, ...
     * under transaction CPLT.
     */
    private static void runPLT(String whichPLT,
                               ServletContext servletContext)
    {
        try
        {
            // The prefix is lowercased, so "sd" and "SD" read the same keys.
            List<String> startupPlt = findPropertiesSequence("plt." + whichPLT.toLowerCase() + ".");
            if (startupPlt.size() > 0)
            {
                String transactionId = "CPLT";
                // All programs share one CPLT environment and ProgramManager and are linked one
                // after another in property order. A name that resolves to no program is skipped,
                // though the logged count still includes it.
                TransactionEnvironment env = TransactionEnvironment.buildServletTransactionEnvironment(null, transactionId, null, servletContext);
                ProgramManager programManager = new ProgramManager();

                for (String program : startupPlt)
                {
                    Program p = programManager.getProgram(transactionId, program, env);
                    if (p != null)
                    {
                        logger.log(Level.INFO, "Running program " + p.getProgramName() + ".");
                        p.link();
                    }
                }

                logger.log(Level.INFO, "PLT" + whichPLT.toUpperCase() + " " + startupPlt.size() + " programs started by executor.");
            }
            else
            {
                logger.log(Level.INFO, "PLT" + whichPLT.toUpperCase() + " NO programs configured for executor.");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);

            // Any failure stops the remaining programs and is rethrown unchecked;
            // environmentShutdown catches it, while environmentStartup lets it propagate.
            throw new RuntimeException(e);
        }
        finally
        {
            // RACLookup.release runs whether the programs succeed or fail.
            RACLookup.release();
        }
    }


    /**
     * Reads prefix+1, prefix+2, and so on, until the first missing or blank value. With
     * plt.pi.1=A, plt.pi.2=B and no plt.pi.3 the result is [A, B]; a gap ends the list, so
     * plt.pi.4 is never read.
     */
    private static List<String> findPropertiesSequence(String startsWith)
    {
        List<String> retList = new ArrayList<String>();
        boolean done = false;

        int index = 1;
        while (!done)
        {
            String value = (String)HTMLServletEnvironment.getDeployProperty(startsWith + index);
            if ((value == null) || (value.trim().equals("")))
            {
                done = true;
            }
            else
            {
                retList.add(value);
            }

            index++;
        }

        return (retList);
    }
}
