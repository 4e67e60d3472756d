/*
 * Deletes aged regular files from the temporary spool and sort-work folders once a day. create
 * reads both folder paths plus the retention and run-hour settings from EBPConfig, returning null
 * when a setting is missing or invalid. start then schedules this object on its own single-thread
 * executor, first at the next occurrence of the configured hour and every 24 hours after that.
 * Each run compares file creation times against a cutoff of now minus the retention days, visiting
 * only each folder's direct children.
 */
package com.welbenex.ebp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Scheduled task that deletes files older than N days from temporary folders
 * at a configured time each day.
 *
 * Configuration properties:
 *   cleanup.retention.days=2
 *   cleanup.execution.hour=2  (0-23, hour in 24h format)
 */
public class EBPTempFolderCleaner implements Runnable {

    /**
     * Holds one or two paths, tempspool before hsort.tempdir; create never builds an instance with
     * this list empty.
     */
    private final List<String> folderPaths;
    private final int daysThreshold;
    /**
     * Local hour in the range 0-23, range-checked in create before construction.
     */
    private final int hourOfDay;
    /**
     * Created per instance; once stop shuts it down, the executor rejects further scheduling, so
     * start cannot be used again.
     */
    private final ScheduledExecutorService scheduler;

    private EBPTempFolderCleaner(List<String> folderPaths, int daysThreshold, int hourOfDay) {
        this.folderPaths = folderPaths;
        this.daysThreshold = daysThreshold;
        this.hourOfDay = hourOfDay;
        this.scheduler = Executors.newScheduledThreadPool(1);
    }

    /**
     * Creates a cleaner instance from configuration properties.
     * Returns null if properties are not configured.
     */
    public static EBPTempFolderCleaner create() {
        try {
            List<String> tmpFolders = new ArrayList<>();
            String tempSpool = EBPConfig.getPropertyString("tempspool");
            if (tempSpool != null) {
                tmpFolders.add(tempSpool);
            }
            String tempDir = EBPConfig.getPropertyString("hsort.tempdir");
            if (tempDir != null) {
                tmpFolders.add(tempDir);
            }

            String daysProperty = EBPConfig.getPropertyString("cleanup.retention.days");
            String hourProperty = EBPConfig.getPropertyString("cleanup.execution.hour");

            if (tmpFolders.isEmpty() || daysProperty == null || hourProperty == null) {
                return null;
            }

            // A non-numeric value throws NumberFormatException, which the catch below turns into a
            // logged error and a null result.
            int days = Integer.parseInt(daysProperty);
            int hour = Integer.parseInt(hourProperty);

            if (hour < 0 || hour > 23) {
                EBP.log(false, "HCI001E", new Object[] { "cleanup.execution.hour must be between 0-23, got: " + hour });
                return null;
            }

            return new EBPTempFolderCleaner(tmpFolders, days, hour);
        } catch (Exception e) {
            EBP.log(false, "HCI001E", new Object[] { "Could not initialize EBPTempFolderCleaner " + e.getMessage() });
            return null;
        }
    }

    /**
     * Starts the scheduled cleanup task.
     * Schedules daily execution at the configured hour.
     */
    public void start() {
        long initialDelay = calculateInitialDelay();
        scheduler.scheduleAtFixedRate(
            this,                          // Runnable to execute
            initialDelay,                  // Initial delay in seconds
            TimeUnit.DAYS.toSeconds(1),   // Repeat interval in seconds
            TimeUnit.SECONDS               // TimeUnit for intervals
        );
    }

    /**
     * Stops the scheduled cleanup task.
     */
    public void stop() {
        scheduler.shutdown();
    }

    @Override
    public void run() {
        try {
            // With a retention of 2 days, a run at 02:00 on day 10 deletes files created before
            // 02:00 on day 8; a retention of 0 makes every file created before the run eligible.
            long cutoffTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysThreshold);
            int totalDeleted = 0;

            for (String folderPath : folderPaths) {
                int deleted = cleanFolder(folderPath, cutoffTime);
                totalDeleted += deleted;
            }

            EBP.log(false, "HCI001I", new Object[] { "Cleanup complete. Total deleted: " + totalDeleted + " file(s)" });
        } catch (Exception e) {
            EBP.log(false, "HCI001E", new Object[] { "Cleanup failed: " + e.getMessage() });
        }
    }

    private int cleanFolder(String folderPath, long cutoffTime) {
        File folder = new File(folderPath);
        // A missing path or a non-directory path is skipped without the per-folder log line.
        if (!folder.exists() || !folder.isDirectory()) {
            return 0;
        }

        File[] files = folder.listFiles();
        // listFiles returns null on an I/O error, which is treated like an empty folder.
        if (files == null) {
            return 0;
        }

        int deleted = 0;
        for (File file : files) {
            // Subdirectories and their contents are left alone, and a failed delete is simply not
            // counted.
            if (file.isFile() && isOlderThanCutoff(file, cutoffTime)) {
                if (file.delete()) {
                    deleted++;
                }
            }
        }
        EBP.log(false, "HCI001I", new Object[] { "Cleaned " + folderPath + ": deleted " + deleted + " file(s)" });
        return deleted;
    }

    private boolean isOlderThanCutoff(File file, long cutoffTime) {
        try {
            // Age is judged by creation time, not last-modified time.
            BasicFileAttributes attrs = java.nio.file.Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            long creationTime = attrs.creationTime().toMillis();
            return creationTime < cutoffTime;
        } catch (Exception e) {
            // If we can't read attributes, don't delete
            return false;
        }
    }

    /**
     * Calculates delay in seconds until next scheduled execution time.
     */
    private long calculateInitialDelay() {
        // At 14:30 with hour 2, today's 02:00 has already passed, so the target becomes tomorrow's
        // 02:00 and the delay is 41,400 seconds; at 01:15 the delay would be 2,700 seconds.
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime nextRun = now
            .withHour(hourOfDay)
            .withMinute(0)
            .withSecond(0);

        // If current time is past the scheduled hour today, schedule for tomorrow
        if (now.compareTo(nextRun) >= 0) {
            nextRun = nextRun.plusDays(1);
        }

        // Both times are converted with the system zone, so the difference is the actual number of
        // elapsed seconds.
        return nextRun.atZone(java.time.ZoneId.systemDefault()).toEpochSecond() -
               now.atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
    }
}
