package com.welbenex.ebp;

import com.welbenex.persistence.JobPersistenceDB;

import java.io.PrintStream;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;

/**
 * Heartbeat initiator: every 5 minutes records this node as ACTIVE in the eBPPlex node table and
 * marks nodes that missed check-in as inactive.
 */
public class InitiatorNodeHealth extends Initiator {
	
	private InitiatorNodeHealth() {
		// Runs from now until five years ahead, so the stop-time check in the loop does not end it
		// in practice.
		super("NodeHealth", new Date(), getNextYear());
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

	public static InitiatorNodeHealth getInitiatorNodeHealth() {
		return new InitiatorNodeHealth();
	}
	
	@Override
	public void run() {
		// first, are we running with eBPPlex enabled? If not, ignore the rest of this exercise...
		if (!EBPConfig.isEBPPlexEnabled()) {
			return;
		}
		do {
			try {
				// 300000 ms is a 5 minute heartbeat; the inactive-node timeout must be longer than
				// this.
				Thread.sleep(300000);
		    	// update the node status
		    	updateNodeHealth();
			} catch (InterruptedException ie) {
				// terminate this thread
				Thread.currentThread().interrupt();
				break;
			} catch (Exception ee) {
				EBP.log(false, "HCI001E", new Object[] {"Initiator node health check encountered an issue "+ee.getMessage()});
			}
		} while (initState != Initiator.State.STOP && initState != Initiator.State.STOPPING && initStopAt.after(new Date()) && !Thread.currentThread().isInterrupted());
		EBP.log(false, "HCI001E", new Object[] {"Initiator node health check thread stopped."});
	}

	private boolean hasCheckedIfNodeIdExists = false;
    private synchronized void updateNodeHealth() {
    	// set heart beat in eBPPlex DB table
    	if ( EBPConfig.isEBPPlexEnabled() ) {
    		final JobPersistenceDB persistence = JobPersistenceDB.getInstance();
    		// The existence check is done only once; after that the record is assumed present and
    		// only updated.
    		if (hasCheckedIfNodeIdExists) {
        		// Update the existing node record with the last check in time
        		persistence.updateEbpNode(EBPConfig.getNodeID(), EBPVersionConfig.getPropertyString("buildversion"), "ACTIVE", new Date());
    		} else {
    			if (persistence.doesNodeExist(EBPConfig.getNodeID())) {
            		// Update the existing node record with the last check in time
            		persistence.updateEbpNode(EBPConfig.getNodeID(), EBPVersionConfig.getPropertyString("buildversion"), "ACTIVE", new Date());
    			} else {
            		// no, this is a new nodeId... create the new node record
            		persistence.createEbpNode(EBPConfig.getNodeID(), EBPVersionConfig.getPropertyString("buildversion"), new Date(), "ACTIVE");
    			}
        		// Set only after the create or update succeeds, so a failure retries the existence
        		// check next cycle.
        		hasCheckedIfNodeIdExists = true;
    		}
    		// check all nodes to see if they have missed their check in period, and mark them as inactive
    		persistence.setNodesToInactive();
    	}
    }
    
    /**
     * Marks this node inactive, releases its data locks, then sends the shutdown command to the
     * local Tomcat port; every failure is ignored.
     */
    public void stopNode() {
    	if (EBPConfig.isEBPPlexEnabled()) {
    		// set eBPPlex node to inactive
    		try {
	    		final JobPersistenceDB persistence = JobPersistenceDB.getInstance();
	    		persistence.updateEbpNode(EBPConfig.getNodeID(), EBPVersionConfig.getPropertyString("buildversion"), "INACTIVE", new Date());
	    		// release any data locks for this node id
	    		if ( EBPConfig.isEBPPlexDataLockEnabled() ) {
	    			persistence.releaseEBPNodeResources(EBPConfig.getNodeID());
	    		}
	    		// send the shutdown command to the local Tomcat shutdown port
	    		Socket s = new Socket("127.0.0.1", EBPConfig.getTomcatShutdownPort());
	    		PrintStream os = new PrintStream(s.getOutputStream());
	    		os.println(EBPConfig.getTomcatShutdownCommand());
	    		s.close();
    		} catch (Exception e) {
    			// ensure all exceptions are caught
    		}
    	}
    }

	@Override
	public synchronized boolean save() {
		// nothing to persist for this initiator
		return false;
	}

	@Override
	public void pleaseStop() {
		initState = Initiator.State.STOPPING;
    	if (EBPConfig.isEBPPlexEnabled()) {
    		// set eBPPlex node to inactive
    		final JobPersistenceDB persistence = JobPersistenceDB.getInstance();
    		// The polling loop ends through initState, set above, or interruption.
    		persistence.updateEbpNode(EBPConfig.getNodeID(), EBPVersionConfig.getPropertyString("buildversion"), "INACTIVE", new Date());
    	}
	}

	@Override
	public void nowRemoved() {		
	}
	
}
