/*
 * Runs a polling thread that applies cluster configuration actions addressed to this node. When
 * eBPPlex is enabled, each pass sleeps for the configured interval and reads every pending config
 * action from the persistence store. It handles only actions whose node ID equals this node's:
 * defining or undefining job classes, or creating and starting or suspending and removing
 * initiators in the shared EBP registries. Each handled action row is then deleted. The loop ends
 * on STOP or STOPPING state, once initStopAt has passed, or on interruption.
 */
package com.welbenex.ebp;

import com.welbenex.api.dto.EBPPlexConfigActionDTO;
import com.welbenex.api.impl.JobClassServiceImpl;
import com.welbenex.api.impl.JobInitiatorServiceImpl;
import com.welbenex.api.services.JobClassService;
import com.welbenex.api.services.JobInitiatorService;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public class InitiatorEBPPlexConfigPoll extends Initiator {
	
	private JobClassService jobClassService = new JobClassServiceImpl();
	private JobInitiatorService jobInitiatorService = new JobInitiatorServiceImpl();
	
	public InitiatorEBPPlexConfigPoll() {
		super("CONFIG");
	}
	
	public static InitiatorEBPPlexConfigPoll getEBPPlexConfigPoll() {
		return new InitiatorEBPPlexConfigPoll();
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
		do {
			try {
				// Sleeping before the first read means actions are first applied one full interval
				// after the thread starts.
				Thread.sleep(EBPConfig.getEbpPlexConfigPollInterval());
				final JobPersistenceDB instance = JobPersistenceDB.getInstance();
				List<EBPPlexConfigActionDTO> configActions = instance.getAllEBPPlexConfigActions();
				for (EBPPlexConfigActionDTO dto : configActions) {
					// Objects.equals treats two null node IDs as equal, so actions with no node ID
					// are taken when this node has none configured.
					if (Objects.equals(dto.nodeId, EBPConfig.getNodeID())) {
						if (dto.action == EBPPlexConfigActionDTO.Action.CREATE_CLASS) {
							// An existing class record for this node is reused, but its job type
							// is forced to JCL before it is saved and registered by class name.
							JobClassPersistenceDTO existingJobClass = jobClassService.getJobClass(dto.actionID, EBPConfig.getNodeID());
							if (existingJobClass != null) {
								JobClass jc = new JobClass(existingJobClass);
								jc.setJobType("JCL");
								jc.save();
								EBP.definedJobClasses.put(jc.getClassName(), jc);
							} else {
								JobClass jc = new JobClass(dto.actionID,"JCL");
								jc.save();
								EBP.definedJobClasses.put(jc.getClassName(), jc);
							}
						}
						if (dto.action == EBPPlexConfigActionDTO.Action.CREATE_INITIATOR) {
							// create a new initiator for this
							JobInitiatorDTO existingInitiator = jobInitiatorService.getPendingInitiator(dto.actionID, EBPConfig.getNodeID());
							Initiator anInitiator = null;
							if (existingInitiator != null) {
								anInitiator = new Initiator(existingInitiator);
								anInitiator.saveState(Initiator.State.INITIALIZED);
								anInitiator.save();
							} else {
								anInitiator = new Initiator(dto.actionID);
								anInitiator.save();
							}
							// if we are in a quiesce state, then quiesce the new initiator
							if (EBP.IsQuiesced) {
								// Quiescing before the thread starts means the new initiator
								// begins already quiesced.
								anInitiator.quiesce();
							}
							Thread th = new Thread(anInitiator);
							EBP.runningThreads.put(anInitiator.getInitiatorId(), th);
							th.start();
							EBP.runningInitiators.put( anInitiator.getInitiatorId(), anInitiator );
						}
						if (dto.action == EBPPlexConfigActionDTO.Action.DELETE_CLASS) {	
							EBP.undefineJobClass(dto.actionID);									
						}
						if (dto.action == EBPPlexConfigActionDTO.Action.DELETE_INITIATOR) {
							// iterate through all initiators and find the one that matches this ID
							try {
								for (Initiator anInitiator : EBP.runningInitiators.values()) {
									// actionID is parsed as the numeric initiator ID, so "7"
									// matches initiator 7; a non-numeric ID throws, the empty
									// catch ignores it, and the row is still deleted below.
									if ( anInitiator.getInitiatorId().equals(Integer.parseInt(dto.actionID))) {
										EBP.suspendExecution(anInitiator);
										anInitiator.nowRemoved();
									}
								}
								// Removal happens after the loop, so the map is not changed while
								// its values are iterated.
								EBP.runningInitiators.remove(Integer.parseInt(dto.actionID));								
							} catch (Exception ee) {
							}
						}
						// Reached only if handling did not throw outside the DELETE_INITIATOR
						// block; otherwise the outer catch logs, this pass ends, and the row is
						// read again next poll.
						instance.deleteEBPPlexConfigAction(dto.id);
					}
				}
			} catch (InterruptedException ie) {
				// terminate this thread
				Thread.currentThread().interrupt();
				break;
			} catch (Exception ee) {
				EBP.log(false, "HCI001E", new Object[] {"Initiator node health check encountered an issue "+ee.getMessage()});
			}
		} while (initState != Initiator.State.STOP && initState != Initiator.State.STOPPING && initStopAt.after(new Date()) && !Thread.currentThread().isInterrupted());
		EBP.log(false, "HCI001E", new Object[] {"Initiator config check thread stopped."});
		
	}

}
