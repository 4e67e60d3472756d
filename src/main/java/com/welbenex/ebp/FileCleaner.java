/*
 * Runs as a long-lived Initiator named "CLEANER" that, once a minute, asks the file service to
 * purge clipboards older than an hour and backup files older than a day. The loop ends when the
 * inherited state becomes STOP or STOPPING, when the stop time passes, or when the thread is
 * interrupted.
 */
package com.welbenex.ebp;

import com.welbenex.api.impl.FileServiceImpl;
import com.welbenex.api.services.FileService;

import java.util.Calendar;
import java.util.Date;

public class FileCleaner extends Initiator {
	private FileService fileService = new FileServiceImpl();

	private FileCleaner() {
		super("CLEANER", new Date(), getNextYear());
		this.initState = Initiator.State.CLEANING;
	}

	private static Date getNextYear() {
		Calendar cal = Calendar.getInstance();
		// The stop time is five years after construction.
		cal.add(Calendar.YEAR, 5);
		return cal.getTime();
	}

	@Override
	public Integer acquireInitiatorId() {
		return EBP.acquireId("Initiator", EBP.InitiatorAtomicID, EBP.InitiatorUniqueIDs);
	}

	public static FileCleaner getFileCleaner() {
		return new FileCleaner();
	}

	@Override
	public void run() {
		do {
			try {
				// Sleeping before working means the first purge happens one minute after the
				// thread starts.
				Thread.sleep(60000);  //check every minute
				fileService.cleanupOldClipboards(60L * 60 * 1000);  // Age is longer than 1 hour 
				fileService.cleanupOldBackupFiles(24L * 60 * 60 * 1000);   // Age is longer than 1 day 
			} catch (InterruptedException e){
				// Restoring the interrupt flag keeps it visible to whoever runs this thread after
				// the loop exits.
				Thread.currentThread().interrupt();
				break;
			} catch (Exception e) {
				EBP.log(true, "HCI001E", new Object[] { "File cleaner encountered an issue " + e.getMessage() });
			}
		} while (initState != Initiator.State.STOP && initState != Initiator.State.STOPPING && initStopAt.after(new Date()) && !Thread.currentThread().isInterrupted());
		EBP.log(true, "HCI001E", new Object[] { "File cleaner thread stopped." });
	}

	@Override
	public synchronized boolean save() {
		// Reports false without storing anything.
		return false;
	}

	@Override
	public void nowRemoved() {
	}

}
