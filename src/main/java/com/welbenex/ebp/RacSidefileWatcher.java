/*
 * Runs as an initiator thread that, at each poll interval, asks the global RAC lookup to reload
 * its sidefile when sidefile use is enabled and the file has changed. It stops when the lookup
 * reports the watcher disabled, when the initiator is set to STOP or STOPPING, when its stop date
 * passes, or when interrupted. Its lifetime starts now and ends five years ahead, and its ids come
 * from the shared initiator id pool. It is never saved and does nothing on removal.
 */
package com.welbenex.ebp;

import com.welbenex.ecc.RAC;

import java.util.Calendar;
import java.util.Date;

public class RacSidefileWatcher extends Initiator {
	
	private RacSidefileWatcher() {
 		
		super ("SIDEFILE-WATCHER",new Date(),getNextYear());
		this.initState = Initiator.State.CLEANING;	
		
	}	
	
	private static Date getNextYear () {
		final Calendar cal = Calendar.getInstance();
		// Despite the method name, the stop date is five years ahead, not one.
		cal.add(Calendar.YEAR,5);
		return cal.getTime();
	}

	@Override
	public Integer acquireInitiatorId () {
		return EBP.acquireId(
				"Initiator",
				EBP.InitiatorAtomicID,
				EBP.InitiatorUniqueIDs);
	}
	
	public static RacSidefileWatcher getRacSidefileWatcher () {
		return new RacSidefileWatcher();
	}

	@Override
	public void run() {

 		EBP.log(true,"HCI001I",new Object[]{"RAC sidefile watcher thread started"});
 		
		while ( true ) {

			try {
				// Get poll interval from configuration (default 60 seconds)
				int pollIntervalSeconds = 60;
				if (RAC.GlobalRACLookup != null) {
					pollIntervalSeconds = RAC.GlobalRACLookup.getRacSidefileWatcherPollInterval();
				}
				// The interval is reread on every cycle, so a changed setting applies from the
				// next sleep; the long literal keeps 60 seconds as 60000 ms in long arithmetic.
				Thread.sleep(pollIntervalSeconds * 1000L);
				
				if (RAC.GlobalRACLookup != null) {
					// Check if RAC sidefile watcher is disabled
					// If disabled, stop the thread completely
					if (!RAC.GlobalRACLookup.isRacSidefileWatcherEnabled()) {
						EBP.log(true,"HCI001I",new Object[]{"RAC sidefile watcher disabled, stopping thread"});
						break;
					}
					
					// Check sidefile modifications only if enabled
					// If disabled, loop continues waiting for enable/disable flag changes
					if (RAC.GlobalRACLookup.isRacSidefileEnabled()) {
						RAC.GlobalRACLookup.checkAndReloadSidefileIfModified();
					}
				}
			} catch (InterruptedException e) {
				// Restoring the interrupt flag lets code after run see that the thread was
				// interrupted.
				Thread.currentThread().interrupt();
				break;
			} catch (Exception e) {
		 		// Any other failure is only logged and the loop goes on to the next poll.
		 		EBP.log(true,"HCI001E",new Object[]{"RAC sidefile watcher encountered an issue: "+e.getMessage()});
			}
            
			// Check initiator termination conditions
			if (	initState == Initiator.State.STOP || 
					initState == Initiator.State.STOPPING ||
					!initStopAt.after(new Date()) ||
					Thread.currentThread().isInterrupted()	) {
				break;
			}
            
		}
		
 		EBP.log(true,"HCI001I",new Object[]{"RAC sidefile watcher thread stopped"});
		
	}	
	
	
	@Override
	public synchronized boolean save () {
		// Returning false keeps this watcher out of persisted initiator state.
		return false;
	}

	@Override
	public void nowRemoved() {}
    
    
    
}
