/*
 * Sweeps a shared map of named transaction queues and drops each entry whose queue reports itself
 * expired, as a Runnable meant to be run repeatedly. Removals go through the entry-set iterator,
 * each removal is logged at FINE and a total at INFO, and any exception is caught so a failed
 * sweep only logs a warning.
 */
package com.welbenex.etp.transaction.queue;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Periodic task that removes app TS queues (EXEC CICS WRITEQ TS) that have exceeded their
 * configured TTL (expiryIntervalMinutes).
 */
public class TSQueueCleanupTask implements Runnable {

    private static final Logger LOG = Logger.getLogger(TSQueueCleanupTask.class.getName());

    /**
     * Held by reference as passed in, so removals here show up for every holder of the same map.
     */
    private final ConcurrentHashMap<String, TransactionQueue> appQueues;

    public TSQueueCleanupTask(ConcurrentHashMap<String, TransactionQueue> appQueues) {
        this.appQueues = appQueues;
    }

    @Override
    public void run() {
        // A null or empty map ends the sweep at once, with nothing logged.
        if (appQueues == null || appQueues.isEmpty()) {
            return;
        }
        int removed = 0;
        try {
            Iterator<Map.Entry<String, TransactionQueue>> it = appQueues.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, TransactionQueue> entry = it.next();
                TransactionQueue queue = entry.getValue();
                // Null values are skipped, not removed.
                if (queue != null && queue.isExpired()) {
                    String queueName = entry.getKey();
                    // Removing through a ConcurrentHashMap entry-set iterator deletes the entry
                    // from the map itself; the key was read beforehand for the log line.
                    it.remove();
                    removed++;
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.fine("TTL expired: removed TS queue '" + queueName + "' (expiryInterval=" + queue.getExpiryIntervalMinutes() + " minutes)");
                    }
                }
            }
            if (removed > 0 && LOG.isLoggable(Level.INFO)) {
                LOG.info("TS queue TTL cleanup: removed " + removed + " expired queue(s)");
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error during TS queue TTL cleanup", e);
        }
    }
}
