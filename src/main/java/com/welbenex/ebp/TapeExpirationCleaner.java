package com.welbenex.ebp;

import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.TapeDatasetDTO;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * TapeExpirationCleaner - Initiator that runs daily to delete expired tape volumes
 * 
 * This thread runs every 24 hours starting at midnight and checks all tape dataset
 * directories. For each volume, it reads the DCB file to find the expdt field and
 * deletes the volume if the expiration date has passed. Empty datasets are also deleted.
 */
public class TapeExpirationCleaner extends Initiator {
    
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledTask;
    
    private TapeExpirationCleaner() {
        // The stop time is five years from now, per getNextYear, after which both the wait loop
        // and the scheduled task end.
        super("TAPE_EXPIRATION_CLEANER", new Date(), getNextYear());
        this.initState = Initiator.State.CLEANING;
    }
    
    private static Date getNextYear() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, 5);
        return cal.getTime();
    }
    
    @Override
    public Integer acquireInitiatorId() {
        return EBP.acquireId("Initiator", EBP.InitiatorAtomicID, EBP.InitiatorUniqueIDs);
    }
    
    /**
     * Create and return a new TapeExpirationCleaner instance
     */
    public static TapeExpirationCleaner getTapeExpirationCleaner() {
        // Each call builds a new instance with its own five-year window.
        return new TapeExpirationCleaner();
    }
    
    /**
     * Calculate seconds until next midnight
     */
    private long calculateDelayToMidnight() {
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime nextMidnight = now.toLocalDate()
            .plusDays(1)
            .atStartOfDay(now.getZone());
        // getSeconds drops the fractional part; at 22:30:15.7 this returns 5385 (1h29m45s).
        // atStartOfDay is given the zone so the next midnight is taken in local time.
        return Duration.between(now, nextMidnight).getSeconds();
    }
    
    @Override
    public void run() {
        // Check if tape retention is enabled
        if (!EBPConfig.hasTapeRetention()) {
            // Returns before any scheduler is created, so stopScheduler has nothing to stop.
            return; // Don't start if feature is disabled
        }
        
        EBP.log(false, "HCI001I", new Object[]{"Tape expiration cleaner thread started"});
        
        // Create scheduled executor with a daemon worker thread
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "TapeExpirationCleaner-Worker");
            // A daemon worker does not keep the JVM alive on its own.
            t.setDaemon(true);
            return t;
        });
        
        // Calculate initial delay to midnight
        long initialDelaySeconds = calculateDelayToMidnight();
        EBP.log(false, "HCI001I", new Object[]{"First tape cleanup scheduled in " + initialDelaySeconds + " seconds"});
        
        // Schedule task to run every 24 hours at midnight
        scheduledTask = scheduler.scheduleAtFixedRate(() -> {
            try {
                // Check if we should stop
                if (initState == Initiator.State.STOP || 
                    initState == Initiator.State.STOPPING ||
                    !initStopAt.after(new java.util.Date())) {
                    stopScheduler();
                    return;
                }
                
                // Perform tape expiration cleanup
                performCleanup();
                
            } catch (Exception e1) {
                // Catching here matters: an exception escaping a scheduleAtFixedRate task would
                // suppress every later run.
                EBP.log(true, "HCI001E", new Object[]{"Tape expiration cleaner encountered an issue: " + e1.getMessage()});
            }
        }, initialDelaySeconds, TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
        
        // Keep the thread alive until stopAt time or stop is requested
        try {
            while (initState != Initiator.State.STOP && 
                   initState != Initiator.State.STOPPING &&
                   initStopAt.after(new Date()) &&
                   !Thread.currentThread().isInterrupted()) {
                // A stop request or passed stop time is noticed up to 60 seconds late.
                Thread.sleep(60000); // Check every minute
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        } finally {
            // The scheduler is shut down on every exit path, including interruption.
            stopScheduler();
        }
        
        EBP.log(false, "HCI001I", new Object[]{"Tape expiration cleaner thread stopped"});
    }
    
    /**
     * Stop the scheduler if it's running
     */
    private void stopScheduler() {
        if (scheduledTask != null && !scheduledTask.isCancelled()) {
            // cancel(false) lets a cleanup already in progress finish instead of interrupting it.
            scheduledTask.cancel(false);
        }
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            try {
                // Gives an in-progress cleanup up to 30 seconds before forcing shutdown.
                if (!scheduler.awaitTermination(30, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Perform the actual tape expiration cleanup
     * Checks every dataset directory in the tape libraries; the database is only
     * consulted to note datasets it doesn't know
     */
    private void performCleanup() {
        EBP.log(false, "HCI001I", new Object[]{"Starting tape expiration cleanup"});
        
        LocalDate today = LocalDate.now();
        int deletedVolumes = 0;
        int deletedDatasets = 0;
        int errorCount = 0;
        int checkedCount = 0;
        
        try {
            // Query database for all tape datasets to identify which ones are managed
            java.util.Map<String, TapeDatasetDTO> knownDatasets = new java.util.HashMap<>();
            try {
                // The database map only decides what gets logged; every folder is scanned whether
                // or not the query succeeds or the instance is null.
                JobPersistenceDB persistenceDB = JobPersistenceDB.getInstance();
                if (persistenceDB != null) {
                    List<TapeDatasetDTO> datasets = persistenceDB.getAllDatasets();
                    for (TapeDatasetDTO dataset : datasets) {
                        // A duplicate dataset name keeps the last entry returned.
                        knownDatasets.put(dataset.getDatasetName(), dataset);
                    }
                    EBP.log(false, "HCI001I", new Object[]{"Found " + knownDatasets.size() + " tape datasets in database"});
                }
            } catch (Exception e) {
                // A database failure does not stop the folder scan.
                EBP.log(true, "HCI001W", new Object[]{"Could not query database for tape datasets, will check all folders: " + e.getMessage()});
            }
            
            // Go through all tape library directories
            for (String tapeLib : EBPConfig.getEBPTapeLibs()) {
                File tapeLibDir = new File(tapeLib);
                if (!tapeLibDir.exists() || !tapeLibDir.isDirectory()) {
                    EBP.log(false, "HCI001W", new Object[]{"Tape library directory does not exist: " + tapeLib});
                    continue;
                }
                
                EBP.log(false, "HCI001I", new Object[]{"Checking tape library: " + tapeLib});
                
                // Get all dataset directories in this tape library
                File[] datasetDirs = tapeLibDir.listFiles();
                // listFiles returns null on an I/O error; the library is then skipped.
                if (datasetDirs == null) {
                    continue;
                }
                
                for (File datasetDir : datasetDirs) {
                    if (!datasetDir.isDirectory()) {
                        continue;
                    }
                    
                    String datasetName = datasetDir.getName();
                    // Counted even when processing the dataset later fails.
                    checkedCount++;
                    
                    // Check if this dataset is in our database
                    TapeDatasetDTO knownDataset = knownDatasets.get(datasetName);
                    if (knownDataset == null) {
                        EBP.log(false, "HCI001D", new Object[]{"Tape dataset not in database (using default retention): " + datasetName});
                    }
                    
                    try {
                        // Check each volume in this dataset
                        int volumesDeleted = checkAndDeleteExpiredVolumes(datasetDir, datasetName, today);
                        deletedVolumes += volumesDeleted;
                        
                        // Check if directory is now empty and delete it
                        if (volumesDeleted > 0 && isDirectoryEmpty(datasetDir)) {
                            if (deleteEmptyDataset(datasetDir, datasetName)) {
                                deletedDatasets++;
                                EBP.log(false, "HCI001I", new Object[]{"Deleted empty tape dataset directory: " + datasetName});
                            }
                        }
                        
                    } catch (Exception e) {
                        // Volume-level failures are caught inside checkAndDeleteExpiredVolumes and
                        // do not reach this counter.
                        errorCount++;
                        EBP.log(true, "HCI001E", new Object[]{"Error processing tape dataset " + datasetName + ": " + e.getMessage()});
                    }
                }
            }
            
            EBP.log(false, "HCI001I", new Object[]{"Tape expiration cleanup completed. " +
                "Checked: " + checkedCount + ", " +
                "Deleted volumes: " + deletedVolumes + ", " +
                "Deleted datasets: " + deletedDatasets + ", " +
                "Errors: " + errorCount});
            
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Fatal error during tape expiration cleanup: " + e.getMessage()});
        }
    }
    
    /**
     * Check all volumes in a dataset directory and delete any that have expired
     */
    private int checkAndDeleteExpiredVolumes(File datasetDir, String datasetName, LocalDate today) {
        int deletedCount = 0;
        File[] volumeFiles = datasetDir.listFiles();
        
        if (volumeFiles == null) {
            return 0;
        }
        
        for (File volumeFile : volumeFiles) {
            if (!volumeFile.isFile()) {
                continue; // Skip subdirectories
            }
            
            String volumeName = volumeFile.getName();
            
            try {
                // Try to read expiration date from DCB file
                if (isVolumeExpired(datasetDir, datasetName, volumeFile, volumeName, today)) {
                    // Volume has expired, delete it
                    if (deleteVolumeFile(datasetName, volumeFile, volumeName)) {
                        deletedCount++;
                        EBP.log(false, "HCI001I", new Object[]{"Deleted expired volume: " + datasetName + "/" + volumeName});
                    } else {
                        EBP.log(true, "HCI001E", new Object[]{"Failed to delete expired volume: " + datasetName + "/" + volumeName});
                    }
                }
            } catch (Exception e) {
                EBP.log(true, "HCI001E", new Object[]{"Error processing volume " + volumeName + " in dataset " + datasetName + ": " + e.getMessage()});
            }
        }
        
        return deletedCount;
    }
    
    /**
     * Check if a volume has expired by reading its DCB file
     */
    private boolean isVolumeExpired(File datasetDir, String datasetName, File volumeFile, String volumeName, LocalDate today) {
        try {
            // Load DCB for this volume using DCBFactory
            String volumeDCBName = datasetName + "." + volumeName;
            // The volume DCB is named datasetName.volumeName; deleteVolumeFile must use the same
            // form to reach the same DCB.
            DCB volumeDCB = DCBFactory.getInstance(volumeDCBName, volumeFile.getAbsolutePath(), false, true);
            volumeDCB.loadDCB(false);
            
            // Get expdt field from DCB
            String expdt = volumeDCB.getExpdt();
            
            // A volume with no expdt is never deleted by this cleaner.
            if (expdt == null || expdt.isEmpty()) {
                return false; // No expiration date, don't delete
            }
            
            // Parse the expiration date
            LocalDate expirationDate = LocalDate.parse(expdt, DATE_FORMAT);
            
            // Return true if today is on or after the expiration date
            return !expirationDate.isAfter(today);
            
        } catch (Exception e) {
            // If we can't read the expiration date, don't delete the volume
            EBP.log(true, "HCI001E", new Object[]{"Error reading DCB expiration for " + datasetName + "/" + volumeName + ": " + e.getMessage()});
            // Any failure to load or parse the DCB keeps the volume rather than risking deletion.
            return false;
        }
    }
    
    /**
     * Delete a volume file and its DCB file
     */
    private boolean deleteVolumeFile(String datasetName, File volumeFile, String volumeName) {
        try {
            // Delete DCB file
            String volumeDCBName = datasetName + "." + volumeName;
            DCB volumeDCB = DCBFactory.getInstance(volumeDCBName, volumeFile.getAbsolutePath(), false, true);
            // A DCB delete failure is logged and the data file is still deleted.
            volumeDCB.deleteDCB();
        } catch (Exception e) {
            // DCB might not exist, but continue with data file deletion
            EBP.log(true, "HCI001E", new Object[]{"Error deleting DCB for volume " + volumeName + ": " + e.getMessage()});
        }
        
        // Delete data file
        return volumeFile.delete();
    }
    
    /**
     * Check if a directory is empty (has no data files)
     */
    private boolean isDirectoryEmpty(File dir) {
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            // A null listing is treated as empty.
            return true;
        }
        
        // Check if there are any data files (non-directories)
        for (File file : files) {
            // Subdirectories do not count, so a directory holding only subdirectories is reported
            // empty.
            if (file.isFile()) {
                return false; // Found a data file, directory is not empty
            }
        }
        
        // Only subdirectories remain
        return true;
    }
    
    /**
     * Delete an empty dataset directory
     */
    private boolean deleteEmptyDataset(File datasetDir, String datasetName) {
        // Delete DCB file
        try {
            DCB datasetDCB = DCBFactory.getInstance(datasetName, datasetDir.getAbsolutePath(), false, true);
            datasetDCB.deleteDCB();
        } catch (Exception e) {
            // DCB might not exist, continue with directory deletion
            EBP.log(true, "HCI001E", new Object[]{"Error deleting dataset DCB for " + datasetName + ": " + e.getMessage()});
        }
        
        // Delete the directory
        boolean success = datasetDir.delete();
        
        // The database entry is removed only after the directory itself has been deleted.
        if (success) {
            // Try to delete from database (optional)
            try {
                JobPersistenceDB persistenceDB = JobPersistenceDB.getInstance();
                if (persistenceDB != null) {
                    persistenceDB.deleteDataset(datasetName);
                }
            } catch (Exception e) {
                // Database may not have this dataset or may not be available
                EBP.log(false, "HCI001D", new Object[]{"Note: Could not delete database entry for " + datasetName + ": " + e.getMessage()});
            }
        }
        
        return success;
    }
    
    /**
     * Save method - not used for this initiator
     */
    @Override
    public synchronized boolean save() {
        // This initiator doesn't need to be saved to the job queue
        return false;
    }
    
    /**
     * Clean up resources when removed
     */
    @Override
    public void nowRemoved() {
        // Stops the scheduler when the initiator is removed, even if run is still waiting.
        stopScheduler();
    }
}
