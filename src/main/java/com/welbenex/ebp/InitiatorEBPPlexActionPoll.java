package com.welbenex.ebp;

import com.welbenex.api.dto.EBPPlexActionDTO;
import com.welbenex.api.impl.JobServiceImpl;
import com.welbenex.api.impl.NodeServiceImpl;
import com.welbenex.api.services.JobService;
import com.welbenex.api.services.NodeService;
import com.welbenex.persistence.JobPersistenceDB;

import java.util.Date;
import java.util.List;

/**
 * Background poller for the eBPPlex action table: applies job actions for jobs cached on this node
 * and node actions addressed to this node ID, deleting each row it handles.
 */
public class InitiatorEBPPlexActionPoll extends Initiator {
	
	private JobService jobService = new JobServiceImpl();
	private NodeService nodeService = new NodeServiceImpl();
	
	private InitiatorEBPPlexActionPoll() {
		super("CLEANER");
		this.initState = Initiator.State.CLEANING;
	}
	
	public static InitiatorEBPPlexActionPoll getInitiatorActionPoll() {
		return new InitiatorEBPPlexActionPoll();
	}
	
	@Override
	public Integer acquireInitiatorId() {
		return EBP.acquireId("Initiator", EBP.InitiatorAtomicID, EBP.InitiatorUniqueIDs);
	}

	@Override
	public void run() {
		// first, are we running with eBPPlex enabled? If not, ignore the rest of this exercise...
		if (!EBPConfig.isEBPPlexEnabled()) {
			return;
		}
		if (!EBPConfig.isEBPPlexEnabled()) {
			return;
		}
		final JobPersistenceDB instance = JobPersistenceDB.getInstance();
		// Polls every 2 seconds until the initiator is stopping or stopped, its stop time passes,
		// or the thread is interrupted.
		do {
			try {
				Thread.sleep(2000);
				if (instance != null) {
					String myNodeId = EBPConfig.getNodeID();
					// read all the entries in the eBPPlex Action Poll DB table, and process
					List<EBPPlexActionDTO> actions = instance.getEbpPlexActions();
					// iterate through each one and process the command contained therein
					for (EBPPlexActionDTO action : actions) {
						// A null or zero job ID marks a node-only action, so the job section is
						// skipped.
						if (action.jobId != null && action.jobId.longValue() != 0) {
							// if the JobId or eBPPlexJobID exists in this node, perform actions
							if (EBP.isJobInputInEBPCache(action.jobId.intValue())) {
								// Only rows for jobs in this node's cache are handled and deleted
								// here; rows for other nodes' jobs stay in the table for those
								// nodes.
								try {
								JobInput ji = EBP.getJobInputById(action.jobId.intValue(), false);
								// Determine what the action was and perform the operation
								if (action.isActionHoldJob()) {
									EBP.holdJob(ji);
								}
								if (action.isActionPurgeJob()) {
									EBP.purgeJob(action.jobId.intValue());
								}
								if (action.isActionRestartJob()) {
									EBP.restartJob(ji);
								}
								if (action.isActionCancelJob()) {
									EBP.cancelJob(ji);
								}
								if (action.isActionResubmitJob()) {
									jobService.resubmitJob(ji, ji.getOwnerUser(), action.jobId.intValue(), null, null);
								}
								if (action.isActionCheckpointJob()) {
									EBP.checkpointJob(ji);
								}
								} catch (Exception ae) {
									EBP.log(true, "HCI001E", new Object[] {"Initiator job action poll encountered an issue "+ae.getMessage()});
								}
					    		// remove this entry now
					    		instance.deleteEBPPlexAction(action.id);
							}
						}
						// this section looks at the node operations
						if (myNodeId != null && myNodeId.equals(action.nodeId)) {
				    		// The row is deleted before shutdown is called so the shutdown is not
				    		// replayed on restart.
				    		if (action.isActionShutdownNode()) {
								// remove this entry now
					    		instance.deleteEBPPlexAction(action.id);
								nodeService.shutdown();
				    		} else if (action.isActionChangeNodeId()) {
				    			// rename this node ID in the local config and in the DB
				    			EBPConfig.setPropertyString("nodeID",action.newNodeId);
					    		// Uses the old ID captured before setPropertyString, so the rename
					    		// targets the existing node record.
					    		instance.changeEbpNodeId(myNodeId,action.newNodeId);
				    			// update any jobs that are tied to the nodeId
				    			instance.updateJobInputNodeIds(action.nodeId,action.newNodeId);
					    		// remove this entry now
					    		instance.deleteEBPPlexAction(action.id);
				    		}
						}
					}
				}
			} catch (InterruptedException ie) {
				// terminate this thread
				Thread.currentThread().interrupt();
				// Re-asserting the interrupt and breaking lets the loop condition and caller see
				// the thread was interrupted.
				break;
			} catch (Exception ee) {
				// Any other failure is logged and polling continues with the next cycle.
				EBP.log(true, "HCI001E", new Object[] {"Initiator job action poll encountered an issue "+ee.getMessage()});
			}
		} while (initState != Initiator.State.STOP && initState != Initiator.State.STOPPING && initStopAt.after(new Date()) && !Thread.currentThread().isInterrupted());
		EBP.log(true, "HCI001E", new Object[] {"Initiator job action poll thread stopped."});
			
	}

	@Override
	public synchronized boolean save() {
		// This poller has nothing to persist.
		return false;
	}
	
	@Override
	public void nowRemoved() {
	}

}
