package com.welbenex.etp.transaction.websocket;

import com.welbenex.etp.transaction.presentation.HTMLServletEnvironment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton scheduled task that periodically scans for orphaned terminal IDs
 * and returns them to the available pool.
 * 
 * An orphaned terminal ID is one that has a session key in the HttpSessionCollector
 * maps but no corresponding valid HttpSession in the sessions map.
 * 
 * The cleanup interval is configured via the deploy.properties field
 * 'orphaned.terminal.cleanup.interval.seconds' with a default value of 30 seconds.
 */
public class OrphanedTerminalCleanupTask {

    private static final Logger LOGGER = Logger.getLogger(OrphanedTerminalCleanupTask.class.getName());
    
    private static final String CONFIG_KEY = "orphaned.terminal.cleanup.interval.seconds";
    private static final int DEFAULT_INTERVAL_SECONDS = 30;
    
    /**
     * Must stay volatile so the unlocked first check in getInstance never sees a partly built
     * instance.
     */
    private static volatile OrphanedTerminalCleanupTask instance;
    private static final Object instanceLock = new Object();
    
    private final ScheduledExecutorService scheduler;
    private final int intervalSeconds;
    private volatile boolean isShuttingDown = false;
    private volatile boolean isShutdownComplete = false;
    
    /**
     * Private constructor for singleton pattern.
     */
    private OrphanedTerminalCleanupTask() {
        // Read cleanup interval from deploy.properties, default to 30 seconds
        this.intervalSeconds = readConfiguredInterval();
        
        // Only create scheduler if interval is > 0 (not disabled)
        if (intervalSeconds > 0) {
            // One thread means runs never overlap. The thread is a daemon, so a missed shutdown
            // call does not keep the JVM alive.
            this.scheduler = Executors.newScheduledThreadPool(1, r -> {
                Thread thread = new Thread(r, "OrphanedTerminalCleanup-" + System.currentTimeMillis());
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY);
                return thread;
            });
            
            LOGGER.info("OrphanedTerminalCleanupTask initialized with " + intervalSeconds + " second interval");
        } else {
            this.scheduler = null;
            LOGGER.info("OrphanedTerminalCleanupTask disabled (interval=" + intervalSeconds + ")");
        }
    }
    
    /**
     * Read the cleanup interval from deploy.properties via HTMLServletEnvironment.
     * If not found or invalid, return the default of 30 seconds.
     * 
     * @return the interval in seconds
     */
    private int readConfiguredInterval() {
        try {
            Object configValue = HTMLServletEnvironment.getDeployProperty(CONFIG_KEY);
            
            if (configValue != null) {
                // Non-numeric text falls through to the catch and the default. Zero or a negative
                // number is returned as is, and the constructor treats it as disabled.
                int parsedValue = Integer.parseInt(configValue.toString().trim());
                LOGGER.info("Using configured cleanup interval: " + parsedValue + " seconds");
                return parsedValue;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, 
                      "Error reading " + CONFIG_KEY + " from deploy.properties, using default: " + DEFAULT_INTERVAL_SECONDS, e);
        }
        
        LOGGER.info("Using default cleanup interval: " + DEFAULT_INTERVAL_SECONDS + " seconds");
        return DEFAULT_INTERVAL_SECONDS;
    }
    
    /**
     * Get the singleton instance of OrphanedTerminalCleanupTask.
     * Thread-safe lazy initialization.
     * 
     * @return the singleton instance
     */
    public static OrphanedTerminalCleanupTask getInstance() {
        // The config is read only once, when the instance is first created, so a changed interval
        // needs a new JVM.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new OrphanedTerminalCleanupTask();
                }
            }
        }
        return instance;
    }
    
    /**
     * Start the scheduled cleanup task.
     * Does nothing if the task is disabled or already shutting down.
     */
    public void start() {
        if (scheduler == null) {
            LOGGER.info("Cleanup task is disabled, not starting");
            return;
        }
        
        // After shutdown this instance can never be started again, and getInstance keeps returning
        // it.
        if (isShuttingDown) {
            LOGGER.warning("Cannot start cleanup task - already shutting down");
            return;
        }
        
        LOGGER.info("Starting orphaned terminal ID cleanup task (interval: " + intervalSeconds + " seconds)");
        
        // The first run waits a full interval. With 30 seconds, runs happen at 30, 60 and 90
        // seconds after start.
        scheduler.scheduleAtFixedRate(
            new CleanupRunnable(),
            intervalSeconds,  // Initial delay
            intervalSeconds,  // Period between executions
            TimeUnit.SECONDS
        );
    }
    
    /**
     * Gracefully shutdown the cleanup task and its scheduler.
     * 
     * Safe to call multiple times - subsequent calls are no-ops.
     * Waits up to 5 seconds for the scheduler to terminate gracefully.
     */
    public void shutdown() {
        // A disabled task has nothing to stop, so it reports complete at once.
        if (scheduler == null) {
            isShutdownComplete = true;
            return;
        }
        
        if (isShuttingDown) {
            LOGGER.warning("Cleanup task already shutting down");
            return;
        }
        
        isShuttingDown = true;
        
        try {
            LOGGER.info("Shutting down orphaned terminal cleanup task");
            
            // Request shutdown - allow currently running task to complete
            scheduler.shutdown();
            
            // Wait up to 5 seconds for graceful termination
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                LOGGER.warning("Cleanup task did not terminate in 5 seconds, forcing shutdown");
                scheduler.shutdownNow();
                
                // Wait another 5 seconds for forced termination
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    LOGGER.severe("Cleanup task did not terminate after forced shutdown");
                }
            }
            
            // This is set even when forced termination timed out, but not when interrupted.
            isShutdownComplete = true;
            LOGGER.info("Orphaned terminal cleanup task shutdown complete");
            
        } catch (InterruptedException e) {
            LOGGER.log(Level.WARNING, "Interrupted while shutting down cleanup task", e);
            scheduler.shutdownNow();
            // Restores the interrupt flag for the caller. isShutdownComplete stays false on this
            // path.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Check if the shutdown has been completed.
     * 
     * @return true if shutdown is complete, false otherwise
     */
    public boolean isShutdownComplete() {
        return isShutdownComplete;
    }
    
    /**
     * Get the configured cleanup interval in seconds.
     * 
     * @return the interval
     */
    public int getIntervalSeconds() {
        return intervalSeconds;
    }
    
    /**
     * Runnable implementation for the scheduled task.
     * This invokes HttpSessionCollector.cleanupOrphanedTerminalIds().
     */
    private static class CleanupRunnable implements Runnable {
        
        @Override
        public void run() {
            // scheduleAtFixedRate cancels all later runs if one run throws. Catching Exception
            // keeps the schedule alive, though an Error would still end it.
            try {
                int recovered = HttpSessionCollector.cleanupOrphanedTerminalIds();
                if (recovered > 0) {
                    // FINE is below the default INFO level, so routine results stay out of normal
                    // logs.
                    LOGGER.log(Level.FINE, "Scheduled cleanup recovered " + recovered + " orphaned terminal IDs");
                } else {
                    LOGGER.log(Level.FINE, "Scheduled cleanup found no orphaned terminal IDs");
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error during scheduled terminal ID cleanup", e);
                // Don't rethrow - we don't want the scheduler to stop
            }
        }
    }
}
